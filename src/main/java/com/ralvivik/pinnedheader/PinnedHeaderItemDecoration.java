/*
 * Keeps a section header pinned at the top of a RecyclerView whose adapter is a
 * PinnedHeaderAdapter. On every draw pass, onDrawOver finds the nearest header at or before the
 * first visible item and binds it into a cached holder. It then measures the header, draws it over
 * the list, and pushes it up when the next header reaches it. The position and rect of what was
 * drawn are kept for getPinnedHeaderPosition and getPinnedHeaderRect, which hold -1 and null when
 * no header was drawn in the last pass.
 */
package com.ralvivik.pinnedheader;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws, over the list, the header of the section the first visible item belongs to. The next
 * header pushes it up as it reaches the top.
 */
public class PinnedHeaderItemDecoration extends RecyclerView.ItemDecoration implements IPinnedHeaderDecoration {

    private int mPinnedHeaderPosition = -1;
    private Rect mPinnedHeaderRect = null;
    private RecyclerView.ViewHolder mPinnedHolder;
    /**
     * View type of mPinnedHolder; a new holder is created only when the header type changes.
     */
    private int mPinnedViewType = -1;

    @Override
    @SuppressWarnings("unchecked")
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Cleared first, so the getters never report a header from an earlier frame.
        mPinnedHeaderPosition = -1;
        mPinnedHeaderRect = null;
        if (!(parent.getAdapter() instanceof PinnedHeaderAdapter) || parent.getChildCount() == 0) {
            return;
        }
        PinnedHeaderAdapter<RecyclerView.ViewHolder> adapter = (PinnedHeaderAdapter<RecyclerView.ViewHolder>) parent.getAdapter();
        int first = parent.getChildAdapterPosition(parent.getChildAt(0));
        int position = first;
        // Walks back to the section's header: with headers at 0 and 5 and item 3 at the top,
        // position ends at 0. A first position of -1 (no adapter position) skips the loop and
        // returns below.
        while (position >= 0 && !adapter.isPinnedPosition(position)) {
            position--;
        }
        if (position < 0) {
            return;
        }
        int viewType = adapter.getItemViewType(position);
        if (mPinnedHolder == null || mPinnedViewType != viewType) {
            mPinnedHolder = adapter.onCreatePinnedViewHolder(parent, viewType);
            mPinnedViewType = viewType;
        }
        adapter.onBindPinnedViewHolder(mPinnedHolder, position);
        View header = mPinnedHolder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        // A fixed layout height is used exactly; otherwise the header takes whatever height its
        // content needs.
        int heightSpec = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

        // The next section's header pushes the pinned one up once it reaches it.
        int offset = 0;
        // Starts at 1 because child 0 is the top item, already covered by the pinned header.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int childPosition = parent.getChildAdapterPosition(child);
            if (childPosition > position && adapter.isPinnedPosition(childPosition)) {
                // Example: with a header height of 40 and the next header's top at 25, the offset
                // is -15, so the pinned header is drawn 15 px higher; tops at 40 or more give 0.
                offset = Math.min(0, child.getTop() - header.getMeasuredHeight());
                break;
            }
        }
        int left = parent.getPaddingLeft();
        int top = parent.getPaddingTop() + offset;
        c.save();
        c.translate(left, top);
        header.draw(c);
        c.restore();
        mPinnedHeaderPosition = position;
        // The rect is in the RecyclerView's coordinates and includes the padding and the push
        // offset.
        mPinnedHeaderRect = new Rect(left, top, left + header.getMeasuredWidth(), top + header.getMeasuredHeight());
    }

    @Override
    public int getPinnedHeaderPosition() {
        return mPinnedHeaderPosition;
    }

    @Override
    public Rect getPinnedHeaderRect() {
        return mPinnedHeaderRect;
    }
}
