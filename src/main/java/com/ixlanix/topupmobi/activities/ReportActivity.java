/*
 * Lets the user pick a date range and fetch a sales receipt for it from the sales endpoint, using
 * the credentials held in MainActivity. onCreate presets both date rows to today, and the search
 * button starts a worker thread that reads the spinners, builds zero-padded start and end
 * timestamps and posts them as JSON. A success reply's "rcpt" text is handed to
 * AirtimeConfirmationActivity for display; a failure reply shows the server's message, and any
 * exception shows a generic error dialog.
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;

import java.util.Calendar;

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

public class ReportActivity extends AppCompatActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);

		final TextView tvReportHeading = (TextView) findViewById(R.id.tvReportHeading);
		final TextView tvReportDescription = (TextView) findViewById(R.id.tvReportDescription);
		final TextView tvReportStart = (TextView) findViewById(R.id.tvReportStart);
		final TextView tvReportEnd = (TextView) findViewById(R.id.tvReportEnd);

		final Spinner spnReportStartYear = (Spinner) findViewById(R.id.spnReportStartYear);
		final Spinner spnReportStartMonth = (Spinner) findViewById(R.id.spnReportStartMonth);
		final Spinner spnReportStartDay = (Spinner) findViewById(R.id.spnReportStartDay);
		final Spinner spnReportEndYear = (Spinner) findViewById(R.id.spnReportEndYear);
		final Spinner spnReportEndMonth = (Spinner) findViewById(R.id.spnReportEndMonth);
		final Spinner spnReportEndDay = (Spinner) findViewById(R.id.spnReportEndDay);

		// Today's date presets both ranges, so a search without changes covers the current day
		// only.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Year spinner index 0 is 2025 and each later index is one year earlier, down to 11 for
		// 2014; a year outside that range leaves both year spinners unchanged.
		if (year == 2025) {
			spnReportStartYear.setSelection(0);
			spnReportEndYear.setSelection(0);
		} else if (year == 2024) {
			spnReportStartYear.setSelection(1);
			spnReportEndYear.setSelection(1);
		} else if (year == 2023) {
			spnReportStartYear.setSelection(2);
			spnReportEndYear.setSelection(2);
		} else if (year == 2022) {
			spnReportStartYear.setSelection(3);
			spnReportEndYear.setSelection(3);
		} else if (year == 2021) {
			spnReportStartYear.setSelection(4);
			spnReportEndYear.setSelection(4);
		} else if (year == 2020) {
			spnReportStartYear.setSelection(5);
			spnReportEndYear.setSelection(5);
		} else if (year == 2019) {
			spnReportStartYear.setSelection(6);
			spnReportEndYear.setSelection(6);
		} else if (year == 2018) {
			spnReportStartYear.setSelection(7);
			spnReportEndYear.setSelection(7);
		} else if (year == 2017) {
			spnReportStartYear.setSelection(8);
			spnReportEndYear.setSelection(8);
		} else if (year == 2016) {
			spnReportStartYear.setSelection(9);
			spnReportEndYear.setSelection(9);
		} else if (year == 2015) {
			spnReportStartYear.setSelection(10);
			spnReportEndYear.setSelection(10);
		} else if (year == 2014) {
			spnReportStartYear.setSelection(11);
			spnReportEndYear.setSelection(11);
		}

		// Calendar.MONTH is zero-based and the day is one-based, so both map straight to spinner
		// indices: on 9 March, month is 2 and the day index is 8.
		spnReportStartMonth.setSelection(month);
		spnReportStartDay.setSelection(day - 1);
		spnReportEndMonth.setSelection(month);
		spnReportEndDay.setSelection(day - 1);

		Button btnReportSearch = (Button) findViewById(R.id.btnReportSearch);
		btnReportSearch.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A new thread runs per tap; this outer try only guards creating and starting
					// it, not the request.
					Thread salesThread = new Thread() {

						@Override
						public void run() {
							// Selected items are cast to String, so the spinners must hold string
							// entries.
							String startYear = (String) spnReportStartYear.getSelectedItem();
							String startMonth = (String) spnReportStartMonth.getSelectedItem();
							String startDay = (String) spnReportStartDay.getSelectedItem();
							String endYear = (String) spnReportEndYear.getSelectedItem();
							String endMonth = (String) spnReportEndMonth.getSelectedItem();
							String endDay = (String) spnReportEndDay.getSelectedItem();

							// Single-digit values get a leading zero so dates take the form
							// yyyy-MM-dd; year 2024, month "3" and day "9" give "2024-03-09
							// 00:00:00".
							if (startMonth.length() == 1)
								startMonth = "0" + startMonth;
							if (endMonth.length() == 1)
								endMonth = "0" + endMonth;
							if (startDay.length() == 1)
								startDay = "0" + startDay;
							if (endDay.length() == 1)
								endDay = "0" + endDay;

							Looper.prepare();
							HttpClient httpClient = new DefaultHttpClient();
							HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

							try {
								HttpPost httppost = new HttpPost(MainActivity.URL_SALES);
								JSONObject jsonRequest = new JSONObject();
								// Credentials come from MainActivity's static fields rather than
								// this screen, so they must have been set before a search.
								jsonRequest.put("cellNumber", MainActivity.CELLNUMBER);
								jsonRequest.put("password", MainActivity.PASSWORD);
								// English sends the ENGLISH constant's value, while Portuguese
								// sends the literal "PORTUGUESE".
								if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
									jsonRequest.put("rcptLang", MainActivity.ENGLISH);
								} else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
									jsonRequest.put("rcptLang", "PORTUGUESE");
								}
								// The start is midnight and the end is 23:59:59, so both chosen
								// days are included in full.
								jsonRequest.put("startdate", startYear + "-" + startMonth + "-" + startDay
										+ " 00:00:00");
								jsonRequest.put("enddate", endYear + "-" + endMonth + "-" + endDay + " 23:59:59");

								// Any failure reading the device ID, whether a refused permission
								// or another exception such as a null result, sends an empty
								// "imei" and the search goes on.
								try {
									TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
									jsonRequest.put("imei", mngr.getDeviceId().toString());
								} catch (SecurityException e) {
									jsonRequest.put("imei", "");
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
								String responseEntity = EntityUtils.toString(response.getEntity());
								// A response that is not JSON, or lacks "success" or either error
								// description, throws into the catch below, which shows an error.
								final JSONObject jsonResponseVerifier = new JSONObject(responseEntity);
								final boolean success = jsonResponseVerifier.getBoolean("success");
								final String errorDescription_EN = jsonResponseVerifier.getString("errorDescription_EN");
								final String errorDescription_POR = jsonResponseVerifier
										.getString("errorDescription_POR");

								// A success reply must also carry "rcpt"; if it is missing,
								// getString throws and the generic error dialog appears instead.
								if (success) {
									String rcpt = jsonResponseVerifier.getString("rcpt");
									// The receipt goes to AirtimeConfirmationActivity both raw and
									// as formatted by MainActivity.displayPrint, with an empty SMS
									// receipt and icons set to NONE.
									Intent intent = new Intent(ReportActivity.this, AirtimeConfirmationActivity.class);
									intent.putExtra("rcpt", rcpt);
									intent.putExtra("smsrcpt", "");
									intent.putExtra("display", MainActivity.displayPrint(rcpt));
									intent.putExtra("icons", "NONE");
									startActivity(intent);
								} else {
									// Failure replies show the server's description under the
									// vouchers title, in the selected language, and leave this
									// screen open.
									ReportActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog alertDialog = new AlertDialog.Builder(ReportActivity.this)
													.create();
											if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
												alertDialog.setTitle(R.string.vouchers);
												alertDialog.setMessage(errorDescription_EN);
											} else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
												alertDialog.setTitle(R.string.vouchers_por);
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
								// Errors from the request or from parsing the reply show a fixed
								// English message; only the title follows the language.
								ReportActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog alertDialog = new AlertDialog.Builder(ReportActivity.this).create();
										if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
											alertDialog.setTitle(R.string.vouchers);
										} else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
											alertDialog.setTitle(R.string.vouchers_por);
										}
										alertDialog.setMessage("Error, please try again");
										alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
										alertDialog.show();
									}
								});
								e.printStackTrace();
							}
							// Quit first, so the loop runs what is already queued and returns, and the
							// thread ends.
							Looper.myLooper().quitSafely();
							// Runs the runnables already queued on this thread's looper, then
							// returns, since quitSafely was called just before.
							Looper.loop();
						}
					};
					salesThread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Only Portuguese replaces the heading, description, range labels and button text;
		// otherwise the layout's own texts stay.
		if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
			tvReportHeading.setText("Relatorio de Vendas");
			tvReportDescription.setText("Selecione a data de inicio e fim");
			tvReportStart.setText("Inicio");
			tvReportEnd.setText("Fim");
			btnReportSearch.setText("PROCURAR");
		}
	}

}
