/*
 * Sends JSON POST requests to the backend and returns the "data" object of each reply, adding
 * session details and a bearer token held in the shared SessionStore. Authenticated calls go
 * through validToken, which refreshes an expiring token by calling login first. subscription then
 * caches the replies of read operations per user and serves a cached copy when the network fails.
 * shared renames a few actions onto a common route before posting. Every request ends in post,
 * which only allows HTTPS and only accepts a well-formed success envelope.
 */
package cn.welvavio.subscription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Api {
    final SessionStore session;
    Api(SessionStore session) { this.session = session; }

    /**
     * Built fresh on each call; supported contract versions are listed newest first, 2 then 1.
     */
    JSONObject metadata() { return Json.obj(
        "clientVersion", "1.0.3",
        "buildNumber", 1,
        "supportedContractVersions", new JSONArray(Arrays.asList(2, 1)),
        "capabilities", new JSONArray(),
        "platform", "android"); }

    /**
     * Fills in the caller's body object rather than a copy, and sends an empty token so no
     * Authorization header is set.
     */
    JSONObject login(String operation, JSONObject body) throws Exception {
        Json.put(body, "operation", operation); Json.put(body, "platform", "android");
        Json.put(body, "deviceId", session.deviceId()); Json.put(body, "meta", metadata());
        return request("/api/app/login", body, "");
    }

    /**
     * Synchronized on this Api, so concurrent callers wait while one refresh runs. If the token is
     * expiring but no refresh token exists, the current token is still returned.
     */
    synchronized String validToken() throws Exception {
        if (!session.signedIn()) throw new Failure("AUTH_REQUIRED", "登录已失效，请重新登录。");
        if (session.expiresSoon() && !session.refreshToken().isEmpty()) {
            try {
                session.save(login("refresh", Json.obj("refreshToken", session.refreshToken(), "refreshRequestId", session.refreshRequestId())));
            } catch (Failure e) {
                // Only AUTH_REQUIRED or a code containing "REFRESH" signs the user out; HTTP_500
                // or INVALID_RESPONSE keep the session for a later retry. Plain IOExceptions skip
                // this catch entirely.
                if (e.code.equals("AUTH_REQUIRED") || e.code.contains("REFRESH")) session.clear();
                throw e;
            }
        }
        return session.token();
    }

    JSONObject subscription(String operation, JSONObject body) throws Exception {
        Json.put(body, "operation", operation);
        String token = validToken();
        String userId = session.user().optString("userId");
        // The key includes the operation just added, so different operations with equal fields
        // never share an entry.
        String cacheKey = body.toString();
        // The operation's suffix decides reads: "x.detail" is cached, while "x.update" counts as a
        // write.
        boolean read = operation.endsWith(".mine") || operation.endsWith(".detail") || operation.endsWith(".posts") || operation.endsWith(".organization") || operation.endsWith(".subscribers") || operation.endsWith(".get");
        try {
            JSONObject response = request("/api/app/subscription", body, token);
            // Any write drops that user's whole cache so later reads cannot return data that
            // predates it.
            if (read) session.cache.put(userId, cacheKey, response); else session.cache.clear(userId);
            return response;
        } catch (IOException e) {
            // Failure is a server answer and is rethrown; only transport errors such as a timeout
            // on "x.mine" fall back to a cached copy flagged "_fromCache".
            if (read && !(e instanceof Failure)) {
                JSONObject cached = session.cache.get(userId, cacheKey);
                if (cached != null) { Json.put(cached, "_fromCache", true); return cached; }
            }
            throw e;
        }
    }

    /**
     * For example, WX_User_SaveAvatarName is posted to /api/functions/WX_User_Profile_Manage with
     * action set to that route and routeAction keeping the original name.
     */
    JSONObject shared(String action, JSONObject body) throws Exception {
        String routeAction;
        switch (action) {
            case "WX_User_SaveAvatarName": routeAction = "WX_User_Profile_Manage"; break;
            case "WX_Common_PushSettings_Get":
            case "WX_Common_PushSettings_Save": routeAction = "WX_Common_PushSettings_Manage"; break;
            default: routeAction = action; break;
        }
        String token = validToken(); Json.put(body, "action", routeAction);
        if (!routeAction.equals(action)) Json.put(body, "routeAction", action);
        // The token travels both in the Authorization header and inside the body under "__auth".
        Json.put(body, "__auth", Json.obj("type", "appSession", "channel", "android", "sessionToken", token));
        Json.put(body, "meta", metadata());
        return request("/api/functions/" + routeAction, body, token);
    }

    JSONObject request(String path, JSONObject body, String token) throws Exception { return post(new URL("https://api.example" + path), body, token); }
    /**
     * Extends IOException so subscription can tell server answers apart from transport errors.
     */
    static class Failure extends IOException { final String code; Failure(String code, String message) { super(message); this.code = code; } }
    static byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192]; int count;
        while ((count = input.read(chunk)) != -1) {
            // Checked before writing, so at most 16 MiB (16,777,216 bytes) is ever buffered.
            if (output.size() + count > 16 * 1024 * 1024) throw new IOException("服务响应过大。");
            output.write(chunk, 0, count);
        }
        return output.toByteArray();
    }
    static JSONObject post(URL url, JSONObject body, String token) throws Exception {
        if (!"https".equals(url.getProtocol())) throw new Failure("HTTPS_REQUIRED", "接口必须使用 HTTPS。");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Without redirects, a 3xx reply is not followed and ends in a Failure further down.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(25000); connection.setReadTimeout(45000);
        connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.setRequestProperty("Accept", "application/json");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            // The length is the UTF-8 byte count, not the character count, which differs for
            // non-ASCII text.
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            // An error status can come with no body stream, which is reported as HTTP_<status>.
            int status = connection.getResponseCode(); InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new Failure("HTTP_" + status, "服务暂时不可用，请稍后重试。");
            JSONObject parsed;
            try (InputStream input = stream) {
                parsed = new JSONObject(new String(readBytes(input), StandardCharsets.UTF_8));
            } catch (JSONException e) { throw new Failure("INVALID_RESPONSE", "服务返回了无法识别的数据，请稍后重试。"); }
            Object code = parsed.opt("code"); JSONObject data = parsed.optJSONObject("data");
            // An account selection prompt arrives as 409 and is handed back to the caller as data.
            if (status == 409 && data != null && "accountSelection".equals(data.optString("authMode"))) return data;
            // Success needs a 2xx status, a numeric code equal to 0 (0 or 0.0) and a data object.
            // A string "0" code fails with code "0", and a missing code gives "null".
            if (status < 200 || status >= 300 || !(code instanceof Number) || ((Number) code).doubleValue() != 0 || data == null) throw new Failure(String.valueOf(code), parsed.optString("message", "操作失败，请稍后重试。"));
            return data;
        } finally { connection.disconnect(); }
    }
}
