/*
 * Builds the subscription screens: search, detail and subscribe, create and edit, owner and
 * subscriber management, publishing posts, post lists, QR codes, API details, complaints and group
 * coupons. Each screen method gets a Page from activity.screen, fills its content with views from
 * Ui, and calls activity.api.subscription with an operation name, often prefixed by Rules.prefix
 * so plain and group subscriptions share one code path. Reads go through activity.load and writes
 * through activity.mutate, and their success callbacks redraw, go back, refresh the previous page
 * or return home. Form state lives in one-element arrays, lists and sets captured by lambdas, and
 * the same values are handed to the listener and task objects given to buttons and to the static
 * save methods.
 */
package cn.welvavio.subscription;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen builder for one MainActivity, keeping the activity and its Ui so every method can reach
 * navigation, network helpers and view factories without passing them around.
 */
final class SubscriptionScreens {
    final MainActivity activity;
    final Ui ui;

    SubscriptionScreens(MainActivity activity) {
        this.activity = activity;
        // Cached once here, so every method below uses the Ui that the activity held when this
        // object was built.
        this.ui = activity.ui;
    }

    /**
     * Search page with a debounced query: each edit cancels the pending request and schedules a
     * new one 350 ms later, and a version counter drops replies that arrive after a newer edit.
     */
    void search() {
        MainActivity.Page page = activity.screen("搜索订阅", false);
        EditText input = ui.field(page.content, "输入订阅名称", "", 1, 100);
        input.setPadding(ui.dp(34), ui.dp(9), ui.dp(12), ui.dp(9));
        input.setTextSize(15);
        // ui.field already added the input to content; it is taken out again so it can sit inside
        // a FrameLayout with the search icon drawn over it. The 34dp left padding clears the 18dp
        // icon placed at a 10dp margin (10 + 18 = 28dp).
        page.content.removeView(input);
        FrameLayout inputWrap = new FrameLayout(activity);
        inputWrap.addView(input, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(40)));
        Ui.Icon searchIcon = new Ui.Icon(activity, "search", Ui.MUTED);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(ui.dp(18), ui.dp(18), Gravity.START | Gravity.CENTER_VERTICAL);
        iconParams.leftMargin = ui.dp(10);
        inputWrap.addView(searchIcon, iconParams);
        ui.add(page.content, inputWrap, 12);
        LinearLayout results = ui.column();
        page.root.setBackgroundColor(Ui.NAV);
        results.setGravity(Gravity.CENTER);
        // Height 0 with weight 1 makes the results column take the rest of the page, so CENTER
        // gravity puts the empty-state message in the middle of the free space.
        page.content.addView(results, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ui.empty(results, "搜索订阅", "输入订阅名称查找相关订阅");
        // Arrays are used because the anonymous TextWatcher and the lambdas need shared mutable
        // state; requestVersion counts edits and pendingSearch holds the runnable that is still
        // waiting to run.
        int[] requestVersion = {0};
        Runnable[] pendingSearch = {null};
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The version is taken before scheduling, so a reply can later compare it with the
                // latest count. Example: typing "a" gives version 1 and "ab" version 2; if the
                // reply for 1 comes last, 1 != 2 and it is ignored.
                int version = ++requestVersion[0];
                // Only the last edit within 350 ms reaches the server; earlier scheduled searches
                // are removed from the handler queue.
                if (pendingSearch[0] != null) activity.handler.removeCallbacks(pendingSearch[0]);
                pendingSearch[0] = () -> {
                    // By the time the delay ends the user may have navigated away, and this page's
                    // views must not start a load.
                    if (activity.page != page) return;
                    String text = input.getText().toString().trim();
                    // A blank query restores the placeholder without a request; since the version
                    // was already bumped, any reply still in flight for the previous text is
                    // discarded.
                    if (text.isEmpty()) {
                        results.removeAllViews();
                        ui.empty(results, "搜索订阅", "输入订阅名称查找相关订阅");
                        return;
                    }
                    activity.load(() -> activity.api.subscription("subscription.search", Json.obj("query", text)),
                            value -> {
                                if (version != requestVersion[0]) return;
                                results.removeAllViews();
                                List<JSONObject> items = Json.items(value, "items");
                                // Results stack from the top, but the "not found" message is
                                // centered like the initial placeholder.
                                results.setGravity(items.isEmpty() ? Gravity.CENTER : Gravity.TOP);
                                if (items.isEmpty()) ui.empty(results, "未找到相关订阅", "换一个关键词再试试");
                                // Each result row opens the detail screen for that item through
                                // the open callback of summary.
                                for (JSONObject item : items) summary(results, item, () -> detail(item));
                            });
                };
                activity.handler.postDelayed(pendingSearch[0], 350);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
    }

    /**
     * Adds one card for a subscription to parent: avatar, name and either a status line or, for
     * groups outside forms, paid and owner badges. When parent is tagged "ios-form" it uses
     * compact sizes. A null open gives a card with no chevron and no click. renderDetail relies on
     * the card created here being the last child of parent.
     */
    void summary(LinearLayout parent, JSONObject subscription, Runnable open) {
        boolean form = "ios-form".equals(parent.getTag());
        LinearLayout row = ui.card(parent);
        LinearLayout line = ui.row();
        LinearLayout text = ui.column();
        // Avatar size: 56 in forms, otherwise 84 for groups and 76 for plain subscriptions; the
        // fallback drawable also depends on whether it is a group.
        activity.avatar(line, Json.text(subscription, "avatarURL", ""), form ? 56
                : Rules.group(subscription) ? 84 : 76,
                Rules.group(subscription) ? R.drawable.avatar_group : R.drawable.avatar_bell);
        ui.add(text, ui.text(subscription.optString("name"), form ? 17 : 20, Color.BLACK, true), 5);
        String detail;
        // Owners see the group-owner label with the subscriber count for groups, or the creator
        // label; non-owners see the subscriber count, or only the subscriber label in forms, where
        // the count is left out.
        if (Rules.owner(subscription)) detail = Rules.group(subscription)
                ? "群主 · " + subscription.optInt("subscriberCount") + " 人订阅"
                : "创建者";
        else detail = form ? "订阅者" : subscription.optInt("subscriberCount") + " 人订阅";
        // Outside forms, a group shows badges in place of the detail line, so the detail string
        // computed above is only used in the else branch.
        if (!form && Rules.group(subscription)) {
            LinearLayout badges = ui.row();
            // Paid groups use the accent color and free ones green; the background colors are the
            // same hues with a low alpha (0x17), giving a tinted pill behind the text.
            TextView paid = ui.text(subscription.optBoolean("isPaid") ? "收费订阅" : "免费订阅",
                    12, subscription.optBoolean("isPaid") ? Ui.ACCENT : 0xff34c759, true);
            paid.setPadding(ui.dp(10), ui.dp(5), ui.dp(10), ui.dp(5));
            paid.setBackground(ui.background(subscription.optBoolean("isPaid") ? 0x17ff0b20
                    : 0x1734c759, 20));
            badges.addView(paid);
            if (Rules.owner(subscription)) {
                TextView owner = ui.text("群主", 12, 0xffff9500, true);
                owner.setPadding(ui.dp(10), ui.dp(5), ui.dp(10), ui.dp(5));
                owner.setBackground(ui.background(0x17ff9500, 20));
                LinearLayout.LayoutParams ownerLayout = new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                ownerLayout.setMarginStart(ui.dp(8));
                badges.addView(owner, ownerLayout);
            }
            text.addView(badges);
        } else {
            ui.add(text, ui.text(detail, 12, Ui.MUTED, false), 0);
        }
        line.addView(text, new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Only cards given an action get the chevron and a click listener, so read-only headers
        // such as the one on the detail page stay inert.
        if (open != null) {
            line.addView(ui.text("›", 26, 0xffc7c7cc, false));
            row.setOnClickListener(v -> open.run());
        }
        row.addView(line);
    }

    /**
     * Shows the detail page at once from the object already in hand, then fetches the full detail
     * and redraws the page from the server's copy.
     */
    void detail(JSONObject subscription) {
        MainActivity.Page page = activity.screen("订阅详情", false);
        renderDetail(page, subscription);
        activity.load(() -> activity.api.subscription(Rules.prefix(subscription) + ".detail", activity.params(subscription)),
                value -> {
                    // A full redraw: content is cleared and every root child past index 1 is
                    // removed, so views that the first render appended to root are not duplicated
                    // by the second.
                    page.content.removeAllViews();
                    while (page.root.getChildCount() > 2) page.root.removeViewAt(2);
                    renderDetail(page, value);
                });
    }

    /**
     * Draws a detail page: summary card with the description, category picker, group-only
     * sections, and for anyone but a group owner a subscribe button. The selected set is shared by
     * the picker, the button handler and the validation rule, so a toggle in the picker changes
     * what is sent and whether the button is enabled.
     */
    void renderDetail(MainActivity.Page page, JSONObject subscription) {
        summary(page.content, subscription, null);
        page.root.setBackgroundColor(Ui.NAV);
        // summary just appended its card as the last child of content, so the description is added
        // inside that same card.
        LinearLayout intro = (LinearLayout) page.content.getChildAt(page.content.getChildCount() - 1);
        TextView introTitle = ui.text("订阅介绍", 15, Color.BLACK, true);
        introTitle.setPadding(0, ui.dp(22), 0, 0);
        ui.add(intro, introTitle, 8);
        String description = subscription.optString("description");
        // Only groups get a default text for an empty description; plain subscriptions show an
        // empty line.
        if (description.isEmpty() && Rules.group(subscription)) description = "群主暂未填写群介绍";
        ui.add(intro, ui.text(description, 15, Rules.group(subscription) ? Ui.MUTED : Ui.TEXT, false), 0);
        LinearLayout categoryCard = ui.card(page.content);
        // Groups keep the saved choice under selectedCategoryIds and plain subscriptions under
        // subscribedCategoryIds. A LinkedHashSet drops duplicate ids and keeps their order for the
        // JSONArray sent later.
        Set<String> selected = new LinkedHashSet<>(Json.strings(subscription,
                Rules.group(subscription) ? "selectedCategoryIds" : "subscribedCategoryIds"));
        // A group owner starts with every category selected; toggleCategory ignores taps in this
        // non-form card, so the owner's view shows all categories as fixed.
        if (Rules.group(subscription) && Rules.owner(subscription)) {
            for (JSONObject category : Json.items(subscription, "categories")) selected.add(category.optString("categoryId"));
        }
        categorySelection(categoryCard, subscription, selected);
        if (Rules.group(subscription)) {
            groupReferences(page.content, subscription);
            couponSection(page.content, subscription, false);
            // Group owners get no subscribe button; they manage the group from the manage screen.
            if (Rules.owner(subscription)) return;
        }
        TextView subscribe = activity.bottom(page, subscription.optBoolean("isSubscribed") ? "已订阅" : "订阅", () -> {
            // The button still exists for subscribed users but shows the subscribed label and does
            // nothing.
            if (subscription.optBoolean("isSubscribed")) return;
            // If the subscription has categories, at least one must be chosen; with no categories
            // the empty set means everything is received.
            if (!Json.items(subscription, "categories").isEmpty() && selected.isEmpty()) {
                activity.toast("请至少选择一个栏目");
                return;
            }
            // The second choice (index 1) turns on notifications and the first subscribes
            // silently. Groups save through the category-select operation, plain subscriptions
            // through subscribe; either way the app returns home on success.
            activity.choices("选择订阅方式", new String[]{"静默订阅", "接收订阅通知"}, notify -> activity.mutate(() ->
                    activity.api.subscription(Rules.group(subscription) ? "group.subscription.categories.select" : "subscription.subscribe",
                            activity.params(subscription, "categoryIds", new JSONArray(selected),
                                    "notificationsEnabled", notify == 1)), value -> {
                activity.toast("订阅成功");
                activity.home.show();
            }));
        });
        // The enable rule repeats the click checks so the button is disabled in the same cases
        // that would otherwise only show a toast.
        activity.bindValidation(page, subscribe, () -> !subscription.optBoolean("isSubscribed")
                && (Json.items(subscription, "categories").isEmpty() || !selected.isEmpty()));
    }

    /**
     * Fills card with one tappable row per category of subscription; a tap toggles the category id
     * in selected and repaints that row. A card tagged "ios-form-section" gets form padding,
     * larger rows and separators in place of tinted row backgrounds.
     */
    void categorySelection(LinearLayout card, JSONObject subscription, Set<String> selected) {
        boolean formSection = "ios-form-section".equals(card.getTag());
        if (formSection) card.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(16));
        List<JSONObject> categories = Json.items(subscription, "categories");
        ui.heading(card, categories.isEmpty() ? "接收内容" : "选择订阅栏目");
        // With no categories there are no rows and the note explains that all published content
        // will be received.
        if (categories.isEmpty()) {
            ui.note(card, "该订阅未设置栏目，订阅后将接收全部发布内容。");
        }
        for (JSONObject category : categories) {
            String id = category.optString("categoryId");
            LinearLayout row = ui.row();
            // Form rows have no side padding because the card already has 16dp on each side.
            row.setPadding(formSection ? 0 : ui.dp(14), 0, formSection ? 0 : ui.dp(14), 0);
            TextView name = ui.text(category.optString("name"), formSection ? 17 : 15, Ui.TEXT, false);
            row.addView(name, new LinearLayout.LayoutParams(0, ui.dp(formSection ? 52 : 48), 1));
            name.setGravity(Gravity.CENTER_VERTICAL);
            TextView mark = ui.text("", 20, 0xffff0b20, false);
            row.addView(mark);
            // Repaints from the shared set rather than a local flag, so the row is correct whoever
            // changed the set; form rows show only the check mark, other rows also a light red
            // tint.
            Runnable paint = () -> {
                boolean on = selected.contains(id);
                row.setBackground(ui.background(on && !formSection ? 0x14ff0b20 : 0, 14));
                mark.setText(on ? "✓" : "");
                row.setSelected(on);
            };
            // Paints once now so rows for preselected ids show as checked before any tap.
            paint.run();
            row.setOnClickListener(new SubscriptionScreensClickListener(this, formSection, subscription, selected, id, paint));
            ui.add(card, row, formSection ? 0 : 14);
            if (formSection) ui.separator(card);
        }
        if (!categories.isEmpty()) {
            ui.note(card, formSection
                    ? "只有选中栏目的内容会发送给你，至少需要选择一个栏目。"
                    : "仅选中栏目的新内容会发送给你，至少选择一个栏目。");
        }
    }

