/*
 * An EditText with no behaviour of its own: each of its three constructors passes its arguments
 * unchanged to EditText, so layouts can inflate it.
 */
package com.tormetra.spicymusic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the greeting screen.
 */
public class EditCustom extends EditText {

	public EditCustom(Context context) {
		super(context);
	}

	public EditCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
