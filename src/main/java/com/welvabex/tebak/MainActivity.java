package com.welvabex.tebak;

import android.os.Bundle;

import com.welvabex.tebak.fragment.HomeFragment;
import com.welvabex.tebak.fragment.SplashFragment;

/**
 * Shows the log-in screen first; showHome puts the home screen in its place, and Back returns.
 */
public class MainActivity extends BaseActivity {

	public static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.framelayout);

		// After recreation the fragment manager restores the shown fragment.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.framelayout, new SplashFragment()).commit();
	}

	public void showHome() {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.framelayout, new HomeFragment())
				.addToBackStack(null).commit();
	}

	@Override
	public String getScreenName() {
		return TAG;
	}
}
