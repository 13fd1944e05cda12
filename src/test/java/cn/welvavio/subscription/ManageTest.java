/*
 * Exercises the manage pages for owners and subscribers against the stub backend: editing info and
 * categories, going private, saving the QR image, deleting, changing categories and unsubscribing,
 * and a group owner's audience view, group QR and coupon rules. Screens are driven through
 * AppDriver, and outcomes are checked by reading the backend through activity.api.
 */
package cn.welvavio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Switch;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ManageTest extends AppDriver {
    /** A new user who owns one public subscription with one category, on its manage page. */
    JSONObject owner() throws Exception {
        // Creates the subscription through the API, refreshes home so its row appears, then opens
        // it and its manage page.
        signIn(newPhone());
        JSONObject created = create("读书会", "小说");
        activity.page.refresh.run();
        settle();
        click("读书会");
        settle();
        click("订阅管理");
        settle();
        return created;
    }

    /**
     * Returns the first of the user's own subscriptions, which after owner() is the only one.
     */
    JSONObject mine() throws Exception { return Json.items(activity.api.subscription("subscription.mine", Json.obj()), "items").get(0); }

    @Test public void ownerEditsInfoAndCategoriesThenGoesPrivateAfterConfirming() throws Exception {
        owner();
        click("读书会");
        type("订阅名称", "读书会（周末）");
        click("保存修改");
        settle();
        assertTrue(shows("读书会（周末）"));
        click("设置订阅栏目");
        type("输入类目名称", "历史");
        click("添加");
        click("保存栏目");
        settle();
        // The new category is saved alongside the original one, giving two.
        assertEquals(2, mine().getJSONArray("categories").length());
        // Flipping the switch saves nothing by itself; the save button asks for confirmation
        // first, because going private cancels existing subscriptions.
        Switch privacy = (Switch) find("私有订阅");
        privacy.setChecked(true);
        click("保存设置");
        assertEquals("保存后其他用户将无法查看该订阅，现有订阅关系也会被取消。", alertMessage());
        confirm();
        settle();
        JSONObject saved = mine();
        assertTrue(saved.getBoolean("isPrivate"));
        assertEquals("读书会（周末）", saved.getString("name"));
        assertEquals(2, saved.getJSONArray("categories").length());
    }

    @Test public void ownerOpensQrAndSavesItThenDeletes() throws Exception {
        owner();
        click("查看订阅二维码");
        // The QR image is the ImageView laid out 280dp high, and the same height finds the group
        // QR later.
        ImageView qr = (ImageView) views().stream().filter(v -> v instanceof ImageView && v.getLayoutParams().height == activity.ui.dp(280)).findFirst().get();
        assertTrue(qr.getDrawable() != null);
        click("保存");
        settle();
        assertEquals("已保存到系统相册", toast());
        // Saving inserts a PNG into the media store, and the shadow resolver records that insert.
        assertEquals("image/png", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        activity.back();
        click("删除订阅");
        confirm();
        settle();
        assertEquals("首页", activity.page.title);
        assertFalse(rows().contains("读书会"));
    }

    @Test public void subscriberChangesCategoriesThenUnsubscribes() throws Exception {
        signIn(newPhone());
        subscribe("subscription.subscribe", "recordId", "r-weather", "categoryIds", new JSONArray(Collections.singletonList("r-weather-c0")));
        activity.page.refresh.run();
        settle();
        click("城市天气早晚报");
        settle();
        click("订阅管理");
        settle();
        // Unticking 早报, the only ticked category, leaves none, which is refused; ticking 晚报 then
        // saves just that one, r-weather-c1.
        click("早报");
        click("保存栏目");
        assertEquals("请至少选择一个栏目", toast());
        click("晚报");
        click("保存栏目");
        settle();
        JSONObject detail = activity.api.subscription("subscription.detail", Json.obj("recordId", "r-weather"));
        assertEquals("[\"r-weather-c1\"]", detail.getJSONArray("subscribedCategoryIds").toString());
        click("订阅管理");
        settle();
        click("取消订阅");
        confirm();
        settle();
        assertFalse(rows().contains("城市天气早晚报"));
    }

    @Test public void groupOwnerSeesAudienceWechatQrAndEditsTheCoupon() throws Exception {
        // Uses a fixed number whose account holds the group this test manages, instead of a new
        // one.
        signIn("13800000001");
        click("街角面包店会员群");
        settle();
        click("订阅管理");
        settle();
        click("街角面包店会员群");
        click("修改订阅信息");
        type("填写订阅内容说明", "新品、优惠和活动第一时间通知。");
        click("保存修改");
        settle();
        assertEquals("新品、优惠和活动第一时间通知。", activity.api.subscription("group.subscription.detail", Json.obj("groupId", "g-bakery")).getString("description"));
        click("查看订阅详情");
        settle();
        assertTrue(showsText("李同学"));
        assertTrue(showsText("订阅栏目：新品"));
        activity.back();
        activity.back();
        settle();
        click("微信群二维码");
        ImageView wechat = (ImageView) views().stream().filter(v -> v instanceof ImageView && v.getLayoutParams().height == activity.ui.dp(280)).findFirst().get();
        // The group QR image arrives later, so the test waits for a drawable rather than for idle
        // requests.
        waitFor("WeChat group QR", () -> wechat.getDrawable() != null);
        activity.back();
        settle();
        click("订阅优惠");
        List<android.view.View> amounts = views();
        android.widget.EditText threshold = null, reduction = null;
        // The coupon page is taken to hold exactly two EditTexts, the threshold first and then the
        // reduction.
        for (android.view.View view : amounts) if (view instanceof android.widget.EditText) { if (threshold == null) threshold = (android.widget.EditText) view; else reduction = (android.widget.EditText) view; }
        threshold.setText("10");
        reduction.setText("20");
        click("保存");
        // A reduction of 20 against a threshold of 10 breaks the rule that the reduction be
        // smaller, and 2.5.0 then fails the amount format.
        assertEquals("减免金额须小于消费门槛，有效期为 1–365 天。", alertMessage());
        reduction.setText("2.5.0");
        click("保存");
        assertEquals("请输入有效金额，最多两位小数。", alertMessage());
        threshold.setText("80");
        reduction.setText("8.5");
        click("增加有效天数");
        click("保存");
        settle();
        // Amounts are stored in cents: 80 becomes 8000 and 8.5 becomes 850.
        JSONObject coupon = activity.api.subscription("group.subscription.coupon.get", Json.obj("groupId", "g-bakery"));
        assertEquals(8000, coupon.getInt("thresholdCents"));
        assertEquals(850, coupon.getInt("reductionCents"));
        assertTrue(coupon.getBoolean("enabled"));
    }
}
