/*
 * Runs the app end to end as a JUnit test under Robolectric. A local HTTP server answers every
 * path with 64 KiB of zero bytes typed as MP3, and the media player shadow gives every source a
 * fixed length, so tracks load and play with no network or real audio. The launcher screen is
 * built, the host waits until the track grid has rows, and the visible text tree is printed.
 * Optional system properties then tap or long-press one row and print the cache result or the info
 * dialog.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The app's start (README): Robolectric is the device. It serves the placeholder tracks on
 * 127.0.0.1:8642, launches the launcher activity, runs the services it starts, delivers their
 * broadcasts and prints what the screen shows. -Dtap=N taps track N, -Dinfo=N long-presses it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Binds to loopback only; a backlog of 0 lets the system choose the queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
        server.createContext("/", exchange -> {
            // Placeholder audio: bytes of silence, served as MP3.
            byte[] body = new byte[64 * 1024];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declaring the exact length before opening the body sends a fixed-length response
            // rather than a chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The audio device plays any source for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        try {
            AndroidHost host = new AndroidHost();
            AudioCacheService cache = host.bindCache();
            Audioplayer_1585895377_f5ea4dabbc screen = Robolectric.buildActivity(Audioplayer_1585895377_f5ea4dabbc.class).setup().get();
            RecyclerView grid = screen.findViewById(R.id.tracks);
            // Printing before the grid has children would show an empty list.
            host.await(() -> grid.getChildCount() > 0);
            print(screen.findViewById(android.R.id.content));

            // The value is 1-based and defaults to 0 when the property is absent, so -Dtap=1
            // clicks child 0.
            int tap = Integer.getInteger("tap", 0);
            if (tap > 0) {
                grid.getChildAt(tap - 1).performClick();
                String url = Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.getCurrentPlaylist().tracks.get(tap - 1).path;
                // Waits until the cache reports the tapped URL before reading its status and file
                // path.
                host.await(() -> cache.isAvailable(url));
                System.out.println("-- tapped track " + tap + "; " + url + " is " + cache.getCacheItem(url).status + " at " + cache.getFilePath(url));
                print(screen.findViewById(android.R.id.content));
            }
            int info = Integer.getInteger("info", 0);
            if (info > 0) {
                // Clearing earlier dialogs makes the wait below pass only for the dialog this
                // long-press opens.
                ShadowDialog.reset();
                grid.getChildAt(info - 1).performLongClick();
                host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                System.out.println("-- info of track " + info + ":");
                print(dialog.getWindow().getDecorView());
            }
        } finally {
            // Runs even when a wait or click throws, so the port is released for the next run.
            server.stop(0);
        }
    }

    /** Prints the text of each shown TextView, buttons included. */
    private static void print(View view) {
        // A hidden view also hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            // Depth-first, so the text prints in on-screen layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
