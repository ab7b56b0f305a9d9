/*
 * Draws a spinner of eleven short ticks spaced 30 degrees apart around the center of a square
 * sized from radius, each tick longer and more opaque than the one before it. Callers animate it
 * by stepping rotation, which turns the whole ring by 30 degrees per step. The caller's alpha is
 * stored separately because draw overwrites the paint's alpha for every tick.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

public class LoadingSpinnerDrawable extends Drawable {

    public float progress;
    public float radius;
    public final Paint paint = new Paint();
    /** The alpha set by the caller, which scales each tick's own alpha. */
    private int alpha = 255;
    public int rotation = 0;

    public LoadingSpinnerDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
    }

    public void setProgress(@FloatRange(from = 0.0, to = 1.0) final float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            invalidateSelf();
        }
    }

    public void setRotation(final int rotation) {
        if (this.rotation != rotation) {
            this.rotation = rotation;
            invalidateSelf();
        }
    }

    public void setRadius(float radius) {
        if (this.radius != radius) {
            this.radius = radius;
            // Keeps the bounds a 2r square at the origin, matching the translate in draw and the
            // intrinsic size; radius 10.6 gives 21 by 21 after truncation.
            setBounds(0, 0, (int) (radius * 2), (int) (radius * 2));
            invalidateSelf();
        }
    }

    public void setStrokeWidth(float strokeWidth) {
        if (paint.getStrokeWidth() != strokeWidth) {
            paint.setStrokeWidth(strokeWidth);
            invalidateSelf();
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // With radius 35 a full tick is 10 long, running from 17.5 to 27.5 from the center, since
        // each tick starts radius / 2 out.
        final float lineLength = radius * 2 / 7;
        canvas.save();
        canvas.translate(radius, radius);
        // One rotation step equals one tick spacing, so rotation 12 looks the same as rotation 0.
        canvas.rotate(rotation * 30);
        for (int i = 0; i < 11; i++) {
            canvas.save();
            canvas.translate(radius / 2, 0);
            // Integer math: at full alpha i = 5 gives 127. Tick 0 has zero alpha and zero length.
            paint.setAlpha(alpha * i / 10);
            canvas.drawLine(0, 0, lineLength * i / 10, 0, paint);
            canvas.restore();
            // Rotations accumulate inside the outer save, so tick i sits at i × 30 degrees and the
            // twelfth slot stays empty.
            canvas.rotate(30);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != this.alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (radius * 2);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (radius * 2);
    }
}
