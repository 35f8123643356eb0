/*
 * Tests crash upload. Before each test a player id, one logged crash in Log15.arp and one
 * occurrence of it in 5.arp are written. Sending through the service or the job posts
 * CrashReport.php with the crash text and empties the occurrence list, while a failed send keeps
 * it.
 */
package arp.com.adok;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends AdokTest {

    /**
     * One occurrence of crash 5, in the {"v":[...]} form that readJson expects.
     */
    static final String OCCURRENCE = "{\"v\":[{\"0\":\"5\",\"1\":\"20261201\",\"2\":\"1200\"}]}";

    @Before
    public void loggedCrash() {
        starter.writeFile(starter.FolderPathDt, "pid15.arp", "101");
        starter.writeFile(starter.FolderPathLog, "Log15.arp",
                "{\"v\":[{\"0\":\"5\",\"1\":\"1.6\",\"2\":\"1.0\",\"3\":\"1\",\"4\":\"boom\",\"5\":\"at Game.run\"}]}");
        starter.writeFile(starter.FolderPathLog, "5.arp", OCCURRENCE);
    }

    @Test
    public void serviceAndJobSendLoggedCrashes() {
        Robolectric.buildService(CrashReport.class, new Intent()).create().startCommand(0, 1);
        idle();
        assertEquals(1, server.received("CrashReport.php").size());
        assertTrue(server.received("CrashReport.php").get(0).get("err").contains("boom"));
        assertEquals(0, starter.readJson(starter.FolderPathLog, "5.arp").length());

        // The occurrence is written again so the job has something to send.
        starter.writeFile(starter.FolderPathLog, "5.arp", OCCURRENCE);
        Robolectric.buildService(CrashReportJS.class, new Intent()).create().get().onStartJob(null);
        idle();
        assertEquals(2, server.received("CrashReport.php").size());
        assertEquals(0, starter.readJson(starter.FolderPathLog, "5.arp").length());
    }

    @Test
    public void failedSendKeepsOccurrences() {
        // With the server down the send fails and the single occurrence stays.
        server.stop();
        Robolectric.buildService(CrashReport.class, new Intent()).create().startCommand(0, 1);
        idle();
        assertEquals(1, starter.readJson(starter.FolderPathLog, "5.arp").length());
    }
}
