/*
 * Tests printer connection and printing. Bluetooth and USB devices are set up through Robolectric
 * shadows and Settings is opened. Its connection button starts DeviceListActivity for a result,
 * and pick passes the chosen device back and waits for the connected flag. The printer class
 * records each line with its formatting, so getPrinted gives the printout as text. Closing must
 * clear the flag and put the button back to its OPEN label. All tests share the static printer
 * fields of MainActivity, so noPrinter resets them both before and after each test.
 */
package com.ixlanix.topupmobi.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Button;
import android.widget.ListView;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.TestSupport;
import com.ixlanix.topupmobi.activities.AirtimeConfirmationActivity;
import com.ixlanix.topupmobi.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest
{
	/**
	 * Set by each test or by connectUsb, and read by pick to collect the result of the device
	 * list.
	 */
	private SettingsActivity settings;

	/**
	 * Running before and after each test means a connection left open by one test cannot reach the
	 * next; the open connection is closed before the fields are set to null.
	 */
	@Before
	@After
	public void noPrinter()
	{
		// As SettingsActivity's CLOSE CONNECTION leaves them.
		if (MainActivity.isPrinterConnected) MainActivity.myOpertion.close();
		MainActivity.myOpertion = null;
		MainActivity.mPrinter = null;
		MainActivity.isPrinterConnected = false;
	}

	/** Picks the only listed device on the DeviceListActivity Settings started, hands its answer back and waits for 101. */
	private void pick(String label)
	{
		// The next activity Settings started for a result must be the device list, under the
		// CONNECT_DEVICE request code.
		IntentForResult list = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.CONNECT_DEVICE, list.requestCode);
		DeviceListActivity devices = TestSupport.launch(DeviceListActivity.class, list.intent);
		ListView lvDevices = devices.findViewById(R.id.lvDevices);
		// Only row 0 is checked: for Bluetooth it holds the name and address, for USB the device
		// path.
		assertEquals(label, lvDevices.getAdapter().getItem(0));
		shadowOf(lvDevices).performItemClick(0);
		assertTrue(devices.isFinishing());
		// The device list's result is handed to Settings as if that screen had returned, which
		// starts the connection and shows the connecting dialog.
		shadowOf(settings).receiveResult(list.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		Dialog connecting = ShadowDialog.getLatestDialog();
		assertTrue(connecting.isShowing());
		TestSupport.waitFor("the printer to connect", () -> MainActivity.isPrinterConnected ? true : null);
		assertFalse(connecting.isShowing());
		assertEquals("CLOSE CONNECTION", ((Button) settings.findViewById(R.id.btnSettingsConnection)).getText().toString());
	}

	/** Opens Settings over USB with one printer attached and connects to it. */
	private void connectUsb()
	{
		// The device name given here is the path that the device list shows and that pick expects;
		// the serial reader answers "1", the same serial the builder is given.
		UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "POS", "Printer", "1.0",
				new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub()
				{
					@Override
					public String getSerial(String packageName) { return "1"; }
				});
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// true grants the app permission for this device, so connecting needs no permission
		// prompt.
		shadowOf(manager).addOrUpdateUsbDevice(usb, true);
		settings = TestSupport.launch(SettingsActivity.class, null);
		// USB mode is chosen before the connection is opened, so the device list offers USB
		// devices.
		settings.findViewById(R.id.btnSettingsUsb).performClick();
		settings.findViewById(R.id.btnSettingsConnection).performClick();
		pick("/dev/bus/usb/001/002");
	}

	@Test
	public void bluetoothOffIsTurnedOnThenPairedPrinterConnectsPrintsTestPageAndCloses()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts off, so the connect button must first ask for it to be enabled.
		shadowOf(adapter).setEnabled(false);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("PRINTER");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		settings = TestSupport.launch(SettingsActivity.class, null);
		Button connection = settings.findViewById(R.id.btnSettingsConnection);
		assertEquals("OPEN CONNECTION - BLUETOOTH", connection.getText().toString());
		connection.performClick();
		IntentForResult enable = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		assertEquals(SettingsActivity.ENABLE_BT, enable.requestCode);
		// The adapter is turned on before RESULT_OK is delivered, which is the state the system
		// would leave it in.
		shadowOf(adapter).setEnabled(true);
		shadowOf(settings).receiveResult(enable.intent, Activity.RESULT_OK, null);
		pick("PRINTER\n00:11:22:33:44:55");

		settings.findViewById(R.id.btnSettingsTest).performClick();
		// Each entry gives alignment, font size and flags, then the text: a centred bold title at
		// size 1, the app name underlined, and a left-aligned status line.
		assertEquals("[[C C1 B] TEST PRINTER, [C C0 U] TopUpMobi, [L C0] Printer connected and ready]",
				MainActivity.mPrinter.getPrinted().toString());

		connection.performClick();
		// The close can only be seen once its toast appears; after that the flag is off, the label
		// is back and Settings is finishing.
		TestSupport.waitFor("the close", () -> "connect close...".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
		assertFalse(MainActivity.isPrinterConnected);
		assertEquals("OPEN CONNECTION - BLUETOOTH", connection.getText().toString());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void usbPrinterConnectsPrintsTestPageAndCloses()
	{
		connectUsb();
		settings.findViewById(R.id.btnSettingsTest).performClick();
		// Only the first line of the test page is checked here; the Bluetooth test above compares
		// the whole page.
		assertEquals("[C C1 B] TEST PRINTER", MainActivity.mPrinter.getPrinted().get(0).toString());
		Button connection = settings.findViewById(R.id.btnSettingsConnection);
		connection.performClick();
		TestSupport.waitFor("the close", () -> "connect close...".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
		assertEquals("OPEN CONNECTION - USB", connection.getText().toString());
	}

	@Test
	public void receiptPrintsWithItsFormattingOrOffersSettings()
	{
		MainActivity.mContext = RuntimeEnvironment.getApplication(); // set by MainActivity, under every receipt screen
		// English, so that the dialog text matches the English string checked below.
		MainActivity.LANGUAGE = MainActivity.ENGLISH;
		// In the receipt, {AC}/{AL} set alignment, {C0}-{C2} set size, {BS} sets bold and {BC}
		// prints a barcode; the expected printout below shows the format each one gives.
		Intent receipt = new Intent().putExtra("rcpt", "{AC}{BS}{C2}VOUCHER\n{AL}{C0}PIN 1234\n{BC}98765").putExtra("display", "<p>VOUCHER</p>");
		AirtimeConfirmationActivity screen = TestSupport.launch(AirtimeConfirmationActivity.class, receipt);
		screen.findViewById(R.id.ibtnAirtimeConfirmationPrint).performClick();
		// With no printer connected, printing asks for a connection instead, and the positive
		// button opens Settings.
		assertEquals("Please connect your printer.", TestSupport.dialogText());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.nextStarted(SettingsActivity.class);

		// connectUsb opens its own Settings and device list, and the receipt screen stays open so
		// that it can print again.
		connectUsb();
		screen.findViewById(R.id.ibtnAirtimeConfirmationPrint).performClick();
		// The barcode line has no alignment or size marks of its own, so it keeps the left
		// alignment and size 0 set on the line before.
		assertEquals("[[C C2 B] VOUCHER, [L C0] PIN 1234, [L C0 BC] 98765]", MainActivity.mPrinter.getPrinted().toString());
	}

	@Test
	public void testButtonWithoutPrinterSaysNotConnected()
	{
		settings = TestSupport.launch(SettingsActivity.class, null);
		settings.findViewById(R.id.btnSettingsTest).performClick();
		assertEquals(settings.getString(R.string.title_not_connected), ShadowToast.getTextOfLatestToast());
	}
}
