/*
 * Backs a list of FundItem2 funds that may still be added to a comparison, with funds whose code
 * appears in the compare display set from preferences taken out. The constructor prunes the
 * caller's list once. CompareFilter repeats that pruning on a fresh copy of the constructor-time
 * list, narrows the result by checked status and publishes it as the new items. getView binds
 * recycled rows through CompareViewHolder, switches between year-return columns and
 * risk/volatility/date columns, and tints rows whose item is selected.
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import models.FundItem2;
import app.daldania.AgentTokenPreferenceStore;
import app.daldania.GlobalPreferenceStore;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.ubizz.R;

public class FundCompareAdapter extends BaseAdapter implements Filterable {

    static class CompareViewHolder {
        TextView code;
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
     * Snapshot taken before the constructor prunes the list, so it still holds the displayed
     * funds. Every filter pass starts from a copy of it, so it is never changed after
     * construction.
     */
    private ArrayList<FundItem2> originalItems;
    /**
     * Rows currently shown. It starts as the caller's own list object, pruned in place by the
     * constructor, and is replaced by whatever list a filter pass publishes.
     */
    private ArrayList items;
    private LayoutInflater inflater;
    /**
     * One filter instance, returned by getFilter on every call.
     */
    private CompareFilter filter = new CompareFilter();
    /**
     * Source of the compare display set, read in the constructor and again on every filter pass.
     */
    private IAppPreference preferences;
    private IGlobal global;

    /**
     * Keys of the compare display set. Only the text before the first ':' of each key is compared
     * with fund codes. The list is rebuilt on each filter pass.
     */
    private ArrayList displayedFundKeys;
    private int fundCount = 0;
    private int pageSize = 10;

    /**
     * Column header layouts. They are looked up only when a new row is inflated and are kept in
     * fields rather than in the holder, and getView toggles them together with the row cells.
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
     * alignment picks the visible column group: "left" shows the year returns, and any other value
     * shows risk, volatility and date. collapsed must be exactly "false" for getView to change
     * visibility at all. items is kept by reference, so the removals below also change the
     * caller's list.
     */
    public FundCompareAdapter(Activity act, Context context, ArrayList items,String alignment, String collapsed) {
        this.items = items;
        // Copied before the removal loop so the filter can rebuild from the unpruned set.
        originalItems = new ArrayList<>(items);
        activity = act;
        inflater = LayoutInflater.from(context);
        this.context = context;
        preferences = new AgentTokenPreferenceStore(context);
        global = new GlobalPreferenceStore(context);
        this.collapsed = collapsed;
        this.alignment = alignment;

        displayedFundKeys = new ArrayList();
        // The set is copied into a list so it can be walked by index, and the set's iteration
        // order decides the key order.
        Set<String> fundKeys = preferences.GetFundCompareDisplaySet();
        displayedFundKeys.addAll(fundKeys);

        fundCount = displayedFundKeys.size();


        //delete the displayed item from the compare list, make sure those items are not to be displayed in fund compare list.
        for(int j = 0; j < displayedFundKeys.size(); j++)
        {
            // For example, key "ABC:2" gives keyParts[0] "ABC". A key with no ':' is used whole.
            String[] keyParts = displayedFundKeys.get(j).toString().split(":");
            // The bound rereads size() on each step, because removal shrinks the list.
            for(int i=0; i < items.size(); i++){
                if(((FundItem2)items.get(i)).getFundCode().equals(keyParts[0])){
                    items.remove(i);
                }
            }
        }

    }

    /**
     * Tracks the current items, so the count changes after each published filter result.
     */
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
     * The row position doubles as the id, so an id follows the position, not the fund, across
     * filtering.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * The lint ViewHolder check is silenced here. convertView is still reused below, with a
     * CompareViewHolder cached in its tag.
     */
    @SuppressLint("ViewHolder")
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        CompareViewHolder holder;

        if(view == null)
        {
            // With a null root, attachToRoot is ignored and the inflated view is returned
            // unattached, so the layout root's own LayoutParams are not applied.
            vi = inflater.inflate(R.layout.list_fund_compare_listing, null, true);

            holder = new CompareViewHolder();

            yearLayout = vi.findViewById(R.id.hdYearLayoutList);
            riskLayout = vi.findViewById(R.id.hdRiskLayoutList);
            volatilityLayout = vi.findViewById(R.id.hdVolatilityLayoutList);
            performanceDateLayout = vi.findViewById(R.id.hdPerformanceDateLayoutList);

            holder.code = vi.findViewById(R.id.txtFundCode);
            holder.name = vi.findViewById(R.id.txtFundName);
            holder.abbr = vi.findViewById(R.id.txtFundAbbr);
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
            // Recycled row: the inflation branch already stored the holder, so no findViewById
            // calls repeat.
            holder = (CompareViewHolder) vi.getTag();
        }

        final FundItem2 item = (FundItem2) items.get(i);

        // The model marks a missing value with the text "null", not a Java null. Each such field
        // is shown as "-" here and in the blocks below.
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

        // Visibility is set only when collapsed is exactly "false". A null or any other value
        // leaves the columns as inflated, or as a recycled row last had them.
        if("false".equals(collapsed)) {
            // "left" shows the 1, 3, 5 and 10-year returns and hides risk, volatility and date.
            // Any other alignment, including null, does the reverse. Headers and cells switch in
            // the same branch so the headings match the values shown.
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

        if(item.isSelected())
        {
            //selected
            LinearLayout parent = ((LinearLayout)holder.selectedIcon.getParent().getParent());
            // The icon's grandparent must be a LinearLayout, or the cast fails. Its background is
            // what marks the whole selected row.
            parent.setBackgroundColor(ContextCompat.getColor(context, R.color.colorLightGreen));
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            LinearLayout parent = ((LinearLayout)holder.selectedIcon.getParent().getParent());
            parent.setBackgroundColor(Color.TRANSPARENT);
            // INVISIBLE rather than GONE keeps the icon's space, so selected and unselected rows
            // keep the same layout.
            holder.selectedIcon.setVisibility(View.INVISIBLE);
        }

        // The item is stored on the icon's tag so code that receives the icon view can get this
        // row's FundItem2 back.
        holder.selectedIcon.setTag(item);

        return vi;
    }

    /**
     * Only delegates to BaseAdapter. publishResults calls it after swapping items.
     */
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    //Filter YES = flag is YES, NO = flag is "null", any other constraint = all data.
    private class CompareFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter worker thread. constraint must be non-null, because toString is
            // called on it directly.
            String filterString = constraint.toString();
            FilterResults results = new FilterResults();
            // A copy of originalItems, so removals below leave the shown list and later passes alone.
            final List filterList = new ArrayList(originalItems);

            // The display set is reread on each pass, so funds added to it after construction are
            // also dropped from the results.
            displayedFundKeys = new ArrayList();
            Set<String> fundKeys = preferences.GetFundCompareDisplaySet();
            displayedFundKeys.addAll(fundKeys);

            fundCount = displayedFundKeys.size();

            for(int j = 0; j < displayedFundKeys.size(); j++)
            {
                // Uses the same key rule as the constructor: the code is the part before the first
                // ':'.
                String[] keyParts = displayedFundKeys.get(j).toString().split(":");
                for(int i=0; i < filterList.size(); i++){
                    if(((FundItem2)filterList.get(i)).getFundCode().equals(keyParts[0])){
                        filterList.remove(i);
                    }
                }
            }

            // The pruned size is the most that either status branch can collect, so it sizes the
            // result list.
            int count = filterList.size();
            final ArrayList list = new ArrayList(count);

            // Matches are exact and case-sensitive. "YES" keeps items whose checked status is
            // "YES", and "NO" keeps items whose status is the text "null". A constraint such as
            // "yes" falls through to the last branch and keeps everything.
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
                    // An unchecked item carries the text "null" as its status, not "NO".
                    if(((FundItem2)filterList.get(i)).getCheckedStatus().equals("null")){
                        list.add(filterList.get(i));
                    }
                }

                results.values = list;
                results.count = list.size();
            } else {
                // Passes the pruned copy.
                results.values = filterList;
                results.count = filterList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. items now points at a list built during this pass, never at
            // originalItems itself.
            items = (ArrayList) results.values;
            notifyDataSetChanged();
        }
    }
}
