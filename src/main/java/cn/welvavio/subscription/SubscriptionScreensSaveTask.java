/*
 * A Runnable that forwards its nine captured values to the static
 * SubscriptionScreens.saveSubscription each time it runs. No checks or conversions happen here, so
 * any validation of the title, detail or other inputs belongs to saveSubscription.
 */
package cn.welvavio.subscription;

import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;

public final class SubscriptionScreensSaveTask implements Runnable {
    public final SubscriptionScreens screens;
    /**
     * Only the EditText views are stored, not their text, so saveSubscription gets whatever the
     * fields hold when it reads them, not what they held when the task was created.
     */
    public final EditText title;
    public final EditText detail;
    /**
     * A primitive copied at construction, so the value seen by saveSubscription is fixed once this
     * task exists.
     */
    public final boolean create;
    public final byte[][] avatar;
    public final List<String> categories;
    public final boolean[] isPrivate;
    public final String requestKey;
    public final JSONObject subscription;

    public SubscriptionScreensSaveTask(SubscriptionScreens screens, EditText title, EditText detail, boolean create, byte[][] avatar, List<String> categories, boolean[] isPrivate, String requestKey, JSONObject subscription) {
        this.screens = screens;
        this.title = title;
        this.detail = detail;
        this.create = create;
        this.avatar = avatar;
        this.categories = categories;
        this.isPrivate = isPrivate;
        this.requestKey = requestKey;
        this.subscription = subscription;
    }

    @Override
    public final void run() {
        // avatar and isPrivate are passed by reference, so the handler can fill them for the
        // creator. title and detail share a type, so keep their order.
        SubscriptionScreens.saveSubscription(this.screens, this.title, this.detail, this.create, this.avatar, this.categories, this.isPrivate, this.requestKey, this.subscription);
    }
}
