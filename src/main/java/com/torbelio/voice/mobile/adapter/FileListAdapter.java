/*
 * Shows recorded audio and video files with a filter to call recordings, an edit mode with row
 * selection and a footer row, and rows that swipe open to reveal share and delete. setFiles keeps
 * the full list and derives callFiles; displayedFiles points at one of them, and every bind, click
 * and selection index refers to it. Selection in selectedFiles, selectedCount and allSelected is
 * reset by setFiles, setShowCalls and leaving edit mode, and changes reach FileListListener.
 * Durations and video thumbnails are computed on a worker pool and posted back through the
 * Activity context, where file-path view tags drop results for rebound rows.
 */
package com.torbelio.voice.mobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.torbelio.voice.mobile.anim.BitmapUtils;
import com.torbelio.voice.mobile.anim.MediaFileUtils;
import com.torbelio.voice.mobile.anim.ResourceUtils;
import com.torbelio.voice.mobile.base.MemoryCache;
import com.torbelio.voice.mobile.ui.ActAudioPlayer;
import com.torbelio.voice.mobile.ui.ActVideoPlayer;
import com.torbelio.voice.mobile.ui.ActWorks;
import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.util.CustomToast;
import com.solvifen.alaya.util.DateTimeUtils;
import com.solvifen.alaya.util.DensityUtil;
import com.solvifen.audiowow.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * mContext must be an Activity: clicks, duration results and thumbnails all cast it to Activity to
 * start players or to run on the UI thread.
 */
public class FileListAdapter extends RecyclerView.Adapter {
    /**
     * View type of the edit-mode footer row.
     */
    private final int BOTTOM = 12;
    /**
     * Three worker threads shared by duration probing and thumbnail generation; further tasks wait
     * in the pool's queue.
     */
    private ExecutorService executor;
    private List<FileBean> displayedFiles = new ArrayList<>();
    private List<FileBean> allFiles = new ArrayList<>();
    /**
     * Subset of allFiles with a non-zero call flag, rebuilt on each setFiles.
     */
    private List<FileBean> callFiles = new ArrayList<>();
    /**
     * Holds the FileBean objects themselves, so remove and contains rely on FileBean equality.
     */
    private List<FileBean> selectedFiles = new ArrayList<>();
    /**
     * Maps each bound position to the holder most recently bound there; the touch listener and
     * onItemClick look rows up through it by the position stored in view tags.
     */
    private ArrayMap<Integer, FileViewHolder> openHolders = new ArrayMap<>();
    private boolean editMode = false;
    private int selectedCount = 0;
    private boolean allSelected = false;
    // 1 while in edit mode: an extra footer row is shown after the files
    private int bottomItemCount = 0;
    private Context mContext;
    /**
     * Shared cache that receives each computed duration text, keyed by file path.
     */
    private MemoryCache durationStore;
    private boolean showCalls = false;
    private static final String failureTip = ResourceUtils.getString(R.string.str_file_falute_tip);
    private boolean empty = true;
    /**
     * Pixel width of the hidden share/delete area; a row counts as fully open when its scrollX
     * equals this value.
     */
    private int width;
    private FileListListener listener;
    /**
     * Touch state written by swipeTouchListener and read by onItemClick; clickPending marks a
     * touch that has not moved more than 20 px, and suppressOpen makes the next click skip opening
     * the player.
     */
    private boolean clickPending = false;
    private boolean swiping = false;
    private float touchStartX;
    private float touchStartY;
    private boolean suppressOpen = false;
    /**
     * True when the current touch began on a row already scrolled fully open, which reverses the
     * drag direction in ACTION_MOVE.
     */
    private boolean wasOpen = false;

    public FileListAdapter(Context context) {
        this.mContext = context;
        init();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
        this.bindFileItem((FileViewHolder) vh, position);
    }

    private void init() {
        this.executor = Executors.newFixedThreadPool(3);
        this.durationStore = MemoryCache.getInstance();
        // If dpToPx turns 48 dp into 144 px (density 3), width is 288 px, the value used in the
        // examples below.
        this.width = 2 * DensityUtil.dpToPx(this.mContext, 48.0F);
    }

