/*
 * Saves management settings when run: it forwards values captured at construction, unchanged, to
 * the static SubscriptionScreens.saveManage. Because the Set, List and array are held by
 * reference, saveManage sees their contents as they stand at run time, not as they were when the
 * task was built.
 */
package cn.welvavio.subscription;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class SubscriptionScreensRefreshTask implements Runnable {
    public final SubscriptionScreens screens;
    /**
     * Unlike the collections, this primitive flag is copied at construction, so later changes to
     * the caller's variable do not reach saveManage.
     */
    public final boolean owner;
    public final JSONObject subscription;
    public final Set<String> receiverSelection;
    public final List<String> latestCategories;
    public final boolean[] latestPrivate;

    public SubscriptionScreensRefreshTask(SubscriptionScreens screens, boolean owner, JSONObject subscription, Set<String> receiverSelection, List<String> latestCategories, boolean[] latestPrivate) {
        this.screens = screens;
        this.owner = owner;
        this.subscription = subscription;
        this.receiverSelection = receiverSelection;
        this.latestCategories = latestCategories;
        this.latestPrivate = latestPrivate;
    }

    @Override
    public final void run() {
        // latestPrivate is the same array the creator passed in, so flags the handler writes are
        // visible to the creator.
        SubscriptionScreens.saveManage(this.screens, this.owner, this.subscription, this.receiverSelection, this.latestCategories, this.latestPrivate);
    }
}
