/*
 * Shows a dialog fragment with an optional close button, image, title, message, two text fields
 * and positive and negative buttons. Values come from the long constructor or from setters and are
 * kept in fields. onCreateView copies them into the inflated views, and each setter also pushes
 * its value into its view once the view exists, so setters work both before and after the view is
 * built. Positive and negative clicks go to a DialogFragmentCallback with WHICH_POSITIVE or
 * WHICH_NEGATIVE, while the close button only dismisses. A non-default DesignController restyles
 * the views.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class Dialog5 extends DialogFragment {

    private ImageButton mButtonX;
    private ImageView mImageView;
    private TextView mTextViewTitle;
    private TextView mTextViewMessage;
    private EditText mEditText1;
    private EditText mEditText2;
    private Button mButtonPositive;
    private Button mButtonNegative;

    /**
     * Every element defaults to View.VISIBLE, so a dialog built with the no-argument constructor
     * shows all of them.
     */
    private int mButtonXVisibility = View.VISIBLE;
    private int mImageViewVisibility = View.VISIBLE;
    private int mEditText1Visibility = View.VISIBLE;
    private int mEditText2Visibility = View.VISIBLE;
    private int mButtonPositiveVisibility = View.VISIBLE;
    private int mButtonNegativeVisibility = View.VISIBLE;
    /**
     * Values passed as the second argument to DialogFragmentCallback.onClick, telling the callback
     * which button was pressed.
     */
    public static final int WHICH_POSITIVE = 0;
    public static final int WHICH_NEGATIVE = 1;

    private Drawable mImageViewImage;
    private String mTitle;
    private String mMessage;
    private String mTextButtonPositive;
    private String mTextButtonNegative;
    private String mTextHintEditText1;
    private String mTextHintEditText2;

    private DialogFragmentCallback mDialogFragmentCallback;

    /**
     * All the elements in the dialog are optional and depend on the parameters you choose to pass.
     */
    public Dialog5(int buttonXVisibility, int imageViewVisibility, Drawable imageViewImage, String title, String message,
                   int buttonPositiveVisibility, String textButtonPositive, int buttonNegativeVisibility, String textButtonNegative,
                   int editText1Visibility, String textHintEditText1, int editText2Visibility, String textHintEditText2) {
        // Visibility arguments take View constants such as VISIBLE, INVISIBLE or GONE and replace
        // the VISIBLE defaults.
        mButtonXVisibility = buttonXVisibility;
        mImageViewVisibility = imageViewVisibility;
        mImageViewImage = imageViewImage;
        mTitle = title;
        mMessage = message;
        mButtonPositiveVisibility = buttonPositiveVisibility;
        mTextButtonPositive = textButtonPositive;
        mButtonNegativeVisibility = buttonNegativeVisibility;
        mTextButtonNegative = textButtonNegative;
        mEditText1Visibility = editText1Visibility;
        mTextHintEditText1 = textHintEditText1;
        mEditText2Visibility = editText2Visibility;
        mTextHintEditText2 = textHintEditText2;
    }

    /**
     * The framework recreates fragments through this constructor, so after recreation the texts
     * and image passed earlier are null and every element is visible again.
     */
    public Dialog5() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with the transparent window set in onViewCreated, only the layout's own
        // background shows.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_5, container, false);
        mButtonX = view.findViewById(R.id.buttonXDialog5);
        mImageView = view.findViewById(R.id.imageViewImageDialog5);
        mTextViewTitle = view.findViewById(R.id.textViewTitleDialog5);
        mTextViewMessage = view.findViewById(R.id.textViewMessageDialog5);
        mEditText1 = view.findViewById(R.id.editText1Dialog5);
        mEditText2 = view.findViewById(R.id.editText2Dialog5);
        mButtonPositive = view.findViewById(R.id.buttonPositiveDialog5);
        mButtonNegative = view.findViewById(R.id.buttonNegativeDialog5);
        // A null title or message clears the text view.
        mTextViewTitle.setText(mTitle);
        mTextViewMessage.setText(mMessage);
        // The image is set as the view background, not its source, which is why setIconColor below
        // tints getBackground().
        mImageView.setBackground(mImageViewImage);
        mButtonX.setVisibility(mButtonXVisibility);
        mImageView.setVisibility(mImageViewVisibility);
        mEditText1.setVisibility(mEditText1Visibility);
        mEditText2.setVisibility(mEditText2Visibility);
        mButtonPositive.setVisibility(mButtonPositiveVisibility);
        mButtonNegative.setVisibility(mButtonNegativeVisibility);

        // A null hint keeps whatever hint the layout defines.
        if (mTextHintEditText1 != null) {
            mEditText1.setHint(mTextHintEditText1);
        }

        if (mTextHintEditText2 != null) {
            mEditText2.setHint(mTextHintEditText2);
        }

        // Button labels follow the same rule as the hints: null keeps the text from the layout.
        if (mTextButtonPositive != null) {
            mButtonPositive.setText(mTextButtonPositive);
        }

        if (mTextButtonNegative != null) {
            mButtonNegative.setText(mTextButtonNegative);
        }

        // The listeners reach the fragment through a weak reference and do nothing once it has
        // been collected.
        final WeakReference<Dialog5> weakThis = new WeakReference<>(this);
        mButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Dialog5 dialog5 = weakThis.get();
                if (dialog5 == null) {
                    return;
                }

                dialog5.dismiss();
            }
        });

        // The positive and negative buttons do not dismiss the dialog. The callback receives the
        // fragment and decides what to do, and with no callback set the click has no effect.
        mButtonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Dialog5 dialog5 = weakThis.get();
                if (dialog5 == null) {
                    return;
                }

                if (dialog5.mDialogFragmentCallback != null) {
                    dialog5.mDialogFragmentCallback.onClick(dialog5, WHICH_POSITIVE);
                }
            }
        });

        mButtonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Dialog5 dialog5 = weakThis.get();
                if (dialog5 == null) {
                    return;
                }

                if (dialog5.mDialogFragmentCallback != null) {
                    dialog5.mDialogFragmentCallback.onClick(dialog5, WHICH_NEGATIVE);
                }
            }
        });

        // Needs the fragment attached to an activity, since both typefaces are built from the
        // activity's assets.
        final Typeface latoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        final Typeface latoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        mTextViewTitle.setTypeface(latoBold);
        mTextViewMessage.setTypeface(latoRegular);
        mEditText1.setTypeface(latoRegular);
        mEditText2.setTypeface(latoRegular);
        mButtonPositive.setTypeface(latoRegular);
        mButtonNegative.setTypeface(latoRegular);

        // Only a non-default design controller restyles the background, texts, fields and buttons.
        DesignController dc = DesignController.getInstance(getActivity());
        if (!(dc instanceof DefaultDesignController)) {
            dc.setScreenBackground(view);
            dc.setGeneralTextColor(mTextViewTitle);
            dc.setGeneralTextColor(mTextViewMessage);
            dc.styleEditText(mEditText1);
            dc.styleEditText(mEditText2);
            dc.styleMainButton(mButtonPositive);
            // Only the positive button gets main-button styling; the negative button receives the
            // general text color.
            dc.setGeneralTextColor(mButtonNegative);

            // Tints the drawable set as the image background earlier in this method.
            dc.setIconColor(mImageView.getBackground());
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Dialog dialog = getDialog();
        // Removes the title bar and clears the window background so the rounded or themed layout
        // is the only visible frame.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Without a callback, the positive and negative buttons do nothing when clicked.
     */
    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
        mDialogFragmentCallback = dialogFragmentCallback;
    }

    /**
     * Stores the value for onCreateView and, if the view already exists, updates it at once.
     */
    public void setTitle(String title) {
        mTitle = title;
        if (mTextViewTitle != null) {
            mTextViewTitle.setText(mTitle);
        }
    }

    public void setMessage(String message) {
        mMessage = message;
        if (mTextViewMessage != null) {
            mTextViewMessage.setText(mMessage);
        }
    }

    public void setTextButtonPositive(String textButtonPositive) {
        mTextButtonPositive = textButtonPositive;
        if (mButtonPositive != null) {
            mButtonPositive.setText(mTextButtonPositive);
        }
    }

    public void setTextButtonNegative(String textButtonNegative) {
        mTextButtonNegative = textButtonNegative;
        if (mButtonNegative != null) {
            mButtonNegative.setText(mTextButtonNegative);
        }
    }

    /**
     * Unlike onCreateView, this passes null straight to setHint, so a null argument clears the
     * hint once the view exists.
     */
    public void setTextHintEditText1(String textHintEditText1) {
        mTextHintEditText1 = textHintEditText1;
        if (mEditText1 != null) {
            mEditText1.setHint(mTextHintEditText1);
        }
    }

    public void setTextHintEditText2(String textHintEditText2) {
        mTextHintEditText2 = textHintEditText2;
        if (mEditText2 != null) {
            mEditText2.setHint(mTextHintEditText2);
        }
    }

    public void setImageViewImage(Drawable imageViewImage) {
        mImageViewImage = imageViewImage;
        if (mImageView != null) {
            mImageView.setBackground(mImageViewImage);
        }
    }

    /**
     * Expects a View visibility constant; it controls the close button.
     */
    public void setButtonCloseVisibility(int buttonCClosevisibility) {
        mButtonXVisibility = buttonCClosevisibility;
        if (mButtonX != null) {
            mButtonX.setVisibility(mButtonXVisibility);
        }
    }

    public void setImageViewvisibility(int imageViewaVisibility) {
        mImageViewVisibility = imageViewaVisibility;
        if (mImageView != null) {
            mImageView.setVisibility(mImageViewVisibility);
        }
    }

    public void setEditText1Visibility(int editText1Visibility) {
        mEditText1Visibility = editText1Visibility;
        if (mEditText1 != null) {
            mEditText1.setVisibility(mEditText1Visibility);
        }
    }

    public void setEditText2Visibility(int editText2Visibility) {
        mEditText2Visibility = editText2Visibility;
        if (mEditText2 != null) {
            mEditText2.setVisibility(mEditText2Visibility);
        }
    }

    public void setButtonPositiveVisibility(int buttonPositiveVisibility) {
        mButtonPositiveVisibility = buttonPositiveVisibility;
        if (mButtonPositive != null) {
            mButtonPositive.setVisibility(mButtonPositiveVisibility);
        }
    }

    public void setButtonNegativeVisibility(int buttonNegativeVisibility) {
        mButtonNegativeVisibility = buttonNegativeVisibility;
        if (mButtonNegative != null) {
            mButtonNegative.setVisibility(mButtonNegativeVisibility);
        }
    }
}
