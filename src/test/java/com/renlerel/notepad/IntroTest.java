package com.renlerel.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class IntroTest extends AppTest
{
	private IntroductionActivity intro()
	{
		return start(IntroductionActivity.class, new Intent(RuntimeEnvironment.getApplication(), IntroductionActivity.class));
	}

	/** The intro's screen: the slide on show above the Next/Done button. */
	private static ViewGroup screen(IntroductionActivity intro)
	{
		idle();
		return (ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void firstStartShowsSlidesThenNotepad()
	{
		IntroductionActivity intro = intro();
		int[] titles = { R.string.app_name, R.string.vault_password_screen, R.string.easy_access, R.string.app_lock };
		for (int i = 0; i < titles.length; i++)
		{
			ViewGroup slide = (ViewGroup) ((ViewGroup) screen(intro).getChildAt(0)).getChildAt(0);
			assertEquals(intro.getString(titles[i]), ((TextView) slide.getChildAt(0)).getText().toString());
			Button next = (Button) screen(intro).getChildAt(1);
			assertEquals(i < 3 ? "Next" : "Done", next.getText().toString());
			next.performClick();
		}
		assertTrue(intro.isFinishing());
		assertFalse(prefs().getBoolean("intro", true));
		next(intro, NotePadActivity.class);
		intro = intro();
		assertTrue(intro.isFinishing());
		next(intro, NotePadActivity.class);
	}
}
