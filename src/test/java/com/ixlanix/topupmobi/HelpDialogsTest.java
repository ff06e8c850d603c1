/*
 * Opens the main screen, then the rewards and settings screens from its buttons. On each screen it
 * clicks the info button and checks that the dialog's message starts with that screen's help text.
 */
package com.ixlanix.topupmobi;

import static com.ixlanix.topupmobi.TestSupport.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixlanix.topupmobi.activities.RewardsActivity;
import com.ixlanix.topupmobi.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpDialogsTest
{
	/** Clicks that info button and returns the text of the dialog it opens. */
	private static String info(Activity a, int button)
	{
		// Without this reset, dialogText could return a dialog shown earlier instead of waiting
		// for the one this click opens.
		clearDialogs();
		a.findViewById(button).performClick();
		return dialogText();
	}

	@Test
	public void vouchersRewardsAndSettingsInfo()
	{
		MainActivity main = mainPage(0);
		assertTrue(info(main, R.id.btnVouchersInfo).startsWith("Select Network, Select Product and PRESS PRINTER ICON"));
		main.findViewById(R.id.ibtnMainRewards).performClick();
		// The click only records a started Intent; launch builds the rewards activity from it so
		// that its info button exists.
		RewardsActivity rewards = launch(RewardsActivity.class, nextStarted(RewardsActivity.class));
		assertTrue(info(rewards, R.id.btnRewardsInfo).startsWith("Referral Reward\nWhen you Refer a friend"));
		main.findViewById(R.id.ibtnMainSettings).performClick();
		SettingsActivity settings = launch(SettingsActivity.class, nextStarted(SettingsActivity.class));
		assertTrue(info(settings, R.id.btnSettingsInfo).startsWith("Connect your Printer via USB Cable or Bluetooth"));
	}
}
