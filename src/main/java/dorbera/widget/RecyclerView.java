/*
 * Subclasses the support RecyclerView with an adapter and a view holder whose short-named members
 * stand in for the standard callbacks. The framework calls onCreateViewHolder, onBindViewHolder
 * and getItemCount, and each one forwards to the matching abstract ʻ overload.
 */
package dorbera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The support library's RecyclerView under the short member names that this library's code
 * calls.
 */
public class RecyclerView extends android.support.v7.widget.RecyclerView {

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Subclasses implement the three ʻ methods rather than the Adapter callbacks, which the
     * overrides below call.
     */
    public abstract static class a extends Adapter<s> {

        public abstract s ʻ(ViewGroup parent, int viewType);

        public abstract void ʻ(s holder, int position);

        public abstract int ʻ();

        public final void ʽ() {
            notifyDataSetChanged();
        }

        @Override
        public s onCreateViewHolder(ViewGroup parent, int viewType) {
            return ʻ(parent, viewType);
        }

        @Override
        public void onBindViewHolder(s holder, int position) {
            ʻ(holder, position);
        }

        @Override
        public int getItemCount() {
            return ʻ();
        }
    }

    public abstract static class s extends ViewHolder {

        public final View ʿ;

        public s(View itemView) {
            super(itemView);
            ʿ = itemView;
        }

        /**
         * getAdapterPosition gives NO_POSITION (-1) while the holder has no current adapter
         * position, for example during a pending layout after a data change.
         */
        public final int ʼ() {
            return getAdapterPosition();
        }
    }
}
