/*
 * Static helpers for screen size and collection containment.
 */
package com.welvabex.tebak.utils;

import android.content.Context;

import java.util.Collection;

public class Utils {

	/**
	 * The screen height in pixels.
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * An empty subset gives true, and duplicates are not counted, so [a, a] is a subset of [a].
	 */
	public static <T> boolean isSubsetOf(Collection<T> subset, Collection<T> superset) {
		return superset.containsAll(subset);
	}
}
