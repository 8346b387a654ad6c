/*
 * Shows the PRS funds of one category in a list the user can sort, filter and select from, and
 * passes the selected funds to FundComparisonFragment. onCreateView restores earlier picks from
 * the preference store as colon-separated keys and starts FundListTask. The task's result builds
 * the adapter, sets up column paging on phones and row selection, then filters and sorts through
 * applyFilter, refreshList and sortFunds. The spinner, search submit and Shariah switches all feed
 * that same fetch, filter and sort path, and they share the funds list, sortKey and ascending.
 * Compare Now gathers the selected rows as pending funds. When a risk differs from the first one,
 * CompareWarningTask fetches a disclaimer, and showWarningDialog shows it before the funds are
 * committed; otherwise they are committed at once, each taking a colour from chartColors.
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

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.DialogHelper;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SecureHttpClient;
import app.daldania.StringUtils;
import app.daldania.StringValidator;
import app.daldania.SwappedButtonDialogBuilder;
import app.daldania.SwipeNavigationListener;

import models.CompareFund;
import models.CompareItem;
import models.FundCategory;
import models.FundItem2;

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
 * Acts as its own search, close and spinner listener. The host activity must be a MainActivity,
 * because every fetch casts getActivity() to it to show and hide the progress overlay and error
 * dialogs. The host must also implement OnFragmentInteractionListener.
 */
public class FundComparisonListPRSFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, AdapterView.OnItemSelectedListener {

    /**
     * Device identifier, read in onCreate and sent with every fetch made by both tasks.
     */
    private String androidId;
    private View rootView;
    private OnFragmentInteractionListener listener;
    /**
     * risk is parsed into firstRisk in onCreate. isTab holds the text "true" or "false" from a
     * boolean resource. columnSide is "none" on a tablet, or "left"/"right" for the column page
     * shown on a phone. Both are handed to every FundCompareAdapter built here.
     */
    private String fundCode, fundAbbr, fundName, risk, fundCategory, isTab ,columnSide;
    /**
     * Footnote texts read from each fund list response; note2 to note4 are shown under the list
     * when they are not empty.
     */
    private String note1,  note2, note3, note4;
    private ListView fundListView;
    private IGlobal fundInfo;
    private IAppPreference appPreference;

    private Spinner categorySpinner;
    private List<FundCategory> categories;

    private SearchView searchView;
    /**
     * Non-null while a fund list fetch is running, and set back to null at the end of
     * onPostExecute. Search submit only starts a fetch while it is null.
     */
    private FundListTask fundListTask = null;
    private FundItem2 lastFund;
    /**
     * Adapter over the full, unfiltered result of the last fetch. applyFilter always filters
     * through this one, while the list view usually shows a newer, sorted adapter built from its
     * results.
     */
    private FundCompareAdapter fundAdapter;
    private GlobalVariable globalVariable;
    /**
     * Rows the list currently shows, in display order. sortFunds replaces it with a sorted copy of
     * the list view's items, and both Compare Now and the row click read selection flags from it.
     */
    private ArrayList<FundItem2> funds;
    /**
     * Together with sortKey, describes the current sort. For the four return columns, true means
     * highest value first.
     */
    private Boolean ascending = true;
    private String sortKey = "FundShortDesc";
    /**
     * Header groups used only on phones: yearLayout shows with the left page, the other three with
     * the right page.
     */
    private LinearLayout volatilityLayout, yearLayout, riskLayout, performanceDateLayout;
    private Button fundShortDescButton = null;
    private Button riskButton = null;
    private Button volatilityButton = null;
    private Button performanceDateButton = null;
    private Button oneYearButton = null;
    private Button threeYearButton = null;
    private Button fiveYearButton = null;
    private Button tenYearButton = null;
    private ImageButton previousButton, nextButton;
    private LinearLayout footerLayout;
    private Button showMoreButton = null;
    private Button compareNowButton = null;
    private CompareWarningTask warningTask = null;
    private AlertDialog warningDialog;
    private TextView warningHeaderView;
    private TextView warningMessageView;
    private String warningHeader;
    private String warningMessage;
    private Switch shariahSwitch;
    private Switch nonShariahSwitch;
    /**
     * Set once a restored or selected fund's risk differs from firstRisk, and stays set until the
     * warning is cancelled. It decides whether Compare Now shows the disclaimer before committing.
     */
    private Boolean riskMismatch = false;
    /**
     * Rows listed in the warning dialog. The first savedKeys.size() entries are the restored
     * funds; any after them come from the last Compare Now press.
     */
    private ArrayList<CompareItem> compareItems;
    /**
     * selectedKeys holds savedKeys plus the keys of the funds picked on the last press, and is
     * written to the preference store when funds are committed. savedKeys holds the keys restored
     * in onCreateView, which a cancelled warning falls back to. Each key has eight fields:
     * code:shortDesc:abbreviation:risk:volatility:space:riskCategory:categoryName.
     */
    private ArrayList selectedKeys = new ArrayList();
    private ArrayList savedKeys = new ArrayList();
    /**
     * Risk that restored and new picks are measured against, taken from the stored current fund.
     * While it is 0, the first risk seen is adopted instead.
     */
    private Integer firstRisk = 0;
    /**
     * Fund codes received as an argument and passed unchanged to FundComparisonFragment.
     */
    private String[] argFundCodes;
    /**
     * Funds already in the comparison, received as an argument. Committed pending funds are
     * appended to it before it is passed on.
     */
    ArrayList<CompareFund> compareFunds = new ArrayList<CompareFund>();
    /**
     * Funds chosen on this screen that have not yet been given a colour or added to compareFunds.
     * They are committed only on direct compare or when the warning dialog is confirmed.
     */
    ArrayList<CompareFund> pendingCompareFunds = new ArrayList<CompareFund>();
    /**
     * Pool of colours handed to funds being added. Each committed fund takes the head entry and
     * removes it, so the pool must hold at least as many entries as pending funds, or get(0)
     * throws. What is left is passed on to the comparison screen.
     */
    private ArrayList chartColors = new ArrayList();

    private ListView warningListView;

    private Boolean shariahOnly = false;
    private Boolean nonShariahOnly = false;

    /**
     * The first onItemSelected callback only arms this flag, because onCreateView already loads
     * the first category. It is cleared before a programmatic reset that moves the spinner.
     */
    private boolean spinnerReady = false;
    /**
     * Recomputed on each selecting click as the stored display set size plus the selected rows in
     * funds. A row can be selected only while this count is below maxCompare.
     */
    private int selectedCount = 0;
    /**
     * Upper limit on compared funds. With 7 stored and 2 rows selected, the count is 9, and 9 < 10
     * lets a click select a tenth row. The next click counts 10 and shows the limit alert instead.
     */
    private int maxCompare = 10;

    public FundComparisonListPRSFragment() {

    }

    /**
     * Fills the spinner with the names from globalVariable.getSelectedFunds() in list order, so
     * spinner position i maps to categories.get(i) in onItemSelected and in the searches.
     */
    private void setupCategorySpinner() {
        categorySpinner = (Spinner) rootView.findViewById(R.id.SpinnerFundCategory);
        categories = globalVariable.getSelectedFunds();

        List<String> categoryNames = new ArrayList<String>();
        for(int i=0; i<categories.size(); i++) {
            categoryNames.add(categories.get(i).getName());
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_item_text, categoryNames);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categorySpinner.setAdapter(spinnerAdapter);

        categorySpinner.setOnItemSelectedListener(this);
        // Passing false sets position 0 without animation. The listener can still report it once,
        // and spinnerReady absorbs that report.
        categorySpinner.setSelection(0, false);
    }

