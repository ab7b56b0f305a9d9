/*
 * Header for the in-progress uploads section. It uses the uploading title format, and its
 * pause-all click calls TransferManager.resetTransfer with argument 1.
 */
package app.ui.upload;

import android.view.View;

import app.transfer.TransferManager;
import app.download.list.item.PauseAllHolder;

import com.halodesktop.cloud.R;

public class UploadingItemHolder extends PauseAllHolder {
    public UploadingItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getFormatRes() {
        return R.string.format_uploading_title;
    }

    @Override
    public void onPauseAllClick() {
        TransferManager.getInstance().resetTransfer(1);
    }
}
