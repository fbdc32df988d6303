/*
 * Binds a list of Site objects to list rows and shows a subscription-state label for certain
 * billing states. It also wires each row's edit icon to open a SiteAddressFragment in a
 * caller-given container. The edit tap checks connectivity, then does one of four things: opens
 * the fragment at once for payment-related billing states, opens it at once when the site matches
 * the user's stored ICAPI site id, asks for a PIN through DialogPinCode, or logs in with no PIN.
 * loginSite sends a siteLoginForEdit request through ICAPI.execute and then uses runOnUiThread to
 * push the fragment. The adapter and activity are held weakly, so callbacks that arrive late do
 * nothing once either is gone.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.response.BasicAccess;
import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.cloud.response.SiteLogin;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogSiteLocked;
import com.fendavel.irisco.fragments.SiteAddressFragment;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SitesAdapter extends BaseAdapter
{
    private static final String TAG = "SitesAdapter";

    /**
     * Backing list, never null after the constructor or setSites. The caller's list is kept by
     * reference, so changes made to it outside show up here.
     */
    private ArrayList<Site> mArrayData;

    private LayoutInflater mLayoutInflater;
    /**
     * Weak so that click and network callbacks don't keep the activity alive; every callback
     * re-reads it and returns early when it is null.
     */
    private WeakReference<FragmentActivity> mWeakActivity;

    private boolean mAllowEdit;

    /**
     * Chosen once per activity; getView styles rows one way for DefaultDesignController and
     * another way for any other controller.
     */
    private DesignController mDesignController;

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated; the
     * holder travels with the row view as its tag.
     */
    private class ViewHolder
    {
        TextView textView;
        TextView textViewSubsState;
        ImageView imageViewSiteIcon;
        ImageView imageViewEdit;
        ImageView imageViewDivider;

        public ViewHolder(View view)  {
            textView = view.findViewById(R.id.textViewLabelSitesListItem);
            textViewSubsState = view.findViewById(R.id.subscribe_state);
            imageViewSiteIcon = view.findViewById(R.id.imageViewIconSitesListItem);
            imageViewEdit = view.findViewById(R.id.imageViewDiscloseSitesListItem);
            imageViewDivider = view.findViewById(R.id.imageViewDividerSitesListItem);
        }
    }

    /**
     * Id of the layout container whose content is replaced by SiteAddressFragment on every path
     * that opens the editor.
     */
    private int mLayoutContainerId;

    /**
     * A null site list becomes an empty list, so getCount returns 0 instead of throwing.
     */
    public SitesAdapter(FragmentActivity activity, ArrayList<Site> arrayData, int fragmentLayoutId, boolean allowEdit) {
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWeakActivity = new WeakReference<>(activity);

        if (arrayData != null) {
            mArrayData = arrayData;
        } else {
            mArrayData = new ArrayList<>();
        }

        mLayoutContainerId = fragmentLayoutId;

        mAllowEdit = allowEdit;

        mDesignController = DesignController.getInstance(activity);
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
        // Uses the position as the id, so a site's id changes whenever the list is reordered or
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A recycled row already has a holder in its tag; only fresh rows are inflated and given
        // one.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.sites_listitem, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Site site = mArrayData.get(position);

        viewHolder.textView.setText(site.getName());
        viewHolder.imageViewSiteIcon.setImageResource(CommonUtils.getInstance().getSiteIcon(site.getId()).getIconResource());
        // The filter is cleared and then set to white; a non-default design later clears it again
        // and recolors through DesignController.setColor.
        viewHolder.imageViewSiteIcon.clearColorFilter();
        viewHolder.imageViewSiteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        SiteBillingDetails siteBillingDetails = site.getSiteBillingDetails();
        // Stays 0 when billing details are missing, and is only compared against SubscriptionState
        // keys below.
        int subscriptionState = 0;

        if (siteBillingDetails == null) {
            LogDebug.i(TAG, "Billing Detail is empty");
        } else {
            subscriptionState = siteBillingDetails.getBasicAccess().getSiteSubscriptionState();
        }

        // The label shows when the tier is insufficient for any user, or when the subscription has
        // expired and the user is grand master; in every other case it is hidden, whatever
        // mAllowEdit is.
        if (subscriptionState == SubscriptionState.SubscriptionTierInsufficient.getKey() ||
                (subscriptionState == SubscriptionState.Expired.getKey() && site.isUserGrandMaster())){
            viewHolder.textViewSubsState.setVisibility(View.VISIBLE);
        } else if (mAllowEdit) {
            viewHolder.textViewSubsState.setVisibility(View.GONE);
        } else {
            viewHolder.textViewSubsState.setVisibility(View.GONE);
        }

        // Effectively-final copy so the click lambda can capture the billing details of this bind.
        final SiteBillingDetails siteBillingDetails1 = siteBillingDetails;

        // The listener holds the adapter only weakly, so a row kept by the list view doesn't pin
        // the adapter.
        final WeakReference<SitesAdapter> weakSitesAdapter = new WeakReference<>(this);

        // Set again on every bind, so a recycled row always acts on the site at its current
        // position and not on an earlier one.
        viewHolder.imageViewEdit.setOnClickListener(view -> {
                SitesAdapter sitesAdapter = weakSitesAdapter.get();

                if (sitesAdapter == null)
                    return;

                FragmentActivity activity = sitesAdapter.mWeakActivity.get();

                if (activity == null)
                    return;

                // Connectivity is checked only for these two activity types; any other
                // FragmentActivity goes on with no check.
                if(activity instanceof MainScreen) {
                    if (!((MainScreen) activity).isConnected()) {
                        DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.no_network_error), activity.getString(R.string.no_network));
                        return;
                    }
                } else if (activity instanceof AppLaunchActivity){
                    if (!((AppLaunchActivity)activity).isConnected()) {
                        DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.no_network_error), activity.getString(R.string.no_network));
                        return;
                    }
                }

                // Disabled to block repeated taps while the flow runs; each branch below
                // re-enables it once it has handed off (the PIN branch does so inside its dialog
                // callback).
                viewHolder.imageViewEdit.setEnabled(false);

                RGUser rgUser = RGUser.getInstance();
                String userName = rgUser.getUserName();
                String icapiSiteId = rgUser.getICAPISiteId(userName);
                boolean isSiteIDEquals = true;
                if (siteBillingDetails1 != null) {
                    BasicAccess basicAccess = siteBillingDetails1.getBasicAccess();
                    // These four states skip login entirely and open the editor with no SiteLogin
                    // attached.
                    if (basicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPay.getKey() ||
                            basicAccess.getSiteSubscriptionState() == SubscriptionState.Expired.getKey() ||
                            basicAccess.getSiteSubscriptionState() == SubscriptionState.Canceled.getKey() ||
                            basicAccess.getSiteSubscriptionState() == SubscriptionState.SubscriptionTierInsufficient.getKey()){
                        SiteAddressFragment siteAddressFragment = new SiteAddressFragment(site);
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();

                        viewHolder.imageViewEdit.setEnabled(true);
                        fragmentManager.beginTransaction().replace(sitesAdapter.mLayoutContainerId, siteAddressFragment).
                                addToBackStack(null).commit();

                        return;
                    }
                }
                // Loader shown before the id comparison; the PIN branch dismisses it before its
                // dialog, and loginSite shows its own.
                DialogManager.getInstance().showAnimatedLoaderDialog(activity);

                // The site id is compared as a decimal string against the id stored for the
                // current user; a missing stored id counts as a mismatch.
                if (icapiSiteId == null || !(String.valueOf(site.getId()).equals(icapiSiteId))) {
                    isSiteIDEquals = false;
                }
                // A matching site opens the editor directly, with no login request and no PIN.
                if(isSiteIDEquals){
                    SiteAddressFragment siteAddressFragment = new SiteAddressFragment(site);
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();

                    viewHolder.imageViewEdit.setEnabled(true);
                    fragmentManager.beginTransaction().replace(sitesAdapter.mLayoutContainerId, siteAddressFragment).
                            addToBackStack(null).commit();
                }
                else if (site.isRequirePin()) {
                    DialogManager.getInstance().dismissDialog();
                    DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(site.getId()));
                    // Runs when the PIN dialog reports a result; the adapter and activity are
                    // looked up again because the dialog may outlive them.
                    dialogPinCode.setDialogFragmentCallback((dialog, resultCode) -> {
                        viewHolder.imageViewEdit.setEnabled(true);

                        SitesAdapter sitesAdapter1 = weakSitesAdapter.get();

                        if (sitesAdapter1 == null)
                            return;

                        FragmentActivity activity1 = sitesAdapter1.mWeakActivity.get();

                        if (activity1 == null)
                            return;

                        // 0: pin confirmed, 1: dialog cancelled
                        if (resultCode == 0) {
                            String pinCode = ((DialogPinCode) dialog).getPinCode();
                            dialog.dismiss();

                            // An empty PIN is rejected without a network call, but it still counts
                            // as a failed attempt for DialogSiteLocked.
                            if (pinCode.length() == 0) {
                                DialogManager.getInstance().showErrorDialog(activity1,
                                        activity1.getString(R.string.wrong_pin),
                                        activity1.getString(R.string.error));
                                DialogSiteLocked.addPinCodeAttempt(activity1, site.getId());
                                return;
                            }
                            // When ICAPI reports that responses can't be delivered to the
                            // activity, the login is skipped.
                            if (!ICAPI.canReturnResponseToActivity())
                                return;
                            sitesAdapter1.loginSite(site, pinCode);

                        } else if (1 == resultCode) {
                            dialog.dismiss();
                        }
                    });
                    // Same gate before showing the dialog; if it fails, the dialog never appears
                    // and the icon is usable again.
                    if (!ICAPI.canReturnResponseToActivity()) {
                        viewHolder.imageViewEdit.setEnabled(true);
                        return;
                    }
                    dialogPinCode.show(activity.getSupportFragmentManager(), null);
                } else {
                    viewHolder.imageViewEdit.setEnabled(true);
                    // Sites needing no PIN go straight to login with a null PIN code.
                    loginSite(site, null);
                }
        });

        // Navigates to subscription options for this site; the activity passed may be null if it
        // has already been collected.
        viewHolder.textViewSubsState.setOnClickListener( view ->{
           RiscoPayNavigation.getNavigation().navigateToBestSubscription(site, mWeakActivity.get());
        });

        // Non-default designs recolor text and drawables themselves, so the white tint set above
        // is removed.
        if(!(mDesignController instanceof DefaultDesignController)) {
            viewHolder.imageViewSiteIcon.clearColorFilter();

            mDesignController.setGeneralTextColor(viewHolder.textView);
            // Alpha is reset because a recycled row may still carry the 0.5 set for a row that
            // showed the label.
            viewHolder.textView.setAlpha(1.0F);

            // Rows showing the subscription label are drawn in the grayed-out color at half
            // opacity.
            if (viewHolder.textViewSubsState.getVisibility() == View.VISIBLE) {
                viewHolder.textView.setTextColor(mDesignController.getGrayedOutTextColor());
                viewHolder.textView.setAlpha(0.5F);
            } else {
                mDesignController.setGeneralTextColor(viewHolder.textView);
            }

            // Each drawable is tinted from a named design key, with white as the fallback color.
            DesignController.setColor(viewHolder.imageViewSiteIcon.getDrawable(), "iconColor", Color.WHITE);
            DesignController.setColor(viewHolder.imageViewEdit.getDrawable(), "iconColor", Color.WHITE);
            DesignController.setColor(viewHolder.imageViewDivider.getBackground(), "tableSeperatorColor", Color.WHITE);
        }
        else if ( mDesignController != null ) {
            // The default design changes only text color here: grayed out when the label is
            // visible, general otherwise.
            mDesignController.setGeneralTextColor(viewHolder.textView);

            if (viewHolder.textViewSubsState.getVisibility() == View.VISIBLE) {
                viewHolder.textView.setTextColor(mDesignController.getGrayedOutTextColor());
            } else {
                mDesignController.setGeneralTextColor(viewHolder.textView);
            }
        }

        return convertView;
    }

    /**
     * Shows a loader, sends the edit-login request through ICAPI.execute, records a failed or
     * successful PIN attempt, stores the login on the site, and on the UI thread opens
     * SiteAddressFragment with the PIN and login attached. Each early exit dismisses the loader.
     */
    private void loginSite(final Site site, final String pinCode)
    {
        DialogManager.getInstance().showAnimatedLoaderDialog(mWeakActivity.get());

        final WeakReference<SitesAdapter> weakSitesAdapter = new WeakReference<>(this);

        ICAPI.execute(() -> {
                SitesAdapter sitesAdapter = weakSitesAdapter.get();
                if (sitesAdapter == null) {
                    DialogManager.getInstance().dismissDialogLoading();
                    return;
                }

                FragmentActivity activity = sitesAdapter.mWeakActivity.get();
                if (activity == null) {
                    DialogManager.getInstance().dismissDialogLoading();
                    return;
                }

                ICAPI icapi = new ICAPI();

                RGUser rgUser = RGUser.getInstance();
                RGSystem rgSystem = RGSystem.getInstance();

                SiteLogin siteLogin = icapi.siteLoginForEdit(rgSystem.getElasURL(),
                                                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                                                        String.valueOf(site.getId()),
                                                        pinCode,
                                                        rgUser.getLanguageCode(),
                                            0);

                // An error reported by ICAPI.isError is treated like a result of -1: the loader
                // closes and a failed attempt is counted.
                if(ICAPI.isError(activity, siteLogin.getResponseState(), siteLogin.getErrorText(), false, null)) {
                    siteLogin = null;
                }

                if( siteLogin == null || siteLogin.getResult() == -1) {
                    DialogManager.getInstance().dismissDialogLoading();
                    DialogSiteLocked.addPinCodeAttempt(activity, site.getId());
                    return;
                }

                // A successful login resets this site's failed-attempt count.
                DialogSiteLocked.clearPinCodeAttempts(activity, site.getId());

                if (!ICAPI.canReturnResponseToActivity()) {
                    DialogManager.getInstance().dismissDialogLoading();
                    return;
                }

                // Stored on the Site object, which is the same instance held in the adapter's
                // list.
                site.setLoginData(siteLogin);

                final SiteLogin finalSiteLogin = siteLogin;

                // The fragment transaction is posted to the UI thread; the weak references are
                // checked again because the activity may have gone while the request ran.
                activity.runOnUiThread( () -> {
                        SitesAdapter sitesAdapter1 = weakSitesAdapter.get();
                        if (sitesAdapter1 == null) {
                            DialogManager.getInstance().dismissDialogLoading();
                            return;
                        }

                        FragmentActivity activity1 = sitesAdapter1.mWeakActivity.get();
                        if (activity1 == null) {
                            DialogManager.getInstance().dismissDialogLoading();
                            return;
                        }

                        SiteAddressFragment siteAddressFragment = new SiteAddressFragment(site);
                        // The editor gets both the PIN used and the login response, so it doesn't
                        // need to log in again.
                        siteAddressFragment.setPinCode(pinCode);
                        siteAddressFragment.setSiteLogin(finalSiteLogin);

                        FragmentManager fragmentManager = activity1.getSupportFragmentManager();

                        if (!ICAPI.canReturnResponseToActivity())
                            return;

                        fragmentManager.beginTransaction().
                                replace(sitesAdapter1.mLayoutContainerId, siteAddressFragment).
                                addToBackStack(null).commit();
                });
        });
    }

    /**
     * Swaps the backing list without calling notifyDataSetChanged, so the caller must trigger the
     * refresh; null becomes an empty list.
     */
    public void setSites(ArrayList<Site> arrayList)
    {
        if(arrayList == null)
            mArrayData = new ArrayList<>();
        else
            mArrayData = arrayList;
    }
}