    /**
     * Packs the fund codes, the funds already compared and the remaining colour pool under the
     * three keys that onCreate reads back.
     */
    public static FundComparisonListPRSFragment newInstance(String[] fundCodes, ArrayList<CompareFund> compareFunds, ArrayList chartColors) {
        FundComparisonListPRSFragment fragment = new FundComparisonListPRSFragment();
        Bundle args = new Bundle();
        args.putStringArray("arg_param_array", fundCodes);
        args.putSerializable("arg_param_array2", compareFunds);
        args.putSerializable("arg_param_array3", chartColors);
        fragment.setArguments(args);
        return fragment;
    }

    // Clear the drawables
    private void clearHeaderDrawables() {
        // Removes any sort arrow from all eight header buttons, so only the button that
        // updateHeaderArrow sets afterwards shows one.
        fundShortDescButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        riskButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        volatilityButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        performanceDateButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        oneYearButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        threeYearButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        fiveYearButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        tenYearButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
    }

    /**
     * Called after sortFunds, so sortKey already equals sortBy and the later branches that test
     * sortKey pick the same button. For example, tapping 1y with ascending true shows the down
     * arrow, which matches the highest-first order sortFunds gives those columns.
     */
    private void updateHeaderArrow(String sortBy) {
        int iconId = R.drawable.arrow_up_yellow; // Default: ascending
        // Return columns are sorted in the opposite direction, so their arrow is inverted
        if((sortBy=="3y") || (sortBy=="5y") || (sortBy=="1y") || (sortBy=="10y")) {
            iconId = ascending ? R.drawable.arrow_down_yellow : R.drawable.arrow_up_yellow;
        }else {
            iconId = ascending ? R.drawable.arrow_up_yellow : R.drawable.arrow_down_yellow;
        }

        // Clearing first makes the column sorted before lose its arrow.
        clearHeaderDrawables();

        Button targetButton = null;

        if (sortBy.equals("FundShortDesc")) {
            targetButton = fundShortDescButton;
        } else if (sortBy.equals("Risk")) {
            targetButton = riskButton;
        } else if (sortKey.equals("Volatility")) {
            targetButton = volatilityButton;
        } else if (sortKey.equals("PerformanceDate")) {
            targetButton = performanceDateButton;
        } else if (sortKey.equals("1y")) {
            targetButton = oneYearButton;
        } else if (sortKey.equals("3y")) {
            targetButton = threeYearButton;
        } else if (sortKey.equals("5y")) {
            targetButton = fiveYearButton;
        } else if (sortKey.equals("10y")) {
            targetButton = tenYearButton;
        }

        // A key matching no header leaves every header without an arrow.
        if (targetButton != null) {
            targetButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
        }
    }

