/*
 * Exercises the sync to SyncWeb.php through its three entry points: the SyncWebJS job, the SyncWeb
 * service and SendDataToServer. Before each test, player id 101 and app id 1 are stored. Queued
 * values sit as JSON files under the starter folders. A successful send should empty them, and a
 * failed one should put them back. A pass without an app id should fetch the server name off the
 * main thread and send nothing.
 */
package arp.com.adok;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AdokTest {

    /**
     * Each queued value is a JSON object whose "v" array holds entries keyed "0", "1", "2". The
     * tests compare it as the exact string the server received.
     */
    static final String VID_ADV = "{\"v\":[{\"0\":\"11\",\"1\":\"20261201\",\"2\":\"1200\"}]}";
    static final String USAGE = "{\"v\":[{\"0\":\"5\",\"1\":\"20261201\",\"2\":\"1200\"}]}";
    static final String NOTI_LOG = "{\"v\":[{\"0\":\"n1\"}]}";
    String pkgDir;

    @Before
    public void player() {
        starter.writeFile(starter.FolderPathMe, "apid15.arp", "1");
        starter.writeFile(starter.FolderPathDt, "pid15.arp", "101");
        pkgDir = starter.FolderPathDt + File.separator + app.getPackageName();
    }

    Map<String, String> lastSync() {
        // Returns the newest SyncWeb.php request, so a test that sends more than once checks only
        // the last. If nothing was sent, get(-1) throws.
        return server.received("SyncWeb.php").get(server.received("SyncWeb.php").size() - 1);
    }

    @Test
    public void syncWebJobSendsQueuedValue() {
        starter.writeFile(starter.FolderPathDt, "vidadv15.arp", VID_ADV);
        starter.writeFile(starter.FolderPathDt, "notiDlv15.arp", "d1");
        // The job is started by hand with null parameters rather than through JobScheduler.
        Robolectric.buildService(SyncWebJS.class, new Intent()).create().get().onStartJob(null);
        idle();
        assertEquals(VID_ADV, lastSync().get("vidAdv"));
        // Both notiDlv15.arp and vidadv15.arp end up empty, so a value that was sent is cleared
        // from its file.
        assertEquals("", starter.readFile(starter.FolderPathDt, "notiDlv15.arp"));
        assertEquals("", starter.readFile(starter.FolderPathDt, "vidadv15.arp"));
    }

    @Test
    public void syncWebServiceSendsQueuedValue() {
        starter.writeFile(pkgDir, "tmn15.arp", USAGE);
        Robolectric.buildService(SyncWeb.class, new Intent()).create().startCommand(0, 1);
        idle();
        assertEquals(USAGE, lastSync().get("usageDuration"));
    }

    @Test
    public void passesWithoutAppIdFetchServerNameOffTheMainThreadOnly() {
        // An empty app id should make both passes fetch the server name first. Their async tasks
        // are held until the loop below, so the zero count shows that neither pass reached the
        // network on the calling thread.
        starter.writeFile(starter.FolderPathMe, "apid15.arp", "");
        starter.writeFile(starter.FolderPathDt, "vidadv15.arp", VID_ADV);
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Robolectric.buildService(SyncWeb.class, new Intent()).create().startCommand(0, 1);
        Robolectric.buildService(SyncWebJS.class, new Intent()).create().get().onStartJob(null);
        assertEquals(0, server.received("getServer.php").size());
        for (Runnable task : background)
            task.run();
        // There is one getServer.php request per pass, 2 in all, and the app id saved afterwards
        // is 1. Still, neither pass goes on to SyncWeb.php, and the queued advert value stays in
        // its file.
        assertEquals(2, server.received("getServer.php").size());
        assertEquals("1", starter.readFile(starter.FolderPathMe, "apid15.arp"));
        assertEquals(0, server.received("SyncWeb.php").size());
        assertEquals(VID_ADV, starter.readFile(starter.FolderPathDt, "vidadv15.arp"));
    }

    @Test
    public void sendsInstalledAdvertsKeepsTheRestAndSetsFirstTimeFlag() {
        // Two installed-advert entries. Entry 11 names this app's own package under key "3", so it
        // counts as installed; entry 12 names a package that is not on the device.
        starter.writeFile(starter.FolderPathDt, "vidadvi15.arp", "{\"v\":["
                + "{\"0\":\"11\",\"1\":\"a\",\"2\":\"b\",\"3\":\"" + app.getPackageName() + "\"},"
                + "{\"0\":\"12\",\"1\":\"a\",\"2\":\"b\",\"3\":\"com.example.absent\"}]}");
        starter.writeFile(starter.FolderPathMe, "notilog15.arp", NOTI_LOG);
        new SendDataToServer(app).execute();
        idle();
        Map<String, String> sent = lastSync();
        assertTrue(sent.get("insPkgs").contains(app.getPackageName()));
        assertFalse(sent.get("insPkgs").contains("com.example.absent"));
        assertEquals(NOTI_LOG, sent.get("notiLog"));
        // After the send, only the absent package's entry is left in vidadvi15.arp, now at index
        // 0.
        assertEquals("com.example.absent", starter.readJson(starter.FolderPathDt, "vidadvi15.arp").optJSONObject(0).optString("3"));
        assertEquals("1", starter.readFile(starter.FolderPathMe, "flFirstT15.arp"));
    }

    @Test
    public void failedSendPutsValuesBackWhereTheyAreRead() {
        // With the server stopped every request fails. Each value read for sending must then be
        // written back, and flFirstT15.arp must stay empty.
        server.stop();
        starter.writeFile(starter.FolderPathDt, "vidadv15.arp", VID_ADV);
        starter.writeFile(pkgDir, "tmn15.arp", USAGE);
        starter.writeFile(starter.FolderPathMe, "notilog15.arp", NOTI_LOG);
        new SendDataToServer(app).execute();
        idle();
        // Each file holds one entry again, as it did before the send. The count is checked, not
        // the content.
        assertEquals(1, starter.readJson(starter.FolderPathDt, "vidadv15.arp").length());
        assertEquals(1, starter.readJson(pkgDir, "tmn15.arp").length());
        assertEquals(1, starter.readJson(starter.FolderPathMe, "notilog15.arp").length());
        assertEquals("", starter.readFile(starter.FolderPathMe, "flFirstT15.arp"));
    }
}
