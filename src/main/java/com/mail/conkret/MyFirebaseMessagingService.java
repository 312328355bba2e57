/*
 * Handles Firebase Cloud Messaging callbacks for token refreshes and data messages. onNewToken
 * stores the new token in the default shared preferences. When an earlier token existed, it
 * reports the old and new tokens over HTTP; if that request fails, the old token is kept under
 * "old_token". onMessageReceived reads title, body and badge from the payload and passes them to
 * sendNotification. sendNotification either clears everything when the badge is 0, or appends the
 * message to stored lines NOTI_1..NOTI_n and shows one inbox-style notification that lists them.
 * The "MESSAGES" counter and the NOTI_ keys carry this state from one message to the next.
 */
package com.mail.conkret;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
        
    private static final String TAG = "FCM";


    /**
     * Reads the token-report response line by line until readLine returns null, then closes the
     * stream, so the request runs to completion.
     */
    private void readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1000);
        for (String line = reader.readLine(); line != null; line = reader.readLine()) sb.append(line);
        in.close();

    }
    @Override
    public void onNewToken(String token) {
 
        super.onNewToken(token);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        // The old token is read before it is overwritten; one whose change could not be reported
        // yet is kept as "old_token". An empty string means no token was stored before.
        String old_token = sharedPreferences.getString("old_token", sharedPreferences.getString("registration_id", ""));    
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Writing "registered" as true is what Prefs checks to decide which notification options
        // to offer.
        editor.putString("registration_id", token);
        editor.putBoolean("registered", true);
        editor.apply();
        Log.e("NEW_TOKEN", token);

        // The report is skipped only when neither "old_token" nor "registration_id" held a value.
        if ( !Objects.equals(old_token, "") ) {
            URL u = null;
            try {
                // Both tokens go in the query: O is the old token, N is the new one, and ";"
                // separates them.
                u = new URL("https://tokens.provider.example/perl/token.pl?O=" + old_token + ";N=" + token);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) u.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
           
            try {
                try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                    readStream(in);
                }
                // Once the response has been read, the pending old token is dropped, so later
                // refreshes fall back to "registration_id".
                editor.remove("old_token").apply();
            } catch (IOException e) {
                // Example: token A changes to B and the report fails, so "old_token" stays A. When
                // C arrives, the lookup above returns A, and the report becomes A to C.
                editor.putString("old_token", old_token).apply();
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

           
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

         // Only the data payload is used, under the keys "t" (title), "b" (body) and "badge".
         Map<String, String>data = message.getData();

         Log.d(TAG, "Data Payload: " + message.getData());

         // Missing keys become an empty title or body, and a missing badge becomes "0", which
         // means clear.
         String title = data.get("t") == null ? "" : data.get("t");
         String body = data.get("b") == null ? "" : data.get("b");
         String badge = data.get("badge") == null ? "0" : data.get("badge");
         Log.d(TAG, "Title: " + title + " Body: " + body + " Badge: " + badge);
 
         // A badge that is not numeric makes parseInt throw NumberFormatException, and nothing is
         // shown.
         int number = Integer.parseInt(badge);
         // Only positive counts set the launcher badge here. A count of 0 is handled in
         // sendNotification as a full clear.
         if ( number > 0 ) ShortcutBadger.applyCount(getApplicationContext(), number);
         sendNotification( title, body ,number );
    }


    /**
     * Holds a partial wake lock while it either clears the stored state or builds and posts the
     * combined notification. It then releases the lock.
     */
    private void sendNotification(String title, String body , Integer badge ) {

        String id = this.getString(R.string.default_notification_channel_id);
        String channelName = this.getString(R.string.mobile_mail);

        PowerManager pm = (PowerManager) this.getSystemService ( Context.POWER_SERVICE );
        PowerManager.WakeLock wakeLock = pm.newWakeLock ( PowerManager.PARTIAL_WAKE_LOCK, "mail:MailTag" );
        // The lock is released once the message is handled; the timeout limits how long it is
        // held: 10 * 60 * 1000 = 600000 ms.
        wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        boolean mailPermit = sharedPreferences.getBoolean("notification", true );
        boolean foreground = mail.foreground;
        boolean vibrateOn =  sharedPreferences.getBoolean("vibrate", false );
        String ringtoneUri = sharedPreferences.getString("ringtone","");
        // "MESSAGES" counts the NOTI_ lines stored since the last clear.
        int messageCount = sharedPreferences.getInt("MESSAGES", 0 );


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0. Creating one with an existing id
        // again on each call is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelName);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A badge of 0 means clear: cancel all notifications, remove the badge, blank stored lines
        // NOTI_1..NOTI_messageCount, and reset the counter.
        if ( badge == 0 ) {
            // remove all
            notificationManager.cancelAll();
            ShortcutBadger.removeCount(getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Lines are blanked, not removed. The rebuild loop below skips empty entries.
            for ( int m = messageCount; m > 0; m-- ) editor.putString("NOTI_" + m , "" );
            editor.putInt("MESSAGES", 0);
            editor.apply();
            
        } else {
            // A notification is built only when notifications are allowed and the app's
            // foreground flag (mail.foreground) is false.
            if (mailPermit ) if ( ! foreground ) {
                // The counter goes up before the line is stored, so this message gets the newest
                // index. For example, with 2 stored lines it is saved as NOTI_3.
                messageCount++;
                ShortcutBadger.applyCount(getApplicationContext(), badge );
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("MESSAGES", messageCount );
                editor.apply();
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);   
                // Tapping the notification opens the mail activity. setAutoCancel then dismisses
                // it.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, mail.class),
                    PendingIntent.FLAG_IMMUTABLE);
                // A count of 1 gives "1 Mail" and 3 gives "3 Mails". The same text is the inbox
                // heading.
                String numberTitle = ( messageCount > 1 ) ? messageCount + " Mails" : messageCount + " Mail" ;

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, id )
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true) // Will dismiss the notification once the user touches it.
                        .setSmallIcon(R.drawable.ic_dialog_email)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(numberTitle))
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_dialog_email)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                        .setContentText(body)
                        .setChannelId(getString(R.string.default_notification_channel_id))
                        .setNumber(badge)
                        .setGroup("WebMail");

                NotificationCompat.InboxStyle  notificationMultiple = new NotificationCompat.InboxStyle();
                notificationMultiple.setBigContentTitle( numberTitle );
                // Each stored line is the body, two non-breaking spaces and the title in bold, as
                // HTML that Html.fromHtml renders below.
                editor.putString("NOTI_" + messageCount , body + ":&nbsp;&nbsp;<b>" + title + "</b>" );
                editor.apply();

                // The loop runs from the highest index down, so the newest message is listed
                // first.
                for ( int m = messageCount; m > 0; m-- ) {
                    String mess = sharedPreferences.getString("NOTI_" + m , "" );
                    if ( !mess.equals( "" ) ) notificationMultiple.addLine(Html.fromHtml(mess));
                }
                // The inbox style replaces the BigTextStyle set on the builder above.
                notificationBuilder.setStyle(notificationMultiple);

                // Builder-level vibration, sound and lights take effect only below Android 8.0.
                // From 8.0 on, the channel's settings apply. The pattern alternates wait and
                // vibrate phases of 500 ms each.
                if (vibrateOn) if (vibrator.hasVibrator()) notificationBuilder.setVibrate(new long[]{500, 500, 500, 500, 500} );
                if ( !ringtoneUri.equals("") ) notificationBuilder.setSound(Uri.parse(ringtoneUri));
 
                // The lights are on for 100 ms and off for 3000 ms, in the given ARGB colour.
                notificationBuilder.setLights( 0xFFF45712 , 100, 3000);
                notificationBuilder.setWhen(System.currentTimeMillis());
                notificationBuilder.setShowWhen(true);
                notificationBuilder.setContentIntent(contentIntent);
                // The fixed id 1 means each message replaces the previous notification instead of
                // adding another.
                notificationManager.notify(1, notificationBuilder.build());
            }
        }
        wakeLock.release();
    }
 }
