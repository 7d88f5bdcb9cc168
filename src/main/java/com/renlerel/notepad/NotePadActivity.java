/*
 * Lists the text files in a "Notes" folder on external storage and lets the user write, open and
 * delete notes. It is also the way into PasswordActivity. When the "show_notepad" preference is
 * off, onCreate goes straight to PasswordActivity. Otherwise it wires up the views. Typing the
 * stored note password into the body field also launches that screen. refreshList rescans the
 * folder and hands the same array to the files field and to the adapter, so list positions and
 * click lookups stay in step. On Lollipop and later, the usage-stats check decides whether
 * DetectorService may start.
 */
package com.renlerel.notepad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renlerel.applock.DetectorService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.Date;

public class NotePadActivity extends Activity {
	ImageView saveButton;
	ImageView menu;
	ListView list;
	/**
	 * Null until refreshList first runs, and null again if listFiles fails; the adapter's getCount
	 * treats null as an empty list.
	 */
	private File[] files;
	ImageView backButton;
	LinearLayout menuView;
	SharedPreferences preferences;
	private String notesPath;
	private File notesDir;
	private FileListAdapter adapter;
	private boolean permissionNeeded;

	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content view is set, so it comes first here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The early return skips the layout setup, so no view field is assigned on this path.
		if (!preferences.getBoolean("show_notepad", true)) {
			Intent i = new Intent(this, PasswordActivity.class);
			startActivity(i);
			finish();
			return;
		}
		setContentView(R.layout.activity_notepad);
		final EditText passField = (EditText) findViewById(R.id.editText2);
		final EditText titleField = (EditText) findViewById(R.id.editText1);

