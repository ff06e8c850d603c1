/*
 * Tests the INSS page of the main screen, page 4. lookUp types a contributor number and presses
 * the lookup button, and each test then waits for the pay button to become visible. One test
 * checks the details text, the receipt and the amount sent. The other checks that a refused lookup
 * hides pay and clears the details, then pays a contributor whose payment stays unconfirmed and
 * checks that the receipt is fetched by Advice. ReportFragmentTest also uses lookUp to make a
 * sale.
 */
package com.ixlanix.topupmobi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.TestSupport;

import mobiservice.MobiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class INSSFragmentTest
{
	@Before
	public void freshService()
	{
		MobiService.reset();   // the seeded agent's balance covers these sales whatever ran before
	}

	/** Types the contributor number on the INSS page and looks it up. */
	static MainActivity lookUp(String number)
	{
		MainActivity main = TestSupport.mainPage(4);
		((TextView) main.findViewById(R.id.etINSSContributorNumber)).setText(number);
		main.findViewById(R.id.btnINSSGetInformation).performClick();
		return main;
	}

	@Test
	public void looksUpPaysAndShowsTheReceipt() throws Exception
	{
		MainActivity main = lookUp("100200300");
		View pay = main.findViewById(R.id.btnINSSPay);
		// The pay view already exists before the reply arrives, so it is its visibility that shows
		// the contributor has been found.
		TestSupport.waitFor("the contributor", () -> pay.getVisibility() == View.VISIBLE ? pay : null);
		assertEquals("NAME : CONSTRUCOES LDA\nPERIOD : 2024-03\nAMOUNT : 1250.00",
				((TextView) main.findViewById(R.id.tvINSSDetails)).getText().toString());
		pay.performClick();
		Intent receipt = TestSupport.receipt("INSS PAYMENT");
		assertTrue(receipt.getStringExtra("rcpt").contains("CONTRIBUTOR NO: 100200300"));
		assertTrue(receipt.getStringExtra("rcpt").contains("AMOUNT: 1250.00 MT"));
		// The amount goes to the service as text with two decimals, not as a number.
		assertEquals("1250.00", MobiService.lastRequest("INSSPMNT").getString("amount"));
	}

	@Test
	public void refusalShowsTheServiceTextHidesPayAndAnUnconfirmedPaymentGetsItsReceiptByAdvice() throws Exception
	{
		MainActivity main = lookUp("100200300");
		View pay = main.findViewById(R.id.btnINSSPay);
		TestSupport.waitFor("the contributor", () -> pay.getVisibility() == View.VISIBLE ? pay : null);
		TestSupport.clearDialogs();
		((TextView) main.findViewById(R.id.etINSSContributorNumber)).setText("999");
		// 999 matches no contributor, so the dialog shows the refusal text the service sends back.
		main.findViewById(R.id.btnINSSGetInformation).performClick();
		assertEquals("Contributor 999 not found", TestSupport.dialogText());
		// A refused lookup leaves nothing to pay: not the contributor looked up before.
		assertEquals(View.INVISIBLE, pay.getVisibility());
		assertEquals("", ((TextView) main.findViewById(R.id.tvINSSDetails)).getText().toString());

		((TextView) main.findViewById(R.id.etINSSContributorNumber)).setText("100200999");
		// 100200999 is a contributor whose payment the service leaves unconfirmed, so the receipt
		// below can only come through Advice.
		main.findViewById(R.id.btnINSSGetInformation).performClick();
		TestSupport.waitFor("the contributor", () -> pay.getVisibility() == View.VISIBLE ? pay : null).performClick();
		TestSupport.receipt("INSS PAYMENT");
		// Advice must name the clientMsgID of that unconfirmed INSSPMNT, because that is how the
		// service finds the sale whose receipt it returns.
		assertEquals(MobiService.lastRequest("INSSPMNT").getString("clientMsgID"),
				MobiService.lastRequest("Advice").getString("adviceReqMsgID"));
	}
}
