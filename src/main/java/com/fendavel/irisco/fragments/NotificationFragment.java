/*
 * Shows the followers held by RGSystem as a vertical list and opens a NotificationStepFragment for
 * the tapped row. onCreate copies the follower list into notificationItems before onCreateView
 * builds the RecyclerView, so displayData always finds a list. Each row's view holder reports taps
 * back to this fragment through onClick. The static ...IsOn helpers each take a Follower and
 * report whether one fixed group value appears in its email or SMS group lists.
 */
package com.fendavel.irisco.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.Follower;
import com.fendavel.irisco.model.NotificationListItemViewModel;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.INotificationListItemViewHolderListener;
import com.fendavel.irisco.views.viewholders.NotificationListItemViewHolder;

import java.util.ArrayList;

import riscorecyclerview.adapters.RecyclerViewAdapter;
import riscorecyclerview.base.IViewHolderFactory;
import riscorecyclerview.itemdecoration.DividerItemDecorationColor;

/**
 * The fragment is its own row listener, so every view holder built in displayData calls back into
 * onClick here.
 */
public class NotificationFragment extends Fragment implements INotificationListItemViewHolderListener {

	private static final String TAG = NotificationFragment.class.getSimpleName();

    private RecyclerView recyclerView;

    /**
     * Filled once in onCreate and read by displayData; after loadNotificationItems it is never
     * null.
     */
    private ArrayList<Follower> notificationItems;

	public static NotificationFragment newInstance() {
		NotificationFragment fragment = new NotificationFragment();
		return fragment;
	}
	
