/*
 * Lets the user choose which quick-button actions belong to one camera, then saves that choice
 * through the cloud API. getQuickButtonsAll builds a tree of list items (groups, sub-headers and
 * checkable leaves) from the panel state, marks the leaves already saved for mCameraId, and seeds
 * mMapQuickButtonItems with the current selection. Row clicks add or remove QuickButtonItem
 * entries in that map, and a single-thread executor filters copies of the tree as the search text
 * changes. Save checks the count, writes the selection into RGUser's quick-button map, and sends
 * the whole map with appSettingsSetQuickButtons. On failure it shows an error; on success it
 * closes the screen.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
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
import android.util.Size;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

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
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.model.QuickButtonListItem;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The screen is driven by two structures that must stay in step: mArrayQuickButtonsAll, the full
 * item tree shown by the adapter, and mMapQuickButtonItems, the selected actions keyed by
 * QuickButtonItem.hashCode(). The refresh manager's quick-button refreshing is switched off while
 * the screen is shown and switched back on in onPause.
 */
public class QuickButtonsSelectionDoorFragment extends Fragment
{
    private static final String TAG = "QuickButtonsSelectionFragment";

    /**
     * Built in onCreateView and shut down in onDestroyView. It has one thread, so search tasks run
     * one at a time in the order the text changes arrive.
     */
    private ExecutorService mExecutorServiceSearch;
    /**
     * Volatile because the UI thread sets it in afterTextChanged while the executor thread reads
     * it in the filter loop. Setting it to true makes a running search stop at its next item and
     * skip posting its result.
     */
    private volatile boolean mCancelSearch;

    ListView mListView;

    private RelativeLayout mRelativeLayoutHeader;
    private ImageView imageMenu;
    private TextView mTextViewTopLabel;
    private ImageButton backButton;

    private ImageButton mButtonClose;
    private Button mButtonSave;

    private EditText mEditTextSearch;
    private ImageButton mImageButtonClear;

    private String mActionBarTitle;

    StickyHeadersQuickButtonsSelectionList mStickyHeaders;

    private QuickButtonsSelectionListAdapter mListAdapter;

    /**
     * The unfiltered tree from getQuickButtonsAll. Search builds new QuickButtonListItem copies
     * from its entries, and an empty search string hands this exact list back to the adapter.
     */
    private ArrayList<QuickButtonListItem> mArrayQuickButtonsAll;

    /**
     * Current selection for this camera. The key is the item's hashCode(), so toggling a row off
     * finds its entry only if a newly built item with the same fields gives the same hash as the
     * one stored when it was checked.
     */
    private HashMap<Integer, QuickButtonItem> mMapQuickButtonItems;

    private RelativeLayout mLinearLayoutEmptyList;

    private TextView mTextViewEmptyList;

    /**
     * Bound to the main looper so background search results and the save-dialog timeout reach the
     * views on the UI thread.
     */
    private Handler mHandlerMain;

    /**
     * -1 means no camera has been set. onCreateView then tries the saved instance state, and the
     * value is used both to read and to write the per-camera list in RGUser's quick-button map.
     */
    private int mCameraId = -1;

    public QuickButtonsSelectionDoorFragment()
    {
    }

    /**
     * Android recreates fragments with the no-argument constructor, so a camera id passed here
     * survives recreation only because onSaveInstanceState stores it under "cameraid".
     */
    public QuickButtonsSelectionDoorFragment(int cameraid)
    {
        mCameraId = cameraid;
    }

