/*
 * Builds the sign-in screen, whose consent checkbox gates both entry buttons, plus the SMS code
 * sheet and the carrier one-click flow. The SMS sheet and one-click each hand a login operation
 * name and JSON body to signIn, which runs it through activity.mutate and passes the reply to
 * answer. answer either offers an account choice, whose pick calls signIn again with
 * selectAccount, or saves the session and calls activity.signedIn. The consent field is the state
 * shared between the checkbox listener and agreed.
 */
package cn.welvavio.subscription;

import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import carrier.auth.OneClickLogin;

import org.json.JSONObject;

/**
 * Builds the sign-in screen and its two ways in: the carrier's one-click sign-in and the SMS code
 * sheet. Both end in the same session handling.
 */
final class AuthScreens {
    final MainActivity activity;
    final Ui ui;
    // The consent stays ticked while the activity lives, so a rebuilt sign-in screen keeps it.
    boolean consent;

    /**
     * Caches activity.ui, so the activity's ui must already be set when this object is
     * constructed.
     */
    AuthScreens(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
    }

    /**
     * Builds the page top to bottom: logo, welcome text, one-click button, SMS button, then the
     * consent row.
     */
    void login() {
        MainActivity.Page page = activity.screen("", true);
        page.root.setBackgroundColor(Color.WHITE);
        page.content.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams logo = new LinearLayout.LayoutParams(ui.dp(136), ui.dp(150));
        logo.gravity = Gravity.CENTER_HORIZONTAL;
        logo.topMargin = ui.dp(40);
        page.content.addView(new LoginLogoView(activity), logo);
        TextView welcome = ui.text("欢迎使用云帆", 24, Ui.TEXT, true);
        welcome.setGravity(Gravity.CENTER);
        ui.add(page.content, welcome, 40);
        // Both buttons check agreed first, so without consent a tap only shows a toast.
        LinearLayout oneClick = ui.actionButton("本机号码一键登录", R.drawable.login_phone, true, () -> {
            if (agreed()) oneClick();
        });
        ui.add(page.content, oneClick, 14);
        ui.add(page.content, ui.button("验证码登录", false, () -> {
            if (agreed()) sms();
        }), 28);
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER);
        CheckBox box = new CheckBox(activity);
        // The default check mark is removed and the selector background draws both states instead,
        // sized by the 18dp square below.
        box.setButtonDrawable(null);
        box.setBackgroundResource(R.drawable.consent_selector);
        // This content description is also the label the test driver taps to consent.
        box.setContentDescription("同意用户协议和隐私政策");
        // Restores the remembered consent, and the listener keeps the field in step so agreed
        // always sees the latest tick.
        box.setChecked(consent);
        box.setOnCheckedChangeListener((view, checked) -> consent = checked);
        row.addView(box, new LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)));
        TextView read = ui.text("  我已阅读并同意", 12, Ui.MUTED, false);
        // Tapping the lead-in text toggles the box, which fires the listener above just as a
        // direct tap would.
        read.setOnClickListener(view -> box.toggle());
        row.addView(read);
        TextView terms = ui.text("《用户协议》", 12, Ui.RED, false);
        terms.setOnClickListener(view -> activity.external("https://www.yunfan.example/service"));
        row.addView(terms);
        row.addView(ui.text("和", 12, Ui.MUTED, false));
        TextView privacy = ui.text("《隐私政策》", 12, Ui.RED, false);
        privacy.setOnClickListener(view -> activity.external("https://www.yunfan.example/privacy"));
        row.addView(privacy);
        ui.add(page.content, row, 0);
    }

    /**
     * Returns the consent flag and toasts a reminder when it is false; callers go on only when it
     * is true.
     */
    boolean agreed() {
        if (!consent) activity.toast("请先阅读并同意用户协议和隐私政策");
        return consent;
    }

    void sms() {
        MainActivity.Page page = activity.sheet("验证码登录");
        EditText phone = ui.field(page.content, "请输入手机号", "", 1, 11);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        LinearLayout codeRow = ui.row();
        EditText code = ui.field(page.content, "请输入验证码", "", 1, 6);
        // The field is taken back out of the sheet content so it can sit in codeRow, because
        // Android refuses to add a view that still has a parent.
        page.content.removeView(code);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Width 0 with weight 1 lets the code field take whatever row width the send link leaves.
        codeRow.addView(code, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView send = ui.text("获取验证码", 15, Ui.RED, true);
        send.setGravity(Gravity.CENTER);
        send.setPadding(ui.dp(14), 0, 0, 0);
        send.setOnClickListener(view -> {
            String number = phone.getText().toString().trim();
            // The number must be a 1 followed by ten digits, 11 in all: 12345678901 passes, while
            // 1234567890 (10 digits) is rejected with a toast and no request.
            if (!number.matches("1[0-9]{10}")) {
                activity.toast("请输入正确的手机号");
                return;
            }
            // The send link carries the loading state while the request runs, and success only
            // shows a toast.
            activity.withLoadingTarget(send, false, () -> activity.mutate(() ->
                    activity.api.login("sendSmsCode", Json.obj("phone", number)), value -> activity.toast("验证码已发送")));
        });
        codeRow.addView(send);
        ui.add(page.content, codeRow, 0);
        // The bottom button reads both fields at tap time, so it always sends the current trimmed
        // text.
        TextView submit = activity.bottom(page, "登录", () -> signIn("smsLogin",
                Json.obj("phone", phone.getText().toString().trim(), "code", code.getText().toString().trim())));
        // The button is enabled only while the phone matches the same 11-digit pattern and the
        // trimmed code has at least 4 characters.
        activity.bindValidation(page, submit, () -> phone.getText().toString().trim().matches("1[0-9]{10}")
                && code.getText().toString().trim().length() >= 4, phone, code);
        activity.mount(page);
    }

    void oneClick() {
        OneClickLogin.requestToken(activity, result -> {
            // Any code other than 600000, or an empty token, counts as failure, and the alert text
            // is chosen from the result's code.
            if (!"600000".equals(result.optString("code")) || result.optString("token").isEmpty()) {
                // Only the filtered diagnostic is logged, never the raw result.
                Log.w("AuthScreens", "一键登录失败 " + OneClickFailure.diagnostic(result));
                activity.alert("一键登录失败", OneClickFailure.message(OneClickFailure.code(result)));
                return;
            }
            signIn("oneClickLogin", Json.obj("carrierToken", result.optString("token")));
        });
    }

    /**
     * Every sign-in path, including the account pick, funnels through here, so answer sees every
     * reply.
     */
    void signIn(String operation, JSONObject body) {
        activity.mutate(() -> activity.api.login(operation, body), this::answer);
    }

    /**
     * The session is saved here, on the main thread, because MainActivity.run drops a success
     * whose signed-in user changed while the request ran.
     */
    void answer(JSONObject value) {
        // When the reply asks for account selection, the user's pick is sent back as selectAccount
        // with the reply's selection token, and that reply comes back into answer.
        if ("accountSelection".equals(value.optString("authMode"))) {
            List<JSONObject> accounts = Json.items(value, "accounts");
            String[] names = new String[accounts.size()];
            // An account without a nickname is shown by its position, e.g. the third one as 账号 3.
            for (int i = 0; i < names.length; i++) names[i] = Json.text(accounts.get(i), "nickname", "账号 " + (i + 1));
            activity.choices("选择登录账号", names, index -> signIn("selectAccount", Json.obj(
                    "selectionToken", value.optString("selectionToken"), "accountId", accounts.get(index).optString("accountId"))));
            return;
        }
        // A failed save stops here with an alert, so signedIn runs only after the session has been
        // stored.
        try {
            activity.sessions.save(value);
        } catch (Exception e) {
            activity.alert("登录未完成", activity.friendly(e));
            return;
        }
        activity.signedIn();
    }
}
