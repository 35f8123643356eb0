/*
 * Checks two starter behaviours. A SyncWeb pass writes an install stamp of eight digits, '#', and
 * four digits into the package's folder, but only when no stamp is there. readFile decrypts
 * content encrypted with starter.SecretKey and returns an empty string for a file that does not
 * exist.
 */
package arp.com.adok;

import android.content.Intent;

import com.scottyab.aescrypt.AESCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StarterTest extends AdokTest {

    @Test
    public void syncWebPassStampsInstallDataOnce() {
        starter.writeFile(starter.FolderPathMe, "apid15.arp", "3");
        String pkgDir = starter.FolderPathDt + File.separator + app.getPackageName();
        Robolectric.buildService(SyncWeb.class, new Intent()).create().startCommand(0, 1);
        String stamp = starter.readFile(pkgDir, "ins15.arp");
        assertTrue(stamp, stamp.matches("\\d{8}#\\d{4}"));

        // An earlier fixed stamp is written over the first one, so if the second pass leaves it
        // unchanged, the stamp is written only once.
        starter.writeFile(pkgDir, "ins15.arp", "20200101#0930");
        Robolectric.buildService(SyncWeb.class, new Intent()).create().startCommand(0, 2);
        assertEquals("20200101#0930", starter.readFile(pkgDir, "ins15.arp"));
    }

    @Test
    public void readFileDecryptsLoginActivityForm() throws Exception {
        FileOutputStream stream = new FileOutputStream(new File(starter.FolderPathDt, "pid15.arp"));
        stream.write(AESCrypt.encrypt(starter.SecretKey, "42").getBytes());
        stream.close();
        assertEquals("42", starter.readFile(starter.FolderPathDt, "pid15.arp"));
        assertEquals("", starter.readFile(starter.FolderPathDt, "missing15.arp"));
    }
}
