/*
 * Caches the views of one list row by id so lookups skip repeated tree searches, and offers empty
 * attach, bind and detach hooks.
 */
package app.widget;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.IdRes;

public class ViewHolder<Data> extends RecyclerView.ViewHolder
{
    public SparseArray<View>   views = new SparseArray<View>();

    public ViewHolder(@NonNull View itemView) {
        super(itemView);

        collectViews(itemView, views);
    }

    @SuppressWarnings("unchecked")
    public final <T extends View> T findView(@IdRes int id) {
        // On a miss it searches the row and stores the result. A stored null still reads back as
        // null, so the next call searches again.
        T foundView = (T)views.get(id);
        if(foundView == null) {
            foundView = (T)itemView.findViewById(id);
            views.put(id, foundView);
        }
        return foundView;
    }

    /**
     * Children are visited before their parent, so when ids repeat, the parent or the later
     * sibling wins.
     */
    private void collectViews(View view, SparseArray<View> views) {
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for(int i = 0; i < group.getChildCount(); ++i) {
                collectViews(group.getChildAt(i), views);
            }
        }
        if(view.getId() != View.NO_ID) {
            views.put(view.getId(), view);
        }
    }

    public void onAttach() {

    }

    public void bind(Data data) {

    }

    public void onDetach() {

    }
}
