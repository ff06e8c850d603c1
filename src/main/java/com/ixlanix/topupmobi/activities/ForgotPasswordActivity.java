/*
 * Lets a user reset a forgotten password in two steps. First a recovery code is requested for a
 * nine-character cell number; then that code is sent with a new password. Each button starts a
 * background thread that checks the fields and sets a correct or wrong icon beside each one on the
 * UI thread. Only when every check passes does the thread post a JSON body to a server address
 * held in MainActivity. The reply's "success" flag and its English and Portuguese messages drive a
 * dialog in the language chosen by MainActivity.LANGUAGE, and a successful reply closes the
 * activity when OK is pressed.
 */
package com.ixlanix.topupmobi.activities;

import android.app.AlertDialog;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Declares no fields. Every view is a final local in onCreate, so the anonymous threads and
 * runnables inside the click listeners can capture it directly.
 */
public class ForgotPasswordActivity extends AppCompatActivity {
  /**
   * Finds the form views, sets hints and button labels for the current language, and attaches one
   * listener to each button. Every click reads the fields and does its network work on a new
   * thread, not on the UI thread.
   */
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forgot_password);

    final EditText etForgotCellNumber = (EditText)findViewById(R.id.etForgotCellNumber);
    final EditText etForgotCode = (EditText)findViewById(R.id.etForgotCode);
    final EditText etForgotPassword1 = (EditText)findViewById(R.id.etForgotPassword1);
    final EditText etForgotPassword2 = (EditText)findViewById(R.id.etForgotPassword2);

    final Button btnForgotGetCode = (Button)findViewById(R.id.btnForgotGetCode);
    final Button btnForgotSavePassword = (Button)findViewById(R.id.btnForgotSavePassword);

    final ImageView ivForgotPasswordCellNumber = (ImageView)findViewById(R.id.ivForgotPasswordCellNumber);
    final ImageView ivForgotPasswordCode = (ImageView)findViewById(R.id.ivForgotPasswordCode);
    final ImageView ivForgotPasswordPassword1 = (ImageView)findViewById(R.id.ivForgotPasswordPassword1);
    final ImageView ivForgotPasswordPassword2 = (ImageView)findViewById(R.id.ivForgotPasswordPassword2);
    // Labels are set only when LANGUAGE equals ENGLISH or PORTUGUESE. For any other value, the
    // hints and button text from the layout stay unchanged. The call is LANGUAGE.equals, so
    // LANGUAGE must not be null here.
    if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
      etForgotCellNumber.setHint(R.string.register_cellnumber);
      etForgotCode.setHint("CODE");
      etForgotPassword1.setHint(R.string.register_password);
      etForgotPassword2.setHint(R.string.register_password_retype);
      btnForgotGetCode.setText("GET CODE");
      btnForgotSavePassword.setText("SAVE PASSWORD");
    } else
    if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
      etForgotCellNumber.setHint(R.string.register_cellnumber_por);
      etForgotCode.setHint("CÓDIGO");
      etForgotPassword1.setHint(R.string.register_password_por);
      etForgotPassword2.setHint(R.string.register_password_retype_por);
      btnForgotGetCode.setText("OBTER CÓDIGO");
      btnForgotSavePassword.setText("GUARDAR SENHA");
    }
    // Step one asks the server for a recovery code. Each tap starts its own thread, so taps made
    // before a reply arrives each send their own request.
    btnForgotGetCode.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Thread t = new Thread() {
          public void run() {
            // Only the length is checked, not the characters. "12345678A" passes, while "12345678"
            // (eight characters) gets the wrong icon and sends nothing.
            final String cellNumber = etForgotCellNumber.getText().toString();
            if (cellNumber.length() != 9) {
              runOnUiThread(new Runnable() {
                public void run() {
                  // View changes must run on the UI thread, hence runOnUiThread. After posting
                  // this, the worker thread reaches the end of run and stops without making a
                  // request.
                  ivForgotPasswordCellNumber.setImageResource(R.drawable.wrong);
                }
              });
            }
            else {
              runOnUiThread(new Runnable() {
                public void run() {
                  ivForgotPasswordCellNumber.setImageResource(R.drawable.correct);
                }
              });
              // Gives this worker thread its own message queue. The quitSafely and loop calls at
              // the end of the branch need it, and a thread may call prepare only once, so it sits
              // here and not inside the try.
              Looper.prepare();
              HttpClient httpclient = new DefaultHttpClient();
              // Bounds only connection setup, at 10000 ms (ten seconds). No socket read timeout is
              // set in this code, so waiting for the reply is not limited here.
              HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
              JSONObject json = new JSONObject();
              try {
                HttpPost httpPost = new HttpPost(MainActivity.URL_RECOVERPASSWORD);
                // The request body has the shape {"cellNumber": "...", "imei": "..."}.
                json.put("cellNumber", cellNumber);
                try {
                  // The device ID is optional. Without permission, getDeviceId throws
                  // SecurityException. A null ID or a missing service throws on toString and is
                  // caught by the general clause. In every case "imei" is still sent, as an empty
                  // string.
                  TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                  json.put("imei", telephonyManager.getDeviceId().toString());
                }
                catch (SecurityException e) {
                  json.put("imei", "");
                }
                catch (Exception e) {
                  json.put("imei", "");
                }
                // Serialises the JSON and tags the entity as application/json, so the body is sent
                // as a JSON document.
                StringEntity se = new StringEntity(json.toString());
                se.setContentType(new BasicHeader(org.apache.http.protocol.HTTP.CONTENT_TYPE, "application/json"));
                httpPost.setEntity(se);
                // Blocks this worker thread until the server replies, and network exceptions jump
                // to the outer catch. The HTTP status is not read: any body is parsed as JSON, and
                // a non-JSON body makes the JSONObject constructor throw into that catch.
                HttpResponse response = httpclient.execute(httpPost);
                String content = EntityUtils.toString(response.getEntity());
                JSONObject data_JSON_recoverpassword = new JSONObject(content);
                // All three keys are required. getBoolean and getString throw if a key is missing,
                // and the outer catch shows the error dialog.
                final boolean success = data_JSON_recoverpassword.getBoolean("success");
                final String errorDescription_EN = data_JSON_recoverpassword.getString("errorDescription_EN");
                final String errorDescription_POR = data_JSON_recoverpassword.getString("errorDescription_POR");
                // Both outcomes show the server's message in a dialog. On success, the OK button
                // also calls finish, which closes this activity so the user cannot stay on the
                // form. On failure, OK only dismisses the dialog, so the user can correct the
                // number and tap again.
                if (success) {
                  runOnUiThread(new Runnable() {
                    public void run() {
                      // For a LANGUAGE other than English or Portuguese, neither branch runs, so
                      // the dialog appears with only its OK button and no title or message.
                      AlertDialog alertDialog = new AlertDialog.Builder(ForgotPasswordActivity.this).create();
                      if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                        alertDialog.setTitle(R.string.password);
                        alertDialog.setMessage(errorDescription_EN);
                      }
                      else
                      if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                        alertDialog.setTitle(R.string.password_por);
                        alertDialog.setMessage(errorDescription_POR);
                      }
                      alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                              new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                                  finish();
                                }
                              });
                      alertDialog.show();
                    }
                  });
                } else {
                  runOnUiThread(new Runnable() {
                    public void run() {
                      AlertDialog alertDialog = new AlertDialog.Builder(ForgotPasswordActivity.this).create();
                      if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                        alertDialog.setTitle(R.string.password);
                        alertDialog.setMessage(errorDescription_EN);
                      }
                      else
                      if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                        alertDialog.setTitle(R.string.password_por);
                        alertDialog.setMessage(errorDescription_POR);
                      }
                      alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                              new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                                }
                              });
                      alertDialog.show();
                    }
                  });
                }
              } catch (Exception e) {
                // Any failure in the try ends up here, whether a network error, an unparseable
                // body or a missing key. The stack trace is logged, and
                // MainActivity.showRequestError gets this activity and the English and Portuguese
                // password string resources.
                e.printStackTrace();
                MainActivity.showRequestError(ForgotPasswordActivity.this, R.string.password, R.string.password_por);
              }
              // Quit first, so the loop runs what is already queued and returns, and the thread
              // ends, whether the request succeeded or failed.
              Looper.myLooper().quitSafely();
              Looper.loop();
            }
          }
        };
        t.start();
      }
    });
    // Step two sends the recovery code together with the new password. It uses the same thread,
    // validation-icon, request and dialog pattern as step one, with a longer list of field checks.
    btnForgotSavePassword.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Thread t = new Thread() {
          public void run() {
            // All four fields are read at once. The checks below then run in a fixed order and
            // stop at the first failure: cell number length, then code present, then password
            // present, then retype present, then both passwords equal.
            final String cellNumber = etForgotCellNumber.getText().toString();
            final String recoveryKey = etForgotCode.getText().toString();
            final String newpassword = etForgotPassword1.getText().toString();
            final String newpassword_retype = etForgotPassword2.getText().toString();
            // Each failure branch sets only the icons of the fields checked so far. Icons for
            // later fields keep whatever an earlier click left. Example: a nine-character number,
            // code "123", password "abc" and an empty retype marks the number, code and password
            // correct and the retype wrong.
            if (cellNumber.length() != 9) {
              runOnUiThread(new Runnable() {
                public void run() {
                  ivForgotPasswordCellNumber.setImageResource(R.drawable.wrong);
                }
              });
            } else
            if (recoveryKey.equals("")) {
              runOnUiThread(new Runnable() {
                public void run() {
                  ivForgotPasswordCellNumber.setImageResource(R.drawable.correct);
                  ivForgotPasswordCode.setImageResource(R.drawable.wrong);
                }
              });
            } else
            if (newpassword.equals("")) {
              runOnUiThread(new Runnable() {
                public void run() {
                  ivForgotPasswordCellNumber.setImageResource(R.drawable.correct);
                  ivForgotPasswordCode.setImageResource(R.drawable.correct);
                  ivForgotPasswordPassword1.setImageResource(R.drawable.wrong);
                }
              });
            } else
            if (newpassword_retype.equals("")) {
              runOnUiThread(new Runnable() {
                public void run() {
                  ivForgotPasswordCellNumber.setImageResource(R.drawable.correct);
                  ivForgotPasswordCode.setImageResource(R.drawable.correct);
                  ivForgotPasswordPassword1.setImageResource(R.drawable.correct);
                  ivForgotPasswordPassword2.setImageResource(R.drawable.wrong);
                }
              });
            } else
            if (newpassword.equals(newpassword_retype) == false) {
              runOnUiThread(new Runnable() {
                public void run() {
                  ivForgotPasswordCellNumber.setImageResource(R.drawable.correct);
                  ivForgotPasswordCode.setImageResource(R.drawable.correct);
                  ivForgotPasswordPassword1.setImageResource(R.drawable.wrong);
                  ivForgotPasswordPassword2.setImageResource(R.drawable.wrong);
                }
              });
            } else {
              // Every check passed, so all four icons turn correct before the request is built on
              // this same worker thread.
              runOnUiThread(new Runnable() {
                public void run() {
                  ivForgotPasswordCellNumber.setImageResource(R.drawable.correct);
                  ivForgotPasswordCode.setImageResource(R.drawable.correct);
                  ivForgotPasswordPassword1.setImageResource(R.drawable.correct);
                  ivForgotPasswordPassword2.setImageResource(R.drawable.correct);
                }
              });
              // Prepared for the same reason as in step one. The quit and loop calls at the end of
              // this branch need this thread's Looper to exist.
              Looper.prepare();
              HttpClient httpclient = new DefaultHttpClient();
              HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
              JSONObject json = new JSONObject();
              try {
                // The body carries cellNumber, recoveryKey, newpassword and imei. The retyped
                // password is used only for the local match check and is never sent.
                HttpPost httpPost = new HttpPost(MainActivity.URL_RESETPASSWORD);
                json.put("cellNumber", cellNumber);
                json.put("recoveryKey", recoveryKey);
                json.put("newpassword", newpassword);
                // The same optional device-ID handling as step one: any failure to read it sends
                // "imei" as an empty string, and the reset request still goes out.
                try {
                  TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                  json.put("imei", telephonyManager.getDeviceId().toString());
                }
                catch (SecurityException e) {
                  json.put("imei", "");
                }
                catch (Exception e) {
                  json.put("imei", "");
                }
                StringEntity se = new StringEntity(json.toString());
                se.setContentType(new BasicHeader(org.apache.http.protocol.HTTP.CONTENT_TYPE, "application/json"));
                httpPost.setEntity(se);
                // Blocks until the server answers. As in step one, the status code is ignored and
                // only the parsed body decides the outcome.
                HttpResponse response = httpclient.execute(httpPost);
                String content = EntityUtils.toString(response.getEntity());
                // Same response contract as the recovery call: "success", "errorDescription_EN"
                // and "errorDescription_POR" must all be present, or the error dialog is shown.
                JSONObject data_JSON_resetpassword = new JSONObject(content);
                final boolean success = data_JSON_resetpassword.getBoolean("success");
                final String errorDescription_EN = data_JSON_resetpassword.getString("errorDescription_EN");
                final String errorDescription_POR = data_JSON_resetpassword.getString("errorDescription_POR");
                // On success, OK closes the activity, which ends the reset flow. On failure, OK
                // only closes the dialog and leaves every field filled, so the user can fix the
                // code or password and resubmit.
                if (success) {
                  runOnUiThread(new Runnable() {
                    public void run() {
                      AlertDialog alertDialog = new AlertDialog.Builder(ForgotPasswordActivity.this).create();
                      if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                        alertDialog.setTitle(R.string.password);
                        alertDialog.setMessage(errorDescription_EN);
                      }
                      else
                      if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                        alertDialog.setTitle(R.string.password_por);
                        alertDialog.setMessage(errorDescription_POR);
                      }
                      alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                              new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                                  finish();
                                }
                              });
                      alertDialog.show();
                    }
                  });
                } else {
                  runOnUiThread(new Runnable() {
                    public void run() {
                      AlertDialog alertDialog = new AlertDialog.Builder(ForgotPasswordActivity.this).create();
                      if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                        alertDialog.setTitle(R.string.password);
                        alertDialog.setMessage(errorDescription_EN);
                      }
                      else
                      if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                        alertDialog.setTitle(R.string.password_por);
                        alertDialog.setMessage(errorDescription_POR);
                      }
                      alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                              new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                                }
                              });
                      alertDialog.show();
                    }
                  });
                }

              } catch (Exception e) {
                // Any network, parse or missing-key failure is reported through
                // MainActivity.showRequestError with the same password string resources as the
                // recovery request.
                e.printStackTrace();
                MainActivity.showRequestError(ForgotPasswordActivity.this, R.string.password, R.string.password_por);
              }
              // Shuts down this thread's Looper exactly as at the end of step one, so loop returns
              // and the worker thread ends after either outcome.
              Looper.myLooper().quitSafely();
              Looper.loop();
            }
          }
        };
        t.start();
      }
    });
  }
}