    /**
     * Replaces the data, clears the selection and the footer row, and reports allSelected false;
     * editMode itself is not changed.
     */
    public void setFiles(List<FileBean> files) {
        // These lists are held by reference, not copied. callFiles gets every file recorded during a
        // call (call flag not 0).
        this.allFiles = files;
        if (this.callFiles.size() != 0) {
            this.callFiles.clear();
        }

        for (FileBean f : files) {
            if (f.getCallRecords() != 0) {
                this.callFiles.add(f);
            }
        }

        // The current filter chooses which list is shown, so a filter set before the data still
        // applies.
        if (this.showCalls) {
            this.displayedFiles = this.callFiles;
        } else {
            this.displayedFiles = files;
        }

        this.empty = this.displayedFiles.size() == 0;
        this.selectedFiles.clear();
        this.selectedCount = 0;
        this.allSelected = false;
        this.bottomItemCount = 0;
        if (this.listener != null) {
            this.listener.onSelectAllChanged(false);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Entering edit mode adds the footer row at index displayedFiles.size(); leaving it also drops
     * any selection. No listener call is made here.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!editMode) {
            this.selectedFiles.clear();
            this.selectedCount = 0;
            this.allSelected = false;
            this.bottomItemCount = 0;
        } else {
            this.bottomItemCount = 1;
        }
        this.notifyDataSetChanged();
    }

    public void setListener(FileListListener listener) {
        this.listener = listener;
    }

    /**
     * Switches between the two lists already built by setFiles without rebuilding them, and clears
     * the selection, since the selected files may not be in the newly shown list.
     */
    public void setShowCalls(boolean showCalls) {
        this.showCalls = showCalls;
        if (showCalls) {
            this.displayedFiles = this.callFiles;
        } else {
            this.displayedFiles = this.allFiles;
        }

        this.selectedFiles.clear();
        this.selectedCount = 0;
        this.allSelected = false;
        if (this.listener != null) {
            this.listener.onSelectAllChanged(false);
        }
        this.empty = this.displayedFiles.size() == 0;
        this.notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return this.empty;
    }

    /**
     * Selection is all or nothing here: turning it on copies every displayed file into
     * selectedFiles and sets the count to their number, turning it off empties both.
     */
    public void toggleSelectAll() {
        this.allSelected = !this.allSelected;
        if (this.allSelected) {
            this.selectedFiles.clear();
            this.selectedFiles.addAll(this.displayedFiles);
        } else {
            this.selectedFiles.clear();
        }

        if (this.allSelected) {
            this.selectedCount = this.displayedFiles.size();
        } else {
            this.selectedCount = 0;
        }

        this.notifyDataSetChanged();
        if (this.listener != null) {
            this.listener.onSelectAllChanged(this.allSelected);
        }

    }

    /**
     * Returns the live list, not a copy, so later selection changes show through it.
     */
    public List<FileBean> getSelectedFiles() {
        return this.selectedFiles;
    }

    public FileBean getFile(int position) {
        return this.displayedFiles.get(position);
    }

    public boolean isSwiping() {
        return this.swiping;
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    public int getSelectedCount() {
        return this.selectedCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: in edit mode with 5 files, getItemCount is 6 and position 5 gets the BOTTOM
        // type; every other position keeps the default type.
        return this.bottomItemCount == 1 && position == this.displayedFiles.size() ? BOTTOM : super.getItemViewType(position);
    }

    @NonNull
    public FileListAdapter.FileViewHolder newViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The footer row also uses FileViewHolder; bindFileItem skips position
        // displayedFiles.size(), so its view fields are never used.
        if (viewType == BOTTOM) {
            return new FileListAdapter.FileViewHolder(View.inflate(this.mContext, R.layout.item_bottom, null));
        } else {
            View view = View.inflate(this.mContext, R.layout.item_mine_file_list, null);
            return new FileListAdapter.FileViewHolder(view);
        }
    }

