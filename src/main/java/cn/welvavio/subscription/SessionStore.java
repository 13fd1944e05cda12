/*
 * Keeps the signed-in session as a JSON object in memory and persists it in private preferences,
 * encrypted with an AES-GCM key held in the Android keystore. The constructor decrypts the stored
 * copy once. save validates, encrypts and commits before replacing the in-memory object, and clear
 * wipes both along with the user's cached responses. All methods except the constructor lock the
 * instance. A per-install device id and a refresh request id live in the same preferences.
 */
package cn.welvavio.subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SessionStore {
    private final SharedPreferences prefs;
    final ResponseCache cache;
    /**
     * Never null: read and clear fall back to an empty object.
     */
    private JSONObject session;

    SessionStore(Context context) {
        cache = new ResponseCache(context);
        prefs = context.getSharedPreferences("private_session", Context.MODE_PRIVATE);
        session = read();
    }

    synchronized String deviceId() {
        // Created on the first call and reused afterwards; apply writes it asynchronously.
        String id = prefs.getString("installation", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installation", id).apply();
        }
        return id;
    }

    synchronized JSONObject user() {
        return Json.child(session, "user");
    }

    synchronized String token() {
        return session.optString("sessionToken");
    }

    synchronized String refreshToken() {
        return session.optString("refreshToken");
    }

    // Stable id reused for refresh retries until a new session is saved.
    synchronized String refreshRequestId() throws Exception {
        // Written with commit so the id is on disk before any request uses it; save and clear
        // remove it, so each saved session starts with a fresh id.
        String id = prefs.getString("refresh_request_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            if (!prefs.edit().putString("refresh_request_id", id).commit()) {
                throw new Exception("无法保存登录续期请求，请重试。");
            }
        }
        return id;
    }

    synchronized boolean signedIn() {
        // A session with a refresh token counts even when expired; without one, it needs more than
        // 90 seconds left.
        return !token().isEmpty() && (!refreshToken().isEmpty() || !expiresSoon());
    }

    synchronized boolean expiresSoon() {
        try {
            // A missing or unparseable expiry counts as expiring.
            return Instant.parse(session.optString("sessionExpiresAt")).isBefore(Instant.now().plusSeconds(90));
        } catch (Exception exception) {
            return true;
        }
    }

    synchronized void save(JSONObject value) throws Exception {
        // A malformed expiry makes Instant.parse throw its own parse error instead of the message
        // below.
        if (!"opaqueSession".equals(value.optString("authMode")) ||
                value.optString("sessionToken").isEmpty() ||
                Json.child(value, "user").optString("userId").isEmpty() ||
                !Instant.parse(value.optString("sessionExpiresAt")).isAfter(Instant.now())) {
            throw new Exception("登录会话无效，请重新登录。");
        }
        // Stored as "base64(iv):base64(ciphertext)".
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates one; read rebuilds the parameters from the
        // stored IV with a 128-bit tag.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // The ciphertext and the removal of the refresh id are committed together before the
        // memory copy changes, so a failed write leaves the old session in place.
        if (!prefs.edit().putString("encrypted", encoded).remove("refresh_request_id").commit()) {
            throw new Exception("无法安全保存登录信息。");
        }
        session = value;
    }

    synchronized void clear() {
        // Runs before the session is replaced, because user() reads the current session for the
        // user id.
        cache.clear(user().optString("userId"));
        session = Json.obj();
        prefs.edit().remove("encrypted").remove("refresh_request_id").apply();
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is generated once under this alias and reused; if it is gone, read cannot
        // decrypt the old data and yields an empty session.
        if (!store.containsAlias("firegroup.session.v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    "firegroup.session.v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("firegroup.session.v1", null);
    }

    private JSONObject read() {
        try {
            String[] data = prefs.getString("encrypted", "").split(":");
            // Base64 output never contains ':', so a well-formed entry splits into exactly two
            // parts; a missing entry gives an empty object.
            if (data.length != 2) return Json.obj();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(data[0], Base64.NO_WRAP)));
            return new JSONObject(new String(cipher.doFinal(Base64.decode(data[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
        } catch (Exception exception) {
            return Json.obj();
        }
    }
}
