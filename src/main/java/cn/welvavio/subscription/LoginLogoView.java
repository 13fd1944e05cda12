/*
 * Paints a fixed logo: a soft radial shadow, a gradient disc over it and the flame bitmap centred
 * on the disc. Scaling the canvas by density lets every coordinate and shader position be written
 * in dp.
 */
package cn.welvavio.subscription;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Flame mark on a gradient circle with a soft shadow. */
final class LoginLogoView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final RectF target = new RectF();
    final float density = getResources().getDisplayMetrics().density; final Bitmap flame = BitmapFactory.decodeResource(getResources(), R.drawable.login_flame);
    final Shader shadow = new RadialGradient(68f, 76f, 66f, new int[] {0x38ff3030, 0x14ff3030, 0x00ff3030}, new float[] {0f, .55f, 1f}, Shader.TileMode.CLAMP);
    final Shader circle = new LinearGradient(24f, 24f, 112f, 112f, 0xffff450e, 0xffff001b, Shader.TileMode.CLAMP);
    LoginLogoView(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); canvas.save(); canvas.scale(density, density);
        // The shadow is centred 8dp below the 44dp disc and reaches 134dp right and 142dp down, so
        // smaller views clip it. The shader is cleared first so the flame keeps its own colours.
        paint.setShader(shadow); canvas.drawCircle(68f, 76f, 66f, paint); paint.setShader(circle); canvas.drawCircle(68f, 68f, 44f, paint); paint.setShader(null);
        // The flame is drawn 54dp tall with its width taken from its aspect ratio, so a 100x150
        // bitmap becomes 36dp wide.
        float height = 54f; float width = height * flame.getWidth() / flame.getHeight(); target.set(68f - width / 2f, 68f - height / 2f, 68f + width / 2f, 68f + height / 2f); canvas.drawBitmap(flame, null, target, paint); canvas.restore(); }
}
