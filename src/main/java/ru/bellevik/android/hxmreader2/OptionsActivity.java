/*
 * Builds the settings screen as a root holding one unselectable entry whose title shows the app's
 * version name, then appends the preferences defined in R.xml.options to that root.
 */
package ru.bellevik.android.hxmreader2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class OptionsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root must be set first, since addPreferencesFromResource adds the XML entries into
        // the current screen, after the version entry.
        setPreferenceScreen(createPreferenceHierarchy()); 
        addPreferencesFromResource(R.xml.options);
    }

    private PreferenceScreen createPreferenceHierarchy() {

        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        String ver;
		try {
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Shown as the version when the package lookup fails.
			ver = "?.?";
		}
        final EditTextPreference editTextPref = new EditTextPreference(this);
        editTextPref.setTitle("v " + ver);
        editTextPref.setSelectable(false);
        root.addPreference(editTextPref);
        
        return root;
    }

}
