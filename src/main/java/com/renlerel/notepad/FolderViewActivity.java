/*
 * Shows, in a grid, the folders of one media category (images, videos or audio) under the app
 * root, chosen by the "type" extra, and lets the user create, rename and delete them. onCreate
 * picks the category subpath and makes sure a "default" folder exists. After each change, and on
 * every resume, the category folder is listed again and the result pushed into FolderAdapter.
 * Tapping a folder opens AudioActivity for audio and ImagesAndVideosActivity otherwise. A long
 * press offers rename or delete. Both act on a fresh listing indexed by the tapped position.
 */
package com.renlerel.notepad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class FolderViewActivity extends AutoLockActivity {
	
	File rootDir;
	String folderPath;
	FolderAdapter folderAdapter;
	
	ImageView backButton, addButton;
	TextView titleView; 
	 
	String type; //type can be images/videos/audio
	/**
	 * Path fragment starting with "/" that is appended to folderPath; it stays null when type
	 * matches none of the three categories.
	 */
	String subFolder = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_view);
		
		folderPath = Utils.appRoot;
		backButton = (ImageView) findViewById(R.id.back);
		addButton = (ImageView) findViewById(R.id.add);
		titleView = (TextView) findViewById(R.id.title);
		
		
		//get the type of view
		Intent intent = getIntent();
		type  = intent.getStringExtra("type");
		if(type.equals("images")){
			subFolder = "/"+Utils.imagesPath; 
			titleView.setText(getString(R.string.images));
		}else if(type.equals("videos")){
			subFolder = "/"+Utils.videosPath;
			titleView.setText(getString(R.string.videos));
		}else if(type.equals("audio")){
			subFolder = "/"+Utils.audioPath;
			titleView.setText(getString(R.string.audio));
		}
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FolderViewActivity.this);
				builder.setTitle(getString(R.string.create_new_folder));
				final EditText input = new EditText(FolderViewActivity.this);
				input.setHint(getString(R.string.enter_folder_name));
				input.setPadding(20, 20, 20, 20);
				builder.setView(input);
				builder.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						String val = input.getText().toString();
						// getText().toString() does not give null, so any entered text reaches
						// mkdir. mkdir creates only the last level, so a name whose parent does
						// not exist creates nothing.
						if(val!=null){
							new File(folderPath+subFolder+"/"+val).mkdir();
						}
						// The folder is listed again after the dialog so the new folder appears
						// without waiting for onResume.
						File rootDir = new File(folderPath+subFolder);
						folderAdapter.setFiles(rootDir.listFiles());
						folderAdapter.notifyDataSetChanged();
					}
				});
				builder.show();
			}
		});
		
		//get the folder
		rootDir = new File(folderPath+subFolder);
		// Making "default" ensures a new category shows at least one folder to open.
		File defaultDir = new File(folderPath+subFolder+"/default");
		if(!defaultDir.exists()){
			defaultDir.mkdirs();
		}
		File[] files = rootDir.listFiles();
		folderAdapter = new FolderAdapter(FolderViewActivity.this, files);
		
		GridView folders = (GridView) findViewById(R.id.gridView);
		folders.setAdapter(folderAdapter);
	}
	
	/**
	 * The position is applied to a fresh listFiles result, so it picks the tapped folder only
	 * while that listing keeps the order the adapter showed. The new name is resolved inside the
	 * category folder.
	 */
	private void renameFolder(final int position){
		final File folder = new File(folderPath+subFolder);
		AlertDialog.Builder builder = new AlertDialog.Builder(FolderViewActivity.this);
		builder.setTitle(getString(R.string.rename_folder));
		final EditText input = new EditText(getApplicationContext());
		input.setHint(getString(R.string.enter_new_name));
		builder.setView(input);
		builder.setPositiveButton(getString(R.string.rename), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				folder.listFiles()[position].renameTo(new File(folder+"/"+input.getText().toString()));
				File rootDir = new File(folderPath+subFolder);
				folderAdapter.setFiles(rootDir.listFiles());
				folderAdapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	/**
	 * Deletion starts only from the confirm button, after the dialog animates away; the cancel
	 * button just closes it.
	 */
	private void confirmDelete(final int position){
		new cn.pedant.SweetAlert.SweetAlertDialog(FolderViewActivity.this, cn.pedant.SweetAlert.SweetAlertDialog.WARNING_TYPE)
        .setTitleText(getString(R.string.are_you_sure_delete))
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
        public void onClick(cn.pedant.SweetAlert.SweetAlertDialog sDialog) {
           sDialog.dismissWithAnimation();
           new DeleteFolderTask().execute(position);
        }
        })
        .show();
	}

	/**
	 * Listed again on resume because the folder screens opened from here can change the contents.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		File rootDir = new File(folderPath+subFolder);
		folderAdapter.setFiles(rootDir.listFiles());
		folderAdapter.notifyDataSetChanged();
	}
	
	class FolderAdapter extends BaseAdapter{
		
		/**
		 * The order of these labels matches the which index in the long-press handler: 0 renames,
		 * 1 deletes.
		 */
		final CharSequence[] options = { 
				getString(R.string.rename_folder),
				getString(R.string.delete_folder)
				};
		Context context;
		LayoutInflater inflater;
		
		File[] files;
		
		public FolderAdapter(Context context, File[] files){
			this.context = context;
			this.files = files;
		}
		
		public void setFiles(File[] files){
			this.files = files;
		}
		
		@Override
		public int getCount() {
			// Unlike FileAdapter, a null array from listFiles is not handled here.
			return files.length;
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
			// A fresh view is inflated on every call and convertView is never reused, so each
			// row's listeners are bound to the position it was built for.
			inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.folderview_adapter, null);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
			TextView textView = (TextView) convertView.findViewById(R.id.textView1);
			// Any type other than images or videos gets the music folder icon.
			if(type.equals("images")){
				imageView.setImageResource(R.drawable.icon_folder_image);
			}else if(type.equals("videos")){
				imageView.setImageResource(R.drawable.icon_folder_video);
			}else{
				imageView.setImageResource(R.drawable.icon_folder_music);
			}
			textView.setText(files[position].getName());
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = null;
					// Both targets receive the category and only the folder's name, not its full
					// path.
					if(type.equals("audio")){
						intent = new Intent(context,AudioActivity.class);
					}else
						intent = new Intent(context,ImagesAndVideosActivity.class);
					intent.putExtra("type", type);
					intent.putExtra("folder", files[position].getName());
					startActivity(intent);
				}
			});
			convertView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FolderViewActivity.this);
				     builder.setTitle(getString(R.string.choose_option));
				     builder.setItems(options, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which==0){
								//rename folder
								renameFolder(position);
							}else if(which==1){
								//delete folder
								confirmDelete(position);
							}
						}
				    });
					builder.show();
					// Returning true consumes the long press, so the row's click listener does not
					// also fire.
					return true;
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Deletes the folder at a list position on a worker thread, with a spinner shown on the main
	 * thread before and a success dialog after.
	 */
	private class DeleteFolderTask extends AsyncTask<Integer, Void, Void>
	{
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog( FolderViewActivity.this );
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.deleting));
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(final Integer... pos)
		{
			// Uses the rootDir field set in onCreate and indexes a fresh listing by position, the
			// same ordering rule that renameFolder relies on.
			File[] folders = rootDir.listFiles();
			File[] files = folders[pos[0]].listFiles();
			// The direct children are removed first because File.delete only removes a directory
			// once it is empty.
			for (int i=0; i<files.length; i++){
				files[i].delete();
			}
			folders[pos[0]].delete();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The folder is listed again on the main thread before the spinner closes, so the grid
			// is current when the success dialog appears.
			File rootDir = new File(folderPath+subFolder);
			folderAdapter.setFiles(rootDir.listFiles());
			folderAdapter.notifyDataSetChanged();
			progressDialog.dismiss();
			cn.pedant.SweetAlert.SweetAlertDialog deletedDialog = new cn.pedant.SweetAlert.SweetAlertDialog(FolderViewActivity.this, cn.pedant.SweetAlert.SweetAlertDialog.WARNING_TYPE)
            .setTitleText(getString(R.string.deleted))
            .setContentText(getString(R.string.folder_has_been_deleted))
            .setConfirmText(getString(android.R.string.ok))
            .showCancelButton(false)
            .setCancelClickListener(null)
            .setConfirmClickListener(null);
			// The dialog is built as a warning and switched to the success type before it is
			// shown, so it appears with the success style.
			deletedDialog.changeAlertType(cn.pedant.SweetAlert.SweetAlertDialog.SUCCESS_TYPE);
			deletedDialog.show();
		}

	}
}
