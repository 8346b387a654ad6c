/*
 * Drives MainActivity's session handling under Robolectric. Each test signs agent02 in against the
 * server started once for the class and builds the main screen. It then moves the main looper or
 * the system clock forward and checks which activity is launched next and which toast appears. The
 * tests cover a drawer logout that empties the stored token and makes the server refuse that
 * token, expiry at the token's lifetime in the foreground or while paused, a single logout when
 * both limits pass together, and the idle timeout checked on resume.
 */
package my.com.calledor.fundproduct.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.api.TokenStore;
import app.daldania.AgentTokenPreferenceStore;
import app.daldania.SecureHttpClient;
import my.com.calledor.ubizz.R;
import testsupport.Jobs;

// MainActivity reads System.currentTimeMillis, which only instrumented classes take from Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "my.com.calledor.fundproduct.activities")
public class SessionTest
{
    /**
     * The shared application context, through which TokenStore, the preference stores and the
     * sign-in helper read and write the session.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    @BeforeClass
    public static void server()
    {
        Jobs.startServer();
    }

    @Before
    public void signIn()
    {
        // Signing in before setup means MainActivity starts with a stored session; setup() takes
        // the activity through create, start and resume.
        Jobs.signIn(app, "agent02", "Secret#02");
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String started(Activity a)
    {
        // getNextStartedActivity removes the intent it returns, so each launch is seen once and a
        // second call gives null unless something new was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void drawerLogoutEndsTheSession()
    {
        String token = new TokenStore(app).GetToken();
        ExpandableListView menu = main.get().findViewById(R.id.navigationmenu);
        // The logout entry is taken to be the last group of the drawer's list, so with five groups
        // the index is 4.
        int logout = menu.getExpandableListAdapter().getGroupCount() - 1;
        menu.performItemClick(menu.getExpandableListAdapter().getGroupView(logout, false, null, menu), logout, logout);
        assertTrue(main.get().isFinishing());

        // Robolectric records the intent but does not start the activity, so LogoutActivity is
        // built from the intent MainActivity fired.
        LogoutActivity out = Robolectric.buildActivity(LogoutActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // The launch and the emptied token are checked only after logout has finished its work.
        Jobs.idleUntil(out::isFinishing);
        assertEquals(LoginActivity.class.getName(), started(out));
        assertEquals("", new TokenStore(app).GetToken());

        // Putting the old token back and calling the API with it checks that the server ended the
        // session too, not only the device: the request must get 401.
        new TokenStore(app).SetToken(token);
        SecureHttpClient client = new SecureHttpClient();
        client.fetchForScreen("https://mobileapp.fundservice.example/FPMobileWebAPI/api/" + app.getString(R.string.url_fund_get_glossary), app, "SessionTest", "");
        assertEquals(401, (int) client.responseCode);
    }

    @Test
    public void sessionExpiresAfterTokenLifetime()
    {
        // Fifty-nine minutes stays under the 60-minute token lifetime that a login stores, so
        // nothing is launched yet; the next minute reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertNull(started(main.get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("Login Session Expired", ShadowToast.getTextOfLatestToast());
        assertEquals(LogoutActivity.class.getName(), started(main.get()));
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void sessionExpiredWhileAwayLogsOutOnReturn()
    {
        // The idle limit is raised to 120 minutes so that a 60-minute pause can trip only the
        // token lifetime and not the default 15-minute idle limit.
        new AgentTokenPreferenceStore(app).SetIdleTimeoutInMin(120);
        main.pause();
        // Nothing is launched while paused; the expiry is acted on when the activity resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        assertNull(started(main.get()));
        main.resume();
        assertEquals("Login Session Expired", ShadowToast.getTextOfLatestToast());
        assertEquals(LogoutActivity.class.getName(), started(main.get()));
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void idleAndExpiredTogetherLogOutOnce()
    {
        main.pause();
        // 61 minutes passes both the 15-minute idle limit and the 60-minute lifetime; the test
        // expects one toast and one launch, and the second started() returning null shows there
        // was no second logout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        main.resume();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(LogoutActivity.class.getName(), started(main.get()));
        assertNull(started(main.get()));
    }

    @Test
    public void idleTimeoutLogsOutOnReturn()
    {
        main.pause();
        // advanceBy moves the clock without running queued tasks, so only the check on resume sees
        // the gap; 15 minutes away is still within the limit, and the later 16-minute absence is
        // over it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        main.resume();
        assertNull(started(main.get()));
        main.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        main.resume();
        assertEquals("Login Session Expired", ShadowToast.getTextOfLatestToast());
        assertEquals(LogoutActivity.class.getName(), started(main.get()));
        assertTrue(main.get().isFinishing());
    }
}
