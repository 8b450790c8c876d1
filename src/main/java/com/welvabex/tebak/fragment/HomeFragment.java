/*
 * Home screen with a score list and buttons for play and settings. onCreateView inflates the
 * layout into v. onActivityCreated stores the host activity and then wires the list and buttons
 * against v. onResume, which the lifecycle runs after both, requests the app's scores from the
 * Graph API when the user is logged in and a session is active. The response stores the current
 * user's score in UserData under "score", refills the adapter with every entry and hides the
 * loading header's progress bar.
 */
package com.welvabex.tebak.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.welvabex.tebak.BaseActivity;
import com.welvabex.tebak.PlayActivity;
import com.welvabex.tebak.R;
import com.welvabex.tebak.SettingActivity;
import com.welvabex.tebak.adapter.ScoreAdapter;
import com.welvabex.tebak.callback.TebakClick;
import com.welvabex.tebak.data.UserData;
import com.welvabex.tebak.utils.SessionUtils;
import com.welvabex.tebak.utils.TextUtils;
import com.welvabex.tebak.widgets.MagicTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment{

    public static final String TAG = "HomeFragment";
    private BaseActivity activity;
    private View v;
    private ImageButton buttonSetting;
    private Button buttonPlay;
    private ListView listView;
    private ScoreAdapter adapter;
    private MagicTextView magicTextViewHighScore;
    private ProgressBar progressBar;
    private View progressView;
    /**
     * One listener serves both buttons. Views are matched by identity against the fields, and
     * getEventName returns null for any other view.
     */
    private TebakClick tebakClick = new TebakClick() {
        
        @Override
        public void clickCallback(View v) {
            
            if(v == buttonPlay){
                // Play does nothing unless SessionUtils reports a Facebook login.
                if(SessionUtils.isFBLoggedIn()){
                    goToPlay();    
                }
            }
            
            if(v == buttonSetting){
                goToSetting();
            }
            
        }

        @Override
        public String getEventName(View v) {
            String name = null;
            
            if(v == buttonPlay){
                name = "Mulai";
            }
            
            if(v == buttonSetting){
                name = "Pengaturan";
            }
            
            return name;
        }
    };

   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(SessionUtils.isFBLoggedIn()){
            if(Session.getActiveSession() != null){
                doRequestScore();
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the active Facebook session so it can complete its login or
        // permission flow.
        Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent. v is kept because initListView and initButtons look up their
        // views in it.
        v = inflater.inflate(R.layout.homefragment_layout, null);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activity must be set before initListView and initButtons, which pass it to the adapter,
        // the inflater and the typeface loader.
        activity = (BaseActivity) getActivity();
        initListView();
        initButtons();
        
    }

    

    @Override
    public String getScreenName() {
        return TAG;
    }

    private void initListView() {
        // The adapter and header view are created once and reused if the view is recreated, so the
        // adapter keeps its items.
        if(adapter == null){
            adapter = new ScoreAdapter(activity);
        }
        
        if(progressView == null){
            progressView = LayoutInflater.from(activity).inflate(R.layout.loading_listview, null);    
        }
        
        progressBar = (ProgressBar)progressView.findViewById(R.id.progressbar);
        
        
        
        listView = (ListView) v.findViewById(R.id.listview);
        // The header is added before setAdapter because older ListView versions reject headers
        // added after an adapter is set. Passing false makes the loading row unselectable.
        listView.addHeaderView(progressView, null, false);
        listView.setAdapter(adapter);
        
        
        magicTextViewHighScore = (MagicTextView) v.findViewById(R.id.textview_highscore);
        magicTextViewHighScore.setTypeface(TextUtils.getTypeface(activity, "fonts/Comix Loud.ttf"));
    }

    private void initButtons() {
        // initialize all buttons
        buttonPlay = (Button) v.findViewById(R.id.playbutton);
        buttonPlay.setOnClickListener(tebakClick);
        buttonPlay.setTypeface(TextUtils.getTypeface(activity, "fonts/Comix Loud.ttf"));
        
        buttonSetting = (ImageButton) v.findViewById(R.id.settingbutton);
        buttonSetting.setOnClickListener(tebakClick);
    }

    private void goToPlay() {
        Intent intent = new Intent(activity, PlayActivity.class);
        startActivity(intent);
    }
    
    private void goToSetting() {
        Intent intent = new Intent(activity, SettingActivity.class);
        startActivity(intent);
    }
    
    private void mapDataToAdapter(JSONArray array){
        // An entry that fails to parse is skipped, and the list is notified once after all entries
        // are added.
        for(int i = 0; i < array.length(); i++){
            try {
                JSONObject object = array.getJSONObject(i);
                adapter.addItem(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
    }
    
    private void doRequestScore() {
        // Queries the scores path with the active session. The callback parses the raw response
        // text as JSON holding a data array.
        Request request = Request.newGraphPathRequest(Session.getActiveSession(), "/YOUR_APP_ID/scores", new Request.Callback() {
            
            @Override
            public void onCompleted(Response response) {
                // On a Graph error only the message is logged, and the progress bar stays visible.
                if(response.getError() != null){
                    Log.e(TAG, "scoreRequest error : " + response.getError().getErrorMessage());
                }
                else{
                    Log.e(TAG, "scoreRequest : " + response.getRawResponse());
                        
                    String json = response.getRawResponse();
                    try{
                        
                        JSONObject jobject = new JSONObject(json);
                        JSONArray jarray = jobject.getJSONArray("data");
                        // Each entry carries user.id and score, and the first entry whose id
                        // equals the stored FBId gives the saved score. For example, with FBId
                        // "123" and entries for "456" scoring 10 and "123" scoring 7, the score 7
                        // is stored and both entries go to the list.
                        for(int i = 0; i < jarray.length(); i++){
                            JSONObject object = jarray.getJSONObject(i);
                            
                            JSONObject user = object.getJSONObject("user");
                            String id = SessionUtils.getString("FBId");
                            String user_id = user.getString("id");
                            
                            // A null FBId matches nothing, so no score is stored, but the list is
                            // still filled.
                            if(id != null && id.compareTo(user_id) == 0){
                                int score = object.getInt("score");
                                UserData.putData("score", score);
                                break;
                            }
                        }
                        
                        // Clearing first makes each response replace the list shown after every
                        // resume rather than append to it.
                        adapter.clearItem();
                        mapDataToAdapter(jarray);
                        

                    }
                    catch(JSONException e){
                        e.printStackTrace();
                    }                        
                    // Runs even after a parse failure, since it follows the catch.
                    if(progressBar.getVisibility() == View.VISIBLE){
                        progressBar.setVisibility(View.GONE);
                    }
                }
                
            }
        });
        
        request.executeAsync();
        // The check against GONE leaves an already visible bar as it is.
        if(progressBar.getVisibility() == View.GONE){
            progressBar.setVisibility(View.VISIBLE);
        }
        
    }

}
