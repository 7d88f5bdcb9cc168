/*
 * Robolectric tests of the settings screen, auto-lock on screen off, and the app lock that watches
 * which app comes to the front. Preferences are written through prefs() before screens are built.
 * The package manager, usage stats and app-ops are faked through Robolectric shadows. The app-lock
 * tests follow one path. Opening the notepad starts DetectorService when service_enabled is set
 * and usage access is allowed. A foreground event for a package in locked_apps then makes the
 * service start the keypad, and turning the preference off makes the service stop itself.
 */
package com.renlerel.notepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;

import com.renlerel.applock.DetectorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

public class SettingsTest extends AppTest
{
	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Taps the vault's settings button and returns the settings activity that this tap started.
	 */
	private static AutoLockPreferenceActivity settingsFrom(HideActivity vault)
	{
		vault.findViewById(R.id.settings).performClick();
		return next(vault, AutoLockPreferenceActivity.class);
	}

	private static void screenOff()
	{
		// The broadcast is queued on the main looper, so idle is what lets the receivers run
		// before the checks.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
	}

	private static void assertBackToNotepad(Activity screen)
	{
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(NotePadActivity.class.getName(), intent.getComponent().getClassName());
		// CLEAR_TOP brings back the existing notepad and finishes every screen above it, instead
		// of stacking a new copy.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	private static void comesToFront(String app)
	{
		UsageStatsManager usage = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
		// The event is stamped 5 ms in the past, so a query up to now includes it; idleFor then
		// gives the service a second of looper time to notice it.
		shadowOf(usage).addEvent(app, System.currentTimeMillis() - 5, UsageEvents.Event.MOVE_TO_FOREGROUND);
		idleFor(1000);
	}

	private static void usageAccess(int mode)
	{
		AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
		// Usage access is the GET_USAGE_STATS app-op for this app's uid and package; MODE_ALLOWED
		// grants it, and the tests treat MODE_DEFAULT as not granted.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app().getApplicationInfo().uid, app().getPackageName(), mode);
	}

	private static void guardMail()
	{
		// commit writes synchronously, so the next screen built already sees the app lock switched
		// on for the one package.
		prefs().edit().putBoolean("service_enabled", true).putStringSet("locked_apps", Collections.singleton("com.example.mail")).commit();
	}

	@Test
	public void settingsShowPreferencesAndTheLaunchableApps()
	{
		// Two launcher activities of one package are registered, yet the locked-apps list shows
		// Mail only once, so its entries are per package.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (String activity : new String[] { "Inbox", "Compose" })
		{
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "com.example.mail";
			info.activityInfo.name = "com.example.mail." + activity;
			info.nonLocalizedLabel = "Mail";
			shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, info);
		}
		AutoLockPreferenceActivity settings = settingsFrom(FilesTest.open(HideActivity.class));
		for (String key : new String[] { "auto_lock", "show_notepad", "restore", "login_password", "note_password", "service_enabled", "usage_access" })
			assertNotNull(key, settings.findPreference(key));
		MultiSelectListPreference apps = (MultiSelectListPreference) settings.findPreference("locked_apps");
		assertArrayEquals(new CharSequence[] { "Mail" }, apps.getEntries());
		assertArrayEquals(new CharSequence[] { "com.example.mail" }, apps.getEntryValues());
	}

	@Test
	public void loginPasswordSetInSettingsOpensTheVault()
	{
		AutoLockPreferenceActivity settings = FilesTest.open(AutoLockPreferenceActivity.class);
		((EditTextPreference) settings.findPreference("login_password")).setText("77");
		PasswordActivity keypad = FilesTest.open(PasswordActivity.class);
		keypad.findViewById(R.id.num7).performClick();
		keypad.findViewById(R.id.num7).performClick();
		assertEquals(HideActivity.class.getName(), shadowOf(keypad).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void screenOffReturnsToNotepadOnlyWithAutoLock()
	{
		// Without auto_lock, screen off leaves the vault alone; with it, every open vault screen,
		// settings included, returns to the notepad.
		HideActivity unlocked = FilesTest.open(HideActivity.class);
		screenOff();
		assertNull(shadowOf(unlocked).getNextStartedActivity());
		prefs().edit().putBoolean("auto_lock", true).commit();
		HideActivity vault = FilesTest.open(HideActivity.class);
		AutoLockPreferenceActivity settings = settingsFrom(vault);
		screenOff();
		assertBackToNotepad(vault);
		assertBackToNotepad(settings);
	}

	@Test
	public void appLockOpensKeypadOverAGuardedAppAndStopsWhenSwitchedOff()
	{
		usageAccess(AppOpsManager.MODE_ALLOWED);
		guardMail();
		FilesTest.open(NotePadActivity.class);
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(DetectorService.class.getName(), started.getComponent().getClassName());
		// The service is built from the very intent that opening the notepad started, then created
		// and sent a start command with start id 1.
		DetectorService service = Robolectric.buildService(DetectorService.class, started).create().startCommand(0, 1).get();
		comesToFront("com.example.mail");
		Intent keypad = shadowOf(app()).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), keypad.getComponent().getClassName());
		// NEW_TASK is required because the keypad is started from a service, which has no task of
		// its own.
		assertTrue((keypad.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		prefs().edit().putBoolean("service_enabled", false).commit();
		idleFor(1000);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void appLockNeedsUsageAccessAndLocksOnlyAGuardedAppComingToFront()
	{
		usageAccess(AppOpsManager.MODE_DEFAULT);
		guardMail();
		FilesTest.open(NotePadActivity.class);
		// Without usage access, opening the notepad switches service_enabled off instead of
		// starting the service.
		assertFalse(prefs().getBoolean("service_enabled", true));
		assertNull(shadowOf(app()).getNextStartedService());
		// The lock is switched back on and the service is started by hand, so the checks below
		// test only the foreground filter.
		guardMail();
		Robolectric.buildService(DetectorService.class).create().startCommand(0, 1);
		// An unguarded package coming to the front starts nothing.
		comesToFront("com.example.game");
		assertNull(shadowOf(app()).getNextStartedActivity());
		comesToFront("com.example.mail");
		assertNotNull(shadowOf(app()).getNextStartedActivity());
		// A second later, with no new event, no second keypad starts, so one foreground event
		// locks only once.
		idleFor(1000);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
