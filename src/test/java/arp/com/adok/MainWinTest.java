/*
 * Drives the MainWin activity under Robolectric against one campaign held in the shared starter
 * fields. The tests check which video source it picks, the action button's text and link,
 * back-button skipping, and the flags and files it leaves once playback completes. Each test
 * builds a fresh activity after campaign() has reset the VidAdverHandler flags and created an
 * empty cached video file for campaign 11.
 */
package arp.com.adok;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainWinTest extends AdokTest {

    File cached;

    /**
     * Runs before every test. Building a new activity does not reset the static VidAdverHandler
     * flags, so they are cleared here; otherwise one test's click or skip would carry into the
     * next.
     */
    @Before
    public void campaign() throws Exception {
        starter.campid = "11";
        starter.dateTimeUpd = "202612011200";
        starter.vidAddress = "http://www.adnetwork.example/GamesData/ADok/Files/vid11.mp4";
        starter.linkAnd = "http://www.adnetwork.example/campaign/11";
        starter.name = "Sample Game";
        starter.btnText = "Install";
        starter.canSkip = "1";
        VidAdverHandler.IsShowCompelete = false;
        VidAdverHandler.IsClicked = false;
        VidAdverHandler.IsSkiped = false;
        new File(starter.FolderPathCh, "11").mkdirs();
        // The cached name joins "vid_" with dateTimeUpd, so with these values the activity should
        // find 11/vid_202612011200 under FolderPathCh. The file stays empty because only its path
        // is compared.
        cached = new File(starter.FolderPathCh + File.separator + "11", "vid_202612011200");
        cached.createNewFile();
    }

    @Test
    public void playsCachedVideoAndMarksItSeenOnCompletion() {
        starter.writeFile(starter.FolderPathDt, "lv15.arp", "11");
        MainWin win = Robolectric.buildActivity(MainWin.class).setup().get();
        assertEquals(cached.getPath(), shadowOf(win.vidView).getVideoPath());
        assertEquals("Install", win.btnAction.getText().toString());

        // The shadow VideoView never plays anything, so the completion listener is fired by hand,
        // with null for the player.
        shadowOf(win.vidView).getOnCompletionListener().onCompletion(null);
        assertTrue(VidAdverHandler.IsShowCompelete);
        assertTrue(win.isFinishing());
        assertEquals("11", starter.readFile(starter.FolderPathDt, "lvl15.arp"));
        assertEquals("0", starter.readFile(starter.FolderPathDt, "lv15.arp"));
    }

    @Test
    public void streamsVidAddressWithoutCachedFile() {
        // Without the cached file the activity is expected to fall back to streaming vidAddress,
        // so the URI string is checked rather than the path.
        cached.delete();
        MainWin win = Robolectric.buildActivity(MainWin.class).setup().get();
        assertEquals(starter.vidAddress, shadowOf(win.vidView).getVideoURIString());
    }

    @Test
    public void backSkipsOnlyWhenCanSkip() {
        // The same activity gets back pressed twice, first with canSkip "0" and then "1", so the
        // activity is expected to read starter.canSkip at each press rather than once at creation.
        starter.canSkip = "0";
        MainWin win = Robolectric.buildActivity(MainWin.class).setup().get();
        win.onBackPressed();
        assertFalse(win.isFinishing());
        assertFalse(VidAdverHandler.IsSkiped);

        starter.canSkip = "1";
        win.onBackPressed();
        assertTrue(win.isFinishing());
        assertTrue(VidAdverHandler.IsSkiped);
    }

    @Test
    public void buttonOpensLink() {
        MainWin win = Robolectric.buildActivity(MainWin.class).setup().get();
        win.btnAction.performClick();
        assertTrue(VidAdverHandler.IsClicked);
        // The click must open the link through startActivity with an ACTION_VIEW intent, because
        // getNextStartedActivity only returns an intent recorded that way.
        Intent view = shadowOf(win).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(starter.linkAnd, view.getDataString());
    }
}
