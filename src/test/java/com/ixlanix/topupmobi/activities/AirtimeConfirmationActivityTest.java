/*
 * Drives the receipt screen that sales and messages open. One test buys a voucher on each of three
 * networks and checks the tel: URI of the dial button for each. It then checks that the SMS, email
 * and share buttons of the last receipt carry the Intent's smsrcpt text. The other test lets the
 * main screen open its unread message on the same receipt screen and checks that the dial and
 * share buttons are hidden while print stays visible.
 */
package com.ixlanix.topupmobi.activities;

import static com.ixlanix.topupmobi.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;

import mobiservice.MobiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirtimeConfirmationActivityTest
{
	/** Clicks that button of the receipt screen and returns the next started Intent with that action. */
	private static Intent click(AirtimeConfirmationActivity r, int id, String action)
	{
		r.findViewById(id).performClick();
		// Started Intents with any other action are consumed and skipped, so the first one with
		// the wanted action is returned.
		return waitFor(action, () -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && action.equals(i.getAction()) ? i : null;
		});
	}

	@Test
	public void voucherReceiptDialsAndShares() throws Exception
	{
		MainActivity main = mainPage(0);
		int[][] buys = {{R.id.ibtnVoucherVodacom, R.id.ibtnVodacom10mt}, {R.id.ibtnVoucherMcel, R.id.ibtnMcel10mt},
				{R.id.ibtnVoucherMovitel, R.id.ibtnMovitel10mt}};
		String[] dial = {"*100*01*", "*133*", "*150*"};
		Intent sold = null;
		AirtimeConfirmationActivity r = null;
		for (int k = 0; k < 3; k++)
		{
			sold = buyVoucher(main, buys[k][0], buys[k][1]);
			r = launch(AirtimeConfirmationActivity.class, sold);
			// The expected number is the network's prefix, the pinNumber extra and %23, the
			// URI-encoded "#"; for example, a pin 1234 on the first network gives
			// tel:*100*01*1234%23.
			assertEquals("tel:" + dial[k] + sold.getStringExtra("pinNumber") + "%23",
					click(r, R.id.ibtnAirtimeConfirmationTelephone, Intent.ACTION_DIAL).getDataString());
		}
		// After the loop, sold and r hold the third purchase, so sharing is checked only on that
		// receipt.
		String sms = sold.getStringExtra("smsrcpt");
		assertEquals(sms, click(r, R.id.ibtnAirtimeConfirmationSMS, Intent.ACTION_SENDTO).getStringExtra("sms_body"));
		Intent mail = click(r, R.id.ibtnAirtimeConfirmationEmail, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(sms, mail.getStringExtra(Intent.EXTRA_TEXT));
		Intent whatsApp = click(r, R.id.ibtnAirtimeConfirmationWhatsApp, Intent.ACTION_SEND);
		assertEquals("com.whatsapp", whatsApp.getPackage());
		assertEquals(sms, whatsApp.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void messageReceiptHidesShareAndDialIcons()
	{
		MobiService.reset(); // the WELCOME message is unread again, so the main screen opens it on a receipt screen
		mainPage(0);
		// The message is recognised by its icons extra NONE; any other started Intent, such as a
		// sale receipt, is passed over.
		Intent message = waitFor("the message", () -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && "NONE".equals(i.getStringExtra("icons")) ? i : null;
		});
		AirtimeConfirmationActivity r = launch(AirtimeConfirmationActivity.class, message);
		for (int id : new int[] {R.id.ibtnAirtimeConfirmationTelephone, R.id.ibtnAirtimeConfirmationSMS,
				R.id.ibtnAirtimeConfirmationEmail, R.id.ibtnAirtimeConfirmationWhatsApp})
			assertEquals(View.INVISIBLE, r.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.ibtnAirtimeConfirmationPrint).getVisibility());
	}
}
