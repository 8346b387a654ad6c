/*
 * Shows the overview tab for one fund. onCreate reads the selected fund's code, names, category
 * and footer from GlobalPreferenceStore. onCreateView then sets up the host activity's title bar,
 * ties the show-more button to the scroll position and starts FundDetailLoadTask with a detail URL
 * for either UnitTrust or PRS. The task fetches in the background, then parses the JSON into
 * fundDetail, writes several fields back to GlobalPreferenceStore and calls displayFundDetails to
 * fill the text views. The progress overlay shown before the fetch is hidden by onPostExecute, or
 * by onDetach if the task has not finished, and the host must be a MainActivity that implements
 * OnFragmentInteractionListener.
 */
package my.com.calledor.fundproduct.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.fund.model.FundDetail;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SecureHttpClient;
import app.daldania.StringValidator;
import app.daldania.TabHeaderFragment;

import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.ubizz.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FundOverviewFragment extends Fragment {
    /**
     * Set to the host in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;
    /**
     * The running detail fetch. onDetach checks its status to decide whether the overlay still
     * needs hiding, and onPostExecute sets it back to null once the result is handled.
     */
    private FundDetailLoadTask detailTask = null;
    /**
     * Built fresh in onPostExecute and read by displayFundDetails, so displayFundDetails can only
     * run after a parse has assigned it.
     */
    private FundDetail fundDetail = null;
    /**
     * The device's ANDROID_ID, read in onCreate and passed to fetchForScreen with every request.
     */
    private String deviceId;

    /**
     * Only fundCode goes into the request URL; abbreviation, name and category are used just for
     * the heading text.
     */
    private String fundCode;
    private String fundAbbr;
    private String fundName;
    private String fundCategoryName;
    /**
     * Read from the "arg_param_array" argument, or left null when no arguments were set; passed to
     * TabHeaderFragment.setupTabHeaders after each load.
     */
    private String[] paramArray;

    /**
     * The inflated layout. It is used from the background thread only to obtain a Context, and
     * from the main thread for all view lookups.
     */
    private View rootView;
    private IGlobal globalData;
    private IAppPreference appPreference;
    /**
     * Footer text copied from the preference store in onCreate and shown unchanged.
     */
    private String screenFooter;

    private ScrollView scrollView;
    private Button showMoreButton=null;

    public FundOverviewFragment() {
        // Required empty public constructor
    }

    /**
     * Stores paramArray under "arg_param_array", the key onCreate reads back. The fund itself is
     * not passed here; it comes from GlobalPreferenceStore.
     */
    public static FundOverviewFragment newInstance(String[] paramArray) {
        FundOverviewFragment fragment = new FundOverviewFragment();
        Bundle args = new Bundle();
        args.putStringArray("arg_param_array", paramArray);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener interface raises a RuntimeException naming the host, so
        // attaching fails immediately.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() is non-null here because onCreate runs after onAttach.
        deviceId = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (getArguments() != null) {
            paramArray = getArguments().getStringArray("arg_param_array");
        }

        // The fund selection comes from the shared store, not from the arguments, and is read once
        // per onCreate, so a later onCreateView reuses these values.
        globalData = new GlobalPreferenceStore(getActivity().getBaseContext());
        fundCode = globalData.getFundCode();
        fundAbbr = globalData.getFundAbbr();
        fundName = globalData.getFundName();
        fundCategoryName = globalData.getFundCategoyName();
        screenFooter = globalData.getScreenFooter();

        // Supplies the base web API URL that onCreateView prefixes to the detail path.
        appPreference = new AgentTokenPreferenceStore(this.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String fundDetailURL = "";

        // Passing false leaves attaching the view to the fragment manager.
        rootView = inflater.inflate(R.layout.fragment_fund_overview, container, false);

        TextView hiddenMainTitle = getActivity()
                .findViewById(R.id.hidden_main_title);
        String productType = hiddenMainTitle.getText().toString();

        // Restore action bar
        LinearLayout titleLayout = getActivity().findViewById(R.id.titleLayout);
        // These title-bar views belong to the activity, so the visibility set here persists after
        // this fragment goes. GlossaryFragment, for one, hides the land-another-fund button again.
        titleLayout.setVisibility(View.VISIBLE);
        final TextView mainTitle = getActivity()
                .findViewById(R.id.main_title);

        final Button landAnotherFundButton = getActivity()
                .findViewById(R.id.btnLandAnotherFund);
        landAnotherFundButton.setVisibility(View.VISIBLE);

        Button cancelButton = getActivity()
                .findViewById(R.id.btnCancel);
        cancelButton.setVisibility(View.GONE);

        // Show more button: hidden once the bottom of the scroll view is reached
        showMoreButton = rootView.findViewById(R.id.btnShowmore);
        scrollView = rootView.findViewById(R.id.svfundoverview);
        // The listener runs on every scroll change of this tree and recomputes whether the end of
        // the content is visible.
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                if(scrollView!=null) {
                    View view = scrollView.getChildAt(0);

                    // The content's end is on screen when the child's bottom is no greater than
                    // the height plus the scroll offset. Example: bottom 2000, height 800 and
                    // scrollY 1200 gives 2000 <= 2000, so the button hides; at scrollY 1199 it
                    // shows.
                    if (view.getBottom() <= (scrollView.getHeight() + scrollView.getScrollY())) {
                        // INVISIBLE rather than GONE keeps the button's space in the layout, so
                        // hiding it does not shift the content.
                        showMoreButton.setVisibility(Button.INVISIBLE);
                    } else {
                        showMoreButton.setVisibility(Button.VISIBLE);
                    }
                }
            }
        });

        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumping to the bottom changes the scroll position, which fires the listener
                // above and hides the button.
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        // Any title text other than the UnitTrust string, including an empty one, takes the PRS
        // branch.
        if (hiddenMainTitle.getText().equals(getString(R.string.UnitTrust))) {
            // Example: with fundCode "ABC" the URL ends in
            // "unitTrustOrPRS=UnitTrust&fundCode=ABC", after the base URL and the
            // url_fund_get_detail path.
            fundDetailURL = appPreference.GetWebAPIURL() + getString(R.string.url_fund_get_detail) + "unitTrustOrPRS=UnitTrust&fundCode=" + fundCode;

            // The isTab resource boolean picks a tablet title of the app name with the product
            // type in parentheses, or a shorter menu label on phones.
            if(getResources().getBoolean(R.bool.isTab)) {
                mainTitle.setText(getString(R.string.title_app_name) + " (" + getString(R.string.UnitTrust) + ")");
            }
            else {
                mainTitle.setText(getString(R.string.nav_menu_item_fund_ut));
            }
        } else {
            fundDetailURL = appPreference.GetWebAPIURL() + getString(R.string.url_fund_get_detail) + "unitTrustOrPRS=PRS&fundCode=" + fundCode;

            if(getResources().getBoolean(R.bool.isTab)) {
                mainTitle.setText(getString(R.string.title_app_name) + " (" + getString(R.string.PRS) + ")");
            }
            else {
                mainTitle.setText(getString(R.string.nav_menu_item_fund_ut));
            }
        }

        TextView titleFundName = rootView
                .findViewById(R.id.titleFundName);
        // Example: category "Equity", name "Growth Fund" and abbreviation "GF" give "Equity -
        // Growth Fund (GF)".
        titleFundName.setText(fundCategoryName + " - " + fundName + " (" + fundAbbr + ")");

        // Colour the overview tab
        LinearLayout overviewTabHeader = rootView.findViewById(R.id.TabHeaderOverview);
        // Highlights the overview tab in red with white text; the call to setupTabHeaders after
        // loading works on the same rootView.
        overviewTabHeader.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.colorRed));
        TextView textHeaderOverview = rootView.findViewById(R.id.textHeaderOverview);
        textHeaderOverview.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorWhite));

        TextView footerTextView = rootView.findViewById(R.id.txtscreenfooter);
        footerTextView.setText(screenFooter);

        ((MainActivity)getActivity()).showProgressOverlay();
        // The overlay shown above is hidden at the end of onPostExecute, after its attach check,
        // or in onDetach if the fragment is detached while the task still runs.
        detailTask = new FundDetailLoadTask();
        // Started after the overlay is shown, so the overlay is already up before any result can
        // arrive.
        detailTask.execute(fundDetailURL);
        return rootView;
    }

    @Override
    public void onDetach() {
        // If the task has not finished, onPostExecute will later see a null context and return
        // before hiding the overlay, so it is hidden here instead.
        super.onDetach();
        listener = null;
        if (detailTask != null && detailTask.getStatus() != AsyncTask.Status.FINISHED)
            ((MainActivity)getActivity()).hideProgressOverlay();
    }

    /**
     * Inner, non-static task: it reads the fragment's rootView, deviceId and paramArray, and
     * writes fundDetail and detailTask.
     */
    public class FundDetailLoadTask extends AsyncTask<String, Void, Integer> {
        /**
         * After the fetch it holds responseCode and errorMessage, which the main-thread half
         * reads.
         */
        SecureHttpClient apiClient = new SecureHttpClient();
        String responseString = "";

        @Override
        protected Integer doInBackground(String... params) {
            final String url = params[0];
            // Runs on the background thread and passes the task's class name and the device ID
            // with the URL; the returned body is kept for onPostExecute.
            responseString = apiClient.fetchForScreen(url, rootView.getContext(), this.getClass().getName(), deviceId);
            // This code becomes errorCode in onPostExecute.
            return apiClient.responseCode;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {

            // Stop if the fragment is no longer attached
            if (getContext() == null)
                return;

            ((MainActivity)getActivity()).showErrorDialog(errorCode, apiClient.errorMessage);

            JSONObject fundDetailJSONObject;
            // Falls back to "-" when no volatility factor is returned; the combined value is what
            // gets saved to the store.
            String volatilityFactor = "";

            // A null or empty body skips parsing, but the tab headers are still set up and the
            // overlay is still hidden below.
            if (responseString != null && responseString.length() > 0) {
                try {
                    // getString throws JSONException when a key is absent, so one missing key
                    // stops the parse. The fields set before it stay in fundDetail, and the store
                    // writes and displayFundDetails are skipped.
                    fundDetailJSONObject = new JSONObject(responseString);

                    fundDetail = new FundDetail();

                    fundDetail.setFundCode(fundDetailJSONObject.getString("FundCode"));
                    fundDetail.setFundAbbreviation(fundDetailJSONObject.getString("FundAbbreviation"));
                    fundDetail.setFundShortDesc(fundDetailJSONObject.getString("FundShortDesc"));
                    fundDetail.setFundSize(fundDetailJSONObject.getString("FundSize"));
                    fundDetail.setNav(fundDetailJSONObject.getString("NAV"));
                    fundDetail.setNavDate(fundDetailJSONObject.getString("NAVDate"));
                    fundDetail.setServiceCharge(fundDetailJSONObject.getString("ServiceCharge"));
                    fundDetail.setRisk(fundDetailJSONObject.getString("Risk"));
                    fundDetail.setRiskCategory(fundDetailJSONObject.getString("RiskCategory"));
                    fundDetail.setDistributionPolicy(fundDetailJSONObject.getString("DistributionPolicy"));
                    fundDetail.setLaunchDate(fundDetailJSONObject.getString("LaunchDate"));
                    fundDetail.setVolatilityFactor(fundDetailJSONObject.getString("VolatilityFactorFVF"));
                    fundDetail.setVolatilityClass(fundDetailJSONObject.getString("VolatilityFactorFVC_SHORT_EN"));
                    fundDetail.setFinancialYearEnd(fundDetailJSONObject.getString("FinancialYearEnd"));
                    fundDetail.setForeignExposure(fundDetailJSONObject.getString("ForeignExposure"));
                    fundDetail.setShariahCompliant(fundDetailJSONObject.getString("ShariahCompliant"));
                    fundDetail.setReturn1Year(fundDetailJSONObject.getString("RETURN_1YR"));
                    fundDetail.setReturn3Year(fundDetailJSONObject.getString("RETURN_3YR"));
                    fundDetail.setReturn5Year(fundDetailJSONObject.getString("RETURN_5YR"));
                    fundDetail.setReturn10Year(fundDetailJSONObject.getString("RETURN_10YR"));
                    fundDetail.setReturnSinceInception(fundDetailJSONObject.getString("RETURN_SI"));
                    fundDetail.setAnnualReturn1Year(fundDetailJSONObject.getString("ANNUAL_1YR"));
                    fundDetail.setAnnualReturn3Year(fundDetailJSONObject.getString("ANNUAL_3YR"));
                    fundDetail.setAnnualReturn5Year(fundDetailJSONObject.getString("ANNUAL_5YR"));
                    fundDetail.setAnnualReturn10Year(fundDetailJSONObject.getString("ANNUAL_10YR"));
                    fundDetail.setAnnualReturnSinceInception(fundDetailJSONObject.getString("ANNUAL_SI"));
                    fundDetail.setIndexShortDisplayName(fundDetailJSONObject.getString("IndexShortDisplayName"));
                    fundDetail.setIndexFullDesc(fundDetailJSONObject.getString("IndexFullDesc"));
                    fundDetail.setFundCategoryName(fundDetailJSONObject.getString("FundCategoyName"));
                    fundDetail.setFundPerformanceHeader(fundDetailJSONObject.getString("Fund_Performance_Header"));
                    fundDetail.setNote1(fundDetailJSONObject.getString("Note1"));
                    fundDetail.setNote2(fundDetailJSONObject.getString("Note2"));
                    fundDetail.setVolatilityDateDescription(fundDetailJSONObject.getString("VolatilityDateDescription"));
                    fundDetail.setCurrentFundSizeDateDescription(fundDetailJSONObject.getString("CurrentFundSizeDateDescription"));
                    fundDetail.setRebrandName(fundDetailJSONObject.getString("RebrandName"));
                    fundDetail.setRebrandDescription(fundDetailJSONObject.getString("RebrandDescription"));
                    fundDetail.setIndicesDisclosure(fundDetailJSONObject.getString("IndicesDisclosure"));
                    fundDetail.setFreeInsurance(fundDetailJSONObject.getString("FREE_INSURANCE"));
                    fundDetail.setSalesCharge(fundDetailJSONObject.getString("SalesCharge"));

                    // Example: factor "12.5" with class "High" gives "12.5(High)"; an empty factor
                    // gives "-".
                    if (StringValidator.isNotEmpty(fundDetail.getVolatilityFactor())) {
                        volatilityFactor = fundDetail.getVolatilityFactor() + "(" + fundDetail.getVolatilityClass() + ")";
                    } else {
                        volatilityFactor = "-";
                    }

                    // Writes this fund's risk, volatility, Shariah, index, rebrand, disclosure and
                    // sales-charge values into the shared store, so later reads of the store
                    // return them.
                    globalData = new GlobalPreferenceStore(getActivity().getBaseContext());
                    globalData.setRisk(fundDetail.getRisk());
                    globalData.setRiskCategory(fundDetail.getRiskCategory());
                    globalData.setVolatilityFactor(volatilityFactor);
                    globalData.setShariahCompliant(fundDetail.getShariahCompliant());
                    //IndexFullDesc
                    globalData.SetIndexFullDesc(fundDetail.getIndexFullDesc());
                    // Rebrand Name/Desc
                    globalData.SetRebrandName(fundDetail.getRebrandName());
                    globalData.SetRebrandDesc(fundDetail.getRebrandDescription());
                    // IndicesDisclosure
                    globalData.setIndicesDisclosure(fundDetail.getIndicesDisclosure());
                    globalData.setSalesCharge(fundDetail.getSalesCharge());

                    // Runs only after every key above parsed, so all fields it reads are set.
                    displayFundDetails();
                } catch (JSONException jsonException) {
                    ((MainActivity)getActivity()).showErrorDialog(0, jsonException.getMessage());
                }
            }

            // update the tab headers
            TabHeaderFragment.setupTabHeaders(getContext(), rootView, paramArray);
            ((MainActivity)getActivity()).hideProgressOverlay();

            // Once detailTask is null, onDetach no longer hides the overlay a second time.
            apiClient = null;
            detailTask = null;
        }
    }

    /**
     * Callback contract the host must implement for onAttach to succeed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Copies each fundDetail field into its text view only when StringValidator reports it
     * non-empty, so an empty field leaves the layout's own text. It needs fundDetail assigned and
     * rootView inflated.
     */
    private void displayFundDetails() {

        if (StringValidator.isNotEmpty(fundDetail.getFundPerformanceHeader()))
            ((TextView) rootView.findViewById(R.id.txtPerformanceDate)).setText(fundDetail.getFundPerformanceHeader());

        if (StringValidator.isNotEmpty(fundDetail.getNavDate()))
            ((TextView) rootView.findViewById(R.id.txtNAVDate)).setText(fundDetail.getNavDate());

        if (StringValidator.isNotEmpty(fundDetail.getNav()))
            ((TextView) rootView.findViewById(R.id.txtNAV)).setText(fundDetail.getNav());

        if (StringValidator.isNotEmpty(fundDetail.getRiskCategory()))
            ((TextView) rootView.findViewById(R.id.txtRiskCategory)).setText(fundDetail.getRiskCategory());

        if (StringValidator.isNotEmpty(fundDetail.getDistributionPolicy()))
            ((TextView) rootView.findViewById(R.id.txtDistribution)).setText(fundDetail.getDistributionPolicy());

        if (StringValidator.isNotEmpty(fundDetail.getLaunchDate()))
            ((TextView) rootView.findViewById(R.id.txtLaunchDate)).setText(fundDetail.getLaunchDate());

        if (StringValidator.isNotEmpty(fundDetail.getForeignExposure()))
            ((TextView) rootView.findViewById(R.id.txtForeignExposure)).setText(fundDetail.getForeignExposure());

        if (StringValidator.isNotEmpty(fundDetail.getFinancialYearEnd()))
            ((TextView) rootView.findViewById(R.id.txtFinYearEnd)).setText(fundDetail.getFinancialYearEnd());

        if (StringValidator.isNotEmpty(fundDetail.getShariahCompliant()))
            ((TextView) rootView.findViewById(R.id.txtShariahCompliant)).setText(fundDetail.getShariahCompliant());

        if (StringValidator.isNotEmpty(fundDetail.getServiceCharge()))
            ((TextView) rootView.findViewById(R.id.txtServiceCharge)).setText(fundDetail.getServiceCharge());

        // Uses the same "factor(class)" format as the stored value, but with no "-" fallback here.
        if (StringValidator.isNotEmpty(fundDetail.getVolatilityFactor()))
            ((TextView) rootView.findViewById(R.id.txtVolatilityFactor)).setText(fundDetail.getVolatilityFactor() + "(" + fundDetail.getVolatilityClass() + ")");

        if (StringValidator.isNotEmpty(fundDetail.getReturn1Year()))
            ((TextView) rootView.findViewById(R.id.txtTotalReturn1year)).setText(fundDetail.getReturn1Year());

        if (StringValidator.isNotEmpty(fundDetail.getReturn3Year()))
            ((TextView) rootView.findViewById(R.id.txtTotalReturn3year)).setText(fundDetail.getReturn3Year());

        if (StringValidator.isNotEmpty(fundDetail.getReturn5Year()))
            ((TextView) rootView.findViewById(R.id.txtTotalReturn5year)).setText(fundDetail.getReturn5Year());

        if (StringValidator.isNotEmpty(fundDetail.getReturn10Year()))
            ((TextView) rootView.findViewById(R.id.txtTotalReturn10year)).setText(fundDetail.getReturn10Year());

        if (StringValidator.isNotEmpty(fundDetail.getReturnSinceInception()))
            ((TextView) rootView.findViewById(R.id.txtTotalReturnInception)).setText(fundDetail.getReturnSinceInception());

        if (StringValidator.isNotEmpty(fundDetail.getAnnualReturn1Year()))
            ((TextView) rootView.findViewById(R.id.txtAnnualReturn1year)).setText(fundDetail.getAnnualReturn1Year());

        if (StringValidator.isNotEmpty(fundDetail.getAnnualReturn3Year()))
            ((TextView) rootView.findViewById(R.id.txtAnnualReturn3year)).setText(fundDetail.getAnnualReturn3Year());

        if (StringValidator.isNotEmpty(fundDetail.getAnnualReturn5Year()))
            ((TextView) rootView.findViewById(R.id.txtAnnualReturn5year)).setText(fundDetail.getAnnualReturn5Year());

        if (StringValidator.isNotEmpty(fundDetail.getAnnualReturn10Year()))
            ((TextView) rootView.findViewById(R.id.txtAnnualReturn10year)).setText(fundDetail.getAnnualReturn10Year());

        if (StringValidator.isNotEmpty(fundDetail.getAnnualReturnSinceInception()))
            ((TextView) rootView.findViewById(R.id.txtAnnualReturnInception)).setText(fundDetail.getAnnualReturnSinceInception());

        if (StringValidator.isNotEmpty(fundDetail.getVolatilityDateDescription()))
            ((TextView) rootView.findViewById(R.id.txtVolatilityDate)).setText(fundDetail.getVolatilityDateDescription());

        if (StringValidator.isNotEmpty(fundDetail.getCurrentFundSizeDateDescription()))
            ((TextView) rootView.findViewById(R.id.txtCurrentFundSizeDate)).setText(fundDetail.getCurrentFundSizeDateDescription());

        if (StringValidator.isNotEmpty(fundDetail.getFundSize()))
            ((TextView) rootView.findViewById(R.id.txtCurrentFundSize)).setText(fundDetail.getFundSize());

        // Footer notes are only shown when present
        if (StringValidator.isNotEmpty(fundDetail.getNote1())) {
            TextView footerNote1 = rootView.findViewById(R.id.footernote1);
            footerNote1.setText(fundDetail.getNote1());
            footerNote1.setVisibility(View.VISIBLE);
        }
        // Handled like the first note: the text and visibility are set only when the response
        // carries a second note.
        if (StringValidator.isNotEmpty(fundDetail.getNote2())) {
            TextView footerNote2 = rootView.findViewById(R.id.footernote2);
            footerNote2.setText(fundDetail.getNote2());
            footerNote2.setVisibility(View.VISIBLE);
        }

        // The insurance indicator text follows the same non-empty rule as the other fields.
        if (StringValidator.isNotEmpty(fundDetail.getFreeInsurance()))
            ((TextView) rootView.findViewById(R.id.txtInsuranceIndicator)).setText(fundDetail.getFreeInsurance());
    }

}
