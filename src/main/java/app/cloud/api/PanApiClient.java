/*
 * Sends each cloud API call as one form-encoded HTTP POST and turns the reply into an Rx
 * Observable of its data. Each public method builds its params object, names the reply class and
 * gives a function that picks that method's DataResponse out of the parsed reply; call does the
 * shared request, parsing and errno check. One process-wide instance is made by init and read
 * through getInstance, and the token and uid it sends are shared mutable state, loaded from
 * PrefsManager at construction and replaced by the setters. Nothing is sent until an Observable is
 * subscribed.
 */
package app.cloud.api;

import android.content.Context;

import app.cloud.model.EmptyResponse;
import app.cloud.model.FileListPage;
import app.cloud.model.FileOpResult;
import app.cloud.model.IdName;
import app.cloud.model.LevelInfo;
import app.cloud.model.OssConfig;
import app.cloud.model.SyncLimits;
import app.cloud.model.UpdateInfo;
import app.cloud.model.UserInfo;
import app.cloud.model.VipInfo;
import app.net.crypto.EncryptInterceptor;
import app.net.json.DateDeserializer;
import app.net.response.CheckTokenResponse;
import app.net.response.CheckUpdateResponse;
import app.net.response.FileListResponse;
import app.net.response.GlobalConfigResponse;
import app.net.response.LoginResponse;
import app.net.response.OperateFileResponse;
import app.net.response.PhoneVerifyCodeResponse;
import app.net.response.StsResponse;
import app.net.response.UserDownFlowResponse;
import app.net.response.UserLimitResponse;
import app.util.Logger;
import app.util.PrefsManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;

/**
 * Client of the cloud API: every method posts one JSON object naming the method, its parameters,
 * the user's uid and token; the reply is keyed by the method name.
 */
public class PanApiClient {
    public static final String TAG = PanApiClient.class.getSimpleName();
    /**
     * The setting in PrefsManager's config prefs that holds the server address.
     */
    public static final String KEY_API_URL = "api_url";
    public static final String DEFAULT_API_URL = "https://api.halodesktop.example/api";

    /**
     * Null until init runs, so getInstance callers depend on init having been called first.
     */
    private static PanApiClient instance;

    public final OkHttpClient httpClient;
    public final Gson gson;
    /**
     * Volatile so a value set on one thread is seen by requests running on another; call reads
     * token and userId when subscribed, not when the Observable is built.
     */
    public volatile String token;
    public volatile String userId;

    public PanApiClient(Context context) {
        // Every request passes through EncryptInterceptor; a connect over 15 s or a read over 30 s
        // fails the call with an IOException.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new EncryptInterceptor(context))
                .build();
        // Date fields in replies are parsed by DateDeserializer instead of Gson's default date
        // handling.
        gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
        PrefsManager prefs = PrefsManager.getInstance();
        // Without PrefsManager set up, token and userId stay null until the setters run.
        if (prefs != null) {
            token = prefs.getToken();
            userId = prefs.getUid();
        }
    }

    /**
     * Only the first call builds the client; later calls are ignored, even with another Context.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new PanApiClient(context);
        }
    }

    public static PanApiClient getInstance() {
        return instance;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getApiUrl() {
        // Read on every request, so a changed api_url takes effect on the next call; unlike the
        // constructor, this needs PrefsManager.getInstance() to be non-null.
        return PrefsManager.getInstance().getConfigPrefs().getString(KEY_API_URL, DEFAULT_API_URL);
    }

    public Observable<LevelInfo> checkToken() {
        // Sends no params; the uid and token that call adds are what identify the session being
        // checked.
        return call("checkToken", new JsonObject(), CheckTokenResponse.class,
                new Func1<CheckTokenResponse, DataResponse<LevelInfo>>() {
                    @Override
                    public DataResponse<LevelInfo> call(CheckTokenResponse r) {
                        return r.getCheckToken();
                    }
                });
    }

    public Observable<EmptyResponse> getPhoneVerifyCode(String phone, String ans) {
        JsonObject params = new JsonObject();
        params.addProperty("phone", phone);
        params.addProperty("ans", ans);
        return call("getPhoneVerifyCode", params, PhoneVerifyCodeResponse.class,
                new Func1<PhoneVerifyCodeResponse, DataResponse<EmptyResponse>>() {
                    @Override
                    public DataResponse<EmptyResponse> call(PhoneVerifyCodeResponse r) {
                        return r.getPhoneVerifyCode();
                    }
                });
    }

    public Observable<UserInfo> loginOrRegister(String phone, String code) {
        JsonObject params = new JsonObject();
        params.addProperty("phone", phone);
        params.addProperty("code", code);
        return call("loginOrRegister", params, LoginResponse.class,
                new Func1<LoginResponse, DataResponse<UserInfo>>() {
                    @Override
                    public DataResponse<UserInfo> call(LoginResponse r) {
                        return r.getLoginOrRegister();
                    }
                });
    }

    public Observable<VipInfo> getUserLimit() {
        return call("userLimit", new JsonObject(), UserLimitResponse.class,
                new Func1<UserLimitResponse, DataResponse<VipInfo>>() {
                    @Override
                    public DataResponse<VipInfo> call(UserLimitResponse r) {
                        return r.getUserLimit();
                    }
                });
    }

    public Observable<FileListPage> listFiles(String time, int opt) {
        JsonObject params = new JsonObject();
        params.addProperty("max_tm", time);
        params.addProperty("opt", opt);
        return call("getFileList", params, FileListResponse.class,
                new Func1<FileListResponse, DataResponse<FileListPage>>() {
                    @Override
                    public DataResponse<FileListPage> call(FileListResponse r) {
                        return r.getFileList();
                    }
                });
    }

    /**
     * @param json a JSON array of file operations, as FileOperationJson and SyncJson write them
     */
    public Observable<List<FileOpResult>> operateFileObjectJson(String json) {
        JsonObject params = new JsonObject();
        // The string is parsed now, when this method is called, so malformed JSON throws
        // JsonSyntaxException to the caller instead of reaching onError.
        params.add("list", JsonParser.parseString(json));
        return call("operateFileObject", params, OperateFileResponse.class,
                new Func1<OperateFileResponse, DataResponse<List<FileOpResult>>>() {
                    @Override
                    public DataResponse<List<FileOpResult>> call(OperateFileResponse r) {
                        return r.getOperateFileObject();
                    }
                });
    }

