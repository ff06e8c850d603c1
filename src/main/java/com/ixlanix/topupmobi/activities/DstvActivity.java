/*
 * Runs a three-screen payment flow inside one activity, with each screen a fragment placed in
 * container_dstv. The first screen looks up a smartcard number. The second fetches the amount due
 * and pays the "DSTV", "BOXOFFICE" or "GOTV" payment type. The third lists products for the chosen
 * type and pays one for 1 or 12 months. Screens pass data through the public static fields:
 * customer details stored by the lookup are read by later screens, and paymentType chosen on the
 * second screen is sent by the third. Every request runs on a new thread that posts JSON with
 * credentials and a freshly incremented MainActivity.lastClientMsgID. A reply with success false
 * and mustALR true hands its aLRclientMsgID to doALR; a successful payment opens
 * AirtimeConfirmationActivity with the receipt.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.classes.ListAdapter;
import com.ixlanix.topupmobi.classes.MultichoiceProduct;
import com.ixlanix.topupmobi.utilities.PrintUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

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

/**
 * 
 * Activity class to process DSTV payments
 *  - This manages the basic DSTV process, and all the required screens 
 */
public class DstvActivity extends Activity {

	/**
	 * Set to the activity in onCreate and used as the context of the confirm dialogs and
	 * displayMessage; being static, it keeps the last created instance.
	 */
	public static Context cntDstv; 						// define DSTV context 
	/**
	 * Overwritten from the "price" key of every payment reply, before success is checked, so a
	 * refused payment also replaces it.
	 */
	public static double price = 0; 						// define DSTV price (from API)
	/**
	 * Like price, refreshed from every payment reply whatever its success flag.
	 */
	public static String transactionNo = ""; 			// define DSTV transactionNo (from API)
	public static String receiptNo = ""; 				// define DSTV receiptNo (from API)
	/**
	 * Receipt text from the last payment reply; it is passed as the "rcpt" extra and fed to
	 * MainActivity.displayPrint for the "display" extra.
	 */
	public static String rcpt = ""; 						// define DSTV rcpt (from API)
	/**
	 * Passed unchanged to the confirmation screen as the "smsrcpt" extra.
	 */
	public static String smsrcpt = ""; 					// define DSTV smsrcpt (from API)
	public static String display = ""; 
	public static String print = ""; 
																					
	/**
	 * Copied from the page 1 field when the button is tapped; every later request thread is
	 * started only when this is not the empty string, so a blank value shows the smart card
	 * message instead of calling the server.
	 */
	public static String smartcardnumber = ""; 			// define DSTV smartcardnumber (entered by the user)
	public static String initials = ""; 					// define DSTV initials (from API)
	public static String surname = ""; 					// define DSTV surname (from API)
	/**
	 * Filled from the lookup reply's "cellNumber" and shown on pages 2 and 3 below the name.
	 */
	public static String cellnumber = ""; 				// define DSTV cellnumber (from API)
	/**
	 * Read from the lookup reply's "customerNumber" key and sent as "customerNumber" in the
	 * account-due, product and payment requests, so those requests all depend on a lookup having
	 * run first.
	 */
	public static String cn = ""; 						// define DSTV cn (customer number) (from API)
	public static String id = ""; 
	
	public static String seq = ""; 		
	
	public static String sc = ""; 		
	public static String vc = ""; 			
	public static String pb = ""; 			
	public static String ps = ""; 			

	public static String total = ""; 
	public static String total12 = ""; 
	public static String date = ""; 
	
	public static String dueamount = ""; 
	public static String duedate = ""; 
	/**
	 * The has* fields hold the lookup reply's text, not booleans: page 2 compares them with "true"
	 * to decide which pay rows to enable and which buttons a cancelled confirm dialog restores.
	 */
	public static String hasnormal = ""; 
	/**
	 * Status text shown next to the matching row on page 2 once the account-due reply succeeds.
	 */
	public static String statusnormal = ""; 
	public static String periodnormal = ""; 
	public static String balancenormal = ""; 
	public static String hasboxoffice = ""; 
	public static String statusboxoffice = ""; 
	public static String periodboxoffice = ""; 
	public static String balanceboxoffice = ""; 
	public static String hasgotv = ""; 
	public static String statusgotv = ""; 
	public static String periodgotv = ""; 
	public static String balancegotv = ""; 
	
	public static JSONArray products;
	
	/**
	 * Formats the due date as year-month-day, using the device's default time zone, after page 2
	 * has pulled the millisecond count out of the dueDate text.
	 */
	public static DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	public static Handler mHandler;
	/**
	 * Gives the amount due two decimals, e.g. 150 → "150.00"; on a device whose locale uses a
	 * comma as decimal separator it yields "150,00", which page 2 then turns back into "150.00".
	 */
	public static DecimalFormat df = new DecimalFormat("##0.00");
	
	public static boolean proceed = false;
	/**
	 * Set by the three upgrade buttons on page 2 before page 3 opens; page 3 sends it both when
	 * asking for products and when paying, so both requests carry the same type.
	 */
	public static String paymentType = "";
	
	/**
	 * clientMsgID, alrid and mustalr are rewritten from every reply, including refused ones; when
	 * mustalr is true after a refusal, alrid is what doALR sends as adviceReqMsgID.
	 */
	public static String clientMsgID = "";
	public static String alrid = "";
	public static boolean mustalr = false;
	
	/**
	 * Rebuilt on page 3 from the products reply in the same order as the rows shown; an entry
	 * missing code, desc or price is skipped for both lists, so a row position still indexes the
	 * matching product here.
	 */
	public static ArrayList<MultichoiceProduct> lstMultichoiceProduct;
	/**
	 * Row position reported by the list's button callback, used to look up the product's code,
	 * description and price.
	 */
	public static int productPos = 0;
	
	/**
	 * Months to pay for on page 3: the dialog sets 1 or 12, and the payment sends productPrice ×
	 * period as amt, e.g. 100.0 × 12 = 1200.0; being static, it keeps the last choice between
	 * dialogs.
	 */
	public static int period = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before the transaction below, because container_dstv, which
		// receives page 1, is part of it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dstv);
		
		// Both statics are assigned before page 1 is added, so its dialogs already have a context.
		mHandler = new Handler();
		cntDstv = this;
		
