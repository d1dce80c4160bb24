package com.evvoto.RoadSnapshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the app in Robolectric with the stub server, prints the buttons on screen
 * and saves a screenshot to target/screenshot.png. Left out of the test run.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		RoadSnapshot a = Robolectric.buildActivity(RoadSnapshot.class).setup().get();
		for (int i = 0; i < 30; i++) { // let the news badge come in
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View root = a.getWindow().getDecorView();
		printButtons(root);
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(new File("target", "screenshot.png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static void printButtons(View v) {
		if (v instanceof Button && v.isShown())
			System.out.println("[" + ((Button) v).getText() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printButtons(((ViewGroup) v).getChildAt(i));
	}
}