		// The tooltip is delayed by 1000 ms so it is shown after the layout is attached. It keeps
		// appearing until a correct password turns "notepad_tip" off.
		if (preferences.getBoolean("notepad_tip", true)) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltip);
					ToolTip toolTip = new ToolTip().withText(getString(R.string.please_enter_1234)).withColor(Color.RED).withTextColor(Color.WHITE).withShadow();
					toolTipRelativeLayout.showToolTipForView(toolTip.withAnimationType(ToolTip.AnimationType.FROM_TOP), passField);
				}
			}, 1000);

		}
		saveButton = (ImageView) findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Only the title must be non-blank; an empty body still saves a file.
				if (titleField.getText().toString().trim().isEmpty()) {
					Toast.makeText(getApplicationContext(), getString(R.string.please_enter_title), Toast.LENGTH_SHORT).show();
					return;
				}

				// The title is trimmed because it becomes the file name; the body is saved exactly
				// as typed.
				saveNote(titleField.getText().toString().trim(), passField.getText().toString());
				titleField.setText(null);
				passField.setText(null);
				refreshList();
			}
		});
		menu = (ImageView) findViewById(R.id.menu);
		menuView = (LinearLayout) findViewById(R.id.menu_view);
		menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				menuView.setVisibility(View.VISIBLE);
				YoYo.with(Techniques.ZoomInDown).duration(700L).playOn(menuView);
			}
		});
		backButton = (ImageView) findViewById(R.id.back);
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the activity's files array, which refreshList keeps
				// identical to the adapter's array.
				File fl = files[position];
				// replace removes every ".txt" in the name, not only the suffix: "a.txt.b.txt"
				// gives "a.b".
				String fileName = fl.getName().replace(".txt", "");
				StringBuilder text = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new FileReader(fl));
					String line;

					// readLine drops line terminators and each line gets '\n' back, so "a\r\nb"
					// becomes "a\nb\n", always with a trailing newline.
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
					br.close();
					Intent intent = new Intent(NotePadActivity.this, ViewNotePadActivity.class);
					intent.putExtra("body", text.toString());
					intent.putExtra("title", fileName);
					startActivity(intent);
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_while_opening_file), Toast.LENGTH_SHORT).show();
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YoYo.with(Techniques.ZoomOutUp).duration(700L).playOn(menuView);
			}
		});
		// files is still null here. The adapter must exist before refreshList, because refreshList
		// calls adapter.setFiles.
		adapter = new FileListAdapter(this, files);
		refreshList();
		list.setAdapter(adapter);
		// Usage-stats access is only checked on Lollipop and later. Without it, "service_enabled"
		// is forced to false so the service is not started. Older versions start the service
		// whenever the flag is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			permissionNeeded = needsUsageStatsPermission(NotePadActivity.this);
			Log.d("", "permission needed=" + permissionNeeded);
			if (permissionNeeded) {
				preferences.edit().putBoolean("service_enabled", false).commit();
			} else if (preferences.getBoolean("service_enabled", false)) {
				startService(new Intent(NotePadActivity.this, DetectorService.class));
			}
		} else if (preferences.getBoolean("service_enabled", false)) {
			startService(new Intent(NotePadActivity.this, DetectorService.class));
		}

		// Typing the note password into the body field opens the password screen
		passField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d("", "String length:" + s.length());
				if (s.toString().equals(preferences.getString("note_password", "1234"))) {
					preferences.edit().putBoolean("notepad_tip", false).commit();
					passField.setText("");
					Intent i = new Intent(NotePadActivity.this, PasswordActivity.class);
					startActivity(i);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});

	}

	// Returns true when usage-stats access has not been granted yet
	@SuppressLint("NewApi")
	public static boolean needsUsageStatsPermission(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			// Any mode other than MODE_ALLOWED counts as not granted, including ignored, errored
			// and default.
			int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
			return (mode != AppOpsManager.MODE_ALLOWED);
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package cannot be resolved, the permission is treated as needed.
			return true;
		}
	}

	/**
	 * Writes text to Notes/<title>.txt and creates the folder first if needed. An existing name
	 * gets the Timestamp's toString appended before ".txt", so the old note is not overwritten.
	 * Any exception is shown as a toast with its message.
	 */
	void saveNote(String title, String text) {
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			OutputStream fOut = null;
			File file = new File(path + "/Notes");
			if (!file.exists()) {
				file.mkdirs();
			}
			File file2;

			file2 = new File(path + "/Notes" + "/" + title + ".txt");
			if (file2.exists()) {
				Date date = new Date();
				java.sql.Timestamp timestamp = new Timestamp(date.getTime());
				file2 = new File(path + "/Notes" + "/" + title + timestamp.toString() + ".txt");

			}
			file2.createNewFile();
			fOut = new FileOutputStream(file2);
			// The writer uses the platform default charset; closing it flushes the text into fOut.
			OutputStreamWriter out = new OutputStreamWriter(fOut);
			out.append(text);
			out.close();

			fOut.close();
			Toast.makeText(getBaseContext(), getString(R.string.note_saved), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	protected void onResume() {
		super.onResume();
		// Rescanning on every resume picks up notes changed or deleted while another screen was in
		// front.
		refreshList();
	}

	void refreshList() {
		notesPath = Environment.getExternalStorageDirectory().toString() + "/Notes";
		notesDir = new File(notesPath);
		if (!notesDir.exists()) {
			notesDir.mkdirs();
		}
		// listFiles gives no guaranteed order, so the numbering shown by the adapter can vary
		// between scans.
		files = notesDir.listFiles();
		adapter.setFiles(files);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Each row shows a 1-based number, the file name, its size in KB, and a delete button that
	 * asks for confirmation.
	 */
	class FileListAdapter extends BaseAdapter {
		Context context;
		File files[];
		LayoutInflater inflater;

		public FileListAdapter(Context context, File files[]) {
			this.context = context;
			this.files = files;
			inflater = LayoutInflater.from(context);
		}

		public void setFiles(File[] files) {
			this.files = files;
		}

		public int getCount() {
			return files != null ? files.length : 0;
		}

		public Object getItem(int position) {
			return files[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.d("", "adapter pos=" + position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.notes_adapter, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.filename);
				holder.sizeText = (TextView) convertView.findViewById(R.id.filesize);
				holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String file = files[position].getName();
			Log.d("", file + "=name");
			holder.nameText.setText((position + 1) + ". " + file);
			// The division is integer division before the float conversion, so 1500 bytes shows
			// "1.0 KB" and anything under 1024 bytes shows "0.0 KB".
			float length = files[position].length() / 1024;
			holder.sizeText.setText("    " + Float.toString(length) + " KB");
			// The listener is set on every bind because recycled rows would otherwise keep a stale
			// position.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new SweetAlertDialog(NotePadActivity.this, SweetAlertDialog.WARNING_TYPE).setTitleText(getString(R.string.are_you_sure_delete_file)).setContentText(getString(R.string.it_will_not_be_recovered))
							.setCancelText(getString(android.R.string.no)).setConfirmText(getString(android.R.string.yes)).showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog dialog) {
									dialog.cancel();
								}
							}).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

								@Override
								public void onClick(SweetAlertDialog dialog) {
									dialog.dismissWithAnimation();
									// After the delete, refreshList rescans the folder so the list
									// shows whatever remains on disk.
									files[position].delete();
									refreshList();
								}
							}).show();

				}
			});
			return convertView;
		}

		/**
		 * Caches the row's child views in its tag so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView nameText, sizeText;
			ImageView deleteButton;
		}
	}
}
