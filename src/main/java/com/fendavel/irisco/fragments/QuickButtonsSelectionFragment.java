/*
 * Shows every action that can be pinned as a quick button for one camera id as a searchable,
 * expandable list, and sends the chosen set to the server. getQuickButtonsAll builds a tree of
 * header rows and selectable rows from the system's partitions, utility outputs and
 * home-automation devices and rules, pre-checks rows that match buttons already stored for the
 * camera, and fills mMapQuickButtonItems with the current selection. Row clicks add or remove
 * QuickButtonItem objects in that map, keyed by hashCode. Typing in the search field filters the
 * tree on a single-thread executor and posts the result to the main thread. Save checks the
 * nine-button limit, writes the selection into the user's per-camera map, authenticates and
 * uploads it, and puts the previous list back if authentication fails or the screen is gone.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.QuickButtonsSelectionListAdapter;
import com.fendavel.irisco.adapters.StickyHeadersQuickButtonsSelectionList;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.model.UtilityOutput;
import com.fendavel.irisco.cloud.response.AppSettingsSet;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.managers.PanicManager;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.model.QuickButtonItemV2;
import com.fendavel.irisco.model.QuickButtonListItem;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.HAManagerV2;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera id must be set before onCreateView, through the constructor, setCameraid or the saved
 * state, because the tree and the save both look up buttons by it.
 */
public class QuickButtonsSelectionFragment extends Fragment {

    private static final String TAG = QuickButtonsSelectionFragment.class.getSimpleName();

    /**
     * The full, unfiltered tree built once in onCreateView; searches only filter copies of its
     * top-level items, and an empty search shows this list again.
     */
    private ArrayList<QuickButtonListItem> mArrayQuickButtonsAll;
    /**
     * The live selection that Save sends, keyed by each QuickButtonItem's hashCode, so adding and
     * removing an item only work when equal fields give an equal hash.
     */
    HashMap<Integer, QuickButtonItem> mMapQuickButtonItems;
    private ImageButton mButtonClose;
    private Button mButtonSave;
    EditText mEditTextSearch;
    private ImageButton mImageButtonClear;
    private ListView mListView;
    private RelativeLayout mLinearLayoutEmptyList;
    private TextView mTextViewEmptyList;

    private int mCountQuickButtonsAll;

    /**
     * -1 means no camera id was given; onCreateView then tries the saved instance state.
     */
    int mCameraId = -1;

    /**
     * Holds the action bar title that onResume replaces, so onPause can put it back; it stays null
     * when the list was not empty.
     */
    private String mActionBarTitle;

    private StickyHeadersQuickButtonsSelectionList mStickyHeaders;

    private QuickButtonsSelectionListAdapter mListAdapter;
    /**
     * A single thread keeps search tasks in the order they were typed, so a newer result cannot be
     * overtaken by an older one.
     */
    private ExecutorService mExecutorServiceSearch;
    /**
     * Search results are built off the UI thread and posted through this handler, because the
     * adapter and views may only be touched on the main thread.
     */
    private Handler mHandlerMain;
    /**
     * Volatile so that a write on the UI thread in afterTextChanged stops a loop already running
     * on the search thread.
     */
    private volatile boolean mCancelSearch;

    public QuickButtonsSelectionFragment() {
    }

