/*
 * Generic RecyclerView adapter base that owns a mutable item list, the context and an inflater,
 * and passes item taps on through OnItemClickListener. Subclasses create and bind holders and set
 * themselves as each row's click listener. The list mutators here never call the notify methods,
 * so callers must notify the RecyclerView after changing items.
 */
package com.cytator.filemaster.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements View.OnClickListener {
    protected List<T> items;
    protected Context context;
    protected LayoutInflater inflater;
    protected OnItemClickListener itemClickListener;

    @Override
    public long getItemId(int position) {
        setHasStableIds(true);
        // Ids come from the item's hashCode, so equal items share an id. The position must be
        // below getItemCount, because getItem returns null beyond it.
        return getItem(position).hashCode();
    }

    public BaseListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public List<T> getItems() {
        return this.items;
    }

    public boolean addItem(T item) {
        return this.items.add(item);
    }

    public boolean addAll(Collection<T> items) {
        // A null collection returns false instead of throwing.
        if (items == null) return false;
        return this.items.addAll(items);
    }

    public boolean removeItem(T item) {
        return items.remove(item);
    }

    public T removeAt(int index) {
        return items.remove(index);
    }

    public boolean containsItem(T item) {
        return items.contains(item);
    }

    public void clear() {
        items.clear();
    }

    public T getItem(int position) {
        // A position at or past the size gives null, for example position 3 with 3 items.
        if (position < getItemCount())
            return items.get(position);
        return null;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Does nothing; subclasses override it and call super first.
     */
    @Override
    public void onClick(View v) {

    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.Adapter<?> adapter, int position);
    }
}