    /**
     * Registering for the options menu is what routes action-bar item taps to
     * onOptionsItemSelected, which treats any of them as back.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The saved bundle is read only when no id came from the constructor or setCameraid. An id
        // that was set explicitly wins over the restored one.
        if (mCameraId < 0)
        {
            if (savedInstanceState != null)
            {
                mCameraId = savedInstanceState.getInt("cameraid", -1);
            }
        }

        // Stops the background refresh from touching quick buttons while this selection is being
        // edited. onResume repeats the call and onPause undoes it.
        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(true);

        View view = inflater.inflate(R.layout.fragment_quickbuttons_selection, container, false);

        mButtonClose = (ImageButton)view.findViewById(R.id.buttonCloseQuickButtonsSelectionFragment);

        imageMenu = (ImageView) view.findViewById(R.id.image_menu);
        mRelativeLayoutHeader = (RelativeLayout)view.findViewById(R.id.relativeLayoutHeader);
        mTextViewTopLabel = (TextView) view.findViewById(R.id.textViewTitleVideoDoorBell);
        backButton = (ImageButton) view.findViewById(R.id.imageButtonBackPlayerFragment);

        mButtonSave = (Button)view.findViewById(R.id.buttonSaveQuickButtonsSelectionFragment);

        mEditTextSearch = (EditText)view.findViewById(R.id.editTextQuickButtonsSelectionFragment);
        mImageButtonClear = (ImageButton)view.findViewById(R.id.imageButtonClearQuickButtonsSelectionFragment);

        mListView = (ListView)view.findViewById(R.id.listViewQuickButtonsSelectionFragment);

        mLinearLayoutEmptyList = (RelativeLayout)view.findViewById(R.id.linearLayoutEmptyListQuickButtonsSelectionFragment);
        mTextViewEmptyList = (TextView)view.findViewById(R.id.textViewEmptyListQuickButtonsSelectionFragment);

        RelativeLayout relativeLayoutHeader = (RelativeLayout)view.findViewById(R.id.relativeLayoutHeaderQuickButtonsSelectionFragment);

        RelativeLayout relativeLayoutSearch = (RelativeLayout)view.findViewById(R.id.relativeLayoutSearchQuickButtonsSelectionFragment);

        DesignController designController = DesignController.getInstance(getActivity());

        if(designController != null)
        {
            // Themed colors, logo and backgrounds are applied only for a non-default design
            // controller. With the default controller, or with none, the layout's own styling
            // stays as it is.
            if (!(designController instanceof DefaultDesignController))
            {
                TextView textViewTitle = (TextView)view.findViewById(R.id.textViewTitleQuickButtonsSelectionFragment);

                designController.setScreenBackground(view);

                designController.setScreenBackground(mLinearLayoutEmptyList);

                designController.setTableSectionHeaderBackgroundColor(relativeLayoutSearch);

                DesignController.setColor(relativeLayoutHeader, "navigationBarColor");
                DesignController.setColor(mButtonClose.getDrawable(), "navigationBarIconColor", Color.WHITE);

                ComplexColor colorNavigationBarIcon = RGColorMap.getInstance().getColor("navigationBarIconColor");
                ComplexColor colorNavigationBarTitle =  RGColorMap.getInstance().getColor("navigationBarTitleFontColor");

                designController.setActionBarBackgroundGallery(mRelativeLayoutHeader);
                designController.setGeneralTextColor(mTextViewTopLabel);
                ComplexColor navigationBarTitleFontColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
                if(navigationBarTitleFontColor != null){
                    mTextViewTopLabel.setTextColor(navigationBarTitleFontColor.getHexColor());
                }

                //menu logo
                StoredImageFetcher imageFetcher = new StoredImageFetcher(getContext());
                // The logo is sized in two ways. If the stored image fits within 260 by 100 it is
                // used as stored; for example, a 300 by 80 logo fails the width test and is
                // requested at 181 by 61. When the fetcher returns null, the design controller is
                // asked for a replacement drawable.
                Size imageSize1 = imageFetcher.getImageSize("navigation_bar_logo");
                if (imageSize1 != null){

                    if( imageSize1.getWidth() <= 260 && imageSize1.getHeight() <= 100 ) {
                        Drawable drawable = imageFetcher.getImage("navigation_bar_logo");
                        if(drawable == null){
                            drawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
                        }
                        imageMenu.setBackground(drawable);
                    }else{
                        Drawable drawable = imageFetcher.getImage("navigation_bar_logo",new Size(181, 61));
                        if(drawable == null){
                            drawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
                        }
                        imageMenu.setBackground(drawable);
                    }
                }


                DesignController.setColor(backButton.getDrawable(), "navigationBarIconColor", Color.WHITE);

                if (colorNavigationBarIcon != null)
                {
                    mButtonSave.setTextColor(colorNavigationBarIcon.getHexColor());
                }

                if (colorNavigationBarTitle != null)
                {
                    textViewTitle.setTextColor(colorNavigationBarTitle.getHexColor());
                }

                // A ConstantState is needed to clone the edit text's current background. Without
                // the clone, the color filter would also tint other views that share the same
                // drawable state.
                Drawable.ConstantState background = mEditTextSearch.getBackground().getConstantState();
                if (background != null)
                {
                    ComplexColor colorBorder = RGColorMap.getInstance().getColor("textFieldBoarderColor");
                    ComplexColor colorBackground = RGColorMap.getInstance().getColor("tableSectionHeaderColor");

                    // The unfocused background gets the section-header color, and the focused one,
                    // loaded fresh from resources, gets the text-field border color.
                    Drawable editTextBackground          = mEditTextSearch.getBackground().getConstantState().newDrawable();
                    Drawable editTextBackgroundFocused   = getContext().getResources().getDrawable(R.drawable.newdesigntheme_textfield_default_holo_light);

                    if (colorBorder != null)
                    {
                        editTextBackgroundFocused.setColorFilter(colorBorder.getHexColor(), PorterDuff.Mode.SRC_IN);
                    }


                    if (colorBackground != null)
                    {
                        editTextBackground.setColorFilter(colorBackground.getHexColor(), PorterDuff.Mode.SRC_IN);
                    }

                    // The selector replaces the background only when both colors exist. Its states
                    // are checked in order: focused first, then not focused. The empty state array
                    // last matches anything, so some drawable is always chosen.
                    if (colorBorder != null && colorBackground != null)
                    {
                        StateListDrawable selector = new StateListDrawable();
                        selector.addState(new int[]{android.R.attr.state_focused}, editTextBackgroundFocused);
                        selector.addState(new int[]{-android.R.attr.state_focused}, editTextBackground);
                        selector.addState(new int[]{}, editTextBackground);

                        mEditTextSearch.setBackground(selector);
                    }
                }




                // Tints the empty-list text view's background with the menu screen background
                // color, falling back to white.
                DesignController.setColor(mTextViewEmptyList.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
            }
        }

        // Each view creation makes a new executor, which pairs with the shutdownNow in
        // onDestroyView. A recreated view never reuses an executor that has already been shut
        // down.
        mHandlerMain = new Handler(Looper.getMainLooper());
        mExecutorServiceSearch = Executors.newSingleThreadExecutor();

        mMapQuickButtonItems = new HashMap<Integer, QuickButtonItem>();

        // Listeners and posted tasks hold only weak references to the fragment and activity, and
        // each one returns early when a reference has been cleared.
        final WeakReference<QuickButtonsSelectionDoorFragment> wrFragment = new WeakReference<QuickButtonsSelectionDoorFragment>(this);
        final WeakReference<Activity> wrActivity = new WeakReference<Activity>(getActivity());

        // Back and close behave the same way: hide the soft keyboard, hide the action bar when
        // hosted by MainScreen, then delegate to the activity's back handling. Nothing is saved.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = wrActivity.get();
                if (activity == null)
                {
                    return;
                }
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
                }

                if(getActivity() instanceof MainScreen) {
                    ((MainScreen) activity).actionBarHide();
                }

                activity.onBackPressed();
            }
        });

        mButtonClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = wrActivity.get();
                if (activity == null)
                {
                    return;
                }
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
                }

                if(getActivity() instanceof MainScreen) {
                    ((MainScreen) activity).actionBarHide();
                }

                activity.onBackPressed();
            }
        });

        // Save flow: validate the count, show a loading dialog, then run the upload through
        // ICAPI.execute. UI work after the upload is posted back with runOnUiThread.
        mButtonSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final QuickButtonsSelectionDoorFragment fragment = wrFragment.get();
                if (fragment == null)
                {
                    return;
                }

                // More than nine selected items is refused with an error dialog before anything is
                // sent.
                if (!fragment.isItemsCountValid())
                {
                    DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.max_quickButton_Error), getString(R.string.error));
                    return;
                }

                // The loading dialog is dismissed after 1000 ms by this timer. Its timing is
                // independent of when the upload finishes.
                DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
                mHandlerMain.postDelayed(new Runnable()
                                         {
                                             @Override
                                             public void run()
                                             {
                                                 DialogManager.getInstance().dismissDialogLoading();
                                             }
                                         },
                                         1000);

                ICAPI.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        QuickButtonsSelectionDoorFragment fragment = wrFragment.get();
                        if (fragment == null)
                        {
                            return;
                        }

                        // The map comes from RGUser and is changed in place below, so the user's
                        // in-memory quick-button settings change before the server has answered.
                        HashMap<Integer, ArrayList<QuickButtonItem>> mapQuickButtons = RGUser.getInstance().getQuickButtonItems();

                        // Keeps the camera's earlier list so the failure branch can put it back
                        // under the same key.
                        final ArrayList<QuickButtonItem> arrayQuickButtonItems = mapQuickButtons.get(fragment.mCameraId);

                        ArrayList<QuickButtonItem> arrayQuickButtonsSelected = quickButtonsToArray(fragment.mMapQuickButtonItems);

                        ICAPI icapi = new ICAPI();
                        RGSystem rgSystem = RGSystem.getInstance();
                        RGUser rgUser = RGUser.getInstance();

                        // Aborts before the network call if the fragment or activity can no longer
                        // receive a response. The same check is repeated after each slow step.
                        if (!ICAPI.canReturnResponseToFragment(wrFragment.get()) || !ICAPI.canReturnResponseToActivity())
                        {
                            return;
                        }

                        // Authenticates with the stored user name and password before the settings
                        // call. If authentication fails, the method returns silently and the map
                        // is left untouched.
                        if (!icapi.authenticate(wrActivity.get(), rgUser.getUserName(), rgUser.getPassword()))
                        {
                            return;
                        }

                        // The new selection replaces the camera's entry first, because
                        // appSettingsSetQuickButtons sends the entire map, which includes every
                        // camera's list.
                        mapQuickButtons.put(fragment.mCameraId, arrayQuickButtonsSelected);

                        final AppSettingsSet appSettingsSet = icapi.appSettingsSetQuickButtons(rgSystem.getElasURL(),
                                                                                                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                                                                                rgUser.getAuthorizationToken(rgUser.getUserName()),
                                                                                                mapQuickButtons);

                        if (!ICAPI.canReturnResponseToFragment(wrFragment.get()) || !ICAPI.canReturnResponseToActivity())
                        {
                            return;
                        }

                        final Activity activity = getActivity();
                        // Any result other than 0 takes the error path; a result of 0 closes the
                        // screen as a success.
                        if (appSettingsSet.getResult() != 0)
                        {
                            // On failure, items equal to the selection are removed from the
                            // earlier list, and that list is stored back for the camera. When the
                            // camera had no earlier list, null is stored under its id.
                            if (arrayQuickButtonItems != null)
                            {
                                arrayQuickButtonItems.removeAll(arrayQuickButtonsSelected);
                            }
                            mapQuickButtons.put(fragment.mCameraId, arrayQuickButtonItems);

                            if (activity == null)
                            {
                                return;
                            }

                            if (!ICAPI.canReturnResponseToFragment(wrFragment.get()) || !ICAPI.canReturnResponseToActivity())
                            {
                                return;
                            }

                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (activity == null)
                                    {
                                        return;
                                    }

                                    QuickButtonsSelectionDoorFragment fragment = wrFragment.get();
                                    if (fragment == null)
                                    {
                                        return;
                                    }

                                    if (!ICAPI.canReturnResponseToFragment(wrFragment.get()) || !ICAPI.canReturnResponseToActivity())
                                    {
                                        return;
                                    }

                                    String strTitle = activity.getString(R.string.error);
                                    String strMessage = activity.getString(R.string.connection_error);

                                    // A MainScreen host that reports no connection changes the
                                    // dialog to the no-network title and message. Otherwise the
                                    // generic connection error is shown.
                                    if(activity instanceof MainScreen && !((MainScreen) activity).isConnected())
                                    {
                                        strTitle = activity.getResources().getString(R.string.no_network_error);
                                        strMessage = activity.getResources().getString(R.string.no_network);
                                    }

                                    DialogManager.getInstance().showErrorDialog(activity, strTitle, strMessage);
                                }
                            });
                        }
                        else
                        {
                            if (activity == null)
                            {
                                return;
                            }

                            // On success, this task closes the screen the same way the back button
                            // does, hiding the keyboard first.
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Activity activity = wrActivity.get();
                                    if (activity == null)
                                    {
                                        return;
                                    }

                                    QuickButtonsSelectionDoorFragment fragment = wrFragment.get();
                                    if (fragment == null)
                                    {
                                        return;
                                    }

                                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    if (imm != null)
                                    {
                                        imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
                                    }

                                    if(getActivity() instanceof MainScreen) {
                                        ((MainScreen) activity).actionBarHide();
                                    }

                                    activity.onBackPressed();
                                }
                            });
                        }
                    }
                });
            }
        });

        mArrayQuickButtonsAll = getQuickButtonsAll();

        mListAdapter = new QuickButtonsSelectionListAdapter(getActivity(), mArrayQuickButtonsAll);
        mListView.setAdapter(mListAdapter);

        QuickButtonListItem.getDataCount(mArrayQuickButtonsAll);

        //sticky header
        mStickyHeaders = new StickyHeadersQuickButtonsSelectionList();
        mStickyHeaders.setupSticky(view, mListView, mListAdapter);

        // Live search: every text change queues a filter task on the single-thread executor and
        // asks any task already running to stop.
        mEditTextSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Matching is case-insensitive because both the search string and each label are
                // lower-cased before contains is checked.
                final String strSearchText = editable.toString().toLowerCase();

                mCancelSearch = true;

                mExecutorServiceSearch.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // An empty string restores the full tree and hides the clear button
                        // without building any copies.
                        if (TextUtils.isEmpty(strSearchText))
                        {
                            mHandlerMain.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mListAdapter.setArrayData(mArrayQuickButtonsAll);
                                    mImageButtonClear.setVisibility(View.GONE);
                                }
                            });

                            return;
                        }

                        // Results go into a new list; the adapter keeps the full tree until the
                        // finished result is posted.
                        final ArrayList<QuickButtonListItem> arrayQuickButtonsSearched = new ArrayList<QuickButtonListItem>();

                        int numQuickButtonItems = mArrayQuickButtonsAll.size();

                        // The flag is cleared only after the empty-string check, so it stays set
                        // until this task starts filtering. A later text change sets it again and
                        // stops this task's loop.
                        mCancelSearch = false;

                        for (int i = 0; i < numQuickButtonItems && !mCancelSearch; i++)
                        {
                            QuickButtonListItem itemClone = mArrayQuickButtonsAll.get(i);

                            // Filtering removes children from the item's list, so each top-level
                            // entry is first wrapped in a new QuickButtonListItem built from the
                            // stored one.
                            QuickButtonListItem item = new QuickButtonListItem(itemClone);

                            // Top-level leaves are skipped, so only groups and sub-headers are
                            // filtered into the result.
                            if (item.getViewType() == 2)
                            {
                                continue;
                            }

                            // First drops leaves whose labels do not match, then drops sub-headers
                            // left with no children. A group survives only if something is still
                            // under it.
                            filterItems(strSearchText,item);
                            filterItemsEmpty(item);

                            if (item.getArrayItems().size() > 0)
                            {
                                arrayQuickButtonsSearched.add(item);
                            }
                        }

                        // A cancelled run posts nothing, which stops a stale result from
                        // overwriting a newer search.
                        if (mCancelSearch)
                        {
                            return;
                        }

                        mHandlerMain.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mListAdapter.setArrayData(arrayQuickButtonsSearched);
                                mImageButtonClear.setVisibility(View.VISIBLE);

                                // With no matches there is nothing for the sticky header to name,
                                // so it is hidden.
                                if (arrayQuickButtonsSearched.size() == 0)
                                {
                                    mStickyHeaders.hideHeader();
                                }
                            }
                        });
                    }
                });
            }
        });

        mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                Activity activity = wrActivity.get();
                if (activity == null)
                {
                    return false;
                }

                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
                }

                // Returning true marks the editor action as handled after the keyboard is hidden,
                // and the search keeps the text already entered.
                return true;
            }
        });

        // Clearing the text goes through afterTextChanged like any other edit, which restores the
        // full list and hides this button.
        mImageButtonClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mEditTextSearch.setText("");
            }
        });

        // Row clicks do one of two things. View types 0 and 1, the groups and sub-headers built in
        // getQuickButtonsAll, toggle expansion. Every other type toggles its checked state and
        // updates mMapQuickButtonItems.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                Activity activity = wrActivity.get();
                if (activity == null)
                {
                    return;
                }

                QuickButtonListItem item = (QuickButtonListItem)mListAdapter.getItem(i);

                int viewType = item.getViewType();
                if (viewType == 0 || viewType == 1)
                {
                    item.setIsExpanded(!item.getIsExpanded());
                }
                else
                {
                    // The QuickButtonItem is rebuilt from the row's fields on both branches. On
                    // check it is stored under its hashCode; on uncheck a new item with the same
                    // fields supplies the key to remove.
                    item.setIsChecked(!item.getIsChecked());

                    if (item.getIsChecked())
                    {
                        QuickButtonItem quickButtonItem = new QuickButtonItem(activity,
                                                                              item.getActionType(),
                                                                              item.getLabel(),
                                                                              mCameraId,
                                                                              item.getPartitionId(),
                                                                              item.getUtilityOutputDeviceId(),
                                                                              item.getHaDeviceUid(),
                                                                              item.getRuleUid());
                        quickButtonItem.setIconId(item.getIconId());
                        // Adding does not check the nine-item limit. That limit is checked only
                        // when Save is pressed.
                        mMapQuickButtonItems.put(quickButtonItem.hashCode(), quickButtonItem);
                    }
                    else
                    {
                        QuickButtonItem quickButtonItem  =  new QuickButtonItem(activity,
                                                                                item.getActionType(),
                                                                                item.getLabel(),
                                                                                mCameraId,
                                                                                item.getPartitionId(),
                                                                                item.getUtilityOutputDeviceId(),
                                                                                item.getHaDeviceUid(),
                                                                                item.getRuleUid());

                        quickButtonItem.setIconId(item.getIconId());
                        mMapQuickButtonItems.remove(quickButtonItem.hashCode());
                    }
                }

                mListAdapter.notifyDataSetChanged();

                // Scrolls only when an expanded row sits near the bottom. For example, with the
                // last visible position at 10, a click on row 9 gives 9 > 8, so row 9 becomes the
                // top row.
                if (item.getIsExpanded())
                {
                    if (i > mListView.getLastVisiblePosition() - 2)
                    {
                        mListView.setSelection(i);
                    }
                }

                // The sticky header is refreshed 16 ms later, so it reads the first visible
                // position after the list has taken in notifyDataSetChanged.
                mListView.postDelayed(new Runnable()
                                      {
                                          @Override
                                          public void run()
                                          {
                                              mStickyHeaders.notifyDataSetChanged(mListView.getFirstVisiblePosition());
                                          }
                                      },
                                      16);
            }
        });

        return view;
    }

    /**
     * Turns quick-button refreshing off again, because onPause turned it back on. Then picks
     * between the list and the empty-state layout.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(true);

        // With no groups at all, for example no panel status, no outputs and no smart-home
        // devices, the empty layout and this fragment's own header are shown and the host action
        // bar is hidden and locked.
        if (mArrayQuickButtonsAll.size() == 0)
        {
            mListView.setVisibility(View.GONE);
            mLinearLayoutEmptyList.setVisibility(View.VISIBLE);

            if(getActivity() instanceof MainScreen) {
                ((MainScreen) getActivity()).actionBarHide();
                ((MainScreen) getActivity()).actionBarLock(true);
            }

            mRelativeLayoutHeader.setVisibility(View.VISIBLE);
        }
        else
        {
            // When the host's drawer is open, the action bar is left as it is; otherwise it is
            // hidden and locked.
            if(getActivity() instanceof MainScreen && !((MainScreen) getActivity()).isDrawerOpen()) {
                ((MainScreen) getActivity()).actionBarHide();
                ((MainScreen) getActivity()).actionBarLock(true);
            }

            mListView.setVisibility(View.VISIBLE);
            mLinearLayoutEmptyList.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes onResume: hides the keyboard, turns quick-button refreshing back on, and unlocks and
     * hides the host action bar.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        Activity activity = getActivity();
        if (activity != null)
        {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
            }
        }

        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);
        // The title is restored only when mActionBarTitle holds a value.
        if (mActionBarTitle != null)
        {
            getActivity().setTitle(mActionBarTitle);
        }

        if(getActivity() instanceof MainScreen) {
            ((MainScreen) getActivity()).actionBarLock(false);
            ((MainScreen) getActivity()).actionBarHide();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // shutdownNow interrupts a running search and discards queued ones. That must happen here
        // because a new executor is created with the next view.
        mExecutorServiceSearch.shutdownNow();
    }

    /**
     * Saves the camera id so onCreateView can restore it after the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("cameraid", mCameraId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Any options item, including the action-bar home button, is handled as back and reported as
     * consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        getActivity().onBackPressed();

        return true;
    }

    /**
     * Builds the selection tree for mCameraId. The order of groups is security, utility outputs,
     * then smart home. Each group is added only when its data exists. A leaf is checked when a
     * saved item for this camera matches it on action type plus the relevant id. The method also
     * rebuilds mMapQuickButtonItems, so it must run after mMapQuickButtonItems is created.
     */
    private ArrayList<QuickButtonListItem> getQuickButtonsAll()
    {
        HashMap<Integer, ArrayList<QuickButtonItem>> mapQuickButtons = RGUser.getInstance().getQuickButtonItems();

        // A camera with no saved list is handled as an empty list, so nothing starts checked.
        ArrayList<QuickButtonItem> arrayQuickButtonItems = mapQuickButtons.get(mCameraId);
        if (arrayQuickButtonItems == null)
        {
            arrayQuickButtonItems = new ArrayList<QuickButtonItem>();
        }
        int numQuickButtonItems = arrayQuickButtonItems.size();

        FragmentActivity activity = getActivity();

        ArrayList<QuickButtonListItem> arrayQuickButtonsAll = new ArrayList<QuickButtonListItem>();

        // The security group exists only when the control panel status is available.
        if (RGSystem.getInstance().getControlPanelStatus() != null)
        {
            QuickButtonListItem securityGroup = new QuickButtonListItem(getString(R.string.nav_drawer_items),
                                                                        0,
                                                                        R.drawable.quickbuttons_security,
                                                                        1);

            ArrayList<QuickButtonListItem> arraySecurity = new ArrayList<QuickButtonListItem>();

            // These system-wide leaves carry action types 1 to 3, with a fourth leaf at type 4
            // added when canPerformPerimeterArm allows it. A saved item checks one of them by
            // action type alone.
            QuickButtonListItem security1 = new QuickButtonListItem(getString(R.string.full_system_arm), 2, R.drawable.quickbuttons_redlock, 2);
            QuickButtonListItem security2 = new QuickButtonListItem(getString(R.string.all_system_disarmed),
                                                                    2,
                                                                    R.drawable.quickbuttons_greenlock,
                                                                    3);
            QuickButtonListItem security3 = new QuickButtonListItem(getString(R.string.partial_arm),
                                                                    2,
                                                                    R.drawable.quickbuttons_yellowlock,
                                                                    4);
            security1.setActionType(1);
            security2.setActionType(2);
            security3.setActionType(3);

            QuickButtonListItem security4 = null;
            if (RGSystem.getInstance().canPerformPerimeterArm())
            {
                security4 = new QuickButtonListItem(getString(R.string.perimeter_arm),
                                                    2,
                                                    R.drawable.quickbuttons_bluelock,
                                                    5);

                security4.setActionType(4);
            }

            // A saved item can check at most one of these leaves, because each leaf has a
            // different action type.
            for (int i = 0; i < numQuickButtonItems; i++)
            {
                QuickButtonItem quickButtonItem = arrayQuickButtonItems.get(i);

                if (quickButtonItem.getActionType() == security1.getActionType())
                {
                    security1.setIsChecked(true);
                }
                if (quickButtonItem.getActionType() == security2.getActionType())
                {
                    security2.setIsChecked(true);
                }
                if (quickButtonItem.getActionType() == security3.getActionType())
                {
                    security3.setIsChecked(true);
                }
                if (security4 != null)
                {
                    if (quickButtonItem.getActionType() == security4.getActionType())
                    {
                        security4.setIsChecked(true);
                    }
                }
            }

            arraySecurity.add(security1);
            arraySecurity.add(security2);
            arraySecurity.add(security3);

            if (security4 != null)
            {
                arraySecurity.add(security4);
            }

            // Each partition adds three leaves with action types 5, 6 and 16. A saved item checks
            // one only when both its partition id and its action type match.
            ArrayList<Partition> arrayPartition = RGSystem.getInstance().getArrayPartitions();
            int numPartitions = arrayPartition != null ? arrayPartition.size() : 0;
            for (int i = 0; i < numPartitions; i++)
            {
                Partition partition = arrayPartition.get(i);

                String partitionName = RGSystem.getInstance().getPartitionName(partition.getId());

                // Labels are built as the partition name, a space, then the action string. For
                // example, partition name "Garage" gives "Garage " followed by the arm string.
                String partitionOption1 = partitionName + " " + getString(R.string.arm);
                String partitionOption2 = partitionName + " " + getString(R.string.disarm);
                String partitionOption3 = partitionName + " " + getString(R.string.partial_arm);

                QuickButtonListItem partitionItem1 = new QuickButtonListItem(partitionOption1, 2, R.drawable.quickbuttons_redlock, 2);
                QuickButtonListItem partitionItem2 = new QuickButtonListItem(partitionOption2,
                                                                             2,
                                                                             R.drawable.quickbuttons_greenlock,
                                                                             3);
                QuickButtonListItem partitionItem3 = new QuickButtonListItem(partitionOption3,
                                                                             2,
                                                                             R.drawable.quickbuttons_yellowlock,
                                                                             4);

                partitionItem1.setPartitionId(partition.getId());
                partitionItem1.setActionType(5);

                partitionItem2.setPartitionId(partition.getId());
                partitionItem2.setActionType(6);

                partitionItem3.setPartitionId(partition.getId());
                partitionItem3.setActionType(16);

                for (int j = 0; j < numQuickButtonItems; j++)
                {
                    QuickButtonItem quickButtonItem = arrayQuickButtonItems.get(j);

                    if (quickButtonItem.getPartitionId() == partitionItem1.getPartitionId() &&
                        quickButtonItem.getActionType() == partitionItem1.getActionType())
                    {
                        partitionItem1.setIsChecked(true);
                    }
                    if (quickButtonItem.getPartitionId() == partitionItem2.getPartitionId() &&
                        quickButtonItem.getActionType() == partitionItem2.getActionType())
                    {
                        partitionItem2.setIsChecked(true);
                    }
                    if (quickButtonItem.getPartitionId() == partitionItem3.getPartitionId() &&
                        quickButtonItem.getActionType() == partitionItem3.getActionType())
                    {
                        partitionItem3.setIsChecked(true);
                    }
                }

                arraySecurity.add(partitionItem1);
                arraySecurity.add(partitionItem2);
                arraySecurity.add(partitionItem3);
            }

            securityGroup.setArrayItems(arraySecurity);

            arrayQuickButtonsAll.add(securityGroup);
        }

        // Utility outputs form their own group, present only when the list is non-null and
        // non-empty.
        ArrayList<UtilityOutput> arrayUtilityOutputs = RGSystem.getInstance().getArrayUtilityOutput();

        if (arrayUtilityOutputs != null && arrayUtilityOutputs.size() > 0)
        {
            QuickButtonListItem utilityOutputsGroup = new QuickButtonListItem(getString(R.string.utility_outputs),
                                                                              0,
                                                                              R.drawable.quickbuttons_uo,
                                                                              6);

            ArrayList<QuickButtonListItem> arrayUtilityOutputsItems = new ArrayList<QuickButtonListItem>();

            final int numOutputs = arrayUtilityOutputs.size();
            for (int i = 0; i < numOutputs; i++)
            {
                UtilityOutput output = arrayUtilityOutputs.get(i);

                QuickButtonListItem outputItem = new QuickButtonListItem(output.getDeviceName(), 2, R.drawable.quickbuttons_uo, 6);
                outputItem.setUtilityOutputDeviceId(output.getDeviceID());

                // Device types 0, 1 and 3 get action type 8; any other type gets 7. A saved item
                // must match both the device id and this action type.
                if (output.getDeviceType() != 3 &&
                    output.getDeviceType() != 1 &&
                    output.getDeviceType() != 0)
                {
                    outputItem.setActionType(7);
                }
                else
                {
                    outputItem.setActionType(8);
                }

                for (int j = 0; j < numQuickButtonItems; j++)
                {
                    QuickButtonItem quickButtonItem = arrayQuickButtonItems.get(j);

                    if (quickButtonItem.getUtilityOutputDeviceId() == outputItem.getUtilityOutputDeviceId() &&
                            quickButtonItem.getActionType() == outputItem.getActionType())
                    {
                        outputItem.setIsChecked(true);
                    }
                }

                arrayUtilityOutputsItems.add(outputItem);
            }

            utilityOutputsGroup.setArrayItems(arrayUtilityOutputsItems);

            arrayQuickButtonsAll.add(utilityOutputsGroup);
        }

        //smarthome
        HAManager haManager = RGSystem.getInstance().getHaManager();
        // The smart-home group needs a manager with a non-empty device list, and it holds a
        // devices sub-header plus an optional presets sub-header.
        if ((haManager != null) && (haManager.getDevices() != null) && (haManager.getDevices().size() > 0))
        {
            QuickButtonListItem smarthomeGroup = new QuickButtonListItem(getString(R.string.home_automation),
                                                                        0,
                                                                        R.drawable.quickbuttons_smarthome,
                                                                        7);
            ArrayList<QuickButtonListItem> arraySmartHome = new ArrayList<QuickButtonListItem>();

            //devices
            QuickButtonListItem devicesHeader = new QuickButtonListItem("    " + getString(R.string.devices).toUpperCase(), 1, R.drawable.quickbuttons_devices, 8);
            final ArrayList<QuickButtonListItem> arrayDevices = new ArrayList<QuickButtonListItem>();
            ArrayList<RiscoProtoBuffer.Device> deviceList =  haManager.getDevices();

            if(deviceList == null){
                deviceList = new ArrayList<RiscoProtoBuffer.Device>();
            }
            int n = deviceList.size();
            for(int i = 0; i < n; i++){
                RiscoProtoBuffer.Device hadevice = deviceList.get(i);
                String deviceTypeStr = haManager.getDeviceTypeStr(hadevice);
                // Devices whose type string is THERMOSTAT are left out of the list entirely.
                if(deviceTypeStr.equals("THERMOSTAT")){
                   continue;
                }
                QuickButtonListItem device = new QuickButtonListItem(hadevice.getName(), 2, R.drawable.quickbuttons_devices, 8);

                //ha item uid
                device.setHaDeviceUid(hadevice.getUid());

                // quickbutton item action type
                switch (deviceTypeStr){
                    // Action type and icon depend on the type string. An entry-control device gets
                    // 14 or 17 from its specific type, or only an icon when neither matches. Types
                    // without a case keep the action type set by the item's constructor.
                    case "BINARY_SWITCH":
                        device.setActionType(9);
                        device.setIconResourceId(R.drawable.quickbuttons_light);
                        break;
                    case "MULTILEVEL_SWITCH":
                        device.setActionType(10);
                        device.setIconResourceId(R.drawable.quickbuttons_light);
                        break;
                    case "BOILER":
                        device.setActionType(11);
                        device.setIconResourceId(R.drawable.quickbuttons_boiler);
                        break;
                    case "SHUTTER":
                        device.setActionType(13);
                        device.setIconResourceId(R.drawable.quickbuttons_rollershutter);
                        break;
                    case "GENERIC_TYPE_ENTRY_CONTROL":
                        String deviceTypeStrSpecific = HAManager.getDeviceTypeStrSpecific(hadevice);
                        if (deviceTypeStrSpecific.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
                            device.setActionType(14);
                            device.setIconResourceId(R.drawable.quickbuttons_door_lock);
                        }else if(deviceTypeStrSpecific.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
                            device.setActionType(17);
                            device.setIconResourceId(R.drawable.quickbuttons_door_lock);
                        }else {
                            device.setIconResourceId(R.drawable.quickbuttons_door_lock);
                        }
                        break;
                }

                //check states
                for (int j = 0; j < numQuickButtonItems; j++)
                {
                    // A device leaf is checked when a saved item has the same device uid and
                    // action type.
                    QuickButtonItem quickButtonItem = arrayQuickButtonItems.get(j);


                    if (quickButtonItem.getHaDeviceUid() == device.getHaDeviceUid()&&
                        quickButtonItem.getActionType() == device.getActionType())
                    {
                        device.setIsChecked(true);
                    }
                }

                //add device item to list
                arrayDevices.add(device);
            }

            devicesHeader.setArrayItems(arrayDevices);
            arraySmartHome.add(devicesHeader);

            //rules
            ArrayList<RiscoProtoBuffer.Rule> rules = haManager.getRules();
            // Presets are listed only for a grand-master user on a known site with at least one
            // rule.
            Site site = RGSystem.getInstance().getSite();
            if (rules != null && rules.size() > 0 && site != null && site.isUserGrandMaster())
            {
                QuickButtonListItem presetsHeader = new QuickButtonListItem("    " + getString(R.string.presets), 1,
                                                                            R.drawable.quickbuttons_rules, 9);

                ArrayList<QuickButtonListItem> arrayRules = new ArrayList<QuickButtonListItem>();

                //rule
                int rn = rules.size();
                for (int ii = 0; ii < rn; ii++)
                {
                    RiscoProtoBuffer.Rule rule = rules.get(ii);
                    RiscoProtoBuffer.Rule.Builder rb = RiscoProtoBuffer.Rule.newBuilder(rule);
                    // Only manual rules with no schedules and no events become leaves, each with
                    // action type 15 and its rule uid.
                    if ((rb.getScheduleList() != null) && (rb.getScheduleList().size() > 0)
                            || (rb.getEventList() != null) && (rb.getEventList().size() > 0)
                            || !rb.getIsManually())
                    {
                        continue;
                    }

                    QuickButtonListItem rule_listItem = new QuickButtonListItem(rule.getName(), 2, R.drawable.quickbuttons_rule, 9);

                    // quickbutton item action type
                    rule_listItem.setActionType(15);

                    //rule uid
                    rule_listItem.setRuleUid(rule.getUid());

                    //check states
                    for (int i = 0; i < numQuickButtonItems; i++)
                    {
                        QuickButtonItem quickButtonItem = arrayQuickButtonItems.get(i);

                        if (quickButtonItem.getRuleUid() == rule_listItem.getRuleUid() &&
                            quickButtonItem.getActionType() == rule_listItem.getActionType())
                        {
                            rule_listItem.setIsChecked(true);
                        }
                    }

                    arrayRules.add(rule_listItem);

                }

                // The presets sub-header is added only when at least one rule passed the filter.
                if (arrayRules.size() > 0)
                {
                    presetsHeader.setArrayItems(arrayRules);
                    arraySmartHome.add(presetsHeader);
                }
            }

            smarthomeGroup.setArrayItems(arraySmartHome);
            arrayQuickButtonsAll.add(smarthomeGroup);
        }

        // For each saved item, this walks every entry that QuickButtonListItem.getData returns.
        // Whenever an entry is checked, a copy of the saved item, not of the entry, is stored
        // under its hashCode. A saved item is therefore stored only if at least one entry is
        // checked.
        for (int i = 0; i < numQuickButtonItems; i++)
        {
            QuickButtonItem quickButtonItemSaved = arrayQuickButtonItems.get(i);

            //check all states
            int dataCount = QuickButtonListItem.getDataCount(arrayQuickButtonsAll);
            for (int j = 0; j < dataCount; j++)
            {
                QuickButtonListItem quickButtonListItem = (QuickButtonListItem) QuickButtonListItem.getData(j, arrayQuickButtonsAll);
                if (quickButtonListItem.getIsChecked())
                {
                    QuickButtonItem quickButtonItem  = new QuickButtonItem(activity,
                                                                           quickButtonItemSaved.getActionType(),
                                                                           quickButtonItemSaved.getLabel(),
                                                                           mCameraId,
                                                                           quickButtonItemSaved.getPartitionId(),
                                                                           quickButtonItemSaved.getUtilityOutputDeviceId(),
                                                                           quickButtonItemSaved.getHaDeviceUid(),
                                                                           quickButtonItemSaved.getRuleUid());

                    quickButtonItem.setIconId(quickButtonItemSaved.getIconId());
                    mMapQuickButtonItems.put(quickButtonItem.hashCode(), quickButtonItem);
                }
            }
        }

        //remove unsupported quickbuttons
        ArrayList<QuickButtonItem> supportedItems = QuickButtonUtils.filter(null,
                                                                            quickButtonsToArray(mMapQuickButtonItems));

        //update items map
        mMapQuickButtonItems = quickButtonsToMap(supportedItems);

        // After this, mMapQuickButtonItems holds only the items that QuickButtonUtils.filter kept,
        // re-keyed by hashCode through quickButtonsToMap.
        return arrayQuickButtonsAll;
    }

