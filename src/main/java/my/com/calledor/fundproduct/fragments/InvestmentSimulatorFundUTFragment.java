/*
 * Shows the unit trust fund list for an investment simulator, fetched by fund category from a web
 * API, and lets the user filter, sort, search and pick a fund. A load starts from onCreateView,
 * from a spinner choice or from a search submit. FundListTask fetches in the background, parses
 * the rows into fundItems, builds fundAdapter and then applies the Shariah switches through
 * applyFilters and refreshList. sortList copies whatever rows the list view shows into a new
 * fundItems and orders them; every header click, swipe or page button then rebinds the list with a
 * fresh adapter over fundItems. Tapping a row opens the simulator fragment with that fund's
 * values, and the PRS tab swaps in the PRS variant of this screen.
 */
package my.com.calledor.fundproduct.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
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
import models.FundCategory;
import models.FundItem2;
import app.daldania.AgentTokenPreferenceStore;
import app.daldania.DialogHelper;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SecureHttpClient;
import app.daldania.StringUtils;
import app.daldania.StringValidator;
import app.daldania.SwipeNavigationListener;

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
 * The host must implement OnFragmentInteractionListener, which onAttach enforces. The activity
 * must also be a MainActivity, because the load and error paths cast it to reach the progress
 * overlay and the error dialog.
 */
public class InvestmentSimulatorFundUTFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, AdapterView.OnItemSelectedListener {
    /**
     * Set from the "param1" argument when arguments exist.
     */
    private String argument;
    /**
     * Holds the "param2" string array. onCreate splits its first eight entries into selectedParam0
     * to selectedParam7, and a row tap replaces it with the eleven values of the picked fund.
     */
    private String[] selectedFundParams;
    private String selectedParam0;
    private String selectedParam1;
    private String selectedParam2;
    private String selectedParam3;
    private String selectedParam4;
    private String selectedParam5;
    private String selectedParam6;
    private String selectedParam7;
    private View rootView;
    private ListView fundListView;

    /**
     * Sort direction flag. For the return columns, true means highest return first. For the other
     * columns, true means natural order: names A to Z, lowest volatility and earliest date first.
     */
    private Boolean ascending = true;

    private LinearLayout volatilityLayout;
    private LinearLayout yearLayout;
    private LinearLayout riskLayout;
    private LinearLayout performanceDateLayout;

    private Button showMoreButton;

    private LinearLayout footerLayout;

    private ImageButton nextButton;
    private ImageButton previousButton;

    /**
     * Rows the list view shows after the last sort. sortList empties the previous list and then
     * points this field at a new one each time.
     */
    private ArrayList fundItems = null;

    /**
     * Holds the last row copied during a sortList pass and is written only there.
     */
    private FundItem2 lastItem;

    /**
     * Current sort column key, set only by sortList. It is one of FundShortDesc, Risk, Volatility,
     * PerformanceDate, 1y, 3y, 5y or 10y, and a new load keeps sorting by it.
     */
    private String sortKey = "FundShortDesc";
    private Button fundShortDescButton = null;
    private Button riskButton = null;
    private Button volatilityButton = null;
    private Button performanceDateButton = null;
    private Button oneYearButton = null;
    private Button threeYearButton = null;
    private Button fiveYearButton = null;
    private Button tenYearButton = null;

    /**
     * Holds the text "true" or "false", set in onCreateView. onPostExecute checks it to choose
     * between the tablet layout and the paged phone layout.
     */
    private String isTabletMode;
    /**
     * Names the column page the phone layout shows: "left" for yearly returns and "right" for
     * risk, volatility and date; tablets use "none". It is passed into every FundListAdapter2
     * built here and stays unset on a phone until the first swipe or page button.
     */
    private String sideMode;

    /**
     * Footnote texts read from the response; note1 is stored, and only note2 to note4 are shown.
     */
    private String note1;
    private String note2;
    private String note3;
    private String note4;

    private OnFragmentInteractionListener interactionListener;

    private List<FundCategory> fundCategories;

    /**
     * Set by the two Shariah switches. applyFilters reads both flags together, so turning both on
     * shows the same rows as turning both off.
     */
    private Boolean shariahOnly = false;
    private Boolean nonShariahOnly = false;
    /**
     * Stays false until the spinner's first selection callback, which only raises it. That
     * callback therefore does not start a second load beside the one onCreateView begins.
     */
    private boolean spinnerReady = false;

    private SearchView searchView;
    private Spinner categorySpinner;
    private FundListAdapter2 fundAdapter;

    private GlobalVariable appGlobals;
    private LinearLayout utTab;
    private LinearLayout prsTab;

    private Switch shariahSwitch;
    private Switch nonShariahSwitch;

    /**
     * Non-null from the moment a load starts until its onPostExecute finishes. onQueryTextSubmit
     * ignores submits while it is set.
     */
    private FundListTask fundListTask = null;

    private IGlobal globalState;
    private IAppPreference appPreferences;

    /**
     * Device identifier from Settings.Secure, sent with each fetch.
     */
    private String deviceId;

