/*
 * Clicks three of the main screen's page buttons in turn and reads the static pager after each
 * click to check which page it shows.
 */
package com.ixlanix.topupmobi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPagesTest
{
	@Test
	public void vouchersElectricityAndAccountButtonsShowTheirPages()
	{
		// Starting on page 3 means each of the three clicks below must move the pager: 3 to 6, 6
		// to 1, then 1 to 0.
		MainActivity main = TestSupport.mainPage(3);
		main.findViewById(R.id.ibtnMainAccount).performClick();
		assertEquals(6, MainActivity.pager.getCurrentItem());
		main.findViewById(R.id.ibtnMainElectricity).performClick();
		assertEquals(1, MainActivity.pager.getCurrentItem());
		main.findViewById(R.id.ibtnMainVouchers).performClick();
		assertEquals(0, MainActivity.pager.getCurrentItem());
	}
}
