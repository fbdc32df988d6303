/*
 * Shows a panel picker after a login problem. onCreate builds a message from the user name and the
 * error passed in the intent, and hosts MultiPanelFragment with that message. The fragment reports
 * a choice through onFragmentInteraction, which opens MainScreen and closes this screen. It falls
 * back to AppLaunchActivity when the user or system singleton is missing, and it is set as
 * RiscoApplication's current activity in onStart and cleared in onStop.
 */
package com.fendavel.irisco.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.MultiPanelFragment;
import com.fendavel.irisco.fragments.OnFragmentInteractionListener;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RiscoSmartLinksHandler;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class PanelsActivity extends FragmentActivity implements OnFragmentInteractionListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without these singletons there is no session to pick a panel for, so the app restarts
        // from AppLaunchActivity. The return skips the setup below.
        if (RGUser.getInstance() == null || RGSystem.getInstance() == null)
        {
            startActivity(new Intent(this, AppLaunchActivity.class));
            finish();
            return;
        }
        if (DialogManager.getInstance() == null)
            DialogManager.initialize();
        setContentView(R.layout.activity_panels_layout);
        ConstantsRisco.setActivity(this);
        DesignController dc = DesignController.getInstance(this);
        if (dc != null)
        {
            dc.setScreenBackground(findViewById(R.id.frame_container));
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Requires the starting intent to carry extras; getExtras() would otherwise return null
        // here.
        String errorMessage = this.getIntent().getExtras().getString("extra.login.error.message");

        String messageToUser = getString(R.string.choose_another_panel_message, RGUser.getInstance().getUserName(), errorMessage);

        MultiPanelFragment frag = new MultiPanelFragment(messageToUser);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, frag).commit();
        setTitle(getString(R.string.panels));

    }

    @Override
    public void onFragmentInteraction(String tag)
    {
        if (tag.equals("multi_panel_interaction"))
        {

            // Nothing to do if the main screen is already the current activity
            Activity currentActivity = ConstantsRisco.getActivity();
            if (currentActivity instanceof MainScreen)
            {
                return;
            }

            Intent intent = new Intent(this, MainScreen.class);
            // Single-top reuses a MainScreen already at the top of its task instead of creating
            // another. This screen then finishes, so back does not return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (RiscoSmartLinksHandler.isSmartLink(getIntent()))
        {
            RiscoSmartLinksHandler.handleSmartLink(this, getIntent());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ((RiscoApplication) getApplicationContext()).setCurrentActivity(PanelsActivity.this);
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // Cleared only if this activity is still current, so an activity that started in the
        // meantime keeps its registration.
        if (((RiscoApplication) getApplicationContext()).getCurrentActivity() == this)
            ((RiscoApplication) getApplicationContext()).setCurrentActivity(null);
    }

    @Override
    public void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);
        // Stores the new intent so onResume checks it for a smart link.
        setIntent(newIntent);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
