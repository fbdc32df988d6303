/*
 * Builds the app's custom dialogs from layout resources. Each static method inflates a layout into
 * an AlertDialog, sets Lato typefaces and texts, and restyles views when a non-default
 * DesignController is present. It then wires the buttons to the caller's
 * DialogInterface.OnClickListener, which receives one of the BUTTON_* codes. Methods returning
 * AlertDialog leave it unshown for the caller to show(), while the void methods near the end show
 * theirs at once. Button handlers reach the dialog through a WeakReference and mostly dismiss
 * before notifying, and the one mutable static, the billing retry counter, changes the billing
 * message from one dialog to the next. The site notices can lead into openSitesScreen, which swaps
 * a SitesFragment into a container.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 All dialogs that have a graphic UI elements should be placed here.
 **/
public class DialogUI {

    /**
     * Codes passed as the second argument to the caller's listener. They are this class's own
     * values, not the platform's DialogInterface.BUTTON_* constants, which are negative, so
     * listeners must compare against these fields.
     */
    public static final int BUTTON_POSITIVE = 0;
    public static final int BUTTON_NEGATIVE = 1;
    /**
     * Sent by the zone-presence Mute button after dismissing, and by every tap on the no-HDD
     * checkbox while that dialog stays open.
     */
    public static final int BUTTON_MUTE = 2;
    public static final int BUTTON_SEND_DELAY = 3;
    /**
     * Sent only by the close view of the save_changes dialogs, and there the listener runs before
     * the dialog is dismissed.
     */
    public static final int BUTTON_NUTRAL = 43;
    /**
     * Shares the value 3 with BUTTON_SEND_DELAY. Only the billing dialog sends it and only the
     * panic dialog sends the other, so a listener tells them apart by which dialog it was given
     * to.
     */
    public static final int BUTTON_SEND_LOGS = 3;

    /**
     * Counts OK presses across billing error dialogs. Being static, it carries over from one
     * billing dialog to the next for as long as the process lives. OK adds one after the listener
     * has run, while Send logs and the X set it back to 0.
     */
    private static int retryBillingErrorAmmount = 0;

    /**
     * Builds a non-cancelable, single-button error dialog and returns it unshown.
     * titleImageResource, when not null, is drawn above the title. With a null listener, OK just
     * closes the dialog.
     */
    public static AlertDialog dialogErrorMessage(final Activity activity, ViewGroup container,
                                                 String title, String message,
                                                 String ok, Drawable titleImageResource,
                                                 final DialogInterface.OnClickListener onClickListener)
    {
        LayoutInflater mInflater = activity.getLayoutInflater();
        View v = mInflater.inflate(R.layout.dialog_error_message, container, false);
        // The error_dialog_style theme can only be chosen through the builder, so it is fixed
        // before create().
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.error_dialog_style);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        // A transparent window background hides the default dialog frame, so only the inflated
        // layout's own background shows. getWindow() can return null, hence the check.
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Non-cancelable, so Back and touches outside do nothing and the OK button is the only way
        // to close it.
        dialog.setCancelable(false);
        Button buttonOk = v.findViewById(R.id.buttonOkDialogErrorMessage);
        TextView textViewTitle = v.findViewById(R.id.textViewTitleDialogErrorMessage);
        TextView textViewMessage = v.findViewById(R.id.textViewMessageDialogErrorMessage);

        // Bold is used for titles and regular for messages and buttons, the same split the other
        // dialogs follow.
        Typeface fontBold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface fontReg = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonOk.setTypeface(fontReg);

        textViewTitle.setTypeface(fontBold);
        textViewMessage.setTypeface(fontReg);

