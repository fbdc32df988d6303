/*
 * Lists Subscription items in a RecyclerView, using one card layout for every row. In plain mode a
 * tap hands the tapped item to the SKUListener. In selection mode a tap makes that item the only
 * checked one, stores its position and redraws every row, and checked rows get a card margin.
 * getSelectedItem returns the item at the stored position. The list reference is kept as given,
 * and check flags are written on its items.
 */
package com.fendavel.irisco.subscriptionplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.pay.SKUListener;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.designcontrollers.UnifiedDesignController;

import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.SubscriptionViewHolder> {
    private List<Subscription> subscriptionList;
    private DesignController mDesignController;
    /**
     * Starts at 0, so getSelectedItem returns the first item even before any tap.
     */
    private int checkedPosition = 0;
    private boolean enableSelection;
    private SKUListener<Subscription> skuListener;

    public SubscriptionAdapter(FragmentActivity activity, List<Subscription> subscriptionList) {
        this.subscriptionList = subscriptionList;
        mDesignController = DesignController.getInstance(activity);
    }

    /**
     * Marks the starting item as checked; checkedPosition must be a valid index in the list, or
     * the get call throws.
     */
    public SubscriptionAdapter(FragmentActivity activity, List<Subscription> subscriptionList, int checkedPosition) {
        this.subscriptionList = subscriptionList;
        this.checkedPosition = checkedPosition;
        subscriptionList.get(checkedPosition).setCheck(true);
        mDesignController = DesignController.getInstance(activity);
    }

    public void setSkuListener(SKUListener<Subscription> skuListener) {
        this.skuListener = skuListener;
    }

    public boolean isEnableSelection() {
        return enableSelection;
    }

    /**
     * onBindViewHolder reads this flag at every bind, so a change takes effect only for rows bound
     * afterwards.
     */
    public void setEnableSelection(boolean enableSelection) {
        this.enableSelection = enableSelection;
    }

    @NonNull
    @Override
    public SubscriptionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The view type passed in is the layout resource id returned by getItemViewType, so it can
        // be inflated directly.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false);
        return new SubscriptionViewHolder(view, viewGroup.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionViewHolder subscriptionViewHolder, int i) {
        subscriptionViewHolder.setData(subscriptionList.get(i));

        // Only for the unified design, the row body takes the "menuScreenBackgroundColor" entry
        // when the colour map has one.
        if (mDesignController instanceof UnifiedDesignController) {
            View body = subscriptionViewHolder.itemView.findViewById(R.id.body);

            ComplexColor menuScreenButtonA = RGColorMap.getInstance().getColor("menuScreenBackgroundColor");
            if (null != menuScreenButtonA)
                body.setBackground(menuScreenButtonA.getDrawableColor());
        }

        // Both click lambdas capture the position i at bind time.
        if(!isEnableSelection()) {
            subscriptionViewHolder.itemView.setOnClickListener(v -> {
                if (skuListener != null) {
                    skuListener.onClick(subscriptionList.get(i));
                }
            });
        }else {
            subscriptionViewHolder.itemView.setOnClickListener(v -> {
                // A tap on the already-checked row does nothing. For example, with 3 items and row
                // 0 checked, tapping row 2 clears rows 0 and 1, checks row 2 and sets
                // checkedPosition to 2. notifyDataSetChanged then rebinds every row, so the
                // margins are updated.
                if (checkedPosition != i) {
                    for (int position = 0; position < subscriptionList.size(); position++) {
                        if (position == i){
                            checkedPosition = i;
                            subscriptionList.get(i).setCheck(true);
                        }else {
                            subscriptionList.get(position).setCheck(false);
                        }
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return subscriptionList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.subs_select_adapter;
    }

    /**
     * Returns null for an empty list or when the position is -1; otherwise the item at the stored
     * position.
     */
    public Subscription getSelectedItem(){
        if (checkedPosition == -1 || subscriptionList.isEmpty()) return null;
        return subscriptionList.get(checkedPosition);
    }


    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewType;
        private TextView textViewAmount;
        private TextView textViewDuration;
        private TextView textViewTitle;
        private TextView textViewContent;
        private TextView resubscribeTextView;
        private CardView centreCard;

        public SubscriptionViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            textViewType = itemView.findViewById(R.id.type);
            textViewAmount = itemView.findViewById(R.id.amount);
            textViewDuration = itemView.findViewById(R.id.duration);
            textViewTitle = itemView.findViewById(R.id.title);
            textViewContent = itemView.findViewById(R.id.content);
            centreCard = itemView.findViewById(R.id.centre_card);
            resubscribeTextView = itemView.findViewById(R.id.resubscribe_);
        }

        public void setData(Subscription subscription) {
            // Margins change only in selection mode, where a checked card is inset on all sides
            // and any other card is reset to zero.
            if (isEnableSelection()) {
                if (subscription.isCheck()) {
                    setCentreCardMargin();
                } else {
                    resetCentreCardMargin();
                }
            }
            textViewType.setText(subscription.getTitle());
            textViewAmount.setText(subscription.getAmount());
            textViewDuration.setText(subscription.getDuration());
            textViewContent.setText(subscription.getContent());
        }

        private void resetCentreCardMargin() {
            ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams)centreCard.getLayoutParams());
            layoutParams.setMargins(0,0,0,0);
            centreCard.requestLayout();
        }

        private void setCentreCardMargin() {
            ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams)centreCard.getLayoutParams());
            // setMargins takes pixels, so the inset is 5 pixels rather than density-scaled units.
            layoutParams.setMargins(5,5,5,5);
            centreCard.requestLayout();
        }
    }
}
