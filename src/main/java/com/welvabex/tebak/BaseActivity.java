/*
 * Shared base for the app's activities: onCreate sets up the process-wide image loader and the
 * app's utility singletons, then resets user data and restores it from any saved state. Subclasses
 * must call super.onCreate before using those utilities, and must supply getScreenName, which
 * onStart reports as an analytics view. It also gives subclasses a main-thread Handler, a
 * loadImage shortcut, and default Facebook request callbacks that only log errors.
 */
package com.welvabex.tebak;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.FacebookRequestError;
import com.facebook.Response;
import com.welvabex.tebak.data.UserData;
import com.welvabex.tebak.utils.DBUtils;
import com.welvabex.tebak.utils.FacebookUtils;
import com.welvabex.tebak.utils.FileUtils;
import com.welvabex.tebak.utils.GAUtils;
import com.welvabex.tebak.utils.SessionUtils;
import com.welvabex.tebak.utils.SoundUtils;
import com.welvabex.tebak.variable.TebakCarrier;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public abstract class BaseActivity extends ActionBarActivity implements
		TebakCarrier {

	private final String TAG = "BaseActivity";
	private ImageLoaderConfiguration configuration;
	/**
	 * Created along with the activity on the main thread, so anything posted to it runs on the UI
	 * thread; subclasses use it for delayed UI work.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The loader config below caps the memory cache at 2 * 1024 * 1024 = 2,097,152 bytes and
		// the disc cache at 50 MB or 100 files. It is rebuilt on every create, but only the first
		// activity to reach the isInited check actually initialises the loader with it.
		super.onCreate(savedInstanceState);

		// CREATE IMAGELOADER CONFIGURATION
		configuration = new ImageLoaderConfiguration.Builder(this)
				.memoryCacheExtraOptions(400, 400)
                .discCacheExtraOptions(400, 400, Bitmap.CompressFormat.JPEG, 75, null)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.discCache(new UnlimitedDiscCache(FileUtils.getCacheDir(this)))
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileCount(100)
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(this))
				.imageDecoder(new BaseImageDecoder(true))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.writeDebugLogs().build();

		// INITIALIZE IMAGELOADER
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(configuration);

		// INITIALIZE UTILITIES
		if (!GAUtils.isInit())
			GAUtils.initialize(this);
		// Each utility keeps its own init flag, so only the first activity created in the process
		// initialises it and later activities reuse that state.
		if (!SessionUtils.isInit())
			SessionUtils.initialize();
		if (!DBUtils.isInit())
			DBUtils.initialize(this);
		if (!FacebookUtils.isInit())
			FacebookUtils.initialize(this);
		if (!SoundUtils.isInit())
			SoundUtils.initialize(this);

		// INITIALIZE USER DATA
		UserData.initilize();
		// Only a recreated activity has a bundle, so restoreInstance runs after the fresh
		// initilize call, never instead of it.
		if (savedInstanceState != null)
			UserData.restoreInstance(savedInstanceState);

	}

	/**
	 * Delegates to the shared ImageLoader, which depends on the init done in onCreate.
	 */
	public void loadImage(String url, ImageView imageView,
			DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onRequestStart(String tag) {
	}

	@Override
	public void onRequestResponse(String tag, Response response) {
		// Null and successful responses are ignored; only a request error is logged.
		if (response != null) {
			FacebookRequestError error = response.getError();
			if (error != null) {
				Log.e(TAG, error.getErrorMessage());
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		String screenName = getScreenName();
		// A subclass may return null to skip the analytics view.
		if (screenName != null)
			GAUtils.sendView(screenName);
	}

	/**
	 * Name reported to analytics each time the activity starts.
	 */
	public abstract String getScreenName();
}
