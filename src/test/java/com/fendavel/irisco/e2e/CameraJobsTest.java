/*
 * Drives the camera screens end to end on top of CameraTestBase. Each test starts from the app's
 * launch through openCameras or openCamera and waits on screen conditions with screen.waitFor. It
 * then checks the views, the camera object behind RiscoCamView, or the files in the app's media
 * folder. Most tests call waitForLiveVideo first, which waits for the live button to read the
 * record text and closes the PTZ walkthrough if one opens, so later taps reach the camera screen.
 * Tests that save files either grant storage up front or answer the app's request with
 * allowRequestedPermission between two taps of the same button.
 */
package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.fragments.CamerasFragment;
import com.fendavel.irisco.views.CameraImageThumbnails;
import com.fendavel.irisco.views.MediaPlayer.RiscoOnvifCameraPlayer;
import com.fendavel.irisco.views.RiscoCamView;

import org.junit.Test;

import java.util.Arrays;

/**
 * The camera jobs from the app's start: the camera list, the camera screen (P2P, direct, RTSP and
 * NVR channel cameras: live view, snapshot, recording, talk, PTZ and the walkthrough), a PIR
 * camera's snapshot and an event's pictures and clip.
 */
public class CameraJobsTest extends CameraTestBase {

    @Test
    public void cameraListFiltersByTypeAndOpensACamera() {
        openCameras();
        // containsAll leaves order and extra rows open, and rowNames reads only rows currently
        // laid out, so rows scrolled off screen are not counted.
        assertTrue(rowNames().containsAll(Arrays.asList("Front door", "Garden", "Garage")));
        chooseCameras("PIR cameras");
        // The PIR choice is checked by list equality, so exactly one row must remain; the IP
        // choice below is checked only by one name present and one absent.
        screen.waitFor("only the PIR camera", () -> rowNames().equals(Arrays.asList("Hallway camera")));
        chooseCameras("IP cameras");
        screen.waitFor("only the IP cameras", () -> rowNames().contains("Front door") && !rowNames().contains("Hallway camera"));
        chooseCameras("All cameras");
        screen.waitFor("all cameras", () -> rowNames().contains("Front door"));
        // tapRow dispatches a down/up pair at the row's centre, so the list's own touch handling
        // decides what opens, not a direct listener call.
        tapRow(R.id.recyclerViewCamerasFragment, "Garage");
        screen.waitFor("the Garage camera", () -> cameraScreen() != null && screen.shows("Garage"));
        // No tap is needed here: live video must start on its own when the screen opens.
        waitForLiveVideo();
    }

    @Test
    public void p2pLiveViewStartsOnOpeningAndStopsOnLeaving() {
        openCamera("Front door");
        waitForLiveVideo();
        // The view instance is kept so its login state can still be read after its screen has been
        // left.
        RiscoCamView camView = screen.view(R.id.RiscoCamView);
        assertTrue(camView.isLoggedIn());
        screen.click(R.id.imageButtonBackCameraFragment);
        screen.waitFor("the camera list again", () -> screen.visibleFragment(R.id.frame_container) instanceof CamerasFragment);
        // The logout is awaited separately after the fragment change; camView still refers to the
        // view of the closed camera screen.
        screen.waitFor("the camera logged out", () -> !camView.isLoggedIn());
    }

    @Test
    public void snapshotIsSavedToTheGallery() {
        grantStorage();
        openCamera("Front door");
        waitForLiveVideo();
        // The save button is disabled until a snapshot exists, which makes its enabled state the
        // signal that the snapshot arrived.
        assertFalse(screen.view(R.id.saveImageButton).isEnabled());
        screen.click(R.id.takePictureButton);
        screen.waitFor("the snapshot", () -> screen.view(R.id.saveImageButton).isEnabled());
        assertNotNull(((ImageView) screen.view(R.id.CameraImageView)).getDrawable());
        screen.click(R.id.saveImageButton);
        screen.waitFor("the saved message", () -> screen.shows(app.getString(R.string.save_image_success)));
        // mediaFiles counts only files of non-zero length whose names end with the given text, so
        // an empty file left behind would not satisfy this count of one.
        assertEquals(1, mediaFiles("jpeg").size());
    }

