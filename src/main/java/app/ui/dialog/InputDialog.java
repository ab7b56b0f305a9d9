/*
 * A bottom-anchored single-field input dialog. onCreate inflates the layout, styles the window,
 * and wires the OK button so it is enabled only while the field has text. OK reports the entry to
 * an OnConfirmListener only when FileUtils.isValidFileName accepts it. Subclasses call
 * super.onCreate first, then retitle and fill the same views.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import app.util.FileUtils;
import app.widget.ClickUtils;
import app.widget.SimpleTextWatcher;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.halodesktop.cloud.R;

public class InputDialog extends Dialog {
    /**
     * Read at click time, so it can be set before or after the dialog is shown; if it is null, a
     * valid OK press does nothing.
     */
    public OnConfirmListener listener;
    public EditText nameEdit;
    public View okButton;

    public InputDialog(@NonNull Context context) {
        super(context);
    }

    public InputDialog(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public InputDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bottom_sheet_dialog_add_folder);
        final Window window = getWindow();
        if (window != null) {
            final Context context = getContext();
            // A white decor with zero padding, bottom gravity and full width makes the dialog sit
            // flush along the screen's lower edge.
            final View contentView = window.getDecorView();
            contentView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, context.getTheme()));
            contentView.setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        nameEdit = findViewById(R.id.edit_entry_name);
        okButton = findViewById(R.id.ok);
        nameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // Any text change, including setText from a subclass, re-evaluates this; an empty
                // field disables OK.
                okButton.setEnabled(s != null && s.length() > 0);
            }
        });
        View cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() runs any OnCancelListener given to the constructor and then dismisses
                // the dialog.
                cancel();
            }
        }));
        okButton.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable name = nameEdit.getText();
                // The dialog is not dismissed here; the listener receives the dialog so it can
                // close it after handling the name.
                if (FileUtils.isValidFileName(name.toString())) {
                    if (listener != null) {
                        listener.onConfirm(InputDialog.this, name);
                    }
                } else {
                    // When the name is invalid, the dialog stays open with the typed text intact.
                    Toast.makeText(getContext(), "请输入正确的文件名", Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    public interface OnConfirmListener {
        void onConfirm(DialogInterface dialog, Editable input);
    }
}
