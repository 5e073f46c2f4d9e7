/*
 * Wraps one SharedPreferences file, named by NAME, in static get and set helpers for boolean, int,
 * long and string values keyed by the kPref_ constants. Every helper goes through MyGetPrefs,
 * which falls back to the application instance when given a null context. Setters write at once
 * with commit, and each helper guards against a null key by logging and then either doing nothing
 * or returning the caller's default.
 */
package com.lansavex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class Prefs {

    public final static int CAT_SELECTED_NONE = -1;

    // internal preferences name
    static final String NAME = "Memo_SettingsA";

    // preference keys
    public static final String kPref_ShareOnInstagram = "kPref_ShareOnInstagram";
    public static final String kPref_ShareOnTwitter = "kPref_ShareOnTwitter";
    public static final String kPref_ShareOnFacebook = "kPref_ShareOnFacebook";
    public static final String kPref_UseLocation = "kPref_UseLocation";
    public static final String kPref_ShowedLocationPermissions = "kPref_ShowedLocationPermissions";
    public static final String kPref_TempShareOnInstagram = "kPref_TempShareOnInstagram";
    public static final String kPref_TempShareOnTwitter = "kPref_TempShareOnTwitter";
    public static final String kPref_TempShareOnFacebook = "kPref_TempShareOnFacebook";
    public static final String kPref_RequestKeyPeriod = "kPref_RequestKeyPeriod";
    public static final String kPref_RequestKeyValue = "kPref_RequestKeyValue";



    // do not create this class
    Prefs() {}

    /**
     * Removes every key in this preferences file, including all kPref_ values, and commits at
     * once.
     */
    public static void DeleteUserDefaults(Context ctx)
    {
        SharedPreferences prefs = MyGetPrefs(ctx);
        SharedPreferences.Editor prefsEd = prefs.edit();
        prefsEd.clear();
        // commit writes synchronously and blocks the calling thread until the file is saved.
        prefsEd.commit();
    }

    /**
     * Retrieves the globally used preferences object.
     * Falls back to the application context when ctx is null.
     *
     * @param ctx
     * @return <code>SharedPreferences</code> with globally used settings.
     */
    public static SharedPreferences MyGetPrefs(Context ctx) {
        // A null context is logged and replaced by the application instance, which relies on
        // MyApplication.onCreate having run, since that is where the instance is set.
        if(ctx==null)
        {
            DLog.MyLogERR("dbg: ### ctx=null ###");
            ctx = MyApplication.getInstance();
        }

        // From API 11, MODE_MULTI_PROCESS makes the file be checked for changes by other processes
        // of the app even when already loaded; older versions use MODE_PRIVATE.
        if (Build.VERSION.SDK_INT >= 11) {
            return ctx.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS);
        } else {
            return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
    }

    public static void setBooleanPref(final Context ctx, String name, boolean value) {
        // A null key is logged and the write dropped, so nothing changes in storage.
        if(name==null)
        {
            DLog.MyLogERR("dbg: ### name=null at setBooleanPref ###");
            return;
        }

        final SharedPreferences prefs = MyGetPrefs(ctx);
        final SharedPreferences.Editor prefsEd = prefs.edit();
        prefsEd.putBoolean(name, value);
        prefsEd.commit();
    }
    public static boolean getBooleanPref(final Context ctx, String name, boolean defaultValue) {
        // With a null key the caller's default comes back untouched, the same as for a key never
        // stored.
        if(name==null)
        {
            DLog.MyLogERR("dbg: ### name=null at getBooleanPref ###");
            return defaultValue;
        }

        final SharedPreferences prefs = MyGetPrefs(ctx);
        // getBoolean throws ClassCastException if the key holds a value of another type, so each
        // key must always be written with the same type.
        return prefs.getBoolean(name, defaultValue);
    }

    public static void setIntPref(final Context ctx, String name, int value) {
        if(name==null)
        {
            DLog.MyLogERR("dbg: ### name=null at setIntPref ###");
            return;
        }

        final SharedPreferences prefs = MyGetPrefs(ctx);
        final SharedPreferences.Editor prefsEd = prefs.edit();
        prefsEd.putInt(name, value);
        prefsEd.commit();
    }
    public static int getIntPref(final Context ctx, String name, int defaultValue) {
        if(name==null)
        {
            DLog.MyLogERR("dbg: ### name=null at getIntPref ###");
            return defaultValue;
        }

        final SharedPreferences prefs = MyGetPrefs(ctx);
        // Example: getIntPref(ctx, key, 5) returns 5 until setIntPref has stored a value under
        // that key.
        return prefs.getInt(name, defaultValue);
    }

    public static void setLongPref(final Context ctx, String name, long value) {
        if(name==null)
        {
            DLog.MyLogERR("dbg: ### name=null at setLongPref ###");
            return;
        }

        final SharedPreferences prefs = MyGetPrefs(ctx);
        final SharedPreferences.Editor prefsEd = prefs.edit();
        prefsEd.putLong(name, value);
        prefsEd.commit();
    }
    public static long getLongPref(final Context ctx, String name, long defaultValue) {
        if(name==null)
        {
            DLog.MyLogERR("dbg: ### name=null at getLongPref ###");
            return defaultValue;
        }

        final SharedPreferences prefs = MyGetPrefs(ctx);
        return prefs.getLong(name, defaultValue);
    }

    public static void setStringPref(final Context ctx, String name, String value) {
        if(name==null)
        {
            DLog.MyLogERR("dbg: ### name=null at setStringPref ###");
            return;
        }

        final SharedPreferences prefs = MyGetPrefs(ctx);
        final SharedPreferences.Editor prefsEd = prefs.edit();

        // A null value is stored as an empty string, so getStringPref afterwards returns "" rather
        // than its default.
        if(value==null)
        {
            prefsEd.putString(name, "");
        }
        else
        {
            prefsEd.putString(name, value);
        }

        prefsEd.commit();
    }
    public static String getStringPref(final Context ctx, String name, String defaultValue) {
        if(name==null)
        {
            DLog.MyLogERR("dbg: ### name=null at getStringPref ###");
            return defaultValue;
        }

        final SharedPreferences prefs = MyGetPrefs(ctx);
        // The default only comes back for an absent key, since setStringPref never stores null.
        return prefs.getString(name, defaultValue);
    }
}