		// load DSTV PAGE 1
		DstvPage1Fragment dstv = new DstvPage1Fragment();
		// Each page is pushed with addToBackStack, but onBackPressed below finishes the activity
		// rather than popping these entries.
		getFragmentManager().beginTransaction().replace(R.id.container_dstv,
				dstv).addToBackStack(null).commit();
		
	}// onCreate

	/**
	 * Shows a cancellable dialog with one OK button on cntDstv; any exception while building or
	 * showing it is swallowed, so callers get no result and no error. Callers on the UI thread
	 * leave the main looper untouched, while doALR's worker relies on the dismiss listener to end
	 * its loop.
	 */
	static public void displayMessage(String strTitle, String strMsg) {

		try {
			// Shown from a worker thread (doALR), the dialog runs on that thread's looper, which
			// is quit when the dialog closes, so the thread ends.
			final Looper looper = Looper.myLooper();
			AlertDialog.Builder builder = new AlertDialog.Builder(cntDstv);
			builder.setTitle(strTitle);
			builder.setMessage(strMsg).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.setCancelable(true);
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// The main looper cannot be quit, so the identity check limits quitting to a
					// worker's own looper, which was captured when the dialog was built.
					if (looper != Looper.getMainLooper()) looper.quit();
				}
			});
			builder.create().show();
		} catch (Exception e) {
		}
	}// displayMessage

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}// onDestroy

	/**
	 * Finishes the whole activity, so pressing back on page 2 or 3 leaves the flow instead of
	 * returning to the previous page.
	 */
	public void onBackPressed() {
		
		this.finish();
		
	}//onBackPressed
	

	/**
	 * First screen: the user enters a smartcard number, and a tap on the button sends it to the
	 * confirm-customer endpoint. On success the reply's customer fields are stored in the statics
	 * and page 2 replaces this page.
	 */
	public static class DstvPage1Fragment extends Fragment {
		
		/**
		 * Plain factory with no arguments; the fragment takes all its input from the activity
		 * statics, not from a Bundle.
		 */
		public static DstvPage1Fragment newInstance() {

			DstvPage1Fragment fragment = new DstvPage1Fragment();

			return fragment;

		}
		
		public DstvPage1Fragment() {
			
		}// DstvPage1Fragment
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflated with attachToRoot false, as the fragment manager adds the returned view to
			// the container itself.
			View view = inflater.inflate(R.layout.fragment_dstv_page1,
					container, false);
			
			final Button btnDstvPage1GetInformation = (Button) view
					.findViewById(R.id.btnDstvPage1GetInformation);
			
			final EditText etDstvPage1SmartcardNumber = (EditText) view
					.findViewById(R.id.etDstvPage1SmartcardNumber);
			
			// Texts are set only for the two known languages; any other value of
			// MainActivity.LANGUAGE leaves whatever the layout defines.
			if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
				btnDstvPage1GetInformation.setText("GET INFORMATION");
				etDstvPage1SmartcardNumber.setHint("SMARTCARD NUMBER");
			} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
				btnDstvPage1GetInformation.setText("OBTER INFORMAÇÃO");
				etDstvPage1SmartcardNumber.setHint("NUMERO DO SMARTCARD");
			}
			
			btnDstvPage1GetInformation.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					
					try { 
						
						// Disabling the button keeps a second tap from starting a parallel lookup;
						// it is turned back on below only when the number is blank.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								btnDstvPage1GetInformation.setEnabled(false);
							}
						});
					
						// Read on the UI thread before the worker starts, so the thread and the
						// later pages see the text entered at tap time.
						smartcardnumber = etDstvPage1SmartcardNumber.getText().toString();
						
						// The worker is built first and started only after the blank-number check
						// below.
						final Thread t = new Thread() {

							@Override
							public void run() {
								// Gives this worker a message queue; the quitSafely and loop pair
								// at the end of run drains it and lets the thread end.
								Looper.prepare(); // For Preparing Message Pool
								// for the child Thread
								HttpClient client = new DefaultHttpClient();
								// Only establishing the connection is bounded to 10000 ms; no
								// limit for reading the reply is set on this client.
								HttpConnectionParams.setConnectionTimeout(
										client.getParams(), 10000); // Timeout
								// Limit
								HttpResponse response;
								JSONObject json = new JSONObject();

								try {

									// Increments the shared counter as decimal text, e.g. "41" →
									// "42", so every request carries a new clientMsgID; text that
									// is not an integer throws and ends in the request-error path
									// before anything is sent.
									MainActivity.lastClientMsgID = Integer
											.toString(Integer
													.parseInt(MainActivity.lastClientMsgID) + 1);

									HttpPost post = new HttpPost(
											MainActivity.URL_DSTVCONFIRMCUSTOMER);
									
									// The device's cell number doubles as clientTerminalID.
									json.put("cellNumber",
											MainActivity.CELLNUMBER);
									json.put("password", MainActivity.PASSWORD);
									json.put("clientMsgID",
											MainActivity.lastClientMsgID);
									json.put("clientTerminalID",
											MainActivity.CELLNUMBER);
									json.put("smartCardnumber", smartcardnumber);
									
									// English sends the value of MainActivity.ENGLISH, Portuguese
									// sends the literal "PORTUGUESE", and any other language
									// leaves rcptLang out of the request.
									if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH))
										json.put("rcptLang", MainActivity.ENGLISH);
									else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
										json.put("rcptLang", "PORTUGUESE");
									
									try{
										// Without permission getDeviceId throws SecurityException,
										// and a null id makes toString throw; either way, as with
										// a detached fragment where getActivity is null, the
										// request goes on with an empty imei.
										json.put("imei", ((TelephonyManager) getActivity().getSystemService(TELEPHONY_SERVICE)).getDeviceId().toString());
									} catch(SecurityException e) {
										json.put("imei", "");
									} catch(Exception e) {
										json.put("imei", "");
									}

									// The whole JSON text becomes the body, labelled
									// application/json.
									StringEntity se = new StringEntity(json
											.toString());
									se.setContentType(new BasicHeader(
											HTTP.CONTENT_TYPE,
											"application/json"));
									post.setEntity(se);
									response = client.execute(post);

									// The whole response body is read into memory as a string,
									// whatever the HTTP status code.
									String r = EntityUtils
											.toString(response.getEntity());

									// A body that is not a JSON object throws here and ends in the
									// request-error path.
									JSONObject jsonResponse = new JSONObject(
											r);

									// Every key read from here down uses getBoolean or getString,
									// which throw when the key is absent. The server has to send
									// all of them even when success is false. If one is missing,
									// the catch below shows the error dialog.
									boolean success = jsonResponse
											.getBoolean("success");
									
									String errorDescription_EN = jsonResponse
											.getString("errorDescription_EN");
									String errorDescription_POR = jsonResponse
											.getString("errorDescription_POR");
									
									// The statics are assigned before success is tested, so a
									// refused lookup also replaces the previous customer's
									// details.
									mustalr = jsonResponse.getBoolean("mustALR");
									alrid = jsonResponse.getString("aLRclientMsgID");
									
									cellnumber = jsonResponse.getString("cellNumber");
									clientMsgID = jsonResponse.getString("clientMsgID");
									cn = jsonResponse.getString("customerNumber");
									hasboxoffice = jsonResponse.getString("hasBoxOffice");
									hasgotv = jsonResponse.getString("hasGoTV");
									hasnormal = jsonResponse.getString("hasNormal");
									initials = jsonResponse.getString("initials");
									periodboxoffice = jsonResponse.getString("periodBoxOffice");
									periodgotv = jsonResponse.getString("periodGoTV");
									periodnormal = jsonResponse.getString("periodNormal");
									statusboxoffice = jsonResponse.getString("statusBoxOffice");
									statusgotv = jsonResponse.getString("statusGoTV");
									statusnormal = jsonResponse.getString("statusNormal");
									surname = jsonResponse.getString("surname");
									
									// Page 2 is pushed from this worker thread; its onCreateView
									// reads the statics assigned just above.
									if (success) { //SUCCESFUL
										
										//LOAD DSTV PAGE 2
										DstvPage2Fragment dstvp2 = new DstvPage2Fragment();
										getFragmentManager().beginTransaction().replace(R.id.container_dstv,
												dstvp2).addToBackStack(null).commit();
										
									} else { //FAILED
										
										// doALR runs the advice request on a thread of its own and
										// shows its own outcome; this worker goes on and ends.
										if(mustalr) {
											doALR(alrid, getActivity());
										} else {
											
											// The error dialog has to be built on the UI thread;
											// it shows the description for the current language,
											// with R.string.vouchers or vouchers_por as title.
											getActivity().runOnUiThread(new Runnable() {
											     public void run() {
											    	 
											AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
											
											if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
												ad.setTitle(R.string.vouchers);
												ad.setMessage(errorDescription_EN);
											} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
												ad.setTitle(R.string.vouchers_por);
												ad.setMessage(errorDescription_POR);
											} 
											
											ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													// Closing the error dialog also finishes the
													// activity, so the user restarts the flow from the
													// beginning.
													getActivity().finish();
												}
											});

											ad.show();

											    }
											   });
										}
										
									}

								} catch (Exception e) {
									// Network failures, bad JSON, missing keys and a bad counter
									// all end here and are reported through
									// MainActivity.showRequestError.
									e.printStackTrace();
									MainActivity.showRequestError(getActivity());
								}

								// Quit first, so the loop runs what is already queued and
								// returns, and the thread ends.
								Looper.myLooper().quitSafely();
								Looper.loop(); // Loop in the message queue

							}//run
						};//thread
						
						// Only the empty string counts as blank; a number made of spaces still
						// starts the request.
						if(!smartcardnumber.equals("")) {
							t.start();
						} else {
							
							if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
								displayMessage("MULTICHOICE", "Please ensure Smart Card is correct and try again");
							} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
								displayMessage("MULTICHOICE", "Por favor verifique se o numero do cliente ou do Smart Card estão correctos e tente de novo");
							}
							
							// onClick already runs on the UI thread, so this restores the button
							// at once and lets the user correct the number.
							getActivity().runOnUiThread(new Runnable() {
							     public void run() {
							    	 
							    	 btnDstvPage1GetInformation.setEnabled(true);
							    	 
							     }//run 
							});
						}
						

					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}//onClick - btnDstvPage1GetInformation

			});

			return view;
		}// onCreateView

	}// DstvPage1Fragment
	
/**
 * Second screen: it shows the stored customer, starts the account-due request and, when it
 * succeeds, enables the pay rows whose has* flag is "true". Each pay button asks for confirmation
 * and then sends a payment of its own type. The upgrade buttons set paymentType and open page 3.
 */
public static class DstvPage2Fragment extends Fragment {
		
		public static DstvPage2Fragment newInstance() {

			DstvPage2Fragment fragment = new DstvPage2Fragment();

			return fragment;

		}
		
