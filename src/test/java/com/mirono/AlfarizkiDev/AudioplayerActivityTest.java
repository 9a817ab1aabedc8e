/*
 * Launches Audioplayer_Activity with a VIEW intent for a track on a local HTTP server, plus a
 * title and a description, then clicks the info button. Tags come from
 * ShadowMediaMetadataRetriever, registered for the path in the activity's cache directory where
 * the test expects the download to land. A served track should produce dialog 2 holding the tags
 * and the description; a missing one should produce a toast and neither dialog 2 nor dialog 3.
 */
package com.mirono.AlfarizkiDev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Serves /track.mp3; any other path gets 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            // The bytes' content does not matter, since the tags come from the shadow retriever.
            byte[] body = {1, 2, 3, 4};
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Audioplayer_Activity launch(String path) {
        // The uri's last segment, track.mp3, is the file name the first test registers tags for
        // under getCacheDir().
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path))
                .putExtra(Intent.EXTRA_TITLE, "Song").putExtra("description", "Live take");
        // setup() takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(Audioplayer_Activity.class, intent).setup().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries 10 ms apart, each moving the looper clock on by a second so delayed
        // posts run; it never fails by itself, so the asserts after it decide.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void infoButtonShowsTheTrackTags() throws Exception {
        Audioplayer_Activity activity = launch("/track.mp3");
        // The shadow's metadata is keyed by this path.
        String file = new File(activity.getCacheDir(), "track.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        activity.findViewById(R.id.info_button).performClick();
        await(() -> shadowOf(activity).getDialogById(2) != null);

        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // Passing the message as the first argument shows it if the check fails.
        assertTrue(message, message.contains("The Band") && message.contains("First Album")
                && message.contains("Jazz") && message.contains("Live take"));
    }

    @Test
    public void failedDownloadShowsToastAndNoInfo() throws Exception {
        Audioplayer_Activity activity = launch("/missing.mp3");
        activity.findViewById(R.id.info_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Neither dialog id may appear when the download failed.
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
