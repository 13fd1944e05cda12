/*
 * Drives the post flows end to end through the UI against the stub server. The flows are
 * publishing with images, then zooming, paging and saving them in the previewer, and discarding
 * the uploads of a failed publish. A subscriber's feed actions are covered too: reading, muting,
 * copying, deleting and complaining. Two more tests check the unread badge after a deleted post
 * and cache-backed offline reads. The helpers pick feed posts out as selectable TextViews and
 * build multi-pointer MotionEvents for the zoom viewer. Tests that need a second user or a dead
 * network swap `activity.api` for a differently configured Api and swap it back.
 */
package cn.welvavio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PostsTest extends AppDriver {
    String userId() { return activity.sessions.user().optString("userId"); }

    void openPublish() {
        click("订阅功能");
        click("发布通知");
        settle();
    }

    /** The post texts of the feed, top to bottom. */
    List<String> posts() {
        List<String> texts = new ArrayList<>();
        // Post bodies are recognised only by being selectable text, so any other selectable
        // TextView on screen would also be collected.
        for (View view : views()) if (view instanceof TextView && ((TextView) view).isTextSelectable()) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    /** One touch event on a horizontal line through the middle of the view, pointer ids from firstId up. */
    static void touch(View view, int action, int firstId, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids run consecutively from firstId, so a caller keeps a finger's identity
            // across events by passing the same firstId and position in xs.
            properties[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // Every pointer sits at half the view height, so only horizontal distance changes
            // between events.
            coords[i].y = view.getHeight() / 2f;
        }
        // The arguments are downTime and eventTime 0, the pointer count, metaState 0, buttonState
        // 0, x and y precision 1, then deviceId, edgeFlags, source and flags all 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool only after dispatch has finished with it.
        event.recycle();
    }

    @Test public void ownerPublishesWithImagesAndPreviewsThem() throws Exception {
        signIn(newPhone());
        create("读书会", "小说");
        // A subscription to another record is added so the publish list can be shown to offer only
        // the user's own record.
        subscribe("subscription.subscribe", "recordId", "r-news", "categoryIds", new JSONArray());
        openPublish();
        assertTrue(shows("读书会"));
        assertFalse(shows("社区新闻"));
        click("读书会");
        type("填写内容文字", "本周读《活着》。");
        click("发布");
        // Publishing without a chosen category is refused with a toast, before any image is added.
        assertEquals("请填写内容并选择发布类目", toast());
        click("小说");
        click("＋\n添加图片");
        pick(picture(300, 200, 0xffcc3300));
        // Each pick is followed by settle so the upload finishes before the next step.
        settle();
        click("＋\n添加图片");
        pick(picture(200, 300, 0xff0033cc));
        settle();
        click("发布");
        settle();
        assertEquals("订阅内容已经发布。", alertMessage());
        // A successful publish leaves no uploads pending for the user.
        assertEquals(0, server.pendingUploads(userId()));
        click("读书会");
        settle();
        assertTrue(posts().contains("本周读《活着》。"));
        // The first GridLayout on the feed holds the new post's images, one child per picture.
        GridLayout grid = (GridLayout) views().stream().filter(v -> v instanceof GridLayout).findFirst().get();
        assertEquals(2, grid.getChildCount());
        ImageView first = (ImageView) grid.getChildAt(0);
        waitFor("first image", () -> first.getDrawable() != null);
        first.performClick();
        ZoomImageView viewer = (ZoomImageView) views().stream().filter(v -> v instanceof ZoomImageView).findFirst().get();
        waitFor("preview", () -> viewer.getDrawable() != null);
        // An intrinsic width of 300 shows the preview opened on the first, 300×200 picture.
        assertEquals(300, viewer.getDrawable().getIntrinsicWidth());
        assertTrue(shows("1 / 2"));
        // Pinch to zoom, lift the first finger, then drag the other 5 px to the right.
        touch(viewer, MotionEvent.ACTION_DOWN, 0, 70);
        // Pointer 1 goes down at 250, with index 1 shifted into the action's pointer-index bits.
        touch(viewer, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 70, 250);
        touch(viewer, MotionEvent.ACTION_MOVE, 0, 40, 280);
        touch(viewer, MotionEvent.ACTION_MOVE, 0, 0, 320);
        // The finger spread grows from 180 to 240 to 320 to 480 px, so the scale must rise above
        // 1.
        touch(viewer, MotionEvent.ACTION_MOVE, 0, -80, 400);
        // No index bits are set here, so the pointer at index 0, id 0, is the one lifted and only
        // id 1 stays down.
        touch(viewer, MotionEvent.ACTION_POINTER_UP, 0, -80, 400);
        float[] zoomed = new float[9];
        // This snapshot after the pinch is the baseline for the drag.
        viewer.transform.getValues(zoomed);
        // Pointer id 1 moves from 400 to 405. The check below expects exactly +5 of translation,
        // so the drag must be measured from that pointer's last position and not jump when the
        // other finger lifted.
        touch(viewer, MotionEvent.ACTION_MOVE, 1, 405);
        touch(viewer, MotionEvent.ACTION_UP, 1, 405);
        float[] dragged = new float[9];
        viewer.transform.getValues(dragged);
        assertTrue(viewer.scale > 1);
        assertEquals(zoomed[Matrix.MTRANS_X] + 5, dragged[Matrix.MTRANS_X], 0.01);
        // Paging to index 1 loads the 200×300 picture, whose intrinsic width is 200.
        viewer.onPage.accept(1);
        waitFor("second image", () -> viewer.getDrawable() != null);
        assertTrue(shows("2 / 2"));
        assertEquals(200, viewer.getDrawable().getIntrinsicWidth());
        viewer.onSave.run();
        choose("保存图片");
        settle();
        assertEquals("已保存到系统相册", toast());
    }

    @Test public void leavingAFailedPublishDiscardsItsUploads() throws Exception {
        signIn(newPhone());
        JSONObject own = create("读书会");
        openPublish();
        click("读书会");
        type("填写内容文字", "草稿");
        click("＋\n添加图片");
        pick(picture(100, 100, 0xff00cc33));
        settle();
        // Deleting the record on the server behind the UI makes the publish fail, so the image
        // uploaded before it stays pending.
        activity.api.subscription("subscription.delete", Json.obj("recordId", own.getString("recordId")));
        click("发布");
        settle();
        assertEquals(1, server.pendingUploads(userId()));
        activity.back();
        // Leaving the page triggers the discard asynchronously, so the test waits for the pending
        // count to reach 0.
        waitFor("discard", () -> server.pendingUploads(userId()) == 0);
    }

    @Test public void subscriberFeedReadsMutesCopiesDeletesAndComplains() throws Exception {
        signIn(newPhone());
        // The subscription covers two categories, c0 and c1.
        subscribe("subscription.subscribe", "recordId", "r-weather", "categoryIds", new JSONArray(Arrays.asList("r-weather-c0", "r-weather-c1")));
        activity.page.refresh.run();
        settle();
        click("城市天气早晚报");
        settle();
        assertEquals(Arrays.asList("今日晴，最高气温 12 度。", "今晚有小雨，出门带伞。", "你已成功订阅「城市天气早晚报」。"), posts());
        // Opening the feed marks it read, so the server's unread count drops to 0.
        assertEquals(0, activity.api.subscription("subscription.detail", Json.obj("recordId", "r-weather")).getInt("unreadCount"));
        click("取消通知");
        settle();
        assertEquals("已保存通知方式", toast());
        assertTrue(shows("开启通知"));
        // Turning notifications off on this feed saves a muted list holding only c0.
        assertEquals("[\"r-weather-c0\"]", activity.api.subscription("subscription.detail", Json.obj("recordId", "r-weather")).getJSONArray("mutedCategoryIds").toString());
        longClick("今晚有小雨，出门带伞。");
        choose("复制");
        assertEquals("今晚有小雨，出门带伞。", clipboard());
        longClick("今晚有小雨，出门带伞。");
        choose("删除");
        // Deletion needs confirmation before the post leaves the feed.
        confirm();
        settle();
        assertFalse(posts().contains("今晚有小雨，出门带伞。"));
        longClick("今日晴，最高气温 12 度。");
        choose("投诉");
        click("欺诈或虚假信息");
        click("提交投诉");
        // A complaint without a description is refused before anything is sent.
        assertEquals("请填写补充说明", toast());
        type("请描述具体问题、出现位置及判断依据", "天气预报与实际不符。");
        click("＋\n添加截图");
        pick(picture(120, 240, 0xff777777));
        settle();
        click("提交投诉");
        settle();
        assertEquals("平台将核查你提交的内容。", alertMessage());
        List<JSONObject> filed = server.complaints(userId());
        assertEquals(1, filed.size());
        assertEquals("fraud", filed.get(0).getString("reasonCode"));
        // The chosen reason is filed as the code fraud with one screenshot attached, and the
        // attached upload no longer counts as pending.
        assertEquals(1, filed.get(0).getJSONArray("mediaIds").length());
        assertEquals(0, server.pendingUploads(userId()));
    }

    static void publish(Api owner, String recordId, String text) throws Exception {
        // Each call uses a fresh key built from newPhone, so repeated publishes are not merged the
        // way a reused key merges them in PostsRulesTest.
        owner.subscription("subscription.post.create", Json.obj("recordId", recordId, "content", text, "mediaIds", new JSONArray(), "idempotencyKey", "k-" + newPhone()));
    }

    @Test public void aPostAfterADeletedReadPostShowsABadge() throws Exception {
        signIn(newPhone());
        Api reader = activity.api;
        // The owner is another user, signed in past the app with a code from the stub's SMS outbox.
        String phone = newPhone();
        reader.login("sendSmsCode", Json.obj("phone", phone));
        String token = reader.login("smsLogin", Json.obj("phone", phone, "code", smsCode(phone))).getString("sessionToken");
        // The owner is a second user whose token is supplied directly and never saved to the
        // shared store, so the activity stays signed in as the reader.
        Api owner = new Api(activity.sessions) { @Override synchronized String validToken() { return token; } };
        // create goes through `activity.api`, so it is pointed at the owner only for the create
        // and restored straight after.
        activity.api = owner;
        String id = create("读书会").getString("recordId");
        activity.api = reader;
        publish(owner, id, "第一期");
        publish(owner, id, "第二期");
        subscribe("subscription.subscribe", "recordId", id, "categoryIds", new JSONArray());
        activity.page.refresh.run();
        settle();
        click("读书会");
        settle();
        longClick("第一期");
        choose("删除");
        // Deleting the post that was already read removes it from the reader's feed.
        confirm();
        settle();
        activity.back();
        publish(owner, id, "第三期");
        activity.page.refresh.run();
        settle();
        // With one read post deleted and one new post published, the home list must show a badge
        // of 1.
        assertTrue(shows("1"));
    }

    @Test public void offlineReadsComeFromTheCacheUntilAWrite() throws Exception {
        signIn(newPhone());
        subscribe("subscription.subscribe", "recordId", "r-news", "categoryIds", new JSONArray());
        subscribe("subscription.subscribe", "recordId", "r-weather", "categoryIds", new JSONArray(Arrays.asList("r-weather-c0")));
        activity.page.refresh.run();
        settle();
        // Two visits are made so the second one fills the cache.
        for (int visit = 0; visit < 2; visit++) {
            // The first visit sends the read receipt, a write that drops the cache; the second is cached.
            click("社区新闻");
            settle();
            activity.back();
            settle();
        }
        Api online = activity.api;
        // The network is gone: every request meets a closed port on this machine.
        Api offline = new Api(activity.sessions) {
            // Port 9 on the loopback address is closed, so every request fails to connect.
            @Override JSONObject request(String path, JSONObject body, String token) throws Exception { return post(new URL("https://127.0.0.1:9" + path), body, token); }
        };
        activity.api = offline;
        click("社区新闻");
        settle();
        assertTrue(shows("当前显示离线缓存，下拉可重试。"));
        // The news feed was cached during the loop, so offline it shows the offline banner and the
        // cached post.
        assertTrue(posts().contains("本周六社区义诊。"));
        activity.back();
        settle();
        click("城市天气早晚报");
        settle();
        // The weather feed was never opened online and has no cache, so the offline visit ends in
        // the connection error.
        assertEquals("暂时无法连接服务，请检查网络后重试。", alertMessage());
        activity.api = online;
        // This write goes through the working Api and drops the cache, so the next offline visit
        // to the news feed finds nothing cached.
        activity.api.subscription("subscription.home.pin.update", Json.obj("sourceType", "subscription", "containerId", "r-news", "isPinned", true));
        activity.api = offline;
        activity.back();
        settle();
        click("社区新闻");
        settle();
        assertFalse(shows("当前显示离线缓存，下拉可重试。"));
        // Without a cache there is no offline banner, only the connection error.
        assertEquals("暂时无法连接服务，请检查网络后重试。", alertMessage());
    }
}
