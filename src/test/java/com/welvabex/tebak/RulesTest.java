/*
 * Robolectric tests of the game's rules and the logic under them: answer checking, how level
 * assets are ordered, unlocking the next level, hints earned by inviting friends, merging remote
 * user data with local data, the SQLite cache, stored preferences, and the Facebook data round
 * trip against the in-memory LocalGraph. Every test begins from newWorld(), which clears static
 * singletons and the Graph's maps, so no test sees state left by another. Most flow tests drive
 * real activities through TestSupport and call idle() after each step so request threads and the
 * main looper have finished before asserting.
 */
package com.welvabex.tebak;

import static com.welvabex.tebak.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.facebook.Session;
import com.welvabex.tebak.data.UserData;
import com.welvabex.tebak.database.DataBaseHelper;
import com.welvabex.tebak.utils.DBUtils;
import com.welvabex.tebak.utils.FacebookDataUtils;
import com.welvabex.tebak.utils.FileUtils;
import com.welvabex.tebak.utils.SessionUtils;
import com.welvabex.tebak.utils.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The Robolectric application, used for reading assets and opening the database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clearing static state and the LocalGraph maps here is what keeps logins, levels and
        // cached rows from leaking between tests.
        newWorld();
    }

    /**
     * optJSONObject returns null for an id that has no entry, which the unlock test relies on when
     * it asserts that a level was never opened.
     */
    private static JSONObject level(String id) throws Exception {
        return UserData.getInstance("level").getJson().optJSONObject(id);
    }

    /**
     * Builds one saved level: 5 hints, a score, and the level it leads to with the point it needs;
     * the unlock test treats 1000 as reached and 999 as below it.
     */
    private static JSONObject levelEntry(int score, String next) throws Exception {
        return new JSONObject().put("hints", 5).put("score", score)
                .put("next", new JSONObject().put("id", next).put("point", 1000));
    }

    /** A graph object response as the Graph gives it: {"data": [{"data": {"json": ...}}], "paging": {}}. */
    private static JSONObject graphData(JSONObject json) throws Exception {
        // The object's json is stored as a string under data.json, so the mapping code must parse
        // it a second time.
        JSONObject object = new JSONObject().put("id", "1").put("data", new JSONObject().put("json", json.toString()));
        return new JSONObject().put("data", new JSONArray().put(object)).put("paging", new JSONObject());
    }

    @Test
    public void checkAnswerIsRightAlmostOrWrong() {
        assertEquals(TextUtils.ANSWER_CORRECT, TextUtils.checkAnswer("IBU KOTA", "IBU KOTA"));
        // Matching only the first word gives almost-correct rather than incorrect.
        assertEquals(TextUtils.ANSWER_ALMOST_CORRECT, TextUtils.checkAnswer("IBU KOTA", "IBU"));
        // The comparison is case-sensitive, so the right words in lower case still count as wrong.
        assertEquals(TextUtils.ANSWER_INCORRECT, TextUtils.checkAnswer("IBU KOTA", "Ibu kota"));
        assertEquals(TextUtils.ANSWER_INCORRECT, TextUtils.checkAnswer("SEOUL", ""));
        // Empty words from extra spaces are skipped, and the next word is still compared.
        assertEquals(TextUtils.ANSWER_CORRECT, TextUtils.checkAnswer("IBU KOTA", " IBU KOTA"));
        // The first word matches, the empty word from the double space is skipped, and SEOUL then
        // differs from KOTA, so the result is almost-correct.
        assertEquals(TextUtils.ANSWER_ALMOST_CORRECT, TextUtils.checkAnswer("IBU KOTA", "IBU  SEOUL"));
    }

    @Test
    public void levelFilesAndIdsAreSorted() {
        // Year folders come newest first, the reverse of plain string order.
        assertEquals(Arrays.asList("2015_1", "2014_1"), FileUtils.getAssetFiles(context, "json"));
        assertEquals(Arrays.asList("2015_1_0", "2015_1_1"), FileUtils.getLevelIds(context, "json/2015_1"));
        List<String> stages = FileUtils.getStageIds(context, "json/2015_1");
        assertEquals(40, stages.size());
        // The last part is compared as a number: 2 comes before 10, whereas string order would put
        // "10" first.
        assertTrue(stages.indexOf("2015_1_0_2") < stages.indexOf("2015_1_0_10"));
        // A missing file gives empty lists.
        assertTrue(FileUtils.getLevelIds(context, "json/2013_1").isEmpty());
        assertTrue(FileUtils.getStageIds(context, "json/2013_1").isEmpty());
        List<String> files = Arrays.asList("3_a", "10_b", "7_c");
        Collections.sort(files, new FileUtils.JSONFileSorter(FileUtils.JSONFileSorter.SORT_FILE));
        // SORT_FILE orders by the leading number, largest first: 10, 7, 3.
        assertEquals(Arrays.asList("10_b", "7_c", "3_a"), files);
    }

    @Test
    public void unlockFollowsTheCurrentLevelsNext() throws Exception {
        ActivityController<PlayActivity> play = play();
        // An id that comes before the last in its file opens with the next id of that file.
        UserData.addToJSON("level", "2015_1_7", levelEntry(1000, "2015_1_0"));
        UserData.addToJSON("level", "2015_1_0", levelEntry(300, "2015_1_1"));
        // Pausing and resuming makes PlayActivity check unlocks again against the data just
        // written.
        play.pause().resume();
        idle();
        // 2015_1_7 is the current level (7 is the largest last part) and has reached its 1000
        // point, so its next, 2015_1_0, is written afresh with score 0, replacing the saved score
        // of 300.
        assertEquals(0, level("2015_1_0").getInt("score"));
        assertEquals("2015_1_1", level("2015_1_0").getJSONObject("next").getString("id"));

        // The current level of a year is the one with the largest last part: 2015_1_8 is below
        // its point, so nothing opens although 2015_1_7 has reached its own.
        UserData.addToJSON("level", "2015_1_8", levelEntry(999, "2014_1_0"));
        play.pause().resume();
        idle();
        assertNull(level("2014_1_0"));

        // The last id of a file opens the first of the next file; the last of all opens none.
        UserData.addToJSON("level", "2015_1_8", levelEntry(1000, "2014_1_0"));
        play.pause().resume();
        idle();
        // At 1000 the current level 2015_1_8 has reached its point, so 2014_1_0 is now created.
        assertNotNull(level("2014_1_0"));
        assertFalse(level("2014_1_0").has("next"));
    }

    @Test
    public void invitedFriendsAddHintsOncePerDayUpToFive() throws Exception {
        // Each invite adds one hint per friend, at most one per friend per day, and never above 5
        // hints.
        PlayActivity play = play().get();
        long now = System.currentTimeMillis();
        FileUtils.putToCache(play, FileUtils.CACHE_INVITE, new JSONObject()
                .put("100002", now).put("100003", now - 24L * 60 * 60 * 1000).toString().getBytes("UTF-8"));
        UserData.addToJSON("level", "2015_1_0", level("2015_1_0").put("hints", 1));
        // Opens the first row of the level list; the hints asserted below are those of 2015_1_0.
        pick(play, R.id.listview, 0);

        // Same day: nothing; an earlier day and a new friend: one each.
        inviteAll(play);
        // 1 hint + 0 for 100002 + 1 for 100003 + 1 for the third, never-invited friend = 3.
        assertEquals(3, level("2015_1_0").getInt("hints"));
        // All of them were invited today now.
        inviteAll(play);
        assertEquals(3, level("2015_1_0").getInt("hints"));

        FileUtils.putToCache(play, FileUtils.CACHE_INVITE, "{}".getBytes("UTF-8"));
        inviteAll(play);
        // With the invite record emptied all three friends count again: 3 + 3 would be 6, but the
        // total stops at 5.
        assertEquals(5, level("2015_1_0").getInt("hints"));
    }

    private static void inviteAll(PlayActivity play) throws Exception {
        // Waits past the half-second guard on repeated clicks, which would otherwise swallow the
        // second invite.
        Thread.sleep(510);
        click(play, R.id.invitebutton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the first three friends in the dialog list.
        for (int i = 0; i < 3; i++)
            shadowOf(dialog).clickOnItem(i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void mappingKeepsTheBiggerLocalCopyElseTakesTheRemote() throws Exception {
        // Starts with an empty store, so the first remote copy has nothing local to compete with.
        UserData.initilize();
        assertTrue(UserData.mapDataToInstance("level", graphData(new JSONObject().put("a", 1).put("b", 2))));
        // The remote copy has 1 key against 2 held locally, so it is refused and the local copy
        // stays.
        assertFalse(UserData.mapDataToInstance("level", graphData(new JSONObject().put("c", 1))));
        assertEquals(2, UserData.getInstance("level").getJson().length());
        // Remote and local both have 2 keys; on a tie the remote copy is taken.
        assertTrue(UserData.mapDataToInstance("level", graphData(new JSONObject().put("c", 1).put("d", 2))));
        assertTrue(UserData.getInstance("level").getJson().has("c"));
        // A response whose data array is empty maps nothing and creates no "stage" instance.
        assertFalse(UserData.mapDataToInstance("stage", new JSONObject().put("data", new JSONArray())));
        assertFalse(UserData.has("stage"));
    }

    @Test
    public void cacheRowsArePutUpdatedReadAndDeleted() {
        DataBaseHelper db = new DataBaseHelper(context);
        assertFalse(db.isCacheExist("k"));
        assertNull(db.openCache("k"));
        db.putCache("k", "{\"v\":1}");
        // A second put for an existing key does not overwrite it; only updateCache replaces the
        // value.
        db.putCache("k", "{\"v\":2}");
        assertEquals(1, db.openCache("k").optInt("v"));
        db.updateCache("k", "{\"v\":3}");
        assertEquals(3, db.openCache("k").optInt("v"));
        db.updateCache("k", "not json");
        assertTrue(db.isCacheExist("k"));
        // The row still exists, but text that is not JSON opens as null.
        assertNull(db.openCache("k"));
        db.deleteAllData();
        assertFalse(db.isCacheExist("k"));
        // An upgrade starts the table afresh.
        db.putCache("k", "{}");
        // Upgrading from version 1 to 2 drops the stored rows.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertFalse(db.isCacheExist("k"));
    }

    @Test
    public void sessionValuesSurviveANewSessionManager() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        SessionUtils.putPreference("FBName", "Budi");
        SessionUtils.putPreference("LoggedInFB", true);
        SessionUtils.putPreference("level", 3);
        SessionUtils.putPreference("FBExpiredTime", 42L);
        // Clearing SessionUtils's static session means the reads below must come from stored
        // preferences, not from memory.
        newProcess();
        assertEquals("Budi", SessionUtils.getString("FBName"));
        assertTrue(SessionUtils.isFBLoggedIn());
        assertEquals(3, SessionUtils.getInt("level"));
        assertEquals(42L, SessionUtils.getLong("FBExpiredTime"));
        // A key that was never put reads as null.
        assertNull(SessionUtils.getString("FBId"));
    }

    @Test
    public void selfRenderedResponsesStoreCacheMapAndPushBack() throws Exception {
        login();
        // The cache key is a fixed prefix followed by the logged-in account's id.
        String cacheId = "GraphLevelData_" + ME;
        // Emptying the cache first means the row checked below can only come from this fetch.
        DBUtils.getHelperInstance().deleteAllData();
        // Adding a key makes the local level copy larger than the Graph's, so the fetch keeps the
        // local copy and pushes it back.
        UserData.addToJSON("level", "x", new JSONObject());

        // A bigger local copy is kept and pushed back to the Graph; the answer is cached.
        FacebookDataUtils.getLevel();
        idle();
        assertTrue(DBUtils.getHelperInstance().isCacheExist(cacheId));
        assertTrue(UserData.getInstance("level").getJson().has("x"));
        // Reads the level objects back from LocalGraph with the active session.
        JSONObject remote = graph("me/objects/iyaatebak:level").getJSONArray("data").getJSONObject(0);
        assertTrue(new JSONObject(remote.getJSONObject("data").getString("json")).has("x"));

        // An update's answer holds no id, so the local copy stays as it was.
        FacebookDataUtils.updateLevel();
        idle();
        assertTrue(UserData.getInstance("level").getJson().has("x"));

        // A create makes a new object, then the fetch after it takes the first object's id.
        String firstId = SessionUtils.getString("FBLevelId");
        FacebookDataUtils.createLevel();
        idle();
        assertEquals(2, graph("me/objects/iyaatebak:level").getJSONArray("data").length());
        // The create added a second object, but the fetch after it stores the id of the first, so
        // FBLevelId is unchanged.
        assertEquals(firstId, SessionUtils.getString("FBLevelId"));

        // An error is only logged.
        Session.getActiveSession().closeAndClearTokenInformation();
        idle();
        FacebookDataUtils.getStage();
        idle();
        // The request error's message starts with "(#190)", and that message is logged under the
        // FacebookDataUtils tag.
        assertTrue(logged("FacebookDataUtils", "(#190)"));
    }
}
