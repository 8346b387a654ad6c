/*
 * Shows FundItem rows in the compare-listing row layout and marks selected items with a tinted
 * background and a visible icon. There is no filter: items is the caller's list, read by position.
 * getView caches views in a ListingViewHolder and replaces the text "null" with "-", or with empty
 * text for volatility. When collapsed is "false", it shows year returns for a "left" alignment and
 * risk, volatility and date otherwise.
 */
package app.fund.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import models.FundItem;
import my.com.calledor.ubizz.R;

public class FundListingAdapter extends BaseAdapter {

    /**
     * Has no field for the fund-code view, so that view in the shared layout is left untouched
     * here.
     */
    static class ListingViewHolder {
        TextView name;
        TextView abbr;
        TextView return1y;
        TextView return3y;
        TextView return5y;
        TextView return10y;
        TextView risk;
        TextView volatility;
        TextView volatilityText;
        TextView performanceDate;
        ImageView selectedIcon;
    }

    /**
     * Kept by reference. getCount and getItem read the caller's list directly.
     */
    private ArrayList items;
    private LayoutInflater inflater;

    private int startIndex = 0;
    private int pageSize = 10;

    /**
     * Header layouts, looked up only when a row is inflated and stored in fields rather than the
     * holder.
     */
    private LinearLayout yearLayout;
    private LinearLayout riskLayout;
    private LinearLayout volatilityLayout;
    private LinearLayout performanceDateLayout;
    private Context context;
    private String alignment;
    private String collapsed;
    private Activity activity;

    /**
     * Only stores its arguments. alignment and collapsed stay fixed for the adapter's life, since
     * nothing here reassigns them.
     */
    public FundListingAdapter(Activity act, Context context, ArrayList items, String alignment, String collapsed) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = act;
        this.collapsed = collapsed;
        this.alignment = alignment;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The position serves as the id.
     */
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("ViewHolder")
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        ListingViewHolder holder;

        if(view == null)
        {
            // Uses the same row layout as FundCompareAdapter, so both adapters rely on the same
            // view ids, including selectedIcon and the header layouts.
            vi = inflater.inflate(R.layout.list_fund_compare_listing, null, true);

            holder = new ListingViewHolder();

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
            holder.selectedIcon = vi.findViewById(R.id.selectedIcon);

            vi.setTag(holder);
        } else {
            holder = (ListingViewHolder) vi.getTag();
        }

        // Entries must be FundItem, not FundItem2, or this cast fails.
        final FundItem item = (FundItem) items.get(i);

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

        // Volatility differs from the other fields. A missing value shows as empty text, and a
        // present value gets a trailing space. For example, "12.5" with text "High" reads "12.5 "
        // followed by "(High)".
        if(item.getVolatility().equals("null"))
        {
            holder.volatility.setText("");
        } else {
            holder.volatility.setText(item.getVolatility() + " ");
        }

        if(item.getVolatilityText().equals("null"))
        {
            holder.volatilityText.setText("-");
        } else {
            holder.volatilityText.setText("(" + item.getVolatilityText() + ")");
        }

        if(item.getPerformanceDate().equals("null"))
        {
            holder.performanceDate.setText("-");
        } else {
            holder.performanceDate.setText(item.getPerformanceDate());
        }

        if(item.getReturn1y().equals("null"))
        {
            holder.return1y.setText("-");
        } else {
            holder.return1y.setText(item.getReturn1y());
        }

        if(item.getReturn3y().equals("null"))
        {
            holder.return3y.setText("-");
        } else {
            holder.return3y.setText(item.getReturn3y());
        }

        if(item.getReturn5y().equals("null"))
        {
            holder.return5y.setText("-");
        } else {
            holder.return5y.setText(item.getReturn5y());
        }

        if(item.getReturn10y().equals("null"))
        {
            holder.return10y.setText("-");
        } else {
            holder.return10y.setText(item.getReturn10y());
        }


        // The icon's grandparent must be a LinearLayout, or the cast fails. Its background tints
        // the whole row.
        if(item.isSelected())
        {
            //show the tick
            LinearLayout parent = ((LinearLayout)holder.selectedIcon.getParent().getParent());
            parent.setBackgroundColor(ContextCompat.getColor(context, R.color.colorLightGreen));
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            //hide the tick
            LinearLayout parent = ((LinearLayout)holder.selectedIcon.getParent().getParent());
            parent.setBackgroundColor(Color.TRANSPARENT);
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // when selection changes.
            holder.selectedIcon.setVisibility(View.INVISIBLE);
        }

        // The item is stored on the icon's tag so code that receives the icon view can get this
        // row's FundItem back.
        holder.selectedIcon.setTag(item);


        // Visibility is changed only when collapsed is exactly "false". A null or other value
        // leaves the columns as they were.
        if("false".equals(collapsed)) {
            // "left" shows the year returns and hides risk, volatility and date. Any other
            // alignment, including null, does the reverse.
            if("left".equals(alignment))
            {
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
