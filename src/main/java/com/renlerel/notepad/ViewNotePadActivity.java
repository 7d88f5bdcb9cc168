/*
 * Editor screen that shows the "title" and "body" extras from its starting intent and saves them
 * as a text file named after the title. The file is written to a Notes folder on external storage.
 * The screen inherits the screen-event auto-lock from AutoLockActivity.
 */
package com.renlerel.notepad;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class ViewNotePadActivity extends AutoLockActivity 
{
	ImageView saveButton;
	SharedPreferences prefs;
	ImageView backButton;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_view_notepad);
		final EditText body = (EditText) findViewById(R.id.editText2);
		final EditText title = (EditText) findViewById(R.id.editText1);
		saveButton = (ImageView) findViewById(R.id.save);
		body.setText(getIntent().getStringExtra("body"));
		title.setText(getIntent().getStringExtra("title"));
		saveButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// A blank or whitespace-only title is refused. Otherwise the trimmed title becomes
				// the file name, while the body is saved as typed.
				if(title.getText().toString().trim().isEmpty())
				{
					Toast.makeText(getApplicationContext(), getString(R.string.please_enter_title), Toast.LENGTH_SHORT).show();
				}
				else
					saveNote(title.getText().toString().trim(), body.getText().toString());
			}
		});
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
	}
	/**
	 * Writes body to Notes/<title>.txt, replacing any earlier content of that file. Every failure,
	 * including a rejected title, ends in a toast showing the exception's message.
	 */
	void saveNote(String title, String body)
	{
		try
		{
			String NotePadFolderName = "/Notes";
			String fullRootPath = Environment.getExternalStorageDirectory().toString() + NotePadFolderName;
			File folder = new File(fullRootPath);
			if(!folder.exists())
				folder.mkdirs();
			File filename = new File(fullRootPath+"/"+title+".txt");
			// Both paths are made canonical before they are compared, so a title whose ".." or
			// separators would resolve outside Notes is rejected. For example, "../x" resolves to
			// x.txt beside the Notes folder and fails the prefix test.
			String folderPath = folder.getCanonicalPath() + File.separator;
			if(!filename.getCanonicalPath().startsWith(folderPath))
				throw new IOException("Invalid title: " + title);
			filename.createNewFile();
			FileOutputStream fileOutputStream = new FileOutputStream(filename);
			OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);
			writer.append(body);
			writer.close();
			fileOutputStream.close();
			Toast.makeText(getBaseContext(), getString(R.string.note_saved), Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			Toast.makeText(getBaseContext(), e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
