package app.daldania;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import my.com.calledor.ubizz.R;

public class TabHeaderFragment extends Fragment {


    /**
     * All five header ids must exist in container, or setOnClickListener throws
     * NullPointerException. context must be an AppCompatActivity, since the listener casts it on
     * click.
     */
    public static void setupTabHeaders(Context context, View container, String[] fundCodes) {


        LinearLayout header1 = container.findViewById(R.id.TabHeaderOverview);
        LinearLayout header2 = container.findViewById(R.id.TabHeaderPerformance);
        LinearLayout header3 = container.findViewById(R.id.TabHeaderDistribution);
        LinearLayout header4 = container.findViewById(R.id.TabHeaderComparison);
        LinearLayout header5 = container.findViewById(R.id.TabHeaderSimulator);

        // These keys must match the strings TabHeaderClickListener checks exactly, or the click
        // does nothing.
        header1.setOnClickListener(new TabHeaderClickListener(context, "header_fund_overview", fundCodes,"",""));
        header2.setOnClickListener(new TabHeaderClickListener(context, "header_fund_performance", fundCodes,"",""));
        header3.setOnClickListener(new TabHeaderClickListener(context, "header_fund_distribution", fundCodes,"",""));
        header4.setOnClickListener(new TabHeaderClickListener(context, "header_fund_comparison", fundCodes,"",""));
        header5.setOnClickListener(new TabHeaderClickListener(context, "header_fund_simulator", fundCodes,"",""));



    }
}
