/*
 * Tests the TV Cabo live screen, with lookUp typing a contract number and tapping Get Information.
 * The first test checks that an empty contract sends no request, that a known contract shows its
 * details and the payment button, that a payment failing on an unreachable URL shows a retry
 * message and re-enables the button, and that the retry pays 1500.50. The second checks the
 * refusal text for an unknown contract and closes that dialog before the test ends.
 */
package com.ixlanix.topupmobi.activities;

import static com.ixlanix.topupmobi.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TVCaboLiveActivityTest
{
	private static void lookUp(TVCaboLiveActivity a, String contract)
	{
		((TextView) a.findViewById(R.id.etTVCaboContractNumber)).setText(contract);
		a.findViewById(R.id.btnTVCaboGetInformation).performClick();
	}

	@Test
	public void lookUpContractAndPay() throws Exception
	{
		MainActivity main = mainPage(0);
		pick(main, R.id.btnVoucher, R.id.ibtnVoucherTVCabo);
		pick(main, R.id.btnDenomination, R.id.ibtnTVCaboLive);
		main.findViewById(R.id.btnAirtimeRequest).performClick();
		TVCaboLiveActivity a = launch(TVCaboLiveActivity.class, nextStarted(TVCaboLiveActivity.class));
		// lastClientMsgID is read as a decimal number; the lookup below must use the next one, for
		// example 41 then 42.
		int msgID = Integer.parseInt(MainActivity.lastClientMsgID);
		// An empty contract must be refused without spending a message ID.
		lookUp(a, "");
		lookUp(a, "200123");
		TextView details = (TextView) a.findViewById(R.id.tvTVCaboDetails);
		waitFor("the contract", () -> details.getText().toString().contains("PAULO CHISSANO") ? true : null);
		// The empty contract made no call: the lookup took the next message ID.
		assertEquals(msgID + 1, MobiService.lastRequest("TVCaboConfirmCustomer").optInt("clientMsgID"));
		View proceed = a.findViewById(R.id.btnConfirmPayment);
		assertEquals(View.VISIBLE, proceed.getVisibility());
		double before = MobiService.balance("841234567");
		// unreachable returns the dialog text the block leads to while URL_TVCABOPAYMENT cannot be
		// reached.
		assertEquals("Error, please try again", unreachable("URL_TVCABOPAYMENT", () -> {
			proceed.performClick();
			pressDialog(AlertDialog.BUTTON_POSITIVE);
		}));
		// Dismissing the error must leave the payment button enabled for a retry.
		pressDialog(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(proceed.isEnabled());
		proceed.performClick();
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		// Disabled straight after the tap, before the answer, so it cannot be tapped twice.
		assertFalse(proceed.isEnabled());   // no second payment while one is sent
		receipt("TV CABO PAYMENT");
		// No amount is typed: the 1500.50 charged comes from the contract lookup.
		assertEquals(before - 1500.50, MobiService.balance("841234567"), 0.001);
		// Lets the screen's workers finish before the next test.
		workersEnd(TVCaboLiveActivity.class);
	}

	@Test
	public void unknownContractShowsServiceText()
	{
		logIn("841234567", "1234");
		TVCaboLiveActivity a = launch(TVCaboLiveActivity.class, new Intent(RuntimeEnvironment.getApplication(), TVCaboLiveActivity.class));
		lookUp(a, "777");
		assertEquals("Contract 777 not found", dialogText());
		// The app shows this dialog from its worker thread: close it, or that thread's window outlives the test.
		Dialog d = ShadowDialog.getLatestDialog();
		pressDialog(AlertDialog.BUTTON_NEUTRAL);
		// The lambda returns true once the dialog is no longer showing.
		waitFor("the dialog to close", () -> d.isShowing() ? null : true);
		workersEnd(TVCaboLiveActivity.class);
	}
}
