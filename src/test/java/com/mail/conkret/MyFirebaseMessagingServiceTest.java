/*
 * Robolectric tests of the push service, covering token storage and reporting, inbox
 * notifications, badge broadcasts and when posting is suppressed. setUp gives every test a fresh
 * service and the app's default SharedPreferences. It also clears mail.foreground so notifications
 * may be posted, and registers a home activity plus a BADGE_COUNT_UPDATE receiver. Tests feed data
 * maps through receive(), then read the posted notification, the stored preference keys and the
 * newest badge broadcast. The token test starts and stops a local TokenServer and checks which
 * old-to-new changes reached it.
 */
package com.mail.conkret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;

import provider.TokenServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        // A static shared with other tests; if it were left true, the service would post nothing.
        mail.foreground = false;
        // A device's launcher: a home screen that takes badge count broadcasts.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName home = new ComponentName("launcher.example", "launcher.example.Home");
        pm.addActivityIfNotPresent(home);
        pm.addIntentFilterForActivity(home, filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME));
        ComponentName badges = new ComponentName("launcher.example", "launcher.example.Badges");
        pm.addReceiverIfNotPresent(badges);
        pm.addIntentFilterForReceiver(badges, filter("android.intent.action.BADGE_COUNT_UPDATE", null));
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static IntentFilter filter(String action, String category) {
        IntentFilter f = new IntentFilter(action);
        if (category != null) f.addCategory(category);
        // Implicit activity intents resolve only to filters with CATEGORY_DEFAULT, so every filter
        // gets it.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    /**
     * Arguments alternate key and value. For example, receive("t", "Alice", "b", "Lunch?") adds
     * t=Alice and b=Lunch?. An odd count throws at i + 1, and no arguments send a message with no
     * data.
     */
    private void receive(String... keysAndValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.example");
        for (int i = 0; i < keysAndValues.length; i += 2) b.addData(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(b.build());
    }

    /**
     * Walks the broadcasts backwards so the newest badge update wins; it returns null if none was
     * sent.
     */
    private Intent lastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) return sent.get(i);
        return null;
    }

    /**
     * The first token has nothing to replace, so it is only stored. Each later token is reported
     * as a change from the last token the server accepted.
     */
    @Test
    public void tokenIsStoredAndItsChangeReported() throws Exception {
        TokenServer server = TokenServer.start();
        try {
            service.onNewToken("first");
            assertEquals("first", prefs.getString("registration_id", ""));
            assertTrue(prefs.getBoolean("registered", false));
            // No previous token exists, so no change is sent.
            assertTrue(server.changes.isEmpty());

            service.onNewToken("second");
            assertEquals("second", prefs.getString("registration_id", ""));
            // The map holds only first to second, so the store alone was not reported.
            assertEquals(Collections.singletonMap("first", "second"), server.changes);
        } finally {
            server.stop();
        }
        // The server can't be reached: the new token is stored, and the change is reported from
        // the last reported token once it can be.
        service.onNewToken("third");
        assertEquals("third", prefs.getString("registration_id", ""));
        server = TokenServer.start();
        try {
            service.onNewToken("fourth");
            service.onNewToken("fifth");
            // "second" is the last accepted token, so the unreported "third" never appears as the
            // old value.
            assertEquals("fourth", server.changes.get("second"));
            assertEquals("fifth", server.changes.get("fourth"));
            // A new server starts with an empty map, and exactly these two changes reach it, so
            // "third" is never reported.
            assertEquals(2, server.changes.size());
        } finally {
            server.stop();
        }
    }

    /**
     * Two mails share notification id 1. The newest sender and body become the title and text. The
     * big title counts the stored mails ("2 Mails"), while the number and badge follow the last
     * badge value, 3.
     */
    @Test
    public void mailPostsOneInboxNotificationAndTheBadge() {
        receive("t", "Alice", "b", "Lunch?", "badge", "2");
        receive("t", "Bob", "b", "Report", "badge", "3");

        assertEquals(1, notifications.size());
        Notification n = notifications.getNotification(1);
        assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Report", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("2 Mails", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        // 3 comes from the badge field, not from the two stored mails.
        assertEquals(3, n.number);
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // Lines run newest first, as body, colon, two non-breaking spaces, sender.
        assertEquals("Report:\u00a0\u00a0Bob", lines[0].toString());
        assertEquals("Lunch?:\u00a0\u00a0Alice", lines[1].toString());
        assertEquals(mail.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("mail", n.getChannelId());
        assertEquals("Mobile Mail", manager.getNotificationChannel("mail").getName().toString());

        Intent badge = lastBadge();
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals(mail.class.getName(), badge.getStringExtra("badge_count_class_name"));
        // A wake lock was taken during handling and has been released by the time
        // onMessageReceived returns.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * A badge of 0 cancels the notification, resets MESSAGES to 0, empties each stored line and
     * broadcasts a count of 0.
     */
    @Test
    public void badgeZeroClearsEverything() {
        receive("t", "Alice", "b", "Lunch?", "badge", "1");
        receive("t", "Bob", "b", "Report", "badge", "2");
        receive("badge", "0");

        assertEquals(0, notifications.size());
        assertEquals(0, prefs.getInt("MESSAGES", -1));
        // The stored lines are set to "" rather than removed, so the null default is not returned.
        assertEquals("", prefs.getString("NOTI_1", null));
        assertEquals("", prefs.getString("NOTI_2", null));
        assertEquals(0, lastBadge().getIntExtra("badge_count", -1));

        // A message with no keys at all is a badge of 0 too; the next mail starts again at 1.
        receive("t", "Carol", "b", "Hi", "badge", "5");
        receive();
        assertEquals(0, notifications.size());
        receive("t", "Dan", "b", "Again", "badge", "1");
        // The singular "1 Mail" shows that the count restarted from zero.
        assertEquals("1 Mail", notifications.getNotification(1).extras
                .getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
    }

    /**
     * Either the notification preference set to false or a shown app is enough to suppress
     * posting.
     */
    @Test
    public void nothingIsPostedWhileNotificationsAreOffOrTheAppIsShown() {
        prefs.edit().putBoolean("notification", false).commit();
        receive("t", "Alice", "b", "Lunch?", "badge", "1");
        assertEquals(0, notifications.size());

        prefs.edit().putBoolean("notification", true).commit();
        mail.foreground = true;
        receive("t", "Alice", "b", "Lunch?", "badge", "1");
        assertEquals(0, notifications.size());
    }
}
