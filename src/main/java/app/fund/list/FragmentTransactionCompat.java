/*
 * Adapts the caller's GlossaryItem list for a ListView. A row is inflated from list_glossary only
 * when no recycled view is given, and its two TextViews are kept in a holder set as the view's
 * tag. Later calls for a recycled row reuse that holder and only rebind the text.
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

import app.fund.model.GlossaryItem;
import my.com.calledor.ubizz.R;

/**
 * The glossary list adapter: one GlossaryItem per row, its header over its description.
 */
public class FragmentTransactionCompat extends BaseAdapter {

    /**
     * Caches the two looked-up TextViews, so a recycled row skips findViewById.
     */
    static class GlossaryViewHolder {
        TextView header;
        TextView description;
    }

    /**
     * The field keeps the caller's list reference, so edits to that list show after
     * notifyDataSetChanged. Its raw type is why getView casts each element back to GlossaryItem.
     */
    private ArrayList items;
    private LayoutInflater inflater;

    public FragmentTransactionCompat(Context context, ArrayList<GlossaryItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The position doubles as the id.
     */
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("ViewHolder")
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        GlossaryViewHolder holder;

        if(view == null)
        {
            // With a null parent the layout's root params are not applied, and the attach flag has
            // no effect.
            vi = inflater.inflate(R.layout.list_glossary, null, true);

            holder = new GlossaryViewHolder();

            holder.header = vi.findViewById(R.id.txtGlossaryHeader);
            holder.description = vi.findViewById(R.id.txtGlossaryDescription);

            vi.setTag(holder);
        } else {
            holder = (GlossaryViewHolder) vi.getTag();
        }

        final GlossaryItem item = (GlossaryItem) items.get(i);

        holder.header.setText(item.getHeader());
        holder.description.setText(item.getDescription());
        return vi;
    }
}
