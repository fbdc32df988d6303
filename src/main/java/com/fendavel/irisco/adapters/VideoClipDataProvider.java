package com.fendavel.irisco.adapters;

import android.content.Context;
import android.util.SparseArray;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.HistoryHeaderViewModel;
import com.fendavel.irisco.model.VideoClipItemViewModel;
import com.fendavel.irisco.model.VideoClipRowItemData;
import com.fendavel.irisco.system.RGSystem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import riscorecyclerview.stickyheaders.adapters.StickyHeadersDataProviderBase;

/**
 * Builds the date headers and row items for the video clip list.
 *
 */
public class VideoClipDataProvider extends StickyHeadersDataProviderBase<VideoClipItemViewModel, HistoryHeaderViewModel> {
    private static final String TAG = "HistoryDataProvider";

    // Date formats for the header.
    private String today;
    private String yesterday;

    /**
     * With a null context, createData never runs and no items or headers are set.
     */
    public VideoClipDataProvider(Context context, ArrayList<VideoClipRowItemData> allHistoryRows) {
        // Context might be NULL.
        if (context == null) {
            return;
        }

        today = context.getString(R.string.today);
        yesterday = context.getString(R.string.yesterday);

        // Make header and row items for clip.
        createData(allHistoryRows);
    }

    public static VideoClipDataProvider getInstance(Context context, ArrayList<VideoClipRowItemData> allHistoryRows) {
        return new VideoClipDataProvider(context, allHistoryRows);
    }

    // Create event data, with events and headers data models.
    public void createData(ArrayList<VideoClipRowItemData> allHistoryRows) {
        ArrayList<VideoClipItemViewModel> items = new ArrayList<VideoClipItemViewModel>();
        SparseArray<HistoryHeaderViewModel> headers = new SparseArray<HistoryHeaderViewModel>();
        String label = null;
        // Starts at 0 and goes up by one each time the date label changes. Every row carries the
        // id of its header.
        int headerID = 0;

        RGSystem riscoSystem = RGSystem.getInstance();
        // Without a system instance, nothing is set and the provider stays empty.
        if (riscoSystem == null) {
            return;
        }

        // Create the header and rows structure.
        // Use a Calendar object to track days.
        Calendar cToday = Calendar.getInstance();
        Calendar cYesterday = Calendar.getInstance();
        // Going back one day with add also handles the year boundary. Jan 1 gives Dec 31 of the
        // previous year, which is why YEAR and DAY_OF_YEAR are compared together.
        cYesterday.add(Calendar.DAY_OF_YEAR, -1);

        // Loop and create headers and rows for all event items available.
        Calendar cCurrent = new GregorianCalendar();
        // Rows are grouped by consecutive runs of the same label. A date that reappears after a
        // different one gets a second header with a new id, so rows should arrive sorted by time.
        for (VideoClipRowItemData historyRow : allHistoryRows) {
            Date timestamp = new Date(historyRow.getCreateTimestamp());
            cCurrent.setTime(timestamp);
            String dateString;

            // Determine the date for the upcoming event item.
            // Check for TODAY.
            if (cToday.get(Calendar.YEAR) == cCurrent.get(Calendar.YEAR) &&
                cToday.get(Calendar.DAY_OF_YEAR) == cCurrent.get(Calendar.DAY_OF_YEAR)) {
                // Today and yesterday are fixed when createData starts, not per row.
                dateString = today;
            } else {
                // Check for YESTERDAY.
                if (cYesterday.get(Calendar.YEAR) == cCurrent.get(Calendar.YEAR) &&
                    cYesterday.get(Calendar.DAY_OF_YEAR) == cCurrent.get(Calendar.DAY_OF_YEAR)) {
                    dateString = yesterday;
                } else {
                    // None of the above, set as date "MMM dd, yyyy".
                    dateString = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(new Date(historyRow.getCreateTimestamp()));
                }
            }

            // First header.
            if (label == null ||
                !dateString.equals(label)) {
                // Move on to the next header id.
                if (label != null) {
                    // The first header keeps id 0. Only later label changes advance the id.
                    ++headerID;
                }

                // Set header.
                headers.put(headerID, new HistoryHeaderViewModel(headerID, dateString));
                label = dateString;
            }

            // Add headers and rows.
            items.add(new VideoClipItemViewModel(headerID, historyRow));
        }

        // Close last header.
        headers.put(headerID, new HistoryHeaderViewModel(headerID, label));

        // Add a final item without clip data.
        items.add(new VideoClipItemViewModel(headerID, null, true, false));

        // Set item and sticky headers.
        setItems(items);
        // The items end with one entry without clip data, filed under the last header id.
        setHeaders(headers);
    }
}
