package com.fenrovio.desktop.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.cloud.api.PanApiClient;
import app.util.PrefsManager;

import java.util.concurrent.Callable;

import stubs.CloudApiStub;

/**
 * Starts the cloud stand-in and points the app's API setting at it; runs the main looper until
 * the background replies have arrived.
 */
public final class AppTestSupport {

    public static CloudApiStub startServer() throws Exception {
        CloudApiStub server = new CloudApiStub();
        PrefsManager.getInstance().getConfigPrefs().edit()
                .putString(PanApiClient.KEY_API_URL, server.url()).commit();
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
