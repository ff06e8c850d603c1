package com.ixlanix.topupmobi.printer;

import android.content.Intent;

import com.android.print.sdk.PrinterInstance;

/**
 * A way of reaching the receipt printer (Bluetooth or USB). The handler given to the implementation
 * gets 101 when the printer is connected, 102 when connecting failed and 103 when it was closed.
 */
public interface IPrinterOpertion {

    /** Connects to the device chosen on DeviceListActivity; data is its result Intent. */
    void open(Intent data);

    void close();

    /** Lets the user pick the device; the answer comes back to the activity's onActivityResult. */
    void chooseDevice();

    PrinterInstance getPrinter();
}
