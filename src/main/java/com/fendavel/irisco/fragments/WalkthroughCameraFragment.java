package com.fendavel.irisco.fragments;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;

/**
 * One page of the camera controls walkthrough: a picture of one control drawn where the control
 * sits on the camera screen (rect, in the pager's coordinates) and its explanation next to it.
 * Without a picture the control's view is drawn as it looks now.
 */
public class WalkthroughCameraFragment extends Fragment {

    private int mPosition;
    private View mView;
    private String mLabel;
    private Rect mRect;
    private Bitmap mBitmap;

    public WalkthroughCameraFragment() {
    }

    public WalkthroughCameraFragment(int position, View view, String label, Rect rect, Bitmap bitmap) {
        mPosition = position;
        mView = view;
        mLabel = label;
        mRect = rect;
        mBitmap = bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_walkthrough_camera, container, false);
        ImageView imageView = (ImageView) root.findViewById(R.id.imageViewWalkthroughCamera);
        TextView textView = (TextView) root.findViewById(R.id.textViewWalkthroughCamera);

        textView.setText(mLabel);
        textView.setTypeface(ConstantsRisco.getTypefaceLatoRegular(requireActivity().getAssets()));

        Bitmap picture = mBitmap;
        if (picture == null && mView != null && mView.getWidth() > 0 && mView.getHeight() > 0) {
            picture = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
            mView.draw(new android.graphics.Canvas(picture));
        }
        if (picture != null) {
            imageView.setImageBitmap(picture);
        }

        if (mRect != null) {
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(mRect.width(), mRect.height());
            imageParams.leftMargin = mRect.left;
            imageParams.topMargin = mRect.top;
            imageView.setLayoutParams(imageParams);

            // The text goes under the control, or above it when the control is low on the screen.
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            boolean controlIsLow = container != null && mRect.centerY() > container.getHeight() / 2;
            textParams.addRule(controlIsLow ? RelativeLayout.ABOVE : RelativeLayout.BELOW, R.id.imageViewWalkthroughCamera);
            textView.setLayoutParams(textParams);
        }
        root.setTag(mPosition);
        return root;
    }
}
