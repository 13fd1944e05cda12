package cn.welvavio.subscription;

import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;

/**
 * Runnable that passes an EditText, the selected category index, two Lists, a MediaDraft and a
 * JSONObject to a static method of SubscriptionScreens.
 */
public final class SubscriptionScreensCollectTask implements Runnable {
    public final SubscriptionScreens screens;
    public final EditText input;
    public final int[] selectedCategory;
    public final List<JSONObject> categories;
    public final MediaDraft draft;
    public final List<byte[]> images;
    public final JSONObject subscription;

    public SubscriptionScreensCollectTask(SubscriptionScreens screens, EditText input, int[] selectedCategory, List<JSONObject> categories, MediaDraft draft, List<byte[]> images, JSONObject subscription) {
        this.screens = screens;
        this.input = input;
        this.selectedCategory = selectedCategory;
        this.categories = categories;
        this.draft = draft;
        this.images = images;
        this.subscription = subscription;
    }

    @Override
    public final void run() {
        // selectedCategory is the creator's own int[], so the index the category rows change is
        // shared. categories and images are both List, so their order matters.
        SubscriptionScreens.publishPost(this.screens, this.input, this.selectedCategory, this.categories, this.draft, this.images, this.subscription);
    }
}
