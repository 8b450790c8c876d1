package com.welvabex.tebak.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welvabex.tebak.utils.TextUtils;

public class MagicTextView extends TextView {

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the font from an asset path, such as "fonts/Comix Loud.ttf".
	 */
	public void setTypeface(String fontDir) {
		setTypeface(TextUtils.getTypeface(getContext(), fontDir));
	}
}
