/*
 * Stores simple values for one app name in a private SharedPreferences file named applog_ plus
 * that name, so every DataCache built with the same name shares the same data.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The persisted key/value store of one app name.
 */
public class DataCache {
    private final SharedPreferences prefs;

    public DataCache(Context context, String appName) {
        prefs = context.getSharedPreferences("applog_" + appName, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Reads from getAll(), so a value comes back as the type it was stored as, or null when the
     * key is absent.
     */
    public Object get(String key) {
        return prefs.getAll().get(key);
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is stored as its text, so a Double 2.5 comes back from get as the
            // String 2.5.
            editor.putString(key, String.valueOf(value));
        }
        // apply changes memory at once and writes to disk in the background, so a following get
        // already sees the value.
        editor.apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
