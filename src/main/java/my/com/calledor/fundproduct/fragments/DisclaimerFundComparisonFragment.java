/*
 * Fetches and shows the fund comparison disclaimer while keeping the fund list and filter type it
 * was given, so that either listing screen can be opened with them. onCreate reads the arguments,
 * the device id and the preference store, and asks for options menu callbacks. onCreateView sets
 * the title, tabs and accept button and starts FetchDisclaimerTask. That task loads the text off
 * the main thread, then shows it and hides the progress overlay. The host must be a MainActivity
 * that implements the nested OnFragmentInteractionListener, and its options menu must contain
 * menu_back.
 */
package my.com.calledor.fundproduct.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.SecureHttpClient;

import models.FundListOutput;

import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.ubizz.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Disclaimer shown before the fund comparison listing. On accept it opens
 * FundCompareListingFragment; the analyze tab opens FundAnalyzeListingFragment. Both get the same
 * fund list and filter type.
 */
public class DisclaimerFundComparisonFragment extends Fragment {

    /**
     * Set while a disclaimer request is running; onPostExecute sets it back to null.
     */
    private FetchDisclaimerTask disclaimerTask = null;
    private OnFragmentInteractionListener listener;
    private View rootView;
    /**
     * Read back from the arguments as a Serializable under getFundListOutput and passed to both
     * listing screens.
     */
    private FundListOutput fundList;
    /**
     * Read from ARG_PARAM1; it stays null if absent and is passed on as it is.
     */
    private String filterType;
    private String androidId;
    /**
     * Last disclaimer text that was parsed. It keeps an earlier value if a later response cannot
     * be parsed.
     */
    private String description;
    private IAppPreference appPreference;

    public DisclaimerFundComparisonFragment() {
    }

    /**
     * Both bundle keys must match the ones onCreate reads back.
     */
    public static DisclaimerFundComparisonFragment newInstance(FundListOutput fundList, String filterType) {
        DisclaimerFundComparisonFragment fragment = new DisclaimerFundComparisonFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("getFundListOutput", fundList);
        bundle.putString("ARG_PARAM1", filterType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time unless the host implements the interface nested in this class.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before onCreateView starts the task that sends it.
        androidId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            fundList = (FundListOutput) bundle.getSerializable("getFundListOutput");
            filterType = bundle.getString("ARG_PARAM1");
        }

        // Built in onCreate so it exists before the accept listener and the URL in onCreateView
        // use it.
        appPreference = new AgentTokenPreferenceStore(getActivity().getBaseContext());

        // Without this call, onPrepareOptionsMenu below is never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_disclaimer_fund_comparison, container, false);
        TextView mainTitle = getActivity().findViewById(R.id.main_title);
        // Tablets show the app name with the disclaimer label in brackets; phones show only the UT
        // menu label.
        mainTitle.setText(getResources().getBoolean(R.bool.isTab) ? (getContext().getResources().getString(R.string.title_app_name) + " (" + getContext().getResources().getString(R.string.nav_menu_item_fund_comparison_disclaimer) + ")") : getContext().getResources().getString(R.string.nav_menu_item_fund_ut));

        setupTabs();

        Button btnAccept = (Button) rootView.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records acceptance, then replaces the frame with the compare listing. The tag
                // lets other code find it with findFragmentByTag, and the back stack entry lets
                // Back return here.
                appPreference.SetDisclaimerFundComparisonFirstRun(false);

                FundCompareListingFragment fragment = FundCompareListingFragment.newInstance(fundList, filterType);

                getFragmentManager().beginTransaction().replace(R.id.frame, fragment, "FundCompareListingFragment").addToBackStack(null).commit();
            }
        });

        // The overlay shown here is hidden in onPostExecute once the request ends.
        String postUrl = appPreference.GetWebAPIURL() + getString(R.string.url_fund_get_fund_comparison_disclaimer);
        ((MainActivity) getActivity()).showProgressOverlay();
        disclaimerTask = new FetchDisclaimerTask();
        disclaimerTask.execute(postUrl);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Shows the compare tab as selected. A tap on the analyze tab opens the analyze listing with
     * the same list and filter, without recording acceptance of the disclaimer.
     */
    private void setupTabs() {
        final LinearLayout lLayoutCompareFund = (LinearLayout)rootView.findViewById(R.id.lLayoutCompareFund);
        lLayoutCompareFund.setBackgroundResource(R.drawable.tab_right_red_line_round_corner_right_selected);

        TextView txtCompare = (TextView) rootView.findViewById(R.id.txtCompareFund);
        txtCompare.setTextColor(getResources().getColor(R.color.colorWhite));

        final LinearLayout lLayoutAnalyzeFund = (LinearLayout)rootView.findViewById(R.id.lLayoutAnalyzeFund);
        lLayoutAnalyzeFund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FundAnalyzeListingFragment fundAnalyzeListingFragment = FundAnalyzeListingFragment.newInstance(fundList, filterType);

                // The tag lets other code look up this listing by name; the back stack entry lets
                // Back return to the disclaimer.
                getFragmentManager().beginTransaction().replace(R.id.frame, fundAnalyzeListingFragment, "FundAnalyzeListingFragment").addToBackStack(null).commit();
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the back item while this screen is shown. findItem returns null when the menu has
        // no menu_back, so that item must exist.
        MenuItem item = menu.findItem(R.id.menu_back);
        item.setVisible(false);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * An inner class rather than a static one, because it reads this fragment's rootView and
     * androidId and writes its description.
     */
    public class FetchDisclaimerTask extends AsyncTask<String, Void, Integer> {
        SecureHttpClient helper = new SecureHttpClient();
        String response = "";

        @Override
        protected Integer doInBackground(String... params) {
            String url = params[0];
            // Runs off the main thread and sends the view context, this task's class name and the
            // device id along with the URL.
            response = helper.fetchForScreen(url, rootView.getContext(), getClass().getName(), androidId);
            return helper.responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // If the fragment was detached while the request ran, there is no activity to update,
            // so the result is dropped before any cast to MainActivity.
            if (getContext() == null) {
                return;
            }
            ((MainActivity) getActivity()).showErrorDialog(responseCode, helper.errorMessage);
            // A null or empty response leaves the text view unchanged. A response that is not
            // JSON, or has no Description, is ignored, and the field's current value is shown
            // instead: null on a first run.
            if (response!= null && response .length() > 0) {
                try {
                    JSONObject disclaimer = new JSONObject(response);
                    description = disclaimer.getString("Description");
                } catch (JSONException e) {
                }

                TextView textView_disclaimer = (TextView) rootView.findViewById(R.id.textView_disclaimer);
                textView_disclaimer.setText(description);
            }

            ((MainActivity) getActivity()).hideProgressOverlay();
            // Clearing both references unlinks the fragment from this finished task.
            helper = null;
            disclaimerTask = null;
        }
    }
}
