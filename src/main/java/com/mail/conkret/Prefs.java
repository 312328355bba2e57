/*
 * Settings screen loaded from R.xml.settings that shows each preference's current value as its
 * summary. setSummaryAll fills in summaries for one screen. It runs on the root and on the
 * sub-screens "second_preferencescreen" and "notification_preferencescreen", on create, on resume
 * and after each preference change. onResume sets mail.foreground true, and onPause clears it; the
 * messaging service checks this flag before posting a notification. onResume also trims options
 * based on "registered" and mail.GooglePlayService. The change listener is registered in onResume
 * and unregistered in onPause, so summaries refresh only while the screen is visible.
 */
package com.mail.conkret;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOG_TAG = "Preferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        setSummaryAll(getPreferenceScreen());
        PreferenceScreen s = (PreferenceScreen) getPreferenceScreen().findPreference("second_preferencescreen");
        if (s != null) 
            setSummaryAll(s);

        PreferenceScreen r = (PreferenceScreen) getPreferenceScreen().findPreference("notification_preferencescreen");
        if (r != null) 
            setSummaryAll(r);   
    }

    /**
     * Only the screen's direct children are handled. Nested screens need their own call, which is
     * why callers pass each sub-screen separately.
     */
    private void setSummaryAll(PreferenceScreen pcs) {
	for (int i = 0; i < pcs.getPreferenceCount(); ++i) {
	    Preference p = pcs.getPreference(i);
            if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference) p;
                CharSequence entry = listPref.getEntry();
                // A list preference shows the label of its selected entry.
                if (entry != "") p.setSummary(listPref.getEntry());
            }

            if (p instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiListPref = (MultiSelectListPreference) p;
	
                StringBuilder summaryB = new StringBuilder();

                String delimiter = "";

                // Selected values become their labels joined by ";". For example, values {x, y}
                // labelled "X" and "Y" give "X;Y". Values missing from the entries are skipped,
                // and no delimiter goes before the first label.
                for (String entryValue : multiListPref.getValues()) {

                    Log.i(LOG_TAG, entryValue);

                    int entryIndex = multiListPref.findIndexOfValue(entryValue);
                    CharSequence entry = (entryIndex >= 0 && multiListPref.getEntries() != null)? multiListPref.getEntries()[entryIndex]: null;

                    if (entry != null) {
                        summaryB.append(delimiter).append(entry);
                        delimiter = ";";
                    }
                }
                multiListPref.setSummary(summaryB.toString());
            }

            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                // A text password input: show the value masked
                if (editTextPref.getEditText().getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    if (editTextPref.getText() != null) {
                        StringBuilder sb = new StringBuilder();
					    for (int j = 0; j < editTextPref.getText().length(); j++) 
							sb.append("*");
					    p.setSummary(sb.toString());       
                    }
                }
                else {
                    if (editTextPref.getText() != null) 
                        p.setSummary(editTextPref.getText());
                }
            }

		    if (p instanceof RingtonePreference ) { 
                // The value is read from the default preferences under the key "ringtone", not
                // from the preference object itself.
                String ringtone = PreferenceManager.getDefaultSharedPreferences(this).getString("ringtone", "");
                String ringtoneName = null;
                Uri uri = Uri.parse(ringtone);
                if (uri != null) {
                    Ringtone ring = RingtoneManager.getRingtone(this, uri);
                    if (ring!= null) 
                        ringtoneName = ring.getTitle(this);
                }
                // The summary is the ringtone's title, or the raw URI string when no ringtone
                // could be resolved, or empty when none is chosen.
                if ( !ringtone.equals("") ) {
                    if ( ringtoneName  != null)
                        p.setSummary(ringtoneName);
                    else {
                        p.setSummary(ringtone);
                    }
                } else { 
                   p.setSummary("");
                }
            }           
        }
    } 

    @Override
    protected void onResume() {
        super.onResume();
        // Set while this screen is visible, so the messaging service posts no notifications during
        // that time.
        mail.foreground = true;

        setSummaryAll(getPreferenceScreen());
        PreferenceScreen s = (PreferenceScreen) getPreferenceScreen().findPreference("second_preferencescreen");
        if (s != null) 
            setSummaryAll(s);

        PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("more_options");
        PreferenceScreen r = (PreferenceScreen) getPreferenceScreen().findPreference("notification_preferencescreen");
	
        if (r != null) 
            setSummaryAll(r);

        ListPreference l = (ListPreference) findPreference("language");
        boolean registered = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("registered", false);
        // With a token registered, the notification screen loses its summary. The language list
        // and the "more_options" category are removed, and so is the vibrate checkbox on devices
        // without a vibrator.
        if (registered) {
            if (r != null) 
                r.setSummary("");  
            if (l != null)
                getPreferenceScreen().removePreference(l);
            if(category != null) {
                getPreferenceScreen().removePreference(category);
                category.setSummary("");
                category.removeAll();
            }          
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);   
            if ( !vibrator.hasVibrator() ) {
                CheckBoxPreference v = (CheckBoxPreference) findPreference("vibrate");
                if (v != null && r != null) 
                    r.removePreference(v);  
            }           
        }
        else  {      
            // Without a registered token, the notification sub-screen is emptied.
            if ( r != null) r.removeAll();
        }

        // When mail.GooglePlayService is above 1, the notification screen is emptied and shows a
        // warning instead. This overrides the pruning above.
        if ( mail.GooglePlayService > 1 ) 
            if ( r != null ) {
                r.setSummary("Google Play Service is missing !");
                r.removeAll();
            }
        

        // Summaries now refresh on every preference change until onPause unregisters the listener.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
	protected void onPause() {
		super.onPause();
		mail.foreground = false;
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
       
        setSummaryAll(getPreferenceScreen());
        PreferenceScreen s = (PreferenceScreen) getPreferenceScreen().findPreference("second_preferencescreen");
        if (s != null) 
			setSummaryAll(s);

       	PreferenceScreen r = (PreferenceScreen) getPreferenceScreen().findPreference("notification_preferencescreen");
        if (r != null) 
			setSummaryAll(r); 

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
            // The up button returns to the parent activity declared for this one.
            NavUtils.navigateUpFromSameTask(this);
	    	return true;
        }
        return super.onOptionsItemSelected(item);
	}
}
