/*
 * Runs one quiz question: a question built from the JSON string in the "data" argument, plus the
 * host activity's level JSON, fills the view with the question, its image, step, level and answer.
 * The user types an answer, and checkAnswer compares it. A correct answer updates stage and level
 * scores in UserData and posts the new total score through the Facebook Graph API. The hint button
 * shows the hint text with a slide animation. When that slide ends, removeHint spends one hint and
 * stores the new count. The lifecycle order matters: onCreate parses the data, onCreateView binds
 * views to it, and onActivityCreated wires listeners and loads animations.
 */
package com.welvabex.tebak.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.welvabex.tebak.FullImageActivity;
import com.welvabex.tebak.PlayActivity;
import com.welvabex.tebak.R;
import com.welvabex.tebak.callback.TebakClick;
import com.welvabex.tebak.data.UserData;
import com.welvabex.tebak.utils.DialogUtils;
import com.welvabex.tebak.utils.LocalImageLoader;
import com.welvabex.tebak.utils.SessionUtils;
import com.welvabex.tebak.utils.SoundUtils;
import com.welvabex.tebak.utils.TextUtils;
import com.welvabex.tebak.widgets.MagicButton;
import com.welvabex.tebak.widgets.MagicTextView;
import com.welvabex.tebak.widgets.SquareImageView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayFragment extends BaseFragment {
	public static final String TAG = "PlayFragment";

	// Auxilliary variables
	private boolean isFinish = false;
	/**
	 * True while the slide or fade animation runs, as set by animationListener; the hint button
	 * does nothing while it is set, so a hint cannot start twice mid-animation.
	 */
	private boolean isAnimePlaying = false;
	/**
	 * Set only in removeHint, so each fragment allows at most one hint use, even when hints
	 * remain.
	 */
	private boolean isHintUsed = false;

	// Core Objects
	private View v;
	private PlayActivity activity;
	private LocalImageLoader localImageLoader;

	// Game Variable Objects
	private int hints = 0;
	/**
	 * Points awarded for this stage; it is added to the stage record, the level score and the
	 * user's total score.
	 */
	private final int stageScore = 100;
	/**
	 * Per-level JSON shared with the activity, keyed by levelId; entries hold "hints" and "score",
	 * and this fragment edits those in place before saving them through UserData.
	 */
	private JSONObject jLevel;
	/**
	 * The parsed question; every later JSON lookup (question, answer, image, step, level, hint)
	 * reads from it.
	 */
	private JSONObject jsonObject;

	// XML Objects
	private LinearLayout linearLayoutHint;
	private Button buttonCek;
	private EditText editText;
	private RelativeLayout relativeLayoutAnswer;
	private RelativeLayout relativeLayoutHint;
	private RelativeLayout relativeLayoutFinish;

	private SquareImageView imageViewQuestion;
	private TextView textViewStep;
	private TextView textViewLevel;
	private TextView textViewQuestion;
	private TextView textViewAnswer;
	private TextView textViewHint;
	private TextView textViewScore;

	private MagicButton magicButtonHint;
	private MagicTextView magicTextViewLevel;

	private ImageButton imageButtonBack;

	// Animation.
	private Animation shakeAnimation;
	private Animation slideToRightAnimation;
	private Animation fadeOutAnimation;

	private String stageId;
	private String levelId;

	/**
	 * activity must be set before extractArgument, because that method reads the level JSON from
	 * it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (PlayActivity) getActivity();
		localImageLoader = LocalImageLoader.getInstance(activity);

		extractArgument();
	}

	/**
	 * If parsing fails part way, the fields after the failing key keep their defaults, e.g.
	 * isFinish stays false and hints stays 0.
	 */
	private void extractArgument() {
		jLevel = activity.getLevelJsonObject();
		String jsonString = getArguments().getString("data");
		try {
			jsonObject = new JSONObject(jsonString);
			levelId = jsonObject.getString("levelId");
			stageId = jsonObject.getString("id");
			isFinish = jsonObject.getBoolean("finish");

			// A level missing from jLevel leaves hints at 0, so the hint button then only shows
			// the no-hints toast.
			if (jLevel.has(levelId))
				hints = jLevel.getJSONObject(levelId).getInt("hints");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * initView reads jsonObject, so this relies on onCreate having already parsed the arguments.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.playfragment_layout, container, false);
		initView();
		return v;
	}

	private void initView() {
		// Set Image View
		imageViewQuestion = (SquareImageView) v.findViewById(R.id.imageview);
		textViewQuestion = (TextView) v.findViewById(R.id.textview);

		try {
			textViewQuestion.setText(jsonObject.getString("question"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		textViewStep = (TextView) v.findViewById(R.id.textview_step);
		try {
			// Shows progress as the question's step over the total node count, e.g. step 3 of 10
			// nodes displays "3 / 10".
			textViewStep.setText(jsonObject.getInt("step") + " / "
					+ activity.getNodes().length());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		textViewLevel = (TextView) v.findViewById(R.id.textview_level);
		try {
			textViewLevel.setText(String.valueOf(jsonObject.getInt("level")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		textViewScore = (TextView) v.findViewById(R.id.textview_score);
		textViewScore.setText(String.valueOf(stageScore));

		// Answer TextView
		textViewAnswer = (TextView) v.findViewById(R.id.textview_answer);
		try {
			textViewAnswer.setText(jsonObject.getString("answer").toUpperCase(
					Locale.getDefault()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		textViewHint = (TextView) v.findViewById(R.id.textview_hint);
		// Set EditText
		editText = (EditText) v.findViewById(R.id.edittext);
		// The label's action id is KEYCODE_ENTER, which is the id the editor listener in
		// refineUnFinish compares against.
		editText.setImeActionLabel("check", KeyEvent.KEYCODE_ENTER);
		// Set Button
		imageButtonBack = (ImageButton) v.findViewById(R.id.button_back);
		buttonCek = (Button) v.findViewById(R.id.button);
		magicButtonHint = (MagicButton) v.findViewById(R.id.button_hint);
		magicButtonHint.setTypeface(TextUtils.getTypeface(activity,
				"fonts/Comix Loud.ttf"));
		// Set Answer RelativeLayout
		relativeLayoutAnswer = (RelativeLayout) v
				.findViewById(R.id.ansercontainer);
		// Set Hint RelativeLayout
		relativeLayoutHint = (RelativeLayout) v
				.findViewById(R.id.relativelayout_hint);
		// Set Finish RelativeLayout
		relativeLayoutFinish = (RelativeLayout) v
				.findViewById(R.id.relativelayout_finish);

		linearLayoutHint = (LinearLayout) v
				.findViewById(R.id.linearlayout_hint);
	}

	/**
	 * Shared by the slide and fade animations; only the end of the slide removes a hint, so the
	 * fade ending just clears isAnimePlaying.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			isAnimePlaying = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			isAnimePlaying = false;
			if (animation == slideToRightAnimation)
				removeHint();

		}
	};

	/**
	 * Called after refineView; the animations are only used from later clicks and the hint slide,
	 * so they are loaded before they are needed.
	 */
	private void initAnimation() {
		shakeAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.shake_vertical);
		slideToRightAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.slide_to_right);
		slideToRightAnimation.setAnimationListener(animationListener);
		fadeOutAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.abc_fade_out);
		// Keeps the faded hint icon invisible after the fade ends instead of snapping back to full
		// opacity.
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setAnimationListener(animationListener);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard only if the answer field is currently the input method's target.
		if (imm.isActive(editText)) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * Listeners and the finished/unfinished layout are set up here, once the views from
	 * onCreateView exist.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refineView();

		initAnimation();
	}

	private void refineView() {
		imageButtonBack.setOnClickListener(new TebakClick() {

			@Override
			public String getEventName(View v) {
				return "back_button";
			}

			@Override
			public void clickCallback(View v) {
				activity.onBackPressed();
			}
		});

		try {
			localImageLoader.loadImage(jsonObject.getString("image"),
					imageViewQuestion);
			imageViewQuestion.setOnClickListener(new TebakClick() {

				@Override
				public String getEventName(View v) {
					return "image_question";
				}

				@Override
				public void clickCallback(View v) {
					try {
						goToFullImage(jsonObject.getString("image"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		magicButtonHint.setOnClickListener(new TebakClick() {

			@Override
			public String getEventName(View v) {
				return "use hint";
			}

			@Override
			public void clickCallback(View v) {
				// Any blocking condition stops the hint; the toast chosen follows the order no
				// hints, already used, already answered. A negative count or a running animation
				// blocks without a toast.
				if (hints <= 0 || isAnimePlaying || isHintUsed || isFinish) {
					if (hints == 0)
						Toast.makeText(
								activity,
								"Kamu tidak memiliki 'hint' lagi\n"
										+ "Undang teman untuk mendapatkan 'hint' tambahan",
								Toast.LENGTH_SHORT).show();
					else if (isHintUsed) {
						Toast.makeText(
								activity,
								"Kamu sudah memakai 'hint' kamu\n"
										+ "Hanya diperbolehkan 1 kali pemakaian 'hint'",
								Toast.LENGTH_SHORT).show();
					} else if (isFinish)
						Toast.makeText(activity,
								"Kamu sudah menjawab pertanyaan ini",
								Toast.LENGTH_SHORT).show();
				} else
					useHint();
			}
		});

		// Looks up the same view id as textViewLevel, so the level text is set again here with the
		// custom font applied.
		magicTextViewLevel = (MagicTextView) v
				.findViewById(R.id.textview_level);
		try {
			magicTextViewLevel.setText(String.valueOf(jsonObject
					.getInt("level")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		magicTextViewLevel.setTypeface("fonts/Comix Loud.ttf");

		showHints();

		// A finished question hides the answer and hint areas; an unfinished one hides the finish
		// area and enables answer checking.
		if (isFinish) {
			refineFinish();
		} else {
			refineUnFinish();
		}
	}

	private void goToFullImage(String imgUrl) {
		Intent intent = new Intent(activity, FullImageActivity.class);
		intent.putExtra("image", imgUrl);
		startActivity(intent);
	}

	/**
	 * Rebuilds the row with one icon per remaining hint, e.g. hints = 2 adds two icons; removeHint
	 * later fades the first child.
	 */
	private void showHints() {
		linearLayoutHint.removeAllViews();

		for (int i = 0; i < hints; i++) {
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource(R.drawable.hint_icon);
			imageView.setPadding(0, 0, 3, 0);
			linearLayoutHint.addView(imageView);
		}

		linearLayoutHint.invalidate();
	}

	private void refineFinish() {
		relativeLayoutAnswer.setVisibility(View.GONE);
		relativeLayoutHint.setVisibility(View.GONE);
	}

	/**
	 * Both the check button and the keyboard's action key lead to checkAnswer, so the two paths
	 * stay consistent.
	 */
	private void refineUnFinish() {
		relativeLayoutFinish.setVisibility(View.GONE);
		buttonCek.setOnClickListener(new TebakClick() {

			@Override
			public String getEventName(View v) {
				return "checking answer";
			}

			@Override
			public void clickCallback(View v) {
				checkAnswer();
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// KEYCODE_ENTER is the action id given to the IME label in initView. Returning
				// false lets the editor keep its default handling after the check.
				if (actionId == KeyEvent.KEYCODE_ENTER) {
					checkAnswer();
				}
				return false;
			}
		});
	}

	/**
	 * Both answers are upper-cased with the default locale, so case differences never decide the
	 * result.
	 */
	private void checkAnswer() {
		try {
			String realAnswer = jsonObject.getString("answer").toUpperCase(
					Locale.getDefault());
			String userAnswer = editText.getText().toString()
					.toUpperCase(Locale.getDefault());
			// An empty field is ignored, with no sound or shake.
			if (userAnswer.length() > 0) {
				int returnCode = TextUtils.checkAnswer(realAnswer, userAnswer);
				// Only ANSWER_CORRECT counts as a correct answer. Any other code plays the
				// failure sound and shakes the answer area.
				if (returnCode == TextUtils.ANSWER_CORRECT) {
					congratsDialog();
					hideKeyboard();
				} else {
					SoundUtils.playEffect(SoundUtils.SOUNDID_FALSE);
					relativeLayoutAnswer.startAnimation(shakeAnimation);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scores are saved and posted before the dialog appears, so closing or sharing from the dialog
	 * never skips the update.
	 */
	private void congratsDialog() {

		DialogUtils.DialogClose dialogClose = new DialogUtils.DialogClose() {
			@Override
			public void onCloseDialog(View v) {
				// The dialog reports the clicked view: the play view advances from this question's
				// step, and the share view opens the share dialog.
				if (v.getId() == R.id.textview_play)
					try {
						activity.nextQuestion(jsonObject.getInt("step"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				if (v.getId() == R.id.textview_share)
					showShareDialog();
			}
		};
		updateScore();
		DialogUtils.congratsDialog(activity, dialogClose,
				String.valueOf(stageScore));
	}

	/**
	 * Calls onBackPressed first, then builds a stage object with the stage JSON as data and a
	 * finish action that refers to it, and presents it with a scaled copy of the question image
	 * attached.
	 */
	private void showShareDialog() {
		activity.onBackPressed();
		// Create object
		GraphObject graphObject = GraphObject.Factory.create();
		graphObject.setProperty("json", activity.getStageJsonObject()
				.toString());

		OpenGraphObject openGraphObject = OpenGraphObject.Factory
				.createForPost("iyaatebak:stage");
		try {
			openGraphObject.setDescription("Saya berhasil menjawab pertanyaan '"
					+ jsonObject.getString("question")
					+ "' dan mendapat tambahan " + stageScore + " point !!");
			openGraphObject.setTitle("Tebak K-Pop");
			openGraphObject.setData(graphObject);
			openGraphObject.setId(SessionUtils.getString("FBStageId"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Create action object
		OpenGraphAction openGraphAction = OpenGraphAction.Factory
				.createForPost("iyaatebak:finish_stage");
		openGraphAction.setProperty("stage", openGraphObject);

		// Get image
		String imageUrl = null;
		try {
			imageUrl = jsonObject.getString("image");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (imageUrl != null) {
			Bitmap imgBitmap = localImageLoader.getImage(imageUrl);
			int bmpHeight = 480;

			// Scale the width by the same ratio that brings the height to 480
			int incScale = 48000 / imgBitmap.getHeight();
			// incScale is the height-to-480 ratio in percent, truncated to an integer; for a
			// 400x320 image it is 48000/320 = 150, so the width becomes 400*150/100 = 600.
			int bmpWidth = imgBitmap.getWidth() * incScale / 100;

			Bitmap bmpToSend = Bitmap.createScaledBitmap(imgBitmap, bmpWidth,
					bmpHeight, true);

			// The share builder takes a list, so the single scaled bitmap is wrapped in one.
			List<Bitmap> images = Arrays.asList(bmpToSend);

			FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(
					activity, openGraphAction, "stage").setImageAttachmentsForAction(images, true).build();
			// The pending call is handed to the activity, which tracks the dialog's result.
			activity.trackPendingCallDialog(shareDialog.present());
		}
	}

	/**
	 * Local stage and level records are written first; the total score is posted to the user's
	 * scores endpoint, and the local "score" value is replaced only when the request returns
	 * without an error.
	 */
	private void updateScore() {
		updateStage();
		updateLevelScore();

		int currScore = UserData.getInt("score");
		// final so the request callback can store the same total it sent.
		final int sumScore = currScore + stageScore;

		Bundle bundle = new Bundle();
		bundle.putInt("score", sumScore);

		Request request = new Request(Session.getActiveSession(), "/"
				+ SessionUtils.getString("FBId") + "/scores", bundle,
				HttpMethod.POST, new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						if (response.getError() != null) {
							Log.e(TAG,
									"score update :: "
											+ response.getError()
													.getErrorMessage());
						} else {
							Log.i(TAG, "score update :: "
									+ response.getRawResponse());
							try {
								UserData.putData("score", sumScore);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
		request.executeAsync();
	}

	/**
	 * Records this stage under its id with the points and the completion time in milliseconds.
	 */
	private void updateStage() {
		JSONObject jRecord = new JSONObject();
		try {
			jRecord.put("score", stageScore);
			jRecord.put("finish_time", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UserData.addToJSON("stage", stageId, jRecord);
	}

	/**
	 * Adds stageScore to the level entry in jLevel, then saves the whole entry; a level missing
	 * from jLevel throws and nothing is saved.
	 */
	private void updateLevelScore() {
		try {
			int currLevelScore = jLevel.getJSONObject(levelId).getInt("score");
			jLevel.getJSONObject(levelId).put("score",
					currLevelScore + stageScore);
			UserData.addToJSON("level", levelId, jLevel.getJSONObject(levelId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the current level entry, including a changed hint count, without touching its score.
	 */
	private void updateLevelData() {
		try {
			UserData.addToJSON("level", levelId, jLevel.getJSONObject(levelId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the question's hint text, or a fallback text when none exists, then starts the slide;
	 * the hint is only spent in removeHint once the slide ends. The Facebook post starts at the
	 * same time.
	 */
	private void useHint() {
		Log.i(TAG, "useHint");
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (jsonObject.has("hint")) {
					try {
						String hintText = jsonObject.getString("hint");
						textViewHint.setText(hintText);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					textViewHint.setText("petunjuk");
				}
				relativeLayoutHint.setVisibility(View.VISIBLE);
				relativeLayoutHint.startAnimation(slideToRightAnimation);
			}
		});
		postHintToFacebook();
	}

	private void postHintToFacebook() {
		try {
			uploadHintImage();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two steps: the question image is uploaded as a staging resource, and the "uri" from that
	 * reply is then used to post an ask-answer action; a failed upload posts nothing.
	 */
	private void uploadHintImage() throws JSONException {
		final String imageUrl = jsonObject.getString("image");
		Bitmap imgBitmap = localImageLoader.getImage(imageUrl);
		Request.Callback imageCallback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() == null) {
					try {
						// This local jsonObject is the upload reply, not the question field.
						JSONObject jsonObject = new JSONObject(response
								.getRawResponse());

						String stagingUri = jsonObject.getString("uri");
						postHintWithStagingImage(stagingUri);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};

		Request stagingImageRequest = Request.newUploadStagingResourceWithImageRequest(
				Session.getActiveSession(), imgBitmap, imageCallback);
		stagingImageRequest.executeAsync();
	}

	private void postHintWithStagingImage(String stagingUri) {
		OpenGraphObject openGraphObject = OpenGraphObject.Factory
				.createForPost("iyaatebak:answer");
		try {
			openGraphObject.setDescription("");
			openGraphObject.setTitle(jsonObject.getString("question"));
			openGraphObject.setImageUrls(Arrays.asList(stagingUri));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		OpenGraphAction openGraphAction = OpenGraphAction.Factory
				.createForPost("iyaatebak:ask_answer");
		openGraphAction.setProperty("answer", openGraphObject);
		// Marks the action as explicitly shared, as the Open Graph action API allows.
		openGraphAction.setExplicitlyShared(true);

		Request askHintRequest = Request.newPostOpenGraphActionRequest(
				Session.getActiveSession(), openGraphAction, null);
		askHintRequest.executeAsync();
	}

	/**
	 * Runs from the slide's end: it marks the hint as used, fades the first icon, lowers the
	 * count, and saves it into jLevel and UserData.
	 */
	private void removeHint() {
		Log.i(TAG, "removeHint");
		isHintUsed = true;
		// The fading icon stays in the row and is kept hidden by fillAfter; showHints would drop
		// it on the next rebuild.
		linearLayoutHint.getChildAt(0).startAnimation(fadeOutAnimation);
		hints--;
		try {
			jLevel.getJSONObject(levelId).put("hints", hints);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		updateLevelData();
	}

	/**
	 * Returns the class tag as this screen's name.
	 */
	@Override
	public String getScreenName() {
		return TAG;
	}

}
