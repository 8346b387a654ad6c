/*
 * Hosts the web-based portfolio screen and, alongside it, loads the filter lists that other
 * screens rely on. When the view is built it shows the activity's progress overlay, starts
 * FilterListingTask against the filter listing endpoint and sets up the WebView. The WebView loads
 * the landing page for the page name given to newInstance, sending the stored token in an x-token
 * header. The task parses the response into risk, exposure, Shariah, distribution and UT/PRS
 * category lists. It writes footers and notes to the global preference store and fund categories
 * to the application object, then hides the overlay. The WebView clients handle page loads,
 * JavaScript dialogs, certificate errors and certain links, and keep the stored current page in
 * step with what is shown.
 */
package my.com.calledor.fundproduct.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.SwappedButtonDialogBuilder;
import app.daldania.SecureHttpClient;
import app.daldania.GlobalPreferenceStore;

import app.api.TokenStore;

import models.FundCategory;
import models.FilterGroup;
import models.FilterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.calledor.fundproduct.activities.LogoutActivity;
import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.helpers.GlobalVariable;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.fundproduct.interfaces.IToken;
import my.com.calledor.ubizz.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Fragment} subclass.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainFragment extends Fragment {
    private OnFragmentInteractionListener listener;

    /**
     * Key under which newInstance stores the page name and onCreate reads it back; both sides use
     * this constant, so they always match.
     */
    private static final String  ARG_PARAM1 = "";
    /**
     * Landing page name appended to the WebView base URL; an empty name also selects the plain app
     * title.
     */
    private String pageName;

    private View rootView;
    private IGlobal globalState;
    private IAppPreference appPreference;
    private GlobalVariable globalVariable;
    private String requestTag;

    private WebView webView;
    private IToken tokenProvider;

    private TextView titleView;
    private String eventValue;

    private String deviceTypeSuffix;

    /**
     * Token as returned by the token store. setupWebView fills it, and its string form in
     * tokenString is what buildHeaders sends.
     */
    String tokenObject = null;
    String tokenString = "";

    private Boolean loadedFlag = false;

    /**
     * Kept so onDetach can tell whether the filter load is still running when the fragment leaves.
     */
    private FilterListingTask filterTask = null;
    private ArrayList fundCategoryList = null;

    /**
     * Filled by FilterListingTask with one group per risk category, each carrying its own nested
     * fund category filters.
     */
    private ArrayList<FilterGroup> riskCategories = null;
    private ArrayList<FilterItem> fundFilters = null;
    private ArrayList<FilterItem> exposureFilters = null;
    private ArrayList<FilterItem> shariahFilters = null;
    private ArrayList<FilterItem> distributionFilters = null;
    private ArrayList<FilterItem> unusedFilters = null;
    private ArrayList<FilterItem> prsFilters = null;
    private ArrayList<FilterItem> utFilters = null;
    private ArrayList<FilterItem> utCategories = null;
    private ArrayList<FilterItem> prsCategories = null;

    /**
     * Builds the headers for the first WebView load. tokenString must already be set by
     * setupWebView, which reads the token just before calling this; any earlier call would send an
     * empty string.
     */
    private Map<String, String> buildHeaders(){
        Map<String,String> headers = new HashMap<>();
        headers.put("x-token", tokenString);
        return headers;
    }

    public MainFragment() {
        // Required empty public constructor
    }
    /**
     * Factory that passes the page name through the arguments bundle, so it is still there when
     * the system re-creates the fragment.
     */
    public static MainFragment newInstance(String param1) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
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
        if (getArguments() != null) {
            pageName = getArguments().getString(ARG_PARAM1);
        }
        setHasOptionsMenu(true);
        // The global preference store is cleared each time the fragment is created, before
        // FilterListingTask writes the screen footer, simulator footnote and description back into
        // it.
        globalState = new GlobalPreferenceStore(getActivity().getBaseContext());
        globalState.CleanPreference();

        // The application object is cast to GlobalVariable, so the app's Application class must be
        // that type; the task later stores fund categories on it.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        appPreference = new AgentTokenPreferenceStore(getContext());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        titleView = getActivity().findViewById(R.id.main_title);
        // Title rules: an empty page name gives the app name. Otherwise a tablet gets the app name
        // followed by (Portfolio Builder), and a phone just Portfolio Builder.
        String name = pageName.equals("") ? getString(R.string.title_app_name) : getResources().getBoolean(R.bool.isTab) ? getString(R.string.title_app_name) + "(Portfolio Builder)" : "Portfolio Builder";

        titleView.setText(name);

        getActivity().findViewById(R.id.btnLandAnotherFund).setVisibility(View.GONE);
        // Request URL is the stored web API base plus the filter listing path, with the query
        // parameter value ending in the literal {0} exactly as written.
        String url = appPreference.GetWebAPIURL() + getString(R.string.url_get_filter_fund_listing_screen) + "unitTrustOrPRS={0}";
        ((MainActivity)getActivity()).showProgressOverlay();
        filterTask = new FilterListingTask();
        filterTask.execute(url);
        // The task runs in the background while the WebView is set up and starts loading, so the
        // two proceed side by side.
        setupWebView();
        return rootView;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // A load still running stops at its attach check, so the overlay it showed is hidden here.
        if (filterTask != null && filterTask.getStatus() != AsyncTask.Status.FINISHED)
            ((MainActivity)getActivity()).hideProgressOverlay();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Asks before leaving the portfolio screen. Cancel only closes the dialog. Ok records
     * targetPage as the current page and then has MainActivity navigate there, so the stored page
     * matches the new screen.
     */
    public void  showLeaveConfirmation(final String targetPage) {
        final View confirmationView = getActivity().getLayoutInflater() .inflate(R.layout.confirmation_alert_layout, null);
        final TextView msgTextView = confirmationView.findViewById(R.id.text);
        msgTextView.setText("Do you want to leave without saving this portfolio?");
        final ImageView img = confirmationView.findViewById(R.id.image);
        img.setImageResource(R.drawable.confirmation);
        SwappedButtonDialogBuilder confirmationDialog = new SwappedButtonDialogBuilder(getContext());
        confirmationDialog.setView(confirmationView);
        confirmationDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        confirmationDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                appPreference.setCurrentPage(targetPage);
                ((MainActivity) getActivity()).navigateTo(targetPage);
            }
        });
        confirmationDialog. create();
        confirmationDialog.show();
    }

    /**
     * Configures the WebView, installs its chrome and view clients and the JavaScript bridge,
     * reads the token and issues the first load. Script and DOM storage are enabled for the page,
     * while saved form data and file and content URL access are disabled.
     */
    public void setupWebView(){
        webView = rootView.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webView.setWebChromeClient(new WebChromeClient() {

            // Shows the page's alert in the app's own dialog style. result.confirm() is called
            // right away rather than from the OK button, so the page's script carries on while the
            // dialog is still open. Returning true stops the WebView from showing its default
            // alert.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)  {
                final View confirmationView = getActivity().getLayoutInflater() .inflate(R.layout.confirmation_alert_layout, null);
                final TextView msgTextView = confirmationView.findViewById(R.id.text);
                msgTextView.setText(message);
                final ImageView img = confirmationView.findViewById(R.id.image);
                img.setImageResource(R.drawable.warning);
                SwappedButtonDialogBuilder dialog = new SwappedButtonDialogBuilder(view.getContext());
                dialog.setView(confirmationView);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                dialog.create().show();
                result.confirm();
                return true;
            }

            // The page waits until result is settled, so this dialog cannot be dismissed by back
            // or outside taps. The positive button, labelled cancel, cancels the result; the
            // negative button, labelled ok, confirms it. Both are laid out through
            // SwappedButtonDialogBuilder.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)  {
                final View confirmationView = getActivity().getLayoutInflater() .inflate(R.layout.confirmation_alert_layout, null);
                final TextView msgTextView = confirmationView.findViewById(R.id.text);
                msgTextView.setText(message);
                final ImageView img = confirmationView.findViewById(R.id.image);
                img.setImageResource(R.drawable.confirmation);
                SwappedButtonDialogBuilder dialog = new SwappedButtonDialogBuilder(view.getContext());
                dialog.setView(confirmationView)
                        .setCancelable(false)
                        .setPositiveButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                result.cancel();
                            }
                        })
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i) {
                         result.confirm();
                     }
                });
                dialog.create().show();
                return true;

            }
        });
        // Exposes WebEventBridge to page scripts under the name android; only its
        // @JavascriptInterface method can be called from the page.
        webView.addJavascriptInterface(new WebEventBridge(getActivity().getBaseContext()), "android");
        // The token is read here, before buildHeaders is used for the first load at the end of
        // this method.
        tokenProvider = new TokenStore(getContext());
        tokenObject = tokenProvider.GetToken();
        tokenString = tokenObject.toString();
        String baseUrl = appPreference.GetWebViewURL() + "Landing/";
        String currentPage = baseUrl + pageName;
        // Stores the landing URL as the current page before it loads; onPageFinished later
        // overwrites it with each URL that actually finishes loading.
        appPreference.setCurrentPage(currentPage);
        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onPageFinished(WebView view, String url) {
                                         appPreference.setCurrentPage(url);
                                     }

                                     @Override
                                     public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                                         // The load is aborted on any certificate error. The dialog only tells the user
                                         // why.
                                         handler.cancel();
                                         // Default text when the primary error is none of the four
                                         // handled cases; for example, SSL_EXPIRED replaces it
                                         // with the expired-certificate message.
                                         String message = "SSL Certificate error.";
                                         switch (error.getPrimaryError()) {
                                             case SslError.SSL_UNTRUSTED:
                                                 message = "The certificate authority is not trusted.";
                                                 break;
                                             case SslError.SSL_EXPIRED:
                                                 message = "The certificate has expired.";
                                                 break;
                                             case SslError.SSL_IDMISMATCH:
                                                 message = "The certificate Hostname mismatch.";
                                                 break;
                                             case SslError.SSL_NOTYETVALID:
                                                 message = "The certificate is not yet valid.";
                                                 break;
                                         }
                                         final View confirmationView = getLayoutInflater().inflate(R.layout.confirmation_alert_layout, null);
                                         final TextView msgTextView = confirmationView.findViewById(R.id.text);
                                         // The dialog text is a bold heading followed by the
                                         // chosen message on a new line.
                                         msgTextView.setText(Html.fromHtml("<b>SSL Certificate Error</b><br>" + message));
                                         final ImageView img = confirmationView.findViewById(R.id.image);
                                         img.setImageResource(R.drawable.confirmation);
                                         SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());
                                         builder.setView(confirmationView);
                                         builder.setPositiveButton("OK",        new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                             }
                                         });


                                         builder.create().show();
                                     }

                                     // Three cases. The session-expired address starts
                                     // LogoutActivity. Tab-control links swap in a native
                                     // fragment. Any other URL resets the title and is loaded in
                                     // this same WebView, and returning true tells the WebView the
                                     // call has been handled.
                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // Exact string match, so the same address with a query or
                                         // fragment added falls through to the later branches.
                                         if(url.equals("https://mobile.example/portal/SessionExpired")){
                                             Toast.makeText(getContext(), "Session Expired", Toast.LENGTH_SHORT).show();
                                             startActivity(new Intent(view.getContext(), LogoutActivity.class));
                                             return false;
                                         }
                                         // Tab-control links open native screens instead of loading in the WebView
                                         if(url.contains("MobileTabControl")){
                                                FragmentTransaction fragmentTransaction = null;
                                                String tag = "";
                                                // Keywords are checked in order, so a link
                                                // containing more than one opens the first match. A
                                                // tab-control link with none of them returns false
                                                // without building a transaction.
                                                if(url.contains("FundAnalytics")){
                                                    FundSearchFragment  fundSearchFragment = FundSearchFragment.newInstance(getString(R.string.UnitTrust));
                                                    fragmentTransaction = getFragmentManager().beginTransaction().replace(R.id.frame, fundSearchFragment);
                                                    tag = "FundSearchFragment";
                                                }
                                                else if(url.contains("InvestmentSimulator")){
                                                    InvestmentSimulatorFundUTFragment fundUTFragment = new InvestmentSimulatorFundUTFragment();
                                                    fragmentTransaction = getFragmentManager().beginTransaction().replace(R.id.frame, fundUTFragment);
                                                    tag = "InvestmentSimulatorFundUTFragment";

                                                }
                                                else if(url.contains("FinancialCalculator")){
                                                    DrawdownSimulatorLiqByYearFragment drawdownFragment = new DrawdownSimulatorLiqByYearFragment();
                                                    fragmentTransaction = getFragmentManager().beginTransaction().replace(R.id.frame, drawdownFragment);
                                                    tag = "DrawdownSimulatorLiqByYearFragment";
                                                }
                                                else return false;

                                             // The tag names the back stack entry, so back returns
                                             // to this fragment.
                                             fragmentTransaction.addToBackStack(tag).commit();
                                             return false;
                                         }
                                         String name = getResources().getBoolean(R.bool.isTab) ? getString(R.string.title_app_name) + "(Portfolio Builder)" : "Portfolio Builder";
                                         titleView.setText(name);
                                         view.loadUrl(url);
                                         return true;
                                     }
                                 }

        );
        // Tablets send an empty deviceType and phones send __phone. For example, a page name Home
        // on a phone requests the web view base URL plus Landing/Home?deviceType=__phone.
        deviceTypeSuffix = getResources().getBoolean(R.bool.isTab) ? "" : "__phone";
        webView.loadUrl(currentPage + "?deviceType="+deviceTypeSuffix, buildHeaders());
    }

    /**
     * Bridge object handed to the WebView; page scripts call onGetEventValue to pass a string back
     * into eventValue.
     */
    public class WebEventBridge {
        Context context;
        WebEventBridge(Context ctx){
            context = ctx;
        }
        /**
         * The WebView calls this on its own background thread, not the main thread, so eventValue
         * is written off the UI thread.
         */
        @JavascriptInterface
        public void onGetEventValue(String value){
            eventValue = value;
        }
    }

    /**
     * Fetches the filter listing off the main thread and parses it on the main thread.
     * doInBackground keeps the body in responseBody and returns the client's response code, which
     * onPostExecute hands to the activity's error dialog.
     */
    public class FilterListingTask extends AsyncTask<String, Void, Integer> {
        SecureHttpClient apiClient = new SecureHttpClient();
        String responseBody = "";


        @Override
        protected Integer doInBackground(String... strings) {
            String url = strings[0];
            responseBody = apiClient.fetchForScreen(url, getContext(), this.getClass().getName(), requestTag);
            // The status is read from the client after the call, so one client instance serves
            // exactly one request.
            return apiClient.responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // After detach there is no context, so returning here skips all parsing and leaves
            // hiding the overlay to onDetach.
            if(getContext() == null)
                return;

            ((MainActivity)getActivity()).showErrorDialog(result, apiClient.errorMessage);
            fundCategoryList = new ArrayList();
            // A null or empty body skips parsing, so the earlier lists stay as they were and only
            // the overlay is hidden.
            if(responseBody != null && responseBody.length() > 0){
                try
                {
                    //Get the Json array
                    final JSONObject jsonObj = new JSONObject(responseBody);
                    // getJSONArray and getString throw JSONException when a key is missing or has
                    // the wrong type. Any such failure stops parsing at that point and shows an
                    // error with code 0, leaving lists assigned before it in place.
                    final JSONArray risks = jsonObj.getJSONArray("RiskCategoryFilter");
                    final JSONArray exposure = jsonObj.getJSONArray("FundExposureFilter");
                    final JSONArray shariah = jsonObj.getJSONArray("FundShariahFilters");
                    final JSONArray distribution = jsonObj.getJSONArray("DistributionPolicyFilters");
                    final JSONArray utCat = jsonObj.getJSONArray("UTFundCategoryFilter");
                    final JSONArray prsCat = jsonObj.getJSONArray("PRSFundCategoryFilter");

                    // Screen footer, simulator footnote and description go into the global store
                    // that onCreate cleared.
                    globalState.setScreenFooter(jsonObj.getString("ScreenFooter"));
                    globalState.setInvestmentSimulatorFootNote(jsonObj.getString("InvestmentSimulatorFootNote"));
                    globalState.setLipperDescription(jsonObj.getString("LipperDescription"));
                    // Fresh lists on each parse, so a second load replaces the earlier entries
                    // rather than appending to them.
                    riskCategories = new ArrayList<>();
                    fundFilters = new ArrayList<>();
                    exposureFilters = new ArrayList<>();
                    shariahFilters = new ArrayList<>();
                    distributionFilters = new ArrayList<>();
                    prsFilters = new ArrayList<>();
                    utFilters = new ArrayList<>();
                    utCategories = new ArrayList<>();
                    prsCategories = new ArrayList<>();

                    // Each risk entry becomes one FilterGroup holding its nested
                    // FundCategoryFilter entries; a risk with two nested entries yields one group
                    // with two FilterItems.
                    for(int i = 0;  i < risks.length();i++){
                        JSONObject risk = risks.getJSONObject(i);

                        JSONArray fundCategories = risk.getJSONArray("FundCategoryFilter");
                        ArrayList<FilterItem> filters = new ArrayList<>();
                        FilterGroup riskCategory = new FilterGroup();
                        riskCategory.setCode(risk.getString("Code"));
                        riskCategory.setDescription(risk.getString("Description"));

                        for(int j = 0; j < fundCategories.length(); j++ ){
                            JSONObject fundFilter = fundCategories.getJSONObject(j);

                            FilterItem filterItem = new FilterItem();
                            filterItem.setCode(fundFilter.getString("Code"));
                            filterItem.setDescription(fundFilter.getString("Description"));
                            filters.add(filterItem);
                            }
                        riskCategory.setFilters(filters);
                        riskCategories.add(riskCategory);
                    }

                    // Exposure, Shariah and distribution entries are flat lists of Code and
                    // Description pairs, each mapped to one FilterItem.
                    for(int i = 0;  i < exposure.length();i++){
                        JSONObject fundFilter = exposure.getJSONObject(i);
                        FilterItem filterItem = new FilterItem();
                        filterItem.setCode(fundFilter.getString("Code"));
                        filterItem.setDescription(fundFilter.getString("Description"));
                        exposureFilters.add(filterItem);
                    }

                    for(int i = 0;  i < shariah.length();i++){
                        JSONObject fundFilter = shariah.getJSONObject(i);
                        FilterItem filterItem = new FilterItem();
                        filterItem.setCode(fundFilter.getString("Code"));
                        filterItem.setDescription(fundFilter.getString("Description"));
                        shariahFilters.add(filterItem);
                    }

                    for(int i = 0;  i < distribution.length();i++){
                        JSONObject fundFilter = distribution.getJSONObject(i);
                        FilterItem filterItem = new FilterItem();
                        filterItem.setCode(fundFilter.getString("Code"));
                        filterItem.setDescription(fundFilter.getString("Description"));
                        distributionFilters.add(filterItem);
                    }

                    List<FundCategory> utFundCategories = new ArrayList<>();
                    // UT and PRS categories are each kept twice: as FilterItems in this fragment,
                    // and as FundCategory objects with the same code and description for the
                    // application object.
                    for(int i = 0;  i < utCat.length();i++){
                        JSONObject fundFilter = utCat.getJSONObject(i);
                        FilterItem filterItem = new FilterItem();
                        filterItem.setCode(fundFilter.getString("Code"));
                        filterItem.setDescription(fundFilter.getString("Description"));
                        utCategories.add(filterItem);

                        FundCategory fundCategory = new FundCategory();
                        fundCategory.setCode(fundFilter.getString("Code"));
                        fundCategory.setDescription(fundFilter.getString("Description"));
                        utFundCategories.add(fundCategory);
                    }

                    List<FundCategory> prsFundCategories = new ArrayList<>();
                    for(int i = 0;  i < prsCat.length();i++){
                        JSONObject fundFilter = prsCat.getJSONObject(i);
                        FilterItem filterItem = new FilterItem();
                        filterItem.setCode(fundFilter.getString("Code"));
                        filterItem.setDescription(fundFilter.getString("Description"));
                        prsCategories.add(filterItem);

                        FundCategory fundCategory = new FundCategory();
                        fundCategory.setCode(fundFilter.getString("Code"));
                        fundCategory.setDescription(fundFilter.getString("Description"));
                        prsFundCategories.add(fundCategory);
                    }

                    // Written only after every array has parsed, so a parse failure leaves the
                    // application object's previous category lists untouched.
                    globalVariable.setFunds(utFundCategories);
                    globalVariable.setSelectedFunds(prsFundCategories);
                } catch (JSONException e) {
                    ((MainActivity)getActivity()).showErrorDialog(0, e.getMessage());
                }
            }
            ((MainActivity)getActivity()).hideProgressOverlay();
        }

    }
    /**
     * Runs only because onCreate called setHasOptionsMenu(true); it hides the back item while this
     * screen is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_back).setVisible(false);
    }
}
