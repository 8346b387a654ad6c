/*
 * Exercises the drawdown calculator opened from the drawer's Financial Calculator. It has three
 * screens: by years, by annual amount and principal intact, each a fragment placed in
 * MainActivity's frame. Each test signs in, waits for the home screen's load to hide the progress
 * overlay, navigates, then types into fields one key at a time, presses buttons and runs the main
 * looper. Results are read from whichever fragment is in the frame at that moment. A missing input
 * shows an alert that warning() reads and dismisses; a result appears in the DrawdownResult panel,
 * which simulate() waits to see.
 */
package my.com.calledor.fundproduct.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.daldania.AgentTokenPreferenceStore;
import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.ubizz.R;
import testsupport.Jobs;

@RunWith(RobolectricTestRunner.class)
public class DrawdownSimulatorTest
{
    /**
     * Rebuilt for each test in openCalculator.
     */
    private MainActivity activity;

    @BeforeClass
    public static void startServer()
    {
        Jobs.startServer();
    }

    /** Signs in and opens the drawer's Financial Calculator. */
    @Before
    public void openCalculator()
    {
        Jobs.signIn(RuntimeEnvironment.getApplication(), "agent02", "Secret#02");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Navigation waits until the home screen's own load has hidden the progress overlay.
        Jobs.idleUntil(() -> activity.findViewById(R.id.progress_overlay).getVisibility() == View.GONE);
        activity.navigateTo(activity.getString(R.string.nav_menu_item_financial_calculator));
        shadowOf(Looper.getMainLooper()).idle();
        // The calculator opens on the by-year screen.
        assertTrue(screen() instanceof DrawdownSimulatorLiqByYearFragment);
    }

