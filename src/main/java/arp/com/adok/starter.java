/*
 * Holds the SDK's shared static state and helpers. Initialize sets up folders, stores the API key,
 * asks the server for its name and app id, starts player registration when no player id is stored,
 * and starts the sync and crash work plus a background video fetch. Every .arp file goes through
 * writeFile and readFile, which encrypt with SecretKey, and readJson and addJsonArrayToJsonArray
 * keep JSON lists in them under the key "v". CreateFolders must run before any file helper, since
 * the folder paths are empty until then.
 */
package arp.com.adok;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.scottyab.aescrypt.AESCrypt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class starter {

    public enum DevelopEnvironments { B4a }

    /**
     * Set only by CreateFolders and empty until it runs.
     */
    public static String FolderPath = "";
    public static String FolderPathCh = "";
    public static String FolderPathDt = "";
    public static String FolderPathMe = "";
    public static String FolderPathLog = "";
    /**
     * Filled by GetServerName from the server's reply; appId is also cached per app in apid15.arp.
     */
    public static String ServerName = "";
    public static String appId = "";
    public static String apiKey = "";
    public static String Identifier = "";
    public static String MyTag = "";
    public static String ShareCode = "";
    public static String playerId = "";
    public static String playerName = "";
    public static String playerEmail = "";
    public static String playerPhoneNo = "";

    /**
     * MainWin reads campid, name, btnText, linkAnd, canSkip, vidAddress and dateTimeUpd from here,
     * so they must describe one campaign before MainWin starts.
     */
    public static String campid = "";
    public static String logoAdd = "";
    public static String name = "";
    public static String description = "";
    public static String btnText = "";
    public static String btnKind = "";
    public static String tablighKindId = "";
    public static String vidAddress = "";
    public static String dateTimeUpd = "";
    public static String canSkip = "";
    public static String ghalebId = "";
    public static String img1 = "";
    public static String img2 = "";
    public static String img3 = "";
    public static String img4 = "";
    public static String cafebazarLinkAnd = "";
    public static String playstoreLinkAnd = "";
    public static String intentAnd = "";
    public static String linkAnd = "";
    public static String phonenoAnd = "";
    public static String smsAnd = "";
    public static String androidPkgName = "";
    public static String vidOrientation = "";

    // the .arp files are AES encrypted with this key
    public static String SecretKey = "adok*arp#15";
    public static String adokVersion = "1.6";

    public static boolean IsDebug = false;
    /**
     * LoginActivityTest shows CanSkipReg making LoginActivity's cancel button visible and
     * JustCodeTaied opening it straight on the code panel.
     */
    public static boolean CanSkipReg = false;
    public static boolean JustCodeTaied = false;
    /**
     * Set by Initialize; the tests show LoadingPage starting MainWin from this activity.
     */
    public static Activity currentActivity;
    public static DevelopEnvironments DevelopEnv;

    public static void Initialize(Activity activity, String ApiKey)
    {
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        // Lifting the thread policy lets the blocking network calls below run on the calling
        // thread, usually the UI thread, without StrictMode's network-on-main-thread error.
        if (SDK_INT > android.os.Build.VERSION_CODES.FROYO)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        currentActivity = activity;
        Identifier = activity.getPackageName();
        apiKey = ApiKey;
        // Order matters: the folder paths must be set before the key is written, and GetServerName
        // reads that key file back for its request.
        CreateFolders(activity);
        writeFile(FolderPathDt, Identifier + ".arp", apiKey);
        GetServerName(activity);
        String pid = readFile(FolderPathDt, "pid15.arp");
        // An empty id means none was stored or it could not be read or decrypted; an id containing
        // -1 counts as unregistered too, and HandleUser starts in both cases.
        if (pid.compareTo("") == 0 || pid.contains("-1"))
            activity.startService(new Intent(activity, HandleUser.class));
        if (SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Fixed job ids 1 and 2, so a later Initialize replaces the pending jobs rather than
            // adding more.
            jobScheduler.schedule(new JobInfo.Builder(1, new ComponentName(activity, SyncWebJS.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
            jobScheduler.schedule(new JobInfo.Builder(2, new ComponentName(activity, CrashReportJS.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        }
        else
        {
            activity.startService(new Intent(activity, SyncWeb.class));
            activity.startService(new Intent(activity, CrashReport.class));
        }
        new GetVideoAsync(activity).execute();
    }

    public static void CreateFolders(Context context)
    {
        String RootPath = "";
        // Without external write permission everything goes under the app's private files dir.
        if (CheckFileAccessPermission(context)) {
            RootPath = Environment.getExternalStorageDirectory().getPath();
        } else {
            RootPath = context.getFilesDir().getPath();
        }
        // Example without the permission: <files>/ADoK/ch, <files>/ADoK/dt, <files>/ADoK/dt/<pkg>
        // and <files>/ADoK/log/<pkg>. Only the last two carry the package name, so ch and dt are
        // shared by every app using the same root.
        FolderPath = RootPath + File.separator + "ADoK";
        FolderPathCh = FolderPath + File.separator + "ch";
        FolderPathDt = FolderPath + File.separator + "dt";
        FolderPathMe = FolderPathDt + File.separator + context.getPackageName();
        FolderPathLog = FolderPath + File.separator + "log" + File.separator + context.getPackageName();
        String[] folders = {FolderPath, FolderPathCh, FolderPathDt, FolderPathMe, FolderPathLog};
        for (String f : folders) {
            File folder = new File(f);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }
    }

    public static boolean CheckFileAccessPermission(Context context)
    {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void writeFile(String FolderPath, String FileName, String value)
    {
        try {
            // GetVideoAsync writes ch/<campid>/lvd15.arp before it makes that folder
            new File(FolderPath).mkdirs();
            FileOutputStream stream = new FileOutputStream(new File(FolderPath, FileName));
            // The whole file is replaced with the encrypted text of value; any failure, encryption
            // included, is only printed, so callers cannot tell a write did not happen.
            stream.write(AESCrypt.encrypt(SecretKey, value).getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String readFile(String FolderPath, String FileName)
    {
        try {
            File file = new File(FolderPath, FileName);
            // A missing file, an unreadable one and one that fails to decrypt all give "", so
            // callers cannot tell them apart.
            if (!file.exists())
                return "";
            FileInputStream stream = new FileInputStream(file);
            String value = new String(readAll(stream));
            stream.close();
            return AESCrypt.decrypt(SecretKey, value);
        } catch (Exception e) {
            return "";
        }
    }

    public static JSONArray readJson(String FolderPath, String FileName)
    {
        try {
            // Files hold {"v":[...]}; a missing file, bad JSON or no "v" array gives an empty
            // array, while CrashReportTest's 5.arp with one entry yields length 1.
            return new JSONObject(readFile(FolderPath, FileName)).getJSONArray("v");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static void addJsonArrayToJsonArray(String FolderPath, String FileName, String value)
    {
        // "" and "none" mean nothing to add and leave the file untouched.
        if (value.compareTo("") == 0 || value.compareTo("none") == 0)
            return;
        try {
            JSONArray add;
            // Accepts a bare array or the {"v":[...]} wrapper; appending [a,b] to a file holding
            // one element leaves three, with no check for duplicates.
            if (value.trim().startsWith("["))
                add = new JSONArray(value);
            else
                add = new JSONObject(value).getJSONArray("v");
            JSONArray jes = readJson(FolderPath, FileName);
            for (int i = 0; i < add.length(); i++)
                jes.put(add.get(i));
            JSONObject jres = new JSONObject();
            jres.put("v", jes);
            // A parse failure throws before this write, so the file keeps its old contents.
            writeFile(FolderPath, FileName, jres.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String md5(String s)
    {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String GetDeviceId(Context context)
    {
        String imei = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission this throws SecurityException; the fallback chain
            // ends at "", so the result is never null.
            imei = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            imei = null;
        }
        if (imei == null)
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (imei == null)
            imei = "";
        return imei;
    }

    public static boolean isInternetAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInstalled(Context context, String pkg)
    {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getResponseText(String stringUrl) {
        // Only spaces are escaped here; GetServerName runs its parameters through URLEncoder
        // first.
        stringUrl = stringUrl.replace(" ", "%20");

        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if (SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                StringBuilder response = new StringBuilder();
                URL url = new URL(stringUrl);
                HttpURLConnection httpconn = (HttpURLConnection) url
                        .openConnection();
                // A non-200 answer gives "" and an IOException, a malformed URL included, gives
                // the text "null"; lines are joined without separators, so a multi-line reply
                // comes back as one line.
                if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader input = new BufferedReader(
                            new InputStreamReader(httpconn.getInputStream()),
                            8192);
                    String strLine = null;
                    while ((strLine = input.readLine()) != null) {
                        response.append(strLine);
                    }
                    input.close();
                }
                return response.toString();
            } catch (IOException e) {

                return "null";
            }
        } else {

            try {
                StringBuilder response = new StringBuilder();
                URL url = new URL(stringUrl);
                HttpURLConnection httpconn = (HttpURLConnection) url
                        .openConnection();
                if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader input = new BufferedReader(
                            new InputStreamReader(httpconn.getInputStream()),
                            8192);
                    String strLine = null;
                    while ((strLine = input.readLine()) != null) {
                        response.append(strLine);
                    }
                    input.close();
                }
                return response.toString();
            } catch (IOException e) {
                return "null";
            }
        }

    }

    public static Bitmap DownloadImage(Context context, String Address, String FolderPath, String FileName)
    {
        try {
            File folder = new File(FolderPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(Address).openConnection();
            // Nothing is written for a non-200 answer; otherwise the raw bytes are saved even when
            // they do not decode as an image, in which case the file exists and null is returned.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = conn.getInputStream();
            byte[] bytes = readAll(in);
            in.close();
            FileOutputStream stream = new FileOutputStream(new File(FolderPath, FileName));
            stream.write(bytes);
            stream.close();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static void GetServerName(Context context)
    {
        try {
            String res = getResponseText(WebAddresses.Addresses.GetServerAddress
                    + "?Identifier=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
                    + "&apiKey=" + URLEncoder.encode(readFile(FolderPathDt, context.getPackageName() + ".arp"), "UTF-8"));
            // A failed request yields "" or "null", neither of which parses as an object, so the
            // exception path leaves ServerName and appId unchanged and writes nothing.
            JSONObject json = new JSONObject(res);
            ServerName = json.getString("Server");
            appId = json.getString("appId");
            // The server name goes to the shared dt folder, the app id to this app's own folder.
            writeFile(FolderPathDt, "lstserv15.arp", ServerName);
            writeFile(FolderPathMe, "apid15.arp", appId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) > 0)
            out.write(buffer, 0, len);
        return out.toByteArray();
    }
}
