/*
 * Checks how AspectRatioImageView measures itself under Robolectric. A helper builds the view from
 * an attribute set with adjust "both", given width and height ratios and music_controls as the
 * reference view, and gives it a blank drawable of a chosen intrinsic size. One test measures it
 * alone under exact and unspecified specs. The other nests it below a reference ancestor and
 * expects that ancestor to cap the size.
 */
package com.evtatra.pestrepellentsound;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private AspectRatioImageView inflate(String widthRatio, String heightRatio, int drawableWidth, int drawableHeight) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "both")
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.heightRatio, heightRatio)
				.addAttribute(R.attr.referenceView, "@id/music_controls")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(context, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableWidth);
		drawable.setIntrinsicHeight(drawableHeight);
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void measuresToTheDrawablesAspectRatio() {
		// The 100×200 drawable has a 1:2 shape. In a 300×400 exact box the height of 400 limits
		// it, giving 200×400.
		AspectRatioImageView view = inflate("1.0", "1.0", 100, 200);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(400, view.getMeasuredHeight());

		// In a list row the height is unspecified: the width decides.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// With the height unspecified, a width of 300 makes the height 600 to keep the 1:2 shape.
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(600, view.getMeasuredHeight());
	}

	@Test
	public void referenceAncestorCapsTheSize() {
		AspectRatioImageView view = inflate("0.5", "0.5", 100, 100);
		FrameLayout reference = new FrameLayout(context);
		reference.setId(R.id.music_controls);
		// The expected 500×500 below is 0.5 times these 1000-pixel layout sizes, and it is smaller
		// than the 800 the measure specs allow.
		reference.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
		// The extra frame makes the reference a grandparent, so it is found as an ancestor rather
		// than only as the direct parent.
		FrameLayout middle = new FrameLayout(context);
		reference.addView(middle);
		middle.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST));
		assertEquals(500, view.getMeasuredWidth());
		assertEquals(500, view.getMeasuredHeight());
	}
}
