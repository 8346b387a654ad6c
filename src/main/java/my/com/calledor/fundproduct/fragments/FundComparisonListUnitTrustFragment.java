/*
 * Lists unit trust funds fetched from a web API. The user can narrow the list by category, by the
 * Shariah switches and by a name search, sort it by column, and pick funds to add to a comparison
 * shown by another fragment. Each fetch runs in FundListTask, whose onPostExecute rebuilds
 * fundItems, binds fundAdapter, applies the Shariah filter and sorts; header clicks and the filter
 * callback then replace fundItems with a sorted copy of the rows the list view shows. Funds
 * already chosen are kept as colon-separated keys in a preference set, restored in onCreateView
 * into originalKeys, displayKeys and displayItems, which the compare button then appends new picks
 * to. When the risk levels differ, the press first fetches a disclaimer and asks for confirmation;
 * otherwise it saves the keys, gives each new fund a chart colour and replaces this fragment with
 * FundComparisonFragment.
 */
package my.com.calledor.fundproduct.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.fund.list.FundCompareAdapter;
import app.fund.list.FundWarningAdapter;

import models.CompareFund;
import models.CompareItem;
import models.FundCategory;
import models.FundItem2;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.DialogHelper;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SecureHttpClient;
import app.daldania.StringUtils;
import app.daldania.StringValidator;
import app.daldania.SwappedButtonDialogBuilder;
import app.daldania.SwipeNavigationListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.helpers.GlobalVariable;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.ubizz.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own query, close and spinner-selection listener, so the search view and category
 * spinner call back into onQueryTextSubmit, onClose and onItemSelected below. The host must
 * implement OnFragmentInteractionListener, and getActivity() is cast to MainActivity for the
 * progress overlay and error dialog.
 */
public class FundComparisonListUnitTrustFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, AdapterView.OnItemSelectedListener {
    /**
     * Host callback, set in onAttach only when the context implements the interface and set to
     * null again in onDetach.
     */
    private FundComparisonListUnitTrustFragment.OnFragmentInteractionListener mListener;
    private IAppPreference appPreference;
    /**
     * Device identifier read in onCreate and passed with each fetch to
     * SecureHttpClient.fetchForScreen by both tasks.
     */
    private String androidId;

    private LinearLayout footerLayout;
    private Switch shariahSwitch;
    private Switch nonShariahSwitch;
    /**
     * Categories from GlobalVariable in spinner order, so spinner position i is index i here.
     * Index 0 is read for the first fetch and for each search, so the list must not be empty.
     */
    private List<FundCategory> fundCategories;
    private Spinner categorySpinner;

    private View rootView;

    private SearchView searchQueryView;
    /**
     * Non-null while a fund list fetch is running; the end of onPostExecute sets it back to null.
     * onQueryTextSubmit starts a search only when it is null, so a search submitted during a fetch
     * starts no request; onItemSelected does not check it.
     */
    private FundListTask fundListTask = null;
    private ComparisonDisclaimerTask disclaimerTask = null;
    /**
     * Fund code array from the arguments, passed unchanged to FundComparisonFragment.newInstance.
     */
    private String[] argParams;
    /**
     * Funds already in the comparison, taken from the arguments. Both compare paths append the new
     * picks to this same list, each with a colour slot, and pass it to the next fragment.
     */
    ArrayList<CompareFund> compareFunds;
    /**
     * Funds picked by the latest compare press, waiting for their colours. It is cleared at each
     * press and replaced by an empty list when the warning is declined.
     */
    ArrayList<CompareFund> newCompareFunds;
    private ListView fundListView, dialogListView;
    private ImageButton nextButton, previousButton;
    private Button compareNowButton, showMoreButton;
    /**
     * Switch states read by applyFilter: exactly one of them true selects "YES" or "NO", and any
     * other combination sends "null".
     */
    private Boolean shariahOnly, nonShariahOnly;
    private TextView txtWarningHeader, txtWarningMessage;
    /**
     * Becomes true once a restored or picked fund has a risk level unlike firstRiskLevel. While it
     * is true the risk checks are skipped and the compare press goes through the disclaimer
     * dialog. After construction, only the No button sets it back to false.
     */
    private Boolean needsConfirmation;
    /**
     * Filled by ComparisonDisclaimerTask from its response. If parsing fails they keep their
     * earlier values, which are null before the first successful parse.
     */
    private String warningHeader, warningMessage;
    private AlertDialog warningDialog;
    private String fundCode, fundAbbr, fundName, fundCategoryName, isTab;
    /**
     * chartColors is a queue of unused chart colours from the arguments, consumed from the head as
     * funds are added. displayKeys and originalKeys hold fund keys of the form
     * code:shortDesc:abbreviation:risk:volatility: :riskCategory:categoryName, which is eight
     * fields with a single space in the sixth whenever no value contains a colon.
     */
    private ArrayList chartColors, displayKeys, originalKeys;
    private ArrayList<String> listedKeys = new ArrayList<String>();
    /**
     * Preference store for the fund in focus. onCreate reads the fund's details from it, including
     * the risk that seeds firstRiskLevel, and the note link reads its Lipper description.
     */
    private IGlobal globalInfo;
    /**
     * The Application object cast to GlobalVariable; it supplies the category list for the
     * spinner.
     */
    private GlobalVariable globalVariable;
    /**
     * sortSide names the column page a phone shows: "left" for the yearly return headers, "right"
     * for risk, volatility and performance date. Tablets use "none". On phones it stays null until
     * a swipe or page button sets it. Each FundCompareAdapter receives it when built, so a change
     * needs a new adapter.
     */
    private String sortSide, note1, note2, note3, note4, riskLevel;
    /**
     * Rows for the warning dialog: first one per restored key in originalKeys order, then one per
     * fund picked by the latest press. The compare handler relies on that prefix when it trims the
     * list back to originalKeys.size().
     */
    private ArrayList<CompareItem> displayItems;
    /**
     * Rows currently shown, each carrying its own selection flag. A fetch assigns a new list and
     * sortItems swaps in a sorted copy, which is why every sort is followed by binding a new
     * FundCompareAdapter to fundItems.
     */
    private ArrayList<FundItem2> fundItems;
    /**
     * Reference risk for the mixed-risk check. onCreate sets it from the focused fund; 0 means
     * none, and the first checked fund then supplies it. Example: starting at 0 with picks of risk
     * 4 then 2, it becomes 4, and the 2 sets needsConfirmation.
     */
    private Integer firstRiskLevel = 0;
    /**
     * selectedCount is recomputed on each row click as saved keys plus selected rows. A row can be
     * selected only while that total is below maxCompare, which the constructor sets to 10.
     */
    private int selectedCount, maxCompare;
    /**
     * Adapter built on each fetched list; its Filter serves the Shariah switches. It stays null
     * until the first fetch completes, so applyFilter does nothing before then.
     */
    private FundCompareAdapter fundAdapter;

    /**
     * While false, the next onItemSelected call only sets it to true. It starts false so that the
     * spinner's first callback after setup does not start a second fetch on top of the one
     * onCreateView starts.
     */
    private boolean skipFirstSelection;
    /**
     * Holds the last row read by the copy loops in sortItems; only those loops write it.
     */
    private FundItem2 lastFund;
    /**
     * Current sort column and direction. They start at FundShortDesc ascending, the order each
     * fetch result is first shown in.
     */
    private String sortKey = "FundShortDesc";
    private Boolean sortAscending = true;
    private Button headerFundShortDesc = null;
    private Button headerRisk = null;
    private Button headerVolatility = null;
    private Button headerPerformanceDate = null;
    private Button header1y = null;
    private Button header3y = null;
    private Button header5y = null;
    private Button header10y = null;
    /**
     * Phone header groups switched by the page buttons and swipes; assigned only in the phone
     * branch of FundListTask.onPostExecute.
     */
    private LinearLayout riskHeaderLayout;
    private LinearLayout volatilityHeaderLayout;
    private LinearLayout performanceHeaderLayout;
    private LinearLayout yearHeaderLayout;

