/*
 * Registers the device with the ad server and saves the returned player profile. onStartCommand
 * lifts the StrictMode limits and runs CancelEvent in a background AsyncTask. CancelEvent sends
 * the device id, brand, model and a hash to AddUser.php through starter.getResponseText. It stores
 * the returned player fields in the shared starter state and the dt files, then starts
 * SendDataToServer and stops the service.
 */
package arp.com.adok;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleUser extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if (SDK_INT > Build.VERSION_CODES.FROYO)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }
        // the request goes off the main thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CancelEvent();
                return null;
            }
        }.execute();
        // Returns without waiting for the task. The service keeps running until CancelEvent calls
        // stopSelf.
        return Service.START_NOT_STICKY;
    }

    public void CancelEvent() {

        String imei = starter.GetDeviceId(getApplicationContext());

        String BRAND = android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        String MODEL = android.os.Build.MODEL.toLowerCase(Locale.ENGLISH);
        // md is starter.md5 of the device id, brand and model joined together, and it is sent as
        // h.
        String md = starter.md5(imei + BRAND+MODEL);
        String CodeTaied = "";
        Log.i("adokPlugLog", "CancelEvent: "+ starter.ServerName);
        // starter.ServerName must already be set. Brand and model are URI-encoded, and the contact
        // fields are always sent as none.
        String res = starter
                .getResponseText("http://"
                        + starter.ServerName
                        + "/GamesData/ADok/v1.6/AddUser.php?imei="
                        + imei +"&BRAND="+Uri.encode(BRAND) + "&MODEL=" + Uri.encode(MODEL)+"&phoneno=none&email=none&Name=none&h=" + md);
        // This is set before parsing, so a reply that fails to parse leaves "none" and the files
        // below are not written.
        starter.playerId = "none";
        JSONObject json = null;
        try {
            Log.i("adokPlugLog", "CancelEvent: "+ res);
            json = new JSONObject(res);
            starter.playerId = json.getString("pid");
            starter.playerName = json.getString("plname");
            starter.playerEmail = json.getString("plemail");
            starter.playerPhoneNo = json.getString("plphone");
            // If pid parses but a later key is missing, playerId is already set. The files are
            // then still written, with ac15.arp left empty.
            CodeTaied = "123456789";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Because the check uses contains, an id with "none" anywhere in it also skips saving.
        if (!starter.playerId.contains("none")) {
            starter.writeFile(starter.FolderPathDt, "mcimn15.arp", imei);
            starter.writeFile(starter.FolderPathDt, "pid15.arp", starter.playerId);
            starter.writeFile(starter.FolderPathDt, "nm15.arp", starter.playerName);
            starter.writeFile(starter.FolderPathDt, "un15.arp", starter.playerName);
            starter.writeFile(starter.FolderPathDt, "em15.arp", starter.playerEmail);
            starter.writeFile(starter.FolderPathDt, "ph15.arp", starter.playerPhoneNo);
            starter.writeFile(starter.FolderPathDt, "ac15.arp", CodeTaied);
            // md15.arp holds the id, name, phone and email joined in that order.
            starter.writeFile(starter.FolderPathDt, "md15.arp", starter.playerId+starter.playerName+starter.playerPhoneNo+starter.playerEmail);


            new SendDataToServer(getApplicationContext()).execute();
        }

        // Runs on the task's thread after the request, whether or not a player was saved.
        stopSelf();
    }

}
