/*
 * Drives the main screens under Robolectric, with newWorld run before each test: splash timing and
 * sizes, Facebook log-in and log-out, the expiry warning, invites, the score list, settings and
 * analytics. Each test works the views with clicks and idles the main looper, then checks the
 * views, the SessionUtils preferences, UserData, the DBUtils cache, the graph and the log.
 */
package com.welvabex.tebak;

import static com.welvabex.tebak.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.welvabex.tebak.data.UserData;
import com.welvabex.tebak.fragment.HomeFragment;
import com.welvabex.tebak.utils.DBUtils;
import com.welvabex.tebak.utils.SessionUtils;
import com.welvabex.tebak.utils.SoundUtils;
import com.welvabex.tebak.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    @Before
    public void setUp() throws Exception {
        newWorld();
    }

    @Test
    public void splashFadesInLogoThenTextThenOpensMain() throws Exception {
        // Only create runs at first, so the text can be checked while still invisible, before
        // start and resume begin the fade-ins.
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).create();
        SplashScreenActivity splash = controller.get();
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splashText).getVisibility());
        // The logo is a quarter of the screen high, the text as wide as the logo.
        Drawable logo = ((ImageView) splash.findViewById(R.id.splashLogo)).getDrawable();
        // Integer division: on a screen 800 pixels high the logo is 200 high.
        assertEquals(Utils.getScreenHeight(splash) / 4, logo.getIntrinsicHeight());
        assertEquals(logo.getIntrinsicWidth(), ((ImageView) splash.findViewById(R.id.splashText)).getDrawable().getIntrinsicWidth());
        // The screen is brought up, then idle runs only what is already due; the asserts below
        // show that this covers the sound and the text fade but not the 2.5 second wait.
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(sounds().wasResourcePlayed(R.raw.iyaa));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashText).getVisibility());
        assertTrue(splash.findViewById(R.id.splashText).getAnimation().hasEnded());
        // The finished splash stays for 2.5 seconds while the main thread goes on.
        assertFalse(splash.isFinishing());
        // idleFor moves the looper clock forward 2500 ms and runs whatever falls due, here the
        // finish and the start of MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(splash.isFinishing());
        // The started intent is checked by its component's class name.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInStoresSessionAndLoadsUserData() throws Exception {
        // setup then idle leaves MainActivity on the logged-out screen, where the play button is
        // gone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.playbutton).getVisibility());
        // A profile request that fails, as the session closed while it waited, is only logged.
        assertTrue(main.findViewById(R.id.loginbutton).performClick());
        // The close is posted rather than run directly, so it happens inside the idle below, after
        // the click has begun the log-in.
        new Handler(Looper.getMainLooper()).post(() -> Session.getActiveSession().closeAndClearTokenInformation());
        idle();
        assertTrue(logged("SplashFragment", "userDataRequest error"));
        assertNull(SessionUtils.getString("FBId"));
        // A second click logs in again, this time letting the profile request complete.
        click(main, R.id.loginbutton);

        assertEquals("Log out", ((TextView) main.findViewById(R.id.loginbutton)).getText().toString());
        assertEquals(ME, SessionUtils.getString("FBId"));
        assertEquals("Budi Santoso", SessionUtils.getString("FBName"));
        assertNotNull(SessionUtils.getString("FBToken"));
        // The expiry is kept in milliseconds, so after log-in it must lie ahead of
        // System.currentTimeMillis.
        assertTrue(SessionUtils.getLong("FBExpiredTime") > System.currentTimeMillis());
        assertTrue(SessionUtils.isFBLoggedIn());
        // Log-in also gets publish_actions, read from the active session's permissions.
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        assertEquals(0, UserData.getInt("score"));
        // Level and stage objects are created on a first log-in and cached.
        assertEquals("{}", UserData.getInstance("level").getJson().toString());
        // The stored FBStageId must equal the id of the first stage object the graph returns for
        // me.
        assertEquals(SessionUtils.getString("FBStageId"), graph("me/objects/iyaatebak:stage").getJSONArray("data").getJSONObject(0).getString("id"));
        // The level cache key is GraphLevelData_ followed by the same id that was stored as FBId
        // above.
        assertTrue(DBUtils.getHelperInstance().isCacheExist("GraphLevelData_" + ME));
        assertEquals(View.VISIBLE, main.findViewById(R.id.playbutton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.invitebutton).getVisibility());
    }

    @Test
    public void logOutClearsAllLocalData() throws Exception {
        MainActivity main = login();
        // After login the same button reads Log out, so this click logs out.
        click(main, R.id.loginbutton);

        assertFalse(Session.getActiveSession().isOpened());
        assertNull(SessionUtils.getString("FBId"));
        assertFalse(SessionUtils.isFBLoggedIn());
        // Log-out also drops the level cache and the score in UserData, not only the session
        // preferences.
        assertFalse(DBUtils.getHelperInstance().isCacheExist("GraphLevelData_" + ME));
        assertFalse(UserData.has("score"));
        assertEquals(View.GONE, main.findViewById(R.id.playbutton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.invitebutton).getVisibility());
    }

    @Test
    public void expiryWarningOnTheDayBeforeLogsOut() throws Exception {
        login();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The expiry is set to this time tomorrow, one day ahead, before a fresh MainActivity
        // reads it.
        SessionUtils.putPreference("FBExpiredTime", tomorrow.getTimeInMillis());
        // A new MainActivity is built so that its startup reads the changed expiry.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The warning is only asked for within the same month.
        if (tomorrow.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            // On a month's last day tomorrow falls in the next month, so no dialog is expected and
            // the test ends early.
            assertNull(dialog);
            return;
        }
        assertEquals("Peringatan", shadowOf(dialog).getTitle().toString());
        // The warning's neutral button logs out, as the log-in state and the button text below
        // show.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(SessionUtils.isFBLoggedIn());
        assertEquals(View.GONE, controller.get().findViewById(R.id.playbutton).getVisibility());
        assertEquals("Log in", ((TextView) controller.get().findViewById(R.id.loginbutton)).getText().toString());
    }

    @Test
    public void inviteFromMainSendsRequestsToPickedFriends() throws Exception {
        MainActivity main = login();
        click(main, R.id.invitebutton);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Three friends are listed; clickOnItem(1) picks the second one, and the positive button
        // sends the request.
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The send is confirmed by a SplashFragment log line that carries to[0]=100003.
        assertTrue(logged("SplashFragment", "to[0]=100003"));
    }

    @Test
    public void homeListsScoresHighestFirstAndStoresOwnScore() throws Exception {
        MainActivity main = login();
        Bundle score = new Bundle();
        score.putInt("score", 900);
        // executeAndWait posts a score of 900 to the graph synchronously, before the play button
        // opens the score list.
        new Request(Session.getActiveSession(), ME + "/scores", score, HttpMethod.POST).executeAndWait();
        click(main, R.id.playbutton);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof HomeFragment);
        ListView list = (ListView) main.findViewById(R.id.listview);
        // Header rows are subtracted, so only the three score rows count.
        assertEquals(3, list.getCount() - list.getHeaderViewsCount());
        // The position is the header count plus one, the second score row, where the player's 900
        // must appear.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertEquals("Budi Santoso", ((TextView) row.findViewById(R.id.textviewname)).getText().toString());
        assertEquals("900", ((TextView) row.findViewById(R.id.textviewscore)).getText().toString());
        // Opening the list also stores the player's own graph score in UserData.
        assertEquals(900, UserData.getInt("score"));
    }

    @Test
    public void settingsShowVersionAndConnectionAndSwitchSoundEffects() throws Exception {
        MainActivity main = login();
        click(main, R.id.playbutton);
        click(main, R.id.settingbutton);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // SettingActivity is built from the intent the settings button started, so the intent's
        // extras reach it.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();

        assertEquals("1.0", settings.getPreferenceScreen().findPreference("prefVersion").getSummary());
        assertEquals("connected", settings.getPreferenceScreen().findPreference("prefFB").getSummary());
        ((CheckBoxPreference) settings.getPreferenceScreen().findPreference("prefSFX")).setChecked(false);
        // Sounds played so far are cleared, so only the click below is checked.
        sounds().clearPlayed();
        // With the prefSFX box unchecked, playing the click effect must leave buble02 unplayed.
        SoundUtils.playEffect(SoundUtils.SOUNDID_CLICK);
        assertFalse(sounds().wasResourcePlayed(R.raw.buble02));
    }

    @Test
    public void analyticsSendAViewPerScreenAndAnEventPerClick() throws Exception {
        MainActivity main = login();
        click(main, R.id.playbutton);
        // Each screen view appears in the GAv4 log under its &cd= name, which is what
        // getScreenName returns, as MainActivity's TAG shows.
        assertTrue(logged("GAv4", "&cd=MainActivity"));
        assertTrue(logged("GAv4", "&cd=SplashFragment"));
        assertTrue(logged("GAv4", "&cd=HomeFragment"));
        // An &el= entry for Masuk marks the click event.
        assertTrue(logged("GAv4", "&el=Masuk"));
    }
}
