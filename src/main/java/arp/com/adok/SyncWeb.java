/*
 * Runs one sync pass as a started service: when a network is available and a usable app id is
 * stored, it reads local queue files for video-advert data, installed advertised apps, usage
 * duration and notification logs, then starts SendDataToServer if any of them holds a value.
 * Without a usable app id, it only asks for the server name on a background task. It also records
 * a first-run timestamp in ins15.arp when none is stored. Every path calls stopSelf and returns
 * START_NOT_STICKY, so each start does one pass and the system does not recreate the service after
 * killing it.
 */
package arp.com.adok;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncWeb extends Service{

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            int SDK_INT = Build.VERSION.SDK_INT;
            // With no connection nothing is read or sent; the service ends at once.
            if(!starter.isInternetAvailable(getApplicationContext()))
            {
                stopSelf();
                return START_NOT_STICKY;
            }
            starter.CreateFolders(getApplicationContext());
            starter.readFile(starter.FolderPathDt, "lstserv15.arp");

            starter.CreateFolders(getApplicationContext());

            // StrictMode arrived after FROYO, so the check keeps older devices from touching the
            // class; permitAll lets later disk and network calls on this thread run without policy
            // penalties.
            if (SDK_INT > Build.VERSION_CODES.FROYO)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

            }
            // The host is set before the check below, so the non-empty test on ServerName passes
            // whenever this line has run.
            starter.ServerName = "www.adnet.example";
            String appId = starter.readFile(starter.FolderPathMe, "apid15.arp");
            // An app id that is empty, "none" or "-1" counts as not yet registered and sends
            // control to the else branch instead of the upload.
            if(appId.compareTo("")!=0 && appId.compareTo("none")!=0 && appId.compareTo("-1")!=0)
            {
                boolean SendData = false;
                if(starter.ServerName.compareTo("")!=0)
                {
                    String VidAdv = "";
                    String pkgIns = "";
                    String UsageDuration = "";
                    String notiLog = "";

                    // Queued files are only read here. SendDataToServer reads, empties, sends and
                    // puts them back itself.
                    VidAdv = starter.readFile(starter.FolderPathDt, "vidadv15.arp");
                    // Each source treats "" and "none" alike as nothing queued; any one non-empty
                    // source is enough to set SendData.
                    if(VidAdv.compareTo("")!=0 && VidAdv.compareTo("none")!=0)
                        SendData = true;

                    String value = starter.readFile(starter.FolderPathDt, "vidadvi15.arp");
                    if(value.compareTo("") != 0 && value.compareTo("none") != 0){
                        JSONObject json = new JSONObject(value);
                        if (json.has("v")){
                            JSONArray adverts = json.getJSONArray("v");
                            JSONArray baghi = new JSONArray();
                            JSONArray send = new JSONArray();
                            // Adverts whose app is installed are sent, the rest are kept for later
                            for (int i =0; i<adverts.length(); i++){
                                JSONObject advert = adverts.getJSONObject(i);
                                // The value under key "3" is what isAppInstalled checks; if any of
                                // keys "0" to "3" is missing, get throws, and the outer catch ends
                                // the pass without sending anything.
                                if (starter.isAppInstalled(getApplicationContext(), advert.get("3").toString())){
                                    JSONObject temp = new JSONObject();
                                    temp.put("0", advert.get("0"));
                                    temp.put("1", advert.get("1"));
                                    temp.put("2", advert.get("2"));
                                    temp.put("3", advert.get("3"));
                                    send.put(temp);
                                }else{
                                    JSONObject temp = new JSONObject();
                                    temp.put("0", advert.get("0"));
                                    temp.put("1", advert.get("1"));
                                    temp.put("2", advert.get("2"));
                                    temp.put("3", advert.get("3"));
                                    baghi.put(temp);
                                }
                            }

                            // pkgIns stays "" when no advert's app is installed, so this source
                            // then leaves SendData unchanged; with three adverts of which one is
                            // installed, it becomes a one-element JSON array string.
                            if (send.length()>0)
                                pkgIns = send.toString();
                        }
                    }

                    if(pkgIns.compareTo("")!=0  && pkgIns.compareTo("none")!=0 )
                        SendData = true;
                    // Usage and install files live in a subfolder named after this app's package
                    // under FolderPathDt.
                    UsageDuration = starter.readFile(starter.FolderPathDt + File.separator + getPackageName(), "tmn15.arp");
                    if(UsageDuration.compareTo("")!=0  && UsageDuration.compareTo("none")!=0)
                        SendData = true;
                    value = starter.readFile(starter.FolderPathDt + File.separator + getPackageName(), "ins15.arp");
                    // The stamp is written only when missing, as eight date digits, "#", and four
                    // time digits (yyyyMMdd#HHmm, US locale); it never sets SendData.
                    if(value.compareTo("") == 0  || value.compareTo("none") == 0){
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd",Locale.US);
                        String date = "";
                        String time = "";
                        date = df.format(c.getTime());
                        df = new SimpleDateFormat("HHmm",Locale.US);
                        time = df.format(c.getTime());
                        value = date + "#" + time;
                        starter.writeFile(starter.FolderPathDt + File.separator + getPackageName(), "ins15.arp",value);
                    }
                    notiLog = starter.readFile(starter.FolderPathMe, "notilog15.arp");
                    if(notiLog.compareTo("")!=0 && notiLog.compareTo("none")!=0)
                        SendData = true;
                    // The upload is started only if at least one source above had data.
                    if (SendData)
                        new SendDataToServer(getApplicationContext()).execute();
                }
            }
            else
            {
                // the request goes off the main thread
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Uses the base context here, while the job variant passes the application
                        // context.
                        starter.GetServerName(getBaseContext());
                        return null;
                    }
                }.execute();
            }
        }catch(Exception ex){}
        // Any exception thrown above is swallowed and control reaches this point, so the service
        // stops after one pass either way.
        stopSelf();
        return START_NOT_STICKY;
    }
}
