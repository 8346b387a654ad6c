/*
 * Lists FundItem2 funds with a filter on checked status. The full list is held in originalItems.
 * FundListFilter picks from it by the constraint "YES" or "NO", or takes it whole, and publishes
 * the pick as items for getCount, getItem and getView. getView binds each row through a cached
 * FundListViewHolder and switches between year-return and risk/volatility/date columns. It removes
 * nothing by preference and marks no selection.
 */
package app.fund.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import models.FundItem2;
import my.com.calledor.ubizz.R;

public class FundListAdapter2 extends BaseAdapter implements Filterable {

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

    /**
     * Filled once from the constructor argument. The filter only reads it.
     */
    private ArrayList<FundItem2> originalItems;        // List of all items
    /**
     * Starts as the caller's list. After a pass whose constraint is neither "YES" nor "NO", it
     * becomes the same object as originalItems.
     */
    private ArrayList items;                // List of filtered items
    private LayoutInflater inflater;
    private FundListFilter filter = new FundListFilter();   // Custom filter class
    private boolean active = true;
    /**
     * collapsed must be exactly "false" for getView to touch column visibility. alignment "left"
     * then picks the year columns, and any other value picks risk, volatility and date.
     */
    private String collapsed;
    private String alignment;
    private Context context;

    /**
     * Header layouts, looked up only when a row is inflated and stored in fields rather than the
     * holder.
     */
    private LinearLayout yearLayout;
    private LinearLayout riskLayout;
    private LinearLayout volatilityLayout;
    private LinearLayout performanceDateLayout;

    /**
     * Only stores its arguments. Apart from the originalItems snapshot, the list is neither copied
     * nor changed.
     */
    public FundListAdapter2(Context context, ArrayList items, String alignment, String collapsed) {
        this.items = items;
        originalItems = new ArrayList<>(items);       // Store the original list
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.collapsed = collapsed;
        this.alignment = alignment;
    }

    public int getCount() {
        return items.size();
    }

    public Filter getFilter() {
        return filter;
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The position serves as the id, so ids shift when filtering changes the rows.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * The lint ViewHolder check is silenced. convertView is still reused, with the holder cached
     * in its tag.
     */
    @SuppressLint("ViewHolder")
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        FundListViewHolder holder;

        if(view == null)
        {
            // With a null root, attachToRoot is ignored and the row's root LayoutParams from the
            // layout are not applied.
            vi = inflater.inflate(R.layout.list_fund, null, true);

            holder = new FundListViewHolder();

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
            // Recycled row: the holder set in the inflation branch is reused, so no lookups
            // repeat.
            holder = (FundListViewHolder) vi.getTag();
        }

        final FundItem2 item = (FundItem2) items.get(i);

        // Missing values arrive as the text "null" and are shown as "-". The same rule holds for
        // every field below.
        if(item.getAbbreviation().equals("null"))
        {
            holder.abbr.setText("-");
        } else {
            holder.abbr.setText(item.getAbbreviation());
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
            // Present volatility text is wrapped in parentheses, so "High" shows as "(High)".
            holder.volatilityText.setText("("+ item.getVolatilityText() +")");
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

        // Visibility is changed only when collapsed is exactly "false". A null or other value
        // leaves the columns as inflated, or as a recycled row last had them.
        if("false".equals(collapsed)) {
            // "left" shows the year returns and hides risk, volatility and date. Any other
            // alignment, including null, does the reverse, and the headers follow the cells.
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

    /**
     * Only delegates to BaseAdapter. publishResults calls it after replacing items.
     */
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private class FundListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter worker thread. constraint must be non-null.
            String filterString = constraint.toString();
            FilterResults results = new FilterResults();
            // Refers to originalItems directly, not a copy. The branches below only read it.
            final List filterList = originalItems;

            int count = filterList.size();
            final ArrayList list = new ArrayList(count);

            // Matches are exact and case-sensitive. "YES" keeps items whose checked status is
            // "YES". "NO" is handled next. Any other text, such as "" or "yes", keeps everything.
            if(filterString.equals("YES"))
            {
                for (int i = 0; i < filterList.size(); i++) {
                    if(((FundItem2)filterList.get(i)).getCheckedStatus().equals(filterString)){
                        list.add(filterList.get(i));
                    }
                }

                results.values = list;
                results.count = list.size();
            } else if (filterString.equals("NO")){
                for (int i = 0; i < filterList.size(); i++) {
                    // "NO" selects items whose checked status is the text "null".
                    if(((FundItem2)filterList.get(i)).getCheckedStatus().equals("null")){
                        list.add(filterList.get(i));
                    }
                }

                results.values = list;
                results.count = list.size();
            } else {
                // Hands over originalItems itself, so items and originalItems share one list until
                // the next filtered pass.
                results.values = filterList;
                results.count = filterList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, then asks the list to redraw from the new items.
            items = (ArrayList)results.values;
            notifyDataSetChanged();
        }
    }
}
