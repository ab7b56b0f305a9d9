/*
 * Intercepts link navigation in the payment page. URLs whose scheme is a payment-app scheme are
 * handed to an installed app through an ACTION_VIEW intent. Every other URL, and any app link that
 * no installed app can open, goes to the default WebView handling. A missing app is reported with
 * a short toast.
 */
package app.web.charge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.util.Logger;

import java.util.Set;
import java.util.TreeSet;

public class ChargeWebViewClient extends WebViewClient {
    /**
     * Scheme names are matched exactly as stored, so letter case matters.
     */
    public static final Set<String> PAY_APP_SCHEMES = new TreeSet<>();

    // 静态初始化器（static initializer）
    static {
        PAY_APP_SCHEMES.add("alipayqr");
        PAY_APP_SCHEMES.add("alipays");
        PAY_APP_SCHEMES.add("alipay");
        PAY_APP_SCHEMES.add("weixin");
    }

    public final Context context;

    public ChargeWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.logLong("HaloWebViewClient", "shouldOverrideUrlLoading("
            + view + ", " + url + ")");
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (PAY_APP_SCHEMES.contains(scheme)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivityInfo(context.getPackageManager(),
                0) != null) {
                context.startActivity(intent);
                return true;
            } else {
                // The toast names one of two apps, chosen only by whether the scheme equals
                // weixin.
                String message = "未安装" + ("weixin".equals(scheme) ? "微信" : "支付宝");
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
        // Reached for non-payment URLs and after the toast for a missing app.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
