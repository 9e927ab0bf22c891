package com.caldedex.lagusunda;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that attempts to adjust the column count to fit the screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	
    /**
     * Recomputes the span count once the {@link RecyclerView} has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Constructor
         * @param recyclerView Needed to get layout manager reference
         */
		public SpanCountUpdater(RecyclerView recyclerView) {
			super();
			this.recyclerView = recyclerView;
		}
		
		/**
         * Removes this listener and sets the recomputed span count.
         */
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first so the recomputation runs once per registration.
			//Only needed once:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else 
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();

			// Uses the span count given to the constructor as the base.
			int spanCount = computeSpanCount(baseSpanCount);
			manager.setSpanCount(spanCount);
		}
	}
	
	protected final int computeSpanCount(int baseSpanCount) {
    	RecyclerView recyclerView = recyclerRef.get();
    	
        // When detached, the reference is null and the base count is returned unchanged.
        if (recyclerView == null) {
            return baseSpanCount;
        }

        //If the width is zero, nothing has been measured yet.
        if (recyclerView.getWidth() == 0) {

            //Delay the calculation until the view tree has been laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanCountUpdater(recyclerView));

            return baseSpanCount;
        }
        
    	//Attempt to find best span size:
    	Context context = recyclerView.getContext();
        if(DisplayUtils.isLandscape(context)) {
        	int containerWidthPixels = recyclerView.getWidth();
        	
        	// The target column width is the reference width divided by baseSpanCount, which must
        	// be greater than 0.
        	int baseWidthPixels = DisplayUtils.getReferenceWidth(context) / baseSpanCount;
        	
    		int lastSpanCount = baseSpanCount;
    		int lastDiff = Integer.MAX_VALUE;
    		int prevDiff = Integer.MAX_VALUE;
    		//Consider up to 9 span counts starting at the base span count:
        	for(int i = 0, optSpanCount = baseSpanCount; i < 9; i++, optSpanCount++) {
        		int width = containerWidthPixels / optSpanCount;
        		int diff = Math.abs(width - baseWidthPixels);
        		if(diff < lastDiff) {
        			lastSpanCount = optSpanCount;
        			lastDiff = diff;
        		} else if(diff > prevDiff) { //Values growing farther apart w/ each iteration
        			return lastSpanCount;
        		}
        		prevDiff = diff;
        	}
        	return lastSpanCount;
        } else {
        	// In portrait the base count is kept.
        	return baseSpanCount;
        }
    }
	
	/**
	 * The {@link RecyclerView} that's bound to this layout manager.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

	/**
	 * Current grid span count.
	 */
	protected int spanCount;

	/**
	 * The span count given to the constructor, which each recomputation starts from.
	 */
	protected final int baseSpanCount;

	/**
	 * Constructor
	 * @param context Context of the view.
	 * @param spanCount Amount of columns in the grid.
	 */
	public ColumnGridLayoutManager(Context context,
			int spanCount) {
		super(context, spanCount);
		this.baseSpanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);

        // The constructor's span count is passed as the base, so a count computed earlier does not
        // become the next starting point.
        setSpanCount(this.computeSpanCount(baseSpanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
        // Dropping the view means computeSpanCount returns the base count until the next attach.
        recyclerRef = new WeakReference<RecyclerView>(null);
	}
	
	/**
	 * Override setSpanCount to capture the new column amount.
	 */
	@Override
	public void setSpanCount(int spanCount) {
	    super.setSpanCount(spanCount);
	    // Keeps the field in step with the grid.
	    this.spanCount = spanCount;
	}
}
