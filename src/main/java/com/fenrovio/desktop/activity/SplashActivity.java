/*
 * Shows a splash screen and decides which screen opens next. On the first launch (stored version
 * not 1) it records the version and opens the guide after 3 seconds. Otherwise it calls checkToken
 * in the background and, within a 3-second window, routes to the main screen or to login, both
 * through PermissionActivity. All delayed work runs on one main-thread Handler, whose queue is
 * cleared on navigation and in onDestroy so that only one route fires.
 */
package com.fenrovio.desktop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.cloud.api.LogObserver;
import app.cloud.api.PanApiClient;
import app.cloud.model.LevelInfo;
import app.util.PrefsManager;
import app.util.StatusBarUtil;

import com.bumptech.glide.Glide;
import com.halodesktop.cloud.R;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SplashActivity extends AppCompatActivity {
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  private Subscription subscription;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    StatusBarUtil.hideSystemUi(this);

    setContentView(R.layout.activity_splash);

    ImageView splashImage = (ImageView) findViewById(R.id.img_splash);
    Glide.with(this)
      .load("")
      .into(splashImage);

    // Show the guide UI for the first launch
    if (isFirstLaunch()) {
      PrefsManager.getInstance().setVersion(1);
      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          navigateToGuide();
        }
      }, 3000);
    }
    else {
      // The start time feeds the minimum-display delay in onNext: a reply after 1200 ms leaves a
      // delay of 3000 - 1200 = 1800 ms.
      final long startTime = SystemClock.uptimeMillis();

      subscription = PanApiClient.getInstance()
        .checkToken()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new LogObserver<LevelInfo>() {
          @Override
          public void onNext(LevelInfo levelInfo) {
            // Cancel the timeout
            mainHandler.removeCallbacksAndMessages(null);

            // Keep the splash visible for 3 seconds in total before navigating
            mainHandler.postDelayed(new DelayedNavigation(levelInfo),
              3000 - (SystemClock.uptimeMillis() - startTime));
          }

          @Override
          public void onError(Throwable e) {
            // A failed check goes straight to login; navigateToLogin also clears the pending
            // timeout.
            navigateToLogin();
          }
        });

      // If no result arrives within 3 seconds, this drops the subscription and routes to login;
      // onNext cancels it by clearing the handler queue.
      mainHandler.postDelayed(new UnsubscribeTimeout(subscription), 3000);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clearing the queue and unsubscribing keep a late timer or network callback from navigating
    // after the activity is gone.
    mainHandler.removeCallbacksAndMessages(null);
    if (subscription != null) {
      subscription.unsubscribe();
    }
  }

  private boolean isFirstLaunch() {
    return PrefsManager.getInstance().getVersion() != 1;
  }

  private void navigateToGuide() {
    startActivity(new Intent(this, GuideActivity.class));
    finish();
  }

  /**
   * Both routes wrap the real destination in PermissionActivity's "intent" extra so the
   * permissions are checked before it opens.
   */
  private void navigateToLogin() {
    mainHandler.removeCallbacksAndMessages(null);

    Intent intent = new Intent(this, PermissionActivity.class)
      .putExtra("intent", new Intent(this, LoginActivity.class));
    startActivity(intent);
    finish();
  }

  private void navigateToMain() {
    Intent intent = new Intent(this, PermissionActivity.class)
      .putExtra("intent", new Intent(this, MainActivity.class));
    startActivity(intent);
    finish();
  }

  private class UnsubscribeTimeout implements Runnable {
    private final Subscription subscription;

    UnsubscribeTimeout(Subscription subscription) {
      this.subscription = subscription;
    }

    @Override
    public void run() {
      subscription.unsubscribe();
      navigateToLogin();
    }
  }

  private class DelayedNavigation implements Runnable {
    private final LevelInfo result;

    DelayedNavigation(LevelInfo result) {
      this.result = result;
    }

    @Override
    public void run() {
      // A token check that answered but reported an invalid result still ends at login.
      if (result.isValid()) {
        navigateToMain();
      } else {
        navigateToLogin();
      }
    }
  }
}
