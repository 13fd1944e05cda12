/*
 * Shows one image that starts fitted and centered and can be pinched between 1 and 4 times,
 * double-tapped to 2 times or back, and dragged while zoomed. Every touch reaches both detectors
 * before onTouchEvent pans. Each change goes into the shared transform, and bound then shifts it
 * so no edge gap shows. Horizontal flings at fitted size send a page step to onPage, and long
 * presses call onSave.
 */
package cn.welvavio.subscription;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.function.IntConsumer;

/** Zoomable image viewer with swipe paging, double-tap zoom and a long-press callback. */
final class ZoomImageView extends AppCompatImageView {
  final Matrix transform = new Matrix();
  final ScaleGestureDetector pinch;
  final GestureDetector taps;
  /**
   * 1 means fitted; every zoom change updates this so pinch steps and the pan and fling checks
   * stay correct.
   */
  float scale = 1;
  float lastX;
  float lastY;
  IntConsumer onPage;
  Runnable onSave;

  ZoomImageView(Context context) {
    super(context);
    setScaleType(ImageView.ScaleType.MATRIX);
    pinch = new ScaleGestureDetector(context,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      public boolean onScale(ScaleGestureDetector detector) {
        // Clamps the total zoom to 1..4 and applies only the step from the old value; at 3 with
        // factor 1.5 the result is capped at 4, so the matrix scales by 4/3 about the focus.
        float next = Math.max(1, Math.min(4, scale * detector.getScaleFactor()));
        transform.postScale(next / scale, next / scale,
            detector.getFocusX(), detector.getFocusY());
        scale = next;
        bound();
        return true;
      }
    });
    taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      public boolean onDown(MotionEvent event) { return true; }
      public boolean onFling(MotionEvent start, MotionEvent end,
          float vx, float vy) {
        // A leftward swipe reports 1 and a rightward one reports -1, only at fitted scale and when
        // the horizontal travel is over 15% of the width.
        if (scale <= 1 && onPage != null
            && Math.abs(end.getX() - start.getX()) > getWidth() * 0.15f
            && Math.abs(vx) > Math.abs(vy)) {
          onPage.accept(end.getX() < start.getX() ? 1 : -1);
          return true;
        }
        return false;
      }
      public void onLongPress(MotionEvent event) {
        if (onSave != null) onSave.run();
      }
      public boolean onDoubleTap(MotionEvent event) {
        if (scale > 1) {
          fit();
        } else {
          scale = 2;
          transform.postScale(2, 2, event.getX(), event.getY());
          bound();
        }
        return true;
      }
    });
  }

  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    // The super constructor may call this before the fields are initialized.
    if (transform != null) post(this::fit);
  }

  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    fit();
  }

  void fit() {
    if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return;
    float width = getDrawable().getIntrinsicWidth();
    float height = getDrawable().getIntrinsicHeight();
    // The smaller ratio makes the whole image fit; 1000 by 500 in a 500 by 800 view gives 0.5, so
    // a 500 by 250 image is moved 275 down to center it.
    float ratio = Math.min(getWidth() / width, getHeight() / height);
    transform.reset();
    transform.postScale(ratio, ratio);
    transform.postTranslate((getWidth() - width * ratio) / 2,
        (getHeight() - height * ratio) / 2);
    scale = 1;
    setImageMatrix(transform);
  }

  void bound() {
    if (getDrawable() == null) return;
    RectF bounds = new RectF(0, 0, getDrawable().getIntrinsicWidth(),
        getDrawable().getIntrinsicHeight());
    transform.mapRect(bounds);
    float dx = 0, dy = 0;
    // Per axis, an image smaller than the view is centered; otherwise an edge is pulled back to
    // close any gap.
    if (bounds.width() < getWidth()) dx = (getWidth() - bounds.width()) / 2 - bounds.left;
    else if (bounds.left > 0) dx = -bounds.left;
    else if (bounds.right < getWidth()) dx = getWidth() - bounds.right;
    if (bounds.height() < getHeight()) dy = (getHeight() - bounds.height()) / 2 - bounds.top;
    else if (bounds.top > 0) dy = -bounds.top;
    else if (bounds.bottom < getHeight()) dy = getHeight() - bounds.bottom;
    transform.postTranslate(dx, dy);
    setImageMatrix(transform);
  }

  public boolean onTouchEvent(MotionEvent event) {
    pinch.onTouchEvent(event);
    taps.onTouchEvent(event);
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      lastX = event.getX();
      lastY = event.getY();
    } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
        && !pinch.isInProgress() && scale > 1) {
      // Keeps parent views from taking the drag while a zoomed image is panned.
      getParent().requestDisallowInterceptTouchEvent(true);
      transform.postTranslate(event.getX() - lastX, event.getY() - lastY);
      lastX = event.getX();
      lastY = event.getY();
      bound();
    } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
      // The finger that stays down carries the pan on from where it is now.
      int staying = event.getActionIndex() == 0 ? 1 : 0;
      lastX = event.getX(staying);
      lastY = event.getY(staying);
    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
      performClick();
    }
    // Claiming every event keeps each gesture's later moves and ups coming here.
    return true;
  }

  public boolean performClick() {
    super.performClick();
    return true;
  }
}
