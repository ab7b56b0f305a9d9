/*
 * Title for the finished downloads section, using the downloaded title string.
 */
package app.download.list.task;

import android.view.View;

import androidx.annotation.NonNull;

import app.download.list.item.LoadedTitleViewHolder;

import com.halodesktop.cloud.R;

public class TitleHolder extends LoadedTitleViewHolder {
    public TitleHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public int getTextResId() {
        return R.string.format_downloaded_title;
    }
}
