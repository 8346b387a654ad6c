/*
 * Shows the terms and agreement screen. When its view is built it takes over the host activity's
 * title bar, hides two of the activity's buttons, and fills the agreement, header and footer text
 * from the stored agreement preferences. The host must implement OnFragmentInteractionListener or
 * attaching fails. The options menu hook hides the back item while this screen is shown.
 */
package my.com.calledor.fundproduct.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.daldania.AgentTokenPreferenceStore;

import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.ubizz.R;

public class LicenseFragment extends Fragment {
    private OnFragmentInteractionListener listener;
    private View rootView;

    private String mParam1;
    private String mParam2;
    private IAppPreference appPreference;


    public LicenseFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws, so any activity showing
        // this fragment must implement the nested interface.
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
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");

        }
        // Without this call onPrepareOptionsMenu below is never invoked, and the back item would
        // stay visible on this screen.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_license, container, false);
        TextView titleView;
        LinearLayout layout = getActivity().findViewById(R.id.titleLayout);
        layout.setVisibility(View.VISIBLE);
        titleView = getActivity().findViewById(R.id.main_title);
        // On a tablet the title reads as the app name followed by the terms label in brackets; on
        // a phone it is the terms label alone.
        boolean isTabletLayout = getResources().getBoolean(R.bool.isTab);
        String name = isTabletLayout ? getContext().getResources().getString(R.string.title_app_name) + " ("+ getContext().getResources().getString(R.string.nav_item_terms) +")": getContext().getResources().getString(R.string.nav_item_terms);
        titleView.setText(name);
        getActivity().findViewById(R.id.btnLandAnotherFund).setVisibility(View.GONE);
        getActivity().findViewById(R.id.btnCancel).setVisibility(View.GONE);
        appPreference = new AgentTokenPreferenceStore(getContext());
        // Stored agreement text wins; when it is null or empty, the bundled agreement string
        // resource is shown instead.
        String htmlContent = appPreference.GetAgreementContent();
        if(null == htmlContent || htmlContent.isEmpty())
            htmlContent = getContext().getResources().getString(R.string.agreement_content);

        TextView textView = rootView.findViewById(R.id.textView_agreement);
        textView.setText(htmlContent);


        // Header and footer have no fallback, so whatever the preference store returns is shown as
        // it is.
        TextView header = rootView.findViewById(R.id.tncheader);
        header.setText(appPreference.GetTNCHeader());

        TextView footer = rootView.findViewById(R.id.tncfooter);
        footer.setText(appPreference.GetTNCFooter());

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener on detach keeps the fragment from holding on to an activity it no
        // longer belongs to.
        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_back).setVisible(false);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
