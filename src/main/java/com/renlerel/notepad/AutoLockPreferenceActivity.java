/*
 * Settings screen built from R.xml.preferences, whose "locked_apps" multi-select list is filled at
 * runtime with the device's launchable apps. It extends PreferenceActivity rather than
 * AutoLockActivity, so it repeats the auto-lock behaviour itself. When "auto_lock" is on at
 * creation, a screen on or off event returns the user to NotePadActivity, and onDestroy undoes the
 * registration.
 */
package com.renlerel.notepad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class AutoLockPreferenceActivity extends PreferenceActivity
{
	private SharedPreferences prefs;
	// Whether onCreate registered the receiver
	private boolean autoLock;
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing NotePadActivity in the task forward and finishes
	 * the activities above it, rather than stacking a new copy.
	 */
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Intent i = new Intent(AutoLockPreferenceActivity.this,NotePadActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Must run after addPreferencesFromResource, because findPreference can return the
		// "locked_apps" entry only once the XML has been loaded.
		fillLockedApps();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		autoLock = prefs.getBoolean("auto_lock", false);
		if(autoLock)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenReceiver, filter);
		}
		
	}
	
	/**
	 * The app lock's choices are the launchable apps, by label, stored as package names. This
	 * app is left out.
	 */
	private void fillLockedApps()
	{
		MultiSelectListPreference lockedApps = (MultiSelectListPreference) findPreference("locked_apps");
		PackageManager packageManager = getPackageManager();
		// Only activities matching ACTION_MAIN with CATEGORY_LAUNCHER are returned, and flags 0
		// adds no further filtering.
		List<ResolveInfo> apps = packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
		List<CharSequence> labels = new ArrayList<CharSequence>();
		List<CharSequence> packages = new ArrayList<CharSequence>();
		for(ResolveInfo app : apps)
		{
			String packageName = app.activityInfo.packageName;
			// An app with several launcher activities is listed once
			if(packageName.equals(getPackageName()) || packages.contains(packageName))
				continue;
			labels.add(app.loadLabel(packageManager));
			packages.add(packageName);
		}
		// Entries and entry values stay index-aligned, because each kept app adds to both lists in
		// the same step.
		lockedApps.setEntries(labels.toArray(new CharSequence[labels.size()]));
		lockedApps.setEntryValues(packages.toArray(new CharSequence[packages.size()]));
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		try
		{
			// Unregistered when onCreate registered it, even if the setting changed on this screen.
			if(autoLock)
				unregisterReceiver(screenReceiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
		
}