    /**
     * Reads the rows from the list view's current adapter rather than from funds, so it sorts
     * exactly what is shown. That includes a filtered subset when called from refreshList. The
     * sorted copy becomes the new funds, and the caller must bind a new adapter to display it. For
     * the four return columns the two comparators are swapped, so ascending true gives highest
     * first. Example: 1y returns 5.0, -2.0 and 8.0 with ascending true end up as 8.0, 5.0, -2.0.
     */
    private void sortFunds(String sortBy) {
            // Stored before sorting, because every comparator switches on sortKey, not on the
            // parameter.
            sortKey = sortBy;

        ArrayList tempFunds;
        // Return columns start with the highest value first
        if((sortBy=="3y") || (sortBy=="5y") || (sortBy=="1y") || (sortBy=="10y")) {
            // For return columns the flag is inverted: false selects the lowest-first comparator
            // below.
            if (!ascending) {
                tempFunds = new ArrayList();
                // lastFund ends up as the last row shown before sorting.
                for (int i = 0; i < fundListView.getCount(); i++) {
                    FundItem2 fund = (FundItem2) fundListView.getAdapter().getItem(i);
                    tempFunds.add(fund);
                    lastFund = fund;
                }
                // clear() empties the old list object itself, not just the field, before funds is
                // pointed at the copy. tempFunds and funds are then the same list, so sorting
                // tempFunds sorts funds.
                funds.clear();
                funds = tempFunds;

                // Ascending sort
                Collections.sort(tempFunds, new Comparator<FundItem2>() {
                    @Override
                    public int compare(FundItem2 a, FundItem2 b) {
                        switch (sortKey) {
                            // The text "null" marks a missing performance date and is ranked as
                            // 01/01/1900. Missing dates therefore come first in this order and
                            // last in the reversed one. A date that does not parse as dd/MM/yyyy,
                            // or an empty one, is ranked the same way.
                            case "PerformanceDate":
                                try {
                                    SimpleDateFormat strToDate = new SimpleDateFormat("dd/MM/yyyy");
                                    if ("null".equals(a.getPerformanceDate()) && "null".equals(b.getPerformanceDate())) {
                                        return strToDate.parse("01/01/1900").compareTo(strToDate.parse("01/01/1900"));
                                    } else if ("null".equals(a.getPerformanceDate())) {
                                        return strToDate.parse("01/01/1900").compareTo(strToDate.parse(b.getPerformanceDate()));
                                    } else if ("null".equals(b.getPerformanceDate())) {
                                        return strToDate.parse(a.getPerformanceDate()).compareTo(strToDate.parse("01/01/1900"));
                                    }else{

                                        return strToDate.parse(a.getPerformanceDate()).compareTo(strToDate.parse(b.getPerformanceDate()));
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    return StringUtils.parseDateOrOldest(a.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(b.getPerformanceDate()));
                                }
                            // parseNumber ranks empty values as 0 and unparsable ones as -1.
                            // Example: "2.5", "", "abc" and "-4" sort here as -4, abc, empty, 2.5.
                            case "Volatility":
                                return Double.compare(parseNumber(a.getVolatilityFactorFvf()), parseNumber(b.getVolatilityFactorFvf()));
                            case "Risk":
                                return a.getRisk().compareTo(b.getRisk());
                            case "1y":
                                return Double.compare(parseNumber(a.getAnnualisedReturn1Y()), parseNumber(b.getAnnualisedReturn1Y()));
                            case "3y":
                                return Double.compare(parseNumber(a.getAnnualisedReturn3Y()), parseNumber(b.getAnnualisedReturn3Y()));
                            case "5y":
                                return Double.compare(parseNumber(a.getAnnualisedReturn5Y()), parseNumber(b.getAnnualisedReturn5Y()));
                            case "10y":
                                return Double.compare(parseNumber(a.getAnnualisedReturn10Y()), parseNumber(b.getAnnualisedReturn10Y()));
                            case "FundShortDesc":
                                return a.getFundShortDesc().compareTo(b.getFundShortDesc());
                            default:
                                return a.getFundShortDesc().compareTo(b.getFundShortDesc());
                        }

                    }
                });
            } else {
                // Reached when ascending is true for a return column; every comparator below puts
                // b before a, which gives highest first.
                tempFunds = new ArrayList();
                for (int i = 0; i < fundListView.getCount(); i++) {
                    FundItem2 fund = (FundItem2) fundListView.getAdapter().getItem(i);
                    tempFunds.add(fund);
                    lastFund = fund;
                }
                funds.clear();
                funds = tempFunds;

                // Descending sort
                Collections.sort(tempFunds, new Comparator<FundItem2>() {
                    @Override
                    public int compare(FundItem2 a, FundItem2 b) {
                        // Reverses each comparison of the ascending comparator by swapping a and
                        // b, so missing performance dates now come last.
                        switch (sortKey) {
                            case "PerformanceDate":
                                try {
                                    SimpleDateFormat strToDate = new SimpleDateFormat("dd/MM/yyyy");
                                    if ("null".equals(a.getPerformanceDate()) && "null".equals(b.getPerformanceDate())) {
                                        return strToDate.parse("01/01/1900").compareTo(strToDate.parse("01/01/1900"));
                                    } else if ("null".equals(a.getPerformanceDate())) {
                                        return strToDate.parse(b.getPerformanceDate()).compareTo(strToDate.parse("01/01/1900"));
                                    } else if ("null".equals(b.getPerformanceDate())) {
                                        return strToDate.parse("01/01/1900").compareTo(strToDate.parse(a.getPerformanceDate()));
                                    }else{

                                        return strToDate.parse(b.getPerformanceDate()).compareTo(strToDate.parse(a.getPerformanceDate()));
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    return StringUtils.parseDateOrOldest(b.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(a.getPerformanceDate()));
                                }
                            case "Volatility":
                                return Double.compare(parseNumber(b.getVolatilityFactorFvf()), parseNumber(a.getVolatilityFactorFvf()));
                            case "Risk":
                                return b.getRisk().compareTo(a.getRisk());
                            case "1y":
                                return Double.compare(parseNumber(b.getAnnualisedReturn1Y()), parseNumber(a.getAnnualisedReturn1Y()));
                            case "3y":
                                return Double.compare(parseNumber(b.getAnnualisedReturn3Y()), parseNumber(a.getAnnualisedReturn3Y()));
                            case "5y":
                                return Double.compare(parseNumber(b.getAnnualisedReturn5Y()), parseNumber(a.getAnnualisedReturn5Y()));
                            case "10y":
                                return Double.compare(parseNumber(b.getAnnualisedReturn10Y()), parseNumber(a.getAnnualisedReturn10Y()));
                            case "FundShortDesc":
                                return b.getFundShortDesc().compareTo(a.getFundShortDesc());
                            default:
                                return b.getFundShortDesc().compareTo(a.getFundShortDesc());
                        }

                    }
                });
            }
        }else {
            // Non-return columns with ascending true use the natural order: names A to Z, oldest
            // date first, lowest value first.
            if (ascending) {
                tempFunds = new ArrayList();
                for (int i = 0; i < fundListView.getCount(); i++) {
                    FundItem2 fund = (FundItem2) fundListView.getAdapter().getItem(i);
                    tempFunds.add(fund);
                    lastFund = fund;
                }
                funds.clear();
                funds = tempFunds;

                // Ascending sort
                Collections.sort(tempFunds, new Comparator<FundItem2>() {
                    @Override
                    public int compare(FundItem2 a, FundItem2 b) {
                        switch (sortKey) {
                            case "PerformanceDate":
                                try {
                                    SimpleDateFormat strToDate = new SimpleDateFormat("dd/MM/yyyy");
                                    if ("null".equals(a.getPerformanceDate()) && "null".equals(b.getPerformanceDate())) {
                                        return strToDate.parse("01/01/1900").compareTo(strToDate.parse("01/01/1900"));
                                    } else if ("null".equals(a.getPerformanceDate())) {
                                        return strToDate.parse("01/01/1900").compareTo(strToDate.parse(b.getPerformanceDate()));
                                    } else if ("null".equals(b.getPerformanceDate())) {
                                        return strToDate.parse(a.getPerformanceDate()).compareTo(strToDate.parse("01/01/1900"));
                                    }else{

                                        return strToDate.parse(a.getPerformanceDate()).compareTo(strToDate.parse(b.getPerformanceDate()));
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    return StringUtils.parseDateOrOldest(a.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(b.getPerformanceDate()));
                                }
                            case "Volatility":
                                return Double.compare(parseNumber(a.getVolatilityFactorFvf()), parseNumber(b.getVolatilityFactorFvf()));
                            case "Risk":
                                return a.getRisk().compareTo(b.getRisk());
                            case "1y":
                                return Double.compare(parseNumber(a.getAnnualisedReturn1Y()), parseNumber(b.getAnnualisedReturn1Y()));
                            case "3y":
                                return Double.compare(parseNumber(a.getAnnualisedReturn3Y()), parseNumber(b.getAnnualisedReturn3Y()));
                            case "5y":
                                return Double.compare(parseNumber(a.getAnnualisedReturn5Y()), parseNumber(b.getAnnualisedReturn5Y()));
                            case "10y":
                                return Double.compare(parseNumber(a.getAnnualisedReturn10Y()), parseNumber(b.getAnnualisedReturn10Y()));
                            case "FundShortDesc":
                                return a.getFundShortDesc().compareTo(b.getFundShortDesc());
                            default:
                                return a.getFundShortDesc().compareTo(b.getFundShortDesc());
                        }

                    }
                });
            } else {
                // Non-return columns with ascending false use the reversed order: names Z to A,
                // newest date first, highest value first.
                tempFunds = new ArrayList();
                for (int i = 0; i < fundListView.getCount(); i++) {
                    FundItem2 fund = (FundItem2) fundListView.getAdapter().getItem(i);
                    tempFunds.add(fund);
                    lastFund = fund;
                }
                funds.clear();
                funds = tempFunds;

                // Descending sort
                Collections.sort(tempFunds, new Comparator<FundItem2>() {
                    @Override
                    public int compare(FundItem2 a, FundItem2 b) {
                        switch (sortKey) {
                            case "PerformanceDate":
                                try {
                                    SimpleDateFormat strToDate = new SimpleDateFormat("dd/MM/yyyy");
                                    if ("null".equals(a.getPerformanceDate()) && "null".equals(b.getPerformanceDate())) {
                                        return strToDate.parse("01/01/1900").compareTo(strToDate.parse("01/01/1900"));
                                    } else if ("null".equals(a.getPerformanceDate())) {
                                        return strToDate.parse(b.getPerformanceDate()).compareTo(strToDate.parse("01/01/1900"));
                                    } else if ("null".equals(b.getPerformanceDate())) {
                                        return strToDate.parse("01/01/1900").compareTo(strToDate.parse(a.getPerformanceDate()));
                                    }else{

                                        return strToDate.parse(b.getPerformanceDate()).compareTo(strToDate.parse(a.getPerformanceDate()));
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    return StringUtils.parseDateOrOldest(b.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(a.getPerformanceDate()));
                                }
                            case "Volatility":
                                return Double.compare(parseNumber(b.getVolatilityFactorFvf()), parseNumber(a.getVolatilityFactorFvf()));
                            case "Risk":
                                return b.getRisk().compareTo(a.getRisk());
                            case "1y":
                                return Double.compare(parseNumber(b.getAnnualisedReturn1Y()), parseNumber(a.getAnnualisedReturn1Y()));
                            case "3y":
                                return Double.compare(parseNumber(b.getAnnualisedReturn3Y()), parseNumber(a.getAnnualisedReturn3Y()));
                            case "5y":
                                return Double.compare(parseNumber(b.getAnnualisedReturn5Y()), parseNumber(a.getAnnualisedReturn5Y()));
                            case "10y":
                                return Double.compare(parseNumber(b.getAnnualisedReturn10Y()), parseNumber(a.getAnnualisedReturn10Y()));
                            case "FundShortDesc":
                                return b.getFundShortDesc().compareTo(a.getFundShortDesc());
                            default:
                                return b.getFundShortDesc().compareTo(a.getFundShortDesc());
                        }

                    }
                });
            }
        }
    }


    /**
     * Builds the risk warning from warningHeader, warningMessage and compareItems, which
     * CompareWarningTask and Compare Now fill before calling it. Yes commits the pending funds and
     * opens the comparison. No discards them, restores the saved selection and stays on this list.
     * The dialog is cancelable; closing it without a button leaves riskMismatch and the pending
     * funds as they are until the next press.
     */
    private void showWarningDialog() {

        AlertDialog.Builder builder = new SwappedButtonDialogBuilder(this.getContext());
        builder.setCancelable(true);

        LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_warning_comparison, null);

        warningListView = (ListView) view.findViewById(R.id.dialoglistView);
        warningListView.setAdapter(new FundWarningAdapter(this.getContext(), compareItems));
        warningHeaderView = (TextView) view.findViewById(R.id.textview_warningheader);
        warningMessageView = (TextView) view.findViewById(R.id.textview_warningmessage);
        warningHeaderView.setText(warningHeader);
        warningMessageView.setText(warningMessage);
        builder.setView(view);
        Button btnPositive = view.findViewById(R.id.btnYes);
        Button btnNegative = view.findViewById(R.id.btnNo);
        // Created before the listeners are attached, so both button handlers can dismiss it
        // through the warningDialog field.
        warningDialog = builder.create();


        btnPositive.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // Stored as a set, so duplicate keys collapse and their order is not kept.
                Set set = new HashSet();
                set.addAll(selectedKeys);
                appPreference.SetFundCompareDisplaySet("DisplayList", set);


                // Mirrors the direct commit in Compare Now, so both paths hand
                // FundComparisonFragment lists built the same way.
                for(int i=0;i<pendingCompareFunds.size();i++){
                    CompareFund tempFund = pendingCompareFunds.get(i);
                    tempFund.setFundId(chartColors.get(0).toString());
                    compareFunds.add(tempFund);
                    chartColors.remove(0);
                }

                FundComparisonFragment fragment2 = FundComparisonFragment.newInstance(argFundCodes, compareFunds, chartColors);
                // Added to the back stack, so Back returns here and onCreateView runs again,
                // rereading the keys just stored.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.frame, fragment2);
                ft.addToBackStack("FundComparisonFragment");
                ft.commit();

                warningDialog.dismiss();

            }
            });
        btnNegative.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cancelling clears the mismatch, so the next press checks risks again against
                // firstRisk, which keeps its value.
                riskMismatch = false;
                // Dropped picks were never given colours, so chartColors keeps all its entries.
                pendingCompareFunds = new ArrayList();
                selectedKeys = new ArrayList();
                selectedKeys.addAll(savedKeys);

                // Only the restored keys are written back. The rows selected in funds keep their
                // selection, so pressing Compare Now again rebuilds the same pending funds.
                AgentTokenPreferenceStore appPreference2 = new AgentTokenPreferenceStore(getActivity().getBaseContext());
                Set set = new HashSet();
                set.addAll(savedKeys);
                appPreference2.SetFundCompareDisplaySet("DisplayList", set);

                // Rebuilt from savedKeys so the dialog lists only the restored funds. The risk
                // category gets the same bracket rewrite used elsewhere.
                compareItems = new ArrayList();
                // Every saved key is split and read at index 7 here. Each was rebuilt with all
                // eight fields.
                for(int j=0;j<savedKeys.size();j++){
                    String[] parts = savedKeys.get(j).toString().split(":", -1);
                    CompareItem compareItem = new CompareItem();
                    compareItem.setFundCode(parts[0]);
                    compareItem.setFundShortDesc(parts[1]);
                    compareItem.setFundCategoryName(parts[7]);
                    compareItem.setRiskCategory(parts[6].replace("(", "-").replace(")", " "));
                    compareItems.add(compareItem);
                }

                warningDialog.dismiss();
            }
        });


        // Set after show(), so the full-width size applies to the window actually displayed.
        warningDialog.show();
        warningDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Turns numeric text into a sort value. null or empty gives 0, and text that
     * Double.parseDouble rejects gives -1. So "7.25" gives 7.25, "" gives 0 and "n/a" gives -1,
     * which means a real -1 ties with unparsable text.
     */
    private double parseNumber(String str) {
        try {
            if (str == null || str.length() <= 0) {
                return 0;
            } else {
                return Double.parseDouble(str);
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Must run before sortFunds, which overwrites sortKey. Tapping the same header flips the
     * order, and any other header starts at true. Example: name, then 1y, then 1y again gives
     * true, true, false.
     */
    private void toggleSortOrder(String key) {
        ascending = key.equals(sortKey) ? !ascending : true;
    }

    /**
     * Copies the first filterCount filter results out of fundAdapter into a new adapter for the
     * list view, sorted by the current key; sortFunds makes them the funds the headers and column
     * pages rebind. fundAdapter itself is kept for later filtering.
     */
    private void refreshList(int filterCount) {
        ArrayList filteredFundItems = new ArrayList();

        for (int i = 0; i < filterCount; i++) {
            FundItem2 fundItem = (FundItem2) fundAdapter.getItem(i);
            filteredFundItems.add(fundItem);
        }

        //refresh your Adapter
        fundListView = (ListView) rootView.findViewById(R.id.listView);
        // This temporary adapter is bound only so that sortFunds, which reads from the list view,
        // sorts the filtered rows; it is replaced two lines later.
        fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), filteredFundItems, columnSide, isTab));
        sortFunds(sortKey);
        // funds now holds the filtered rows in sorted order.
        fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
        ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Returns the colour of a plain colour background, or 0 for any other or missing background. 0
     * is also Color.TRANSPARENT, so the row click treats a cleared row and a row without a colour
     * drawable alike as unselected.
     */
    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable)
            return ((ColorDrawable) background).getColor();

        return 0;
    }

    /**
     * Each of the eight headers runs the same sequence with its own key: toggle the order, sort,
     * move the arrow, then bind a fresh adapter over funds with the current columnSide. Sorting
     * reads from the list view, so a tap sorts whatever rows are shown at that moment, filtered or
     * not.
     */
    private void bindHeaderButtons() {
        // Sort buttons
        fundShortDescButton = (Button) rootView.findViewById(R.id.hdFundShortDesc);
        riskButton = (Button) rootView.findViewById(R.id.hdRisk);
        volatilityButton = (Button) rootView.findViewById(R.id.hdVolatility);
        performanceDateButton = (Button) rootView.findViewById(R.id.hdPerformanceDate);
        oneYearButton = (Button) rootView.findViewById(R.id.hd1y);
        threeYearButton = (Button) rootView.findViewById(R.id.hd3y);
        fiveYearButton = (Button) rootView.findViewById(R.id.hd5y);
        tenYearButton = (Button) rootView.findViewById(R.id.hd10y);

        fundShortDescButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("FundShortDesc");
                sortFunds("FundShortDesc");
                updateHeaderArrow("FundShortDesc");

                // A new adapter is bound because sortFunds pointed funds at a new list object.
                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
                ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        riskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("Risk");
                sortFunds("Risk");
                updateHeaderArrow("Risk");

                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
                ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        volatilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("Volatility");
                sortFunds("Volatility");
                updateHeaderArrow("Volatility");

                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
                ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();

            }
        });

        performanceDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleSortOrder("PerformanceDate");
                sortFunds("PerformanceDate");
                updateHeaderArrow("PerformanceDate");

                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
                ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        oneYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleSortOrder("1y");
                sortFunds("1y");
                updateHeaderArrow("1y");

                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
                ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        threeYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("3y");
                sortFunds("3y");
                updateHeaderArrow("3y");

                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
                ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        fiveYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("5y");
                sortFunds("5y");
                updateHeaderArrow("5y");

                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
                ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

        tenYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder("10y");
                sortFunds("10y");
                updateHeaderArrow("10y");

                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
                ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
            }
        });

    }

    /**
     * Throws at attach time when the host does not implement OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Reads the arguments and the stored current fund before any view exists. onCreateView relies
     * on appPreference, fundInfo, firstRisk and globalVariable being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidId  = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Pan mode keeps the layout from resizing when the search keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Without arguments, compareFunds and chartColors keep their empty field defaults.
        if (getArguments() != null) {
            argFundCodes = getArguments().getStringArray("arg_param_array");
            compareFunds =  (ArrayList<CompareFund>) getArguments().getSerializable("arg_param_array2");
            chartColors =  (ArrayList) getArguments().getSerializable("arg_param_array3");
        }
        appPreference = new AgentTokenPreferenceStore(FundComparisonListPRSFragment.this.getActivity().getBaseContext());
        fundInfo = new GlobalPreferenceStore(FundComparisonListPRSFragment.this.getActivity().getBaseContext());

        fundCode = fundInfo.getFundCode();
        fundAbbr= fundInfo.getFundAbbr();
        fundName = fundInfo.getFundName();
        risk = fundInfo.getRisk();
        fundCategory = fundInfo.getFundCategoyName();

        // Throws NumberFormatException when the stored risk is not integer text, so the stored
        // current fund must carry a numeric risk.
        firstRisk=Integer.parseInt(risk);


        // The application object must be a GlobalVariable, because it supplies the category list
        // for the spinner.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
    }

    /**
     * Builds the views, restores saved picks, wires up Compare Now and starts the first fetch for
     * category 0. It runs again on the same instance each time Back returns here, so the state
     * tied to the view is reset at its start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fund_comparison_list_prs, container, false);

        compareItems = new ArrayList();
        // These views belong to the activity's layout, not to this fragment's, so the activity
        // must contain them.
        LinearLayout titleLayout = (LinearLayout) getActivity().findViewById(R.id.titleLayout);
        titleLayout.setVisibility(View.VISIBLE);
        Button btnLandAnotherFund = (Button) getActivity().findViewById(R.id.btnLandAnotherFund);
        btnLandAnotherFund.setVisibility(View.VISIBLE);
        Button btnCancel = (Button) getActivity().findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);

        footerLayout =  (LinearLayout) rootView.findViewById(R.id.fpFooter);
        shariahSwitch =(Switch) rootView.findViewById(R.id.simpleSwitch);
        // Each switch sets its flag and filters again. With both switches on, or both off,
        // applyFilter takes its unfiltered case.
        shariahSwitch.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                shariahOnly = compoundButton.isChecked()?true:false;
                applyFilter();
            }
        });

        nonShariahSwitch =(Switch) rootView.findViewById(R.id.nonShariahSwitch);
        nonShariahSwitch.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                nonShariahOnly = compoundButton.isChecked()?true:false;
                applyFilter();
            }
        });

        // Must come before the first fetch below, which reads categories.get(0), so at least one
        // category is required.
        setupCategorySpinner();
        bindHeaderButtons();

        // Set before any fetch completes, because FundListTask chooses the tablet or phone layout
        // from it.
        isTab = getResources().getBoolean(R.bool.isTab) ? "true" : "false";
        TextView txtLipper = (TextView) rootView.findViewById(R.id.txtNote3Lipper);
        txtLipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showLipperDialog(getActivity(), 0, 0, fundInfo.getLipperDescription());
            }
        });

        showMoreButton = (Button) rootView.findViewById(R.id.btnShowmore);
        showMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Scrolls forward by the resource step from the first visible row. For example,
                // first visible row 4 and a step of 5 scroll to row 9.
                int index = fundListView.getFirstVisiblePosition();
                fundListView.smoothScrollToPosition(index + getContext().getResources().getInteger(R.integer.incrementindex));
            }

        });

        searchView = (SearchView) rootView.findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        // The footer hides while the search field has focus, and it returns, with the keyboard
        // hidden, when focus leaves.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard();
                }
                footerLayout.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        // Retrieving the value. The keys start empty again when Back recreates the view on this
        // instance.
        savedKeys.clear();
        selectedKeys.clear();
        // The order in which the stored set returns its entries becomes the order of savedKeys and
        // compareItems.
        ArrayList selectedItems= new ArrayList();
        selectedItems.addAll(appPreference.GetFundCompareDisplaySet());
        if(selectedItems.size()>0){
            for(int i=0;i<selectedItems.size();i++){
                // Stored entries are split on ':' and expected in the eight-field key layout.
                // Field 3 is parsed as the integer risk, and a non-numeric value throws. The keys
                // are rebuilt with field 5 forced to a space, and a missing field 6 or 7 empty.
                String[] parts = selectedItems.get(i).toString().split(":", -1);
                CompareItem compareItem = new CompareItem();
                compareItem.setFundCode(parts[0]);
                compareItem.setFundShortDesc(parts[1]);
                if(parts.length>7){
                    compareItem.setFundCategoryName(parts[7]);
                }
                if(parts.length>6){
                    compareItem.setRiskCategory(parts[6].replace("(", "-").replace(")", " "));
                }

                // Restored funds are checked just like new picks, so restoring funds of differing
                // risk already sets riskMismatch. Example: firstRisk 3 and stored risks 3 and 5
                // set it on the second entry.
                if(!riskMismatch) {
                    Integer tempRisk = Integer.parseInt(parts[3]);
                    if (firstRisk == 0) {
                        firstRisk = tempRisk;
                    }
                    if (firstRisk != tempRisk) {
                        riskMismatch = true;
                    }
                }
                compareItems.add(compareItem);

                String key = parts[0]+":"+parts[1]+":"+parts[2]+":"+parts[3]+":"+parts[4]+":"+" "+":"+(parts.length>6 ? parts[6] : "")+":"+(parts.length>7 ? parts[7] : "");
                savedKeys.add(key);
                selectedKeys.add(key);

            }
        }

        LinearLayout compareLayout = (LinearLayout) rootView.findViewById(R.id.lnCompareNow);
        compareNowButton = (Button) rootView.findViewById(R.id.btnCompareNow);
        compareNowButton.setVisibility(View.VISIBLE);
        compareNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a fetch has assigned funds.
                if(funds != null) {
                    // Each press starts again from the saved funds, so the funds of an earlier
                    // press whose warning was cancelled, or that Back returned from, are not added
                    // twice.
                    pendingCompareFunds.clear();
                    selectedKeys = new ArrayList(savedKeys);
                    // Keeps only the restored rows at the head. Example: 3 saved entries plus 2
                    // from an earlier press give size 5, and indices 3 and 4 are cleared.
                    compareItems.subList(savedKeys.size(), compareItems.size()).clear();
                    final ArrayList sel = new ArrayList();
                    final ArrayList<CompareItem> compare_Items = new ArrayList<CompareItem>();
                    // Only rows in the current funds are scanned, so picks made in a list shown
                    // before a category change or a new search are not included.
                    final ArrayList<FundItem2> itemList = funds;
                    for (int i = 0; i < funds.size(); i++) {
                        final FundItem2 item = itemList.get(i);
                        if (item.isSelected()) {
                            String volatilityText;
                            // The volatility text: the value
                            // followed by its short label in brackets, e.g. "12.3" and "High" give
                            // "12.3(High)", or "-" when the value is empty.
                            if (StringValidator.isNotEmpty(item.getVolatilityFactorFvf()))
                                volatilityText = item.getVolatilityFactorFvf() + "(" + item.getVolatilityFactorFvcShortEn() + ")";
                            else
                                volatilityText = "-";

                            CompareItem  compareItem = new CompareItem();
                            compareItem.setFundCode(item.getFundCode());
                            compareItem.setFundShortDesc(item.getFundShortDesc());
                            compareItem.setFundCategoryName(item.getFundCategoryName());
                            // Brackets in the risk category are rewritten for display; for example
                            // "Low(2)" becomes "Low-2 ".
                            compareItem.setRiskCategory(item.getRiskCategory().replace("(", "-").replace(")", " "));

                            // Once set, riskMismatch skips the check for the remaining rows.
                            if(!riskMismatch) {
                                Integer tempRisk = Integer.parseInt(item.getRisk());
                                if (firstRisk == 0) {
                                    firstRisk = tempRisk;
                                }
                                if (firstRisk != tempRisk) {
                                    riskMismatch = true;
                                }
                            }
                            compareItems.add(compareItem);


                            // Uses the same eight-field layout that onCreateView parses when the
                            // screen opens again. A ':' inside any field would shift all later
                            // fields when the key is split.
                            selectedKeys.add(item.getFundCode()+":"+item.getFundShortDesc()+":"+item.getFundAbbreviation()+":"+item.getRisk()+":"+volatilityText+":"+" "+":"+item.getRiskCategory()+":"+item.getFundCategoryName());

                            // Pending funds get no colour yet; setFundId is called only when they
                            // are committed.
                            CompareFund tempCompareFund = new CompareFund();
                            tempCompareFund.setFundCode(item.getFundCode());
                            tempCompareFund.setFundShortDesc(item.getFundShortDesc());
                            tempCompareFund.setFundAbbreviation(item.getFundAbbreviation());
                            tempCompareFund.setRisk(item.getRisk());
                            tempCompareFund.setVolatility(volatilityText);
                            tempCompareFund.setRiskCategory(item.getRiskCategory());
                            tempCompareFund.setFundCategoryName(item.getFundCategoryName());

                            pendingCompareFunds.add(tempCompareFund);

                        }
                    }

                    // Written before either path, so it is stored even if the warning is later
                    // cancelled.
                    appPreference.SetFundCompareFilePage("AddPage");

                    // With a mismatch nothing is committed yet; CompareWarningTask shows the
                    // dialog, and its Yes button completes the commit.
                    if(riskMismatch){
                        String url = appPreference.GetWebAPIURL() + getString(R.string.url_fund_get_fund_comparison_disclaimer);
                        final MainActivity mainActivity = (MainActivity) getActivity();
                        // Show progress overlay
                        mainActivity.showProgressOverlay();
                        warningTask = new CompareWarningTask();
                        warningTask.execute(url);
                    }
                    else {

                        // Stores the restored keys together with the new ones, so they are
                        // restored the next time this view is built.
                        Set set = new HashSet();
                        set.addAll(selectedKeys);
                        new AgentTokenPreferenceStore(getActivity().getBaseContext()).SetFundCompareDisplaySet("DisplayList", set);


                        // Each pending fund is stamped with the next colour from the pool and appended
                        // to compareFunds. The pool shrinks by one per fund.
                        for(int i=0;i<pendingCompareFunds.size();i++){
                            CompareFund tempFund = pendingCompareFunds.get(i);
                            tempFund.setFundId(chartColors.get(0).toString());
                            compareFunds.add(tempFund);
                            chartColors.remove(0);
                        }


                        // Back returns to this list, whose view is then rebuilt from the keys
                        // stored above.
                        FundComparisonFragment fragment2 = FundComparisonFragment.newInstance(argFundCodes,compareFunds,chartColors);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.frame, fragment2);
                        ft.addToBackStack("FundComparisonFragment");
                        ft.commit();


                    }

                }
            }
        });

        // The first load always uses the first category with an empty name filter, matching the
        // spinner's position 0.
        String fundCategory = categories.get(0).getId().toString();

        String fundListUrl = appPreference.GetWebAPIURL() +
                getString(R.string.url_fund_get_fundlist) +
                "fundNameOrAbbr="+"&fundType="+fundCategory + "&unitTrustOrPRS=" + "PRS";

        final MainActivity mainActivity = (MainActivity) getActivity();
        // Show progress overlay
        mainActivity.showProgressOverlay();
        fundListTask = new FundListTask();
        fundListTask.execute(fundListUrl);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    /**
     * Returning false leaves closing to the SearchView's default behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Every real selection clears the search text without submitting it and fetches the chosen
     * category. A fetch already running is not cancelled; fundListTask just points to the new one,
     * and whichever finishes last sets the list.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(spinnerReady){
            searchView.setQuery("", false);
            String fundCategoryId = categories.get(position).getId().toString();

            String fundListUrl = appPreference.GetWebAPIURL() +
                    getString(R.string.url_fund_get_fundlist) +
                    "fundNameOrAbbr="+"&fundType="+fundCategoryId +"&unitTrustOrPRS=" + "PRS";

            final MainActivity mainActivity = (MainActivity) getActivity();
            // Show progress overlay
            mainActivity.showProgressOverlay();

            fundListTask = new FundListTask();
            fundListTask.execute(fundListUrl);

        }else{
            spinnerReady = true;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Returning false means typing triggers nothing here; fetches start only on submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Searches by name or abbreviation within the first category only, and resets the spinner to
     * match. A submit while a fetch is running is dropped, but is still reported as handled by
     * returning true.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Clearing focus hides the keyboard and brings the footer back through the focus listener.
        searchView.clearFocus();
        String searchKey = query.trim();
        // Encoded because the term is appended to the query string as it is.
        searchKey = StringUtils.encodeUrl(searchKey);

        if(fundListTask ==null) {

            // Cleared so the callback from the reset below does not start a second fetch. A spinner
            // already at 0 raises none, so it stays set.
            spinnerReady = categorySpinner.getSelectedItemPosition() == 0;
            categorySpinner.setSelection(0, false);

            String fundCategoryId = categories.get(0).getId().toString();

            String fundListUrl = appPreference.GetWebAPIURL() +
                    getString(R.string.url_fund_get_fundlist) +
                    "fundType=" + fundCategoryId + "&unitTrustOrPRS=" + "PRS" + "&fundNameOrAbbr=" + searchKey;
            final MainActivity mainActivity = (MainActivity) getActivity();
            // Show progress overlay
            mainActivity.showProgressOverlay();

            fundListTask = new FundListTask();
            fundListTask.execute(fundListUrl);
        }

        return true;
    }

    /**
     * Fetches the disclaimer text for a risk mismatch in the background, then shows the warning
     * dialog with it on the main thread.
     */
    public class CompareWarningTask extends AsyncTask<String, Void, Integer> {
        String response;
        SecureHttpClient api;

        CompareWarningTask() {
            api = new SecureHttpClient();
            response = "";
        }

        @Override
        protected Integer doInBackground(String... i) {
            String url = i[0];
            // Runs off the main thread and reads rootView, so the view must exist when the task
            // starts.
            response = api.fetchForScreen(url, rootView.getContext(), this.getClass().getName(), androidId);
            return api.responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Returns early once the fragment has been detached, before any access to views or the
            // activity.
            if(getContext() == null)
                return;

            final MainActivity mainActivity = (MainActivity) getActivity();
            // Passes the response code and the client's error message to MainActivity for every
            // result.
            mainActivity.showErrorDialog(result, api.errorMessage);

            // An empty response shows no dialog; the pending funds then wait for the next press,
            // which clears them.
            if(response != null && response.length() > 0) {
                JSONObject fundsObject;
                try {
                    fundsObject = new JSONObject(response);
                    warningHeader =  fundsObject.getString("WarningHeader");
                    warningMessage = fundsObject.getString("WarningMessage");
                }
                catch(JSONException e) {
                    String err = e.getMessage();
                }

                showWarningDialog();
            }

            // Hide progress overlay
            mainActivity.hideProgressOverlay();
            // Clearing warningTask marks that no disclaimer fetch is running.
            api = null;
            warningTask = null;
        }
    }

    /**
     * Fetches one fund list in the background. On the main thread it then rebuilds the list, the
     * notes, the paging, row selection, the filter and the sort from the result.
     */
    @SuppressLint("ClickableViewAccessibility")
    public class FundListTask extends AsyncTask<String, Void, Integer> {
        String response;
        SecureHttpClient api;

        FundListTask() {
            api = new SecureHttpClient();
            response = "";
        }

        @Override
        protected Integer doInBackground(String... i) {
            String url = i[0];
            // Runs off the main thread and reads rootView, so the view must exist when the task
            // starts.
            response = api.fetchForScreen(url, rootView.getContext(), this.getClass().getName(), androidId);
            return api.responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(getContext() == null)
                return;

            final MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showErrorDialog(result, api.errorMessage);

            JSONObject fundsObject;
            // A fresh list on each result, so selections from the previous list are dropped. An
            // empty or failed response leaves it empty, which shows the no-record layout.
            funds = new ArrayList<>();
            if(response != null && response.length() > 0) {
                try {
                    fundsObject = new JSONObject(response);
                    // Each item must carry all fifteen keys. getString throws on a missing one,
                    // and the catch below ends parsing, keeping the items read before it. A JSON
                    // null arrives as the text "null", which the date sort treats as missing.
                    JSONArray fundsData = fundsObject.getJSONArray("FundListItems");

                    for (int i = 0; i < fundsData.length(); i++) {
                        JSONObject obj = fundsData.getJSONObject(i);
                        FundItem2 fundItem = new FundItem2();

                        fundItem.setFundCode(obj.getString("FundCode"));
                        fundItem.setFundShortDesc(obj.getString("FundShortDesc"));
                        fundItem.setFundAbbreviation(obj.getString("FundAbbreviation"));
                        fundItem.setAnnualisedReturn(obj.getString("AnnualisedReturn"));
                        fundItem.setRisk(obj.getString("Risk"));
                        fundItem.setShariahCompliant(obj.getString("ShariahCompliant"));
                        fundItem.setVolatilityFactorFvf(obj.getString("VolatilityFactorFVF"));
                        fundItem.setVolatilityFactorFvcShortEn(obj.getString("VolatilityFactorFVC_SHORT_EN"));
                        fundItem.setPerformanceDate(obj.getString("PerformanceDate"));
                        fundItem.setAnnualisedReturn1Y(obj.getString("AnnualisedReturn_1Y"));
                        fundItem.setAnnualisedReturn3Y(obj.getString("AnnualisedReturn_3Y"));
                        fundItem.setAnnualisedReturn5Y(obj.getString("AnnualisedReturn_5Y"));
                        fundItem.setAnnualisedReturn10Y(obj.getString("AnnualisedReturn_10Y"));
                        fundItem.setFundCategoryName(obj.getString("FundCategoyName"));
                        fundItem.setRiskCategory(obj.getString("RiskCategory"));

                        funds.add(fundItem);

                        // The notes are read inside the loop, once per item with the same values,
                        // so an empty FundListItems array leaves the note views as they were.
                        note1 = fundsObject.getString("Note1");
                        note2 = fundsObject.getString("Note2");
                        note3 = fundsObject.getString("Note3");
                        note4 = fundsObject.getString("Note4");

                        if (StringValidator.isNotEmpty(note2)) {
                            TextView note2View = (TextView) rootView.findViewById(R.id.txtNote2);
                            SpannableString s = new SpannableString("1 " + note2);
                            // Superscripts the leading marker: here only the first character, "1".
                            // For notes 3 and 4, the first two characters, digit and space, are
                            // superscripted.
                            s.setSpan(new SuperscriptSpan(), 0, 1, 0);
                            note2View.setText(s);
                            note2View.setVisibility(View.VISIBLE);
                        }

                        if (StringValidator.isNotEmpty(note3)) {
                            TextView note3View = (TextView) rootView.findViewById(R.id.txtNote3);
                            SpannableString s = new SpannableString("2 " + note3);
                            s.setSpan(new SuperscriptSpan(), 0, 2, 0);
                            note3View.setText(s);
                            note3View.setVisibility(View.VISIBLE);
                        }

                        if (StringValidator.isNotEmpty(note4)) {
                            TextView note4View = (TextView) rootView.findViewById(R.id.txtNote4);
                            SpannableString s = new SpannableString("3 " + note4);
                            s.setSpan(new SuperscriptSpan(), 0, 2, 0);
                            note4View.setText(s);
                            note4View.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            fundListView = (ListView) rootView.findViewById(R.id.listView);

            // Tablets show all columns at once and need no paging. Phones get next and previous
            // buttons and swipes that switch between the two column pages.
            if(isTab == "true"){
                columnSide = "none";
            }
            else {

                nextButton = (ImageButton) rootView.findViewById(R.id.imageButton_next);
                previousButton = (ImageButton) rootView.findViewById(R.id.imageButton_previous);
                volatilityLayout = (LinearLayout) rootView.findViewById(R.id.hdVolatilityLayout);
                yearLayout = (LinearLayout) rootView.findViewById(R.id.hdYearLayout);
                riskLayout = (LinearLayout) rootView.findViewById(R.id.hdRiskLayout);
                performanceDateLayout = (LinearLayout)  rootView.findViewById(R.id.hdPerformanceDateLayout);

                nextButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);

                // On a phone, each adapter is built with the last columnSide, which is null before
                // the first swipe or button press.
                fundListView.setOnTouchListener(new SwipeNavigationListener(rootView.getContext()) {
                    @Override
                    public void onSwipeLeft() {
                        // The left page shows the return columns, and the right page shows risk,
                        // volatility and date. Each rebinds funds so the rows draw the same page
                        // as the header.
                        yearLayout.setVisibility(View.VISIBLE);
                        riskLayout.setVisibility(View.GONE);
                        volatilityLayout.setVisibility(View.GONE);
                        performanceDateLayout.setVisibility(View.GONE);
                        columnSide = "left";
                        fundListView = (ListView) rootView.findViewById(R.id.listView);
                        fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
                        ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
                    }

                    @Override
                    public void onSwipeRight() {
                        yearLayout.setVisibility(View.GONE);
                        riskLayout.setVisibility(View.VISIBLE);
                        volatilityLayout.setVisibility(View.VISIBLE);
                        performanceDateLayout.setVisibility(View.VISIBLE);
                        columnSide = "right";
                        fundListView = (ListView) rootView.findViewById(R.id.listView);
                        fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
                        ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
                    }
                });

                // The buttons mirror the swipes: next matches a left swipe, previous a right
                // swipe.
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        yearLayout.setVisibility(View.VISIBLE);
                        riskLayout.setVisibility(View.GONE);
                        volatilityLayout.setVisibility(View.GONE);
                        performanceDateLayout.setVisibility(View.GONE);
                        columnSide = "left";
                        fundListView = (ListView) rootView.findViewById(R.id.listView);
                        fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
                        ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
                    }
                });

                previousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        yearLayout.setVisibility(View.GONE);
                        riskLayout.setVisibility(View.VISIBLE);
                        volatilityLayout.setVisibility(View.VISIBLE);
                        performanceDateLayout.setVisibility(View.VISIBLE);
                        columnSide = "right";
                        fundListView = (ListView) rootView.findViewById(R.id.listView);
                        fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab));
                        ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }

            // Kept in fundAdapter for later filtering. applyFilter filters it asynchronously, and
            // its listener calls refreshList once the result is ready, after the rest of this
            // method has run.
            fundAdapter = new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide, isTab);
            fundListView.setAdapter(fundAdapter);
            applyFilter();

            fundListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Selection is read from the row's background colour. The icon's tag must hold
                    // the row's FundItem2, whose selected flag is updated.
                    ImageView simpleImageView = (ImageView) view.findViewById(R.id.selectedIcon);
                    if(getBackgroundColor(view) == ContextCompat.getColor(rootView.getContext(), R.color.colorLightGreen)){
                        view.setBackgroundColor(Color.TRANSPARENT);
                        simpleImageView.setVisibility(View.INVISIBLE);
                        ((FundItem2) simpleImageView.getTag()).setSelected(false);
                    }
                    else {
                        ArrayList selectedItems = new ArrayList();
                        // The count is the stored display set, meaning funds saved earlier, plus
                        // the rows selected now, not counting the row being clicked.
                        AgentTokenPreferenceStore appPreference = new AgentTokenPreferenceStore(rootView.getContext());
                        selectedItems.addAll(appPreference.GetFundCompareDisplaySet());

                            selectedCount = selectedItems.size();

                        for(int i=0;i<funds.size();i++){
                            if(funds.get(i).isSelected()){
                                selectedCount += 1;
                            }
                        }

                        if(selectedCount < maxCompare) {
                            view.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.colorLightGreen));
                            simpleImageView.setVisibility(View.VISIBLE);
                            ((FundItem2) simpleImageView.getTag()).setSelected(true);
                        }else{

                            // Only an alert is shown at the limit; the row stays unselected.
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            View alertLayout = inflater.inflate(R.layout.confirmation_alert_layout, null);

                            TextView text = alertLayout.findViewById(R.id.text);
                            text.setText("You can only compare up to 10 funds.");
                            ImageView image=alertLayout.findViewById(R.id.image);
                            image.setImageResource(R.drawable.warning);

                            SwappedButtonDialogBuilder alertDialogBuilder = new SwappedButtonDialogBuilder(rootView.getContext());
                            alertDialogBuilder.setView(alertLayout);


                            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            alertDialogBuilder.show();
                        }

                    }
                    System.out.println("id  " +id+ "position  "+position+" Item is clicked not touched");
                }
            });

            fundListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Hides Show more when the last row is visible; for example, first row 5, 6
                    // visible and 11 in total. An empty list gives 0 + 0 == 0, so it is hidden
                    // then too.
                    if(firstVisibleItem + visibleItemCount == totalItemCount){
                        showMoreButton.setVisibility(View.INVISIBLE);
                    }else {
                        showMoreButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            LinearLayout layoutNoRecord = (LinearLayout) rootView.findViewById(R.id.layoutNoRecord);
            // Sorts the full list by the current key and binds it. When the pending filter
            // completes, it replaces this with the filtered, sorted rows.
            if(funds != null && funds.size() != 0) {
                sortFunds(sortKey);
                fundListView = (ListView) rootView.findViewById(R.id.listView);
                fundListView.setAdapter(new FundCompareAdapter(getActivity(), rootView.getContext(), funds, columnSide,isTab));
                ((BaseAdapter)fundListView.getAdapter()).notifyDataSetChanged();
                layoutNoRecord.setVisibility(View.GONE);


            }
            else {
                layoutNoRecord.setVisibility(View.VISIBLE);
                // On a phone, the paging buttons are hidden when there is nothing to page.
                if(isTab != "true") {
                    nextButton = (ImageButton) rootView.findViewById(R.id.imageButton_next);
                    previousButton = (ImageButton) rootView.findViewById(R.id.imageButton_previous);

                    nextButton.setVisibility(View.GONE);
                    previousButton.setVisibility(View.GONE);
                }
            }

            // Clearing fundListTask lets a search submit start a new fetch.
            api = null;
            fundListTask = null;

            // Hide progress overlay
            mainActivity.hideProgressOverlay();
        }
    }

    /**
     * Filters fundAdapter by the switch flags: "YES" for Shariah only, "NO" for non-Shariah only,
     * and the text "null" when both or neither are on. It does nothing before the first fetch has
     * built fundAdapter. Each match is decided by the adapter's filter, and the count it reports
     * drives refreshList.
     */
    public void applyFilter(){

        if(fundAdapter!=null) {

            if (shariahOnly && !nonShariahOnly) {
                fundAdapter.getFilter().filter("YES", new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        refreshList(count);
                    }
                });

            } else if (!shariahOnly && nonShariahOnly) {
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
     * Hides the soft keyboard opened for the search field, using that field's window token.
     */
    public void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }
    /**
     * Contract that the host activity must implement, checked in onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
