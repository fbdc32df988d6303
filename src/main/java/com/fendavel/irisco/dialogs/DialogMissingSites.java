/*
 * Shows a list of control panels and lets the user pick one to recover its cloud site; the panels
 * must be supplied with setControlPanels before the view is created. A pick fetches that panel's
 * sites on a background thread through ICAPI.execute. One site goes straight on, several go
 * through a DialogSites picker, and a site that needs a PIN goes through DialogPinCode first. The
 * site request then ends in DialogSiteAdded, which deletes the local panel entry and reports
 * WHICH_SITE_RETRIEVED to the registered callback. Every async step re-reads weak references to
 * the activity and this dialog, and checks ICAPI.canReturnResponseToActivity before touching the
 * UI.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.RetrieveSitesAdapter;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.response.GetAllForUnverifiedUser;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.system.MultiPanelManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.ControlPanel;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DialogMissingSites extends DialogFragment {
	/**
	 * Passed as the which argument to mDialogFragmentCallback after the user acknowledges
	 * DialogSiteAdded.
	 */
	public static final int WHICH_SITE_RETRIEVED = 0;
	
	private FragmentActivity mActivity;
	private TextView mTextViewTitle;
	private TextView mTextViewMessage;
	private Button mButtonPositive;
	private ImageButton mButtonNegative;
	/**
	 * Read by the adapter and by the item click handler, where the clicked position indexes into
	 * it, so it must be set before onCreateView runs.
	 */
	private ArrayList<ControlPanel> mControlPanels;
	private ListView mListView;
	DialogFragmentCallback mDialogFragmentCallback;

	/**
	 * The stored activity is used for the first loading dialog and for DialogRetrieveSite; other
	 * steps use getActivity() or the weak reference passed along.
	 */
	public DialogMissingSites(FragmentActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The frameless style, together with the transparent window background set in
		// onViewCreated, leaves the inflated layout to draw the dialog's whole look.
		int style = DialogFragment.STYLE_NO_FRAME;
		setStyle(style, R.style.RiscoStyle_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_missing_sites, container, false);

		mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitleDialogMissingSites);
		mTextViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogMissingSites);
		mButtonPositive = (Button) view.findViewById(R.id.buttonPositiveDialogMissingSites);
		mButtonNegative = (ImageButton) view.findViewById(R.id.buttonXDialogMissingSites);
		mListView = (ListView) view.findViewById(R.id.listViewDialogMissingSites);

		// Weak references keep the click listener from holding the activity or dialog alive; if
		// either has been collected, the click does nothing.
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
		final WeakReference<DialogMissingSites> weakThis = new WeakReference<>(this);

		mButtonPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentActivity activity = weakActivity.get();
				if (activity == null) {
					return;
				}
				DialogMissingSites missingSites = weakThis.get();
				if (missingSites == null) {
					return;
				}

				// This dialog is closed first, so DialogRetrieveSite replaces it rather than
				// stacking on top of it.
				missingSites.dismiss();

				DialogRetrieveSite dialogRetrieveSite = new DialogRetrieveSite(mActivity);
				dialogRetrieveSite.show(activity.getSupportFragmentManager(), null);
			}
		});

		mButtonNegative.setOnClickListener(v -> {
			dismiss();
		});

		RetrieveSitesAdapter listAdapter = new RetrieveSitesAdapter(getActivity(), mControlPanels);
		mListView.setAdapter(listAdapter);

		// The dialog is dismissed before the lookup starts, and the rest of the flow runs through
		// weak references rather than this dialog's views.
		mListView.setOnItemClickListener( (parent, view1, position, id) -> {
			dismiss();

			ControlPanel controlPanel = mControlPanels.get(position);
			retrieveSite(new WeakReference<>(mActivity), controlPanel);
		});

		TextView textViewEmptyListView = (TextView) view.findViewById(R.id.emptyListViewMessage);
		// The empty-view text is shown in place of the list when the adapter has no entries.
		mListView.setEmptyView(textViewEmptyListView);

		// Back presses and outside touches do not close the dialog; only the X button, a list
		// pick, the positive button or onPause do.
		setCancelable(false);

		Typeface latoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface latoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

		mTextViewTitle.setTypeface(latoBold);
		mTextViewMessage.setTypeface(latoRegular);
		mButtonPositive.setTypeface(latoRegular);

		DesignController designController = DesignController.getInstance(getActivity());
		// With the default design controller the layout's own styling is kept; any other
		// controller restyles the background, texts and main button.
		if (designController instanceof DefaultDesignController) {
			// Do not style if defaults are used
		} else {
			designController.setScreenBackground(view);
			designController.setGeneralTextColor(mTextViewTitle);
			designController.setGeneralTextColor(mTextViewMessage);
			designController.styleMainButton(mButtonPositive);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Dialog dialog = getDialog();
		// Removes the window title and clears the window background so only the layout is visible.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
		mDialogFragmentCallback = dialogFragmentCallback;
	}

	public void setControlPanels(ArrayList<ControlPanel> controlPanels) {
		mControlPanels = controlPanels;
	}

	/**
	 * Shows a loading dialog, then on a worker thread authenticates with the stored user's
	 * credentials and asks for every site tied to the picked panel's username and password. The
	 * response is handed to handleResponse on the UI thread.
	 */
	private void retrieveSite(final WeakReference<FragmentActivity> weakActivity, final ControlPanel controlPanel) {
		FragmentActivity activity = weakActivity.get();
		if (activity == null) {
			return;
		}

		DialogManager.getInstance().showLoadingDialog(mActivity, null);

		final WeakReference<DialogMissingSites> weakThis = new WeakReference<>(this);

		ICAPI.execute(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = weakActivity.get();
				if (activity == null) {
					return;
				}

				RGSystem system = RGSystem.getInstance();
				RGUser user = RGUser.getInstance();

				ICAPI icapi = new ICAPI();

				// Checked before and after the network call, and again on the UI thread, so a
				// response is dropped if returning results became disallowed while the request
				// ran.
				if (!ICAPI.canReturnResponseToActivity()) {
					return;
				}

				if (!icapi.authenticateApi(activity, user.getUserName(), user.getPassword())) {
					return;
				}

				final GetAllForUnverifiedUser response = icapi.getAllForUnverifiedUser(
						system.getElasURL(),
						user.getAuthorizationTokenType(user.getUserName()),
						user.getAuthorizationToken(user.getUserName()),
						controlPanel.getUsername(),
						controlPanel.getPassword());

				if (!ICAPI.canReturnResponseToActivity()) {
					return;
				}

				// Back on the UI thread, both weak references are read again, since the activity
				// or dialog may have been collected during the request.
				activity.runOnUiThread(() -> {
					FragmentActivity fragmentActivity = weakActivity.get();
					if (fragmentActivity == null) {
						return;
					}

					DialogMissingSites dialogMissingSites = weakThis.get();
					if (dialogMissingSites == null) {
						return;
					}

					if (!ICAPI.canReturnResponseToActivity()) {
						return;
					}

					DialogManager.getInstance().dismissDialog();

					dialogMissingSites.handleResponse(weakActivity, response, controlPanel);
				});
			}
		});
	}

	/**
	 * When ICAPI.isError reports no error, the next step depends on the site count: exactly one
	 * site is used directly, and more than one opens DialogSites. For example, with three sites,
	 * tapping position 2 selects the third. Zero sites leads to no further step.
	 */
	private void handleResponse(final WeakReference<FragmentActivity> weakActivity, final GetAllForUnverifiedUser response, final ControlPanel controlPanel) {
		FragmentActivity activity = weakActivity.get();
		if (activity == null) {
			return;
		}

		if (!ICAPI.isError(activity, response.getResponseState())) {
			final WeakReference<DialogMissingSites> weakThis = new WeakReference<>(this);

			int sitesCount = response.getSites().size();
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			if (sitesCount == 1) {
				Site site = response.getSites().get(0);
				handleSelectedSite(weakActivity, site, controlPanel);
			} else if (sitesCount > 1) {
				final DialogSites dialogSites = new DialogSites(response.getSites());
				dialogSites.registerItemListener( (parent, view1, position, id) -> {
					dialogSites.dismiss();
					Site site = response.getSites().get(position);
					handleSelectedSite(weakActivity, site, controlPanel);
				});
				dialogSites.show(fragmentManager, null);
			}
		}
	}
	
	/**
	 * Sends a chosen site either through the PIN dialog or straight to the site request; both
	 * paths end in the Site overload of retrieveSite.
	 */
	private void handleSelectedSite(final WeakReference<FragmentActivity> weakActivity, final Site site, final ControlPanel controlPanel) {
		FragmentActivity activity = weakActivity.get();
		if (activity == null) {
			return;
		}

		final WeakReference<DialogMissingSites> weakThis = new WeakReference<>(this);

		// For PIN-protected sites the PIN is stored on controlPanel and sent with the site
		// request. Only WHICH_POSITIVE from the PIN dialog continues, and other values are ignored.
		if (site.isRequirePin()) {
			// The PIN dialog is keyed by the site id as a string.
			DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(site.getId()));
			dialogPinCode.setDialogFragmentCallback((dialogFragment, which) -> {
				if (which == DialogPinCode.WHICH_POSITIVE) {
					DialogMissingSites dialogMissingSites = weakThis.get();
					if (dialogMissingSites == null) {
						return;
					}

					DialogPinCode dialogPinCode1 = (DialogPinCode) dialogFragment;
					String pinCode = dialogPinCode1.getPinCode();
					controlPanel.setPincode(pinCode);

					dialogFragment.dismiss();

					dialogMissingSites.retrieveSite(weakActivity, site, controlPanel);
				}
			});
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			dialogPinCode.show(fragmentManager, null);
		} else {
			retrieveSite(weakActivity, site, controlPanel);
		}
	}
	
	/**
	 * Requests one site with the panel's credentials and stored PIN, then closes the loading
	 * dialog and this dialog on the UI thread. Success clears the site's PIN attempts and shows
	 * DialogSiteAdded; an error records a PIN attempt. The site id string is built once and used
	 * for both the request and the attempt bookkeeping.
	 */
	private void retrieveSite(final WeakReference<FragmentActivity> weakActivity, final Site site, final ControlPanel controlPanel) {
		FragmentActivity activity = weakActivity.get();
		if (activity == null) {
			return;
		}

		final String siteId = String.valueOf(site.getId());

		DialogManager.getInstance().showLoadingDialog(activity, null);

		final WeakReference<DialogMissingSites> weakThis = new WeakReference<>(this);

		ICAPI.execute(() -> {
			FragmentActivity innerActivity = weakActivity.get();
			if (innerActivity == null) {
				return;
			}

			// Unlike the first lookup, this worker also stops early if the dialog itself has been
			// collected.
			DialogMissingSites dialogMissingSites = weakThis.get();
			if (dialogMissingSites == null) {
				return;
			}

			RGSystem system = RGSystem.getInstance();
			RGUser user = RGUser.getInstance();

			ICAPI icapi = new ICAPI();

			if (!ICAPI.canReturnResponseToActivity()) {
				return;
			}

			if (!icapi.authenticateApi(innerActivity, user.getUserName(), user.getPassword())) {
				return;
			}

			final ResponseJson response = icapi.getSiteForUnverifiedUser(
					system.getElasURL(),
					user.getAuthorizationTokenType(user.getUserName()),
					user.getAuthorizationToken(user.getUserName()),
					controlPanel.getUsername(),
					controlPanel.getPassword(),
					siteId,
					controlPanel.getPincode());

			if (!ICAPI.canReturnResponseToActivity()) {
				return;
			}

			innerActivity.runOnUiThread(() -> {
				FragmentActivity fragmentActivity = weakActivity.get();
				if (fragmentActivity == null) {
					return;
				}

				DialogMissingSites dialogMissingSites1 = weakThis.get();
				if (dialogMissingSites1 == null) {
					return;
				}

				DialogManager.getInstance().dismissDialog();
				dialogMissingSites1.dismiss();

				if (!ICAPI.isError(null, response.getResponseState())) {
					// A successful request resets the failed PIN attempt count stored for this
					// site id.
					DialogSiteLocked.clearPinCodeAttempts(fragmentActivity, siteId);

					DialogSiteAdded added = new DialogSiteAdded();
					// The callback ignores the which value it receives: any click deletes the
					// local panel entry for the panel's username. That deletion comes before the
					// canReturnResponseToActivity check, so it still happens when the dismissal
					// and notification are skipped.
					added.setDialogFragmentCallback(new DialogFragmentCallback() {
						@Override
						public void onClick(DialogFragment dialogFragment, int which) {
							FragmentActivity fragmentActivityInner = weakActivity.get();
							if (fragmentActivityInner == null) {
								return;
							}
							MultiPanelManager multiPanelManager = new MultiPanelManager(fragmentActivityInner);
							multiPanelManager.deletePanelForUser(controlPanel.getUsername());

							if (!ICAPI.canReturnResponseToActivity()) {
								return;
							}

							dialogFragment.dismiss();

							DialogMissingSites dialogMissingSites2 = weakThis.get();
							if (dialogMissingSites2 == null) {
								return;
							}

							// The outer callback is optional; without one, the retrieval finishes
							// silently after the panel entry is deleted.
							if (dialogMissingSites2.mDialogFragmentCallback != null) {
								dialogMissingSites2.mDialogFragmentCallback.onClick(dialogMissingSites2, WHICH_SITE_RETRIEVED);
							}
						}
					});
					FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

					if (!ICAPI.canReturnResponseToActivity()) {
						return;
					}

					added.show(fragmentManager, null);
				} else {
					// Any error reported by isError counts as one failed PIN attempt for this site
					// id. The lock check then reads the stored attempts, including this one.
					DialogSiteLocked.addPinCodeAttempt(fragmentActivity, siteId);

					if (DialogSiteLocked.isSiteLocked(fragmentActivity, siteId)) {
						dialogMissingSites1.dismiss();
					}
				}
			});
		});
	}

	/**
	 * Leaving the screen closes the dialog, so it does not come back on resume and has to be shown
	 * again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		dismiss();
	}
}
