/*
 * Rewrites outgoing form POSTs so the first form value is encrypted, Base64-encoded and sent as
 * the only field, data, with a token query parameter derived from that encoded string. On a
 * successful reply it Base64-decodes and decrypts the body, then hands the caller plain bytes.
 * Other HTTP methods and non-form bodies pass through untouched. encrypt and decrypt are mirror
 * steps around CryptUtil, and both need the stored context.
 */
package app.net.crypto;

import android.content.Context;
import android.util.Base64;

import app.util.Logger;
import app.util.Md5Utils;

import com.fenrovio.desktop.encrypt.CryptUtil;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 对于token的取值是这样的：Md5(前缀 + Md5(params["data"]) + "_desktop")
 */
public class EncryptInterceptor implements Interceptor {
    public final static String TAG = EncryptInterceptor.class.getSimpleName();
    /**
     * Static, so switching it affects every instance; it gates all the diagnostic logging below.
     */
    public static boolean logEnabled = true;
    public final Context context;

    public EncryptInterceptor(Context context) {
        // Keeps the application context so the interceptor does not hold on to a shorter-lived
        // context such as an Activity.
        this.context = context.getApplicationContext();
    }

    private String encrypt(String data) {
        final byte[] bytes = CryptUtil.encode(context, data);
        // NO_WRAP keeps the encoded text on one line, with no newlines inside the form value.
        return new String(Base64.encode(bytes, Base64.NO_WRAP | Base64.NO_CLOSE));
    }

    private String decrypt(byte[] data) {
        final byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
        return CryptUtil.decode(context, encrypted, encrypted.length);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        if (!"post".equalsIgnoreCase(request.method())) {
            return chain.proceed(request);
        }
        final RequestBody body = request.body();
        if (!(body instanceof FormBody)) {
            return chain.proceed(request);
        }
        // Only the first field's value is encrypted; its name and any further fields are dropped
        // from the rebuilt body.
        final String json = ((FormBody) body).value(0);
        final String encrypt = encrypt(json);
        if (logEnabled) {
            Logger.logLong(TAG, "encrypt: " + encrypt);
        }
        final RequestBody encryptBody = new FormBody.Builder().add("data", encrypt).build();
        if (logEnabled) {
            Logger.logLong(TAG, "intercept: " + Arrays.toString(encrypt.getBytes()));
            Logger.logLong(TAG, "encryptmd5:" + Md5Utils.stringMd5(encrypt).toLowerCase());
        }
        // The inner digest is taken of the Base64 ciphertext, not the plain JSON, so it matches
        // the data field exactly as sent.
        final String format = String.format("acme_%s_desktop", Md5Utils.stringMd5(encrypt).toLowerCase());
        if (logEnabled) {
            Logger.logLong(TAG, "format: " + format);
        }
        final String token = Md5Utils.stringMd5(format).toLowerCase();
        if (logEnabled) {
            Logger.logLong(TAG, "token: " + token);
        }
        // setEncodedQueryParameter replaces any token already on the URL rather than adding a
        // second one.
        final HttpUrl url = request.url().newBuilder()
                .setEncodedQueryParameter("token", token)
                .build();
        if (logEnabled) {
            Logger.logLong(TAG, "url: " + url.toString());
        }
        final Response response = chain.proceed(request.newBuilder().url(url).post(encryptBody).build());
        // Failed replies and responses without a body are returned exactly as the server sent
        // them, with no decryption.
        if (!response.isSuccessful()) {
            return response;
        }
        final ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return response;
        }
        // bytes() reads the whole body into memory and consumes it, which is why a new body has to
        // be built below.
        final String decrypt = decrypt(responseBody.bytes());
        final byte[] plainBytes = decrypt.getBytes();
        final Headers headers = response.headers().newBuilder()
                .add("Content-Length", String.valueOf(plainBytes.length))
                .build();
        final ResponseBody realResponseBody = ResponseBody.create(responseBody.contentType(), plainBytes);
        // request(request) makes the response report the caller's original unencrypted request.
        return response.newBuilder().headers(headers).body(realResponseBody).request(request).build();
    }
}
