/*
 * Checks how MainActivity hands off to other screens: with nothing stored it starts LoginActivity
 * for a result, and its settings menu item opens SettingsActivity, whose screen must define all
 * six listed preference keys.
 */
package com.zalnefen.autoloaducf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends StubTestBase {

    @Test
    public void startWithNothingStoredOpensLoginScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        // Resolving through the package manager checks the manifest target, whether the intent
        // names the class or an action such as .LOGIN.
        ResolveInfo target = main.getPackageManager().resolveActivity(login, 0);
        assertEquals(LoginActivity.class.getName(), target.activityInfo.name);
    }

    @Test
    public void settingsMenuOpensThePreferenceScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);

        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(),
                main.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
        // Built from a copy of the started intent; each key is found only if pref_settings defines
        // it.
        PreferenceActivity screen = Robolectric.buildActivity(SettingsActivity.class, new Intent(settings)).setup().get();
        for (String key : new String[]{ "pref_host", "pref_port", "pref_no_use_http", "pref_debug_mode",
                "pref_require_admin", "fields_admin_view" }) {
            assertNotNull(key, screen.findPreference(key));
        }
    }
}
