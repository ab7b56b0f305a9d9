/*
 * Gives fragments hosted by an AppCompatFragmentActivity lifecycle logging, toolbar wiring and a
 * chain of back-press handling. A back press arrives either from the root view's key listener or
 * from the toolbar's navigation button, goes to onBackPressed, and is passed on to
 * backPressHandler. Each child BaseFragment registers itself as its parent's handler in onResume,
 * so a press travels down to the most recently resumed child. Only an outermost BaseFragment
 * installs the action bar, and nested ones borrow its toolbar through getToolbar. onViewCreated
 * must assign mToolbar before onActivityCreated reads it.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.util.Logger;

import com.fenrovio.desktop.fragment.AppCompatFragmentActivity;
import com.halodesktop.cloud.R;

public class BaseFragment extends Fragment implements AppCompatFragmentActivity.BackPressHandler {

    /**
     * Taken from the runtime subclass, so each subclass logs under its own simple name.
     */
    public final String mLogTag;
    public Toolbar mToolbar;
    /**
     * Set by a child BaseFragment when it resumes; null means there is no child to pass a press
     * to.
     */
    public AppCompatFragmentActivity.BackPressHandler backPressHandler;

    public BaseFragment() {
        mLogTag = getClass().getSimpleName();
    }

    /**
     * Returns null before the view exists or after it is destroyed; the caller's chosen type
     * decides the cast.
     */
    public final <T extends View> T findViewById(@IdRes int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    public final void setupToolbar(Toolbar toolbar) {
        getHostActivity().setSupportActionBar(toolbar);
    }

    public void setBackPressHandler(AppCompatFragmentActivity.BackPressHandler backPressHandler) {
        this.backPressHandler = backPressHandler;
    }

    @Override
    public boolean onBackPressed() {
        Logger.logLong(mLogTag, "onBackPressed: ");
        // False when there is no handler or the handler declines, which lets the toolbar click
        // finish the activity and lets the key event pass on.
        return backPressHandler != null && backPressHandler.onBackPressed();
    }

    public final AppCompatFragmentActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        // Also throws when the fragment is detached, because getActivity is then null, so toolbar
        // and action-bar calls need an attached AppCompatFragmentActivity host.
        if (!(activity instanceof AppCompatFragmentActivity)) {
            throw new UnsupportedOperationException("");
        }
        return (AppCompatFragmentActivity) activity;
    }

    public final ActionBar getSupportActionBar() {
        return getHostActivity().getSupportActionBar();
    }

    public Toolbar getToolbar() {
        Fragment parentFragment = getParentFragment();
        // Recurses through BaseFragment parents, so a nested fragment returns the outermost
        // fragment's toolbar and its own mToolbar is not used here.
        return parentFragment instanceof BaseFragment ? ((BaseFragment) parentFragment).getToolbar() : mToolbar;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logLong(mLogTag, "onActivityCreated: ");
        // Nested fragments skip this so only the outermost one sets up the action bar and
        // navigation button.
        if (!(getParentFragment() instanceof BaseFragment)) {
            setupToolbar(mToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                // Uses getToolbar, which is this fragment's mToolbar here because there is no
                // BaseFragment parent.
                getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        boolean b = onBackPressed();
                        // If nothing in the handler chain consumes the press, the navigation
                        // button falls back to closing the activity.
                        if (!b) {
                            requireActivity().finish();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logLong(mLogTag, "onAttach: ");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLong(mLogTag, "onCreate: ");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.logLong(mLogTag, "onCreateView: ");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logLong(mLogTag, "onDestroy: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logLong(mLogTag, "onDestroyView: ");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logLong(mLogTag, "onDetach: ");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logLong(mLogTag, "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment parentFragment = getParentFragment();
        // The handler is replaced only when another child resumes; pausing does not clear it.
        if (parentFragment instanceof BaseFragment) {
            ((BaseFragment) parentFragment).setBackPressHandler(this);
        }
        Logger.logLong(mLogTag, "onResume: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logLong(mLogTag, "onStart: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logLong(mLogTag, "onStop: ");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.logLong(mLogTag, "onViewCreated: ");

        // Null when the layout has no view with this id.
        mToolbar = findViewById(R.id.toolbar);

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Other keys return false so they keep their normal handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return onBackPressed();
                }
                return false;
            }
        });
    }
}
