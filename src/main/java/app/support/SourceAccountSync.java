package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ani.appworld.AppUtils;

/**
 * The background account sync the source classes share (AppLifecycleTracker runs it for the
 * saved source): the account's backup is fetched from the sync server, its lists and settings are
 * restored into the source's prefs, and the backup is then cleared, as AnimeIndoSource does.
 */
abstract class SourceAccountSync {

    private static final String SEPARATOR = "\u201a\u2017\u201a";
    private static final String[] LISTS = {"FAVORITES", "FOLLOW", "BLOCK", "DOWNLOAD", "RECENT"};

    /** The source's storage name, as AppUtils.sourceName gives it ("AnimeArabic", ...). */
    private final String name;

    SourceAccountSync(String name) {
        this.name = name;
    }

    /** Restores the backup of the account signed in for this source; no account, nothing to do. */
    void restoreAccount(Context context) {
        String email = context.getSharedPreferences(name + "Info", Context.MODE_PRIVATE).getString("Email", "");
        if (!AppUtils.isValidEmail(email)) return;
        HashMap<String, Object> backup = AppUtils.fetchBackup(name, email);
        if (backup == null) return;
        restoreBackup(context, backup);
        // Cleared once restored, so each backup is applied only once.
        AppUtils.clearBackup(name, email);
        AppUtils.getInstance().reloadData(context, false);
    }

    /** Restores a backup's lists (unless this account's lists are here already) and settings. */
    void restoreBackup(Context context, Map<String, ?> backup) {
        try {
            // Lists already holding this account's data are kept as they are.
            if (!AppUtils.getInstance().hasLocalData(context)) {
                for (String list : LISTS) AppUtils.getInstance().mergeList(backup, list);
            }
            restoreValues(context, backup);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Settings missing locally are taken from the backup; saved anime ("ANIME-<title>") only for
     * titles on the restored lists and not stored here yet.
     */
    void restoreValues(Context context, Map<String, ?> backup) {
        SharedPreferences prefs = context.getSharedPreferences(name + "_preferences", Context.MODE_PRIVATE);
        Set<String> titles = new HashSet<>();
        for (String list : LISTS) titles.addAll(Arrays.asList(TextUtils.split(prefs.getString(list, ""), SEPARATOR)));
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : backup.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (prefs.contains(key) || value == null) continue;
            if (key.startsWith("ANIME-")) {
                if (value instanceof String && titles.contains(key.substring(6))) editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof String && !isList(key)) {
                editor.putString(key, (String) value);
            }
        }
        editor.commit();
    }

    private static boolean isList(String key) {
        for (String list : LISTS) if (list.equals(key)) return true;
        return false;
    }
}
