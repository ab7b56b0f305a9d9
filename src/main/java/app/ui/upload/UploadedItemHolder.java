/*
 * Title row for the finished uploads section; it only overrides the string resource used for the
 * header text.
 */
package app.ui.upload;

import android.view.View;

import androidx.annotation.NonNull;

import app.download.list.item.LoadedTitleViewHolder;

import com.halodesktop.cloud.R;

public class UploadedItemHolder extends LoadedTitleViewHolder {
    public UploadedItemHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public int getTextResId() {
        return R.string.format_uploaded_title;
    }
}
