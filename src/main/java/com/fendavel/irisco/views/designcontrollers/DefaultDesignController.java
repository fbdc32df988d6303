package com.fendavel.irisco.views.designcontrollers;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ComplexColor;

/**
 * The default look: screens keep their layouts' own colours and drawables, so every styling
 * call leaves the view as it is and returns false. The colour getters give the app's resource
 * colours.
 */
public class DefaultDesignController extends DesignController
{
    public DefaultDesignController(Context context)
    {
        super(context);
    }

    @Override
    protected ComplexColor getComplexColor(String key)
    {
        return null;
    }

    @Override
    public int getGeneralTextColor()
    {
        return ContextCompat.getColor(context, R.color.general_text);
    }

    @Override
    public int getGrayedOutTextColor()
    {
        return ContextCompat.getColor(context, R.color.grayed_out_text);
    }

    @Override
    public int getListSeparatorColor()
    {
        return ContextCompat.getColor(context, R.color.light_gray);
    }

    @Override
    public int getGlobalGroupsColor()
    {
        return ContextCompat.getColor(context, R.color.icons_color);
    }
}
