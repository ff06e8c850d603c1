/*
 * Tests the DSTV screen, which @Before opens from main page 2 after a service reset. An empty
 * smart card is refused by a dialog; a card lookup fills page 2 and enables the pay button of each
 * service the card has. The DSTV, GOtv, BoxOffice and upgrade payments then each end on a receipt
 * whose text is checked. Two tests make the lookup or the submit URL unreachable and expect the
 * error dialog. lookUp has to come before any page-2 button is pressed, because it waits for that
 * button to be enabled.
 */
package com.ixlanix.topupmobi.fragments;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.TestSupport;
import com.ixlanix.topupmobi.activities.DstvActivity;

import mobiservice.MobiService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DstvFragmentTest
{
	private DstvActivity dstv;

	@Before
	public void openDstvFromItsPage()
	{
		MobiService.reset();   // the seeded agent's balance covers these sales whatever ran before
		TestSupport.mainPage(2).findViewById(R.id.btnDstvPage).performClick();
		dstv = TestSupport.launch(DstvActivity.class, TestSupport.nextStarted(DstvActivity.class));
	}

	/** Looks the card up and waits for page 2 to enable the pay button of that service. */
	private void lookUp(String card, int payButton)
	{
		((TextView) dstv.findViewById(R.id.etDstvPage1SmartcardNumber)).setText(card);
		dstv.findViewById(R.id.btnDstvPage1GetInformation).performClick();
		// The lambda gives the button only when it exists and is enabled, and null while page 2 is
		// still missing or loading.
		TestSupport.waitFor("page 2", () -> {
			View b = dstv.findViewById(payButton);
			return b != null && b.isEnabled() ? b : null;
		});
	}

	private String text(int id)
	{
		return ((TextView) dstv.findViewById(id)).getText().toString();
	}

	@Test
	public void emptyCardRefusedThenPaysTheDstvDue()
	{
		// Clearing first keeps dialogText from reading a dialog left over from setup.
		TestSupport.clearDialogs();
		// The card field is still empty at this point, so this click must be refused.
		dstv.findViewById(R.id.btnDstvPage1GetInformation).performClick();
		assertEquals("Please ensure Smart Card is correct and try again", TestSupport.dialogText());
		// This card has a DSTV amount due, and the asserts below expect it to be shown as 1250.00.
		lookUp("4123456789", R.id.btnDstvPage2Dstv);
		assertEquals("J SITOE", text(R.id.tvDstvPage2Name));
		assertEquals("1250.00", text(R.id.etDstvPage2DstvAmount));
		dstv.findViewById(R.id.btnDstvPage2Dstv).performClick();
		// The payment is confirmed through a dialog, and its positive button sends it.
		TestSupport.pressDialog(BUTTON_POSITIVE);
		Intent receipt = TestSupport.receipt("DSTV PAYMENT");
		assertTrue(receipt.getStringExtra("rcpt").contains("SMART CARD: 4123456789"));
		assertTrue(receipt.getStringExtra("rcpt").contains("AMOUNT: 1250.00 MT"));
		TestSupport.workersEnd(DstvActivity.class);
	}

	@Test
	public void lookUpWithoutReplyShowsTheErrorDialog()
	{
		((TextView) dstv.findViewById(R.id.etDstvPage1SmartcardNumber)).setText("4123456789");
		// Only the lookup URL is unreachable here, so the failure comes from the first call the
		// screen makes.
		assertEquals("Error, please try again", TestSupport.unreachable("URL_DSTVCONFIRMCUSTOMER", () -> dstv.findViewById(R.id.btnDstvPage1GetInformation).performClick()));
	}

	@Test
	public void paymentWithoutReplyShowsTheErrorDialog()
	{
		// Card 4123456790 is the one whose GOtv button gets enabled, so the lookup succeeds and
		// only the payment call fails.
		lookUp("4123456790", R.id.btnDstvPage2Gotv);
		assertEquals("Error, please try again", TestSupport.unreachable("URL_DSTVSUBMITPAYMENT", () -> {
			dstv.findViewById(R.id.btnDstvPage2Gotv).performClick();
			TestSupport.pressDialog(BUTTON_POSITIVE);
		}));
	}

	@Test
	public void boxOfficePaysTheAmountEnteredAndRefusesNone()
	{
		lookUp("4123456789", R.id.btnDstvPage2BoxOffice);
		TestSupport.clearDialogs();
		// The BoxOffice amount field is still empty, so the press gives a dialog instead of a
		// payment.
		dstv.findViewById(R.id.btnDstvPage2BoxOffice).performClick();
		assertEquals("PLEASE ENTER AMOUNT FOR BOXOFFICE", TestSupport.dialogText());
		((TextView) dstv.findViewById(R.id.etDstvPage2BoxOfficeAmount)).setText("150");
		// The same button pays once 150 is typed, and the receipt shows it as 150.00.
		dstv.findViewById(R.id.btnDstvPage2BoxOffice).performClick();
		TestSupport.pressDialog(BUTTON_POSITIVE);
		assertTrue(TestSupport.receipt("BOXOFFICE PAYMENT").getStringExtra("rcpt").contains("AMOUNT: 150.00 MT"));
	}

	@Test
	public void goTvPaysTheDueAmount()
	{
		lookUp("4123456790", R.id.btnDstvPage2Gotv);
		assertEquals("450.00", text(R.id.etDstvPage2GotvAmount));
		dstv.findViewById(R.id.btnDstvPage2Gotv).performClick();
		TestSupport.pressDialog(BUTTON_POSITIVE);
		assertTrue(TestSupport.receipt("GOTV PAYMENT").getStringExtra("rcpt").contains("AMOUNT: 450.00 MT"));
	}

	@Test
	public void upgradePaysAProductForTwelveMonths() throws Exception
	{
		lookUp("4123456789", R.id.btnDstvPage2BoxOffice);
		dstv.findViewById(R.id.btnDstvPage2UpgradeBoxOffice).performClick();
		ListView products = TestSupport.waitFor("the products", () -> {
			ListView l = (ListView) dstv.findViewById(R.id.lvDstvPage3Products);
			return l != null && l.getChildCount() > 0 ? l : null;
		});
		assertEquals("BOX OFFICE MOVIE : 150.00 MT", ((TextView) products.getChildAt(0).findViewById(R.id.tvListItemText)).getText().toString());
		// Tapping the product row opens a list dialog of periods before the payment is confirmed.
		products.getChildAt(0).findViewById(R.id.btnListItem).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);   // 12 months
		TestSupport.pressDialog(BUTTON_POSITIVE);
		assertTrue(TestSupport.receipt("BOXOFFICE PAYMENT").getStringExtra("rcpt").contains("MONTHS: 12"));
		JSONObject paid = MobiService.lastRequest("DSTVSubmitPayment");
		// 1800.0 is the 150.00 product price times the 12 months picked, 150 × 12; the tolerance
		// allows for double rounding.
		assertEquals(1800.0, paid.getDouble("amt"), 0.001);
		// The product is sent in the addproducts array by its code, not by its description.
		assertEquals("BOXOF1", paid.getJSONArray("addproducts").getJSONObject(0).getString("code"));
	}
}
