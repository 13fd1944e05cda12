/*
 * HOST STAND-IN: the camera preview surface. Robolectric's SurfaceView holder has no Surface at
 * all, where a device's always has one; this shadow hands ScannerActivity a valid one, so the
 * camera (Robolectric's) can start its preview and tests can feed it frames.
 */
package stub;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation @Override protected SurfaceHolder getHolder() { return holder; }

    static final class Holder extends FakeSurfaceHolder {
        // Robolectric's camera draws nothing, so the surface only has to be there and valid.
        private final Surface surface = new Surface() { @Override public boolean isValid() { return true; } };
        /**
         * isValid is always true here, while a device's surface is valid only between
         * surfaceCreated and surfaceDestroyed.
         */
        @Override public Surface getSurface() { return surface; }
    }
}
