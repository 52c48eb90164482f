/*
 * EditText subclass that adds nothing of its own; each of the three constructors passes its
 * arguments straight to the matching EditText constructor.
 */
package com.rallelix.selvytts.mini.ttsengine.demo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class TTSEditText extends EditText {
	public TTSEditText(Context context) {
		super(context);
	}

	public TTSEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TTSEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
