/*
 * Picks profile display values from a server profile and the session user. Each inner call
 * supplies the default for the outer one, so pending fields are tried first, then saved ones, then
 * the user's fields where used, ending at an empty string.
 */
package cn.welvavio.subscription;

import org.json.JSONObject;

final class ProfileValues {
    static String nickname(JSONObject profile, JSONObject user) { return Json.text(profile, "pendingNickname", Json.text(profile, "nickname", Json.text(profile, "nickName", Json.text(user, "nickname", "")))); }
    static String avatarUrl(JSONObject profile, JSONObject user) { return Json.text(profile, "pendingAvatarUrl", Json.text(profile, "avatarUrl", Json.text(user, "avatarUrl", Json.text(user, "avatarURL", "")))); }
    static String avatarFileId(JSONObject profile) { return Json.text(profile, "pendingAvatarFileId", Json.text(profile, "avatarFileId", "")); }
}