    public void bindFileItem(@NonNull FileViewHolder holder, int position) {
        if (position != this.displayedFiles.size()) {
            FileBean bean = this.displayedFiles.get(position);
            // A recycled row may still be scrolled open from an earlier file, so its scroll is
            // reset before binding.
            holder.contentLayout.setScrollX(0);
            this.openHolders.put(position, holder);
            if (this.editMode) {
                holder.selectButton.setVisibility(View.VISIBLE);
                holder.selectButton.setSelected(false);
            } else {
                holder.selectButton.setVisibility(View.GONE);
            }

            // The file path tags let the asynchronous duration and thumbnail results check that
            // this view still shows the same file; the thumbnail tag ends as the file path after
            // the later setTag calls.
            holder.durationView.setTag(bean.getFilePath());
            holder.thumbnail.setTag(bean.getFilePath());
            this.loadDuration(bean, holder.durationView);
            holder.thumbnail.setTag(position);
            holder.thumbnail.setTag(bean.getFilePath());
            this.bindThumbnail(bean, holder.thumbnail, holder.defaultIcon);
            holder.createDateView.setText(bean.getCreateTime());
            holder.nameView.setText(MediaFileUtils.getNameWithoutExtension(bean.getFilePath()));
            // The itemView tag gives swipeTouchListener the position to look up in openHolders.
            holder.itemView.setTag(position);
            holder.itemView.setOnTouchListener(this.swipeTouchListener);
            // Restores the tick from selectedFiles, so selection survives rebinding and recycling.
            holder.selectButton.setSelected(this.selectedFiles.contains(bean));
            holder.selectButton.setTag(position);
            holder.selectButton.setOnClickListener((view) -> {
                this.toggleSelect(view);
            });
            holder.shareButton.setTag(position);
            holder.shareButton.setOnClickListener((view) -> {
                this.onShareClick(view);
            });
            holder.deleteButton.setTag(position);
            holder.deleteButton.setOnClickListener((view) -> {
                this.onDeleteClick(view);
            });
        }
    }

    /**
     * Runs the tap through onItemClick first, so in edit mode it toggles the row's selection and
     * otherwise closes a fully open row and consumes or acts on suppressOpen; only then is the
     * position passed to the listener.
     */
    private void onShareClick(View view) {
        this.onItemClick((Integer) view.getTag());
        if (this.listener != null) {
            this.listener.onShare((Integer) view.getTag());
        }

    }

    /**
     * Same sequence as onShareClick, ending in onDelete.
     */
    private void onDeleteClick(View view) {
        this.onItemClick((Integer) view.getTag());
        if (this.listener != null) {
            this.listener.onDelete((Integer) view.getTag());
        }

    }

    // Closes the first other row that is swiped open, unless the touched row is open itself
    private void closeOthers(View currentContent) {
        if (currentContent.getScrollX() <= 0) {
            for (Map.Entry<Integer, FileViewHolder> entry : this.openHolders.entrySet()) {
                if (entry.getValue().contentLayout.getScrollX() > 0) {
                    // The close starts at step 19, near the full width, whatever the row's current
                    // scroll.
                    this.animateClose(entry.getValue().contentLayout);
                    break;
                }
            }

        }
    }

    // Scrolls the row back closed in 20 steps, 10 ms apart
    private void animateClose(View scrollView) {
        // Integer division: with width 288, each step is 288 / 20 = 14 px, so the row goes 266,
        // 252, ... 14, 0 over 20 frames, starting just short of fully open.
        scrollView.setScrollX(this.width / 20 * this.scrollStep);
        --this.scrollStep;
        if (this.scrollStep >= 0) {
            scrollView.postDelayed(() -> {
                this.scheduleClose(scrollView);
            }, 10L);
        } else {
            // After step 0 the counter is put back at 19 for the next close.
            this.scrollStep = 19;
        }

    }

    /**
     * Re-enters animateClose from the runnable posted on the row's view.
     */
    private void scheduleClose(View view) {
        this.animateClose(view);
    }

