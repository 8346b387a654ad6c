/*
 * Tests fund comparison as reached from the fund analysis list. It covers a disclaimer asked once
 * per login, a listing where up to ten funds are picked, sorted and narrowed to a top list, a
 * warning when risk levels differ, and a WebView chart whose legend is filled from calls the page
 * makes back into the app. search signs in and reaches the analysis listing, open clicks and waits
 * for a screen with no request running, and openChart goes from there to the chart. drive plays
 * the page's side: it finishes each https load and, for each javascript: URL, invokes the app's
 * "android" interface with an answer looked up from the given map. The helpers are static and take
 * the activity; the field a holds it for openChart.
 */
package my.com.calledor.fundproduct.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.TokenStore;
import app.daldania.AgentTokenPreferenceStore;
import models.FundItem;
import models.FundItem2;
import models.FundListOutput;
import my.com.calledor.fundproduct.activities.LoginActivity;
import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.ubizz.R;
import testsupport.Jobs;

/** Comparison from the analysis list: its disclaimer, the compare listing and the comparison chart. */
@RunWith(RobolectricTestRunner.class)
public class FundCompareTest
{
    /**
     * The disclaimer text the comparison screen must show.
     */
    static final String DISCLAIMER = "The comparison puts funds side by side on past returns only. Read each fund's prospectus before you invest.";
    /**
     * For a URL such as javascript:android.m(f('TB\'BF')) the groups are the interface method m,
     * the page function f and the argument TB\'BF; with f() the third group is empty.
     */
    static final Pattern CALL = Pattern.compile("^javascript:android\\.(\\w+)\\((\\w+)\\('?((?:\\\\.|[^'\\\\)])*)'?\\)\\)$");

    /**
     * Set by each test from search() and used by openChart.
     */
    MainActivity a;

    @BeforeClass
    public static void startServer()
    {
        Jobs.startServer();
    }

