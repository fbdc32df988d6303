/*
 * Static helpers that remove fragments from their activity's support FragmentManager or look
 * through its fragment list. Each removal commits a remove transaction and then pops the back
 * stack once, either queued with popBackStack or at once with popBackStackImmediate.
 */
package com.fendavel.irisco.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.subscriptionplan.BestSubscriptionFragment;
import com.fendavel.irisco.utils.ConstantsRisco;

import java.util.List;

public class FragmentUtils {
	/**
	 * A null fragment does nothing; otherwise the fragment must be attached, because getActivity()
	 * is dereferenced.
	 */
	public static void removeFromStack(Fragment fragment) {
		if(fragment != null) {
			FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commit();
			fm.popBackStack();
		}
	}

	/**
	 * Removes the given fragment, then the first BestSubscriptionFragment found in the manager's
	 * list, if any; that list is read while the first removal may still be pending.
	 */
	public static void removeFromStack(Fragment fragment, Class<BestSubscriptionFragment> dialog) {
		removeFromStack(fragment);

		FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		for (Fragment fg : fragments) {
			if (fg instanceof BestSubscriptionFragment) {
				removeFromStack(fg);
				break;
			}
		}
	}

	public static boolean isSitesListFragmentInStack() {
		// Uses the activity held by ConstantsRisco, not any given fragment's; returns true as soon
		// as a SitesFragment is found.
		FragmentManager fm = ((FragmentActivity) ConstantsRisco.getActivity()).getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		if(fragments == null || fragments.isEmpty())
			return false;

		for(Fragment fragment : fragments) {
			if(fragment instanceof SitesFragment) {
				return true;
			}
		}

		return false;
	}

	public static void removeFromStackNow(Fragment fragment) {
		if(fragment != null) {
			FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commit();
			// popBackStackImmediate first runs pending transactions, including the remove above,
			// before it returns.
			fm.popBackStackImmediate();
		}
	}
}
