/*
 * Shows a dialog with a device name, a close button and one to four action buttons built from
 * PopupButton entries. A static field tracks the current dialog. Building a new one dismisses the
 * tracked one, and closing through any button or detaching from the window clears the field.
 */
package com.fendavel.irisco.smarthome.v2.components.dialogs.popupbuttons;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.views.CircularImageButton;

import java.util.Collection;

/**
 * Popup dialog with device buttons.
 */
public class PopupButtonDialog extends AlertDialog {

	/**
	 * The dialog most recently built, or null once it has been closed.
	 */
	private static PopupButtonDialog instance;

	private final Collection<PopupButton> actions;

	private final String deviceName;

	public PopupButtonDialog(@Nullable Context context, @NonNull String humanName, @NonNull Collection<PopupButton> actions) {
		// A null context falls back to the application's current activity.
		super(context == null ? RiscoApplication.getCurrentInstance().getCurrentActivity() : context);
		if (instance != null) {
			instance.dismiss();
			instance = null;
		}
		// Runs after the previous dialog was dismissed, so a rejected build still closes the old
		// one.
		if (actions.isEmpty()) {
			throw new IllegalArgumentException("No button defined");
		} else if (actions.size() > 4) {
			throw new IllegalArgumentException("Four buttons maximum alllowed");
		}
		deviceName = humanName;
		this.actions = actions;
		instance = this;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clears the field only if no newer dialog has replaced this one.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shv2_dialog_popupbuttons);

		final TextView deviceNameView = findViewById(R.id.deviceNameText);
		deviceNameView.setText(deviceName);

		final ImageButton negativeButton = findViewById(R.id.alertNegativeButton);
		negativeButton.setOnClickListener(view -> {
			instance = null;
			dismiss();
		});

		// Listed in reverse order, so the first action lands on sh2_button4. For example, two
		// actions show sh2_button4 and sh2_button3 and hide the other two.
		final CircularImageButton[] buttons = new CircularImageButton[] {
				findViewById(R.id.sh2_button4), findViewById(R.id.sh2_button3), findViewById(R.id.sh2_button2), findViewById(R.id.sh2_button1)
		};
		// hide unused buttons
		for (int i = 0; i < 4; i++) {
			buttons[i].setVisibility(i < actions.size() ? View.VISIBLE : View.GONE);
		}
		int i = 0;
		for (final PopupButton popupButton : actions) {
			final int j = i;
			buttons[j].setImageDrawable(popupButton.getDrawable());
			buttons[j].setOnClickListener(view -> {
				// The entry's listener must be non-null, and it runs before the dialog closes.
				popupButton.getOnClickListener().onClick(view);
				instance = null;
				dismiss();
			});
			buttons[j].setSelected(popupButton.isSelected());
			i++;
		}
	}
}
