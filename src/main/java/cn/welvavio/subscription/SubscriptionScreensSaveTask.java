package cn.welvavio.subscription;

import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;

/**
 * Runnable that keeps nine captured values and passes them, unchanged, to a static method of
 * SubscriptionScreens.
 */
public final class SubscriptionScreensSaveTask implements Runnable {
    public final SubscriptionScreens f$0;
    public final EditText f$1;
    public final EditText f$2;
    public final boolean f$3;
    public final byte[][] f$4;
    public final List f$5;
    public final boolean[] f$6;
    public final String f$7;
    public final JSONObject f$8;

    public SubscriptionScreensSaveTask(SubscriptionScreens subscriptionScreens, EditText firstInput, EditText secondInput, boolean enabled, byte[][] data, List list, boolean[] flags, String value, JSONObject json) {
        this.f$0 = subscriptionScreens;
        this.f$1 = firstInput;
        this.f$2 = secondInput;
        this.f$3 = enabled;
        this.f$4 = data;
        this.f$5 = list;
        this.f$6 = flags;
        this.f$7 = value;
        this.f$8 = json;
    }

    @Override
    public final void run() {
        // f$4 and f$6 are passed by reference, so the handler can fill them for the creator. f$1
        // and f$2 share a type, so keep their order.
        SubscriptionScreens.$r8$lambda$s6sTb5PppHnID7L_BBEdnnqIpKg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
