/*
 * Signs in against the local test server, then drives the main screen under Robolectric by tapping
 * drawer rows, dialog buttons, the back key and the home button. After each step it checks which
 * fragment fills the frame and how deep the back stack is. Static helpers sign in, launch, wait
 * for the progress overlay to hide, tap rows and dialog buttons, and read dialog text. The last
 * tests cover the glossary, the terms text, an expired token and an unreachable server.
 */
package my.com.calledor.fundproduct.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.api.TokenStore;
import app.daldania.AgentTokenPreferenceStore;
import my.com.calledor.fundproduct.fragments.DrawdownSimulatorLiqByYearFragment;
import my.com.calledor.fundproduct.fragments.FundSearchFragment;
import my.com.calledor.fundproduct.fragments.GlossaryFragment;
import my.com.calledor.fundproduct.fragments.InvestmentSimulatorFundUTFragment;
import my.com.calledor.fundproduct.fragments.LicenseFragment;
import my.com.calledor.fundproduct.fragments.MainFragment;
import my.com.calledor.ubizz.R;
import testsupport.Jobs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @BeforeClass
    public static void startServer()
    {
        Jobs.startServer();
    }

    /** Signs agent02 in and starts the main screen, waiting until its first load is done. */
    public static MainActivity startMain()
    {
        // Signs in before the activity is built, so the screen opens with a session already
        // stored.
        Jobs.signIn(RuntimeEnvironment.getApplication(), "agent02", "Secret#02");
        return launch();
    }

    private static MainActivity launch()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(activity);
        return activity;
    }

    public static void idle(MainActivity activity)
    {
        // The progress overlay being gone is the sign that the screen's current load has ended.
        Jobs.idleUntil(() -> activity.findViewById(R.id.progress_overlay).getVisibility() == View.GONE);
    }

    /** Taps the drawer row at the position as the user would. */
    public static void tapDrawerItem(MainActivity activity, int position)
    {
        ExpandableListView list = activity.findViewById(R.id.navigationmenu);
        // Builds the group row from the adapter and clicks it through the list, the same path a
        // real tap takes, rather than calling the click handler directly.
        View row = list.getExpandableListAdapter().getGroupView(position, false, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Jobs.idleUntil(() -> true);
    }

    public static Fragment screen(MainActivity activity)
    {
        // The fragment in the frame container is the screen currently shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Taps the latest dialog's button that has the label. */
    public static void tap(String label)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the positive and negative buttons are checked; if neither has the label, nothing is
        // clicked.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
            if (dialog.getButton(which).getText().toString().equals(label))
                dialog.getButton(which).performClick();
        Jobs.idleUntil(() -> true);
    }

    public static String dialogText()
    {
        // Reads the message view of the latest dialog, which the tests use to see fault texts.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void drawerListsItemsOpensScreensAndBackReturns()
    {
        MainActivity activity = startMain();
        activity.findViewById(R.id.toolbar_menu_icon).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // what the next drawn frame does: settles the drawer's slide
        Jobs.idleUntil(() -> drawer.isDrawerOpen(GravityCompat.START));

        ExpandableListView list = activity.findViewById(R.id.navigationmenu);
        // The seven drawer rows and their icons in order; later taps address rows by these
        // positions, for example 4 for Glossary and 6 for Logout.
        String[] titles = {"Portfolio Builder", "Fund Analysis", "Investment Simulator", "Financial Calculator", "Glossary", "Terms & Conditions", "Logout"};
        int[] icons = {R.drawable.portfolio_builder, R.drawable.fund_analysis, R.drawable.investment_simulate, R.drawable.financial,
                R.drawable.menu_icon_glossary, R.drawable.menu_icon_agreement, R.drawable.menu_icon_logout};
        assertEquals(7, list.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < 7; i++)
        {
            View row = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.txtMainMenu)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.imgMainMenu)).getDrawable()).getCreatedFromResId());
        }

        // Rows 1 to 3 each push a screen, so the back stack grows to 1, 2 and 3 as the loop goes.
        Class<?>[] screens = {FundSearchFragment.class, InvestmentSimulatorFundUTFragment.class, DrawdownSimulatorLiqByYearFragment.class};
        for (int i = 0; i < 3; i++)
        {
            tapDrawerItem(activity, i + 1);
            idle(activity);
            assertEquals(screens[i], screen(activity).getClass());
            assertEquals(i + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
        }
        // Back and the toolbar back item each pop one screen: from the by-year simulator to the
        // unit trust simulator, then to fund search, then to the main screen with an empty stack.
        activity.onBackPressed();
        Jobs.idleUntil(() -> true);
        assertEquals(InvestmentSimulatorFundUTFragment.class, screen(activity).getClass());
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        Jobs.idleUntil(() -> true);
        assertEquals(FundSearchFragment.class, screen(activity).getClass());
        activity.onBackPressed();
        Jobs.idleUntil(() -> true);
        assertEquals(MainFragment.class, screen(activity).getClass());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Row 6 is Logout, which starts the logout screen and finishes this one.
        tapDrawerItem(activity, 6);
        assertEquals(LogoutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingPortfolioByBackThenDrawerHomeAndBackKeepOneScreen()
    {
        MainActivity activity = startMain();
        // Opens fund search, then the portfolio page from the drawer, and reports its landing page
        // as loaded before going back.
        tapDrawerItem(activity, 1);
        idle(activity);
        tapDrawerItem(activity, 0);
        idle(activity);
        WebView page = screen(activity).getView().findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://mobileapp.fundservice.example/UBissWeb/Landing/PortfolioFundSuggested");
        activity.onBackPressed();
        idle(activity);
        // From fund search, the glossary is opened and closed by back, and home then shows the
        // main screen.
        tapDrawerItem(activity, 4);
        idle(activity);
        assertEquals(GlossaryFragment.class, screen(activity).getClass());
        activity.onBackPressed();
        Jobs.idleUntil(() -> true);
        assertEquals(FundSearchFragment.class, screen(activity).getClass());
        activity.findViewById(R.id.btnHome).performClick();
        idle(activity);
        assertEquals(MainFragment.class, screen(activity).getClass());
        // Back from home returns to fund search with a single fragment in the manager, so home did
        // not leave the earlier screen attached as well.
        activity.onBackPressed();
        Jobs.idleUntil(() -> true);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(FundSearchFragment.class, screen(activity).getClass());
    }

    @Test
    public void glossaryShowsServerEntries()
    {
        MainActivity activity = startMain();
        tapDrawerItem(activity, 4);
        idle(activity);
        assertEquals(GlossaryFragment.class, screen(activity).getClass());
        ListView list = screen(activity).getView().findViewById(R.id.listView);
        // Six rows come from the server's glossary, the first being the NAV entry.
        assertEquals(6, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Net Asset Value (NAV)", ((TextView) row.findViewById(R.id.txtGlossaryHeader)).getText().toString());
        assertEquals("The value of a fund's assets less its liabilities, divided by the units in issue.",
                ((TextView) row.findViewById(R.id.txtGlossaryDescription)).getText().toString());
    }

    @Test
    public void termsShowStoredTextOrBundledAgreement()
    {
        MainActivity activity = startMain();
        tapDrawerItem(activity, 5);
        View terms = screen(activity).getView();
        assertEquals(LicenseFragment.class, screen(activity).getClass());
        // The header, body and footer show the stored terms text.
        assertEquals("Terms and Conditions of Use", ((TextView) terms.findViewById(R.id.tncheader)).getText().toString());
        assertTrue(((TextView) terms.findViewById(R.id.textView_agreement)).getText().toString().startsWith("1. The figures shown are for illustration only"));
        assertEquals("By tapping Agree you accept these terms (version 3).", ((TextView) terms.findViewById(R.id.tncfooter)).getText().toString());

        // An empty stored agreement makes the screen fall back to the agreement_content string
        // bundled with the app.
        new AgentTokenPreferenceStore(activity).SetAgreementContent("");
        tapDrawerItem(activity, 5);
        assertEquals(activity.getString(R.string.agreement_content),
                ((TextView) screen(activity).getView().findViewById(R.id.textView_agreement)).getText().toString());
    }

    @Test
    public void rejectedTokenShowsFaultAndOkReturnsToLogin()
    {
        MainActivity activity = startMain();
        // A token the server rejects makes the next call, the glossary load, fail with the
        // session-expired message.
        new TokenStore(activity).SetToken("expired-token");
        tapDrawerItem(activity, 4);
        idle(activity);
        assertEquals("Your session has expired. Please log in again.", dialogText());
        tap("OK");
        // Tapping OK finishes the main screen and opens the login screen.
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherFailureShowsItsMessageAndFreesTheScreen()
    {
        Jobs.signIn(RuntimeEnvironment.getApplication(), "agent02", "Secret#02");
        // Points the web API at a port where nothing answers, so the first load fails with an
        // exception message instead of a server fault.
        new AgentTokenPreferenceStore(RuntimeEnvironment.getApplication()).SetWebAPIURL("https://localhost:1/api/");
        MainActivity activity = launch(); // returns once the progress overlay is gone
        assertTrue(dialogText(), dialogText().startsWith("[Exception] "));
        tap("OK");
        // Unlike the expired session, this failure only shows its message, and the main screen
        // stays open after OK.
        assertFalse(activity.isFinishing());
    }
}
