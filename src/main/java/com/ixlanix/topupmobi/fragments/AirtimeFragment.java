/*
 * Runs the voucher purchase page. The first button opens a picker, the second opens a product
 * screen chosen by the first button's label, and a request button then buys a voucher, opens a
 * live top-up screen or offers to reprint the last voucher. Which of these happens depends on the
 * shared static MainActivity.VOUCHER_REQUEST: FINISHED means nothing is pending, BUSY means the
 * picker was opened, and any other string is taken as the voucher code to buy. Purchases and
 * reprints run on background threads. Each thread posts JSON with the stored cell number,
 * password, receipt language and device id to a MainActivity URL. It then opens
 * AirtimeConfirmationActivity with the receipt or shows the server's error text in the current
 * language.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.activities.AirtimeConfirmationActivity;
import com.ixlanix.topupmobi.activities.InActivity;
import com.ixlanix.topupmobi.activities.McelActivity;
import com.ixlanix.topupmobi.activities.MovitelActivity;
import com.ixlanix.topupmobi.activities.MozPinActivity;
import com.ixlanix.topupmobi.activities.MzLiveActivity;
import com.ixlanix.topupmobi.activities.StarTimesActivity;
import com.ixlanix.topupmobi.activities.StarTimesLiveActivity;
import com.ixlanix.topupmobi.activities.TVCaboActivity;
import com.ixlanix.topupmobi.activities.TVCaboLiveActivity;
import com.ixlanix.topupmobi.activities.TdmActivity;
import com.ixlanix.topupmobi.activities.TmtActivity;
import com.ixlanix.topupmobi.activities.VodacomActivity;
import com.ixlanix.topupmobi.activities.VoucherActivity;
import com.ixlanix.topupmobi.activities.ZapActivity;
import com.ixlanix.topupmobi.activities.ZapLiveActivity;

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
 * Declares no fields of its own. The selection lives in the two button labels and in
 * MainActivity's static fields, so every newly built view has to reset them itself, as the end of
 * onCreateView does.
 */
public class AirtimeFragment extends Fragment {

    /**
     * Creates the fragment with no arguments bundle; everything it needs is read from
     * MainActivity's statics when the view is built or a button is pressed.
     */
    public static AirtimeFragment newInstance() {
        AirtimeFragment fragment = new AirtimeFragment();
        return fragment;
    }

