/*
 * Stand-in for the app intro library (package com.c.a.a), which no registry serves: an Activity
 * that shows the slides handed to b(Fragment) one at a time, with a Next button that reads "Done"
 * on the last slide and calls k().
 */
package com.c.a.a;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

public abstract class a extends Activity {

	private static final String KEY_INDEX = "intro_index";
	private static final String KEY_CONTAINER = "intro_container";

	private final ArrayList<Fragment> slides = new ArrayList<Fragment>();
	private int index;
	private int containerId;
	private Button nextButton;

	/** Called from onCreate; the subclass adds its slides here with b(...), or finishes. */
	public abstract void a(Bundle savedInstanceState);

	/** Called when Done is pressed on the last slide. */
	public void k() {
	}

	/** Adds one slide, shown after the ones added before it. */
	public void b(Fragment slide) {
		slides.add(slide);
		updateButton();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a(savedInstanceState);
		if (isFinishing() || slides.isEmpty()) {
			return;
		}
		// The saved id lets fragments restored by the FragmentManager find their container again.
		if (savedInstanceState != null) {
			index = Math.min(savedInstanceState.getInt(KEY_INDEX, 0), slides.size() - 1);
			containerId = savedInstanceState.getInt(KEY_CONTAINER, 0);
		}
		if (containerId == 0) {
			containerId = View.generateViewId();
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		FrameLayout container = new FrameLayout(this);
		container.setId(containerId);
		root.addView(container, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		nextButton = new Button(this);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index < slides.size() - 1) {
					index++;
					showSlide();
				} else {
					k();
				}
			}
		});
		root.addView(nextButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
		showSlide();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_INDEX, index);
		outState.putInt(KEY_CONTAINER, containerId);
	}

	private void showSlide() {
		getFragmentManager().beginTransaction().replace(containerId, slides.get(index)).commit();
		updateButton();
	}

	private void updateButton() {
		if (nextButton != null) {
			nextButton.setText(index < slides.size() - 1 ? "Next" : "Done");
		}
	}
}
