/*
 * A plain Button subclass that passes the inflation context and attributes straight through.
 */
package com.welvabex.tebak.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MagicButton extends Button {

	public MagicButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
