/*
 * Shows inbox messages in a RecyclerView whose InboxAdapter reports the start and end of loading
 * back through the listener methods here. Load start opens the loading dialog; load end closes it
 * and shows or hides the empty-state image and texts. Pausing sends the read marks through
 * RiscoInboxApi, and resuming restores the action bar and the inbox title.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.pushnotifications.inbox.adapter.InboxAdapter;
import com.fendavel.irisco.pushnotifications.inbox.network.RiscoInboxApi;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class InboxFragment extends Fragment implements InboxAdapter.InboxAdapterListener {

    private RecyclerView messagesList;
    private DesignController designController;
    /**
     * Kept so showEmpty can reach the empty-state views; before onCreateView it is null and
     * showEmpty does nothing.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        messagesList = rootView.findViewById(R.id.messagesList);

        // The controller in the field is handed to the adapter; a second one, fetched with the
        // context, styles the screen below.
        designController = DesignController.getInstance(getActivity());
        InboxAdapter adapter = new InboxAdapter(this, designController);
        messagesList.setAdapter(adapter);

        DesignController designController = DesignController.getInstance(getContext());
        // Background and empty-state text colours change only for a non-default controller;
        // otherwise the layout's own styling stays.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(rootView);
            designController.setGeneralTextColor((TextView) rootView.findViewById(R.id.emptyText1));
            designController.setGeneralTextColor((TextView) rootView.findViewById(R.id.emptyText2));
        }

        return rootView;
    }

    private void showEmpty(boolean show) {
        if (rootView != null) {
            // INVISIBLE rather than GONE keeps the empty-state views' space in the layout while
            // they are hidden.
            rootView.findViewById(R.id.emptyImage).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            rootView.findViewById(R.id.emptyText1).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            rootView.findViewById(R.id.emptyText2).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onMessagesLoadStart() {
        // Opened for each load start reported by the adapter; onMessagesLoadEnd closes it.
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
    }

    /**
     * The empty placeholder shows only when zero messages arrived without an error. The loading
     * dialog closes either way.
     */
    @Override
    public void onMessagesLoadEnd(int count, @Nullable Error error) {
        DialogManager.getInstance().dismissDialogLoading();
        showEmpty(count == 0 && error == null);
    }

    @Override
    public void onPause() {
        // Runs on every pause, so messages shown on this screen are reported as read whenever the
        // user leaves it.
        super.onPause();
        // mark messages as readed
        RiscoInboxApi.getInstance().sendMessagesIReaded();
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the action bar and title are left alone.
        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getActionBar();
        if(actionBar != null){
            // The cast requires the host to be a MainScreen whenever it has an action bar.
            MainScreen mainScreen = (MainScreen)activity;
            // The bar is unlocked and shown only when no alarm is active or the active alarm is
            // minimized; otherwise it stays as it is.
            if (!mainScreen.getAlarmManager().isAlarmActivated() || mainScreen.getAlarmManager().isAlarmMinimized()) {
                mainScreen.actionBarLock(false);
                actionBar.show();
            }
        }

        getActivity().setTitle(getString(R.string.inbox_menu_item));

        // The title's resource id is also stored in SharedState.
        SharedState.setActionBarTitleStringResourceId(R.string.inbox_menu_item);
    }
}
