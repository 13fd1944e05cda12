/*
 * Starts MainActivity under Robolectric against a stub server and drives it through the labels a
 * user sees. Before each test, host installs the device key store, starts the stub server and sets
 * the one-click answer before launch builds the activity. The interaction helpers walk the current
 * page's view tree to find views by exact text or content description, tap, type or long-press
 * them, and then drain the main looper. waitFor keeps draining the looper so results posted from
 * worker threads land, and after 15 seconds it fails with the page title, the last toast and the
 * alert message. Data is arranged by calling activity.api directly.
 */
package cn.welvavio.subscription;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import carrier.auth.OneClickLogin;
import stub.DeviceKeyStore;
import stub.StubServer;

/** Runs the app as Android starts it (MainActivity under Robolectric) against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    /**
     * Shared across tests, it makes phone numbers, idempotency keys and picker Uris differ from
     * run to run.
     */
    static final Random RANDOM = new Random();
    StubServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void host() {
        DeviceKeyStore.install();
        server = StubServer.start();
        // Sets the one-click answer to null before every test, so each test starts from the same
        // value.
        OneClickLogin.answerWith(null);
    }

    MainActivity launch() { return launch(new Intent(Intent.ACTION_MAIN)); }

    MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, and idling then runs what
        // those steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * 139 followed by eight zero-padded digits, e.g. nextInt returning 42 gives 13900000042; the
     * result is always 11 digits, so it passes the SMS sheet's pattern.
     */
    static String newPhone() { return "139" + String.format("%08d", RANDOM.nextInt(100_000_000)); }

    /** Signs in through the SMS sheet as a user would and waits for the home list. */
    void signIn(String phone) throws Exception {
        // Launches only when no activity exists yet, so a test may first launch with its own
        // intent.
        if (activity == null) launch();
        enterSmsCode(phone);
        waitFor("home", () -> activity.page != null && "首页".equals(activity.page.title) && activity.page.pendingRequests == 0);
    }

    /** Consents, asks for a code in the SMS sheet and signs in with it. */
    void enterSmsCode(String phone) {
        // Ticks consent only when it is off, because a tap toggles it.
        if (!activity.auth.consent) click("同意用户协议和隐私政策");
        click("验证码登录");
        type("请输入手机号", phone);
        click("获取验证码");
        // Waits until the stub outbox holds a code for this number and the send request is no
        // longer running.
        waitFor("SMS code", () -> smsCode(phone) != null && !activity.mutationRunning);
        type("请输入验证码", smsCode(phone));
        click("登录");
    }

    /** A subscription the signed-in user owns, made through the app's own API client (test arrangement). */
    JSONObject create(String name, String... categories) throws Exception {
        // Skips the screens and uses a fresh idempotency key and a one-colour 8 by 8 PNG as the
        // avatar.
        return activity.api.subscription("subscription.create", Json.obj("name", name, "description", name + "的介绍。",
                "categories", new JSONArray(Arrays.asList(categories)), "isPrivate", false, "isPaid", false, "monthlyPriceCents", 0,
                "annualPriceCents", 0, "idempotencyKey", "k-" + newPhone(), "avatarContentType", "image/jpeg",
                "avatarBase64", Base64.encodeToString(picture(8, 8, 0xff00aa00), Base64.NO_WRAP)));
    }

    /** The last code the stub server's SMS outbox holds for this number. */
    static String smsCode(String phone) {
        try {
            String code = null;
            // Each outbox line is the phone, a space and the code; the last matching line wins, so
            // the newest code is returned. A missing or unreadable file gives null, which waitFor
            // treats as not yet.
            for (String line : Files.readAllLines(Paths.get("target/stub-sms.txt"), StandardCharsets.UTF_8)) if (line.startsWith(phone + " ")) code = line.substring(phone.length() + 1);
            return code;
        } catch (Exception e) { return null; }
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the main looper run what the worker threads post back until the condition holds. */
    void waitFor(String what, BooleanSupplier condition) {
        // Fifteen seconds of wall time; each round drains the looper, checks the condition and
        // then sleeps 10 ms so worker threads can run.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // On timeout the error names the current page title, the latest toast and the message of
        // any showing alert, so the point where the flow stopped is visible.
        Dialog dialog = ShadowDialog.getLatestDialog();
        throw new AssertionError("timed out waiting for " + what + " on " + (activity == null ? null : activity.page.title) + ", toast " + toast()
                + ", dialog " + (dialog instanceof AlertDialog && dialog.isShowing() ? alertMessage() : null));
    }

    /** Waits until the current page has no request in flight. */
    void settle() { waitFor("requests", () -> activity.page.pendingRequests == 0 && !activity.mutationRunning); }

    List<View> views() {
        List<View> found = new ArrayList<>();
        collect(activity.page.root, found);
        return found;
    }

    /**
     * Depth-first with the parent before its children, so matches and rows come out in view-tree
     * order.
     */
    static void collect(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }

    List<View> matches(String label) {
        List<View> found = new ArrayList<>();
        for (View view : views()) {
            // EditTexts are left out of the text match so typed input is never taken for a label,
            // but any view can still match on its content description.
            if (view instanceof TextView && !(view instanceof EditText) && label.equals(((TextView) view).getText().toString())) found.add(view);
            else if (label.equals(String.valueOf(view.getContentDescription()))) found.add(view);
        }
        return found;
    }

    /** The view on the current page whose text or content description is exactly this. */
    View find(String label) {
        List<View> found = matches(label);
        return found.isEmpty() ? null : found.get(0);
    }

    boolean shows(String label) { return find(label) != null; }

    boolean showsText(String part) {
        for (View view : views()) if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return true;
        return false;
    }

    /** Taps the first labelled view that takes a tap, itself or through an ancestor. */
    void click(String label) {
        for (View view : matches(label)) {
            while (!view.hasOnClickListeners() && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            if (view.hasOnClickListeners() || view.isClickable()) { view.performClick(); idle(); return; }
        }
        throw new AssertionError("nothing to tap labelled " + label);
    }

    void longClick(String label) {
        View view = find(label);
        assertTrue("no view labelled " + label, view != null);
        // Selectable text is long-clickable itself; the menu belongs to the row or card around it.
        while ((view instanceof TextView || !view.isLongClickable()) && view.getParent() instanceof View) view = (View) view.getParent();
        // If no ancestor qualifies, the long click lands on the topmost view reached.
        view.performLongClick();
        idle();
    }

    EditText field(String hint) {
        // Fields are found by their hint, the label an EditText carries on these screens.
        for (View view : views()) if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        throw new AssertionError("no field " + hint);
    }

    /**
     * setText fires any text watchers, such as validation bindings, and idle lets the updates they
     * post run.
     */
    void type(String hint, String value) { field(hint).setText(value); idle(); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The latest dialog when it is an alert (sheets are dialogs too). */
    static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    static String alertMessage() { return String.valueOf(shadowOf(alert()).getMessage()); }

    /** Picks an item of the latest choices dialog. */
    void choose(String item) {
        AlertDialog dialog = alert();
        CharSequence[] items = shadowOf(dialog).getItems();
        // Items match on exact text, and clickOnItem fires the dialog's item listener as a real
        // tap would.
        for (int i = 0; i < items.length; i++) if (item.equals(items[i].toString())) { shadowOf(dialog).clickOnItem(i); idle(); return; }
        throw new AssertionError("no choice " + item);
    }

    /** Long-presses a home row and taps an item of the floating menu it opens. */
    void menu(String row, String item) {
        longClick(row);
        // The floating menu is a PopupWindow outside the activity's page tree, so it is fetched
        // from the application shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        List<View> items = new ArrayList<>();
        collect(popup.getContentView(), items);
        // The click goes to the text's parent, the item container that holds the listener.
        for (View view : items) if (view instanceof TextView && item.equals(((TextView) view).getText().toString())) { ((View) view.getParent()).performClick(); idle(); return; }
        throw new AssertionError("no menu item " + item);
    }

    /** Answers the document picker the app opened, as Android would, with a content Uri of this image. */
    void pick(byte[] image) { pick(activity, image); }

    void pick(Activity host, byte[] image) {
        // Takes the next intent started for a result and requires it to be an open-document
        // request.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertTrue("no picker was opened", request != null && Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction()));
        // A fresh Uri for each pick keeps the registered streams from colliding.
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + RANDOM.nextInt(1_000_000));
        // The shadow resolver answers reads of that Uri with the given bytes, and receiveResult
        // then delivers the Uri with RESULT_OK, as a real picker return would.
        shadowOf(host.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image));
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** A real PNG picture of one colour. */
    static byte[] picture(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return png(bitmap);
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns the text of the first item of the current primary clip.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Lets the main looper's clock run on, for delayed work such as a debounce. */
    void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Subscribes the signed-in user through the app's own API client (test arrangement). */
    void subscribe(String operation, Object... params) throws Exception {
        activity.api.subscription(operation, Json.obj(params));
    }

    /** The titles of the home rows, top to bottom. */
    List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Home rows are found by the home-list-row tag, and a row's title is the first TextView
        // inside it, in tree order, whose parent is a LinearLayout.
        for (View view : views()) if ("home-list-row".equals(view.getTag())) {
            List<View> inside = new ArrayList<>();
            collect(view, inside);
            for (View text : inside) if (text instanceof TextView && text.getParent() instanceof android.widget.LinearLayout) { titles.add(((TextView) text).getText().toString()); break; }
        }
        return titles;
    }

    /**
     * Taps the positive button of the latest alert, then drains the looper so its action runs.
     */
    void confirm() { alert().getButton(Dialog.BUTTON_POSITIVE).performClick(); idle(); }
}
