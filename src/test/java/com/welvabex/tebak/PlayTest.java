/*
 * Drives the game screens under Robolectric, with newWorld run before each test: the level list, a
 * level's stage grid, answering, hints, the full image, sharing, the level bonus, unlocking and
 * the progress push. Most tests enter through play(), choose a level and a stage with pick, then
 * check the views together with the JSON that UserData keeps under level and stage, the graph and
 * the caches. A stage key is the level id, an underscore and the stage index, so stage 3 of level
 * 2015_1_0 is 2015_1_0_3.
 */
package com.welvabex.tebak;

import static com.welvabex.tebak.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvabex.tebak.data.UserData;
import com.welvabex.tebak.utils.DBUtils;
import com.welvabex.tebak.utils.FileUtils;
import com.welvabex.tebak.widgets.TouchImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /**
     * Id of the first level; its entry in UserData's level JSON holds score, hints, next and
     * get_bonus.
     */
    private static final String LEVEL = "2015_1_0";

    @Before
    public void setUp() throws Exception {
        newWorld();
    }

    /**
     * getJSONObject throws JSONException when the id is missing, so a level that was never stored
     * fails the test here.
     */
    private static JSONObject level(String id) throws Exception {
        return UserData.getInstance("level").getJson().getJSONObject(id);
    }

    /** Opens the first level's stage as a player would, from the level list. */
    private static ActivityController<PlayActivity> question(int stage) throws Exception {
        ActivityController<PlayActivity> controller = play();
        // Position 0 of the level list opens the first level, whose stage grid then takes the
        // stage index.
        pick(controller.get(), R.id.listview, 0);
        pick(controller.get(), R.id.gridview, stage);
        return controller;
    }

    /**
     * The view is looked up under the given root, so the same id can be read in a list row, the
     * fragment or a dialog.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void clickDialog(int id) throws Exception {
        // Clicks a view inside the latest dialog and then idles, so whatever the click posts has
        // run before the next check.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(id).performClick());
        idle();
    }

    @Test
    public void levelListShowsEveryLevelWithOnlyTheFirstOpen() throws Exception {
        PlayActivity play = play().get();
        ListView list = (ListView) play.findViewById(R.id.listview);

        assertEquals(3, list.getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Level 1", text(first, R.id.textview));
        assertEquals("0 %", text(first, R.id.textview_progress));
        assertEquals(View.GONE, first.findViewById(R.id.imageview_lock).getVisibility());
        View last = list.getAdapter().getView(2, null, list);
        assertEquals("Level 3", text(last, R.id.textview));
        assertEquals(View.VISIBLE, last.findViewById(R.id.imageview_lock).getVisibility());
        // Each level links to its successor through next, here 2015_1_1.
        assertEquals("2015_1_1", level(LEVEL).getJSONObject("next").getString("id"));
    }

    @Test
    public void stageGridMarksFinishedStagesAndSumsTheLevelScore() throws Exception {
        PlayActivity play = play().get();
        // Stage 3 is marked as scored before the level opens, so the grid reads it when it is
        // built.
        UserData.addToJSON("stage", LEVEL + "_3", new JSONObject().put("score", 100));
        pick(play, R.id.listview, 0);

        GridView grid = (GridView) play.findViewById(R.id.gridview);
        // A level has 20 stages, indexes 0 to 19.
        assertEquals(20, grid.getCount());
        assertTrue(((JSONObject) grid.getAdapter().getItem(3)).getBoolean("finish"));
        assertFalse(((JSONObject) grid.getAdapter().getItem(0)).getBoolean("finish"));
        // The level score is the sum of its stage scores: one finished stage of 100 gives 100.
        assertEquals("100", text(play.findViewById(R.id.framelayout), R.id.textview_score));
        assertEquals(100, level(LEVEL).getInt("score"));
    }

    @Test
    public void answeringRecordsTheStageAndScoresAndGoesOn() throws Exception {
        PlayActivity play = question(0).get();
        assertEquals("Ibu kota Korea Selatan?", text(play.findViewById(R.id.framelayout), R.id.textview));
        // Steps count from one, so stage index 0 shows 1 / 20.
        assertEquals("1 / 20", text(play.findViewById(R.id.framelayout), R.id.textview_step));

        sounds().clearPlayed();
        // An empty answer plays no beep, unlike the wrong answer below.
        answer(play, "");
        assertFalse(sounds().wasResourcePlayed(R.raw.beep00));
        Thread.sleep(510);
        ((EditText) play.findViewById(R.id.edittext)).setText("Busan");
        play.findViewById(R.id.button).performClick();
        // A wrong answer beeps, animates the answer box and stores no entry for the stage.
        assertTrue(sounds().wasResourcePlayed(R.raw.beep00));
        assertNotNull(play.findViewById(R.id.ansercontainer).getAnimation());
        assertFalse(UserData.getInstance("stage").getJson().has(LEVEL + "_0"));

        answer(play, "seoul");
        // A right answer scores 100 in four places: the stage, the level, the player's total and
        // the graph's scores.
        assertEquals(100, UserData.getInstance("stage").getJson().getJSONObject(LEVEL + "_0").getInt("score"));
        assertEquals(100, level(LEVEL).getInt("score"));
        assertEquals(100, UserData.getInt("score"));
        assertEquals(100, graph(ME + "/scores").getJSONArray("data").getJSONObject(0).getInt("score"));
        // The result dialog's score is read from the root view of its score text.
        assertEquals("100", text(ShadowDialog.getLatestDialog().findViewById(R.id.textview_score).getRootView(), R.id.textview_score));

        // Play in the result dialog moves on to the next stage, shown as 2 / 20.
        clickDialog(R.id.textview_play);
        assertEquals("2 / 20", text(play.findViewById(R.id.framelayout), R.id.textview_step));
    }

    @Test
    public void afterTheLastStageTheScreenGoesBack() throws Exception {
        // Index 19 is the last of the 20 stages.
        PlayActivity play = question(19).get();
        assertEquals("20 / 20", text(play.findViewById(R.id.framelayout), R.id.textview_step));
        answer(play, "taegukgi");
        clickDialog(R.id.textview_play);

        // With no stage after the last one, a toast shows and the stage grid is on screen again.
        assertEquals("Tidak ada level selanjutnya", ShadowToast.getTextOfLatestToast());
        assertNotNull(play.findViewById(R.id.gridview));
    }

    @Test
    public void hintShowsItsTextSpendsOneHintAndAsksFriends() throws Exception {
        PlayActivity play = question(0).get();
        View screen = play.findViewById(R.id.framelayout);
        // Five hint slots match the level's starting count of 5 hints, which one hint lowers to 4.
        assertEquals(5, ((LinearLayout) screen.findViewById(R.id.linearlayout_hint)).getChildCount());
        click(play, R.id.button_hint);

        assertEquals("Kota terbesar di Korea", text(screen, R.id.textview_hint));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.relativelayout_hint).getVisibility());
        assertEquals(4, level(LEVEL).getInt("hints"));
        // Using a hint also sends an iyaatebak:ask_answer action.
        assertTrue(actionTypes().contains("iyaatebak:ask_answer"));

        Thread.sleep(510);
        // A second hint on the same stage is refused with a toast and costs nothing, so hints
        // stays at 4.
        click(play, R.id.button_hint);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kamu sudah memakai"));
        assertEquals(4, level(LEVEL).getInt("hints"));
    }

    @Test
    public void hintRules() throws Exception {
        PlayActivity play = play().get();
        pick(play, R.id.listview, 0);
        // A stage without a hint shows the fallback text.
        pick(play, R.id.gridview, 1);
        click(play, R.id.button_hint);
        assertEquals("petunjuk", text(play.findViewById(R.id.framelayout), R.id.textview_hint));

        // With no hint left only the toast shows.
        play.onBackPressed();
        idle();
        // The level object, with hints now 0, is written back through addToJSON.
        UserData.addToJSON("level", LEVEL, level(LEVEL).put("hints", 0));
        pick(play, R.id.gridview, 2);
        click(play, R.id.button_hint);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kamu tidak memiliki"));
        assertEquals(View.GONE, play.findViewById(R.id.relativelayout_hint).getVisibility());

        // A finished question shows its answer and takes no hint.
        play.onBackPressed();
        idle();
        UserData.addToJSON("level", LEVEL, level(LEVEL).put("hints", 3));
        UserData.addToJSON("stage", LEVEL + "_4", new JSONObject().put("score", 100));
        // A second Back goes from the grid to the level list, so reopening the level rebuilds the
        // grid with stage 4 finished.
        play.onBackPressed();
        idle();
        pick(play, R.id.listview, 0);
        pick(play, R.id.gridview, 4);
        // A finished stage hides the answer input and shows its answer text instead.
        assertEquals(View.GONE, play.findViewById(R.id.ansercontainer).getVisibility());
        assertEquals("WON", text(play.findViewById(R.id.framelayout), R.id.textview_answer));
        click(play, R.id.button_hint);
        assertEquals("Kamu sudah menjawab pertanyaan ini", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void questionImageOpensAZoomableFullImage() throws Exception {
        PlayActivity play = question(0).get();
        click(play, R.id.imageview);
        Intent intent = shadowOf(play).getNextStartedActivity();
        // The intent names the question's image under the image extra.
        assertEquals("gambar1.png", intent.getStringExtra("image"));

        FullImageActivity full = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        idle();
        TouchImageView image = (TouchImageView) full.findViewById(R.id.touchimageview);
        // The full image is decoded 200 pixels wide.
        assertEquals(200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The fingers start 80 apart and end 400 apart, a fivefold spread; the view caps the zoom
        // at 4, and the check asks only for more than 1.5.
        pinch(image, 40, 200);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertTrue(values[Matrix.MSCALE_X] > 1.5f);
    }

    /**
     * Builds a two-finger pinch centred at x 160, y 200: both fingers go down at a half-span of
     * from, then move apart through the midpoint to a half-span of to.
     */
    private static void pinch(View view, float from, float to) {
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
        }
        // The second finger's down event carries its pointer index, 1, in the action's index bits,
        // as POINTER_DOWN needs.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        // Half-spans for each step; with from 40 and to 200 they are 40, 40, 120, 200 and 200.
        float[] spans = {from, from, (from + to) / 2, to, to};
        for (int step = 0; step < actions.length; step++) {
            coords[0].x = 160 - spans[step];
            coords[1].x = 160 + spans[step];
            coords[0].y = coords[1].y = 200;
            // The first event has one pointer and the rest have two; event times are 20 ms apart
            // from the same down time.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, actions[step], step == 0 ? 1 : 2,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void shareSendsTheStageImageScaledTo480High() throws Exception {
        PlayActivity play = question(1).get();
        answer(play, "korea");
        clickDialog(R.id.textview_share);

        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tebak K-Pop", shadowOf(share).getTitle().toString());
        ImageView image = (ImageView) ((LinearLayout) shadowOf(share).getView()).getChildAt(0);
        // A height of 480 with a width of 720 keeps a 3:2 width-to-height ratio.
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        assertEquals(720, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Sharing the result also sends an iyaatebak:finish_stage action.
        assertTrue(actionTypes().contains("iyaatebak:finish_stage"));
    }

    /**
     * Marks all 20 stages of the first level as scored before opening it, so the level is complete
     * on entry.
     */
    private ActivityController<PlayActivity> finishedLevel() throws Exception {
        ActivityController<PlayActivity> controller = play();
        for (int k = 0; k < 20; k++)
            UserData.addToJSON("stage", LEVEL + "_" + k, new JSONObject().put("score", 100));
        pick(controller.get(), R.id.listview, 0);
        return controller;
    }

    @Test
    public void finishingALevelGivesTheBonusOnce() throws Exception {
        ActivityController<PlayActivity> controller = finishedLevel();
        // Completing the level shows +500 in the dialog that opens with it.
        assertEquals("+500", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_score)).getText().toString());
        assertTrue(level(LEVEL).getBoolean("get_bonus"));
        // The level score is 20 stages times 100, which is 2000, while the player's total gets
        // only the 500 bonus, because these stages were written straight into UserData.
        assertEquals(2000, level(LEVEL).getInt("score"));
        assertEquals(500, UserData.getInt("score"));
        assertEquals(500, graph(ME + "/scores").getJSONArray("data").getJSONObject(0).getInt("score"));

        clickDialog(R.id.textview_play);
        assertEquals("Bonus Point !!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // After the dialogs are reset, a pause and resume must bring up no dialog, so the bonus is
        // granted only once.
        ShadowDialog.reset();
        controller.pause().resume();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bonusShareOpensTheGetBonusShareDialog() throws Exception {
        finishedLevel();
        clickDialog(R.id.textview_share);
        assertEquals("Bonus Point", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(actionTypes().contains("iyaatebak:get_bonus"));
    }

    @Test
    public void reachingTheNextPointUnlocksTheNextLevel() throws Exception {
        ActivityController<PlayActivity> controller = play();
        // A level score of 1000 is written in; the pause and resume below make the list read it
        // again.
        UserData.addToJSON("level", LEVEL, level(LEVEL).put("score", 1000));
        sounds().clearPlayed();
        controller.pause().resume();
        idle();

        // The unlocked level gets its own next link and starts with 5 hints.
        assertEquals("2014_1_0", level("2015_1_1").getJSONObject("next").getString("id"));
        assertEquals(5, level("2015_1_1").getInt("hints"));
        ListView list = (ListView) controller.get().findViewById(R.id.listview);
        assertTrue(((JSONObject) list.getAdapter().getItem(1)).getBoolean("is_open"));
        // The unlock dialog is recognised by its magicbutton view.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.magicbutton));
        assertTrue(sounds().wasResourcePlayed(R.raw.applause));
        assertTrue(actionTypes().contains("iyaatebak:finish_level"));
    }

    @Test
    public void inviteFromAStageAddsHints() throws Exception {
        PlayActivity play = play().get();
        // Hints start at 3 here, so one invite raises them to 4.
        UserData.addToJSON("level", LEVEL, level(LEVEL).put("hints", 3));
        pick(play, R.id.listview, 0);
        click(play, R.id.invitebutton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(4, level(LEVEL).getInt("hints"));
        // The invite cache, read as UTF-8, must hold 100002 after item 0 was picked.
        assertTrue(new String(FileUtils.getCacheData(play, FileUtils.CACHE_INVITE), "UTF-8").contains("100002"));
    }

    @Test
    public void leavingPlayPushesProgressAndCachesIt() throws Exception {
        ActivityController<PlayActivity> controller = question(0);
        answer(controller.get(), "seoul");
        // Pausing pushes the progress; idle lets the graph posts finish before they are read back.
        controller.pause();
        idle();

        JSONObject stage = graph("me/objects/iyaatebak:stage").getJSONArray("data").getJSONObject(0);
        // The graph's stage object keeps the stage map as a JSON string under data.json, so that
        // string is parsed again.
        assertTrue(new JSONObject(stage.getJSONObject("data").getString("json")).has(LEVEL + "_0"));
        JSONObject level = graph("me/objects/iyaatebak:level").getJSONArray("data").getJSONObject(0);
        assertEquals(100, new JSONObject(level.getJSONObject("data").getString("json")).getJSONObject(LEVEL).getInt("score"));
        // The progress cache key is GraphData_ followed by the user id.
        assertTrue(DBUtils.getHelperInstance().isCacheExist("GraphData_" + ME));
    }

    @Test
    public void logInAfterARestartStartsFromTheCache() throws Exception {
        ActivityController<PlayActivity> controller = question(0);
        answer(controller.get(), "seoul");
        controller.pause();
        idle();

        // After newProcess the log is cleared, so logged sees only what this start writes.
        newProcess();
        ShadowLog.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("Log out", ((TextView) main.findViewById(R.id.loginbutton)).getText().toString());
        assertEquals(100, UserData.getInt("score"));
        assertTrue(UserData.getInstance("stage").getJson().has(LEVEL + "_0"));
        // No get_game_score line means the scores came from the cache and were not read from the
        // graph again.
        assertFalse(logged("SplashFragment", "get_game_score"));
    }
}
