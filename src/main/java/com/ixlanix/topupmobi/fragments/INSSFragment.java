/*
 * Runs the INSS page in two steps, each on its own worker thread. The lookup button posts the
 * typed contributor number to INSSCB, shows the name, period and amount from the reply and reveals
 * PAY. PAY posts the stored number and amount to INSSPMNT, asks the Advice service when the reply
 * calls for it, and opens AirtimeConfirmationActivity with the receipt. The two static fields
 * carry the lookup's result to the pay step, and every request goes through post, which adds the
 * shared credentials and advances MainActivity.lastClientMsgID. Failures come back as dialogs in
 * the current language through showMessage.
 */
package com.ixlanix.topupmobi.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.activities.AirtimeConfirmationActivity;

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

/**
 * INSS page of the main pager: looks a contributor up (INSSCB), shows what the service answers and
 * pays the amount it answered (INSSPMNT), then opens the receipt screen.
 */
public class INSSFragment extends Fragment {

    // From the last successful lookup; the pay button sends these.
    private static String contributorNumber = "";
    /**
     * Static, so both fields are shared by every instance and outlive the view. A failed lookup
     * leaves them as they were. amount keeps the exact text the service sent and goes back
     * unparsed.
     */
    private static String amount = "";

    public static INSSFragment newInstance() {
        INSSFragment fragment = new INSSFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inss, container, false);

        final EditText etINSSContributorNumber = (EditText) view.findViewById(R.id.etINSSContributorNumber);
        final TextView tvINSSDetails = (TextView) view.findViewById(R.id.tvINSSDetails);
        final Button btnINSSPay = (Button) view.findViewById(R.id.btnINSSPay);
        Button btnINSSGetInformation = (Button) view.findViewById(R.id.btnINSSGetInformation);
        // Clears the details and hides PAY, so that PAY only pays the contributor on screen.
        final Runnable clearDetails = new Runnable() {
            @Override
            public void run() {
                tvINSSDetails.setText("");
                btnINSSPay.setVisibility(View.INVISIBLE);
            }
        };

        btnINSSGetInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on the UI thread before the worker starts, since views are not to be
                // touched from other threads.
                final String number = etINSSContributorNumber.getText().toString();
                // Taken while the fragment is attached; the worker uses this one reference for the
                // request and the dialogs.
                final Activity activity = getActivity();
                // An empty number makes no call.
                if (number.equals("")) return;

                // The network call runs off the main thread; Android throws
                // NetworkOnMainThreadException for network calls made on it.
                new Thread() {
                    @Override
                    public void run() {
                        // Gives this new thread its own Looper; prepare may run only once per
                        // thread, and each click starts a fresh thread.
                        Looper.prepare();
                        try {
                            JSONObject json = new JSONObject();
                            json.put("contributorNumber", number);
                            // A reply without "success" makes getBoolean throw JSONException,
                            // which ends in the generic error dialog.
                            JSONObject objResponse = post(activity, MainActivity.URL_INSSCB, json);

                            if (objResponse.getBoolean("success")) {
                                // Stored only on success and before PAY is shown, so PAY always
                                // has the values of the lookup now on screen.
                                contributorNumber = number;
                                amount = objResponse.getString("amount");
                                // Three lines, NAME, PERIOD and AMOUNT, each taken as text from
                                // the reply; a missing key throws before anything is shown.
                                final String details = "NAME : " + objResponse.getString("contributorName") + "\n" +
                                        "PERIOD : " + objResponse.getString("period") + "\n" +
                                        "AMOUNT : " + amount;
                                // View changes go back through runOnUiThread; touching the views
                                // from this worker thread would throw.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvINSSDetails.setText(details);
                                        btnINSSPay.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                // Hides PAY, so the older stored values can no longer be sent from
                                // this screen.
                                activity.runOnUiThread(clearDetails);
                                showMessage(activity, objResponse.getString("errorDescription_EN"),
                                        objResponse.getString("errorDescription_POR"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Any failure (network, connect timeout, bad JSON or a missing key)
                            // shows the same text in both languages.
                            showMessage(activity, "Error, please try again", "Error, please try again");
                        }
                        // Runs the queue prepared above; loop() returns only when that Looper is
                        // quit.
                        Looper.loop();
                    }
                }.start();
            }
        });

        btnINSSPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();

                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        try {
                            JSONObject json = new JSONObject();
                            // Sends the values stored by the last successful lookup, not whatever
                            // is now typed in the box.
                            json.put("contributorNumber", contributorNumber);
                            json.put("amount", amount);
                            JSONObject objResponse = post(activity, MainActivity.URL_INSSPMNT, json);

                            // A sale the service recorded but could not confirm: its receipt is
                            // fetched through Advice with the message id the service named.
                            if (!objResponse.getBoolean("success") && objResponse.getBoolean("mustALR")) {
                                // Reached only when success is false and mustALR is true; when
                                // success is true mustALR is never read, and a failed reply
                                // without mustALR throws JSONException into the generic error.
                                JSONObject advice = new JSONObject();
                                advice.put("adviceReqMsgID", objResponse.getString("aLRclientMsgID"));
                                // The Advice reply replaces the payment reply, so the success
                                // check below judges the Advice outcome; this post also takes a
                                // new clientMsgID.
                                objResponse = post(activity, MainActivity.URL_ADVICE, advice);
                            }

                            if (objResponse.getBoolean("success")) {
                                String rcpt = objResponse.getString("rcpt");
                                Intent intent = new Intent(activity, AirtimeConfirmationActivity.class);
                                intent.putExtra("rcpt", rcpt);
                                intent.putExtra("smsrcpt", objResponse.getString("smsrcpt"));
                                // The raw receipt and the display text MainActivity.displayPrint
                                // builds from it both go to the confirmation screen.
                                intent.putExtra("display", MainActivity.displayPrint(rcpt));
                                activity.startActivity(intent);

                                // Paid: the page goes back to its lookup.
                                activity.runOnUiThread(clearDetails);
                            } else {
                                // Shown for a failed payment, or for a failed Advice when one was
                                // made.
                                showMessage(activity, objResponse.getString("errorDescription_EN"),
                                        objResponse.getString("errorDescription_POR"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showMessage(activity, "Error, please try again", "Error, please try again");
                        }
                        Looper.loop();
                    }
                }.start();
            }
        });

        return view;
    }

    /**
     * Adds the keys every call carries (credentials, the next clientMsgID, rcptLang, imei) to json,
     * posts it to url and returns the reply.
     */
    private static JSONObject post(Activity activity, String url, JSONObject json) throws Exception {
        // A new client for each call. The timeout is in milliseconds, so connecting may take up to
        // ten seconds before the exception reaches the caller's catch.
        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit

        // The id is lastClientMsgID plus one, kept as decimal text: "41" becomes "42" and is
        // stored back before sending, so each post, Advice included, uses a new id. A non-numeric
        // value makes parseInt throw before anything is sent.
        MainActivity.lastClientMsgID = Integer.toString(Integer.parseInt(MainActivity.lastClientMsgID) + 1);
        json.put("cellNumber", MainActivity.CELLNUMBER);
        json.put("password", MainActivity.PASSWORD);
        json.put("clientMsgID", MainActivity.lastClientMsgID);
        // The terminal id repeats the cell number.
        json.put("clientTerminalID", MainActivity.CELLNUMBER);
        // rcptLang is ENGLISH's own value for English and the literal "PORTUGUESE" for Portuguese;
        // any other LANGUAGE leaves the key out.
        if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
            json.put("rcptLang", MainActivity.ENGLISH);
        } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
            json.put("rcptLang", "PORTUGUESE");
        }
        // No phone permission (SecurityException) or no device id sends an empty imei.
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            json.put("imei", tm.getDeviceId().toString());
        } catch (Exception ex) {
            json.put("imei", "");
        }

        HttpPost post = new HttpPost(url);
        StringEntity se = new StringEntity(json.toString());
        // The entity carries the content type, which HttpPost sends as the request's Content-Type
        // header.
        se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        post.setEntity(se);

        HttpResponse response = client.execute(post);
        // The body is parsed as JSON whatever the HTTP status; a body that is not JSON throws
        // JSONException to the caller.
        return new JSONObject(EntityUtils.toString(response.getEntity()));
    }

    private static void showMessage(final Activity activity, final String messageEN, final String messagePOR) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("INSS");
                // For a LANGUAGE that is neither of the two, the dialog shows only its title.
                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                    alertDialog.setMessage(messageEN);
                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                    alertDialog.setMessage(messagePOR);
                }
                // A single neutral OK button that only dismisses the dialog.
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }
}
