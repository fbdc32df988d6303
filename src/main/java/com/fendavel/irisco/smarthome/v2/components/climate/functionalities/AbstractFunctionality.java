/*
 * Bundles the button, label, text view and optional extra view that make up one climate feature on
 * screen. Callers reach each view through getters and show or hide all of them at once through
 * visibility.
 */
package com.fendavel.irisco.smarthome.v2.components.climate.functionalities;

import android.view.View;
import android.widget.TextView;

import com.fendavel.irisco.views.CircularImageButton;

public abstract class AbstractFunctionality {

	private final CircularImageButton button;

	private final TextView label;

	private final TextView text;

	/**
	 * May be null, in which case visibility leaves it untouched.
	 */
	private final View layout;

	/**
	 * Package-private, so only code in this package, such as the subclasses, can build one.
	 */
	AbstractFunctionality(CircularImageButton button, TextView label, TextView text, View layout) {
		this.button = button;
		this.label = label;
		this.text = text;
		this.layout = layout;
	}

	public CircularImageButton getButton() {
		return button;
	}

	public TextView getLabel() {
		return label;
	}

	public TextView getText() {
		return text;
	}

	/**
	 * Sets the visibility of all views of this functionality.
	 */
	public AbstractFunctionality visibility(int visibility) {
		button.setVisibility(visibility);
		label.setVisibility(visibility);
		text.setVisibility(visibility);
		// Guards the optional view so a feature without one can still be hidden.
		if (layout != null) {
			layout.setVisibility(visibility);
		}
		return this;
	}
}
