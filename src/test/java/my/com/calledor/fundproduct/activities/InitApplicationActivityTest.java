/*
 * Starts the start-up screen against the local test server and checks that, for the current app
 * version, it finishes and opens the login screen.
 */
package my.com.calledor.fundproduct.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Jobs;

@RunWith(RobolectricTestRunner.class)
public class InitApplicationActivityTest
{
    @BeforeClass
    public static void startServer()
    {
        Jobs.startServer();
    }

    @Test
    public void currentVersionEndsOnLogin()
    {
        InitApplicationActivity activity = Robolectric.setupActivity(InitApplicationActivity.class);
        // The next started activity is read only once the start-up screen is finishing, so its
        // work has ended by then.
        Jobs.idleUntil(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
