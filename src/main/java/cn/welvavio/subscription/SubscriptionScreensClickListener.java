package cn.welvavio.subscription;

import android.view.View;

import java.util.Set;

import org.json.JSONObject;

/**
 * Click listener that passes its captured values, then the clicked View, to a static method of
 * SubscriptionScreens.
 */
public final class SubscriptionScreensClickListener implements View.OnClickListener {
    public final SubscriptionScreens f$0;
    public final boolean f$1;
    public final JSONObject f$2;
    public final Set f$3;
    public final String f$4;
    public final Runnable f$5;

    public SubscriptionScreensClickListener(SubscriptionScreens subscriptionScreens, boolean selected, JSONObject json, Set set, String value, Runnable runnable) {
        this.f$0 = subscriptionScreens;
        this.f$1 = selected;
        this.f$2 = json;
        this.f$3 = set;
        this.f$4 = value;
        this.f$5 = runnable;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view goes last. This class only passes f$5 on and never runs it itself.
        SubscriptionScreens.$r8$lambda$ypu_nuNQkqQQH9shzveEjARR3tw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