    private void toggleSelect(View view) {
        // Flips the button state; the button's tag gives the displayedFiles index.
        boolean sel = true ^ view.isSelected();
        if (sel) {
            ++this.selectedCount;
        } else {
            --this.selectedCount;
        }

        view.setSelected(sel);
        if (sel) {
            this.selectedFiles.add(this.displayedFiles.get((Integer) view.getTag()));
        } else {
            this.selectedFiles.remove(this.displayedFiles.get((Integer) view.getTag()));
        }

        // Example: with 3 files displayed, ticking the third makes the count 3 and allSelected
        // true; unticking any makes it false again. The listener is told on every toggle.
        if (this.selectedCount == this.displayedFiles.size()) {
            this.allSelected = true;
        } else {
            this.allSelected = false;
        }

        if (this.listener != null) {
            this.listener.onSelectAllChanged(this.allSelected);
        }

    }

    private void onItemClick(int position) {
        // Taps that DateTimeUtils.isThrottledSecond(200L) reports as throttled are dropped
        // entirely.
        if (!DateTimeUtils.isThrottledSecond(200L)) {
            if (this.editMode) {
                // In edit mode a row tap behaves like a tap on its select button.
                Button btn = this.openHolders.get(position).selectButton;
                this.toggleSelect(btn);
            } else {
                // A fully open row starts its close animation, and playback still follows unless
                // suppressOpen is set.
                if (this.openHolders.get(position).contentLayout.getScrollX() == this.width) {
                    this.animateClose(this.openHolders.get(position).contentLayout);
                }

                // suppressOpen is set when ACTION_UP snapped the row open; it cancels exactly this
                // one open.
                if (this.suppressOpen) {
                    this.suppressOpen = false;
                } else {
                    FileBean bean = this.displayedFiles.get(position);
                    String filePath = bean.getFilePath();
                    // Files whose duration could not be read carry failureTip as their duration
                    // text and show the tip instead of opening.
                    if (failureTip.equals(bean.getDurationText())) {
                        CustomToast.show(R.string.str_file_falute_tip);
                    } else if (filePath != null) {
                        Intent intent = new Intent();
                        // Video files go to the video player and others to the audio player; the
                        // bean travels as the "key_obj" extra, and the result comes back under
                        // ActWorks.REQUEST_EDIT_FILE.
                        if (bean.isVideo()) {
                            intent.setClass(this.mContext, ActVideoPlayer.class);
                        } else {
                            intent.setClass(this.mContext, ActAudioPlayer.class);
                        }

                        intent.putExtra("key_obj", bean);
                        ((Activity) this.mContext).startActivityForResult(intent, ActWorks.REQUEST_EDIT_FILE);
                    }
                }
            }
        }
    }

    private void loadDuration(FileBean fb, TextView durationTextView) {
        String durationStr = fb.getDurationText();
        // Stored text is reused only when a positive duration is stored too; a file that failed
        // earlier has duration 0, so it is probed again on each bind.
        if (!TextUtils.isEmpty(durationStr) && fb.getDuration() > 0L) {
            durationTextView.setText(durationStr);
            fb.setDurationText(durationStr);
        } else {
            this.executor.execute(() -> {
                this.computeDuration(fb, durationTextView);
            });
        }

    }

    /**
     * Runs on a worker thread. A duration already stored on the bean skips the MediaPlayer probe;
     * otherwise the file is prepared only to read its length, and the player is released in the
     * finally block.
     */
    private void computeDuration(FileBean bean, TextView textView) {
        long durationMs = bean.getDuration();
        if (durationMs <= 0L) {
            MediaPlayer player = new MediaPlayer();

            try {
                player.setDataSource(bean.getFilePath());
                player.prepare();
                durationMs = player.getDuration();
            } catch (IOException e) {
                // A read error yields -1, which becomes failureTip below.
                durationMs = -1L;
                e.printStackTrace();
            } finally {
                player.release();
            }
        }

        String durationStr = durationMs > 0L ? DateTimeUtils.formatClockTime(durationMs) : failureTip;
        this.durationStore.put(bean.getFilePath(), durationStr);
        // Failures are stored as 0, not -1, so loadDuration treats them as not yet known.
        long storedDuration = durationMs > 0L ? durationMs : 0L;
        ((Activity) this.mContext).runOnUiThread(() -> {
            updateDurationView(textView, bean, durationStr, storedDuration);
        });
    }

