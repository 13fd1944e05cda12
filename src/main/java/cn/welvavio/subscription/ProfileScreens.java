/*
 * Builds the profile tab and each page it leads to, using the activity's Ui helper for every view.
 * Each page is opened with activity.screen, filled from a server call through activity.load, and
 * changed through activity.mutate. Pages that keep a refresh Runnable rebuild their content by
 * clearing it and redrawing from the new response. Scanning takes two steps: scan starts the
 * scanner activity, and resolveScan takes the scanned text and turns it into a subscription lookup
 * whose result opens a detail page.
 */
package cn.welvavio.subscription;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds only the activity and its Ui helper. All per-page state lives in locals captured by the
 * view listeners.
 */
final class ProfileScreens {
    final Ui ui;
    final MainActivity activity;

    ProfileScreens(MainActivity activity) {
        this.activity = activity;
        // The Ui is read once here, so the activity must have built it before it constructs this
        // object.
        this.ui = activity.ui;
    }

    void show() {
        MainActivity.Page page = activity.screen("", true);
        LinearLayout panel = ui.card(page.content);
        ui.pad(panel, 20);
        panel.setBackground(ui.background(Color.WHITE, 22));
        // The labels, icons, colors and actions arrays are matched by index, so they must keep the
        // same length and order.
        String[] labels = {"扫一扫", "个人信息", "通知设置", "反馈", "平台规则", "退出登录"};
        String[] icons = {"scan", "person", "bell", "message", "doc", "logout"};
        int[] colors = {0xff00bbca, 0xff008aff, 0xffff2d55, 0xff6355ff, 0xffc82cde, 0xffff3b48};
        Runnable[] actions = {this::scan, this::personal, this::notifications, this::feedback, this::rules, this::signOut};
        for (int row = 0; row < 2; row++) {
            LinearLayout line = ui.row();
            line.setGravity(Gravity.TOP);
            for (int i = 0; i < 4; i++) {
                // The value of item runs from 0 to 7. Items 6 and 7 fall past the six labels and
                // become weighted Spaces, so the two real cells in the second row keep the same
                // width as the cells in the first row.
                int item = row * 4 + i;
                if (item >= labels.length) {
                    line.addView(new Space(activity), new LinearLayout.LayoutParams(0, 1, 1));
                    continue;
                }
                LinearLayout cell = ui.column();
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                Ui.Icon icon = new Ui.Icon(activity, icons[item], colors[item]);
                icon.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
                GradientDrawable iconBack = ui.background(Color.WHITE, 17);
                iconBack.setStroke(ui.dp(1), 0xfff7f7f9);
                icon.setBackground(iconBack);
                cell.addView(icon, new LinearLayout.LayoutParams(ui.dp(58), ui.dp(58)));
                TextView label = ui.text(labels[item], 12, Ui.TEXT, true);
                label.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                labelParams.topMargin = ui.dp(9);
                cell.addView(label, labelParams);
                // The Runnable is chosen here at build time, so each cell's click listener holds
                // its own action.
                Runnable action = actions[item];
                cell.setOnClickListener(v -> action.run());
                line.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            ui.add(panel, line, row == 0 ? 24 : 0);
        }
        activity.tabs(page, 1);
    }

    void personal() {
        MainActivity.Page page = activity.screen("个人信息", false);
        page.content.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), 0);
        // The fetch is kept in page.refresh and run at once, so the same Runnable can reload the
        // profile later. Each load clears the content first, so a repeated refresh does not add a
        // second card.
        page.refresh = () -> activity.load(() -> activity.api.shared("WX_User_GetProfile", Json.obj()), data -> {
            page.content.removeAllViews();
            JSONObject profile = Json.child(data, "profile");
            LinearLayout card = ui.card(page.content);
            // The nickname comes from the ProfileValues fallback chain, which puts a pending name
            // first. Tapping the row opens edit with this response's profile object.
            LinearLayout row = ui.link(card, "头像和昵称", ProfileValues.nickname(profile, activity.sessions.user()), null, () -> edit(profile));
            ImageView glyph = new ImageView(activity);
            glyph.setImageResource(R.drawable.profile_avatar_name);
            LinearLayout.LayoutParams image = new LinearLayout.LayoutParams(ui.dp(56), ui.dp(56));
            image.setMarginEnd(ui.dp(16));
            // The view is inserted at index 0, so the fixed picture sits before the content that
            // ui.link added to the row.
            row.addView(glyph, 0, image);
        });
        page.refresh.run();
    }

    /**
     * The picked avatar is held as bytes until the user saves. The upload and the name save then
     * run in the same mutate worker.
     */
    void edit(JSONObject profile) {
        MainActivity.Page page = activity.screen("头像和昵称", false);
        page.root.setBackgroundColor(Ui.NAV);
        LinearLayout form = ui.card(page.content);
        ui.pad(form, 24);
        LinearLayout avatar = ui.column();
        avatar.setGravity(Gravity.CENTER_HORIZONTAL);
        activity.avatar(avatar, ProfileValues.avatarUrl(profile, activity.sessions.user()), 116);
        // This assumes activity.avatar placed the ImageView as the column's first child. Its end
        // margin is cleared so the centred picture is not pushed off centre.
        ImageView image = (ImageView) avatar.getChildAt(0);
        ((LinearLayout.LayoutParams) image.getLayoutParams()).setMarginEnd(0);
        // A one-slot array lets the picker callback replace the bytes from inside a lambda. A null
        // value means the current avatar is kept.
        byte[][] selected = {null};
        TextView change = ui.text("更换头像", 17, Color.BLACK, true);
        change.setPadding(0, ui.dp(12), 0, 0);
        change.setGravity(Gravity.CENTER);
        avatar.addView(change);
        avatar.setOnClickListener(v -> activity.pickImage(data -> {
            // The preview is decoded from the same bytes that squareAvatar returned, so the
            // picture shown is the one that will be uploaded.
            selected[0] = activity.subscriptions.squareAvatar(data);
            image.setImageBitmap(BitmapFactory.decodeByteArray(selected[0], 0, selected[0].length));
        }));
        ui.add(form, avatar, 34);
        ui.note(form, "昵称");
        EditText nickname = ui.field(form, "请输入昵称", ProfileValues.nickname(profile, activity.sessions.user()), 1, 30);
        nickname.setMinHeight(ui.dp(58));
        nickname.setBackground(ui.background(0xfff9f9fb, 13));
        ui.note(form, "昵称不能包含平台名称");
        activity.bottom(page, "保存", () -> {
            String name = nickname.getText().toString().trim();
            // A blank or whitespace-only nickname stops here with a toast, and no request is sent.
            if (name.isEmpty()) {
                activity.toast("请填写昵称");
                return;
            }
            activity.mutate(() -> {
                // With no new picture, the existing file id is sent again: the pending id, else
                // the saved id, else an empty string. A picked picture is uploaded first, and the
                // id returned by the upload replaces it.
                String fileID = ProfileValues.avatarFileId(profile);
                if (selected[0] != null) fileID = MediaUpload.profileAvatar(activity.api, selected[0]);
                return activity.api.shared("WX_User_SaveAvatarName", Json.obj("avatarFileId", fileID, "nickname", name));
            }, ignore -> {
                activity.toast("已提交保存");
                // This callback does not run the profile page's refresh.
                activity.back();
            });
        });
    }

    void notifications() {
        MainActivity.Page page = activity.screen("通知设置", false);
        page.content.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        page.refresh = () -> activity.load(() -> activity.api.shared("WX_Common_PushSettings_Get", Json.obj()), data -> {
            page.content.removeAllViews();
            LinearLayout notice = ui.card(page.content);
            ui.note(notice, "实时会发送 Android 系统提醒；静默仍会保留 App 内消息，但不会显示横幅、锁屏提醒或播放声音。");
            NotificationManager manager = (NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // The prompt card appears only while the app's notifications are off. Its tap asks for
            // the runtime permission on API levels at or above TIRAMISU, then opens the app's
            // notification settings on every version.
            if (!manager.areNotificationsEnabled()) {
                LinearLayout prompt = ui.card(page.content);
                ui.link(prompt, "系统通知已关闭", "开启后，设为实时的消息才会发出系统提醒。", "bell", () -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 60);
                    activity.startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                });
            }
            LinearLayout card = ui.card(page.content);
            // Only these six type keys get a row. Any other types in the response are skipped.
            Set<String> visible = new HashSet<>(Arrays.asList("dynamicReply", "dynamicLike", "buyerOrder", "shopContent", "sellerOrder", "afterSale"));
            ui.pad(card, 16);
            for (JSONObject type : Json.items(data, "types")) {
                if (!visible.contains(type.optString("key"))) continue;
                LinearLayout row = ui.row();
                LinearLayout text = ui.column();
                LinearLayout mode = ui.row();
                row.setPadding(0, ui.dp(14), 0, ui.dp(14));
                ui.add(text, ui.text(type.optString("title"), 16, Ui.TEXT, true), 7);
                ui.add(text, ui.text(type.optString("description"), 12, Ui.MUTED, false), 0);
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Tapping the text of the seller-order row opens the voice page.
                if ("sellerOrder".equals(type.optString("key"))) text.setOnClickListener(v -> voice());
                mode.setBackground(ui.background(0xfff2f2f7, 12));
                // Only the exact mode string realtime counts as on, so a missing app object or
                // mode shows as silent.
                boolean[] realtime = {"realtime".equals(Json.child(type, "app").optString("mode"))};
                TextView left = ui.text("静默", 14, Ui.MUTED, true);
                TextView right = ui.text("实时", 14, Ui.MUTED, true);
                TextView[] buttons = {left, right};
                Runnable[] draw = new Runnable[1];
                // Repaints both buttons from realtime[0]. Index 0 is silent and index 1 is
                // realtime. When realtime[0] is true, j=1 gives true==true and the right button is
                // selected, while j=0 gives true==false and the left button is not.
                draw[0] = () -> {
                    for (int j = 0; j < buttons.length; j++) {
                        boolean selected = realtime[0] == (j == 1);
                        buttons[j].setTextColor(selected ? Ui.ACCENT : Ui.MUTED);
                        buttons[j].setBackground(ui.background(selected ? Color.WHITE : 0, 10));
                    }
                };
                for (int j = 0; j < buttons.length; j++) {
                    boolean target = j == 1;
                    TextView button = buttons[j];
                    button.setGravity(Gravity.CENTER);
                    mode.addView(button, new LinearLayout.LayoutParams(ui.dp(64), ui.dp(44)));
                    button.setOnClickListener(v -> {
                        // Tapping the side that is already selected does nothing. Switching to
                        // realtime is refused with an alert while system notifications are off,
                        // but switching to silent is not checked.
                        if (target == realtime[0]) return;
                        if (target && !manager.areNotificationsEnabled()) {
                            activity.alert("系统通知已关闭", "请先在系统设置中允许云帆通知。");
                            return;
                        }
                        // The state flips and the buttons repaint only in the mutate callback, not
                        // before the request is sent.
                        activity.mutate(() -> activity.api.shared("WX_Common_PushSettings_Save", Json.obj("platform", "app", "typeKey", type.optString("key"), "mode", target ? "realtime" : "silent")), ignore -> {
                            realtime[0] = target;
                            draw[0].run();
                        });
                    });
                }
                // Paints the starting selection before the row is added to the card.
                draw[0].run();
                LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                modeParams.setMarginStart(ui.dp(12));
                row.addView(mode, modeParams);
                card.addView(row);
                ui.separator(card);
            }
            ui.note(page.content, "静默消息仍可在消息页查看。");
        });
        page.refresh.run();
    }

    void voice() {
        MainActivity.Page page = activity.screen("收到订单", false);
        page.content.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        ui.note(ui.card(page.content), "收到已支付的新订单时，可以播放约 3 秒的新订单语音；关闭后仍会显示实时系统提醒，并使用系统默认提示音。");
        LinearLayout card = ui.card(page.content);
        // The setting is stored only in this activity's private preferences, under orderVoice, and
        // defaults to off. Each toggle writes it with apply.
        android.content.SharedPreferences preferences = activity.getPreferences(android.content.Context.MODE_PRIVATE);
        Switch voiceSwitch = ui.toggle(card, "语音播报", preferences.getBoolean("orderVoice", false));
        voiceSwitch.setOnCheckedChangeListener((buttonView, checked) -> preferences.edit().putBoolean("orderVoice", checked).apply());
        ui.note(card, "仅对当前设备生效；需要将“收到订单”设为实时，并允许云帆播放通知声音。");
    }

    void feedback() {
        MainActivity.Page page = activity.screen("反馈", false);
        ui.form(page);
        LinearLayout panel = ui.card(page.content);
        ui.heading(panel, "反馈内容");
        EditText text = ui.field(panel, "", "", 9, 5000);
        LinearLayout send = ui.card(page.content);
        send.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        text.setMinHeight(ui.dp(180));
        TextView button = ui.text("发送反馈", 17, Ui.RED, false);
        button.setGravity(Gravity.CENTER_VERTICAL);
        send.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(52)));
        // Feedback is not posted to the server. The trimmed text, with a fixed heading in front of
        // it, is handed to activity.share.
        button.setOnClickListener(v -> activity.share("云帆 App 反馈\n\n" + text.getText().toString().trim()));
        final Runnable[] validate = new Runnable[1];
        // Enables the button only when the text is not blank and greys it otherwise. It runs on
        // every text change and once at the start, so the button begins disabled for the empty
        // field.
        validate[0] = () -> {
            boolean enabled = !text.getText().toString().trim().isEmpty();
            button.setEnabled(enabled);
            button.setTextColor(enabled ? Ui.RED : 0xffc7c7cc);
        };
        text.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { validate[0].run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        validate[0].run();
        ui.note(page.content, "系统将打开分享面板，由你选择邮件、信息等发送方式。请勿填写密码或验证码。");
    }

    void rules() {
        MainActivity.Page page = activity.screen("平台规则", false);
        ui.form(page);
        LinearLayout card = ui.card(page.content);
        ui.heading(card, "平台文件");
        // Each link opens a fixed web page through activity.external.
        ui.link(card, "云帆用户协议", "", "document", () -> activity.external("https://www.yunfan.example/service"));
        ui.separator(card);
        ui.link(card, "云帆隐私政策", "", "document", () -> activity.external("https://www.yunfan.example/privacy"));
        ui.link(ui.card(page.content), "云帆官网", "", "globe", () -> activity.external("https://www.yunfan.example"));
    }

    void signOut() {
        // After confirmation, the server logout is called only when a refresh token is stored. The
        // worker returns true in both cases, so the local cleanup still runs.
        activity.confirm("确认退出云帆？", "退出后需要重新登录才能继续使用账号功能。", () -> activity.mutate(() -> {
            if (!activity.sessions.refreshToken().isEmpty()) activity.api.login("logout", Json.obj("refreshToken", activity.sessions.refreshToken()));
            return true;
        }, ignore -> {
            // Clears the session, the home list and the organization before showing login, so the
            // next login starts without the previous account's home data.
            activity.sessions.clear();
            activity.home.all.clear();
            activity.home.organization = Json.obj();
            activity.auth.login();
        }));
    }

    void scan() {
        // The scanner's result comes back to the activity under this request code.
        activity.startActivityForResult(new Intent(activity, ScannerActivity.class), 41);
    }

    void resolveScan(String value) {
        // A null value is treated as empty text. Rules.scan returns null for codes it does not
        // support. Otherwise it returns an array whose first element chooses the group or plain
        // scan call and whose second element is the token.
        String[] target = Rules.scan(value == null ? "" : value);
        if (target == null) {
            activity.alert("暂不支持此二维码", "请使用云帆订阅二维码；其他业务请前往小程序处理。");
            return;
        }
        activity.load(() -> activity.api.subscription(target[0].equals("group") ? "group.subscription.scan" : "subscription.scan", Json.obj("qrToken", target[1])), activity.subscriptions::detail);
    }

}
