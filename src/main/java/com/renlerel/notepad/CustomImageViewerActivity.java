/*
 * Shows a single image, named by the intent's "path" extra, full-screen with the same unhide,
 * delete, details and share buttons as the folder gallery. The file sits in a one-element array
 * behind a one-page ViewerPagerAdapter, so each handler's files[pager.getCurrentItem()] resolves
 * to it. Unhide runs ViewerRestoreTask, which calls restoreFile and moveFile off the UI thread to
 * send the file to the location stored in default preferences under its decoded name, or else to a
 * Restored/Images folder, and then closes the screen. Delete also closes the screen once the file
 * is removed.
 */
package com.renlerel.notepad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class CustomImageViewerActivity extends AutoLockActivity {
	
	
	ImageView backButton;
	ImageView unhideButton;
	private ViewerPagerAdapter pagerAdapter;
	SharedPreferences preferences;
	/**
	 * The one image shown, set in onCreate.
	 */
	File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_custom_gallery);

		 backButton= (ImageView)findViewById(R.id.back);
		
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                onBackPressed();
			}
		});
		unhideButton =(ImageView)findViewById(R.id.unhide);
		final ViewPager pager=(ViewPager)findViewById(R.id.viewPager1);
		// The image's path comes from the intent, so a recreated activity still finds it.
		file=new File(getIntent().getStringExtra("path"));
		// Wrapped in an array so the handlers index it like a folder listing; with a single page,
		// the pager's current item is 0.
		final File[] files={file};
		
		
		ArrayList<String> paths=new ArrayList<String>();
		paths.add(file.getPath());
		pagerAdapter=new ViewerPagerAdapter(paths);
		pager.setAdapter(pagerAdapter);
		
		Log.d("", "files="+(paths.size()));

		final ImageView shareButton=(ImageView)findViewById(R.id.share);
		ImageView deleteButton=(ImageView)findViewById(R.id.delete);	
		ImageView detailsButton=(ImageView)findViewById(R.id.details);
		
		
		unhideButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				new SweetAlertDialog(CustomImageViewerActivity.this, SweetAlertDialog.WARNING_TYPE)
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
			    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			        @Override
			        public void onClick(SweetAlertDialog sDialog) {
			        	sDialog.dismissWithAnimation();
			        	ViewerRestoreTask task = new ViewerRestoreTask();      
					    // The task restores the file in the background and finishes the activity
					    // when done.
					    task.execute(files[pager.getCurrentItem()]);
			        }
			    })
			    .show();				
			}
		});
		
		deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new SweetAlertDialog(CustomImageViewerActivity.this, SweetAlertDialog.WARNING_TYPE)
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
			    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			        @Override
			        public void onClick(SweetAlertDialog sDialog) {
			        	sDialog.dismissWithAnimation();			        	
			        	files[pager.getCurrentItem()].delete();
			        	// With its only image deleted, the screen has nothing left to show, so it
			        	// closes.
			        	finish();
			        }
			    })
			    .show();
			}
		});
		
		detailsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				AlertDialog.Builder builder = new AlertDialog.Builder(CustomImageViewerActivity.this);
		        builder.setTitle(getString(R.string.details));
		        File file=files[pager.getCurrentItem()];
		        // '&' in the stored name stands for '/'
		        String name = file.getName().replaceAll("(&)", "/");
		        // The location comes from preferences keyed by the decoded name, falling back to
		        // that decoded name when nothing is stored.
		        String path=preferences.getString(FileNameCodec.decode(name),FileNameCodec.decode(name));
		        
		        // Integer division gives whole kilobytes, so 2047 bytes shows as 1 KB.
		        String message=getString(R.string.location)+":"+path+"\n"+
		        getString(R.string.size)+":"+file.length()/1024+" KB";		        
		        builder.setMessage(message);
		        builder.show();
			}
		});
	
		
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareImage(files[pager.getCurrentItem()]);
			}
		});
		
	}

	private void shareImage(File file) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    intent.setType("image/*");
	    Uri tmpUri=Uri.fromFile(file);
	    intent.putExtra(android.content.Intent.EXTRA_STREAM, tmpUri);
	    startActivity(Intent.createChooser(intent,
	            getString(R.string.share_image)));
	}
	
	class ViewerPagerAdapter extends PagerAdapter{
		
		ArrayList<String> paths;
		ImageLoader loader;
		/**
		 * Holds one path here, and the loader is built once for the adapter.
		 */
		public ViewerPagerAdapter(ArrayList<String> paths) {
			this.paths=paths;
			loader=new ImageLoader(CustomImageViewerActivity.this);
		}
		
		
		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view== object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView =LayoutInflater.from(getApplicationContext()).inflate(R.layout.fullscreenimage, null);
			
			TouchImageView image=(TouchImageView)itemView.findViewById(R.id.imgDisplay);
			loader.displayImage(paths.get(position), image);
			
			((ViewPager)container).addView(itemView);
			// The view itself is returned as the page key, matching the identity check in
			// isViewFromObject.
			return itemView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}
		@Override
		public int getItemPosition(Object object) {
			// No item keeps its position, so every page is rebuilt
			return POSITION_NONE;
		}
		
	}
	
	
	/**
	 * Sends the file to its stored original path when the "restore" preference allows it, or else
	 * to Restored/Images under external storage; a null file does nothing.
	 */
	private void restoreFile(File file) {
		if (file != null) {
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		String path = null;
    		boolean restore=true;    		
    			String name = file.getName().replaceAll("(&)", "/");
    			path = preferences.getString(FileNameCodec.decode(name), null);
    			// A missing "restore" preference counts as true; with no stored path, the fallback
    			// folder is forced.
    			if(path!=null)
    				restore = preferences.getBoolean("restore", true);
    			else
    				restore=false;
    		if (path != null && restore) {
    			moveFile(file, path);
    		} else {
    			
    			// Created with its parent folders when absent, so the move has a directory to land
    			// in.
    			path = Environment.getExternalStorageDirectory().toString() + "/Restored/Images";
    			File parentDir=new File(path);
                if(!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                moveFile(file, path + "/" + FileNameCodec.decode(name));
    		}
    	}
	}

	/**
	 * Moves file to filename, then inserts a MediaStore row for the new path; any exception is
	 * printed and yields false.
	 */
	private boolean moveFile(File file, String filename) {
		boolean result = false;
		// A file already at the target is kept: the moved file gets a timestamp before the first
		// dot of its name, as the unhide screen does.
		File target = new File(filename);
		if (target.exists()) {
			// Only the first dot splits the name: "img.png" becomes "img", then the timestamp,
			// then ".png", while "img" with no dot gets the timestamp and no extension.
			String[] parts = target.getName().split("\\.", 2);
			parts[0] = parts[0] + new java.sql.Timestamp(new java.util.Date().getTime()).toString().replaceAll("\\s+", "");
			filename = target.getParent() + "/" + parts[0] + (parts.length > 1 ? "." + parts[1] : "");
		}
    	// Rename is used for files already under external storage, and a byte copy plus delete for
    	// the rest, because File.renameTo may fail across file systems.
    	boolean external = file.getAbsolutePath().contains(Environment.getExternalStorageDirectory().toString());
    	try {
    		if (!external) {
    			FileInputStream inStream = new FileInputStream(file);
    			Log.d("", "filename="+filename+"file="+file);
    			FileOutputStream outStream = new FileOutputStream(filename);
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at the end of the stream, which ends the 1024-byte copy loop.
				while ((length = inStream.read(buffer)) > 0){
					outStream.write(buffer, 0, length);
				}

				Log.d("", "File copied");

				// Deleting only after the copy loop keeps the source until every byte is written.
				file.delete();

				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filename);	    
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");	    
				getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


				Log.d("", "old file deleted");

				inStream.close();
				outStream.close();
			} else {
				file.renameTo(new File(filename));								
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filename);	    
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");	    
				getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
    		result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around a background restoreFile call.
	 */
	private class ViewerRestoreTask extends AsyncTask<File, Void, Void> {
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
        	progressDialog = new ProgressDialog(CustomImageViewerActivity.this);
    		progressDialog.setIndeterminate(true);
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setMessage("Processing...");
    		progressDialog.show();
        }

        @Override
        protected Void doInBackground(File... params) {
        	restoreFile(params[0]);
            return null;
        }
       

        @Override
        protected void onPostExecute(Void result) {
        	progressDialog.dismiss();
				// The image has left its hidden folder, so the viewer closes instead of
				// refreshing.
				finish();
        }
}
}
