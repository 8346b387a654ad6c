package my.com.calledor.fundproduct.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import models.FundItem;
import models.InvestmentResult;
import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.ubizz.R;
import testsupport.Jobs;

@RunWith(RobolectricTestRunner.class)
public class FundSimulatorTest
{
    private MainActivity activity;

    @BeforeClass
    public static void startServer()
    {
        Jobs.startServer();
    }

    private boolean idle()
    {
        return activity.findViewById(R.id.progress_overlay).getVisibility() == View.GONE;
    }

    private View settle()
    {
        long end = System.currentTimeMillis() + 200;
        Jobs.idleUntil(() -> System.currentTimeMillis() > end && idle());
        return current().getView();
    }

    private Fragment current()
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private View click(View screen, int id)
    {
        screen.findViewById(id).performClick();
        return settle();
    }

    private static String text(View screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Drawer Fund, search, tap the fund in the list, then the overview's Simulator tab. */
    private View openSimulatorTab(String abbreviation)
    {
        Jobs.signIn(RuntimeEnvironment.getApplication(), "agent02", "Secret#02");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        activity.navigateTo(activity.getString(R.string.nav_menu_item_fund_ut));
        View screen = click(settle(), R.id.btnSearch);
        ListView list = screen.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((FundItem) list.getAdapter().getItem(i)).getFundAbbr().equals(abbreviation))
                list.performItemClick(null, i, 0);
        screen = settle();
        assertTrue(current() instanceof FundOverviewFragment);
        return click(screen, R.id.TabHeaderSimulator);
    }

    @Test
    public void simulatorTabSimulatesTheFundOfTheOverview()
    {
        View screen = openSimulatorTab("SAEF");
        assertTrue(current() instanceof FundSimulatorFragment);
        assertEquals("Equity - Seri Amanah Equity Fund (SAEF)", text(screen, R.id.titleFundName));
        assertEquals(ContextCompat.getColor(activity, R.color.colorRed),
                ((ColorDrawable) screen.findViewById(R.id.TabHeaderSimulator).getBackground()).getColor());
        assertEquals("5.00", text(screen, R.id.txtsalescharge));
        assertEquals("General Investment Account", text(screen, R.id.txtFixedDeposit));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_money_market).getVisibility());

        screen = click(screen, R.id.footer_btnSimulator);
        assertEquals("Please enter Period of Investment.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text));

        ((TextView) screen.findViewById(R.id.txtperiodofinvestment)).setText("5");
        ((TextView) screen.findViewById(R.id.txtLumpSumAmount)).setText("2000");
        ((TextView) screen.findViewById(R.id.txtsalescharge)).setText("");
        screen = click(screen, R.id.footer_btnSimulator);
        assertEquals("MYR 2,000.00", text(screen, R.id.resultFundSimulatedCost));
        assertEquals("MYR 2,000.00", text(screen, R.id.resultFundSimulatedGross));
        screen.findViewById(R.id.imgFixedDeposit).performClick();
        ListView results = screen.findViewById(R.id.listView);
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("General Investment Account", ((InvestmentResult) results.getAdapter().getItem(1)).getProduct());
    }
}
