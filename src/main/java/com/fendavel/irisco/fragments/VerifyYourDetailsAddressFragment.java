/*
 * Address step of account verification, built on the registration address form. setupScreen reads
 * the name and phone of the previous step from "USER_VERIFY_PARCABLE" and fills the form from the
 * stored user location. onNext writes the form, the name and the phone into the user info. It adds
 * this as "USER_INFO_PARCABLE" to the same arguments bundle, then hands the bundle to the register
 * module under this step's name.
 */
package com.fendavel.irisco.fragments;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.LocationUser;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.response.UserVerifyGet;
import com.fendavel.irisco.system.RGSystem;

/**
 * Account verification step after the name and phone (VerifyYourDetailsFragment): the user's
 * address. Next puts the name, phone and address into the user info that the flow sends at its
 * submit step ("USER_INFO_PARCABLE"), next to the arguments this step got.
 */
public class VerifyYourDetailsAddressFragment extends RegisterUserAddressFragment {
    public static final String TAG = "VerifyYourDetailsAddressFragment";

    /**
     * What the name and phone step sent; null if the arguments held none, and then neither is
     * applied.
     */
    private UserVerifyGet mUserVerifyGet;

    public VerifyYourDetailsAddressFragment() {
    }

    @Override
    protected String getStepName() {
        return TAG;
    }

    @Override
    protected void setupScreen() {
        mTextViewTitle.setText(R.string.verify_your_details);
        mTextViewSubTitle.setText(R.string.your_address);
        mLinearLayoutUserDetails.setVisibility(android.view.View.GONE);
        mUserVerifyGet = mArguments.getParcelable("USER_VERIFY_PARCABLE");
        UserInfo userInfo = RGSystem.getInstance().getUserInfo();
        LocationUser location = userInfo != null ? userInfo.getLocation() : null;
        // The phone typed in the previous step wins over the stored location's phone1.
        String phone = mUserVerifyGet != null ? mUserVerifyGet.getPhone() : null;
        if (location != null) {
            fillAddress(location.getCountryId(), location.getState(), location.getTown(), location.getAddress1(),
                    location.getZipCode(), phone != null ? phone : location.getPhone1());
        } else {
            // Without a stored location only the phone is filled; the other fields stay as the
            // form starts.
            mEditTextPhone.setText(phone);
        }
    }

    @Override
    protected void onNext() {
        // The stored user info is used if there is one; otherwise a new one with a new location is
        // built.
        UserInfo current = RGSystem.getInstance().getUserInfo();
        UserInfo userInfo = current != null ? current : new UserInfo();
        LocationUser location = userInfo.getLocation() != null ? userInfo.getLocation() : new LocationUser();
        if (mUserVerifyGet != null) {
            userInfo.setName(mUserVerifyGet.getName());
        }
        // Needs a chosen country: mCountry is read without a null check.
        location.setCountryId(mCountry.getId());
        location.setState(getState());
        location.setTown(mEditTextCity.getText().toString().trim());
        location.setAddress1(mEditTextAddress.getText().toString().trim());
        location.setZipCode(mEditTextZipCode.getText().toString().trim());
        location.setPhone1(mEditTextPhone.getText().toString().trim());
        userInfo.setLocation(location);
        // The same bundle is passed on, so the later steps still get everything the earlier steps
        // put in it.
        mArguments.putParcelable("USER_INFO_PARCABLE", userInfo);
        mRegisterModule.navNext(getStepName(), mArguments);
    }
}
