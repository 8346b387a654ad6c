/*
 * Shows only the checked entries of the caller's InvestmentResult list. getCount, getItem and
 * getView each rebuild that filtered list, so a position counts checked entries only. Each row
 * binds six texts through a holder kept as the view's tag.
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

import models.InvestmentResult;
import my.com.calledor.ubizz.R;

/**
 * Simulation result rows. Only checked results are shown; the screens toggle the flag and call
 * notifyDataSetChanged.
 */
public class InvestmentResultAdapter extends BaseAdapter {

    static class ResultViewHolder {
        TextView product;
        TextView totalInvestment;
        TextView netTotalInvestment;
        TextView currentMarketValue;
        TextView totalReturnValue;
        TextView totalReturnPercentage;
    }

    private ArrayList<InvestmentResult> items;
    private LayoutInflater inflater;

    public InvestmentResultAdapter(Context context, ArrayList<InvestmentResult> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Example: flags true, false, true give two rows, and position 1 maps to the third entry.
     * Every call walks the whole list, so each row bound costs a full pass.
     */
    private ArrayList<InvestmentResult> checkedItems() {
        ArrayList<InvestmentResult> list = new ArrayList<>();
        for (InvestmentResult item : items) {
            if (item.isChecked()) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * getCount and getItem filter the same way, so any index below this count is valid for getItem
     * while no flag changes in between.
     */
    public int getCount() {
        return checkedItems().size();
    }

    public Object getItem(int i) {
        return checkedItems().get(i);
    }

    /**
     * The id is the position among checked entries, so it shifts when an earlier entry is
     * unchecked.
     */
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("ViewHolder")
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        ResultViewHolder holder;

        if(view == null)
        {
            // Inflated with a null parent, so the layout's root params are not applied and the
            // attach flag has no effect.
            vi = inflater.inflate(R.layout.list_investment_result, null, true);

            holder = new ResultViewHolder();

            holder.product = vi.findViewById(R.id.txtInvestmentProduct);
            holder.totalInvestment = vi.findViewById(R.id.txtTotalInvestment);
            holder.netTotalInvestment = vi.findViewById(R.id.txtNetTotalInvestment);
            holder.currentMarketValue = vi.findViewById(R.id.txtCurrentMarketValue);
            holder.totalReturnValue = vi.findViewById(R.id.txtTotalReturnValue);
            holder.totalReturnPercentage = vi.findViewById(R.id.txtTotalReturnPercentage);

            vi.setTag(holder);
        } else {
            holder = (ResultViewHolder) vi.getTag();
        }

        // Reads through getItem rather than the raw list, so the position maps into the checked
        // subset.
        final InvestmentResult item = (InvestmentResult) getItem(i);

        holder.product.setText(item.getProduct());
        holder.totalInvestment.setText(item.getTotalInvestment());
        holder.netTotalInvestment.setText(item.getNetTotalInvestment());
        holder.currentMarketValue.setText(item.getCurrentMarketValue());
        holder.totalReturnValue.setText(item.getTotalReturnValue());
        holder.totalReturnPercentage.setText(item.getTotalReturnPercentage());
        return vi;
    }
}
