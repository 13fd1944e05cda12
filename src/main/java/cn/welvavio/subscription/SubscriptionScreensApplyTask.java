package cn.welvavio.subscription;

import android.widget.EditText;
import android.widget.Switch;

import org.json.JSONObject;

/**
 * Runnable that passes a Switch, three EditTexts and a JSONObject to a static method of
 * SubscriptionScreens when run.
 */
public final class SubscriptionScreensApplyTask implements Runnable {
    public final SubscriptionScreens screens;
    public final Switch toggle;
    public final EditText threshold;
    public final EditText reduction;
    public final EditText days;
    public final JSONObject subscription;

    public SubscriptionScreensApplyTask(SubscriptionScreens screens, Switch toggle, EditText threshold, EditText reduction, EditText days, JSONObject subscription) {
        this.screens = screens;
        this.toggle = toggle;
        this.threshold = threshold;
        this.reduction = reduction;
        this.days = days;
        this.subscription = subscription;
    }

    @Override
    public final void run() {
        // The three EditTexts share a type, so swapping threshold, reduction or days still
        // compiles; the order must match the target's parameters.
        SubscriptionScreens.saveCoupon(this.screens, this.toggle, this.threshold, this.reduction, this.days, this.subscription);
    }
}
