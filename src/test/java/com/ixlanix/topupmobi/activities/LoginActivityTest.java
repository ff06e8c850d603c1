package com.ixlanix.topupmobi.activities;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	@Test
	public void loginOpensMainWithBalance()
	{
		TestSupport.logIn("841234567", "1234");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("841234567", MainActivity.CELLNUMBER);
		assertEquals(" " + MainActivity.df.format(MainActivity.balance) + " MT ", ((Button) main.findViewById(R.id.btnMainBalance)).getText().toString());
	}
}
