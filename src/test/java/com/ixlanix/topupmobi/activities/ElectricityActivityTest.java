/*
 * Exercises the electricity screen against MobiService. It covers the vend reached from the main
 * page with its input checks and balance debit, and the error dialog when the confirm-customer,
 * reprint or advice call gets no reply. It also covers reprints, key changes with their reprint
 * and confirm request, and a vend whose reply is lost and recovered by Advice. The helpers share
 * one path: log in, launch the screen, fill its fields, click, then wait for the next sale
 * receipt. Because MainActivity.lastClientMsgIDComplete is static, open first takes in the receipt
 * of a sale that an earlier test left incomplete.
 */
package com.ixlanix.topupmobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.TestSupport;

import mobiservice.MobiService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElectricityActivityTest
{
	private static final String CELL = "841234567";

	@Test
	public void vendFromElectricityPage()
	{
		MainActivity main = TestSupport.launch(MainActivity.class, TestSupport.logIn(CELL, "1234"));
		main.findViewById(R.id.ibtnMainElectricity).performClick();
		assertEquals(1, MainActivity.pager.getCurrentItem());
		main.findViewById(R.id.btnElectricityPage).performClick();
		ElectricityActivity e = open(TestSupport.nextStarted(ElectricityActivity.class));
		field(e, R.id.etElectricityMeternumber).setText("04040404040");
		e.findViewById(R.id.btnElectricitySendRequest).performClick();
		// With no amount typed, the lookup is refused and the message shows in the customer field,
		// not in a dialog.
		assertEquals("PLEASE ENTER CORRECT AMOUNT", field(e, R.id.etElectricityConfirmCustomer).getText().toString());
		field(e, R.id.etElectricityAmount).setText("0");
		e.findViewById(R.id.btnElectricitySendRequest).performClick();
		// An amount of 0 gets a message different from an empty amount, and the confirm button
		// stays off.
		assertEquals("PLEASE ENTER AMOUNT", field(e, R.id.etElectricityConfirmCustomer).getText().toString());
		assertFalse(e.findViewById(R.id.btnElectricityConfirmRequest).isEnabled());

		// The balance is read first so that the debit can be checked exactly; for example, 500
		// before must be 400 after this vend of 100.
		double before = MobiService.balance(CELL);
		assertEquals("PEDRO LANGA", vend(e, "04040404040", "100"));
		String rcpt = receipt().getStringExtra("rcpt");
		assertTrue(rcpt, rcpt.contains("METER: 04040404040") && rcpt.contains("{C3}TOKEN: ") && rcpt.contains("AMOUNT: 100.00 MT"));
		assertEquals(before - 100, MobiService.balance(CELL), 0.001);
		// The test ends only once no ElectricityActivity worker thread is still running.
		TestSupport.workersEnd(ElectricityActivity.class);
	}

	@Test
	public void noReplyShowsTheErrorDialog()
	{
		ElectricityActivity e = open();
		field(e, R.id.etElectricityMeternumber).setText("04040404040");
		field(e, R.id.etElectricityAmount).setText("50");
		// unreachable points the URL at a port that nothing listens on, so the call fails and the
		// screen shows its error dialog. The URL is restored before the next call.
		assertEquals("Error, please try again", TestSupport.unreachable("URL_CONFIRMCUSTOMER", () -> e.findViewById(R.id.btnElectricitySendRequest).performClick()));

		ElectricityActivity r = open();
		field(r, R.id.etElectricityMeternumber).setText("04040404040");
		assertEquals("Error, please try again", TestSupport.unreachable("URL_REPRINT", () -> r.findViewById(R.id.btnElectricityReprint).performClick()));

		MainActivity.lastClientMsgIDComplete = false;   // a sale left incomplete: the screen asks Advice at once
		assertEquals("Error, please try again", TestSupport.unreachable("URL_ADVICE",
				() -> TestSupport.launch(ElectricityActivity.class, new Intent(RuntimeEnvironment.getApplication(), ElectricityActivity.class))));
	}

	@Test
	public void reprintLastAndByMeter()
	{
		vend(open(), "04040404040", "50");
		String sold = receipt().getStringExtra("smsrcpt");

		// With the meter field empty, Reprint brings back the last sale, marked as a reprint and
		// carrying the same SMS text.
		open().findViewById(R.id.btnElectricityReprint).performClick();
		Intent last = receipt();
		assertEquals(sold, last.getStringExtra("smsrcpt"));
		assertTrue(last.getStringExtra("rcpt").contains("*** REPRINT ***"));

		ElectricityActivity e = open();
		field(e, R.id.etElectricityMeternumber).setText("04040404040");
		e.findViewById(R.id.btnElectricityReprint).performClick();
		assertEquals(sold, receipt().getStringExtra("smsrcpt"));
		// The Reprint request for the typed meter must send it as msno.
		assertEquals("04040404040", MobiService.lastRequest("Reprint").optString("msno"));
	}

	@Test
	public void keyChangeThenReprintKeys()
	{
		ElectricityActivity e = open();
		keyChange(e, "04040404040");
		Intent receipt = receipt();
		String rcpt = receipt.getStringExtra("rcpt");
		assertTrue(rcpt, rcpt.contains("SGC/KRN/TI: 123456/1/01") && rcpt.contains("AT/TT: 07/02") && rcpt.contains("TOKEN 2: "));
		// The screen finishes after a key change; this waits for that before a new screen is
		// opened.
		TestSupport.waitFor("the screen to close", () -> e.isFinishing() ? e : null);

		ElectricityActivity again = open();
		field(again, R.id.etElectricityMeternumber).setText("04040404040");
		again.findViewById(R.id.btnElectricityReprintKeyChange).performClick();
		Intent reprint = receipt();
		assertEquals(receipt.getStringExtra("smsrcpt"), reprint.getStringExtra("smsrcpt"));
		assertTrue(reprint.getStringExtra("rcpt").contains("*** REPRINT ***"));
	}

	@Test
	public void keyChangeNeedingConfirmSendsTheReplysValues() throws Exception
	{
		ElectricityActivity e = open();
		// This meter leads to a KeyChangeConfirm request after the KeyChange. The test checks that
		// request against the KeyChange and against the receipt.
		keyChange(e, "04040404057");
		String sms = receipt().getStringExtra("smsrcpt");
		TestSupport.waitFor("the screen to close", () -> e.isFinishing() ? e : null);
		JSONObject confirm = MobiService.lastRequest("KeyChangeConfirm");
		assertEquals(MobiService.lastRequest("KeyChange").getString("clientMsgID"), confirm.getString("confirmOrigRef"));
		// confirmData is the two tokens from the SMS receipt joined with their spaces removed; for
		// example, TOKEN 1: 1111 2222 and TOKEN 2: 3333 4444 give 1111222233334444.
		assertEquals(sms.replaceAll("(?s).*TOKEN 1: ([0-9 ]+)\nTOKEN 2: ([0-9 ]+).*", "$1$2").replace(" ", ""), confirm.getString("confirmData"));
		assertTrue(sms.contains("DATE: " + confirm.getString("confirmOrigDate")));
	}

	@Test
	public void vendWithLostReplyRecoversReceiptByAdvice() throws Exception
	{
		ElectricityActivity e = open();
		TestSupport.clearDialogs();
		// With this meter the vend's reply is lost; the screen still produces the receipt through
		// an Advice request.
		vend(e, "04040404088", "20");
		String rcpt = receipt().getStringExtra("rcpt");
		assertTrue(rcpt, rcpt.contains("METER: 04040404088") && rcpt.contains("{C3}TOKEN: "));
		assertEquals(MobiService.lastRequest("CreditVend").getString("clientMsgID"), MobiService.lastRequest("Advice").getString("adviceReqMsgID"));
		// Dialogs were cleared before the vend, so this must be the connection error shown while
		// recovering it.
		assertTrue(TestSupport.dialogText().startsWith("Error connecting to server."));
	}

	private static EditText field(Activity a, int id)
	{
		return (EditText) a.findViewById(id);
	}

	/** The next receipt screen; the main screen's unread message, shown in the same screen, is passed over. */
	private static Intent receipt()
	{
		Intent i = TestSupport.nextStarted(AirtimeConfirmationActivity.class);
		// Sale receipts start with the TOPUPMOBI header. Any other receipt screen, such as the
		// unread message, is consumed, and the search recurses to the next one.
		return i.getStringExtra("rcpt").startsWith("{AC}{BS}{C2}TOPUPMOBI") ? i : receipt();
	}

	/** Logs in and opens the electricity screen, as the Electricity page does. */
	private static ElectricityActivity open()
	{
		TestSupport.logIn(CELL, "1234");
		return open(new Intent(RuntimeEnvironment.getApplication(), ElectricityActivity.class));
	}

	/** Opens the electricity screen; a sale that an earlier test left incomplete is first recovered by Advice: its receipt is passed over. */
	private static ElectricityActivity open(Intent intent)
	{
		ElectricityActivity e = TestSupport.launch(ElectricityActivity.class, intent);
		// An incomplete sale is recovered when the screen launches. Its receipt is drained here so
		// that later receipt() calls see this test's own sale.
		if (!MainActivity.lastClientMsgIDComplete) receipt();
		return e;
	}

	/** Looks the meter up, confirms the vend and gives the customer name the lookup showed. */
	private static String vend(ElectricityActivity e, String meter, String amount)
	{
		field(e, R.id.etElectricityMeternumber).setText(meter);
		field(e, R.id.etElectricityAmount).setText(amount);
		e.findViewById(R.id.btnElectricitySendRequest).performClick();
		// The confirm button comes on only after the lookup has answered, so polling it waits out
		// the worker thread.
		TestSupport.waitFor("the customer", () -> e.findViewById(R.id.btnElectricityConfirmRequest).isEnabled() ? e : null);
		assertFalse(field(e, R.id.etElectricityMeternumber).isEnabled() || field(e, R.id.etElectricityAmount).isEnabled());   // the vend sends what was looked up
		String customer = field(e, R.id.etElectricityConfirmCustomer).getText().toString();
		e.findViewById(R.id.btnElectricityConfirmRequest).performClick();
		return customer;
	}

	/** Opens the key change screen for the meter, fills the tokens in and returns its result to the electricity screen. */
	private static void keyChange(ElectricityActivity e, String meter)
	{
		field(e, R.id.etElectricityMeternumber).setText(meter);
		e.findViewById(R.id.btnElectricityUpdateMeterKey).performClick();
		Intent request = TestSupport.nextStarted(ElectricityKeyChangeActivity.class);
		ElectricityKeyChangeActivity k = TestSupport.launch(ElectricityKeyChangeActivity.class, request);
		assertEquals(meter, field(k, R.id.etElecPage3MeterNumber).getText().toString());
		field(k, R.id.etElecPage3Sgc).setText("123456");
		field(k, R.id.etElecPage3Krn).setText("1");
		field(k, R.id.etElecPage3Ti).setText("01");
		field(k, R.id.etElecPage3At).setText("07");
		field(k, R.id.etElecPage3Tt).setText("02");
		k.findViewById(R.id.btnElecKeyChangeProceed).performClick();
		assertTrue(k.isFinishing());
		// The key change screen's result code and Intent are handed back to the electricity screen
		// by hand, as Android would deliver them.
		shadowOf(e).receiveResult(request, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
	}
}
