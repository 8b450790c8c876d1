/*
 * Full-screen viewer with no title bar: it reads the "image" extra from the starting intent and
 * loads it into a zoomable TouchImageView through the LocalImageLoader singleton.
 */
package com.welvabex.tebak;

import android.os.Bundle;
import android.view.Window;

import com.welvabex.tebak.utils.LocalImageLoader;
import com.welvabex.tebak.widgets.TouchImageView;

public class FullImageActivity extends BaseActivity {

	private TouchImageView touchImageView;
	private LocalImageLoader localImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fullimage_layout);

		localImageLoader = LocalImageLoader.getInstance(this);
		initView();
	}

	/**
	 * The layout must already be set when this runs, because it looks up the view before loading
	 * into it.
	 */
	private void initView() {
		String imgUrl = getIntent().getStringExtra("image");
		touchImageView = (TouchImageView) findViewById(R.id.touchimageview);
		localImageLoader.loadImage(imgUrl, touchImageView);
	}

	@Override
	public String getScreenName() {
		return "FullImageActivity";
	}
}
