/*
 * Collects an available fund, a rate of return, an inflation rate and a number of years. It checks
 * that the fund, rate and years are filled in, then sends them as a GetPayment query to a web API
 * and shows the "Result" field of the JSON reply. A 14-slot string array in the fragment arguments
 * carries input text and result flags between this screen and two sibling simulator screens. The
 * array is unpacked in onCreate and rebuilt from the live inputs whenever the user leaves through
 * the tab header or the radio group. Three TextWatcher inner classes reformat and clamp the
 * inputs, and on each change they hide the previous result and reset the shown flags. The
 * background task reports back through MainActivity's progress overlay and error dialog, so the
 * host must be that activity.
 */
package my.com.calledor.fundproduct.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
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
 * Slots 0 to 3 of the carried array hold raw input text, and the flag slots hold the strings
 * "true" or "false" rather than booleans.
 */
public class DrawdownSimulatorLiqByYearFragment extends Fragment {

    /**
     * Read once in onCreate from GlobalPreferenceStore and written into the footer text view in
     * onCreateView.
     */
    private String screenFooter;
    private View rootView;
    /**
     * Supplies the web API base URL that the simulate button puts in front of the request path.
     */
    private IAppPreference preference;
    private IGlobal globalProvider;


    /**
     * Sent with every simulate request as the last argument to fetchForScreen.
     */
    private String androidId;

    /**
     * Assigned in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener listener;
    private static final String ARG_PARAM_ARRAY = "arg_param_array";
    /**
     * Holds the incoming arguments after onCreate and is replaced with a freshly built array each
     * time the user navigates to a sibling screen.
     */
    private String[] paramArray;

    private String availableFund;
    private String rateOfReturn;
    private String inflationRate;
    private String years;
    private String paymentAmount;
    /**
     * Becomes "true" only after a reply that parses. onCreateView shows the stored resultAmount
     * only when this equals "true", so a null value counts as hidden.
     */
    private String resultShown;
    private String byAmountResultShown;
    private String resultAmount;

    /**
     * This screen only passes slots 8 to 13 on to the next screen and never changes them.
     */
    private String byAmountResult;
    private String intactAvailableFund;
    private String intactRateOfReturn;
    private String intactInflationRate;
    private String intactResultShown;
    private String intactResult;

    private CustomEditText availableFundInput;
    private CustomEditText rateInput;
    private CustomEditText inflationInput;
    private CustomEditText yearsInput;
    private TextView resultText;

    private LinearLayout resultLayout;
    private LinearLayout footerLayout;

    /**
     * Non-null from the moment a simulate request starts until its onPostExecute runs past the
     * null-context check.
     */
    private SimulateTask simulateTask = null;
    private String resultValue = null;


