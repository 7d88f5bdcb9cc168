/*
 * Walks the four intro slides with the pager's own buttons, checking each title and which of next
 * and done shows, then checks that finishing records the "intro" preference and that a second
 * launch goes straight to the notepad.
 */
package com.renlerel.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class IntroTest extends AppTest
{
	private IntroductionActivity intro()
	{
		return start(IntroductionActivity.class, new Intent(RuntimeEnvironment.getApplication(), IntroductionActivity.class));
	}

	@Test
	public void firstStartShowsSlidesThenNotepad()
	{
		IntroductionActivity intro = intro();
		ViewPager pager = (ViewPager) intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
		View next = intro.findViewById(com.github.paolorotolo.appintro.R.id.next);
		View done = intro.findViewById(com.github.paolorotolo.appintro.R.id.done);
		// Skipping is not offered.
		assertFalse(intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).isShown());
		int[] titles = { R.string.app_name, R.string.vault_password_screen, R.string.easy_access, R.string.app_lock };
		for (int i = 0; i < titles.length; i++)
		{
			// Lets each page change settle before reading the current item.
			idle();
			assertEquals(i, pager.getCurrentItem());
			TextView title = (TextView) intro.getSlides().get(i).getView().findViewById(com.github.paolorotolo.appintro.R.id.title);
			assertEquals(intro.getString(titles[i]), title.getText().toString());
			// Next shows on slides 0 to 2, done only on slide 3.
			assertEquals(i < 3, next.getVisibility() == View.VISIBLE);
			assertEquals(i == 3, done.getVisibility() == View.VISIBLE);
			(i < 3 ? next : done).performClick();
		}
		assertTrue(intro.isFinishing());
		assertFalse(prefs().getBoolean("intro", true));
		next(intro, NotePadActivity.class);
		// With "intro" now false, a fresh start finishes at once and opens NotePadActivity.
		intro = intro();
		assertTrue(intro.isFinishing());
		next(intro, NotePadActivity.class);
	}
}
