/*
 * Fetches the distribution history of the fund held in the global preference store and shows it as
 * a list. onCreate reads the fund identity, device ID and preference store once. onCreateView
 * fills the title, footer and tab headers, builds the request URL, shows the progress overlay and
 * starts a DistributionTask. That task fetches on a background thread, then on the main thread
 * reports the response code, turns the JSON array into FundDistributionItem rows for
 * FundDistributionAdapter and hides the overlay. onDetach hides the overlay instead when the task
 * has not finished.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.fund.list.FundDistributionAdapter;

import models.FundDistributionItem;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SecureHttpClient;
import app.daldania.TabHeaderFragment;

import java.util.ArrayList;

import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.ubizz.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must implement OnFragmentInteractionListener, since onAttach throws otherwise, and must
 * be a MainActivity, because the overlay and error dialog are reached through that cast.
 */
public class FundDistributionFragment extends Fragment {
    // ARG_PARAM1: params from Host activity
    private static final String ARG_PARAM1 = "arg_param_array";

    private View rootView;
    private IGlobal fundInfo;

    /**
     * These arguments are only handed to the tab header setup; the fund shown here comes from the
     * global preference store, not from them.
     */
    private String[] fundArgs;
    private String fundCode;
    private String fundAbbr;
    private String fundName;
    private String fundCategoryName;
    private String screenFooter;
    private IAppPreference appPreference;

    /**
     * Holds the fetch started by the latest onCreateView until onPostExecute clears it; onDetach
     * checks it to decide whether the overlay is still showing.
     */
    private DistributionTask distributionTask = null;
    private ListView listView;
    /**
     * Rebuilt from scratch on every response, so rows from an earlier fetch never mix with new
     * ones.
     */
    private ArrayList distributions = null;
    private String deviceId;

