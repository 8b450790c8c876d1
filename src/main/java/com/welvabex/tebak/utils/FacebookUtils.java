/*
 * Runs Facebook Graph requests off the calling thread and delivers the results back. initialize
 * must run first, on a thread with a Looper, because it creates the three-thread pool and the
 * Handler that replies are posted to. executeAsync notifies the owning activity or fragment, runs
 * the request blocking on a pool thread, then posts a finisher that hands the tag and response to
 * the owner or, when there is none, to FacebookDataUtils.selfRenderData. Profile pictures are
 * loaded into image views with shared display options.
 */
package com.welvabex.tebak.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.welvabex.tebak.BaseActivity;
import com.welvabex.tebak.R;
import com.welvabex.tebak.data.RequestData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtils {
	
	public static final String TAG = "FacebookUtils";
	
	private static ExecutorService mExecutorService;
	
	private static Handler mHandler;
	
	private static DisplayImageOptions options;
	
	private static Context mContext;
	
	public static void initialize(Context context){
		mContext = context;
		// At most three requests run at once; any further ones wait in the queue.
		mExecutorService = Executors.newFixedThreadPool(3);
		// Bound to the Looper of the calling thread, so every finisher runs on that thread.
		mHandler = new Handler();
		// The silhouette shows while loading, for an empty url and on failure; RGB_565 uses 2
		// bytes per pixel against 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder()
						.showStubImage(R.drawable.fb_silhouette)
						.showImageForEmptyUri(R.drawable.fb_silhouette)
						.showImageOnFail(R.drawable.fb_silhouette)
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
	}

	public static ExecutorService getExecutorService() {
		return mExecutorService;
	}
	
	public static void loadProfilePicture(final BaseActivity baseActivity, String fbId, final ImageView imageView) {
		// getDimension returns pixels as a float and the cast truncates, e.g. 48.5 becomes 48.
		int size = (int) baseActivity.getResources().getDimension(R.dimen.score_picture_size);
		
		Bundle params = new Bundle();
		// With redirect false the Graph API replies with JSON whose data.url holds the picture
		// address instead of the image bytes.
		params.putBoolean("redirect", false);
		params.putString("height", String.valueOf(size));
		params.putString("width", String.valueOf(size));
		params.putString("type", "normal");
		
		Request request = new Request(Session.getActiveSession(), fbId+"/picture", params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if(response.getError()!=null) {
					Log.e(FacebookUtils.TAG,"loadProfilePicture error :: "+response.getError().getErrorMessage());
				} else {
					String myResponse = response.getRawResponse();
					try {
						JSONObject json = new JSONObject(myResponse).getJSONObject("data");
						baseActivity.loadImage(json.getString("url"), imageView, options);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// The view shows the silhouette until the url loads, and keeps it if the request or
		// parsing fails.
		imageView.setImageResource(R.drawable.fb_silhouette);
		request.executeAsync();
	}

	/**
	 * Checks only the context that initialize sets.
	 */
	public static boolean isInit() {
		return mContext!=null;
	}
	
	public static void executeAsync(RequestData requestData) {
		onStart(requestData);
	}
	
	private static void onStart(RequestData requestData) {
		// The activity takes precedence: a request that has both owners gets its start and
		// response callbacks only on the activity.
		if(requestData.getBaseActivity()!=null)
			requestData.getBaseActivity().onRequestStart(requestData.getTag());
		else if(requestData.getBaseFragment()!=null)
			requestData.getBaseFragment().onRequestStart(requestData.getTag());
		
		mExecutorService.execute(new TaskUtilExecutor(requestData));
	}
	
	private static class TaskUtilExecutor implements Runnable {
		private RequestData mRequestData;
		
		public TaskUtilExecutor(RequestData requestData){
			mRequestData = requestData;
		}

		@Override
		public void run() {
			// Blocks this pool thread until the server replies.
			Response response = mRequestData.getRequest().executeAndWait();
			mRequestData.setResponse(response);
			onFinish(mRequestData);
		}
	}
	
	private static void onFinish(RequestData requestData) {
		// Moves delivery to the handler's thread, so owners and selfRenderData run there.
		mHandler.post(new TaskUtilFinisher(requestData));
	}
	
	private static class TaskUtilFinisher implements Runnable {
		private RequestData mRequestData;
		
		public TaskUtilFinisher(RequestData requestData){
			mRequestData = requestData;
		}

		@Override
		public void run() {
			if(mRequestData.getBaseActivity()!=null)
				mRequestData.getBaseActivity().onRequestResponse(mRequestData.getTag(), mRequestData.getResponse());
			else if(mRequestData.getBaseFragment()!=null)
				mRequestData.getBaseFragment().onRequestResponse(mRequestData.getTag(), mRequestData.getResponse());
			else 
				selfRenderData(mRequestData);
		}
		
	}

	private static void selfRenderData(RequestData requestData) {
		FacebookDataUtils.selfRenderData(requestData);
	}
	
}
