/*
 * A full-screen dialog for choosing a schedule's start and end dates, each with a whole hour,
 * which yields an MSDSettings of type 2. onCreate inflates the layout, and initPickers sets every
 * picker to today and the current hour and recolors them. Set checks that the end is strictly
 * after the start; if so, it passes the settings to the listener and dismisses, otherwise it shows
 * an error through DialogManager. Cancel only dismisses. Only the (Context, OnDateChosen)
 * constructor stores the listener and the activity; the Set handler uses both.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.MSDSettings;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ScheduleDialog extends Dialog{

    private DatePicker datePickerBegin;
    private DatePicker datePickerEnd;
    private NumberPicker numberPickerHoursBegin;
    private NumberPicker numberPickerHoursEnd;
    private Button buttonCancel;
    private Button buttonSet;

    private OnDateChosen dateChosenListener;
    /**
     * Cast from the Context passed in, so that constructor needs an Activity.
     */
    private Activity context;

    public ScheduleDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ScheduleDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public ScheduleDialog(Context context, OnDateChosen dateChosenListener) {
        super(context, R.style.SchedulerDialogTheme);
        this.context = (Activity) context;
        this.dateChosenListener = dateChosenListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because window features cannot
        // be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.schedule_dialog_layout);
        // A transparent window stretched to MATCH_PARENT in both directions lets the layout itself
        // draw the whole screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // The pickers must be looked up before Set can read them in isValidDates and
        // retriveMsdSetting.
        initPickers();

        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        buttonSet = (Button) findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidDates()) {
                    dateChosenListener.onCorrectDatesChosen(retriveMsdSetting());
                    dismiss();
                } else {
                    DialogManager.getInstance().showErrorDialog(context, context.getString(R.string.schedule_date_pick_error),context.getString(R.string.alerts));
                }
            }
        });
    }

    /**
     * DatePicker months are zero-based like Calendar's, so they are passed straight through.
     * Minutes are 0, but without clear() the seconds and milliseconds of the current moment remain
     * in each Calendar.
     */
    protected MSDSettings retriveMsdSetting() {
        MSDSettings msdSettings = new MSDSettings();
        // scheduler type
        msdSettings.setType(2);

        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.set(datePickerBegin.getYear(), datePickerBegin.getMonth(),
        datePickerBegin.getDayOfMonth(), numberPickerHoursBegin.getValue(), 0);
        msdSettings.setSchedStart(ICAPI.formatDate(tempCalendar.getTime()));

        tempCalendar = Calendar.getInstance();
        tempCalendar.set(datePickerEnd.getYear(), datePickerEnd.getMonth(),
                datePickerEnd.getDayOfMonth(), numberPickerHoursEnd.getValue(), 0);
        msdSettings.setSchedEnd(ICAPI.formatDate(tempCalendar.getTime()));

        return msdSettings;
    }

    /**
     * clear() zeroes all fields before the pickers' values are set, so only date and hour are
     * compared. For example, day 5 at 23:00 to day 6 at 0:00 is valid, while the same date and
     * hour on both sides is not.
     */
    protected boolean isValidDates() {
        Calendar beginCalendar = new GregorianCalendar();
        beginCalendar.clear();
        beginCalendar.set(datePickerBegin.getYear(), datePickerBegin.getMonth(), datePickerBegin.getDayOfMonth(), numberPickerHoursBegin.getValue(), 0);

        Calendar endCalendar = new GregorianCalendar();
        endCalendar.clear();
        endCalendar.set(datePickerEnd.getYear(), datePickerEnd.getMonth(), datePickerEnd.getDayOfMonth(), numberPickerHoursEnd.getValue(), 0);

        return endCalendar.after(beginCalendar);
    }

    private void initPickers() {
        datePickerBegin = findViewById(R.id.datePickerBegin);
        datePickerEnd = findViewById(R.id.datePickerEnd);
        numberPickerHoursBegin = findViewById(R.id.numberPickerHoursBegin);
        numberPickerHoursEnd = findViewById(R.id.numberPickerHoursEnd);

        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);

        datePickerBegin.updateDate(year, month, day);
        // Only dates are limited, with today as the earliest; the hour pickers still allow any
        // value from 0 to 23.
        datePickerBegin.setMinDate(System.currentTimeMillis() - 1000);
        // Blocking descendant focus keeps the pickers' inner text fields from taking focus.
        datePickerBegin.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datePickerEnd.updateDate(year, month, day);
        datePickerEnd.setMinDate(System.currentTimeMillis() - 1000);
        datePickerEnd.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        setNumberPicker(numberPickerHoursBegin, hour);
        setNumberPicker(numberPickerHoursEnd, hour);
            
        styleNumberPicker(numberPickerHoursBegin);
        styleNumberPicker(numberPickerHoursEnd);
        styleDatePicker(datePickerBegin);
        styleDatePicker(datePickerEnd);

    }

    /**
     * The 24 labels match the 0–23 range one for one; for example, value 9 shows "9:00", while
     * getValue() still returns 9.
     */
    private void setNumberPicker(NumberPicker numberPicker, int hour) {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(23);
        numberPicker.setValue(hour);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        String[] values=new String[24];
        for(int i=0; i<=23; i++){
            values[i] = String.valueOf(i)+":00";
        }
        numberPicker.setDisplayedValues(values);
    }

    /**
     * Finds the DatePicker's internal day, month and year spinners by their platform ids in the
     * "android" package so they get the same divider styling.
     */
    private void styleDatePicker(DatePicker datePicker) {

        Resources system = this.getContext().getResources();
        int dayId = system.getIdentifier("day", "id", "android");
        int monthId = system.getIdentifier("month", "id", "android");
        int yearId = system.getIdentifier("year", "id", "android");
        NumberPicker dayPicker = (NumberPicker) datePicker.findViewById(dayId);
        NumberPicker monthPicker = (NumberPicker) datePicker.findViewById(monthId);
        NumberPicker yearPicker   = (NumberPicker) datePicker.findViewById(yearId);

        styleNumberPicker(dayPicker);
        styleNumberPicker(monthPicker);
        styleNumberPicker(yearPicker);

    }

    /**
     * The loop body does not use i, so it repeats the same divider update once per child; a picker
     * with no children is left unchanged.
     */
    private void styleNumberPicker(NumberPicker numberPicker){


        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                // Reads NumberPicker's private mSelectionDivider field by reflection. Failures are
                // printed only when LogDebug.isDebug() is true and are otherwise ignored.
                Field selectionDivider = numberPicker.getClass().getDeclaredField("mSelectionDivider");
                selectionDivider.setAccessible(true);
                int checkboxColor = DesignController.getColor("checkImageBackgroundColor", -1);
                // -1 means no "checkImageBackgroundColor" is configured, so the existing divider
                // is kept.
                if(checkboxColor != -1) {
                    selectionDivider.set(numberPicker, new ColorDrawable(checkboxColor));
                }
                numberPicker.invalidate();
            } catch (NoSuchFieldException e) {
                if(LogDebug.isDebug())
                {
                    e.printStackTrace();
                }

            } catch (IllegalAccessException e) {
                if(LogDebug.isDebug())
                {
                    e.printStackTrace();
                }

            } catch (IllegalArgumentException e) {
                if(LogDebug.isDebug())
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives the schedule settings only after the end has been checked to be later than the
     * start.
     */
    public interface OnDateChosen{
        void onCorrectDatesChosen(MSDSettings msdSettings);
    }
}
