/*
 * Shows the glossary list. onCreate reads the device ID and API settings and registers for the
 * options menu. onCreateView sets the activity's title for tablet or phone, hides the
 * land-another-fund and cancel buttons, shows the progress overlay and starts GlossaryLoadTask.
 * The task fetches a JSON array in the background, and onPostExecute turns each element's Code,
 * Header and Description into a GlossaryItem, then binds the list to the ListView through a
 * FragmentTransactionCompat adapter. The host must be a MainActivity that implements
 * OnFragmentInteractionListener.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.fund.list.FragmentTransactionCompat;

import app.fund.model.GlossaryItem;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.SecureHttpClient;

import java.util.ArrayList;

import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.ubizz.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlossaryFragment extends Fragment {
    /**
     * Argument keys read in onCreate; the values they load are not used elsewhere in this class.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Rebuilt as a new list on every load, so the adapter never receives null.
     */
    private ArrayList glossaryItems = null;

    private ListView listView;
    private String deviceId;

    private OnFragmentInteractionListener listener;
    private GlossaryLoadTask glossaryTask;

    private String argParam1;
    private String argParam2;
    private View rootView;
    private IAppPreference appPreference;

    public GlossaryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener interface raises a RuntimeException naming the host.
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
        deviceId = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        appPreference = new AgentTokenPreferenceStore(this.getContext());

        if (getArguments() != null) {
            argParam1 = getArguments().getString(ARG_PARAM1);
            argParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Without this, onPrepareOptionsMenu below is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The host's menu must contain menu_back, since the found item is used without a null
        // check.
        MenuItem menuItem = menu.findItem(R.id.menu_back);
        menuItem.setVisible(false);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_glossary, container, false);

        final TextView mainTitle = getActivity()
                .findViewById(R.id.main_title);
        // Tablets show the app name with the glossary label in parentheses; phones show only the
        // label.
        if (getResources().getBoolean(R.bool.isTab)) {
            mainTitle.setText(getContext().getResources().getString(R.string.title_app_name) + " (" + getContext().getResources().getString(R.string.nav_menu_item_glossary) + ")");
        } else {
            mainTitle.setText(getContext().getResources().getString(R.string.nav_menu_item_glossary));
        }

        final Button landAnotherFundButton = getActivity()
                .findViewById(R.id.btnLandAnotherFund);
        // GONE removes the button from the title bar's layout; FundOverviewFragment makes it
        // visible again.
        landAnotherFundButton.setVisibility(View.GONE);

        Button cancelButton = getActivity()
                .findViewById(R.id.btnCancel);
        cancelButton.setVisibility(View.GONE);

        // Unlike the fund detail request, this URL has no query parameters.
        String glossaryURL = appPreference.GetWebAPIURL() + getString(R.string.url_fund_get_glossary);

        ((MainActivity)getActivity()).showProgressOverlay();
        glossaryTask = new GlossaryLoadTask();
        glossaryTask.execute(glossaryURL);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public class GlossaryLoadTask extends AsyncTask<String, Void, Integer> {
        SecureHttpClient apiClient = new SecureHttpClient();
        String responseString = "";

        @Override
        protected Integer doInBackground(String... params) {
            final String url = params[0];
            // Runs on the background thread; only the Context is taken from rootView here.
            responseString = apiClient.fetchForScreen(url, rootView.getContext(), this.getClass().getName(), deviceId);
            return apiClient.responseCode;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {

            // Stop if the fragment is no longer attached
            if (getContext() == null)
                return;

            ((MainActivity)getActivity()).showErrorDialog(errorCode, apiClient.errorMessage);
            // An empty or null response leaves this list empty, and the ListView is still given an
            // adapter with no rows.
            glossaryItems = new ArrayList();
            JSONArray glossaryJSONArray = null;
            JSONObject glossaryJSONObject = null;
            if (responseString != null && responseString.length() > 0) {
                try {
                    // If parsing fails partway, the items added before the failure stay in the
                    // list and are still shown.
                    glossaryJSONArray = new JSONArray(responseString);

                    GlossaryItem glossaryItem;
                    for (int i = 0;i < glossaryJSONArray.length(); i++)
                    {
                        // Each element must be an object with Code, Header and Description keys; a
                        // missing key ends the loop through the exception.
                        glossaryJSONObject = glossaryJSONArray.getJSONObject(i);
                        glossaryItem =  new GlossaryItem();
                        glossaryItem.setCode(glossaryJSONObject.getString("Code"));
                        glossaryItem.setHeader(glossaryJSONObject.getString("Header"));
                        glossaryItem.setDescription(glossaryJSONObject.getString("Description"));
                        glossaryItems.add(glossaryItem);
                    }
                } catch (JSONException e) {
                }
            }

            // Runs whether or not parsing succeeded, replacing any earlier adapter.
            listView = rootView.findViewById(R.id.listView);
            FragmentTransactionCompat adapter = new FragmentTransactionCompat(rootView.getContext(), glossaryItems);
            listView.setAdapter(adapter);

            // Releases the client and task once the list is bound and before the overlay is
            // hidden.
            apiClient = null;
            glossaryTask = null;
            ((MainActivity)getActivity()).hideProgressOverlay();
        }
    }

    /**
     * Callback contract the host must implement for onAttach to succeed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
