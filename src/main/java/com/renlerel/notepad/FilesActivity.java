/*
 * Lists the files kept in the app's files folder, imports new ones picked in
 * FileSelectionActivity, and opens a tapped entry with a viewer chosen from the extension of its
 * decoded name. onCreate lists the folder into a FileAdapter. onResume and
 * ImportTask.onPostExecute list it again, so the shared files array and the adapter hold the same
 * snapshot. Picked files come back through onActivityResult, and ImportTask runs importFiles off
 * the main thread. importFiles stores each file under an encoded name, renames it on a clash, and
 * records its source path in the default SharedPreferences. A tapped row opens audio and
 * ACTION_VIEW types through an Intent, and images through CustomImageViewerActivity.
 */
package com.renlerel.notepad;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFloat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import paul.arian.fileselector.FileSelectionActivity;

public class FilesActivity extends AutoLockActivity {
	
	/**
	 * Snapshot of the folder listing that click handlers index by list position; it is null when
	 * listFiles fails, and it is reassigned on resume and after each import.
	 */
	File[] files;
	File folder;
	String folderPath;
	ButtonFloat addButton;
	ImageView backButton;
	FileAdapter fileAdapter;
	ArrayList<File> fileList = null;
	/**
	 * Static, so the last image chosen in the adapter's click handler stays reachable through the
	 * class itself.
	 */
	static File selectedImage;
	SharedPreferences preferences = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files);
		
		//get the folder
		folderPath = Utils.appRoot;
		folder= new File(folderPath+"/"+Utils.filesPath);
		// UnHideFilesActivity lists this folder, so it is made before the first import.
		if(!folder.exists())
			folder.mkdirs();
		files = folder.listFiles();
		fileList = new ArrayList<File>();
		// The adapter starts with the same array instance; later listings reach it only through
		// setFiles, as onResume does.
		fileAdapter = new FileAdapter(FilesActivity.this, files);
		
		addButton = (ButtonFloat) findViewById(R.id.add);
		addButton.setBackgroundColor(getResources().getColor(R.color.header));
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FilesActivity.this, FileSelectionActivity.class);
				// Request code 0 is the only one onActivityResult handles.
				startActivityForResult(intent, 0);
			}
		});
		
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		ListView filesList = (ListView) findViewById(R.id.listView1);
		filesList.setAdapter(fileAdapter);
		filesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every '&' in the stored name becomes '/' before decoding, so the extension is
				// taken from the decoded display name, not the on-disk name.
				String url = files[position].getName().replaceAll("(&)", "/");
			    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			    Intent newIntent = new Intent(Intent.ACTION_VIEW);
			    // getFileExtension keeps the dot, so "Song.MP3" gives ".mp3" and substring(1)
			    // leaves "mp3" for the MIME lookup.
			    String mimeType = mimeTypeMap.getMimeTypeFromExtension
			                            (getFileExtension(FileNameCodec.decode(url)).substring(1));
			    newIntent.setDataAndType(Uri.fromFile(files[position]),mimeType);
			    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    try {
			        startActivity(newIntent);
			    } catch (android.content.ActivityNotFoundException e) {
			        Toast.makeText(getApplicationContext(), "No handler for this type of file.", Toast.LENGTH_LONG).show();
 			    }
			}
		});
		
		ImageView unhideButton = (ImageView) findViewById(R.id.button_unhide);
		unhideButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FilesActivity.this,UnHideFilesActivity.class);
				startActivity(intent);
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listed again on every resume because imports and other screens change the folder while
		// this one is paused.
		File folder= new File(folderPath+"/"+Utils.filesPath);
		files = folder.listFiles();
		fileAdapter.setFiles(files);
		fileAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case 0 : if(resultCode==RESULT_OK) {
				 // The "upload" extra carries the selected files as a serialized ArrayList; any
				 // result code other than RESULT_OK imports nothing.
				 java.util.ArrayList<File> files = (java.util.ArrayList<File>) data.getSerializableExtra("upload");
				 Log.d("", "Files:"+files.size());
				 // The import runs on the task's worker thread, so copying large files does not
				 // block the list.
				 new ImportTask().execute(files);
			 }			 
		}
	}	
	
	/**
	 * Builds each stored name by encoding the original name, replacing '/' with "(&)" and
	 * trimming, and copies or moves the file in only when that name is free. It then maps the
	 * original name to the source path in the default SharedPreferences. It runs on ImportTask's
	 * worker thread.
	 */
	private void importFiles(ArrayList<File> list){
		Log.d("","list size="+ list.size());
		String appFolder = "/"+Utils.filesPath;
		File folder = new File(folderPath+appFolder);
		Log.d("","folder exists:"+folder.exists());
		// Created again here in case the folder made in onCreate was removed in the meantime.
		if(!folder.exists()){
			boolean val = folder.mkdirs();
			Log.d("","creating folder at location:"+folderPath+appFolder+ " status:"+val);
		}
		for (int i=0; i<list.size(); i++){
			 String filename = FileNameCodec.encode(list.get(i).getName()).replaceAll("/", "(&)");
			 filename = filename.trim();
			 boolean val = (new File(folderPath+appFolder+"/"+filename)).exists();			  
			 if(!val){
				//do import
				  copyFile(list.get(i), folderPath+appFolder+"/"+filename);
				  preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				  SharedPreferences.Editor edit =preferences.edit();
				  edit.putString(list.get(i).getName(), list.get(i).getPath());
                    // commit writes synchronously; that happens here on the worker thread, not the
                    // main thread.
                    edit.commit();
			 }
			else{
			    //import the file. -change the name to a new one.
				Log.d("","File Already exists...renaming file");
				Date date = new Date();
				// On a clash the timestamp goes before the first dot, because split with limit 2
				// keeps the rest whole: "a.tar.gz" becomes "a" + time + ".tar.gz", and "notes"
				// with no dot just gets the time appended.
				String[] filesplits = list.get(i).getName().split("\\.", 2);
				String time = new Timestamp(date.getTime()).toString();
				// Timestamp.toString puts a space between the date and the time; removing
				// whitespace keeps that space out of the file name.
				time = time.replaceAll("\\s+", "");
				filesplits[0] = filesplits[0]+time;
				String temp = filesplits[0]+(filesplits.length>1 ? "."+filesplits[1] : "");
				preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				  SharedPreferences.Editor edit =preferences.edit();
				  edit.putString(temp, list.get(i).getPath());
                    edit.commit();
				// The preference key is saved before encoding, so it holds the readable renamed
				// name, while the file on disk gets the encoded form.
				temp = FileNameCodec.encode(temp).replaceAll("/", "(&)");
					
				copyFile(list.get(i), folderPath+appFolder+"/"+temp);
			}
		}
	}
	
	/**
	 * Sources whose absolute path contains the external storage root are moved with renameTo; all
	 * others are streamed in 1024-byte chunks and the source is then deleted. The result is true
	 * whenever no exception was thrown; a false from renameTo or delete does not change it.
	 */
	private boolean copyFile(File file, String destination){
		boolean success = false;
		
		File sdCard = Environment.getExternalStorageDirectory();
		String val = sdCard.toString();
		
		boolean move = file.getAbsolutePath().contains(val);
		try{
			if(!move){
				InputStream in = new FileInputStream(file);
				Log.d("","filename=" + destination+"file="+file);
				OutputStream out = new FileOutputStream(destination);
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop; each pass writes only the
				// len bytes actually read.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				Log.d("","File copied" );
				// Deleting the source after the copy means both branches take the file away from
				// its old location.
				file.delete();
				Log.d("","old file deleted");
				in.close();
				out.close();
			}
			else{
				//move file
				Log.d("","destination="+destination+" file="+file.getPath()+" canWrite="+file.canWrite());
				File target = new File(destination);
				Log.d("","" +" canWrite="+target.canWrite());
				boolean renamed = file.renameTo(target);
				Log.d("","rename to="+renamed);
			}
			success = true;
		}
		catch(Exception e){
			e.printStackTrace();
		}	
		return success;
	}
	
	/**
	 * Cuts any query after '?', takes the text from the last dot, cuts it again at '%' or '/', and
	 * lowercases it; "clip.MP4?x=1" gives ".mp4", and a name with no dot gives null.
	 */
	private String getFileExtension(String uri) {
	    if (uri.indexOf("?") > -1) {
	        uri = uri.substring(0, uri.indexOf("?"));
	    }

	    int dot = uri.lastIndexOf(".");
	    if(dot >= 0) {
	        String fileExtention = uri.substring(uri.lastIndexOf("."));
	        if (fileExtention.indexOf("%") > -1){
	            fileExtention = fileExtention.substring(0, fileExtention.indexOf("%"));
	        }
	        if (fileExtention.indexOf("/") > -1){
	            fileExtention = fileExtention.substring(0, fileExtention.indexOf("/"));
	        }
	    return fileExtention.toLowerCase();
	    } else {
	    return null;
	    }
	}
	
	/**
	 * onPreExecute and onPostExecute run on the main thread around doInBackground, so the spinner
	 * covers the whole import and the list is refreshed only after it ends.
	 */
	private class ImportTask extends AsyncTask<ArrayList<File>, Void, Void>
	{
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog( FilesActivity.this );
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Processing...");
			progressDialog.show();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(ArrayList<File>... filesList)
		{
			// Only the first list passed to execute is imported.
			importFiles(filesList[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Lists the folder field set in onCreate, not the local one in onResume; both point to
			// the same path.
			files = folder.listFiles();
			fileAdapter.setFiles(files);
			fileAdapter.notifyDataSetChanged();
			progressDialog.dismiss();
		}

	}
	
	/**
	 * Binds each stored file to a row showing its decoded name and its size; it keeps its own
	 * reference to the array, replaced through setFiles.
	 */
	class FileAdapter extends BaseAdapter{
		
		Context context;
		LayoutInflater inflater;
		
		File[] files;
	
		public FileAdapter(Context context, File[] files){
			this.context = context;
			this.files = files;
			inflater = LayoutInflater.from(context);
		}
		
		public void setFiles(File[] files){
			this.files = files;
		}
		
		@Override
		public int getCount() {
			// listFiles returns null when the folder cannot be read, and a null array shows as an
			// empty list.
			return files!=null ? files.length : 0;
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
			ViewHolder holder = null;
			Log.d("","adapter pos="+position);
			// Only newly inflated rows look up their TextViews; recycled rows reuse the holder
			// stored in the tag.
			if(convertView==null){
				convertView = inflater.inflate(R.layout.files_adapter, null);
				holder = new ViewHolder();
				holder.filenameView = (TextView) convertView.findViewById(R.id.filename);
				holder.filesizeView = (TextView) convertView.findViewById(R.id.filesize);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			String s= files[position].getName().replaceAll("(&)", "/");
			Log.d("",s+"=name");
			holder.filenameView.setText(FileNameCodec.decode(s));
			long size = files[position].length();
			// Integer division happens before the float conversion: 2560 bytes gives 2 and shows
			// "2.0 KB", and anything under 1024 bytes shows "0.0 KB".
			size = size / 1024;
			String sizeString = Float.toString(size);
			sizeString = sizeString + " KB";
			holder.filesizeView.setText(sizeString);
			// A new listener is set on every bind, so a recycled row always opens the file at its
			// current position.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						String url = files[position].getName().replaceAll("(&)", "/");
					    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
					    Intent newIntent = new Intent(Intent.ACTION_VIEW);
					    String mimeType = mimeTypeMap.getMimeTypeFromExtension
					                            (getFileExtension(FileNameCodec.decode(url)).substring(1));
					    // A missing extension or MIME type throws here, and the outer catch turns
					    // that into the no-handler toast.
					    if(mimeType.contains("audio")){
						    try {
						    	// When the package named here has no launch intent, a plain audio
						    	// ACTION_VIEW lets the system pick a player; otherwise setPackage
						    	// sends the intent to that package.
						    	if(getPackageManager().getLaunchIntentForPackage("com.google.android.music")==null){
						    		Intent intent = new Intent(Intent.ACTION_VIEW); 
								    intent.setDataAndType(Uri.fromFile(files[position]),"audio/*"); 
								    startActivity(intent);
						    	}else{
					            Intent intent = new Intent(Intent.ACTION_VIEW); 
					            intent.setDataAndType(Uri.fromFile(files[position]),"audio/*"); 
					            intent.setPackage("com.google.android.music"); 
					            startActivity(intent);
						    	}
					        } catch (Exception e) {
					        	Toast.makeText(getApplicationContext(), getString(R.string.no_handler_found), Toast.LENGTH_LONG).show();
				 		    }
					        finally{
					        	// The return in finally makes audio always stop here, even if
					        	// starting the activity threw. Such exceptions show the no-handler
					        	// toast above.
					        	return;
					        }
					    }
					    if(mimeType.contains("image")){
					    	// The chosen image is kept in this static field and handed to
					    	// CustomImageViewerActivity as the "path" extra, which outlives the process.
					    	selectedImage = files[position];
					    	Intent intent = new Intent(FilesActivity.this,CustomImageViewerActivity.class);
					    	intent.putExtra("path", selectedImage.getPath());
					    	startActivity(intent);
					    	return;
					    }
					    // Types other than audio and image go out as ACTION_VIEW with the file Uri
					    // and the looked-up MIME type.
					    newIntent.setDataAndType(Uri.fromFile(files[position]),mimeType);
					    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    startActivity(newIntent);
					}
					catch(Exception e){
						Toast.makeText(getApplicationContext(), getString(R.string.no_handler_found), Toast.LENGTH_LONG).show();
					}
				}
			});
			return convertView;
		}
		
		/**
		 * Caches a row's two TextViews so that recycled rows skip findViewById.
		 */
		class ViewHolder{
			TextView filenameView;
			TextView filesizeView;
		}
	}
	 
}
