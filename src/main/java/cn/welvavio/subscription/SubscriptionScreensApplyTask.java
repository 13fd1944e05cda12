package cn.welvavio.subscription;

import android.widget.EditText;
import android.widget.Switch;

import org.json.JSONObject;

/**
 * Runnable that passes a Switch, three EditTexts and a JSONObject to a static method of
 * SubscriptionScreens when run.
 */
public final class SubscriptionScreensApplyTask implements Runnable {
    public final SubscriptionScreens f$0;
    public final Switch f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final JSONObject f$5;

    public SubscriptionScreensApplyTask(SubscriptionScreens subscriptionScreens, Switch toggle, EditText firstInput, EditText secondInput, EditText thirdInput, JSONObject json) {
        this.f$0 = subscriptionScreens;
        this.f$1 = toggle;
        this.f$2 = firstInput;
        this.f$3 = secondInput;
        this.f$4 = thirdInput;
        this.f$5 = json;
    }

    @Override
    public final void run() {
        // The three EditTexts share a type, so swapping f$2, f$3 or f$4 still compiles; the order
        // must match the target's parameters.
        SubscriptionScreens.$r8$lambda$s1t4hlfD5MV2m4J4RV2i9dcOCFY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
