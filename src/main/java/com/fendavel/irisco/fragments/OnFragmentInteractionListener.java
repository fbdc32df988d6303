package com.fendavel.irisco.fragments;

/**
 * Callback for passing an interaction in a fragment to its host.
 */
public interface OnFragmentInteractionListener {
	/**
	 * The meaning of id is agreed between fragment and host.
	 */
	public abstract void onFragmentInteraction(String id);
}
