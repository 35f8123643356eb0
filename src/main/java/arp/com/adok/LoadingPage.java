/*
 * Shows a dimmed splash screen with a logo and a non-cancelable progress dialog, then picks a
 * video ad campaign and opens MainWin to play it. A one-shot timer task does the work off the UI
 * thread, reading saved state files, and asks the ad server for a campaign, first for the saved
 * campaign id and otherwise without one. Each answer is copied into starter's static fields and
 * saved as a '#'-joined record under FolderPathCh/<campId>/lvd15.arp. When no server name is
 * known, GetFromStorage rotates through those saved records instead. If no campaign id results,
 * the page dismisses the dialog, shows a toast and closes.
 */
package arp.com.adok;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that builds its whole view in code; all campaign data it gathers goes into starter's
 * static fields rather than into this instance.
 */
public class LoadingPage extends Activity {

    /**
     * Logo view, sized from screen metrics in onCreate and filled from a cached or downloaded
     * bitmap.
     */
    ImageView imgLogo;
    /**
     * Blocking dialog shown for the whole lookup; it is dismissed before leaving, except on the
     * B4a route to MainWin.
     */
    ProgressDialog progress;
    RelativeLayout activityUI;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        // StrictMode appeared after FROYO, so this guard keeps the call off older releases;
        // permitAll lets the logo file read and download below run on the UI thread without a
        // policy violation.
        if (SDK_INT > Build.VERSION_CODES.FROYO)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Bitmap AdokLogo = null;

        // Dividing pixels by density gives sizes in dp, and the logo math below multiplies by
        // density again to get pixels.
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        Float dpHeight = metrics.heightPixels / metrics.density;
        Float dpWidth = metrics.widthPixels / metrics.density;

        // The root layout fills the window and centres its children; the logo's explicit margins
        // then place it.
        activityUI = new RelativeLayout(this);
        RelativeLayout.LayoutParams layout_page = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        activityUI.setGravity(Gravity.CENTER);
        activityUI.setLayoutParams(layout_page);

        TextView shade = new TextView(this);
        RelativeLayout.LayoutParams layout_shade = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        shade.setLayoutParams(layout_shade);
        // Alpha 180 of 255 gives a mostly opaque black layer that darkens whatever sits behind the
        // window.
        shade.setBackgroundColor(Color.argb(180, 0, 0, 0));
        activityUI.addView(shade);

        imgLogo = new ImageView(this);

        // For a 360 dp wide, 640 dp tall screen at density 2: width = 0.8*360*2 = 576 px, height =
        // 576/3.1411 ≈ 183 px, left = 0.1*360*2 = 72 px (centring 80% width), top = 0.3*640*2 =
        // 384 px.
        Double h = (0.8 * dpWidth) / 3.1411 * metrics.density;
        Double w = (0.8 * dpWidth) * metrics.density;
        Double l = (0.1 * dpWidth) * metrics.density;
        Double t = (0.3 * dpHeight) * metrics.density;
        RelativeLayout.LayoutParams layout_logo = new RelativeLayout.LayoutParams(w.intValue(), h.intValue());
        layout_logo.leftMargin = l.intValue();
        layout_logo.topMargin = t.intValue();
        imgLogo.setLayoutParams(layout_logo);
        imgLogo.setScaleType(ImageView.ScaleType.FIT_XY);
        activityUI.addView(imgLogo);
        // addContentView adds the layout on top of any existing content rather than replacing it
        // as setContentView would.
        addContentView(activityUI, layout_page);

