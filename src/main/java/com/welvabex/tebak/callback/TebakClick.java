/*
 * Click listener base that plays a click sound on every tap. It runs clickCallback and sends a
 * GAUtils event only when more than the interval has passed since the last accepted click.
 */
package com.welvabex.tebak.callback;

import android.view.View;

import com.welvabex.tebak.utils.GAUtils;
import com.welvabex.tebak.utils.SoundUtils;

public abstract class TebakClick implements View.OnClickListener {
    private long lastClickMillis;
    private long intervalMillis;

    public TebakClick() {
        this(500);
    }

    public TebakClick(long millis) {
        intervalMillis = millis;
        lastClickMillis = 0;
    }


    @Override
    public void onClick(View view) {
        SoundUtils.playEffect(SoundUtils.SOUNDID_CLICK);
        long currMillis = System.currentTimeMillis();
        // The comparison is strict: with 500 ms, clicks at 1000 and 1300 accept only the first,
        // and a click at 1501 is accepted again.
        if (currMillis - lastClickMillis > intervalMillis) {
            lastClickMillis = currMillis;

            clickCallback(view);

            sendEvent(getEventName(view));
        }
    }


    public abstract void clickCallback(View view);

    public abstract String getEventName(View view);

    private void sendEvent(String eventName) {
        // Sends the event name with the time of the accepted click.
        GAUtils.sendEvent(eventName, lastClickMillis);
    }

}
