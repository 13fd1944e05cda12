/*
 * Builds the home tab of a subscription app, along with its folder, group and system message
 * screens. show and folder set a page's refresh to refresh, which loads the user's own and group
 * subscriptions, the server's layout data ("organization") and, on home, the newest messages into
 * the shared fields, then calls render. render turns that state into rows through listRow and
 * collectionRow. placement and members decide where each subscription sits: on home, in hidden, or
 * in a group. The menus and editors send move, pin, group and delete requests, then redraw the
 * current page or home. Clearing is kept only on the device, as a per-item time in preferences
 * that visible checks.
 */
package cn.welvavio.subscription;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared screen builder that keeps the latest loaded data between renders, so folder screens and
 * menus read the same organization as home.
 */
final class HomeScreens {
    final MainActivity activity;
    final Ui ui;
    /**
     * Combined personal and group subscriptions from the last refresh; empty until the first load
     * completes.
     */
    List<JSONObject> all = new ArrayList<>();
    /**
     * Server layout data with "items" (placements) and "groups"; an empty object makes placement
     * fall back to home for everything.
     */
    JSONObject organization = Json.obj();
    /**
     * Latest system message response; starts empty so the first render shows the default "no new
     * messages" preview.
     */
    JSONObject messages = Json.obj();
    HomeScreens(MainActivity activity) { this.activity = activity; ui = activity.ui; }
    /**
     * Renders the cached state at once, then starts a refresh so the screen is never blank while
     * loading.
     */
    void show() {
        MainActivity.Page p = activity.screen("首页", true);
        p.root.setBackgroundColor(Ui.NAV); p.scroll.setBackgroundColor(Ui.NAV);
        // The header is rebuilt from scratch: search on the left, a weighted Space to push the add
        // button to the right edge.
        p.content.setPadding(0, 0, 0, 0); p.header.setPadding(ui.dp(8), 0, ui.dp(8), 0); p.header.removeAllViews();
        FrameLayout search = navigationIcon("search"); FrameLayout add = navigationIcon("add");
        search.setContentDescription("搜索订阅"); add.setContentDescription("订阅功能");
        search.setOnClickListener(v -> activity.subscriptions.search());
        add.setOnClickListener(v -> actions());
        p.header.addView(search, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(54)));
        p.header.addView(new Space(activity), new LinearLayout.LayoutParams(0, 1, 1));
        p.header.addView(add, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(54))); activity.tabs(p, 0);
        // refresh is stored on the page so other screens can reload home through
        // activity.page.refresh after a change.
        p.refresh = () -> refresh(p, "home", null);
        render(p, "home", null); p.refresh.run();
    }
    /**
     * Starts up to two independent loads; each callback stores its part and re-renders, so the
     * screen is correct whichever finishes first.
     */
    void refresh(MainActivity.Page p, String destination, String groupId) {
        // System messages are only fetched for home, since only home shows the system message row.
        if (destination.equals("home")) activity.load(() -> activity.api.shared("WX_Message_List", Json.obj("source", "all", "pageSize", 20)), value -> { messages = value; render(p, destination, groupId); });
        activity.load(() -> {
            // The list is copied into a new ArrayList before addAll, so group subscriptions can be
            // appended to it.
            List<JSONObject> records = new ArrayList<>(Json.items(activity.api.subscription("subscription.mine", Json.obj()), "items"));
            records.addAll(Json.items(activity.api.subscription("group.subscription.mine", Json.obj("ownerOnly", false)), "items"));
            // Both subscription lists and the organization are fetched in one background task and
            // returned as a single object for the callback.
            return Json.obj("records", new JSONArray(records), "organization", activity.api.subscription("subscription.home.organization", Json.obj()));
        }, value -> { all = Json.items(value, "records"); organization = Json.child(value, "organization"); render(p, destination, groupId); });
    }
    /**
     * Finds the layout entry for a subscription by matching both source type and container id, so
     * a personal and a group item with the same id are kept apart.
     */
    JSONObject placement(JSONObject item) {
        String type = Rules.group(item) ? "groupSubscription" : "subscription";
        for (JSONObject placement : Json.items(organization, "items")) if (placement.optString("sourceType").equals(type) && placement.optString("containerId").equals(Rules.id(item))) return placement;
        // Items with no layout entry are treated as sitting on home.
        return Json.obj("destination", "home");
    }
    /**
     * The 26dp glyph is centred in a frame that the caller sizes larger, giving a bigger touch
     * target than the icon.
     */
    FrameLayout navigationIcon(String name) {
        FrameLayout touch = new FrameLayout(activity); Ui.Icon glyph = new Ui.Icon(activity, name, 0xffff4b33);
        touch.addView(glyph, new FrameLayout.LayoutParams(ui.dp(26), ui.dp(26), Gravity.CENTER)); return touch;
    }
    /**
     * Without a visible post the content is ignored and a placeholder is shown, so cleared
     * messages do not leak into the preview.
     */
    static String summaryText(JSONObject item, boolean hasVisibleDate) {
        String empty = Rules.group(item) ? "还没有订阅消息" : "还没有发布内容";
        return hasVisibleDate ? Json.text(item, "latestPostContent", empty) : empty;
    }
    /**
     * A post counts only if its publish time parses as an ISO instant and is newer than the local
     * clear time; an empty or malformed date returns false.
     */
    boolean hasVisiblePost(JSONObject item) {
        String date = Json.text(item, "latestPostPublishedAt", "");
        try { Instant.parse(date); } catch (Exception ignored) { return false; }
        return visible(item, date);
    }
    /**
     * A null groupId matches every placement with the destination; for example members("group",
     * null) would return items from all groups.
     */
    List<JSONObject> members(String destination, String groupId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject item : all) {
            JSONObject where = placement(item);
            if (destination.equals(where.optString("destination", "home")) && (groupId == null || groupId.equals(where.optString("groupId")))) result.add(item);
        }
        return result;
    }
    /**
     * Draws system row, hidden row, group rows and subscription rows in that order. count tracks
     * rows other than the system row, so home can show its empty state under the system row.
     */
    void render(MainActivity.Page p, String destination, String groupId) {
        p.content.removeAllViews(); p.content.setPadding(0, 0, 0, 0); p.scroll.setBackgroundColor(Ui.NAV); int count = 0;
        List<JSONObject> groups = Json.items(organization, "groups");
        if (destination.equals("home")) {
            JSONObject latest = messages.optJSONObject("latest");
            // Without a "latest" entry, the list is sorted newest first by comparing createdAt
            // strings, which gives time order only if the strings share one sortable format.
            if (latest == null) { List<JSONObject> list = Json.items(messages, "list"); list.sort((x, y) -> Json.text(y, "createdAt", "").compareTo(Json.text(x, "createdAt", ""))); if (!list.isEmpty()) latest = list.get(0); }
            String preview = "暂时没有新消息"; String date = "";
            // Title and content are joined with a full-width colon only when both are present: "A"
            // and "B" give "A：B", only "A" gives "A", both empty keep the default text.
            if (latest != null) { String title = Json.text(latest, "title", ""), content = Json.text(latest, "content", ""); preview = (title.isEmpty() && content.isEmpty()) ? preview : title + (!title.isEmpty() && !content.isEmpty() ? "：" : "") + content; date = Json.text(latest, "createdAt", ""); }
            listRow(p, "系统消息", preview, "", "system", Json.child(messages, "unreadCounts").optInt("all"), date, true, true, () -> system("all"));
        }
        // The hidden folder collects items moved to hidden directly plus every item inside any
        // group whose own destination is hidden.
        List<JSONObject> hidden = members("hidden", null); boolean hasHiddenGroups = false;
        for (JSONObject group : groups) if (group.optString("destination").equals("hidden")) { hasHiddenGroups = true; hidden.addAll(members("group", group.optString("groupId"))); }
        // The hidden row appears even when empty if a hidden group exists, so that group stays
        // reachable.
        if (destination.equals("home") && (!hidden.isEmpty() || hasHiddenGroups)) { collectionRow(p, "隐藏消息", hidden, "hidden", () -> folder("隐藏消息", "hidden", null)); count++; }
        // Groups without homePinOrder get Integer.MAX_VALUE and sort after all pinned groups.
        groups.sort(Comparator.comparingInt(v -> v.optInt("homePinOrder", Integer.MAX_VALUE)));
        // Group rows are listed only outside a group folder, at the destination each group is
        // assigned to; long press opens the group menu.
        if (groupId == null) for (JSONObject group : groups) if (group.optString("destination", "home").equals(destination)) { count++; collectionRow(p, group.optString("name"), members("group", group.optString("groupId")), "folder", () -> folder(group.optString("name"), "group", group.optString("groupId"))).setOnLongClickListener(v -> { groupMenu(group); return true; }); }
        List<JSONObject> sorted = members(destination, groupId);
        // Order: pinned first by ascending pin order, then newest latestPostPublishedAt as a
        // string, then id ascending so equal dates still get a fixed order.
        sorted.sort((x, y) -> {
            int pin = Integer.compare(x.optInt("homePinOrder", Integer.MAX_VALUE), y.optInt("homePinOrder", Integer.MAX_VALUE)); if (pin != 0) return pin;
            int date = Json.text(y, "latestPostPublishedAt", "").compareTo(Json.text(x, "latestPostPublishedAt", ""));
            return date != 0 ? date : Rules.id(x).compareTo(Rules.id(y));
        });
        // Unread count and date are shown only for a visible post, and a negative unreadCount is
        // clamped to 0; only personal subscriptions get the bold preview.
        for (JSONObject item : sorted) { count++; boolean hasPost = hasVisiblePost(item); listRow(p, Json.text(item, "name", ""), summaryText(item, hasPost), Json.text(item, "avatarURL", ""), "", hasPost ? Math.max(0, item.optInt("unreadCount")) : 0, hasPost ? Json.text(item, "latestPostPublishedAt", "") : "", false, !Rules.group(item), () -> activity.subscriptions.posts(item)).setOnLongClickListener(v -> { itemMenu(item, v); return true; }); }
        // The empty state is centred everywhere except on home.
        p.content.setGravity(count == 0 && !destination.equals("home") ? Gravity.CENTER : Gravity.TOP);
        if (count == 0) ui.empty(p.content, destination.equals("home") ? "还没有订阅" : destination.equals("hidden") ? "没有隐藏的订阅" : "分组内还没有订阅", destination.equals("home") ? "你创建或订阅的内容会显示在这里" : "在首页长按订阅卡片即可调整位置");
    }
    /**
     * Summarises a folder: unread is summed over members with visible posts, and the preview and
     * date come from the one with the newest publish string.
     */
    LinearLayout collectionRow(MainActivity.Page p, String name, List<JSONObject> members, String icon, Runnable click) {
        JSONObject latest = null; int unread = 0;
        for (JSONObject item : members) if (hasVisiblePost(item)) { unread += Math.max(0, item.optInt("unreadCount")); if (latest == null || Json.text(item, "latestPostPublishedAt", "").compareTo(Json.text(latest, "latestPostPublishedAt", "")) > 0) latest = item; }
        // With no visible post, the hidden folder shows an empty preview while a group shows its
        // "no subscriptions" text; only the hidden row gets the red title.
        return listRow(p, name, latest == null ? (icon.equals("hidden") ? "" : "分组内还没有订阅") : summaryText(latest, true), "", icon, unread, latest == null ? "" : Json.text(latest, "latestPostPublishedAt", ""), icon.equals("hidden"), true, click);
    }
    /**
     * Builds one white row, adds it to the page and returns it so callers can attach a long-press
     * menu; the click runs the given action.
     */
    LinearLayout listRow(MainActivity.Page p, String title, String preview, String avatarURL, String icon, int unread, String date, boolean accent, boolean strongPreview, Runnable click) {
        LinearLayout outer = ui.column(); outer.setTag("home-list-row"); outer.setBackgroundColor(Color.WHITE);
        LinearLayout row = ui.row(); row.setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10)); row.setClipChildren(false);
        FrameLayout avatar = new FrameLayout(activity); avatar.setClipChildren(false); ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(ui.background(0xffffeded, 16)); image.setClipToOutline(true); FrameLayout.LayoutParams imageSize = new FrameLayout.LayoutParams(ui.dp(64), ui.dp(64));
        // The system icon uses a gradient at 60dp centred, slightly smaller than the 64dp images
        // of other rows, with its drawable padded inside.
        if (icon.equals("system")) { GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff548cff, 0xff5653ee}); gradient.setCornerRadius(ui.dp(15)); image.setBackground(gradient); image.setImageResource(R.drawable.login_message); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12)); imageSize = new FrameLayout.LayoutParams(ui.dp(60), ui.dp(60), Gravity.CENTER); }
        else if (icon.equals("hidden")) image.setImageResource(R.drawable.hidden_messages); else if (icon.equals("folder")) image.setImageDrawable(new ColorDrawable(0xfffcebea)); else activity.remote(image, avatarURL); avatar.addView(image, imageSize);
        if (icon.equals("folder")) avatar.addView(new Ui.Icon(activity, "folder", Ui.RED), new FrameLayout.LayoutParams(ui.dp(36), ui.dp(36), Gravity.CENTER));
        // Counts above 99 show "99+", so 150 shows "99+". Negative margins push the badge 5dp past
        // the avatar's top-end corner, and the unclipped parents let it show.
        if (unread > 0) { TextView badge = ui.text(unread > 99 ? "99+" : String.valueOf(unread), 10, Color.WHITE, true); badge.setGravity(Gravity.CENTER); badge.setMinWidth(ui.dp(18)); badge.setMinHeight(ui.dp(18)); badge.setPadding(ui.dp(4), 0, ui.dp(4), 0); badge.setBackground(ui.background(0xffff0b20, 12)); FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(18), Gravity.TOP | Gravity.END); bp.topMargin = -ui.dp(5); bp.rightMargin = -ui.dp(5); avatar.addView(badge, bp); }
        LinearLayout.LayoutParams avatarSize = new LinearLayout.LayoutParams(ui.dp(64), ui.dp(64)); avatarSize.setMarginEnd(ui.dp(12)); row.addView(avatar, avatarSize);
        LinearLayout words = ui.column(); TextView heading = ui.text(title, 17, accent ? 0xffff0b20 : Color.BLACK, true); heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); heading.setSingleLine(true); heading.setEllipsize(TextUtils.TruncateAt.END); ui.add(words, heading, 10);
        LinearLayout summary = ui.row(); TextView caption = ui.text(preview, 15, Ui.MUTED, false); if (strongPreview) caption.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); caption.setSingleLine(true); caption.setEllipsize(TextUtils.TruncateAt.END); summary.addView(caption, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!date.isEmpty()) { TextView time = ui.text(SubscriptionScreens.messageDate(date), 11, Ui.MUTED, false); time.setPadding(ui.dp(8), 0, 0, 0); summary.addView(time); } words.addView(summary); row.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); outer.addView(row);
        // The separator is at least 1 pixel high even where 0.5dp rounds to 0, and starts 70dp in
        // so it lines up past the avatar.
        View separator = new View(activity); separator.setBackgroundColor(0xfff8f8fa); LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, ui.dp(.5f))); line.leftMargin = ui.dp(70); outer.addView(separator, line); outer.setOnClickListener(v -> click.run()); p.content.addView(outer); return outer;
    }
    /**
     * Two action cards are built from parallel arrays indexed by i; the loop bound 2 must match
     * every array's length.
     */
    void actions() {
        MainActivity.Page p = activity.screen("添加", false); p.root.setBackgroundColor(Ui.NAV);
        String[] titles = {"创建订阅", "发布通知"}, details = {"设置想关注的主题、关键词和更新频率", "选择自己创建的订阅并发布内容"};
        int[] colors = {0xff007aff, Ui.RED};
        Runnable[] actions = {() -> activity.subscriptions.edit(null, false), () -> activity.subscriptions.publishSelection()};
        for (int i = 0; i < 2; i++) {
            LinearLayout card = ui.card(p.content), row = ui.row(); card.setBackground(ui.background(Color.WHITE, 22));
            // Keeps the colour's RGB and sets alpha to 0x19 (25 of 255, about 10%), giving a pale
            // tint of the icon colour behind it.
            FrameLayout icon = new FrameLayout(activity); icon.setBackground(ui.background((colors[i] & 0x00ffffff) | 0x19000000, 17));
            View symbol = i == 0 ? new Ui.Icon(activity, "bell", colors[i]) : ui.symbol(R.drawable.action_publish, colors[i]);
            icon.addView(symbol, new FrameLayout.LayoutParams(ui.dp(27), ui.dp(27), Gravity.CENTER));
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ui.dp(58), ui.dp(58)); ip.setMarginEnd(ui.dp(16)); row.addView(icon, ip);
            // route is copied into a local per iteration because the lambda can only capture an
            // effectively final variable, not i.
            LinearLayout copy = ui.column(); ui.add(copy, ui.text(titles[i], 17, Color.BLACK, true), 6); ui.add(copy, ui.text(details[i], 15, Ui.MUTED, false), 0); row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.addView(ui.text("›", 25, 0xffc7c7cc, false)); card.addView(row); Runnable route = actions[i]; card.setOnClickListener(v -> route.run());
        }
    }
    /**
     * Reuses render with a fixed destination and group; group folders also get a manage button in
     * place of the default action.
     */
    void folder(String title, String destination, String groupId) {
        MainActivity.Page p = activity.screen(title, false);
        if (groupId != null) {
            // The manage click looks up the group by id in the current organization, so it edits
            // the latest loaded data; if the group is gone, nothing opens.
            p.action.setVisibility(View.GONE); FrameLayout manage = new FrameLayout(activity); manage.setContentDescription("管理分组"); manage.addView(ui.symbol(R.drawable.nav_manage, 0xffff4b33), new FrameLayout.LayoutParams(ui.dp(21), ui.dp(21), Gravity.CENTER)); p.header.addView(manage, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(48))); manage.setOnClickListener(v -> {
            for (JSONObject group : Json.items(organization, "groups")) if (groupId.equals(group.optString("groupId"))) groupEditor(group, null);
        });
        }
        // Same pattern as show: render the cached state first, then refresh from the server.
        p.refresh = () -> refresh(p, destination, groupId); render(p, destination, groupId); p.refresh.run();
    }
    /**
     * Request body that names a subscription for the move and pin calls; matches the keys
     * placement uses.
     */
    JSONObject identity(JSONObject item) { return Json.obj("sourceType", Rules.group(item) ? "groupSubscription" : "subscription", "containerId", Rules.id(item)); }
    /**
     * The menu offers pin and hide only on home; elsewhere it offers moving back to home.
     */
    void itemMenu(JSONObject item, View anchor) {
        boolean onHome = placement(item).optString("destination", "home").equals("home");
        // The pin label depends on whether homePinOrder is present and not null. Tracing the
        // mapping: on home, index 1 maps to action 2 and moves to "hidden"; off home, index 0 maps
        // to action 1 and moves to "home". isPinned is sent as the opposite of the current state.
        String[] labels = onHome ? new String[]{item.has("homePinOrder") && !item.isNull("homePinOrder") ? "取消置顶" : "置顶", "隐藏", "分组", "清空"} : new String[]{"移到首页", "分组", "清空"};
        // Menu positions map to actions: 0 pin, 1 move home, 2 hide, 3 group, 4 clear
        activity.floatingMenu(anchor, labels, index -> { int action = onHome ? new int[]{0, 2, 3, 4}[index] : new int[]{1, 3, 4}[index]; if (action == 4) { clearMessages(item); return; } JSONObject args = identity(item); if (action == 0) { Json.put(args, "isPinned", !item.has("homePinOrder") || item.isNull("homePinOrder")); activity.mutate(() -> activity.api.subscription("subscription.home.pin.update", args), v -> activity.page.refresh.run()); } else if (action == 3) chooseGroup(item); else { Json.put(args, "destination", action == 1 ? "home" : "hidden"); activity.mutate(() -> activity.api.subscription("subscription.home.item.move", args), v -> activity.page.refresh.run()); } });
    }
    /**
     * Lists a "new group" link first, which creates the group and then moves the item, followed by
     * one row per existing group.
     */
    void chooseGroup(JSONObject item) {
        MainActivity.Page p = activity.screen("选择分组", false); ui.form(p); p.content.setPadding(ui.dp(16), ui.dp(35), ui.dp(16), ui.dp(20));
        ui.link(ui.card(p.content), "新建分组", "创建后自动移入当前订阅", "folder", () -> groupEditor(null, item));
        LinearLayout section = ui.card(p.content); ui.heading(section, "选择已有分组"); p.content.removeView(section);
        // When no groups exist, a placeholder row with a null action is shown.
        if (Json.items(organization, "groups").isEmpty()) ui.link(ui.card(p.content), "还没有可选分组", "请先在上方创建一个新分组", "folder", null);
        // rowLoading replaces the link's click so the move runs with a loading indicator on the
        // row's trailing text.
        for (JSONObject group : Json.items(organization, "groups")) { LinearLayout row = ui.link(ui.card(p.content), group.optString("name"), "移入", "folder", () -> moveToGroup(item, group.optString("groupId"))); rowLoading(row, () -> moveToGroup(item, group.optString("groupId")), 18); }
    }
    /**
     * Requires the row's last child to be a LoadingTextView; the cast fails otherwise. The click
     * runs the action through withLoadingTarget, which shows progress on that view.
     */
    void rowLoading(LinearLayout row, Runnable action, int size) { LoadingTextView accessory = (LoadingTextView) row.getChildAt(row.getChildCount() - 1); accessory.setMinWidth(ui.dp(size)); accessory.indicatorSize = size; accessory.replaceText = true; row.setOnClickListener(v -> activity.withLoadingTarget(accessory, false, action)); }
    /**
     * On success it rebuilds home with show() rather than refreshing the current page, so the user
     * leaves the group picker.
     */
    void moveToGroup(JSONObject item, String groupId) { JSONObject args = identity(item); Json.put(args, "destination", "group"); Json.put(args, "groupId", groupId); activity.mutate(() -> activity.api.subscription("subscription.home.item.move", args), v -> { activity.toast("已移入分组"); show(); }); }
    /**
     * A null group opens a full screen that creates a group and moves moveItem into it; a group
     * opens an edit sheet.
     */
    void groupEditor(JSONObject group, JSONObject moveItem) {
        MainActivity.Page p = group == null ? activity.screen("新建分组", false) : activity.sheet("编辑分组"); ui.form(p); LinearLayout c = ui.card(p.content); ui.heading(c, "分组名称"); EditText name = ui.field(c, group == null ? "例如：工作通知" : "分组名", group == null ? "" : group.optString("name"), 1, 30); TextView counter = ui.text(name.getText().length() + "/30", 12, Ui.MUTED, false); counter.setGravity(Gravity.END); ui.add(c, counter, 12); ui.counter(name, counter, 30); ui.note(c, "分组名不能为空，最多 30 个字符。");
        // The key is made once per editor, so repeated taps of save send the same idempotencyKey
        // instead of creating duplicate groups.
        String key = UUID.randomUUID().toString();
        if (group == null) ui.note(ui.card(p.content), "创建完成后，当前订阅会自动移入这个分组。");
        // The name is trimmed and checked again on tap. After a create with moveItem, the groupId
        // returned by the server is used to move the item.
        TextView save = activity.bottom(p, group == null ? "创建并移入" : "保存分组名", () -> { String n = name.getText().toString().trim(); if (n.isEmpty()) { activity.toast("请填写分组名称"); return; } activity.mutate(() -> activity.api.subscription(group == null ? "subscription.home.group.create" : "subscription.home.group.update", Json.obj("name", n, "groupId", group == null ? null : group.optString("groupId"), "idempotencyKey", key)), value -> { if (moveItem != null) moveToGroup(moveItem, value.optString("groupId")); else { activity.toast("已保存"); show(); } }); });
        activity.bindValidation(p, save, () -> !name.getText().toString().trim().isEmpty(), name);
        // Editing happens in a sheet: rebuild the layout compactly and add a delete button
        if (p.dialog != null) { c.removeView(name); p.content.removeAllViews(); p.content.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20)); name.setBackground(ui.background(0xfff2f2f7, 8)); name.setMinHeight(ui.dp(34)); ui.add(p.content, name, 18); LinearLayout bottom = (LinearLayout) save.getParent(); bottom.removeView(save); p.root.removeView(bottom); ui.add(p.content, save, 18); ui.add(p.content, ui.button("删除分组", false, () -> activity.confirm("删除分组", "分组内订阅将移回首页，订阅关系不受影响。", () -> activity.mutate(() -> activity.api.subscription("subscription.home.group.delete", Json.obj("groupId", group.optString("groupId"))), v -> show()))), 0); p.dialog.show(); p.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(350)); save.setMinHeight(ui.dp(62)); save.setBackground(ui.background(Ui.RED, 32)); View delete = p.content.getChildAt(p.content.getChildCount() - 1); delete.setMinimumHeight(ui.dp(60)); delete.setBackground(ui.background(0xfff8f8fa, 26)); }
    }
    /**
     * Indices: 0 edit, 1 pin toggle, 2 move to home, 3 move to hidden, 4 delete after
     * confirmation. op is set in each branch that reaches the final mutate, and isPinned is true
     * when the group has no pin order.
     */
    void groupMenu(JSONObject group) { activity.choices(group.optString("name"), new String[]{"编辑分组", "置顶 / 取消置顶", "移到首页", "移入隐藏消息", "删除分组"}, i -> { if (i == 0) { groupEditor(group, null); return; } JSONObject args = Json.obj("groupId", group.optString("groupId")); String op; if (i == 1) { op = "subscription.home.group.pin.update"; Json.put(args, "isPinned", group.isNull("homePinOrder") || !group.has("homePinOrder")); } else if (i == 4) { activity.confirm("删除分组", "分组内订阅将移回首页，订阅关系不受影响。", () -> activity.mutate(() -> activity.api.subscription("subscription.home.group.delete", args), v -> show())); return; } else { op = "subscription.home.group.move"; Json.put(args, "destination", i == 2 ? "home" : "hidden"); } activity.mutate(() -> activity.api.subscription(op, args), v -> show()); }); }
    /**
     * Loads pages of messages by cursor into one growing list and redraws the whole list after
     * each page. fetch is held in an array so the "load more" button can call it, and refresh
     * clears records and cursor before loading the first page.
     */
    void system(String source) {
        MainActivity.Page p = activity.screen("消息", false); p.root.setBackgroundColor(Ui.NAV); LinearLayout list = ui.column(); p.content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); List<JSONObject> records = new ArrayList<>(); String[] cursor = {null}; Runnable[] fetch = new Runnable[1]; fetch[0] = () -> activity.load(() -> activity.api.shared("WX_Message_List", Json.obj("source", source, "pageSize", 20, "cursor", cursor[0])), value -> { records.addAll(Json.items(value, "list")); cursor[0] = value.optString("nextCursor", null); list.removeAllViews(); list.setGravity(records.isEmpty() ? Gravity.CENTER : Gravity.TOP); if (records.isEmpty()) ui.empty(list, "暂无消息", ""); for (JSONObject message : records) rowLoading(ui.link(ui.card(list), message.optString("title"), message.optString("content"), "message", () -> messageDetail(message)), () -> messageDetail(message), 14); if (value.optBoolean("hasMore")) ui.add(list, ui.button("加载更多", false, fetch[0]), 12); }); p.refresh = () -> { records.clear(); cursor[0] = null; fetch[0].run(); }; p.refresh.run();
    }
    /**
     * && binds tighter than ||, so shopContent also needs a non-empty contentType; every case
     * needs a non-empty targetId.
     */
    static boolean canOpenMessage(JSONObject message) { String type = message.optString("type"); return !message.optString("targetId").isEmpty() && (Arrays.asList("moment", "reply", "like", "order").contains(type) || type.equals("shopContent") && !message.optString("contentType").isEmpty()); }
    /**
     * The key includes user id, item prefix and id, so clear times are kept per account and per
     * subscription on this device.
     */
    String clearKey(JSONObject item) { return "clear." + activity.sessions.user().optString("userId") + "." + Rules.prefix(item) + "." + Rules.id(item); }
    // Posts published at or before the locally stored clear time are treated as cleared
    boolean visible(JSONObject item, String date) { try { return Instant.parse(date).toEpochMilli() > activity.getPreferences(Context.MODE_PRIVATE).getLong(clearKey(item), 0); } catch (Exception error) { return true; } }
    /**
     * Stores the current time as the clear time; posts published at or before it then count as not
     * visible until a newer one arrives.
     */
    void clearMessages(JSONObject item) { activity.confirm("是否清空消息？", "仅清空当前设备显示的历史消息，订阅关系不受影响。", () -> { activity.getPreferences(Context.MODE_PRIVATE).edit().putLong(clearKey(item), System.currentTimeMillis()).apply(); if (activity.page.refresh != null) activity.page.refresh.run(); }); }
    /**
     * Falls back to _id when messageId is absent. Unread messages are marked read in the same
     * background task, before the link request, and the returned url is opened outside the app.
     */
    void messageDetail(JSONObject message) { if (!canOpenMessage(message)) { activity.alert("无法打开消息", "该消息没有可打开的小程序页面。"); return; } String id = message.optString("messageId", message.optString("_id")); activity.load(() -> { if (!"read".equals(message.optString("readStatus"))) activity.api.shared("WX_Message_MarkRead", Json.obj("messageIds", new JSONArray(Collections.singletonList(id)))); return activity.api.shared("WX_Message_List", Json.obj("routeAction", "App_Message_CreateLink", "messageId", id)); }, value -> activity.external(value.optString("url"))); }
}
