package cn.welvavio.subscription;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Runnable that keeps its captured values and passes them, in constructor order, to a static
 * method of SubscriptionScreens.
 */
public final class SubscriptionScreensRefreshTask implements Runnable {
    public final SubscriptionScreens f$0;
    public final boolean f$1;
    public final JSONObject f$2;
    public final Set f$3;
    public final List f$4;
    public final boolean[] f$5;

    public SubscriptionScreensRefreshTask(SubscriptionScreens subscriptionScreens, boolean enabled, JSONObject json, Set set, List list, boolean[] doneFlags) {
        this.f$0 = subscriptionScreens;
        this.f$1 = enabled;
        this.f$2 = json;
        this.f$3 = set;
        this.f$4 = list;
        this.f$5 = doneFlags;
    }

    @Override
    public final void run() {
        // f$5 is the same array the creator passed in, so flags the handler writes are visible to
        // the creator.
        SubscriptionScreens.$r8$lambda$RubXB_aS7Pkj4WAeZ5fWA2KrIqs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