    /**
     * Only param2 is stored in the arguments, and param1 is ignored. The array must follow the
     * 14-slot order that onCreate reads.
     */
    public static DrawdownSimulatorLiqByYearFragment newInstance(String param1, String[] param2) {
        DrawdownSimulatorLiqByYearFragment fragment = new DrawdownSimulatorLiqByYearFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_PARAM_ARRAY, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * toggleSoftInput flips the keyboard's state, so if the keyboard is already up this call can
     * hide it. The validation dialogs call it after moving focus to the empty field.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The host activity must implement OnFragmentInteractionListener. Any other host makes
     * attaching fail with a RuntimeException.
     */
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

        // Get android id
        this.androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        this.preference = new AgentTokenPreferenceStore(this.getContext());

        // Get passing parameter
        if (getArguments() != null) {
            // When arguments are present, the array must hold at least 14 entries in this fixed
            // order: four input texts, paymentAmount, the result flags and amount, then six saved
            // values. A shorter array throws ArrayIndexOutOfBoundsException here. The sibling
            // simulator fragments build the same layout, so the order must stay in step across
            // them.
            paramArray = getArguments().getStringArray(ARG_PARAM_ARRAY);
            availableFund = paramArray[0];
            rateOfReturn = paramArray[1];
            inflationRate = paramArray[2];
            years = paramArray[3];
            paymentAmount = paramArray[4];
            resultShown = paramArray[5];
            byAmountResultShown = paramArray[6];
            resultAmount = paramArray[7];

            byAmountResult = paramArray[8];
            intactAvailableFund = paramArray[9];
            intactRateOfReturn = paramArray[10];
            intactInflationRate = paramArray[11];
            intactResultShown = paramArray[12];
            intactResult = paramArray[13];
        }

        // The base context of the activity backs the preference store that provides the footer
        // text.
        globalProvider = new GlobalPreferenceStore(this.getActivity().getBaseContext());
        screenFooter = globalProvider.getScreenFooter();

        // Needed so that onPrepareOptionsMenu is called and can hide the back item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_drawdown_simulator_liq_by_year, container, false);

        // These views live in the activity's layout, not the fragment's, so the host layout must
        // contain titleLayout, main_title and btnLandAnotherFund.
        LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.titleLayout);
        ll.setVisibility(View.VISIBLE);//enable header title
        TextView header = (TextView) getActivity().findViewById(R.id.main_title);
        // On tablets the title is the app name followed by the calculator name in parentheses. On
        // phones it is the calculator name alone.
        header.setText((getResources().getBoolean(R.bool.isTab) ? getContext().getResources().getString(R.string.title_app_name) + " (" + getContext().getResources().getString(R.string.nav_menu_item_reducing_principal_calculator) + ")" : getContext().getResources().getString(R.string.nav_menu_item_reducing_principal_calculator)));

        Button btnland = (Button) getActivity().findViewById(R.id.btnLandAnotherFund);
        btnland.setVisibility(View.GONE);

