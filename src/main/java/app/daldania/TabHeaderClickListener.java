/*
 * Handles a tap on one fund tab header by swapping the matching fragment into the activity's
 * R.id.frame container. The tab key given at construction picks the branch, and the fund codes go
 * to each fragment's newInstance. The comparison tab first checks the stored
 * DisclaimerFundComparisonFirstRun flag.
 */
package app.daldania;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import models.CompareFund;
import my.com.calledor.fundproduct.fragments.DisclaimerFundComparison2Fragment;
import my.com.calledor.fundproduct.fragments.FundComparisonFragment;
import my.com.calledor.fundproduct.fragments.FundComparisonListUnitTrustFragment;
import my.com.calledor.fundproduct.fragments.FundDistributionFragment;
import my.com.calledor.fundproduct.fragments.FundOverviewFragment;
import my.com.calledor.fundproduct.fragments.FundPerformanceFragment;
import my.com.calledor.fundproduct.fragments.FundSimulatorFragment;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.ubizz.R;

public class TabHeaderClickListener implements View.OnClickListener {
    private Context context;
    String tabKey;
    String[] fundCodes;
    LinearLayout header;
    private IAppPreference preferences;

    public TabHeaderClickListener(Context context, String tabKey, String[] fundCodes, String calculationFundCode, String fundName) {
        this.context = context;
        this.tabKey = tabKey;
        this.fundCodes = fundCodes;
        this.header = header;

        // Opens the agent token preference file so the comparison branch reads the disclaimer flag
        // at click time rather than construction time.
        preferences = new AgentTokenPreferenceStore(context);
    }

    @Override
    public void onClick(View v) {

        // The context must be an AppCompatActivity; otherwise this cast throws ClassCastException
        // on the first click.
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();

        if (tabKey == "header_fund_overview") {

            FundOverviewFragment fundOverviewFragment = FundOverviewFragment.newInstance(fundCodes);
            // replace removes whatever fragment sits in R.id.frame, and addToBackStack lets the
            // back button restore it. Each tap therefore adds one back-stack entry, even a tap on
            // the tab already showing.
            fm.beginTransaction().replace(R.id.frame, fundOverviewFragment).addToBackStack(null).commit();
        }

        if (tabKey == "header_fund_performance") {
            FundPerformanceFragment fundPerformanceFragment = FundPerformanceFragment.newInstance(fundCodes);
            fm.beginTransaction().replace(R.id.frame, fundPerformanceFragment).addToBackStack(null).commit();
        }

        if (tabKey == "header_fund_distribution") {
            FundDistributionFragment fundDistributionFragment = FundDistributionFragment.newInstance(fundCodes);
            fm.beginTransaction().replace(R.id.frame, fundDistributionFragment).addToBackStack(null).commit();
        }

        if (tabKey == "header_fund_comparison") {

            // The tag lets findFragmentByTag locate whichever of the disclaimer or comparison
            // fragment was added.
            String tag = "FundComparisonFragment";
            Fragment fragment;

            // The flag defaults to true, so a fresh store shows the disclaimer; the comparison
            // opens directly only once the flag is stored as false.
            if(preferences.DisclaimerFundComparisonFirstRun())
            {
                fragment = DisclaimerFundComparison2Fragment.newInstance(fundCodes);
            }
            else
            {
                ArrayList<CompareFund> compareFundsList = new ArrayList<CompareFund>();
                // Starts the comparison with an empty fund list and an empty string list.
                fragment = FundComparisonFragment.newInstance(fundCodes, compareFundsList, new ArrayList<String>());
            }

            fm.beginTransaction().replace(R.id.frame, fragment, tag).addToBackStack(null).commit();
        }


        if (tabKey == "header_fund_simulator") {
            FundSimulatorFragment fundSimulatorFragment = FundSimulatorFragment.newInstance(fundCodes);
            fm.beginTransaction().replace(R.id.frame, fundSimulatorFragment).addToBackStack(null).commit();
        }


        if (tabKey == "compare_fund_EQ") {

            // Built without fund codes, so this fragment does not depend on which fund opened the
            // tabs.
            FundComparisonListUnitTrustFragment fundComparisonListUnitTrustFragment = new FundComparisonListUnitTrustFragment();
            fm.beginTransaction().replace(R.id.frame, fundComparisonListUnitTrustFragment).addToBackStack(null).commit();
        }



    }
}
