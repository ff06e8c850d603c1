/*
 * Looks up a customer contract on a remote service, shows its details, and pays the amount due
 * once the user confirms. The get-information button posts the contract number and the stored
 * credentials from a background thread. It fills the static fields from the JSON reply and reveals
 * the payment button, whose tag packs contract, account, services and amount. ConfirmPayment
 * unpacks that tag, asks for confirmation, posts the payment on another thread and opens
 * AirtimeConfirmationActivity with the receipt, or hands over to doALR when the reply demands it.
 * Each request first takes the next number from the shared lastClientMsgID.
 */
package com.ixlanix.topupmobi.activities;

import android.app.Activity;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.base.Splitter;
import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;

import java.util.Iterator;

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

import static com.ixlanix.topupmobi.MainActivity.CELLNUMBER;
import static com.ixlanix.topupmobi.MainActivity.ENGLISH;
import static com.ixlanix.topupmobi.MainActivity.LANGUAGE;
import static com.ixlanix.topupmobi.MainActivity.PASSWORD;
import static com.ixlanix.topupmobi.MainActivity.PORTUGUESE;
import static com.ixlanix.topupmobi.MainActivity.df;
import static com.ixlanix.topupmobi.MainActivity.displayPrint;
import static com.ixlanix.topupmobi.MainActivity.lastClientMsgID;
import static com.ixlanix.topupmobi.MainActivity.mContext;

/**
 * State lives in static fields, so it is shared by every instance and outlives the activity; the
 * lookup thread writes it and the payment dialog reads clientName from it.
 */
public class TVCaboLiveActivity extends AppCompatActivity {

