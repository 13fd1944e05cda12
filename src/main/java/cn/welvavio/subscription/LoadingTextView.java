/*
 * Shows a spinning ring beside its text, or in place of it, while loads are pending. A counter
 * lets overlapping loads share one ring, which stays until every begin has a matching end. onDraw
 * places the ring from indicatorBounds and keeps requesting frames while loading.
 */
package cn.welvavio.subscription;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;

/** Text view that draws a spinning ring while one or more loads are pending. */
final class LoadingTextView extends TextView {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG); private int requests; private boolean leading;
    boolean replaceText; float indicatorSize = 14f;
    LoadingTextView(Context context) { super(context); }
    /**
     * Each call overwrites the leading mode, so the most recent caller decides where the ring
     * sits.
     */
    void beginLoading(boolean leadingActivity) { leading = leadingActivity; requests++; invalidate(); }
    /**
     * The count stops at zero, so an extra end cannot hide the ring for a later begin.
     */
    void endLoading() { if (requests > 0) requests--; invalidate(); }
    boolean isLoading() { return requests > 0; }
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    RectF indicatorBounds() {
        float size = dp(leading ? 16 : indicatorSize); float textWidth = getLayout() == null ? getPaint().measureText(getText().toString()) : getLayout().getLineWidth(0);
        int horizontal = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK; float originX = getCompoundPaddingLeft(); float availableWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (horizontal == Gravity.CENTER_HORIZONTAL) originX += (availableWidth - textWidth) / 2f; else if (horizontal == Gravity.RIGHT) originX += availableWidth - textWidth;
        // With a leading 16dp ring, left is originX minus (16 + 9) / 2 = 12.5dp, and onDraw shifts
        // the text 12.5dp right, leaving a 9dp gap. Otherwise the ring starts 6dp after the text,
        // and replaceText centres it. It is always centred vertically.
        float left = leading ? originX - (size + dp(9)) / 2f : originX + textWidth + dp(6); if (replaceText) left = (getWidth() - size) / 2f; float top = (getHeight() - size) / 2f; return new RectF(left, top, left + size, top + size);
    }
    @Override protected void onDraw(Canvas canvas) {
        // restore undoes the text shift before the ring is drawn, so the bounds stay in unshifted
        // coordinates. With replaceText the text is skipped while loading.
        canvas.save(); if (isLoading() && leading) canvas.translate(dp(12.5f), 0); if (!isLoading() || !replaceText) super.onDraw(canvas); canvas.restore();
        if (!isLoading()) return; RectF bounds = indicatorBounds(); float stroke = dp(2); bounds.inset(stroke / 2f, stroke / 2f);
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(stroke); ring.setStrokeCap(Paint.Cap.ROUND); ring.setColor(leading ? getCurrentTextColor() : 0xffef4e2f); ring.setAlpha(51); canvas.drawOval(bounds, ring); ring.setAlpha(255);
        // The arc start makes one full turn every 750 ms, so at 375 ms it starts at 90 degrees.
        // Frames are requested only while loading, so the animation stops once the count reaches
        // zero.
        canvas.drawArc(bounds, SystemClock.uptimeMillis() % 750 / 750f * 360f - 90f, 97.2f, false, ring); postInvalidateOnAnimation();
    }
}