    static Fragment shown(MainActivity a)
    {
        return a.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    static String text(MainActivity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view and waits for the screen to show with no request running. */
    static void open(MainActivity a, int id, Class<?> screen)
    {
        a.findViewById(id).performClick();
        // Both conditions are needed: the fragment can be in the frame while its request still
        // runs.
        Jobs.idleUntil(() -> screen.isInstance(shown(a)) && a.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
    }

    /** Signs in, opens the fund search from the drawer and searches all funds of the chosen type. */
    static MainActivity search(int fundType)
    {
        Jobs.signIn(RuntimeEnvironment.getApplication(), "agent02", "Secret#02");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen's own load ends first, as its reply hides the progress overlay.
        Jobs.idleUntil(() -> a.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
        a.navigateTo(a.getString(R.string.nav_menu_item_fund_ut));
        Jobs.idleUntil(() -> shown(a) instanceof FundSearchFragment && a.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
        // Choosing the fund type starts a load, which ends before Search is pressed.
        a.findViewById(fundType).performClick();
        Jobs.idleUntil(() -> a.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
        open(a, R.id.btnSearch, FundAnalyzeListingFragment.class);
        return a;
    }

    static String rowText(ListView list, int i, int id)
    {
        // A fresh row view is built for the position, so the text is what the adapter shows now,
        // not a recycled row.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    /** The fund names of every row, in order. */
    static List<String> names(ListView list)
    {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(rowText(list, i, R.id.txtFundName));
        return out;
    }

    /** Gives the first rows these performance dates and sorts by date. */
    static void datesAndSort(View screen, String... dates)
    {
        ListView list = screen.findViewById(R.id.listView);
        for (int i = 0; i < dates.length; i++)
            ((FundItem2) list.getAdapter().getItem(i)).setPerformanceDate(dates[i]);
        screen.findViewById(R.id.hdPerformanceDate).performClick();
    }

    /** Taps the row showing the fund name; returns whether the row became selected. */
    static boolean tap(ListView list, String name)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (rowText(list, i, R.id.txtFundName).equals(name))
            {
                // The click is made with this row view and the tick is read from the same view; a
                // refused selection leaves the tick hidden, and a row without the icon counts as
                // not selected.
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, i);
                View tick = row.findViewById(R.id.selectedIcon);
                return tick != null && tick.getVisibility() == View.VISIBLE;
            }
        // A name missing from the list fails the test.
        throw new AssertionError("no row " + name);
    }

    static Dialog latestDialog()
    {
        // ShadowDialog sees every kind of dialog, including custom layouts and date pickers, not
        // only AlertDialogs.
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText(int id)
    {
        return ((TextView) latestDialog().findViewById(id)).getText().toString();
    }

    static void pressOk()
    {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void call(Object bridge, String method, String value) throws Exception
    {
        // The interface method is looked up by name with one String parameter and invoked the way
        // the page would call it.
        bridge.getClass().getMethod(method, String.class).invoke(bridge, value);
    }

    /**
     * Plays the chart page: finishes each page load and answers the app's javascript: calls from
     * values, keyed by series name (quotes unescaped) or by the page function, until done holds.
     */
    static void drive(WebView w, Map<String, String> values, Callable<Boolean> done)
    {
        // A one-element array lets the lambda keep the last URL it handled.
        String[] seen = {""};
        // A load the app just started finishes before a polling tick can load a script over it.
        if (shadowOf(w).getLastLoadedUrl().startsWith("https:"))
            shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        Jobs.idleUntil(() -> {
            String url = shadowOf(w).getLastLoadedUrl();
            // A URL is acted on only when it differs from the last one handled, so one load is
            // never answered twice across polls.
            if (!url.equals(seen[0]))
            {
                seen[0] = url;
                Matcher m = CALL.matcher(url);
                // The key is the argument with backslash escapes removed, so TB\'BF looks up
                // TB'BF; with no argument the page function's name is the key, as for
                // GetDateRangeObj.
                String answer = m.find() ? values.get(m.group(3).isEmpty() ? m.group(2) : m.group(3).replaceAll("\\\\(.)", "$1")) : null;
                // An https URL is a page load and is finished through the client; a javascript:
                // call with no value in the map is left unanswered.
                if (url.startsWith("https:"))
                    shadowOf(w).getWebViewClient().onPageFinished(w, url);
                else if (answer != null)
                    call(shadowOf(w).getJavascriptInterface("android"), m.group(1), answer);
            }
            // The done condition is checked on every poll, whether or not anything new was loaded.
            return done.call();
        });
    }

    static int colour(View v)
    {
        // Legend swatches carry their colour as a ColorDrawable background.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** From the analysis list (disclaimer already accepted), compares HLGF (risk 5) with TBBF (risk 3). */
    WebView openChart()
    {
        // Clearing the first-run flag skips the disclaimer.
        new AgentTokenPreferenceStore(a).SetDisclaimerFundComparisonFirstRun(false);
        open(a, R.id.lLayoutCompareFund, FundCompareListingFragment.class);
        ListView list = a.findViewById(R.id.listView);
        // Funds of risk 5 and risk 3 are picked, so comparing shows the risk warning, which is
        // answered Yes.
        tap(list, "Harbourline Growth Fund");
        tap(list, "Tanjung Bay Balanced Fund");
        a.findViewById(R.id.btnCompareNow).performClick();
        // The wait ends only once a dialog with a Yes button, the risk warning, is showing.
        Jobs.idleUntil(() -> latestDialog() != null && latestDialog().findViewById(R.id.btnYes) != null);
        latestDialog().findViewById(R.id.btnYes).performClick();
        Jobs.idleUntil(() -> shown(a) instanceof CompareFundFragment);
        return a.findViewById(R.id.webView1);
    }

    @Test
    public void listCompareTabAsksOnceThenChartsTheSelectedFunds()
    {
        a = search(R.id.rbUT);
        open(a, R.id.lLayoutCompareFund, DisclaimerFundComparisonFragment.class);
        assertEquals(DISCLAIMER, text(a, R.id.textView_disclaimer));
        open(a, R.id.btnAccept, FundCompareListingFragment.class);
        // Leaving and returning within the same login opens the listing directly, without asking
        // again.
        open(a, R.id.lLayoutAnalyzeFund, FundAnalyzeListingFragment.class);
        open(a, R.id.lLayoutCompareFund, FundCompareListingFragment.class);

        ListView list = a.findViewById(R.id.listView);
        assertTrue(tap(list, "Harbourline Growth Fund"));
        assertTrue(tap(list, "Tanjung Bay Balanced Fund"));
        a.findViewById(R.id.btnCompareNow).performClick();
        Jobs.idleUntil(() -> latestDialog() != null && latestDialog().findViewById(R.id.btnYes) != null);
        assertEquals("Different risk levels", dialogText(R.id.textview_warningheader));
        ListView warned = latestDialog().findViewById(R.id.dialoglistView);
        // Each warned row shows name, category and risk label; the risk text ends with a space.
        assertEquals("Harbourline Growth Fund|Equity|High-5 ", rowText(warned, 0, R.id.txtFundName) + "|"
                + rowText(warned, 0, R.id.txtFundCategory) + "|" + rowText(warned, 0, R.id.txtFundRiskLevel));
        assertEquals("Tanjung Bay Balanced Fund|Mixed Asset|Moderate-3 ", rowText(warned, 1, R.id.txtFundName) + "|"
                + rowText(warned, 1, R.id.txtFundCategory) + "|" + rowText(warned, 1, R.id.txtFundRiskLevel));
        latestDialog().findViewById(R.id.btnYes).performClick();
        Jobs.idleUntil(() -> shown(a) instanceof CompareFundFragment);

        WebView w = a.findViewById(R.id.webView1);
        String token = new TokenStore(a).GetToken();
        // The chart page URL is loaded with the session token in a "key" header.
        assertEquals("https://mobileapp.fundservice.example/FPMobileWebAPI/FundComparison//FundComparison", shadowOf(w).getLastLoadedUrl());
        assertEquals(token, shadowOf(w).getLastAdditionalHttpHeaders().get("key"));
        // Once the page finishes loading, the app calls AddDevice with both fund codes, the 1Y
        // period, one colour per code, "Yes" and the token.
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        assertEquals("javascript:AddDevice(['HLG01','TBB04'],'','','1Y','','',['HLG01:0064FF','TBB04:009A58'],'Yes','" + token + "');",
                shadowOf(w).getLastLoadedUrl());

        // The next login asks again.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Going back lands on the compare listing, so the next visit to compare shows whether the
        // disclaimer returns.
        a.onBackPressed();
        Jobs.idleUntil(() -> shown(a) instanceof FundCompareListingFragment);
        open(a, R.id.lLayoutAnalyzeFund, FundAnalyzeListingFragment.class);
        open(a, R.id.lLayoutCompareFund, DisclaimerFundComparisonFragment.class);
    }

    @Test
    public void compareListingLimitsSortsAndWarns()
    {
        a = search(R.id.rbUT);
        // Six extra undated funds, X6 to X11 with risk 5, are added to the listing's fund list
        // before the compare listing opens, so it shows eleven funds, one more than the limit.
        FundListOutput out = (FundListOutput) shown(a).getArguments().getSerializable("getFundListOutput");
        for (int i = 6; i <= 11; i++)
        {
            FundItem extra = new FundItem();
            extra.setFundCode("X" + i);
            extra.setFundShortDesc("Extra Fund " + i);
            extra.setRisk("5");
            out.getFunds().add(extra);
        }
        new AgentTokenPreferenceStore(a).SetDisclaimerFundComparisonFirstRun(false);
        open(a, R.id.lLayoutCompareFund, FundCompareListingFragment.class);
        ListView list = a.findViewById(R.id.listView);

        a.findViewById(R.id.btnCompareNow).performClick();
        // Comparing with nothing selected shows a dialog and leaves the listing in place.
        assertEquals("No fund selected. Please select fund to compare.", dialogText(R.id.text));
        assertFalse(shown(a) instanceof CompareFundFragment);

        // The first tap on the name header sorts ascending (Cahaya first), the second descending
        // (Tanjung Bay first).
        a.findViewById(R.id.hdFundShortDesc).performClick();
        assertEquals("Cahaya Reserve Cash Fund", rowText(list, 0, R.id.txtFundName));
        a.findViewById(R.id.hdFundShortDesc).performClick();
        assertEquals("Tanjung Bay Balanced Fund", rowText(list, 0, R.id.txtFundName));
        // A missing date read back from saved state is its own copy of the "null" marker; it sorts
        // with the undated extras, ahead of the dated funds.
        ((FundItem) list.getAdapter().getItem(0)).setPerformanceDate(new String("null"));
        // Sorting by date puts the marker copy together with the undated extras.
        a.findViewById(R.id.hdPerformanceDate).performClick();
        assertEquals("Tanjung Bay Balanced Fund", rowText(list, 0, R.id.txtFundName));
        assertEquals("Seri Amanah Equity Fund", rowText(list, 7, R.id.txtFundName));
        // An empty date sorts as the marker does, whatever the fund's return.
        ((FundItem) list.getAdapter().getItem(7)).setPerformanceDate("");
        ((FundItem) list.getAdapter().getItem(8)).setPerformanceDate("31/12/2024");
        a.findViewById(R.id.hdPerformanceDate).performClick();
        // After the second date sort the dated funds come first and the undated extras and the
        // emptied date follow them.
        assertEquals("[Harbourline Growth Fund, Cahaya Reserve Cash Fund, Meranti Bond Income Fund, Tanjung Bay Balanced Fund, Extra Fund 9, "
                + "Extra Fund 8, Extra Fund 7, Extra Fund 6, Extra Fund 11, Extra Fund 10, Seri Amanah Equity Fund]", names(list).toString());

        // The first ten taps select, each showing its tick; the eleventh is refused with a dialog.
        for (int i = 0; i < 10; i++)
            assertTrue(tap(list, rowText(list, i, R.id.txtFundName)));
        assertFalse(tap(list, rowText(list, 10, R.id.txtFundName)));
        assertEquals("You can only compare up to 10 funds.", dialogText(R.id.text));

        // Top 3 by 3-year return, shown lowest first as on the analysis list.
        Spinner top = a.findViewById(R.id.SpinnerTopFundAge);
        // The listener is called directly with position 2, as the spinner would call it on a
        // selection.
        top.getOnItemSelectedListener().onItemSelected(top, top.getAdapter().getView(2, null, top), 2, 2);
        assertEquals("Cahaya Reserve Cash Fund", rowText(list, 0, R.id.txtFundName));
        assertEquals("Meranti Bond Income Fund", rowText(list, 2, R.id.txtFundName));

        // Show all then lists every fund in name order, as the name column's down arrow says.
        top.getOnItemSelectedListener().onItemSelected(top, top.getAdapter().getView(0, null, top), 0, 0);
        // Index 2 of the compound drawables is the right-hand one; its resource id shows which
        // arrow the name header carries.
        assertEquals(R.drawable.arrow_down_yellow, shadowOf(((TextView) a.findViewById(R.id.hdFundShortDesc)).getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals("Tanjung Bay Balanced Fund", rowText(list, 0, R.id.txtFundName));
        assertEquals("Cahaya Reserve Cash Fund", rowText(list, 10, R.id.txtFundName));
    }

    @Test
    public void aSameRiskComparisonAfterAMixedOneAsksNothing()
    {
        a = search(R.id.rbUT);
        // openChart answered the risk warning, which is kept so that a new dialog can be told
        // apart from it.
        openChart();
        Dialog warned = latestDialog();
        a.onBackPressed();
        Jobs.idleUntil(() -> shown(a) instanceof FundCompareListingFragment);
        // Tapping Tanjung Bay again clears its tick, leaving only Harbourline selected.
        assertFalse(tap(a.findViewById(R.id.listView), "Tanjung Bay Balanced Fund"));
        a.findViewById(R.id.btnCompareNow).performClick();
        // Waiting for either outcome lets a new dialog end the wait at once, and the reference
        // check proves none appeared.
        Jobs.idleUntil(() -> shown(a) instanceof CompareFundFragment || latestDialog() != warned);
        assertTrue(shown(a) instanceof CompareFundFragment);
        assertTrue(latestDialog() == warned);
    }

    @Test
    public void chartLegendFollowsThePageThroughPeriodsAndRanges()
    {
        a = search(R.id.rbUT);
        WebView w = openChart();
        Map<String, String> page = new HashMap<>();
        // The date range is answered as one comma-separated string; fund values are keyed by
        // abbreviation.
        page.put("GetDateRangeObj", "30/05/2024,30/05/2025");
        page.put("HLGF", "9.85");
        page.put("TBBF", "3.70");
        drive(w, page, () -> text(a, R.id.textviewperc1).equals("3.70%"));
        assertEquals("30/05/2024", text(a, R.id.txtLabelStartDate));
        assertEquals("HLGF (Risk 5, VF 14.20(H)) : ", text(a, R.id.textview0));
        assertEquals("9.85%", text(a, R.id.textviewperc0));
        // The swatch colours are the AddDevice hex colours with full alpha: 0064FF becomes
        // 0xFF0064FF.
        assertEquals(0xFF0064FF, colour(a.findViewById(R.id.img0)));
        assertEquals("TBBF (Risk 3, VF 7.80(L)) : ", text(a, R.id.textview1));
        assertEquals(0xFF009A58, colour(a.findViewById(R.id.img1)));

        // Five years back TBBF has no data; it leaves the legend.
        a.findViewById(R.id.btnShowPeriod).performClick();
        latestDialog().findViewById(R.id.dialog5Year).performClick();
        // The period label follows the chosen period.
        assertEquals("5-YEARS", text(a, R.id.txtLabelYear));
        page.put("GetDateRangeObj", "30/05/2020,30/05/2025");
        page.put("HLGF", "37.21");
        page.put("TBBF", "NA");
        // The NA value hides the TBBF legend row, both its name and its percentage.
        drive(w, page, () -> text(a, R.id.textviewperc0).equals("37.21%") && a.findViewById(R.id.textview1).getVisibility() == View.GONE);
        assertEquals(View.GONE, a.findViewById(R.id.textviewperc1).getVisibility());

        // A date range: a start after the end is refused, a valid one reloads with both dates.
        a.findViewById(R.id.btnShowPeriod).performClick();
        latestDialog().findViewById(R.id.dialogDR).performClick();
        Dialog range = latestDialog();
        TextView from = range.findViewById(R.id.txtDateFrom);
        // Month 5 is June, so 01/06/2025 is after the 30/05/2025 end; it is refused, the field
        // keeps its date and a dialog explains why.
        pickDate(from, 2025, 5, 1);
        assertEquals("30/05/2020", from.getText().toString());
        assertEquals("Historical information is not available for this period.", dialogText(R.id.text));
        // Month 0 is January, so the field shows 03/01/2022.
        pickDate(from, 2022, 0, 3);
        assertEquals("03/01/2022", from.getText().toString());
        range.findViewById(R.id.btnDialogOK).performClick();
        // OK reloads the page; finishing that load makes the app call AddDevice with DR and both
        // dates.
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        assertTrue(shadowOf(w).getLastLoadedUrl().startsWith("javascript:AddDevice(['HLG01','TBB04'],'','','DR','03/01/2022','30/05/2025',"));
        page.put("TBBF", "12.40");
        drive(w, page, () -> text(a, R.id.textviewperc1).equals("12.40%"));
    }

    @Test
    public void chartReloadedMidLoadBringsBackANaFirstFundAndStopsPolling()
    {
        a = search(R.id.rbUT);
        // The apostrophe checks that the escaped name in the page's calls maps back to the stored
        // abbreviation.
        abbreviate(a, "TBB04", "TB'BF");
        WebView w = openChart();
        // Ten years picked before the 1-year values came in; HLGF has no data for it.
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        a.findViewById(R.id.btnShowPeriod).performClick();
        latestDialog().findViewById(R.id.dialog10Year).performClick();
        Map<String, String> page = new HashMap<>();
        page.put("GetDateRangeObj", "30/05/2015,30/05/2025");
        page.put("HLGF", "NA");
        page.put("TB'BF", "43.84");
        // With HLGF at NA, TB'BF moves into the first legend slot.
        drive(w, page, () -> text(a, R.id.textviewperc0).equals("43.84%"));
        assertEquals("TB'BF (Risk 3, VF 7.80(L)) : ", text(a, R.id.textview0));

        // Back to one year: HLGF is charted again, after TB'BF.
        a.findViewById(R.id.btnShowPeriod).performClick();
        latestDialog().findViewById(R.id.dialog1Year).performClick();
        page.put("GetDateRangeObj", "30/05/2024,30/05/2025");
        page.put("HLGF", "9.85");
        page.put("TB'BF", "3.70");
        // Back at one year HLGF returns in the second slot, after TB'BF.
        drive(w, page, () -> text(a, R.id.textviewperc1).equals("9.85%"));
        assertEquals("HLGF (Risk 5, VF 14.20(H)) : ", text(a, R.id.textview1));
        // Once every value has come in, no further calls reach the page.
        assertFalse(stillPolling(w));

        // Leaving while values are loading ends the polling too.
        a.findViewById(R.id.btnShowPeriod).performClick();
        latestDialog().findViewById(R.id.dialog5Year).performClick();
        // The 5-year load is finished but no values are answered before leaving.
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        a.onBackPressed();
        Jobs.idleUntil(() -> shown(a) instanceof FundCompareListingFragment);
        assertFalse(stillPolling(w));
    }

    /** Waits out a last polling tick, then tells whether the page still gets calls. */
    /** Gives the listed fund with this code another abbreviation, the name the chart page uses. */
    static void abbreviate(MainActivity a, String code, String abbreviation)
    {
        // The abbreviation is changed in the fund list held in the listing's arguments, before
        // openChart, so the chart uses the new name.
        for (FundItem f : ((FundListOutput) shown(a).getArguments().getSerializable("getFundListOutput")).getFunds())
            if (f.getFundCode().equals(code))
                f.setFundAbbreviation(abbreviation);
    }

    static boolean stillPolling(WebView w)
    {
        // The first pass only waits; the second loads about:blank and waits again, so any later
        // poll would replace about:blank with a javascript: call.
        for (String url : new String[]{null, "about:blank"})
        {
            // Each pass waits 1,500 ms measured by System.currentTimeMillis.
            long end = System.currentTimeMillis() + 1500;
            if (url != null)
                w.loadUrl(url);
            Jobs.idleUntil(() -> System.currentTimeMillis() > end);
        }
        // If about:blank is still the last URL, nothing loaded after it and polling has stopped.
        return !"about:blank".equals(shadowOf(w).getLastLoadedUrl());
    }

    /** Opens the date picker of the field and sets the date (month from 0). */
    static void pickDate(TextView field, int year, int month, int day)
    {
        // Clicking the field opens its DatePickerDialog; the date is set on the picker and
        // confirmed with its positive button.
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expiredSessionOnTheChartLeadsToLogin() throws Exception
    {
        a = search(R.id.rbUT);
        WebView w = openChart();
        Map<String, String> page = new HashMap<>();
        page.put("getErrorCode", "401");
        // The error message is a JSON body whose FaultDescription is the text the dialog must
        // show.
        page.put("getErrorMessage", "{\"FaultDescription\":\"Your session has expired. Please log in again.\"}");
        // Reporting "haserror" through the interface makes the app ask the page for the code and
        // message, which drive then answers.
        call(shadowOf(w).getJavascriptInterface("android"), "onCheckError", "haserror");
        // The wait ends when the alert shows the fault description from the answered message.
        drive(w, page, () -> "Your session has expired. Please log in again.".equals(String.valueOf(shadowOf((AlertDialog) latestDialog()).getMessage())));
        pressOk();
        // Pressing OK after a 401 finishes the main screen and launches LoginActivity.
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
