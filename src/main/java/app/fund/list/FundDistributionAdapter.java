/*
 * Shows FundDistributionItem rows, each filling four text cells (date, type, gross sen and
 * financial year) straight from the item. getView inflates a row only when no recycled view is
 * offered, and caches the TextViews in a DistributionViewHolder stored as the view's tag.
 */
package app.fund.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import models.FundDistributionItem;
import my.com.calledor.ubizz.R;

public class FundDistributionAdapter extends BaseAdapter{

    static class DistributionViewHolder {
        TextView date;
        TextView type;
        TextView grossSen;
        TextView financialYear;
    }

    /**
     * Kept by reference, so the caller's later changes appear once the list is refreshed.
     */
    private ArrayList items;
    private LayoutInflater inflater;
    private Context context;

    public FundDistributionAdapter(Context context, ArrayList items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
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
        DistributionViewHolder holder;

        if(view == null)
        {
            vi = inflater.inflate(R.layout.list_fund_distribution, null, true);

            holder = new DistributionViewHolder();

            holder.date = vi.findViewById(R.id.txtDistributionDate);
            holder.type = vi.findViewById(R.id.txtDistributionType);
            holder.grossSen = vi.findViewById(R.id.txtDistributionGrossSen);
            holder.financialYear = vi.findViewById(R.id.txtFinancialYear);

            vi.setTag(holder);
        } else {
            holder = (DistributionViewHolder) vi.getTag();
        }

        // Each entry must be a FundDistributionItem, or the cast fails. Values are set exactly as
        // returned, and the "null" text is not replaced with "-".
        final FundDistributionItem item = (FundDistributionItem) items.get(i);

        holder.date.setText(item.getDistributionDate());
        holder.type.setText(item.getDistributionType());
        holder.grossSen.setText(item.getGrossSen());
        holder.financialYear.setText(item.getFinancialYear());
        return vi;
    }
}
