/*
 * Controls a filter panel that lives in the activity's own layout. It fills a RecyclerView with
 * six filter entries and slides the panel in or out with a 500 ms translation. showPanel and
 * hidePanel report to an OnPanelListener with the panel's view id. showPanel cancels a hide
 * animation that is still running, so that animation's end callback cannot hide the panel again.
 * The orientation picks the list direction, the slide axis and the item layout, and changing it
 * rebuilds the views and the adapter. The record button casts the activity to RecordActivity.
 */
package com.torbelio.voice.mobile.widget.dialog;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbelio.voice.mobile.anim.AnimationUtil;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.solvifen.audiowow.R;

public class FilterPanel implements View.OnClickListener {
    private Activity activity;
    /**
     * Starts as portrait. Only setOrientation changes it, and only a different value triggers a
     * rebuild.
     */
    private int orientation = ORIENTATION_PORTRAIT;

    private View panelView;
    private RecyclerView filterList;
    private ImageView hideButton;
    private ImageView recordButton;
    private OnPanelListener listener;
    private FilterAdapter adapter;
    /**
     * The hide animation that is running, or null. Its end callback compares itself against this
     * field to learn whether it is still the current one.
     */
    private AnimatorSet hideAnimator;

    public FilterPanel(Activity activity) {
        this.activity = activity;
        initViews();

    }

