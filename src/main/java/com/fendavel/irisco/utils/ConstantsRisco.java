package com.fendavel.irisco.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.QuickButtonsEditListener;
import com.fendavel.irisco.cloud.model.Follower;
import com.fendavel.irisco.model.NotificationListItemViewModel;

import org.json.JSONException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * App-wide values: the activity in the foreground, the fonts, the quick-button edit listener of
 * the visible camera screen, and small conversions shared by the screens.
 */
public class ConstantsRisco {

    /**
     * The products a site can be created for. getVal is the equipment type sent to the server,
     * getIndexVal the position in the product pickers, which list ControlPanel, IPCamera, NVR and
     * SmarthomeGW in that order. toString is the name shown to the user.
     */
    public enum ProductType {
        ControlPanel(1, 0, "Control Panel"),
        IPCamera(2, 1, "IP Camera"),
        NVR(3, 2, "Video Recorder"),
        SmarthomeGW(4, 3, "Smart Home Gateway"),
        AccessControl(5, 4, "Access Control"),
        DOORBELL(6, 5, "Video Doorbell");

        private final int mVal;
        private final int mIndexVal;
        private final String mDisplayName;

        ProductType(int val, int indexVal, String displayName) {
            mVal = val;
            mIndexVal = indexVal;
            mDisplayName = displayName;
        }

        public int getVal() {
            return mVal;
        }

        public int getIndexVal() {
            return mIndexVal;
        }

        @Override
        public String toString() {
            return mDisplayName;
        }
    }

    private static WeakReference<Activity> sActivity = new WeakReference<>(null);
    private static QuickButtonsEditListener sQuickButtonsEditListener;
    private static Typeface sTypefaceLatoRegular;
    private static Typeface sTypefaceLatoBold;
    private static Typeface sTypefaceRobotoBold;

    /**
     * The activity that last came to the foreground, or null once it has been collected.
     */
    public static Activity getActivity() {
        return sActivity.get();
    }

    public static void setActivity(Activity activity) {
        sActivity = new WeakReference<>(activity);
    }

    public static QuickButtonsEditListener getQuickButtonsEditListener() {
        return sQuickButtonsEditListener;
    }

    public static void setQuickButtonsEditListener(QuickButtonsEditListener listener) {
        sQuickButtonsEditListener = listener;
    }

    public static Typeface getTypefaceLatoRegular(AssetManager assets) {
        if (sTypefaceLatoRegular == null) {
            sTypefaceLatoRegular = loadTypeface(assets, "fonts/Lato-Regular.ttf", Typeface.NORMAL);
        }
        return sTypefaceLatoRegular;
    }

    public static Typeface getTypefaceLatoBold(AssetManager assets) {
        if (sTypefaceLatoBold == null) {
            sTypefaceLatoBold = loadTypeface(assets, "fonts/Lato-Bold.ttf", Typeface.BOLD);
        }
        return sTypefaceLatoBold;
    }

    public static Typeface getTypefaceRobotoBold(AssetManager assets) {
        if (sTypefaceRobotoBold == null) {
            sTypefaceRobotoBold = loadTypeface(assets, "fonts/Roboto-Bold.ttf", Typeface.BOLD);
        }
        return sTypefaceRobotoBold;
    }

    /**
     * A font file missing from the assets falls back to the system font of the same style.
     */
    private static Typeface loadTypeface(AssetManager assets, String path, int style) {
        try {
            return Typeface.createFromAsset(assets, path);
        } catch (RuntimeException e) {
            return Typeface.defaultFromStyle(style);
        }
    }

    /**
     * The action bar height of the context's theme in pixels, 0 when the theme has none.
     */
    public static int getActionBarSize(Context context) {
        if (context == null) {
            return 0;
        }
        TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int size = attributes.getDimensionPixelSize(0, 0);
        attributes.recycle();
        return size;
    }

    /**
     * The text shown when a panel request fails: the server's message, or the general message
     * when it sent none.
     */
    public static String getPanelStatusError(Context context, String error) {
        if (TextUtils.isEmpty(error) && context != null) {
            return context.getString(R.string.general_error_message_no_error_code);
        }
        return error;
    }

    /**
     * Seconds as m:ss, e.g. 75 gives "1:15".
     */
    public static String formatMinutesSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Draws the drawable into a new bitmap of the given size; a size below 1 is taken as 1.
     */
    public static Bitmap convertToBitmap(Drawable drawable, int width, int height) {
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * One row per follower, titled with the follower's name, then the closing "add follower" row.
     */
    public static ArrayList<NotificationListItemViewModel> convertNotificationListData(ArrayList<Follower> followers) {
        ArrayList<NotificationListItemViewModel> models = new ArrayList<>();
        if (followers != null) {
            for (Follower follower : followers) {
                String name = "";
                try {
                    name = follower.toJson().optString("name", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                models.add(new NotificationListItemViewModel(name, follower, false));
            }
        }
        models.add(new NotificationListItemViewModel(null, null, true));
        return models;
    }
}
