/*
 * Inflates the change-notice layout and, once the view exists, attaches one shared click listener
 * to the accept button and the letter button.
 */
package com.fendavel.irisco.subscriptionplan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;

public class ChangeNoticeFragment extends Fragment {
    private View acceptButton, doThisLetterButton;
    /**
     * Shared by both buttons; it branches on the id of the clicked view.
     */
    private View.OnClickListener onClickListener = (v) -> {
        switch (v.getId()) {

        }

    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.change_notice_fragment,container,false);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() is non-null here because onCreateView has returned the inflated layout.
        acceptButton =  getView().findViewById(R.id.i_accept_btn);
        doThisLetterButton = getView().findViewById(R.id.tothisLetter_btn);

        acceptButton.setOnClickListener(onClickListener);
        doThisLetterButton.setOnClickListener(onClickListener);
    }
}
