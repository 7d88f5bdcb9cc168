/*
 * Base class for the Robolectric tests: helpers build activities, follow started intents to the
 * next screen, write files under external storage, read default preferences, press dialog buttons
 * and drain the main looper so posted work has run before a test asserts.
 */
package com.renlerel.notepad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Shared steps of the app's tests: background tasks run at once, so a screen's action is done
 * when the main looper is idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	@Before
	public void runTasksAtOnce()
	{
		// The task's background work then runs inline on execute; what it posts back to the main
		// looper still waits for idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static File storage(String path)
	{
		// Every path is relative to the emulated external storage root.
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	static File write(File file, String text) throws IOException
	{
		// Creates missing parent folders so a test can write to any nested path.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis)
	{
		// Advances the paused clock, running delayed posts that fall due within the span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent)
	{
		// setup drives the activity through create, start and resume so its views are ready.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that the activity started last, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> screen)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Checks the class before building it, so a wrong screen fails with both names shown.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** Presses Yes (or No) on the warning dialog showing last. */
	static void answer(boolean yes)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(yes ? cn.pedant.SweetAlert.R.id.confirm_button : cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		idleFor(1000);
	}
}