    private OnFragmentInteractionListener listener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param params params from Host activity
     * @return A new instance of fragment FundDistributionFragment.
     */
    public static FundDistributionFragment newInstance(String[] params) {
        FundDistributionFragment fragment = new FundDistributionFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_PARAM1, params);
        fragment.setArguments(args);
        return fragment;
    }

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so it is ready before onCreateView starts the task, which sends it with the
        // request.
        deviceId = Settings.Secure.getString(getContext().
                getContentResolver(), Settings.Secure.ANDROID_ID);
        appPreference = new AgentTokenPreferenceStore(getContext());

        if (getArguments() != null) {
            fundArgs = getArguments().getStringArray(ARG_PARAM1);
        }

        // The fund identity is read once per onCreate, so later changes to the store only show
        // after the fragment is created again.
        fundInfo = new GlobalPreferenceStore(getActivity().getBaseContext());
        fundCode = fundInfo.getFundCode();
        fundAbbr = fundInfo.getFundAbbr();
        fundName = fundInfo.getFundName();
        fundCategoryName = fundInfo.getFundCategoyName();

        screenFooter = fundInfo.getScreenFooter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_fund_distribution, container, false);

        // Get the Title
        TextView subMenuTitle = getActivity().findViewById(R.id.hidden_main_title);
        String mainTitle = subMenuTitle.getText().toString();

        // show Title Layout
        LinearLayout titleLayout = getActivity().findViewById(R.id.titleLayout);
        titleLayout.setVisibility(View.VISIBLE);

        TextView titleMainTitle = getActivity().findViewById(R.id.main_title);

        Boolean boolTablet = getResources().getBoolean(R.bool.isTab);
        // On a tablet the heading combines the app name with the hidden title, for example "App
        // (Funds)" when the hidden title reads "Funds".
        if(boolTablet){
            titleMainTitle.setText(getString(R.string.title_app_name) + " (" + mainTitle + ")");
        }else{
            // in mobile, always show the fund menu title
            titleMainTitle.setText(getContext().getResources().getString(R.string.nav_menu_item_fund_ut));
        }

        // Fund Name & Code
        TextView titleFundName = rootView.findViewById(R.id.titleFundName);
        // With category "Equity", name "Growth Fund" and abbreviation "GF" this shows "Equity -
        // Growth Fund (GF)".
        titleFundName.setText(fundCategoryName + " - " + fundName + " (" + fundAbbr + ")");

        Button btnLandAnotherFund = getActivity().findViewById(R.id.btnLandAnotherFund);
        Button btnCancelView = getActivity().findViewById(R.id.btnCancel);
        btnLandAnotherFund.setVisibility(View.VISIBLE);
        btnCancelView.setVisibility(View.GONE);

        // screen footer
        TextView txtscreenfooter = rootView.findViewById(R.id.txtscreenfooter);
        txtscreenfooter.setText(screenFooter);

        // The shared headers are set up first, and the Distribution tab is then coloured red with
        // white text to mark it as the current tab.
        TabHeaderFragment.setupTabHeaders(rootView.getContext(), rootView, fundArgs);

        // Header Distribution
        LinearLayout llDistribution = rootView.findViewById(R.id.TabHeaderDistribution);
        llDistribution.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.colorRed));
        TextView tvDistribution =  rootView.findViewById(R.id.textHeaderDistribution);
        tvDistribution.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorWhite));

        // build this URL
        String url_getDistribution = getString(R.string.url_fund_get_funddistribution);
        // The base address from preferences, the path resource and the fund code are joined with
        // no separator added, so the path resource must end where the code can follow directly.
        String getDistributionURL = appPreference.GetWebAPIURL() + url_getDistribution +
                fundCode;

        ((MainActivity) getActivity()).showProgressOverlay();

        // The overlay shown just before is hidden at the end of onPostExecute, or in onDetach if
        // the fragment is detached while the task still runs. Each view creation starts a new task.
        distributionTask = new DistributionTask();
        // A new task is created on every view creation, because an AsyncTask instance can only be
        // executed once.
        distributionTask.execute(getDistributionURL);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // A fetch still running returns early once detached, so the overlay it showed is hidden here.
        if (distributionTask != null && distributionTask.getStatus() != AsyncTask.Status.FINISHED)
            ((MainActivity) getActivity()).hideProgressOverlay();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public class DistributionTask extends AsyncTask<String, Void, Integer> {
        /**
         * Each task has its own client; after the fetch, onPostExecute reads the response code and
         * error message from it.
         */
        SecureHttpClient fetcher = new SecureHttpClient();
        /**
         * Starts empty so that the length check in onPostExecute treats a missing body the same as
         * an empty one.
         */
        String response = "";

        @Override
        protected Integer doInBackground(String... params) {
            String url = params[0];

            // Runs off the main thread and keeps the body in a field, because onPostExecute reads
            // it there rather than from the return value.
            response = fetcher.fetchForScreen(url, rootView.getContext(), getClass().getName(), deviceId);

            return fetcher.responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // A null context means the fragment is no longer attached. onDetach has already hidden
            // the progress overlay.
            if(getContext() == null)
                return;

            // show error message for the response code
            MainActivity activity = (MainActivity) getActivity();
            // Called for every response, successful or not, passing the code and the client's
            // message; whether a dialog actually appears is decided in MainActivity.
            activity.showErrorDialog(responseCode, fetcher.errorMessage);

            distributions = new ArrayList();

            // A null or empty body leaves the list without an adapter, and the overlay is still
            // hidden below.
            if (this.response!=null && this.response.length()>0) {
                try {
                    JSONArray jsonArray = new JSONArray(this.response);
                    // Each element must hold all five keys; getString throws on a missing key,
                    // which abandons the whole parse, so no rows are shown and the error dialog
                    // gets code 0.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objectInArray = jsonArray.getJSONObject(i);

                        FundDistributionItem item = new FundDistributionItem();
                        // Fund Code
                        item.setFundCode(objectInArray.getString("FUND_CODE"));
                        // Distribution Type
                        item.setDistributionType(objectInArray.getString("DISTRIBUTION_TYPE"));
                        // Declare Date
                        item.setDeclareDate(objectInArray.getString("DECLARE_DATE"));
                        // Amount
                        item.setGrossDistributionSen(objectInArray.getString("GROSS_DISTRIBUTION_SEN"));
                        // Financial Year
                        item.setFinancialYear(objectInArray.getString("FINANCIAL_YEAR"));

                        distributions.add(item);
                    }

                    // The adapter is attached only after every element has parsed, so the list is
                    // never shown half filled.
                    listView = rootView.findViewById(R.id.listView);
                    FundDistributionAdapter adapter = new FundDistributionAdapter(getContext(), distributions);
                    listView.setAdapter(adapter);

                } catch (JSONException e) {
                    activity.showErrorDialog(0, e.getMessage());
                }
            }

            // Once the task field is cleared, a later onDetach no longer tries to hide the
            // overlay, since it is hidden just below.
            fetcher = null;
            distributionTask = null;

            //turn off progress overlay
            activity.hideProgressOverlay();
        }
    }
}
