/*
 * Shows the fund comparison disclaimer for a set of fund codes and, once it is accepted, opens the
 * comparison screen for those codes. newInstance puts the codes in the arguments, and onCreate
 * reads them back together with the device id. onCreateView styles the host title and tab header,
 * wires the accept button and starts FetchDisclaimerTask. That task loads the disclaimer text off
 * the main thread, then fills the text view and hides the progress overlay that onCreateView
 * showed. The host activity must be a MainActivity and must implement the nested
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
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.SecureHttpClient;
import app.daldania.TabHeaderFragment;

import models.CompareFund;

import java.util.ArrayList;

import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.ubizz.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DisclaimerFundComparison2Fragment extends Fragment {

    /**
     * Set while a disclaimer request is running; onPostExecute sets it back to null.
     */
    private FetchDisclaimerTask disclaimerTask = null;
    private OnFragmentInteractionListener listener;
    private View rootView;
    /**
     * Codes given to newInstance. They stay null when the fragment has no arguments and are passed
     * unchanged to the tab header and the comparison screen.
     */
    private String[] fundCodes;
    private String androidId;
    /**
     * Last disclaimer text that was parsed. It keeps an earlier value if a later response cannot
     * be parsed.
     */
    private String description;
    private IAppPreference appPreference;

    public DisclaimerFundComparison2Fragment() {
    }

    /**
     * The key arg_param_array must match the one onCreate reads. The arguments bundle is kept when
     * the fragment is recreated, so the codes are not lost.
     */
    public static DisclaimerFundComparison2Fragment newInstance(String[] fundCodes) {
        DisclaimerFundComparison2Fragment fragment = new DisclaimerFundComparison2Fragment();
        Bundle args = new Bundle();
        args.putStringArray("arg_param_array", fundCodes);

        fragment.setArguments(args);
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
        // Read here, before onCreateView starts the fetch task that sends it.
        androidId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (getArguments() != null) {
            fundCodes = getArguments().getStringArray("arg_param_array");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_disclaimer_fund_comparison2, container, false);
        TextView mainTitle = getActivity().findViewById(R.id.main_title);
        // Tablets show the app name with the disclaimer label in brackets; phones show only the UT
        // menu label.
        mainTitle.setText(getResources().getBoolean(R.bool.isTab) ? (getContext().getResources().getString(R.string.title_app_name) + " (" + getContext().getResources().getString(R.string.nav_menu_item_fund_comparison_disclaimer) + ")") : getContext().getResources().getString(R.string.nav_menu_item_fund_ut));
        LinearLayout titleLayout = (LinearLayout) getActivity().findViewById(R.id.titleLayout);
        titleLayout.setVisibility(View.VISIBLE);
        LinearLayout headerGreenBar = (LinearLayout) rootView.findViewById(R.id.headerGreenBar);
        headerGreenBar.setVisibility(View.GONE);

        // On phones the tab strip scrolls fully to the right. The scroll is posted 100 ms later
        // because the views have no measured width yet while onCreateView runs.
        if (!getResources().getBoolean(R.bool.isTab)) {
            final HorizontalScrollView scrollView = rootView.findViewById(R.id.hsv);
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100);
        }

        // Marks the comparison tab as the selected one, with a red background and white text.
        LinearLayout tabCompareFund = (LinearLayout) rootView.findViewById(R.id.TabHeaderComparison);
        tabCompareFund.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.colorRed));

        TextView txtCompareFund = (TextView) rootView.findViewById(R.id.textHeaderComparison);
        txtCompareFund.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorWhite));

        TabHeaderFragment.setupTabHeaders(getContext(), rootView, fundCodes);

        // Created here so it exists before the accept listener and the URL below use it.
        appPreference = new AgentTokenPreferenceStore(getActivity().getBaseContext());

        Button btnAccept = (Button) rootView.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records that the disclaimer was accepted, then opens the comparison with the
                // same codes and two empty lists. Adding the change to the back stack lets Back
                // return to this disclaimer.
                appPreference.SetDisclaimerFundComparisonFirstRun(false);

                ArrayList<CompareFund> compareFundList = new ArrayList<>();

                FundComparisonFragment fragment = FundComparisonFragment.newInstance(fundCodes, compareFundList, new ArrayList<>());

                getFragmentManager().beginTransaction().replace(R.id.frame, fragment).addToBackStack(null).commit();
            }
        });

        // The overlay shown here is hidden in onPostExecute once the request ends.
        String postUrl = appPreference.GetWebAPIURL() + getString(R.string.url_fund_get_fund_comparison_disclaimer);
        ((MainActivity) getActivity()).showProgressOverlay();
        disclaimerTask = new DisclaimerFundComparison2Fragment.FetchDisclaimerTask();
        disclaimerTask.execute(postUrl);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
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
