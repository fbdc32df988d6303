/*
 * Keeps one process-wide manager that shows and closes the app's loading spinners and its error,
 * confirm, delete and success dialogs. Each show method wraps the activity in a WeakReference,
 * moves to the UI thread with runOnUiThread, and checks that the activity is still usable before
 * it builds anything. Most show methods first call dismissDialog() so that a new dialog replaces
 * any tracked one. Each dialog that gets built is stored in an instance field, and the dismiss
 * methods use those fields to find and close it later. initialize() must run before getInstance()
 * returns an instance, and the site-switch loader is closed only by the three site-switch-aware
 * dismiss methods.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.GeneralMethods;
import com.fendavel.irisco.utils.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Singleton guarded by the private constructor. The fields below hold whichever dialogs are
 * currently tracked, and the show and dismiss paths read and write them on the UI thread.
 */
public class DialogManager {

    private static final String TAG   = "DialogManager";
    /**
     * Set only by initialize(), so getInstance() returns null until initialize() has run.
     */
    private static DialogManager  MANAGER;

    /**
     * Inline loader view whose animated background is started by the ImageView overload of
     * showLoadingDialog. dismissDialog and dismissDialogLoading hide it and drop the reference.
     */
    private ImageView             mImageViewLoading;
    /**
     * Error dialog from the six-argument showErrorDialog. It is cleared in a finally block on
     * dismissal, so a dismiss that throws still forgets it.
     */
    private AlertDialog mAlertDialogErrorMessage;
    /**
     * Holds the dialog from either showErrorDialogWithCancel overload; whichever ran last owns it.
     */
    private AlertDialog mAlertDialogErrorMessageWithCancel;
    /**
     * Shared by showConfirmDialog and showDialogDelete; whichever ran last owns it, and
     * dismissDialog closes it.
     */
    private AlertDialog           mAlertConfirmDialog;
    /**
     * DialogFragment loader used by the Activity, Runnable and ImageView overloads of
     * showLoadingDialog.
     */
    private DialogLoading         mDialogLoading;
    /**
     * Text loader from showLoadingDialog(Activity, String); isLoadingDialog reports only on this
     * one.
     */
    private RiscoLoadingDialog loadingDialog;
    /**
     * Used by the animated loader, the not-ready dialog and the success dialog; isAlertDialog
     * reports only on this one.
     */
    private RiscoAlertDialog alertDialog;
    /**
     * Reused across calls: it is created only while null. A later call therefore shows the same
     * instance with the text it was first built with, until dismissSiteSwitchDialogLoading clears
     * it.
     */
    private RiscoLoadingDialog siteSwitchloadingDialog = null;
    /**
     * Bound to the looper of the thread that constructs the manager. Posts made by
     * dismissDialog(true) land on the main thread only if initialize() ran there.
     */
    private Handler mainHandler=new Handler(Looper.myLooper());

    /**
     * initialize() assigns MANAGER only after this constructor returns, so a second initialize()
     * call finds MANAGER set and throws here.
     */
    private DialogManager() {
        if (MANAGER != null) {
            throw new IllegalStateException("Instance of DialogManager already exists");
        }
    }

    /**
     * Must be called once before getInstance() is used; calling it again throws
     * IllegalStateException.
     */
    public static void initialize() {
        MANAGER = new DialogManager();
    }

    public static DialogManager getInstance() {
        return MANAGER;
    }

    /**
     * The activity must be a FragmentActivity, because the support FragmentManager is reached
     * through a cast that throws ClassCastException inside the UI-thread task otherwise. Nothing
     * is shown if the activity was collected or is not live.
     */
    public void showLoadingDialog(Activity activityA) {
        final WeakReference<Activity> activityRef = new WeakReference<>(activityA);
        activityA.runOnUiThread(() -> {
            dismissDialog();

            Activity activity = activityRef.get();
            if (activity == null || !RiscoApplication.getCurrentInstance().isActivityLive(activity)) {
                return;
            }
            // Stored so dismissDialog or dismissDialogLoading can close it later.
            mDialogLoading = new DialogLoading();
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            mDialogLoading.show(fm, null);
        });
    }

