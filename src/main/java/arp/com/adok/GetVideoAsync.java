/*
 * Fetches the next video ad campaign from the ad server and caches it on disk. doInBackground
 * creates the folders, marks a download as running and reads the saved player id and key files.
 * When lv15.arp allows it, the task posts device and player data as a form to getVideo.php. A JSON
 * reply fills the campaign fields, which are saved as a record joined with '#'. The campaign's
 * video is then downloaded into ch/<campId> unless a file for that update time already exists.
 * onPostExecute clears the running marker. LoadImage and LoadImageBanner read the fields that
 * doInBackground sets, so they only work after it has run.
 */
package arp.com.adok;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoAsync  extends AsyncTask<String, Void, String> {
    String ServerName="";
    String Identifier="";
    /**
     * Supplies the package name, the telephony service and the context for starter calls.
     */
    Context AppContext;
    public GetVideoAsync(Context curContext){
        AppContext = curContext;
    }

    @Override
    protected String doInBackground(String... arg0) {

        try {
            // The starter folder paths must be set before the reads and writes below use them.
            starter.CreateFolders(AppContext);
            // Writes the current time in milliseconds to dling15.arp. onPostExecute empties the
            // file, so it stays non-empty only while a task runs or after a run that never reached
            // onPostExecute.
            starter.writeFile(starter.FolderPathCh,"dling15.arp",String.valueOf(System.currentTimeMillis()));
            Identifier=AppContext.getApplicationContext().getPackageName();
            int SDK_INT = android.os.Build.VERSION.SDK_INT;
            if (SDK_INT > Build.VERSION_CODES.FROYO)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            String playerId = starter.readFile(starter.FolderPathDt,"pid15.arp");
            // The API key is kept in a dt file named after the app's package, such as
            // <package>.arp.
            String apiKey = starter.readFile(starter.FolderPathDt,Identifier+".arp");


            ServerName="www.adnetwork.example";
            boolean CanDownload=false;
            // An empty lv15.arp or one holding "0" allows the request. Any other value, such as a
            // campId written by an earlier success, blocks it, and the task returns "-1".
            String valuelv = starter.readFile(starter.FolderPathDt,"lv15.arp");
            if (valuelv.compareTo("")==0)
            {CanDownload=true;}
            else if (valuelv.compareTo("0")!=0)
            {
                CanDownload=false;
            }
            else
            {
                CanDownload=true;
            }
            if (CanDownload==true && ServerName.compareTo("")!=0)
            {

                TelephonyManager telephonyManager = (TelephonyManager) AppContext.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = starter.GetDeviceId(AppContext);

                String BRAND = android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
                String MODEL = android.os.Build.MODEL.toLowerCase(Locale.ENGLISH);
                String NetworkOperatorName = telephonyManager.getNetworkOperatorName();
                String SimOperatorName = telephonyManager.getSimOperatorName();
                String DeviceSoftwareVersion = android.os.Build.VERSION.RELEASE;
                String LstViewCamp = starter.readFile(starter.FolderPathDt,"lvl15.arp");
                // Sends -1 when no last-viewed campaign has been saved.
                if (LstViewCamp.compareTo("")==0)LstViewCamp="-1";
                String countryName = starter.readFile(starter.FolderPath,"cst15.arp");
                if (countryName.compareTo("")==0) countryName = "none:none:none";
                // h is starter.md5 of the player id with "arp" appended, so an empty id still
                // hashes "arp".
                String h = starter.md5(playerId+"arp");
                URL url = new URL("http://" + ServerName + "/GamesData/ADok/v1.6/getVideo.php");
                JSONObject postDataParams = new JSONObject();
                starter.readFile(starter.FolderPathDt,AppContext.getPackageName()+".arp");
                postDataParams.put("playerId",playerId);
                postDataParams.put("address",countryName);
                postDataParams.put("apiKey",apiKey);
                postDataParams.put("Identifier",Identifier);
                postDataParams.put("lastCampId",LstViewCamp);
                postDataParams.put("brand",BRAND);
                postDataParams.put("Model",MODEL);
                postDataParams.put("NetworkOperatorName",NetworkOperatorName);
                postDataParams.put("SimOperatorName",SimOperatorName);
                postDataParams.put("DeviceSoftwareVersion",DeviceSoftwareVersion);
                postDataParams.put("h",h);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connect and read both give up after 15 seconds. The resulting IOException
                // reaches the outer catch, which returns "-1".
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The JSON object is sent as a URL-encoded form body, not as JSON text.
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                // Any status other than 200 ends the task with "-1" and writes no campaign files.
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return "-1";
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String line = "";
                // The loop breaks after one line, so only the first line of the reply is kept. A
                // JSON body spread over several lines fails to parse and gives "-1".
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                    break;
                }
                in.close();
                String Result = sb.toString();
                // A "-1" or blank reply is returned unchanged, and nothing is stored.
                if (Result.compareTo("-1")==0 || Result.trim().compareTo("")==0)
                {
                    return sb.toString();
                }
                String value="";
                JSONObject json = null;
                try {

                    Log.i("adokPlugLog", "doInBackground: "+Result);
                    json = new JSONObject(Result);


                    // getString throws JSONException when a key is missing. That returns "-1"
                    // before any file is written, but fields read before the missing key keep
                    // their new values.
                    campid=json.getString("campId");
                    logoAdd=json.getString("picAdd");
                    name=json.getString("name");
                    description=json.getString("description");
                    btnText=json.getString("btnText");
                    btnKind=json.getString("btnKind");
                    tablighKindId =json.getString("tablighKindId");
                    vidAddress=json.getString("vidAddress");
                    dateTimeUpd=json.getString("datetimeUpd");
                    canSkip=json.getString("canSkip");

                    ghalebId=json.getString("ghalebId");
                    img1=json.getString("img1");
                    img2=json.getString("img2");
                    img3=json.getString("img3");
                    img4=json.getString("img4");
                    cafebazarLinkAnd=json.getString("cafebazarLinkAnd");
                    playstoreLinkAnd=json.getString("playstoreLinkAnd");
                    intentAnd=json.getString("intentAnd");
                    linkAnd=json.getString("linkAnd");
                    phonenoAnd=json.getString("phonenoAnd");
                    smsAnd=json.getString("smsAnd");
                    androidPkgName=json.getString("androidPkgName");
                    vidOrientation=json.getString("vidOrientation");

                    // The campId and the names built from it come from the server, so each path
                    // must resolve inside ch and ch/<campId>. For example, a campId of ../dt
                    // points outside ch, and the task returns "-1" before writing anything.
                    if (!isWithinFolder(starter.FolderPathCh, campid)
                            || !isWithinFolder(starter.FolderPathCh+File.separator+campid, "lvd15.arp")
                            || !isWithinFolder(starter.FolderPathCh+File.separator+campid, "vid_" + dateTimeUpd)) {
                        return "-1";
                    }

                    // Once campid is stored in lv15.arp, later runs skip the request until the
                    // file is emptied or set to "0".
                    starter.writeFile(starter.FolderPathDt,"lv15.arp",campid);
                    // The 23 fields are joined with # in this fixed order, so anything that splits
                    // the record reads them by position.
                    String data=campid+"#"+logoAdd+"#"+name+"#"+description+"#"+btnText+"#"+btnKind+"#"+tablighKindId+"#"+vidAddress+"#"+dateTimeUpd+"#"+canSkip+"#"+ghalebId+"#"
                            +img1+"#"+img2+"#"+img3+"#"+img4+"#"+cafebazarLinkAnd+"#"+playstoreLinkAnd+"#"+intentAnd+"#"+linkAnd+"#"+phonenoAnd+"#"
                            +smsAnd+"#"+androidPkgName+"#"+vidOrientation;
                    starter.writeFile(starter.FolderPathCh+File.separator+campid,"lvd15.arp",data);
                    // The same record is saved in the campaign's own folder and as lvdlast15.arp
                    // directly in ch.
                    starter.writeFile(starter.FolderPathCh,"lvdlast15.arp",data);

                }catch (JSONException e) {
                    e.printStackTrace();
                    return "-1";
                }
                // No video is fetched when the campId is empty or the address is empty or "-1".
                // The reply text is still returned.
                if (campid.compareTo("")!=0 && vidAddress.compareTo("")!=0 && vidAddress.compareTo("-1")!=0)
                {
                    //---------- if file not exists Create it ------------
                    File folderc = new File(starter.FolderPathCh+File.separator+campid);
                    if (!folderc.exists())
                    {
                        folderc.mkdirs();
                    }
                    int file_size=0;
                    // The file name includes the campaign's update time. A new datetimeUpd
                    // therefore fetches a fresh copy, while an existing file is reused.
                    File fl = new File(starter.FolderPathCh+File.separator+campid, "vid_" + dateTimeUpd);

                    if (!fl.exists()) {
                        try {
                            URL urlVid = new URL(vidAddress);
                            HttpURLConnection urlConnection = (HttpURLConnection) urlVid.openConnection();
                            urlConnection.setRequestMethod("GET");
                            urlConnection.connect();
                            // getContentLength also returns -1 when the length exceeds
                            // Integer.MAX_VALUE, so the size check below is skipped for such
                            // files.
                            file_size=urlConnection.getContentLength();

                            FileOutputStream fileOutput = new FileOutputStream(fl);
                            InputStream inputStream = urlConnection.getInputStream();
                            // Copies the stream in 1 KB chunks until read signals the end.
                            byte[] buffer = new byte[1024];
                            int bufferLength = 0;
                            while ((bufferLength = inputStream.read(buffer)) > 0) {
                                fileOutput.write(buffer, 0, bufferLength);
                            }
                            fileOutput.close();
                            inputStream.close();
                            // drop incomplete downloads; a server that sends no length gives -1
                            long fs=fl.length();
                            if (file_size!=-1 && fs!=file_size)
                            {
                                fl.delete();
                            }

                        } catch (final MalformedURLException e) {

                            // A malformed address leaves no file behind, because new URL fails
                            // before the output stream is opened.
                            e.printStackTrace();
                        } catch (final IOException e) {
                            // a download cut off midway is not kept
                            fl.delete();
                            e.printStackTrace();
                        }
                    }
                }

                // Returns the reply line whether or not the video download succeeded.
                return sb.toString();
            }
            else
            {return "-1";}

        } catch (Exception ex) {
            ex.printStackTrace();
            return "-1";
        }

    }

    @Override
    protected void onPostExecute(String Result) {
        // Runs on the main thread after doInBackground, whatever it returned, and empties the
        // marker written at the start.
        starter.writeFile(starter.FolderPathCh,"dling15.arp","");
    }

    /**
     * These campaign fields are filled from the server reply in doInBackground and stay empty
     * until a reply parses.
     */
    String campid="";
    String logoAdd="";
    String name="";
    String description="";
    String btnText="";
    String btnKind="";
    String tablighKindId ="";
    String vidAddress="";
    String dateTimeUpd="";
    String canSkip="";

    String ghalebId="";
    String img1="";
    String img2="";
    String img3="";
    String img4="";
    String cafebazarLinkAnd="";
    String playstoreLinkAnd="";
    String intentAnd="";
    String linkAnd="";
    String phonenoAnd="";
    String smsAnd="";
    String androidPkgName="";
    String vidOrientation="";

    /**
     * Downloads the logo from logoAdd into ch/<campId>, named imageNameInd followed by the update
     * time, only when that file is missing. For example, "logo" with datetimeUpd 5 gives logo5.
     * With an empty campId the folder is ch itself.
     */
    public void LoadImage(String imageNameInd)
    {
        // --------- save Video Logo -----------
        String FolderPath = starter.FolderPathCh+File.separator+campid;
        // The server-supplied parts must keep the path inside ch and inside ch/<campId>; otherwise
        // nothing is downloaded.
        if (!isWithinFolder(starter.FolderPathCh, campid)
                || !isWithinFolder(FolderPath, imageNameInd+dateTimeUpd)) {
            return;
        }
        File folder = new File(FolderPath);
        if (!folder.exists())
        {
            folder.mkdirs();
            starter.DownloadImage(AppContext,logoAdd, FolderPath,imageNameInd+dateTimeUpd);
        } else
        {
            File flLogo = new File(FolderPath, imageNameInd+dateTimeUpd);
            if (!flLogo.exists())
            {
                starter.DownloadImage(AppContext,logoAdd, FolderPath,imageNameInd+dateTimeUpd);

            }
        }
    }
    /**
     * Works like LoadImage, but takes the address from the caller and names the file imageNameInd,
     * then the update time, then ImgName.
     */
    public void LoadImageBanner(String imageNameInd,String Address,String ImgName)
    {
        String FolderPath = starter.FolderPathCh+File.separator+campid;
        if (!isWithinFolder(starter.FolderPathCh, campid)
                || !isWithinFolder(FolderPath, imageNameInd+dateTimeUpd+ImgName)) {
            return;
        }
        File folder = new File(FolderPath);
        if (!folder.exists())
        {
            folder.mkdirs();
            starter.DownloadImage(AppContext,Address, FolderPath,imageNameInd+dateTimeUpd+ImgName);
        } else
        {
            File flLogo = new File(FolderPath, imageNameInd+dateTimeUpd+ImgName);
            if (!flLogo.exists())
            {
                starter.DownloadImage(AppContext,Address, FolderPath,imageNameInd+dateTimeUpd+ImgName);

            }
        }
    }

    /**
     * Resolves both paths canonically, which collapses .. and links, then accepts the base itself
     * or anything below it. With base /a/ch, child 42/lvd15.arp gives /a/ch/42/lvd15.arp and
     * passes, while ../dt gives /a/dt and fails. Adding the separator stops /a/chx from matching
     * /a/ch, and an IOException counts as outside.
     */
    private static boolean isWithinFolder(String basePath, String child) {
        try {
            File base = new File(basePath).getCanonicalFile();
            File target = new File(base, child).getCanonicalFile();
            return target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a form-encoded body in the order params.keys() returns, encoding keys and values as
     * UTF-8. For example, {"a":"b c","d":"x&y"} becomes a=b+c&d=x%26y.
     */
    public String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();
        while(itr.hasNext()){
            String key= itr.next();
            Object value = params.get(key);
            if(first){
                first = false;
            }else{
                result.append("&");
            }
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }
}
