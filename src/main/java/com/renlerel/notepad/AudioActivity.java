/*
 * Lists the audio files in one folder under the app's private root. It lets the user play, delete,
 * share or inspect each file, and imports new files picked in a media chooser. The shown folder is
 * built from Utils.appRoot, a subpath chosen by the "type" extra, and the "folder" extra. Its
 * listing sits in the files field, and AudioAdapter reloads it after onCreate, onResume, a delete
 * and each import. An import goes from onActivityResult to ImportTask, whose background step runs
 * importFiles and moveFile and stores each file's original path in the default SharedPreferences.
 */
package com.renlerel.notepad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFloat;
import com.learnncode.mediachooser.activity.BucketHomeFragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class AudioActivity extends AutoLockActivity {
	String rootPath;
	File directory;
	ImageView unhideButton;
	TextView titleView;
	ImageView backButton;
	ButtonFloat addButton;
	private File[] files;
	AudioAdapter adapter;
	String type;
	/**
	 * Set only when type is "audio"; for any other type it stays null.
	 */
	String subPath=null;
	/**
	 * Name of the subfolder shown and imported into, taken from the "folder" intent extra.
	 */
	String folder;
	SharedPreferences preferences;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);
		titleView=(TextView) findViewById(R.id.title);
		addButton=(ButtonFloat) findViewById(R.id.add);
		addButton.setBackgroundColor(getResources().getColor(R.color.header));
		unhideButton=(ImageView) findViewById(R.id.unhide);
		backButton=(ImageView) findViewById(R.id.back);
		type=getIntent().getStringExtra("type");
		folder=getIntent().getStringExtra("folder");
		rootPath=Utils.appRoot;

		if(type.equals("audio"))
		{
			subPath="/"+Utils.audioPath;
			titleView.setText(getString(R.string.audio)+"/"+folder);
		}
		unhideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(AudioActivity.this, ShowHiddenImagesAndVideosActivity.class);
				intent.putExtra("type",getIntent().getStringExtra("type"));
				intent.putExtra("folder",folder);
				startActivity(intent);

			}
		});
		// Starts the chooser with request code 1, 2 or 3 for images, videos or audio, and
		// onActivityResult matches on the same codes. Any other type launches nothing.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(AudioActivity.this, BucketHomeFragmentActivity.class);
				if(getIntent().getStringExtra("type").equals("images"))
				{
					com.learnncode.mediachooser.d.a();
					com.learnncode.mediachooser.d.a(false);
					startActivityForResult(intent, 1);

				}
				else if(getIntent().getStringExtra("type").equals("videos"))
				{
					com.learnncode.mediachooser.d.c();
					com.learnncode.mediachooser.d.a(false);
					startActivityForResult(intent, 2);

				}
				else if(getIntent().getStringExtra("type").equals("audio"))
				{
					com.learnncode.mediachooser.d.b();
					com.learnncode.mediachooser.d.a(false);
					startActivityForResult(intent, 3);

				}


			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The adapter is built from this first listing. onResume rebuilds both the directory and
		// the listing, so the list is filled twice on a fresh start.
		directory=new File(rootPath+subPath+"/"+folder);
		Log.d("","directory1="+directory);
		// May be null, for example if the folder does not exist. The adapter's getCount reports
		// zero in that case.
		files = directory.listFiles();

		adapter = new AudioAdapter(this, files);
		ListView listView = (ListView)findViewById(R.id.gridView1);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PackageManager packageManager = getPackageManager();
				try {
					// If the music app has a launch intent it is installed, so the file is opened
					// in it; otherwise any audio viewer handles the intent. Every exception is
					// swallowed, so a failed launch does nothing.
					Intent i = packageManager.getLaunchIntentForPackage("com.google.android.music");
					if (i == null)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Assumes files and the adapter's array are in sync, since position comes
						// from the adapter.
						intent.setDataAndType(Uri.fromFile(files[position]), "audio/*");
						startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(files[position]), "audio/*");
						intent.setPackage("com.google.android.music");
						startActivity(intent);
					}
				} catch (Exception e) {

				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item index chosen below follows this order: 0 view, 1 delete, 2 share,
				// anything else details.
				final CharSequence[] items = {getString(R.string.view), getString(R.string.delete), getString(R.string.share), getString(R.string.details)};



				Log.d("","files length="+files.length);
				// Captured as final so the dialog callbacks act on this file even if files is
				// replaced before the user picks an option.
				final File file=files[position];
				AlertDialog.Builder builder = new AlertDialog.Builder(AudioActivity.this);
				builder.setTitle(getString(R.string.choose_option));
				
				builder.setItems(items, new DialogInterface.OnClickListener() {
			 
				    @Override
				    public void onClick(DialogInterface dialog, int item) {
				    	if(item==0)
				    	{
				    		PackageManager packageManager = getPackageManager();
							try {
								Intent i = packageManager.getLaunchIntentForPackage("com.google.android.music");
								if (i == null)
								{
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(file), "audio/*");
									startActivity(intent);
								} else {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(file), "audio/*");
									intent.setPackage("com.google.android.music");
									startActivity(intent);
								}
							} catch (Exception e) {

							}

				    	}
				    	else if(item==1)
				    	{
				    		
				    		cn.pedant.SweetAlert.SweetAlertDialog alertDialog=new cn.pedant.SweetAlert.SweetAlertDialog(AudioActivity.this, cn.pedant.SweetAlert.SweetAlertDialog.WARNING_TYPE);
				    		alertDialog.setTitleText(getString(R.string.are_you_sure_delete)).setContentText(getString(R.string.it_will_not_be_recovered))
				    		.setCancelText(getString(android.R.string.no)).setConfirmText(getString(android.R.string.yes)).showCancelButton(true)
								.setCancelClickListener(new cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener() {

									@Override
									public void onClick(cn.pedant.SweetAlert.SweetAlertDialog sDialog) {

										sDialog.cancel();
									}
								}).setConfirmClickListener(new cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener() {

									@Override
									public void onClick(cn.pedant.SweetAlert.SweetAlertDialog sDialog) {
										sDialog.dismissWithAnimation();
				    			// After deleting, the folder is listed again and handed to the
				    			// adapter, so the list drops the removed row.
				    			file.delete();
				    			files = directory.listFiles();
				    			adapter.setFiles(files);
								adapter.notifyDataSetChanged();

									}
								}).show();
				    	}
				    	else if(item==2)
				    	{
				    		 Intent share = new Intent(Intent.ACTION_SEND);
			                share.setType("audio/*");
			                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			                startActivity(Intent.createChooser(share, getString(R.string.share_video)));

				    	}
				    	else
				    	{
				    			// The details dialog shows the original path saved at import time
				    			// and the size in whole kilobytes.
				    			preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								AlertDialog.Builder detailsDialog=new AlertDialog.Builder(AudioActivity.this);
								detailsDialog.setTitle(getString(R.string.details));
						// The first argument is a regular expression whose group matches '&', so
						// each '&' becomes '/' before decoding.
						String nameWithType= file.getName().replaceAll("(&)", "/");							
							// Looks up the decoded name in the preferences written by importFiles.
							// With no entry, the decoded name itself is shown as the location.
							String path=preferences.getString(FileNameCodec.decode(nameWithType), FileNameCodec.decode(nameWithType));
								 	// Integer division truncates the size: 1500 bytes shows as 1
								 	// KB, and anything under 1024 bytes as 0 KB.
								 	detailsDialog.setMessage(getString(R.string.location)+":"+path+"\n"+getString(R.string.size)+":"+file.length()/1024+" KB");
									detailsDialog.show();
				    	}
				    }
				});
				builder.show();

				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("","directory="+rootPath+subPath+"/"+folder);
		directory=new File(rootPath+subPath+"/"+folder);
		files = directory.listFiles();
		Log.d("","files length="+(files!=null ? files.length : 0));
		adapter.setFiles(files);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each branch expects the chooser to return the selected paths as a string list under
		// "list". It then stores the target directory prefix in type before starting the import.
		if(resultCode==RESULT_OK && requestCode==1) {
			ArrayList<String> selectedPhotos = data.getStringArrayListExtra("list");
			Log.d("","list:"+selectedPhotos.size());
			type="/images";
			new ImportTask().execute(selectedPhotos);
		}
		else if(resultCode==RESULT_OK && requestCode==2)
		{
			ArrayList<String> selectedPhotos = data.getStringArrayListExtra("list");
			type="/videos";
			new ImportTask().execute(selectedPhotos);
		}
		else if(resultCode==RESULT_OK && requestCode==3)
		{
			ArrayList<String> selectedPhotos = data.getStringArrayListExtra("list");
			type="/"+Utils.audioPath;
			new ImportTask().execute(selectedPhotos);
		}
	}

	private void importFiles(ArrayList<String> selectedPhotos) {
		// The target folder is appRoot + type + "/" + folder. For audio this matches the displayed
		// directory, because type then equals subPath.
		String subDash=type+"/"+folder;
		File subFolder= new File(Utils.appRoot+subDash);
		Log.d("","folder exists:"+subFolder.exists());
		if(!subFolder.exists() ){
			boolean status=subFolder.mkdirs();
			Log.d("","creating folder at location:"+Utils.appRoot+subDash+" status:"+status);
		}
		File[] files= new File[selectedPhotos.size()];
		for(int i=0;i<selectedPhotos.size();i++)
		{
			files[i]=new File(selectedPhotos.get(i));
			Log.d("","file inside for="+files[i]);
			// Encodes the original name, then replaces each '/' with the literal text "(&)" so the
			// stored name holds no path separator.
			String fileCopyName=FileNameCodec.encode(files[i].getName()).replaceAll("/", "(&)").trim();
			File target=new File(Utils.appRoot+subDash+"/"+fileCopyName);
			if(!target.exists())
			{
				moveFile(files[i], Utils.appRoot+subDash+"/"+fileCopyName);
				preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor=preferences.edit();
				// Keyed by the original name, with the source path as value. The details dialog
				// reads this back.
				editor.putString(files[i].getName(), files[i].getPath());
				editor.commit();
			}
			else
			{
				// On a name clash, the import timestamp is appended to the text before the first
				// dot. For example, "song.mp3" becomes "song" + timestamp + ".mp3", "a.b.mp3" becomes
				// "a" + timestamp + ".b.mp3" and a name without a dot just gets the timestamp.
				Log.d("","File Already exists...renaming file");
				java.util.Date date= new java.util.Date();
				String name= files[i].getName();
				// The limit of 2 splits only at the first dot, as the example above shows.
				String parts[]=name.split("\\.", 2);
				// Timestamp.toString gives a date and time with spaces, colons and fractional
				// seconds, so the new name contains those characters too.
				java.sql.Timestamp sqlTime=new Timestamp(date.getTime());
				String timeStamp=sqlTime.toString().trim();
				parts[0]+=timeStamp;

				name=parts[0]+(parts.length>1 ? "."+parts[1] : "");


				fileCopyName=FileNameCodec.encode(name).replaceAll("/","(&)");
				preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor=preferences.edit();
				// Here the key is the renamed name with the timestamp, not the original name. The
				// preference is written before the move, while in the other branch it is written
				// after.
				editor.putString(name, files[i].getPath());
				editor.commit();
				moveFile(files[i], Utils.appRoot+subDash+"/"+fileCopyName);
			}
		}
	}


	
	/**
	 * Moves a picked file into the app folder and removes its MediaStore audio row, matched by its
	 * old path. success becomes true whenever no exception is thrown.
	 */
	private boolean moveFile(File currentFile, String destinationFile)
	{
		FileInputStream in;
		FileOutputStream out;
		int read;
		boolean success=false;
		// A plain substring test: any path containing the external storage root counts as the same
		// location and is renamed rather than copied.
		boolean inSameDir=currentFile.getAbsolutePath().contains(Environment.getExternalStorageDirectory().toString());
		Log.d("","same directory="+inSameDir);
		try
		{
			if(inSameDir==false)
			{
				in = new FileInputStream(currentFile);
				Log.d("","filename="+destinationFile+"file="+currentFile);
				out = new FileOutputStream(destinationFile);
				byte[] buffer = new byte[1024];

				// Copies in 1 KB chunks until read returns no more bytes. The source is deleted
				// only after the whole copy has been written.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				Log.d("", "File copied");
				// delete old file
				currentFile.delete();
				ContentResolver resolver=getContentResolver();
				resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA+ "=?", new String[]{currentFile.getPath()});
				Log.d("", "old file deleted");
				in.close();
				out.close();
			}
			else
			{
				//if files on same location are renamed
				currentFile.renameTo(new File(destinationFile));
				ContentResolver resolver=getContentResolver();
				
				// Both branches remove the MediaStore entry for the old path, so media apps stop
				// listing it.
				resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA+ "=?", new String[]{currentFile.getPath()});
			}
			success=true;

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return success;
	}

	
	// ListView adapter for audio files
		class AudioAdapter extends BaseAdapter {
				
		Context context;
		File[] files;
		Resources resources;
		LayoutInflater inflater;
		Random random=new Random();
		/**
		 * One icon is picked at random each time a row is bound, so a row's icon can change when
		 * it is redrawn.
		 */
		int[] icons={R.drawable.icon_music1, R.drawable.icon_music2, R.drawable.icon_music3, R.drawable.icon_music4};
		int[] colors={R.color.color1, R.color.color2, R.color.color3, R.color.color4};

		public AudioAdapter(Context context, File[] files) {
			this.context = context;
			this.files = files;
			this.resources = context.getResources();
			inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Only swaps the array; callers must call notifyDataSetChanged afterwards, as every caller
		 * here does.
		 */
		public void setFiles(File[] files) {
			this.files = files;
		}

		@Override
		public int getCount() {
			return (this.files!=null) ? this.files.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return this.files[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			if (convertView == null) {
				// New rows are built in code rather than inflated; recycled views are reused as
				// they are, with only the icon and text reset below.
				textView = new TextView(context);
				textView.setPadding(10, 10, 0, 10);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setTextColor(Color.BLACK);
				textView.setTextSize(16);
				textView.setBackgroundColor(Color.parseColor("#20000000"));

			} else {
				textView = (TextView) convertView;
			}
			
			textView.setCompoundDrawablesWithIntrinsicBounds(icons[random.nextInt(icons.length)], 0, 0, 0);
			// Reverses the storage name as the details dialog does, then shows the decoded name as
			// the row label.
			String nameWithType= files[position].getName().replaceAll("(&)", "/");
			Log.d("","" +
					nameWithType+"=name");
			textView.setText(FileNameCodec.decode(nameWithType));

			return textView;
		}
	}
	 /**
	  * Runs importFiles off the UI thread while a spinner is shown. Only the first list passed to
	  * execute is used.
	  */
	 private class ImportTask extends AsyncTask<ArrayList<String>, Void, Void>{
		 ProgressDialog pd;
		 @Override
		 protected void onPreExecute() {
			 pd= new ProgressDialog(AudioActivity.this);
			 pd.setIndeterminate(true);
			 pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			 pd.setMessage("Processing...");
			 pd.show();
		 }

		 
		 @Override
		 protected Void doInBackground(ArrayList<String> ... params) {
			importFiles(params[0]);
		 	return null;
		 }
		 @Override
		 protected void onPostExecute(Void result) {
			 // Lists the displayed directory again, not the import folder, then dismisses the
			 // spinner on the UI thread.
			 files=directory.listFiles();
			 adapter.setFiles(files);
			 adapter.notifyDataSetChanged();
			 pd.dismiss();
		 }
	 }



}
