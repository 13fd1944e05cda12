/*
 * Runs the whole app in one activity that builds every screen in code as a Page and swaps it in as
 * the content view, or shows it in a bottom-sheet dialog. screen and sheet push the current Page
 * onto a history stack, and back pops it, remounts it and re-runs its refresh and validate hooks.
 * load and mutate run Work on a four-thread pool and post the outcome to the main thread, where it
 * is delivered only if the same Page is still current. Only one mutation runs at a time, and the
 * owning page's views stay disabled until it ends. The activity also routes image picking, image
 * saving, scan results and a launch link that waits until sign-in.
 */
package cn.welvavio.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONObject;

public class MainActivity extends Activity {
    Ui ui; SessionStore sessions; Api api;
    AuthScreens auth; HomeScreens home; SubscriptionScreens subscriptions; ProfileScreens profile;
    /**
     * Shared by request work and remote image downloads; onDestroy shuts it down.
     */
    final ExecutorService worker = Executors.newFixedThreadPool(4);
    /**
     * Posts worker results back to the main thread; onDestroy clears whatever is still queued.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pages underneath the current one. Only non-root screens push here, and root screens dispose
     * and clear it.
     */
    final Deque<Page> history = new ArrayDeque<>();
    /**
     * mutationRunning is the single app-wide lock for mutate. imageConsumer and pendingExport live
     * only between starting a picker and its result. resumed skips the first onResume. pendingLink
     * holds the launch URI until signedIn runs.
     */
    Page page; boolean mutationRunning; Consumer<String> scanConsumer; Consumer<byte[]> imageConsumer; boolean resumed; byte[] pendingExport; String pendingLink;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        ui = new Ui(this); sessions = new SessionStore(this); api = new Api(sessions);
        auth = new AuthScreens(this); home = new HomeScreens(this); subscriptions = new SubscriptionScreens(this); profile = new ProfileScreens(this);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Ui.BG); getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // The launch link is captured before choosing a screen, so a signed-out user keeps it
        // until signedIn resolves it.
        if (getIntent().getData() != null) pendingLink = getIntent().getData().toString();
        if (sessions.signedIn()) signedIn(); else auth.login();
    }

    /**
     * The link is cleared before resolveScan runs, so it is handled at most once. history is
     * cleared first, so home starts with an empty stack.
     */
    void signedIn() { history.clear(); home.show(); if (pendingLink != null) { String value = pendingLink; pendingLink = null; profile.resolveScan(value); } }

    /**
     * Builds and mounts immediately. sheet uses the private overload so it can restyle the page
     * before it is shown.
     */
    Page screen(String title, boolean root) { return screen(title, root, true); }

    private Page screen(String title, boolean root, boolean mount) {
        // A covered sheet's dialog is hidden, but its Page stays in history, and back shows it
        // again through mount.
        if (page != null && page.dialog != null) page.dialog.dismiss();
        if (!root && page != null) history.push(page);
        // A root screen runs dispose on the current page and on every stacked page, then empties
        // history. The current page is not pushed in this case.
        if (root) { if (page != null && page.dispose != null) page.dispose.run(); for (Page item : history) if (item.dispose != null) item.dispose.run(); history.clear(); }

        Page next = new Page(); next.title = title;
        next.root = ui.column(); next.root.setBackgroundColor(Ui.BG);
        next.header = ui.row(); next.header.setBackgroundColor(Ui.NAV); next.header.setPadding(ui.dp(12), 0, ui.dp(12), 0);
        if (!root) {
            FrameLayout back = new FrameLayout(this); ImageView icon = ui.symbol(R.drawable.nav_back, Ui.TEXT);
            back.addView(icon, new FrameLayout.LayoutParams(ui.dp(11), ui.dp(19), Gravity.START | Gravity.CENTER_VERTICAL));
            back.setContentDescription("返回"); back.setOnClickListener(v -> back());
            next.header.addView(back, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(48)));
        }
        // The title label also serves as the default loading indicator for load requests on this
        // page. The cast requires ui.text to return a LoadingTextView.
        next.loadingLabel = (LoadingTextView) ui.text(title, 17, Ui.TEXT, true); next.loadingLabel.indicatorSize = 13; next.loadingLabel.setGravity(Gravity.CENTER); next.header.addView(next.loadingLabel, new LinearLayout.LayoutParams(0, ui.dp(54), 1));
        next.action = ui.text("", 15, Ui.RED, true); next.action.setGravity(Gravity.CENTER); next.action.setMinWidth(ui.dp(48));
        next.header.addView(next.action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(48)));
        // With an empty title the header is still built, so action and loadingLabel exist, but it
        // is not attached.
        if (!title.isEmpty()) next.root.addView(next.header);

        next.scroll = new ScrollView(this); next.scroll.setFillViewport(true);
        next.content = ui.column(); ui.pad(next.content, 20); next.scroll.addView(next.content);
        next.root.addView(next.scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // A one-element array gives the lambda a mutable slot for the Y position at touch-down.
        float[] start = {0};
        next.scroll.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) start[0] = event.getY();
            // Pull-to-refresh fires on release only when the list is at the top and the finger
            // moved down more than ui.dp(100) since touch-down. Returning false leaves normal
            // scrolling intact.
            if (event.getAction() == MotionEvent.ACTION_UP && next.scroll.getScrollY() == 0 && event.getY() - start[0] > ui.dp(100) && next.refresh != null) next.refresh.run();
            return false;
        });
        // page is assigned before mounting, so code that runs during mount already sees the new
        // page.
        page = next; if (mount) mount(next); return next;
    }

    Page sheet(String title) {
        // Reuses screen as a non-root page, so the page it covers is pushed onto history and
        // closing the sheet with back returns to it. The header's contents are replaced with a
        // close control, the title and a spacer.
        Page next = screen(title, false, false); next.root.setTag("bottom-sheet"); GradientDrawable sheet = ui.background(Color.WHITE, 0); float radius = ui.dp(26); sheet.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0}); next.root.setBackground(sheet); next.root.setClipToOutline(true); next.header.setBackgroundColor(Color.WHITE); next.header.removeAllViews();
        // The drag handle is inserted at index 0, above the header.
        FrameLayout drag = new FrameLayout(this); View handle = new View(this); handle.setBackground(ui.background(0xffc7c7cc, 3)); drag.addView(handle, new FrameLayout.LayoutParams(ui.dp(36), ui.dp(5), Gravity.CENTER)); next.root.addView(drag, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(20)));
        TextView close = ui.text(title.equals("验证码登录") ? "取消" : "‹", title.equals("验证码登录") ? 16 : 28, 0xffff0b20, false);
        close.setGravity(Gravity.CENTER); close.setContentDescription("关闭" + title); close.setOnClickListener(v -> back()); next.header.addView(close, new LinearLayout.LayoutParams(ui.dp(52), ui.dp(44)));
        // The trailing spacer has the same 52 width as the close control, which keeps the title
        // centred.
        next.loadingLabel = (LoadingTextView) ui.text(title, 17, Color.BLACK, true); next.loadingLabel.indicatorSize = 13; next.loadingLabel.setGravity(Gravity.CENTER); next.header.addView(next.loadingLabel, new LinearLayout.LayoutParams(0, ui.dp(44), 1)); next.header.addView(new Space(this), new LinearLayout.LayoutParams(ui.dp(52), 1));
        next.content.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(20)); next.scroll.setFillViewport(false);
        float[] start = {0}; View.OnTouchListener dragToClose = (view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) start[0] = event.getRawY();
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Raw screen coordinates are compared because the handle does not move while the
                // finger drags. A downward move over ui.dp(60) closes the sheet unless a mutation
                // is running.
                if (event.getRawY() - start[0] > ui.dp(60) && !mutationRunning) back();
                // The listener consumes every event, so the click is reported here explicitly.
                view.performClick();
            }
            return true;
        };
        // 手势设置在把手容器上，手指贴着把手拖动时使用稳定的窗口坐标。
        drag.setContentDescription("向下滑动关闭" + title); drag.setOnTouchListener(dragToClose);
        // Back presses and outside touches cancel the dialog. They are routed through back so
        // history is popped, and they are ignored while a mutation runs.
        next.dialog = new Dialog(this) { @Override public void cancel() { if (!mutationRunning) back(); } };
        next.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        next.dialog.setContentView(next.root); next.dialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = next.dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.setDimAmount(0.28f);
        dialogWindow.setNavigationBarColor(Color.WHITE);
        new WindowInsetsControllerCompat(dialogWindow, next.root).setAppearanceLightNavigationBars(true);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogWindow.setWindowAnimations(R.style.LoginSheetAnimation);
        // Focusing the root, together with SOFT_INPUT_STATE_ALWAYS_HIDDEN, keeps the keyboard
        // closed when the sheet opens.
        next.root.setFocusableInTouchMode(true); next.root.requestFocus();
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(430));
        // The dialog window fits system windows, and the listener below still pads the root by the
        // bottom system-bar inset.
        WindowCompat.setDecorFitsSystemWindows(dialogWindow, true);
        ViewCompat.setOnApplyWindowInsetsListener(next.root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, 0, 0, bars.bottom);
            return insets;
        });
        // The dialog is not shown here. Calling mount on the returned Page shows it.
        return next;
    }

    /**
     * Dialog pages are only shown. Full pages replace the content view and take system-bar and
     * keyboard insets as padding.
     */
    void mount(Page next) {
        if (next.dialog != null) { next.dialog.show(); return; }
        setContentView(next.root);
        ViewCompat.setOnApplyWindowInsetsListener(next.root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            // When a tab bar exists, the root gets no bottom padding, and the tab bar absorbs the
            // inset on top of its base 7 padding from tabs.
            view.setPadding(bars.left, bars.top, bars.right, next.tabBar != null ? 0 : bars.bottom);
            if (next.tabBar != null) next.tabBar.setPadding(0, ui.dp(15), 0, ui.dp(7) + bars.bottom);
            return insets;
        });
        // Forces the listener to run now for the newly set root.
        next.root.requestApplyInsets();
    }

    void back() {
        // Navigation is refused while a mutation is in flight, so its result still finds its owner
        // page current.
        if (mutationRunning) { toast("正在提交，请稍候。"); return; }
        if (!history.isEmpty()) {
            // The popped page is remounted and refreshed, then validated so its button reflects
            // the current lock state.
            if (page.dispose != null) page.dispose.run(); if (page.dialog != null) page.dialog.dismiss(); page = history.pop(); mount(page); if (page.refresh != null) page.refresh.run(); if (page.validate != null) page.validate.run();
        } else {
            // With nothing to pop, a root screen is rebuilt for the current sign-in state.
            if (sessions.signedIn()) home.show(); else auth.login();
        }
    }

    /**
     * The system back action leaves the activity only at a root page while signed in.
     */
    @Override public void onBackPressed() { if (!history.isEmpty() || !sessions.signedIn()) back(); else super.onBackPressed(); }

    TextView bottom(Page p, String label, Runnable action) {
        LinearLayout box = ui.column();
        box.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(10));
        TextView button = ui.button(label, true, action);
        // Registering the button as submitLabel makes mutations on this page show their loading
        // state on it. The cast requires ui.button to return a LoadingTextView.
        p.submitLabel = (LoadingTextView) button;
        box.addView(button);
        p.root.addView(box);
        return button;
    }

    void bindValidation(Page p, TextView button, BooleanSupplier valid, EditText... fields) {
        // The button is enabled only when the predicate holds and no mutation is running. Storing
        // the check on the Page lets run and back re-apply it after requests and navigation.
        p.validate = () -> { boolean enabled = valid.getAsBoolean() && !mutationRunning; button.setEnabled(enabled); button.setBackground(ui.background(enabled ? Ui.ACCENT : 0xffb9babe, 16)); };
        for (EditText field : fields) field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { p.validate.run(); }
            @Override public void afterTextChanged(Editable e) {}
        });
        // Runs once so the button starts in the correct state before any typing.
        p.validate.run();
    }

    void tabs(Page p, int selectedIndex) {
        LinearLayout tabs = ui.row(); p.tabBar = tabs; tabs.setBackgroundColor(Color.WHITE); tabs.setPadding(0, ui.dp(15), 0, ui.dp(7));
        String[] names = {"首页", "我的"};
        for (int i = 0; i < 2; i++) {
            int index = i; TextView tab = ui.text(names[i], 18, i == selectedIndex ? 0xffff0b20 : Ui.MUTED, false);
            // The selected tab replaces the header title as the page's loading label.
            if (i == selectedIndex) p.loadingLabel = (LoadingTextView) tab;
            tab.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); tab.setGravity(Gravity.CENTER);
            tab.setContentDescription(names[i] + "标签"); tab.setOnClickListener(v -> { if (index == 0) home.show(); else profile.show(); });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ui.dp(34), 1));
        }
        // The base padding matches what mount's inset listener writes. Requesting insets again
        // lets that listener pad the new tab bar.
        p.root.addView(tabs); p.root.requestApplyInsets();
    }

    /**
     * Work may throw checked exceptions; run catches them and turns them into an alert.
     */
    interface Work<T> { T run() throws Exception; }
    <T> void load(Work<T> work, Consumer<T> onSuccess) { run(false, work, onSuccess); }
    <T> void mutate(Work<T> work, Consumer<T> onSuccess) { run(true, work, onSuccess); }

    // 由 withLoadingTarget 临时指定的加载标签。
    LoadingTextView requestLoadingTarget;
    /**
     * Paired with requestLoadingTarget; passed to beginLoading as its leading flag.
     */
    boolean requestLoadingLeading;

    /**
     * The override only reaches requests that run starts synchronously inside action, because
     * beginLoading reads these fields at call time. Restoring in finally keeps nested calls
     * correct.
     */
    void withLoadingTarget(TextView target, boolean leading, Runnable action) {
        LoadingTextView old = requestLoadingTarget;
        boolean oldLeading = requestLoadingLeading;
        requestLoadingTarget = (LoadingTextView) target;
        requestLoadingLeading = leading;
        try { action.run(); } finally {
            requestLoadingTarget = old;
            requestLoadingLeading = oldLeading;
        }
    }

    private LoadingTextView beginLoading(Page owner, boolean mutation) {
        owner.pendingRequests++;
        // By default, a mutation uses the page's submit button in leading mode, and anything else
        // uses the page's loading label.
        LoadingTextView target = mutation && owner.submitLabel != null ? owner.submitLabel : owner.loadingLabel;
        boolean leading = mutation && owner.submitLabel != null;
        // 指定的加载标签必须属于本次请求所在页面的视图树。
        if (requestLoadingTarget != null && (mutation || !requestLoadingLeading) && belongsTo(requestLoadingTarget, owner.root)) {
            target = requestLoadingTarget;
            leading = requestLoadingLeading;
        }
        if (target != null) target.beginLoading(leading);
        return target;
    }

    private boolean belongsTo(View view, View root) {
        View current = view;
        while (current != root && current.getParent() instanceof View) current = (View) current.getParent();
        return current == root;
    }

    private void endLoading(Page owner, LoadingTextView target) {
        // pendingRequests is only adjusted here and in beginLoading.
        owner.pendingRequests--;
        if (target != null) target.endLoading();
    }
    private <T> void run(boolean mutation, Work<T> work, Consumer<T> onSuccess) {
        // A second mutation is dropped silently while one is running.
        if (mutation && mutationRunning) return;
        // The owner page and user are captured now, so late results can be matched against them.
        Page owner = page; String userId = sessions.user().optString("userId", "");
        if (mutation) { mutationRunning = true; enable(owner.root, false); }
        LoadingTextView target = beginLoading(owner, mutation);
        worker.execute(() -> {
            try {
                T result = work.run();
                handler.post(() -> {
                    // Loading state and the mutation lock are released before the staleness check,
                    // so they are cleared even when the result is discarded.
                    endLoading(owner, target);
                    if (mutation) { mutationRunning = false; enable(owner.root, true); }
                    // A success is dropped if the activity is ending, the user navigated away, or
                    // a different user is now signed in.
                    if (isFinishing() || isDestroyed() || page != owner || !sessions.user().optString("userId", "").equals(userId)) return;
                    onSuccess.accept(result); if (page != null && page.validate != null) page.validate.run();
                });
            } catch (Exception e) {
                handler.post(() -> {
                    endLoading(owner, target);
                    if (mutation) { mutationRunning = false; enable(owner.root, true); }
                    // Failures skip the user check, so an AUTH_REQUIRED response still signs the
                    // session out below.
                    if (isFinishing() || isDestroyed() || page != owner) return;
                    if (e instanceof Api.Failure && ((Api.Failure) e).code.equals("AUTH_REQUIRED")) { sessions.clear(); auth.login(); }
                    if (page != null && page.validate != null) page.validate.run();
                    alert("操作未完成", friendly(e));
                });
            }
        });
    }

    /**
     * Enables or disables the view and every descendant, so a running mutation blocks the whole
     * page.
     */
    void enable(View view, boolean on) {
        view.setEnabled(on);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) enable(group.getChildAt(i), on);
        }
    }

    String friendly(Exception e) {
        // Checked before the general IOException test, because a timeout is itself an IOException.
        if (e instanceof SocketTimeoutException) return "网络连接超时，请检查网络后重试。";
        // Api.Failure is excluded so its own message reaches the user.
        if (e instanceof IOException && !(e instanceof Api.Failure)) return "暂时无法连接服务，请检查网络后重试。";
        return e.getMessage() == null ? "操作失败，请重试。" : e.getMessage();
    }

    void alert(String title, String message) { new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("知道了", null).show(); }
    void confirm(String title, String message, Runnable action) {
        // The override is captured now because it is already restored by the time the user taps
        // the button. It is applied again around action at that point.
        LoadingTextView target = requestLoadingTarget;
        boolean leading = requestLoadingLeading;
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, w) -> {
                    if (target == null) action.run();
                    else withLoadingTarget(target, leading, action);
                }).show();
    }
    void choices(String title, String[] values, Consumer<Integer> action) { new AlertDialog.Builder(this).setTitle(title).setItems(values, (d, i) -> action.accept(i)).setNegativeButton("取消", null).show(); }
    void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }

    /**
     * Only https URIs are opened. Any other scheme, or a failure to start the viewer, ends in the
     * same alert.
     */
    void external(String value) {
        try {
            Uri uri = Uri.parse(value);
            if (!"https".equals(uri.getScheme())) throw new Exception();
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) { alert("无法打开", "请先配置有效的 HTTPS 地址，或安装支持的浏览器。"); }
    }

    void share(String value) { startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, value), "分享")); }

    void floatingMenu(View anchor, String[] labels, IntConsumer action) {
        LinearLayout box = ui.row(); box.setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6)); box.setBackground(ui.background(Color.WHITE, 16));
        // The width is 76 per item plus 12 for the 6+6 box padding; three labels give 240.
        PopupWindow popup = new PopupWindow(box, ui.dp(labels.length * 76 + 12), ui.dp(80), true);
        popup.setBackgroundDrawable(ui.background(Color.WHITE, 16)); popup.setElevation(ui.dp(16)); popup.setOutsideTouchable(true);
        for (int i = 0; i < labels.length; i++) {
            int index = i; LinearLayout item = ui.column(); item.setGravity(Gravity.CENTER);
            // Icons are chosen from the label text, and any unmatched label gets menu_clear.
            String label = labels[i]; int icon = label.contains("置顶") ? R.drawable.menu_pin : label.equals("隐藏") ? R.drawable.menu_hide : label.equals("分组") ? R.drawable.menu_folder : label.equals("移到首页") ? R.drawable.menu_home : R.drawable.menu_clear;
            item.addView(ui.symbol(icon, Ui.TEXT), new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22))); TextView text = ui.text(labels[i], 14, Ui.TEXT, false); text.setPadding(0, ui.dp(8), 0, 0); item.addView(text);
            item.setOnClickListener(v -> { popup.dismiss(); action.accept(index); }); box.addView(item, new LinearLayout.LayoutParams(ui.dp(76), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        int[] p = new int[2]; anchor.getLocationOnScreen(p);
        // Centres the menu horizontally on screen and places it ui.dp(8) below the anchor's bottom
        // edge.
        int x = (getResources().getDisplayMetrics().widthPixels - ui.dp(labels.length * 76 + 12)) / 2;
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, p[1] + anchor.getHeight() + ui.dp(8));
    }

    void copy(String value) { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("火群", value)); toast("已复制"); }

    JSONObject params(JSONObject item, Object... changes) {
        // The id goes under groupId or recordId depending on Rules.group. Each key from changes is
        // then copied over it, so a change with the same key replaces the id entry.
        JSONObject result = Json.obj(Rules.group(item) ? "groupId" : "recordId", Rules.id(item)); JSONObject more = Json.obj(changes); Iterator<String> keys = more.keys();
        while (keys.hasNext()) { String key = keys.next(); Json.put(result, key, more.opt(key)); }
        return result;
    }

    void avatar(LinearLayout row, String url, int size) { avatar(row, url, size, R.drawable.avatar_person); }

    void avatar(LinearLayout row, String url, int size, int iconValue) {
        // A tinted icon on a solid background is drawn as the fallback, inset by 0.29 of the size
        // on each side, so it spans about 42% of the width. remote may later replace it.
        ImageView image = new ImageView(this); Bitmap fallback = Bitmap.createBitmap(ui.dp(size), ui.dp(size), Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(fallback); canvas.drawColor(0xfffcebea); Drawable icon = getDrawable(iconValue).mutate(); icon.setTint(Ui.RED); int inset = ui.dp(size * .29f); icon.setBounds(inset, inset, ui.dp(size) - inset, ui.dp(size) - inset); icon.draw(canvas); image.setImageBitmap(fallback); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(ui.background(0xfffcebea, size / 4)); image.setClipToOutline(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(size), ui.dp(size)); lp.setMarginEnd(ui.dp(14)); row.addView(image, lp); remote(image, url);
    }

    void remote(ImageView target, String url) {
        // Anything other than an https URL leaves the fallback in place.
        if (!url.startsWith("https://")) return;
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection(); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
                // The bitmap is decoded on the worker and set on the main thread. Any error is
                // ignored, and the existing image stays.
                try (InputStream input = connection.getInputStream()) { Bitmap bitmap = BitmapFactory.decodeStream(input); handler.post(() -> { if (bitmap != null && !isDestroyed()) target.setImageBitmap(bitmap); }); }
            } catch (Exception ignored) {} finally { try { if (connection != null) connection.disconnect(); } catch (Exception ignored) {} }
        });
    }
    /**
     * The consumer is kept until onActivityResult receives request code 40.
     */
    void pickImage(Consumer<byte[]> consumer) {
        imageConsumer = consumer;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 40);
    }

    byte[] readImage(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
        if (bounds.outWidth <= 0) throw new Exception("无法读取图片。");
        // The first pass reads only the dimensions to pick a power-free integer subsample. For
        // example, 4000×3000 gives 4000/1600 = 2, and 1200×900 gives 0, which is raised to 1.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1600);
        Bitmap bitmap; try (InputStream input = getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(input, null, options); }
        if (bitmap == null) throw new Exception("无法读取图片。");
        ByteArrayOutputStream output = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output); bitmap.recycle();
        // The JPEG at quality 82 must stay within 4 MiB (4,194,304 bytes).
        if (output.size() > 4 * 1024 * 1024) throw new Exception("图片过大，请选择较小的图片。");
        return output.toByteArray();
    }

    void saveImage(ImageView image) {
        if (!(image.getDrawable() instanceof BitmapDrawable)) { alert("暂时无法保存", "图片仍在加载，请稍后重试。"); return; }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        ByteArrayOutputStream converted = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, converted); byte[] bytes = converted.toByteArray();
        // Below Q, the user chooses a file, and the bytes wait in pendingExport until request code
        // 42 returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { pendingExport = bytes; startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png").putExtra(Intent.EXTRA_TITLE, "火群图片.png"), 42); return; }
        mutate(() -> {
            // The entry is inserted as pending and marked finished only after the bytes are
            // written.
            ContentValues values = new ContentValues(); values.put(MediaStore.Images.Media.DISPLAY_NAME, "火群-" + System.currentTimeMillis() + ".png"); values.put(MediaStore.Images.Media.MIME_TYPE, "image/png"); values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/火群"); values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri record = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); if (record == null) throw new IOException("无法保存到相册。");
            try { try (OutputStream output = getContentResolver().openOutputStream(record)) { if (output == null) throw new IOException("无法保存到相册。"); output.write(bytes); } values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0); getContentResolver().update(record, values, null, null); return true; }
            catch (Exception e) { getContentResolver().delete(record, null, null); throw e; }
        }, ok -> toast("已保存到系统相册"));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results without data are ignored, and any stored consumer or bytes
        // stay in place.
        if (resultCode != RESULT_OK || data == null) return;
        // The consumer is cleared before loading, so one result feeds it once. Decoding runs off
        // the main thread through load.
        if (requestCode == 40 && imageConsumer != null) { Consumer<byte[]> consumer = imageConsumer; imageConsumer = null; load(() -> readImage(data.getData()), consumer); }
        // Scan results arrive as the "result" string extra.
        if (requestCode == 41) profile.resolveScan(data.getStringExtra("result"));
        if (requestCode == 42 && pendingExport != null) { byte[] bytes = pendingExport; pendingExport = null; Uri target = data.getData(); mutate(() -> { try (OutputStream output = getContentResolver().openOutputStream(target)) { if (output == null) throw new IOException("无法保存图片。"); output.write(bytes); } return true; }, ok -> toast("已保存图片")); }
    }

    /**
     * The first resume is skipped because onCreate already built the page. Later resumes refresh
     * after 700 ms, checking again that the page is unchanged and no mutation started.
     */
    @Override protected void onResume() { super.onResume(); if (resumed && page != null && page.refresh != null && !mutationRunning) { Page current = page; handler.postDelayed(() -> { if (page == current && !isFinishing() && !mutationRunning) current.refresh.run(); }, 700); } resumed = true; }
    /**
     * Dismisses any open sheet, interrupts worker tasks and drops posted callbacks, so no result
     * touches views after destruction.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (page != null && page.dialog != null) page.dialog.dismiss(); worker.shutdownNow(); handler.removeCallbacksAndMessages(null); }

    /**
     * Holds one screen's views and hooks. refresh runs on pull-down, on return via back and on
     * resume. validate runs after requests and back. dispose runs when the page is popped or a
     * root screen resets history. dialog is set only for sheets.
     */
    static final class Page {
        String title; LinearLayout root, header, content, tabBar; LoadingTextView loadingLabel, submitLabel; ScrollView scroll; TextView action; Runnable refresh, validate, dispose; Dialog dialog;
        int pendingRequests;
    }
}
