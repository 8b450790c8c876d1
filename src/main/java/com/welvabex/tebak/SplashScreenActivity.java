/*
 * Splash screen that fades in a logo, then a text image, then opens MainActivity. Each fade's end
 * drives the next step through onAnimationEnd: the icon fade starts the text fade, and the text
 * fade schedules goToMain on the base class handler. A sound plays as the icon fade begins.
 */
package com.welvabex.tebak;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.welvabex.tebak.utils.BitmapUtils;
import com.welvabex.tebak.utils.SoundUtils;
import com.welvabex.tebak.utils.Utils;

public class SplashScreenActivity extends BaseActivity implements
		Animation.AnimationListener {

	private Animation iconFadeIn, textFadeIn;
	private ImageView imageIcon, imageText;
	private static final String TAG = "SplashScreenActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before any content view is set, so this comes ahead
		// of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splashscreen_layout);

		setImage();
		setAnimation();
	}

	private void setAnimation() {
		iconFadeIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		// Fill before and after hold the alpha at its start and end values, so each image stays
		// fully shown once faded in.
		iconFadeIn.setFillBefore(true);
		iconFadeIn.setFillAfter(true);
		iconFadeIn.setDuration(1000);
		iconFadeIn.setAnimationListener(this);

		textFadeIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		textFadeIn.setFillBefore(true);
		textFadeIn.setFillAfter(true);
		textFadeIn.setDuration(1000);
		textFadeIn.setAnimationListener(this);

		imageIcon.setAnimation(iconFadeIn);
		// The text stays hidden until the icon fade ends.
		imageText.setVisibility(View.INVISIBLE);
	}

	private void setImage() {
		imageIcon = (ImageView) findViewById(R.id.splashLogo);
		imageText = (ImageView) findViewById(R.id.splashText);

		// The icon takes a quarter of the screen height, so 1920 px gives 480 px, and the text is
		// scaled to the icon's width so both line up.
		int iconHeight = Utils.getScreenHeight(this) / 4;
		Bitmap bmpIcon = BitmapUtils.getScaledByHeight(R.drawable.flower,
				iconHeight);
		Bitmap bmpText = BitmapUtils.getScaledByWidth(R.drawable.text,
				bmpIcon.getWidth());

		imageIcon.setImageBitmap(bmpIcon);
		imageText.setImageBitmap(bmpText);
	}

	private void goToMain() {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		// Finishing removes the splash from the back stack, so back from the main screen does not
		// return here.
		finish();
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Both fades share this listener, so the sound is tied to the icon fade only.
		if (animation == iconFadeIn)
			SoundUtils.playEffect(SoundUtils.SOUNDID_IYAA);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == iconFadeIn) {
			imageText.startAnimation(textFadeIn);
			imageText.setVisibility(View.VISIBLE);
		}
		if (animation == textFadeIn) {
			// Holds the finished splash for 2.5 seconds before moving on, without blocking the
			// main thread.
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					goToMain();
				}
			}, 2500);
		}
	}

	@Override
	public String getScreenName() {
		return TAG;
	}
}
