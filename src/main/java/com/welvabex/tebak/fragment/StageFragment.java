/*
 * Shows the grid of stages for one level, marks which stages are finished, and keeps the level's
 * score, hint count and one-time bonus in step with the stage results held by PlayActivity.
 * onCreate reads the node array and stage/level JSON from the activity, and onCreateView builds
 * the widgets. onActivityCreated attaches the adapter, and each onResume reloads the JSON, refills
 * the grid and checks whether the level is complete. Completion either grants the bonus through a
 * dialog and a Graph API score post, or only recomputes the level score. The invite button opens a
 * requests dialog, and each result can add hints, tracked per friend in a cache file.
 */
package com.welvabex.tebak.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.welvabex.tebak.PlayActivity;
import com.welvabex.tebak.R;
import com.welvabex.tebak.adapter.StageAdapter;
import com.welvabex.tebak.callback.TebakClick;
import com.welvabex.tebak.data.UserData;
import com.welvabex.tebak.utils.DialogUtils;
import com.welvabex.tebak.utils.FileUtils;
import com.welvabex.tebak.utils.SessionUtils;
import com.welvabex.tebak.utils.SoundUtils;
import com.welvabex.tebak.widgets.MagicTextView;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StageFragment extends BaseFragment {

    public static final String TAG = "StageFragment";

    private PlayActivity activity;
    private View v;
    private GridView gridView;

    private MagicTextView magicTextViewLevel;
    private MagicTextView magicTextViewStage;
    private MagicTextView buttonInvite;

    private StageAdapter adapter;

    private ImageButton buttonBack;
    private TextView textViewScore;

    /**
     * nodes lists this level's stages, jStage holds finished stages keyed by stage name, and
     * jLevel holds per-level data keyed by levelId; all three come from the activity.
     */
    private JSONArray nodes;
    private JSONObject jLevel;
    private JSONObject jStage;
    /**
     * levelId is matched as a substring against jStage names, so every stage name of this level is
     * expected to contain it.
     */
    private String levelId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = (PlayActivity) getActivity();
        this.nodes = activity.getNodes();

        this.jStage = activity.getStageJsonObject();
        this.jLevel = activity.getLevelJsonObject();
        initLevelId();
    }

    private int levelNumber;
    /**
     * Both values come from the first node only, so all nodes are assumed to share one level; if
     * the array is empty or a key is missing, the exception is printed and levelId stays null.
     */
    private void initLevelId() {
        try {
            JSONObject jsonObject = nodes.getJSONObject(0);
            this.levelId = jsonObject.getString("levelId");
            levelNumber = jsonObject.getInt("level");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.stagefragment_layout, container, false);
        initView();
        return v;
    }

    private void initView() {
        gridView = (GridView) v.findViewById(R.id.gridview);
        textViewScore = (TextView) v.findViewById(R.id.textview_score);

        magicTextViewLevel = (MagicTextView) v.findViewById(R.id.textview_level);
        // levelNumber is already set because onCreate runs before onCreateView.
        magicTextViewLevel.setText(String.valueOf(levelNumber));
        magicTextViewLevel.setTypeface("fonts/Comix Loud.ttf");
        magicTextViewStage = (MagicTextView) v.findViewById(R.id.textview_stage);
        magicTextViewStage.setTypeface("fonts/Comix Loud.ttf");

        buttonInvite = (MagicTextView) v.findViewById(R.id.invitebutton);
        // TebakClick is given an event name per button, and clickCallback does the real work.
        buttonInvite.setOnClickListener(new TebakClick() {
            @Override
            public String getEventName(View v) {
                return "stage_invitefriend";
            }

            @Override
            public void clickCallback(View v) {
                inviteFriend();
            }
        });

        buttonBack = (ImageButton) v.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new TebakClick() {
            @Override
            public String getEventName(View v) {
                return "back_button";
            }

            @Override
            public void clickCallback(View v) {
                activity.onBackPressed();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refineView();
    }

    /**
     * The adapter is created here, after the view exists, and onResume later clears and refills
     * this same instance.
     */
    private void refineView() {
        adapter = new StageAdapter(activity);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SoundUtils.playEffect(SoundUtils.SOUNDID_CLICK);

                JSONObject jsonObject = adapter.getItem(position);
                try {
                    // The clicked item is changed in place, so the object handed to showQuestion
                    // carries a 1-based position; for example, the first cell gives step 1.
                    jsonObject.put("step", position + 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                activity.showQuestion(jsonObject);
            }
        });
    }

    /**
     * Every node object is changed in place: "finish" is first reset to false, then set true when
     * jStage holds a key equal to the node's "id". A node that fails to parse is skipped and the
     * rest are still added.
     */
    private void fillAdapter() {
        if(nodes != null) {
            for(int i = 0; i<nodes.length(); i++) {
                try {
                    JSONObject jsonObject = nodes.getJSONObject(i);
                    jsonObject.put("finish", false);
                    String stageId = jsonObject.getString("id");
                    if(jStage.has(stageId)) {
                        jsonObject.put("finish", true);
                    }

                    adapter.addItem(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The bounds check uses the activity's current node array, not the adapter's size, so it
     * returns null for negative or too-large indexes and when the adapter is not yet built.
     */
    public JSONObject getNodes(int index) {
        if(adapter != null && index>= 0 && index<activity.getNodes().length())
            return adapter.getItem(index);

        return null;
    }

    /**
     * The dialog uses the active Facebook session, and only a result with no error reaches
     * addHint.
     */
    private void inviteFriend() {
        Bundle params = new Bundle();
        params.putString("message", "KPopers ?? Ayo main Tebak K-Pop !!");

        WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(activity,
                Session.getActiveSession(),
                params)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        if (error != null) {
                            error.printStackTrace();
                        } else {
                            addHint(values);
                        }
                    }
                })
                .build();

        requestsDialog.show();
    }

    /**
     * The invite cache is a JSON object that maps friend ids to the time they were last invited,
     * in milliseconds; if the cache is unreadable or missing, it starts from an empty object.
     */
    private void addHint(Bundle values) {
        JSONObject jInvite = null;
        byte[] data = FileUtils.getCacheData(activity, FileUtils.CACHE_INVITE);
        if(data!=null) {
            try {
                String cacheString = new String(data, "UTF-8");
                jInvite = new JSONObject(cacheString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(jInvite == null)
            jInvite = new JSONObject();

        int num = 0;
        long currTime = System.currentTimeMillis();
        String friendId;
        Iterator<String> itr = values.keySet().iterator();
        while(itr.hasNext()) {
            String key = itr.next();

            // Only result keys containing "to" are read as friend ids; any other key in the bundle
            // is ignored.
            if(key.contains("to")) {
                friendId = values.getString(key);

                if(jInvite.has(friendId)) {
                    try {
                        long lastInvited = jInvite.getLong(friendId);

                        Calendar currCal = Calendar.getInstance();
                        currCal.setTimeInMillis(currTime);

                        Calendar lastCal = Calendar.getInstance();
                        lastCal.setTimeInMillis(lastInvited);

                        // A known friend counts again only when the last invite was on an earlier
                        // day of the year or in an earlier year; a repeat on the same day adds
                        // nothing, but its time is still updated below.
                        if(lastCal.get(Calendar.DAY_OF_YEAR) < currCal.get(Calendar.DAY_OF_YEAR) || lastCal.get(Calendar.YEAR) < currCal.get(Calendar.YEAR)) {
                            // invited on an earlier day, counts again
                            num++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    num++;

                // update time
                try {
                    jInvite.put(friendId, currTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Hints and the cache file are written only when at least one invite counted.
        if(num!=0) {
            try {
                JSONObject jsonCurrLevel = activity.getLevelJsonObject().getJSONObject(levelId);
                int hints = jsonCurrLevel.getInt("hints");

                // Hints are capped at 5: with 3 hints and 4 new invites, 7 exceeds 5 and the total
                // becomes 5, while 1 hint and 2 invites give 3.
                if((num+hints) > 5)
                    hints = 5;
                else
                    hints = hints + num;

                jsonCurrLevel.put("hints", hints);
                UserData.addToJSON("level", levelId, jsonCurrLevel);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            byte[] newData = jInvite.toString().getBytes(Charset.forName("UTF-8"));
            FileUtils.putToCache(activity, FileUtils.CACHE_INVITE, newData);
        }
    }

    /**
     * Counts the finished stage names that contain levelId, then picks between the bonus flow and
     * a plain score sync.
     */
    private void checkIfLevelFinish() {
        int counted = 0;
        JSONArray arrNames = jStage.names();
        // org.json returns null names for an empty object, so with no finished stages neither
        // branch runs and the score stays as onResume set it.
        if(arrNames != null) {
            for(int i=0; i<arrNames.length(); i++) {
                try {
                    String name = arrNames.getString(i);
                    if(name.contains(levelId))
                        counted++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            boolean isFinish = false;
            try {
                JSONObject jsonCurrLevel = activity.getLevelJsonObject().getJSONObject(levelId);

                if(jsonCurrLevel.has("get_bonus"))
                    isFinish = jsonCurrLevel.getBoolean("get_bonus");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The bonus fires only when exactly 20 matching stages are finished and the level has
            // no true "get_bonus"; otherwise, the level total is recomputed.
            if(counted == 20 && !isFinish) {
                congratsDialog();
            } else {
                syncLevelScore();
            }
        }
    }

    /**
     * The dialog's close callback handles two buttons, one showing a bonus alert and one opening
     * the share dialog, and the score update starts at once without waiting for either.
     */
    private void congratsDialog() {
        DialogUtils.DialogClose dialogClose = new DialogUtils.DialogClose() {
            @Override
            public void onCloseDialog(View v) {
                if(v.getId() == R.id.textview_play) {
                    DialogUtils.alertDialog(activity, "Bonus Point !!", "Selamat, Kamu mendapatkan bonus 500 point !!");
                }
                if(v.getId() == R.id.textview_share) {
                    showShareDialog();
                }
            }
        };
        DialogUtils.congratsDialog(activity, dialogClose, "+500");
        updateScore();
    }

    /**
     * "get_bonus" is saved before the network call, so the next checkIfLevelFinish skips the bonus
     * even if the post fails.
     */
    private void updateScore() {
        try {
            JSONObject levelJson = jLevel.getJSONObject(levelId);
            levelJson.put("get_bonus", true);
            UserData.addToJSON("level", levelId, levelJson);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        int currScore = UserData.getInt("score");
        final int sumScore = currScore + 500;
        Bundle bundle = new Bundle();
        bundle.putInt("score", sumScore);

        // Posts the current local score plus 500 to the player's "/{FBId}/scores" Graph path; for
        // example, 1200 becomes 1700.
        Request request = new Request(Session.getActiveSession(), "/"+SessionUtils.getString("FBId")+"/scores", bundle, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if(response.getError() != null)
                    Log.e(TAG, "score update :: " + response.getError().getErrorMessage());
                else {
                    Log.i(TAG, "score update :: " + response.getRawResponse());

                    try {
                        // The local score is stored only after a successful response, while the
                        // level flag above is already saved.
                        UserData.putData("score", sumScore);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        request.executeAsync();

        // This runs right after executeAsync, so the level score is synced without waiting for the
        // post to finish.
        syncLevelScore();
    }

    /**
     * Builds an Open Graph object that carries a bonus value of 500, wraps it in an action under
     * the "bonus" property, and hands the presented dialog's call to the activity for result
     * tracking.
     */
    private void showShareDialog() {
        GraphObject graphObject = GraphObject.Factory.create();
        graphObject.setProperty("bonus", 500);

        OpenGraphObject openGraphObject = OpenGraphObject.Factory.createForPost("iyaatebak:bonus");
        openGraphObject.setDescription("Saya berhasil mendapat tambahan 500 point !!");
        openGraphObject.setTitle("Bonus Point");
        openGraphObject.setData(graphObject);
        openGraphObject.setImageUrls(Arrays.asList(TEBAK_ICON_URL));

        OpenGraphAction openGraphAction = OpenGraphAction.Factory.createForPost("iyaatebak:get_bonus");
        openGraphAction.setProperty("bonus", openGraphObject);

        FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(activity, openGraphAction, "bonus").build();
        activity.trackPendingCallDialog(shareDialog.present());
    }

    /**
     * The level score is rebuilt from stage scores, not added to: each jStage entry whose name
     * contains levelId adds its "score", so entries with 10 and 25 give 35. The total is then
     * written to the level JSON, UserData and the score label.
     */
    private void syncLevelScore() {
        try {
            JSONObject currLevel = jLevel.getJSONObject(levelId);
            JSONArray arrStage = jStage.names();

            if(arrStage != null) {
                int totalLevelScore = 0;
                for(int i = 0; i<arrStage.length(); i++) {
                    String name = arrStage.getString(i);
                    // Substring matching means a name that contains levelId inside a longer id
                    // would also be counted.
                    if(name.contains(levelId)) {
                        int stageScore = jStage.getJSONObject(name).getInt("score");
                        totalLevelScore += stageScore;
                    }
                }
                currLevel.put("score", totalLevelScore);
                UserData.addToJSON("level", levelId, currLevel);

                textViewScore.setText(String.valueOf(totalLevelScore));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both JSON objects are fetched again on every resume, so results recorded while a
        // question was showing show up in the grid and score.
        jStage = activity.getStageJsonObject();
        jLevel = activity.getLevelJsonObject();

        int score = 0;
        if(jLevel != null) {
            try {
                score = jLevel.getJSONObject(levelId).getInt("score");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Shows the last saved level score first; checkIfLevelFinish below may replace it with a
        // freshly summed total.
        textViewScore.setText(String.valueOf(score));

        // Clearing before fillAdapter avoids adding the nodes twice on each resume.
        if(adapter == null) {
            adapter = new StageAdapter(activity);
        } else {
            adapter.clearItem();
        }
        fillAdapter();
        adapter.notifyDataSetChanged();

        // This must follow fillAdapter and run on each resume, so the bonus check sees the latest
        // jStage.
        checkIfLevelFinish();
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

}
