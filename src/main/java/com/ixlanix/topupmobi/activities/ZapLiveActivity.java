/*
 * Loads a product list from a server, shows it in a list, and lets the user pick a product and pay
 * for it on behalf of a typed customer number. Each request runs on its own worker thread. It
 * posts a JSON body over HTTP, reads a JSON reply carrying success, two error descriptions,
 * mustALR and aLRclientMsgID, and then returns to the UI thread for dialogs and list updates. The
 * activity, the fragment and doALR share static state: the context cntZapLive, the products array
 * and the chosen index productsPos. The product request must answer before a payment can use the
 * lists it fills. When a reply sets mustALR, doALR sends an advice request, and a successful
 * advice opens the same confirmation screen as a successful payment.
 */
package com.ixlanix.topupmobi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.classes.ListAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZapLiveActivity extends AppCompatActivity {

    /**
     * Set in onCreate to the running activity. displayMessage, the error dialogs and the IMEI
     * lookups in t1 and t2 all build on it, so onCreate must have run before any of them.
     */
    public static Context cntZapLive;
    public static Handler mHandler;
    /**
     * The pattern always gives two decimals and at least one integer digit, with no grouping: 5
     * becomes "5.00", 0.5 becomes "0.50" and 1234.5 becomes "1234.50".
     */
    public static DecimalFormat df = new DecimalFormat("##0.00");
    public static boolean mCancelAlert = false;
    public static Display display;

    /**
     * Holds the products array from the last successful products reply, and is null until then. It
     * is written on the worker thread and read by the UI runnable and by the down button.
     */
    public static JSONArray products;
    /**
     * Index into the three parallel product lists of the row last clicked, or -1 when no row has
     * been clicked. The proceed dialog starts a payment only when it is not -1.
     */
    public static int productsPos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zap_live);

        // The statics are set before the fragment is added, so the fragment's threads and
        // displayMessage find cntZapLive already assigned.
        mHandler = new Handler();
        cntZapLive = this;
        display = getWindowManager().getDefaultDisplay();
        // A re-created activity gets its page back from the saved state.
        if (savedInstanceState == null) getFragmentManager().beginTransaction()
                .add(R.id.zaplive_container,
                        new ZapLive_Page1()).commit();
    }

    /**
     * Builds and shows a dialog with one OK button on cntZapLive. Each caller here reaches it from
     * the UI thread, through runOnUiThread or View.post. Any exception while building or showing
     * is swallowed, so a failure shows nothing and reports nothing.
     */
    public static void displayMessage(String title, String message) {
        try {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cntZapLive);
            alertBuilder.setTitle(title);
            alertBuilder.setMessage(message);
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Back and touches outside do not close the dialog; only OK does.
            alertBuilder.setCancelable(false);
            alertBuilder.create().show();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * The only page of the activity. Its view holds a read-only product text, the product list, up
     * and down scroll arrows, Cancel, and Proceed. Building the view starts the product request at
     * once.
     */
    public static class ZapLive_Page1 extends Fragment {
        /**
         * List position that the arrow buttons scroll to. It starts at 5 and is set back to 5 when
         * products arrive.
         */
        private int pos = 5;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_zaplive_page1,
                    container, false);
            // Resets the choice each time the view is built, so an index left over from an earlier
            // view cannot pass the proceed check.
            productsPos = -1;
            // Hide soft keyboard
            if (rootView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
            final EditText etZapLiveProduct = (EditText) rootView.findViewById(R.id.etZapLiveProduct);
            // The field is only written by the row click listener and is never typed into.
            etZapLiveProduct.setEnabled(false);
            final ListView lvZapLivePage1Products = (ListView) rootView.findViewById(R.id.lvZapLivePage1Products);
            // Three parallel lists that share one index per product: description, price and code.
            // The adapter shows lstDocs, and the click listener and the payment read the other two
            // at the same index.
            final ArrayList lstDocs = new ArrayList();
            final ArrayList lstPrice = new ArrayList();
            final ArrayList lstCode = new ArrayList();

            // Shows the waiting message first, then sends the products request. The reply is
            // applied on the UI thread through the fragment's activity.
            Thread t1 = new Thread() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayMessage("ZAP LIVE", "Por favor espere por produtos...");

                        }
                    });
                    // Gives this worker thread its own Looper. It is quit before Looper.loop at
                    // the end, so the loop runs what is queued and returns.
                    Looper.prepare();
                    HttpClient hc = new DefaultHttpClient();
                    // Limits only the connection attempt, to 10000 ms (10 seconds).
                    HttpConnectionParams.setConnectionTimeout(hc.getParams(), 10000);
                    HttpResponse rp = null;
                    JSONObject holder = new JSONObject();

                    try {
                        // Every request uses the next message ID, for example "41" becomes "42".
                        // The products, payment and advice requests all advance the same counter.
                        // A non-numeric value throws before anything is sent, and the outer catch
                        // shows the error.
                        MainActivity.lastClientMsgID = Integer.toString(Integer.parseInt(MainActivity.lastClientMsgID) + 1);
                        HttpPost httppost = new HttpPost(MainActivity.URL_ZAPAVAILABLEPRODUCTS);
                        holder.put("cellNumber", MainActivity.CELLNUMBER);
                        holder.put("password", MainActivity.PASSWORD);
                        holder.put("clientMsgID", MainActivity.lastClientMsgID);
                        holder.put("clientTerminalID", MainActivity.CELLNUMBER);
                        // A missing permission (SecurityException) or a null service or device ID
                        // (any other exception) sends an empty imei, so the request still goes
                        // out.
                        try {
                            TelephonyManager telephonyManager = (TelephonyManager) cntZapLive.getSystemService(Context.TELEPHONY_SERVICE);
                            holder.put("imei", telephonyManager.getDeviceId().toString());
                        } catch (SecurityException e) {
                            holder.put("imei", "");
                        } catch (Exception e) {
                            holder.put("imei", "");
                        }

                        StringEntity se = new StringEntity(holder.toString());
                        se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                        httppost.setEntity(se);
                        // The call blocks this worker thread until the server answers or fails,
                        // and the whole reply body is then read as one string.
                        rp = hc.execute(httppost);
                        String resServer = EntityUtils.toString(rp.getEntity());
                        // All five fields are required even on success. A missing one makes
                        // getBoolean or getString throw, and the outer catch shows the error.
                        JSONObject objJSON = new JSONObject(resServer);
                        boolean success = objJSON.getBoolean("success");
                        final String errorDescription_EN = objJSON.getString("errorDescription_EN");
                        final String errorDescription_POR = objJSON.getString("errorDescription_POR");
                        boolean mustALR = objJSON.getBoolean("mustALR");
                        String aLRclientMsgID = objJSON.getString("aLRclientMsgID");


                        // There are three outcomes. Success fills the list; otherwise mustALR
                        // hands off to doALR; anything else shows the server's error and closes
                        // the activity on OK.
                        if (success) {
                            products = objJSON.getJSONArray("products");

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {


                                    // Each fresh product load starts the arrows from position 5
                                    // again.
                                    pos = 5;
                                    // Each entry needs a String code, a String description and an
                                    // Integer price. A price sent as 9.5 or "250" fails the cast,
                                    // and that entry is printed and skipped. All three adds happen
                                    // only after all three reads succeed, so the lists stay
                                    // aligned even when entries are skipped.
                                    for (int i = 0; i < products.length(); i++) {
                                        try {
                                            JSONObject object = products.getJSONObject(i);
                                            String code = (String) object.get("code");
                                            String description = (String) object.get("description");
                                            int price = (Integer) object.get("price");
                                            lstDocs.add(description);
                                            lstPrice.add(price);
                                            lstCode.add(code);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    // The adapter lists the descriptions. Its button callback gets
                                    // the row position, which indexes all three lists directly.
                                    ListAdapter objAdapter = new ListAdapter(getActivity(), lstDocs);
                                    objAdapter.setCustomButtonListner(new ListAdapter.customButtonListener() {
                                        @Override
                                        public void onButtonClickListener(int position, String value) {
                                            // Setting the index here is what lets Proceed start a
                                            // payment. For code "A1" and price 250 the field shows
                                            // "CODIGO DO PRODUTO : A1", then "PRECO : 250", then
                                            // the description.
                                            productsPos = position;
                                            String txtText = "CODIGO DO PRODUTO : " + lstCode.get(productsPos) + "\n";
                                            txtText += "PRECO : " + String.valueOf(lstPrice.get(productsPos)) + "\n";
                                            txtText += "DESCRICAO DO PRODUTO : " + lstDocs.get(productsPos) + "\n";

                                            etZapLiveProduct.setText(txtText);

                                        }
                                    });
                                    lvZapLivePage1Products.setAdapter(objAdapter);

                                }
                            });
                        } else if (mustALR) {
                            // doALR starts its own thread with the activity captured at this
                            // moment.
                            doALR(getActivity(), aLRclientMsgID);
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog alertDialog = new AlertDialog.Builder(cntZapLive).create();
                                    // When LANGUAGE matches neither constant, the dialog shows
                                    // with no title or message, only the OK button.
                                    if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                        alertDialog.setTitle(R.string.vouchers);
                                        alertDialog.setMessage(errorDescription_EN);
                                    } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                        alertDialog.setTitle(R.string.vouchers_por);
                                        alertDialog.setMessage(errorDescription_POR);
                                    }

                                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Dismissing the error also ends the activity, so
                                                    // the user leaves the page.
                                                    getActivity().finish();
                                                }
                                            });
                                    alertDialog.show();

                                }
                            });
                        }
                    } catch (Exception e) {
                        // This catches network failures, unparsable replies and missing reply
                        // fields. The user sees the generic error, and the list stays empty.
                        e.printStackTrace();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayMessage("ZAP LIVE", "Error, please try again");
                            }
                        });
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            };
            t1.start();

            ImageButton btnZapLivePage1Up = (ImageButton) rootView.findViewById(R.id.btnZapLivePage1Up);
            btnZapLivePage1Up.setBackgroundResource(R.drawable.up_arrow);
            btnZapLivePage1Up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps one row up and stops at 0; for example, 5 becomes 4, and 0 stays 0.
                    if (pos < 1) pos = 0;
                    else pos--;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lvZapLivePage1Products.smoothScrollToPosition(pos);
                        }
                    });
                }
            });

            ImageButton btnZapLivePage1Down = (ImageButton) rootView.findViewById(R.id.btnZapLivePage1Down);
            btnZapLivePage1Down.setBackgroundResource(R.drawable.down_arrow);
            btnZapLivePage1Down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Products are not loaded yet
                    if (products == null)
                        return;

                    // Steps one row down until pos equals the product count. With 8 products, pos
                    // goes 5, 6, 7, 8 and then stays at 8.
                    if (pos >= products.length())
                        pos = products.length();
                    else
                        pos++;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lvZapLivePage1Products.smoothScrollToPosition(pos);
                        }
                    });
                }
            });

            Button btnZapLiveCancel = (Button) rootView.findViewById(R.id.btnZapLiveCancel);
            btnZapLiveCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves the page without sending any request.
                    getActivity().finish();
                }
            });

            // Declared final so the payment thread can re-enable it from its finally block.
            final Button btnZapLiveProceed = (Button) rootView.findViewById(R.id.btnZapLiveProceed);
            btnZapLiveProceed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each click builds a fresh dialog and a fresh thread. The thread starts only
                    // from the positive button, so each Thread object is started at most once.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(cntZapLive);
                    alertDialog.setTitle("ZAP");
                    alertDialog.setMessage("DIGITE O NUMERO DO CLIENTE");

                    final EditText input = new EditText(cntZapLive);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    input.setLayoutParams(lp);
                    alertDialog.setView(input);

                    // Sends the payment: the typed customer number together with the code and
                    // price stored at productsPos.
                    final Thread t2 = new Thread() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                            Looper.prepare();
                            HttpClient hc = new DefaultHttpClient();
                            HttpConnectionParams.setConnectionTimeout(hc.getParams(), 10000);
                            HttpResponse rp = null;
                            JSONObject holder = new JSONObject();

                            try {
                                MainActivity.lastClientMsgID = Integer.toString(Integer.parseInt(MainActivity.lastClientMsgID) + 1);
                                HttpPost httppost = new HttpPost(MainActivity.URL_ZAPPAYMENT);
                                holder.put("cellNumber", MainActivity.CELLNUMBER);
                                holder.put("password", MainActivity.PASSWORD);
                                holder.put("clientMsgID", MainActivity.lastClientMsgID);
                                holder.put("clientTerminalID", MainActivity.CELLNUMBER);
                                // When LANGUAGE matches neither constant, the payment body has no
                                // rcptLang key at all, unlike doALR, which falls back to ENGLISH.
                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                    holder.put("rcptLang", MainActivity.ENGLISH);
                                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                    holder.put("rcptLang", "PORTUGUESE");
                                }
                                try {
                                    TelephonyManager telephonyManager = (TelephonyManager) cntZapLive.getSystemService(Context.TELEPHONY_SERVICE);
                                    holder.put("imei", telephonyManager.getDeviceId().toString());
                                } catch (SecurityException e) {
                                    holder.put("imei", "");
                                } catch (Exception e) {
                                    holder.put("imei", "");
                                }

                                // The typed text is read on the worker thread after the dialog has
                                // closed and is sent exactly as typed.
                                holder.put("customerNumber", input.getText().toString());
                                // The index is read when the thread runs, so the product is the
                                // one chosen at that moment.
                                holder.put("code", lstCode.get(productsPos));
                                holder.put("price", lstPrice.get(productsPos));

                                StringEntity se = new StringEntity(holder.toString());
                                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                                httppost.setEntity(se);
                                rp = hc.execute(httppost);
                                String resServer = EntityUtils.toString(rp.getEntity());
                                JSONObject objJSON = new JSONObject(resServer);
                                boolean success = objJSON.getBoolean("success");
                                final String errorDescription_EN = objJSON.getString("errorDescription_EN");
                                final String errorDescription_POR = objJSON.getString("errorDescription_POR");
                                boolean mustALR = objJSON.getBoolean("mustALR");
                                String aLRclientMsgID = objJSON.getString("aLRclientMsgID");

                                // On success, the receipt is also rendered through
                                // MainActivity.displayPrint. All three strings go to the
                                // confirmation screen, and this activity finishes.
                                if (success) {
                                    String rcpt = objJSON.getString("rcpt");
                                    String display = MainActivity.displayPrint(rcpt);
                                    String smsrcpt = objJSON.getString("smsrcpt");

                                    final Intent intent = new Intent(getActivity(), AirtimeConfirmationActivity.class);
                                    intent.putExtra("rcpt", rcpt);
                                    intent.putExtra("display", display);
                                    intent.putExtra("smsrcpt", smsrcpt);

                                    startActivity(intent);
                                    getActivity().finish();

                                } else if (mustALR) {
                                    // The advice runs on its own thread.
                                    doALR(getActivity(), aLRclientMsgID);

                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog alertDialog = new AlertDialog.Builder(cntZapLive).create();
                                            if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                alertDialog.setTitle(R.string.vouchers);
                                                alertDialog.setMessage(errorDescription_EN);
                                            } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                alertDialog.setTitle(R.string.vouchers_por);
                                                alertDialog.setMessage(errorDescription_POR);
                                            }

                                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            getActivity().finish();
                                                        }
                                                    });
                                            alertDialog.show();

                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The error dialog is posted through the button's view, which runs
                                // it on the UI thread.
                                btnZapLiveProceed.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        displayMessage("ZAP", "Error, please try again");
                                    }
                                });
                            } finally {
                                // Proceed is re-enabled whatever the outcome, once the request has
                                // been answered or has failed.
                                btnZapLiveProceed.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnZapLiveProceed.setEnabled(true);
                                    }
                                });
                            }
                            Looper.myLooper().quitSafely();
                            Looper.loop();
                        }
                    };
                    // Disabling Proceed before starting the thread stops a second payment from
                    // being sent while one is pending.
                    alertDialog.setPositiveButton("PROSSEQUIR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A thread only starts if a product was chosen. With nothing chosen,
                            // PROSSEQUIR just closes the dialog. Proceed stays disabled until the
                            // payment is answered.
                            if (productsPos != -1) {
                                btnZapLiveProceed.setEnabled(false);
                                t2.start();
                            }
                        }
                    });

                    // Closing with CANCELAR starts nothing, and the unstarted thread is dropped.
                    alertDialog.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    alertDialog.show();

                }
            });
            return rootView;
        }
    }

    /**
     * Sends an advice request for the earlier message ID aLRclientMsgID on a new thread and
     * returns at once. The passed activity is used for the IMEI lookup, the confirmation intent
     * and the failure dialog, while the catch path still goes through displayMessage and
     * cntZapLive. The reply is read only for success and the two descriptions, so an advice never
     * leads to another advice.
     */
    public static void doALR(final Activity activity, final String aLRclientMsgID) {
        Thread t = new Thread() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
                Looper.prepare();
                HttpClient hc = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(hc.getParams(), 10000);
                HttpResponse rp = null;
                JSONObject holder = new JSONObject();
                try {
                    // Advances the shared counter as well. clientMsgID carries the new ID, while
                    // adviceReqMsgID carries the ID the earlier reply named.
                    MainActivity.lastClientMsgID = Integer.toString(Integer.parseInt(MainActivity.lastClientMsgID) + 1);
                    HttpPost httppost = new HttpPost(MainActivity.URL_ADVICE);
                    holder.put("cellNumber", MainActivity.CELLNUMBER);
                    holder.put("password", MainActivity.PASSWORD);
                    holder.put("adviceReqMsgID", aLRclientMsgID);
                    holder.put("clientMsgID", MainActivity.lastClientMsgID);
                    holder.put("clientTerminalID", MainActivity.CELLNUMBER);
                    // Any language other than PORTUGUESE sends ENGLISH, so rcptLang is always
                    // present here.
                    if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                        holder.put("rcptLang", "PORTUGUESE");
                    } else {
                        holder.put("rcptLang", MainActivity.ENGLISH);
                    }
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                        holder.put("imei", telephonyManager.getDeviceId().toString());
                    } catch (SecurityException e) {
                        holder.put("imei", "");
                    } catch (Exception e) {
                        holder.put("imei", "");
                    }

                    StringEntity se = new StringEntity(holder.toString());
                    se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                    httppost.setEntity(se);
                    rp = hc.execute(httppost);
                    String resServer = EntityUtils.toString(rp.getEntity());
                    JSONObject objJSON = new JSONObject(resServer);
                    boolean success = objJSON.getBoolean("success");
                    final String errorDescription_EN = objJSON.getString("errorDescription_EN");
                    final String errorDescription_POR = objJSON.getString("errorDescription_POR");

                    // On success the confirmation screen opens but the caller's activity is not
                    // finished. On failure, OK on the dialog finishes it.
                    if (success) {
                        String rcpt = objJSON.getString("rcpt");
                        String display = MainActivity.displayPrint(rcpt);
                        String smsrcpt = objJSON.getString("smsrcpt");
                        final Intent intent = new Intent(activity, AirtimeConfirmationActivity.class);
                        intent.putExtra("rcpt", rcpt);
                        intent.putExtra("smsrcpt", smsrcpt);
                        intent.putExtra("display", display);
                        activity.startActivity(intent);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                    alertDialog.setTitle(R.string.vouchers);
                                    alertDialog.setMessage(errorDescription_EN);
                                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                    alertDialog.setTitle(R.string.vouchers_por);
                                    alertDialog.setMessage(errorDescription_POR);
                                }
                                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                activity.finish();
                                            }
                                        });
                                alertDialog.show();


                            }
                        });
                    }
                } catch (Exception e) {
                    // A failed or unparsable advice shows the generic error on the caller's
                    // activity and leaves it open.
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayMessage("ZAP", "Error, please try again");
                        }
                    });
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        // Returns as soon as the thread starts; the caller's worker thread finishes independently.
        t.start();
    }
}
