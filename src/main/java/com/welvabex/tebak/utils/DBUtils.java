/*
 * Holds one process-wide database helper that is created on first initialize; getHelperInstance
 * returns null until initialize has run.
 */
package com.welvabex.tebak.utils;

import android.content.Context;

import com.welvabex.tebak.database.DataBaseHelper;

public class DBUtils {

	private static DataBaseHelper mHelper;
	
	public static void initialize(Context context){
		// Later calls, even with a different context, keep the first helper.
		if(mHelper==null)
			mHelper = new DataBaseHelper(context);
	}
	
	public static boolean isInit(){
		return mHelper!=null;
	}
	
	public static DataBaseHelper getHelperInstance(){
		return mHelper;
	}
	
}
