/*
 * Runs a three-page flow, hosted in one activity container, that confirms a customer and then pays
 * one of their documents. Page 1 posts the typed client and entity numbers, with the account
 * credentials from MainActivity, to the confirmation URL on a worker thread. On success it stores
 * the returned document array in the static docs field and replaces itself with page 2. Page 2
 * lists the documents and records the tapped one's index in DocumentPos, and page 3 reads that
 * document into static fields and posts its payment. When either request answers with mustALR,
 * doALR sends an advice request instead, and all state passes between pages through static fields,
 * so the pages rely on being shown in this order.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.classes.ListAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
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

public class MzAquaActivity extends Activity {

	/**
	 * Set in onCreate to a new Handler bound to the main thread, since onCreate runs there.
	 */
	public static Handler mHandler;
	/**
	 * Formats amounts with at least one integer digit and exactly two decimals, e.g. 600 gives
	 * "600.00" and 12.5 gives "12.50".
	 */
	public static DecimalFormat df = new DecimalFormat("##0.00");

	/**
	 * Set to true just before page 1 shows a validation dialog, and reset to false once page 3's
	 * proceed handler has started its payment thread.
	 */
	public static boolean mCancelAlert = false;

	/**
	 * The most recently created instance of this activity, used as the Context for dialogs and the
	 * telephony service from fragments, worker threads and static methods.
	 */
	public static Context cntAqua;

	/**
	 * The aquaConfirmDocs array from the last successful confirmation; pages 2 and 3 index into it
	 * without checking it is set.
	 */
	public static JSONArray docs;

	/**
	 * Customer and selected-document details, filled by pages 1 to 3 in turn and sent in the
	 * payment request; being static, they keep their values across pages and across runs of the
	 * activity.
	 */
	public static String ClientName = "";
	public static String ClientNumber = "";
	public static String EntityNumber = "";
	public static String DocTypeID = "";
	public static String DocYear = "";
	public static String DocNumber = "";
	public static double DocAmount = 0;
	/**
	 * When true, page 3 shows both amounts and pays InAgreementAmount instead of DocAmount.
	 */
	public static boolean InAgreement = false;
	public static double InAgreementAmount = 0;

	/**
	 * Index into docs of the document picked on page 2; page 3 reads the document at this index.
	 */
	public static int DocumentPos = 0;

	public static String vouchercode = "", alrid = "", display = "", id = "", mustalr = "", print = "",
			sc = "", seq = "", date = "", rcpt = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, which adds the content, or
		// Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_mz_aqua);

		mHandler = new Handler();
		
		// Stored statically so the fragments and the static displayMessage can reach this activity
		// as a Context.
		cntAqua = this;

		// A recreated activity (e.g. after a rotation) gets its page back from the saved state.
		if (savedInstanceState == null) {
			getFragmentManager()
	            .beginTransaction()
	            .add(R.id.aqua_container, new Aqua_Page1())
	            .commit();
		}

	}

	/**
	 * Collects a client and an entity number, checks their length, and confirms the customer with
	 * the server before moving to page 2.
	 */
	public static class Aqua_Page1 extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_aqua_page1, container, false);

			EditText etAquaPage1ClientNumber = (EditText) rootView.findViewById(R.id.etAquaPage1ClientNumber);
			EditText etAquaPage1EntityNumber = (EditText) rootView.findViewById(R.id.etAquaPage1EntityNumber);
			Button cancel = (Button) rootView.findViewById(R.id.btnAquaPage1Cancel);
			Button proceed = (Button) rootView.findViewById(R.id.btnAquaPage1Proceed);

			etAquaPage1ClientNumber.requestFocus();
			// Posts the keyboard request to run on the UI thread 20 ms later, after onCreateView
			// has returned the view, instead of showing it while the view is still being built.
			etAquaPage1ClientNumber.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						keyboard.showSoftInput(etAquaPage1ClientNumber,0);
					}
			},20);

			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});

			// Validation runs on the UI thread; the request itself goes to a new worker thread
			// because Android does not allow network calls on the main thread.
			proceed.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ClientNumber = etAquaPage1ClientNumber.getText().toString();
					EntityNumber = etAquaPage1EntityNumber.getText().toString();

					// Each number needs at least two characters, e.g. "7" is rejected and "70"
					// passes. Only the first failing check shows a dialog, and no request is sent.
					if (ClientNumber.length() < 2) {
						mCancelAlert = true;
						displayMessage ("ERRO", "Numero de cliente invalido, por favor tente de novo");
					} else if (EntityNumber.length() < 2) {
						mCancelAlert = true;
						displayMessage ("ERRO", "Numero de entidade invalido, por favor tente de novo");
					}
					else {
						new Thread() {
							public void run() {
								getActivity().runOnUiThread (new Runnable() {
									public void run() {
									}
								});
								// Prepares a looper for this worker thread. It is quit just before
								// the loop() call at the end, so the loop runs what is already
								// queued, returns, and the thread ends.
								Looper.prepare(); //For Preparing Message Pool for the child Thread
								HttpClient client = new DefaultHttpClient();
								// A new client for each request, with a connection timeout of 10
								// 000 ms.
								HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
								HttpResponse response;
								JSONObject json = new JSONObject();


								try{
									// Increments the shared message counter, which is kept as a
									// decimal string, e.g. "41" becomes "42". A value that does
									// not parse throws here, so the catch below reports a request
									// error and nothing is sent.
									MainActivity.lastClientMsgID = Integer.toString(Integer.parseInt(MainActivity.lastClientMsgID) + 1);

									HttpPost post = new HttpPost(MainActivity.URL_AQUACONFIRMCUSTOMER);

									// Every request carries the account credentials and the fresh
									// message ID; the cell number is also sent as the terminal ID.
									json.put("cellNumber", MainActivity.CELLNUMBER);
									json.put("password", MainActivity.PASSWORD);
									json.put("clientMsgID", MainActivity.lastClientMsgID);
									json.put("clientTerminalID", MainActivity.CELLNUMBER);

									json.put("clientNumber", ClientNumber);
									json.put("entityNumber", EntityNumber);

									// If the device ID cannot be read, because permission is
									// denied or getDeviceId returns null, an empty imei is sent
									// rather than failing the whole request.
									try{
										TelephonyManager mngr = (TelephonyManager) cntAqua.getSystemService(Context.TELEPHONY_SERVICE);
										json.put("imei", mngr.getDeviceId().toString());
									}catch(SecurityException e){
										json.put("imei", "");
									}catch(Exception e){
										json.put("imei", "");
									}

									StringEntity se = new StringEntity(json.toString());  
									se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
									post.setEntity(se);
									String responseString = null;

									// Blocks this worker thread until the server answers; the
									// whole body is then read as a string and parsed as one JSON
									// object.
									response = client.execute(post);
									HttpEntity httpEntity = response.getEntity();

									responseString = EntityUtils.toString(httpEntity);

									JSONObject jsonObject = new JSONObject(responseString);

									boolean success = jsonObject.getBoolean("success");
									// getString and getBoolean throw when a key is absent. The
									// response must therefore carry all five keys even on success,
									// or the outer catch shows the error dialog.
									final String errorDescription_EN = jsonObject.getString("errorDescription_EN");
									final String errorDescription_POR = jsonObject.getString("errorDescription_POR");
									final boolean mustALR = jsonObject.getBoolean("mustALR");
									final String aLRclientMsgID = jsonObject.getString("aLRclientMsgID");
									// Three outcomes: success moves to page 2, mustALR hands the
									// server's message ID to doALR, and anything else shows the
									// server's own error text.
									if (success) {
										// Replaces any array left from an earlier confirmation, so
										// page 2 always lists the latest customer's documents.
										docs = jsonObject.getJSONArray("aquaConfirmDocs");
										
										// go to page 2
										getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.aqua_container, new Aqua_Page2())
                            .commit();
										
									} else if (mustALR) {
										doALR (getActivity(), aLRclientMsgID);
									} else {
										// Dialogs have to be built on the UI thread. Title and
										// message follow MainActivity.LANGUAGE; for a value that
										// is neither language, the dialog shows with neither set.
										// Tapping OK closes the whole activity.
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												AlertDialog alert = new AlertDialog.Builder(cntAqua).create();
	
												if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
													alert.setTitle (R.string.vouchers);
													alert.setMessage(errorDescription_EN);
												} else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
													alert.setTitle (R.string.vouchers_por);
													alert.setMessage(errorDescription_POR);
												}
												alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();                      
														getActivity().finish();
													}
												});
												alert.show();
											}
										});
									}
	
								} catch (Exception e) {
									// Any failure while building, sending or parsing, including a
									// missing key in the response, ends here, and
									// MainActivity.showRequestError reports it with this activity.
									e.printStackTrace();
									MainActivity.showRequestError(getActivity());
								}
								Looper.myLooper().quitSafely();
								Looper.loop(); //Loop in the message queue
							} //end of run
						}.start();
					}				
				}
			}); // end of proceed listener

			return rootView;
		}

	}

	/**
	 * Shows the customer from the first document and one row per readable document; a row's button
	 * opens page 3 for that document.
	 */
	public static class Aqua_Page2 extends Fragment {
		/**
		 * The row the up and down buttons scroll the list to; it starts at 5 and is set back to 5
		 * each time the view is created.
		 */
		private int pos = 5;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_aqua_page2, container, false);

			if (rootView != null) {
				// Hides the keyboard that page 1 left open for its input fields.
				InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			}

			EditText etClientName = (EditText) rootView.findViewById(R.id.etAquaPage2ClientName);
			EditText etClientNumber = (EditText) rootView.findViewById(R.id.etAquaPage2ClientNumber);
			EditText etEntityNumber = (EditText) rootView.findViewById(R.id.etAquaPage2EntityNumber);

			// These fields are for display only.
			etClientName.setEnabled(false);
			etClientNumber.setEnabled(false);
			etEntityNumber.setEnabled(false);

			// The customer comes from the first document only. If it is missing or a field is not
			// a JSON string, the numbers typed on page 1 are shown instead and the name field is
			// not set.
			try {
				JSONObject item = docs.getJSONObject(0);
				ClientName = (String) item.get("clientName");
				ClientNumber = (String) item.get("clientNumber");
				EntityNumber = (String) item.get("entityNumber");

				etClientName.setText(ClientName);
				etClientNumber.setText(ClientNumber);
				etEntityNumber.setText(EntityNumber);

			} catch (Exception e) {
				etClientNumber.setText(ClientNumber);
				etEntityNumber.setText(EntityNumber);
				e.printStackTrace();
			}

			pos = 5;

			ArrayList<String> desc = new ArrayList<String>();
			// The docs index of each row, since a document that cannot be read has no row.
			final ArrayList<Integer> rows = new ArrayList<Integer>();
			for (int i = 0; i < docs.length(); i++) {

				try {
					JSONObject item = docs.getJSONObject(i);
					String DocumentNumber = (String) item.get("documentNumber");
					String DocumentType = (String) item.get("documentType");
					String DocumentYear = (String) item.get("documentYear");
					double Val = 0;
					// org.json yields a Double for a value with a fraction and an Integer for a
					// whole one: 12.5 takes the first cast, 600 fails it and takes the second. Any
					// other type, such as a string, skips the row.
					try{
						Val = (Double) item.get("documentValue");
					}catch(Exception e){
						Val = (Integer) item.get("documentValue");
					}

					// Row text has the form "<year> <type> - <number> : <value>", with the value
					// formatted by df, so a document worth 600 ends in ": 600.00".
					String doc = DocumentYear + " " + DocumentType + " - " + DocumentNumber + " : " + df.format(Val);
					
					desc.add(doc);
					rows.add(i);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			final  ListView lvAquaPage2Docs = (ListView)rootView.findViewById(R.id.lvAquaPage2Docs);

			//get the adapter
			ListAdapter ad = new ListAdapter(getActivity(), desc);
			// The adapter reports a row's position in desc, which is also its position in rows.
			ad.setCustomButtonListner(new ListAdapter.customButtonListener() {

				@Override
				public void onButtonClickListener(int position, String value) {
					// Page 3 reads docs at the index of the tapped row.
					DocumentPos = rows.get(position);

					//go to page 3
					getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.aqua_container, new Aqua_Page3())
                            .commit();
					
				}
			});

			//set the adapter
			lvAquaPage2Docs.setAdapter(ad);

			ImageButton btnUp =(ImageButton) rootView.findViewById(R.id.btnAquaPage2Up);
			btnUp.setBackgroundResource(R.drawable.up_arrow);
			btnUp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// pos never drops below 0: from 5 a press gives 4, and at 0 it stays 0.
					if (pos < 1) {
						pos = 0;
					} else {
						pos--;
					}
					// Click handlers already run on the UI thread, so runOnUiThread runs the
					// scroll at once.
					getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                        	lvAquaPage2Docs.smoothScrollToPosition(pos);
                        }
                    });
				}
			});

			ImageButton btnDown =(ImageButton) rootView.findViewById(R.id.btnAquaPage2Down);
			btnDown.setBackgroundResource(R.drawable.down_arrow);
			btnDown.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// pos stops at docs.length, which counts unreadable documents as well; e.g.
					// with 3 documents, a press from the starting 5 sets it to 3.
					if (pos >= docs.length()) {
						pos = docs.length();
					} else {
						pos++;
					}
					getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                        	lvAquaPage2Docs.smoothScrollToPosition(pos);
                        }
                    });
				}
			});
			
			return rootView;
		}

	}

	/**
	 * Shows the document chosen on page 2 and, on proceed, posts its payment; success opens the
	 * receipt screen.
	 */
	public static class Aqua_Page3 extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_aqua_page3, container, false);

			if (rootView!= null) {
				InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			}

			Button cancel = (Button) rootView.findViewById(R.id.btnAquaPage3Cancel);
			final Button btnAquaPage3Proceed = (Button) rootView.findViewById(R.id.btnAquaPage3Proceed);
			EditText etClientName = (EditText) rootView.findViewById(R.id.etAquaPage3ClientName);
			EditText etClientNumber = (EditText) rootView.findViewById(R.id.etAquaPage3ClientNumber);
			EditText etEntityNumber = (EditText) rootView.findViewById(R.id.etAquaPage3EntityNumber);
			EditText etDocNumber = (EditText) rootView.findViewById(R.id.etAquaPage3DocNumber);
			EditText etValue = (EditText) rootView.findViewById(R.id.etAquaPage3Value);
			EditText etDocTypeID = (EditText) rootView.findViewById(R.id.etAquaPage3DocTypeID);
			EditText etDocYear = (EditText) rootView.findViewById(R.id.etAquaPage3DocYear);

			// These fields are for display only.
			etClientName.setEnabled(false);
			etClientNumber.setEnabled(false);
			etEntityNumber.setEnabled(false);
			etDocNumber.setEnabled(false);
			etValue.setEnabled(false);
			etDocTypeID.setEnabled(false);
			etDocYear.setEnabled(false);


			try {
				// Fields not read here keep whatever values the previous document or page left in
				// them, so a document that cannot be read is not paid (see the catch).
				JSONObject item = docs.getJSONObject(DocumentPos);
				ClientName = (String) item.get("clientName");
				ClientNumber = (String) item.get("clientNumber");
				EntityNumber = (String) item.get("entityNumber");

				DocNumber = (String) item.get("documentNumber");
				// The Boolean cast throws if inAgreement is absent or not a JSON boolean, which
				// disables payment below.
				InAgreement = (Boolean) item.get("inAgreement");
				DocYear = (String) item.get("documentYear");
				DocTypeID = (String) item.get("documentTypeID");

				try{
					// Same Double-or-Integer fallback as on page 2.
					DocAmount = (Double) item.get("documentValue");
				}catch(Exception e){
					DocAmount = (Integer) item.get("documentValue");
				}

				// inAgreementValue is read only for documents in agreement, as a whole number
				// (e.g. 600) or not (600.5), like documentValue. It is the amount sent as
				// purchaseValue instead of the document value.
				if (InAgreement) {
					InAgreementAmount = item.getDouble("inAgreementValue");
				}


			} catch (Exception e) {
				e.printStackTrace();
				// Proceed stays disabled for this view, so the document cannot be paid; the fields
				// below are still filled from the static values.
				btnAquaPage3Proceed.setEnabled(false);
				displayMessage("ERRO", "Error, please try again");
			}

			// Filled whether or not reading succeeded, from whatever the static fields now hold.
			etClientName.setText(ClientName);
			etClientNumber.setText("NUMERO CLIENTE - " + ClientNumber);
			etEntityNumber.setText("NUMERO ENTITADO - " + EntityNumber);
			etDocNumber.setText("DOCUMENTO - " + DocNumber);
			// E.g. a document value of 900 with an agreement value of 600 shows both 900.00 and
			// 600.00; otherwise only the document value is shown.
			if (InAgreement) {
				etValue.setText("FACTURA COM DESDOBRAMENTOS\nVALOR FACTURA - " + df.format(DocAmount) + "\nVALOR A PAGAR - " + df.format(InAgreementAmount));
			} else {
				etValue.setText("VALOR - " + df.format(DocAmount));
			}
			etDocTypeID.setText("DOC ID - " + DocTypeID);
			etDocYear.setText("ANO DOC - " + DocYear);

			// Page 2 is built again from docs, so the list and scroll position start over.
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//go back to page 2
					getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.aqua_container, new Aqua_Page2())
                            .commit();
					
				}
			});

			// The handler disables the button before starting the thread, and runOnUiThread runs
			// that step at once from a click, so repeated taps start one payment from this view.
			btnAquaPage3Proceed.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						getActivity().runOnUiThread(new Runnable() {
							public void run() 
							{
								btnAquaPage3Proceed.setEnabled(false);
							}
						});

						new Thread() {
							public void run() {
								getActivity().runOnUiThread (new Runnable() {
									public void run() {
									}
								});
								Looper.prepare(); //For Preparing Message Pool for the child Thread
								HttpClient client = new DefaultHttpClient();
								HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
								HttpResponse response;
								JSONObject json = new JSONObject();


								try{
									// Each payment gets a new message ID from the shared counter,
									// as on page 1.
									MainActivity.lastClientMsgID = Integer.toString(Integer.parseInt(MainActivity.lastClientMsgID) + 1);

									HttpPost post = new HttpPost(MainActivity.URL_AQUAPAYMENT);

									json.put("cellNumber", MainActivity.CELLNUMBER);
									json.put("password", MainActivity.PASSWORD);
									json.put("clientMsgID", MainActivity.lastClientMsgID);
									json.put("clientTerminalID", MainActivity.CELLNUMBER);

									// Only the name passes through MainActivity.replaceCharacters;
									// the other fields are sent as page 3 read them.
									json.put("clientName", MainActivity.replaceCharacters(ClientName));
									json.put("clientNumber", ClientNumber);
									json.put("entityNumber", EntityNumber);
									json.put("documentNumber", DocNumber);
									json.put("documentTypeID", DocTypeID);
									json.put("documentYear", DocYear);
									if (InAgreement) {
										// purchaseValue is the agreement amount for a document in
										// agreement, otherwise its full value.
										json.put("purchaseValue", InAgreementAmount);
									} else {
										json.put("purchaseValue", DocAmount);
									}

									// rcptLang is MainActivity.ENGLISH for English and the literal
									// "PORTUGUESE" for Portuguese; for any other language the key
									// is left out.
									if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
										json.put("rcptLang", MainActivity.ENGLISH);
									} else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
										json.put("rcptLang", "PORTUGUESE");
									}

									try{
										TelephonyManager mngr = (TelephonyManager) cntAqua.getSystemService(Context.TELEPHONY_SERVICE);
										json.put("imei", mngr.getDeviceId().toString());
									}catch(SecurityException e){
										json.put("imei", "");
									}catch(Exception e){
										json.put("imei", "");
									}

									StringEntity se = new StringEntity(json.toString());  
									se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
									post.setEntity(se);
									String responseString = null;

									response = client.execute(post);
									HttpEntity httpEntity = response.getEntity();

									responseString = EntityUtils.toString(httpEntity);

									final JSONObject jsonObject = new JSONObject(responseString);

									// As on page 1, all five keys must be present or the catch
									// below reports a request error.
									final boolean success = jsonObject.getBoolean("success");
									final String errorDescription_EN = jsonObject.getString("errorDescription_EN");
									final String errorDescription_POR = jsonObject.getString("errorDescription_POR");
									final boolean mustALR = jsonObject.getBoolean("mustALR");
									final String aLRclientMsgID = jsonObject.getString("aLRclientMsgID");
									if (success) {
										// On success rcpt and smsrcpt are also required; the
										// receipt, its MainActivity.displayPrint form and the SMS
										// text go to AirtimeConfirmationActivity, and this
										// activity closes.
										final String rcpt = jsonObject.getString("rcpt");
										final String display = MainActivity.displayPrint(rcpt);
										final String smsrcpt = jsonObject.getString("smsrcpt");

										Intent intent = new Intent(getActivity(), AirtimeConfirmationActivity.class);
										intent.putExtra("rcpt", rcpt);
										intent.putExtra("display", display);
										intent.putExtra("smsrcpt", smsrcpt);
										startActivity(intent);						
										getActivity().finish();
										
									} else if (mustALR) {
										doALR (getActivity(), aLRclientMsgID);
									} else {
										// Same language-dependent error dialog as on page 1; OK
										// closes the activity.
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												AlertDialog alert = new AlertDialog.Builder(cntAqua).create();
	
												if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
													alert.setTitle (R.string.vouchers);
													alert.setMessage(errorDescription_EN);
												} else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
													alert.setTitle (R.string.vouchers_por);
													alert.setMessage(errorDescription_POR);
												}
												alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();                      
														getActivity().finish();
													}
												});
												alert.show();
											}
										});
									}
	
								} catch (Exception e) {
									e.printStackTrace();
									MainActivity.showRequestError(getActivity());
								}
								Looper.myLooper().quitSafely();
								Looper.loop(); //Loop in the message queue
							} //end of run
						}.start();
					}catch(Exception e){
						// Only errors raised while starting the thread reach this catch; failures
						// inside the thread are handled there.
						e.printStackTrace();
					}finally{
						// Runs whether or not the thread started.
						mCancelAlert = false;
					}

				}
			}); // end of view listener

			return rootView;
		}

	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows a dialog with one OK button on cntAqua. It cannot be closed by back or an outside tap,
	 * only by OK. Any exception while building or showing it is swallowed, and then no dialog
	 * appears; callers here run it on the UI thread.
	 */
	public static void displayMessage (String title, String message) {
		try{
			AlertDialog.Builder alert = new AlertDialog.Builder(cntAqua);
			alert.setTitle(title);
			alert.setMessage(message);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alert.setCancelable(false);
			alert.create().show();
		}catch(Exception e){

		}
	}

	/**
	 * Posts an advice request naming the earlier message by adviceReqMID, on its own worker
	 * thread, and shows the result. Pages 1 and 3 call it from their request threads when the
	 * server sets mustALR.
	 */
	public static void doALR(final Activity aquaActivity, final String adviceReqMID) {
		new Thread() {
			public void run() {
				aquaActivity.runOnUiThread (new Runnable() {
					public void run() {
					}
				});
				Looper.prepare(); //For Preparing Message Pool for the child Thread
				HttpClient client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
				HttpResponse response;
				JSONObject json = new JSONObject();


				try{
					// The advice request gets its own new message ID, distinct from adviceReqMID.
					MainActivity.lastClientMsgID = Integer.toString(Integer.parseInt(MainActivity.lastClientMsgID) + 1);

					HttpPost post = new HttpPost(MainActivity.URL_ADVICE);

					json.put("cellNumber", MainActivity.CELLNUMBER);
					json.put("password", MainActivity.PASSWORD);
					json.put("adviceReqMsgID", adviceReqMID);
					json.put("clientMsgID", MainActivity.lastClientMsgID);
					json.put("clientTerminalID", MainActivity.CELLNUMBER);

					// Unlike the payment request, any language other than Portuguese sends
					// MainActivity.ENGLISH, so rcptLang is always present here.
					if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
						json.put("rcptLang", "PORTUGUESE");
					} else {
						json.put("rcptLang", MainActivity.ENGLISH);
					}

					try{
						TelephonyManager mngr = (TelephonyManager) aquaActivity.getSystemService(Context.TELEPHONY_SERVICE);
						json.put("imei", mngr.getDeviceId().toString());
					}catch(SecurityException e){
						json.put("imei", "");
					}catch(Exception e){
						json.put("imei", "");
					}

					StringEntity se = new StringEntity(json.toString());  
					se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
					post.setEntity(se);
					String responseString = null;

					response = client.execute(post);
					HttpEntity httpEntity = response.getEntity();

					responseString = EntityUtils.toString(httpEntity);

					final JSONObject jsonObject = new JSONObject(responseString);

					boolean success = jsonObject.getBoolean("success");
					final String errorDescription_EN = jsonObject.getString("errorDescription_EN");
					final String errorDescription_POR = jsonObject.getString("errorDescription_POR");
					// Only success and the two error texts are required here; mustALR is not read,
					// so doALR does not call itself again.
					if (success) {
						final String rcpt = jsonObject.getString("rcpt");
						final String display = MainActivity.displayPrint(rcpt);
						final String smsrcpt = jsonObject.getString("smsrcpt");

						// Opens the receipt screen with the same extras as a direct payment;
						// unlike page 3, it does not finish the calling activity.
						Intent intent = new Intent(aquaActivity, AirtimeConfirmationActivity.class);
						intent.putExtra("rcpt", rcpt);
						intent.putExtra("smsrcpt", smsrcpt);
						intent.putExtra("display", display);
						aquaActivity.startActivity(intent);
					} else {
						// On failure the server's text is shown in the current language, and OK
						// closes the calling activity.
						aquaActivity.runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog alert = new AlertDialog.Builder(aquaActivity).create();

								if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
									alert.setTitle (R.string.vouchers);
									alert.setMessage(errorDescription_EN);
								} else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
									alert.setTitle (R.string.vouchers_por);
									alert.setMessage(errorDescription_POR);
								}
								alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();                      
										aquaActivity.finish();
									}
								});
								alert.show();
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while building, sending or parsing is reported through
					// MainActivity.showRequestError on the calling activity.
					MainActivity.showRequestError(aquaActivity);
				}
				Looper.myLooper().quitSafely();
				Looper.loop(); //Loop in the message queue
			} //end of run
		}.start();
	}

}
