/*
 * Sets up the SDK's storage folders and then starts a crash report upload whenever the service is
 * started. onStartCommand lifts the thread's StrictMode limits and chooses a root directory. It
 * writes the ADoK/ch, ADoK/dt, ADoK/dt/<package> and ADoK/log/<package> paths into the shared
 * starter fields, creates any folder that is missing, and passes starter.ServerName and the
 * application context to SendCrashReport. The service then stops itself straight away.
 */
package arp.com.adok;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;

public class CrashReport extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            int SDK_INT = android.os.Build.VERSION.SDK_INT;
            // Above FROYO the thread gets a permit-all policy, so StrictMode does not flag the
            // disk and network calls made on this thread.
            if (SDK_INT > Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);

            }
            Log.i("adokPlugLog", "onStartService: CarshReport");
            starter.ServerName="www.adnetwork.example";
        if (starter.ServerName.compareTo("")!=0)
        {
        File folderd = new File(starter.FolderPath);
        if (!folderd.exists()) {
            folderd.mkdirs();
        }
        String RootPath = "";
        // With file access the folders go under external storage; without it they go under the
        // app's private files directory, for example <filesDir>/ADoK/dt/<package>.
        if (starter.CheckFileAccessPermission(getApplicationContext())) {
            RootPath = Environment.getExternalStorageDirectory().getPath();
        } else {
            RootPath = getApplicationContext().getFilesDir().getPath();
        }
        starter.FolderPathCh = RootPath + File.separator + "ADoK" + File.separator + "ch";
        File folderCh = new File(starter.FolderPathCh);
        if (!folderCh.exists()) {
            folderCh.mkdirs();
        }
        starter.FolderPathDt = RootPath + File.separator + "ADoK" + File.separator + "dt";
        File folder = new File(starter.FolderPathDt);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        starter.FolderPathMe = RootPath + File.separator + "ADoK" + File.separator + "dt" + File.separator + getApplicationContext().getPackageName();
        File folderMe = new File(starter.FolderPathMe);
        if (!folderMe.exists()) {
            folderMe.mkdirs();
        }
        starter.FolderPathLog = RootPath + File.separator + "ADoK" + File.separator + "log" + File.separator + getApplicationContext().getPackageName();
        File folderLog = new File(starter.FolderPathLog);
        if (!folderLog.exists()) {
            folderLog.mkdirs();
        }
        // This runs only after every starter path above is assigned, because the report code reads
        // those shared fields.
        new SendCrashReport(starter.ServerName,getApplicationContext()).execute();
        }
        }
        catch (Exception ex)
        {
            // Failures are logged only in debug mode, and the service still stops below either
            // way.
            if (starter.IsDebug)
            {
                Log.i("adokPlugLog", "CrashReport Service Exception: "+ex.getMessage());
            }
        }
        stopSelf();
        // The system does not restart the service after killing it, so each report needs a new
        // start.
        return Service.START_NOT_STICKY;
    }
}
