/*
 * Builds a pick list from either the USB manager's attached devices or the Bluetooth adapter's
 * bonded set. It keeps two parallel lists, the labels shown in the rows and the addresses handed
 * back. Row position indexes both, so a tap returns the tapped device's address and finishes.
 * Backing out sends RESULT_CANCELED with no address.
 */
package com.ixlanix.topupmobi.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices, or the attached USB devices when EXTRA_USB is true. Tapping
 * one answers RESULT_OK with EXTRA_DEVICE_ADDRESS: the Bluetooth address, or the USB device name.
 */
@SuppressWarnings("deprecation")
public class DeviceListActivity extends AppCompatActivity {
    public static final String EXTRA_USB = "usb";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // addresses and labels get one entry per device in the same order, so row n matches entry
        // n in both. addresses is final so the click listener can read it.
        final ArrayList<String> addresses = new ArrayList<String>();
        ArrayList<String> labels = new ArrayList<String>();
        if (getIntent().getBooleanExtra(EXTRA_USB, false)) {
            setTitle("USB DEVICES");
            UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
            // The USB device map is keyed by device name, and that name serves as both the label
            // and the returned value.
            for (String name : manager.getDeviceList().keySet()) {
                addresses.add(name);
                labels.add(name);
            }
        } else {
            setTitle("PAIRED DEVICES");
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                addresses.add(device.getAddress());
                // The row shows the name over the address; only the address goes back.
                labels.add(device.getName() + "\n" + device.getAddress());
            }
        }

        ListView lvDevices = findViewById(R.id.lvDevices);
        lvDevices.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                // The result Intent carries EXTRA_DEVICE_ADDRESS, the key BluetoothOperation.open
                // reads.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
