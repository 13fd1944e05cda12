/*
 * Tests the QR scanner launched from the profile tab. Robolectric does not start the scanner
 * itself, so openScanner builds it from the recorded for-result intent, grants the camera and
 * creates its surface by hand. returnResult waits for the scanner to finish and passes its result
 * code and intent back to the main activity. QR codes are produced with ZXing, both as a raw
 * luminance preview frame and as PNG images for the gallery path. Links belonging to the app open
 * the subscription detail, and others bring up an explanation.
 */
package cn.welvavio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ScanTest extends AppDriver {
    String weatherLink() throws Exception {
        // The record's qrPayload is the link the scanner must recognise.
        return activity.api.subscription("subscription.detail", Json.obj("recordId", "r-weather")).getString("qrPayload");
    }

    static BitMatrix qr(String text, int width, int height) throws Exception { return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height); }

    static byte[] qrPicture(String text) throws Exception {
        BitMatrix matrix = qr(text, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Each ZXing module becomes one black or white pixel of the 400×400 bitmap.
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        return png(bitmap);
    }

    /** Opens the scanner from the profile tab, as the 扫一扫 tile does, with the camera allowed. */
    ScannerActivity openScanner() {
        click("我的标签");
        click("扫一扫");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), request.intent.getComponent().getClassName());
        // The permission is granted before the activity is built so the camera preview can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, request.intent).setup().get();
        // No real surface exists under Robolectric, so the surface callback is invoked directly to
        // open the camera.
        scanner.surfaceCreated(scanner.surface.getHolder());
        return scanner;
    }

    /** Hands the scanner's result back to the app, as Android does when it finishes. */
    void returnResult(ScannerActivity scanner) {
        waitFor("scan result", scanner::isFinishing);
        // Robolectric does not forward results between activities, so the scanner's result is
        // handed over by hand.
        shadowOf(activity).receiveResult(new Intent(activity, ScannerActivity.class), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        settle();
    }

    @Test public void cameraFrameWithASubscriptionQrOpensIt() throws Exception {
        signIn(newPhone());
        String link = weatherLink();
        ScannerActivity scanner = openScanner();
        assertTrue("the preview runs", scanner.camera != null);
        Camera.Size size = scanner.camera.getParameters().getPreviewSize();
        BitMatrix matrix = qr(link, size.width, size.height);
        // The buffer has the 4:2:0 size of width×height×3/2. Only the luma plane is filled, 0 for
        // dark modules and 255 for light ones, and the chroma bytes stay 0.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        shadowOf(scanner.camera).invokePreviewCallback(frame);
        returnResult(scanner);
        assertEquals("订阅详情", activity.page.title);
        assertTrue(shows("城市天气早晚报"));
    }

    @Test public void galleryImagesAreDecodedOrExplained() throws Exception {
        signIn(newPhone());
        String link = weatherLink();
        ScannerActivity scanner = openScanner();
        clickIn(scanner, "▧  从相册选择");
        pick(scanner, picture(200, 200, Color.WHITE));
        waitFor("no-QR message", () -> alert() != null && alert().isShowing());
        // A plain white picture has no QR, so the scanner stays open and explains why.
        assertEquals("未识别到二维码，请选择清晰完整的二维码图片。", alertMessage());
        clickIn(scanner, "▧  从相册选择");
        pick(scanner, qrPicture("https://example.com/not-ours"));
        returnResult(scanner);
        // A QR from elsewhere is returned to the app, which shows the unsupported-code title.
        assertEquals("暂不支持此二维码", String.valueOf(shadowOf(alert()).getTitle()));
        // The scanner finished with the previous result, so a new one is opened.
        scanner = openScanner();
        clickIn(scanner, "▧  从相册选择");
        pick(scanner, qrPicture(link));
        returnResult(scanner);
        assertEquals("订阅详情", activity.page.title);
    }

    void clickIn(Activity host, String label) {
        java.util.List<android.view.View> all = new java.util.ArrayList<>();
        // The search covers the host activity's own decor view tree, because the scanner is a
        // separate window.
        collect(host.getWindow().getDecorView(), all);
        for (android.view.View view : all) if (view instanceof android.widget.TextView && label.equals(((android.widget.TextView) view).getText().toString())) { view.performClick(); return; }
        throw new AssertionError("no " + label);
    }

    @Test public void launchLinkOpensItsSubscriptionAfterSignIn() throws Exception {
        signIn(newPhone());
        String link = weatherLink();
        // The session is cleared and the activity closed so the link arrives while signed out.
        activity.sessions.clear();
        activity.finish();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertTrue(shows("验证码登录"));
        enterSmsCode(newPhone());
        // The test waits for both the detail title and no outstanding requests, because the detail
        // loads after sign-in.
        waitFor("subscription detail", () -> "订阅详情".equals(activity.page.title) && activity.page.pendingRequests == 0);
        assertEquals("订阅详情", activity.page.title);
        assertTrue(shows("城市天气早晚报"));
        activity.finish();
        // Once signed in, the same link opens the detail straight away.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        settle();
        assertEquals("订阅详情", activity.page.title);
    }
}
