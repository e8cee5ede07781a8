package dorbera.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

/**
 * A RecyclerView that lays its items out in two rows, scrolling sideways.
 */
public class HorizontalGridView extends RecyclerView {

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With HORIZONTAL orientation the span count of 2 means two rows. false keeps the items in
        // their normal, unreversed order.
        setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false));
    }
}
