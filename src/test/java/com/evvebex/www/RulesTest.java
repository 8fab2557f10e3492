/*
 * Robolectric tests for the server address rules in Prefs and for SecureStore's encrypted storage
 * of the auth JSON and session cookie. The static block registers an AndroidKeyStore provider
 * before any test runs, so SecureStore can get a key under Robolectric.
 */
package com.evvebex.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceKeystore;

/** 各项功能依赖的规则：服务器地址与会话存储。 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    static {
        DeviceKeystore.install();
    }

    @Test
    public void serverAddressIsNormalizedValidatedAndSaved() {
        assertEquals("", Prefs.normalize(null));
        assertEquals("", Prefs.normalize("   "));
        assertEquals("http://a.example", Prefs.normalize(" a.example// "));
        assertEquals("https://a.example/x", Prefs.normalize("https://a.example/x/"));
        assertFalse(Prefs.isValid("http://"));
        assertFalse(Prefs.isValid("ab"));
        assertTrue(Prefs.isValid("abc"));

        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        // A fresh Prefs with nothing saved returns this default.
        assertEquals("https://www.server.example", prefs.server());
        prefs.setServer("127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080", prefs.server());
    }

    @Test
    public void secureStoreRoundTripsAndClearAuthDropsSession() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SecureStore store = new SecureStore(c);
        store.saveAuth("{\"member\":{\"username\":\"张三\"}}");
        store.saveSessionCookie("qiaocheng_member=t1");
        // A new instance reads what the first one wrote, so the data is persisted rather than held
        // per instance.
        SecureStore again = new SecureStore(c);
        assertEquals("{\"member\":{\"username\":\"张三\"}}", again.loadAuth());
        assertEquals("qiaocheng_member=t1", again.loadSessionCookie());

        again.saveAuth("");
        // Saving an empty auth also drops the session cookie, and the first instance sees this.
        assertNull(store.loadAuth());
        assertNull(store.loadSessionCookie());

        c.getSharedPreferences("qiao_secure", Context.MODE_PRIVATE).edit().putString("auth", "v2:x").commit();
        // A stored value the store cannot decrypt loads as null instead of throwing.
        assertNull(store.loadAuth());

        Field cached = SecureStore.class.getDeclaredField("cachedKey");
        cached.setAccessible(true);
        // cachedKey is static and shared by all instances, so it must be cleared or the next save
        // would reuse the old key and never reach the keystore.
        cached.set(null, null);
        Security.removeProvider("AndroidKeyStore");
        // Saving with no keystore provider must not throw, and the auth it wrote cannot be read
        // back even after the provider returns.
        store.saveAuth("{}");
        DeviceKeystore.install();
        assertNull(store.loadAuth());
    }
}
