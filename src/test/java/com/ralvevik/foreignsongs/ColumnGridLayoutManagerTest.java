package com.ralvevik.foreignsongs;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	private static int spanCountAfterLayout() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RecyclerView view = new RecyclerView(activity);
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		view.setLayoutManager(manager);
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, view.getWidth());
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land")
	public void landscapeTakesTheCountNearestThePortraitColumnWidth() {
		// Portrait columns are 1080 / 3 = 360 wide; 1920 / 5 = 384 comes nearest.
		assertEquals(5, spanCountAfterLayout());
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp-port")
	public void portraitKeepsTheGivenCount() {
		assertEquals(3, spanCountAfterLayout());
	}
}
