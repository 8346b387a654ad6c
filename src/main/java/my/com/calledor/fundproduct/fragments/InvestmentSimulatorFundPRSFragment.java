/*
 * Shows the PRS funds of one category, fetched from a web API, as a list. The list can be filtered
 * by two Shariah switches and sorted by clicking its header columns, and on phones it pages
 * between two column groups; a row click opens the investment simulator for that fund.
 * onCreateView wires the views and starts a FundListTask for the first category, and the spinner
 * and a search submit start further tasks. Each task's onPostExecute rebuilds fundList from the
 * JSON response, creates fundAdapter over it, reruns applyFilters and reapplies the current sort.
 * Sorting, filtering and column paging share fundList, fundListView, sortKey, ascending and
 * scrollDirection, and each of them ends by setting a new FundListAdapter2 on the list view.
 * sortFundList reads its rows from whatever adapter the list view holds, so the rows shown,
 * filtered or not, are the rows that get sorted.
 */
package my.com.calledor.fundproduct.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.fund.list.FundListAdapter2;

import app.daldania.DialogHelper;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SwipeNavigationListener;
import app.daldania.SecureHttpClient;
import app.daldania.StringUtils;
import app.daldania.StringValidator;
import app.daldania.AgentTokenPreferenceStore;

import models.FundCategory;
import models.FundItem2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.helpers.GlobalVariable;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.ubizz.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link InvestmentSimulatorFundPRSFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class InvestmentSimulatorFundPRSFragment
        extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        AdapterView.OnItemSelectedListener {
    /**
     * Supplies the web API base URL read before every fetch; built in onCreate as an
     * AgentTokenPreferenceStore over the fragment's context.
     */
    private IAppPreference preference;
    /**
     * Android ID read once in onCreate and passed to fetchForScreen with every fund list request.
     */
    private String deviceId;
    /**
     * Looked up again by most handlers before use; sortFundList copies its rows from whatever
     * adapter this view holds at that moment, so the adapter set here decides what a sort sees.
     */
    private ListView fundListView;
    /**
     * The search box; its submit starts a name search, its focus changes toggle the footer, and a
     * spinner selection clears its text.
     */
    private SearchView searchView;
    /**
     * Stays false until the first spinner selection event has been swallowed. A search clears it
     * again before resetting a spinner that is not at 0.
     */
    private boolean spinnerReady = false;
    /**
     * Adapter over the full list of the last fetch, replaced only in onPostExecute; applyFilters
     * filters through it and refreshFilteredList reads its filtered rows. It is null until the
     * first fetch completes, and while it is null applyFilters does nothing.
     */
    private FundListAdapter2 fundAdapter;
    private String fundTypeArg;

    /**
     * These phone-only column controls are looked up in onPostExecute when the device is not a
     * tablet, and stay null on a tablet.
     */
    private ImageButton nextButton;

    private ImageButton previousButton;

    private LinearLayout volatilityLayout;

    private LinearLayout performanceDateLayout;

    private LinearLayout yearLayout;

    private LinearLayout riskLayout;


    /**
     * Passed to every FundListAdapter2 built here: "none" on a tablet, "left" after a swipe left
     * or a next press (year columns shown), "right" after a swipe right or a previous press. On a
     * phone it is null until the first of these.
     */
    private String scrollDirection;

    /**
     * The R.bool.isTab resource stored as the literal "true" or "false"; onPostExecute compares it
     * by reference against these literals, so it must only ever be assigned one of them.
     */
    private String isTablet;

    private LinearLayout utTab;

    private LinearLayout prsTab;

    private LinearLayout footerLayout;

    /**
     * Note texts from the top level of the response; note2 to note4 fill footnote views labelled 1
     * to 3.
     */
    private String note1;

    private String note2;

    private String note3;

    private String note4;

    /**
     * Scrolls the list down by a fixed step; the scroll listener hides it once the last row is
     * visible.
     */
    private Button showMoreButton;
    /**
     * Starts as the "param2" argument, of which onCreate reads the first eight entries; a row
     * click replaces it with the eleven fields passed to the simulator.
     */
    private String[] selectedFundFields;

    /**
     * Holds the row being copied in sortFundList's copy loops.
     */
    private FundItem2 currentItem;
    /**
     * The fund list currently shown; each sort replaces it with the sorted copy.
     */
    private ArrayList fundList = null;

    /**
     * to track whether sorting is ascending or descending
     */
    private Boolean ascending = true;
    /**
     * the initial sort is based on the FundShortDesc
     */
    private String sortKey = "FundShortDesc"; // the key of the sort column

    //declare the button of header column for UI display, thus can detect which button is clicked for further sort
    private Button fundShortDescButton = null;  //header column fund name
    private Button riskButton = null;  // header column Risk
    private Button volatilityButton = null; //header column Volatility
    private Button performanceDateButton = null;
    private Button oneYearButton = null; //header column 1 year
    private Button threeYearButton = null; //header column 3 years
    private Button fiveYearButton = null; //header column 5 years
    private Button tenYearButton = null; //header column 10 years

    /**
     * The fetch in progress, or null when none is running; onQueryTextSubmit starts a search only
     * while it is null, and onPostExecute clears it once binding has finished.
     */
    private FundListTask fetchTask = null;

    /**
     * Preference store that supplies the Lipper description for the note dialog and receives the
     * risk and MM risk level of a clicked fund.
     */
    private IGlobal globalSettings;

    /**
     * The first eight entries of the "param2" array, copied in onCreate.
     */
    private String bundleItem0;
    private String bundleItem1;
    private String bundleItem2;
    private String bundleItem3;
    private String bundleItem4;
    private String bundleItem5;
    private String bundleItem6;
    private String bundleItem7;

    /**
     * Categories from GlobalVariable.getSelectedFunds(); the spinner lists their names in this
     * same order, so a spinner position is used directly as an index here to get the fund type
     * code.
     */
    private List<FundCategory> categories;

    /**
     * The application object; the cast in onCreate requires the app's Application class to be
     * GlobalVariable.
     */
    private GlobalVariable globalVariable;

    /**
     * Lists the category names; its listener is this fragment, through onItemSelected.
     */
    private Spinner categorySpinner;

    /**
     * Mirror the two switches; applyFilters turns exactly one of them being on into "YES" or "NO",
     * and every other combination into "null".
     */
    private Boolean shariahFilterOn = false;
    private Boolean nonShariahFilterOn = false;
    private Switch shariahSwitch;
    private Switch nonShariahSwitch;
    /**
     * Inflated layout; every view lookup and every adapter context goes through it, including
     * inside the task callbacks and click handlers.
     */
    private View rootView;

    /**
     * if the sort key differs, start again with the increasing order;
     * if the coming sortKey and the existing sortKey are equal, toggle the order
     */
    private void toggleSortOrder(String key) {
        // Must run before sortFundList, because sortFundList overwrites sortKey with the new key
        // and the comparison here would then always match. Example: with sortKey "FundShortDesc"
        // and ascending true, two clicks on the name header give false then true, and a click on
        // "Risk" after that resets it to true.
        if (key.equals(sortKey))
            ascending = !ascending;
        else
            ascending = true;
    }

    /**
     * Builds the list from the first count items of fundAdapter, which is the filter result, sorts
     * it by the current key into fundList and shows it through a new adapter. fundAdapter itself is
     * not replaced, so later filters still run through it.
     */
    private void refreshFilteredList(int count) {
        // Runs on the UI thread from the filter listeners in applyFilters, which receive count as
        // the number of rows that matched; it therefore needs fundAdapter to be set.
        ArrayList displayList = new ArrayList<FundItem2>();
        for (int i = 0; i < count; i++) {
            displayList.add(fundAdapter.getItem(i));
        }
        fundListView = (ListView) rootView.findViewById(R.id.listView);
        // This temporary adapter is needed: sortFundList copies its rows from fundListView's
        // current adapter, so without it the sort would read the previously shown rows instead of
        // the filtered ones.
        fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), displayList, scrollDirection, isTablet));
        sortFundList(sortKey);
        // sortFundList has pointed fundList at its sorted copy of displayList; a fresh adapter
        // shows that order.
        fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
        ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Binds the eight header buttons. Each click runs the same steps in order: toggleSortOrder
     * first while sortKey still holds the old key, then sortFundList, then updateSortIcon, whose
     * later branches read sortKey, and finally a fresh adapter over fundList. The handlers use
     * fundListView and fundList, which are only set once a fetch has completed.
     */
    private void bindSortButtons(){
        fundShortDescButton = (Button) rootView.findViewById(R.id.hdFundShortDesc);  //header column fund name
        riskButton = (Button) rootView.findViewById(R.id.hdRisk);  // header column Risk
        volatilityButton = (Button) rootView.findViewById(R.id.hdVolatility); //header column Volatility
        performanceDateButton = (Button) rootView.findViewById(R.id.hdPerformanceDate); //header column Performance Date

        oneYearButton = (Button) rootView.findViewById(R.id.hd1y); //header column 1 year
        threeYearButton = (Button) rootView.findViewById(R.id.hd3y); //header column 3 years
        fiveYearButton = (Button) rootView.findViewById(R.id.hd5y); //header column 5 years
        tenYearButton = (Button) rootView.findViewById(R.id.hd10y); //header column 10 years

        // Names compare with String.compareTo, which orders by character code, so upper-case
        // initials sort before lower-case ones.
        fundShortDescButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleSortOrder("FundShortDesc");

                sortFundList("FundShortDesc");
                updateSortIcon("FundShortDesc");
                fundListView = (ListView) rootView.findViewById(R.id.listView);

                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        // Risk is compared as text, so in ascending order "10" comes before "9".
        riskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleSortOrder("Risk");

                sortFundList("Risk");
                updateSortIcon("Risk");
                fundListView = (ListView) rootView.findViewById(R.id.listView);

                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        // Volatility is compared as a number through parseDoubleOrDefault, so an empty value
        // counts as 0 and unreadable text as -1.
        volatilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleSortOrder("Volatility");

                sortFundList("Volatility");
                updateSortIcon("Volatility");
                fundListView = (ListView) rootView.findViewById(R.id.listView);

                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        // Dates are parsed as dd/MM/yyyy, and the text "null" is compared as 01/01/1900.
        performanceDateButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                toggleSortOrder("PerformanceDate");

                sortFundList("PerformanceDate");
                updateSortIcon("PerformanceDate");
                fundListView = (ListView) rootView.findViewById(R.id.listView);

                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        // The first click on a year column arrives with ascending true, which the year branch of
        // sortFundList treats as largest first.
        oneYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleSortOrder("1y");

                sortFundList("1y");
                updateSortIcon("1y");
                fundListView = (ListView) rootView.findViewById(R.id.listView);

                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        threeYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleSortOrder("3y");

                sortFundList("3y");
                updateSortIcon("3y");
                fundListView = (ListView) rootView.findViewById(R.id.listView);

                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        fiveYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleSortOrder("5y");

                sortFundList("5y");
                updateSortIcon("5y");
                fundListView = (ListView) rootView.findViewById(R.id.listView);

                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        // Same steps as the other year columns, on the ten-year annualised return.
        tenYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleSortOrder("10y");

                sortFundList("10y");
                updateSortIcon("10y");
                fundListView = (ListView) rootView.findViewById(R.id.listView);

                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Fills the spinner with category names in list order and attaches this fragment as its
     * listener before selecting position 0 without animation. The first selection event the
     * spinner then reports is swallowed by onItemSelected through spinnerReady, so setting up the
     * spinner starts no fetch of its own.
     */
    private void setupCategorySpinner(){
        categorySpinner = rootView.findViewById(R.id.SpinnerFundCategory);
        categories = globalVariable.getSelectedFunds();
        List<String> list = new ArrayList<String>();
        for (int i=0; i<categories.size(); i++){
            list.add(categories.get(i).getName());
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_item_text, list);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categorySpinner.setAdapter(spinnerAdapter);

        categorySpinner.setOnItemSelectedListener(this);

        categorySpinner.setSelection(0, false);
    }

    /**
     * Passing 0 for every drawable removes the arrow from all eight headers, so only the one set
     * afterwards is visible.
     */
    private void clearSortIcons(){
        //clear sort icon first
        fundShortDescButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        riskButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        volatilityButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        performanceDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        oneYearButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        threeYearButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        fiveYearButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tenYearButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Null or empty gives 0, unparsable text gives -1, and anything else gives its numeric value:
     * "" → 0, "abc" → -1, "7.25" → 7.25. In a largest-first year sort, a fund with no figure
     * therefore lands above one whose figure cannot be read, and both land below every positive
     * return.
     */
    private double parseDoubleOrDefault(String value){
        double doubleValue = 0;

        if (value != null && value.length()>0) {

            try {
                doubleValue = Double.parseDouble(value);
            } catch(Exception e){
                doubleValue = -1;
            }
        }

        return doubleValue;
    }
    /**
     * show the sort arrow on the header of the sorted column
     *
     */
    private void updateSortIcon(String iconbtn) {

        // Chooses the arrow first. For year columns ascending true means largest first and gets
        // the down arrow; for the other columns ascending true gets the up arrow. Example: a first
        // click on "3y" leaves ascending true and shows arrow_down_yellow on that header.
        int icon;
        String currbtn = iconbtn; //button click

        // the year columns are sorted in descending order first
        if(currbtn == "3y" || currbtn == "5y" || currbtn == "1y"|| currbtn == "10y"){
            icon = ascending ? R.drawable.arrow_down_yellow : R.drawable.arrow_up_yellow;
        }else{
            icon = ascending ? R.drawable.arrow_up_yellow : R.drawable.arrow_down_yellow;
        }

        // clear the sort icon of every header first
        clearSortIcons();

        //add sort icon
        if (currbtn == "FundShortDesc"){
            // The first two tests read currbtn and the rest read sortKey, so this must be called
            // after sortFundList has set sortKey to the same key, as every header handler does.
            // All the tests compare references, so they match only the literal keys the header
            // buttons pass.
            fundShortDescButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        }else if (currbtn == "Risk") {
            riskButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        } else if (sortKey == "Volatility") {
            volatilityButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        }else if (sortKey == "PerformanceDate") {
            performanceDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        }else if (sortKey == "1y") {
            oneYearButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        }else if (sortKey == "3y") {
            threeYearButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        }else if (sortKey == "5y") {
            fiveYearButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        }else if (sortKey == "10y") {
            tenYearButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        }


    }

    /**
     * Copies the rows of fundListView's current adapter into a new list, empties the old fundList,
     * points fundList at the copy and sorts that copy in place. The comparator is chosen by key
     * and ascending. The caller must then set a new adapter over fundList for the order to show.
     * Needs fundListView and fundList to be non-null, which holds once onPostExecute has run.
     */
    private void sortFundList(String key) {  //sortKey


        /*
        3y, 5y, 1y and 10y are Double type, so Double.parseDouble and compare
         */

        sortKey = key;
        // sortKey is stored before a comparator is built; the comparators switch on this field
        // each time they are called, so it must not change while Collections.sort runs.
        Comparator<FundItem2> fundItemComparator;
        ArrayList comparatorFundList;

        // the year columns are sorted in descending order first
        if (sortKey == "3y" || sortKey == "5y" || sortKey == "1y" || sortKey == "10y") {
            // In the year branch ascending works the other way round: false picks the o1-before-o2
            // comparator, smallest first, and true picks the swapped one, largest first. Example:
            // returns 4.1, 9.0 and an empty value sort to 9.0, 4.1, 0 when ascending is true. The
            // year test compares references, so key must be one of the literal constants the
            // header buttons pass.
            if (!ascending) {

                // Rows come from the list view rather than from fundList, so after
                // refreshFilteredList only the filtered rows are sorted.
                comparatorFundList = new ArrayList<FundItem2>();
                for (int i = 0; i < fundListView.getCount(); i++) {
                    currentItem = (FundItem2)fundListView.getAdapter().getItem(i);
                    comparatorFundList.add(currentItem);
                }
                fundList.clear();
                fundList = comparatorFundList;

                fundItemComparator = new Comparator<FundItem2>() {
                    @Override
                    public int compare(FundItem2 o1, FundItem2 o2) {
                        // With the literal keys the callers pass, only the year cases are reached
                        // in this branch; the other cases repeat the comparator used outside it.
                        switch (sortKey) {
                            case "FundShortDesc":
                                return o1.getFundShortDesc().compareTo(o2.getFundShortDesc());
                            case "Risk":
                                return o1.getRisk().compareTo(o2.getRisk());
                            case "Volatility":
                                return Double.compare(parseDoubleOrDefault(o1.getVolatilityFactorFVF()), parseDoubleOrDefault(o2.getVolatilityFactorFVF()));

                            case "PerformanceDate":
                                // A new formatter is built on every comparison. A missing date
                                // arrives as the text "null" and is compared as 01/01/1900, so in
                                // this comparator such a fund sorts before any real date.
                                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd/MM/yyyy");
                                int compareValue=0;
                                try{
                                    // Two "null" dates compare equal, which keeps their copied
                                    // order because the sort is stable.
                                    if ("null".equals(o1.getPerformanceDate()) && "null".equals(o2.getPerformanceDate())){
                                        Date date1=simpleDateFormat.parse("01/01/1900");
                                        Date date2=simpleDateFormat.parse("01/01/1900");
                                        compareValue=date1.compareTo(date2);
                                        return compareValue;
                                    }
                                    else if ("null".equals(o1.getPerformanceDate())){
                                        Date date1=simpleDateFormat.parse("01/01/1900");
                                        Date date2=simpleDateFormat.parse(o2.getPerformanceDate());
                                        compareValue=date1.compareTo(date2);
                                        return compareValue;
                                    }
                                    else if ("null".equals(o2.getPerformanceDate())){
                                        Date date1=simpleDateFormat.parse(o1.getPerformanceDate());
                                        Date date2=simpleDateFormat.parse("01/01/1900");
                                        compareValue=date1.compareTo(date2);
                                        return compareValue;
                                    }

                                    // Both dates are real: plain chronological order, earlier
                                    // first.
                                    Date date1=simpleDateFormat.parse(o1.getPerformanceDate());
                                    Date date2=simpleDateFormat.parse(o2.getPerformanceDate());



                                    compareValue=date1.compareTo(date2);

                                }catch(ParseException ex){
                                    ex.printStackTrace();
                                    // an empty or unparsable date sorts as the "null" marker does
                                    compareValue=StringUtils.parseDateOrOldest(o1.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(o2.getPerformanceDate()));
                                }

                                return compareValue;

                            case "3y":
                                return Double.compare(parseDoubleOrDefault(o1.getAnnualisedReturn3Y()), parseDoubleOrDefault(o2.getAnnualisedReturn3Y()));
                            case "5y":
                                return Double.compare(parseDoubleOrDefault(o1.getAnnualisedReturn5Y()), parseDoubleOrDefault(o2.getAnnualisedReturn5Y()));
                            case "1y":
                                return Double.compare(parseDoubleOrDefault(o1.getAnnualisedReturn1Y()), parseDoubleOrDefault(o2.getAnnualisedReturn1Y()));
                            case "10y":
                                return Double.compare(parseDoubleOrDefault(o1.getAnnualisedReturn10Y()), parseDoubleOrDefault(o2.getAnnualisedReturn10Y()));
                            default:
                                return o1.getFundShortDesc().compareTo(o2.getFundShortDesc());
                        }
                    }
                };
            } else {
                // Swapped comparator: every case compares o2 with o1, which reverses the order of
                // each column.
                comparatorFundList = new ArrayList<FundItem2>();
                for (int i = 0; i < fundListView.getCount(); i++) {
                    currentItem = (FundItem2)fundListView.getAdapter().getItem(i);
                    comparatorFundList.add(currentItem);
                }
                fundList.clear();
                fundList = comparatorFundList;

                fundItemComparator = new Comparator<FundItem2>() {
                    @Override
                    public int compare(FundItem2 o1, FundItem2 o2) {
                        switch (sortKey) {
                            case "FundShortDesc":
                                return o2.getFundShortDesc().compareTo(o1.getFundShortDesc());
                            case "Risk":
                                return o2.getRisk().compareTo(o1.getRisk());
                            case "Volatility":
                                return Double.compare(parseDoubleOrDefault(o2.getVolatilityFactorFVF()), parseDoubleOrDefault(o1.getVolatilityFactorFVF()));

                            case "PerformanceDate":
                                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd/MM/yyyy");
                                int compareValue=0;
                                try{
                                    if ("null".equals(o1.getPerformanceDate()) && "null".equals(o2.getPerformanceDate())){
                                        Date date1=simpleDateFormat.parse("01/01/1900");
                                        Date date2=simpleDateFormat.parse("01/01/1900");
                                        compareValue=date1.compareTo(date2);
                                        return compareValue;
                                    }
                                    else if ("null".equals(o1.getPerformanceDate())){
                                        // For the "null" cases the operands are swapped too, so a
                                        // fund without a date sorts after any dated one. Example:
                                        // o1 "null" and o2 "10/02/2020" compare the 2020 date with
                                        // 1900, which is positive, so o1 follows o2.
                                        Date date1=simpleDateFormat.parse(o2.getPerformanceDate());
                                        Date date2=simpleDateFormat.parse("01/01/1900");
                                        compareValue=date1.compareTo(date2);
                                        return compareValue;
                                    }
                                    else if ("null".equals(o2.getPerformanceDate())){
                                        Date date1=simpleDateFormat.parse("01/01/1900");
                                        Date date2=simpleDateFormat.parse(o1.getPerformanceDate());
                                        compareValue=date1.compareTo(date2);
                                        return compareValue;
                                    }
                                    Date date1=simpleDateFormat.parse(o2.getPerformanceDate());
                                    Date date2=simpleDateFormat.parse(o1.getPerformanceDate());


                                    compareValue=date1.compareTo(date2);

                                }catch(ParseException ex){
                                    ex.printStackTrace();
                                    // an empty or unparsable date sorts as the "null" marker does
                                    compareValue=StringUtils.parseDateOrOldest(o2.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(o1.getPerformanceDate()));
                                }

                                return compareValue;

                            case "3y":
                                return Double.compare(parseDoubleOrDefault(o2.getAnnualisedReturn3Y()), parseDoubleOrDefault(o1.getAnnualisedReturn3Y()));
                            case "5y":
                                return Double.compare(parseDoubleOrDefault(o2.getAnnualisedReturn5Y()), parseDoubleOrDefault(o1.getAnnualisedReturn5Y()));
                            case "1y":
                                return Double.compare(parseDoubleOrDefault(o2.getAnnualisedReturn1Y()), parseDoubleOrDefault(o1.getAnnualisedReturn1Y()));
                            case "10y":
                                return Double.compare(parseDoubleOrDefault(o2.getAnnualisedReturn10Y()), parseDoubleOrDefault(o1.getAnnualisedReturn10Y()));

                            default:
                                return o2.getFundShortDesc().compareTo(o1.getFundShortDesc());
                        }

                    }

                };
            }
        } else {
            // Non-year columns take ascending as it reads: true gives names from A, risk text in
            // ascending order, lower volatility first and earlier dates first.
            if (ascending) {

                comparatorFundList = new ArrayList<FundItem2>();
                for (int i = 0; i < fundListView.getCount(); i++) {
                    currentItem = (FundItem2)fundListView.getAdapter().getItem(i);
                    comparatorFundList.add(currentItem);
                }
                fundList.clear();
                fundList = comparatorFundList;

                fundItemComparator = new Comparator<FundItem2>() {
                    @Override
                    public int compare(FundItem2 o1, FundItem2 o2) {
                        switch (sortKey) {
                            case "FundShortDesc":
                                return o1.getFundShortDesc().compareTo(o2.getFundShortDesc());
                            case "Risk":
                                return o1.getRisk().compareTo(o2.getRisk());
                            case "Volatility":
                                return Double.compare(parseDoubleOrDefault(o1.getVolatilityFactorFVF()), parseDoubleOrDefault(o2.getVolatilityFactorFVF()));

                            case "PerformanceDate":
                                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd/MM/yyyy");
                                int compareValue=0;
                                try{
                                    if ("null".equals(o1.getPerformanceDate()) && "null".equals(o2.getPerformanceDate())){
                                        Date date1=simpleDateFormat.parse("01/01/1900");
                                        Date date2=simpleDateFormat.parse("01/01/1900");
                                        compareValue=date1.compareTo(date2);
                                        return compareValue;
                                    }
                                    else if ("null".equals(o1.getPerformanceDate())){
                                        Date date1=simpleDateFormat.parse("01/01/1900");
                                        Date date2=simpleDateFormat.parse(o2.getPerformanceDate());
                                        compareValue=date1.compareTo(date2);
                                        return compareValue;
                                    }
                                    else if ("null".equals(o2.getPerformanceDate())){
                                        Date date1=simpleDateFormat.parse(o1.getPerformanceDate());
                                        Date date2=simpleDateFormat.parse("01/01/1900");
                                        compareValue=date1.compareTo(date2);
                                        return compareValue;
                                    }
                                    Date date1=simpleDateFormat.parse(o1.getPerformanceDate());
                                    Date date2=simpleDateFormat.parse(o2.getPerformanceDate());
                                    compareValue=date1.compareTo(date2);

                                }catch(ParseException ex){
                                    ex.printStackTrace();
                                    // an empty or unparsable date sorts as the "null" marker does
                                    compareValue=StringUtils.parseDateOrOldest(o1.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(o2.getPerformanceDate()));
                                }

                                return compareValue;

                            case "3y":
                                return Double.compare(parseDoubleOrDefault(o1.getAnnualisedReturn3Y()), parseDoubleOrDefault(o2.getAnnualisedReturn3Y()));
                            case "5y":
                                return Double.compare(parseDoubleOrDefault(o1.getAnnualisedReturn5Y()), parseDoubleOrDefault(o2.getAnnualisedReturn5Y()));
                            case "1y":
                                return Double.compare(parseDoubleOrDefault(o1.getAnnualisedReturn1Y()), parseDoubleOrDefault(o2.getAnnualisedReturn1Y()));
                            case "10y":
                                return Double.compare(parseDoubleOrDefault(o1.getAnnualisedReturn10Y()), parseDoubleOrDefault(o2.getAnnualisedReturn10Y()));
                            default:
                                return o1.getFundShortDesc().compareTo(o2.getFundShortDesc());
                        }
                    }
                };
            } else {
                // Descending for non-year columns: names from Z, higher volatility first and later
                // dates first, with "null" dates last.
                comparatorFundList = new ArrayList<FundItem2>();
                for (int i = 0; i < fundListView.getCount(); i++) {
                    currentItem = (FundItem2)fundListView.getAdapter().getItem(i);
                    comparatorFundList.add(currentItem);
                }
                fundList.clear();
                fundList = comparatorFundList;

                fundItemComparator = new Comparator<FundItem2>() {
                    @Override
                    public int compare(FundItem2 o1, FundItem2 o2) {
                        switch (sortKey) {
                            case "FundShortDesc":
                                return o2.getFundShortDesc().compareTo(o1.getFundShortDesc());
                            case "Risk":
                                return o2.getRisk().compareTo(o1.getRisk());
                            case "Volatility":
                                return Double.compare(parseDoubleOrDefault(o2.getVolatilityFactorFVF()), parseDoubleOrDefault(o1.getVolatilityFactorFVF()));

                            case "PerformanceDate":
                                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd/MM/yyyy");
                                int compareValue=0;
                                try{
                                    if ("null".equals(o1.getPerformanceDate()) && "null".equals(o2.getPerformanceDate())){
                                        Date date1=simpleDateFormat.parse("01/01/1900");
                                        Date date2=simpleDateFormat.parse("01/01/1900");
                                        compareValue=date1.compareTo(date2);
                                        return compareValue;
                                    }
                                    else if ("null".equals(o1.getPerformanceDate())){
                                        Date date1=simpleDateFormat.parse(o2.getPerformanceDate());
                                        Date date2=simpleDateFormat.parse("01/01/1900");
                                        compareValue=date1.compareTo(date2);
                                        return compareValue;
                                    }
                                    else if ("null".equals(o2.getPerformanceDate())){
                                        Date date1=simpleDateFormat.parse("01/01/1900");
                                        Date date2=simpleDateFormat.parse(o1.getPerformanceDate());
                                        compareValue=date1.compareTo(date2);
                                        return compareValue;
                                    }
                                    Date date1=simpleDateFormat.parse(o2.getPerformanceDate());
                                    Date date2=simpleDateFormat.parse(o1.getPerformanceDate());

                                    compareValue=date1.compareTo(date2);

                                }catch(ParseException ex){
                                    ex.printStackTrace();
                                    // an empty or unparsable date sorts as the "null" marker does
                                    compareValue=StringUtils.parseDateOrOldest(o2.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(o1.getPerformanceDate()));
                                }

                                return compareValue;

                            case "3y":
                                return Double.compare(parseDoubleOrDefault(o2.getAnnualisedReturn3Y()), parseDoubleOrDefault(o1.getAnnualisedReturn3Y()));
                            case "5y":
                                return Double.compare(parseDoubleOrDefault(o2.getAnnualisedReturn5Y()), parseDoubleOrDefault(o1.getAnnualisedReturn5Y()));
                            case "1y":
                                return Double.compare(parseDoubleOrDefault(o2.getAnnualisedReturn1Y()), parseDoubleOrDefault(o1.getAnnualisedReturn1Y()));
                            case "10y":
                                return Double.compare(parseDoubleOrDefault(o2.getAnnualisedReturn10Y()), parseDoubleOrDefault(o1.getAnnualisedReturn10Y()));
                            default:
                                return o2.getFundShortDesc().compareTo(o1.getFundShortDesc());
                        }
                    }
                };
            }
        }
        // Sorts comparatorFundList, which fundList now refers to, so fundList ends up in the new
        // order; rows that compare equal keep their copied order because Collections.sort is
        // stable.
        Collections.sort(comparatorFundList, fundItemComparator);
    }
    /**
     * Set from the hosting context in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener interactionListener;

    /**
     * The hosting context must implement OnFragmentInteractionListener; otherwise attaching throws
     * a RuntimeException that names the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InvestmentSimulatorFundPRSFragment.OnFragmentInteractionListener) {
            interactionListener = (InvestmentSimulatorFundPRSFragment.OnFragmentInteractionListener) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android ID, sent with every request made in doInBackground.
        deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        preference = new AgentTokenPreferenceStore(getContext());
        // Arguments are optional, but when they are present "param2" must hold at least eight
        // entries, or the reads below throw ArrayIndexOutOfBoundsException.
        if (getArguments() != null) {
            fundTypeArg=getArguments().getString("param1");
            selectedFundFields=getArguments().getStringArray("param2");

            bundleItem0 = selectedFundFields[0];
            bundleItem1 = selectedFundFields[1];
            bundleItem2 = selectedFundFields[2];
            bundleItem3 = selectedFundFields[3];
            bundleItem4 = selectedFundFields[4];
            bundleItem5 = selectedFundFields[5];
            bundleItem6 = selectedFundFields[6];
            bundleItem7 = selectedFundFields[7];

        }
        // Makes the host call onPrepareOptionsMenu, where the back item is hidden.
        setHasOptionsMenu(true);

        globalSettings=new GlobalPreferenceStore(getActivity().getBaseContext());

        // The application context must be the app's GlobalVariable subclass, or this cast throws
        // ClassCastException.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_investment_simulator_fund_prs, container, false);

        // The title views belong to the activity layout, not to this fragment, so they are found
        // through getActivity(); on tablets the title carries the app name in front of the
        // simulator label.
        LinearLayout titleLayout=(LinearLayout)getActivity().findViewById(R.id.titleLayout);
        titleLayout.setVisibility(View.VISIBLE);
        TextView titleText=(TextView)getActivity().findViewById(R.id.main_title);
        boolean isTab=getResources().getBoolean(R.bool.isTab);
        if (isTab)
            titleText.setText(getContext().getResources().getString(R.string.title_app_name) + " ("+getContext().getResources().getString(R.string.nav_item_investment_simulator)+")");
        else
            titleText.setText(getContext().getResources().getString(R.string.nav_item_investment_simulator));

        // The activity's hidden title is set to the PRS label; getActivity() must return a
        // MainActivity for this cast.
        MainActivity activity=(MainActivity)getActivity();
        TextView hiddenTitle=(TextView) activity.findViewById(R.id.hidden_main_title);
        hiddenTitle.setText(getString(R.string.PRS));

        // The activity-level buttons are hidden while this list is shown.
        Button btnLandAnotherFund = (Button) getActivity().findViewById(R.id.btnLandAnotherFund);
        btnLandAnotherFund.setVisibility(View.GONE);

        Button btnCancel = (Button) getActivity().findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);

        // The PRS tab is the current one and is coloured red; the unit trust tab switches screens.
        utTab = (LinearLayout) rootView.findViewById(R.id.ut_tab);
        prsTab = (LinearLayout) rootView.findViewById(R.id.prs_tab);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.fpFooter);

        // Set the selected tab color to red
        prsTab.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.colorRed));

        // Set the clicklistener for the unit trust button
        utTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces this fragment in R.id.frame with the unit trust list and adds the step
                // to the back stack, so Back returns here.
                InvestmentSimulatorFundUTFragment simulatorFundUTFragment;
                simulatorFundUTFragment = new InvestmentSimulatorFundUTFragment();
                FragmentTransaction tx = getFragmentManager().beginTransaction();
                tx.replace(R.id.frame, simulatorFundUTFragment, "InvestmentSimulatorFundSearchUTFragment");
                tx.addToBackStack(null);
                tx.commit();
            }
        });

        // Each switch only records its state and reruns applyFilters. Before the first fetch
        // fundAdapter is null, so a toggle then leaves the list alone but the flag is kept for the
        // filter run at the end of onPostExecute.
        shariahSwitch = (Switch) rootView.findViewById(R.id.simpleSwitch);

        shariahSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    shariahFilterOn = true;
                }else{
                    shariahFilterOn = false;
                }

                applyFilters();
            }

        });

        nonShariahSwitch = (Switch) rootView.findViewById(R.id.nonShariahSwitch);

        nonShariahSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    nonShariahFilterOn = true;
                }else{
                    nonShariahFilterOn = false;
                }

                applyFilters();
            }

        });

        // The spinner must be set up before the initial fetch below, which reads
        // categories.get(0); an empty category list would throw there.
        setupCategorySpinner();

        // The header buttons are bound now, but their clicks sort fundList and fundListView, which
        // exist only once a fetch has completed.
        bindSortButtons();

        // Set before the task starts because onPostExecute branches on it.
        isTablet= getResources().getBoolean(R.bool.isTab) ? "true": "false";

        TextView txtNote3 = (TextView) rootView.findViewById(R.id.txtNote3Lipper);

        // Opens the Lipper dialog with the description held in the global preferences.
        txtNote3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DialogHelper.showLipperDialog(getActivity(),0,0, globalSettings.getLipperDescription());
            }
        });

        showMoreButton = (Button) rootView.findViewById(R.id.btnShowmore);
        // Scrolls until the row R.integer.incrementindex past the current first visible row comes
        // into view. Example: with row 4 first visible and an increment of 5 it scrolls to
        // position 9.
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int currentFirstVisibleIndex = fundListView.getFirstVisiblePosition();
                int indexInc = getContext().getResources().getInteger(R.integer.incrementindex);
                fundListView.smoothScrollToPosition(currentFirstVisibleIndex + indexInc);
            }
        });

        searchView = (SearchView) rootView.findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        // The footer is hidden while the search box has focus; when focus leaves, the keyboard is
        // closed and the footer comes back.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    footerLayout.setVisibility(View.GONE);
                } else {
                    hideKeyboard();
                    footerLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // perform the fund list search
        String fundType = categories.get(0).getCode().toString();
        // The initial load is for the first category with an empty name; for a category code C the
        // query part reads fundNameOrAbbr=&fundType=C&unitTrustOrPRS=PRS and is appended to the
        // base URL and the path resource.
        String apiUrl = preference.GetWebAPIURL();
        String fullQueryString = "fundNameOrAbbr=&fundType=" + fundType + "&unitTrustOrPRS=PRS";
        String apiString = getString(R.string.url_fund_get_fundlist);
        String fullFundListQueryURL = apiUrl + apiString + fullQueryString;

        MainActivity activity1=(MainActivity)getActivity();
        // The overlay is hidden at the end of onPostExecute.
        activity1.showProgressOverlay();

        fetchTask = new FundListTask();
        fetchTask.execute(fullFundListQueryURL);

        return rootView;
    }

    /**
     * Runs asynchronously: the Filter does its work off the UI thread and then calls the listener
     * on the UI thread with the number of matches, so refreshFilteredList replaces the list only
     * after this method has returned. Every path filters through fundAdapter, so each run starts
     * from the full fetched rows rather than from an earlier filter result.
     */
    public void applyFilters(){
        Filter filter;
        if (fundAdapter == null)
            return;
        // Only Shariah on gives "YES", only non-Shariah on gives "NO", and both on or both off
        // fall through to "null".
        if (shariahFilterOn == true && nonShariahFilterOn == false) {
            filter = fundAdapter.getFilter();
            filter.filter("YES", new Filter.FilterListener() {

                public void onFilterComplete(int count) {
                    refreshFilteredList(count);
                }
            });
        }else if(shariahFilterOn == false && nonShariahFilterOn == true) {
            filter = fundAdapter.getFilter();
            filter.filter("NO", new Filter.FilterListener() {

                public void onFilterComplete(int count) {
                    refreshFilteredList(count);
                }
            });
        }else{
            filter = fundAdapter.getFilter();
            filter.filter("null", new Filter.FilterListener() {

                public void onFilterComplete(int count) {
                    refreshFilteredList(count);
                }
            });
        }
    }

    /**
     * The listener is cleared so the detached fragment holds no reference to its former host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    /**
     * Closes the soft keyboard for the search box's window; called when the search box loses
     * focus.
     */
    public void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(),
                0);
    }

    /**
     * menu_back must exist in the menu the activity inflates, since findItem returns null for an
     * unknown id and setVisible would then throw.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem backItem=menu.findItem(R.id.menu_back);
        backItem.setVisible(false);
    }

    /**
     * Returning false leaves SearchView's own close handling in place.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Every selection after the first refetches the list for the chosen category with an empty
     * name.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // the first selection event is skipped
        if (spinnerReady) {
            // Passing false clears the box without firing onQueryTextSubmit.
            searchView.setQuery("", false);

            // perform the fund list search for the selected category
            String fundType = categories.get(position).getCode().toString();
            // Unlike a search submit, this fetch does not wait for a running one; fetchTask is
            // replaced by the new task.
            String apiUrl = preference.GetWebAPIURL();
            String fullQueryString = "fundNameOrAbbr=&fundType=" + fundType + "&unitTrustOrPRS=PRS";
            String apiString = getString(R.string.url_fund_get_fundlist);
            String fullFundListQueryURL = apiUrl + apiString + fullQueryString;

            MainActivity activity=(MainActivity)getActivity();
            activity.showProgressOverlay();

            fetchTask = new FundListTask();
            fetchTask.execute(fullFundListQueryURL);
        } else {
            // Only the first event lands here, the spinner's initial selection, and it starts no
            // fetch.
            spinnerReady = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Starts a name search within the first category, but only while no fetch is running.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {

        // Clearing focus fires the focus listener, which closes the keyboard and shows the footer
        // again.
        searchView.clearFocus();
        String trimmedText = s.trim();
        // The trimmed text is URL-encoded before being appended as the last query parameter.
        trimmedText = StringUtils.encodeUrl(trimmedText);
        // A submit made while a fetch is running is dropped, although true is still returned.
        if (fetchTask == null) {


            // perform the new fund list search
            spinnerReady = categorySpinner.getSelectedItemPosition() == 0;
            // spinnerReady is cleared first so that a selection event raised by this reset does
            // not start a second fetch, which would send an empty name and drop the search text.
            // A spinner already at 0 raises none, so then it stays set.
            categorySpinner.setSelection(0,false);

            // perform the fund list search
            String fundType = categories.get(0).getCode().toString();
            // The search always uses the first category, matching the spinner reset above; the
            // name parameter comes last so the encoded text can be appended. Example: code C and
            // text "abc" give fundType=C&unitTrustOrPRS=PRS&fundNameOrAbbr=abc.
            String apiUrl = preference.GetWebAPIURL();
            String fullQueryString = "fundType=" + fundType + "&unitTrustOrPRS=PRS&fundNameOrAbbr=" ;
            String apiString = getString(R.string.url_fund_get_fundlist);
            String fullApiURL = apiUrl + apiString + fullQueryString + trimmedText;

            MainActivity activity=(MainActivity)getActivity();
            activity.showProgressOverlay();

            fetchTask = new FundListTask();
            fetchTask.execute(fullApiURL);
        }
        // Returning true tells SearchView that the submit was handled.
        return true;
    }


    /**
     * Returning false leaves text changes to SearchView's default handling; the list changes only
     * on submit.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    /**
     * Fetches one URL off the main thread, then on the main thread rebuilds fundList from the
     * response, rewires the list view and its listeners, reruns the Shariah filter and reapplies
     * the current sort. An AsyncTask runs only once, so each request creates a new instance.
     */
    @SuppressLint("ClickableViewAccessibility")
    public class FundListTask extends AsyncTask<String, Void, Integer> {

        /**
         * Made per task and dropped at the end of onPostExecute; its responseCode and errorMessage
         * are read after the fetch.
         */
        SecureHttpClient client;

        /**
         * Raw response text; it starts empty and is filled in doInBackground.
         */
        String responseBody;

        FundListTask() {
            this.client = new SecureHttpClient();
            this.responseBody = "";
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Only the first URL passed to execute is used.
            String apiURL = strings[0];
            // Runs on a background thread; the context, this task's class name and the device ID
            // are passed along with the URL. The body is kept for onPostExecute and the status
            // code is returned to it.
            responseBody = client.fetchForScreen( apiURL, rootView.getContext(), this.getClass().getName(),deviceId);
            return client.responseCode;
        }

        /**
         * Runs on the main thread after doInBackground and returns early when the fragment has no
         * context, which also leaves the overlay and fetchTask as they were.
         */
        @Override
        protected void onPostExecute(Integer responseCode) {

            // the fragment may no longer be attached when the task finishes
            if(getContext()==null) return;

            MainActivity activity=(MainActivity)getActivity();
            // The code and the client's message go to the activity on every completion, whatever
            // the code.
            activity.showErrorDialog(responseCode, client.errorMessage);

            // A fresh list replaces fundList before parsing, so an empty or unreadable response
            // leaves an empty list and shows the no-record view.
            fundList = new ArrayList();
            if (responseBody != null && responseBody.length() > 0) {
                JSONObject json = null;
                try {
                    json = new JSONObject(responseBody);
                    // Every key is read with getString, which throws JSONException when a key is
                    // missing. Parsing then stops, the items added so far stay in fundList, and
                    // the error is reported with code 0.
                    JSONArray jsonArray = json.getJSONArray("FundListItems");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        FundItem2 fundItem = new FundItem2();
                        fundItem.setFundCode(item.getString("FundCode"));
                        fundItem.setFundShortDesc(item.getString("FundShortDesc"));
                        fundItem.setFundAbbreviation(item.getString("FundAbbreviation"));
                        fundItem.setAnnualisedReturn(item.getString("AnnualisedReturn"));
                        fundItem.setRisk(item.getString("Risk"));
                        fundItem.setRiskCategory(item.getString("RiskCategory"));
                        fundItem.setShariahCompliant(item.getString("ShariahCompliant"));
                        fundItem.setVolatilityFactorFVF(item.getString("VolatilityFactorFVF"));
                        fundItem.setVolatilityFactorFVCShortEn(item.getString("VolatilityFactorFVC_SHORT_EN"));
                        fundItem.setPerformanceDate(item.getString("PerformanceDate"));
                        fundItem.setAnnualisedReturn1Y(item.getString("AnnualisedReturn_1Y"));
                        fundItem.setAnnualisedReturn3Y(item.getString("AnnualisedReturn_3Y"));
                        fundItem.setAnnualisedReturn5Y(item.getString("AnnualisedReturn_5Y"));
                        fundItem.setAnnualisedReturn10Y(item.getString("AnnualisedReturn_10Y"));
                        fundItem.setFundCategory(item.getString("FundCategoy"));
                        fundItem.setMMRiskLevel(item.getString("MMRiskLevel"));
                        fundItem.setMMFundCategory(item.getString("MMFundCategory"));
                        fundItem.setSalesCharge(item.getString("SalesCharge"));


                        fundList.add(fundItem);

                        // The notes sit at the top level of the response but are read inside the
                        // item loop, once per item; with an empty FundListItems array they are
                        // never read and the note views keep their previous state.
                        note1 = json.getString("Note1");
                        note2 = json.getString("Note2");
                        note3 = json.getString("Note3");
                        note4 = json.getString("Note4");

                        // note2 is shown after a superscript "1"; the span from index 0 to 1
                        // covers just the digit.
                        if (StringValidator.isNotEmpty(note2)) {
                            final TextView textViewNote2 = (TextView) rootView.findViewById(R.id.txtNote2);
                            final SpannableString sp2 = new SpannableString("1 " + note2);
                            sp2.setSpan(new SuperscriptSpan(), 0, 1, 0);
                            textViewNote2.setText(sp2);
                            textViewNote2.setVisibility(View.VISIBLE);
                        }
                        // Here and for note4 the span runs from index 0 to 2, covering the digit
                        // and the space after it.
                        if (StringValidator.isNotEmpty(note3)) {
                            final TextView textViewNote3 = (TextView) rootView.findViewById(R.id.txtNote3);
                            final SpannableString sp3 = new SpannableString("2 " + note3);
                            sp3.setSpan(new SuperscriptSpan(), 0, 2, 0);
                            textViewNote3.setText(sp3);
                            textViewNote3.setVisibility(View.VISIBLE);
                        }
                        if (StringValidator.isNotEmpty(note4)) {
                            final TextView textViewNote4 = (TextView) rootView.findViewById(R.id.txtNote4);
                            final SpannableString sp4 = new SpannableString("3 " + note4);
                            sp4.setSpan(new SuperscriptSpan(), 0, 2, 0);
                            textViewNote4.setText(sp4);
                            textViewNote4.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    activity.showErrorDialog(0, e.getMessage());
                }
            }

            fundListView = (ListView) rootView.findViewById(R.id.listView);
            // Compared by reference with the literal, which works because isTablet is only ever
            // assigned the literals "true" or "false".
            if(isTablet == "true") {
                // On a tablet all columns fit on one screen, so no swipe or next and previous
                // wiring is done.
                scrollDirection = "none";

            } else {
                // On a phone the columns are split into two pages, risk, volatility and date or
                // the year returns, switched by a swipe or the arrow buttons.
                nextButton = (ImageButton) rootView.findViewById(R.id.imageButton_next);
                previousButton = (ImageButton) rootView.findViewById(R.id.imageButton_previous);
                volatilityLayout = (LinearLayout) rootView.findViewById(R.id.hdVolatilityLayout);
                yearLayout = (LinearLayout) rootView.findViewById(R.id.hdYearLayout);
                riskLayout = (LinearLayout) rootView.findViewById(R.id.hdRiskLayout);
                performanceDateLayout = (LinearLayout) rootView.findViewById(R.id.hdPerformanceDateLayout);

                nextButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);



                // The touch listener is replaced on every fetch; a swipe left or right does the
                // same as the next or previous button below.
                fundListView.setOnTouchListener(new SwipeNavigationListener(rootView.getContext()) {
                    @Override
                    public void onSwipeLeft() {

                        // show the year column
                        yearLayout.setVisibility(View.VISIBLE);

                        // hide the other columns
                        riskLayout.setVisibility(View.GONE);
                        volatilityLayout.setVisibility(View.GONE);
                        performanceDateLayout.setVisibility(View.GONE);

                        // The adapter is rebuilt because scrollDirection reaches FundListAdapter2
                        // only through its constructor.
                        scrollDirection = "left";

                        fundListView = (ListView) rootView.findViewById(R.id.listView);

                        fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                        ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();

                    }

                    @Override
                    public void onSwipeRight() {

                        // hide the year column
                        yearLayout.setVisibility(View.GONE);

                        // show the other columns
                        riskLayout.setVisibility(View.VISIBLE);
                        volatilityLayout.setVisibility(View.VISIBLE);
                        performanceDateLayout.setVisibility(View.VISIBLE);

                        scrollDirection = "right";

                        fundListView = (ListView) rootView.findViewById(R.id.listView);

                        fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                        ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
                    }
                });

                // Shows the year page, as a swipe left does.
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // show the year column
                        yearLayout.setVisibility(View.VISIBLE);

                        // hide the other columns
                        riskLayout.setVisibility(View.GONE);
                        volatilityLayout.setVisibility(View.GONE);
                        performanceDateLayout.setVisibility(View.GONE);

                        scrollDirection = "left";

                        fundListView = (ListView) rootView.findViewById(R.id.listView);

                        fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                        ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();

                    }


                });

                // Shows the risk, volatility and date page, as a swipe right does.
                previousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // hide the year column
                        yearLayout.setVisibility(View.GONE);

                        // show the other columns
                        riskLayout.setVisibility(View.VISIBLE);
                        volatilityLayout.setVisibility(View.VISIBLE);
                        performanceDateLayout.setVisibility(View.VISIBLE);

                        scrollDirection = "right";

                        fundListView = (ListView) rootView.findViewById(R.id.listView);

                        fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                        ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }

            // fundAdapter holds the full fetched list, so every later filter starts from all the
            // rows.
            fundAdapter = new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet);
            fundListView.setAdapter(fundAdapter);
            // The filter result arrives after onPostExecute has returned, so refreshFilteredList
            // then replaces the list set below with the filtered and sorted rows.
            applyFilters();

            fundListView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener(){
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                            // getItemAtPosition reads the adapter currently set, so the clicked
                            // position matches the filtered and sorted order on screen.
                            FundItem2 fundListItem2= (FundItem2) fundListView.getItemAtPosition(pos);

                            // The risk and MM risk level are also stored in the global preferences
                            // for the simulator screens.
                            globalSettings.setRisk(fundListItem2.getRisk());
                            globalSettings.setMMRiskLevel(fundListItem2.getMMRiskLevel());


                            // The fields are passed by position: code, abbreviation, name,
                            // Shariah flag, annualised return, risk category, risk, fund category, MM
                            // risk level, MM fund category, sales charge. Any change to this order
                            // must be matched in InvestmentSimulatorFragment.newInstance, which
                            // receives the array.
                            String[] fundFields = new String[]{fundListItem2.getFundCode(),fundListItem2.getFundAbbreviation(),fundListItem2.getFundShortDesc(),fundListItem2.getShariahCompliant(),fundListItem2.getAnnualisedReturn(),fundListItem2.getRiskCategory(),fundListItem2.getRisk(),fundListItem2.getFundCategory(),
                                                fundListItem2.getMMRiskLevel(),fundListItem2.getMMFundCategory(),fundListItem2.getSalesCharge()};
                            selectedFundFields = fundFields;

                            InvestmentSimulatorFragment simulatorFragment = InvestmentSimulatorFragment.newInstance(fundFields);
                            FragmentTransaction tx = getFragmentManager().beginTransaction();
                            tx.replace(R.id.frame, simulatorFragment);
                            // The back-stack name lets Back return to this list from the
                            // simulator.
                            tx.addToBackStack("InvestmentSimulatorFragment");
                            tx.commit();
                        }
                    }
            );
            // if the showMore button needs to be shown or hidden
            fundListView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int i) {
                }

                @Override
                public void onScroll(AbsListView view, int i, int i1, int i2)
                {
                    // i is the first visible row, i1 the number of visible rows and i2 the total.
                    // Example: 20 rows with row 12 first and 8 visible gives 20, so the last row
                    // is on screen and the button hides; an empty list gives 0 + 0 == 0 and hides
                    // it too.
                    if ((i + i1) == i2) {
                        // this is when the list view has reached the end
                        // make sure the button is not visible
                        showMoreButton.setVisibility(View.INVISIBLE);
                    } else {
                        // this is when the list view has not reached the end
                        // make sure the button is visible
                        showMoreButton.setVisibility(View.VISIBLE);
                    }
                }

            });

            // The no-record view is shown only when the fetch produced no rows.
            LinearLayout noRecordLayout = rootView.findViewById(R.id.layoutNoRecord);
            if (fundList == null || fundList.size() == 0) {
                noRecordLayout.setVisibility(View.VISIBLE);

                // On a phone the page buttons are hidden when there are no rows to page through.
                if (isTablet != "true") {
                    nextButton = (ImageButton) rootView.findViewById(R.id.imageButton_next);
                    previousButton = (ImageButton) rootView.findViewById(R.id.imageButton_previous);
                    nextButton.setVisibility(View.GONE);
                    previousButton.setVisibility(View.GONE);
                }
            }else{
                // Re-sorts the new rows by the last key and direction without toggling, so the
                // user's chosen order survives a new fetch; the rows are read from fundAdapter,
                // which was just set on the list view.
                sortFundList(sortKey);

                fundListView = (ListView) rootView.findViewById(R.id.listView);

                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundList, scrollDirection, isTablet));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();

                noRecordLayout.setVisibility(View.GONE);


            }


            // page data binding finished. close the client
            this.client = null;
            // Clearing fetchTask allows search submits again.
            fetchTask = null;

            //Hide overlay once the data binding is finished
            MainActivity activity1=(MainActivity)getActivity();
            // Not reached when the fragment was detached, because the method returned early.
            activity1.hideProgressOverlay();
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
