package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that, when auto-fit columns are on, picks its column count from the RecyclerView width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /** Weak reference to the {@link RecyclerView} */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /** The current column count */
    protected int columnCount;

    /**
     * @param context Current context, it will be used to access resources.
     * @param spanCount The span count for this layout
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks the column count, starting from the suggested one, whose column
     * width comes closest to the target width.
     *
     * @param suggestedSpanCount
     * @return the chosen span count
     */
    protected final int computeSpanCount(int suggestedSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (null == recyclerView) {
            return suggestedSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // layout not yet done; can't calculate width, set listener and return
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return suggestedSpanCount;
        }
        
        final Context context = recyclerView.getContext();
        
        if (!LayoutSettings.isAutoFitColumns(context)) {
            // reflow layout using default suggested span count
            return suggestedSpanCount;
        }
        
        int viewWidth = recyclerView.getWidth();
        int targetWidth = LayoutSettings.getColumnWidth(context); // target column width

        int optimumColumnCount = suggestedSpanCount;
        int minimumDifference = Integer.MAX_VALUE;
        int lastDifference = Integer.MAX_VALUE;
        // Tries at most nine counts, from suggested to suggested+8. It stops as soon as the
        // difference grows.
        for (int i = 0; i < 9; ++i) {
            int testColumnCount = suggestedSpanCount + i; // count from suggested span count
            int columnWidth = viewWidth / testColumnCount; // width of a column
            final int absoluteDifference = Math.abs(columnWidth - targetWidth); // width difference
            if (absoluteDifference < minimumDifference) {  // if minimum, save count
                optimumColumnCount = testColumnCount;
                minimumDifference = absoluteDifference;
            } else if (absoluteDifference > lastDifference) {
                break;
            }
            lastDifference = absoluteDifference;
        }
        return optimumColumnCount;
    }
    
    
    @Override
    public void onAttachedToWindow(RecyclerView view) {
      super.onAttachedToWindow(view);
      recyclerViewRef = new WeakReference<RecyclerView>(view);
      setSpanCount(computeSpanCount(columnCount));
    }
    
    
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(view, recycler);
      recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * columnCount seeds the next recomputation. computeSpanCount never returns less than its
     * argument, so recomputing never lowers the count.
     */
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }

    /**
     * Recomputes the span count once the view has been laid out.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before API 16 the removal method had the older name. Removing itself makes this
            // listener run only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager)
                    this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(columnCount));
        }

    } // SpanCountListener
}
