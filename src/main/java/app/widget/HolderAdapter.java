/*
 * RecyclerView adapter that inflates holders through createViewHolder and forwards attach and
 * detach events to each holder's onAttach and onDetach hooks.
 */
package app.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

public abstract class HolderAdapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH>
{
    /**
     * Subclasses override this to build their holders; the base version returns null.
     */
    public VH createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull VH holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAttach();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull VH holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDetach();
    }

    @Override
    @NonNull
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater comes from the parent's context, so holders inflate with that context's
        // theme.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return createViewHolder(inflater, parent, viewType);
    }
}
