/*
 * Holds the server addresses and small helpers shared by the screens: a blocking form POST that
 * returns the reply body, a debug log, a touch hit test, a one-button dialog and a date
 * reformatter. Each endpoint is url_main plus a path, so changing url_main moves all of them
 * together. postForm does network I/O, which Android refuses on the main thread, so it runs from
 * the background step of the screens' AsyncTasks.
 */
package ixdavel.com.publicreporter;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constant {

    /** The server's base address: the stand-in server of stubs/ listens here, on this machine. */
    public static final String url_main = "http://localhost:8765/";

    /**
     * These endpoint constants are fixed when the class loads, built from url_main and a path.
     */
    public static final String url_check_app_version = url_main + "check_app_version";
    public static final String url_get_post_feed = url_main + "get_post_feed";
    public static final String url_submit_like_confirm = url_main + "submit_like_confirm";
    public static final String url_login = url_main + "login";
    public static final String url_send_otp = url_main + "send_otp";
    public static final String url_create_account = url_main + "create_account";
    public static final String url_send_token_to_server = url_main + "send_token_to_server";
    public static final String url_add_post = url_main + "add_post";
    public static final String url_comments = url_main + "comments";

    /** POSTs the form-encoded query to url, as every screen does, and returns the reply's body. */
    public static String postForm(String url, String query) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        // Both limits are 60000 ms; a server that does not connect or answer within a minute ends
        // in a SocketTimeoutException, which reaches the caller as an IOException.
        conn.setReadTimeout(60000);
        conn.setConnectTimeout(60000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // The body is written as UTF-8, and closing the writer completes the request body before
        // the reply is read.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
        writer.write(query);
        writer.close();
        StringBuilder sb = new StringBuilder();
        // For error statuses (400 and above), getInputStream throws an IOException, so such
        // replies reach the caller as a failure rather than as a body.
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;
        // readLine strips line breaks and they are not put back, so a two-line reply comes back
        // joined into one string.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    public static void logDakhav(String message) {
        // String.valueOf turns a null message into the text "null" before it is logged.
        Log.d("PublicReporter", String.valueOf(message));
    }

    /** Whether the touch event lies within the bounds of the view it was delivered to. */
    public static boolean isTouchInside(View v, MotionEvent event) {
        // Coordinates are relative to the view; the right and bottom edges are excluded, so for a
        // view 100 px wide, x = 99.5 is inside and x = 100 is outside.
        return event.getX() >= 0 && event.getX() < v.getWidth() && event.getY() >= 0 && event.getY() < v.getHeight();
    }

    /**
     * The dialog has a single OK button that only closes it; callers pass "" as the message when
     * the title alone says enough.
     */
    public static void generateSimpleDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /** "yyyy-MM-dd HH:mm:ss" from the server becomes e.g. "17 Dec 2026, 10:05 PM"; anything else is returned as given. */
    public static String convertDateTimeToHumanreadable(String date_time) {
        try {
            // A fresh formatter is made on each call, so no SimpleDateFormat instance is shared
            // between threads.
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date_time));
        } catch (ParseException | NullPointerException e) {
            return date_time;
        }
    }
}