        // Marks the reducing-principal tab as the active one with a red background and white label
        // text.
        LinearLayout TabHeaderReducingPrincipalActive = (LinearLayout) rootView.findViewById(R.id.TabHeaderReducingPrincipal);
        TabHeaderReducingPrincipalActive.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.colorRed));
        TextView headerTextActive = (TextView) rootView.findViewById(R.id.textHeaderRP);
        headerTextActive.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorWhite));


        // Tapping the principal-intact tab moves to DrawdownSimulatorPreFragment and adds the
        // change to the back stack.
        LinearLayout tabHeaderPrincipalIntact = (LinearLayout) rootView.findViewById(R.id.TabHeaderPrincipalIntact);
        tabHeaderPrincipalIntact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slots 0 to 3 come from the current field text, not the stored fields, so edits
                // made since onCreate carry over to the next screen.
                paramArray = new String[]
                        {availableFundInput.getText().toString()
                                , rateInput.getText().toString()
                                , inflationInput.getText().toString()
                                , yearsInput.getText().toString()
                                , paymentAmount
                                , resultShown
                                , byAmountResultShown
                                , resultAmount
                                , byAmountResult
                                , intactAvailableFund
                                , intactRateOfReturn
                                , intactInflationRate
                                , intactResultShown
                                , intactResult
                        };
                DrawdownSimulatorPreFragment drawdownSimulatorPreFragment = DrawdownSimulatorPreFragment.newInstance("", paramArray);
                getFragmentManager().beginTransaction().replace(R.id.frame, drawdownSimulatorPreFragment).addToBackStack(null).commit();

            }
        });

        resultLayout = (LinearLayout) rootView.findViewById(R.id.DrawdownResult);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.fpFooter);

        LinearLayout lLayoutLiquidation = (LinearLayout) rootView.findViewById(R.id.lLayoutLiquidation);
        // Draws the liquidation option as the selected one of its pair.
        lLayoutLiquidation.setBackgroundResource(R.drawable.tab_right_red_line_round_corner_left_selected);

        //screenFooter
        TextView txtscreenFooter = (TextView) rootView.findViewById(R.id.txtscreenfooter);
        txtscreenFooter.setText(screenFooter);

        availableFundInput = (CustomEditText) rootView.findViewById(R.id.txtAvailableFund);
        rateInput = (CustomEditText) rootView.findViewById(R.id.txtRateReturn);
        inflationInput = (CustomEditText) rootView.findViewById(R.id.txtInflationRate);
        yearsInput = (CustomEditText) rootView.findViewById(R.id.txtNoOfYears);
        resultText = (TextView) rootView.findViewById(R.id.txtresultSimulate);

        // The saved values are restored before the watchers are attached at 222. Doing this first
        // keeps the restore from hiding the result or rewriting the result flags.
        availableFundInput.setText(availableFund);
        rateInput.setText(rateOfReturn);
        inflationInput.setText(inflationRate);
        yearsInput.setText(years);

        // Shows the result carried in from a previous screen together with the footer.
        if ("true".equals(resultShown)) {
            resultText.setText(resultAmount); //result of simulation
            resultLayout.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.VISIBLE);
        }

        // The fund field is clamped at 999999999999.99, rate and inflation at 999.99, and years
        // accepts whole numbers up to 999.
        availableFundInput.addTextChangedListener(new LargeDecimalInputWatcher(availableFundInput));
        rateInput.addTextChangedListener(new DecimalInputWatcher(rateInput));
        inflationInput.addTextChangedListener(new DecimalInputWatcher(inflationInput));
        yearsInput.addTextChangedListener(new IntegerInputWatcher(yearsInput));


        Button btnSimulate = (Button) rootView.findViewById(R.id.btnSimulate);
        // Hides the keyboard and any old result, then checks the fields in order: fund, rate,
        // years. A dialog appears for the first empty field only, and no request is sent until all
        // three are filled. Inflation is not checked.
        btnSimulate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                resultLayout.setVisibility(View.GONE);
                resultShown = "false";

                // Trimmed only for the emptiness checks, so text made of nothing but spaces counts
                // as missing.
                String strAvailableFund = availableFundInput.getText().toString().trim();
                String RateOfReturn = rateInput.getText().toString().trim();
                String NoofYear = yearsInput.getText().toString().trim();

                //validate
                //user not keyed in amount.
                if (strAvailableFund.equals("")) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialoglayout = inflater.inflate(R.layout.confirmation_alert_layout, null);
                    TextView textview1 = (TextView) dialoglayout.findViewById(R.id.text);
                    textview1.setText("Please enter Available Funds.");
                    ImageView imageView = (ImageView) dialoglayout.findViewById(R.id.image);
                    imageView.setImageResource(R.drawable.warning);

                    // Pressing OK returns focus to the missing field and opens the keyboard there.
                    SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());
                    builder.setView(dialoglayout);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            availableFundInput.requestFocus();
                            showKeyboard();
                        }
                    });

                    builder.show();
                } else if (RateOfReturn.equals("")) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialoglayout = inflater.inflate(R.layout.confirmation_alert_layout, null);
                    TextView textview1 = (TextView) dialoglayout.findViewById(R.id.text);
                    textview1.setText("Please enter Rate of Return on Available Funds.");
                    ImageView imageView = (ImageView) dialoglayout.findViewById(R.id.image);
                    imageView.setImageResource(R.drawable.warning);

                    SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());
                    builder.setView(dialoglayout);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            rateInput.requestFocus();
                            showKeyboard();
                        }
                    });

                    builder.show();
                } else if (NoofYear.equals("")) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialoglayout = inflater.inflate(R.layout.confirmation_alert_layout, null);
                    TextView textview1 = (TextView) dialoglayout.findViewById(R.id.text);
                    textview1.setText("Please enter Years to drawdown.");
                    ImageView imageView = (ImageView) dialoglayout.findViewById(R.id.image);
                    imageView.setImageResource(R.drawable.warning);

                    SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());
                    builder.setView(dialoglayout);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            yearsInput.requestFocus();
                            showKeyboard();
                        }
                    });

                    builder.show();
                } else {
                    //Call Web Service
                    String baseurl = preference.GetWebAPIURL();
                    // The query uses the fields' current text as shown, untrimmed, because these
                    // values are read again instead of reusing the trimmed strings above.
                    String DrawdownsimulateByYear = "GetPayment?strAnnualRate=" + rateInput.getText() + "&inflation=" + inflationInput.getText() + "&strNoofYear=" + yearsInput.getText() + "&strPV=" + availableFundInput.getText();

                    // The full URL is the stored base URL, then the path resource, then the
                    // GetPayment query.
                    String simulateUrl = baseurl + getString(R.string.url_fund_get_drawdownsimulator) + DrawdownsimulateByYear;

                    ((MainActivity) getActivity()).showProgressOverlay();
                    simulateTask = new SimulateTask();
                    // Each press creates a new task, because an AsyncTask instance can be executed
                    // only once.
                    simulateTask.execute(simulateUrl);
                }

            }
        });

        Button btnReset = (Button) rootView.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the inputs also fires their watchers, which hide the result again. Only
                // years and paymentAmount are reset among the carried values. The other slots are
                // kept for the sibling screens.
                resultLayout.setVisibility(View.GONE);
                resultShown = "false";
                availableFundInput.setText("");
                rateInput.setText("");
                inflationInput.setText("");
                yearsInput.setText("");
                // Puts back the placeholder result text. The result stays hidden because
                // resultShown is now "false".
                resultText.setText("0.00");

                years = "";
                paymentAmount = "";

                // Focus goes back to the first field so the user can start entering again.
                availableFundInput.requestFocus();
            }
        });


        // Only choosing the annual-amount option does anything. It replaces this screen with the
        // by-annual-amount sibling and passes along the current state.
        RadioGroup rbgroup = (RadioGroup) rootView.findViewById(R.id.rbGroupDrawdown);
        rbgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbByAnnualAmount) {

                    // Same 14-slot order as the principal-intact tab handler and the argument read
                    // in onCreate. Change all three together.
                    paramArray = new String[]
                            {availableFundInput.getText().toString()
                                    , rateInput.getText().toString()
                                    , inflationInput.getText().toString()
                                    , yearsInput.getText().toString()
                                    , paymentAmount
                                    , resultShown
                                    , byAmountResultShown
                                    , resultAmount
                                    , byAmountResult
                                    , intactAvailableFund
                                    , intactRateOfReturn
                                    , intactInflationRate
                                    , intactResultShown
                                    , intactResult
                            };
                    DrawdownSimulatorLiqByAnnAmtFragment drawdownSimulatorLiqByAnnAmtFragment = DrawdownSimulatorLiqByAnnAmtFragment.newInstance("", paramArray);
                    getFragmentManager().beginTransaction().replace(R.id.frame, drawdownSimulatorLiqByAnnAmtFragment).addToBackStack(null).commit();
                }

            }
        });

        return rootView;
    }