		public DstvPage2Fragment() {
			
		}//DstvPage2Fragment
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_dstv_page2,
					container, false);
			
			// Name, cell number and customer number come from the statics that page 1's lookup
			// stored.
			TextView tvDstvPage2Name = (TextView) view.findViewById(R.id.tvDstvPage2Name);
			TextView tvDstvPage2Cellnumber = (TextView) view.findViewById(R.id.tvDstvPage2Cellnumber);
			TextView tvDstvPage2CustomerNumber = (TextView) view.findViewById(R.id.tvDstvPage2CustomerNumber);
			
			// Each of the three rows has an amount field, status, due date, pay button and upgrade
			// button; the fields are final so the click handlers and request threads below can
			// reach them.
			final EditText etDstvPage2DstvAmount = (EditText) view.findViewById(R.id.etDstvPage2DstvAmount);
			final TextView tvDstvPage2DstvStatus = (TextView) view.findViewById(R.id.tvDstvPage2DstvStatus);
			final TextView tvDstvPage2DstvDueDate = (TextView) view.findViewById(R.id.tvDstvPage2DstvDueDate);
			final TextView tvDstvPage2UpgradeDowngrade1 = (TextView) view.findViewById(R.id.tvDstvPage2UpgradeDowngrade1);
			
			final EditText etDstvPage2BoxOfficeAmount = (EditText) view.findViewById(R.id.etDstvPage2BoxOfficeAmount);
			final TextView tvDstvPage2BoxOfficeStatus = (TextView) view.findViewById(R.id.tvDstvPage2BoxOfficeStatus);
			final TextView tvDstvPage2BoxOfficeDueDate = (TextView) view.findViewById(R.id.tvDstvPage2BoxOfficeDueDate);
			final TextView tvDstvPage2UpgradeDowngrade2 = (TextView) view.findViewById(R.id.tvDstvPage2UpgradeDowngrade2);
			 
			final EditText etDstvPage2GotvAmount = (EditText) view.findViewById(R.id.etDstvPage2GotvAmount);
			final TextView tvDstvPage2GotvStatus = (TextView) view.findViewById(R.id.tvDstvPage2GotvStatus);
			final TextView tvDstvPage2GotvDueDate = (TextView) view.findViewById(R.id.tvDstvPage2GotvDueDate);
			final TextView tvDstvPage2UpgradeDowngrade3 = (TextView) view.findViewById(R.id.tvDstvPage2UpgradeDowngrade3);
			 
			final ImageButton btnDstvPage2Dstv = (ImageButton) view.findViewById(R.id.btnDstvPage2Dstv);
			final ImageButton btnDstvPage2BoxOffice = (ImageButton) view.findViewById(R.id.btnDstvPage2BoxOffice);
			final ImageButton btnDstvPage2Gotv = (ImageButton) view.findViewById(R.id.btnDstvPage2Gotv);
			final ImageButton btnDstvPage2UpgradeDstv = (ImageButton) view.findViewById(R.id.btnDstvPage2UpgradeDstv);
			final ImageButton btnDstvPage2UpgradeBoxOffice = (ImageButton) view.findViewById(R.id.btnDstvPage2UpgradeBoxOffice);
			final ImageButton btnDstvPage2UpgradeGoTv = (ImageButton) view.findViewById(R.id.btnDstvPage2UpgradeGoTv);
			final TextView tvDstvPage2PleaseWait = (TextView) view.findViewById(R.id.tvDstvPage2PleaseWait);
			
			
			if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
				tvDstvPage2PleaseWait.setText("PLEASE WAIT...");
			} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
				tvDstvPage2PleaseWait.setText("POR FAVOR AGUARDE...");
			}
			
			// Everything starts disabled with the pressed images and hidden upgrade controls,
			// until the account-due reply enables the rows the customer has.
			btnDstvPage2Dstv.setBackgroundResource(R.drawable.dstv_small_pressed);
			btnDstvPage2Dstv.setEnabled(false);
			etDstvPage2DstvAmount.setEnabled(false);
			btnDstvPage2UpgradeDstv.setVisibility(View.INVISIBLE);
			
			btnDstvPage2BoxOffice.setBackgroundResource(R.drawable.boxoffice_small_pressed);
			btnDstvPage2BoxOffice.setEnabled(false);
			etDstvPage2BoxOfficeAmount.setEnabled(false);
			btnDstvPage2UpgradeBoxOffice.setVisibility(View.INVISIBLE);
			
			btnDstvPage2Gotv.setBackgroundResource(R.drawable.gotv_small_pressed);
			btnDstvPage2Gotv.setEnabled(false);
			etDstvPage2GotvAmount.setEnabled(false);
			btnDstvPage2UpgradeGoTv.setVisibility(View.INVISIBLE);
			
			tvDstvPage2UpgradeDowngrade1.setVisibility(View.INVISIBLE);
			tvDstvPage2UpgradeDowngrade2.setVisibility(View.INVISIBLE);
			tvDstvPage2UpgradeDowngrade3.setVisibility(View.INVISIBLE);
			
			//btnDstvPay [START]
			btnDstvPage2Dstv.setOnClickListener(new View.OnClickListener() {
				// The "DSTV" row asks for confirmation; it does not check the amount itself, as
				// the payment thread parses it.
				public void onClick(View view) {

					try { 
						
						// cntDstv is the activity, so the confirm dialog belongs to it.
						AlertDialog.Builder builder = new AlertDialog.Builder(DstvActivity.cntDstv);
						
						if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
							builder.setTitle("PAYMENT");
							builder.setMessage("CONFIRM?");
						} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
							builder.setTitle("PAGAMENTO");
							builder.setMessage("CONFIRMAR?");
						}
						
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											
											// The payment runs on its own worker, started only
											// after OK is pressed.
											final Thread t = new Thread() {

												@Override
												public void run() {
													
													// Posted to the UI thread so all three pay buttons
													// are disabled while this payment is in flight; the
													// worker does not wait for it.
													getActivity().runOnUiThread(new Runnable() {
														 public void run() {
															 
															btnDstvPage2Dstv.setBackgroundResource(R.drawable.dstv_small_pressed);
															btnDstvPage2Dstv.setEnabled(false);
															btnDstvPage2BoxOffice.setBackgroundResource(R.drawable.boxoffice_small_pressed);
															btnDstvPage2BoxOffice.setEnabled(false);
															btnDstvPage2Gotv.setBackgroundResource(R.drawable.gotv_small_pressed);
															btnDstvPage2Gotv.setEnabled(false);
															
														}
													});
													
													// Same pattern as page 1: a looper for this worker,
													// released by quitSafely and loop at the end.
													Looper.prepare(); // For Preparing Message Pool
																		// for the child
																		// Thread
													HttpClient client = new DefaultHttpClient();
													HttpConnectionParams
															.setConnectionTimeout(
																	client.getParams(),
																	10000); // Timeout
																	// Limit
													HttpResponse response;
													JSONObject json = new JSONObject();

													try {

														// A new message ID for this payment; see page 1's
														// lookup for how the text is incremented.
														MainActivity.lastClientMsgID = Integer
																.toString(Integer
																		.parseInt(MainActivity.lastClientMsgID) + 1);

														HttpPost post = new HttpPost(
																MainActivity.URL_DSTVSUBMITPAYMENT);

														json.put("cellNumber",
																MainActivity.CELLNUMBER);
														json.put("password",
																MainActivity.PASSWORD);
														json.put("clientMsgID",
																MainActivity.lastClientMsgID);
														json.put("clientTerminalID",
																MainActivity.CELLNUMBER);
														// Pays against the customer number from page 1's
														// lookup, not the smartcard number.
														json.put("customerNumber",
																DstvActivity.cn);
														
														
														if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH))
															json.put("rcptLang", MainActivity.ENGLISH);
														else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
															json.put("rcptLang", "PORTUGUESE");
														
														// The amount field of this row holds dueamount and
														// has no key listener, so the amount sent is the
														// amount due shown on screen.
														json.put("paymentType", "DSTV");
														
														// The comma is swapped for a dot because
														// Double.parseDouble only accepts '.', e.g. "150,00"
														// → 150.0. An empty field throws, the catch shows
														// the error dialog and no request is sent.
														double dstvAmt = Double.parseDouble(etDstvPage2DstvAmount.getText().toString().replace(",", "."));
														// Sent as a JSON number, unlike the "BOXOFFICE" row,
														// which sends text.
														json.put("amt", dstvAmt);
														
														try{
															json.put("imei", ((TelephonyManager) getActivity().getSystemService(TELEPHONY_SERVICE)).getDeviceId().toString());
														} catch(SecurityException e) {
															json.put("imei", "");
														} catch(Exception e) {
															json.put("imei", "");
														}

														StringEntity se = new StringEntity(
																json.toString());
														se.setContentType(new BasicHeader(
																HTTP.CONTENT_TYPE,
																"application/json"));
														post.setEntity(se);
														response = client.execute(post);

														String r = EntityUtils
																.toString(response.getEntity());

														JSONObject jsonResponse = new JSONObject(
																r);

														boolean success = jsonResponse
																.getBoolean("success");
														
														String errorDescription_EN = jsonResponse
																.getString("errorDescription_EN");
														String errorDescription_POR = jsonResponse
																.getString("errorDescription_POR");
														
														// As on page 1, every key read here, including price
														// and rcpt, must be present even when success is
														// false. A missing key ends in the catch, which
														// shows the error dialog.
														mustalr = jsonResponse.getBoolean("mustALR");
														alrid = jsonResponse.getString("aLRclientMsgID");
														clientMsgID = jsonResponse.getString("clientMsgID");
														price = jsonResponse.getDouble("price");
														rcpt = jsonResponse.getString("rcpt");
														receiptNo = jsonResponse.getString("receiptNo");
														smsrcpt = jsonResponse.getString("smsrcpt");
														transactionNo = jsonResponse.getString("transactionNo");
													
														// Worked out before success is checked, so the rcpt
														// of a refused payment also goes through
														// MainActivity.displayPrint.
														String display = MainActivity.displayPrint(rcpt);
														
														// On success the receipt goes to
														// AirtimeConfirmationActivity as the rcpt, smsrcpt
														// and display extras, and this activity is finished,
														// so back from the receipt does not return to the
														// payment pages.
														if (success) { // SUCCESFUL
															
															//OPEN NEW ACTIVITY HERE
															Intent intent = new Intent(getActivity(),AirtimeConfirmationActivity.class);

															intent.putExtra("rcpt", rcpt);
															intent.putExtra("smsrcpt", smsrcpt);
															intent.putExtra("display", display);
															startActivity(intent);
															getActivity().finish();
															
														} else { // FAILED
															
															// For a refused payment whose reply sets mustALR,
															// doALR sends the advice request and shows its own
															// result, and no error dialog is shown here.
															if(mustalr) {
																doALR(alrid, getActivity());
															} else {
															
																getActivity().runOnUiThread(new Runnable() {
																     public void run() {
																    	 
																AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
																
																if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
																	ad.setTitle(R.string.vouchers);
																	ad.setMessage(errorDescription_EN);
																} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
																	ad.setTitle(R.string.vouchers_por);
																	ad.setMessage(errorDescription_POR);  
																} 
																
																ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

																	public void onClick(DialogInterface dialog, int which) {
																		dialog.dismiss();
																		getActivity().finish();
																	}
																});

																ad.show();

																	    }
																	   });
															}
														}

													} catch (Exception e) {
														e.printStackTrace();
														MainActivity.showRequestError(getActivity());
													}

													// Quit first, so the loop only runs what is already
													// queued and returns, letting the thread end.
													Looper.myLooper().quitSafely();
													Looper.loop(); // Loop in
																	// the
																	// message
																	// queue
												}//run
											};//thread
											
											// Page 2 opens only after a lookup with a non-empty
											// number, so this test normally passes; if it fails,
											// no payment thread starts.
											if(!smartcardnumber.equals("")) {
												t.start();
											} else {
												
												if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
													displayMessage("MULTICHOICE", "Please ensure Smart Card is correct and try again");
												} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
													displayMessage("MULTICHOICE", "Por favor verifique se o numero do cliente ou do Smart Card estão correctos e tente de novo");
												}
											}
											
										} catch (Exception e) {
											e.printStackTrace();
										}
										// The confirm dialog is closed straight after the thread
										// is started; the worker's UI updates arrive later on the
										// UI thread.
										dialog.cancel();
										
									}
								});
						// The label is "CANCELAR" for Portuguese and "CANCEL" for English or any
						// other language.
						builder.setNegativeButton((MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)?"CANCEL":(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)?"CANCELAR":"CANCEL")),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										
										// Cancelling puts back the normal image and enabled state
										// of each pay button whose has* flag is "true", matching
										// what the account-due reply enabled.
										getActivity().runOnUiThread(new Runnable() {
											 public void run() {
												 
												 if(hasnormal.equals("true")) {
													 btnDstvPage2Dstv.setBackgroundResource(R.drawable.dstv_small);
													 btnDstvPage2Dstv.setEnabled(true);
												 }
												 if(hasboxoffice.equals("true")) {
													 btnDstvPage2BoxOffice.setBackgroundResource(R.drawable.boxoffice_small);
													 btnDstvPage2BoxOffice.setEnabled(true);
												 }
												 if(hasgotv.equals("true")) {
													 btnDstvPage2Gotv.setBackgroundResource(R.drawable.gotv_small);
													 btnDstvPage2Gotv.setEnabled(true);
												 } 
												 
											 }
										});
										
									}
								});
						builder.setCancelable(true);
						builder.create().show();

					} catch (Exception e) {
					}
					
				}//onClick - btnDstvPage2Dstv
			});//setOnClickListener
			//btnDstvPay [END]
			
			//btnBoxOfficePay [START]
			btnDstvPage2BoxOffice.setOnClickListener(new View.OnClickListener() {
				// The "BOXOFFICE" row has a free amount field, so it checks the amount before
				// asking for confirmation.
				public void onClick(View view) {

					// Stays 0 when the field is empty or not a number; e.g. "25,50" → 25.5 opens
					// the confirm dialog, while "", "abc" or "-5" show the enter-amount message.
					double boxOfficeAmt = 0;
					
					try{
						boxOfficeAmt = Double.parseDouble(etDstvPage2BoxOfficeAmount.getText().toString().replace(",", "."));
					} catch(Exception e) {
						
					}
					
					try { 
						
						if(boxOfficeAmt > 0) {
						
							AlertDialog.Builder builder = new AlertDialog.Builder(DstvActivity.cntDstv);
							
							if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
								builder.setTitle("PAYMENT");
								builder.setMessage("CONFIRM?");
							} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
								builder.setTitle("PAGAMENTO");
								builder.setMessage("CONFIRMAR?");
							}
							
							builder.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											try {
												
												final Thread t = new Thread() {
	
													@Override
													public void run() {
														
														// As in the "DSTV" row, all pay buttons are disabled
														// while the payment runs.
														getActivity().runOnUiThread(new Runnable() {
															 public void run() {
																 
																btnDstvPage2Dstv.setBackgroundResource(R.drawable.dstv_small_pressed);
																btnDstvPage2Dstv.setEnabled(false);
																btnDstvPage2BoxOffice.setBackgroundResource(R.drawable.boxoffice_small_pressed);
																btnDstvPage2BoxOffice.setEnabled(false);
																btnDstvPage2Gotv.setBackgroundResource(R.drawable.gotv_small_pressed);
																btnDstvPage2Gotv.setEnabled(false);
																
															}
														});
														
														Looper.prepare(); // For Preparing Message Pool
																			// for the child
																			// Thread
														HttpClient client = new DefaultHttpClient();
														HttpConnectionParams
																.setConnectionTimeout(
																		client.getParams(),
																		10000); // Timeout
																		// Limit
														HttpResponse response;
														JSONObject json = new JSONObject();
	
														try {
	
															// A new message ID for this payment, incremented as
															// decimal text.
															MainActivity.lastClientMsgID = Integer
																	.toString(Integer
																			.parseInt(MainActivity.lastClientMsgID) + 1);
	
															HttpPost post = new HttpPost(
																	MainActivity.URL_DSTVSUBMITPAYMENT);
	
															json.put("cellNumber",
																	MainActivity.CELLNUMBER);
															json.put("password",
																	MainActivity.PASSWORD);
															json.put("clientMsgID",
																	MainActivity.lastClientMsgID);
															json.put("clientTerminalID",
																	MainActivity.CELLNUMBER);
															json.put("customerNumber",
																	DstvActivity.cn);
															
															

															if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH))
																json.put("rcptLang", MainActivity.ENGLISH);
															else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
																json.put("rcptLang", "PORTUGUESE");
															
															// Selects the "BOXOFFICE" payment type for the same
															// submit-payment endpoint the other rows use.
															json.put("paymentType", "BOXOFFICE");
															
															// The field is read again at send time, after the
															// comma-to-dot swap, e.g. "25,50" → "25.50".
															String bp = etDstvPage2BoxOfficeAmount.getText().toString().replace(",", ".");
															// The parse result is discarded; it only makes text
															// that is not a number throw into the catch, so
															// nothing is sent.
															Double.parseDouble(bp);
															// The amount goes out as the normalised text, e.g.
															// "25.50", not as a JSON number.
															json.put("amt", bp);
															
															try{
																// Empty imei when the id cannot be read, as in the
																// other requests.
																json.put("imei", ((TelephonyManager) getActivity().getSystemService(TELEPHONY_SERVICE)).getDeviceId().toString());
															} catch(SecurityException e) {
																json.put("imei", "");
															} catch(Exception e) {
																json.put("imei", "");
															}
	
															StringEntity se = new StringEntity(
																	json.toString());
															se.setContentType(new BasicHeader(
																	HTTP.CONTENT_TYPE,
																	"application/json"));
															post.setEntity(se);
															response = client.execute(post);
	
															String r = EntityUtils
																	.toString(response.getEntity());

															// Every key below is read with a throwing getter, so
															// the server has to include them all, even in a
															// refusal.
															JSONObject jsonResponse = new JSONObject(
																	r);

															boolean success = jsonResponse
																	.getBoolean("success");
															
															String errorDescription_EN = jsonResponse
																	.getString("errorDescription_EN");
															String errorDescription_POR = jsonResponse
																	.getString("errorDescription_POR");
															
															mustalr = jsonResponse.getBoolean("mustALR");
															alrid = jsonResponse.getString("aLRclientMsgID");
															clientMsgID = jsonResponse.getString("clientMsgID");
															price = jsonResponse.getDouble("price");
															rcpt = jsonResponse.getString("rcpt");
															receiptNo = jsonResponse.getString("receiptNo");
															smsrcpt = jsonResponse.getString("smsrcpt");
															transactionNo = jsonResponse.getString("transactionNo");
														
															// As in the "DSTV" row, the display text is worked
															// out before success is tested.
															String display = MainActivity.displayPrint(rcpt);
															
															// On success the receipt opens
															// AirtimeConfirmationActivity and this activity is
															// finished.
															if (success) { // SUCCESFUL
																
																//OPEN NEW ACTIVITY HERE
																Intent intent = new Intent(getActivity(),AirtimeConfirmationActivity.class);

																intent.putExtra("rcpt", rcpt);
																intent.putExtra("smsrcpt", smsrcpt);
																intent.putExtra("display", display);
																startActivity(intent);
																getActivity().finish();
																
															} else { // FAILED
																
																// A refusal with mustALR set goes to doALR instead
																// of the error dialog.
																if(mustalr) {
																	doALR(alrid, getActivity());
																} else {
																
																	getActivity().runOnUiThread(new Runnable() {
																	     public void run() {
																	    	 
																	AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
																	
																	if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
																		ad.setTitle(R.string.vouchers);
																		ad.setMessage(errorDescription_EN);
																	} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
																		ad.setTitle(R.string.vouchers_por);
																		ad.setMessage(errorDescription_POR);  
																	} 
																	
																	ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

																		public void onClick(DialogInterface dialog, int which) {
																			dialog.dismiss();
																			// Closing the error dialog ends the whole flow.
																			getActivity().finish();
																		}
																	});

																	ad.show();

																		    }
																		   });
																}
															}
	
														} catch (Exception e) {
															e.printStackTrace();
															MainActivity.showRequestError(getActivity());
														}
	
														// Quit first, so the loop only drains queued work
														// and the thread ends.
														Looper.myLooper().quitSafely();
														Looper.loop(); // Loop in
																		// the
																		// message
																		// queue
													}//run
												};//thread
												
												// Same non-empty smartcard test as the other request
												// threads.
												if(!smartcardnumber.equals("")) {
													t.start();
												} else {
													
													if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
														displayMessage("MULTICHOICE", "Please ensure Smart Card is correct and try again");
													} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
														displayMessage("MULTICHOICE", "Por favor verifique se o numero do cliente ou do Smart Card estão correctos e tente de novo");
													}
												}
												
											} catch (Exception e) {
												e.printStackTrace();
											}
											dialog.cancel();
											
										}
									});
							// Same label choice and button restore as in the "DSTV" row's cancel.
							builder.setNegativeButton((MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)?"CANCEL":(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)?"CANCELAR":"CANCEL")),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											
											getActivity().runOnUiThread(new Runnable() {
												 public void run() {
													 
													 if(hasnormal.equals("true")) {
														 btnDstvPage2Dstv.setBackgroundResource(R.drawable.dstv_small);
														 btnDstvPage2Dstv.setEnabled(true);
													 }
													 if(hasboxoffice.equals("true")) {
														 btnDstvPage2BoxOffice.setBackgroundResource(R.drawable.boxoffice_small);
														 btnDstvPage2BoxOffice.setEnabled(true);
													 }
													 if(hasgotv.equals("true")) {
														 btnDstvPage2Gotv.setBackgroundResource(R.drawable.gotv_small);
														 btnDstvPage2Gotv.setEnabled(true);
													 } 
													 
												 }
											});
											
										}
									});
							builder.setCancelable(true);
							builder.create().show();
						
						} else {
							
							// Shown through displayMessage on the UI thread, so the dismiss
							// listener leaves the main looper running.
							if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
								displayMessage("ERROR", "PLEASE ENTER AMOUNT FOR BOXOFFICE");
							} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
								displayMessage("ERRO", "POR FAVOR INTRODUZA O VALOR PARA O PAGAMENTO DO BOXOFFICE");
							} 
							
						}

					} catch (Exception e) {
					}
					
				}//onClick - btnDstvPage2BoxOffice
			});//setOnClickListener
			//btnBoxOfficePay [END]
			
			//btnGotvPay [START]
			btnDstvPage2Gotv.setOnClickListener(new View.OnClickListener() {
				// The "GOTV" row, like the "DSTV" row, asks for confirmation without checking the
				// amount, which the payment thread parses.
				public void onClick(View view) {

					try { 
						
						AlertDialog.Builder builder = new AlertDialog.Builder(DstvActivity.cntDstv);
						
						if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
							builder.setTitle("PAYMENT");
							builder.setMessage("CONFIRM?");
						} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
							builder.setTitle("PAGAMENTO");
							builder.setMessage("CONFIRMAR?");
						}
						
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											
											final Thread t = new Thread() {

												@Override
												public void run() {
													
													// Disables all three pay buttons for the duration of
													// the payment.
													getActivity().runOnUiThread(new Runnable() {
														 public void run() {
															 
															btnDstvPage2Dstv.setBackgroundResource(R.drawable.dstv_small_pressed);
															btnDstvPage2Dstv.setEnabled(false);
															btnDstvPage2BoxOffice.setBackgroundResource(R.drawable.boxoffice_small_pressed);
															btnDstvPage2BoxOffice.setEnabled(false);
															btnDstvPage2Gotv.setBackgroundResource(R.drawable.gotv_small_pressed);
															btnDstvPage2Gotv.setEnabled(false);
															
														}
													});
													
													Looper.prepare(); // For Preparing Message Pool
																		// for the child
																		// Thread
													HttpClient client = new DefaultHttpClient();
													HttpConnectionParams
															.setConnectionTimeout(
																	client.getParams(),
																	10000); // Timeout
																	// Limit
													HttpResponse response;
													JSONObject json = new JSONObject();

													try {

														// A new message ID for this payment.
														MainActivity.lastClientMsgID = Integer
																.toString(Integer
																		.parseInt(MainActivity.lastClientMsgID) + 1);

														HttpPost post = new HttpPost(
																MainActivity.URL_DSTVSUBMITPAYMENT);

														json.put("cellNumber",
																MainActivity.CELLNUMBER);
														json.put("password",
																MainActivity.PASSWORD);
														json.put("clientMsgID",
																MainActivity.lastClientMsgID);
														json.put("clientTerminalID",
																MainActivity.CELLNUMBER);
														json.put("customerNumber",
																DstvActivity.cn);
														
														

														if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH))
															json.put("rcptLang", MainActivity.ENGLISH);
														else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
															json.put("rcptLang", "PORTUGUESE");
														
														// Selects the "GOTV" payment type on the same
														// submit-payment endpoint.
														json.put("paymentType", "GOTV");
														
														// The field holds dueamount and has no key listener;
														// an empty or non-numeric value throws and ends in
														// the request-error path before the request is sent.
														double gotvAmt = Double.parseDouble(etDstvPage2GotvAmount.getText().toString().replace(",", "."));
														json.put("amt", gotvAmt);
														
														try{
															json.put("imei", ((TelephonyManager) getActivity().getSystemService(TELEPHONY_SERVICE)).getDeviceId().toString());
														} catch(SecurityException e) {
															json.put("imei", "");
														} catch(Exception e) {
															json.put("imei", "");
														}

														StringEntity se = new StringEntity(
																json.toString());
														se.setContentType(new BasicHeader(
																HTTP.CONTENT_TYPE,
																"application/json"));
														post.setEntity(se);
														response = client.execute(post);

														String r = EntityUtils
																.toString(response.getEntity());

														JSONObject jsonResponse = new JSONObject(
																r);

														boolean success = jsonResponse
																.getBoolean("success");
														
														String errorDescription_EN = jsonResponse
																.getString("errorDescription_EN");
														String errorDescription_POR = jsonResponse
																.getString("errorDescription_POR");
														
														mustalr = jsonResponse.getBoolean("mustALR");
														alrid = jsonResponse.getString("aLRclientMsgID");
														clientMsgID = jsonResponse.getString("clientMsgID");
														price = jsonResponse.getDouble("price");
														rcpt = jsonResponse.getString("rcpt");
														receiptNo = jsonResponse.getString("receiptNo");
														smsrcpt = jsonResponse.getString("smsrcpt");
														transactionNo = jsonResponse.getString("transactionNo");
													
														// Display text is worked out before success is
														// tested, as in the other rows.
														String display = MainActivity.displayPrint(rcpt);
														
														// A successful payment opens the confirmation screen
														// and finishes this activity.
														if (success) { // SUCCESFUL
															
															//OPEN NEW ACTIVITY HERE
															Intent intent = new Intent(getActivity(),AirtimeConfirmationActivity.class);

															intent.putExtra("rcpt", rcpt);
															intent.putExtra("smsrcpt", smsrcpt);
															intent.putExtra("display", display);
															startActivity(intent);
															getActivity().finish();
															
														} else { // FAILED
															
															// A refusal with mustALR set goes to doALR.
															if(mustalr) {
																doALR(alrid, getActivity());
															} else {
															
																getActivity().runOnUiThread(new Runnable() {
																     public void run() {
																    	 
																AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
																
																if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
																	ad.setTitle(R.string.vouchers);
																	ad.setMessage(errorDescription_EN);
																} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
																	ad.setTitle(R.string.vouchers_por);
																	ad.setMessage(errorDescription_POR);  
																} 
																
																ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

																	public void onClick(DialogInterface dialog, int which) {
																		dialog.dismiss();
																		getActivity().finish();
																	}
																});

																ad.show();

																	    }
																	   });
															}
														}

													} catch (Exception e) {
														e.printStackTrace();
														MainActivity.showRequestError(getActivity());
													}

													// Quit first, so the loop drains queued work and the
													// thread ends.
													Looper.myLooper().quitSafely();
													Looper.loop(); // Loop in
																	// the
																	// message
																	// queue
												}//run
											};//thread
											
											// The smartcard test again guards the start of the
											// payment thread.
											if(!smartcardnumber.equals("")) {
												t.start();
											} else {
												
												if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
													displayMessage("MULTICHOICE", "Please ensure Smart Card is correct and try again");
												} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
													displayMessage("MULTICHOICE", "Por favor verifique se o numero do cliente ou do Smart Card estão correctos e tente de novo");
												}
											}
											
										} catch (Exception e) {
											e.printStackTrace();
										}
										dialog.cancel();
										
									}
								});
						// Same cancel behaviour as the other two rows: restore the buttons whose
						// has* flag is "true".
						builder.setNegativeButton((MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)?"CANCEL":(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)?"CANCELAR":"CANCEL")),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										
										getActivity().runOnUiThread(new Runnable() {
											 public void run() {
												 
												 if(hasnormal.equals("true")) {
													 btnDstvPage2Dstv.setBackgroundResource(R.drawable.dstv_small);
													 btnDstvPage2Dstv.setEnabled(true);
												 }
												 if(hasboxoffice.equals("true")) {
													 btnDstvPage2BoxOffice.setBackgroundResource(R.drawable.boxoffice_small);
													 btnDstvPage2BoxOffice.setEnabled(true);
												 }
												 if(hasgotv.equals("true")) {
													 btnDstvPage2Gotv.setBackgroundResource(R.drawable.gotv_small);
													 btnDstvPage2Gotv.setEnabled(true);
												 } 
												 
											 }
										});
										
									}
								});
						builder.setCancelable(true);
						builder.create().show();

					} catch (Exception e) {
					}
					
				}//onClick - btnDstvPage2Gotv
			});//setOnClickListener
			//btnGotvPay [END]
			
			tvDstvPage2Name.setText(initials + " " + surname);
			tvDstvPage2Cellnumber.setText(cellnumber);
			tvDstvPage2CustomerNumber.setText(cn);
			
			try {
				
				// The account-due request starts as soon as the view is created and fills the rows
				// when it succeeds.
				final Thread t = new Thread() {

					@Override
					public void run() {
						// A looper for this worker, released by quitSafely and loop at the end of
						// run.
						Looper.prepare(); // For Preparing Message Pool
											// for the child Thread
						HttpClient client = new DefaultHttpClient();
						HttpConnectionParams.setConnectionTimeout(
								client.getParams(), 10000); // Timeout
						// Limit
						HttpResponse response;
						JSONObject json = new JSONObject();

						try {

							// A new message ID for the account-due request.
							MainActivity.lastClientMsgID = Integer
									.toString(Integer
											.parseInt(MainActivity.lastClientMsgID) + 1);

							HttpPost post = new HttpPost(
									MainActivity.URL_DSTVACCOUNTPMTDUE);
							
							json.put("cellNumber",
									MainActivity.CELLNUMBER);
							json.put("password", MainActivity.PASSWORD);
							json.put("clientMsgID",
									MainActivity.lastClientMsgID);
							json.put("clientTerminalID",
									MainActivity.CELLNUMBER);
							// Only the customer number from the lookup identifies the account;
							// this request sends no rcptLang.
							json.put("customerNumber", cn);
							
							try{
								json.put("imei", ((TelephonyManager) getActivity().getSystemService(TELEPHONY_SERVICE)).getDeviceId().toString());
							} catch(SecurityException e) {
								json.put("imei", "");
							} catch(Exception e) {
								json.put("imei", "");
							}

							StringEntity se = new StringEntity(json
									.toString());
							se.setContentType(new BasicHeader(
									HTTP.CONTENT_TYPE,
									"application/json"));
							post.setEntity(se);
							// Blocking call on the worker; the rows stay disabled until it
							// returns.
							response = client.execute(post);

							String r = EntityUtils
									.toString(response.getEntity());

							JSONObject jsonResponse = new JSONObject(
									r);

							// All keys below are read with throwing getters, so a reply missing
							// one ends in the request-error path.
							boolean success = jsonResponse
									.getBoolean("success");
							
							String errorDescription_EN = jsonResponse
									.getString("errorDescription_EN");
							String errorDescription_POR = jsonResponse
									.getString("errorDescription_POR");
							
							mustalr = jsonResponse.getBoolean("mustALR");
							alrid = jsonResponse.getString("aLRclientMsgID");
							
							clientMsgID = jsonResponse.getString("clientMsgID");
							// The raw text is kept; it is reformatted below only when success is
							// true.
							dueamount = jsonResponse.getString("dueAmount");
							duedate = jsonResponse.getString("dueDate");
							
							// due date arrives as "...(<millis><5 trailing chars>)..."
							try {
							    int startIndex = duedate.indexOf("(");
							    // For "/Date(1700000000000+0000)/", "(" is at 5 and ")" at 24, so
							    // endIndex is 19 and substring(6, 19) yields the 13 digits
							    // 1700000000000. A dueDate without "(" and ")" in this shape
							    // throws here and is kept as sent, as a refusal may carry none,
							    // so the success test below still runs.
							    int endIndex = duedate.indexOf(")")-5;
							    long millis = Long.valueOf(duedate.substring(startIndex + 1, endIndex));

								// Replaced with the formatted date only when every step above
								// succeeds; otherwise the text as sent is kept.
								duedate = sdf.format(new Date(millis));
							} catch(Exception e) {}
							
							// The date is handled before this test, so a refusal still passes
							// through it harmlessly.
							if (success) { //SUCCESFUL
								
								// The prompt replaces "please wait" once the due amount has
								// arrived.
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										
										if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
											tvDstvPage2PleaseWait.setText("PLEASE SELECT AN OPTION");
										} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
											tvDstvPage2PleaseWait.setText("POR FAVOR SELECIONE UMA OPÇÃO");
										}
										
									}
								});
								
								// If dueAmount is not a number the raw text is shown unchanged;
								// otherwise e.g. "150" → "150.00", and a comma from the locale
								// becomes a dot so the payment's parse accepts it.
								double dueValue = 0;
								
								try {
									dueValue = Double.parseDouble(dueamount);
									
									dueamount = df.format(dueValue);
									dueamount = dueamount.replace(",", ".");
									
								} catch(Exception e) {}
								
								// "DSTV" row: the field gets the amount due and loses its key
								// listener, so the user cannot change what is paid.
								if(hasnormal.equals("true")) {
									
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											
											btnDstvPage2Dstv.setBackgroundResource(R.drawable.dstv_small);
											btnDstvPage2Dstv.setEnabled(true);
											etDstvPage2DstvAmount.setEnabled(true);
											btnDstvPage2UpgradeDstv.setVisibility(View.VISIBLE);
											
											etDstvPage2DstvAmount.setText(dueamount);
											etDstvPage2DstvAmount.setKeyListener(null);
											
											tvDstvPage2DstvStatus.setText(statusnormal);
											tvDstvPage2DstvDueDate.setText(duedate);
											tvDstvPage2UpgradeDowngrade1.setVisibility(View.VISIBLE);
											
										}
									});
									
								}//hasnormal
								
								// "BOXOFFICE" row: the field is cleared and left editable, so the
								// user types the amount, and no due date is shown.
								if(hasboxoffice.equals("true")) {
									
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											
											btnDstvPage2BoxOffice.setBackgroundResource(R.drawable.boxoffice_small);
											btnDstvPage2BoxOffice.setEnabled(true);
											etDstvPage2BoxOfficeAmount.setEnabled(true);
											btnDstvPage2UpgradeBoxOffice.setVisibility(View.VISIBLE);
											
											etDstvPage2BoxOfficeAmount.setText("");
											
											tvDstvPage2BoxOfficeStatus.setText(statusboxoffice);
											tvDstvPage2BoxOfficeDueDate.setText("");
											tvDstvPage2UpgradeDowngrade2.setVisibility(View.VISIBLE);
											
										}
									});
									
								}//hasboxoffice
								
								// "GOTV" row: it shows the same dueamount and duedate as the
								// "DSTV" row and locks the field in the same way.
								if(hasgotv.equals("true")) {
									
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											
											btnDstvPage2Gotv.setBackgroundResource(R.drawable.gotv_small);
											btnDstvPage2Gotv.setEnabled(true);
											etDstvPage2GotvAmount.setEnabled(true);
											btnDstvPage2UpgradeGoTv.setVisibility(View.VISIBLE);
											
											etDstvPage2GotvAmount.setText(dueamount);
											etDstvPage2GotvAmount.setKeyListener(null);
											
											tvDstvPage2GotvStatus.setText(statusgotv);
											tvDstvPage2GotvDueDate.setText(duedate);
											tvDstvPage2UpgradeDowngrade3.setVisibility(View.VISIBLE);
											
										}
									});
									
								}//hasgotv
								
							} else { //FAILED
								
								// A refusal with mustALR set goes to doALR; otherwise the error
								// dialog below finishes the activity when closed.
								if(mustalr) {
									doALR(alrid, getActivity());
								} else {
									
									getActivity().runOnUiThread(new Runnable() {
									     public void run() {
									    	 
									AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
									
									if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
										ad.setTitle(R.string.vouchers);
										ad.setMessage(errorDescription_EN);
									} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
										ad.setTitle(R.string.vouchers_por);
										ad.setMessage(errorDescription_POR);
									} 
									
									ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											getActivity().finish();
										}
									});

									ad.show();

									    }
									   });
								}
								
							}

						} catch (Exception e) {
							e.printStackTrace();
							MainActivity.showRequestError(getActivity());
						}

						// Quit first, so the loop drains queued work and the thread ends.
						Looper.myLooper().quitSafely();
						Looper.loop(); // Loop in the message queue

					}//run
				};//thread
				
				// The account-due request starts only with a non-empty smartcard number from page
				// 1.
				if(!smartcardnumber.equals("")) {
					t.start();
				} else {
					
					if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
						displayMessage("MULTICHOICE", "Please ensure Smart Card is correct and try again");
					} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
						displayMessage("MULTICHOICE", "Por favor verifique se o numero do cliente ou do Smart Card estão correctos e tente de novo");
					}
				}
				

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//btnDstvPage2UpgradeDstv.setOnClickListener [START]
			btnDstvPage2UpgradeDstv.setOnClickListener(new View.OnClickListener() {
				// paymentType is set before page 3 is pushed, because page 3's request reads it
				// while its view is being created.
				public void onClick(View view) {

					paymentType = "DSTV";
					
					//NEW PAGE
					DstvPage3Fragment dp = new DstvPage3Fragment();
					getFragmentManager().beginTransaction().replace(R.id.container_dstv,
							dp).addToBackStack(null).commit();
					
				}//onClickListener
			});//setonClickListener
			//btnDstvPage2UpgradeDstv.setOnClickListener [END]
			
			//btnDstvPage2UpgradeBoxOffice.setOnClickListener [START]
			btnDstvPage2UpgradeBoxOffice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					paymentType = "BOXOFFICE";
					
					//NEW PAGE
					DstvPage3Fragment dp = new DstvPage3Fragment();
					getFragmentManager().beginTransaction().replace(R.id.container_dstv,
							dp).addToBackStack(null).commit();
					
				}//onClickListener
			});//setonClickListener
			//btnDstvPage2UpgradeBoxOffice.setOnClickListener [END]
			
			//btnDstvPage2UpgradeGoTv.setOnClickListener [START]
			btnDstvPage2UpgradeGoTv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					paymentType = "GOTV";
					
					//NEW PAGE
					DstvPage3Fragment dp = new DstvPage3Fragment();
					getFragmentManager().beginTransaction().replace(R.id.container_dstv,
							dp).addToBackStack(null).commit();
					
				}//onClickListener
			});//setonClickListener
			//btnDstvPage2UpgradeGoTv.setOnClickListener [END]

			return view;
			
		}//onCreateView
		
	}//DstvPage2Fragment
	
