/*
 * Binds a section header row: it sets the header text and picks a background color through several
 * steps, each of which may override the one before. The design controller sets the base
 * background. A non-default design may swap in a fixed opaque color when the mapped header color
 * has one specific value. If the "iconColor" lookup returns -1, a resource color at full opacity
 * overrides both earlier steps. initView must run before populateFrom, because it stores the view
 * and the text field used there.
 */
package com.fendavel.irisco.views.viewholders;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.DetectorHeaderViewModel;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import riscorecyclerview.base.RecyclerViewHolderBase;

public class DetectorListItemHeaderViewHolder extends RecyclerViewHolderBase<DetectorHeaderViewModel>
{
    private TextView headerText;
    private View view;
    private DesignController designController;

    public DetectorListItemHeaderViewHolder(View itemView)
    {
        super(itemView);
        // The controller may be null at construction; populateFrom tries again using the stored
        // view's context.
        designController = DesignController.getInstance(itemView.getContext());
    }

    @Override
    public void populateFrom(DetectorHeaderViewModel model, int position)
    {
        if (model != null)
        {
            headerText.setText(model.getHeader());
        }

        if (designController == null)
        {
            designController = DesignController.getInstance(view.getContext());
        }

        if(designController != null)
        {
            // The controller's background is the base color; the steps below may replace it.
            designController.setTableSectionHeaderBackgroundColor(view);

            if(!(designController instanceof DefaultDesignController))
            {
                ComplexColor complexColor = RGColorMap.getInstance().getColor("tableSectionHeaderColor");
                if (complexColor != null)
                {
                    int hexColor = 0;
                    try
                    {
                        hexColor = complexColor.getHexColor();
                        // When the mapped header color equals 419430399, the opaque color
                        // argb(255, 73, 73, 80) is set instead; a failure while reading the color
                        // is printed and the base background stays.
                        if (419430399 == hexColor)
                        {
                            int colorOfOpacity = Color.argb(255, 73, 73, 80);
                            view.setBackgroundColor(colorOfOpacity);
                        }
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                }
            }

            // -1 is passed as the fallback; when the result is -1, the resource header color is
            // applied and its alpha is forced to 255 so it is fully opaque.
            int mainIconColor = DesignController.getColor("iconColor", -1);

            if (mainIconColor == -1)
            {
                view.setBackgroundColor(view.getContext().getResources().getColor(R.color.table_section_header));
                view.getBackground().setAlpha(255);
            }
        }
    }

    @Override
    public void initView(View view)
    {
        this.view = view;
        headerText = view.findViewById(R.id.header_text);
    }
}
