/*
 * Static helpers over two SharedPreferences stores. Session state (token, admin flag, remember-me)
 * lives in a private file named pref and is written with commit. Connection and display settings
 * are read from the default preference store, with fallbacks taken from string resources for host
 * and port. BASE_URL joins scheme, host and port into the root that MyApiAdapter gives Retrofit.
 */
package com.zalnefen.autoloaducf.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalnefen.autoloaducf.R;

import java.util.HashSet;
import java.util.Set;

public class Preferences {

    private static final String PREF_NAME = "pref";

    private static final String PREF_TOKEN = "TOKEN";
    private static final String PREF_ADMIN = "IS_ADMIN";
    private static final String PREF_REMEMBER_ME = "REMEMBER_ME";

    private static final String PREF_DEBUG_MODE = "pref_debug_mode";
    private static final String PREF_REQUIRE_ADMIN = "pref_require_admin";

    private static final String PREF_HOST = "pref_host";
    private static final String PREF_PORT = "pref_port";
    private static final String PREF_NO_HTTP = "pref_no_use_http";

    /**
     * commit writes synchronously and returns whether the write succeeded; that result is not
     * checked here.
     */
    public static void saveToken(Context context, String token, boolean is_admin){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_TOKEN, token);
        editor.putBoolean(PREF_ADMIN, is_admin);
        editor.commit();
    }

    /**
     * Stores an empty token and a false admin flag instead of removing the keys, so TOKEN and
     * IS_ADMIN return the same values as when nothing was ever saved.
     */
    public static void clearToken(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_TOKEN, "");
        editor.putBoolean(PREF_ADMIN, false);
        editor.commit();
    }

    public static void rememberUser(Context context, boolean rememberMe){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_REMEMBER_ME, rememberMe);
        editor.commit();
    }

    public static boolean remember(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PREF_REMEMBER_ME, false);
    }

    /**
     * The fallback when no token is stored equals what clearToken writes, so callers can treat a
     * cleared session and a fresh install the same.
     */
    public static String TOKEN(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PREF_TOKEN, "");
    }

    public static boolean IS_ADMIN(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PREF_ADMIN, false);
    }

    /**
     * Defaults to true when the setting has never been written.
     */
    public static boolean REQUIRE_ADMIN(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(PREF_REQUIRE_ADMIN, true);
    }

    public static boolean DEBUG_MODE(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(PREF_DEBUG_MODE, false);
    }

    private static String HOST(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PREF_HOST, context.getString(R.string.host_default));
    }

    /**
     * The port is stored as a string, so its fallback comes from a string resource and it is
     * joined into BASE_URL as is.
     */
    private static String PORT(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PREF_PORT, context.getString(R.string.port_default));
    }

    private static boolean NO_HTTP(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(PREF_NO_HTTP, false);
    }

    public static String BASE_URL(Context context) {
        return (NO_HTTP(context) ? "https://":"http://") +
                HOST(context) + ":" + PORT(context) + "/";
    }

    /**
     * Returns the stored set for fields_admin_view, or a new empty set when none is stored; a set
     * returned by SharedPreferences must not be modified in place.
     */
    public static Set<String> SHOW_FIELDS(Context context) {
        Set<String> strings = new HashSet<>();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getStringSet("fields_admin_view", strings);
    }

}