    /**
     * Switches to descending only when the same column is clicked again while ascending; any other
     * click sets ascending. Example: on key 1y while ascending, clicking 1y gives false, clicking
     * 1y again gives true, and clicking Risk then gives true. It must run before sortList, because
     * sortList overwrites sortKey with the new key.
     */
    private void toggleSortOrder(String key) {
        this.ascending =  (key == this.sortKey && this.ascending == true) ? false : true;
    }

    /**
     * Builds a fresh adapter holding the first size rows that fundAdapter returns after filtering,
     * sorted by the current key; sortList makes them the fundItems the headers and column pages
     * rebind. fundAdapter itself stays attached to nothing, but remains the source for the next
     * filter call.
     */
    private void refreshList(int size) {

        // Copies the first size rows of fundAdapter's filtered result, where size is the match
        // count handed to the filter listener.
        final ArrayList items = new ArrayList();

        for (int i=0;i<size;i++) {
            items.add(fundAdapter.getItem(i));
        }

        fundListView = rootView.findViewById(R.id.listView);
        // sortList copies its rows from whatever adapter the list view holds. The filtered rows
        // are attached first so that they are the ones sorted.
        fundListView.setAdapter(new FundListAdapter2(rootView.getContext(),items, sideMode, isTabletMode));
        sortList(sortKey);
        // Rebinds the list with the sorted list that sortList left in fundItems.
        fundListView.setAdapter(new FundListAdapter2(rootView.getContext(),fundItems, sideMode, isTabletMode));

        BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Finds the eight column headers and wires each to the same four steps: switch direction, sort
     * by its key, redraw its arrow and rebind the list. It must run before clearSortDrawables or
     * updateSortArrow, which use these buttons directly.
     */
    private void bindSortButtons() {
        fundShortDescButton = rootView.findViewById(R.id.hdFundShortDesc);
        riskButton = rootView.findViewById(R.id.hdRisk);
        volatilityButton = rootView.findViewById(R.id.hdVolatility);
        performanceDateButton = rootView.findViewById(R.id.hdPerformanceDate);
        oneYearButton = rootView.findViewById(R.id.hd1y);
        threeYearButton = rootView.findViewById(R.id.hd3y);
        fiveYearButton = rootView.findViewById(R.id.hd5y);
        tenYearButton = rootView.findViewById(R.id.hd10y);

        fundShortDescButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: clicking this header twice in a row gives names A to Z first, then Z to
                // A.
                toggleSortOrder("FundShortDesc");
                sortList("FundShortDesc");
                updateSortArrow("FundShortDesc");

                // sortList puts the sorted rows in a new list, so a new adapter is built around
                // it; the adapter attached before holds the previous list.
                fundListView = rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(),fundItems, sideMode, isTabletMode));
                BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });

        riskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("Risk");
                sortList("Risk");
                updateSortArrow("Risk");

                fundListView = rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(),fundItems, sideMode, isTabletMode));
                BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });

        volatilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("Volatility");
                sortList("Volatility");
                updateSortArrow("Volatility");

                fundListView = rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(),fundItems, sideMode, isTabletMode));
                BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });

        performanceDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("PerformanceDate");
                sortList("PerformanceDate");
                updateSortArrow("PerformanceDate");

                fundListView = rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundItems, sideMode, isTabletMode));
                BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });

        oneYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("1y");
                // For the return columns, the first click sorts highest return first, because
                // ascending true selects the high-to-low comparator in sortList.
                sortList("1y");
                updateSortArrow("1y");

                fundListView = rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundItems, sideMode, isTabletMode));
                BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });

        threeYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("3y");
                sortList("3y");
                updateSortArrow("3y");

                fundListView = rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundItems, sideMode, isTabletMode));
                BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });

        fiveYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("5y");
                sortList("5y");
                updateSortArrow("5y");

                fundListView = rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundItems, sideMode, isTabletMode));
                BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                adapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
            }
        });

        tenYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("10y");
                sortList("10y");
                updateSortArrow("10y");

                fundListView = rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundItems, sideMode, isTabletMode));
                BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Fills the category spinner with names from the categories held by the application object, in
     * their stored order. Spinner positions match indexes into fundCategories, which
     * onItemSelected relies on. The list must hold at least one entry, because onCreateView and
     * onQueryTextSubmit read entry 0.
     */
    private void setupCategorySpinner() {
        categorySpinner = rootView.findViewById(R.id.SpinnerFundCategory);
        fundCategories = appGlobals.getFunds();
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < fundCategories.size(); i++) {
            categories.add(fundCategories.get(i).getName());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),R.layout.spinner_item_text, categories);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categorySpinner.setAdapter(dataAdapter);
        categorySpinner.setOnItemSelectedListener(this);

        // Starts on the first category, the same one the initial load in onCreateView fetches.
        categorySpinner.setSelection(0, false);
    }

    /**
     * Removes the arrow from every header, so only the one that updateSortArrow sets afterwards
     * remains.
     */
    private void clearSortDrawables() {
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
     * Turns numeric text into a sort value: null or empty gives 0, and text that does not parse
     * gives -1. Example: "7.5" gives 7.5, "" gives 0 and "n/a" gives -1. In a highest-first sort,
     * an unparsable value therefore falls below both zero and blank ones.
     */
    private double parseDoubleOrDefault(String value) {
        if (value != null && value.length() > 0) {
            try {
                return Double.parseDouble(value);
            } catch (Exception e) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Clears all header arrows, then draws one on the header for this key. Return columns show the
     * down arrow while ascending is true, because that flag sorts them highest first; other
     * columns show the up arrow while ascending. Every caller runs sortList just before this, so
     * sortList has already stored the key in sortKey.
     */
    private void updateSortArrow(String key) {

        Integer iconIdUp = R.drawable.arrow_up_yellow;
        Integer iconIdDown = R.drawable.arrow_down_yellow;
        Integer iconId = key == "3y" || key == "5y" || key == "1y" || key == "10y" ? (this.ascending ? iconIdDown : iconIdUp ) : (this.ascending ? iconIdUp : iconIdDown);

        Button currentButton = null;

        clearSortDrawables();

        if (key == "FundShortDesc")
        {
            currentButton = fundShortDescButton;
        } else if (key == "Risk")
        {
            currentButton = riskButton;
        } else if (this.sortKey == "Volatility")
        {
            currentButton = volatilityButton;
        } else if (this.sortKey == "PerformanceDate")
        {
            currentButton = performanceDateButton;
        } else if (this.sortKey == "1y")
        {
            currentButton = oneYearButton;
        } else if (this.sortKey == "3y")
        {
            currentButton = threeYearButton;
        } else if (this.sortKey == "5y")
        {
            currentButton = fiveYearButton;
        } else if (this.sortKey == "10y")
        {
            currentButton = tenYearButton;
        } else
        {
            // An unknown key leaves every header without an arrow.
            return;
        }

        currentButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0); //right
    }

    /**
     * Stores the key and copies every row the list view currently shows, so a filtered view sorts
     * only its filtered rows. It makes that copy the new fundItems and sorts it in place with a
     * comparator chosen by column and direction. It reads fundListView, so that view must already
     * be bound. It does not touch the adapter, so each caller rebinds afterwards.
     */
    private void sortList(String key) {

        this.sortKey = key;

        try {

            // Return columns invert the meaning of ascending. Example: with 1y values 3.2, blank
            // and 8.1, ascending true orders them 8.1, 3.2, then the blank, which counts as 0.
            if (this.sortKey == "3y" || this.sortKey == "5y" || this.sortKey == "1y" || this.sortKey == "10y") {

                if (this.ascending == true)
                {
                    ArrayList items = new ArrayList();

                    for(int i = 0; i < fundListView.getCount(); i ++){
                        lastItem = (FundItem2) fundListView.getAdapter().getItem(i);
                        items.add(lastItem);
                    }

                    // Empties the old list before the field is pointed at the copy, so anything
                    // else still holding the old list sees it empty.
                    fundItems.clear();
                    fundItems = items;

                    Comparator<FundItem2> comparator = new Comparator<FundItem2>() {
                        @Override
                        public int compare(FundItem2 p1, FundItem2 p2) {
                            if (sortKey == "1y") {
                                return Double.compare(parseDoubleOrDefault(p2.getAnnualisedReturn1Y()), parseDoubleOrDefault(p1.getAnnualisedReturn1Y()));
                            } else if (sortKey == "3y") {
                                return Double.compare(parseDoubleOrDefault(p2.getAnnualisedReturn3Y()), parseDoubleOrDefault(p1.getAnnualisedReturn3Y()));
                            } else if (sortKey == "5y") {
                                return Double.compare(parseDoubleOrDefault(p2.getAnnualisedReturn5Y()), parseDoubleOrDefault(p1.getAnnualisedReturn5Y()));
                            } else if (sortKey == "10y") {
                                return Double.compare(parseDoubleOrDefault(p2.getAnnualisedReturn10Y()), parseDoubleOrDefault(p1.getAnnualisedReturn10Y()));
                            } else {
                                return p2.getFundShortDesc().compareTo(p1.getFundShortDesc());
                            }
                        }
                    };

                    Collections.sort(items, comparator);
                } else {
                    ArrayList items = new ArrayList();

                    for(int i = 0; i < fundListView.getCount(); i ++){
                        lastItem = (FundItem2) fundListView.getAdapter().getItem(i);
                        items.add(lastItem);
                    }

                    fundItems.clear();
                    fundItems = items;

                    Comparator<FundItem2> comparator = new Comparator<FundItem2>() {
                        @Override
                        public int compare(FundItem2 p1, FundItem2 p2) {

                            if (sortKey == "1y") {
                                return Double.compare(parseDoubleOrDefault(p1.getAnnualisedReturn1Y()), parseDoubleOrDefault(p2.getAnnualisedReturn1Y()));
                            } else if (sortKey == "3y") {
                                return Double.compare(parseDoubleOrDefault(p1.getAnnualisedReturn3Y()), parseDoubleOrDefault(p2.getAnnualisedReturn3Y()));
                            } else if (sortKey == "5y") {
                                return Double.compare(parseDoubleOrDefault(p1.getAnnualisedReturn5Y()), parseDoubleOrDefault(p2.getAnnualisedReturn5Y()));
                            } else if (sortKey == "10y") {
                                return Double.compare(parseDoubleOrDefault(p1.getAnnualisedReturn10Y()), parseDoubleOrDefault(p2.getAnnualisedReturn10Y()));
                            }  else {
                                return p1.getFundShortDesc().compareTo(p2.getFundShortDesc());
                            }
                        }
                    };

                    Collections.sort(items, comparator);
                }

            } else {

                // Other columns with ascending true order names A to Z, volatility lowest first,
                // risk text character by character and performance date earliest first.
                if (this.ascending == true)
                {
                    ArrayList items = new ArrayList();

                    for(int i = 0; i < fundListView.getCount(); i ++){
                        lastItem = (FundItem2) fundListView.getAdapter().getItem(i);
                        items.add(lastItem);
                    }

                    fundItems.clear();
                    fundItems = items;

                    Comparator<FundItem2> comparator = new Comparator<FundItem2>() {
                        @Override
                        public int compare(FundItem2 p1, FundItem2 p2) {
                            switch (sortKey) {
                                case "Volatility":
                                    return Double.compare(parseDoubleOrDefault(p1.getVolatilityFactor()), parseDoubleOrDefault(p2.getVolatilityFactor()));
                                case "Risk":
                                    // Risk values are compared as text, character by character,
                                    // not as numbers.
                                    return p1.getRisk().compareTo(p2.getRisk());
                                case "PerformanceDate":

                                    // Dates must be day/month/year with slashes. After a
                                    // ParseException, an empty or unparsable date sorts as the
                                    // "null" marker does, below the try block.
                                    SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy");
                                    int result;
                                    try {
                                        // The literal text "null" marks a missing date and is
                                        // treated as 1 January 1900. Undated funds therefore come
                                        // first in this ascending order and last in the descending
                                        // one.
                                        if ("null".equals(p1.getPerformanceDate()) && "null".equals(p2.getPerformanceDate())) {
                                            Date date1 = dataFormat.parse("01/01/1900");
                                            Date date2 = dataFormat.parse("01/01/1900");
                                            result = date1.compareTo(date2);
                                        } else if ("null".equals(p1.getPerformanceDate())) {
                                            Date date1 = dataFormat.parse("01/01/1900");
                                            Date date2 = dataFormat.parse(p2.getPerformanceDate());
                                            result = date1.compareTo(date2);
                                        } else if ("null".equals(p2.getPerformanceDate())) {
                                            Date date1 = dataFormat.parse(p1.getPerformanceDate());
                                            Date date2 = dataFormat.parse("01/01/1900");
                                            result = date1.compareTo(date2);
                                        } else {
                                            Date date1 = dataFormat.parse(p1.getPerformanceDate());
                                            Date date2 = dataFormat.parse(p2.getPerformanceDate());
                                            result = date1.compareTo(date2);
                                        }

                                        return result;
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // an empty or unparsable date sorts as the "null" marker does
                                    return StringUtils.parseDateOrOldest(p1.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(p2.getPerformanceDate()));
                                default:
                                    // Any other key sorts by fund name.
                                    return p1.getFundShortDesc().compareTo(p2.getFundShortDesc());
                            }

                        }
                    };

                    Collections.sort(items, comparator);
                } else {
                    ArrayList items = new ArrayList();

                    for(int i = 0; i < fundListView.getCount(); i ++){
                        lastItem = (FundItem2) fundListView.getAdapter().getItem(i);
                        items.add(lastItem);
                    }

                    fundItems.clear();
                    fundItems = items;

                    Comparator<FundItem2> comparator = new Comparator<FundItem2>() {
                        @Override
                        public int compare(FundItem2 p1, FundItem2 p2) {
                            // Each descending comparison swaps its operands, so volatility, risk,
                            // dates and names run from high to low.
                            switch (sortKey) {
                                case "Volatility":
                                    return Double.compare(parseDoubleOrDefault(p2.getVolatilityFactor()), parseDoubleOrDefault(p1.getVolatilityFactor()));
                                case "Risk":
                                    return p2.getRisk().compareTo(p1.getRisk());
                                case "PerformanceDate":
                                    SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy");

                                    int result;

                                    try {
                                        if ("null".equals(p1.getPerformanceDate()) && "null".equals(p2.getPerformanceDate())) {
                                            Date date1 = dataFormat.parse("01/01/1900");
                                            Date date2 = dataFormat.parse("01/01/1900");
                                            result = date1.compareTo(date2);
                                        } else if ("null".equals(p1.getPerformanceDate())) {
                                            // With p1 undated, p2's date is compared against 1900,
                                            // which places p1 after every dated fund.
                                            Date date1 = dataFormat.parse(p2.getPerformanceDate());
                                            Date date2 = dataFormat.parse("01/01/1900");

                                            result = date1.compareTo(date2);
                                        } else if ("null".equals(p2.getPerformanceDate())) {
                                            Date date1 = dataFormat.parse("01/01/1900");
                                            Date date2 = dataFormat.parse(p1.getPerformanceDate());

                                            result = date1.compareTo(date2);
                                        } else {
                                            Date date1 = dataFormat.parse(p2.getPerformanceDate());
                                            Date date2 = dataFormat.parse(p1.getPerformanceDate());

                                            result = date1.compareTo(date2);
                                        }
                                        return result;
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // an empty or unparsable date sorts as the "null" marker does
                                    return StringUtils.parseDateOrOldest(p2.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(p1.getPerformanceDate()));
                                // Any other key sorts by fund name, Z to A.
                                default:
                                    return p2.getFundShortDesc().compareTo(p1.getFundShortDesc());
                            }

                        }
                    };

                    Collections.sort(items, comparator);
                }

            }
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            interactionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This device identifier is sent with every fund list request made by FundListTask.
        deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Supplies the web API base URL used to build every load URL.
        appPreferences = new AgentTokenPreferenceStore(getContext());

        // When arguments exist, "param2" must hold at least eight strings; a shorter or missing
        // array throws here.
        if (getArguments() != null) {
            argument = getArguments().getString("param1");
            selectedFundParams = getArguments().getStringArray("param2");
            selectedParam0 = selectedFundParams[0];
            selectedParam1 = selectedFundParams[1];
            selectedParam2 = selectedFundParams[2];
            selectedParam3 = selectedFundParams[3];
            selectedParam4 = selectedFundParams[4];
            selectedParam5 = selectedFundParams[5];
            selectedParam6 = selectedFundParams[6];
            selectedParam7 = selectedFundParams[7];
        }
        // Without this, onPrepareOptionsMenu is not called and the back item would stay in the
        // menu.
        setHasOptionsMenu(true);
        // The global preference store supplies the Lipper note text and receives the risk values
        // of a tapped row.
        globalState = new GlobalPreferenceStore(getActivity().getBaseContext());
        // The application object must be a GlobalVariable; it supplies the fund categories for the
        // spinner.
        appGlobals = (GlobalVariable) getActivity().getApplicationContext();
    }

    /**
     * Sets the shared title bar and wires the tabs, switches, spinner, headers, note link,
     * show-more button and search box. It then starts the first load for the first category with
     * no name filter. The spinner is set up before the URL is built because that step fills
     * fundCategories.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_investment_simulator_fund_ut,
                container, false);

        LinearLayout headerLayout = getActivity().findViewById(R.id.titleLayout);
        headerLayout.setVisibility(View.VISIBLE);
        TextView title = getActivity().findViewById(R.id.main_title);

        //this view no back triangle
        Resources resources = getResources();
        // Tablets show the app name plus the screen name in the title, and phones show the screen
        // name only. The same flag later picks the layout in onPostExecute.
        boolean isTablet = resources.getBoolean(R.bool.isTab);
        String titleText = "";

        if (isTablet) {
            titleText = getContext().getResources().getString(R.string.title_app_name) + " (" + getContext().getResources().getString(R.string.nav_item_investment_simulator) + ")";
        } else {
            titleText = getContext().getResources().getString(R.string.nav_item_investment_simulator);
        }

        title.setText(titleText);

        TextView hidden = getActivity().findViewById(R.id.hidden_main_title);
        hidden.setText(getString(R.string.UnitTrust));

        // Hides two host-level buttons on this screen.
        getActivity().findViewById(R.id.btnLandAnotherFund).setVisibility(View.GONE);
        getActivity().findViewById(R.id.btnCancel).setVisibility(View.GONE);

        footerLayout = rootView.findViewById(R.id.fpFooter);

        utTab = rootView.findViewById(R.id.ut_tab);
        prsTab = rootView.findViewById(R.id.prs_tab);

        // Marks the unit trust tab as current. A tap on the PRS tab replaces this fragment in the
        // frame and adds the change to the back stack, so Back returns here.
        utTab.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.colorRed));
        prsTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                Fragment investmentSimulatorFundPRSFragment = new InvestmentSimulatorFundPRSFragment();
                FragmentTransaction fragmentTransaction =  getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame,investmentSimulatorFundPRSFragment,"InvestmentSimulatorFundPRSFragment").addToBackStack(null).commit();
            }
        });

        shariahSwitch = rootView.findViewById(R.id.simpleSwitch);
        //attach a listener to check for changes in state
        shariahSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                // Each switch change reruns the filter over fundAdapter. Before the first load
                // ends fundAdapter is null and applyFilters does nothing, but the flag is kept and
                // that load applies it.
                shariahOnly = (shariahSwitch.isChecked()== true ? true : false);
                applyFilters();
            }
        });

        nonShariahSwitch = rootView.findViewById(R.id.nonShariahSwitch);
        //attach a listener to check for changes in state
        nonShariahSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                nonShariahOnly = (nonShariahSwitch.isChecked() == true ? true : false);
                applyFilters();
            }
        });

        setupCategorySpinner();
        bindSortButtons();

        // Set before the load below starts, so onPostExecute reads a value.
        isTabletMode = (isTablet ? "true" : "false");

        TextView txtLipper = rootView.findViewById(R.id.txtNote3Lipper);

        txtLipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the Lipper description kept in the global preference store.
                DialogHelper.showLipperDialog(getActivity(), 0, 0, globalState.getLipperDescription());
            }
        });

        showMoreButton = rootView.findViewById(R.id.btnShowmore);

        showMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Scrolls forward by a step taken from the incrementindex resource, counted from
                // the first visible row. Example: with row 4 first visible and a step of 5, it
                // scrolls to row 9.
                int firstVisible = fundListView.getFirstVisiblePosition();

                int increment = getContext().getResources().getInteger(R.integer.incrementindex);

                fundListView.smoothScrollToPosition((firstVisible + increment));
            }
        });

        searchView = rootView.findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(this);

        searchView.setOnCloseListener(this);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                // The footer is hidden while the search box has focus. When focus leaves, the
                // keyboard is hidden and the footer is shown again.
                if (hasFocus) {
                    footerLayout.setVisibility(View.GONE);
                } else {
                    hideKeyboard();
                    footerLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        // The initial load requests the first category with an empty name filter, limited to unit
        // trusts.
        String fundType = fundCategories.get(0).getFundType().toString();

        String baseUrl = appPreferences.GetWebAPIURL();

        String strParams = "fundNameOrAbbr=&fundType=" + fundType + "&unitTrustOrPRS=UnitTrust";

        String strURL = baseUrl + getString(R.string.url_fund_get_fundlist) + strParams;

        ((MainActivity)getActivity()).showProgressOverlay();

        fundListTask = new FundListTask();
        fundListTask.execute(strURL);

        return rootView;
    }

    /**
     * Picks the filter constraint from the two switch flags: only Shariah gives "YES", only
     * non-Shariah gives "NO", and both or neither give "null". Filtering runs asynchronously, and
     * each completion calls refreshList with the match count. It does nothing until fundAdapter
     * exists.
     */
    public void applyFilters() {
        if (fundAdapter != null) {
            if (shariahOnly && !nonShariahOnly) {
                //Shariah
                fundAdapter.getFilter().filter("YES", new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        refreshList(count);
                    }
                });

            } else if (!shariahOnly && nonShariahOnly) {
                //non-Shariah
                fundAdapter.getFilter().filter("NO", new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        refreshList(count);
                    }
                });
            } else {
                //All
                fundAdapter.getFilter().filter("null", new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        refreshList(count);
                    }
                });
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void hideKeyboard() {
        // Hides the soft keyboard tied to the search box's window.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //hide back in menu
        MenuItem itemBack = menu.findItem(R.id.menu_back);
        // Assumes the host menu contains the back item.
        itemBack.setVisible(false);
    }

    @Override
    public boolean onClose() {
        // Returning false leaves the SearchView's own close handling in place.
        return false;
    }

    /**
     * The first callback only raises spinnerReady. Later ones clear the search text without
     * submitting it and load the chosen category with an empty name filter, with itemPos indexing
     * fundCategories directly. Unlike a search submit, a spinner choice starts a load even while
     * one is running.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int itemPos, long id) {

        if (spinnerReady) {
            searchView.setQuery("", false);

            String fundType = fundCategories.get(itemPos).getFundType().toString();

            String baseUrl = appPreferences.GetWebAPIURL();

            // Builds the same query as the initial load, with the keys in a different order.
            String strParams = "fundType=" + fundType + "&unitTrustOrPRS=UnitTrust&fundNameOrAbbr=";

            String strURL = baseUrl + getString(R.string.url_fund_get_fundlist) + strParams;

            ((MainActivity)getActivity()).showProgressOverlay();

            fundListTask = new FundListTask();
            fundListTask.execute(strURL);
        } else {
            spinnerReady = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Typing alone does nothing; a load happens only on submit.
        return false;
    }

    /**
     * Ignores submits while a load is running. Otherwise the trimmed, URL-encoded text becomes the
     * name filter for the first category, and the spinner moves back to that category. Returning
     * true marks the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Clearing focus triggers the focus listener, which hides the keyboard and shows the
        // footer.
        searchView.clearFocus();

        String keyword = StringUtils.encodeUrl(query.trim());

        if (fundListTask == null) {

            // Lowered before the spinner reset so the onItemSelected it triggers does not start a
            // second, unfiltered load. A spinner already at 0 triggers none, so it stays raised.
            spinnerReady = categorySpinner.getSelectedItemPosition() == 0;
            categorySpinner.setSelection(0, false);

            String fundType = fundCategories.get(0).getFundType().toString();

            String baseUrl = appPreferences.GetWebAPIURL();

            String strParams = "fundType=" + fundType + "&unitTrustOrPRS=UnitTrust&fundNameOrAbbr=";

            // The keyword is appended directly after fundNameOrAbbr=, the last key in the query.
            // Example: typing " Gold " sends "Gold".
            String strURL = baseUrl + getString(R.string.url_fund_get_fundlist) + strParams + keyword;

            ((MainActivity)getActivity()).showProgressOverlay();

            fundListTask = new FundListTask();
            fundListTask.execute(strURL);
        }

        return true;
    }

    /**
     * Fetches one fund list URL off the main thread, then on the main thread rebuilds fundItems,
     * the notes, the paging controls and the list. It keeps the response body and the client
     * between the two phases and drops both at the end, along with fundListTask, so the next
     * submit can start a new task.
     */
    @SuppressLint("ClickableViewAccessibility")
    public class FundListTask extends AsyncTask<String, Void, Integer> {
        String responseBody = "";
        SecureHttpClient apiHelper = new SecureHttpClient();

        @Override
        protected Integer doInBackground(String... url) {

            // Sends the task's class name and the device id with the URL. The client keeps the
            // status code and any error message, which are read after the call.
            responseBody = apiHelper.fetchForScreen(url[0], rootView.getContext(), this.getClass().getName(), deviceId);

            return apiHelper.responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {

            // If the fragment has been detached meanwhile, nothing below runs, including hiding
            // the overlay and clearing fundListTask.
            if (getContext() == null)
                return;

            ((MainActivity)getActivity()).showErrorDialog(responseCode, apiHelper.errorMessage);

            // Starts a new list on every load, so rows from an earlier category or search never
            // mix in.
            fundItems = new ArrayList<>();

            // Each row needs every key read below. A missing key throws JSONException, which shows
            // an error dialog with code 0 and keeps the rows parsed before it.
            if (responseBody != null && responseBody.length() > 0) {
                try {

                    JSONObject responseObject= new JSONObject(responseBody);
                    JSONArray objArray = responseObject.getJSONArray("FundListItems");

                    for (int i = 0; i< objArray.length(); i++){

                        JSONObject obj = objArray.getJSONObject(i);
                        FundItem2 rowItem = new FundItem2();
                        rowItem.setFundCode(obj.getString("FundCode"));
                        rowItem.setFundShortDesc(obj.getString("FundShortDesc"));
                        rowItem.setFundAbbreviation(obj.getString("FundAbbreviation"));
                        rowItem.setAnnualisedReturn(obj.getString("AnnualisedReturn"));
                        rowItem.setRisk(obj.getString("Risk"));
                        rowItem.setRiskCategory(obj.getString("RiskCategory"));
                        rowItem.setShariahCompliant(obj.getString("ShariahCompliant"));
                        rowItem.setVolatilityFactor(obj.getString("VolatilityFactorFVF"));
                        rowItem.setVolatilityClass(obj.getString("VolatilityFactorFVC_SHORT_EN"));
                        rowItem.setPerformanceDate(obj.getString("PerformanceDate"));
                        rowItem.setAnnualisedReturn1Y(obj.getString("AnnualisedReturn_1Y"));
                        rowItem.setAnnualisedReturn3Y(obj.getString("AnnualisedReturn_3Y"));
                        rowItem.setAnnualisedReturn5Y(obj.getString("AnnualisedReturn_5Y"));
                        rowItem.setAnnualisedReturn10Y(obj.getString("AnnualisedReturn_10Y"));
                        rowItem.setFundCategory(obj.getString("FundCategoy"));
                        rowItem.setMMRiskLevel(obj.getString("MMRiskLevel"));
                        rowItem.setMMFundCategory(obj.getString("MMFundCategory"));
                        rowItem.setSalesCharge(obj.getString("SalesCharge"));
                        fundItems.add(rowItem);

                        // The notes are read inside the row loop, so an empty FundListItems array
                        // leaves the earlier note texts and their visibility as they were.
                        note1 = responseObject.getString("Note1");
                        note2 = responseObject.getString("Note2");
                        note3 = responseObject.getString("Note3");
                        note4 = responseObject.getString("Note4");

                        if (StringValidator.isNotEmpty(note2)) {
                            TextView textView = rootView.findViewById(R.id.txtNote2);
                            // Prefixes the note with its footnote number and raises that number as
                            // a superscript: note2 gets 1, note3 gets 2 and note4 gets 3.
                            SpannableString spannableString = new SpannableString("1 " + note2);
                            spannableString.setSpan(new SuperscriptSpan(), 0, 1, 0);
                            textView.setText(spannableString);
                            textView.setVisibility(View.VISIBLE);
                        }

                        if (StringValidator.isNotEmpty(note3)) {
                            TextView textView = rootView.findViewById(R.id.txtNote3);
                            SpannableString spannableString = new SpannableString("2 " + note3);
                            spannableString.setSpan(new SuperscriptSpan(), 0, 2, 0);
                            textView.setText(spannableString);
                            textView.setVisibility(View.VISIBLE);
                        }

                        if (StringValidator.isNotEmpty(note4)) {
                            TextView textView = rootView.findViewById(R.id.txtNote4);
                            SpannableString spannableString = new SpannableString("3 " + note4);
                            spannableString.setSpan(new SuperscriptSpan(), 0, 2, 0);
                            textView.setText(spannableString);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (JSONException e) {
                    ((MainActivity)getActivity()).showErrorDialog(0, e.getMessage());
                }
            }

            fundListView = rootView.findViewById(R.id.listView);

            // Tablets show every column at once. Phones show two column pages, switched by swipes
            // or by the next and previous buttons.
            if (isTabletMode == "true") {
                sideMode = "none";
            } else {
                nextButton = rootView.findViewById(R.id.imageButton_next);
                previousButton = rootView.findViewById(R.id.imageButton_previous);
                volatilityLayout = rootView.findViewById(R.id.hdVolatilityLayout);
                yearLayout = rootView.findViewById(R.id.hdYearLayout);
                riskLayout = rootView.findViewById(R.id.hdRiskLayout);
                performanceDateLayout = rootView.findViewById(R.id.hdPerformanceDateLayout);

                nextButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);

                // A left swipe shows the yearly return columns, and a right swipe shows risk,
                // volatility and date. Each switch rebinds fundItems with the new sideMode, so the
                // rows draw the matching columns.
                fundListView.setOnTouchListener(new SwipeNavigationListener(rootView.getContext()) {
                    @Override
                    public void onSwipeLeft() {
                        yearLayout.setVisibility(View.VISIBLE);
                        riskLayout.setVisibility(View.GONE);
                        volatilityLayout.setVisibility(View.GONE);
                        performanceDateLayout.setVisibility(View.GONE);
                        sideMode = "left";

                        fundListView = rootView.findViewById(R.id.listView);
                        fundListView.setAdapter(new FundListAdapter2(rootView.getContext(),fundItems, sideMode, isTabletMode));
                        BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSwipeRight() {
                        yearLayout.setVisibility(View.GONE);
                        riskLayout.setVisibility(View.VISIBLE);
                        volatilityLayout.setVisibility(View.VISIBLE);
                        performanceDateLayout.setVisibility(View.VISIBLE);
                        sideMode = "right";

                        fundListView = rootView.findViewById(R.id.listView);
                        fundListView.setAdapter(new FundListAdapter2(rootView.getContext(),fundItems, sideMode, isTabletMode));
                        BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }

                });

                // Does the same as a left swipe.
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        yearLayout.setVisibility(View.VISIBLE);
                        riskLayout.setVisibility(View.GONE);
                        volatilityLayout.setVisibility(View.GONE);
                        performanceDateLayout.setVisibility(View.GONE);
                        sideMode = "left";

                        fundListView = rootView.findViewById(R.id.listView);
                        fundListView.setAdapter(new FundListAdapter2(rootView.getContext(),fundItems, sideMode, isTabletMode));
                        BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                });

                // Does the same as a right swipe.
                previousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        yearLayout.setVisibility(View.GONE);
                        riskLayout.setVisibility(View.VISIBLE);
                        volatilityLayout.setVisibility(View.VISIBLE);
                        performanceDateLayout.setVisibility(View.VISIBLE);
                        sideMode = "right";

                        fundListView = rootView.findViewById(R.id.listView);
                        fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundItems, sideMode, isTabletMode));
                        BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
           
            //initialize
            fundAdapter = new FundListAdapter2(rootView.getContext(),fundItems, sideMode, isTabletMode);
            // fundAdapter wraps the full parsed list and is the source that every later filter
            // pass reads. It is attached here so that applyFilters has something to filter.
            fundListView.setAdapter(fundAdapter);

            //this statement need to go after the adapter was initialized
            applyFilters();
            
            fundListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, int position, long id)
                {
                    // Stores the tapped row's risk and MM risk level in the global store. It
                    // passes eleven of the row's values, in this order, to the simulator fragment,
                    // which replaces this one and goes on the back stack.
                    FundItem2 item = (FundItem2) fundListView.getItemAtPosition(position);

                    globalState.setRisk(item.getRisk());
                    globalState.setMMRiskLevel(item.getMMRiskLevel());

                    selectedFundParams = new String[] { item.getFundCode(), 
                                                        item.getFundAbbreviation(), 
                                                        item.getFundShortDesc(), 
                                                        item.getShariahCompliant(), 
                                                        item.getFundCategory(), 
                                                        item.getRiskCategory(), 
                                                        item.getRisk(), 
                                                        item.getFundClass(),
														item.getMMRiskLevel(),
														item.getAnnualisedReturn(),
													    item.getSalesCharge()};

                    Fragment newFragment = InvestmentSimulatorFragment.newInstance(selectedFundParams);

                    FragmentTransaction transaction =  getFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame, newFragment).addToBackStack("InvestmentSimulatorFragment").commit();
                }
            });

            fundListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // The show-more button hides once the last row is on screen. Example: with 10
                    // as the first visible row, 5 rows visible and 15 in total, the sum is 15, so
                    // it hides.
                    if(firstVisibleItem + visibleItemCount == totalItemCount) {
                        showMoreButton.setVisibility(View.INVISIBLE);
                    } else {
                        showMoreButton.setVisibility(View.VISIBLE);
                    }
                }
            });
            
            //nonRecordsLayout
            LinearLayout noRecordsLayout = rootView.findViewById(R.id.layoutNoRecord);

            // With no rows, the no-record panel is shown, and on phones the paging buttons are
            // hidden.
            if (fundItems == null || fundItems.size() == 0) {

                noRecordsLayout.setVisibility(View.VISIBLE);

                if (isTabletMode != "true") {
                    nextButton = rootView.findViewById(R.id.imageButton_next);
                    previousButton = rootView.findViewById(R.id.imageButton_previous);
                    nextButton.setVisibility(View.GONE);
                    previousButton.setVisibility(View.GONE);
                }

            } else {

                // Sorts by the remembered column, so a new load keeps the earlier order and
                // direction. This runs at once over every row; the filter pass started above
                // completes later on this thread and replaces the list with its filtered rows.
                sortList(sortKey);

                fundListView = rootView.findViewById(R.id.listView);
                // A new adapter is built because sortList placed the sorted rows in a new list.
                fundListView.setAdapter(new FundListAdapter2(rootView.getContext(), fundItems, sideMode, isTabletMode));
                BaseAdapter adapter = (BaseAdapter) fundListView.getAdapter();
                adapter.notifyDataSetChanged();

                noRecordsLayout.setVisibility(View.GONE);

            }

            // Clearing fundListTask allows the next search submit to start a load.
            apiHelper = null;
            fundListTask = null;

            // hide the progress overlay
            ((MainActivity)getActivity()).hideProgressOverlay();
        }
    }
}
