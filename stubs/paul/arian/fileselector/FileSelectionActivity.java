/*
 * Stand-in for the file selector library (paul.arian.fileselector), which no registry serves:
 * browses external storage folder by folder, lets the user tick files in any folder, and
 * returns them on Upload as the Serializable extra "upload", an ArrayList<File>.
 */
package paul.arian.fileselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class FileSelectionActivity extends Activity {

	private static final String KEY_FOLDER = "folder";
	private static final String KEY_TICKED = "ticked";

	private File root;
	private File current;
	// rows.get(i) is the File behind list row i: the parent for "..", else a folder or file.
	private final ArrayList<File> rows = new ArrayList<File>();
	private final ArrayList<String> labels = new ArrayList<String>();
	private final LinkedHashSet<File> ticked = new LinkedHashSet<File>();
	private ListView listView;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = Environment.getExternalStorageDirectory();
		File start = root;
		if (savedInstanceState != null) {
			String folder = savedInstanceState.getString(KEY_FOLDER);
			if (folder != null) {
				start = new File(folder);
			}
			ArrayList<String> saved = savedInstanceState.getStringArrayList(KEY_TICKED);
			if (saved != null) {
				for (String path : saved) {
					ticked.add(new File(path));
				}
			}
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels);
		listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = rows.get(position);
				if (file.isDirectory()) {
					show(file);
				} else if (listView.isItemChecked(position)) {
					ticked.add(file);
				} else {
					ticked.remove(file);
				}
			}
		});
		layout.addView(listView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		Button upload = new Button(this);
		upload.setText("Upload");
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("upload", new ArrayList<File>(ticked));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.addView(upload, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
		show(start);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_FOLDER, current.getAbsolutePath());
		ArrayList<String> paths = new ArrayList<String>();
		for (File file : ticked) {
			paths.add(file.getAbsolutePath());
		}
		outState.putStringArrayList(KEY_TICKED, paths);
	}

	/** Lists dir: "..", when below the root, then sub-folders, then files; hidden entries are left out. */
	private void show(File dir) {
		current = dir;
		rows.clear();
		labels.clear();
		if (!dir.equals(root) && dir.getParentFile() != null) {
			rows.add(dir.getParentFile());
			labels.add("..");
		}
		File[] children = dir.listFiles();
		if (children == null) {
			children = new File[0];
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory() && !child.getName().startsWith(".")) {
				rows.add(child);
				labels.add(child.getName() + "/");
			}
		}
		for (File child : children) {
			if (!child.isDirectory() && !child.getName().startsWith(".")) {
				rows.add(child);
				labels.add(child.getName());
			}
		}
		adapter.notifyDataSetChanged();
		listView.clearChoices();
		for (int i = 0; i < rows.size(); i++) {
			listView.setItemChecked(i, ticked.contains(rows.get(i)));
		}
	}
}
