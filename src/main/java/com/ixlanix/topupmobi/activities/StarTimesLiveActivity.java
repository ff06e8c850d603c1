/*
 * The screen works in two steps. A lookup sends the typed card number and, on success, stores the
 * client name and services in fields and reveals the amount box and proceed button. A payment then
 * reuses those fields and the stored card number, asks for confirmation and posts the amount. Both
 * requests go through post, which bumps MainActivity.lastClientMsgID and builds the JSON body from
 * MainActivity's static session. Each request runs on its own worker thread, and every view change
 * goes back through runOnUiThread.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;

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

/**
 * Looks up a StarTimes or TMT smart card (the "type" extra, "STAR" or "TMT"), shows the customer
 * and pays the amount the user enters.
 */
public class StarTimesLiveActivity extends AppCompatActivity {

    /**
     * This is the raw extra, and it is also sent as the request's type field.
     */
    private String type;
    /**
     * It is used only in the title of the payment confirmation dialog.
     */
    private String serviceName;
    /**
     * It is set on every lookup click before the thread starts and read again at payment. The
     * payment therefore targets the card typed at the last lookup, even if the field was edited
     * afterwards.
     */
    private String smartcardNumber;
    /**
     * These start empty and are overwritten only by a successful lookup. A failed lookup after a
     * good one keeps the earlier client's values.
     */
    private String clientName = "";
    private String services = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startimes_live);

        type = getIntent().getStringExtra("type");
        // Any type other than TMT, including a missing extra, is labelled StarTimes.
        serviceName = "TMT".equals(type) ? "TMT" : "StarTimes";

        final TextView tvStarTitle = (TextView) findViewById(R.id.tvStarTitle);
        final EditText etStarSmartCardNumber = (EditText) findViewById(R.id.etStarSmartCardNumber);
        final TextView tvStarDetails = (TextView) findViewById(R.id.tvStarDetails);
        final Button btnStarGetInformation = (Button) findViewById(R.id.btnStarGetInformation);
        final EditText etStarAmount = (EditText) findViewById(R.id.etStarAmount);
        final Button btnStarConfirmPayment = (Button) findViewById(R.id.btnStarConfirmPayment);

        tvStarTitle.setText("TMT".equals(type) ? R.string.voucher_tmt_live : R.string.voucher_startimes_live);
        // Only Portuguese replaces these texts. Any other language keeps the layout's defaults.
        if (LANGUAGE.equals(PORTUGUESE)) {
            btnStarGetInformation.setText("OBTER INFORMACAO");
            etStarSmartCardNumber.setHint("NUMERO DO CARTAO");
            etStarAmount.setHint("QUANTIA");
        }

        btnStarGetInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is disabled before the thread starts so that repeated taps cannot
                // start overlapping lookups. The finally block or the empty-number branch enables
                // it again.
                btnStarGetInformation.setEnabled(false);
                smartcardNumber = etStarSmartCardNumber.getText().toString();

                Thread detailsThread = new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();

                        try {
                            // Passing null for the amount keeps the amount key out of the lookup
                            // request.
                            JSONObject objResponse = post(MainActivity.URL_STARCONFIRMCUSTOMER, null);
                            // getBoolean and getString throw when a key is missing. A malformed
                            // reply therefore lands in the catch and shows the generic retry
                            // message.
                            boolean success = objResponse.getBoolean("success");
                            String errorDescription_EN = objResponse.getString("errorDescription_EN");
                            String errorDescription_POR = objResponse.getString("errorDescription_POR");

                            if (success) {
                                clientName = objResponse.getString("clientName");
                                services = objResponse.getString("services");

                                // For a client X with card 123 and services BASIC, this builds
                                // three lines: NAME : X, SMART CARD# : 123 and SERVICES : BASIC.
                                final String details = "NAME : " + clientName + "\n" +
                                        "SMART CARD# : " + smartcardNumber + "\n" +
                                        "SERVICES : " + services;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        etStarAmount.setVisibility(View.VISIBLE);
                                        btnStarConfirmPayment.setVisibility(View.VISIBLE);
                                        // The listener is set again on each successful lookup,
                                        // replacing the previous one. It reads the amount box only
                                        // at the moment of the tap.
                                        btnStarConfirmPayment.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ConfirmPayment(etStarAmount.getText().toString());
                                            }
                                        });

                                        if (LANGUAGE.equals(PORTUGUESE)) {
                                            // The Portuguese text is produced by replacing the
                                            // English labels in the already built string.
                                            tvStarDetails.setText(details.replace("NAME", "NOME")
                                                    .replace("SMART CARD#", "NUMERO DO CARTAO")
                                                    .replace("SERVICES", "SERVIÇOS"));
                                            btnStarConfirmPayment.setText("PROSSEGUIR");
                                        } else {
                                            tvStarDetails.setText(details);
                                            btnStarConfirmPayment.setText("PROCEED");
                                        }
                                    }
                                });
                            } else {
                                showMessage(errorDescription_EN, errorDescription_POR, false);
                            }
                        } catch (Exception ex) {
                            showMessage("Error, please try again", "Error, please try again", false);
                        } finally {
                            // finally runs on success, on a server error and on an exception
                            // alike, so the lookup button comes back on all three paths.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnStarGetInformation.setEnabled(true);
                                }
                            });
                        }

                        // Looper.loop keeps this worker thread in its message loop after the
                        // lookup returns.
                        Looper.loop();
                    }
                };

                // An empty smart card number never starts the thread.
                if (!smartcardNumber.equals("")) {
                    detailsThread.start();
                } else {
                    btnStarGetInformation.setEnabled(true);
                }
            }
        });
    }

    /**
     * Asks the user to confirm paying the entered amount for the card of the last lookup and, on
     * "Pagar", posts the payment. An amount that is not a number above 0 is refused.
     */
    private void ConfirmPayment(String value) {
        // Commas become dots, so 12,50 parses as 12.5. This normalized text, not the parsed
        // double, is the amount that is later posted.
        final String finalAmount = value.replace(",", ".");
        // The value stays at -1 when parsing fails, so an empty box or text like abc fails the
        // check below, as do 0 and negative values. The negated test also refuses NaN, which
        // Double.parseDouble accepts as text.
        double amount = -1.0;
        try {
            amount = Double.parseDouble(finalAmount);
        } catch (Exception ex) {

        }
        if (!(amount > 0)) {
            showMessage("Amount must be a number above 0", "Valor deve ser um Numero acima de 0", false);
            return;
        }

        // The labels are Portuguese in both languages, as on the TV Cabo screen.
        String msg_acquire = "Nome do cliente : " + clientName + "\nNúmero do cartão : " + smartcardNumber
                + "\nServiços : " + services + "\nQuantia : " + df.format(amount);

        // This runs on the UI thread, because ConfirmPayment is called only from the proceed
        // button's click listener.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        if (LANGUAGE.equals(ENGLISH)) {
            alertDialog.setTitle(serviceName + " Payment Confirmation");
            alertDialog.setMessage(msg_acquire);
        } else if (LANGUAGE.equals(PORTUGUESE)) {
            alertDialog.setTitle("Confirmacao de Pagamento " + serviceName);
            alertDialog.setMessage(msg_acquire);
        }

        // Only the Pagar button sends money. The dialog is cancelled right after the thread
        // starts, while the request is still running.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Pagar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();

                        try {
                            // This sends the normalized text, for example 12.5 for 12,50, under a
                            // new message ID.
                            JSONObject objResponse = post(MainActivity.URL_STARPAYMENT, finalAmount);
                            boolean success = objResponse.getBoolean("success");
                            String errorDescription_EN = objResponse.getString("errorDescription_EN");
                            String errorDescription_POR = objResponse.getString("errorDescription_POR");
                            // mustALR and aLRclientMsgID are read before success is checked. A
                            // successful reply that lacks them still ends in the catch, and no
                            // receipt screen opens.
                            boolean mustalr = objResponse.getBoolean("mustALR");
                            String alrid = objResponse.getString("aLRclientMsgID");

                            if (success) {
                                String rcpt = objResponse.getString("rcpt");
                                String smsrcpt = objResponse.getString("smsrcpt");

                                Intent intentAirtimeConfirm = new Intent(StarTimesLiveActivity.this, AirtimeConfirmationActivity.class);
                                intentAirtimeConfirm.putExtra("rcpt", rcpt);
                                intentAirtimeConfirm.putExtra("smsrcpt", smsrcpt);
                                // Three extras are passed: the raw receipt, the SMS receipt and
                                // the receipt as returned by MainActivity.displayPrint.
                                intentAirtimeConfirm.putExtra("display", displayPrint(rcpt));

                                startActivity(intentAirtimeConfirm);
                                // Finishing here means back from the confirmation screen does not
                                // return to this payment screen.
                                finish();
                            } else if (mustalr) {
                                // The advice call of the other live screens (public static there).
                                ZapLiveActivity.doALR(StarTimesLiveActivity.this, alrid);
                            } else {
                                // true makes OK close this screen after a failed payment, unlike
                                // lookup errors, which leave it open.
                                showMessage(errorDescription_EN, errorDescription_POR, true);
                            }
                        } catch (Exception ex) {
                            // Network or parsing failures here only print the stack trace, and the
                            // user sees no dialog.
                            ex.printStackTrace();
                        }
                        Looper.loop();
                    }
                };

                thread.start();
                dialog.cancel();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Posts the StarConfirmCustomer or StarPayment request (with "amount" when it is not null)
     * under the next message ID, and returns the reply.
     */
    private JSONObject post(String url, String amount) throws Exception {
        // Each call makes a new client with a 10 second connection timeout; the value is in
        // milliseconds.
        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
        JSONObject json = new JSONObject();

        // The counter is written back into MainActivity before the request goes out, so each call
        // uses up one ID even if it then fails: 41 becomes 42. A value that is not a whole number
        // throws NumberFormatException to the caller.
        lastClientMsgID = Integer.toString(Integer.parseInt(lastClientMsgID) + 1);
        HttpPost post = new HttpPost(url);
        json.put("cellNumber", CELLNUMBER);
        json.put("password", PASSWORD);
        json.put("clientMsgID", lastClientMsgID);
        // The cell number is also sent as the terminal ID.
        json.put("clientTerminalID", CELLNUMBER);

        // English sends the ENGLISH constant itself and Portuguese sends the literal PORTUGUESE.
        // Any other LANGUAGE sends no rcptLang at all.
        if (LANGUAGE.equals(ENGLISH)) {
            json.put("rcptLang", ENGLISH);
        } else if (LANGUAGE.equals(PORTUGUESE)) {
            json.put("rcptLang", "PORTUGUESE");
        }

        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            json.put("imei", tm.getDeviceId().toString());
        } catch (SecurityException ex) {
            json.put("imei", "");
        } catch (Exception ex) {
            json.put("imei", "");
        }

        json.put("type", type);
        json.put("smartcardNumber", smartcardNumber);
        // The amount key is added only for the payment call.
        if (amount != null) {
            json.put("amount", amount);
        }

        StringEntity se = new StringEntity(json.toString());
        se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        post.setEntity(se);

        HttpResponse response = client.execute(post);
        // The reply body is parsed as one JSON object. A body that is not JSON throws to the
        // caller.
        return new JSONObject(EntityUtils.toString(response.getEntity()));
    }

    /**
     * Shows the English or Portuguese text in an OK dialog on the UI thread; OK also closes this
     * screen when finishOnOk is set.
     */
    private void showMessage(final String messageEN, final String messagePOR, final boolean finishOnOk) {
        // The dialog is posted to the UI thread because both worker threads call this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(StarTimesLiveActivity.this).create();

                // If LANGUAGE is outside the two constants, neither the title nor the message is
                // set.
                if (LANGUAGE.equals(ENGLISH)) {
                    alertDialog.setTitle(R.string.vouchers);
                    alertDialog.setMessage(messageEN);
                } else if (LANGUAGE.equals(PORTUGUESE)) {
                    alertDialog.setTitle(R.string.vouchers_por);
                    alertDialog.setMessage(messagePOR);
                }
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only payment failures pass true, so only they close the screen once the
                        // user taps OK.
                        if (finishOnOk) {
                            finish();
                        }
                    }
                });
                alertDialog.show();
            }
        });
    }
}
