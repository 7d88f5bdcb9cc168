/*
 * Numeric keypad screen that builds a PIN one key at a time in password and mirrors it in
 * passwordField. Each digit press appends the key's tag, then compares the result with the stored
 * "login_password", default "1234". On a match it opens HideActivity and finishes. Clear drops the
 * last character, a long press on clear empties the PIN, and back finishes the screen.
 */
package com.renlerel.notepad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

public class PasswordActivity extends AutoLockActivity implements View.OnClickListener, View.OnTouchListener {
	String password = "";
	TextView button1, button2, button3, button4, button5, button6, button7, button8, button9, button0;
	ImageView backButton, clearButton;
	/**
	 * This initializer runs while every view field is still null, so it starts as twelve nulls.
	 * initViews fills it slot by slot from buttonIds, so the two arrays must stay in the same
	 * order.
	 */
	View[] buttons = { button1, button2, button3, button4, button5, button6, button7, button8, button9, button0, backButton, clearButton };
	int[] buttonIds = { R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9, R.id.num0, R.id.back, R.id.clear };
	EditText passwordField;
	private String appName;
	private SharedPreferences preferences;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		appName = getString(R.string.app_name);
		initViews(appName);
	}

	void initViews(String appName) {
		setContentView(R.layout.activity_password);

		try {
			((TextView) findViewById(R.id.app_name)).setText(appName);
			final ImageView icon = (ImageView) findViewById(R.id.app_icon);
			icon.setImageResource(R.drawable.launcher_icon);
			icon.post(new Runnable() {
				@Override
				public void run() {
					// Posting defers this until layout, when getHeight is real; a 96 px icon gets
					// 24 px of padding on each side.
					int padding = icon.getHeight() / 4;
					icon.setPadding(padding, padding, padding, padding);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Back and clear are in the arrays too, so all twelve keys route through onClick.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = findViewById(buttonIds[i]);
			buttons[i].setOnClickListener(this);
		}
		passwordField = (EditText) findViewById(R.id.edit_password);
		if (preferences.getBoolean("login_tip", true)) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltip);
					ToolTip toolTip = new ToolTip().withText(getString(R.string.please_enter_1234_vault)).withColor(Color.RED).withTextColor(Color.WHITE).withShadow();
					toolTipRelativeLayout.showToolTipForView(toolTip.withAnimationType(ToolTip.AnimationType.FROM_TOP), passwordField);
				}
			}, 1000);

		}
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "font/textfont.ttf");
		passwordField.setTypeface(myTypeface);
		findViewById(R.id.clear).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				passwordField.setText("");
				password = "";
				// Returning false leaves the event unconsumed, so a click on clear may follow; the
				// length check in onClick keeps the emptied PIN empty.
				return false;
			}
		});
		backButton = (ImageView) findViewById(R.id.back);
		clearButton = (ImageView) findViewById(R.id.clear);
		backButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					backButton.setImageResource(R.drawable.icon_lock_back);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					backButton.setImageResource(R.drawable.icon_lock_back);
				}

				// Returning false lets the normal click still reach onClick.
				return false;
			}
		});
		clearButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					clearButton.setImageResource(R.drawable.icon_lock_clear);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					clearButton.setImageResource(R.drawable.icon_lock_clear);
				}

				return false;
			}
		});

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.clear)
			try {
				// The guard stops substring from failing when the PIN is already empty.
				if (password.length() > 0)
					password = password.substring(0, password.length() - 1);
				passwordField.setText(password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		else {
			if (v.getId() == R.id.back) {
				onBackPressed();
				return;
			}
			// String concatenation appends the tag's toString; a view without a tag would add
			// "null".
			password += v.getTag();

			// The check runs after every key, so with "1234" it matches on the fourth press. There
			// is no length cap: once the typed prefix differs from the password, only clearing can
			// lead back to a match.
			if (password.equals(PreferenceManager.getDefaultSharedPreferences(this).getString("login_password", "1234"))) {
				preferences.edit().putBoolean("login_tip", false).commit();
				Intent intent = new Intent(this, HideActivity.class);
				startActivity(intent);
				finish();
			}
			passwordField.setText(password);
		}
	}
}
