/*
 * Builds a translate animation that swings a view back and forth along one axis.
 */
package app.widget.anim;

import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

public class ShakeAnimation extends TranslateAnimation
{
    public ShakeAnimation(float toX, float toY) {
        // The end point always lies on the negative side; the sine interpolator supplies the swing
        // to the positive side.
        super(0, -Math.abs(toX), 0, -Math.abs(toY));
    }

    public static ShakeAnimation createShake(boolean horizontal, float radius, long duration, final int cycles) {
        ShakeAnimation shakeAnimation = null;
        if(horizontal) {
            shakeAnimation = new ShakeAnimation(radius, 0);
        } else {
            shakeAnimation = new ShakeAnimation(0, radius);
        }
        shakeAnimation.setDuration(duration);
        shakeAnimation.setInterpolator(
            new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    // Output from -1 to 1 scales the offset. With cycles 2, input 0.25 gives
                    // -radius, 0.75 gives +radius, and 0 and 1 give rest.
                    return (float)(Math.sin(input * Math.PI * cycles));
                }
            }
        );
        return shakeAnimation;
    }
}
