/*
 * Lists effects as cells showing either a name or an image, keeps one selected position
 * highlighted, and on a tap on a different cell vibrates, moves the highlight and reports the new
 * index through EffectSelectListener. A selection change rebinds every cell, so each bind sets
 * both the highlight and the text colour from selectedPosition.
 */
package com.torbelio.voice.mobile.adapter;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbelio.voice.mobile.base.BaseListAdapter;
import com.solvifen.audiowow.R;

public class EffectNameAdapter extends BaseListAdapter<String> {
    /**
     * Index of the highlighted cell; it starts at 0, so the first cell is highlighted until
     * setSelectedPosition or a tap changes it.
     */
    private int selectedPosition;
    private Vibrator vibrator;
    private EffectNameAdapter.EffectSelectListener listener;

    public EffectNameAdapter(Context context, Vibrator vibrator) {
        super(context);
        this.vibrator = vibrator;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new EffectNameAdapter.ViewHolder(View.inflate(this.mContext, R.layout.item_effect_name, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
        super.onBindViewHolder(vh, position);
        final EffectNameAdapter.ViewHolder viewHolder = (EffectNameAdapter.ViewHolder) vh;
        if (this.items != null) {
            viewHolder.effectName.setVisibility(View.VISIBLE);
            viewHolder.effectImage.setVisibility(View.GONE);
            viewHolder.effectName.setText(this.items.get(position));
        }

        // When both items and types are set, this block runs second, so the image is shown and the
        // name is hidden.
        if (this.types != null) {
            viewHolder.effectName.setVisibility(View.GONE);
            viewHolder.effectImage.setVisibility(View.VISIBLE);
            viewHolder.effectImage.setImageResource(this.types.get(position));
        }

        if (position == this.selectedPosition) {
            viewHolder.effectLayout.setSelected(true);
            viewHolder.effectName.setTextColor(this.mContext.getResources().getColor(R.color.color_effect_selected, this.mContext.getTheme()));
        } else {
            viewHolder.effectLayout.setSelected(false);
            viewHolder.effectName.setTextColor(this.mContext.getResources().getColor(R.color.white, this.mContext.getTheme()));
        }

        // The lambda captures the position of this bind; a selection change calls
        // notifyDataSetChanged, which rebinds every cell and so refreshes the captured values.
        viewHolder.itemView.setOnClickListener((view) -> {
            this.onItemClick(position, view);
        });
    }

    /**
     * A tap on the already selected cell does nothing: no vibration, no rebind and no callback.
     */
    private void onItemClick(int position, View view) {
        if (this.selectedPosition != position) {
            this.vibrator.vibrate(30L);
            this.setSelectedPosition(position);
            if (this.listener != null) {
                this.listener.onSelected(position);
            }
        }

    }

    /**
     * Moves the highlight without calling the listener; an unchanged position skips the full
     * rebind.
     */
    public void setSelectedPosition(int position) {
        if (this.selectedPosition != position) {
            this.selectedPosition = position;
            this.notifyDataSetChanged();
        }
    }

    public void setListener(EffectNameAdapter.EffectSelectListener listener) {
        this.listener = listener;
    }

    public interface EffectSelectListener {
        void onSelected(int index);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView effectName;
        private ImageView effectImage;
        public View effectLayout;

        public ViewHolder(View view) {
            super(view);
            this.effectName = view.findViewById(R.id.effect_name);
            this.effectImage = view.findViewById(R.id.effect_image);
            this.effectLayout = view.findViewById(R.id.effect_layout);
        }
    }
}