    /**
     * Takes the activity from ConstantsRisco.getActivity(). Once the UI-thread task runs, the
     * runnable is posted to mainHandler exactly once on every path: when the activity was
     * collected, when it is not live, and after the loader is shown. Callers can therefore count
     * on their follow-up work being queued.
     */
    public void showLoadingDialog(Runnable runnable) {
        Activity activityA =ConstantsRisco.getActivity();
        final WeakReference<Activity> activityRef = new WeakReference<>(activityA);
        activityA.runOnUiThread(() -> {
            dismissDialog();

            Activity activity = activityRef.get();
            if (activity == null) {
                mainHandler.post(runnable);
                return;
            }
            if(!RiscoApplication.getCurrentInstance().isActivityLive(activity)) {
                mainHandler.post(runnable);
                return;
            }
            mDialogLoading = new DialogLoading();
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            mDialogLoading.show(fm, null);
            // Posted rather than run inline, so the runnable runs in a later message after this
            // task returns.
            mainHandler.post(runnable);
        });
    }
    /**
     * A null or empty title falls back to the localized loading string, which is read up front on
     * the calling thread. Only isFinishing is checked before showing, not isActivityLive.
     */
    public void showLoadingDialog(Activity activityA, final String title) {
        final String loading = activityA.getString(R.string.loading);
        final WeakReference<Activity> activityRef = new WeakReference<>(activityA);
        activityA.runOnUiThread(() -> {
            final String dialogText;
            dismissDialog();

            if (title == null || title.equals("")) {
                dialogText = loading;
            }
            else {
                dialogText = title;
            }

            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                loadingDialog = new RiscoLoadingDialog(activity,dialogText);
                loadingDialog.show();
            }
        });
    }
    /**
     * Does nothing for a null activity. The dismissDialog() call inside does not touch
     * siteSwitchloadingDialog, so an existing site-switch loader stays up and is shown again.
     */
    public void showLoadingDialogSiteSwitch(Activity activityA, final String title) {
       if(activityA!=null) {
           final String loading = activityA.getString(R.string.loading);
           final WeakReference<Activity> activityRef = new WeakReference<>(activityA);
           activityA.runOnUiThread(() -> {
               final String dialogText;
               dismissDialog();

               if (title == null || title.equals("")) {
                   dialogText = loading;
               } else {
                   dialogText = title;
               }

               Activity activity = activityRef.get();
               if (activity != null && !activity.isFinishing()) {
                   // When an earlier instance is still held, its original text is kept and
                   // dialogText goes unused for this call.
                   if (siteSwitchloadingDialog == null) {
                       siteSwitchloadingDialog = new RiscoLoadingDialog(activity, dialogText);
                   }
                   siteSwitchloadingDialog.show();
               }
           });
       }
    }
    /**
     * Shows the RiscoAlertDialog loader and stores it in alertDialog, so isAlertDialog() reports
     * it and dismissDialog closes it. Nothing is shown if the activity was collected, is finishing
     * or is not live.
     */
    public void showAnimatedLoaderDialog(Activity activityA) {
        WeakReference<Activity> activityRef = new WeakReference<>(activityA);
        activityA.runOnUiThread(() -> {
            dismissDialog();

            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || !RiscoApplication.getCurrentInstance().isActivityLive(activity)) {
                return;
            }
            alertDialog = new RiscoAlertDialog(activity,true);
            alertDialog.show();
        });
    }

    /**
     * Besides the fragment loader, makes the given ImageView visible and starts its frame
     * animation. The view is held weakly until the task runs, then kept in mImageViewLoading so
     * dismissDialog can hide it.
     */
    public void showLoadingDialog(Activity activityA, final String title, final ImageView ivLoading) {
        final WeakReference<ImageView> ivRef = new WeakReference<>(ivLoading);
        final WeakReference<Activity> activityRef = new WeakReference<>(activityA);

        activityA.runOnUiThread(() -> {
            dismissDialog();

            Activity activity = activityRef.get();
            if (activity == null || !RiscoApplication.getCurrentInstance().isActivityLive(activity)) {
                return;
            }
            mImageViewLoading = ivRef.get();
            // The view's background must be an AnimationDrawable, or the cast below throws.
            if (mImageViewLoading != null) {
                mImageViewLoading.setVisibility(View.VISIBLE);
                ((AnimationDrawable) mImageViewLoading.getBackground()).start();
            }

            mDialogLoading = new DialogLoading();
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            mDialogLoading.show(fm, null);
        });
    }
    /**
     * Texts are chosen on the calling thread from the zone count. For example, one open zone gives
     * the bypass message naming that zone plus a Bypass button, three zones give the
     * multiple-zones message with OK, and a null or empty list gives the general message with OK.
     */
    public void showSystemNotReadyDialog(Activity activityA, final ArrayList<Zone> zones, final RiscoAlertDialog.OnButtonPressedListener buttonListener) {

        String title = activityA.getString(R.string.system_is_not_ready);
        String description;
        String okButtonText;

        if (zones != null && zones.size() != 0) {
            if (zones.size() == 1) {
                description = activityA.getString(R.string.bypass_message_on_arm, zones.get(0).getZoneName());
                okButtonText = activityA.getString(R.string.bypass);
            } else {
                description = activityA.getString(R.string.multiple_zones_open_message);
                okButtonText = activityA.getString(R.string.ok);
            }
        } else {
            description = activityA.getString(R.string.system_not_ready_general_message);
            okButtonText = activityA.getString(R.string.ok);
        }

        // Copied into final locals so the UI-thread lambda can capture them.
        final WeakReference<Activity> activityRef = new WeakReference<>(activityA);
        final String message = description;
        final String ok_btn_txt = okButtonText;

        activityA.runOnUiThread(() -> {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            dismissDialog();

            if (!RiscoApplication.getCurrentInstance().isActivityLive(activity)) {
                return;
            }

            // Cancel is offered only when zones is not exactly one and the listener also
            // implements OnButtonClickListener. For example, one zone gives false whatever the
            // listener is, and three zones with a plain OnButtonPressedListener also give false.
            boolean hasCancel = true;

            if (zones != null && zones.size() == 1) {
                hasCancel = false;
            }
            hasCancel &= buttonListener instanceof RiscoAlertDialog.OnButtonClickListener;

            // The last argument is true whenever at least one zone is listed.
            alertDialog = new RiscoAlertDialog(activity, hasCancel,title, message, ok_btn_txt,(zones != null && zones.size() != 0));

            alertDialog.setButtonListener(buttonListener);
            alertDialog.show();
        });
    }

    /**
     * Calls UiUtils.hideKeyboard() on the calling thread, then closes every tracked dialog,
     * deferring to the main thread when called from another thread.
     */
    public void dismissDialog() {
        UiUtils.hideKeyboard();
        dismissDialog(true);
    }

    /**
     * With toUiThread false the thread check is skipped, so the caller must already be on the main
     * thread. siteSwitchloadingDialog is never touched here; only the site-switch-aware dismiss
     * methods close it.
     */
    public void dismissDialog(boolean toUiThread) {
        // If the call is done from background thread call this method on the UI thread
        if (toUiThread && (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId())) {
            // Reposts itself with false so the posted run does not check again. Any exception from
            // that run is logged rather than thrown.
            mainHandler.post(() -> {
                try {
                    dismissDialog(false);
                } catch (Exception e) {
                    Log.e(TAG, "ER: 5");
                }
            });
            return;
        }

        // alertDialog is cleared only when dismiss succeeds. The other dialogs below are cleared
        // in finally blocks, so a dismiss that throws still releases them.
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
                alertDialog = null;
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        if (mAlertDialogErrorMessage != null) {
            try {
                if (mAlertDialogErrorMessage.isShowing()) {
                    mAlertDialogErrorMessage.dismiss();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                mAlertDialogErrorMessage = null;
            }
        }

        if (mAlertDialogErrorMessageWithCancel != null) {
            try {
                if (mAlertDialogErrorMessageWithCancel.isShowing()) {
                    mAlertDialogErrorMessageWithCancel.dismiss();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                mAlertDialogErrorMessageWithCancel = null;
            }
        }

        if (mAlertConfirmDialog != null) {
            try {
                if (mAlertConfirmDialog.isShowing()) {
                    mAlertConfirmDialog.dismiss();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                mAlertConfirmDialog = null;
            }
        }

        // The DialogFragment is dismissed without an isShowing check; a throw is printed and the
        // field is still cleared.
        if (mDialogLoading != null) {
            try {
                mDialogLoading.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                mDialogLoading = null;
            }
        }

        // Hides the inline loader view rather than dismissing anything, then forgets it.
        if (mImageViewLoading != null) {
            mImageViewLoading.setVisibility(View.GONE);
            mImageViewLoading = null;
        }
        if (loadingDialog != null) {
            try {
                if(loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                loadingDialog = null;
            }
        }
    }
    /**
     * Off the main thread, posts a task to the main looper that holds this manager only weakly. On
     * the main thread it runs directly. Both paths close the regular dialogs and the site-switch
     * loader, though in opposite order.
     */
    public void dismissDialogOnUiThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            final WeakReference<DialogManager> weakRef = new WeakReference<>(this);
            new Handler(Looper.getMainLooper()).post(() -> {
                DialogManager object = weakRef.get();
                if (object == null) {
                    return;
                }
                object.dismissDialog();
                object.dismissSiteSwitchDialogLoading();
            });
        }
        else {
            dismissSiteSwitchDialogLoading();
            dismissDialog();
        }
    }
    /**
     * Closes only the loaders (fragment loader, inline view, text loader and site-switch loader)
     * and leaves error, confirm and success dialogs up.
     */
    public void dismissDialogLoading() {
        // Called through getInstance(), so it acts on the singleton's site-switch loader. Off the
        // main thread this posts its own close, and the reposted call below asks again, finding
        // the field already null.
        getInstance().dismissSiteSwitchDialogLoading();
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            final WeakReference<DialogManager> weakRef = new WeakReference<>(this);
            new Handler(Looper.getMainLooper()).post(() -> {
                DialogManager object = weakRef.get();
                if (object == null) {
                    return;
                }
                // Reruns this method on the main thread, where the else branch does the actual
                // closing.
                object.dismissDialogLoading();
            });
        }
        else {

            if (mDialogLoading != null) {
                try {
                    mDialogLoading.dismiss();
                }
                catch (Exception error) {
                    error.printStackTrace();
                }
                finally {
                    mDialogLoading = null;
                }
            }

            if (mImageViewLoading != null) {
                mImageViewLoading.setVisibility(View.GONE);
                mImageViewLoading = null;
            }
            if (loadingDialog != null) {
                try {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                } finally {
                    loadingDialog = null;
                }
            }
        }
    }
    /**
     * Posts itself to the main looper when called from another thread, because the dialog must be
     * dismissed on the UI thread.
     */
    public void dismissSiteSwitchDialogLoading() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            final WeakReference<DialogManager> weakRef = new WeakReference<>(this);
            new Handler(Looper.getMainLooper()).post(() -> {
                DialogManager object = weakRef.get();
                if (object == null) {
                    return;
                }
                object.dismissSiteSwitchDialogLoading();
            });
        }
        else {
            if (siteSwitchloadingDialog != null) {
                try {
                    if (siteSwitchloadingDialog.isShowing()) {
                        siteSwitchloadingDialog.dismiss();
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                } finally {
                    // Cleared even when dismiss throws, so the next site-switch call builds a
                    // fresh loader with its own text.
                    siteSwitchloadingDialog = null;
                }
            }
        }
    }
    /**
     * Maps the TAS error code to a localized title through GeneralMethods.stringFromTASError, then
     * uses the three-argument overload.
     */
    public void showErrorDialog(Activity activity, int tasErrorCode, final String message) {
        final String title = GeneralMethods.stringFromTASError(activity, tasErrorCode);
        showErrorDialog(activity, title, message);
    }

    /**
     * Uses the application's current activity. If there is none, the chain ends in the
     * six-argument overload, which does nothing for a null activity.
     */
    public void showErrorDialog(String title, final String message) {
        Activity activity=RiscoApplication.getCurrentInstance().getCurrentActivity();
        showErrorDialog(activity, title, message);
    }

    public void showErrorDialog(Activity activity, int tasErrorCode, final String message, final DialogInterface.OnClickListener listener) {
        final String title = GeneralMethods.stringFromTASError(activity, tasErrorCode);
        showErrorDialog(activity, title, message, listener);
    }

    /**
     * A null button text becomes the localized OK further down the chain.
     */
    public void showErrorDialog(Activity activity, final String title, final String message, final DialogInterface.OnClickListener listener) {
        String positiveBtnTxt = null;
        showErrorDialog(activity, title, message, positiveBtnTxt, listener);
    }
    /**
     * Passes msgid, not title or message, to the three-argument overload as the code that selects
     * the dialog, along with the JSON response.
     */
    public void showErrorDialogmsgid(Activity activity, String title, final String message,final String msgid,JSONObject jsResponse) {
        showErrorDialogmsgid(activity,msgid,jsResponse);

    }

    /**
     * Forwards with no button text and no listener, so the dialog gets an OK button and no click
     * callback.
     */
    public void showErrorDialog(Activity activityA, final String title, final String message) {
        String positiveBtnTxt = null;
        DialogInterface.OnClickListener onClickListener = null;
        showErrorDialog(activityA, title, message, positiveBtnTxt, onClickListener);
    }

    /**
     * Forwards its arguments unchanged with a null button drawable.
     */
    public void showErrorDialog(Activity activity, final String title, final String message, final String positiveBtnTxt, final DialogInterface.OnClickListener buttonListener) {
        Drawable drawableBtn = null;
        showErrorDialog(activity, title, message, positiveBtnTxt, drawableBtn, buttonListener);
    }

    public void showErrorDialog(Activity activity, final String title, final String message, final String positiveBtnTxt, final DialogInterface.OnClickListener buttonListener, final String skipLogout) {
        Drawable drawableBtn = null;
        showErrorDialog(activity, title, message, positiveBtnTxt, drawableBtn, buttonListener);
    }

    /**
     * Picks a DialogUI site dialog from the code in message. "232" gives the non-GM dialog built
     * with jsResponse, "233" gives the GM dialog, and any other non-empty code gives the floating
     * dialog. An empty string shows nothing, but any tracked dialog is still dismissed first.
     */
    public void showErrorDialogmsgid(Activity activityA, final String message, final JSONObject jsResponse) {
        if (activityA != null) {
            final WeakReference<Activity> activityRef = new WeakReference<>(activityA);
            activityA.runOnUiThread(() -> {

                try {
                Activity activity = activityRef.get();
                if (!RiscoApplication.getCurrentInstance().isActivityLive(activity)) {
                    return;
                }
                if (activity == null) {
                    return;
                }

                dismissDialog();
                if(activityA == null || activityA.isFinishing() || activityA.isDestroyed()){
                    return;
                }
                try {
                    if (!message.equals(""))
                    {
                        if (message.equals("232")) {
                            DialogUI.siteNonGMDialog(activityA, null, jsResponse, false);
                        } else if (message.equals("233")) {
                            DialogUI.siteGMDialog(activityA, null, false);
                        } else {
                            DialogUI.siteFloatingDialog(activityA, null, false);
                        }
                    }
                }catch(WindowManager.BadTokenException e){
                    e.printStackTrace();
                }
                }catch (Exception e){
                    e.printStackTrace();
                }
            });
        }
    }
    /**
     * Returns the system's sites minus the current user's ICAPI site, sorted by name. For example,
     * sites A (id 7), C (id 12) and B (id 3) with site id "12" give [A, B]. With no user, or a
     * null site id, nothing is removed.
     */
    private ArrayList<Site> getSites() {
        final RGUser user = RGUser.getInstance();
        final String siteId;
        if (user != null) {
            siteId = user.getICAPISiteId(user.getUserName());
        }
        else {
            siteId = null;
        }
        // Shallow copy: the Site objects are shared with the system's list
        ArrayList<Site> sites = RGSystem.getInstance().getArraySites();
        ArrayList<Site> updatedSites ;
        if (sites != null) {
            // Copying the list lets remove and sort change only the returned list, not the
            // system's list.
            updatedSites = new ArrayList<Site>(sites);   // Copy instance
        }
        else {
            updatedSites = new ArrayList<Site>();
        }
        if (siteId != null) {
            for (int i = 0; i < updatedSites.size(); i++) {
                // getId() goes through String.valueOf so a numeric id can be compared, ignoring
                // case, with the string site id.
                if (String.valueOf(updatedSites.get(i).getId()).equalsIgnoreCase(siteId)) {
                    updatedSites.remove(i);
                    // Stops after the first match, so only one site is removed and the index shift
                    // caused by remove() never matters.
                    break;
                }
            }
        }
        // String.compareTo is case-sensitive, so names starting with an uppercase letter sort
        // before lowercase ones.
        Collections.sort(updatedSites, (site1, site2) -> {
            final String name1 = site1.getName();
            final String name2 = site2.getName();
            return name1.compareTo(name2);
        });
        return updatedSites;
    }
    /**
     * Cleans up title, message and button text, builds the error dialog through DialogUI, and
     * shows it. If the first show does not take, it makes one rebuilt attempt. Every failure
     * inside the UI-thread task is printed and swallowed.
     */
    public void showErrorDialog(Activity activityA, final String message, final String title, final String buttonTitle, final Drawable buttonDrawable, final DialogInterface.OnClickListener buttonListener) {
        if (activityA != null) {
            final WeakReference<Activity> activityRef = new WeakReference<>(activityA);
            activityA.runOnUiThread(() -> {

                try {
                    Activity activity = activityRef.get();
                    if (!RiscoApplication.getCurrentInstance().isActivityLive(activity)) {
                        return;
                    }
                    if (activity == null) {
                        return;
                    }

                    dismissDialog();

                    String titleTxt = title;
                    String textMsg = message;
                    String okText = buttonTitle;

                    // A null or empty title becomes the generic error title.
                    if (titleTxt == null || titleTxt.equals("")) {
                        titleTxt = activity.getString(R.string.general_error);
                    }
                    // An empty message is filled in from panel state: the panel-offline text when
                    // RGSystem reports the panel offline, otherwise the unknown-error text. Known
                    // server phrases found anywhere in the message are replaced by localized text,
                    // for example a message containing "HTTP request failed, HTTP status: 401"
                    // becomes the re-login prompt.
                    if (textMsg == null || textMsg.equals("")) {
                        if (!RGSystem.getInstance().isPanelOnline()) {
                            textMsg = activity.getString(R.string.panel_offline_error);
                        }
                        else {
                            textMsg = activity.getString(R.string.unknown_error_message);
                        }
                    }
                    else if (textMsg.contains("The Email field is not a valid e-mail address")) {
                        textMsg = activity.getString(R.string.invalid_entry_try_again);
                    }
                    else if (textMsg.contains("User with this email already exists!")) {
                        textMsg = activity.getString(R.string.invalid_entry_try_again);
                    }
                    else if (textMsg.contains("ECONNRESET")) {
                        textMsg = activity.getString(R.string.econnreset_error_message);
                    }
                    else if (textMsg.contains("No authentication challenges found")) {
                        textMsg = activity.getString(R.string.please_re_login_to_verify_your_password);
                    }
                    else if (textMsg.contains("HTTP request failed, HTTP status: 401")) {
                        textMsg = activity.getString(R.string.please_re_login_to_verify_your_password);
                    }
                    else if (textMsg.equalsIgnoreCase(activity.getString(R.string.unknown_error_message))) {
                        boolean panelOnline = RGSystem.getInstance().isPanelOnline();
                        if (!panelOnline) {
                            // An unknown error while the panel is offline is reported as panel offline
                            textMsg = activity.getResources().getString(R.string.panel_offline_error);
                        }
                    }

                    // Only null falls back to OK, so an empty button title is kept as is.
                    if (okText == null) {
                        okText = activity.getString(R.string.ok);
                    }

                    // Built with the strongly captured activityA rather than the weak reference,
                    // and stored so dismissDialog can close it.
                    mAlertDialogErrorMessage = DialogUI.dialogErrorMessage(activityA, null, titleTxt, textMsg, okText, buttonDrawable, buttonListener);

                    // A BadTokenException from show() is swallowed so that the isShowing check
                    // below can decide whether to retry.
                    if (activityA != null && !activityA.isFinishing() && !activityA.isDestroyed()) {
                        try {
                            mAlertDialogErrorMessage.show();
                        }catch (WindowManager.BadTokenException b){

                        }
                    }
                    // On MainScreen the retry also requires the activity to be live. Elsewhere it
                    // retries whenever the first dialog is not showing, and an exception thrown
                    // during the retry lands in the outer catch.
                    if (activity instanceof MainScreen) {

                        if (!mAlertDialogErrorMessage.isShowing() && RiscoApplication.getCurrentInstance().isActivityLive(activityA)) {

                            mAlertDialogErrorMessage = DialogUI.dialogErrorMessage(activityA, null, titleTxt, textMsg, okText, buttonDrawable, buttonListener);

                            mAlertDialogErrorMessage.show();
                        }
                    } else {
                        if (!mAlertDialogErrorMessage.isShowing()) {
                            mAlertDialogErrorMessage = DialogUI.dialogErrorMessage(activityA, null, titleTxt, textMsg, okText, buttonDrawable, buttonListener);
                            mAlertDialogErrorMessage.show();
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * When the activity was collected or is finishing, no dialog appears. Instead the listener is
     * called on mainHandler with a null dialog and which = 1, so callers still get a callback.
     */
    public void showErrorDialogWithCancel(Activity activityA, final String title, final String message, final String buttonTitle, final Drawable buttonStartDrawable, final DialogInterface.OnClickListener buttonListener) {
        if (activityA != null) {
            final WeakReference<Activity> activityRef = new WeakReference<>(activityA);
            activityA.runOnUiThread(() -> {
                Activity activity = activityRef.get();
                if (activity == null) {
                    mainHandler.post(() -> {
                        if (buttonListener != null) {
                            buttonListener.onClick(null, 1);
                        }
                    });
                    return;
                }

                dismissDialog();

                if (!activity.isFinishing()) {
                    mAlertDialogErrorMessageWithCancel = DialogUI.dialogErrorMessageWithCancel(activityA, null, message, title, buttonTitle, buttonStartDrawable, buttonListener);
                    mAlertDialogErrorMessageWithCancel.show();
                }
                else {
                    mainHandler.post(() -> {
                        if (buttonListener != null) {
                            buttonListener.onClick(null, 1);
                        }
                    });
                }
            });
        }
    }

    /**
     * Unlike the String-title overload, a collected, non-live or finishing activity ends the call
     * silently with no listener callback.
     */
    public void showErrorDialogWithCancel(Activity activityA, final CharSequence title, final String message, final String buttonTitle, final Drawable buttonStartDrawable, final DialogInterface.OnClickListener buttonListener) {
        if (activityA != null) {
            final WeakReference<Activity> activityRef = new WeakReference<>(activityA);
            activityA.runOnUiThread(() -> {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                dismissDialog();

                if (!RiscoApplication.getCurrentInstance().isActivityLive(activity)) {
                    return;
                }

                if (!activity.isFinishing()) {
                    mAlertDialogErrorMessageWithCancel = DialogUI.dialogErrorMessageWithCancel(activityA, null, message, title, buttonTitle, buttonStartDrawable, buttonListener);
                    mAlertDialogErrorMessageWithCancel.show();
                }
            });
        }
    }
    /**
     * Does not dismiss other dialogs first. The listener is held only through a WeakReference, so
     * if nothing else keeps it alive it can be collected, and a click then only closes the dialog.
     */
    public void showConfirmDialog(Activity activityA, final String message, final String textContent, final DialogInterface.OnClickListener clickListener) {
        if (activityA != null) {
            final WeakReference<Activity> activityRef = new WeakReference<>(activityA);
            final WeakReference<DialogInterface.OnClickListener> listenerRef = new WeakReference<>(clickListener);

            activityA.runOnUiThread(() -> {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                if(RiscoApplication.getCurrentInstance().isActivityLive(activity)){
                    if (!activity.isFinishing()) {
                        // The click handler closes the tracked confirm dialog, then forwards the
                        // click only if the listener is still reachable.
                        mAlertConfirmDialog = DialogUI.dialogTwoButtons(activity, null, textContent, (dialog, which) -> {
                            if (mAlertConfirmDialog != null) {
                                mAlertConfirmDialog.dismiss();
                            }
                            if (listenerRef != null && listenerRef.get() != null) {
                                listenerRef.get().onClick(dialog, which);
                            }
                        });
                        mAlertConfirmDialog.show();
                    }
                }

            });
        }
    }
    /**
     * Holds this manager weakly inside the UI-thread task and stores the delete dialog in
     * mAlertConfirmDialog, so dismissDialog closes it together with confirm dialogs.
     */
    public void showDialogDelete(Activity activityA, final String title, final String message, final String buttonTitle, final DialogInterface.OnClickListener clickListener) {
        if(activityA==null){return;}
        final WeakReference<Activity> activityRef = new WeakReference<>(activityA);
        final WeakReference<DialogManager> wr_dm=new WeakReference<DialogManager>(this);
        activityA.runOnUiThread(() -> {

            DialogManager dialogManger=wr_dm.get();
            if(dialogManger==null){return;}

            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            dialogManger.dismissDialog();

            if (!RiscoApplication.getCurrentInstance().isActivityLive(activity)) {
                return;
            }

            if (!activity.isFinishing()) {
                dialogManger.mAlertConfirmDialog = DialogUI.dialogDelete(activity, null, title, message, buttonTitle, clickListener);
                dialogManger.mAlertConfirmDialog.show();
            }
        });
    }

    /**
     * Null title or message becomes an empty string, and the button text is always the localized
     * OK.
     */
    public void showSuccessDialog(Activity activityA, final String title, final String message) {
        if (activityA != null) {
            activityA.runOnUiThread(() -> {
                dismissDialog();

                if (!RiscoApplication.getCurrentInstance().isActivityLive(activityA)) {
                    return;
                }

                String textMsg = message;
                String titleTxt = title;

                if (textMsg == null) {
                    textMsg = "";
                }
                if (titleTxt == null) {
                    titleTxt = "";
                }

                String okText = activityA.getString(R.string.ok);
                // Stored before the isFinishing check, so alertDialog can hold a dialog that was
                // never shown; dismissDialog still calls dismiss on it.
                alertDialog = new RiscoAlertDialog(activityA, textMsg, titleTxt, okText,false, true);
                if (!activityA.isFinishing()) {
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * True only while the RiscoAlertDialog in alertDialog is showing. Loaders, error dialogs and
     * confirm dialogs are not counted.
     */
    public boolean isAlertDialog() {
        if (alertDialog != null) {
            return alertDialog.isShowing();
        }
        return false;
    }

    /**
     * Reports only the text loader; the fragment loader and the site-switch loader are not
     * counted.
     */
    public boolean isLoadingDialog() {
        if (loadingDialog != null) {
            return loadingDialog.isShowing();
        }
        return false;
    }
}
