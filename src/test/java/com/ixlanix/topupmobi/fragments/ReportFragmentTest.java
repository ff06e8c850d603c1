/*
 * Tests the sales report screen. One test fixes the service clock, makes an INSS sale, opens the
 * report from main page 5, picks June 2025 on the six date spinners and checks that the report
 * lists that sale and its total. The other test makes the sales URL unreachable and expects the
 * error dialog. The @After hook puts the service back on the real clock, so the fixed date does
 * not reach later tests.
 */
package com.ixlanix.topupmobi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.TestSupport;
import com.ixlanix.topupmobi.activities.ReportActivity;

import java.text.SimpleDateFormat;

import mobiservice.MobiService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest
{
	@After
	public void realClock()
	{
		MobiService.setDate(null);
	}

	@Test
	public void salesOfTheChosenRangeShowOnTheReceiptScreen() throws Exception
	{
		// The reset leaves the account with no earlier sales, which is why the total below counts
		// exactly one.
		MobiService.reset();
		// The year spinner stops at 2025: the sale is made on a day of June 2025.
		MobiService.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2025-06-15 10:00"));
		MainActivity main = INSSFragmentTest.lookUp("100200300");
		View pay = main.findViewById(R.id.btnINSSPay);
		TestSupport.waitFor("the contributor", () -> pay.getVisibility() == View.VISIBLE ? pay : null).performClick();
		TestSupport.receipt("INSS PAYMENT");

		// pager is a static field of MainActivity, and moving it to item 5 brings up the report
		// page.
		MainActivity.pager.setCurrentItem(5);
		TestSupport.waitFor("the report page", () -> (View) main.findViewById(R.id.btnReportPage)).performClick();
		ReportActivity report = TestSupport.launch(ReportActivity.class, TestSupport.nextStarted(ReportActivity.class));
		int[] spinners = {R.id.spnReportStartYear, R.id.spnReportStartMonth, R.id.spnReportStartDay,
				R.id.spnReportEndYear, R.id.spnReportEndMonth, R.id.spnReportEndDay};
		// Spinner positions count from 0, so month position 5 gives June and day position 29 gives
		// the 30th.
		int[] picks = {0, 5, 0, 0, 5, 29};   // 2025-06-01 to 2025-06-30
		for (int i = 0; i < spinners.length; i++) ((Spinner) report.findViewById(spinners[i])).setSelection(picks[i]);
		report.findViewById(R.id.btnReportSearch).performClick();
		String rcpt = TestSupport.receipt("SALES REPORT").getStringExtra("rcpt");
		// The start date reaches the service as the start of the day, and the receipt repeats it
		// as sent.
		assertTrue(rcpt.contains("FROM: 2025-06-01 00:00:00"));
		// Each sale line shows only the first 16 characters of its time, so the fixed 10:00
		// appears without seconds.
		assertTrue(rcpt.contains("2025-06-15 10:00 INSS PAYMENT 1250.00"));
		assertTrue(rcpt.contains("TOTAL (1): 1250.00 MT"));
		TestSupport.workersEnd(ReportActivity.class);
	}

	@Test
	public void searchWithNoServiceSaysTryAgain()
	{
		MainActivity main = TestSupport.mainPage(5);
		TestSupport.waitFor("the report page", () -> (View) main.findViewById(R.id.btnReportPage)).performClick();
		ReportActivity report = TestSupport.launch(ReportActivity.class, TestSupport.nextStarted(ReportActivity.class));
		assertEquals("Error, please try again", TestSupport.unreachable("URL_SALES", () -> report.findViewById(R.id.btnReportSearch).performClick()));
	}
}