    /**
     * Adds nothing to the base behavior; the view and all its handlers are set up in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the page and wires every handler. The handlers capture the button objects, but they
     * read labels and MainActivity statics at click time, so they see values changed after this
     * method returns.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle("Airtime");
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to container itself.
        View view = inflater.inflate(R.layout.fragment_airtime, container, false);

        ImageView ivAirtimeRight = (ImageView) view.findViewById(R.id.ivAirtimeRight);
        ivAirtimeRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Switches the pager held in MainActivity's static field to index 1, the second
                // page.
                MainActivity.pager.setCurrentItem(1);
            }
        });

        final Button btnVoucher = (Button) view.findViewById(R.id.btnVoucher);


        btnVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the picker as opened before it starts. If the request button is pressed
                // while this value remains, the BUSY branch asks the user to select a voucher.
                // Nothing in this class writes a voucher code here; the request button treats any
                // value other than BUSY and FINISHED as one.
                MainActivity.VOUCHER_REQUEST = "BUSY";
                // The explicit class picks the target, the string 1 is carried only as the
                // intent's action, and request code 1 tags the result.
                Intent i = new Intent("1",null,getActivity(),VoucherActivity.class);
                startActivityForResult(i, 1);
            }
        });

        final Button btnDenomination = (Button) view.findViewById(R.id.btnDenomination);


        btnDenomination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product screen is chosen from the first button's current text, compared in
                // order against localized string resources, and the first equal string wins. If no
                // resource matches, the press does nothing. Each target is started with the same
                // action and request code as the picker.
                String label = btnVoucher.getText().toString();
                if (label.equals(getResources().getString(R.string.voucher_vodacom))) {
                    Intent intent = new Intent("1", null, getActivity(), VodacomActivity.class);
                    startActivityForResult(intent, 1);
                } else if (label.equals(getResources().getString(R.string.voucher_mcel))) {
                    Intent intent = new Intent("1", null, getActivity(), McelActivity.class);
                    startActivityForResult(intent, 1);
                } else if (label.equals(getResources().getString(R.string.voucher_movitel))) {
                    Intent intent = new Intent("1", null, getActivity(), MovitelActivity.class);
                    startActivityForResult(intent, 1);
                } else if (label.equals(getResources().getString(R.string.voucher_tdm))) {
                    Intent intent = new Intent("1", null, getActivity(), TdmActivity.class);
                    startActivityForResult(intent, 1);
                } else if (label.equals(getResources().getString(R.string.voucher_in))) {
                    Intent intent = new Intent("1", null, getActivity(), InActivity.class);
                    startActivityForResult(intent, 1);
                } else if (label.equals(getResources().getString(R.string.voucher_mzp))) {
                    Intent intent = new Intent("1", null, getActivity(), MozPinActivity.class);
                    startActivityForResult(intent, 1);
                } else if (label.equals(getResources().getString(R.string.voucher_zap))) {
                    Intent intent = new Intent("1", null, getActivity(), ZapActivity.class);
                    startActivityForResult(intent, 1);
                } else if (label.equals(getResources().getString(R.string.voucher_startimes))) {
                    Intent intent = new Intent("1", null, getActivity(), StarTimesActivity.class);
                    startActivityForResult(intent, 1);
                } else if (label.equals(getResources().getString(R.string.voucher_tmt))) {
                    Intent intent = new Intent("1", null, getActivity(), TmtActivity.class);
                    startActivityForResult(intent, 1);
                } else if (label.equals(getResources().getString(R.string.voucher_tvcabo))) {
                    Intent intent = new Intent("1", null, getActivity(), TVCaboActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });

        final Button btnAirtimeRequest = (Button) view.findViewById(R.id.btnAirtimeRequest);

        // Handles the main action. The branch is chosen from VOUCHER_REQUEST as it stands at the
        // moment of the press.
        btnAirtimeRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {

                // Disabled as soon as it is pressed. Depending on the branch, it is turned back on
                // from a dialog button, from the UI step that shows the purchase confirmation, or
                // from the purchase worker's finally block.
                btnAirtimeRequest.setEnabled(false);
                // The workers below post to and start from the activity taken here: once the user
                // leaves it while a request is in flight, getActivity() returns null.
                final Activity activity = getActivity();

                // FINISHED means no voucher is pending, so the press is read as a reprint request.
                if (MainActivity.VOUCHER_REQUEST.equals("FINISHED")) {

                    // Built here but started only from the prompt's YES or SIM button. A fresh
                    // Thread is made on each press because a Java thread can be started only once.
                    final Thread tVoucherReprintReq = new Thread() {
                        public void run() {
                            // The worker gets its own looper. It is quit just before Looper.loop() at
                            // the end, so the loop runs what is already queued and returns, and the
                            // thread ends.
                            Looper.prepare();

                            // A new client is made per request, and only the connect phase is
                            // bounded, at 10000 ms (10 seconds).
                            HttpClient httpclient = new DefaultHttpClient();
                            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);

                            JSONObject json = new JSONObject();
                            try {

                                // Posts cellNumber, password, rcptLang and imei. English sends the
                                // value of MainActivity.ENGLISH, while Portuguese sends the
                                // literal PORTUGUESE. For any other LANGUAGE the rcptLang key is
                                // left out of the body.
                                HttpPost post = new HttpPost(MainActivity.URL_LASTVOUCHER);
                                json.put("cellNumber", MainActivity.CELLNUMBER);
                                json.put("password", MainActivity.PASSWORD);
                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH))
                                    json.put("rcptLang", MainActivity.ENGLISH);
                                else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                                    json.put("rcptLang", "PORTUGUESE");
                                // Any failure to read the device id, a SecurityException when the
                                // phone-state permission is missing or any other exception such as
                                // a null id, puts an empty imei, so the request still goes out.
                                try {
                                    TelephonyManager mngr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                    json.put("imei", mngr.getDeviceId().toString());
                                } catch(SecurityException e) {
                                    json.put("imei", "");
                                } catch(Exception e) {
                                    json.put("imei", "");
                                }


                                StringEntity se = new StringEntity(json.toString());
                                // The body is marked with a plain application/json content-type
                                // header.
                                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                                post.setEntity(se);

                                // Blocks this worker until the server answers. A network error, a
                                // non-JSON body or a missing key from here on jumps to the catch
                                // below, which only prints the stack trace, so on this path the
                                // user sees no message.
                                HttpResponse response = httpclient.execute(post);

                                // Getting the json response
                                String result = EntityUtils.toString(response.getEntity());

                                JSONObject jsonObject = new JSONObject(result);

                                // success and both error descriptions are read before branching,
                                // so a response that lacks either description fails even when
                                // success is true.
                                boolean success = jsonObject.getBoolean("success");
                                final String errorDescription_EN = jsonObject.getString("errorDescription_EN");
                                final String errorDescription_POR = jsonObject.getString("errorDescription_POR");

                                if (success) {
                                    // The receipt is passed on three ways: raw as rcpt, as the
                                    // server's SMS text in smsrcpt, and as display, the form
                                    // produced by MainActivity.displayPrint.
                                    final String rcpt = jsonObject.getString("rcpt");
                                    String display = MainActivity.displayPrint(rcpt);
                                    String smsrcpt = jsonObject.getString("smsrcpt");

                                    Intent intent = new Intent(activity, AirtimeConfirmationActivity.class);
                                    intent.putExtra("rcpt", rcpt);
                                    intent.putExtra("smsrcpt", smsrcpt);
                                    intent.putExtra("display", display);
                                    // Started through the activity captured at the press rather
                                    // than through the fragment.
                                    activity.startActivity(intent);
                                } else {

                                    // Dialogs must be built and shown on the main thread, so the
                                    // refusal is posted there, with the server's text chosen by
                                    // LANGUAGE.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            AlertDialog vouchersDialog = new AlertDialog.Builder(activity).create();
                                            if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {

                                                vouchersDialog.setTitle(R.string.vouchers);
                                                vouchersDialog.setMessage(errorDescription_EN);

                                            } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {

                                                vouchersDialog.setTitle(R.string.vouchers_por);
                                                vouchersDialog.setMessage(errorDescription_POR);
                                            }
                                            vouchersDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            vouchersDialog.show();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Looper.myLooper().quitSafely();
                            Looper.loop();
                        }
                    };

                    // The click handler already runs on the main thread, so runOnUiThread runs
                    // this at once rather than queuing it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The reprint prompt is the only place the worker is started. Either
                            // answer dismisses the dialog and re-enables the button at once, so
                            // after YES the button is usable while the reprint is still in flight.
                            AlertDialog vouchersDialog = new AlertDialog.Builder(getActivity()).create();
                            if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {

                                vouchersDialog.setTitle(R.string.vouchers);

                                vouchersDialog.setMessage("Reprint last voucher?");

                                vouchersDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        tVoucherReprintReq.start();
                                        dialog.dismiss();
                                        btnAirtimeRequest.setEnabled(true);
                                    }
                                });
                                vouchersDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        btnAirtimeRequest.setEnabled(true);
                                    }
                                });

                            } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {

                                vouchersDialog.setTitle(R.string.vouchers_por);
                                vouchersDialog.setMessage("Reimprimir última recarga?");
                                vouchersDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        tVoucherReprintReq.start();

                                        dialog.dismiss();
                                        btnAirtimeRequest.setEnabled(true);
                                    }
                                });
                                vouchersDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NÃO", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        btnAirtimeRequest.setEnabled(true);
                                    }
                                });
                            }

                            vouchersDialog.show();
                        }
                    });


                } else if (MainActivity.VOUCHER_REQUEST.equals("BUSY")) {
                    // BUSY means the picker was opened and the value has not changed since. OK
                    // sets FINISHED and resets only the first label to SELECT, so the next press
                    // offers a reprint; the second label is left as it is.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog vouchersDialog = new AlertDialog.Builder(getActivity()).create();
                            if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {

                                vouchersDialog.setTitle(R.string.vouchers);

                                vouchersDialog.setMessage("Please select a voucher");

                            } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {

                                vouchersDialog.setTitle(R.string.vouchers_por);

                                vouchersDialog.setMessage("Por favor selecione a recarga");
                            }
                            vouchersDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.VOUCHER_REQUEST = "FINISHED";
                                    btnVoucher.setText("SELECT");
                                    btnAirtimeRequest.setEnabled(true);
                                    dialog.dismiss();
                                }
                            });
                            vouchersDialog.show();
                        }
                    });
                } else {
                    // The purchase worker for the code in VOUCHER_REQUEST. It is built before the
                    // UI step below, which either opens a live screen instead, leaving this thread
                    // unstarted, or starts it from its confirmation dialog.
                    final Thread tVoucherReq = new Thread() {
                        public void run() {
                            Looper.prepare();

                            HttpClient httpclient = new DefaultHttpClient();
                            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);

                            JSONObject json = new JSONObject();
                            try {
                                // Runs after a YES press, whose handler has just re-enabled the
                                // button, so the button is turned off again for the length of the
                                // request; the finally block turns it back on.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnAirtimeRequest.setEnabled(false);
                                    }
                                });
                                HttpPost post = new HttpPost(MainActivity.URL_VOUCHER);


                                json.put("cellNumber", MainActivity.CELLNUMBER);
                                json.put("password", MainActivity.PASSWORD);
                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH))
                                    json.put("rcptLang", MainActivity.ENGLISH);
                                else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
                                    json.put("rcptLang", "PORTUGUESE");
                                // VOUCHER_REQUEST is read when the worker runs, after
                                // confirmation, not when the button was pressed, and it is sent as
                                // voucherCode exactly as stored.
                                json.put("voucherCode", MainActivity.VOUCHER_REQUEST);
                                try {
                                    TelephonyManager mngr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                    json.put("imei", mngr.getDeviceId().toString());
                                } catch(SecurityException e) {
                                    json.put("imei", "");
                                } catch(Exception e) {
                                    json.put("imei", "");
                                }



                                // The body is sent with the same JSON content-type header as the
                                // reprint request.
                                StringEntity se = new StringEntity(json.toString());
                                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                                post.setEntity(se);

                                HttpResponse response = httpclient.execute(post);

                                // Getting the json response
                                String result = EntityUtils.toString(response.getEntity());

                                JSONObject jsonObject = new JSONObject(result);

                                // As in the reprint worker, both descriptions must be present even
                                // though a successful purchase does not use them.
                                final boolean success = jsonObject.getBoolean("success");
                                final String errorDescription_EN = jsonObject.getString("errorDescription_EN");
                                final String errorDescription_POR = jsonObject.getString("errorDescription_POR");
                                if (success) {

                                    // Labels are reset before the receipt fields are read. If a
                                    // later getString throws, the generic error dialog still
                                    // follows. MainActivity.VOUCHER_REQUEST is reset by the receipt
                                    // screen, AirtimeConfirmationActivity, as it opens.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnVoucher.setText("SELECT");
                                            btnDenomination.setText("SELECT");
                                        }
                                    });

                                    // A successful purchase response must also carry voucherCode
                                    // and pinNumber. They are forwarded as extras of the same
                                    // names, alongside rcpt, smsrcpt and display.
                                    final String rcpt = jsonObject.getString("rcpt");
                                    String display = MainActivity.displayPrint(rcpt);
                                    String smsrcpt = jsonObject.getString("smsrcpt");
                                    String voucherCode = jsonObject.getString("voucherCode");
                                    String pinNumber = jsonObject.getString("pinNumber");

                                    Intent intent = new Intent(activity, AirtimeConfirmationActivity.class);
                                    intent.putExtra("voucherCode", voucherCode);
                                    intent.putExtra("pinNumber", pinNumber);
                                    intent.putExtra("rcpt", rcpt);
                                    intent.putExtra("smsrcpt", smsrcpt);
                                    intent.putExtra("display", display);

                                    activity.startActivity(intent);
                                } else {
                                    // The server refused the request. Its own localized error text
                                    // is shown, and the selection is cleared with the labels, so
                                    // the next press offers a reprint instead of buying again.
                                    MainActivity.VOUCHER_REQUEST = "FINISHED";
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnVoucher.setText("SELECT");
                                            btnDenomination.setText("SELECT");

                                            AlertDialog vouchersDialog = new AlertDialog.Builder(activity).create();
                                            if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {

                                                vouchersDialog.setTitle(R.string.vouchers);
                                                vouchersDialog.setMessage(errorDescription_EN);

                                            } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {

                                                vouchersDialog.setTitle(R.string.vouchers_por);
                                                vouchersDialog.setMessage(errorDescription_POR);
                                            }
                                            vouchersDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            vouchersDialog.show();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // Every exception from building, sending or parsing ends here.
                                // Both labels are cleared and a fixed message is shown: the text
                                // is the same English sentence in both languages, and only the
                                // title changes with LANGUAGE.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnVoucher.setText("SELECT");
                                        btnDenomination.setText("SELECT");

                                        AlertDialog vouchersDialog = new AlertDialog.Builder(activity).create();
                                        if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {

                                            vouchersDialog.setTitle(R.string.vouchers);
                                            vouchersDialog.setMessage("Error, please try again");

                                        } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {

                                            vouchersDialog.setTitle(R.string.vouchers_por);
                                            vouchersDialog.setMessage("Error, please try again");
                                        }
                                        vouchersDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        vouchersDialog.show();
                                    }
                                });

                                // The failure paths clear the selection, so the next press offers
                                // a reprint.
                                MainActivity.VOUCHER_REQUEST = "FINISHED";
                                e.printStackTrace();
                            } finally {
                                // Runs after every outcome of the try, including after the error
                                // dialog has been posted, so the button is back on once the worker
                                // finishes.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnAirtimeRequest.setEnabled(true);
                                    }
                                });
                            }
                            Looper.myLooper().quitSafely();
                            Looper.loop();
                        }
                    };

                    // Runs at once on the main thread. It re-enables the button straight away,
                    // then uses the second label to decide between opening a live screen and
                    // confirming a purchase.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnAirtimeRequest.setEnabled(true);

                            // Looks up the same id again through getView(), shadowing the outer
                            // btnDenomination, and reads the label as it is now.
                            Button btnDenomination = (Button) getView().findViewById(R.id.btnDenomination);
                            String denominationText = btnDenomination.getText().toString();

                            // These labels are matched as fixed literals, unlike the resource
                            // strings used to choose the product screen. Each match clears both
                            // labels and opens a live screen. tVoucherReq is dropped unstarted,
                            // and VOUCHER_REQUEST keeps whatever code it holds.
                            if (denominationText.equals("VODACOM LIVE")) {

                                btnVoucher.setText("SELECT");
                                btnDenomination.setText("SELECT");
                                Intent intent = new Intent(getActivity(), MzLiveActivity.class);
                                intent.putExtra("vouchercode", "VODACOM_LIVE");
                                startActivity(intent);

                                btnAirtimeRequest.setEnabled(true);
                            } else if (denominationText.equals("MCEL LIVE")) {

                                btnVoucher.setText("SELECT");
                                btnDenomination.setText("SELECT");
                                // The label MCEL LIVE maps to the extra vouchercode MCL_LIVE;
                                // VODACOM LIVE and MOVITEL LIVE map to VODACOM_LIVE and
                                // MOVITEL_LIVE.
                                Intent intent = new Intent(getActivity(), MzLiveActivity.class);
                                intent.putExtra("vouchercode", "MCL_LIVE");
                                startActivity(intent);

                                btnAirtimeRequest.setEnabled(true);
                            } else if (denominationText.equals("MOVITEL LIVE")) {

                                btnVoucher.setText("SELECT");
                                btnDenomination.setText("SELECT");
                                Intent intent = new Intent(getActivity(), MzLiveActivity.class);
                                intent.putExtra("vouchercode", "MOVITEL_LIVE");
                                startActivity(intent);

                                btnAirtimeRequest.setEnabled(true);
                            } else if (denominationText.equals("ZAP LIVE")) {

                                btnVoucher.setText("SELECT");
                                btnDenomination.setText("SELECT");
                                Intent intent = new Intent(getActivity(), ZapLiveActivity.class);
                                startActivity(intent);

                                btnAirtimeRequest.setEnabled(true);
                            } else if (denominationText.equals("STARTIMES LIVE")) {

                                btnVoucher.setText("SELECT");
                                btnDenomination.setText("SELECT");
                                // STARTIMES LIVE and TMT LIVE share StarTimesLiveActivity and
                                // differ only in the type extra, STAR or TMT.
                                Intent intent = new Intent(getActivity(), StarTimesLiveActivity.class);
                                intent.putExtra("type", "STAR");
                                startActivity(intent);

                                btnAirtimeRequest.setEnabled(true);
                            } else if (denominationText.equals("TMT LIVE")) {

                                btnVoucher.setText("SELECT");
                                btnDenomination.setText("SELECT");
                                Intent intent = new Intent(getActivity(), StarTimesLiveActivity.class);
                                intent.putExtra("type", "TMT");
                                startActivity(intent);

                                btnAirtimeRequest.setEnabled(true);
                            } else if (denominationText.equals("TVCABO")) {

                                // This label is matched without a LIVE suffix; it opens
                                // TVCaboLiveActivity with no extras.
                                btnVoucher.setText("SELECT");
                                btnDenomination.setText("SELECT");
                                Intent intent = new Intent(getActivity(), TVCaboLiveActivity.class);
                                startActivity(intent);

                                btnAirtimeRequest.setEnabled(true);
                            } else {

                                // Any other label is taken as the product and echoed back with a
                                // question mark: a label reading ABC shows ABC?. Only YES or SIM
                                // starts the purchase worker; NO or NÃO just re-enables the
                                // button.
                                AlertDialog vouchersDialog = new AlertDialog.Builder(getActivity()).create();
                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {

                                    vouchersDialog.setTitle(R.string.vouchers);

                                    vouchersDialog.setMessage(denominationText + "?");

                                    vouchersDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            tVoucherReq.start();


                                            dialog.dismiss();
                                            btnAirtimeRequest.setEnabled(true);
                                        }
                                    });
                                    vouchersDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            btnAirtimeRequest.setEnabled(true);
                                        }
                                    });

                                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {

                                    vouchersDialog.setTitle(R.string.vouchers_por);
                                    vouchersDialog.setMessage(denominationText + "?");
                                    vouchersDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            tVoucherReq.start();
                                            dialog.dismiss();
                                            btnAirtimeRequest.setEnabled(true);
                                        }
                                    });
                                    vouchersDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NÃO", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            btnAirtimeRequest.setEnabled(true);
                                        }
                                    });
                                }
                                vouchersDialog.show();
                            }
                        }
                    });
                }
            }
        });

        final Button btnVouchersInfo = (Button) view.findViewById(R.id.btnVouchersInfo);
        // Shows fixed help text in the current language. The handler already runs on the main
        // thread, so runOnUiThread executes the body immediately.
        btnVouchersInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog vouchersDialog = new AlertDialog.Builder(getActivity()).create();
                        if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {

                            vouchersDialog.setTitle("VOUCHERS");
                            vouchersDialog.setMessage("Select Network, Select Product and PRESS PRINTER ICON - Confirm Selection --Voucher will display after purchase was successful - Option to Print , SMS ,WhatsApp and Email will be available, select Printer to print voucher!\nTO REPRINT LAST VOUCHER PRESS THE PRINTER BEFORE YOU SELECT A NEW VOUCHER. the last transaction will print.");

                        } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {

                            vouchersDialog.setTitle("RECARGAS");
                            vouchersDialog.setMessage("Seleccione a rede, seleccione o produto e pressione o simbolo. Confirme a sua escolha - A recarga será mostrada uma vez concluída compra com sucesso.\nPoderá imprimir, enviar vía SMS, Whatsapp e Email. Seleccione a impresora para imprimir a recarga.");
                        }
                        vouchersDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        vouchersDialog.show();
                    }
                });
            }
        });

        // Localized labels are set first, but both buttons are then overwritten with the literal
        // SELECT, so only tvVouchers keeps its localized text.
        TextView tvVouchers = (TextView) view.findViewById(R.id.tvVouchers);
        if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
            btnVoucher.setText(R.string.select);
            btnDenomination.setText(R.string.select);
            tvVouchers.setText(R.string.vouchers);
        } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
            btnVoucher.setText(R.string.select_por);
            btnDenomination.setText(R.string.select_por);
            tvVouchers.setText(R.string.vouchers_por);
        }

        btnVoucher.setText("SELECT");
        btnDenomination.setText("SELECT");

        // A freshly built view starts with no pending voucher, so the first press of the request
        // button offers a reprint of the last voucher.
        MainActivity.VOUCHER_REQUEST = "FINISHED";


        return view;
    }

    /**
     * Called as the page's visibility changes. isResumed() limits the reset to a fragment that has
     * reached onResume, by which time its view has been created.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isResumed()) {
            // Reset the selection whenever the page becomes visible again
            try {
                // The same reset as at the end of onCreateView: both labels go back to SELECT and
                // no voucher is pending. Any exception, such as from a null view, is printed, and
                // the rest of the reset is skipped.
                Button btnVoucher = (Button) getView().findViewById(R.id.btnVoucher);
                Button btnDenomination = (Button) getView().findViewById(R.id.btnDenomination);

                btnVoucher.setText("SELECT");
                btnDenomination.setText("SELECT");

                MainActivity.VOUCHER_REQUEST = "FINISHED";

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
