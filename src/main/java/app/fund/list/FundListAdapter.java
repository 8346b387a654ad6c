package app.fund.list;

import android.content.Context;

import java.util.ArrayList;

/**
 * The analysis list: FundListAdapter2's rows for models.FundItem, which is a FundItem2.
 */
public class FundListAdapter extends FundListAdapter2 {

    public FundListAdapter(Context context, ArrayList items, String alignment, String collapsed) {
        super(context, items, alignment, collapsed);
    }
}
