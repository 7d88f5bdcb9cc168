/*
 * Exercises the file vault end to end: each test reaches FilesActivity through the vault menu,
 * hides files by feeding a file list into onActivityResult, then inspects the files on disk and
 * the rows the adapters produce. The helpers build row views straight from the list adapter, so no
 * layout pass is needed, and compute vault paths with FileNameCodec so they match where the
 * screens store files.
 */
package com.renlerel.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilesTest extends AppTest
{
	static <T extends Activity> T open(Class<T> screen)
	{
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Where the vault keeps a file: its encoded name, each "/" stored as "(&)". */
	static File hidden(String name)
	{
		return storage(".NotepadVault/Files/" + FileNameCodec.encode(name).replace("/", "(&)"));
	}

	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Arguments come in pairs, extension then MIME type; Robolectric's map starts empty, so any
	 * type a test relies on must be added.
	 */
	static void mime(String... extensionAndType)
	{
		for (int i = 0; i < extensionAndType.length; i += 2)
			shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(extensionAndType[i], extensionAndType[i + 1]);
	}

	static Intent upload(File... picked)
	{
		// The extra carries an ArrayList of File, which is Serializable, in the shape the screens
		// read after picking.
		return new Intent().putExtra("upload", new ArrayList<File>(Arrays.asList(picked)));
	}

	static void pick(Activity screen, File... picked)
	{
		// Request code 0 is the code the selector is started with, as the first test asserts.
		shadowOf(screen).callOnActivityResult(0, Activity.RESULT_OK, upload(picked));
		idle();
	}

	/** The names the screen's list shows. */
	static List<String> names(Activity screen)
	{
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		List<String> names = new ArrayList<String>();
		// Each position gets a fresh row view from the adapter, read through its filename text.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.filename)).getText().toString());
		return names;
	}

	static View row(Activity screen, String name)
	{
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// Rows are found by displayed name, so a test never depends on list order.
		return list.getAdapter().getView(names(screen).indexOf(name), null, list);
	}

	private static FilesActivity filesFromVault()
	{
		HideActivity vault = open(HideActivity.class);
		vault.findViewById(R.id.files).performClick();
		return next(vault, FilesActivity.class);
	}

	private static UnHideFilesActivity unhideFrom(FilesActivity files)
	{
		files.findViewById(R.id.button_unhide).performClick();
		return next(files, UnHideFilesActivity.class);
	}

	private static CustomImageViewerActivity view(FilesActivity files, String name)
	{
		row(files, name).performClick();
		return next(files, CustomImageViewerActivity.class);
	}

	@Test
	public void filesScreenHidesPickedFilesAndListsThemByName() throws Exception
	{
		// "Zoë.txt" encodes to "Wm/Dqy50eHQ=", kept on disk as "Wm(&)Dqy50eHQ="
		File zoe = write(storage("Download/Zo\u00eb.txt"), "hi");
		// 2048 NUL characters are 2048 UTF-8 bytes, which the row shows as "2.0 KB".
		File plan = write(storage("Download/plan.pdf"), new String(new char[2048]));
		FilesActivity files = filesFromVault();
		files.findViewById(R.id.add).performClick();
		IntentForResult selector = shadowOf(files).getNextStartedActivityForResult();
		assertEquals("paul.arian.fileselector.FileSelectionActivity", selector.intent.getComponent().getClassName());
		assertEquals(0, selector.requestCode);
		// Delivers the selector's answer as if the user picked both files.
		shadowOf(files).receiveResult(selector.intent, Activity.RESULT_OK, upload(zoe, plan));
		idle();
		// Hiding moves the files, so the originals are gone.
		assertFalse(zoe.exists() || plan.exists());
		assertEquals("hi", read(storage(".NotepadVault/Files/Wm(&)Dqy50eHQ=")));
		assertEquals("2.0 KB", ((TextView) row(files, "plan.pdf").findViewById(R.id.filesize)).getText().toString());
	}

	@Test
	public void tapOpensAudioInAPlayerImagesInTheViewerOthersByType() throws Exception
	{
		mime("mp3", "audio/mpeg", "png", "image/png", "pdf", "application/pdf");
		write(hidden("song.mp3"), "a");
		write(hidden("photo.png"), "b");
		write(hidden("plan.pdf"), "c");
		FilesActivity files = filesFromVault();
		row(files, "song.mp3").performClick();
		Intent player = shadowOf(files).getNextStartedActivity();
		// Audio is opened with the wildcard type, not the file's own audio/mpeg.
		assertEquals("audio/*", player.getType());
		assertEquals(Uri.fromFile(hidden("song.mp3")), player.getData());
		view(files, "photo.png");
		// The image viewer is told which file to show through this static field, which the tap
		// sets before starting it.
		assertEquals(hidden("photo.png"), FilesActivity.selectedImage);
		row(files, "plan.pdf").performClick();
		Intent other = shadowOf(files).getNextStartedActivity();
		assertEquals("application/pdf", other.getType());
		assertEquals(Uri.fromFile(hidden("plan.pdf")), other.getData());
	}

	@Test
	public void tapShowsNoHandlerFoundWhenNothingCanOpenTheFile() throws Exception
	{
		mime("pdf", "application/pdf");
		// With activity checks on and no viewer registered, every start fails; the three names
		// cover no extension, an unmapped extension and a mapped type.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String[] names = { "README", "data.xyz", "plan.pdf" };
		for (String name : names)
			write(hidden(name), "x");
		FilesActivity files = filesFromVault();
		for (String name : names)
		{
			ShadowToast.reset();
			row(files, name).performClick();
			assertEquals(name, files.getString(R.string.no_handler_found), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void onNewInstallFilesUnhideIconOpensUnHideFiles()
	{
		UnHideFilesActivity unhide = unhideFrom(filesFromVault());
		assertTrue(names(unhide).isEmpty());
	}

	@Test
	public void imageViewerSharesShowsDetailsDeletesAndUnhides() throws Exception
	{
		mime("png", "image/png");
		File a = write(storage("DCIM/a.png"), "a"), b = write(storage("DCIM/b.png"), "b");
		FilesActivity files = filesFromVault();
		pick(files, a, b);
		CustomImageViewerActivity viewer = view(files, "a.png");
		viewer.findViewById(R.id.share).performClick();
		// Share goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(hidden("a.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		viewer.findViewById(R.id.details).performClick();
		// Details name the original location, and the one-byte file reports 0 KB.
		assertEquals("Location:" + a.getPath() + "\nSize:0 KB", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		viewer.findViewById(R.id.delete).performClick();
		answer(true);
		assertFalse(hidden("a.png").exists());
		assertTrue(viewer.isFinishing());
		row(files, "b.png").performClick();
		Intent opened = shadowOf(files).getNextStartedActivity();
		// the viewer comes back after its process was gone
		FilesActivity.selectedImage = null;
		// With the static cleared, the viewer must find its file from the intent alone.
		viewer = start(CustomImageViewerActivity.class, opened);
		// The original path is now occupied, so the unhide must leave it alone.
		write(b, "taken");
		viewer.findViewById(R.id.unhide).performClick();
		answer(true);
		assertEquals("taken", read(b));
		// The restored copy sits beside it, named "b", four digits, a dash and more text before
		// ".png"; beside[0] throws if nothing matched.
		File[] beside = storage("DCIM").listFiles((dir, name) -> name.matches("b\\d{4}-\\S+\\.png"));
		assertEquals("b", read(beside[0]));
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void unhideScreenTakesAllUploadsAndRestoresOrDeletesTickedFiles() throws Exception
	{
		File a = write(storage("Docs/a.txt"), "a"), b = write(storage("Docs/b.txt"), "b"), c = write(storage("Docs/c.txt"), "c");
		UnHideFilesActivity unhide = unhideFrom(filesFromVault());
		pick(unhide, a, b, c);
		// Picking on the unhide screen hides the files too, just as on the files screen.
		assertFalse(a.exists() || b.exists() || c.exists());
		assertEquals(3, names(unhide).size());
		// Each row tap toggles its tick; only a and b are ticked here.
		row(unhide, "a.txt").performClick();
		row(unhide, "b.txt").performClick();
		unhide.findViewById(R.id.button_unhide).performClick();
		answer(true);
		assertEquals("a", read(a));
		assertEquals("b", read(b));
		row(unhide, "c.txt").performClick();
		unhide.findViewById(R.id.delete).performClick();
		answer(true);
		// Delete removes the vault copy without restoring it first.
		assertFalse(c.exists() || hidden("c.txt").exists());
		assertTrue(names(unhide).isEmpty());
	}

	@Test
	public void restoreLandsBesideATakenPathOrInRestoredFiles() throws Exception
	{
		File taken = write(storage("Docs/a.txt"), "a"), b = write(storage("Docs/b.txt"), "b");
		// Written straight into the vault rather than picked, so it has no original location to
		// return to.
		write(hidden("d.txt"), "d");
		UnHideFilesActivity unhide = unhideFrom(filesFromVault());
		pick(unhide, taken, b);
		// Taking a.txt's old path forces its restore to a timestamped name beside it.
		write(taken, "new");
		for (String name : new String[] { "a.txt", "d.txt" })
			row(unhide, name).performClick();
		unhide.findViewById(R.id.button_unhide).performClick();
		answer(true);
		assertEquals("new", read(taken));
		File[] beside = storage("Docs").listFiles((dir, name) -> name.matches("a\\d{4}-.+\\.txt"));
		assertEquals(1, beside.length);
		assertEquals("a", read(beside[0]));
		assertEquals("d", read(storage("Restored/Files/d.txt")));
		// With restore off, even a free original path is skipped and the file goes to
		// Restored/Files.
		prefs().edit().putBoolean("restore", false).commit();
		row(unhide, "b.txt").performClick();
		unhide.findViewById(R.id.button_unhide).performClick();
		answer(true);
		assertEquals("b", read(storage("Restored/Files/b.txt")));
		assertFalse(b.exists());
	}

	@Test
	public void clashingNamesGetATimestampBeforeTheirFirstDot() throws Exception
	{
		write(hidden("README"), "old");
		write(hidden("a.tar.gz"), "old");
		write(hidden("LICENSE"), "old");
		FilesActivity files = filesFromVault();
		pick(files, write(storage("Download/README"), "new"), write(storage("Download/a.tar.gz"), "new"));
		UnHideFilesActivity unhide = unhideFrom(files);
		pick(unhide, write(storage("Docs/LICENSE"), "new"));
		List<String> names = names(unhide);
		// Three kept names plus three newcomers, each clashing newcomer stored under a new name.
		assertEquals(names.toString(), 6, names.size());
		// The stamp goes before the first dot, so "a.tar.gz" becomes "a", digits, a dash and more,
		// then ".tar.gz"; names without a dot get it at the end.
		for (String name : names)
			assertTrue(name, name.matches("README|a\\.tar\\.gz|LICENSE|(README|LICENSE)\\d{4}-\\S+|a\\d{4}-\\S+\\.tar\\.gz"));
	}

	@Test
	public void ticksClearedOnReturningAreNotDeleted() throws Exception
	{
		write(hidden("a.txt"), "a");
		write(hidden("b.txt"), "b");
		// Built without an intent and kept as a controller so the test can drive the lifecycle.
		ActivityController<UnHideFilesActivity> controller = Robolectric.buildActivity(UnHideFilesActivity.class).setup();
		UnHideFilesActivity unhide = controller.get();
		row(unhide, "a.txt").performClick();
		// leaving and coming back clears the ticks on screen
		controller.pause().stop().restart().start().resume();
		row(unhide, "b.txt").performClick();
		unhide.findViewById(R.id.delete).performClick();
		answer(true);
		// a was ticked before the restart, which cleared it, so only b is deleted.
		assertTrue(hidden("a.txt").exists());
		assertFalse(hidden("b.txt").exists());
	}
}
