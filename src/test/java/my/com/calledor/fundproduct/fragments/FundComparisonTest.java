/*
 * Robolectric tests that drive MainActivity through a fund's Comparison tab: the disclaimer, the
 * chart page in the WebView, the Unit Trust and PRS add lists, the selected-funds remove list, and
 * reset. Each test first sets the activity field through search, and every helper reads that
 * field, so search must come first. Helpers that change the comparison (compareFund, add, remove,
 * reopens, confirmed) wait for a new FundComparisonFragment and end in chartLoaded. chartLoaded
 * returns the app's AddDevice call, which compared and colours then parse. Waits go through
 * Jobs.idleUntil and usually check that the progress overlay has gone, so assertions run only
 * after the screen's request has finished.
 */
package my.com.calledor.fundproduct.fragments;

import static my.com.calledor.fundproduct.fragments.FundCompareTest.dialogText;
import static my.com.calledor.fundproduct.fragments.FundCompareTest.drive;
import static my.com.calledor.fundproduct.fragments.FundCompareTest.latestDialog;
import static my.com.calledor.fundproduct.fragments.FundCompareTest.open;
import static my.com.calledor.fundproduct.fragments.FundCompareTest.rowText;
import static my.com.calledor.fundproduct.fragments.FundCompareTest.search;
import static my.com.calledor.fundproduct.fragments.FundCompareTest.shown;
import static my.com.calledor.fundproduct.fragments.FundCompareTest.tap;
import static my.com.calledor.fundproduct.fragments.FundCompareTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.TokenStore;
import app.daldania.AgentTokenPreferenceStore;
import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.ubizz.R;
import testsupport.Jobs;

/** Comparison from a fund's tab: its disclaimer, the chart, adding from the fund lists, removing and reset. */
@RunWith(RobolectricTestRunner.class)
public class FundComparisonTest
{
    /**
     * Activity under test; each test assigns it from search and the helpers read it without
     * checking it is set.
     */
    MainActivity a;

    @BeforeClass
    public static void startServer()
    {
        // @BeforeClass runs this once per class before any test, so every test here runs with the
        // Jobs server already started.
        Jobs.startServer();
    }

    /** Finishes the chart page load and returns the AddDevice call the app made. */
    String chartLoaded()
    {
        WebView w = a.findViewById(R.id.webView);
        // Hands the last loaded URL to the app's own WebViewClient as if the page had finished,
        // which is the point where the app pushes its AddDevice call into the WebView.
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        // Read after the callback, so it is the javascript URL the client loaded in response; if
        // the client loads nothing, this is still the page URL.
        return shadowOf(w).getLastLoadedUrl();
    }

