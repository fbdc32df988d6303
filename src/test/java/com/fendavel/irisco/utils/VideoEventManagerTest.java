/*
 * Checks VideoEventManager on three things. First, fetching an event's pictures and clips from a
 * local HTTP server into the video files folder and reporting them, in a fixed order, to a
 * VideoEventAdapter. Second, the free-space threshold for recording. Third, the recursive listing
 * of the media folder, which leaves out recordings still being made. The fetch test waits up to 20
 * seconds on a latch released by didFinishOperation, then inspects what the callbacks collected.
 */
package com.fendavel.irisco.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Pair;

import com.fendavel.irisco.cloud.model.VideoEvent;
import com.fendavel.irisco.fragments.CameraFragment;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An event's pictures and clips are fetched into the event folder and reported to the camera
 * screen; recording needs free space; the clips screen lists the media folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoEventManagerTest {

    @Test
    public void theMediaOfAnEventIsFetchedAndReportedInOrder() throws Exception {
        // Binds the loopback address on port 0 so the system picks a free port, which is read back
        // when the URLs are built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/media/", exchange -> {
            // Each response body is its own request path, so a saved file can be matched to the
            // URL it came from.
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            // A path ending in missing.jpg gets 404 with no body (length -1); this gives a picture
            // that cannot be fetched.
            int code = exchange.getRequestURI().getPath().endsWith("missing.jpg") ? 404 : 200;
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (code == 200) {
                    out.write(body);
                }
            }
        });
        server.start();
        try {
            String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/media/";
            VideoEvent event = new VideoEvent();
            // The event has two pictures, from cameras 3 and 4, and the camera 4 picture answers
            // 404; there is also one clip from camera 3.
            event.fromJson(new JSONObject("{\"uid\":\"ev-1\",\"images\":[{\"cameraId\":3,\"url\":\"" + base + "a.jpg\"},"
                    + "{\"cameraId\":4,\"url\":\"" + base + "missing.jpg\"}],\"videos\":[{\"cameraId\":3,\"url\":\"" + base + "clip.mp4\"}]}"));
            // The counts come from the event's lists, so the picture that will fail still counts.
            assertEquals(2, VideoEventManager.numberOfImagesInEvent(event));
            assertEquals(1, VideoEventManager.numberOfVideosInEvent(event));

            // A created Activity gives the context both for the manager and for getVideoFilesDir.
            Activity activity = Robolectric.buildActivity(Activity.class).create().get();
            ArrayList<String> calls = new ArrayList<>();
            ArrayList<Pair<Integer, String>> images = new ArrayList<>();
            ArrayList<Pair<Integer, String>> videos = new ArrayList<>();
            CountDownLatch finished = new CountDownLatch(1);
            VideoEventManager manager = new VideoEventManager(activity, new VideoEventManager.VideoEventAdapter() {
                @Override
                public void didReceiveNewImages(ArrayList<Pair<Integer, String>> received) {
                    calls.add("images");
                    images.addAll(received);
                }

                @Override
                public void didReceiveNewVideos(int index, Pair<Integer, String> video) {
                    calls.add("video" + index);
                    videos.add(video);
                }

                @Override
                public void didFinishOperation() {
                    calls.add("done");
                    finished.countDown();
                }
            }, CameraFragment.CameraScreenType.EVENT_LOG_TYPE);

            manager.getImagesForEvent(event);
            assertTrue(finished.await(20, TimeUnit.SECONDS));

            // Both pictures arrive in one images call, before the clip call with index 0, and
            // didFinishOperation comes last.
            assertEquals(Arrays.asList("images", "video0", "done"), calls);
            assertEquals(3, (int) images.get(0).first);
            File picture = new File(images.get(0).second);
            assertEquals(VideoEventManager.getVideoFilesDir(activity), picture.getParentFile());
            // The saved picture holds exactly the bytes served for its path, /media/a.jpg.
            assertArrayEquals("/media/a.jpg".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(picture.toPath()));
            assertEquals(4, (int) images.get(1).first);
            // A picture that could not be fetched is still reported, with its camera id and a null
            // path.
            assertNull(images.get(1).second);
            assertTrue(videos.get(0).second.endsWith(".mp4"));
            // The clip is reported as a name relative to the video files folder, while the picture
            // has a path whose parent is that folder.
            assertTrue(new File(VideoEventManager.getVideoFilesDir(activity), videos.get(0).second).isFile());
        } finally {
            // Stopping with delay 0 frees the port even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void recordingNeedsOneHundredMegabytesFree() {
        // The limit is inclusive: exactly 100 MiB (104857600 bytes) is enough, and one byte less
        // is not.
        assertTrue(VideoEventManager.hasFreeSpace(100L * 1024 * 1024));
        assertFalse(VideoEventManager.hasFreeSpace(100L * 1024 * 1024 - 1));
    }

    @Test
    public void theClipListSkipsRecordingsInProgress() throws Exception {
        // Sets up three files: a clip at the top of a temporary folder, one in a sub-folder, and
        // one in a folder whose name starts with .temp.
        File root = Files.createTempDirectory("media").toFile();
        File day = new File(root, "day");
        File temp = new File(root, ".temp123");
        assertTrue(day.mkdirs() && temp.mkdirs());
        assertTrue(new File(root, "a.mp4").createNewFile());
        assertTrue(new File(day, "b.avi").createNewFile());
        assertTrue(new File(temp, "c.mp4").createNewFile());

        ArrayList<String> names = new ArrayList<>();
        for (File file : VideoEventManager.listRecursive(root)) {
            names.add(file.getName());
        }
        java.util.Collections.sort(names);
        // listRecursive goes into sub-folders but skips the .temp folder. The names are sorted
        // first because the order of a folder listing is not fixed.
        assertEquals(Arrays.asList("a.mp4", "b.avi"), names);
    }
}
