/*
 * Lists protobuf Group messages in a spinner by name. The selected item is drawn in a
 * simple_spinner_item TextView that is inflated once and reused when recycled. Popup rows come
 * from the base ArrayAdapter, get the design controller's screen background under any non-default
 * design, and have their text replaced with the group name.
 */
package com.fendavel.irisco.smarthome.v2.ui.rules.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class GroupArrayAdapter extends ArrayAdapter<RiscoProtoBuffer.Group> {
    /**
     * getView casts the context to Activity for its inflater, so only an Activity may be passed;
     * resourceId sets the base class's drop-down row layout.
     */
    public GroupArrayAdapter(Activity activity, int resourceId, RiscoProtoBuffer.Group[] objectArray){
        super(activity, resourceId, objectArray);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent){
        TextView textView;
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.simple_spinner_item, parent, false);

            // The inflated root is cast directly, so the layout must have a TextView as its root.
            textView = (TextView) convertView;
        } else
            textView = (TextView) convertView;

        textView.setText(getItem(position).getName());
        return convertView;
    }
    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent){
        // convertView is ignored and null is passed, so every popup row is newly inflated before
        // styling.
        View v = super.getDropDownView(position, null, parent);

        DesignController designController = DesignController.getInstance(getContext());
        if (!(designController instanceof DefaultDesignController))
            designController.setScreenBackground(v);

        TextView textView = (TextView) v;

        textView.setText(getItem(position).getName());
        return v;
    }
}