    /**
     * Runs on the UI thread; if the view has since been rebound to another file, its tag differs
     * and neither the view, the bean nor the database record is updated.
     */
    private static void updateDurationView(TextView textView, FileBean bean, String durationStr, long storedDuration) {
        if (textView.getTag().equals(bean.getFilePath())) {
            textView.setText(durationStr);
            bean.setDuration(storedDuration);
            bean.setDurationText(durationStr);
            FileRecordManager.getInstance().saveFile(bean);
        }

    }

    private void bindThumbnail(FileBean bean, ImageView thumbnailView, ImageView defaultIconView) {
        if (bean.isVideo()) {
            // Videos show a thumbnail, other files a per-type icon.
            defaultIconView.setVisibility(View.GONE);
            thumbnailView.setVisibility(View.VISIBLE);
            // The cover path is only checked for an existing file; when the file is missing, a
            // thumbnail is generated on a worker thread.
            File tf = new File(bean.getCoverPath());
            if (tf.exists()) {
                Picasso.with(this.mContext).load(tf).tag(bean.getFilePath()).into(thumbnailView);
            } else {
                this.executor.execute(() -> {
                    this.generateThumbnail(bean, thumbnailView);
                });
            }
        } else {
            defaultIconView.setVisibility(View.VISIBLE);
            thumbnailView.setVisibility(View.GONE);
            // Call flag 0 shows the plain recording icon and 1 and 2 pick the two call icons; any
            // other value keeps the background already on the recycled view.
            switch (bean.getCallRecords()) {
                case 0:
                    defaultIconView.setBackgroundResource(R.mipmap.pic_record);
                    break;
                case 1:
                    defaultIconView.setBackgroundResource(R.mipmap.pic_call_left);
                    break;
                case 2:
                    defaultIconView.setBackgroundResource(R.mipmap.pic_call_right);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Runs on a worker thread; a null 300 x 300 thumbnail leaves the row as it is, and since no
     * cover file is written, the next bind tries again.
     */
    private void generateThumbnail(FileBean bean, ImageView thumbnailView) {
        Bitmap bitmap = BitmapUtils.getVideoThumbnail(bean.getFilePath(), 300, 300);
        if (bitmap == null) {
            return;
        }

        // The cover path is derived from the file path and stored in the record before the bitmap
        // is written to it.
        bean.setCoverPath(MediaFileUtils.getImagePath(bean.getFilePath()));
        FileRecordManager.getInstance().saveFile(bean);
        BitmapUtils.saveBitmap(bean.getCoverPath(), bitmap);
        ((Activity) this.mContext).runOnUiThread(() -> {
            showThumbnail(bean, thumbnailView, bitmap);
        });
    }

    private static void showThumbnail(FileBean bean, ImageView thumbnailView, Bitmap bitmap) {
        // Shows the bitmap only if the view is still a video row bound to the same file.
        if (bean.isVideo() && thumbnailView.getTag().equals(bean.getFilePath())) {
            thumbnailView.setImageBitmap(bitmap);
        }

    }

    @Override
    public int getItemCount() {
        return this.displayedFiles.size() + this.bottomItemCount;
    }

    /**
     * Current step of the close animation: 19 at rest, counting down to 0 while a row closes, and
     * shared by all rows.
     */
    private int scrollStep = 19;

    // Drags a row sideways to reveal share/delete and treats short touches as clicks
    private View.OnTouchListener swipeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The touched row's position comes from the itemView tag set in bindFileItem.
            int position = (Integer) v.getTag();

            View content = FileListAdapter.this.openHolders.get(position).contentLayout;

            boolean consumed = false;
            switch (event.getAction()) {
                // ACTION_DOWN closes any other open row, arms a click and records the start point
                // and whether this row was already fully open.
                case MotionEvent.ACTION_DOWN:
                    FileListAdapter.this.closeOthers(content);
                    FileListAdapter.this.clickPending = true;
                    FileListAdapter.this.touchStartX = event.getX();
                    FileListAdapter.this.touchStartY = event.getY();
                    FileListAdapter.this.wasOpen = content.getScrollX() == FileListAdapter.this.width;
                    break;
                // On ACTION_UP the row snaps fully open past half the width (for width 288, any
                // scroll over 144), otherwise closed. Snapping open sets suppressOpen so the click
                // that follows does not start playback.
                case MotionEvent.ACTION_UP:
                    if (content.getScrollX() > FileListAdapter.this.width / 2) {
                        content.setScrollX(FileListAdapter.this.width);
                        FileListAdapter.this.suppressOpen = true;
                    } else {
                        content.setScrollX(0);
                    }

                    if (FileListAdapter.this.clickPending) {
                        FileListAdapter.this.onItemClick(position);
                    }

                    FileListAdapter.this.swiping = false;
                    break;
                // On ACTION_MOVE, moving more than 20 px in either axis cancels the click. A swipe
                // starts only on more than 20 px horizontally with under 20 px vertically, and it
                // stays on until ACTION_UP.
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(event.getX() - FileListAdapter.this.touchStartX) > 20.0F || Math.abs(event.getY() - FileListAdapter.this.touchStartY) > 20.0F) {
                        FileListAdapter.this.clickPending = false;
                    }

                    if (Math.abs(FileListAdapter.this.touchStartX - event.getX()) > 20.0F && Math.abs(event.getY() - FileListAdapter.this.touchStartY) < 20.0F) {
                        FileListAdapter.this.swiping = true;
                    }

                    // Dragging from closed: a leftward drag of dx px scrolls the row by dx,
                    // clamped to 0..width; with width 288, a 100 px drag left gives scrollX 100.
                    // Edit mode blocks dragging.
                    if (FileListAdapter.this.swiping && !FileListAdapter.this.editMode && !FileListAdapter.this.wasOpen) {
                        float dx = FileListAdapter.this.touchStartX - event.getX();
                        if (dx < FileListAdapter.this.width && dx > 0.0F) {
                            content.setScrollX((int) dx);
                        } else if (dx < 0.0F) {
                            content.setScrollX(0);
                        } else if (dx > FileListAdapter.this.width) {
                            content.setScrollX(FileListAdapter.this.width);
                        }
                    } else if (FileListAdapter.this.swiping && !FileListAdapter.this.editMode && FileListAdapter.this.wasOpen) {
                        float dx = event.getX() - FileListAdapter.this.touchStartX;
                        if (dx < FileListAdapter.this.width && dx > 0.0F) {
                            content.setScrollX(FileListAdapter.this.width - (int) dx);
                        } else if (dx < 0.0F) {
                            content.setScrollX(FileListAdapter.this.width);
                        } else if (dx > FileListAdapter.this.width) {
                            content.setScrollX(0);
                        }
                    }
            }

            // The event is consumed while a swipe is on or a click is still possible; a touch that
            // moved without becoming a swipe returns false.
            if (FileListAdapter.this.swiping || FileListAdapter.this.clickPending) {
                consumed = true;
            }

            return consumed;
        }
    };

