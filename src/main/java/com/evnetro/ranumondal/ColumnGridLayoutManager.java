package com.evnetro.ranumondal;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that adapts its number of columns to the width of its
 * {@link android.support.v7.widget.RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** The {@link android.support.v7.widget.RecyclerView}. */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    /** The target span count. */
    protected int spanCount;

    /**
     * Constructor.
     * @param context the context
     * @param spanCount the default number of columns
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns defaultSpanCount unchanged while the view is missing, not yet measured, or on a
     * screen that is not large. Example: screen 1200, default 3, so the ideal width is 400. On an
     * 1800-wide list: 3 columns give 600 (diff 200), 4 give 450 (50), 5 give 360 (40), 6 give 300
     * (100). The diff has grown, so the loop stops with 5.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        int result = defaultSpanCount;
        RecyclerView listView = recyclerView.get();
        if (listView != null) {
            // Width 0 means no layout yet. The listener recomputes once a layout has happened.
            if (listView.getWidth() == 0) {
                // size hasn't been set yet so compute columns after layout
                listView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountLayoutListener(listView));
            } else {
                Context context = listView.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    int bestDiff = Integer.MAX_VALUE;
                    int listViewWidth = listView.getWidth();
                    int idealColumnWidth = DisplayUtils.getScreenWidth(context)
                            / defaultSpanCount;
                    int previousDiff = Integer.MAX_VALUE;
                    // increase the number of columns until the difference between
                    // the actual and the ideal column width starts increasing
                    for (int i = 0; i < 9; i++) {
                        int columns = defaultSpanCount + i;
                        int columnWidth = listViewWidth / columns;
                        int diff = Math.abs(columnWidth - idealColumnWidth);
                        if (diff < bestDiff) {
                            // found the best we have so far
                            result = columns;
                            bestDiff = diff;
                        } else if (diff > previousDiff) {
                            // the difference is now getting worse so stop
                            // we've already set the number of columns
                            break;
                        }
                        previousDiff = diff;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Called when RecyclerView is attached to the window.
     * You can keep a reference to the parent RecyclerView
     * to check if it is still attached later.
     * @param view The {@link android.support.v7.widget.RecyclerView}
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference so this manager does not keep the view alive. It is cleared again on
        // detach.
        recyclerView = new WeakReference<>(view);
        // Each recomputation starts from the target count, which is also the divisor for the ideal
        // column width; super.setSpanCount leaves that target as it is.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void setSpanCount(int columns) {
        super.setSpanCount(columns);
        // spanCount has no initializer, so a value written here during the superclass constructor
        // is not reset afterwards.
        spanCount = columns;
    }

    /**
     * Called when RecyclerView is detached from the window.
     * @param view The {@link android.support.v7.widget.RecyclerView}
     * @param recycler The {@link android.support.v7.widget.RecyclerView.Recycler}
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    /**
     * Measures the grid and determines the appropriate span count.
     */
    protected final class SpanCountLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires only once per registration. Before API
            // 16 the method had the older removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
