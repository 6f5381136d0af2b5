/*
 * Gives the Robolectric tests a local HTTP server at the host and port of BuildConfig.SERVER_URL.
 * The server answers each path with its OVERRIDES entry, or else with the file of that name under
 * stubs/server, or else with 404. Before each test the server is started if needed, the overrides
 * are emptied and the Play services shadow reports SUCCESS, so a test changes these only for
 * itself. The static helpers run the main looper, look up views, dialogs and fragments, and start
 * MainActivity through its first download.
 */
package com.cynovik.guide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cynovik.guide.normal.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Serves stubs/server/ at BuildConfig.SERVER_URL as the guide server; helpers to run the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Keyed by the request path without its leading slash, e.g. "catalog.json"; the server's
     * handler thread reads it on each request, so a put takes effect on the next request.
     */
    public static final Map<String, String> OVERRIDES = new HashMap<>();
    /**
     * Shared by all tests in the JVM and null while stopped; startServer creates a server only
     * when this is null, so calling it while one runs changes nothing.
     */
    private static HttpServer sServer;

    @Before
    public void startServerOnDeviceWithPlayServices() throws IOException {
        startServer();
        OVERRIDES.clear();
        PlayServicesShadow.sStatus = ConnectionResult.SUCCESS;
    }

    public static void startServer() throws IOException {
        if (sServer == null) {
            URI uri = URI.create(BuildConfig.SERVER_URL);
            // A backlog of 0 lets the system choose its default.
            sServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            sServer.createContext("/", exchange -> {
                // A request for "/catalog.json" gives "catalog.json", which serves both as the
                // OVERRIDES key and as a path relative to stubs/server in the working directory.
                String path = exchange.getRequestURI().getPath().substring(1);
                File file = new File("stubs/server", path);
                byte[] body = OVERRIDES.containsKey(path) ? OVERRIDES.get(path).getBytes() : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                // Length -1 tells HttpServer that no body follows, which the 404 case needs.
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            sServer.start();
        }
    }

    public static void stopServer() {
        // May run only while a server exists; clearing the field lets the next startServer bind
        // the address again.
        sServer.stop(0);
        sServer = null;
    }

    /** A device with Play services, or with sStatus another answer. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesShadow {
        public static int sStatus;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return sStatus;
        }
    }

    /** Runs the main looper until the condition holds, for six seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 20 ms of sleep give the six seconds; sleeping lets the server and
        // background threads work, and idle then runs what they posted to the main looper.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void idle() {
        // Advances the paused main looper's clock by one second, so delayed posts due within that
        // second run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first with children in order; the root itself counts, and null means no
        // view matched.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static boolean shows(FragmentActivity activity, String tag) {
        return fragment(activity, tag) != null;
    }

    /** Through the first download to the default view. */
    public static MainActivity startApp() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shows(activity, "list") || shows(activity, "map"));
        return activity;
    }
}
