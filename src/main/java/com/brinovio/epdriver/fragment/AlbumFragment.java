/*
 * Shows the cached local photos and videos in a grid with date headers that stay pinned at the
 * top, and lets the user select and delete them. onCreateView builds the LocalFileAdapter, which
 * attaches itself to the recycler view and starts the first scan. onResume rescans so the grid
 * shows files that changed while the fragment was hidden. The visibility of the delete bar is the
 * edit-mode state that onClick reads and flips, along with the adapter's mode and the button
 * label.
 */
package com.brinovio.epdriver.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.basic.BasicFragment;
import com.ralvivik.pinnedheader.PinnedHeaderItemDecoration;
import com.ralvivik.pinnedheader.PinnedHeaderRecyclerView;

public class AlbumFragment extends BasicFragment implements View.OnClickListener {


    private PinnedHeaderRecyclerView mRecyclerView;
    private LocalFileAdapter adapter;
    private TextView tvSelectOrCancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.fragment_album);
        tvSelectOrCancel = (TextView) findViewById(R.id.tv_select);
        tvSelectOrCancel.setOnClickListener(this);
        findViewById(R.id.iv_delete).setOnClickListener(this);
        mRecyclerView = (PinnedHeaderRecyclerView) findViewById(R.id.recycler_grid_0);
        // The adapter constructor sets the layout manager and itself as adapter on this recycler
        // view, so no separate setAdapter call is made here.
        adapter = new LocalFileAdapter(getFragmentActivity(), mRecyclerView);
        mRecyclerView.addItemDecoration(new PinnedHeaderItemDecoration());
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.downloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
         switch (view.getId()) {
            case R.id.tv_select:
                // The delete bar's visibility is the only record of edit mode here. Entering edit
                // mode shows the bar and relabels the button; leaving it hides the bar and,
                // through setEidtMode(false), clears every selection.
                if (findViewById(R.id.rl_delete).getVisibility() != View.VISIBLE) {
                    adapter.setEidtMode(true);
                    tvSelectOrCancel.setText(R.string.cancel);
                    findViewById(R.id.rl_delete).setVisibility(View.VISIBLE);
                } else {
                    adapter.setEidtMode(false);
                    tvSelectOrCancel.setText(R.string.select);
                    findViewById(R.id.rl_delete).setVisibility(View.GONE);
                }
                break;
            case R.id.iv_delete:
                // Returns at once when nothing is selected; otherwise the selected files are
                // removed on a worker thread and the grid reloads from disk.
                adapter.delete();
                break;
        }
    }
}
