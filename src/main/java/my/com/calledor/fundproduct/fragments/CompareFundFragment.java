/*
 * Shows a side-by-side fund performance chart in a WebView, with a legend row per fund built from
 * TextViews and ImageViews below it. onCreate turns the fund arguments into colon-joined entries,
 * each with its own color. loadWebView builds JavaScript id lists from those entries and loads the
 * comparison page with the token as a header. When the page finishes, it calls the page's
 * AddDevice and restarts a 500 ms polling timer. Each tick asks the page for errors, then for its
 * date range, then for one fund's final value at a time. JsBridge callbacks write each answer back
 * into the entries and the legend, and the period and date range dialogs change the request and
 * reload the page, which starts the cycle again.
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
import android.text.InputType;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.DialogHelper;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SwappedButtonDialogBuilder;
import app.api.TokenStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import my.com.calledor.fundproduct.activities.LoginActivity;
import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.fundproduct.interfaces.IToken;
import my.com.calledor.ubizz.R;

import org.json.JSONObject;

/**
 * Also acts as the click listener for the two date fields of the range dialog, sending each click
 * to its own picker.
 */
public class CompareFundFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from TokenStore on each loadWebView and placed as the last AddDevice argument;
     * tokenString is set from it for the request header.
     */
    String token = null;
    /**
     * Taken when the fragment object is created; onCreateView formats it into todayText, so that
     * text reflects the creation day, not the moment the view is shown.
     */
    Calendar calendar = Calendar.getInstance();
    private String chartFooter;
    private String historyUnavailableText;
    private String screenFooter;
    private IGlobal globalInfo;
    private String dateRangeValue = "";
    String tokenString = "";
    /**
     * Each entry is id:field1:name:risk:VF:colorHex:value:status, where value "0" means the fund
     * still waits for an answer and status goes from notok to ok once filled. Entries are split on
     * ':', so no field may contain a colon or later indexes shift. List order is legend order:
     * entry i fills textview i, textviewperc i and img i.
     */
    private ArrayList fundEntries = new ArrayList();
    /**
     * Holds entries the page answered "NA" for. loadWebView appends them back to the end of
     * fundEntries before the next load, so a retried fund may change legend position but keeps its
     * color in field 5.
     */
    private ArrayList removedEntries = new ArrayList();
    /**
     * Ten hex colors, consumed from the front in onCreate, one per fund. Funds therefore get
     * distinct colors in argument order, and the loop relies on there being at most ten funds.
     */
    private ArrayList chartColors = new ArrayList();
    /**
     * Each element is read as a String[] whose items 0 to 4 become the first five fields of an
     * entry.
     */
    private ArrayList fundArgs = null;
    private ArrayList extraEntries = new ArrayList();
    /**
     * Written and read on the UI thread. It is reset to "0" after each handled value.
     */
    private String lastValue = "0";
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment. Timer ticks are routed through it because Timer runs tasks on its own thread,
     * while the WebView and views must be touched on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * fundIdsJson and fundIdsWithColorsJson are JavaScript array literals, for example ['F1','F2']
     * and ['F1:0064FF','F2:009A58']. period is one of 1Y, 3Y, 5Y, 10Y, SI or DR. fundName is the
     * name of the fund whose value was last requested, and onData uses it for the row text.
     */
    private String fundIdsJson,fundIdsWithColorsJson,period,fundName;

    private String initialParam;
    /**
     * Passed as the AddDevice include argument; every path in this class sets it to "Yes".
     */
    private String includeFlag = "Yes";
    /**
     * Inflated only once and then kept. When the fragment's view is recreated, onCreateView
     * returns the same tree and skips all of its setup.
     */
    private View rootView;
    private IToken tokenProvider;
    /**
     * A new Timer is made on each startPolling because a cancelled java.util.Timer cannot schedule
     * tasks again.
     */
    private Timer pollTimer;
    private TimerTask pollTask;
    /**
     * Set when a polling pass starts walking the entries. It is set back to false when a pass finds
     * a fund still waiting, so a pass that finds none leaves it true and the next tick stops
     * polling.
     */
    private Boolean pollingDone = false;
    private Boolean dataReady = false;
    /**
     * Holds "textview" plus the index of the fund whose value was last requested. JsBridge.onData
     * reads it to find the entry that an answer belongs to.
     */
    private String pendingViewId;
    /**
     * Set once the page reports an error, and nothing in this class sets it back. Later ticks,
     * even after a reload restarts the timer, only run the error check.
     */
    private Boolean stopped = false;
    private IAppPreference appPreference;
    /**
     * Uses dd/MM/yyyy in Locale.US and is created in onCreateView. The pickers write dates with
     * it, so the text matches what isValidDateRange parses.
     */
    private SimpleDateFormat dateFormat;

    private Button periodButton;
    private TextView yearLabel, startDateLabel, endDateLabel;
    private EditText startDateEdit, endDateEdit;
    private String todayText;
    /**
     * Rebuilt by setupDatePickers each time the range dialog opens, and shown from onClick.
     */
    private DatePickerDialog startDatePicker, endDatePicker;

    private WebView webView;



    private OnFragmentInteractionListener listener;

    /**
     * Opens the date range dialog, seeded from the start and end labels below the chart.
     * setupDatePickers must run after both edits are found, because it reads their text to choose
     * each picker's starting date.
     */
    private void showDateRangeDialog()
    {
        int dateWidth,dateHeight;

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, 200);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        dateWidth = getResources().getDimensionPixelSize(R.dimen.daterangedialogx);
        dateHeight = getResources().getDimensionPixelSize(R.dimen.daterangedialogy);

        dialog.setContentView(R.layout.dialog_datarange);

        startDateEdit = (EditText) dialog.findViewById(R.id.txtDateFrom);
        // The labels hold the range the page last reported or the user last picked, or "-" before
        // either.
        startDateEdit.setText(startDateLabel.getText());
        // TYPE_NULL keeps the soft keyboard closed, so the text changes only through the pickers,
        // which always write dd/MM/yyyy.
        startDateEdit.setInputType(InputType.TYPE_NULL);
        startDateEdit.requestFocus();

        endDateEdit = (EditText) dialog.findViewById(R.id.txtDateTo);
        endDateEdit.setText(endDateLabel.getText());
        endDateEdit.setInputType(InputType.TYPE_NULL);

        setupDatePickers();

        Button dialogOK = (Button) dialog.findViewById(R.id.btnDialogOK);
        dialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Period is still "DR" here, so onPageFinished reads these two edits for the
                // AddDevice start and end arguments. showLoadingText runs before the page
                // finishes, so rows show Loading.. until polling fills them.
                loadWebView();
                showLoadingText();
                dialog.dismiss();
            }

        });

        Button dialogCancel = (Button) dialog.findViewById(R.id.btnDialogCancel);
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves period as DR and the year label empty without reloading. The old
                // chart stays, and if polling is still running, the next tick asks the page for
                // its range again.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds the extra HTTP headers for the page request, with the token under "key". loadWebView
     * calls it only after tokenString has been refreshed.
     */
    private Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>();
        params.put("key", tokenString);
        return params;
    }

    private void setupPeriodButton() {
        // Starts at 1Y, which onCreateView relies on, since it calls loadWebView right after this
        // setup.
        period = "1Y";
        periodButton = (Button) rootView.findViewById(R.id.btnShowPeriod);
        periodButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                        // Anchors the dialog to the top right. x comes from a dimension and y
                        // places the dialog's top 40 px above the button's top on screen.
                        params.gravity = Gravity.TOP | Gravity.RIGHT;
                        params.width =  LinearLayout.LayoutParams.MATCH_PARENT;
                        int location[] = new int[2];
                        periodButton.getLocationOnScreen(location);
                        int x = getResources().getDimensionPixelSize(R.dimen.showperioddialogx);
                        int y = location[1] - 40;
                        params.x = x;
                        params.y = y;

                        dialog.setContentView(R.layout.dialog_show_period);
                        Button d1Year = (Button)dialog.findViewById(R.id.dialog1Year);
                        Button d3Year = (Button)dialog.findViewById(R.id.dialog3Year);
                        Button d5Year = (Button)dialog.findViewById(R.id.dialog5Year);
                        Button d10Year = (Button)dialog.findViewById(R.id.dialog10Year);
                        Button dsi = (Button)dialog.findViewById(R.id.dialogSI);
                        Button ddr = (Button)dialog.findViewById(R.id.dialogDR);

                        // Hides the SI option, so SI cannot be picked here even though it still
                        // has a check mark case below.
                        dsi.setVisibility(View.GONE);
                        // Puts the check mark on the current period's option and blank icons on
                        // the rest; for example, "3Y" checks only d3Year.
                        switch (period) {
                            case "1Y":
                                d1Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                                d3Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d5Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d10Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                dsi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                ddr.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                break;
                            case "3Y":
                                d1Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d3Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                                d5Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d10Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                dsi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                ddr.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                break;
                            case "5Y":
                                d1Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d3Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d5Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                                d10Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                dsi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                ddr.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                break;
                            case "10Y":
                                d1Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d3Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d5Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d10Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                                dsi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                ddr.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                break;
                            case "SI":
                                d1Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d3Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d5Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d10Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                dsi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                                ddr.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                break;
                            case "DR":
                                d1Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d3Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d5Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                d10Year.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                dsi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnblank, 0, 0, 0);
                                ddr.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btncheck1, 0, 0, 0);
                                break;
                        }

                        d1Year.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                period = "1Y";
                                // Each preset clears the custom range and restores the include
                                // flag before reloading. Emptying dateRangeValue makes the first
                                // polling tick after the load ask the page for the new range.
                                resetDateRange();
                                includeFlag = "Yes";
                                yearLabel.setText("1-YEAR");
                                dialog.dismiss();
                                loadWebView();
                                showLoadingText();
                            }
                        });

                        d3Year.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                period = "3Y";
                                resetDateRange();
                                includeFlag = "Yes";
                                yearLabel.setText("3-YEARS");
                                dialog.dismiss();
                                loadWebView();
                                showLoadingText();
                            }
                        });

                        d5Year.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                period = "5Y";
                                resetDateRange();
                                includeFlag = "Yes";
                                yearLabel.setText("5-YEARS");
                                dialog.dismiss();
                                loadWebView();
                                showLoadingText();
                            }
                        });

                        d10Year.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                period = "10Y";
                                resetDateRange();
                                includeFlag = "Yes";
                                yearLabel.setText("10-YEARS");
                                dialog.dismiss();
                                loadWebView();
                                showLoadingText();
                            }
                        });

                        dsi.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                period = "SI";
                                resetDateRange();
                                includeFlag = "Yes";
                                yearLabel.setText("SINCE INCEPTION");
                                dialog.dismiss();
                                loadWebView();
                                showLoadingText();
                            }
                        });

                        ddr.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                period = "DR";
                                // DR does not reload here. It clears the stored range and opens
                                // the range dialog, and that dialog's OK button does the reload
                                // with the chosen dates.
                                dateRangeValue = "";
                                includeFlag = "Yes";
                                yearLabel.setText("");
                                dialog.dismiss();
                                showDateRangeDialog();
                            }
                        });
                        dialog.show();
                    }
                }
        );
    }

    /**
     * param1 is kept as initialParam. onCreate reads each element of param2 as a String[] of at
     * least five items, and the list needs at least one element for the chart to receive fund ids.
     */
    public static CompareFundFragment newInstance(String param1, ArrayList param2) {
        CompareFundFragment fragment = new CompareFundFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putStringArrayList(ARG_PARAM2,param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each picker opens on the date in its edit, or on today when the text is six characters or
     * shorter, as with the "-" placeholder. The text is split on '/' as day, month and year. One
     * is taken from the month because Calendar months start at 0, so parts "05" and "03" give day
     * 5 and month index 2.
     */
    private void setupDatePickers() {
        startDateEdit.setOnClickListener(this);
        endDateEdit.setOnClickListener(this);

        Calendar calendarStartDate  = Calendar.getInstance();
        String startText = startDateEdit.getText().toString();
        String[] startDate = startText.split("/");
        if (startText.length() > 6) {
            calendarStartDate.set(Integer.parseInt(startDate[2]), Integer.parseInt(startDate[1]) - 1, Integer.parseInt(startDate[0]));
        }

        Calendar calendarEndDate  = Calendar.getInstance();
        String endText = endDateEdit.getText().toString();
        String[] endDate = endText.split("/");
        if (endText.length() > 6) {
            calendarEndDate.set(Integer.parseInt(endDate[2]), Integer.parseInt(endDate[1]) - 1, Integer.parseInt(endDate[0]));
        }

        DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.set(year, month, day);
                // A picked start date is kept only if it is not after the end field. Both the edit
                // and the legend label are updated, so the label changes even before OK is
                // pressed.
                if (isValidDateRange(dateFormat.format(newCalendar.getTime()), endDateEdit.getText().toString())) {
                    startDateEdit.setText(dateFormat.format(newCalendar.getTime()));
                    startDateLabel.setText(dateFormat.format(newCalendar.getTime()));
                }
            }
        };

        DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.set(year, month, day);
                // Mirrors the start check: a picked end date is kept only if the start field is
                // not after it.
                if (isValidDateRange(startDateEdit.getText().toString(),dateFormat.format(newCalendar.getTime()))) {
                    endDateEdit.setText(dateFormat.format(newCalendar.getTime()));
                    endDateLabel.setText(dateFormat.format(newCalendar.getTime()));
                }
            }
        };

        startDatePicker = new DatePickerDialog(getContext(), startDateListener, calendarStartDate.get(Calendar.YEAR), calendarStartDate.get(Calendar.MONTH), calendarStartDate.get(Calendar.DAY_OF_MONTH));
        endDatePicker = new DatePickerDialog(getContext(), endDateListener, calendarEndDate.get(Calendar.YEAR), calendarEndDate.get(Calendar.MONTH), calendarEndDate.get(Calendar.DAY_OF_MONTH));
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        System.currentTimeMillis();

    }

    /**
     * Calls stopPolling first, so at most one timer drives the ticks. Each tick is posted to
     * handler because the work touches the WebView, the fields and the legend views.
     */
    private void startPolling() {
        stopPolling();
        pollTimer = new Timer();
        pollTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Asks the page for its error state on every tick, including when stopped
                        // is set. The answer goes to JsBridge.onCheckError.
                        webView.loadUrl("javascript:android.onCheckError(CheckError())");
                        if (!stopped) {
                            // A pass that found no waiting fund left pollingDone true. This tick
                            // cancels the timer but still runs its own pass below once more, which
                            // redraws the finished rows.
                            if (pollingDone == true) {
                                stopPolling();
                            }
                            // Until onData2 stores the page's range, a tick only requests it and
                            // leaves the funds alone.
                            if (dateRangeValue.equals("")) {
                                requestDateRange();
                            } else {
                                pollingDone = true;
                                // Walks to the first entry whose value is still "0", drawing the
                                // rows before it, so only one value is requested per tick. For
                                // example, with three funds where only fund 0 is answered, row 0
                                // is redrawn, fund 1 is requested, and fund 2 waits for a later
                                // tick.
                                for (int i = 0; i < fundEntries.size(); i++) {
                                    String textViewID = "textview" + i;
                                    String textViewpercID = "textviewperc" + i;
                                    String imgID = "img" + i;
                                    // Posted ticks can run after the fragment is detached, when
                                    // getContext and getActivity return null, so the lookups are
                                    // skipped then.
                                    if (isAdded()) {
                                        int resId = getContext().getResources().getIdentifier(textViewID, "id", getActivity().getPackageName());
                                        int resIdPerc = getContext().getResources().getIdentifier(textViewpercID, "id", getActivity().getPackageName());
                                        int resIdImg = getContext().getResources().getIdentifier(imgID, "id", getActivity().getPackageName());

                                        TextView textView = (TextView) rootView.findViewById(resId);
                                        TextView textViewperc = (TextView) rootView.findViewById(resIdPerc);
                                        ImageView imgView = (ImageView) rootView.findViewById(resIdImg);

                                        String[] result = fundEntries.get(i).toString().split(":");
                                        if (result[6].equals("0")) {
                                            fundName = result[2];
                                            pendingViewId = textViewID;
                                            // Backslashes are escaped before quotes, so the name
                                            // stays inside the single-quoted JavaScript string.
                                            // O'Neil becomes O\'Neil. In the reverse order, the
                                            // backslash added for the quote would itself be
                                            // doubled and end the string early.
                                            webView.loadUrl("javascript:android.onData(GetFinalPointObjByName('" + fundName.replace("\\", "\\\\").replace("'", "\\'") + "'))");
                                            pollingDone = false;
                                            break;
                                        } else {
                                            // getIdentifier returns 0 when the layout has no view
                                            // with that id, so only rows that exist are drawn.
                                            if (resId != 0) {
                                                textView.setText(result[2] + " (Risk " + result[3] + ", VF " + result[4] + ") : ");
                                                textView.setVisibility(View.VISIBLE);
                                                textViewperc.setText(result[6]);
                                                textViewperc.setVisibility(View.VISIBLE);
                                                // Field 5 stores the color without '#', so the
                                                // prefix is added for parseColor; 0064FF becomes
                                                // #0064FF.
                                                imgView.setBackgroundColor(Color.parseColor("#" + result[5]));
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
        // The first tick runs after 200 ms, then one runs every 500 ms until stopPolling.
        pollTimer.schedule(pollTask, 200, 500);
    }

    /**
     * Leaves pollTimer set after cancelling, so repeated calls do no harm. Runnables already
     * posted to handler still run.
     */
    private void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two date edits register this listener, through setupDatePickers.
        if (v == startDateEdit) {
            startDatePicker.show();
        } else if (v == endDateEdit) {
            endDatePicker.show();
        }
    }

    /**
     * The range is invalid only when the start is strictly after the end, so equal dates pass; the
     * invalid case also shows the warning dialog. If either text fails to parse, as with the "-"
     * placeholder, the result is false with no dialog, so a picked date is accepted only once the
     * other field holds a date.
     */
    public Boolean isValidDateRange(String sStartDate, String sEndDate) {
        Boolean valid = true;
        SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
        try {
            if (dfDate.parse(sStartDate).after(dfDate.parse(sEndDate))) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View alertLayout = inflater.inflate(R.layout.confirmation_alert_layout, null);

                TextView textView = (TextView) alertLayout.findViewById(R.id.text);
                textView.setText(historyUnavailableText);

                ImageView image = (ImageView) alertLayout.findViewById(R.id.image);
                image.setImageResource(R.drawable.warning);

                SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());

                builder.setView(alertLayout);
                // OK only closes the warning; the caller has already received false and discarded
                // the picked date.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
                valid = false;
            } else {
                valid = true;
            }

        } catch (ParseException ex) {
            valid = false;
            ex.printStackTrace();
        }

        return valid;
    }



    public CompareFundFragment() {
    // Required empty public constructor
}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException naming it.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Marks every existing row's percentage as loading. It is called right after loadWebView when
     * the period or range changes.
     */
    public void showLoadingText() {
        for (int i = 0; i < fundEntries.size(); i++) {
            String textViewID = "textview" + i;
            String textViewpercID = "textviewperc" + i;
            int resId = getContext().getResources().getIdentifier(textViewID, "id", getActivity().getPackageName());
            int resIdPerc = getContext().getResources().getIdentifier(textViewpercID, "id", getActivity().getPackageName());

            // now, if the value is non zero, it found the id in the current view
            if (resId != 0) {
                TextView textViewperc = (TextView) rootView.findViewById(resIdPerc);
                textViewperc.setText("Loading..");
                textViewperc.setVisibility(View.VISIBLE);
            }
        }
    }

    public void resetDateRange() {
        // With dateRangeValue empty, the next polling tick requests the range from the page; the
        // labels show "-" until then.
        dateRangeValue = "";
        startDateLabel.setText("-");
        endDateLabel.setText("-");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fundArgs is read below even when getArguments() is null, so this fragment relies on
        // being built through newInstance.
        if (getArguments() != null) {
            initialParam = getArguments().getString(ARG_PARAM1);
            fundArgs = getArguments().getStringArrayList(ARG_PARAM2);
        }
        globalInfo = new GlobalPreferenceStore(getActivity().getBaseContext());
        chartFooter = globalInfo.getChartFooter1();
        historyUnavailableText = globalInfo.getHistoricalInformationNotAvailable();
        screenFooter = globalInfo.getScreenFooter();
        chartColors.add("0064FF");
        chartColors.add("009A58");
        chartColors.add("FFB400");
        chartColors.add("6046A4");
        chartColors.add("FF5000");
        chartColors.add("FFF200");
        chartColors.add("00FF40");
        chartColors.add("D2691E");
        chartColors.add("8080FF");
        chartColors.add("808080");

        // For each fund, the id goes into both lists and an entry is added with the next color,
        // value "0" and status notok. A first fund F1 yields 'F1', 'F1:0064FF' and an entry ending
        // in 0064FF:0:notok. Removing the used color gives the second fund 009A58. With an empty
        // list, both id lists stay null.
        if (fundArgs.size() > 0) {
            String fundArgsList = "";
            String fundArgsListColors = "";
            for (int i = 0; i < fundArgs.size(); i++) {
                if (fundArgsList.equals("")) {
                    fundArgsList = "'" + ((String[]) fundArgs.get(i))[0] + "'";
                    fundArgsListColors = "'" + ((String[]) fundArgs.get(i))[0] + ":" + chartColors.get(0) + "'";

                } else {
                    fundArgsList = fundArgsList + ",'" + ((String[]) fundArgs.get(i))[0] + "'";
                    fundArgsListColors = fundArgsListColors + ",'" + ((String[]) fundArgs.get(i))[0] + ":" + chartColors.get(0) + "'";
                }
                fundEntries.add(((String[]) fundArgs.get(i))[0] + ":" + ((String[]) fundArgs.get(i))[1] + ":" + ((String[]) fundArgs.get(i))[2] + ":" + ((String[]) fundArgs.get(i))[3] + ":" + ((String[]) fundArgs.get(i))[4] + ":" + chartColors.get(0) + ":0:notok");
                chartColors.remove(0);
            }
            fundIdsJson = "[" + fundArgsList + "]";
            fundIdsWithColorsJson = "[" + fundArgsListColors + "]";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Recreated on each call. loadWebView reads the web API base URL from it.
        appPreference = new AgentTokenPreferenceStore(getActivity().getBaseContext());

        includeFlag = "Yes";
        if (rootView == null) {
            AgentTokenPreferenceStore globalPreference = new AgentTokenPreferenceStore(getActivity().getBaseContext());
            globalPreference.SetFundCompareFilePage("");

            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_compare_fund, container, false);

            // Reaches into the hosting activity's own views, so the host must be MainActivity with
            // titleLayout, btnLandAnotherFund and btnCancel in its layout.
            LinearLayout titleLayout = (LinearLayout) ((MainActivity) getActivity()).findViewById(R.id.titleLayout);
            titleLayout.setVisibility(View.VISIBLE);

            dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            todayText = dateFormat.format(calendar.getTime());

            Button btnLandAnotherFund = (Button) getActivity().findViewById(R.id.btnLandAnotherFund);
            btnLandAnotherFund.setVisibility(View.VISIBLE);
            Button btnCancel = (Button) getActivity().findViewById(R.id.btnCancel);
            btnCancel.setVisibility(View.GONE);

            TextView txtchartfoooter = (TextView) rootView.findViewById(R.id.txtchartfoooter1);
            txtchartfoooter.setText(chartFooter);
            TextView txtLipper  = (TextView) rootView.findViewById(R.id.txtLipper);
            txtLipper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.showLipperDialog(getActivity(),0,0,globalInfo.getLipperDescription());
                }
            });
            TextView txtscreenfooter = (TextView) rootView.findViewById(R.id.txtscreenfooter);
            txtscreenfooter.setText(screenFooter);

            yearLabel = (TextView) rootView.findViewById(R.id.txtLabelYear);
            startDateLabel = (TextView) rootView.findViewById(R.id.txtLabelStartDate);
            endDateLabel = (TextView) rootView.findViewById(R.id.txtLabelEndDate);

            // These are placeholders until the page reports its range through onData2.
            startDateLabel.setText("-");
            endDateLabel.setText("-");

            setupPeriodButton();
            // The first load uses the 1Y period set by setupPeriodButton just above.
            loadWebView();
        }
        return rootView;
    }





    @Override
    public void onDetach() {
        super.onDetach();
        // Stops further ticks once the fragment leaves its activity; the polling runnable checks
        // isAdded before its lookups.
        stopPolling();
        listener = null;
    }


    /**
     * Rebuilds the id lists from the current entries and reloads the page. onPageFinished then
     * sends the chart request and restarts polling, so callers only need to set period, dates and
     * includeFlag before calling.
     */
    public void loadWebView() {
        // Funds that answered NA are retried, appended after the rest. Entries [A,C] with B
        // removed become [A,C,B], so B moves to legend row 2 but keeps its color.
        if (removedEntries.size() > 0) {
            for (int j = 0;j < removedEntries.size(); j++) {
                fundEntries.add(removedEntries.get(j));
            }
            removedEntries.clear();
        }

        if (fundEntries.size() > 0) {
            String fundArgsList = "";
            String fundArgsListColors = "";
            for (int i = 0; i < fundEntries.size(); i++) {
                String[] result = fundEntries.get(i).toString().split(":");
                if (fundArgsList.equals("")) {
                    fundArgsList = "'" + result[0] + "'";
                    fundArgsListColors = "'" + result[0] + ":" + result[5] + "'";

                } else {
                    fundArgsList = fundArgsList + ",'" + result[0] + "'";
                    fundArgsListColors = fundArgsListColors + ",'" + result[0] + ":" + result[5] + "'";
                }
            }
            fundIdsJson = "[" + fundArgsList + "]";
            fundIdsWithColorsJson = "[" + fundArgsListColors + "]";
        }

        // The same WebView is used each time; its clients and bridge are installed again on every
        // call.
        webView = (WebView) rootView.findViewById(R.id.webView1);

        // clearCache(true) also drops disk files, so the page and its data are fetched fresh for
        // the new period.
        webView.clearCache(true);
        webView.reload();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);

        webView.setWebChromeClient(new WebChromeClient() {
            // Shows page alerts in the app's warning dialog. Calling result.confirm() right away
            // lets the page script continue without waiting for OK, and returning true stops the
            // WebView from showing its own alert.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View alertLayout = inflater.inflate(R.layout.confirmation_alert_layout, null);

                TextView textView = (TextView) alertLayout.findViewById(R.id.text);
                textView.setText(message);

                ImageView image = (ImageView) alertLayout.findViewById(R.id.image);
                image.setImageResource(R.drawable.warning);

                SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(view.getContext());
                builder.setView(alertLayout)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        })
                        .create()
                        .show();

                result.confirm();
                return true;
            }
        });


        // The page reaches JsBridge as window.android. Every polling request names this object in
        // its javascript: URL.
        webView.addJavascriptInterface(new JsBridge(getActivity().getBaseContext()), "android");
        tokenProvider = new TokenStore(getContext());
        token = tokenProvider.GetToken();
        tokenString = token.toString();
        // replace removes every "api/" in the stored URL, not just a trailing one, so
        // "<base>/api/" becomes "<base>/" before the page path is added.
        String webAPIURL = appPreference.GetWebAPIURL();
        webAPIURL = webAPIURL.replace("api/","");

        // The token travels as the "key" request header built by buildParams.
        webView.loadUrl(webAPIURL + "FundComparison//FundComparison",buildParams());
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true; // disable context menu in WebView
            }
        });
        webView.setLongClickable(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // AddDevice takes the ids, two empty strings, the period, start, end, the id:color
                // list, the include flag and the token. Only DR passes the edit dates. For 1Y with
                // two funds, the call is
                // AddDevice(['F1','F2'],'','','1Y','','',['F1:0064FF','F2:009A58'],'Yes','<token>').
                if (period.equals("DR")) {
                    view.loadUrl("javascript:AddDevice(" + fundIdsJson + ",'','','" + period + "','" + startDateEdit.getText().toString() + "','" + endDateEdit.getText().toString() + "'," + fundIdsWithColorsJson + ",'" + includeFlag + "','" + token + "');");
                } else {
                    view.loadUrl("javascript:AddDevice(" + fundIdsJson + ",'','','" + period + "','','',"+fundIdsWithColorsJson + ",'" + includeFlag + "','" + token + "');");
                }

                // Each finished page load resets all values and restarts polling, so the legend is
                // computed again for the new period.
                initChartItems(true);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // cancel() aborts the load; the dialog below only explains why the chart is
                // missing.
                handler.cancel();

                LayoutInflater inflater = getLayoutInflater();
                View view1 = inflater.inflate(R.layout.confirmation_alert_layout, null);

                TextView textView = (TextView) view1.findViewById(R.id.text);

                ImageView image = (ImageView) view1.findViewById(R.id.image);
                image.setImageResource(R.drawable.confirmation);

                SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());

                String message = "SSL Certificate error.";
                // Primary errors not listed here keep the generic message set above.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                }

                textView.setText(Html.fromHtml("<b>SSL Certificate Error</b><br>" + message));

                builder.setView(view1);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create();
                builder.show();
            }
        });
    }

    public void requestDateRange() {
        // The page's answer arrives in JsBridge.onData2 as "start,end".
        webView.loadUrl("javascript:android.onData2(GetDateRangeObj())");
    }

    /**
     * Shows slot views 0, 3, 6 and 9 by fund count. Fewer than 4 funds shows slot 0; 4 to 6 add
     * slot 3; 7 to 9 add slot 6; exactly 10 adds slot 9. Five funds therefore show slots 0 and 3,
     * and 11 or more change none of them. It then clears every value and restarts polling.
     */
    public void initChartItems(Boolean loading) {
        TextView textViewA = (TextView) rootView.findViewById(R.id.textview0);
        TextView textViewB = (TextView) rootView.findViewById(R.id.textview3);
        TextView textViewC = (TextView) rootView.findViewById(R.id.textview6);
        TextView textViewD = (TextView) rootView.findViewById(R.id.textview9);

        ImageView imageA = (ImageView) rootView.findViewById(R.id.img0);
        ImageView imageB = (ImageView) rootView.findViewById(R.id.img3);
        ImageView imageC = (ImageView) rootView.findViewById(R.id.img6);
        ImageView imageD = (ImageView) rootView.findViewById(R.id.img9);


        if (fundEntries.size() < 4) {
            textViewA.setVisibility(View.VISIBLE);
            imageA.setVisibility(View.VISIBLE);
        } else if (fundEntries.size() < 7) {
            textViewA.setVisibility(View.VISIBLE);
            textViewB.setVisibility(View.VISIBLE);
            imageA.setVisibility(View.VISIBLE);
            imageB.setVisibility(View.VISIBLE);
        } else if (fundEntries.size() < 10) {
            textViewA.setVisibility(View.VISIBLE);
            textViewB.setVisibility(View.VISIBLE);
            textViewC.setVisibility(View.VISIBLE);

            imageA.setVisibility(View.VISIBLE);
            imageB.setVisibility(View.VISIBLE);
            imageC.setVisibility(View.VISIBLE);

        } else if (fundEntries.size() < 11) {
            textViewA.setVisibility(View.VISIBLE);
            textViewB.setVisibility(View.VISIBLE);
            textViewC.setVisibility(View.VISIBLE);
            textViewD.setVisibility(View.VISIBLE);

            imageA.setVisibility(View.VISIBLE);
            imageB.setVisibility(View.VISIBLE);
            imageC.setVisibility(View.VISIBLE);
            imageD.setVisibility(View.VISIBLE);
        }

        dataReady = loading;
        for (int i = 0; i < fundEntries.size(); i++) {
            String textViewID = "textview" + i;
            String textViewpercID = "textviewperc" + i;
            String imgID = "img" + i;
            if (isAdded()) {
                String valString = "";
                getContext().getResources().getIdentifier(textViewID, "id", getActivity().getPackageName());
                getContext().getResources().getIdentifier(textViewpercID, "id", getActivity().getPackageName());
                getContext().getResources().getIdentifier(imgID, "id", getActivity().getPackageName());

                String[] result = fundEntries.get(i).toString().split(":");

                // Clearing the range makes the first tick ask the page for it again before any
                // fund is walked.
                dateRangeValue = "";
                // Keeps fields 0 to 5 and resets value and status, so ...:0064FF:5.2%:ok goes back
                // to ...:0064FF:0:notok and every fund is requested again.
                valString = result[0] + ":" + result[1] + ":" + result[2] + ":" + result[3] + ":" + result[4] + ":" + result[5] + ":0:notok";
                fundEntries.set(i, valString);
            }
        }
        // Reset so the first tick of the new timer does not cancel it straight away.
        pollingDone = false;
        startPolling();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Page script calls these methods on the WebView's own background thread, so each one moves to
     * the UI thread before touching views. Each answers a request sent through a javascript: URL.
     */
    public class JsBridge {
        Context context;
        JsBridge(Context context) {
            this.context = context;
        }
        @JavascriptInterface
        public void onData(final String value) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Set here on the UI thread, so a later answer cannot overwrite it before
                    // this one is handled.
                    lastValue = value;
                    // An empty or "0" answer is ignored. The entry stays "0", so the next tick
                    // asks for the same fund again.
                    if (!lastValue.equals("") && !lastValue.equals("0")) {
                        if (lastValue.equals("NA")) {
                            // For NA, the pending entry moves to removedEntries and later entries
                            // shift down one, so the next tick asks for the fund that took this
                            // index. With three funds and textview1 NA, old fund 2 becomes index
                            // 1. Only textview0 to textview9 are handled.
                            if (pendingViewId.equals("textview0")) {
                                removedEntries.add(fundEntries.get(0));
                                fundEntries.remove(0);
                            } else if (pendingViewId.equals("textview1")) {
                                removedEntries.add(fundEntries.get(1));
                                fundEntries.remove(1);
                            } else if (pendingViewId.equals("textview2")) {
                                removedEntries.add(fundEntries.get(2));
                                fundEntries.remove(2);
                            } else if (pendingViewId.equals("textview3")) {
                                removedEntries.add(fundEntries.get(3));
                                fundEntries.remove(3);
                            } else if (pendingViewId.equals("textview4")) {
                                removedEntries.add(fundEntries.get(4));
                                fundEntries.remove(4);
                            } else if (pendingViewId.equals("textview5")) {
                                removedEntries.add(fundEntries.get(5));
                                fundEntries.remove(5);
                            } else if (pendingViewId.equals("textview6")) {
                                removedEntries.add(fundEntries.get(6));
                                fundEntries.remove(6);
                            } else if (pendingViewId.equals("textview7")) {
                                removedEntries.add(fundEntries.get(7));
                                fundEntries.remove(7);
                            } else if (pendingViewId.equals("textview8")) {
                                removedEntries.add(fundEntries.get(8));
                                fundEntries.remove(8);
                            } else if (pendingViewId.equals("textview9")) {
                                removedEntries.add(fundEntries.get(9));
                                fundEntries.remove(9);
                            }
                            // The legend is filled by position, so the row after the last fund
                            // left would keep the previous load's text.
                            for (String id : new String[]{"textview", "textviewperc", "img"}) {
                                rootView.findViewById(getContext().getResources().getIdentifier(id + fundEntries.size(), "id", getActivity().getPackageName())).setVisibility(View.GONE);
                            }
                        } else {
                            // The index is the last character of pendingViewId, so this branch
                            // maps only one-digit indexes, 0 to 9.
                            Integer chartId = Integer.parseInt(pendingViewId.substring(pendingViewId.length() - 1));
                            String textViewID = "textview" + chartId;
                            String textViewpercID = "textviewperc" + chartId;
                            String imgID = "img" + chartId;
                            if (isAdded()) {
                                int resId = getContext().getResources().getIdentifier(textViewID, "id", getActivity().getPackageName());
                                int resIdPerc = getContext().getResources().getIdentifier(textViewpercID, "id", getActivity().getPackageName());
                                int resIdImg = getContext().getResources().getIdentifier(imgID, "id", getActivity().getPackageName());

                                TextView textView = (TextView) rootView.findViewById(resId);
                                TextView textViewperc = (TextView) rootView.findViewById(resIdPerc);
                                ImageView imgView = (ImageView) rootView.findViewById(resIdImg);

                                String valString = "";
                                String[] result = fundEntries.get(chartId).toString().split(":");

                                // Stores the answer with a percent sign and marks the entry ok, so
                                // value 5.2 turns ...:0064FF:0:notok into ...:0064FF:5.2%:ok. The
                                // row text uses the fundName set by the tick that made this
                                // request.
                                valString = result[0] + ":" + result[1] + ":" + result[2] + ":" + result[3] + ":" + result[4] + ":" + result[5] + ":" + lastValue + "%:ok";
                                textView.setText(fundName + " (Risk " + result[3] + ", VF " + result[4] + ") : ");
                                textView.setVisibility(View.VISIBLE);
                                textViewperc.setVisibility(View.VISIBLE);
                                textViewperc.setText(lastValue + "%");
                                imgView.setBackgroundColor(Color.parseColor("#" + result[5]));
                                imgView.setVisibility(View.VISIBLE);

                                fundEntries.set(chartId, valString);
                            }
                        }
                        lastValue = "0";
                    }
                }
            });
        }

        @JavascriptInterface
        public void onData2(String value) {
            // Assigned on the bridge thread before posting. Any non-empty answer, "0" included,
            // lets the next tick walk the funds, while the labels change only for a real range.
            dateRangeValue = value;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (!dateRangeValue.equals("") && !dateRangeValue.equals("0")) {
                        // Expects two comma-separated dd/MM/yyyy dates, start first, then end.
                        String[] result = dateRangeValue.split(",");
                        startDateLabel.setText(result[0]);
                        endDateLabel.setText(result[1]);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onCheckError(final String value) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // "haserror" stops polling and asks the page for its error code.
                    if (value.equals("haserror")) {
                        // stopped then blocks every later fund and range request from the ticks.
                        stopped = true;
                        stopPolling();
                        webView.loadUrl("javascript:android.onGetErrorCode(getErrorCode())");
                    }
                }
            });
        }

        @JavascriptInterface
        public void onGetErrorCode(final String code) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Only code 401 leads on to the message request; other codes leave polling
                    // stopped with no dialog.
                    if (code.equals("401")) {
                        webView.loadUrl("javascript:android.onGetErrorMsg(getErrorMessage())");
                    }
                }
            });
        }

        @JavascriptInterface
        public void onGetErrorMsg(final String message) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The message is JSON with a FaultDescription. OK ends this activity and
                        // opens the login screen.
                        SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getActivity());
                        // If the message is not JSON or has no FaultDescription, the catch below
                        // swallows the error and no dialog appears.
                        builder.setMessage(new JSONObject(message).getString("FaultDescription"));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                            }
                        });
                        builder.show();
                    } catch (Throwable t) {
                    }
                }
            });
        }
    }

}
