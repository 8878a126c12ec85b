/*
 * Checks the span count that ColumnGridLayoutManager chooses after a real layout pass in a
 * Robolectric activity, under landscape and portrait screen settings. One activity and one
 * RecyclerView are built on first use and attached again on later calls, so a test can lay out the
 * same grid twice.
 */
package com.ralvevik.foreignsongs;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	private Activity activity;
	private RecyclerView view;

	private int spanCountAfterLayout() {
		if (activity == null) {
			activity = Robolectric.buildActivity(Activity.class).setup().get();
			view = new RecyclerView(activity);
			view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
		}
		activity.setContentView(view);
		// Idling the main looper runs the pending measure and layout; afterwards the view must
		// span the full display width.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, view.getWidth());
		// The cast reaches getSpanCount, which ColumnGridLayoutManager has as a GridLayoutManager.
		return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land")
	public void landscapeTakesTheCountNearestThePortraitColumnWidth() {
		// Portrait columns are 1080 / 3 = 360 wide; 1920 / 5 = 384 comes nearest.
		assertEquals(5, spanCountAfterLayout());
		// Attached again, the grid counts from the given 3 columns, not from the 5 it has now.
		activity.setContentView(new View(activity));
		assertEquals(5, spanCountAfterLayout());
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp-port")
	public void portraitKeepsTheGivenCount() {
		assertEquals(3, spanCountAfterLayout());
	}
}
