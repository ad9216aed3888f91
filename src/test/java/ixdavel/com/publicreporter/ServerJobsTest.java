/*
 * Drives the screens end to end against a ReporterServer that is started in this JVM before each
 * test and stopped after it. Setup data goes straight to the endpoints through TestSupport.call,
 * addPost and the account helper, while the steps under test go through clicks on real activities.
 * Network work runs on AsyncTask threads, so each check that waits for a reply polls with await,
 * awaitDialog or started. awaitTasks, together with an idle main looper, is used where the end of
 * all background work matters. Row views are built directly through the list adapter rather than
 * read from the laid-out list.
 */
package ixdavel.com.publicreporter;

import static ixdavel.com.publicreporter.TestSupport.PNG;
import static ixdavel.com.publicreporter.TestSupport.addPost;
import static ixdavel.com.publicreporter.TestSupport.await;
import static ixdavel.com.publicreporter.TestSupport.awaitTasks;
import static ixdavel.com.publicreporter.TestSupport.call;
import static ixdavel.com.publicreporter.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.PicassoProvider;

import ixdavel.com.publicreporter.server.ReporterServer;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that talk to the server, against the stand-in server in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Reassigned when a test restarts the server, so stopServer stops whichever one is running at
     * that point.
     */
    private ReporterServer server;

    @Before
    public void startServer() throws Exception {
        // With 0 the feed opens normally in the other tests; outdatedVersionIsSentToForceUpdate
        // restarts with 2, and that number then appears as the required version.
        server = ReporterServer.start(0);
        // Robolectric creates no manifest providers: this is the host's part that gives Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** An account made as another user would, with the one-time code the server sent. */
    private JSONObject account(String full_name) throws Exception {
        String email_id = full_name.toLowerCase() + "@example.com";
        // The code must be requested first, because create_account is sent the code that
        // server.otps recorded for this email.
        call(Constant.url_send_otp, "email_id", email_id);
        // response_message is a JSON object in text form holding the new account, user_id
        // included, which signIn, addPost and call then take.
        return new JSONObject(call(Constant.url_create_account, "full_name", full_name, "password", "password1",
                "email_id", email_id, "otp", server.otps.get(email_id)).getString("response_message"));
    }

    private static MainActivity openFeed(int rows) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lvNewsList);
        // Waits until the adapter holds exactly rows entries; if the count passes the target
        // without ever equalling it, await gives up and the assert fails.
        assertTrue(await(() -> list.getAdapter().getCount() == rows));
        return main;
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.lvNewsList);
        // A null convertView makes the adapter build a fresh row view for the given position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity from) throws Exception {
        // The one-slot array lets the lambda keep what it polled; each poll consumes one start
        // from the queue, and polling stops at the first non-null one.
        Intent[] intent = new Intent[1];
        assertTrue(await(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null));
        return intent[0];
    }

    private static void awaitDialog(String message) throws Exception {
        // The awaited text is the assertion message, so a timeout names the dialog that never
        // came; String.valueOf covers a dialog that has no message.
        assertTrue(message, await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
    }

    @Test
    public void openingTheAppListsTheFirstPageNewestFirst() throws Exception {
        JSONObject asha = account("Asha");
        // The post without a picture is added second and must come first, since the feed lists the
        // newest post at the top.
        addPost(asha, "Bridge reopened", PNG);
        addPost(asha, "Market day moved", null);

        MainActivity main = openFeed(2);
        View newest = row(main, 0);
        assertEquals("Market day moved", text(newest, R.id.tv_headline));
        assertEquals("Pune", text(newest, R.id.tv_town));
        assertEquals("Genuinity: 0", text(newest, R.id.tv_genuinity));
        // Expects a two-digit day, a three-letter month, a four-digit year and a 12-hour time with
        // AM or PM, the form made by convertDateTimeToHumanreadable.
        assertTrue(text(newest, R.id.tv_date).matches("\\d\\d [A-Z][a-z]{2} \\d{4}, \\d\\d:\\d\\d [AP]M"));
        assertEquals(View.GONE, newest.findViewById(R.id.iv_image).getVisibility());
        ImageView picture = row(main, 1).findViewById(R.id.iv_image);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // Picasso loads the picture in the background, so the drawable is polled for instead of
        // checked at once.
        assertTrue(await(() -> picture.getDrawable() != null));
    }

    @Test
    public void outdatedVersionIsSentToForceUpdate() throws Exception {
        // The server from startServer is stopped before another one starts with 2.
        server.stop();
        server = ReporterServer.start(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = started(main);
        assertEquals(ForceUpdateActivity.class.getName(), intent.getComponent().getClassName());
        // The version check stores the base address under server_main_url.
        assertEquals(Constant.url_main, main.getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE).getString("server_main_url", ""));

        ForceUpdateActivity update = Robolectric.buildActivity(ForceUpdateActivity.class, intent).setup().get();
        assertEquals("This version of the app is outdated", text(update.getWindow().getDecorView(), R.id.tv_app_outdated));
        assertEquals("Please update the app to version 2 or newer.", text(update.getWindow().getDecorView(), R.id.tv_app_text));
        update.findViewById(R.id.tv_app_update_url).performClick();
        // The update link opens whatever update_url the version check put into the intent.
        assertEquals(intent.getStringExtra("update_url"), shadowOf(update).getNextStartedActivity().getDataString());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageAndRefreshReloads() throws Exception {
        JSONObject asha = account("Asha");
        // Twelve posts make two pages, one of 10 rows and one of 2.
        for (int i = 1; i <= 12; i++) {
            addPost(asha, "Post " + i, null);
        }
        MainActivity main = openFeed(10);
        ListView list = main.findViewById(R.id.lvNewsList);
        // Selecting row 9 brings the last row of the first page into view, which is what the
        // scroll listener looks at when the list comes to rest.
        list.setSelection(9);
        await(() -> list.getLastVisiblePosition() == 9);
        // AbsListView has no public getter for its scroll listener, so the field is read by
        // reflection.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        // The user comes to rest at the end twice while the next page is still loading.
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(await(() -> list.getAdapter().getCount() >= 12));
        awaitTasks();
        shadowOf(Looper.getMainLooper()).idle();
        // After all tasks and main-thread work have finished, the count must be exactly 12: the
        // second idle event during loading did not append page two again.
        assertEquals(12, list.getAdapter().getCount());
        // Every progress dialog shown by the loads must be closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        // The oldest post is last, at index 11.
        assertEquals("Post 1", text(row(main, 11), R.id.tv_headline));

        main.findViewById(R.id.iv_refresh).performClick();
        // Refresh drops the appended page and loads only the first ten again, with the newest post
        // on top.
        assertTrue(await(() -> list.getAdapter().getCount() == 10));
        assertEquals("Post 12", text(row(main, 0), R.id.tv_headline));
    }

    @Test
    public void readingAPostShowsItsFieldsAndNoPictureViewWithoutOne() throws Exception {
        addPost(account("Asha"), "Market day moved", null);
        MainActivity main = openFeed(1);
        ListView list = main.findViewById(R.id.lvNewsList);
        list.performItemClick(row(main, 0), 0, 0);
        Intent intent = started(main);

        ReadPostActivity read = Robolectric.buildActivity(ReadPostActivity.class, intent).setup().get();
        View screen = read.getWindow().getDecorView();
        assertEquals("Market day moved", text(screen, R.id.tv_post_title));
        // The description checked here is the one addPost wrote for this title.
        assertEquals("About Market day moved", text(screen, R.id.tv_post_description));
        // Labels stay even when a value is empty: a post with no video link shows Link: and a line
        // break with nothing after it.
        assertEquals("Link:\n", text(screen, R.id.tv_post_video_link));
        assertEquals("Town: Pune", text(screen, R.id.tv_town));
        assertEquals("Genuinity:\n0", text(screen, R.id.tv_genuinity));
        assertTrue(text(screen, R.id.tv_date).matches("Date: \\d\\d [A-Z][a-z]{2} \\d{4}, .*"));
        assertEquals(View.GONE, read.findViewById(R.id.iv_image_1).getVisibility());
        // The first line logged under the tag TEST must read "No fill.".
        assertEquals("No fill.", ShadowLog.getLogsForTag("TEST").get(0).msg);
        read.findViewById(R.id.btn_comments).performClick();
        Intent to_comments = started(read);
        assertEquals(CommentsActivity.class.getName(), to_comments.getComponent().getClassName());
        // The comments screen receives the post id as a string extra, here "1".
        assertEquals("1", to_comments.getStringExtra("post_id"));
    }

    @Test
    public void postPictureOpensFullScreenAndBackCloses() throws Exception {
        addPost(account("Asha"), "Bridge reopened", PNG);
        MainActivity main = openFeed(1);
        ((ListView) main.findViewById(R.id.lvNewsList)).performItemClick(row(main, 0), 0, 0);

        ReadPostActivity read = Robolectric.buildActivity(ReadPostActivity.class, started(main)).setup().get();
        ImageView picture = read.findViewById(R.id.iv_image_1);
        assertTrue(await(() -> picture.getDrawable() != null));
        picture.performClick();

        // started(read) returns the intent that the tap built, and the full-screen screen is built
        // from that intent.
        SeePostImageActivity see = Robolectric.buildActivity(SeePostImageActivity.class, started(read)).setup().get();
        ImageView full = see.findViewById(R.id.iv_chat_image);
        assertTrue(await(() -> full.getDrawable() != null));
        see.findViewById(R.id.iv_nav_drawer_back).performClick();
        assertTrue(see.isFinishing());
    }

    @Test
    public void commentsAreListedAndASignedInUserAddsOne() throws Exception {
        JSONObject asha = account("Asha");
        addPost(asha, "Bridge reopened", null);
        // Asha's comment is sent straight to the endpoint, so the list has one row before the
        // screen opens.
        call(Constant.url_comments, "post_id", "1", "user_id", asha.getString("user_id"), "comment", "Saw it myself");
        // Ravi is the signed-in user, so the comment sent below is shown under his name.
        signIn(account("Ravi"));
        MainActivity main = openFeed(1);
        row(main, 0).findViewById(R.id.tv_comments).performClick();
        Intent from_row = started(main);
        assertEquals("1", from_row.getStringExtra("post_id"));

        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, from_row).setup().get();
        ListView list = comments.findViewById(R.id.lvComments);
        // Waits for the first read, the one onCreate starts with an empty comment.
        assertTrue(await(() -> list.getAdapter().getCount() == 1));
        assertEquals("Asha:\nSaw it myself", list.getAdapter().getItem(0));
        ((EditText) comments.findViewById(R.id.ed_comment)).setText("Traffic is back");
        comments.findViewById(R.id.btn_send).performClick();
        assertTrue(await(() -> list.getAdapter().getCount() == 2));
        // The new comment comes after the existing one, and the text box has been emptied because
        // the send succeeded.
        assertEquals("Ravi:\nTraffic is back", list.getAdapter().getItem(1));
        assertEquals("", text(comments.getWindow().getDecorView(), R.id.ed_comment));
    }

    @Test
    public void commentsRefuseAnEmptyCommentAndSendSignedOutUsersToStart() throws Exception {
        addPost(account("Asha"), "Bridge reopened", null);
        // Nobody is signed in, so no full_name is stored.
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                new Intent().putExtra("post_id", "1")).setup().get();
        comments.findViewById(R.id.btn_send).performClick();
        // For this prompt the text is the dialog title and the message is empty.
        assertEquals("Please write a comment", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) comments.findViewById(R.id.ed_comment)).setText("Hello");
        comments.findViewById(R.id.btn_send).performClick();
        // With text but no stored name, send starts StartActivity instead of posting the comment.
        assertEquals(StartActivity.class.getName(), started(comments).getComponent().getClassName());
    }

    @Test
    public void likeAndConfirmFromARowShowAfterRefresh() throws Exception {
        addPost(account("Asha"), "Bridge reopened", null);
        signIn(account("Ravi"));
        MainActivity main = openFeed(1);
        ListView list = main.findViewById(R.id.lvNewsList);
        row(main, 0).findViewById(R.id.llLike).performClick();
        // awaitTasks lets the like finish before refresh reloads the feed.
        awaitTasks();
        main.findViewById(R.id.iv_refresh).performClick();
        assertTrue(await(() -> list.getAdapter().getCount() == 1));
        row(main, 0).findViewById(R.id.llConfirm).performClick();
        awaitTasks();
        main.findViewById(R.id.iv_refresh).performClick();
        assertTrue(await(() -> list.getAdapter().getCount() == 1));

        View shown = row(main, 0);
        // getCreatedFromResId tells which drawable resource each icon was built from.
        assertEquals(R.drawable.ic_liked, shadowOf(((ImageView) shown.findViewById(R.id.iv_like)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_confirmed, shadowOf(((ImageView) shown.findViewById(R.id.iv_confirm)).getDrawable()).getCreatedFromResId());
        // One like and one confirm by Ravi together give a genuinity of 1.
        assertEquals("Genuinity: 1", text(shown, R.id.tv_genuinity));
    }

    @Test
    public void aSignedOutLikeIsRefused() throws Exception {
        addPost(account("Asha"), "Bridge reopened", null);
        MainActivity main = openFeed(1);
        row(main, 0).findViewById(R.id.llLike).performClick();
        // Without sign-in, the like attempt ends in this dialog message.
        awaitDialog("Error in submitting data");
    }

    @Test
    public void signedInAddsAPostWithAPictureThatTopsTheFeed() throws Exception {
        signIn(account("Asha"));
        // The feed is empty before the post is added.
        MainActivity main = openFeed(0);
        main.findViewById(R.id.fab).performClick();
        AddPostActivity add = Robolectric.buildActivity(AddPostActivity.class, started(main)).setup().get();
        ((EditText) add.findViewById(R.id.ed_post_title)).setText("School roof repaired");
        ((EditText) add.findViewById(R.id.ed_post_description)).setText("Work finished before the rains");
        ((EditText) add.findViewById(R.id.ed_town)).setText("Satara");

        // With the permission granted, the tap opens the picker directly, with no permission
        // request.
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        add.findViewById(R.id.iv_post_image).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picture = Uri.parse("content://media/picture/1");
        // Registering the stream lets openInputStream in onActivityResult read the PNG bytes for
        // this URI.
        shadowOf(add.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(PNG));
        // Delivers the pick to onActivityResult with RESULT_OK, which fills image_1 before submit
        // is pressed.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        add.findViewById(R.id.btn_submit).performClick();
        // The screen finishes only when the reply's response_code is "0".
        assertTrue(await(add::isFinishing));

        // The feed does not reload by itself; the refresh click is what brings in the new post.
        main.findViewById(R.id.iv_refresh).performClick();
        ListView list = main.findViewById(R.id.lvNewsList);
        assertTrue(await(() -> list.getAdapter().getCount() == 1));
        View top = row(main, 0);
        assertEquals("School roof repaired", text(top, R.id.tv_headline));
        assertEquals("Satara", text(top, R.id.tv_town));
        ImageView image = top.findViewById(R.id.iv_image);
        assertTrue(await(() -> image.getDrawable() != null));
    }

    @Test
    public void loginWithTheRightPasswordSignsInAndAWrongOneShowsTheServersMessage() throws Exception {
        account("Asha");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_code)).setText("asha@example.com");
        ((EditText) login.findViewById(R.id.ed_password)).setText("password2");
        login.findViewById(R.id.btn_login).performClick();
        // The dialog shows the message text from the reply.
        awaitDialog("Wrong password");
        ((EditText) login.findViewById(R.id.ed_password)).setText("password1");
        login.findViewById(R.id.btn_login).performClick();
        // The right password leads to MainActivity.
        assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());

        // A new MainActivity greets Asha, which shows that the login stored her name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Hello, Asha", text(main.getWindow().getDecorView(), R.id.tv_person_name));
    }

    private static CreateAccountActivity fillAccountForm() throws Exception {
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.ed_full_name)).setText("Ravi");
        ((EditText) create.findViewById(R.id.ed_mobile_number)).setText("ravi@example.com");
        ((EditText) create.findViewById(R.id.ed_password)).setText("password1");
        ((CheckBox) create.findViewById(R.id.cbTermsAndConditions)).setChecked(true);
        // Send OTP is clicked with the terms ticked and every field filled, and the confirming
        // dialog is awaited before the form is returned.
        create.findViewById(R.id.btn_send_otp).performClick();
        awaitDialog("The OTP has been sent to ravi@example.com");
        return create;
    }

    /** The code that the user reads in the mail the server sent. */
    private void enterOtp(CreateAccountActivity create, int shift) {
        // The code is read from server.otps and parsed as a number so that shift can be added to
        // it; a shift of 1 gives a code one more than the one sent.
        int otp = Integer.parseInt(server.otps.get("ravi@example.com"));
        ((EditText) create.findViewById(R.id.ed_otp)).setText(String.valueOf(otp + shift));
        create.findViewById(R.id.btn_create_account).performClick();
    }

    @Test
    public void accountIsMadeWithTheRightOtpAndOnlyOncePerEmail() throws Exception {
        CreateAccountActivity create = fillAccountForm();
        // A code one more than the sent one must be refused.
        enterOtp(create, 1);
        awaitDialog("The OTP is not correct");
        // The exact code creates the account, opens MainActivity and stores the full name.
        enterOtp(create, 0);
        assertEquals(MainActivity.class.getName(), started(create).getComponent().getClassName());
        assertEquals("Ravi", create.getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE).getString("full_name", ""));

        // A second form with the same email gets its own code, but the account creation is
        // refused.
        CreateAccountActivity again = fillAccountForm();
        enterOtp(again, 0);
        awaitDialog("An account with this email id already exists");
    }

    @Test
    public void signedInPushTokenReachesTheServer() throws Exception {
        JSONObject asha = account("Asha");
        signIn(asha);
        // Starting MainActivity while signed in is what leads to the push token being sent.
        Robolectric.buildActivity(MainActivity.class).setup();
        // This is the token Firebase hands out in the test, and the server must record the same
        // value.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        String user_id = asha.getString("user_id");
        // The server keeps tokens by user id; the wait ends once Asha's entry equals the token.
        assertTrue(await(() -> token.equals(server.fcm_ids.get(user_id))));
    }
}
