/*
 * A process-wide singleton that runs the panic-button flow on Android. Pressing the button starts
 * a three-second on-screen countdown, then a dialog lets the user send a panic now, send it
 * delayed or dismiss it; the send and the cancel each authenticate and call the cloud API on the
 * ICAPI executor, then post UI changes back to the main-thread handler. A successful report stores
 * a cancellation token, and for a delayed send also an absolute expiry time, in shared preferences
 * under keys suffixed with the current site id, so that siteChanged can resume the one-second
 * timer chain later. Listeners queued for a request are told the outcome once on the main thread
 * and then dropped. init must run before siteChanged, the touch handling or the timer code, since
 * they use the activity reference and the timer view it sets.
 */
package com.fendavel.irisco.managers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.ICAPIListener;
import com.fendavel.irisco.cloud.response.PanicReport;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.DataStorageManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PanicManager {
    /**
     * The current site id is appended to this prefix, so each site keeps its own stored token.
     */
    public static final String KEY_CANCELLATION_TOKEN = "Settings.KEY_CANCELLATION_TOKEN";
    /**
     * Keyed per site like the token; the stored value is an absolute epoch time in milliseconds
     * that panicExpiresInSeconds compares with the clock.
     */
    public static final String KEY_PANIC_EXPIRES = "Settings.KEY_PANIC_EXPIRES";
    /**
     * Seconds the overlay stays visible after the button is released early; passed to pause.
     */
    public static final int PANIC_PAUSE = 5;

    private static PanicManager INSTANCE = new PanicManager();
    /**
     * Weak, so the manager does not keep the activity alive; every posted runnable also reaches
     * the manager through a weak reference.
     */
    private WeakReference<FragmentActivity> weakActivity;
    /**
     * Main-looper handler that runs every countdown tick, UI update and listener notification
     * posted by this class.
     */
    private Handler handlerUI = new Handler(Looper.getMainLooper());
    /**
     * Seconds left in the press-and-hold countdown: set to 3 by show and decremented per tick, and
     * pause acts only while it is at least 1.
     */
    private int countDownDelay;
    /**
     * Seconds left before a delayed panic expires, loaded from the stored expiry in siteChanged or
     * from the configured delay in onCountDownCompletion.
     */
    private int panicDelay;
    private ViewGroup viewGroup;
    private Runnable runnableCountDown;
    private Runnable runnablePause;
    private Runnable runnablePanicDelay;
    private TextView textViewDelay;
    private TextView textViewPanicTimer;
    /**
     * A non-null token is what makes canCancel true; setCancellationToken keeps it mirrored in
     * shared preferences.
     */
    private String cancellationToken;
    /**
     * Listeners waiting for the current request; each notification pass calls them once and then
     * clears the list.
     */
    private ArrayList<ICAPIListener> icapiListeners = new ArrayList<>();
    private Runnable runnableCompletion;
    private View panicView;
    /**
     * Reused buffer filled by getLocationOnScreen.
     */
    private int[] panicViewLocation = new int[2];
    private MenuItem panicMenuItem;
    /**
     * Added to icapiListeners at the start of every send and every cancel; the field itself is
     * never reset, so the same listener is queued again each time.
     */
    private ICAPIListener pendingIcapiListener;

    private PanicManager() {
    }

    /**
     * Returns the eagerly created instance, which has not been through init unless the
     * two-argument overload or init has already run.
     */
    public static PanicManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs init only while no activity has been bound; later calls return the existing instance
     * and ignore their arguments.
     */
    public static synchronized PanicManager getInstance(FragmentActivity activity, ViewGroup viewGroup) {
        if (INSTANCE == null)
            INSTANCE = new PanicManager();
        if (INSTANCE.weakActivity == null)
            INSTANCE.init(activity, viewGroup);

        return INSTANCE;
    }

    /**
     * The countdown label is looked up inside the overlay, while the timer label is looked up in
     * the whole activity. Tapping the overlay hides it and removes the pending countdown tick,
     * which aborts the send. The final siteChanged call resumes any delayed panic still running
     * for the current site.
     */
    public void init(FragmentActivity activity, ViewGroup viewGroup) {
        weakActivity = new WeakReference<>(activity);
        this.viewGroup = viewGroup;
        textViewDelay = viewGroup.findViewById(R.id.panicDelay);
        textViewPanicTimer = activity.findViewById(R.id.panicDelayTimer);

        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
        this.viewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PanicManager panicManager = weakThis.get();
                if (panicManager == null)
                    return;

                panicManager.hide();
            }
        });

        siteChanged();
    }

    /**
     * Rebuilds state for the current site. The remaining seconds come from the stored expiry, and
     * the timer is shown and restarted only if a token is also stored for the site. If no time
     * remains, the token is cleared. Example: an expiry 90,500 ms in the future gives 90 seconds,
     * and the first tick one second later shows 01:29.
     */
    public void siteChanged() {
        FragmentActivity activity = weakActivity.get();
        if (activity == null)
            return;

        panicDelay = panicExpiresInSeconds(activity);
        if (panicDelay > 0) {
            cancellationToken = DataStorageManager.getFromSharedPreferences(activity, KEY_CANCELLATION_TOKEN + getSiteId());
            if (cancellationToken != null) {
                if (panicMenuItem != null)
                    panicMenuItem.setIcon(R.drawable.panic_cancel);
                textViewPanicTimer.setVisibility(View.VISIBLE);

                final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
                // Removing the old chain before replacing it keeps a single tick chain running;
                // two chains would decrement panicDelay twice a second.
                if (runnablePanicDelay != null)
                    handlerUI.removeCallbacks(runnablePanicDelay);
                runnablePanicDelay = new Runnable() {
                    @Override
                    public void run() {
                        PanicManager panicManager = weakThis.get();
                        if (panicManager == null)
                            return;

                        panicManager.panicDelay--;
                        // The reminder fires at exactly 20 seconds left, so each chain fires it
                        // once at most, and never if the chain starts below 20.
                        if (panicManager.panicDelay == 20) {
                            sendNotification();
                        }
                        // At zero the menu icon and timer are reset, the token and expiry are
                        // cleared, and listeners receive an empty string through onPanicChanged.
                        if (panicManager.panicDelay > 0) {
                            textViewPanicTimer.setText(getPanicTimerLabel(panicManager.panicDelay));
                            handlerUI.postDelayed(runnablePanicDelay, 1000);
                        } else {
                            if (panicMenuItem != null)
                                panicMenuItem.setIcon(R.drawable.panic_icon);
                            textViewPanicTimer.setVisibility(View.GONE);
                            textViewPanicTimer.setText(null);

                            panicManager.setCancellationToken(null);
                            // Stores only the configured delay in milliseconds as the expiry, for
                            // example 60,000 for 60 seconds; that lies far in the past, so
                            // panicExpiresInSeconds returns 0.
                            panicManager.setPanicSent(0);
                            panicManager.onPanicChanged("");
                        }
                    }
                };

                handlerUI.postDelayed(runnablePanicDelay, 1000);
            }
        } else {
            setCancellationToken(null);
        }
    }

    /**
     * Without an overlay the confirmation dialog opens at once. Otherwise the label shows 3, then
     * 2 after one second, 1 after two seconds, and at three seconds the tick sees 0, hides the
     * overlay and opens the dialog.
     */
    public void show() {
        if (viewGroup == null) {
            onCountDownCompletion();
            return;
        }

        countDownDelay = 3;
        textViewDelay.setText(String.valueOf(countDownDelay));

        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
        runnableCountDown = new Runnable() {
            @Override
            public void run() {
                PanicManager panicManager = weakThis.get();
                if (panicManager == null)
                    return;

                countDownDelay--;
                textViewDelay.setText(String.valueOf(countDownDelay));
                // Reschedules while at least one second remains; hide removes this runnable, so
                // releasing the button earlier stops the chain before completion.
                if (panicManager.countDownDelay >= 1) {
                    handlerUI.postDelayed(panicManager.runnableCountDown, 1000);
                } else {
                    panicManager.hide();
                    panicManager.onCountDownCompletion();
                }
            }
        };

        viewGroup.setVisibility(View.VISIBLE);
        handlerUI.postDelayed(runnableCountDown, 1000);
    }

    /**
     * Cancels both the countdown tick and any pending pause timeout before hiding, so neither can
     * fire afterwards.
     */
    public void hide() {
        handlerUI.removeCallbacks(runnableCountDown);
        handlerUI.removeCallbacks(runnablePause);
        if (viewGroup != null)
            viewGroup.setVisibility(View.GONE);
    }

    /**
     * Acts only while the countdown had not finished. It shows the overlay again without
     * restarting the count and hides it after the given seconds. After completion countDownDelay
     * is 0, so the call does nothing.
     */
    public void pause(int seconds) {
        if (countDownDelay >= 1) {
            final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
            runnablePause = new Runnable() {
                @Override
                public void run() {
                    PanicManager panicManager = weakThis.get();
                    if (panicManager == null)
                        return;

                    panicManager.hide();
                }
            };

            if (viewGroup != null) {
                viewGroup.setVisibility(View.VISIBLE);
            }
            // For PANIC_PAUSE this is 5,000 ms.
            handlerUI.postDelayed(runnablePause, seconds * 1000);
        }
    }

    /**
     * Run on the main thread once a send has finished, whether it succeeded or not, and after a
     * successful cancel.
     */
    public void setOnCountDownCompletion(Runnable runnableCompletion) {
        this.runnableCompletion = runnableCompletion;
    }

    /**
     * Takes the configured delay so the dialog can show it and a delayed send counts down from it.
     * Pressing the send-delay button sends with that delay and the positive button sends
     * immediately. Any other button reports an empty string to the listeners.
     */
    public void onCountDownCompletion() {
        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
        panicDelay = RGSystem.getInstance().getPanicDelay();
        DialogUI.dialogSendPanic(weakActivity.get(), null, String.valueOf(panicDelay), (dialog, which) -> {
            final PanicManager panicManager = weakThis.get();
            if (panicManager == null)
                return;

            dialog.dismiss();
            // Button indexes reported by the send panic dialog
            if(which == DialogUI.BUTTON_POSITIVE)
                panicSend(false);
            else if(which == DialogUI.BUTTON_SEND_DELAY){
                panicSend(true);
            }else{
                onPanicChanged("");
            }
        }).show();
    }

    /**
     * A false flag sends a delay of 0. If authentication fails, listeners receive onResponse(null)
     * and the loading dialog is dismissed. A report without error stores the token, but only a
     * delayed send also stores an expiry. An immediate send that succeeds still takes the else
     * branch in the UI runnable, so its listeners also receive onResponse(null).
     */
    private void panicSend(boolean delay) {
        final int panicDelayTmp = delay ? panicDelay : 0;
        icapiListeners.add(pendingIcapiListener);
        DialogManager.getInstance().showLoadingDialog(weakActivity.get(), null);

        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                final PanicManager panicManager = weakThis.get();
                if (panicManager == null)
                    return;

                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();

                ICAPI icapi = new ICAPI();
                // Authenticates with the user's stored name and password before each report.
                if (!icapi.authenticate(panicManager.weakActivity.get(), rgUser.getUserName(), rgUser.getPassword())) {
                    panicManager.onResponse(weakThis);
                    DialogManager.getInstance().dismissDialogOnUiThread();
                    return;
                }

                PanicReport panicReport = icapi.panicReport(rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()),
                        rgUser.getICAPISiteId(rgUser.getUserName()),
                        "", panicDelayTmp);

                FragmentActivity activity = panicManager.weakActivity.get();
                if (activity == null)
                    return;
                // isError needs a context, so the run stops here when the activity is gone.
                final boolean isError = ICAPI.isError(activity, panicReport.getResponseState());
                if (!isError) {
                    panicManager.setCancellationToken(panicReport.getCancellationToken());
                    // Immediate sends store no expiry, so siteChanged never resumes a timer for
                    // them.
                    if (panicDelayTmp != 0)
                        panicManager.setPanicSent(System.currentTimeMillis());
                }

                panicManager.handlerUI.post(new Runnable() {
                    @Override
                    public void run() {
                        PanicManager panicManager = weakThis.get();
                        if (panicManager == null)
                            return;

                        // Only a delayed send without error starts the countdown chain.
                        boolean panicOk = panicDelayTmp > 0 && !isError;
                        if (panicOk) {
                            // The timer label is updated and shown only when a menu item has been
                            // set; listeners are told the report only when a token was returned.
                            if (panicManager.cancellationToken != null) {
                                if (panicMenuItem != null) {
                                    panicMenuItem.setIcon(R.drawable.panic_cancel);
                                    panicManager.textViewPanicTimer.setText(getPanicTimerLabel(panicManager.panicDelay));
                                    panicManager.textViewPanicTimer.setVisibility(View.VISIBLE);
                                }

                                panicManager.onPanicChanged(panicReport);
                            }

                            // Replaces any running chain so panicDelay is decremented once per
                            // second.
                            if (panicManager.runnablePanicDelay != null)
                                handlerUI.removeCallbacks(panicManager.runnablePanicDelay);
                            panicManager.runnablePanicDelay = new Runnable() {
                                @Override
                                public void run() {
                                    PanicManager panicManager = weakThis.get();
                                    if (panicManager == null)
                                        return;

                                    panicManager.panicDelay--;
                                    if (panicManager.panicDelay == 20) {
                                        panicManager.sendNotification();
                                    }
                                    if (panicManager.panicDelay > 0) {
                                        panicManager.textViewPanicTimer.setText(getPanicTimerLabel(panicManager.panicDelay));
                                        panicManager.handlerUI.postDelayed(panicManager.runnablePanicDelay, 1000);
                                    } else {
                                        if (panicManager.panicMenuItem != null)
                                            panicManager.panicMenuItem.setIcon(R.drawable.panic_icon);
                                        panicManager.textViewPanicTimer.setVisibility(View.GONE);
                                        panicManager.textViewPanicTimer.setText(null);

                                        panicManager.setCancellationToken(null);
                                        panicManager.setPanicSent(0);
                                        // The list was cleared by the earlier notification, so at
                                        // expiry only listeners added since then receive the
                                        // report.
                                        panicManager.onPanicChanged(panicReport);
                                    }
                                }
                            };

                            panicManager.handlerUI.postDelayed(panicManager.runnablePanicDelay, 1000);
                        } else {
                            panicManager.onResponse(weakThis);
                        }

                        // Runs on both the success and the failure branch of this UI runnable.
                        if (panicManager.runnableCompletion != null)
                            panicManager.runnableCompletion.run();

                        // Already on the main thread here, unlike the background paths, which use
                        // dismissDialogOnUiThread.
                        DialogManager.getInstance().dismissDialog();
                    }
                });
            }
        });
    }

    /**
     * Authenticates like panicSend, then cancels the report identified by the stored token. On
     * success the token and expiry are cleared at once on the background thread, and the UI reset
     * is posted. Then onPanicChanged posts its notification to the same handler, so listeners hear
     * the result after the reset has run. Every path that reaches the end dismisses the loading
     * dialog.
     */
    private void panicCancelSend() {
        icapiListeners.add(pendingIcapiListener);
        DialogManager.getInstance().showLoadingDialog(weakActivity.get(), null);

        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                final PanicManager panicManager = weakThis.get();
                if (panicManager == null)
                    return;

                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();
                ICAPI icapi = new ICAPI();
                if (!icapi.authenticate(panicManager.weakActivity.get(), rgUser.getUserName(), rgUser.getPassword())) {
                    panicManager.onResponse(weakThis);
                    DialogManager.getInstance().dismissDialogOnUiThread();
                    return;
                }

                PanicReport panicReport = icapi.cancelPanicReport(rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()),
                        rgUser.getICAPISiteId(rgUser.getUserName()),
                        panicManager.cancellationToken);

                FragmentActivity activity = panicManager.weakActivity.get();
                if (activity == null)
                    return;
                boolean isError = ICAPI.isError(activity, panicReport.getResponseState());
                if (!isError) {
                    // Cleared before the UI post, so canCancel turns false straight away.
                    panicManager.setCancellationToken(null);
                    panicManager.setPanicSent(0);
                    panicManager.handlerUI.post(new Runnable() {
                        @Override
                        public void run() {
                            PanicManager panicManager = weakThis.get();
                            if (panicManager == null)
                                return;

                            // Stops the delayed-panic countdown so it cannot later report expiry.
                            panicManager.handlerUI.removeCallbacks(panicManager.runnablePanicDelay);
                            panicManager.runnablePanicDelay = null;

                            if (panicManager.panicMenuItem != null)
                                panicManager.panicMenuItem.setIcon(R.drawable.panic_icon);
                            panicManager.textViewPanicTimer.setVisibility(View.GONE);
                            panicManager.textViewPanicTimer.setText(null);

                            if (panicManager.runnableCompletion != null)
                                panicManager.runnableCompletion.run();
                        }
                    });

                    panicManager.onPanicChanged(panicReport);
                } else {
                    panicManager.onResponse(weakThis);
                }

                DialogManager.getInstance().dismissDialogOnUiThread();
            }
        });
    }

    /**
     * Posts a reminder that a delayed panic can still be cancelled. On API 26 and above the
     * channel, whose id comes from a string resource, is created only if it is missing. Tapping
     * the notification opens AppLaunchActivity with the reminder text as an extra.
     */
    private void sendNotification() {
        Activity activity = weakActivity.get();
        if (activity == null)
            return;

        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE );
        String channelId = activity.getString(R.string.string_default);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelId);
            if (mChannel == null) {
                // The user-visible name of the channel.
                String channelName = activity.getString(R.string.name_of_app);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                mChannel = new NotificationChannel(channelId, channelName, importance);

                // Configure the notification channel.
                mChannel.setDescription(channelId);
                mNotificationManager.createNotificationChannel(mChannel);
            }

        }

        String text = activity.getString(R.string.panic_cancel_reminder);
        Intent intent = new Intent(activity, AppLaunchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.fendavel.irisco.notification_message_text_key", text);
        // A unique action keeps the pending intent from being reused from the cache
        intent.setAction(activity.getPackageName() + new Date().getTime());
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, channelId)
                .setSmallIcon(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_white : R.drawable.icon)
                .setContentTitle(activity.getString(R.string.name_of_app))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text);
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String soundFileName = appPrefs.getString("prefnotificationsoundfile", "");
        // A sound file name stored in the preferences is played as a raw resource of this package;
        // otherwise the default sound is used.
        if (!TextUtils.isEmpty(soundFileName)) {
            builder.setSound(Uri.parse("android.resource://" + activity.getPackageName() + "/" + soundFileName));
            // Keeps every other default, such as vibration and lights, while the custom sound
            // replaces the default one.
            builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);
        } else {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);

        // The cast keeps the low 32 bits of the time and the mask clears the sign bit, so the id
        // is non-negative and changes between reminders. For example, low bits 0x9A3B1234 give
        // 0x1A3B1234.
        int notificationID = (int) new Date().getTime() & 0x7FFFFFFF;
        mNotificationManager.notify(notificationID, builder.build());
    }

    /**
     * Posts to the main thread, calls onResponse(null) on each non-null listener, then clears the
     * list, so each listener hears of a request once.
     */
    private void onResponse(final WeakReference<PanicManager> weakPanicManager) {
        handlerUI.post(new Runnable() {
            @Override
            public void run() {
                PanicManager panicManager = weakPanicManager.get();
                if (panicManager == null)
                    return;

                for (ICAPIListener next : panicManager.icapiListeners) {
                    if (next != null) {
                        next.onResponse(null);
                    }
                }

                panicManager.icapiListeners.clear();
            }
        });
    }

    /**
     * Same pass as onResponse but with onRequestDone; response is either an empty string or a
     * PanicReport.
     */
    private void onPanicChanged(final Object response) {
        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
        handlerUI.post(new Runnable() {
            @Override
            public void run() {
                PanicManager panicManager = weakThis.get();
                if (panicManager == null)
                    return;

                for (ICAPIListener next : panicManager.icapiListeners) {
                    if (next != null) {
                        next.onRequestDone(response);
                    }
                }

                panicManager.icapiListeners.clear();
            }
        });
    }

    /**
     * Updates the field and the site-keyed preference together, passing a null token on to storage
     * as well.
     */
    private void setCancellationToken(String cancellationToken) {
        this.cancellationToken = cancellationToken;
        DataStorageManager.saveToSharedPreferences(weakActivity.get(), KEY_CANCELLATION_TOKEN + getSiteId(), cancellationToken);
    }

    /**
     * Stores the send time plus the configured delay. Example: sent at T with a 120-second delay
     * gives T + 120,000.
     */
    private void setPanicSent(long time) {
        time = time + RGSystem.getInstance().getPanicDelay() * 1000L;
        DataStorageManager.saveToSharedPreferencesLong(weakActivity.get(), KEY_PANIC_EXPIRES + getSiteId(), time);
    }

    /**
     * Integer division truncates: 90,999 ms left gives 90. A past expiry gives 0.
     */
    public int panicExpiresInSeconds(Context context) {
        long expiresInMS = DataStorageManager.getFromSharedPreferencesLong(context, KEY_PANIC_EXPIRES + getSiteId()) - System.currentTimeMillis();
        long expiresInSeconds = expiresInMS / 1000;
        return expiresInSeconds > 0 ? (int) expiresInSeconds : 0;
    }

    private String getSiteId() {
        // With no site the suffix is empty, so the keys fall back to the bare prefix.
        return RGSystem.getInstance().getSite() != null ? (RGSystem.getInstance().getSite().getId() + "") : "";
    }

    /**
     * Example: 125 seconds gives 2 and 5, formatted as "02:05".
     */
    private String getPanicTimerLabel(int panicDelay) {
        int minDelay = panicDelay / 60;
        int secDelay = panicDelay % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minDelay, secDelay);
    }

    /**
     * Does nothing once the activity has been collected.
     */
    public void panicCancel() {
        FragmentActivity activity = weakActivity.get();
        if (activity == null)
            return;

        panicCancelSend();
    }

    public boolean canCancel() {
        return cancellationToken != null;
    }

    /**
     * Polls every 32 ms on the given handler, or a new main-looper one, until the menuItemPanic
     * view exists, then attaches it to the singleton. It keeps retrying while the view is missing
     * and stops once the activity has been collected.
     */
    public static void setPanicView(final Activity activity, Handler initialHandler) {
        if (initialHandler == null)
            initialHandler = new Handler(Looper.getMainLooper());

        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        final WeakReference<Handler> weakInitialHandler = new WeakReference<>(initialHandler);
        initialHandler.postDelayed(() -> {
            Activity localActivity = weakActivity.get();
            if (localActivity == null)
                return;

            Handler localHandler = weakInitialHandler.get();
            if (localHandler == null)
                localHandler = new Handler(Looper.getMainLooper());
            View panicView = localActivity.findViewById(R.id.menuItemPanic);
            if (panicView != null)
                INSTANCE.setPanicView(panicView);
            else
                setPanicView(localActivity, localHandler);
        }, 32);
    }

    /**
     * A null view detaches the touch listener from the previous view. On ACTION_DOWN the countdown
     * starts unless a panic can be cancelled. On ACTION_UP it cancels the panic if there is a
     * token; otherwise it hides the overlay and pauses it for PANIC_PAUSE seconds. Events are
     * consumed, except when panic is disabled; then the listener returns false and the view
     * handles them normally.
     */
    public void setPanicView(View panicView) {
        if (panicView == null) {
            if (this.panicView != null) {
                this.panicView.setOnTouchListener(null);
                this.panicView = null;
            }

            return;
        }

        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
        this.panicView = panicView;
        this.panicView.setOnTouchListener((v, event) -> {
            if (!PanicManager.isPanicEnabled())
                return false;

            PanicManager panicManager = weakThis.get();
            if (panicManager == null)
                return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!panicManager.canCancel())
                    panicManager.show();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (panicManager.canCancel()) {
                    panicManager.panicCancel();
                } else {
                    panicManager.hide();
                    panicManager.pause(PANIC_PAUSE);
                }
            }
            return true;
        });

        // Centres the timer under the button. Example: button at x 600 with width 96 and timer
        // width 80 gives 600 + 48 - 40 = 608.
        this.panicView.getLocationOnScreen(panicViewLocation);
        int halfTimerWidth = textViewPanicTimer.getWidth() / 2;
        textViewPanicTimer.setX(panicViewLocation[0] + this.panicView.getWidth() / 2 - halfTimerWidth);
        // Drops stale text from a hidden timer.
        if (textViewPanicTimer.getVisibility() != View.VISIBLE) {
            textViewPanicTimer.setText(null);
        }
    }

    /**
     * Sets the icon to match whether a panic can currently be cancelled.
     */
    public void setMenuItem(MenuItem item) {
        panicMenuItem = item;
        if (panicMenuItem != null) {
            if (canCancel())
                panicMenuItem.setIcon(R.drawable.panic_cancel);
            else
                panicMenuItem.setIcon(R.drawable.panic_icon);
        }
    }

    /**
     * Added through a post, so the listener joins after any notification already queued on the
     * handler; null is ignored.
     */
    public void addICAPIListener(ICAPIListener icapiListener) {
        final WeakReference<PanicManager> weakThis = new WeakReference<>(this);
        handlerUI.post(() -> {
            PanicManager panicManager = weakThis.get();
            if (panicManager == null)
                return;

            if (icapiListener != null)
                panicManager.icapiListeners.add(icapiListener);
        });
    }

    public void setPendingICAPIListener(ICAPIListener icapiListener) {
        pendingIcapiListener = icapiListener;
    }

    /**
     * False when there is no panel, or when reading the site details throws for any reason.
     */
    public static boolean isPanicEnabled() {
        try {
            if (!RGSystem.getInstance().hasPanel()) {
                return false;
            }
            return RGSystem.getInstance().getSiteDetails().isPanicButtonUserPermission();
        } catch (Exception ex) {
            return false;
        }
    }
}
