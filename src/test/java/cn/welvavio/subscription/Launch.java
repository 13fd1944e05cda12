/*
 * Resolves the launcher activity from the manifest, as a device would, and saves PNG snapshots of
 * its screens.
 */
package cn.welvavio.subscription;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test (surefire runs it only when named): Robolectric, as the
 * host, launches the manifest's launcher activity with the stub backend running and the device
 * key store installed, and draws the first screen to target/first-screen.png. With -Dphone=… it
 * then signs in through the SMS sheet and draws the home screen to target/home-screen.png.
 */
public class Launch extends AppDriver {
    @SuppressWarnings("unchecked")
    @Test public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is loaded by name and cast to MainActivity, and the unchecked warning
        // is suppressed for that cast.
        Class<MainActivity> launcherClass = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcherClass, launcher).setup();
        activity = controller.get();
        idle();
        draw("target/first-screen.png");
        String phone = System.getProperty("phone", "");
        // Without -Dphone the run ends after the first screen.
        if (phone.isEmpty()) return;
        signIn(phone);
        draw("target/home-screen.png");
    }

    void draw(String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view's laid-out size sets the bitmap size, and drawing the view onto its
        // canvas captures what is shown.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the file even when compress throws.
        try (OutputStream out = new FileOutputStream(path)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("wrote " + path);
    }
}