    /**
     * Click handler body for a category row: toggles id in selected, repaints the row and reruns
     * the current page's validation so its bottom button enables or disables. Non-form cards of
     * group owners are left unchanged, matching renderDetail's all-selected setup.
     */
    static void toggleCategory(SubscriptionScreens screens, boolean formSection, JSONObject subscription, Set<String> selected, String id, Runnable paint, View v) {
        MainActivity activity = screens.activity;
        if (!formSection && Rules.group(subscription) && Rules.owner(subscription)) return;
        if (selected.contains(id)) selected.remove(id);
        else selected.add(id);
        paint.run();
        // Validation is looked up on activity.page at tap time, so it runs for whichever page is
        // on screen.
        if (activity.page.validate != null) activity.page.validate.run();
    }

    /**
     * Create form when subscription is null, edit form otherwise; group changes labels and limits
     * (1000 versus 1200 description characters). Create also asks for categories and privacy and
     * requires an avatar. The request key, avatar holder, category list and private flag are
     * passed to the save task.
     */
    void edit(JSONObject subscription, boolean group) {
        boolean create = subscription == null;
        MainActivity.Page page = activity.screen(create ? "创建订阅" : group ? "修改群资料" : "修改订阅信息", false);
        ui.form(page);
        // Holder for the processed avatar bytes; null means no new image was picked, which blocks
        // creating and leaves an edited subscription's avatar unchanged.
        byte[][] avatar = {null};
        LinearLayout avatarCard = ui.card(page.content);
        ui.heading(avatarCard, !create && group ? "群头像" : "订阅头像");
        LinearLayout avatarRow = ui.row();
        activity.avatar(avatarRow, subscription == null ? "" : subscription.optString("avatarURL"),
                group ? 70 : 76, R.drawable.avatar_photo);
        // Assumes activity.avatar put its image view first in the row, so the preview can be
        // replaced after picking.
        ImageView avatarPreview = (ImageView) avatarRow.getChildAt(0);
        LinearLayout avatarText = ui.column();
        ui.heading(avatarText, group ? "更换群头像" : create ? "选择订阅头像" : "更换订阅头像");
        ui.note(avatarText, "建议使用清晰的正方形图片");
        avatarRow.addView(avatarText, new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A tap anywhere on the row picks an image, crops and compresses it with squareAvatar and
        // shows the compressed result, so the preview matches what is uploaded.
        avatarRow.setOnClickListener(v -> activity.pickImage(bytes -> {
            avatar[0] = squareAvatar(bytes);
            avatarPreview.setImageBitmap(BitmapFactory.decodeByteArray(avatar[0], 0, avatar[0].length));
        }));
        avatarCard.addView(avatarRow);
        LinearLayout infoCard = ui.card(page.content);
        ui.heading(infoCard, group ? "群资料" : "基本信息");
        EditText title = ui.field(infoCard, group ? "群名称" : "订阅名称",
                create ? "" : subscription.optString("name"), 1, 40);
        ui.separator(infoCard);
        EditText detail = ui.field(infoCard, "填写订阅内容说明",
                create ? "" : subscription.optString("description"), 6, group ? 1000 : 1200);
        // The counter starts from the prefilled description length, for example "35/1200" when
        // editing, before ui.counter takes over.
        TextView count = ui.text(detail.getText().length() + "/" + (group ? 1000 : 1200), 12, Ui.MUTED, false);
        count.setGravity(Gravity.END);
        infoCard.addView(count);
        ui.counter(detail, count, group ? 1000 : 1200);
        // Edit mode seeds the names from the current categories, but only the create form has a
        // control that changes them.
        List<String> categories = new ArrayList<>();
        if (subscription != null) {
            for (JSONObject category : Json.items(subscription, "categories")) categories.add(category.optString("name"));
        }
        boolean[] isPrivate = {false};
        if (create) {
            LinearLayout categoryCard = ui.card(page.content);
            ui.heading(categoryCard, "订阅类目（可选）");
            categoryCard.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(12));
            // The label is held in an array because the open lambda is written before ui.setting
            // returns the view it updates.
            TextView[] value = new TextView[1];
            // Calls categoryEditor with no subscription, so names are edited locally and handed
            // back through the callback; the label then shows "未添加" or the count, for example "3
            // 个".
            Runnable open = () -> categoryEditor(categories, null, updated -> {
                categories.clear();
                categories.addAll(updated);
                value[0].setText(categories.isEmpty() ? "未添加" : categories.size() + " 个");
            });
            value[0] = ui.setting(categoryCard, "设置订阅类目", "未添加", open);
            ui.separator(categoryCard);
            TextView hint = ui.text("不添加类目时，发布内容无需选择类目。", 13, Ui.MUTED, false);
            hint.setPadding(0, ui.dp(16), 0, 0);
            categoryCard.addView(hint);
            LinearLayout rangeCard = ui.card(page.content);
            ui.heading(rangeCard, "订阅范围");
            Switch toggle = ui.toggle(rangeCard, "私有订阅", false);
            TextView range = ui.text("其他用户可以查找并查看该订阅", 13, Ui.MUTED, false);
            rangeCard.addView(range);
            // Keeps isPrivate in step with the switch and swaps the explanation text between the
            // public and private wording.
            toggle.setOnCheckedChangeListener((v, checked) -> {
                isPrivate[0] = checked;
                range.setText(checked ? "发布内容只有自己可以接收和查看" : "其他用户可以查找并查看该订阅");
            });
            ui.note(page.content, "创建成功后将生成固定二维码，其他用户可使用火群扫一扫查看订阅详情。");
        }
        // Generated once per screen, so repeated taps on the create button send the same
        // idempotency key.
        String requestKey = UUID.randomUUID().toString();
        TextView save = activity.bottom(page, create ? "创建订阅" : "保存修改", new SubscriptionScreensSaveTask(this, title, detail, create, avatar, categories, isPrivate, requestKey, subscription));
        // The button is enabled only with a name, a description and, when creating, an avatar; the
        // title and detail fields are passed so edits in them rerun the check.
        activity.bindValidation(page, save, () -> !title.getText().toString().trim().isEmpty()
                && !detail.getText().toString().trim().isEmpty() && (!create || avatar[0] != null), title, detail);
    }

    /**
     * Save action for the edit form: checks the fields again, builds the request and calls create
     * or the prefixed info.update operation. Creation opens the success screen; an edit goes back
     * and refreshes the page it returns to.
     */
    static void saveSubscription(SubscriptionScreens screens, EditText title, EditText detail, boolean create, byte[][] avatar, List<String> categories, boolean[] isPrivate, String requestKey, JSONObject subscription) {
        MainActivity activity = screens.activity;
        String name = title.getText().toString().trim();
        String intro = detail.getText().toString().trim();
        // The same rule as the bound validation, repeated because this method can run on its own;
        // "create && avatar[0] == null" binds tighter than the "||" around it.
        if (name.isEmpty() || intro.isEmpty() || create && avatar[0] == null) {
            activity.toast("请填写名称、介绍并选择订阅头像");
            return;
        }
        JSONObject params;
        // New subscriptions always start free with both prices at 0 and carry the idempotency key;
        // edits reuse the identifying parameters from activity.params.
        if (create) params = Json.obj("categories", new JSONArray(categories),
                "isPrivate", isPrivate[0], "isPaid", false, "monthlyPriceCents", 0,
                "annualPriceCents", 0, "idempotencyKey", requestKey);
        else params = activity.params(subscription);
        Json.put(params, "name", name);
        Json.put(params, "description", intro);
        // The avatar is sent only when a new image was picked, as base64 without line breaks
        // (NO_WRAP) with a JPEG content type, matching squareAvatar's output.
        if (avatar[0] != null) {
            Json.put(params, "avatarContentType", "image/jpeg");
            Json.put(params, "avatarBase64", Base64.encodeToString(avatar[0], Base64.NO_WRAP));
        }
        activity.mutate(() -> activity.api.subscription(create ? "subscription.create" : Rules.prefix(subscription) + ".info.update", params),
                value -> {
                    activity.toast(create ? "订阅创建成功" : "已保存");
                    if (create) screens.created(value);
                    else {
                        // Going back first makes activity.page the previous screen, so the refresh
                        // that follows reloads that screen rather than the closed form.
                        activity.back();
                        if (activity.page.refresh != null) activity.page.refresh.run();
                    }
                });
    }

