/*
 * Tests the ZAP live screen, which loads a product list, lets a row be picked and asks for a
 * number in a dialog before paying. pickProductAndPay comes from the Airtime page and checks that
 * Proceed with nothing picked sends no payment before paying for the second product.
 * paymentWithNoServiceSaysTryAgain checks the retry message and that Proceed is enabled again.
 * recreatedScreenKeepsOnePage checks that recreating the activity leaves a single page in its
 * container.
 */
package com.ixlanix.topupmobi.activities;

import static com.ixlanix.topupmobi.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;

import mobiservice.MobiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZapLiveActivityTest
{
	@Test
	public void pickProductAndPay() throws Exception
	{
		MainActivity main = mainPage(0);
		pick(main, R.id.btnVoucher, R.id.ibtnVoucherZap);
		pick(main, R.id.btnDenomination, R.id.ibtnZapLive);
		main.findViewById(R.id.btnAirtimeRequest).performClick();
		ZapLiveActivity a = launch(ZapLiveActivity.class, nextStarted(ZapLiveActivity.class));
		ListView products = (ListView) a.findViewById(R.id.lvZapLivePage1Products);
		// getAdapter stays null until the products arrive, so waitFor polls it directly and
		// returns it.
		waitFor("the products", () -> products.getAdapter());
		assertEquals(3, products.getAdapter().getCount());
		a.findViewById(R.id.btnZapLiveProceed).performClick();
		// With nothing picked, Proceed only raises a dialog, accepted here; the message ID check
		// below shows no payment was sent.
		pressDialog(AlertDialog.BUTTON_POSITIVE);

		// getView builds row 1 afresh so its button can be pressed, which picks the second
		// product.
		products.getAdapter().getView(1, null, products).findViewById(R.id.btnListItem).performClick();
		double before = MobiService.balance("841234567");
		a.findViewById(R.id.btnZapLiveProceed).performClick();
		((EditText) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("5551234");
		// The dialog's view is the number field filled just above; accepting sends the payment.
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		// Disabled while the payment is in flight.
		assertFalse(a.findViewById(R.id.btnZapLiveProceed).isEnabled());   // no second payment while one is sent
		receipt("5551234");
		workersEnd(ZapLiveActivity.class);
		// The code sent is that of the picked product, ZAPMAX.
		assertEquals("ZAPMAX", MobiService.lastRequest("ZAPPayment").optString("code"));
		// Proceeding with nothing picked made no payment attempt: the payment took the message ID right after the products'.
		assertEquals(MobiService.lastRequest("ZAPAvailableProducts").optInt("clientMsgID") + 1,
				MobiService.lastRequest("ZAPPayment").optInt("clientMsgID"));
		// 1530 is the picked product's price.
		assertEquals(before - 1530, MobiService.balance("841234567"), 0.001);
	}

	@Test
	public void paymentWithNoServiceSaysTryAgain()
	{
		logIn("841234567", "1234");
		// Built directly, without the Airtime page; the logIn above provides the session.
		ZapLiveActivity a = Robolectric.buildActivity(ZapLiveActivity.class).setup().get();
		ListView products = (ListView) a.findViewById(R.id.lvZapLivePage1Products);
		waitFor("the products", () -> products.getAdapter());
		products.getAdapter().getView(1, null, products).findViewById(R.id.btnListItem).performClick();
		assertEquals("Error, please try again", unreachable("URL_ZAPPAYMENT", () -> {
			a.findViewById(R.id.btnZapLiveProceed).performClick();
			((EditText) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("5551234");
			pressDialog(AlertDialog.BUTTON_POSITIVE);
		}));
		// After the failure Proceed is enabled again so the payment can be retried.
		assertTrue(a.findViewById(R.id.btnZapLiveProceed).isEnabled());
	}

	@Test
	public void recreatedScreenKeepsOnePage()
	{
		logIn("841234567", "1234");
		ActivityController<ZapLiveActivity> c = Robolectric.buildActivity(ZapLiveActivity.class).setup();
		// The products are loaded before recreating, so the recreated screen starts from a filled
		// first page.
		waitFor("the products", () -> ((ListView) c.get().findViewById(R.id.lvZapLivePage1Products)).getAdapter());
		c.recreate();
		// Recreation must not add a second page view to zaplive_container.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.zaplive_container)).getChildCount());
	}
}
