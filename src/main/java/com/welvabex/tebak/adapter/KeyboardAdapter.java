/*
 * Backs a grid of keyboard buttons with a JSONArray of item objects, each read for a "label"
 * character, a "typed" flag and a "view" visibility value. Callers fill it with addItem, change
 * the flag with setTyped, and receive button taps through a ClickViewListener set with
 * setClickViewListener. getView binds each item to a recycled button and routes the tap back with
 * that item's position.
 */
package com.welvabex.tebak.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.welvabex.tebak.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardAdapter extends BaseAdapter {
    private Context context;
    private JSONArray jsonArray;
    private ClickViewListener clickViewListener;

    public KeyboardAdapter(Context context) {
        this.context = context;
        jsonArray = new JSONArray();
    }

    /**
     * Appends to the end, so an item's position is the order in which it was added.
     */
    public void addItem(JSONObject jsonObject) {
        jsonArray.put(jsonObject);
    }

    /**
     * Replaces the array rather than emptying it, so positions restart at zero for later addItem
     * calls.
     */
    public void clearItem() {
        jsonArray = new JSONArray();
    }

    /**
     * Changes the stored object in place. An index with no object only prints the JSONException.
     * The button shows the change the next time getView binds it.
     */
    public void setTyped(int position, boolean value) {
        try {
            jsonArray.getJSONObject(position).put("typed", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setClickViewListener(ClickViewListener listener) {
        clickViewListener = listener;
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        JSONObject jObject = getItem(position);
        ViewContainer vc;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.keyboardadapter_layout, null);
            vc = new ViewContainer();
            vc.button = (Button) view.findViewById(R.id.button);
            view.setTag(vc);
        } else {
            vc = (ViewContainer) view.getTag();
        }
        try {
            // The value is cast to Character, so items must hold a Character under "label", not a
            // String.
            Character chartext = (Character) jObject.get("label");
            vc.button.setText(chartext.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            boolean istyped = jObject.getBoolean("typed");
            // A typed key is disabled: typed=true gives setEnabled(false).
            vc.button.setEnabled(!istyped);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The stored int goes straight to setVisibility, so it must be one of the View
            // visibility constants.
            int viewvisibility = jObject.getInt("view");
            vc.button.setVisibility(viewvisibility);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set on every bind, not only on inflate, so a recycled button reports its current
        // position rather than the one it was created for.
        vc.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickView(v, position);
            }
        });
        return view;
    }

    private void clickView(View v, int position) {
        // Taps are dropped until a listener has been set.
        if (null != clickViewListener) {
            clickViewListener.onClick(v, position);
        }
    }


    public interface ClickViewListener {
        public void onClick(View v, int position);
    }


    private class ViewContainer {
        public Button button;
    }
}
