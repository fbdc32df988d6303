/*
 * Turns a list of control panel events into sticky-header history data. Consecutive events fall
 * under a day header labelled with the localised today or yesterday text, or with a formatted
 * date. An event whose toString text has already been seen is dropped. The header id goes up each
 * time the day label changes from the previous event, so events from one day stay under a single
 * header only if they come together. A closing item with no event is appended under the last
 * header.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.util.SparseArray;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ControlPanelEvent;
import com.fendavel.irisco.model.HistoryHeaderViewModel;
import com.fendavel.irisco.model.HistoryItemViewModel;
import com.fendavel.irisco.system.RGSystem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;

import riscorecyclerview.stickyheaders.adapters.StickyHeadersDataProviderBase;

public class HistoryDataProvider
        extends
        StickyHeadersDataProviderBase<HistoryItemViewModel, HistoryHeaderViewModel> {

    private static final String TAG = "HistoryDataProvider";
    /**
     * Loaded from resources in the constructor; they stay null when no context is given.
     */
    private String today;
    private String yesterday;

    /**
     * A null context skips createData, leaving the provider without headers or items.
     */
    public HistoryDataProvider(Context context, ArrayList<ControlPanelEvent> items) {

        if (context == null)
            return;

        today = context.getString(R.string.today);
        yesterday = context.getString(R.string.yesterday);

        createData(items);
    }

    public static HistoryDataProvider getInstance(Context context, ArrayList<ControlPanelEvent> items) {

        return new HistoryDataProvider(context, items);

    }

    /**
     * The list must not be null. Returns without setting any data when there is no system
     * instance.
     */
    public void createData(ArrayList<ControlPanelEvent> items) {

        ArrayList<HistoryItemViewModel> modelItems = new ArrayList<HistoryItemViewModel>();
        SparseArray<HistoryHeaderViewModel> headerItems = new SparseArray<HistoryHeaderViewModel>();

        RGSystem system = RGSystem.getInstance();

        if (system == null)
            return;

        Calendar nowDate = Calendar.getInstance();
        Calendar yesterdayDate = Calendar.getInstance();
        yesterdayDate.add(Calendar.DAY_OF_YEAR, -1);

        Calendar eventCalendar = new GregorianCalendar();
        String lastHeader = null;
        int headerId = 0;

        // Dedup is by each event's toString text, so two events that print the same are treated as
        // one.
        Hashtable<String, String> hashTable = new Hashtable<String, String>();

        for (ControlPanelEvent item : items) {

            if (hashTable.containsKey(item.toString()))
                continue;

            hashTable.put(item.toString(), "1");

            eventCalendar.setTime(ICAPI.parseDate(item
                    .getLogTime(), null));
            String formattedDate;

            // if not yesterday or today, use date format
            if (nowDate.get(Calendar.YEAR) == eventCalendar
                    .get(Calendar.YEAR)
                    && nowDate.get(Calendar.DAY_OF_YEAR) == eventCalendar
                    .get(Calendar.DAY_OF_YEAR))
                formattedDate = today;
            else if (yesterdayDate.get(Calendar.YEAR) == eventCalendar
                    .get(Calendar.YEAR)
                    && yesterdayDate.get(Calendar.DAY_OF_YEAR) == eventCalendar
                    .get(Calendar.DAY_OF_YEAR))
                formattedDate = yesterday;
            else
                formattedDate = new SimpleDateFormat("MMM dd, yyyy",
                        Locale.getDefault()).format(ICAPI
                        .parseDate(item.getLogTime(), null));

            // A new header starts only when the label differs from the previous event's. For
            // example, labels today, today, yesterday, today give header ids 0, 0, 1, 2, so a
            // later run of today events gets its own header.
            if (lastHeader == null || !formattedDate.equals(lastHeader)) {

                // The first header keeps id 0; later label changes increment it.
                if (lastHeader != null)
                    headerId++;

                headerItems.put(headerId, new HistoryHeaderViewModel(headerId, formattedDate));
                lastHeader = formattedDate;

            }

            modelItems.add(new HistoryItemViewModel(headerId, item));

        }

        // Puts the last header again with the label it already has; with no events, this creates
        // header 0 with a null label.
        headerItems.put(headerId,
                new HistoryHeaderViewModel(headerId, lastHeader));
        // The closing item carries no event and sits under the last header id.
        modelItems.add(new HistoryItemViewModel(headerId, null, true, false));

        setItems(modelItems);
        setHeaders(headerItems);
        hashTable.clear();
    }


}
