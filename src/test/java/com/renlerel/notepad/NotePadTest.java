package com.renlerel.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NotePadTest extends AppTest
{
	private NotePadActivity notepad()
	{
		return start(NotePadActivity.class, new Intent(RuntimeEnvironment.getApplication(), NotePadActivity.class));
	}

	@Test
	public void savesNoteAndListsIt() throws Exception
	{
		NotePadActivity activity = notepad();
		((EditText) activity.findViewById(R.id.editText1)).setText("Shopping");
		((EditText) activity.findViewById(R.id.editText2)).setText("milk");
		activity.findViewById(R.id.save).performClick();
		assertEquals("milk", new String(java.nio.file.Files.readAllBytes(storage("Notes/Shopping.txt").toPath()), "UTF-8"));
		ListView list = (ListView) activity.findViewById(R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 720, 1000);
		assertEquals(1, list.getAdapter().getCount());
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.filename);
		assertEquals("1. Shopping.txt", name.getText().toString());
	}

	@Test
	public void deletesNoteOnlyWhenConfirmed() throws Exception
	{
		write(storage("Notes/a.txt"), "x");
		NotePadActivity activity = notepad();
		ListView list = (ListView) activity.findViewById(R.id.list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		answer(false);
		assertTrue(storage("Notes/a.txt").exists());
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		answer(true);
		assertFalse(storage("Notes/a.txt").exists());
		assertEquals(0, list.getAdapter().getCount());
	}
}
