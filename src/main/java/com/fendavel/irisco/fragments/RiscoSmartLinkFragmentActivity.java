package com.fendavel.irisco.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RiscoSmartLinksHandler;

/**
 * Runs the registration flow a smart link asks for. RiscoSmartLinksHandler forwards the link
 * (/ICAPI/api/ic/invitation/redirector?t=TYPE&invitationIdentifier=KEY) here; TYPE picks the flow
 * (4 and 5 owner invitation, 12 self-registration confirmation, 14 account verification) and KEY
 * is its registration key. The flow's screens go into relativeLayoutRootLogin. A link of another
 * type opens the login screen.
 */
public class RiscoSmartLinkFragmentActivity extends FragmentActivity {

    public static final String PARAM_TYPE = "t";
    public static final String PARAM_KEY = "invitationIdentifier";

    private RegisterModule mRegisterModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_risco_smart_link);
        ConstantsRisco.setActivity(this);
        if (DialogManager.getInstance() == null) {
            DialogManager.initialize();
        }
        if (savedInstanceState == null) {
            startFlow(getIntent());
        }
    }

    private void startFlow(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        String type = data != null ? data.getQueryParameter(PARAM_TYPE) : null;
        String key = data != null ? data.getQueryParameter(PARAM_KEY) : null;
        if (key == null || !("4".equals(type) || "5".equals(type) || "12".equals(type) || "14".equals(type))) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        mRegisterModule = RegisterModule.createInstance(this);
        mRegisterModule.registerToFlow(type, key);
        DialogManager.getInstance().showLoadingDialog(this, getString(R.string.loading));
        // The flows read the prefetched countries and time zones; prefetchData also creates RGUser
        // and RGSystem when the app was started by the link.
        mRegisterModule.prefetchData(() -> runOnUiThread(() -> {
            DialogManager.getInstance().dismissDialog();
            if (mRegisterModule != null) {
                mRegisterModule.startFlow();
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConstantsRisco.setActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RiscoSmartLinksHandler.finish();
    }
}