    /** Opens the fund from the analysis list and its Comparison tab, past the disclaimer if shown. */
    String compareFund(String name)
    {
        tap(a.findViewById(R.id.listView), name);
        // The overlay check makes the wait last until the overview's request is done, not just
        // until the fragment is attached.
        Jobs.idleUntil(() -> shown(a) instanceof FundOverviewFragment && a.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
        // Clearing the first-run flag before the tab is opened makes it go straight to
        // FundComparisonFragment; with the flag set it shows DisclaimerFundComparison2Fragment
        // first, as the first test checks.
        new AgentTokenPreferenceStore(a).SetDisclaimerFundComparisonFirstRun(false);
        open(a, R.id.TabHeaderComparison, FundComparisonFragment.class);
        return chartLoaded();
    }

    /** Clicks the button and waits for a new comparison chart. */
    String reopens(int id)
    {
        // Kept so the wait below needs a different fragment instance; the old comparison fragment
        // is still a FundComparisonFragment and would pass the check at once.
        Fragment before = shown(a);
        a.findViewById(id).performClick();
        Jobs.idleUntil(() -> shown(a) instanceof FundComparisonFragment && shown(a) != before);
        return chartLoaded();
    }

    /** Add: ticks the funds in the list, compares and confirms the mixed-risk warning. */
    String add(String... names)
    {
        a.findViewById(R.id.btnAdd).performClick();
        // Leaving FundComparisonFragment means the add list is on screen; the overlay check waits
        // for its fund list to load before tapping.
        Jobs.idleUntil(() -> !(shown(a) instanceof FundComparisonFragment) && a.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
        for (String name : names)
            assertTrue(tap(a.findViewById(R.id.listView), name));
        a.findViewById(R.id.btnCompareNow).performClick();
        // The wait needs btnYes because other dialogs can be the latest one; only the mixed-risk
        // warning has that button.
        Jobs.idleUntil(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(R.id.btnYes) != null);
        // Taken while the add list is still shown, so the wait needs the comparison fragment built
        // after Yes.
        Fragment before = shown(a);
        latestDialog().findViewById(R.id.btnYes).performClick();
        Jobs.idleUntil(() -> shown(a) instanceof FundComparisonFragment && shown(a) != before);
        return chartLoaded();
    }

    /** Remove: takes the funds out of the selected-funds list and confirms. */
    String remove(String... names)
    {
        open(a, R.id.btnRemove, FundComparisonSelectedFundFragment.class);
        ListView list = a.findViewById(R.id.listView);
        // For each name, scans every row and clicks the remove button on a row view built fresh by
        // the adapter; getCount is read again on each pass, so rows removed earlier shorten the
        // scan.
        for (String name : names)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (rowText(list, i, R.id.txtFundName).equals(name))
                    list.getAdapter().getView(i, null, list).findViewById(R.id.btnRemove).performClick();
        // OK leaves the selected-funds list and rebuilds the chart, whose AddDevice call is
        // returned.
        return reopens(R.id.btnOK);
    }

    /** The funds with their colours in the AddDevice call. */
    static String compared(String addDevice)
    {
        // The greedy leading .* makes the group begin at the last '[' still followed by a
        // bracketed list and ,'Yes'. For
        // javascript:AddDevice(['CRC05'],'','HLG01','1Y','','',['HLG01:0064FF','CRC05:009A58'],'Yes','t');
        // the result is ['HLG01:0064FF','CRC05:009A58']. A string that does not match comes back
        // unchanged.
        return addDevice.replaceAll(".*(\\[.*\\]),'Yes'.*", "$1");
    }

    /** The chart colours of the AddDevice call, asserted distinct. */
    static List<String> colours(String addDevice)
    {
        List<String> out = new ArrayList<>();
        // Only quoted items of the form word colon six upper-case hex digits match. 'HLG01:0064FF'
        // yields 0064FF, while the bare 'CRC05' in the first list and 'HLG01' yield nothing.
        Matcher m = Pattern.compile("'\\w+:([0-9A-F]{6})'").matcher(addDevice);
        while (m.find())
            out.add(m.group(1));
        // A repeated colour makes the set smaller than the list; the whole call is the failure
        // message so the colours can be read.
        assertEquals(addDevice, out.size(), new HashSet<>(out).size());
        return out;
    }

    @Test
    public void fundTabComparesAddedFundsThenRemovesAndResets()
    {
        // search with the Unit Trust radio button returns the activity showing the fund analysis
        // list.
        a = search(R.id.rbUT);
        tap(a.findViewById(R.id.listView), "Harbourline Growth Fund");
        Jobs.idleUntil(() -> shown(a) instanceof FundOverviewFragment && a.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
        // The disclaimer flag is not cleared here, so the tab opens on the disclaimer first.
        open(a, R.id.TabHeaderComparison, DisclaimerFundComparison2Fragment.class);
        assertEquals(FundCompareTest.DISCLAIMER, text(a, R.id.textView_disclaimer));
        open(a, R.id.btnAccept, FundComparisonFragment.class);
        assertEquals("Equity - Harbourline Growth Fund (HLGF)", text(a, R.id.titleFundName));
        WebView w = a.findViewById(R.id.webView);
        String token = new TokenStore(a).GetToken();
        // The chart page is requested with the stored token in a "key" header.
        assertEquals("https://mobileapp.fundservice.example/FPMobileWebAPI/FundComparison//FundComparison", shadowOf(w).getLastLoadedUrl());
        assertEquals(token, shadowOf(w).getLastAdditionalHttpHeaders().get("key"));
        // With nothing added yet, the first array is empty and the colour list holds only the fund
        // itself.
        assertEquals("javascript:AddDevice([],'','HLG01','1Y','','',['HLG01:0064FF'],'Yes','" + token + "');", chartLoaded());
        // Values the chart page hands back through drive: the date range and each fund's return
        // keyed by its short name; later steps update this map.
        Map<String, String> page = new HashMap<>();
        page.put("GetDateRangeObj", "30/05/2024,30/05/2025");
        page.put("HLGF", "9.85");
        drive(w, page, () -> text(a, R.id.textviewperc0).equals("9.85%"));
        // The legend row shows the short name, risk level and volatility factor.
        assertEquals("HLGF (Risk 5, VF 14.20(H)*) : ", text(a, R.id.textview0));
        Fragment first = shown(a);
        // Opening the same tab again builds a fresh comparison fragment; chartLoaded below
        // finishes its page so the next click acts on a loaded chart.
        open(a, R.id.TabHeaderComparison, FundComparisonFragment.class);
        assertTrue(shown(a) != first);
        chartLoaded();

        // The Unit Trust list: the fund itself is left out; switches, column sort, search and category.
        a.findViewById(R.id.btnAdd).performClick();
        Jobs.idleUntil(() -> shown(a) instanceof FundComparisonListUnitTrustFragment && a.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
        ListView list = a.findViewById(R.id.listView);
        // Four rows with the compared fund excluded; each switch below filters this to two, and a
        // second click returns to four.
        assertEquals(4, list.getAdapter().getCount());
        a.findViewById(R.id.simpleSwitch).performClick();
        Jobs.idleUntil(() -> ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount() == 2);
        a.findViewById(R.id.simpleSwitch).performClick();
        a.findViewById(R.id.nonShariahSwitch).performClick();
        Jobs.idleUntil(() -> ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount() == 2
                && rowText(a.findViewById(R.id.listView), 0, R.id.txtFundName).equals("Cahaya Reserve Cash Fund"));
        a.findViewById(R.id.nonShariahSwitch).performClick();
        Jobs.idleUntil(() -> ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount() == 4);
        // Sorting by the short-description header moves Tanjung Bay Balanced Fund to the top.
        a.findViewById(R.id.hdFundShortDesc).performClick();
        assertEquals("Tanjung Bay Balanced Fund", rowText(a.findViewById(R.id.listView), 0, R.id.txtFundName));
        ((SearchView) a.findViewById(R.id.searchView)).setQuery("bond", true);
        Jobs.idleUntil(() -> ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount() == 1);
        assertEquals("Meranti Bond Income Fund", rowText(a.findViewById(R.id.listView), 0, R.id.txtFundName));
        Spinner category = a.findViewById(R.id.SpinnerFundCategory);
        assertEquals("Money Market", category.getAdapter().getItem(4));
        // Index 4 is Money Market as asserted above; the wait ends when the list shows its fund.
        category.setSelection(4);
        Jobs.idleUntil(() -> rowText(a.findViewById(R.id.listView), 0, R.id.txtFundName).equals("Cahaya Reserve Cash Fund"));

        // Picked funds come in with their own colours after the mixed-risk warning.
        assertTrue(tap(a.findViewById(R.id.listView), "Cahaya Reserve Cash Fund"));
        a.findViewById(R.id.btnCompareNow).performClick();
        Jobs.idleUntil(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(R.id.btnYes) != null);
        assertEquals("Different risk levels", dialogText(R.id.textview_warningheader));
        // Two funds are listed: the compared fund and the one just ticked.
        assertEquals(2, ((ListView) latestDialog().findViewById(R.id.dialoglistView)).getAdapter().getCount());
        latestDialog().findViewById(R.id.btnYes).performClick();
        Jobs.idleUntil(() -> shown(a) instanceof FundComparisonFragment);
        String added = chartLoaded();
        // The added code goes into the first array, and the colour list gains it with the next
        // colour after the fund's own.
        assertTrue(added, added.startsWith("javascript:AddDevice(['CRC05'],'','HLG01','1Y','','',['HLG01:0064FF','CRC05:009A58'],"));
        // A second add keeps earlier colours and gives TBB04 the third one, FFB400.
        assertEquals("['HLG01:0064FF','CRC05:009A58','TBB04:FFB400']", compared(add("Tanjung Bay Balanced Fund")));
        // Looked up again because the add built a new fragment with its own WebView.
        w = a.findViewById(R.id.webView);
        page.put("CRCF", "3.35");
        page.put("TBBF", "3.70");
        // Index 2 is the third legend row, which belongs to TBBF.
        drive(w, page, () -> text(a, R.id.textviewperc2).equals("3.70%"));
        assertEquals("TBBF (Risk 3, VF 7.80(L)*) : ", text(a, R.id.textview2));

        // Ten years back TBBF has no data; it leaves the legend.
        a.findViewById(R.id.btnShowPeriod).performClick();
        latestDialog().findViewById(R.id.dialog10Year).performClick();
        page.put("GetDateRangeObj", "30/05/2015,30/05/2025");
        page.put("CRCF", "35.07");
        page.put("TBBF", "NA");
        // NA for TBBF hides its legend row while CRCF, in row 1, shows the ten-year value.
        drive(w, page, () -> text(a, R.id.textviewperc1).equals("35.07%") && a.findViewById(R.id.textview2).getVisibility() == View.GONE);

        // After CRC05 goes, TBB04 keeps FFB400 and is not shifted to CRC05's colour.
        assertEquals("['HLG01:0064FF','TBB04:FFB400']", compared(remove("Cahaya Reserve Cash Fund")));
        // Reset drops every added fund and leaves the opened fund alone in the chart.
        assertTrue(reopens(R.id.btnReset).startsWith("javascript:AddDevice([],'','HLG01','1Y','','',['HLG01:0064FF'],"));
    }

    /** Stores one more compared fund under an older key that ends before the category name (or the risk category too). */
    void storeWithoutCategory(String key)
    {
        // The stored set is copied into a new HashSet, and the new key is written back through
        // SetFundCompareDisplaySet.
        Set<String> keys = new HashSet<>(new AgentTokenPreferenceStore(a).GetFundCompareDisplaySet());
        keys.add(key);
        new AgentTokenPreferenceStore(a).SetFundCompareDisplaySet("DisplayList", keys);
    }

    /** Presses Compare Now and returns how many funds the mixed-risk warning lists. */
    int warned()
    {
        // Kept so the wait needs a dialog newer than the last one; warned is called twice in a
        // row, and the earlier warning would otherwise satisfy it.
        Dialog before = latestDialog();
        a.findViewById(R.id.btnCompareNow).performClick();
        Jobs.idleUntil(() -> latestDialog() != before && latestDialog().isShowing() && latestDialog().findViewById(R.id.btnYes) != null);
        // Counts the rows of the warning's fund list, one per fund to be compared.
        return ((ListView) latestDialog().findViewById(R.id.dialoglistView)).getAdapter().getCount();
    }

    /** Confirms the warning and returns the new chart's AddDevice call. */
    String confirmed()
    {
        Fragment before = shown(a);
        // As in add, the fragment shown before Yes must be replaced before the chart is read.
        latestDialog().findViewById(R.id.btnYes).performClick();
        Jobs.idleUntil(() -> shown(a) instanceof FundComparisonFragment && shown(a) != before);
        return chartLoaded();
    }

    /** Goes Back and waits for the screen with no request running. */
    void back(Class<?> screen)
    {
        a.onBackPressed();
        // The screen type and the overlay are both checked, so the list has finished reloading
        // after Back.
        Jobs.idleUntil(() -> screen.isInstance(shown(a)) && a.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
    }

    int rows()
    {
        // Looked up on each call because the list fragment can be rebuilt between calls.
        return ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount();
    }

    /** Picks the fund category as a user does, with one selection callback. */
    void pick(int category)
    {
        Spinner s = a.findViewById(R.id.SpinnerFundCategory);
        // Calls the listener directly, using the position as the id and no row view, so exactly
        // one selection callback fires; setSelection may skip the callback or add extra ones.
        s.getOnItemSelectedListener().onItemSelected(s, null, category, category);
    }

    @Test
    public void unitTrustListKeepsSortAndCategoryAndAddsEachFundOnce()
    {
        a = search(R.id.rbUT);
        compareFund("Harbourline Growth Fund");
        // The key has the colon-separated fields up to the risk level but no category name.
        storeWithoutCategory("X9:Extra Fund 9:XF9:5:-: :High(5)");
        open(a, R.id.btnAdd, FundComparisonListUnitTrustFragment.class);

        // A switch keeps the chosen sort.
        a.findViewById(R.id.hdFundShortDesc).performClick();
        a.findViewById(R.id.simpleSwitch).performClick();
        Jobs.idleUntil(() -> rows() == 2);
        assertEquals("Tanjung Bay Balanced Fund", rowText(a.findViewById(R.id.listView), 0, R.id.txtFundName));
        a.findViewById(R.id.simpleSwitch).performClick();
        Jobs.idleUntil(() -> rows() == 4);
        // An empty date sorts as the missing-date marker does, whatever the fund's return.
        FundCompareTest.datesAndSort(shown(a).getView(), "31/12/2024", "");
        // The expected order shows that the dates just set drive the sort.
        assertEquals("[Seri Amanah Equity Fund, Tanjung Bay Balanced Fund, Meranti Bond Income Fund, Cahaya Reserve Cash Fund]", FundCompareTest.names(a.findViewById(R.id.listView)).toString());

        // The first category picked after a search loads that category.
        ((SearchView) a.findViewById(R.id.searchView)).setQuery("bond", true);
        Jobs.idleUntil(() -> rows() == 1);
        // The first category picked after the search replaces the search result.
        pick(4);
        Jobs.idleUntil(() -> rowText(a.findViewById(R.id.listView), 0, R.id.txtFundName).equals("Cahaya Reserve Cash Fund"));

        // A cancelled warning, a return from the chart and a declined warning after one add no
        // fund twice.
        assertTrue(tap(a.findViewById(R.id.listView), "Cahaya Reserve Cash Fund"));
        // Three funds: the opened one, the stored X9 key and the fund just ticked.
        assertEquals(3, warned());
        latestDialog().cancel();
        // After the cancel the count is still three, so cancelling added nothing.
        assertEquals(3, warned());
        // X9 is counted in the warning but has no entry in the chart's colour list.
        assertEquals("['HLG01:0064FF','CRC05:009A58']", compared(confirmed()));
        back(FundComparisonListUnitTrustFragment.class);
        // Back on the list, picking another category loads it, and the wait checks for its single
        // fund.
        pick(3);
        Jobs.idleUntil(() -> rows() == 1 && rowText(a.findViewById(R.id.listView), 0, R.id.txtFundName).equals("Tanjung Bay Balanced Fund"));
        assertTrue(tap(a.findViewById(R.id.listView), "Tanjung Bay Balanced Fund"));
        // One more than before, showing the earlier confirmed fund is counted once.
        assertEquals(4, warned());
        assertEquals("['HLG01:0064FF','CRC05:009A58','TBB04:FFB400']", compared(confirmed()));
        back(FundComparisonListUnitTrustFragment.class);
        pick(2);
        Jobs.idleUntil(() -> rows() == 1 && rowText(a.findViewById(R.id.listView), 0, R.id.txtFundName).equals("Meranti Bond Income Fund"));
        assertTrue(tap(a.findViewById(R.id.listView), "Meranti Bond Income Fund"));
        assertEquals(5, warned());
        // Declining and pressing again gives the same count, so No added nothing.
        latestDialog().findViewById(R.id.btnNo).performClick();
        assertEquals(5, warned());
        assertEquals("['HLG01:0064FF','CRC05:009A58','TBB04:FFB400','MBI03:6046A4']", compared(confirmed()));

        // The selected funds list is the same after Back.
        open(a, R.id.btnRemove, FundComparisonSelectedFundFragment.class);
        // Three rows before going to the chart; after Back from it the count must match.
        assertEquals(3, rows());
        reopens(R.id.btnOK);
        back(FundComparisonSelectedFundFragment.class);
        assertEquals(3, rows());
        // Pressing OK again gives the same chart, so the round trip changed nothing.
        assertEquals("['HLG01:0064FF','CRC05:009A58','TBB04:FFB400','MBI03:6046A4']", compared(reopens(R.id.btnOK)));
    }

    @Test
    public void fundTabReloadedMidLoadBringsBackTheFundAndStopsPolling()
    {
        a = search(R.id.rbUT);
        // The short name contains a single quote; it is used as the page key and must appear
        // unchanged in the legend.
        FundCompareTest.abbreviate(a, "HLG01", "HL'GF");
        compareFund("Harbourline Growth Fund");
        // A date picked while the other field still shows "-" is refused with the unavailable-range message.
        a.findViewById(R.id.btnShowPeriod).performClick();
        latestDialog().findViewById(R.id.dialogDR).performClick();
        Dialog range = latestDialog();
        // Months here are zero-based, so this is 3 January 2022; the To field still shows "-".
        FundCompareTest.pickDate(range.findViewById(R.id.txtDateFrom), 2022, 0, 3);
        // The refusal comes as a separate AlertDialog; the range dialog stays open and is
        // cancelled next.
        assertEquals("Historical information is not available for this period.", String.valueOf(shadowOf((AlertDialog) latestDialog()).getMessage()));
        range.findViewById(R.id.btnDialogCancel).performClick();
        // Ten years picked before the 1-year value came in; the fund has no data for it.
        a.findViewById(R.id.btnShowPeriod).performClick();
        latestDialog().findViewById(R.id.dialog10Year).performClick();
        WebView w = a.findViewById(R.id.webView);
        Map<String, String> page = new HashMap<>();
        page.put("GetDateRangeObj", "30/05/2015,30/05/2025");
        page.put("HL'GF", "NA");
        // NA hides the only legend row before any 1-year value has arrived.
        drive(w, page, () -> a.findViewById(R.id.textview0).getVisibility() == View.GONE);

        a.findViewById(R.id.btnShowPeriod).performClick();
        latestDialog().findViewById(R.id.dialog1Year).performClick();
        page.put("GetDateRangeObj", "30/05/2024,30/05/2025");
        page.put("HL'GF", "9.85");
        drive(w, page, () -> text(a, R.id.textviewperc0).equals("9.85%"));
        // Switching back to one year restores the row with the quoted short name intact.
        assertEquals("HL'GF (Risk 5, VF 14.20(H)*) : ", text(a, R.id.textview0));
        // Once the value is shown, the WebView is no longer polled.
        assertFalse(FundCompareTest.stillPolling(w));
    }

    @Test
    public void prsFundTabAddsFromThePrsListUpToTenInAll()
    {
        a = search(R.id.rbPRS);
        // On the PRS list the opened fund also gets the first colour.
        assertEquals("['PRG06:0064FF']", compared(compareFund("Pelangi Retirement Growth Fund")));
        assertEquals("['PRG06:0064FF','PRM07:009A58']", compared(add("Pelangi Retirement Moderate Shariah Fund")));

        Set<String> keys = new HashSet<>(new AgentTokenPreferenceStore(a).GetFundCompareDisplaySet());
        // Eight keys, X3 to X10, bring the two compared funds to ten.
        for (int i = 3; i <= 10; i++)
            keys.add("X" + i + ":Extra Fund " + i + ":XF" + i + ":4:-: :Moderately High(4):PRS Growth");
        new AgentTokenPreferenceStore(a).SetFundCompareDisplaySet("DisplayList", keys);
        a.findViewById(R.id.btnAdd).performClick();
        Jobs.idleUntil(() -> shown(a) instanceof FundComparisonListPRSFragment && a.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE);
        // One PRS fund is left in the list once the compared funds are excluded.
        assertEquals(1, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
        // At ten funds the tap returns false, and the limit message is shown instead.
        assertFalse(tap(a.findViewById(R.id.listView), "Pelangi Retirement Conservative Fund"));
        assertEquals("You can only compare up to 10 funds.", dialogText(R.id.text));
    }

    @Test
    public void prsListKeepsSortAndCategoryAndAddsEachFundOnce()
    {
        a = search(R.id.rbPRS);
        compareFund("Pelangi Retirement Growth Fund");
        // This key stops before the risk category as well as the category name.
        storeWithoutCategory("X9:Extra Fund 9:XF9:4:-: ");
        open(a, R.id.btnAdd, FundComparisonListPRSFragment.class);

        // A switch keeps the chosen sort.
        a.findViewById(R.id.simpleSwitch).performClick();
        // The switch narrows the list to one row, and a second click brings back two in the sorted
        // order.
        Jobs.idleUntil(() -> rows() == 1);
        a.findViewById(R.id.simpleSwitch).performClick();
        Jobs.idleUntil(() -> rows() == 2);
        assertEquals("Pelangi Retirement Conservative Fund", rowText(a.findViewById(R.id.listView), 0, R.id.txtFundName));
        // An empty date sorts as the missing-date marker does, whatever the fund's return.
        FundCompareTest.datesAndSort(shown(a).getView(), "31/12/2024", "");
        assertEquals("[Pelangi Retirement Moderate Shariah Fund, Pelangi Retirement Conservative Fund]", FundCompareTest.names(a.findViewById(R.id.listView)).toString());

        // The first category picked after a search loads that category.
        ((SearchView) a.findViewById(R.id.searchView)).setQuery("moderate", true);
        Jobs.idleUntil(() -> rows() == 1);
        Spinner category = a.findViewById(R.id.SpinnerFundCategory);
        // Index 3 is PRS Conservative; pick is used so exactly one selection callback fires.
        assertEquals("PRS Conservative", category.getAdapter().getItem(3));
        pick(3);
        Jobs.idleUntil(() -> rowText(a.findViewById(R.id.listView), 0, R.id.txtFundName).equals("Pelangi Retirement Conservative Fund"));

        // A declined warning and a return from the chart add no fund twice.
        assertTrue(tap(a.findViewById(R.id.listView), "Pelangi Retirement Conservative Fund"));
        // Three: the opened fund, X9 and the ticked one.
        assertEquals(3, warned());
        latestDialog().findViewById(R.id.btnNo).performClick();
        assertEquals(3, warned());
        assertEquals("['PRG06:0064FF','PRC08:009A58']", compared(confirmed()));
        back(FundComparisonListPRSFragment.class);
        pick(1);
        // Category 1 has no funds here, so the no-record layout is shown.
        Jobs.idleUntil(() -> a.findViewById(R.id.layoutNoRecord).getVisibility() == View.VISIBLE);
        pick(2);
        Jobs.idleUntil(() -> rows() == 1 && rowText(a.findViewById(R.id.listView), 0, R.id.txtFundName).equals("Pelangi Retirement Moderate Shariah Fund"));
        assertTrue(tap(a.findViewById(R.id.listView), "Pelangi Retirement Moderate Shariah Fund"));
        assertEquals(4, warned());
        // PRM07 takes the third colour because two colours are already in use.
        assertEquals("['PRG06:0064FF','PRC08:009A58','PRM07:FFB400']", compared(confirmed()));
    }

    @Test
    public void coloursStayDistinctThroughAddRemoveAndReset()
    {
        a = search(R.id.rbUT);
        compareFund("Harbourline Growth Fund");
        // Three adds in one pass; colours asserts the four colours are distinct.
        colours(add("Cahaya Reserve Cash Fund", "Meranti Bond Income Fund", "Seri Amanah Equity Fund"));
        // Seven add and remove cycles of the same fund: five distinct colours while it is in, four
        // after it goes.
        for (int i = 0; i < 7; i++)
        {
            assertEquals(5, colours(add("Tanjung Bay Balanced Fund")).size());
            assertEquals(4, colours(remove("Tanjung Bay Balanced Fund")).size());
        }
        // Reset leaves only the opened fund's colour.
        assertEquals(1, colours(reopens(R.id.btnReset)).size());
        // After reset the next added fund again gets 009A58, the second colour, as on the first
        // add in the first test.
        assertEquals("009A58", colours(add("Seri Amanah Equity Fund")).get(1));
    }
}