    /**
     * Runs from the constructor and again on each orientation change. Each run creates a new
     * FilterAdapter, so a selected index or click listener set on the previous adapter must be set
     * again afterwards.
     */
    private void initViews() {
        panelView = ViewUtil.findView(activity, R.id.fl_filter_settings);
        // The panel starts hidden until showPanel makes it visible.
        panelView.setVisibility(View.GONE);
        filterList = (RecyclerView) ViewUtil.findView(activity,R.id.filter_list);
        // Landscape lists the filters vertically and portrait horizontally, matching the slide
        // axis used by showPanel and hidePanel.
        if(orientation == ORIENTATION_LANDSCAPE){
            filterList.setLayoutManager(new LinearLayoutManager(activity,RecyclerView.VERTICAL,false));
        }else{
            filterList.setLayoutManager(new LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false));
        }
        adapter = new FilterAdapter(activity);
        filterList.setAdapter(adapter);
        recordButton = (ImageView) ViewUtil.findChildView(panelView,R.id.filter_video_record);
        hideButton = (ImageView) ViewUtil.findChildView(panelView,R.id.video_hide_setting);
        recordButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);
    }

    public FilterPanel setListener(OnPanelListener l){
        listener = l;
        return this;
    }

    public void hidePanel(boolean isUser){
        // Hiding a panel that is already hidden returns before the listener is notified.
        if (!isShowing()) return;
        if(panelView != null && panelView.getVisibility() == View.VISIBLE){
            // Landscape slides out to the right by the panel's width, portrait slides down by its
            // height, both starting from translation 0.
            ObjectAnimator slideAnimator =orientation == ORIENTATION_LANDSCAPE? ObjectAnimator.ofFloat(panelView, "translationX", 0, panelView.getWidth())
                    : ObjectAnimator.ofFloat(panelView, "translationY", 0, panelView.getHeight());
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(slideAnimator);
            animatorSet.setDuration(500);
            // Stored so that showPanel can cancel this exact animation if the panel is reopened
            // within the 500 ms.
            hideAnimator = animatorSet;
            animatorSet.start();
            animatorSet.addListener(new AnimationUtil.AnimationEndListener() {
                @Override
                public void onComplete() {
                    // If showPanel has cleared or replaced hideAnimator, this callback belongs to
                    // a cancelled hide and must not set GONE on the now visible panel.
                    if (hideAnimator != animatorSet) return;
                    hideAnimator = null;
                    panelView.setVisibility(View.GONE);
                }
            });
        }
        // The listener hears about the hide at once, not when the slide finishes.
        if(listener != null){
            listener.onPanelHidden(isUser, panelView.getId());
        }
    }

    public boolean isShowing() {
        if(panelView != null ){
            return panelView.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    public void showPanel(boolean isUser) {
        // hideAnimator is cleared before cancel, so an end callback fired by the cancel sees a
        // mismatch and returns.
        if (hideAnimator != null) {
            AnimatorSet pending = hideAnimator;
            hideAnimator = null;
            pending.cancel();
        }
        panelView.setVisibility(View.VISIBLE);
        // Starts one panel width (landscape) or height (portrait) away and slides to 0, the
        // reverse of hidePanel. For example, a 300 px tall panel in portrait moves from
        // translationY 300 to 0.
        ObjectAnimator slideAnimator = orientation == ORIENTATION_LANDSCAPE?ObjectAnimator.ofFloat(panelView, "translationX", panelView.getWidth(), 0)
                : ObjectAnimator.ofFloat(panelView, "translationY", panelView.getHeight(), 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(slideAnimator);
        animatorSet.setDuration(500);
        animatorSet.start();
        // showPanel has no isShowing check, so the listener is notified on every call.
        if(listener != null){
            listener.onPanelShown(isUser, panelView.getId());
        }
    }

    /**
     * Forwards to the adapter, which rebinds every row so only that index gets the selection
     * overlay. An index outside 0 to 5 leaves no row marked.
     */
    public void selectFilter(int index){
        if(adapter != null){
            adapter.selectIndex(index);
        }
    }
    public void setFilterClickListener(OnFilterClickListener l){
        if(adapter != null){
            adapter.setClickListener(l);
        }
    }

    public void setOrientation(int orientation) {
        if(orientation != this.orientation){
            this.orientation = orientation;
            initViews();
        }
    }

    /**
     * Lets outside code set the record icon: the end icon while recording, the video icon
     * otherwise.
     */
    public void setRecording(boolean recording) {
        if(recording){
            recordButton.setImageResource(R.mipmap.btn_record_end);
        }else{
            recordButton.setImageResource(R.mipmap.btn_video);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filter_video_record:
                // The icon is chosen from the state before toggleRecord runs, so it already shows
                // the state that follows the toggle.
                if (((RecordActivity)activity).isRecording()){
                    recordButton.setImageResource(R.mipmap.btn_video);
                }else{
                    recordButton.setImageResource(R.mipmap.btn_record_end);
                }
                ((RecordActivity)activity).toggleRecord(false);
                break;
            case R.id.video_hide_setting:
                hidePanel(true);
                break;
        }
    }

    public interface OnPanelListener {
        void onPanelShown(boolean isUser, int id);

        void onPanelHidden(boolean isUser, int id);
    }

    public interface OnFilterClickListener {
        void onFilterClick(View view, int index);
    }

    /**
     * Adapter over two parallel arrays of names and icons whose positions must stay aligned.
     * getItemCount uses the names array, so both arrays need the same length.
     */
    class FilterAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        /**
         * Position of the row that carries the filter_selected overlay. It starts at 0, the first
         * entry.
         */
        private int selectedIndex = 0;
        private FilterPanel.OnFilterClickListener clickListener;
        private Context context;
        public final int[] filterNameIds = new int[]{R.string.filter_style_primary,R.string.filter_style_pink,R.string.filter_style_b_and_w,
        R.string.filter_style_green,R.string.filter_style_blue,R.string.filter_style_yellow};
        public final int[] filterIconIds = new int[]{R.mipmap.filter_original,R.mipmap.filter_m10,R.mipmap.filter_m11,R.mipmap.filter_m12,
        R.mipmap.filter_m13,R.mipmap.filter_m14};

        public FilterAdapter(Context activity) {
            this.context = activity;
        }

        public void setClickListener(OnFilterClickListener l) {
            this.clickListener = l;
        }

        public void selectIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

        @NonNull
        public FilterViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The layout follows the panel's orientation at the time the holder is created. Every
            // row shares this adapter as its click listener.
            View view = View.inflate(context, orientation == ORIENTATION_LANDSCAPE?R.layout.item_filter_land:R.layout.item_filter, null);
            FilterViewHolder holder = new FilterViewHolder(view);
            view.setOnClickListener(this);
            return holder;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateViewHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((FilterViewHolder) holder, position);
        }
        public void bindItem(@NonNull FilterViewHolder holder, int position) {
            //在这个方法内给控件赋值
            holder.itemView.setTag(position);
            // The filter icon is set as the background, which leaves the image slot free for the
            // selection overlay drawn on top.
            holder.filterImage.setBackgroundResource(filterIconIds[position]);
            holder.filterName.setText(context.getResources().getString(filterNameIds[position]));
            if(selectedIndex == position){
                holder.filterImage.setImageResource(R.drawable.filter_selected);
            }else {
                // Resource 0 clears the overlay on a recycled row that was bound at the selected
                // position before.
                holder.filterImage.setImageResource(0);
            }
        }

        @Override
        public int getItemCount() {
            return filterNameIds.length;
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The external listener gets the tapped position first. Then the list scrolls to
                // it, the selection moves, and a full rebind redraws the overlays.
                clickListener.onFilterClick(view, (int)view.getTag());
            }
            filterList.smoothScrollToPosition((int) view.getTag());
            selectedIndex = (int) view.getTag();
            notifyDataSetChanged();
        }
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {
        public ImageView filterImage;
        public TextView filterName;

        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);
            filterImage = (ImageView) ViewUtil.findChildView(itemView,R.id.filter_img);
            filterName = (TextView) ViewUtil.findChildView(itemView,R.id.tv_filter_name);
        }
    }
}
