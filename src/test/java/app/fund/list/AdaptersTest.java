/*
 * Builds real rows and runs real filters of the fund list adapters under Robolectric. The tests
 * check which fields a row shows, how the Shariah filter splits funds, that the filter's
 * background half leaves the shown list alone, that alignment text is compared by value, that
 * removing a compared fund edits the caller's list, and that unchecked simulation results are
 * hidden.
 */
package app.fund.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import app.daldania.AgentTokenPreferenceStore;

import list.CompareFundAdapter;
import models.FundComparisonItem;
import models.FundItem;
import models.FundItem2;
import models.InvestmentResult;
import my.com.calledor.ubizz.R;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Filled as the PRS simulator list fills it from the server reply; a JSON null is "null". */
    private static FundItem2 fund(String code, String shariah) {
        FundItem2 item = new FundItem2();
        item.setFundCode(code);
        item.setFundShortDesc("Fund " + code);
        item.setFundAbbreviation(code + "A");
        item.setRisk("3");
        item.setShariahCompliant(shariah);
        item.setVolatilityFactorFVF("9.1");
        item.setVolatilityFactorFVCShortEn("Moderate");
        item.setPerformanceDate("30/09/2024");
        item.setAnnualisedReturn1Y("5.20");
        item.setAnnualisedReturn3Y("null");
        return item;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void fundRowShowsItsFields() {
        ArrayList<FundItem2> items = new ArrayList<>();
        items.add(fund("F1", "YES"));
        // With the "left" alignment and "false", the row is built without the risk column, as
        // checked below.
        View row = new FundListAdapter2(context, items, "left", "false").getView(0, null, new FrameLayout(context));

        assertEquals("F1A", text(row, R.id.txtFundAbbr));
        assertEquals("Fund F1", text(row, R.id.txtFundName));
        assertEquals("9.1", text(row, R.id.txtVolatility));
        assertEquals("(Moderate)", text(row, R.id.txtVolatilityText));
        assertEquals("5.20", text(row, R.id.txt1y));
        // The three-year value was set to the text "null", and the row shows "-" for it.
        assertEquals("-", text(row, R.id.txt3y));
        assertEquals(View.GONE, row.findViewById(R.id.txtRisk).getVisibility());
    }

    /**
     * The count starts at -1 so the loop can tell the filter has not reported yet. The loop waits
     * up to 200 rounds of 10 ms, about two seconds, and idles the main looper each round so the
     * result callback can run there. If the callback never runs, the helper returns -1.
     */
    private static int filter(Filterable adapter, String constraint) throws InterruptedException {
        final int[] count = {-1};
        adapter.getFilter().filter(constraint, n -> count[0] = n);
        for (int i = 0; i < 200 && count[0] < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count[0];
    }

    @Test
    public void shariahFiltersKeepTheirFunds() throws InterruptedException {
        ArrayList<FundItem2> items = new ArrayList<>();
        items.add(fund("F1", "YES"));
        items.add(fund("F2", "null"));
        items.add(fund("F3", "YES"));
        // Each adapter gets its own copy of the list, so filtering one cannot change what the
        // other starts from.
        FundListAdapter2 simulatorList = new FundListAdapter2(context, new ArrayList<>(items), null, "false");
        FundCompareAdapter compareList = new FundCompareAdapter(null, context, new ArrayList<>(items), null, "false");

        for (Filterable adapter : new Filterable[]{simulatorList, compareList}) {
            // With F1 and F3 marked "YES" and F2 "null", "YES" keeps 2 funds, "NO" keeps only F2,
            // whose "null" it matches, and an empty constraint restores all 3.
            assertEquals(2, filter(adapter, "YES"));
            assertEquals(1, filter(adapter, "NO"));
            assertEquals("F2", ((FundItem2) ((Adapter) adapter).getItem(0)).getFundCode());
            assertEquals(3, filter(adapter, ""));
        }
    }

    @Test
    public void filteringAgainLeavesTheShownListAlone() throws Exception {
        ArrayList<FundItem2> items = new ArrayList<>();
        items.add(fund("F1", "YES"));
        items.add(fund("F2", "null"));
        items.add(fund("F3", "YES"));
        FundCompareAdapter adapter = new FundCompareAdapter(null, context, items, null, "false");
        // The constraint "null" keeps all three funds, the same as showing the whole list.
        assertEquals(3, filter(adapter, "null"));

        // F3 is saved for display while the whole list is shown; the next pass runs on the filter
        // thread (Robolectric's filter() runs both halves at once, so the first half is called here)
        new AgentTokenPreferenceStore(context).SetFundCompareDisplaySet("", new HashSet<>(Collections.singletonList("F3:1")));
        Method performFiltering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        performFiltering.setAccessible(true);
        performFiltering.invoke(adapter.getFilter(), "YES");
        // The background half alone leaves the count at 3; only the full filter, which also
        // publishes its results, narrows the shown list.
        assertEquals(3, adapter.getCount());
        // With F3 saved for display, "YES" now leaves 1 fund, where the same filter left 2 in the
        // test above.
        assertEquals(1, filter(adapter, "YES"));
    }

    @Test
    public void alignmentReadAtRuntimeSetsTheColumns() {
        // equal text in another String object, as read from preferences or a bundle
        String left = new String("left"), expanded = new String("false");
        ArrayList<FundItem> listed = new ArrayList<>();
        listed.add(new FundItem());
        ArrayList<FundItem2> compared = new ArrayList<>();
        compared.add(fund("F1", "YES"));

        // Both adapters must hide the risk column for these copies, which happens only if the
        // alignment is compared by text.
        View row = new FundListingAdapter(null, context, listed, left, expanded).getView(0, null, new FrameLayout(context));
        assertEquals(View.GONE, row.findViewById(R.id.txtRisk).getVisibility());
        row = new FundCompareAdapter(null, context, compared, left, expanded).getView(0, null, new FrameLayout(context));
        assertEquals(View.GONE, row.findViewById(R.id.txtRisk).getVisibility());
    }

    @Test
    public void removeTakesTheFundOutOfTheCallersList() {
        ArrayList<FundComparisonItem> otherFunds = new ArrayList<>();
        for (String code : new String[]{"F1", "F2"}) {
            FundComparisonItem item = new FundComparisonItem();
            item.setFundCode(code);
            item.setFundAbbr("Fund " + code);
            item.setFundCategory("009A58");
            otherFunds.add(item);
        }
        CompareFundAdapter adapter = new CompareFundAdapter(context, otherFunds);
        View row = adapter.getView(0, null, new FrameLayout(context));
        assertEquals("Fund F1", text(row, R.id.txtFundName));

        // Clicking the row's remove button takes F1 out of otherFunds itself, because the adapter
        // holds that list and not a copy, and the adapter's count drops to 1 with it.
        row.findViewById(R.id.btnRemove).performClick();

        assertEquals(1, otherFunds.size());
        assertEquals("F2", otherFunds.get(0).getFundCode());
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void uncheckedResultIsNotShown() {
        ArrayList<InvestmentResult> results = new ArrayList<>();
        for (String key : new String[]{"IP1", "IP2", "IP3"}) {
            InvestmentResult result = new InvestmentResult();
            result.setInvestmentProduct("Product " + key);
            result.setKey(key);
            // IP1 is left unchecked, so the adapter keeps only IP2 and IP3.
            result.setSelected(!key.equals("IP1"));
            results.add(result);
        }
        InvestmentResultAdapter adapter = new InvestmentResultAdapter(context, results);

        assertEquals(2, adapter.getCount());
        // Position 0 is IP2 and position 1 is IP3, since hidden rows are skipped rather than left
        // as gaps.
        assertEquals("Product IP2", text(adapter.getView(0, null, new FrameLayout(context)), R.id.txtInvestmentProduct));
        assertEquals("IP3", ((InvestmentResult) adapter.getItem(1)).getKey());
    }
}
