/*
 * Passes each click listener on to the standard button for dispatch, then records it for later
 * reading. The getter returns null before any listener is set.
 */
package com.fendavel.irisco.smarthome.v2.components.dialogs.popupbuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import java.lang.ref.WeakReference;

/**
 * Image button that keeps a weak reference to its click listener so it can be read back.
 *
 */
public class DummyButton extends AppCompatImageButton {

	/**
	 * Null until the first setOnClickListener call, and get yields null once the referent has been
	 * cleared.
	 */
	private WeakReference<View.OnClickListener> onClickListener;

	public DummyButton(Context context) {
		super(context);
	}

	public DummyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DummyButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setOnClickListener(@Nullable OnClickListener onClickListener) {
		super.setOnClickListener(onClickListener);
		// Setting null wraps null, so the getter afterwards returns null as well.
		this.onClickListener = new WeakReference<>(onClickListener);
	}

	@Nullable
	public OnClickListener getOnClickListener() {
		return onClickListener == null ? null : onClickListener.get();
	}
}
