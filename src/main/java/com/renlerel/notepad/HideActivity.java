/*
 * Sets up the vault menu: every button in buttonIds shares one click handler, which picks the next
 * screen from the tapped view's id.
 */
package com.renlerel.notepad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Vault home, opened by PasswordActivity. Images, videos and audio open FolderViewActivity with
 * the matching "type" extra; files and settings open their own screens.
 */
public class HideActivity extends AutoLockActivity implements View.OnClickListener {

	int[] buttonIds = { R.id.images, R.id.videos, R.id.audio, R.id.files, R.id.settings };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView; requesting a window feature after content is added
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hide);
		
		for (int i = 0; i < buttonIds.length; i++) {
			// Each id must exist in activity_hide, or findViewById returns null and this line
			// throws.
			findViewById(buttonIds[i]).setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		int id = v.getId();
		if (id == R.id.images || id == R.id.videos || id == R.id.audio) {
			intent = new Intent(this, FolderViewActivity.class);
			intent.putExtra("type", id == R.id.images ? "images" : id == R.id.videos ? "videos" : "audio");
		} else if (id == R.id.files) {
			intent = new Intent(this, FilesActivity.class);
		} else {
			// Reached by settings and by any other id that ends up registered here.
			intent = new Intent(this, AutoLockPreferenceActivity.class);
		}
		startActivity(intent);
	}
}