        // The drawable goes into the top slot of the title's compound drawables (left, top, right,
        // bottom), so it renders above the text.
        if (titleImageResource != null)
            textViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, titleImageResource, null, null);

        DesignController designController = DesignController.getInstance(activity);
        // Theming runs only when a DesignController exists and is not the default one. Otherwise
        // the colours from the layout stay as inflated.
        if ((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(v);

            // Index 1 is the top slot, the one filled from titleImageResource above.
            if (textViewTitle.getCompoundDrawables().length>0)
                designController.setIconColor(textViewTitle.getCompoundDrawables()[1]);

            designController.styleMainButton(buttonOk);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
        }

        textViewTitle.setText(title);
        textViewMessage.setText(message);
        buttonOk.setText(ok);

        // The click handlers hold the dialog only weakly, so they do not keep it reachable. If it
        // has already been collected, the click is ignored.
        final WeakReference<AlertDialog> refDialog=new WeakReference<>(dialog);

        buttonOk.setOnClickListener(view -> {
            AlertDialog dialog1 = refDialog.get();
            if (dialog1 == null) return;
            dialog1.dismiss();

            // The dialog is dismissed before the listener runs, so the listener may show another
            // dialog straight away.
            if (onClickListener != null) onClickListener.onClick(dialog1,BUTTON_POSITIVE);
        });

        return dialog;
    }

    /**
     * Builds the billing retry dialog on the activity that ConstantsRisco.getActivity() returns,
     * and returns it unshown. attemptsCount is formatted into the message. The title text is not
     * set here, so it comes from the layout.
     */
    public static AlertDialog dialogBillingErrorMessage(int attemptsCount, final DialogInterface.OnClickListener onClickListener)
    {
        final Activity activity = ConstantsRisco.getActivity();
        // Any dialog DialogManager is showing, including the site-switch loading dialog, is
        // dismissed first so this one is not stacked on top of them.
        DialogManager.getInstance().dismissDialog();
        DialogManager.getInstance().dismissSiteSwitchDialogLoading();
        LayoutInflater mInflater = activity.getLayoutInflater();
        // With a null parent, the root view's layout_* attributes from the XML are not applied.
        View v = mInflater.inflate(R.layout.dialog_error_message_billing, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.error_dialog_style);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        // Here the X is an ImageButton, unlike the ImageView close views in the other dialogs.
        ImageButton x  = v.findViewById(R.id.buttonXDialog);
        Button buttonOk = v.findViewById(R.id.buttonOkDialogErrorMessage);
        TextView textViewTitle = v.findViewById(R.id.textViewTitleDialogErrorMessage);
        TextView textViewMessage = v.findViewById(R.id.textViewMessageDialogErrorMessage);
        TextView textViewSendLogs = v.findViewById(R.id.send_logs);

        Typeface fontBold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface fontReg = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonOk.setTypeface(fontReg);
        textViewTitle.setTypeface(fontBold);
        textViewMessage.setTypeface(fontReg);

        DesignController designController = DesignController.getInstance(activity);
        if ((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(v);

            if (textViewTitle.getCompoundDrawables().length>0)
                designController.setIconColor(textViewTitle.getCompoundDrawables()[0]);

            designController.styleMainButton(buttonOk);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
        }
        // The message is chosen by the shared counter. With a count of 0, 1 or 2 the
        // trying_to_subscribe text is shown, so after two OK presses the count is 2 and this text
        // still appears. After a third press it is 3 and subscription_trouble is used. Both
        // formats receive attemptsCount.
        if(retryBillingErrorAmmount < 3) {
            textViewMessage.setText(String.format(activity.getString(R.string.trying_to_subscribe), attemptsCount));
        }else
            textViewMessage.setText(String.format(activity.getString(R.string.subscription_trouble), attemptsCount));

        final WeakReference<AlertDialog> refDialog=new WeakReference<>(dialog);

        buttonOk.setOnClickListener(view -> {
            AlertDialog dialog1 = refDialog.get();
            if (dialog1 == null) return;
            dialog1.dismiss();

            if (onClickListener != null) onClickListener.onClick(dialog1, BUTTON_POSITIVE);
            // The counter rises only after the listener returns. A billing dialog built
            // synchronously inside that listener therefore still sees the previous count.
            retryBillingErrorAmmount++;
            });

        // Send logs reports BUTTON_SEND_LOGS and starts the retry count over from 0.
        textViewSendLogs.setOnClickListener(view -> {
            AlertDialog dialog1 = refDialog.get();
            if (dialog1 == null) return;
            dialog1.dismiss();

            if (onClickListener != null) onClickListener.onClick(dialog1, BUTTON_SEND_LOGS);
            retryBillingErrorAmmount = 0;
        });

        // The X reports BUTTON_NEGATIVE and also resets the count, so the next billing error opens
        // with the trying text again.
        x.setOnClickListener(v1 -> {
            AlertDialog dialog12 = refDialog.get();
            if (dialog12 == null) return;
            dialog12.dismiss();

            if (onClickListener != null) onClickListener.onClick(dialog12, BUTTON_NEGATIVE);
            retryBillingErrorAmmount = 0;
        });

        return dialog;
    }

    /**
     * Like dialogErrorMessage, with an extra X that dismisses and reports BUTTON_NEGATIVE while OK
     * reports BUTTON_POSITIVE. It is non-cancelable and returned unshown.
     */
    public static AlertDialog dialogErrorMessageWithCancel(final Activity activity, ViewGroup container,
                                                           String title, String message,
                                                           String ok, Drawable titleImageResource,
                                                           final DialogInterface.OnClickListener onClickListener)
    {
        LayoutInflater mInflater = activity.getLayoutInflater();
        View v = mInflater.inflate(R.layout.dialog_error_message_with_cancel, container, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.error_dialog_style);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        Button buttonOk = v.findViewById(R.id.buttonOkDialogErrorMessage);
        TextView textViewTitle = v.findViewById(R.id.textViewTitleDialogErrorMessage);
        TextView textViewMessage = v.findViewById(R.id.textViewMessageDialogErrorMessage);
        ImageView x  = v.findViewById(R.id.buttonXDialog);

        Typeface fontBold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface fontReg = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonOk.setTypeface(fontReg);
        textViewTitle.setTypeface(fontBold);
        textViewMessage.setTypeface(fontReg);

        if (titleImageResource != null)
            textViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, titleImageResource, null, null);

        DesignController designController = DesignController.getInstance(activity);
        if ((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(v);

            if (textViewTitle.getCompoundDrawables().length>0)
                designController.setIconColor(textViewTitle.getCompoundDrawables()[0]);

            designController.styleMainButton(buttonOk);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
        }

        textViewTitle.setText(title);
        textViewMessage.setText(message);
        buttonOk.setText(ok);

        final WeakReference<AlertDialog> refDialog=new WeakReference<>(dialog);

        // Each handler dismisses before calling the listener, so the listener may open another
        // dialog right away.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = refDialog.get();
                if (dialog == null) return;
                dialog.dismiss();

                if (onClickListener != null) onClickListener.onClick(dialog,BUTTON_POSITIVE);
            }
        });


        x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = refDialog.get();
                if (dialog == null) return;
                dialog.dismiss();

                if (onClickListener != null) onClickListener.onClick(dialog,BUTTON_NEGATIVE);
            }
        });

        return dialog;
    }


    /**
     * This overload takes a CharSequence message, so a Spanned text keeps its styling. A plain
     * String argument binds to the String overload above, which behaves the same way.
     */
    public static AlertDialog dialogErrorMessageWithCancel(final Activity activity, ViewGroup container,
                                                           String title, CharSequence message,
                                                           String ok, Drawable titleImageResource,
                                                           final DialogInterface.OnClickListener onClickListener)
    {
        LayoutInflater mInflater = activity.getLayoutInflater();
        View v = mInflater.inflate(R.layout.dialog_error_message_with_cancel, container, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.error_dialog_style);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        Button buttonOk = v.findViewById(R.id.buttonOkDialogErrorMessage);
        TextView textViewTitle = v.findViewById(R.id.textViewTitleDialogErrorMessage);
        TextView textViewMessage = v.findViewById(R.id.textViewMessageDialogErrorMessage);
        ImageView x  = v.findViewById(R.id.buttonXDialog);

        Typeface fontBold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface fontReg = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonOk.setTypeface(fontReg);
        textViewTitle.setTypeface(fontBold);
        textViewMessage.setTypeface(fontReg);

        if (titleImageResource != null)
            textViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, titleImageResource, null, null);

        DesignController designController = DesignController.getInstance(activity);
        if ((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(v);

            if (textViewTitle.getCompoundDrawables().length>0)
                designController.setIconColor(textViewTitle.getCompoundDrawables()[0]);

            designController.styleMainButton(buttonOk);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
        }

        textViewTitle.setText(title);
        // Passing the CharSequence straight to setText keeps any spans it carries.
        textViewMessage.setText(message);
        buttonOk.setText(ok);

        final WeakReference<AlertDialog> refDialog=new WeakReference<>(dialog);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = refDialog.get();
                if (dialog == null) return;
                dialog.dismiss();

                if (onClickListener != null) onClickListener.onClick(dialog,BUTTON_POSITIVE);
            }
        });


        x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = refDialog.get();
                if (dialog == null) return;
                dialog.dismiss();

                if (onClickListener != null) onClickListener.onClick(dialog,BUTTON_NEGATIVE);
            }
        });

        return dialog;
    }

    /**
     * Two-button prompt with a message and no title, returned unshown. Neither button dismisses
     * the dialog: the listener receives it with BUTTON_POSITIVE or BUTTON_NEGATIVE and must
     * dismiss it itself. It stays cancelable, so Back closes it without calling the listener.
     */
    public static AlertDialog dialogTwoButtons(final Activity activity, ViewGroup container, String message,
                                        final DialogInterface.OnClickListener onClickListener)
    {
        LayoutInflater mInflater = activity.getLayoutInflater();
        View v = mInflater.inflate(R.layout.dialog_two_buttons, container, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.error_dialog_style);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        LinearLayout linearBackground = v.findViewById(R.id.linearLayoutBackgroundDialogTwoButtons);
        TextView textViewMessage = v.findViewById(R.id.textViewMessageDialogTwoButtons);
        Button buttonPositive = v.findViewById(R.id.buttonPositiveDialogTwoButtons);
        Button buttonNegative = v.findViewById(R.id.buttonNegativeDialogTwoButtons);

        Typeface fontReg = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        textViewMessage.setTypeface(fontReg);
        buttonPositive.setTypeface(fontReg);
        buttonNegative.setTypeface(fontReg);

        textViewMessage.setText(message);

        final WeakReference<AlertDialog> refDialog=new WeakReference<>(dialog);

        // refDialog.get() is passed through unchecked, so the listener may receive null if the
        // dialog has already been collected.
        buttonPositive.setOnClickListener(view -> {
            if (onClickListener != null) onClickListener.onClick(refDialog.get(), BUTTON_POSITIVE);
        });

        buttonNegative.setOnClickListener(view -> {
            if (onClickListener != null) onClickListener.onClick(refDialog.get(),BUTTON_NEGATIVE);
        });

        DesignController designController = DesignController.getInstance(activity);
        if ((designController != null) && !(designController instanceof DefaultDesignController)) {
            // Here the background goes on the inner LinearLayout rather than the root view. Both
            // button styles and both divider tints are applied as well.
            designController.setScreenBackground(linearBackground);

            designController.styleMainButton(buttonPositive);
            designController.styleMainButton(buttonNegative);
            designController.setGeneralTextColor(textViewMessage);

            ImageView hDivider = v.findViewById(R.id.imageViewDividerDialogTwoButtons);
            ImageView vDivider = v.findViewById(R.id.imageViewVerticalDividerDialogTwoButtons);

            designController.setImageColor(hDivider);
            designController.setImageColor(vDivider);
        }


        return dialog;
    }

    /**
     * Yes/no confirmation using the default dialog theme rather than error_dialog_style, returned
     * unshown. Null texts keep the layout's own strings. Yes reports BUTTON_POSITIVE and No
     * reports BUTTON_NEGATIVE, each after dismissing.
     */
    public static AlertDialog dialogDelete(final Activity activity, ViewGroup container,
                                           String titleText, String yesText,
                                           String noText, final DialogInterface.OnClickListener onClickListener)
    {
        LayoutInflater mInflater = activity.getLayoutInflater();
        View view = mInflater.inflate(R.layout.dialog_delete_image, container, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        TextView title = view.findViewById(R.id.title);
        Button yes = view.findViewById(R.id.buttonYes);
        Button no = view.findViewById(R.id.buttonNo);

        Typeface fontBold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface fontReg = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        title.setTypeface(fontBold);
        yes.setTypeface(fontReg);
        no.setTypeface(fontReg);

        DesignController designController = DesignController.getInstance(activity);
        if ((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);

            if (title.getCompoundDrawables().length>0)
                designController.setIconColor(title.getCompoundDrawables()[0]);

            // Only Yes gets the main button style, so No keeps its look from the layout.
            designController.styleMainButton(yes);
            designController.setGeneralTextColor(title);
        }

        if(titleText != null) title.setText(titleText);
        if(yesText != null) yes.setText(yesText);
        if(noText != null) no.setText(noText);

        final WeakReference<AlertDialog> refDialog=new WeakReference<>(dialog);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                AlertDialog dialog = refDialog.get();
                if (dialog == null) return;
                dialog.dismiss();

                if (onClickListener != null) onClickListener.onClick(dialog,BUTTON_POSITIVE);
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = refDialog.get();
                if (dialog == null) return;
                dialog.dismiss();

                if (onClickListener != null) onClickListener.onClick(dialog,BUTTON_NEGATIVE);
            }
        });

        return dialog;
    }

    /**
     * Success notice whose OK dismisses it and then passes the clicked button view to a
     * View.OnClickListener, not a dialog listener. It is left cancelable, so Back closes it
     * without the callback. It is returned unshown.
     */
    public static AlertDialog dialogPasswordSuccessfullyChanged(Activity activity, ViewGroup container, final View.OnClickListener onOkClickListener)
    {
        LayoutInflater mInflater = activity.getLayoutInflater();

        View v = mInflater.inflate(R.layout.dialog_password_successfully_changed, container, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);

        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView textViewTitle = v.findViewById(R.id.textViewTitlePasswordSuccessfullyChanged);
        TextView textViewMessage = v.findViewById(R.id.textViewMessagePasswordSuccessfullyChanged);
        Button buttonOk = v.findViewById(R.id.buttonOk);

        Typeface fontReg = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        textViewTitle.setTypeface(fontReg);
        textViewMessage.setTypeface(fontReg);
        buttonOk.setTypeface(fontReg);

        buttonOk.setOnClickListener(view -> {
            // This handler captures the dialog directly rather than through a WeakReference.
            dialog.dismiss();

            if (onOkClickListener != null)
                onOkClickListener.onClick(view);
        });

        return dialog;
    }

    /**
     * Notice with OK, an X and a checkbox built from a TextView, returned unshown. OK reports
     * BUTTON_POSITIVE and the X reports BUTTON_NEGATIVE, each after dismissing. The checkbox never
     * dismisses: each tap saves its state and reports BUTTON_MUTE.
     */
    public static AlertDialog dialogNoHdd(Activity activity, ViewGroup container, final DialogInterface.OnClickListener onClickListener)
    {
        LayoutInflater mInflater = activity.getLayoutInflater();

        View v = mInflater.inflate(R.layout.dialog_nohdd, container, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);

        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);

        Button buttonOk = v.findViewById(R.id.buttonOkDialogNoHdd);
        ImageView iconLogo = v.findViewById(R.id.imageViewDialogNoHdd);
        TextView textViewMessage = v.findViewById(R.id.textViewMessageDialogNoHdd);
        TextView textViewCheckBox = v.findViewById(R.id.textViewCheckboxDialogNoHdd);
        ImageView x  = v.findViewById(R.id.buttonXDialogNoHdd);

        Typeface fontBold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface fontReg = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonOk.setTypeface(fontReg);
        textViewMessage.setTypeface(fontBold);
        textViewCheckBox.setTypeface(fontReg);

        DesignController designController = DesignController.getInstance(activity);
        if((designController != null) && !(designController instanceof DefaultDesignController)) {
            ((ImageView)v.findViewById(R.id.buttonXDialogNoHdd))
                    .setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
            designController.setScreenBackground(v);
            designController.setIconColor(iconLogo.getDrawable());
            designController.styleMainButton(buttonOk);
            designController.setGeneralTextColor(textViewMessage);
            designController.setGeneralTextColor(textViewCheckBox);

            // Every compound drawable of the checkbox text is recoloured through
            // DesignController.setColor with the mainButtonColor key and white.
            Drawable[] drawables=textViewCheckBox.getCompoundDrawables();
            if (drawables.length>0)
                for (Drawable drawable:drawables)
                    DesignController.setColor(drawable,"mainButtonColor",Color.WHITE);
        }

        final WeakReference<AlertDialog> refDialog=new WeakReference<>(dialog);
        final WeakReference<Activity> refActivity=new WeakReference<>(activity);

        buttonOk.setOnClickListener(view -> {
            AlertDialog dialog1 = refDialog.get();
            if (dialog1 == null) return;
            dialog1.dismiss();

            if (onClickListener != null) onClickListener.onClick(dialog1,BUTTON_POSITIVE);
        });

        x.setOnClickListener(view -> {
            AlertDialog dialog12 = refDialog.get();
            if (dialog12 == null) return;
            dialog12.dismiss();

            if (onClickListener != null) onClickListener.onClick(dialog12,BUTTON_NEGATIVE);
        });

        final WeakReference<TextView> refCheckBox=new WeakReference<>(textViewCheckBox);
        // The tag holds the checked state as a Boolean and starts at false, meaning unchecked.
        textViewCheckBox.setTag(false);
        // The activity, the dialog and the checkbox must all still be reachable, or the tap is
        // ignored.
        textViewCheckBox.setOnClickListener(view -> {
            Activity activity1 = refActivity.get();
            if (activity1 == null) return;
            AlertDialog dialog13 = refDialog.get();
            if (dialog13 == null) return;
            TextView checkBox = refCheckBox.get();
            if (checkBox == null) return;

            Object tag = checkBox.getTag();
            // Toggle: a true tag means checked, so the tap shows the unchecked drawable and clears
            // the tag. Otherwise the checked drawable is shown and the tag is set. The first tap
            // therefore turns false into true.
            if (tag instanceof Boolean && ((boolean)tag)) {
                checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_verifyyourdetails, 0, 0, 0);
                checkBox.setTag(false);
            }else {
                checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_verifyyourdetails, 0, 0, 0);
                checkBox.setTag(true);

            }
            // setCompoundDrawablesWithIntrinsicBounds loads fresh drawables from resources, so the
            // theme colour has to be applied again after every toggle.
            DesignController designController1 = DesignController.getInstance(activity1);
            if((designController1!= null) && !(designController1 instanceof DefaultDesignController)) {
                Drawable[] drawables1=checkBox.getCompoundDrawables();
                if (drawables1.length>0)
                    for (Drawable drawable1:drawables1)
                        DesignController.setColor(drawable1,"mainButtonColor",Color.WHITE);
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity1);
            // The preference follows the checkbox state after each tap.
            sp.edit().putBoolean("nohdddialog", Boolean.TRUE.equals(checkBox.getTag())).apply();

            // The listener hears BUTTON_MUTE with the dialog still open. The new state is already
            // stored under nohdddialog by then.
            if (onClickListener != null) onClickListener.onClick(dialog13,BUTTON_MUTE);
        });

        return dialog;
    }

    /**
     * Zone notice with OK, Mute, Cancel and an optional X, returned unshown. Every button
     * dismisses first. OK reports BUTTON_POSITIVE, Mute reports BUTTON_MUTE, and Cancel and the X
     * both report BUTTON_NEGATIVE.
     */
    public static AlertDialog dialogZonePresenceMute(Activity activity, ViewGroup container,
                                                              String title, String top, String message, String muteMessage,
                                                              String okText, String muteText, Drawable titleImageResource,
                                                              boolean showCloseButton,
                                                              final DialogInterface.OnClickListener onClickListener)
    {
        LayoutInflater mInflater = activity.getLayoutInflater();

        View v = mInflater.inflate(R.layout.dialog_zone_presence_mute, container, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);

        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);

        ImageView close  = v.findViewById(R.id.buttonX);
        TextView textViewTop = v.findViewById(R.id.textViewTop);
        TextView textViewTitle = v.findViewById(R.id.textViewTitle);
        TextView textViewMessage = v.findViewById(R.id.textViewMessage);
        Button buttonOk = v.findViewById(R.id.buttonOk);
        TextView textViewMuteMessage = v.findViewById(R.id.textViewMuteMessage);
        Button buttonMute = v.findViewById(R.id.buttonMute);
        Button buttonCancel = v.findViewById(R.id.buttonCancel);

        Typeface fontBold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface fontReg = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonOk.setTypeface(fontReg);
        textViewTop.setTypeface(fontBold);
        textViewTitle.setTypeface(fontBold);
        textViewMessage.setTypeface(fontReg);

        // The image goes into the top slot, above the title text.
        if (titleImageResource != null)
            textViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, titleImageResource, null, null);

        DesignController designController = DesignController.getInstance(activity);
        if ((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(v);

            if (textViewTitle.getCompoundDrawables().length>0)
                designController.setIconColor(textViewTitle.getCompoundDrawables()[0]);

            designController.styleMainButton(buttonOk);
            designController.styleMainButton(buttonMute);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
            designController.setGeneralTextColor(textViewTop);
            designController.setGeneralTextColor(textViewMuteMessage);
        }

        // Texts are set straight from the arguments, so a null string leaves that view empty.
        textViewTop.setText(top);
        textViewTitle.setText(title);
        textViewMessage.setText(message);
        textViewMuteMessage.setText(muteMessage);
        buttonOk.setText(okText);
        buttonMute.setText(muteText);

        final WeakReference<AlertDialog> refDialog=new WeakReference<>(dialog);

        buttonOk.setOnClickListener(view -> {
            AlertDialog dialog1 = refDialog.get();
            if (dialog1 == null) return;
            dialog1.dismiss();

            if (onClickListener != null) onClickListener.onClick(dialog1,BUTTON_POSITIVE);
        });

        // Without showCloseButton the X is removed from the layout and gets no listener. Cancel
        // still offers BUTTON_NEGATIVE.
        if (showCloseButton) {
            close.setOnClickListener(view -> {
                AlertDialog dialog12 = refDialog.get();
                if (dialog12 == null) return;
                dialog12.dismiss();

                if (onClickListener != null) onClickListener.onClick(dialog12, BUTTON_NEGATIVE);
            });
        } else {
            close.setVisibility(View.GONE);
        }

        buttonMute.setOnClickListener(view -> {
            AlertDialog dialog13 = refDialog.get();
            if (dialog13 == null) return;
            dialog13.dismiss();

            if (onClickListener != null) onClickListener.onClick(dialog13,BUTTON_MUTE);
        });

        buttonCancel.setOnClickListener(view -> {
            AlertDialog dialog14 = refDialog.get();
            if (dialog14 == null) return;
            dialog14.dismiss();

            if (onClickListener != null) onClickListener.onClick(dialog14,BUTTON_NEGATIVE);
        });

        return dialog;
    }

    /**
     * Panic confirmation with Send now, an optional delayed send, Cancel and an X, returned
     * unshown. delay must not be null, because it is compared with equals.
     */
    public static AlertDialog dialogSendPanic(Activity activity, ViewGroup container, String delay,
                                              final DialogInterface.OnClickListener onClickListener)
    {
        LayoutInflater mInflater = activity.getLayoutInflater();

        View v = mInflater.inflate(R.layout.dialog_panic, container, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);

        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);

        ImageView close  = v.findViewById(R.id.buttonX);
        TextView textViewTitle = v.findViewById(R.id.textViewTitle);
        Button buttonSendNow = v.findViewById(R.id.buttonSendNow);
        Button buttonSendDelay = v.findViewById(R.id.buttonSendDelay);
        Button buttonCancel = v.findViewById(R.id.buttonCancel);

        Typeface fontBold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface fontReg = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonSendNow.setTypeface(fontReg);
        buttonSendDelay.setTypeface(fontReg);
        buttonCancel.setTypeface(fontReg);
        textViewTitle.setTypeface(fontBold);

        DesignController designController = DesignController.getInstance(activity);
        if ((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(v);
            designController.styleMainButton(buttonSendNow);

            designController.styleMainButton(buttonSendDelay);
            designController.styleMainButton(buttonCancel);
            designController.setGeneralTextColor(textViewTitle);
        }

        buttonSendNow.setText(activity.getString(R.string.send_right_now));

        // A delay of "0" hides the delayed button. Any other string is passed as the format
        // argument of the Send_in_60_seconds resource; for example, "30" is inserted as given.
        if(!delay.equals("0")){

            activity.getString(R.string.Send_in_60_seconds,delay);
            buttonSendDelay.setText(activity.getString(R.string.Send_in_60_seconds, delay));
        }
        else{

            buttonSendDelay.setVisibility(View.GONE);
        }

        final WeakReference<AlertDialog> refDialog=new WeakReference<>(dialog);

        // The X and Cancel both report BUTTON_NEGATIVE, so the listener cannot tell them apart.
        close.setOnClickListener(view -> {
            AlertDialog dialog12 = refDialog.get();
            if (dialog12 == null) return;
            dialog12.dismiss();

            if (onClickListener != null) onClickListener.onClick(dialog12, BUTTON_NEGATIVE);
        });

        // Send now reports BUTTON_POSITIVE after dismissing.
        buttonSendNow.setOnClickListener(view -> {
            AlertDialog dialog13 = refDialog.get();
            if (dialog13 == null) return;
            dialog13.dismiss();

            if (onClickListener != null) onClickListener.onClick(dialog13, BUTTON_POSITIVE);
        });

        // The delayed button reports BUTTON_SEND_DELAY, which is 3.
        buttonSendDelay.setOnClickListener(view -> {
            AlertDialog dialog14 = refDialog.get();
            if (dialog14 == null) return;
            dialog14.dismiss();

            if (onClickListener != null) onClickListener.onClick(dialog14,BUTTON_SEND_DELAY);
        });

        buttonCancel.setOnClickListener(view -> {
            AlertDialog dialog14 = refDialog.get();
            if (dialog14 == null) return;
            dialog14.dismiss();

            if (onClickListener != null) onClickListener.onClick(dialog14,BUTTON_NEGATIVE);
        });

        return dialog;
    }

    /**
     * Terms dialog with Accept and an optional Later button, non-cancelable and returned unshown.
     * Accept reports BUTTON_POSITIVE and Later reports BUTTON_NEGATIVE.
     */
    public static AlertDialog dialogTermsAndConditions(final Activity activity, ViewGroup container,
                                                       String title, CharSequence message,
                                                       boolean showCancel,
                                                       final DialogInterface.OnClickListener onClickListener)
    {
        LayoutInflater mInflater = activity.getLayoutInflater();
        View v = mInflater.inflate(R.layout.dialog_termsandconditions, container, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        final Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setCancelable(false);
        Button buttonAccept = v.findViewById(R.id.buttonAccept);
        Button buttonLater = v.findViewById(R.id.buttonLater);
        TextView textViewTitle = v.findViewById(R.id.textViewTitle);
        TextView textViewMessage = v.findViewById(R.id.textViewMessage);

        Typeface fontBold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface fontReg = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonAccept.setTypeface(fontReg);
        buttonLater.setTypeface(fontReg);
        textViewTitle.setTypeface(fontBold);
        textViewMessage.setTypeface(fontReg);

        // With showCancel false, Later is removed, so Accept is the only way out.
        if (!showCancel)
            buttonLater.setVisibility(View.GONE);

        // A null title becomes the change_notice string followed by a colon.
        if (title == null)
            title = activity.getString(R.string.change_notice) + ":";
        textViewTitle.setText(title);



        // A null message is replaced by the terms_condition_notice_message text. Its marked part
        // becomes a blue, underlined, italic link to the terms URL.
        if (message == null){
            String url = activity.getString(R.string.terms_and_conditions_web_site_link);
            int color = ResourcesCompat.getColor(activity.getResources(),R.color.blue_81_164_207, activity.getTheme());
            String cTxt = activity.getString(R.string.terms_condition_notice_message);

            // the link text is marked with <ct>...</ct> in the string resource
            final String CT = "<ct>";
            final String CLT = "</ct>";
            // si is taken before the opening marker is removed and ei after, so both are positions
            // in the final text. For example, "Read <ct>terms</ct>." gives si 5 and the text "Read
            // terms</ct>.". Then ei is 10 and the text becomes "Read terms.", so the span 5..10
            // covers "terms".
            int si=cTxt.indexOf(CT);
            cTxt=cTxt.replaceFirst(CT,"");

            int ei=cTxt.indexOf(CLT);
            // replaceFirst takes a regular expression, but these markers contain no special
            // characters, so they match literally.
            cTxt=cTxt.replaceFirst(CLT,"");

            // If a marker is missing, the text is shown plain, with any markers that were found
            // already removed. An ei of 0 is also rejected, since the link would then end at the
            // very start.
            if ((si<0) || (ei<=0)) {
                textViewMessage.setText(cTxt);
            }else {
                SpannableStringBuilder link = new SpannableStringBuilder(cTxt);
                // EXCLUSIVE_EXCLUSIVE keeps the spans from growing when text is inserted at their
                // edges.
                link.setSpan(new URLSpan(url), si, ei, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                link.setSpan(new ForegroundColorSpan(color), si, ei, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                link.setSpan(new UnderlineSpan(), si, ei, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                link.setSpan(new StyleSpan(Typeface.ITALIC), si, ei, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                textViewMessage.setText(link);
                // LinkMovementMethod makes the URLSpan react to taps; without it the link would
                // only be drawn.
                textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }else {
            textViewMessage.setText(message);
        }

        DesignController designController = DesignController.getInstance(activity);
        if ((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(v);

            if (textViewTitle.getCompoundDrawables().length>0)
                designController.setIconColor(textViewTitle.getCompoundDrawables()[0]);

            // Only Accept gets the main button style, so Later keeps its look from the layout.
            designController.styleMainButton(buttonAccept);

            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
        }

        final WeakReference<AlertDialog> refDialog=new WeakReference<>(dialog);

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = refDialog.get();
                if (dialog == null) return;
                dialog.dismiss();

                if (onClickListener != null) onClickListener.onClick(dialog,BUTTON_POSITIVE);
            }
        });

        buttonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = refDialog.get();
                if (dialog == null) return;
                dialog.dismiss();

                if (onClickListener != null) onClickListener.onClick(dialog,BUTTON_NEGATIVE);
            }
        });

        return dialog;
    }

    /**
     * Save-changes prompt that is shown at once. Save and Cancel dismiss first and then report
     * BUTTON_POSITIVE and BUTTON_NEGATIVE. The close view reports BUTTON_NUTRAL. onClickListener
     * must not be null, since every handler calls it without a check.
     */
    public static void saveChangesDialog(final Activity activity, ViewGroup container,
                                         final DialogInterface.OnClickListener onClickListener) {
        LayoutInflater mInflater = activity.getLayoutInflater();
        View v = mInflater.inflate(R.layout.save_changes, container, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setCancelable(false);
        
        Button saveChangesButton = v.findViewById(R.id.saveChanges);
        Button cancelButton = v.findViewById(R.id.cancel);
        View close = v.findViewById(R.id.close);
        
        // The order is reversed here, so the listener runs while the dialog is still showing.
        close.setOnClickListener(v1 -> {
            onClickListener.onClick(dialog, BUTTON_NUTRAL);
            (dialog).dismiss();
        });
        
        saveChangesButton.setOnClickListener(view -> {
                    (dialog).dismiss();
                    onClickListener.onClick(dialog,BUTTON_POSITIVE);
                }
        );

        cancelButton.setOnClickListener(view ->  {
                    (dialog).dismiss();
                    onClickListener.onClick(dialog,BUTTON_NEGATIVE);
                }
        );

        dialog.show();

    }

    /**
     * Update prompt built on the save_changes layout and shown at once, with its buttons
     * relabelled OK and do_this_later. OK reports BUTTON_POSITIVE and Later reports
     * BUTTON_NEGATIVE, each after dismissing. onClickListener must not be null.
     */
    public static void minmumRequiredVersionDialog(final Activity activity, ViewGroup container,
                                                   String title, boolean isNotForceUpdating,
                                         final DialogInterface.OnClickListener onClickListener) {
        LayoutInflater mInflater = activity.getLayoutInflater();
        View v = mInflater.inflate(R.layout.save_changes, container, false);
        DesignController designController = DesignController.getInstance(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        // baseView is the view that receives the themed background in this layout.
        View baseview = v.findViewById(R.id.baseView);

        Button saveChangesButton = v.findViewById(R.id.saveChanges);
        Button cancelButton = v.findViewById(R.id.cancel);

        saveChangesButton.setText(activity.getResources().getString(R.string.ok));
        cancelButton.setText(activity.getResources().getString(R.string.do_this_later));
        // A false isNotForceUpdating hides Later. The dialog is non-cancelable and its close view
        // is hidden below, so OK then remains the only way out.
        if(!isNotForceUpdating)
            cancelButton.setVisibility(View.GONE);
        else
            cancelButton.setVisibility(View.VISIBLE);
        View close = v.findViewById(R.id.close);
        close.setVisibility(View.GONE);

        TextView titleView = v.findViewById(R.id.textViewTitle);
        titleView.setText(title);

        if((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(baseview);
            designController.styleMainButton(saveChangesButton);
            designController.setGeneralTextColor(titleView);
            // Later gets the controller's grayed-out text colour instead of the main button style.
            cancelButton.setTextColor(designController.getGrayedOutTextColor());
        }

        close.setOnClickListener(v1 -> {
            onClickListener.onClick(dialog, BUTTON_NUTRAL);
            (dialog).dismiss();
        });

        saveChangesButton.setOnClickListener(view -> {
                    (dialog).dismiss();
                    onClickListener.onClick(dialog,BUTTON_POSITIVE);
                }
        );

        cancelButton.setOnClickListener(view ->  {
                    (dialog).dismiss();
                    onClickListener.onClick(dialog,BUTTON_NEGATIVE);
                }
        );
        if(!dialog.isShowing())
            dialog.show();
    }

    /**
     * Contact-preference dialog that is shown at once. It is cancelable, and its close view
     * dismisses without calling the listener. OK dismisses and reports 0 when radio_button_1 is
     * checked or 1 when radio_button_2 is, the same values as BUTTON_POSITIVE and BUTTON_NEGATIVE.
     */
    public static void stayInTouchDialog(final Activity activity, ViewGroup container,
                                                   final DialogInterface.OnClickListener onClickListener) {
        LayoutInflater mInflater = activity.getLayoutInflater();
        View v = mInflater.inflate(R.layout.term_of_use_layout, container, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        DesignController designController = DesignController.getInstance(activity);

        View close = v.findViewById(R.id.close);
        Button okButton = v.findViewById(R.id.okButton);
        TextView policyTextView = v.findViewById(R.id.textViewPrivacyPolicy);
        RadioGroup stayingInTouchRadioGroup =  v.findViewById(R.id.stayingInTouchRG);

        // The starting choice mirrors the stored user setting. Sending updates selects the first
        // button and anything else selects the second, so one is always checked when the dialog
        // opens.
        if(RGSystem.getInstance().getUserInfo().isSendUpdates()) {
            stayingInTouchRadioGroup.check(R.id.radio_button_1);
        }
        else{
            stayingInTouchRadioGroup.check(R.id.radio_button_2);
        }

        builder.setView(v);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(true);

        close.setOnClickListener(v1 -> (dialog).dismiss());
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                (dialog).dismiss();
                // If neither button is checked, OK only dismisses and the listener is not called.
                if(stayingInTouchRadioGroup.getCheckedRadioButtonId() == R.id.radio_button_1)
                    onClickListener.onClick(dialog,0);
                else if(stayingInTouchRadioGroup.getCheckedRadioButtonId() == R.id.radio_button_2)
                    onClickListener.onClick(dialog,1);
            }
        });

        if(!dialog.isShowing())
            dialog.show();

        // The policy text is built after show(). The view is the same object that is on screen, so
        // setText still updates what is displayed.
        String url = activity.getString(R.string.privacy_policy_web_site_link);
        int color = ResourcesCompat.getColor(activity.getResources(),R.color.white, activity.getTheme());
        String cTxt = activity.getString(R.string.see_our_privacy_policy);

        // the link text is marked with <ct>...</ct> in the string resource
        final String CT = "<ct>";
        final String CLT = "</ct>";
        // Same marker handling as the terms dialog: si is found before and ei after removing the
        // opening marker, so both index the final text.
        int si=cTxt.indexOf(CT);
        cTxt=cTxt.replaceFirst(CT,"");

        int ei=cTxt.indexOf(CLT);
        cTxt=cTxt.replaceFirst(CLT,"");

        if ((si<0) || (ei<=0)) {
            policyTextView.setText(cTxt);
        }else {
            SpannableStringBuilder link = new SpannableStringBuilder(cTxt);
            link.setSpan(new URLSpan(url), si, ei, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The policy link is white and bold, where the terms link is blue and italic.
            link.setSpan(new ForegroundColorSpan(color), si, ei, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            link.setSpan(new UnderlineSpan(), si, ei, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            link.setSpan(new StyleSpan(Typeface.BOLD), si, ei, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            policyTextView.setText(link);
            policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Only the background and the OK button are themed. The radio texts keep their colours
        // from the layout.
        if((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(v.findViewById(R.id.baseView));
            designController.styleMainButton(okButton);
        }
    }

    /**
     * Notice from site_disable_dialog listing company name, e-mail and phone from acoutInfo. It is
     * cancelable and shown at once, and its close view dismisses without any further action.
     */
    public static void siteNonGMDialog(Activity activity, ViewGroup container,
                                         JSONObject acoutInfo, boolean calledFromOptions) {

        DesignController designController = DesignController.getInstance(activity);

        LayoutInflater mInflater = activity.getLayoutInflater();
        View v = mInflater.inflate(R.layout.site_disable_dialog, container, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View close = v.findViewById(R.id.close);
        Button okButton = v.findViewById(R.id.okButton);
        TextView tvCompony = v.findViewById(R.id.tv_compony);
        TextView tvPhone = v.findViewById(R.id.tv_contact);
        TextView tvEmail = v.findViewById(R.id.tv_email);

        // getString throws JSONException for a missing key, so every field after the first missing
        // one keeps its layout text. For example, without companyEmail both e-mail and phone are
        // left unset.
        try {
            tvCompony.setText(acoutInfo.getString("companyName"));
            tvEmail.setText(acoutInfo.getString("companyEmail"));
            tvPhone.setText(acoutInfo.getString("companyPhone"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        builder.setView(v);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(true);

        close.setOnClickListener(v1 -> (dialog).dismiss());
        // When calledFromOptions is true, activity must be a FragmentActivity for the cast below.
        // The sites screen is then placed in relativeLayoutRootLogin and added to the back stack.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                (dialog).dismiss();
                if(calledFromOptions)// open sites screen when dialogue called from options screen.
                    openSitesScreen((FragmentActivity)activity, R.id.relativeLayoutRootLogin, true);
            }
        });

        if((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(v.findViewById(R.id.baseView));
            designController.styleMainButton(okButton);
            designController.setGeneralTextColor(tvCompony);
            designController.setGeneralTextColor(tvPhone);
            designController.setGeneralTextColor(tvEmail);
        }
        if(!dialog.isShowing())
            dialog.show();
    }


    /**
     * Same flow as siteNonGMDialog, using the site_disable_gm_dialog layout and no company
     * details. The title and detail texts are recoloured in the themed case.
     */
    public static void siteGMDialog(Activity activity, ViewGroup container, boolean calledFromOptions) {

        DesignController designController = DesignController.getInstance(activity);

        LayoutInflater mInflater = activity.getLayoutInflater();
        View v = mInflater.inflate(R.layout.site_disable_gm_dialog, container, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View close = v.findViewById(R.id.close);
        Button okButton = v.findViewById(R.id.okButton);


        builder.setView(v);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(true);

        close.setOnClickListener(v1 -> (dialog).dismiss());
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                (dialog).dismiss();
                if(calledFromOptions)
                    openSitesScreen((FragmentActivity)activity, R.id.relativeLayoutRootLogin, true);
            }
        });

        if((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(v.findViewById(R.id.baseView));
            designController.styleMainButton(okButton);
            designController.setGeneralTextColor((TextView) v.findViewById(R.id.textViewTitle));
            designController.setGeneralTextColor((TextView) v.findViewById(R.id.tv_detailmsg));
        }
        if(!dialog.isShowing())
            dialog.show();
    }

    /**
     * Same flow again, using site_disable_all_dialog. Only the title is recoloured in the themed
     * case.
     */
    public static void siteFloatingDialog(Activity activity, ViewGroup container, boolean calledFromOptions) {

        DesignController designController = DesignController.getInstance(activity);

        LayoutInflater mInflater = activity.getLayoutInflater();
        View v = mInflater.inflate(R.layout.site_disable_all_dialog, container, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View close = v.findViewById(R.id.close);
        Button okButton = v.findViewById(R.id.okButton);

        RGSystem.getInstance().getUserInfo();

        builder.setView(v);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(true);

        close.setOnClickListener(v1 -> (dialog).dismiss());
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                (dialog).dismiss();
                if(calledFromOptions)
                    openSitesScreen((FragmentActivity)activity, R.id.relativeLayoutRootLogin, true);

            }
        });

        if((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(v.findViewById(R.id.baseView));
            designController.styleMainButton(okButton);
            designController.setGeneralTextColor((TextView) v.findViewById(R.id.textViewTitle));
        }
        if(!dialog.isShowing())
            dialog.show();
    }

    /**
     * Clears the current user's ICAPI site id, then replaces whatever is in contentViewId with a
     * new SitesFragment on the UI thread. fromOptionScreen puts the swap on the back stack, so
     * Back returns to the previous screen.
     */
    public static void openSitesScreen(final FragmentActivity activity, int contentViewId, final boolean fromOptionScreen){
        // The site id is cleared before any check, so it is reset even when the sites screen ends
        // up not opening.
        RGUser.getInstance().setICAPISiteId(null,RGUser.getInstance().getUserName());
        final WeakReference<FragmentActivity> refActivity=new WeakReference<>(activity);
        // The activity check is made before posting and again inside, since the state can change
        // before the UI thread runs the block.
        if(ICAPI.canReturnResponseToActivity())
            activity.runOnUiThread(() -> {
                FragmentActivity activity1 = refActivity.get();
                if (activity1 == null) return;
                // Any dialog DialogManager is showing is closed before the fragments change.
                DialogManager.getInstance().dismissDialog();
                FragmentManager fM = activity1.getSupportFragmentManager();
                SitesFragment sF = new SitesFragment();
                if (!ICAPI.canReturnResponseToActivity()) return;
                Fragment f = fM.findFragmentById(contentViewId);
                // ICAPI can also veto the fragment currently in the container, in which case
                // nothing is replaced.
                if (!ICAPI.canReturnResponseToFragment(f)) return;
                // An existing SitesFragment is removed in its own transaction first.
                // commitAllowingStateLoss lets that removal go through even after the activity has
                // saved its state.
                if (f instanceof SitesFragment)
                    fM.beginTransaction().remove(f).commitAllowingStateLoss();
                FragmentTransaction fT = fM.beginTransaction();
                fT.replace(contentViewId, sF);
                // With fromOptionScreen false, the replacement is not on the back stack, so Back
                // does not restore the previous fragment.
                if (fromOptionScreen)
                    fT.addToBackStack(null);
                fT.commit();
            });
    }
}
