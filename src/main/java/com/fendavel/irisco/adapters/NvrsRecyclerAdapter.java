/*
 * Binds a list of NVR objects to RecyclerView rows, one row per list entry, showing each entry's
 * name in the camera_list_item layout. The adapter keeps the caller's list itself, so later
 * changes to that list show only after the adapter is notified.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.NVR;

import java.util.ArrayList;

public class NvrsRecyclerAdapter extends RecyclerView.Adapter<NvrsRecyclerViewHolder> {
    private LayoutInflater mLayoutInflater;
    private ArrayList<NVR> mArrayData;

    public NvrsRecyclerAdapter(Context context, ArrayList<NVR> arrayData) {
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mArrayData = arrayData;
    }

    @NonNull
    @Override
    public NvrsRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's params are resolved against it.
        View v = mLayoutInflater.inflate(R.layout.camera_list_item, parent, false);
        NvrsRecyclerViewHolder cameraListRecyclerViewHolder = new NvrsRecyclerViewHolder(v);
        return cameraListRecyclerViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull NvrsRecyclerViewHolder holder, int position) {
        NVR nvr = mArrayData.get(position);
        holder.textView.setText(nvr.getName());
        holder.imageView.setImageResource(R.drawable.menu_nvr);
        // The icon drawable is assigned but the image view is then hidden, so each row shows only
        // the name text.
        holder.imageView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return mArrayData.size();
    }
}
