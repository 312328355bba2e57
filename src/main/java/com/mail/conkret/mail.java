package com.mail.conkret;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * Launcher screen: records whether Google Play services are available, is the app's foreground
 * flag while shown, and opens the settings screen from its options menu.
 */
public class mail extends Activity {

    // Read by MyFirebaseMessagingService: no notification is posted while the app is shown.
    public static boolean foreground = false;
    // The ConnectionResult code of the Play services check; Prefs treats values above 1 as missing.
    public static int GooglePlayService = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GooglePlayService = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Settings");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, Prefs.class));
        return true;
    }
}
