/*
 * Shows a month grid for one camera and lets the user pick a day, disabling or marking days
 * according to the recording list the host supplies. The host calls setCameraId, setDate,
 * setRecords and setInterface before the view is built. onCreateView then builds a 7-cell header
 * row plus 42 day cells from mCalendar and gives them to the adapter, along with two maps keyed by
 * day of month: days to disable and recording counts per day. The previous and next buttons move
 * mCalendar by one month and rebuild all three. A tap goes to a single-thread executor and then
 * back to the UI thread, where mSelectedDate and the labels change; OK returns mSelectedDate
 * through the callback.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.company.NetSDK.NET_TIME;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.DialogDatePickerAdapter;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import riscorecyclerview.listeners.RecyclerItemClickListener;

public class DialogDatePicker extends DialogFragment {
    private TextView mTextViewRecordings;
    private TextView mTextViewYear, mTextViewDate, mTextViewMonth;
    private ImageButton mImageButtonPrevious, mImageButtonNext;
    private RecyclerView mRecyclerView;
    private Button mButtonCancel, mButtonOk;
    private RelativeLayout mRelativeLayout, mRelativeLayoutRecordings;

    /**
     * Six rows of seven cells, so the grid always has 42 day cells after the header row, however
     * the month falls.
     */
    private static final int DISPLAY_DAYS = 6 * 7;
    /**
     * Set by setRecords. When it is null or empty, calendarFillNoRecordings uses its date-range
     * rule instead of the records.
     */
    private ArrayList<NET_RECORDFILE_INFO> mRecords;
    private IpCamera mIpCamera;
    /**
     * Grid cells are built from a clone of mCalendar, which starts at this date, so they share its
     * time of day and indexOf can match it by Date.equals.
     */
    private Date mSelectedDate;
    /**
     * The month being shown. Only its year and month drive the grid and both maps, and the arrow
     * buttons change it in place.
     */
    private Calendar mCalendar;
    private int mCameraId;
    private Date mDateToday;
    /**
     * The inclusive whole-day range of the last tapped day, 00:00:00 to 23:59:59, written by
     * setTimes from the worker thread.
     */
    private NET_TIME mTimeStart, mTimeEnd;
    private ArrayList<NET_RECORDFILE_INFO> mRecordsSelected;
    private HashMap<Integer, Integer> mMapRecords;
    private DialogDatePickerAdapter mAdapter;
    /**
     * One worker thread, so taps are handled one at a time and in order; it is shut down in
     * onDestroyView.
     */
    private ExecutorService mExecutorService;
    private RiscoDahuaP2PNvr mRiscoDahuaP2PNvr;
    private Callback mInterface;

    public DialogDatePicker() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_date_picker, container, false);
        mRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutRiscoDatePicker);
        mRelativeLayoutRecordings = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutRecordingsRiscoDatePicker);
        mTextViewRecordings = (TextView) rootView.findViewById(R.id.textViewRecordingsRiscoDatePicker);
        mTextViewYear = (TextView) rootView.findViewById(R.id.textViewYearRiscoDatePicker);
        mTextViewDate = (TextView) rootView.findViewById(R.id.textViewDateRiscoDatePicker);
        mTextViewMonth = (TextView) rootView.findViewById(R.id.textViewMonthRiscoDatePicker);
        mImageButtonPrevious = (ImageButton) rootView.findViewById(R.id.imageButtonPreviousRiscoDatePicker);
        mImageButtonNext = (ImageButton) rootView.findViewById(R.id.imageButtonNextRiscoDatePicker);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewRiscoDatePicker);
        mButtonCancel = (Button) rootView.findViewById(R.id.buttonCancelRiscoDatePicker);
        mButtonOk = (Button) rootView.findViewById(R.id.buttonOkRiscoDatePicker);
        // Listeners hold the fragment and the activity only weakly, and each one returns early if
        // its referent has been collected.
        WeakReference<DialogDatePicker> weakThis = new WeakReference<>(DialogDatePicker.this);
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

        //onSaveInstanceState
        if (savedInstanceState != null) {
            // Only the camera id comes back after recreation. The date, records and callback start
            // empty again unless the host sets them.
            mCameraId = savedInstanceState.getInt("cameraid");
        }

        mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
        mIpCamera = RGSystem.getInstance().getCamera(mCameraId);
        // Created for each view, so a rebuilt view gets a new executor after onDestroyView has
        // shut down the old one.
        mExecutorService = Executors.newSingleThreadExecutor();
        mDateToday = new Date();
        // When setDate was not called, the picker falls back to the current moment.
        if (mSelectedDate == null)
            mSelectedDate = new Date();
        mCalendar = new GregorianCalendar();
        mCalendar.setTime(mSelectedDate);
        setSelectedDateLabel(mCalendar);
        setMonthLabel();
        hideShowMonthButon(mCalendar);

        RecyclerItemClickListener.OnItemClickListener onItemClickListener = new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                final DialogDatePicker dialogDatePicker = weakThis.get();
                if (dialogDatePicker == null)
                    return;
                final WeakReference<View> weakView = new WeakReference<>(view);
                // The click goes to the worker thread first; onItemClicked then posts every view
                // change back through runOnUiThread.
                dialogDatePicker.mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        final DialogDatePicker dialogDatePickerRun = weakThis.get();
                        if (dialogDatePickerRun == null)
                            return;
                        // The view may already have been collected and arrive as null;
                        // onItemClicked checks it only in its UI-thread step.
                        dialogDatePickerRun.onItemClicked(weakThis, weakActivity, weakView.get(), position);
                    }
                });
            }
        };
        // The grid, the disabled-day map and the recording counts all come from the same items
        // list and mCalendar, so they must be rebuilt together whenever mCalendar changes.
        ArrayList<Date> items = calendarFill();
        mAdapter = new DialogDatePickerAdapter(getActivity(), items, onItemClickListener,calendarFillNoRecordings(items));
        mAdapter.setDatesWithRecordings(calendarFillRecordings(items));
        // Gives -1 when the selected date is not in this month's grid, for example after paging
        // away from it.
        mAdapter.setSelectedPosition(mAdapter.getItems().indexOf(mSelectedDate));
        mRecyclerView.setAdapter(mAdapter);

        mImageButtonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DialogDatePicker dialogDatePicker = weakThis.get();
                if (dialogDatePicker == null)
                    return;
                // Going back from January gives December of the previous year.
                dialogDatePicker.mCalendar.add(Calendar.MONTH, -1);
                // Same rebuild order as the first setup: items, then the two day-of-month maps,
                // then the selection index, then a full refresh.
                ArrayList<Date> items = calendarFill();
                dialogDatePicker.mAdapter.setItems(items);
                dialogDatePicker.mAdapter.setMapDatesWithoutRecordings(calendarFillNoRecordings(items));
                dialogDatePicker.mAdapter.setDatesWithRecordings(calendarFillRecordings(items));
                dialogDatePicker.mAdapter.setSelectedPosition(dialogDatePicker.mAdapter.getItems().indexOf(dialogDatePicker.mSelectedDate));
                dialogDatePicker.mAdapter.notifyDataSetChanged();
                setMonthLabel();
                hideShowMonthButon(mCalendar);
            }
        });

        mImageButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DialogDatePicker dialogDatePicker = weakThis.get();
                if (dialogDatePicker == null)
                    return;
                // Calendar.add moves December forward into January of the next year.
                dialogDatePicker.mCalendar.add(Calendar.MONTH, 1);
                ArrayList<Date> items = calendarFill();
                dialogDatePicker.mAdapter.setItems(items);
                dialogDatePicker.mAdapter.setMapDatesWithoutRecordings(calendarFillNoRecordings(items));
                dialogDatePicker.mAdapter.setDatesWithRecordings(calendarFillRecordings(items));
                dialogDatePicker.mAdapter.setSelectedPosition(dialogDatePicker.mAdapter.getItems().indexOf(dialogDatePicker.mSelectedDate));
                dialogDatePicker.mAdapter.notifyDataSetChanged();
                dialogDatePicker.setMonthLabel();
                hideShowMonthButon(mCalendar);
            }
        });

        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DialogDatePicker dialogDatePicker = weakThis.get();
                if (dialogDatePicker == null)
                    return;
                // dismiss also runs onDismiss, so a cancel reaches the callback through both
                // onDismiss and onCancel.
                dialogDatePicker.dismiss();
                if (dialogDatePicker.mInterface != null)
                    dialogDatePicker.mInterface.onCancel();
            }
        });

        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DialogDatePicker dialogDatePicker = weakThis.get();
                if (dialogDatePicker == null)
                    return;
                dialogDatePicker.dismiss();
                if (dialogDatePicker.mInterface != null)
                    dialogDatePicker.mInterface.onOk(dialogDatePicker.mSelectedDate, null);
            }
        });



        //DESIGN
        DesignController designController = DesignController.getInstance(getActivity());
        // Theming applies only to a design controller other than the default one; otherwise the
        // layout keeps its own colours.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setTabViewBackgroundColor((ViewGroup) rootView.findViewById(R.id.relativeLayoutRiscoDatePicker));
            designController.setCustomHeaderBackgroundDrawable(rootView.findViewById(R.id.linearLayoutHeaderRiscoDatePicker));

            //Text
            ComplexColor complexColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (complexColor != null) {
                mTextViewYear.setTextColor(complexColor.getHexColor());
                mTextViewDate.setTextColor(complexColor.getHexColor());
            }
            //ImageButtons
            mImageButtonPrevious.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            mImageButtonNext.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the executor from taking new tap tasks. A task already queued may still run, and
        // it relies on its weak references and null checks.
        if (mExecutorService != null)
            mExecutorService.shutdown();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mInterface != null)
            mInterface.onDismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the camera id, under the key that onCreateView reads back.
        outState.putInt("cameraid", mCameraId);
        super.onSaveInstanceState(outState);
    }

    public void setInterface(Callback callback) {
        this.mInterface = callback;
    }

    private void setMonthLabel() {
        // A full month name in the default locale followed by the year, taken from the month shown
        // rather than the selected date.
        String monthName = mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + mCalendar.get(Calendar.YEAR);
        mTextViewMonth.setText(monthName);
    }

    private void setSelectedDateLabel(Calendar calendar) {
        mTextViewYear.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        // A short weekday name, a short month name and the day of month, all in the default
        // locale.
        String date = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + ", " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.DAY_OF_MONTH);
        mTextViewDate.setText(date);
    }

    //First line always has to be week days
    private ArrayList<Date> calendarFill() {
        // The first seven entries are null placeholders for the weekday header row, so day cells
        // start at index 7.
        ArrayList<Date> items = new ArrayList<>();
        items.add(null);
        items.add(null);
        items.add(null);
        items.add(null);
        items.add(null);
        items.add(null);
        items.add(null);
        int startIndex = 7;
        Calendar cal = (Calendar) mCalendar.clone();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so Sunday is column 0. For example, a
        // month that starts on a Wednesday (4) gives 3 leading cells from the previous month.
        int monthBeginningCell = cal.get(Calendar.DAY_OF_WEEK) - 1;
        // move calendar backwards to the beginning of the week
        cal.add(Calendar.DAY_OF_MONTH, -monthBeginningCell);
        // Adds exactly 42 consecutive dates after the header, so the run goes on into the next
        // month.
        while (items.size() < DISPLAY_DAYS + startIndex) {
            items.add(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // This second pass blanks cells outside the month. Cells before the first day 1 are
        // nulled. The month's last day is found where the next cell's day number drops (for
        // example 30 followed by 1), and every cell after it is nulled.
        boolean bFirstDayFound = true, bFinished = false;
        for (int i = startIndex; i < items.size(); i++) {
            Date date = items.get(i);
            if (date != null) {
                if (date.getDate() > 1 && bFirstDayFound) {
                    items.set(i, null);
                } else if (date.getDate() == 1 && bFirstDayFound) {
                    bFirstDayFound = false;
                } else if (i < items.size() - 1 && bFinished == false && items.get(i + 1).getDate() < date.getDate()) {
                    bFinished = true;
                } else if (bFinished) {
                    items.set(i, null);
                }
            }
        }
        return items;
    }

    /**
     * Return a map of the camera days that are not recorded
     *
     * @param items
     * @return
     */
    private Map<String, Integer> calendarFillNoRecordings(ArrayList<Date> items) {

        Map<String, Integer> noRecordings = new HashMap<>();

        // Just analyze this conditions if mRecords has records and
        // when they come, mRecords changes
        if (mRecords != null && mRecords.size() != 0) {

            // All false in the beginning
            if (items != null) {
                Calendar calendar = new GregorianCalendar();
                int dim = items.size();
                for (int i = 0; i < dim; i++) {
                    Date date = items.get(i);
                    if (date != null) {
                        calendar.setTime(date);
                        noRecordings.put(String.valueOf(calendar.get(Calendar.DATE)), 0);
                    }
                }
            }

            // Recalculo los días que tienen grabaciones para no deshabilitar los items de dichos días
            int monthIni = mCalendar.get(Calendar.MONTH);
            int dim = mRecords.size();
            for (int i = 0; i < dim; i++) {
                NET_RECORDFILE_INFO record = mRecords.get(i);
                // NET_TIME months are 1-based and Calendar.MONTH is 0-based, so 1 is subtracted
                // before comparing.
                int monthStartTime = (int) record.starttime.dwMonth - 1;
                int dayStartTime = (int) record.starttime.dwDay;
                // Only records in the year and month shown count. The start day decides which day
                // a record belongs to, so a recording that runs past midnight marks only the day
                // it started.
                if (monthIni == monthStartTime && mCalendar.get(Calendar.YEAR) == (int) record.starttime.dwYear) {
                    noRecordings.remove(String.valueOf(dayStartTime));
                }
            }

        } else {
            if (items != null) {
                Date currentDate = new Date();
                Date oneYearBackDate = new Date();
                oneYearBackDate.setTime(currentDate.getTime() + TimeUnit.MILLISECONDS.convert(0, TimeUnit.DAYS));
                Calendar calendar = new GregorianCalendar();
                int dim = items.size();
                for (int i = 0; i < dim; i++) {
                    Date date = items.get(i);
                    if (date != null) {
                        //If date is grather than current date, we put it returnMap
                        if (date.after(oneYearBackDate)) {
                            calendar.setTime(date);
                            noRecordings.put(String.valueOf(calendar.get(Calendar.DATE)), 0);
                        } else {
                            // TimeUnit conversion drops the remainder. So 365 days and some hours
                            // counts as 365, is not above 365, and the day stays enabled.
                            long diff = currentDate.getTime() - date.getTime();
                            //if greather than one year, we put it into returnMap
                            if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 365) {
                                calendar.setTime(date);
                                noRecordings.put(String.valueOf(calendar.get(Calendar.DATE)), 0);
                            }
                        }
                    }
                }
            }

            //Remove the current day
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // In this branch, today's day number is always taken out of the map. The key is only a
            // day number, so this applies whichever month is shown.
            noRecordings.remove(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

        }
        return noRecordings;
    }

    /**
     * Counts records per day of the month shown, keyed by day-of-month string. For example, three
     * records starting on the 12th give "12" -> 3. A null list gives an empty map, and items is
     * not read.
     */
    private Map<String, Integer> calendarFillRecordings(ArrayList<Date> items) {
        Map<String, Integer> recordings = new HashMap<>();
        if (mRecords != null) {
            int monthNow = mCalendar.get(Calendar.MONTH);
            int dim = mRecords.size();


            for (int i = 0; i < dim; i++) {
                NET_RECORDFILE_INFO record = mRecords.get(i);
                int monthStartTime = (int) record.starttime.dwMonth - 1;
                int dayStartTime = (int) record.starttime.dwDay;

                if (monthNow == monthStartTime && mCalendar.get(Calendar.YEAR) == (int) record.starttime.dwYear) {
                    Integer current = recordings.get(String.valueOf(dayStartTime));

                    if (current != null) {
                        Integer newCurrent = current.intValue() + 1;
                        recordings.put(String.valueOf(dayStartTime), newCurrent);
                    } else {
                        recordings.put(String.valueOf(dayStartTime), 1);
                    }
                }

            }
        }
        return recordings;
    }

    /**
     * Builds the range in the device's default time zone, turning Calendar's 0-based month into
     * NET_TIME's 1-based month.
     */
    private void setTimes(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        mTimeStart = new NET_TIME();
        mTimeStart.dwYear = calendar.get(Calendar.YEAR);
        mTimeStart.dwMonth = calendar.get(Calendar.MONTH) + 1;
        mTimeStart.dwDay = calendar.get(Calendar.DAY_OF_MONTH);
        mTimeStart.dwHour = 0;
        mTimeStart.dwMinute = 0;
        mTimeStart.dwSecond = 0;

        mTimeEnd = new NET_TIME();
        mTimeEnd.dwYear = mTimeStart.dwYear;
        mTimeEnd.dwMonth = mTimeStart.dwMonth;
        mTimeEnd.dwDay = mTimeStart.dwDay;
        mTimeEnd.dwHour = 23;
        mTimeEnd.dwMinute = 59;
        mTimeEnd.dwSecond = 59;
    }

    /**
     * Runs on the executor thread. It reads the adapter to decide whether the tapped cell can be
     * selected, and leaves all selection and view changes to the UI thread.
     */
    private void onItemClicked(final WeakReference<DialogDatePicker> weakThis, final WeakReference<FragmentActivity> weakActivity, final View vItem, final int position) {
        final DialogDatePicker dialogDatePicker = weakThis.get();
        if (dialogDatePicker == null)
            return;
        final Date clickedDate = dialogDatePicker.mAdapter.getItems().get(position);
        // Null cells are ignored: the header placeholders and the blanked cells outside the month.
        // Disabled days are found by matching the adapter's label for the cell against the
        // day-of-month keys.
        if (clickedDate != null && !dialogDatePicker.mAdapter.getMapDatesWithoutRecordings().containsKey(dialogDatePicker.mAdapter.getLabel(position))) {
            dialogDatePicker.setTimes(clickedDate);

            final FragmentActivity fragmentActivity = weakActivity.get();
            if (fragmentActivity == null)
                return;

            final WeakReference<View> weakView = new WeakReference<>(vItem);
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final DialogDatePicker dialogDatePicker = weakThis.get();
                    if (dialogDatePicker == null)
                        return;
                    final View view = weakView.get();
                    if (view == null)
                        return;
                    // Compares references, so the tap is dropped if the month was paged between
                    // the click and this step; the cell then holds a different Date object.
                    if (dialogDatePicker.mAdapter.getItems().get(position) != clickedDate)
                        return;
                    dialogDatePicker.mSelectedDate = dialogDatePicker.mAdapter.getItems().get(position);
                    dialogDatePicker.mAdapter.setSelectedPosition(position);
                    dialogDatePicker.mAdapter.notifyDataSetChanged();
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(dialogDatePicker.mAdapter.getItems().get(position));
                    dialogDatePicker.setSelectedDateLabel(calendar);
                }
            });

        }
    }

    /**
     * Read only in onCreateView, so it must be called before the view is built. Passing null means
     * the current moment is used.
     */
    public void setDate(Date date) {
        this.mSelectedDate = date;
    }

    /**
     * Used in onCreateView to look up the camera, and saved across recreation.
     */
    public void setCameraId(int cameraId) {
        this.mCameraId = cameraId;
    }

    /**
     * Stores the list reference itself. It is read each time the grid is rebuilt, so it must be
     * set before the view is created to affect the first month.
     */
    public void setRecords(ArrayList<NET_RECORDFILE_INFO> records) {
        this.mRecords = records;
    }

    /**
     * When the month shown has the same month number as today, the next button appears only if the
     * current year is later than the year shown. For any other month the button is shown.
     */
    private void hideShowMonthButon(Calendar calendar) {
        if (calendar == null)
            return;
        Calendar calendarCurrent = Calendar.getInstance();
        if (calendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && calendarCurrent.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
            if (calendarCurrent.get(Calendar.YEAR) > calendar.get(Calendar.YEAR)) {

                mImageButtonNext.setVisibility(View.VISIBLE);
            } else {

                mImageButtonNext.setVisibility(View.GONE);
            }
        } else {

            mImageButtonNext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Host callbacks. onDismiss follows every dismissal, while onOk and onCancel come only from
     * the two buttons.
     */
    public interface Callback {
        void onDismiss();

        void onOk(Date date, ArrayList<NET_RECORDFILE_INFO> records);

        void onCancel();
    }
}
