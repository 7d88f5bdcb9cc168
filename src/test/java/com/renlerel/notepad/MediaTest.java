/*
 * Covers the image, video and audio vaults: hide() opens a type's default folder, presses add and
 * returns a path list as the media chooser would, after which the tests check the files under
 * .NotepadVault, the gallery and list screens, the long-press menu and the unhide screen with its
 * restore rules. Vault paths are computed here with java.util.Base64 rather than the app's codec,
 * so the tests also pin down the stored naming. The pinch test builds raw two-finger MotionEvents
 * to reach TouchImageView's scale detector.
 */
package com.renlerel.notepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.learnncode.mediachooser.activity.BucketHomeFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

public class MediaTest extends AppTest
{
	private static File png(String path) throws Exception
	{
		File file = storage(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// A real 8×8 PNG, so BitmapFactory can decode it for thumbnails and the gallery; its
			// size rounds to 0 KB.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Where a file of this name is kept in the default folder: Base64 of the name, "/" as "(&)". */
	private static File vault(String dir, String name) throws Exception
	{
		// The basic encoder uses the standard alphabet with padding and no line breaks, matching
		// the app's NO_WRAP output.
		String code = Base64.getEncoder().encodeToString(name.getBytes("UTF-8")).replace("/", "(&)");
		return storage(".NotepadVault/" + dir + "/default/" + code);
	}

	/** Opens the type's default folder and hides the files as if picked in the media chooser. */
	private static <T extends Activity> T hide(Class<T> screen, String type, File... picked)
	{
		FolderViewActivity folders = start(FolderViewActivity.class, new Intent().putExtra("type", type));
		GridView grid = folders.findViewById(R.id.gridView);
		grid.getAdapter().getView(0, null, grid).performClick();
		T activity = next(folders, screen);
		activity.findViewById(R.id.add).performClick();
		ArrayList<String> list = new ArrayList<String>();
		for (File file : picked)
			list.add(file.getPath());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Add must open the media chooser, checked before answering it.
		assertEquals(BucketHomeFragmentActivity.class.getName(), chooser.getComponent().getClassName());
		// The result carries the picked paths under "list", as the chooser would return them.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putStringArrayListExtra("list", list));
		idle();
		return activity;
	}

	private static int position(AbsListView list, File file)
	{
		// Adapter items are File objects, matched by path through File.equals.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (file.equals(list.getAdapter().getItem(i)))
				return i;
		throw new AssertionError("not listed: " + file);
	}

	/** Long-presses the row and checks the menu offered: view, delete, share, details. */
	private static ShadowAlertDialog longPress(AbsListView list, int position)
	{
		// An exact 720×1280 measure and layout creates the child rows, so getChildAt works;
		// position must fall among the rows that fit on that screen.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		list.getChildAt(position).performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		Activity activity = (Activity) list.getContext();
		assertArrayEquals(new CharSequence[] { activity.getString(R.string.view), activity.getString(R.string.delete),
				activity.getString(R.string.share), activity.getString(R.string.details) }, menu.getItems());
		return menu;
	}

	/** Ticks the hidden file's cell by tapping its thumbnail. */
	private static void tick(ShowHiddenImagesAndVideosActivity activity, File file)
	{
		GridView grid = activity.findViewById(R.id.gridView1);
		// A fresh view from the adapter is clicked, so the tick must be kept by the adapter, not
		// by the view.
		grid.getAdapter().getView(position(grid, file), null, grid).findViewById(R.id.imageView1).performClick();
	}

	private static String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void hidesImagesPickedInChooser() throws Exception
	{
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		File photo = png("DCIM/cat.png");
		write(storage("Music/song.mp3"), "x");
		// Started directly with both extras, skipping the folder screen.
		ImagesAndVideosActivity activity = start(ImagesAndVideosActivity.class, new Intent().putExtra("type", "images").putExtra("folder", "default"));
		activity.findViewById(R.id.add).performClick();
		BucketHomeFragmentActivity chooser = next(activity, BucketHomeFragmentActivity.class);
		ListView list = chooser.findViewById(android.R.id.list);
		// Only the image's folder is listed; the mp3 is not offered by the image chooser.
		assertEquals(1, list.getCount());
		// Checks the only row; the child at index 2 of the list's parent, clicked next, is the
		// chooser's confirm control.
		list.setItemChecked(0, true);
		((ViewGroup) list.getParent()).getChildAt(2).performClick();
		// Hands the chooser's own result code and intent back to the vault screen.
		shadowOf(activity).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		idle();
		assertFalse(photo.exists());
		assertTrue(vault("Images", "cat.png").exists());
		// The original path is saved in the default preferences under the bare file name.
		assertEquals(photo.getPath(), prefs().getString("cat.png", null));
		GridView grid = activity.findViewById(R.id.gridView1);
		// The thumbnail decoded from the hidden file.
		assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable());
	}

	@Test
	public void galleryOpensTappedImageShowsDetailsAndUnhides() throws Exception
	{
		File a = png("DCIM/a.png"), b = png("DCIM/b.png");
		ImagesAndVideosActivity activity = hide(ImagesAndVideosActivity.class, "images", a, b);
		GridView grid = activity.findViewById(R.id.gridView1);
		// The grid order is not assumed; the test looks b up.
		int at = position(grid, vault("Images", "b.png"));
		grid.performItemClick(null, at, at);
		CustomGalleryActivity gallery = next(activity, CustomGalleryActivity.class);
		ViewPager pager = gallery.findViewById(R.id.viewPager1);
		assertEquals(2, pager.getAdapter().getCount());
		// The gallery opens on the page of the tapped cell.
		assertEquals(at, pager.getCurrentItem());
		gallery.findViewById(R.id.details).performClick();
		assertEquals("Location:" + b.getPath() + "\nSize:0 KB", message());
		// b's original path is taken again by a 3-byte file.
		write(b, "new");
		gallery.findViewById(R.id.unhide).performClick();
		answer(true);
		// The occupant keeps its 3 bytes, and b comes back beside it as a second b-named file.
		assertEquals(3, b.length());
		assertEquals(2, storage("DCIM").list((dir, name) -> name.startsWith("b")).length);
		// The restored image leaves the pager.
		assertEquals(1, pager.getAdapter().getCount());
	}

	@Test
	public void galleryActsOnPageShownAfterDelete() throws Exception
	{
		// Restore off sends unhidden images to Restored/Images.
		prefs().edit().putBoolean("restore", false).commit();
		ImagesAndVideosActivity activity = hide(ImagesAndVideosActivity.class, "images", png("DCIM/a.png"), png("DCIM/b.png"));
		GridView grid = activity.findViewById(R.id.gridView1);
		// Item 1 is the image that remains once page 0 is deleted.
		File left = (File) grid.getAdapter().getItem(1);
		grid.performItemClick(null, 0, 0);
		CustomGalleryActivity gallery = next(activity, CustomGalleryActivity.class);
		ViewPager pager = gallery.findViewById(R.id.viewPager1);
		gallery.findViewById(R.id.delete).performClick();
		// Answering No keeps both pages.
		answer(false);
		assertEquals(2, pager.getAdapter().getCount());
		gallery.findViewById(R.id.delete).performClick();
		answer(true);
		assertEquals(1, pager.getAdapter().getCount());
		// Unhide now acts on the page shown after the delete, which is left.
		gallery.findViewById(R.id.unhide).performClick();
		answer(true);
		assertFalse(left.exists());
		// Decoding the vault file name gives the original name used under Restored/Images.
		String name = new String(Base64.getDecoder().decode(left.getName()), "UTF-8");
		assertTrue(storage("Restored/Images/" + name).exists());
	}

	@Test
	public void videosPlayOnTapAndDeleteFromMenu() throws Exception
	{
		ImagesAndVideosActivity activity = hide(ImagesAndVideosActivity.class, "videos", write(storage("Movies/clip.mp4"), "v"));
		GridView grid = activity.findViewById(R.id.gridView1);
		grid.performItemClick(null, 0, 0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(Uri.fromFile(vault("Videos", "clip.mp4")), play.getData());
		// Menu item 1 is delete.
		longPress(grid, 0).clickOnItem(1);
		answer(true);
		assertFalse(vault("Videos", "clip.mp4").exists());
		// The deleted video also leaves the grid.
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void unhidesTickedImagesToTheirOwnPaths() throws Exception
	{
		File a = png("DCIM/a.png"), b = png("Pictures/b.png");
		ImagesAndVideosActivity activity = hide(ImagesAndVideosActivity.class, "images", a, b);
		activity.findViewById(R.id.unhide).performClick();
		// Kept as a controller so the lifecycle can be driven below.
		ActivityController<ShowHiddenImagesAndVideosActivity> controller = Robolectric.buildActivity(ShowHiddenImagesAndVideosActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		ShowHiddenImagesAndVideosActivity hidden = controller.get();
		tick(hidden, vault("Images", "b.png"));
		// leaving and coming back clears the ticks on screen
		controller.pause().stop().restart().start().resume();
		idle();
		tick(hidden, vault("Images", "a.png"));
		hidden.findViewById(R.id.button_unhide).performClick();
		answer(true);
		// b's tick was cleared by the restart, so only a was unhidden.
		assertTrue(vault("Images", "b.png").exists());
		tick(hidden, vault("Images", "b.png"));
		hidden.findViewById(R.id.button_unhide).performClick();
		answer(true);
		// Each image returns to its own folder under its own name.
		assertArrayEquals(new String[] { "a.png" }, storage("DCIM").list());
		assertArrayEquals(new String[] { "b.png" }, storage("Pictures").list());
		// With both unhidden, the grid is empty.
		assertEquals(0, ((GridView) hidden.findViewById(R.id.gridView1)).getAdapter().getCount());
	}

	@Test
	public void unhideAvoidsTakenPathsFallsBackAndDeletes() throws Exception
	{
		// f has no extension, covering a name without a dot.
		ImagesAndVideosActivity activity = hide(ImagesAndVideosActivity.class, "images", png("DCIM/c.png"), png("DCIM/d.png"), png("DCIM/e.png"), png("DCIM/f"));
		// c's path is taken by a 5-byte file before unhiding.
		File taken = write(storage("DCIM/c.png"), "other");
		activity.findViewById(R.id.unhide).performClick();
		ShowHiddenImagesAndVideosActivity hidden = next(activity, ShowHiddenImagesAndVideosActivity.class);
		tick(hidden, vault("Images", "c.png"));
		hidden.findViewById(R.id.button_unhide).performClick();
		answer(true);
		String[] names = storage("DCIM").list();
		Arrays.sort(names);
		assertEquals(2, names.length);
		// Sorted names put "c.png" first because "." sorts before any digit, so the stamped copy
		// is second: "c", digits, a dash, time fields, then ".png".
		assertTrue(names[1], names[1].matches("c\\d{4}-\\d\\d-\\d\\d\\d\\d:\\d\\d:\\d\\d\\.\\d+\\.png"));
		// The occupant keeps its 5 bytes of "other".
		assertEquals(5, taken.length());
		prefs().edit().putBoolean("restore", false).commit();
		// A file already named f in the fallback folder forces f's copy to another name.
		png("Restored/Images/f");
		tick(hidden, vault("Images", "d.png"));
		tick(hidden, vault("Images", "f"));
		hidden.findViewById(R.id.button_unhide).performClick();
		answer(true);
		assertTrue(storage("Restored/Images/d.png").exists());
		// The earlier f and f's renamed copy.
		assertEquals(2, storage("Restored/Images").list((dir, name) -> name.startsWith("f")).length);
		tick(hidden, vault("Images", "e.png"));
		hidden.findViewById(R.id.button_delete).performClick();
		answer(true);
		// Delete removes the vault copy and restores nothing.
		assertFalse(vault("Images", "e.png").exists());
		assertFalse(storage("DCIM/e.png").exists());
	}

	@Test
	public void clashingAndSlashCodedNamesRoundTrip() throws Exception
	{
		// a and b share the name "a.png", as d and e share "cat", so the second of each pair
		// clashes in the vault; "???" encodes to Base64 containing "/", so its vault path needs
		// the "(&)" form.
		File a = png("DCIM/a.png"), b = png("Pictures/a.png"), c = png("DCIM/???.png"), d = png("DCIM/cat"), e = png("Pictures/cat");
		ImagesAndVideosActivity activity = hide(ImagesAndVideosActivity.class, "images", a, b, c, d, e);
		assertTrue(vault("Images", "???.png").exists());
		// d's place is taken again, so it comes back beside it
		png("DCIM/cat");
		activity.findViewById(R.id.unhide).performClick();
		ShowHiddenImagesAndVideosActivity hidden = next(activity, ShowHiddenImagesAndVideosActivity.class);
		GridView grid = hidden.findViewById(R.id.gridView1);
		// The clashing names are stored apart, so all five are listed.
		assertEquals(5, grid.getAdapter().getCount());
		for (int i = 0; i < 5; i++)
			tick(hidden, (File) grid.getAdapter().getItem(i));
		hidden.findViewById(R.id.button_unhide).performClick();
		answer(true);
		// a, b, c and e return to their own paths.
		assertTrue(a.exists() && b.exists() && c.exists() && e.exists());
		// The occupant plus d beside it.
		assertEquals(2, storage("DCIM").list((dir, name) -> name.startsWith("cat")).length);
	}

	@Test
	public void audioIsListedPlayedAndUnhiddenByName() throws Exception
	{
		// A folder that does not exist yields an empty list.
		AudioActivity gone = start(AudioActivity.class, new Intent().putExtra("type", "audio").putExtra("folder", "gone"));
		assertEquals(0, ((ListView) gone.findViewById(R.id.gridView1)).getAdapter().getCount());
		File song = write(storage("Music/song.mp3"), "x");
		// The two "tune" files come from different folders and clash by name, yet all four are
		// listed.
		AudioActivity activity = hide(AudioActivity.class, "audio", song, write(storage("Music/bell.mp3"), "b"),
				write(storage("Music/tune"), "t"), write(storage("Ringtones/tune"), "r"));
		ListView list = activity.findViewById(R.id.gridView1);
		assertEquals(4, list.getAdapter().getCount());
		int at = position(list, vault("Audio", "song.mp3"));
		// Rows show the decoded original name.
		assertEquals("song.mp3", ((TextView) list.getAdapter().getView(at, null, list)).getText().toString());
		list.performItemClick(null, at, at);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/*", play.getType());
		// Menu item 3 is details.
		longPress(list, at).clickOnItem(3);
		assertEquals("Location:" + song.getPath() + "\nSize:0 KB", message());
		File first = (File) list.getAdapter().getItem(0), second = (File) list.getAdapter().getItem(1);
		// Deleting row 0 shifts the former row 1 into position 0.
		longPress(list, 0).clickOnItem(1);
		answer(true);
		assertFalse(first.exists());
		list.performItemClick(null, 0, 0);
		// The tap at 0 now plays the former second file.
		assertEquals(Uri.fromFile(second), shadowOf(activity).getNextStartedActivity().getData());
		prefs().edit().putBoolean("restore", false).commit();
		activity.findViewById(R.id.unhide).performClick();
		ShowHiddenImagesAndVideosActivity hidden = next(activity, ShowHiddenImagesAndVideosActivity.class);
		GridView grid = hidden.findViewById(R.id.gridView1);
		// The unhide grid labels each file with its decoded name.
		String name = new String(Base64.getDecoder().decode(second.getName()), "UTF-8");
		TextView label = grid.getAdapter().getView(position(grid, second), null, grid).findViewById(R.id.label);
		assertEquals(name, label.getText().toString());
		tick(hidden, second);
		hidden.findViewById(R.id.button_unhide).performClick();
		answer(true);
		// Restore off sends audio to Restored/Audio under that name.
		assertTrue(storage("Restored/Audio/" + name).exists());
	}

	@Test
	public void galleryImageZoomsOnPinch() throws Exception
	{
		// A PNG placed straight into the default images folder; the gallery's "path" extra is that
		// folder.
		File photo = png(".NotepadVault/Images/default/a");
		CustomGalleryActivity gallery = start(CustomGalleryActivity.class, new Intent().putExtra("path", photo.getParent()));
		// Lets the pager create its pages before the image is looked up.
		idle();
		TouchImageView image = gallery.findViewById(R.id.imgDisplay);
		float[] fitted = new float[9], zoomed = new float[9];
		image.getImageMatrix().getValues(fitted);
		pinch(gallery, image, 100, 300);
		image.getImageMatrix().getValues(zoomed);
		// The gap triples from 100 to 300, within the 4× cap; requiring more than 1.5× leaves room
		// for how the detector accumulates the steps.
		assertTrue(zoomed[Matrix.MSCALE_X] > fitted[Matrix.MSCALE_X] * 1.5f);
	}

	/** Two fingers on the window move sideways apart from the view's centre, from gap "from" to gap "to". */
	private static void pinch(Activity window, View view, float from, float to)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Centre of the view in window coordinates.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, 1, x, y, from));
		// The pointer index 1 in the action's index bits marks the second finger going down.
		window.dispatchTouchEvent(touch(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, from));
		// Ten moves 10 ms apart widen the gap evenly, e.g. 100 to 300 grows by 20 per step.
		for (int step = 1; step <= 10; step++)
			window.dispatchTouchEvent(touch(time + step * 10, MotionEvent.ACTION_MOVE, 2, x, y, from + (to - from) * step / 10));
		// Lifting finger 1 at 110 ms ends the scale gesture.
		window.dispatchTouchEvent(touch(time + 110, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, to));
	}

	private static MotionEvent touch(long time, int action, int fingers, float x, float y, float gap)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits gap/2 left of the centre and finger 1 gap/2 right, so their span
			// equals gap.
			coords[i].x = x + (i == 0 ? -gap : gap) / 2;
			coords[i].y = y;
		}
		// Precision 1 on both axes; meta state, buttons, device, edge flags, source and flags are
		// 0.
		return MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
