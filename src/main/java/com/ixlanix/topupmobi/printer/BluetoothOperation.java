/*
 * Drives a Bluetooth printer in two steps. chooseDevice asks the user either to turn Bluetooth on
 * or to pick a paired device, both as results sent to the host activity. open then takes the
 * device list's result and connects a PrinterInstance that reports to the given Handler.
 * getPrinter and close use the printer open made, so open must run first.
 */
package com.ixlanix.topupmobi.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.android.print.sdk.PrinterInstance;
import com.ixlanix.topupmobi.activities.SettingsActivity;

/**
 * Printer over Bluetooth: the user picks one of the paired devices. The Context must be the
 * activity whose onActivityResult handles ENABLE_BT and CONNECT_DEVICE (SettingsActivity).
 */
@SuppressWarnings("deprecation")
public class BluetoothOperation implements IPrinterOpertion {
    private Context mContext;
    private Handler mHandler;
    private PrinterInstance mPrinter;

    public BluetoothOperation(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void chooseDevice() {
        // When Bluetooth is off, only the enable request starts; the device list comes from a
        // later call, once it is on.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mContext).startActivityForResult(enableIntent, SettingsActivity.ENABLE_BT);
        } else {
            Intent intent = new Intent(mContext, DeviceListActivity.class);
            // false makes DeviceListActivity list the paired Bluetooth devices, not USB ones.
            intent.putExtra(DeviceListActivity.EXTRA_USB, false);
            ((Activity) mContext).startActivityForResult(intent, SettingsActivity.CONNECT_DEVICE);
        }
    }

    @Override
    public void open(Intent data) {
        // data is the device list's RESULT_OK Intent; the address is the one its tapped row held.
        String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mPrinter = new PrinterInstance(mContext, device, mHandler);
        mPrinter.openConnection();
    }

    @Override
    public void close() {
        mPrinter.closeConnection();
    }

    @Override
    public PrinterInstance getPrinter() {
        return mPrinter;
    }
}
