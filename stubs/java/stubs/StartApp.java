// The start: Robolectric stands in for the Android device. It starts the stand-in server, launches
// the manifest's launcher activity, follows it to the screen it reaches and prints that screen.
// Run with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import my.com.calledor.fundproduct.activities.InitApplicationActivity;
import testsupport.Jobs;

@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Jobs.startServer();
        Activity launcher = Robolectric.setupActivity(InitApplicationActivity.class);
        Jobs.idleUntil(() -> launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000)
        {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            if (view instanceof TextView && ((TextView) view).getHint() != null)
                text += " (hint \"" + ((TextView) view).getHint() + "\")";
            System.out.println(indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()) + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
