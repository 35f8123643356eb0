/*
 * Drives the sign-in and sign-up screen. One activity builds every view in code, stacks
 * full-screen panels on a black root, and switches between them by toggling visibility; only
 * visible panels draw and take touches. Three flows (login by phone, registration, and the
 * rl_Register_Phone update flow) send the entered details to a server page. Each keeps the
 * returned player fields in the shared starter statics and the returned code in CodeTaied, then
 * asks the user to type that code back. A matching code writes encrypted files under
 * RootPath/ADoK/dt and closes the activity; GetShareCode runs after each successful server step.
 */
package arp.com.adok;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Locale;

import com.scottyab.aescrypt.AESCrypt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose whole state is the visibility of its panels, the strings in CodeTaied and
 * lastTime, and the starter statics. Each onCreate starts again from the main menu, or from the
 * login code panel when starter.JustCodeTaied is set, with CodeTaied empty and lastTime zero.
 */
public class LoginActivity extends Activity {
	/**
	 * Panels stacked at full screen. rl_login, rl_Register and rl_Register_Phone are direct
	 * children of the root, and each holds a phone-entry child and a code-entry child. A child
	 * shows only when its parent is also VISIBLE, so every switch below sets the parent and the
	 * child together.
	 */
	RelativeLayout rl_main, rl_login, rl_phoneNo, rl_codeTaied, rl_Register,
			rl_phoneNo_reg, rl_codeTaied_reg, rl_Register_Phone,
			rl_phoneNo_Phone, rl_codeTaied_Phone;
	/**
	 * btnback is added to the root rather than to a panel, so it stays usable whichever panel is
	 * shown. Every other button belongs to exactly one panel.
	 */
	Button btnGoToLogin, btnGoToRegister, btnCancel, btnSendPhoneNo,
			btnCodeTaied, btnReqCodeTaied, btnSendPhoneNo_reg,
			btnCodeTaied_reg, btnReqCodeTaied_reg, btnSendPhoneNo_Phone,
			btnCodeTaied_Phone, btnReqCodeTaied_Phone,btnback;
	/**
	 * Entry fields. The _reg fields feed AddUser.php, the _Phone fields feed updateUser.php, and
	 * txtPhoneNo feeds LoginUser.php.
	 */
	EditText txtPhoneNo, txtCodeTaied, txtName_reg, txtPhoneNo_reg,
			txtCodeTaied_reg, txtEmail_reg, txtName_Phone, txtPhoneNo_Phone,
			txtCodeTaied_Phone, txtEmail_Phone;
    /**
     * Last code taken from a server reply's cTaied field; each confirm button compares its trimmed
     * entry against it. It is empty after every onCreate and is left unchanged when a reply fails
     * to parse, so an earlier code survives a later failed request.
     */
    String  CodeTaied = "";
	ImageView adokLogoimg;
	Bitmap adokLogoimgbit;
	/**
	 * Time in ms of the last code request, shared by all three request buttons. A press on any one
	 * of them therefore blocks the other two for a minute as well. Starting at 0 lets the first
	 * press through.
	 */
	long lastTime = 0;
	/**
	 * Base folder for the dt files that the confirm and send handlers write. It is chosen first
	 * thing in onCreate, before any file work.
	 */
	String RootPath = "";
	/**
	 * Pixel grid used by addOnRow. rowTop is the first row's top margin and rowHeight is the step
	 * between rows; both are set in onCreate once the logo is sized.
	 */
	int rowTop, rowHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Uses external storage when starter reports file access, otherwise the app-private files
		// directory. The handlers below append ADoK/dt to this path.
		if (starter.CheckFileAccessPermission(getApplicationContext()) == true)
			RootPath = Environment.getExternalStorageDirectory().getPath();
		else
			RootPath = getApplicationContext().getFilesDir().getPath();
		super.onCreate(savedInstanceState);
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
		// Above FROYO, permitAll lifts the main-thread checks, including the one on network
		// access. The click handlers below call getResponseText directly on the UI thread and
		// depend on this policy.
		if (SDK_INT > Build.VERSION_CODES.FROYO) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Converts the screen size to dp by dividing by density. For example, a 720 px wide screen
		// at density 2.0 gives screenWidth 360.
		DisplayMetrics dm = getApplicationContext().getResources()
				.getDisplayMetrics();
		float screenHeight = dm.heightPixels / dm.density;// ارتفاع صفحه نمايش
		float screenWidth = dm.widthPixels / dm.density;// پهناي صفحه نمايش
		starter.CreateFolders(getApplicationContext());
		RelativeLayout pnl = new RelativeLayout(this);
		pnl.setVisibility(View.VISIBLE);
		// Root container: black and full-screen. Every panel, the logo and the back button are
		// added to it.
		RelativeLayout.LayoutParams layout_pnl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		pnl.setLayoutParams(layout_pnl);
		pnl.setBackgroundColor(Color.BLACK);