    /**
     * Used for both file rows and the footer row; contentLayout is the part scrolled sideways to
     * reveal share and delete.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView defaultIcon;
        TextView durationView;
        TextView nameView;
        TextView createDateView;
        TextView createAddressView;
        View contentLayout;
        View divider;
        View listLayout;
        View shareButton;
        View deleteButton;
        Button selectButton;

        FileViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.mine_file_thumbnail);
            this.defaultIcon = (ImageView) itemView.findViewById(R.id.mine_file_default);
            this.durationView = (TextView) itemView.findViewById(R.id.mine_file_duration);
            this.nameView = (TextView) itemView.findViewById(R.id.mine_file_name);
            this.createDateView = (TextView) itemView.findViewById(R.id.mine_file_create_data);
            this.createAddressView = (TextView) itemView.findViewById(R.id.mine_file_create_address);
            this.contentLayout = itemView.findViewById(R.id.linear_layout);
            this.divider = itemView.findViewById(R.id.line_gray);
            this.listLayout = itemView.findViewById(R.id.list_layout);
            this.shareButton = itemView.findViewById(R.id.list_item_share);
            this.deleteButton = itemView.findViewById(R.id.list_item_delete);
            this.selectButton = (Button) itemView.findViewById(R.id.select_btn);
        }
    }
}
