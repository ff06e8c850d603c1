package com.ixlanix.topupmobi.printer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.android.print.sdk.PrinterInstance;
import com.ixlanix.topupmobi.activities.SettingsActivity;

/**
 * Printer over USB: the user picks one of the attached USB devices. The Context must be the
 * activity whose onActivityResult handles CONNECT_DEVICE (SettingsActivity).
 */
public class UsbOperation implements IPrinterOpertion {
    private Context mContext;
    private Handler mHandler;
    private PrinterInstance mPrinter;

    public UsbOperation(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void chooseDevice() {
        Intent intent = new Intent(mContext, DeviceListActivity.class);
        intent.putExtra(DeviceListActivity.EXTRA_USB, true);
        ((Activity) mContext).startActivityForResult(intent, SettingsActivity.CONNECT_DEVICE);
    }

    @Override
    public void open(Intent data) {
        String name = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // A device unplugged since it was listed is null here, and the printer reports 102.
        UsbDevice device = manager.getDeviceList().get(name);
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
