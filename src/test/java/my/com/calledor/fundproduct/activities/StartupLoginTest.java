/*
 * Checks the startup and sign-in path against the server started once for the class. It covers
 * InitApplicationActivity's device, network and version checks, each ending in a dialog,
 * LoginActivity's field checks and its handling of good and bad credentials, the settings a login
 * stores, and the terms screen. The helpers build an activity, click a control, then idle until a
 * new dialog appears or the activity finishes. Results are read back from the dialog text, its
 * visible buttons or the next launched intent. Tests that change system properties or the static
 * Build.TAGS restore them in finally, so later tests see the defaults.
 */
package my.com.calledor.fundproduct.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import app.api.AuthManager;
import app.api.HttpWebApiCall;
import app.api.TokenStore;
import app.daldania.AgentTokenPreferenceStore;
import my.com.calledor.ubizz.R;
import testsupport.Jobs;

@RunWith(RobolectricTestRunner.class)
public class StartupLoginTest
{
    /**
     * The API base that an ordinary login is expected to store; a demo login replaces it.
     */
    private static final String PROD_API = "https://mobileapp.fundservice.example/FPMobileWebAPI/api/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests read through this store the settings that login saves.
     */
    private final AgentTokenPreferenceStore prefs = new AgentTokenPreferenceStore(app);
    /**
     * Kept in a field so a test can read what the splash screen launched after startupDialog
     * returns.
     */
    private Activity init;

    @BeforeClass
    public static void server()
    {
        Jobs.startServer();
    }

    /** Launches the splash screen and waits for the dialog it ends on. */
    private AlertDialog startupDialog()
    {
        // The latest dialog is kept first and compared by reference, so the wait ends only on a
        // newly shown dialog, even one with the same text as an earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        init = Robolectric.buildActivity(InitApplicationActivity.class).setup().get();
        Jobs.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog d)
    {
        // The message is read from the TextView with id R.id.text inside the dialog.
        return ((TextView) d.findViewById(R.id.text)).getText().toString();
    }

    /** The visible buttons in their places: positive|negative|neutral. */
    private static String buttons(AlertDialog d)
    {
        StringBuilder s = new StringBuilder();
        // The slots are read in a fixed order: positive, negative, neutral.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
        {
            Button b = d.getButton(which);
            // Every slot but the positive one is preceded by a bar, and a hidden button adds no
            // text, so a dialog whose only visible button is a negative CLOSE gives "|CLOSE|".
            s.append(which == DialogInterface.BUTTON_POSITIVE ? "" : "|").append(b.getVisibility() == View.VISIBLE ? b.getText() : "");
        }
        return s.toString();
    }