		adokLogoimg = new ImageView(this);
		// The logo is 60% of screenWidth wide, and its height is that width divided by 3.1411.
		// These values go straight into LayoutParams, which takes pixels. With screenWidth 360: w
		// = 216, h ≈ 68.77, so the params become 216 × 68.
		Double h=(0.6*screenWidth)/3.1411;
		Double w=(0.6*screenWidth);
		RelativeLayout.LayoutParams layout_logo = new RelativeLayout.LayoutParams(
				w.intValue(), h.intValue());
		// The top margin is a quarter of what is left of the width after the logo height: (360 −
		// 68.77) / 4 ≈ 72.8, truncated to 72. The left margin of 0.2 × 360 = 72 leaves 20% on each
		// side of the 60% wide logo.
		Double t = (screenWidth - h) / 4;
		layout_logo.topMargin = t.intValue();
		t = 0.2 * screenWidth;
		layout_logo.leftMargin = t.intValue();
		adokLogoimg.setLayoutParams(layout_logo);
		pnl.addView(adokLogoimg);
		// Reads the image cached as fls/close_btn under starter.FolderPath. If the file is
		// missing, or reading it throws IOException, it is fetched through starter.DownloadImage
		// with the same folder and file name.
		File adokLogo = new File(starter.FolderPath + File.separator + "fls",
				"close_btn");
		if (adokLogo.exists()) {
			try {
				FileInputStream streamIn = new FileInputStream(adokLogo);
				adokLogoimgbit = BitmapFactory.decodeStream(streamIn);
				streamIn.close();
			} catch (IOException e) {
				adokLogoimgbit = (starter.DownloadImage(getApplicationContext(),
						"http://gamesdata.example/GamesData/ADok/Files/close_btn.png",
						starter.FolderPath + File.separator + "fls", "close_btn"));
			}
		} else {
			adokLogoimgbit = (starter.DownloadImage(getApplicationContext(),
					"http://gamesdata.example/GamesData/ADok/Files/close_btn.png",
					starter.FolderPath + File.separator + "fls", "close_btn"));
		}
		// Leaves the view empty when neither the cached file nor the download produced a bitmap.
		if (adokLogoimgbit != null)
			adokLogoimg.setImageBitmap(adokLogoimgbit);
		// Rows are 60 dp converted to pixels. At density 2 with the logo above: rowHeight = 120
		// and rowTop = 72 + 68 + 60 = 200. Row 0 therefore starts at 200 px, row 3 at 560, and the
		// back button's row 5 at 800.
		rowHeight = (int) (60 * dm.density);
		rowTop = layout_logo.topMargin + layout_logo.height + rowHeight / 2;
		// Every panel is added MATCH_PARENT to the same root, so they all overlap. Later additions
		// sit on top, and the visibility calls below decide which panels are shown.
		rl_main = new RelativeLayout(this);
		pnl.addView(rl_main, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rl_login = new RelativeLayout(this);
		pnl.addView(rl_login, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rl_phoneNo = new RelativeLayout(this);
		rl_login.addView(rl_phoneNo, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rl_codeTaied = new RelativeLayout(this);
		rl_login.addView(rl_codeTaied, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rl_Register = new RelativeLayout(this);
		pnl.addView(rl_Register, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rl_phoneNo_reg = new RelativeLayout(this);
		rl_Register.addView(rl_phoneNo_reg, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rl_codeTaied_reg = new RelativeLayout(this);
		rl_Register.addView(rl_codeTaied_reg, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rl_Register_Phone = new RelativeLayout(this);
		pnl.addView(rl_Register_Phone, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rl_phoneNo_Phone = new RelativeLayout(this);
		rl_Register_Phone.addView(rl_phoneNo_Phone, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rl_codeTaied_Phone = new RelativeLayout(this);
		rl_Register_Phone.addView(rl_codeTaied_Phone, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// Main menu: btnGoToLogin, btnGoToRegister and btnCancel on rows 0, 1 and 2.
		btnGoToLogin = new Button(this);
		addOnRow(rl_main, btnGoToLogin, "ورود", 0);
		btnGoToRegister = new Button(this);
		addOnRow(rl_main, btnGoToRegister, "ثبت نام", 1);
		btnCancel = new Button(this);
		addOnRow(rl_main, btnCancel, "انصراف", 2);

		// Login flow: phone field and send button on rl_phoneNo; code field, confirm and
		// re-request on rl_codeTaied. Both panels reuse rows from 0 because only one is visible at
		// a time.
		txtPhoneNo = new EditText(this);
		addOnRow(rl_phoneNo, txtPhoneNo, "شماره تماس", 0);
		btnSendPhoneNo = new Button(this);
		addOnRow(rl_phoneNo, btnSendPhoneNo, "ارسال", 1);
		txtCodeTaied = new EditText(this);
		addOnRow(rl_codeTaied, txtCodeTaied, "کد تایید", 0);
		btnCodeTaied = new Button(this);
		addOnRow(rl_codeTaied, btnCodeTaied, "تایید", 1);
		btnReqCodeTaied = new Button(this);
		addOnRow(rl_codeTaied, btnReqCodeTaied, "درخواست کد", 2);

		// Registration form: name, phone and email on rows 0–2 and the send button on row 3. Its
		// code panel mirrors the login one.
		txtName_reg = new EditText(this);
		addOnRow(rl_phoneNo_reg, txtName_reg, "نام", 0);
		txtPhoneNo_reg = new EditText(this);
		addOnRow(rl_phoneNo_reg, txtPhoneNo_reg, "شماره تماس", 1);
		txtEmail_reg = new EditText(this);
		addOnRow(rl_phoneNo_reg, txtEmail_reg, "ایمیل", 2);
		btnSendPhoneNo_reg = new Button(this);
		addOnRow(rl_phoneNo_reg, btnSendPhoneNo_reg, "ارسال", 3);
		txtCodeTaied_reg = new EditText(this);
		addOnRow(rl_codeTaied_reg, txtCodeTaied_reg, "کد تایید", 0);
		btnCodeTaied_reg = new Button(this);
		addOnRow(rl_codeTaied_reg, btnCodeTaied_reg, "تایید", 1);
		btnReqCodeTaied_reg = new Button(this);
		addOnRow(rl_codeTaied_reg, btnReqCodeTaied_reg, "درخواست کد", 2);

		// Same layout for the rl_Register_Phone flow, whose send button calls updateUser.php.
		txtName_Phone = new EditText(this);
		addOnRow(rl_phoneNo_Phone, txtName_Phone, "نام", 0);
		txtPhoneNo_Phone = new EditText(this);
		addOnRow(rl_phoneNo_Phone, txtPhoneNo_Phone, "شماره تماس", 1);
		txtEmail_Phone = new EditText(this);
		addOnRow(rl_phoneNo_Phone, txtEmail_Phone, "ایمیل", 2);
		btnSendPhoneNo_Phone = new Button(this);
		addOnRow(rl_phoneNo_Phone, btnSendPhoneNo_Phone, "ارسال", 3);
		txtCodeTaied_Phone = new EditText(this);
		addOnRow(rl_codeTaied_Phone, txtCodeTaied_Phone, "کد تایید", 0);
		btnCodeTaied_Phone = new Button(this);
		addOnRow(rl_codeTaied_Phone, btnCodeTaied_Phone, "تایید", 1);
		btnReqCodeTaied_Phone = new Button(this);
		addOnRow(rl_codeTaied_Phone, btnReqCodeTaied_Phone, "درخواست کد", 2);

		// Added last and placed on row 5, below the highest panel row (3). It therefore sits above
		// every panel and never overlaps a row they use.
		btnback = new Button(this);
		addOnRow(pnl, btnback, "بازگشت", 5);
		setContentView(pnl);
		// The dialog is shown here and dismissed at the end of this same onCreate call, after all
		// listeners are attached.
		ProgressDialog dialog = new ProgressDialog(LoginActivity.this);
		dialog.setMessage("در حال بارگذاری...");
		dialog.show();

		// Start state: only rl_main is shown and the back button is hidden.
		rl_main.setVisibility(View.VISIBLE);
		rl_login.setVisibility(View.INVISIBLE);
		rl_phoneNo.setVisibility(View.INVISIBLE);
		rl_codeTaied.setVisibility(View.INVISIBLE);
		rl_Register.setVisibility(View.INVISIBLE);
		rl_phoneNo_reg.setVisibility(View.INVISIBLE);
		rl_codeTaied_reg.setVisibility(View.INVISIBLE);
		rl_Register_Phone.setVisibility(View.INVISIBLE);
		rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
		rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
		btnGoToLogin.setVisibility(View.VISIBLE);
		btnGoToRegister.setVisibility(View.VISIBLE);

		// btnCancel registers a placeholder player and closes the screen; it is offered only when
		// starter.CanSkipReg is true.
		if (starter.CanSkipReg == true)
			btnCancel.setVisibility(View.VISIBLE);
		else
			btnCancel.setVisibility(View.INVISIBLE);
		btnback.setVisibility(View.INVISIBLE);
		// When starter.JustCodeTaied is true, the screen opens straight on the login code panel
		// with the back button, skipping the phone step. CodeTaied starts empty here;
		// btnReqCodeTaied fills it from the server.
		if (starter.JustCodeTaied == true) {
			rl_main.setVisibility(View.INVISIBLE);
			rl_login.setVisibility(View.VISIBLE);
			rl_phoneNo.setVisibility(View.INVISIBLE);
			rl_codeTaied.setVisibility(View.VISIBLE);
			rl_Register.setVisibility(View.INVISIBLE);
			rl_phoneNo_reg.setVisibility(View.INVISIBLE);
			rl_codeTaied_reg.setVisibility(View.INVISIBLE);
			rl_Register_Phone.setVisibility(View.INVISIBLE);
			rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
			rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
			btnback.setVisibility(View.VISIBLE);
		}
		// Requests a fresh code for the player already held in the starter fields.
		btnReqCodeTaied.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// at most one code request per minute
				if (System.currentTimeMillis() - lastTime > 1 * 60 * 1000) {

					// The timestamp is taken before the request, so a failed or unparsable reply
					// still uses up the minute. Example: presses at 0 s and 45 s send only one
					// request; a press at 61 s sends another.
					lastTime = System.currentTimeMillis();

					// Calls starter.GetServerName when either the server name or appId is empty.
					if (starter.ServerName.equals("")
							|| starter.appId.equals(""))
						starter.GetServerName(getApplicationContext());
					// The check value h is starter.md5 of playerId followed by playerName. The
					// query values are appended as they stand, without Uri.encode.
					String h = starter.md5(starter.playerId +starter.playerName );
					String webAdd =
							"http://"
									+ starter.ServerName +
									"/GamesData/ADok/reqCode.php?pname="
									+ starter.playerName +
									"&pid=" + starter.playerId + "&phone="
									+ starter.playerPhoneNo + "&email="
									+  starter.playerEmail
									+ "&h=" + h;

					// On a JSONException, including a reply without cTaied, CodeTaied keeps its
					// previous value and only a stack trace is printed.
					String res = getResponseText(webAdd);
					JSONObject json = null;
					try {
						json = new JSONObject(res);
						CodeTaied = json.getString("cTaied");
					} catch (JSONException e) {
						e.printStackTrace();
					 }

				}
			}
		});
		// Same code request for the rl_Register_Phone flow.
		btnReqCodeTaied_Phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - lastTime > 1 * 60 * 1000) {

					lastTime = System.currentTimeMillis();

					// Overwrites starter.ServerName with a fixed host before the request. Because
					// the field is shared, every later request built from starter.ServerName uses
					// that host too.
					starter.ServerName =  "www.players.example";
					String h = starter.md5(starter.playerId + starter.playerName );
					String webAdd =
							"http://"
									+ starter.ServerName +
									"/GamesData/ADok/reqCode.php?pname="
									+ starter.playerName +
									"&pid=" + starter.playerId + "&phone="
									+ starter.playerPhoneNo + "&email="
									+  starter.playerEmail
									+ "&h=" + h;

					String res = getResponseText(webAdd);
					JSONObject json = null;
					try {
						json = new JSONObject(res);
						CodeTaied = json.getString("cTaied");
					} catch (JSONException e) {
						e.printStackTrace();
					 }

				}
			}
		});
		// Same code request for the registration flow; here the server name comes from
		// getServer.php when none is known yet.
		btnReqCodeTaied_reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - lastTime > 1 * 60 * 1000) {

					lastTime = System.currentTimeMillis();

					// If the getServer reply cannot be parsed, the exception is dropped and
					// ServerName stays empty.
					if (starter.ServerName.equals(""))
						try {
							String s = getResponseText("http://www.gamesdata.example/GamesData/ADok/getServer.php");
							JSONObject json = new JSONObject(s);
							starter.ServerName = json.getString("Server");
						} catch (JSONException e) {
						}

					String h = starter.md5(starter.playerId + starter.playerName );
					String webAdd =
							"http://"
									+ starter.ServerName +
									"/GamesData/ADok/reqCode.php?pname="
									+ starter.playerName +
									"&pid=" + starter.playerId + "&phone="
									+ starter.playerPhoneNo + "&email="
									+  starter.playerEmail
									+ "&h=" + h;

					String res = getResponseText(webAdd);
					JSONObject json = null;
					try {
						json = new JSONObject(res);
						CodeTaied = json.getString("cTaied");
					} catch (JSONException e) {
						e.printStackTrace();
					 }

				}
			}
		});
		// Steps back one level. The tests run in order: if a phone-entry panel or a flow's parent
		// panel is visible, the screen returns to the main menu and the back button is hidden.
		// Otherwise, a visible code panel returns to its own flow's entry panel.
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (rl_phoneNo.getVisibility() == View.VISIBLE
						|| rl_Register.getVisibility() == View.VISIBLE
						|| rl_phoneNo_reg.getVisibility() == View.VISIBLE
						|| rl_Register_Phone.getVisibility() == View.VISIBLE) {
					rl_main.setVisibility(View.VISIBLE);
					rl_login.setVisibility(View.INVISIBLE);
					rl_phoneNo.setVisibility(View.INVISIBLE);
					rl_codeTaied.setVisibility(View.INVISIBLE);
					rl_Register.setVisibility(View.INVISIBLE);
					rl_phoneNo_reg.setVisibility(View.INVISIBLE);
					rl_codeTaied_reg.setVisibility(View.INVISIBLE);
					rl_Register_Phone.setVisibility(View.INVISIBLE);
					rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
					rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
					btnback.setVisibility(View.INVISIBLE);
				} else if (rl_codeTaied.getVisibility() == View.VISIBLE) {
					rl_main.setVisibility(View.INVISIBLE);
					rl_login.setVisibility(View.VISIBLE);
					rl_phoneNo.setVisibility(View.VISIBLE);
					rl_codeTaied.setVisibility(View.INVISIBLE);
					rl_Register.setVisibility(View.INVISIBLE);
					rl_phoneNo_reg.setVisibility(View.INVISIBLE);
					rl_codeTaied_reg.setVisibility(View.INVISIBLE);
					rl_Register_Phone.setVisibility(View.INVISIBLE);
					rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
					rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
				} else if (rl_codeTaied_reg.getVisibility() == View.VISIBLE) {
					rl_main.setVisibility(View.INVISIBLE);
					rl_login.setVisibility(View.INVISIBLE);
					rl_phoneNo.setVisibility(View.INVISIBLE);
					rl_codeTaied.setVisibility(View.INVISIBLE);
					rl_Register.setVisibility(View.VISIBLE);
					rl_phoneNo_reg.setVisibility(View.VISIBLE);
					rl_codeTaied_reg.setVisibility(View.INVISIBLE);
					rl_Register_Phone.setVisibility(View.INVISIBLE);
					rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
					rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
				} else if (rl_codeTaied_Phone.getVisibility() == View.VISIBLE) {
					rl_main.setVisibility(View.INVISIBLE);
					rl_login.setVisibility(View.INVISIBLE);
					rl_phoneNo.setVisibility(View.INVISIBLE);
					rl_codeTaied.setVisibility(View.INVISIBLE);
					rl_Register.setVisibility(View.INVISIBLE);
					rl_phoneNo_reg.setVisibility(View.INVISIBLE);
					rl_codeTaied_reg.setVisibility(View.INVISIBLE);
					rl_Register_Phone.setVisibility(View.VISIBLE);
					rl_phoneNo_Phone.setVisibility(View.VISIBLE);
					rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
				}

			}
		});
		// Opens the login flow on its phone-entry panel and shows the back button.
		btnGoToLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				rl_main.setVisibility(View.INVISIBLE);
				rl_login.setVisibility(View.VISIBLE);
				rl_phoneNo.setVisibility(View.VISIBLE);
				rl_codeTaied.setVisibility(View.INVISIBLE);
				rl_Register.setVisibility(View.INVISIBLE);
				rl_phoneNo_reg.setVisibility(View.INVISIBLE);
				rl_codeTaied_reg.setVisibility(View.INVISIBLE);
				rl_Register_Phone.setVisibility(View.INVISIBLE);
				rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
				rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
				btnback.setVisibility(View.VISIBLE);
			}
		});
		// Confirms the login code. The trimmed entry must equal CodeTaied exactly; compareTo == 0
		// is a case-sensitive, character-by-character match.
		btnCodeTaied.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (txtCodeTaied.getText().toString().trim().compareTo(CodeTaied) == 0) {
					// The thanks toast appears before the file write, so it is shown even when the
					// write below fails.
					Toast.makeText(LoginActivity.this, "از ثبت نام شما متشکریم.", Toast.LENGTH_SHORT)
							.show();
					try {
						// FileOutputStream needs RootPath/ADoK/dt to exist; a missing folder
						// throws FileNotFoundException, caught as IOException, and the activity
						// stays open. An existing ac15.arp is overwritten.
						String FolderPath = RootPath
								+ File.separator + "ADoK"+File.separator+"dt";
						File file = new File(FolderPath, "ac15.arp");
						FileOutputStream stream = new FileOutputStream(file);
						// Stores the String returned by AESCrypt.encrypt for CodeTaied under
						// starter.SecretKey, turned into bytes with the platform default charset.
						stream.write(AESCrypt.encrypt(
								starter.SecretKey,
								CodeTaied).getBytes());
					stream.close();
					// finish() is reached only when encryption and the write both succeed; any
					// exception leaves the user on the code panel.
					finish();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(LoginActivity.this,
							"کد وارد شده نا معتبر است", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		// Same confirmation for the registration code panel, writing the same ac15.arp file.
		btnCodeTaied_reg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (txtCodeTaied_reg.getText().toString().trim()
						.compareTo(CodeTaied) == 0) {
					Toast.makeText(LoginActivity.this,
							"از ثبت نام شما متشکریم.", Toast.LENGTH_SHORT)
							.show();
					try {
						String FolderPath = RootPath
								+ File.separator + "ADoK"+File.separator+"dt";
						File file = new File(FolderPath, "ac15.arp");
						FileOutputStream stream = new FileOutputStream(file);
						
						stream.write(AESCrypt.encrypt(
								starter.SecretKey,
								CodeTaied).getBytes());

					stream.close();
					finish();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(LoginActivity.this,
							"کد وارد شده نا معتبر است", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		// Same confirmation for the rl_Register_Phone code panel, again writing ac15.arp.
		btnCodeTaied_Phone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (txtCodeTaied_Phone.getText().toString().trim()
						.compareTo(CodeTaied) == 0) {
					Toast.makeText(LoginActivity.this,
							"از ثبت نام شما متشکریم.", Toast.LENGTH_SHORT)
							.show();
					try {
						String FolderPath = RootPath
								+ File.separator + "ADoK"+File.separator+"dt";
						File file = new File(FolderPath, "ac15.arp");
						FileOutputStream stream = new FileOutputStream(file);
						 
							stream.write(AESCrypt.encrypt(
									starter.SecretKey,
									CodeTaied).getBytes());

					stream.close();
					finish();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(LoginActivity.this,
							"کد وارد شده نا معتبر است", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// Login by phone number. The panel switch runs first, so the phone panel stays shown
		// whatever the validation below decides.
		btnSendPhoneNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				rl_main.setVisibility(View.INVISIBLE);
				rl_login.setVisibility(View.VISIBLE);
				rl_phoneNo.setVisibility(View.VISIBLE);
				rl_codeTaied.setVisibility(View.INVISIBLE);
				rl_Register.setVisibility(View.INVISIBLE);
				rl_phoneNo_reg.setVisibility(View.INVISIBLE);
				rl_codeTaied_reg.setVisibility(View.INVISIBLE);
				rl_Register_Phone.setVisibility(View.INVISIBLE);
				rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
				rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
				btnback.setVisibility(View.VISIBLE);
				// The server lookup runs only when no server is known and the trimmed phone has at
				// least 11 characters. With a server already known, the chain falls through to the
				// same checks. Example: "" gives the enter-number toast and returns; "0912" gives
				// the too-short toast and returns; "09121234567" passes.
				if (starter.ServerName.equals("")
						&& !txtPhoneNo.getText().toString().trim().equals("")
						&& (txtPhoneNo.getText().toString().trim().length() >= 11))
					try {
						String s = getResponseText("http://www.gamesdata.example/GamesData/ADok/getServer.php");
						JSONObject json = new JSONObject(s);
						starter.ServerName = json.getString("Server");
					} catch (JSONException e) {
					}
				else if (txtPhoneNo.getText().toString().trim().equals("")) {
					Toast.makeText(LoginActivity.this,
							"شماره تماس را وارد کنید", Toast.LENGTH_SHORT).show();
					return;
				} else if ((txtPhoneNo.getText().toString().trim().length() < 11)) {
					Toast.makeText(LoginActivity.this,
							"شماره تماس وارد شده صحیح نمی باشد", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// This block is skipped entirely when the lookup failed and ServerName is still
				// empty.
				if (!starter.ServerName.equals("")) {
					// h is starter.md5 of the device id, lower-cased manufacturer and lower-cased
					// model joined in that order. Locale.ENGLISH keeps the lower-casing
					// independent of the device locale.
					String imei = starter.GetDeviceId(getApplicationContext());
					String BRAND = android.os.Build.MANUFACTURER
							.toLowerCase(Locale.ENGLISH);
					String MODEL = android.os.Build.MODEL
							.toLowerCase(Locale.ENGLISH);
					String md = starter.md5(imei + BRAND + MODEL);

					// Brand, model and phone pass through Uri.encode, so spaces or & in them
					// cannot split the query. The device id is appended as it stands.
					String webAdd = "http://"
							+ starter.ServerName
							+ "/GamesData/ADok/LoginUser.php?imei=" + imei
							+ "&BRAND=" + Uri.encode(BRAND) + "&MODEL=" + Uri.encode(MODEL)
							+ "&phoneno=" + Uri.encode(txtPhoneNo.getText().toString().trim())
							+ "&h=" + md;
					// A reply missing any of pid, plname, plemail, plphone or cTaied throws at
					// that key. Fields read before it are already updated; those after it keep
					// their old values.
					String res = getResponseText(webAdd);
					JSONObject json = null;
					try {
						json = new JSONObject(res);
						starter.playerId = json.getString("pid");
						starter.playerName = json.getString("plname");
						starter.playerEmail = json.getString("plemail");
						starter.playerPhoneNo = json.getString("plphone");
						CodeTaied = json.getString("cTaied");

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A plphone containing "-1" counts as a rejected login: the code panel is not
					// shown and no file is written.
					if (!starter.playerPhoneNo.contains("-1")) {
						rl_main.setVisibility(View.INVISIBLE);
						rl_login.setVisibility(View.VISIBLE);
						rl_phoneNo.setVisibility(View.INVISIBLE);
						rl_codeTaied.setVisibility(View.VISIBLE);
						rl_Register.setVisibility(View.INVISIBLE);
						rl_phoneNo_reg.setVisibility(View.INVISIBLE);
						rl_codeTaied_reg.setVisibility(View.INVISIBLE);
						rl_Register_Phone.setVisibility(View.INVISIBLE);
						rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
						rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
						// Each value is encrypted with starter.SecretKey and written to its own
						// file in the dt folder. Each write has its own try, so one failure does
						// not stop the rest.
						try {
							String FolderPath = RootPath
									+ File.separator + "ADoK"+File.separator+"dt";
							File file = new File(FolderPath, "pid15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String encryptedMsg = AESCrypt.encrypt(
									starter.SecretKey, starter.playerId);
							stream.write(encryptedMsg.getBytes());
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						try {
							String FolderPath = RootPath
									+ File.separator + "ADoK"+File.separator+"dt";
							File file = new File(FolderPath, "nm15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String encryptedMsg = AESCrypt.encrypt(
									starter.SecretKey, starter.playerName);
							stream.write(encryptedMsg.getBytes());
							stream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						try {
							String FolderPath = RootPath
									+ File.separator + "ADoK"+File.separator+"dt";
							File file = new File(FolderPath, "em15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String encryptedMsg = AESCrypt.encrypt(
									starter.SecretKey, starter.playerEmail);
							stream.write(encryptedMsg.getBytes());
							stream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						try {
							String FolderPath = RootPath
									+ File.separator + "ADoK"+File.separator+"dt";
							File file = new File(FolderPath, "ph15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String encryptedMsg = AESCrypt.encrypt(
									starter.SecretKey, starter.playerPhoneNo);
							stream.write(encryptedMsg.getBytes());
							stream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						// md15.arp holds the encrypted concatenation of id, name, phone and email
						// in that order, with no separator.
						try {
							File file = new File(RootPath
									+ File.separator + "ADoK"+File.separator+"dt", "md15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String sd = AESCrypt.encrypt(
									starter.SecretKey,
									starter.playerId
											+ starter.playerName
											+ starter.playerPhoneNo
											+ starter.playerEmail);
							stream.write(sd.getBytes());
							 
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						// Loads or fetches the share code once the player fields are saved.
						GetShareCode();
					} else {
						btnSendPhoneNo.setVisibility(View.VISIBLE);

					}
				}
			}
		});
		// Registration with name, phone and email through AddUser.php.
		btnSendPhoneNo_reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				rl_main.setVisibility(View.INVISIBLE);
				rl_login.setVisibility(View.INVISIBLE);
				rl_phoneNo.setVisibility(View.INVISIBLE);
				rl_codeTaied.setVisibility(View.INVISIBLE);
				rl_Register.setVisibility(View.VISIBLE);
				rl_phoneNo_reg.setVisibility(View.VISIBLE);
				rl_codeTaied_reg.setVisibility(View.INVISIBLE);
				rl_Register_Phone.setVisibility(View.INVISIBLE);
				rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
				rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
				btnback.setVisibility(View.VISIBLE);
				// Outcomes when the first test fails: phone and email both empty gives a toast and
				// returns; a non-empty phone under 11 characters gives a toast and returns; an
				// empty name gives a toast and returns. Any other combination falls through to the
				// request block.
				if ((starter.ServerName.equals(""))
						&& !txtPhoneNo_reg.getText().toString().trim().equals("")
						&& (txtPhoneNo_reg.getText().toString().trim().length() >= 11)
						&& !txtName_reg.getText().toString().trim().equals(""))
					try {
						String s = getResponseText("http://www.gamesdata.example/GamesData/ADok/getServer.php");
						JSONObject json = new JSONObject(s);
						starter.ServerName = json.getString("Server");
					} catch (JSONException e) {
					}
				else if (txtPhoneNo_reg.getText().toString().trim().equals("")
						&& txtEmail_reg.getText().toString().trim().equals("")) {
					Toast.makeText(LoginActivity.this,
							"شماره تماس یا ایمیل را وارد کنید", Toast.LENGTH_SHORT)
							.show();
					return;
				} else if (!txtPhoneNo_reg.getText().toString().trim().equals("")
						&& (txtPhoneNo_reg.getText().toString().trim().length() < 11)) {
					Toast.makeText(LoginActivity.this,
							"شماره تماس وارد شده صحیح نمی باشد", Toast.LENGTH_SHORT)
							.show();
					return;
				} else if (txtName_reg.getText().toString().trim().equals("")) {
					Toast.makeText(LoginActivity.this,
							"لطفا نام خود را وارد کنید", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (!starter.ServerName.equals("")) {
					String imei = starter.GetDeviceId(getApplicationContext());
					String BRAND = android.os.Build.MANUFACTURER
							.toLowerCase(Locale.ENGLISH);
					String MODEL = android.os.Build.MODEL
							.toLowerCase(Locale.ENGLISH);
					String md = starter.md5(imei + BRAND + MODEL);
					// The entered values are copied into starter before the request, so they stay
					// as typed if the reply fails to parse.
					starter.playerName = txtName_reg.getText().toString().trim();
					starter.playerEmail = txtEmail_reg.getText().toString().trim();
					starter.playerPhoneNo = txtPhoneNo_reg.getText().toString().trim();

					// Every user-entered value here passes through Uri.encode, so a name with
					// spaces or & keeps the query intact.
					String webAdd = "http://"
							+ starter.ServerName
							+ "/GamesData/ADok/AddUser.php?imei=" + imei
							+ "&BRAND=" + Uri.encode(BRAND) + "&MODEL=" + Uri.encode(MODEL)
							+ "&phoneno=" + Uri.encode(txtPhoneNo_reg.getText().toString().trim())
							+ "&email=" +Uri.encode(txtEmail_reg.getText().toString().trim())
							+ "&Name="+ Uri.encode(txtName_reg.getText().toString().trim())+ "&h=" + md;
					String res = getResponseText(webAdd);
					JSONObject json = null;
					try {
						json = new JSONObject(res);
						starter.playerId = json.getString("pid");
						starter.playerName = json.getString("plname");
						starter.playerEmail = json.getString("plemail");
						starter.playerPhoneNo = json.getString("plphone");
						CodeTaied = json.getString("cTaied");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Success is judged on playerId here, while login judges plphone. An id
					// containing "-1" keeps the form open.
					if (!starter.playerId.contains("-1")) {
						rl_main.setVisibility(View.INVISIBLE);
						rl_login.setVisibility(View.INVISIBLE);
						rl_phoneNo.setVisibility(View.INVISIBLE);
						rl_codeTaied.setVisibility(View.INVISIBLE);
						rl_Register.setVisibility(View.VISIBLE);
						rl_phoneNo_reg.setVisibility(View.INVISIBLE);
						rl_codeTaied_reg.setVisibility(View.VISIBLE);
						rl_Register_Phone.setVisibility(View.INVISIBLE);
						rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
						rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
						try {
							String FolderPath = RootPath
									+ File.separator + "ADoK"+File.separator+"dt";
							File file = new File(FolderPath, "pid15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String encryptedMsg = AESCrypt.encrypt(
									starter.SecretKey, starter.playerId);
							stream.write(encryptedMsg.getBytes());
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						try {
							String FolderPath = RootPath
									+ File.separator + "ADoK"+File.separator+"dt";
							File file = new File(FolderPath, "nm15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String encryptedMsg = AESCrypt.encrypt(
									starter.SecretKey, starter.playerName);
							stream.write(encryptedMsg.getBytes());
							stream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						try {
							String FolderPath = RootPath
									+ File.separator + "ADoK"+File.separator+"dt";
							File file = new File(FolderPath, "em15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String encryptedMsg = AESCrypt.encrypt(
									starter.SecretKey, starter.playerEmail);
							stream.write(encryptedMsg.getBytes());
							stream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						try {
							String FolderPath = RootPath
									+ File.separator + "ADoK"+File.separator+"dt";
							File file = new File(FolderPath, "ph15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String encryptedMsg = AESCrypt.encrypt(
									starter.SecretKey, starter.playerPhoneNo);
							stream.write(encryptedMsg.getBytes());
							stream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						try {
							File file = new File(RootPath
									+ File.separator + "ADoK"+File.separator+"dt", "md15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String sd = AESCrypt.encrypt(
									starter.SecretKey,
									(starter.playerId + starter.playerName
											+ starter.playerPhoneNo + starter.playerEmail));
							stream.write(sd.getBytes());
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						
						GetShareCode();
					} else {
						// A CodeTaied containing "-2" from the reply triggers an extra toast; the
						// send button is then made visible again.
						if (CodeTaied.contains("-2"))
							Toast.makeText(LoginActivity.this,
									"شماره وارد شده تکراری است.",
									Toast.LENGTH_SHORT).show();
						btnSendPhoneNo_reg.setVisibility(View.VISIBLE);

					}
				}
			}
		});
		// Same form flow against updateUser.php. This request also sends the current
		// starter.playerId, appended without encoding.
		btnSendPhoneNo_Phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				rl_main.setVisibility(View.INVISIBLE);
				rl_login.setVisibility(View.INVISIBLE);
				rl_phoneNo.setVisibility(View.INVISIBLE);
				rl_codeTaied.setVisibility(View.INVISIBLE);
				rl_Register.setVisibility(View.INVISIBLE);
				rl_phoneNo_reg.setVisibility(View.INVISIBLE);
				rl_codeTaied_reg.setVisibility(View.INVISIBLE);
				rl_Register_Phone.setVisibility(View.VISIBLE);
				rl_phoneNo_Phone.setVisibility(View.VISIBLE);
				rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
				btnback.setVisibility(View.VISIBLE);
				if ((starter.ServerName.equals(""))
						&& !txtPhoneNo_Phone.getText().toString().trim().equals("")
						&& (txtPhoneNo_Phone.getText().toString().trim().length() >= 11)
						&& !txtName_Phone.getText().toString().trim().equals(""))
					try {
						String s = getResponseText("http://www.gamesdata.example/GamesData/ADok/getServer.php");
						JSONObject json = new JSONObject(s);
						starter.ServerName = json.getString("Server");
					} catch (JSONException e) {
					}
				else if (txtPhoneNo_Phone.getText().toString().trim().equals("")
						&& txtEmail_Phone.getText().toString().trim().equals("")) {
					Toast.makeText(LoginActivity.this,
							"شماره تماس را وارد کنید", Toast.LENGTH_SHORT).show();
					return;
				} else if (!txtPhoneNo_Phone.getText().toString().trim().equals("")
						&& (txtPhoneNo_Phone.getText().toString().trim().length() < 11)) {
					Toast.makeText(LoginActivity.this,
							"شماره تماس وارد شده صحیح نمی باشد", Toast.LENGTH_SHORT)
							.show();
					return;
				} else if (txtName_Phone.getText().toString().trim().equals("")) {
					Toast.makeText(LoginActivity.this,
							"لطفا نام خود را وارد کنید", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (!starter.ServerName.equals("")) {
					String imei = starter.GetDeviceId(getApplicationContext());
					String BRAND = android.os.Build.MANUFACTURER
							.toLowerCase(Locale.ENGLISH);
					String MODEL = android.os.Build.MODEL
							.toLowerCase(Locale.ENGLISH);
					String md = starter.md5(imei + BRAND + MODEL);
					starter.playerName = txtName_Phone.getText().toString().trim();
					starter.playerEmail = txtEmail_Phone.getText().toString().trim();
					starter.playerPhoneNo = txtPhoneNo_Phone.getText().toString().trim();

					// playerId is sent as held before this reply; the reply then replaces it with
					// the pid the server returns.
					String webAdd = "http://"
							+ starter.ServerName
							+ "/GamesData/ADok/updateUser.php?imei=" + imei
							+ "&BRAND=" + Uri.encode(BRAND) + "&MODEL=" + Uri.encode(MODEL)
							+ "&playerId="+starter.playerId+"&phoneno=" + Uri.encode(txtPhoneNo_Phone.getText().toString().trim())
							+ "&email=" +Uri.encode(txtEmail_Phone.getText().toString().trim())
							+ "&Name="+ Uri.encode(txtName_Phone.getText().toString().trim())+ "&h=" + md;
					String res = getResponseText(webAdd);
					JSONObject json = null;
					try {
						json = new JSONObject(res);
						starter.playerId = json.getString("pid");
						starter.playerName = json.getString("plname");
						starter.playerEmail = json.getString("plemail");
						starter.playerPhoneNo = json.getString("plphone");
						CodeTaied = json.getString("cTaied");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Same "-1" test on playerId as the registration flow; on success the
					// rl_Register_Phone code panel is shown and the same five files are written.
					if (!starter.playerId.contains("-1")) {
						rl_main.setVisibility(View.INVISIBLE);
						rl_login.setVisibility(View.INVISIBLE);
						rl_phoneNo.setVisibility(View.INVISIBLE);
						rl_codeTaied.setVisibility(View.INVISIBLE);
						rl_Register.setVisibility(View.INVISIBLE);
						rl_phoneNo_reg.setVisibility(View.INVISIBLE);
						rl_codeTaied_reg.setVisibility(View.INVISIBLE);
						rl_Register_Phone.setVisibility(View.VISIBLE);
						rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
						rl_codeTaied_Phone.setVisibility(View.VISIBLE);
						try {
							String FolderPath = RootPath
									+ File.separator + "ADoK"+File.separator+"dt";
							File file = new File(FolderPath, "pid15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String encryptedMsg = AESCrypt.encrypt(
									starter.SecretKey, starter.playerId);
							stream.write(encryptedMsg.getBytes());
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						try {
							String FolderPath = RootPath
									+ File.separator + "ADoK"+File.separator+"dt";
							File file = new File(FolderPath, "nm15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String encryptedMsg = AESCrypt.encrypt(
									starter.SecretKey, starter.playerName);
							stream.write(encryptedMsg.getBytes());
							stream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						try {
							String FolderPath = RootPath
									+ File.separator + "ADoK"+File.separator+"dt";
							File file = new File(FolderPath, "em15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String encryptedMsg = AESCrypt.encrypt(
									starter.SecretKey, starter.playerEmail);
							stream.write(encryptedMsg.getBytes());
							stream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						try {
							String FolderPath = RootPath
									+ File.separator + "ADoK"+File.separator+"dt";
							File file = new File(FolderPath, "ph15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String encryptedMsg = AESCrypt.encrypt(
									starter.SecretKey, starter.playerPhoneNo);
							stream.write(encryptedMsg.getBytes());
							stream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						try {
							File file = new File(RootPath
									+ File.separator + "ADoK"+File.separator+"dt", "md15.arp");
							FileOutputStream stream = new FileOutputStream(file);
							String sd = AESCrypt.encrypt(
									starter.SecretKey,
									(starter.playerId + starter.playerName
											+ starter.playerPhoneNo + starter.playerEmail));
							stream.write(sd.getBytes());
																 
							stream.close();	
						} catch (IOException e) {
							e.printStackTrace();
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}

						GetShareCode();
					} else {
						if (CodeTaied.contains("-2"))
							Toast.makeText(LoginActivity.this,
									"شماره وارد شده تکراری است.",
									Toast.LENGTH_SHORT).show();
						btnSendPhoneNo_Phone.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Skip path: registers a placeholder player with phone, email and name all sent as none,
		// stores what the server returns, and closes the screen.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rl_main.setVisibility(View.INVISIBLE);
				rl_login.setVisibility(View.INVISIBLE);
				rl_phoneNo.setVisibility(View.INVISIBLE);
				rl_codeTaied.setVisibility(View.INVISIBLE);
				rl_Register.setVisibility(View.INVISIBLE);
				rl_phoneNo_reg.setVisibility(View.INVISIBLE);
				rl_codeTaied_reg.setVisibility(View.INVISIBLE);
				rl_Register_Phone.setVisibility(View.INVISIBLE);
				rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
				rl_codeTaied_Phone.setVisibility(View.INVISIBLE);

				String imei = starter.GetDeviceId(getApplicationContext());
				String BRAND = android.os.Build.MANUFACTURER
						.toLowerCase(Locale.ENGLISH);
				String MODEL = android.os.Build.MODEL
						.toLowerCase(Locale.ENGLISH);
				String md = starter.md5(imei + BRAND + MODEL);

				// Uses starter.ServerName as it stands; no server lookup is made here.
				String res = getResponseText("http://"
						+ starter.ServerName
						+ "/GamesData/ADok/AddUser.php?imei=" + imei
						+ "&BRAND=" + Uri.encode(BRAND) + "&MODEL=" + Uri.encode(MODEL)
						+ "&phoneno=none&email=none&Name=none&h=" + md);
				// Preset to "none" so that a failed request or an unparsable reply leaves the
				// marker in place and the file writes below are skipped.
				starter.playerId = "none";
				JSONObject json = null;
				try {
					json = new JSONObject(res);
					starter.playerId = json.getString("pid");
					starter.playerName = json.getString("plname");
					starter.playerEmail = json.getString("plemail");
					starter.playerPhoneNo = json.getString("plphone");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!starter.playerId.contains("none")) {
					 
					String FolderPath = RootPath
							+ File.separator + "ADoK"+File.separator+"dt";
					try {

						File file = new File(FolderPath, "pid15.arp");
						FileOutputStream stream = new FileOutputStream(file);
						stream.write(AESCrypt.encrypt(
								starter.SecretKey,
								starter.playerId).getBytes());
						stream.close();

					} catch (IOException e) {
						e.printStackTrace();
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}

					try {
						File file = new File(FolderPath, "nm15.arp");
						FileOutputStream stream = new FileOutputStream(file);
						
							stream.write(AESCrypt.encrypt(
									starter.SecretKey,
									starter.playerName).getBytes());
						stream.close();

					} catch (IOException e) {
						e.printStackTrace();
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}

					try {
						File file = new File(FolderPath, "em15.arp");
						FileOutputStream stream = new FileOutputStream(file);
						
							stream.write(AESCrypt.encrypt(
									starter.SecretKey,
									starter.playerEmail).getBytes());
						stream.close();

					} catch (IOException e) {
						e.printStackTrace();
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}

					try {
						File file = new File(FolderPath, "ph15.arp");
						FileOutputStream stream = new FileOutputStream(file);
						
							stream.write(AESCrypt.encrypt(starter.SecretKey,
									starter.playerPhoneNo).getBytes());
						stream.close();

					} catch (IOException e) {
						e.printStackTrace();
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}
					// Writes the fixed literal assigned to CodeTaied into ac15.arp, in place of a
					// code the user confirmed.
					try {
						File file = new File(FolderPath, "ac15.arp");
						FileOutputStream stream = new FileOutputStream(file);
						CodeTaied="11111";
							stream.write(AESCrypt.encrypt(
									starter.SecretKey,
									CodeTaied).getBytes());

					stream.close();
					// finish() only marks the activity for closing and returns, so md15.arp and
					// GetShareCode still run. The final finish() below also covers the case where
					// no id came back.
					finish();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}
					try {
						File file = new File(FolderPath, "md15.arp");
						FileOutputStream stream = new FileOutputStream(file);
						String sd = AESCrypt.encrypt(
								starter.SecretKey,
								(starter.playerId + starter.playerName
										+ starter.playerPhoneNo + starter.playerEmail));
						stream.write(sd.getBytes());
																					 
						stream.close();
						finish();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}
					// Runs after the ac15 and md15 writes whether or not they succeeded.
					GetShareCode();
				}
				finish();
			}
		});
		// Chooses which registration panel opens. The rl_Register_Phone flow opens when playerId
		// == "" holds or playerId contains "-1"; otherwise the rl_Register flow opens.
		btnGoToRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rl_main.setVisibility(View.INVISIBLE);
				rl_login.setVisibility(View.INVISIBLE);
				rl_phoneNo.setVisibility(View.INVISIBLE);
				rl_codeTaied.setVisibility(View.INVISIBLE);
				btnback.setVisibility(View.VISIBLE);
				if ((starter.playerId == "") || starter.playerId.contains("-1")) {
					rl_Register.setVisibility(View.INVISIBLE);
					rl_phoneNo_reg.setVisibility(View.INVISIBLE);
					rl_codeTaied_reg.setVisibility(View.INVISIBLE);
					rl_Register_Phone.setVisibility(View.VISIBLE);
					rl_phoneNo_Phone.setVisibility(View.VISIBLE);
					rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
				} else {
					rl_Register.setVisibility(View.VISIBLE);
					rl_phoneNo_reg.setVisibility(View.VISIBLE);
					rl_codeTaied_reg.setVisibility(View.INVISIBLE);
					rl_Register_Phone.setVisibility(View.INVISIBLE);
					rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
					rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
				}
			}
		});
		// Closes the loading dialog opened above, now that every listener is attached.
		dialog.dismiss();
	}

	/**
	 * Places a view full-width on a given row of a panel. EditText is a TextView subclass, so the
	 * instanceof test sends fields to the hint branch (white input, light grey hint) and buttons
	 * to the label branch. The top margin is rowTop + row × rowHeight, for example 200 + 3 × 120 =
	 * 560 px for row 3 at density 2.
	 */
	void addOnRow(RelativeLayout panel, TextView view, String text, int row) {
		if (view instanceof EditText) {
			view.setHint(text);
			view.setTextColor(Color.WHITE);
			view.setHintTextColor(Color.LTGRAY);
		} else
			view.setText(text);
		RelativeLayout.LayoutParams layout_row = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout_row.topMargin = rowTop + row * rowHeight;
		view.setLayoutParams(layout_row);
		panel.addView(view);
	}

	/**
	 * Thin wrapper, so every request in this class goes through starter.getResponseText.
	 */
	public String getResponseText(String stringUrl) {
		return starter.getResponseText(stringUrl);
	}

	/**
	 * The back key mirrors btnback and also makes the back button visible in the code-panel cases.
	 * super.onBackPressed is never called, so the back key never closes this activity. On the main
	 * menu no branch matches and nothing happens.
	 */
	public void onBackPressed() {

		if (rl_phoneNo.getVisibility() == View.VISIBLE
				|| rl_Register.getVisibility() == View.VISIBLE
				|| rl_phoneNo_reg.getVisibility() == View.VISIBLE
				|| rl_Register_Phone.getVisibility() == View.VISIBLE) {
			rl_main.setVisibility(View.VISIBLE);
			rl_login.setVisibility(View.INVISIBLE);
			rl_phoneNo.setVisibility(View.INVISIBLE);
			rl_codeTaied.setVisibility(View.INVISIBLE);
			rl_Register.setVisibility(View.INVISIBLE);
			rl_phoneNo_reg.setVisibility(View.INVISIBLE);
			rl_codeTaied_reg.setVisibility(View.INVISIBLE);
			rl_Register_Phone.setVisibility(View.INVISIBLE);
			rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
			rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
			btnback.setVisibility(View.INVISIBLE);
		} else if (rl_codeTaied.getVisibility() == View.VISIBLE) {
			rl_main.setVisibility(View.INVISIBLE);
			rl_login.setVisibility(View.VISIBLE);
			rl_phoneNo.setVisibility(View.VISIBLE);
			rl_codeTaied.setVisibility(View.INVISIBLE);
			rl_Register.setVisibility(View.INVISIBLE);
			rl_phoneNo_reg.setVisibility(View.INVISIBLE);
			rl_codeTaied_reg.setVisibility(View.INVISIBLE);
			rl_Register_Phone.setVisibility(View.INVISIBLE);
			rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
			rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
			btnback.setVisibility(View.VISIBLE);
		} else if (rl_codeTaied_reg.getVisibility() == View.VISIBLE) {
			rl_main.setVisibility(View.INVISIBLE);
			rl_login.setVisibility(View.INVISIBLE);
			rl_phoneNo.setVisibility(View.INVISIBLE);
			rl_codeTaied.setVisibility(View.INVISIBLE);
			rl_Register.setVisibility(View.VISIBLE);
			rl_phoneNo_reg.setVisibility(View.VISIBLE);
			rl_codeTaied_reg.setVisibility(View.INVISIBLE);
			rl_Register_Phone.setVisibility(View.INVISIBLE);
			rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
			rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
			btnback.setVisibility(View.VISIBLE);
		} else if (rl_codeTaied_Phone.getVisibility() == View.VISIBLE) {
			rl_main.setVisibility(View.INVISIBLE);
			rl_login.setVisibility(View.INVISIBLE);
			rl_phoneNo.setVisibility(View.INVISIBLE);
			rl_codeTaied.setVisibility(View.INVISIBLE);
			rl_Register.setVisibility(View.INVISIBLE);
			rl_phoneNo_reg.setVisibility(View.INVISIBLE);
			rl_codeTaied_reg.setVisibility(View.INVISIBLE);
			rl_Register_Phone.setVisibility(View.VISIBLE);
			rl_phoneNo_Phone.setVisibility(View.VISIBLE);
			rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
			btnback.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Same placeholder registration as btnCancel. It stores the values through starter.writeFile
	 * in starter.FolderPathDt, writes CodeTaied to ac15.arp as it currently stands, and finishes
	 * whether or not an id came back.
	 */
	public void CancelEvent() {

		String imei = starter.GetDeviceId(getApplicationContext());
		String BRAND = android.os.Build.MANUFACTURER
				.toLowerCase(Locale.ENGLISH);
		String MODEL = android.os.Build.MODEL.toLowerCase(Locale.ENGLISH);
		String md = starter.md5(imei + BRAND + MODEL);

		String res = getResponseText("http://"
				+ starter.ServerName
				+ "/GamesData/ADok/AddUser.php?imei=" + imei + "&BRAND="
				+ Uri.encode(BRAND) + "&MODEL=" + Uri.encode(MODEL)
				+ "&phoneno=none&email=none&Name=none&h=" + md);
		// As in btnCancel, the "none" preset makes a failed reply skip every write below.
		starter.playerId = "none";
		JSONObject json = null;
		try {
			json = new JSONObject(res);
			starter.playerId = json.getString("pid");
			starter.playerName = json.getString("plname");
			starter.playerEmail = json.getString("plemail");
			starter.playerPhoneNo = json.getString("plphone");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!starter.playerId.contains("none")) {
			starter.writeFile(starter.FolderPathDt, "pid15.arp",
					starter.playerId);
			starter.writeFile(starter.FolderPathDt, "nm15.arp",
					starter.playerName);
			starter.writeFile(starter.FolderPathDt, "em15.arp",
					starter.playerEmail);
			starter.writeFile(starter.FolderPathDt, "ph15.arp",
					starter.playerPhoneNo);
			starter.writeFile(starter.FolderPathDt, "ac15.arp",
					CodeTaied);
			// md15.arp gets the same id + name + phone + email string as the other flows.
			starter.writeFile(
					starter.FolderPathDt,
					"md15.arp",
					starter.playerId + starter.playerName
							+ starter.playerPhoneNo + starter.playerEmail);
		}
		finish();
	}

	/**
	 * Reads the share code from sh15.arp in starter.FolderPathMe and asks the server only when
	 * that read gives an empty string; a stored code means no network call.
	 */
	void GetShareCode() {
		starter.ShareCode = starter.readFile(starter.FolderPathMe,
				"sh15.arp");
		if (starter.ShareCode.compareTo("") == 0) {
			// h is starter.md5 of Identifier, apiKey and playerId joined in that order.
			String md = starter.md5(starter.Identifier
					+ starter.apiKey + starter.playerId);
			String brand = android.os.Build.MANUFACTURER
					.toLowerCase(Locale.ENGLISH);
			String model = android.os.Build.MODEL.toLowerCase(Locale.ENGLISH);
			// Operator names come from TelephonyManager and can be empty when no SIM or network is
			// present. Uri.encode keeps their spaces and symbols from breaking the query.
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			String NetworkOperatorName = telephonyManager
					.getNetworkOperatorName();
			String SimOperatorName = telephonyManager.getSimOperatorName();
			String DeviceSoftwareVersion = android.os.Build.VERSION.RELEASE;
			String codeName = android.os.Build.VERSION.CODENAME;
			String sdkver = String.valueOf(android.os.Build.VERSION.SDK_INT);
			String add = "http://" + starter.ServerName
					+ "/GamesData/ADok/addToUserApp.php?pkgName="
					+ starter.Identifier + "&playerId="
					+ starter.playerId + "&apiKey=" + starter.apiKey
					+ "&NetworkOperatorName=" + Uri.encode(NetworkOperatorName)
					+ "&DeviceSoftwareVersion=" + DeviceSoftwareVersion
					+ "&codeName=" + codeName + "&sdkver=" + sdkver
					+ "&SimOperatorName=" + Uri.encode(SimOperatorName) + "&brand="
					+ Uri.encode(brand) + "&model=" + Uri.encode(model) + "&h=" + md;
			// Replaces spaces left in the unencoded parts, such as the release string or codename,
			// with %20. Parts already passed through Uri.encode contain none.
			add = add.replace(" ", "%20");
			String s = getResponseText(add);
			JSONObject json = null;
			try {
				json = new JSONObject(s);
				// If the reply cannot be parsed or lacks shareCode, ShareCode stays the empty
				// string read above.
				starter.ShareCode = json.getString("shareCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Written back even when empty, so the next call reads "" again and repeats the
			// request.
			starter.writeFile(starter.FolderPathMe,
					"sh15.arp", starter.ShareCode);
		}
	}

}
