/*
 * Reuses InputDialog's layout and behaviour for creating a folder, changing only the title and the
 * hint.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.halodesktop.cloud.R;

public class NewFolderDialog extends InputDialog {
    public NewFolderDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first, because it sets the content view that the lookups below depend on.
        super.onCreate(savedInstanceState);
        TextView dialogTitle = findViewById(R.id.text_dialog_title);
        dialogTitle.setText(R.string.new_folder);
        EditText entryName = findViewById(R.id.edit_entry_name);
        entryName.setHint(R.string.hint_input_folder_name);
    }
}
