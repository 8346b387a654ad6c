/*
 * Runs an investment simulator screen for one fund, reading the fund's attributes from a
 * preference store in onCreate and then building a form for period, lump sum, an optional regular
 * amount with a payment frequency, and a sales charge. When the view is built, a background
 * DisclaimerTask fetches the disclaimer texts while a progress overlay is shown. Pressing the
 * simulate button checks the inputs, builds a query URL and runs a SimulatorTask. That task parses
 * the JSON reply into InvestmentResult rows for a ListView. Two checkboxes toggle the selected
 * flag of the rows keyed "IP3" and "IP1", and their state carries over into later runs. Each input
 * edit, frequency choice or switch change hides the result panel.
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
import android.widget.HorizontalScrollView;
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
import app.daldania.TabHeaderFragment;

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
 * The host must implement OnFragmentInteractionListener, or onAttach throws, and it must also be a
 * MainActivity, because the code casts getActivity() to MainActivity to show and hide the progress
 * overlay and the error dialog.
 */
public class FundSimulatorFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the tab-header parameters and under which onCreate
     * reads them back.
     */
    private static final String ARG_PARAM_ARRAY = "arg_param_array";

    /**
     * Passed unchanged to TabHeaderFragment.setupTabHeaders, and stays null when the fragment was
     * created without arguments.
     */
    private String paramArray[] = null;

    private OnFragmentInteractionListener mListener;

    private IGlobal fundInfo;
    private IAppPreference appPreference;

    /**
     * Device identifier read once in onCreate and sent with every request made by both background
     * tasks.
     */
    private String androidId;

    private String fundCode, fundAbbr, fundName, shariahCompliant, risk, fundCategory, fundCategoryName;
    private String salesChargeText, description, warningHeader, warningMessage;
    private String chartFooter, screenFooter;
    private String mmRiskLevel, mmFundCategory;
    /**
     * Parsed from salesChargeText in onCreateView. It is both the value the reset button restores
     * and the ceiling that SalesChargeWatcher enforces.
     */
    private double  salesChargeValue;

    private View rootView;

    private Button simulatorButton, resetButton;

    private TextView frequencyText;
    private LinearLayout resultLayout;

    private CustomEditText regularAmountInput, salesChargeInput, periodInput, lumpSumAmountInput;
    /**
     * Holds the frequency label exactly as displayed, trailing " >" included, because the dialog
     * and the simulate handler match on the full label text.
     */
    private String selectedFrequency = "Monthly >";
    /**
     * Mirrors the switch. When true, the frequency dialog can open and an empty regular amount
     * blocks simulation.
     */
    private Boolean regularInvestmentEnabled = false;

    private Button showMoreButton;
    private ScrollView scrollView;

    private ImageView moneyMarketCheckbox, fixedDepositCheckbox;

    /**
     * Checkbox state is kept apart from the results so that it outlives each simulation:
     * onPostExecute copies these flags into every newly parsed row with a matching key.
     */
    private boolean moneyMarketSelected = false;
    private boolean fixedDepositSelected = false;
    private boolean ip4Selected = false;
    private boolean extraSelected = false;

    /**
     * Null until the first simulation completes, then replaced by a fresh list on every run; the
     * checkbox handlers test for null or empty before touching it.
     */
    private ArrayList<InvestmentResult> investmentResults = null;
    /**
     * Assigned only in SimulatorTask.onPostExecute, in the same main-thread call that fills
     * investmentResults, so a non-empty result list implies this view is already set.
     */
    private ListView resultListView;

    public FundSimulatorFragment() {
        // Required empty public constructor
    }

    /**
     * Storing the array in the arguments bundle rather than a field lets it survive the framework
     * recreating the fragment through the empty constructor.
     */
    public static FundSimulatorFragment newInstance(String[] paramArray) {
        FundSimulatorFragment fragment = new FundSimulatorFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_PARAM_ARRAY, paramArray);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fails fast at attach time when the host activity lacks the listener interface, rather than
     * failing later on first use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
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
            paramArray = getArguments().getStringArray(ARG_PARAM_ARRAY);
        }

        // The fund attributes are copied once here. salesChargeText must hold a numeric string,
        // because onCreateView passes it to Double.parseDouble and would throw otherwise.
        fundInfo = new GlobalPreferenceStore(getActivity().getBaseContext());

        fundCode = fundInfo.getFundCode();
        fundAbbr = fundInfo.getFundAbbr();
        fundName = fundInfo.getFundName();
        shariahCompliant = fundInfo.getShariahCompliant();

        risk= fundInfo.getRisk();
        fundCategory= fundInfo.getFundCategory();
        fundCategoryName= fundInfo.getFundCategoyName();
        chartFooter = fundInfo.getChartFooter1();
        mmRiskLevel = fundInfo.getMMRiskLevel();
        mmFundCategory = fundInfo.getMMFundCategory();
        salesChargeText = fundInfo.getSalesCharge();

        screenFooter = fundInfo.getScreenFooter();
    }

    /**
     * Hides the soft keyboard using the window token of the given view, here the button that was
     * clicked.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * This toggles the keyboard rather than forcing it open; it is called right after an alert's
     * OK button returns focus to the field that needs input.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_fund_simulator, container, false);
        // The product name is read from a hidden title view in the activity and shown in brackets
        // only when the isTab boolean resource is true.
        String ProductName = ((TextView) getActivity().findViewById(R.id.hidden_main_title)).getText().toString();

        ((LinearLayout)getActivity().findViewById(R.id.titleLayout)).setVisibility(View.VISIBLE);
        ((TextView)getActivity().findViewById(R.id.main_title)).setText((getResources().getBoolean(R.bool.isTab)) ? getString(R.string.title_app_name) + " (" + ProductName + ")": getString(R.string.nav_menu_item_fund_ut));
        ((TextView) rootView.findViewById(R.id.titleFundName)).setText(fundCategoryName + " - " + fundName + " (" + fundAbbr + ")");
        ((Button)getActivity().findViewById(R.id.btnLandAnotherFund)).setVisibility(View.VISIBLE);
        ((Button)getActivity().findViewById(R.id.btnCancel)).setVisibility(View.GONE);

        // On phones, the tab strip is scrolled to its right end after a 100 ms delay, so that the
        // scroll runs once the view returned by onCreateView is attached and laid out.
        TabHeaderFragment.setupTabHeaders(getContext(), rootView, this.paramArray);
        if (!getResources().getBoolean(R.bool.isTab)) {
            final HorizontalScrollView hsv = (HorizontalScrollView) rootView.findViewById(R.id.hsv);
            hsv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hsv.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            }, 100);
        }
        // Highlights the simulator tab in red with white text, marking it as the current tab among
        // the shared headers.
        LinearLayout lTabHeaderSimulator = (LinearLayout) rootView.findViewById(R.id.TabHeaderSimulator);
        lTabHeaderSimulator.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.colorRed));
        TextView tabHeaderSimulator = (TextView) rootView.findViewById(R.id.textHeaderSimulator);
        tabHeaderSimulator.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorWhite));


        resultLayout = (LinearLayout)rootView.findViewById(R.id.resultFundSimulated);
        frequencyText = (TextView) rootView.findViewById(R.id.selectFrequency);
        regularAmountInput = (CustomEditText)rootView.findViewById(R.id.txtRegularInvestmentAmount);
        lumpSumAmountInput = (CustomEditText)rootView.findViewById(R.id.txtLumpSumAmount);
        periodInput = (CustomEditText)rootView.findViewById(R.id.txtperiodofinvestment);
        // Formatting with Locale.US and "%.2f" always gives a dot decimal separator, which the
        // later Double.parseDouble calls expect; for example, 5.5 becomes "5.50".
        salesChargeValue = Double.parseDouble(salesChargeText);
        salesChargeInput = (CustomEditText)rootView.findViewById(R.id.txtsalescharge);
        salesChargeInput.setText(String.format(Locale.US, "%.2f", salesChargeValue));


        // The watchers are attached after the sales charge text has been set, so that initial
        // value does not pass through SalesChargeWatcher.
        periodInput.addTextChangedListener(new PeriodWatcher(periodInput));
        lumpSumAmountInput.addTextChangedListener(new AmountWatcher(lumpSumAmountInput));
        regularAmountInput.addTextChangedListener(new AmountWatcher(regularAmountInput));
        salesChargeInput.addTextChangedListener(new SalesChargeWatcher(salesChargeInput));

        // The regular amount stays disabled until the switch is turned on; setupSwitch enables it
        // again.
        regularAmountInput.setEnabled(false);

        TextView simulatorFootnote = (TextView) rootView.findViewById(R.id.txtsimulatorfooter);
        simulatorFootnote.setText(fundInfo.getInvestmentSimulatorFootNote());

        TextView scrFooter = (TextView) rootView.findViewById(R.id.txtscreenfooter);
        scrFooter.setText(screenFooter);

        showMoreButton = (Button) rootView.findViewById(R.id.btnShowmore);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        // Shows the "show more" button until the bottom of the content reaches the bottom of the
        // viewport. For example, with content bottom 2000, height 800 and scrollY 1200, 2000 <=
        // 2000, so the button is hidden.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                if (scrollView != null)
                    showMoreButton.setVisibility(scrollView.getChildAt(0).getBottom() <= (scrollView.getHeight() + scrollView.getScrollY()) ? View.INVISIBLE : View.VISIBLE);
            }
        });

        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        // Each of these helpers relies on rootView, resultLayout, frequencyText and the input
        // fields, which are all assigned above, so they must run after those lookups.
        setupFooterButtons();
        setupSwitch();
        setupFrequencySelector();
        setupViews();

        // The overlay shown here is hidden by DisclaimerTask.onPostExecute once the disclaimer
        // request finishes.
        String disclaimerURL = appPreference.GetWebAPIURL() + getString(R.string.url_fund_get_investment_simulator_disclaimer);
        MainActivity activity = (MainActivity) getActivity();
        activity.showProgressOverlay();
        disclaimerTask = new DisclaimerTask();
        disclaimerTask.execute(disclaimerURL);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Wires the two comparison checkboxes, hides the money market row for the PRS product, and
     * relabels the fixed deposit row for Shariah-compliant funds. Both images start unchecked
     * whenever the view is built.
     */
    private void setupViews() {
        moneyMarketCheckbox = rootView.findViewById(R.id.imgMoneyMarket);
        fixedDepositCheckbox = rootView.findViewById(R.id.imgFixedDeposit);

        moneyMarketCheckbox.setImageResource(R.drawable.checkbox0);
        fixedDepositCheckbox.setImageResource(R.drawable.checkbox0);

        // Each tap flips the flag and swaps the image. If results already exist, it also updates
        // the rows with key "IP3", the same key onPostExecute ties to moneyMarketSelected.
        moneyMarketCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moneyMarketSelected) {
                    moneyMarketSelected = false;
                    moneyMarketCheckbox.setImageResource(R.drawable.checkbox0);

                    if (investmentResults != null && investmentResults.size() > 0) {
                        deselectProduct("IP3");
                    }
                } else {
                    moneyMarketSelected = true;
                    moneyMarketCheckbox.setImageResource(R.drawable.checkbox1);

                    if (investmentResults != null && investmentResults.size() > 0) {
                        selectProduct("IP3");
                    }
                }
            }
        });

        // Same toggle as above, paired with key "IP1", which onPostExecute ties to
        // fixedDepositSelected.
        fixedDepositCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fixedDepositSelected) {
                    fixedDepositSelected = false;
                    fixedDepositCheckbox.setImageResource(R.drawable.checkbox0);

                    if (investmentResults != null && investmentResults.size() > 0) {
                        deselectProduct("IP1");
                    }
                } else {
                    fixedDepositSelected = true;
                    fixedDepositCheckbox.setImageResource(R.drawable.checkbox1);

                    if (investmentResults != null && investmentResults.size() > 0) {
                        selectProduct("IP1");
                    }
                }
            }
        });

        // The PRS check compares the host's hidden title with the PRS string resource; only the
        // row is hidden, and moneyMarketSelected keeps its value.
        TextView hiddenMainTitle = getActivity().findViewById(R.id.hidden_main_title);
        if (hiddenMainTitle.getText().equals(getString(R.string.PRS))) { // PRS
            LinearLayout moneyMarketLayout = (LinearLayout) rootView.findViewById(R.id.layout_money_market);
            moneyMarketLayout.setVisibility(View.GONE);
        }

        // Rename Fixed Deposit to General Investment Account if the fund is SHARIAH compliant
        if (!"".equals(shariahCompliant) && shariahCompliant != null) {
            if (shariahCompliant.equals("YES")) {
                TextView fixedDepositTxt = (TextView) rootView.findViewById(R.id.txtFixedDeposit);
                fixedDepositTxt.setText("General Investment Account");
            }
        }
    }

    /**
     * Clears the flag on every row with the key, not just the first. It then asks the adapter to
     * redraw, even when no row matched.
     */
    private void deselectProduct(String key) {
        for (int i = 0; i < investmentResults.size(); i++) {
            if (investmentResults.get(i).getKey().equals(key)) {
                investmentResults.get(i).setSelected(false);
            }
        }

        BaseAdapter adapter = (BaseAdapter) resultListView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Mirror of deselectProduct that sets the flag on every row with the key before redrawing the
     * list.
     */
    private void selectProduct(String key) {
        for (int i = 0; i < investmentResults.size(); i++) {
            if (investmentResults.get(i).getKey().equals(key)) {
                investmentResults.get(i).setSelected(true);
            }
        }

        BaseAdapter adapter = (BaseAdapter) resultListView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Both branches hide the results, because switching changes what the next request sends.
     * Turning the switch off also empties the regular amount, so the next query sends
     * regularInvestmentAmount with an empty value.
     */
    private void setupSwitch() {
        Switch mySwitch = rootView.findViewById(R.id.simpleSwitch);
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
                if (switchButton.isChecked()){
                    regularInvestmentEnabled = true;
                    frequencyText.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorBlue));
                    resultLayout.setVisibility(View.GONE);
                    regularAmountInput.setEnabled(true);
                    regularAmountInput.setFocusable(true);
                }
                else {
                    regularInvestmentEnabled = false;
                    frequencyText.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorGray));
                    resultLayout.setVisibility(View.GONE);
                    regularAmountInput.setText("");
                    regularAmountInput.setEnabled(false);
                }
            }
        });
    }

    /**
     * The frequency dialog opens only while regular investment is on. Gravity is top and right, so
     * wmlp.x is an offset from the right edge taken from a dimension resource, and wmlp.y places
     * the dialog 50 px above the label's on-screen top.
     */
    private void setupFrequencySelector() {
        frequencyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (regularInvestmentEnabled) {
                    selectedFrequency = frequencyText.getText().toString();

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

                    wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
                    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    int[] dateFreqPoints = new int[2];
                    frequencyText.getLocationOnScreen(dateFreqPoints);
                    int txtFreqX = getContext().getResources().getDimensionPixelSize(R.dimen.frequencydialogx);
                    int txtFreqY = dateFreqPoints[1] - 50;
                    wmlp.x = txtFreqX;
                    wmlp.y = txtFreqY;

                    dialog.setContentView(R.layout.dialog_date_frequency);

                    Button dialogMonthly = (Button) dialog.findViewById(R.id.dialogMonthly);
                    Button dialogQuarterly = (Button) dialog.findViewById(R.id.dialogQuarterly);
                    Button dialogHalfYearly = (Button) dialog.findViewById(R.id.dialogHalfYearly);
                    Button dialogYearly = (Button) dialog.findViewById(R.id.dialogYearly);

                    // All four options are reset to the blank icon first, then the option matching
                    // the current label gets the check. A label that matches none of them falls
                    // back to Monthly.
                    dialogMonthly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                    dialogQuarterly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                    dialogHalfYearly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                    dialogYearly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);

                    if (!"Monthly >".equals(selectedFrequency)) {
                        if ("Quarterly >".equals(selectedFrequency)) {
                            dialogQuarterly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                        }
                        else if ("Semi-Annual >".equals(selectedFrequency)) {
                            dialogHalfYearly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                        }
                        else if ("Annually >".equals(selectedFrequency)) {
                            dialogYearly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                        }
                        else {
                            dialogMonthly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                        }
                    }
                    else {
                        dialogMonthly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                    }

                    // Each option writes a label that both this dialog and the simulate handler
                    // compare by exact text, so renaming a label means updating those comparisons
                    // too.
                    dialogMonthly.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            frequencyText.setText("Monthly >");
                            resultLayout.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });

                    dialogQuarterly.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            frequencyText.setText("Quarterly >");
                            resultLayout.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });

                    dialogHalfYearly.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            frequencyText.setText("Semi-Annual >");
                            resultLayout.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });

                    dialogYearly.setOnClickListener(new View.OnClickListener() {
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
     * Sets up the simulate button, which validates the inputs and starts SimulatorTask, and the
     * reset button, which restores the form.
     */
    private void setupFooterButtons() {
        simulatorButton = (Button) rootView.findViewById(R.id.footer_btnSimulator);
        simulatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboard(view);
                resultLayout.setVisibility(View.GONE);
                String period = periodInput.getText().toString().trim();
                String lumpSumAmount = lumpSumAmountInput.getText().toString().trim();
                String regularAmount = regularAmountInput.getText().toString().trim();
                String salesCharge = salesChargeInput.getText().toString().trim();

                // Commas are stripped because the watchers insert thousands separators, so
                // "1,234.50" becomes "1234.50". The period is not stripped, because PeriodWatcher
                // caps it at 999, below any separator.
                lumpSumAmount = lumpSumAmount.replace(",","");
                regularAmount = regularAmount.replace(",","");

                // An empty sales charge is turned into "0" in both the field and the request.
                // Setting the field passes the value through SalesChargeWatcher.
                if (salesCharge.equals("")) {
                    salesChargeInput.setText("0");
                    salesCharge = "0";
                }

                // Frequency codes are Monthly 0, Quarterly 1, Semi-Annual 2 and Annually 3; any
                // label not recognised keeps 0.
                String frequency = "0";

                if (!"Monthly >".equals(frequencyText.getText().toString())) {
                    if ("Quarterly >".equals(frequencyText.getText().toString())) {
                        frequency = "1";
                    }
                    else if ("Semi-Annual >".equals(frequencyText.getText().toString())) {
                        frequency = "2";
                    }
                    else if ("Annually >".equals(frequencyText.getText().toString())) {
                        frequency = "3";
                    }
                }

                // Validation checks the period first, then the regular amount only when the switch
                // is on. An empty lump sum is not rejected and is sent as an empty value.
                if (period.equals("")) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View alertLayout = inflater.inflate(R.layout.confirmation_alert_layout, null);
                    TextView txtLabel = alertLayout.findViewById(R.id.text);
                    txtLabel.setText("Please enter Period of Investment.");
                    ImageView imgIcon = alertLayout.findViewById(R.id.image);
                    imgIcon.setImageResource(R.drawable.warning);

                    SwappedButtonDialogBuilder alertDG = new SwappedButtonDialogBuilder(FundSimulatorFragment.this.getContext());
                    alertDG.setView(alertLayout);

                    // OK returns focus to the missing field and toggles the keyboard so the user
                    // can type straight away.
                    alertDG.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            periodInput.requestFocus();
                            showKeyboard();
                        }
                    });

                    alertDG.show();
                } else {
                    if (regularInvestmentEnabled && regularAmount.equals("")) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View alertLayout = inflater.inflate(R.layout.confirmation_alert_layout, null);
                        TextView txtLabel = alertLayout.findViewById(R.id.text);
                        txtLabel.setText("Please enter Regular Investment Amount.");
                        ImageView imgIcon = alertLayout.findViewById(R.id.image);
                        imgIcon.setImageResource(R.drawable.warning);

                        SwappedButtonDialogBuilder alertDG = new SwappedButtonDialogBuilder(FundSimulatorFragment.this.getContext());
                        alertDG.setView(alertLayout);

                        alertDG.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                regularAmountInput.requestFocus();
                                showKeyboard();
                            }
                        });

                        alertDG.show();
                    } else {
                        String baseUrl = appPreference.GetWebAPIURL();
                        // For example, with lump sum "10000", period "5", the switch off and
                        // charge "5.50", the text after the fund code reads
                        // "&lumpSumInvestmentAmount=10000&years=5&regularInvestmentAmount=&frequency=0&SalesCharge=5.50".
                        String parameters = "fundCode=" + fundCode + "&lumpSumInvestmentAmount=" + lumpSumAmount + "&years=" + period + "&regularInvestmentAmount=" + regularAmount + "&frequency=" + frequency + "&SalesCharge=" + salesCharge;
                        String simulatorURL = baseUrl + getString(R.string.url_fund_get_investment_simulator) + parameters;
                        ((MainActivity) getActivity()).showProgressOverlay();
                        // A new task is created on every click because an AsyncTask instance can
                        // be executed only once; onPostExecute clears this field again.
                        simulatorTask = new SimulatorTask();
                        simulatorTask.execute(simulatorURL);
                    }
                }
            }
        });

        // Reset empties period and amounts and restores the default sales charge. It leaves the
        // switch, the frequency and the checkbox flags as they are.
        resetButton = (Button) rootView.findViewById(R.id.footer_btnReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultLayout.setVisibility(View.GONE);
                periodInput.setText("");
                lumpSumAmountInput.setText("");
                regularAmountInput.setText("");
                salesChargeInput.setText(String.format(Locale.US, "%.2f", salesChargeValue));
                periodInput.requestFocus();
            }
        });
    }

    private SimulatorTask simulatorTask = null;
    /**
     * Fetches the simulation on a worker thread in doInBackground; onPostExecute then rebuilds the
     * result list and the summary on the main thread.
     */
    public class SimulatorTask extends AsyncTask<String, Void, Integer> {

        SecureHttpClient apiClient = new SecureHttpClient();
        String response  = "";

        @Override
        protected Integer doInBackground(String... urls) {
            String Url = urls[0];

            // fetchForScreen returns the body text, and the status code and error message are read
            // from the client's fields afterwards.
            response  = apiClient.fetchForScreen(Url, FundSimulatorFragment.this.getContext(), this.getClass().getName(), androidId);

            return apiClient.responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Stops when the fragment is no longer attached, because everything below needs the
            // activity and rootView.
            if (FundSimulatorFragment.this.getContext() == null) return;

            ((MainActivity) getActivity()).showErrorDialog(result, apiClient.errorMessage);

            // A new list is made on every run, so earlier rows are dropped even when this response
            // is empty or fails to parse.
            investmentResults = new ArrayList<InvestmentResult>();

            if (response != null && response.length() > 0)
            {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("InvestmentSimulatorInvestmentResults");

                    for (int i=0; i < jsonArray.length(); i++){
                        JSONObject jo_inside = jsonArray.getJSONObject(i);
                        InvestmentResult investmentResult = new InvestmentResult();

                        investmentResult.setInvestmentProduct(jo_inside.optString("InvestmentProduct"));
                        investmentResult.setTotalInvestment(jo_inside.optString("TotalInvestment"));
                        investmentResult.setNetTotalInvestment(jo_inside.optString("NetTotalInvestment"));
                        investmentResult.setCurrentMarketValue(jo_inside.optString("CurrentMarketValue"));
                        investmentResult.setTotalReturnValue(jo_inside.optString("TotalReturnValue"));
                        investmentResult.setTotalReturnPercentage(jo_inside.optString("TotalReturnPercentage"));

                        investmentResult.setKey(jo_inside.optString("Key"));

                        // IP1 follows the fixed deposit checkbox, IP3 the money market checkbox
                        // and IP4 the ip4Selected flag; rows with any other key are always marked
                        // selected.
                        switch (investmentResult.getKey()) {
                            case "IP1":
                                if (fixedDepositSelected == false) {
                                    investmentResult.setSelected(false);
                                }
                                else {
                                    investmentResult.setSelected(true);
                                }
                                break;

                            case "IP3":
                                if (moneyMarketSelected == false) {
                                    investmentResult.setSelected(false);
                                }
                                else {
                                    investmentResult.setSelected(true);
                                }
                                break;

                            case "IP4":
                                if (ip4Selected == false) {
                                    investmentResult.setSelected(false);
                                }
                                else {
                                    investmentResult.setSelected(true);
                                }
                                break;

                            default:
                                investmentResult.setSelected(true);
                                break;
                        }

                        investmentResults.add(investmentResult);
                    }

                    ((TextView) rootView.findViewById(R.id.resultSimulateLabel)).setText("Simulated Investment from " + jsonObject.optString("InvestmentStartDate") + " to " + jsonObject.optString("InvestmentEndDate"));
                    ((TextView) rootView.findViewById(R.id.resultFundSimulatedCost)).setText("MYR " + jsonObject.getString("NetTotalInvestment"));
                    ((TextView) rootView.findViewById(R.id.resultFundSimulatedGross)).setText("MYR " + jsonObject.getString("TotalInvestment"));

                    ((LinearLayout) rootView.findViewById(R.id.resultFundSimulated)).setVisibility(View.VISIBLE);
                }
                catch (JSONException ex) {
                    // On malformed JSON the summary stays hidden, the error is shown as for a
                    // failed request, and the list below is left empty as it is then.
                    ((MainActivity) getActivity()).showErrorDialog(0, ex.getMessage());
                    investmentResults.clear();
                }
            }

            // The adapter is replaced on every completion, including empty or failed ones, so the
            // list always shows this run's rows, or none.
            resultListView = (ListView) rootView.findViewById(R.id.listView);
            resultListView.setAdapter(new InvestmentResultAdapter(rootView.getContext(), investmentResults));

            // Dropping both references releases the client and marks no simulation as running.
            apiClient = null;
            simulatorTask = null;

            MainActivity activity = (MainActivity) getActivity();
            activity.hideProgressOverlay();
        }
    }

    private DisclaimerTask disclaimerTask = null;
    /**
     * Fetches the disclaimer once per view creation and stores its description, warning header and
     * warning message fields.
     */
    public class DisclaimerTask extends AsyncTask<String, Void, Integer> {

        SecureHttpClient apiClient = new SecureHttpClient();
        String response  = "";

        @Override
        protected Integer doInBackground(String... urls) {
            String Url = urls[0];

            // Unlike SimulatorTask, this passes rootView's context to the client.
            response  = apiClient.fetchForScreen(Url, rootView.getContext(), this.getClass().getName(), androidId);
            return apiClient.responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (FundSimulatorFragment.this.getContext() == null) return;

            ((MainActivity) getActivity()).showErrorDialog(result, apiClient.errorMessage);

            // getString throws on a missing key, so fields assigned before the failing key keep
            // their new values and the rest keep their old ones; the exception is swallowed.
            if (response != null && response.length() > 0)
            {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);

                    description = jsonObject.getString("Description");
                    warningHeader = jsonObject.getString("WarningHeader");
                    warningMessage = jsonObject.getString("WarningMessage");

                }
                catch (JSONException ex) {

                }
            }

            // Hides the overlay that onCreateView showed before starting this task.
            MainActivity activity = (MainActivity) getActivity();
            activity.hideProgressOverlay();

            apiClient = null;
            disclaimerTask = null;
        }
    }

    /**
     * Keeps the period a whole number of years, capped at 999, and hides the results on each
     * change.
     */
    public class PeriodWatcher implements TextWatcher {
        EditText input;

        public PeriodWatcher(EditText prop) {
            input = prop;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            resultLayout.setVisibility(View.GONE);
            // String.matches tests the whole text, so this resets only a field reading exactly
            // "00"; "005" is left alone.
            if (input.getText().toString().matches("^00")) {
                input.setText("0");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // The watcher removes itself so that its own setText calls do not re-enter it.
                // Both the normal path and the catch block add it back.
                input.removeTextChangedListener(this);

                String value = input.getText().toString();

                if (value != null && !value.equals("")) {
                    String valueInput = input.getText().toString().replaceAll(",","");
                    // A value that is not a number makes parseInt throw; the catch leaves the text
                    // as typed. For example, "1200" is replaced by "999".
                    Integer inputPeriod = Integer.parseInt(valueInput);
                    Integer maxPeriod = 999;

                    if (inputPeriod > maxPeriod) {
                        valueInput = "999";
                    }

                    if (!value.equals("")) {
                        // setText moves the cursor, so it is put back at the end of the formatted
                        // text.
                        input.setText(StringUtils.formatThousands(valueInput));
                    }

                    input.setSelection(input.getText().toString().length());
                }

                input.addTextChangedListener(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                input.addTextChangedListener(this);
            }
        }
    }

    /**
     * Keeps a money amount at or below 999999999999.99, adds thousands separators, and reverts any
     * edit that StringUtils.hasMoreThanTwoDecimals rejects.
     */
    public class AmountWatcher implements TextWatcher {
        EditText input;
        private String previousText;

        public AmountWatcher(EditText prop) {
            input = prop;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot of the text before the edit, restored in afterTextChanged when the edited
            // text is rejected.
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            resultLayout.setVisibility(View.GONE);
            if (input.getText().toString().matches("^00")) {
                input.setText("0");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                input.removeTextChangedListener(this);

                String value = input.getText().toString();

                if (!StringUtils.hasMoreThanTwoDecimals(value, 2)) {
                    if (value != null && !value.equals("")) {
                        String valueInput;

                        // Text starting with a dot is replaced by "0.", which then goes through
                        // formatting like any other value.
                        if (value.startsWith("."))
                        {
                            input.setText("0.");
                        }
                        else
                        {
                            valueInput = input.getText().toString().replaceAll(",","");
                            Double inputAmount = Double.parseDouble(valueInput);
                            // A parsed amount above this ceiling is replaced by the ceiling itself
                            // before the value is formatted.
                            Double maxAmount = 999999999999.99d;
                            if (inputAmount > maxAmount) {
                                input.setText("999999999999.99");
                            }
                        }

                        // The text is read again so that formatting applies to any replacement
                        // made just above, not to the value as typed.
                        valueInput = input.getText().toString().replaceAll(",","");

                        if (!value.equals("")) {
                            input.setText(StringUtils.formatThousands(valueInput));
                        }

                        input.setSelection(input.getText().toString().length());
                    }
                }
                else {
                    input.setText(previousText);
                    input.setSelection(input.getText().toString().length());
                }

                input.addTextChangedListener(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                input.addTextChangedListener(this);
            }
        }
    }

    /**
     * Same rules as AmountWatcher, except the ceiling is the fund's default salesChargeValue. For
     * example, with a default of 5.50, typing 7 gives "5.50".
     */
    public class SalesChargeWatcher implements TextWatcher {
        EditText input;
        private String previousText;

        public SalesChargeWatcher(EditText prop) {
            input = prop;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            resultLayout.setVisibility(View.GONE);
            if (input.getText().toString().matches("^00")) {
                input.setText("0");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                input.removeTextChangedListener(this);

                String value = input.getText().toString();

                if (!StringUtils.hasMoreThanTwoDecimals(value, 2)) {
                    if (value != null && !value.equals("")) {
                        String valueInput;

                        if (value.startsWith("."))
                        {
                            input.setText("0.");
                        }
                        else
                        {
                            valueInput = input.getText().toString().replaceAll(",","");
                            Double inputSalesCharge = Double.parseDouble(valueInput);
                            // The default sales charge comes from the fund preferences, so a user
                            // can lower the charge but never raise it above the default.
                            Double defaultSalesCharge = salesChargeValue;
                            if (inputSalesCharge > defaultSalesCharge) {
                                input.setText(String.format(Locale.US, "%.2f", defaultSalesCharge));
                            }
                        }

                        valueInput = input.getText().toString().replaceAll(",","");

                        if (!value.equals("")) {
                            input.setText(StringUtils.formatThousands(valueInput));
                        }

                        input.setSelection(input.getText().toString().length());
                    }
                }
                else {
                    input.setText(previousText);
                    input.setSelection(input.getText().toString().length());
                }

                input.addTextChangedListener(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                input.addTextChangedListener(this);
            }
        }
    }
}
