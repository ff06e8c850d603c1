/*
 * Lets a user change their password and shows the server's reply in a dialog. In onCreate the
 * field hints and the button label are set according to MainActivity.LANGUAGE. Each tap on the
 * button starts a worker thread that checks the four fields in order and sets a correct or wrong
 * icon beside each one. Once every field is filled and the two new entries match, the thread posts
 * JSON with the cell number, old password, new password and device id to
 * MainActivity.URL_CHANGEPASSWORD. The reply's success flag decides whether OK on the result
 * dialog closes the screen or leaves the form for another try. All view changes are posted back to
 * the main thread through runOnUiThread.
 */
package com.ixlanix.topupmobi.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
 * Holds no fields. Every view reference is a final local that the click listener and its worker
 * thread capture.
 */
public class NewPasswordActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);

        // The four inputs and their four status icons are looked up once. The checks below switch
        // each icon between the correct and wrong drawables.
        final EditText etNewCellNumber = (EditText)findViewById(R.id.etNewCellNumber);
        final EditText etNewOldPassword = (EditText)findViewById(R.id.etNewOldPassword);
        final EditText etNewPassword1 = (EditText)findViewById(R.id.etNewPassword1);
        final EditText etNewPassword2 = (EditText)findViewById(R.id.etNewPassword2);
        Button btnNewSavePassword = (Button)findViewById(R.id.btnNewSavePassword);
        final ImageView ivNewPasswordCellNumber=(ImageView)findViewById(R.id.ivNewPasswordCellNumber);
        final ImageView ivNewOldPassword=(ImageView)findViewById(R.id.ivNewOldPassword);
        final ImageView ivNewPasswordPassword1=(ImageView)findViewById(R.id.ivNewPasswordPassword1);
        final ImageView ivNewPasswordPassword2=(ImageView)findViewById(R.id.ivNewPasswordPassword2);


        // Hints come from per-language string resources, while the button label is a literal. If
        // LANGUAGE matches neither constant, neither branch runs and the layout's own hints and
        // label stay.
        if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
            etNewCellNumber.setHint(R.string.register_cellnumber);
            etNewOldPassword.setHint(R.string.register_password_old);
            etNewPassword1.setHint(R.string.register_password);
            etNewPassword2.setHint(R.string.register_password_retype);
            btnNewSavePassword.setText("SAVE PASSWORD");
        } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
            etNewCellNumber.setHint(R.string.register_cellnumber_por);
            etNewOldPassword.setHint(R.string.register_password_old_por);
            etNewPassword1.setHint(R.string.register_password_por);
            etNewPassword2.setHint(R.string.register_password_retype_por);
            btnNewSavePassword.setText("GUARDAR SENHA");
        }

        // Each tap starts its own worker thread, so the blocking HTTP call below runs off the main
        // thread.
        btnNewSavePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    public void run() {

                        // Field text is used as it is, without trimming, so a field that holds
                        // only spaces passes the empty checks.
                        String cellNumber = etNewCellNumber.getText().toString();
                        String oldPassword = etNewOldPassword.getText().toString();
                        String newpassword = etNewPassword1.getText().toString();
                        String newpassword2 = etNewPassword2.getText().toString();

                        // The checks stop at the first empty field, in the order cell number, old
                        // password, new password, retyped password. Only the icons up to and
                        // including the failing field are set; later icons keep whatever an
                        // earlier tap showed. Example: with the cell number filled and the old
                        // password empty, the cell icon turns correct, the old-password icon turns
                        // wrong, and both new-password icons are left alone.
                        if (cellNumber.equals("")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivNewPasswordCellNumber.setImageResource(R.drawable.wrong);
                                }
                            });
                        } else if (oldPassword.equals("")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivNewOldPassword.setImageResource(R.drawable.wrong);
                                    ivNewPasswordCellNumber.setImageResource(R.drawable.correct);
                                }
                            });
                        } else if (newpassword.equals("")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivNewPasswordCellNumber.setImageResource(R.drawable.correct);
                                    ivNewOldPassword.setImageResource(R.drawable.correct);
                                    ivNewPasswordPassword1.setImageResource(R.drawable.wrong);
                                }
                            });
                        } else if (newpassword2.equals("")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivNewPasswordCellNumber.setImageResource(R.drawable.correct);
                                    ivNewOldPassword.setImageResource(R.drawable.correct);
                                    ivNewPasswordPassword1.setImageResource(R.drawable.correct);
                                    ivNewPasswordPassword2.setImageResource(R.drawable.wrong);
                                }
                            });
                        } else if (!newpassword.equals(newpassword2)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivNewPasswordCellNumber.setImageResource(R.drawable.correct);
                                    ivNewOldPassword.setImageResource(R.drawable.correct);
                                    ivNewPasswordPassword1.setImageResource(R.drawable.wrong);
                                    ivNewPasswordPassword2.setImageResource(R.drawable.wrong);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivNewPasswordCellNumber.setImageResource(R.drawable.correct);
                                    ivNewOldPassword.setImageResource(R.drawable.correct);
                                    ivNewPasswordPassword1.setImageResource(R.drawable.correct);
                                    ivNewPasswordPassword2.setImageResource(R.drawable.correct);
                                }
                            });

                            // The thread is new on every tap, so prepare runs once per thread, as
                            // Looper requires; a second call on one thread throws. Looper.loop at
                            // the end runs what is queued and returns, so the thread ends.
                            Looper.prepare();

                            HttpClient httpClient = new DefaultHttpClient();
                            // The 10000 ms limit applies only to opening the connection. Waiting
                            // for the reply keeps the client's default timeout.
                            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
                            HttpResponse response;
                            JSONObject json = new JSONObject();
                            try {
                                HttpPost post = new HttpPost(MainActivity.URL_CHANGEPASSWORD);

                                // The old password goes under the key "password" and the new one
                                // under "newpassword". The retyped copy is only compared locally
                                // and is never sent.
                                json.put("cellNumber", cellNumber);
                                json.put("password", oldPassword);
                                json.put("newpassword", newpassword);
                                try {
                                    String imei = "";
                                    // getDeviceId throws SecurityException when the phone-state
                                    // permission is missing, and a null id throws on toString. In
                                    // either case "imei" is sent as an empty string, so the
                                    // request still goes out.
                                    TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                    imei = mngr.getDeviceId().toString();

                                    json.put("imei", imei);
                                } catch (SecurityException se) {
                                    json.put("imei", "");
                                } catch (Exception e) {
                                    json.put("imei", "");
                                }
                                // The body is the JSON text, labelled with an application/json
                                // content type.
                                StringEntity se = new StringEntity(json.toString());
                                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                                post.setEntity(se);


                                response = httpClient.execute(post);
                                /*Checking response */
                                String result = EntityUtils.toString(response.getEntity());
                                // The reply must be JSON with "success", "errorDescription_EN" and
                                // "errorDescription_POR". If any key is missing, the getter
                                // throws and the catch below shows the error dialog.
                                JSONObject object = new JSONObject(result);
                                final boolean success = object.getBoolean("success");
                                final String errorDescription_EN = object.getString("errorDescription_EN");
                                final String errorDescription_POR = object.getString("errorDescription_POR");
                                // The server's description text is shown for both outcomes;
                                // success only decides what OK does.
                                if (success) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog is built inside runOnUiThread because
                                            // dialogs must be created and shown on the main
                                            // thread.
                                            AlertDialog ad = new AlertDialog.Builder(NewPasswordActivity.this).create();
                                            if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                ad.setTitle(R.string.password);
                                                ad.setMessage(errorDescription_EN);
                                            } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                ad.setTitle(R.string.password_por);
                                                ad.setMessage(errorDescription_POR);
                                            }
                                            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // After a successful change, OK dismisses the dialog
                                                    // and finishes this activity.
                                                    NewPasswordActivity.this.finish();
                                                }
                                            });
                                            ad.show();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog ad = new AlertDialog.Builder(NewPasswordActivity.this).create();
                                            if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                ad.setTitle(R.string.password);
                                                ad.setMessage(errorDescription_EN);
                                            } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                ad.setTitle(R.string.password_por);
                                                ad.setMessage(errorDescription_POR);
                                            }
                                            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // On failure OK only dismisses the dialog, so the
                                                    // typed values remain and the user can correct them
                                                    // and tap again.
                                                    dialog.dismiss();
                                                }
                                            });
                                            ad.show();
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                // Network, encoding and parsing failures all end here.
                                ex.printStackTrace();
                                // Shows MainActivity's shared request-error dialog, passing both
                                // the English and the Portuguese title resources.
                                MainActivity.showRequestError(NewPasswordActivity.this, R.string.password, R.string.password_por);
                            }

                            Looper.myLooper().quitSafely();
                            Looper.loop();
                        }
                    }
                }.start();
            }
        });
    }

}
