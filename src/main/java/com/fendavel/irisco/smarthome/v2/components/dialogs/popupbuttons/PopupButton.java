/*
 * Immutable description of one action button for PopupButtonDialog: its icon, its click action and
 * whether it starts selected.
 */
package com.fendavel.irisco.smarthome.v2.components.dialogs.popupbuttons;

import android.graphics.drawable.Drawable;
import android.view.View;

public class PopupButton {

	private final Drawable drawable;

	private final View.OnClickListener onClickListener;

	private final boolean selected;

	public PopupButton(Drawable drawable, View.OnClickListener onClickListener, boolean selected) {
		this.drawable = drawable;
		this.onClickListener = onClickListener;
		this.selected = selected;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public boolean isSelected() {
		return selected;
	}
}
