/*
 * Gathers stored crash logs on a background thread and posts them, with device details, to a
 * server. It deletes the per-crash files once the server answers "1". doInBackground reads an
 * index array from Log15.arp and joins each entry with the occurrence list in its own "<id>.arp"
 * file, skipping entries whose occurrence file is empty. The merged list goes under "err" with
 * app, player and device fields, is form-encoded by getPostDataString and is sent by POST. Every
 * outcome is returned as a string, which onPostExecute only logs when starter.IsDebug is set.
 */
package arp.com.adok;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendCrashReport extends AsyncTask<String, Void, String> {
    
   
  Context AppContext=null;
  String ServerName="";
 /**
  * Server is used as the host part of the request URL; the context supplies the package name,
  * storage paths, the device id and the telephony service.
  */
 public SendCrashReport(String Server,Context curContext)
  {
      AppContext = curContext;
      ServerName=Server;
  }
 
        @Override
        protected String doInBackground(String... arg0) {

            try{
            int SDK_INT = android.os.Build.VERSION.SDK_INT; 
            // Sets a permit-all StrictMode policy for this thread on SDK levels above FROYO, so
            // the disk and network calls below are not flagged by a stricter policy.
            if (SDK_INT > Build.VERSION_CODES.FROYO) 
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
                StrictMode.setThreadPolicy(policy);
            } 
            boolean isInternet=starter.isInternetAvailable(AppContext);
            // Returns "-1" before touching any file when there is no connection, so the pending
            // logs stay for a later run.
            if(!isInternet)
            {
            	return "-1";
            }
            String RootPath="";
            // The root is external storage when starter.CheckFileAccessPermission returns true,
            // and the app's internal files directory otherwise.
            if(starter.CheckFileAccessPermission(AppContext))
      	  	  {
				  
  			    RootPath  = Environment.getExternalStorageDirectory().getPath();
  			  }
  			  else
  			  {
  				  
  				RootPath= AppContext.getFilesDir().getPath();
  			  }
            
            
            // For example, a root of /sdcard and a package of com.x give /sdcard/ADoK/log/com.x.
            String FolderPathLog=RootPath+File.separator+"ADoK"+File.separator+"log"+File.separator+AppContext.getPackageName();
            
            File FolderLog= new File(FolderPathLog);
            // A missing folder is created and the run ends with "-1", since a new folder holds no
            // logs yet.
            if( !FolderLog.exists()){
            	FolderLog.mkdirs();
            	return "-1";
            }
            JSONArray jes =starter.readJson(FolderPathLog, "Log15.arp");
            if(jes.length()<=0)
                return  "-1";
            JSONArray jnLast=new JSONArray();  
        	
            for (int i=0;i<jes.length();i++) 
            {
            	JSONArray jesRes = new JSONArray(); 
            	JSONObject jesResErr=new JSONObject();
            	JSONObject jn=jes.getJSONObject(i);
            	// Index entries are objects keyed "0" to "5". "0" must parse as a long, otherwise
            	// parseLong throws and the catch returns "Exception: ...".
            	Long lid=Long.parseLong(jn.get("0").toString().trim());
            	String ver= jn.get("1").toString().trim();
            	String appVer= jn.get("2").toString().trim();
            	String appVersionCode= jn.get("3").toString().trim();
                String Message= jn.get("4").toString().trim();
                String StackTrace= jn.get("5").toString().trim();
                
                // The occurrence file is named after the id, so id 42 reads "42.arp". Its keys "1"
                // and "2" are copied as "0" and "1" into jesRes. When it has no entries, this
                // crash is left out of jnLast entirely.
                JSONArray jesDt =starter.readJson(FolderPathLog, lid+".arp");
              	if(jesDt.length()>0)
        	    {
                	 for (int j=0;j<jesDt.length();j++) 
                	 {
            	    	 JSONObject jnscr=jesDt.getJSONObject(j);
	                	 String date= jnscr.get("1").toString().trim();
	                	 String time= jnscr.get("2").toString().trim();
	                	 JSONObject jns=new JSONObject();  
	                     jns.put("0", date);
	                     jns.put("1", time);
	                     jesRes.put(jns);
                	 }
                	 // Each output entry keeps keys "0" to "5" from the index and adds "6" = {"s":
                	 // [occurrences]}.
                	 JSONObject jnare=new JSONObject();  
		             jnare.put("s", jesRes);
		             jesResErr.put("0", lid);
		             jesResErr.put("1", ver);
		             jesResErr.put("2", appVer);
		             jesResErr.put("3", appVersionCode);
		             jesResErr.put("4", Message);
		             jesResErr.put("5", StackTrace);
		             jesResErr.put("6", jnare);
		             jnLast.put(jesResErr);
	    	    }
            }
        	// "-1" also covers the case where no index entry had any occurrences.
        	if(jnLast.length()<=0)
        	   return  "-1";
            
        	JSONObject postDataParams = new JSONObject();  
          			
			String playerId=starter.readFile(starter.FolderPathDt, "pid15.arp");  
			
			starter.MyTag=starter.readFile(starter.FolderPathMe, "mtg15.arp");  
			String imei=starter.GetDeviceId(AppContext);
		    	
			starter.appId=starter.readFile(starter.FolderPathMe, "apid15.arp");
			String brand=Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
			String model=Build.MODEL.toLowerCase(Locale.ENGLISH);
			
			TelephonyManager telephonyManager = ((TelephonyManager)AppContext.getSystemService(Context.TELEPHONY_SERVICE));
			String NetworkOperatorName=telephonyManager.getNetworkOperatorName();
			String SimOperatorName=telephonyManager.getSimOperatorName();
			String DeviceSoftwareVersion=Build.VERSION.RELEASE;
			String codeName=Build.VERSION.CODENAME;
			String sdkver=String.valueOf(Build.VERSION.SDK_INT);
                  
            // The crash list is wrapped as {"v": [...]}. getPostDataString sends this nested
            // object as its JSON text.
            JSONObject jresDt=new JSONObject();  
            jresDt.put("v", jnLast);
            if(starter.IsDebug)
                Log.i("adokPlugLog", "jesRes: "+ jnLast.toString());
            
            postDataParams.put("appId", starter.appId);
            postDataParams.put("playerId", playerId);
            postDataParams.put("brand", brand);
            postDataParams.put("model", model);
            postDataParams.put("NetworkOperatorName", NetworkOperatorName);
            postDataParams.put("SimOperatorName", SimOperatorName);
            postDataParams.put("DeviceSoftwareVersion", DeviceSoftwareVersion);
            postDataParams.put("sdkver", sdkver);
            postDataParams.put("codeName", codeName);
            postDataParams.put("err", jresDt);
            // The check value is the MD5 of "dtSend" + playerId + "**"; for example, playerId "7"
            // hashes "dtSend7**".
            postDataParams.put("md", starter.md5("dtSend"+playerId+"**"));
             
            if(starter.IsDebug)
                Log.i("adokPlugLog", "doInBackground: " +"jresDt: "+jresDt.toString());
            
        	URL url = new URL("http://"+ServerName+"/GamesData/ADok/v1.6/CrashReport.php");
        	
        	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The read and connect timeouts of 15 s each surface as exceptions, which end in the
			// catch below.
			conn.setReadTimeout(15000/* milliseconds */);
			
			conn.setConnectTimeout(15000/* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			OutputStream os = conn.getOutputStream();
	        BufferedWriter writer = new BufferedWriter(
	                new OutputStreamWriter(os, "UTF-8"));
	        writer.write(getPostDataString(postDataParams));

	        writer.flush();
	        writer.close();
	        os.close();
	        
	        // The body is fully written and its streams closed before the response code is read.
	        int responseCode=conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {

				BufferedReader in = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				
				StringBuffer sb = new StringBuffer("");
				String line = "";

				// only the first line of the response is used
				if ((line = in.readLine()) != null) {

					sb.append(line);

				}

				in.close();
			    if(starter.IsDebug)
			                Log.i("adokPlugLog", "Send Crash Report Result "+ sb.toString().trim());
			    // Only a trimmed first line equal to "1" counts as accepted. Every id in the
			    // original index, including those that had no occurrences, then has its occurrence
			    // file overwritten with an empty string.
			    if(sb.toString().trim().compareTo("1")==0)
			       for (int i=0;i<jes.length();i++) 
	            	{
	            		JSONObject jn=jes.getJSONObject(i);
	            		Long lid=Long.parseLong(jn.get("0").toString().trim());
	            		starter.writeFile(FolderPathLog, lid+".arp", "");// delete logs
	            	}
			    // Any other first line is returned as is, and the log files stay untouched.
			    return sb.toString();

			}
			else {
				// A status other than 200 leaves every file as it was.
				return "notOk";
			}
        			
            }
            catch (Exception e){
            	// Any failure, such as a JSON parse, I/O or timeout error, becomes "Exception: "
            	// plus the message.
            	if(starter.IsDebug)
                    Log.i("adokPlugLog", "doInBackground: " +e.getMessage());
                  return "Exception: " + e.getMessage();
            }
        }


        @Override
        protected void onPostExecute(String result) {
        	if(starter.IsDebug)
                Log.i("adokPlugLog", "onPostExecute Crash: "+ result);
        
        }
        /**
         * Joins URL-encoded key=value pairs with "&" in the key order of params. Values are passed
         * through toString, so {"a":"x y"} gives "a=x+y".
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
