/*
 * Drives the fund-list screens and the investment simulator end to end under Robolectric, against
 * a server that Jobs.startServer starts once for the class. Each test signs in, builds
 * MainActivity, navigates, and then acts on views by id. After any action that may cause layout or
 * a server call, settle() waits until the progress overlay is gone before anything is read. rows()
 * turns fund rows into abbreviations and result rows into product names, so one helper checks both
 * the fund lists and the simulation results. Some tests repoint the stored web API base URL at a
 * web page to check that a non-JSON reply ends in a warning dialog, and two switch the default
 * locale to German and restore it in finally.
 */
package my.com.calledor.fundproduct.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.daldania.AgentTokenPreferenceStore;
import models.FundItem;
import models.FundItem2;
import models.InvestmentResult;
import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.helpers.GlobalVariable;
import my.com.calledor.ubizz.R;
import testsupport.Jobs;

@RunWith(RobolectricTestRunner.class)
public class InvestmentSimulatorTest
{
    /**
     * Set anew by openFundList and openSimulatorTab; idle() and current() read it, so neither may
     * run before one of those helpers.
     */
    private MainActivity activity;

    @BeforeClass
    public static void startServer()
    {
        Jobs.startServer();
        // a spinner then reports a selection once, from layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void realSpinnerOff()
    {
        // Cleared after the class so the real-spinner setting does not carry over into other test
        // classes run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Signs in, lets the home screen store the categories, then opens the drawer's Investment Simulator. */
    private View openFundList()
    {
        // Sign-in comes before the activity is built, so the home screen starts with that session.
        Jobs.signIn(RuntimeEnvironment.getApplication(), "agent02", "Secret#02");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions must hold: the fund categories are stored on the application and the
        // progress overlay is gone. Navigating earlier could open the list before its category
        // filters exist.
        Jobs.idleUntil(() -> ((GlobalVariable) activity.getApplication()).getFunds() != null && idle());
        activity.navigateTo(activity.getString(R.string.nav_menu_item_investment_simulator));
        return settle();
    }

    private boolean idle()
    {
        // Busy means the overlay is not GONE, so INVISIBLE also counts as busy.
        return activity.findViewById(R.id.progress_overlay).getVisibility() == View.GONE;
    }

    /** Lets layout and the server call run out; returns the current screen's view. */
    private View settle()
    {
        // The 200 ms wall-clock floor gives posted layout work time to run even when the overlay
        // is already gone, such as a spinner selection that loads a category only after layout.
        long end = System.currentTimeMillis() + 200;
        Jobs.idleUntil(() -> System.currentTimeMillis() > end && idle());
        // Returns the view of whichever fragment now sits in R.id.frame, which may be a new
        // screen, as after tapping a fund.
        return current().getView();
    }

    private Fragment current()
    {
        // Tests check this fragment's class to learn which screen an action led to.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static List<String> rows(View screen)
    {
        ListView list = screen.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        // Reads items from the adapter rather than from child views, so rows scrolled out of sight
        // are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            Object row = list.getAdapter().getItem(i);
            // Fund rows give their abbreviation, and every other item is cast to InvestmentResult
            // for its product name, so an item of any other type throws ClassCastException. A
            // simulated fund with Fixed Deposit added reads as [fund name, Fixed Deposit].
            out.add(row instanceof FundItem2 ? ((FundItem2) row).getFundAbbreviation() : ((InvestmentResult) row).getProduct());
        }
        return out;
    }

    private static String text(View screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text without key events or a focus change, though the field's text watchers still
     * see the new value.
     */
    private static void type(View screen, int id, String text)
    {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private View click(View screen, int id)
    {
        // performClick runs the listener synchronously, and settle then waits for any server call
        // the listener started.
        screen.findViewById(id).performClick();
        return settle();
    }

    private View search(View screen, String query)
    {
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery(query, true);
        return settle();
    }

    private View tapFund(View screen, String abbreviation)
    {
        ListView list = screen.findViewById(R.id.listView);
        // indexOf gives the position in the current adapter order, so the abbreviation must be
        // among the rows shown; otherwise position -1 is clicked.
        list.performItemClick(null, rows(screen).indexOf(abbreviation), 0);
        return settle();
    }

    /** From here on the fund API calls get a page of the stand-in's web site instead of data. */
    private static void apiAnswersAPage()
    {
        // Only requests built after this point use the new base, which is why tests call it
        // midway, after the first loads have succeeded.
        new AgentTokenPreferenceStore(RuntimeEnvironment.getApplication()).SetWebAPIURL("https://mobileapp.fundservice.example/UBissWeb/");
    }

    private static String warning()
    {
        // Reads the message of the most recent dialog; with no dialog shown, getLatestDialog
        // returns null and this throws.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void unitTrustListByCategoryAndName()
    {
        View screen = openFundList();
        assertTrue(current() instanceof InvestmentSimulatorFundUTFragment);
        assertEquals("Investment Simulator", text(activity.getWindow().getDecorView(), R.id.main_title));
        Spinner spinner = screen.findViewById(R.id.SpinnerFundCategory);
        // Five categories, with Bond third; the unfiltered list holds five funds in abbreviation
        // order.
        assertEquals(5, spinner.getCount());
        assertEquals("Bond", spinner.getItemAtPosition(2));
        assertEquals("[CRCF, HLGF, MBIF, SAEF, TBBF]", rows(screen).toString());
        assertEquals("1 Annualised returns are compounded yearly.", text(screen, R.id.txtNote2));
        assertEquals("2 Volatility factor and class are reviewed every month.", text(screen, R.id.txtNote3));
        assertEquals("3 Past performance is not an indication of future performance.", text(screen, R.id.txtNote4));

        // The note's info link opens a dialog, and its text is read from that dialog's own window
        // rather than from the screen.
        screen.findViewById(R.id.txtNote3Lipper).performClick();
        assertEquals("Returns are computed by the fund house from NAV to NAV with distributions reinvested.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtinfotext));

        screen = search(screen, "growth");
        // The search filters the loaded list, and only one fund matches "growth".
        assertEquals("[HLGF]", rows(screen).toString());

        // the first category picked after a search loads that category
        spinner.setSelection(2);
        screen = settle();
        assertEquals("[MBIF]", rows(screen).toString());
        // Loading the category also empties the search box, so the earlier query does not filter
        // the new list.
        assertEquals("", ((SearchView) screen.findViewById(R.id.searchView)).getQuery().toString());

        screen = search(screen, "no such fund");
        assertEquals("[]", rows(screen).toString());
        // An empty result shows the no-record layout, not just an empty list.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutNoRecord).getVisibility());
    }

    @Test
    public void aPageInsteadOfAFundListIsReported()
    {
        View screen = openFundList();
        // Repointed only after the list is open, so the first load succeeds and the next category
        // load gets a page.
        apiAnswersAPage();
        ((Spinner) screen.findViewById(R.id.SpinnerFundCategory)).setSelection(2);
        screen = settle();
        // The parse failure, whose message names JSONObject, is shown as a warning; the message is
        // also the assertion text, so a failure shows what the dialog said.
        assertTrue(warning(), warning().contains("JSONObject"));
        // The list is emptied rather than left showing the earlier category.
        assertEquals("[]", rows(screen).toString());

        ShadowDialog.getLatestDialog().dismiss();
        click(screen, R.id.prs_tab);
        assertTrue(current() instanceof InvestmentSimulatorFundPRSFragment);
        // The PRS tab loads its list through the same API, so it fails the same way and its own
        // warning stays showing.
        assertTrue(warning(), warning().contains("JSONObject"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchesSortAndColumnPagesKeepEachOther()
    {
        View screen = openFundList();
        ((Switch) screen.findViewById(R.id.nonShariahSwitch)).setChecked(true);
        // With only nonShariahSwitch on, three of the five funds remain.
        assertEquals("[CRCF, HLGF, MBIF]", rows(screen).toString());

        // a phone pages to the return columns with the filtered rows
        screen.findViewById(R.id.imageButton_next).performClick();
        // On a phone layout the next button swaps the risk columns for the return columns, both in
        // the header and in each row the adapter builds.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hdYearLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.hdRiskLayout).getVisibility());
        ListView list = screen.findViewById(R.id.listView);
        // Builds a row from the adapter to check that rows follow the header's column page.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt1y).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.txtRisk).getVisibility());
        assertEquals("[CRCF, HLGF, MBIF]", rows(screen).toString());

        // returns sort highest first, a second tap reverses
        screen.findViewById(R.id.hd1y).performClick();
        // The first tap on the 1-year header sorts by that return, highest first. It also sets the
        // right-hand compound drawable (index 2) as the sort mark.
        assertEquals("[HLGF, MBIF, CRCF]", rows(screen).toString());
        assertNotNull(((Button) screen.findViewById(R.id.hd1y)).getCompoundDrawables()[2]);
        screen.findViewById(R.id.hd1y).performClick();
        assertEquals("[CRCF, MBIF, HLGF]", rows(screen).toString());

        ((Switch) screen.findViewById(R.id.simpleSwitch)).setChecked(true);
        // With simpleSwitch also on, all five funds come back, still in ascending 1-year order.
        // With nonShariahSwitch then off, only the other two remain, so each switch adds its own
        // group of funds.
        assertEquals("[CRCF, TBBF, MBIF, SAEF, HLGF]", rows(screen).toString());
        ((Switch) screen.findViewById(R.id.nonShariahSwitch)).setChecked(false);
        assertEquals("[TBBF, SAEF]", rows(screen).toString());

        // an empty date sorts as the missing-date marker does, whatever the fund's return
        FundCompareTest.datesAndSort(screen, "31/12/2024", "");
        assertEquals("[SAEF, TBBF]", rows(screen).toString());
    }

    @Test
    public void prsFundOpensTheSimulatorUnderItsAbbreviation()
    {
        View screen = click(openFundList(), R.id.prs_tab);
        assertTrue(current() instanceof InvestmentSimulatorFundPRSFragment);
        assertEquals("PRS", text(activity.getWindow().getDecorView(), R.id.hidden_main_title));
        assertEquals(4, ((Spinner) screen.findViewById(R.id.SpinnerFundCategory)).getCount());
        // The PRS tab swaps in InvestmentSimulatorFundPRSFragment under the hidden title PRS, with
        // four categories and three funds.
        assertEquals("[PRCF, PRGF, PRMS]", rows(screen).toString());
        ((Switch) screen.findViewById(R.id.nonShariahSwitch)).setChecked(true);
        assertEquals("[PRCF, PRGF]", rows(screen).toString());
        ((Switch) screen.findViewById(R.id.nonShariahSwitch)).setChecked(false);
        FundCompareTest.datesAndSort(screen, "31/12/2024", "");
        // The same date-and-sort step as on the unit trust list orders the PRS funds PRGF, PRCF,
        // PRMS.
        assertEquals("[PRGF, PRCF, PRMS]", rows(screen).toString());

        screen = tapFund(screen, "PRMS");
        assertTrue(current() instanceof InvestmentSimulatorFragment);
        // A PRS fund opens the simulator with its own 3.00 sales charge, no money market
        // comparison, and General Investment Account as the deposit label.
        assertEquals("Pelangi Retirement Moderate Shariah Fund (PRMS)", text(screen, R.id.fundName));
        assertEquals("3.00", text(screen, R.id.txtsalescharge));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_money_market).getVisibility());
        assertEquals("General Investment Account", text(screen, R.id.txtFixedDeposit));
    }

    @Test
    public void prsCategoryPickedAfterASearchLoads()
    {
        View screen = click(openFundList(), R.id.prs_tab);
        screen = search(screen, "growth");
        assertEquals("[PRGF]", rows(screen).toString());
        ((Spinner) screen.findViewById(R.id.SpinnerFundCategory)).setSelection(2);
        // As on the unit trust list, the first category picked after a search loads that category,
        // so its single fund replaces the search result.
        screen = settle();
        assertEquals("[PRMS]", rows(screen).toString());
    }

    @Test
    public void simulateAUnitTrustFund()
    {
        View screen = tapFund(openFundList(), "HLGF");
        assertEquals("Harbourline Growth Fund (HLGF)", text(screen, R.id.fundName));
        assertEquals("5.50", text(screen, R.id.txtsalescharge));
        type(screen, R.id.txtsalescharge, "7");
        // Typing 7 into the sales charge does not stick, and the fund's 5.50 remains.
        assertEquals("5.50", text(screen, R.id.txtsalescharge));

        type(screen, R.id.txtperiodofinvestment, "10");
        type(screen, R.id.txtLumpSumAmount, "10000");
        // The lump sum is redisplayed with a thousands separator.
        assertEquals("10,000", text(screen, R.id.txtLumpSumAmount));
        ((Switch) screen.findViewById(R.id.simpleSwitch)).setChecked(true);
        type(screen, R.id.txtRegularInvestmentAmount, "100");
        screen.findViewById(R.id.selectFrequency).performClick();
        Dialog frequencies = ShadowDialog.getLatestDialog();
        // Picking Quarterly in the frequency dialog writes it to the label with a trailing arrow.
        frequencies.findViewById(R.id.dialogQuarterly).performClick();
        assertEquals("Quarterly >", text(screen, R.id.selectFrequency));

        screen = click(screen, R.id.footer_btnSimulator);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.resultFundSimulated).getVisibility());
        // Gross is the lump sum plus every regular payment: 10,000 + 100 × 4 quarters × 10 years =
        // 14,000.
        assertEquals("MYR 14,000.00", text(screen, R.id.resultFundSimulatedGross));
        // Cost takes the 5.50 % sales charge off the gross: 14,000 × 0.945 = 13,230.
        assertEquals("MYR 13,230.00", text(screen, R.id.resultFundSimulatedCost));
        String[] dates = text(screen, R.id.resultSimulateLabel).replace("Simulated Investment from ", "").split(" to ");
        // Label dates are dd/MM/yyyy, so substring(6) is the year, and the end year is the start
        // year plus the 10-year period.
        assertEquals(Integer.parseInt(dates[0].substring(6)) + 10, Integer.parseInt(dates[1].substring(6)));
        assertEquals("[Harbourline Growth Fund]", rows(screen).toString());

        screen.findViewById(R.id.imgFixedDeposit).performClick();
        screen.findViewById(R.id.imgMoneyMarket).performClick();
        // Each comparison icon appends its own row after the fund, in tapping order, and a second
        // tap removes only that row.
        assertEquals("[Harbourline Growth Fund, Fixed Deposit, Money Market]", rows(screen).toString());
        screen.findViewById(R.id.imgFixedDeposit).performClick();
        assertEquals("[Harbourline Growth Fund, Money Market]", rows(screen).toString());

        type(screen, R.id.txtsalescharge, "3");
        screen.findViewById(R.id.footer_btnReset).performClick();
        // Reset hides the result and empties the three input fields, and it restores the fund's
        // 5.50 even after a typed change.
        assertEquals(View.GONE, screen.findViewById(R.id.resultFundSimulated).getVisibility());
        assertEquals("", text(screen, R.id.txtperiodofinvestment) + text(screen, R.id.txtLumpSumAmount) + text(screen, R.id.txtRegularInvestmentAmount));
        assertEquals("5.50", text(screen, R.id.txtsalescharge));
    }

    @Test
    public void missingInputsAreRefusedAndAnEmptiedSalesChargeIsZero()
    {
        View screen = tapFund(openFundList(), "MBIF");
        screen = click(screen, R.id.footer_btnSimulator);
        // With nothing entered, simulate stops at the first missing input, the period, and shows
        // it in a warning.
        assertEquals("Please enter Period of Investment.", warning());

        type(screen, R.id.txtperiodofinvestment, "5");
        ((Switch) screen.findViewById(R.id.simpleSwitch)).setChecked(true);
        screen = click(screen, R.id.footer_btnSimulator);
        // Turning regular investing on makes the regular amount required as well, and no result is
        // shown while it is missing.
        assertEquals("Please enter Regular Investment Amount.", warning());
        assertEquals(View.GONE, screen.findViewById(R.id.resultFundSimulated).getVisibility());
        ((Switch) screen.findViewById(R.id.simpleSwitch)).setChecked(false);

        // emptied, then left by a touch elsewhere
        screen.findViewById(R.id.txtsalescharge).requestFocus();
        shadowOf(activity).setCurrentFocus(screen.findViewById(R.id.txtsalescharge)); // Robolectric keeps its own
        type(screen, R.id.txtsalescharge, "");
        // A touch at (1,1), outside the field, clears its focus, and the emptied field keeps its
        // empty text rather than being refilled.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("", text(screen, R.id.txtsalescharge));
        assertTrue(!screen.findViewById(R.id.txtsalescharge).hasFocus());

        type(screen, R.id.txtLumpSumAmount, "1000");
        screen = click(screen, R.id.footer_btnSimulator);
        // Simulating writes 0 into the empty sales charge, so nothing is taken and cost equals
        // gross at 1,000.
        assertEquals("0", text(screen, R.id.txtsalescharge));
        assertEquals("MYR 1,000.00", text(screen, R.id.resultFundSimulatedCost));
        assertEquals("MYR 1,000.00", text(screen, R.id.resultFundSimulatedGross));
    }

    /** Sends the key down and up as a device does: to the pre-IME stage first, then, if not taken, to the window. */
    private void key(int code)
    {
        // Each code is sent as a down event followed by an up event, the matching pair views
        // expect.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
        {
            KeyEvent event = new KeyEvent(action, code);
            // dispatchKeyEventPreIme returns true when a view took the key before the input
            // method; only otherwise does the activity dispatch it. This lets Back clear a focused
            // field first.
            if (!activity.getWindow().getDecorView().dispatchKeyEventPreIme(event))
                activity.dispatchKeyEvent(event);
        }
    }

    @Test
    public void hardwareKeysTypeAndBackLeavesTheSimulator()
    {
        View screen = tapFund(openFundList(), "HLGF");
        screen.findViewById(R.id.txtperiodofinvestment).requestFocus();
        key(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_5);
        // The digit keys reach the focused period field and type 15.
        assertEquals("15", text(screen, R.id.txtperiodofinvestment));

        key(KeyEvent.KEYCODE_BACK);
        assertTrue(!screen.findViewById(R.id.txtperiodofinvestment).hasFocus());
        settle();
        // A single Back takes focus from the field and, once settled, leaves the simulator for the
        // unit trust list.
        assertTrue(current() instanceof InvestmentSimulatorFundUTFragment);
    }

    @Test
    public void commaLocaleKeepsTheSalesChargeAndAPageInsteadOfAResultIsReported()
    {
        Locale before = Locale.getDefault();
        // The German locale formats decimals with a comma; the sales charge must still read 5.50
        // after focus moves in and out.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            View screen = tapFund(openFundList(), "HLGF");
            assertEquals("5.50", text(screen, R.id.txtsalescharge));
            screen.findViewById(R.id.txtsalescharge).requestFocus();
            screen.findViewById(R.id.txtperiodofinvestment).requestFocus();
            assertEquals("5.50", text(screen, R.id.txtsalescharge));
            type(screen, R.id.txtperiodofinvestment, "1");
            type(screen, R.id.txtLumpSumAmount, "1000");
            screen = click(screen, R.id.footer_btnSimulator);
            // One year of a 1,000 lump sum at a 5.50 % charge gives 1,000 × 0.945 = 945.
            assertEquals("MYR 945.00", text(screen, R.id.resultFundSimulatedCost));

            apiAnswersAPage();
            screen = click(screen, R.id.footer_btnSimulator);
            assertTrue(warning(), warning().contains("JSONObject"));
            // A page reply to the simulation call brings the JSONObject warning and hides the
            // earlier result.
            assertEquals(View.GONE, screen.findViewById(R.id.resultFundSimulated).getVisibility());
        }
        finally
        {
            // Restored in finally so that a failed assertion does not leave the German default for
            // later tests.
            Locale.setDefault(before);
        }
    }

    /** Drawer Fund, search, tap the fund in the list, then the overview's Simulator tab. */
    private View openSimulatorTab(String abbreviation)
    {
        Jobs.signIn(RuntimeEnvironment.getApplication(), "agent02", "Secret#02");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits only for the home screen; unlike openFundList, it does not wait for the stored
        // categories.
        settle();
        activity.navigateTo(activity.getString(R.string.nav_menu_item_fund_ut));
        // The search button fills the list with FundItem rows, which are matched by abbreviation
        // below.
        View screen = click(settle(), R.id.btnSearch);
        ListView list = screen.findViewById(R.id.listView);
        // The loop does not stop at a match, so every row with that abbreviation is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((FundItem) list.getAdapter().getItem(i)).getFundAbbr().equals(abbreviation))
                list.performItemClick(null, i, 0);
        screen = settle();
        assertTrue(current() instanceof FundOverviewFragment);
        // The overview's Simulator tab header opens the simulator for that fund.
        return click(screen, R.id.TabHeaderSimulator);
    }

    @Test
    public void simulatorTabSimulatesTheFundOfTheOverview()
    {
        View screen = openSimulatorTab("SAEF");
        assertTrue(current() instanceof FundSimulatorFragment);
        // The title joins the category with the fund's name and abbreviation.
        assertEquals("Equity - Seri Amanah Equity Fund (SAEF)", text(screen, R.id.titleFundName));
        // The chosen tab header shows a red background.
        assertEquals(ContextCompat.getColor(activity, R.color.colorRed),
                ((ColorDrawable) screen.findViewById(R.id.TabHeaderSimulator).getBackground()).getColor());
        assertEquals("5.00", text(screen, R.id.txtsalescharge));
        assertEquals("General Investment Account", text(screen, R.id.txtFixedDeposit));
        // Unlike the PRS simulator, this one shows the money market comparison.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_money_market).getVisibility());

        screen = click(screen, R.id.footer_btnSimulator);
        // Reads the same R.id.text that warning() reads, here through the dialog window's decor
        // view.
        assertEquals("Please enter Period of Investment.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text));

        ((TextView) screen.findViewById(R.id.txtperiodofinvestment)).setText("5");
        ((TextView) screen.findViewById(R.id.txtLumpSumAmount)).setText("2000");
        ((TextView) screen.findViewById(R.id.txtsalescharge)).setText("");
        screen = click(screen, R.id.footer_btnSimulator);
        assertEquals("MYR 2,000.00", text(screen, R.id.resultFundSimulatedCost));
        // An emptied sales charge counts as 0, so 2,000 in gives 2,000 for both cost and gross.
        assertEquals("MYR 2,000.00", text(screen, R.id.resultFundSimulatedGross));
        screen.findViewById(R.id.imgFixedDeposit).performClick();
        ListView results = screen.findViewById(R.id.listView);
        assertEquals(2, results.getAdapter().getCount());
        // Fixed deposit adds a second result row, named General Investment Account.
        assertEquals("General Investment Account", ((InvestmentResult) results.getAdapter().getItem(1)).getProduct());
    }

    @Test
    public void simulatorTabSendsTheLabelledFrequencyAndTheSalesChargeUnderACommaLocale()
    {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try
        {
            View screen = openSimulatorTab("SAEF");
            assertEquals("5.00", text(screen, R.id.txtsalescharge));
            type(screen, R.id.txtperiodofinvestment, "5");
            ((Switch) screen.findViewById(R.id.simpleSwitch)).setChecked(true);
            type(screen, R.id.txtRegularInvestmentAmount, "100");
            // the label's text equal to the choice but another String, as when it is given back after a restore
            ((TextView) screen.findViewById(R.id.selectFrequency)).setText(new StringBuilder("Quarterly >"));
            screen = click(screen, R.id.footer_btnSimulator);
            // Quarterly is recognised from the label's text: 100 × 4 × 5 years = 2,000 gross, with
            // no lump sum.
            assertEquals("MYR 2,000.00", text(screen, R.id.resultFundSimulatedGross));
            // Cost takes the 5.00 % charge, read correctly under the comma locale: 2,000 × 0.95 =
            // 1,900.
            assertEquals("MYR 1,900.00", text(screen, R.id.resultFundSimulatedCost));

            apiAnswersAPage();
            screen = click(screen, R.id.footer_btnSimulator);
            assertTrue(warning(), warning().contains("JSONObject"));
            assertEquals(View.GONE, screen.findViewById(R.id.resultFundSimulated).getVisibility());
            // A page reply to the next simulation brings the JSONObject warning, hides the result
            // and leaves the result list empty.
            assertEquals("[]", rows(screen).toString());
        }
        finally
        {
            // Restored in finally so that a failed assertion does not leave the German default for
            // later tests.
            Locale.setDefault(locale);
        }
    }
}
