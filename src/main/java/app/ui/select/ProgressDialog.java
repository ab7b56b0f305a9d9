/*
 * Shows a modal dialog with a spinning drawable and a fixed message while a long operation runs.
 * onCreate builds the spinner and its animator. onStart and onStop start and cancel the animation
 * in step with the dialog being shown and hidden.
 */
package app.ui.select;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.drawable.LoadingSpinnerDrawable;

import com.halodesktop.cloud.R;

public class ProgressDialog extends Dialog {
    private final String message;
    private ValueAnimator spinAnimator;

    public ProgressDialog(@NonNull Context context, String message) {
        super(context, R.style.progressDialog);
        this.message = message;
    }

    /**
     * Converts dp to pixels with the display metrics; at density 2, 30 dp gives 60 px.
     */
    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext()
                .getResources()
                .getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_progress_dialog);
        ImageView icon = findViewById(R.id.ic_progress);
        final LoadingSpinnerDrawable spinnerDrawable = new LoadingSpinnerDrawable();
        spinnerDrawable.setRadius(dpToPx(30));
        spinnerDrawable.setStrokeWidth(dpToPx(4));
        // Counts 0 to 12 over 800 ms and restarts forever. Each integer step goes to the
        // drawable's setRotation, so the spinner moves in discrete steps.
        spinAnimator = ValueAnimator.ofInt(0, 12);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setRepeatMode(ValueAnimator.RESTART);
        spinAnimator.setDuration(800);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int entryIds = (int) animation.getAnimatedValue();
                spinnerDrawable.setRotation(entryIds);
            }
        });
        icon.setImageDrawable(spinnerDrawable);
        TextView decription = findViewById(R.id.message);
        decription.setText(message);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The animator exists here because Dialog runs onCreate before its first onStart.
        spinAnimator.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled on stop so the infinite animator does not keep running once the dialog is
        // hidden.
        spinAnimator.cancel();
    }
}
