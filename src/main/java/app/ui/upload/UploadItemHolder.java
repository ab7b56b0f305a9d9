/*
 * Row holder for finished uploads; it reuses the loaded item holder unchanged, passing the view
 * and listener through.
 */
package app.ui.upload;

import android.view.View;

import app.download.list.item.ItemInteractionListener;
import app.download.list.item.LoadedItemViewHolder;

public class UploadItemHolder extends LoadedItemViewHolder {
    public UploadItemHolder(View itemView, ItemInteractionListener listener) {
        super(itemView, listener);
    }

}
