/*
 * Drives the water-payment screen under Robolectric: openDocument resets the service, opens the
 * screen from main page 3, looks a client up and taps the second document row, and each test
 * continues from there. One test pays that document and checks the receipt text and the
 * documentNumber the service last received; another makes the payment URL unreachable and expects
 * the error dialog. A third recreates the activity and checks that its container still holds a
 * single page.
 */
package com.ixlanix.topupmobi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.TestSupport;
import com.ixlanix.topupmobi.activities.MzAquaActivity;

import mobiservice.MobiService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AquaFragmentTest
{
	/** Opens AQUA from its page, looks client 12345 up and taps the button of document row 1 (FT2024/0102). */
	private static MzAquaActivity openDocument()
	{
		MobiService.reset();   // the seeded agent's balance covers this sale whatever ran before
		TestSupport.mainPage(3).findViewById(R.id.btnAquaPage).performClick();
		MzAquaActivity aqua = TestSupport.launch(MzAquaActivity.class, TestSupport.nextStarted(MzAquaActivity.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the user takes a moment; page 1 shows its keyboard after 20 ms
		((TextView) aqua.findViewById(R.id.etAquaPage1ClientNumber)).setText("12345");
		((TextView) aqua.findViewById(R.id.etAquaPage1EntityNumber)).setText("10");
		aqua.findViewById(R.id.btnAquaPage1Proceed).performClick();
		// The lambda gives the list only once it shows two rows and null before that, so the tap
		// below finds row 1 already laid out.
		ListView docs = TestSupport.waitFor("the documents", () -> {
			ListView l = (ListView) aqua.findViewById(R.id.lvAquaPage2Docs);
			return l != null && l.getChildCount() == 2 ? l : null;
		});
		assertEquals("MARIA JOÃO", ((TextView) aqua.findViewById(R.id.etAquaPage2ClientName)).getText().toString());
		docs.getChildAt(1).findViewById(R.id.btnListItem).performClick();   // FT2024/0102, in agreement
		return aqua;
	}

	@Test
	public void looksUpClientPicksADocumentAndPaysIt() throws Exception
	{
		MzAquaActivity aqua = openDocument();
		TextView value = TestSupport.waitFor("page 3", () -> (TextView) aqua.findViewById(R.id.etAquaPage3Value));
		assertTrue(value.getText().toString().endsWith("VALOR A PAGAR - 600.00"));
		aqua.findViewById(R.id.btnAquaPage3Proceed).performClick();
		assertTrue(TestSupport.receipt("WATER PAYMENT").getStringExtra("rcpt").contains("AMOUNT: 600.00 MT"));
		// The payment must carry the number of the tapped row 1, not of row 0, so this checks that
		// the row and the request match.
		assertEquals("FT2024/0102", MobiService.lastRequest("AQUAPayment").getString("documentNumber"));
		TestSupport.workersEnd(MzAquaActivity.class);
	}

	@Test
	public void paymentWithoutReplyShowsTheErrorDialog()
	{
		MzAquaActivity aqua = openDocument();
		View pay = TestSupport.waitFor("page 3", () -> aqua.findViewById(R.id.btnAquaPage3Proceed));
		// The payment URL is unreachable only around the click, and the returned text is what the
		// error dialog must show.
		assertEquals("Error, please try again", TestSupport.unreachable("URL_AQUAPAYMENT", () -> pay.performClick()));
	}

	@Test
	public void rotationKeepsOnePage()
	{
		ActivityController<MzAquaActivity> c = Robolectric.buildActivity(MzAquaActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		c.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After recreate the container must still have exactly one child; a page fragment added
		// again on restore would make the count 2.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.aqua_container)).getChildCount());
	}
}
