/*
 * Keeps one Matrix as the image transform: pinches multiply it about the gesture's focus and
 * single-finger moves translate it, each change applied with setImageMatrix. The scale field
 * tracks the zoom already applied, so the clamp and the drag check read it rather than the matrix.
 */
package com.welvabex.tebak.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms on a pinch (1 to 4 times) and pans on a one-finger drag.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float scale = 1f;
	private float lastX, lastY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The step is the clamped total over the current zoom: at scale 3 a factor of 2
				// asks for 6, which clamps to 4, so the step is 4/3.
				float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
				scale *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag pans only a zoomed image, and not while a pinch is going on.
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && scale > 1f) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		// Returning true for every event keeps the rest of the gesture, its MOVE and UP events,
		// coming to this view.
		return true;
	}
}
