package com.fendavel.irisco.e2e;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.fragments.CamerasFragment;
import com.fendavel.irisco.fragments.GalleryFragment;
import com.fendavel.irisco.fragments.WalkthroughFragment;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.utils.VideoEventManager;
import com.fendavel.irisco.views.RiscoCamView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the camera job tests share: a phone-sized screen, the way to the camera screens from the
 * app's start, taps on list rows, and the host's part for video surfaces and permission requests.
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class CameraTestBase extends AppTest {

    private final Set<Object> mCreatedSurfaces = new HashSet<>();

    /**
     * The camera classes keep process-wide state (the NVR client, the camera command thread,
     * the camera screen's flags): a new process starts with them fresh.
     */
    @Before
    public void freshCameraState() throws Exception {
        setStatic(RiscoCamView.class, "sExecutorService", Executors.newSingleThreadExecutor());
        setStatic(CameraFragment.class, "mShouldStartLive", false);
        setStatic(CameraFragment.class, "shouldshowRecord", false);
        setStatic(CameraFragment.class, "isPause", new AtomicBoolean(true));
        setStatic(CameraFragment.class, "isCallPermission", new AtomicBoolean(false));
        setStatic(GalleryFragment.class, "sShouldLogout", true);
        Constructor<RiscoDahuaP2PNvr> constructor = RiscoDahuaP2PNvr.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        RiscoDahuaP2PNvr fresh = constructor.newInstance();
        RiscoDahuaP2PNvr instance = RiscoDahuaP2PNvr.getInstance();
        for (Field field : RiscoDahuaP2PNvr.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            field.setAccessible(true);
            field.set(instance, field.get(fresh));
        }
    }

    /** The app's process killed and started again, camera state included. */
    void restartApp() throws Exception {
        drainNvrClient();
        restartProcess();
        freshCameraState();
    }

    /**
     * Lets the NVR client's thread finish what the test started (a login takes a few seconds)
     * before the next test replaces its state.
     */
    @After
    public void drainNvrClient() throws Exception {
        Field field = RiscoDahuaP2PNvr.class.getDeclaredField("operationHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(RiscoDahuaP2PNvr.getInstance());
        CountDownLatch done = new CountDownLatch(1);
        if (handler != null && handler.post(done::countDown))
            done.await(20, TimeUnit.SECONDS);
    }

    static void setStatic(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // ------------------------------------------------------------------ the way to the screens

    /** From the app's start to the site's main screen, once the site's NVR is connected. */
    void openHomeSiteWithNvr() {
        openHomeSite();
        screen.waitFor("the NVR connection", () -> !RiscoDahuaP2PNvr.getInstance().isLoading()
                && RiscoDahuaP2PNvr.getInstance().isLoggedIn());
    }

    void openCameras() {
        openHomeSiteWithNvr();
        screen.clickListItem(R.id.list_slidermenu, app.getString(R.string.nav_drawer_items_1).toUpperCase());
        screen.waitFor("the camera list", () -> screen.visibleFragment(R.id.frame_container) instanceof CamerasFragment
                && !rowNames().isEmpty());
    }

    void openCamera(String name) {
        openCameras();
        tapRow(R.id.recyclerViewCamerasFragment, name);
        screen.waitFor("the camera screen", () -> cameraScreen() != null);
    }

    /** The live view, started on opening; the PTZ walkthrough a first PTZ stream shows is closed. */
    void waitForLiveVideo() {
        screen.waitFor("live video", () -> liveButtonShows(R.string.record));
        for (int i = 0; i < 30 && walkthrough() == null; i++)
            screen.idle();
        if (walkthrough() != null) {
            screen.waitFor("the walkthrough", () -> walkthrough().isResumed());
            screen.click(R.id.buttonXWalkthroughFragment);
            screen.waitFor("the walkthrough closed", () -> walkthrough() == null && cameraScreen() != null);
        }
    }

    void openNvr() {
        openHomeSiteWithNvr();
        screen.clickListItem(R.id.list_slidermenu, app.getString(R.string.menu_video_recorder).toUpperCase());
        screen.waitFor("the NVR grid", () -> screen.visibleFragment(R.id.frame_container) instanceof GalleryFragment);
    }

    CameraFragment cameraScreen() {
        Fragment f = activity().getSupportFragmentManager().findFragmentByTag(CameraFragment.CameraScreenType.CAMERA_TYPE.name());
        return f instanceof CameraFragment && f.isResumed() ? (CameraFragment) f : null;
    }

    WalkthroughFragment walkthrough() {
        return (WalkthroughFragment) activity().getSupportFragmentManager().findFragmentByTag("WalkthroughFragment");
    }

    FragmentActivity activity() {
        return (FragmentActivity) screen.current();
    }

    boolean liveButtonShows(int text) {
        Button button = screen.view(R.id.liveViewButton);
        return button != null && app.getString(text).equals(button.getText().toString());
    }

    // ------------------------------------------------------------------ lists

    /** The texts of each row of a recycler list on screen. */
    List<List<String>> rowTexts(int listId) {
        List<List<String>> rows = new ArrayList<>();
        RecyclerView list = screen.view(listId);
        if (list == null)
            return rows;
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            rows.add(texts);
        }
        return rows;
    }

    /** The first text of each row of the camera list. */
    List<String> rowNames() {
        List<String> names = new ArrayList<>();
        for (List<String> row : rowTexts(R.id.recyclerViewCamerasFragment))
            if (!row.isEmpty())
                names.add(row.get(0));
        return names;
    }

    /** Taps the row of a recycler list that shows a text containing the given one, as a finger would. */
    void tapRow(int listId, String text) {
        RecyclerView list = screen.view(listId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            for (String t : texts)
                if (t.equals(text) || t.contains(text) && text.length() > 3) {
                    tap(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
                    return;
                }
        }
        throw new AssertionError("no row showing " + text + ":\n" + screen.describe());
    }

    void tap(View target, float x, float y) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        screen.idle();
    }

    /** A one-finger drag across a view, from x1 to x2 at its middle height. */
    void drag(View target, float x1, float x2) {
        float y = target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        for (int i = 1; i <= 5; i++)
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y, 0));
        screen.idle();
    }

    static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    // ------------------------------------------------------------------ the host's part

    /** Tells the holders of the video surfaces on screen that their surface exists, as the system does. */
    void createSurfaces() {
        for (int i = 0; i < 50; i++) {
            screen.idle();
            List<SurfaceView> found = new ArrayList<>();
            surfaces(screen.current().getWindow().getDecorView(), found);
            boolean any = false;
            for (SurfaceView v : found) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(v).getFakeSurfaceHolder();
                if (mCreatedSurfaces.contains(holder) || holder.getCallbacks().isEmpty())
                    continue;
                mCreatedSurfaces.add(holder);
                for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks()))
                    c.surfaceCreated(holder);
                any = true;
            }
            if (any)
                return;
        }
    }

    private static void surfaces(View view, List<SurfaceView> out) {
        if (view instanceof SurfaceView && view.isShown())
            out.add((SurfaceView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                surfaces(((ViewGroup) view).getChildAt(i), out);
    }

    /** The storage permission, granted before. */
    void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The user allows the permission the app asked for last; the system tells the activity. */
    void allowRequestedPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(screen.current()).getLastRequestedPermission();
        if (request == null)
            throw new AssertionError("no permission was asked for:\n" + screen.describe());
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        screen.idle();
    }

    /** The app's folder of saved pictures and clips, where the gallery finds them. */
    File mediaDir() {
        return VideoEventManager.getAppMediaDirectory(app.getString(R.string.name_of_app));
    }

    List<String> mediaFiles(String extension) {
        List<String> names = new ArrayList<>();
        File[] files = mediaDir().listFiles();
        for (File f : files == null ? new File[0] : files)
            if (f.getName().endsWith(extension) && f.length() > 0)
                names.add(f.getName());
        return names;
    }

    /** Real time passing, for the devices' own threads, while the app's main thread runs. */
    void pass(long ms) {
        long end = System.nanoTime() / 1000000 + ms;
        while (System.nanoTime() / 1000000 < end) {
            screen.idle();
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
