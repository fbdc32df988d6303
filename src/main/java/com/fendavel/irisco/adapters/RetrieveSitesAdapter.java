/*
 * Lists ControlPanel sites in a ListView, one row per panel, showing each panel's username with
 * the disclosure arrow hidden. Rows get a dark background when first inflated. When the
 * DesignController is not the default one, every bound row is restyled from the design:
 * background, label color, and the icon, arrow and divider tints.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ControlPanel;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

public class RetrieveSitesAdapter extends BaseAdapter {

    private static final String TAG = RetrieveSitesAdapter.class.getName();

    private LayoutInflater mLayoutInflater;
    private ArrayList<ControlPanel> mArrayData;
    private DesignController mDesignController;


    public RetrieveSitesAdapter(Context context, ArrayList<ControlPanel> arrayData) {
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mArrayData = arrayData;
        // A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
        if (mArrayData == null) {
            mArrayData = new ArrayList<ControlPanel>();
        }

        mDesignController = DesignController.getInstance(context);
    }

    @Override
    public int getCount() {
        return mArrayData.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mLayoutInflater.inflate(R.layout.sites_listitem, parent, false);
            try {
                // The dark background is set only at inflation; a recycled row keeps whatever
                // background it already had.
                v.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.dark_27_34_41));
            } catch (Exception e) {
                // If the context lookup throws, the color is read from the system Resources
                // instead; a second failure is ignored, leaving the layout's own background.
                try {
                    v.setBackgroundColor(Resources.getSystem().getColor(R.color.dark_27_34_41, null));
                } catch (Exception e1) {

                }
            }
        }
        ControlPanel site = mArrayData.get(position);
        TextView textViewLabel = (TextView) v
                .findViewById(R.id.textViewLabelSitesListItem);
        textViewLabel.setText(site.getUsername());
        ImageView imageViewIcon = (ImageView) v
                .findViewById(R.id.imageViewIconSitesListItem);
        ImageView imageViewDisclosure = (ImageView) v
                .findViewById(R.id.imageViewDiscloseSitesListItem);
        ImageView imageViewDivider = (ImageView) v
                .findViewById(R.id.imageViewDividerSitesListItem);
        // Hidden on every bind, so recycled rows never show the arrow.
        imageViewDisclosure.setVisibility(View.GONE);

        // Under a non-default design, setScreenBackground runs after the dark background, so the
        // design's background is the one that shows.
        if (!(mDesignController instanceof DefaultDesignController)) {
            mDesignController.setScreenBackground(v);
            mDesignController.setGeneralTextColor(textViewLabel);
            mDesignController.setImageColor(imageViewIcon);
            mDesignController.setImageColor(imageViewDisclosure);
            mDesignController.setImageColor(imageViewDivider);
        }

        return v;
    }
}
