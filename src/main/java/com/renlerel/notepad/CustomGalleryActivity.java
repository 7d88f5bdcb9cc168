/*
 * Shows the entries of one folder as swipeable full-screen images and lets the user unhide,
 * delete, inspect or share the one on screen. The folder and first page come from the intent's
 * "path" and "position" extras. The folder is listed into the files array and a parallel path list
 * for GalleryPagerAdapter, and each button handler picks files[pager.getCurrentItem()]. Unhide
 * runs GalleryRestoreTask, whose background step calls restoreFile and moveFile to send the file
 * to the location stored in default preferences under its decoded name, or else to a
 * Restored/Images folder; delete and restore both relist the folder and rebuild every page.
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

public class CustomGalleryActivity extends AutoLockActivity {
	
	
	ImageView backButton;
	ImageView unhideButton;
	/**
	 * Page to open first, read from the "position" extra; 0 when the extra is absent.
	 */
	int startPosition;
	private String folderPath;
	private GalleryPagerAdapter pagerAdapter;
	// The files of the pages now shown
	private File[] files;
	SharedPreferences preferences;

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
		startPosition=getIntent().getIntExtra("position", 0);
		final ViewPager pager=(ViewPager)findViewById(R.id.viewPager1);
		// Kept in a field because the delete handler and GalleryRestoreTask list this folder again
		// after changing it.
		folderPath =getIntent().getStringExtra("path");
		// Button handlers index this array by the current pager page; it is listed again with the pager.
		files=new File(folderPath).listFiles();
		
		
		// paths[i] is files[i].getPath(), so a pager position names the same file in both: the
		// adapter reads paths while the buttons read files.
		ArrayList<String> paths=getFilePaths(files);
		pagerAdapter=new GalleryPagerAdapter(paths);
		pager.setAdapter(pagerAdapter);
		// Called after setAdapter so the pager already has pages to move to.
		pager.setCurrentItem(startPosition);
		
		Log.d("", "files="+(paths.size()));

		final ImageView shareButton=(ImageView)findViewById(R.id.share);
		ImageView deleteButton=(ImageView)findViewById(R.id.delete);	
		ImageView detailsButton=(ImageView)findViewById(R.id.details);
		
		
		unhideButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				new SweetAlertDialog(CustomGalleryActivity.this, SweetAlertDialog.WARNING_TYPE)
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
			        	// The move runs off the UI thread inside the task, and the file is picked
			        	// from the page on screen when the user confirms, not when the dialog
			        	// opened.
			        	GalleryRestoreTask task = new GalleryRestoreTask();      
					    task.execute(files[pager.getCurrentItem()]);
			        }
			    })
			    .show();				
			}
		});
		
		deleteButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
