package com.jallevan.ticket;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start, not a test: runs MainActivity in Robolectric as Android would, taps in order the views
 * whose ids the property taps lists, about 3 s apart, and writes a PNG of the window.
 * mvn -B test -Dtest=Launcher -Dtaps=btn_start,get_btn,ok_btn
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// One second of looper time lets tasks posted during start-up run before the first tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = activity.getWindow().getDecorView();
		// An unset property gives one empty name, which is skipped.
		for (String name : System.getProperty("taps", "").split(",")) {
			if (name.isEmpty())
				continue;
			// Names are bare view ids in the app's package, written without the R.id prefix.
			View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
			if (view == null || !view.isShown()) {
				System.out.println("tap " + name + ": not shown, nothing happens");
				continue;
			}
			// A tap at the view's centre reaches whatever is on top there, as on a device.
			int[] at = new int[2];
			view.getLocationInWindow(at);
			long now = SystemClock.uptimeMillis();
			// Down and up share one timestamp, so the pair is a tap and never a long press.
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
				root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
			System.out.println("tap " + name);
			// This advances looper time rather than wall time, so delayed posts and animations
			// finish at once.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		// createBitmap throws when the window has zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and its target folder must already exist.
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file.getAbsolutePath());
	}
}
