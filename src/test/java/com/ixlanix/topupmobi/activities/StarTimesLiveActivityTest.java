/*
 * Tests the StarTimes and TMT live payment screen, with pay typing a card number, looking up the
 * customer, waiting for the confirm button, entering the amount, accepting the confirmation and
 * returning the receipt Intent. One test pays a STAR card from the Airtime page and checks the
 * details, request type and balance. Another pays a TMT card on a screen launched with type TMT.
 * The last checks that an unknown card shows the service's text and leaves the confirm button
 * hidden.
 */
package com.ixlanix.topupmobi.activities;

import static com.ixlanix.topupmobi.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;

import mobiservice.MobiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarTimesLiveActivityTest
{
	/** Looks the card up, enters the amount and pays it ("Pagar"); returns the receipt. */
	private static Intent pay(StarTimesLiveActivity a, String card, String amount, String rcpt)
	{
		((TextView) a.findViewById(R.id.etStarSmartCardNumber)).setText(card);
		a.findViewById(R.id.btnStarGetInformation).performClick();
		// The confirm button turns visible only after a lookup succeeds, so the amount is typed
		// after that.
		waitFor("the customer", () -> a.findViewById(R.id.btnStarConfirmPayment).getVisibility() == View.VISIBLE ? true : null);
		((TextView) a.findViewById(R.id.etStarAmount)).setText(amount);
		a.findViewById(R.id.btnStarConfirmPayment).performClick();
		// The positive button of the confirmation dialog sends the payment.
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		// Returns the Intent of the receipt that matches rcpt.
		return receipt(rcpt);
	}

	@Test
	public void payStarTimesCardFromAirtimePage() throws Exception
	{
		MainActivity main = mainPage(0);
		pick(main, R.id.btnVoucher, R.id.ibtnVoucherStarTimes);
		pick(main, R.id.btnDenomination, R.id.ibtnStarTimesLive);
		main.findViewById(R.id.btnAirtimeRequest).performClick();
		StarTimesLiveActivity a = launch(StarTimesLiveActivity.class, nextStarted(StarTimesLiveActivity.class));
		double before = MobiService.balance("841234567");
		pay(a, "01234567890", "500", "STARTIMES PAYMENT");
		assertTrue(((TextView) a.findViewById(R.id.tvStarDetails)).getText().toString().contains("LUIS MONDLANE"));
		// Both card kinds go out as StarPayment requests, told apart by their type field.
		assertEquals("STAR", MobiService.lastRequest("StarPayment").optString("type"));
		// Exactly the 500 typed is taken from the agent's balance.
		assertEquals(before - 500, MobiService.balance("841234567"), 0.001);
	}

	@Test
	public void payTmtCard()
	{
		logIn("841234567", "1234");
		StarTimesLiveActivity a = launch(StarTimesLiveActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), StarTimesLiveActivity.class).putExtra("type", "TMT"));
		// The type extra decides the screen's title.
		assertEquals("TMT LIVE", ((TextView) a.findViewById(R.id.tvStarTitle)).getText().toString());
		Intent receipt = pay(a, "7001002003", "250", "TMT PAYMENT");
		// The typed amount reaches the request unchanged.
		assertEquals("250", MobiService.lastRequest("StarPayment").optString("amount"));
		// The receipt text in smsrcpt carries the customer name the lookup returned.
		assertTrue(receipt.getStringExtra("smsrcpt").contains("ALBERTO GUAMBE"));
	}

	@Test
	public void unknownCardIsRefusedWithServiceText()
	{
		logIn("841234567", "1234");
		StarTimesLiveActivity a = launch(StarTimesLiveActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), StarTimesLiveActivity.class).putExtra("type", "STAR"));
		((TextView) a.findViewById(R.id.etStarSmartCardNumber)).setText("7001002003");
		a.findViewById(R.id.btnStarGetInformation).performClick();
		// The card paid as TMT above is looked up on a STAR screen, and the service's own refusal
		// text is shown.
		assertEquals("Smart card 7001002003 not found", dialogText());
		// A failed lookup keeps payment unavailable.
		assertEquals(View.GONE, a.findViewById(R.id.btnStarConfirmPayment).getVisibility());
	}
}
