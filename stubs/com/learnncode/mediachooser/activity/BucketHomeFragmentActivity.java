/*
 * Stand-in for the MediaChooser library (com.learnncode.mediachooser), which no registry serves:
 * lists the media files of the type chosen through com.learnncode.mediachooser.d found on
 * external storage, lets the user tick several, and returns their absolute paths as the String
 * ArrayList extra "list".
 */
package com.learnncode.mediachooser.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.learnncode.mediachooser.d;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class BucketHomeFragmentActivity extends Activity {

	private ListView listView;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> paths = new ArrayList<String>();
		collect(Environment.getExternalStorageDirectory(), paths);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, paths);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);

		listView = new ListView(this);
		// A fixed id lets the ListView keep its ticks across recreation.
		listView.setId(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter);
		root.addView(listView, fill);

		TextView empty = new TextView(this);
		empty.setText("No media found");
		root.addView(empty, fill);
		listView.setEmptyView(empty);

		Button done = new Button(this);
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> picked = new ArrayList<String>();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for (int i = 0; i < adapter.getCount(); i++) {
					if (checked != null && checked.get(i)) {
						picked.add(adapter.getItem(i));
					}
				}
				Intent data = new Intent();
				data.putStringArrayListExtra("list", picked);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		root.addView(done, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	/** Walks dir recursively, skipping hidden dot entries, and adds the matching files' paths. */
	private void collect(File dir, ArrayList<String> paths) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.getName().startsWith(".")) {
				continue;
			}
			if (child.isDirectory()) {
				collect(child, paths);
			} else if (d.accepts(mimeType(child.getName()))) {
				paths.add(child.getAbsolutePath());
			}
		}
	}

	private static String mimeType(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return null;
		}
		String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
}
