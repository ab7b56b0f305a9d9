/*
 * Adjusts an activity window for fullscreen or colored status bar display, and gates each flag on
 * the running API level. hideSystemUi combines the hide-navigation, fullscreen-layout and
 * immersive flags. It hides the framework action bar and, through reflection, any support action
 * bar, and only then applies the flags to the decor view. setStatusBarColor draws the color behind
 * a layout-extended status bar from Lollipop on, uses a translucent status bar on KitKat, and does
 * nothing on earlier versions. setStatusBarTransparent passes a transparent color.
 */
package app.util;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;

/**
 * 状态栏实用工具
 * 
 */
public class StatusBarUtil {
	
	/**
	 * Throws to block instantiation, since every member is static.
	 */
	public StatusBarUtil() {
		throw new UnsupportedOperationException("Can not instance.");
	}

	public static void hideSystemUi(Activity activity) {
		final View decorView = activity.getWindow().getDecorView();
		
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		
		ActionBar actionBar = activity.getActionBar();
		
		if (actionBar != null) {
			actionBar.hide();
		}
		
		Class<?> targetClass = activity.getClass();
		
		// Hide the support action bar via reflection, if the activity has one
		while (targetClass != null && targetClass != Activity.class) {
			// Each pass reflects on the activity object, not on targetClass, so the loop variable
			// only limits retries. The loop ends when the call succeeds, when Activity is reached,
			// or after a failure while on a class whose simple name ends in AppCompatActivity.
			try {
				Object supportActionBar = ReflectUtil.from(activity).method("getSupportActionBar").invoke();
				
				if (supportActionBar != null) {
					ReflectUtil.from(supportActionBar).method("hide").invoke();
				}
				
				break;
			} catch (ReflectUtil.ReflectException e) {
				if (targetClass.getSimpleName().endsWith("AppCompatActivity")) {
					break;
				}
			}
			
			targetClass = targetClass.getSuperclass();
		}
		
		// This call replaces any system UI visibility flags set earlier on the decor view.
		decorView.setSystemUiVisibility(uiOptions);
	}
	
	public static void setStatusBarColor(Activity activity, @ColorInt int statusColor) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		
		Window window = activity.getWindow();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			/*
			 * In this mode, the view will display behind status bar.
			 */
			
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			
			// The existing flags are read and ORed with the layout flags, so settings made
			// elsewhere are kept.
			int visibility= window.getDecorView().getSystemUiVisibility();
			
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			
			visibility |= flags;
			window.getDecorView().setSystemUiVisibility(visibility);
						
			window.setStatusBarColor(statusColor);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
	
	public static void setStatusBarTransparent(Activity activity) {
		setStatusBarColor(activity, Color.TRANSPARENT);
	}
}
