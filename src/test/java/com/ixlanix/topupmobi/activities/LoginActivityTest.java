/*
 * Covers the login screen and what follows a login against MobiService. That includes the main
 * screen with its balance, refusal of a wrong password or an empty field, and registration then
 * activation with the SMS key. It also covers resetting a forgotten password, fetching the balance
 * again after a sale, the unread message and the messages web page, and the update prompt for a
 * newer service version. The password reset and version tests restore MobiService in finally
 * blocks, so later tests see the seed password and version again.
 */
package com.ixlanix.topupmobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.TestSupport;

import mobiservice.MobiService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	private static void type(Activity a, int id, String text)
	{
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String shown(double balance)
	{
		// Builds the balance button's text with MainActivity's shared formatter, padded with
		// spaces and MT, so the checks follow whatever df produces.
		return " " + MainActivity.df.format(balance) + " MT ";
	}

	@Test
	public void loginOpensMainWithBalance()
	{
		MainActivity main = TestSupport.launch(MainActivity.class, TestSupport.logIn("841234567", "1234"));
		assertEquals("841234567", MainActivity.CELLNUMBER);
		assertEquals(shown(MobiService.balance("841234567")), ((Button) main.findViewById(R.id.btnMainBalance)).getText().toString());
	}

	@Test
	public void loginRefusesWrongPasswordAndEmptyField()
	{
		// Built directly rather than through logIn, because the test stays on the login screen.
		MobiService.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.etLoginCellNumber, "841234567");
		type(login, R.id.etLoginPassword, "9999");
		TestSupport.clearDialogs();
		login.findViewById(R.id.btnLoginLogin).performClick();
		assertEquals("Wrong password", TestSupport.dialogText());
		// Keeps the Login request sent for the wrong password, to show that the empty-field click
		// below sends none.
		JSONObject last = MobiService.lastRequest("Login");
		type(login, R.id.etLoginPassword, "");
		TestSupport.clearDialogs();
		login.findViewById(R.id.btnLoginLogin).performClick();
		assertEquals("Please enter your cell number and password", TestSupport.dialogText());
		assertSame(last, MobiService.lastRequest("Login"));
	}

	@Test
	public void registerThenActivateWithSmsKeyThenLogIn()
	{
		MobiService.start();
		String cell = "845550001";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnLoginRegister).performClick();
		RegisterActivity reg = TestSupport.launch(RegisterActivity.class, TestSupport.nextStarted(RegisterActivity.class));
		type(reg, R.id.etRegisterName, "NEW SELLER");
		type(reg, R.id.etRegisterCellNumber, cell);
		type(reg, R.id.etRegisterPassword1, "5555");
		type(reg, R.id.etRegisterPassword2, "5555");
		// The first attempt runs against an unreachable URL and must show the error dialog; the
		// second, with the URL restored, registers.
		assertEquals("Error, please try again", TestSupport.unreachable("URL_REGISTER", () -> reg.findViewById(R.id.btnRegisterRegister).performClick()));
		TestSupport.clearDialogs();
		reg.findViewById(R.id.btnRegisterRegister).performClick();
		assertTrue(TestSupport.dialogText().startsWith("Thank you for Registering"));
		// The activation starts only after RegisterActivity's worker threads have ended.
		TestSupport.workersEnd(RegisterActivity.class);

		login.findViewById(R.id.btnLoginActivate).performClick();
		ActivationActivity act = TestSupport.launch(ActivationActivity.class, TestSupport.nextStarted(ActivationActivity.class));
		type(act, R.id.etActivationCellNumber, cell);
		// A key the service did not send must be refused.
		type(act, R.id.etActivationKey, "00000");
		assertEquals("Error, please try again", TestSupport.unreachable("URL_ACTIVATE", () -> act.findViewById(R.id.btnActivateActivate).performClick()));
		TestSupport.clearDialogs();
		act.findViewById(R.id.btnActivateActivate).performClick();
		assertEquals("Invalid activation key", TestSupport.dialogText());
		String sms = MobiService.lastSms(cell);
		// The key is the last word of the SMS recorded for the cell; for example, an SMS ending in
		// "key 48213" gives 48213.
		type(act, R.id.etActivationKey, sms.substring(sms.lastIndexOf(' ') + 1));
		TestSupport.clearDialogs();
		act.findViewById(R.id.btnActivateActivate).performClick();
		assertTrue(TestSupport.dialogText().startsWith("Welcome!"));
		TestSupport.workersEnd(ActivationActivity.class);

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A new login screen must come up with the activated cell number already filled in.
		assertEquals(cell, ((TextView) again.findViewById(R.id.etLoginCellNumber)).getText().toString());
		// Logging in with the registered password shows that the new account works end to end.
		TestSupport.logIn(cell, "5555");
	}

	@Test
	public void forgotPasswordResetsWithSmsCodeThenLogsIn()
	{
		MobiService.start();
		String cell = "829876543";
		// The finally block restores the account even when an assertion fails partway.
		try
		{
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			login.findViewById(R.id.btnLoginForgotPassword).performClick();
			ForgotPasswordActivity f = TestSupport.launch(ForgotPasswordActivity.class, TestSupport.nextStarted(ForgotPasswordActivity.class));
			type(f, R.id.etForgotCellNumber, cell);
			TestSupport.clearDialogs();
			f.findViewById(R.id.btnForgotGetCode).performClick();
			assertEquals("A recovery code was sent by SMS to " + cell, TestSupport.dialogText());
			String sms = MobiService.lastSms(cell);
			type(f, R.id.etForgotCode, sms.substring(sms.lastIndexOf(' ') + 1));
			type(f, R.id.etForgotPassword1, "8888");
			type(f, R.id.etForgotPassword2, "8888");
			TestSupport.clearDialogs();
			f.findViewById(R.id.btnForgotSavePassword).performClick();
			assertEquals("Password reset successfully", TestSupport.dialogText());
			TestSupport.workersEnd(ForgotPasswordActivity.class);
			TestSupport.logIn(cell, "8888");
		}
		finally
		{
			MobiService.reset(); // gives the account its seed password back
		}
	}

	@Test
	public void balanceButtonFetchesBalanceAgainAfterSale()
	{
		String cell = "841234567";
		MainActivity main = TestSupport.launch(MainActivity.class, TestSupport.logIn(cell, "1234"));
		Button balance = (Button) main.findViewById(R.id.btnMainBalance);
		double before = MobiService.balance(cell);
		MzLiveActivity live = TestSupport.launch(MzLiveActivity.class, new Intent(main, MzLiveActivity.class).putExtra("vouchercode", "VODACOM_LIVE"));
		type(live, R.id.etMzLiveCellNumber, "841112222");
		type(live, R.id.etMzLiveAmount, "50");
		live.findViewById(R.id.btnMzLiveProceed).performClick();
		// Polls MobiService until the debit shows, so the unchanged button text checked below is
		// not just a race.
		TestSupport.waitFor("the sale", () -> MobiService.balance(cell) < before ? true : null);
		assertEquals(shown(before), balance.getText().toString());
		balance.performClick();
		// Pressing the button fetches the balance again; for example, 500 before must now show the
		// text for 450.
		TestSupport.waitFor("the new balance", () -> shown(before - 50).equals(balance.getText().toString()) ? true : null);
	}

	@Test
	public void unreadMessageOpensOnReceiptScreenAndMessagesButtonOpensWeb()
	{
		MobiService.reset(); // message 501 unread again
		MainActivity main = TestSupport.launch(MainActivity.class, TestSupport.logIn("841234567", "1234"));
		Intent msg = TestSupport.nextStarted(AirtimeConfirmationActivity.class);
		// The icons extra NONE and the rcpt text mark this as the WELCOME message rather than a
		// sale receipt.
		assertEquals("NONE", msg.getStringExtra("icons"));
		assertEquals("{AC}{C1}WELCOME\r\nWelcome to TopUpMobi. New DSTV packages are available.", msg.getStringExtra("rcpt"));
		// The message is fetched on MainActivity's worker threads; waiting for them to end keeps
		// their started Intents from reaching nextStarted below.
		TestSupport.workersEnd(MainActivity.class);
		main.findViewById(R.id.btnMessages).performClick();
		Intent web = TestSupport.nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://mobile-service.example/Client/Messages.aspx", web.getDataString());
	}

	@Test
	public void newerServiceVersionShowsUpdatePrompt()
	{
		// A service version above the app's makes the main screen prompt for an update; the
		// finally block sets 1.0.61 back.
		MobiService.setVersion("1.0.62");
		try
		{
			Intent i = TestSupport.logIn("841234567", "1234");
			// Dialogs are cleared after login, so dialogText waits for the main screen's prompt
			// rather than an earlier dialog.
			TestSupport.clearDialogs();
			TestSupport.launch(MainActivity.class, i);
			assertEquals("NEW VERSION AVAILABLE, PLEASE UPDATE YOUR APPLICATION", TestSupport.dialogText());
		}
		finally
		{
			MobiService.setVersion("1.0.61");
		}
	}
}
