package com.ralvevik.foreignsongs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its span count to the width
 * of the attached RecyclerView when the display calls for it.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
	/**
	 * Kept in step with the layout's span count by the setSpanCount override.
	 */
	protected int spanCount;
	/**
	 * The span count given at construction; the reference column width is always taken from it,
	 * so a recount never builds on an enlarged count.
	 */
	protected final int baseSpanCount;
	
	protected final class GridWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
		
		private RecyclerView recyclerView;
		
		public GridWidthListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Removed first so the recount runs once per registration; API levels below 16
				// only have the older method name.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// This is the view's layout manager, so the recount goes through the setSpanCount
			// override.
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(baseSpanCount));
		}
	}
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		baseSpanCount = spanCount;
	}

	/**
	 * Computes a span count whose column width is closest to the reference column width
	 * (the display's reference width divided by the given span count), trying up to nine
	 * counts starting at the given one.
	 * @param spanCount The base number of columns, as given at construction.
	 * @return The computed span count, or the given one if no adjustment applies
	 * or the view has not been laid out yet.
	 */
	protected final int computeSpanCount(int spanCount) {
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return spanCount;
		}
		// Zero width means no layout pass yet; the listener retries once the width is known.
		if (recyclerView.getWidth() == 0) {
			// Delay the resize until the grid's dimensions are known.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GridWidthListener(recyclerView));
			return spanCount;
		} else {
			Context context = recyclerView.getContext();
			if (DisplayUtils.isLandscape(context)) {
				int realWidth = recyclerView.getWidth();
				// spanCount must be positive. Example: portrait width 1080 over 3 spans gives a
				// 360 reference.
				int referenceWidth = DisplayUtils.getPortraitWidth(context) / spanCount;

				int bestSpanCount = spanCount;
				int minAbsDiff = Integer.MAX_VALUE;
				int lastAbsDiff = Integer.MAX_VALUE;
				
				// Landscape width 1920: 3 spans give 640 (diff 280), 4 give 480 (120), 5 give 384
				// (24), 6 give 320 (40). The diff grew, so the loop stops and 5 is kept. The
				// result is never below the given count.
				for (int i = 0; i < 9; i++) {
					int candidateSpanCount = spanCount + i;
					int candidateWidth = realWidth / candidateSpanCount;

					int absDiff = Math.abs(candidateWidth - referenceWidth);
					if (absDiff < minAbsDiff) {
						bestSpanCount = candidateSpanCount;
						minAbsDiff = absDiff;
						
					} else if (absDiff > lastAbsDiff) {
						break;
					}
					lastAbsDiff = absDiff;
				}
				return bestSpanCount;

			} else {
				return spanCount;
			}
		}
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// Weak, so a detached view is not kept alive by this manager.
		recyclerRef = new WeakReference<>(view);
		
		// Recalculate the span count for the attached view.
		setSpanCount(computeSpanCount(baseSpanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<>(null);
	}
	
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
