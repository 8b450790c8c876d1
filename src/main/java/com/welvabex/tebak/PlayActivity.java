/*
 * Hosts the game flow in one frame layout: a level list first, then the stages of the chosen
 * level, then one question at a time. A fragment calls collectFileData with a level entry, which
 * loads that level's stage file and opens the stage list; questions are then shown through
 * showQuestion and nextQuestion. The activity forwards its lifecycle calls to the Facebook
 * UiLifecycleHelper and, on pause, pushes stage and level progress to Facebook and saves user
 * data.
 */
package com.welvabex.tebak;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.welvabex.tebak.data.UserData;
import com.welvabex.tebak.fragment.LevelFragment;
import com.welvabex.tebak.fragment.PlayFragment;
import com.welvabex.tebak.fragment.StageFragment;
import com.welvabex.tebak.utils.FacebookDataUtils;
import com.welvabex.tebak.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayActivity extends BaseActivity {

	private String filePath;
	private JSONObject jsonObject;
	/**
	 * Stage nodes of the level last passed to collectFileData, each tagged with "level" and
	 * "levelId"; null until the first call.
	 */
	private JSONArray nodes;

	private LevelFragment levelFragment;
	private StageFragment stageFragment;
	private PlayFragment playFragment;
	private UiLifecycleHelper uiLifecycleHelper;
	private JSONObject levelJsonObject;
	private JSONObject stageJsonObject;
	public static final String TAG = "PlayActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.framelayout);

		if (uiLifecycleHelper == null)
			uiLifecycleHelper = new UiLifecycleHelper(this, statusCallback);
		// The helper has to see each lifecycle event, so the overrides below forward to it.
		uiLifecycleHelper.onCreate(savedInstanceState);

		stageFragment = new StageFragment();
		levelFragment = new LevelFragment();

		attachFragment(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiLifecycleHelper.onPause();
		// Runs on every pause, so progress is stored even when the activity is left without
		// finishing.
		FacebookDataUtils.updateStage();
		FacebookDataUtils.updateLevel();
		UserData.safeData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		uiLifecycleHelper.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiLifecycleHelper.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiLifecycleHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiLifecycleHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of Facebook dialogs come back here; the callback only logs the outcome.
		uiLifecycleHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {
					@Override
					public void onError(FacebookDialog.PendingCall pendingCall,
							Exception error, Bundle data) {
						Log.e(TAG, "FacebookDialog.Callback :: onError :: "
								+ error.getMessage());
					}

					@Override
					public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
						Log.i(TAG, "FacebookDialog.Callback :: onComplete :: "
								+ data.toString());
					}
				});
	}

	/**
	 * Registers a shared dialog's pending call so its result can be matched when it returns
	 * through onActivityResult.
	 */
	public void trackPendingCallDialog(FacebookDialog.PendingCall pendingCall) {
		uiLifecycleHelper.trackPendingDialogCall(pendingCall);
	}

	private Session.StatusCallback statusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.i(TAG, state.name());
		}
	};

	/**
	 * Expects the level entry to hold "id", "path" and "level"; for a level 3 entry, every stage
	 * node gets "level" 3 and that entry's id as "levelId". On a JSON error the loop stops, the
	 * stage list still opens, and nodes holds only the entries copied so far.
	 */
	public void collectFileData(JSONObject jObject) {
		// Starting from an empty array keeps nodes from an earlier level out of the new list.
		nodes = new JSONArray();
		try {
			String levelId = jObject.getString("id");
			filePath = jObject.getString("path");
			jsonObject = FileUtils.getStageData(this, filePath, levelId);
			JSONArray jsonStageNodes = jsonObject.getJSONArray("nodes");
			JSONObject tempObject;
			for (int i = 0; i < jsonStageNodes.length(); i++) {
				tempObject = jsonStageNodes.getJSONObject(i);
				tempObject.put("level", jObject.getInt("level"));
				tempObject.put("levelId", jObject.getString("id"));
				nodes.put(tempObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showStage();
	}

	public JSONArray getNodes() {
		return nodes;
	}

	/**
	 * Re-reads from UserData on each call instead of returning the stored field.
	 */
	public JSONObject getLevelJsonObject() {
		levelJsonObject = UserData.getInstance("level").getJson();
		return levelJsonObject;
	}

	public JSONObject getStageJsonObject() {
		stageJsonObject = UserData.getInstance("stage").getJson();
		return stageJsonObject;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void attachFragment(Bundle savedInstanceState) {
		// After recreation the fragment manager restores its fragments itself; adding the level
		// list again would put a second copy on screen.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.framelayout, levelFragment).commit();
	}

	public void showStage() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction
				.setCustomAnimations(R.anim.abc_slide_out_top,
						R.anim.abc_slide_in_bottom)
				.replace(R.id.framelayout, stageFragment);
		// The back stack entry lets back return from the stage list to the level list.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showQuestion(final JSONObject jsonObject) {
		Bundle argument = new Bundle();
		// The question travels as a JSON string because a Bundle cannot hold a JSONObject.
		argument.putString("data", jsonObject.toString());

		playFragment = new PlayFragment();
		playFragment.setArguments(argument);

		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.abc_slide_out_top,
						R.anim.abc_slide_in_bottom)
				.replace(R.id.framelayout, playFragment).addToBackStack(null)
				.commit();
	}

	/**
	 * index is the position passed to the stage list's getNodes, and the question is stored with
	 * step index + 1, so index 4 gives step 5. When the stage list has no node there, a toast is
	 * shown and back is pressed to leave the question.
	 */
	public void nextQuestion(final int index) {
		JSONObject jsonObject = stageFragment.getNodes(index);
		if (jsonObject == null) {
			Toast.makeText(this, "Tidak ada level selanjutnya",
					Toast.LENGTH_SHORT).show();
			onBackPressed();
		} else {
			try {
				jsonObject.put("step", index + 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Popping the current question first keeps only one question above the stage list, so
			// back returns to the stages.
			getSupportFragmentManager().popBackStack();
			showQuestion(jsonObject);
		}
	}

	@Override
	public String getScreenName() {
		return "PlayActivity";
	}
}
