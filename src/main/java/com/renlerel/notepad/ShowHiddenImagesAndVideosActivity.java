/*
 * Lists the files of one hidden folder as a grid, lets the user tick some of them, and after a
 * confirmation dialog either deletes them or moves them back out of hiding. The folder path is
 * built from Utils.appRoot, a media subdirectory chosen by the "type" extra, and the "folder"
 * extra. Taps in the adapter add files to and remove them from the shared selectedFiles list,
 * which both background tasks receive. When a task finishes it relists the folder into the
 * adapter, and that also clears the selection. Restoring chooses a target path in restoreFiles and
 * then moves or copies each file in restoreFile.
 */
package com.renlerel.notepad;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFloat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class ShowHiddenImagesAndVideosActivity extends AutoLockActivity{
	/**
	 * Files ticked in the grid, in the order they were tapped. The tap handler fills this list,
	 * and the same list object is passed to DeleteTask or RestoreTask.
	 */
	ArrayList<File> selectedFiles=null;
	FileGridAdapter adapter;
	ImageView backButton;
	TextView titleView;
	
	String rootPath;
	String folderName;
	String typeDir=null;
	File hiddenDir;
	/**
	 * The raw "type" extra. restoreFiles and restoreFile read it again to pick the Restored
	 * subfolder and the MediaStore table.
	 */
	String mediaType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// A window feature has to be requested before any content is added, so this call comes
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_hidden);
		
		backButton=(ImageView) findViewById(R.id.back);
		titleView=(TextView) findViewById(R.id.title);
		
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mediaType = getIntent().getStringExtra("type");
		
		// "images", "videos" and "audio" pick a subdirectory and a title; the same extra also picks
		// the thumbnail kind in getView.
		if(mediaType.equals("images")){
			typeDir="/"+Utils.imagesPath;
			titleView.setText(getString(R.string.unhide_images));
		}
		else if(mediaType.equals("videos")){
			typeDir="/"+Utils.videosPath;
			titleView.setText(getString(R.string.unhide_videos));
		}
		else if(mediaType.equals("audio")){
			typeDir="/"+Utils.audioPath;
			titleView.setText(getString(R.string.unhide_audio));
		}
		
		folderName=getIntent().getStringExtra("folder");
		
		rootPath=Utils.appRoot;
		// The hidden folder for one type and folder name: appRoot, then the type subdirectory,
		// then the folder name.
		hiddenDir=new File(rootPath+typeDir+"/"+folderName);
		
		// listFiles gives null when the directory is missing or unreadable. The adapter takes null
		// and then shows an empty grid.
		File[] files=hiddenDir.listFiles();
		selectedFiles=new ArrayList<File>();
		
		adapter=new FileGridAdapter(this, files);
		GridView gridView=(GridView) findViewById(R.id.gridView1);
		gridView.setAdapter(adapter);
		
		ImageView imageButtonRestore=(ImageView) findViewById(R.id.button_unhide);
		ButtonFloat buttonDelete=(ButtonFloat) findViewById(R.id.button_delete);
		buttonDelete.setBackgroundColor(getResources().getColor(R.color.header));
		
		imageButtonRestore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new cn.pedant.SweetAlert.SweetAlertDialog(ShowHiddenImagesAndVideosActivity.this, cn.pedant.SweetAlert.SweetAlertDialog.WARNING_TYPE)
				.setTitleText(getString(R.string.are_you_sure_unhide))
				.setContentText(getString(R.string.it_will_be_visible))
				.setCancelText(getString(android.R.string.no))
				.setConfirmText(getString(android.R.string.yes))
				.showCancelButton(true)
				.setCancelClickListener(new cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(cn.pedant.SweetAlert.SweetAlertDialog sDialog) {
						sDialog.cancel();
					}
				})
				.setConfirmClickListener(new cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(cn.pedant.SweetAlert.SweetAlertDialog sDialog)
					{
						sDialog.dismissWithAnimation();
						// The task gets the live selection list, not a copy. It runs after the
						// confirm button has dismissed the dialog.
						new RestoreTask().execute(selectedFiles);
					}
				}).show();
				
				
			}
		});
		
		
		
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new cn.pedant.SweetAlert.SweetAlertDialog(ShowHiddenImagesAndVideosActivity.this, cn.pedant.SweetAlert.SweetAlertDialog.WARNING_TYPE)
				.setTitleText(getString(R.string.are_you_sure_delete_file))
				.setContentText(getString(R.string.it_will_not_be_recovered))
				.setCancelText(getString(android.R.string.no))
				.setConfirmText(getString(android.R.string.yes))
				.showCancelButton(true)
				.setCancelClickListener(new cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(cn.pedant.SweetAlert.SweetAlertDialog sDialog) {
						sDialog.cancel();
					}
				})
				.setConfirmClickListener(new cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(cn.pedant.SweetAlert.SweetAlertDialog sDialog)
					{
						sDialog.dismissWithAnimation();
						new DeleteTask().execute(selectedFiles);
					}
				}).show();
				
				
			}
		});
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The folder is rebuilt from the fields and relisted from disk, so files changed while the
		// activity was paused show up. Because this also goes through updateFiles, every tick and
		// the selection are cleared on each resume, including the first one right after onCreate.
		File hiddenDir=new File(rootPath+typeDir+"/"+folderName);
		adapter.updateFiles(hiddenDir.listFiles());
		adapter.notifyDataSetChanged();
	}
	
	class FileGridAdapter extends BaseAdapter{
		Context context;
		File[] files;
		/**
		 * Holds one tick flag per index of files and is kept the same length. A recycled cell
		 * takes its checkbox state from here, not from the position it showed before.
		 */
		ArrayList<Boolean> checkedStates=new ArrayList<Boolean>();
		LayoutInflater inflater;
		ImageLoader imageLoader;
		
		public FileGridAdapter(Context c,File[] files) {
			this.context=c;
			this.files=files;
			this.inflater=LayoutInflater.from(context);
			imageLoader=new ImageLoader(context);
			
			checkedStates.clear();
			
			if (files!=null) {
				for (int i = 0; i < files.length; i++) {
					checkedStates.add(false);
				}
			}
		}
		
		public void updateFiles(File[] files){
			this.files=files;
			// The ticks are reset, so the files they selected are dropped too.
			selectedFiles.clear();
			checkedStates.clear();
			if (files!=null) {
				for (int i = 0; i < files.length; i++) {
					checkedStates.add(false);
				}
			}
		}

		@Override
		public int getCount() {
			// A null listing counts as zero cells.
			return (files!=null)?files.length:0;
		}

		@Override
		public Object getItem(int position) {
			return files[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView==null) {
				convertView=inflater.inflate(R.layout.show_hidden_adapter, null);
				viewHolder=new ViewHolder();
				viewHolder.thumbnail=(ImageView) convertView.findViewById(R.id.imageView1);
				viewHolder.checkBox=(CheckBox) convertView.findViewById(R.id.checkBox1);
				viewHolder.label=(TextView) convertView.findViewById(R.id.label);
				
				convertView.setTag(viewHolder);
			}
			else{
				viewHolder=(ViewHolder) convertView.getTag();
			}
			
			// The extra is read from the intent again on every bind. It holds the same value as
			// mediaType, so one cell shows either a thumbnail or a label, never both.
			if (getIntent().getStringExtra("type").equals("images")) {
				imageLoader.displayImage(files[position].getPath(),viewHolder.thumbnail);
			}
			else if(getIntent().getStringExtra("type").equals("videos")){
				// The video thumbnail is decoded on the UI thread each time a cell is bound. If no
				// frame can be extracted, the result is null and the cell shows no image.
				Bitmap thumbnail=ThumbnailUtils.createVideoThumbnail(files[position].getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
				viewHolder.thumbnail.setImageBitmap(thumbnail);
			}
			else if(getIntent().getStringExtra("type").equals("audio")){
				// Audio has no thumbnail, so the cell shows the decoded name.
				viewHolder.label.setText(FileNameCodec.decode(files[position].getName().replaceAll("(&)", "/")));
			}
			
			// Recycled views keep their old checkbox state, so the flag is reapplied here on every
			// bind.
			viewHolder.checkBox.setChecked(checkedStates.get(position));
			// A final alias lets the listener reach this particular cell's checkbox.
			final ViewHolder clickHolder=viewHolder;
			// Tapping the thumbnail toggles the file's selection
			viewHolder.thumbnail.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (clickHolder.checkBox.isChecked()) {
						clickHolder.checkBox.setChecked(false);
						// List.remove matches by File.equals, which compares paths. The listener
						// is attached again on every bind, so position always refers to the file
						// the cell currently shows.
						selectedFiles.remove(files[position]);
						checkedStates.set(position, false);
					}
					else{
						clickHolder.checkBox.setChecked(true);
						selectedFiles.add(files[position]);
						checkedStates.set(position, true);
					}
				}
			});
			
			return convertView;
		}
		
		class ViewHolder{
			ImageView thumbnail;
			CheckBox checkBox;
			TextView label;
		}
	}

	
	private class DeleteTask extends AsyncTask<ArrayList<File>, Void, Void>{
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog=new ProgressDialog(ShowHiddenImagesAndVideosActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Deleting...");
			progressDialog.show();
		}
		@Override
		protected Void doInBackground(ArrayList<File>... params) {
			// Runs on the worker thread. Only the list passed first to execute is used, and its
			// files are deleted one by one in selection order.
			for (int i = 0; i < params[0].size(); i++) {
				params[0].get(i).delete();
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, so it is safe to change the adapter and the
			// dialog from here.
			onDeleteFinished(result);
		}
		protected void onDeleteFinished(Void result){
			// Relisting from disk drops the deleted files, resets the ticks, and empties
			// selectedFiles.
			adapter.updateFiles(hiddenDir.listFiles());
			adapter.notifyDataSetChanged();
			progressDialog.dismiss();
		}
	}
	
	private class RestoreTask extends AsyncTask<ArrayList<File>,Void,Void>
	{
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() 
		{	
			progressDialog=new ProgressDialog(ShowHiddenImagesAndVideosActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Processing...");
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(ArrayList<File>... params) 
		{
			// Only the first argument list is restored; the method's boolean results are not
			// collected.
			restoreFiles(params[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			onRestoreFinished(result);
		}
		
		protected void onRestoreFinished(Void result){
			adapter.updateFiles(hiddenDir.listFiles());
			adapter.notifyDataSetChanged();
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Runs on the AsyncTask worker thread. Hidden names use '&' where the original path had '/',
	 * and that is turned back before the name is decoded. The stored path is used only while the
	 * "restore" preference is true, which is its default. Otherwise the file goes to
	 * Restored/Images, Restored/Videos or Restored/Audio.
	 */
	private void restoreFiles(ArrayList<File> files)
	{
		// With a null list nothing is restored, and the dialog is still dismissed in
		// onPostExecute.
		if(files==null)
			return;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		for(int i=0;i<files.size();i++)
		{
			// The original path is stored under the decoded file name
			String originalFilePath = sp.getString(FileNameCodec.decode(files.get(i).getName().replaceAll("(&)", "/")), null);
			File file = files.get(i);
			
			if(originalFilePath!=null && sp.getBoolean("restore", true))
			{
				File f =new File(originalFilePath);
				if(f.exists())
				{
					// The new name gets a timestamp with its whitespace removed, so photo.jpg
					// becomes photo<yyyy-mm-dd><hh:mm:ss.f>.jpg. The timestamp goes before the first
					// dot, or at the end of a name without one.
					Date date = new Date();
					// Splitting with a limit of 2 cuts only at the first dot. For example,
					// "clip.tar.gz" becomes "clip" and "tar.gz", so the timestamp lands after
					// "clip".
					String[] s=f.getName().split("\\.", 2);
					String ts = new Timestamp(date.getTime()).toString();
			        ts = ts.replaceAll("\\s+","");			    
			        s[0]=s[0]+ts;
			        restoreFile(file,f.getParent()+"/"+s[0]+(s.length>1 ? "."+s[1] : ""));
				}
				else{
					// The stored location is free, so the file goes back to exactly its old path.
					restoreFile(file,originalFilePath);
					
				}
				
			}
			else
			{
				// The fallback folder sits under the external storage root and is created on first
				// use.
				String f="";
				if(mediaType.equals("images"))
					f = Environment.getExternalStorageDirectory().toString()+"/Restored/Images";
				else if(mediaType.equals("audio"))
					f = Environment.getExternalStorageDirectory().toString()+"/Restored/Audio";
				else
					f = Environment.getExternalStorageDirectory().toString()+"/Restored/Videos";
				File fnew = new File(f);
				if(!fnew.exists()){
					fnew.mkdirs();
				}
				String fileName = file.getName().replaceAll("(&)", "/");
				f = f  +"/" + FileNameCodec.decode(fileName);
				fnew = new File(f);
				// A name clash with an earlier restore gets the same whitespace-free timestamp
				// suffix as the path above.
				if(fnew.exists()){
					
					
					
					Date date = new Date();
					String[] s=fnew.getName().split("\\.", 2);
					String ts = new Timestamp(date.getTime()).toString();
					
			        ts = ts.replaceAll("\\s+","");			    
			        s[0]=s[0]+ts;
			        restoreFile(file,fnew.getParent()+"/"+s[0]+(s.length>1 ? "."+s[1] : ""));
				}
				else{
					restoreFile(file,f);
				}
			}
		}
	}
	

	private boolean restoreFile(File file,String filename)
	{
		boolean success=true;
		// The test is a plain substring check against the primary external storage path. A match
		// means the file is moved with a rename; anything else is copied byte by byte and the
		// source is deleted afterwards.
		boolean isCurrentDevice = filename.contains(Environment.getExternalStorageDirectory().toString());
		try 
		{
			if(isCurrentDevice)
			{
				file.renameTo(new File(filename));
				if(mediaType.equals("images"))
				{
					ContentValues image = new ContentValues();
					image.put(MediaStore.Images.ImageColumns.DATA, filename);
					image.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/*");
					// A row is added with the file's path in the DATA column, so media apps can
					// find the restored file.
					getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
				}
				else{
					ContentValues video = new ContentValues();
					video.put(MediaStore.Video.VideoColumns.DATA, filename);
					video.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/*");
					getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
				}
				return success;
			}		
		
		
			FileInputStream fi = new FileInputStream(file);
			Log.d("", "filename="+filename+"file="+file);
			FileOutputStream fo;
			try
			{
				// If the stored target can't be opened for writing, the catch below sends the file
				// to the Restored folder instead.
				fo = new FileOutputStream(filename);
			}
			catch(Exception e1)
			{
				// Target not writable: fall back to the Restored folder
				String f ="";
				if(mediaType.equals("images"))
					f = Environment.getExternalStorageDirectory().toString()+"/Restored/Images";
				else if(mediaType.equals("audio"))
					f = Environment.getExternalStorageDirectory().toString()+"/Restored/Audio";
				else
					f = Environment.getExternalStorageDirectory().toString()+"/Restored/Videos";
				File fnew = new File(f);
				if(!fnew.exists()){
					fnew.mkdirs();
				}
				// Only the last path segment of the failed target is kept as the new file name.
				String name = new File(filename).getName();
				fnew = new File(f+"/"+name);

				if(fnew.exists()){
					
					Date date = new Date();
					String[] s=fnew.getName().split("\\.", 2);
					String ts = new Timestamp(date.getTime()).toString();
			        ts = ts.replaceAll("\\s+","");			    
			        s[0]=s[0]+ts;
			       
					// filename is reassigned so the MediaStore row below records the path that was
					// actually written.
					filename = f+"/"+s[0]+(s.length>1 ? "."+s[1] : "");
					fo = new FileOutputStream(filename);
				}
				else{
					    
					filename = f+"/"+name;
					fo = new FileOutputStream(filename);
				}
			    e1.printStackTrace();
			    
			    
			}
			// The copy reads up to 1024 bytes at a time. read returns -1 at end of stream, which
			// ends the loop.
			byte[] buf = new byte[1024];
			int i = 0;
			while ((i = fi.read(buf)) > 0) 
			{
				fo.write(buf, 0, i);
			}
			Log.d("", "File copied");
			// The hidden source is deleted only after the whole copy loop has finished. An
			// exception during the copy jumps to the outer catch before this point, so the source
			// file stays in place.
			file.delete();
			if(mediaType.equals("images"))
			{
				ContentValues image = new ContentValues();
				image.put(MediaStore.Images.ImageColumns.DATA, filename);
				image.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/*");
				getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
			}
			else{
				ContentValues video = new ContentValues();
				video.put(MediaStore.Video.VideoColumns.DATA, filename);
				video.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/*");
				getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
			}
			Log.d("", "old file deleted");
			fi.close();
			fo.close();
		}

		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception, including one from the fallback FileOutputStream, makes the method
			// return false. In that case the streams opened above are left unclosed.
			success=false;
		}
		return success;
	}
}
