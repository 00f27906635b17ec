/*
 * Generic RecyclerView adapter base that holds a list of items and a parallel list of integer
 * types; updateData swaps both together and redraws. The item count comes from items, or from
 * types when items is null, and view creation and binding hold no logic here.
 */
package com.torbelio.voice.mobile.base;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BaseListAdapter<T> extends RecyclerView.Adapter {


    protected List<T> items = new ArrayList<>();
    protected List<Integer> types = new ArrayList<>();

    protected Context mContext;

    public BaseListAdapter(Context context) {
        mContext = context;
    }

    public void updateData(List<T> data,List<Integer> cates) {
        items = data;
        types = cates;
        // notifyDataSetChanged rebinds every row, since no per-item difference is worked out.
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return types.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }
}
