/*
 * Shows a grid of stage images from a JSONArray of objects that have an "image" value and an
 * optional "finish" flag. getView hands the image value to a LocalImageLoader obtained once in the
 * constructor. It also shows a second overlay image over every stage that is not finished.
 */
package com.welvabex.tebak.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvabex.tebak.BaseActivity;
import com.welvabex.tebak.R;
import com.welvabex.tebak.utils.LocalImageLoader;
import com.welvabex.tebak.widgets.SquareImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StageAdapter extends BaseAdapter {
    private BaseActivity activity;
    private JSONArray jsonArray;
    private LocalImageLoader localImageLoader;

    public StageAdapter(BaseActivity context) {
        activity = context;
        jsonArray = new JSONArray();
        // Obtained through getInstance with the activity, and kept for use in every getView call.
        localImageLoader = LocalImageLoader.getInstance(activity);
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

        JSONObject json = getItem(position);

        ViewContainer vc;

        // Both image views are looked up only on inflate and cached in the tag for recycled cells.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.stageadapter_layout, viewGroup, false);
            vc = new ViewContainer();
            vc.imageView = (SquareImageView) view.findViewById(R.id.roundimageview);
            vc.imageViewUnable = (SquareImageView) view.findViewById(R.id.roundimageview_unable);
            view.setTag(vc);
        } else {
            vc = (ViewContainer) view.getTag();
        }

        try {
            // The "image" string is passed unchanged to the loader together with the target view.
            localImageLoader.loadImage(json.getString("image"), vc.imageView);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // A missing "finish" key counts as false, so the overlay stays visible for stages with
            // no finish flag.
            boolean isFinish = json.has("finish") ? json.getBoolean("finish") : false;
            // Visibility is set in both branches so a recycled cell does not keep the previous
            // stage's overlay state.
            if (isFinish) {
                vc.imageViewUnable.setVisibility(View.GONE);
            } else {
                vc.imageViewUnable.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    public static class ViewContainer {
        public SquareImageView imageView;
        public SquareImageView imageViewUnable;
    }
}
