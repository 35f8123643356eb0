/*
 * Collects pending usage data from several local queue files, posts it to a sync endpoint, and
 * puts the data back when the upload is not accepted. doInBackground reads and immediately clears
 * each queue file (vidadv15, vidadvi15, tmn15, notilog15). It keeps the values in fields so that
 * the failure branches, the catch block and onPostExecute can re-append them through
 * starter.addJsonArrayToJsonArray. dlingw15.arp holds a millisecond timestamp while a run is in
 * flight, and onPostExecute always clears it. stsync15.arp is set to "0" when a run ends with a
 * response, an exception or "-1".
 */
package arp.com.adok;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class SendDataToServer extends AsyncTask<String, Void, String> {

	Context AppContext = null;
	String ServerName = "";
	/**
	 * These fields carry the values taken from the queue files out of doInBackground, so
	 * onPostExecute can restore them. Each one stays "" when its file is never read.
	 */
	String vidAdv = "";
	String insPkgs = "";
	String notificationDelivery = "";
	String usageDuration = "";
	String installData = "";
	String notiLog = "";

	/**
	 * Only the context is taken here; ServerName is assigned inside doInBackground.
	 */
	public SendDataToServer(Context curContext) {
		AppContext = curContext;
	}

	@Override
	protected String doInBackground(String... arg0) {
		try {
			int SDK_INT = android.os.Build.VERSION.SDK_INT;
			if (SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
				android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				android.os.StrictMode.setThreadPolicy(policy);
			}

			starter.CreateFolders(AppContext);
			starter.readFile(starter.FolderPathDt,"lstserv15.arp");

			starter.CreateFolders(AppContext);

			starter.readFile(starter.FolderPathDt, "lstserv15.arp");
			ServerName = "www.sync-server.example";

			String appId=starter.readFile(starter.FolderPathMe, "apid15.arp");
			// Data is gathered only for an appId that is not "", "none" or "-1". Otherwise
			// starter.GetServerName is called, and the request is still sent with empty payload
			// fields.
			if(appId.compareTo("")!=0&&appId.compareTo("none")!=0&&appId.compareTo("-1")!=0)
			{
			boolean SendData = false;
			if (ServerName.compareTo("") != 0) {
				
				// Each queue file is read and then emptied at once. From here on, the value lives
				// only in its field until it is sent or restored.
				vidAdv = starter.readFile(starter.FolderPathDt, "vidadv15.arp");
				starter.writeFile(starter.FolderPathDt, "vidadv15.arp", "");

				if (vidAdv.compareTo("") != 0
						&& vidAdv.compareTo("none") != 0)
					SendData = true;

				String value = starter.readFile(starter.FolderPathDt, "vidadvi15.arp");
				starter.writeFile(starter.FolderPathDt, "vidadvi15.arp", "");
				
				if (value.compareTo("") != 0 && value.compareTo("none") != 0) {
					
					// vidadvi15 holds {"v": [...]}, whose entries have keys "0" to "3", with "3"
					// naming a package. Entries for installed packages go to insPkgs, and the rest
					// are written back for a later run. Without a "v" key, insPkgs stays "".
					JSONObject json = new JSONObject(value);
					if (json.has("v")) {
						JSONArray jes = json.getJSONArray("v");
						
						JSONArray baghi = new JSONArray();// store uninstalled app
						JSONArray send = new JSONArray();// send installed app
						
						for (int i = 0; i < jes.length(); i++) {
							JSONObject jj = jes.getJSONObject(i);
							if (starter.isAppInstalled(AppContext, jj.get("3").toString())) {// installed
								JSONObject jn = new JSONObject();

								jn.put("0", jj.get("0"));
								jn.put("1", jj.get("1"));
								jn.put("2", jj.get("2"));
								jn.put("3", jj.get("3"));

								send.put(jn);
							} 
							else {// write to local for send later

								JSONObject jn = new JSONObject();
								jn.put("0", jj.get("0"));
								jn.put("1", jj.get("1"));
								jn.put("2", jj.get("2"));
								jn.put("3", jj.get("3"));

								baghi.put(jn);// put to send after
							}

						}
						// If every listed package is installed, nothing is written, and the file
						// stays empty from the clear above.
						if (baghi.length() > 0) {
							JSONObject jres = new JSONObject();
							jres.put("v", baghi);
							starter.writeFile(starter.FolderPathDt, "vidadvi15.arp",
									jres.toString());
						}
						if (send.length() > 0) {
							insPkgs = send.toString();

						} 
						else
							insPkgs = "";
					}

				}
				//set to send to server
				if (insPkgs.compareTo("") != 0 && insPkgs.compareTo("none") != 0)
					SendData = true;

				// Usage data lives in a per-package subfolder of FolderPathDt.
				usageDuration = starter.readFile(starter.FolderPathDt+File.separator
								+AppContext.getPackageName(), "tmn15.arp");
				starter.writeFile(starter.FolderPathDt+File.separator
						+AppContext.getPackageName(), "tmn15.arp", "");

				if (usageDuration.compareTo("") != 0
						&&usageDuration.compareTo("none") != 0)
					SendData = true;

				value = starter.readFile(starter.FolderPathDt+File.separator
						+AppContext.getPackageName(), "ins15.arp");

				// ins15.arp is never cleared. It is written once, when empty or "none", as
				// "yyyyMMdd#HHmm" in 24-hour US-locale form, and is reused as installData
				// afterwards.
				if (value.compareTo("") == 0 || value.compareTo("none") == 0) {
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd",
							Locale.US);
					String date = df.format(c.getTime());

					df = new SimpleDateFormat("HHmm", Locale.US);
					String time = df.format(c.getTime());
					value = date + "#" + time;
					
					starter.writeFile(starter.FolderPathDt+File.separator
				     +AppContext.getPackageName(), "ins15.arp", value);
				}
				installData = value;
				notiLog = starter.readFile(starter.FolderPathMe,"notilog15.arp");
				starter.writeFile(starter.FolderPathMe, "notilog15.arp", "");// clear after reading

				if (notiLog.compareTo("") != 0 && notiLog.compareTo("none") != 0)
					SendData = true;

				// With nothing pending, a non-empty flFirstT15.arp ends the run with "-1".
				// Otherwise the request is sent anyway, with a synthesized usage record when
				// usageDuration is empty.
				if (!SendData) {

					String s = starter.readFile(starter.FolderPathMe, "flFirstT15.arp");
					if (s.compareTo("") != 0 && s.compareTo("none") != 0)
						return "-1";
					else
						SendData = true;

					    if (usageDuration.compareTo("") == 0||usageDuration.compareTo("none") == 0) 
					    {
						// Date
						Calendar c = Calendar.getInstance();
						SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd",Locale.US);
						String curDate = df.format(c.getTime());

						df = new SimpleDateFormat("HHmm", Locale.US);
						String curTime = df.format(c.getTime());

						// The date and time come from ldtrop15.arp and ltmrop15.arp, falling back
						// to the current moment when those files are empty.
						String Date=starter.readFile(starter.FolderPathMe,"ldtrop15.arp");
						if(Date.compareTo("")==0)
						   Date=curDate;
						String Time=starter.readFile(starter.FolderPathMe,"ltmrop15.arp");
						if(Time.compareTo("")==0)
						   Time=curTime;

						// If the package lookup fails, the version stays "0" and the code stays 0.
						String appVersion = "0";
						int appVersionCode = 0;
						try {
							PackageInfo pInfo = AppContext
									.getPackageManager().getPackageInfo(
											AppContext.getPackageName(), 0);
							appVersion = pInfo.versionName;
							appVersionCode = pInfo.versionCode;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						
						String ri = "-1";
						JSONArray jes = new JSONArray();
						// The record uses keys "0" to "6": "0" is "0", "1" and "2" are the date
						// and time, "3" is starter.adokVersion, "4" and "5" are the app version,
						// and "6" is "-1". It is sent as {"v": [record]}.
						JSONObject j = new JSONObject();
						j.put("0", String.valueOf(0));
						j.put("1", Date);
						j.put("2", Time);
						j.put("3", starter.adokVersion);
						j.put("4", appVersion);
						j.put("5", String.valueOf(appVersionCode));
						j.put("6", ri);

						jes.put(j);
						JSONObject jres = new JSONObject();
						jres.put("v", jes);
						usageDuration = jres.toString();

					}
				}

			} 
			}
			else
			   starter.GetServerName(AppContext);

			// Marks the run as in progress; onPostExecute clears this mark on every path.
			starter.writeFile(starter.FolderPathCh, "dlingw15.arp",String.valueOf(System.currentTimeMillis()));

			URL url = new URL("http://" + ServerName
					+ "/GamesData/ADok/v1.6/SyncWeb.php");

			JSONObject postDataParams = new JSONObject();
			String playerId = starter.readFile(starter.FolderPathDt,"pid15.arp");
			starter.readFile(starter.FolderPathDt, AppContext.getPackageName()+".arp");
			
			postDataParams.put("vidAdv", vidAdv);
			postDataParams.put("insPkgs", insPkgs);
			postDataParams.put("usageDuration", usageDuration);
			postDataParams.put("installData", installData);
			postDataParams.put("notiLog", notiLog);
			postDataParams.put("playerId", playerId);
			
			starter.MyTag = starter.readFile(starter.FolderPathMe,"mtg15.arp");
			postDataParams.put("mytag", starter.MyTag);
			String imei = starter.GetDeviceId(AppContext);
			postDataParams.put("imei", imei);
			postDataParams.put("devEnv", "1");
			appId = starter.readFile(starter.FolderPathMe, "apid15.arp");
			postDataParams.put("appId", appId);
			String DeviceSoftwareVersion = android.os.Build.VERSION.RELEASE;
			postDataParams.put("DeviceSoftwareVersion",DeviceSoftwareVersion);
			// This is the same MD5 check value as in the crash report: "dtSend" + playerId + "**".
			postDataParams.put("md", starter.md5("dtSend" + playerId + "**"));

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15000/* milliseconds */);

			conn.setConnectTimeout(15000/* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));
			writer.write(getPostDataString(postDataParams));

			writer.flush();
			writer.close();
			os.close();

			int responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				StringBuffer sb = new StringBuffer("");
				String line = "";

				// only the first line of the response is used
				if ((line = in.readLine()) != null) {

					sb.append(line);
				}

				in.close();

				// Any first line other than "1" re-appends all four values to their queue files.
				// "1" marks flFirstT15.arp, so later runs with nothing pending return "-1" instead
				// of sending.
				if (sb.toString().trim().compareTo("1") != 0)
				{
					starter.addJsonArrayToJsonArray(starter.FolderPathDt,"vidadv15.arp", vidAdv);
					starter.addJsonArrayToJsonArray(starter.FolderPathDt,"vidadvi15.arp", insPkgs);
					starter.addJsonArrayToJsonArray(starter.FolderPathDt+File.separator+AppContext.getPackageName(),"tmn15.arp", usageDuration);
					starter.addJsonArrayToJsonArray(starter.FolderPathMe,"notilog15.arp", notiLog);
				}
				else
					starter.writeFile(starter.FolderPathMe, "flFirstT15.arp", "1");
				
			    starter.writeFile(starter.FolderPathDt, "stsync15.arp", "0");
				
				return sb.toString();

			} else {
				// A status other than 200 restores all four queues and returns "false : " followed
				// by the status code.
				starter.addJsonArrayToJsonArray(starter.FolderPathDt,
						"vidadv15.arp", vidAdv);
				starter.addJsonArrayToJsonArray(starter.FolderPathDt,
						"vidadvi15.arp", insPkgs);
				starter.addJsonArrayToJsonArray(starter.FolderPathDt+File.separator
						+AppContext.getPackageName(), "tmn15.arp", usageDuration);
				starter.addJsonArrayToJsonArray(starter.FolderPathMe,
						"notilog15.arp", notiLog);

				starter.writeFile(starter.FolderPathDt, "stsync15.arp","0");

				return "false : " + responseCode;
			}
		} catch (Exception e) {

			// The catch restores whatever the fields held when the exception was thrown, including
			// values not yet read, which are still "".
			starter.addJsonArrayToJsonArray(starter.FolderPathDt,
					"vidadv15.arp", vidAdv);
			starter.addJsonArrayToJsonArray(starter.FolderPathDt,
					"vidadvi15.arp", insPkgs);
			starter.addJsonArrayToJsonArray(starter.FolderPathDt+File.separator+AppContext.getPackageName(),"tmn15.arp", usageDuration);
			starter.addJsonArrayToJsonArray(starter.FolderPathMe,
					"notilog15.arp", notiLog);

			starter.writeFile(starter.FolderPathDt, "stsync15.arp",
					"0");

			return "Exception: " + e.getMessage();
		}
	}

	@Override
	protected void onPostExecute(String result) {

		// Runs on the main thread. The "-1" result from the nothing-pending branch restores the
		// four fields and resets stsync15.arp.
		if (result.compareTo("-1") == 0) {

			starter.addJsonArrayToJsonArray(starter.FolderPathDt,
					"vidadv15.arp", vidAdv);
			starter.addJsonArrayToJsonArray(starter.FolderPathDt,
					"vidadvi15.arp", insPkgs);
			starter.addJsonArrayToJsonArray(starter.FolderPathDt+File.separator
					+AppContext.getPackageName(), "tmn15.arp", usageDuration);
			starter.addJsonArrayToJsonArray(starter.FolderPathMe,
					"notilog15.arp", notiLog);

			starter.writeFile(starter.FolderPathDt, "stsync15.arp","0");

		}
		starter.writeFile(starter.FolderPathCh, "dlingw15.arp","");
	}

	/**
	 * Builds the same form encoding as in SendCrashReport: URL-encoded key=value pairs joined by
	 * "&", with each value taken from toString.
	 */
	public String getPostDataString(JSONObject params) throws Exception {

		StringBuilder result = new StringBuilder();

		boolean first = true;
		Iterator<String> itr = params.keys();
		while (itr.hasNext()) {
			String key = itr.next();

			Object value = params.get(key);

			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(value.toString(), "UTF-8"));
		}
		return result.toString();
	}

}
