package ixdavel.com.publicreporter;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constant {

    /** The server's base address: the stand-in server of stubs/ listens here, on this machine. */
    public static final String url_main = "http://localhost:8765/";

    public static final String url_check_app_version = url_main + "check_app_version";
    public static final String url_get_post_feed = url_main + "get_post_feed";
    public static final String url_submit_like_confirm = url_main + "submit_like_confirm";
    public static final String url_login = url_main + "login";
    public static final String url_send_otp = url_main + "send_otp";
    public static final String url_create_account = url_main + "create_account";
    public static final String url_send_token_to_server = url_main + "send_token_to_server";
    public static final String url_add_post = url_main + "add_post";
    public static final String url_comments = url_main + "comments";

    public static void logDakhav(String message) {
        Log.d("PublicReporter", String.valueOf(message));
    }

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
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date_time));
        } catch (ParseException | NullPointerException e) {
            return date_time;
        }
    }
}