        // A Timer runs its tasks on its own background thread, so the network work below stays off
        // the UI thread, while UI changes there need runOnUiThread.
        final Timer t1 = new Timer();
        if(this.progress!=null) {
            this.progress.dismiss();
        }
        this.progress = new ProgressDialog(this);
        this.progress.setTitle("\u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc");
        this.progress.setMessage("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0631 \u06af\u0630\u0627\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u0627\u062a");
        // Not cancelable, so the user cannot close the dialog; only the code paths below remove it
        // or finish the activity.
        this.progress.setCancelable(false);
        this.progress.show();
        // The logo is cached as the file "adokLogo" in the "fls" subfolder of starter.FolderPath
        // and reused on later launches.
        File fladokLogo = new File(starter.FolderPath + File.separator +"fls", "adokLogo");
        if(fladokLogo.exists())
        {
            try {
                FileInputStream streamIn = new FileInputStream(fladokLogo);
                // decodeStream returns null for unreadable image data without throwing, so a
                // corrupt cache file leaves the logo blank instead of triggering the download.
                AdokLogo =  BitmapFactory.decodeStream(streamIn);
                streamIn.close();
            } catch (IOException e) {
                // Only an IOException while opening, reading or closing the cached file falls back
                // to downloading with the same folder and file name.
                AdokLogo =  starter.DownloadImage(getApplicationContext(),"http://adserver.example/GamesData/ADok/Files/adokLogo.png",  starter.FolderPath + File.separator +"fls", "adokLogo");
            }
        }
        else{
            AdokLogo =  starter.DownloadImage(getApplicationContext(),"http://adserver.example/GamesData/ADok/Files/adokLogo.png",  starter.FolderPath + File.separator +"fls", "adokLogo");
        }
        // With no bitmap from either source, the image view stays empty and the page carries on.
        if(AdokLogo!=null)
            imgLogo.setImageBitmap(AdokLogo);
        // A one-element array lets the anonymous TimerTask change the counter, since captured
        // locals must be effectively final.
        final int[] plcnt = {0};
        // First run after 3000 ms, then every 2000 ms; the counter check and the cancel inside
        // make the body run once.
        t1.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                        if(plcnt[0] ==0) {
                            plcnt[0]++;
                            // one pass is all the page needs
                            t1.cancel();
                            boolean IsStream = false;
                            // Fills in the server name and app id when either is still empty; the
                            // requests below are skipped if ServerName stays empty.
                            if (starter.ServerName.equals("") || starter.appId.equals(""))
                                starter.GetServerName(getApplicationContext());
                            String playerId = starter.readFile( starter.FolderPathDt, "pid15.arp");
                            // The hash of the player id plus the fixed suffix "arp" is sent as the
                            // h parameter of every request.
                            String md5 = starter.md5(playerId + "arp");
                            String brand = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
                            String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
                            // Operator names and the device fields are URL-encoded in the requests
                            // because they may hold spaces or symbols.
                            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            String NetworkOperatorName = manager.getNetworkOperatorName();
                            String SimOperatorName = manager.getSimOperatorName();
                            String DeviceSoftwareVersion = Build.VERSION.RELEASE;
                            String apiKey = starter.readFile( starter.FolderPathDt,getApplicationContext().getPackageName()+".arp");
                            // Resetting campid first means any path that loads no campaign ends at
                            // the toast branch below.
                            starter.campid = "-1";
                            String cmp = starter.readFile( starter.FolderPathDt, "lv15.arp");
                            // An empty or "0" lv15.arp means no saved campaign, so the
                            // campaign-free request is used.
                            if (cmp.compareTo("") == 0 || cmp.compareTo("0") == 0) {
                                starter.campid = "-1";
                                IsStream = true;
                            }
                            else
                            {
                                starter.campid = cmp;
                            }
                            String valuelvl = starter.readFile( starter.FolderPathDt, "lvl15.arp");
                            int LstViewCamp = -1;
                            // An empty or "0" lvl15.arp also forces the campaign-free request,
                            // even when a saved campaign id exists, so both requests can run in
                            // one pass; any other value must parse as an int or parseInt throws
                            // NumberFormatException.
                            if (valuelvl.compareTo("") == 0 || valuelvl.compareTo("0") == 0) {
                                LstViewCamp = -1;
                                IsStream = true;
                            }
                            else
                                LstViewCamp = Integer.parseInt(valuelvl);

                            // Unlike the other state files, this one is read from FolderPath
                            // rather than FolderPathDt; an empty or "0" value is sent as "-1".
                            String countryName = starter.readFile( starter.FolderPath, "cst15.arp");
                            if (countryName.compareTo("") == 0 || countryName.compareTo("0") == 0) {
                                countryName = "-1";
                            }
                            countryName = countryName.replace(" ", "%20");
                            // With a saved campaign id, the server is asked for that campaign;
                            // without a server name, the saved records are rotated instead.
                            if (!starter.campid.equals("-1")) {
                                if (starter.ServerName.compareTo("")!=0) {
                                    String getVideoStr = "http://" + starter.ServerName + "/GamesData/ADok/v1.6/getVideo.php?playerId="+playerId+"&apiKey="+apiKey+
                                            "&address="+ countryName+"&Identifier="+getApplicationContext().getPackageName()+"&lastCampId="+LstViewCamp+
                                            "&campid="+starter.campid+"&brand="+Uri.encode(brand)+"&Model="+Uri.encode(model)+"&NetworkOperatorName="+Uri.encode(NetworkOperatorName)+
                                            "&SimOperatorName="+Uri.encode(SimOperatorName)+"&DeviceSoftwareVersion="+DeviceSoftwareVersion+
                                            "&h=" + md5;
                                    // Spaces left in the unencoded parts, such as apiKey or the
                                    // release string, become %20 so the URL stays valid.
                                    getVideoStr = getVideoStr.replace(" ", "%20");
                                    String getVideoResult = starter.getResponseText(getVideoStr);
                                    JSONObject json=null;

                                try {
                                    json = new JSONObject(getVideoResult);
                                    starter.campid = json.getString("campId");
                                    // campId becomes a directory name below, so anything that is
                                    // not a single path component is rejected through the same
                                    // catch as malformed JSON.
                                    if (!isFolderName(starter.campid))
                                        throw new JSONException("campId");
                                    starter.logoAdd = json.getString("picAdd");
                                    starter.name = json.getString("name");
                                    starter.description = json.getString("description");
                                    starter.btnText = json.getString("btnText");
                                    starter.btnKind = json.getString("btnKind");
                                    starter.tablighKindId = json.getString("tablighKindId");
                                    starter.vidAddress = json.getString("vidAddress");
                                    starter.dateTimeUpd = json.getString("datetimeUpd");
                                    starter.canSkip = json.getString("canSkip");
                                    starter.ghalebId = json.getString("ghalebId");
                                    starter.img1 = json.getString("img1");
                                    starter.img2 = json.getString("img2");
                                    starter.img3 = json.getString("img3");
                                    starter.img4 = json.getString("img4");
                                    starter.cafebazarLinkAnd = json.getString("cafebazarLinkAnd");
                                    starter.playstoreLinkAnd = json.getString("playstoreLinkAnd");
                                    starter.intentAnd = json.getString("intentAnd");
                                    starter.linkAnd = json.getString("linkAnd");
                                    starter.phonenoAnd = json.getString("phonenoAnd");
                                    starter.smsAnd = json.getString("smsAnd");
                                    starter.androidPkgName = json.getString("androidPkgName");
                                    starter.vidOrientation = json.getString("vidOrientation");
                                    // Fields are joined with '#' in the order GetFromStorage reads
                                    // them back (index 0 to 22), so both lists must change
                                    // together and no field can hold '#' and survive the round
                                    // trip.
                                    String lvda = starter.campid + "#" + starter.logoAdd + "#" + starter.name + "#" + starter.description + "#" + starter.btnText +
                                            "#" + starter.btnKind + "#" + starter.tablighKindId + "#" + starter.vidAddress + "#" + starter.dateTimeUpd + "#" + starter.canSkip
                                            + "#" + starter.ghalebId + "#" + starter.img1 + "#" + starter.img2 + "#" + starter.img3 + "#" + starter.img4 + "#" + starter.cafebazarLinkAnd
                                            + "#" + starter.playstoreLinkAnd + "#" + starter.intentAnd + "#" + starter.linkAnd + "#" + starter.phonenoAnd + "#" + starter.smsAnd
                                            + "#" + starter.androidPkgName + "#" + starter.vidOrientation;
                                    starter.writeFile(starter.FolderPathCh + File.separator + starter.campid, "lvd15.arp", lvda);
                                } catch (JSONException e) {
                                    // A failed parse or a missing key clears the campaign and
                                    // falls through to the campaign-free request.
                                    IsStream = true;
                                    starter.campid = "-1";
                                }
                            } else {
                                    // No server name: a rotated saved campaign is loaded into
                                    // starter's fields and MainWin starts at once.
                                    if(GetFromStorage()){
                                        // Resetting the VidAdverHandler flags before each launch
                                        // keeps the previous ad's completed, clicked and skipped
                                        // states from carrying over.
                                        VidAdverHandler.IsShowCompelete = false;
                                        VidAdverHandler.IsClicked = false;
                                        VidAdverHandler.IsSkiped = false;
                                        Intent i = new Intent(getApplicationContext(), MainWin.class);
                                        // In the B4a environment the intent gets NEW_TASK and the
                                        // dialog is left open; elsewhere the dialog is dismissed
                                        // before launching.
                                        if(starter.DevelopEnv == starter.DevelopEnvironments.B4a){
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        }
                                        else{
                                            if(progress!=null)
                                                progress.dismiss();
                                        }
                                        // The launch goes through starter.currentActivity rather
                                        // than this activity, and finish then closes the loading
                                        // page.
                                        starter.currentActivity.startActivity(i);
                                        finish();
                                        // Returning here skips the request and the launch check
                                        // below, which would otherwise run a second time.
                                        return;
                                    }
                                    else{
                                        IsStream = true;
                                    }
                                }
                            } else {
                                IsStream = true;
                            }
                            // The campaign-free request also reaches here after a successful first
                            // request when lvl15.arp was empty or "0", and its answer then
                            // replaces the first one.
                            if (IsStream && starter.ServerName.compareTo("")!=0) {
                                // Differs from the campaign request by omitting campid and adding
                                // deviType=and.
                                String getVideoStr = "http://" + starter.ServerName + "/GamesData/ADok/v1.6/getVideo.php?playerId=" + playerId +
                                        "&address="+countryName+"&apiKey="+apiKey+"&Identifier=" + getPackageName()+"&lastCampId="+LstViewCamp+
                                        "&brand=" + Uri.encode(brand) + "&Model=" + Uri.encode(model) + "&NetworkOperatorName=" + Uri.encode(NetworkOperatorName) +
                                        "&SimOperatorName=" + Uri.encode(SimOperatorName) + "&DeviceSoftwareVersion=" + DeviceSoftwareVersion +
                                        "&deviType=and" + "&h=" + md5;
                                getVideoStr = getVideoStr.replace(" ", "%20");
                                String getVideoResult = starter.getResponseText(getVideoStr);
                                JSONObject json;

                                try {
                                    json = new JSONObject(getVideoResult);
                                    starter.campid = json.getString("campId");
                                    if (!isFolderName(starter.campid))
                                        throw new JSONException("campId");
                                    starter.logoAdd = json.getString("picAdd");
                                    starter.name = json.getString("name");
                                    starter.description = json.getString("description");
                                    starter.btnText = json.getString("btnText");
                                    starter.btnKind = json.getString("btnKind");
                                    starter.tablighKindId = json.getString("tablighKindId");
                                    starter.vidAddress = json.getString("vidAddress");
                                    starter.dateTimeUpd = json.getString("datetimeUpd");
                                    starter.canSkip = json.getString("canSkip");
                                    starter.ghalebId = json.getString("ghalebId");
                                    starter.img1 = json.getString("img1");
                                    starter.img2 = json.getString("img2");
                                    starter.img3 = json.getString("img3");
                                    starter.img4 = json.getString("img4");
                                    starter.cafebazarLinkAnd = json.getString("cafebazarLinkAnd");
                                    starter.playstoreLinkAnd = json.getString("playstoreLinkAnd");
                                    starter.intentAnd = json.getString("intentAnd");
                                    starter.linkAnd = json.getString("linkAnd");
                                    starter.phonenoAnd = json.getString("phonenoAnd");
                                    starter.smsAnd = json.getString("smsAnd");
                                    starter.androidPkgName = json.getString("androidPkgName");
                                    starter.vidOrientation = json.getString("vidOrientation");
                                    String lvda = starter.campid + "#" + starter.logoAdd + "#" + starter.name + "#" + starter.description + "#" + starter.btnText +
                                            "#" + starter.btnKind + "#" + starter.tablighKindId + "#" + starter.vidAddress + "#" + starter.dateTimeUpd + "#" + starter.canSkip
                                            + "#" + starter.ghalebId + "#" + starter.img1 + "#" + starter.img2 + "#" + starter.img3 + "#" + starter.img4 + "#" + starter.cafebazarLinkAnd
                                            + "#" + starter.playstoreLinkAnd + "#" + starter.intentAnd + "#" + starter.linkAnd + "#" + starter.phonenoAnd + "#" + starter.smsAnd
                                            + "#" + starter.androidPkgName + "#" + starter.vidOrientation;
                                    // The campaign folder may be new for this campId, so it is
                                    // created before writing its record.
                                    File folderd = new File(starter.FolderPathCh + File.separator + starter.campid);
                                    if (!folderd.exists()) {
                                        folderd.mkdirs();
                                    }
                                    starter.writeFile(starter.FolderPathCh + File.separator + starter.campid, "lvd15.arp", lvda);
                                } catch (JSONException e) {

                                    IsStream = true;
                                    starter.campid = "-1";
                                }
                            } else if (IsStream) {
                                // Without a server name the saved records are the only source; on
                                // failure campid stays "-1" and the toast branch follows.
                                GetFromStorage();
                            }
                            // Any path that left a real campaign id in starter.campid launches
                            // MainWin; "-1" or empty means nothing was found.
                            if (starter.campid.compareTo("-1") != 0 && starter.campid.compareTo("") != 0) {
                                VidAdverHandler.IsShowCompelete = false;
                                VidAdverHandler.IsClicked = false;
                                VidAdverHandler.IsSkiped = false;
                                Intent i = new Intent(getApplicationContext(), MainWin.class);
                                if(starter.DevelopEnv == starter.DevelopEnvironments.B4a){
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                else{
                                    if(progress!=null)
                                        progress.dismiss();
                                }
                                starter.currentActivity.startActivity(i);
                                finish();
                            } else {
                                // Toasts and dialog changes must run on the UI thread, not on the
                                // Timer thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(progress!=null)
                                            progress.dismiss();
                                        // Shown when no campaign was obtained; the page then
                                        // finishes without opening MainWin.
                                        Toast.makeText(getBaseContext(), "\u0646\u06cc\u0627\u0632 \u0628\u0647 \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0627\u06cc\u0646\u062a\u0631\u0646\u062a", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            }
                        }
            }
        }, 3000, 2000);
    }

    /**
     * True only for a non-null, non-empty name other than "." or ".." with no '/', '\\', platform
     * separator or NUL, so FolderPathCh/<name> always names a direct child folder of FolderPathCh.
     */
    private static boolean isFolderName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Round-robin over campaign folders in FolderPathCh: starts at the folder after the saved
     * index, skips the last campaign shown, and loads the first folder whose lvd15.arp has at
     * least 23 '#'-separated fields into starter's fields. On success the chosen id and index are
     * saved for the next call and true is returned. Example: folders [A,B,C], lvo15.arp = "A",
     * lvoi15.arp = "0" tries index 1 (B) first.
     */
    public static boolean GetFromStorage()
    {
        // Id of the campaign loaded last time; "-1" when none was saved, so no folder is skipped.
        String LastCampID = starter.readFile( starter.FolderPathDt,"lvo15.arp");
        if (LastCampID.compareTo("") == 0)
            LastCampID = "-1";

        // An empty file means index 0; other contents must parse as an int or parseInt throws.
        String valuelvoi = starter.readFile(starter.FolderPathDt,"lvoi15.arp");
        int LastCampIDInd = 0;
        if (valuelvoi.compareTo("") == 0)
            LastCampIDInd = 0;
        else
            LastCampIDInd = Integer.parseInt(valuelvoi);

        File myDirectory = new File(starter.FolderPathCh);
        // Only subdirectories count, each named by a campaign id saved earlier.
        File[] directories = myDirectory.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        // the cache folder may not exist yet
        if (directories == null)
            return false;

        // Advancing before the loop makes the search start at the folder after the one used last,
        // wrapping to 0 at the end.
        LastCampIDInd++;
        if (LastCampIDInd >= directories.length)
            LastCampIDInd = 0;
        // With one folder or none this returns false, so a lone saved campaign is never replayed
        // from storage.
        if (directories.length > 1) {
            for (int i = 0; i < directories.length; i++) {
                // The folder matching the last shown id is skipped; any other folder checked
                // becomes the new comparison id even if its record turns out unusable.
                if (directories[LastCampIDInd].getName().compareTo(LastCampID) != 0) {
                    LastCampID = directories[LastCampIDInd].getName();
                    String lvd1 = starter.readFile( starter.FolderPathCh + File.separator + LastCampID, "lvd15.arp");
                    if (lvd1.compareTo("") != 0) {
                        String[] lvd = lvd1.split("#");
                        // split drops trailing empty strings, so a record whose last fields are
                        // empty yields fewer than 23 parts and is skipped.
                        if(lvd.length >22) { 
                            starter.campid = lvd[0];
                            starter.logoAdd = lvd[1];
                            starter.name = lvd[2];
                            starter.description = lvd[3];
                            starter.btnText = lvd[4];
                            starter.btnKind = lvd[5];
                            starter.tablighKindId = lvd[6];
                            starter.vidAddress = lvd[7];
                            starter.dateTimeUpd = lvd[8];
                            starter.canSkip = lvd[9];
                            starter.ghalebId = lvd[10];
                            starter.img1 = lvd[11];
                            starter.img2 = lvd[12];
                            starter.img3 = lvd[13];
                            starter.img4 = lvd[14];
                            starter.cafebazarLinkAnd = lvd[15];
                            starter.playstoreLinkAnd = lvd[16];
                            starter.intentAnd = lvd[17];
                            starter.linkAnd = lvd[18];
                            starter.phonenoAnd = lvd[19];
                            starter.smsAnd = lvd[20];
                            starter.androidPkgName = lvd[21];
                            starter.vidOrientation = lvd[22];


                            // Saving the id and index makes the next call start after this folder
                            // and skip this campaign.
                            starter.writeFile(starter.FolderPathDt, "lvo15.arp", starter.campid);
                            starter.writeFile(starter.FolderPathDt, "lvoi15.arp", String.valueOf(LastCampIDInd));
                            return true;
                        }
                    }
                }
                // Each iteration moves one folder forward with wraparound, so the loop checks at
                // most directories.length folders.
                LastCampIDInd++;
                if (LastCampIDInd >= directories.length)
                    LastCampIDInd = 0;
            }
        }
        return false;
    }
}