    private static String started(Activity a)
    {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Fills the login form and taps Login; gives the activity once it has finished or shown its error. */
    private LoginActivity login(String user, String password)
    {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.txtUserID)).setText(user);
        ((EditText) a.findViewById(R.id.txtPwd)).setText(password);
        // The same reference check as in startupDialog tells a new error dialog apart from one
        // left by an earlier login in the same test.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.btnLogin).performClick();
        // Waiting stops on either outcome: the activity finishing after it launched the next
        // screen, or an error dialog.
        Jobs.idleUntil(() -> a.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before);
        return a;
    }

    @Test
    public void compromisedDeviceOnlyCloses()
    {
        // Build.TAGS is static and shared by every test in the JVM, so it is saved and restored;
        // "test-keys" is the build tag of a device signed with test keys.
        String tags = Build.TAGS;
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        try
        {
            AlertDialog d = startupDialog();
            assertEquals(app.getString(R.string.security_alert), text(d));
            assertEquals("|CLOSE|", buttons(d));
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
        }
    }

    @Test
    public void offlineShowsConnectionErrorWithOk()
    {
        // The active network is reported as disconnected Wi-Fi, so the startup connection check
        // fails.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AlertDialog d = startupDialog();
        assertEquals("ERROR: " + app.getString(R.string.conn_fail), text(d));
        assertEquals("|OK|", buttons(d));
    }

    @Test
    public void outdatedClientIsOfferedTheUpdate()
    {
        // With the current-version property at 1.8.0, startup offers an update that can be
        // skipped.
        System.setProperty("standin.CurrentVersion", "1.8.0");
        try
        {
            AlertDialog d = startupDialog();
            assertEquals("A newer version of the app is available. Update now?", text(d));
            assertEquals("|UPDATE|IGNORE", buttons(d));
            // The neutral slot holds IGNORE; pressing it and running the main looper moves startup
            // on to the login screen.
            d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(LoginActivity.class.getName(), started(init));

            // With the lowest supported version also at 1.8.0, the update is required and IGNORE
            // is no longer shown; startupDialog launches a fresh splash screen for this second
            // check.
            System.setProperty("standin.LowestSupportedVersion", "1.8.0");
            d = startupDialog();
            assertEquals("This version of the app is no longer supported. Please update to continue.", text(d));
            assertEquals("|UPDATE|", buttons(d));
        }
        finally
        {
            System.clearProperty("standin.CurrentVersion");
            System.clearProperty("standin.LowestSupportedVersion");
        }
    }

    @Test
    public void contactUsLoadsTheUrlStartupStored()
    {
        init = Robolectric.buildActivity(InitApplicationActivity.class).setup().get();
        // Startup runs until it finishes and stores its settings, and login is built from the
        // intent startup launched, so Contact Us loads the URL that startup saved.
        Jobs.idleUntil(init::isFinishing);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(init).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.txtContactUs).performClick();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("https://mobileapp.fundservice.example/UBissWeb/ContactUs", shadowOf((WebView) contact.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingSent()
    {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = a.findViewById(R.id.txtUserID), password = a.findViewById(R.id.txtPwd);
        a.findViewById(R.id.btnLogin).performClick();
        // Both empty fields get the required-field error at once, not only the first.
        assertEquals(a.getString(R.string.error_field_required), user.getError().toString());
        assertEquals(a.getString(R.string.error_field_required), password.getError().toString());
        // Focus goes to the user ID, the first empty field.
        assertTrue(user.hasFocus());
        // No progress overlay, no dialog and no launch together show that no request was made.
        assertEquals(View.GONE, a.findViewById(R.id.progress_overlay).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(started(a));
    }

    @Test
    public void wrongPasswordShowsTheServersFault()
    {
        LoginActivity a = login("agent02", "wrong");
        // The message in the dialog comes from the server's fault body.
        assertEquals("Invalid user ID or password.", text(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(a.isFinishing());
        assertNull(started(a));
        // A failed login leaves the token empty.
        assertEquals("", new TokenStore(app).GetToken());

        // a fault body that carries only a Message
        System.setProperty("standin.FaultKey", "Message");
        try
        {
            login("agent02", "wrong");
            // The same message must come through when the fault carries it only under Message.
            assertEquals("Invalid user ID or password.", text(ShadowAlertDialog.getLatestAlertDialog()));
        }
        finally
        {
            System.clearProperty("standin.FaultKey");
        }
    }

    @Test
    public void goodLoginStoresTheSessionAndOpensMain()
    {
        assertEquals(MainActivity.class.getName(), started(login("agent02", "Secret#02")));
        assertFalse(new TokenStore(app).GetToken().isEmpty());
        // The session limits stored from this login, 15 idle minutes and 60 minutes of token
        // lifetime, are the ones the session tests depend on.
        assertEquals(15, (int) prefs.GetIdleTimeoutInMin());
        assertEquals(60, (int) prefs.GetTokenExpiredInMin());
        assertEquals(PROD_API, prefs.GetWebAPIURL());
        assertEquals("https://mobileapp.fundservice.example/UBissWeb/", prefs.GetWebViewURL());

        // With the demo URL properties set, a demouser login must store those URLs, with "api/"
        // added to the API base.
        System.setProperty("standin.DemoUBissWebUrl", "https://mobileapp.fundservice.example/DemoWeb/");
        System.setProperty("standin.DemoClientConnectWebAPIUrl", "https://mobileapp.fundservice.example/DemoApi/");
        try
        {
            assertTrue(login("demouser", "demo1234").isFinishing());
            assertEquals("https://mobileapp.fundservice.example/DemoApi/api/", prefs.GetWebAPIURL());
            assertEquals("https://mobileapp.fundservice.example/DemoWeb/", prefs.GetWebViewURL());
        }
        finally
        {
            System.clearProperty("standin.DemoUBissWebUrl");
            System.clearProperty("standin.DemoClientConnectWebAPIUrl");
        }
    }

    @Test
    public void termsAreShownAgreedAndNotAskedAgain()
    {
        // agent01 last accepted an older version of the terms
        Jobs.signIn(app, "agent01", "Secret#01");
        // The stored agreement is set to version 2 and accepted on the server (answer 200); the
        // login that follows still shows the version 3 terms, so the older acceptance does not
        // count.
        prefs.SetAgreementVersion("2");
        assertEquals(200, (int) new AuthManager(app, new TokenStore(app), prefs).acceptTerms(new HttpWebApiCall()));

        LoginActivity login = login("agent01", "Secret#01");
        // The terms screen is built from the intent that login launched.
        LicenseActivity terms = Robolectric.buildActivity(LicenseActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("Terms and Conditions of Use", ((TextView) terms.findViewById(R.id.textview_tncheader)).getText().toString());
        assertTrue(((TextView) terms.findViewById(R.id.textView_agreement)).getText().toString().startsWith("1. The figures shown"));
        assertEquals("By tapping Agree you accept these terms (version 3).", ((TextView) terms.findViewById(R.id.textview_tncfooter)).getText().toString());
        terms.findViewById(R.id.btnAgree).performClick();
        // Agree does its work before finishing; only then is the launch of MainActivity checked.
        Jobs.idleUntil(terms::isFinishing);
        assertEquals(MainActivity.class.getName(), started(terms));

        // Once the terms are agreed, the next login goes straight to MainActivity with no terms
        // screen.
        assertEquals(MainActivity.class.getName(), started(login("agent01", "Secret#01")));
    }

    @Test
    public void termsCancelClosesTheApp()
    {
        // The terms screen is built with no intent of its own.
        LicenseActivity terms = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        terms.findViewById(R.id.btnCancel).performClick();
        assertTrue(terms.isFinishing());
        // ShadowProcess records a kill request for the app's own process id.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
