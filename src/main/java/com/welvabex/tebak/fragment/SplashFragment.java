/*
 * Runs the splash screen's Facebook login and then loads the player's saved progress before play
 * is allowed. The Session.StatusCallback reacts to session changes: on first open it stores the
 * token and expiry, fetches the user id if missing, then asks for publish_actions. Once that grant
 * arrives as a token update, or the permission is already held, it loads UserData and calls
 * checkUserData. checkUserData sends at most one tagged Graph request per call, for score, level
 * or stage, and onRequestResponse stores each result and calls it again. Lifecycle calls are
 * forwarded to a UiLifecycleHelper, and a closed session wipes stored preferences, the local
 * database and UserData.
 */
package com.welvabex.tebak.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.welvabex.tebak.MainActivity;
import com.welvabex.tebak.R;
import com.welvabex.tebak.callback.TebakClick;
import com.welvabex.tebak.data.RequestData;
import com.welvabex.tebak.data.UserData;
import com.welvabex.tebak.utils.DBUtils;
import com.welvabex.tebak.utils.DialogUtils;
import com.welvabex.tebak.utils.FacebookDataUtils;
import com.welvabex.tebak.utils.FacebookUtils;
import com.welvabex.tebak.utils.SessionUtils;
import com.welvabex.tebak.utils.TextUtils;
import com.welvabex.tebak.utils.Utils;
import com.welvabex.tebak.widgets.MagicButton;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashFragment extends BaseFragment {
	public static final String TAG = "SplashFragment";
	
	/**
	 * Request code put on the publish-permission request so that its activity result comes back
	 * through onActivityResult to the active session.
	 */
	private static final int PUBLISH_PERMISSION_REQUEST = 100;

	/**
	 * Holds only the most recent progress dialog; each tagged request start replaces it, and
	 * onRequestResponse dismisses whichever one is current.
	 */
	private ProgressDialog progressDialog;
	
	private UiLifecycleHelper uiLifecycleHelper;
	
	private LoginButton loginButton;
	private MagicButton buttonPlay;
	private MagicButton buttonInvite;
	
	private MainActivity activity;
	
	/**
	 * Root view kept from onCreateView; initButtons looks its buttons up here, so it must run
	 * after inflation, which onActivityCreated ensures.
	 */
	private View v;
	
	/**
	 * Shared by the UiLifecycleHelper and loginFb, so every session change from either path is
	 * handled here.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session_, SessionState state_, Exception exception_) {
			// On an error nothing is changed: buttons, stored token and user data stay as they
			// were.
			if(exception_ != null) {
				exception_.printStackTrace();
				return;
			}
			
			Log.i(TAG, "StatusCallback :: FB Session State = " + state_.toString());
			
			// Any open state shows the play and invite buttons; only the two states below also
			// store data or start loading.
			if(session_.isOpened()) {
				buttonPlay.setVisibility(View.VISIBLE);
				buttonInvite.setVisibility(View.VISIBLE);
				
				// OPENED is the first open after login, so the token and its expiry in
				// milliseconds are saved here; onResume later reads FBExpiredTime.
				if(state_ == SessionState.OPENED) {
					Calendar calendar = Calendar.getInstance(Locale.getDefault());
					calendar.setTime(session_.getExpirationDate());

					SessionUtils.putPreference("FBToken", session_.getAccessToken());
					SessionUtils.putPreference("FBExpiredTime", calendar.getTimeInMillis());
					
					SessionUtils.putPreference("LoggedInFB", true);
					
					// Both branches end in addPermission: when FBId is unknown, doRequestUserData
					// fetches it first and then calls addPermission itself.
					if(SessionUtils.getString("FBId") == null) {
						doRequestUserData();
					} else {
						addPermission(session_, Arrays.asList("publish_actions"));
					}
				} else if(state_ == SessionState.OPENED_TOKEN_UPDATED) {
					// A token update follows a granted publish-permission request; the new token
					// replaces the stored one before the user data is loaded.
					SessionUtils.putPreference("FBToken", session_.getAccessToken());
					if(session_.getAuthorizationBundle() != null) {
						Log.d(TAG, "call :: " + session_.getAuthorizationBundle().toString());
					}
					
					List<String> permissions = session_.getPermissions();
					for(int i = 0; i < permissions.size(); i++) {
						Log.d(TAG, "granted permission :: " + permissions.get(i));
					}
					
					permissions = session_.getDeclinedPermissions();
					for(int i = 0; i < permissions.size(); i++) {
						Log.d(TAG, "declined permission :: " + permissions.get(i));
					}
					
					loadUserInstance();
				}
			} else {
				// Any state that is not open, such as closed after logout or a failed login,
				// clears every local copy of the player's data and hides the buttons that need a
				// session.
				SessionUtils.clearData();
				DBUtils.getHelperInstance().deleteAllData();
				
				UserData.reset();
				
				buttonPlay.setVisibility(View.GONE);
				buttonInvite.setVisibility(View.GONE);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState_) {
		super.onCreate(savedInstanceState_);
		
		activity = (MainActivity) getActivity();
		
		// The helper is created only once per fragment instance and must get onCreate before the
		// other forwarded lifecycle calls.
		if(uiLifecycleHelper == null) {
			uiLifecycleHelper = new UiLifecycleHelper(getActivity(), statusCallback);
		}
		
		
		uiLifecycleHelper.onCreate(savedInstanceState_);
	}
	
	/**
	 * The dialog cannot be cancelled, so its only way out is Okay, which closes the session;
	 * statusCallback then clears all stored data.
	 */
	private void dialogExpired() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Peringatan")
			.setMessage("Sesi Log In kamu sudah habis, harap melakukan Log In ulang")
			.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logoutFb();
				}
			})
			.setCancelable(false);
		
		builder.create().show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		uiLifecycleHelper.onResume();
		
		if(SessionUtils.isFBLoggedIn()) {
			long currmillis = System.currentTimeMillis();
			// Stored when the session first opened; the check below compares calendar fields, not
			// raw milliseconds.
			long expmillis = SessionUtils.getLong("FBExpiredTime");
			
			Calendar currcalendar = Calendar.getInstance();
			currcalendar.setTimeInMillis(currmillis);
			
			Calendar expcalendar = Calendar.getInstance();
			expcalendar.setTimeInMillis(expmillis);
			
			// Ask for a new login on the day before the stored token expires
			if(currcalendar.get(Calendar.MONTH) == expcalendar.get(Calendar.MONTH)) {
				// Example in a non-leap year: expiry on March 10 is day 69, so the dialog shows
				// only when today is March 9, day 68; on the expiry day or later nothing happens.
				// Expiry on April 1 with today March 31 fails the month test, so no dialog shows.
				if(currcalendar.get(Calendar.DAY_OF_YEAR) == expcalendar.get(Calendar.DAY_OF_YEAR)-1) {
					dialogExpired();
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		uiLifecycleHelper.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		uiLifecycleHelper.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		uiLifecycleHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState_) {
		super.onSaveInstanceState(outState_);
		
		// UserData is saved together with the SDK's session state so both are in the same bundle.
		UserData.savedInstance(outState_);
		uiLifecycleHelper.onSaveInstanceState(outState_);
	}
	
	@Override
	public void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
		super.onActivityResult(requestCode_, resultCode_, data_);
		
		// The active session completes pending login and permission requests, including
		// PUBLISH_PERMISSION_REQUEST, while the helper handles results of FacebookDialog calls.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode_, resultCode_, data_);
		uiLifecycleHelper.onActivityResult(requestCode_, resultCode_, data_, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				error.printStackTrace();
			}
			
			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				if(data != null) {
					Log.e(TAG, data.toString());
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater_, ViewGroup container_, Bundle savedInstanceState_) {
		// Not attached here; the fragment manager adds the returned view to the container.
		v = inflater_.inflate(R.layout.splashfragment_layout, container_, false);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState_) {
		super.onActivityCreated(savedInstanceState_);
		
		initButtons();
	}
	
	private void initButtons() {
		loginButton = (LoginButton) v.findViewById(R.id.loginbutton);
		// Ties the login flow to this fragment so its activity result arrives in this fragment's
		// onActivityResult.
		loginButton.setFragment(this);
		loginButton.setTypeface(TextUtils.getTypeface(activity, "fonts/Comix Loud.ttf"));
		loginButton.setBackgroundResource(R.drawable.fb_button_bg);
		// Only user_friends is requested at login; publish_actions is asked for separately through
		// addPermission after the session opens.
		loginButton.setReadPermissions("user_friends");
		
		buttonPlay = (MagicButton) v.findViewById(R.id.playbutton);
		buttonPlay.setTypeface(TextUtils.getTypeface(activity, "fonts/Comix Loud.ttf"));
		// Play and invite share one listener that tells the views apart by identity.
		buttonPlay.setOnClickListener(tebakClick);
		
		buttonInvite = (MagicButton) v.findViewById(R.id.invitebutton);
		buttonInvite.setTypeface(TextUtils.getTypeface(activity, "fonts/Comix Loud.ttf"));
		buttonInvite.setOnClickListener(tebakClick);
		buttonInvite.invalidate();
		
		// Initial visibility comes from the stored login flag; statusCallback changes it once the
		// session reports a state.
		if(!SessionUtils.isFBLoggedIn()) {
			buttonPlay.setVisibility(View.GONE);
			buttonInvite.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asynchronous /me request; on success it stores FBId and FBName and then moves on to
	 * addPermission. On error it only logs, so the chain stops until the session opens again.
	 */
	private void doRequestUserData() {
		Request userDataRequest = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user_, Response response_) {
				if(response_.getError() != null) {
					Log.e(TAG, "userDataRequest error : " + response_.getError().getErrorMessage());
					return;
				}
				Log.e(TAG, "userDataRequest : " + user_.getInnerJSONObject().toString());
				
				SessionUtils.putPreference("FBId", user_.getId());
				SessionUtils.putPreference("FBName", user_.getName());
				
				addPermission(Session.getActiveSession(), Arrays.asList("publish_actions"));
			}
		});
		
		userDataRequest.executeAsync();
	}
	
	/**
	 * Restores UserData first so checkUserData can skip fields already present.
	 */
	private void loadUserInstance() {
		UserData.loadInstance();
		
		checkUserData();
	}
	
	/**
	 * Checks in the fixed order score, level, stage and sends a request only for the first missing
	 * key. The chain advances only when the response handler stores that key and calls back here.
	 * With all three present, FacebookDataUtils reads level and stage.
	 */
	private void checkUserData() {
		if(!UserData.has("score")) {
			// The scores path needs FBId, which doRequestUserData stores before this chain can
			// start.
			Request scoreRequest = new Request(Session.getActiveSession(), "/" + SessionUtils.getString("FBId") + "/scores");
			RequestData requestData = new RequestData(this, scoreRequest, "get_game_score");
			
			FacebookUtils.executeAsync(requestData);
		} else if(!UserData.has("level")) {
			Request getLevelRequest = new Request(Session.getActiveSession(), "me/objects/iyaatebak:level", null, HttpMethod.GET);
			RequestData requestData = new RequestData(this, getLevelRequest, "get_object_level");
			
			FacebookUtils.executeAsync(requestData);
		} else if(!UserData.has("stage")) {
			Request getStageRequest = new Request(Session.getActiveSession(), "me/objects/iyaatebak:stage", null, HttpMethod.GET);
			RequestData requestData = new RequestData(this, getStageRequest, "get_object_stage");
			
			FacebookUtils.executeAsync(requestData);
		} else {
			FacebookDataUtils.getLevel();
			FacebookDataUtils.getStage();
		}
	}
	
	/**
	 * Used when the player has no level object yet; the create_object_level response stores the
	 * new id and calls checkUserData again.
	 */
	private void createLevelData() {
		Request request = UserData.createGraphLevelData();
		RequestData requestData = new RequestData(this, request, "create_object_level");
		
		FacebookUtils.executeAsync(requestData);
	}
	
	private void createStageData() {
		Request request = UserData.createGraphStageData();
		RequestData requestData = new RequestData(this, request, "create_object_stage");
		
		FacebookUtils.executeAsync(requestData);
	}
	
	/**
	 * Utils.isSubsetOf decides the path: missing permissions start a publish request whose grant
	 * reaches statusCallback as OPENED_TOKEN_UPDATED, which loads the user data. When they are
	 * already held, loading starts at once.
	 */
	private void addPermission(Session session_, List<String> permissions_) {
		Log.i(TAG, "addPermission :: " + permissions_.toString());
		
		List<String> superset = session_.getPermissions();
		if(Utils.isSubsetOf(permissions_, superset) == false) {
			Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest(this, permissions_);
			permissionsRequest.setRequestCode(PUBLISH_PERMISSION_REQUEST);
		
			session_.requestNewPublishPermissions(permissionsRequest);
		} else {
			loadUserInstance();
		}
	}
	
	/**
	 * The app-request dialog goes out with a fixed message; its result is only logged.
	 */
	private void inviteFriend() {
		Bundle params = new Bundle();
		params.putString("message", "KPopers ?? Ayo main Tebak K-Pop !!");
		
		WebDialog dialog = new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values_, FacebookException error_) {
				if(error_ != null) {
					error_.printStackTrace();
				} else {
					Log.i(TAG, "invite friend :: " + values_.toString());
				}
			}
		}).build();
		
		dialog.show();
	}
	
	/**
	 * Closing the session makes statusCallback run with a closed state, which does the actual data
	 * wipe.
	 */
	private void logoutFb() {
		Session.getActiveSession().closeAndClearTokenInformation();
	}
	
	/**
	 * Opens with a wider set of read permissions than the login button, and true allows the login
	 * UI to appear.
	 */
	private void loginFb() {
		Session.openActiveSession(getActivity(), this, true, Arrays.asList("public_profile", "user_friends", "email"), statusCallback);	
	}
	
	@Override
	public void onRequestStart(String tag_) {
		super.onRequestStart(tag_);
		
		// compareTo equal to 0 means equal strings; the tags match those given to RequestData, and
		// any other tag shows no dialog.
		if(tag_.compareTo("get_game_score") == 0) {
			progressDialog = DialogUtils.progressDialog(activity, "Load Player Score");
			progressDialog.show();
		}
		
		if(tag_.compareTo("get_object_level") == 0) {
			progressDialog = DialogUtils.progressDialog(activity, "Load Player Level");
			progressDialog.show();
		}
		
		if(tag_.compareTo("get_object_stage") == 0) {
			progressDialog = DialogUtils.progressDialog(activity, "Load Player Stage");
			progressDialog.show();
		}
		
		if(tag_.compareTo("create_object_level") == 0) {
			progressDialog = DialogUtils.progressDialog(activity, "Create Player Level");
			progressDialog.show();
		}
		
		if(tag_.compareTo("create_object_stage") == 0) {
			progressDialog = DialogUtils.progressDialog(activity, "Create Player Stage");
			progressDialog.show();
		}
	}
	
	@Override
	public void onRequestResponse(String tag_, Response response_) {
		super.onRequestResponse(tag_, response_);
		
		String rawResponse = response_.getRawResponse();
		Log.i(TAG, tag_ + " :: " + rawResponse);
		
		// Null until the first tagged request has started.
		if(progressDialog != null) {
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		// For both create tags, the returned object id is stored before the chain continues.
		if(tag_.compareTo("create_object_level") == 0) {
			try {
				JSONObject responseObject = new JSONObject(rawResponse);
				
				SessionUtils.putPreference("FBLevelId", responseObject.getString("id"));
				
				checkUserData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(tag_.compareTo("create_object_stage") == 0) {
			try {
				JSONObject responseObject = new JSONObject(rawResponse);
				
				SessionUtils.putPreference("FBStageId", responseObject.getString("id"));
				
				checkUserData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(tag_.compareTo("get_game_score") == 0) {
			try {
				JSONObject jScore = new JSONObject(rawResponse);
				// An empty data array gives a score of 0; otherwise the first entry counts, so
				// {"data":[{"score":120}]} gives 120. A JSONException, such as a missing data
				// field, stops the chain because checkUserData is not reached.
				int score = 0;
				
				JSONArray jArr = jScore.getJSONArray("data");
				if(jArr.length() > 0) {
					score = jArr.getJSONObject(0).getInt("score");
				}
				
				UserData.putData("score", score);		
						
				checkUserData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(tag_.compareTo("get_object_level") == 0) {
			try {
				JSONObject jsonObject = new JSONObject(response_.getRawResponse());
				
				JSONArray jarrArray = jsonObject.getJSONArray("data");
				// An empty list means no level object exists yet, so one is created instead of
				// continuing. Otherwise the first object's id is stored and the whole response is
				// cached per user.
				if(jarrArray.length() <= 0) {
					createLevelData();
				} else {
					SessionUtils.putPreference("FBLevelId", jarrArray.getJSONObject(0).getString("id"));
					
					// One cache row per user, for example FBId 12345 gives GraphLevelData_12345;
					// an existing row is updated rather than duplicated.
					String cacheId = "GraphLevelData_" + SessionUtils.getString("FBId");
					if(DBUtils.getHelperInstance().isCacheExist(cacheId)) {
						DBUtils.getHelperInstance().updateCache(cacheId, jsonObject.toString());
					} else {
						DBUtils.getHelperInstance().putCache(cacheId, jsonObject.toString());
					}
					
					// When the response can't be mapped into UserData,
					// FacebookDataUtils.updateLevel runs before the chain continues.
					boolean isMapped = UserData.mapDataToInstance("level", jsonObject);
					if(isMapped == false) {
						FacebookDataUtils.updateLevel();
					}
					
					checkUserData();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(tag_.compareTo("get_object_stage") == 0) {
			try {
				JSONObject jsonObject = new JSONObject(rawResponse);
				
				// Same flow as the level branch, using the stage keys, the GraphStageData_ cache
				// prefix and createStageData.
				JSONArray jarrArray = jsonObject.getJSONArray("data");
				if(jarrArray.length() <= 0) {
					createStageData();
				} else {
					SessionUtils.putPreference("FBStageId", jarrArray.getJSONObject(0).getString("id"));
					
					String cacheId = "GraphStageData_" + SessionUtils.getString("FBId");
					if(DBUtils.getHelperInstance().isCacheExist(cacheId)) {
						DBUtils.getHelperInstance().updateCache(cacheId, jsonObject.toString());
					} else {
						DBUtils.getHelperInstance().putCache(cacheId, jsonObject.toString());
					}
					
					boolean isMapped = UserData.mapDataToInstance("stage", jsonObject);
					if(isMapped == false) {
						FacebookDataUtils.updateStage();
					}
					
					checkUserData();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getScreenName() {
		return TAG;
	}

	/**
	 * getEventName returns null for the invite button, so only login and play clicks get a name.
	 */
	private TebakClick tebakClick = new TebakClick() {
		@Override
		public String getEventName(View view_) {
			String eventName = null;
			
			if(view_ == loginButton) {
				eventName = "Facebook Login";
			}
			
			if(view_ == buttonPlay) {
				eventName = "Masuk";
			}
			
			return eventName;
		}
		
		@Override
		public void clickCallback(View view_) {
			Session session = Session.getActiveSession();
			if(view_ == loginButton) {
				// A login is not started while the session is already OPENING.
				if(session == null || session.getState() != SessionState.OPENING) {
					loginFb();
				}
			}
			
			if(view_ == buttonPlay) {
				activity.showHome();
			}
			
			if(view_ == buttonInvite) {
				inviteFriend();
			}
		}
	};
}
