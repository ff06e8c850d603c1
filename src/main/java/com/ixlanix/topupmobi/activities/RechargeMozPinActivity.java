/*
 * Loads the user's account from a recharge PIN entered on this screen. On a tap, a worker thread
 * checks that the PIN has exactly 9 characters. It then disables the input and posts the PIN,
 * together with the cell number and password that MainActivity holds statically and the device id,
 * to MainActivity.URL_MOZPINRECHARGE. The JSON reply chooses one of three dialogs. Success reports
 * the credited amount and closes the screen; a server refusal or any request error re-enables the
 * input when OK is pressed. When the screen opens, the PIN field takes focus and the soft keyboard
 * is forced open.
 */
package com.ixlanix.topupmobi.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class RechargeMozPinActivity extends AppCompatActivity {
    /**
     * Kept as fields rather than locals so that the worker thread and the dialog listeners can
     * disable and re-enable them.
     */
    private EditText etRechargeMozPinPin;
    private Button btnRechargeMozPinReq;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_moz_pin);
        etRechargeMozPinPin=(EditText)findViewById(R.id.etRechargeMozPinPin);
        btnRechargeMozPinReq=(Button)findViewById(R.id.btnRechargeMozPinReq);
        final TextView tvRechargeMozPinService=(TextView)findViewById(R.id.tvRechargeMozPinService);
        // Only Portuguese rewrites these texts; otherwise the button and the service note keep the
        // layout's text.
        if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)){
            btnRechargeMozPinReq.setText("RECARREGAR USANDO MOZPIN");
            tvRechargeMozPinService.setText("Este serviço tem o custo de 1% do valor adquirido.");
        }
        btnRechargeMozPinReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An outer try that only logs wraps the whole thread body. A failure outside the
                // inner request try ends the thread with no dialog.
                new Thread() {
                    public void run() {
                        try {
                            String pin = etRechargeMozPinPin.getText().toString();
                            // The PIN must be exactly 9 characters, of any kind. With 8 or 10
                            // characters the incorrect-PIN dialog appears, the server is not
                            // contacted and the inputs stay enabled.
                            if (pin.length() != 9) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog ad = new AlertDialog.Builder(RechargeMozPinActivity.this).create();
                                        if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                            ad.setTitle("MOZPIN");
                                            ad.setMessage("Incorrect PIN, please try again.");
                                        } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                            ad.setTitle("MOZPIN");
                                            ad.setMessage("Código de Recarga incorrecto, por favor tente de novo.");
                                        }
                                        ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        ad.show();
                                    }
                                });
                            } else {
                                // Disabling the field and the button blocks a second submission
                                // while this one runs. The refusal and error dialogs re-enable
                                // them on OK, and the success dialog closes the screen.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        etRechargeMozPinPin.setEnabled(false);
                                        btnRechargeMozPinReq.setEnabled(false);
                                    }
                                });
                                // A fresh thread per tap means prepare runs once per thread;
                                // calling it twice on one thread throws. Looper.loop below runs
                                // what is queued and returns, so the thread ends.
                                Looper.prepare();

                                HttpClient httpClient = new DefaultHttpClient();
                                // The 10000 ms limit applies only to opening the connection, not
                                // to waiting for the reply.
                                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
                                HttpResponse response;
                                JSONObject json = new JSONObject();

                                try {
                                    HttpPost post = new HttpPost(MainActivity.URL_MOZPINRECHARGE);
                                    String imei = "";
                                    // The account credentials are the static values kept in
                                    // MainActivity; only the PIN comes from this screen.
                                    json.put("cellNumber", MainActivity.CELLNUMBER);
                                    json.put("password", MainActivity.PASSWORD);
                                    json.put("pin", pin);
                                    try {
                                        // A missing phone-state permission or a null device id
                                        // throws here, and the request then goes out with an empty
                                        // "imei".
                                        TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                        imei = mngr.getDeviceId().toString();

                                        json.put("imei", imei);
                                    } catch (Exception e) {
                                        json.put("imei", "");
                                    }
                                    StringEntity se = new StringEntity(json.toString());
                                    se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                                    post.setEntity(se);
                                    response = httpClient.execute(post);
                                    /*Checking response */
                                    String result = EntityUtils.toString(response.getEntity());
                                    JSONObject object = new JSONObject(result);
                                    // Every reply must carry success, errorDescription_EN and
                                    // errorDescription_POR. A missing key throws into the catch
                                    // below.
                                    final boolean success = object.getBoolean("success");
                                    final String errorDescription_EN = object.getString("errorDescription_EN");
                                    final String errorDescription_POR = object.getString("errorDescription_POR");
                                    if (success) {
                                        // "value" is read only when success is true, since failure
                                        // replies need not carry it. A missing or non-numeric
                                        // value throws into the catch below, which shows the
                                        // error dialog.
                                        final double value = object.getDouble("value");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog ad = new AlertDialog.Builder(RechargeMozPinActivity.this).create();
                                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                    ad.setTitle("MOZPIN");
                                                    // The success text is built here from the credited
                                                    // amount formatted by MainActivity.df plus the " MT"
                                                    // suffix, rather than from the server's description.
                                                    ad.setMessage("Your account was successfully loaded with " + MainActivity.df.format(value) + " MT");
                                                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                    ad.setTitle("MOZPIN");
                                                    ad.setMessage(MainActivity.df.format(value) + " MT " + "foram carregados na sua conta com sucesso.");
                                                }
                                                ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // OK on the success dialog finishes this activity,
                                                        // so the inputs are never re-enabled on this path.
                                                        RechargeMozPinActivity.this.finish();
                                                    }
                                                });
                                                ad.show();
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog ad = new AlertDialog.Builder(RechargeMozPinActivity.this).create();
                                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                    ad.setTitle("MOZPIN");
                                                    ad.setMessage(errorDescription_EN);
                                                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                    ad.setTitle("MOZPIN");
                                                    ad.setMessage(errorDescription_POR);
                                                }
                                                ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // This listener already runs on the main thread, so
                                                        // runOnUiThread performs the re-enable at once
                                                        // instead of queuing it.
                                                        RechargeMozPinActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                etRechargeMozPinPin.setEnabled(true);
                                                                btnRechargeMozPinReq.setEnabled(true);
                                                            }
                                                        });
                                                    }
                                                });
                                                ad.show();
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    // Failures during the request or parsing show the error
                                    // dialog; its OK re-enables the field and button.
                                    ex.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog ad = new AlertDialog.Builder(RechargeMozPinActivity.this).create();
                                            // The error dialog's text is in English whatever
                                            // LANGUAGE is set to.
                                            ad.setTitle("MOZPIN");
                                            ad.setMessage("Error, please try again");
                                            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Called directly, since dialog button listeners run
                                                    // on the main thread.
                                                    etRechargeMozPinPin.setEnabled(true);
                                                    btnRechargeMozPinReq.setEnabled(true);
                                                }
                                            });
                                            ad.show();
                                        }
                                    });
                                }
                                Looper.myLooper().quitSafely();
                                Looper.loop();
                            }
                        } catch (Exception ex) {
                            // The failure is only logged; no dialog appears and the inputs keep
                            // their current enabled state.
                            ex.printStackTrace();
                        }
                    }
                }.start();
            }
        });
        // The PIN field takes focus and SHOW_FORCED opens the soft keyboard as soon as the screen
        // is created, so the PIN can be typed at once.
        etRechargeMozPinPin.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

}
