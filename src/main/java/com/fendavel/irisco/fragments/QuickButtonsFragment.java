/*
 * Shows one page of up to three quick buttons for a camera id, where the page index mPosition
 * picks which slice of RGUser's filtered button list appears. onCreateView builds three
 * QuickButtonView slots in one row. onResume then calls displayButtons, which reloads the slice
 * through setupQuickButtonItems and sets each slot's label, icon, background, loading indicator
 * and visibility for zero to three buttons. The camera id and page index survive recreation
 * through the saved-state bundle. The static getters find a slot, its image button or its label by
 * slot index 0 to 2 inside a given root view.
 */
package com.fendavel.irisco.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.QuickButtonsEditListener;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.views.QuickButtonView;

import java.util.ArrayList;

public class QuickButtonsFragment extends Fragment {
	private static final String TAG = QuickButtonsFragment.class.getSimpleName();

	/**
	 * Bundle key for the page index; the camera id is saved under the literal "cameraid" instead.
	 */
	private static final String QUICKBUTTONSFRAGMENT_POSITION = "quickbuttonsfragmentposition";

	/**
	 * Buttons per page, used in the slice arithmetic of setupQuickButtonItems; the layout has only
	 * three slot views, so the value and the views must stay in step.
	 */
	public static final int kButtonsInScreen = 3;
	
	private QuickButtonView mQuickButtonView1;
	private QuickButtonView mQuickButtonView2;
	private QuickButtonView mQuickButtonView3;
	
	private int mPosition; // page index

	private ArrayList<QuickButtonItem> mArrayButtonItems;

	/**
	 * A negative value means no camera id was given; onCreateView then tries to restore it from
	 * saved state.
	 */
	private int mCameraId = -1;
	
	/**
	 * Kept so that a mode set before the views exist is applied when onCreateView creates them.
	 */
	private boolean mIsEditModeOn;

	/**
	 * The system uses this constructor when it recreates the fragment, which leaves mCameraId at
	 * -1 and mPosition at 0 until onCreateView restores them.
	 */
	public QuickButtonsFragment() {
		// Required empty public constructor
		mArrayButtonItems = new ArrayList<QuickButtonItem>();
	}
	
	/**
	 * These values live only in fields, so they survive recreation only through
	 * onSaveInstanceState and the restore in onCreateView.
	 */
	public QuickButtonsFragment(int position, int cameraId) {
		mPosition = position;
		mCameraId = cameraId;
		
		mArrayButtonItems = new ArrayList<QuickButtonItem>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Restores only when no camera id came from the constructor. For example, after recreation
		// mCameraId is -1, so both values are read from the bundle, with -1 and 0 as defaults when
		// a key is missing.
		if (mCameraId < 0) {
			if (savedInstanceState != null) {
				mCameraId = savedInstanceState.getInt("cameraid", -1);
				mPosition = savedInstanceState.getInt(QUICKBUTTONSFRAGMENT_POSITION);
			}
		}

		View rootView = inflater.inflate(R.layout.fragment_quickbuttons, container, false);
		
		// Stores the page index as the root view's tag.
		rootView.setTag(mPosition);
		
		mQuickButtonView1 = new QuickButtonView(getActivity());
		mQuickButtonView1.setCameraId(mCameraId);
		mQuickButtonView1.setButtonIndex(0);
		// Fixed ids let the static getters find each slot with findViewById.
		mQuickButtonView1.setId(R.id.quickbutton_layout1);
		mQuickButtonView1.setQuickButtonsFragment(this);
		
		mQuickButtonView2 = new QuickButtonView(getActivity());
		mQuickButtonView2.setCameraId(mCameraId);
		mQuickButtonView2.setButtonIndex(1);
		mQuickButtonView2.setId(R.id.quickbutton_layout2);
		mQuickButtonView2.setQuickButtonsFragment(this);
		
		mQuickButtonView3 = new QuickButtonView(getActivity());
		mQuickButtonView3.setCameraId(mCameraId);
		mQuickButtonView3.setButtonIndex(2);
		mQuickButtonView3.setId(R.id.quickbutton_layout3);
		mQuickButtonView3.setQuickButtonsFragment(this);

		int heightInPixels = (int) getResources().getDimension(R.dimen.quickbutton_layout_height);

		LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutQuickButtonsQuickButtonsFragment);

