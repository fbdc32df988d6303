/*
 * Holds one site's basic access subscription, built either from its JSON object in the billing
 * reply or from a Parcel when passed between Android components. writeToParcel and the Parcel
 * constructor must move the eight fields in the same order and types, and the TAG field is never
 * parcelled.
 */
package com.fendavel.irisco.cloud.response;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The basic access subscription of a site, part of its billing details: the subscription state
 * (a SubscriptionState key), the product bought and the one renewed, the subscription id and the
 * platform it was bought on, and its expiry and grace dates as ICAPI date strings.
 */
public class BasicAccess implements Parcelable {

    /**
     * Log tag used only by the JSON constructor; as an instance field it is not written to the
     * parcel.
     */
    private String TAG = "BasicAccess";
    private int siteSubscriptionState;
    private boolean userHaveSubscription;
    private String productId;
    private String autoRenewProductId;
    private String subscriptionId;
    private int subscriptionPlatform;
    private String subscriptionExpireDate;
    private String gracePeriodEndDate;

    /**
     * Leaves every field at its default: state and platform 0, no subscription, and all strings
     * null.
     */
    public BasicAccess() {
        super();
    }

    /**
     * Each key is copied only when present and not JSON null, so a missing key keeps the default
     * of the empty constructor. getBoolean also accepts the strings "true" and "false".
     */
    public BasicAccess(JSONObject basicAccess) {
        try {
            if (!basicAccess.isNull("siteSubscriptionState")) {
                siteSubscriptionState = basicAccess.getInt("siteSubscriptionState");
            }
            if (!basicAccess.isNull("userHaveSubscription")) {
                userHaveSubscription = basicAccess.getBoolean("userHaveSubscription");
            }
            if (!basicAccess.isNull("productId")) {
                productId = basicAccess.getString("productId");
            }
            if (!basicAccess.isNull("autoRenewProductId")) {
                autoRenewProductId = basicAccess.getString("autoRenewProductId");
            }
            if (!basicAccess.isNull("subscriptionId")) {
                subscriptionId = basicAccess.getString("subscriptionId");
            }
            if (!basicAccess.isNull("subscriptionPlatform")) {
                subscriptionPlatform = basicAccess.getInt("subscriptionPlatform");
            }
            if (!basicAccess.isNull("subscriptionExpireDate")) {
                subscriptionExpireDate = basicAccess.getString("subscriptionExpireDate");
            }
            if (!basicAccess.isNull("gracePeriodEndDate")) {
                gracePeriodEndDate = basicAccess.getString("gracePeriodEndDate");
            }
        } catch (JSONException e) {
            // A value of the wrong type stops parsing here and is only logged at info level;
            // fields read before it keep their values and the object is still built.
            Log.i(TAG, "BasicAccess: " + e);
        }
    }

    public int getSiteSubscriptionState() {
        return siteSubscriptionState;
    }

    public boolean isUserHaveSubscription() {
        return userHaveSubscription;
    }

    public String getProductId() {
        return productId;
    }

    public String getAutoRenewProductId() {
        return autoRenewProductId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public int getSubscriptionPlatform() {
        return subscriptionPlatform;
    }

    public String getSubscriptionExpireDate() {
        return subscriptionExpireDate;
    }

    public String getGracePeriodEndDate() {
        return gracePeriodEndDate;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (int, byte, three strings,
     * int, two strings); changing one side without the other shifts every later field.
     */
    protected BasicAccess(Parcel in) {
        siteSubscriptionState = in.readInt();
        // The boolean travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        userHaveSubscription = in.readByte() != 0;
        productId = in.readString();
        autoRenewProductId = in.readString();
        subscriptionId = in.readString();
        subscriptionPlatform = in.readInt();
        subscriptionExpireDate = in.readString();
        gracePeriodEndDate = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(siteSubscriptionState);
        dest.writeByte((byte) (userHaveSubscription ? 1 : 0));
        dest.writeString(productId);
        dest.writeString(autoRenewProductId);
        dest.writeString(subscriptionId);
        dest.writeInt(subscriptionPlatform);
        dest.writeString(subscriptionExpireDate);
        dest.writeString(gracePeriodEndDate);
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray lets it allocate typed arrays
     * for parcelled lists.
     */
    public static final Creator<BasicAccess> CREATOR = new Creator<BasicAccess>() {
        @Override
        public BasicAccess createFromParcel(Parcel in) {
            return new BasicAccess(in);
        }

        @Override
        public BasicAccess[] newArray(int size) {
            return new BasicAccess[size];
        }
    };

    @Override
    public String toString() {
        return "BasicAccess{" +
                "siteSubscriptionState=" + siteSubscriptionState +
                ", userHaveSubscription=" + userHaveSubscription +
                ", productId='" + productId + '\'' +
                ", autoRenewProductId='" + autoRenewProductId + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", subscriptionPlatform=" + subscriptionPlatform +
                ", subscriptionExpireDate='" + subscriptionExpireDate + '\'' +
                ", gracePeriodEndDate='" + gracePeriodEndDate + '\'' +
                '}';
    }
}
