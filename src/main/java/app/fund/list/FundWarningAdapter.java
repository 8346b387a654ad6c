/*
 * Shows CompareItem entries as rows of three text cells (fund name, category and risk level)
 * copied from each item as returned. Rows are inflated only when no view is recycled, and a
 * WarningViewHolder cached in the view's tag lets getView rebind them without lookups.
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

import models.CompareItem;
import my.com.calledor.ubizz.R;

public class FundWarningAdapter extends BaseAdapter {

    static class WarningViewHolder {
        TextView name;
        TextView category;
        TextView riskLevel;
    }

    /**
     * Kept by reference. getCount and getItem read it directly, so the caller's changes appear
     * once the list is refreshed.
     */
    private ArrayList items;
    private LayoutInflater inflater;

    public FundWarningAdapter(Context context, ArrayList items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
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
        WarningViewHolder holder;

        if(view == null)
        {
            vi = inflater.inflate(R.layout.list_fund_comparison_warning, null, true);

            holder = new WarningViewHolder();

            holder.name = vi.findViewById(R.id.txtFundName);
            holder.category = vi.findViewById(R.id.txtFundCategory);
            holder.riskLevel = vi.findViewById(R.id.txtFundRiskLevel);

            vi.setTag(holder);
        } else {
            holder = (WarningViewHolder) vi.getTag();
        }

        // Entries must be CompareItem, or the cast fails. Values are not checked for the "null"
        // text.
        final CompareItem compareItem = (CompareItem) items.get(i);

        holder.name.setText(compareItem.getFundName());
        holder.category.setText(compareItem.getCategory());
        holder.riskLevel.setText(compareItem.getRiskLevel());

        return vi;
    }
}