//End CreateView

    @Override
    public void onDetach() {
        // Drops the reference to the host so the fragment no longer points to an activity it has
        // left.
        super.onDetach();
        this.listener = null;
    }

    /**
     * Runs because onCreate called setHasOptionsMenu. The menu must contain menu_back or findItem
     * returns null.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hiding the menu item
        MenuItem back = menu.findItem(R.id.menu_back);
        back.setVisible(false);
    }


    /**
     * Used for the rate and inflation fields. It keeps the text from before each change so that an
     * edit with too many decimals can be undone.
     */
    public class DecimalInputWatcher implements TextWatcher {

        EditText editText;
        private String previousText;

        public DecimalInputWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Records the text before the edit. afterTextChanged restores this copy when it
            // rejects the new text.
            this.previousText = charSequence.toString();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // This runs for programmatic changes as well as typing, for example the clearing done
            // by the reset button, so any change to the inputs hides a stale result.
            resultLayout.setVisibility(View.GONE);
            resultShown = "false";
            byAmountResultShown = "false";
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String amount;

            try {
                // Detaching first keeps the setText calls below from calling this watcher again.
                // The watcher is attached again on both the normal path and the exception path.
                this.editText.removeTextChangedListener(this);
                amount = editText.getText().toString();


                // If StringUtils reports more than two decimals, the text from before the edit is
                // put back and the caret moves to its end.
                if (StringUtils.hasMoreThanTwoDecimals(amount, 2)) {

                    this.editText.setText(previousText);
                    this.editText.setSelection(this.editText.getText().toString().length());

                } else {
                    if (amount != null && !amount.equals("")) {
                        // A leading dot becomes "0.", so typing "." shows "0." and is then parsed
                        // as 0.0.
                        if (amount.startsWith("."))
                            editText.setText("0.");

                        String newVal = editText.getText().toString();
                        newVal = newVal.replaceAll(",", "");

                        // Separators are removed before the value is compared and clamped. For
                        // example, "1,234" becomes 1234, which is over the limit and becomes
                        // "999.99".
                        if (Double.parseDouble(newVal) > 999.99)
                            newVal = "999.99";
                        if (!amount.equals("")) {
                            this.editText.setText(StringUtils.formatThousands(newVal));
                        }
                        // Reformatting replaces the whole text, so the caret is moved to the end
                        // instead of staying at its old offset.
                        this.editText.setSelection(this.editText.getText().toString().length());
                    }

                }

                this.editText.addTextChangedListener(this);
            } catch (Exception ex) {
                // Text that cannot be parsed is left as typed. The stack trace is printed and the
                // watcher is attached again so later edits are still handled.
                ex.printStackTrace();
                this.editText.addTextChangedListener(this);
            }

        }
    }

    /**
     * Used for the years field. There is no decimal check and no rollback copy; it only strips
     * separators, clamps and reformats.
     */
    public class IntegerInputWatcher implements TextWatcher {

        EditText editText;

        public IntegerInputWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Like the decimal watchers, any change hides the result and sets both shown flags to
            // "false".
            resultLayout.setVisibility(View.GONE);
            resultShown = "false";
            byAmountResultShown = "false";
        }

        @Override
        public void afterTextChanged(Editable editable) {

            String amount;
            try {

                this.editText.removeTextChangedListener(this);
                amount = editText.getText().toString();

                if (amount != null && !amount.equals("")) {
                    String newVal = editText.getText().toString();
                    newVal = newVal.replaceAll(",", "");

                    // Input such as "1200" is clamped to "999". A number too large for int makes
                    // parseInt throw, the catch block leaves the text as typed, and the watcher is
                    // reattached.
                    Integer parsedYears = Integer.parseInt(newVal);
                    Integer maxYears = 999;

                    if (parsedYears > maxYears)
                        newVal = maxYears.toString();
                    if (!amount.equals("")) {
                        this.editText.setText(StringUtils.formatThousands(newVal));
                    }
                    this.editText.setSelection(this.editText.getText().toString().length());
                }

                this.editText.addTextChangedListener(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                this.editText.addTextChangedListener(this);
            }

        }
    }


    /**
     * Used for the available-fund field. It works like DecimalInputWatcher but with a much larger
     * ceiling and a different clamp order.
     */
    public class LargeDecimalInputWatcher implements TextWatcher {

        EditText editText;
        private String previousText;

        public LargeDecimalInputWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            this.previousText = charSequence.toString();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            resultLayout.setVisibility(View.GONE);
            resultShown = "false";
            byAmountResultShown = "false";
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String amount;

            try {

                this.editText.removeTextChangedListener(this);
                amount = editText.getText().toString();


                // Input with too many decimals is rejected by putting back the text captured in
                // beforeTextChanged.
                if (StringUtils.hasMoreThanTwoDecimals(amount, 2)) {
                    editText.setText(previousText);
                    editText.setSelection(editText.getText().toString().length());
                } else {

                    if (amount != null && !amount.equals("")) {

                        // The leading-dot case skips the ceiling check. Every other value is
                        // parsed and, if over the limit, replaced in the field before formatting.
                        if (amount.startsWith("."))
                            editText.setText("0.");
                        else {
                            String newVal = editText.getText().toString();
                            newVal = newVal.replaceAll(",", "");
                            Double parsedValue = Double.valueOf(newVal);
                            Double maxFundValue = 999999999999.99;

                            // For example, "1234567890123" is above the ceiling and becomes
                            // "999999999999.99" before thousands formatting.
                            if (parsedValue > maxFundValue)
                                editText.setText("999999999999.99");
                        }

                        // The text is read back here because the branch above may have replaced
                        // it. Separators are removed again before formatThousands.
                        String newVal = editText.getText().toString();
                        newVal = newVal.replaceAll(",", "");

                        if (!amount.equals("")) {
                            editText.setText(StringUtils.formatThousands(newVal));
                        }

                        editText.setSelection(editText.getText().toString().length());
                    }
                }

                this.editText.addTextChangedListener(this);
            } catch (Exception ex) {
                // If Double.valueOf fails, the text stays as typed and the watcher is attached
                // again.
                ex.printStackTrace();
                this.editText.addTextChangedListener(this);
            }
        }
    }


    /**
     * Runs the simulate request off the main thread. The Integer it returns is the HTTP response
     * code from the client.
     */
    public class SimulateTask extends AsyncTask<String, Void, Integer> {
        /**
         * Each task has its own client, so responseCode and errorMessage always belong to this one
         * request.
         */
        SecureHttpClient requester = new SecureHttpClient();
        String response = "";

        @Override
        protected Integer doInBackground(String... params) {
            // The only parameter is the URL
            String url = params[0];
            // Stores the body in a field for onPostExecute to read. The screen's class name and
            // the device ID are passed along with the URL and the context.
            response = requester.fetchForScreen(url, rootView.getContext(), this.getClass().getName(), androidId);
            return requester.responseCode;
        }

        @Override
        protected void onPostExecute(final Integer responseCode) {
            // Returns without touching views, the overlay or simulateTask when getContext() yields null.
            if (getContext() == null)
                return;

            ((MainActivity) DrawdownSimulatorLiqByYearFragment.this.getActivity()).showErrorDialog(responseCode, requester.errorMessage);
            // A null or empty body skips parsing, so the result stays hidden. The overlay is still
            // hidden below.
            if (response != null && response.length() > 0) {

                JSONObject object;
                try {
                    object = new JSONObject(response);
                    // If the body is not JSON or has no "Result" key, the result stays hidden and
                    // the error is shown as for a failed request.
                    resultValue = object.getString("Result");

                    resultLayout.setVisibility(View.VISIBLE);
                    footerLayout.setVisibility(View.VISIBLE);
                    resultShown = "true";
                    resultText.setText(resultValue); //result of simulation

                    // Saved into slot 7's source field so that navigation keeps the shown result,
                    // and onCreateView can show it again when resultShown is "true".
                    resultAmount = resultValue;
                } catch (JSONException e) {
                    ((MainActivity) DrawdownSimulatorLiqByYearFragment.this.getActivity()).showErrorDialog(0, e.getMessage());
                }
            }

            ((MainActivity) DrawdownSimulatorLiqByYearFragment.this.getActivity()).hideProgressOverlay();
            requester = null;
            // Releases the finished task. The next simulate press creates a new one.
            simulateTask = null;
        }
    }

    /**
     * Hosts must implement this to attach, although this fragment never calls
     * onFragmentInteraction.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }



}
