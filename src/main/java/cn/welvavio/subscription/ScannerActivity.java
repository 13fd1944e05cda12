/*
 * Lets the user scan a QR code with the camera or pick an image, and hands the decoded text back
 * to the caller as the "result" extra with RESULT_OK. onCreate builds the layout in code and asks
 * for camera permission. start opens the camera once the surface exists and permission is granted,
 * and onPreviewFrame passes throttled frame copies to a background thread. The gallery path
 * decodes a picked document on another thread through decodeImage, and both paths share decode.
 * The fields done, reading and camera are changed on the UI thread: done ends everything after the
 * first result, and reading keeps a single decode in flight.
 */
package cn.welvavio.subscription;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    SurfaceView surface;
    Camera camera;
    /**
     * Set once a code has been returned; after that, start and onPreviewFrame do nothing.
     */
    boolean done;
    /**
     * True while a preview or gallery decode thread runs; it is cleared on the UI thread when that
     * thread ends.
     */
    boolean reading;
    /**
     * Wall-clock time of the last frame handed to a decoder, used for the 400 ms throttle.
     */
    long last;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.BLACK);
        Ui ui = new Ui(this);

        FrameLayout nav = new FrameLayout(this);
        nav.setBackgroundColor(Ui.NAV);
        TextView title = ui.text("扫一扫", 17, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        nav.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(54), Gravity.BOTTOM));
        FrameLayout back = new FrameLayout(this);
        back.addView(ui.symbol(R.drawable.nav_back, Ui.TEXT), new FrameLayout.LayoutParams(ui.dp(11), ui.dp(19), Gravity.CENTER));
        back.setContentDescription("返回");
        back.setOnClickListener(view -> finish());
        nav.addView(back, new FrameLayout.LayoutParams(ui.dp(44), ui.dp(54), Gravity.BOTTOM | Gravity.START));
        page.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(54)));

        FrameLayout finder = new FrameLayout(this);
        surface = new SurfaceView(this);
        finder.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Dashed viewfinder frame drawn over the camera preview.
        finder.addView(new View(this) {
            final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // The frame is a 250 dp square centred in the view and raised by 26 dp, so its
                // bottom edge sits 99 dp below the centre.
                float size = 250 * getResources().getDisplayMetrics().density;
                float x = (getWidth() - size) / 2;
                float y = (getHeight() - size) / 2 - ui.dp(26);
                line.setColor(Color.WHITE);
                line.setStyle(Paint.Style.STROKE);
                line.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
                line.setPathEffect(new DashPathEffect(new float[]{20, 12}, 0));
                canvas.drawRoundRect(x, y, x + size, y + size, 24, 24, line);
            }
        }, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView hint = ui.text("将二维码放入框内", 17, Color.WHITE, true);
        hint.setGravity(Gravity.CENTER);
        finder.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(40), Gravity.CENTER));
        // The 40 dp hint, centred and moved 138 dp down, has its top 118 dp below the centre, just
        // under the frame's bottom edge at 99 dp.
        hint.setTranslationY(ui.dp(138));
        TextView gallery = ui.text("▧  从相册选择", 17, Color.WHITE, true);
        gallery.setGravity(Gravity.CENTER);
        GradientDrawable border = ui.background(Color.TRANSPARENT, 24);
        border.setStroke(ui.dp(1), Ui.MUTED);
        gallery.setBackground(border);
        FrameLayout.LayoutParams galleryParams = new FrameLayout.LayoutParams(ui.dp(162), ui.dp(48), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        galleryParams.bottomMargin = ui.dp(28);
        finder.addView(gallery, galleryParams);
        gallery.setOnClickListener(view -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // Request code 2 is the only one onActivityResult handles.
            startActivityForResult(pick, 2);
        });
        page.addView(finder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);

        // Content draws behind the system bars. The listener below pads the sides and bottom and
        // grows the nav bar by the top inset, e.g. a 24 px status bar gives a nav of 54 dp plus 24
        // px, with the title kept in its bottom 54 dp.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), page);
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(false);
        ViewCompat.setOnApplyWindowInsetsListener(page, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, 0, bars.right, bars.bottom);
            int targetHeight = ui.dp(54) + bars.top;
            ViewGroup.LayoutParams params = nav.getLayoutParams();
            if (params.height != targetHeight) {
                params.height = targetHeight;
                nav.requestLayout();
            }
            return insets;
        });
        // Requests insets now so the padding applies on the first layout.
        page.requestApplyInsets();

        surface.getHolder().addCallback(this);
        // Without permission, start waits for onRequestPermissionsResult; surfaceCreated may still
        // call start, but the guards make it return early until access is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    void start() {
        // Every caller goes through these guards, so calling start from surfaceCreated, onResume
        // and the permission result in any order opens at most one camera, and never before the
        // surface is valid.
        if (done || camera != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || !surface.getHolder().getSurface().isValid()) {
            return;
        }
        try {
            camera = Camera.open();
            Camera.Parameters settings = camera.getParameters();
            if (settings.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                settings.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(settings);
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surface.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception exception) {
            release();
            new AlertDialog.Builder(this).setMessage("相机不可用，可从相册选择二维码。").setPositiveButton("知道了", (dialog, which) -> {
            }).show();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Only the first result is examined, matching the single permission requested with code 1.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            new AlertDialog.Builder(this).setMessage("需要相机权限才能扫描；也可返回并从相册选择。")
                    .setPositiveButton("知道了", (dialog, which) -> {
                    }).show();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera source) {
        // Decode at most one frame at a time, throttled to one every 400 ms.
        if (done || reading || System.currentTimeMillis() - last < 400) {
            return;
        }
        last = System.currentTimeMillis();
        reading = true;
        Camera.Size size = source.getParameters().getPreviewSize();
        // The decode thread works on its own copy of the frame.
        byte[] frame = data.clone();
        new Thread(() -> {
            String result = null;
            try {
                // Decodes the whole preview frame, not just the viewfinder square, reading the
                // width*height brightness bytes that open a frame in the camera's default NV21
                // layout.
                LuminanceSource luminance = new PlanarYUVLuminanceSource(frame, size.width, size.height,
                        0, 0, size.width, size.height, false);
                result = decode(luminance);
            } catch (Exception ignored) {
            }
            String value = result;
            runOnUiThread(() -> {
                // done is checked again because the gallery path may have finished while this
                // thread ran.
                reading = false;
                if (value != null && !done) {
                    done = true;
                    release();
                    setResult(RESULT_OK, new Intent().putExtra("result", value));
                    finish();
                }
            });
        }, "qr-decode").start();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 2) return;
        // reading is cleared on return from the picker, then set again for the gallery decode,
        // which stops onPreviewFrame from starting new decodes until this one ends.
        reading = false;
        if (result != RESULT_OK || data == null) return;
        reading = true;
        new Thread(() -> {
            try {
                byte[] bytes;
                try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                    bytes = Api.readBytes(input);
                }
                String raw = decodeImage(bytes);
                runOnUiThread(() -> {
                    done = true;
                    release();
                    // The decoded text goes back unchanged; this activity does not interpret it.
                    setResult(RESULT_OK, new Intent().putExtra("result", raw));
                    finish();
                });
            } catch (Exception exception) {
                // A failure in reading the file or in decoding clears reading, so preview scanning
                // resumes, and shows one message.
                runOnUiThread(() -> {
                    reading = false;
                    new AlertDialog.Builder(this).setMessage("未识别到二维码，请选择清晰完整的二维码图片。")
                            .setPositiveButton("知道了", null).show();
                });
            }
        }, "qr-gallery").start();
    }

    static String decodeImage(byte[] bytes) throws Exception {
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        // This first pass reads only the image size and allocates no pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
        // Downsample so the longer side stays around 2048 px.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Integer division: a 5000x3000 image gives 5000/2048 = 2 and decodes at about 2500x1500,
        // while anything under 4096 px on its longer side stays at full size.
        options.inSampleSize = Math.max(1, Math.max(probe.outWidth, probe.outHeight) / 2048);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) throw new Exception("无法读取图片。");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are already copied into the array, so the bitmap is freed before the slower
        // decode.
        bitmap.recycle();
        try {
            return decode(new RGBLuminanceSource(width, height, pixels));
        } catch (Exception exception) {
            // Every decode failure, including a failed inverted retry, becomes this one message,
            // which the gallery path shows.
            throw new Exception("未识别到二维码，请选择清晰完整的二维码图片。");
        }
    }

    /**
     * Searches only for QR codes, using ZXing's slower, more thorough mode; a new reader per call
     * means the preview and gallery threads never share one.
     */
    static String decode(LuminanceSource source) throws Exception {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, true);
        MultiFormatReader reader = new MultiFormatReader();
        try {
            try {
                return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
            } catch (NotFoundException ignored) {
                // Retry with inverted luminance for light-on-dark codes.
                return reader.decode(new BinaryBitmap(new HybridBinarizer(source.invert())), hints).getText();
            }
        } finally {
            // The reset runs whether decoding returned or threw.
            reader.reset();
        }
    }

    void release() {
        if (camera != null) {
            // Removing the callback first stops frames from reaching onPreviewFrame; clearing the
            // field lets start open the camera again later.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the surface may not be ready yet; start then returns early and
        // surfaceCreated opens the camera instead.
        if (surface != null) start();
    }
}