    /**
     * Lets the caller pass the camera id directly; onSaveInstanceState keeps it across
     * re-creation.
     */
    public QuickButtonsSelectionFragment(int cameraId) {
        mCameraId = cameraId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Needed so the options menu items reach onOptionsItemSelected, which treats any of them
        // as back.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A value given through the constructor wins; the bundle is read only when the id is still
        // negative, with -1 when the key is absent.
        if (mCameraId < 0 && savedInstanceState != null) {
            mCameraId = savedInstanceState.getInt("cameraid", -1);
        }
        // Quick-button refreshes stay off while this screen is open so the user map is not
        // replaced while it is being edited; onPause turns them back on.
        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(true);
        View view = inflater.inflate(R.layout.fragment_quickbuttons_selection, container, false);
        mButtonClose = (ImageButton) view.findViewById(R.id.buttonCloseQuickButtonsSelectionFragment);
        mButtonSave = (Button) view.findViewById(R.id.buttonSaveQuickButtonsSelectionFragment);
        mEditTextSearch = (EditText) view.findViewById(R.id.editTextQuickButtonsSelectionFragment);
        mImageButtonClear = (ImageButton) view.findViewById(R.id.imageButtonClearQuickButtonsSelectionFragment);
        mListView = (ListView) view.findViewById(R.id.listViewQuickButtonsSelectionFragment);
        mLinearLayoutEmptyList = (RelativeLayout) view.findViewById(R.id.linearLayoutEmptyListQuickButtonsSelectionFragment);
        mTextViewEmptyList = (TextView) view.findViewById(R.id.textViewEmptyListQuickButtonsSelectionFragment);
        RelativeLayout relativeLayoutHeader = (RelativeLayout) view.findViewById(R.id.relativeLayoutHeaderQuickButtonsSelectionFragment);
        RelativeLayout relativeLayoutSearch = (RelativeLayout) view.findViewById(R.id.relativeLayoutSearchQuickButtonsSelectionFragment);
        DesignController dc = DesignController.getInstance(getActivity());
        // Custom colors apply only for a non-default design controller; with the default one the
        // layout's own styling is kept.
        if (dc != null&&!(dc instanceof DefaultDesignController)) {
            TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleQuickButtonsSelectionFragment);
            dc.setScreenBackground(view);
            dc.setScreenBackground(mLinearLayoutEmptyList);
            dc.setTableSectionHeaderBackgroundColor(relativeLayoutSearch);
            DesignController.setColor(relativeLayoutHeader, "navigationBarColor");
            // Tints the close icon with the navigation bar icon color, using white when no color
            // is given.
            DesignController.setColor(mButtonClose.getDrawable(), "navigationBarIconColor", Color.WHITE);
            ComplexColor navigationBarIconColor = RGColorMap.getInstance().getColor("navigationBarIconColor");
            ComplexColor navigationBarTitleFontColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (navigationBarIconColor != null) {
                mButtonSave.setTextColor(navigationBarIconColor.getHexColor());
            }
            if (navigationBarTitleFontColor != null) {
                textViewTitle.setTextColor(navigationBarTitleFontColor.getHexColor());
            }

            // newDrawable below needs a constant state, so the search field's styling is left
            // alone when the background has none.
            if (mEditTextSearch.getBackground().getConstantState() != null) {
                ComplexColor textFieldBoarderColor = RGColorMap.getInstance().getColor("textFieldBoarderColor");
                ComplexColor tableSectionHeaderColor = RGColorMap.getInstance().getColor("tableSectionHeaderColor");
                // A drawable made from the current background is used for the unfocused state, and
                // the themed text-field drawable is used for the focused state.
                Drawable drawable1 = mEditTextSearch.getBackground().getConstantState().newDrawable();
                Drawable drawable2 = getContext().getResources().getDrawable(R.drawable.newdesigntheme_textfield_default_holo_light, ConstantsRisco.getActivity().getTheme());
                if (textFieldBoarderColor != null) {
                    drawable2.setColorFilter(textFieldBoarderColor.getHexColor(), PorterDuff.Mode.SRC_IN);
                }
                if (tableSectionHeaderColor != null) {
                    drawable1.setColorFilter(tableSectionHeaderColor.getHexColor(), PorterDuff.Mode.SRC_IN);
                }
                // The state list is built only when both colors exist, so a half-tinted field
                // never appears. StateListDrawable uses the first state that matches, so focused
                // is added first, then unfocused, then the empty set as a catch-all.
                if (textFieldBoarderColor != null && tableSectionHeaderColor != null) {
                    StateListDrawable stateListDrawable = new StateListDrawable();
                    stateListDrawable.addState(new int[]{android.R.attr.state_focused}, drawable2);
                    stateListDrawable.addState(new int[]{-android.R.attr.state_focused}, drawable1);
                    stateListDrawable.addState(new int[]{}, drawable1);
                    mEditTextSearch.setBackground(stateListDrawable);
                }
            }
            // Falls back to white when no menu screen background color is defined.
            DesignController.setColor(mTextViewEmptyList.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
        }

        mHandlerMain = new Handler(Looper.getMainLooper());
        mExecutorServiceSearch = Executors.newSingleThreadExecutor();

        mMapQuickButtonItems = new HashMap<Integer, QuickButtonItem>();
        // Weak references keep the click handlers and background work from holding this fragment
        // and its activity in memory. Every callback reads them again and quits when they have
        // been cleared.
        final WeakReference<QuickButtonsSelectionFragment> weakQBS = new WeakReference<>(this);
        WeakReference<Activity> weakActivity = new WeakReference<Activity>(getActivity());
        // Close hides the keyboard and the action bar before going back, so neither stays on the
        // screen underneath.
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = weakActivity.get();
                if (activity != null) {
                    InputMethodManager inputManager = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
                    }
                    ((MainScreen)activity).actionBarHide();
                    activity.onBackPressed();
                }
            }
        });
        // Save flow: check the count, show a loading dialog, then do the network work in
        // ICAPI.execute and post UI results back with runOnUiThread.
        mButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final QuickButtonsSelectionFragment quickButtonsSelectionFragment = weakQBS.get();
                if (quickButtonsSelectionFragment == null) return;
                // More than nine selected buttons shows an error and sends nothing.
                if (!quickButtonsSelectionFragment.isItemsCountValid()) {
                    DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.max_quickButton_Error), getString(R.string.error));
                    return;
                }
                quickButtonsSelectionFragment.loadingShow();

                ICAPI.execute(new Runnable() {
                    @Override
                    public void run() {
                        QuickButtonsSelectionFragment quickButtonsSelectionFragment = weakQBS.get();
                        if (quickButtonsSelectionFragment == null) {
                            return;
                        }

                        // The old list is kept in arrayQuickButtonsServer before the new selection
                        // replaces it in the user map, so it can be put back if the upload does
                        // not go ahead.
                        HashMap<Integer, ArrayList<QuickButtonItem>> mapQuickButtons = RGUser.getInstance().getQuickButtonItems();
                        ArrayList<QuickButtonItem> arrayQuickButtonsServer = mapQuickButtons.get(quickButtonsSelectionFragment.mCameraId);
                        ArrayList<QuickButtonItem> arrayQuickButtons = QuickButtonsSelectionFragment.this.quickButtonsToArray(quickButtonsSelectionFragment.mMapQuickButtonItems);
                        // The map in RGUser changes before the request, because
                        // appSettingsSetQuickButtons sends this whole map for all cameras.
                        mapQuickButtons.put(quickButtonsSelectionFragment.mCameraId, arrayQuickButtons);
                        ICAPI icapi = new ICAPI();
                        RGSystem system = RGSystem.getInstance();
                        RGUser user = RGUser.getInstance();
                        // Both checks must pass before the network calls start; otherwise the old
                        // list is restored in the else branch below.
                        if (ICAPI.canReturnResponseToFragment(weakQBS.get()) && ICAPI.canReturnResponseToActivity()) {
                            // A failed login undoes the change to the map and closes the loading
                            // dialog through restoreQuickButtons.
                            if (!icapi.authenticate(weakActivity.get(), user.getUserName(), user.getPassword())) {
                                quickButtonsSelectionFragment.restoreQuickButtons(mapQuickButtons, arrayQuickButtonsServer);
                                return;
                            }
                            AppSettingsSet appSettingsSet =
                                    icapi.appSettingsSetQuickButtons(system.getElasURL(),
                                            user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), mapQuickButtons);
                            // Checked again after the blocking call, since the user may have left
                            // the screen while it ran.
                            if (!ICAPI.canReturnResponseToFragment(weakQBS.get()) ||
                                    !ICAPI.canReturnResponseToActivity()) {
                                return;
                            }
                            Activity activity = getActivity();
                            // A result of 0 counts as success: the loading dialog is hidden and
                            // the screen closes the same way as the Close button.
                            if (appSettingsSet.getResult() == 0) {
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This runs later on the UI thread, so the activity and
                                        // fragment are read again from their weak references.
                                        Activity activity = weakActivity.get();
                                        if (activity == null) {
                                            return;
                                        }
                                        QuickButtonsSelectionFragment quickButtonsSelectionFragment = weakQBS.get();
                                        if (quickButtonsSelectionFragment == null) {
                                            return;
                                        }
                                        quickButtonsSelectionFragment.loadingHide();
                                        InputMethodManager inputManager = (InputMethodManager)
                                                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (inputManager != null) {
                                            inputManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
                                        }
                                        ((MainScreen)activity).actionBarHide();
                                        activity.onBackPressed();
                                    }
                                });
                            } else {
                                // On a non-zero result, the old list loses every entry equal to
                                // one in the new selection and is then stored again as this
                                // camera's list.
                                if (arrayQuickButtonsServer != null) {
                                    arrayQuickButtonsServer.removeAll(arrayQuickButtons);
                                }
                                mapQuickButtons.put(quickButtonsSelectionFragment.mCameraId, arrayQuickButtonsServer);
                                if (activity == null) {
                                    return;
                                }
                                // Same guard as above; when it fails, the map update stays but no
                                // dialog is shown.
                                if (!ICAPI.canReturnResponseToFragment(weakQBS.get()) ||
                                        !ICAPI.canReturnResponseToActivity()) {
                                    return;
                                }
                                activity.runOnUiThread(() -> {
                                    if (activity ==  null) return;
                                    QuickButtonsSelectionFragment currentFragment = weakQBS.get();
                                    if (currentFragment == null) {
                                        return;
                                    }

                                    if (!ICAPI.canReturnResponseToFragment(weakQBS.get()) ||
                                            !ICAPI.canReturnResponseToActivity()) {
                                        return;
                                    }

                                    // The loading dialog is closed before the error dialog so the
                                    // two never stack.
                                    currentFragment.loadingHide();
                                    String title = activity.getString(R.string.error);
                                    String msg = activity.getString(R.string.connection_error);
                                    // A MainScreen that reports no connection gets the no-network
                                    // title and message instead of the generic connection error.
                                    if (activity instanceof MainScreen && !((MainScreen) activity).isConnected()) {
                                        title = activity.getResources().getString(R.string.no_network_error);
                                        msg = activity.getResources().getString(R.string.no_network);
                                    }
                                    DialogManager.getInstance().showErrorDialog(activity, title, msg);
                                });
                            }
                        } else {
                            // When no response may go back to the fragment or activity, the map
                            // change is undone before any request is sent.
                            quickButtonsSelectionFragment.restoreQuickButtons(mapQuickButtons, arrayQuickButtonsServer);
                        }
                    }
                });
            }
        });

        // Building the tree also fills mMapQuickButtonItems as a side effect, so this must run
        // after that map is created above.
        mArrayQuickButtonsAll = getQuickButtonsAll();
        mListAdapter = new QuickButtonsSelectionListAdapter(getActivity(), mArrayQuickButtonsAll);
        mListView.setAdapter(mListAdapter);
        // Counts the data rows across the tree.
        mCountQuickButtonsAll = QuickButtonListItem.getDataCount(mArrayQuickButtonsAll);

        mStickyHeaders = new StickyHeadersQuickButtonsSelectionList();
        // The sticky headers need the inflated view, the list and the adapter, so this runs after
        // the adapter is set.
        mStickyHeaders.setupSticky(view, mListView, mListAdapter);

        mEditTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercased here, and filterItems lowercases each label, so matching ignores
                // case.
                final String searchTerm = s.toString().toLowerCase();
                // Stops any search loop in progress. The next non-empty task sets the flag back to
                // false before its own loop. Example: typing "a" then "ab" quickly makes the "a"
                // task exit early and return without posting; the "ab" task then runs in full.
                mCancelSearch = true;
                mExecutorServiceSearch.execute(new Runnable() {
                    @Override
                    public void run() {
                        // An empty term brings back the unfiltered tree and hides the clear
                        // button, without scanning anything.
                        if (TextUtils.isEmpty(searchTerm)) {
                            mHandlerMain.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListAdapter.setArrayData(mArrayQuickButtonsAll);
                                    mImageButtonClear.setVisibility(View.GONE);
                                }
                            });
                            return;
                        }
                        // A fresh list is built for each search, so the adapter never sees a list
                        // that is still being filled.
                        final ArrayList<QuickButtonListItem> arrayData = new ArrayList<>();
                        int countAllData = mArrayQuickButtonsAll.size();
                        mCancelSearch = false;
                        for (int i = 0; i < countAllData && !mCancelSearch; i++) {
                            QuickButtonListItem originalDataListItem = mArrayQuickButtonsAll.get(i);
                            // Filtering works on a QuickButtonListItem built from the original
                            // with its copy constructor, not on the stored top-level item itself.
                            QuickButtonListItem dataListItem = new QuickButtonListItem(originalDataListItem);
                            // view type 2 is a selectable row, others are headers
                            if (dataListItem.getViewType() != 2) {
                                // First removes rows whose labels do not contain the term, then
                                // removes header children left with no rows. A group is kept only
                                // if something is still under it.
                                QuickButtonsSelectionFragment.this.filterItems(searchTerm, dataListItem);
                                QuickButtonsSelectionFragment.this.filterItemsEmpty(dataListItem);
                                if (dataListItem.getArrayItems().size() > 0) {
                                    arrayData.add(dataListItem);
                                }
                            }
                        }
                        // A cancelled loop posts nothing, so a stale result cannot overwrite a
                        // newer one.
                        if (mCancelSearch) {
                            return;
                        }
                        mHandlerMain.post(new Runnable() {
                            @Override
                            public void run() {
                                // The clear button shows for any non-empty term. With no matches
                                // at all, the sticky header is hidden so no leftover group title
                                // stays on screen.
                                mListAdapter.setArrayData(arrayData);
                                mImageButtonClear.setVisibility(View.VISIBLE);
                                if (arrayData.size() == 0) {
                                    mStickyHeaders.hideHeader();
                                }
                            }
                        });
                    }
                });
            }
        });
        // The keyboard's action key only hides the keyboard, since results already update as the
        // user types; returning true consumes the event.
        mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Activity activity = weakActivity.get();
                if (activity == null) return false;
                InputMethodManager inputManager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
                }
                return true;
            }
        });
        mImageButtonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with an empty term, which restores the
                // full list.
                mEditTextSearch.setText("");
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                QuickButtonItem quickButtonItem;
                QuickButtonListItem dataListItem = (QuickButtonListItem) mListAdapter.getItem(position);
                // View types 0 and 1 are group and subgroup headers, so a click opens or closes
                // them. Any other type is a selectable row whose checked state flips.
                switch (dataListItem.getViewType()) {
                    case 0:
                    case 1:
                        dataListItem.setIsExpanded(!dataListItem.getIsExpanded());
                        break;
                    default:
                        dataListItem.setIsChecked(!dataListItem.getIsChecked());
                        if (dataListItem.getIsChecked()) {
                            // The HA manager's type decides whether a V2 item or a plain item is
                            // built, so saved buttons match the home-automation API in use.
                            if(RGSystem.getInstance().getHaManager() instanceof HAManagerV2)
                                quickButtonItem = new QuickButtonItemV2(activity,
                                        dataListItem.getActionType(), dataListItem.getLabel(), mCameraId,
                                        dataListItem.getPartitionId(), dataListItem.getUtilityOutputDeviceId(), dataListItem.getHaDeviceUid(), dataListItem.getRuleUid());
                            else
                                quickButtonItem = new QuickButtonItem(activity,
                                        dataListItem.getActionType(), dataListItem.getLabel(), mCameraId,
                                        dataListItem.getPartitionId(), dataListItem.getUtilityOutputDeviceId(), dataListItem.getHaDeviceUid(), dataListItem.getRuleUid());
                            quickButtonItem.setIconId(dataListItem.getIconId());
                            // Stored under its hashCode, so checking the same row twice keeps one
                            // entry.
                            mMapQuickButtonItems.put(quickButtonItem.hashCode(), quickButtonItem);
                        } else {
                            // An item with the same fields is built again only to get the same
                            // hashCode key. Unchecking removes the stored entry only if that hash
                            // matches the one added when the row was checked.
                            if(RGSystem.getInstance().getHaManager() instanceof HAManagerV2)
                                quickButtonItem = new QuickButtonItemV2(activity,
                                        dataListItem.getActionType(), dataListItem.getLabel(), mCameraId,
                                        dataListItem.getPartitionId(), dataListItem.getUtilityOutputDeviceId(), dataListItem.getHaDeviceUid(), dataListItem.getRuleUid());
                            else
                                quickButtonItem = new QuickButtonItem(activity,
                                        dataListItem.getActionType(), dataListItem.getLabel(), mCameraId,
                                        dataListItem.getPartitionId(), dataListItem.getUtilityOutputDeviceId(), dataListItem.getHaDeviceUid(), dataListItem.getRuleUid());
                            quickButtonItem.setIconId(dataListItem.getIconId());
                            mMapQuickButtonItems.remove(quickButtonItem.hashCode());
                        }
                        break;
                }
                // The adapter must be told before scrolling so the expanded children are part of
                // the list.
                mListAdapter.notifyDataSetChanged();
                // An expanded header within the last two visible rows is moved to the top so its
                // children come into view. Example: if the last visible position is 20 and
                // position 19 is expanded, 19 > 18, so the list jumps to 19.
                if (dataListItem.getIsExpanded() && position > mListView.getLastVisiblePosition() - 2) {
                    mListView.setSelection(position);
                }
                // Delayed by 16 ms so the sticky header is recomputed from the first visible
                // position after the list has had time to re-lay out.
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mStickyHeaders.notifyDataSetChanged(mListView.getFirstVisiblePosition());
                    }
                }, 16);

            }
        });
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again here because onPause turns quick-button refresh back on when the screen goes
        // to the background.
        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(true);
        // With nothing to offer, the empty-state layout shows and the activity title is swapped;
        // the old title is kept for onPause.
        if (mArrayQuickButtonsAll.size() == 0) {
            mListView.setVisibility(View.GONE);
            mLinearLayoutEmptyList.setVisibility(View.VISIBLE);
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                mActionBarTitle = actionBar.getTitle().toString();
            }
            getActivity().setTitle(getString(R.string.add_quick_buttons).toUpperCase(Locale.getDefault()));
        } else {
            // With items, the action bar is hidden and locked so this screen's own header is used,
            // unless the navigation drawer is open.
            if (!((MainScreen)getActivity()).isDrawerOpen()) {
                ((MainScreen)getActivity()).actionBarHide();
                ((MainScreen)getActivity()).actionBarLock(true);
            }

            mListView.setVisibility(View.VISIBLE);
            mLinearLayoutEmptyList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity may already be detached when pausing, so the keyboard is hidden only when
        // one is present.
        Activity activity = getActivity();
        if(activity != null){
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
            }
        }
        // Undoes each change onResume made: refresh back on, old title back if one was saved,
        // action bar unlocked and hidden.
        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);
        if (mActionBarTitle != null) {
            getActivity().setTitle(mActionBarTitle);
        }
        ((MainScreen)getActivity()).actionBarLock(false);
        ((MainScreen)getActivity()).actionBarHide();
    }

    @Override
    public void onDestroyView() {
        // Stops a running search loop, and shutdown lets queued tasks finish while refusing new
        // ones, so no further search work is accepted after the view is gone.
        mCancelSearch = true;
        if (mExecutorServiceSearch != null) {
            mExecutorServiceSearch.shutdown();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Kept so a re-created fragment can find its camera id again in onCreateView.
        outState.putInt("cameraid", mCameraId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, including the home button, acts as back.
        getActivity().onBackPressed();
        return true;
    }

    /**
     * Builds the tree: a security group when panel status exists, or a panic-only group when it
     * does not; a utility-output group; and a home-automation group with device and preset
     * subgroups. Each row is checked when a stored button for this camera matches it, and at the
     * end the selection map is rebuilt.
     */
    private ArrayList<QuickButtonListItem> getQuickButtonsAll() {
        // A camera with no stored buttons gets an empty list, so every later check loop simply
        // does nothing.
        ArrayList<QuickButtonItem> arrayQuickButtonsExist = RGUser.getInstance().getQuickButtonItems().get(mCameraId);
        if (arrayQuickButtonsExist == null) {
            arrayQuickButtonsExist = new ArrayList<QuickButtonItem>();
        }
        int countQuickButtonsExist = arrayQuickButtonsExist.size();
        Activity activity = getActivity();
        ArrayList<QuickButtonListItem> mainArrayItems = new ArrayList<>();
        QuickButtonListItem mainItem;

        // Without panel status, no arm, disarm or partition rows are built; only panic can appear,
        // and only if panic is enabled.
        if (RGSystem.getInstance().getControlPanelStatus() != null) {
// Arm/Disarm
            mainItem = new QuickButtonListItem(getString(R.string.nav_drawer_items), 0, R.drawable.quickbuttons_security, 1);
            ArrayList<QuickButtonListItem> arrayItems = new ArrayList<QuickButtonListItem>();
            QuickButtonListItem childrenItem;
            if (PanicManager.isPanicEnabled()) {
// Panic
                childrenItem = new QuickButtonListItem(getString(R.string.panic_button), 2, R.drawable.panic_icon, 10);
                childrenItem.setActionType(18);
                // Panic is matched by action type alone, since it has no partition or device id.
                for (int i = 0; i < countQuickButtonsExist; i++) {
                    QuickButtonItem quickButtonItem = arrayQuickButtonsExist.get(i);
                    if (quickButtonItem.getActionType() == childrenItem.getActionType()) {
                        childrenItem.setIsChecked(true);
                    }
                }
                arrayItems.add(childrenItem);
            }
            QuickButtonListItem fullArmItem = new QuickButtonListItem(getString(R.string.full_system_arm), 2, R.drawable.quickbuttons_redlock, 2);
            QuickButtonListItem disArmItem = new QuickButtonListItem(getString(R.string.all_system_disarmed), 2, R.drawable.quickbuttons_greenlock, 3);
            QuickButtonListItem stayItem = new QuickButtonListItem(getString(R.string.partial_arm), 2, R.drawable.quickbuttons_yellowlock, 4);

            fullArmItem.setActionType(1);
            disArmItem.setActionType(2);
            stayItem.setActionType(3);
            QuickButtonListItem perimeterItem = null;
            // The perimeter row exists only when the system allows perimeter arming; the null
            // checks below skip it otherwise.
            if (RGSystem.getInstance().canPerformPerimeterArm()) {
                perimeterItem = new QuickButtonListItem(getString(R.string.perimeter_arm), 2, R.drawable.quickbuttons_bluelock, 5);
                perimeterItem.setActionType(4);
            }
            // These system-wide rows are matched by action type only, so any stored button with
            // that type checks them.
            for (int i = 0; i < countQuickButtonsExist; i++) {
                QuickButtonItem quickButtonItem = arrayQuickButtonsExist.get(i);
                if (quickButtonItem.getActionType() == fullArmItem.getActionType()) {
                    fullArmItem.setIsChecked(true);
                }
                if (quickButtonItem.getActionType() == disArmItem.getActionType()) {
                    disArmItem.setIsChecked(true);
                }
                if (quickButtonItem.getActionType() == stayItem.getActionType()) {
                    stayItem.setIsChecked(true);
                }
                if (perimeterItem != null && quickButtonItem.getActionType() == perimeterItem.getActionType()) {
                    perimeterItem.setIsChecked(true);
                }
            }
            arrayItems.add(fullArmItem);
            arrayItems.add(disArmItem);
            arrayItems.add(stayItem);
            if (perimeterItem != null) {
                arrayItems.add(perimeterItem);
            }

            // Partition Arms
            ArrayList<Partition> arrayPartitions = RGSystem.getInstance().getArrayPartitions();
            int countPartitions;
            if (arrayPartitions != null) {
                countPartitions = arrayPartitions.size();
            } else {
                countPartitions = 0;
            }
            // Each partition gets three rows, named by partition name plus the action. They use
            // action types 5, 6 and 16 and are checked only when a stored button has both the same
            // partition id and the same action type.
            for (int i = 0; i < countPartitions; i++) {
                Partition partition = arrayPartitions.get(i);
                String partitionName = RGSystem.getInstance().getPartitionName(partition.getId());
                QuickButtonListItem armItem = new QuickButtonListItem(partitionName + " " + getString(R.string.arm), 2, R.drawable.quickbuttons_redlock, 2);
                QuickButtonListItem disarmItem = new QuickButtonListItem(partitionName + " " + getString(R.string.disarm), 2, R.drawable.quickbuttons_greenlock, 3);
                QuickButtonListItem partialItem = new QuickButtonListItem(partitionName + " " + getString(R.string.partial_arm), 2, R.drawable.quickbuttons_yellowlock, 4);

                armItem.setPartitionId(partition.getId());
                armItem.setActionType(5);
                disarmItem.setPartitionId(partition.getId());
                disarmItem.setActionType(6);
                partialItem.setPartitionId(partition.getId());
                partialItem.setActionType(16);

                for (int j = 0; j < countQuickButtonsExist; j++) {
                    QuickButtonItem quickButtonItem = arrayQuickButtonsExist.get(j);
                    if (quickButtonItem.getPartitionId() == armItem.getPartitionId() && quickButtonItem.getActionType() == armItem.getActionType()) {
                        armItem.setIsChecked(true);
                    }
                    if (quickButtonItem.getPartitionId() == disarmItem.getPartitionId() && quickButtonItem.getActionType() == disarmItem.getActionType()) {
                        disarmItem.setIsChecked(true);
                    }
                    if (quickButtonItem.getPartitionId() == partialItem.getPartitionId() && quickButtonItem.getActionType() == partialItem.getActionType()) {
                        partialItem.setIsChecked(true);
                    }
                }

                arrayItems.add(armItem);
                arrayItems.add(disarmItem);
                arrayItems.add(partialItem);
            }
            // The security group is added even when its only rows are the fixed arm, disarm and
            // partial rows.
            mainItem.setArrayItems(arrayItems);
            mainArrayItems.add(mainItem);
        } else {
            // Panic
            if (PanicManager.isPanicEnabled()) {
                ArrayList<QuickButtonListItem> arrayItems = new ArrayList<QuickButtonListItem>();
                QuickButtonListItem childrenItem;
                // Same group header as the security branch, but holding the panic row only.
                mainItem = new QuickButtonListItem(getString(R.string.nav_drawer_items), 0, R.drawable.quickbuttons_security, 1);
                childrenItem = new QuickButtonListItem(getString(R.string.panic_button), 2, R.drawable.panic_icon, 10);
                childrenItem.setActionType(18);
                for (int i = 0; i < countQuickButtonsExist; i++) {
                    QuickButtonItem quickButtonItem = arrayQuickButtonsExist.get(i);
                    if (quickButtonItem.getActionType() == childrenItem.getActionType()) {
                        childrenItem.setIsChecked(true);
                    }
                }
                arrayItems.add(childrenItem);
                mainItem.setArrayItems(arrayItems);
                mainArrayItems.add(mainItem);
            }
        }

        // UO
        ArrayList<UtilityOutput> arrayUtilityOutputs = RGSystem.getInstance().getArrayUtilityOutput();
        int countUO;
        if (arrayUtilityOutputs != null) {
            countUO = arrayUtilityOutputs.size();
        } else {
            countUO = 0;
        }
        // The utility-output group appears only when at least one output exists.
        if (countUO > 0) {
            mainItem = new QuickButtonListItem(getString(R.string.utility_outputs), 0, R.drawable.quickbuttons_uo, 6);
            ArrayList<QuickButtonListItem> arrayItems = new ArrayList<QuickButtonListItem>();
            QuickButtonListItem childrenItem;
            for (int i = 0; i < countUO; i++) {
                UtilityOutput utilityOutput = arrayUtilityOutputs.get(i);
                childrenItem = new QuickButtonListItem(utilityOutput.getDeviceName(), 2, R.drawable.quickbuttons_uo, 6);
                childrenItem.setUtilityOutputDeviceId(utilityOutput.getDeviceID());
                // Device types 3, 1 and 0 get action type 8 and all other types get 7, so one
                // output can match only a stored button of its own kind.
                if (utilityOutput.getDeviceType() == 3 || utilityOutput.getDeviceType() == 1 || utilityOutput.getDeviceType() == 0) {
                    childrenItem.setActionType(8);
                } else {
                    childrenItem.setActionType(7);
                }
                for (int j = 0; j < countQuickButtonsExist; j++) {
                    QuickButtonItem quickButtonItem = arrayQuickButtonsExist.get(j);
                    // Needs both the device id and the action type to match.
                    if (quickButtonItem.getUtilityOutputDeviceId() == childrenItem.getUtilityOutputDeviceId() && quickButtonItem.getActionType() == childrenItem.getActionType()) {
                        childrenItem.setIsChecked(true);
                    }
                }
                arrayItems.add(childrenItem);
            }
            mainItem.setArrayItems(arrayItems);
            mainArrayItems.add(mainItem);
        }

        // HA
        HAManager haManager = RGSystem.getInstance().getHaManager();
        if (haManager != null) {
            // The home-automation group is built only when the manager reports at least one
            // device.
            if(haManager.getDevices()!=null&&haManager.getDevices().size()>0) {
                mainItem = new QuickButtonListItem(getString(R.string.home_automation), 0, R.drawable.quickbuttons_smarthome, 7);
                ArrayList<QuickButtonListItem> arrayItems = new ArrayList<>();
                QuickButtonListItem childrenItem;

// Devices
                childrenItem = new QuickButtonListItem("    " + getString(R.string.devices).toUpperCase(), 1, R.drawable.quickbuttons_devices, 8);
                ArrayList<QuickButtonListItem> arrayDevices = new ArrayList<>();
                ArrayList<RiscoProtoBuffer.Device> devices = haManager.getDevices();
                if (devices == null) {
                    devices = new ArrayList<>();
                }
                int countDevices = devices.size();
                for (int i = 0; i < countDevices; i++) {
                    RiscoProtoBuffer.Device device = devices.get(i);
                    String deviceType = haManager.getDeviceTypeStr(device);
                    // allowDevice can drop devices by type string; excluded ones get no row.
                    if(!allowDevice(device,deviceType))continue;
                    QuickButtonListItem deviceItem = new QuickButtonListItem(device.getName(), 2, R.drawable.quickbuttons_devices, 8);
                    deviceItem.setHaDeviceUid(device.getUid());
                    // Sets the action type and icon from the device type; entries left unmatched
                    // keep the defaults from the constructor.
                    decorateQuickButton(deviceType, deviceItem,device);
                    for (int j = 0; j < countQuickButtonsExist; j++) {
                        // Device rows are matched by HA uid only, whatever the action type.
                        if (arrayQuickButtonsExist.get(j).getHaDeviceUid() == deviceItem.getHaDeviceUid()) {
                            deviceItem.setIsChecked(true);
                        }
                    }
                    arrayDevices.add(deviceItem);
                }
                childrenItem.setArrayItems(arrayDevices);
                arrayItems.add(childrenItem);
                ArrayList<RiscoProtoBuffer.Rule> rules = haManager.getRules();
                Site site = RGSystem.getInstance().getSite();

                // Presets appear only when there are rules, a site is loaded and the site reports
                // the user as grand master.
                if (rules != null && rules.size() > 0 && site != null && site.isUserGrandMaster()) {
// Presets
                    childrenItem = new QuickButtonListItem("    " + getString(R.string.presets), 1, R.drawable.quickbuttons_rules, 9);
                    ArrayList<QuickButtonListItem> arrayPresets = new ArrayList<>();
                    int countRules = rules.size();
                    for (int i = 0; i < countRules; i++) {
                        RiscoProtoBuffer.Rule rule = rules.get(i);
                        RiscoProtoBuffer.Rule.Builder ruleBuilder = RiscoProtoBuffer.Rule.newBuilder(rule);
                        // Only rules that are run by hand and have no schedule and no event become
                        // presets. Example: a manual rule with one schedule entry is skipped.
                        if ((ruleBuilder.getScheduleList() == null || ruleBuilder.getScheduleList().size() <= 0) &&
                                (ruleBuilder.getEventList() == null || ruleBuilder.getEventList().size() <= 0) &&
                                ruleBuilder.getIsManually()) {
                            QuickButtonListItem ruleItem = new QuickButtonListItem(rule.getName(), 2, R.drawable.quickbuttons_rule, 9);
                            ruleItem.setActionType(15);
                            ruleItem.setRuleUid(rule.getUid());
                            for (int j = 0; j < countQuickButtonsExist; j++) {
                                QuickButtonItem quickButtonItem = arrayQuickButtonsExist.get(j);
                                if (quickButtonItem.getRuleUid() == ruleItem.getRuleUid() && quickButtonItem.getActionType() == ruleItem.getActionType()) {
                                    ruleItem.setIsChecked(true);
                                }
                            }
                            arrayPresets.add(ruleItem);
                        }
                    }
                    // The presets subgroup is added only if at least one rule qualified, so no
                    // empty header appears.
                    if (arrayPresets.size() > 0) {
                        childrenItem.setArrayItems(arrayPresets);
                        arrayItems.add(childrenItem);
                    }
                }

                mainItem.setArrayItems(arrayItems);
                mainArrayItems.add(mainItem);
            }
        }

        // For each saved button, the check below tests the row's checked flag, not whether that
        // row matches the button. A saved button is re-created for this camera and stored once per
        // checked row; the repeats share one hashCode, so only one entry remains.
        for (int i = 0; i < countQuickButtonsExist; i++) {
            QuickButtonItem item = arrayQuickButtonsExist.get(i);
            int countAll = QuickButtonListItem.getDataCount(mainArrayItems);
            for (int k = 0; k < countAll; k++) {
                QuickButtonListItem dataListItem = (QuickButtonListItem) QuickButtonListItem.getData(k, mainArrayItems);
                if (dataListItem.getIsChecked()) {
                    QuickButtonItem quickButtonItem;
                    if(RGSystem.getInstance().getHaManager() instanceof HAManagerV2)
                        quickButtonItem = new QuickButtonItemV2(activity,
                                item.getActionType(), item.getLabel(), mCameraId,
                                item.getPartitionId(), item.getUtilityOutputDeviceId(), item.getHaDeviceUid(), item.getRuleUid());
                    else
                        quickButtonItem = new QuickButtonItem(activity,
                                item.getActionType(), item.getLabel(), mCameraId,
                                item.getPartitionId(), item.getUtilityOutputDeviceId(), item.getHaDeviceUid(), item.getRuleUid());
                    quickButtonItem.setIconId(item.getIconId());
                    mMapQuickButtonItems.put(quickButtonItem.hashCode(), quickButtonItem);
                }
            }
        }

        // The selection is passed through QuickButtonUtils.filter as a list and turned back into a
        // map keyed by hashCode.
        mMapQuickButtonItems = quickButtonsToMap(QuickButtonUtils.filter(null, quickButtonsToArray(mMapQuickButtonItems)));

        return mainArrayItems;
    }

    /**
     * Skips null values. The result follows HashMap iteration order, not the order the buttons
     * were selected or stored.
     */
    final ArrayList<QuickButtonItem> quickButtonsToArray(HashMap<Integer, QuickButtonItem> mapQuickButtonItems) {
        ArrayList<QuickButtonItem> arrayQuickButtonItems = new ArrayList<QuickButtonItem>();
        for (Integer key : mapQuickButtonItems.keySet()) {
            QuickButtonItem quickButtonItem = mapQuickButtonItems.get(key);
            if (quickButtonItem != null) {
                arrayQuickButtonItems.add(quickButtonItem);
            }
        }
        return arrayQuickButtonItems;
    }

    /**
     * Entries whose hashCode is equal overwrite one another, so only the last of them remains;
     * null entries are skipped.
     */
    private HashMap<Integer, QuickButtonItem> quickButtonsToMap(ArrayList<QuickButtonItem> arrayQuickButtonItems) {
        HashMap<Integer, QuickButtonItem> mapQuickButtonItems = new HashMap<Integer, QuickButtonItem>();
        for (int i = 0, count = arrayQuickButtonItems.size(); i < count; i++) {
            QuickButtonItem quickButtonItem = arrayQuickButtonItems.get(i);
            if (quickButtonItem != null) {
                mapQuickButtonItems.put(quickButtonItem.hashCode(), quickButtonItem);
            }
        }
        return mapQuickButtonItems;
    }

    private boolean isItemsCountValid() {
        // Allows up to nine. Example: ten selected gives 10 <= 9, which is false, so Save shows
        // the error.
        return (quickButtonsToArray(mMapQuickButtonItems).size() <= 9);
    }

    private void loadingShow() {
        // Shown before the background save starts; closed by loadingHide on the UI thread or by
        // restoreQuickButtons on failure.
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
    }

    final void loadingHide() {
        DialogManager.getInstance().dismissDialogOnUiThread();
    }

    /**
     * Puts the camera's old list back, or removes the key when the camera had none, so the user
     * map is as it was before Save. It then closes the loading dialog.
     */
    private void restoreQuickButtons(HashMap<Integer, ArrayList<QuickButtonItem>> mapQuickButtons, ArrayList<QuickButtonItem> previous) {
        if (previous != null) {
            mapQuickButtons.put(mCameraId, previous);
        } else {
            mapQuickButtons.remove(mCameraId);
        }
        DialogManager.getInstance().dismissDialogLoading();
    }

    public int getCameraId() {
        return mCameraId;
    }
    /**
     * Must be called before onCreateView to affect which buttons are shown and saved.
     */
    public void setCameraid(int cameraid) {
        mCameraId = cameraid;
    }

    /**
     * Recurses into header children and removes selectable rows whose label does not contain the
     * term. After a removal it steps the index and count back so no row is skipped. Example: with
     * [A, B, C] and B removed at i = 1, i becomes 0 and count 2, so the next pass reads C at index
     * 1.
     */
    private void filterItems(String searchTerm, QuickButtonListItem dataListItem) {
        ArrayList<QuickButtonListItem> arrayItems = dataListItem.getArrayItems();
        int countItems = arrayItems.size();
        for (int i = 0; i < countItems; i++) {
            QuickButtonListItem item = arrayItems.get(i);
            if (item.getViewType() != 2) {
                filterItems(searchTerm, item);
            } else {
                if (!item.getLabel().toLowerCase().contains(searchTerm)) {
                    arrayItems.remove(i);
                    --i;
                    --countItems;
                }
            }
        }
    }

    /**
     * Removes header children that have no items, using the same index step-back as filterItems,
     * and then recurses into each header child.
     */
    private void filterItemsEmpty(QuickButtonListItem dataListItem) {
        ArrayList<QuickButtonListItem> arrayItems = dataListItem.getArrayItems();
        int countItems = arrayItems.size();
        for (int i = 0; i < countItems; i++) {
            QuickButtonListItem item = arrayItems.get(i);
            if (item.getViewType() != 2) {
                if (item.getArrayItems().size() == 0) {
                    arrayItems.remove(i);
                    --i;
                    --countItems;
                }
                filterItemsEmpty(item);
            }
        }
    }

    /**
     * Sets the action type and icon from the device type string. Protected so a subclass can
     * support more types. An entry-control device that is neither a keypad lock nor a barrier
     * add-on gets only the icon, and unknown types get nothing.
     */
    protected void decorateQuickButton(String deviceType, QuickButtonListItem quickListItem,RiscoProtoBuffer.Device device) {
        switch (deviceType) {
            case "BOILER":
                quickListItem.setActionType(11);
                quickListItem.setIconResourceId(R.drawable.quickbuttons_boiler);
                break;
            case "BINARY_SWITCH":
                quickListItem.setActionType(9);
                quickListItem.setIconResourceId(R.drawable.quickbuttons_light);
                break;
            case "MULTILEVEL_SWITCH":
                quickListItem.setActionType(10);
                quickListItem.setIconResourceId(R.drawable.quickbuttons_light);
                break;
            case "SHUTTER":
                quickListItem.setActionType(13);
                quickListItem.setIconResourceId(R.drawable.quickbuttons_rollershutter);
                break;
            case "GENERIC_TYPE_ENTRY_CONTROL":
                // Entry-control devices need their specific type as well, since the generic type
                // alone does not say which action fits.
                String deviceTypeSpecific=HAManager.getDeviceTypeStrSpecific(device);
                if(deviceTypeSpecific.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")){
                    quickListItem.setActionType(14);
                    quickListItem.setIconResourceId(R.drawable.quickbuttons_door_lock);
                }else if(deviceTypeSpecific.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")){
                    quickListItem.setActionType(17);
                    quickListItem.setIconResourceId(R.drawable.quickbuttons_door_lock);
                }else{
                    quickListItem.setIconResourceId(R.drawable.quickbuttons_door_lock);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every device type except THERMOSTAT is allowed; a subclass can override this to change which
     * devices get rows.
     */
    protected boolean allowDevice(RiscoProtoBuffer.Device device, String deviceType) {
        return !"THERMOSTAT".equals(deviceType);
    }
}