    public Observable<OssConfig> getSts() {
        return call("getSTS", new JsonObject(), StsResponse.class,
                new Func1<StsResponse, DataResponse<OssConfig>>() {
                    @Override
                    public DataResponse<OssConfig> call(StsResponse r) {
                        return r.getSts();
                    }
                });
    }

    public Observable<SyncLimits> getGlobalConfig() {
        return call("globalConfig", new JsonObject(), GlobalConfigResponse.class,
                new Func1<GlobalConfigResponse, DataResponse<SyncLimits>>() {
                    @Override
                    public DataResponse<SyncLimits> call(GlobalConfigResponse r) {
                        return r.getGlobalConfig();
                    }
                });
    }

    public Observable<UpdateInfo> checkUpdate(String packageName, int versionCode) {
        JsonObject params = new JsonObject();
        params.addProperty("package", packageName);
        params.addProperty("version_code", versionCode);
        return call("checkUpdate", params, CheckUpdateResponse.class,
                new Func1<CheckUpdateResponse, DataResponse<UpdateInfo>>() {
                    @Override
                    public DataResponse<UpdateInfo> call(CheckUpdateResponse r) {
                        return r.getCheckUpdate();
                    }
                });
    }

    public Observable<IdName> userDownFlowWithhold(long size, String name, String md5) {
        JsonObject params = new JsonObject();
        params.addProperty("size", size);
        params.addProperty("name", name);
        params.addProperty("md5", md5);
        return call("userDownFlowWithhold", params, UserDownFlowResponse.class,
                new Func1<UserDownFlowResponse, DataResponse<IdName>>() {
                    @Override
                    public DataResponse<IdName> call(UserDownFlowResponse r) {
                        return r.getUserDownFlowWithhold();
                    }
                });
    }

    /**
     * Posts the method when subscribed and emits its data, or a ServerException for a nonzero
     * errno.
     */
    private <P extends Payload<P>, T> Observable<T> call(final String method, final JsonObject params,
                                                         final Class<P> payloadClass,
                                                         final Func1<P, DataResponse<T>> reply) {
        // fromCallable defers the request until subscription and runs it on the subscribing
        // thread, so callers pick the thread with subscribeOn; each subscription sends a fresh
        // request.
        return Observable.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // The body reads like {"method":"getSTS","params":{},"uid":...,"token":...} and
                // goes out as the single form field params.
                JsonObject body = new JsonObject();
                body.addProperty("method", method);
                body.add("params", params);
                body.addProperty("uid", userId);
                body.addProperty("token", token);
                Request request = new Request.Builder()
                        .url(getApiUrl())
                        .post(new FormBody.Builder().add("params", body.toString()).build())
                        .build();
                Logger.logLong(TAG, "request " + method + ": " + params);
                // try-with-resources closes the Response, releasing the connection even when a
                // check below throws.
                try (Response response = httpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        // Transport failures are IOExceptions, kept apart from ApiException, which
                        // is only raised for replies that arrived.
                        throw new IOException("HTTP " + response.code() + " for " + method);
                    }
                    String json = response.body().string();
                    Logger.logLong(TAG, "reply " + method + ": " + json);
                    // Gson fills the payload class and reply picks the field named after the
                    // method; a reply lacking that key yields null and so the ApiException below.
                    DataResponse<T> data = reply.call(gson.fromJson(json, payloadClass));
                    if (data == null) {
                        throw new ApiException("no reply for " + method);
                    }
                    // Any nonzero errno, negative too, fails the Observable with ServerException
                    // carrying errno and msg; only errno 0 emits the data field.
                    if (data.getErrno() != 0) {
                        throw new ApiException.ServerException(data.getErrno(), data.getMsg());
                    }
                    return data.getData();
                }
            }
        });
    }
}
