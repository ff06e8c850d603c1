/*
 * Checks the rewards screen against the seeded rewards: after a reset, Balance shows 75.50 MT and
 * the welcome and referral buttons show 50.00 and 25.00 MT, and Claim adds the 75.50 to the
 * agent's balance.
 */
package com.ixlanix.topupmobi.activities;

import static com.ixlanix.topupmobi.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;

import mobiservice.MobiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardsActivityTest
{
	@Test
	public void balanceShowsRewardsAndClaimMovesThem()
	{
		MobiService.reset(); // the seeded rewards, unclaimed
		MainActivity main = mainPage(0);
		main.findViewById(R.id.ibtnMainRewards).performClick();
		RewardsActivity r = launch(RewardsActivity.class, nextStarted(RewardsActivity.class));
		Button balance = (Button) r.findViewById(R.id.btnRewardsBalance);
		balance.performClick();
		// The button text changes only when the service answers; waitFor keeps polling until the
		// lambda returns non-null.
		waitFor("the rewards", () -> balance.getText().toString().contains("75.50") ? true : null);
		assertEquals(" 75.50 MT ", balance.getText().toString());
		assertEquals(" 50.00 MT ", ((Button) r.findViewById(R.id.btnRewardsWelcome)).getText().toString());
		assertEquals(View.VISIBLE, r.findViewById(R.id.btnRewardsWelcome).getVisibility());
		assertEquals(" 25.00 MT ", ((Button) r.findViewById(R.id.btnRewardsReferral)).getText().toString());

		double before = MobiService.balance("841234567");
		Button claim = (Button) r.findViewById(R.id.btnRewardsClaim);
		claim.performClick();
		// The claim button's text gains "MT" once the claim is answered.
		waitFor("the claim", () -> claim.getText().toString().contains("MT") ? true : null);
		assertEquals(" 75.50 MT CLAIMED", claim.getText().toString());
		// The claimed amount is credited to the same account whose balance was read before the
		// claim.
		assertEquals(before + 75.50, MobiService.balance("841234567"), 0.001);
		// Lets the screen's workers finish so nothing from this test runs on into the next.
		workersEnd(RewardsActivity.class);
	}
}
