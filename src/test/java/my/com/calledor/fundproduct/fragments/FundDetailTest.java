/*
 * Robolectric tests of the fund detail tabs of MainActivity. openFund reuses FundSearchTest's
 * helpers to sign in, search every unit trust and tap a listing row; tests then switch tabs with
 * tab and check screen text or the values left in GlobalPreferenceStore. The performance chart's
 * WebView loads nothing here. So loadedChart fires the fragment's onPageFinished by hand, and each
 * test plays the page's part: it calls the JavascriptBridge methods and reads the javascript: URL
 * the fragment loads in answer. Dialog buttons and fragment changes settle only after the main
 * looper is run with idle.
 */
package my.com.calledor.fundproduct.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static my.com.calledor.fundproduct.activities.MainActivityTest.dialogText;
import static my.com.calledor.fundproduct.fragments.FundSearchTest.column;
import static my.com.calledor.fundproduct.fragments.FundSearchTest.screen;
import static my.com.calledor.fundproduct.fragments.FundSearchTest.text;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import app.api.TokenStore;
import app.daldania.AgentTokenPreferenceStore;
import app.daldania.GlobalPreferenceStore;
import my.com.calledor.fundproduct.activities.LoginActivity;
import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.ubizz.R;
import testsupport.Jobs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FundDetailTest
{
    /**
     * Heading expected in titleFundName on each detail tab for the fund that openFund opens.
     */
    static final String TITLE = "Equity - Seri Amanah Equity Fund (SAEF)";

    @BeforeClass
    public static void startServer()
    {
        // Runs once before any test in the class, so every test shares what Jobs.startServer sets
        // up.
        Jobs.startServer();
    }

    /** Drawer fund item, a search for every unit trust, then a tap on Seri Amanah (second by 10-year return). */
    static MainActivity openFund()
    {
        MainActivity a = FundSearchTest.openSearch();
        FundSearchTest.search(a, R.id.btnSearch);
        ListView list = a.findViewById(R.id.listView);
        // Position 1 is the second row. In the default listing order checked in FundSearchTest
        // (HLGF, SAEF, ...) that row is SAEF.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The overview fragment can be current before its fields are filled, so the NAV value is
        // also awaited; without it, assertions could read empty text.
        Jobs.idleUntil(() -> screen(a) instanceof FundOverviewFragment && text(a, R.id.txtNAV).equals("0.6120"));
        return a;
    }

    /**
     * The Class parameter shares its name with the imported screen method; Java keeps method and
     * variable names apart, so screen(a) still calls FundSearchTest.screen. isShown needs the
     * title and all its ancestors visible, which the new tab's layout must reach first.
     */
    static void tab(MainActivity a, int header, Class<?> screen)
    {
        a.findViewById(header).performClick();
        Jobs.idleUntil(() -> screen.isInstance(screen(a)) && ((View) a.findViewById(R.id.titleFundName)).isShown());
    }

    /** The chart's WebView after the page has loaded, as the WebView would report it. */
    static ShadowWebView loadedChart(MainActivity a)
    {
        WebView web = a.findViewById(R.id.webView);
        ShadowWebView chart = shadowOf(web);
        // After this call the last loaded URL is whatever the client loaded in answer, such as the
        // AddDevice call. It must be repeated after each reload of the page, as the 3-year and
        // date-range steps do.
        chart.getWebViewClient().onPageFinished(web, chart.getLastLoadedUrl());
        return chart;
    }

    /** Dialog buttons answer through the main looper. */
    static void idle()
    {
        // Runs every task due on the main looper, such as a button's listener or a fragment
        // transaction.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void waitForCall(ShadowWebView chart, String call)
    {
        // The fragment sends these calls some time after the callback before them, so the helper
        // polls rather than asserting at once.
        Jobs.idleUntil(() -> chart.getLastLoadedUrl().contains(call));
    }

    @Test
    public void overviewShowsTheFundAndKeepsItForTheOtherTabs()
    {
        MainActivity a = openFund();
        assertEquals(TITLE, text(a, R.id.titleFundName));
        assertEquals("30/05/2025", text(a, R.id.txtNAVDate));
        assertEquals("356.75", text(a, R.id.txtCurrentFundSize));
        assertEquals("Moderately High(4)", text(a, R.id.txtRiskCategory));
        assertEquals("11.60(M)", text(a, R.id.txtVolatilityFactor));
        assertEquals("YES", text(a, R.id.txtShariahCompliant));
        assertEquals("Yes", text(a, R.id.txtInsuranceIndicator));
        assertEquals("6.40", text(a, R.id.txtTotalReturn1year));
        assertEquals("3.05", text(a, R.id.txtAnnualReturn3year));
        assertEquals("Fund performance as at 30/05/2025", text(a, R.id.txtPerformanceDate));
        assertEquals(View.VISIBLE, a.findViewById(R.id.footernote1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progress_overlay).getVisibility());

        // A fresh store reads back what the overview saved, so this checks the values were written
        // and not just displayed.
        GlobalPreferenceStore kept = new GlobalPreferenceStore(a);
        // The risk is kept as the bare level 4, while the screen shows "Moderately High(4)".
        assertEquals("SAE02 4 11.60(M) YES 5.00", String.join(" ", kept.getFundCode(), kept.getRisk(), kept.getVolatilityFactor(),
                kept.getShariahCompliant(), kept.getSalesCharge()));
        assertEquals("Formerly Seri Ekuiti Fund", kept.GetRebrandName());
        assertEquals("Sample Shariah Index, a made-up Shariah equity index.", kept.GetIndexFullDesc());
    }

    @Test
    public void performanceChartLoadsAndFillsTheLegend()
    {
        MainActivity a = openFund();
        tab(a, R.id.TabHeaderPerformance, FundPerformanceFragment.class);
        WebView web = a.findViewById(R.id.webView);
        String token = new TokenStore(a).GetToken();
        // The page URL carries no token; it travels only in the "key" header checked next and
        // later inside the AddDevice call.
        assertEquals("https://mobileapp.fundservice.example/FPMobileWebAPI/FundPerformance//FundPerformance", shadowOf(web).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("key", token), shadowOf(web).getLastAdditionalHttpHeaders());
        assertEquals("SAEF (Risk 4, VF 11.60(M)*) : ", text(a, R.id.textview1));
        assertEquals("Formerly Seri Ekuiti Fund", text(a, R.id.txtRebrandName));

        ShadowWebView chart = loadedChart(a);
        // Arguments seen across these tests: fund code SAE02, period 1Y, then 'true' while the
        // benchmark switch is on. The 3-year reload below sends 'false' after the switch is turned
        // off.
        assertEquals("javascript:AddDevice('','','SAE02','1Y','','','true','Yes','" + token + "');", chart.getLastLoadedUrl());
        // The bridge is registered under "android", the name the javascript: calls such as
        // android.onData use.
        FundPerformanceFragment.JavascriptBridge page = (FundPerformanceFragment.JavascriptBridge) chart.getJavascriptInterface("android");
        waitForCall(chart, "GetDateRangeObj('SAEF')");
        // An empty error answer lets the chart go on. The next test sends "haserror" to start the
        // error chain instead.
        page.onCheckError("");
        // The "start,end" pair is split into the two date labels.
        page.onData2("30/05/2024,30/05/2025");
        waitForCall(chart, "GetFinalPointObjByName('SAEF')");
        // The first onData is the fund's final point. The fragment then asks for the Benchmark's,
        // and the second onData fills the benchmark percentage.
        page.onData("6.40");
        assertEquals("javascript:android.onData(GetFinalPointObjByName('Benchmark'))", chart.getLastLoadedUrl());
        page.onData("3.80");
        // Each percentage is shown with "%" appended to the value the page sent.
        assertEquals("30/05/2024 - 30/05/2025 6.40% 3.80%", String.join(" ", text(a, R.id.txtLabelStartDate), "-",
                text(a, R.id.txtLabelEndDate), text(a, R.id.textviewperc1), text(a, R.id.textviewperc2)));

        ((Switch) a.findViewById(R.id.simpleSwitch)).setChecked(false);
        // INVISIBLE rather than GONE keeps the benchmark figure's space in the legend.
        assertEquals("javascript:HideSeries(['Benchmark']);", chart.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.textviewperc2).getVisibility());

        a.findViewById(R.id.btnShowPeriod).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog3Year).performClick();
        // Choosing a new period resets the start date label to "-" and reloads the page, so the
        // chart must be marked loaded again.
        assertEquals("3-YEARS", text(a, R.id.txtLabelYear));
        assertEquals("-", text(a, R.id.txtLabelStartDate));
        assertTrue(chart.getLastLoadedUrl().endsWith("FundPerformance//FundPerformance"));
        loadedChart(a);
        // '3Y' and 'false': the period changed, and the switch turned off earlier is still off.
        assertEquals("javascript:AddDevice('','','SAE02','3Y','','','false','Yes','" + token + "');", chart.getLastLoadedUrl());
        waitForCall(chart, "GetDateRangeObj('SAEF')");
        page.onData2("30/05/2022,30/05/2025");
        waitForCall(chart, "GetFinalPointObjByName('SAEF')");
        page.onData("0");
        // A value of 0 is not taken as a result; "Loading.." stays until the next value, 9.43,
        // replaces it.
        assertEquals("Loading..", text(a, R.id.textviewperc1));
        page.onData("9.43");
        assertEquals("9.43%", text(a, R.id.textviewperc1));
    }


    @Test
    public void dateRangeIsCheckedAndAnExpiredPageLeadsToLogin()
    {
        MainActivity a = openFund();
        tab(a, R.id.TabHeaderPerformance, FundPerformanceFragment.class);
        ShadowWebView chart = loadedChart(a);
        FundPerformanceFragment.JavascriptBridge page = (FundPerformanceFragment.JavascriptBridge) chart.getJavascriptInterface("android");
        waitForCall(chart, "GetDateRangeObj('SAEF')");
        page.onData2("30/05/2024,30/05/2025");

        a.findViewById(R.id.btnShowPeriod).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogDR).performClick();
        Dialog range = ShadowDialog.getLatestDialog();
        TextView from = range.findViewById(R.id.txtDateFrom);
        // The To field starts from the end date of the loaded range.
        assertEquals("30/05/2025", ((TextView) range.findViewById(R.id.txtDateTo)).getText().toString());
        from.performClick();
        DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // 15/06/2025 lies past the range end of 30/05/2025, so the pick is refused with a warning
        // and From keeps 30/05/2024.
        start.updateDate(2025, Calendar.JUNE, 15);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Historical information is not available for this period.", ((TextView) warning.findViewById(R.id.text)).getText().toString());
        assertEquals("30/05/2024", from.getText().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        from.performClick();
        start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // 02/01/2025 lies inside the range, so it is taken and shown as dd/MM/yyyy.
        start.updateDate(2025, Calendar.JANUARY, 2);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("02/01/2025", from.getText().toString());
        range.findViewById(R.id.btnDialogOK).performClick();
        loadedChart(a);
        // Confirming reloads the page with period 'DR' and both chosen dates. The switch is on
        // again because openFund started a fresh activity.
        assertEquals("javascript:AddDevice('','','SAE02','DR','02/01/2025','30/05/2025','true','Yes','" + new TokenStore(a).GetToken() + "');",
                chart.getLastLoadedUrl());

        // A start date with no end yet: the end picker opens at today rather than reading the "-".
        ((TextView) a.findViewById(R.id.txtLabelEndDate)).setText("-");
        a.findViewById(R.id.btnShowPeriod).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogDR).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtDateTo).performClick();
        DatePicker end = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // Only the year is compared, which matches today's year whatever the day of the run.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), end.getYear());

        // Error chain: "haserror" makes the fragment ask for the code, the code makes it ask for
        // the message, and the message's FaultDescription is shown.
        page.onCheckError("haserror");
        assertEquals("javascript:android.onGetErrorCode(getErrorCode())", chart.getLastLoadedUrl());
        page.onGetErrorCode("401");
        assertEquals("javascript:android.onGetErrorMsg(getErrorMessage())", chart.getLastLoadedUrl());
        page.onGetErrorMsg("{\"FaultDescription\":\"Your session has expired. Please log in again.\"}");
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your session has expired. Please log in again.", ((TextView) expired.findViewById(R.id.text)).getText().toString());
        expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After code 401, closing the dialog finishes the activity and starts LoginActivity.
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingADetailTabMidLoadFreesTheScreenAndStopsTheChart()
    {
        MainActivity a = openFund();
        tab(a, R.id.TabHeaderPerformance, FundPerformanceFragment.class);
        // Leaves the performance tab before the chart page is marked loaded, then comes back.
        a.findViewById(R.id.TabHeaderDistribution).performClick();
        idle();
        a.onBackPressed();
        idle();
        assertTrue(screen(a) instanceof FundPerformanceFragment);
        // The overlay shown for the interrupted load is gone after returning.
        assertEquals(View.GONE, a.findViewById(R.id.progress_overlay).getVisibility());

        WebView chart = a.findViewById(R.id.webView);
        tab(a, R.id.TabHeaderDistribution, FundDistributionFragment.class);
        chart.loadUrl("about:blank");
        // Waits 1200 ms of real time while running queued work. Any delayed chart call from the
        // left fragment would have had time to load into the WebView.
        long end = System.currentTimeMillis() + 1200;
        Jobs.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals("about:blank", shadowOf(chart).getLastLoadedUrl());
    }

    @Test
    public void aReplyThatIsNotTheDataSaysWhyOnTheDistributionAndOverviewTabs()
    {
        MainActivity a = openFund();
        // The fund API answers with a web page.
        new AgentTokenPreferenceStore(a).SetWebAPIURL("https://mobileapp.fundservice.example/UBissWeb/");
        tab(a, R.id.TabHeaderDistribution, FundDistributionFragment.class);
        Jobs.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog distribution = ShadowAlertDialog.getLatestAlertDialog();
        // The distribution reply is read as a JSON array and the overview reply as a JSON object,
        // so each error message names a different type.
        assertTrue(dialogText(), dialogText().contains("JSONArray"));
        assertEquals(View.GONE, a.findViewById(R.id.progress_overlay).getVisibility());
        distribution.dismiss();

        tab(a, R.id.TabHeaderOverview, FundOverviewFragment.class);
        // getLatestAlertDialog still returns the dismissed dialog, so the wait is for a newer one.
        Jobs.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != distribution);
        assertTrue(dialogText(), dialogText().contains("JSONObject"));
        assertEquals(View.GONE, a.findViewById(R.id.progress_overlay).getVisibility());
    }

    @Test
    public void distributionListsThePayouts()
    {
        MainActivity a = openFund();
        tab(a, R.id.TabHeaderDistribution, FundDistributionFragment.class);
        Jobs.idleUntil(() -> a.<ListView>findViewById(R.id.listView).getAdapter() != null);
        assertEquals(TITLE, text(a, R.id.titleFundName));
        // Payouts are listed newest first.
        assertEquals(Arrays.asList("15/12/2024", "14/06/2024"), column(a, R.id.txtDistributionDate));
        assertEquals(Arrays.asList("Income", "Income"), column(a, R.id.txtDistributionType));
        assertEquals(Arrays.asList("1.20", "1.10"), column(a, R.id.txtDistributionGrossSen));
        assertEquals(Arrays.asList("2024", "2024"), column(a, R.id.txtFinancialYear));
    }

    @Test
    public void tabStripOpensEachScreenForTheSameFund()
    {
        MainActivity a = openFund();
        // Clears the comparison disclaimer's first-run flag before the comparison tab opens.
        new AgentTokenPreferenceStore(a).SetDisclaimerFundComparisonFirstRun(false);
        tab(a, R.id.TabHeaderPerformance, FundPerformanceFragment.class);
        tab(a, R.id.TabHeaderDistribution, FundDistributionFragment.class);
        tab(a, R.id.TabHeaderComparison, FundComparisonFragment.class);
        assertEquals(TITLE, text(a, R.id.titleFundName));
        tab(a, R.id.TabHeaderSimulator, FundSimulatorFragment.class);
        assertEquals(TITLE, text(a, R.id.titleFundName));
        tab(a, R.id.TabHeaderOverview, FundOverviewFragment.class);
        // Returning to the overview loads the fund again, so the NAV value is awaited before
        // checking the title.
        Jobs.idleUntil(() -> text(a, R.id.txtNAV).equals("0.6120"));
        assertEquals(TITLE, text(a, R.id.titleFundName));
    }
}
