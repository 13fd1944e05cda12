/*
 * Hands a click on to the static SubscriptionScreens.toggleCategory, together with the values this
 * listener captured when it was built. Nothing is computed here.
 */
package cn.welvavio.subscription;

import android.view.View;

import java.util.Set;

import org.json.JSONObject;

public final class SubscriptionScreensClickListener implements View.OnClickListener {
    public final SubscriptionScreens screens;
    public final boolean formSection;
    public final JSONObject subscription;
    /**
     * The caller's Set is stored by reference, so any change toggleCategory makes to it is seen by
     * whoever built this listener, and by any other listener sharing that Set.
     */
    public final Set<String> selected;
    public final String id;
    public final Runnable paint;

    public SubscriptionScreensClickListener(SubscriptionScreens screens, boolean formSection, JSONObject subscription, Set<String> selected, String id, Runnable paint) {
        this.screens = screens;
        this.formSection = formSection;
        this.subscription = subscription;
        this.selected = selected;
        this.id = id;
        this.paint = paint;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view goes last. This class only passes paint on and never runs it itself.
        SubscriptionScreens.toggleCategory(this.screens, this.formSection, this.subscription, this.selected, this.id, this.paint, view);
    }
}