    /**
     * Gives each field its value before onCreate. Without arguments, compareFunds and chartColors
     * keep these empty lists, and maxCompare of 10 caps saved plus selected funds.
     */
    public FundComparisonListUnitTrustFragment() {
        // Required empty public constructor
        needsConfirmation = false;
        firstRiskLevel = 0;
        displayKeys = new ArrayList();
        originalKeys = new ArrayList();
        listedKeys = new ArrayList<String>();
        compareFunds = new ArrayList<CompareFund>();
        newCompareFunds = new ArrayList<CompareFund>();
        chartColors = new ArrayList();
        shariahOnly = false;
        nonShariahOnly = false;
        skipFirstSelection = false;
        selectedCount = 0;
        maxCompare = 10;
    }

    /**
     * Fills the spinner with category names in the order of globalVariable.getFunds() and
     * registers this fragment as its listener. It needs rootView inflated and globalVariable set,
     * so it runs from onCreateView after onCreate.
     */
    private void setupCategorySpinner() {
        categorySpinner = (Spinner) rootView.findViewById(R.id.SpinnerFundCategory);

        fundCategories = globalVariable.getFunds();
        List list = new ArrayList();

        for (int i = 0; i < fundCategories.size(); i++) {
            FundCategory fundCategory = (FundCategory) fundCategories.get(i);
            String categoryName = fundCategory.getCategoryName();
            list.add(categoryName);
        }

        ArrayAdapter dataAdapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spinner_item_text, list);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categorySpinner.setAdapter(dataAdapter);
        categorySpinner.setOnItemSelectedListener(this);
        // Position 0 matches the category the first fetch in onCreateView requests;
        // skipFirstSelection keeps the resulting callback from fetching again.
        categorySpinner.setSelection(0,false);
    }

    /**
     * The argument keys here must match those read in onCreate. compareFunds and chartColors travel
     * as Serializable lists.
     */
    public static FundComparisonListUnitTrustFragment newInstance(String[] fundCodes, ArrayList<CompareFund> compareFunds, ArrayList
            chartColors) {
        FundComparisonListUnitTrustFragment fragment = new FundComparisonListUnitTrustFragment();
        Bundle args = new Bundle();
        args.putStringArray("arg_param_array", fundCodes);
        args.putSerializable("arg_param_array2", compareFunds);
        args.putSerializable("arg_param_array3", chartColors);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes the arrow from every header, so updateHeaderIcon leaves at most one arrow showing.
     */
    private void clearHeaderIcons() {
        headerFundShortDesc.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        headerRisk.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        headerVolatility.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        headerPerformanceDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        header1y.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        header3y.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        header5y.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        header10y.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Chooses the arrow before clearing. Example: the first click on 3y leaves sortAscending true,
     * so 3y gets arrow_down_yellow; the first click on Risk gives arrow_up_yellow. A second click
     * on either flips its arrow.
     */
    private void updateHeaderIcon(String column) {
        int arrowDrawable = -1;
        // Return columns sort highest first when ascending is set
        if ((column == "3y") || (column == "5y") || (column == "1y") || (column == "10y")) {
            arrowDrawable = sortAscending ? R.drawable.arrow_down_yellow : R.drawable.arrow_up_yellow;
        } else {
            arrowDrawable = sortAscending ? R.drawable.arrow_up_yellow : R.drawable.arrow_down_yellow;
        }
        clearHeaderIcons();
        Button btn;
        switch (column) {
            case "FundShortDesc":
                btn = headerFundShortDesc;
                break;
            case "Risk":
                btn = headerRisk;
                break;
            case "Volatility":
                btn = headerVolatility;
                break;
            case "PerformanceDate":
                btn = headerPerformanceDate;
                break;
            case "1y":
                btn = header1y;
                break;
            case "3y":
                btn = header3y;
                break;
            case "5y":
                btn = header5y;
                break;
            case "10y":
                btn = header10y;
                break;
            // An unknown column returns here after clearHeaderIcons has run, so no header keeps an
            // arrow.
            default:
                return;
        }
        btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowDrawable, 0);

    }

    /**
     * Copies the rows the list view shows, makes that copy the new fundItems and sorts it in
     * place. The four branches differ only in direction: a return column with sortAscending true,
     * or any other column with it false, sorts highest first. Each comparator switches on sortKey,
     * so all four cover every column.
     */
    private void sortItems(String column) {
        // Set first, because the comparators below read this field and not the parameter, and
        // toggleSortOrder compares the next click against it.
        sortKey = column;
        final ArrayList<FundItem2> items = new ArrayList<>();
        // Return columns sort descending while sortAscending is set
        if ((column == "3y") || (column == "5y") || (column == "1y") || (column == "10y")) {
            if (sortAscending) {
                // Reads through the list view's adapter rather than fundItems, so after
                // refreshList only the rows passed by the Shariah filter are sorted.
                for (int i = 0; i < fundListView.getCount(); i++) {
                    lastFund = (FundItem2) fundListView.getAdapter().getItem(i);
                    items.add(lastFund);
                }
                // The rows were copied into items before this clear, so emptying the old list does
                // not touch them; fundItems then points at the copy sorted below.
                fundItems.clear();
                fundItems = items;
                Collections.sort(items, new Comparator<FundItem2>() {
                    @Override
                    public int compare(FundItem2 s1, FundItem2 s2) {
                        switch (sortKey) {
                            case "3y":
                                // s2 comes before s1 to put larger values first. Example: returns
                                // "8.1", "" and "2.0" order as 8.1, 2.0, then the empty one as
                                // 0.0.
                                return Double.compare(parseSafeDouble(s2.getAnnualisedReturn3Y()), parseSafeDouble(s1.getAnnualisedReturn3Y()));
                            case "5y":
                                return Double.compare(parseSafeDouble(s2.getAnnualisedReturn5Y()), parseSafeDouble(s1.getAnnualisedReturn5Y()));
                            case "10y":
                                return Double.compare(parseSafeDouble(s2.getAnnualisedReturn10Y()), parseSafeDouble(s1.getAnnualisedReturn10Y()));
                            case "1y":
                                return Double.compare(parseSafeDouble(s2.getAnnualisedReturn1Y()), parseSafeDouble(s1.getAnnualisedReturn1Y()));
                            case "Risk":
                                return s2.getRisk().compareTo(s1.getRisk());
                            case "Volatility":
                                return Double.compare(parseSafeDouble(s2.getVolatilityFactorFVF()), parseSafeDouble(s1.getVolatilityFactorFVF()));
                            case "PerformanceDate":
                                // A formatter is built per comparison. Dates must match
                                // dd/MM/yyyy; a value that fails to parse sends this comparison to
                                // the catch.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                try {
                                    // The text "null", which org.json's getString gives for a JSON
                                    // null, compares as 01/01/1900, so undated funds come last in
                                    // this descending order.
                                    if ("null".equals(s2.getPerformanceDate()) && "null".equals(s1.getPerformanceDate())) {
                                        return sdf.parse("01/01/1900").compareTo(sdf.parse("01/01/1900"));
                                    } else if ("null".equals(s2.getPerformanceDate())) {
                                        return sdf.parse("01/01/1900").compareTo(sdf.parse(s1.getPerformanceDate()));
                                    } else if ("null".equals(s1.getPerformanceDate())) {
                                        return sdf.parse(s2.getPerformanceDate()).compareTo(sdf.parse("01/01/1900"));
                                    } else {
                                        return sdf.parse(s2.getPerformanceDate()).compareTo(sdf.parse(s1.getPerformanceDate()));
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    // When either date fails to parse, both are read with
                                    // StringUtils.parseDateOrOldest and compared the same way
                                    // round, s2 against s1.
                                    return StringUtils.parseDateOrOldest(s2.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(s1.getPerformanceDate()));
                                }
                            default:
                                // Any key not listed, FundShortDesc included, compares short
                                // descriptions as text.
                                return s2.getFundShortDesc().compareTo(s1.getFundShortDesc());
                        }
                    }
                });
            } else {
                for (int i = 0; i < fundListView.getCount(); i++) {
                    lastFund = (FundItem2) fundListView.getAdapter().getItem(i);
                    items.add(lastFund);
                }
                fundItems.clear();
                fundItems = items;
                // A second click on the same return column lands here: smallest first, with s1
                // before s2.
                Collections.sort(items, new Comparator<FundItem2>() {
                    @Override
                    public int compare(FundItem2 s1, FundItem2 s2) {
                        switch (sortKey) {
                            case "3y":
                                // Example: "8.1", an unparseable "-" and "" order as -1.0, 0.0,
                                // 8.1, so unparseable values come before missing ones.
                                return Double.compare(parseSafeDouble(s1.getAnnualisedReturn3Y()), parseSafeDouble(s2.getAnnualisedReturn3Y()));
                            case "5y":
                                return Double.compare(parseSafeDouble(s1.getAnnualisedReturn5Y()), parseSafeDouble(s2.getAnnualisedReturn5Y()));
                            case "10y":
                                return Double.compare(parseSafeDouble(s1.getAnnualisedReturn10Y()), parseSafeDouble(s2.getAnnualisedReturn10Y()));
                            case "1y":
                                return Double.compare(parseSafeDouble(s1.getAnnualisedReturn1Y()), parseSafeDouble(s2.getAnnualisedReturn1Y()));
                            case "Risk":
                                return s1.getRisk().compareTo(s2.getRisk());
                            case "Volatility":
                                return Double.compare(parseSafeDouble(s1.getVolatilityFactorFVF()), parseSafeDouble(s2.getVolatilityFactorFVF()));
                            case "PerformanceDate":
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                try {
                                    if ("null".equals(s1.getPerformanceDate()) && "null".equals(s2.getPerformanceDate())) {
                                        return sdf.parse("01/01/1900").compareTo(sdf.parse("01/01/1900"));
                                    } else if ("null".equals(s1.getPerformanceDate())) {
                                        // In ascending order an undated fund compares as
                                        // 01/01/1900 and so comes first.
                                        return sdf.parse("01/01/1900").compareTo(sdf.parse(s2.getPerformanceDate()));
                                    } else if ("null".equals(s2.getPerformanceDate())) {
                                        return sdf.parse(s1.getPerformanceDate()).compareTo(sdf.parse("01/01/1900"));
                                    } else {
                                        return sdf.parse(s1.getPerformanceDate()).compareTo(sdf.parse(s2.getPerformanceDate()));
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    return StringUtils.parseDateOrOldest(s1.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(s2.getPerformanceDate()));
                                }
                            default:
                                return s1.getFundShortDesc().compareTo(s2.getFundShortDesc());
                        }
                    }
                });
            }
        } else if (!sortAscending) {
            // A non-return column clicked a second time: highest first, with s2 before s1.
            for (int i = 0; i < fundListView.getCount(); i++) {
                lastFund = (FundItem2) fundListView.getAdapter().getItem(i);
                items.add(lastFund);
            }
            fundItems.clear();
            fundItems = items;
            Collections.sort(items, new Comparator<FundItem2>() {
                @Override
                public int compare(FundItem2 s1, FundItem2 s2) {
                    switch (sortKey) {
                        case "3y":
                            return Double.compare(parseSafeDouble(s2.getAnnualisedReturn3Y()), parseSafeDouble(s1.getAnnualisedReturn3Y()));
                        case "5y":
                            return Double.compare(parseSafeDouble(s2.getAnnualisedReturn5Y()), parseSafeDouble(s1.getAnnualisedReturn5Y()));
                        case "10y":
                            return Double.compare(parseSafeDouble(s2.getAnnualisedReturn10Y()), parseSafeDouble(s1.getAnnualisedReturn10Y()));
                        case "1y":
                            return Double.compare(parseSafeDouble(s2.getAnnualisedReturn1Y()), parseSafeDouble(s1.getAnnualisedReturn1Y()));
                        case "Risk":
                            return s2.getRisk().compareTo(s1.getRisk());
                        case "Volatility":
                            return Double.compare(parseSafeDouble(s2.getVolatilityFactorFVF()), parseSafeDouble(s1.getVolatilityFactorFVF()));
                        case "PerformanceDate":
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            try {
                                if ("null".equals(s2.getPerformanceDate()) && "null".equals(s1.getPerformanceDate())) {
                                    return sdf.parse("01/01/1900").compareTo(sdf.parse("01/01/1900"));
                                } else if ("null".equals(s2.getPerformanceDate())) {
                                    return sdf.parse("01/01/1900").compareTo(sdf.parse(s1.getPerformanceDate()));
                                } else if ("null".equals(s1.getPerformanceDate())) {
                                    return sdf.parse(s2.getPerformanceDate()).compareTo(sdf.parse("01/01/1900"));
                                } else {
                                    return sdf.parse(s2.getPerformanceDate()).compareTo(sdf.parse(s1.getPerformanceDate()));
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                return StringUtils.parseDateOrOldest(s2.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(s1.getPerformanceDate()));
                            }
                        default:
                            return s2.getFundShortDesc().compareTo(s1.getFundShortDesc());
                    }
                }
            });
        } else {
            // Used for FundShortDesc ascending after each fetch and for the first click on any
            // non-return column: s1 before s2.
            for (int i = 0; i < fundListView.getCount(); i++) {
                lastFund = (FundItem2) fundListView.getAdapter().getItem(i);
                items.add(lastFund);
            }
            fundItems.clear();
            fundItems = items;
            Collections.sort(items, new Comparator<FundItem2>() {
                @Override
                public int compare(FundItem2 s1, FundItem2 s2) {
                    switch (sortKey) {
                        case "3y":
                            return Double.compare(parseSafeDouble(s1.getAnnualisedReturn3Y()), parseSafeDouble(s2.getAnnualisedReturn3Y()));
                        case "5y":
                            return Double.compare(parseSafeDouble(s1.getAnnualisedReturn5Y()), parseSafeDouble(s2.getAnnualisedReturn5Y()));
                        case "10y":
                            return Double.compare(parseSafeDouble(s1.getAnnualisedReturn10Y()), parseSafeDouble(s2.getAnnualisedReturn10Y()));
                        case "1y":
                            return Double.compare(parseSafeDouble(s1.getAnnualisedReturn1Y()), parseSafeDouble(s2.getAnnualisedReturn1Y()));
                        case "Risk":
                            return s1.getRisk().compareTo(s2.getRisk());
                        case "Volatility":
                            return Double.compare(parseSafeDouble(s1.getVolatilityFactorFVF()), parseSafeDouble(s2.getVolatilityFactorFVF()));
                        case "PerformanceDate":
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            try {
                                if ("null".equals(s1.getPerformanceDate()) && "null".equals(s2.getPerformanceDate())) {
                                    return sdf.parse("01/01/1900").compareTo(sdf.parse("01/01/1900"));
                                } else if ("null".equals(s1.getPerformanceDate())) {
                                    return sdf.parse("01/01/1900").compareTo(sdf.parse(s2.getPerformanceDate()));
                                } else if ("null".equals(s2.getPerformanceDate())) {
                                    return sdf.parse(s1.getPerformanceDate()).compareTo(sdf.parse("01/01/1900"));
                                } else {
                                    return sdf.parse(s1.getPerformanceDate()).compareTo(sdf.parse(s2.getPerformanceDate()));
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                return StringUtils.parseDateOrOldest(s1.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(s2.getPerformanceDate()));
                            }
                        default:
                            return s1.getFundShortDesc().compareTo(s2.getFundShortDesc());
                    }
                }
            });
        }
    }

    /**
     * Turns null and "" into 0.0 and text that Double.parseDouble rejects into -1.0, so the
     * comparators never throw on bad numbers. Example: "4.25" gives 4.25, "" gives 0.0, "-" gives
     * -1.0. A real -1.0 and unparseable text therefore sort together.
     */
    private double parseSafeDouble(String value) {
        double result = 0.0;
        if (value != null) {
            if (value.length() > 0) {
                try {
                    result = Double.parseDouble(value);
                } catch (Exception ex) {
                    result = -1.0;
                }
            }
        }
        return result;
    }


    /**
     * Must run before sortItems, which overwrites sortKey; checked after that overwrite, the
     * column would always match and the direction would always flip. Example: clicks on
     * FundShortDesc, then Risk, then Risk give ascending, ascending, descending.
     */
    private void toggleSortOrder(String column) {
        if (column.equals(sortKey)) {
            sortAscending = !sortAscending;
        } else {
            sortAscending = true;
        }
    }


    /**
     * count is the number of rows left after filtering. Only those first count items of
     * fundAdapter are shown, sorted by the current key; sortItems makes them the fundItems the
     * headers and column pages rebind.
     */
    private void refreshList(int count) {
        ArrayList<FundItem2> filtered = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            filtered.add((FundItem2) fundAdapter.getItem(i));
        }

        fundListView = (ListView) rootView
                .findViewById(R.id.listView);

        // A temporary adapter on the filtered rows is bound first because sortItems reads its rows
        // from the list view, not from the filter results; without it the sort would take the rows
        // shown before filtering.
        fundListView.setAdapter(new FundCompareAdapter(
                getActivity(), rootView.getContext(), filtered, sortSide, isTab));
        sortItems(sortKey);
        // sortItems made fundItems a new sorted list, so a fresh adapter is bound to it and the
        // temporary one is dropped.
        fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
        ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Returns the colour of a plain ColorDrawable background and Color.TRANSPARENT for any other
     * background or none. The row click handler uses it to tell selected rows, painted
     * colorLightGreen, from the rest.
     */
    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        }
        return (Color.TRANSPARENT);
    }

    /**
     * Shows the mixed-risk warning with one row per displayItems entry and the header and message
     * fetched by ComparisonDisclaimerTask. Yes finishes the comparison the same way as the direct
     * path of the compare button; No undoes the latest picks. Only that task's onPostExecute calls
     * it.
     */
    private void showWarningDialog() {
        AlertDialog.Builder dialogBuilder = new SwappedButtonDialogBuilder(getContext());
        // Cancelling with back or an outside touch runs neither button handler. newCompareFunds
        // and the appended display keys are then left as they were until the next compare press
        // starts again from the saved funds.
        dialogBuilder.setCancelable(true);

        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_warning_comparison, null);

        // The dialog list shows the restored funds followed by the latest picks, in displayItems
        // order.
        dialogListView = (ListView) dialogView.findViewById(R.id.dialoglistView);
        dialogListView.setAdapter((new FundWarningAdapter(getContext(), displayItems)));

        txtWarningHeader = (TextView) dialogView.findViewById(R.id.textview_warningheader);
        txtWarningMessage = (TextView) dialogView.findViewById(R.id.textview_warningmessage);
        txtWarningHeader.setText(warningHeader);
        txtWarningMessage.setText(warningMessage);

        dialogBuilder.setView(dialogView);

        Button btnYes = (Button) dialogView.findViewById(R.id.btnYes);
        Button btnNo = (Button) dialogView.findViewById(R.id.btnNo);

        warningDialog = dialogBuilder.create();

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the set here rather than in the compare press means the new keys are
                // stored only once the user accepts the warning.
                Set<String> s = new HashSet<>();
                s.addAll(displayKeys);
                appPreference.SetFundCompareDisplaySet("DisplayList", s);
                // Same colour assignment as the direct path in the compare-now handler: take the
                // head of chartColors, then remove it.
                for (int i = 0; i < newCompareFunds.size(); i++) {
                    CompareFund cf = newCompareFunds.get(i);
                    cf.setSlotCode(chartColors.get(0).toString());
                    compareFunds.add(cf);
                    chartColors.remove(0);
                }


                // argParams, the grown compareFunds and the shortened chartColors go to the
                // comparison screen. Adding to the back stack lets Back return here, and the view
                // is then rebuilt from the saved keys.
                FundComparisonFragment fragment = FundComparisonFragment.newInstance(argParams, compareFunds, chartColors);
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();

                transaction.replace(R.id.frame, fragment);
                transaction.addToBackStack("FundComparisonFragment");
                transaction.commit();

                warningDialog.dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining drops the newly selected funds and restores both the saved display set
                // and displayItems from originalKeys. Each key there was rebuilt with all 8
                // fields, so index 7 is read without a length check.
                needsConfirmation = false;
                newCompareFunds = new ArrayList<>();
                displayKeys = new ArrayList();
                displayKeys.addAll(originalKeys);
                Set<String> s = new HashSet<>();
                s.addAll(originalKeys);
                appPreference.SetFundCompareDisplaySet("DisplayList", s);
                displayItems = new ArrayList<>();
                for (int i = 0; i < originalKeys.size(); i++) {
                    String[] fund = originalKeys.get(i).toString().split(":", -1);
                    CompareItem newItem = new CompareItem();
                    newItem.setFundCode(fund[0]);
                    newItem.setFundShortDesc(fund[1]);
                    newItem.setFundCategoryName(fund[7]);
                    // Same bracket rewrite as at restore. Example: "Low(2)" becomes "Low-2 ".
                    newItem.setRiskCategory(fund[6].replace("(", "-") .replace(")"," "));
                    displayItems.add(newItem);
                }

                warningDialog.dismiss();
            }
        });
        warningDialog.show();
        // The size is set after show(), stretching the dialog window to the full parent width
        // while its height fits the content.
        warningDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Finds the eight header buttons and gives each the same four steps for its column: toggle the
     * direction, sort, move the arrow and bind a new adapter on the new fundItems.
     * clearHeaderIcons dereferences all eight buttons, so this must run before any header sort.
     */
    private void bindHeaderButtons() {
        headerFundShortDesc = (Button) rootView.findViewById(R.id.hdFundShortDesc);
        headerRisk = (Button) rootView.findViewById(R.id.hdRisk);
        headerVolatility = (Button) rootView.findViewById(R.id.hdVolatility);
        headerPerformanceDate = (Button) rootView.findViewById(R.id.hdPerformanceDate);
        header1y = (Button) rootView.findViewById(R.id.hd1y);
        header3y = (Button) rootView.findViewById(R.id.hd3y);
        header5y = (Button) rootView.findViewById(R.id.hd5y);
        header10y = (Button) rootView.findViewById(R.id.hd10y);

        headerFundShortDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sort reads from the list view, so a header click orders only the rows left
                // by the Shariah filter.
                toggleSortOrder("FundShortDesc");
                sortItems("FundShortDesc");
                updateHeaderIcon("FundShortDesc");
                fundListView = (ListView) rootView.findViewById(R.id.listView);
                // A new adapter is needed because sortItems made fundItems a different list
                // object; it also picks up the current sortSide page.
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();

            }
        });

        headerRisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder("Risk");
                sortItems("Risk");
                updateHeaderIcon("Risk");
                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        headerVolatility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder("Volatility");
                sortItems("Volatility");
                updateHeaderIcon("Volatility");
                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        headerPerformanceDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder("PerformanceDate");
                sortItems("PerformanceDate");
                updateHeaderIcon("PerformanceDate");
                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        header1y.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder("1y");
                sortItems("1y");
                updateHeaderIcon("1y");
                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        header3y.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder("3y");
                sortItems("3y");
                updateHeaderIcon("3y");
                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        header5y.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder("5y");
                sortItems("5y");
                updateHeaderIcon("5y");
                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        header10y.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder("10y");
                sortItems("10y");
                updateHeaderIcon("10y");
                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Throws a RuntimeException when the host does not implement OnFragmentInteractionListener, so
     * a wrong host fails at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FundComparisonListUnitTrustFragment.OnFragmentInteractionListener) {
            mListener = (FundComparisonListUnitTrustFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device id goes with each fetch request made by the two tasks.
        androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Pan mode keeps the window size fixed while the keyboard is open, so the content shifts
        // instead of resizing.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Without arguments, argParams stays null and the two lists keep the empty values from the
        // constructor.
        if (getArguments() != null) {
            argParams = getArguments().getStringArray("arg_param_array");
            compareFunds = (ArrayList<CompareFund>) getArguments().getSerializable("arg_param_array2");
            chartColors = (ArrayList) getArguments().getSerializable("arg_param_array3");
        }
        appPreference = new AgentTokenPreferenceStore(getActivity().getBaseContext());

        globalInfo = new GlobalPreferenceStore(getActivity().getBaseContext());
        fundCode = globalInfo.getFundCode();
        fundAbbr = globalInfo.getFundAbbr();
        fundName = globalInfo.getFundName();
        riskLevel = globalInfo.getRisk();
        fundCategoryName = globalInfo.getFundCategoyName();
        // The focused fund's risk seeds the mixed-risk check. It must be integer text, since
        // parseInt throws NumberFormatException on anything else, including null.
        firstRiskLevel = Integer.parseInt(riskLevel);

        // The application object must be a GlobalVariable, or this cast throws ClassCastException.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();

    }

    /**
     * Builds the screen, restores the saved comparison keys, wires the compare button and starts
     * the first fetch for category 0. The list is bound only when that fetch completes, so until
     * then fundItems can be null and a compare press does nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_fund_comparison_list_unit_trust, container, false);

        // A new list each time the view is built, so the restore loop below fills displayItems
        // from empty, matching originalKeys index for index.
        displayItems = new ArrayList<CompareItem>();

        ((LinearLayout) getActivity().findViewById(R.id.titleLayout)).setVisibility(View.VISIBLE);
        ((Button) getActivity().findViewById(R.id.btnLandAnotherFund)).setVisibility(View.VISIBLE);
        ((Button) getActivity().findViewById(R.id.btnCancel)).setVisibility(View.GONE);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.fpFooter);

        shariahSwitch = (Switch) rootView.findViewById(R.id.simpleSwitch);
        shariahSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each switch only records its state and reruns applyFilter, which reads both, so
                // turning both on sends the same filter text as turning both off.
                shariahOnly = buttonView.isChecked() ? true : false;
                applyFilter();
            }
        });

        nonShariahSwitch = (Switch) rootView.findViewById(R.id.nonShariahSwitch);
        nonShariahSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                nonShariahOnly = buttonView.isChecked() ? true : false;
                applyFilter();
            }
        });

        // Reads rootView and globalVariable, so it must follow the inflation above and onCreate.
        setupCategorySpinner();

        bindHeaderButtons();

        // Kept as the text "true" or "false"; the tablet checks in FundListTask compare against
        // "true".
        boolean res = getResources().getBoolean(R.bool.isTab);
        isTab = res ? "true" : "false";


        ((TextView) rootView.findViewById(R.id.txtNote3Lipper)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showLipperDialog(getActivity(), 0, 0, globalInfo.getLipperDescription());
            }
        });

        showMoreButton = (Button) rootView.findViewById(R.id.btnShowmore);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Scrolls forward from the first visible row by the incrementindex integer
                // resource. Example: with row 12 first visible and an increment of 5, it scrolls
                // to row 17.
                int index = fundListView.getFirstVisiblePosition();
                fundListView.smoothScrollToPosition(index + getContext().getResources().getInteger(R.integer.incrementindex));
            }
        });

        searchQueryView = (SearchView) rootView.findViewById(R.id.searchView);
        searchQueryView.setIconifiedByDefault(false);
        searchQueryView.setOnQueryTextListener(this);
        searchQueryView.setOnCloseListener(this);


        // onQueryTextSubmit clears focus, so each submit also hides the keyboard and brings the
        // footer back through this listener.
        searchQueryView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    footerLayout.setVisibility(View.GONE);
                } else {
                    hideKeyboard();
                    footerLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Restores the funds already saved for comparison. These keys seed originalKeys, which the
        // No button restores, and displayKeys, which selections append to. Both start empty again
        // when Back recreates the view on this instance.
        originalKeys.clear();
        displayKeys.clear();
        ArrayList<String> displayList = new ArrayList<>();
        displayList.addAll(appPreference.GetFundCompareDisplaySet());
        if (displayList.size() > 0) {
            for (int i = 0; i < displayList.size(); i++) {
                // The -1 limit keeps trailing empty fields, so a key ending in "::" still splits
                // into eight fields.
                String[] fund = displayList.get(i).toString().split(":", -1);
                CompareItem newItem = new CompareItem();
                newItem.setFundCode(fund[0]);
                newItem.setFundShortDesc(fund[1]);
                // Older keys may have fewer fields, so the category and risk category are set only
                // when present. The rebuilt key below leaves a missing one empty.
                if (fund.length > 7) {
                    newItem.setFundCategoryName(fund[7]);
                }
                if (fund.length > 6) {
                    newItem.setRiskCategory(fund[6].replace("(", "-") .replace(")"," "));
                }
                // Only the first mismatch matters; once it is found, later keys are not checked.
                // fund[3] must be integer text here or parseInt throws.
                if (needsConfirmation == false) {
                    Integer riskToCheck = Integer.parseInt(fund[3]);
                    if (firstRiskLevel == 0) {
                        firstRiskLevel = riskToCheck;
                    }

                    if (firstRiskLevel != riskToCheck) {
                        needsConfirmation = true;
                    }
                }
                displayItems.add(newItem);
                // Rebuilt to the eight-field form with a space in field 5. Field 4 is read without
                // a check, so each stored key needs at least five fields. Example: the six-field
                // key "F1:Alpha:AF:3:-: " becomes "F1:Alpha:AF:3:-: ::", which splits into eight
                // fields with the last two empty.
                String key = fund[0] + ":" + fund[1] + ":" + fund[2] + ":" + fund[3] + ":" + fund[4] + ": :" + (fund.length > 6 ? fund[6] : "") + ":" + (fund.length > 7 ? fund[7] : "");
                // Both lists get the same key: originalKeys is the restore point for No and for
                // each compare press, and displayKeys is the list a press appends to.
                originalKeys.add(key);
                displayKeys.add(key);
            }
        }

        LinearLayout lnCompareNow = (LinearLayout) rootView.findViewById(R.id.lnCompareNow);
        compareNowButton = (Button) rootView.findViewById(R.id.btnCompareNow);
        compareNowButton.setVisibility(View.VISIBLE);
        compareNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fundItems is null until a fetch has completed on this instance, so an earlier
                // press does nothing.
                if (fundItems != null) {
                    // Each press starts again from the saved funds, so the funds of an earlier
                    // press whose warning was cancelled, or that Back returned from, are not added
                    // twice.
                    newCompareFunds.clear();
                    displayKeys = new ArrayList(originalKeys);
                    // Trims displayItems back to the restored rows, relying on them being its
                    // first originalKeys.size() entries; subList throws if displayItems were
                    // shorter.
                    displayItems.subList(originalKeys.size(), displayItems.size()).clear();
                    // Only rows in fundItems are scanned. After refreshList, fundItems holds just
                    // the rows the filter passed, so a selected fund hidden by the Shariah filter
                    // is left out of this press.
                    ArrayList<FundItem2> items = fundItems;
                    for (int i = 0; i < fundItems.size(); i++) {
                        FundItem2 fundItem = items.get(i);
                        if (fundItem.isSelected()) {
                            String lipperString = "-";
                            // Example: FVF "8.5" with FVC "Moderate" gives "8.5(Moderate)". When
                            // StringValidator.isNotEmpty rejects FVF, the text stays "-".
                            if (StringValidator.isNotEmpty(fundItem.getVolatilityFactorFVF())) {
                                lipperString = fundItem.getVolatilityFactorFVF() + "(" + fundItem.getVolatilityFactorFVC() + ")";
                            }

                            CompareItem newItem = new CompareItem();
                            newItem.setFundCode(fundItem.getFundCode());
                            newItem.setFundShortDesc(fundItem.getFundShortDesc());
                            newItem.setFundCategoryName(fundItem.getFundCategoryName());
                            newItem.setRiskCategory(fundItem.getRiskCategory().replace("(", "-") .replace(")"," "));
                            if (needsConfirmation == false) {
                                // getRisk() must be integer text, or parseInt throws and the press
                                // fails.
                                Integer riskToCheck = Integer.parseInt(fundItem.getRisk());
                                if (firstRiskLevel == 0) {
                                    firstRiskLevel = riskToCheck;
                                }

                                if (firstRiskLevel != riskToCheck) {
                                    needsConfirmation = true;
                                }
                            }
                            displayItems.add(newItem);
                            // Same eight-field layout as the restored keys, so the No handler and
                            // the next restore can split it. A colon inside any value would shift
                            // every field after it.
                            String key = fundItem.getFundCode() + ":" + fundItem.getFundShortDesc() + ":" + fundItem.getFundAbbreviation() + ":" + fundItem.getRisk() + ":" + lipperString + ": :" + fundItem.getRiskCategory() + ":" + fundItem.getFundCategoryName();
                            displayKeys.add(key);
                            CompareFund newCompareFund = new CompareFund();
                            newCompareFund.setFundCode(fundItem.getFundCode());
                            newCompareFund.setFundShortDesc(fundItem.getFundShortDesc());
                            newCompareFund.setFundAbbreviation(fundItem.getFundAbbreviation());
                            newCompareFund.setRisk(fundItem.getRisk());
                            newCompareFund.setVolatilityFactor(lipperString);
                            newCompareFund.setRiskCategory(fundItem.getRiskCategory());
                            newCompareFund.setFundCategoryName(fundItem.getFundCategoryName());
                            newCompareFunds.add(newCompareFund);
                        }
                    }
                    // Recorded on both paths, including a press that later ends in a declined
                    // warning.
                    appPreference.SetFundCompareFilePage("AddPage");

                    // The disclaimer fetch ends in showWarningDialog, which finishes or undoes
                    // this press; nothing is saved and no colours are taken until then.
                    if (needsConfirmation) {
                        String baseUrl = appPreference.GetWebAPIURL();
                        String disclaimerUrl = getString(R.string.url_fund_get_fund_comparison_disclaimer);
                        String url = baseUrl + disclaimerUrl;
                        ((MainActivity) getActivity()).showProgressOverlay();
                        disclaimerTask = new ComparisonDisclaimerTask();
                        disclaimerTask.execute(new String[]{url});
                    } else {
                        Set<String> s = new HashSet<>();
                        s.addAll(displayKeys);
                        // A second AgentTokenPreferenceStore on the activity's base context, the
                        // same kind of store as appPreference, receives the new key set.
                        IAppPreference tpref = new AgentTokenPreferenceStore(getActivity().getBaseContext());
                        tpref.SetFundCompareDisplaySet("DisplayList", s);

                        // chartColors works as a queue of unused colours. Each new fund takes the
                        // head and removes it, so chartColors must hold at least as many entries as
                        // newCompareFunds. The remaining colours are passed on to the next
                        // fragment.
                        for (int i = 0; i < newCompareFunds.size(); i++) {
                            CompareFund cf = newCompareFunds.get(i);
                            cf.setSlotCode(chartColors.get(0).toString());
                            compareFunds.add(cf);
                            chartColors.remove(0);
                        }

                        // Same hand-off as the Yes button: the remaining colours travel with the
                        // grown compareFunds, and Back returns to this fragment.
                        FundComparisonFragment fragment = FundComparisonFragment.newInstance(argParams, compareFunds, chartColors);
                        FragmentTransaction transaction = getFragmentManager()
                                .beginTransaction();

                        transaction.replace(R.id.frame, fragment);
                        transaction.addToBackStack("FundComparisonFragment");
                        transaction.commit();
                    }
                }
            }
        });

        // First fetch: the category at spinner position 0 with an empty name filter. get(0) throws
        // if the category list is empty.
        String category = fundCategories.get(0).getFundType().toString();
        String baseUrl1 = appPreference.GetWebAPIURL();
        String url1 = getString(R.string.url_fund_get_fundlist);
        String params1 = "fundNameOrAbbr=&fundType=" + category + "&unitTrustOrPRS=UnitTrust";
        String currentURL = baseUrl1 + url1 + params1;
        ((MainActivity) getActivity()).showProgressOverlay();
        fundListTask = new FundListTask();
        fundListTask.execute(new String[]{currentURL});
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Position i indexes fundCategories directly. Unlike a search, a category change starts a
     * fetch even while another is running.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (skipFirstSelection) {
            // Clears the search text without submitting, since a category fetch always sends an
            // empty name filter.
            searchQueryView.setQuery("", false);
            String category = fundCategories.get(i).getFundType().toString();
            String baseUrl = appPreference.GetWebAPIURL();
            String url = getString(R.string.url_fund_get_fundlist);
            String params = "fundNameOrAbbr=&fundType=" + category + "&unitTrustOrPRS=UnitTrust";
            String currentURL = baseUrl + url + params;
            ((MainActivity) getActivity()).showProgressOverlay();
            fundListTask = new FundListTask();
            fundListTask.execute(new String[]{currentURL});
        } else
            skipFirstSelection = true;
    }

    /**
     * Leaves the current list and category as they are.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Returning false leaves typing to the SearchView; the list changes only on submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Searches by name within the first category: the query is trimmed, URL-encoded and appended
     * as the last parameter, fundNameOrAbbr. It returns true in every case, so the SearchView
     * takes no further action, even when a running fetch means no request starts.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Clearing focus first triggers the focus listener, which hides the keyboard and shows the
        // footer.
        searchQueryView.clearFocus();

        query = StringUtils.encodeUrl(query.trim());

        if (fundListTask == null) {
            // Resetting the flag makes the spinner callback triggered by the reset to position 0
            // be ignored. Otherwise it would start a second fetch that clears the query. A spinner
            // already at 0 triggers none, so the flag stays set.
            skipFirstSelection = categorySpinner.getSelectedItemPosition() == 0;
            categorySpinner.setSelection(0,false);
            String category = fundCategories.get(0).getFundType().toString();

            String baseUrl = appPreference.GetWebAPIURL();
            String url = getString(R.string.url_fund_get_fundlist);
            String params = "fundType=" + category + "&unitTrustOrPRS=UnitTrust&fundNameOrAbbr=";
            String currentURL = baseUrl + url + params + query;
            ((MainActivity) getActivity()).showProgressOverlay();
            fundListTask = new FundListTask();
            fundListTask.execute(new String[]{currentURL});
        }
        return true;
    }

    /**
     * Maps the two switches to filter text for fundAdapter's Filter: only Shariah on gives "YES",
     * only non-Shariah on gives "NO", and both on or both off give "null". Filtering is
     * asynchronous, and each completion calls refreshList with the number of matching rows. Before
     * the first fetch builds fundAdapter this does nothing, but that fetch calls applyFilter
     * itself, so earlier switch changes still take effect.
     */
    public void applyFilter() {
        if (fundAdapter != null) {
            if (shariahOnly == true && nonShariahOnly == false) {
                fundAdapter.getFilter().filter("YES", new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        refreshList(count);
                    }
                });
            } else if (shariahOnly == false && nonShariahOnly == true) {
                fundAdapter.getFilter().filter("NO", new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        refreshList(count);
                    }
                });
            } else {
                fundAdapter.getFilter().filter("null", new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        refreshList(count);
                    }
                });
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the search view; called when the search
     * field loses focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchQueryView.getWindowToken(), 0);
    }

    /**
     * Fetches the fund list off the main thread. onPostExecute rebuilds fundItems, the page
     * controls, fundAdapter and the row click handler, then filters and sorts. An AsyncTask runs
     * only once, so each fetch creates a new instance.
     */
    @SuppressLint("ClickableViewAccessibility")
    public class FundListTask extends AsyncTask<String, Void, Integer> {

        /**
         * The fetch sets responseCode and errorMessage on httpHelper, which are read afterwards;
         * responseBody carries the text from doInBackground to onPostExecute.
         */
        SecureHttpClient httpHelper = new SecureHttpClient();
        String responseBody = "";

        @Override
        protected Integer doInBackground(String... params) {
            String urlString = params[0];
            // fetchForScreen gets the URL, a context, this task's class name and the device id. It
            // returns the body, and the status code is read from httpHelper afterwards.
            responseBody = httpHelper.fetchForScreen(urlString, rootView.getContext(), this.getClass().getName(), androidId);
            return httpHelper.responseCode;

        }

        @Override
        protected void onPostExecute(final Integer responseCode) {
            // Returns before any view work when the fragment no longer has a context, since every
            // step below needs the hosting activity.
            if (getContext() == null)
                return;

            ((MainActivity) getActivity()).showErrorDialog(responseCode, httpHelper.errorMessage);
            // A new list for every response, so a failed or empty response leaves no rows and the
            // no-record layout is shown.
            fundItems = new ArrayList<>();

            if (responseBody != null && responseBody.length() > 0) {

                try {
                    // A missing field makes getString throw; the catch below then ends parsing,
                    // keeping the rows added before the failure.
                    JSONObject jsonObject = new JSONObject(responseBody);
                    JSONArray jsonArray = jsonObject.getJSONArray("FundListItems");

                    for (int x = 0; x < jsonArray.length(); x++) {
                        JSONObject jsonObject2 = jsonArray.getJSONObject(x);
                        FundItem2 fundItem = new FundItem2();
                        fundItem.setFundCode(jsonObject2.getString("FundCode"));
                        fundItem.setFundShortDesc(jsonObject2.getString("FundShortDesc"));
                        fundItem.setFundAbbreviation(jsonObject2.getString("FundAbbreviation"));
                        fundItem.setAnnualisedReturn(jsonObject2.getString("AnnualisedReturn"));
                        fundItem.setRisk(jsonObject2.getString("Risk"));
                        fundItem.setShariahCompliant(jsonObject2.getString("ShariahCompliant"));
                        fundItem.setVolatilityFactorFVF(jsonObject2.getString("VolatilityFactorFVF"));
                        fundItem.setVolatilityFactorFVC(jsonObject2.getString("VolatilityFactorFVC_SHORT_EN"));
                        fundItem.setPerformanceDate(jsonObject2.getString("PerformanceDate"));
                        fundItem.setAnnualisedReturn1Y(jsonObject2.getString("AnnualisedReturn_1Y"));
                        fundItem.setAnnualisedReturn3Y(jsonObject2.getString("AnnualisedReturn_3Y"));
                        fundItem.setAnnualisedReturn5Y(jsonObject2.getString("AnnualisedReturn_5Y"));
                        fundItem.setAnnualisedReturn10Y(jsonObject2.getString("AnnualisedReturn_10Y"));
                        fundItem.setFundCategoryName(jsonObject2.getString("FundCategoyName"));
                        fundItem.setRiskCategory(jsonObject2.getString("RiskCategory"));
                        fundItems.add(fundItem);

                        // The notes come from the outer object but are read inside the loop, so
                        // they are applied only when FundListItems has at least one entry, and the
                        // same values are set again for each row.
                        note1 = jsonObject.getString("Note1");
                        note2 = jsonObject.getString("Note2");
                        note3 = jsonObject.getString("Note3");
                        note4 = jsonObject.getString("Note4");

                        if (StringValidator.isNotEmpty(note2)) {
                            TextView textview_note_2 = (TextView) rootView.findViewById(R.id.txtNote2);
                            SpannableString spannableString = new SpannableString("1 " + note2);
                            // The span covers only the leading "1" to raise it as a footnote mark;
                            // notes 3 and 4 use 0 to 2, which covers the digit and the space after
                            // it.
                            spannableString.setSpan(new SuperscriptSpan(), 0, 1, 0);
                            textview_note_2.setText(spannableString);
                            textview_note_2.setVisibility(View.VISIBLE);
                        }

                        if (StringValidator.isNotEmpty(note3)) {
                            TextView textview_note_3 = (TextView) rootView.findViewById(R.id.txtNote3);
                            SpannableString spannableString = new SpannableString("2 " + note3);
                            spannableString.setSpan(new SuperscriptSpan(), 0, 2, 0);
                            textview_note_3.setText(spannableString);
                            textview_note_3.setVisibility(View.VISIBLE);
                        }

                        if (StringValidator.isNotEmpty(note4)) {
                            TextView textview_note_4 = (TextView) rootView.findViewById(R.id.txtNote4);
                            SpannableString spannableString = new SpannableString("3 " + note4);
                            spannableString.setSpan(new SuperscriptSpan(), 0, 2, 0);
                            textview_note_4.setText(spannableString);
                            textview_note_4.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            fundListView = (ListView) rootView
                    .findViewById(R.id.listView);

            // Tablets show every column, with sortSide "none"; phones get the two-page header
            // layout, switched by swipes or by the next and previous buttons.
            if (isTab == "true") {
                sortSide = "none";
            } else {
                nextButton = (ImageButton) rootView.findViewById(R.id.imageButton_next);
                previousButton = (ImageButton) rootView.findViewById(R.id.imageButton_previous);
                volatilityHeaderLayout = (LinearLayout) rootView.findViewById(R.id.hdVolatilityLayout);
                performanceHeaderLayout = (LinearLayout) rootView.findViewById(R.id.hdPerformanceDateLayout);
                yearHeaderLayout = (LinearLayout) rootView.findViewById(R.id.hdYearLayout);
                riskHeaderLayout = (LinearLayout) rootView.findViewById(R.id.hdRiskLayout);


                nextButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);

                // Swiping right shows the risk, volatility and date page ("right"); swiping left
                // shows the yearly return page ("left"). Each rebinds a new adapter because
                // sortSide is fixed when an adapter is built.
                fundListView.setOnTouchListener(new SwipeNavigationListener(rootView.getContext()) {
                    @Override
                    public void onSwipeRight() {
                        yearHeaderLayout.setVisibility(View.GONE);
                        riskHeaderLayout.setVisibility(View.VISIBLE);
                        volatilityHeaderLayout.setVisibility(View.VISIBLE);
                        performanceHeaderLayout.setVisibility(View.VISIBLE);
                        sortSide = "right";
                        fundListView = (ListView) rootView
                                .findViewById(R.id.listView);
                        fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                        ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
                    }

                    @Override
                    public void onSwipeLeft() {
                        yearHeaderLayout.setVisibility(View.VISIBLE);
                        riskHeaderLayout.setVisibility(View.GONE);
                        volatilityHeaderLayout.setVisibility(View.GONE);
                        performanceHeaderLayout.setVisibility(View.GONE);
                        sortSide = "left";
                        fundListView = (ListView) rootView
                                .findViewById(R.id.listView);
                        fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                        ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
                    }
                });


                // Next does what a left swipe does, and previous does what a right swipe does.
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        yearHeaderLayout.setVisibility(View.VISIBLE);
                        riskHeaderLayout.setVisibility(View.GONE);
                        volatilityHeaderLayout.setVisibility(View.GONE);
                        performanceHeaderLayout.setVisibility(View.GONE);
                        sortSide = "left";
                        fundListView = (ListView) rootView
                                .findViewById(R.id.listView);
                        fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                        ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
                    }
                });

                previousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        yearHeaderLayout.setVisibility(View.GONE);
                        riskHeaderLayout.setVisibility(View.VISIBLE);
                        volatilityHeaderLayout.setVisibility(View.VISIBLE);
                        performanceHeaderLayout.setVisibility(View.VISIBLE);

                        sortSide = "right";
                        fundListView = (ListView) rootView
                                .findViewById(R.id.listView);
                        fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                        ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }


            // fundAdapter is built on the whole fetched list, and applyFilter below works through
            // its Filter.
            fundAdapter = new FundCompareAdapter(getActivity(), rootView.getContext(),
                    fundItems, sortSide, isTab);
            fundListView.setAdapter(fundAdapter);

            fundListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The icon's tag is cast to this row's FundItem2, and the selection flag on
                    // that object is what the compare button reads.
                    ImageView selectedIcon = (ImageView) v.findViewById(R.id.selectedIcon);

                    // The row's background colour is the shown selection state: colorLightGreen
                    // means selected, so a click on such a row deselects it.
                    if(getBackgroundColor(v) == ContextCompat.getColor(rootView.getContext(), R.color.colorLightGreen)) {
                        v.setBackgroundColor(Color.TRANSPARENT);
                        selectedIcon.setVisibility(View.INVISIBLE);
                        ((FundItem2) selectedIcon.getTag()).setSelected(false);
                    } else {
                        // Counts before selecting: saved keys plus rows already selected, not
                        // counting the clicked one. Example: 7 saved and 2 selected give 9, below
                        // 10, so the row is selected; the next click counts 10 and shows the limit
                        // dialog.
                        ArrayList<String> displayList = new ArrayList<>();
                        displayList.addAll(new AgentTokenPreferenceStore(rootView.getContext()).GetFundCompareDisplaySet());
                        selectedCount = displayList.size();

                        for(int i = 0; i < fundItems.size(); i++) {
                            if (fundItems.get(i).isSelected()) {
                                selectedCount = selectedCount + 1;
                            }
                        }

                        if(selectedCount < maxCompare) {
                            v.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.colorLightGreen));
                            selectedIcon.setVisibility(View.VISIBLE);
                            ((FundItem2) selectedIcon.getTag()).setSelected(true);
                        } else {
                            View dialogView2 = getActivity().getLayoutInflater().inflate(R.layout.confirmation_alert_layout, null);
                            TextView diagText2 = dialogView2.findViewById(R.id.text);
                            // The limit is written into the message as text and does not follow
                            // maxCompare.
                            String infoText2 = "You can only compare up to 10 funds.";
                            diagText2.setText(infoText2);

                            ImageView diagImageView2 = dialogView2.findViewById(R.id.image);
                            diagImageView2.setImageResource(R.drawable.warning);

                            SwappedButtonDialogBuilder alertDialog2 = null;
                            alertDialog2 = new SwappedButtonDialogBuilder(rootView.getContext());
                            alertDialog2.setView(dialogView2);
                            // OK only closes the dialog; the clicked row stays unselected.
                            alertDialog2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            });
                            alertDialog2.show();
                        }
                    }
                    System.out.println("id  " + id + "position  " + position + " Item is clicked not touched");
                }
            });

            // Runs the Shariah filter over the new data with the switches' current state; its
            // result arrives later through refreshList.
            applyFilter();

            fundListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Hides Show more once the last row is visible. Example: first visible 20, 10
                    // visible and 30 in total give 30 == 30, so the button is hidden.
                    showMoreButton.setVisibility(firstVisibleItem + visibleItemCount == totalItemCount ? View.INVISIBLE : View.VISIBLE);
                }
            });
            LinearLayout noRecord = (LinearLayout) rootView.findViewById(R.id.layoutNoRecord);

            // An empty result also hides the phone page buttons, as there are no columns to page
            // through.
            if (fundItems == null || fundItems.size() == 0) {
                noRecord.setVisibility(View.VISIBLE);

                if (isTab != "true") {
                    nextButton = (ImageButton) rootView.findViewById(R.id.imageButton_next);
                    previousButton = (ImageButton) rootView.findViewById(R.id.imageButton_previous);

                    nextButton.setVisibility(View.GONE);
                    previousButton.setVisibility(View.GONE);
                }

            } else {
                // Sorts the shown rows by the current key and direction, so a new category or
                // search keeps the order the user chose.
                sortItems(sortKey);
                fundListView = (ListView) rootView
                        .findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), fundItems, sortSide, isTab));
                ((BaseAdapter) fundListView.getAdapter()).notifyDataSetChanged();
                noRecord.setVisibility(View.GONE);
            }

            httpHelper = null;
            // Clearing the reference lets the next search submit start a fetch.
            fundListTask = null;
            ((MainActivity) getActivity()).hideProgressOverlay();
        }
    }

    /**
     * Fetches the warning header and message for mixed risk levels, then opens showWarningDialog
     * with them. Only the compare button starts it, and only when needsConfirmation is true.
     */
    public class ComparisonDisclaimerTask extends AsyncTask<String, Void, Integer> {
        SecureHttpClient httpHelper = new SecureHttpClient();
        String responseBody = "";

        @Override
        protected Integer doInBackground(String... params) {
            String urlString = params[0];
            responseBody = httpHelper.fetchForScreen(urlString, rootView.getContext(), this.getClass().getName(), androidId);
            return httpHelper.responseCode;
        }

        @Override
        protected void onPostExecute(final Integer responseCode) {
            if (getContext() == null)
                return;

            ((MainActivity) getActivity()).showErrorDialog(responseCode, httpHelper.errorMessage);

            // An empty or null body shows no dialog; the press then ends without saving, and the
            // next press starts again from the saved keys.
            if (responseBody != null && responseBody.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // If either field is missing, the catch leaves whatever values the two fields
                    // already held, and the dialog is still shown.
                    warningHeader = jsonObject.getString("WarningHeader");
                    warningMessage = jsonObject.getString("WarningMessage");
                } catch (JSONException e) {
                    e.getMessage();
                }

                showWarningDialog();
            }
            ((MainActivity) getActivity()).hideProgressOverlay();
            httpHelper = null;
            disclaimerTask = null;
        }
    }
}
