/*
 * Drives a fund search screen: it loads filter choices for the chosen fund type from the web API,
 * shows them in spinners and switches, and on a search builds a query string, fetches the matching
 * funds and swaps in a listing fragment with the parsed result. onCreateView starts FilterLoadTask
 * through fetchFilterListing, whose reply refills the filter lists and spinners; a selection in
 * the risk spinner then refills the fund category spinner. search and searchByText turn spinner
 * positions into codes through getFilterCode and pass them to fetchFundList, whose FundListTask
 * parses the reply and performs the fragment transaction. Both tasks share MainActivity's progress
 * overlay, the globalFundState store and the riskSpinner field, which is null while no complete
 * filter reply is in place and so blocks searching.
 */
package my.com.calledor.fundproduct.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SecureHttpClient;
import app.daldania.StringUtils;

import models.FilterGroup;
import models.FilterItem;
import models.FundCategory;
import models.FundItem;
import models.FundListOutput;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.helpers.GlobalVariable;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.ubizz.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FundSearchFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the fund type; onCreate reads it back into
     * trustType.
     */
    private static final String ARG_PARAM1 = "unitTrustOrPRS";
    private View rootView;
    private OnFragmentInteractionListener interactionListener;
    private GlobalVariable globalVariable;

    /**
     * Replaced with a fresh list at the start of each task reply; FundListTask fills it with
     * FundItem objects and hands it to FundListOutput.
     */
    private ArrayList fundList = null;
    /**
     * One entry per risk level, each carrying its own list of fund categories; spinner position i
     * maps to riskGroups.get(i).
     */
    private ArrayList<FilterGroup> riskGroups = null;
    /**
     * Holds the categories of the currently selected risk group only; populateFundCategorySpinner
     * rebuilds it on every risk selection.
     */
    private ArrayList<FilterItem> fundCategories = null;
    private ArrayList<FilterItem> foreignExposures = null;
    private ArrayList<FilterItem> shariahFilters = null;
    private ArrayList<FilterItem> distributionFilters = null;
    private ArrayList<FilterItem> topFundFilters = null;
    private ArrayList<FilterItem> performanceFilters = null;
    private ArrayList<FilterItem> volatilityFilters = null;
    private ArrayList<FilterItem> utCategories = null;
    private ArrayList<FilterItem> prsCategories = null;
    /**
     * Set only by populateRiskSpinner and cleared at the start of each filter reply, so a null
     * value means the filter lists are not ready and both search paths return early.
     */
    private Spinner riskSpinner = null;
    private Spinner fundCatSpinner = null;
    private Spinner foreignSpinner = null;
    private Spinner spareSpinner = null;
    private Spinner distributionSpinner = null;
    private Spinner performanceSpinner = null;
    private Spinner volatilitySpinner = null;
    private SwitchCompat freeInsuranceSwitch = null;
    private SwitchCompat shariahSwitch = null;
    private SwitchCompat nonShariahSwitch = null;
    private SwitchCompat epfSwitch = null;
    /**
     * Most recent task of each kind; each request makes a new one, and onDetach checks only these
     * latest instances.
     */
    private FundListTask fundListTask = null;
    private FilterLoadTask filterLoadTask = null;
    private TextView titleView;
    private TextView hiddenTitleView;
    /**
     * Sent to the API as unitTrustOrPRS and shown in the hidden title view; set from the arguments
     * and then from the radio group or the reset button.
     */
    private String trustType;
    /**
     * Written by fetchFundList and read by FundListTask when it builds the listing fragment.
     */
    private String searchMode;
    private IGlobal globalFundState;
    private IAppPreference appPreference;
    /**
     * Query values kept in step with their switches by listeners: "F1" when on, "F0" when off, and
     * "Y"/"N" for EPF.
     */
    private String shariahFilter = "F0";
    private String nonShariahFilter = "F0";
    private String epfFilter = "N";
    private RadioButton utButton;
    private RadioButton prsButton;
    private SearchView searchView;

    /**
     * Device identifier passed with every request made by both tasks.
     */
    private String deviceId;

    public FundSearchFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param unitTrustOrPrs Unit Trust or PRS.
     * @return A new instance of fragment FundSearchFragment.
     */
    public static FundSearchFragment newInstance(String unitTrustOrPrs) {
        // The value goes into the arguments bundle rather than a field, so it is still there when
        // the framework re-creates the fragment through the empty constructor, and onCreate reads
        // it from there.
        FundSearchFragment fragment = new FundSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, unitTrustOrPrs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here because both tasks pass it to fetchForScreen on their background threads.
        deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (getArguments() != null) {
            trustType = getArguments().getString(ARG_PARAM1);
        }

        // Without this the framework would not call onPrepareOptionsMenu, and the back item would
        // stay visible.
        setHasOptionsMenu(true);

        appPreference = new AgentTokenPreferenceStore(getActivity().getBaseContext());
        globalFundState = new GlobalPreferenceStore(getActivity().getBaseContext());
        // Called once per fragment creation, before any filter reply writes its footer and
        // description text into the store.
        globalFundState.CleanPreference();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_fund_search, container, false);
        ((MainActivity) getActivity()).showProgressOverlay();

        // A new store object on the same base context, made before fetchFilterListing so the reply
        // writes through it.
        globalFundState = new GlobalPreferenceStore(getActivity().getBaseContext());
        // The request runs asynchronously and its reply is handled on the main thread after this
        // method has returned, so rootView, assigned above, is in place when the populate methods
        // look up their spinners.
        fetchFilterListing();

        // These views are looked up in the activity layout, not in this fragment's layout, so the
        // host activity must contain them.
        LinearLayout titleLayout = getActivity().findViewById(R.id.titleLayout);
        titleLayout.setVisibility(View.VISIBLE);

        titleView = getActivity().findViewById(R.id.main_title);
        hiddenTitleView = getActivity().findViewById(R.id.hidden_main_title);
        // Mirrors the current fund type; the radio listener and the reset button update it
        // whenever trustType changes.
        hiddenTitleView.setText(trustType);

        Button btnLandAnotherFund = getActivity().findViewById(R.id.btnLandAnotherFund);
        btnLandAnotherFund.setVisibility(View.GONE);

        Button btnCancel = getActivity().findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);

        // This switch has no listener; search reads its state directly when it runs, and text
        // search ignores it.
        freeInsuranceSwitch = rootView.findViewById(R.id.switchFreeInsurance);

        shariahSwitch = rootView.findViewById(R.id.switchShariah);
        // The listener reads buttonView.isChecked(), which matches isChecked; setChecked(false)
        // from the reset button also runs it, putting the value back to "F0".
        shariahSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    shariahFilter = "F1";
                }
                else {
                    shariahFilter = "F0";
                }
            }
        });

        nonShariahSwitch = rootView.findViewById(R.id.switchNonShariah);
        nonShariahSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    nonShariahFilter = "F1";
                }
                else {
                    nonShariahFilter = "F0";
                }
            }
        });

        // Text search and criteria search both send epfFilter, so this switch affects both paths.
        epfSwitch = rootView.findViewById(R.id.switchEPF);
        epfSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    epfFilter = "Y";
                }
                else {
                    epfFilter = "N";
                }
            }
        });

        utButton = rootView.findViewById(R.id.rbUT);
        prsButton = rootView.findViewById(R.id.rbPRS);

        // Requires trustType to have been supplied through the arguments; it is compared with the
        // UnitTrust string resource, and any other value is treated as PRS.
        if (trustType.equals(getString(R.string.UnitTrust)))
        {
            if (getResources().getBoolean(R.bool.isTab)) {
                titleView.setText(getString(R.string.title_app_name) + " (" + getString(R.string.UnitTrust) + ")");
            }
            else {
                titleView.setText(getContext().getResources().getString(R.string.nav_menu_item_fund_ut));
            }
            // The button is checked before the group listener is attached below, so this initial
            // check does not trigger a second filter fetch.
            utButton.setChecked(true);
        }
        else
        {
            if (getResources().getBoolean(R.bool.isTab)) {
                titleView.setText(getString(R.string.title_app_name) + "(" + getString(R.string.PRS) + ")");
            }
            else {
                titleView.setText(getContext().getResources().getString(R.string.nav_menu_item_fund_ut));
            }
            prsButton.setChecked(true);
        }

        RadioGroup fundType = rootView.findViewById(R.id.rbGroupDrawdown);
        // Any change of the checked button sets trustType to the literal "UnitTrust" or "PRS" and
        // reloads the filters for that type; searching is blocked until that reply has been
        // parsed.
        fundType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rbUT, including a cleared group, is treated as PRS.
                if (checkedId == R.id.rbUT)
                {
                    trustType = "UnitTrust";
                    if (!getResources().getBoolean(R.bool.isTab)) {
                        titleView.setText(getContext().getResources().getString(R.string.nav_menu_item_fund_ut));
                    }
                    else {
                        titleView.setText(getString(R.string.title_app_name) + " (" + getString(R.string.UnitTrust) + ")");
                    }
                }
                else
                {
                    trustType = "PRS";
                    if (!getResources().getBoolean(R.bool.isTab)) {
                        titleView.setText(getContext().getResources().getString(R.string.nav_menu_item_fund_ut));
                    }
                    else {
                        titleView.setText(getString(R.string.title_app_name) + " (" + getString(R.string.PRS) + ")");
                    }
                }
                hiddenTitleView.setText(trustType);
                // Starts a new FilterLoadTask; the earlier one is not cancelled, so each reply
                // that arrives is handled in turn.
                fetchFilterListing();
            }
        });

        Button btnSearch = rootView.findViewById(R.id.btnSearch);
        Button btnSearchText = rootView.findViewById(R.id.btnSearchByText);

        Button btnReset = rootView.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If PRS was checked, this change also runs the group listener, which sets the
                // same type and requests filters itself; if UT was already checked, only the steps
                // below run.
                utButton.setChecked(true);
                trustType = "UnitTrust";
                if (getResources().getBoolean(R.bool.isTab)) {
                    titleView.setText(getString(R.string.title_app_name) + " (" + getString(R.string.UnitTrust) + ")");
                }
                else {
                    titleView.setText(getContext().getResources().getString(R.string.nav_menu_item_fund_ut));
                }
                hiddenTitleView.setText(trustType);
                // Reloading the filters rebuilds every spinner adapter, which is how the spinner
                // choices are reset; nothing here sets their positions directly.
                fetchFilterListing();

                // searchView is assigned later in this method, but the click can only happen after
                // onCreateView has returned, by which time it is set.
                searchView.setQuery("", false);
                searchView.clearFocus();
                // Unchecking runs each switch's listener, so shariahFilter and nonShariahFilter go
                // back to "F0" and epfFilter to "N".
                shariahSwitch.setChecked(false);
                nonShariahSwitch.setChecked(false);
                freeInsuranceSwitch.setChecked(false);
                epfSwitch.setChecked(false);
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        btnSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus first hides the keyboard focus on the query field before the
                // request starts.
                searchView.clearFocus();
                searchByText(searchView.getQuery().toString());
            }
        });

        searchView = rootView.findViewById(R.id.FundSearchView);
        // Keeps the query field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                searchView.clearFocus();
                searchByText(newText);
                // Returning true tells SearchView the submit was handled, so it takes no default
                // search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing starts no search; only a submit or the button sends a request.
                return true;
            }
        });

        return rootView;
    }

    /**
     * Text search ignores the spinners. Each filter takes index 0, the first entry of its list,
     * and free insurance is always sent as false. The Shariah, non-Shariah and EPF switches still
     * apply. For "fund_cat" the first entry comes from the currently selected risk group, because
     * fundCategories is rebuilt on every risk selection. Until the last filter reply has been
     * parsed, a tap does nothing.
     */
    private void searchByText(String fundNameOrAbbr) {
        // Uses the same readiness gate as search: while no complete filter reply has been parsed,
        // the tap is ignored.
        if (riskSpinner == null) {
            return;
        }
        String riskLevel = getFilterCode("risk_level", 0);
        String fundCategory = getFilterCode("fund_cat", 0);
        String foreignExposure = getFilterCode("foreign_exposure", 0);
        String dividendPolicy = getFilterCode("regular_distribution", 0);
        String fundPerformance = getFilterCode("fund_performance", 0);
        String volatilityClass = getFilterCode("volatility_class", 0);

        // "ByFund" is passed, but fetchFundList replaces it with "ByCriteria" when the query is
        // empty, so submitting a blank field acts as a criteria search using the first entries.
        fetchFundList(fundNameOrAbbr, riskLevel, fundCategory, foreignExposure, fundPerformance,
                shariahFilter, nonShariahFilter, dividendPolicy, false, volatilityClass, "ByFund", epfFilter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // FilterLoadTask's reply calls setFunds and setSelectedFunds on this field, so it has to
        // be set before that reply is handled.
        globalVariable = ((GlobalVariable)getActivity().getApplicationContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context throws and
        // stops the fragment from being added.
        if (context instanceof OnFragmentInteractionListener) {
            interactionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Requires the host's menu to contain menu_back, since findItem's result is used without a
        // check.
        menu.findItem(R.id.menu_back).setVisible(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference here matches onAttach, which set it.
        interactionListener = null;
        // A task still running stops at its attach check, so the overlay it showed is hidden here.
        if ((filterLoadTask != null && filterLoadTask.getStatus() != AsyncTask.Status.FINISHED)
                || (fundListTask != null && fundListTask.getStatus() != AsyncTask.Status.FINISHED)) {
            ((MainActivity) getActivity()).hideProgressOverlay();
        }
    }

    private void fetchFundList(String fundNameOrAbbr,
                               String riskLevel,
                               String fundCategory,
                               String foreignExposure,
                               String fundAge,
                               String isShariahCompliant,
                               String isNonShariahCompliant,
                               String isRegularDistribution,
                               boolean isFreeInsurance,
                               String volatilityClass,
                               String searchMode,
                               String epf) {

        // Stored for FundListTask, which passes it on to the listing fragment when the reply
        // arrives.
        this.searchMode = searchMode;
        // An empty name always means a criteria search, whatever mode the caller passed.
        if (fundNameOrAbbr.equals("")) {
            this.searchMode = "ByCriteria";
        }
        else {
            // Only the user-typed name is URL-encoded; the other values are codes from the filter
            // reply and the fixed switch values, and they are inserted as they are.
            fundNameOrAbbr = StringUtils.encodeUrl(fundNameOrAbbr);
        }

        String apiUrl = appPreference.GetWebAPIURL();

        String filter = "";

        if (!TextUtils.isEmpty("fundNameOrAbbr={0}&riskLevel={1}&fundCategory={2}&foreignExposure={3}&fundAge={4}&isShariahCompliant={5}" +
                "&isNonShariahCompliant={6}&isRegularDistribution={7}&unitTrustOrPRS={8}&isFreeInsurance={9}&volatility={10}&epf={11}")) {

            // MessageFormat fills the twelve placeholders by index; the boolean comes out as
            // "true" or "false", and the fund performance code is sent under the fundAge key. For
            // a PRS criteria search with free insurance off the tail reads
            // "...&unitTrustOrPRS=PRS&isFreeInsurance=false&volatility=<code>&epf=N".
            filter = MessageFormat.format("fundNameOrAbbr={0}&riskLevel={1}&fundCategory={2}&foreignExposure={3}&fundAge={4}&isShariahCompliant={5}" +
                            "&isNonShariahCompliant={6}&isRegularDistribution={7}&unitTrustOrPRS={8}&isFreeInsurance={9}&volatility={10}&epf={11}",
                    fundNameOrAbbr, riskLevel, fundCategory, foreignExposure, fundAge, isShariahCompliant,
                    isNonShariahCompliant, isRegularDistribution, trustType, isFreeInsurance, volatilityClass, epf);
        }
        else {
            filter = "fundNameOrAbbr={0}&riskLevel={1}&fundCategory={2}&foreignExposure={3}&fundAge={4}&isShariahCompliant={5}" +
                    "&isNonShariahCompliant={6}&isRegularDistribution={7}&unitTrustOrPRS={8}&isFreeInsurance={9}&volatility={10}&epf={11}";
        }
        // Base URL, endpoint path resource and query string are joined as they are, with nothing
        // inserted between them.
        apiUrl += getString(R.string.url_fund_get_filterfundlist) + filter;

        ((MainActivity) getActivity()).showProgressOverlay();

        // An AsyncTask instance can execute only once, so every search makes a new task and the
        // field points to the latest one.
        fundListTask = new FundListTask();
        fundListTask.execute(apiUrl);
    }

    /**
     * Criteria search reads each spinner's selected position. The spinners are set only when
     * FilterLoadTask has parsed a reply, so this depends on the last filter load having completed;
     * until then a tap does nothing.
     */
    private void search() {
        if (riskSpinner == null) {
            return;
        }
        // Each spinner position indexes the list its adapter was built from, so the code sent is
        // the one whose description the user sees selected.
        String riskLevel = getFilterCode("risk_level", riskSpinner.getSelectedItemPosition());
        String fundCategory = getFilterCode("fund_cat", fundCatSpinner.getSelectedItemPosition());
        String foreignExposure = getFilterCode("foreign_exposure", foreignSpinner.getSelectedItemPosition());
        String dividendPolicy = getFilterCode("regular_distribution", distributionSpinner.getSelectedItemPosition());
        String fundPerformance = getFilterCode("fund_performance", performanceSpinner.getSelectedItemPosition());
        String volatilityClass = getFilterCode("volatility_class", volatilitySpinner.getSelectedItemPosition());
        // Free insurance is read from the switch at search time, unlike the other switches, whose
        // values are kept in fields by their listeners.
        boolean isFreeInsurance = freeInsuranceSwitch.isChecked();

        // An empty name makes fetchFundList use "ByCriteria" mode and skip URL-encoding.
        fetchFundList("", riskLevel, fundCategory, foreignExposure, fundPerformance,
                shariahFilter, nonShariahFilter, dividendPolicy, isFreeInsurance,
                volatilityClass, "ByCriteria", epfFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moves focus to the layout root each time the screen resumes, when that root can take
        // focus.
        rootView.requestFocus();
    }

    /**
     * Contract that onAttach requires the host activity to implement.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Fetches the filter listing for the current fund type, then on the main thread parses it into
     * the filter lists, stores footer texts and category lists in shared state, and fills the
     * spinners.
     */
    public class FilterLoadTask extends AsyncTask<String, Void, Integer> {

        /**
         * Written on the background thread and read in onPostExecute; AsyncTask makes the result
         * of doInBackground visible there.
         */
        String response = "";
        SecureHttpClient apiClient = new SecureHttpClient();

        @Override
        protected Integer doInBackground(String... params) {

            String apiUrl = params[0];

            // getClass() here is the task's own class, so its name is what identifies the caller
            // to fetchForScreen.
            response = apiClient.fetchForScreen(apiUrl, getContext(), getClass().getName(), deviceId);

            // The status recorded by the client for this request goes to onPostExecute, which
            // passes it to the activity's error dialog.
            return apiClient.responseCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            // A reply that arrives after the fragment was detached is dropped; onDetach has
            // already hidden the overlay in that case.
            if (getContext() == null) {
                return;
            }

            ((MainActivity) getActivity()).showErrorDialog(statusCode, apiClient.errorMessage);
            fundList = new ArrayList<>();
            // Searching stays off until this reply has filled the spinners again, so a failed
            // reload never sends the earlier type's codes or reads half-filled lists.
            riskSpinner = null;
            JSONObject jObject;

            // On a null or empty body nothing is parsed: the lists keep their old contents,
            // riskSpinner stays null so searching stays off, and only the overlay is hidden.
            if (response != null && response.length() > 0) {
                try {
                    jObject = new JSONObject(response);
                    // All eight arrays are read before anything is written, so a missing array key
                    // throws JSONException before the store or any list is touched.
                    JSONArray riskArray = jObject.getJSONArray("RiskCategoryFilter");

                    JSONArray exposureArray = jObject.getJSONArray("FundExposureFilter");
                    JSONArray shariahArray = jObject.getJSONArray("FundShariahFilters");
                    JSONArray distributionArray = jObject.getJSONArray("DistributionPolicyFilters");
                    JSONArray performanceArray = jObject.getJSONArray("FundPerformanceFilters");
                    JSONArray volatilityArray = jObject.getJSONArray("VolatilityClassFilters");
                    JSONArray utCategoryArray = jObject.getJSONArray("UTFundCategoryFilter");
                    JSONArray prsCategoryArray = jObject.getJSONArray("PRSFundCategoryFilter");

                    // These four strings are stored one by one, so if a later key is missing the
                    // earlier ones have already been written when the exception is caught.
                    globalFundState.setScreenFooter(jObject.getString("ScreenFooter"));
                    globalFundState.setInvestmentSimulatorFootNote(jObject.getString("InvestmentSimulatorFootNote"));
                    globalFundState.setLipperDescription(jObject.getString("LipperDescription"));
                    globalFundState.setSalesCharge(jObject.getString("SalesCharge"));

                    // Every list is replaced rather than cleared; if parsing fails part way, some
                    // lists hold partial data, but riskSpinner stays null and neither search path
                    // reads them.
                    riskGroups = new ArrayList<>();
                    fundCategories = new ArrayList<>();
                    foreignExposures = new ArrayList<>();
                    shariahFilters = new ArrayList<>();
                    distributionFilters = new ArrayList<>();
                    performanceFilters = new ArrayList<>();
                    volatilityFilters = new ArrayList<>();
                    utCategories = new ArrayList<>();
                    prsCategories = new ArrayList<>();

                    for (int i = 0; i < riskArray.length(); i++) {
                        JSONObject jRiskDetailObj = riskArray.getJSONObject(i);
                        FilterItem riskItemDetail;
                        // Each risk group carries its own nested category array, which becomes
                        // that group's category list; the risk spinner's listener later shows it.
                        JSONArray fundCategoryArraySub = jRiskDetailObj.getJSONArray("FundCategoryFilter");
                        ArrayList<FilterItem> fundCategoriesSub = new ArrayList<>();
                        FilterGroup filterGroup = new FilterGroup();

                        filterGroup.setCode(jRiskDetailObj.getString("Code"));
                        filterGroup.setDescription(jRiskDetailObj.getString("Description"));

                        for (int j = 0; j < fundCategoryArraySub.length(); j++) {
                            JSONObject jRiskFundCatObj = fundCategoryArraySub.getJSONObject(j);
                            riskItemDetail = new FilterItem();

                            riskItemDetail.setCode(jRiskFundCatObj.getString("Code"));
                            riskItemDetail.setDescription(jRiskFundCatObj.getString("Description"));

                            fundCategoriesSub.add(riskItemDetail);
                        }

                        filterGroup.setCategories(fundCategoriesSub);
                        riskGroups.add(filterGroup);
                    }

                    for (int i = 0; i < exposureArray.length(); i++) {
                        JSONObject jExposureDetailObj = exposureArray.getJSONObject(i);
                        FilterItem fundExposureItemDetail = new FilterItem();

                        fundExposureItemDetail.setCode(jExposureDetailObj.getString("Code"));
                        fundExposureItemDetail.setDescription(jExposureDetailObj.getString("Description"));
                        foreignExposures.add(fundExposureItemDetail);
                    }

                    for (int i = 0; i < shariahArray.length(); i++) {
                        JSONObject jShariahDetailObj = shariahArray.getJSONObject(i);
                        FilterItem fundShariahItemDetail = new FilterItem();

                        fundShariahItemDetail.setCode(jShariahDetailObj.getString("Code"));
                        fundShariahItemDetail.setDescription(jShariahDetailObj.getString("Description"));
                        shariahFilters.add(fundShariahItemDetail);
                    }

                    for (int i = 0; i < distributionArray.length(); i++) {
                        JSONObject jDistributionPolicyDetailObj = distributionArray.getJSONObject(i);
                        FilterItem fundDistributionItemDetail = new FilterItem();

                        fundDistributionItemDetail.setCode(jDistributionPolicyDetailObj.getString("Code"));
                        fundDistributionItemDetail.setDescription(jDistributionPolicyDetailObj.getString("Description"));
                        distributionFilters.add(fundDistributionItemDetail);
                    }

                    for (int i = 0; i < performanceArray.length(); i++) {
                        JSONObject jFundPerformanceDetailObj = performanceArray.getJSONObject(i);
                        FilterItem fundPerformanceItemDetail = new FilterItem();

                        fundPerformanceItemDetail.setCode(jFundPerformanceDetailObj.getString("Code"));
                        fundPerformanceItemDetail.setDescription(jFundPerformanceDetailObj.getString("Description"));
                        performanceFilters.add(fundPerformanceItemDetail);
                    }

                    for (int i = 0; i < volatilityArray.length(); i++) {
                        JSONObject jVolatilityClassDetailObj = volatilityArray.getJSONObject(i);
                        FilterItem volatilityItemDetail = new FilterItem();

                        volatilityItemDetail.setCode(jVolatilityClassDetailObj.getString("Code"));
                        volatilityItemDetail.setDescription(jVolatilityClassDetailObj.getString("Description"));
                        volatilityFilters.add(volatilityItemDetail);
                    }

                    List<FundCategory> utFundCategories = new ArrayList<FundCategory>();

                    // Each UT category is kept twice: as a FilterItem for this screen and as a
                    // FundCategory for the list handed to globalVariable.
                    for (int i = 0; i < utCategoryArray.length(); i++) {
                        JSONObject jUTCategoryDetailObj = utCategoryArray.getJSONObject(i);
                        FilterItem utCategoryItemDetail = new FilterItem();

                        utCategoryItemDetail.setCode(jUTCategoryDetailObj.getString("Code"));
                        utCategoryItemDetail.setDescription(jUTCategoryDetailObj.getString("Description"));
                        utCategories.add(utCategoryItemDetail);

                        FundCategory fundCategory = new FundCategory();

                        fundCategory.setCode(jUTCategoryDetailObj.getString("Code"));
                        fundCategory.setDescription(jUTCategoryDetailObj.getString("Description"));
                        utFundCategories.add(fundCategory);
                    }

                    List<FundCategory> prsFundCategories = new ArrayList<FundCategory>();

                    // PRS categories get the same double treatment as the UT ones above.
                    for (int i = 0; i < prsCategoryArray.length(); i++) {
                        JSONObject jPRSCategoryDetailObj = prsCategoryArray.getJSONObject(i);
                        FilterItem prsCategoryItemDetail = new FilterItem();

                        prsCategoryItemDetail.setCode(jPRSCategoryDetailObj.getString("Code"));
                        prsCategoryItemDetail.setDescription(jPRSCategoryDetailObj.getString("Description"));
                        prsCategories.add(prsCategoryItemDetail);

                        FundCategory prsFundCategory = new FundCategory();

                        prsFundCategory.setCode(jPRSCategoryDetailObj.getString("Code"));
                        prsFundCategory.setDescription(jPRSCategoryDetailObj.getString("Description"));
                        prsFundCategories.add(prsFundCategory);
                    }

                    // The UT category list goes to setFunds and the PRS list to setSelectedFunds.
                    globalVariable.setFunds(utFundCategories);
                    globalVariable.setSelectedFunds(prsFundCategories);

                    // Populating the risk spinner sets riskSpinner again and so re-enables
                    // searching; the fund category spinner is not filled here but by the risk
                    // spinner's selection listener.
                    populateRiskSpinner();
                    populateForeignExposureSpinner();
                    populateDistributionSpinner();
                    populatePerformanceSpinner();
                    populateVolatilitySpinner();

                } catch (JSONException e) {
                    ((MainActivity) getActivity()).showErrorDialog(0, e.getMessage());
                }
            }

            ((MainActivity) getActivity()).hideProgressOverlay();
        }
    }

    /**
     * Shows the risk descriptions in list order, so spinner position i and riskGroups index i
     * refer to the same group; getFilterCode depends on that match.
     */
    private void populateRiskSpinner() {
        riskSpinner = rootView.findViewById(R.id.SpinnerRiskLevel);
        List<String> spinnerArray =  new ArrayList<>();

        for (int i = 0; i < riskGroups.size(); i++) {
            spinnerArray.add(riskGroups.get(i).getDescription());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity().getApplicationContext(), R.layout.spinner_item_text, spinnerArray);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        riskSpinner.setAdapter(adapter);

        // The fund category choices depend on the selected risk level
        riskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position picks the group, e.g. choosing the third entry (i = 2) loads
                // riskGroups.get(2)'s categories into the fund category spinner and into
                // fundCategories.
                ArrayList<FilterItem> categories = riskGroups.get(i).getCategories();
                populateFundCategorySpinner(categories);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Rebuilds both fundCategories and the category spinner from one risk group, keeping spinner
     * positions and list indexes aligned for getFilterCode.
     */
    private void populateFundCategorySpinner(ArrayList<FilterItem> categories) {
        fundCatSpinner = rootView.findViewById(R.id.SpinnerFundCat);
        // A new list holding the same items, so later changes to fundCategories do not alter the
        // group's own list.
        fundCategories = new ArrayList<>(categories);
        List<String> spinnerArray =  new ArrayList<>();

        for (int i = 0; i < fundCategories.size(); i++) {
            spinnerArray.add(fundCategories.get(i).getDescription());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity().getApplicationContext(), R.layout.spinner_item_text, spinnerArray);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        fundCatSpinner.setAdapter(adapter);
    }

    /**
     * The next three methods follow the same pattern: descriptions in list order, so the spinner
     * position is the list index that getFilterCode reads.
     */
    private void populateForeignExposureSpinner() {
        foreignSpinner = rootView.findViewById(R.id.SpinnerForeignExposure);
        List<String> spinnerArray = new ArrayList<>();

        for (int i = 0; i < foreignExposures.size(); i++) {
            spinnerArray.add(foreignExposures.get(i).getDescription());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity().getApplicationContext(), R.layout.spinner_item_text, spinnerArray);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        foreignSpinner.setAdapter(adapter);
    }

    private void populateDistributionSpinner() {
        distributionSpinner = rootView.findViewById(R.id.SpinnerRegularDistribution);
        List<String> spinnerArray = new ArrayList<>();

        for (int i = 0; i < distributionFilters.size(); i++) {
            spinnerArray.add(distributionFilters.get(i).getDescription());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity().getApplicationContext(), R.layout.spinner_item_text, spinnerArray);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        distributionSpinner.setAdapter(adapter);
    }

    private void populatePerformanceSpinner() {
        performanceSpinner = rootView.findViewById(R.id.SpinnerFundPerformance);
        List<String> spinnerArray = new ArrayList<>();

        for (int i = 0; i < performanceFilters.size(); i++) {
            spinnerArray.add(performanceFilters.get(i).getDescription());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity().getApplicationContext(), R.layout.spinner_item_text, spinnerArray);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        performanceSpinner.setAdapter(adapter);
    }

    private void populateVolatilitySpinner() {
        volatilitySpinner = rootView.findViewById(R.id.SpinnerVolatilityClass);
        List<String> spinnerArray = new ArrayList<>();

        for (int i = 0; i < volatilityFilters.size(); i++) {
            spinnerArray.add(volatilityFilters.get(i).getDescription());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity().getApplicationContext(), R.layout.spinner_item_text, spinnerArray);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        volatilitySpinner.setAdapter(adapter);
    }

    /**
     * Requests the filter listing for the current trustType; called on first view creation, on
     * each fund type change and on reset.
     */
    private void fetchFilterListing() {
        String api_url = appPreference.GetWebAPIURL();

        String formatString = "";

        if (!TextUtils.isEmpty("unitTrustOrPRS={0}")) {
            // Fills the only placeholder with the fund type, e.g. "unitTrustOrPRS=PRS";
            // MessageFormat writes a null value as the text "null".
            formatString = MessageFormat.format("unitTrustOrPRS={0}", trustType);
        }
        else {
            formatString = "unitTrustOrPRS={0}";
        }

        // Base URL, endpoint path resource and query string are joined as they are, as in
        // fetchFundList.
        api_url += getString(R.string.url_get_filter_fund_listing_screen) + formatString;

        ((MainActivity) getActivity()).showProgressOverlay();

        // A fresh task for each call, since an AsyncTask instance can execute only once; onDetach
        // checks this latest one.
        filterLoadTask = new FilterLoadTask();
        filterLoadTask.execute(api_url);
    }

    /**
     * Fetches the filtered fund list and, after a successful parse, opens the listing fragment
     * with the result; failures leave the user on this screen.
     */
    public class FundListTask extends AsyncTask<String, Void, Integer> {

        String response = "";
        SecureHttpClient apiClient = new SecureHttpClient();

        @Override
        protected Integer doInBackground(String... params) {

            String apiUrl = params[0];

            // Same client call as FilterLoadTask, identified by this task's own class name.
            response = apiClient.fetchForScreen(apiUrl, getContext(), getClass().getName(), deviceId);

            return apiClient.responseCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            // As in FilterLoadTask, a reply that arrives after the fragment was detached is
            // dropped.
            if (getContext() == null) {
                return;
            }

            ((MainActivity) getActivity()).showErrorDialog(statusCode, apiClient.errorMessage);
            // The list is replaced before parsing, so a failed reply never carries over funds from
            // an earlier search.
            fundList = new ArrayList<>();
            JSONObject jObject;

            if (response != null && response.length() > 0) {
                try {
                    FundListOutput fundListOutput = new FundListOutput();

                    jObject = new JSONObject(response);
                    // Every key read below must be present with exactly these spellings, including
                    // "FundCategoy"; one missing key throws and aborts the whole reply, so no
                    // listing fragment is opened.
                    JSONArray jArray = jObject.getJSONArray("FundListItems");

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject propObj = jArray.getJSONObject(i);
                        FundItem props = new FundItem();

                        props.setFundCode(propObj.getString("FundCode"));
                        props.setFundShortDesc(propObj.getString("FundShortDesc"));
                        props.setFundAbbreviation(propObj.getString("FundAbbreviation"));
                        props.setRisk(propObj.getString("Risk"));
                        props.setVolatilityFactorFvf(propObj.getString("VolatilityFactorFVF"));
                        props.setPerformanceDate(propObj.getString("PerformanceDate"));
                        props.setAnnualisedReturn1y(propObj.getString("AnnualisedReturn_1Y"));
                        props.setAnnualisedReturn3y(propObj.getString("AnnualisedReturn_3Y"));
                        props.setAnnualisedReturn5y(propObj.getString("AnnualisedReturn_5Y"));
                        props.setAnnualisedReturn10y(propObj.getString("AnnualisedReturn_10Y"));
                        props.setShariahCompliant(propObj.getString("ShariahCompliant"));
                        props.setVolatilityFactorFvcShortEn(propObj.getString("VolatilityFactorFVC_SHORT_EN"));
                        props.setDistributionPolicy(propObj.getString("DistributionPolicy"));
                        props.setFundSize(propObj.getString("FundSize"));
                        props.setSinceInception(propObj.getString("SinceInception"));
                        props.setFundCategory(propObj.getString("FundCategoy"));
                        props.setFundCategoryName(propObj.getString("FundCategoyName"));
                        props.setRiskCategory(propObj.getString("RiskCategory"));
                        props.setMmRiskLevel(propObj.getString("MMRiskLevel"));
                        props.setMmFundCategory(propObj.getString("MMFundCategory"));
                        fundList.add(props);
                    }

                    fundListOutput.setFunds(fundList);
                    fundListOutput.setNote1(jObject.getString("Note1"));
                    fundListOutput.setNote2(jObject.getString("Note2"));
                    fundListOutput.setNote3(jObject.getString("Note3"));
                    fundListOutput.setNote4(jObject.getString("Note4"));
                    fundListOutput.setFilterDescription(jObject.getString("FilterDescription"));
                    // These three values are read with getInt, so a non-numeric value throws
                    // JSONException like a missing key.
                    fundListOutput.setFilterIndex(jObject.getInt("FilterIndex"));
                    fundListOutput.setFilterFundIndex(jObject.getInt("FilterFundIndex"));
                    fundListOutput.setTopPerformanceFund(jObject.getInt("TopPerformanceFund"));
                    fundListOutput.setChartFooter1(jObject.getString("ChartFooter1"));
                    fundListOutput.setHistoricalInformationNotAvailable(jObject.getString("HistoricalInformationNotAvailable"));

                    // The notes, chart footer and history text are also written into the shared
                    // store, not only into the output object.
                    globalFundState.setNote1(fundListOutput.getNote1());
                    globalFundState.setNote2(fundListOutput.getNote2());
                    globalFundState.setNote3(fundListOutput.getNote3());
                    globalFundState.setNote4(fundListOutput.getNote4());
                    globalFundState.setChartFooter1(fundListOutput.getChartFooter1());
                    globalFundState.setHistoricalInformationNotAvailable(fundListOutput.getHistoricalInformationNotAvailable());

                    // A new list for each reply, filled from the reply's own top-fund filter
                    // array.
                    topFundFilters = new ArrayList<>();
                    JSONArray jArrayTopFilters = jObject.getJSONArray("TopFundFilters");

                    for (int i = 0; i < jArrayTopFilters.length(); i++) {
                        JSONObject propObj = jArrayTopFilters.getJSONObject(i);
                        FilterItem props = new FilterItem();

                        props.setCode(propObj.getString("Code"));
                        props.setDescription(propObj.getString("Description"));
                        topFundFilters.add(props);
                    }

                    fundListOutput.setTopFundFilters(topFundFilters);

                    FundAnalyzeListingFragment fundListing =
                            FundAnalyzeListingFragment.newInstance(fundListOutput, searchMode);
                    FragmentTransaction transaction =
                            getFragmentManager().beginTransaction();

                    // Replaces whatever is in the frame container, and the back-stack entry lets
                    // the back button pop this transaction and return to the search screen.
                    transaction.replace(R.id.frame, fundListing);
                    transaction.addToBackStack("FundAnalyzeListingFragment");
                    transaction.commit();

                } catch (JSONException e) {
                    ((MainActivity) getActivity()).showErrorDialog(0, e.getMessage());
                }
            }
            ((MainActivity) getActivity()).hideProgressOverlay();
        }
    }

    /**
     * Maps a filter name to its list and returns the code of the item at index, e.g.
     * ("risk_level", 1) gives riskGroups.get(1).getCode(). An unknown name returns an empty
     * string; an index outside the list makes ArrayList throw, so callers must pass positions from
     * the matching spinner.
     */
    private String getFilterCode(String filterName, int index) {
        switch (filterName) {
            case "risk_level":
                return riskGroups.get(index).getCode();
            case "fund_cat":
                return fundCategories.get(index).getCode();
            case "foreign_exposure":
                return foreignExposures.get(index).getCode();
            case "shariah_compliant":
                return shariahFilters.get(index).getCode();
            case "regular_distribution":
                return distributionFilters.get(index).getCode();
            case "fund_performance":
                return performanceFilters.get(index).getCode();
            case "volatility_class":
                return volatilityFilters.get(index).getCode();
            default:
                return "";
        }
    }
}