    /**
     * Center-crops an image to a square on its shorter side, scales it to at most 640 px and
     * encodes JPEG at quality 80. Example: 1200x800 gives edge 800, crop from x 200, y 0, then
     * 640x640. A 300x500 image crops from y 100 and stays 300x300.
     */
    byte[] squareAvatar(byte[] source) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        int edge = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - edge) / 2,
                (bitmap.getHeight() - edge) / 2, edge, edge);
        Bitmap resized = Bitmap.createScaledBitmap(square, Math.min(edge, 640), Math.min(edge, 640), true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.JPEG, 80, output);
        return output.toByteArray();
    }

    /**
     * Editor for category names on a working copy of initial. Without a subscription, saving hands
     * the list to changed and goes back. With one, it first saves to the prefixed
     * categories.update operation, then calls changed, goes back and refreshes the page it returns
     * to.
     */
    void categoryEditor(List<String> initial, JSONObject subscription, Consumer<List<String>> changed) {
        MainActivity.Page page = activity.screen("添加订阅类目", false);
        List<String> categories = new ArrayList<>(initial);
        ui.form(page);
        page.content.setPadding(ui.dp(16), ui.dp(35), ui.dp(16), ui.dp(20));
        LinearLayout top = ui.card(page.content);
        LinearLayout row = ui.row();
        EditText input = ui.field(top, "输入类目名称", "", 1, 20);
        // Moves the input from the card into a row so the add label can sit to its right.
        top.removeView(input);
        input.setPadding(0, ui.dp(10), 0, ui.dp(10));
        input.setBackgroundColor(Color.WHITE);
        row.addView(input, new LinearLayout.LayoutParams(0, ui.dp(36), 1));
        TextView add = ui.text("添加", 17, Ui.ACCENT, true);
        row.addView(add);
        top.addView(row);
        ui.note(page.content, "最多添加20个类目，每个名称不超过20个字符。");
        LinearLayout listCard = ui.card(page.content);
        ui.heading(listCard, "已添加类目");
        // Held in an array so the delete handlers built inside refresh can call refresh again.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            listCard.removeAllViews();
            if (categories.isEmpty()) {
                ui.setting(listCard, "暂未添加，订阅仍可正常创建", "", null);
            }
            // Loops over a copy so the list being drawn is not the one later mutated by delete
            // taps.
            for (String name : new ArrayList<>(categories)) {
                LinearLayout line = ui.row();
                TextView text = ui.text(name, 17, Ui.TEXT, false);
                line.addView(text, new LinearLayout.LayoutParams(0, ui.dp(44), 1));
                text.setGravity(Gravity.CENTER_VERTICAL);
                TextView delete = ui.text("删除", 15, 0xffff0b20, false);
                delete.setContentDescription("删除" + name);
                line.addView(delete, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
                delete.setGravity(Gravity.CENTER);
                Runnable remove = () -> {
                    // Removes by value; the add check keeps names unique, so this deletes exactly
                    // the tapped entry.
                    categories.remove(name);
                    refresh[0].run();
                };
                delete.setOnClickListener(v -> remove.run());
                listCard.addView(line);
            }
        };
        add.setOnClickListener(v -> {
            String name = input.getText().toString().trim();
            // A name is rejected if blank after trimming, already present or if 20 names exist;
            // the 20-character limit on a name comes from the field's maximum.
            if (name.isEmpty() || categories.contains(name) || categories.size() >= 20) {
                activity.toast("类目不能为空或重复，最多添加 20 个");
                return;
            }
            categories.add(name);
            input.setText("");
            refresh[0].run();
        });
        refresh[0].run();
        // Nothing changes outside this screen until save is tapped; leaving without saving drops
        // the working copy.
        activity.bottom(page, subscription == null ? "保存" : "保存栏目", () -> {
            if (subscription == null) {
                changed.accept(categories);
                activity.back();
                return;
            }
            activity.mutate(() -> activity.api.subscription(Rules.prefix(subscription) + ".categories.update",
                    activity.params(subscription, "categories", new JSONArray(categories))), value -> {
                changed.accept(categories);
                activity.back();
                if (activity.page.refresh != null) activity.page.refresh.run();
            });
        });
    }

    /**
     * Success page after creation: a check mark, a QR card for public subscriptions and a link to
     * the API details. Share and save buttons are added only when a QR image view exists.
     */
    void created(JSONObject subscription) {
        MainActivity.Page page = activity.screen("创建成功", false);
        page.root.setBackgroundColor(Ui.NAV);
        page.content.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        ImageView successIcon = ui.symbol(R.drawable.success_check, 0xff34c759);
        LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(ui.dp(58), ui.dp(58));
        iconLayout.gravity = Gravity.CENTER_HORIZONTAL;
        iconLayout.bottomMargin = ui.dp(22);
        page.content.addView(successIcon, iconLayout);
        TextView success = ui.text("订阅创建成功", 22, Color.BLACK, true);
        success.setGravity(Gravity.CENTER);
        ui.add(page.content, success, 22);
        ImageView qrImage = null;
        // Private subscriptions get no QR card, so qrImage stays null and no share or save actions
        // are added.
        if (!subscription.optBoolean("isPrivate")) {
            LinearLayout qrCard = ui.card(page.content);
            ui.pad(qrCard, 20);
            TextView qrTitle = ui.text("订阅二维码", 17, Color.BLACK, true);
            qrTitle.setGravity(Gravity.CENTER);
            ui.add(qrCard, qrTitle, 22);
            // qrContent prefers the server image URL and otherwise draws the payload itself; the
            // returned view is what the save action stores.
            qrImage = qrContent(qrCard, subscription.optString("qrImageURL"), subscription.optString("qrPayload"));
            TextView hint = ui.text("二维码内容是独立的公开扫描令牌链接，不包含保密订阅ID。可使用火群扫一扫查看订阅详情。",
                    13, Ui.MUTED, false);
            hint.setGravity(Gravity.CENTER);
            qrCard.addView(hint);
        }
        LinearLayout apiCard = ui.card(page.content);
        ui.link(apiCard, "HTTPS API 接口", "查看接口地址、订阅ID和发送示例", "doc",
                () -> apiInfo(subscription));
        if (qrImage != null) {
            qrActions(page, subscription.optString("name"), subscription.optString("qrPayload"), qrImage);
        }
    }

    /**
     * Adds a share and save bar to the page root below the scrolling content; share takes the
     * payload link and save takes the QR view's current image.
     */
    void qrActions(MainActivity.Page page, String name, String payload, ImageView qrImage) {
        LinearLayout actions = ui.row();
        actions.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(10));
        LinearLayout.LayoutParams shareLayout = new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        shareLayout.setMarginEnd(ui.dp(12));
        actions.addView(ui.actionButton("分享", R.drawable.action_share, false, () -> shareSheet(name, payload)), shareLayout);
        actions.addView(ui.actionButton("保存", R.drawable.action_save, true, () -> activity.saveImage(qrImage)),
                new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.root.addView(actions);
    }

    /**
     * Manage screen for a subscription: draws at once from initial, then page.refresh fetches the
     * detail and draws again. Because refresh is stored on the page, screens opened from here that
     * call activity.page.refresh after going back reload this one.
     */
    void manage(JSONObject initial) {
        MainActivity.Page page = activity.screen("订阅管理", false);
        ui.form(page);
        page.refresh = () -> activity.load(() ->
                activity.api.subscription(Rules.prefix(initial) + ".detail", activity.params(initial)),
                item -> renderManage(page, item));
        renderManage(page, initial);
        page.refresh.run();
    }

    /**
     * Redraws the whole manage page. Owners get category, privacy (plain only) and API sections;
     * other users get a category picker. Groups add coupon and reference sections, plain
     * subscriptions a delete or unsubscribe button. Edits are held in local state until the bottom
     * save button runs the refresh task.
     */
    void renderManage(MainActivity.Page page, JSONObject subscription) {
        page.content.removeAllViews();
        while (page.root.getChildCount() > 2) page.root.removeViewAt(2);
        boolean owner = Rules.owner(subscription);
        LinearLayout infoCard = ui.card(page.content);
        ui.heading(infoCard, "订阅信息");
        page.content.removeView(infoCard);
        // Only owners can tap the summary card: group owners get the group info menu, plain owners
        // the edit form.
        summary(page.content, subscription, owner ? () -> {
            if (Rules.group(subscription)) groupInfo(subscription);
            else edit(subscription, false);
        } : null);
        // Category names for the owner's editor and for the save request. categoryEditor works on
        // its own copy and saves to the server itself, so its callback here does nothing and the
        // refresh after it redraws this page.
        List<String> latestCategories = new ArrayList<>();
        for (JSONObject category : Json.items(subscription, "categories")) latestCategories.add(category.optString("name"));
        // Holds the privacy switch state until save; it starts from the server value so the save
        // step can detect a switch from public to private.
        boolean[] latestPrivate = {subscription.optBoolean("isPrivate")};
        // Subscriber's chosen category ids, read from the group or plain key like renderDetail;
        // only the non-owner picker changes it.
        Set<String> receiverSelection = new LinkedHashSet<>(Json.strings(subscription,
                Rules.group(subscription) ? "selectedCategoryIds" : "subscribedCategoryIds"));
        if (owner) {
            LinearLayout category = ui.card(page.content);
            ui.heading(category, "订阅栏目");
            category.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(12));
            ui.setting(category, "设置订阅栏目", latestCategories.isEmpty() ? "未添加" : latestCategories.size() + " 个",
                    () -> categoryEditor(latestCategories, subscription, updated -> {}));
            ui.separator(category);
            TextView note = ui.text(latestCategories.isEmpty() ? "没有栏目时，发布内容无需选择栏目。"
                    : "发布内容时必须选择一个栏目。删除栏目后，订阅者对应的栏目选择也会失效。", 13, Ui.MUTED, false);
            note.setPadding(0, ui.dp(16), 0, 0);
            category.addView(note);
            // The privacy switch is offered only for plain subscriptions and changes only local
            // state until save.
            if (!Rules.group(subscription)) {
                LinearLayout access = ui.card(page.content);
                ui.heading(access, "访问设置");
                access.setPadding(ui.dp(16), 0, ui.dp(16), 0);
                Switch privacy = ui.toggle(access, "私有订阅", latestPrivate[0]);
                ui.separator(access);
                TextView summary = ui.text(latestPrivate[0] ? "只有自己可以查看和接收内容" : "其他用户可以查看并订阅",
                        13, Ui.MUTED, false);
                summary.setPadding(0, ui.dp(16), 0, ui.dp(16));
                access.addView(summary);
                privacy.setOnCheckedChangeListener((v, value) -> {
                    latestPrivate[0] = value;
                    summary.setText(value ? "只有自己可以查看和接收内容" : "其他用户可以查看并订阅");
                });
            }
        } else {
            LinearLayout card = ui.card(page.content);
            categorySelection(card, subscription, receiverSelection);
        }
        if (Rules.group(subscription)) {
            couponSection(page.content, subscription, owner);
            groupReferences(page.content, subscription);
        }
        LinearLayout qrCard = ui.card(page.content);
        ui.heading(qrCard, owner ? "订阅凭证" : "订阅二维码");
        ui.link(qrCard, "查看订阅二维码", "", "scan", () -> qr(subscription));
        if (owner) {
            ui.separator(qrCard);
            ui.link(qrCard, "查看 HTTPS API", "", "doc", () -> apiInfo(subscription));
        }
        // Groups have no delete or unsubscribe button here. Owners delete, others unsubscribe;
        // after confirmation either call returns to home.
        if (!Rules.group(subscription)) {
            LinearLayout dangerCard = ui.card(page.content);
            dangerCard.setPadding(0, 0, 0, 0);
            ui.add(dangerCard, ui.button(owner ? "删除订阅" : "取消订阅",
                    false, () -> activity.confirm(owner ? "删除订阅" : "取消订阅", owner
                            ? "删除只会隐藏订阅入口，不会清除已发布内容、订阅成员或云存储文件。"
                            : "取消后将不再接收这个订阅的新内容。", () ->
                            activity.mutate(() -> activity.api.subscription(owner
                                            ? "subscription.delete" : "subscription.unsubscribe", activity.params(subscription)),
                                    value -> activity.home.show()))), 0);
            // Clears the background of the button just placed in the zero-padding card.
            dangerCard.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
            if (owner) ui.note(page.content, "删除只会隐藏订阅入口，不会清除已发布内容、订阅成员或云存储文件。");
        }
        // Non-owners of a subscription without categories have nothing to save, so no bottom
        // button is added.
        if (owner || !Json.items(subscription, "categories").isEmpty()) {
            activity.bottom(page, owner ? "保存设置" : "保存栏目", () -> {
                // A subscriber must keep at least one category when the subscription has
                // categories.
                if (!owner && !Json.items(subscription, "categories").isEmpty() && receiverSelection.isEmpty()) {
                    activity.toast("请至少选择一个栏目");
                    return;
                }
                Runnable save = new SubscriptionScreensRefreshTask(this, owner, subscription, receiverSelection, latestCategories, latestPrivate);
                // Switching a plain subscription from public to private first asks for
                // confirmation, because existing subscriptions are cancelled; all other saves run
                // at once.
                if (owner && !Rules.group(subscription) && latestPrivate[0] && !subscription.optBoolean("isPrivate")) {
                    activity.confirm("设为私有订阅", "保存后其他用户将无法查看该订阅，现有订阅关系也会被取消。", save);
                } else {
                    save.run();
                }
            });
        }
    }

    /**
     * Save step of the manage screen. Owners send categories and privacy to the prefixed
     * manage.update operation; a private subscription is forced free with both prices 0. Example:
     * paid with 1000 monthly cents, saved as private, sends isPaid false and monthlyPriceCents 0.
     * Subscribers resend their category ids through the select or subscribe operation.
     */
    static void saveManage(SubscriptionScreens screens, boolean owner, JSONObject subscription, Set<String> receiverSelection, List<String> latestCategories, boolean[] latestPrivate) {
        MainActivity activity = screens.activity;
        JSONObject params;
        if (owner) params = activity.params(subscription, "categories", new JSONArray(latestCategories),
                "isPrivate", latestPrivate[0],
                "isPaid", subscription.optBoolean("isPaid") && !latestPrivate[0],
                "monthlyPriceCents", latestPrivate[0] ? 0 : subscription.optInt("monthlyPriceCents"),
                "annualPriceCents", latestPrivate[0] ? 0 : subscription.optInt("annualPriceCents"));
        else params = activity.params(subscription, "categoryIds", new JSONArray(receiverSelection));
        String operation = owner ? Rules.prefix(subscription) + ".manage.update"
                : Rules.group(subscription) ? "group.subscription.categories.select" : "subscription.subscribe";
        activity.mutate(() -> activity.api.subscription(operation, params), value -> {
            activity.toast("已保存");
            activity.back();
        });
    }

    /**
     * Small menu page for group owners: one link to the group edit form and one to the audience
     * breakdown.
     */
    void groupInfo(JSONObject subscription) {
        MainActivity.Page page = activity.screen("订阅信息", false);
        ui.form(page);
        page.content.setPadding(ui.dp(16), ui.dp(35), ui.dp(16), 0);
        LinearLayout card = ui.card(page.content);
        ui.link(card, "修改订阅信息", "修改群头像、名称和介绍", "person", () -> edit(subscription, true));
        ui.separator(card);
        ui.link(card, "查看订阅详情", "查看栏目人数和每位用户订阅的栏目", "person", () -> audience(subscription));
    }

    /**
     * Loads subscriber statistics for a group and shows the total, a two-column grid of
     * per-category counts and a list of subscribers with the categories each one chose.
     */
    void audience(JSONObject subscription) {
        MainActivity.Page page = activity.screen("订阅详情", false);
        ui.form(page);
        activity.load(() -> activity.api.subscription("group.subscription.subscribers", activity.params(subscription)), value -> {
            LinearLayout categoryCard = ui.card(page.content);
            ui.heading(categoryCard, "栏目订阅人数");
            categoryCard.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(16));
            ui.setting(categoryCard, "订阅总人数", value.optInt("subscriberCount") + " 人", null);
            ui.separator(categoryCard);
            LinearLayout currentRow = null;
            List<JSONObject> categories = Json.items(value, "categories");
            // Each even index starts a new row, so cells pair up; with 3 categories, cells 0 and 1
            // share a row and cell 2 is alone and, with weight 1, fills its row.
            for (int index = 0; index < categories.size(); index++) {
                if (index % 2 == 0) {
                    currentRow = ui.row();
                    currentRow.setGravity(Gravity.TOP);
                    ui.add(categoryCard, currentRow, 10);
                }
                JSONObject category = categories.get(index);
                LinearLayout cell = ui.column();
                ui.pad(cell, 12);
                GradientDrawable cellBackground = ui.background(0xfff8f8fa, 14);
                cellBackground.setStroke(ui.dp(1), 0xffe5e5ea);
                cell.setBackground(cellBackground);
                ui.add(cell, ui.text(category.optString("name"), 15, Color.BLACK, true), 8);
                LinearLayout peopleLine = ui.row();
                peopleLine.addView(ui.text(String.valueOf(category.optInt("subscriberCount")), 22, Ui.ACCENT, true));
                TextView unit = ui.text(" 人", 12, Ui.MUTED, false);
                peopleLine.addView(unit);
                cell.addView(peopleLine);
                LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(0,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                cellLayout.topMargin = ui.dp(12);
                // The gap is added only to a left-hand cell that has a partner, so a lone last
                // cell has no trailing margin.
                if (index % 2 == 0 && index + 1 < categories.size()) cellLayout.setMarginEnd(ui.dp(10));
                currentRow.addView(cell, cellLayout);
            }
            LinearLayout subscriberCard = ui.card(page.content);
            ui.heading(subscriberCard, "订阅用户（" + value.optInt("subscriberCount") + "）");
            subscriberCard.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12));
            for (JSONObject subscriber : Json.items(value, "subscribers")) {
                LinearLayout line = ui.row();
                line.setPadding(0, ui.dp(4), 0, ui.dp(4));
                activity.avatar(line, Json.text(subscriber, "avatarURL", ""), 48);
                LinearLayout text = ui.column();
                ui.add(text, ui.text(subscriber.optString("nickname"), 17, Color.BLACK, true), 7);
                List<String> names = Json.strings(subscriber, "categoryNames");
                // An empty category list for a subscriber means the whole subscription, shown with
                // the all-content label.
                ui.add(text, ui.text("订阅栏目：" + (names.isEmpty() ? "全部内容" : String.join("、", names)),
                        15, Ui.MUTED, false), 0);
                line.addView(text, new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                subscriberCard.addView(line);
            }
        });
    }

    /**
     * Card with the group's two reference QR codes. In forms both rows always appear, unset ones
     * marked "未设置" and not clickable; elsewhere only codes with a URL appear, and if both are
     * missing a note is shown.
     */
    void groupReferences(LinearLayout parent, JSONObject subscription) {
        LinearLayout card = ui.card(parent);
        ui.heading(card, "微信群资料");
        boolean form = "ios-form".equals(parent.getTag());
        if (!form && subscription.optString("wechatGroupQRCodeURL").isEmpty()
                && subscription.optString("ownerQRCodeURL").isEmpty()) {
            ui.note(card, "群主暂未提供微信群或群主二维码。");
            return;
        }
        String[] fields = {"wechatGroupQRCodeURL", "ownerQRCodeURL"};
        String[] names = {"微信群二维码", "群主二维码"};
        // fields and names are parallel arrays: index 0 is the group code and index 1 the owner's
        // code.
        for (int index = 0; index < fields.length; index++) {
            String url = subscription.optString(fields[index]);
            String name = names[index];
            if (form || !url.isEmpty()) {
                ui.link(card, name, url.isEmpty() ? "未设置" : "", "scan",
                        url.isEmpty() ? null : () -> {
                    MainActivity.Page page = activity.screen(name, false);
                    page.root.setBackgroundColor(Ui.NAV);
                    LinearLayout imageCard = ui.card(page.content);
                    TextView title = ui.text(name, 20, Ui.TEXT, true);
                    title.setGravity(Gravity.CENTER);
                    ui.add(imageCard, title, 18);
                    qrContent(imageCard, url, "");
                    TextView note = ui.text(name.equals("微信群二维码")
                            ? "这是加入微信群使用的二维码，不是订阅二维码。" : "通过此二维码联系群主。", 13, Ui.MUTED, false);
                    note.setGravity(Gravity.CENTER);
                    imageCard.addView(note);
                });
            }
        }
    }

    /**
     * QR page for a subscription. Groups read the subscriptionQRPayload and subscriptionQRCodeURL
     * fields, plain subscriptions qrPayload and qrImageURL, and the share and save buttons at the
     * bottom use that payload and the shown image.
     */
    void qr(JSONObject subscription) {
        MainActivity.Page page = activity.screen("订阅二维码", false);
        page.root.setBackgroundColor(Ui.NAV);
        String payload = subscription.optString(Rules.group(subscription) ? "subscriptionQRPayload" : "qrPayload");
        LinearLayout card = ui.card(page.content);
        TextView name = ui.text(subscription.optString("name"), 20, Ui.TEXT, true);
        name.setGravity(Gravity.CENTER);
        ui.add(card, name, 18);
        ImageView image = qrContent(card, subscription.optString(Rules.group(subscription) ? "subscriptionQRCodeURL" : "qrImageURL"), payload);
        TextView explain = ui.text(Rules.group(subscription) ? "这是 App 订阅的固定二维码，不是微信群二维码。使用火群扫一扫可查看订阅资料。"
                : "使用火群扫一扫可查看订阅资料。", 13, Ui.MUTED, false);
        explain.setGravity(Gravity.CENTER);
        card.addView(explain);
        LinearLayout actions = ui.row();
        actions.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(10));
        View share = ui.actionButton("分享", R.drawable.action_share, false, () -> shareSheet(subscription.optString("name"), payload));
        View save = ui.actionButton("保存", R.drawable.action_save, true, () -> activity.saveImage(image));
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        shareParams.setMarginEnd(ui.dp(12));
        actions.addView(share, shareParams);
        actions.addView(save, new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.root.addView(actions);
    }

    /**
     * Adds a 280dp image area to parent and returns its ImageView. A remote URL takes priority;
     * otherwise a non-empty payload is encoded with ZXing as a 900x900 QR bitmap; with neither, or
     * if encoding throws, a note is shown and the image stays empty.
     */
    ImageView qrContent(LinearLayout parent, String remote, String payload) {
        LinearLayout wrap = ui.column();
        ui.add(parent, wrap, 16);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        wrap.addView(image, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(280)));
        if (!remote.isEmpty()) activity.remote(image, remote);
        else if (!payload.isEmpty()) {
            try {
                BitMatrix matrix = new MultiFormatWriter().encode(payload, BarcodeFormat.QR_CODE, 900, 900);
                Bitmap bitmap = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);
                // Copies the bit matrix into the bitmap one pixel at a time, set bits black and
                // clear bits white.
                for (int y = 0; y < 900; y++) {
                    for (int x = 0; x < 900; x++) {
                        bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                image.setImageBitmap(bitmap);
            } catch (Exception e) {
                ui.note(wrap, "二维码暂不可用");
            }
        } else ui.note(wrap, "二维码暂不可用");
        return image;
    }

    /**
     * Share sheet for a link: copies the link to the clipboard, then shows seven app targets in
     * two rows of four. A tap sends name and link as plain text to that app's package and falls
     * back to activity.share when the app is not installed.
     */
    void shareSheet(String name, String link) {
        // An empty link means there is no QR payload yet; the user is told to retry and nothing is
        // copied.
        if (link.isEmpty()) {
            activity.toast("订阅二维码仍在生成，请稍后重试。");
            return;
        }
        activity.copy(link);
        MainActivity.Page page = activity.sheet("分享");
        page.header.setBackgroundColor(Ui.NAV);
        page.content.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), 0);
        ui.heading(page.content, "链接已复制成功，去粘贴分享：");
        // labels, packages, colors and sourceIcons are parallel arrays read with the same index;
        // the first two targets share one package.
        String[] labels = {"微信", "朋友圈", "抖音", "QQ", "QQ空间", "小红书", "微博"};
        String[] packages = {"com.tencent.mm", "com.tencent.mm", "com.ss.android.ugc.aweme", "com.tencent.mobileqq",
                "com.qzone", "com.xingin.xhs", "com.sina.weibo"};
        int[] colors = {0xff12c463, 0xff24be63, 0xff000000, 0xff15b8ee, 0xffffbc26,
                0xffff294a, 0xfff74a42};
        for (int line = 0; line < 2; line++) {
            LinearLayout row = ui.row();
            row.setGravity(Gravity.TOP);
            for (int column = 0; column < 4; column++) {
                int index = line * 4 + column;
                if (index >= labels.length) {
                    Space space = new Space(activity);
                    row.addView(space, new LinearLayout.LayoutParams(0, 1, 1));
                    continue;
                }
                String label = labels[index];
                String targetPackage = packages[index];
                LinearLayout target = ui.column();
                target.setGravity(Gravity.CENTER);
                int[] sourceIcons = {R.drawable.share_wechat, R.drawable.share_moments,
                        R.drawable.share_douyin, R.drawable.share_qq, R.drawable.share_qzone,
                        R.drawable.share_redbook, R.drawable.share_weibo};
                ImageView icon = ui.symbol(sourceIcons[index], Color.WHITE);
                icon.setPadding(ui.dp(15), ui.dp(15), ui.dp(15), ui.dp(15));
                icon.setBackground(ui.background(colors[index], 29));
                target.addView(icon, new LinearLayout.LayoutParams(ui.dp(58), ui.dp(58)));
                TextView title = ui.text(label, 12, Ui.TEXT, false);
                title.setPadding(0, ui.dp(9), 0, 0);
                target.addView(title);
                target.setOnClickListener(v -> {
                    // The explicit package sends straight to that app; ActivityNotFoundException
                    // is what startActivity throws when no such activity exists, which triggers
                    // the generic share.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .setPackage(targetPackage)
                                .putExtra(Intent.EXTRA_TEXT, name + "\n" + link));
                    } catch (ActivityNotFoundException e) {
                        activity.share(name + "\n" + link);
                    }
                });
                row.addView(target, new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            ui.add(page.content, row, 22);
        }
        ui.note(page.content, "✓  可以通过分享的链接找到该订阅");
        page.dialog.show();
    }

    /**
     * API detail page: endpoint, subscription id (the group field for groups), copyable category
     * ids, and code samples in four languages built by ApiExamples.generate from one sample
     * payload.
     */
    void apiInfo(JSONObject subscription) {
        MainActivity.Page page = activity.screen("API接口", false);
        page.root.setBackgroundColor(Ui.NAV);
        page.content.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        // The id read here is placed in the sample payload, so samples show "暂未生成" in the card but
        // an empty id in the code when it has not been generated.
        String subscriptionId = subscription.optString(Rules.group(subscription) ? "apiSubscriptionId" : "subscriptionId");
        String endpoint = "https://api.example/api/app/post";
        LinearLayout card = ui.card(page.content);
        ui.pad(card, 20);
        ui.heading(card, "接口信息");
        copyValue(card, "接口地址", endpoint);
        copyValue(card, "订阅ID（64位）", subscriptionId.isEmpty() ? "暂未生成" : subscriptionId);
        List<JSONObject> categories = Json.items(subscription, "categories");
        if (!categories.isEmpty()) {
            ui.separator(card);
            TextView list = ui.text("可用发布类目", 15, Color.BLACK, true);
            list.setPadding(0, ui.dp(20), 0, ui.dp(16));
            card.addView(list);
            for (JSONObject category : categories) {
                copyValue(card, category.optString("name"), category.optString("categoryId"));
            }
            ui.note(card, "该订阅设置了类目，HTTPS 发布时必须携带其中一个 categoryId。");
        }
        ui.note(card, "订阅ID等同于发布密钥，泄漏后他人可以向该订阅发布内容，请勿公开。");
        LinearLayout examples = ui.card(page.content);
        ui.pad(examples, 20);
        ui.heading(examples, "API 发送示例");
        ui.note(examples, "content 填写消息正文且必须填写。HTTPS API 仅支持文字，不能发送图片。");
        LinearLayout segmented = ui.row();
        segmented.setBackground(ui.background(0xffe5e5ea, 8));
        ui.pad(segmented, 2);
        ui.add(examples, segmented, 16);
        TextView codeView = ui.text("", 12, Ui.TEXT, false);
        codeView.setTypeface(Typeface.MONOSPACE);
        codeView.setTextIsSelectable(true);
        codeView.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        codeView.setBackground(ui.background(0xfff2f2f7, 12));
        ui.add(examples, codeView, 16);
        JSONObject payload = Json.obj("subscriptionId", subscriptionId, "title", "消息标题",
                "content", "消息正文");
        // When categories exist the sample uses the first category id, matching the note that a
        // category id is required.
        if (!categories.isEmpty()) Json.put(payload, "categoryId", categories.get(0).optString("categoryId"));
        String[] languages = {"Python", "Node.js", "Java", "C++"};
        // Segmented tabs: a tap gives only the tapped tab a white background and rewrites the code
        // view for that language index.
        for (int index = 0; index < languages.length; index++) {
            int selectedIndex = index;
            TextView language = ui.text(languages[index], 13, Color.BLACK, true);
            language.setGravity(Gravity.CENTER);
            segmented.addView(language, new LinearLayout.LayoutParams(0, ui.dp(28), 1));
            language.setOnClickListener(v -> {
                for (int tab = 0; tab < segmented.getChildCount(); tab++) {
                    segmented.getChildAt(tab).setBackground(tab == selectedIndex ? ui.background(Color.WHITE, 6) : null);
                }
                codeView.setText(ApiExamples.generate(selectedIndex, endpoint, payload));
            });
        }
        // Simulates a tap on the first tab so it starts highlighted and the code view is filled.
        segmented.getChildAt(0).performClick();
        ui.add(examples, ui.button("复制示例", false, () -> activity.copy(codeView.getText().toString())), 0);
    }

    /**
     * Adds a titled row with a copy icon and the value below it in selectable monospace; the icon
     * copies value exactly as given, including placeholder text.
     */
    void copyValue(LinearLayout parent, String title, String value) {
        LinearLayout row = ui.row();
        row.setMinimumHeight(ui.dp(32));
        row.addView(ui.text(title, 15, Color.BLACK, true), new LinearLayout.LayoutParams(0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView copy = ui.symbol(R.drawable.action_copy, Ui.RED);
        copy.setContentDescription("复制" + title);
        copy.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6));
        row.addView(copy, new LinearLayout.LayoutParams(ui.dp(34), ui.dp(34)));
        copy.setOnClickListener(v -> activity.copy(value));
        parent.addView(row);
        TextView valueView = ui.text(value, 12, Ui.MUTED, false);
        valueView.setTypeface(Typeface.MONOSPACE);
        valueView.setTextIsSelectable(true);
        ui.add(parent, valueView, 20);
    }

    /**
     * Lists the subscriptions the user can publish to. One background load gets the user's plain
     * subscriptions, keeps the ones they own, then appends the owned groups, which the server
     * filters through ownerOnly. Each row opens publish.
     */
    void publishSelection() {
        MainActivity.Page page = activity.screen("发布订阅", false);
        ui.heading(page.content, "选择一个要发布内容的订阅");
        page.root.setBackgroundColor(Ui.NAV);
        activity.load(() -> {
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject item : Json.items(activity.api.subscription("subscription.mine", Json.obj()), "items")) if (Rules.owner(item)) all.add(item);
            all.addAll(Json.items(activity.api.subscription("group.subscription.mine", Json.obj("ownerOnly", true)), "items"));
            return all;
        }, items -> {
            if (items.isEmpty()) ui.empty(page.content, "还没有自己创建的订阅", "先创建订阅，再发布内容");
            for (JSONObject item : items) {
                LinearLayout row = ui.row();
                row.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
                row.setBackgroundColor(Color.WHITE);
                activity.avatar(row, Json.text(item, "avatarURL", ""), 52, Rules.group(item) ? R.drawable.avatar_group : R.drawable.avatar_bell);
                LinearLayout text = ui.column();
                ui.add(text, ui.text(item.optString("name"), 17, Color.BLACK, true), 6);
                ui.add(text, ui.text(Rules.group(item) ? "发布者发布 · 默认静默通知"
                        : item.optInt("subscriberCount") + " 人订阅", 15, Ui.MUTED, false), 0);
                row.addView(text, new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(ui.text("›", 24, 0xffc7c7cc, false));
                row.setOnClickListener(v -> publish(item));
                page.content.addView(row);
                ui.separator(page.content);
            }
        });
    }

    /**
     * Publish form: optional radio list of categories, text up to 5000 characters and up to 9
     * images. selectedCategory holds the chosen index, -1 for none, and is shared by the radio
     * drawing, row painting, validation and the publish task.
     */
    void publish(JSONObject subscription) {
        MainActivity.Page page = activity.screen(Rules.group(subscription) ? "发布订阅" : "发布内容", false);
        page.root.setBackgroundColor(Ui.NAV);
        LinearLayout content = page.content;
        List<JSONObject> categories = Json.items(subscription, "categories");
        int[] selectedCategory = {-1};
        if (!categories.isEmpty()) {
            LinearLayout categoryCard = ui.card(content);
            ui.heading(categoryCard, "发布类目");
            List<LinearLayout> categoryRows = new ArrayList<>();
            for (int index = 0; index < categories.size(); index++) {
                int selectedIndex = index;
                LinearLayout row = ui.row();
                row.setPadding(ui.dp(14), 0, ui.dp(14), 0);
                row.setMinimumHeight(ui.dp(52));
                TextView name = ui.text(categories.get(index).optString("name"), 16, Ui.TEXT, true);
                row.addView(name, new LinearLayout.LayoutParams(0,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // A custom radio circle drawn from selectedCategory at draw time: filled accent
                // with a white dot when selected, otherwise a white circle with a gray outline.
                // The radius is half the width minus 1dp so the 1.5dp stroke stays inside the 22dp
                // view.
                View check = new View(activity) {
                    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                    @Override protected void onDraw(Canvas canvas) {
                        boolean selected = selectedCategory[0] == selectedIndex;
                        float center = getWidth() / 2f;
                        float radius = center - ui.dp(1);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(selected ? Ui.ACCENT : Color.WHITE);
                        canvas.drawCircle(center, center, radius, paint);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(ui.dp(1.5f));
                        paint.setColor(selected ? Ui.ACCENT : 0xffc7c7cc);
                        canvas.drawCircle(center, center, radius, paint);
                        if (selected) {
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(Color.WHITE);
                            canvas.drawCircle(center, center, ui.dp(4), paint);
                        }
                    }
                };
                row.addView(check, new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)));
                categoryRows.add(row);
                ui.add(categoryCard, row, 10);
                // Repaints every row built so far from the shared index. Invalidating child 1 (the
                // radio view) makes it redraw from the new selection, since onDraw reads the index
                // directly.
                Runnable paint = () -> {
                    for (int rowIndex = 0; rowIndex < categoryRows.size(); rowIndex++) {
                        LinearLayout categoryRow = categoryRows.get(rowIndex);
                        boolean selected = selectedCategory[0] == rowIndex;
                        GradientDrawable background = ui.background(
                                selected ? 0x14ff0b20 : 0xfff8f8fa, 14);
                        background.setStroke(ui.dp(1), selected ? 0x80ff0b20 : 0xffe5e5ea);
                        categoryRow.setBackground(background);
                        ((TextView) categoryRow.getChildAt(0)).setTextColor(selected ? Ui.ACCENT : Ui.TEXT);
                        categoryRow.getChildAt(1).invalidate();
                        categoryRow.setSelected(selected);
                    }
                };
                // A tap makes this row the only selection, repaints all rows and reruns validation
                // so the publish button can enable.
                row.setOnClickListener(v -> {
                    selectedCategory[0] = selectedIndex;
                    paint.run();
                    if (page.validate != null) page.validate.run();
                });
                // Called while rows are still being added; each later row's own call repaints all
                // rows again, so the initial state ends up consistent.
                paint.run();
            }
            ui.note(categoryCard, "只有订阅所选类目的用户才能收到这条消息。");
        }
        ui.heading(content, "发布内容");
        EditText input = ui.field(content, "填写内容文字", "", 1, 5000);
        input.setSingleLine(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinHeight(ui.dp(196));
        input.setGravity(Gravity.TOP);
        input.setBackground(ui.background(Color.WHITE, 22));
        LinearLayout countLine = ui.row();
        countLine.addView(ui.text("内容最多5,000字", 12, Ui.MUTED, false), new LinearLayout.LayoutParams(0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView count = ui.text("0/5,000", 12, Ui.MUTED, false);
        countLine.addView(count);
        ui.add(content, countLine, 22);
        ui.counter(input, count, 5000);
        ui.heading(content, "图片　可选");
        ArrayList<byte[]> images = new ArrayList<>();
        MediaDraft draft = new MediaDraft();
        // Images picked here go into images, which the publish task later uploads.
        imageEditor(content, images, 9);
        // When the page is disposed, any media already uploaded for an unfinished post is
        // discarded in the background.
        page.dispose = () -> cleanup(draft, "subscription.post.media.discard");
        TextView publish = activity.bottom(page, "发布", new SubscriptionScreensCollectTask(this, input, selectedCategory, categories, draft, images, subscription));
        // Needs non-blank text and, when categories exist, a chosen index of 0 or more.
        activity.bindValidation(page, publish, () -> !input.getText().toString().trim().isEmpty()
                && (categories.isEmpty() || selectedCategory[0] >= 0), input);
    }

    /**
     * Publish action: checks text and category, then in one background step uploads the images
     * through draft.prepare to get mediaIds, builds the post and calls the prefixed post.create
     * operation. On success the draft records the committed images, a confirmation is shown and
     * the app goes home.
     */
    static void publishPost(SubscriptionScreens screens, EditText input, int[] selectedCategory, List<JSONObject> categories, MediaDraft draft, List<byte[]> images, JSONObject subscription) {
        MainActivity activity = screens.activity;
        String text = input.getText().toString().trim();
        int selectedIndex = selectedCategory[0];
        // Same rule as the validation; "!categories.isEmpty() && selectedIndex < 0" binds tighter
        // than the "||".
        if (text.isEmpty() || !categories.isEmpty() && selectedIndex < 0) {
            activity.toast("请填写内容并选择发布类目");
            return;
        }
        activity.mutate(() -> {
            // Passes a copy of the image list so later edits in the editor do not change the set
            // being uploaded.
            JSONArray mediaIds = draft.prepare(activity.api, new ArrayList<>(images), "subscription.post.media.upload", Json.obj());
            JSONObject params = activity.params(subscription, "content", text,
                    "categoryId", categories.isEmpty() ? null : categories.get(selectedIndex).optString("categoryId"),
                    "mediaIds", mediaIds);
            // The idempotency key is computed by draft.key from the final parameters, including
            // mediaIds, so it reflects the post being created.
            Json.put(params, "idempotencyKey", draft.key(params));
            return activity.api.subscription(Rules.prefix(subscription) + ".post.create", params);
        }, value -> {
            draft.committed(images);
            activity.alert("发布成功", "订阅内容已经发布。");
            activity.home.show();
        });
    }

    /**
     * Image picker for content: an add button limited to max images and a 3-column grid of 80dp
     * previews. A long press on a preview removes it from the grid and from images. max 6 switches
     * to the screenshot wording and hides the limit line.
     */
    void imageEditor(LinearLayout content, List<byte[]> images, int max) {
        GridLayout imageGrid = new GridLayout(activity);
        imageGrid.setColumnCount(3);
        ui.add(content, imageGrid, 12);
        TextView addImage = ui.button("添加图片（最多 " + max + " 张）", false, () -> {
            // The limit is checked before opening the picker, so the list never exceeds max
            // through this button.
            if (images.size() >= max) {
                activity.toast("已达到图片数量上限");
                return;
            }
            activity.pickImage(bytes -> {
                images.add(bytes);
                ImageView preview = new ImageView(activity);
                preview.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                GridLayout.LayoutParams previewLayout = new GridLayout.LayoutParams();
                previewLayout.width = ui.dp(80);
                previewLayout.height = ui.dp(80);
                previewLayout.setMargins(0, 0, ui.dp(6), ui.dp(6));
                imageGrid.addView(preview, previewLayout);
                preview.setOnLongClickListener(v -> {
                    // Removes this exact array: List.remove uses equals, which for arrays is
                    // identity, so another image with the same bytes is not affected.
                    images.remove(bytes);
                    imageGrid.removeView(preview);
                    return true;
                });
            });
        });
        addImage.setText(max == 6 ? "＋\n添加截图" : "＋\n添加图片");
        addImage.setTextColor(Ui.MUTED);
        addImage.setTextSize(13);
        addImage.setBackground(ui.background(0xfff8fafb, 14));
        content.addView(addImage, new LinearLayout.LayoutParams(ui.dp(104), ui.dp(104)));
        TextView imageLimit = ui.text("最多上传" + max + "张图片", 12, Ui.MUTED, false);
        imageLimit.setPadding(0, ui.dp(16), 0, ui.dp(12));
        if (max != 6) content.addView(imageLimit);
    }

    /**
     * Post list of one subscription with a manage button in the header and a share bar, plus a
     * publish button for owners, at the bottom. page.refresh loads the posts, keeps those that
     * activity.home reports as visible, sorts them oldest first, scrolls to the end and, if the
     * reply has a read count, reports it back.
     */
    void posts(JSONObject subscription) {
        MainActivity.Page page = activity.screen(subscription.optString("name"), false);
        page.root.setBackgroundColor(Ui.NAV);
        page.content.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        page.action.setVisibility(View.GONE);
        FrameLayout manageButton = new FrameLayout(activity);
        manageButton.setContentDescription("订阅管理");
        manageButton.addView(ui.symbol(R.drawable.nav_manage, 0xffff4b33),
                new FrameLayout.LayoutParams(ui.dp(21), ui.dp(21), Gravity.CENTER));
        page.header.addView(manageButton, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        manageButton.setOnClickListener(v -> manage(subscription));
        LinearLayout actions = ui.row();
        actions.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(10));
        // Uses the group or plain QR payload and falls back to a fixed link when the field is
        // missing, so sharing always has a link.
        Runnable share = () -> shareSheet(subscription.optString("name"),
                Json.text(subscription, Rules.group(subscription) ? "subscriptionQRPayload" : "qrPayload",
                        "https://api.example/app/group-subscription"));
        if (Rules.owner(subscription)) {
            LinearLayout.LayoutParams shareLayout = new LinearLayout.LayoutParams(0, ui.dp(52), 1);
            shareLayout.setMarginEnd(ui.dp(12));
            actions.addView(ui.actionButton("分享", R.drawable.action_share, false, share), shareLayout);
            actions.addView(ui.actionButton("发布", R.drawable.action_publish, true,
                    () -> publish(subscription)), new LinearLayout.LayoutParams(0, ui.dp(52), 1));
        } else {
            actions.addView(ui.actionButton("分享", R.drawable.action_share, true, share),
                    new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(52)));
        }
        View actionDivider = new View(activity);
        actionDivider.setBackgroundColor(0xffe9e9ee);
        page.root.addView(actionDivider, new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
        page.root.addView(actions);
        page.refresh = () -> activity.load(() -> activity.api.subscription(Rules.prefix(subscription) + ".posts", activity.params(subscription)), value -> {
            page.content.removeAllViews();
            // Group posts gather at the bottom like a chat and plain posts at the top.
            page.content.setGravity(Rules.group(subscription) ? Gravity.BOTTOM : Gravity.TOP);
            List<JSONObject> posts = Json.items(value, "items");
            posts.removeIf(post -> !activity.home.visible(subscription, post.optString("publishedAt")));
            // The reply flags data served from the offline cache; the note tells the user so.
            if (value.optBoolean("_fromCache")) {
                ui.note(page.content, "当前显示离线缓存，下拉可重试。");
            }
            if (posts.isEmpty()) ui.centeredEmpty(page.content, Rules.group(subscription));
            // Sorted by the publishedAt text in ascending order, which matches time order for
            // ISO-8601 instants in the same format, so the newest post ends up last, next to the
            // bottom scroll.
            posts.sort(Comparator.comparing(post -> post.optString("publishedAt")));
            for (JSONObject post : posts) {
                if (activity.home.visible(subscription, post.optString("publishedAt"))) postCard(page.content, subscription, post);
            }
            // Posted to the scroll view so the scroll happens after the new cards are laid out and
            // the full height is known.
            page.scroll.post(() -> page.scroll.fullScroll(View.FOCUS_DOWN));
            // The read report is sent only when the server gives a non-null count, and its result
            // is ignored.
            if (value.has("readDeliveryCount") && !value.isNull("readDeliveryCount")) {
                activity.load(() -> activity.api.subscription(Rules.prefix(subscription) + ".messages.read",
                        activity.params(subscription, "readDeliveryCount", value.optInt("readDeliveryCount"))), done -> {});
            }
        });
        page.refresh.run();
    }

    /**
     * Card for one post: selectable text with a relative date, an optional image grid that opens
     * the viewer, the category label and, for plain-subscription subscribers, a notification
     * toggle or a removed-category label. A long press offers copy, delete and, for non-system
     * posts, complaint.
     */
    void postCard(LinearLayout parent, JSONObject subscription, JSONObject post) {
        LinearLayout card = ui.card(parent);
        ui.pad(card, 17);
        card.setBackground(ui.background(Color.WHITE, 22));
        LinearLayout top = ui.row();
        top.setGravity(Gravity.TOP);
        TextView text = ui.text(post.optString("content"), 16, Ui.TEXT, false);
        text.setTextIsSelectable(true);
        top.addView(text, new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView date = ui.text(messageDate(post.optString("publishedAt")), 12, Ui.MUTED, false);
        date.setPadding(ui.dp(12), 0, 0, 0);
        top.addView(date);
        ui.add(card, top, 12);
        List<String> images = Json.strings(post, "imageURLs");
        if (!images.isEmpty()) {
            GridLayout grid = new GridLayout(activity);
            grid.setColumnCount(3);
            // Three thumbnails per row in the screen width minus 88dp. Example: 1080 px wide at 3x
            // density gives 88dp = 264 px, so (1080 - 264) / 3 = 272 px each.
            int size = (activity.getResources().getDisplayMetrics().widthPixels - ui.dp(88)) / 3;
            for (int index = 0; index < images.size(); index++) {
                String url = images.get(index);
                int imageIndex = index;
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackground(ui.background(Ui.BG, 10));
                image.setClipToOutline(true);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = size;
                params.height = size;
                params.setMargins(0, 0, ui.dp(7), ui.dp(7));
                grid.addView(image, params);
                activity.remote(image, url);
                image.setOnClickListener(v -> previewImages(images, imageIndex));
            }
            ui.add(card, grid, 12);
        }
        View divider = new View(activity);
        divider.setBackgroundColor(Ui.LINE);
        card.addView(divider, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(1)));
        LinearLayout bottom = ui.row();
        String category = "栏目：" + (post.optString("categoryName").isEmpty() ? "全部消息" : post.optString("categoryName"));
        TextView categoryView = ui.text(category, 12, Ui.MUTED, false);
        bottom.addView(categoryView, new LinearLayout.LayoutParams(0, ui.dp(38), 1));
        categoryView.setGravity(Gravity.CENTER_VERTICAL);
        // Only plain-subscription subscribers get the toggle, and not on posts whose id marks a
        // subscription-success system message.
        if (!Rules.group(subscription) && !Rules.owner(subscription) && !post.optString("postId").contains("subscription_success_")) {
            String categoryId = post.optString("categoryId");
            // An empty category id counts as existing; otherwise the post's category must still be
            // among the subscription's categories.
            boolean categoryExists = categoryId.isEmpty() || Json.items(subscription, "categories").stream()
                    .anyMatch(item -> item.optString("categoryId").equals(categoryId));
            if (categoryExists) {
                // enabled is sent as the current muted flag, so a tap flips the state: a muted
                // category is turned back on and an active one is muted.
                boolean muted = Json.strings(subscription, "mutedCategoryIds").contains(categoryId);
                TextView notification = ui.text(muted ? "开启通知" : "取消通知", 14, Ui.RED, true);
                notification.setGravity(Gravity.CENTER);
                notification.setMinHeight(ui.dp(44));
                bottom.addView(notification);
                notification.setOnClickListener(v -> activity.mutate(() -> activity.api.subscription("subscription.notification.update",
                        activity.params(subscription, "categoryId", categoryId, "enabled", muted)),
                        value -> {
                            // After saving, the post page is closed and reopened with the returned
                            // subscription so the labels match the new muted list.
                            activity.toast("已保存通知方式");
                            activity.back();
                            posts(value);
                        }));
            } else {
                TextView removed = ui.text("栏目已删除", 14, Ui.MUTED, true);
                removed.setGravity(Gravity.CENTER);
                removed.setMinHeight(ui.dp(44));
                bottom.addView(removed);
            }
        }
        card.addView(bottom);
        card.setOnLongClickListener(v -> {
            // Both plain and group success notices count as system messages and cannot be
            // reported.
            boolean systemMessage = post.optString("postId").startsWith("subscription_success_")
                    || post.optString("postId").startsWith("group_subscription_success_");
            // Choice index 0 copies, 1 deletes after confirmation and then refreshes the page on
            // screen, and any other index (only possible for non-system posts) opens the complaint
            // categories.
            activity.choices("消息操作", systemMessage ? new String[]{"复制", "删除"} : new String[]{"复制", "删除", "投诉"}, index -> {
                if (index == 0) {
                    activity.copy(post.optString("content"));
                } else if (index == 1) {
                    activity.confirm("删除这条消息？", "删除后该消息将不再显示。", () ->
                            activity.mutate(() -> activity.api.subscription("subscription.message.delete", messageArgs(subscription, post)),
                                    value -> activity.page.refresh.run()));
                } else {
                    complaintReasons(subscription, post);
                }
            });
            return true;
        });
    }

    /**
     * Turns an ISO instant into a short relative label in the system zone: within 60 seconds
     * either way "刚刚", under an hour "N分钟前", the same local day "N小时前", otherwise month, day and
     * time. Example: 150 s gives "2分钟前" and 7300 s earlier today gives "2小时前". Unparseable input
     * gives an empty string.
     */
    static String messageDate(String value) {
        try {
            ZonedDateTime date = Instant.parse(value).atZone(ZoneId.systemDefault());
            ZonedDateTime now = ZonedDateTime.now();
            long age = Duration.between(date, now).getSeconds();
            if (age >= -60 && age < 60) return "刚刚";
            // Math.max keeps the minute count at 1 or more; 60 to 119 seconds gives 1.
            if (age >= 0 && age < 3600) return Math.max(1, age / 60) + "分钟前";
            if (date.toLocalDate().equals(now.toLocalDate())) return Math.max(1, age / 3600) + "小时前";
            return date.format(DateTimeFormatter.ofPattern("M月d日 HH:mm"));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Full-screen viewer for urls starting at index: clears the page root to black, hides the
     * status bar until the page is disposed, downloads each image on the worker thread and shows a
     * counter when there is more than one. Swipes move between images and a save option appears
     * once an image is loaded.
     */
    void previewImages(List<String> urls, int index) {
        if (urls.isEmpty()) return;
        MainActivity.Page page = activity.screen("图片", false);
        // Removes the normal header and content so only the viewer fills the black screen.
        page.root.removeAllViews();
        page.root.setBackgroundColor(Color.BLACK);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(activity.getWindow(), page.root);
        controller.hide(WindowInsetsCompat.Type.statusBars());
        controller.setAppearanceLightNavigationBars(false);
        // Undoes the status-bar and navigation-bar changes when the viewer page is disposed.
        page.dispose = () -> {
            controller.show(WindowInsetsCompat.Type.statusBars());
            controller.setAppearanceLightNavigationBars(true);
        };
        FrameLayout viewport = new FrameLayout(activity);
        page.root.addView(viewport, new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ZoomImageView viewer = new ZoomImageView(activity);
        viewer.setContentDescription("订阅图片，左右滑动切换，双击或双指缩放");
        viewport.addView(viewer, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        TextView failure = ui.text("⚠\n图片加载失败", 15, 0xffbfbfbf, false);
        failure.setGravity(Gravity.CENTER);
        failure.setVisibility(View.GONE);
        viewport.addView(failure, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = ui.text("×", 28, Color.WHITE, true);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭图片预览");
        close.setBackground(ui.background(0x73000000, 20));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(ui.dp(40), ui.dp(40),
                Gravity.START | Gravity.TOP);
        closeParams.leftMargin = ui.dp(18);
        closeParams.topMargin = ui.dp(8);
        viewport.addView(close, closeParams);
        close.setOnClickListener(v -> activity.back());
        TextView counter = ui.text("", 15, Color.WHITE, true);
        counter.setGravity(Gravity.CENTER);
        counter.setPadding(ui.dp(13), 0, ui.dp(13), 0);
        counter.setBackground(ui.background(0x73000000, 18));
        FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(36),
                Gravity.END | Gravity.TOP);
        counterParams.rightMargin = ui.dp(18);
        counterParams.topMargin = ui.dp(10);
        viewport.addView(counter, counterParams);
        counter.setVisibility(urls.size() > 1 ? View.VISIBLE : View.GONE);
        // The start index is clamped into range; for 3 urls, index 5 becomes 2 and -1 becomes 0.
        int[] current = {Math.max(0, Math.min(index, urls.size() - 1))};
        int[] version = {0};
        Runnable show = () -> {
            // Each show gets a new version; a download that finishes after the user has moved on
            // sees a newer version and is dropped.
            int requestVersion = ++version[0];
            String url = urls.get(current[0]);
            counter.setText(current[0] + 1 + " / " + urls.size());
            viewer.setImageDrawable(null);
            failure.setVisibility(View.GONE);
            // Only https URLs are fetched; any other scheme shows the failure text at once.
            if (!url.startsWith("https://")) {
                failure.setVisibility(View.VISIBLE);
                return;
            }
            // Downloads with 10 s connect and 15 s read timeouts; every failure leaves bitmap
            // null, which the UI thread shows as the failure text.
            activity.worker.execute(() -> {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    try (InputStream stream = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(stream);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {}
                Bitmap loaded = bitmap;
                activity.handler.post(() -> {
                    // Back on the main thread, results are ignored if the viewer page is gone or a
                    // newer image was requested.
                    if (activity.page != page || requestVersion != version[0]) return;
                    if (loaded == null) failure.setVisibility(View.VISIBLE);
                    else viewer.setImageBitmap(loaded);
                });
            });
        };
        // direction is added to the index and the move is ignored at either end, so the viewer
        // does not wrap around.
        viewer.onPage = direction -> {
            int next = current[0] + direction;
            if (next < 0 || next >= urls.size()) return;
            current[0] = next;
            show.run();
        };
        viewer.onSave = () -> {
            // Saving is offered only when an image is currently shown.
            if (viewer.getDrawable() == null) return;
            activity.choices("图片", new String[]{"保存图片"},
                    choice -> activity.saveImage(viewer));
        };
        show.run();
    }

    /**
     * Parameters that identify a message: the source type by group or plain, the container id from
     * Rules.id and the post id. They are used for delete, complaint uploads and complaint
     * creation.
     */
    JSONObject messageArgs(JSONObject subscription, JSONObject post) {
        return Json.obj("sourceType", Rules.group(subscription) ? "groupSubscription" : "subscription",
                "containerId", Rules.id(subscription), "postId", post.optString("postId"));
    }

    /**
     * Group posts open the manage screen; for plain subscriptions the choice sets notifications
     * for the post's category, with the second option (index 1) enabling them.
     */
    void notificationForPost(JSONObject subscription, JSONObject post) {
        if (Rules.group(subscription)) {
            manage(subscription);
            return;
        }
        String category = post.optString("categoryId");
        activity.choices("栏目通知", new String[]{"静默接收", "接收订阅通知"}, value ->
                activity.mutate(() -> activity.api.subscription("subscription.notification.update",
                        activity.params(subscription, "categoryId", category, "enabled", value == 1)),
                        result -> activity.toast("已保存通知方式")));
    }

    /**
     * Complaint category list: reasons, names, descriptions and icons are parallel arrays of ten
     * entries read by the same index. Each row opens the complaint form with its reason code and
     * title; every row but the last has a separator.
     */
    void complaintReasons(JSONObject subscription, JSONObject post) {
        MainActivity.Page page = activity.screen("选择投诉类别", false);
        ui.form(page);
        String[] reasons = {"sexual", "violence", "illegal", "fraud", "spam", "infringement",
                "harassment", "minors", "privacy", "other"};
        String[] names = {"色情低俗", "暴力、血腥或恐怖内容", "违法犯罪或违禁品", "欺诈或虚假信息",
                "广告骚扰或恶意引流", "侵权、冒用或盗版", "人身攻击、仇恨或歧视", "危害未成年人",
                "泄露个人隐私", "其他问题"};
        String[] descriptions = {"色情、性暗示、低俗擦边等内容", "暴力伤害、血腥画面、恐怖威胁等内容",
                "违法交易、违禁品、教唆犯罪等内容", "虚假承诺、诈骗、冒充官方或误导信息",
                "重复广告、恶意营销、站外引流或骚扰", "侵犯著作权、商标权、肖像权或冒用身份",
                "辱骂、人身攻击、仇恨言论或歧视", "诱导、伤害或其他不适合未成年人的内容",
                "公开他人联系方式、住址、证件等隐私", "不属于以上类别的其他问题"};
        int[] icons = {R.drawable.complaint_sexual, R.drawable.complaint_violence,
                R.drawable.complaint_illegal, R.drawable.complaint_fraud,
                R.drawable.complaint_spam, R.drawable.complaint_infringement,
                R.drawable.complaint_harassment, R.drawable.complaint_minors,
                R.drawable.complaint_privacy, R.drawable.complaint_other};
        LinearLayout card = ui.card(page.content);
        ui.heading(card, "选择最符合的投诉类别");
        card.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        for (int index = 0; index < reasons.length; index++) {
            String reason = reasons[index];
            String title = names[index];
            LinearLayout row = ui.row();
            row.setMinimumHeight(ui.dp(77));
            ImageView icon = ui.symbol(icons[index], Ui.RED);
            LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24));
            iconLayout.setMarginEnd(ui.dp(16));
            row.addView(icon, iconLayout);
            LinearLayout text = ui.column();
            ui.add(text, ui.text(title, 17, Color.BLACK, true), 4);
            ui.add(text, ui.text(descriptions[index], 12, Ui.MUTED, false), 0);
            row.addView(text, new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(ui.text("›", 24, 0xffc7c7cc, false));
            row.setOnClickListener(v -> complaint(subscription, post, reason, title));
            card.addView(row);
            if (index < reasons.length - 1) ui.separator(card);
        }
        ui.note(page.content, "管理员会结合原消息、发布来源和你提交的补充说明进行核查。");
    }

    /**
     * Complaint form: shows the reason and target, takes a required description of up to 1500
     * characters and up to 6 screenshots. Submit uploads the screenshots with the message
     * identity, then creates the complaint with reason, text, media ids and device context, and
     * goes back.
     */
    void complaint(JSONObject subscription, JSONObject post, String reason, String reasonTitle) {
        MainActivity.Page page = activity.screen("图文说明", false);
        page.root.setBackgroundColor(Ui.NAV);
        page.content.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        LinearLayout selected = ui.card(page.content);
        TextView selectedTitle = ui.text(reasonTitle, 17, Ui.RED, true);
        ui.add(selected, selectedTitle, 8);
        TextView target = ui.text("投诉对象：" + subscription.optString("name") + " · "
                + post.optString("content"), 15, Ui.MUTED, false);
        target.setMaxLines(2);
        selected.addView(target);
        LinearLayout textCard = ui.card(page.content);
        LinearLayout limitLine = ui.row();
        limitLine.addView(ui.text("补充说明", 17, Color.BLACK, true),
                new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView count = ui.text("0/1500", 12, Ui.MUTED, false);
        limitLine.addView(count);
        ui.add(textCard, limitLine, 10);
        EditText description = ui.field(textCard, "请描述具体问题、出现位置及判断依据", "", 1, 1500);
        description.setSingleLine(false);
        description.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        description.setMinHeight(ui.dp(166));
        description.setGravity(Gravity.TOP);
        description.setBackground(ui.background(Color.WHITE, 14));
        ui.counter(description, count, 1500);
        LinearLayout screenshotCard = ui.card(page.content);
        ui.heading(screenshotCard, "补充截图　可选");
        ArrayList<byte[]> screenshots = new ArrayList<>();
        imageEditor(screenshotCard, screenshots, 6);
        ui.note(screenshotCard, "截图仅供平台管理员处理本次投诉，不会公开展示。");
        MediaDraft draft = new MediaDraft();
        // Screenshots already uploaded are discarded if the page is disposed without a completed
        // complaint.
        page.dispose = () -> cleanup(draft, "subscription.message.complaint.media.discard");
        TextView submit = activity.bottom(page, "提交投诉", () -> {
            String extra = description.getText().toString().trim();
            // Repeats the validation check because the handler can run regardless of the button's
            // state.
            if (extra.isEmpty()) {
                activity.toast("请填写补充说明");
                return;
            }
            activity.mutate(() -> {
                JSONArray mediaIds = draft.prepare(activity.api, new ArrayList<>(screenshots),
                        "subscription.message.complaint.media.upload", messageArgs(subscription, post));
                JSONObject params = messageArgs(subscription, post);
                Json.put(params, "reasonCode", reason);
                Json.put(params, "reasonText", extra);
                Json.put(params, "mediaIds", mediaIds);
                // Client context from the platform's Build fields and the default locale,
                // alongside fixed client identifiers.
                Json.put(params, "clientContext", Json.obj("clientVersion", "1.0.3",
                        "clientBuild", "1", "platform", "android",
                        "systemVersion", Build.VERSION.RELEASE,
                        "deviceModel", Build.MODEL,
                        "locale", Locale.getDefault().toString()));
                return activity.api.subscription("subscription.message.complaint.create", params);
            }, value -> {
                // The draft records the committed screenshots before the page closes.
                draft.committed(screenshots);
                activity.alert("投诉已提交", "平台将核查你提交的内容。");
                activity.back();
            });
        });
        activity.bindValidation(page, submit, () -> !description.getText().toString().trim().isEmpty(), description);
    }

    /**
     * Starts a background discard of a draft's uploaded media, skipping drafts with nothing
     * uploaded; errors are ignored because the page is already closing.
     */
    void cleanup(MediaDraft draft, String endpoint) {
        if (draft.uploaded.isEmpty()) return;
        activity.worker.execute(() -> {
            try {
                draft.discard(activity.api, endpoint);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Coupon card for a group, loaded in the background into a holder that is added right away, so
     * the card lands at this position even though other sections are added after it. Owners with
     * manage rights get a row that opens the editor; other viewers see a received coupon, the
     * current offer or nothing.
     */
    void couponSection(LinearLayout parent, JSONObject subscription, boolean owner) {
        LinearLayout holder = ui.column();
        parent.addView(holder);
        // Copies the parent's form tag to the holder so code that checks the parent's tag, such as
        // summary and groupReferences, treats the holder like the parent.
        if ("ios-form".equals(parent.getTag())) holder.setTag("ios-form");
        activity.load(() -> activity.api.subscription("group.subscription.coupon.get", activity.params(subscription)), coupon -> {
            // In a non-owner view of a subscription the user owns and can manage, no card is
            // shown.
            if (!owner && Rules.owner(subscription) && coupon.optBoolean("canManage")) return;
            // Nothing is shown when the group has no shop and the user has not received a coupon.
            if (!coupon.optBoolean("hasShop") && coupon.optJSONObject("receivedCoupon") == null) return;
            LinearLayout card = ui.card(holder);
            ui.heading(card, "订阅优惠");
            if (owner && coupon.optBoolean("canManage")) {
                // Summary like "满 50 减 5 元" from threshold and reduction cents through
                // Rules.money, or "未开启" when the offer is off.
                ui.setting(card, "订阅优惠", coupon.optBoolean("enabled")
                        ? "满 " + Rules.money(coupon.optInt("thresholdCents")) + " 减 "
                        + Rules.money(coupon.optInt("reductionCents")) + " 元" : "未开启",
                        () -> couponEdit(subscription, coupon));
            } else {
                JSONObject received = coupon.optJSONObject("receivedCoupon");
                if (received != null) {
                    ui.heading(card, "已领取：" + received.optString("title"));
                    ui.note(card, "有效至 " + received.optString("expiresAt"));
                } else if (coupon.optBoolean("enabled")) {
                    ui.heading(card, "满 " + Rules.money(coupon.optInt("thresholdCents"))
                            + " 减 " + Rules.money(coupon.optInt("reductionCents")) + " 元");
                    ui.note(card, "首次订阅自动领取一张，有效期 " + coupon.optInt("validityDays") + " 天。");
                } else {
                    // Disabled offer with no received coupon: the card just added is removed again
                    // and nothing remains in the holder.
                    holder.removeAllViews();
                    return;
                }
                ui.note(card, "适用于本店商品、点餐等消费，会员卡除外；目前在小程序使用。");
            }
        });
    }

    /**
     * Adds a labelled price row with a currency sign and a right-aligned decimal input and returns
     * the input; value is shown as given, with a 0.00 hint when empty.
     */
    EditText priceRow(LinearLayout parent, String label, String value) {
        LinearLayout row = ui.row();
        row.setMinimumHeight(ui.dp(52));
        row.addView(ui.text(label, 17, Color.BLACK, false), new LinearLayout.LayoutParams(0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(ui.text("¥", 17, Ui.MUTED, false));
        EditText input = new EditText(activity);
        input.setText(value);
        input.setTextSize(17);
        input.setTextColor(Color.BLACK);
        input.setHint("0.00");
        input.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setBackgroundColor(Color.TRANSPARENT);
        row.addView(input, new LinearLayout.LayoutParams(ui.dp(118), ui.dp(52)));
        parent.addView(row);
        return input;
    }

    /**
     * Coupon editor: a switch shows or hides threshold, reduction and validity rows. Validity is
     * kept in an EditText that is never added to the layout and changed only by the minus and plus
     * buttons, which keep it between 1 and 365. The save task receives all four controls.
     */
    void couponEdit(JSONObject subscription, JSONObject coupon) {
        MainActivity.Page page = activity.screen("订阅优惠", false);
        ui.form(page);
        LinearLayout card = ui.card(page.content);
        ui.heading(card, "订阅优惠");
        card.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        Switch toggle = ui.toggle(card, "订阅优惠", coupon.optBoolean("enabled"));
        LinearLayout fields = ui.column();
        card.addView(fields);
        fields.setVisibility(toggle.isChecked() ? View.VISIBLE : View.GONE);
        ui.separator(fields);
        EditText threshold = priceRow(fields, "消费满", Rules.money(coupon.optInt("thresholdCents")));
        ui.separator(fields);
        EditText reduction = priceRow(fields, "减免金额", Rules.money(coupon.optInt("reductionCents")));
        EditText days = new EditText(activity);
        // Defaults to 7 days when the coupon has no validityDays.
        days.setText(String.valueOf(coupon.optInt("validityDays", 7)));
        ui.separator(fields);
        LinearLayout dayRow = ui.row();
        dayRow.setMinimumHeight(ui.dp(52));
        TextView daySummary = ui.text("领取后 " + days.getText() + " 天有效", 17, Color.BLACK, false);
        dayRow.addView(daySummary, new LinearLayout.LayoutParams(0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        int[] dayChanges = {-1, 1};
        for (int index = 0; index < dayChanges.length; index++) {
            int delta = dayChanges[index];
            TextView button = ui.text(delta < 0 ? "−" : "＋", 24, Color.BLACK, false);
            button.setGravity(Gravity.CENTER);
            button.setBackground(ui.background(0xfff2f2f7, 8));
            button.setContentDescription(delta < 0 ? "减少有效天数" : "增加有效天数");
            dayRow.addView(button, new LinearLayout.LayoutParams(ui.dp(47), ui.dp(32)));
            button.setOnClickListener(v -> {
                // Clamps to 1..365: at 365, plus stays at 365; at 1, minus stays at 1.
                int next = Math.max(1, Math.min(365, Integer.parseInt(days.getText().toString()) + delta));
                days.setText(String.valueOf(next));
                daySummary.setText("领取后 " + next + " 天有效");
            });
        }
        fields.addView(dayRow);
        // Hiding the fields does not clear them; the save step sends zero amounts when the switch
        // is off.
        toggle.setOnCheckedChangeListener((v, enabled) -> fields.setVisibility(enabled ? View.VISIBLE : View.GONE));
        LinearLayout rules = ui.card(page.content);
        ui.note(rules, "首次订阅该群时自动赠送一张本店满减券，静默订阅和接收通知均可领取，可用于小程序商品、点餐等消费，会员卡除外。每人限领一次，已有订阅用户不补发。");
        ui.separator(rules);
        TextView rule = ui.text("关闭优惠只停止新赠券；已领券仍按领取时的金额和有效期使用，取消订阅不回收。", 13, Ui.MUTED, false);
        rule.setPadding(0, ui.dp(16), 0, 0);
        rules.addView(rule);
        activity.bottom(page, "保存", new SubscriptionScreensApplyTask(this, toggle, threshold, reduction, days, subscription));
    }

    /**
     * Save step for the coupon editor: converts the price fields with Rules.cents only when
     * enabled (otherwise 0), reads the days and checks the rules before calling coupon.save. Parse
     * errors and rule failures both land in the catch and are shown through activity.friendly.
     */
    static void saveCoupon(SubscriptionScreens screens, Switch toggle, EditText threshold, EditText reduction, EditText days, JSONObject subscription) {
        MainActivity activity = screens.activity;
        try {
            int saveThreshold = toggle.isChecked() ? Rules.cents(threshold.getText().toString()) : 0;
            int saveReduction = toggle.isChecked() ? Rules.cents(reduction.getText().toString()) : 0;
            int saveDays = Integer.parseInt(days.getText().toString());
            // When enabled, the reduction must be below the threshold: 5000 and 5000 cents fail,
            // 5000 and 500 pass. The 1..365 day range is checked in every case; "&&" binds tighter
            // than the "||" around it.
            if (toggle.isChecked() && saveReduction >= saveThreshold || saveDays < 1 || saveDays > 365) {
                throw new IllegalArgumentException("减免金额须小于消费门槛，有效期为 1–365 天。");
            }
            activity.mutate(() -> activity.api.subscription("group.subscription.coupon.save",
                    activity.params(subscription, "enabled", toggle.isChecked(),
                            "thresholdCents", saveThreshold, "reductionCents", saveReduction,
                            "validityDays", saveDays)), value -> {
                // On success the editor closes, returning to the screen that opened it.
                activity.toast("已保存");
                activity.back();
            });
        } catch (Exception e) {
            activity.alert("请检查输入", activity.friendly(e));
        }
    }

}
