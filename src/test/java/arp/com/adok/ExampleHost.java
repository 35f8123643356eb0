/*
 * Runs the whole SDK once inside Robolectric and prints what happened: Initialize from a host
 * activity, then every service and job it started, run by hand, then a LoadingPage that should
 * start MainWin through the host. It sets up the AdServer, proxy and synchronous AsyncTasks
 * itself, since it does not extend AdokTest.
 */
package arp.com.adok;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.util.Map;

import stubs.AdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK run in its host: Robolectric plays the host app, the stand-in in stubs/ plays the ad server.
 * Run: mvn -B test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, Paths.get("stubs"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();

        // the host's own activity starts the SDK
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Blocks on GetServerName here; the services it starts and the jobs it schedules are only
        // recorded by Robolectric until run below.
        starter.Initialize(host, "example-api-key");

        // the system runs the services it started and the jobs it scheduled
        Intent started;
        // Polls until the queue is empty, so a service started by another service during this loop
        // is run too.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, started).create().startCommand(0, 1);
        }
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : jobs.getAllPendingJobs()) {
            Class<? extends JobService> service = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
            // onStartJob is called directly with null parameters; no job scheduler runs them.
            Robolectric.buildService(service, new Intent()).create().get().onStartJob(null);
        }
        // Delivers results posted to the main thread, such as the AsyncTask's completion.
        shadowOf(Looper.getMainLooper()).idle();

        // the host shows an ad
        LoadingPage page = Robolectric.buildActivity(LoadingPage.class).setup().get();
        // Waits up to about ten seconds for LoadingPage to finish, running the main looper on each
        // pass.
        for (int i = 0; i < 100 && !page.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent ad = shadowOf(host).getNextStartedActivity();
        // MainWin is built from the very intent LoadingPage asked the host to start.
        MainWin win = Robolectric.buildActivity(MainWin.class, ad).setup().get();

        System.out.println("player id: " + starter.readFile(starter.FolderPathDt, "pid15.arp"));
        System.out.println("app id: " + starter.readFile(starter.FolderPathMe, "apid15.arp") + ", server: " + starter.ServerName);
        System.out.println("MainWin shows campaign " + starter.campid + " \"" + starter.name + "\": "
                + shadowOf(win.vidView).getVideoPath() + ", button \"" + win.btnAction.getText() + "\"");
        System.out.println("the stand-in received:");
        // Lists the path of every request the AdServer recorded.
        for (Map<String, String> request : server.received)
            System.out.println("  " + request.get("path"));
        server.stop();
    }
}
