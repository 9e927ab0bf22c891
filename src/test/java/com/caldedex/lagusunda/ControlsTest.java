/*
 * Checks two controls inside Robolectric. ColumnGridLayoutManager should work out its span count
 * after layout from the screen width and a column width taken from the portrait screen.
 * CustomCheckboxPreference should let its title wrap. The grid tests set the screen size with
 * resource qualifiers, and showGrid idles the main looper so the layout pass that sets the count
 * has run before any assertion.
 */
package com.caldedex.lagusunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
	/** Shows a RecyclerView with a two column ColumnGridLayoutManager, as the README does. */
	private static ColumnGridLayoutManager showGrid()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		// 2 is the column count meant for the portrait width.
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		recyclerView.setLayoutManager(layoutManager);
		activity.setContentView(recyclerView);
		// Attached, but not laid out yet: the width is 0, so the count waits for the layout.
		assertEquals(0, recyclerView.getWidth());
		// Before layout the manager reports the count it was given.
		assertEquals(2, layoutManager.getSpanCount());
		// Runs the pending layout, which is where the count is recomputed from the measured width.
		shadowOf(Looper.getMainLooper()).idle();
		return layoutManager;
	}

	@Test
	@Config(qualifiers = "w800dp-h400dp-land")
	public void landscapeGridTakesColumnsNearestThePortraitWidth()
	{
		// Columns of the portrait width, 400dp over 2, are 200dp: 800dp holds 4 of them.
		ColumnGridLayoutManager grid = showGrid();
		assertEquals(4, grid.getSpanCount());

		// Shown again, as when the screen comes back: still worked out from 2 columns.
		RecyclerView recyclerView = grid.recyclerRef.get();
		Activity activity = (Activity) recyclerView.getContext();
		// Replacing the content detaches the view, and setting it back attaches it and asks for a
		// new layout.
		activity.setContentView(new FrameLayout(activity));
		activity.setContentView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		// Had the base been the current 4 columns, a column would be 400dp over 4 = 100dp and
		// 800dp would give 8.
		assertEquals(4, grid.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w400dp-h800dp-port")
	public void portraitGridKeepsItsColumns()
	{
		// 400dp over 2 gives 200dp columns, and a 400dp wide screen holds exactly 2.
		assertEquals(2, showGrid().getSpanCount());
	}

	@Test
	public void checkboxPreferenceTitleWraps()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
		preference.setTitle("A long title that takes more than one line on a narrow screen");
		// The item view holds only a title TextView with the platform title id, made single line
		// so the test can show that binding undoes this.
		TextView title = new TextView(activity);
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		FrameLayout item = new FrameLayout(activity);
		item.addView(title);

		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

		// Integer.MAX_VALUE is TextView's value for no line limit.
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
		assertTrue(title.getText().toString().startsWith("A long title"));
	}
}
