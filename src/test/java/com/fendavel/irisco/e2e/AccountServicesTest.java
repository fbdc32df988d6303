package com.fendavel.irisco.e2e;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.SecurityScreenFragment;
import com.fendavel.irisco.pushnotifications.RiscoMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import cloudstandin.CloudState;

/** What the account services job tests share: the drawer, list rows, push delivery and site login. */
public abstract class AccountServicesTest extends AppTest {

    /**
     * A view on screen: Screen.view looks in the latest dialog and the activity; this also looks
     * in the dialogs of the dialog fragments that are showing under a later, closed one.
     */
    protected <T extends View> T view(int id) {
        T v = screen.view(id);
        if (v != null || !(screen.current() instanceof FragmentActivity))
            return v;
        for (Fragment f : ((FragmentActivity) screen.current()).getSupportFragmentManager().getFragments()) {
            Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null)
                return dialog.findViewById(id);
        }
        return null;
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
        screen.idle();
    }

    protected void openMenu(int titleRes) {
        screen.clickListItem(R.id.list_slidermenu, app.getString(titleRes).toUpperCase());
    }

    /**
     * Swipes the drawer open. Robolectric draws nothing, so the drawer's slide animations don't
     * run: an earlier close is settled and the drawer opened at once.
     */
    protected void openDrawer() {
        DrawerLayout drawer = screen.view(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        screen.idle();
    }

    /** Taps the laid-out row of a RecyclerView that shows the text. */
    protected void clickRow(int recyclerId, String text) {
        screen.waitFor("a row showing " + text, () -> row(recyclerId, text) != null);
        row(recyclerId, text).performClick();
        screen.idle();
    }

    protected View row(int recyclerId, String text) {
        RecyclerView list = screen.view(recyclerId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains(text))
                return list.getChildAt(i);
        }
        return null;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The app's messaging service, as the OS creates it for Firebase. */
    protected RiscoMessagingService messagingService() {
        return Robolectric.buildService(RiscoMessagingService.class).create().get();
    }

    /** A data message delivered to the app the way Firebase does; keys and values alternate. */
    protected void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i + 1 < data.length; i += 2)
            message.addData(data[i], data[i + 1]);
        messagingService().onMessageReceived(message.build());
        screen.idle();
    }

    /** Launches the app and, while it shows the login screen, Firebase hands the app its device token. */
    protected void launchAndReceivePushToken(String token) {
        screen.launch(app);
        screen.waitFor("the login screen", () -> screen.view(R.id.buttonLoginLogin) != null);
        messagingService().onNewToken(token);
        screen.idle();
    }

    /** From the login screen to the sites list. */
    protected void logInFromTheLoginScreen() {
        screen.type(R.id.editTextEmailLogin, CloudState.EMAIL);
        screen.type(R.id.editTextPasswordLogin, CloudState.PASSWORD);
        screen.click(R.id.buttonLoginLogin);
        screen.waitFor("the sites list", () -> screen.view(R.id.listViewSitesFragment) != null
                && ((ListView) screen.view(R.id.listViewSitesFragment)).getCount() > 0);
    }

    /** From the sites list into the Home site with its PIN. */
    protected void enterHomeWithPin() {
        screen.clickListItem(R.id.listViewSitesFragment, "Home");
        screen.waitFor("the PIN dialog", () -> screen.view(R.id.editTextDialogPinCode) != null);
        screen.type(R.id.editTextDialogPinCode, CloudState.PIN);
        screen.click(R.id.buttonPositiveDialogPinCode);
        screen.waitFor("the security screen", () -> screen.visibleFragment(R.id.frame_container) instanceof SecurityScreenFragment
                && screen.shows("House"));
    }
}
