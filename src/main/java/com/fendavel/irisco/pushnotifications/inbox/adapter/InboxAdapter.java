/*
 * Shows inbox messages in a RecyclerView, backed by a message list held in a static field that
 * every adapter instance shares. The constructor defers to the main thread, takes whatever list
 * RiscoInboxApi already holds and calls load. load either redraws from that list or asks
 * RiscoInboxApi.take for messages and stores what comes back. InboxAdapterListener hears when a
 * load starts and ends. The inner ViewHolder styles read and unread rows differently, formats the
 * creation time relative to today, and shows the message image from the API's cache, starting an
 * image load and a full redraw when the image is missing.
 */
package com.fendavel.irisco.pushnotifications.inbox.adapter;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.pushnotifications.inbox.network.RiscoInboxApi;
import com.fendavel.irisco.pushnotifications.inbox.network.RiscoInboxMessage;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InboxAdapter extends RecyclerView.Adapter {

    private static final String TAG = "InboxAdapter";
    /**
     * Bound to the main looper, so work posted here, and the listener calls made from it, run on
     * the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private InboxAdapterListener listener = null;
    private DesignController designController;

        /**
         * onMessagesLoadStart fires only when there was no list at hand to show. onMessagesLoadEnd
         * reports the number of messages shown with a null error, or 0 with a non-null Error when
         * fetching failed.
         */
        public static interface InboxAdapterListener {
            public void onMessagesLoadEnd(int countMessagesLoaded, Error error);

            public void onMessagesLoadStart();
        }

        public InboxAdapter(InboxAdapterListener listener, DesignController designController) {
            this.listener = listener;
            this.designController = designController;

            // The lambdas hold only a weak reference, so a pending post or callback does not keep
            // the adapter alive; if the adapter has been collected, the callback does nothing.
            WeakReference<InboxAdapter> weakThis = new WeakReference(InboxAdapter.this);

            // Posting defers loading until after the constructor returns, so the listener gets the
            // start and end events from a later main-thread message, never from inside the
            // constructor.
            mainHandler.post(() -> {
                InboxAdapter innerThis = weakThis.get();

                if (innerThis != null) {
                    // The result replaces the static list for every adapter instance; when it is
                    // null or empty, load falls back to take.
                    messagesList = RiscoInboxApi.getInstance().getMessages();

                    if (messagesList == null || messagesList.isEmpty()) {
                        if (innerThis.listener != null) {
                            innerThis.listener.onMessagesLoadStart();
                        }
                    }

                    innerThis.load();
                }
            });
        }

        /**
         * Static, so a list fetched by one adapter stays available to the next one created;
         * getItemCount and onBindViewHolder read it directly.
         */
        private static List<RiscoInboxMessage> messagesList;
        /**
         * Both faces are filled lazily in bindTo and shared by all rows.
         */
        private static Typeface latoBold;
        private static Typeface latoRegular;

        /**
         * A non-empty list is shown at once, and its end event is posted to the main handler
         * rather than sent from inside load; otherwise take is called, and its callback either
         * stores and shows the returned list or reports a failure.
         */
        private void load() {
            if (messagesList != null && !messagesList.isEmpty()) {

                WeakReference<InboxAdapter> weakThis = new WeakReference(InboxAdapter.this);

                notifyDataSetChanged();

                mainHandler.post(() -> {
                    InboxAdapter innerThis = weakThis.get();
                    if (innerThis != null) {
                        if (innerThis.listener != null) {
                            innerThis.listener.onMessagesLoadEnd(messagesList.size(), null);
                        }
                    }
                });
            } else {
                WeakReference<InboxAdapter> weakThis = new WeakReference(InboxAdapter.this);
                // On failure the list is left unchanged, and onMessagesLoadEnd gets 0 with the
                // received error, or a new Error when both error and messages are null.
                RiscoInboxApi.getInstance().take(100, (messages, error) -> {
                    InboxAdapter innerThis = weakThis.get();

                    if (innerThis != null) {
                        if (error == null && messages != null) {
                            messagesList = messages;
                            innerThis.notifyDataSetChanged();
                            if (innerThis.listener != null) {
                                innerThis.listener.onMessagesLoadEnd(messagesList.size(), null);
                            }
                        } else if (innerThis.listener != null) {
                            innerThis.listener.onMessagesLoadEnd(0, (error != null) ? error : new Error("No massages find."));
                        }
                    }
                });

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // "iw" is the older code that Java's Locale uses for Hebrew, so both codes are checked
            // before picking the right-to-left row layout.
            String language = Locale.getDefault().getLanguage();
            int view_id = (language.equals("he") || language.equals("iw")) ? R.layout.inbox_message_view_rtl : R.layout.inbox_message_view;
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(view_id, parent, false);
            return new ViewHolder(layoutView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The row is bound before addToReaded is called, so its styling reflects the read flag
            // the message had before this display; a later rebind, such as the one after an image
            // load, shows any change.
            RiscoInboxMessage message = messagesList.get(position);
            ((ViewHolder) holder).bindTo(message);
            RiscoInboxApi.getInstance().addToReaded(message);
        }

        @Override
        public int getItemCount() {
            // Zero until a list has been loaded, so the view shows no rows before the first load
            // ends.
            return (messagesList != null) ? messagesList.size() : 0;
        }

        /**
         * Upper-cases the first character and lower-cases the rest, e.g. "tODAY" becomes "Today";
         * null and empty strings are returned unchanged.
         */
        public static String capitalize(String str) {
            return ((str == null) || str.isEmpty()) ? str : str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
        }

        /**
         * Inner rather than static, so bindTo and its callbacks can reach the adapter's
         * designController and notifyDataSetChanged.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView redIndicator;
            private ImageView messageLogo;
            private TextView subjectTitle;
            private TextView timeLabel;
            private ImageView imageView;
            private TextView description;
            private TextView description_no_image;

            private ProgressBar imageViewLoading;
            private View separator;
            private View separator_no_image;

            public ViewHolder(View itemView) {
                super(itemView);

                redIndicator = itemView.findViewById(R.id.readFlagIndicator);
                messageLogo = itemView.findViewById(R.id.messageLogo);
                subjectTitle = itemView.findViewById(R.id.subjectTitle);
                timeLabel = itemView.findViewById(R.id.timeLabel);

                imageView = itemView.findViewById(R.id.imageView);
                description = itemView.findViewById(R.id.description);
                // The layout carries two description/separator pairs, one for rows with an image
                // and one for rows without; bindTo makes exactly one of each visible.
                description_no_image = itemView.findViewById(R.id.description_no_image);

                imageViewLoading = itemView.findViewById(R.id.imageViewLoading);

                separator_no_image = itemView.findViewById(R.id.separator_no_image);
                separator = itemView.findViewById(R.id.separator);
            }

            public void bindTo(RiscoInboxMessage message) {
                if (message != null) {
                    // A non-default design controller gets the stored navigation-bar logo; with
                    // the default controller, only one specific package name gets the bundled
                    // small logo, and any other keeps the layout's own background.
                    if (designController != null && !(designController instanceof DefaultDesignController)) {
                        StoredImageFetcher storedImageFetcher = new StoredImageFetcher(RiscoApplication.getCurrentInstance());
                        Drawable logoImage = storedImageFetcher.getImage("navigation_bar_logo");
                        messageLogo.setBackground(logoImage);
                    } else{
                        if(RiscoApplication.getCurrentInstance().getPackageName().equals("com.homeguard")){
                            messageLogo.setBackgroundResource(R.drawable.risco_small_logo);
                        }
                    }

                    // Unread rows show the indicator at full opacity in bold Lato; read rows hide
                    // it and use 0.6 alpha and the regular face.
                    redIndicator.setVisibility(message.isReaded() ? View.GONE : View.VISIBLE);

                    subjectTitle.setText(message.getTitle());
                    subjectTitle.setAlpha(message.isReaded() ? 0.6f : 1f);
                    subjectTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);

                    subjectTitle.setTypeface(message.isReaded() ? latoRegular : latoBold);

                    description.setText(message.getContent());
                    description_no_image.setText(message.getContent());
                    // Each face is read from the app assets only on the first bind that finds it
                    // null, then reused by every later row.
                    if (latoBold == null) {
                        latoBold = ConstantsRisco.getTypefaceLatoBold(RiscoApplication.getCurrentInstance().getAssets());
                    }

                    if (latoRegular == null) {
                        latoRegular = ConstantsRisco.getTypefaceLatoRegular(RiscoApplication.getCurrentInstance().getAssets());
                    }

                    description.setTypeface(message.isReaded() ? latoRegular : latoBold);
                    description.setAlpha(message.isReaded() ? 0.6f : 1f);
                    description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

                    description_no_image.setTypeface(message.isReaded() ? latoRegular : latoBold);
                    description_no_image.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                    description_no_image.setAlpha(message.isReaded() ? 0.6f : 1f);


                    String createdAt = message.getCreatedAt();

                    // Without a creation time the label is left as it is.
                    if (createdAt != null) {
                        Date date = ICAPI.parseUTCDate(createdAt, "yyyy-MM-dd'T'HH:mm:ss", null);

                        // The relative day is found by shifting the timestamp forward: if the time
                        // plus 24 hours falls today, the message is from yesterday, and plus 48
                        // hours (172,800,000 ms, still within int range) means two days ago. The
                        // checks run in that order, so the nearest match wins.
                        boolean isToday = DateUtils.isToday(date.getTime());
                        boolean isDayAgo = DateUtils.isToday(date.getTime() + 24 * 60 * 60 * 1000);
                        boolean isDaysAgo = DateUtils.isToday(date.getTime() + 24 * 60 * 60 * 1000 * 2);

                        if (isToday) {
                            // For a message at 9:05 this day, the label reads "Today, 09:05" if
                            // R.string.today were "today".
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                            String time = sdf.format(date);

                            timeLabel.setText(capitalize(RiscoApplication.getCurrentInstance().getString(R.string.today)) + ", " + time);
                        } else if (isDayAgo) {
                            timeLabel.setText(capitalize(RiscoApplication.getCurrentInstance().getString(R.string.day_ago)));

                        } else if (isDaysAgo) {
                            timeLabel.setText(capitalize(RiscoApplication.getCurrentInstance().getString(R.string.days_ago)));
                        } else {
                            // Older messages show the full month name, a two-digit day and 24-hour
                            // time in the device locale.
                            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, HH:mm", Locale.getDefault());
                            String dateAndTime = sdf.format(date);

                            timeLabel.setText(dateAndTime);
                        }
                    }

                    String imageUrl = message.getImageUrl();

                    // A null image URL selects the no-image description and separator; any
                    // non-null URL selects the image variants.
                    description_no_image.setVisibility(imageUrl == null ? View.VISIBLE : View.GONE);
                    description.setVisibility(imageUrl == null ? View.GONE : View.VISIBLE);

                    separator_no_image.setVisibility(imageUrl == null ? View.VISIBLE : View.GONE);
                    separator.setVisibility(imageUrl == null ? View.GONE : View.VISIBLE);


                    WeakReference<InboxAdapter> weakThis = new WeakReference<>(InboxAdapter.this);
                    if (imageUrl != null) {
                        // A cache hit is shown directly and the spinner hidden; a miss shows the
                        // spinner until loadImage answers.
                        Drawable image = RiscoInboxApi.getInstance().getImage(imageUrl);

                        if (image != null) {
                            imageView.setBackground(image);
                            imageView.setVisibility(View.VISIBLE);

                            imageViewLoading.setVisibility(View.INVISIBLE);

                        } else {
                            imageView.setVisibility(View.INVISIBLE);
                            imageViewLoading.setVisibility(View.VISIBLE);

                            // Rebind all rows once the image is cached so it gets shown
                            RiscoInboxApi.getInstance().loadImage(imageUrl, (drawable, error) -> {
                                // The callback ignores drawable and error. It only hides the
                                // spinner and redraws, so the next bindTo finds the image through
                                // getImage, or starts another load if it is still absent.
                                InboxAdapter innerThis = weakThis.get();

                                if (innerThis != null) {
                                    imageViewLoading.setVisibility(View.INVISIBLE);

                                    innerThis.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        // Set to GONE rather than INVISIBLE, so the image occupies no space in a
                        // row without one.
                        imageView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
