/*
 * Robolectric tests of the vault: the home screen's buttons, and the folder grid for images,
 * videos and audio with its add, rename, delete and open actions, checked against the folders
 * under .NotepadVault. Folder actions run through dialogs. A long press opens the option list,
 * choose picks an item, and enter fills and confirms the name dialog. The helpers act on the
 * latest dialog shown, so each must run straight after the action that opens it.
 */
package com.renlerel.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class VaultTest extends AppTest
{
	private static FolderViewActivity folders(String type)
	{
		// The type extra chooses the section; for example, images maps to .NotepadVault/Images, as
		// the checks below show.
		return start(FolderViewActivity.class, new Intent().putExtra("type", type));
	}

	/** The grid cell of the named folder. */
	private static View cell(FolderViewActivity activity, String name)
	{
		GridView grid = activity.findViewById(R.id.gridView);
		// Matches on the folder's file name, and fails with an AssertionError naming the folder
		// when no cell matches.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((File) grid.getAdapter().getItem(i)).getName().equals(name))
				return grid.getAdapter().getView(i, null, grid);
		throw new AssertionError("no folder " + name);
	}

	/** Long-presses the folder and picks rename (0) or delete (1). */
	private static void choose(FolderViewActivity activity, String name, int option)
	{
		cell(activity, name).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	/** Types a name into the dialog's field and confirms it. */
	private static void enter(String name)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work queued by the positive button finish before the test checks the disk.
		idle();
	}

	@Test
	public void homeOpensEachSection()
	{
		HideActivity home = start(HideActivity.class, new Intent());
		int[] buttons = { R.id.images, R.id.videos, R.id.audio };
		int[] titles = { R.string.images, R.string.videos, R.string.audio };
		for (int i = 0; i < buttons.length; i++)
		{
			home.findViewById(buttons[i]).performClick();
			TextView title = next(home, FolderViewActivity.class).findViewById(R.id.title);
			assertEquals(home.getString(titles[i]), title.getText().toString());
		}
		home.findViewById(R.id.files).performClick();
		next(home, FilesActivity.class);
		home.findViewById(R.id.settings).performClick();
		next(home, AutoLockPreferenceActivity.class);
	}

	@Test
	public void foldersAreAddedRenamedDeletedAndOpened()
	{
		FolderViewActivity activity = folders("images");
		activity.findViewById(R.id.add).performClick();
		// Add, then rename: the Trips folder becomes Beach on disk, and the confirmed delete
		// removes that directory.
		enter("Trips");
		choose(activity, "Trips", 0);
		enter("Beach");
		assertTrue(storage(".NotepadVault/Images/Beach").isDirectory());
		choose(activity, "Beach", 1);
		answer(true);
		assertFalse(storage(".NotepadVault/Images/Beach").exists());
		cell(activity, "default").performClick();
		// Tapping a folder opens its media screen with folder set to the folder's name:
		// ImagesAndVideosActivity for images, AudioActivity for audio.
		assertEquals("default", next(activity, ImagesAndVideosActivity.class).folder);
		FolderViewActivity audio = folders("audio");
		cell(audio, "default").performClick();
		assertEquals("default", next(audio, AudioActivity.class).folder);
	}

	@Test
	public void vaultFoldersComeFromNativeLibrary()
	{
		for (String type : new String[] { "images", "videos", "audio" })
			folders(type);
		start(FilesActivity.class, new Intent());
		// Opening each section and the files screen is enough to create these folders; Files gets
		// no default subfolder.
		for (String folder : new String[] { "Images/default", "Videos/default", "Audio/default", "Files" })
			assertTrue(folder, storage(".NotepadVault/" + folder).isDirectory());
	}

	@Test
	public void folderDeleteNeedsYesAndDefaultReturns() throws Exception
	{
		// The file inside makes Trips non-empty, so the confirmed delete must remove its content
		// as well.
		File photo = write(storage(".NotepadVault/Videos/Trips/x"), "v");
		FolderViewActivity activity = folders("videos");
		choose(activity, "Trips", 1);
		answer(false);
		assertTrue(photo.exists());
		choose(activity, "Trips", 1);
		answer(true);
		assertFalse(photo.getParentFile().exists());
		// Deleting default succeeds, but opening the videos section again recreates it.
		choose(activity, "default", 1);
		answer(true);
		folders("videos");
		assertTrue(storage(".NotepadVault/Videos/default").isDirectory());
	}
}