/**
 * Third screen: it requests the products available for paymentType and lists them. A row's button
 * opens a dialog to pick 1 or 12 months, and OK sends a payment for productPrice × period with
 * that product in addproducts. The same success, advice and error handling as the other pages
 * applies.
 */
public static class DstvPage3Fragment extends Fragment {
		
		public static DstvPage3Fragment newInstance() {

			DstvPage3Fragment fragment = new DstvPage3Fragment();

			return fragment;

		}
		
		public DstvPage3Fragment() {
			
		}//DstvPage3Fragment
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_dstv_page3,
					container, false);
			
			// Customer details come from the statics stored by page 1.
			TextView tvDstvPage3Name = (TextView) view.findViewById(R.id.tvDstvPage3Name);
			TextView tvDstvPage3Cellnumber = (TextView) view.findViewById(R.id.tvDstvPage3Cellnumber);
			TextView tvDstvPage3CustomerNumber = (TextView) view.findViewById(R.id.tvDstvPage3CustomerNumber);
			ListView lvDstvPage3Products = (ListView) view.findViewById(R.id.lvDstvPage3Products);
			
			tvDstvPage3Name.setText(initials + " " + surname);
			tvDstvPage3Cellnumber.setText(cellnumber);
			tvDstvPage3CustomerNumber.setText(cn);
			
			try {
				
				// The products request starts as soon as the view is created.
				final Thread t = new Thread() {

					@Override
					public void run() {
						// A looper for this worker, released at the end of run.
						Looper.prepare(); // For Preparing Message Pool
											// for the child Thread
						HttpClient client = new DefaultHttpClient();
						HttpConnectionParams.setConnectionTimeout(
								client.getParams(), 10000); // Timeout
						// Limit
						HttpResponse response;
						JSONObject json = new JSONObject();

						try {

							// A new message ID for the products request.
							MainActivity.lastClientMsgID = Integer
									.toString(Integer
											.parseInt(MainActivity.lastClientMsgID) + 1);

							HttpPost post = new HttpPost(
									MainActivity.URL_DSTVAVAILABLEPRODUCTS);
							
							json.put("cellNumber",
									MainActivity.CELLNUMBER);
							json.put("password", MainActivity.PASSWORD);
							json.put("clientMsgID",
									MainActivity.lastClientMsgID);
							json.put("clientTerminalID",
									MainActivity.CELLNUMBER);
							json.put("customerNumber", cn);
							// The type chosen by the upgrade button on page 2.
							json.put("paymentType", paymentType);
							
							try{
								json.put("imei", ((TelephonyManager) getActivity().getSystemService(TELEPHONY_SERVICE)).getDeviceId().toString());
							} catch(SecurityException e) {
								json.put("imei", "");
							} catch(Exception e) {
								json.put("imei", "");
							}

							StringEntity se = new StringEntity(json
									.toString());
							se.setContentType(new BasicHeader(
									HTTP.CONTENT_TYPE,
									"application/json"));
							post.setEntity(se);
							response = client.execute(post);

							String r = EntityUtils
									.toString(response.getEntity());

							JSONObject jsonResponse = new JSONObject(
									r);

							// All keys below are read with throwing getters; a missing one ends in
							// the request-error path.
							boolean success = jsonResponse
									.getBoolean("success");
							
							String errorDescription_EN = jsonResponse
									.getString("errorDescription_EN");
							String errorDescription_POR = jsonResponse
									.getString("errorDescription_POR");
							
							mustalr = jsonResponse.getBoolean("mustALR");
							alrid = jsonResponse.getString("aLRclientMsgID");
							
							clientMsgID = jsonResponse.getString("clientMsgID");
							
							if (success) { //SUCCESFUL
								
								// Missing "products" throws and ends in the request-error path;
								// the local is final so the UI runnable can read it.
								final JSONArray products = jsonResponse.getJSONArray("products");
								// A new list per reply, so products from an earlier visit do not
								// remain.
								lstMultichoiceProduct = new ArrayList<MultichoiceProduct>();
								final ArrayList<String> lstProducts = new ArrayList<String>();
								
								// The list is built and the adapter set on the UI thread, since
								// the ListView is touched there.
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										
										for (int i = 0; i < products.length(); i++) {
											
											// A bad entry is logged and skipped; the loop goes on
											// with the next index.
											try {
												
												MultichoiceProduct mp = new MultichoiceProduct();
												
												// Code, desc and price are all read before either
												// list is added to, so a failing entry adds to
												// neither list.
												mp.setCode(products.getJSONObject(i).getString("code"));
												mp.setDesc(products.getJSONObject(i).getString("desc"));
												mp.setPrice(products.getJSONObject(i).getDouble("price"));
												
												lstMultichoiceProduct.add(mp);
												
												// The row text is the product's toString, in the
												// same order as lstMultichoiceProduct.
												lstProducts.add(mp.toString());
												
											} catch (Exception e) {
												e.printStackTrace();
											}
											
										}
										
										// The adapter gets only the row strings; the row's button
										// callback reports its position, which is mapped back to
										// lstMultichoiceProduct.
										ListAdapter l = new ListAdapter(getActivity(), lstProducts);
								
										l.setCustomButtonListner(new ListAdapter.customButtonListener() {
											@Override
											public void onButtonClickListener(final int position, String value) {
												
												System.out.println("I am here ..." + position);
										
												// The product dialog is built inside a runnable
												// posted to the UI thread.
												getActivity().runOnUiThread(new Runnable() {
													 public void run() {
														 
															//GET PRODUCT CODE...
															productPos = position;
															// The product's code, description and price are
															// captured as finals, so the payment thread uses
															// this product even if productPos changes later.
															final String productCode = lstMultichoiceProduct.get(productPos).getCode();
															final String productDesc = lstMultichoiceProduct.get(productPos).getDesc();
															final double productPrice = lstMultichoiceProduct.get(productPos).getPrice();
															
															AlertDialog.Builder builder = new AlertDialog.Builder(DstvActivity.cntDstv);
															
															if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
																builder.setTitle("PAYMENT CONFIRM?");
															} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
																builder.setTitle("PAGAMENTO CONFIRMAR?");
															}
															
															// Two choices, the price for one month and for
															// twelve, e.g. price 100 gives the amounts 100 and
															// 1200 as formatted by MainActivity.df.
															final String[] dataStr = { "1 Month : " + MainActivity.df.format(productPrice), "12 Months : " + MainActivity.df.format(productPrice*12) };
															// Passed as the checked-items array, so the dialog
															// keeps it in step with the boxes; both start false,
															// so OK with nothing ticked shows the error below.
															final boolean[] flag = { false, false };
															
															builder.setMultiChoiceItems(dataStr, flag, new DialogInterface.OnMultiChoiceClickListener() {
													                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
													                	
													                	
													                	// Any tap on the first row, ticking or unticking,
													                	// sets period 1 and clears the second flag; the
													                	// second row sets 12 and clears the first, so at
													                	// most one flag stays true after a tap.
													                	if(which == 0) {
													                		//checkBox1
													                		System.out.println ("Number = "+which + " - " + isChecked);

													                		flag[1] = false;
													                		
													                		period = 1;
													               }else if(which == 1) {
													            	   
													            	   //checkBox2
													            	   System.out.println ("Number = "+which + " - " + isChecked);
													            		flag[0] = false;
													            		
													            		period = 12;
													               }
													            }
													        });
															
															builder.setPositiveButton("OK",
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int id) {
																			try {
																				
																				// The payment runs on its own worker, started by OK.
																				final Thread t = new Thread() {
			
																					@Override
																					public void run() {
																						
																						getActivity().runOnUiThread(new Runnable() {
																							 public void run() {

																								// The same test as the early return below; this half
																								// only shows the error on the UI thread.
																								if(!flag[0] && !flag[1]) {
																								
																									// The error text is in English for both languages.
																									AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
																									
																									if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
																									    ad.setTitle("ERROR");
																									    ad.setMessage("Please select 1 month or 12 months");
																									} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
																									    ad.setTitle("ERROR");
																									    ad.setMessage("Please select 1 month or 12 months");
																									}
																									
																									ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

																										public void onClick(DialogInterface dialog, int which) {
																										    dialog.dismiss();
																										}
																									});
																									
																									ad.show();
																									
																								}
																							}
																						});
																						
																						// no payment without a selected period
																						if(!flag[0] && !flag[1]) {
																							return;
																						}
																						
																						// Reached only with a period ticked; from here it
																						// follows the same request pattern as the other
																						// payments.
																						Looper.prepare(); // For Preparing Message Pool
																											// for the child
																											// Thread
																						HttpClient client = new DefaultHttpClient();
																						HttpConnectionParams
																								.setConnectionTimeout(
																										client.getParams(),
																										10000); // Timeout
																										// Limit
																						HttpResponse response;
																						JSONObject json = new JSONObject();
			
																						try {
			
																							// A new message ID for this payment.
																							MainActivity.lastClientMsgID = Integer
																									.toString(Integer
																											.parseInt(MainActivity.lastClientMsgID) + 1);
			
																							HttpPost post = new HttpPost(
																									MainActivity.URL_DSTVSUBMITPAYMENT);
			
																							json.put("cellNumber",
																									MainActivity.CELLNUMBER);
																							json.put("password",
																									MainActivity.PASSWORD);
																							json.put("clientMsgID",
																									MainActivity.lastClientMsgID);
																							json.put("clientTerminalID",
																									MainActivity.CELLNUMBER);
																							json.put("customerNumber",
																									cn);
																							
																							if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH))
																								json.put("rcptLang", MainActivity.ENGLISH);
																							else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
																								json.put("rcptLang", "PORTUGUESE");
																							
																							// The type chosen on page 2, so the payment matches
																							// the product list requested for it.
																							json.put("paymentType", paymentType);
																							
																								// Total for the chosen months, e.g. 99.5 × 12 =
																								// 1194.0; period is read when the thread reaches
																								// this line.
																								double tamt = productPrice * period;
		
																							json.put("amt", tamt);
																							
																							try{
																								json.put("imei", ((TelephonyManager) getActivity().getSystemService(TELEPHONY_SERVICE)).getDeviceId().toString());
																							} catch(SecurityException e) {
																								json.put("imei", "");
																							} catch(Exception e) {
																								json.put("imei", "");
																							}
																							
																							// Sent as text, "1" or "12".
																							json.put("period", Integer.toString(period));
																							
																							// The single product sent with its code, its
																							// description passed through
																							// PrintUtils.replaceFunnyCharacters, and the total
																							// for all months as its price.
																							JSONObject product = new JSONObject();
																							
																							product.put("code", productCode);
																							product.put("desc", PrintUtils.replaceFunnyCharacters(productDesc));
																							product.put("price", tamt);
																							
																							JSONArray addproducts = new JSONArray();
																							addproducts.put(product);
																							
																							// addproducts is an array, but holds only this one
																							// product.
																							json.put("addproducts", addproducts);
			
																							StringEntity se = new StringEntity(
																									json.toString());
																							se.setContentType(new BasicHeader(
																									HTTP.CONTENT_TYPE,
																									"application/json"));
																							post.setEntity(se);
																							response = client.execute(post);
			
																							String r = EntityUtils
																									.toString(response.getEntity());

																							JSONObject jsonResponse = new JSONObject(
																									r);

																							// All keys below are read with throwing getters, so
																							// a refusal has to carry them too.
																							boolean success = jsonResponse
																									.getBoolean("success");
																							
																							final String errorDescription_EN = jsonResponse
																									.getString("errorDescription_EN");
																							final String errorDescription_POR = jsonResponse
																									.getString("errorDescription_POR");
																							
																							mustalr = jsonResponse.getBoolean("mustALR");
																							alrid = jsonResponse.getString("aLRclientMsgID");
																							clientMsgID = jsonResponse.getString("clientMsgID");
																							
																							price = jsonResponse.getDouble("price");
																							rcpt = jsonResponse.getString("rcpt");
																							receiptNo = jsonResponse.getString("receiptNo");
																							smsrcpt = jsonResponse.getString("smsrcpt");
																							transactionNo = jsonResponse.getString("transactionNo");
																						
																							// Display text is worked out before success is
																							// tested, as on page 2.
																							String display = MainActivity.displayPrint(rcpt);
																								
																							// A successful payment opens the confirmation screen
																							// and finishes the activity through the fragment's
																							// own reference.
																							if (success) { // SUCCESFUL
																										
																								//OPEN NEW ACTIVITY HERE
																								
																								Intent intent = new Intent(DstvPage3Fragment.this.getActivity(),AirtimeConfirmationActivity.class);

																								intent.putExtra("rcpt", rcpt);
																								intent.putExtra("smsrcpt", smsrcpt);

																								intent.putExtra("display", display);
																								startActivity(intent);
																								
																								DstvPage3Fragment.this.getActivity().finish();
																							} else { // FAILED
																									
																								// A refusal with mustALR set goes to doALR;
																								// otherwise the error dialog finishes the activity
																								// when closed.
																								if(mustalr) {
																									doALR(alrid, getActivity());
																								} else {
																								
																										getActivity().runOnUiThread(new Runnable() {
																										     public void run() {
																										    	 
																										AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
																										
																										if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
																											ad.setTitle(R.string.vouchers);
																											ad.setMessage(errorDescription_EN);
																										} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
																											ad.setTitle(R.string.vouchers_por);
																											ad.setMessage(errorDescription_POR);
																										} 
																										
																										ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			
																											public void onClick(DialogInterface dialog, int which) {
																												dialog.dismiss();
																												getActivity().finish();
																												
																											}
																										});
			
																										ad.show();
			
																											    }
																											   });
																								}
																									
																							}
			
																					} catch (Exception e) {
																						e.printStackTrace();
																						MainActivity.showRequestError(getActivity());
																					}
			
																					// Quit first, so the loop drains queued work and the
																					// thread ends.
																					Looper.myLooper().quitSafely();
																					Looper.loop(); // Loop in
																									// the
																									// message
																									// queue
																				}//run
																			};//thread
																			
																			// The same smartcard test guards the start of the
																			// payment thread.
																			if(!smartcardnumber.equals("")) {
																				t.start();
																			} else {
																				
																				if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
																					displayMessage("MULTICHOICE", "Please ensure Smart Card is correct and try again");
																				} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
																					displayMessage("MULTICHOICE", "Por favor verifique se o numero do cliente ou do Smart Card estão correctos e tente de novo");
																				}
																			}
																			
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																		
																		// The product dialog closes once the thread is
																		// started.
																		dialog.cancel();
																		
																	}
																});
															// Cancel only closes the dialog; period keeps its
															// last value, but a later payment needs a box ticked
															// in its own dialog.
															builder.setNegativeButton("CANCEL",
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int id) {
																			dialog.cancel();
																		}
																	});
															builder.show();
					    }
					});
											}
										
										});
										
										// Set after the loop, so the adapter starts with the full
										// list.
										lvDstvPage3Products.setAdapter(l);

										
									}
								});
							} else { //FAILED
								
								// A refused products request with mustALR set goes to doALR;
								// otherwise the error dialog finishes the activity.
								if(mustalr) {
									doALR(alrid, getActivity());
								} else {
									
									getActivity().runOnUiThread(new Runnable() {
									     public void run() {
									    	 
									AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
									
									if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
										ad.setTitle(R.string.vouchers);
										ad.setMessage(errorDescription_EN);
									} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
										ad.setTitle(R.string.vouchers_por);
										ad.setMessage(errorDescription_POR);
									} 
									
									ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											getActivity().finish();
										}
									});

									ad.show();

									    }
									   });
								}
								
							}

						} catch (Exception e) {
							e.printStackTrace();
							MainActivity.showRequestError(getActivity());
						}

						// Quit first, so the loop drains queued work and the thread ends.
						Looper.myLooper().quitSafely();
						Looper.loop(); // Loop in the message queue

					}//run
				};//thread
				
				// The products request starts only with a non-empty smartcard number.
				if(!smartcardnumber.equals("")) {
					t.start();
				} else {
					
					if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
						displayMessage("MULTICHOICE", "Please ensure Smart Card is correct and try again");
					} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
						displayMessage("MULTICHOICE", "Por favor verifique se o numero do cliente ou do Smart Card estão correctos e tente de novo");
					}
				}
				
				// Shown on the UI thread right after the request thread starts, in English
				// whatever the language setting.
				Toast.makeText(getActivity(), "PLEASE WAIT...", Toast.LENGTH_LONG).show();

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return view;
			
		}//onCreateView
		
	}//DstvPage3Fragment
	
	/**
	 * Sends an advice request for a refused transaction whose reply set mustALR, passing its
	 * aLRclientMsgID as adviceReqMsgID. It runs on its own thread and returns at once. On success
	 * it opens the confirmation screen through MainActivity.mContext; otherwise it shows a dialog
	 * through displayMessage. activity is used only to reach the telephony service.
	 */
	private static void doALR(final String alrID, final Activity activity) {

		final Thread t = new Thread() {

			@Override
			public void run() {
				// The looper prepared here is what displayMessage captures and later quits, which
				// lets the final loop return.
				Looper.prepare(); // For Preparing Message Pool for the child
									// Thread
				HttpClient client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(),
						10000); // Timeout Limit
				HttpResponse response;
				JSONObject json = new JSONObject();

				try {

					// A new message ID for the advice request itself, separate from the alrID
					// being sent.
					MainActivity.lastClientMsgID = Integer
							.toString(Integer
									.parseInt(MainActivity.lastClientMsgID) + 1);

					HttpPost post = new HttpPost(MainActivity.URL_ADVICE);

					json.put("cellNumber", MainActivity.CELLNUMBER);
					json.put("password", MainActivity.PASSWORD);
					json.put("adviceReqMsgID", alrID);
					json.put("clientMsgID", MainActivity.lastClientMsgID);
					json.put("clientTerminalID", MainActivity.CELLNUMBER);

					// Unlike the payment requests, every language sends a value: Portuguese sends
					// "PORTUGUESE", and anything else is sent as English.
					if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE))
						json.put("rcptLang", "PORTUGUESE");
					else
						json.put("rcptLang", MainActivity.ENGLISH);

					try {
						// The imei comes from the passed activity; a missing permission or a null
						// id sends an empty string.
						json.put("imei", ((TelephonyManager) activity
								.getSystemService(TELEPHONY_SERVICE))
								.getDeviceId().toString());
					} catch (SecurityException e) {
						json.put("imei", "");
					} catch (Exception e) {
						json.put("imei", "");
					}

					StringEntity se = new StringEntity(json.toString());
					se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
							"application/json"));
					post.setEntity(se);
					response = client.execute(post);

					String r = EntityUtils.toString(response.getEntity());
					
					JSONObject jsonResponse = new JSONObject(r);

					// Only success and the two descriptions are read unconditionally, so a refusal
					// need not carry rcpt or smsrcpt.
					boolean success = jsonResponse.getBoolean("success");
					final String errorDescription_EN = jsonResponse
							.getString("errorDescription_EN");
					final String errorDescription_POR = jsonResponse
							.getString("errorDescription_POR");

					if (success) {
						
						// Local rcpt and smsrcpt hide the statics of the same name, so an advice
						// result does not change the stored receipt fields.
						String rcpt = jsonResponse.getString("rcpt");
						String display = MainActivity.displayPrint(rcpt);
						
						String smsrcpt = jsonResponse.getString("smsrcpt");
						
						// Started from MainActivity.mContext rather than the DSTV activity, which
						// is not finished here.
						Intent intent = new Intent(MainActivity.mContext,AirtimeConfirmationActivity.class);

						intent.putExtra("rcpt", rcpt);
						intent.putExtra("smsrcpt", smsrcpt);
						intent.putExtra("display", display);
						MainActivity.mContext.startActivity(intent);
						// Quit first, so the loop runs what is already queued and returns, and
						// the thread ends.
						Looper.myLooper().quitSafely();
						
					} else {
						
						// On failure, displayMessage is called from this worker. It swallows any
						// error while showing the dialog, which runs on this thread's looper and
						// quits it when closed.
						if(MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
							DstvActivity.displayMessage("VOUCHERS", errorDescription_EN);
						} else if(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
							DstvActivity.displayMessage("RECARGA", errorDescription_POR);
						} 
						
					}

				} catch (Exception e) {
					e.printStackTrace();
					// The title follows the language, but the message is the fixed English text
					// whatever the language.
					DstvActivity.displayMessage(MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE) ? "RECARGA" : "VOUCHERS", "Error, please try again");
				}

				// On success quitSafely already ran, so this returns once the queue is drained; on
				// failure it runs the error dialog until its dismissal quits the looper.
				Looper.loop(); // Loop in the message queue
			}// run

		};// t

		// doALR does not wait for the result; the calling worker goes on to its own quit and ends.
		t.start();

	}//doALR

}//DstvActivity
