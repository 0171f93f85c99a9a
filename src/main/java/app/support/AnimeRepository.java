package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ani.appworld.AppUtils;
import ani.appworld.MyApplication;
import ani.appworld.module.AnimeModel;

/**
 * The stored anime of the current source: each AnimeModel is kept as JSON in the source's
 * SharedPreferences file ("<name>_preferences") under "ANIME-" + title. The JSON keys are the
 * model's field names; the remote detail/list API and cloud backups use the same format.
 * The scrapers call the same operations by different names; each operation has one body and
 * the other names delegate to it.
 */
public class AnimeRepository {

    public static final String KEY_PREFIX = "ANIME-";

    private static SharedPreferences prefs() {
        return MyApplication.getContext().getSharedPreferences(
            AppUtils.sourceName(AppUtils.animeSource) + "_preferences", Context.MODE_PRIVATE);
    }

    // ─── find: the stored model, or null when none is stored ────────────────────
    public static AnimeModel find(String title) {
        if (title == null) return null;
        String json = prefs().getString(KEY_PREFIX + title, null);
        if (json == null || json.isEmpty()) return null;
        return fromJson(json);
    }

    public static AnimeModel findAnime(String title) { return find(title); }

    public static AnimeModel findByName(String title) { return find(title); }

    public static AnimeModel get(String title) { return find(title); }

    public static AnimeModel getModel(String title) { return find(title); }

    // ─── load: the stored model, or a new one carrying only the title ───────────
    public static AnimeModel load(String title) {
        AnimeModel anime = find(title);
        if (anime == null) {
            anime = new AnimeModel();
            anime.title = title == null ? "" : title;
        }
        return anime;
    }

    public static AnimeModel loadAnime(String title) { return load(title); }

    public static AnimeModel getAnime(String title) { return load(title); }

    // ─── stored? ────────────────────────────────────────────────────────────────
    public static boolean isStored(String title) {
        return title != null && prefs().contains(KEY_PREFIX + title);
    }

    public static boolean isSaved(String title) { return isStored(title); }

    public static boolean isStoredSeparately(String title) { return isStored(title); }

    public static boolean isExcluded(String title) { return isStored(title); }

    /** True when the update check flagged a new episode that was not seen yet. */
    public static boolean hasUpdate(String title) {
        AnimeModel anime = find(title);
        return anime != null && anime.fetched;
    }

    // ─── save ───────────────────────────────────────────────────────────────────
    public static boolean contains(String title) { return isStored(title); }

    public static boolean hasNewEpisode(String title) { return hasUpdate(title); }

    public static void save(AnimeModel anime) {
        if (anime == null || anime.title == null) return;
        SharedPreferences.Editor editor = prefs().edit();
        saveTo(anime, editor);
        editor.apply();
    }

    public static void saveAnime(AnimeModel anime) { save(anime); }

    public static void saveModel(AnimeModel anime) { save(anime); }

    /** Puts the anime into the caller's editor; the caller commits. */
    public static void saveTo(AnimeModel anime, SharedPreferences.Editor editor) {
        if (anime == null || anime.title == null || editor == null) return;
        editor.putString(KEY_PREFIX + anime.title, toJson(anime));
    }

    public static void saveAnimeTo(AnimeModel anime, SharedPreferences.Editor editor) { saveTo(anime, editor); }

    public static void write(AnimeModel anime, SharedPreferences.Editor editor) { saveTo(anime, editor); }

    // ─── JSON ───────────────────────────────────────────────────────────────────
    public static String toJson(AnimeModel anime) {
        return anime == null ? "" : toJsonObject(anime).toString();
    }

    public static String encodeAnime(AnimeModel anime) { return toJson(anime); }

    public static String toJson(AnimeModel.SourceModel source) {
        return source == null ? "" : toJsonObject(source).toString();
    }

    /** The anime in the JSON text, or null when the text is not an anime object. */
    public static AnimeModel fromJson(String json) {
        if (json == null) return null;
        try {
            return fromJsonObject(new JSONObject(json), AnimeModel.class);
        } catch (JSONException e) {
            return null;
        }
    }

    public static AnimeModel parseAnime(String json) { return fromJson(json); }

    public static AnimeModel parse(String json) { return fromJson(json); }

    public static AnimeModel decodeAnime(String json) { return fromJson(json); }

    /** The anime of a JSON array (or of a single object); an empty list when unparsable. */
    public static List<AnimeModel> listFromJson(String json) {
        List<AnimeModel> list = new ArrayList<>();
        if (json == null) return list;
        try {
            String text = json.trim();
            if (text.startsWith("{")) {
                list.add(fromJsonObject(new JSONObject(text), AnimeModel.class));
                return list;
            }
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) list.add(fromJsonObject(o, AnimeModel.class));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List<AnimeModel> parseAnimeList(String json) { return listFromJson(json); }

    public static List<AnimeModel> parseList(String json) { return listFromJson(json); }

    public static AnimeModel.SourceModel parseSource(String json) {
        if (json == null) return null;
        try {
            return fromJsonObject(new JSONObject(json), AnimeModel.SourceModel.class);
        } catch (JSONException e) {
            return null;
        }
    }

    // The model classes are plain public fields of String, boolean, int, long, float and lists of
    // String, EpisodeModel or SourceModel; every such field becomes a key of the same name.
    private static JSONObject toJsonObject(Object model) {
        JSONObject o = new JSONObject();
        for (Field f : model.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                Object value = f.get(model);
                if (value == null) continue;
                if (value instanceof List) {
                    JSONArray array = new JSONArray();
                    for (Object item : (List<?>) value) {
                        if (item == null) continue;
                        array.put(item instanceof String ? item : toJsonObject(item));
                    }
                    o.put(f.getName(), array);
                } else if (value instanceof Float) {
                    o.put(f.getName(), ((Float) value).doubleValue());
                } else {
                    o.put(f.getName(), value);
                }
            } catch (IllegalAccessException | JSONException e) {
                e.printStackTrace();
            }
        }
        return o;
    }

    private static <T> T fromJsonObject(JSONObject o, Class<T> type) {
        T model;
        try {
            model = type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        for (Field f : type.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || !o.has(f.getName()) || o.isNull(f.getName())) continue;
            String key = f.getName();
            Class<?> c = f.getType();
            try {
                if (c == String.class) f.set(model, o.optString(key, ""));
                else if (c == boolean.class) f.setBoolean(model, o.optBoolean(key));
                else if (c == int.class) f.setInt(model, o.optInt(key));
                else if (c == long.class) f.setLong(model, o.optLong(key));
                else if (c == float.class) f.setFloat(model, (float) o.optDouble(key, 0));
                else if (List.class.isAssignableFrom(c)) {
                    JSONArray array = o.optJSONArray(key);
                    if (array == null) continue;
                    Type item = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        if (item == String.class) list.add(array.optString(i, ""));
                        else {
                            JSONObject child = array.optJSONObject(i);
                            if (child != null) list.add(fromJsonObject(child, (Class<?>) item));
                        }
                    }
                    f.set(model, list);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return model;
    }
}
