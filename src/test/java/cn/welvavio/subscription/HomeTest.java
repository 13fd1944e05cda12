/*
 * Drives the home list end to end against the stub backend: pull to refresh, the long-press item
 * menu (pin, hide, move back, group, clear), and the system messages page with paging and opening
 * a message. Subscriptions are arranged through the API, and then page.refresh or a pull reloads
 * the list before its rows are read.
 */
package cn.welvavio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends AppDriver {
    /**
     * Subscribes to the weather record with one category and to the news record with none, then
     * refreshes so both rows appear.
     */
    void signInWithSubscriptions() throws Exception {
        signIn(newPhone());
        subscribe("subscription.subscribe", "recordId", "r-weather", "categoryIds", new JSONArray(Collections.singletonList("r-weather-c1")));
        subscribe("subscription.subscribe", "recordId", "r-news", "categoryIds", new JSONArray());
        activity.page.refresh.run();
        settle();
    }

    @Test public void homeListShowsSystemRowSubscriptionsAndTheEmptyState() throws Exception {
        signIn(newPhone());
        assertEquals(Collections.singletonList("系统消息"), rows());
        assertTrue(shows("还没有订阅"));
        assertTrue(shows("23"));
        subscribe("subscription.subscribe", "recordId", "r-news", "categoryIds", new JSONArray());
        // The pull starts below the rows, on the empty state, and drags 150dp down.
        float top = activity.ui.dp(150), bottom = top + activity.ui.dp(150);
        // Sending down, move and up straight to page.scroll plays a whole pull gesture, and the
        // subscription made through the API shows only after the reload that pull triggers.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, top, 0);
        MotionEvent drag = MotionEvent.obtain(0, 150, MotionEvent.ACTION_MOVE, 10, bottom, 0);
        MotionEvent up = MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 10, bottom, 0);
        for (MotionEvent event : new MotionEvent[]{down, drag, up}) activity.page.scroll.dispatchTouchEvent(event);
        settle();
        assertEquals(Arrays.asList("系统消息", "社区新闻"), rows());
        assertFalse(shows("还没有订阅"));
        assertTrue(showsText("你已成功订阅「社区新闻」"));
    }

    @Test public void itemMenuPinsHidesAndMovesBackHome() throws Exception {
        signInWithSubscriptions();
        assertEquals(Arrays.asList("系统消息", "社区新闻", "城市天气早晚报"), rows());
        menu("城市天气早晚报", "置顶");
        settle();
        assertEquals(Arrays.asList("系统消息", "城市天气早晚报", "社区新闻"), rows());
        menu("社区新闻", "隐藏");
        settle();
        // Hiding folds the news row into a 隐藏消息 row, which opens a list of just the hidden items.
        assertEquals(Arrays.asList("系统消息", "隐藏消息", "城市天气早晚报"), rows());
        click("隐藏消息");
        settle();
        assertEquals(Collections.singletonList("社区新闻"), rows());
        // The item is moved back from inside the hidden list, and on returning home it sits after
        // the pinned weather row.
        menu("社区新闻", "移到首页");
        settle();
        activity.back();
        settle();
        assertEquals(Arrays.asList("系统消息", "城市天气早晚报", "社区新闻"), rows());
    }

    @Test public void itemMovesIntoANewGroupThatCanBeRenamedAndDeleted() throws Exception {
        signInWithSubscriptions();
        menu("社区新闻", "分组");
        click("新建分组");
        click("创建并移入");
        // An empty group name is refused with a toast before any request.
        assertEquals("请填写分组名称", toast());
        type("例如：工作通知", "街道");
        click("创建并移入");
        // Moving into a new group returns to home, so this waits for the home title as well as for
        // idle requests.
        waitFor("home", () -> "首页".equals(activity.page.title) && activity.page.pendingRequests == 0 && !activity.mutationRunning);
        assertEquals(Arrays.asList("系统消息", "街道", "城市天气早晚报"), rows());
        click("街道");
        settle();
        assertEquals(Collections.singletonList("社区新闻"), rows());
        click("管理分组");
        type("分组名", "街道通知");
        click("保存分组名");
        settle();
        assertEquals(Arrays.asList("系统消息", "街道通知", "城市天气早晚报"), rows());
        longClick("街道通知");
        // Deleting a group asks for confirmation and turns its member back into an ordinary row.
        choose("删除分组");
        confirm();
        settle();
        assertEquals(Arrays.asList("系统消息", "社区新闻", "城市天气早晚报"), rows());
    }

    @Test public void clearingHidesPostsUpToNowInTheListAndTheFeed() throws Exception {
        signInWithSubscriptions();
        assertTrue(showsText("你已成功订阅「社区新闻」"));
        // Clearing keeps the row but hides the posts made up to now, so both the row preview and
        // the opened feed show empty states.
        menu("社区新闻", "清空");
        confirm();
        settle();
        assertTrue(shows("还没有发布内容"));
        click("社区新闻");
        settle();
        assertTrue(shows("暂无发布内容"));
    }

    @Test public void systemMessagesPageLoadsMoreAndOpensAMessage() throws Exception {
        signIn(newPhone());
        click("系统消息");
        settle();
        assertTrue(shows("加载更多"));
        // The first page must hold 20 entries, counted as the first content child's children minus
        // one.
        assertEquals(20, activity.page.content.getChildAt(0) == null ? 0 : ((android.view.ViewGroup) activity.page.content.getChildAt(0)).getChildCount() - 1);
        click("加载更多");
        settle();
        assertFalse(shows("加载更多"));
        assertTrue(shows("回复通知 22"));
        click("平台公告");
        // A notice has no openable target, so tapping it only raises an alert.
        assertEquals("该消息没有可打开的小程序页面。", alertMessage());
        click("回复通知 2");
        settle();
        // An openable reply leaves the app through an ACTION_VIEW intent carrying the reply's web
        // address.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.subscribe-hub.example/app/reply?id=rep-2", opened.getDataString());
        activity.back();
        settle();
        assertTrue(shows("22"));
    }
}
