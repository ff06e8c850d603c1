/*
 * Drives the live airtime screen MzLiveActivity through Robolectric, with proceed filling the
 * number and amount fields and tapping Proceed for both tests. The first test reaches the screen
 * from the Airtime page once per network, checks the refusals for a bad number and a zero amount,
 * then sends 50 and checks the recorded request and the agent's balance. The second launches the
 * screen directly as VODACOM_LIVE and checks that the Advice request points back at the recharge
 * through its message ID.
 */
package com.ixlanix.topupmobi.activities;

import static com.ixlanix.topupmobi.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;

import mobiservice.MobiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MzLiveActivityTest
{
	/** Types the number and amount and presses Proceed. */
	private static void proceed(MzLiveActivity a, String number, String amount)
	{
		// Old dialogs are cleared first so that dialogText afterwards reads the dialog this tap
		// raised.
		clearDialogs();
		((TextView) a.findViewById(R.id.etMzLiveCellNumber)).setText(number);
		((TextView) a.findViewById(R.id.etMzLiveAmount)).setText(amount);
		a.findViewById(R.id.btnMzLiveProceed).performClick();
	}

	@Test
	public void liveTopUpForEachNetwork() throws Exception
	{
		MainActivity main = mainPage(0);
		// Each row holds the network picker id, its live denomination id, the MobiService
		// operation the recharge is recorded under, and a valid number for that network.
		Object[][] nets = {{R.id.ibtnVoucherVodacom, R.id.ibtnVodacomLive, "vodacomRecharge", "841112233"},
				{R.id.ibtnVoucherMcel, R.id.ibtnMcelLive, "mCelRecharge", "821112233"},
				{R.id.ibtnVoucherMovitel, R.id.ibtnMovitelLive, "movitelRecharge", "861112233"}};
		for (Object[] n : nets)
		{
			pick(main, R.id.btnVoucher, (Integer) n[0]);
			pick(main, R.id.btnDenomination, (Integer) n[1]);
			main.findViewById(R.id.btnAirtimeRequest).performClick();
			MzLiveActivity a = launch(MzLiveActivity.class, nextStarted(MzLiveActivity.class));
			// A letter inside the number must be refused before anything is sent.
			proceed(a, "84A1112233", "50");
			assertEquals("Deve Introduzir um Numero de Telemovel Valido", dialogText());
			// A valid number with an amount of 0 is refused with the value message.
			proceed(a, (String) n[3], "0");
			assertEquals("Valor deve ser um Numero", dialogText());
			// Read before the send so the check below can expect exactly 50 less.
			double before = MobiService.balance("841234567");
			proceed(a, (String) n[3], "50");
			assertFalse(a.findViewById(R.id.btnMzLiveProceed).isEnabled());   // no second tap while it is sent
			// Waits for the receipt that carries the number before the service's records are read.
			receipt((String) n[3]);
			// The screen's workers end before the request and balance are checked, so those reads
			// see the finished send.
			workersEnd(MzLiveActivity.class);
			assertEquals(n[3], MobiService.lastRequest((String) n[2]).optString("msisdn"));
			assertEquals(before - 50, MobiService.balance("841234567"), 0.001);
		}
	}

	@Test
	public void unconfirmedTopUpIsFetchedThroughAdvice()
	{
		logIn("841234567", "1234");
		MzLiveActivity a = launch(MzLiveActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MzLiveActivity.class).putExtra("vouchercode", "VODACOM_LIVE"));
		proceed(a, "840000099", "20");
		receipt("840000099");
		// The Advice request's adviceReqMsgID must equal the clientMsgID of the recharge it
		// follows up.
		assertEquals(MobiService.lastRequest("vodacomRecharge").optString("clientMsgID"),
				MobiService.lastRequest("Advice").optString("adviceReqMsgID"));
	}
}
