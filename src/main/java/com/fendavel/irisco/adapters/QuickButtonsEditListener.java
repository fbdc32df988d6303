package com.fendavel.irisco.adapters;

import android.view.MotionEvent;
import android.view.View;

import com.fendavel.irisco.model.QuickButtonItem;

/**
 * The controller of a quick button strip, as its buttons and pages reach it: edit and
 * rearrange modes, the add and loading views, paging and messages.
 */
public interface QuickButtonsEditListener
{
    void setQuickButtonsEditMode(boolean editMode);

    void setQuickButtonsRearrangeMode(boolean isRearrangeMode, QuickButtonItem quickButtonItemInitial, int itemIndexInitial);

    boolean getQuickButtonsRearrangeMode();

    void showQuickButtonsSelectionFragment();

    void showQuickButtonsAddView(boolean show);

    void showQuickButtonsLoadingView(boolean show);

    void notifyDataSetChanged();

    void showPreviousPage(int fragmentPosition);

    void onTouchQuickButtons(View item, MotionEvent event, int position);

    void displayMessage(String message);
}
