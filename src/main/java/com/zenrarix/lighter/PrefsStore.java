/*
 * Wraps one named private SharedPreferences file behind a single shared instance bound to the
 * application context. It offers typed getters and putters that commit each write before
 * returning, plus per-lighter unlock flags stored as booleans under a key with the lighter's index
 * appended.
 */
package com.zenrarix.lighter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, one shared instance over the application's SharedPreferences. Every put is
 * committed at once, so other screens and threads read it straight away.
 */
public class PrefsStore {

    private static PrefsStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private PrefsStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("app.Lighter.settings", Context.MODE_PRIVATE);
    }

    /**
     * Any Activity or Service passed in resolves to the same application context, so all callers
     * share one instance. It is rebuilt only when that application context differs from the held
     * one, and synchronized so two threads cannot each create one.
     */
    public static synchronized PrefsStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PrefsStore(app);
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // commit() writes synchronously, so the value is stored by the time this call returns.
        prefs.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * A null value removes the key, so the next read gives the caller's default.
     */
    public void putString(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, value).commit();
        }
    }

    public boolean isLighterUnlocked(int index) {
        // Index 3 reads the key app.Lighter.unlocked.3, and a lighter never set counts as locked.
        return getBoolean("app.Lighter.unlocked." + index, false);
    }

    public void setLighterUnlocked(int index, boolean unlocked) {
        putBoolean("app.Lighter.unlocked." + index, unlocked);
    }
}
