/*
 * Robolectric tests of the note screen and the edit screen. They cover saving, listing, opening,
 * editing and deleting notes as files under Notes, and refusing blank or path-escaping titles.
 * They also cover the menu fade, the timed tooltip hint, and the secret body that swaps the
 * notepad for the keypad. Each test builds a fresh activity, drives it with clicks, text and touch
 * events, then checks the files on storage, the latest toast, the tooltip layer or the next
 * started activity. Tests that need existing notes write them before building the activity and
 * then expect them in the list straight away.
 */
package com.renlerel.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import com.nhaarman.supertooltips.ToolTipView;

public class NotePadTest extends AppTest
{
	/**
	 * Builds the note screen from an explicit intent for NotePadActivity through AppTest's start
	 * helper.
	 */
	private NotePadActivity notepad()
	{
		return start(NotePadActivity.class, new Intent(RuntimeEnvironment.getApplication(), NotePadActivity.class));
	}

	/**
	 * Static and package-visible, so other test classes can call it; the cast fails with
	 * ClassCastException when the id belongs to a view that is not an EditText.
	 */
	static EditText field(Activity activity, int id)
	{
		return (EditText) activity.findViewById(id);
	}

	/**
	 * Reads the whole note back as UTF-8 text, so a body such as "milk\n" keeps its trailing
	 * newline for exact comparison.
	 */
	static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(storage(path).toPath()), "UTF-8");
	}

	static String toast()
	{
		return ShadowToast.getTextOfLatestToast().toString();
	}

	/** The text of the tooltip that the screen shows, or null when none shows. */
	static String tip(Activity activity)
	{
		ViewGroup layer = (ViewGroup) activity.findViewById(R.id.tooltip);
		// An empty layer means no tooltip is showing, for example before the hint's delay has
		// passed.
		if (layer.getChildCount() == 0)
		{
			return null;
		}
		// More than one child means tooltips have stacked up, which fails the test.
		assertEquals(1, layer.getChildCount());
		ToolTipView tip = (ToolTipView) layer.getChildAt(0);
		TextView text = (TextView) tip.findViewById(R.id.tooltip_contenttv);
		// The bubble's background is cast to ColorDrawable to read its solid colour; any other
		// drawable kind makes this throw.
		int bubble = ((ColorDrawable) tip.findViewById(R.id.tooltip_contentholder).getBackground()).getColor();
		// Every call also checks that the tip is readable: text and bubble colours must reach a
		// contrast ratio of at least 3:1, the WCAG minimum for large text.
		assertTrue(ColorUtils.calculateContrast(text.getCurrentTextColor(), bubble) >= 3);
		return text.getText().toString();
	}

	/** Taps the list row at the position, as a user would in the open menu. */
	private static void tapRow(NotePadActivity activity, int position)
	{
		ListView list = (ListView) activity.findViewById(R.id.list);
		// performItemClick needs a row view, so a fresh one is built from the adapter; the
		// position is passed as both position and row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void savesNoteAndListsIt() throws Exception
	{
		NotePadActivity activity = notepad();
		((EditText) activity.findViewById(R.id.editText1)).setText("Shopping");
		((EditText) activity.findViewById(R.id.editText2)).setText("milk");
		// Saving writes the body to Notes/<title>.txt, so the title Shopping gives
		// Notes/Shopping.txt.
		activity.findViewById(R.id.save).performClick();
		assertEquals("milk", new String(java.nio.file.Files.readAllBytes(storage("Notes/Shopping.txt").toPath()), "UTF-8"));
		ListView list = (ListView) activity.findViewById(R.id.list);
		list.measure(0, 0);
		// The list is given a size of 720 by 1000 pixels before its adapter rows are read.
		list.layout(0, 0, 720, 1000);
		assertEquals(1, list.getAdapter().getCount());
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.filename);
		// Rows are numbered from 1 and show the full file name, extension included.
		assertEquals("1. Shopping.txt", name.getText().toString());
	}

	@Test
	public void deletesNoteOnlyWhenConfirmed() throws Exception
	{
		write(storage("Notes/a.txt"), "x");
		NotePadActivity activity = notepad();
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Each tap uses a freshly built row; its delete button raises a question, and
		// answer(false) declines it while answer(true) confirms it.
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		answer(false);
		assertTrue(storage("Notes/a.txt").exists());
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		answer(true);
		assertFalse(storage("Notes/a.txt").exists());
		// The adapter count drops to 0, so a confirmed delete also refreshes the list.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void refusesBlankTitleAndKeepsUsedTitle() throws Exception
	{
		write(storage("Notes/Shopping.txt"), "milk");
		NotePadActivity activity = notepad();
		// A title made only of spaces counts as blank: the save is refused with a toast and Notes
		// still holds one file.
		field(activity, R.id.editText1).setText("  ");
		field(activity, R.id.editText2).setText("eggs");
		activity.findViewById(R.id.save).performClick();
		assertEquals(activity.getString(R.string.please_enter_title), toast());
		assertEquals(1, storage("Notes").list().length);
		// Reusing a taken title leaves the old note untouched and stores the new body under a
		// second name.
		field(activity, R.id.editText1).setText("Shopping");
		activity.findViewById(R.id.save).performClick();
		assertEquals("milk", read("Notes/Shopping.txt"));
		// Filters out the old note, leaving only the file that the second save made.
		File[] notes = storage("Notes").listFiles((dir, name) -> !name.equals("Shopping.txt"));
		// The new name is the title, then directly a four-digit year, two-digit month and day, a
		// space, any rest, and .txt.
		assertTrue(notes[0].getName().matches("Shopping\\d{4}-\\d\\d-\\d\\d .*\\.txt"));
		assertEquals("eggs", read("Notes/" + notes[0].getName()));
	}

	@Test
	public void opensNoteAndSavesEdit() throws Exception
	{
		write(storage("Notes/Shopping.txt"), "milk\n");
		NotePadActivity activity = notepad();
		tapRow(activity, 0);
		ViewNotePadActivity view = next(activity, ViewNotePadActivity.class);
		assertEquals("Shopping", field(view, R.id.editText1).getText().toString());
		assertEquals("milk\n", field(view, R.id.editText2).getText().toString());
		field(view, R.id.editText2).setText("bread");
		view.findViewById(R.id.save).performClick();
		// Saving under the unchanged title overwrites the file instead of adding a second one, as
		// the count of 1 shows.
		assertEquals("bread", read("Notes/Shopping.txt"));
		assertEquals(1, storage("Notes").list().length);
		view.findViewById(R.id.back).performClick();
		assertTrue(view.isFinishing());
	}

	@Test
	public void editRefusesBlankAndEscapingTitles() throws Exception
	{
		storage("Notes2").mkdirs();
		// The edit screen is started straight from the title and body extras; Notes2 exists, so a
		// title escaping into it would find a real folder.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewNotePadActivity.class).putExtra("title", " ").putExtra("body", "x");
		ViewNotePadActivity view = start(ViewNotePadActivity.class, intent);
		view.findViewById(R.id.save).performClick();
		assertEquals(view.getString(R.string.please_enter_title), toast());
		// Both titles climb out of Notes with ..; the second aims at the existing sibling folder,
		// and neither may create a file.
		for (String title : new String[] { "../x", "../Notes2/x" })
		{
			field(view, R.id.editText1).setText(title);
			view.findViewById(R.id.save).performClick();
			assertTrue(toast().startsWith("Invalid title"));
		}
		assertFalse(storage("x.txt").exists());
		assertFalse(storage("Notes2/x.txt").exists());
	}

	@Test
	public void menuShowsAndHides() throws Exception
	{
		write(storage("Notes/Shopping.txt"), "milk");
		NotePadActivity activity = notepad();
		View menu = activity.findViewById(R.id.menu_view);
		// With no input, the hint appears within a second.
		idleFor(1000);
		assertEquals(activity.getString(R.string.please_enter_1234), tip(activity));
		activity.findViewById(R.id.menu).performClick();
		idleFor(1000);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// An alpha of 1 after a second means the fade-in has finished.
		assertEquals(1f, menu.getAlpha(), 0.01f);
		// A finger on the first row of the open menu opens that note, hint or not
		View row = ((ListView) activity.findViewById(R.id.list)).getChildAt(0);
		int[] at = new int[2];
		row.getLocationInWindow(at);
		// Centre of the first row in window coordinates, so the touch reaches the row through the
		// activity's own event dispatch.
		float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up 50 ms apart at one point make a tap.
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		idleFor(500);
		assertEquals("Shopping", next(activity, ViewNotePadActivity.class).getIntent().getStringExtra("title"));
		activity.findViewById(R.id.back).performClick();
		idleFor(1000);
		// The back button fades the menu out to alpha 0 within a second.
		assertEquals(0f, menu.getAlpha(), 0.01f);
	}

	@Test
	public void tipFollowsBodyUntilSecretEntered()
	{
		NotePadActivity activity = notepad();
		// Half a second in, no hint is shown yet; by one second it is.
		idleFor(500);
		assertNull(tip(activity));
		idleFor(500);
		assertEquals(activity.getString(R.string.please_enter_1234), tip(activity));
		field(activity, R.id.editText2).setText("1234");
		// A new activity built after the secret was typed shows no hint even after two seconds, so
		// the entry is remembered beyond the activity.
		activity = notepad();
		idleFor(2000);
		assertNull(tip(activity));
	}

	@Test
	public void secretBodyOpensKeypad()
	{
		NotePadActivity activity = notepad();
		field(activity, R.id.editText2).setText("1234");
		// Typing the secret clears the field at once and starts the keypad.
		assertEquals("", field(activity, R.id.editText2).getText().toString());
		next(activity, PasswordActivity.class);
	}

	@Test
	public void secretFollowsChangedNotePassword()
	{
		// Once note_password is set, it replaces 1234 as the secret: 1234 stays as plain text and
		// only 9876 opens the keypad.
		prefs().edit().putString("note_password", "9876").commit();
		NotePadActivity activity = notepad();
		field(activity, R.id.editText2).setText("1234");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("1234", field(activity, R.id.editText2).getText().toString());
		field(activity, R.id.editText2).setText("9876");
		next(activity, PasswordActivity.class);
	}

	@Test
	public void hiddenNotepadGoesToKeypad()
	{
		// With show_notepad off, creating the notepad finishes it and starts the keypad instead.
		prefs().edit().putBoolean("show_notepad", false).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotePadActivity.class);
		// Android does not start or resume an activity that finished in onCreate.
		NotePadActivity activity = Robolectric.buildActivity(NotePadActivity.class, intent).create().get();
		assertTrue(activity.isFinishing());
		next(activity, PasswordActivity.class);
	}
}
