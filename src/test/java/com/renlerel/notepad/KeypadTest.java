/*
 * Drives PasswordActivity through its key views and reads the entry field; the right code finishes
 * it and opens HideActivity, while the back key finishes it and opens nothing.
 */
package com.renlerel.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class KeypadTest extends AppTest
{
	private PasswordActivity keypad()
	{
		return start(PasswordActivity.class, new Intent(RuntimeEnvironment.getApplication(), PasswordActivity.class));
	}

	private static void press(PasswordActivity keypad, int... keys)
	{
		for (int key : keys)
		{
			keypad.findViewById(key).performClick();
		}
	}

	private static String entry(PasswordActivity keypad)
	{
		return ((TextView) keypad.findViewById(R.id.edit_password)).getText().toString();
	}

	@Test
	public void keypadTypesClearsAndOpensVault()
	{
		PasswordActivity keypad = keypad();
		// A short press on clear drops the last digit: "123" becomes "12".
		press(keypad, R.id.num1, R.id.num2, R.id.num3, R.id.clear);
		assertEquals("12", entry(keypad));
		keypad.findViewById(R.id.clear).performLongClick();
		assertEquals("", entry(keypad));
		// With no "login_password" saved, 1234 opens the vault, and the fourth digit alone does
		// it, with no confirm key.
		press(keypad, R.id.num1, R.id.num2, R.id.num3, R.id.num4);
		assertTrue(keypad.isFinishing());
		next(keypad, HideActivity.class);
		keypad = keypad();
		press(keypad, R.id.back);
		assertTrue(keypad.isFinishing());
		assertNull(shadowOf(keypad).getNextStartedActivity());
	}

	@Test
	public void clearOnEmptyAndChangedLoginPassword()
	{
		// A stored login_password replaces the default.
		prefs().edit().putString("login_password", "90").commit();
		PasswordActivity keypad = keypad();
		// Clear on an empty entry does nothing, and the old default no longer opens the vault.
		press(keypad, R.id.clear, R.id.num1, R.id.num2, R.id.num3, R.id.num4);
		assertEquals("1234", entry(keypad));
		assertFalse(keypad.isFinishing());
		assertNull(shadowOf(keypad).getNextStartedActivity());
		keypad.findViewById(R.id.clear).performLongClick();
		// Two digits suffice, so the entry is checked on every key press, not at a fixed length.
		press(keypad, R.id.num9, R.id.num0);
		next(keypad, HideActivity.class);
	}

	@Test
	public void tipFollowsFieldUntilPasswordEntered()
	{
		PasswordActivity keypad = keypad();
		// The tip is still absent at 500 ms and shown by 1000 ms.
		idleFor(500);
		assertNull(NotePadTest.tip(keypad));
		idleFor(500);
		assertEquals(keypad.getString(R.string.please_enter_1234_vault), NotePadTest.tip(keypad));
		press(keypad, R.id.num1, R.id.num2, R.id.num3, R.id.num4);
		keypad = keypad();
		idleFor(2000);
		// Once a password has been entered correctly, a new keypad shows no tip even after two
		// seconds.
		assertNull(NotePadTest.tip(keypad));
	}
}
