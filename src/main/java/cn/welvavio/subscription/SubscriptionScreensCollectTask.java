package cn.welvavio.subscription;

import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;

/**
 * Runnable that passes an EditText, a counter array, two Lists, a MediaDraft and a JSONObject to a
 * static method of SubscriptionScreens.
 */
public final class SubscriptionScreensCollectTask implements Runnable {
    public final SubscriptionScreens f$0;
    public final EditText f$1;
    public final int[] f$2;
    public final List f$3;
    public final MediaDraft f$4;
    public final List f$5;
    public final JSONObject f$6;

    public SubscriptionScreensCollectTask(SubscriptionScreens subscriptionScreens, EditText editText, int[] counter, List list, MediaDraft mediaDraft, List results, JSONObject json) {
        this.f$0 = subscriptionScreens;
        this.f$1 = editText;
        this.f$2 = counter;
        this.f$3 = list;
        this.f$4 = mediaDraft;
        this.f$5 = results;
        this.f$6 = json;
    }

    @Override
    public final void run() {
        // f$2 is the creator's own int[], so counts the handler changes are shared. f$3 and f$5
        // are both List, so their order matters.
        SubscriptionScreens.$r8$lambda$w668oNK2_YpU0gE4HAurrHww79w(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
