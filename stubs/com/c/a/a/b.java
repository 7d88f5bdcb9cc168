/*
 * Stand-in for the app intro library (package com.c.a.a), which no registry serves: builds one
 * intro slide, a Fragment showing a title, an image and a description in white on a colour.
 */
package com.c.a.a;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class b {

	private static final String KEY_TITLE = "title";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_COLOR = "color";

	/** Makes a slide; the values travel as arguments so the slide survives recreation. */
	public static Fragment a(String title, String description, int imageRes, int backgroundColor) {
		Slide slide = new Slide();
		Bundle args = new Bundle();
		args.putString(KEY_TITLE, title);
		args.putString(KEY_DESCRIPTION, description);
		args.putInt(KEY_IMAGE, imageRes);
		args.putInt(KEY_COLOR, backgroundColor);
		slide.setArguments(args);
		return slide;
	}

	public static class Slide extends Fragment {

		public Slide() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Bundle args = getArguments();
			int pad = (int) (24 * getResources().getDisplayMetrics().density);

			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			layout.setPadding(pad, pad, pad, pad);
			layout.setBackgroundColor(args.getInt(KEY_COLOR));

			TextView title = new TextView(getActivity());
			title.setText(args.getString(KEY_TITLE));
			title.setTextColor(Color.WHITE);
			title.setTextSize(26);
			title.setGravity(Gravity.CENTER);
			layout.addView(title);

			ImageView image = new ImageView(getActivity());
			int imageRes = args.getInt(KEY_IMAGE);
			if (imageRes != 0) {
				image.setImageResource(imageRes);
			}
			image.setAdjustViewBounds(true);
			image.setPadding(0, pad, 0, pad);
			layout.addView(image, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			TextView description = new TextView(getActivity());
			description.setText(args.getString(KEY_DESCRIPTION));
			description.setTextColor(Color.WHITE);
			description.setTextSize(16);
			description.setGravity(Gravity.CENTER);
			layout.addView(description);
			return layout;
		}
	}
}
