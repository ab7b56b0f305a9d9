/*
 * Sets the look and behaviour of the embedded page view in its constructor. Only the one-argument
 * constructor exists, so the view is created in code; XML inflation needs a constructor that takes
 * an AttributeSet.
 */
package app.web;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * A WebView with the settings the app's pages need: JavaScript, DOM storage, no zoom controls,
 * no saved form data or passwords.
 */
public class ConfiguredWebView extends WebView {

    public ConfiguredWebView(Context context) {
        super(context);
        // 0xffffffff is opaque white (alpha, red, green and blue all 0xff).
        setBackgroundColor(0xffffffff);
        setFocusableInTouchMode(true);
        setVerticalScrollBarEnabled(false);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings settings = getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setNeedInitialFocus(true);
        settings.setSaveFormData(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices skip the
        // call instead of failing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets pages start audio or video without a tap first.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Without the wide viewport, pages are laid out at the view's own width.
        settings.setUseWideViewPort(false);
        // Needed for pages that use localStorage or sessionStorage.
        settings.setDomStorageEnabled(true);
    }
}
