/*
 * Shows a chart that compares the current fund with other selected funds in a WebView page, and
 * repeats each fund's latest value in a native legend. onCreate reads the fund list and colours
 * from the arguments and global preferences. onCreateView builds the JavaScript arrays and calls
 * loadWebView. Each page load calls AddDevice in the page and then starts a timer that polls the
 * page, which answers through the JavascriptBridge methods. Those methods update the shared
 * selectedFunds entries, the date labels and the error state, while the period, date-range, add,
 * remove and reset controls change that state and either reload the page or swap in another
 * fragment.
 */
package my.com.calledor.fundproduct.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.api.TokenStore;
import app.daldania.AgentTokenPreferenceStore;
import app.daldania.DialogHelper;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SwappedButtonDialogBuilder;
import app.daldania.TabHeaderFragment;

import models.CompareFund;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import my.com.calledor.fundproduct.activities.LoginActivity;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.fundproduct.interfaces.IToken;
import my.com.calledor.ubizz.R;

import org.json.JSONObject;

/**
 * Acts as its own click listener only for the two date fields of the range dialog; see onClick.
 */
public class FundComparisonFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Codes handed on to the list, selected-fund and tab header screens; initialFundCodes holds
     * the array read from the same argument, for the reset button.
     */
    private String[] fundCodes;
    private String[] initialFundCodes;
    private View rootView;
    private TextView yearLabel;
    private TextView startDateLabel;
    private TextView endDateLabel;
    /**
     * Read from TokenStore in loadWebView and sent twice: as the key header through tokenString,
     * and as the last AddDevice argument.
     */
    String token = null;

    private SimpleDateFormat dateFormat;
    private String todayDate;
    private EditText fromDateEdit;
    private EditText toDateEdit;
    /**
     * Captured when the fragment is constructed; todayDate is formatted from it once in
     * onCreateView.
     */
    Calendar today = Calendar.getInstance();
    private DatePickerDialog fromDatePicker;

    private DatePickerDialog toDatePicker;
    private Button periodButton;
    /**
     * One of 1Y, 3Y, 5Y, 10Y, SI or DR; passed to AddDevice and used to tick the matching entry in
     * the period dialog.
     */
    private String period;
    /**
     * Replaced on every startPolling call; stopPolling cancels whichever timer is current.
     */
    private Timer pollTimer;
    private TimerTask pollTask;
    /**
     * Legend row name, such as textview3, for the fund whose value was last requested; onData
     * takes the row index from its last character.
     */
    private String currentTextViewId;
    private String currentFundName;
    /**
     * Raw answer from GetDateRangeObj; an empty value means the range is not known yet, and
     * polling asks for it before any fund values.
     */
    private String dateRange = "";
    /**
     * Read once in onCreate from preferences; AddPage or RemovePage means another screen changed
     * the fund list, and an empty value means first entry.
     */
    private String comparePage;
    /**
     * JavaScript array literal of 'code:colour' strings, with the main fund first, passed to
     * AddDevice.
     */
    private String compareArray;
    /**
     * JavaScript array literal of the other funds' codes, without the main fund.
     */
    private String selectedCodes;

    private WebView webView;
    private IAppPreference comparePreference;
    private IGlobal globalInfo;
    private IAppPreference appPreference;
    private String fundCode;
    private String fundAbbr;
    private String fundName;
    private String risk;
    private String riskCategory;
    private String fundCategory;
    private String volatilityFactor;
    private String chartFooter;
    private String historicalInfoNotAvailable;
    private String screenFooter;
    /**
     * Legend entries, one per chart line, in the form code:name:abbr:risk:VF:colour:value, with
     * the main fund at position 0. A value of 0 means not received yet, and each position matches
     * the suffix of its legend row.
     */
    private ArrayList selectedFunds = new ArrayList();
    /**
     * Entries taken out when the page answers NA; loadWebView appends them back to selectedFunds
     * before the next load.
     */
    private ArrayList removedFunds = new ArrayList();
    ArrayList<CompareFund> fundItems;
    ArrayList<CompareFund> initialFundItems;
    /**
     * Colour pool of hex values without #, shared with the list and selected-fund screens.
     */
    private ArrayList chartColors = new ArrayList();
    private ArrayList fallbackColors = new ArrayList();
    /**
     * Last fund value from onData; set back to 0 after it is applied.
     */
    private String dataValue = "0";
    private String checkErrorResult;
    /**
     * Passed as an AddDevice argument; set to Yes on every view creation and every period change.
     */
    private String yesNoFlag = "Yes";
    /**
     * True once a tick finds that every fund has a value, or once an error is flagged; the next
     * error-free tick then cancels the timer.
     */
    private Boolean pollingDone = false;
    private Boolean loaded = false;
    /**
     * Set by onCheckError; while it is true the polling tick does nothing.
     */
    private Boolean hasError = false;
      String tokenString = "";
    private IToken tokenProvider;
    private TextView hiddenTitleView;

    /**
     * The lists start empty so that onCreate and onCreateView still work when no arguments were
     * set.
     */
    public FundComparisonFragment() {
        // Required empty public constructor
        fundItems = new ArrayList<CompareFund>();
        initialFundItems = new ArrayList<CompareFund>();
    }

    /**
     * Opens the custom range dialog, seeded from the visible start and end labels. The edit fields
     * are kept in fields because onPageFinished later reads them for the DR call.
     */
    private void showDateRangeDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, 200);
        WindowManager.LayoutParams winParams = dialog.getWindow().getAttributes();
        winParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        winParams.gravity = Gravity.CENTER;

        dialog.setContentView(R.layout.dialog_datarange);

        this.fromDateEdit = (EditText) dialog.findViewById(R.id.txtDateFrom);
        this.fromDateEdit.setText(startDateLabel.getText());
        this.fromDateEdit.requestFocus();

        this.toDateEdit = (EditText) dialog.findViewById(R.id.txtDateTo);
        this.toDateEdit.setText(endDateLabel.getText());

        // Must come after both fields are filled, since each picker opens on the date parsed from
        // its field's text.
        setupDatePickers();
        // OK button reloads the chart for the chosen range
        Button btnDialogConfirmExit = (Button) dialog.findViewById(R.id.btnDialogOK);
            btnDialogConfirmExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reloading is enough: this dialog is only opened after period is set to DR, so
                // onPageFinished passes both field texts to AddDevice.
                loadWebView();
                showLoadingText();
                dialog.dismiss();
            }
        });

        // Cancel button
        Button btnDialogCancelExit = (Button) dialog.findViewById(R.id.btnDialogCancel);
        btnDialogCancelExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Close dialog
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sends tokenString as the key header on the page request; loadWebView sets tokenString just
     * before calling this.
     */
    private  Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap();
        headers.put("key", tokenString);
        return headers;
    }

    /**
     * Wires the add, remove, period and reset controls, and sets the default period to 1Y, so it
     * must run before the first loadWebView reads period.
     */
    private void setupButtons() {

        Button addButton = rootView.findViewById(R.id.btnAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Polling stops before leaving; otherwise the timer would keep touching this
                // fragment's WebView and views after it is replaced.
                stopPolling();

                // Ten entries, including the main fund, is the limit; this keeps row suffixes to
                // one digit, which onData relies on when it reads the index.
                if (selectedFunds.size() == 10) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View customDialog = inflater.inflate(R.layout.confirmation_alert_layout, null);
                    TextView messageText = customDialog.findViewById(R.id.text);
                    messageText.setText("The fund reach maximum selection.");

                    ImageView imageView = customDialog.findViewById(R.id.image);
                    imageView.setImageResource(R.drawable.warning);
                    SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());
                    builder.setView(customDialog);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    builder.show();

                } else {
                    Fragment fragment = null;
                    hiddenTitleView = getActivity().findViewById(R.id.hidden_main_title);

                    // The hidden title text decides which list screen opens: the unit trust list
                    // when the text equals that string, otherwise the PRS list.
                    if (hiddenTitleView.getText().equals(getString(R.string.UnitTrust))) {
                        fragment = FundComparisonListUnitTrustFragment.newInstance(fundCodes,fundItems,chartColors);
                    }
                    else {
                        fragment = FundComparisonListPRSFragment.newInstance(fundCodes,fundItems,chartColors);
                    }


                    getParentFragmentManager().beginTransaction()
                            .replace(R.id.frame, fragment, "FundComparisonFragment")
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        Button remove = rootView.findViewById(R.id.btnRemove);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPolling();
                // Hands over the live selectedFunds and removedFunds lists, so the next screen
                // works on the same entries.
                Fragment fragment = FundComparisonSelectedFundFragment.newInstance(fundCodes,selectedFunds,removedFunds,fundItems,chartColors);

                getParentFragmentManager().beginTransaction()
                        .replace(R.id.frame, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Default period before the first load; onPageFinished reads it.
        this.period = "1Y";
        periodButton = (Button) rootView.findViewById(R.id.btnShowPeriod);
        periodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams winParams = dialog.getWindow().getAttributes();
                // Anchors the popup at the top right, with x taken from a dimension resource and y
                // from the button's on-screen top minus 40 pixels.
                winParams.gravity = Gravity.TOP|Gravity.RIGHT;
                winParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                int loc[] = new int[2];
                periodButton.getLocationOnScreen(loc);
                int x =getResources().getDimensionPixelSize(R.dimen.showperioddialogx);
                int y =loc[1]- 40;
                winParams.x = x;
                winParams.y = y;

                dialog.setContentView(R.layout.dialog_show_period);

                Button btn1Year = (Button) dialog.findViewById(R.id.dialog1Year);
                Button btn3Year = (Button) dialog.findViewById(R.id.dialog3Year);
                Button btn5Year = (Button) dialog.findViewById(R.id.dialog5Year);
                Button btn10Year = (Button) dialog.findViewById(R.id.dialog10Year);
                Button btnSI = (Button) dialog.findViewById(R.id.dialogSI);
                Button btnDR = (Button) dialog.findViewById(R.id.dialogDR);

                // Since-inception is hidden, so the SI listener below cannot be reached by
                // tapping.
                btnSI.setVisibility(View.GONE);

                // Every option starts blank and the switch then ticks only the current period; SI
                // has no case, so it would show no tick.
                btn1Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank,0,0,0);
                btn3Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank,0,0,0);
                btn5Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank,0,0,0);
                btn10Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank,0,0,0);
                btnSI.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank,0,0,0);
                btnDR.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank,0,0,0);

                switch(period)
                {
                    case "1Y":
                        btn1Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1,0,0,0);
                        break;
                    case "3Y":
                        btn3Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1,0,0,0);
                        break;
                    case "5Y":
                        btn5Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1,0,0,0);
                        break;
                    case "10Y":
                        btn10Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1,0,0,0);
                        break;
                    case "DR" :
                        btnDR.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1,0,0,0);
                        break;

                }

                btn1Year.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each fixed period follows the same order: set period, clear the old
                        // range so polling fetches the new one, reset the flags, close the dialog,
                        // then reload and show placeholders.
                        period = "1Y";
                        resetDateRange();
                        pollingDone = false;
                        yesNoFlag = "Yes";
                        yearLabel.setText("1-YEAR");
                        dialog.dismiss();
                        loadWebView();
                        showLoadingText();
                    }
                });

                btn3Year.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        period = "3Y";
                        resetDateRange();
                        pollingDone = false;
                        yesNoFlag = "Yes";
                        yearLabel.setText("3-YEARS");
                        dialog.dismiss();
                        loadWebView();
                        showLoadingText();
                    }
                });

                btn5Year.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        period = "5Y";
                        resetDateRange();
                        pollingDone = false;
                        yesNoFlag = "Yes";
                        yearLabel.setText("5-YEARS");
                        dialog.dismiss();
                        loadWebView();
                        showLoadingText();

                    }
                });

                btn10Year.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        period = "10Y";
                        resetDateRange();
                        pollingDone = false;
                        yesNoFlag = "Yes";
                        yearLabel.setText("10-YEARS");
                        dialog.dismiss();
                        loadWebView();
                        showLoadingText();
                    }
                });

                btnSI.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        period = "SI";
                        resetDateRange();
                        pollingDone = false;
                        yesNoFlag = "Yes";
                        yearLabel.setText("SINCE INCEPTION");
                        dialog.dismiss();
                        loadWebView();
                        showLoadingText();
                    }
                });



                btnDR.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing a date range does not reload here; the range dialog's OK button
                        // reloads after the user picks dates.
                        period = "DR";
                        dateRange = "";
                        pollingDone = false;
                        yesNoFlag = "Yes";
                        yearLabel.setText("");
                        dialog.dismiss();
                        showDateRangeDialog();
                    }
                });

                dialog.show();
            }
        });

        ImageButton imgReset = rootView.findViewById(R.id.btnReset);
        imgReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList displayList = new ArrayList();
                // Display entries in preferences have eight fields, adding risk category and fund
                // category to the legend's first five fields and colour, and they drop the value;
                // only the main fund is kept here.
                displayList.add(fundCode + ":" +fundName + ":" + fundAbbr + ":" + risk + ":" + volatilityFactor + ":0064FF:" + riskCategory + ":" + fundCategory);
                Set<String> set = new HashSet<String>();
                set.addAll(displayList);
                fundItems.clear();

                comparePreference.SetFundCompareDisplaySet("DisplayList",set);

                // An empty pool, so the new screen fills all colours again as on first entry; the
                // cleared funds' colours would otherwise be lost.
                Fragment fragment = FundComparisonFragment.newInstance(initialFundCodes, initialFundItems, new ArrayList());

                getParentFragmentManager().beginTransaction()
                        .replace(R.id.frame, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FundComparisonFragment.
     */
    public static FundComparisonFragment newInstance(String[] fundCodes, ArrayList<CompareFund> fundItems,ArrayList colors) {
        // Stores the codes, the fund items and the colour pool under the three keys that onCreate
        // reads back. When colors is empty, onCreate fills the default pool on first entry.
        FundComparisonFragment fragment = new FundComparisonFragment();
        Bundle args = new Bundle();
        args.putStringArray("arg_param_array",fundCodes);
        args.putSerializable("arg_param_array2",fundItems);
        args.putSerializable("arg_param_array3",colors);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds both pickers so they open on the dates in the two edit fields, or on today when a
     * field holds no full date, and registers this fragment as the fields' click listener.
     */
    private void setupDatePickers() {

        this.fromDateEdit.setOnClickListener(this);

        this.toDateEdit.setOnClickListener(this);

        // Get Current Date
        Calendar minDate = Calendar.getInstance();

        // A dd/MM/yyyy text splits into day, month and year, and any text longer than six
        // characters is taken as a full date. The placeholder - has length 1, so today is kept.
        // Month 06 becomes Calendar month 5, because Calendar months count from zero.
        String[] dtStart = this.fromDateEdit.getText().toString().split("/");

        if (this.fromDateEdit.getText().toString().length() > 6) {
            minDate.set(Integer.parseInt(dtStart[2]), Integer.parseInt(dtStart[1]) - 1, Integer.parseInt(dtStart[0]));
        }

        Calendar maxDate = Calendar.getInstance();

        String[] dtEnd = this.toDateEdit.getText().toString().split("/");
        if (this.toDateEdit.getText().toString().length() > 6) {
            maxDate.set(Integer.parseInt(dtEnd[2]), Integer.parseInt(dtEnd[1]) - 1, Integer.parseInt(dtEnd[0]));
        }

        this.fromDatePicker = new DatePickerDialog(getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(year, monthOfYear, dayOfMonth);

                        // The chosen start is kept only if it is not after the current end.
                        // isValidDateRange shows the message dialog otherwise, and also when the
                        // end text does not parse, as with -.
                        if (isValidDateRange(dateFormat.format(newDate.getTime()), toDateEdit.getText().toString()) == true) {
                            fromDateEdit.setText(dateFormat.format(newDate.getTime()));
                            startDateLabel.setText(dateFormat.format(newDate.getTime()));
                        }

                    }
                }, minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));

        this.toDatePicker = new DatePickerDialog(getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        Calendar newDate = Calendar.getInstance();
                        newDate.set(year, monthOfYear, dayOfMonth);

                        // The same check with the roles swapped: the new end must not come before
                        // the current start.
                        if (isValidDateRange(fromDateEdit.getText().toString(), dateFormat.format(newDate.getTime())) == true) {

                            toDateEdit.setText(dateFormat.format(newDate.getTime()));
                            endDateLabel.setText(dateFormat.format(newDate.getTime()));
                        }

                    }

                }, maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));

        Calendar newDate = Calendar.getInstance();
        newDate.set(Calendar.HOUR_OF_DAY, 23);
        newDate.set(Calendar.MINUTE, 59);
        newDate.set(Calendar.SECOND, 59);
    }

    /**
     * Runs a tick every 500 ms after a 200 ms delay. The Timer thread only posts to a Handler on
     * the thread that called this, so every tick touches the WebView and views from that thread.
     * Calling stopPolling first leaves only one timer live.
     */
    private void startPolling() {
        final Handler handler = new Handler();
        stopPolling();
        pollTimer = new Timer();

        pollTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        // The page's answer arrives later through onCheckError, so the hasError
                        // test below sees the result of an earlier tick.
                        webView.loadUrl("javascript:android.onCheckError(CheckError())");

                        if (!hasError) {
                            // Cancels the timer once the previous tick found all values; this tick
                            // still runs to the end.
                            if (pollingDone) {
                                stopPolling();
                            }

                            // The date range is fetched first; fund values are requested only on
                            // later ticks, once onData2 has stored a non-empty answer.
                            if(dateRange.equals("")) {
                                requestDateRange();
                                return;
                            }
                            else {
                                // Taken as finished unless a fund without a value is found below.
                                pollingDone = true;

                                for (int i=0;i<selectedFunds.size();i++) {
                                    String textviewName = "textview" + i;
                                    String textviewPercName = "textviewperc" + i;
                                    String imageviewName = "img" + i;

                                    String[] content = selectedFunds.get(i).toString().split(":");
                                    // Only one value is requested per tick, so four funds without
                                    // values need at least four ticks before all of them are
                                    // shown.
                                    if (content[6].equals("0")) {
                                        // Request the value of the first fund that has none yet
                                        currentFundName = content[2];
                                        currentTextViewId = textviewName;
                                        // The abbreviation is escaped for backslash and single
                                        // quote so it stays a single JavaScript string literal.
                                        webView.loadUrl("javascript:android.onData(GetFinalPointObjByName('" + currentFundName.replace("\\", "\\\\").replace("'", "\\'") + "'))");
                                        pollingDone = false;
                                        break;
                                    } else {
                                        // Rows before the first fund without a value are redrawn
                                        // on every tick. The isAdded test avoids resource lookups
                                        // through getContext while the fragment is detached.
                                        if (isAdded()) {
                                            int resID = getContext().getResources().getIdentifier(textviewName, "id", getActivity().getPackageName());
                                            int resIDPerc = getContext().getResources().getIdentifier(textviewPercName, "id", getActivity().getPackageName());
                                            int resIDImg = getContext().getResources().getIdentifier(imageviewName, "id", getActivity().getPackageName());

                                            TextView tv = (TextView) rootView.findViewById(resID);
                                            TextView tvperc = (TextView) rootView.findViewById(resIDPerc);
                                            ImageView imgView = (ImageView) rootView.findViewById(resIDImg);

                                            if (resID != 0) {
                                                // A VF of - is shown without the asterisk; any other
                                                // VF is shown with it.
                                                if ((content[4].equals("-"))) {
                                                    tv.setText(content[2] + " (Risk " + content[3] + ", VF " + content[4] + ") : ");
                                                } else {
                                                    tv.setText(content[2] + " (Risk " + content[3] + ", VF " + content[4] + "*) : ");
                                                }
                                                tv.setVisibility(View.VISIBLE);

                                                tvperc.setText(content[6]);
                                                tvperc.setVisibility(View.VISIBLE);
                                                // The colour field is stored without #, so the # is
                                                // added before parsing.
                                                imgView.setBackgroundColor(Color.parseColor("#" + content[5]));

                                                imgView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };

        pollTimer.schedule(pollTask,200,500);
    }

    /**
     * A cancelled Timer cannot be scheduled again, which is why startPolling always creates a new
     * one.
     */
    private void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; otherwise attaching fails with
        // a RuntimeException.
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


        // Supplies the web API URL used in loadWebView.
        appPreference = new AgentTokenPreferenceStore(getContext());

        if (getArguments() != null) {
            // Both code fields read the same argument; the initial ones are kept for the reset
            // button.
            fundCodes = getArguments().getStringArray("arg_param_array");
            initialFundCodes = getArguments().getStringArray("arg_param_array");
            fundItems = (ArrayList<CompareFund>)getArguments().getSerializable("arg_param_array2");
            initialFundItems = (ArrayList<CompareFund>)getArguments().getSerializable("arg_param_array2");
            chartColors = (ArrayList) getArguments().getSerializable("arg_param_array3");
            // A copy, so the first-entry fill below does not put every colour twice into one pool.
            fallbackColors = new ArrayList((ArrayList) getArguments().getSerializable("arg_param_array3"));
        }
        comparePreference = new AgentTokenPreferenceStore(getActivity().getBaseContext());
        globalInfo = new GlobalPreferenceStore(getActivity().getBaseContext());
        // The main fund's details come from global preferences, not from the arguments.
        fundCode = globalInfo.getFundCode();
        fundAbbr = globalInfo.getFundAbbr();
        fundName = globalInfo.getFundName();
        risk = globalInfo.getRisk();
        riskCategory = globalInfo.getRiskCategory();
        fundCategory = globalInfo.getFundCategoyName();
        volatilityFactor = globalInfo.getVolatilityFactor();
        chartFooter = globalInfo.getChartFooter1();
        historicalInfoNotAvailable = globalInfo.getHistoricalInformationNotAvailable();
        screenFooter = globalInfo.getScreenFooter();

        // Read before onCreateView clears the stored page value, so the branch chosen there still
        // sees the old marker.
        comparePage = comparePreference.GetFundCompareFilePage();


        // On first entry with no colour pool passed in, both pools get the same nine defaults and
        // the display set is reset to the main fund alone. The main fund's own colour, 0064FF, is
        // not in the pool.
        if (comparePage.equals("") && chartColors.size() == 0) {
            chartColors.add("009A58");
            chartColors.add("FFB400");
            chartColors.add("6046A4");
            chartColors.add("FF5000");
            chartColors.add("FFF200");
            chartColors.add("00FF40");
            chartColors.add("D2691E");
            chartColors.add("8080FF");
            chartColors.add("808080");

            fallbackColors.add("009A58");
            fallbackColors.add("FFB400");
            fallbackColors.add("6046A4");
            fallbackColors.add("FF5000");
            fallbackColors.add("FFF200");
            fallbackColors.add("00FF40");
            fallbackColors.add("D2691E");
            fallbackColors.add("8080FF");
            fallbackColors.add("808080");

            ArrayList dispList = new ArrayList();
            dispList.add(fundCode + ":" +fundName + ":" + fundAbbr + ":" + risk + ":" + volatilityFactor + ":0064FF:" + riskCategory + ":" + fundCategory );

            Set<String> set = new HashSet<String>();
            set.addAll(dispList);

            comparePreference.SetFundCompareDisplaySet("DisplayList",set);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reset on every view creation, even when the cached view is reused.
        yesNoFlag = "Yes";

        // The view is built once; when the fragment returns from the back stack, the cached view
        // is returned with no reload.
        if (rootView == null) {

            TextView title = (TextView) getActivity().findViewById(R.id.hidden_main_title);
            String uiTitle = title.getText().toString();
            LinearLayout titleLayout = (LinearLayout) getActivity().findViewById(R.id.titleLayout);
            titleLayout.setVisibility(View.VISIBLE);

            TextView mainTitle = (TextView) getActivity().findViewById(R.id.main_title);
            // Tablets show the app name with the hidden title in brackets; phones show the unit
            // trust menu label.
            if(getResources().getBoolean(R.bool.isTab)) {
                mainTitle.setText(getString(R.string.title_app_name) + "(" + uiTitle + ")");
            }
            else {
                mainTitle.setText(getContext().getResources().getString(R.string.nav_menu_item_fund_ut));
            }
            // Clears the stored page marker so that a later first entry is not taken as a return
            // from the add or remove screens; the field read in onCreate still holds the old
            // value.
            new AgentTokenPreferenceStore(getActivity().getBaseContext()).SetFundCompareFilePage("");

            rootView = inflater.inflate(R.layout.fragment_fund_comparison, container, false);

            // A fixed locale keeps the dd/MM/yyyy text independent of the device locale, which
            // matters because isValidDateRange and the pickers parse it back.
            this.dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            this.todayDate = this.dateFormat.format(today.getTime());

            TextView fName = (TextView) rootView.findViewById(R.id.titleFundName);
            String tempFundName = fundCategory + " - " + fundName + " (" + fundAbbr + ")" ;
            fName.setText(tempFundName);

            TextView cFooter = (TextView) rootView.findViewById(R.id.txtchartfoooter1);
            cFooter.setText(chartFooter);

            TextView sFooter = (TextView) rootView.findViewById(R.id.txtscreenfooter);
            sFooter.setText(screenFooter);

            Button btnAnotherFund = (Button) getActivity().findViewById(R.id.btnLandAnotherFund);
            btnAnotherFund.setVisibility(View.VISIBLE);

            Button btnCancel = (Button) getActivity().findViewById(R.id.btnCancel);
            btnCancel.setVisibility(View.GONE);


            TextView txtLipper = (TextView) rootView.findViewById(R.id.txtLipper);

            txtLipper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showLipperDialog(getActivity(), 0, 0, globalInfo.getLipperDescription());
                }
            });

            if (isAdded()) {
                // Tab headers are built only while the fragment is attached, since they need a
                // context.
                TabHeaderFragment.setupTabHeaders(getContext(),rootView, fundCodes);
            }

            // On phones the tab strip is scrolled to its right end 100 ms later, after layout.
            if (!getResources().getBoolean(R.bool.isTab)) {

                HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.hsv);
                scrollView.postDelayed(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 100);
            }

            LinearLayout tabHeaderComparison = (LinearLayout) rootView.findViewById(R.id.TabHeaderComparison);
            tabHeaderComparison.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.colorRed));
            TextView textHeaderComparison = (TextView) rootView.findViewById(R.id.textHeaderComparison);
            textHeaderComparison.setTextColor((ContextCompat.getColor(rootView.getContext(), R.color.colorWhite)));

            yearLabel = (TextView) rootView.findViewById(R.id.txtLabelYear);
            startDateLabel = (TextView) rootView.findViewById(R.id.txtLabelStartDate);
            endDateLabel = (TextView) rootView.findViewById(R.id.txtLabelEndDate);

            // Dash placeholders stay until onData2 supplies the range.
            this.startDateLabel.setText("-");
            this.endDateLabel.setText("-");


            // The buttons must be wired before loadWebView, which reads the period set there.
            setupButtons();
            // AddPage and RemovePage rebuild the legend from fundItems. For example, main fund A1
            // plus one item B2 with colour FFB400 gives selectedCodes ['B2'] and compareArray
            // ['A1:0064FF','B2:FFB400'].
            if (comparePage.equals("AddPage")) {


                comparePreference.SetFundCompareFilePage("");
                new AgentTokenPreferenceStore(getActivity().getBaseContext()).SetFundCompareFilePage("");

                selectedFunds =new ArrayList();
                // The main fund always takes position 0, with the fixed colour 0064FF and value 0.
                selectedFunds.add(fundCode + ":" +fundName + ":" + fundAbbr + ":" + risk + ":" + volatilityFactor + ":0064FF:0");

                String fundCodeColors = "";
                String fundCodeList = "";

                for (int i = 0; i < fundItems.size(); i++) {

                    CompareFund fundData = fundItems.get(i);
                    if (i == 0) {
                        fundCodeColors = "'" + fundData.getFundCode() + ":" + fundData.getColor() + "'";
                        fundCodeList = "'" + fundData.getFundCode() + "'";
                    } else {
                        fundCodeColors = fundCodeColors + ",'" + fundData.getFundCode() + ":" + fundData.getColor() + "'";
                        fundCodeList = fundCodeList + ",'" + fundData.getFundCode() + "'";
                    }
                    // Each fund item becomes a seven-field legend entry; updateFundViews
                    // overwrites its percentage field with 0 once the page finishes loading.
                    selectedFunds.add(fundData.getFundCode() + ":" +  fundData.getFundName() + ":" + fundData.getFundAbbr()+ ":" + fundData.getRisk() + ":" + fundData.getVolatilityFactor() + ":" + fundData.getColor() + ":" + fundData.getPercentage());
                }

                // The main fund is put first in the colour array but is left out of selectedCodes.
                fundCodeColors = "'" + fundCode + ":0064FF'" + "," + fundCodeColors;

                selectedCodes = fundCodeList;
                selectedCodes = "[" + selectedCodes + "]";
                compareArray = "[" + fundCodeColors + "]";


            } else if (comparePage.equals("RemovePage")) {

                // Builds the same arrays and entries as the AddPage branch.
                new AgentTokenPreferenceStore(getActivity().getBaseContext()).SetFundCompareFilePage("");
                selectedFunds =new ArrayList();

                selectedFunds.add(fundCode + ":" + fundName + ":" + fundAbbr + ":" + risk + ":" + volatilityFactor + ":0064FF:0");

                String fundCodeColors = "";

                String fundCodeList = "";
                for (int i = 0; i < fundItems.size(); i++) {

                    CompareFund fundData = fundItems.get(i);
                    if (i == 0) {
                        fundCodeColors = "'" + fundData.getFundCode() + ":" + fundData.getColor() + "'";
                        fundCodeList = "'" + fundData.getFundCode() + "'";
                    } else {
                        fundCodeColors = fundCodeColors + ",'" + fundData.getFundCode() + ":" + fundData.getColor() + "'";
                        fundCodeList = fundCodeList + ",'" + fundData.getFundCode() + "'";
                    }

                    selectedFunds.add(fundData.getFundCode() + ":" + fundData.getFundName() + ":" + fundData.getFundAbbr() + ":" + fundData.getRisk() + ":" + fundData.getVolatilityFactor() + ":" + fundData.getColor() + ":" + fundData.getPercentage());
                }

                fundCodeColors = "'" + fundCode + ":0064FF'" + "," + fundCodeColors;

                selectedCodes = fundCodeList;
                selectedCodes = "[" + selectedCodes + "]";
                compareArray = "[" + fundCodeColors + "]";

            } else {
                // First entry: only the main fund is shown, so selectedCodes is the empty array []
                // and compareArray holds just the main fund with 0064FF.
                String fundCodeColors = "";
                String fundCodeList = "";


                fundCodeColors = "'" + fundCode + ":0064FF'";
                fundCodeList = "";
                selectedCodes = fundCodeList;
                selectedCodes = "[" + selectedCodes + "]";
                compareArray = "[" + fundCodeColors + "]";

                // Appended to the field's existing list, which is empty for a fresh fragment.
                selectedFunds.add(fundCode + ":" + fundName + ":" + fundAbbr + ":" + risk + ":" + volatilityFactor + ":0064FF:0");
            }

            loadWebView();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Lets the next error-free tick cancel the timer after detaching.
        pollingDone = true;
        listener = null;
    }

    /**
     * Reconfigures and reloads the same WebView each time. Every load ends in onPageFinished,
     * which sends the selection to the page and restarts polling.
     */
    public void loadWebView() {

        // Funds dropped for an NA answer are tried again, appended after the remaining ones, so
        // their rows move to the end.
        if (removedFunds.size() > 0 ) {
            for (int i=0;i<removedFunds.size();i++) {
                selectedFunds.add(removedFunds.get(i));
            }
            removedFunds.clear();
        }

        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.clearCache(true);
        webView.reload();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // File and content URL access are switched off; the page itself is loaded from the web
        // base URL.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);

        webSettings.setTextZoom(90);

        // JavaScript alert calls are shown as the app's warning dialog. Confirming the JsResult at
        // once lets the page's script continue without waiting for the OK tap.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View customDialog = inflater.inflate(R.layout.confirmation_alert_layout, null);
                TextView messageText = customDialog.findViewById(R.id.text);
                messageText.setText(message);

                ImageView imageView = customDialog.findViewById(R.id.image);
                imageView.setImageResource(R.drawable.warning);

                SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(view.getContext());

                builder.setView(customDialog)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .create()
                        .show();
                result.confirm();
                return true;
            }
        });

        // The bridge is exposed under the name android, which the javascript: calls such as
        // android.onData use to call back.
        webView.addJavascriptInterface(new JavascriptBridge(getActivity().getBaseContext()), "android");

        // The token must be read before buildHeaders runs, because the header uses tokenString.
        tokenProvider = new TokenStore(getContext());
        token = tokenProvider.GetToken();
        tokenString = token.toString();

        // The page sits next to the API: every api/ segment in the stored API URL is removed to
        // get the site root.
        String webBaseUrl = appPreference.GetWebAPIURL().replace("api/","");

        webView.loadUrl(webBaseUrl + "FundComparison//FundComparison",buildHeaders());

        // Consuming long presses suppresses the WebView's default long-press handling, such as
        // text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Only the DR period passes the two range fields; the other periods leave both
                // date arguments empty. Each string argument is wrapped in single quotes in the
                // generated call.
                if (period.equals("DR")) {
                    webView.loadUrl("javascript:AddDevice(" + selectedCodes + ",'','" + fundCode + "','" + period + "','" + fromDateEdit.getText().toString() + "','" + toDateEdit.getText().toString() + "'," + compareArray + ",'" + yesNoFlag + "','" + token + "');");
                }
                else {
                    webView.loadUrl("javascript:AddDevice(" + selectedCodes + ",'','" + fundCode + "','" + period + "','','',"  + compareArray + ",'" + yesNoFlag + "','" + token + "');");
                }

                // Every finished load resets all fund values to 0 and restarts polling, so each
                // value is requested again for the new page.
                updateFundViews(true);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the request; the dialog then only
                // tells the user which certificate check failed.
                super.onReceivedSslError(view, handler, error);
                final View customDialogView = getLayoutInflater().inflate(R.layout.confirmation_alert_layout, null);
                final TextView messageText = customDialogView.findViewById(R.id.text);
                final ImageView imageView = customDialogView.findViewById(R.id.image);
                imageView.setImageResource(R.drawable.confirmation);

                SwappedButtonDialogBuilder builderDialog = new SwappedButtonDialogBuilder(getContext());

                String message = "SSL Certificate error.";
                // Error codes not listed here keep the generic message.
                switch (error.getPrimaryError())
                {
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
                String alertMsg = "<b>SSL Certificate Error</b>" + "<br>" + message ;
                messageText.setText(Html.fromHtml(alertMsg));
                builderDialog.setView(customDialogView);
                builderDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builderDialog.create();
                builderDialog.show();

            }
        } );
    }

    /**
     * Methods marked JavascriptInterface are called from the page on a WebView background thread,
     * so each one moves its UI work onto the main thread with runOnUiThread.
     */
    public class JavascriptBridge {
        Context context;

        JavascriptBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void onCheckError(final String result) {
            checkErrorResult = result;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Empty or 0 means no error; haserror stops polling and asks the page for its
                    // error code. Any other answer leaves hasError as it was.
                    if (checkErrorResult.equals("") || checkErrorResult.equals("0")) {
                        hasError = false;
                    } else if (checkErrorResult.equals("haserror")) {

                        hasError = true;
                        pollingDone = true;
                        stopPolling();
                        webView.loadUrl("javascript:android.onGetErrorCode(getErrorCode())");
                    }
                }
            });
        }

        @JavascriptInterface
        public void onData(final String result) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set on the UI thread, so a later answer cannot overwrite it before this one
                    // is handled.
                    dataValue = result;

                    // Empty and 0 answers are ignored, so the fund keeps the value 0 and the next
                    // tick asks again.
                    if (!dataValue.equals("") && !dataValue.equals("0")) {
                        // NA means the fund has no data for this range: its entry moves to
                        // removedFunds and the funds after it shift down one position.
                        if (dataValue.equals("NA")) {

                            switch (currentTextViewId) {
                                case "textview0":
                                    removedFunds.add(selectedFunds.get(0));
                                    selectedFunds.remove(0);
                                    break;
                                case "textview1":
                                    removedFunds.add(selectedFunds.get(1));
                                    selectedFunds.remove(1);
                                    break;
                                case "textview2":
                                    removedFunds.add(selectedFunds.get(2));
                                    selectedFunds.remove(2);
                                    break;
                                case "textview3":
                                    removedFunds.add(selectedFunds.get(3));
                                    selectedFunds.remove(3);
                                    break;
                                case "textview4":
                                    removedFunds.add(selectedFunds.get(4));
                                    selectedFunds.remove(4);
                                    break;
                                case "textview5":
                                    removedFunds.add(selectedFunds.get(5));
                                    selectedFunds.remove(5);
                                    break;
                                case "textview6":
                                    removedFunds.add(selectedFunds.get(6));
                                    selectedFunds.remove(6);
                                    break;
                                case "textview7":
                                    removedFunds.add(selectedFunds.get(7));
                                    selectedFunds.remove(7);
                                    break;
                                case "textview8":
                                    removedFunds.add(selectedFunds.get(8));
                                    selectedFunds.remove(8);
                                    break;
                                case "textview9":
                                    removedFunds.add(selectedFunds.get(9));
                                    selectedFunds.remove(9);
                                    break;
                            }
                            // The legend is filled by position, so the row after the last fund
                            // left would keep the previous load's text.
                            for (String id : new String[]{"textview", "textviewperc", "img"}) {
                                // For example, with four funds and NA for textview2, three entries
                                // remain, so the views of row 3 are hidden.
                                rootView.findViewById(getContext().getResources().getIdentifier(id + selectedFunds.size(), "id", getActivity().getPackageName())).setVisibility(View.GONE);
                            }
                        } else {

                            // Only the last character is read, so the row names textview0 to
                            // textview9 map to indexes 0 to 9.
                            Integer index = Integer.parseInt(currentTextViewId.substring(currentTextViewId.length() - 1));

                            String textviewName = "textview" + index;
                            String textviewPercName = "textviewperc" + index;
                            String imageviewName = "img" + index;

                            int resID = getContext().getResources().getIdentifier(textviewName, "id", getActivity().getPackageName());
                            int resIDPerc = getContext().getResources().getIdentifier(textviewPercName, "id", getActivity().getPackageName());
                            int resIDImg = getContext().getResources().getIdentifier(imageviewName, "id", getActivity().getPackageName());

                            TextView tv = (TextView) rootView.findViewById(resID);
                            TextView tvperc = (TextView) rootView.findViewById(resIDPerc);
                            ImageView imgView = (ImageView) rootView.findViewById(resIDImg);

                            String[] content = selectedFunds.get(index).toString().split(":");
                            // The value is stored with a % suffix, so the next tick sees a
                            // non-zero value and moves on to the following fund.
                            String updatedEntry = content[0] + ":" + content[1] + ":" + content[2] + ":" + content[3] + ":" + content[4] + ":" + content[5] + ":" + dataValue + "%";

                            if ((content[4].equals("-"))) {
                                tv.setText(currentFundName + " (Risk " + content[3] + ", VF " + content[4] + ") : ");
                            } else {
                                tv.setText(currentFundName + " (Risk " + content[3] + ", VF " + content[4] + "*) : ");
                            }
                            tv.setVisibility(View.VISIBLE);
                            tvperc.setVisibility(View.VISIBLE);
                            tvperc.setText(dataValue + "%");
                            imgView.setBackgroundColor(Color.parseColor("#" + content[5]));
                            imgView.setVisibility(View.VISIBLE);

                            selectedFunds.set(index, updatedEntry);
                        }
                        dataValue = "0";
                    }
                }
            });
        }

        @JavascriptInterface
        public void onData2(final String result) {
            // Written on the bridge thread before the UI runnable reads it; the polling tick also
            // reads this field to decide whether to ask for the range again.
            dateRange = result;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Empty or 0 changes no label; an empty answer leaves dateRange empty, so the
                    // next tick asks again.
                    if (dateRange.equals("") || dateRange.equals("0")) {
                    } else if (dateRange.equals("haserror")) {
                        // haserror only ends polling; the labels stay as they were.
                        pollingDone = true;
                    } else {
                        // Expects the start and end texts separated by a comma; the first part
                        // goes to the start label and the second to the end label.
                        String[] dates = dateRange.split(",");
                        startDateLabel.setText(dates[0]);
                        endDateLabel.setText(dates[1]);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onGetErrorCode(final String result) {
            final String errorCode = result;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Only code 401 leads to fetching the message and the login redirect; other
                    // codes are dropped.
                    if (errorCode.equals("401")) {
                        webView.loadUrl("javascript:android.onGetErrorMsg(getErrorMessage())");
                    }
                }
            });
        }

        @JavascriptInterface
        public void onGetErrorMsg(final String result) {
            final String errMsg = result;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The message must be JSON with a FaultDescription string; if parsing fails,
                    // the Throwable is swallowed and no dialog appears.
                    try {
                        JSONObject obj = new JSONObject(errMsg);
                        String message = obj.getString("FaultDescription");

                        SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getActivity());
                        builder.setMessage(message);

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // OK closes the current activity and opens the login screen.
                                getActivity().finish();
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intent);
                            }
                        });
                        builder.show();

                    } catch (Throwable t) {
                    }
                }
            });
        }
    }


    /**
     * Returns true when both texts parse as dd/MM/yyyy and the start is not after the end, so
     * equal dates pass. Any other case shows the historical-information message and returns false.
     */
    public Boolean isValidDateRange(String start, String end) {

        Boolean valid = false;
        // SimpleDateFormat parses leniently by default, so a day such as 32 rolls into the next
        // month instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        try {
            Date startDate = sdf.parse(start);
            Date endDate = sdf.parse(end);

            if (startDate.after(endDate)) {
                // Dialog with option -- Ok
                SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());
                builder.setMessage(historicalInfoNotAvailable);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.show();
            } else {
                valid = true;
                return valid;
            }

        } catch (ParseException e) {
            e.printStackTrace();
            new SwappedButtonDialogBuilder(getContext()).setMessage(historicalInfoNotAvailable).setPositiveButton("OK", null).show();
        }

        return valid;
    }

    /**
     * The page's range comes back later through onData2.
     */
    public void requestDateRange() {
        webView.loadUrl("javascript:android.onData2(GetDateRangeObj())");
    }

    /**
     * Puts Loading.. in the value cell of each current entry; polling replaces the text as values
     * arrive.
     */
    public void showLoadingText() {

        for (int i=0;i<selectedFunds.size();i++) {
            String textviewName = "textview" + i;
            String textviewPercName = "textviewperc" + i;
            int resID = getContext().getResources().getIdentifier(textviewName, "id", getActivity().getPackageName());
            int resIDPerc = getContext().getResources().getIdentifier(textviewPercName, "id", getActivity().getPackageName());

            // getIdentifier returns 0 for a name with no resource, so rows without a matching id
            // are skipped.
            if (resID != 0) {
                TextView tvperc = (TextView) rootView.findViewById(resIDPerc);
                tvperc.setText("Loading..");
                tvperc.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the legend views in groups: under 4 entries row 0, under 7 rows 0 and 3, under 10 rows
     * 0, 3 and 6, and with 10 entries all four. For example, 5 funds make textview0 and textview3
     * visible. It then resets every value to 0 and restarts polling.
     */
    public void updateFundViews(Boolean isLoading) {

        loaded = isLoading;

        TextView tv0 = (TextView) rootView.findViewById(R.id.textview0);
        TextView tv3 = (TextView) rootView.findViewById(R.id.textview3);
        TextView tv6 = (TextView) rootView.findViewById(R.id.textview6);
        TextView tv9 = (TextView) rootView.findViewById(R.id.textview9);

        ImageView img0 = (ImageView) rootView.findViewById(R.id.img0);
        ImageView img3 = (ImageView) rootView.findViewById(R.id.img3);
        ImageView img6 = (ImageView) rootView.findViewById(R.id.img6);
        ImageView img9 = (ImageView) rootView.findViewById(R.id.img9);

        if (selectedFunds.size() < 4) {
            tv0.setVisibility(View.VISIBLE);
            img0.setVisibility(View.VISIBLE);
        } else if (selectedFunds.size() < 7) {
            tv0.setVisibility(View.VISIBLE);
            tv3.setVisibility(View.VISIBLE);

            img0.setVisibility(View.VISIBLE);
            img3.setVisibility(View.VISIBLE);
        } else if (selectedFunds.size() < 10) {
            tv0.setVisibility(View.VISIBLE);
            tv3.setVisibility(View.VISIBLE);
            tv6.setVisibility(View.VISIBLE);

            img0.setVisibility(View.VISIBLE);
            img3.setVisibility(View.VISIBLE);
            img6.setVisibility(View.VISIBLE);
        } else if (selectedFunds.size() < 11) {
            tv0.setVisibility(View.VISIBLE);
            tv3.setVisibility(View.VISIBLE);
            tv6.setVisibility(View.VISIBLE);
            tv9.setVisibility(View.VISIBLE);

            img0.setVisibility(View.VISIBLE);
            img3.setVisibility(View.VISIBLE);
            img6.setVisibility(View.VISIBLE);
            img9.setVisibility(View.VISIBLE);
        }

        // Reset every fund's value so that polling requests it again
        for (int i=0;i<selectedFunds.size();i++) {
            // Rebuilding from the first six fields drops the old value, such as 1.2%, and puts 0
            // back.
            String[] content = selectedFunds.get(i).toString().split(":");

            // Cleared as well, so the first tick fetches the range before any values.
            dateRange = "";
            String resetEntry = content[0] + ":" + content[1] + ":" + content[2] + ":" + content[3] + ":" + content[4] + ":" + content[5] + ":0";
            selectedFunds.set(i, resetEntry);
        }

        pollingDone = false;
        startPolling();
    }

    /**
     * Called when a fixed period is chosen, so polling fetches the new range and the labels show -
     * until it arrives.
     */
    public void resetDateRange() {

        dateRange = "";
        startDateLabel.setText("-");
        endDateLabel.setText("-");
    }


    /**
     * Only the two range fields are registered with this listener, in setupDatePickers; each opens
     * its own picker built there.
     */
    @Override
    public void onClick(View v) {

        if (v == this.fromDateEdit) {
            this.fromDatePicker.show();
        } else if (v == this.toDateEdit) {
            this.toDatePicker.show();
        }
    }

    /**
     * Hosts must implement this for onAttach to succeed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


}
