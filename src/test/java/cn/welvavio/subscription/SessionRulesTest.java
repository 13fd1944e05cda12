/*
 * Checks SessionStore and Api token rules on their own store and Api, outside the activity. Real
 * sessions come from the stub backend through sendSmsCode and smsLogin. Variants are built as
 * copies with one field changed. The tests show that save rejects malformed or expired sessions
 * without touching the stored one, and that a token close to expiry is refreshed before a call.
 * Only a REFRESH_INVALID answer signs the user out.
 */
package cn.welvavio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SessionRulesTest extends AppDriver {
    /**
     * The store lives on the application context, so a second store over the same context reads
     * what this one saved.
     */
    SessionStore sessions = new SessionStore(RuntimeEnvironment.getApplication());
    Api api = new Api(sessions);

    /** A real session from the stub backend, through the app's own sign-in calls. */
    JSONObject session() throws Exception {
        String phone = newPhone();
        api.login("sendSmsCode", Json.obj("phone", phone));
        return api.login("smsLogin", Json.obj("phone", phone, "code", smsCode(phone)));
    }

    static JSONObject with(JSONObject session, String key, Object value) throws Exception {
        // The copy is made through a string round trip so changing it leaves the original session
        // untouched.
        JSONObject copy = new JSONObject(session.toString());
        copy.put(key, value);
        return copy;
    }

    @Test public void saveRefusesABadSessionAndKeepsTheStoredOne() throws Exception {
        JSONObject good = session();
        sessions.save(good);
        for (JSONObject bad : new JSONObject[]{with(good, "authMode", "cookie"), with(good, "sessionToken", ""), with(good, "user", new JSONObject()),
                with(good, "sessionExpiresAt", Instant.now().minusSeconds(5).toString()), with(good, "sessionExpiresAt", "tomorrow")}) {
            assertThrows(Exception.class, () -> sessions.save(bad));
        }
        // A fresh store still holds the good token, so each refused save left storage unchanged.
        assertEquals(good.getString("sessionToken"), new SessionStore(RuntimeEnvironment.getApplication()).token());
    }

    @Test public void tokenNearExpiryIsRefreshedBeforeTheCall() throws Exception {
        JSONObject session = session();
        // An expiry 60 seconds ahead counts as expiring soon, so the call must refresh first. The
        // token then changes and no longer expires soon.
        sessions.save(with(session, "sessionExpiresAt", Instant.now().plusSeconds(60).toString()));
        JSONObject mine = api.subscription("subscription.mine", Json.obj());
        assertTrue(mine.has("items"));
        assertNotEquals(session.getString("sessionToken"), sessions.token());
        assertFalse(sessions.expiresSoon());
    }

    @Test public void endedRefreshSignsOutButAnotherErrorKeepsTheSession() throws Exception {
        JSONObject session = session();
        JSONObject nearExpiry = with(session, "sessionExpiresAt", Instant.now().plusSeconds(60).toString());
        Api failing = new Api(sessions) {
            // Every request, the refresh included, fails with RATE_LIMITED.
            @Override JSONObject request(String path, JSONObject body, String token) throws Exception { throw new Failure("RATE_LIMITED", "请求过于频繁"); }
        };
        sessions.save(nearExpiry);
        assertThrows(Api.Failure.class, failing::validToken);
        // A refresh that fails for another reason keeps the user signed in.
        assertTrue(sessions.signedIn());
        api.login("logout", Json.obj("refreshToken", session.getString("refreshToken")));
        Api.Failure ended = assertThrows(Api.Failure.class, api::validToken);
        assertEquals("REFRESH_INVALID", ended.code);
        // Once the server has ended the refresh token, validToken fails with REFRESH_INVALID and
        // the store signs the user out.
        assertFalse(sessions.signedIn());
    }
}
