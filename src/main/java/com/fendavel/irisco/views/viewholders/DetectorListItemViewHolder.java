/*
 * Binds one row of a recycler list to a DetectorItemViewModel. initView looks up the name and
 * status text views once per holder and tints the name with the design's general text colour.
 * populateFrom then fills both views each time a model is bound, choosing between a camera row, a
 * zone row on the camera screen and a plain zone row by its status.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.model.DetectorItemViewModel;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import riscorecyclerview.base.RecyclerViewHolderBase;

/**
 * A row of the detector list (a zone and its state) or of the camera list (a camera and its
 * kind). Zone status 1 is open, 2 bypassed, anything else ready.
 */
public class DetectorListItemViewHolder extends RecyclerViewHolderBase<DetectorItemViewModel>
{
    private TextView textViewName;
    private TextView textViewStatus;

    public DetectorListItemViewHolder(View itemView)
    {
        super(itemView);
    }

    @Override
    public void initView(View view)
    {
        textViewName = view.findViewById(R.id.itemName);
        textViewStatus = view.findViewById(R.id.itemStatus);
        // getInstance can return null; the name then keeps the colour from the layout.
        DesignController controller = DesignController.getInstance(view.getContext());
        if (controller != null) {
            controller.setGeneralTextColor(textViewName);
        }
    }

    @Override
    public void populateFrom(DetectorItemViewModel model, int position)
    {
        // getItem is cast by kind: an IpCamera when isCamera is true, otherwise a Zone, so a model
        // whose flag and item disagree throws ClassCastException.
        if (model.isCamera()) {
            textViewName.setText(((IpCamera) model.getItem()).getName());
            textViewStatus.setText(R.string.ip_camera);
            textViewStatus.setTextColor(ContextCompat.getColor(textViewStatus.getContext(), R.color.grey_97_97_97));
            // Returning here keeps the zone branches below from overwriting the camera label.
            return;
        }
        Zone zone = (Zone) model.getItem();
        textViewName.setText(zone.getZoneName());
        // On the camera screen a zone row shows the grey PIR label whatever its status, and the
        // status check below is skipped.
        if (model.isCameraScreen()) {
            textViewStatus.setText(R.string.pir_camera);
            textViewStatus.setTextColor(ContextCompat.getColor(textViewStatus.getContext(), R.color.grey_97_97_97));
            return;
        }
        // Both are resource ids, resolved against the status view's context. For example, status 2
        // gives the bypassed text in yellow, while status 0 or 5 gives ready in green.
        int text;
        int color;
        if (zone.getStatus() == 1) {
            text = R.string.open;
            color = R.color.red;
        } else if (zone.getStatus() == 2) {
            text = R.string.bypassed;
            color = R.color.yellow;
        } else {
            text = R.string.ready;
            color = R.color.green;
        }
        // Every branch sets both the text and the colour, so a reused row never keeps the previous
        // row's status colour.
        textViewStatus.setText(text);
        textViewStatus.setTextColor(ContextCompat.getColor(textViewStatus.getContext(), color));
    }
}