    /**
     * Collects the map's non-null values. The order follows HashMap iteration, not the order the
     * user checked items in.
     */
    private ArrayList<QuickButtonItem> quickButtonsToArray(HashMap<Integer, QuickButtonItem> map)
    {
        ArrayList<QuickButtonItem> arrayQuickButtonItems = new ArrayList<QuickButtonItem>();

        for (Integer hash : map.keySet())
        {
            QuickButtonItem item = map.get(hash);
            if (item == null)
            {
                continue;
            }

            arrayQuickButtonItems.add(item);
        }

        return arrayQuickButtonItems;
    }

    /**
     * Builds a map keyed by each item's hashCode and skips null entries. Items with equal hashes
     * collapse into one, and the later item in the array wins.
     */
    private HashMap<Integer, QuickButtonItem> quickButtonsToMap(ArrayList<QuickButtonItem> array)
    {
        HashMap<Integer, QuickButtonItem> mapQuickButtonItems = new HashMap<Integer, QuickButtonItem>();

        int num = array.size();
        for (int i = 0; i < num; i++)
        {
            QuickButtonItem item = array.get(i);
            if (item == null)
            {
                continue;
            }

            mapQuickButtonItems.put(item.hashCode(), item);
        }

        return mapQuickButtonItems;
    }

