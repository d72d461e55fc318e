/*
 * Builds each view from an attribute set that holds only the attributes a test passes, gives it a
 * drawable, and measures it under exact width and height specs. Every size that differs from the
 * offered specs therefore comes from the view's own measuring. The cases cover matching one side,
 * fitting inside both, limiting by a named ancestor, and passing specs through when no intrinsic
 * size exists.
 */
package com.rennono.BatSounds;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/** The view's attributes, read through R.styleable, and the sizes it measures with them. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(Drawable drawable, String... attributes) {
		AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		// The varargs follow this order (aspectMatch, heightRatio, parentId, widthRatio). A null
		// entry leaves that attribute out, and fewer than four entries would fail with an index
		// error.
		int[] ids = {R.attr.aspectMatch, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio};
		for (int i = 0; i < ids.length; i++) {
			if (attributes[i] != null)
				builder.addAttribute(ids[i], attributes[i]);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
		view.setImageDrawable(drawable);
		return view;
	}

	private static Drawable sized(int width, int height) {
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		return drawable;
	}

	private static String measure(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void matchesOneSideOrFitsInsideBoth() {
		AspectRatioImageView matchingWidth = view(sized(200, 100), "width", null, null, null);
		matchingWidth.setPadding(0, 5, 0, 5);
		// Worked: a width of 300 and a 2:1 drawable give an image 150 high, and the 5 + 5 padding
		// makes 160.
		assertEquals("300x160", measure(matchingWidth, 300, 1000));
		assertEquals("50x100", measure(view(sized(100, 200), "height", null, null, null), 300, 100));
		// A square drawable inside a 300 by 200 box is limited by the smaller side, 200.
		assertEquals("200x200", measure(view(sized(100, 100), "width|height", null, null, null), 300, 200));
	}

	@Test
	public void clampsToTheAncestorAndPassesSpecsThroughWithoutASize() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout inner = new FrameLayout(activity);
		ancestor.addView(inner);
		AspectRatioImageView clamped = view(sized(100, 100), "width|height", "0.5", "@id/recycler", null);
		inner.addView(clamped);
		// The expected 200 is the ancestor's 400 times the 0.5 height ratio, below the 300
		// offered.
		assertEquals("200x200", measure(clamped, 300, 300));

		// No drawable, or a ColorDrawable with no intrinsic size, gives the offered specs back
		// unchanged.
		assertEquals("300x200", measure(view(null, "width|height", null, null, null), 300, 200));
		assertEquals("300x200", measure(view(new ColorDrawable(), "width|height", null, null, null), 300, 200));
		assertEquals("300x200", measure(view(new ColorDrawable(), "width", null, null, null), 300, 200));
	}
}
