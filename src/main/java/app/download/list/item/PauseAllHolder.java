/*
 * Header row for the unfinished downloads section. bind formats the Integer item into a
 * subclass-chosen string and shows it as the title, and a debounced button calls onPauseAllClick.
 */
package app.download.list.item;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.widget.ClickUtils;
import app.widget.ViewHolder;

import com.halodesktop.cloud.R;

public class PauseAllHolder extends ViewHolder<Integer> {
    public PauseAllHolder(@NonNull View itemView) {
        super(itemView);

        // Attached once here rather than in bind, because the action does not depend on the bound
        // item.
        View btnPause = findView(R.id.btn_pause_all_loading);
        btnPause.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPauseAllClick();
            }
        }));
    }

    @Override
    public void bind(Integer item) {
        super.bind(item);
        Context context = itemView.getContext();

        TextView textTitle = (TextView) findView(R.id.text_item_name);
        String text = context.getString(getFormatRes(), item);
        textTitle.setText(text);
    }

    /**
     * Both hooks throw by default, so a subclass must override them before bind runs or the button
     * is clicked.
     */
    public int getFormatRes() {
        throw new UnsupportedOperationException("Not implements");
    }

    public void onPauseAllClick() {
        throw new UnsupportedOperationException("Not implements");
    }
}