    /**
     * Counts the map's non-null values: ten or more fails the check, while nine or fewer passes.
     */
    private boolean isItemsCountValid()
    {
        ArrayList<QuickButtonItem> arrayQuickButtonItems = quickButtonsToArray(mMapQuickButtonItems);

        if (arrayQuickButtonItems.size() > 9)
        {
            return false;
        }

        return true;
    }

    private void loadingShow()
    {
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
    }

    /**
     * Dismisses through DialogManager's UI-thread variant, so it does not have to be called from
     * the main thread.
     */
    private void loadingHide()
    {
        DialogManager.getInstance().dismissDialogOnUiThread();
    }

    /**
     * Used by onCreateView and Save to pick this camera's entry in RGUser's quick-button map.
     */
    public int getCameraId()
    {
        return mCameraId;
    }

    /**
     * Must be called before onCreateView to take effect, because the tree and the selection are
     * built there from mCameraId.
     */
    public void  setCameraid(int cameraid)
    {
        mCameraId = cameraid;
    }

    /**
     * Removes, in place, every leaf (view type 2) in the item's subtree whose lower-cased label
     * does not contain the search text. Non-leaves are searched recursively, but they are never
     * removed here.
     */
    private void filterItems(String strSearchText, QuickButtonListItem item )
    {
        ArrayList<QuickButtonListItem> itemArray = item.getArrayItems();
        int num = itemArray.size();
        for(int j = 0; j < num; j++)
        {
            QuickButtonListItem current = itemArray.get(j);

            if (current.getViewType() !=2)
            {
                filterItems(strSearchText, current);

            }
            else
            {
                if (!current.getLabel().toLowerCase().contains(strSearchText))
                {
                    // After a removal, both the bound and the index step back so the next child is
                    // not skipped. For example, with [A, B, C] and B removed at j = 1: num becomes
                    // 2, j goes to 0 and then back to 1, where C now sits.
                    itemArray.remove(j);
                    num--;
                    j--;
                }
            }
        }
    }

    /**
     * Removes non-leaf children that have no children left, then recurses into each one so deeper
     * empty sub-headers are pruned too.
     */
    private void filterItemsEmpty(QuickButtonListItem item )
    {
        ArrayList<QuickButtonListItem> itemArray = item.getArrayItems();
        int num = itemArray.size();
        for(int j = 0; j < num; j++)
        {
            QuickButtonListItem current = itemArray.get(j);

            if (current.getViewType() !=2)
            {
                // The same index adjustment as in filterItems keeps the loop on the element that
                // slid into the removed slot.
                if ( current.getArrayItems().size() == 0)
                {
                    itemArray.remove(j);
                    num--;
                    j--;
                }
                filterItemsEmpty(current);
            }
        }
    }

}
