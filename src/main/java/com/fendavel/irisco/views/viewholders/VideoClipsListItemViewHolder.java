/*
 * Binds one video clip row in a recycler list, showing the clip's time and file name and a share
 * icon for mp4 files only. initView looks up the child views once, tints the share icon and wires
 * clicks to the open and share callbacks. populateFrom then fills the row for each item and
 * records its position and file path. The click handlers read that stored position and path, so
 * they act on whichever item was last bound. The row's day (today, yesterday or a formatted date)
 * is given only as the name's content description.
 */
package com.fendavel.irisco.views.viewholders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.VideoClipItemViewModel;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

import riscorecyclerview.base.RecyclerViewHolderBase;

public class VideoClipsListItemViewHolder extends RecyclerViewHolderBase<VideoClipItemViewModel> {

    private static final String TAG = VideoClipsListItemViewHolder.class.getSimpleName();

    private ImageView shareImage;
    private TextView eventTextView;
    private TextView eventTimeView;
    private ImageView cameraImage;
    private ProgressBar progressBar;
    private String filePath;

    /**
     * -1 means no item has been bound yet, and the name click handler checks for it.
     */
    private int rowPosition = -1;
    private OnShareClickListener shareListener;
    private OnOpenClickListener openListener;

    /**
     * Pattern such as "Mar 05, 2024" for the content description, built once per holder.
     */
    private SimpleDateFormat mSimpleDateFormatHeader;

    public VideoClipsListItemViewHolder(View itemView, OnOpenClickListener openListener, OnShareClickListener shareListener) {
        super(itemView);
        this.shareListener = shareListener;
        this.openListener = openListener;
        this.mSimpleDateFormatHeader = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    }

    @Override
    public void populateFrom(VideoClipItemViewModel data, int position) {

        // Items flagged as last are skipped here, so none of their fields are updated.
        if (data.isLast()) {
            return;
        }

        rowPosition = position;

        cameraImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // 24-hour clock, so a clip created at 2:05 pm shows "14:05".
        String time = (new SimpleDateFormat("HH:mm", Locale.getDefault())).format(new Date(data.getItem().getCreateTimestamp()));
        eventTimeView.setVisibility(View.VISIBLE);
        eventTimeView.setText(time);

        eventTextView.setText(data.getItem().getFileName());

        filePath = data.getItem().getFullPath();

        // Case-insensitive substring test, so "a.MP4" shows the icon, while a name with no
        // extension gives "" and hides it.
        String ext = FilenameUtils.getExtension(data.getItem().getFileName());
        shareImage.setVisibility((ext != null && ext.toLowerCase().contains("mp4")) ? View.VISIBLE : View.GONE);

        if (mSimpleDateFormatHeader == null) {
            mSimpleDateFormatHeader = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        }

        // c1 is now, c2 is one day earlier and c3 is the clip's time. Matching both year and
        // day-of-year keeps days in other years apart, and on Jan 1 c2 rolls back to Dec 31 of the
        // previous year.
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c2.add(Calendar.DAY_OF_YEAR, -1);
        Calendar c3 = new GregorianCalendar();
        c3.setTime(new Date(data.getItem().getCreateTimestamp()));

        String currentSectionTitle = mSimpleDateFormatHeader.format(new Date(data.getItem().getCreateTimestamp()));
        if ((c1.get(Calendar.YEAR) == c3.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c3.get(Calendar.DAY_OF_YEAR))) {
            currentSectionTitle = eventTextView.getContext().getString(R.string.today);
        } else if ((c2.get(Calendar.YEAR) == c3.get(Calendar.YEAR) && c2.get(Calendar.DAY_OF_YEAR) == c3.get(Calendar.DAY_OF_YEAR))) {
            currentSectionTitle = eventTextView.getContext().getString(R.string.yesterday);
        }

        // The day label is never shown as text and only reaches accessibility services.
        this.eventTextView.setContentDescription(currentSectionTitle);
    }

    @Override
    public void initView(View itemView) {
        cameraImage = itemView.findViewById(R.id.event_camera_icon);
        shareImage = itemView.findViewById(R.id.event_share_icon);
        eventTextView = itemView.findViewById(R.id.event_text);
        progressBar = itemView.findViewById(R.id.load_more_indicator);
        eventTimeView = itemView.findViewById(R.id.event_time);

        // Tinting happens once per holder, not on each bind.
        DesignController controller = DesignController.getInstance(ConstantsRisco.getActivity());
        if (controller != null) {
            Drawable shareBtn = controller.setIconColor(this.shareImage.getDrawable());
            if (shareBtn != null){
                this.shareImage.setImageDrawable(shareBtn);
            }
        }

        eventTextView.setOnClickListener(view -> {
            if (rowPosition != -1 && openListener != null) {
                openListener.onOpen(rowPosition);
            }
        });

        eventTimeView.setOnClickListener(view -> openListener.onOpen(rowPosition));

        // A visible icon shares the stored path, and otherwise the click falls back to opening the
        // row.
        shareImage.setOnClickListener(view -> {
            if (shareImage.getVisibility() == View.VISIBLE && shareListener != null){
                shareListener.onShare(filePath);
            }else if (openListener != null) {
                openListener.onOpen(rowPosition);
            }
        });
    }

    public interface OnShareClickListener {
        /**
         * Receives the full path recorded by the most recent populateFrom.
         */
        void onShare(String path);
    }

    public interface OnOpenClickListener {
        /**
         * Receives the adapter position recorded by the most recent populateFrom.
         */
        void onOpen(int position);
    }
}
