/*
 * Runs an investment simulator screen for one fund: the fund's details arrive as a string array in
 * the fragment arguments, the user enters a period, a lump sum, an optional regular amount with
 * its frequency, and a sales charge, and a background GET request returns simulated results that
 * fill a list and a summary panel. Three TextWatcher inner classes keep each input within bounds
 * and formatted as the user types, and every edit hides the last result so that it never disagrees
 * with the inputs. A second background request, started on view creation, loads disclaimer text
 * into fields. The money market and fixed deposit toggles are stored as flags that decide which
 * result rows are shown as checked.
 */
package my.com.calledor.fundproduct.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.fund.list.InvestmentResultAdapter;

import models.InvestmentResult;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SecureHttpClient;
import app.daldania.StringUtils;
import app.daldania.SwappedButtonDialogBuilder;

import java.util.ArrayList;
import java.util.Locale;

import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.ubizz.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the simulator form and owns both background tasks. The host activity must implement
 * OnFragmentInteractionListener and must be a MainActivity, because the progress overlay and error
 * dialogs are reached through that cast.
 */
public class InvestmentSimulatorFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the fund parameter array that onCreate reads back.
     */
    private static final String ARG_PARAM_ARRAY = "arg_param_array";

    /**
     * Limits the sales charge field to the fund's own rate, which is held in salesChargeRate, and
     * reformats it with thousands separators after each edit.
     */
    public class SalesChargeTextWatcher implements TextWatcher {
        EditText editText;
        /**
         * Text as it was just before the current edit, captured in beforeTextChanged so that an
         * edit rejected for having too many decimals can be undone.
         */
        private String previousText;

        public SalesChargeTextWatcher(EditText editText) {
            this.editText = editText;
        }

        /**
         * Detaches itself before calling setText and attaches again afterwards, because setText
         * would otherwise call this method again and loop. The catch block also reattaches the
         * watcher, so a parse failure does not leave the field unwatched. Example with
         * salesChargeRate 5.0: typing "6" parses to 6 > 5, so the text becomes "5.00", is passed
         * through formatThousands, and the cursor moves to the end.
         */
        public void afterTextChanged(Editable editable) {
            String text = "";
            try {
                editText.removeTextChangedListener(this);
                text = editText.getText().toString();
                if (StringUtils.hasMoreThanTwoDecimals(text, 2)) {
                    editText.setText(previousText);
                    editText.setSelection(editText.getText().toString().length());
                } else if (!(text == null || text.equals(""))) {
                    if (!text.startsWith(".")) {
                        // Commas are stripped before parsing because earlier formatting may have
                        // inserted them.
                        if (Double.parseDouble(editText.getText().toString().replaceAll(",", "")) > salesChargeRate) {
                            editText.setText(String.format(Locale.US, "%.2f", salesChargeRate));
                        }
                    } else {
                        // A leading decimal point is turned into "0.", so the value never starts
                        // with a bare dot.
                        editText.setText("0.");
                    }
                    String plainText = editText.getText().toString().replaceAll(",", "");
                    if (!text.equals("")) {
                        editText.setText(StringUtils.formatThousands(plainText));
                    }
                    // Each setText puts the cursor at the start, so it is moved back to the end to
                    // let typing continue.
                    editText.setSelection(editText.getText().toString().length());
                }
                editText.addTextChangedListener(this);
            } catch (Exception exception) {
                exception.printStackTrace();
                editText.addTextChangedListener(this);
            }
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            previousText = charSequence.toString();
        }

        /**
         * Any change hides the previous simulation result. String.matches must match the whole
         * string, so the reset to "0" only happens when the text is exactly "00".
         */
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            resultLayout.setVisibility(View.GONE);
            if(editText.getText().toString().matches("^00"))
                editText.setText("0");
        }
    }

    /**
     * Same rules as SalesChargeTextWatcher, but the cap is the fixed literal below, not the fund's
     * sales charge. Used for the lump sum and regular amount fields.
     */
    public class CurrencyTextWatcher implements TextWatcher {
        /**
         * Field whose text is capped and formatted. The same class is used for both the lump sum
         * and the regular amount inputs.
         */
        EditText editText;
        private String previousText;

        public CurrencyTextWatcher(EditText editText) {
            this.editText = editText;
        }

        /**
         * Works the same way as the sales charge watcher, including the detach and reattach around
         * setText and on exceptions. Example: typing a value above 999999999999.99 replaces the
         * text with that maximum before thousands formatting is applied.
         */
        public void afterTextChanged(Editable editable) {
            String text = "";
            String maxAmount = "999999999999.99";
            try {
                editText.removeTextChangedListener(this);
                text = editText.getText().toString();
                if (StringUtils.hasMoreThanTwoDecimals(text, 2)) {
                    editText.setText(previousText);
                    editText.setSelection(editText.getText().toString().length());
                } else if (!(text == null || text.equals(""))) {
                    if (!text.startsWith(".")) {
                        // The cap is compared as a double, so the maximum literal is parsed on
                        // every edit.
                        if (Double.parseDouble(editText.getText().toString().replaceAll(",", "")) > Double.parseDouble(maxAmount)) {
                            editText.setText(maxAmount);
                        }
                    } else {
                        editText.setText("0.");
                    }
                    String plainText = editText.getText().toString().replaceAll(",", "");
                    if (!text.equals("")) {
                        editText.setText(StringUtils.formatThousands(plainText));
                    }
                    editText.setSelection(editText.getText().toString().length());
                }
                editText.addTextChangedListener(this);
            } catch (Exception exception) {
                exception.printStackTrace();
                editText.addTextChangedListener(this);
            }
        }

        /**
         * Saves the pre-edit text that afterTextChanged restores when the decimal check rejects an
         * input.
         */
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            previousText = charSequence.toString();
        }

        /**
         * Hides the stale result on every keystroke. The "^00" pattern resets the field only when
         * its whole text is "00".
         */
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            resultLayout.setVisibility(View.GONE);
            if(editText.getText().toString().matches("^00"))
                editText.setText("0");
        }
    }

    /**
     * Caps the period of investment at 999 and reformats it. Unlike the other watchers it performs
     * no decimal check and keeps no previous text.
     */
    public class PeriodTextWatcher implements TextWatcher {
        EditText editText;

        public PeriodTextWatcher(EditText editText) {
            this.editText = editText;
        }

        /**
         * Example: typing "1200" parses to 1200 > 999, so the field becomes "999". Text that
         * Integer.parseInt rejects throws into the catch block, which only reattaches the watcher
         * and leaves the text unchanged.
         */
        public void afterTextChanged(Editable editable) {
            String text = "";
            String maxPeriod = "999";
            try {
                editText.removeTextChangedListener(this);
                text = editText.getText().toString();
                if (!(text == null || text.equals(""))) {
                    // Commas are stripped before parsing; a value capped at 999 never gets a
                    // thousands separator, so formatThousands returns it with no separator added.
                    String plainText = editText.getText().toString().replaceAll(",", "");
                    if (Integer.parseInt(plainText) > Integer.parseInt(maxPeriod)) {
                        plainText = maxPeriod;
                    }
                    if (!text.equals("")) {
                        editText.setText(StringUtils.formatThousands(plainText));
                    }
                    editText.setSelection(editText.getText().toString().length());
                }
                editText.addTextChangedListener(this);
            } catch (Exception exception) {
                exception.printStackTrace();
                editText.addTextChangedListener(this);
            }
        }

        /**
         * Left empty because this watcher never restores earlier text.
         */
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Same result hiding and "00" reset as the other watchers.
            resultLayout.setVisibility(View.GONE);
            if(editText.getText().toString().matches("^00"))
                editText.setText("0");
        }
    }

    /**
     * Fetches a simulation for a prepared request URL on a background thread, then on the main
     * thread rebuilds results, fills the summary and binds the list. It clears its own
     * simulatorTask reference when it finishes.
     */
    public class SimulatorTask extends AsyncTask<String, Void, Integer> {

        /**
         * Raw response body. It is written in doInBackground and read in onPostExecute, which
         * AsyncTask runs after the background work finishes.
         */
        String response = "";
        /**
         * Client for this single run. Its responseCode and errorMessage are read after the fetch
         * completes, and onPostExecute sets the field to null at the end.
         */
        SecureHttpClient apiClient = new SecureHttpClient();

        @Override
        protected Integer doInBackground(String... params) {
            // The only parameter is the full URL built by the simulate button, with the query
            // string already appended.
            String url = params[0];

            // process get operation
            response = apiClient.fetchForScreen(url, rootView.getContext(), this.getClass().getName(), androidId);

            // The HTTP status code is passed on to onPostExecute, which hands it to the activity's
            // error dialog.
            return apiClient.responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {

            // Returns early when the fragment has already been detached, because every later step
            // needs the activity and the views.
            if (getContext() == null) return;

            ((MainActivity) getActivity()).showErrorDialog(responseCode, apiClient.errorMessage);

            // A new list is created on every run, so rows from an earlier simulation never carry
            // over. Check states are reset from the current toggle flags.
            results = new ArrayList<InvestmentResult>();
            JSONObject mainResponse = null;
            JSONArray simulatorInvestmentResults = null;

            // An empty or null body skips parsing, but the list is still bound below, so the user
            // sees an empty list.
            if (response != null && response.length() > 0) {

                try {
                    mainResponse = new JSONObject(response);

                    // process investment results
                    simulatorInvestmentResults = mainResponse.getJSONArray("InvestmentSimulatorInvestmentResults");

                    // Copies each result object into an InvestmentResult. optString supplies an
                    // empty string for a missing key instead of throwing.
                    for (int i = 0; i < simulatorInvestmentResults.length(); i++) {
                        JSONObject simulated = simulatorInvestmentResults.getJSONObject(i);
                        InvestmentResult investmentResult = new InvestmentResult();
                        investmentResult.setProduct(simulated.optString("InvestmentProduct"));
                        investmentResult.setTotalInvestment(simulated.optString("TotalInvestment"));
                        investmentResult.setNetTotalInvestment(simulated.optString("NetTotalInvestment"));
                        investmentResult.setCurrentMarketValue(simulated.optString("CurrentMarketValue"));
                        investmentResult.setTotalReturnValue(simulated.optString("TotalReturnValue"));
                        investmentResult.setTotalReturnPercentage(simulated.optString("TotalReturnPercentage"));
                        investmentResult.setKey(simulated.optString("Key"));

                        // IP1 follows the fixed deposit toggle and IP3 follows the money market
                        // toggle, matching the keys the toggles pass to checkProduct and
                        // uncheckProduct. Every other key is always checked. Example: if only
                        // money market is ticked, the IP1 row is unchecked, the IP3 row is
                        // checked, and all other rows are checked.
                        switch (investmentResult.getKey()) {
                            case "IP1":
                                if(fixedDepositSelected) {
                                    investmentResult.setChecked(true);
                                } else {
                                    investmentResult.setChecked(false);
                                }
                                break;
                            case "IP3":
                                if(moneyMarketSelected) {
                                    investmentResult.setChecked(true);
                                } else {
                                    investmentResult.setChecked(false);
                                }
                                break;
                            default:
                                investmentResult.setChecked(true);
                                break;
                        }

                        results.add(investmentResult);
                    }

                    // show the simulation summary
                    TextView resultSimulateLabel = rootView.findViewById(R.id.resultSimulateLabel);
                    // The summary heading joins the start and end dates from the response.
                    // optString means a missing date appears as an empty string.
                    resultSimulateLabel.setText("Simulated Investment from " + mainResponse.optString("InvestmentStartDate") + " to " + mainResponse.optString("InvestmentEndDate"));

                    TextView resultFundSimulatedCost = rootView.findViewById(R.id.resultFundSimulatedCost);
                    // getString throws JSONException when NetTotalInvestment is missing. The catch
                    // below then reports the error and the result panel stays hidden, because it
                    // is only made visible after these lines.
                    resultFundSimulatedCost.setText("MYR " + mainResponse.getString("NetTotalInvestment"));

                    TextView resultFundSimulatedGross = rootView.findViewById(R.id.resultFundSimulatedGross);
                    resultFundSimulatedGross.setText("MYR " + mainResponse.getString("TotalInvestment"));

                    // display result layout
                    LinearLayout layout = rootView.findViewById(R.id.resultFundSimulated);
                    // The result panel becomes visible only after the whole response has been
                    // parsed. Any later edit or toggle change hides it again.
                    layout.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    // A body that is not the expected JSON is reported as a failed call. The list
                    // below is still rebuilt from whatever was added.
                    ((MainActivity) getActivity()).showErrorDialog(0, e.getMessage());
                }
            }

            // The adapter is bound again on each run, so checkProduct and uncheckProduct always
            // notify the adapter that wraps the current results list.
            listView = rootView.findViewById(R.id.listView);

            InvestmentResultAdapter adapter =
                    new InvestmentResultAdapter(rootView.getContext(), results);

            listView.setAdapter(adapter);

            // Clearing both references lets the finished task and its client be released. The
            // fragment then holds no running simulator task.
            apiClient = null;
            simulatorTask = null;
            ((MainActivity) getActivity()).hideProgressOverlay();
        }
    }

    /**
     * Loads the simulator disclaimer texts into description, warningHeader and warningMessage. It
     * runs once from onCreateView while the progress overlay is shown.
     */
    public class DisclaimerTask extends AsyncTask<String, Void, Integer> {
        String response = "";
        SecureHttpClient apiClient = new SecureHttpClient();

        @Override
        protected Integer doInBackground(String... params) {
            // The URL is the disclaimer endpoint built in onCreateView, with no query parameters.
            String url = params[0];

            // process get operation
            response = apiClient.fetchForScreen(url, rootView.getContext(), this.getClass().getName(), androidId);

            return apiClient.responseCode;
        }

        /**
         * Has the same detach guard and error dialog call as SimulatorTask, then hides the overlay
         * that onCreateView showed.
         */
        protected void onPostExecute(Integer responseCode) {

            if (getContext() == null) return;

            ((MainActivity) getActivity()).showErrorDialog(responseCode, apiClient.errorMessage);

            JSONObject res = null;

            // A missing body or a parse failure leaves the three text fields unchanged. Because
            // getString throws, fields assigned before a missing key keep their new values.
            if (response != null && response.length() > 0) {
                try {
                    res = new JSONObject(response);
                    description = res.getString("Description");
                    warningHeader = res.getString("WarningHeader");
                    warningMessage = res.getString("WarningMessage");
                } catch (JSONException e) {
                }
            }

            ((MainActivity) getActivity()).hideProgressOverlay();
            apiClient = null;
            disclaimerTask = null;
        }
    }

    /**
     * Bound by SimulatorTask after each run. checkProduct and uncheckProduct cast its adapter to
     * BaseAdapter to refresh the rows.
     */
    private ListView listView;
    private Button simulateButton;
    private String description;
    private Button resetButton;
    private String warningHeader;
    private String warningMessage;

    /**
     * Fund parameter array from the arguments. onCreate reads indexes 0 to 4 and 6 to 10 from it,
     * so it must contain at least 11 entries.
     */
    private String[] params;
    private String fundCode;
    private String fundShortName;
    private String fundName;
    private String shariahCompliant;
    private String fifthArgument;
    private String eighthArgument;
    private String risk;
    private String mmRiskLevel;
    private String tenthArgument;

    /**
     * Device identifier read in onCreate and passed with every request made by both tasks.
     */
    private String androidId;

    private OnFragmentInteractionListener listener;

    private IGlobal global;
    private IAppPreference appPreference;

    /**
     * Holds the running simulation and is reset to null by the task itself when it finishes.
     */
    private SimulatorTask simulatorTask = null;
    private DisclaimerTask disclaimerTask = null;

    private CustomEditText regularAmountInput;
    private CustomEditText lumpSumInput;
    private CustomEditText periodInput;
    private CustomEditText salesChargeInput;

    /**
     * Sales charge rate as text from the arguments. onCreateView parses it into salesChargeRate,
     * so it must hold a valid number.
     */
    private String salesChargeText;

    /**
     * Null until the first simulation returns. The toggles call checkProduct and uncheckProduct
     * only when this list is non-null and non-empty.
     */
    private ArrayList<InvestmentResult> results = null;
    private ImageView moneyMarketCheck;
    private ImageView fixedDepositCheck;
    private TextView frequencyText;
    private View rootView;

    /**
     * Snapshot of the frequency label taken each time the picker opens, used to tick the current
     * choice. The label text itself is the value the simulate button reads.
     */
    private String frequency = "Monthly >";
    /**
     * True while the regular investment switch is on. It enables the frequency picker and makes a
     * regular amount required before simulating.
     */
    private Boolean regularEnabled = false;

    private ScrollView scrollView;
    /**
     * The result panel that every input change hides and a successful SimulatorTask shows.
     */
    private LinearLayout resultLayout;

    /**
     * Toggle states for the money market and fixed deposit rows. They are read when SimulatorTask
     * builds the list, so a selection made before simulating is applied to the new rows.
     */
    private boolean moneyMarketSelected = false;
    private boolean fixedDepositSelected = false;
    private Button showMoreButton;
    private String screenFooter;
    private boolean isScrolledToEnd = false;
    private boolean isLoading = false;
    /**
     * Upper limit for the sales charge field and the value restored by the reset button, parsed
     * once in onCreateView.
     */
    private double salesChargeRate;

    /**
     * Stores the fund parameter array in the arguments bundle, so that onCreate can read it back,
     * including after the system recreates the fragment.
     */
    public static InvestmentSimulatorFragment newInstance(String[] params) {

        InvestmentSimulatorFragment fragment = new InvestmentSimulatorFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_PARAM_ARRAY, params);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the soft keyboard for the window that holds the given view. The simulate button calls
     * it before validating the inputs.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Forces the soft keyboard to appear. The validation dialogs call it after moving focus to the
     * field that still needs input.
     */
    public void showKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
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

        androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        appPreference = new AgentTokenPreferenceStore(getContext());

        if (getArguments() != null) {

            params = getArguments().getStringArray(ARG_PARAM_ARRAY);

            // Get the fund's parameters
            fundCode = params[0];
            fundShortName = params[1];
            fundName = params[2];
            shariahCompliant = params[3];
            fifthArgument = params[4];
            // Index 5 of the array is not read; index 6 fills risk.
            risk = params[6];
            eighthArgument = params[7];
            mmRiskLevel = params[8];
            tenthArgument = params[9];
            salesChargeText = params[10];
        }

        global = new GlobalPreferenceStore(getActivity().getBaseContext());

        screenFooter = global.getScreenFooter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_investment_simulator, container, false);

        LinearLayout titleLayout = getActivity().findViewById(R.id.titleLayout);
        titleLayout.setVisibility(View.VISIBLE);

        TextView fundNameTextView = rootView.findViewById(R.id.fundName);
        fundNameTextView.setText(fundName + " (" + fundShortName + ")");

        Button button = getActivity().findViewById(R.id.btnLandAnotherFund);
        button.setVisibility(View.VISIBLE);

        button = getActivity().findViewById(R.id.btnCancel);
        button.setVisibility(View.GONE);

        resultLayout = rootView.findViewById(R.id.resultFundSimulated);

        frequencyText = rootView.findViewById(R.id.selectFrequency);

        regularAmountInput = rootView.findViewById(R.id.txtRegularInvestmentAmount);
        lumpSumInput = rootView.findViewById(R.id.txtLumpSumAmount);
        periodInput = rootView.findViewById(R.id.txtperiodofinvestment);
        // Parsed here, before the sales charge watcher is attached, because the watcher compares
        // each edit against salesChargeRate.
        salesChargeRate = Double.parseDouble(salesChargeText);

        salesChargeInput = rootView.findViewById(R.id.txtsalescharge);
        // Setting the initial text before the watcher is registered keeps the watcher from
        // handling this first value.
        salesChargeInput.setText(String.format(Locale.US, "%.2f", salesChargeRate));
        salesChargeInput.addTextChangedListener(new SalesChargeTextWatcher(salesChargeInput));
        // When the field loses focus, its value is rewritten with two decimals. Example: "3"
        // becomes "3.00". An empty field is left as it is.
        salesChargeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus && salesChargeInput.getText().length() > 0){
                    Double value = Double.parseDouble(salesChargeInput.getText().toString());
                    salesChargeInput.setText(String.format(Locale.US, "%.2f", value));
                }
            }
        });

        periodInput.addTextChangedListener(new PeriodTextWatcher(periodInput));
        lumpSumInput.addTextChangedListener(new CurrencyTextWatcher(lumpSumInput));
        regularAmountInput.addTextChangedListener(new CurrencyTextWatcher(regularAmountInput));

        // Disable regular inputs
        regularAmountInput.setEnabled(false);

        String investmentSimulatorFootNote = global.getInvestmentSimulatorFootNote();
        TextView disclaimer = rootView.findViewById(R.id.txtsimulatorfooter);
        disclaimer.setText(investmentSimulatorFootNote);

        TextView txtscreenfooter = rootView.findViewById(R.id.txtscreenfooter);
        txtscreenfooter.setText(screenFooter);

        // show more button
        showMoreButton = rootView.findViewById(R.id.btnShowmore);
        scrollView = rootView.findViewById(R.id.scrollview);
        // Shows the show-more button while content lies below the visible area and hides it at the
        // bottom. Example: if the child's bottom is 2000, the height is 800 and scrollY is 1200,
        // diff is 0, so the button is hidden.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollView != null) {
                    View view = scrollView.getChildAt(0);

                    int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

                    if (diff <= 0) {
                        showMoreButton.setVisibility(View.INVISIBLE);
                    } else {
                        showMoreButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps straight to the bottom of the scroll view, which brings the footer and the
                // results into view.
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        // These setup calls need rootView and the input fields assigned above, so they must run
        // after the findViewById calls.
        setupRegularSwitch();
        setupButtons();
        setupFrequencyButton();
        setupCheckboxes();

        // fetch disclaimer data
        String requestURL = appPreference.GetWebAPIURL() + getString(R.string.url_fund_get_investment_simulator_disclaimer);

        // show progress bar
        ((MainActivity) getActivity()).showProgressOverlay();

        // run background task
        disclaimerTask = new DisclaimerTask();
        // The task reference is kept in a field, and the task clears it again when it finishes.
        disclaimerTask.execute(requestURL);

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
     * Wires the two image toggles, both unticked at first. It then hides the money market row when
     * the activity's hidden title matches the PRS string, and relabels the fixed deposit row when
     * the fund is Shariah compliant.
     */
    private void setupCheckboxes() {
        moneyMarketCheck = rootView.findViewById(R.id.imgMoneyMarket);
        fixedDepositCheck = rootView.findViewById(R.id.imgFixedDeposit);

        moneyMarketCheck.setImageResource(R.drawable.checkbox0);
        fixedDepositCheck.setImageResource(R.drawable.checkbox0);

        moneyMarketCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and swaps the icon. When results exist, the matching IP3
                // rows are updated at once instead of waiting for the next simulation.
                if(moneyMarketSelected) {
                    moneyMarketSelected = false;
                    moneyMarketCheck.setImageResource(R.drawable.checkbox0);
                    if(results != null && results.size() > 0) {
                        uncheckProduct("IP3"); // set the money market result as unchecked
                    }
                } else {
                    moneyMarketSelected = true;
                    moneyMarketCheck.setImageResource(R.drawable.checkbox1);
                    if(results != null && results.size() > 0) {
                        checkProduct("IP3"); // set the money market result as checked
                    }
                }
            }
        });

        fixedDepositCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle logic as the money market row, applied to the IP1 rows.
                if(fixedDepositSelected) {
                    fixedDepositSelected = false;
                    fixedDepositCheck.setImageResource(R.drawable.checkbox0);
                    if(results != null && results.size() > 0) {
                        uncheckProduct("IP1");  // set the fixed deposit result as unchecked
                    }
                } else {
                    fixedDepositSelected = true;
                    fixedDepositCheck.setImageResource(R.drawable.checkbox1);
                    if(results != null && results.size() > 0) {
                        checkProduct("IP1"); // set the fixed deposit result as checked
                    }
                }
            }
        });
        // Hide Money Market in PRS
        TextView maintitle = getActivity().findViewById(R.id.hidden_main_title);
        // Compares the text of a hidden title view in the activity against the PRS string
        // resource. Only an exact match hides the money market row.
        if (maintitle.getText().equals(getString(R.string.PRS))) {
            LinearLayout llmoneymarket = rootView.findViewById(R.id.layout_money_market);
            llmoneymarket.setVisibility(View.GONE);
        }
        // Only the exact value "YES" changes the label. A null value or any other value keeps the
        // text from the layout.
        if(shariahCompliant != null && shariahCompliant.equals("YES")) {
          TextView fd = rootView.findViewById(R.id.txtFixedDeposit);
          fd.setText("General Investment Account");

        }
    }

    /**
     * Marks every result with the given key as unchecked, including duplicates, then refreshes the
     * list. It needs listView to have an adapter already, which SimulatorTask sets whenever it
     * sets results.
     */
    private void uncheckProduct(String key) {
        for(int i=0; i<results.size(); i++) {
            if(results.get(i).getKey().equals(key)) {
                results.get(i).setChecked(false);
            }
        }
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Mirror of uncheckProduct. It marks every result with the key as checked and refreshes the
     * adapter.
     */
    private void checkProduct(String key) {
        for(int i=0; i<results.size(); i++) {
            if(results.get(i).getKey().equals(key)) {
                results.get(i).setChecked(true);
            }
        }
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Wires the simulate button, which validates the form and starts SimulatorTask, and the reset
     * button, which clears the form and restores the sales charge.
     */
    private void setupButtons() {
        simulateButton = rootView.findViewById(R.id.footer_btnSimulator);
        simulateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);
                resultLayout.setVisibility(View.GONE);

                // Thousands separators are stripped from the lump sum and the regular amount so
                // that the query carries plain numbers.
                String period = periodInput.getText().toString().trim();
                String lumpSum = lumpSumInput.getText().toString().trim();
                String salesCharge = salesChargeInput.getText().toString().trim();
                lumpSum = lumpSum.replace(",", "");
                String regularAmount = regularAmountInput.getText().toString().trim();
                regularAmount = regularAmount.replace(",", "");
                // An empty sales charge is written back to the field and sent as "0".
                if(salesCharge.equals("")) {
                  salesChargeInput.setText("0");
                  salesCharge = "0";
                }

                // Maps the frequency label to a request code: Monthly 0, Quarterly 1, Semi-Annual
                // 2, Annually 3. A label that matches none of these stays at "0".
                String frequencyInput = "0";

                if (frequencyText.getText().toString().equals("Monthly >")) {
                    frequencyInput = "0";
                } else if (frequencyText.getText().toString().equals("Quarterly >")) {
                    frequencyInput = "1";
                } else if (frequencyText.getText().toString().equals("Semi-Annual >")) {
                    frequencyInput = "2";
                }else if (frequencyText.getText().toString().equals("Annually >")) {
                    frequencyInput = "3";
                }

                // show error message when inputs are invalid
                if (period.equals("")) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.confirmation_alert_layout, null);
                    TextView text = (TextView) dialogView.findViewById(R.id.text);
                    text.setText("Please enter Period of Investment.");
                    ImageView image = (ImageView) dialogView.findViewById(R.id.image);
                    image.setImageResource(R.drawable.warning);

                    SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());
                    builder.setView(dialogView);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            periodInput.requestFocus();
                            showKeyboard();
                        }
                    });
                    builder.show();

                } else if (regularEnabled && regularAmount.equals("")) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.confirmation_alert_layout, null);
                    TextView text = (TextView) dialogView.findViewById(R.id.text);
                    text.setText("Please enter Regular Investment Amount.");
                    ImageView image = (ImageView) dialogView.findViewById(R.id.image);
                    image.setImageResource(R.drawable.warning);

                    SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());
                    builder.setView(dialogView);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            regularAmountInput.requestFocus();
                            showKeyboard();
                        }
                    });
                    builder.show();
                } else {
                    String requestURL = appPreference.GetWebAPIURL() + getString(R.string.url_fund_get_investment_simulator);

                    // Query string appended to the simulator endpoint. Example: fund F, lump sum
                    // 1000, 5 years, regular amount empty, monthly, charge 5.00 gives
                    // "fundCode=F&lumpSumInvestmentAmount=1000&years=5&regularInvestmentAmount=&frequency=0&SalesCharge=5.00".
                    // Empty inputs are sent as empty values.
                    String params = "fundCode=" + fundCode + "&lumpSumInvestmentAmount=" + lumpSum + "&years=" + period + "&regularInvestmentAmount=" + regularAmount + "&frequency=" + frequencyInput  + "&SalesCharge=" + salesCharge;

                    requestURL += params;

                    ((MainActivity) getActivity()).showProgressOverlay();

                    // run background task
                    simulatorTask = new SimulatorTask();
                    // The overlay shown just before is hidden by SimulatorTask when it finishes.
                    simulatorTask.execute(requestURL);
                }
            }
        });

        // reset button
        resetButton = rootView.findViewById(R.id.footer_btnReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reset form
                resultLayout.setVisibility(View.GONE);
                // These setText calls trigger the watchers, which hide the result panel again and
                // reformat any new text.
                periodInput.setText("");
                lumpSumInput.setText("");
                regularAmountInput.setText("");
                periodInput.requestFocus();
                // Restores the fund's own rate with two decimals instead of clearing the field.
                salesChargeInput.setText(String.format(Locale.US, "%.2f", salesChargeRate));

            }
        });
    }

    /**
     * Opens a frequency picker below the label, but only while the regular switch is on. The
     * chosen label text is the state the simulate button reads.
     */
    private void setupFrequencyButton() {
        frequencyText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                if (regularEnabled == true) {

                    // Takes the current label so that the matching option is ticked. An unknown
                    // label falls back to ticking Monthly.
                    frequency = frequencyText.getText().toString();

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                    // With top and right gravity, x is an offset from the right edge of the screen
                    // and y is an offset from the top.
                    wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
                    wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;

                    int[] locationCoordinates = new int[2];

                    frequencyText.getLocationOnScreen(locationCoordinates);
                    int dialogXCoordinate = getContext().getResources().getDimensionPixelSize(R.dimen.frequencydialogx);
                    // Places the dialog 50 pixels above the label's position on screen.
                    int dialogYCoordinate = locationCoordinates[1] - 50;
                    wmlp.x = dialogXCoordinate;
                    wmlp.y = dialogYCoordinate;

                    dialog.setContentView(R.layout.dialog_date_frequency);

                    Button btnMonthly = dialog.findViewById(R.id.dialogMonthly);
                    Button btnQuarterly = dialog.findViewById(R.id.dialogQuarterly);
                    Button btnHalfYearly = dialog.findViewById(R.id.dialogHalfYearly);
                    Button btnYearly = dialog.findViewById(R.id.dialogYearly);

                    // All four options are reset to the blank icon first, so only the current
                    // choice shows the tick.
                    btnMonthly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                    btnQuarterly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                    btnHalfYearly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                    btnYearly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);

                    if (frequency.equals("Monthly >")) {
                        btnMonthly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                    } else if (frequency.equals("Quarterly >")) {
                        btnQuarterly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                    } else if (frequency.equals("Semi-Annual >")) {
                        btnHalfYearly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                    } else if (frequency.equals("Annually >")) {
                        btnYearly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                    }else {
                        btnMonthly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                    }

                    btnMonthly.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each option writes one of the four label strings the simulate button
                            // recognises, hides the stale result and closes the dialog.
                            frequencyText.setText("Monthly >");
                            resultLayout.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });

                    btnQuarterly.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            frequencyText.setText("Quarterly >");
                            resultLayout.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });

                    btnHalfYearly.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            frequencyText.setText("Semi-Annual >");
                            resultLayout.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });

                    btnYearly.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            frequencyText.setText("Annually >");
                            resultLayout.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });
    }

    /**
     * Links the regular investment switch to regularEnabled, the frequency label colour and the
     * regular amount field. Turning it off also clears the amount, so a disabled field never sends
     * a value.
     */
    private void setupRegularSwitch() {
        Switch simpleSwitch = rootView.findViewById(R.id.simpleSwitch);
        simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
                // check current state of a Switch (true or false).
                if (switchButton.isChecked()) {
                    regularEnabled = true;
                    frequencyText.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorBlue));
                    resultLayout.setVisibility(View.GONE);

                    // enable regular inputs
                    regularAmountInput.setEnabled(true);
                    // Makes the field focusable again after enabling it, so it can take focus and
                    // receive typing.
                    regularAmountInput.setFocusable(true);
                } else {
                    regularEnabled = false;
                    frequencyText.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorGray));
                    resultLayout.setVisibility(View.GONE);
                    // Clearing the text fires CurrencyTextWatcher, which leaves the empty text as
                    // it is.
                    regularAmountInput.setText("");

                    // disable regular inputs
                    regularAmountInput.setEnabled(false);
                }
            }

        });
    }

}
