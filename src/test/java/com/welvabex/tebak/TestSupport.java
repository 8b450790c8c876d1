package com.welvabex.tebak;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.facebook.Request;
import com.facebook.Session;
import com.welvabex.tebak.data.UserData;
import com.welvabex.tebak.utils.DBUtils;
import com.welvabex.tebak.utils.FacebookUtils;
import com.welvabex.tebak.utils.SessionUtils;
import com.welvabex.tebak.utils.SoundUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** Shared steps of the tests: a fresh process, waiting for requests, logging in. */
public final class TestSupport {

    public static final String ME = "100001";

    /** Static state lives as long as the test JVM; each test starts as a new process would. */
    public static void newProcess() throws Exception {
        set(UserData.class, "mInstance", null);
        set(SessionUtils.class, "session", null);
        set(DBUtils.class, "mHelper", null);
        set(FacebookUtils.class, "mContext", null);
        set(SoundUtils.class, "mSoundPool", null);
        set(Session.class, "activeSession", null);
    }

    /** Also forgets the Graph's objects, actions and scores, as on a new server. */
    public static void newWorld() throws Exception {
        newProcess();
        Class<?> graph = Class.forName("com.facebook.LocalGraph");
        set(graph, "account", null);
        for (String map : new String[] {"names", "scores", "objects", "actions"})
            ((Map<?, ?>) get(graph, map)).clear();
        ShadowLog.clear();
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    /** Runs the main looper until the request threads and the looper are both quiet. */
    public static void idle() throws Exception {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            ThreadPoolExecutor pool = (ThreadPoolExecutor) FacebookUtils.getExecutorService();
            boolean busy = pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
            quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            Thread.sleep(5);
        }
    }

    public static void click(Activity activity, int id) throws Exception {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        idle();
    }

    /** Starts MainActivity and logs in with its LoginButton; the user data is loaded after it. */
    public static MainActivity login() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        click(activity, R.id.loginbutton);
        return activity;
    }

    /** Logs in, opens home and then PlayActivity (the level list) through the Play buttons. */
    public static ActivityController<PlayActivity> play() throws Exception {
        MainActivity main = login();
        click(main, R.id.playbutton);
        click(main, R.id.playbutton);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        idle();
        return play;
    }

    /** Clicks a row of the level list or a cell of the stage grid. */
    public static void pick(Activity activity, int id, int position) throws Exception {
        AdapterView<?> view = (AdapterView<?>) activity.findViewById(id);
        view.performItemClick(null, position, position);
        idle();
    }

    /** Types an answer and presses the check button, past TebakClick's half-second guard. */
    public static void answer(Activity activity, String text) throws Exception {
        Thread.sleep(510);
        ((EditText) activity.findViewById(R.id.edittext)).setText(text);
        click(activity, R.id.button);
    }

    /** The Open Graph actions posted to the Graph, by type. */
    public static List<String> actionTypes() throws Exception {
        List<String> types = new ArrayList<String>();
        for (Object action : ((Map<?, ?>) get(Class.forName("com.facebook.LocalGraph"), "actions")).values())
            types.add(((JSONObject) action).getString("type"));
        return types;
    }

    public static ShadowSoundPool sounds() throws Exception {
        return shadowOf((SoundPool) get(SoundUtils.class, "mSoundPool"));
    }

    /** Reads the Graph as the app would, with the active session. */
    public static JSONObject graph(String path) throws Exception {
        return new JSONObject(new Request(Session.getActiveSession(), path).executeAndWait().getRawResponse());
    }

    public static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals(tag) && item.msg.contains(part))
                return true;
        return false;
    }

    private TestSupport() {
    }
}
