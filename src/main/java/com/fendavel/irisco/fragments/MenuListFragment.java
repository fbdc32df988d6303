/*
 * Offers a close button and a change-password entry for one NVR. Its id comes in through the
 * constructor and is kept across recreation through the saved-state bundle. Tapping the entry pops
 * the back stack and opens DialogNvrChangePassword for that id.
 */
package com.fendavel.irisco.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogNvrChangePassword;

import java.lang.ref.WeakReference;

public class MenuListFragment extends Fragment
{
	/**
	 * Bundle key under which mNvrId is saved and read back.
	 */
	private static final String NVR_ID = "nvrid";
	
	private TextView mTextViewNvrChangePassword;
	
	private ImageButton mImageButtonClose;
	private int mNvrId;
	
	/**
	 * Used when the system recreates the fragment; mNvrId then stays 0 until onCreateView reads it
	 * back from the saved bundle.
	 */
	public MenuListFragment()
	{
	}
	
	public MenuListFragment(int nvrId)
	{
		mNvrId = nvrId;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_menulist, container, false);
		
		this.mImageButtonClose = (ImageButton)view.findViewById(R.id.imageButtonCloseMenuListFragment);
		this.mTextViewNvrChangePassword = (TextView)view.findViewById(R.id.textViewNvrChangeInternalPasswordMenuListFragment);
		
		// Only a recreated fragment gets a bundle; the saved id then replaces the 0 left by the
		// no-argument constructor.
		if(savedInstanceState != null)
		{
			this.mNvrId = savedInstanceState.getInt(NVR_ID);
		}
		
		// Both are held weakly so the listeners, which the views own, do not keep the activity or
		// this fragment alive.
		final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
		final WeakReference<MenuListFragment> fragmentRef = new WeakReference<>(this);

		this.mImageButtonClose.setOnClickListener(v -> {
			FragmentActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			activity.onBackPressed();
		});
		
		this.mTextViewNvrChangePassword.setOnClickListener(v -> {
			FragmentActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			MenuListFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}

			FragmentManager fm = activity.getSupportFragmentManager();
			// The pop is only queued; the dialog's own show transaction is queued after it on the
			// same manager.
			fm.popBackStack();

			DialogNvrChangePassword dialogNvrChangePassword = new DialogNvrChangePassword(fragment.mNvrId);
			dialogNvrChangePassword.show(fm, null);
		});
		
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Stored before the super call so the id is in the bundle that onCreateView reads when the
		// fragment is recreated.
		savedInstanceState.putInt(NVR_ID, this.mNvrId);
		super.onSaveInstanceState(savedInstanceState);
	}
}
