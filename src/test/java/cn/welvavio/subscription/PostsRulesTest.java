/*
 * Exercises the post-draft rules against the stub backend through AppDriver. A MediaDraft uploads
 * a set of images once and reuses the same media ids when the set is prepared again. Its key is
 * derived from the post parameters, so a repeated create with that key yields the same post. After
 * the post is created and the images are marked committed, discarding leaves nothing pending. The
 * second test checks that the image previewer shows a failure placeholder and stops paging at both
 * ends.
 */
package cn.welvavio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PostsRulesTest extends AppDriver {
    @Test public void retryReusesUploadsAndKeyAndThePostIsCreatedOnce() throws Exception {
        signIn(newPhone());
        JSONObject own = create("晚报");
        String userId = activity.sessions.user().optString("userId");
        MediaDraft draft = new MediaDraft();
        List<byte[]> images = Arrays.asList(picture(40, 40, 0xffaa0000), picture(50, 50, 0xff00aa00));
        JSONArray first = draft.prepare(activity.api, images, "subscription.post.media.upload", Json.obj());
        // Preparing the same images a second time must return the identical id list without
        // uploading again; the server's pending count of 2 proves only the first call uploaded.
        JSONArray again = draft.prepare(activity.api, images, "subscription.post.media.upload", Json.obj());
        assertEquals(first.toString(), again.toString());
        assertEquals(2, server.pendingUploads(userId));
        JSONObject params = activity.params(own, "content", "今晚无雨。", "mediaIds", again);
        String key = draft.key(params);
        // The key depends only on parameter content: a copy made by a JSON round trip gives the
        // same key, while changed content gives a different one further down.
        assertEquals(key, draft.key(new JSONObject(params.toString())));
        Json.put(params, "idempotencyKey", key);
        String postId = activity.api.subscription("subscription.post.create", params).getString("postId");
        // Sending the same parameters and key again returns the existing postId, and the feed then
        // holds exactly one item.
        assertEquals(postId, activity.api.subscription("subscription.post.create", params).getString("postId"));
        assertEquals(1, activity.api.subscription("subscription.posts", activity.params(own)).getJSONArray("items").length());
        assertNotEquals(key, draft.key(activity.params(own, "content", "改了", "mediaIds", again)));
        // Once the create has used the uploads and committed records that, discard must leave the
        // server with no pending uploads for this user.
        draft.committed(images);
        draft.discard(activity.api, "subscription.post.media.discard");
        assertEquals(0, server.pendingUploads(userId));
    }

    @Test public void previewShowsAFailedImageAndStopsAtTheEnds() {
        launch();
        // Only two images are passed, yet the second argument is 5 and the counter reads 2 / 2, so
        // an out-of-range start lands on the last image.
        activity.subscriptions.previewImages(Arrays.asList("https://api.example/media/missing", "http://api.example/plain.png"), 5);
        View failure = find("⚠\n图片加载失败");
        assertTrue(shows("2 / 2"));
        assertEquals(View.VISIBLE, failure.getVisibility());
        ZoomImageView viewer = (ZoomImageView) views().stream().filter(v -> v instanceof ZoomImageView).findFirst().get();
        // Paging forward from the last image keeps it at 2 / 2; paging back by one reaches 1 / 2.
        viewer.onPage.accept(1);
        assertTrue(shows("2 / 2"));
        viewer.onPage.accept(-1);
        assertTrue(shows("1 / 2"));
        // The failure placeholder is checked again after paging, once the missing image's load has
        // had time to fail.
        waitFor("the missing image to fail", () -> failure.getVisibility() == View.VISIBLE);
    }
}
