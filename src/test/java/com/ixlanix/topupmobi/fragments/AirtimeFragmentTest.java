package com.ixlanix.topupmobi.fragments;

import static com.ixlanix.topupmobi.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.activities.AirtimeConfirmationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirtimeFragmentTest
{
	@Test
	public void printWithNothingPickedReprintsLastVoucher() throws Exception
	{
		MainActivity main = mainPage(0);
		Intent sold = buyVoucher(main, R.id.ibtnVoucherVodacom, R.id.ibtnVodacom20mt);
		launch(AirtimeConfirmationActivity.class, sold);
		clearDialogs();
		main.findViewById(R.id.btnAirtimeRequest).performClick();
		assertEquals("Reprint last voucher?", dialogText());
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		Intent again = receipt("*** REPRINT ***");
		assertTrue(again.getStringExtra("rcpt").contains(sold.getStringExtra("pinNumber")));
	}
}
