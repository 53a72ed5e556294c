/*
 * Static accessors over one private SharedPreferences file holding login state, credentials,
 * session id, user rank, server address, a custom signal string and a device flag. Each getter
 * opens the file and returns the stored value or a fixed default. Each setter opens it, writes one
 * key and calls apply(), which updates the in-memory map at once and writes to disk in the
 * background. Nothing is cached in the class, so a getter called right after a setter sees the new
 * value. No method checks that keys agree with each other, such as is_logged_in against
 * session_id.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import app.auth.UserSession;

/**
 * All values live in the private "selvitoSettings" preferences. Each getter and setter pair must use
 * the same key.
 */
public class AppSettings {
    public static String getCustomSignal(Context context) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        // Returns the empty string when the key was never written, so callers cannot tell "unset"
        // from a stored empty value.
        return settings.getString("custom_signal", "");
    }

    public static String getPassword(Context context) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        return settings.getString("password", "");
    }

    public static String getServerAddress(Context context) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        // Unlike the other string getters, the default here is null, so callers must null-check
        // the address before building anything from it.
        return settings.getString("server_address", null);
    }

    public static String getSessionId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        return settings.getString("session_id", "");
    }

    public static int getUserRank(Context context) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        // With no stored rank, returns the numeric value of USER_RANK_UNDEFINED; a stored int is
        // returned as is, without checking it against the enum's values.
        return settings.getInt("user_rank", UserSession.UserRank.USER_RANK_UNDEFINED.getValue());
    }

    public static String getUsername(Context context) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        return settings.getString("username", "");
    }

    public static boolean isSelvitoDevice(Context context) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        // The flag lives under the key "current_device", not a key matching the method name;
        // setSelvitoDevice writes the same key.
        return settings.getBoolean("current_device", false);
    }

    public static boolean isLoggedIn(Context context) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install reads as logged out until setLoggedIn(context,
        // true) runs.
        return settings.getBoolean("is_logged_in", false);
    }

    public static void setCustomSignal(Context context, String data) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("custom_signal", data);
        // apply() returns immediately and reports no disk-write failure to the caller; every
        // setter below follows the same pattern.
        editor.apply();
    }

    public static void setSelvitoDevice(Context context, boolean isSelvito) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("current_device", isSelvito);
        editor.apply();
    }

    public static void setLoggedIn(Context context, boolean b) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_logged_in", b);
        editor.apply();
    }

    public static void setPassword(Context context, String data) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("password", data);
        editor.apply();
    }

    public static void setServerAddress(Context context, String data) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server_address", data);
        editor.apply();
    }

    public static void setSessionId(Context context, String data) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("session_id", data);
        editor.apply();
    }

    public static void setUserRank(Context context, int rank) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("user_rank", rank);
        // Any int is stored unchanged, so getUserRank returns exactly what was written here,
        // including values outside the UserRank enum.
        editor.apply();
    }

    public static void setUsername(Context context, String data) {
        SharedPreferences settings = context.getSharedPreferences("selvitoSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("username", data);
        editor.apply();
    }
}
