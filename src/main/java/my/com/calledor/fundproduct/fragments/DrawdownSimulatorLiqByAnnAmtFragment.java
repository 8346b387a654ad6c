/*
 * Runs a drawdown simulator screen: the user enters available funds, a rate of return, an
 * inflation rate and a yearly drawdown amount, and the server returns a result that is shown below
 * the inputs. The screen's state travels in a 14-slot string array, which is handed to sibling
 * screens (a principal-intact screen and a by-year screen) when the user switches tabs, so values
 * typed here are kept. Simulate checks the required fields, builds a query URL and runs
 * SimulateTask, which fills the result view through showResult. Text watchers cap and regroup the
 * numbers, and any edit hides the result and clears both result-shown flags.
 */
package my.com.calledor.fundproduct.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SecureHttpClient;
import app.daldania.StringUtils;
import app.daldania.SwappedButtonDialogBuilder;

import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.ubizz.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must
 * implement the {@link DrawdownSimulatorLiqByAnnAmtFragment.OnFragmentInteractionListener}
 * interface to handle interaction events.
 * Use the {@link DrawdownSimulatorLiqByAnnAmtFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DrawdownSimulatorLiqByAnnAmtFragment extends Fragment {

    /**
     * Holds the 14 screen values in a fixed slot order: 0 available fund, 1 rate of return, 2
     * inflation rate, 3 years, 4 payment, 5 and 6 the by-year and this screen's result-shown flags,
     * 8 result text. The other slots are passed through unchanged.
     */
    private String[] fragmentArgs;
    // rootView is for event handler
    private View rootView;
    /**
     * Host activity, cast in onAttach and dropped in onDetach.
     */
    private DrawdownSimulatorLiqByAnnAmtFragment.OnFragmentInteractionListener listener;
    /**
     * Set when Simulate starts a request and cleared in onPostExecute; each new click starts a new
     * task and overwrites this reference.
     */
    private SimulateTask simulateTask = null;

    /**
     * Both stores are built in onCreate from the activity's base context: global supplies the
     * footer text and appPreference the web API base URL used by Simulate.
     */
    private IGlobal global;
    private IAppPreference appPreference;
    private String deviceId;

    /**
     * Read once in onCreate and shown in the footer TextView in onCreateView.
     */
    private String screenFooter;

    /**
     * Bound in onCreateView; the two amount fields get LargeAmountWatcher and the two rate fields
     * MaxAmountWatcher.
     */
    private CustomEditText availableFundInput, rateOfReturnInput, inflationRateInput, paymentInput;
    private LinearLayout resultLayout, footerLayout;
    private TextView resultTextView;
    /**
     * Mirror the 14 argument slots in the same order. The flags hold the strings "true" or "false"
     * rather than booleans, and every field stays null when the fragment has no arguments.
     */
    private String availableFund,rateOfReturn,inflationRate,years, paymentAmount, byYearResultShown, resultShown, byYearResult, resultText, intactAvailableFund, intactRateOfReturn, intactInflationRate,intactResultShown,intactResult;
    /**
     * Last "Result" string read from the server answer.
     */
    private String resultValue = null;

    public DrawdownSimulatorLiqByAnnAmtFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment DrawdownSimulatorLiqByAnnAmtFragment.
     */
    public static DrawdownSimulatorLiqByAnnAmtFragment newInstance(String param1, String[] fragmentArgs) {
        // Stores the array under "arg_param_array", the key onCreate reads back. The array needs
        // at least 14 entries, because onCreate reads indices 0 to 13.
        DrawdownSimulatorLiqByAnnAmtFragment fragment = new DrawdownSimulatorLiqByAnnAmtFragment();
        Bundle args = new Bundle();

        args.putStringArray("arg_param_array", fragmentArgs);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Forces the soft keyboard on; the dialog OK buttons call it after moving focus to the empty
     * field. Needs an attached fragment, since getContext() is dereferenced.
     */
    public void showKeyboard(){
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The host must implement OnFragmentInteractionListener, or attaching throws a
     * RuntimeException before any view is built.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DrawdownSimulatorLiqByAnnAmtFragment.OnFragmentInteractionListener) {
            listener = (DrawdownSimulatorLiqByAnnAmtFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Unpacks the argument slots into the fields and builds the preference stores before
     * onCreateView needs them; setHasOptionsMenu(true) is what makes onPrepareOptionsMenu run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            // Any array shorter than 14 entries throws ArrayIndexOutOfBoundsException in the reads
            // below.
            fragmentArgs = getArguments().getStringArray("arg_param_array");
            // populate data
            availableFund = fragmentArgs[0];
            rateOfReturn = fragmentArgs[1];
            inflationRate = fragmentArgs[2];
            years = fragmentArgs[3];
            paymentAmount = fragmentArgs[4];
            byYearResultShown = fragmentArgs[5];
            resultShown = fragmentArgs[6];
            byYearResult = fragmentArgs[7];
            resultText = fragmentArgs[8];
            intactAvailableFund = fragmentArgs[9];
            intactRateOfReturn = fragmentArgs[10];
            intactInflationRate = fragmentArgs[11];
            intactResultShown = fragmentArgs[12];
            intactResult = fragmentArgs[13];

        }

        // getActivity() must be non-null here, which holds once the fragment is attached.
        global = new GlobalPreferenceStore(this.getActivity().getBaseContext());
        screenFooter = global.getScreenFooter();
        appPreference = new AgentTokenPreferenceStore(this.getActivity().getBaseContext());
        setHasOptionsMenu(true);

    }

    /**
     * Builds the view, adjusts the host's title bar, restores inputs and any earlier result, then
     * wires Simulate, Reset and the tab switches. Restoring comes before the watchers are
     * attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_drawdown_simulator_liq_by_ann_amt, container, false);

        // These views come from the host activity's layout, not this fragment's. The host must
        // contain titleLayout, main_title and btnLandAnotherFund, or these calls throw
        // NullPointerException.
        LinearLayout titleLayout = (LinearLayout) getActivity().findViewById(R.id.titleLayout);
        titleLayout.setVisibility(View.VISIBLE);
        TextView mainTitle = (TextView) getActivity().findViewById(R.id.main_title);

        boolean isTab = getResources().getBoolean(R.bool.isTab);
        String title;
        // On a tablet the title combines both strings as "<app name> (<calculator name>)";
        // otherwise only the calculator name is shown.
        if (isTab) {
            title = getContext().getResources().getString(R.string.title_app_name) + " (" + getContext().getResources().getString(R.string.nav_menu_item_reducing_principal_calculator) + ")";
        }
        else
        {
            title = getContext().getResources()
                    .getString(R.string.nav_menu_item_reducing_principal_calculator);

        }

        mainTitle.setText(title);

        Button btnLandAnotherFund = (Button)getActivity().findViewById(R.id.btnLandAnotherFund);
        btnLandAnotherFund.setVisibility(View.GONE);

        // Colours the reducing-principal tab header red with white text, marking it as the current
        // tab.
        LinearLayout tabHeaderReducingPrincipal = (LinearLayout) rootView.findViewById(R.id.TabHeaderReducingPrincipal);
        LinearLayout lLayoutLiquidation = (LinearLayout) rootView.findViewById(R.id.lLayoutLiquidation);

        int colorInt = ContextCompat.getColor(rootView.getContext(), R.color.colorRed);
        tabHeaderReducingPrincipal.setBackgroundColor(colorInt);

        int colorInt2 = ContextCompat.getColor(rootView.getContext(), R.color.colorWhite);
        TextView tabRPText = (TextView) rootView.findViewById(R.id.textHeaderRP);
        tabRPText.setTextColor(colorInt2);

        LinearLayout tabHeaderPrincipalIntact = (LinearLayout) rootView.findViewById(R.id.TabHeaderPrincipalIntact);
        tabHeaderPrincipalIntact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slots 0, 1, 2 and 4 come from the live field text (formatted and untrimmed);
                // slot 3 and slots 5 to 13 come from the stored fields. Adding the transaction to
                // the back stack lets Back return to this screen.
                fragmentArgs = new String[]{availableFundInput.getText().toString(), rateOfReturnInput.getText().toString(), inflationRateInput.getText().toString(), years, paymentInput.getText().toString(), byYearResultShown, resultShown, byYearResult, resultText, intactAvailableFund, intactRateOfReturn, intactInflationRate,intactResultShown,intactResult};
                DrawdownSimulatorPreFragment intactFragment = DrawdownSimulatorPreFragment.newInstance("",fragmentArgs);

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame, intactFragment);

                transaction.addToBackStack(null);

                transaction.commit();
            }
        });

        // Marks the liquidation sub-tab as selected.
        lLayoutLiquidation.setBackgroundResource(R.drawable.tab_right_red_line_round_corner_left_selected);


        TextView screenFooterTxt = (TextView) rootView.findViewById(R.id.txtscreenfooter);
        screenFooterTxt.setText(screenFooter);

        resultLayout = (LinearLayout) rootView.findViewById(R.id.DrawdownResult);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.fpFooter);

        availableFundInput = (CustomEditText) rootView.findViewById(R.id.txtAvailableFund);
        rateOfReturnInput = (CustomEditText) rootView.findViewById(R.id.txtRateReturn);
        inflationRateInput = (CustomEditText) rootView.findViewById(R.id.txtInflationRate);
        paymentInput = (CustomEditText) rootView.findViewById(R.id.txtPayment);
        resultTextView = (TextView) rootView.findViewById(R.id.txtresultSimulate);

        availableFundInput.setText(availableFund);
        rateOfReturnInput.setText(rateOfReturn);
        inflationRateInput.setText(inflationRate);
        paymentInput.setText(paymentAmount);

        // The result is restored only when the flag is exactly "true"; resultText must then be
        // non-null, because showResult calls equals on it.
        if("true".equals(resultShown)){
            showResult(resultText);
            resultLayout.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.VISIBLE);
        }

        // The watchers are attached only after the text is restored. If attached earlier, the
        // setText calls above would run onTextChanged, reset resultShown to "false" and hide the
        // restored result.
        availableFundInput.addTextChangedListener(new LargeAmountWatcher(availableFundInput));
        rateOfReturnInput.addTextChangedListener(new MaxAmountWatcher(rateOfReturnInput));
        inflationRateInput.addTextChangedListener(new MaxAmountWatcher(inflationRateInput));
        paymentInput.addTextChangedListener(new LargeAmountWatcher(paymentInput));
        Button btnSimulate  = (Button) rootView.findViewById(R.id.btnSimulate);
        btnSimulate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The keyboard and the old result are hidden at once and resultShown is cleared;
                // only a parsed server answer in SimulateTask shows the result again.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                resultLayout.setVisibility(View.GONE);
                resultShown = "false";
                String availableFundAmount = availableFundInput.getText().toString().trim();
                String rateReturn = rateOfReturnInput.getText().toString().trim();
                String paymentAmt = paymentInput.getText().toString().trim();

                // Fields are checked in the fixed order fund, rate, payment, and only the first
                // empty one gets a dialog. For example, fund "5,000" with rate blank shows the
                // rate message and leaves payment unchecked. Inflation is not checked and may be
                // sent empty.
                if (availableFundAmount.equals("")) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialoglayout = inflater.inflate(R.layout.confirmation_alert_layout, null);
                    TextView txtMessage = (TextView) dialoglayout.findViewById(R.id.text);

                    String message = "Please enter Available Funds.";
                    txtMessage.setText(message);
                    ImageView imageMessage = (ImageView) dialoglayout.findViewById(R.id.image);
                    imageMessage.setImageResource(R.drawable.warning);

                    SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());
                    builder.setView(dialoglayout);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            availableFundInput.requestFocus();
                            showKeyboard();
                        }
                    });

                    builder.show();
                } else if (rateReturn.equals("")) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialoglayout = inflater.inflate(R.layout.confirmation_alert_layout, null);
                    TextView txtMessage = (TextView) dialoglayout.findViewById(R.id.text);

                    String message = "Please enter Rate of Return on Available Funds.";
                    txtMessage.setText(message);
                    ImageView imageMessage = (ImageView) dialoglayout.findViewById(R.id.image);
                    imageMessage.setImageResource(R.drawable.warning);

                    SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());
                    builder.setView(dialoglayout);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rateOfReturnInput.requestFocus();
                            showKeyboard();
                        }
                    });

                    builder.show();
                }
                else if (paymentAmt.equals("")) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialoglayout = inflater.inflate(R.layout.confirmation_alert_layout, null);
                    TextView txtMessage = (TextView) dialoglayout.findViewById(R.id.text);

                    String message = "Please enter Amount to drawdown anually.";
                    txtMessage.setText(message);
                    ImageView imageMessage = (ImageView) dialoglayout.findViewById(R.id.image);
                    imageMessage.setImageResource(R.drawable.warning);

                    SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());
                    builder.setView(dialoglayout);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            paymentInput.requestFocus();
                            showKeyboard();
                        }
                    });

                    builder.show();
                }
                else {
                    // The URL is base URL, then the path resource, then the query. The query uses
                    // the field text as shown, not the trimmed copies, so grouping commas are
                    // included: rate "5", inflation "", payment "12,000" and fund "100,000" give
                    // "GetYear?strAnnualRate=5&inflation=&strPayment=12,000&strPV=100,000".
                    String baseUrl = appPreference.GetWebAPIURL();

                    String query = "GetYear?strAnnualRate="+rateOfReturnInput.getText()+"&inflation="+inflationRateInput.getText()+"&strPayment="+paymentInput.getText()+"&strPV="+availableFundInput.getText();

                    String url = baseUrl + getString(R.string.url_fund_get_drawdownsimulator) + query;

                    ((MainActivity) getActivity()).showProgressOverlay();

                    // The progress overlay shown just before this needs the host to be
                    // MainActivity; onPostExecute hides it again unless the fragment has detached
                    // by then.
                    simulateTask = new DrawdownSimulatorLiqByAnnAmtFragment.SimulateTask();
                    simulateTask.execute(url);
                }

            }
        });
        Button btnReset  = (Button) rootView.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                resultLayout.setVisibility(View.GONE);
                // Reset clears the inputs and the stored years and payment. The result text shows
                // "0" until the next run.
                resultShown = "false";
                // The watchers are still attached, so clearing each field also runs their
                // onTextChanged, which sets byYearResultShown to "false" as well.
                availableFundInput.setText("");
                rateOfReturnInput.setText("");
                inflationRateInput.setText("");
                paymentInput.setText("");
                resultTextView.setText("0");
                years = "";
                paymentAmount = "";
                availableFundInput.requestFocus();
            }
        });
        // Only rbByYear acts: it passes the same 14-slot snapshot to the by-year screen and adds
        // it to the back stack. Other checked ids are ignored.
        final RadioGroup radioGroup = (RadioGroup)rootView.findViewById(R.id.rbGroupDrawdown);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {


                if (checkedId == R.id.rbByYear) {
                    fragmentArgs = new String[]{availableFundInput.getText().toString(), rateOfReturnInput.getText().toString(), inflationRateInput.getText().toString(), years, paymentInput.getText().toString(), byYearResultShown, resultShown, byYearResult, resultText, intactAvailableFund, intactRateOfReturn, intactInflationRate,intactResultShown,intactResult};
                    DrawdownSimulatorLiqByYearFragment byYearFragment = DrawdownSimulatorLiqByYearFragment.newInstance("",fragmentArgs);

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.frame, byYearFragment);
                    transaction.addToBackStack(null);

                    transaction.commit();
                }
            }

        });

        return rootView;
    }

    /**
     * Drops the host reference so the detached fragment no longer holds the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Hides the back item while this screen is shown. The menu must contain menu_back, since
     * findItem returns null when the item is absent.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem backItem= menu.findItem(R.id.menu_back);
        backItem.setVisible(false);
    }

    /**
     * Watches a rate field: it undoes edits that StringUtils.hasMoreThanTwoDecimals rejects, caps
     * values at 999.99, regroups thousands and keeps the caret at the end.
     */
    public class MaxAmountWatcher implements TextWatcher {

        EditText editText;
        /**
         * Text before the current edit, captured in beforeTextChanged and restored when an edit is
         * rejected.
         */
        private String previousText;

        public MaxAmountWatcher(EditText editText){
            this.editText = editText;
        }
        /**
         * The watcher removes itself so its own setText calls do not re-enter it, and re-adds
         * itself on both the normal and the exception path. For example, typing "1000" parses to
         * 1000, which is above 999.99, so "999.99" is formatted and shown.
         */
        public void afterTextChanged(Editable s) {

            try {
                editText.removeTextChangedListener(this);
                String text = editText.getText().toString();

                if (StringUtils.hasMoreThanTwoDecimals(text,2))
                {
                    editText.setText(previousText);
                    editText.setSelection(editText.getText().toString().length());
                }
                else
                {
                    if (text != null && !text.equals(""))
                    {
                        // A leading "." becomes "0." before the parse, which reads "0." as 0.0.
                        if (text.startsWith("."))
                        {
                            editText.setText("0.");
                        }
                        String originalstring = editText.getText().toString();
                        String separatedstr = originalstring.replaceAll(",","");

                        // Text that is not a number, such as a lone "-", throws
                        // NumberFormatException; the catch below re-attaches the watcher and
                        // leaves the text as typed.
                        double v = Double.parseDouble(separatedstr);
                        if (v > 999.99)
                        {
                            separatedstr = "999.99";
                        }

                        if (!text.equals(""))
                            editText.setText(StringUtils.formatThousands(separatedstr));

                        editText.setSelection(editText.getText().toString().length());
                    }
                }
                editText.addTextChangedListener(this);

            } catch (Exception ex) {
                ex.printStackTrace();
                editText.addTextChangedListener(this);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            previousText = s.toString();
        }

        /**
         * Any user edit means the inputs no longer match a shown result, so the block is hidden
         * and both flags are cleared; neither this screen nor the by-year screen then restores a
         * stale result.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            resultLayout.setVisibility(View.GONE);
            byYearResultShown = "false";
            resultShown = "false";
        }

    }

    /**
     * Watches an amount field the same way, but caps values at 999999999999.99.
     */
    public class LargeAmountWatcher implements TextWatcher {

        EditText editText;
        private String previousText;

        public LargeAmountWatcher(EditText editText){
            this.editText = editText;
        }
        /**
         * Unlike MaxAmountWatcher, the cap is written into the field and the text is then re-read
         * before formatting, and a leading "." skips the parse. Example: "1234567890123" exceeds
         * the cap, so the field becomes "999999999999.99", which is read back, stripped of commas
         * and formatted.
         */
        public void afterTextChanged(Editable s) {

            try {
                editText.removeTextChangedListener(this);
                String text = editText.getText().toString();

                if (StringUtils.hasMoreThanTwoDecimals(text,2))
                {
                    editText.setText(previousText);
                    editText.setSelection(editText.getText().toString().length());
                }
                else if(text != null && !text.equals(""))
                {
                    if (text.startsWith("."))
                    {
                        editText.setText("0.");
                    }
                    else
                    {
                        String originalstring = editText.getText().toString();
                        String separatedstr = originalstring.replaceAll(",","");

                        Double v = Double.parseDouble(separatedstr);
                        if (v > 999999999999.99D)
                            editText.setText("999999999999.99");
                    }
                    String originalstring = editText.getText().toString();
                    String separatedstr = originalstring.replaceAll(",","");
                    if (!text.equals(""))
                        editText.setText(StringUtils.formatThousands(separatedstr));

                    editText.setSelection(editText.getText().toString().length());
                }

                editText.addTextChangedListener(this);

            } catch (Exception ex) {
                ex.printStackTrace();
                editText.addTextChangedListener(this);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            resultLayout.setVisibility(View.GONE);
            byYearResultShown = "false";
            resultShown = "false";
        }

    }
    /**
     * Fetches the simulation on a background thread and applies the answer on the UI thread in
     * onPostExecute.
     */
    public class SimulateTask extends AsyncTask<String, Void, Integer> {


        /**
         * After the fetch, responseCode and errorMessage are read from it; it is nulled once the
         * task finishes.
         */
        SecureHttpClient connector = new SecureHttpClient();

        /**
         * Written in doInBackground and read in onPostExecute; it stays "" unless the fetch
         * returns a body.
         */
        String response = "";

        /**
         * Takes only the first URL. The returned response code is passed on to showErrorDialog in
         * onPostExecute.
         */
        @Override
        protected Integer doInBackground(String... urls) {

            String URL = urls[0];
            response = connector.fetchForScreen(URL, rootView.getContext(), this.getClass().getName(), deviceId);

            return connector.responseCode;
        }

        /**
         * MainActivity.showErrorDialog gets the code and message on every run, and the body is
         * parsed only when it is non-empty. An empty body leaves the result hidden and only the
         * overlay is removed.
         */
        @Override
        protected void onPostExecute(Integer result) {

            // Fragment is no longer attached. Cancel.
            if (getContext() == null) return;

            ((MainActivity) getActivity()).showErrorDialog(result, connector.errorMessage);


            // Show the simulated result when the server returned a response
            if ((response != null && response.length() > 0)) {

                JSONObject obj;

                try{

                    obj = new JSONObject(response);
                    // The server answer carries the value under "Result".
                    resultValue = obj.getString("Result");


                    // The result block is shown once the answer is read, and the flag is set so
                    // it is restored on return.
                    resultLayout.setVisibility(View.VISIBLE);
                    footerLayout.setVisibility(View.VISIBLE);
                    resultShown = "true";



                    // resultText keeps the value, so slot 8 of later snapshots carries it to the
                    // other screens and back.
                    showResult(resultValue);
                    resultText = resultValue;

                } catch(JSONException e){
                    // A body that is not the answer, such as an error page, is reported like a
                    // failed request and leaves the result hidden.
                    ((MainActivity) getActivity()).showErrorDialog(0, e.getMessage());
                }
            }


            ((MainActivity) getActivity()).hideProgressOverlay();

            // Both references are cleared so the finished task and its client are not kept.
            connector = null;

            simulateTask = null;

        }

    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * An exact "NaN" shows the perpetuity text in place of the number and its labels; any other
     * value is written into the number view. The value must be non-null, and the views are looked
     * up from rootView, so this works only after onCreateView.
     */
    private void showResult(String value) {
        TextView resultSimulate = (TextView) rootView.findViewById(R.id.txtresultSimulate);
        TextView resultPerpetuity = (TextView) rootView.findViewById(R.id.txtResultPerpetuity);
        TextView labelresult1 = (TextView) rootView.findViewById(R.id.txtLabelResult1);
        TextView labelresult2 = (TextView) rootView.findViewById(R.id.txtLabelResult2);

        if (value.equals("NaN"))
        {
            labelresult1.setVisibility(View.GONE);
            labelresult2.setVisibility(View.GONE);
            resultSimulate.setVisibility(View.GONE);
            resultPerpetuity.setVisibility(View.VISIBLE);
        }
        else
        {
            labelresult1.setVisibility(View.VISIBLE);
            labelresult2.setVisibility(View.VISIBLE);
            resultSimulate.setVisibility(View.VISIBLE);
            resultPerpetuity.setVisibility(View.GONE);
            resultSimulate.setText(value);
        }
    }
}
