package list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import models.FundComparisonItem;
import my.com.calledor.ubizz.R;

/**
 * The funds added to a comparison, each with its chart colour and a remove button. Removing takes
 * the fund out of the caller's own list, so what is left there is still selected.
 */
public class CompareFundAdapter extends BaseAdapter {

    static class CompareFundViewHolder {
        View color;
        TextView name;
        Button remove;
    }

    private ArrayList items;
    private LayoutInflater inflater;

    public CompareFundAdapter(Context context, ArrayList items) {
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

    public void remove(FundComparisonItem item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    @SuppressLint("ViewHolder")
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        CompareFundViewHolder holder;

        if(view == null)
        {
            vi = inflater.inflate(R.layout.list_compare_fund, null, true);

            holder = new CompareFundViewHolder();

            holder.color = vi.findViewById(R.id.viewFundColor);
            holder.name = vi.findViewById(R.id.txtFundName);
            holder.remove = vi.findViewById(R.id.btnRemove);

            vi.setTag(holder);
        } else {
            holder = (CompareFundViewHolder) vi.getTag();
        }

        // The entry's fields are shifted: FundAbbr holds the name and FundCategory the colour.
        final FundComparisonItem item = (FundComparisonItem) items.get(i);

        holder.color.setBackgroundColor(Color.parseColor("#" + item.getFundCategory()));
        holder.name.setText(item.getFundAbbr());
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(item);
            }
        });
        return vi;
    }
}
