/*
 * Starts the app from its launcher entry and saves a picture of the first screen. The launcher
 * class is read from the package's launch intent and loaded by name, so the test follows whichever
 * activity the manifest declares.
 */
package com.renlerel.notepad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric, the host here, launches the activity that the manifest names as the
 * launcher, as Android would, and the screen is saved to target/start.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	@SuppressWarnings("unchecked")
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launch component is an activity class, so this cast holds; the annotation above
		// silences the unchecked warning.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible, so the decor view has been
		// measured before drawing.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Posts and animations due within two seconds run before the screen is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View screen = activity.getWindow().getDecorView();
		// At xhdpi one dp is two pixels, so the 360 by 640 dp screen is about 720 by 1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png"))
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + launcher.getName() + ", screen saved to target/start.png");
	}
}
