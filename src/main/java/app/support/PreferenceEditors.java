package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import ani.appworld.AppUtils;
import ani.appworld.MyApplication;

/**
 * Editor of the current source's stored data ("<name>_preferences" of AppUtils.animeSource), for
 * the scrapers' backup restore. PrefStore and PreferenceHelper hand on to it.
 */
public class PreferenceEditors {

    public static SharedPreferences.Editor edit() {
        return MyApplication.getContext()
                .getSharedPreferences(AppUtils.sourceName(AppUtils.animeSource) + "_preferences", Context.MODE_PRIVATE)
                .edit();
    }

    public static SharedPreferences.Editor getEditor() {
        return edit();
    }
}
