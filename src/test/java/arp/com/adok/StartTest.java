/*
 * Checks what starter.Initialize sets in motion from a host activity: the stored key and app id,
 * the fetched server name, the HandleUser service, the SyncWebJS and CrashReportJS jobs, and a
 * prefetched ad whose video is cached. It also covers HandleUser's guest registration and the sync
 * that follows it. Results are read back through starter.readFile and the server's record of
 * requests. idle() comes before any check that depends on work left queued.
 */
package arp.com.adok;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AdokTest {

    @Test
    public void initializeStoresServerStartsWorkAndPrefetchesAnAd() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        starter.Initialize(host, "key-1");
        // Every assertion below depends on work Initialize leaves queued, so idle() must come
        // before them.
        idle();

        assertEquals("key-1", starter.readFile(starter.FolderPathDt, host.getPackageName() + ".arp"));
        assertEquals("1", starter.readFile(starter.FolderPathMe, "apid15.arp"));
        assertEquals("www.gamesdata.example", starter.readFile(starter.FolderPathDt, "lstserv15.arp"));
        assertEquals("key-1", server.received("getServer.php").get(0).get("apiKey"));
        Intent started = shadowOf(host).getNextStartedService();
        assertEquals(HandleUser.class.getName(), started.getComponent().getClassName());

        JobScheduler jobs = (JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<String> scheduled = new ArrayList<>();
        // Pending jobs are matched by their service class name, so the test does not depend on
        // which job ids Initialize picks.
        for (JobInfo job : jobs.getAllPendingJobs())
            scheduled.add(job.getService().getClassName());
        assertTrue(scheduled.contains(SyncWebJS.class.getName()));
        assertTrue(scheduled.contains(CrashReportJS.class.getName()));

        assertEquals("11", starter.readFile(starter.FolderPathDt, "lv15.arp"));
        // The prefetch stores its video as FolderPathCh/<campid>/vid_<datetime>, here
        // 11/vid_202612011200. This is the same path MainWinTest expects the activity to play
        // from.
        assertTrue(new File(starter.FolderPathCh + File.separator + "11", "vid_202612011200").exists());
    }

    @Test
    public void initializeWithStoredPlayerRegistersNone() {
        // A player id already in pid15.arp should stop Initialize from registering. No service may
        // have started, or another one may have, so the check only rules out HandleUser.
        starter.writeFile(starter.FolderPathDt, "pid15.arp", "101");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        starter.Initialize(host, "key-1");
        Intent started = shadowOf(host).getNextStartedService();
        assertTrue(started == null || !started.getComponent().getClassName().equals(HandleUser.class.getName()));
    }

    @Test
    public void handleUserRegistersGuestOffTheMainThreadAndSyncs() {
        // The server name is fetched before the service starts, so HandleUser begins with it
        // already stored.
        starter.GetServerName(app);
        ShadowBuild.setModel("Note 8+");
        List<Runnable> background = new ArrayList<>();
        // Async tasks are collected instead of run, so the zero count below shows the AddUser.php
        // request is not made on the calling thread. After that, the executor is switched to run
        // inline so the captured task and anything it starts can finish.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Robolectric.buildService(HandleUser.class, new Intent()).create().startCommand(0, 1);
        assertEquals(0, server.received("AddUser.php").size());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        background.get(0).run();
        idle();

        String pid = starter.readFile(starter.FolderPathDt, "pid15.arp");
        assertEquals(1, server.received("AddUser.php").size());
        assertEquals("101", pid);
        assertEquals("none", starter.readFile(starter.FolderPathDt, "ph15.arp"));
        // md15.arp is expected to hold the player id followed by "none" three times, here
        // "101nonenonenone".
        assertEquals(pid + "nonenonenone", starter.readFile(starter.FolderPathDt, "md15.arp"));
        assertEquals(pid, server.received("SyncWeb.php").get(0).get("playerId"));
    }
}
