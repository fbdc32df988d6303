/*
 * Shows the account's sites from RGSystem in a searchable list, with the site the user is logged
 * into kept out of that list and shown in its own row, and logs into or switches to a chosen site.
 * The lifecycle drives it: onCreateView builds the views and a first list from the cached array,
 * and onResume registers a broadcast receiver and calls init. init may reload the sites on ICAPI's
 * executor and then refresh the adapter on the UI thread. The static login and switch paths first
 * check the subscription state, then reuse the current session, ask for a PIN, or authenticate
 * without one. A successful path loads site data in the background and runs the caller's
 * completion on the UI thread, and the RGSystem and RGUser singletons are backed up before a new
 * site session so they can be restored if loading fails.
 */
package com.fendavel.irisco.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.SitesAdapter;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.response.CountryIndex;
import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.cloud.response.SiteGetAll;
import com.fendavel.irisco.cloud.response.SiteLogin;
import com.fendavel.irisco.cloud.response.TimezoneIndex;
import com.fendavel.irisco.dialogs.DialogAddSite;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogMissingSites;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogRetrieveSite;
import com.fendavel.irisco.dialogs.DialogSiteLocked;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.pushnotifications.RiscoMessagingService;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.system.MultiPanelManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.ControlPanel;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment that lists the user's sites and logs into the selected site.
 */
public class SitesFragment extends RiscoFragmentBase {

    public static final String TAG = "SitesFragment";
    /**
     * Bound to the main looper so executor threads, the static login helpers and the search filter
     * can get back onto the UI thread before they touch views or dialogs.
     */
    private static Handler mHandlerMain = new Handler(Looper.getMainLooper());
    /**
     * Id of the container this fragment was inflated into, read in onCreateView. The create site,
     * site address and retrieve screens replace this same container, and each adapter is built
     * with it.
     */
    private int mLayoutContainerId;
    private RelativeLayout mRelativeLayoutSearch;
    private RelativeLayout mRelativeLayoutCurrentSite;
    private ListView mListView;
    private TextView mTextViewAllSites;
    private TextView mTextViewCurrentSite;
    private TextView mTextViewCurrentSiteLabel;
    private TextView mTextViewLabel;
    private ImageView mImageViewCurrentSite;
    private ImageView mImageViewCurrentSiteEdit;
    private EditText mEditTextSearch;
    private ImageButton mImageButtonBack;
    private ImageButton mImageButtonPlus;
    private ImageButton mImageButtonSearchClear;
    private SitesAdapter mSitesAdapter;
    /**
     * Site the user is currently logged into. getSites sets it while building the list, removing
     * that site from the list, and sets it to null only when no site id is stored; if an id is
     * stored but matches nothing, the previous value stays. Many back and logout branches test it
     * for null to choose between leaving the screen and logging out.
     */
    private Site mSite;
    /**
     * Created once and reused by enableNetworkMonitoring, so every login path registers the same
     * listener object.
     */
    private static SitesFragmentNetworkMomitorListener networkListener = null;
    /**
     * Holds the prompt built by handleIncomingNotification so that a newer notification can
     * dismiss the one still on screen before showing its own.
     */
    private RiscoAlertDialog mAlertDialogNotification;
    private LinearLayout mLinearLayoutListSites;
    /**
     * Set to the latest instance by each constructor and again by onCreate.
     */
    private static SitesFragment sitesFragment;
    /**
     * If it exists and is still running, the logout task shuts it down once both singletons are
     * logged out.
     */
    private ExecutorService mExecutorServiceLogout;
    /**
     * Volatile because sitesFilter sets it on the UI thread while the search thread reads it
     * inside the filter loop; a true value makes a running loop stop before it posts results that
     * are already out of date.
     */
    private volatile boolean mCancelSearch;
    /**
     * Single thread, so filter requests run one after another in the order typed. Created in
     * onCreateView, and it must exist before sitesFilter is first called.
     */
    private ExecutorService mExecutorServiceSearch;
    /**
     * Debounce flag for list taps: a tap sets it and a delayed task clears it 250 ms later, so a
     * second tap inside that window is ignored and cannot start a second site switch.
     */
    private volatile boolean mListViewClicked;
    /**
     * Created lazily by unregisterPNTokenAndLogout; with one thread, repeated logouts queue their
     * unregister calls behind each other.
     */
    private ExecutorService unregisterTokenExecutor;
    /**
     * Optional header text. It survives recreation through onSaveInstanceState under the key label
     * and is applied in onCreateView.
     */
    private String mLabel;
    /**
     * Argument key. When true, init skips the network reload and works from the cached site list,
     * then writes false back so the next resume reloads from the server.
     */
    public static final String SRC_DIRECTION ="SRC_DIRECTION";

    /**
     * When true, init() starts the retrieve sites flow instead of loading the site list
     */
    private boolean  shopuldRetriveSiteFlowOnCreate = false;

    /**
     * Constructor the framework uses when it recreates the fragment; it delegates with false, so
     * the list is loaded rather than the retrieve flow started.
     */
    public SitesFragment() {
        this(false);
        sitesFragment = this;
    }

    /**
     * Delegates with false and stores a header label; onCreateView shows it unless a saved state
     * supplies a different value.
     */
    public SitesFragment(String
                                 label) {
        this(false);
        mLabel = label;
        sitesFragment = this;
    }

    /**
     * The flag is not cleared anywhere in this class, so while it is true every onResume, through
     * init, repeats the retrieve flow instead of loading the list.
     */
    public SitesFragment(boolean shopuldRetriveSiteFlowOnCreate) {
        this.shopuldRetriveSiteFlowOnCreate = shopuldRetriveSiteFlowOnCreate;
        sitesFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Refreshes the static reference when the framework creates or restores the fragment.
        sitesFragment = this;
    }
    /**
     * Keeps showLogOutDialog from stacking two confirmations. Only the negative button resets it,
     * so after a confirmed logout any later call skips the dialog and posts its completion
     * directly.
     */
    private AtomicBoolean isLogoutDialogShown = new AtomicBoolean(false);

    /**
     * Runs on every onResume and picks one of three starts: the retrieve flow, a reload from the
     * server behind a loading dialog, or a fast path that reuses the cached list when
     * SRC_DIRECTION is set. In both list paths a pending notification in the arguments logs
     * straight into its site once the list is ready, and the pending flag is then cleared on the
     * live arguments so a later resume does not log in a second time.
     */
    private void init() {
        Bundle bundle = getArguments();

        Log.d("RiscoMessagingService", "SitesFragment Init => arguments " + bundle);

        final FragmentActivity activity = getActivity();
        final WeakReference<SitesFragment> weakFragment = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);

        // The count of locally stored panels is taken now and handed to onSitesLoaded, which uses
        // it to decide whether the retrieve sites flow is offered automatically.
        MultiPanelManager mpm = new MultiPanelManager(activity);
        ArrayList<ControlPanel> controlPanelList = mpm.getAllPanels();
        int listSize = controlPanelList.size();

