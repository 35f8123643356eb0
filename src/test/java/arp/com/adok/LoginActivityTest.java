/*
 * Robolectric tests of LoginActivity's panels against the AdServer: logging in by phone,
 * registering with or without a stored player id, confirming a requested code, cancelling as a
 * guest and stepping back. Each test drives the widgets directly and checks panel visibility, the
 * toast text and the .arp files written. JustCodeTaied and CanSkipReg change how the activity
 * opens, so they are cleared after every test.
 */
package arp.com.adok;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AdokTest {

    /**
     * Toast texts compared verbatim with what the activity shows.
     */
    static final String TAKEN = "شماره وارد شده تکراری است.";
    static final String NO_NAME = "لطفا نام خود را وارد کنید";
    static final String BAD_PHONE = "شماره تماس وارد شده صحیح نمی باشد";

    @After
    public void reset() {
        starter.JustCodeTaied = false;
        starter.CanSkipReg = false;
    }

    LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** A player the stand-in knows, registered the way the SDK registers one. */
    void knownPlayer(String phone) {
        // h is the 32-hex-digit md5 of imei, brand and model joined with nothing between; the
        // English locale keeps lowercasing independent of the device language.
        String imei = starter.GetDeviceId(app);
        String brand = android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        String model = android.os.Build.MODEL.toLowerCase(Locale.ENGLISH);
        starter.getResponseText("http://www.players.example/GamesData/ADok/AddUser.php?imei=" + imei + "&BRAND=" + brand
                + "&MODEL=" + model + "&phoneno=" + phone + "&email=a@b.c&Name=Ali&h=" + starter.md5(imei + brand + model));
    }

    @Test
    public void loginWithKnownPhoneStoresPlayerAndShowsCodePanel() {
        knownPlayer("09120000001");
        LoginActivity login = open();
        // A known number stores the player's id, name, phone and share code and opens the code
        // panel without closing the activity.
        login.btnGoToLogin.performClick();
        login.txtPhoneNo.setText("09120000001");
        login.btnSendPhoneNo.performClick();
        assertEquals(View.VISIBLE, login.rl_codeTaied.getVisibility());
        assertFalse(login.isFinishing());
        assertEquals("101", starter.readFile(starter.FolderPathDt, "pid15.arp"));
        assertEquals("Ali", starter.readFile(starter.FolderPathDt, "nm15.arp"));
        assertEquals("09120000001", starter.readFile(starter.FolderPathDt, "ph15.arp"));
        assertEquals("SH1001", starter.readFile(starter.FolderPathMe, "sh15.arp"));
    }

    @Test
    public void loginWithUnknownOrShortPhone() {
        // GetServerName first fills ServerName and appId as Initialize would.
        starter.GetServerName(app);
        LoginActivity login = open();
        login.btnGoToLogin.performClick();
        // An empty phone and then a four-digit one are both refused before any LoginUser request
        // is sent.
        login.btnSendPhoneNo.performClick();
        assertEquals("شماره تماس را وارد کنید", ShadowToast.getTextOfLatestToast());
        login.txtPhoneNo.setText("0912");
        login.btnSendPhoneNo.performClick();
        assertEquals(BAD_PHONE, ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.received("LoginUser.php").size());
        assertEquals(View.VISIBLE, login.rl_phoneNo.getVisibility());
        assertEquals(View.INVISIBLE, login.rl_codeTaied.getVisibility());

        // An unknown number leaves the phone panel up and stores no player id.
        login.txtPhoneNo.setText("09129999999");
        login.btnSendPhoneNo.performClick();
        assertEquals(View.VISIBLE, login.rl_phoneNo.getVisibility());
        assertEquals(View.INVISIBLE, login.rl_codeTaied.getVisibility());
        assertEquals("", starter.readFile(starter.FolderPathDt, "pid15.arp"));
    }

    @Test
    public void registerKnownPlayerAndTakenPhone() {
        knownPlayer("09120000001");
        // With a player id set, register opens the rl_phoneNo_reg panel.
        starter.playerId = "101";
        LoginActivity login = open();
        login.btnGoToRegister.performClick();
        assertEquals(View.VISIBLE, login.rl_phoneNo_reg.getVisibility());
        login.txtName_reg.setText("Sara");
        login.txtPhoneNo_reg.setText("09120000001");
        // A phone the AdServer already knows is refused with TAKEN; a new one gets the next id,
        // 102, and opens the code panel.
        login.btnSendPhoneNo_reg.performClick();
        assertEquals(TAKEN, ShadowToast.getTextOfLatestToast());

        login.txtPhoneNo_reg.setText("09120000002");
        login.btnSendPhoneNo_reg.performClick();
        assertEquals(View.VISIBLE, login.rl_codeTaied_reg.getVisibility());
        assertEquals("102", starter.readFile(starter.FolderPathDt, "pid15.arp"));
        assertEquals("Sara", starter.readFile(starter.FolderPathDt, "nm15.arp"));
    }

    @Test
    public void registerWithoutPlayerUpdatesUser() {
        // A model name with a space and a plus sign must still yield exactly one updateUser
        // request.
        ShadowBuild.setModel("Note 8+");
        LoginActivity login = open();
        login.btnGoToRegister.performClick();
        // With no player id, cleared in AdokTest, register opens the rl_phoneNo_Phone panel, which
        // sends updateUser.
        assertEquals(View.VISIBLE, login.rl_phoneNo_Phone.getVisibility());
        login.txtName_Phone.setText("Reza");
        login.txtPhoneNo_Phone.setText("09120000003");
        login.btnSendPhoneNo_Phone.performClick();
        assertEquals(1, server.received("updateUser.php").size());
        assertEquals(View.VISIBLE, login.rl_codeTaied_Phone.getVisibility());
        assertFalse(login.isFinishing());
        assertEquals("09120000003", starter.readFile(starter.FolderPathDt, "ph15.arp"));
    }

    @Test
    public void registerPanelsRefuseMissingNameAndShortPhone() {
        starter.GetServerName(app);
        LoginActivity login = open();
        // A valid phone with no name gives NO_NAME; a name with a four-digit phone gives
        // BAD_PHONE.
        login.txtPhoneNo_reg.setText("09120000004");
        login.btnSendPhoneNo_reg.performClick();
        assertEquals(NO_NAME, ShadowToast.getTextOfLatestToast());
        login.txtName_reg.setText("Sara");
        login.txtPhoneNo_reg.setText("0912");
        login.btnSendPhoneNo_reg.performClick();
        assertEquals(BAD_PHONE, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.rl_phoneNo_reg.getVisibility());

        login.txtPhoneNo_Phone.setText("09120000004");
        login.btnSendPhoneNo_Phone.performClick();
        assertEquals(NO_NAME, ShadowToast.getTextOfLatestToast());
        login.txtName_Phone.setText("Reza");
        login.txtPhoneNo_Phone.setText("0912");
        login.btnSendPhoneNo_Phone.performClick();
        assertEquals(BAD_PHONE, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.rl_Register_Phone.getVisibility());
        assertEquals(View.VISIBLE, login.rl_phoneNo_Phone.getVisibility());
        assertEquals(View.INVISIBLE, login.rl_Register.getVisibility());
        assertEquals(View.INVISIBLE, login.rl_codeTaied_Phone.getVisibility());
        // No request of any kind went out and no phone was stored.
        assertEquals(0, server.received("LoginUser.php").size() + server.received("AddUser.php").size()
                + server.received("updateUser.php").size());
        assertEquals("", starter.readFile(starter.FolderPathDt, "ph15.arp"));
    }

    @Test
    public void requestedCodeConfirmsAndWrongCodeIsRefused() {
        // Opens straight on the code panel.
        starter.JustCodeTaied = true;
        LoginActivity login = open();
        assertEquals(View.VISIBLE, login.rl_codeTaied.getVisibility());
        // Requesting a code fills CodeTaied from the reqCode.php answer, which the test then types
        // back.
        login.btnReqCodeTaied.performClick();
        String code = login.CodeTaied;
        assertEquals(1, server.received("reqCode.php").size());

        // A wrong code is refused with a toast; the right one is accepted and saved to ac15.arp.
        login.txtCodeTaied.setText("0");
        login.btnCodeTaied.performClick();
        assertEquals("کد وارد شده نا معتبر است", ShadowToast.getTextOfLatestToast());
        login.txtCodeTaied.setText(code);
        login.btnCodeTaied.performClick();
        assertEquals("از ثبت نام شما متشکریم.", ShadowToast.getTextOfLatestToast());
        assertEquals(code, starter.readFile(starter.FolderPathDt, "ac15.arp"));
    }

    @Test
    public void cancelRegistersGuest() {
        // CanSkipReg shows the cancel button; ServerName is set by hand since GetServerName is not
        // called here.
        starter.CanSkipReg = true;
        starter.ServerName = "www.players.example";
        LoginActivity login = open();
        assertEquals(View.VISIBLE, login.btnCancel.getVisibility());
        login.btnCancel.performClick();
        assertEquals("101", starter.readFile(starter.FolderPathDt, "pid15.arp"));
        assertTrue(login.isFinishing());

        // A second cancel, through CancelEvent directly, registers another guest with id 102.
        LoginActivity again = open();
        again.CancelEvent();
        assertEquals("102", starter.readFile(starter.FolderPathDt, "pid15.arp"));
        assertTrue(again.isFinishing());

        String code = starter.readFile(starter.FolderPathDt, "ac15.arp");
        // Offline, cancel leaves the saved code as it was and still closes the activity.
        server.stop();
        LoginActivity offline = open();
        offline.btnCancel.performClick();
        assertEquals(code, starter.readFile(starter.FolderPathDt, "ac15.arp"));
        assertTrue(offline.isFinishing());
    }

    @Test
    public void backShowsPreviousPanel() {
        starter.JustCodeTaied = true;
        LoginActivity login = open();
        // A dialog exists but is not showing when the code panel opens directly.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Back steps one panel at a time: from the code panel to the phone panel, then to the main
        // panel.
        login.btnback.performClick();
        assertEquals(View.VISIBLE, login.rl_phoneNo.getVisibility());
        assertEquals(View.INVISIBLE, login.rl_codeTaied.getVisibility());
        login.onBackPressed();
        assertEquals(View.VISIBLE, login.rl_main.getVisibility());
        assertEquals(View.INVISIBLE, login.rl_login.getVisibility());
    }
}
