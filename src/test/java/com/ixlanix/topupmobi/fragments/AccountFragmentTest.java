/*
 * Tests two actions reached from the account page, page 6 of MainActivity: changing the password
 * and loading the balance with a MOZPIN. Each test opens its screen from that page, first sends
 * input that must be refused, mismatched new passwords or an 8-digit PIN, then valid input. The
 * PIN test also checks the failure while the service URL is unreachable and that the fields can be
 * used again afterwards.
 */
package com.ixlanix.topupmobi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.TestSupport;
import com.ixlanix.topupmobi.activities.NewPasswordActivity;
import com.ixlanix.topupmobi.activities.RechargeMozPinActivity;

import mobiservice.MobiService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest
{
	@After
	public void forgetChanges()
	{
		MobiService.reset();   // the seeded agent's password and the used MOZPIN, for the other tests
	}

	/**
	 * Sets the text of the TextView with that id on the given screen.
	 */
	private static void type(Activity a, int id, String text)
	{
		((TextView) a.findViewById(id)).setText(text);
	}

	@Test
	public void mismatchedNewPasswordsRefusedThenPasswordChanged()
	{
		MainActivity main = TestSupport.mainPage(6);
		TestSupport.workersEnd(MainActivity.class);   // the login's message fetch, which a changed password would refuse
		main.findViewById(R.id.btnAccountChangePassword).performClick();
		NewPasswordActivity np = TestSupport.launch(NewPasswordActivity.class, TestSupport.nextStarted(NewPasswordActivity.class));
		type(np, R.id.etNewCellNumber, "841234567");
		type(np, R.id.etNewOldPassword, "1234");
		type(np, R.id.etNewPassword1, "5678");
		type(np, R.id.etNewPassword2, "5679");
		// The last recorded ChangePassword request, kept so the refused save can be shown by
		// identity to have sent nothing.
		JSONObject before = MobiService.lastRequest("ChangePassword");
		np.findViewById(R.id.btnNewSavePassword).performClick();
		ImageView retype = (ImageView) np.findViewById(R.id.ivNewPasswordPassword2);
		// The refusal sets the wrong drawable beside the second password; getCreatedFromResId
		// shows which resource it came from.
		TestSupport.waitFor("the refusal", () -> retype.getDrawable() != null
				&& shadowOf(retype.getDrawable()).getCreatedFromResId() == R.drawable.wrong ? retype : null);
		// The same object means no new ChangePassword request was recorded.
		assertSame(before, MobiService.lastRequest("ChangePassword"));

		type(np, R.id.etNewPassword2, "5678");
		TestSupport.clearDialogs();
		np.findViewById(R.id.btnNewSavePassword).performClick();
		// With matching passwords the change goes through and its dialog confirms it.
		assertEquals("Password changed successfully", TestSupport.dialogText());
		TestSupport.workersEnd(NewPasswordActivity.class);
		// The new password must now log in.
		TestSupport.logIn("841234567", "5678");
	}

	@Test
	public void mozPinOfWrongLengthRefusedThenBalanceLoaded()
	{
		TestSupport.mainPage(6).findViewById(R.id.btnAccountMozPin).performClick();
		RechargeMozPinActivity pin = TestSupport.launch(RechargeMozPinActivity.class, TestSupport.nextStarted(RechargeMozPinActivity.class));
		// Eight digits are refused; the nine-digit PIN below gets through to the service.
		type(pin, R.id.etRechargeMozPinPin, "12345678");
		TestSupport.clearDialogs();
		pin.findViewById(R.id.btnRechargeMozPinReq).performClick();
		assertEquals("Incorrect PIN, please try again.", TestSupport.dialogText());

		// Read before the load so the check below can expect exactly 500 more.
		double balance = MobiService.balance("841234567");
		type(pin, R.id.etRechargeMozPinPin, "123456789");
		// With the URL unreachable the request fails and the retry message is shown.
		assertEquals("Error, please try again", TestSupport.unreachable("URL_MOZPINRECHARGE", () -> pin.findViewById(R.id.btnRechargeMozPinReq).performClick()));
		TestSupport.pressDialog(AlertDialog.BUTTON_NEUTRAL);
		// Both the button and the PIN field must be enabled again so the same PIN can be resent.
		assertTrue(pin.findViewById(R.id.btnRechargeMozPinReq).isEnabled() && pin.findViewById(R.id.etRechargeMozPinPin).isEnabled());
		TestSupport.clearDialogs();
		pin.findViewById(R.id.btnRechargeMozPinReq).performClick();
		// MainActivity.df formats 500 the way the app shows amounts, so the expected text follows
		// that format.
		assertEquals("Your account was successfully loaded with " + MainActivity.df.format(500) + " MT", TestSupport.dialogText());
		assertEquals(balance + 500, MobiService.balance("841234567"), 0.001);
		// Lets the screen's workers finish before the reset in @After.
		TestSupport.workersEnd(RechargeMozPinActivity.class);
	}
}
