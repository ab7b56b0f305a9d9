/*
 * Signs a user in with a phone number and an SMS verification code, using a web page as a
 * verification step before the code is sent. Once the page has loaded, pressing the verify-code
 * button starts a 60-second countdown and calls the page's getNVCCode. The page answers through
 * JsBridge.sendNvc, which requests the SMS code with the page's answer. Login validates the inputs
 * and the protocol checkbox. It then chains loginOrRegister, saving the user, the token broadcast
 * and the user-limit request before opening MainActivity. The handler, textWatcher and pageLoaded
 * are shared between the click handlers, the bridge and CountdownRunnable.
 */
package com.fenrovio.desktop.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import common.util.StringUtils;
import app.cloud.api.ApiException;
import app.cloud.api.LogObserver;
import app.cloud.api.PanApiClient;
import app.cloud.model.EmptyResponse;
import app.cloud.model.UserInfo;
import app.cloud.model.VipInfo;
import app.util.Logger;
import app.util.PhoneValidator;
import app.util.PrefsManager;
import app.util.ReflectUtil;
import app.util.TokenBroadcasts;
import app.widget.BrowserLinkSpan;
import app.widget.ClickUtils;
import app.widget.SimpleTextWatcher;
import app.widget.anim.AnimationEndListener;
import app.widget.anim.ShakeAnimation;

import com.halodesktop.cloud.R;

