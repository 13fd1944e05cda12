/*
 * Drives the subscription pages through the UI against the stub server. Search must show only the
 * newest query's results. Subscribing requires a category and asks for a notification mode, and
 * group subscriptions choose categories and hand out a coupon. The group owner gets a read-only
 * detail. A created subscription shows its QR code, share targets and API examples. Server state
 * is read back through `activity.api` to confirm what the UI saved.
 */
package cn.welvavio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SubscriptionTest extends AppDriver {
    void search(String query) {
        type("输入订阅名称", query);
        // Letting 350 ms pass lets the typed query go out before settle waits for the reply.
        later(350);
        settle();
    }

    /** Finds a subscription through the search page and opens its detail. */
    void openFromSearch(String query, String name) {
        click("搜索订阅");
        search(query);
        click(name);
        settle();
    }

    @Test public void searchShowsTheNewestQueryAndOpensADetail() throws Exception {
        signIn(newPhone());
        click("搜索订阅");
        search("没有这个订阅");
        assertTrue(shows("未找到相关订阅"));
        type("输入订阅名称", "面包");
        later(350);
        type("输入订阅名称", "天气");
        // Two queries are typed with time passing after each, and only the newest one's results
        // may stay on screen.
        later(350);
        settle();
        assertTrue(shows("城市天气早晚报"));
        assertFalse(shows("街角面包店会员群"));
        click("城市天气早晚报");
        settle();
        assertEquals("订阅详情", activity.page.title);
        assertTrue(shows("每天早晚推送本地天气。"));
    }

    @Test public void subscribeNeedsACategoryThenAsksHowToBeNotified() throws Exception {
        signIn(newPhone());
        openFromSearch("天气", "城市天气早晚报");
        click("订阅");
        // Subscribing with no category chosen is refused.
        assertEquals("请至少选择一个栏目", toast());
        click("晚报");
        click("订阅");
        choose("接收订阅通知");
        settle();
        assertEquals("订阅成功", toast());
        assertTrue(rows().contains("城市天气早晚报"));
        JSONObject detail = activity.api.subscription("subscription.detail", Json.obj("recordId", "r-weather"));
        // 晚报 is saved as c1, the only subscribed category.
        assertEquals("[\"r-weather-c1\"]", detail.getJSONArray("subscribedCategoryIds").toString());
        // Rendering the detail again from fresh server data must show the subscribed state.
        activity.subscriptions.detail(detail);
        settle();
        assertTrue(shows("已订阅"));
    }

    @Test public void groupSubscriptionSelectsCategoriesAndHandsOutTheCoupon() throws Exception {
        signIn(newPhone());
        openFromSearch("面包", "街角面包店会员群");
        assertTrue(shows("订阅优惠"));
        assertTrue(shows("微信群二维码"));
        click("优惠");
        click("订阅");
        choose("静默订阅");
        settle();
        JSONObject detail = activity.api.subscription("group.subscription.detail", Json.obj("groupId", "g-bakery"));
        // Choosing 优惠 and a silent subscription saves c1 as the selected category.
        assertEquals("[\"g-bakery-c1\"]", detail.getJSONArray("selectedCategoryIds").toString());
        activity.subscriptions.detail(detail);
        settle();
        // The re-rendered detail shows the claimed coupon.
        assertTrue(showsText("已领取："));
    }

    @Test public void groupOwnerSeesAReadOnlyDetail() throws Exception {
        signIn("13800000001");
        openFromSearch("面包", "街角面包店会员群");
        // For the owner there is no subscribe button and no offer, only the read-only category
        // mark.
        assertFalse(shows("订阅"));
        assertFalse(shows("订阅优惠"));
        click("优惠");
        assertTrue(shows("✓"));
    }

    @Test public void createdSubscriptionShowsItsQrApiAndShare() throws Exception {
        signIn(newPhone());
        click("订阅功能");
        click("创建订阅");
        click("创建订阅");
        // An empty form is refused before anything is created.
        assertEquals("请填写名称、介绍并选择订阅头像", toast());
        type("订阅名称", "午间快讯");
        type("填写订阅内容说明", "每天中午一条快讯。");
        click("设置订阅类目");
        click("添加");
        assertEquals("类目不能为空或重复，最多添加 20 个", toast());
        type("输入类目名称", "国内");
        click("添加");
        type("输入类目名称", "国内");
        click("添加");
        // Both an empty name and a duplicate are refused, so only 国内 and 国际 are added.
        assertEquals("类目不能为空或重复，最多添加 20 个", toast());
        type("输入类目名称", "国际");
        click("添加");
        click("保存");
        assertTrue(shows("2 个"));
        click("选择订阅头像");
        pick(picture(1200, 800, 0xff3366cc));
        settle();
        click("创建订阅");
        settle();
        assertEquals("创建成功", activity.page.title);
        ImageView qr = null;
        // The QR code is identified as an ImageView with a drawable and a height of dp(280); the
        // loop keeps the last match.
        for (android.view.View view : views()) if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getLayoutParams().height == activity.ui.dp(280)) qr = (ImageView) view;
        assertNotNull(qr);
        // The newly created subscription is the first item of the user's own list.
        JSONObject created = Json.items(activity.api.subscription("subscription.mine", Json.obj()), "items").get(0);
        assertEquals("午间快讯", created.getString("name"));
        assertEquals(2, created.getJSONArray("categories").length());
        click("分享");
        // Opening share copies the QR link to the clipboard.
        assertEquals(created.getString("qrPayload"), clipboard());
        click("微信");
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        // The 微信 button sends a share intent aimed at that app's package, with the name and link
        // on separate lines.
        assertEquals("午间快讯\n" + created.getString("qrPayload"), sent.getStringExtra(Intent.EXTRA_TEXT));
        activity.back();
        click("HTTPS API 接口");
        click("复制订阅ID（64位）");
        assertEquals(created.getString("subscriptionId"), clipboard());
        click("Java");
        click("复制示例");
        assertTrue(clipboard().contains("HttpRequest.newBuilder(URI.create(\"https://api.example/api/app/post\"))"));
        assertTrue(clipboard().contains(created.getString("subscriptionId")));
        // The copied Java example must contain the endpoint, the subscription id and the first
        // category id.
        assertTrue(clipboard().contains(created.getJSONArray("categories").getJSONObject(0).getString("categoryId")));
    }
}
