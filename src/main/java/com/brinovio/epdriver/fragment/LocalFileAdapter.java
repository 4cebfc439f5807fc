/*
 * Scans the image and video cache folders for jpg and mp4 files on a worker thread and sorts them
 * newest first. It then feeds them to a three-column grid in which each run of equal date strings
 * starts with a full-width header row that the pinned-header library keeps at the top. mDataList
 * is the single flat list of headers and files that every position-based method indexes, and it is
 * rebuilt on the UI thread through downloadSuccess and udpateData. Edit mode turns taps into
 * selection toggles. delete removes the selected files off the UI thread and then rescans
 * everything from disk.
 */
package com.brinovio.epdriver.fragment;

import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.activity.PlayLocalActivity;
import com.brinovio.epdriver.basic.BasicFragmentActivity;
import com.brinovio.epdriver.basic.MyApplication;
import com.brinovio.epdriver.basic.MyConfiguration;
import com.brinovio.epdriver.util.AppHelper;
import com.brinovio.epdriver.util.MyLog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvivik.pinnedheader.PinnedHeaderAdapter;
import com.ralvivik.pinnedheader.PinnedHeaderRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalFileAdapter extends PinnedHeaderAdapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * These view types also mark headers: the span lookup, binding and pinning all compare against
     * VIEW_TYPE_ITEM_TIME.
     */
    protected static final int VIEW_TYPE_ITEM_TIME = 0;
    protected static final int VIEW_TYPE_ITEM_CONTENT = 1;

    protected PinnedHeaderRecyclerView mRecyclerView;
    protected OnItemClickListener mItemClickListener;
    /**
     * Flat rows, each date header followed by its files. The positions stored as view tags index
     * into this list.
     */
    protected List<DataItem> mDataList = new ArrayList<>();
    /**
     * When true, taps toggle isSelected instead of opening the file, and every content cell shows
     * its selection mark.
     */
    protected boolean isEditMode = false;
    protected BasicFragmentActivity activity;
    protected GridLayoutManager manager;

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public LocalFileAdapter(BasicFragmentActivity activity, PinnedHeaderRecyclerView mRecyclerView) {
        this.activity = activity;
        this.mRecyclerView=mRecyclerView;
        // Sets three columns. The span lookup gives header rows the full span count so each date
        // title fills a whole line, while each file takes one cell.
        manager = new GridLayoutManager(activity, 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (getItemViewType(position) == VIEW_TYPE_ITEM_TIME) {
                    return manager.getSpanCount();
                }
                return 1;
            }
        });
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(this);
        // The waiting view shown here is cancelled in downloadSuccess when the first scan
        // finishes.
        activity.showWaiteView();
        downloadData();
    }


    /**
     * Each call starts its own thread, and results are posted to the UI thread, so overlapping
     * calls each replace the list in the order they finish.
     */
    public void downloadData() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<DataItem> filelist = new ArrayList<>();
                File imageRoot = new File(MyConfiguration.PATH_CACHE_IMAGE);
                File[] files = imageRoot.listFiles();
                // listFiles returns null when the folder is missing or unreadable, and that case
                // is treated as no files.
                if (files != null) {
                    for (File file : files) {
                        // Directories are skipped. DataItem then rejects files that are not jpg or
                        // mp4 and files whose name before the extension is not a number.
                        if (file.isFile()) {
                            DataItem data = new DataItem(file.getAbsolutePath());
                            if (data.isValid()) {
                                filelist.add(data);
                            }
                        }
                    }
                }
                File videoRoot = new File(MyConfiguration.PATH_CACHE_VIDEO);
                files = videoRoot.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            DataItem data = new DataItem(file.getAbsolutePath());
                            if (data.isValid()) {
                                filelist.add(data);
                            }
                        }
                    }
                }
                // compareTo orders by modification time, largest first, so both the files and
                // their date groups appear newest first.
                Collections.sort(filelist);

                for(DataItem item:filelist){
                    MyLog.e("sort:"+item.dateStr+","+item.time);
                }
                downloadSuccess(filelist);
            }
        }).start();

    }

    /**
     * Runs on the UI thread because it replaces mDataList and notifies the RecyclerView. The
     * waiting view is cancelled even when the result is empty.
     */
    private void downloadSuccess(final List<DataItem> filelist) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.cancelWaiteView();
                if (filelist != null) {
                    udpateData(filelist);
                }
            }
        });
    }

    /**
     * Adds a header whenever an item's dateStr differs from the one before it, so the input must
     * already have equal dates next to each other. For example, dates A, A, B give the rows header
     * A, item, item, header B, item.
     */
    public synchronized void udpateData(List<DataItem> data) {
        mDataList.clear();
        // Null or empty input still clears the grid instead of keeping the old rows.
        if (data == null || data.size() == 0) {
            notifyDataSetChanged();
            return;
        }
        String lastDateStr = null;
        for (DataItem item : data) {
            if (lastDateStr == null || !item.dateStr.equals(lastDateStr)) {
                lastDateStr = item.dateStr;
                mDataList.add(new DataItem(lastDateStr, true));
            }
            mDataList.add(item);
            MyLog.e("udpateData:" + item.dateStr);
        }
        MyLog.e("udpateData:" + data.size());
        notifyDataSetChanged();
    }

    /**
     * Every mode change clears all selections, so marks from one editing session never carry into
     * the next.
     */
    public void setEidtMode(boolean eidtMode) {
        this.isEditMode = eidtMode;
        for (DataItem item : mDataList) {
            item.isSelected = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Collects only the items ticked in edit mode. Header rows can never be selected, because
     * onClick returns early for them.
     */
    public void delete() {
        List<DataItem> removeList = new ArrayList<>();
        for (DataItem item : mDataList) {
            if (item.isSelected) {
                removeList.add(item);
            }
        }
        if (removeList.size() == 0) {
            return;
        }
        deleteItem(removeList);

    }

    /**
     * Deletes each file on a worker thread without checking whether it worked. It then hides the
     * waiting view and rescans disk on the UI thread, rather than editing mDataList, so the grid
     * shows what is really left.
     */
    public void deleteItem(final List<DataItem> list) {
        activity.showWaiteView(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (DataItem i : list) {
                    new File(i.filePath).delete();
                    MyLog.e("delete:" + i.filePath);
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.cancelWaiteView();
                        downloadData();
                    }
                });
                list.clear();
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        // Content cells get their position as a tag in onBindViewHolder; untagged views and header
        // rows are ignored.
        if(view.getTag()==null)return;
        if(mDataList.get((Integer)view.getTag()).isDateItem)return;
        // An external listener, when one is set, receives taps only outside edit mode. Without a
        // listener, a tap outside edit mode opens the file in PlayLocalActivity.
        if (mItemClickListener != null && !isEditMode) {
            mItemClickListener.onItemClick((Integer) view.getTag());
        } else {
            int position=(Integer)view.getTag();
            DataItem item = mDataList.get(position);
            if (isEditMode) {
                item.isSelected=!item.isSelected;
                // Rebinds all cells so the selection icon of the toggled cell updates.
                notifyDataSetChanged();
            } else {
                PlayLocalActivity.start(activity, item.filePath);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM_TIME) {
            return new TitleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_local_file_title, parent, false));
        } else {
            return new ContentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_local_file_content, parent, false), this);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_ITEM_TIME) {
            ((TitleHolder) holder).mTextTitle.setText(mDataList.get(position).dateStr);
        } else {
            ContentHolder ch = (ContentHolder) holder;
            // The tag must be set again on every bind, because a recycled holder moves to a new
            // position.
            ch.itemView.setTag(position);
            // Clearing the bitmap first keeps a recycled cell from showing its previous file while
            // ImageLoader loads the new one in the background.
            ch.ivPic.setImageBitmap(null);
            ImageLoader.getInstance().displayImage(Uri.fromFile(new File(mDataList.get(position).filePath)).toString(), ch.ivPic);
            ch.tvTime.setText(mDataList.get(position).name);
            ch.ivVideo.setVisibility(mDataList.get(position).isVideo ? View.VISIBLE : View.GONE);
            if(position==5){
                Log.e("epdriver","selece:"+(isEditMode && mDataList.get(position).isSelected));
            }
            // The selection icon is hidden outside edit mode; inside it, the icon reflects this
            // item's isSelected flag.
            ch.ivSelect.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            ch.ivSelect.setImageResource(isEditMode && mDataList.get(position).isSelected ? R.drawable.selected : R.drawable.unselected);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        MyLog.e("position:"+position+",mDataList:"+mDataList.size());
        // Reads mDataList directly, so any position passed in must be within the current list; the
        // span lookup and pinning both come through here.
        if (mDataList.get(position).isDateItem) {
            return VIEW_TYPE_ITEM_TIME;
        } else {
            return VIEW_TYPE_ITEM_CONTENT;
        }
    }

    @Override
    public boolean isPinnedPosition(int position) {
        // Header rows are the ones the pinned decoration holds at the top while the grid scrolls.
        return getItemViewType(position) == VIEW_TYPE_ITEM_TIME;
    }

    static class TitleHolder extends RecyclerView.ViewHolder {

        TextView mTextTitle;

        TitleHolder(View view) {
            super(view);
            mTextTitle = (TextView) view.findViewById(R.id.text_adapter_title_name);
        }
    }

    static class ContentHolder extends RecyclerView.ViewHolder {
        ImageView ivPic;
        ImageView ivSelect;
        TextView tvTime;
        ImageView ivVideo;

        /**
         * Every content cell sends its clicks to the adapter, which finds the item from the view's
         * position tag.
         */
        ContentHolder(View view, View.OnClickListener listener) {
            super(view);
            ivPic = (ImageView) view.findViewById(R.id.iv_pic);
            ivSelect = (ImageView) view.findViewById(R.id.iv_select);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            ivVideo = (ImageView) view.findViewById(R.id.iv_video);
            view.setOnClickListener(listener);
        }
    }

    public interface OnItemClickListener {

        void onItemClick(int position);
    }

    /**
     * Holds either a file entry or, when built with the two-argument constructor, a date header
     * that has only dateStr set. Sorting compares time only.
     */
    public static class DataItem implements Comparable<DataItem> {
        public String filePath = "";
        public String name = "";
        public long time=0;
        public String timeStr = "";
        public boolean isValid=true;
        public boolean isVideo=false;
        public boolean isSelected=false;
        public String dateStr="";
        public boolean isDateItem=false;

        /**
         * The fields are filled only when the path exists; otherwise the defaults stay. The
         * display name comes from the file name with its last four characters removed and parsed
         * as a number. For example, "12345.mp4" gives 12345, which is then formatted by AppHelper.
         * If parsing fails, the raw name is kept and the item is marked invalid, so downloadData
         * drops it.
         */
        public DataItem(String path) {
            File file = new File(path);
            if (file.exists()) {
                this.filePath = path;
                time=file.lastModified();
                timeStr = AppHelper.convertTime2Date(time, "yyyy/MM/dd/HH:mm:ss");
                isVideo=path.toLowerCase().endsWith("mp4");
                // Only names ending in mp4 or jpg count, ignoring case. isVideo controls the play
                // badge in the grid.
                isValid=path.toLowerCase().endsWith("mp4")||path.toLowerCase().endsWith("jpg");
                // dateStr is the grouping key for headers: recent files get a localized label, and
                // older ones get a day string in yyyy-MM-dd form.
                if(AppHelper.isToday(time)){
                    dateStr=MyApplication.mContext.getString(R.string.today);
                }else if(AppHelper.isYesterday(time)){
                    dateStr=MyApplication.mContext.getString(R.string.yesterday);
                }else{
                    dateStr=AppHelper.convertTime2Date(time,"yyyy-MM-dd");
                }
                if(isValid){
                    try{
                        name=AppHelper.convertTime2Date(Long.valueOf(file.getName().substring(0,file.getName().length()-4)));
                    }catch(Exception e){
                        name=file.getName();
                        isValid=false;
                    }
                }
            }
        }

        /**
         * With isTitle false the item stays an empty entry that is not a header.
         */
        public DataItem(String dateStr, boolean isTitle){
            if(isTitle) {
                this.dateStr=dateStr;
                isDateItem=true;
            }
        }

        public boolean isValid(){
            return isValid;
        }

        @Override
        public int compareTo(DataItem dataItem) {
            // The larger time sorts first. For example, an item with time 200 compared with one
            // with time 100 returns -1, so it is placed earlier.
            return dataItem.time>time?1:(dataItem.time<time?-1:0);
        }
    }
}
