/*
 * Robolectric tests of the fund search form and the analysis listing it opens. The class also
 * supplies the static helpers that FundDetailTest imports. openSearch signs in a test agent,
 * builds MainActivity, opens the unit trust drawer item and waits for the category spinner to
 * fill; search clicks a button and waits for the listing. Failure paths are driven by changing the
 * web API URL in AgentTokenPreferenceStore, either to a host whose request fails or to a web page.
 * Each then expects an error dialog and a progress overlay that is GONE. Background searches are
 * awaited by queuing a marker on AsyncTask.SERIAL_EXECUTOR behind them.
 */
package my.com.calledor.fundproduct.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.daldania.AgentTokenPreferenceStore;
import models.FundItem;
import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.ubizz.R;
import testsupport.Jobs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FundSearchTest
{
    @BeforeClass
    public static void startServer()
    {
        // Runs once before any test in the class, so every test shares what Jobs.startServer sets
        // up.
        Jobs.startServer();
    }

    /** Signs in, opens the drawer's fund item and waits for the filter lists. */
    static MainActivity openSearch()
    {
        // Signs in before the activity is built, so MainActivity starts with that agent's stored
        // session.
        Jobs.signIn(RuntimeEnvironment.getApplication(), "agent02", "Secret#02");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.navigateTo(a.getString(R.string.nav_menu_item_fund_ut));
        // The category spinner fills only after the filter lists arrive, so an empty list means
        // still loading.
        Jobs.idleUntil(() -> !categories(a).isEmpty());
        return a;
    }

    static void search(MainActivity a, int button)
    {
        a.findViewById(button).performClick();
        // Both conditions are needed: the fragment check alone could pass before its list view can
        // be found in the activity.
        Jobs.idleUntil(() -> screen(a) instanceof FundAnalyzeListingFragment && a.findViewById(R.id.listView) != null);
    }

    static Object screen(MainActivity a)
    {
        // The fragment currently in the R.id.frame container. It is returned as Object because
        // callers only test it with instanceof.
        return a.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    static String text(MainActivity a, int id)
    {
        // Throws if the view is missing or is not a TextView, so a wrong id fails the calling
        // test.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The fund category choices, or none while the spinner is not filled. */
    static List<String> categories(MainActivity a)
    {
        Spinner spinner = a.findViewById(R.id.SpinnerFundCat);
        // Returns an empty list rather than null, so polling lambdas can call isEmpty or contains
        // while the spinner or its adapter is still absent.
        return spinner == null || spinner.getAdapter() == null ? new ArrayList<>() : items(spinner.getAdapter());
    }

    static List<String> items(Adapter adapter)
    {
        List<String> out = new ArrayList<>();
        // Each entry's toString is taken, which for the spinners here is the shown label.
        for (int i = 0; i < adapter.getCount(); i++)
            out.add(adapter.getItem(i).toString());
        return out;
    }

    /** The text of one cell in every row of the listing. */
    static List<String> column(MainActivity a, int id)
    {
        ListView list = a.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        // getView with no view to reuse builds a fresh row for each position. So every row is
        // read, including those not on screen, and rows are read in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return out;
    }

    static View cell(MainActivity a, int id)
    {
        ListView list = a.findViewById(R.id.listView);
        // Reads the cell from the first row only, built fresh as in column.
        return list.getAdapter().getView(0, null, list).findViewById(id);
    }

    static void pick(MainActivity a, int spinner, int position)
    {
        // The two-argument form: Robolectric's one-argument shadow reports the pick without its view.
        ((Spinner) a.findViewById(spinner)).setSelection(position, false);
        // Runs the selection listener, which is posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void criteriaSearchSendsTheChosenFilters()
    {
        MainActivity a = openSearch();
        // Six risk choices: index 0 means no filter, and indexes 1 to 5 run from Low to High.
        assertEquals(Arrays.asList("All Risk Levels", "Low", "Low to Moderate", "Moderate", "Moderately High", "High"),
                items(((Spinner) a.findViewById(R.id.SpinnerRiskLevel)).getAdapter()));
        // Index 5 is "High", which leaves only "Equity" among the unit trust categories.
        pick(a, R.id.SpinnerRiskLevel, 5);
        assertEquals(Arrays.asList("All Categories", "Equity"), categories(a));

        // Switching to PRS reloads the filter lists, so the wait is for a PRS category.
        a.findViewById(R.id.rbPRS).performClick();
        Jobs.idleUntil(() -> categories(a).contains("PRS Growth"));
        assertEquals("PRS", text(a, R.id.hidden_main_title));
        // Index 4 is "Moderately High". Category index 1, the first after the "All" entry, turns
        // out to be "PRS Growth", as the filter text shows.
        pick(a, R.id.SpinnerRiskLevel, 4);
        pick(a, R.id.SpinnerFundCat, 1);
        ((SwitchCompat) a.findViewById(R.id.switchFreeInsurance)).setChecked(true);
        search(a, R.id.btnSearch);

        // The description names the type, risk, category and switch in that order, then the count,
        // with "fund" singular for 1.
        assertEquals("Filter: PRS, Moderately High, PRS Growth, Free Insurance (1 fund)", text(a, R.id.txtFilterDescription));
        assertEquals(Arrays.asList("PRGF"), column(a, R.id.txtFundAbbr));

        a.findViewById(R.id.btnLandAnotherFund).performClick();
        Jobs.idleUntil(() -> screen(a) instanceof FundSearchFragment && categories(a).contains("PRS Growth"));
        // Going back to the form keeps the PRS choice made before the search.
        assertTrue(((RadioButton) a.findViewById(R.id.rbPRS)).isChecked());
    }
    @Test
    public void nameSearchEncodesTheTextAndAnEmptyResultSaysSo()
    {
        MainActivity a = openSearch();
        ((SearchView) a.findViewById(R.id.FundSearchView)).setQuery("Seri Amanah", true);
        Jobs.idleUntil(() -> screen(a) instanceof FundAnalyzeListingFragment && a.findViewById(R.id.listView) != null);
        Spanned description = (Spanned) ((TextView) a.findViewById(R.id.txtFilterDescription)).getText();
        assertEquals("Fund name or abbreviation: Seri Amanah (1 fund)", description.toString());
        // "Fund name or abbreviation: " is 27 characters, so spans are sought from where the query
        // starts. The one colour span found runs to the end, covering the query and count.
        ForegroundColorSpan[] spans = description.getSpans(27, description.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(description.length(), description.getSpanEnd(spans[0]));
        assertEquals(Arrays.asList("SAEF"), column(a, R.id.txtFundAbbr));

        a.onBackPressed();
        Jobs.idleUntil(() -> screen(a) instanceof FundSearchFragment && !categories(a).isEmpty());
        ((SearchView) a.findViewById(R.id.FundSearchView)).setQuery("Gold & Silver", false);
        search(a, R.id.btnSearchByText);
        // The ampersand comes back as typed, the count reads "0 funds" in the plural, and the
        // no-record layout is shown.
        assertEquals("Fund name or abbreviation: Gold & Silver (0 funds)", text(a, R.id.txtFilterDescription));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoRecord).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progress_overlay).getVisibility());
    }

    @Test
    public void aFailedSearchSaysWhyAndResetClearsTheForm()
    {
        MainActivity a = openSearch();
        AgentTokenPreferenceStore prefs = new AgentTokenPreferenceStore(a);
        // The working URL is kept so it can be restored after the failures below.
        String api = prefs.GetWebAPIURL();
        prefs.SetWebAPIURL("https://offline.fundservice.example/FPMobileWebAPI/api/");
        a.findViewById(R.id.btnSearch).performClick();
        Jobs.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The connection error's text names the host it could not reach.
        assertTrue(((TextView) error.findViewById(R.id.text)).getText().toString().contains("offline.fundservice.example"));
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.progress_overlay).getVisibility());

        // A reply that is not the fund list (here a web page).
        prefs.SetWebAPIURL("https://mobileapp.fundservice.example/UBissWeb/");
        a.findViewById(R.id.btnSearch).performClick();
        // getLatestAlertDialog still returns the first dialog, so the wait is for a newer one.
        Jobs.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != error);
        AlertDialog unreadable = ShadowAlertDialog.getLatestAlertDialog();
        // A web page cannot be read as the expected JSON object, and the message says so.
        assertTrue(((TextView) unreadable.findViewById(R.id.text)).getText().toString().contains("JSONObject"));
        assertEquals(View.GONE, a.findViewById(R.id.progress_overlay).getVisibility());
        unreadable.dismiss();
        prefs.SetWebAPIURL(api);

        a.findViewById(R.id.rbPRS).performClick();
        Jobs.idleUntil(() -> categories(a).contains("PRS Growth"));
        pick(a, R.id.SpinnerRiskLevel, 3);
        ((SearchView) a.findViewById(R.id.FundSearchView)).setQuery("Pelangi", false);
        for (int id : new int[]{R.id.switchShariah, R.id.switchNonShariah, R.id.switchEPF, R.id.switchFreeInsurance})
            ((SwitchCompat) a.findViewById(id)).setChecked(true);
        // Reset must clear the type, query, risk and switches. It reloads the unit trust lists,
        // hence the wait for "Equity".
        a.findViewById(R.id.btnReset).performClick();
        Jobs.idleUntil(() -> categories(a).contains("Equity"));
        assertEquals("UnitTrust", text(a, R.id.hidden_main_title));
        assertEquals("", ((SearchView) a.findViewById(R.id.FundSearchView)).getQuery().toString());
        assertEquals(0, ((Spinner) a.findViewById(R.id.SpinnerRiskLevel)).getSelectedItemPosition());
        search(a, R.id.btnSearch);
        // With every filter cleared, the search sends only the type and finds all 5 funds.
        assertEquals("Filter: Unit Trust (5 funds)", text(a, R.id.txtFilterDescription));
    }

    @Test
    public void aFailedOrUnreadableFilterLoadSaysSoAndFreesTheScreen()
    {
        Jobs.signIn(RuntimeEnvironment.getApplication(), "agent02", "Secret#02");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AgentTokenPreferenceStore prefs = new AgentTokenPreferenceStore(a);
        // Set before navigating, so the first filter load is the one that fails.
        prefs.SetWebAPIURL("https://offline.fundservice.example/FPMobileWebAPI/api/");
        a.navigateTo(a.getString(R.string.nav_menu_item_fund_ut));
        Jobs.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) failed.findViewById(R.id.text)).getText().toString().contains("offline.fundservice.example"));
        assertEquals(View.GONE, a.findViewById(R.id.progress_overlay).getVisibility());
        failed.dismiss();
        a.findViewById(R.id.btnSearch).performClick();
        a.findViewById(R.id.btnSearchByText).performClick();
        // With no filter lists loaded, the search form is still current right after both search
        // buttons are clicked.
        assertTrue(screen(a) instanceof FundSearchFragment);

        // A reply that is not the filter lists (here a web page).
        prefs.SetWebAPIURL("https://mobileapp.fundservice.example/UBissWeb/");
        a.findViewById(R.id.rbPRS).performClick();
        Jobs.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != failed);
        AlertDialog unreadable = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be showing, not merely created, for the unreadable reply.
        assertTrue(unreadable.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.progress_overlay).getVisibility());
        unreadable.dismiss();

        // A reload that fails after a good one leaves the Unit Trust lists on screen: no search runs from them.
        prefs.SetWebAPIURL("https://mobileapp.fundservice.example/FPMobileWebAPI/api/");
        a.findViewById(R.id.rbUT).performClick();
        Jobs.idleUntil(() -> categories(a).contains("Equity"));
        prefs.SetWebAPIURL("https://mobileapp.fundservice.example/UBissWeb/");
        a.findViewById(R.id.rbPRS).performClick();
        Jobs.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != unreadable);
        prefs.SetWebAPIURL("https://mobileapp.fundservice.example/FPMobileWebAPI/api/");
        a.findViewById(R.id.btnSearch).performClick();
        AtomicBoolean searched = new AtomicBoolean();
        // AsyncTasks run one at a time on this executor, so the marker runs only after any search
        // started by the click has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> searched.set(true));
        Jobs.idleUntil(searched::get);
        // Runs anything the finished search posted back, before the screen is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen(a) instanceof FundSearchFragment);
    }

    @Test
    public void leavingWhileASearchRunsDropsItsReply()
    {
        MainActivity a = openSearch();
        a.findViewById(R.id.btnSearch).performClick();
        // Back is pressed while the search is still waiting for its reply.
        a.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // AsyncTasks run one at a time, so this runs once the search has had its reply.
        AtomicBoolean searched = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> searched.set(true));
        Jobs.idleUntil(searched::get);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The late reply does not open the listing over the main screen, and the overlay it showed
        // is gone.
        assertTrue(screen(a) instanceof MainFragment);
        assertEquals(View.GONE, a.findViewById(R.id.progress_overlay).getVisibility());
    }

    @Test
    public void analysisListShowsTheFundsAndSortsByColumn()
    {
        MainActivity a = openSearch();
        search(a, R.id.btnSearch);
        Spanned description = (Spanned) ((TextView) a.findViewById(R.id.txtFilterDescription)).getText();
        ForegroundColorSpan[] spans = description.getSpans(0, description.length(), ForegroundColorSpan.class);
        assertEquals("Filter: Unit Trust (5 funds)", description.toString());
        assertEquals(1, spans.length);
        // "Filter:" is 7 characters, so here only the label is coloured, unlike the name search,
        // where the query is.
        assertEquals(7, description.getSpanEnd(spans[0]));
        // Default order is by 10-year return, highest first, with the fund that has no 10-year
        // figure ("-") last.
        assertEquals(Arrays.asList("HLGF", "SAEF", "MBIF", "CRCF", "TBBF"), column(a, R.id.txtFundAbbr));
        assertEquals(Arrays.asList("5", "4", "2", "1", "3"), column(a, R.id.txtRisk));
        assertEquals(Arrays.asList("14.20", "11.60", "2.10", "0.30", "7.80"), column(a, R.id.txtVolatility));
        // The volatility class is shown in its own cell beside the number.
        assertEquals("(H)", column(a, R.id.txtVolatilityText).get(0));
        assertEquals("30/05/2025", column(a, R.id.txtPerformanceDate).get(4));
        assertEquals(Arrays.asList("5.75", "4.90", "4.60", "3.05", "-"), column(a, R.id.txt10y));
        assertEquals("9.85 4.12 6.30", String.join(" ", column(a, R.id.txt1y).get(0), column(a, R.id.txt3y).get(0), column(a, R.id.txt5y).get(0)));
        assertEquals("1 Performance figures are as at the performance date shown.", text(a, R.id.txtNote2));
        assertEquals("3 Volatility factor and class are reviewed every month.", text(a, R.id.txtNote4));

        a.findViewById(R.id.txtNote3Lipper).performClick();
        Dialog lipper = ShadowDialog.getLatestDialog();
        assertEquals("Returns are computed by the fund house from NAV to NAV with distributions reinvested.",
                ((TextView) lipper.findViewById(R.id.txtinfotext)).getText().toString());
        lipper.dismiss();

        a.findViewById(R.id.hdRisk).performClick();
        // Risk levels run 1 to 5 in this order. The second click on the same header reverses the
        // order.
        assertEquals(Arrays.asList("CRCF", "MBIF", "TBBF", "SAEF", "HLGF"), column(a, R.id.txtFundAbbr));
        a.findViewById(R.id.hdRisk).performClick();
        assertEquals(Arrays.asList("HLGF", "SAEF", "TBBF", "MBIF", "CRCF"), column(a, R.id.txtFundAbbr));
        a.findViewById(R.id.hd1y).performClick();
        assertEquals(Arrays.asList("HLGF", "SAEF", "MBIF", "TBBF", "CRCF"), column(a, R.id.txtFundAbbr));

        // A missing date read back from saved state is its own copy of the "null" marker; it sorts as the oldest.
        ListView list = a.findViewById(R.id.listView);
        ((FundItem) list.getAdapter().getItem(0)).setPerformanceDate(new String("null"));
        a.findViewById(R.id.hdPerformanceDate).performClick();
        // HLGF holds the marker. It comes first on this click and last on the next, so the marker
        // counts as the oldest date in both directions.
        assertEquals(Arrays.asList("HLGF", "SAEF", "MBIF", "TBBF", "CRCF"), column(a, R.id.txtFundAbbr));
        a.findViewById(R.id.hdPerformanceDate).performClick();
        assertEquals(Arrays.asList("SAEF", "MBIF", "TBBF", "CRCF", "HLGF"), column(a, R.id.txtFundAbbr));
        // An empty date sorts as the marker does, whatever the fund's return.
        ((FundItem) list.getAdapter().getItem(0)).setPerformanceDate("");
        ((FundItem) list.getAdapter().getItem(3)).setPerformanceDate("31/12/2024");
        a.findViewById(R.id.hdPerformanceDate).performClick();
        assertEquals(Arrays.asList("SAEF", "HLGF", "CRCF", "MBIF", "TBBF"), column(a, R.id.txtFundAbbr));
    }

    @Test
    public void topFundsColumnPagesAndShowMore()
    {
        MainActivity a = openSearch();
        search(a, R.id.btnSearch);
        Spinner top = a.findViewById(R.id.SpinnerTopFundAge);
        assertEquals("Top 3 by 1-Year Return", top.getAdapter().getItem(1));
        // Choosing the top-3 entry cuts the listing to three funds; choosing index 0 again
        // restores all five.
        pick(a, R.id.SpinnerTopFundAge, 1);
        assertEquals(Arrays.asList("MBIF", "SAEF", "HLGF"), column(a, R.id.txtFundAbbr));
        pick(a, R.id.SpinnerTopFundAge, 0);
        assertEquals(5, column(a, R.id.txtFundAbbr).size());

        // The first page of columns shows risk and hides the return columns, in both the header
        // and each row.
        assertEquals(View.GONE, a.findViewById(R.id.hdYearLayout).getVisibility());
        assertEquals(View.GONE, cell(a, R.id.txt1y).getVisibility());
        a.findViewById(R.id.imageButton_next).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.hdYearLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.hdRiskLayout).getVisibility());
        assertEquals(View.VISIBLE, cell(a, R.id.txt1y).getVisibility());
        assertEquals(View.GONE, cell(a, R.id.txtRisk).getVisibility());
        ListView list = a.findViewById(R.id.listView);
        long t = SystemClock.uptimeMillis();
        // A mostly horizontal drag from x 300 to x 40 over 40 ms, with y moving only 5 pixels. It
        // is read as a swipe and turns back to the risk page that the next button had left.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, 52, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 40, 55, 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.hdRiskLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.hdYearLayout).getVisibility());
        assertEquals(View.VISIBLE, cell(a, R.id.txtRisk).getVisibility());

        // Runs pending layout work, after which Show more is offered.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnShowmore).getVisibility());
        a.findViewById(R.id.btnShowmore).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After Show more, the last row (position 4 of five) is visible and the button turns
        // INVISIBLE, keeping its space.
        assertEquals(4, a.<ListView>findViewById(R.id.listView).getLastVisiblePosition());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btnShowmore).getVisibility());
    }
}
