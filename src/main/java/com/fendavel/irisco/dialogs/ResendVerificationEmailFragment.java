/*
 * Shows a resend-verification-email screen with a close button, an icon and a title. Close pops
 * the host's fragment back stack, and a non-null, non-default design controller recolors the
 * background, icons and title.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class ResendVerificationEmailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_resend_verification_email, container, false);
        ImageButton close = (ImageButton) view.findViewById(R.id.buttonXResendVerificationEmailFragment);
        ImageView icon = (ImageView) view.findViewById(R.id.imageViewIconResendVerificationEmailFragment);
        TextView title = (TextView) view.findViewById(R.id.textViewResendVerificationEmailFragment);
        // The click listener holds the activity only weakly. If the activity has been collected,
        // the click is ignored.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());

        close.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // Popping after the state is saved would throw IllegalStateException, so the click
                // does nothing then.
                if (fragmentManager.isStateSaved()) {
                    return;
                }
                fragmentManager.popBackStack();
            }
        });

        DesignController designController = DesignController.getInstance(getActivity());
        // A null or default controller keeps the layout's own colors; otherwise both icons are
        // tinted with iconColor, with white as the fallback.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            DesignController.setColor(close.getDrawable(), "iconColor", Color.WHITE);
            DesignController.setColor(icon.getBackground(), "iconColor", Color.WHITE);
            designController.setGeneralTextColor(title);
        }

        return view;
    }


}
