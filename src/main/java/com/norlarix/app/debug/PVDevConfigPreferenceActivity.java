/*
 * Shows the developer configuration screen from an XML preference resource and listens to three
 * preferences: two list preferences and one free-text preference. Every change the listener
 * accepts updates the preference's summary, logs it, shows a toast and then resets the application
 * session on a later pass of the main thread's message queue.
 */
package com.norlarix.app.debug;

import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.utils.Logger;

public class PVDevConfigPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.dev_config_preference);
        // The preferences are found by key strings read from resources, so these keys must match
        // the keys in the XML.
        ListPreference pref = (ListPreference) findPreference(PVApplication.getInstance().getString(R.string.dev_config));
        EditTextPreference customPref = (EditTextPreference) findPreference(PVApplication.getInstance().getString(R.string.custom_dev));
        customPref.setOnPreferenceChangeListener(this);
        // getEntry gives the label of the stored choice, so the summary starts out showing that
        // label.
        pref.setSummary(pref.getEntry());
        pref.setOnPreferenceChangeListener(this);

        pref = (ListPreference) findPreference(PVApplication.getInstance().getString(R.string.mode_config));
        pref.setSummary(pref.getEntry());
        pref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue is the raw value, so for a list preference the summary shows the value string
        // from now on.
        preference.setSummary(newValue.toString());
        Logger.verbose("pref %s set to %s", preference, newValue);
        Toast.makeText(this, "Dev config changed!", Toast.LENGTH_SHORT).show();
        // Posting makes the session reset wait until this callback has returned and the new value
        // has been accepted.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                PVApplication.getInstance().resetSession();
            }
        });
        // Returning true lets the preference store newValue.
        return true;
    }
}