    @Test
    public void recordingSavesAClipToTheGallery() {
        openCamera("Front door");
        waitForLiveVideo();
        // The first tap only leads to a permission request; allowRequestedPermission grants the
        // last requested permissions and reports them to the activity, and the second tap then
        // starts recording.
        screen.click(R.id.liveViewButton);
        allowRequestedPermission();
        screen.click(R.id.liveViewButton);
        screen.waitFor("recording", () -> liveButtonShows(R.string.stop) && screen.view(R.id.linearLayoutRecordingIndicatorCameraFragment).isShown());
        // pass lets 1.5 s of real time go by while idling the main thread, so the devices' own
        // threads can deliver frames before the stop.
        pass(1500);
        screen.click(R.id.liveViewButton);
        screen.waitFor("recording stopped", () -> liveButtonShows(R.string.record)
                && !screen.view(R.id.linearLayoutRecordingIndicatorCameraFragment).isShown());
        assertEquals(1, mediaFiles(".mp4").size());
    }

    @Test
    public void talkOpensTheCameraSpeakerAfterTheMicrophonePermission() {
        openCamera("Front door");
        waitForLiveVideo();
        // The talk button is awaited on its own because it is shown only after live video is up.
        screen.waitFor("the talk button", () -> screen.view(R.id.imageButtonTalkButtonCameraFragment).isShown());
        screen.click(R.id.imageButtonTalkButtonCameraFragment);
        allowRequestedPermission();
        // Both conditions must hold: the red circle shown and the talk button enabled again after
        // the microphone permission.
        screen.waitFor("talking", () -> screen.view(R.id.imageViewTalkRedCircleCameraFragment).isShown()
                && screen.view(R.id.imageButtonTalkButtonCameraFragment).isEnabled());
        screen.click(R.id.imageButtonTalkButtonCameraFragment);
        screen.waitFor("talk stopped", () -> !screen.view(R.id.imageViewTalkRedCircleCameraFragment).isShown());
    }

