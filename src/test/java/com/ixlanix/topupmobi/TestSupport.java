package com.ixlanix.topupmobi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixlanix.topupmobi.activities.AirtimeConfirmationActivity;
import com.ixlanix.topupmobi.activities.LoginActivity;

import mobiservice.MobiService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.Supplier;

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
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			T t = found.get();
			if (t != null) return t;
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits until no thread runs that class's worker code (one parked in a Looper.loop that is never quit stays for good). */
	public static void workersEnd(Class<?> c)
	{
		waitFor(c.getSimpleName() + "'s worker threads to end", () -> {
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
				for (StackTraceElement e : stack)
					if (e.getClassName().startsWith(c.getName() + "$")) return null;
			return true;
		});
	}

	/**
	 * Runs the steps while the call at that MainActivity URL field can't be reached (nothing listens on
	 * port 1), puts the URL back and returns the message of the dialog that the steps end in.
	 */
	public static String unreachable(String urlField, Runnable steps)
	{
		try
		{
			Field f = MainActivity.class.getField(urlField);
			String url = (String) f.get(null);
			f.set(null, url.replace(":18443", ":1"));
			try
			{
				clearDialogs();
				steps.run();
				return dialogText();
			}
			finally
			{
				f.set(null, url);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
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

	/**
	 * Clicks the opener, which starts a picker for a result; then, on the picker, clicks that button (0: presses
	 * Back) and hands the picker's result back to the activity, as Android does. Returns the picker.
	 */
	public static Activity pick(Activity activity, int opener, int button) throws Exception
	{
		activity.findViewById(opener).performClick();
		ShadowActivity.IntentForResult started = waitFor("a picker to start", () -> shadowOf(activity).getNextStartedActivityForResult());
		Activity picker = launch(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent);
		if (button == 0) picker.onBackPressed();
		else picker.findViewById(button).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return picker;
	}

	/** Logs the seeded agent in, opens the main screen and shows that page of its pager. */
	public static MainActivity mainPage(int page)
	{
		MainActivity main = launch(MainActivity.class, logIn("841234567", "1234"));
		MainActivity.pager.setCurrentItem(page);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The next receipt screen started whose rcpt holds text (others, e.g. an unread message, are passed over). */
	public static Intent receipt(String text)
	{
		return waitFor("a receipt with " + text, () -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(AirtimeConfirmationActivity.class.getName())
					&& i.getStringExtra("rcpt").contains(text) ? i : null;
		});
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE...) of the newest dialog. */
	public static void pressDialog(int which)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** On the Airtime page, picks a network and a denomination, presses print, answers YES; returns the receipt. */
	public static Intent buyVoucher(MainActivity main, int network, int denomination) throws Exception
	{
		pick(main, R.id.btnVoucher, network);
		pick(main, R.id.btnDenomination, denomination);
		clearDialogs();
		main.findViewById(R.id.btnAirtimeRequest).performClick();
		dialogText();
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		return receipt("PIN");
	}
}
