/*
 * Fades a view in or out over 250 ms by animating its alpha between 0 and 1. The direction depends
 * on whether the target visibility is VISIBLE. A fade-in makes the view visible at the start, so
 * it shows while its alpha rises. A fade-out applies the target visibility only at the end, so the
 * view stays on screen while it fades.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * View淡入淡出效果实用工具
 * 
 */
public class ViewFadeUtil {
	
	public static final String TAG = ViewFadeUtil.class.getSimpleName();

	public static void animateFade(final View view, final int visibility) {
		ValueAnimator fadeAnimator;
		
		 // Any value other than VISIBLE, such as GONE or INVISIBLE, fades out.
		 if (visibility == View.VISIBLE) {
			 fadeAnimator = ValueAnimator.ofFloat(0.f, 1.f);
		 } else {
			 fadeAnimator = ValueAnimator.ofFloat(1.f, 0.f);
		 }
		
		 fadeAnimator.setDuration(250);
		 fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			 
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				Logger.logLong(TAG, "onAnimationUpdate: " + value);
				
				view.setAlpha(value);
			}
		});
		
		fadeAnimator.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				
				if (visibility == View.VISIBLE) {
					view.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				
				// After a fade-out the alpha stays 0, which the next fade-in starts from anyway.
				if (visibility != View.VISIBLE) {
					view.setVisibility(visibility);
				}
			}
		});
		fadeAnimator.start();
	}
}
