package com.fendavel.irisco.views.designcontrollers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The unified design: every colour comes from the site's design colours in RGColorMap, as
 * DesignController applies them.
 */
public class UnifiedDesignController extends DesignController
{
    public UnifiedDesignController(Context context)
    {
        super(context);
    }

    /**
     * A sub title bar: the table header colour behind the design's general text colour.
     */
    public boolean styleSubTitle(View subTitle)
    {
        boolean applied = setTableSectionHeaderBackgroundColor(subTitle);
        if (subTitle instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) subTitle;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof TextView) {
                    applied |= setGeneralTextColor((TextView) group.getChildAt(i));
                }
            }
        } else if (subTitle instanceof TextView) {
            applied |= setGeneralTextColor((TextView) subTitle);
        }
        return applied;
    }
}
