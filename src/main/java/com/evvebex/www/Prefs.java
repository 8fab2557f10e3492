/*
 * Keeps app settings in a private SharedPreferences file: a server address, normalized both when
 * saved and when read, and a flag that only ever goes from false to true once the location
 * permission has been asked. normalize and isValid are static, so callers can check raw input
 * before passing it to setServer.
 */
package com.evvebex.www;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 持久化存储：服务器地址、是否已问过定位权限等。
 */
public final class Prefs {

    private static final String FILE = "qiao_prefs";
    private static final String K_SERVER = "server_url";
    private static final String K_ASKED_LOC = "asked_loc_perm";

    private final SharedPreferences prefs;

    public Prefs(Context ctx) {
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** 返回 setServer 保存的服务器地址；尚未保存时返回内置地址。 */
    public String server() {
        // Normalizing on read as well means the built-in default comes back in the same form as a
        // saved value.
        return normalize(prefs.getString(K_SERVER, "https://www.server.example"));
    }

    public void setServer(String url) {
        prefs.edit().putString(K_SERVER, normalize(url)).apply();
    }

    public boolean hasServer() {
        // False only after setServer saved null or blank text, since normalize turns that into an
        // empty string and getString then returns it instead of the default.
        return server().length() > 0;
    }

    public boolean askedLocationPermission() {
        return prefs.getBoolean(K_ASKED_LOC, false);
    }

    public void markAskedLocationPermission() {
        prefs.edit().putBoolean(K_ASKED_LOC, true).apply();
    }

    /** 规范化服务器地址：去首尾空白、补协议、去尾部斜杠。 */
    public static String normalize(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.length() == 0) return "";
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            s = "http://" + s;
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** 简单校验：长度足够，且协议之后还有内容。 */
    public static boolean isValid(String raw) {
        String s = normalize(raw);
        if (s.length() < 10) return false;
        int scheme = s.indexOf("://");
        // normalize forces the scheme prefix, so "://" is found at index 4 or 5, and the length
        // test requires at least one character after it.
        return scheme > 0 && s.length() > scheme + 3;
    }
}
