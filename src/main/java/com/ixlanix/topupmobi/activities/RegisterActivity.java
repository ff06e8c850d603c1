/*
 * Collects a new account's details, checks them on a worker thread, and posts them as JSON to the
 * registration endpoint. The click handler reads the fields and walks a fixed chain of checks,
 * marking each checked field's icon through runOnUiThread. Only when every check passes does it
 * build and send the request. A success reply stores the cell number through TopUpMobiDAO and
 * shows a dialog that finishes the screen, while a failure reply shows the server's message in the
 * current language. Hints and button text are set once from MainActivity.LANGUAGE.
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

public class RegisterActivity extends AppCompatActivity {

	/**
	 * Wires every view once; the fields and icons are captured as finals so the click handler, its
	 * worker thread and the UI runnables can all reach them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		final EditText etRegisterName = (EditText) findViewById(R.id.etRegisterName);
		final EditText etRegisterAddress = (EditText) findViewById(R.id.etRegisterAddress);
		final EditText etRegisterCellNumber = (EditText) findViewById(R.id.etRegisterCellNumber);
		final EditText etRegisterEmail = (EditText) findViewById(R.id.etRegisterEmail);
		final EditText etRegisterPassword1 = (EditText) findViewById(R.id.etRegisterPassword1);
		final EditText etRegisterPassword2 = (EditText) findViewById(R.id.etRegisterPassword2);
		final EditText etRegisterReferrer = (EditText) findViewById(R.id.etRegisterReferrer);

		final ImageView ivRegisterName = (ImageView) findViewById(R.id.ivRegisterName);
		final ImageView ivRegisterAddress = (ImageView) findViewById(R.id.ivRegisterAddress);
		final ImageView ivRegisterCellNumber = (ImageView) findViewById(R.id.ivRegisterCellNumber);
		final ImageView ivRegisterEmail = (ImageView) findViewById(R.id.ivRegisterEmail);
		final ImageView ivRegisterPassword1 = (ImageView) findViewById(R.id.ivRegisterPassword1);
		final ImageView ivRegisterPassword2 = (ImageView) findViewById(R.id.ivRegisterPassword2);
		final ImageView ivRegisterReferrer = (ImageView) findViewById(R.id.ivRegisterReferrer);

		Button btnRegisterRegister = (Button) findViewById(R.id.btnRegisterRegister);
		btnRegisterRegister.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click starts a new thread, so the network call runs off the main thread;
				// repeated taps start separate requests.
				Thread registerThread = new Thread() {

					@Override
					public void run() {
						// Field values are captured as finals here, so the UI runnables and the
						// request below share the same snapshot of the form.
						final String name = etRegisterName.getText().toString();
						final String address = etRegisterAddress.getText().toString();
						final String cellNumber = etRegisterCellNumber.getText().toString();
						final String email = etRegisterEmail.getText().toString();
						final String password1 = etRegisterPassword1.getText().toString();
						final String password2 = etRegisterPassword2.getText().toString();
						final String referrer = etRegisterReferrer.getText().toString();

						// Checks run in a fixed order and stop at the first failure: every field
						// checked before it is marked correct, the failing one wrong, and no
						// request is sent. For example, a non-empty name with the 5-character cell
						// number "12345" marks the name correct and the cell number wrong.
						// Address, email and referrer are never checked and get an icon only when
						// all checks pass.
						if (name.equals("")) {
							RegisterActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ivRegisterName.setImageResource(R.drawable.wrong);
								}
							});
						} else if (cellNumber.length() != 9) {
							// Only the length is tested: the cell number must be exactly 9
							// characters.
							RegisterActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ivRegisterName.setImageResource(R.drawable.correct);
									ivRegisterCellNumber.setImageResource(R.drawable.wrong);
								}
							});
						} else if (password1.equals("")) {
							RegisterActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ivRegisterName.setImageResource(R.drawable.correct);
									ivRegisterCellNumber.setImageResource(R.drawable.correct);
									ivRegisterPassword1.setImageResource(R.drawable.wrong);
								}
							});
						} else if (password2.equals("")) {
							RegisterActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ivRegisterName.setImageResource(R.drawable.correct);
									ivRegisterCellNumber.setImageResource(R.drawable.correct);
									ivRegisterPassword1.setImageResource(R.drawable.correct);
									ivRegisterPassword2.setImageResource(R.drawable.wrong);
								}
							});
						} else if (!password1.equals(password2)) {
							// Both password fields are filled but differ, so both icons show
							// wrong.
							RegisterActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ivRegisterName.setImageResource(R.drawable.correct);
									ivRegisterCellNumber.setImageResource(R.drawable.correct);
									ivRegisterPassword1.setImageResource(R.drawable.wrong);
									ivRegisterPassword2.setImageResource(R.drawable.wrong);
								}
							});
						} else {
							// All checks passed: every icon, including those of the unchecked
							// fields, is set to correct before the request is built.
							RegisterActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ivRegisterName.setImageResource(R.drawable.correct);
									ivRegisterAddress.setImageResource(R.drawable.correct);
									ivRegisterCellNumber.setImageResource(R.drawable.correct);
									ivRegisterEmail.setImageResource(R.drawable.correct);
									ivRegisterPassword1.setImageResource(R.drawable.correct);
									ivRegisterPassword2.setImageResource(R.drawable.correct);
									ivRegisterReferrer.setImageResource(R.drawable.correct);
								}
							});

							// Prepares a Looper for this worker thread; it pairs with Looper.loop
							// at the end of this branch, which runs what is queued and returns.
							Looper.prepare();
							HttpClient httpClient = new DefaultHttpClient();
							// Connection timeout in milliseconds, so connecting to the server may
							// take up to 10 seconds before the outer catch runs.
							HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

							try {
								HttpPost httppost = new HttpPost(MainActivity.URL_REGISTER);
								JSONObject jsonRequest = new JSONObject();
								jsonRequest.put("name", name);
								jsonRequest.put("address", address);
								jsonRequest.put("cellNumber", cellNumber);
								// company, registrationNumber and vatNumber are always sent as
								// empty strings, since this form has no fields for them.
								jsonRequest.put("company", "");
								jsonRequest.put("email", email);
								jsonRequest.put("registrationNumber", "");
								jsonRequest.put("vatNumber", "");
								jsonRequest.put("address", address);
								jsonRequest.put("password", password1);
								jsonRequest.put("referer", referrer);
								try {
									// Any failure reading the device ID, such as a refused
									// permission or a null result, falls to the catch and sends an
									// empty "imei" instead of stopping the registration.
									TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
									jsonRequest.put("imei", mngr.getDeviceId().toString());
								} catch (Exception e) {
									jsonRequest.put("imei", "");
								}

								// The whole JSON object becomes the request body, sent with an
								// application/json content type.
								StringEntity se = new StringEntity(jsonRequest.toString());
								se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
								httppost.setEntity(se);

								// Execute HTTP Post Request
								HttpResponse response = httpClient.execute(httppost);
								// The response must be JSON with "success", "errorDescription_EN"
								// and "errorDescription_POR". A missing key throws into the outer
								// catch, which shows the error dialog.
								String responseEntity = EntityUtils.toString(response.getEntity());
								final JSONObject jsonResponseVerifier = new JSONObject(responseEntity);
								final boolean success = jsonResponseVerifier.getBoolean("success");
								final String errorDescription_EN = jsonResponseVerifier.getString("errorDescription_EN");
								final String errorDescription_POR = jsonResponseVerifier.getString("errorDescription_POR");

								// success chooses between the two dialogs; both are built inside
								// runOnUiThread because this code runs on the worker thread.
								if(success){
									try{
										// Saves the cell number under LOGIN.USERNAME; any storage
										// error is swallowed so the confirmation dialog still
										// appears.
										TopUpMobiDAO topUpMobiDAO = new TopUpMobiDAO(RegisterActivity.this);
										topUpMobiDAO.setResourceValue("LOGIN.USERNAME", cellNumber);
										topUpMobiDAO.close();
									}catch(Exception e){

									}

									RegisterActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this)
													.create();
											// Dialog text follows MainActivity.LANGUAGE as read
											// when the runnable runs; English and Portuguese each
											// get their own title and message.
											if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
												alertDialog.setTitle(R.string.register);
												alertDialog.setMessage("Thank you for Registering, please activate your account with your Pin sent to your mobile number!\n");
											} else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
												alertDialog.setTitle(R.string.register_por);
												alertDialog.setMessage("Obrigado por registrar-se, por favor active a sua conta com o PIN enviado ao seu telemovel!\n");
											}

											// OK dismisses the dialog and finishes this activity,
											// so a successful registration leaves the form.
											alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															RegisterActivity.this.finish();
														}
													});
											alertDialog.show();
										}
									});
								}else{
									// On a failure reply the server's own description is shown in
									// the chosen language, and the form stays open with its
									// entries for another try.
									RegisterActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this)
													.create();
											if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
												alertDialog.setTitle(R.string.register);
												alertDialog.setMessage(errorDescription_EN);
											} else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
												alertDialog.setTitle(R.string.register_por);
												alertDialog.setMessage(errorDescription_POR);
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
							} catch (Exception e) {
								e.printStackTrace();
								// Any network, encoding or JSON error lands here; the trace is
								// logged and MainActivity.showRequestError gets the register
								// titles for both languages.
								MainActivity.showRequestError(RegisterActivity.this, R.string.register, R.string.register_por);
							}
							Looper.myLooper().quitSafely();
							Looper.loop();
						}
					}
				};
				// The click handler returns at once; all results reach the screen later through
				// runOnUiThread.
				registerThread.start();
			}
		});

		// Hints and the button label are chosen only here in onCreate, so a later change to
		// LANGUAGE does not relabel a screen that is already open.
		if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
			etRegisterName.setHint(R.string.register_name);
			etRegisterAddress.setHint(R.string.register_address);
			etRegisterCellNumber.setHint(R.string.register_cellnumber);
			etRegisterEmail.setHint(R.string.register_email);
			etRegisterPassword1.setHint(R.string.register_password);
			etRegisterPassword2.setHint(R.string.register_password_retype);
			etRegisterReferrer.setHint(R.string.register_referrer);
			btnRegisterRegister.setText(R.string.register);
		} else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
			etRegisterName.setHint(R.string.register_name_por);
			etRegisterAddress.setHint(R.string.register_address_por);
			etRegisterCellNumber.setHint(R.string.register_cellnumber_por);
			etRegisterEmail.setHint(R.string.register_email_por);
			etRegisterPassword1.setHint(R.string.register_password_por);
			etRegisterPassword2.setHint(R.string.register_password_retype_por);
			etRegisterReferrer.setHint(R.string.register_referrer_por);
			btnRegisterRegister.setText(R.string.register_por);
		}
	}
}
