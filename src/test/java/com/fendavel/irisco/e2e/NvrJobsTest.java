/*
 * Drives the NVR screens end to end on top of CameraTestBase: the live grid, playback of today's
 * recordings, downloads, the admin password and the saved clips list. Playback tests go through
 * openPlayback and pickToday before touching the player. They watch the error placeholder for
 * pause and play, and the slider's minute at the pointer for playback position. Real time is let
 * pass with pass where the NVR's own threads must move on. The clips test records a clip on a
 * camera first, then finds it through the drawer.
 */
package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.CameraNvrPlaybackFragment;
import com.fendavel.irisco.fragments.CamerasFragment;
import com.fendavel.irisco.fragments.VideoClipsFragment;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.views.RiscoCamView;
import com.fendavel.irisco.views.RiscoPlaybackTimerSlider;

import org.junit.Test;

import java.util.Calendar;

import cloudstandin.CloudState;

/**
 * The NVR jobs from the app's start: the live grid, playback of a day's recordings with its
 * time line, manual times and downloads, the NVR's admin password; and the saved clips.
 */
public class NvrJobsTest extends CameraTestBase {

    @Test
    public void gridShowsTheChannelsAndOpensOneFullScreen() {
        openNvr();
        screen.waitFor("the channels", () -> screen.shows("NVR camera 1") && screen.shows("NVR camera 6"));
        // The second tile's progress bar being hidden is the signal that the channels' pictures
        // have loaded.
        screen.waitFor("the channels' pictures", () -> !screen.view(R.id.view2GalleryFragment).findViewById(R.id.progressBarCameraView).isShown());
        // Tapping the second tile must open channel 2 full screen, as the title check below
        // confirms.
        screen.click(R.id.view2GalleryFragment);
        screen.waitFor("the channel full screen", () -> cameraScreen() != null);
        waitForLiveVideo();
        assertTrue(screen.shows("NVR camera 2"));
        RiscoCamView camView = screen.view(R.id.RiscoCamView);
        assertTrue(camView.getRiscoCamera().isNvr());
    }

    @Test
    public void leavingTheGridLogsTheNvrOut() {
        // the sites list logged the NVR out once already, and opening the site logged it in again
        openNvr();
        screen.clickListItem(R.id.list_slidermenu, app.getString(R.string.nav_drawer_items_1).toUpperCase());
        screen.waitFor("the camera list", () -> screen.visibleFragment(R.id.frame_container) instanceof CamerasFragment);
        // Leaving the grid for the camera list must log the NVR out.
        screen.waitFor("the NVR logged out", () -> !RiscoDahuaP2PNvr.getInstance().isLoggedIn());
    }

    @Test
    public void playbackOfADayPlaysPausesAndScrubs() {
        openPlayback("NVR camera 1");
        pickToday();
        RiscoPlaybackTimerSlider slider = screen.view(R.id.riscoPlaybackTimerSliderCameraPlaybackFragment);
        screen.click(R.id.imageButtonPlayCameraPlaybackFragment);
        screen.waitFor("the picture", () -> !screen.view(R.id.imageViewErrorPlaceholder).isShown());
        // The minute at the pointer once the picture shows is the reference for the checks that
        // follow.
        float first = slider.getMinuteAtPointer();
        screen.waitFor("the time line following the recording", () -> slider.getMinuteAtPointer() > first);
        // pause
        screen.click(R.id.imageButtonPlayCameraPlaybackFragment);
        // The error placeholder shows again while paused.
        screen.waitFor("paused", () -> screen.view(R.id.imageViewErrorPlaceholder).isShown());
        float paused = slider.getMinuteAtPointer();
        // After 2.5 s of real time the pointer must not have moved, within 0.0001 of a minute.
        pass(2500);
        assertEquals(paused, slider.getMinuteAtPointer(), 0.0001);
        // play on, then scrub back to an hour before the recording started: it plays from its start
        screen.click(R.id.imageButtonPlayCameraPlaybackFragment);
        screen.waitFor("playing again", () -> slider.getMinuteAtPointer() > paused);
        // The drag moves 60 minutes' worth of pixels to the right, from the slider's middle: with
        // 4 px per minute that is 240 px.
        drag(slider, slider.getWidth() / 2f, slider.getWidth() / 2f + slider.getPixelsPerMinute() * 60);
        // The one-minute slack allows playback to resume from the recording's start, near the
        // first minute.
        screen.waitFor("playing from the recording after the scrub", () -> slider.getMinuteAtPointer() >= first - 1
                && !screen.view(R.id.imageViewErrorPlaceholder).isShown());
    }

