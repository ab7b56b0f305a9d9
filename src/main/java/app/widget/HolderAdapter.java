package app.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import b.b.h0;

public abstract class HolderAdapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH>
{
    /**
     * Subclasses override this to build holders; this default returns null, which
     * onCreateViewHolder passes on unchanged.
     */
    public VH createViewHolder(@h0 LayoutInflater inflater, @h0 ViewGroup parent, int viewType) {
        return null;
    }

    /**
     * Pairs each holder's onAttach and onDetach with its view entering and leaving the window.
     */
    @Override
    public void onViewAttachedToWindow(@h0 VH holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAttach();
    }

    @Override
    public void onViewDetachedFromWindow(@h0 VH holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDetach();
    }

    @Override
    @h0
    public VH onCreateViewHolder(@h0 ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return createViewHolder(inflater, parent, viewType);
    }
}
