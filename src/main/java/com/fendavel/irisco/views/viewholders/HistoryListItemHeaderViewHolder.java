/*
 * Shows one date header row of a list. initView finds the text view and paints the whole row with
 * the design's table section header colour once per holder; populateFrom only changes the text.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.HistoryHeaderViewModel;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import riscorecyclerview.base.RecyclerViewHolderBase;

/**
 * The date header of the event history and of the clip list.
 */
public class HistoryListItemHeaderViewHolder extends RecyclerViewHolderBase<HistoryHeaderViewModel>
{
    private TextView headerText;

    public HistoryListItemHeaderViewHolder(View itemView)
    {
        super(itemView);
    }

    @Override
    public void initView(View view)
    {
        headerText = view.findViewById(R.id.header_text);
        DesignController controller = DesignController.getInstance(view.getContext());
        if (controller != null) {
            // The colour goes on the item view itself, so the band spans the row. Without a
            // controller, the layout's background stays.
            controller.setTableSectionHeaderBackgroundColor(view);
        }
    }

    @Override
    public void populateFrom(HistoryHeaderViewModel model, int position)
    {
        // A null model clears the text instead of leaving a reused row's old header.
        headerText.setText(model == null ? null : model.getHeader());
    }
}
