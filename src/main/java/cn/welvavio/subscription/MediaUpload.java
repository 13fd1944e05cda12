/*
 * Uploads a profile avatar in two steps. It first asks the app media endpoint for a grant carrying
 * the image's length and MD5, then checks that grant. It then PUTs the raw bytes straight to the
 * granted URL and returns the grant's fileId.
 */
package cn.welvavio.subscription;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Iterator;

import org.json.JSONObject;

/** Signed COS object upload; avatar bytes never enter JSON or log lines. */
final class MediaUpload {
  static String profileAvatar(Api api, byte[] image) throws Exception {
    String checksum = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(image), Base64.NO_WRAP);
    JSONObject grant = api.request("/api/app/media", Json.obj(
      "operation", "prepareUpload", "businessType", "profile/avatar", "contentType", "image/jpeg",
      "contentLength", image.length, "contentMD5", checksum, "platform", "android", "meta", api.metadata()), api.validToken());
    URL url = new URL(grant.getString("uploadUrl"));
    String objectId = grant.optString("objectId");
    // The grant is used only if it is a server-signed PUT for profile/avatar over https. Its URL
    // path must equal "/" plus an objectId under users/, its query must carry a signature, and
    // expiresAt must still be ahead.
    boolean valid = "serverSignedCosPut".equals(grant.optString("authMode")) && "PUT".equals(grant.optString("method"))
      && "profile/avatar".equals(grant.optString("businessType")) && "https".equals(url.getProtocol())
      && objectId.startsWith("users/") && url.getPath().equals("/" + objectId) && url.getQuery().contains("q-signature=")
      && Instant.parse(grant.getString("expiresAt")).isAfter(Instant.now());
    if (!valid) throw new IOException("图片上传授权无效。");
    JSONObject headers = grant.getJSONObject("requiredHeaders");
    // The grant's headers are sent unchanged with the PUT, so they must repeat the same MD5 and
    // JPEG type.
    if (!checksum.equals(headers.optString("Content-MD5")) || !"image/jpeg".equals(headers.optString("Content-Type"))) throw new IOException("图片上传校验失败。");
    // Redirects are not followed, so the bytes go only to the checked URL. Fixed-length mode sends
    // exactly image.length bytes.
    HttpURLConnection connection = (HttpURLConnection) url.openConnection(); connection.setInstanceFollowRedirects(false); connection.setRequestMethod("PUT"); connection.setDoOutput(true);
    connection.setConnectTimeout(25_000); connection.setReadTimeout(45_000); connection.setFixedLengthStreamingMode(image.length);
    for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) { String name = keys.next(); connection.setRequestProperty(name, headers.getString(name)); }
    try { try (OutputStream out = connection.getOutputStream()) { out.write(image); }
      // A status outside 200–299 throws a user-facing error, and disconnect runs on every path.
      int status = connection.getResponseCode(); if (status < 200 || status >= 300) throw new IOException("图片上传失败，请重试。"); return grant.getString("fileId"); }
    finally { connection.disconnect(); }
  }
}
