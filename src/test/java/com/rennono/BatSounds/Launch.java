/*
 * Launches the app's first activity through Host, walks the window's view tree to print each
 * visible text and image-button description, then draws that same decor view into a bitmap and
 * saves it as a PNG. describe works depth-first, so the printed lines follow layout order. It
 * drops a hidden view together with everything under it.
 */
package com.rennono.BatSounds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under Robolectric, its Android host: launches the app as the home screen would,
 * prints what the screen shows and writes a screenshot to target/screen.png. Run it with the
 * README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws IOException {
		Host host = new Host();
		Activity activity = host.launch().get();
		View root = activity.getWindow().getDecorView();
		StringBuilder screen = new StringBuilder();
		describe(root, screen);
		System.out.println("---- screen of " + activity.getClass().getSimpleName() + " ----");
		System.out.print(screen);
		// The bitmap is sized from the decor view's laid-out width and height, so the activity
		// must already be launched and measured; a zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("---- screenshot: target/screen.png ----");
	}

	/** Each shown text, and each image button by its description, in the order of the layout. */
	static void describe(View view, StringBuilder out) {
		// Returning before the recursion skips a GONE or INVISIBLE view's whole subtree, not only
		// its own text.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		else if (view instanceof ImageButton && view.getContentDescription() != null)
			out.append('[').append(view.getContentDescription()).append("]\n");
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				describe(group.getChildAt(i), out);
		}
	}
}
