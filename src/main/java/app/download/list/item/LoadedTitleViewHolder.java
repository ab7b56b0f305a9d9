/*
 * Shows a section title whose string resource is formatted with the section's count.
 */
package app.download.list.item;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.widget.ViewHolder;

import com.halodesktop.cloud.R;

public class LoadedTitleViewHolder extends ViewHolder<Integer>  {

    public LoadedTitleViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @StringRes
    public int getTextResId() {
        // Subclasses must override this; FileListAdapter.createLoadedTitleHolder builds this base
        // class directly, so that adapter needs a subclass there before any bind.
        throw new UnsupportedOperationException("Not implements");
    }

    @Override
    public void bind(Integer integer) {
        super.bind(integer);

        Context context = itemView.getContext();
        TextView name = (TextView) findView(R.id.text_item_name);

        int textResId = getTextResId();
        // A resource id of 0 leaves the text as inflated.
        if (textResId != 0) {
            name.setText(context.getString(textResId, integer));
        }
    }
}
