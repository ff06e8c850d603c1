// Stand-in for the printer SDK class com.android.print.sdk.PrinterInstance (a Bluetooth/USB receipt
// printer), which can't be had. It opens and closes, reports through the Handler (101 connected,
// 102 failed, 103 closed), and keeps every line it is sent, with its formatting, so that what was
// printed can be read back with getPrinted().
package com.android.print.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class PrinterInstance {
    public static final int CONNECT_SUCCESS = 101;
    public static final int CONNECT_FAILED = 102;
    public static final int CONNECT_CLOSED = 103;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    /** One printed line and the formatting it was printed with. */
    public static class Line {
        public final String text;
        public final int align;
        public final int size;
        public final boolean bold;
        public final boolean underline;
        public final boolean barcode;

        Line(String text, int align, int size, boolean bold, boolean underline, boolean barcode) {
            this.text = text;
            this.align = align;
            this.size = size;
            this.bold = bold;
            this.underline = underline;
            this.barcode = barcode;
        }

        /** e.g. "[C C1 B U] text"; alignment L/C/R, size C0-C3, B bold, U underline, BC barcode. */
        @Override
        public String toString() {
            return "[" + "LCR".charAt(align) + " C" + size + (bold ? " B" : "") + (underline ? " U" : "")
                    + (barcode ? " BC" : "") + "] " + text;
        }
    }

    private final Object device;
    private final Handler handler;
    private boolean connected = false;
    private int align = ALIGN_LEFT;
    private int size = 0;
    private boolean bold = false;
    private boolean underline = false;
    private final List<Line> printed = new ArrayList<Line>();

    public PrinterInstance(Context context, BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public PrinterInstance(Context context, UsbDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    /** Connects to the device: 101 to the handler, or 102 when there is no device. */
    public boolean openConnection() {
        connected = device != null;
        handler.obtainMessage(connected ? CONNECT_SUCCESS : CONNECT_FAILED).sendToTarget();
        return connected;
    }

    /** Closes the connection: 103 to the handler. */
    public void closeConnection() {
        connected = false;
        handler.obtainMessage(CONNECT_CLOSED).sendToTarget();
    }

    /** Resets the formatting: left, size 0, not bold, not underlined. */
    public void init() {
        align = ALIGN_LEFT;
        size = 0;
        bold = false;
        underline = false;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    /** size 0-3 (the receipt's {C0}-{C3}). */
    public void setFont(int size, boolean bold, boolean underline) {
        this.size = size;
        this.bold = bold;
        this.underline = underline;
    }

    /** Prints one line with the current formatting (nothing while not connected). */
    public void printText(String text) {
        if (connected) printed.add(new Line(text, align, size, bold, underline, false));
    }

    /** Prints text as a barcode, with the current alignment (nothing while not connected). */
    public void printBarCode(String text) {
        if (connected) printed.add(new Line(text, align, size, false, false, true));
    }

    /** Every line printed so far, oldest first. */
    public List<Line> getPrinted() {
        return printed;
    }
}
