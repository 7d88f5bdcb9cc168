/*
 * Stand-in for the Material Design widgets library (com.gc.materialdesign), which no registry
 * serves: the floating add/delete button of the layouts, here a plain Button that inflates from
 * XML. Colour and click handling are the platform Button's.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFloat extends Button {

	public ButtonFloat(Context context) {
		super(context);
	}

	public ButtonFloat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
