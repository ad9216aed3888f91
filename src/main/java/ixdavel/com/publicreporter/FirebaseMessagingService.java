/*
 * Receives Firebase Cloud Messaging data messages and shows each one as a high-importance
 * notification that opens MainActivity, then plays a bundled tone and wakes the screen if it is
 * off. onMessageReceived pulls the title, image_url and text keys out of the data map and hands
 * them to addNotification. addNotification creates the channel and its group on Android O and
 * later, posts the notification, then calls playNotificationSound. onNewToken saves each new
 * registration token under fcm_id in the majhe_prefs file.
 */
package ixdavel.com.publicreporter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private SharedPreferences prefs;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        prefs  = getSharedPreferences("majhe_prefs", MODE_PRIVATE);
        Constant.logDakhav(remoteMessage.getData().get("notification_message_type"));
        // Missing data keys arrive as null; a null title is replaced below by the app name plus "
        // new post ".
        addNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("image_url"), remoteMessage.getData().get("text"));
    }


    public void addNotification(String notification_title, String notification_picture_url, String notification_text) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);
        // The intent and request code are the same every time, so every notification opens
        // MainActivity through an equal PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // Channels exist only from Android O; the channel id matches the one given to the builder
        // below. The channel sound is null, so on those versions the tone comes only from
        // playNotificationSound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("PublicReporter", "My Notifications", importance);
            notificationChannel.setDescription("Sample Channel description");
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // Pattern values are milliseconds: start at once, vibrate 1000, pause 500, vibrate
            // 1000.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);

            NotificationChannelGroup group = new NotificationChannelGroup("PublicReporter", "Some Group");
            mNotificationManager.createNotificationChannelGroup(group);

            // Add the notification channel to the notification manager
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "PublicReporter");
        mBuilder.setAutoCancel(true)
                .setChannelId("PublicReporter")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.app_icon)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSound(null)
                .setContentIntent(contentIntent)
                .setContentTitle(notification_title != null ? notification_title : getString(R.string.app_name) + " new post ")
                .setTicker(getString(R.string.app_name) + " new post ")
                .setContentText(notification_text)
                .setContentInfo(notification_text);
        // The id is random in 0 to 999, so each message usually gets its own entry, but a repeated
        // id replaces the earlier notification.
        mNotificationManager.notify(new Random().nextInt(1000), mBuilder.build());
        playNotificationSound();
    }


    public void playNotificationSound(){
        try{
            Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"+ FirebaseApp.getInstance().getApplicationContext().getPackageName() +"/raw/notification_tone");
            Ringtone r = RingtoneManager.getRingtone(FirebaseApp.getInstance().getApplicationContext(), alarmSound);
            r.play();


            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

            boolean isScreenOn = false;
            // isInteractive exists from API 20; older devices use isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isScreenOn = pm.isInteractive();
            } else {
                isScreenOn = pm.isScreenOn();
            }
            if(!isScreenOn){
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and the timed acquire
                // releases itself, so no release call is needed.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
                wl.acquire(15000); // 15 seconds
            }

        } catch (Exception e){
            // Any failure, such as a missing tone resource, is printed and swallowed, so the
            // notification already posted stays.
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        SharedPreferences.Editor editor = getSharedPreferences("majhe_prefs", MODE_PRIVATE).edit();
        editor.putString("fcm_id", s);
        editor.apply();
    }
}
