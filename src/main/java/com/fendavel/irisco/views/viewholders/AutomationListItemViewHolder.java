/*
 * Binds one UtilityOutput row to a recycled list item, showing its name and one set of controls
 * chosen by device type. initView runs once per view: it looks up the child views and, when the
 * design controller is not the default one, gives the three square buttons a shared selector
 * background. populateFrom runs on every bind. It sets visibility for all four controls and
 * replaces their listeners, so a recycled row carries nothing over from a row of another type.
 * Button presses and toggles go to the IAutomationListItemViewHolderListener together with the
 * bound model.
 */
package com.fendavel.irisco.views.viewholders;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.UtilityOutput;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.designcontrollers.UnifiedDesignControllerV5;
import com.fendavel.irisco.views.selectors.SelectorColorElement;
import com.fendavel.irisco.views.selectors.SelectorGenerator;

import java.util.List;

import riscorecyclerview.base.RecyclerViewHolderBase;

public class AutomationListItemViewHolder extends RecyclerViewHolderBase<UtilityOutput>
{
    private IAutomationListItemViewHolderListener listener;
    private TextView deviceName;
    private View onOffButton;
    private Button pulseButton;
    private Button buttonDoorLock;
    private Button buttonDoorUnLock;
    private View view;

    public AutomationListItemViewHolder(View itemView, IAutomationListItemViewHolderListener listener)
    {
        super(itemView);
        this.listener = listener;
    }

    @Override
    public void initView(View view)
    {
        this.view = view;
        deviceName = view.findViewById(R.id.deviceName);
        onOffButton = view.findViewById(R.id.deviceOnOffButton);
        pulseButton = view.findViewById(R.id.devicePulseButton);
        buttonDoorLock = view.findViewById(R.id.buttonDoorLock);
        buttonDoorUnLock = view.findViewById(R.id.buttonDoorUnLock);

        // A selector is built only for a non-default design controller whose element list is not
        // null; otherwise the layout's own backgrounds stay.
        DesignController designController = DesignController.getInstance(view.getContext());
        if (designController != null && !(designController instanceof DefaultDesignController))
        {
            List<SelectorColorElement> elementList = UnifiedDesignControllerV5.getSimpleSelectorElements("squareButtonColor", "squareButtonColor");

            if (elementList != null)
            {
                StateListDrawable selector = SelectorGenerator.createSelector(elementList);

                pulseButton.setBackground(selector);
                buttonDoorLock.setBackground(selector);
                buttonDoorUnLock.setBackground(selector);
            }
        }

    }

    @Override
    public void populateFrom(UtilityOutput model, int position)
    {

        // The Unicode left-to-right mark placed before the name makes it render left to right
        // inside right-to-left text.
        deviceName.setText("\u200E" + model.getDeviceName());
        // Under this design, all three buttons are marked selected so their selector shows its
        // selected variant; this method does not clear the flag.
        boolean isFalckDesign = RGSystem.getInstance().isFalckDesign();
        if (isFalckDesign)
        {
            buttonDoorUnLock.setSelected(true);
            buttonDoorLock.setSelected(true);
            pulseButton.setSelected(true);
        }
        // Device type 3: door lock with separate lock/unlock buttons
        if (model.getDeviceType() == 3)
        {
            buttonDoorUnLock.setVisibility(View.VISIBLE);
            buttonDoorLock.setVisibility(View.VISIBLE);
            pulseButton.setVisibility(View.GONE);
            onOffButton.setVisibility(View.GONE);
            // The second argument tells the listener the action: 0 for unlock and 1 for lock.
            buttonDoorUnLock.setOnClickListener(view -> listener.onDoorLockButtonPressed(model, 0));
            buttonDoorLock.setOnClickListener(view -> listener.onDoorLockButtonPressed(model, 1));

        }
        else if (model.getDeviceType() == 1 || model.getDeviceType() == 0)
        {
            pulseButton.setVisibility(View.GONE);
            buttonDoorUnLock.setVisibility(View.GONE);
            buttonDoorLock.setVisibility(View.GONE);
            onOffButton.setVisibility(View.VISIBLE);

            // The on/off view is a ToggleButton or otherwise cast to Switch. Its listener is
            // removed before setChecked so that restoring state on a recycled view does not report
            // a user change, and is attached again afterwards.
            if (onOffButton instanceof ToggleButton)
            {
                ((ToggleButton) onOffButton).setOnCheckedChangeListener(null);
                ((ToggleButton) onOffButton).setChecked(model.getLastCommand() == 1);
                ((ToggleButton) onOffButton).setOnCheckedChangeListener((compoundButton, checked) -> listener.onCheckedChanged(model, checked));
            }
            else
            {
                ((Switch) onOffButton).setOnCheckedChangeListener(null);
                ((Switch) onOffButton).setChecked(model.getLastCommand() == 1);
                ((Switch) onOffButton).setSwitchTextAppearance(view.getContext(), R.style.iRisco_Switch_TextStyle);
                ((Switch) onOffButton).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                    {
                        listener.onCheckedChanged(model, checked);
                    }
                });
            }
        }
        else
        {
            buttonDoorUnLock.setVisibility(View.GONE);
            buttonDoorLock.setVisibility(View.GONE);
            onOffButton.setVisibility(View.GONE);
            pulseButton.setVisibility(View.VISIBLE);

            // The listener captures this bind's model, so a recycled row reports its current item.
            pulseButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    listener.onClick(model);
                }
            });

        }
    }

}
