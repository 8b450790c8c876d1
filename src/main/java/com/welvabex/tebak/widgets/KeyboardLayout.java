/*
 * Builds an on-screen keyboard as a ten-column GridView inside a RelativeLayout, backed by a
 * KeyboardAdapter of JSON key records. fillAdapter turns KEYS into records holding an id, a label,
 * a typed flag and a visibility. The click listener reports each untyped key once to the
 * TypingListener and then marks it typed. reloadKey clears and rebuilds the records, which makes
 * every key typeable again.
 */
package com.welvabex.tebak.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.welvabex.tebak.adapter.KeyboardAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardLayout extends RelativeLayout {

	public static final String TAG = "KeyboardLayout";

	public static final Character[] KEYS = { '1', '2', '3', '4', '5', '6', '7',
			'8', '9', '0', 'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P',
			'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', 'Z', 'X', 'C', 'V',
			'B', 'N', 'M' };

	private Context context;
	private GridView mGridView;
	private KeyboardAdapter adapter;
	private TypingListener typingListener;

	public KeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initLayout(context);
	}

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initLayout(context);
	}

	public KeyboardLayout(Context context) {
		super(context);

		initLayout(context);
	}

	private void initLayout(Context context) {
		this.context = context;

		initAdapter();
		initGridView();

		addView(mGridView);
	}

	private void initAdapter() {
		adapter = new KeyboardAdapter(context);

		fillAdapter();

		adapter.setClickViewListener(new KeyboardAdapter.ClickViewListener() {

			@Override
			public void onClick(View v, int position) {
				// Records hold the label as a Character object, so the cast works. Keys already
				// typed fall through silently.
				JSONObject jObject = adapter.getItem(position);
				try {
					boolean isTyped = jObject.getBoolean("typed");
					if (!isTyped) {
						Character character = (Character) jObject.get("label");
						if (typingListener != null)
							typingListener.onTypeButton(v, character);

						adapter.setTyped(position, true);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	private void initGridView() {
		mGridView = new GridView(context);
		mGridView.setGravity(Gravity.CENTER);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setNumColumns(10);
		mGridView.setAdapter(adapter);
	}

	private void fillAdapter() {
		int flagIndex = -1;
		int flagEmpty = 0;
		JSONObject jObject;
		for (int i = 0; i < KEYS.length; i++) {

			jObject = new JSONObject();
			try {
				// A char widens to int before boxing is tried, so this picks put(String, int) and
				// stores the character code as a number.
				jObject.put("id", KEYS[i].charValue());
				jObject.put("label", KEYS[i]);
				jObject.put("typed", false);
				jObject.put("view", View.VISIBLE);

				// Two hidden placeholder keys are inserted before 'X' to indent the last row
				if (KEYS[i] == 'X')
					flagIndex = i;
				// Trace: 'X' sits at index 30, after three full rows of ten. The first two passes
				// there add GONE records and step i back, so 'X' is read again. The third pass
				// adds it visible at position 32, giving 38 records in all.
				if (flagIndex != -1 && flagEmpty < 2) {
					jObject.put("view", View.GONE);
					flagEmpty++;
					i--;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			adapter.addItem(jObject);
		}
	}

	public void reloadKey() {
		adapter.clearItem();
		fillAdapter();
		adapter.notifyDataSetChanged();
	}

	public void setTypingListener(TypingListener typingListener) {
		this.typingListener = typingListener;
	}

	public interface TypingListener {

		public void onTypeButton(View v, Character character);

	}
}
