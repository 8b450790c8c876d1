/*
 * Shows one row per game level from a JSONArray of objects holding "name", "is_open", "bg" and
 * "progress". getView inflates or recycles a row and keeps its child views in a ViewContainer tag.
 * It then switches between a locked look (lock icon and lock text) and an open look (progress bar
 * and percentage). Items are appended with addItem and dropped all at once with clearItem.
 */
package com.welvabex.tebak.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvabex.tebak.BaseActivity;
import com.welvabex.tebak.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LevelAdapter extends BaseAdapter {
    private BaseActivity activity;
    private JSONArray jsonArray;

    public LevelAdapter(BaseActivity context) {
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
            // Leaves null to be returned when the array has no object at this position.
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

        // Child lookups happen once per inflated row and are cached in the tag, so recycled rows
        // skip findViewById.
        if (view == null) {
            // Inflating against viewGroup with attachToRoot false gives the row layout params from
            // its parent without adding it to the parent here.
            view = LayoutInflater.from(activity).inflate(R.layout.leveladapter_layout, viewGroup, false);

            vc = new ViewContainer();
            vc.textView = (TextView) view.findViewById(R.id.textview);
            vc.textViewProgress = (TextView) view.findViewById(R.id.textview_progress);
            vc.textViewLock = (TextView) view.findViewById(R.id.textview_locklevel);
            vc.imageView = (ImageView) view.findViewById(R.id.imageview_lock);
            vc.relativeLayoutContainer = (RelativeLayout) view.findViewById(R.id.relativelayout_container);
            vc.progressBar = (ProgressBar) view.findViewById(R.id.relativelayout_completebar);
            view.setTag(vc);
        } else {
            vc = (ViewContainer) view.getTag();
        }

        try {
            // Prefixes the stored name, so name "3" is shown as "Level 3".
            vc.textView.setText("Level "+jObject.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // If "is_open" is missing, the row keeps whatever visibility it had when it was last
            // bound.
            boolean isopen = jObject.getBoolean("is_open");
            // Each state shows two of the four views and hides the other two, so a recycled row
            // does not keep the previous level's mix.
            if(isopen){


                vc.imageView.setVisibility(View.GONE);
                vc.textViewLock.setVisibility(View.GONE);
                vc.progressBar.setVisibility(View.VISIBLE);
                vc.textViewProgress.setVisibility(View.VISIBLE);
            } else {
                vc.imageView.setVisibility(View.VISIBLE);
                vc.textViewLock.setVisibility(View.VISIBLE);
                vc.progressBar.setVisibility(View.GONE);
                vc.textViewProgress.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        

        try {
            // "bg" is used as a drawable resource id. It shares one try with "progress", so a
            // missing "bg" also leaves the progress text and bar unset.
            vc.relativeLayoutContainer.setBackgroundResource(jObject.getInt("bg"));
            int progress = jObject.getInt("progress");
            // The number is shown followed by a space and a percent sign, so 75 becomes "75 %".
            // The same value drives the bar.
            vc.textViewProgress.setText(progress+" %");
            vc.progressBar.setProgress(progress);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return view;
    }

    /**
     * Holds the row's child views so getView can rebind a recycled row without new lookups.
     */
    public static class ViewContainer {
        public ImageView imageView;
        public RelativeLayout relativeLayoutContainer;
        public TextView textView;
        public TextView textViewProgress;
        public TextView textViewLock;
        public ProgressBar progressBar;
    }
}
