/*
 * The screen first reads a stored user name into the cell number field. On Login it runs the
 * request on a new worker thread, which checks both fields and sends cell number, password and
 * device IMEI. When the reply's success flag is true, the thread copies balance, message-ID state
 * and server version into MainActivity's static fields and replaces this screen with MainActivity.
 * Server errors arrive as an English and a Portuguese text and are shown through showMessage,
 * which switches back to the UI thread. The other three buttons open the register, activation and
 * forgot-password screens.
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
import com.ixlanix.topupmobi.dao.TopUpMobiDAO;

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
 * Login screen, the launcher: posts the cell number and password as JSON to MainActivity.URL_LOGIN
 * and, on success, fills MainActivity's session fields from the reply and opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		final EditText etLoginCellNumber = (EditText) findViewById(R.id.etLoginCellNumber);
		final EditText etLoginPassword = (EditText) findViewById(R.id.etLoginPassword);
		Button btnLoginLogin = (Button) findViewById(R.id.btnLoginLogin);
		Button btnLoginRegister = (Button) findViewById(R.id.btnLoginRegister);
		Button btnLoginActivate = (Button) findViewById(R.id.btnLoginActivate);
		Button btnLoginForgotPassword = (Button) findViewById(R.id.btnLoginForgotPassword);

		// The number saved by RegisterActivity, if any.
		try {
			// The DAO is opened and closed just for this one read. Any exception is swallowed, so
			// the field is simply left empty.
			TopUpMobiDAO topUpMobiDAO = new TopUpMobiDAO(LoginActivity.this);
			String username = topUpMobiDAO.getResourceValue("LOGIN.USERNAME");
			topUpMobiDAO.close();
			if (username != null) {
				etLoginCellNumber.setText(username);
			}
		} catch (Exception e) {

		}

		btnLoginLogin.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Thread loginThread = new Thread() {

					@Override
					public void run() {
						final String cellNumber = etLoginCellNumber.getText().toString();
						final String password = etLoginPassword.getText().toString();

						// Empty fields are caught before any network work starts. showMessage
						// posts its dialog to the UI thread, so calling it from this worker thread
						// is allowed.
						if (cellNumber.equals("") || password.equals("")) {
							showMessage("Please enter your cell number and password",
									"Por favor introduza o seu número de telemóvel e a sua senha");
						} else {
							// Looper.prepare gives this worker thread a message queue. Looper.loop
							// at the end then keeps the thread inside that loop after the request
							// has finished.
							Looper.prepare();
							HttpClient httpClient = new DefaultHttpClient();
							// The timeout is in milliseconds, so a connection not made within 10
							// seconds throws. The catch below only prints the stack trace and
							// shows no dialog.
							HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

							try {
								HttpPost httppost = new HttpPost(MainActivity.URL_LOGIN);
								JSONObject jsonRequest = new JSONObject();
								jsonRequest.put("cellNumber", cellNumber);
								jsonRequest.put("password", password);
								try {
									TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
									// getDeviceId can throw SecurityException, or return null and
									// make toString throw. Either way the catch sends an empty
									// imei instead of failing the login.
									jsonRequest.put("imei", mngr.getDeviceId().toString());
								} catch (Exception e) {
									jsonRequest.put("imei", "");
								}

								StringEntity se = new StringEntity(jsonRequest.toString());
								se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
								httppost.setEntity(se);

								HttpResponse response = httpClient.execute(httppost);
								String responseEntity = EntityUtils.toString(response.getEntity());
								// getBoolean and getString throw when a key is absent. A reply
								// missing either error description therefore ends in the outer
								// catch even when success is true.
								final JSONObject jsonResponseVerifier = new JSONObject(responseEntity);
								final boolean success = jsonResponseVerifier.getBoolean("success");
								final String errorDescription_EN = jsonResponseVerifier.getString("errorDescription_EN");
								final String errorDescription_POR = jsonResponseVerifier.getString("errorDescription_POR");

								if (success) {
									// These static fields are the session that later screens read.
									// They are written only after the server confirms, so a failed
									// login leaves any earlier values in place.
									MainActivity.CELLNUMBER = cellNumber;
									MainActivity.PASSWORD = password;
									MainActivity.balance = jsonResponseVerifier.getDouble("balance");
									MainActivity.lastClientMsgID = jsonResponseVerifier.getString("lastClientMsgID");
									MainActivity.lastClientMsgIDComplete = jsonResponseVerifier.getBoolean("lastClientMsgIDComplete");
									MainActivity.lastClientIncompleteMsgID = jsonResponseVerifier.getString("lastClientIncompleteMsgID");
									MainActivity.versionServer = jsonResponseVerifier.getString("versionServer");

									// Finishing here removes the login screen, so back from
									// MainActivity does not return to it.
									startActivity(new Intent(LoginActivity.this, MainActivity.class));
									LoginActivity.this.finish();
								} else {
									showMessage(errorDescription_EN, errorDescription_POR);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							Looper.loop();
						}
					}
				};
				loginThread.start();
			}
		});

		btnLoginRegister.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			}
		});

		btnLoginActivate.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ActivationActivity.class));
			}
		});

		btnLoginForgotPassword.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
			}
		});

		// Hints and button text follow MainActivity.LANGUAGE as it is when the screen is created.
		if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
			// If LANGUAGE matches neither constant, neither branch runs and the layout's own hints
			// and labels stay.
			etLoginCellNumber.setHint(R.string.register_cellnumber);
			etLoginPassword.setHint(R.string.register_password);
			btnLoginLogin.setText("LOGIN");
			btnLoginRegister.setText(R.string.register);
			btnLoginActivate.setText(R.string.activate);
			btnLoginForgotPassword.setText("FORGOT PASSWORD");
		} else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
			etLoginCellNumber.setHint(R.string.register_cellnumber_por);
			etLoginPassword.setHint(R.string.register_password_por);
			btnLoginLogin.setText("ENTRAR");
			btnLoginRegister.setText(R.string.register_por);
			btnLoginActivate.setText(R.string.activate_por);
			btnLoginForgotPassword.setText("ESQUECEU A SENHA");
		}
	}

	/**
	 * Shows the English or Portuguese text in an OK dialog, posted to the UI thread.
	 */
	private void showMessage(final String messageEN, final String messagePOR) {
		// runOnUiThread runs the block at once when already on the UI thread and otherwise posts
		// it. The dialog must be built on that thread.
		LoginActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
				// If LANGUAGE is neither value, the dialog still appears, but with no title or
				// message, only the OK button.
				if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
					alertDialog.setTitle("LOGIN");
					alertDialog.setMessage(messageEN);
				} else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
					alertDialog.setTitle("ENTRAR");
					alertDialog.setMessage(messagePOR);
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
