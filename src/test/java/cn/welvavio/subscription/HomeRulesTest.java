/*
 * Checks display rules directly, without signing in: relative message dates, which messages can be
 * opened, and the cap on the unread badge. The first two call static helpers, and the badge test
 * launches the activity and adds rows to a fresh home page.
 */
package cn.welvavio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class HomeRulesTest extends AppDriver {
    @Test public void messageDatesAreRelativeThenStamped() {
        Instant now = Instant.now();
        // 30 seconds ago reads as just now and 125 seconds as two minutes; three days back falls
        // through to a month-day time stamp in the device's zone.
        assertEquals("刚刚", SubscriptionScreens.messageDate(now.minusSeconds(30).toString()));
        assertEquals("2分钟前", SubscriptionScreens.messageDate(now.minusSeconds(125).toString()));
        Instant old = now.minusSeconds(3 * 24 * 3600);
        assertEquals(old.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("M月d日 HH:mm")), SubscriptionScreens.messageDate(old.toString()));
        // Text that is not an ISO instant yields an empty label rather than an error.
        assertEquals("", SubscriptionScreens.messageDate("yesterday"));
    }

    @Test public void onlyMessagesWithATargetOfAnOpenableTypeOpen() {
        assertTrue(HomeScreens.canOpenMessage(Json.obj("type", "reply", "targetId", "r1")));
        // shopContent opens only when it also carries a contentType; an order without a target and
        // a notice with one both stay closed.
        assertTrue(HomeScreens.canOpenMessage(Json.obj("type", "shopContent", "targetId", "s1", "contentType", "goods")));
        assertFalse(HomeScreens.canOpenMessage(Json.obj("type", "shopContent", "targetId", "s1")));
        assertFalse(HomeScreens.canOpenMessage(Json.obj("type", "order")));
        assertFalse(HomeScreens.canOpenMessage(Json.obj("type", "notice", "targetId", "n1")));
    }

    @Test public void unreadBadgeIsCappedAt99Plus() {
        launch();
        MainActivity.Page page = activity.screen("首页", true);
        // 150 unread is shown as 99+, while exactly 99 is shown as is.
        activity.home.listRow(page, "订阅", "内容", "", "", 150, "", false, false, () -> {});
        activity.home.listRow(page, "另一个", "内容", "", "", 99, "", false, false, () -> {});
        assertTrue(shows("99+"));
        assertTrue(shows("99"));
        assertFalse(shows("150"));
    }
}
