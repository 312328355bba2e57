/*
 * Robolectric tests for the launcher activity and for up navigation from the settings screen. The
 * first test runs mail through setup(), which covers create, start and resume. It checks that the
 * Play services result lands in the static field and that the foreground flag is set. It then
 * clicks the first options item and expects an intent for Prefs, and finally pauses the activity
 * to see the flag cleared. The second test checks that Prefs shows the home-as-up arrow, declares
 * mail as its parent, and handles the home item.
 */
package com.mail.conkret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

    @Test
    public void startRecordsPlayServicesAndForegroundAndOpensSettings() {
        // Preset to -1 so that a value left over from another test can't satisfy the equality
        // below by chance.
        mail.GooglePlayService = -1;
        ActivityController<mail> controller = Robolectric.buildActivity(mail.class).setup();
        mail activity = controller.get();
        assertEquals(GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(activity),
                mail.GooglePlayService);
        assertTrue(mail.foreground);

        // Runs pending main-looper work before the options menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        MenuItem settings = shadow.getOptionsMenu().getItem(0);
        assertEquals("Settings", settings.getTitle().toString());
        // The menu has one item, and mail starts Prefs for any selected item.
        shadow.clickMenuItem(settings.getItemId());
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Prefs.class.getName(), started.getComponent().getClassName());

        controller.pause();
        assertFalse(mail.foreground);
    }

    @Test
    public void prefsUpButtonReturnsToMail() {
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        assertTrue((prefs.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Robolectric does not act on Activity.navigateUpTo: check the parent that NavUtils goes up to.
        assertEquals(mail.class.getName(), NavUtils.getParentActivityIntent(prefs).getComponent().getClassName());
        // True means the home item was handled rather than passed on.
        assertTrue(prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }
}
