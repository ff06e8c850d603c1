/*
 * Tests the Airtime page's request button around a sale and a refused purchase, and a purchase
 * that fails after the screen is gone. After a sale or a refusal for a low balance, pressing the
 * button again offers to reprint the last voucher, and the reprint carries the sold PIN. The last
 * test points URL_VOUCHER at a local socket that accepts but never answers, destroys the activity
 * while the purchase waits, then closes the socket and checks that the error dialog still appears.
 */
package com.ixlanix.topupmobi.fragments;

import static com.ixlanix.topupmobi.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.activities.AirtimeConfirmationActivity;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AirtimeFragmentTest
{
	@Test
	public void printWithNothingPickedReprintsLastVoucher() throws Exception
	{
		MainActivity main = mainPage(0);
		// Returns the Intent of the receipt for the VODACOM 20 MT sale.
		Intent sold = buyVoucher(main, R.id.ibtnVoucherVodacom, R.id.ibtnVodacom20mt);
		// The receipt screen is shown, as after a real sale.
		launch(AirtimeConfirmationActivity.class, sold);
		clearDialogs();
		// Pressed again after the sale, the button offers a reprint instead of a new purchase.
		main.findViewById(R.id.btnAirtimeRequest).performClick();
		assertEquals("Reprint last voucher?", dialogText());
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		Intent again = receipt("*** REPRINT ***");
		// The reprint's rcpt text contains the PIN of the voucher just sold.
		assertTrue(again.getStringExtra("rcpt").contains(sold.getStringExtra("pinNumber")));
		workersEnd(AirtimeFragment.class);
	}

	@Test
	public void refusedPurchaseThenPrintOffersReprint() throws Exception
	{
		MainActivity main = launch(MainActivity.class, logIn("829876543", "4321")); // 5 MT balance
		pick(main, R.id.btnVoucher, R.id.ibtnVoucherVodacom);
		pick(main, R.id.btnDenomination, R.id.ibtnVodacom20mt);
		clearDialogs();
		main.findViewById(R.id.btnAirtimeRequest).performClick();
		// Reads the purchase question so its dialog is up before YES is pressed.
		dialogText();
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		// The 5 MT account cannot pay 20 MT, so the service refuses.
		assertTrue(dialogText().startsWith("Insufficient balance"));
		clearDialogs();
		// After a refused purchase the button still offers a reprint.
		main.findViewById(R.id.btnAirtimeRequest).performClick();
		assertEquals("Reprint last voucher?", dialogText());
	}

	@Test
	public void purchaseFailingAfterLeavingTheScreenSaysSo() throws Exception
	{
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, logIn("841234567", "1234")).setup();
		String url = MainActivity.URL_VOUCHER;
		try (ServerSocket silent = new ServerSocket(0))
		{
			// The port is replaced with the silent socket's, so the connection opens but no reply
			// ever comes.
			MainActivity.URL_VOUCHER = url.replace(":18443", ":" + silent.getLocalPort());
			pick(c.get(), R.id.btnVoucher, R.id.ibtnVoucherVodacom);
			pick(c.get(), R.id.btnDenomination, R.id.ibtnVodacom20mt);
			c.get().findViewById(R.id.btnAirtimeRequest).performClick();
			pressDialog(AlertDialog.BUTTON_POSITIVE);
			// accept returns once the app has connected and is waiting for the answer.
			Socket inFlight = silent.accept(); // the purchase is in flight
			// The activity is torn down while the request is still pending.
			c.pause().stop().destroy();
			clearDialogs();
			// Closing the connection makes the pending purchase fail with the activity already
			// gone.
			inFlight.close();
		}
		finally
		{
			// URL_VOUCHER is static, so it is restored even when the test fails.
			MainActivity.URL_VOUCHER = url;
		}
		// The failure is still reported in a dialog after the screen is gone.
		assertEquals("Error, please try again", dialogText());
	}
}
