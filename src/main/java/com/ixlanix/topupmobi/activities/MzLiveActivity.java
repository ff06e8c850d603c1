/*
 * Collects a phone number and an amount for a live airtime top-up and posts them as JSON to the
 * recharge URL chosen by the voucher code in the launching intent. The Proceed click checks the
 * input, stores it in the static cellnumber and amount fields, then starts a background thread.
 * That thread builds the request and reads the JSON reply. It then opens
 * AirtimeConfirmationActivity, shows the server's error, or, when the reply sets mustALR, hands
 * off to doALR for an advice request. Credentials, language and the message counter come from
 * static MainActivity values. cntMzLive gives dialogs built off the UI thread this screen's
 * context.
 */
package com.ixlanix.topupmobi.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MzLiveActivity extends AppCompatActivity {

    /**
     * Written by the Proceed click on the UI thread and read later by the request thread, which
     * sees whatever the last click stored.
     */
    public static String cellnumber = "", amount = "";
    /**
     * Copied from the launching intent's extras in onCreate; it chooses both the voucher image and
     * the recharge URL.
     */
    private static String vouchercode = "";

    public static Handler mHandler;
    /**
     * Set to this activity in onCreate. displayMessage and the dialogs built inside runOnUiThread
     * use it as their context, so it must be set before any of them run.
     */
    public static Context cntMzLive;

    /**
     * Shows a dialog with one OK button. Any exception thrown while building or showing it is
     * swallowed, so a failed dialog never reaches the caller.
     */
    public static void displayMessage(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(cntMzLive);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(true);
            builder.create().show();
        } catch (Exception excp){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mz_live);

        mHandler = new Handler();
        // Both statics are replaced each time an instance is created, so static callers reach the
        // most recently created MzLiveActivity.
        cntMzLive = MzLiveActivity.this;

        // The extras must hold a vouchercode string. A value other than the three below leaves the
        // image unset here, and later leaves httpPost null, so the request ends in the error
        // dialog.
        Bundle b = getIntent().getExtras();
        vouchercode = b.getString("vouchercode");
        final EditText etMzLiveCellnumber = findViewById(R.id.etMzLiveCellNumber);
        final EditText etMzLiveAmount = findViewById(R.id.etMzLiveAmount);
        final ImageView voucherView = (ImageView) findViewById(R.id.ivMzLiveVoucher);
        if (vouchercode.equals("MCL_LIVE"))
        {
            voucherView.setBackgroundResource(R.drawable.mcel_live);
        }
        else if (vouchercode.equals("VODACOM_LIVE"))
        {
            voucherView.setBackgroundResource(R.drawable.vodacom_live);
        }
        else if (vouchercode.equals("MOVITEL_LIVE"))
        {
            voucherView.setBackgroundResource(R.drawable.movitel_live);
        }

        Button btnMzLiveCancel = (Button) findViewById(R.id.btnMzLiveCancel);

        btnMzLiveCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets MainActivity.VOUCHER_REQUEST to FINISHED before closing, the same
                // value the request thread sets on an exception.
                MainActivity.VOUCHER_REQUEST = "FINISHED";
                MzLiveActivity.this.finish();
            }
        });
        final Button btnMzLiveProceed = (Button) findViewById(R.id.btnMzLiveProceed);
        // This Thread object is never started itself; it only serves as the Runnable handed to
        // each new Thread in the click handler.
        final Thread tVoucherReq = new Thread() {
            @Override
            public void run() {
                // Looper.prepare gives the running thread a looper. Without it, Looper.myLooper()
                // at the end returns null and the quitSafely call throws.
                Looper.prepare();

                DefaultHttpClient httpClient;
                HttpPost httpPost = null;
                httpClient = new DefaultHttpClient();
                HttpParams httpParameters = httpClient.getParams();
                // Only the connection timeout is set, 10000 ms or 10 s. This code puts no limit on
                // the wait for the response.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                JSONObject json = new JSONObject();
                try {
                    // Proceed stays disabled while the request is in flight, to block a second
                    // submission (the click also disables it before starting this thread). The
                    // finally block re-enables it on every outcome.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            btnMzLiveProceed.setEnabled(false);
                        }
                    });
                    // Only MOVITEL_LIVE adds a type field; MCL_LIVE and VODACOM_LIVE requests
                    // carry just the shared fields.
                    if (vouchercode.equals("MCL_LIVE")) {
                        httpPost = new HttpPost(MainActivity.URL_MCELRECHARGE);
                    } else if (vouchercode.equals("VODACOM_LIVE")) {
                        httpPost = new HttpPost(MainActivity.URL_VODACOMRECHARGE);
                    } else if (vouchercode.equals("MOVITEL_LIVE")) {
                        httpPost = new HttpPost(MainActivity.URL_MOVITELRECHARGE);
                        json.put("type", "TOPUP_PREPAID");

                    }
                    // Credentials and terminal id are read from MainActivity's static fields, so
                    // those must already be loaded when Proceed is pressed.
                    json.put("cellNumber", MainActivity.CELLNUMBER);
                    json.put("password", MainActivity.PASSWORD);

                    // If LANGUAGE is neither ENGLISH nor PORTUGUESE, no rcptLang key is sent at
                    // all; doALR instead falls back to ENGLISH.
                    if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)){
                        json.put("rcptLang", MainActivity.ENGLISH);
                    }
                    else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)){
                        json.put("rcptLang", "PORTUGUESE");
                    }

                    // A failure here sends an empty imei instead of ending the request. That
                    // happens on a SecurityException when the phone-state permission is missing,
                    // or on a NullPointerException when getDeviceId returns null.
                    try {
                        TelephonyManager tmDevice = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        json.put("imei", tmDevice.getDeviceId().toString());
                    } catch (SecurityException excp) {
                        json.put("imei", "");
                    } catch (Exception excp2) {
                        json.put("imei", "");
                    }
                    // -1.0 is sent only if amount does not parse. The click check normally rules
                    // that out before this thread starts.
                    double dblVal = -1.0;
                    try{
                        dblVal = Double.parseDouble(amount);
                    }
                    catch(Exception excpHandleDouble){}
                    // Each request takes the next id from a decimal string counter, for example
                    // "41" becomes "42". A non-numeric value throws NumberFormatException and ends
                    // in the error dialog.
                    MainActivity.lastClientMsgID = Integer.toString(Integer.parseInt(MainActivity.lastClientMsgID) + 1);
                    json.put("amt", dblVal);
                    json.put("clientMsgID", MainActivity.lastClientMsgID);
                    json.put("clientTerminalID", MainActivity.CELLNUMBER);
                    json.put("msisdn", cellnumber);


                    StringEntity se = new StringEntity(json.toString());
                    se.setContentType(new BasicHeader(org.apache.http.protocol.HTTP.CONTENT_TYPE, "application/json"));

                    httpPost.setEntity(se);

                    // execute blocks this background thread until the reply arrives, and
                    // EntityUtils reads the whole body as a string before it is parsed.
                    HttpResponse response = httpClient.execute(httpPost);
                    String jsonResp = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObj = new JSONObject(jsonResp);
                    // All five keys are read before the success check, so every reply, success
                    // included, must carry them. getBoolean and getString throw JSONException on a
                    // missing key, and the outer catch then shows the generic error.
                    boolean success = jsonObj.getBoolean("success");
                    final String errorDescription_EN = jsonObj.getString("errorDescription_EN");
                    final String errorDescription_POR = jsonObj.getString("errorDescription_POR");
                    final boolean mustALR = jsonObj.getBoolean("mustALR");
                    final String aLRclientMsgID = jsonObj.getString("aLRclientMsgID");

                    // On success the confirmation screen gets the raw receipt, the SMS receipt,
                    // the text from MainActivity.displayPrint, and live set to true. This activity
                    // then finishes, so back does not return to the form.
                    if (success) {
                        String rcpt = jsonObj.getString("rcpt");
                        String display = MainActivity.displayPrint(rcpt);
                        String smsrcpt = jsonObj.getString("smsrcpt");
                        Intent intent = new Intent(MzLiveActivity.cntMzLive, AirtimeConfirmationActivity.class);
                        intent.putExtra("rcpt", rcpt);
                        intent.putExtra("smsrcpt", smsrcpt);
                        intent.putExtra("display", display);
                        intent.putExtra("live", true);
                        MzLiveActivity.this.startActivity(intent);
                        MzLiveActivity.this.finish();
                    } else {
                        // doALR runs the advice request for the id in aLRclientMsgID on another
                        // thread. The finally below re-enables Proceed without waiting for it.
                        if (mustALR) {
                            doALR(aLRclientMsgID);
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog alertDialog = new AlertDialog.Builder(cntMzLive).create();
                                    // The message shown is the server's text in the current
                                    // language. With any other LANGUAGE the dialog appears with no
                                    // title or message.
                                    if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                        alertDialog.setTitle(R.string.vouchers);
                                        alertDialog.setMessage(errorDescription_EN);
                                    } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                        alertDialog.setTitle(R.string.vouchers_por);
                                        alertDialog.setMessage(errorDescription_POR);
                                    }
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    alertDialog.show();
                                }
                            });
                        }
                    }
                } catch (Exception excp2) {
                    // Network, JSON, counter and null-request failures all land here. The message
                    // is the same English line in both languages; only the title changes.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog alertDialog = new AlertDialog.Builder(cntMzLive).create();
                            if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                alertDialog.setTitle(R.string.vouchers);
                                alertDialog.setMessage("Error, please try again");
                            }
                            else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                            {
                                alertDialog.setTitle(R.string.vouchers_por);
                                alertDialog.setMessage("Error, please try again");
                            }
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            alertDialog.show();
                        }
                    });
                    // Only this exception path sets FINISHED; success and server declines leave
                    // VOUCHER_REQUEST as it was.
                    MainActivity.VOUCHER_REQUEST = "FINISHED";
                    excp2.printStackTrace();
                } finally {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            btnMzLiveProceed.setEnabled(true);
                        }
                    });
                }
                // Quit first, so the loop runs what is already queued and returns, and the thread
                // ends.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        btnMzLiveProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cellnumber = etMzLiveCellnumber.getText().toString();
                amount = etMzLiveAmount.getText().toString();
                // A number passes only if it has four or more characters, all digits: "8412"
                // passes, while "84" and "84-12" fail.
                if (cellnumber.equals("") || cellnumber.length() <=3 || !cellnumber.matches("[0-9]+"))
                {
                    displayMessage("ERRO","Deve Introduzir um Numero de Telemovel Valido");
                }
                else
                {
                    // Text that does not parse keeps -1.0, so "abc", "" and "0" all reach the
                    // error below, while "10.5" is accepted.
                    double dblAmount = -1.0;
                    try
                    {
                        dblAmount = Double.parseDouble(amount);
                    }
                    catch (Exception excp){

                    }
                    // a fresh thread per request, so a retry does not restart a finished thread
                    if (dblAmount > 0) {
                        btnMzLiveProceed.setEnabled(false);
                        new Thread(tVoucherReq).start();
                    } else
                        displayMessage("ERRO","Valor deve ser um Numero");
                }

            }
        });
    }

    /**
     * Sends an advice request for the transaction identified by alrID, on its own thread. On
     * success it opens the confirmation screen but keeps this activity open. On a decline it
     * closes this activity once the dialog is dismissed. On an exception it shows the error.
     */
    private void doALR(final String alrID){
        Thread tALR;
        tALR = new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
                Looper.prepare();

                DefaultHttpClient httpClient;
                HttpPost httpPost = null;
                httpClient = new DefaultHttpClient();
                HttpParams httpParameters = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                JSONObject json = new JSONObject();
                //must send out advice request
                try {
                    // The advice request takes a fresh clientMsgID after the recharge's, and sends
                    // the original transaction's id separately as adviceReqMsgID.
                    MainActivity.lastClientMsgID = Integer.toString(Integer.parseInt(MainActivity.lastClientMsgID) + 1);
                    httpPost = new HttpPost(MainActivity.URL_ADVICE);
                    json.put("cellNumber", MainActivity.CELLNUMBER);
                    json.put("password", MainActivity.PASSWORD);
                    json.put("adviceReqMsgID", alrID);
                    json.put("clientMsgID", MainActivity.lastClientMsgID);
                    json.put("clientTerminalID", MainActivity.CELLNUMBER);
                    // Any LANGUAGE other than PORTUGUESE falls back to ENGLISH here.
                    if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                        json.put("rcptLang", "PORTUGUESE");
                    else
                        json.put("rcptLang", MainActivity.ENGLISH);
                    try {
                        TelephonyManager tmDevice = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        json.put("imei", tmDevice.getDeviceId().toString());
                    } catch (SecurityException excp) {
                        json.put("imei", "");
                    } catch (Exception excp2) {
                        json.put("imei", "");
                    }
                    StringEntity se = new StringEntity(json.toString());
                    se.setContentType(new BasicHeader(org.apache.http.protocol.HTTP.CONTENT_TYPE, "application/json"));
                    httpPost.setEntity(se);

                    HttpResponse response = httpClient.execute(httpPost);
                    String jsonResp = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObj = new JSONObject(jsonResp);
                    // The same key rule applies as in the recharge request. Here a missing key
                    // lands in the catch, which shows the error.
                    boolean success = jsonObj.getBoolean("success");
                    final String errorDescription_EN = jsonObj.getString("errorDescription_EN");
                    final String errorDescription_POR = jsonObj.getString("errorDescription_POR");
                    // The confirmation intent built here carries no live extra.
                    if (success) {
                        String rcpt = jsonObj.getString("rcpt");
                        String display = MainActivity.displayPrint(rcpt);
                        String smsrcpt = jsonObj.getString("smsrcpt");
                        Intent intent = new Intent(MzLiveActivity.this, AirtimeConfirmationActivity.class);
                        intent.putExtra("rcpt", rcpt);
                        intent.putExtra("smsrcpt", smsrcpt);
                        intent.putExtra("display", display);
                        MzLiveActivity.this.startActivity(intent);
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog alertDialog = new AlertDialog.Builder(MzLiveActivity.this).create();
                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                    alertDialog.setTitle(R.string.vouchers);
                                    alertDialog.setMessage(errorDescription_EN);
                                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                    alertDialog.setTitle(R.string.vouchers_por);
                                    alertDialog.setMessage(errorDescription_POR);
                                }
                                // Finishing waits for OK, so the decline message stays on screen
                                // until read. Canceling the dialog with back skips this listener,
                                // and the activity stays open.
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                MzLiveActivity.this.finish();
                                            }
                                        });

                                alertDialog.show();
                            }
                        });
                    }
                } catch (Exception excp2) {
                    // This catch leaves VOUCHER_REQUEST unchanged and does not finish the
                    // activity. displayMessage builds its dialog from cntMzLive.
                    excp2.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            displayMessage("ERRO", "Error, please try again");
                        }
                    });
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        tALR.start();
    }
}
