/*
 * Before each test a fresh AdServer starts, plain-HTTP traffic is pointed at it, AsyncTasks run on
 * the calling thread, starter's server, app and player fields are cleared and the folders are
 * recreated; results posted to the main looper still need idle().
 */
package arp.com.adok;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;

import stubs.AdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: the stand-in server reached as the JVM's HTTP proxy, AsyncTasks run in place,
 * and the SDK's folders made in this test's files dir.
 */
public abstract class AdokTest {

    AdServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        server = new AdServer(0, Paths.get("stubs"));
        // HttpURLConnection sends http requests to this proxy, so the SDK's host names need no
        // DNS.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        starter.ServerName = "";
        starter.appId = "";
        starter.playerId = "";
        starter.CreateFolders(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
