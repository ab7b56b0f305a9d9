/*
 * Draws the three-bar toggle icon that turns into an arrow as progress moves from 0 to 1, styled
 * from the theme's drawer arrow attributes. Each setter stores its value and calls invalidateSelf
 * only when the value changes, so repeating an identical call causes no redraw. draw rebuilds one
 * shared Path from the current lengths, thickness and progress, then places and rotates the canvas
 * according to direction, layout direction, flipped and spin. maxCut is derived from the stroke
 * width in setBarThickness and read by draw to trim the bar ends.
 */
package app.drawable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.RestrictTo;

import common.util.StringUtils;

import com.halodesktop.cloud.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DrawerArrowDrawable extends Drawable {
    /**
     * 45 degrees in radians: the head strokes' angle at full progress and the angle used to derive
     * maxCut.
     */
    public static final float ARROW_ANGLE = (float) Math.toRadians(45);
    public static final int DIRECTION_END = 3;
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;
    public static final int DIRECTION_START = 2;
    public float arrowHeadLength;
    public float arrowShaftLength;
    public float barGap;
    public float barLength;
    public int direction = 2;
    public boolean flipped = false;
    public float maxCut;
    /**
     * The paint carries color, alpha, color filter and stroke width, so those properties have no
     * fields of their own.
     */
    public final Paint paint = new Paint();
    public final Path path = new Path();
    public float progress;
    public final int intrinsicSize;
    public boolean spin;

    @Retention(RetentionPolicy.SOURCE)
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public @interface LibraryGroupRestriction {
    }

    public static float lerp(float f, float f2, float f3) {
        return StringUtils.interpolate(f2, f, f3, f);
    }

    public float getBarLength() {
        return this.barLength;
    }

    public void setBarLength(float f) {
        if (this.barLength != f) {
            this.barLength = f;
            invalidateSelf();
        }
    }

    public void setColor(@ColorInt int i) {
        if (i != this.paint.getColor()) {
            this.paint.setColor(i);
            invalidateSelf();
        }
    }

    public void setSpin(boolean z) {
        if (this.spin != z) {
            this.spin = z;
            invalidateSelf();
        }
    }

    public float getArrowHeadLength() {
        return this.arrowHeadLength;
    }

    public void setArrowHeadLength(float f) {
        if (this.arrowHeadLength != f) {
            this.arrowHeadLength = f;
            invalidateSelf();
        }
    }

    public void setDirection(int i) {
        if (i != this.direction) {
            this.direction = i;
            invalidateSelf();
        }
    }

    public void setFlipped(boolean z) {
        if (this.flipped != z) {
            this.flipped = z;
            invalidateSelf();
        }
    }

    public float getArrowShaftLength() {
        return this.arrowShaftLength;
    }

    public void setArrowShaftLength(float f) {
        if (this.arrowShaftLength != f) {
            this.arrowShaftLength = f;
            invalidateSelf();
        }
    }

    public float getBarThickness() {
        return this.paint.getStrokeWidth();
    }

    public void setBarThickness(float f) {
        if (this.paint.getStrokeWidth() != f) {
            this.paint.setStrokeWidth(f);
            // maxCut is half the stroke width times cos 45 degrees; a thickness of 4 gives 2 ×
            // 0.7071 ≈ 1.414. The stroke width is compared first, so this only runs when it
            // changes.
            double d = (double) (f / 2.0f);
            double cos = Math.cos((double) ARROW_ANGLE);
            this.maxCut = (float) (cos * d);
            invalidateSelf();
        }
    }

    public DrawerArrowDrawable(Context context) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.MITER);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setAntiAlias(true);
        // Reads the DrawerArrowToggle attributes through the theme attribute drawerArrowStyle,
        // falling back to the AppCompat default style; the array is recycled once every value has
        // been read.
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(null, androidx.appcompat.R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        setColor(obtainStyledAttributes.getColor(androidx.appcompat.R.styleable.DrawerArrowToggle_color, 0));
        setBarThickness(obtainStyledAttributes.getDimension(androidx.appcompat.R.styleable.DrawerArrowToggle_thickness, 0.0f));
        setSpin(obtainStyledAttributes.getBoolean(androidx.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
        setBarGap((float) Math.round(obtainStyledAttributes.getDimension(androidx.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        this.intrinsicSize = obtainStyledAttributes.getDimensionPixelSize(androidx.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
        // These lengths are assigned directly rather than through their setters, so no
        // invalidation happens for them during construction.
        this.arrowShaftLength = (float) Math.round(obtainStyledAttributes.getDimension(androidx.appcompat.R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.barLength = (float) Math.round(obtainStyledAttributes.getDimension(androidx.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.arrowHeadLength = obtainStyledAttributes.getDimension(androidx.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        obtainStyledAttributes.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int direction = this.direction;
        boolean flipToPointRight = false;
        // direction 1 always points right, 2 and 3 depend on the layout direction
        if (direction != DIRECTION_LEFT && (direction == DIRECTION_RIGHT
                || (direction != DIRECTION_END ? androidx.core.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 1 : androidx.core.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 0))) {
            flipToPointRight = true;
        }
        float barLength = this.barLength;
        // sqrt(2 · barLength²) is barLength · √2, the diagonal of a square with that side;
        // barLength 10 gives about 14.14.
        float diagonal = (float) Math.sqrt(barLength * barLength * 2.0f);
        float headLength = lerp(this.arrowShaftLength / 2.0f, diagonal, this.progress);
        float shaftLength = lerp(this.arrowShaftLength, this.arrowHeadLength, this.progress);
        // Rounded so the trimmed bar ends fall on whole pixels.
        float shaftCut = (float) Math.round(lerp(0.0f, this.maxCut, this.progress));
        float headAngle = lerp(0.0f, ARROW_ANGLE, this.progress);
        // The rotation endpoints are -135 and 0 degrees, or 0 and 135 when the arrow points right,
        // so the two directions turn opposite ways.
        float canvasRotate = lerp(flipToPointRight ? 0.0f : -135.0f, flipToPointRight ? 135.0f : 0.0f, this.progress);
        double headLengthD = headLength;
        double headAngleD = headAngle;
        double sin = Math.sin(headAngleD);
        // Head stroke offsets are rounded so each head stroke ends on a whole pixel.
        float headDeltaX = (float) Math.round(sin * headLengthD);
        double cos = Math.cos(headAngleD);
        float headDeltaY = (float) Math.round(cos * headLengthD);
        this.path.rewind();
        float topBottomBarOffset = lerp(0.0f, -this.maxCut, this.progress);
        float arrowEdge = -shaftLength / 2.0f;
        // The path is built around the origin: the middle bar is centered on x = 0 and shortened
        // by shaftCut at each end, then the two head strokes are mirrored above and below y = 0.
        this.path.moveTo(arrowEdge + shaftCut, 0.0f);
        this.path.rLineTo(shaftLength - shaftCut * 2.0f, 0.0f);
        float arrowTipX = lerp(shaftLength / 2.0f - shaftCut + arrowEdge, arrowEdge, this.progress);
        this.path.moveTo(arrowTipX, topBottomBarOffset);
        this.path.rLineTo(headDeltaX, headDeltaY);
        this.path.moveTo(arrowTipX, -topBottomBarOffset);
        this.path.rLineTo(headDeltaX, -headDeltaY);
        this.path.close();
        canvas.save();
        float strokeWidth = this.paint.getStrokeWidth();
        float freeHeight = bounds.height() - 3.0f * strokeWidth;
        float barGap = this.barGap;
        // The middle bar's y position: 1.5 strokes plus one gap, plus half the remaining free
        // height rounded down to an even number by the int cast and division. Example: height 48,
        // stroke 2, gap 6 gives freeHeight 42, (int)(42 − 12) / 4 × 2 = 14, so yOffset = 3 + 6 +
        // 14 = 23.
        float yOffset = strokeWidth * 1.5f + barGap + (int) (freeHeight - 2.0f * barGap) / 4 * 2;
        // Moves the origin the path was built around to the horizontal center at that y position.
        canvas.translate(bounds.centerX(), yOffset);
        if (this.spin) {
            // With spin, the rotation's sign is inverted when exactly one of flipped and
            // flipToPointRight is true; without spin, a right-pointing icon is simply turned 180
            // degrees.
            canvas.rotate(canvasRotate * (this.flipped ^ flipToPointRight ? -1 : 1));
        } else if (flipToPointRight) {
            canvas.rotate(180.0f);
        }
        canvas.drawPath(this.path, this.paint);
        // Pairs with the save above so the caller's canvas matrix is left unchanged.
        canvas.restore();
    }

    @ColorInt
    public int getColor() {
        return this.paint.getColor();
    }

    public void setBarGap(float f) {
        if (f != this.barGap) {
            this.barGap = f;
            invalidateSelf();
        }
    }

    public int getDirection() {
        return this.direction;
    }

    public void setProgress(@FloatRange(from = 0.0d, to = 1.0d) float f) {
        if (this.progress != f) {
            this.progress = f;
            invalidateSelf();
        }
    }

    public float getBarGap() {
        return this.barGap;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.intrinsicSize;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.intrinsicSize;
    }

    @Override
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT; the stroked icon leaves pixels uncovered.
        return -3;
    }

    public final Paint getPaint() {
        return this.paint;
    }

    @FloatRange(from = 0.0d, to = 1.0d)
    public float getProgress() {
        return this.progress;
    }

    public boolean isSpin() {
        return this.spin;
    }

    @Override
    public void setAlpha(int i) {
        if (i != this.paint.getAlpha()) {
            this.paint.setAlpha(i);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
