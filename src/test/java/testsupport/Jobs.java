/*
 * Static helpers for Robolectric job tests: starting StandInServer, pumping the main looper until
 * a background result shows up, and writing a signed-in session into AgentTokenPreferenceStore.
 * The class holds no state of its own, and signIn leaves its results in the preferences of the
 * given Context.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.Callable;

import app.api.AuthManager;
import app.api.HttpWebApiCall;
import app.api.TokenStore;
import app.daldania.AgentTokenPreferenceStore;
import stubs.StandInServer;

/** What the job tests share: the stand-in server, waiting for background tasks, a signed-in session. */
public final class Jobs
{
    private Jobs()
    {
    }

    public static void startServer()
    {
        try
        {
            StandInServer.start();
        }
        catch (Exception e)
        {
            // Wraps any start failure in an AssertionError, so callers need no throws clause and
            // the test fails at once.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
    public static void idleUntil(Callable<Boolean> condition)
    {
        // The deadline is 20 seconds from the call, and it is checked only after the condition, so
        // the condition is always tested at least once.
        long end = System.currentTimeMillis() + 20000;
        try
        {
            while (true)
            {
                // Runs the work already posted to the main thread, such as results handed back
                // from background threads, before each check.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                assertTrue("timed out waiting", System.currentTimeMillis() < end);
                // This short pause lets the background threads make progress before the looper is
                // idled again.
                Thread.sleep(20);
            }
        }
        catch (AssertionError e)
        {
            // Rethrown unchanged so the timeout message, and any assertion inside the condition,
            // keep their own text.
            throw e;
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Signs in through AuthManager and stores what LoginActivity stores on success. */
    public static void signIn(Context ctx, String user, String password)
    {
        AgentTokenPreferenceStore prefs = new AgentTokenPreferenceStore(ctx);
        AuthManager auth = new AuthManager(ctx, new TokenStore(ctx), prefs);
        // Fails the test unless authenticate returns 200.
        assertTrue(auth.authenticate(user, password, "Android", "15", "Robolectric", "UTC", new HttpWebApiCall()) == 200);
        // These getters are read after authenticate so that they hold the values from its reply.
        prefs.SetIdleTimeoutInMin(auth.getIdleTimeout());
        prefs.SetTokenExpiredInMin(auth.getTokenExpiry());
        prefs.SetWebAPIURL("https://mobileapp.fundservice.example/FPMobileWebAPI/api/");
        prefs.SetWebViewURL("https://mobileapp.fundservice.example/UBissWeb/");
    }
}
