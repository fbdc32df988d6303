/*
 * Binds a list of SubsSite rows to check-box items and tracks which rows are checked, reporting
 * the checked and unchecked sites on request. One row can be checked automatically on its first
 * bind. A disable flag makes any tap uncheck its row, which lets the owning fragment cap the
 * selection. After each tap, a change callback is posted so the owner can recount the selection.
 * At construction the adapter keeps cloned copies of the rows, and reset swaps the list back to
 * those copies.
 */
package com.fendavel.irisco.subscriptionplan;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.model.SubsSite;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.List;

public class SiteAdapter extends RecyclerView.Adapter<SiteAdapter.SiteViewHolder>  {

    private List<SubsSite> subsSites;
    private List<SubsSite> tempList;
    private boolean disable = false;
    private String TAG = "SiteAdapter";

    List<Site> selectedSites = new ArrayList<>();
    ArrayList<Site> unSeleledSites = new ArrayList<>();

    private SitesToKeepFragment mFragment;
    private int mPosition;
    private Runnable onChangeInItem;
    private DesignController designController;

    /**
     * When the allowed site count is 1, the adapter starts disabled. Position is the row to check
     * on its first bind. The fragment argument is cast to SitesToKeepFragment, so any other
     * Fragment type throws.
     */
    public SiteAdapter(List<SubsSite> subsSites,Fragment ft,int position,int siteNumber){
        this.subsSites = subsSites;
        this.tempList = createClone();
        this.mFragment = (SitesToKeepFragment) ft;
        this.mPosition = position;
        if(siteNumber == 1){
            disable = true;
        }
    }

    public void setOnItemChange(Runnable onChangeInItem){
        this.onChangeInItem = onChangeInItem;
    }

    /**
     * Rows whose clone throws CloneNotSupportedException are printed and left out, so the copy can
     * be shorter than the source list.
     */
    private List<SubsSite> createClone(){
        List<SubsSite> array = new ArrayList<>();
        for(int i = 0 ; i < subsSites.size() ; i++){
            try {
                array.add((SubsSite) subsSites.get(i).clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    @Override
    public SiteAdapter.SiteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the layout resource id returned by getItemViewType, so it is inflated
        // directly.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        if(designController == null) {
            designController = DesignController.getInstance(parent.getContext());
        }

        return new SiteAdapter.SiteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SiteAdapter.SiteViewHolder holder, int position) {
        SubsSite subSite = getData(position);

        // The pre-checked row is applied once: mPosition is set to -1 afterwards, so later binds
        // of that position keep whatever state the user chose.
        if(position == mPosition){
            subSite.setCheck(true);
            mPosition = -1;
        }

        holder.checkBox.setChecked(subSite.isCheck());

        if(designController != null) {
            designController.styleCheckBox(holder.checkBox);
        }

        holder.title.setText(subSite.getSite().getName());
        holder.checkBox.setChecked(getData(position).isCheck());
        // The click captures the bind-time position. When disabled, a tap forces the row
        // unchecked, so checked rows can still be cleared but none can be added. Otherwise the
        // stored flag is flipped from the box's current state and written back to the box.
        View.OnClickListener listener = (v) ->{
            if(disable){
                holder.checkBox.setChecked(false);
                getData(position).setCheck(false);
            }else {
                getData(position).setCheck(!holder.checkBox.isChecked());
                holder.checkBox.setChecked(getData(position).isCheck());
            }
            if(onChangeInItem != null){
                // The callback runs 100 ms later on the looper of the thread that bound the row,
                // not inline in the click.
                new Handler().postDelayed(onChangeInItem,100);
            }
        };
        holder.itemView.setOnClickListener(listener);
    }

    /**
     * Returns null only for a null or empty list. An out-of-range position on a non-empty list
     * throws.
     */
    public SubsSite getData(int position){
        if(subsSites != null && !subsSites.isEmpty()) {
            return subsSites.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return subsSites.size();
    }

    public class SiteViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private CheckBox checkBox;

        public SiteViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.site);
            title = itemView.findViewById(R.id.title);
            CommonUtils.supportRTL(itemView);

        }

    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    /**
     * Replaces the live rows with the clones taken at construction, dropping check changes made
     * since. After the first call both fields refer to the same list, so later calls do not revert
     * anything.
     */
    public void reset(){
        this.subsSites = tempList;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds and returns the same field list on each call, so a previously returned list changes
     * contents on the next call. getUnSelectedSites below works the same way.
     */
    public List<Site> getSelectedSites(){
        selectedSites.clear();
        for(int i = 0 ; i < subsSites.size() ; i++){
            if(subsSites.get(i).isCheck()){
                selectedSites.add(subsSites.get(i).getSite());
                LogDebug.i(TAG,"Selected Sites" + subsSites.get(i).getSite().getName());
            }
        }
        return selectedSites;
    }

    public ArrayList<Site> getUnSelectedSites(){
        unSeleledSites.clear();
        for(int i = 0 ; i < subsSites.size() ; i++){
            if(!subsSites.get(i).isCheck()){
                unSeleledSites.add(subsSites.get(i).getSite());
                LogDebug.i(TAG,"Un Selected Sites" + subsSites.get(i).getSite().getName());
            }
        }
        return unSeleledSites;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.subs_site_adapter;
    }

}
