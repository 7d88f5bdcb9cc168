/*
 * Runs a polling loop on the main thread: onStartCommand posts tick once, and each tick rereads
 * the preferences, then either ends the loop and the service or calls checkFrontApp and posts
 * itself again. checkFrontApp compares the package found by getFrontApp with lastApp, so a guarded
 * app raises the password screen once per arrival rather than on every tick. The running flag and
 * the one pending tick are the state that onStartCommand, tick and onDestroy share.
 */
package com.renlerel.applock;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renlerel.notepad.PasswordActivity;

import java.util.Collections;
import java.util.Set;

/**
 * The app lock. Once a second it looks up the app in front, and when a guarded app (the
 * "locked_apps" set) has just come to the front it opens PasswordActivity over it. It stops
 * itself once "service_enabled" is turned off.
 */
public class DetectorService extends Service
{
	static final long INTERVAL = 1000;
	// How far back each tick reads usage events
	static final long WINDOW = 10000;
	
	/**
	 * onDestroy can cancel the loop only because it removes this same runnable from this same
	 * handler.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean running = false;
	// Front app seen at the previous tick
	String lastApp;
	
	private Runnable tick = new Runnable() {
		@Override
		public void run()
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DetectorService.this);
			if(!prefs.getBoolean("service_enabled", false))
			{
				running = false;
				stopSelf();
				return;
			}
			checkFrontApp(prefs);
			// Posting again only after a full check keeps exactly one tick pending at a time.
			handler.postDelayed(this, INTERVAL);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every startService call lands here; only the first starts the ticks
		if(!running)
		{
			running = true;
			handler.post(tick);
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		running = false;
		handler.removeCallbacks(tick);
		super.onDestroy();
	}
	
	/**
	 * Opens the password screen when the front app is guarded and was not in front at the last
	 * check. When no app came to the front within the window, lastApp is kept.
	 */
	void checkFrontApp(SharedPreferences prefs)
	{
		String frontApp = getFrontApp();
		if(frontApp == null || frontApp.equals(lastApp))
			return;
		// Recorded before the lock check, so an unguarded app also counts as the last one seen.
		lastApp = frontApp;
		Set<String> lockedApps = prefs.getStringSet("locked_apps", Collections.<String>emptySet());
		if(lockedApps.contains(frontApp))
		{
			Intent intent = new Intent(this, PasswordActivity.class);
			// Needed because the activity is started from a Service context, which has no task of
			// its own.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/**
	 * Package of the latest MOVE_TO_FOREGROUND event in the window, or null when there is none.
	 * The constant USAGE_STATS_SERVICE is inlined, so it also works on API 21.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	String getFrontApp()
	{
		// Usage events exist from Lollipop on; before it nothing is locked
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return null;
		UsageStatsManager usageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		UsageEvents events = usageStats.queryEvents(now - WINDOW, now);
		UsageEvents.Event event = new UsageEvents.Event();
		String frontApp = null;
		while(events != null && events.hasNextEvent())
		{
			// getNextEvent fills the one reused Event object; frontApp is overwritten on each
			// match, so the match read last wins.
			events.getNextEvent(event);
			if(event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
				frontApp = event.getPackageName();
		}
		return frontApp;
	}
}
