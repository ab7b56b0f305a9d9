/*
 * Header for in-progress downloads. The title uses the downloading format string, and the button
 * sets every download to status 1, the value TaskHolder passes when pausing a single task.
 */
package app.download.list.task;

import android.view.View;

import app.download.list.item.PauseAllHolder;
import app.download.DownloadManagerWrapper;

import com.halodesktop.cloud.R;

public class DownloadingPauseAllHolder extends PauseAllHolder {
    public DownloadingPauseAllHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getFormatRes() {
        return R.string.format_downloading_title;
    }

    @Override
    public void onPauseAllClick() {
        DownloadManagerWrapper.getInstance().setAllStatus(1);
    }
}
