/*
 * Lets the user pick Bluetooth or USB, open or close a printer connection, print a test page, show
 * help text, and download an application package to external storage. Connection state lives in
 * static fields of MainActivity (isPrinterConnected, myOpertion, mPrinter), which this screen both
 * writes and reads. Opening takes three steps. chooseDevice starts a device picker,
 * onActivityResult receives the chosen device under CONNECT_DEVICE, and open runs on a worker
 * thread, with the outcome reported back through mHandler. The download copies the stream on its
 * own thread and posts progress refreshes to threadHandler.
 */
package com.ixlanix.topupmobi.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.printer.BluetoothOperation;
import com.ixlanix.topupmobi.printer.UsbOperation;
import com.ixlanix.topupmobi.utilities.PrintUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("deprecation")
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Selected interface, 0 for Bluetooth and 1 for USB. It is set by the two selector buttons and
     * read by openConn and updateButtonState.
     */
    private int mInterface = 0;
    private int count = 0;
    /**
     * Written by the download thread. mUpgrade is true from the click until the copy loop ends or
     * throws, and mUpgradeFail becomes true only in the exception path.
     */
    public static boolean mUpgrade = false;
    public static boolean mUpgradeFail = false;
    /**
     * Created in onCreate on the main thread, so runnables posted to it from the download thread
     * run on the UI thread, where touching the button is allowed.
     */
    private Handler threadHandler;
    private Button btnSettingsBluetooth;
    private Button btnSettingsUsb;
    private Button btnSettingsConnection;
    private Button btnSettingsTest;
    private Button btnSettingsInfo;
    private ProgressDialog dialog;
    private Button btnSettingsUpgrade;
    private TextView tvVersion;
    private Context mContext;
    /**
     * Request code matched in onRequestPermissionsResult to replay the upgrade click.
     */
    public static int MY_PERMISSIONS_REQUEST = 111;
    /**
     * Request codes that onActivityResult tells apart.
     */
    public static final int ENABLE_BT = 2;
    public static final int CONNECT_DEVICE = 1;

    /**
     * Built with no explicit looper while the activity is constructed, so messages are handled on
     * the main thread. Code 101 marks the printer connected and takes the printer object from the
     * current operation, and 102 and 103 clear the flag and show a toast. For every code,
     * including unknown ones, the buttons are refreshed and the progress dialog is dismissed, so
     * the spinner shown during open always closes once any message arrives.
     */
    private Handler mHandler = new Handler() {

		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 101:
                MainActivity.isPrinterConnected = true;
                MainActivity.mPrinter=MainActivity.myOpertion.getPrinter();
                break;
            case 102:
                MainActivity.isPrinterConnected = false;
                Toast.makeText(mContext, "connect failed...", Toast.LENGTH_SHORT).show();
                break;
            case 103:
                MainActivity.isPrinterConnected = false;
                Toast.makeText(mContext, "connect close...", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
            SettingsActivity.this.updateButtonState();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mContext = this;
        threadHandler = new Handler( );
        InitView ();
    }

    private void InitView(){
        btnSettingsBluetooth = findViewById(R.id.btnSettingsBluetooth);
        btnSettingsBluetooth.setOnClickListener(this);

        btnSettingsUsb = findViewById(R.id.btnSettingsUsb);
        btnSettingsUsb.setOnClickListener(this);

        btnSettingsConnection = findViewById(R.id.btnSettingsConnection);
        btnSettingsConnection.setOnClickListener(this);

        btnSettingsTest = findViewById(R.id.btnSettingsTest);
        btnSettingsTest.setOnClickListener(this);

        btnSettingsInfo = findViewById(R.id.btnSettingsInfo);
        btnSettingsInfo.setOnClickListener(this);

        btnSettingsUpgrade = findViewById(R.id.btnSettingsUpgrade);
        btnSettingsUpgrade.setOnClickListener(this);

        tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText(MainActivity.appVersion);

        // Safe to run before the dialog exists, because updateButtonState touches only the
        // buttons.
        updateButtonState();
        // The dialog is not cancelable, so the spinner stays until mHandler dismisses it after the
        // open attempt reports back.
        dialog = new ProgressDialog(mContext);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle("Connecting...");
        dialog.setMessage("Please Wait...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
    }
    /**
     * Toggles the connection. When disconnected, it builds the operation for mInterface (for
     * example, mInterface 1 creates a UsbOperation) and starts device selection. When connected,
     * it closes the operation, clears the shared state and leaves the screen.
     */
    private void openConn() {
        if (! MainActivity.isPrinterConnected) {
            switch (mInterface) {
                case 0:
                	MainActivity.myOpertion = new BluetoothOperation(SettingsActivity.this, mHandler);
                    break;
                case 1:
                	MainActivity.myOpertion = new UsbOperation(SettingsActivity.this, mHandler);
                    break;
                default:
                    break;
            }
            MainActivity.myOpertion.chooseDevice();
        } else {
            try {
            	MainActivity.myOpertion.close();
                MainActivity.myOpertion = null;
                MainActivity.mPrinter = null;
                MainActivity.isPrinterConnected = false;
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                updateButtonState();
                finish();
            }

        }
    }

    /**
     * The connection button shows the next action: open on the selected interface, or close. The
     * selector buttons are disabled while connected, so the interface cannot change under an open
     * connection.
     */
    private void updateButtonState() {
        if (!MainActivity.isPrinterConnected) {
            switch (mInterface) {
                case 0:
                    btnSettingsConnection.setText("OPEN CONNECTION - BLUETOOTH");
                    break;
                case 1:
                    btnSettingsConnection.setText("OPEN CONNECTION - USB");
                    break;
                default:
                    break;
            }

        } else {
            btnSettingsConnection.setText("CLOSE CONNECTION");
        }
        btnSettingsBluetooth.setEnabled(!MainActivity.isPrinterConnected);
        btnSettingsUsb.setEnabled(!MainActivity.isPrinterConnected);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
        // On success, device choice is retried on the operation that openConn already stored in
        // MainActivity.myOpertion.
        case ENABLE_BT:
            if (resultCode == Activity.RESULT_OK) {
            	MainActivity.myOpertion.chooseDevice();
            } else {
                // User did not enable Bluetooth or an error occurred
                Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
            }
            break;
        // Opening can block, so it runs off the UI thread after the spinner is shown. If the
        // picker is cancelled, nothing is shown and nothing is opened.
        case CONNECT_DEVICE:
            if (resultCode == Activity.RESULT_OK) {
                dialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    	MainActivity.myOpertion.open(data);
                    }
                }).start();
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference to the fields set in InitView.
        if(v == btnSettingsBluetooth) {
            mInterface = 0;
            updateButtonState();
        }else if (v == btnSettingsUsb) {
            mInterface = 1;
            updateButtonState();
        }else if(v == btnSettingsConnection) {
            openConn();
        }else if (v == btnSettingsTest) {
            // mPrinter is only set by mHandler on code 101, so printing is gated on the connected
            // flag.
            if (MainActivity.isPrinterConnected) {
            	PrintUtils.printText(mContext.getResources(),MainActivity.mPrinter);
            }else {
                Toast.makeText(this, R.string.title_not_connected, Toast.LENGTH_SHORT).show();
            }
        }else if (v == btnSettingsInfo) {
            // onClick already runs on the UI thread, so this runnable executes immediately. If
            // LANGUAGE matches neither constant, the dialog opens with only its OK button.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();

                    if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                        alertDialog.setTitle("SETTINGS");
                        alertDialog.setMessage("Connect your Printer via USB Cable or Bluetooth, Select Type of Connection then Open Connection and select the first Device -  Press TEST PRINTER -  Printer Now Connected and Ready");
                    }else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                        alertDialog.setTitle("DEFINIÇÕES");
                        alertDialog.setMessage("Conecte a sua impressora usando o cabo USB ou Bluetooth, Seleccione Tipo de Connecção e Abrir Connecção em seguida selecione o primeiro dispositivo e pressione TESTAR IMPRESSORA - Impressora conectada e pronta.");
                    }
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }
            });
        }else if (v == btnSettingsUpgrade) {

            // When the check fails, the app asks for every permission it declares and returns
            // without starting the download.
            if ((ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)){
                SettingsActivity.this.GetPermissions();
                // The download starts from onRequestPermissionsResult, once the answer allows it.
                return;
            }

            // Flags are reset before the thread starts, so a retry after a failure begins clean.
            mUpgrade = true;
            mUpgradeFail = false;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    InputStream input = null;
                    OutputStream output = null;
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL("http://updates.example:58256/MyApp/TopupMobi.apk");
                        connection = (HttpURLConnection) url.openConnection();

                        // Connecting is limited to 10 s, and each read may stall up to 20 s before
                        // throwing. The exception is then handled by the catch below like any
                        // other failure.
                        connection.setRequestProperty("Connection", "close");
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(20000);
                        connection.connect();
                        // expect HTTP 200 OK, so we don't mistakenly save error report
                        // instead of the file
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + connection.getResponseCode());
                        }
                        // download the file
                        input = connection.getInputStream();
                        // FileOutputStream truncates any earlier copy at this path. updateUI reads
                        // the same path to measure progress, so the two strings must stay
                        // identical.
                        output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/TopupMobi.apk");

                        byte data[] = new byte[4096];
                        int count = 0;
                        // Data is copied in chunks of up to 4096 bytes, and a progress refresh is
                        // posted after each write. For example, a 10000-byte body gives writes of
                        // 4096, 4096 and 1808 bytes and three posts.
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);

                             threadHandler.post(updateUI);
                        }

                        mUpgrade = false;
                        
                        runOnUiThread(new Runnable() {
                            public void run() {
                                btnSettingsUpgrade.setText("DOWNLOADING\nFINISHED");
                            }
                        });

                    } catch (Exception e) {
                        // Any failure, including a non-200 status, clears mUpgrade, sets
                        // mUpgradeFail and restores the button label on the UI thread.
                        e.printStackTrace();
                        mUpgrade = false;
                        mUpgradeFail = true;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                btnSettingsUpgrade.setText("UPGRADE");
                                Toast.makeText(mContext, "Error, please try again", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } finally {
                        // Output is closed before input, and close errors are ignored. The
                        // connection is disconnected whether or not closing succeeded.
                        try {
                            if (output != null)
                                output.close();
                            if (input != null)
                                input.close();
                        } catch (IOException ignored) {
                        }
                         if (connection != null)
                            connection.disconnect();
                    }
                }
            });
            thread.start();
        }
    }
     /**
      * Pauses the calling thread and swallows any interruption or other exception.
      */
     private void sleep(long time) {
         try {
             Thread.sleep(time);
         } catch (Exception e) {
         }
     }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The click is replayed only when write storage permission is now granted. A denial leaves
        // the screen unchanged.
        if (requestCode == MY_PERMISSIONS_REQUEST && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onClick(btnSettingsUpgrade);
        }
    }

    private void GetPermissions() {
        // The request covers every permission in the manifest, not only storage.
        String[] perms = SettingsActivity.retrievePermissions(SettingsActivity.this);
        ActivityCompat.requestPermissions(this, perms, MY_PERMISSIONS_REQUEST);

    }

    /**
     * Reads the permission list requested by the app's own package. A lookup of the caller's own
     * package name is not expected to fail, so the checked exception is rethrown unchecked.
     */
    public static String[] retrievePermissions(Context con) {

        try {

            return con.getPackageManager().getPackageInfo(con.getPackageName(),

                    PackageManager.GET_PERMISSIONS).requestedPermissions;


        } catch (PackageManager.NameNotFoundException e) {

            throw new RuntimeException("This should have never happened.", e);

        }

    }

    /**
     * Runs on the UI thread via threadHandler. The division is done on longs before widening to
     * double, so the result is whole. For example, 3000 bytes written of a fileSize of 8000 gives
     * 300000 / 8000 = 37, which is 37.0 and is then formatted with MainActivity.nf.
     */
    final Runnable updateUI = new Runnable() {
        public void run() {
            long sizeOfCreatedFile = MainActivity.fileSize;


            File f = new File(Environment.getExternalStorageDirectory().getPath() + "/TopupMobi.apk");
            // whole-number percentage of the assumed download size
            double percentage = f.length()*100/sizeOfCreatedFile;
            System.out.println(f.length());
            System.out.println(sizeOfCreatedFile);
            System.out.println(f.length()*100/sizeOfCreatedFile);
            System.out.println(percentage);
            System.out.println("================================");

            btnSettingsUpgrade.setText("DOWNLOADING\nPLEASE WAIT..."+ MainActivity.nf.format(percentage)+"%");
        }
    };
}
