/*
 * Does the same sync pass as SyncWeb, but as a JobService: after the same network and app-id
 * checks it reads the same queue files plus notiDlv15.arp. It starts SendDataToServer when any of
 * them has data, or fetches the server name when no usable app id is stored. onStartJob returns
 * false on every path, so the job counts as finished on return and does not track the AsyncTask
 * work it starts. onStopJob also returns false, so a stopped job is not rescheduled.
 */
package arp.com.adok;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Job variant of SyncWeb. It also reads and empties notiDlv15.arp. Like SyncWeb, it starts
 * SendDataToServer when any queued value was found.
 */
public class SyncWebJS extends JobService {

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        try {
            int SDK_INT = Build.VERSION.SDK_INT;
            // With no network the job ends with nothing read, written or sent.
            if (!starter.isInternetAvailable(getApplicationContext())) {
                return false;
            }
            starter.CreateFolders(getApplicationContext());
            starter.readFile(starter.FolderPathDt, "lstserv15.arp");

            starter.CreateFolders(getApplicationContext());

            // permitAll lifts StrictMode limits for the file and network calls made on this thread
            // during the pass.
            if (SDK_INT > Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

            }
            // Assigned before the non-empty check at the next level, so that check passes whenever
            // this line runs.
            starter.ServerName = "www.adnet.example";
            String appId = starter.readFile(starter.FolderPathMe, "apid15.arp");
            // The values "", "none" and "-1" all count as no app id and lead to the server-name
            // lookup in the else branch.
            if(appId.compareTo("")!=0 && appId.compareTo("none")!=0 && appId.compareTo("-1")!=0) {
                boolean SendData = false;
                if (starter.ServerName.compareTo("") != 0) {

                    String VidAdv = "";
                    String pkgIns = "";
                    String NotificationDelivery = "";
                    String UsageDuration = "";
                    String notiLog = "";
                    // Queued files are only read here. SendDataToServer reads, empties, sends and
                    // puts them back itself.
                    VidAdv = starter.readFile(starter.FolderPathDt, "vidadv15.arp");
                    if (VidAdv.compareTo("") != 0 && VidAdv.compareTo("none") != 0)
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
                                // The value under key "3" decides which list an advert joins; a
                                // missing key among "0" to "3" throws, and the catch at the end
                                // ends the job without sending.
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

                            // No installed advert leaves pkgIns empty, so this source does not
                            // trigger the upload.
                            if (send.length()>0)
                                pkgIns = send.toString();
                        }
                    }

                    if(pkgIns.compareTo("")!=0  && pkgIns.compareTo("none")!=0 )
                        SendData = true;
                    NotificationDelivery = starter.readFile(starter.FolderPathDt, "notiDlv15.arp");
                    // Unlike the other queues, this file is cleared right after it is read, so the
                    // next run starts from an empty file; the value read still counts toward
                    // SendData.
                    starter.writeFile(starter.FolderPathDt, "notiDlv15.arp", "");
                    if (NotificationDelivery.compareTo("") != 0 && NotificationDelivery.compareTo("none") != 0)
                        SendData = true;
                    // Usage and install files sit under a subfolder named after this app's
                    // package.
                    UsageDuration = starter.readFile(starter.FolderPathDt + File.separator + getPackageName(), "tmn15.arp");
                    if (UsageDuration.compareTo("") != 0 && UsageDuration.compareTo("none") != 0)
                        SendData = true;
                    value = starter.readFile(starter.FolderPathDt + File.separator + getPackageName(), "ins15.arp");
                    // The stamp is written only when none exists, in the form yyyyMMdd#HHmm (US
                    // locale), and it does not affect SendData.
                    if (value.compareTo("") == 0 || value.compareTo("none") == 0) {
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
                        String date = "";
                        String time = "";
                        date = df.format(c.getTime());
                        df = new SimpleDateFormat("HHmm", Locale.US);
                        time = df.format(c.getTime());
                        value = date + "#" + time;
                        starter.writeFile(starter.FolderPathDt + File.separator + getPackageName(), "ins15.arp", value);
                    }
                    notiLog = starter.readFile(starter.FolderPathMe, "notilog15.arp");
                    if (notiLog.compareTo("") != 0 && notiLog.compareTo("none") != 0)
                        SendData = true;
                    // The upload is started only when at least one source had data; it runs as an
                    // AsyncTask outside the job's lifetime.
                    if (SendData){
                        new SendDataToServer(getApplicationContext()).execute();
                    }
                }
            }
            else
            {
                // the request goes off the main thread
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Asks for the server name on a background thread, using the application
                        // context.
                        starter.GetServerName(getApplicationContext());
                        return null;
                    }
                }.execute();
            }
        }catch(Exception ex){}
        // Reached after normal completion and after any swallowed exception, so the job reports no
        // pending work.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false tells the scheduler not to reschedule the job when it is stopped early.
        return false;
    }
}
