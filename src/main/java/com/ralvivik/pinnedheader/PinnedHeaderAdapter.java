/*
 * Adapter base that marks which positions pin to the header through isPinnedPosition, and by
 * default builds and binds the pinned header view with the same onCreateViewHolder and
 * onBindViewHolder used for normal items.
 */
package com.ralvivik.pinnedheader;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * 支持固定头部的adapter
 *
 * @param <VH> ViewHolder
 */
public abstract class PinnedHeaderAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * 标识哪个item是需要固定到header
     *
     * @param position 数据的位置
     * @return 是否将某个position固定到header
     */
    public abstract boolean isPinnedPosition(int position);

    /**
     * Override to give the pinned header its own holder instead of a normal item holder.
     */
    public RecyclerView.ViewHolder onCreatePinnedViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder(parent, viewType);
    }

    public void onBindPinnedViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position);
    }

}
