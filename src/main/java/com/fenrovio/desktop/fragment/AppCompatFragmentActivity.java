/*
 * Hosts any BaseFragment in a bare container. startFragment packs the fragment's class name and
 * arguments into the intent. On a fresh start, onCreate builds the fragment from those extras;
 * after recreation the fragment manager restores the existing one. A back press is offered to the
 * fragment first when it implements BackPressHandler.
 */
package com.fenrovio.desktop.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.ui.BaseFragment;

/**
 * Hosts one BaseFragment, named by class in the "fragment" extra with its "args". Back presses go
 * to the fragment first.
 */
public class AppCompatFragmentActivity extends AppCompatActivity {
    public static final String EXTRA_FRAGMENT = "fragment";
    public static final String EXTRA_ARGS = "args";

    /**
     * Return true when the fragment has handled the press, so the activity stops there.
     */
    public interface BackPressHandler {
        boolean onBackPressed();
    }

    /**
     * No FLAG_ACTIVITY_NEW_TASK is added, so the context should be an Activity.
     */
    public static void startFragment(Context context, Class<? extends BaseFragment> cls, Bundle args) {
        Intent intent = new Intent(context, AppCompatFragmentActivity.class)
                .putExtra(EXTRA_FRAGMENT, cls.getName())
                .putExtra(EXTRA_ARGS, args);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The container id is derived from android.R.id.content so it differs from the window's
        // own content frame. onBackPressed looks the fragment up with the same expression, so the
        // two must stay equal.
        container.setId(android.R.id.content + 1);
        setContentView(container);
        // Skipped on recreation, because the fragment manager has already restored the fragment
        // and a second one would be stacked on it.
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra(EXTRA_FRAGMENT);
            // Instantiation goes through the fragment factory by class name, so the class needs a
            // public no-argument constructor; a missing or unknown name fails here.
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), name);
            // Without an "args" extra the fragment gets null arguments.
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_ARGS));
            getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(), fragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content + 1);
        // A handler returning false, or a fragment without one, falls through to the default back
        // handling.
        if (fragment instanceof BackPressHandler && ((BackPressHandler) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
