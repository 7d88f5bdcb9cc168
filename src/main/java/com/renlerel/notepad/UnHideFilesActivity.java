/*
 * Lists the files kept in the app's hidden files folder and lets the user tick some, then restore
 * them to a visible place or delete them. It also moves files returned by another activity into
 * that folder. Ticks live in FileListAdapter, which mirrors them into the activity's shared
 * selectedFiles list. Each button confirms through a dialog and then hands that list to an
 * AsyncTask. Each task works off the UI thread and then rereads the folder into the adapter, which
 * also clears the selection. Original paths are remembered in the default SharedPreferences, keyed
 * by file name, so that restoreFiles can put files back.
 */
package com.renlerel.notepad;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gc.materialdesign.views.ButtonFloat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;

public class UnHideFilesActivity extends AutoLockActivity 
{
	ImageView backButton;
	File[] files;
	/**
	 * Files the user has ticked. FileListAdapter adds and removes entries, and updateFiles empties
	 * the list whenever the listing is reloaded.
	 */
	ArrayList<File> selectedFiles = null;
	FileListAdapter adapter;
	/**
	 * The hidden files folder (appRoot plus filesPath). Each task's onPostExecute lists it again.
	 */
	File folder;
	String rootPath;
	SharedPreferences prefs = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unhide_files);
		
		// The Utils static paths are set by super.onCreate, which runs new Utils(), so they can be
		// read only after that call.
		rootPath = Utils.appRoot;
		folder = new File(rootPath+"/"+Utils.filesPath);
		files = folder.listFiles();
		Log.d("","size="+files.length);
		selectedFiles = new ArrayList<>();
		// The adapter keeps this array and sizes its tick states from it. onResume later replaces
		// both.
		adapter = new FileListAdapter(UnHideFilesActivity.this,files);
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		
		final ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		ImageView unHideButton = (ImageView) findViewById(R.id.button_unhide);
		ButtonFloat deleteButton = (ButtonFloat) findViewById(R.id.delete);
		deleteButton.setBackgroundColor(getResources().getColor(R.color.header));
		unHideButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{	

				// Nothing happens until the user confirms. The restore task then receives
				// selectedFiles itself rather than a copy, and an empty selection moves nothing.
				new SweetAlertDialog(UnHideFilesActivity.this, SweetAlertDialog.WARNING_TYPE)
				.setTitleText(getString(R.string.are_you_sure_unhide))
				.setContentText(getString(R.string.it_will_be_visible))
				.setCancelText(getString(android.R.string.no))
				.setConfirmText(getString(android.R.string.yes))
				.showCancelButton(true)
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.cancel();
					}
				})
				.setConfirmClickListener( new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						Log.d("","selectedFiles:"+selectedFiles.size());
						new RestoreFilesTask().execute(selectedFiles);
					}
				})
				.show();


			}
		});
		deleteButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{

					new SweetAlertDialog(UnHideFilesActivity.this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText(getString(R.string.are_you_sure_delete_file))
					.setContentText(getString(R.string.it_will_not_be_recovered))
					.setCancelText(getString(android.R.string.no))
					.setConfirmText(getString(android.R.string.yes))
					.showCancelButton(true)
					.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.cancel();
						}
					})
					.setConfirmClickListener( new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismissWithAnimation();
							new DeleteFilesTask().execute(selectedFiles);
						}
					})
					.show();

			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The folder is listed again on every resume, including the one right after onCreate, so
		// outside changes show up and any ticks are reset.
		files = new File(rootPath+"/"+Utils.filesPath).listFiles();
		Log.d("","resume size="+files.length);
		adapter.updateFiles(files);
		adapter.notifyDataSetChanged();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 0 with RESULT_OK expects an ArrayList<File> under the "upload" extra, and
		// those files are moved into the hidden folder in the background. Other codes and results
		// are ignored.
		switch(requestCode) 
		{ 
		case 0:
			if(resultCode==RESULT_OK)
			{
				ArrayList<File> uploads = (ArrayList<File>) data.getSerializableExtra("upload");
				Log.d("","Files:"+uploads.size());
				new UploadFilesTask().execute(uploads);
			}
		}
	}
	
	/**
	 * Binds the file array to list rows. checkedStates holds one tick flag per index, so its size
	 * must match files; the constructor and updateFiles both ensure this.
	 */
	class FileListAdapter extends BaseAdapter
	{
		File[] files;
		LayoutInflater inflater;
		Context context;
		ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();
		
		public FileListAdapter(Context c, File[] files)
		{
			context = c;
			this.files=files;
			inflater = LayoutInflater.from(context);
			checkedStates.clear();
			for(int i=0;i<files.length;i++)
			{
				checkedStates.add(false);
			}
		}
		
		public void updateFiles(File[] files)
		{
			this.files=files;
			// The ticks are reset, so the files they selected are dropped too.
			selectedFiles.clear();
			checkedStates.clear();
			for(int i=0;i<files.length;i++)
			{
				checkedStates.add(false);
			}
		}
		
		@Override
		public int getCount() 
		{
			// A null listing shows as an empty list.
			return files!=null?files.length:0;
		}

		@Override
		public Object getItem(int pos) 
		{
			return files[pos];
		}

		@Override
		public long getItemId(int pos) 
		{
			return pos;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup parent) 
		{
			ViewHolder holder;
			Log.d("","adapter pos="+pos);
			// Rows are recycled. A new row is inflated and its views are cached in a ViewHolder
			// tag, while a reused row takes the cached views back. Either way, every field below
			// must be set again for this position.
			if(v==null)
			{
				v = inflater.inflate(R.layout.unhide_files_adapter, null);
				holder = new ViewHolder();
				holder.fileName = (TextView) v.findViewById(R.id.filename);
				holder.fileSize = (TextView) v.findViewById(R.id.filesize);
				holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) v.getTag();
			}
			// Stored names are in encoded form. '&' is turned into '/' before
			// FileNameCodec.decode sees the name.
			String name = files[pos].getName().replaceAll("(&)", "/");
			Log.d("",name+"=name");
			holder.fileName.setText(FileNameCodec.decode(name));
			// The byte count is divided as a long before it is widened to float. For example, 1536
			// bytes gives 1 and shows as "1.0 KB", and anything under 1024 bytes shows "0.0 KB".
			float size = files[pos].length() / 1024;
			holder.fileSize.setText(Float.toString(size)+" KB");
			// The tick is taken from checkedStates, not from the recycled CheckBox, so a reused
			// row does not carry over another file's tick.
			holder.checkBox.setChecked(checkedStates.get(pos));
			final ViewHolder clickHolder = holder;
			// A tap anywhere on the row toggles the tick and keeps the CheckBox, checkedStates and
			// selectedFiles in step. The pos value is fixed when the listener is created, and
			// binding the row again replaces the listener.
			v.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					if(clickHolder.checkBox.isChecked())
					{
						selectedFiles.remove(files[pos]);
						clickHolder.checkBox.setChecked(false);
						checkedStates.set(pos, false);
					}
					else
					{
						selectedFiles.add(files[pos]);
						clickHolder.checkBox.setChecked(true);
						checkedStates.set(pos, true);
					}
				}
			});
			return v;
		}
		
		class ViewHolder
		{
			CheckBox checkBox;
			TextView fileName;
			TextView fileSize;
		}
	}

	private class DeleteFilesTask extends AsyncTask<ArrayList<File>, Void, Void>
	{
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() 
		{
			progressDialog = new ProgressDialog(UnHideFilesActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Deleting...");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(ArrayList<File>... files) 
		{
			// Only the first argument list is used. A file that is not deleted stays in the folder
			// and reappears when the folder is listed again.
			for(int i=0;i<files[0].size();i++)
				files[0].get(i).delete();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{	
			// Runs on the UI thread after the background work. updateFiles clears selectedFiles,
			// which is the same list that was just processed.
			adapter.updateFiles(folder.listFiles());
			adapter.notifyDataSetChanged();
			progressDialog.dismiss();
		}
	}
	
	
	private class UploadFilesTask extends AsyncTask<ArrayList<File>, Void, Void>
	{
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() 
		{
			progressDialog = new ProgressDialog(UnHideFilesActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Processing...");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(ArrayList<File>... files) 
		{
			uploadFiles(files[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{	
			adapter.updateFiles(folder.listFiles());
			adapter.notifyDataSetChanged();
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Moves each given file into the hidden folder under its encoded name and records the original
	 * name, mapped to the original path, in the default SharedPreferences for restoreFiles to
	 * read. When the encoded name is already taken, the file is stored under a timestamped name,
	 * and that name becomes the key instead.
	 */
	private void uploadFiles(ArrayList<File> files)
	{
		String DestName = "/"+Utils.filesPath;
		File folder = new File((rootPath+DestName));
		Log.d("","folder exists:"+folder.exists());
		if(!folder.exists())
		{
			boolean b = folder.mkdirs();
			Log.d("","creating folder at location:"+rootPath+DestName+" status:"+b);
		}
		int fileNum = 0;
		while(fileNum<files.size())
		{
			// Each "/" in the encoded name is replaced so that the name stays a single path
			// component inside the folder.
			String name = FileNameCodec.encode(files.get(fileNum).getName()).replaceAll("/", "(&)");
			File checkFile = new File(rootPath+DestName+"/"+name);
			if(!checkFile.exists())
			{
				moveFile(files.get(fileNum), rootPath+DestName+"/"+name);
				prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(files.get(fileNum).getName(), files.get(fileNum).getPath());
				edit.commit();
			}
			else
			{
				Log.d("","File Already exists...renaming file");
				java.util.Date date= new java.util.Date();
				// A name without a dot just gets the timestamp at its end.
				String[] filename = files.get(fileNum).getName().split("\\.", 2);
				String datetime = new Timestamp(date.getTime()).toString();
				// Timestamp.toString puts a space between the date and the time, and removing
				// whitespace keeps that space out of the file name.
				datetime = datetime.replaceAll("\\s+", "");
				filename[0] = filename[0] + datetime;
				StringBuffer s = new StringBuffer();
				s.append(filename[0]).append(filename.length>1 ? "."+filename[1] : "");
				prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = prefs.edit();
				// The key is the timestamped name, so it matches what restoreFiles gets when it
				// decodes this file's stored name.
				edit.putString(s.toString(), files.get(fileNum).getPath());
				edit.commit();
				name = FileNameCodec.encode(s.toString()).replaceAll("/", "(&)");
				moveFile(files.get(fileNum), rootPath+DestName+"/"+name);
			}
			fileNum++;
		}
	}
	
	private class RestoreFilesTask extends AsyncTask<ArrayList<File>, Void, Void>
	{
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() 
		{
			progressDialog = new ProgressDialog(UnHideFilesActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Processing...");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(ArrayList<File>... files) 
		{
			restoreFiles(files[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{	
			adapter.updateFiles(folder.listFiles());
			adapter.notifyDataSetChanged();
			progressDialog.dismiss();
		}
	}
	
	/**
	 * For each selected file, decodes the stored name to get the key written by uploadFiles. If a
	 * path is found and the "restore" preference is on (default true), the file goes back to that
	 * path. Otherwise it goes to Restored/Files on external storage under its decoded name. In
	 * both cases, an existing file at the target gets a timestamp inserted before its first dot. A
	 * null list does nothing.
	 */
	private void restoreFiles(ArrayList<File> files)
	{
		if(files!=null)
		{
			SharedPreferences prefsRestore = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			for(int i=0;i<files.size();i++)
			{
				String DestPath = prefsRestore.getString(FileNameCodec.decode(files.get(i).getName().replaceAll("(&)", "/")), null);
				File source = files.get(i);

				// Turning "restore" off sends every file to Restored/Files, even when its original
				// path is known.
				if(DestPath!=null && prefsRestore.getBoolean("restore", true))
				{
					File file = new File(DestPath);
					if(file.exists())
					{
						java.util.Date date= new java.util.Date();
						String[] filename = file.getName().split("\\.", 2);
						String datetime = new Timestamp(date.getTime()).toString();
						datetime = datetime.replaceAll("\\s+", "");
						filename[0] = filename[0] + datetime;
						StringBuffer s = new StringBuffer();
						s.append(filename[0]).append(filename.length>1 ? "."+filename[1] : "");
						moveFile(source, file.getParent()+"/"+s.toString());
					}
					else
					{
						moveFile(source, DestPath);
					}
				}
				else
				{
					String path = Environment.getExternalStorageDirectory().toString()+"/Restored/Files";
					File folder = new File(path);
					if(!folder.exists())
						folder.mkdirs();
					String name = source.getName().replaceAll("(&)", "/");
					path = path +"/"+FileNameCodec.decode(name);
					File file = new File(path);
					if(file.exists())
					{
						java.util.Date date= new java.util.Date();
						String[] filename = file.getName().split("\\.", 2);
						String datetime = new Timestamp(date.getTime()).toString();
						datetime = datetime.replaceAll("\\s+", "");
						filename[0] = filename[0] + datetime;
						StringBuffer s = new StringBuffer();
						s.append(filename[0]).append(filename.length>1 ? "."+filename[1] : "");
						moveFile(source, file.getParent()+"/"+s.toString());
					}
					else
					{
						moveFile(source, path);
					}
				}
			}
		}
	}
	
	/**
	 * Moves file to dest and returns false only when an exception is thrown. A dest containing the
	 * external storage path is moved with renameTo. Any other dest is copied in 1024-byte chunks,
	 * and then the source is deleted. If dest cannot be opened for writing, the copy goes to
	 * Restored/Files under dest's last name component, with a timestamp added if that name exists.
	 */
	private boolean moveFile(File file, String dest) 
	{		
		boolean status = true;
		// This is a substring test, so any dest that contains the path string anywhere takes the
		// rename branch.
		boolean external = dest.contains(Environment.getExternalStorageDirectory().toString());
		try 
		{
			if(!external)
			{
				FileInputStream fileInputStream = new FileInputStream(file);
				Log.d("", "filename="+dest+"file="+file);
				FileOutputStream fileOutputStream;
				try
				{
					fileOutputStream = new FileOutputStream(dest);
				}
				catch(Exception e)
				{
					// Destination not writable: fall back to the Restored/Files folder
					String path = Environment.getExternalStorageDirectory().toString()+"/Restored/Files";
					File folder = new File(path);
					if(!folder.exists())
						folder.mkdirs();
					String s = new File(dest).getName();
					File outputfile = new File(path+"/"+s);
					if(outputfile.exists())
					{
						java.util.Date date= new java.util.Date();
						String[] filename = outputfile.getName().split("\\.", 2);
						String datetime = new Timestamp(date.getTime()).toString();
						datetime = datetime.replaceAll("\\s+", "");
						filename[0] = filename[0] + datetime;
						StringBuffer sb = new StringBuffer();
						sb.append(filename[0]).append(filename.length>1 ? "."+filename[1] : "");
						fileOutputStream = new FileOutputStream(path+"/"+sb.toString());
					}
					else
						fileOutputStream = new FileOutputStream(path+"/"+s);
					e.printStackTrace();
				}
				
				byte[] buffer = new byte[1024];
				int count = -1;
				while((count =fileInputStream.read(buffer))>0)
				{
					fileOutputStream.write(buffer,0,count);
				}
				Log.d("", "File copied");
				// The source is deleted only after the whole copy has been written. If reading or
				// writing throws, the outer catch is reached first and the source stays in place.
				file.delete();
				Log.d("", "old file deleted");
				fileInputStream.close();
				fileOutputStream.close();
			}
			else
			{
				file.renameTo(new File(dest));
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			status = false;
		}
		return status;

	}
}