        if(shopuldRetriveSiteFlowOnCreate){
            retrieveSites();

        }else{

            // Missing arguments count as not coming from the login page, so the list is reloaded
            // from the server.
            boolean fromLoginPageDirection = getArguments()==null? false:getArguments().getBoolean(SRC_DIRECTION,false);
            Log.d("RiscoMessagingService", "SitesFragment Init => fromMainPage = " + fromLoginPageDirection);

            if(!fromLoginPageDirection){
                /** display loading dialog.. */
                DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading));
                // Hidden for the length of the reload; onSitesLoaded shows it again when the
                // rebuilt list has at least one site.
                mTextViewAllSites.setVisibility(View.GONE);
                // The completion runs on the UI thread once loadSites has stored the fresh array.
                // It is dropped when the activity is gone or ICAPI reports that the activity
                // cannot take responses.
                loadSites(activity,()-> {
                    onSitesLoaded(weakFragment,weakActivity,listSize);
                    if(bundle!=null){
                        // A true value means a site should be logged into without asking; its id
                        // comes from NOTIFICATION_MESSAGE_PENDING_SITE_ID and may be null, which
                        // handleSilentIncomingNotification ignores.
                        boolean isPendingToLogin = bundle.getBoolean("NOTIFICATION_MESSAGE_PENDING_SITE", false);
                        Log.d("RiscoMessagingService", "SitesFragment Init 1 => isPendingToLogin = " + isPendingToLogin + ", arguments = " + bundle);
                        if(isPendingToLogin){
                            String siteID = bundle.getString("NOTIFICATION_MESSAGE_PENDING_SITE_ID");
                            Log.d("RiscoMessagingService", "SitesFragment Init => isPendingToLogin siteID = " + siteID);
                            handleSilentIncomingNotification(siteID);
                        }
                        // The flag is written back to the fragment's current arguments rather than
                        // to the captured bundle, so the next onResume sees false and does not
                        // repeat the login.
                        Bundle bundleTemp = getArguments();
                        if (bundleTemp != null){
                            bundleTemp.putBoolean( "NOTIFICATION_MESSAGE_PENDING_SITE",false);
                            setArguments(bundleTemp);
                        }
                    }
                });

            }else{

                Bundle bundleTemp = getArguments();
                /**
                 * reset the flag value from arguments
                 */

                if(bundleTemp!=null)
                {
                    // Reset before anything else so only this one resume takes the fast path.
                    bundleTemp.putBoolean(SRC_DIRECTION,false);
                    setArguments(bundleTemp);
                }
                // No network call on this path: onSitesLoaded runs at once against whatever
                // RGSystem already holds.
                onSitesLoaded(weakFragment,weakActivity,listSize);

                if(bundle!=null){
                    boolean isPendingToLogin = bundle.getBoolean("NOTIFICATION_MESSAGE_PENDING_SITE", false);
                    Log.d("RiscoMessagingService", "SitesFragment Init 2 => isPendingToLogin = " + isPendingToLogin + ", arguments = " + bundle);
                    if(isPendingToLogin){
                        String siteID = bundle.getString("NOTIFICATION_MESSAGE_PENDING_SITE_ID");
                        Log.d("RiscoMessagingService", "SitesFragment Init => isPendingToLogin siteID = " + siteID);
                        handleSilentIncomingNotification(siteID);
                    }
                    Bundle bundleTemp2 = getArguments();
                    if (bundleTemp2 != null){
                        bundleTemp2.putBoolean( "NOTIFICATION_MESSAGE_PENDING_SITE",false);
                        setArguments(bundleTemp2);
                    }
                }
            }

        }
        boolean isMinShown   = MainScreen.isMinShown;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void onSitesLoaded(WeakReference<SitesFragment> weakFragment, WeakReference<FragmentActivity> weakActivity, int listSize) {
        /** To show Terms and Condition Dialog */
        MainScreen.termsAndConditionsDialog(getActivity());

        SitesFragment fragment = weakFragment.get();
        if (fragment == null) return;

        FragmentActivity act = weakActivity.get();
        if (act == null) return;

        // getSites also updates mSite, so the current site row further down reflects the fresh
        // data.
        ArrayList<Site> sites = fragment.getSites();
        // Lower-cased to match sitesFilter, which compares it with lower-cased site names.
        final String siteTxt = mEditTextSearch.getText().toString().toLowerCase();

        // With an adapter present, existing search text reruns the filter instead of replacing the
        // list, so a reload keeps what the user typed.
        if (fragment.mSitesAdapter != null) {
            if (!TextUtils.isEmpty(siteTxt)) {
                sitesFilter(siteTxt);
            } else {
                if (sites.size() > 0) {
                    mTextViewAllSites.setVisibility(View.VISIBLE);
                }
                fragment.mSitesAdapter.setSites(sites);
                fragment.mSitesAdapter.notifyDataSetChanged();
                // Reinstalled so the click listener captures weak references to this fragment and
                // to the activity it is attached to now.
                listItemClick();
            }
        } else {
            // With an empty list and no adapter yet, no adapter and no click listener are
            // installed, and the all sites label stays hidden.
            if (sites.size() > 0) {
                mTextViewAllSites.setVisibility(View.VISIBLE);
                fragment.mSitesAdapter = new SitesAdapter(act, sites, fragment.mLayoutContainerId, true);
                fragment.mListView.setAdapter(fragment.mSitesAdapter);

                if(!TextUtils.isEmpty(siteTxt)){
                    sitesFilter(siteTxt);
                }

                listItemClick();
            }
        }

        // While a filter is active or the list is empty the search bar keeps its current
        // visibility; otherwise it is shown only when the list overflows its view.
        if(sites.size() > 0 && TextUtils.isEmpty(siteTxt)) {
            // Posted so the check runs after layout, when the visible positions and the child
            // sizes are known.
            fragment.mListView.post(() -> {
                SitesFragment frag = weakFragment.get();
                if (frag == null) return;

                int last = frag.mListView.getLastVisiblePosition();
                // More items than visible rows means the list scrolls. Example: 12 sites with a
                // last visible position of 7 gives 12 > 8, so search is shown.
                if (frag.mSitesAdapter.getCount() > last + 1) {
                    frag.mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                } else {
                    int first = frag.mListView.getFirstVisiblePosition();
                    // Child indices start at the first visible row, so the last visible item is
                    // child number last minus first.
                    View lastItem = frag.mListView.getChildAt(last - first);
                    if (lastItem != null) {
                        int toil = (int) lastItem.getY() + lastItem.getHeight();
                        int toml = (int) frag.mListView.getY();
                        int himl = frag.mListView.getHeight();
                        // toml appears on both sides, so the test is whether the item's bottom
                        // reaches the list height: a bottom at 900 in a list 900 high shows
                        // search, a bottom at 640 hides it.
                        if (toil + toml >= toml + himl) {
                            frag.mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                        } else {
                            frag.mRelativeLayoutSearch.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        // Any exception while updating the current site row is caught and ignored so the retrieve
        // sites check below still runs.
        try {
            if(mSite != null) {
                // Hands the current site to the subscription module before its row is shown.
                RiscoPay.setWorkedSite(mSite);
                mTextViewCurrentSiteLabel.setText(mSite.getName());
                mTextViewCurrentSite.setVisibility(View.VISIBLE);
                mRelativeLayoutCurrentSite.setVisibility(View.VISIBLE);
            } else {
                mTextViewCurrentSite.setVisibility(View.GONE);
                mRelativeLayoutCurrentSite.setVisibility(View.GONE);
            }

        }catch (Exception e) {}

        if (RiscoApplication.getCurrentInstance() != null) {
            SharedPreferences sp = RiscoApplication.getCurrentInstance().getSharedPreferences("app_settings",
                    Context.MODE_PRIVATE);
            // has_shown_retrievesites lets the automatic retrieve flow run at most once for this
            // preference file, and only when local panels exist. The flag is saved before the
            // dialog opens, so cancelling it does not bring it back.
            if (listSize > 0 && !sp.getBoolean("has_shown_retrievesites", false)) {
                sp.edit().putBoolean("has_shown_retrievesites", true).apply();
                fragment.retrieveSites();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view must be focusable in touch mode, or it would not hold focus and would
        // receive no key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            // While ignore_back is set, the next key press of any kind, its down and its up, is
            // swallowed. On the up the arguments are replaced by an empty Bundle, which drops every
            // other flag as well.
            if(getArguments() != null && getArguments().getBoolean("ignore_back", false)) {
                if (event.getAction() == KeyEvent.ACTION_UP) setArguments(new Bundle());
                return true;
            }
            // Acts on the key up only, so one press calls onBackPressed once; other keys fall
            // through as unhandled.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }
            return false;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sites, container, false);

        // container must not be null here: its id is the target of every screen this fragment
        // later opens.
        mLayoutContainerId = container.getId();
        mTextViewLabel = (TextView) view.findViewById(R.id.textViewLabelSitesFragment);
        mLinearLayoutListSites = view.findViewById(R.id.linearLayoutSitesFragment);
        mImageButtonBack = (ImageButton) view.findViewById(R.id.imageButtonXSitesFragment);
        mImageButtonPlus = (ImageButton) view.findViewById(R.id.imageButtonPlusSitesFragment);
        mRelativeLayoutSearch = (RelativeLayout) view.findViewById(R.id.relativeLayoutSearchSitesFragment);
        mEditTextSearch = (EditText) view.findViewById(R.id.editTextSitesFragment);
        mImageButtonSearchClear = (ImageButton) view.findViewById(R.id.imageButtonClearSitesFragment);
        mRelativeLayoutCurrentSite = (RelativeLayout) view.findViewById(R.id.relativeLayoutCurrentSiteSitesFragment);
        mTextViewCurrentSite = (TextView) view.findViewById(R.id.textViewCurrentSiteSitesFragment);
        mImageViewCurrentSite = (ImageView) view.findViewById(R.id.imageViewIconSitesFragment);
        mTextViewCurrentSiteLabel = (TextView) view.findViewById(R.id.textViewLabelCurrentSiteSitesFragment);
        mImageViewCurrentSiteEdit = (ImageView) view.findViewById(R.id.imageViewDiscloseSitesFragment);
        mTextViewAllSites = (TextView) view.findViewById(R.id.textViewAllSitesSitesFragment);
        mListView = (ListView) view.findViewById(R.id.listViewSitesFragment);

        // Kept across view recreation, so only the first call creates it.
        if (mExecutorServiceSearch == null) mExecutorServiceSearch = Executors.newSingleThreadExecutor();

        final WeakReference<SitesFragment> weakThis = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        // Hides the keyboard, then logoutFlow chooses between leaving with the current session and
        // confirming a full logout.
        mImageButtonBack.setOnClickListener(v -> {
            SitesFragment wThis = weakThis.get();
            if (wThis == null) return;

            FragmentActivity act = weakActivity.get();
            if (act == null) return;
            InputMethodManager input = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) {
                input.hideSoftInputFromWindow(wThis.mEditTextSearch.getWindowToken(), 0);
            }
            logoutFlow(act, wThis);

        });

        // A verified email gives a choice dialog between creating and retrieving a site; without
        // one, or with no user info, the create new site screen opens directly.
        mImageButtonPlus.setOnClickListener(v -> {
            SitesFragment wThis = weakThis.get();
            if (wThis == null) return;

            FragmentActivity act = weakActivity.get();
            if (act == null) return;
            InputMethodManager input = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) {
                input.hideSoftInputFromWindow(wThis.mEditTextSearch.getWindowToken(), 0);
            }

                UserInfo userInfo = RGSystem.getInstance().getUserInfo();

                if (userInfo != null && userInfo.isEmailVerified()) {
                    final DialogAddSite dialog = new DialogAddSite();
                    dialog.setDialogFragmentCallback((mDialog, success) -> {
                        SitesFragment thiz = weakThis.get();
                        if (thiz == null)
                            return;

                        mDialog.dismiss();
                        // success 0 opens the create new site screen and 1 starts the retrieve
                        // sites flow; any other value only closes the dialog.
                        if (success == 0) {
                            FragmentActivity inWeakActivity = weakActivity.get();
                            if (inWeakActivity == null)
                                return;

                            CreateNewSiteFragment fragment = new CreateNewSiteFragment();
                            inWeakActivity.getSupportFragmentManager().beginTransaction().replace(mLayoutContainerId, fragment).addToBackStack(null).commit();
                        } else if (success == 1) {
                            thiz.retrieveSites();
                        }

                    });
                    dialog.show(act.getSupportFragmentManager(), null);
                } else {

                    if (act == null)
                        return;

                    // Skipped while the activity finishes or is being recreated, so no transaction
                    // starts on an activity that is going away.
                    if (!act.isFinishing() && !act.isChangingConfigurations() ) {
                        CreateNewSiteFragment fragment = new CreateNewSiteFragment();
                        act.getSupportFragmentManager().beginTransaction().replace(mLayoutContainerId, fragment).addToBackStack(null).commit();
                    }

                }

        });

        // After recreation the saved label replaces the constructor argument, even when the saved
        // value is null.
        if(savedInstanceState!=null)
            mLabel = savedInstanceState.getString("label");

        if(mLabel!=null)
            mTextViewLabel.setText(mLabel);

        // Tapping the current site reopens it without a new login: it only makes mSite RGSystem's
        // site and opens the main screen.
        mRelativeLayoutCurrentSite.setOnClickListener(v -> {
            RGSystem.getInstance().setSite(mSite);
            FragmentActivity act = weakActivity.get();
            if (act == null) return;

            InputMethodManager input = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) {
                input.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
            }

            openMainScreen(act);
        });

        // The disclosure icon opens the address screen for the current site; nothing happens when
        // there is no current site.
        mImageViewCurrentSiteEdit.setOnClickListener(v -> {
            SitesFragment wThis = weakThis.get();
            if (wThis == null) return;

            FragmentActivity act = weakActivity.get();
            if (act == null) return;

            if (wThis.mSite == null) return;

            SiteAddressFragment fragment = new SiteAddressFragment(wThis.mSite);
            act.getSupportFragmentManager().beginTransaction().replace(wThis.mLayoutContainerId, fragment).addToBackStack(null).commit();
        });

        mEditTextSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reruns the filter on the lower-cased text; an empty field restores the
                // full list.
                SitesFragment wThis = weakThis.get();
                if (wThis == null) return;

                String siteTxt = s.toString();
                wThis.sitesFilter(siteTxt.toLowerCase());
            }
        });

        // Any editor action, such as the keyboard's search key, only hides the keyboard; returning
        // true consumes it.
        mEditTextSearch.setOnEditorActionListener((v, actionId, event) -> {

            FragmentActivity act = weakActivity.get();
            if (act == null) return false;

            InputMethodManager input = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) {
                input.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
            }
            return true;
        });

        // Setting empty text fires afterTextChanged, which restores the full list and hides this
        // button.
        mImageButtonSearchClear.setOnClickListener(v -> {
            mEditTextSearch.setText("");
        });

        mTextViewAllSites.setVisibility(View.GONE);

        // First fill from what RGSystem holds now; init's reload later replaces it.
        ArrayList<Site> sites = getSites();

        if (sites.size() > 0) {
            mTextViewAllSites.setVisibility(View.VISIBLE);

            mSitesAdapter = new SitesAdapter(getActivity(), sites, mLayoutContainerId, true);
            mListView.setAdapter(mSitesAdapter);
            listItemClick();

            // Same overflow check as in onSitesLoaded, run after the first layout pass.
            mListView.post(() -> {
                SitesFragment wThis = weakThis.get();
                if (wThis == null) return;

                int last = wThis.mListView.getLastVisiblePosition();
                if (wThis.mSitesAdapter.getCount() > last + 1) {
                    mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                } else {
                    int first = wThis.mListView.getFirstVisiblePosition();
                    View lastItem = wThis.mListView.getChildAt(last - first);
                    if (lastItem != null) {
                        int toil = (int) lastItem.getY() + lastItem.getHeight();
                        int toml = (int) wThis.mListView.getY();
                        int himl = wThis.mListView.getHeight();
                        if (toil + toml >= toml + himl) {
                            mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                        } else {
                            mRelativeLayoutSearch.setVisibility(View.GONE);
                        }
                    }
                }

            });
        }

        // Shows the current site row only when getSites above found the logged-in site.
        if(mSite != null) {
            RiscoPay.setWorkedSite(mSite);
            mTextViewCurrentSiteLabel.setText(mSite.getName());
            mTextViewCurrentSite.setVisibility(View.VISIBLE);
            mRelativeLayoutCurrentSite.setVisibility(View.VISIBLE);
        } else {
            mTextViewCurrentSite.setVisibility(View.GONE);

            mRelativeLayoutCurrentSite.setVisibility(View.GONE);
        }

        setHasOptionsMenu(true);

        Typeface typeface = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
        mTextViewCurrentSiteLabel.setTypeface(typeface);
        mTextViewAllSites.setTypeface(typeface);
        mTextViewCurrentSite.setTypeface(typeface);

        if ((mSite != null)) {
            // The icon is chosen from the current site's id.
            mImageViewCurrentSite.setImageResource(CommonUtils.getInstance().getSiteIcon(mSite.getId()).getIconResource());
        }

        mImageViewCurrentSite.setColorFilter(getColor(R.color.green_48_d7_85, getActivity().getTheme()), PorterDuff.Mode.SRC_IN);

        final DesignController designController = DesignController.getInstance(getActivity());
        // Theme overrides apply only for a non-default design controller; the default design keeps
        // the layout's colors and the green filter set just above.
        if (designController!=null && !(designController instanceof DefaultDesignController)) {
            DesignController.setColor((ViewGroup) view.findViewById(R.id.relativeLayoutHeaderSitesFragment), "navigationBarColor");
            designController.setScreenBackground(mLinearLayoutListSites);
            DesignController.setColor(mImageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);
            DesignController.setColor(mImageButtonPlus.getDrawable(), "navigationBarIconColor", Color.WHITE);

            DesignController.setStateListDrawable(mImageButtonPlus,"mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");
            DesignController.setStateListDrawable(mImageButtonBack,"mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");

            ComplexColor complexColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (complexColor != null) {
                mTextViewLabel.setTextColor(complexColor.getHexColor());
            }

            // A white iconColor keeps the green styling of the current site row; any other value
            // tints that row with checkImageBackgroundColor and colors the search field and its
            // clear icon from the design.
            if (DesignController.getColor("iconColor", Color.WHITE) == Color.WHITE)
            {
                mImageViewCurrentSite.setColorFilter(getColor(R.color.green_48_d7_85, getActivity().getTheme()), PorterDuff.Mode.SRC_IN);
                mTextViewCurrentSiteLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_70_209_129));
                mImageViewCurrentSiteEdit.setColorFilter(getColor(R.color.green_48_d7_85, getActivity().getTheme()), PorterDuff.Mode.SRC_IN);
            }
            else {
                mImageViewCurrentSite.setColorFilter(DesignController.getColor("checkImageBackgroundColor", Color.WHITE));
                mTextViewCurrentSiteLabel.setTextColor(DesignController.getColor("checkImageBackgroundColor", Color.WHITE));
                mImageViewCurrentSiteEdit.setColorFilter(DesignController.getColor("checkImageBackgroundColor", Color.WHITE));

                designController.setIconColor(mImageButtonSearchClear.getDrawable());
                mEditTextSearch.setBackgroundColor(DesignController.getColor("tabViewColor", Color.WHITE));
            }
        }

        return view;
    }

    /**
     * Installs the tap handler on the list. A tap hides the keyboard, ignores repeats for 250 ms,
     * reads the tapped site's subscription state and, unless that state blocks access, switches to
     * the site and opens the main screen when the switch completes.
     */
    private void listItemClick() {


        final WeakReference<SitesFragment> weakFragment = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

        mListView.setOnItemClickListener((parent, v, i, id) -> {
            SitesFragment wFrag = weakFragment.get();
            if (wFrag == null) return;
            FragmentActivity act = weakActivity.get();
            if (act == null) return;

            // mListViewClicked is read and written here on the UI thread, and cleared by a task
            // posted to the same thread, so this check and set cannot interleave.
            if (wFrag.mListViewClicked) return;
            wFrag.mListViewClicked = true;

            InputMethodManager input = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) {
                input.hideSoftInputFromWindow(wFrag.mEditTextSearch.getWindowToken(), 0);
            }

            wFrag.mListView.postDelayed(() -> {
                SitesFragment frag = weakFragment.get();
                if (frag == null) return;

                frag.mListViewClicked = false;
            }, 250);

            // The position indexes the adapter's current list, so while a filter is active it
            // picks from the filtered sites.
            Site site = (Site) wFrag.mSitesAdapter.getItem(i);

            LogDebug.i(TAG, "Click site detail " + site.toString());

            /**
             *  check site subscription state inside SiteBillingDetails model
             *
             */

            int siteSubscriptionState = 0;
            SiteBillingDetails  siteBillingDetails = site.getSiteBillingDetails();

            // Without billing details the state stays 0 before the checks below.
            if(siteBillingDetails != null)
                siteSubscriptionState = siteBillingDetails.getBasicAccess().getSiteSubscriptionState();
            boolean openSiteDetailScreen = true;
            // An insufficient tier blocks every user, an expired subscription blocks only the
            // grand master, and a blocked tap does nothing at all.
            if(siteSubscriptionState == SubscriptionState.SubscriptionTierInsufficient.getKey()) {
                openSiteDetailScreen = false;
            } else if(siteSubscriptionState == SubscriptionState.Expired.getKey()) {
                if(site.isUserGrandMaster()){
                    openSiteDetailScreen = false;
                }
            }

            if(openSiteDetailScreen) {
                // Skips the switch when ICAPI reports that responses can no longer be delivered to
                // this fragment or its activity.
                if (!ICAPI.canReturnResponseToFragment(wFrag) || !ICAPI.canReturnResponseToActivity()) return;
                // Each branch of this completion ends by opening the main screen after checking
                // again that the activity, the fragment and the user info are still there; the
                // null PIN callback means a cancelled PIN dialog only dismisses itself.
                switchSite(site, act, () -> {

                    FragmentActivity inAct = weakActivity.get();
                    if (inAct == null) return;

                    SitesFragment frag = weakFragment.get();
                    if (frag == null) return;

                    if(RGSystem.getInstance().getUserInfo() == null)
                        return;

                    if(RGSystem.getInstance().getUserInfo().isEmailVerified()) {
                        if(site.isSiteDetailsMissing() && site.isUserGrandMaster()) {
                            if(RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) {
                                if(!ICAPI.canReturnResponseToFragment(frag) || !ICAPI.canReturnResponseToActivity()) return;
                                openMainScreen(inAct);
                            } else {
                                if(!ICAPI.canReturnResponseToFragment(frag) || !ICAPI.canReturnResponseToActivity()) return;
                                openMainScreen(inAct);
                            }
                        } else {
                            if(!ICAPI.canReturnResponseToFragment(frag) || !ICAPI.canReturnResponseToActivity()) return;
                            openMainScreen(inAct);
                        }

                    } else {
                        if (!ICAPI.canReturnResponseToFragment(frag) || !ICAPI.canReturnResponseToActivity()) return;
                        openMainScreen(inAct);
                    }
                }, null);
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                SitesFragment.this.onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * Asks the user to confirm a logout. Confirming removes the stored password and runs
     * completion from the dialog's callback; cancelling resets the guard. While the guard is set,
     * completion is posted to the main thread without asking again.
     */
    public void showLogOutDialog(final Runnable completion) {
        if (!isLogoutDialogShown.get()) {
            isLogoutDialogShown.set(true);
            String message = getString(R.string.logout_message);
            RiscoAlertDialog dialog = new RiscoAlertDialog(getActivity(), getString(R.string.logout), message, getString(R.string.ok), true);
            dialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
                @Override
                public void onPositiveButtonPressed() {
                    RGUser.getInstance().removePassword();
                    completion.run();
                }

                @Override
                public void onNegativeButtonPressed() {
                    isLogoutDialogShown.set(false);
                }
            });
            dialog.show();
        } else {
            if (completion != null) {
                mHandlerMain.post(completion);
            }
        }
    }

    /**
     * A stored ICAPI session id for the user sends the back button to handleBackEvent; without one
     * the user confirms and unregisterPNTokenAndLogout unregisters push and ends the account
     * session.
     */
    private void logoutFlow(FragmentActivity act, SitesFragment wThis) {
        RGUser rgUser = RGUser.getInstance();
        String id = rgUser.getICAPISessionId(rgUser.getUserName());
        if (id != null && !id.isEmpty()) {
            handleBackEvent(act, wThis);
        } else {
            showLogOutDialog(() -> unregisterPNTokenAndLogout(act, wThis));

        }
    }

    /**
     * Unregisters push notifications and logs out on a background thread, while navigation happens
     * at once on the calling thread without waiting for that task. From the launch activity it
     * restarts at the login screen; otherwise both branches end in this fragment's onBackPressed
     * on the UI thread.
     */
    private void unregisterPNTokenAndLogout(FragmentActivity act, SitesFragment wThis) {
        //Unregister the push notification token and log out
        if (unregisterTokenExecutor == null) unregisterTokenExecutor = Executors.newSingleThreadExecutor();
        try {
            unregisterTokenExecutor.execute(() -> {
                try {
                    RGSystem rgSystem = RGSystem.getInstance();
                    RGUser rgUser = RGUser.getInstance();

                    // Starts from the GCM ordinal; a stored push type equal to the GCM value,
                    // ignoring case, keeps it, and any other non-null value selects JPUSH.
                    int pushType = RGUser.PushType.GCM.ordinal();

                    String type = rgUser.getPushType();
                    if (type != null) {
                        RGUser.PushType aPushType = RGUser.PushType.GCM;
                        if (type.equalsIgnoreCase(RGUser.PushType.GCM.value)) {
                            aPushType = RGUser.PushType.GCM;
                        } else {
                            aPushType = RGUser.PushType.JPUSH;
                        }

                        pushType = aPushType.ordinal();
                    }

                    ICAPI icapi = new ICAPI();
                    String plainRegistrationId = rgUser.getRegistrationIdForSending();

                    // The account token and registration id are read here, before the logout calls
                    // that follow.
                    icapi.notificationUnRegisterAll(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()),  pushType,
                            plainRegistrationId, "YOUR_APP_ID",null, rgUser.getLanguageCode());

                    // Runs once the unregister call returns, whatever it reports; an exception
                    // thrown by that call skips both logouts and is only logged.
                    RGSystem.getInstance().logout();
                    RGUser.getInstance().logout();
                    if (mExecutorServiceLogout != null && !mExecutorServiceLogout.isShutdown()) {
                        mExecutorServiceLogout.shutdownNow();
                    }

                } catch (Exception e) {
                    LogDebug.i(TAG, "" + e);
                }
            });
        } catch (Exception e) {
            LogDebug.i(TAG, "" + e);
        }
        // Navigation does not wait for the background task, so the login screen can open before
        // the unregister call has finished.
        if ((act instanceof AppLaunchActivity)) {
            Intent intent = new Intent(RiscoApplication.getCurrentInstance(), LoginActivity.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RiscoApplication.getCurrentInstance().startActivity(intent);
            if (act != null) {
                act.runOnUiThread(() -> act.finish());
            }
        } else {
            // isAdded is checked on the calling thread, before the back press is posted.
            if (act != null && isAdded()) {
                act.runOnUiThread(() -> {
                    if (mSite == null) {
                        removeSiteStrong(wThis, act);
                        return;
                    }
                    wThis.onBackPressed();
                });
            }
        }
    }

    /**
     * Leaves the sites screen while a site session exists. From the launch activity it logs out
     * fully and restarts at the login screen. From the login activity it logs out too and, with no
     * current site, restarts the same way; otherwise, as from any other activity, mSite is made
     * RGSystem's site again and onBackPressed runs.
     */
    private void handleBackEvent(FragmentActivity act, SitesFragment wThis) {
        if ((act instanceof AppLaunchActivity)) {

            RGSystem.getInstance().logout();
            RGUser.getInstance().logout();
            RGUser.getInstance().removePassword();

            Intent intent = new Intent(RiscoApplication.getCurrentInstance(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RiscoApplication.getCurrentInstance().startActivity(intent);
            if (act != null) {
                act.runOnUiThread(() -> act.finish());
            }
        } else {
            if (act instanceof LoginActivity) {
                RGSystem.getInstance().logout();

                RGUser.getInstance().logout();
                RGUser.getInstance().removePassword();

                if (mSite == null) {
                    removeSite(act);
                    return;
                }

            }
            if (act != null && isAdded()) {
                if(mSite == null) {
                    removeSiteStrong(wThis, act);
                    return;
                }
                RGSystem.getInstance().setSite(mSite);
                act.runOnUiThread(() -> {
                    wThis.onBackPressed();
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Page through the country and timezone indexes in the background
        ICAPI.executeAsync(()-> {
            ArrayList<Object> arrayCountries = new ArrayList<>();

            RGSystem rgSystem = RGSystem.getInstance();
            ICAPI icapi = new ICAPI();
            String elasURL = rgSystem.getElasURL();
            // Page size of 500. The first request covers 0 to 500, and the loop stops on an error
            // or once the collected rows reach getTotalRows.
            int numOfRecords = 500;
            int numOfCountRecords = 0;

            CountryIndex countryIndex = icapi.countryIndex(elasURL, numOfRecords, 0);
            boolean isError = ICAPI.isError(null, countryIndex.getResponseState(), countryIndex.getErrorText());

            // Example, if each page returns 500 rows and getTotalRows is 1200: the first page is
            // added, then from 500 to 1000 is requested, then from 1000 to 1500, and the loop
            // breaks after the third addAll reaches 1200.
            while (!isError && countryIndex.getTotalRows() > arrayCountries.size()) {
                arrayCountries.addAll(countryIndex.getArrayCountries());

                // Checked right after adding so a complete result does not send one more request.
                if (countryIndex.getTotalRows() <= arrayCountries.size()) {
                    break;
                }
                numOfCountRecords++;

                int from = numOfCountRecords * numOfRecords;
                // to is one page beyond from; the same pair of numbers is used for timezones
                // below.
                int  to = (numOfCountRecords + 1) * numOfRecords;

                countryIndex = icapi.countryIndex(rgSystem.getElasURL(), to, from);
                isError = ICAPI.isError(null, countryIndex.getResponseState(), countryIndex.getErrorText());
            }
        });

        ICAPI.executeAsync(()-> {
            ArrayList<Object> arrayTimezones = new ArrayList<>();

            RGSystem rgSystem = RGSystem.getInstance();
            ICAPI icapi = new ICAPI();
            String elasURL = rgSystem.getElasURL();
            int numOfRecords = 500;
            int numOfCountRecords = 0;

            TimezoneIndex timezoneIndex = icapi.timezoneIndex(elasURL, numOfRecords, 0);
            boolean isError = ICAPI.isError(null, timezoneIndex.getResponseState(), timezoneIndex.getErrorText());

            // Same paging rules as the country loop, applied to the timezone index.
            while (!isError && timezoneIndex.getTotalRows() > arrayTimezones.size()) {
                arrayTimezones.addAll(timezoneIndex.getTimezones());

                if (timezoneIndex.getTotalRows() <= arrayTimezones.size()) {
                    break;
                }
                numOfCountRecords++;

                int from = numOfCountRecords * numOfRecords;
                int to = (numOfCountRecords + 1) * numOfRecords;

                timezoneIndex = icapi.timezoneIndex(rgSystem.getElasURL(), to, from);
                isError = ICAPI.isError(null, timezoneIndex.getResponseState(), timezoneIndex.getErrorText());
            }
        });
    }

    /**
     * Registers the notification receiver, sets the sites title, hides and locks the action bar on
     * the main screen, then runs init. Without an activity it only closes a site switch loading
     * dialog.
     */
    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if(activity == null) {
            DialogManager.getInstance().dismissSiteSwitchDialogLoading();
            return;
        }

        // Balanced by unregisterReceiver in onPause, so the receiver only fires while this screen
        // is resumed.
        IntentFilter filter = new IntentFilter("risco.multi.panel.message");
        getActivity().registerReceiver(notificationMessageReceiver, filter);

        getActivity().setTitle(R.string.sites);
        SharedState.setActionBarTitleStringResourceId(R.string.sites);
        SharedState.setActionBarTitleStringResourceIdBeforeMenuOpen(-1);


        // Closes any dialog left over from the previous screen before init may open its own
        // loading dialog.
        DialogManager.getInstance().dismissDialogOnUiThread();

        if(activity instanceof MainScreen) {
            ((MainScreen)getActivity()).actionBarHide();
            ((MainScreen)getActivity()).actionBarLock(true);
            ((MainScreen)getActivity()).populateMenu();
        } else {
            // Other activities use the platform action bar, which is hidden when present.
            ActionBar ab = activity.getActionBar();
            if (ab != null)
                ab.hide();
        }
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if(activity == null) return;

        getActivity().unregisterReceiver(notificationMessageReceiver);

        activity.setTitle(R.string.nav_drawer_items);
        SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items);
        SharedState.setActionBarTitleStringResourceIdBeforeMenuOpen(-1);

        if(activity instanceof MainScreen) {
            ((MainScreen)activity).actionBarLock(false);
        }
        DialogManager.getInstance().dismissSiteSwitchDialogLoading();
        DialogManager.getInstance().dismissDialogOnUiThread();
    }

    @Override
    public void onSaveInstanceState(Bundle state){

        // Only the label is saved; the site list is rebuilt from RGSystem on recreation.
        state.putString("label",mLabel);
        super.onSaveInstanceState(state);
    }

    /**
     * Used by the current site row, the list tap and the notification login once a site is ready.
     */
    public void openMainScreen(final FragmentActivity act) {
        RiscoPayNavigation.getNavigation().openMainScreen(act);
    }

    /**
     * Pushes a fragment onto the back stack in the container the activity has: the main frame, the
     * launch layout, or the login root for any other activity. commitAllowingStateLoss lets it run
     * after the activity saved its state, at the cost of losing the transaction if that state is
     * later restored.
     */
    public static void replace(FragmentActivity act, Fragment fragment) {
        FragmentManager fmanager = act.getSupportFragmentManager();
        int id = 0;

        if (act instanceof MainScreen) {
            ((MainScreen)act).actionBarLock(true);
            id = R.id.frame_container;
        } else if ((act instanceof AppLaunchActivity)) {
            id = R.id.relativeLayoutAppLaunch;
        } else {
            LogDebug.i(TAG, " Activity " + act.getClass().getSimpleName());
            id = R.id.relativeLayoutRootLogin; //LoginActivity
        }

        fmanager.beginTransaction().replace(id, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Backs up both singletons and registers the shared listener, which sets both ICAPI
     * first-authentication flags to true when the network goes down.
     */
    private static void enableNetworkMonitoring() {
        RGSystem.getInstance().doBackup();
        RGUser.getInstance().doBackup();
        if(networkListener == null) {
            networkListener = new SitesFragmentNetworkMomitorListener();
        }
        RiscoApplication.getCurrentInstance().registerNetworkListener(networkListener);
    }

    /**
     * Returns false, after dismissing the loading dialog and opening the subscription flow, when
     * the site's subscription bars this user; callers must stop on false because navigation has
     * already happened. A null site, missing billing details or missing basic access, and any
     * exception, return true.
     */
    public static boolean canLogin(Site site, FragmentActivity activity){
        try{
            if (site != null) {
                if(site.getSiteBillingDetails()!= null){
                    if(site.getSiteBillingDetails()!= null){
                        SiteBillingDetails siteBillingDetails = site.getSiteBillingDetails();
                        if(siteBillingDetails.getBasicAccess() != null){
                            int isSubscribed = siteBillingDetails.getBasicAccess().getSiteSubscriptionState();

                            /**
                             * An admin is redirected to the subscription flow only when the subscription expired.
                             * Other users are also redirected when the owner has to pay or the tier is insufficient.
                             */
                            if(site.isUserGrandMaster()){
                                if(isSubscribed == SubscriptionState.Expired.getKey()){
                                    DialogManager.getInstance().dismissDialogLoading();
                                    // The site is passed to the subscription module before the
                                    // main screen is opened.
                                    RiscoPay.setWorkedSite(site);
                                    DialogManager.getInstance().dismissDialogLoading();
                                    RiscoPayNavigation.getNavigation().openMainScreen(activity);
                                    return false;
                                }
                            } else if(isSubscribed == SubscriptionState.Expired.getKey()
                                    || isSubscribed == SubscriptionState.OwnerHasToPay.getKey()
                                    || isSubscribed == SubscriptionState.SubscriptionTierInsufficient.getKey()){
                                DialogManager.getInstance().dismissDialogLoading();
                                RiscoPay.setWorkedSite(site);
                                DialogManager.getInstance().dismissDialogLoading();
                                RiscoPayNavigation.getNavigation().openMainScreen(activity);
                                return false;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Overload with continueLaunch false.
     */
    public static void loginSite(Site site, final FragmentActivity act, Runnable completion, DialogFragmentCallback pincodeaCallback) {
        loginSite(site, act, false,completion,pincodeaCallback);
    }
    /**
     * Logs into a site. After the subscription check it either reuses the session when the main
     * screen already holds this site id and the user can log in, asks for a PIN when the site
     * requires one, or authenticates without one. completion runs on the UI thread after site data
     * loads; pincodeaCallback receives the PIN path's cancels and failures, with 1 for a cancel or
     * a lost activity.
     */
    public static void loginSite(Site site, final FragmentActivity act, boolean continueLaunch, Runnable completion, DialogFragmentCallback pincodeaCallback) {


        if(!canLogin(site, act))
            return;

        final WeakReference<FragmentActivity> wAct = new WeakReference<>(act);

        // A missing or non-numeric stored site id leaves -1, which the same-site test below
        // rejects.
        String id = RGUser.getInstance().getICAPISiteId(RGUser.getInstance().getUserName());
        int siteId = -1;

        if (id != null) {
            try {
                siteId  = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        enableNetworkMonitoring();

        //Login the same site multiple times
        if((act instanceof MainScreen) && (siteId != -1 && site.getId() == siteId) && RGUser.getInstance().canLogin()) {

            Site wSite = RGSystem.getInstance().getSite();
            // Data is reloaded when RGSystem's site is missing, has an id of 0 or less, or differs
            // from the session's id; otherwise completion runs at once with no network call.
            if (wSite == null || wSite.getId() <= 0 || wSite.getId() != siteId) {
                //Setting the old site into the current site
                RGSystem.getInstance().doBackup();
                RGUser.getInstance().doBackup();
                // The backup just taken lets loadSiteData restore both singletons if loading
                // fails.
                loadSiteData(wAct, siteId, completion);
            } else {
                if (act != null && completion != null) {
                    act.runOnUiThread(completion);
                }
            }
        } else if(site.isRequirePin()) {
            // Other dialogs are closed so the PIN dialog is the only one on screen.
            DialogManager.getInstance().dismissDialog();
            DialogManager.getInstance().dismissSiteSwitchDialogLoading();
            DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(site.getId()));

            dialogPinCode.setDialogFragmentCallback((frag, success) -> {
                FragmentActivity wAct2 = wAct.get();
                // Each early exit of this PIN path reports 1 through pincodeaCallback when one is
                // given, so the caller can treat a lost activity like a cancel.
                if (wAct2 == null) {
                    if (pincodeaCallback != null) {
                        mHandlerMain.post(() -> pincodeaCallback.onClick(null, 1));
                    }
                    return;
                }

                if(success == 0) {
                    String pinCode = ((DialogPinCode)frag).getPinCode();
                    frag.dismiss();
                    // An empty PIN never reaches the server: it counts as a failed attempt and
                    // shows a wrong PIN error whose button restarts the login.
                    if(pinCode.length() == 0) {

                        DialogManager.getInstance().showErrorDialog(wAct2, wAct2.getString(R.string.wrong_pin),wAct2.getString(R.string.error),null,(dialog, which) -> {
                            FragmentActivity act2 = wAct.get();
                            if (act2 == null) return;
                            loginSite(site, act2, completion, pincodeaCallback);
                        });

                        DialogSiteLocked.addPinCodeAttempt(wAct2, site.getId());
                        return;
                    }
                    RGSystem.getInstance().setSite(site);

                    DialogManager.getInstance().showLoadingDialogSiteSwitch(wAct.get(), null);

                    // checkPinCode starts the request on ICAPI's async executor, and the task
                    // below blocks on its result, so the UI thread never waits for it.
                    Future<SiteLogin> future = checkPinCode(pinCode, String.valueOf(site.getId()));
                    ICAPI.executeAsync(() -> {
                        try {

                            FragmentActivity inAct = wAct.get();
                            if (inAct == null) {
                                if (pincodeaCallback != null) {
                                    mHandlerMain.post(() -> pincodeaCallback.onClick(null, 1));
                                }
                                return;
                            }

                            // Blocks this background thread until the PIN check finishes.
                            SiteLogin siteLogin = future.get();
                            // Only a non-200 status whose error text mentions an invalid pin code
                            // counts as a wrong PIN here; other failures continue to the billing
                            // check.
                            if (siteLogin != null && siteLogin.getStatus() != 200) {
                                if (siteLogin.getErrorText() != null && siteLogin.getErrorText().toLowerCase().contains("invalid pin code")) {

                                        DialogManager.getInstance().dismissDialogLoading();
                                        DialogManager.getInstance().dismissSiteSwitchDialogLoading();
                                DialogSiteLocked.addPinCodeAttempt(inAct, site.getId());
                                    mHandlerMain.post(() -> {
                                        DialogManager.getInstance().showErrorDialogWithCancel(inAct
                                                , inAct.getString(R.string.invalid_pincode)
                                                , inAct.getString(R.string.general_error)
                                                , inAct.getString(R.string.try_again), null, (dialog, which) -> {
                                                    // Button 0 retries the whole login with a fresh PIN
                                                    // dialog; any other button is forwarded to
                                                    // pincodeaCallback.
                                                    if(which == 0) {
                                                        loginSite(site, act, completion, pincodeaCallback);
                                                    }
                                                    else {
                                                        if (pincodeaCallback != null) {
                                                            mHandlerMain.post(() -> pincodeaCallback.onClick(null, which));
                                                        }
                                                    }
                                                }
                                        );
                                    });
                                    return;
                                }
                            }

                            // Moved to the UI thread because the subscription checks and the next
                            // login step open dialogs.
                            inAct.runOnUiThread(() -> {
                                FragmentActivity inAct2 = wAct.get();
                                if (inAct2 == null) {
                                    if (pincodeaCallback != null) {
                                        mHandlerMain.post(() -> pincodeaCallback.onClick(null, 1));
                                    }
                                    return;
                                }

                                SiteBillingDetails siteBillingDetails;
                                int  siteSubscriptionState;
                                siteBillingDetails = siteLogin.getSiteBillingDetails();
                                // A response without billing details is treated as
                                // owner-has-to-pay, which sends the user to the subscription flow
                                // instead of logging in.
                                if(siteBillingDetails == null)
                                    siteSubscriptionState = SubscriptionState.OwnerHasToPay.getKey();
                                else
                                    siteSubscriptionState = siteBillingDetails.getBasicAccess().getSiteSubscriptionState();

                                // Expired and owner-has-to-pay end the login here for any role,
                                // even though the PIN itself was accepted.
                                if(siteSubscriptionState == SubscriptionState.Expired.getKey()
                                        || siteSubscriptionState == SubscriptionState.OwnerHasToPay.getKey())
                                {
                                    DialogManager.getInstance().dismissDialogLoading();
                                    inAct.runOnUiThread(() -> {
                                        // On the main screen an accepted subscription check
                                        // returns to the multi panel view; elsewhere it goes to
                                        // doThisLatter of the subscription navigation.
                                        if(act instanceof MainScreen) {
                                            if (RiscoPayNavigation.getNavigation().checkSubscription(act )){
                                                ((MainScreen)act).onFragmentInteraction("multi_panel_interaction");
                                            }
                                        }
                                        else{
                                            if (RiscoPayNavigation.getNavigation().checkSubscription(act )){
                                                RiscoPayNavigation.getNavigation().doThisLatter(act, null );
                                            }
                                        }
                                    });
                                } else {
                                    // A valid PIN clears the failed attempt count, and the real
                                    // site login then runs with the same PIN.
                                    DialogSiteLocked.clearPinCodeAttempts(inAct2, site.getId());
                                loginSitePinCode(inAct2, pinCode, site.getId(), completion, pincodeaCallback);
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            // A failure inside the PIN check closes the loading dialog.
                            e.printStackTrace();
                            DialogManager.getInstance().dismissDialogLoading();
                        }
                    });
                } else if(1 == success){

                    // With continueLaunch false a cancel goes to pincodeaCallback, or only closes
                    // the dialog; with continueLaunch true and the launch activity, the dialog
                    // closes and the app's startup continues.
                    if(!continueLaunch) {
                        if (pincodeaCallback != null) {
                            pincodeaCallback.onClick(frag, success);
                        } else {
                            frag.dismiss();
                        }
                    }
                    else if(act != null && act instanceof AppLaunchActivity){
                        frag.dismiss();
                        ((AppLaunchActivity)act).continueAppLaunch();
                    }

                }
            });

            FragmentManager fm = act.getSupportFragmentManager();
            // DialogFragment.show throws once the manager's state is saved, so in that case the
            // login stops without a dialog.
            if (fm.isStateSaved()) return;

            dialogPinCode.show(fm, null);
        } else {
            loginSiteNoPinCode(act, site, completion);
        }

    }

    /**
     * Runs refreshOnPurchaseUpdate on ICAPI's executor and posts completion to the main thread
     * even when the refresh threw.
     */
    private static void refreshSiteList(Site site, Runnable completion){
        ICAPI.execute(() -> {
            try {
                RGSystem rgSys = RGSystem.getInstance();
                ICAPI icapi = new ICAPI();

                LogDebug.i(TAG, "workedSite 2 " + site);

                rgSys.refreshOnPurchaseUpdate(icapi);
            } catch (Exception e) {
                LogDebug.i(TAG, "Exception in Get Site List " + e);
            }

            mHandlerMain.post(completion);
        });
    }

    /**
     * Same three-way flow as loginSite, for moving between sites inside the app. A last error code
     * of 401 first refreshes the site list and retries with the refreshed site. Status refresh is
     * stopped up front and restarted on cancel, the PIN response is also checked for a 403
     * subscription result and other errors, and data loads through the switch variants.
     */
    public static void switchSite(Site site, final FragmentActivity act, Runnable completion, DialogFragmentCallback pincodeaCallback) {

        if(!canLogin(site, act))
            return;

        if(site.getLastErrorCode() == 401) { //refresh to get latest site list
            refreshSiteList(site, () -> {
                Site thisSite = RGSystem.getInstance().getSite(""+site.getId());
                // The retry uses the site looked up again by id, with its error reset to 0 so it
                // does not refresh a second time.
                thisSite.setLastError(0);
                DialogManager.getInstance().dismissDialogLoading();
                switchSite(thisSite, act, completion, pincodeaCallback);
            });
            return;
        }

        // Paused while switching so the status refresh does not keep polling the old site; the
        // cancel branch and the later switch steps restart it.
        RGSystem.getInstance().getSystemRefreshManager().stopAutoStatusRefresh();

        final WeakReference<FragmentActivity> wAct = new WeakReference<>(act);


        String id = RGUser.getInstance().getICAPISiteId(RGUser.getInstance().getUserName());
        int siteId = -1;

        if (id != null) {
            try {
                siteId  = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        enableNetworkMonitoring();

        //Switch the same site multiple times
        if((act instanceof MainScreen) && (siteId != -1 && site.getId() == siteId) && RGUser.getInstance().canLogin()) {

            Site wSite = RGSystem.getInstance().getSite();
            if (wSite == null || wSite.getId() <= 0 || wSite.getId() != siteId) {
                //Setting the old site into the current site
                RGSystem.getInstance().doBackup();
                RGUser.getInstance().doBackup();
                loadSiteData(wAct, siteId, completion);
            } else {
                if (act != null && completion != null) {
                    act.runOnUiThread(completion);
                }
            }
        } else if(site.isRequirePin()) {
            DialogManager.getInstance().dismissDialog();
            DialogManager.getInstance().dismissSiteSwitchDialogLoading();
            DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(site.getId()));

            dialogPinCode.setDialogFragmentCallback((frag, success) -> {
                FragmentActivity wAct2 = wAct.get();
                if (wAct2 == null) return;

                if(success == 0) {
                    String pinCode = ((DialogPinCode)frag).getPinCode();
                    frag.dismiss();
                    if(pinCode.length() == 0) {
                        DialogManager.getInstance().showErrorDialog(wAct2, wAct2.getString(R.string.wrong_pin),wAct2.getString(R.string.error),null,(dialog, which) -> {
                            FragmentActivity act2 = wAct.get();
                            if (act2 == null) return;
                            switchSite(site, act2, completion, pincodeaCallback);
                        });

                        DialogSiteLocked.addPinCodeAttempt(wAct2, site.getId());
                        return;
                    }

                    DialogManager.getInstance().showLoadingDialogSiteSwitch(wAct.get(), null);
                    RGSystem.getInstance().setSite(site);

                    Future<SiteLogin> future = checkPinCode(pinCode, String.valueOf(site.getId()));
                    ICAPI.executeAsync(() -> {
                        try {
                            // Blocks this background thread; handling of the response then moves
                            // to the UI thread.
                            SiteLogin siteStatus = future.get();
                            FragmentActivity inAct = wAct.get();
                            if (inAct == null) return;

                            inAct.runOnUiThread(() -> {
                                FragmentActivity inAct2 = wAct.get();
                                if (inAct2 == null) return;

                                if (siteStatus != null && siteStatus.getStatus() != 200) {
                                    // An error text about the PIN having 1 to 6 digits is also
                                    // treated as a wrong PIN.
                                    if (siteStatus.getErrorText() != null && (siteStatus.getErrorText().toLowerCase().contains("invalid pin code")
                                            || siteStatus.getErrorText().toLowerCase().contains("the pin code is from 1 to 6 digits number"))) {
                                        DialogManager.getInstance().dismissDialogLoading();
                                        DialogManager.getInstance().dismissSiteSwitchDialogLoading();
                                        mHandlerMain.post(() -> {
                                            DialogManager.getInstance().showErrorDialogWithCancel(inAct2
                                                    , inAct2.getString(R.string.invalid_pincode)
                                                    , inAct2.getString(R.string.general_error)
                                                    , inAct2.getString(R.string.try_again), null, (dialog, which) -> {
                                                        // Button 0 retries the switch with a fresh PIN
                                                        // dialog; other buttons go to pincodeaCallback.
                                                        if(which == 0) {
                                                            switchSite(site, act, completion, pincodeaCallback);
                                                        }
                                                        else {
                                                            if (pincodeaCallback != null) {
                                                                mHandlerMain.post(() -> pincodeaCallback.onClick(null, which));
                                                            }
                                                        }
                                                    }
                                            );
                                            // Counted after the error is shown, so a lock notice opens on top of it.
                                            DialogSiteLocked.addPinCodeAttempt(inAct2, site.getId());
                                        });
                                        return;
                                    }
                                }

                                SiteBillingDetails siteBillingDetails =  siteStatus.getSiteBillingDetails();

                                if((siteStatus.getResponseState() != null) && (siteBillingDetails!= null))
                                {
                                    int status = siteStatus.getResponseState().getStatus();
                                    int result = siteStatus.getResponseState().getResult();

                                    // With billing details present, a positive non-200 status and
                                    // result 403 mean a subscription block: the attempt count is
                                    // cleared and the subscription dialog opens instead of the
                                    // site.
                                    if( (status > 0) && (status != 200) && (result == 403)){
                                        DialogManager.getInstance().dismissDialogLoading();
                                        DialogSiteLocked.clearPinCodeAttempts(inAct2, site.getId());
                                        inAct2.runOnUiThread(() -> RiscoPayNavigation.getNavigation().callSubscriptionDialog(siteStatus, inAct2));
                                        return;
                                    }
                                }

                                // Any other error is reported by ICAPI with a listener that
                                // retries the switch, counts a failed attempt and closes the
                                // loading dialog.
                                if(ICAPI.isError(inAct2, siteStatus.getResponseState(), ICAPI.getErrors(siteStatus.getResponseState()), false,(dialog, which) -> {
                                    FragmentActivity act2 = wAct.get();
                                    if (act2 == null) return;
                                    switchSite(site, act2, completion, pincodeaCallback);
                                })) {
                                    DialogManager.getInstance().dismissSiteSwitchDialogLoading();
                                    DialogSiteLocked.addPinCodeAttempt(inAct2, site.getId());
                                    return;
                                }

                                DialogSiteLocked.clearPinCodeAttempts(inAct2, site.getId());
                                // Only a response with no error reaches the real switch with the
                                // PIN.
                                switchSitePinCode(inAct2, pinCode, site.getId(), completion, pincodeaCallback);

                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            DialogManager.getInstance().dismissDialogLoading();
                        }
                    });
                } else if(1 == success){
                    // start monitoring current panel, because cancel has been clicked
                    RGSystem.getInstance().startAutoStatusRefresh();

                    if(pincodeaCallback != null) {
                        pincodeaCallback.onClick(frag, success);
                    } else {
                        frag.dismiss();
                    }
                }
            });

            // Same saved-state guard as in loginSite.
            FragmentManager fm = act.getSupportFragmentManager();
            if (fm.isStateSaved()) return;

            dialogPinCode.show(fm, null);
        } else {
            switchSiteNoPinCode(act, site, completion);
        }
    }

    /**
     * Runs on a background thread once a site session is stored, loading the site's data into
     * RGSystem. If the activity is gone or loading fails it restores both singletons, sets
     * firstAuthenticationSiteCall to true and restarts status refresh when it was running. On
     * success it runs the extra login on this thread, then completion on the UI thread before the
     * dialogs close.
     */
    private static void loadSiteDetailsSyncronized(WeakReference<FragmentActivity> wAct, int siteId, boolean isAutoRefreshRunning, Runnable completion) {
        Activity inAct = wAct.get();
        if (inAct == null) {
            if(isAutoRefreshRunning){
                RGSystem.getInstance().startAutoStatusRefresh();
            }
            ICAPI.firstAuthenticationSiteCall = true;
            RGUser.getInstance().doRestore();
            RGSystem.getInstance().doRestore();
            DialogManager.getInstance().dismissDialog();
            DialogManager.getInstance().dismissSiteSwitchDialogLoading();
            return;
        }

        // The boolean from loadSiteData decides between restoring the backup and running
        // completion.
        boolean result = RGSystem.getInstance().loadSiteData(inAct, siteId, true);
        if (!result) {
            ICAPI.firstAuthenticationSiteCall = true;
            RGUser.getInstance().doRestore();
            RGSystem.getInstance().doRestore();
            // Only an alert dialog is closed here; the site switch loading dialog is closed just
            // after.
            if(DialogManager.getInstance().isAlertDialog()) {
                DialogManager.getInstance().dismissDialogOnUiThread();
            }
            if(isAutoRefreshRunning){
                RGSystem.getInstance().startAutoStatusRefresh();
            }
            DialogManager.getInstance().dismissSiteSwitchDialogLoading();
            return;
        }

        // Runs synchronously, so completion waits for it; the switch variant starts it on its own
        // thread instead.
        RiscoDahuaP2PNvr.getInstance().login();

        if(completion != null) {
            inAct.runOnUiThread(() -> {
                // completion runs first and the dialogs close afterwards, in the same UI task.
                completion.run();
                DialogManager.getInstance().dismissDialog();
                DialogManager.getInstance().dismissSiteSwitchDialogLoading();

            });
        }
    }

    /**
     * Switch counterpart of loadSiteDetailsSyncronized, loading through loadSiteDataOnSwitch. It
     * also closes the general dialog on failure, and on success starts the extra login on a
     * separate NVR_LOGIN thread so completion does not wait for it.
     */
    private static void switchSiteDetailsSyncronized(WeakReference<FragmentActivity> wAct, int siteId, boolean isAutoRefreshRunning, Runnable completion) {
        Activity inAct = wAct.get();
        if (inAct == null) {
            if(isAutoRefreshRunning){
                RGSystem.getInstance().startAutoStatusRefresh();
            }
            ICAPI.firstAuthenticationSiteCall = true;
            RGUser.getInstance().doRestore();
            RGSystem.getInstance().doRestore();
            DialogManager.getInstance().dismissDialog();
            DialogManager.getInstance().dismissSiteSwitchDialogLoading();
            return;
        }

        boolean result = RGSystem.getInstance().loadSiteDataOnSwitch(inAct, siteId, true);
        if (!result) {
            ICAPI.firstAuthenticationSiteCall = true;
            RGUser.getInstance().doRestore();
            RGSystem.getInstance().doRestore();
            if(DialogManager.getInstance().isAlertDialog()) {
                DialogManager.getInstance().dismissDialogOnUiThread();
            }
            if(isAutoRefreshRunning){
                RGSystem.getInstance().startAutoStatusRefresh();
            }
            DialogManager.getInstance().dismissDialog();
            DialogManager.getInstance().dismissSiteSwitchDialogLoading();
            return;
        }

        // Started on its own thread so a slow login does not delay completion.
        new Thread("NVR_LOGIN"){
            @Override
            public void run() {
                RiscoDahuaP2PNvr.getInstance().login();
            }
        }.start();


        if(completion != null) {
            inAct.runOnUiThread(() -> {
                completion.run();
                DialogManager.getInstance().dismissDialog();
                DialogManager.getInstance().dismissSiteSwitchDialogLoading();

            });
        }
    }

    /**
     * Overload for the same-site path, with status refresh treated as not running.
     */
    private static void loadSiteData(WeakReference<FragmentActivity> wAct, int siteId, Runnable completion) {
        loadSiteData(wAct, siteId, false, completion);
    }

    /**
     * Background reload of site data for a site whose session already exists. On failure it
     * restores the backup the caller took and closes dialogs; unlike the Syncronized helpers it
     * leaves firstAuthenticationSiteCall alone. On success completion runs on the UI thread and
     * then the dialog closes.
     */
    private static void loadSiteData(WeakReference<FragmentActivity> wAct, int siteId, boolean isAutoRefreshRunning, Runnable completion) {
        ICAPI.execute(() -> {
            Activity inAct = wAct.get();
            if (inAct == null) {
                if(isAutoRefreshRunning){
                    RGSystem.getInstance().startAutoStatusRefresh();
                }
                DialogManager.getInstance().dismissDialog();
                return;
            }

            boolean result = RGSystem.getInstance().loadSiteData(inAct, siteId, true);
            if (!result) {
                RGUser.getInstance().doRestore();
                RGSystem.getInstance().doRestore();
                if(DialogManager.getInstance().isAlertDialog()) {
                    DialogManager.getInstance().dismissDialogOnUiThread();
                }
                if(isAutoRefreshRunning){
                    RGSystem.getInstance().startAutoStatusRefresh();
                }
                DialogManager.getInstance().dismissDialog();
                return;
            }
            if(completion != null) {
                inAct.runOnUiThread(() -> {
                    completion.run();
                    DialogManager.getInstance().dismissDialog();

                });
            }
        });
    }

    /**
     * Chooses where back goes by the host activity. An OnFragmentInteractionListener host returns
     * to the multi panel view, or logs out to the login screen when there is no current site. The
     * launch activity asks to confirm a logout, and any other activity asks to confirm when no
     * site is current, or else pops back normally.
     */
    private void onBackPressed() {

        FragmentActivity activity = getActivity();
        if(activity == null) return;

        @SuppressLint("WrongConstant")
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
        }
        if(activity instanceof OnFragmentInteractionListener) {
            // Both the fragment's mSite and RGSystem's site must be present for the user to stay
            // logged in.
            if (mSite == null || RGSystem.getInstance().getSite() == null) {
                removeSite(activity);
                return;
            }
            ((OnFragmentInteractionListener)activity).onFragmentInteraction("multi_panel_interaction");
        } else if ((activity instanceof AppLaunchActivity)) {
            showLogOutDialog(() -> logoutFlow(activity, this));
        } else {
            if (mSite == null || RGSystem.getInstance().getSite() == null) {
                showLogOutDialog(() -> removeSiteBack(activity));
                return;
            }
            activity.onBackPressed();
        }
    }

    /**
     * Full logout that stays in the same activity and then lets it pop back.
     */
    private void removeSiteBack(FragmentActivity act) {
        RGSystem.getInstance().logout();
        RGUser.getInstance().logout();
        RGUser.getInstance().removePassword();
        act.onBackPressed();
    }

    /**
     * Removes nothing itself; it posts this fragment's onBackPressed to the UI thread, which
     * decides what happens next.
     */
    private void removeSiteStrong(SitesFragment wThis, FragmentActivity act) {
        if (act != null) {
            act.runOnUiThread(() -> {
                wThis.onBackPressed();
            });
        }
    }

    /**
     * Full logout: clears both singletons and the stored password, starts the login activity in a
     * new task, and finishes the current activity on its UI thread.
     */
    private void removeSite(FragmentActivity act) {
        RGSystem.getInstance().logout();
        RGUser.getInstance().logout();
        RGUser.getInstance().removePassword();
        Intent intent = new Intent(RiscoApplication.getCurrentInstance(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RiscoApplication.getCurrentInstance().startActivity(intent);
        if (act != null) {
            act.runOnUiThread(() -> act.finish());
        }
    }

    /**
     * Fetches the account's site list on ICAPI's executor. It authenticates with the stored user
     * name and password, asks for all sites and stores them in RGSystem, then closes the loading
     * dialog and runs completion on the UI thread. If authentication fails the stored list is left
     * as it was, but completion still runs.
     */
    private static void loadSites(FragmentActivity fragmentActivity, Runnable completion) {

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(fragmentActivity);

        ICAPI.execute(() -> {
            FragmentActivity inAct = weakActivity.get();
            if (inAct == null) {
                DialogManager.getInstance().dismissDialogLoading();
                return;
            }
            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();
            ICAPI icapi = new ICAPI();

            if (icapi.authenticateApi(inAct, rgUser.getUserName(), rgUser.getPassword())) {

                String elasURL = rgSystem.getElasURL();
                String authorization_token_type = rgUser.getAuthorizationTokenType(rgUser.getUserName());
                String access_token = rgUser.getAuthorizationToken(rgUser.getUserName());

                SiteGetAll siteGetAll = icapi.siteGetAll(elasURL, authorization_token_type, access_token);
                ArrayList<Site> list = siteGetAll.getSites();

                try {
                    int status = siteGetAll.getResponseState().getStatus();
                    int result = siteGetAll.getResponseState().getResult();
                    // A status or result of -1 leaves the stored list as it was.
                    if (status != -1 && result != -1) {
                        if (RGSystem.getInstance().getArraySites() == null) {
                            rgSystem.setArraySites(list);
                        } else {
                            // A shorter new list never replaces a longer stored one. Example: 8
                            // stored and 7 returned keeps the 8; 8 stored and 9 returned takes the
                            // 9.
                            if (RGSystem.getInstance().getArraySites().size() <= list.size()) {
                                rgSystem.setArraySites(list);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A missing response state throws here, and the stored list is left unchanged.
                    e.printStackTrace();
                }
            }

            DialogManager.getInstance().dismissDialogLoading();

            if (completion != null) {
                // The completion is dropped when ICAPI says the activity cannot take responses;
                // the loading dialog is already closed above.
                if (!ICAPI.canReturnResponseToActivity()) return;
                inAct.runOnUiThread(completion);
            }
        });
    }

    /**
     * Offers to bring locally stored panels into the account. With local panels and a verified
     * email it shows the missing sites dialog, whose callback refreshes the list and calls this
     * method again; with no local panels it shows the retrieve site dialog. With local panels but
     * no verified email, nothing is shown.
     */
    private void retrieveSites(){
        FragmentActivity ac = getActivity();
        if(ac == null || ac.isFinishing() || !ICAPI.canReturnResponseToFragment(this) || !ICAPI.canReturnResponseToActivity()) return;
        MultiPanelManager mpm = new MultiPanelManager(getActivity());
        ArrayList<ControlPanel> controlPanelList = mpm.getAllPanels();
        if (controlPanelList != null && !controlPanelList.isEmpty()) {
            UserInfo userInfo = RGSystem.getInstance().getUserInfo();
            if (userInfo != null && userInfo.isEmailVerified()) {
                DialogMissingSites dialogMissingSites = new DialogMissingSites(getActivity());
                dialogMissingSites.setControlPanels(controlPanelList);
                final WeakReference<SitesFragment> weakFragment = new WeakReference<>(this);
                dialogMissingSites.setDialogFragmentCallback((mDialog, success) -> {
                    SitesFragment wFrag = weakFragment.get();
                    if (wFrag == null) return;

                    wFrag.updateList();
                    wFrag.retrieveSites();
                });
                if(!ICAPI.canReturnResponseToFragment(weakFragment.get()) || !ICAPI.canReturnResponseToActivity()) return;
                dialogMissingSites.show(getActivity().getSupportFragmentManager(), null);
            }
        } else {
            DialogRetrieveSite dialogRetrieveSite = new DialogRetrieveSite(getActivity());
            if(ICAPI.canReturnResponseToFragment(this) && ICAPI.canReturnResponseToActivity())
                dialogRetrieveSite.show(getActivity().getSupportFragmentManager(), null);
        }
    }

    /**
     * Performs the site login with a PIN on ICAPI's executor. It pauses status refresh, restarts
     * the executor, authenticates the account and then the site, and after backing up both
     * singletons stores the new site id, PIN and session before loading site data. A null site
     * response counts a failed PIN attempt and ends the login.
     */
    public static void loginSitePinCode(FragmentActivity act, String key, int listSite, Runnable completion, DialogFragmentCallback pincodeaCallback) {

        enableNetworkMonitoring();
        boolean isAutoRefreshRunning = RGSystem.getInstance().isAutoRefreshRunning();

        if(isAutoRefreshRunning){
            RGSystem.getInstance().stopAutoStatusRefresh();
        }

        DialogManager.getInstance().showLoadingDialogSiteSwitch(act, null);

        // Called in this order so the login below is queued on a freshly restarted executor.
        ICAPI.executeShutdownNow();
        ICAPI.executeRestart();


        final WeakReference<FragmentActivity> wAct = new WeakReference<>(act);

        ICAPI.execute(() -> {
            FragmentActivity inAct = wAct.get();
            if (inAct == null) {
                DialogManager.getInstance().dismissSiteSwitchDialogLoading();
                if(isAutoRefreshRunning){
                    RGSystem.getInstance().startAutoStatusRefresh();
                }
                return;
            }

            ICAPI icapi = new ICAPI();
            if (icapi.authenticateApi(inAct, RGUser.getInstance().getUserName(), RGUser.getInstance().getPassword())) {
                // Whether pincodeaCallback is MainScreen's switch site callback decides if
                // invalid-code clicks reach it with their button index or as a plain cancel of 1.
                boolean isLegacyPinGiven = pincodeaCallback instanceof MainScreen.SwitchSitePinDialogCallback;
                DialogInterfaceImpl onCancelListener = new DialogInterfaceImpl(pincodeaCallback, isLegacyPinGiven);
                SiteLogin siteStatus = icapi.authenticateSite(act, RGUser.getInstance().getUserName(), String.valueOf(listSite), key, onCancelListener);

                // A null response ends here; status refresh restarts only if it was running on
                // entry.
                if(siteStatus == null) {
                    DialogManager.getInstance().dismissSiteSwitchDialogLoading();
                    if(isAutoRefreshRunning){
                        RGSystem.getInstance().startAutoStatusRefresh();
                    }

                    DialogSiteLocked.addPinCodeAttempt(inAct, listSite);
                    return;
                }

                /**
                 * Pin Code Authentication is successful.
                 * To make sure, the data stored in the shared preference only considering the Pin Authentication attempts
                 *
                 */
                DialogSiteLocked.clearPinCodeAttempts(inAct, listSite);

                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();

                if (inAct instanceof MainScreen) {
                    if((rgUser.getPlainRegistrationId() != null) && (rgUser.getICAPISiteId(rgUser.getUserName()) != null))
                    {

                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(inAct);
                        String selectedSoundUri = SP.getString("prefnotificationsoundfile", null);
                        String notificationCallBackUrl = rgUser.getPushType();
                        if (notificationCallBackUrl == null)
                            notificationCallBackUrl = RGUser.PushType.GCM.value;
                        boolean isDWAP = notificationCallBackUrl.equalsIgnoreCase(RGUser.PushType.GCM.value);

                    }
                }

                // The backup comes before logoutSite so loadSiteDetailsSyncronized can restore the
                // previous site if the new one fails to load.
                rgSystem.doBackup();
                rgUser.doBackup();

                rgSystem.logoutSite();
                rgUser.logoutSite();

                // getSites and the same-site tests later read this stored id to find the current
                // site.
                rgUser.setICAPISiteId(String.valueOf(listSite), RGUser.getInstance().getUserName());
                rgSystem.setPinCode(key);
                rgSystem.resetPINCodeEnterTime();
                // Stored per user name; logoutFlow reads this session id to decide whether a site
                // session exists.
                rgUser.setICAPISessionId(siteStatus.getSessionId(), RGUser.getInstance().getUserName());
                rgUser.setICAPISessionIdExpiresAt(siteStatus.getExpiresAt(), RGUser.getInstance().getUserName());
                loadSiteDetailsSyncronized(wAct, listSite, isAutoRefreshRunning, completion);
                // Status refresh restarts after the load helper returns, whether loading succeeded
                // or not.
                RGSystem.getInstance().startAutoStatusRefresh();
            } else {
                DialogManager.getInstance().dismissSiteSwitchDialogLoading();
                if(isAutoRefreshRunning){
                    RGSystem.getInstance().startAutoStatusRefresh();
                }
            }

        });
    }

    /**
     * Switch counterpart of loginSitePinCode. It also calls the application's stopAlarm, runs on
     * the async executor, calls authenticateSite without authenticateApi first, and clears
     * RGSystem's cache with the site session. completion is wrapped so the PIN entry time is
     * updated and the non-optimal state reset before it runs.
     */
    public static void switchSitePinCode(FragmentActivity act, String key, int listSite, Runnable completion, DialogFragmentCallback pincodeaCallback) {

        enableNetworkMonitoring();
        boolean isAutoRefreshRunning = RGSystem.getInstance().isAutoRefreshRunning();

        if(isAutoRefreshRunning){
            RGSystem.getInstance().stopAutoStatusRefresh();
        }

        DialogManager.getInstance().showLoadingDialogSiteSwitch(act, null);
        ICAPI.executeShutdownNow();
        ICAPI.executeRestart();

        RiscoApplication.getCurrentInstance().stopAlarm();

        final WeakReference<FragmentActivity> wAct = new WeakReference<>(act);
        ICAPI.executeAsync(() -> {
            FragmentActivity inAct = wAct.get();
            if (inAct == null) {
                DialogManager.getInstance().dismissSiteSwitchDialogLoading();
                if(isAutoRefreshRunning){
                    RGSystem.getInstance().startAutoStatusRefresh();
                }
                return;
            }

            ICAPI icapi = new ICAPI();
            boolean isLegacyPinGiven = pincodeaCallback instanceof MainScreen.SwitchSitePinDialogCallback;
            DialogInterfaceImpl onCancelListener = new DialogInterfaceImpl(pincodeaCallback, isLegacyPinGiven);
            SiteLogin siteStatus = icapi.authenticateSite(act, RGUser.getInstance().getUserName(), String.valueOf(listSite), key, onCancelListener);


            if(siteStatus == null) {
                DialogManager.getInstance().dismissSiteSwitchDialogLoading();
                if(isAutoRefreshRunning){
                    RGSystem.getInstance().startAutoStatusRefresh();
                }
                DialogSiteLocked.addPinCodeAttempt(inAct, listSite);
                return;
            }

            /**
             * Pin Code Authentication is successful.
             * To make sure, the data stored in the shared preference only considering the Pin Authentication attempts
             *
             */
            DialogSiteLocked.clearPinCodeAttempts(inAct, listSite);

            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();

            rgSystem.doBackup();
            rgUser.doBackup();

            rgSystem.logoutSite();
            // The switch path clears RGSystem's cache; the login path does not.
            rgSystem.clearCache();
            rgUser.logoutSite();

            rgUser.setICAPISiteId(String.valueOf(listSite), RGUser.getInstance().getUserName());
            rgSystem.setPinCode(key);
            rgSystem.resetPINCodeEnterTime();
            rgUser.setICAPISessionId(siteStatus.getSessionId(), RGUser.getInstance().getUserName());
            rgUser.setICAPISessionIdExpiresAt(siteStatus.getExpiresAt(), RGUser.getInstance().getUserName());
            // The wrapper runs on the UI thread only after a successful load, and updates the PIN
            // entry time even when the caller passed no completion.
            switchSiteDetailsSyncronized(wAct, listSite, isAutoRefreshRunning, () -> {
                RGSystem.getInstance().updatePINCodeEnterTime();
                if (completion != null) {
                    RiscoPayNavigation.getNavigation().resetNonOptimal();
                    completion.run();
                }
            });
            RGSystem.getInstance().startAutoStatusRefresh();

        });
    }

    /**
     * Logs into a site that needs no PIN. RGSystem's site is set first, and an expired or
     * owner-has-to-pay subscription runs completion at once with no site session. Otherwise it
     * shows a loading dialog, stops status refresh, restarts ICAPI's executor, and in the
     * background authenticates the account and the site and stores the new session before loading
     * data.
     */
    private static void loginSiteNoPinCode(FragmentActivity activity, Site site, Runnable completion) {

        int siteId = site.getId();
        RGSystem.getInstance().setSite(site);

        if(site.getSiteBillingDetails() != null) {
            int isSubscribed = site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();

            // For these two states completion runs on the UI thread without any site session being
            // created.
            if(isSubscribed == SubscriptionState.Expired.getKey() ||
                    isSubscribed == SubscriptionState.OwnerHasToPay.getKey()) {
                DialogManager.getInstance().dismissDialogLoading();

                activity.runOnUiThread(() -> completion.run());
                return;
            }

        }

        enableNetworkMonitoring();

        DialogManager.getInstance().showLoadingDialog(activity, null);

        RGSystem.getInstance().getSystemRefreshManager().stopAutoStatusRefresh();

        ICAPI.executeShutdownNow();
        ICAPI.executeRestart();

        final WeakReference<FragmentActivity> wAct = new WeakReference<>(activity);

        ICAPI.execute(() -> {
            FragmentActivity inAct = wAct.get();
            if (inAct == null) {
                return;
            }

            ICAPI icapi = new ICAPI();
            RGUser rgUser = RGUser.getInstance();

            if (icapi.authenticateApi(inAct, rgUser.getUserName(), rgUser.getPassword())) {

                // The PIN and the listener are null because this site needs no PIN and no retry
                // dialog is wired here.
                SiteLogin siteLogin = icapi.authenticateSite(inAct, rgUser.getUserName(), String.valueOf(siteId), null, null);

                if (siteLogin != null) {

                    RGSystem rgSystem = RGSystem.getInstance();

                    rgSystem.doBackup();
                    rgUser.doBackup();

                    rgSystem.logoutSite();
                    rgUser.logoutSite();

                    rgUser.setICAPISiteId(String.valueOf(siteId), RGUser.getInstance().getUserName());
                    rgUser.setICAPISessionId(siteLogin.getSessionId(), RGUser.getInstance().getUserName());
                    rgUser.setICAPISessionIdExpiresAt(siteLogin.getExpiresAt(), RGUser.getInstance().getUserName());

                    // Passed false because status refresh was already stopped above.
                    loadSiteDetailsSyncronized(wAct, siteId, false, completion);
                } else {
                    DialogManager.getInstance().dismissDialogLoading();
                    DialogManager.getInstance().dismissSiteSwitchDialogLoading();
                }
            }

        });
    }

    /**
     * Switch counterpart of loginSiteNoPinCode. It resets the non-optimal state whenever billing
     * details exist, sends expired or owner-has-to-pay sites straight to the subscription
     * navigation's openMainScreen, and on either authentication failure closes the loading dialog
     * and restarts status refresh.
     */
    private static void switchSiteNoPinCode(FragmentActivity activity, Site site, Runnable completion) {

        int siteId = site.getId();
        RGSystem.getInstance().setSite(site);

        if(site.getSiteBillingDetails() != null) {
            int isSubscribed = site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();

            // Reset for each site that has billing details, before its state is checked.
            RiscoPayNavigation.getNavigation().resetNonOptimal();
            if(isSubscribed == SubscriptionState.Expired.getKey() ||
                    isSubscribed == SubscriptionState.OwnerHasToPay.getKey()) {
                DialogManager.getInstance().dismissDialogLoading();

                activity.runOnUiThread(() -> {
                    DialogManager.getInstance().dismissDialogLoading();
                    RiscoPayNavigation.getNavigation().openMainScreen(activity);
                });
                return;
            }

        }

        enableNetworkMonitoring();

        DialogManager.getInstance().showLoadingDialog(activity, null);

        RGSystem.getInstance().getSystemRefreshManager().stopAutoStatusRefresh();

        ICAPI.executeShutdownNow();
        ICAPI.executeRestart();

        final WeakReference<FragmentActivity> wAct = new WeakReference<>(activity);

        ICAPI.execute(() -> {
            FragmentActivity inAct = wAct.get();
            if (inAct == null) {
                return;
            }

            ICAPI icapi = new ICAPI();
            RGUser rgUser = RGUser.getInstance();

            if (icapi.authenticateApi(inAct, rgUser.getUserName(), rgUser.getPassword())) {

                SiteLogin siteLogin = icapi.authenticateSite(inAct, rgUser.getUserName(), String.valueOf(siteId), null, null);


                if (siteLogin != null) {
                    RGSystem rgSystem = RGSystem.getInstance();

                    if (inAct instanceof MainScreen) {
                        if ((rgUser.getPlainRegistrationId() != null) && (rgUser.getICAPISiteId(rgUser.getUserName()) != null)) {

                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(inAct);
                            String selectedSoundUri = SP.getString("prefnotificationsoundfile", null);
                            String notificationCallBackUrl = rgUser.getPushType();
                            if (notificationCallBackUrl == null)
                                notificationCallBackUrl = RGUser.PushType.GCM.value;
                            boolean isDWAP = notificationCallBackUrl.equalsIgnoreCase(RGUser.PushType.GCM.value);

                        }
                    }
                    // Backup before logoutSite, as in the PIN path, so a failed load can restore
                    // the old site.
                    rgSystem.doBackup();
                    rgUser.doBackup();

                    rgSystem.logoutSite();
                    rgUser.logoutSite();

                    rgUser.setICAPISiteId(String.valueOf(siteId), RGUser.getInstance().getUserName());
                    rgUser.setICAPISessionId(siteLogin.getSessionId(), RGUser.getInstance().getUserName());
                    rgUser.setICAPISessionIdExpiresAt(siteLogin.getExpiresAt(), RGUser.getInstance().getUserName());

                    // When authentication fails, the loading dialog is dismissed and the status
                    // refresh restarted below.
                    switchSiteDetailsSyncronized(wAct, siteId, false, completion);
                } else {
                    // Without a site session, the status refresh stopped above is restarted and
                    // the loading dialog closed.
                    DialogManager.getInstance().dismissDialogLoading();
                    RGSystem.getInstance().startAutoStatusRefresh();
                }
            } else {
                DialogManager.getInstance().dismissDialogLoading();
                RGSystem.getInstance().startAutoStatusRefresh();
            }

        });
    }

    /**
     * The list shows whatever the adapter holds. An adapter that already exists is given the new
     * list and attached again.
     */
    public void updateList() {
        // Hidden first and shown again only when the rebuilt list has sites.
        mTextViewAllSites.setVisibility(View.GONE);
        // Rebuilding the list also refreshes mSite.
        ArrayList<Site> sites = getSites();
        if (sites.size() > 0) {
            mTextViewAllSites.setVisibility(View.VISIBLE);
        }

        if (mSitesAdapter == null) {
            mSitesAdapter = new SitesAdapter(getActivity(), sites, mLayoutContainerId, true);
        } else {
            mSitesAdapter.setSites(sites);
        }
        mListView.setAdapter(mSitesAdapter);
    }

    /**
     * Reloads the site list from the server behind a loading dialog and pushes it into the
     * adapter. Unlike onSitesLoaded it ignores search text, leaves the search bar and current site
     * row alone, and does not call listItemClick.
     */
    public void refreshSites() {

        final FragmentActivity act = getActivity();
        DialogManager.getInstance().showLoadingDialog(act, getString(R.string.loading));
        final WeakReference<SitesFragment> weakFragment = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(act);
        if(!ICAPI.canReturnResponseToFragment(weakFragment.get()) || !ICAPI.canReturnResponseToActivity()) return;
        loadSites(act,() -> {
            SitesFragment wFrag = weakFragment.get();
            if (wFrag == null) return;

            FragmentActivity wAct = weakActivity.get();
            if (wAct == null) return;

            // getSites runs on the UI thread after loadSites stored the fresh array, so the list
            // and mSite reflect it.
            ArrayList<Site> sites = getSites();

            if(!ICAPI.canReturnResponseToFragment(weakFragment.get()) || !ICAPI.canReturnResponseToActivity()) return;

            if (wFrag.mSitesAdapter != null) {
                wFrag.mSitesAdapter.setSites(sites);
                wFrag.mSitesAdapter.notifyDataSetChanged();
            } else {
                wFrag.mSitesAdapter = new SitesAdapter(wAct, sites, wFrag.mLayoutContainerId, true);
                wFrag.mListView.setAdapter(wFrag.mSitesAdapter);
            }

            if (sites.size() > 0) {
                mTextViewAllSites.setVisibility(View.VISIBLE);
            }

            DialogManager.getInstance().dismissDialog();

        });
    }

    /**
     * Builds the list shown under all sites: a copy of RGSystem's array without the current site,
     * sorted by name. It updates mSite as it goes, and returns an empty list when RGSystem holds
     * none.
     */
    private ArrayList<Site> getSites() {
        String siteId = null;
        RGUser rgUser = RGUser.getInstance();
        if (rgUser != null) {
            siteId = rgUser.getICAPISiteId(rgUser.getUserName());
        }
        ArrayList<Site> sites = RGSystem.getInstance().getArraySites();
        ArrayList<Site> arrayList;

        if (sites != null) {
            // Copied so removing the current site leaves RGSystem's array untouched.
            arrayList = new ArrayList<>(sites);
        } else {
            arrayList = new ArrayList<>();
        }

        // The current site is taken out of the list and kept in mSite
        if (siteId != null) {
            for (int i=0; i < arrayList.size(); i++) {
                Site s = arrayList.get(i);
                // Ids are compared as text, ignoring case, so the stored id must be the decimal
                // form of the site's id.
                if (String.valueOf(s.getId()).equalsIgnoreCase(siteId)) {
                    mSite = arrayList.remove(i);
                    break;
                }
            }
        } else {
            mSite = null;
        }

        // compareTo is case-sensitive, so capitalised names sort first. Example: Zeta comes before
        // alpha.
        Collections.sort(arrayList, (siteOne, siteTwo) -> siteOne.getName().compareTo(siteTwo.getName()));
        return  arrayList;
    }

    /**
     * Filters by a lower-cased substring on the single search thread. A new call sets
     * mCancelSearch so a filter still looping stops without posting, and results are posted to the
     * main thread and shown only while the full list is non-empty. Empty text restores the full
     * list and hides the clear button.
     */
    private void sitesFilter(final String text) {
        if (getSites().size() > 0) {
            mTextViewAllSites.setVisibility(View.VISIBLE);
        } else {
            mTextViewAllSites.setVisibility(View.GONE);
        }
        // Set before queuing, so an earlier filter still in its loop abandons its results.
        mCancelSearch = true;
        mExecutorServiceSearch.execute(() -> {
            if (TextUtils.isEmpty(text)) {
                mHandlerMain.post(() -> {
                    if (getSites().size() > 0) {
                        mSitesAdapter.setSites(getSites());
                        mSitesAdapter.notifyDataSetChanged();
                        mImageButtonSearchClear.setVisibility(View.GONE);
                    }
                });
                return;
            }

            ArrayList<Site> arSites = new ArrayList<>();
            ArrayList<Site> sites = getSites();
            int size = sites.size();
            // Reset only after the list is read, so a call arriving during the loop below can
            // still cancel this one.
            mCancelSearch = false;
            for (int i=0; i < size; i++) {
                if (mCancelSearch) return;
                Site site = sites.get(i);
                // Example: text ho keeps Home and Shop, since both names contain ho once
                // lower-cased.
                if (site.getName().toLowerCase().contains(text)) {
                    arSites.add(site);
                }
            }
            if (mCancelSearch) return;

            mHandlerMain.post(() -> {
                // getSites runs again on the main thread, which also refreshes mSite.
                if (getSites().size() > 0) {
                    mSitesAdapter.setSites(arSites);
                    mSitesAdapter.notifyDataSetChanged();
                    mImageButtonSearchClear.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /**
     * Logs into the site named by a pending notification without asking. An empty or unknown id
     * does nothing; otherwise all dialogs are dismissed and doSiteLogin runs with continueLaunch
     * true.
     */
    private void handleSilentIncomingNotification(String siteId) {

        enableNetworkMonitoring();
        Log.d("RiscoMessagingService", "SitesFragment Init => isPendingToLogin handleSilentIncomingNotification = " + siteId);
        RGSystem sys = RGSystem.getInstance();

        if (siteId != null && siteId.length() > 0) {
            Site site = sys.getSite(siteId);

            Log.d("RiscoMessagingService", "SitesFragment Init => isPendingToLogin handleSilentIncomingNotification  system.getSite(siteId) = " + site);

            if (site != null) {
                final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
                FragmentActivity act = weakActivity.get();
                MainScreen.dismissAllDialogs(act.getSupportFragmentManager());
                doSiteLogin(site, weakActivity,true);
            }
        }
    }

    /**
     * Turns a pending multi panel message from RGSystem into a prompt naming the site. A non-zero
     * pending priority gives a titled dialog with a yes button, and 0 gives a plain message.
     * Confirming logs into that site, and either button calls restore on the messaging service.
     */
    private void handleIncomingNotification() {
        enableNetworkMonitoring();
        RGSystem sys = RGSystem.getInstance();

        String msg = sys.getPendingMessage();
        sys.getPendingPanel();
        String siteId = sys.getPendingSiteId();
        int priority = sys.getPendingEventPriority();

        // Inverted here: a pending priority of 0 becomes 1 and any other value becomes 0, and 0
        // selects the titled dialog below.
        if (priority == 0)
            priority = 1;
        else
            priority = 0;

        if (msg != null && msg.length() > 0 && siteId != null && siteId.length() > 0) {
            final Site site = sys.getSite(siteId);

            getString(R.string.alarm).toLowerCase();
            if (site != null) {
                msg = getString(R.string.multi_panel_message_new, msg, site.getName());

                // The previous prompt is closed so only the newest notification is on screen.
                if (mAlertDialogNotification != null) {
                    mAlertDialogNotification.dismiss();
                }

                if (priority == 0) {
                    String yes = getString(R.string.yes);
                    String title = getString(R.string.multi_panel_title, site.getName());
                    mAlertDialogNotification = new RiscoAlertDialog(getActivity(), title, msg, yes, true);
                } else {
                    mAlertDialogNotification = new RiscoAlertDialog(getActivity(), msg);
                }

                final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

                mAlertDialogNotification.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
                    @Override
                    public void onPositiveButtonPressed() {
                        RiscoMessagingService.restore();

                        FragmentActivity act = weakActivity.get();
                        // With the activity gone or finishing, the prompt is not even dismissed.
                        if (act == null || act.isFinishing()) return;

                        mAlertDialogNotification.dismiss();
                        MainScreen.dismissAllDialogs(act.getSupportFragmentManager());
                        doSiteLogin(site, weakActivity);
                    }

                    @Override
                    public void onNegativeButtonPressed() {
                        RiscoMessagingService.restore();
                    }
                });
                mAlertDialogNotification.show();
            }
        }
    }

    private void doSiteLogin(Site site, WeakReference<FragmentActivity> weakActivity) {
        doSiteLogin(site, weakActivity, false);
    }
    /**
     * Starts a login for a notification's site. It sets firstAuthenticationSiteCall to true, opens
     * the main screen on success, and passes a SwitchSitePinDialogCallback so a wrong PIN offers a
     * retry.
     */
    private void doSiteLogin(Site site, WeakReference<FragmentActivity> weakActivity, boolean continueLaunch) {
        FragmentActivity act = weakActivity.get();
        if (act == null || act.isFinishing()) return;

        ICAPI.firstAuthenticationSiteCall = true;
        loginSite(site, act, continueLaunch, () -> {
            FragmentActivity inAct = weakActivity.get();
            if (inAct == null) return;
            openMainScreen(inAct);
        }, new SwitchSitePinDialogCallback(site, weakActivity));
    }


    /**
     * Acts only while no site is current, so a logged-in user is not prompted from this screen.
     */
    private BroadcastReceiver notificationMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            RGSystem rgSystem = RGSystem.getInstance();
            if (rgSystem != null && mSite == null) {
                handleIncomingNotification();
            }
        }
    };

    /**
     * Shared network listener. A drop sets both ICAPI first-authentication flags to true and
     * records the state; coming back up only records it.
     */
    private static class SitesFragmentNetworkMomitorListener implements RiscoApplication.NetworkMomitorListener {
        private static volatile boolean isNewtworkIsUp = true;

        @Override
        public void didNetworkDown() {
            ICAPI.firstAuthenticationCall = true;
            ICAPI.firstAuthenticationSiteCall = true;
            isNewtworkIsUp = false;
        }

        @Override
        public void didNetworkUp() {
            isNewtworkIsUp = true;
        }
    }

    /**
     * A Runnable whose run forwards to loginSuccessful, so it can be passed wherever a login
     * completion is expected.
     */
    public interface ILoginSiteSuccessCallback extends Runnable {
        void loginSuccessful();

        @Override
        default void run() {
            loginSuccessful();
        }
    }

    /**
     * A DialogFragmentCallback whose onClick forwards both arguments to loginFailed, for use as a
     * PIN failure callback.
     */
    public interface ILoginSiteFailureCallback extends DialogFragmentCallback {
        void loginFailed(DialogFragment dialogFragment, int which);

        @Override
        default void onClick(DialogFragment dialogFragment, int which) {
            loginFailed(dialogFragment, which);
        }
    }

    /**
     * PIN callback for notification logins. Only code 2 acts: it shows an invalid PIN error whose
     * button 0 runs doSiteLogin again for the same site, and every other code, including cancel,
     * is ignored. It is an inner class because it reads strings through the fragment.
     */
    public class SwitchSitePinDialogCallback implements DialogFragmentCallback {

        private Site site;
        private WeakReference<FragmentActivity> weakActivity;

        SwitchSitePinDialogCallback(Site site, WeakReference<FragmentActivity> weakActivity) {
            this.site = site;
            this.weakActivity = weakActivity;
        }

        @Override
        public void onClick(DialogFragment dialogFragment, int success) {
            if (success == 2) {
                FragmentActivity act = weakActivity.get();
                if (act == null || act.isFinishing()) return;

                if (success == 2) {
                    DialogManager.getInstance().showErrorDialogWithCancel(act,
                            SitesFragment.this.getString(R.string.invalid_pincode),
                            SitesFragment.this.getString(R.string.general_error),
                            SitesFragment.this.getString(R.string.try_again), null, (dialog, which) -> {
                                if(which == 0) {
                                    SitesFragment.this.doSiteLogin(site, weakActivity);
                                }
                            });
                }
            }
        }
    }

    /**
     * Adapts a platform dialog click from authenticateSite to a DialogFragmentCallback with a null
     * fragment. With forwardInvalidCodeEvent the button index passes through; without it every
     * click is reported as 1. Example: button 2 with forwarding calls onClick(null, 2), without it
     * onClick(null, 1). A null callback ignores clicks.
     */
    public static class DialogInterfaceImpl implements DialogInterface.OnClickListener {
        private boolean forwardInvalidCodeEvent;
        private DialogFragmentCallback aPinCodeCallback;
        DialogInterfaceImpl(DialogFragmentCallback aPinCodeCallback, boolean forwardInvalidCodeEvent) {
            this.forwardInvalidCodeEvent = forwardInvalidCodeEvent;
            this.aPinCodeCallback = aPinCodeCallback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(aPinCodeCallback != null) {
                if(forwardInvalidCodeEvent) {
                    aPinCodeCallback.onClick(null, which);
                }
                else {
                    aPinCodeCallback.onClick(null, 1);
                }
            }

        }

        public boolean isRetryEnabled() {
            return forwardInvalidCodeEvent;
        }
    }

    /**
     * Starts a PIN check for a site on ICAPI's async executor and returns its Future at once. The
     * task authenticates the account first; if that fails it returns a new SiteLogin with result
     * -1 instead of calling siteLogin, so get does not return null in that case.
     */
    private static Future<SiteLogin> checkPinCode(String pinCode, String sate_id) {
        FutureTask<SiteLogin> future = new FutureTask<>(() -> {
            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();
            ICAPI icapi = new ICAPI();
            if (!icapi.authenticateApi(null, rgUser.getUserName(
            ), rgUser.getPassword())) {
                SiteLogin siteLogin = new SiteLogin();
                siteLogin.setResult(-1);
                return siteLogin;
            } else {

                return icapi.siteLogin(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()), sate_id, pinCode, rgUser.getLanguageCode(),0);

            }
        });

        // Scheduled before returning, so callers only wait on the result.
        ICAPI.executeAsync(future);

        return future;
    }

}
