package ani.appworld;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * String lists (FAVORITES, FOLLOW, BLOCK, DOWNLOAD, RECENT, ...) and flags kept in one
 * SharedPreferences file, TinyDB style: a list is stored as one String, its items joined by
 * "\u201a\u2017\u201a" (Root counts FAVORITES by splitting the same way).
 * Several callers name the same operation differently; the aliases delegate.
 */
public class ListStore {

    public static final String SEPARATOR = "\u201a\u2017\u201a";

    private final SharedPreferences preferences;

    public ListStore(Context context, String prefsFileName) {
        this.preferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /** A new list each call: changing it does not change what is stored until putList. */
    public ArrayList<String> getList(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(preferences.getString(key, ""), SEPARATOR)));
    }

    public ArrayList<String> getStringList(String key) { return getList(key); }

    public ArrayList<String> loadList(String key) { return getList(key); }

    public ArrayList<String> readList(String key) { return getList(key); }

    public void putList(String key, List<String> list) {
        String[] items = list == null ? new String[0] : list.toArray(new String[0]);
        preferences.edit().putString(key, TextUtils.join(SEPARATOR, items)).apply();
    }

    public void putStringList(String key, List<String> list) { putList(key, list); }

    public void setList(String key, List<String> list) { putList(key, list); }

    public void saveList(String key, List<String> list) { putList(key, list); }

    public void writeList(String key, List<String> list) { putList(key, list); }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void setBoolean(String key, boolean value) { putBoolean(key, value); }

    public boolean hasKey(String key) {
        return preferences.contains(key);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /** Removes every key of the file. */
    public void clear() {
        preferences.edit().clear().commit();
    }

    public void clearAll() { clear(); }

    public HashMap<String, ?> getAll() {
        return new HashMap<>(preferences.getAll());
    }

    public HashMap<String, ?> loadAll() { return getAll(); }

    public HashMap<String, ?> getAllLists() { return getAll(); }
}
