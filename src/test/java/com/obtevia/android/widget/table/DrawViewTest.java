/*
 * Checks that a DrawView placed in a FrameLayout draws the outline of the rectangle given to
 * setActiveRect when the parent draws, by recording each drawRect(Rect, Paint) on an overriding
 * Canvas; exactly that one rectangle must be drawn.
 */
package com.obtevia.android.widget.table;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The table's overlay outlines its cells when its parent draws it.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawViewTest {

	@Test
	public void theActiveCellIsOutlinedWhenTheParentDraws() {
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		DrawView view = new DrawView(RuntimeEnvironment.getApplication(), false);
		parent.addView(view);
		Rect cell = new Rect(10, 10, 50, 30);
		view.setActiveRect(cell);
		// Measuring and laying out the parent at 100 by 100 px gives the child its size before the
		// parent's draw reaches it.
		int size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
		parent.measure(size, size);
		parent.layout(0, 0, 100, 100);
		List<Rect> drawn = new ArrayList<>();
		parent.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(Rect rect, Paint paint) {
				drawn.add(rect);
			}
		});
		// Only the drawRect(Rect, Paint) overload is recorded, and Rect compares by its bounds.
		assertEquals(Arrays.asList(cell), drawn);
	}
}
