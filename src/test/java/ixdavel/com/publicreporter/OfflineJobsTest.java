/*
 * Checks the behaviour of the screens that needs no reply from the server, under Robolectric:
 * moving between screens, the drawer and logout, store links, storing the push token, push
 * notifications, and the input checks of the login and account forms. A started screen is read
 * back from the shadow of the activity that started it. A dialog is read from the latest
 * AlertDialog that Robolectric recorded. Each test builds its own activities with
 * buildActivity(...).setup(), which takes them through create, start and resume.
 */
package ixdavel.com.publicreporter;

import static ixdavel.com.publicreporter.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The jobs that need no server. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

    /**
     * Takes the next started activity off the shadow's queue, so each call consumes one start and
     * successive calls check successive starts.
     */
    private static void assertStarted(Activity from, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Compares the title, which is where generateSimpleDialog puts the prompt text for input
     * errors.
     */
    private static void assertDialog(String title) {
        assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void termsOpenFromAccountCreationAndBackCloses() {
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        create.findViewById(R.id.tvTermsAndConditions).performClick();
        assertStarted(create, TermsAndConditionsActivity.class);

        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the phrase, ignoring case; exactly
        // one view must hold the terms sentence.
        terms.getWindow().getDecorView().findViewsWithText(found, "Post only news that you have seen", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        terms.findViewById(R.id.iv_nav_drawer_back).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void drawerVersionLabelsAndLogout() throws Exception {
        // Signing in with full_name Asha is what makes the greeting below read Hello, Asha.
        TestSupport.signIn(new JSONObject().put("user_id", "7").put("full_name", "Asha"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals("Hello, Asha", ((TextView) main.findViewById(R.id.tv_person_name)).getText().toString());
        // Both version labels must show the same text.
        assertEquals("App version 1.1.0", ((TextView) main.findViewById(R.id.tv_app_version)).getText().toString());
        assertEquals("App version 1.1.0", ((TextView) main.findViewById(R.id.tv_app_version1)).getText().toString());

        // Robolectric draws no frames: computeScroll does the frame's part of the drawer's slide.
        main.findViewById(R.id.iv_nav_drawer).performClick();
        assertTrue(await(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(Gravity.START); }));
        // With the drawer open, back only closes the drawer; the activity stays, as the
        // assertFalse below checks.
        main.onBackPressed();
        assertTrue(await(() -> { drawer.computeScroll(); return !drawer.isDrawerOpen(Gravity.START); }));
        assertFalse(main.isFinishing());

        TextView tv_logout = main.findViewById(R.id.tv_logout);
        assertEquals("Logout", tv_logout.getText().toString());
        tv_logout.performClick();
        // Logout empties the whole preferences file, not just the user keys.
        assertTrue(main.getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertStarted(main, StartActivity.class);
        assertTrue(main.isFinishing());

        // A fresh MainActivity with the emptied preferences shows Login in the same place; it
        // starts StartActivity but does not finish the feed.
        MainActivity signed_out = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView login = signed_out.findViewById(R.id.tv_logout);
        assertEquals("Login", login.getText().toString());
        login.performClick();
        assertStarted(signed_out, StartActivity.class);
        assertFalse(signed_out.isFinishing());
    }

    @Test
    public void storeLinksAndSignedOutScreensGoToStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_rate_us).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate us opens the https store address, while the link below uses the market: scheme.
        assertEquals("https://play.google.com/store/apps/details?id=ixdavel.com.publicreporter", rate.getDataString());
        main.findViewById(R.id.tv_GeanyChatApp).performClick();
        assertEquals("market://details?id=ixdavel.com.naturalchat", shadowOf(main).getNextStartedActivity().getDataString());
        // No preferences were written in this test, so the user is signed out, and both my posts
        // and the add button go to StartActivity.
        main.findViewById(R.id.tv_my_posts).performClick();
        assertStarted(main, StartActivity.class);
        main.findViewById(R.id.fab).performClick();
        assertStarted(main, StartActivity.class);
    }

    @Test
    public void newPushTokenIsSaved() {
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onNewToken("token-1");
        // The token is stored locally under fcm_id; this test checks only that stored value.
        assertEquals("token-1", service.getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE).getString("fcm_id", ""));
    }

    @Test
    public void pushMessageShowsNotificationThatOpensTheFeedAndPlaysTheTone() {
        // The device's part: a ring volume, and a media player that can play the tone.
        MediaPlayer[] player = new MediaPlayer[1];
        // MediaInfo(300, 0) gives any source a 300 ms tone that needs no preparation time, so the
        // player can reach the started state without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The one-slot array lets the lambda hand out the player that the service creates.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.getApplicationContext().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Bundle data = new Bundle();
        data.putString("title", "Flood");
        data.putString("text", "River crossed the danger mark");
        // The RemoteMessage built from a Bundle carries title and text as data fields, which
        // become the notification's title and text.
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Flood", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("River crossed the danger mark", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The tone counts as played once the captured player is in the started state.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
    }

    @Test
    public void startScreenLeadsToFormsThatRefuseMissingInput() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btn_login).performClick();
        assertStarted(start, LoginActivity.class);
        start.findViewById(R.id.btn_create_account).performClick();
        assertStarted(start, CreateAccountActivity.class);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_code)).setText("asha@example.com");
        // Only the email is filled in, so the empty password alone triggers this prompt.
        login.findViewById(R.id.btn_login).performClick();
        assertDialog("Please enter your email id and password");

        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.ed_full_name)).setText("Asha");
        // The terms check comes first: a name alone, with the box unticked, gets the terms prompt,
        // and only after ticking does the details prompt appear.
        create.findViewById(R.id.btn_create_account).performClick();
        assertDialog("Please agree to the terms and conditions");
        ((CheckBox) create.findViewById(R.id.cbTermsAndConditions)).setChecked(true);
        create.findViewById(R.id.btn_create_account).performClick();
        assertDialog("Please make sure all the details are correct");
    }
}
