/*
 * Builds one Prefs and one SecureStore when the process starts and keeps them on a static
 * instance. Activities then share the same settings and stored secrets through ChatApp.get().
 */
package com.evvebex.www;

import android.app.Application;

/**
 * 应用入口：持有全局的 Prefs 与 SecureStore。
 */
public class ChatApp extends Application {

    private static ChatApp instance;

    private Prefs prefs;
    private SecureStore secure;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = new Prefs(this);
        secure = new SecureStore(this);
    }

    public static ChatApp get() {
        return instance;
    }

    public Prefs prefs() {
        return prefs;
    }

    public SecureStore secure() {
        return secure;
    }
}
