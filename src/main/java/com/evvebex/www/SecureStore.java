/*
 * Stores the login auth value and the session cookie in a private SharedPreferences file, each
 * encrypted with one AES-GCM key kept in the Android Keystore. The save methods pass values
 * through enc, which writes "v1:" plus Base64 of the IV followed by the ciphertext. The load
 * methods reverse this with dec and turn any failure or empty result into null. The key is created
 * once under a fixed alias and cached in a static field, so all instances share it. Clearing auth
 * also clears the cookie, but clearing the cookie leaves auth in place.
 */
package com.evvebex.www;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 登录会话的安全持久化。
 *
 * 设计要点：
 * - 用 Android Keystore 托管一个 AES-256-GCM 密钥。
 * - 加密结果（IV + 密文）以 Base64 写入独立的 SharedPreferences 文件。
 * - 密文格式：v1:Base64(IV(12) || CIPHERTEXT || TAG(16))。
 *
 * 若 Keystore 不可用则不保存（不落明文）；此前写下的 "raw:" 明文值仍按原样读出。
 */
public final class SecureStore {

    /**
     * Provider name used both to open the keystore and to generate the key inside it.
     */
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String TRANSFORM = "AES/GCM/NoPadding";
    private static final String ALIAS = "qiao_auth_v1";
    /**
     * dec takes the first 12 bytes of the decoded blob as the IV that enc placed there.
     */
    private static final int IV_LEN = 12;
    /**
     * A 128-bit tag, so decryption fails if the stored bytes were changed.
     */
    private static final int TAG_BITS = 128;

    private static final String FILE = "qiao_secure";
    private static final String K_AUTH = "auth";
    private static final String K_SESSION = "session";

    private final SharedPreferences prefs;

    public SecureStore(Context ctx) {
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** 惰性初始化并缓存 AES-GCM 密钥（存于 Android Keystore）。 */
    private static volatile SecretKey cachedKey;

    /**
     * Double-checked locking: the volatile read skips the lock once a key is cached, and the
     * second check inside the lock keeps two threads from both generating a key.
     */
    private static SecretKey key() throws Exception {
        SecretKey k = cachedKey;
        if (k != null) return k;
        synchronized (SecureStore.class) {
            k = cachedKey;
            if (k != null) return k;

            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            // load(null) is required before the AndroidKeyStore provider can be queried.
            ks.load(null);
            if (ks.containsAlias(ALIAS)) {
                KeyStore.Entry e = ks.getEntry(ALIAS, null);
                // If the alias holds something other than a secret key, k stays null and the code
                // falls through to generating a key under the same alias.
                if (e instanceof KeyStore.SecretKeyEntry) {
                    k = ((KeyStore.SecretKeyEntry) e).getSecretKey();
                }
            }
            if (k == null) {
                KeyGenerator kg = KeyGenerator.getInstance("AES", KEYSTORE);
                // The purposes, GCM mode and no-padding setting here must agree with TRANSFORM, or
                // the Keystore rejects the key in Cipher.init.
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build();
                kg.init(spec);
                k = kg.generateKey();
            }
            cachedKey = k;
            return k;
        }
    }

    private static String enc(String plain) {
        try {
            Cipher c = Cipher.getInstance(TRANSFORM);
            // No IV is passed, so the Keystore picks a fresh random one on each call, and it is
            // read back from the cipher so it can be stored.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            // doFinal output already ends with the 16-byte tag, so the tag needs no separate
            // handling.
            byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            // A 5-byte UTF-8 value gives 12 + 5 + 16 = 33 bytes, which become 44 Base64 characters
            // after "v1:".
            return "v1:" + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception ex) {
            // Keystore 不可用时不保存：返回 null，putString(null) 即删除该项。
            return null;
        }
    }

    private static String dec(String stored) {
        if (stored == null) return null;
        // A value tagged "raw:" is returned as the stored text, without decryption.
        if (stored.startsWith("raw:")) return stored.substring(4);
        // Any other prefix is treated as if nothing were stored.
        if (!stored.startsWith("v1:")) return null;
        try {
            byte[] data = Base64.decode(stored.substring(3), Base64.NO_WRAP);
            byte[] iv = new byte[IV_LEN];
            // Data shorter than 12 bytes gives a negative array size here; that exception is
            // caught and null returned, the same as for a tag mismatch or an unavailable key.
            byte[] ct = new byte[data.length - IV_LEN];
            System.arraycopy(data, 0, iv, 0, IV_LEN);
            System.arraycopy(data, IV_LEN, ct, 0, ct.length);
            Cipher c = Cipher.getInstance(TRANSFORM);
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            return new String(c.doFinal(ct), "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    public void saveAuth(String auth) {
        // Null or empty input goes through clearAuth, so the session cookie is removed along with
        // the auth entry.
        if (auth == null || auth.length() == 0) {
            clearAuth();
            return;
        }
        prefs.edit().putString(K_AUTH, enc(auth)).apply();
    }

    public String loadAuth() {
        String v = dec(prefs.getString(K_AUTH, null));
        // A missing entry, a failed decryption and empty decrypted text all come back as null, so
        // callers only need to check for null.
        return (v == null || v.length() == 0) ? null : v;
    }

    public void saveSessionCookie(String cookie) {
        if (cookie == null || cookie.length() == 0) {
            clearSessionCookie();
            return;
        }
        prefs.edit().putString(K_SESSION, enc(cookie)).apply();
    }

    public String loadSessionCookie() {
        String v = dec(prefs.getString(K_SESSION, null));
        return (v == null || v.length() == 0) ? null : v;
    }

    public void clearSessionCookie() {
        prefs.edit().remove(K_SESSION).apply();
    }

    public void clearAuth() {
        prefs.edit().remove(K_AUTH).apply();
        clearSessionCookie();
    }
}