    private Fragment screen()
    {
        // The fragment is looked up on each call because switching screens replaces the fragment
        // in the frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private View find(int id)
    {
        return screen().getView().findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) find(id)).getText().toString();
    }

    /** Types one key at a time, so the field's watcher formats as it would on a device. */
    private void type(int id, String keys)
    {
        // Each append fires the field's watcher, so "250000" ends as "250,000", and input past the
        // limit is cut as it is typed: "1500" ends as "999".
        for (char c : keys.toCharArray())
            ((EditText) find(id)).append(String.valueOf(c));
    }

    private void click(int id)
    {
        find(id).performClick();
        // Work that the click posts to the main looper runs before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void simulate()
    {
        click(R.id.btnSimulate);
        // The result panel becomes visible only after the simulation's reply has been handled,
        // which happens after the click returns.
        Jobs.idleUntil(() -> find(R.id.DrawdownResult).getVisibility() == View.VISIBLE);
    }

    private String warning()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(R.id.text)).getText().toString();
        // Dismissing the dialog means a later isShowing check passes only for a new dialog, not
        // for one left over.
        dialog.dismiss();
        return message;
    }

    private void typeShared()
    {
        // Fund, return and inflation fields; both reducing-principal screens keep their values
        // between them.
        type(R.id.txtAvailableFund, "250000");
        type(R.id.txtRateReturn, "5.5");
        type(R.id.txtInflationRate, "2");
    }

    @Test
    public void byYearShowsTheAnnualDrawdownAndResetClears()
    {
        typeShared();
        type(R.id.txtNoOfYears, "20");
        assertEquals("250,000", text(R.id.txtAvailableFund));
        simulate();
        // 250,000 at 5.5% return and 2% inflation over 20 years gives 17,481.22 a year.
        assertEquals("17,481.22", text(R.id.txtresultSimulate));

        click(R.id.btnReset);
        // The four texts joined give an empty string only if every field is empty.
        assertEquals("", text(R.id.txtAvailableFund) + text(R.id.txtRateReturn) + text(R.id.txtInflationRate) + text(R.id.txtNoOfYears));
        // Reset puts the result back to 0.00 and hides the result panel.
        assertEquals("0.00", text(R.id.txtresultSimulate));
        assertEquals(View.GONE, find(R.id.DrawdownResult).getVisibility());
    }

    @Test
    public void missingFieldsAreNamedInOrderAndInputsAreClamped()
    {
        // Each press names the first missing field in field order; inflation rate is never named,
        // so this screen does not require it.
        click(R.id.btnSimulate);
        assertEquals("Please enter Available Funds.", warning());
        type(R.id.txtAvailableFund, "1234567.891");
        // Amounts keep two decimals, so 1234567.891 shows as 1,234,567.89.
        assertEquals("1,234,567.89", text(R.id.txtAvailableFund));
        click(R.id.btnSimulate);
        assertEquals("Please enter Rate of Return on Available Funds.", warning());
        type(R.id.txtRateReturn, "1000");
        // The rate is capped at 999.99 and the years at 999.
        assertEquals("999.99", text(R.id.txtRateReturn));
        click(R.id.btnSimulate);
        assertEquals("Please enter Years to drawdown.", warning());
        type(R.id.txtNoOfYears, "1500");
        assertEquals("999", text(R.id.txtNoOfYears));
    }

    @Test
    public void byAnnualAmountShowsYearsOrPerpetuity()
    {
        typeShared();
        click(R.id.rbByAnnualAmount);
        // The radio button swaps in the annual-amount fragment, and the shared inputs carry over.
        assertTrue(screen() instanceof DrawdownSimulatorLiqByAnnAmtFragment);
        assertEquals("250,000 5.5 2", text(R.id.txtAvailableFund) + " " + text(R.id.txtRateReturn) + " " + text(R.id.txtInflationRate));
        click(R.id.btnSimulate);
        assertEquals("Please enter Amount to drawdown anually.", warning());

        type(R.id.txtPayment, "20000");
        simulate();
        // 20,000 a year from the same fund lasts 16.6 years, so the perpetuity line stays hidden.
        assertEquals("16.6", text(R.id.txtresultSimulate));
        assertEquals(View.GONE, find(R.id.txtResultPerpetuity).getVisibility());

        ((EditText) find(R.id.txtPayment)).setText("");
        type(R.id.txtPayment, "8000");
        simulate();
        // 8,000 a year is below the 8,578.43 that the same inputs give on the principal-intact
        // screen, so the fund never runs out and the perpetuity line replaces the years figure.
        assertEquals(View.VISIBLE, find(R.id.txtResultPerpetuity).getVisibility());
        assertEquals(View.GONE, find(R.id.txtresultSimulate).getVisibility());
    }

    @Test
    public void principalIntactShowsTheAmountColoured()
    {
        click(R.id.TabHeaderPrincipalIntact);
        assertTrue(screen() instanceof DrawdownSimulatorPreFragment);
        typeShared();
        simulate();
        CharSequence shown = ((TextView) find(R.id.txtresultSimulate)).getText();
        // 250,000 × (1.055 / 1.02 − 1) = 8,578.43, the return above inflation on the whole fund.
        assertEquals("Your annual drawdown amount in retirement is MYR8,578.43.\nYour principal amount will remain intact in perpetuity.", shown.toString());
        Spanned spanned = (Spanned) shown;
        // The first colour span must cover exactly the currency amount and use the app's drawdown
        // colour.
        ForegroundColorSpan colour = spanned.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        assertEquals("MYR8,578.43", shown.subSequence(spanned.getSpanStart(colour), spanned.getSpanEnd(colour)).toString());
        assertEquals(ContextCompat.getColor(activity, R.color.colordrawdownamt), colour.getForegroundColor());
    }

    /** Simulates with the fund API pointed at the stand-in's web pages, so a page answers; returns the dialog's text. */
    private String simulateAgainstAnErrorPage()
    {
        // The API base stays changed for the rest of the test, so every later simulation in it
        // also gets the web page instead of a result.
        new AgentTokenPreferenceStore(RuntimeEnvironment.getApplication()).SetWebAPIURL("https://mobileapp.fundservice.example/UBissWeb/");
        click(R.id.btnSimulate);
        // Waiting is on the overlay, not the result panel, because no result arrives.
        Jobs.idleUntil(() -> activity.findViewById(R.id.progress_overlay).getVisibility() == View.GONE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must also be showing; earlier ones were dismissed by warning(), so a
        // leftover dialog fails this check.
        assertTrue(dialog != null && dialog.isShowing());
        return warning();
    }

    @Test
    public void aBodyThatIsNotTheResultShowsAnErrorAndNoResult()
    {
        typeShared();
        type(R.id.txtNoOfYears, "20");
        simulate();
        // The parse error names JSONObject, and the panel that the earlier good simulation showed
        // is hidden again.
        assertTrue(simulateAgainstAnErrorPage().contains("JSONObject"));
        assertEquals(View.GONE, find(R.id.DrawdownResult).getVisibility());

        click(R.id.rbByAnnualAmount);
        type(R.id.txtPayment, "20000");
        assertTrue(simulateAgainstAnErrorPage().contains("JSONObject"));
        assertEquals(View.GONE, find(R.id.DrawdownResult).getVisibility());

        // The principal-intact screen keeps its own fields, so rate and fund are typed again here.
        click(R.id.TabHeaderPrincipalIntact);
        type(R.id.txtRateReturn, "4");
        type(R.id.txtAvailableFund, "500000");
        assertTrue(simulateAgainstAnErrorPage().contains("JSONObject"));
        assertEquals(View.GONE, find(R.id.DrawdownResult).getVisibility());
    }

    @Test
    public void switchingKeepsInputsAndEachScreensLastResult()
    {
        typeShared();
        type(R.id.txtNoOfYears, "20");
        simulate();
        click(R.id.TabHeaderPrincipalIntact);
        // Principal intact starts with empty fields; its inputs are separate from those of the
        // reducing-principal screens.
        assertEquals("", text(R.id.txtAvailableFund));
        type(R.id.txtAvailableFund, "100000");
        type(R.id.txtRateReturn, "4");
        simulate();

        click(R.id.TabHeaderReducingPrincipal);
        // Going back restores the reducing-principal inputs together with that screen's last
        // result.
        assertEquals("250,000 5.5 2 20", text(R.id.txtAvailableFund) + " " + text(R.id.txtRateReturn) + " " + text(R.id.txtInflationRate) + " " + text(R.id.txtNoOfYears));
        assertEquals(View.VISIBLE, find(R.id.DrawdownResult).getVisibility());
        assertEquals("17,481.22", text(R.id.txtresultSimulate));

        click(R.id.rbByAnnualAmount);
        type(R.id.txtPayment, "8000");
        simulate();
        // Swapping back to by-year keeps its years but shows no result, while by-annual-amount
        // comes back with its perpetuity result.
        click(R.id.rbByYear);
        assertEquals("20", text(R.id.txtNoOfYears));
        assertEquals(View.GONE, find(R.id.DrawdownResult).getVisibility());
        click(R.id.rbByAnnualAmount);
        assertEquals("8,000", text(R.id.txtPayment));
        assertEquals(View.VISIBLE, find(R.id.txtResultPerpetuity).getVisibility());
        assertEquals(View.GONE, find(R.id.txtresultSimulate).getVisibility());

        click(R.id.TabHeaderPrincipalIntact);
        assertEquals("100,000 4", text(R.id.txtAvailableFund) + " " + text(R.id.txtRateReturn));
        assertEquals(View.VISIBLE, find(R.id.DrawdownResult).getVisibility());
        // 100,000 at 4% with no inflation entered gives exactly the 4% return, 4,000.00 a year.
        assertTrue(text(R.id.txtresultSimulate).startsWith("Your annual drawdown amount in retirement is MYR4,000.00."));
    }
}
