/*
 * Covers the sign-in page as first shown, SMS sign-in and a session surviving a restart, and the
 * one-click paths. The one-click cases are a missing SIM and a number with two accounts. It also
 * covers rejection of a wrong code and of a session the store refuses. One-click answers come from
 * the OneClickLogin stub, primed with a carrier token from the stub server.
 */
package cn.welvavio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import carrier.auth.OneClickLogin;

public class SignInTest extends AppDriver {
    @Test public void launcherShowsSignInWhenSignedOut() {
        launch();
        assertTrue(shows("验证码登录"));
        assertTrue(shows("本机号码一键登录"));
        click("验证码登录");
        // Until the agreement is accepted, SMS sign-in is refused with a toast.
        assertEquals("请先阅读并同意用户协议和隐私政策", toast());
    }

    @Test public void smsSignInReachesHomeAndSurvivesRestart() throws Exception {
        String phone = newPhone();
        signIn(phone);
        assertTrue(activity.sessions.signedIn());
        assertTrue(shows("系统消息"));
        activity.finish();
        launch();
        // After a restart the stored session opens the home page without signing in again.
        assertEquals("首页", activity.page.title);
        assertFalse(shows("验证码登录"));
    }

    @Test public void oneClickWithoutSimExplainsTheFailure() {
        launch();
        click("同意用户协议和隐私政策");
        click("本机号码一键登录");
        assertTrue(alertMessage().startsWith("未检测到可用的 SIM 卡"));
        // The message states the reason first and ends with the error code.
        assertTrue(alertMessage().endsWith("错误码：600007"));
        assertFalse(activity.sessions.signedIn());
    }

    @Test public void oneClickNumberWithTwoAccountsAsksWhichOne() {
        launch();
        click("同意用户协议和隐私政策");
        // The stub is primed with a carrier token for a number that has two accounts.
        OneClickLogin.answerWith(server.carrierToken("13800000009"));
        click("本机号码一键登录");
        // The account choice is made only after the dialog is up and no mutation is still running.
        waitFor("account choice", () -> alert() != null && alert().isShowing() && !activity.mutationRunning);
        choose("生活号");
        waitFor("home", () -> "首页".equals(activity.page.title));
        assertEquals("u-life", activity.sessions.user().optString("userId"));
    }

    @Test public void wrongSmsCodeLeavesTheUserSignedOut() {
        launch();
        click("同意用户协议和隐私政策");
        click("验证码登录");
        type("请输入手机号", newPhone());
        // 000000 is not the code the stub sent, so sign-in fails.
        type("请输入验证码", "000000");
        click("登录");
        settle();
        assertEquals("验证码错误或已过期。", alertMessage());
        assertFalse(activity.sessions.signedIn());
    }

    @Test public void aSessionTheStoreRefusesLeavesTheUserSignedOut() {
        launch();
        // A session whose expiry is in the past is handed straight to auth; the store refuses it
        // and the user stays on the sign-in page.
        activity.auth.answer(Json.obj("authMode", "opaqueSession", "sessionToken", "t", "sessionExpiresAt", "2020-01-01T00:00:00Z", "user", Json.obj("userId", "u")));
        assertEquals("登录会话无效，请重新登录。", alertMessage());
        assertFalse(activity.sessions.signedIn());
        assertTrue(shows("验证码登录"));
    }
}
