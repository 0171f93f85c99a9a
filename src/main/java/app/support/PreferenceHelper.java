package app.support;

import android.content.SharedPreferences;

/** The current source's prefs editor (see PreferenceEditors). */
public class PreferenceHelper {

    public static SharedPreferences.Editor edit() {
        return PreferenceEditors.edit();
    }
}
