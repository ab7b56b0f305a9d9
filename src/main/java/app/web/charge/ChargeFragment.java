/*
 * Hosts a payment web page in a WebView that is built in onViewCreated, loaded in
 * onActivityCreated and torn down in onDestroyView, so the view must exist before the URL is
 * requested. The page title is copied into the toolbar text view, and link handling goes to
 * ChargeWebViewClient. A WebBridge object is exposed to the page's JavaScript under
 * JS_BRIDGE_NAME. On every resume after the first, the page's resiliency() script function is
 * called so the page can refresh its state.
 */
package app.web.charge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.BaseFragment;
import app.util.DeviceInfo;
import app.util.Logger;
import app.util.PrefsManager;
import app.web.ConfiguredWebView;

import com.halodesktop.cloud.R;

public class ChargeFragment extends BaseFragment{
    /**
     * Name the page's script uses to reach WebBridge; the same constant removes the bridge on
     * teardown, so the two always match.
     */
    public static final String JS_BRIDGE_NAME = "haloclient";

    public WebView webView;

    public TextView titleView;

    public ChargeWebViewClient webClient;

    public WebChromeClient chromeClient;

    /**
     * Starts true so the first onResume, which follows the initial load, only clears it instead of
     * calling resiliency().
     */
    public boolean firstResume = true;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSupportActionBar().setTitle((CharSequence) null);
        // onActivityCreated runs after onViewCreated, so webView is already built and attached
        // here.
        webView.loadUrl("https://pay.example/package_h5.html");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_charge, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bridge is removed before destroy so the page cannot call into Java while the view is
        // being torn down.
        webView.removeJavascriptInterface(JS_BRIDGE_NAME);
        webView.loadUrl("");
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notify the page on every resume except the first one
        if (!firstResume) {
            webView.loadUrl("javascript:resiliency();");
        } else {
            firstResume = false;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FrameLayout webViewContainer = view.findViewById(R.id.web_container);

        // The WebView is built on the application context rather than the activity context.
        Context applicationContext = view.getContext().getApplicationContext();

        webView = new ConfiguredWebView(applicationContext);
        webViewContainer.addView(webView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        chromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // titleView is set at the end of onViewCreated, before any page loads, because
                // loading only starts in onActivityCreated.
                titleView.setText(title);
            }
        };

        webView.setWebChromeClient(chromeClient);

        // The client gets the view's own context, which it uses to start payment apps and show
        // toasts.
        webClient = new ChargeWebViewClient(view.getContext());
        webView.setWebViewClient(webClient);

        webView.addJavascriptInterface(new WebBridge(requireContext()), JS_BRIDGE_NAME);

        titleView = view.findViewById(R.id.text_title_toolbar);
    }

    public final class WebBridge {
        public final Context context;

        public WebBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public String getUserInfo() {
            // JSON with the user id and the lower-cased machine id
            String info = "{\"uid\":\"" + PrefsManager.getInstance().getUid()
                + "\",\"mid\":\"" + DeviceInfo.getMachineId().toLowerCase()
                + "\"}";
            // The full JSON, including both ids, goes to the log.
            Logger.logLong(mLogTag, "getUserInfo()"
                + " returned: " + info);
            return info;
        }

        @JavascriptInterface
        public boolean isInstall(String packageName) {
            PackageManager packageManager = context.getPackageManager();
            try {
                // A missing package makes getPackageInfo throw NameNotFoundException, so that path
                // logs the exception and falls through to false. For example, an uninstalled
                // package name returns false, and an installed one returns true.
                if (packageManager.getPackageInfo(packageName, 0) != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logInfoWithThrowable(mLogTag, e.getMessage(), e);
            }

            return false;
        }
    }
}
