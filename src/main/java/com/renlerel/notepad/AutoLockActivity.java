/*
 * Base activity that, when the "auto_lock" preference is on at creation, listens for the screen
 * turning on or off and then brings NotePadActivity to the front. The receiver is registered in
 * onCreate and released in onDestroy, both keyed on the same autoLock flag. Subclasses get this
 * behaviour by calling super.onCreate.
 */
package com.renlerel.notepad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class AutoLockActivity extends Activity {

	/**
	 * Both screen events lead to the same jump, because the intent's action is not checked.
	 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing NotePadActivity in the
	 * task.
	 */
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Intent i = new Intent(AutoLockActivity.this,NotePadActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	};
	private SharedPreferences prefs;
	// Whether onCreate registered the receiver
	private boolean autoLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Initializes the static storage paths in Utils
		new Utils();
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
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		try
		{
			// Unregistered when onCreate registered it, even if the setting changed since.
			if(autoLock)
				unregisterReceiver(screenReceiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
