/*
 * Shows the levels listed in the JSON asset files, marks each one open or locked from the saved
 * level data, and unlocks a new level when a saved score reaches its threshold. On every resume,
 * checkNextLevel picks one saved level entry. If that entry's score has reached its next entry's
 * point, openNextLevel saves a fresh entry for the next id, posts getFiles to the handler to
 * rebuild the list, and starts a two-step Facebook SDK share. getFiles is also posted from
 * refineView once the activity exists. It reads the activity's level and stage objects, so the
 * host must be a PlayActivity that holds both.
 */
package com.welvabex.tebak.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.welvabex.tebak.PlayActivity;
import com.welvabex.tebak.R;
import com.welvabex.tebak.adapter.LevelAdapter;
import com.welvabex.tebak.callback.TebakClick;
import com.welvabex.tebak.data.UserData;
import com.welvabex.tebak.utils.DialogUtils;
import com.welvabex.tebak.utils.FileUtils;
import com.welvabex.tebak.utils.SoundUtils;
import com.welvabex.tebak.widgets.MagicTextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LevelFragment extends BaseFragment {
    public static final String TAG = "LevelFragment";
    private View rootView;
    private ListView listView;
    private ImageButton buttonBack;
    private TextView textViewScore;
    private MagicTextView magicTextViewLevel;
    /**
     * Created only once and kept when the view is recreated. refineView reuses it, and getFiles
     * clears it before refilling it.
     */
    private LevelAdapter adapter;
    /**
     * Cast in onCreate, so hosting this fragment in any other activity fails there with a
     * ClassCastException.
     */
    private PlayActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (PlayActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.levelfragment_layout, container, false);
        initView();
        return rootView;
    }

    private void initView() {
        listView = (ListView) rootView.findViewById(R.id.listview);
        textViewScore = (TextView) rootView.findViewById(R.id.textview_score);
        // The score is read once, when the view is built, and nothing in this fragment updates it
        // afterwards.
        textViewScore.setText(String.valueOf(UserData.getInt("score")));
        magicTextViewLevel = (MagicTextView) rootView.findViewById(R.id.textview_level);
        magicTextViewLevel.setTypeface("fonts/Comix Loud.ttf");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refineView();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so an unlock is checked each time the fragment returns to the
        // foreground.
        checkNextLevel();
    }


    /**
     * Megecek ke next level
     */
    private void checkNextLevel() {
        // A value of -1 means no key has been accepted yet.
        int currentYear = -1, currentSemester = -1;
        String currentDbId = null;

        JSONObject levelObject = activity.getLevelJsonObject();

        if (levelObject != null) {
            JSONArray jsonArray = levelObject.names();
            if (jsonArray != null) {

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        String nextId = jsonArray.getString(i);

                        String[] sId = nextId.split("_");
                        // Keys without exactly three underscore-separated parts are skipped. For
                        // the others, the first and third parts are parsed as numbers.
                        if (sId.length == 3) {


                            int dbYear = Integer.parseInt(sId[0]);
                            int dbSem = Integer.parseInt(sId[2]);

                            // The first key sets the pair. A later key replaces it when its first
                            // part is smaller, or when the first part is equal and its third part
                            // is larger. A key with a larger first part is passed over. For keys
                            // 2013_a_1, 2013_a_2, 2014_a_1 met in that order, the result is
                            // 2013_a_2.
                            if (currentYear != -1 && dbYear >= currentYear) {

                                if (dbYear == currentYear && dbSem > currentSemester) {
                                    currentSemester = dbSem;
                                    currentDbId = nextId;
                                }
                            } else {
                                currentYear = dbYear;
                                currentSemester = dbSem;
                                currentDbId = nextId;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (currentDbId != null) {
                    try {
                        JSONObject json = levelObject.getJSONObject(currentDbId);

                        if (json.has("next")) {
                            JSONObject object = json.getJSONObject("next");

                            // Only an entry that has a next object is checked. A missing score or
                            // point throws, and the unlock is skipped. With a score of 1200 and a
                            // point of 1000 the level opens, while at 999 it stays locked.
                            int currentScore = json.getInt("score");
                            int nextPoint = object.getInt("point");

                            if (currentScore >= nextPoint) {
                                openNextLevel(json);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Membuka level selanjutnya
     */
    private void openNextLevel(JSONObject jsonLevel) {
        ArrayList<String> arrJsonFile = FileUtils.getAssetFiles(activity, "json");

        try {
            JSONObject nextObject = null;
            String nextLevelId = null;
            // currentId is the level being unlocked. Its first two underscore parts name the asset
            // file that lists it, so an id a_b_3 maps to the file a_b.
            String currentId = jsonLevel.getJSONObject("next").getString("id");
            String[] sNextId = currentId.split("_");
            String currentFile = sNextId[0] + "_" + sNextId[1];
            ArrayList<String> arrId = FileUtils.getLevelIds(activity, "json/" + currentFile);
            int arrIndexFile = arrJsonFile.indexOf(currentFile);
            int arrIndexId = arrId.indexOf(currentId);


            // The new entry's next points to the id after currentId in the same file, otherwise to
            // the first id of the following asset file. At the last id of the last file neither
            // branch runs, so the entry gets no next and checkNextLevel stops unlocking past it.
            if (arrIndexId != -1 && arrIndexId + 1 < arrId.size()) {
                nextLevelId = arrId.get(arrIndexId + 1);

                nextObject = new JSONObject();
                nextObject.put("id", nextLevelId);
                nextObject.put("point", 1000);

            } else if (arrIndexFile != -1 && arrIndexFile + 1 < arrJsonFile.size()) {

                String newFile = arrJsonFile.get(arrIndexFile + 1);
                ArrayList<String> newArrId = FileUtils.getLevelIds(activity, "json/" + newFile);
                nextLevelId = newArrId.get(0);

                nextObject = new JSONObject();
                nextObject.put("id", nextLevelId);
                nextObject.put("point", 1000);
            }


            // Every unlocked level starts with 5 hints and a score of 0, the same values getFiles
            // seeds for the first level.
            JSONObject jsonToPut = new JSONObject();
            jsonToPut.put("hints", 5);
            jsonToPut.put("score", 0);

            if (nextLevelId != null || nextObject != null) {
                jsonToPut.put("next", nextObject);
            }

            // Keyed by the id being unlocked, which getFiles tests with has() to mark an item
            // open.
            UserData.addToJSON("level", currentId, jsonToPut);


            // Posted, so the list rebuild runs only after the share, dialog and sound below have
            // started.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    getFiles();
                }
            });

            shareAchievements();

            DialogUtils.nextDialog(activity);
            SoundUtils.playEffect(SoundUtils.SOUNDID_CLAP);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Second step of the share. It posts an Open Graph finish_level action whose level object
     * carries the uploaded image URL, plus the whole level JSON as data. The request runs
     * asynchronously on the active session, and its callback only logs either the error message or
     * the raw response.
     */
    private void shareWithStagingImage(String imageUrl) {
        GraphObject graphObjectData = GraphObject.Factory.create();
        graphObjectData.setProperty("json", activity.getLevelJsonObject().toString());

        OpenGraphObject openGraphObject = OpenGraphObject.Factory.createForPost("iyaatebak:level");
        openGraphObject.setDescription("Saya berhasil membuka level baru");
        openGraphObject.setTitle("Level Baru");
        openGraphObject.setData(graphObjectData);
        openGraphObject.setImageUrls(Arrays.asList(imageUrl));

        OpenGraphAction openGraphAction = OpenGraphAction.Factory
                .createForPost("iyaatebak:finish_level");
        openGraphAction.setProperty("level", openGraphObject);
        openGraphAction.setExplicitlyShared(true);

        Request finishLevelRequest = Request.newPostOpenGraphActionRequest(
                Session.getActiveSession(), openGraphAction,
                new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        if(response.getError() != null){
                            Log.e(TAG, response.getError().getErrorMessage());
                        }else{
                            Log.e(TAG,response.getRawResponse());
                        }

                    }
                });

        finishLevelRequest.executeAsync();
    }

    /**
     * First step of the share. It decodes the app icon and uploads it as a staging resource. On
     * success, the uri field of the raw response goes to shareWithStagingImage; after an error
     * response nothing further is sent.
     */
    private void uploadStageImage() {

        Bitmap imgBitmap =  BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_tebak);

        Request.Callback imageCallback = new Request.Callback() {

            @Override
            public void onCompleted(Response response) {
                if (response.getError() == null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getRawResponse());
                        shareWithStagingImage(jsonObject.getString("uri"));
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

    private void shareAchievements(){
        Log.i(TAG, "shareAchievements");
        uploadStageImage();
    }
    /**
     * Menampilkan data di list view
     */
    private void refineView() {
        buttonBack = (ImageButton) rootView.findViewById(R.id.button_back);

        buttonBack.setOnClickListener(new TebakClick() {
            @Override
            public String getEventName(View view) {
                return "back_button";
            }

            @Override
            public void clickCallback(View view) {
                activity.onBackPressed();
            }
        });


        if (adapter == null) {
            adapter = new LevelAdapter(activity);
        }

        // Posted, so getFiles runs after the adapter and the click listener below are attached.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                getFiles();
            }
        });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SoundUtils.playEffect(SoundUtils.SOUNDID_CLICK);
                JSONObject jsonObject = adapter.getItem(position);

                try {
                    // Items without is_open throw and are ignored. Only open items reach the
                    // activity, while locked ones just play the click sound.
                    boolean isOpen = jsonObject.getBoolean("is_open");

                    if (isOpen) {
                        activity.collectFileData(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Membuat Json untuk level
     */
    private void getFiles() {
        // Clearing first makes each call rebuild the list instead of appending to it, since both
        // refineView and openNextLevel trigger this method.
        adapter.clearItem();
        ArrayList<String> arr = FileUtils.getAssetFiles(activity, "json");

        JSONObject levelObject = activity.getLevelJsonObject();
        JSONObject stageObject = activity.getStageJsonObject();

        JSONArray jsonArray = stageObject.names();

        // Decided once, before the loop. If the level object has no keys this is a first run, and
        // only level 1 is open.
        boolean isLevelDataAvailable = false;
        int flagLvl = 1;

        if (levelObject.keys().hasNext()) {
            isLevelDataAvailable = true;
        }

        int arrBg[] = {R.drawable.level_bg_1, R.drawable.level_bg_2, R.drawable.level_bg_3 };

        // flagLvl numbers the items across all files starting from 1, while j restarts in each
        // file. The background therefore cycles per file: j = 0, 1, 2, 3 picks backgrounds 1, 2,
        // 3, 1.
        for (int i = 0; i < arr.size(); i++) {

            String fileName = arr.get(i);

            ArrayList<String> arrIDs = FileUtils.getLevelIds(activity, "json/" + fileName);

            for (int j = 0; j < arrIDs.size(); j++) {
                String idsData = arrIDs.get(j);
                int modArr = j%3;
                int progress = 0;

                if (jsonArray != null) {

                    // Counts the stage keys whose text contains this level id as a substring. The
                    // count is then multiplied by 5, so two matching keys give 10.
                    for (int k = 0; k < jsonArray.length(); k++) {
                        try {
                            String stageId = jsonArray.getString(k);

                            if (stageId.contains(idsData)) {
                                progress++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    JSONObject jObject = new JSONObject();
                    jObject.put("path", "json/" + fileName);
                    jObject.put("id", idsData);
                    jObject.put("level", flagLvl);
                    jObject.put("name", String.valueOf(flagLvl));
                    jObject.put("bg", arrBg[modArr]);
                    jObject.put("progress", (progress*5));

                    // On a first run, the first level is saved with 5 hints, a score of 0 and a
                    // next id made of the file name, an underscore and j + 1. Here j is 0, so the
                    // suffix is _1. is_open below still follows the snapshot taken before the
                    // loop.
                    if (flagLvl == 1 && !isLevelDataAvailable) {
                        JSONObject object = new JSONObject();
                        object.put("id", fileName + "_" + (j + 1));
                        object.put("point", 1000);

                        JSONObject jsonToPut = new JSONObject();
                        jsonToPut.put("hints", 5);
                        jsonToPut.put("score", 0);
                        jsonToPut.put("next", object);

                        UserData.addToJSON("level", idsData, jsonToPut);
                    }

                    // With saved data, an item is open exactly when the level object holds its id.
                    if (isLevelDataAvailable) {

                        if (levelObject.has(idsData)) {
                            jObject.put("is_open", true);
                        } else {
                            jObject.put("is_open", false);
                        }

                    } else {

                        if (flagLvl == 1) {
                            jObject.put("is_open", true);
                        } else {
                            jObject.put("is_open", false);
                        }

                    }

                    adapter.addItem(jObject);

                    // Incremented only after the item is added, so a JSON failure leaves no gap in
                    // the numbering.
                    flagLvl++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

        // The loop only adds items, so the list redraws once, here.
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
