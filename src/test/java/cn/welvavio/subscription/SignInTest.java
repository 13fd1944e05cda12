package cn.welvavio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends AppDriver {
    @Test public void launcherShowsSignInWhenSignedOut() {
        launch();
        assertTrue(shows("验证码登录"));
        assertTrue(shows("本机号码一键登录"));
        click("验证码登录");
        assertEquals("请先阅读并同意用户协议和隐私政策", toast());
    }

    @Test public void smsSignInReachesHomeAndSurvivesRestart() throws Exception {
        String phone = newPhone();
        signIn(phone);
        assertTrue(activity.sessions.signedIn());
        assertTrue(shows("系统消息"));
        activity.finish();
        launch();
        assertEquals("首页", activity.page.title);
        assertFalse(shows("验证码登录"));
    }
}
