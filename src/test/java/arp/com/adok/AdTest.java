/*
 * Robolectric tests of the campaign flow against AdokTest's AdServer: GetVideoAsync storing a
 * campaign and its video, image caching, LoadingPage choosing between a fresh fetch and stored
 * campaigns and opening MainWin through the host activity, and GetFromStorage rotating stored
 * campaigns. State is arranged by writing encrypted .arp files with starter.writeFile and checked
 * by reading them back.
 */
package arp.com.adok;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdTest extends AdokTest {

    /**
     * Builds a stored campaign record of 23 values joined by '#', in the same order as starter's
     * campaign fields from campid to vidOrientation; the tests rely on the third being the name,
     * "Name " plus the id.
     */
    static String stored(String campid) {
        return campid + "#logo#Name " + campid + "#desc#Open#1#1#http://v/" + campid + "#2026#1#1#i1#i2#i3#i4#none#none#none#http://l#none#none#pkg#0";
    }

    @Test
    public void getVideoStoresCampaignAndVideoThenWaits() {
        new GetVideoAsync(app).execute();
        idle();
        // lv15.arp holds the fetched campaign id; lvd15.arp in that campaign's ch folder holds its
        // record, with a copy in ch/lvdlast15.arp.
        assertEquals("11", starter.readFile(starter.FolderPathDt, "lv15.arp"));
        String chDir = starter.FolderPathCh + File.separator + "11";
        assertTrue(starter.readFile(chDir, "lvd15.arp").startsWith("11#http://"));
        assertEquals(starter.readFile(chDir, "lvd15.arp"), starter.readFile(starter.FolderPathCh, "lvdlast15.arp"));
        assertEquals(32, new File(chDir, "vid_202612011200").length());

        // A second run sends no further getVideo request while lv15.arp still names the waiting
        // campaign.
        new GetVideoAsync(app).execute();
        idle();
        assertEquals(1, server.received("getVideo.php").size());
    }

    @Test
    public void getVideoKeepsNoVideoFromAnIncompleteAnswerOrACutDownload() {
        File video = new File(starter.FolderPathCh + File.separator + "11", "vid_202612011200");
        // Without vidOrientation the answer counts as incomplete: no video is kept and lv15.arp
        // stays empty.
        server.campaigns.get(0).remove("vidOrientation");
        new GetVideoAsync(app).execute();
        idle();
        assertFalse(video.exists());
        assertEquals("", starter.readFile(starter.FolderPathDt, "lv15.arp"));

        server.campaigns.get(0).put("vidOrientation", "0");
        // With the download cut short, the campaign id is still recorded but no partial video file
        // is left behind.
        server.dropFilesAfter = 10;
        new GetVideoAsync(app).execute();
        idle();
        assertEquals("11", starter.readFile(starter.FolderPathDt, "lv15.arp"));
        assertFalse(video.exists());
    }

    @Test
    public void loadImagesDownloadOnce() {
        GetVideoAsync task = new GetVideoAsync(app);
        task.campid = "11";
        task.dateTimeUpd = "2026";
        task.logoAdd = "http://www.adnetwork.example/GamesData/ADok/Files/logo11.png";
        // The second call finds the cached file named "logo" plus dateTimeUpd and sends no
        // request; banner files add the index, giving "img" plus dateTimeUpd plus "1".
        task.LoadImage("logo");
        task.LoadImage("logo");
        task.LoadImageBanner("img", "http://www.adnetwork.example/GamesData/ADok/Files/c11_1.png", "1");
        assertTrue(new File(starter.FolderPathCh + File.separator + "11", "logo2026").length() > 0);
        assertTrue(new File(starter.FolderPathCh + File.separator + "11", "img20261").length() > 0);
        assertEquals(1, server.received("logo11.png").size());
    }

    /**
     * java.util.Timer names its threads Timer-0, Timer-1 and so on, so any such thread means a
     * timer is still alive.
     */
    static boolean timerRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-"))
                return true;
        return false;
    }

    /** Waits until LoadingPage's timer has made its one pass and ended, running the main looper only when asked. */
    void waitForLoadingPage(boolean runMainLooper) throws InterruptedException {
        // Polls at most 100 times 100 ms, about ten seconds.
        for (int i = 0; i < 100 && timerRunning(); i++) {
            Thread.sleep(100);
            if (runMainLooper)
                idle();
        }
        assertFalse(timerRunning());
        // One more pass runs whatever the timer posted to the main thread last.
        idle();
    }

    LoadingPage openLoadingPage(Activity host) {
        // LoadingPage starts MainWin from this activity, so tests read the next started activity
        // from the host.
        starter.currentActivity = host;
        return Robolectric.buildActivity(LoadingPage.class).setup().get();
    }

    @Test
    public void loadingPageOpensMainWinWithStreamedCampaign() throws Exception {
        starter.writeFile(starter.FolderPathDt, "pid15.arp", "101");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingPage page = openLoadingPage(host);
        waitForLoadingPage(false); // the requests don't wait for the main thread
        assertTrue(page.isFinishing());
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MainWin.class.getName(), started.getComponent().getClassName());
        assertEquals("11", starter.campid);
        assertEquals("Sample Game", starter.name);
    }

    @Test
    public void loadingPageWithoutCampaignToasts() throws Exception {
        // With no server there is neither a fetch nor a stored campaign, so LoadingPage only
        // toasts and finishes.
        server.stop();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingPage page = openLoadingPage(host);
        waitForLoadingPage(true);
        assertTrue(page.isFinishing());
        assertEquals("\u0646\u06cc\u0627\u0632 \u0628\u0647 \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0627\u06cc\u0646\u062a\u0631\u0646\u062a", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void loadingPageKeepsTheCampaignFetchedByItsId() throws Exception {
        starter.writeFile(starter.FolderPathDt, "pid15.arp", "101");
        // lv15.arp names campaign 12 as fetched but not yet stored, while 11 was the last shown
        // and has a stored record.
        starter.writeFile(starter.FolderPathDt, "lv15.arp", "12");
        starter.writeFile(starter.FolderPathDt, "lvl15.arp", "11");
        starter.writeFile(starter.FolderPathCh + File.separator + "11", "lvd15.arp", stored("11"));
        new File(starter.FolderPathCh, "12").mkdirs();
        File[] dirs = new File(starter.FolderPathCh).listFiles(File::isDirectory);
        // listFiles order depends on the file system, so lvoi15.arp is set to the position of
        // folder 12 in the actual listing.
        starter.writeFile(starter.FolderPathDt, "lvoi15.arp", dirs[0].getName().equals("12") ? "0" : "1");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        openLoadingPage(host);
        waitForLoadingPage(true);
        // The fetch asks for the id waiting in lv15.arp, and the campaign it returns, not the
        // stored one, is shown.
        assertEquals("12", server.received("getVideo.php").get(0).get("campid"));
        assertEquals(MainWin.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals("12", starter.campid);
        assertEquals("Sample Shop", starter.name);
    }

    @Test
    public void loadingPageOfflineStartsOneStoredCampaign() throws Exception {
        server.stop();
        starter.writeFile(starter.FolderPathDt, "lv15.arp", "11");
        starter.writeFile(starter.FolderPathCh + File.separator + "11", "lvd15.arp", stored("11"));
        starter.writeFile(starter.FolderPathCh + File.separator + "12", "lvd15.arp", stored("12"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingPage page = openLoadingPage(host);
        waitForLoadingPage(true);
        assertTrue(page.isFinishing());
        assertEquals(MainWin.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // Exactly one MainWin is started even with two stored campaigns.
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void getFromStorageRotatesStoredCampaigns() {
        starter.writeFile(starter.FolderPathCh + File.separator + "11", "lvd15.arp", stored("11"));
        // A single stored campaign is not enough; GetFromStorage returns false.
        assertFalse(LoadingPage.GetFromStorage());

        starter.writeFile(starter.FolderPathCh + File.separator + "12", "lvd15.arp", stored("12"));
        assertTrue(LoadingPage.GetFromStorage());
        String first = starter.campid;
        // lvo15.arp records the id just chosen.
        assertEquals(first, starter.readFile(starter.FolderPathDt, "lvo15.arp"));
        assertTrue(LoadingPage.GetFromStorage());
        assertFalse(first.equals(starter.campid));
        assertEquals("Name " + starter.campid, starter.name);
        // With two campaigns the choice alternates: first, other, first.
        assertTrue(LoadingPage.GetFromStorage());
        assertEquals(first, starter.campid);
    }

    @Test
    public void getFromStorageSkipsIncompleteAndFindsComplete() {
        // A three-value record is incomplete and must be skipped.
        starter.writeFile(starter.FolderPathCh + File.separator + "11", "lvd15.arp", "11#logo#short");
        starter.writeFile(starter.FolderPathCh + File.separator + "12", "lvd15.arp", stored("12"));
        File[] dirs = new File(starter.FolderPathCh).listFiles(File::isDirectory);
        int complete = dirs[0].getName().equals("12") ? 0 : 1;
        starter.writeFile(starter.FolderPathDt, "lvoi15.arp", String.valueOf(complete));
        assertTrue(LoadingPage.GetFromStorage());
        assertEquals("12", starter.campid);
    }
}
