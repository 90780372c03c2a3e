/*
 * Paints a bitmap inside a rounded rectangle by filling the rectangle with a BitmapShader whose
 * matrix is rescaled on every draw, so the bitmap spans the target area. setRadius sets the corner
 * radius, redraws and returns the drawable for chaining.
 */
package com.briletia.dualapp.ui.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {
  private final Bitmap bitmap;
  private final BitmapShader shader;
  private final Matrix matrix;
  private final Paint paint;
  private float radius = 0f;
  private boolean centerCrop = false;
  private int width, height;

  public RoundedBitmapDrawable(Bitmap bitmap) {
    this(bitmap, 0, 0);
  }

  /**
   * A width or height of 0 means the canvas dimension is used at draw time instead.
   */
  public RoundedBitmapDrawable(Bitmap bitmap, int width, int height) {
    this.bitmap = bitmap;
    this.shader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    this.matrix = new Matrix();
    this.paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    paint.setShader(shader);
    this.width = width;
    this.height = height;
  }

  public RoundedBitmapDrawable setRadius(float radius) {
    this.radius = radius;
    invalidateSelf();

    return this;
  }

  @Override
  public void draw(Canvas canvas) {
    // A null or recycled bitmap draws nothing instead of failing.
    if (bitmap == null || bitmap.isRecycled()) {
      return;
    }

    int targetWidth = width == 0 ? canvas.getWidth() : width;
    int targetHeight = height == 0 ? canvas.getHeight() : height;
    // The bitmap is stretched to the target: 100x50 drawn into 200x200 gives scaleX 2 and scaleY
    // 4. The CLAMP tile mode repeats edge pixels over any area the scaled bitmap leaves uncovered.
    float scaleX = (1.0f * targetWidth) / bitmap.getWidth();
    float scaleY = (1.0f * targetHeight) / bitmap.getHeight();
    if (centerCrop) {
      float scale = Math.max(scaleX, scaleY);
      matrix.setScale(scale, scale);
    } else {
      matrix.setScale(scaleX, scaleY);
    }
    shader.setLocalMatrix(matrix);
    paint.setShader(shader);
    RectF rect = new RectF(0, 0, targetWidth, targetHeight);
    // When no fixed size was given, the size comes from the canvas, not from getBounds.
    canvas.drawRoundRect(rect, radius, radius, paint);
  }

  @Override
  public int getIntrinsicHeight() {
    return bitmap != null ? bitmap.getHeight() : -1;
  }

  @Override
  public int getIntrinsicWidth() {
    return bitmap != null ? bitmap.getWidth() : -1;
  }

  @Override
  public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }

  @Override
  public void setAlpha(int i) {
    // Alpha is set on the shared paint, so it fades the whole rounded image.
    paint.setAlpha(i);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
  }
}