    /**
     * Read from the text field on each get-information click; an empty value stops the lookup
     * before any request is sent.
     */
    public static String contractNumber;
    /**
     * These six are filled from the lookup reply only when success is true; otherwise they keep
     * the values of the last successful lookup, or empty strings before any.
     */
    public static String clientName = "";
    public static String accountID = "";
    public static String address = "";
    public static String services = "";
    public static String currency = "";
    public static String amount = "";
    /**
     * Set from the payment reply's mustALR key; when the payment fails and this is true, the
     * outcome is requested through doALR with alrid instead of showing the error.
     */
    private static boolean mustalr;
    public static String clientMsgID = "";
    /**
     * The payment reply's price, read with getDouble, so a missing or non-numeric price sends the
     * payment to the error path.
     */
    private static double transactionCost;
    /**
     * Receipt text from the payment reply, passed on as the "rcpt" extra and, through
     * displayPrint, as "display".
     */
    private static String rcpt = "";
    /**
     * Second receipt text from the payment reply, passed on as the "smsrcpt" extra.
     */
    private static String smsrcpt = "";
    /**
     * The reply's aLRclientMsgID, sent to the advice service as adviceReqMsgID when mustalr asks
     * for it.
     */
    public static String alrid = "";
    private static int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvcabo_live);

        final EditText etTVCaboContractNumber = (EditText) findViewById(R.id.etTVCaboContractNumber);
        final TextView tvTVCaboDetails = (TextView) findViewById(R.id.tvTVCaboDetails);
        final Button btnTVCaboGetInformation = (Button) findViewById(R.id.btnTVCaboGetInformation);
        final Button btnConfirmPayment = (Button) findViewById(R.id.btnConfirmPayment);

        // Only this button's label is switched; with any other language value it keeps the
        // layout's text.
        if (LANGUAGE.equals(PORTUGUESE)) {
            btnTVCaboGetInformation.setText("OBTER INFORMACAO");
        }

        btnTVCaboGetInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled for the whole lookup and re-enabled from the thread's finally block, or
                // at once below when the field is empty, so clicks cannot start a second request
                // meanwhile.
                btnTVCaboGetInformation.setEnabled(false);
                contractNumber = etTVCaboContractNumber.getText().toString();

                // The thread is built on every click but started only if a contract number was
                // entered.
                Thread detailsThread = new Thread() {
                    @Override
                    public void run() {
                        // This thread builds and shows AlertDialogs itself in the failure paths,
                        // which needs a Looper on the calling thread; closing the dialog quits it.
                        Looper.prepare();

                        HttpClient client = new DefaultHttpClient();
                        // Only the connection timeout, 10 000 ms, is set on this client.
                        HttpConnectionParams.setConnectionTimeout(client
                                .getParams(), 10000); //Timeout Limit
                        HttpResponse response;
                        JSONObject json = new JSONObject();
                        try {
                            // Each request takes the next number from the shared string counter,
                            // e.g. "41" becomes "42"; a non-numeric value throws here and lands in
                            // the generic error dialog.
                            lastClientMsgID = Integer.toString(Integer
                                    .parseInt(lastClientMsgID) + 1);
                            HttpPost post = new HttpPost(MainActivity.URL_TVCABOCONFIRMCUSTOMER);
                            json.put("cellNumber", CELLNUMBER);
                            json.put("password", PASSWORD);
                            json.put("clientMsgID", lastClientMsgID);
                            json.put("clientTerminalID", CELLNUMBER);

                            // The English case sends MainActivity.ENGLISH itself, the Portuguese
                            // case the literal "PORTUGUESE"; any other LANGUAGE leaves rcptLang
                            // out of the request.
                            if (LANGUAGE.equals(MainActivity.ENGLISH)) {
                                json.put("rcptLang", MainActivity.ENGLISH);
                            } else if (LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                json.put("rcptLang", "PORTUGUESE");
                            }

                            // The device ID is optional: a missing permission, or a null manager
                            // or ID, falls back to an empty string instead of failing the request.
                            try {
                                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                String imei = tm.getDeviceId().toString();

                                json.put("imei", imei);
                            } catch (SecurityException ex) {
                                json.put("imei", "");
                            } catch (Exception ex) {
                                json.put("imei", "");
                            }

                            json.put("contractNumber", contractNumber);
                            StringEntity se = new StringEntity(json.toString());
                            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                                    "application/json"));
                            post.setEntity(se);

                            // Runs on this worker thread; network errors, like parse errors below,
                            // go to the catch block.
                            response = client.execute(post);

                            String str = EntityUtils.toString(response.getEntity());
                            JSONObject objResponse = new JSONObject(str);
                            // Both error texts are read before success is checked, so a reply
                            // missing either one counts as a failure even when success is true.
                            boolean success = objResponse.getBoolean("success");
                            String errorDescription_EN = objResponse.getString("errorDescription_EN");
                            String errorDescription_POR = objResponse.getString("errorDescription_POR");

                            if (success) {
                                clientName = objResponse.getString("clientName");
                                accountID = objResponse.getString("accountID");
                                address = objResponse.getString("instalationAddress");
                                services = objResponse.getString("services");
                                currency = objResponse.getString("currency");
                                amount = objResponse.getString("amount");
                                count = 0;

                                // Views may only be touched on the UI thread, so the button setup
                                // is posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnConfirmPayment.setVisibility(View.VISIBLE);
                                        btnConfirmPayment.setText("PROCEED");
                                        // Packs the four values into one string for
                                        // ConfirmPayment, e.g. "123$A9$TV$1500,50$"; the trailing
                                        // "$" makes a fifth, empty piece that is never read.
                                        btnConfirmPayment.setTag(contractNumber + "$" + accountID + "$" +
                                                services + "$" + amount + "$");

                                        // A new listener replaces the old one on each lookup and
                                        // reads the tag at click time, so the latest lookup's
                                        // values are the ones paid.
                                        btnConfirmPayment.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ConfirmPayment((String) btnConfirmPayment.getTag());
                                            }
                                        });
                                    }
                                });

                                // Built once in English; the UI runnable below swaps the labels
                                // for Portuguese when needed.
                                final String details = "NAME : " + clientName + "\n" +
                                        "CONTRACT# : " + contractNumber + "\n" +
                                        "ADDRESS : " + address + "\n" +
                                        "ACCOUNTID : " + accountID + "\n" +
                                        "SERVICES : " + services + "\n" +
                                        "CURRENCY : " + currency + "\n" +
                                        "AMOUNT : " + amount;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                            // Swaps each English label by text replacement across
                                            // the whole string, values included.
                                            String detailsPOR = details.replace("NAME", "NOME")
                                                    .replace("CONTRACT#", "NUMERO DO CONTRACT")
                                                    .replace("ADDRESS", "ENDEREÇO")
                                                    .replace("ACCOUNTID", "ID DA CONTA")
                                                    .replace("SERVICES", "SERVIÇOS")
                                                    .replace("CURRENCY", "MOEDA")
                                                    .replace("AMOUNT", "QUANTIA");

                                            tvTVCaboDetails.setText(detailsPOR);
                                            // The button text changes only for Portuguese;
                                            // otherwise it stays "PROCEED".
                                            btnConfirmPayment.setText("PROSSEGUIR");
                                        } else {
                                            tvTVCaboDetails.setText(details);
                                        }
                                    }
                                });
                                // No dialog is needed on success, so the looper is told to quit
                                // now; Looper.loop below then returns after any queued messages
                                // and the thread ends.
                                Looper.myLooper().quitSafely();
                            } else {
                                // Built on this worker thread, which is why Looper.prepare ran
                                // first; its events are delivered by Looper.loop at the end of
                                // run.
                                AlertDialog alertDialog = new AlertDialog.Builder(TVCaboLiveActivity.this).create();

                                if (LANGUAGE.equals(MainActivity.ENGLISH)) {
                                    alertDialog.setTitle(R.string.vouchers);
                                    alertDialog.setMessage(errorDescription_EN);
                                } else if (LANGUAGE.equals(PORTUGUESE)) {
                                    alertDialog.setTitle(R.string.vouchers_por);
                                    alertDialog.setMessage(errorDescription_POR);
                                }
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                // Closing the dialog, by OK or otherwise, quits this thread's
                                // looper so the thread can end.
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        Looper.myLooper().quit();
                                    }
                                });
                                alertDialog.show();
                            }
                        } catch (Exception ex) {
                            // Any exception, from parsing the counter to a missing reply key,
                            // shows the same fixed message in both languages.
                            AlertDialog alertDialog = new AlertDialog.Builder(TVCaboLiveActivity.this).create();
                            String errorDescription = "Error, please try again";

                            if (LANGUAGE.equals(ENGLISH)) {
                                alertDialog.setTitle(R.string.vouchers);
                                alertDialog.setMessage(errorDescription);
                            } else if (LANGUAGE.equals(PORTUGUESE)) {
                                alertDialog.setTitle(R.string.vouchers_por);
                                alertDialog.setMessage(errorDescription);
                            }
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    Looper.myLooper().quit();
                                }
                            });
                            alertDialog.show();
                        } finally {
                            // Runs on every path, so the lookup button comes back even while an
                            // error dialog is still open.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnTVCaboGetInformation.setEnabled(true);
                                }
                            });
                        }

                        // Blocks so that dialogs created on this thread get their events. It
                        // returns once this thread's looper is quit: at once after a successful
                        // lookup, or when the dialog closes.
                        Looper.loop();
                    }
                };

                // An empty field starts nothing and only re-enables the button.
                if (!contractNumber.equals("")) {
                    detailsThread.start();
                } else {
                    btnTVCaboGetInformation.setEnabled(true);
                }
            }
        });
    }

    /**
     * Unpacks the tag set after a lookup and shows a confirmation dialog; only its positive button
     * sends the payment.
     */
    private void ConfirmPayment(String value) {
        // Swapping "," for "." lets Double.parseDouble read a comma decimal, e.g. "1500,50"
        // becomes 1500.5; this covers every field, and the amount sent is the swapped text.
        value = value.replace(",", ".");
        // Pieces are read by position, so a "$" inside a field would shift the ones after it; the
        // tag built after a lookup always splits into five pieces, so the four next calls do not
        // run out.
        Splitter splitter = Splitter.on("$");
        Iterator<String> iterator = splitter.split(value).iterator();

        final String strContractNumber = iterator.next();
        final String strAccountID = iterator.next();
        final String strServices = iterator.next();
        final String strAmount = iterator.next();

        // Parsed only for formatting with df; the request sends strAmount as text.
        double amount = Double.parseDouble(strAmount);
        // The summary text is in Portuguese for both languages; only the title follows LANGUAGE.
        String msg_acquire = "Nome do cliente : " + clientName + "\nNúmero do contrato : " + strContractNumber
                + "\nID da conta : " + strAccountID + "\nServiços : " + strServices
                + "\nQuantia : " + df.format(amount);

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        if (LANGUAGE.equals(ENGLISH)) {
            alertDialog.setTitle("TVCabo Payment Confirmation");
            alertDialog.setMessage(msg_acquire);
        } else if (LANGUAGE.equals(PORTUGUESE)) {
            alertDialog.setTitle("Confirmacao de Pagamento TVCabo");
            alertDialog.setMessage(msg_acquire);
        }

        // Starts the payment thread and closes the dialog at once, without waiting for the reply.
        // The payment button stays disabled until the thread's finally block re-enables it.
        final View btnConfirmPayment = findViewById(R.id.btnConfirmPayment);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Pagar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                btnConfirmPayment.setEnabled(false);
                try {
                    // The try around building and starting the thread only logs; failures inside
                    // run are handled there.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            Looper.prepare();

                            HttpClient client = new DefaultHttpClient();
                            HttpConnectionParams
                                    .setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
                            HttpResponse response;
                            JSONObject json = new JSONObject();

                            // Any failure in this block, including a missing key in the reply,
                            // shows the error dialog.
                            try {
                                // Takes the next number from the same shared counter that the
                                // lookup and doALR use.
                                lastClientMsgID = Integer.toString(Integer
                                        .parseInt(lastClientMsgID) + 1);
                                HttpPost post = new HttpPost(MainActivity.URL_TVCABOPAYMENT);
                                json.put("cellNumber", CELLNUMBER);
                                json.put("password", PASSWORD);
                                json.put("clientMsgID", lastClientMsgID);
                                json.put("clientTerminalID", CELLNUMBER);

                                if (LANGUAGE.equals(ENGLISH)) {
                                    json.put("rcptLang", ENGLISH);
                                } else if (LANGUAGE.equals(PORTUGUESE)) {
                                    json.put("rcptLang", "PORTUGUESE");
                                }

                                try {
                                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                    String imei = tm.getDeviceId().toString();

                                    json.put("imei", imei);
                                } catch (SecurityException ex) {
                                    json.put("imei", "");
                                } catch (Exception ex) {
                                    json.put("imei", "");
                                }

                                // Sends the values from the tag, not the static fields, so the
                                // payment matches what the confirmation dialog showed.
                                json.put("contractNumber", strContractNumber);
                                json.put("accountID", strAccountID);
                                json.put("services", strServices);
                                json.put("amount", strAmount);

                                StringEntity se = new StringEntity(json.toString());
                                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                                        "application/json"));
                                post.setEntity(se);

                                response = client.execute(post);

                                String str = EntityUtils.toString(response.getEntity());
                                JSONObject objResponse = new JSONObject(str);
                                boolean success = objResponse.getBoolean("success");
                                final String errorDescription_EN = objResponse.getString("errorDescription_EN");
                                final String errorDescription_POR = objResponse.getString("errorDescription_POR");
                                // These six keys are read before success is checked, so every
                                // reply, successful or not, must carry them.
                                mustalr = objResponse.getBoolean("mustALR");
                                alrid = objResponse.getString("aLRclientMsgID");
                                clientMsgID = objResponse.getString("clientMsgID");
                                transactionCost = objResponse.getDouble("price");
                                rcpt = objResponse.getString("rcpt");
                                smsrcpt = objResponse.getString("smsrcpt");
                                String display = displayPrint(rcpt);

                                if (success) {

                                    // On success the receipt screen takes over and this activity
                                    // finishes, called from the worker thread.
                                    Intent intentAirtimeConfirm = new Intent(TVCaboLiveActivity.this, AirtimeConfirmationActivity.class);
                                    intentAirtimeConfirm.putExtra("rcpt", rcpt);
                                    intentAirtimeConfirm.putExtra("smsrcpt", smsrcpt);
                                    intentAirtimeConfirm.putExtra("display", display);

                                    startActivity(intentAirtimeConfirm);
                                    finish();
                                } else {
                                    // When the service asks for it, the outcome is fetched by
                                    // doALR on its own thread instead of showing an error; this
                                    // activity stays open.
                                    if (mustalr) {
                                        doALR(alrid, TVCaboLiveActivity.this);
                                    } else {
                                        // This error dialog is built on the UI thread, unlike the
                                        // lookup's, and its OK also finishes the activity.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog alertDialog = new AlertDialog.Builder(TVCaboLiveActivity.this).create();

                                                if (LANGUAGE.equals(ENGLISH)) {
                                                    alertDialog.setTitle(R.string.vouchers);
                                                    alertDialog.setMessage(errorDescription_EN);
                                                } else if (LANGUAGE.equals(PORTUGUESE)) {
                                                    alertDialog.setTitle(R.string.vouchers_por);
                                                    alertDialog.setMessage(errorDescription_POR);
                                                }
                                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                });
                                                alertDialog.show();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Parse, network and missing-key failures all end here with the
                                // shared request-error message.
                                MainActivity.showRequestError(TVCaboLiveActivity.this, R.string.vouchers, R.string.vouchers_por);
                            } finally {
                                // Re-enables the payment button whatever the outcome, even after
                                // finish() on success.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnConfirmPayment.setEnabled(true);
                                    }
                                });
                            }
                            // Nothing on this thread needs its Looper afterwards: quit first, so
                            // the loop returns and the thread ends.
                            Looper.myLooper().quitSafely();
                            Looper.loop();
                        }
                    };

                    thread.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dialog.cancel();
            }
        });

        // Cancel only closes the dialog; nothing is sent.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Sends an advice request for an earlier payment identified by ALRID, on its own thread, and
     * on success opens the receipt screen through mContext; the given activity is used only to
     * reach the telephony service.
     */
    private static void doALR(final String ALRID, final Activity activity) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client
                        .getParams(), 10000); //Timeout Limit
                HttpResponse response;
                JSONObject json = new JSONObject();
                try {
                    // The advice request gets its own new number from the shared counter, while
                    // ALRID points at the earlier payment.
                    lastClientMsgID = Integer.toString(Integer
                            .parseInt(lastClientMsgID) + 1);
                    HttpPost post = new HttpPost(MainActivity.URL_ADVICE);
                    json.put("cellNumber", CELLNUMBER);
                    json.put("password", PASSWORD);
                    json.put("adviceReqMsgID", ALRID);
                    json.put("clientMsgID", lastClientMsgID);
                    json.put("clientTerminalID", CELLNUMBER);

                    // Unlike the other two requests, any language other than Portuguese sends
                    // English here.
                    if (LANGUAGE.equals(PORTUGUESE)) {
                        json.put("rcptLang", "PORTUGUESE");
                    } else {
                        json.put("rcptLang", MainActivity.ENGLISH);
                    }

                    try {
                        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                        String imei = tm.getDeviceId().toString();

                        json.put("imei", imei);
                    } catch (SecurityException ex) {
                        json.put("imei", "");
                    } catch (Exception ex) {
                        json.put("imei", "");
                    }

                    StringEntity se = new StringEntity(json.toString());
                    se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                            "application/json"));
                    post.setEntity(se);

                    response = client.execute(post);

                    String str = EntityUtils.toString(response.getEntity());
                    JSONObject objResponse = new JSONObject(str);
                    boolean success = objResponse.getBoolean("success");
                    String errorDescription_EN = objResponse.getString("errorDescription_EN");
                    String errorDescription_POR = objResponse.getString("errorDescription_POR");

                    // Receipt keys are read only on success, unlike in the payment reply.
                    if (success) {

                        String rcpt = objResponse.getString("rcpt");
                        String display = displayPrint(rcpt);
                        String smsrcpt = objResponse.getString("smsrcpt");

                        Intent intentAirtimeConfirm = new Intent(mContext, AirtimeConfirmationActivity.class);
                        intentAirtimeConfirm.putExtra("rcpt", rcpt);
                        intentAirtimeConfirm.putExtra("smsrcpt", smsrcpt);
                        intentAirtimeConfirm.putExtra("display", display);

                        // Started through MainActivity.mContext; the calling activity is left
                        // open.
                        mContext.startActivity(intentAirtimeConfirm);
                        // Nothing is shown on success, so the looper can quit at once.
                        Looper.myLooper().quitSafely();
                    } else {
                        // On failure the message dialog's dismiss listener is what quits this
                        // thread's looper.
                        if (LANGUAGE.equals(MainActivity.ENGLISH)) {
                            displayMessage("VOUCHERS", errorDescription_EN);
                        } else if (LANGUAGE.equals(PORTUGUESE)) {
                            displayMessage("RECARGA", errorDescription_POR);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // An exception shows no dialog, so the looper quits at once.
                    Looper.myLooper().quitSafely();
                }
                // Returns once one of the paths above has quit the looper.
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Shows a single-button message through mContext. Any exception while building or showing it
     * is swallowed. Called on doALR's thread, whose Looper is quit when the message closes.
     */
    public static void displayMessage(String strTitle, String strMessage) {

        try {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(mContext);
            builder.setTitle(strTitle);
            builder.setMessage(strMessage);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing but close the dialog
                            dialog.cancel();
                        }
                    });


            // Cancelable, so the back key also closes it, which triggers the dismiss listener too.
            builder.setCancelable(true);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // Runs on the thread that built the dialog, so it quits that thread's looper
                    // and lets doALR's thread end.
                    Looper.myLooper().quit();
                }
            });

            AlertDialog alert = builder.create();

            alert.show();
        } catch (Exception e) {
        }
    }
}
