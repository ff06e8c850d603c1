package com.ixlanix.topupmobi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixlanix.topupmobi.activities.LoginActivity;

import mobiservice.MobiService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Supplier;

import com.ixlanix.topupmobi.activities.AirtimeConfirmationActivity;
import com.ixlanix.topupmobi.activities.VoucherActivity;

/**
 * Test helpers: the stand-in MobiService, waiting for the app's worker threads, the dialogs and
 * activities they open, and a login through the login screen.
 */
public final class TestSupport
{
	private TestSupport() {}

	/** Runs the main looper while the app's worker threads talk to the stand-in, until found gives non-null. */
	public static <T> T waitFor(String what, Supplier<T> found)
	{
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			T t = found.get();
			if (t != null) return t;
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The next activity that the app starts. */
	public static Intent nextStarted()
	{
		return waitFor("an activity to start", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The next activity of that class that the app starts. */
	public static Intent nextStarted(Class<? extends Activity> c)
	{
		return waitFor(c.getSimpleName() + " to start", () -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()) ? i : null;
		});
	}

	/** Forgets the dialogs shown so far, so that dialogText waits for a new one. */
	public static void clearDialogs()
	{
		ShadowDialog.reset();
	}

	/** The message of the newest dialog on screen, once one shows. */
	public static String dialogText()
	{
		Dialog d = waitFor("a dialog", () -> {
			Dialog l = ShadowDialog.getLatestDialog();
			return l != null && l.isShowing() ? l : null;
		});
		TextView message = (TextView) d.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}

	/** Starts an activity with that intent and runs it to the resumed state. */
	public static <A extends Activity> A launch(Class<A> c, Intent intent)
	{
		ActivityController<A> controller = Robolectric.buildActivity(c, intent);
		return controller.setup().get();
	}

	/** Logs in through the login screen against the stand-in and returns the Intent of MainActivity. */
	public static Intent logIn(String cellNumber, String password)
	{
		MobiService.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.etLoginCellNumber)).setText(cellNumber);
		((TextView) login.findViewById(R.id.etLoginPassword)).setText(password);
		login.findViewById(R.id.btnLoginLogin).performClick();
		Intent main = nextStarted(MainActivity.class);
		assertNotNull(main);
		return main;
	}

	/** Logs in as the seeded agent 841234567 and opens the main screen (its Airtime page). */
	public static MainActivity openMain()
	{
		return launch(MainActivity.class, logIn("841234567", "1234"));
	}

	/** Clicks that button of the main screen, picks choiceId on the chooser it opens and hands the result back. */
	public static void pick(MainActivity main, int buttonId, Class<? extends Activity> chooser, int choiceId)
	{
		main.findViewById(buttonId).performClick();
		Intent i = nextStarted(chooser);
		Activity c = launch(chooser, i);
		c.findViewById(choiceId).performClick();
		shadowOf(main).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	/** The next receipt screen the app opens for a sale (not one for an unread message, icons "NONE"). */
	public static Intent receipt()
	{
		return waitFor("a receipt", () -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(AirtimeConfirmationActivity.class.getName())
					&& !"NONE".equals(i.getStringExtra("icons")) ? i : null;
		});
	}

	/** Presses that button (e.g. AlertDialog.BUTTON_POSITIVE) of the newest dialog. */
	public static void press(int which)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
	}

	/** Buys a voucher on the Airtime page (network, then denomination, print button, YES) and returns its receipt. */
	public static Intent buyVoucher(MainActivity main, int network, Class<? extends Activity> chooser, int denomination)
	{
		pick(main, R.id.btnVoucher, VoucherActivity.class, network);
		pick(main, R.id.btnDenomination, chooser, denomination);
		clearDialogs();
		main.findViewById(R.id.btnAirtimeRequest).performClick();
		dialogText();
		press(AlertDialog.BUTTON_POSITIVE);
		return receipt();
	}
}
