/*
 * STAND-IN for the carrier one-click sign-in SDK (a sign-in service; this machine has no SIM and no
 * carrier gateway). It holds only what AuthScreens calls. Like the SDK on a phone without a SIM it
 * answers failure 600007; only a test's own call to answerWith makes it hand out a token once,
 * which the stub backend exchanges for the session of the number it was issued for.
 */
package carrier.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class OneClickLogin {
    private static volatile String token;

    private OneClickLogin() {}

    /** For tests only: the next request succeeds with this token. */
    public static void answerWith(String value) { token = value; }

    /** Asks the carrier for a sign-in token; the JSON result arrives on the main thread. */
    public static void requestToken(Context context, Consumer<JSONObject> result) {
        String value = token;
        token = null;
        JSONObject answer = new JSONObject();
        try {
            if (value != null) answer.put("code", "600000").put("token", value).put("vendorName", "CMCC").put("msg", "success");
            else answer.put("code", "600007").put("vendorName", "unknown").put("msg", "no SIM card, vendorCode: -1");
        } catch (JSONException e) { throw new IllegalStateException(e); }
        new Handler(Looper.getMainLooper()).post(() -> result.accept(answer));
    }
}
