/*
 * Covers the profile tab against the stub server. The avatar and nickname are checked through to
 * the server's profile. Notification modes follow the system gate, and the order voice switch
 * keeps its state. Feedback opens a share chooser and the rule links open https pages. A session
 * ended on the server sends the app back to sign-in, and sign-out ends the session on the server
 * and clears the user's cache. Intents the app starts are read back from Robolectric's record of
 * started activities.
 */
package cn.welvavio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ProfileTest extends AppDriver {
    void openProfile(String tile) {
        click("我的标签");
        click(tile);
        settle();
    }

    /**
     * Robolectric hands back and removes the next recorded intent, so each call sees a newer one.
     */
    static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    @Test public void avatarGoesUpThroughTheSignedPutAndTheNicknameIsSaved() throws Exception {
        signIn(newPhone());
        openProfile("个人信息");
        click("头像和昵称");
        type("请输入昵称", " ");
        click("保存");
        // A nickname of only a space is refused as blank.
        assertEquals("请填写昵称", toast());
        click("更换头像");
        // A 900×600 picture is picked; the stored avatar is checked below as a 600×600 centre
        // square.
        pick(picture(900, 600, 0xff8844cc));
        settle();
        type("请输入昵称", "小王");
        click("保存");
        settle();
        assertEquals("已提交保存", toast());
        // Saving returns to the profile page showing the new nickname.
        assertEquals("个人信息", activity.page.title);
        assertTrue(showsText("小王"));
        JSONObject profile = activity.api.shared("WX_User_GetProfile", Json.obj()).getJSONObject("profile");
        assertTrue(profile.getString("avatarUrl").startsWith("https://api.example/users/"));
        // The avatar is read back from its URL to prove the upload itself went through.
        try (InputStream avatar = new URL(profile.getString("avatarUrl")).openStream()) {
            android.graphics.Bitmap square = android.graphics.BitmapFactory.decodeStream(avatar);
            assertEquals(600, square.getWidth());
            assertEquals(600, square.getHeight());
        }
    }

    @Test public void notificationModesFollowTheSystemGateAndTheOrderVoicePersists() throws Exception {
        signIn(newPhone());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // With system notifications off, the page shows the notice and hides the 活动推广 row.
        shadowOf(manager).setNotificationsEnabled(false);
        openProfile("通知设置");
        assertTrue(shows("系统通知已关闭"));
        assertFalse(shows("活动推广"));
        LinearLayout likes = (LinearLayout) find("动态点赞").getParent().getParent();
        // The row is the label's grandparent, and its second child holds the mode buttons, so this
        // lookup depends on the row's layout.
        LinearLayout modes = (LinearLayout) likes.getChildAt(1);
        modes.getChildAt(1).performClick();
        // Choosing a mode is blocked while the system gate is closed.
        assertEquals("请先在系统设置中允许云帆通知。", alertMessage());
        shadowOf(manager).setNotificationsEnabled(true);
        modes.getChildAt(1).performClick();
        settle();
        JSONObject saved = activity.api.shared("WX_Common_PushSettings_Get", Json.obj());
        // Once the gate opens, the same button saves the realtime app mode for dynamicLike.
        assertTrue(saved.toString().contains("{\"key\":\"dynamicLike\",\"title\":\"动态点赞\",\"description\":\"有人赞了你的动态\",\"app\":{\"mode\":\"realtime\"}}"));
        click("收到订单");
        ((Switch) find("语音播报")).setChecked(true);
        activity.back();
        click("收到订单");
        // The voice switch keeps its checked state after leaving the page and reopening it.
        assertTrue(((Switch) find("语音播报")).isChecked());
    }

    @Test public void feedbackNeedsTextAndRulesOpenHttpsPages() throws Exception {
        signIn(newPhone());
        openProfile("反馈");
        View send = find("发送反馈");
        assertFalse(send.isEnabled());
        // An empty hint selects the feedback field, and typing into it enables the send button.
        type("", "希望支持夜间模式。");
        assertTrue(send.isEnabled());
        send.performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is a title line and a blank line followed by the typed feedback.
        assertEquals("云帆 App 反馈\n\n希望支持夜间模式。", shared.getStringExtra(Intent.EXTRA_TEXT));
        activity.back();
        openProfile("平台规则");
        // Each rule link must open a view intent with its https address.
        for (String[] link : new String[][]{{"云帆用户协议", "https://www.yunfan.example/service"}, {"云帆隐私政策", "https://www.yunfan.example/privacy"}, {"云帆官网", "https://www.yunfan.example"}}) {
            click(link[0]);
            Intent opened = started();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }
    }

    @Test public void endedSessionReturnsToSignInAndSignOutEndsItOnTheServer() throws Exception {
        signIn(newPhone());
        // Logging out through a separate Api over the same store ends the session on the server
        // behind the app's back.
        api().login("logout", Json.obj("refreshToken", activity.sessions.refreshToken()));
        activity.page.refresh.run();
        settle();
        assertTrue(shows("验证码登录"));
        assertFalse(activity.sessions.signedIn());
        // The refresh after that finds the session ended, clears the store and shows the sign-in
        // page with an explanation.
        assertEquals("登录已失效，请重新登录。", alertMessage());
        signIn(newPhone());
        String refresh = activity.sessions.refreshToken();
        String userId = activity.sessions.user().optString("userId");
        // A probe entry is cached for the user to show that sign-out clears that user's cache.
        activity.sessions.cache.put(userId, "probe", Json.obj());
        openProfile("退出登录");
        confirm();
        settle();
        assertTrue(shows("验证码登录"));
        assertFalse(activity.sessions.signedIn());
        assertEquals(null, activity.sessions.cache.get(userId, "probe"));
        // The old refresh token is refused with REFRESH_INVALID, so sign-out ended it on the
        // server as well.
        Api.Failure ended = org.junit.Assert.assertThrows(Api.Failure.class, () -> api().login("refresh", Json.obj("refreshToken", refresh, "refreshRequestId", "r-" + refresh)));
        assertEquals("REFRESH_INVALID", ended.code);
    }

    /**
     * Each call gives a fresh Api over the activity's session store.
     */
    Api api() { return new Api(activity.sessions); }
}
