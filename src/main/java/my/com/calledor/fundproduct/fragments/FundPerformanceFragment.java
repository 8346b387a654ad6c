/*
 * Shows one fund's performance chart in a WebView page served from the web API's base address,
 * with a legend, a benchmark switch, a period menu and a custom date-range dialog. onCreate reads
 * the fund details from global preferences, and onCreateView wires the views and calls loadChart.
 * loadChart loads the page with a key header and registers JavascriptBridge as "android". When the
 * page finishes, it calls the page's AddDevice function and starts a Timer poller. Each poll tick
 * asks the page for errors, the date range and the final series values, and the answers come back
 * through the bridge to update labels. The poller and the bridge share dateRange, targetLabelId,
 * hasError and loadPending, so the order of requests matters. A 401 error ends on the login
 * screen.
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
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.api.TokenStore;
import app.daldania.AgentTokenPreferenceStore;
import app.daldania.DialogHelper;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SwappedButtonDialogBuilder;
import app.daldania.TabHeaderFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import my.com.calledor.fundproduct.activities.LoginActivity;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.fundproduct.interfaces.IToken;

import org.json.JSONObject;

/**
 * The fragment is its own click listener only for the two date inputs of the range dialog; every
 * other view gets an anonymous listener.
 */
public class FundPerformanceFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set by onCheckError; while true, a poll tick only re-asks the page for errors. It goes back
	 * to false only when the page reports "" or "0".
	 */
	private Boolean hasError = Boolean.FALSE;
	/**
	 * Acts as a done flag for the poller: it stays true after a tick only when neither percent
	 * label shows "Loading..", and the next tick then stops polling. onCheckError also sets it
	 * when the page reports an error.
	 */
	private Boolean loadPending = Boolean.FALSE;
	/**
	 * Held in a field because the runnable posted to the UI thread reads it there, not the
	 * callback argument.
	 */
	private String errorResult;
	private WebView webView;
	/**
	 * fundPercent and benchmarkPercent show "Loading.." until the page returns a value; the poller
	 * compares against that exact text to decide what to request next.
	 */
	private TextView fundLabel,
			fundPercent,
			benchmarkLabel,
			benchmarkPercent,
			indicesDisclosureLabel,
			yearLabel,
			startDateLabel,
			endDateLabel;

	private ImageView fundLineImage,
			benchmarkLineImage,
			benchmarkInfoImage;
	private Button showPeriodButton;
	/**
	 * Made visible only when a rebrand name is configured.
	 */
	private LinearLayout rebrandLayout;
	// Date related
	private DatePickerDialog startDatePicker, endDatePicker;
	/**
	 * Assigned to the range dialog's views in showDateRangeDialog; onPageFinished reads them when
	 * the period is "DR".
	 */
	private EditText startDateInput, endDateInput;
	/**
	 * Pattern dd/MM/yyyy with Locale.US, created in onCreateView before any picker can format a
	 * date.
	 */
	private SimpleDateFormat dateFormat;
	private String todayDate;
	Calendar today = Calendar.getInstance();

	/**
	 * The timer thread posts each tick through this handler, so the WebView and the labels are
	 * touched on the thread that created the handler.
	 */
	private Handler handler = new Handler();
	/**
	 * Replaced by each startPolling call; stopPolling cancels whichever timer is current.
	 */
	private Timer pollTimer;
	private TimerTask pollTask;
	/**
	 * "0" means no value is held; onData resets it to "0" after writing a label.
	 */
	private String pendingValue = "0";
	/**
	 * Set by requestSeriesValue. targetLabelId tells the bridge which label the next value belongs
	 * to: "textview1" is the fund percent and "textview2" is the benchmark percent.
	 */
	private String seriesName, targetLabelId;
	/**
	 * Read in loadChart and passed as the last AddDevice argument.
	 */
	String token = null;
	/**
	 * "" means the page has not yet supplied the range. While it is empty, the poller keeps
	 * requesting it; onData2 fills it with "start,end".
	 */
	private String dateRange = "";
	private String fundCategoryName, fundName,fundAbbr, risk,volatilityFactor,chartFooter1,indicesDisclosure;
	private String historicalNotAvailable;
	/**
	 * Always "Yes" in this class; passed through to AddDevice as its line argument.
	 */
	private String lineSetting = "Yes";
	private String rebrandDesc, rebrandName;
	/**
	 * Taken from the fragment arguments and handed to the tab header setup.
	 */
	private String[] paramArray;
	// Global Data & App Preference & Token
	private IGlobal globalData;
	private IAppPreference appPreference;
	private String fundCode;
	/**
	 * One of "1Y", "3Y", "5Y", "10Y", "SI" or "DR". Only "DR" makes AddDevice receive the start
	 * and end dates from the range dialog.
	 */
	private String period;
	private String indexFullDesc;
	/**
	 * Decides the 'true'/'false' flag passed to AddDevice and whether the benchmark legend is
	 * reset on page load, so a reload keeps the switch's choice.
	 */
	private Boolean benchmarkShown = true;
	private String screenFooter;
	/**
	 * Kept because loadChart finds the WebView through it on every reload.
	 */
	private View rootView;
	/**
	 * Sent as the "key" request header by buildRequestHeaders.
	 */
	String tokenValue = "";

	private IToken tokenHelper;
	/**
	 * Host activity cast in onAttach and cleared in onDetach.
	 */
	private FundPerformanceFragment.OnFragmentInteractionListener listener;

	/**
	 * Stores params under "arg_param_array", the same key onCreate reads back.
	 */
	public static FundPerformanceFragment newInstance(String[] params) {
		FundPerformanceFragment fragment = new FundPerformanceFragment();
		Bundle args = new Bundle();
		args.putStringArray("arg_param_array", params);
		fragment.setArguments(args);
		return fragment;
	}


	/**
	 * Android recreates fragments through a public no-argument constructor, so parameters must
	 * travel in the arguments bundle, never through constructors.
	 */
	public FundPerformanceFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement the listener; otherwise attaching fails at once with a
		// RuntimeException.
		if (context instanceof FundPerformanceFragment.OnFragmentInteractionListener) {
			listener = (FundPerformanceFragment.OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Rebuilds both pickers so each opens on the date currently in its input, or on today when the
	 * input holds no full date.
	 */
	private void setupDatePickers() {
		startDateInput.setOnClickListener(this);
		endDateInput.setOnClickListener(this);
		// set current date into datepicker
		Calendar startCalendar = Calendar.getInstance();
		// Text longer than 6 characters is taken as dd/MM/yyyy. For example, "05/03/2021" splits
		// into day 5, month index 2 (Calendar months start at 0) and year 2021. The "-"
		// placeholder is one character, so it falls back to today.
		String[] startParts = startDateInput.getText().toString().split("/");
		if (startDateInput.getText().length() > 6) {
			int startYear = Integer.parseInt(startParts[2]);
			int startMonth = Integer.parseInt(startParts[1]) - 1;
			int startDay = Integer.parseInt(startParts[0]);
			startCalendar.set(startYear, startMonth, startDay);
		}
		Calendar endCalendar = Calendar.getInstance();
		String[] endParts = endDateInput.getText().toString().split("/");
		if (endDateInput.getText().length() > 6) {
			int endYear = Integer.parseInt(endParts[2]);
			int endMonth = Integer.parseInt(endParts[1]) - 1;
			int endDay = Integer.parseInt(endParts[0]);
			endCalendar.set(endYear, endMonth, endDay);
		}
		// A picked start date is written to both the input and the legend label only when
		// validateDateRange accepts it against the current end input; a rejected pick leaves both
		// unchanged.
		startDatePicker = new DatePickerDialog(getContext(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						Calendar cal = Calendar.getInstance();
						cal.set(year, monthOfYear, dayOfMonth);
						Boolean validate = validateDateRange(
								dateFormat.format(cal.getTime()), endDateInput
										.getText().toString());
						if (validate) {
							startDateInput.setText(dateFormat.format(cal.getTime()));
							startDateLabel.setText(dateFormat.format(cal.getTime()));
						}
					}
				}, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DATE));

		// Mirrors the start picker: the picked end is checked against the current start input
		// before it is shown.
		endDatePicker = new DatePickerDialog(getContext(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						Calendar cal1 = Calendar.getInstance();
						cal1.set(cal1.YEAR, year);
						cal1.set(cal1.MONTH, monthOfYear);
						cal1.set(cal1.DAY_OF_MONTH, dayOfMonth);
						cal1.set(year, monthOfYear, dayOfMonth);
						Boolean validate = validateDateRange(startDateInput
								.getText().toString(), dateFormat.format(cal1
								.getTime()));
						if (validate) {
							endDateInput.setText(dateFormat.format(cal1.getTime()));
							endDateLabel.setText(dateFormat.format(cal1.getTime()));
						}
					}
				}, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DATE));

	}

	/**
	 * Reads all fund details once; onCreateView and loadChart build their labels and AddDevice
	 * calls from these fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appPreference = new AgentTokenPreferenceStore(getContext());
		if (getArguments() != null) {
			paramArray = getArguments().getStringArray("arg_param_array");
		}

		globalData = new GlobalPreferenceStore(getActivity().getBaseContext());
		fundCode = globalData.getFundCode();
		fundAbbr = globalData.getFundAbbr();
		fundName = globalData.getFundName();
		risk = globalData.getRisk();
		fundCategoryName = globalData.getFundCategoyName();
		volatilityFactor = globalData.getVolatilityFactor();
		chartFooter1 = globalData.getChartFooter1();
		historicalNotAvailable = globalData.getHistoricalInformationNotAvailable();
		screenFooter = globalData.getScreenFooter();
		indexFullDesc = globalData.GetIndexFullDesc();
		rebrandName = globalData.GetRebrandName();
		rebrandDesc = globalData.GetRebrandDesc();
		indicesDisclosure = globalData.getIndicesDisclosure();
	}

	/**
	 * Writes to views owned by the host activity (title, title layout, land and cancel buttons),
	 * so the activity layout must contain those ids. It finishes by loading the chart.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								   Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		rootView = inflater.inflate(my.com.calledor.ubizz.R.layout.fragment_fund_performance,
				container, false);
		TextView headerText =  getActivity().findViewById(my.com.calledor.ubizz.R.id.hidden_main_title);
		String title = headerText.getText().toString();

		LinearLayout titleLayout =  getActivity().findViewById(my.com.calledor.ubizz.R.id.titleLayout);
		titleLayout.setVisibility(View.VISIBLE);

		TextView mainTitle =  getActivity().findViewById(my.com.calledor.ubizz.R.id.main_title);

		// The isTab resource chooses the title: on tablets it is the app name followed by the
		// hidden title in parentheses; otherwise it is the fixed menu string.
		Boolean isTab = getResources().getBoolean(my.com.calledor.ubizz.R.bool.isTab);

		if(isTab) {
			title = getString(my.com.calledor.ubizz.R.string.title_app_name) + "(" + title + ")";
		}else{
			title = getContext().getResources().getString(my.com.calledor.ubizz.R.string.nav_menu_item_fund_ut);
		}
		mainTitle.setText(title);

		lineSetting = "Yes";
		// The date format must exist before the range dialog can open, and that dialog is
		// reachable only from views created below.
		dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		todayDate = dateFormat.format(today.getTime());

		TextView titleFundName = rootView.findViewById(my.com.calledor.ubizz.R.id.titleFundName);
		titleFundName.setText(fundCategoryName + " - " + fundName + " (" + fundAbbr + ")");

		TextView txtChartFooter1 = rootView.findViewById(my.com.calledor.ubizz.R.id.txtchartfoooter1);
		txtChartFooter1.setText(chartFooter1);

		TextView txtScreenFooter = rootView.findViewById(my.com.calledor.ubizz.R.id.txtscreenfooter);
		txtScreenFooter.setText(screenFooter);

		Button landButton, cancelButton;

		// The host's "land another fund" button is shown and its cancel button hidden while this
		// tab is visible.
		landButton =  getActivity().findViewById(my.com.calledor.ubizz.R.id.btnLandAnotherFund);
		landButton.setVisibility(View.VISIBLE);
		cancelButton =  getActivity().findViewById(my.com.calledor.ubizz.R.id.btnCancel);
		cancelButton.setVisibility(View.GONE);

		// Tab headers need a context, which exists only while the fragment is added.
		if(isAdded()) {
			TabHeaderFragment.setupTabHeaders(getContext(), rootView,paramArray);
		}

		// Highlights the performance tab among the headers set up above.
		LinearLayout tabHdrLayout = rootView.findViewById(my.com.calledor.ubizz.R.id.TabHeaderPerformance);
		tabHdrLayout.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), my.com.calledor.ubizz.R.color.colorRed));

		TextView tabHdrText = rootView.findViewById(my.com.calledor.ubizz.R.id.textHeaderPerformance);
		tabHdrText.setTextColor(ContextCompat.getColor(rootView.getContext(), my.com.calledor.ubizz.R.color.colorWhite));



		// -------------------- Chart
		// ------------------------------

		fundLineImage = rootView.findViewById(my.com.calledor.ubizz.R.id.img1);
		benchmarkLineImage = rootView.findViewById(my.com.calledor.ubizz.R.id.img2);
		fundLabel = rootView.findViewById(my.com.calledor.ubizz.R.id.textview1);
		benchmarkLabel = rootView.findViewById(my.com.calledor.ubizz.R.id.textview2);
		fundPercent = rootView.findViewById(my.com.calledor.ubizz.R.id.textviewperc1);
		benchmarkPercent = rootView.findViewById(my.com.calledor.ubizz.R.id.textviewperc2);

		yearLabel = rootView.findViewById(my.com.calledor.ubizz.R.id.txtLabelYear);
		startDateLabel = rootView.findViewById(my.com.calledor.ubizz.R.id.txtLabelStartDate);
		endDateLabel = rootView.findViewById(my.com.calledor.ubizz.R.id.txtLabelEndDate);

		// "-" placeholders stay until onData2 delivers the chart's range; resetDateRange restores
		// them.
		startDateLabel.setText("-");
		endDateLabel.setText("-");

		rebrandLayout = rootView.findViewById(my.com.calledor.ubizz.R.id.lnRebrandName);

		// ----------------- Lipper
		// -------------------------------------

		TextView lipperText = rootView.findViewById(my.com.calledor.ubizz.R.id.txtLipper);
		// Opens the info dialog at origin 0,0 with the description from global preferences.
		lipperText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DialogHelper.showLipperDialog(getActivity(), 0, 0, globalData.getLipperDescription());
			}
		});

		Switch benchmarkSwitch = rootView.findViewById(my.com.calledor.ubizz.R.id.simpleSwitch);
		// Shows or hides the page's "Benchmark" series on the current WebView and toggles the
		// legend. INVISIBLE keeps the legend's space so the layout does not shift; benchmarkShown
		// carries the choice into the next onPageFinished.
		benchmarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isChecked()) {
					benchmarkShown = true;
					webView.loadUrl("javascript:ShowSeries(['Benchmark']);");
					benchmarkLineImage.setVisibility(View.VISIBLE);
					benchmarkLabel.setVisibility(View.VISIBLE);
					benchmarkPercent.setVisibility(View.VISIBLE);
				} else {
					benchmarkShown = false;
					webView.loadUrl("javascript:HideSeries(['Benchmark']);");
					benchmarkLineImage.setVisibility(View.INVISIBLE);
					benchmarkLabel.setVisibility(View.INVISIBLE);
					benchmarkPercent.setVisibility(View.INVISIBLE);
				}
			}
		});

		// The rebrand row and its info icon appear only for a non-empty rebrand name.
		if (!rebrandName.equals("") && !rebrandName.equals(null)) {
			TextView rebrandNameText = rootView.findViewById(my.com.calledor.ubizz.R.id.txtRebrandName);
			rebrandNameText.setText(rebrandName);
			rebrandLayout.setVisibility(View.VISIBLE);

			final ImageView rebrandImage = rootView.findViewById(my.com.calledor.ubizz.R.id.imgrebranddesc);
			rebrandImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int[] location = new int[2];
					rebrandImage.getLocationOnScreen(location);
					// Places the dialog 100 px left of and 20 px below the icon's top-left corner;
					// an icon at (500, 800) gives (400, 820).
					int x = location[0] - 100;
					int y = location[1] + 20;

					DialogHelper.showInfoDialog(getActivity(), x, y, rebrandDesc);
				}
			});
		}

		indicesDisclosureLabel = rootView.findViewById(my.com.calledor.ubizz.R.id.txtIndicesDisclosure);
		indicesDisclosureLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int[] location = new int[2];
				// Opens the disclosure dialog at the left edge, 30 px below the label's top.
				indicesDisclosureLabel.getLocationOnScreen(location);
				int y = location[1] + 30;

				DialogHelper.showLipperDialog(getActivity(), 0, y,indicesDisclosure);
			}
		});

		// Benchmark info section setup
		benchmarkInfoImage = rootView.findViewById(my.com.calledor.ubizz.R.id.imgshowbenchmarkinfo);
		benchmarkInfoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Uses the same horizontal offset as the rebrand icon but 30 px downward; an icon
				// at (500, 800) gives (400, 830).
				int[] location = new int[2];
				benchmarkInfoImage.getLocationOnScreen(location);
				int x = location[0] - 100;
				int y = location[1] + 30;

				DialogHelper.showInfoDialog(getActivity(), x, y, indexFullDesc);
			}
		});

		// Every new view starts on the one-year period, whatever was chosen before.
		period = "1Y";
		showPeriodButton = rootView.findViewById(my.com.calledor.ubizz.R.id.btnShowPeriod);
		showPeriodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the period menu on each tap. It is anchored top-right at full width, with
				// x from a dimension resource and y 40 px above the button's top edge.
				final Dialog dialog = new Dialog(getActivity());
				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				WindowManager.LayoutParams wmlp = dialog.getWindow()
						.getAttributes();

				wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
				wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				int[] location = new int[2];
				showPeriodButton.getLocationOnScreen(location);
				int x = getContext().getResources().getDimensionPixelSize(my.com.calledor.ubizz.R.dimen.showperioddialogx);
				int y = location[1] - 40;
				wmlp.x = x;
				wmlp.y = y;

				dialog.setContentView(my.com.calledor.ubizz.R.layout.dialog_show_period);

				final Button btn1Year = dialog.findViewById(my.com.calledor.ubizz.R.id.dialog1Year);
				final Button btn3Year = dialog.findViewById(my.com.calledor.ubizz.R.id.dialog3Year);
				final Button btn5Year = dialog.findViewById(my.com.calledor.ubizz.R.id.dialog5Year);
				final Button btn10Year = dialog.findViewById(my.com.calledor.ubizz.R.id.dialog10Year);
				final Button btnSI = dialog.findViewById(my.com.calledor.ubizz.R.id.dialogSI);
				final Button btnDR = dialog.findViewById(my.com.calledor.ubizz.R.id.dialogDR);

				// All six buttons are reset to the blank icon first, so only the current period
				// gets the check icon below.
				btn1Year.setCompoundDrawablesWithIntrinsicBounds(my.com.calledor.ubizz.R.drawable.btnblank, 0,0, 0);
				btn3Year.setCompoundDrawablesWithIntrinsicBounds(my.com.calledor.ubizz.R.drawable.btnblank, 0,0, 0);
				btn5Year.setCompoundDrawablesWithIntrinsicBounds(my.com.calledor.ubizz.R.drawable.btnblank, 0,0, 0);
				btn10Year.setCompoundDrawablesWithIntrinsicBounds(my.com.calledor.ubizz.R.drawable.btnblank, 0,0, 0);
				btnSI.setCompoundDrawablesWithIntrinsicBounds(my.com.calledor.ubizz.R.drawable.btnblank, 0,0, 0);
				btnDR.setCompoundDrawablesWithIntrinsicBounds(my.com.calledor.ubizz.R.drawable.btnblank, 0,0, 0);

				// mark the currently selected period
				switch (period) {
					case "1Y":
						btn1Year.setCompoundDrawablesWithIntrinsicBounds(my.com.calledor.ubizz.R.drawable.btncheck1, 0,0, 0);
						break;
					case "3Y":
						btn3Year.setCompoundDrawablesWithIntrinsicBounds(my.com.calledor.ubizz.R.drawable.btncheck1, 0,0, 0);
						break;
					case "5Y":
						btn5Year.setCompoundDrawablesWithIntrinsicBounds(my.com.calledor.ubizz.R.drawable.btncheck1, 0,0, 0);
						break;
					case "DR":
						btnDR.setCompoundDrawablesWithIntrinsicBounds(my.com.calledor.ubizz.R.drawable.btncheck1, 0,0, 0);
						break;
					case "SI":
						btnSI.setCompoundDrawablesWithIntrinsicBounds(my.com.calledor.ubizz.R.drawable.btncheck1, 0,0, 0);
						break;
					case "10Y":
						btn10Year.setCompoundDrawablesWithIntrinsicBounds(my.com.calledor.ubizz.R.drawable.btncheck1, 0,0, 0);
						break;
					default:
						break;
				}

				btn1Year.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each fixed-period button follows the same steps: set the period, clear
						// the range labels so the new range is fetched, set the caption, close the
						// menu, then reload.
						period = "1Y";
						resetDateRange();
						loadPending = false;
						lineSetting = "Yes";
						yearLabel.setText("1-YEAR");
						dialog.dismiss();
						loadChart();

					}
				});

				btn3Year.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						period = "3Y";
						resetDateRange();
						loadPending = false;
						lineSetting = "Yes";
						yearLabel.setText("3-YEARS");
						dialog.dismiss();
						loadChart();
					}
				});

				btn5Year.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						period = "5Y";
						resetDateRange();
						loadPending = false;
						lineSetting = "Yes";
						yearLabel.setText("5-YEARS");
						dialog.dismiss();
						loadChart();

					}
				});

				btn10Year.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						period = "10Y";
						resetDateRange();
						loadPending = false;
						lineSetting = "Yes";
						yearLabel.setText("10-YEARS");
						dialog.dismiss();
						loadChart();
					}
				});

				btnSI.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Since-inception has no year caption.
						period = "SI";
						resetDateRange();
						loadPending = false;
						lineSetting = "Yes";
						yearLabel.setText("");
						dialog.dismiss();
						loadChart();

					}
				});

				btnDR.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Unlike the other periods, this clears dateRange without resetting the
						// labels, so the range dialog opens prefilled with the dates the chart
						// shows now. The chart reloads only when that dialog's OK is pressed;
						// Cancel leaves the period as "DR" on the old chart.
						period = "DR";

						dateRange = "";
						loadPending = false;
						lineSetting = "Yes";
						yearLabel.setText("");
						dialog.dismiss();

						showDateRangeDialog();

					}
				});
				dialog.show();
			}
		});

		// First chart load for this view, using the default "1Y" period.
		loadChart();

		return rootView;
	}

	public interface OnFragmentInteractionListener {

		void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The poller drives this view's WebView; onCreateView starts a new one through loadChart.
		stopPolling();
	}

	@Override
	public void onDetach() {
		// Drops the host reference so the detached fragment does not hold the activity.
		super.onDetach();
		listener = null;
	}

	@Override
	public void onClick(View v) {
		// Only the range dialog's inputs reach here, and setupDatePickers has built both pickers
		// before it sets these listeners.
		if (v == startDateInput) {
			startDatePicker.show();
		} else if (v == endDateInput) {
			endDatePicker.show();
		}
	}

	/**
	 * Exposed to page scripts as "android". The WebView calls these methods off the UI thread, so
	 * each one hops to the UI thread before touching views or the WebView.
	 */
	public class JavascriptBridge {

		Context context;

		/** Instantiate the interface and set the context */
		JavascriptBridge(Context c) {
			context = c;
		}

		@JavascriptInterface
		public void onCheckError(String result) {
			errorResult = result;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (errorResult.equals("") || errorResult.equals("0")) {
						hasError = false;
					} else {
						if (errorResult.equals("haserror")) {
							hasError = true;
							loadPending = true;
							if (targetLabelId == "textview1") {
								fundPercent.setText("");
								if (benchmarkPercent.getText() == "Loading..") {
									benchmarkPercent.setText("");
								}
							} else if (targetLabelId == "textview2") {
								benchmarkPercent.setText("");
								if (fundPercent.getText() == "Loading..") {
									fundPercent.setText("");
								}
							}
							stopPolling();
							// Continues the error chain in onGetErrorCode.
							webView.loadUrl("javascript:android.onGetErrorCode(getErrorCode())");
						}
					}

				}
			});
		}

		@JavascriptInterface
		public void onData(String value) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pendingValue = value;

					if (pendingValue.equals("") || pendingValue.equals("0")) {

					} else {
						if (targetLabelId == "textview1") {
							fundPercent.setText(pendingValue + "%");
							requestSeriesValue("Benchmark", "textview2");
						} else if (targetLabelId == "textview2") {
							benchmarkPercent.setText(pendingValue + "%");
						}
						pendingValue = "0";
					}

				}
			});
		}

		@JavascriptInterface
		public void onData2(String value2) {
			dateRange = value2;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (dateRange.equals("") || dateRange.equals("0")) {

					} else {
						String[] result = dateRange.split(",");
						startDateLabel.setText(result[0]);
						endDateLabel.setText(result[1]);
					}

				}
			});
		}

		@JavascriptInterface
		public void onGetErrorCode(String code) {
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (code.equals("401")) {
							webView.loadUrl("javascript:android.onGetErrorMsg(getErrorMessage())");
						}
					}
				});
		}

		@JavascriptInterface
		public void onGetErrorMsg(final String msg) {
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject jsonObj = new JSONObject(msg);
							String faultDescription = jsonObj.getString("FaultDescription");
							LayoutInflater inflater = getActivity().getLayoutInflater();
							View alertLayout = inflater.inflate(my.com.calledor.ubizz.R.layout.confirmation_alert_layout, null);
							TextView textLabel = alertLayout.findViewById(my.com.calledor.ubizz.R.id.text);
							textLabel.setText(faultDescription);
							ImageView imageView = alertLayout.findViewById(my.com.calledor.ubizz.R.id.image);
							imageView.setImageResource(my.com.calledor.ubizz.R.drawable.error);
							SwappedButtonDialogBuilder alert = new SwappedButtonDialogBuilder(getActivity());
							alert.setView(alertLayout);
							alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									getActivity().finish();
									final Intent intent = new Intent(getActivity(), LoginActivity.class);
									startActivity(intent);
								}
							});
							alert.show();
						} catch (Throwable e) {}
					}
				});
		}
	}

	/**
	 * Builds a new dialog on each open and points startDateInput and endDateInput at its views,
	 * prefilled from the range labels. TYPE_NULL suppresses the keyboard so the pickers are the
	 * only way to change the dates. setupDatePickers must run after these assignments because it
	 * reads the inputs.
	 */
	private void showDateRangeDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// Fixed height of 200 px; the width follows the content.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, 200);
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmlp.gravity = Gravity.CENTER;

		dialog.setContentView(my.com.calledor.ubizz.R.layout.dialog_datarange);

		startDateInput = dialog.findViewById(my.com.calledor.ubizz.R.id.txtDateFrom);
		startDateInput.setText(startDateLabel.getText());
		startDateInput.setInputType(InputType.TYPE_NULL);
		startDateInput.requestFocus();

		endDateInput = dialog.findViewById(my.com.calledor.ubizz.R.id.txtDateTo);
		endDateInput.setText(endDateLabel.getText());
		endDateInput.setInputType(InputType.TYPE_NULL);

		setupDatePickers();
		final Button okButton = dialog.findViewById(my.com.calledor.ubizz.R.id.btnDialogOK);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The inputs remain referenced by the fields after dismissal, so onPageFinished
				// can still read the chosen dates for the "DR" AddDevice call.
				loadChart();
				dialog.dismiss();

			}
		});
		final Button cancelButton = dialog.findViewById(my.com.calledor.ubizz.R.id.btnDialogCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	/**
	 * Ticks start after 200 ms and repeat every 500 ms. Each tick first asks the page for its
	 * error state, whose answer arrives later through onCheckError. Without a known error, it
	 * stops if loadPending is set, requests the date range until known, then the fund value, then
	 * the benchmark value. A typical run: range requested, fund requested, benchmark requested by
	 * onData, loadPending set, stopped.
	 */
	private void startPolling() {
		pollTimer = new Timer();
		pollTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						webView.loadUrl("javascript:android.onCheckError(CheckError())");
						if (!hasError) {
							if (loadPending) {
								stopPolling();
							}
							if (dateRange.equals("")) {

								requestDateRange();

							} else {
								loadPending = true;
								if (fundPercent.getText().equals("Loading..")) {
									loadPending = false;
									requestSeriesValue(fundAbbr, "textview1");
								} else if (benchmarkPercent.getText().equals("Loading..")) {
									loadPending = false;
									// Turns the legend text "Benchmark : " into "Benchmark", the
									// series name the page looks up.
									requestSeriesValue(benchmarkLabel.getText().toString().replace(" : ", "").trim(), "textview2");
								}
							}

						}
					}
				});
			}
		};
		pollTimer.schedule(pollTask, 200, 500); // Timer is running on task thread
	}

	/**
	 * The timer reference is kept after cancel, and cancelling an already-cancelled Timer has no
	 * effect, so this is called freely. A runnable already posted to the handler can still run
	 * once afterwards.
	 */
	private void stopPolling() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
		}
	}

	/**
	 * Stops any earlier poller first so only one timer drives the WebView. It resets the fund
	 * legend to "Loading..", loads the page, attaches the bridge and client, then clears dateRange
	 * and loadPending before polling starts again.
	 */
	public void loadChart() {
		stopPolling();

		lineSetting = "Yes";

		fundLineImage.setBackgroundColor(Color.parseColor("#0064FF"));
		fundLineImage.setVisibility(View.VISIBLE);
		fundLabel.setVisibility(View.VISIBLE);
		String vfSuffix;
		// "-" means no volatility factor, so no asterisk. For example, abbreviation ABC, risk 3
		// and VF 1.2 give "ABC (Risk 3, VF 1.2*) : ".
		if(volatilityFactor.equals("-")){
			vfSuffix = "";
		}else{
			vfSuffix = "*";
		}
		fundLabel.setText(fundAbbr + " (Risk " + risk +", VF " + volatilityFactor + vfSuffix + ") : ");

		fundPercent.setVisibility(View.VISIBLE);
		fundPercent.setText("Loading..");

		tokenHelper = new TokenStore(getContext());
		// GetToken must return a non-null token here, because toString is called on it next.
		token = tokenHelper.GetToken();

		// tokenValue must be set before buildRequestHeaders reads it below.
		tokenValue = token.toString();

		webView = rootView.findViewById(my.com.calledor.ubizz.R.id.webView);
		webView.reload();
		webView.clearCache(true);

		// Every "api/" substring is removed from the configured API address to reach the site
		// root, and the page path is appended.
		String loadUrl = appPreference.GetWebAPIURL().replace("api/","");
		// The header map applies only to this top-level request, not to later JavaScript calls.
		webView.loadUrl(loadUrl + "FundPerformance//FundPerformance", buildRequestHeaders());

		WebSettings webSettings = webView.getSettings();
		// Enables JavaScript in a WebView
		webSettings.setJavaScriptEnabled(true);
		//Enables DOM storage API support.
		webSettings.setDomStorageEnabled(true);
		// disable access to files in WebViews
		webSettings.setAllowFileAccess(false);
		// disable access to content:// URLs in WebViews
		webSettings.setAllowContentAccess(false);

		// Register the JavaScript interface under the name "android"
		webView.addJavascriptInterface(new JavascriptBridge(getActivity().getBaseContext()), "android");
		// A fresh client per load captures the current period, token and benchmark choice when the
		// page finishes.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Passes fundCode, period, the range dates (empty unless the period is "DR"), the
				// benchmark flag, lineSetting and token to the page's AddDevice. Each value is
				// wrapped in single quotes inside the script string.
				if (benchmarkShown) {
					benchmarkLineImage.setBackgroundColor(Color.parseColor("#AA0000"));
					benchmarkLineImage.setVisibility(View.VISIBLE);
					benchmarkLabel.setVisibility(View.VISIBLE);
					benchmarkLabel.setText("Benchmark : ");
					benchmarkPercent.setVisibility(View.VISIBLE);
					benchmarkPercent.setText("Loading..");
					if (period.equals("DR")) {
						view.loadUrl("javascript:AddDevice('','','" + fundCode
								+ "','" + period + "','"
								+ startDateInput.getText() + "','"
								+ endDateInput.getText()
								+ "','true','"+ lineSetting + "','" + token + "');");
					} else {
						view.loadUrl("javascript:AddDevice('','','" + fundCode
								+ "','" + period + "','','','true','"
								+ lineSetting + "','" + token + "');");
					}
				} else {
					if (period.equals("DR")) {
						view.loadUrl("javascript:AddDevice('','','" + fundCode
								+ "','" + period + "','"
								+ startDateInput.getText() + "','"
								+ endDateInput.getText()
								+ "','false','"+ lineSetting + "','" + token + "');");
					} else {
						view.loadUrl("javascript:AddDevice('','','" + fundCode
								+ "','" + period + "','','','false','"
								+ lineSetting + "','" + token + "');");
					}
				}
			}

			@Override
			public void onReceivedSslError(final WebView webView, final SslErrorHandler sslHandler, SslError error) {
				super.onReceivedSslError(webView, sslHandler, error);
				LayoutInflater inflater = getLayoutInflater();
				View alertLayout = inflater.inflate(my.com.calledor.ubizz.R.layout.confirmation_alert_layout, null);
				TextView textLabel = alertLayout.findViewById(my.com.calledor.ubizz.R.id.text);
				ImageView imageView = alertLayout.findViewById(my.com.calledor.ubizz.R.id.image);
				imageView.setImageResource(my.com.calledor.ubizz.R.drawable.confirmation);
				SwappedButtonDialogBuilder alert = new SwappedButtonDialogBuilder(getContext());

				String message = "SSL Certificate error.";
				// Errors other than these four keep the generic message.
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
				textLabel.setText(Html.fromHtml("<b>SSL Certificate Error</b>" +
						"<br>" + message));
				alert.setView(alertLayout);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
				alert.create();
				alert.show();
			}
		});

		dateRange = "";
		loadPending = false;
		startPolling();

	}

	/**
	 * The page's GetDateRangeObj result for this fund comes back through onData2.
	 */
	public void requestDateRange() {
		webView.loadUrl("javascript:android.onData2(GetDateRangeObj('" + fundAbbr + "'))");
	}

	/**
	 * The target is stored before the request, so onData knows which label to fill. Only one
	 * outstanding request is tracked, and a newer call overwrites the target.
	 */
	public void requestSeriesValue(String seriesName, String targetLabelId) {
		this.seriesName = seriesName;
		this.targetLabelId = targetLabelId;
		webView.loadUrl("javascript:android.onData(GetFinalPointObjByName('" + this.seriesName + "'))");
	}

	/**
	 * Clearing dateRange makes the next poll tick fetch the range again; the labels return to "-".
	 */
	public void resetDateRange() {
		dateRange = "";
		startDateLabel.setText("-");
		endDateLabel.setText("-");
	}

	/**
	 * Returns true only when both strings parse and the start is not after the end, so equal dates
	 * pass. For example, start 10/05/2021 and end 01/05/2021 show the warning with the
	 * historical-not-available text and return false. A parse failure returns false without a
	 * dialog.
	 */
	public Boolean validateDateRange(String startDate, String endDate) {
		Boolean result = false;
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		Date startDateValue;
		try {
			startDateValue = sdfDate.parse(startDate);
			Date endDateValue = sdfDate.parse(endDate);
			if (startDateValue.after(endDateValue)) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View alertLayout = inflater.inflate(my.com.calledor.ubizz.R.layout.confirmation_alert_layout, null);
				TextView textLabel = alertLayout.findViewById(my.com.calledor.ubizz.R.id.text);
				textLabel.setText(historicalNotAvailable);
				ImageView imageView = alertLayout.findViewById(my.com.calledor.ubizz.R.id.image);
				imageView.setImageResource(my.com.calledor.ubizz.R.drawable.warning);
				SwappedButtonDialogBuilder alert = new SwappedButtonDialogBuilder(getContext());
				alert.setView(alertLayout);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				alert.show();
			} else {
				result = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}
	/**
	 * Builds a new map on each call with the single "key" header taken from tokenValue.
	 */
	private Map<String, String> buildRequestHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("key", tokenValue);
		return headers;
	}
}