	public NotificationFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_notification_list, container, false);
        // Pushes the list down by the action bar height so the first row starts below the bar.
        rootView.setPadding(0, ConstantsRisco.getActionBarSize(getActivity()), 0, 0);

        recyclerView = rootView.findViewById(R.id.recycler_view);

        // Needs recyclerView assigned above and notificationItems loaded in onCreate, which always
        // runs before onCreateView.
        displayData();

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Loaded here rather than in onCreateView so the list is read once per fragment instance,
        // even when the view is rebuilt.
        loadNotificationItems();
	}

    @Override
    public void onClick(NotificationListItemViewModel model) {
        // The callback can arrive after the fragment has detached; without an activity there is no
        // fragment manager or title to use.
        if (getActivity() == null) {
            return;
        }

        int step;
        Follower follower;
        Uri takePictureFileUri;

        // The row flagged isLast opens the step screen at step 1 with a new empty Follower and no
        // image. Every other row opens it at step 3 with that row's follower and the image looked
        // up in getAlertImeges by follower id.
        if (model.isLast()) {
            step = 1;
            follower = new Follower();
            takePictureFileUri = null;
        } else {
            step = 3;
            follower = model.getAlert();
            takePictureFileUri = RGSystem.getInstance().getAlertImeges().get(follower.getFollowerId());
        }

        NotificationStepFragment notificationStepFragment = new NotificationStepFragment(step, follower, takePictureFileUri);
        // Replace plus addToBackStack means Back pops the step screen and returns to this list.
        getActivity().getSupportFragmentManager()
                .beginTransaction().replace(R.id.frame_container, notificationStepFragment).addToBackStack(null).commit();

        // The title gets a " 1/2" suffix after the followers menu text.
        getActivity().setTitle(getActivity().getString(R.string.followers_menu_item)+" 1/2");

        // Only the resource id is stored, so the shared title has no " 1/2" suffix.
        SharedState.setActionBarTitleStringResourceId( R.string.followers_menu_item);
    }

    private void displayData() {
        // improve performance by indicating the list is fixed size
        recyclerView.setHasFixedSize(true);

        // add a divider after each item for more clarity
        int colorBackgroundInteger = DesignController.getInstance(getActivity()).getListSeparatorColor();
        DividerItemDecorationColor dividerItemDecorationColor = new DividerItemDecorationColor(getActivity(), colorBackgroundInteger, 1);
        recyclerView.addItemDecoration(dividerItemDecorationColor);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // ViewHolderFactory
        final INotificationListItemViewHolderListener listener = this;
        // The listener is captured in a final local so the anonymous factory can hand it to every
        // holder it creates for an inflated row.
        IViewHolderFactory viewHolderFactory = new IViewHolderFactory<NotificationListItemViewModel, NotificationListItemViewHolder>() {
            @Override
            public NotificationListItemViewHolder create(View root) {
                NotificationListItemViewHolder viewHolder = new NotificationListItemViewHolder(root, listener);
                return viewHolder;
            }
        };

        // The adapter binds these view models, not Follower objects, and onClick later receives
        // the same models.
        ArrayList<NotificationListItemViewModel> models = ConstantsRisco.convertNotificationListData(notificationItems);

        RecyclerViewAdapter<NotificationListItemViewModel, NotificationListItemViewHolder> adapter;

        // The adapter inflates notification_list_item for each row and builds its holder through
        // viewHolderFactory.
        adapter = new RecyclerViewAdapter<NotificationListItemViewModel, NotificationListItemViewHolder>(models, R.layout.notification_list_item, viewHolderFactory);

        recyclerView.setAdapter(adapter);
    }
    
    private void loadNotificationItems() {
        // If RGSystem has no instance, the list falls through to the empty default below.
        if (RGSystem.getInstance() != null) {
            notificationItems = RGSystem.getInstance().getArrayFollowers();
        }

        // Also covers getArrayFollowers returning null, so the adapter always gets a list,
        // possibly empty.
        if (notificationItems == null) {
            notificationItems = new ArrayList();
        }
    }
    
    /**
     * Scans the email groups, then the SMS groups, for value 1 and returns true on the first
     * match. A null follower or a null list counts as no match. For example, email [2, 3] and SMS
     * [1] gives true.
     */
    public static boolean alarmNotificationsIsOn(Follower follower) {
		if (follower == null) {
			return false;
		}

		for (int i = 0; follower.getActiveGroupsPerEmail() != null && i < follower.getActiveGroupsPerEmail().size(); i++) {
			if (follower.getActiveGroupsPerEmail().get(i) == 1) {
                return true;
            }
		}

		for (int i = 0; follower.getActiveGroupsPerSMS() != null && i < follower.getActiveGroupsPerSMS().size(); i++) {
			if (follower.getActiveGroupsPerSMS().get(i) == 1) {
                return true;
            }
		}

		return false;
	}

    /**
     * Same scan as alarmNotificationsIsOn, but for value 4 in either list.
     */
    public static boolean armDisarmNotificationsIsOn(Follower follower) {
		if (follower == null) {
			return false;
		}

		for (int i = 0; follower.getActiveGroupsPerEmail() != null && i < follower.getActiveGroupsPerEmail().size(); i++) {
			if (follower.getActiveGroupsPerEmail().get(i) == 4) {
                return true;
            }
		}

		for (int i = 0; follower.getActiveGroupsPerSMS() != null && i < follower.getActiveGroupsPerSMS().size(); i++) {
			if (follower.getActiveGroupsPerSMS().get(i) == 4) {
                return true;
            }
		}

		return false;
	}

	/**
	 * Same scan, for value 2 in the email or SMS groups.
	 */
	public static boolean elderyCareNotificationsIsOn(Follower follower) {
		if (follower == null) {
			return false;
		}

		for (int i = 0; follower.getActiveGroupsPerEmail() != null && i < follower.getActiveGroupsPerEmail().size(); i++) {
			if (follower.getActiveGroupsPerEmail().get(i) == 2) {
                return true;
            }
		}

		for (int i = 0; follower.getActiveGroupsPerSMS() != null && i < follower.getActiveGroupsPerSMS().size(); i++) {
			if (follower.getActiveGroupsPerSMS().get(i) == 2) {
                return true;
            }
		}

		return false;
	}

	/**
	 * Same scan, for value 3 in the email or SMS groups.
	 */
	public static boolean sosNotificationsIsOn(Follower follower) {
		if (follower == null) {
			return false;
		}

		for (int i = 0; follower.getActiveGroupsPerEmail() != null && i < follower.getActiveGroupsPerEmail().size(); i++) {
			if (follower.getActiveGroupsPerEmail().get(i) == 3) {
                return true;
            }
		}

		for (int i = 0; follower.getActiveGroupsPerSMS() != null && i < follower.getActiveGroupsPerSMS().size(); i++) {
			if (follower.getActiveGroupsPerSMS().get(i) == 3) {
                return true;
            }
		}

		return false;
	}

    /**
     * Same scan for value 4; it gives the same result as armDisarmNotificationsIsOn for any
     * follower.
     */
    public static boolean systemStatusNotificationsIsOn(Follower follower) {
        if (follower == null) {
            return false;
        }

        for (int i = 0; follower.getActiveGroupsPerEmail() != null && i < follower.getActiveGroupsPerEmail().size(); i++) {
            if (follower.getActiveGroupsPerEmail().get(i) == 4) {
                return true;
            }
        }

        for (int i = 0; follower.getActiveGroupsPerSMS() != null && i < follower.getActiveGroupsPerSMS().size(); i++) {
            if (follower.getActiveGroupsPerSMS().get(i) == 4) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan, for value 7 in the email or SMS groups.
     */
    public static boolean faultsNotificationsIsOn(Follower follower) {
        if (follower == null) {
            return false;
        }

        for (int i = 0; follower.getActiveGroupsPerEmail() != null && i < follower.getActiveGroupsPerEmail().size(); i++) {
            if (follower.getActiveGroupsPerEmail().get(i) == 7) {
                return true;
            }
        }

        for (int i = 0; follower.getActiveGroupsPerSMS() != null && i < follower.getActiveGroupsPerSMS().size(); i++) {
            if (follower.getActiveGroupsPerSMS().get(i) == 7) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan, for value 8 in the email or SMS groups.
     */
    public static boolean maintenanceNotificationsIsOn(Follower follower) {
        if (follower == null) {
            return false;
        }

        for (int i = 0; follower.getActiveGroupsPerEmail() != null && i < follower.getActiveGroupsPerEmail().size(); i++) {
            if (follower.getActiveGroupsPerEmail().get(i) == 8) {
                return true;
            }
        }

        for (int i = 0; follower.getActiveGroupsPerSMS() != null && i < follower.getActiveGroupsPerSMS().size(); i++) {
            if (follower.getActiveGroupsPerSMS().get(i) == 8) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Same scan, for value 12 in the email or SMS groups. Empty lists on both channels give false.
	 */
	public static boolean cloudRelatedNotificationsIsOn(Follower follower) {
		if (follower == null) {
			return false;
		}

		for (int i = 0; follower.getActiveGroupsPerEmail() != null && i < follower.getActiveGroupsPerEmail().size(); i++) {
			if (follower.getActiveGroupsPerEmail().get(i) == 12) {
				return true;
			}
		}

		for (int i = 0; follower.getActiveGroupsPerSMS() != null && i < follower.getActiveGroupsPerSMS().size(); i++) {
			if (follower.getActiveGroupsPerSMS().get(i) == 12) {
				return true;
			}
		}

		return false;
	}
}
