/*
 * A ScrollView that, on each scroll change, measures how far the last child's bottom lies below
 * the visible bottom edge, then passes the event on to ScrollView.
 */
package my.com.calledor.fundproduct.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewExt extends ScrollView {
    boolean enabled = true;
    private Context appContext;
    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View view = getChildAt(getChildCount() - 1);
        // For example, a child bottom of 1500, height 800 and scrollY 700 gives 0, which is the
        // scrolled-to-end position.
        int diff = (view.getBottom() - (getHeight() + getScrollY()));// Calculate the scrolldiff
        int top = view.getTop();
        super.onScrollChanged(l, t, oldl, oldt);
    }

}
