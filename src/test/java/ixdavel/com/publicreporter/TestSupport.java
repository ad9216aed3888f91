/*
 * Helpers for Robolectric tests that drive the app against a running server. await and awaitTasks
 * let a test wait for background work to finish. call sends form-encoded POSTs to the server and
 * returns its JSON reply; addPost builds on it to publish a post for a given user. signIn writes a
 * user's user_id and full_name into the "majhe_prefs" shared preferences. Users are passed as
 * JSONObjects that carry user_id and full_name.
 */
package ixdavel.com.publicreporter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;


import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Waiting on the app's AsyncTasks, and making posts on the stand-in server as another user would. */
class TestSupport {
    /** A 1x1 red PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    /**
     * Polls for at most 10 seconds of real time, and returns false on timeout instead of throwing,
     * so the caller must assert the result.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Advances the main looper by 100 ms, so results that background work posted to the
            // main thread get handled before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            // Gives real background threads time to progress between rounds.
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits until the app's AsyncTasks queued so far have run, as a user who waits before the next tap. */
    static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in queue order, so the countdown runs only
        // after every task queued before it; results those tasks post to the main looper may still
        // be pending.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The outcome of the wait is ignored, so after 10 seconds this returns silently.
        done.await(10, TimeUnit.SECONDS);
    }

    static JSONObject call(String url, String... keys_and_values) throws Exception {
        Uri.Builder builder = new Uri.Builder();
        // Arguments are read in key/value pairs; an odd count throws on i + 1. Example: call(url,
        // "offset", "0") sends "offset=0".
        for (int i = 0; i < keys_and_values.length; i += 2) {
            builder.appendQueryParameter(keys_and_values[i], keys_and_values[i + 1]);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes the request a POST carrying the encoded query as its body.
        conn.setDoOutput(true);
        conn.getOutputStream().write(builder.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    static void addPost(JSONObject user, String post_title, byte[] image) throws Exception {
        // An empty image_1 string means the post has no picture.
        call(Constant.url_add_post, "user_id", user.getString("user_id"), "post_title", post_title,
                "post_description", "About " + post_title, "news_video_link", "", "town", "Pune", "pincode", "411001",
                "image_1", image == null ? "" : Base64.getEncoder().encodeToString(image));
    }

    static void signIn(JSONObject user) throws Exception {
        // commit writes synchronously, so the values are stored before the test's next step.
        RuntimeEnvironment.getApplication().getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE).edit()
                .putString("user_id", user.getString("user_id")).putString("full_name", user.getString("full_name")).commit();
    }
}
