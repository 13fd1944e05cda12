/*
 * Remembers which images one draft has already uploaded, so retries reuse their media ids. It also
 * keeps one idempotency key per distinct payload text.
 */
package cn.welvavio.subscription;

import android.util.Base64;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaDraft {
  /**
   * Keys are compared by array identity, so an equal copy of an image is uploaded again.
   */
  final IdentityHashMap<byte[], String> uploaded = new IdentityHashMap<>();
String lastPayload = "", idempotencyKey = UUID.randomUUID().toString();
JSONArray prepare(Api api, List<byte[]> images, String operation, JSONObject context) throws Exception {
  List<String> ids = new ArrayList<>();
  for (byte[] image : images) {
    String id = uploaded.get(image);
    if (id == null) {
      JSONObject payload = Json.parse(context.toString()); Json.put(payload, "imageContentType", "image/jpeg");
      Json.put(payload, "imageBase64", Base64.encodeToString(image, Base64.NO_WRAP));
      // If a later upload throws, the ids already stored stay and are reused on the next call.
      id = api.subscription(operation, payload).getString("mediaId"); uploaded.put(image, id);
    }
    ids.add(id);
  } return new JSONArray(ids);
}
String key(JSONObject payload) {
  String canonical = payload.toString(); if (!lastPayload.equals(canonical)) { lastPayload = canonical; idempotencyKey = UUID.randomUUID().toString(); }
  return idempotencyKey;
}
/**
 * The map is cleared only after the call returns, so a failed discard can be retried with the same
 * ids.
 */
void discard(Api api, String operation) throws Exception { if (!uploaded.isEmpty()) { api.subscription(operation, Json.obj("mediaIds", new JSONArray(uploaded.values()))); uploaded.clear(); } }
void committed(List<byte[]> currentImages) { for (byte[] image : currentImages) uploaded.remove(image); }
}
