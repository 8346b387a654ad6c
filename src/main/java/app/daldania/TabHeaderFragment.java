/*
 * Wires the five fund tab headers inside a given view to TabHeaderClickListener instances, one per
 * tab, each carrying the same fund codes and its own tab key.
 */
package app.daldania;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import my.com.calledor.ubizz.R;

public class TabHeaderFragment extends Fragment {


    public static void setupTabHeaders(Context context, View container, String[] fundCodes) {


        // The container must hold all five header ids; a missing one gives null, and the matching
        // setOnClickListener throws NullPointerException.
        LinearLayout overviewHeader = container.findViewById(R.id.TabHeaderOverview);
        LinearLayout performanceHeader = container.findViewById(R.id.TabHeaderPerformance);
        LinearLayout distributionHeader = container.findViewById(R.id.TabHeaderDistribution);
        LinearLayout comparisonHeader = container.findViewById(R.id.TabHeaderComparison);
        LinearLayout simulatorHeader = container.findViewById(R.id.TabHeaderSimulator);

        // The key strings must match the ones TabHeaderClickListener checks, and the last two
        // arguments are passed empty.
        overviewHeader.setOnClickListener(new TabHeaderClickListener(context, "header_fund_overview", fundCodes,"",""));
        performanceHeader.setOnClickListener(new TabHeaderClickListener(context, "header_fund_performance", fundCodes,"",""));
        distributionHeader.setOnClickListener(new TabHeaderClickListener(context, "header_fund_distribution", fundCodes,"",""));
        comparisonHeader.setOnClickListener(new TabHeaderClickListener(context, "header_fund_comparison", fundCodes,"",""));
        simulatorHeader.setOnClickListener(new TabHeaderClickListener(context, "header_fund_simulator", fundCodes,"",""));



    }
}
