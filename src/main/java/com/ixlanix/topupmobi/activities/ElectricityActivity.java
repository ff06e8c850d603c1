/*
 * Runs an electricity sales screen. The user looks up a meter and amount to see the customer name,
 * then confirms a vend whose reply carries a receipt; other buttons reprint receipts, open a meter
 * key change, or reprint a key change. Every action builds one JSON POST on a new worker thread
 * and posts its UI changes back with runOnUiThread. Each outcome either opens
 * AirtimeConfirmationActivity with the receipt or shows a localized error dialog whose OK closes
 * this screen. Every request first increments the shared MainActivity.lastClientMsgID counter, and
 * credentials, language and endpoints also come from MainActivity statics. A mustALR reply, a
 * failed vend or an unfinished earlier exchange sends doALR an advice request for the message ID
 * concerned.
 */
package com.ixlanix.topupmobi.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ElectricityActivity extends AppCompatActivity {

    /**
     * Request code given to startActivityForResult when the key change screen opens, and compared
     * again in onActivityResult. The two uses must agree. A result with any other code is ignored,
     * so changing the value in one place only would silently drop every key change.
     */
    static final int KEYCHANGE_REQUEST = 1111;

    /**
     * Holds the amount parsed when Send is pressed. It only gates the lookup: a value of zero or
     * less, such as "0" or "-5", stops the thread from starting, and a positive one such as "50"
     * lets it start. It is overwritten on every Send click.
     */
    private double mAmount = 0.00;

    /**
     * Meter number typed by the user. The lookup and the vend read it on their worker threads and
     * send it as msno. Reprint, meter key update and key change reprint read it at click time, and
     * for all three an empty value changes what happens.
     */
    private EditText etElectricityMeternumber;
    /**
     * Amount typed by the user. It is parsed on Send only to check that it is positive, and it is
     * read again from the field when the vend request is built.
     */
    private EditText etElectricityAmount;
    /**
     * Starts the customer lookup. Every request thread that locks the buttons disables it, and
     * nothing on this screen enables it again, so after one lookup the flow can only go on through
     * confirm or a closing dialog.
     */
    private Button btnElectricitySendRequest;
    /**
     * Serves as the screen's status line. It shows wait texts, input prompts and, after a
     * successful lookup, the customer name. It is disabled from the start so the user never types
     * into it.
     */
    private EditText etElectricityConfirmCustomer;
    /**
     * Sends the vend. The only line that enables it is in the lookup success block, so a vend
     * always follows a lookup that succeeded on this screen.
     */
    private Button btnElectricityConfirmRequest;
    /**
     * Reprints a receipt. With the meter field empty it asks for the last electricity receipt,
     * otherwise for a reprint of the typed meter.
     */
    private Button btnElectricityReprint;
    /**
     * Opens ElectricityKeyChangeActivity for the typed meter. Its result comes back through
     * onActivityResult to doKeyChange.
     */
    private Button btnElectricityUpdateMeterKey;
    /**
     * Requests a key change reprint for the typed meter through URL_REPRINTKEYCHANGE. It prompts
     * instead when the meter field is empty.
     */
    private Button btnElectricityReprintKeyChange;

    /**
     * Binds the views and wires the five button handlers. It then requests advice for an
     * unfinished earlier exchange if MainActivity reports one, and for Portuguese it replaces the
     * hints and button labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electricity);

        // The casts must match the widget types in activity_electricity. A view with another type
        // throws ClassCastException here, and a view id absent from the layout leaves the field
        // null, so the first use then throws.
        etElectricityMeternumber = (EditText) findViewById(R.id.etElectricityMeternumber);
        etElectricityAmount = (EditText) findViewById(R.id.etElectricityAmount);
        btnElectricitySendRequest = (Button) findViewById(R.id.btnElectricitySendRequest);
        etElectricityConfirmCustomer = (EditText) findViewById(R.id.etElectricityConfirmCustomer);
        btnElectricityConfirmRequest = (Button) findViewById(R.id.btnElectricityConfirmRequest);
        btnElectricityReprint = (Button) findViewById(R.id.btnElectricityReprint);
        btnElectricityUpdateMeterKey = (Button) findViewById(R.id.btnElectricityUpdateMeterKey);
        btnElectricityReprintKeyChange = (Button) findViewById(R.id.btnElectricityReprintKeyChange);

        // The customer field is display only. The confirm button waits for a successful lookup,
        // which is the only place in this screen that enables it.
        etElectricityConfirmCustomer.setEnabled(false);
        btnElectricityConfirmRequest.setEnabled(false);

        // The Send handler checks the amount on the main thread before any network work. Thread t
        // is built on every click but started only when the amount parses to a positive number, so
        // a bad amount never reaches the server or uses up a clientMsgID.
        btnElectricitySendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup thread shows a wait text and POSTs credentials, meter number and
                // terminal details to URL_CONFIRMCUSTOMER. On success it shows the customer name
                // and unlocks confirm. Otherwise it hands off to doALR or shows the server's
                // error.
                Thread t = new Thread() {

                    public void run() {
                        // runOnUiThread called from this worker thread only queues the block on
                        // the main thread and does not wait. The wait text and the button locks
                        // may therefore appear after the request has already started.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The English text is set first and replaced only for Portuguese,
                                // so a LANGUAGE value that is neither keeps the English wait text.
                                etElectricityConfirmCustomer.setText("PLEASE WAIT...");
                                if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                                {
                                    etElectricityConfirmCustomer.setText("POR FAVOR AGUARDE...");
                                }

                                // Locks send, confirm and reprint while the lookup is open. The
                                // meter key update and key change reprint buttons stay usable.
                                btnElectricitySendRequest.setEnabled(false);
                                btnElectricityConfirmRequest.setEnabled(false);
                                btnElectricityReprint.setEnabled(false);
                            }
                        });

                        // Looper.prepare gives this worker thread its own message queue. It may be
                        // called only once per thread, which holds because each click builds a new
                        // thread. The looper is quit just before Looper.loop at the end of run(), so
                        // the loop runs what is already queued, returns, and the thread ends.
                        Looper.prepare();
                        // Each request gets its own client. The 10000 ms limit covers only opening
                        // the connection, not waiting for the reply once connected.
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

                        // The reply values are declared outside the try and assigned inside it, so
                        // the anonymous Runnables below can capture them. They are never
                        // reassigned after that, which is what lets the Runnables use them.
                        JSONObject jsonObjSend = new JSONObject();
                        boolean success;
                        String errorDescription_EN;
                        String errorDescription_POR;
                        boolean mustALR;
                        String aLRclientMsgID;
                        try {
                            // The counter is stored as a string in MainActivity. It is parsed,
                            // incremented and written back before the request is built, so "41"
                            // becomes "42" and "42" becomes this request's clientMsgID. Text that
                            // is not a number throws NumberFormatException into the catch, and at
                            // 2147483647 the increment wraps to -2147483648.
                            int intClientMsgID = Integer.parseInt(MainActivity.lastClientMsgID);
                            intClientMsgID++;
                            MainActivity.lastClientMsgID = Integer.toString(intClientMsgID);
                            HttpPost httpPost = new HttpPost(MainActivity.URL_CONFIRMCUSTOMER);

                            // Both cellNumber and clientTerminalID carry MainActivity.CELLNUMBER,
                            // so the phone number also serves as the terminal id in every request
                            // here.
                            jsonObjSend.put("cellNumber", MainActivity.CELLNUMBER);
                            jsonObjSend.put("password", MainActivity.PASSWORD);
                            jsonObjSend.put("clientMsgID", MainActivity.lastClientMsgID);
                            // Reading the meter field from this worker thread gives whatever text
                            // it holds when the thread reaches this line, which can be after the
                            // click.
                            jsonObjSend.put("msno", etElectricityMeternumber.getText().toString());
                            jsonObjSend.put("clientTerminalID", MainActivity.CELLNUMBER);
                            // getDeviceId throws SecurityException when the app lacks phone state
                            // permission. A null id makes toString throw a NullPointerException,
                            // which the second catch takes. In both cases imei is sent as an empty
                            // string and the request still goes out. The same block appears in
                            // every request below.
                            try {
                                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                String deviceId = tm.getDeviceId().toString();
                                jsonObjSend.put("imei", deviceId);
                            } catch (SecurityException e) {
                                jsonObjSend.put("imei", "");
                            } catch (Exception e) {
                                jsonObjSend.put("imei", "");
                            }


                            // StringEntity wraps the JSON text, and the header sets the content
                            // type to application/json for the server.
                            StringEntity entity = new StringEntity(jsonObjSend.toString());
                            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                            httpPost.setEntity(entity);

                            // execute blocks this worker thread until the reply arrives. A connect
                            // timeout or other IOException goes straight to the catch.
                            HttpResponse httpResponse = httpClient.execute(httpPost);
                            HttpEntity responseEntity = httpResponse.getEntity();
                            // EntityUtils.toString reads the whole reply body into memory. A body
                            // that is not a JSON object makes the JSONObject constructor below
                            // throw JSONException, handled by the same catch.
                            final String responseString = EntityUtils.toString(responseEntity);

                            JSONObject jsonObjRecv = new JSONObject(responseString);
                            // getBoolean and getString throw if a key is absent, so the server
                            // must return all five keys even on success. A missing key ends in the
                            // catch below, which shows the error dialog.
                            success = jsonObjRecv.getBoolean("success");
                            errorDescription_EN = jsonObjRecv.getString("errorDescription_EN");
                            errorDescription_POR = jsonObjRecv.getString("errorDescription_POR");
                            mustALR = jsonObjRecv.getBoolean("mustALR");
                            aLRclientMsgID = jsonObjRecv.getString("aLRclientMsgID");
                            // Three outcomes follow. Success shows the customer name. A failure
                            // with mustALR goes to doALR with the server's aLRclientMsgID. Any
                            // other failure shows the server's own message in a dialog.
                            if (success) {
                                // customerName is read only on success. A success reply without it
                                // throws into the catch, and the request error is shown instead of
                                // a name.
                                final String customerName = jsonObjRecv.getString("customerName");
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Replaces the wait text with the customer name so the
                                        // user can check it before confirming.
                                        etElectricityConfirmCustomer.setText(customerName);
                                        etElectricityConfirmCustomer.setEnabled(false);
                                        // The vend reads these fields again, so they keep what
                                        // was looked up.
                                        etElectricityMeternumber.setEnabled(false);
                                        etElectricityAmount.setEnabled(false);
                                        // After this only confirm is usable among the three locked
                                        // buttons. Send and reprint stay off, so the next step is
                                        // the vend or leaving the screen.
                                        btnElectricityConfirmRequest.setEnabled(true);
                                    }
                                });
                            } else {
                                if (mustALR) {
                                    // doALR starts its own thread and returns at once. This thread
                                    // then carries on to the end of run and ends while the advice
                                    // request is still running.
                                    doALR(aLRclientMsgID);
                                } else {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The dialog is built on the main thread. Title and
                                            // message are set only when LANGUAGE is ENGLISH or
                                            // PORTUGUESE, so any other value leaves a dialog with
                                            // just the OK button.
                                            AlertDialog alert = new AlertDialog.Builder(ElectricityActivity.this).create();
                                            if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                alert.setTitle(R.string.vouchers);
                                                alert.setMessage(errorDescription_EN);
                                            } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                alert.setTitle(R.string.vouchers_por);
                                                alert.setMessage(errorDescription_POR);
                                            }


                                            // OK dismisses the dialog and closes the screen, so
                                            // after a refused lookup the user starts again from
                                            // the previous screen.
                                            alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    ElectricityActivity.this.finish();
                                                }
                                            });
                                            alert.show();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // No connection or a reply without the expected keys: the error dialog
                            // tells the user, and its OK closes the screen.
                            e.printStackTrace();
                            MainActivity.showRequestError(ElectricityActivity.this);
                        }
                        // Quit first, so the loop runs what is already queued and returns, and the
                        // thread ends.
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                };
                try {
                    String amount = etElectricityAmount.getText().toString();
                    // parseDouble trims spaces and throws NumberFormatException for empty or
                    // non-numeric text, which lands in the catch below. For example, "" and "abc"
                    // get the correct-amount prompt, "0" and "-5" get the enter-amount prompt, and
                    // " 50 " parses to 50.0 and starts the lookup.
                    mAmount = Double.parseDouble(amount);
                    if (mAmount <= 0.00) {
                        // This code already runs on the main thread inside onClick, so
                        // runOnUiThread runs the block at once instead of queuing it.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                etElectricityConfirmCustomer.setText("PLEASE ENTER AMOUNT");
                                if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                                {
                                    etElectricityConfirmCustomer.setText("POR FAVOR INTRODUZA O MONTANTE");
                                }
                            }});
                    } else {
                        // Only a positive amount reaches this start. The meter field is not
                        // checked here, so its text is sent as it stands.
                        t.start();
                    }
                } catch (Exception e) {
                    // Catches the NumberFormatException thrown by parseDouble. The thread was
                    // built but not started, so no clientMsgID is used up.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            etElectricityConfirmCustomer.setText("PLEASE ENTER CORRECT AMOUNT");
                            if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                            {
                                // The Portuguese prompt for a bad amount uses the same text as the
                                // prompt for a missing amount.
                                etElectricityConfirmCustomer.setText("POR FAVOR INTRODUZA O MONTANTE");
                            }
                        }});
                }
            }
        });

        // The Confirm handler runs the vend. It POSTs meter, amount and receipt language to
        // URL_CREDITVEND. Success opens the receipt screen and closes this one. A refusal goes to
        // doALR or a dialog, and any exception both requests advice and shows a connection error.
        btnElectricityConfirmRequest.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    new Thread() {
                                                                        // This is a field of the thread, not a local, so the
                                                                        // catch block can still read it. It holds the
                                                                        // vend's own clientMsgID until the response field
                                                                        // aLRclientMsgID has been read, so a failure before
                                                                        // that point asks advice for the vend that failed.
                                                                        String success_aLRclientMsgID = "";

                                                                        public void run() {
                                                                            // Unlike the lookup, this lock leaves the reprint
                                                                            // button as it was. After a lookup it is already
                                                                            // disabled, since the lookup turned it off.
                                                                            runOnUiThread(new Runnable() {

                                                                                @Override
                                                                                public void run() {
                                                                                    etElectricityConfirmCustomer.setText("PLEASE WAIT...");
                                                                                    if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                                                                                    {
                                                                                        etElectricityConfirmCustomer.setText("POR FAVOR AGUARDE...");
                                                                                    }
                                                                                    btnElectricitySendRequest.setEnabled(false);
                                                                                    btnElectricityConfirmRequest.setEnabled(false);
                                                                                }
                                                                            });

                                                                            Looper.prepare();
                                                                            HttpClient httpClient = new DefaultHttpClient();
                                                                            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

                                                                            JSONObject jsonObjSend = new JSONObject();
                                                                            boolean success;
                                                                            String errorDescription_EN;
                                                                            String errorDescription_POR;
                                                                            boolean mustALR;
                                                                            try {
                                                                                int intClientMsgID = Integer.parseInt(MainActivity.lastClientMsgID);
                                                                                intClientMsgID++;
                                                                                MainActivity.lastClientMsgID = Integer.toString(intClientMsgID);
                                                                                // Set right after the increment. With the counter at
                                                                                // "41", this vend is "42", so a failure before the
                                                                                // reply's aLRclientMsgID is read makes the catch
                                                                                // call doALR("42").
                                                                                success_aLRclientMsgID = MainActivity.lastClientMsgID;
                                                                                HttpPost httpPost = new HttpPost(MainActivity.URL_CREDITVEND);
                                                                                jsonObjSend.put("cellNumber", MainActivity.CELLNUMBER);
                                                                                jsonObjSend.put("password", MainActivity.PASSWORD);
                                                                                jsonObjSend.put("clientMsgID", MainActivity.lastClientMsgID);
                                                                                jsonObjSend.put("msno", etElectricityMeternumber.getText().toString());
                                                                                jsonObjSend.put("clientTerminalID", MainActivity.CELLNUMBER);
                                                                                // The amount is read from the field again at confirm
                                                                                // time. The lookup disabled both fields, so the meter
                                                                                // and amount it checked are sent; mAmount is not used.
                                                                                jsonObjSend.put("amt", etElectricityAmount.getText());

                                                                                // PORTUGUESE is sent as a literal for Portuguese,
                                                                                // and MainActivity.ENGLISH for every other language.
                                                                                // The vend therefore always carries rcptLang, unlike
                                                                                // the reprints below, which send none for a third
                                                                                // language.
                                                                                if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                                                                                {
                                                                                    jsonObjSend.put("rcptLang", "PORTUGUESE");
                                                                                }
                                                                                else
                                                                                {
                                                                                    jsonObjSend.put("rcptLang", MainActivity.ENGLISH);
                                                                                }

                                                                                try {
                                                                                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                                                                    String deviceId = tm.getDeviceId().toString();
                                                                                    jsonObjSend.put("imei", deviceId);
                                                                                } catch (SecurityException e) {
                                                                                    jsonObjSend.put("imei", "");
                                                                                } catch (Exception e) {
                                                                                    jsonObjSend.put("imei", "");
                                                                                }

                                                                                StringEntity entity = new StringEntity(jsonObjSend.toString());
                                                                                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                                                                                httpPost.setEntity(entity);

                                                                                // The vend blocks here until the server answers. A
                                                                                // timeout at this point sends the flow to the catch,
                                                                                // which asks for advice on this vend's id.
                                                                                HttpResponse httpResponse = httpClient.execute(httpPost);
                                                                                HttpEntity responseEntity = httpResponse.getEntity();
                                                                                final String responseString = EntityUtils.toString(responseEntity);

                                                                                JSONObject jsonObjRecv = new JSONObject(responseString);
                                                                                success = jsonObjRecv.getBoolean("success");
                                                                                errorDescription_EN = jsonObjRecv.getString("errorDescription_EN");
                                                                                errorDescription_POR = jsonObjRecv.getString("errorDescription_POR");
                                                                                mustALR = jsonObjRecv.getBoolean("mustALR");
                                                                                // From here success_aLRclientMsgID holds the
                                                                                // server's id instead of the vend's own. A later
                                                                                // failure, such as a success reply without rcpt,
                                                                                // then asks advice for the server's id.
                                                                                success_aLRclientMsgID = jsonObjRecv.getString("aLRclientMsgID");

                                                                                if (success) {
                                                                                    // rcpt and smsrcpt are required on success.
                                                                                    // MainActivity.displayPrint builds the display text
                                                                                    // from rcpt before the three strings go to the
                                                                                    // receipt screen.
                                                                                    final String rcpt = jsonObjRecv.getString("rcpt");
                                                                                    final String display = MainActivity.displayPrint(rcpt);
                                                                                    final String smsrcpt = jsonObjRecv.getString("smsrcpt");

                                                                                    // The receipt screen gets three extras: the raw
                                                                                    // rcpt, smsrcpt and the display form. The same three
                                                                                    // keys are used by every receipt path in this class.
                                                                                    final Intent intent = new Intent(ElectricityActivity.this, AirtimeConfirmationActivity.class);
                                                                                    intent.putExtra("rcpt", rcpt);
                                                                                    intent.putExtra("smsrcpt", smsrcpt);
                                                                                    intent.putExtra("display", display);
                                                                                    startActivity(intent);
                                                                                    // Closing after starting the receipt screen takes
                                                                                    // this screen off the back stack, so Back from the
                                                                                    // receipt does not return to a vend that has
                                                                                    // completed.
                                                                                    ElectricityActivity.this.finish();
                                                                                } else {
                                                                                    if (mustALR) {
                                                                                        // With mustALR, advice is asked for the id the
                                                                                        // server named, not for the vend's own clientMsgID.
                                                                                        doALR(success_aLRclientMsgID);
                                                                                    } else {
                                                                                        runOnUiThread(new Runnable() {

                                                                                            @Override
                                                                                            public void run() {
                                                                                                AlertDialog alert = new AlertDialog.Builder(ElectricityActivity.this).create();
                                                                                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                                                                    alert.setTitle(R.string.vouchers);
                                                                                                    alert.setMessage(errorDescription_EN);
                                                                                                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                                                                    alert.setTitle(R.string.vouchers_por);
                                                                                                    alert.setMessage(errorDescription_POR);
                                                                                                }
                                                                                                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                                        dialog.dismiss();
                                                                                                        ElectricityActivity.this.finish();
                                                                                                    }
                                                                                                });
                                                                                                alert.show();
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                }
                                                                            } catch (Exception e) {
                                                                                // Any failure here, whether no connection, a bad
                                                                                // body or an absent key, both starts an advice
                                                                                // request and shows the connection error. The two
                                                                                // run independently: OK closes this screen while the
                                                                                // advice thread may still open a receipt or its own
                                                                                // dialog.
                                                                                doALR(success_aLRclientMsgID);
                                                                                runOnUiThread(new Runnable() {

                                                                                    @Override
                                                                                    public void run() {
                                                                                        // These fixed texts are used instead of the server's
                                                                                        // descriptions because no reply may have arrived to
                                                                                        // supply them. The dialog title and message follow
                                                                                        // the same two-language rule as the other dialogs.
                                                                                        AlertDialog alert = new AlertDialog.Builder(ElectricityActivity.this).create();
                                                                                        if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                                                            alert.setTitle("ERROR");
                                                                                            alert.setMessage("Error connecting to server.\nReprint voucher or try again.");
                                                                                        } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                                                            alert.setTitle("ERRO");
                                                                                            alert.setMessage("Erro ao conectar-se ap servidor.\nReimprima a senha ou tente novamente.");
                                                                                        }
                                                                                        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                                dialog.dismiss();
                                                                                                ElectricityActivity.this.finish();
                                                                                            }
                                                                                        });
                                                                                        alert.show();
                                                                                    }
                                                                                });
                                                                            }
                                                                            Looper.myLooper().quitSafely();
                                                                            Looper.loop();
                                                                        }
                                                                    }.start();
                                                                }
                                                            }
        );

        // The Reprint handler captures the meter number at click time and branches on it. Empty
        // text asks URL_LASTELECTRICITY for the last electricity receipt, and any other text asks
        // URL_REPRINT for that meter.
        btnElectricityReprint.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View v) {
                                                         final String meternumber = etElectricityMeternumber.getText().toString();
                                                         if (meternumber.equals("")) {
                                                             // Already on the main thread, so the wait text and
                                                             // locks apply before the thread starts. In the other
                                                             // branch the new thread posts them itself.
                                                             runOnUiThread(new Runnable() {

                                                                 @Override
                                                                 public void run() {
                                                                     etElectricityConfirmCustomer.setText("PLEASE WAIT...");
                                                                     if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                                                                     {
                                                                         etElectricityConfirmCustomer.setText("POR FAVOR AGUARDE...");
                                                                     }

                                                                     btnElectricitySendRequest.setEnabled(false);
                                                                     btnElectricityConfirmRequest.setEnabled(false);
                                                                     btnElectricityReprint.setEnabled(false);
                                                                 }
                                                             });
                                                             // The last-receipt thread sends only credentials,
                                                             // rcptLang and imei. It still uses up a clientMsgID,
                                                             // even though it does not send one.
                                                             new Thread() {

                                                                 public void run() {

                                                                     Looper.prepare();
                                                                     HttpClient httpClient = new DefaultHttpClient();
                                                                     HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

                                                                     JSONObject jsonObjSend = new JSONObject();
                                                                     boolean success;
                                                                     String errorDescription_EN;
                                                                     String errorDescription_POR;
                                                                     try {
                                                                         int intClientMsgID = Integer.parseInt(MainActivity.lastClientMsgID);
                                                                         intClientMsgID++;
                                                                         MainActivity.lastClientMsgID = Integer.toString(intClientMsgID);

                                                                         HttpPost httpPost = new HttpPost(MainActivity.URL_LASTELECTRICITY);
                                                                         jsonObjSend.put("cellNumber", MainActivity.CELLNUMBER);
                                                                         jsonObjSend.put("password", MainActivity.PASSWORD);
                                                                         // rcptLang is set only for the two known languages.
                                                                         // Any other LANGUAGE value sends the request without
                                                                         // that key.
                                                                         if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                                             jsonObjSend.put("rcptLang", MainActivity.ENGLISH);
                                                                         } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                                             jsonObjSend.put("rcptLang", "PORTUGUESE");
                                                                         }
                                                                         try {
                                                                             TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                                                             String deviceId = tm.getDeviceId().toString();
                                                                             jsonObjSend.put("imei", deviceId);
                                                                         } catch (SecurityException e) {
                                                                             jsonObjSend.put("imei", "");
                                                                         } catch (Exception e) {
                                                                             jsonObjSend.put("imei", "");
                                                                         }
                                                                         StringEntity entity = new StringEntity(jsonObjSend.toString());
                                                                         entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                                                                         httpPost.setEntity(entity);

                                                                         HttpResponse httpResponse = httpClient.execute(httpPost);
                                                                         HttpEntity responseEntity = httpResponse.getEntity();
                                                                         final String responseString = EntityUtils.toString(responseEntity);

                                                                         JSONObject jsonObjRecv = new JSONObject(responseString);

                                                                         // This reply is read without mustALR or
                                                                         // aLRclientMsgID. A refusal here always ends in the
                                                                         // dialog and never in an advice request.
                                                                         success = jsonObjRecv.getBoolean("success");
                                                                         errorDescription_EN = jsonObjRecv.getString("errorDescription_EN");
                                                                         errorDescription_POR = jsonObjRecv.getString("errorDescription_POR");

                                                                         if (success) {
                                                                             final String rcpt = jsonObjRecv.getString("rcpt");
                                                                             final String display = MainActivity.displayPrint(rcpt);
                                                                             final String smsrcpt = jsonObjRecv.getString("smsrcpt");

                                                                             final Intent intent = new Intent(ElectricityActivity.this, AirtimeConfirmationActivity.class);
                                                                             intent.putExtra("rcpt", rcpt);
                                                                             intent.putExtra("smsrcpt", smsrcpt);
                                                                             intent.putExtra("display", display);
                                                                             startActivity(intent);
                                                                             // Closes the screen after opening the receipt, as on
                                                                             // the vend path.
                                                                             ElectricityActivity.this.finish();
                                                                         } else {
                                                                             runOnUiThread(new Runnable() {

                                                                                 @Override
                                                                                 public void run() {
                                                                                     AlertDialog alert = new AlertDialog.Builder(ElectricityActivity.this).create();
                                                                                     if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                                                         alert.setTitle(R.string.vouchers);
                                                                                         alert.setMessage(errorDescription_EN);
                                                                                     } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                                                         alert.setTitle(R.string.vouchers_por);
                                                                                         alert.setMessage(errorDescription_POR);
                                                                                     }
                                                                                     alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                                                         public void onClick(DialogInterface dialog, int which) {
                                                                                             dialog.dismiss();
                                                                                             ElectricityActivity.this.finish();
                                                                                         }
                                                                                     });
                                                                                     alert.show();
                                                                                 }
                                                                             });
                                                                         }
                                                                     } catch (Exception e) {
                                                                         e.printStackTrace();
                                                                         MainActivity.showRequestError(ElectricityActivity.this);
                                                                     }
                                                                     Looper.myLooper().quitSafely();
                                                                     Looper.loop();
                                                                 }
                                                             }.start();
                                                         } else {
                                                             // The meter reprint thread sends the captured meter
                                                             // number with a fresh clientMsgID and terminal id.
                                                             // Its outcomes match the vend's: receipt and close,
                                                             // advice, or dialog.
                                                             new Thread() {

                                                                 public void run() {
                                                                     runOnUiThread(new Runnable() {

                                                                         @Override
                                                                         public void run() {
                                                                             etElectricityConfirmCustomer.setText("PLEASE WAIT...");
                                                                             if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                                                                             {
                                                                                 etElectricityConfirmCustomer.setText("POR FAVOR AGUARDE...");
                                                                             }

                                                                             btnElectricitySendRequest.setEnabled(false);
                                                                             btnElectricityConfirmRequest.setEnabled(false);
                                                                             btnElectricityReprint.setEnabled(false);
                                                                         }
                                                                     });

                                                                     Looper.prepare();
                                                                     HttpClient httpClient = new DefaultHttpClient();
                                                                     HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

                                                                     JSONObject jsonObjSend = new JSONObject();
                                                                     boolean success;
                                                                     String errorDescription_EN;
                                                                     String errorDescription_POR;
                                                                     boolean mustALR;
                                                                     String aLRclientMsgID;
                                                                     try {
                                                                         int intClientMsgID = Integer.parseInt(MainActivity.lastClientMsgID);
                                                                         intClientMsgID++;
                                                                         MainActivity.lastClientMsgID = Integer.toString(intClientMsgID);

                                                                         HttpPost httpPost = new HttpPost(MainActivity.URL_REPRINT);
                                                                         jsonObjSend.put("cellNumber", MainActivity.CELLNUMBER);
                                                                         jsonObjSend.put("password", MainActivity.PASSWORD);
                                                                         if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                                             jsonObjSend.put("rcptLang", MainActivity.ENGLISH);
                                                                         } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                                             jsonObjSend.put("rcptLang", "PORTUGUESE");
                                                                         }
                                                                         jsonObjSend.put("clientMsgID", MainActivity.lastClientMsgID);
                                                                         jsonObjSend.put("clientTerminalID", MainActivity.CELLNUMBER);
                                                                         // Uses the value captured at click time, so edits
                                                                         // made while the thread runs do not change the
                                                                         // request.
                                                                         jsonObjSend.put("msno", meternumber);
                                                                         try {
                                                                             TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                                                             String deviceId = tm.getDeviceId().toString();
                                                                             jsonObjSend.put("imei", deviceId);
                                                                         } catch (SecurityException e) {
                                                                             jsonObjSend.put("imei", "");
                                                                         } catch (Exception e) {
                                                                             jsonObjSend.put("imei", "");
                                                                         }
                                                                         StringEntity entity = new StringEntity(jsonObjSend.toString());
                                                                         entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                                                                         httpPost.setEntity(entity);

                                                                         HttpResponse httpResponse = httpClient.execute(httpPost);
                                                                         HttpEntity responseEntity = httpResponse.getEntity();
                                                                         final String responseString = EntityUtils.toString(responseEntity);

                                                                         JSONObject jsonObjRecv = new JSONObject(responseString);

                                                                         success = jsonObjRecv.getBoolean("success");
                                                                         errorDescription_EN = jsonObjRecv.getString("errorDescription_EN");
                                                                         errorDescription_POR = jsonObjRecv.getString("errorDescription_POR");
                                                                         mustALR = jsonObjRecv.getBoolean("mustALR");
                                                                         aLRclientMsgID = jsonObjRecv.getString("aLRclientMsgID");
                                                                         // A success reply must carry rcpt and smsrcpt. One
                                                                         // that lacks either throws into the catch after
                                                                         // mustALR and aLRclientMsgID have already been read.
                                                                         if (success) {
                                                                             final String rcpt = jsonObjRecv.getString("rcpt");
                                                                             final String display = MainActivity.displayPrint(rcpt);
                                                                             final String smsrcpt = jsonObjRecv.getString("smsrcpt");

                                                                             final Intent intent = new Intent(ElectricityActivity.this, AirtimeConfirmationActivity.class);
                                                                             intent.putExtra("rcpt", rcpt);
                                                                             intent.putExtra("smsrcpt", smsrcpt);
                                                                             intent.putExtra("display", display);
                                                                             startActivity(intent);
                                                                             ElectricityActivity.this.finish();
                                                                         } else {
                                                                             if (mustALR) {
                                                                                 doALR(aLRclientMsgID);
                                                                             } else {
                                                                                 runOnUiThread(new Runnable() {

                                                                                     @Override
                                                                                     public void run() {
                                                                                         AlertDialog alert = new AlertDialog.Builder(ElectricityActivity.this).create();
                                                                                         if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                                                             alert.setTitle(R.string.vouchers);
                                                                                             alert.setMessage(errorDescription_EN);
                                                                                         } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                                                             alert.setTitle(R.string.vouchers_por);
                                                                                             alert.setMessage(errorDescription_POR);
                                                                                         }
                                                                                         alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                                                             public void onClick(DialogInterface dialog, int which) {
                                                                                                 dialog.dismiss();
                                                                                                 ElectricityActivity.this.finish();
                                                                                             }
                                                                                         });
                                                                                         alert.show();
                                                                                     }
                                                                                 });
                                                                             }
                                                                         }
                                                                     } catch (Exception e) {
                                                                         e.printStackTrace();
                                                                         MainActivity.showRequestError(ElectricityActivity.this);
                                                                     }
                                                                     Looper.myLooper().quitSafely();
                                                                     Looper.loop();
                                                                 }
                                                             }.start();
                                                         }
                                                     }
                                                 }
        );

        // The meter key update handler only opens the key change screen when the meter field has
        // text. It passes that text as the meternumber extra, and the answer arrives later through
        // onActivityResult.
        btnElectricityUpdateMeterKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!etElectricityMeternumber.getText().toString().equals("")) {
                    Intent intent = new Intent(ElectricityActivity.this, ElectricityKeyChangeActivity.class);
                    intent.putExtra("meternumber", etElectricityMeternumber.getText().toString());
                    // startActivityForResult pairs this launch with KEYCHANGE_REQUEST, so
                    // onActivityResult can tell this result apart from others.
                    startActivityForResult(intent, KEYCHANGE_REQUEST);
                } else {
                    // This prompt has no Portuguese text, so it shows in English for every
                    // language.
                    etElectricityConfirmCustomer.setText("PLEASE ENTER METERNUMBER");
                }
            }
        });

        // The key change reprint handler needs a meter number and otherwise only prompts. With
        // one, it POSTs to URL_REPRINTKEYCHANGE and handles the reply like the meter reprint,
        // except on success.
        btnElectricityReprintKeyChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String meternumber = etElectricityMeternumber.getText().toString();
                if (!meternumber.equals("")) {
                    new Thread() {

                        public void run() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    etElectricityConfirmCustomer.setText("PLEASE WAIT...");
                                    if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                                    {
                                        etElectricityConfirmCustomer.setText("POR FAVOR AGUARDE...");
                                    }

                                    btnElectricitySendRequest.setEnabled(false);
                                    btnElectricityConfirmRequest.setEnabled(false);
                                    btnElectricityReprint.setEnabled(false);
                                }
                            });

                            Looper.prepare();
                            HttpClient httpClient = new DefaultHttpClient();
                            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

                            JSONObject jsonObjSend = new JSONObject();
                            boolean success;
                            String errorDescription_EN;
                            String errorDescription_POR;
                            boolean mustALR;
                            String aLRclientMsgID;
                            try {
                                int intClientMsgID = Integer.parseInt(MainActivity.lastClientMsgID);
                                intClientMsgID++;
                                MainActivity.lastClientMsgID = Integer.toString(intClientMsgID);

                                HttpPost httpPost = new HttpPost(MainActivity.URL_REPRINTKEYCHANGE);
                                jsonObjSend.put("cellNumber", MainActivity.CELLNUMBER);
                                jsonObjSend.put("password", MainActivity.PASSWORD);
                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                    jsonObjSend.put("rcptLang", MainActivity.ENGLISH);
                                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                    jsonObjSend.put("rcptLang", "PORTUGUESE");
                                }
                                jsonObjSend.put("clientMsgID", MainActivity.lastClientMsgID);
                                jsonObjSend.put("clientTerminalID", MainActivity.CELLNUMBER);
                                // msno is the meter number captured when the button was clicked.
                                jsonObjSend.put("msno", meternumber);
                                try {
                                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                    String deviceId = tm.getDeviceId().toString();
                                    jsonObjSend.put("imei", deviceId);
                                } catch (SecurityException e) {
                                    jsonObjSend.put("imei", "");
                                } catch (Exception e) {
                                    jsonObjSend.put("imei", "");
                                }

                                StringEntity entity = new StringEntity(jsonObjSend.toString());
                                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                                httpPost.setEntity(entity);

                                HttpResponse httpResponse = httpClient.execute(httpPost);
                                HttpEntity responseEntity = httpResponse.getEntity();
                                final String responseString = EntityUtils.toString(responseEntity);

                                JSONObject jsonObjRecv = new JSONObject(responseString);

                                success = jsonObjRecv.getBoolean("success");
                                errorDescription_EN = jsonObjRecv.getString("errorDescription_EN");
                                errorDescription_POR = jsonObjRecv.getString("errorDescription_POR");
                                mustALR = jsonObjRecv.getBoolean("mustALR");
                                aLRclientMsgID = jsonObjRecv.getString("aLRclientMsgID");

                                if (success) {
                                    final String rcpt = jsonObjRecv.getString("rcpt");
                                    final String display = MainActivity.displayPrint(rcpt);
                                    final String smsrcpt = jsonObjRecv.getString("smsrcpt");

                                    final Intent intent = new Intent(ElectricityActivity.this, AirtimeConfirmationActivity.class);
                                    intent.putExtra("rcpt", rcpt);
                                    intent.putExtra("smsrcpt", smsrcpt);
                                    intent.putExtra("display", display);
                                    // Unlike the other vend and reprint success paths, this one
                                    // does not close the screen. It stays under the receipt with
                                    // send, confirm and reprint still locked and the wait text
                                    // showing.
                                    startActivity(intent);

                                } else {
                                    if (mustALR) {
                                        doALR(aLRclientMsgID);
                                    } else {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                AlertDialog alert = new AlertDialog.Builder(ElectricityActivity.this).create();
                                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                    alert.setTitle(R.string.vouchers);
                                                    alert.setMessage(errorDescription_EN);
                                                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                    alert.setTitle(R.string.vouchers_por);
                                                    alert.setMessage(errorDescription_POR);
                                                }
                                                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        ElectricityActivity.this.finish();
                                                    }
                                                });
                                                alert.show();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                MainActivity.showRequestError(ElectricityActivity.this);
                            }
                            Looper.myLooper().quitSafely();
                            Looper.loop();
                        }
                    }.start();
                } else {
                    // Shown in English for every language, as in the meter key update handler.
                    etElectricityConfirmCustomer.setText("PLEASE ENTER METERNUMBER");
                }
            }
        });

        // If MainActivity reports the last exchange as incomplete, advice for
        // lastClientIncompleteMsgID is requested as soon as the screen opens. This class only
        // reads these two values and never resets them.
        if (!MainActivity.lastClientMsgIDComplete) {
            doALR(MainActivity.lastClientIncompleteMsgID);
        }

        // Hints and labels are replaced only for Portuguese. Any other language keeps the labels
        // the layout supplies.
        if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
        {
            etElectricityMeternumber.setHint("NUMERO DO CONTADOR");
            etElectricityAmount.setHint("VALOR");
            btnElectricitySendRequest.setText("ENVIAR PEDIDO");
            btnElectricityConfirmRequest.setText("CONFIRMAR PEDIDO");
            btnElectricityReprint.setText("REIMPRIMIR");
            btnElectricityUpdateMeterKey.setText("ACTUALIZE A CHAVE DO CONTADOR");
            btnElectricityReprintKeyChange.setText("REIMPRIMIR CHAVES");
        }
    }

    // Sends an advice request for the given message ID and shows the resulting receipt
    private void doALR(final String alrID) {
        // The advice request runs on its own thread and can be started from the main thread in
        // onCreate or from any request's worker thread. It may therefore run at the same time as
        // another request on this screen.
        new Thread() {

            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        etElectricityConfirmCustomer.setText("ALR, PLEASE WAIT...");
                        if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                        {
                            etElectricityConfirmCustomer.setText("ALR, POR FAVOR AGUARDE...");
                        }
                        // Only the confirm button is locked here. Send and reprint keep whatever
                        // state the caller left them in.
                        btnElectricityConfirmRequest.setEnabled(false);
                    }
                });

                Looper.prepare();
                HttpClient httpClient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

                JSONObject jsonObjSend = new JSONObject();
                boolean success;
                String errorDescription_EN;
                String errorDescription_POR;
                try {
                    // The advice request takes its own new clientMsgID. For example, if a vend
                    // used 42 and got no reply, the catch calls doALR("42"), this line moves the
                    // counter to 43, and the request carries clientMsgID "43" with adviceReqMsgID
                    // "42".
                    int intClientMsgID = Integer.parseInt(MainActivity.lastClientMsgID);
                    intClientMsgID++;
                    MainActivity.lastClientMsgID = Integer.toString(intClientMsgID);

                    HttpPost httpPost = new HttpPost(MainActivity.URL_ADVICE);
                    jsonObjSend.put("cellNumber", MainActivity.CELLNUMBER);
                    jsonObjSend.put("password", MainActivity.PASSWORD);
                    // alrID is the failed vend's own id, a server-supplied aLRclientMsgID or
                    // MainActivity.lastClientIncompleteMsgID. If it is null, JSONObject.put
                    // removes the key, so adviceReqMsgID is left out of the request.
                    jsonObjSend.put("adviceReqMsgID", alrID);
                    jsonObjSend.put("clientMsgID", MainActivity.lastClientMsgID);
                    jsonObjSend.put("clientTerminalID", MainActivity.CELLNUMBER);
                    // As in the vend, rcptLang is always sent: Portuguese for PORTUGUESE,
                    // MainActivity.ENGLISH otherwise.
                    if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                    {
                        jsonObjSend.put("rcptLang", "PORTUGUESE");
                    }
                    else
                    {
                        jsonObjSend.put("rcptLang", MainActivity.ENGLISH);
                    }
                    try {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        String deviceId = tm.getDeviceId().toString();
                        jsonObjSend.put("imei", deviceId);
                    } catch (SecurityException e) {
                        jsonObjSend.put("imei", "");
                    } catch (Exception e) {
                        jsonObjSend.put("imei", "");
                    }
                    StringEntity entity = new StringEntity(jsonObjSend.toString());
                    entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                    httpPost.setEntity(entity);

                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    HttpEntity responseEntity = httpResponse.getEntity();
                    final String responseString = EntityUtils.toString(responseEntity);

                    JSONObject jsonObjRecv = new JSONObject(responseString);

                    // The advice reply is read without mustALR, so a failed advice request never
                    // starts another one and always ends in a dialog or the request error.
                    success = jsonObjRecv.getBoolean("success");
                    errorDescription_EN = jsonObjRecv.getString("errorDescription_EN");
                    errorDescription_POR = jsonObjRecv.getString("errorDescription_POR");
                    if (success) {
                        final String rcpt = jsonObjRecv.getString("rcpt");
                        final String display = MainActivity.displayPrint(rcpt);
                        final String smsrcpt = jsonObjRecv.getString("smsrcpt");

                        final Intent intent = new Intent(ElectricityActivity.this, AirtimeConfirmationActivity.class);
                        intent.putExtra("rcpt", rcpt);
                        intent.putExtra("smsrcpt", smsrcpt);
                        intent.putExtra("display", display);
                        // On success the receipt screen opens, but this screen stays open behind
                        // it.
                        startActivity(intent);
                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                AlertDialog alert = new AlertDialog.Builder(ElectricityActivity.this).create();
                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                    alert.setTitle(R.string.vouchers);
                                    alert.setMessage(errorDescription_EN);
                                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                    alert.setTitle(R.string.vouchers_por);
                                    alert.setMessage(errorDescription_POR);
                                }
                                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ElectricityActivity.this.finish();
                                    }
                                });
                                alert.show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MainActivity.showRequestError(ElectricityActivity.this);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Only a RESULT_OK return for KEYCHANGE_REQUEST proceeds to doKeyChange. A cancelled key
     * change or another request code does nothing, and the screen stays as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == KEYCHANGE_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                doKeyChange(data);
            }
        }
    }

    /**
     * Reads the meter number and five key change values from the returned intent and POSTs them to
     * URL_KEYCHANGE on a new thread. A successful reply opens the receipt, then either closes this
     * screen or passes three confirm values to doKeyChangeCorfirm.
     */
    private void doKeyChange(Intent intent) {
        // getStringExtra returns null for an extra that is not present. JSONObject.put with null
        // removes the key, so any absent value is left out of the request rather than sent empty.
        final String meternumber = intent.getStringExtra("meternumber");
        final String sgc = intent.getStringExtra("sgc");
        final String krn = intent.getStringExtra("krn");
        final String ti = intent.getStringExtra("ti");
        final String at = intent.getStringExtra("at");
        final String tt = intent.getStringExtra("tt");

        // The thread is built in full and started on the last line of the method, which then
        // returns to onActivityResult without waiting.
        Thread t = new Thread() {

            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        etElectricityConfirmCustomer.setText("PLEASE WAIT...");
                        if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                        {
                            etElectricityConfirmCustomer.setText("POR FAVOR AGUARDE...");
                        }

                        btnElectricitySendRequest.setEnabled(false);
                        btnElectricityConfirmRequest.setEnabled(false);
                        btnElectricityReprint.setEnabled(false);
                    }
                });

                Looper.prepare();
                HttpClient httpClient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

                JSONObject jsonObjSend = new JSONObject();
                boolean success;
                String errorDescription_EN;
                String errorDescription_POR;
                boolean mustALR;
                String aLRclientMsgID;
                try {
                    int intClientMsgID = Integer.parseInt(MainActivity.lastClientMsgID);
                    intClientMsgID++;
                    MainActivity.lastClientMsgID = Integer.toString(intClientMsgID);
                    HttpPost httpPost = new HttpPost(MainActivity.URL_KEYCHANGE);
                    jsonObjSend.put("cellNumber", MainActivity.CELLNUMBER);
                    jsonObjSend.put("password", MainActivity.PASSWORD);
                    if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                        jsonObjSend.put("rcptLang", MainActivity.ENGLISH);
                    } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                        jsonObjSend.put("rcptLang", "PORTUGUESE");
                    }
                    jsonObjSend.put("clientMsgID", MainActivity.lastClientMsgID);
                    jsonObjSend.put("clientTerminalID", MainActivity.CELLNUMBER);
                    // msno is taken from the meternumber extra of the result, not from the current
                    // field text.
                    jsonObjSend.put("msno", meternumber);
                    try {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        String deviceId = tm.getDeviceId().toString();
                        jsonObjSend.put("imei", deviceId);
                    } catch (SecurityException e) {
                        jsonObjSend.put("imei", "");
                    } catch (Exception e) {
                        jsonObjSend.put("imei", "");
                    }
                    // The five values are added to the request exactly as the key change screen
                    // returned them. This method does not check or convert them.
                    jsonObjSend.put("sgc", sgc);
                    jsonObjSend.put("krn", krn);
                    jsonObjSend.put("ti", ti);
                    jsonObjSend.put("at", at);
                    jsonObjSend.put("tt", tt);

                    StringEntity entity = new StringEntity(jsonObjSend.toString());
                    entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                    httpPost.setEntity(entity);

                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    HttpEntity responseEntity = httpResponse.getEntity();
                    final String responseString = EntityUtils.toString(responseEntity);

                    JSONObject jsonObjRecv = new JSONObject(responseString);

                    success = jsonObjRecv.getBoolean("success");
                    errorDescription_EN = jsonObjRecv.getString("errorDescription_EN");
                    errorDescription_POR = jsonObjRecv.getString("errorDescription_POR");
                    mustALR = jsonObjRecv.getBoolean("mustALR");
                    aLRclientMsgID = jsonObjRecv.getString("aLRclientMsgID");

                    // Success needs rcpt and smsrcpt like the other receipt paths, plus
                    // confirmRequired, which is read below.
                    if (success) {
                        final String rcpt = jsonObjRecv.getString("rcpt");
                        final String display = MainActivity.displayPrint(rcpt);
                        final String smsrcpt = jsonObjRecv.getString("smsrcpt");

                        final Intent intent = new Intent(ElectricityActivity.this, AirtimeConfirmationActivity.class);
                        intent.putExtra("rcpt", rcpt);
                        intent.putExtra("smsrcpt", smsrcpt);
                        intent.putExtra("display", display);
                        startActivity(intent);
                        // confirmRequired is read after the receipt screen has been started. A
                        // success reply without it still shows the receipt, and the catch then
                        // shows the request error.
                        final boolean confirm = jsonObjRecv.getBoolean("confirmRequired");
                        // False closes this screen. True sends the confirm request, which closes
                        // the screen only when that request succeeds.
                        if (!confirm)
                        {
                            ElectricityActivity.this.finish();
                        }
                        else
                        {
                            //do confirm here
                            final String confirmData = jsonObjRecv.getString("confirmData");
                            final String confirmOrigDate = jsonObjRecv.getString("confirmOrigDate");
                            final String confirmOrigRef = jsonObjRecv.getString("confirmOrigRef");
                            // Once confirmRequired is true, confirmData, confirmOrigDate and
                            // confirmOrigRef must all be present, and a reply without any of them
                            // throws into the catch. doKeyChangeCorfirm starts its own thread, so
                            // this one ends while the confirmation runs.
                            ElectricityActivity.this.doKeyChangeCorfirm(confirmData, confirmOrigDate,
                                    confirmOrigRef);
                        }
                    } else {
                        // A refused key change follows the same rule as the vend: advice for the
                        // server's id when mustALR is set, otherwise the server's message in a
                        // dialog that closes the screen.
                        if (mustALR) {
                            doALR(aLRclientMsgID);
                        } else {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    AlertDialog alert = new AlertDialog.Builder(ElectricityActivity.this).create();
                                    if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                        alert.setTitle(R.string.vouchers);
                                        alert.setMessage(errorDescription_EN);
                                    } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                        alert.setTitle(R.string.vouchers_por);
                                        alert.setMessage(errorDescription_POR);
                                    }


                                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            ElectricityActivity.this.finish();
                                        }
                                    });
                                    alert.show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MainActivity.showRequestError(ElectricityActivity.this);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        t.start();
    }

    // Sends the key change confirmation and closes the screen on success
    private void doKeyChangeCorfirm(final String confirmData, final String confirmOrigDate,
                                    final String confirmOrigRef) {
        // This thread is started from doKeyChange's worker thread. Its UI lock repeats the one
        // already in place, so the screen looks the same while the confirmation is sent.
        Thread t = new Thread() {

            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        etElectricityConfirmCustomer.setText("PLEASE WAIT...");
                        if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                        {
                            etElectricityConfirmCustomer.setText("POR FAVOR AGUARDE...");
                        }

                        btnElectricitySendRequest.setEnabled(false);
                        btnElectricityConfirmRequest.setEnabled(false);
                        btnElectricityReprint.setEnabled(false);
                    }
                });

                Looper.prepare();
                HttpClient httpClient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

                JSONObject jsonObjSend = new JSONObject();
                boolean success;
                String errorDescription_EN;
                String errorDescription_POR;
                boolean mustALR;
                String aLRclientMsgID;
                try {
                    // The confirmation takes a new clientMsgID of its own, one above the key
                    // change it confirms, provided no other request moved the counter in between.
                    int intClientMsgID = Integer.parseInt(MainActivity.lastClientMsgID);
                    intClientMsgID++;
                    MainActivity.lastClientMsgID = Integer.toString(intClientMsgID);
                    // The request carries only credentials, clientMsgID, terminal id, imei and the
                    // three confirm values. There is no meter number and no rcptLang.
                    HttpPost httpPost = new HttpPost(MainActivity.URL_KEYCHANGECONFIRM);
                    jsonObjSend.put("cellNumber", MainActivity.CELLNUMBER);
                    jsonObjSend.put("password", MainActivity.PASSWORD);
                    jsonObjSend.put("clientMsgID", MainActivity.lastClientMsgID);
                    jsonObjSend.put("clientTerminalID", MainActivity.CELLNUMBER);
                    try {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        String deviceId = tm.getDeviceId().toString();
                        jsonObjSend.put("imei", deviceId);
                    } catch (SecurityException e) {
                        jsonObjSend.put("imei", "");
                    } catch (Exception e) {
                        jsonObjSend.put("imei", "");
                    }
                    // The three values are passed through unchanged from the key change reply that
                    // asked for confirmation.
                    jsonObjSend.put("confirmData", confirmData);
                    jsonObjSend.put("confirmOrigDate", confirmOrigDate);
                    jsonObjSend.put("confirmOrigRef", confirmOrigRef);

                    StringEntity entity = new StringEntity(jsonObjSend.toString());
                    entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                    httpPost.setEntity(entity);

                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    HttpEntity responseEntity = httpResponse.getEntity();
                    final String responseString = EntityUtils.toString(responseEntity);

                    JSONObject jsonObjRecv = new JSONObject(responseString);

                    // All five keys must be present even on success, although success uses none of
                    // them. A reply without one ends in the request error.
                    success = jsonObjRecv.getBoolean("success");
                    errorDescription_EN = jsonObjRecv.getString("errorDescription_EN");
                    errorDescription_POR = jsonObjRecv.getString("errorDescription_POR");
                    mustALR = jsonObjRecv.getBoolean("mustALR");
                    aLRclientMsgID = jsonObjRecv.getString("aLRclientMsgID");

                    if (success) {
                        // Success closes the screen without a dialog of its own, because the
                        // receipt was already shown by doKeyChange.
                        ElectricityActivity.this.finish();
                    } else {
                        if (mustALR) {
                            // mustALR here asks advice for the server's id. That advice reply can
                            // open a receipt but does not close this screen.
                            doALR(aLRclientMsgID);
                        } else {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    AlertDialog alert = new AlertDialog.Builder(ElectricityActivity.this).create();
                                    if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                        alert.setTitle(R.string.vouchers);
                                        alert.setMessage(errorDescription_EN);
                                    } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                        alert.setTitle(R.string.vouchers_por);
                                        alert.setMessage(errorDescription_POR);
                                    }


                                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            ElectricityActivity.this.finish();
                                        }
                                    });
                                    alert.show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MainActivity.showRequestError(ElectricityActivity.this);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        // Started from a worker thread. The method returns at once, and the confirmation's outcome
        // reaches the user only through finish, a dialog, advice or the request error.
        t.start();

    }

}