    @Test
    public void ptzArrowsZoomAndPresets() {
        openCamera("Front door");
        waitForLiveVideo();
        RiscoCamView camView = screen.view(R.id.RiscoCamView);
        // an empty preset slot offers the pin, which stores the camera's position there
        screen.click(R.id.buttonPreset1CameraFragment);
        screen.waitFor("the pin", () -> screen.view(R.id.buttonPresetSetCameraFragment).isShown());
        // The check reads the camera object behind the view, so it proves slot 1 was empty in the
        // camera's data and not only on screen.
        assertFalse(camView.getRiscoCamera().isPtzPresetExists(1));
        screen.click(R.id.buttonPresetSetCameraFragment);
        screen.waitFor("the preset stored", () -> screen.view(R.id.custom_action_success_image).getVisibility() == View.VISIBLE
                && camView.getRiscoCamera().isPtzPresetExists(1));
        // an arrow moves the head; tapping the stored preset takes it back and offers the pin to overwrite it
        View right = screen.view(R.id.imageViewPtzRightCameraFragment);
        // The down and up share the down time t, with the up 300 ms later, and pass runs real time
        // between them, so the arrow sees a press held for about 300 ms.
        long t = SystemClock.uptimeMillis();
        right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pass(300);
        right.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 5, 5, 0));
        screen.click(R.id.buttonPreset1CameraFragment);
        screen.waitFor("the pin offered to overwrite", () -> screen.view(R.id.buttonPresetSetCameraFragment).getVisibility() == View.VISIBLE);
        // Only slot 1 was stored, so slot 2 must still be empty after the move and the second tap
        // on slot 1.
        assertFalse(camView.getRiscoCamera().isPtzPresetExists(2));
        // spreading two fingers on the picture zooms in and hides the PTZ controls meanwhile
        View picture = camView.findViewById(R.id.view_PlayWindow);
        // pinch(true) leaves both fingers down, so the scale and the hidden preset button are
        // checked mid-gesture; pinch(false) below lifts them.
        pinch(picture, true);
        assertTrue(picture.getScaleX() > 1f);
        assertEquals(View.INVISIBLE, screen.view(R.id.buttonPreset1CameraFragment).getVisibility());
        pinch(picture, false);
    }

    @Test
    public void flipWaitsForTheCameraWithoutBlockingRotate() {
        openCamera("Front door");
        waitForLiveVideo();
        View rotate = screen.view(R.id.buttonPtzRotateCameraCameraFragment);
        View flip = screen.view(R.id.buttonFlipCameraCameraFragment);
        assertTrue(flip.isShown() && rotate.isEnabled());
        // the flip blocks its own button until the camera has flipped, not the rotate button
        flip.performClick();
        assertTrue(rotate.isEnabled());
        assertFalse(flip.isEnabled());
    }

    @Test
    public void walkthroughExplainsThePtzControls() {
        openCamera("Front door");
        // The plain wait is used instead of waitForLiveVideo because that helper would close the
        // walkthrough this test inspects.
        screen.waitFor("live video", () -> liveButtonShows(R.string.record));
        screen.waitFor("the walkthrough on the first PTZ stream", () -> walkthrough() != null && walkthrough().isResumed());
        assertTrue(screen.shows(app.getString(R.string.preset_walkthrough_screen_1)));
        screen.click(R.id.buttonXWalkthroughFragment);
        screen.waitFor("the walkthrough closed", () -> walkthrough() == null && cameraScreen() != null);
        // The info button must reopen the walkthrough after it was closed with the X.
        screen.click(R.id.buttonPtzInfoCameraCameraFragment);
        screen.waitFor("the walkthrough again", () -> walkthrough() != null && walkthrough().isResumed());
    }

    @Test
    public void rtspCameraPlaysThroughVlcAndStopsOnLeaving() {
        openCamera("Garden");
        // The host never reports surfaces on its own, so createSurfaces calls surfaceCreated on
        // the shown SurfaceView holders that have callbacks before the live button is awaited.
        createSurfaces();
        screen.waitFor("live video", () -> liveButtonShows(R.string.record));
        RiscoOnvifCameraPlayer player = findPlayer();
        assertTrue(player.isShown());
        // vlcPlayer reads the player view's private field by reflection; non-null means a VLC
        // player is held while the stream plays.
        assertNotNull(vlcPlayer(player));
        screen.click(R.id.imageButtonBackCameraFragment);
        screen.waitFor("the camera list again", () -> screen.visibleFragment(R.id.frame_container) instanceof CamerasFragment);
        // A null field after leaving shows that the view dropped its player.
        screen.waitFor("the VLC player stopped and released", () -> vlcPlayer(player) == null);
    }

    @Test
    public void nvrChannelPlaysThroughTheNvr() {
        grantStorage();
        openCamera("NVR camera 1");
        waitForLiveVideo();
        RiscoCamView camView = screen.view(R.id.RiscoCamView);
        // The camera opened from the list must be the NVR's channel, as the view's camera object
        // reports.
        assertTrue(camView.getRiscoCamera().isNvr());
        screen.click(R.id.takePictureButton);
        screen.waitFor("the snapshot from the NVR channel", () -> screen.view(R.id.saveImageButton).isEnabled()
                && ((ImageView) screen.view(R.id.CameraImageView)).getDrawable() != null);
        // The snapshot from the channel must land in the media folder as a single non-empty .jpg
        // file.
        assertEquals(1, mediaFiles(".jpg").size());
    }

    @Test
    public void pirCameraTakesAPictureThroughThePanel() {
        openCameras();
        chooseCameras("PIR cameras");
        screen.waitFor("the PIR camera", () -> rowNames().contains("Hallway camera"));
        tapRow(R.id.recyclerViewCamerasFragment, "Hallway camera");
        screen.waitFor("the PIR camera screen", () -> cameraScreen() != null);
        // A PIR camera's screen does not show the live view button, since it takes pictures
        // through the panel.
        assertFalse(screen.view(R.id.liveViewButton).isShown());
        screen.click(R.id.takePictureButton);
        // Taking a PIR picture asks for a permission first; once it is granted, the picture
        // arrives without a second tap.
        allowRequestedPermission();
        screen.waitFor("the PIR picture", () -> screen.view(R.id.saveImageButton).isEnabled()
                && ((ImageView) screen.view(R.id.CameraImageView)).getDrawable() != null);
        // The battery message must stay hidden once the picture is shown.
        assertFalse(screen.view(R.id.textViewCunsumingBatteryMessage).isShown());
    }

    @Test
    public void eventPicturesAndClipFromTheHistory() {
        grantStorage();
        openHomeSite();
        // The drawer item is matched by its string in upper case.
        screen.clickListItem(R.id.list_slidermenu, app.getString(R.string.nav_drawer_items_4).toUpperCase());
        screen.waitFor("the history", () -> !rowTexts(R.id.recycler_view).isEmpty());
        tapRow(R.id.recycler_view, "Burglary alarm - Kitchen window");
        screen.waitFor("the event screen", () -> screen.visibleFragment(R.id.frame_container) instanceof CameraFragment);
        // The counter "1/3" shows the first of the event's three pictures with its image drawn.
        screen.waitFor("the event's pictures", () -> screen.shows("1/3") && ((ImageView) screen.view(R.id.CameraImageView)).getDrawable() != null);
        RecyclerView thumbnails = screen.view(R.id.recyclerViewCameraFragment);
        // The third thumbnail carries the clip once its video file name is set, so both the child
        // count and that name are awaited.
        screen.waitFor("the clip fetched", () -> thumbnails.getChildCount() == 3
                && ((CameraImageThumbnails) thumbnails.getChildAt(2).findViewById(R.id.cameraImageThumbnail)).getVideoFileName() != null);
        thumbnails.getChildAt(2).findViewById(R.id.cameraImageThumbnail).performClick();
        RiscoCamView camView = screen.view(R.id.RiscoCamView);
        // Tapping the third thumbnail moves the counter to "3/3" and plays the file in the camera
        // view.
        screen.waitFor("the clip playing", () -> screen.shows("3/3") && camView.isFilePlaying());
    }

    // ------------------------------------------------------------------ helpers

    void chooseCameras(String choice) {
        // Opens the chooser dialog, picks the row by its text and idles once so the list refreshes
        // before the caller's wait.
        screen.click(R.id.textViewChooseCamerasFragmentDetectors);
        screen.waitFor("the camera chooser", () -> screen.view(R.id.listViewDialogChooseCamera) != null);
        screen.clickListItem(R.id.listViewDialogChooseCamera, choice);
        screen.idle();
    }

    /** Two fingers put on the view and moved apart (keepDown), or lifted again. */
    void pinch(View view, boolean keepDown) {
        // The gesture is centred on the view, and the fingers start 50 px to the left and right of
        // the centre.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // Two finger pointers with ids 0 and 1; the one-pointer events below pass the same array
        // and use only its first entry.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        long t = SystemClock.uptimeMillis();
        if (keepDown) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords(cx - 50, cy), 0, 0, 1, 1, 0, 0, 0, 0));
            // Pointer index 1 is shifted into the action, so this is the second finger landing at
            // cx + 50 while the first stays at cx - 50.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    2, props, coords(cx - 50, cy, cx + 50, cy), 0, 0, 1, 1, 0, 0, 0, 0));
            // Six moves spread the fingers to d = 90, 130, 170, 210, 250 and 290 px from the
            // centre, 20 ms apart starting at t + 30.
            for (int i = 1; i <= 6; i++) {
                float d = 50 + i * 40;
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, props, coords(cx - d, cy, cx + d, cy), 0, 0, 1, 1, 0, 0, 0, 0));
            }
        } else {
            // The lift starts at ±290 px, where the last move left the fingers, so the view sees
            // no jump: first pointer 1 leaves, then pointer 0.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    2, props, coords(cx - 290, cy, cx + 290, cy), 0, 0, 1, 1, 0, 0, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, 1, props, coords(cx - 290, cy), 0, 0, 1, 1, 0, 0, 0, 0));
        }
        screen.idle();
    }

    /**
     * Turns x, y pairs into pointer coordinates with pressure and size 1; with an odd count the
     * last value is ignored, because of integer division.
     */
    static MotionEvent.PointerCoords[] coords(float... xy) {
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < c.length; i++) {
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
            c[i].pressure = 1;
            c[i].size = 1;
        }
        return c;
    }

    /**
     * Reads the player view's private field "player" by reflection and turns a missing field or
     * refused access into a test failure.
     */
    static Object vlcPlayer(RiscoOnvifCameraPlayer player) {
        try {
            java.lang.reflect.Field f = player.getClass().getDeclaredField("player");
            f.setAccessible(true);
            return f.get(player);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The ONVIF player is taken as the first child of its root layout.
     */
    RiscoOnvifCameraPlayer findPlayer() {
        ViewGroup root = screen.view(R.id.rootViewOfOnvifCameraPlayer);
        return (RiscoOnvifCameraPlayer) root.getChildAt(0);
    }
}