new SweetAlertDialog(CustomGalleryActivity.this, SweetAlertDialog.WARNING_TYPE)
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
			        	// The folder is listed only after the delete, so the new array and paths
			        	// no longer hold the removed file.
			        	files[pager.getCurrentItem()].delete();
			        	files=new File(folderPath).listFiles();
			        	pagerAdapter.setPaths(getFilePaths(files));
			        	// Because getItemPosition returns POSITION_NONE, this call makes the pager
			        	// drop and rebuild each page from the new paths.
			        	pagerAdapter.notifyDataSetChanged();
			        }
			    })
			    .show();
			}
		});
		
		detailsButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				AlertDialog.Builder builder = new AlertDialog.Builder(CustomGalleryActivity.this);
		        builder.setTitle(getString(R.string.details));
		        File file=files[pager.getCurrentItem()];
		        // '&' in the stored name stands for '/'
		        String name = file.getName().replaceAll("(&)", "/");
		        // Default preferences map the decoded name to the place the file came from; with
		        // no entry, the decoded name itself is shown as the location.
		        String path=preferences.getString(FileNameCodec.decode(name),FileNameCodec.decode(name));
		        
		        // Size is in whole kilobytes by integer division: 1536 bytes shows as 1 KB, and
		        // anything under 1024 bytes shows as 0 KB.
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
	
	/**
	 * Builds a fresh view for each page. Returning POSITION_NONE from getItemPosition forces
	 * every page to be rebuilt after setPaths.
	 */
	class GalleryPagerAdapter extends PagerAdapter{
		
		ArrayList<String> paths;
		ImageLoader loader;
		/**
		 * One ImageLoader is created per adapter and shared by all the pages it builds.
		 */
		public GalleryPagerAdapter(ArrayList<String> paths) {
			this.paths=paths;
			loader=new ImageLoader(CustomGalleryActivity.this);
		}
		
		/**
		 * Only swaps the list; the caller must follow with notifyDataSetChanged for the pager to
		 * see the change.
		 */
		public void setPaths(ArrayList<String> paths){
			this.paths=paths;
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
			// Inflated without a parent; the view is attached to the pager just below.
			View itemView =LayoutInflater.from(getApplicationContext()).inflate(R.layout.fullscreenimage, null);
			
			TouchImageView image=(TouchImageView)itemView.findViewById(R.id.imgDisplay);
			loader.displayImage(paths.get(position), image);
			
			((ViewPager)container).addView(itemView);
			// The inflated view is itself the page key, which the identity check in
			// isViewFromObject relies on.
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
	 * Copies each file's path into a new list in array order, keeping index i aligned with
	 * files[i].
	 */
	private ArrayList<String> getFilePaths(File[] files){
		
		ArrayList<String> paths=new ArrayList<String>();
		for(int i=0;i<files.length;i++){
			paths.add(files[i].getPath());
		}
		return paths;
	}
	
	/**
	 * Picks where a hidden file goes back to and moves it there; a null file does nothing.
	 */
	private void restoreFile(File file) {
		if (file != null) {
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		String path = null;
    		boolean restore=true;    		
    			String name = file.getName().replaceAll("(&)", "/");
    			path = preferences.getString(FileNameCodec.decode(name), null);
    			// The original path is used only if one is stored and the "restore" preference is
    			// true or unset; otherwise the file goes to the fallback folder.
    			if(path!=null)
    				restore = preferences.getBoolean("restore", true);
    			else
    				restore=false;
    		if (path != null && restore) {
    			moveFile(file, path);
    		} else {
    			
    			// Fallback folder on external storage, created with any missing parents; the file
    			// keeps its decoded name inside it.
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
	 * Moves file to filename and registers the new path with MediaStore; returns true when no
	 * exception was thrown and false otherwise.
	 */
	private boolean moveFile(File file, String filename) {
		boolean result = false;
		// A file already at the target is kept: the moved file gets a timestamp before the first
		// dot of its name, as the unhide screen does.
		File target = new File(filename);
		if (target.exists()) {
			// The name is split at the first dot only: "photo.jpg" gives "photo" and "jpg",
			// "a.tar.gz" gives "a" and "tar.gz", and a name with no dot stays whole and gets no
			// extension back. The space between date and time in the timestamp is stripped before
			// it is appended.
			String[] parts = target.getName().split("\\.", 2);
			parts[0] = parts[0] + new java.sql.Timestamp(new java.util.Date().getTime()).toString().replaceAll("\\s+", "");
			filename = target.getParent() + "/" + parts[0] + (parts.length > 1 ? "." + parts[1] : "");
		}
    	// A source under external storage is renamed; any other is copied and then deleted, since
    	// File.renameTo may not move a file between file systems.
    	boolean external = file.getAbsolutePath().contains(Environment.getExternalStorageDirectory().toString());
    	try {
    		if (!external) {
    			FileInputStream inStream = new FileInputStream(file);
    			Log.d("", "filename="+filename+"file="+file);
    			FileOutputStream outStream = new FileOutputStream(filename);
				byte[] buffer = new byte[1024];
				int length;
				// Copies in 1024-byte chunks until read returns -1 at the end of the file.
				while ((length = inStream.read(buffer)) > 0){
					outStream.write(buffer, 0, length);
				}

				Log.d("", "File copied");

				// The source is removed only after the full copy has been written.
				file.delete();

				// Registering the new path with the media store lets gallery apps list the
				// restored image.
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
	 * Shows a spinner while restoreFile runs off the UI thread, then relists the folder back on
	 * the UI thread.
	 */
	private class GalleryRestoreTask extends AsyncTask<File, Void, Void> {
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
        	progressDialog = new ProgressDialog(CustomGalleryActivity.this);
    		progressDialog.setIndeterminate(true);
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setMessage("Processing...");
    		progressDialog.show();
        }

        @Override
        protected Void doInBackground(File... params) {
        	// Only the first file passed to execute is restored.
        	restoreFile(params[0]);
            return null;
        }
       

        @Override
        protected void onPostExecute(Void result) {
        	progressDialog.dismiss();
        	// The folder is relisted only after the move has finished, so the restored file no
        	// longer appears among the pages.
        	files=new File(folderPath).listFiles();
        	ArrayList<String> paths=getFilePaths(files);
			
			Log.d("", "files="+(paths.size()));
        	pagerAdapter.setPaths(paths);
        	pagerAdapter.notifyDataSetChanged();
        }
}
}
