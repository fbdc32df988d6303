package com.fendavel.irisco.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The adapter of a choice list on the site address screens (e.g. states), one text per entry.
 */
public class SpinnerAdapterVerifyYourDetails extends ArrayAdapter<String>
{
    public SpinnerAdapterVerifyYourDetails(Context context, int layoutId, List<String> items)
    {
        super(context, layoutId, items);
    }
}
