/*
 * Robolectric tests of the settings screen. They cover summaries built from stored values, the
 * ringtone summary fallback, which sections appear, and the foreground flag. setUp marks Play
 * services as available and gives the device a vibrator, so the full notification section can
 * appear. Each test writes preferences first and then calls open(). open() builds a new Prefs
 * through setup(), so the screen reads the values just written. The "registered" flag, the
 * vibrator and mail.GooglePlayService decide what the screen contains.
 */
package com.mail.conkret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Resets a static other tests change; 0 keeps the notification screen filled.
        mail.GooglePlayService = 0;
        // The vibrate entry exists only while the device reports a vibrator.
        shadowOf(app.getSystemService(Vibrator.class)).setHasVibrator(true);
    }

    private Prefs open() {
        return Robolectric.buildActivity(Prefs.class).setup().get();
    }

    /**
     * Passes null through, so a missing summary is not confused with "".
     */
    private String summary(Prefs p, String key) {
        CharSequence s = p.findPreference(key).getSummary();
        return s == null ? null : s.toString();
    }

    @Test
    public void summariesShowTheValuesAndFollowChanges() {
        prefs.edit().putString("language", "de").putString("user", "anna").putString("password", "secret")
                .putStringSet("folders", new HashSet<>(Arrays.asList("INBOX", "SENT"))).commit();
        Prefs p = open();
        assertEquals("Deutsch", summary(p, "language"));
        assertEquals("anna", summary(p, "user"));
        assertEquals("******", summary(p, "password"));
        // Folder names are joined by ";" in no fixed order, so both sides are compared as sets.
        assertEquals(Set.of("Inbox", "Sent"), Set.of(summary(p, "folders").split(";")));

        ((EditTextPreference) p.findPreference("user")).setText("bob");
        ((ListPreference) p.findPreference("language")).setValue("en");
        // Summaries update as soon as a value is set, without reopening the screen.
        assertEquals("bob", summary(p, "user"));
        assertEquals("English", summary(p, "language"));
    }

    /**
     * The ringtone entry exists only once registered. With no value the summary is "". A playable
     * sound shows its title, and anything else shows the raw URI.
     */
    @Test
    public void ringtoneSummaryIsItsTitleElseTheUriElseEmpty() {
        prefs.edit().putBoolean("registered", true).commit();
        assertEquals("", summary(open(), "ringtone"));

        // A sound the device can play has a title; an unknown one shows its URI.
        Uri bell = Uri.parse("file:///system/media/audio/notifications/bell.ogg");
        // Only data sources given media info play under ShadowMediaPlayer, so this makes the file
        // known.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bell), new ShadowMediaPlayer.MediaInfo());
        prefs.edit().putString("ringtone", bell.toString()).commit();
        assertEquals("bell.ogg", summary(open(), "ringtone"));

        prefs.edit().putString("ringtone", "content://nowhere/sound/3").commit();
        assertEquals("content://nowhere/sound/3", summary(open(), "ringtone"));
    }

    /**
     * Unregistered, the notification screen is empty and language and more_options show. Once
     * registered, these two go away and the notification entries appear. Removing the vibrator
     * drops only vibrate.
     */
    @Test
    public void registrationDecidesTheSections() {
        Prefs p = open();
        PreferenceScreen notifications = (PreferenceScreen) p.findPreference("notification_preferencescreen");
        assertEquals(0, notifications.getPreferenceCount());
        assertNotNull(p.findPreference("language"));
        assertNotNull(p.findPreference("more_options"));

        prefs.edit().putBoolean("registered", true).commit();
        p = open();
        assertNull(p.findPreference("language"));
        assertNull(p.findPreference("more_options"));
        assertEquals("", summary(p, "notification_preferencescreen"));
        assertNotNull(p.findPreference("notification"));
        assertNotNull(p.findPreference("vibrate"));

        shadowOf(app.getSystemService(Vibrator.class)).setHasVibrator(false);
        p = open();
        assertNull(p.findPreference("vibrate"));
        assertNotNull(p.findPreference("ringtone"));
    }

    @Test
    public void missingPlayServicesEmptyTheNotificationScreen() {
        prefs.edit().putBoolean("registered", true).commit();
        // Any value above 1 counts as missing, so 2 empties the screen even when registered.
        mail.GooglePlayService = 2;
        Prefs p = open();
        PreferenceScreen notifications = (PreferenceScreen) p.findPreference("notification_preferencescreen");
        assertEquals(0, notifications.getPreferenceCount());
        assertEquals("Google Play Service is missing !", notifications.getSummary().toString());
    }

    /**
     * Prefs sets and clears the same flag as mail, so its own screen also suppresses
     * notifications.
     */
    @Test
    public void prefsIsTheForegroundWhileShown() {
        ActivityController<Prefs> controller = Robolectric.buildActivity(Prefs.class).setup();
        assertTrue(mail.foreground);
        controller.pause();
        assertFalse(mail.foreground);
    }
}
