/*
 * Stand-in for com.qintong:insLoadingAnimation's InsLoadingView (not served by any registry
 * here): an image cut to a circle inside a ring whose colour runs from the start to the end
 * colour. While CLICKED (loading what was tapped) the ring turns once per rotate duration and
 * its arc grows to a full circle over the circle duration, again and again; UNCLICKED shows the
 * full ring still.
 */
package com.qintong.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.widget.ImageView;

public class InsLoadingView extends ImageView {
   public enum Status {
      UNCLICKED, CLICKED
   }

   private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final RectF bounds = new RectF();
   private final Path circle = new Path();
   private Status status = Status.UNCLICKED;
   private int startColor = 0xffffd700, endColor = 0xffff00ff;
   private int circleDuration = 2000, rotateDuration = 10000;
   private long clickedAt;

   public InsLoadingView(Context context) {
      super(context);
      ring.setStyle(Paint.Style.STROKE);
   }

   public void setStatus(Status status) {
      this.status = status;
      clickedAt = SystemClock.uptimeMillis();
      invalidate();
   }

   public void setStartColor(int color) {
      startColor = color;
      invalidate();
   }

   public void setEndColor(int color) {
      endColor = color;
      invalidate();
   }

   public void setCircleDuration(int millis) {
      circleDuration = millis;
   }

   public void setRotateDuration(int millis) {
      rotateDuration = millis;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      float width = Math.min(getWidth(), getHeight()) / 20f;
      float cx = getWidth() / 2f, cy = getHeight() / 2f;
      int save = canvas.save();
      circle.reset();
      circle.addCircle(cx, cy, Math.min(cx, cy) - 2 * width, Path.Direction.CW);
      canvas.clipPath(circle);
      super.onDraw(canvas);
      canvas.restoreToCount(save);

      bounds.set(width / 2, width / 2, getWidth() - width / 2, getHeight() - width / 2);
      ring.setStrokeWidth(width);
      ring.setShader(new SweepGradient(cx, cy, startColor, endColor));
      if (status == Status.CLICKED) {
         long elapsed = SystemClock.uptimeMillis() - clickedAt;
         save = canvas.save();
         canvas.rotate(360f * (elapsed % rotateDuration) / rotateDuration, cx, cy);
         canvas.drawArc(bounds, 0, 360f * (elapsed % circleDuration) / circleDuration, false, ring);
         canvas.restoreToCount(save);
         postInvalidateOnAnimation();
      } else {
         canvas.drawArc(bounds, 0, 360, false, ring);
      }
   }
}
