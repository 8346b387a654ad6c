package app.fund.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import models.FundItem;
import my.com.calledor.ubizz.R;

/**
 * The analysis list: FundListAdapter2's twin for FundItem rows, without a filter.
 */
public class FundListAdapter extends BaseAdapter {

    static class FundListViewHolder {
        TextView abbr;
        TextView name;
        TextView return1y;
        TextView return3y;
        TextView return5y;
        TextView return10y;
        TextView risk;
        TextView volatility;
        TextView volatilityText;
        TextView performanceDate;
    }

    private ArrayList items;
    private LayoutInflater inflater;
    private String collapsed;
    private String alignment;
    private Context context;

    private LinearLayout yearLayout;
    private LinearLayout riskLayout;
    private LinearLayout volatilityLayout;
    private LinearLayout performanceDateLayout;

    public FundListAdapter(Context context, ArrayList items, String alignment, String collapsed) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.collapsed = collapsed;
        this.alignment = alignment;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("ViewHolder")
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        FundListViewHolder holder;

        if(view == null)
        {
            // The list_fund layout must contain the four header layouts and the text views looked
            // up below.
            vi = inflater.inflate(R.layout.list_fund, null, true);

            holder = new FundListViewHolder();

            // Fields of the adapter, not the holder. Each newly inflated row overwrites them.
            yearLayout = vi.findViewById(R.id.hdYearLayoutList);
            riskLayout = vi.findViewById(R.id.hdRiskLayoutList);
            volatilityLayout = vi.findViewById(R.id.hdVolatilityLayoutList);
            performanceDateLayout = vi.findViewById(R.id.hdPerformanceDateLayoutList);

            holder.abbr = vi.findViewById(R.id.txtFundAbbr);
            holder.name = vi.findViewById(R.id.txtFundName);
            holder.risk = vi.findViewById(R.id.txtRisk);
            holder.volatility = vi.findViewById(R.id.txtVolatility);
            holder.volatilityText = vi.findViewById(R.id.txtVolatilityText);
            holder.performanceDate = vi.findViewById(R.id.txtPerformanceDate);
            holder.return1y = vi.findViewById(R.id.txt1y);
            holder.return3y = vi.findViewById(R.id.txt3y);
            holder.return5y = vi.findViewById(R.id.txt5y);
            holder.return10y = vi.findViewById(R.id.txt10y);

            vi.setTag(holder);
        } else {
            holder = (FundListViewHolder) vi.getTag();
        }

        final FundItem item = (FundItem) items.get(i);

        // Getters must not return null. A missing value arrives as the text "null" and is shown as
        // "-".
        if(item.getFundAbbr().equals("null"))
        {
            holder.abbr.setText("-");
        } else {
            holder.abbr.setText(item.getFundAbbr());
        }

        if(item.getFundName().equals("null"))
        {
            holder.name.setText("-");
        } else {
            holder.name.setText(item.getFundName());
        }

        if(item.getRisk().equals("null"))
        {
            holder.risk.setText("-");
        } else {
            holder.risk.setText(item.getRisk());
        }

        if(item.getVolatility().equals("null"))
        {
            holder.volatility.setText("-");
        } else {
            holder.volatility.setText(item.getVolatility());
        }

        if(item.getVolatilityText().equals("null"))
        {
            holder.volatilityText.setText("-");
        } else {
            // Present text is bracketed, so "X" is shown as "(X)".
            holder.volatilityText.setText("("+ item.getVolatilityText() +")");
        }

        if(item.getPerformanceDate().equals("null"))
        {
            holder.performanceDate.setText("-");
        } else {
            holder.performanceDate.setText(item.getPerformanceDate());
        }

        if(item.getOneYearPerformance().equals("null"))
        {
            holder.return1y.setText("-");
        } else {
            holder.return1y.setText(item.getOneYearPerformance());
        }

        if(item.getThreeYearPerformance().equals("null"))
        {
            holder.return3y.setText("-");
        } else {
            holder.return3y.setText(item.getThreeYearPerformance());
        }

        if(item.getFiveYearPerformance().equals("null"))
        {
            holder.return5y.setText("-");
        } else {
            holder.return5y.setText(item.getFiveYearPerformance());
        }

        if(item.getTenYearPerformance().equals("null"))
        {
            holder.return10y.setText("-");
        } else {
            holder.return10y.setText(item.getTenYearPerformance());
        }

        if(collapsed == "false") {
            if(alignment == "left")
            {
                // Left alignment shows the return columns. Any other alignment shows risk,
                // volatility and performance date.
                yearLayout.setVisibility(View.VISIBLE);
                riskLayout.setVisibility(View.GONE);
                volatilityLayout.setVisibility(View.GONE);
                performanceDateLayout.setVisibility(View.GONE);

                holder.return1y.setVisibility(View.VISIBLE);
                holder.return3y.setVisibility(View.VISIBLE);
                holder.return5y.setVisibility(View.VISIBLE);
                holder.return10y.setVisibility(View.VISIBLE);

                holder.risk.setVisibility(View.GONE);
                holder.volatility.setVisibility(View.GONE);
                holder.performanceDate.setVisibility(View.GONE);
            } else {
                yearLayout.setVisibility(View.GONE);
                riskLayout.setVisibility(View.VISIBLE);
                volatilityLayout.setVisibility(View.VISIBLE);
                performanceDateLayout.setVisibility(View.VISIBLE);

                holder.return1y.setVisibility(View.GONE);
                holder.return3y.setVisibility(View.GONE);
                holder.return5y.setVisibility(View.GONE);
                holder.return10y.setVisibility(View.GONE);

                holder.risk.setVisibility(View.VISIBLE);
                holder.volatility.setVisibility(View.VISIBLE);
                holder.performanceDate.setVisibility(View.VISIBLE);
            }
        }

        return vi;
    }
}