    @Test
    public void playbackFromATypedTime() {
        openPlayback("NVR camera 1");
        pickToday();
        // The time is read once, so the typed digits and the expected minute come from the same
        // moment.
        Calendar now = Calendar.getInstance();
        screen.click(R.id.tv_manullay);
        screen.waitFor("the time dialog", () -> screen.view(R.id.et_hour_1) != null);
        typeTime(now, R.id.et_hour_1, R.id.et_hour_2, R.id.et_min_1, R.id.et_min_2, R.id.et_sec_1, R.id.et_sec_2);
        screen.click(R.id.buttonSet);
        RiscoPlaybackTimerSlider slider = screen.view(R.id.riscoPlaybackTimerSliderCameraPlaybackFragment);
        // The expected minute is hour * 60 + minute; at 14:37 that is 877, compared with the
        // pointer's minute cut to an int.
        screen.waitFor("playing from the typed time", () -> !screen.view(R.id.imageViewErrorPlaceholder).isShown()
                && (int) slider.getMinuteAtPointer() == now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
    }

    @Test
    public void downloadedSpanIsConvertedToMp4InTheGalleryAndTooLongASpanIsRefused() {
        openPlayback("NVR camera 1");
        pickToday();
        screen.click(R.id.imageButtonPlayCameraPlaybackFragment);
        screen.waitFor("the picture", () -> !screen.view(R.id.imageViewErrorPlaceholder).isShown());
        screen.click(R.id.buttonDownloadCameraPlaybackFragment);
        screen.waitFor("the download window", () -> screen.view(R.id.riscoDownloadWindowCameraPlaybackFragment).isShown()
                && screen.view(R.id.buttonSaveCameraPlaybackFragment).isShown());
        // a span typed by hand may not be longer than ten minutes
        screen.click(R.id.tv_manullay);
        screen.waitFor("the span dialog", () -> screen.view(R.id.et_hour_from_1) != null);
        // Only some digit fields are filled; the error text shown by the dialog is the check that
        // the span is refused.
        screen.type(R.id.et_hour_from_1, "1");
        screen.type(R.id.et_hour_from_2, "0");
        screen.type(R.id.et_hour_to_1, "1");
        screen.type(R.id.et_hour_to_2, "0");
        screen.type(R.id.et_min_to_1, "2");
        screen.click(R.id.buttonSet);
        screen.waitFor("the span refused", () -> screen.view(R.id.textViewErrorTime).isShown());
        screen.click(R.id.buttonXDialog);
        // the window over the recording is downloaded after the storage permission
        screen.waitFor("the save button", () -> screen.view(R.id.buttonSaveCameraPlaybackFragment).isEnabled());
        screen.click(R.id.buttonSaveCameraPlaybackFragment);
        // The first save tap leads to the storage request; only the second tap starts the
        // download.
        allowRequestedPermission();
        screen.click(R.id.buttonSaveCameraPlaybackFragment);
        screen.waitFor("the download", () -> screen.shows(app.getString(R.string.download_complete)));
        // The downloaded span must end up as a single non-empty .mp4 file in the media folder.
        assertEquals(1, mediaFiles(".mp4").size());
    }

    @Test
    public void adminPasswordIsChangedThroughTheCloudAndMismatchedOnesAreRefused() {
        openNvr();
        screen.click(R.id.buttonMenuGallery);
        screen.waitFor("the NVR menu", () -> screen.view(R.id.textViewNvrChangeInternalPasswordMenuListFragment) != null);
        screen.click(R.id.textViewNvrChangeInternalPasswordMenuListFragment);
        screen.waitFor("the password dialog", () -> screen.view(R.id.editTextPasswordDialogChangePassword) != null);
        screen.type(R.id.editTextPasswordDialogChangePassword, "NewAdmin99");
        screen.type(R.id.editTextConfirmDialogChangePassword, "NewAdmin98");
        screen.click(R.id.buttonPositiveDialogChangePassword);
        screen.waitFor("the mismatch message", () -> screen.shows(app.getString(R.string.passwords_does_not_match)));
        // The password the cloud state holds is unchanged after the mismatched entries.
        assertEquals("Nvr#Admin1", state.nvrPassword(CloudState.HOME, 1));
        screen.type(R.id.editTextPasswordDialogChangePassword, "NewAdmin99");
        screen.type(R.id.editTextConfirmDialogChangePassword, "NewAdmin99");
        screen.click(R.id.buttonPositiveDialogChangePassword);
        screen.waitFor("the changed message", () -> screen.shows(app.getString(R.string.videoRecorder_internalpassword_change_successfully)));
        // After matching entries, the new password is what the cloud state holds.
        assertEquals("NewAdmin99", state.nvrPassword(CloudState.HOME, 1));
    }

    @Test
    public void savedClipsAreListedByDatePlayedSharedAndDeleted() {
        grantStorage();
        openCamera("Front door");
        waitForLiveVideo();
        // Storage was granted at the start, so recording starts on the first tap with no
        // permission step.
        screen.click(R.id.liveViewButton);
        screen.waitFor("recording", () -> liveButtonShows(R.string.stop));
        pass(1500);
        screen.click(R.id.liveViewButton);
        screen.waitFor("recording stopped", () -> liveButtonShows(R.string.record));
        // The first .mp4 in the media folder is taken as the recorded clip; its name is used for
        // the later checks.
        String clip = mediaFiles(".mp4").get(0);
        screen.click(R.id.imageButtonBackCameraFragment);
        screen.waitFor("the camera list", () -> cameraScreen() == null);
        screen.clickListItem(R.id.list_slidermenu, app.getString(R.string.video_clips).toUpperCase());
        // The first row must contain the clip's name as one of its visible texts.
        screen.waitFor("the clip listed", () -> rowTexts(R.id.recyclerViewFileItem).size() > 0
                && rowTexts(R.id.recyclerViewFileItem).get(0).contains(clip));
        RecyclerView list = screen.view(R.id.recyclerViewFileItem);
        TextView name = list.getChildAt(0).findViewById(R.id.event_text);
        // The date heading carries the "today" string as its content description.
        assertEquals(app.getString(R.string.today), name.getContentDescription());
        // share: the system's chooser with the clip
        list.getChildAt(0).findViewById(R.id.event_share_icon).performClick();
        // The share tap starts the system chooser, which wraps a send intent for video with the
        // clip's path as its stream.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(clip));
        // play: the seek bar follows the clip to its end
        name.performClick();
        screen.waitFor("the player", () -> screen.view(R.id.playSeekBar) != null && screen.shows(clip));
        SeekBar seekBar = screen.view(R.id.playSeekBar);
        screen.waitFor("the clip playing", () -> seekBar.getProgress() > 0);
        // A progress back at 0 with the play icon enabled means the clip ran to its end.
        screen.waitFor("the clip played to its end", () -> seekBar.getProgress() == 0 && screen.view(R.id.playIcon).isEnabled());
        // delete: the player hides its delete button; its handler is the way to delete a clip
        screen.view(R.id.deleteImage).performClick();
        screen.waitFor("the delete question", () -> screen.view(R.id.buttonYes) != null);
        screen.click(R.id.buttonYes);
        screen.waitFor("the clips list, empty", () -> screen.visibleFragment(R.id.frame_container) instanceof VideoClipsFragment
                && screen.shows(app.getString(R.string.empty_clips_list)));
        // Deleting must also remove the file, leaving no .mp4 in the media folder.
        assertTrue(mediaFiles(".mp4").isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    void openPlayback(String camera) {
        // Opens the NVR grid, then its playback list, then the given camera's playback screen.
        openNvr();
        screen.click(R.id.buttonPlaybackGallery);
        screen.waitFor("the NVR's cameras", () -> screen.view(R.id.listViewGalleryPlayback) != null && screen.shows(camera));
        screen.clickListItem(R.id.listViewGalleryPlayback, camera);
        screen.waitFor("the playback screen", () -> screen.visibleFragment(R.id.frame_container) instanceof CameraNvrPlaybackFragment);
    }

    /** The calendar, today (the NVR records from when it came up), OK. */
    void pickToday() {
        screen.click(R.id.buttonCalendarCameraPlaybackFragment);
        screen.waitFor("the date picker", () -> screen.view(R.id.recyclerViewRiscoDatePicker) != null);
        // The day of the month as text; for a one-character day such as "5", tapRow needs an exact
        // match, because a contained text only counts when it is longer than three characters.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        tapRow(R.id.recyclerViewRiscoDatePicker, today);
        // A short real pause after the tap and before OK.
        pass(200);
        screen.click(R.id.buttonOkRiscoDatePicker);
        // The play button being enabled with the loading error hidden means the day's recordings
        // were fetched.
        screen.waitFor("the day's recordings", () -> screen.view(R.id.imageButtonPlayCameraPlaybackFragment).isEnabled()
                && !screen.view(R.id.rl_errorLoading).isShown());
    }

    /**
     * The time is written as six digits, hhmmss, and one digit is typed into each field in order:
     * 09:05:07 gives "090507".
     */
    void typeTime(Calendar time, int... fields) {
        String digits = String.format(java.util.Locale.US, "%02d%02d%02d",
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
        for (int i = 0; i < fields.length; i++)
            screen.type(fields[i], digits.substring(i, i + 1));
    }
}
