/*
 * Runs the principal-intact drawdown calculator screen: the user types available funds, a rate of
 * return and an inflation rate, a web API returns the annual drawdown amount, and the screen shows
 * it in a highlighted sentence. All state arrives and leaves as one 14-entry string array. Entries
 * 0 to 8 belong to the liquidation screens and are only carried along, 9 to 11 prefill this
 * screen's inputs, 12 is a "true"/"false" result flag and 13 is the last result. Either tab click
 * rebuilds that array and hands it to DrawdownSimulatorLiqByYearFragment. The simulate button
 * validates input and starts SimulateTask, whose callback stores the result so the next hand-off
 * carries it.
 */
package my.com.calledor.fundproduct.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
 * Use the {@link DrawdownSimulatorPreFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class DrawdownSimulatorPreFragment extends Fragment {
    /**
     * Host activity as the listener interface, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;
    /**
     * The shared 14-entry state array; it is replaced by the tab clicks before being passed on.
     */
    private String[] paramArray;
    /**
     * Device identifier that SimulateTask passes to every fetch.
     */
    private String androidId;
    private IAppPreference preferences;
    private IGlobal globalInfo;
    private LinearLayout resultLayout,footerLayout;
    private CustomEditText availableFundsInput, rateOfReturnInput, inflationRateInput;
    private SimulateTask simulateTask = null;
    private View rootView;
    private TextView resultView;
    /**
     * Prefill values for the three inputs (array entries 9 to 11); annualDrawdownAmount holds the
     * last "Result" string parsed from the server.
     */
    private String initialAvailableFunds,initialRateOfReturn,initialInflationRate,annualDrawdownAmount = null;
    private String screenFooter;
    /**
     * Liquidation screen values (array entries 0 to 8), kept only so they can be passed back
     * unchanged.
     */
    private String liqAvailableFund, liqRateOfReturn, liqInflationRate, liqYears, liqPaymentAmount, byYearResultShown, byAmountResultShown, byYearResult, byAmountResult;
    /**
     * resultAvailable is the string "true" or "false", not a boolean; savedResult is the amount
     * shown when it is "true".
     */
    private String resultAvailable,savedResult;

    /**
     * Stores the array under "arg_param_array"; onCreate reads indexes 0 to 13 from it, so callers
     * must pass at least 14 entries.
     */
    public static DrawdownSimulatorPreFragment newInstance(String param1, String[] paramArray) {
        DrawdownSimulatorPreFragment fragment = new DrawdownSimulatorPreFragment();
        Bundle args = new Bundle();
        args.putStringArray("arg_param_array",paramArray);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast if the host activity does not implement OnFragmentInteractionListener, so a
        // wrong host surfaces at attach time rather than later.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Opens the keyboard after a validation dialog's OK button has moved focus back to the empty
     * field.
     */
    public void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and reused by every SimulateTask the fragment starts.
        androidId = Settings.Secure.getString(getContext().getContentResolver(),     Settings.Secure.ANDROID_ID);
        // Supplies the web API base URL used when the simulate button builds its request.
        preferences= new AgentTokenPreferenceStore(getContext());
        // Get parameters from calling Fragment
        if (getArguments() != null) {
            // Each index has a fixed meaning that both tab-click handlers rebuild in the same
            // order, so any reordering must change all three places together.
            paramArray = getArguments().getStringArray("arg_param_array");
            liqAvailableFund = paramArray[0];
            liqRateOfReturn = paramArray[1];
            liqInflationRate = paramArray[2];
            liqYears = paramArray[3];
            liqPaymentAmount = paramArray[4];
            byYearResultShown = paramArray[5];
            byAmountResultShown = paramArray[6];
            byYearResult = paramArray[7];
            byAmountResult = paramArray[8];
            initialAvailableFunds = paramArray[9];
            initialRateOfReturn = paramArray[10];
            initialInflationRate = paramArray[11];
            resultAvailable = paramArray[12];
            savedResult = paramArray[13];
        }
        // The footer text is read once here and set on the layout in onCreateView.
        globalInfo = new GlobalPreferenceStore(getActivity().getBaseContext());
        screenFooter = globalInfo.getScreenFooter();

        // Needed so onPrepareOptionsMenu is called and can hide the back item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_drawdown_simulator_pre, container, false);

        ((LinearLayout)getActivity().findViewById(R.id.titleLayout)).setVisibility(View.VISIBLE);
        TextView mainTitle = ((TextView)getActivity().findViewById(R.id.main_title));
        // On layouts whose isTab flag is set, the title gets the app name followed by the
        // calculator name in brackets; otherwise only the calculator name is shown.
        mainTitle.setText(getResources().getBoolean(R.bool.isTab) ?
                getContext().getResources().getString(R.string.title_app_name) + " ("+ getContext().getResources().getString(R.string.nav_menu_item_principal_intact_calculator) +")" :
                getContext().getResources().getString(R.string.nav_menu_item_principal_intact_calculator));
        // Hides a header button that belongs to the activity, not to this screen.
        Button headerText = (Button) getActivity().findViewById(R.id.btnLandAnotherFund);
        headerText.setVisibility(View.GONE);

        ((LinearLayout)rootView.findViewById(R.id.TabHeaderPrincipalIntact)).setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.colorRed));
        ((TextView)rootView.findViewById(R.id.textHeaderPI)).setTextColor(ContextCompat.getColor(rootView.getContext(),R.color.colorWhite));

        ((LinearLayout)rootView.findViewById(R.id.TabHeaderReducingPrincipal)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This uses the liquidation screens' values as they stand.
                paramArray =  new String[] { liqAvailableFund,liqRateOfReturn,liqInflationRate,liqYears,liqPaymentAmount,byYearResultShown,byAmountResultShown,byYearResult,byAmountResult,
                        availableFundsInput.getText().toString(),rateOfReturnInput.getText().toString(),inflationRateInput.getText().toString(),resultAvailable,savedResult};
                // Added to the back stack, so pressing back returns to this screen instead of
                // leaving the simulator.
                DrawdownSimulatorLiqByYearFragment fragment = DrawdownSimulatorLiqByYearFragment.newInstance("",paramArray);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.frame, fragment);
                ft.addToBackStack(null).commit();
            }
        });

        ((LinearLayout)rootView.findViewById(R.id.lLayoutPreservation)).setBackgroundResource(R.drawable.tab_right_red_line_round_corner_right_selected);
        ((TextView)rootView.findViewById(R.id.txtPreservation)).setTextColor(getContext().getResources().getColor(R.color.colorWhite));

        ((TextView)rootView.findViewById(R.id.txtscreenfooter)).setText(screenFooter);

        // View references used by the watchers, by showResult and by the button handlers below.
        resultLayout = (LinearLayout) rootView.findViewById(R.id.DrawdownResult);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.fpFooter);
        availableFundsInput = (CustomEditText) (rootView.findViewById(R.id.txtAvailableFund));
        rateOfReturnInput = (CustomEditText) (rootView.findViewById(R.id.txtRateReturn));
        inflationRateInput = (CustomEditText) (rootView.findViewById(R.id.txtInflationRate));
        resultView = (TextView) (rootView.findViewById(R.id.txtresultSimulate));



        // The inputs are filled before the watchers are attached, so this prefill neither gets
        // reformatted nor resets resultAvailable.
        availableFundsInput.setText(initialAvailableFunds);
        rateOfReturnInput.setText(initialRateOfReturn);
        inflationRateInput.setText(initialInflationRate);
        // Restores the answer from an earlier visit only when the incoming flag at index 12 is
        // exactly "true".
        if ("true".equals(resultAvailable)) {
            showResult(savedResult);
        }

        // If these were attached before the setText calls and showResult above, their
        // onTextChanged would hide the restored result and set the flag to "false".
        availableFundsInput.addTextChangedListener(new AmountTextWatcher(availableFundsInput));
        rateOfReturnInput.addTextChangedListener(new RateTextWatcher(rateOfReturnInput));
        inflationRateInput.addTextChangedListener(new RateTextWatcher(inflationRateInput));

        ((Button) rootView.findViewById(R.id.btnSimulate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the keyboard so the progress overlay and any dialog are not covered.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);

                // Any earlier answer is hidden before validation, so a failed attempt leaves no
                // stale result showing.
                resultLayout.setVisibility(View.GONE);
                String amt = availableFundsInput.getText().toString().trim();
                String rateofreturn = rateOfReturnInput.getText().toString().trim();
                // Only available funds and rate of return are required; an empty inflation rate is
                // sent as an empty parameter.
                if (amt.equals("")) {
                    LayoutInflater factory = getActivity().getLayoutInflater();
                    final View DialogView = factory.inflate(R.layout.confirmation_alert_layout, null);
                    TextView messageText = (TextView)DialogView.findViewById(R.id.text);
                    messageText.setText("Please enter Available Funds.");
                    ImageView image = (ImageView)DialogView.findViewById(R.id.image);
                    image.setImageResource(R.drawable.warning);
                    SwappedButtonDialogBuilder alert = new SwappedButtonDialogBuilder(getContext());
                    alert.setView(DialogView);
                    // OK puts focus back on the missing field and reopens the keyboard so the user
                    // can type at once.
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            availableFundsInput.requestFocus();
                            showSoftKeyboard();
                        }

                    });
                    alert.show();
                }
                else if (rateofreturn.equals("")){
                    LayoutInflater factory = getActivity().getLayoutInflater();
                    final View DialogView = factory.inflate(R.layout.confirmation_alert_layout, null);
                    TextView messageText = (TextView)DialogView.findViewById(R.id.text);
                    messageText.setText("Please enter Rate of Return on Available Funds.");
                    ImageView image = (ImageView)DialogView.findViewById(R.id.image);
                    image.setImageResource(R.drawable.warning);
                    SwappedButtonDialogBuilder alert = new SwappedButtonDialogBuilder(getContext());
                    alert.setView(DialogView);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            rateOfReturnInput.requestFocus();
                            showSoftKeyboard();
                        }

                    });
                    alert.show();
                }
                else {
                    // The query uses the field texts as displayed, not the trimmed copies checked
                    // above, so any separators added by the watchers are included.
                    String server = preferences.GetWebAPIURL();
                    String qs = "GetPreservation?strAnnualRate=" + rateOfReturnInput.getText()
                            + "&inflation=" + inflationRateInput.getText()
                            + "&strPV=" + availableFundsInput.getText() ;
                    // Joins the stored base URL, a resource path and the query, for example
                    // strAnnualRate=5&inflation=3&strPV=100,000 after the resource path.
                    String url = server + getString(R.string.url_fund_get_drawdownsimulator) + qs;
                    ((MainActivity) getActivity()).showProgressOverlay();
                    // A new task is created per click, because an AsyncTask instance can run only
                    // once.
                    simulateTask = new SimulateTask();
                    simulateTask.execute(url);
                }

            }
        });

        ((Button) rootView.findViewById(R.id.btnReset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the fields also fires their watchers, which set resultAvailable to
                // "false", so an emptied screen does not pass on the old answer.
                resultLayout.setVisibility(View.GONE);
                availableFundsInput.setText("");
                rateOfReturnInput.setText("");
                inflationRateInput.setText("");
                // Puts a placeholder back into the hidden result view.
                resultView.setText("0.00");
                availableFundsInput.requestFocus();
            }
        });

        ((LinearLayout)rootView.findViewById(R.id.lLayoutLiquidation)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first nine entries are re-read from the current paramArray before rebuilding
                // it.
                liqAvailableFund = paramArray[0] ;
                liqRateOfReturn = paramArray[1] ;
                liqInflationRate = paramArray[2] ;
                liqYears = paramArray[3] ;
                liqPaymentAmount = paramArray[4] ;
                byYearResultShown = paramArray[5] ;
                byAmountResultShown = paramArray[6] ;
                byYearResult = paramArray[7] ;
                byAmountResult = paramArray[8] ;

                // Entries 9 to 11 come from the live inputs, so values typed but not yet simulated
                // still go to the liquidation screen.
                paramArray =  new String[] { liqAvailableFund,liqRateOfReturn,liqInflationRate,liqYears,liqPaymentAmount,byYearResultShown,byAmountResultShown,byYearResult,byAmountResult,
                        availableFundsInput.getText().toString(),rateOfReturnInput.getText().toString(),inflationRateInput.getText().toString(),resultAvailable,savedResult};
                DrawdownSimulatorLiqByYearFragment fragment = DrawdownSimulatorLiqByYearFragment.newInstance("",paramArray);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.frame, fragment);
                ft.addToBackStack(null).commit();
            }
        });
        return rootView;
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

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the back item on this screen; it relies on the setHasOptionsMenu call in onCreate.
        MenuItem item = menu.findItem(R.id.menu_back);
        item.setVisible(false);
    }

    /**
     * Reformats a rate field on each edit, adding thousands separators and capping the value at
     * 999.99.
     */
    public class RateTextWatcher implements TextWatcher {
        /**
         * Text before the current edit; it is restored when the helper reports more than two
         * decimals.
         */
        private String previousText;
        EditText editText;

        public RateTextWatcher(EditText et){
            this.editText = et;
        }

        @Override
        public void afterTextChanged(Editable etext) {
            try {
                // Detached while it rewrites the text, because each setText would otherwise call
                // this method again recursively.
                editText.removeTextChangedListener(this);
                String oValue = editText.getText().toString();

                // When StringUtils.hasMoreThanTwoDecimals reports a violation, the else branch
                // below puts back previousText, undoing the keystroke.
                if (!StringUtils.hasMoreThanTwoDecimals(oValue, 2)) {
                    if (oValue != null && !oValue.equals("")) {
                        // A leading dot becomes "0." so the value parses and shows a leading zero.
                        if (oValue.startsWith(".")) {
                            editText.setText("0.");
                        }
                        // The format yields the regex "[,]", so this strips commas, turning
                        // "1,234.5" into "1234.5" before parsing.
                        String replaceable = String.format("[%s,]", "");
                        String cleanString = editText.getText().toString().replaceAll(replaceable, "");
                        // Typing "1000" yields 1000 > 999.99, so the text becomes "999.99" before
                        // it is formatted.
                        if (Double.parseDouble(cleanString) > 999.99) {
                            cleanString = "999.99";
                        }
                        if (!oValue.equals("")) {
                            cleanString = StringUtils.formatThousands(cleanString);
                            editText.setText(cleanString);
                        }
                        // Keeps the caret at the end after each rewrite, because setText moves the
                        // cursor.
                        editText.setSelection(editText.getText().toString().length());
                    }
                }
                else {
                    editText.setText(previousText);
                    editText.setSelection(editText.getText().toString().length());
                }
                editText.addTextChangedListener(this);
            } catch (Exception ex) {

                ex.printStackTrace();
                // Reattaching here as well keeps the watcher active after a parse failure; the
                // edit that caused it is left as typed.
                editText.addTextChangedListener(this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            resultLayout.setVisibility(View.GONE);
            // Any edit to a rate hides the result and clears the flag passed on at index 12.
            resultAvailable = "false";
        }
    }

    /**
     * Same steps as RateTextWatcher for the available funds field, but the cap is 999999999999.99.
     */
    public class AmountTextWatcher implements TextWatcher {
        private String previousText;
        EditText editText;

        public AmountTextWatcher(EditText et){
            this.editText = et;
        }

        @Override
        public void afterTextChanged(Editable etext) {
            try {
                editText.removeTextChangedListener(this);
                String oValue = editText.getText().toString();

                if (!StringUtils.hasMoreThanTwoDecimals(oValue, 2)) {
                    if (oValue != null && !oValue.equals("")) {
                        // The cap is checked only when the text does not start with a dot, because
                        // "0." is already below it.
                        if (oValue.startsWith(".")) {
                            editText.setText("0.");
                        }
                        else {
                            String replaceable = String.format("[%s,]", "");
                            String cleanString = editText.getText().toString().replaceAll(replaceable, "");
                            // Here the capped value goes straight into the field, so the lines
                            // below read it back, strip commas again and format it.
                            if (Double.parseDouble(cleanString) > 999999999999.99) {
                                editText.setText("999999999999.99");
                            }
                        }
                        String replaceable = String.format("[%s,]", "");
                        String cleanString = editText.getText().toString().replaceAll(replaceable, "");
                        if (!oValue.equals("")) {
                            cleanString = StringUtils.formatThousands(cleanString);
                            editText.setText(cleanString);
                        }
                        editText.setSelection(editText.getText().toString().length());
                    }
                }
                else {
                    editText.setText(previousText);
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
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Editing the amount also invalidates the shown answer and the flag passed on at index
            // 12; savedResult keeps its old value.
            resultLayout.setVisibility(View.GONE);
            resultAvailable = "false";
        }
    }

    /**
     * Fetches the calculation off the main thread and shows it on completion; the caller shows the
     * progress overlay before execute.
     */
    public class SimulateTask extends AsyncTask<String, Void, Integer> {
        SecureHttpClient webCaller = new SecureHttpClient();
        String fetchString = "";

        @Override
        protected Integer doInBackground(String...params) {
            String fetchURL = params[0];
            // fetchForScreen returns the body, and the status code is then read from the client's
            // responseCode field.
            fetchString = webCaller.fetchForScreen(fetchURL, rootView.getContext(), this.getClass().getName(),androidId);
            return webCaller.responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Returns before touching any views when getContext() is null.
            if(getContext() == null)
                return;

            ((MainActivity) getActivity()).showErrorDialog(responseCode, webCaller.errorMessage);

            // An empty or null body shows nothing new; the overlay is still hidden below.
            if (fetchString != null && fetchString.length() > 0) {
                try {
                    JSONObject obj = new JSONObject(fetchString);
                    // The "Result" string is shown as received, so the amount's formatting comes
                    // from the server.
                    annualDrawdownAmount = obj.getString("Result");

                    showResult(annualDrawdownAmount);
                    // Setting the flag and saved amount here makes the next tab hand-off carry the
                    // answer at indexes 12 and 13.
                    resultAvailable = "true";
                    savedResult = annualDrawdownAmount;
                }
                catch (JSONException e) {
                    // A body that is not the answer, such as an error page, is reported like a
                    // failed request and leaves the result hidden.
                    ((MainActivity) getActivity()).showErrorDialog(0, e.getMessage());
                }
            }

            ((MainActivity) getActivity()).hideProgressOverlay();
            // Drops the client and the task reference once the request has finished.
            this.webCaller = null;
            simulateTask = null;
        }
    }

    /**
     * Shows the result and footer and highlights the currency and amount; this requires the views
     * found in onCreateView.
     */
    private void showResult(String amount) {
        resultLayout.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.VISIBLE);

        // The fixed prefix before "MYR" is exactly 45 characters, which the span start below
        // depends on.
        String value = "Your annual drawdown amount in retirement is MYR" + amount + ".\nYour principal amount will remain intact in perpetuity.";
        int length = amount.length();
        // Highlight the "MYR" prefix and the amount
        Spannable wordToSpan = new SpannableString(value);
        // The span covers "MYR" plus the amount, so for "12,000.00" (length 9) it runs from 45 to
        // 57; changing the sentence's opening words means changing 45.
        wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colordrawdownamt)), 45, 45+3+length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        resultView.setText(wordToSpan);
    }
}