		// A width of 0 with weight 0.33 splits the row into three equal slots; the same params
		// object is shared by all three views.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, heightInPixels, 0.33f);
		linearLayout.addView(mQuickButtonView1, layoutParams);
		linearLayout.addView(mQuickButtonView2, layoutParams);
		linearLayout.addView(mQuickButtonView3, layoutParams);

		// Applies any edit mode set before the views existed.
		setEditMode(mIsEditModeOn);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Passing the status broadcast action makes the refresh on each resume also update the
		// exit delay display.
		displayButtons("risco.system.status.broadcast");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreateView.
		outState.putInt("cameraid", mCameraId);
		outState.putInt(QUICKBUTTONSFRAGMENT_POSITION, mPosition);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * May be called before onCreateView; the null checks skip slots not yet built, and the field
	 * keeps the mode for later.
	 */
	public void setEditMode(boolean isEditModeOn) {
		this.mIsEditModeOn = isEditModeOn;
		
		if (mQuickButtonView1 != null) {
			mQuickButtonView1.setEditMode(isEditModeOn);
		}
		if (mQuickButtonView2 != null) {
			mQuickButtonView2.setEditMode(isEditModeOn);
		}
		if (mQuickButtonView3 != null) {
			mQuickButtonView3.setEditMode(isEditModeOn);
		}
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	/**
	 * Returns null for a null layout or for any index other than 0, 1 or 2.
	 */
	public static View getQuickButtonView(int layoutPosition, RelativeLayout relativeLayout) {
		if (relativeLayout == null) return null;
		
		View quickButtonLayoutView = null;
		
		if (layoutPosition == 0) {
			quickButtonLayoutView = (QuickButtonView) relativeLayout.findViewById(R.id.quickbutton_layout1);
		} else if (layoutPosition == 1) {
			quickButtonLayoutView = (QuickButtonView) relativeLayout.findViewById(R.id.quickbutton_layout2);
		} else if (layoutPosition == 2) {
			quickButtonLayoutView = (QuickButtonView) relativeLayout.findViewById(R.id.quickbutton_layout3);
		}
		
		return quickButtonLayoutView;
	}
	
	/**
	 * rootView must be non-null and contain the chosen slot, or findViewById on the slot fails;
	 * indexes outside 0 to 2 return null.
	 */
	public static ImageButton getQuickButton(int layoutPosition, View rootView) {
		QuickButtonView quickButtonView = null;
		
		if (layoutPosition == 0) {
			quickButtonView = (QuickButtonView) rootView.findViewById(R.id.quickbutton_layout1);
			ImageButton imageButton1 = (ImageButton) quickButtonView.findViewById(R.id.buttonQuickButtonLayout);
			
			return imageButton1;
		} else if (layoutPosition == 1) {
			quickButtonView = (QuickButtonView) rootView.findViewById(R.id.quickbutton_layout2);
			ImageButton imageButton2 = (ImageButton) quickButtonView.findViewById(R.id.buttonQuickButtonLayout);
			
			return imageButton2;
		} else if (layoutPosition == 2) {
			quickButtonView = (QuickButtonView) rootView.findViewById(R.id.quickbutton_layout3);
			ImageButton imageButton3 = (ImageButton) quickButtonView.findViewById(R.id.buttonQuickButtonLayout);
			
			return imageButton3;
		}
		
		return null;
	}
	
	/**
	 * Same lookup as getQuickButton, but returns the slot's label TextView.
	 */
	public static TextView getQuickButtonTextViewLabel(int layoutPosition, View rootView) {
		QuickButtonView quickButtonView = null;
		
		if (layoutPosition == 0) {
			quickButtonView = (QuickButtonView) rootView.findViewById(R.id.quickbutton_layout1);
			TextView textView1 = (TextView) quickButtonView.findViewById(R.id.textViewLabelQuickButtonLayout);
			
			return textView1;
		} else if (layoutPosition == 1) {
			quickButtonView = (QuickButtonView) rootView.findViewById(R.id.quickbutton_layout2);
			TextView textView2 = (TextView) quickButtonView.findViewById(R.id.textViewLabelQuickButtonLayout);
			
			return textView2;
		} else if (layoutPosition == 2) {
			quickButtonView = (QuickButtonView) rootView.findViewById(R.id.quickbutton_layout3);
			TextView textView3 = (TextView) quickButtonView.findViewById(R.id.textViewLabelQuickButtonLayout);
			
			return textView3;
		}
		
		return null;
	}

	public void displayButtons(String action) {
		QuickButtonsEditListener quickButtonsEditListener = ConstantsRisco.getQuickButtonsEditListener();
		// While the listener reports rearrange mode, nothing is reloaded or redrawn.
		if (quickButtonsEditListener != null && quickButtonsEditListener.getQuickButtonsRearrangeMode()) {
			return;
		}
		
		// setupQuickButtonItems returns without changes when the views are null, so
		// mArrayButtonItems then keeps its previous contents.
		setupQuickButtonItems();

		int numberOfButtons = mArrayButtonItems.size();
		
		// Before onCreateView has built the slots there is nothing to draw.
		if (mQuickButtonView1 == null) return;

		// An empty page hides all three slots. Page 0 asks the listener to show the add view, and
		// any other page asks it to show the page before mPosition.
		if (numberOfButtons == 0) {
			mQuickButtonView1.setVisibility(View.GONE);
			mQuickButtonView2.setVisibility(View.GONE);
			mQuickButtonView3.setVisibility(View.GONE);
			
			if (mPosition == 0) { // first position
				if (quickButtonsEditListener != null) {
					quickButtonsEditListener.showQuickButtonsAddView(true);
				}
			} else {
				if (quickButtonsEditListener != null) {
					quickButtonsEditListener.showPreviousPage(mPosition);
				}
			}
		} else if (numberOfButtons == 1) {
			mQuickButtonView1.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the unused slots' space, so the single button stays
			// in the first third of the row.
			mQuickButtonView2.setVisibility(View.INVISIBLE);
			mQuickButtonView3.setVisibility(View.INVISIBLE);
			
			mQuickButtonView1.getTextViewLabel().setText(mArrayButtonItems.get(0).getLabel());
			mQuickButtonView1.getQuickButton().setImageResource(mArrayButtonItems.get(0).getQuickButtonDisplay().getIconResourceId());
			mQuickButtonView1.getQuickButton().setBackground(mArrayButtonItems.get(0).getQuickButtonDisplay().getBackgroundDrawable());
			
			if (mArrayButtonItems.get(0).getIsLoadingVisible()) {
				mQuickButtonView1.loadingShow();
			} else {
				mQuickButtonView1.loadingHide();
			}

			// update exit delay
			if ("risco.system.status.broadcast".equals(action)) {
				mQuickButtonView1.displayExitDelay();
			}
			
            // A page with buttons tells the listener to hide the add view.
            if (quickButtonsEditListener != null) {
				quickButtonsEditListener.showQuickButtonsAddView(false);
			}
		} else if (numberOfButtons == 2) {
			mQuickButtonView1.setVisibility(View.VISIBLE);
			mQuickButtonView2.setVisibility(View.VISIBLE);
			mQuickButtonView3.setVisibility(View.INVISIBLE);
			
			mQuickButtonView1.getTextViewLabel().setText(mArrayButtonItems.get(0).getLabel());
			mQuickButtonView2.getTextViewLabel().setText(mArrayButtonItems.get(1).getLabel());
			
			mQuickButtonView1.getQuickButton().setImageResource(mArrayButtonItems.get(0).getQuickButtonDisplay().getIconResourceId());
			mQuickButtonView1.getQuickButton().setBackground(mArrayButtonItems.get(0).getQuickButtonDisplay().getBackgroundDrawable());
			mQuickButtonView2.getQuickButton().setImageResource(mArrayButtonItems.get(1).getQuickButtonDisplay().getIconResourceId());
			mQuickButtonView2.getQuickButton().setBackground(mArrayButtonItems.get(1).getQuickButtonDisplay().getBackgroundDrawable());
			
			if (mArrayButtonItems.get(0).getIsLoadingVisible()) {
				mQuickButtonView1.loadingShow();
			} else {
				mQuickButtonView1.loadingHide();
			}
			
			if (mArrayButtonItems.get(1).getIsLoadingVisible()) {
				mQuickButtonView2.loadingShow();
			} else {
				mQuickButtonView2.loadingHide();
			}
			
			// update exit delay
			if ("risco.system.status.broadcast".equals(action)) {
				mQuickButtonView1.displayExitDelay();
				mQuickButtonView2.displayExitDelay();
			}
			
			if (quickButtonsEditListener != null) {
				quickButtonsEditListener.showQuickButtonsAddView(false);
			}
		} else { // 3 buttons
			mQuickButtonView1.setVisibility(View.VISIBLE);
			mQuickButtonView2.setVisibility(View.VISIBLE);
			mQuickButtonView3.setVisibility(View.VISIBLE);
			
			mQuickButtonView1.getTextViewLabel().setText(mArrayButtonItems.get(0).getLabel());
			mQuickButtonView2.getTextViewLabel().setText(mArrayButtonItems.get(1).getLabel());
			mQuickButtonView3.getTextViewLabel().setText(mArrayButtonItems.get(2).getLabel());
			
			mQuickButtonView1.getQuickButton().setImageResource(mArrayButtonItems.get(0).getQuickButtonDisplay().getIconResourceId());
			mQuickButtonView1.getQuickButton().setBackground(mArrayButtonItems.get(0).getQuickButtonDisplay().getBackgroundDrawable());
			mQuickButtonView2.getQuickButton().setImageResource(mArrayButtonItems.get(1).getQuickButtonDisplay().getIconResourceId());
			mQuickButtonView2.getQuickButton().setBackground(mArrayButtonItems.get(1).getQuickButtonDisplay().getBackgroundDrawable());
			mQuickButtonView3.getQuickButton().setImageResource(mArrayButtonItems.get(2).getQuickButtonDisplay().getIconResourceId());
			mQuickButtonView3.getQuickButton().setBackground(mArrayButtonItems.get(2).getQuickButtonDisplay().getBackgroundDrawable());
			
			if (mArrayButtonItems.get(0).getIsLoadingVisible()) {
				mQuickButtonView1.loadingShow();
			} else {
				mQuickButtonView1.loadingHide();
			}
			
			if (mArrayButtonItems.get(1).getIsLoadingVisible()) {
				mQuickButtonView2.loadingShow();
			} else {
				mQuickButtonView2.loadingHide();
			}
			
			if (mArrayButtonItems.get(2).getIsLoadingVisible()) {
				mQuickButtonView3.loadingShow();
			} else {
				mQuickButtonView3.loadingHide();
			}
			
			// update exit delay
			if ("risco.system.status.broadcast".equals(action)) {
				mQuickButtonView1.displayExitDelay();
				mQuickButtonView2.displayExitDelay();
				mQuickButtonView3.displayExitDelay();
			}
			
			if (quickButtonsEditListener != null) {
				quickButtonsEditListener.showQuickButtonsAddView(false);
			}
		}
	}

	public int getCameraId() {
		return mCameraId;
	}

	public void setCameraId(int cameraId) {
		this.mCameraId = cameraId;
	}
	
	/**
	 * Any exception is caught and printed; if it is thrown before the assignment below,
	 * mArrayButtonItems keeps the previous page contents.
	 */
	public void setupQuickButtonItems() {
		try {	
			if (mQuickButtonView1 == null || mQuickButtonView2 == null || mQuickButtonView3 == null) {
				return ;
			}
			
			ArrayList<QuickButtonItem> arrayAllButtonItems = RGUser.getInstance().getQuickButtonItems(mCameraId);
			// Filtering happens before slicing, so page boundaries are counted over the filtered
			// list.
			arrayAllButtonItems = QuickButtonUtils.filter(ConstantsRisco.getActivity(), arrayAllButtonItems);
			ArrayList<QuickButtonItem> arrayButtonItems = new ArrayList<QuickButtonItem>();

			// take the buttons belonging to this page
			int allCount = arrayAllButtonItems.size();
			// Takes the indexes from mPosition*3 through mPosition*3+2. With 7 filtered items,
			// page 1 gets indexes 3, 4 and 5, page 2 gets only 6, and page 3 starts at 9 and gets
			// nothing.
			for (int i = mPosition * kButtonsInScreen; i < allCount; i++) {
				arrayButtonItems.add(arrayAllButtonItems.get(i));
				if (i >= mPosition * kButtonsInScreen + kButtonsInScreen - 1) {
					break;
				}
			}
			
			mArrayButtonItems = arrayButtonItems;
			
			// Only slots that have an item get setQuickButtonItem; unused slots keep their old
			// item, and displayButtons hides them.
			if (mArrayButtonItems.size() > 0) {
				mQuickButtonView1.setQuickButtonItem(mArrayButtonItems.get(0));
			}
			
			if (mArrayButtonItems.size() > 1) {
				mQuickButtonView2.setQuickButtonItem(mArrayButtonItems.get(1));
			}
			
			if (mArrayButtonItems.size() > 2) {
				mQuickButtonView3.setQuickButtonItem(mArrayButtonItems.get(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return "QuickButtonsFragment"+"{" +
				", mPosition=" + mPosition +
				", mArrayButtonItems=" + mArrayButtonItems +
				", mCameraId=" + mCameraId +
				'}';
	}
}
