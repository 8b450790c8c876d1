package com.welvabex.tebak.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvabex.tebak.TebakApplication;

/**
 * Decodes a drawable and scales it to a given height or width, keeping its aspect ratio.
 */
public class BitmapUtils {

	public static Bitmap getScaledByHeight(int resId, int height) {
		Bitmap bitmap = decode(resId);
		int width = bitmap.getWidth() * height / bitmap.getHeight();
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap getScaledByWidth(int resId, int width) {
		Bitmap bitmap = decode(resId);
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	private static Bitmap decode(int resId) {
		return BitmapFactory.decodeResource(TebakApplication.getContext().getResources(), resId);
	}
}
