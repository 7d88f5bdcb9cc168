/*
 * Lists one media folder inside the app's storage as a grid and moves newly picked media into it.
 * The intent extras "type" (images, videos or audio) and "folder" select the directory
 * appRoot/subfolder/folder. onCreate and onResume list that directory into files, which the
 * adapter and the click handlers both index by grid position. The add button starts a chooser with
 * request code 1, 2 or 3. onActivityResult turns that code into a destination segment stored in
 * type, and MoveFilesTask runs moveFiles and copyFile off the UI thread before listing the folder
 * again. Each moved file's original name is saved in the default SharedPreferences against its
 * original path, and the details dialog reads it back.
 */
package com.renlerel.notepad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gc.materialdesign.views.ButtonFloat;
import com.learnncode.mediachooser.activity.BucketHomeFragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class ImagesAndVideosActivity extends AutoLockActivity
{
    ButtonFloat addButton;
    TextView titleView;
    ImageView backButton;
    ImageView unhideButton;
    /**
     * Current listing of directory. Every click and long-click handler indexes this array by grid
     * position, so it must be reassigned whenever the adapter is given a new array. It is null
     * when the directory does not exist.
     */
    private File[] files;
    File directory;
    /**
     * type starts as the intent extra, but onActivityResult overwrites it with a path segment that
     * moveFiles then uses. folder never changes after onCreate.
     */
    String type, folder;
    String rootPath;
    String subDirectory = null;
    String mediaType;

    FileGridAdapter gridAdapter;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageandvideo);

        titleView = (TextView) findViewById(R.id.title);

        addButton = (ButtonFloat) findViewById(R.id.add);
        addButton.setBackgroundColor(getResources().getColor(R.color.header));
        unhideButton = (ImageView) findViewById(R.id.unhide);
        backButton = (ImageView) findViewById(R.id.back);
        type = getIntent().getStringExtra("type");
        folder = getIntent().getStringExtra("folder");
        rootPath = Utils.appRoot;
        // Kept apart from type because type is later replaced by a path segment; copyFile relies
        // on this copy to choose the MediaStore table.
        mediaType = new String(type);

        // Only these three values set subDirectory and the title. The same literals are tested
        // again in the click handlers and the adapter through getIntent().
        if (type.equals("images"))
        {
            subDirectory = "/" + Utils.imagesPath;
            titleView.setText(getString(R.string.images) + "/" + folder);
        }

        else if (type.equals("videos"))
        {
            subDirectory = "/" + Utils.videosPath;
            titleView.setText(getString(R.string.videos) + "/" + folder);
        }
        else if(type.equals("audio"))
        {
            subDirectory = "/"+Utils.audioPath;
            titleView.setText(getString(R.string.audio)+"/"+folder);
        }

        unhideButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ImagesAndVideosActivity.this, ShowHiddenImagesAndVideosActivity.class);
                intent.putExtra("type", getIntent().getStringExtra("type"));
                intent.putExtra("folder", folder);
                startActivity(intent);
            }
        });

        // Each type starts the chooser with its own request code (images 1, videos 2, audio 3),
        // and onActivityResult maps that code back to a destination folder.
        addButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ImagesAndVideosActivity.this, BucketHomeFragmentActivity.class);

                if (getIntent().getStringExtra("type").equals("images"))
                {
                    com.learnncode.mediachooser.d.a();
                    com.learnncode.mediachooser.d.a(false);
                    startActivityForResult(intent, 1);
                }

                else if (getIntent().getStringExtra("type").equals("videos"))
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

        backButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // For example, folder "Trip" with type videos gives appRoot + "/" + Utils.videosPath +
        // "/Trip".
        directory = new File(rootPath + subDirectory + "/" + folder);
        Log.d("", "directory1=" + directory);
        // listFiles gives null for a missing directory; the adapter's getCount shows that as an
        // empty grid.
        files = directory.listFiles();

        gridAdapter = new FileGridAdapter(this,files);
        GridView gridView = (GridView) findViewById(R.id.gridView1);

        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Images open the in-app gallery with the folder path and the tapped index. Videos
                // go to any ACTION_VIEW handler. Taps on audio entries do nothing.
                if (getIntent().getStringExtra("type").equals("images"))
                {
                    Intent intent = new Intent(ImagesAndVideosActivity.this, CustomGalleryActivity.class);
                    intent.putExtra("path", rootPath + subDirectory + "/" + folder);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }

                else if (getIntent().getStringExtra("type").equals("videos"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(files[position]), "video/*");
                    startActivity(intent);
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only entries that are not images get the option menu. For images the long press
                // is still consumed by returning true.
                if (!getIntent().getStringExtra("type").equals("images")) // if type is not image
                {
                    // Menu indexes used below: 0 view, 1 delete, 2 share, 3 details.
                    CharSequence[] items = {getString(R.string.view), getString(R.string.delete), getString(R.string.share), getString(R.string.details)};

                    // Captured now so the dialog acts on this file even if files is replaced
                    // before the user picks an option.
                    final File file = files[position];
                    AlertDialog.Builder builder = new AlertDialog.Builder(ImagesAndVideosActivity.this);
                    builder.setTitle(getString(R.string.choose_option));

                    builder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == 0) // view option
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(file), "video/*");
                                startActivity(intent);
                            } else if (which == 1) // delete option
                            {
                                // The file is deleted only from the confirm button; cancel just
                                // closes the dialog.
                                new SweetAlertDialog(ImagesAndVideosActivity.this, SweetAlertDialog.WARNING_TYPE).setTitleText(getString(R.string.are_you_sure_delete)).setContentText(getString(R.string.it_will_not_be_recovered)).setCancelText(getString(android.R.string.no)).setConfirmText(getString(android.R.string.yes)).showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
                                {
                                    @Override
                                    public void onClick(SweetAlertDialog e)
                                    {
                                        e.cancel();
                                    }
                                }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                                {
                                    @Override
                                    public void onClick(SweetAlertDialog e)
                                    {
                                        e.dismissWithAnimation();
                                        file.delete();
                                        // Both the field and the adapter get the new listing, so
                                        // positions in later clicks match the cells shown.
                                        files = directory.listFiles();
                                        gridAdapter.setFiles(files);
                                        gridAdapter.notifyDataSetChanged();
                                    }
                                }).show();
                            }
                            else if (which == 3) // details
                            {
                                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                                AlertDialog.Builder builder = new AlertDialog.Builder(ImagesAndVideosActivity.this);
                                builder.setTitle(getString(R.string.details));
                                // Reverses the "(&)" substitution made in moveFiles before
                                // decoding, so the codec sees the same text that encode produced.
                                // A name with no stored entry shows the decoded name itself as the
                                // location.
                                String fileName = file.getName().replaceAll("(&)", "/");

                                String fileLocation = prefs.getString(FileNameCodec.decode(fileName), FileNameCodec.decode(fileName));
                                // Size uses integer division, so 1500 bytes shows as 1 KB and
                                // anything under 1024 bytes shows as 0 KB.
                                String details = getString(R.string.location) + ":" + fileLocation + "\n" + getString(R.string.size) + ":" + (file.length() / 1024) + " KB";
                                builder.setMessage(details);
                                builder.show();

                            } else if (which == 2) // share option
                            {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("video/*");
                                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                startActivity(Intent.createChooser(share, getString(R.string.share_video)));
                            }
                        }
                    });
                    builder.show();
                }
                // Returning true marks the long press as handled, so no item click follows it.
                return true;
            }
        });

    }

    @Override
    protected void onResume()
    {
        // Lists the folder again on every resume, so changes made while another activity was in
        // front appear. gridAdapter is already set because onCreate runs first.
        super.onResume();
        Log.d("", "directory=" + rootPath + subDirectory + "/" + folder);

        directory = new File(rootPath + subDirectory + "/" + folder);
        files = directory.listFiles();
        gridAdapter.setFiles(directory.listFiles());
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK results act. The chooser's selected paths come in the "list" extra, and
        // the request code picks the destination segment written into type before the task reads
        // it.
        if (resultCode == RESULT_OK && requestCode == 1)
        {
            ArrayList<String> list = intent.getStringArrayListExtra("list");
            Log.d("", "list:" + list.size());
            type = "/" + Utils.imagesPath;
            // The array is handed to execute as the whole varargs array, so doInBackground
            // receives it as params with the list at index 0.
            new MoveFilesTask().execute(new ArrayList[]{list});
        }

        else if (resultCode == RESULT_OK && requestCode == 2)
        {
            ArrayList<String> list = intent.getStringArrayListExtra("list");
            type = "/" + Utils.videosPath;
            new MoveFilesTask().execute(new ArrayList[]{list});
        }
        else if(resultCode == RESULT_OK && requestCode == 3)
        {
            ArrayList<String> list = intent.getStringArrayListExtra("list");
            type = "/" + Utils.audioPath;
            new MoveFilesTask().execute(new ArrayList[]{list});
        }

    }

    private void moveFiles(ArrayList<String> list)
    {
        // Runs on the task's worker thread. The destination is appRoot + type + "/" + folder, and
        // mkdirs creates any missing parent folders.
        String location = type+"/"+folder;
        File newFolder = new File(Utils.appRoot+location);
        Log.d("", "folder exists:" + newFolder.exists());
        if (!newFolder.exists()) {
            boolean mk = newFolder.mkdirs();
            Log.d("", "creating folder at location:" + Utils.appRoot+location + " status:" + mk);
        }
        // This local array shadows the field files; the grid's listing stays unchanged until
        // refreshFiles.
        File[] files = new File[list.size()];

        for (int i = 0; i < list.size(); i++)
        {
            files[i] = new File(list.get(i));
            Log.d("", "file inside for=" + files[i]);
            // Any "/" in the encoded name becomes "(&)" so the name stays a single path element
            // inside the destination folder.
            String fileEncodedName = FileNameCodec.encode(files[i].getName()).replaceAll("/", "(&)").trim();
            File newFile = new File(Utils.appRoot + location+"/"+ fileEncodedName);
            // A free name is used as is, and the plain original name is mapped to the original
            // path in preferences.
            if (newFile.exists() == false)
            {
                copyFile(files[i], (Utils.appRoot+location+"/"+fileEncodedName));
                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(files[i].getName(), files[i].getPath());
                editor.commit();
            }
            else
            {
                Log.d("", "File Already exists...renaming file");

                Date d = new Date();
                // On a name clash the timestamp text goes before the first dot: "a.tar.gz" becomes
                // "a" + timestamp + ".tar.gz", and a name with no dot gets the timestamp appended.
                String parts[] = files[i].getName().split("\\.", 2);//parts(0) is the name of the file without extension
                String timeStamp = new Timestamp(d.getTime()).toString().trim();
                parts[0] = parts[0] + timeStamp;
                String fileName = parts[0]+(parts.length>1 ? "."+parts[1] : "");
                String encodeFile = FileNameCodec.encode(fileName).replaceAll("/","(&)");

                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // The preference key is the new timestamped name, which is what the details dialog
                // decodes from the stored file's name.
                editor.putString(fileName, files[i].getPath());
                editor.commit();
                copyFile(files[i],(Utils.appRoot+location+"/"+encodeFile));

            }
        }

    }

    // Files on external storage are moved by renaming; others are copied and the original deleted.
    private boolean copyFile(File oldFile, String fileNewPath)
    {
        // Set to true only when the move steps finish without an exception; on failure the stack
        // trace is printed and false is returned.
        boolean success = false;

        // Counts as external when the old absolute path contains the external storage root path as
        // a substring.
        boolean external = oldFile.getAbsolutePath().contains(Environment.getExternalStorageDirectory().toString());
        Log.d("", "same directory=" + external);
        try
        {
            if (external == false) {
                FileInputStream in = new FileInputStream(oldFile);
                Log.d("", "filename=" + fileNewPath + "file=" + oldFile);
                FileOutputStream out = new FileOutputStream(fileNewPath);

                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read reports end of stream with -1.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                Log.d("", "File copied");
                oldFile.delete();// deleting file from old location
                if (mediaType.equals("images")) {
                    // Removes the media index row whose DATA column equals the old path, so the
                    // old location no longer appears in media listings. A mediaType other than
                    // images uses the video table.
                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?", new String[]{oldFile.getPath()});
                }
                else
                {
                    getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Media.DATA + "=?", new String[]{oldFile.getPath()});
                }
                Log.d("", "old file deleted");

                // Close the streams
                in.close();
                out.close();
            }
            else
            {
                // The rename branch clears the MediaStore row for the old path in the same way as
                // the copy branch.
                oldFile.renameTo(new File(fileNewPath));
                if(mediaType.equals("images")) {
                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?", new String[]{oldFile.getPath()});
                }
                else {
                    getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Media.DATA + "=?", new String[]{oldFile.getPath()});
                }

            }
            success = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;

    }

    /**
     * Raw AsyncTask: onPreExecute and onPostExecute run on the UI thread around doInBackground on
     * a worker thread, so the spinner stays up for the whole move.
     */
    private class MoveFilesTask extends AsyncTask {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ImagesAndVideosActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Processing...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // params is the ArrayList array given to execute, so this cast succeeds at runtime.
            return moveFiles((ArrayList<String>[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            refreshFiles((Void) result);
        }

        protected Void moveFiles(ArrayList<String>... values) {
            ImagesAndVideosActivity.this.moveFiles(values[0]);
            return null;
        }

        protected void refreshFiles(Void result) {
            // directory is the folder this activity shows. It matches the move destination because
            // each request code's segment equals the subDirectory for the same type.
            files = directory.listFiles();
            gridAdapter.setFiles(files);
            gridAdapter.notifyDataSetChanged();
            progressDialog.dismiss();
        }
    }
    /**
     * Adapter over a File array that may be null; getView draws each entry as a center-cropped
     * thumbnail on a colored cell.
     */
    class FileGridAdapter extends BaseAdapter
    {
        File[] files;
        LayoutInflater inflater;
        Context context;
        Resources resources;
        Random random = new Random();
        /**
         * Color resource ids, resolved to actual colors when a cell is created.
         */
        int[] colors = {R.color.color1,R.color.color2,R.color.color3,R.color.color4};
        ImageLoader thumbnailLoader;

        public FileGridAdapter(Context context, File[] files)
        {
            this.context = context;
            this.files = files;
            resources = context.getResources();
            inflater = LayoutInflater.from(context);
            thumbnailLoader = new ImageLoader(context);
        }

        /**
         * Only swaps the array; every caller calls notifyDataSetChanged right after.
         */
        public void setFiles(File[] files) {
            this.files = files;
        }

        public int getCount()
        {
            return files != null ? files.length : 0;
        }

        public Object getItem(int position) {
            return files[position];
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ThumbnailImageView thumbnailImageView;
            if (convertView == null) {
                thumbnailImageView = new ThumbnailImageView(context);
                thumbnailImageView.setLayoutParams(new GridView.LayoutParams(
                        GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));
                thumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnailImageView.setPadding(8, 8, 8, 8);
                // The background color is picked at random once for each new cell, and a recycled
                // cell keeps its color. The 8-pixel padding leaves that color visible as a frame.
                thumbnailImageView.setBackgroundColor(resources.getColor(colors[random.nextInt(colors.length)]));
            } else {
                thumbnailImageView = (ThumbnailImageView) convertView;
            }

            // Images go through the thumbnail loader, and video thumbnails are built synchronously
            // on the UI thread at MINI_KIND size. Audio cells get no bitmap and show only their
            // background.
            if (getIntent().getStringExtra("type").equals("images")) {
                thumbnailLoader.displayImage(files[position].getPath(), thumbnailImageView);
            } else if (getIntent().getStringExtra("type").equals("videos")) {
                thumbnailImageView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(files[position].getPath(), MediaStore.Video.Thumbnails.MINI_KIND));
            }
            return thumbnailImageView;
        }
    }
}
