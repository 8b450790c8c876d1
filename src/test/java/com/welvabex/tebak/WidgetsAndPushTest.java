/*
 * Robolectric tests of the push service callbacks, the on-screen keyboard and the masked answer
 * view. Push intents run through the service one at a time and the callbacks are checked through
 * their log lines. The keyboard is driven through its grid adapter, and the answer view is fed one
 * character at a time until its finish listener fires.
 */
package com.welvabex.tebak;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.GridView;

import com.welvabex.tebak.service.PWGCMService;
import com.welvabex.tebak.widgets.KeyboardLayout;
import com.welvabex.tebak.widgets.TebakTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsAndPushTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pushIntentsReachTheirCallbacks() {
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1");
        Intent unregistration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "reg-1");
        // An unregistration uses the same REGISTRATION action as a registration and differs only
        // by its "unregistered" extra.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Level baru");
        for (Intent intent : new Intent[] {registration, unregistration, message})
            Robolectric.buildIntentService(PWGCMService.class, intent).create().handleIntent();

        assertTrue(TestSupport.logged("PWGCMService", "onRegistered :: reg-1"));
        assertTrue(TestSupport.logged("PWGCMService", "onUnregistered :: reg-1"));
        // The message callback logs the extras with Bundle's toString format.
        assertTrue(TestSupport.logged("PWGCMService", "onMessage :: Bundle[{title=Level baru}]"));
    }

    @Test
    public void keyboardHas38KeysAndTypesEachOnceUntilReloaded() throws Exception {
        KeyboardLayout keyboard = new KeyboardLayout(context);
        final List<Character> typed = new ArrayList<Character>();
        keyboard.setTypingListener(new KeyboardLayout.TypingListener() {
            @Override
            public void onTypeButton(View v, Character character) {
                typed.add(character);
            }
        });
        GridView grid = (GridView) keyboard.getChildAt(0);
        assertEquals(38, grid.getCount());
        // Positions 30 and 31 are hidden keys, yet they still count among the 38.
        assertEquals(View.GONE, ((JSONObject) grid.getAdapter().getItem(30)).getInt("view"));
        assertEquals(View.GONE, ((JSONObject) grid.getAdapter().getItem(31)).getInt("view"));
        // The label is stored as a Character, so the char literal is boxed and compared with
        // equals.
        assertEquals('X', ((JSONObject) grid.getAdapter().getItem(32)).get("label"));

        // Position 10 holds the Q key.
        View q = grid.getAdapter().getView(10, null, grid);
        q.findViewById(R.id.button).performClick();
        // The second click types nothing: a key is disabled once it has been typed.
        q.findViewById(R.id.button).performClick();
        assertEquals(1, typed.size());
        assertEquals(Character.valueOf('Q'), typed.get(0));
        // A freshly built view for the same position is still disabled, so the used state lives in
        // the adapter's item, not in the old view.
        assertFalse(grid.getAdapter().getView(10, null, grid).findViewById(R.id.button).isEnabled());

        // Reloading re-enables every key, so Q can be typed again.
        keyboard.reloadKey();
        grid.getAdapter().getView(10, null, grid).findViewById(R.id.button).performClick();
        assertEquals(2, typed.size());
    }

    @Test
    public void maskedAnswerRevealsCharactersAndFinishesOnceAllAreFound() {
        TebakTextView view = new TebakTextView(context);
        final List<String> finished = new ArrayList<String>();
        view.setFinishListener(new TebakTextView.FinishListener() {
            @Override
            public void onFinish(String message) {
                finished.add(message);
            }
        });
        view.setAnswer("aba 2");
        Spanned text = (Spanned) view.getText();
        // The letters a, b, a and the digit 2 are each masked; the space is not, giving 4 spans.
        assertEquals(4, text.getSpans(0, text.length(), BackgroundColorSpan.class).length);

        // The upper-case A reveals both lower-case a's, so matching ignores case.
        view.checkAnswer('A');
        view.checkAnswer('B');
        assertTrue(finished.isEmpty());
        view.checkAnswer('2');
        // The finish listener fires exactly once, when the last masked character is found.
        assertEquals(1, finished.size());
    }
}
