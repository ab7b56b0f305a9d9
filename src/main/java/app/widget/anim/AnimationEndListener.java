/*
 * Start and repeat callbacks are empty, while the class stays abstract, so every subclass must
 * still supply onAnimationEnd.
 */
package app.widget.anim;

import android.view.animation.Animation;

/**
 * An AnimationListener for callers that only handle the end.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
