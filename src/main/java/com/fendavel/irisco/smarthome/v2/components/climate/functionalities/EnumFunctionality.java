/*
 * Adds a current enum value and the list of allowed choices to a climate feature. Both are set
 * through chainable methods returning this typed instance.
 */
package com.fendavel.irisco.smarthome.v2.components.climate.functionalities;

import android.view.View;
import android.widget.TextView;

import com.fendavel.irisco.views.CircularImageButton;

import java.util.List;

public class EnumFunctionality<T extends Enum> extends AbstractFunctionality {

	private T value;

	/**
	 * Stays null until setEnums is called.
	 */
	private List<T> enums;

	public EnumFunctionality(CircularImageButton button, TextView label, TextView text, View layout) {
		super(button, label, text, layout);
	}

	public List<T> getEnums() {
		return enums;
	}

	public EnumFunctionality<T> setEnums(List<T> enums) {
		this.enums = enums;
		return this;
	}

	public T getValue() {
		return value;
	}

	public EnumFunctionality<T> value(T value) {
		this.value = value;
		return this;
	}

	/**
	 * Narrows the return type so chains such as visibility(View.GONE).value(x) keep the
	 * EnumFunctionality<T> type.
	 */
	@Override
	public EnumFunctionality<T> visibility(int visibility) {
		super.visibility(visibility);
		return this;
	}
}
