/*
 * Checks the home screen, whose web view shows the landing page, and its links into native
 * screens, under Robolectric against a server that Jobs.startServer starts once. Most tests start
 * through MainActivityTest.startMain and read the current fragment and dialogs through
 * MainActivityTest's static helpers. The web view's client is driven directly through shadowOf,
 * which feeds it page loads, link taps and certificate errors. Failure cases repoint the stored
 * web API base URL before building the activity, so the filter-list load at startup fails.
 */
package my.com.calledor.fundproduct.fragments;

import static my.com.calledor.fundproduct.activities.MainActivityTest.dialogText;
import static my.com.calledor.fundproduct.activities.MainActivityTest.screen;
import static my.com.calledor.fundproduct.activities.MainActivityTest.tap;
import static my.com.calledor.fundproduct.activities.MainActivityTest.tapDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.TokenStore;
import app.daldania.AgentTokenPreferenceStore;
import app.daldania.GlobalPreferenceStore;
import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.activities.MainActivityTest;
import my.com.calledor.fundproduct.helpers.GlobalVariable;
import my.com.calledor.ubizz.R;
import testsupport.Jobs;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest
{
    /**
     * The base of every page the home web view loads; tests compare full URLs built from it.
     */
    private static final String LANDING = "https://mobileapp.fundservice.example/UBissWeb/Landing/";

    @BeforeClass
    public static void startServer()
    {
        Jobs.startServer();
    }

    private static WebView webView(MainActivity activity)
    {
        // The web view lives in the current main fragment's view, so this follows whichever screen
        // is showing.
        return screen(activity).getView().findViewById(R.id.webView);
    }

    private static String title(MainActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.main_title)).getText().toString();
    }

    @Test
    public void homeLoadsLandingAndStoresFilterLists()
    {
        MainActivity activity = MainActivityTest.startMain();
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        // The landing page is loaded with the phone device type as a query parameter.
        assertEquals(LANDING + "?deviceType=__phone", shadowOf(webView(activity)).getLastLoadedUrl());
        // The stored token goes with that load as the x-token header.
        assertEquals(new TokenStore(app).GetToken(), shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("x-token"));
        assertEquals("Fund Analytics", title(activity));
        // Besides loading the page, startup stores the unit trust and PRS filter lists on the
        // application and the footer text in GlobalPreferenceStore.
        assertEquals("Money Market", app.getFunds().get(4).getCategoryName());
        assertEquals("PRS Conservative", app.getSelectedFunds().get(3).getCategoryName());
        assertEquals("The calculators are for illustration only. Actual results depend on market conditions.", new GlobalPreferenceStore(app).getScreenFooter());
    }

    @Test
    public void aFailedFilterLoadSaysWhyAndFreesTheScreen()
    {
        Jobs.signIn(RuntimeEnvironment.getApplication(), "agent02", "Secret#02");
        new AgentTokenPreferenceStore(RuntimeEnvironment.getApplication()).SetWebAPIURL("https://offline.fundservice.example/FPMobileWebAPI/api/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.idle(activity);
        // An unreachable API base makes the filter load fail, and the dialog names the host that
        // failed.
        assertTrue(dialogText().contains("offline.fundservice.example"));

        // A reply that is not the filter lists (here a web page).
        new AgentTokenPreferenceStore(RuntimeEnvironment.getApplication()).SetWebAPIURL("https://mobileapp.fundservice.example/UBissWeb/");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.idle(activity);
        // A fresh activity is built for each base URL because the filter load runs at startup;
        // parsing the page then fails with a JSONObject message.
        assertTrue(dialogText(), dialogText().contains("JSONObject"));
    }

    @Test
    public void aCertificateErrorOnTheLandingPageIsNeverAccepted()
    {
        MainActivity activity = MainActivityTest.startMain();
        WebView page = webView(activity);
        // Index 0 records proceed and index 1 records cancel, so the test can tell which one the
        // client called.
        boolean[] proceededCancelled = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler()
        {
            @Override
            public void proceed()
            {
                proceededCancelled[0] = true;
            }

            @Override
            public void cancel()
            {
                proceededCancelled[1] = true;
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("mobileapp.fundservice.example", "Unknown CA", "", ""), LANDING);
        // The error is handed straight to the web view's client, as the platform would deliver it.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, error);
        assertTrue(dialogText().contains("The certificate authority is not trusted."));
        tap("continue");
        assertFalse(proceededCancelled[0]);
        // The client explains the error in a dialog, and even after continue is tapped it cancels
        // the load and never proceeds.
        assertTrue(proceededCancelled[1]);
    }

    @Test
    public void portfolioBuilderOpensNativeScreensAndAsksBeforeLeaving()
    {
        MainActivity activity = MainActivityTest.startMain();
        tapDrawerItem(activity, 0);
        MainActivityTest.idle(activity);
        // Drawer item 0 opens the portfolio builder page in the same web view.
        assertEquals(LANDING + "PortfolioBuilder?deviceType=__phone", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("Portfolio Builder", title(activity));

        String[] links = {"FundAnalytics", "InvestmentSimulator", "FinancialCalculator"};
        // Each MobileTabControl link name is paired by index with the native screen it must open.
        Class<?>[] screens = {FundSearchFragment.class, InvestmentSimulatorFundUTFragment.class, DrawdownSimulatorLiqByYearFragment.class};
        for (int i = 0; i < 3; i++)
        {
            WebView page = webView(activity);
            // Each link must replace the home screen with its native screen, and Back must return
            // to the home screen.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, LANDING + "MobileTabControl/" + links[i]);
            MainActivityTest.idle(activity);
            assertEquals(screens[i], screen(activity).getClass());
            activity.onBackPressed();
            MainActivityTest.idle(activity);
            assertEquals(MainFragment.class, screen(activity).getClass());
        }

        WebView page = webView(activity);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Other landing links stay in the web view: the client claims the URL and loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(page, LANDING + "PortfolioFundSuggested?id=7"));
        assertEquals(LANDING + "PortfolioFundSuggested?id=7", shadowOf(page).getLastLoadedUrl());
        client.onPageFinished(page, LANDING + "PortfolioFundSuggested?id=7");
        activity.findViewById(R.id.btnHome).performClick();
        // Once a suggested-portfolio page has finished loading, Home asks before leaving.
        assertEquals("Do you want to leave without saving this portfolio?", dialogText());
        tap("Cancel");
        // Cancel keeps the same web view in place.
        assertEquals(page, webView(activity));
        client.onPageFinished(page, LANDING + "PortfolioFundAllocation?id=7");
        tapDrawerItem(activity, 1);
        // The prompt still applies after the allocation page finishes, here for a drawer item, and
        // Ok leaves for the fund search screen.
        assertEquals("Do you want to leave without saving this portfolio?", dialogText());
        tap("Ok");
        MainActivityTest.idle(activity);
        assertEquals(FundSearchFragment.class, screen(activity).getClass());

        activity.findViewById(R.id.btnHome).performClick();
        MainActivityTest.idle(activity);
        // Home from the fund search screen reloads the landing page.
        assertEquals(LANDING + "?deviceType=__phone", shadowOf(webView(activity)).getLastLoadedUrl());
    }
}
