package com.fendavel.irisco.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

/**
 * The partition filter of the detector list: "all partitions" and then one entry per partition.
 * Both layouts have a TextView as their root.
 */
public class ArrayAdapterPartitions extends ArrayAdapter<String>
{
    private final DesignController designController;

    public ArrayAdapterPartitions(Context context, ArrayList<String> partitions, int layoutId, int dropDownLayoutId)
    {
        super(context, layoutId, partitions);
        setDropDownViewResource(dropDownLayoutId);
        designController = DesignController.getInstance(context);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        if (designController != null && view instanceof TextView) {
            designController.setGeneralTextColor((TextView) view);
        }
        return view;
    }
}
