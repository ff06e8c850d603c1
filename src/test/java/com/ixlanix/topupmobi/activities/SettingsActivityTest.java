/*
 * Checks that the settings Upgrade button downloads the APK the service serves and saves it as
 * TopupMobi.apk in external storage, byte for byte, only after the storage permission request is
 * answered. The test writes a 10000-byte file, hands it to MobiService.setApk, grants the
 * permission through Robolectric's shadows, waits for the button to report FINISHED and compares
 * the files; the finally block clears the served APK.
 */
package com.ixlanix.topupmobi.activities;

import static com.ixlanix.topupmobi.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.Button;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;

import mobiservice.MobiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	@Test
	public void upgradeSavesServedApk() throws Exception
	{
		File apk = File.createTempFile("TopupMobi", ".apk");
		apk.deleteOnExit();
		byte[] bytes = new byte[10000];
		// The cast wraps, so the bytes repeat every 256 (index 256 is 0 again); a truncated or
		// shifted copy fails the comparison.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
		Files.write(apk.toPath(), bytes);
		MobiService.setApk(apk);
		try
		{
			MainActivity main = mainPage(0);
			main.findViewById(R.id.ibtnMainSettings).performClick();
			SettingsActivity s = launch(SettingsActivity.class, nextStarted(SettingsActivity.class));
			Button upgrade = (Button) s.findViewById(R.id.btnSettingsUpgrade);
			File saved = new File(Environment.getExternalStorageDirectory(), "TopupMobi.apk");
			// Removes a file left by an earlier run so exists() reflects this test only.
			saved.delete();
			upgrade.performClick();
			Thread.sleep(1000); // nothing is fetched before the storage permission is answered
			assertFalse(saved.exists());
			// The permission request the activity made is granted on the application, then
			// answered back to the activity.
			ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
			shadowOf(s.getApplication()).grantPermissions(asked.requestedPermissions);
			// A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission reads
			// as granted.
			s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
			// The button text goes through DOWNLOADING and must end with FINISHED.
			waitFor("the download", () -> upgrade.getText().toString().endsWith("FINISHED") ? true : null);
			assertEquals("DOWNLOADING\nFINISHED", upgrade.getText().toString());
			assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
		}
		finally
		{
			// The served APK is cleared even on failure so later tests do not get it.
			MobiService.setApk(null);
		}
	}
}
