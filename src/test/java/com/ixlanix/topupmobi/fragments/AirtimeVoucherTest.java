/*
 * Tests picking a network and a denomination on the Airtime page. The picks set
 * MainActivity.VOUCHER_REQUEST, and the request button then asks to confirm a purchase, reports
 * that nothing is picked, or opens a live screen. buy picks both, checks the question, presses YES
 * and waits for the started activity whose Intent has a voucherCode extra. The tests check the
 * code sent in the Voucher request, the receipt Intent, the code for each network's denomination,
 * and the vouchercode extra each live choice passes on.
 */
package com.ixlanix.topupmobi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.TestSupport;
import com.ixlanix.topupmobi.activities.*;

import mobiservice.MobiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Airtime page (page 0 of MainActivity): the network and denomination pickers and the request button. */
@RunWith(RobolectricTestRunner.class)
public class AirtimeVoucherTest
{
	/**
	 * The MainActivity under test, launched afresh after a login before each test.
	 */
	private MainActivity main;

	@Before
	public void logIn()
	{
		main = TestSupport.launch(MainActivity.class, TestSupport.logIn("841234567", "1234"));
	}

	/** Picks the network and the denomination, presses the request button, answers YES; returns the receipt's Intent. */
	private Intent buy(int network, int denomination, String question) throws Exception
	{
		TestSupport.pick(main, R.id.btnVoucher, network);
		TestSupport.pick(main, R.id.btnDenomination, denomination);
		// Old dialogs are cleared so dialogText reads this purchase's question.
		TestSupport.clearDialogs();
		main.findViewById(R.id.btnAirtimeRequest).performClick();
		assertEquals(question, TestSupport.dialogText());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An unread service message also opens AirtimeConfirmationActivity: skip it
		return TestSupport.waitFor("the voucher receipt", () -> {
			// Started activities are taken one at a time; an Intent without voucherCode is dropped
			// and the wait goes on.
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && i.hasExtra("voucherCode") ? i : null;
		});
	}

	@Test
	public void buyVoucherSendsCodeAndOpensReceipt() throws Exception
	{
		Intent receipt = buy(R.id.ibtnVoucherVodacom, R.id.ibtnVodacom20mt, "VODACOM 20 MT?");
		// VODACOM 20 MT is sent as VOM000020.
		assertEquals("VOM000020", MobiService.lastRequest("Voucher").getString("voucherCode"));
		assertEquals(AirtimeConfirmationActivity.class.getName(), receipt.getComponent().getClassName());
		assertEquals("VOM000020", receipt.getStringExtra("voucherCode"));
		// The receipt text contains the PIN from pinNumber after the "PIN: " prefix.
		assertTrue(receipt.getStringExtra("rcpt").contains("PIN: " + receipt.getStringExtra("pinNumber")));
	}

	@Test
	public void mcelData150SendsMCD000150() throws Exception
	{
		// TMCEL DATA 150 MT is sent as MCD000150.
		buy(R.id.ibtnVoucherMcel, R.id.ibtnMcelData150mt, "TMCEL DATA 150 MT?");
		assertEquals("MCD000150", MobiService.lastRequest("Voucher").getString("voucherCode"));
	}

	@Test
	public void eachNetworkPickerLeadsToItsVoucherCode() throws Exception
	{
		// Each row holds the network picker, the class of the denomination screen it leads to, a
		// denomination on that screen, and the code that denomination must set.
		Object[][] rows = {
			{R.id.ibtnVoucherVodacom, VodacomActivity.class, R.id.ibtnVodacom50mt, "VOM000050"},
			{R.id.ibtnVoucherMcel, McelActivity.class, R.id.ibtnMcel300mt, "MCL000300"},
			{R.id.ibtnVoucherMovitel, MovitelActivity.class, R.id.ibtnMovitel100mt, "MOV000100"},
			{R.id.ibtnVoucherTdm, TdmActivity.class, R.id.ibtnTdm250mt, "TDM000250"},
			{R.id.ibtnVoucherIn, InActivity.class, R.id.ibtnIn899mt, "INM000899"},
			{R.id.ibtnVoucherMozPin, MozPinActivity.class, R.id.ibtnMozPin200mt, "MZP000200"},
			{R.id.ibtnVoucherZap, ZapActivity.class, R.id.ibtnZap1530mt, "ZAP001530"},
			{R.id.ibtnVoucherStarTimes, StarTimesActivity.class, R.id.ibtnStarTimesLive, "STARTTIMES_LIVE"},
			{R.id.ibtnVoucherTVCabo, TVCaboActivity.class, R.id.ibtnTVCaboLive, "TVCABO"},
			{R.id.ibtnVoucherTmt, TmtActivity.class, R.id.ibtnTmtLive, "TMT_LIVE"}};
		for (Object[] row : rows)
		{
			TestSupport.pick(main, R.id.btnVoucher, (Integer) row[0]);
			// pick returns the activity holding the picked button, so its class shows which
			// denomination screen the network opened.
			assertEquals(row[1], TestSupport.pick(main, R.id.btnDenomination, (Integer) row[2]).getClass());
			// VOUCHER_REQUEST is static and is checked straight after each pick.
			assertEquals(row[3], MainActivity.VOUCHER_REQUEST);
		}
	}

	@Test
	public void requestWithNothingPickedSaysPleaseSelect() throws Exception
	{
		// Passing 0 instead of a picker id leaves no voucher chosen.
		TestSupport.pick(main, R.id.btnVoucher, 0);
		TestSupport.clearDialogs();
		main.findViewById(R.id.btnAirtimeRequest).performClick();
		// With no voucher chosen the button only reports it.
		assertEquals("Please select a voucher", TestSupport.dialogText());
	}

	@Test
	public void liveChoicesOpenTheirScreens() throws Exception
	{
		// In each row the last column is the expected vouchercode extra, null for the screens that
		// get none.
		Object[][] rows = {
			{R.id.ibtnVoucherVodacom, R.id.ibtnVodacomLive, MzLiveActivity.class, "VODACOM_LIVE"},
			{R.id.ibtnVoucherMcel, R.id.ibtnMcelLive, MzLiveActivity.class, "MCL_LIVE"},
			{R.id.ibtnVoucherMovitel, R.id.ibtnMovitelLive, MzLiveActivity.class, "MOVITEL_LIVE"},
			{R.id.ibtnVoucherZap, R.id.ibtnZapLive, ZapLiveActivity.class, null},
			{R.id.ibtnVoucherTVCabo, R.id.ibtnTVCaboLive, TVCaboLiveActivity.class, null}};
		for (Object[] row : rows)
		{
			TestSupport.pick(main, R.id.btnVoucher, (Integer) row[0]);
			TestSupport.pick(main, R.id.btnDenomination, (Integer) row[1]);
			main.findViewById(R.id.btnAirtimeRequest).performClick();
			// The raw Class cast lets nextStarted take the class from the row; the started Intent
			// must carry that row's extra.
			assertEquals(row[3], TestSupport.nextStarted((Class) row[2]).getStringExtra("vouchercode"));
		}
	}
}
