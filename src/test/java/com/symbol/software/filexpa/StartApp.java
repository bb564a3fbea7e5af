/*
 * Builds MainActivity under Robolectric with native graphics and waits while its newest dialog is
 * showing. It then prints the path field and each grid entry and draws the whole window into a
 * PNG. The wait polls at most 100 times, sleeping 100 ms and idling the main looper each time, so
 * it gives up after about ten seconds.
 */
package com.symbol.software.filexpa;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: runs MainActivity in Robolectric as Android would, waits for the listing,
 * prints the path and the entries shown and saves the screen as target/start.png (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The loop ends as soon as the newest dialog is no longer showing.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Path: " + ((EditText) activity.findViewById(R.id.txePath)).getText());
		AdapterView<?> grid = activity.findViewById(R.id.gvMain);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			System.out.println("  " + grid.getAdapter().getItem(i));
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the PNG shows the whole window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/start.png");
	}
}