import java.util.Locale;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LoginActivity extends AppCompatActivity {
    public static final String LOG_TAG = LoginActivity.class.getSimpleName();
    public static final String JS_BRIDGE_NAME = "haloclient";

    public Button verifyCodeButton;
    public Button loginButton;
    public FrameLayout webContainer;
    public WebView webView;
    public EditText usernameEdit;
    public EditText passwordEdit;
    public CheckBox protocolCheckBox;
    public TextView protocolText;
    public final long countdownMillis = 60 * 1000;
    /**
     * Set once the web page finishes loading; until then the verify-code button does nothing.
     */
    public boolean pageLoaded = false;
    public Handler handler = new Handler();
    /**
     * Re-enables the verify-code button whenever the typed number becomes valid. It is detached
     * during the countdown so that editing the number cannot enable the button early.
     */
    public SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            verifyCodeButton.setEnabled(isMobileValid());
        }
    };

    /**
     * 反射设置WebView设置
     *
     * @param webSettings WebView设置
     * @param setter      设置方法名称
     * @param valueClass  设置方法传入值类型
     * @param param       设置方法传入参数
     */
    private void invokeWebSettingsMethod(WebSettings webSettings, String setter, Class<?>[] valueClass, Object[] param) {
        try {
            // Calls the setter by name through reflection. A ReflectException is only printed, so
            // a setter missing on the running platform leaves the rest of the configuration
            // unaffected.
            ReflectUtil.on(webSettings).method(setter, valueClass).invoke(param);
        } catch (ReflectUtil.ReflectException e) {
            e.printStackTrace();
        }
    }

    /**
     * 配置WebView设置
     *
     * @param webView WebView
     */
    private void configureWebSettings(WebView webView) {
        WebSettings settings = webView.getSettings();

        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setNeedInitialFocus(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);

        invokeWebSettingsMethod(settings, "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true});
        invokeWebSettingsMethod(settings, "setAllowUniversalAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{true});

        // 支持缩放
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(true);

        // 要执行JS
        settings.setJavaScriptEnabled(true);

        // 允许自动播放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setUseWideViewPort(false);

        settings.setDomStorageEnabled(true);

        String ua = settings.getUserAgentString();
        settings.setUserAgentString(ua);
    }

    /**
     * 验证码按钮请求验证码
     *
     * @param phoneNumber   手机号码
     * @param ans      验证码
     */
    private void requestVerifyCode(final String phoneNumber, final String ans) {
        final PanApiClient panApiClient = PanApiClient.getInstance();
        panApiClient.getPhoneVerifyCode(phoneNumber, ans)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<EmptyResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        // Only server error code 1018 is passed back to the page, through its
                        // setVerification function. Backslashes are escaped first so the
                        // backslashes added for quotes and line breaks are not doubled. For
                        // example, the message it's becomes it\'s and cannot end the single-quoted
                        // JS string early. Every error, this one included, also shows a toast.
                        if (e instanceof ApiException.ServerException
                                && ((ApiException.ServerException) e).getCode() == 1018) {
                            // 转义消息，使其只作为JS字符串内容
                            String script = StringUtils.builder("javascript:setVerification('")
                                    .append(String.valueOf(e.getMessage())
                                            .replace("\\", "\\\\")
                                            .replace("'", "\\'")
                                            .replace("\n", "\\n")
                                            .replace("\r", "\\r"))
                                    .append("');")
                                    .toString();
                            Logger.logLong(LOG_TAG, "onError: " + script);
                            webView.loadUrl(script);
                        }
                        Toast.makeText(LoginActivity.this,
                                StringUtils.builder("").append(e.getMessage()).toString(),
                                Toast.LENGTH_SHORT)
                                .show();
                        Logger.logErrorWithThrowable(LOG_TAG, "onError() called with: e = [" + e + "]", e);
                    }

                    @Override
                    public void onNext(EmptyResponse emptyResponse) {
                        Logger.logLong(LOG_TAG, "onNext() called with: phoneVerifyCode = [" + emptyResponse + "]");
                    }

                    @Override
                    public void onCompleted() {
                        Logger.logLong(LOG_TAG, "onCompleted() called");
                    }
                });
    }

    /**
     * 判断输入的手机号码是否合法
     *
     * @return 手机号码是否合法
     */
    private boolean isMobileValid() {
        final String mobile = usernameEdit.getText().toString();
        // An empty number fails before PhoneValidator is consulted.
        return !TextUtils.isEmpty(mobile) && PhoneValidator.isPhoneNumber(mobile);
    }

    /**
     * 配置WebView
     *
     * @param webView WebView
     */
    private void setupWebView(WebView webView) {
        webView.setBackgroundColor(0xffffffff);
        webView.setFocusableInTouchMode(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.clearCache(true);
        webView.requestFocus();
        webView.requestFocusFromTouch();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        configureWebSettings(webView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The only place pageLoaded becomes true; it stays true for the activity's
                // lifetime.
                pageLoaded = true;
            }
        });
        // webContainer must already be found here, which is why onCreate looks it up before
        // calling setupWebView.
        webContainer.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 添加Js Bridge
        webView.addJavascriptInterface(new JsBridge(), JS_BRIDGE_NAME);
        // 加载页面
        webView.loadUrl("https://app.example/validate.html");
    }


    /**
     * 点击登陆,开始登陆
     */
    private void login() {
        // Checks run in the order phone, code, protocol checkbox; the first failure shows its
        // error or shakes the checkbox row and returns without a request.
        if (!isMobileValid()) {
            usernameEdit.setError(getString(R.string.input_validate_mobile),
                    getErrorIcon());
            return;
        }
        if (!isPasswordValid()) {
            passwordEdit.setError(getString(R.string.input_validate_verify_code),
                    getErrorIcon());
            return;
        }
        if (!protocolCheckBox.isChecked()) {
            Animation animation = ShakeAnimation.createShake(true,
                    10, 25 * 10, 20);
            // Clears the finished animation from the checkbox's parent, so the row is left with no
            // animation attached.
            animation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    View protocolCbContainer = (View) protocolCheckBox.getParent();
                    protocolCbContainer.clearAnimation();
                }
            });
            View protocolCbContainer = (View) protocolCheckBox.getParent();
            protocolCbContainer.startAnimation(animation);
            return;
        }
        PanApiClient.getInstance().loginOrRegister(
                usernameEdit.getText().toString(),
                passwordEdit.getText().toString()
        ).map(new Func1<UserInfo, UserInfo>() {
            @Override
            public UserInfo call(final UserInfo userInfo) {
                // A failed save is only logged, and the login goes on with the returned user.
                if (!PrefsManager.getInstance().saveUser(userInfo)) {
                    Logger.logWarning(LOG_TAG, "Can not save login result to " +
                            "SharedPreferences.");
                }
                return userInfo;
            }
        }).concatMap(new Func1<UserInfo, Observable<VipInfo>>() {
            @Override
            public Observable<VipInfo> call(UserInfo userInfo) {
                // 发送全局Token广播
                TokenBroadcasts.sendTokenBroadcast(getApplicationContext(),
                        userInfo);
                // The broadcast reaches the receiver registered by the application, which kills
                // non-main processes and stores the credentials in the main one. Here the
                // credentials are set on the shared client before getUserLimit is requested, and
                // concatMap waits for that request's result before anything reaches the
                // subscriber.
                PanApiClient.getInstance().setUserId(userInfo.getAccount());
                PanApiClient.getInstance().setToken(userInfo.getToken());
                return PanApiClient.getInstance().getUserLimit();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogObserver<VipInfo>() {
                    @Override
                    public void onNext(final VipInfo vipInfo) {
                        // observeOn delivers results on the main thread, so saving the limit,
                        // starting MainActivity and finishing all run there.
                        PrefsManager.getInstance().saveUserLimit(vipInfo);
                    }

                    @Override
                    public void onCompleted() {
                        // Reached only when the whole chain completes; a failed chain never gets
                        // here, so the screen stays open. CLEAR_TASK with NEW_TASK empties the
                        // task, so back does not return to login.
                        startActivity(new Intent(LoginActivity.this,
                                MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        finish();
                    }
                });
    }

    /**
     * 验证密码是否合法
     *
     * @return 返回密码是否合法
     */
    private boolean isPasswordValid() {
        // Any non-empty code counts as valid.
        return !TextUtils.isEmpty(passwordEdit.getText().toString());
    }

    /**
     * 判断整个登录输入是否合法
     *
     * @return 登录输入是否合法
     */
    private boolean isLoginInputValid() {
        return isMobileValid() && isPasswordValid();
    }

    /**
     * 获取错误ICON
     *
     * @return 错误ICON
     */
    private Drawable getErrorIcon() {
        // setError's icon overload needs the drawable's bounds already set, so they are given the
        // intrinsic size.
        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable
                .ic_edit_error_login_input, getTheme());
        if (d != null) {
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        return d;
    }

    /**
     * 创建用户协议字符串
     *
     * @return 用户协议
     */
    private Spanned buildProtocolText() {
        // The spans cover character offsets 8 to 11 and 15 to 18 of txt_protocol, so the links
        // line up only while that string keeps its text at those positions in every translation.
        final SpannableStringBuilder ssb = new SpannableStringBuilder(
                getString(R.string.txt_protocol));
        // 设置用户服务协议
        ssb.setSpan(new BrowserLinkSpan(getString(R.string.link_user_protocol)),
                8, 12, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置隐私协议
        ssb.setSpan(new BrowserLinkSpan(getString(R.string.link_privacy_protocol)),
                15, 19, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * 创建JS与Web交互桥
     */
    public class JsBridge {
        /**
         * 验证码按钮请求验证码
         *
         * @param ans      验证码
         */
        @JavascriptInterface
        public void sendNvc(final String ans) {
            // JavaScript interface methods are called off the UI thread, so the request is posted
            // to it; if the number is invalid at that moment, nothing is sent.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isMobileValid()) {
                        requestVerifyCode(usernameEdit.getText().toString(), ans);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setVisibility(final int visibility) {
            Logger.logLong(LOG_TAG, StringUtils.builderOf("setVisibility: ", visibility, "  ")
                    .append(Thread.currentThread().getName())
                    .toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page passes a View visibility constant straight through to the
                    // container.
                    webContainer.setVisibility(visibility);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        webContainer = (FrameLayout) findViewById(R.id.web_container);
        // Built with the application context, so the WebView holds no reference to this activity.
        webView = new WebView(getApplicationContext());
        setupWebView(webView);


        usernameEdit = (EditText) findViewById(R.id.edit_username);
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        verifyCodeButton = (Button) findViewById(R.id.btn_get_verify_code);
        loginButton = (Button) findViewById(R.id.btn_login);
        protocolCheckBox = (CheckBox) findViewById(R.id.check_protocol);
        protocolText = (TextView) findViewById(R.id.text_protocol);

        // 设置用户协议
        protocolText.setText(buildProtocolText());
        // LinkMovementMethod makes the BrowserLinkSpan ranges respond to taps.
        protocolText.setMovementMethod(new LinkMovementMethod());
        protocolText.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protocolCheckBox.toggle();
            }
        }));
        protocolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        usernameEdit.addTextChangedListener(textWatcher);
        usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            // 设置当用户的手机号码不正确时显示出错的提示信息
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the error when focus leaves with an invalid number, and clears it on
                // gaining focus or once the number is valid.
                usernameEdit.setError(!hasFocus && !isMobileValid() ?
                        getString(R.string.input_validate_mobile) : null);
            }
        });
        // 设置输入框文本修改监听器，每次输入框内容改变都会触发
        passwordEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                isLoginInputValid();
            }
        });
        verifyCodeButton.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageLoaded) {
                    // Starts the countdown on the next message-loop turn and detaches textWatcher
                    // so edits cannot re-enable the button during it. getNVCCode then leads the
                    // page to call sendNvc, which sends the SMS request.
                    handler.post(new CountdownRunnable(
                            SystemClock.uptimeMillis() + countdownMillis));
                    usernameEdit.removeTextChangedListener(textWatcher);
                    webView.loadUrl("javascript:getNVCCode();");
                }
            }
        }));
        loginButton.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        }));
    }

    /**
     * 发送验证码后，验证码按钮进入60s倒计时状态。
     */
    public class CountdownRunnable implements Runnable {

        /**
         * Absolute end time on the SystemClock.uptimeMillis clock, the same time base postAtTime
         * uses.
         */
        public final long endTimeMillis;

        public CountdownRunnable(long endTimeMillis) {
            this.endTimeMillis = endTimeMillis;
        }

        @Override
        public void run() {
            final long currentTimeMillis = SystemClock.uptimeMillis();
            // Shows whole seconds rounded up: 59,990 ms left shows 60s and 500 ms shows 1s. Each
            // run reschedules itself one second after its own start.
            final long surplusMillis = endTimeMillis - currentTimeMillis;
            if (surplusMillis > 0) {
                verifyCodeButton.setEnabled(false);
                verifyCodeButton.setText(String.format(Locale.getDefault(),
                        "%ds", surplusMillis / 1000 + 1));
                handler.postAtTime(this, currentTimeMillis + 1000);
            } else {
                // When time is up, the label is restored, the button is enabled only for a valid
                // number, and textWatcher is reattached for later edits.
                verifyCodeButton.setText(R.string.btn_get_verify_code);
                if (isMobileValid()) {
                    verifyCodeButton.setEnabled(true);
                }
                usernameEdit.addTextChangedListener(textWatcher);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending countdown runs so that none touches the views after destruction.
        handler.removeCallbacksAndMessages(null);
        // The bridge is removed and the history cleared before destroy, which must be the last
        // call made on the WebView.
        webView.removeJavascriptInterface(JS_BRIDGE_NAME);
        webView.clearHistory();
        webView.destroy();
        webContainer.removeAllViews();
    }
}
