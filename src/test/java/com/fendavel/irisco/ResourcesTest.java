/*
 * Robolectric tests that two resources load as the app expects: the loading drawable is an
 * animation with several frames, and the beep sound keeps a fixed generated id and is a WAV file.
 */
package com.fendavel.irisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the manifest's application class, so the app's own start-up code
 * does not run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

    @Test
    public void launchScreenLoadingViewIsAnAnimation() {
        Context context = RuntimeEnvironment.getApplication();
        Drawable loading = context.getDrawable(R.drawable.loading_animation);
        assertTrue(loading instanceof AnimationDrawable);
        // A single still image would fail here: at least two frames are required.
        assertTrue(((AnimationDrawable) loading).getNumberOfFrames() > 1);
    }

    @Test
    public void notificationSoundLoadsByIdAndKeepsItsFixedId() throws Exception {
        // AlertFragmentNotificationSound builds the beep's sound URI from this number.
        assertEquals(2131755008, R.raw.beep);
        // Twelve bytes cover the RIFF tag at bytes 0 to 3, a size at 4 to 7 and the WAVE tag at 8
        // to 11. readFully throws EOFException if the file is shorter.
        byte[] header = new byte[12];
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.beep)) {
            new DataInputStream(in).readFully(header);
        }
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(header, 8, 4, "US-ASCII"));
    }
}
