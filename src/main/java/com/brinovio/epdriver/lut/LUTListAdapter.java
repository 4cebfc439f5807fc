/*
 * Binds LUTModel entries, each a name plus a drawable resource id, to RecyclerView rows and
 * forwards row taps to an AdapterView.OnItemClickListener. The row position is stored as the item
 * view's tag at bind time and read back on click, so one listener serves every row.
 */
package com.brinovio.epdriver.lut;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinovio.epdriver.R;

import java.util.List;

public class LUTListAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private List<LUTModel> lists;
    private Context context;

    public LUTListAdapter(List<LUTModel> lists, Context context) {
        this.lists = lists;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LUTViewHolder holder = new LUTViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lut_item, parent, false));
        // The adapter is the click listener for all rows; a tapped row is identified by the tag
        // set in onBindViewHolder, not by its holder.
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LUTViewHolder h = (LUTViewHolder) holder;
        h.iv.setBackgroundResource(lists.get(position).res_id);
        h.tv.setText(lists.get(position).name);
        // The tag is rewritten on every bind because recycled views move between positions, and
        // onClick relies on it to find the model.
        h.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    class LUTViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv;
        private TextView tv;

        public LUTViewHolder(View view) {
            super(view);
            iv = (ImageView) view.findViewById(R.id.iv_lut);
            tv = (TextView) view.findViewById(R.id.tv_lut);
        }
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        if (onItemClickListener != null) {
            // The parent argument is null because there is no AdapterView. The id argument carries
            // the model's res_id rather than a row id.
            onItemClickListener.onItemClick(null, v, position, lists.get(position).res_id);
        }
    }

    /**
     * Optional; taps are ignored while it is null.
     */
    private AdapterView.OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * res_id is applied as a view background, so it must name a drawable resource.
     */
    public static class LUTModel {
        public String name;
        public int res_id;

        public LUTModel(String name, int res_id) {
            this.name = name;
            this.res_id = res_id;
        }
    }
}
