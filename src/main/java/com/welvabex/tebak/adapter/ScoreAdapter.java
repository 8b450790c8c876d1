/*
 * Lists scores from a JSONArray whose objects carry a nested "user" object (with "name" and "id")
 * and an integer "score". For each row, getView shows the user's name and score. It passes the
 * user id to FacebookUtils.loadProfilePicture to fill the row's picture. Rows are recycled through
 * a ViewContainer kept in the view's tag.
 */
package com.welvabex.tebak.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvabex.tebak.BaseActivity;
import com.welvabex.tebak.R;
import com.welvabex.tebak.utils.FacebookUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreAdapter extends BaseAdapter {
    private BaseActivity activity;
    private JSONArray jsonArray;

    public ScoreAdapter(BaseActivity context) {
        activity = context;
        jsonArray = new JSONArray();
    }


    public void addItem(JSONObject jsonObject) {
        jsonArray.put(jsonObject);
    }

    public void clearItem() {
        jsonArray = new JSONArray();
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject jsonObject = null;
        try {
            jsonObject = jsonArray.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        JSONObject jObject = getItem(position);
        ViewContainer vc;

        if (view == null) {
            // Views are looked up once here and stored in the tag for reuse when the row is
            // recycled.
            view = LayoutInflater.from(activity).inflate(R.layout.scoreaadapter_layout, null);
            vc = new ViewContainer();
            vc.imageView = (ImageView) view.findViewById(R.id.imageview_score);
            vc.textName = (TextView) view.findViewById(R.id.textviewname);
            vc.textScore = (TextView) view.findViewById(R.id.textviewscore);
            view.setTag(vc);
        } else {
            vc = (ViewContainer) view.getTag();
        }

        try {
            // Name and picture share one try. If "user" or its "name" is missing, the picture is
            // not requested either.
            JSONObject user = jObject.getJSONObject("user");
            vc.textName.setText(user.getString("name"));
            loadImage(user.getString("id"), vc.imageView);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The score is read as an int and shown as plain decimal text, so 1200 gives "1200".
            vc.textScore.setText(String.valueOf(jObject.getInt("score")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Passes the activity along with the id and the target view. The fetching itself is left to
     * FacebookUtils.
     */
    private void loadImage(String facebookId, ImageView imageView) {
        FacebookUtils.loadProfilePicture(activity, facebookId, imageView);
    }


    /**
     * Caches the row's picture, name and score views between binds.
     */
    public static class ViewContainer {
        public ImageView imageView;
        public TextView textName;
        public TextView textScore;
    }
}
