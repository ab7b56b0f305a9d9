/*
 * An InputDialog preset with an existing entry's name for renaming, with its own title and hint.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.halodesktop.cloud.R;

public class RenameDialog extends InputDialog {
    public String entryName;

    public RenameDialog(@NonNull Context context, String entryName) {
        super(context);
        this.entryName = entryName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView dialogTitle = findViewById(R.id.text_dialog_title);
        dialogTitle.setText(R.string.edit_entry_name);
        EditText entryNameEdit = findViewById(R.id.edit_entry_name);
        entryNameEdit.setHint(R.string.hint_input_entry_name);
        // setText triggers the parent's watcher, so OK starts enabled for a non-empty name;
        // selecting the whole name lets typing replace it at once.
        entryNameEdit.setText(entryName);
        entryNameEdit.setSelection(0, entryName.length());
    }
}
