/*
 * Runs the home screen: a ViewPager of service pages, buttons that jump to pages or open other
 * screens, a balance button, and static state and helpers that other screens read. onCreate sets
 * up the pager and buttons and starts the POS SDK, which reports back through a callback. It then
 * shows the stored balance, starts the message fetch, runs the version check and the optional
 * test-expiry check, and asks for permissions, in that order. Each network call runs on its own
 * thread, posts a JSON body carrying the stored cell number and password, and passes UI changes
 * back through runOnUiThread. onActivityResult turns result codes from a started screen into
 * button labels and the product code held in VOUCHER_REQUEST, and displayPrint turns tagged
 * receipt text into HTML.
 */
package com.ixlanix.topupmobi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.weipass.pos.sdk.Printer;
import cn.weipass.pos.sdk.ServiceManager;
import cn.weipass.pos.sdk.Weipos;
import cn.weipass.pos.sdk.impl.WeiposImpl;

import com.android.print.sdk.PrinterInstance;
import com.google.common.base.Splitter;
import com.ixlanix.topupmobi.activities.AirtimeConfirmationActivity;
import com.ixlanix.topupmobi.activities.RewardsActivity;
import com.ixlanix.topupmobi.activities.SettingsActivity;
import com.ixlanix.topupmobi.classes.Resources;
import com.ixlanix.topupmobi.fragments.AccountFragment;
import com.ixlanix.topupmobi.fragments.AirtimeFragment;
import com.ixlanix.topupmobi.fragments.AquaFragment;
import com.ixlanix.topupmobi.fragments.DiscountFragment;
import com.ixlanix.topupmobi.fragments.DstvFragment;
import com.ixlanix.topupmobi.fragments.ElectricityFragment;
import com.ixlanix.topupmobi.fragments.INSSFragment;
import com.ixlanix.topupmobi.fragments.ReportFragment;
import com.ixlanix.topupmobi.printer.IPrinterOpertion;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Activity
 * Hosts the service fragments in a ViewPager and shows the client balance.
 */
public class MainActivity extends FragmentActivity
{
	
	/**
	 * Context
	 */
	public static Context mContext;
	
	/**
	 * The two values appPrinter can hold; it starts on the Bluetooth one.
	 */
	public static final String DEVICE_PRINTER_ACLAS = "device.printer.aclas";
	public static final String DEVICE_PRINTER_BLUETOOTH = "device.printer.bluetooth";
	public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	
	/**
	 * Read once when the class loads, so a later locale change is not picked up.
	 * getDisplayLanguage names the language in the default locale, so an English device gives
	 * "ENGLISH" and a Portuguese one gives "PORTUGUÊS" after toUpperCase, matching the constants
	 * below.
	 */
	public static String LANGUAGE = Locale.getDefault().getDisplayLanguage().toUpperCase();
	/**
	 * Both are null until assigned and are sent in every request body built here. Android's
	 * JSONObject.put with a null value drops the key instead of storing null.
	 */
	public static String PASSWORD;
	public static String CELLNUMBER;
	
	/**
	 * Every language branch in this class compares LANGUAGE with these two constants. On a device
	 * in any other language, neither branch runs, so such dialogs get no title or message and such
	 * toasts are not shown.
	 */
	public static String ENGLISH = "ENGLISH";
	public static String PORTUGUESE = "PORTUGUÊS";
		
	// SERVER PORT FOR APP WEB SERVICES
	public static String serverPort = "18443";
	
	// URL FOR WEB SERVICES
	public static String URL_LOGIN = "https://mobile-service.example:" + serverPort + "/MobiService.svc/Login";
	public static String URL_REGISTER = "https://mobile-service.example:" + serverPort + "/MobiService.svc/Register";
	public static String URL_ACTIVATE = "https://mobile-service.example:" + serverPort + "/MobiService.svc/Activate";
	public static String URL_VOUCHER = "https://mobile-service.example:" + serverPort + "/MobiService.svc/Voucher";
	public static String URL_VOUCHERINFO = "https://mobile-service.example:" + serverPort + "/MobiService.svc/VoucherInfo";
	public static String URL_CONFIRMCUSTOMER = "https://mobile-service.example:" + serverPort + "/MobiService.svc/ConfirmCustomer";
	public static String URL_CREDITVEND = "https://mobile-service.example:" + serverPort + "/MobiService.svc/CreditVend";
	public static String URL_KEYCHANGE = "https://mobile-service.example:" + serverPort + "/MobiService.svc/KeyChange";
	public static String URL_KEYCHANGECONFIRM = "https://mobile-service.example:" + serverPort + "/MobiService.svc/KeyChangeConfirm";
	public static String URL_REPRINTKEYCHANGE = "https://mobile-service.example:" + serverPort + "/MobiService.svc/ReprintKeyChange";
	public static String URL_AQUACONFIRMCUSTOMER = "https://mobile-service.example:" + serverPort + "/MobiService.svc/AQUAConfirmCustomer";
	public static String URL_AQUAPAYMENT = "https://mobile-service.example:" + serverPort + "/MobiService.svc/AQUAPayment";
	public static String URL_REPRINT = "https://mobile-service.example:" + serverPort + "/MobiService.svc/Reprint";
	/**
	 * getBalance posts to this endpoint. getMessages posts to URL_MESSAGES for the list and to
	 * URL_MESSAGE once for each listed id.
	 */
	public static String URL_CLIENTINFO = "https://mobile-service.example:" + serverPort + "/MobiService.svc/ClientInfo";
	public static String URL_SAVECLIENTINFO = "https://mobile-service.example:" + serverPort + "/MobiService.svc/SaveClientInfo";
	public static String URL_CHANGEPASSWORD = "https://mobile-service.example:" + serverPort + "/MobiService.svc/ChangePassword";
	public static String URL_STATEMENT = "https://mobile-service.example:" + serverPort + "/MobiService.svc/Statement";	
	public static String URL_STATEMENTRCPT = "https://mobile-service.example:" + serverPort + "/MobiService.svc/StatementRcpt";	
	public static String URL_REWARDINFO = "https://mobile-service.example:" + serverPort + "/MobiService.svc/RewardInfo";
	public static String URL_CLAIMREWARD = "https://mobile-service.example:" + serverPort + "/MobiService.svc/ClaimReward";
	public static String URL_ADVICE = "https://mobile-service.example:" + serverPort + "/MobiService.svc/Advice";
	public static String URL_LASTVOUCHER = "https://mobile-service.example:" + serverPort + "/MobiService.svc/LastVoucher";
	public static String URL_LASTELECTRICITY = "https://mobile-service.example:" + serverPort + "/MobiService.svc/LastElectricity"; 
	public static String URL_MOZPINRECHARGE = "https://mobile-service.example:" + serverPort + "/MobiService.svc/MozPinRecharge";
	public static String URL_RECOVERPASSWORD = "https://mobile-service.example:" + serverPort + "/MobiService.svc/RecoverPwd";
	public static String URL_RESETPASSWORD = "https://mobile-service.example:" + serverPort + "/MobiService.svc/ResetPwd";
	public static String URL_SALES = "https://mobile-service.example:" + serverPort + "/MobiService.svc/Sales";
	public static String URL_MESSAGES = "https://mobile-service.example:" + serverPort + "/MobiService.svc/Messages";
	public static String URL_MESSAGE = "https://mobile-service.example:" + serverPort + "/MobiService.svc/Message";
	public static String URL_MCELRECHARGE = "https://mobile-service.example:" + serverPort + "/MobiService.svc/mCelRecharge";
	public static String URL_VODACOMRECHARGE = "https://mobile-service.example:" + serverPort + "/MobiService.svc/vodacomRecharge";
	public static String URL_MOVITELRECHARGE = "https://mobile-service.example:" + serverPort + "/MobiService.svc/movitelRecharge";
	public static String URL_STARCONFIRMCUSTOMER = "https://mobile-service.example:" + serverPort + "/MobiService.svc/StarConfirmCustomer";
	public static String URL_STARPAYMENT = "https://mobile-service.example:" + serverPort + "/MobiService.svc/StarPayment";
	public static String URL_TVCABOCONFIRMCUSTOMER = "https://mobile-service.example:" + serverPort + "/MobiService.svc/TVCaboConfirmCustomer";
	public static String URL_TVCABOPAYMENT = "https://mobile-service.example:" + serverPort + "/MobiService.svc/TVCaboPayment";
	public static String URL_DSTVCONFIRMCUSTOMER = "https://mobile-service.example:" + serverPort + "/MobiService.svc/DSTVConfirmCustomer";
	public static String URL_DSTVACCOUNTPMTDUE = "https://mobile-service.example:" + serverPort + "/MobiService.svc/DSTVAccountPmntDue";
	public static String URL_DSTVSUBMITPAYMENT = "https://mobile-service.example:" + serverPort + "/MobiService.svc/DSTVSubmitPayment";
	public static String URL_DSTVAVAILABLEPRODUCTS = "https://mobile-service.example:" + serverPort + "/MobiService.svc/DSTVAvailableProducts";
	public static String URL_ZAPAVAILABLEPRODUCTS = "https://mobile-service.example:" + serverPort + "/MobiService.svc/ZAPAvailableProducts";
	public static String URL_ZAPPAYMENT = "https://mobile-service.example:" + serverPort + "/MobiService.svc/ZAPPayment";
	public static String URL_INSSCB = "https://mobile-service.example:" + serverPort + "/MobiService.svc/INSSCB";
	public static String URL_INSSPMNT = "https://mobile-service.example:" + serverPort + "/MobiService.svc/INSSPMNT";
	
	// size of Files
	public static final long fileSize = 8000000;
	
	/**
	 * df always gives two decimals and at least one integer digit, so 5 becomes "5.00". Both
	 * formats use DecimalFormat's default half-even rounding: df turns 1234.567 into "1234.57",
	 * and nf turns 2.5 into "2" and 3.5 into "4".
	 */
	public static DecimalFormat df = new DecimalFormat("##0.00");
	public static DecimalFormat nf = new DecimalFormat("##0");
	/**
	 * A single static instance shared by every caller. SimpleDateFormat keeps internal state while
	 * formatting, so threads must not use it at the same time.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Compared with the installed versionName in checkVersion. At "0.0.0" it encodes to 0, so the
	 * update dialog appears only once this holds a higher version.
	 */
	public static String versionServer = "0.0.0";
	public static String appPrinter = DEVICE_PRINTER_BLUETOOTH;
	/**
	 * A display string only; checkVersion reads the installed version from the package manager,
	 * not from this field.
	 */
	public static String appVersion = "Version 1.0.61";
	
	/**
	 * Only read in onCreate to fill the balance button. getBalance updates the label but not this
	 * field.
	 */
	public static double balance;
	public static String lastClientMsgID;
	public static boolean lastClientMsgIDComplete;
	public static String lastClientIncompleteMsgID;
	
	/**
	 * When true, onCreate calls isAppValid, which compares the current time with validDate.
	 */
	public static boolean test = false;
	/**
	 * The deprecated Date constructor takes the year minus 1900 and a zero-based month, which is
	 * why both adjustments appear in the arguments.
	 */
	public static Date validDate = new Date(2020-1900,8-1,14,23,59,59);
	
	public static PrinterInstance mPrinter;
	
	public static boolean isPrinterConnected = false;
	
	public static IPrinterOpertion myOpertion;
	
	/**
	 * Set to "FINISHED" in onCreate. onActivityResult replaces it with the product code of the
	 * chosen denomination.
	 */
	public static String VOUCHER_REQUEST;
	
	/**
	 * Static so that code holding no activity reference can switch pages. It refers to the pager
	 * of the most recently created MainActivity.
	 */
	public static ViewPager pager;
	/**
	 * Written on the getBalance worker thread and then read by the Runnable it posts to the UI
	 * thread. The leading and trailing spaces match the label set in onCreate.
	 */
	private String mBalance = " -.-- MT ";
	
	public static Resources appResources = new Resources();
		
	private Button btnMainBalance;
	
	/**
	 * Stays null until the SDK's onInitOk callback runs.
	 */
	private ServiceManager mServiceManager = null;
	
	/**
	 * Null until onInitOk opens it, and it stays null if openPrinter throws, because that
	 * exception is swallowed. Callers must check for null before printing.
	 */
	public static Printer printer = null;
	
	/**
	 * Stays false unless the SDK reports a device type of "2s".
	 */
	private boolean is2s = false;
	

	/**
	 * Replaces each listed accented Portuguese letter, lower and upper case, with its plain
	 * letter. Other characters pass through unchanged, so "Informação" becomes "Informacao". A
	 * null argument throws a NullPointerException on the first replace.
	 */
	public static String replaceCharacters(String str)
	{
    	String _str = str;
    	_str = _str.replace("ã", "a");
    	_str = _str.replace("á", "a");
    	_str = _str.replace("à", "a");
    	_str = _str.replace("â", "a");
    	_str = _str.replace("ç", "c");
    	_str = _str.replace("é", "e");
    	_str = _str.replace("ê", "e");
    	_str = _str.replace("í", "i");
    	_str = _str.replace("õ", "o");
    	_str = _str.replace("ó", "o");
    	_str = _str.replace("ô", "o");
    	_str = _str.replace("ú", "u");
    	_str = _str.replace("ü", "u");
    	_str = _str.replace("Ã", "A");
    	_str = _str.replace("Á", "A");
    	_str = _str.replace("À", "A");
    	_str = _str.replace("Â", "A");
    	_str = _str.replace("Ç", "C");
    	_str = _str.replace("É", "E");
    	_str = _str.replace("Ê", "E");
    	_str = _str.replace("Í", "I");
    	_str = _str.replace("Õ", "O");
    	_str = _str.replace("Ó", "O");
    	_str = _str.replace("Ô", "O");
    	_str = _str.replace("Ú", "U");
    	_str = _str.replace("Ü", "U");
	return _str;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		// Assigned before anything else, so helpers that read the static context see this activity
		// once onCreate has begun.
		mContext = this;
				
		Button btn;
	
		pager = (ViewPager) findViewById(R.id.vpSelection);
		// The adapter is handed the support FragmentManager, so page fragments survive as long as
		// the activity does.
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));				

		// Resets the shared product code each time the home screen is created, before any result
		// can set a new one.
		VOUCHER_REQUEST = "FINISHED";
		
		// init returns at once, and the listener is called later. Until onInitOk runs,
		// mServiceManager, printer and is2s keep their defaults.
		WeiposImpl.as().init(this,
				new Weipos.OnInitListener(){
			@Override
			public void onInitOk() {
				String _deviceInfo = WeiposImpl.as().getDeviceInfo();	
				System.out.println("deviceInfo ------------------ " + _deviceInfo);
				
				// When the SDK returns no device info, is2s keeps its current value and the
				// service manager and printer are still opened.
				if(_deviceInfo != null){
					try {
						JSONObject json = new JSONObject(_deviceInfo);
						if (json.has("deviceType")){
							String deviceType = json.getString("deviceType");
							// Only "2" and a case-insensitive "2s" change the flag; any other
							// deviceType leaves it as it was. Malformed JSON only prints a stack
							// trace, and setup continues.
							if (deviceType.equals("2")) is2s = false;
							else if (deviceType.equalsIgnoreCase("2s")) is2s = true;
						}
						else is2s = false; 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				mServiceManager = WeiposImpl.as().openServiceManager();
				try{
					printer = WeiposImpl.as().openPrinter();
				}catch(Exception e){}							
			}
			@Override
			public void onError(final String message) {
				// The SDK may call onError off the main thread, and Toast must be shown from it,
				// hence the hop.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {					
						Toast.makeText(MainActivity.this,  message, Toast.LENGTH_SHORT).show();					
					}				
				});
			}
			@Override
			public void onDestroy(){
			}
		});

		// The same local variable is reused for each button once its listener has been attached.
		btn = (Button) findViewById(R.id.ibtnMainVouchers);
		btn.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{
				// Pager indices follow MyPagerAdapter.getItem: 0 is AirtimeFragment, 1 is
				// ElectricityFragment, and 6 is AccountFragment.
				pager.setCurrentItem(0);
			}
		});
		
		btn = (Button) findViewById(R.id.ibtnMainElectricity);
		btn.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{			
				pager.setCurrentItem(1);
			}
		});	
		
		btn = (Button) findViewById(R.id.ibtnMainAccount);
		btn.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{			
				pager.setCurrentItem(6);
			}
		});	
		
		ImageButton ibtn;
		ibtn = (ImageButton) findViewById(R.id.ibtnMainSettings);
		ibtn.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{			
				// Opens the settings screen on top of this one. No result is requested, so it does
				// not reach onActivityResult.
				Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});
		
		btn = (Button) findViewById(R.id.btnMainExit);
		btn.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{			
				// Ends the whole process at once with status 1. Activity lifecycle callbacks such
				// as onDestroy do not run.
				System.exit(1);				
			}
		});	
		
		
		ImageButton iBtn;
		iBtn = (ImageButton) findViewById(R.id.ibtnMainRewards);
		iBtn.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{			
				Intent intent = new Intent(MainActivity.this, RewardsActivity.class);
				startActivity(intent);
			}
		});	
		
		Button btnMsg;
		btnMsg = (Button) findViewById(R.id.btnMessages);
		btnMsg.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{			

				try {
					// Hands the page to whatever app handles ACTION_VIEW. If none is installed,
					// startActivity throws and the catch below shows a localized failure toast.
					Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://mobile-service.example/Client/Messages.aspx"));
					startActivity(myIntent);					
				} catch (Exception e) {
					if (LANGUAGE.equals(ENGLISH)) Toast.makeText(MainActivity.this, R.string.account_failed, Toast.LENGTH_LONG).show();
					else if (LANGUAGE.equals(PORTUGUESE)) Toast.makeText(MainActivity.this, R.string.account_failed_por, Toast.LENGTH_LONG).show();
				}
				
			}
		});	
		
	
		btnMainBalance = (Button) findViewById(R.id.btnMainBalance);
		btnMainBalance.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{	
				// Each tap starts a new worker thread, so quick repeated taps can run several
				// balance requests at once.
				getBalance();
			}
		});	
		
		
		// Shows the stored static balance until a getBalance reply arrives. At the default of 0
		// the label reads " 0.00 MT ".
		btnMainBalance.setText(" " + df.format(balance) + " MT ");
			
		// getMessages returns at once after starting its thread. checkVersion and GetPermissions
		// then run on the UI thread without waiting for it.
		getMessages();			
		
		checkVersion();
		
		if (test) isAppValid();
		
 		// Called last so that the permission prompt appears after the other onCreate work has been
 		// set up.
 		GetPermissions();
	}

	
	/**
	 * The request code passed with the permission request, used to tell apart its result callback.
	 */
	public static int PERMISSIONS_REQUEST = 1111;
	
	private void GetPermissions() {		
		// Asks for every permission the app's manifest declares, not only the ones needed on this
		// screen.
		ActivityCompat.requestPermissions(this, retrievePermissions(this), PERMISSIONS_REQUEST);
	}	
	
	/**
	 * Reads the requested-permission list of the calling app's own package from the
	 * PackageManager.
	 */
	public static String[] retrievePermissions(Context context) {
		String[] result;
		try {
			result = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			// The package being looked up is the caller's own, so NameNotFoundException is turned
			// into an unchecked exception instead of being declared.
			throw new RuntimeException("This should have never happened.", e);
		}
		return result;
	}
	
	/**
	 * FragmentPagerAdapter keeps each created fragment in the FragmentManager, so getItem runs
	 * only the first time a page needs its fragment, not on every swipe.
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter
	{
		public MyPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public Fragment getItem(int i)
		{
			Fragment fragment = null;
			// Each index maps to one service page; any index outside the listed cases falls back
			// to a new AirtimeFragment.
			switch(i)
			{
				case 0: 
					fragment = AirtimeFragment.newInstance();
					break;
				case 1:
					fragment = ElectricityFragment.newInstance();
					break;
				case 2:				
					fragment = DstvFragment.newInstance();
					break;
				case 3:				
					fragment = AquaFragment.newInstance();
					break;
				case 4:				
					fragment = INSSFragment.newInstance();
					break;
				case 5:
					fragment = ReportFragment.newInstance();
					break;
				case 6:
					fragment = AccountFragment.newInstance();
					break;	
				case 7:
					fragment = DiscountFragment.newInstance();
					break;
				default:
					fragment = AirtimeFragment.newInstance();				
					break;					
			}
			return fragment;
		}
		
		@Override
		public int getCount()
		{
			// The pager asks only for positions below this count, so pages 0 to 6 are shown.
			return 7;
		}		
	}
	
	
	
	
	/**
	 * Fetches the client balance in the background and writes it to the balance button. The method
	 * returns at once, and any failure before a reply is parsed leaves the label as it was.
	 */
	private void getBalance()
	{	
		
		Thread thread = new Thread()
		{
			@Override
			public void run() 
			{
				// Looper.prepare lets code on this thread create Handlers. The looper is quit just
				// before Looper.loop at the end, so the loop runs what is already queued and
				// returns, and the thread ends after the request.
				Looper.prepare();
			
				// A new client per call. Only the connect timeout is set, to 10000 ms, so a slow
				// reply after connecting is not limited by it.
				HttpClient client = new DefaultHttpClient();		
		    	HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
		    	HttpResponse response;
		    	JSONObject json = new JSONObject();
		    	    	
		    	try
				{ 
		    		HttpPost post = new HttpPost(URL_CLIENTINFO);		    		
		    		
		    		json.put("cellNumber", CELLNUMBER);
		    		json.put("password", PASSWORD);
		            
					try
			    	{
		            	// The device ID is optional in the request. It becomes an empty string
		            	// when reading it is denied (SecurityException) or when getDeviceId
		            	// returns null (NullPointerException on toString).
		            	final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			        	final String tmDevice;
			        	tmDevice = tm.getDeviceId().toString();
			        	json.put("imei", tmDevice);
			    	} catch (SecurityException e) {
			    		json.put("imei", "");
			    	} catch (Exception e) {
			    		json.put("imei", "");
		            }
					
		    		StringEntity se = new StringEntity(json.toString());
		    		se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
		    		post.setEntity(se);
		    		response = client.execute(post);
		    		
		    		// The reply must contain success, both error descriptions and balance. If any
		    		// key is missing, the getter throws a JSONException, the catch below handles
		    		// it, and the label is left unchanged.
		    		String _response = EntityUtils.toString(response.getEntity());		    		
		    		JSONObject _json = new JSONObject(_response);
		    		boolean succses = _json.getBoolean("success");
		    		String errorDescription_EN =  _json.getString("errorDescription_EN");
		    		String errorDescription_POR =  _json.getString("errorDescription_POR");
		    		double _balance = _json.getDouble("balance");			    		
		    		if (succses)
		    		{		    			
		    			// For example, a balance of 1234.5 gives " 1234.50 MT ".
		    			mBalance = " " + df.format(_balance) + " MT ";
		    			
		    			MainActivity.this.runOnUiThread(new Runnable()
			    		{
							public void run()
							{
								btnMainBalance.setText(mBalance);
				    		}
						});
		    			
		    		}   
		    		else
		    		{
		    			// When the server reports failure, the label is reset to the unknown
		    			// placeholder instead of keeping an old figure.
		    			mBalance = " -.-- MT ";
		    			MainActivity.this.runOnUiThread(new Runnable()
			    		{
							public void run()
							{
								btnMainBalance.setText(mBalance);
				    		}
						});
		    			
		    		}
				} 
				catch (Exception e) 
				{
					// A network or parse error is only logged. No dialog is shown and the button
					// keeps its text.
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		
		thread.start();		
		
	}
	    
	
	/**
	 * Fetches the client's message list, then starts a separate request for each listed message.
	 * Each unread one is shown on a receipt-style screen, and a refused list or message request
	 * shows a localized alert.
	 */
	private void getMessages()
	{		
		try
		{
		Thread thread = new Thread()
		{
		     @Override
			public void run() 
		     {
		    	 Looper.prepare(); 	 			
		    	 HttpClient client = new DefaultHttpClient();		
		    	 HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
		    	 HttpResponse response;
		    	 JSONObject json = new JSONObject();
		    	    	
		    	 try
		    	 { 
		    		 HttpPost post = new HttpPost(URL_MESSAGES);		    		
		    		
		    		 json.put("cellNumber", CELLNUMBER);
		    		 json.put("password", PASSWORD);
			 	        	 	    		 	
					 // rcptLang is set only for the two supported languages; for any other
					 // language the key is left out.
					 if (LANGUAGE.equals(ENGLISH)) json.put("rcptLang", "ENGLISH");
					 else if (LANGUAGE.equals(PORTUGUESE)) json.put("rcptLang", "PORTUGUESE");
					 // maxid and qty are sent as 0 in this call.
					 json.put("maxid", 0);
					 json.put("qty", 0);
					 
					 try
				     {
			        	 final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			        	 final String tmDevice;
			        	 tmDevice = tm.getDeviceId().toString();
			        	 json.put("imei", tmDevice);
					 } catch (SecurityException e) {
						 json.put("imei", "");
					 } catch (Exception e) {
						 json.put("imei", "");
			         }			 
		    		
		    		StringEntity se = new StringEntity(json.toString());
		    		se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
		    		post.setEntity(se);
		    		response = client.execute(post);
		    		
		    		String _response = EntityUtils.toString(response.getEntity());		    		
		    		JSONObject _json = new JSONObject(_response);
		    		boolean succses = _json.getBoolean("success");
		    		String errorDescription_EN =  _json.getString("errorDescription_EN");
		    		String errorDescription_POR =  _json.getString("errorDescription_POR");			    		
						         
					if (succses)
					{		
						// An empty array starts no further requests. Each element must carry date,
						// dateRead, id and title, or the getter throws and the rest of the loop is
						// skipped.
						JSONArray message = _json.getJSONArray("messages");
		                for(int i = 0; i < message.length(); i++)
		                {
		                	JSONObject m = message.getJSONObject(i);
		                	final String date = m.getString("date");
		                	// The message is treated as unread exactly when dateRead is an empty
		                	// string; the inner thread tests this before opening the screen.
		                	final String dateRead = m.getString("dateRead");
		                	final String id = m.getString("id");
		                	final String title = m.getString("title");
		                	
		                	// Fetch each message; unread ones are shown in the confirmation screen
		                	Thread thread = new Thread() {
		           		     @Override
		           			public void run() 
		           		     {
		           		    	 Looper.prepare(); 	 			
		           		    	 HttpClient client = new DefaultHttpClient();		
		           		    	 HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
		           		    	 HttpResponse response;
		           		    	 JSONObject json = new JSONObject();
		           		    	    	
		           		    	 try
		           		    	 { 
		           		    		 HttpPost post = new HttpPost(URL_MESSAGE);		    		
		           		    		
		           		    		 json.put("cellNumber", CELLNUMBER);
		           		    		 json.put("password", PASSWORD);
		           			 	        	 	    		 	
		           					 if (LANGUAGE.equals(ENGLISH)) json.put("rcptLang", "ENGLISH");
		           					 else if (LANGUAGE.equals(PORTUGUESE)) json.put("rcptLang", "PORTUGUESE");
		           					 // Requests the full text of one message by the id taken from
		           					 // the list reply.
		           					 json.put("id", id);
		           					 
		           					 try
		           				     {
		           			        	 final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		           			        	 final String tmDevice;
		           			        	 tmDevice = tm.getDeviceId().toString();
		           			        	 json.put("imei", tmDevice);
		           					 } catch (SecurityException e) {
		           						 json.put("imei", "");
		           					 } catch (Exception e) {
		           						 json.put("imei", "");
		           			         }			 
		           		    		
		           		    		StringEntity se = new StringEntity(json.toString());
		           		    		se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
		           		    		post.setEntity(se);
		           		    		response = client.execute(post);
		           		    		
		           		    		String _response = EntityUtils.toString(response.getEntity());		    		
		           		    		JSONObject _json = new JSONObject(_response);
		           		    		boolean succses = _json.getBoolean("success");
		           		    		String errorDescription_EN =  _json.getString("errorDescription_EN");
		           		    		String errorDescription_POR =  _json.getString("errorDescription_POR");
		           						         
		           					if (succses)
		           					{		
		           						
		           						// The message object's title and message fields are read
		           						// only on the unread path below.
		           						JSONObject message = _json.getJSONObject("message");		           						
		           						
		           						// Messages that already have a read date are fetched but
		           						// not shown.
		           						if (dateRead.equals(""))
		           						{
		           					        Intent intent = new Intent(MainActivity.this, AirtimeConfirmationActivity.class);
		           					        // The "{AC}{C1}" prefix asks for the title to be
		           					        // centred at the larger size. displayPrint then
		           					        // carries that size over to the message lines that
		           					        // follow.
		           					        intent.putExtra("rcpt",  "{AC}{C1}" + message.getString("title") + "\r\n" + message.getString("message"));
		           					        intent.putExtra("smsrcpt", ""); 
		           					        // The same tagged text is converted to HTML for
		           					        // on-screen display, while rcpt keeps the tags for the
		           					        // printer.
		           					        intent.putExtra("display", displayPrint("{AC}{C1}" + message.getString("title") + "\r\n" + message.getString("message")));
		           					        // Passed as "NONE" together with an empty smsrcpt for
		           					        // these message screens.
		           					        intent.putExtra("icons",  "NONE");
		           					        startActivity(intent);       			
		           						}
		           						
		           					}
		           					else
		           					{
		           						
		           						
		           						// A refused single-message request shows its own alert.
		           						// Several failing messages can therefore stack several
		           						// dialogs.
		           						MainActivity.this.runOnUiThread(new Runnable()
		           			    		{
		           			    		  	@Override
		           			    		   	public void run()
		           			    		   	{	   	    		   		
		           			    		   		
		           			    		   		AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
		           			    		   		
		           			    	    		if (LANGUAGE.equals(ENGLISH))
		           			    	    		{ 
		           			    	    			alert.setTitle(R.string.vouchers);
		           			    	    			alert.setMessage(errorDescription_EN);
		           			    	    		}
		           			    	    		else if (LANGUAGE.equals(PORTUGUESE))
		           			    	    		{
		           			    	    			alert.setTitle(R.string.vouchers_por);
		           			    	    			alert.setMessage(errorDescription_POR);
		           			    	    		}
		           			    	    		alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
		           			    	    		  	public void onClick(DialogInterface dialog, int which) {
		           			    	    		  				dialog.dismiss();                      
		           			    	    		  	}
		           			    	    		});
		           			    	    		alert.show();
		           			     		   	}
		           			     		});		
		           						
		           					}
		           		    	 }
		           		    	 catch(Exception e)
		           		    	 {
		           		    		 e.printStackTrace();
		           		    	 }
		           		    	 
		           		    	 Looper.myLooper().quitSafely();
		           		    	 Looper.loop();
		           		     }				        
		           		};			
		           		// The inner threads run in parallel, so with several unread messages the
		           		// order in which their screens open is not fixed.
		           		thread.start();
		                	
		                	
		                }
	
					}	  
					else
					{
						
						// The list request was refused, so the server's error text is shown in the
						// device language under the vouchers title.
						MainActivity.this.runOnUiThread(new Runnable()
	            		{
	    					@Override
	    					public void run()
	    					{
								
								AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
								
						   		if (LANGUAGE.equals(ENGLISH))
						   		{
						   			alert.setTitle(R.string.vouchers);    	    			
						   			alert.setMessage(errorDescription_EN); 	    			
						   		}
						   		else if (LANGUAGE.equals(PORTUGUESE))
						   		{
						   			alert.setTitle(R.string.vouchers_por); 
						   			alert.setMessage(errorDescription_POR); 
						   		}
						   		alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						   		  	public void onClick(DialogInterface dialog, int which) {
						   		  			dialog.dismiss();                      
						   		  	}
						   		});
						   		alert.show();
								
		    		   	}
	            		});

						
					}
					
		    	 } 
		    	 catch (Exception e) 
		    	 {
		    		 e.printStackTrace();					
		    	 }
		    	 
		    	 Looper.myLooper().quitSafely();
		    	 Looper.loop();

		     }        
		};
		
		thread.start();		
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
				
	}
	
	
	/**
	 * Runs on the UI thread from onCreate, so runOnUiThread below executes its Runnable
	 * immediately.
	 */
	private void checkVersion()
	{
		try
		{
			final int server_version = getVersionNumber(versionServer);
			// If the installed versionName is null, getVersionNumber throws, the catch below logs
			// it, and no dialog is shown.
			final int local_version = getVersionNumber(this.getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName);
			
			// For example, a server version of "1.0.62" (100062) against an installed "1.0.61"
			// (100061) shows the update dialog, while equal or lower versions show nothing.
			if (server_version>local_version)
			{				
					
				this.runOnUiThread(new Runnable() 
				{
					public void run()
					{
						AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
				   		
						if (LANGUAGE.equals(ENGLISH))
						{
							alert.setTitle(R.string.version);    	    			
							alert.setMessage("NEW VERSION AVAILABLE, PLEASE UPDATE YOUR APPLICATION");
						}
						else if (LANGUAGE.equals(PORTUGUESE))
						{
							alert.setTitle(R.string.version_por); 
							alert.setMessage("NOVA VERSAO DISPONIVEL, ATUALIZE SEU APLICATIVO");
						}						
						alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						  	public void onClick(DialogInterface dialog, int which) {
						  			dialog.dismiss();
						  	}
						});
						alert.show();						
					}				
				});
				    			    	
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Shows a test-period dialog: past validDate its OK button closes this activity, and otherwise
	 * it states the end of the test period.
	 */
	public void isAppValid()
	{
		// The comparison uses the device clock, so changing the device time changes the outcome.
		if (Calendar.getInstance().getTime().after(validDate))
		{
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("");
			alert.setMessage("Application is not valid for testing anymore.");
			alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
			{
		  	@Override
		  	public void onClick(DialogInterface dialog, int which)
		  	{
		  		dialog.dismiss();
		  		// Closes only this activity, not other activities in the task.
		  		finish();
		  	}
			});
			alert.show(); 
		}
		else
		{
			AlertDialog alert2 = new AlertDialog.Builder(this).create();
			alert2.setTitle("");
			// Formatted with the shared dateFormat pattern yyyy-MM-dd HH:mm:ss.
			alert2.setMessage("Application is valid until " + dateFormat.format(validDate) + " for testing.");
	  		alert2.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
	  		{
	  			@Override
	  			public void onClick(DialogInterface dialog, int which)
	  			{
	  				dialog.dismiss();
	  			}
	  		});
	  		alert2.show();
		}
	}
	
	
	
	/**
	 * Encodes "major.minor.revision" as one int for comparison, so "2.3.4" gives 203004. Ordering
	 * holds only while minor is below 100 and revision below 1000; "0.100.0" encodes the same as
	 * "1.0.0". A null argument throws before the try.
	 */
	public static int getVersionNumber(String version)
	{
		int major;
		int minor;
		int revision;
		
		int v = 0;
		
		// "major.minor.revision" -> major * 100000 + minor * 1000 + revision
		Iterator<String> iv = Splitter.on(".").split(version).iterator();
		try
		{
			while (iv.hasNext())
			{
				// A non-numeric part such as "1.0.beta" makes parseInt throw, with the same result
				// as a missing part.
				major = Integer.parseInt(iv.next()) * 100000;
				minor = Integer.parseInt(iv.next()) * 1000;
				revision = Integer.parseInt(iv.next());
				v = major + minor + revision;
			}
		}
		catch(Exception e)
		{
			
		}
		
		return v;
	}
	
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        
        // Reuses the login screen's menu resource for this activity's options menu.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        
        return true;
    }
    
	/**
	 * requestCode is ignored, so the meaning of a result comes only from resultCode. Codes 1 to 10
	 * pick a voucher provider and reset the denomination prompt, while three-digit codes pick a
	 * denomination and store its product code in VOUCHER_REQUEST. Any other code, including
	 * RESULT_OK (-1) and RESULT_CANCELED (0), changes nothing.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    	    
	    // Both buttons are looked up in this activity's current view tree. The page holding them
	    // must be attached whenever a matching result code arrives, or setText would be called on
	    // null.
	    Button btnVoucher = (Button) findViewById(R.id.btnVoucher);
	    Button btnDenomination = (Button) findViewById(R.id.btnDenomination);
	    // Choosing a provider resets the denomination button to the select prompt and leaves
	    // VOUCHER_REQUEST as it was.
	    if (resultCode == 1)
	    {
	    	btnVoucher.setText(R.string.voucher_vodacom);	
	    	
	    	if (LANGUAGE.equals(ENGLISH)) btnDenomination.setText(R.string.select);
		    else if (LANGUAGE.equals(PORTUGUESE)) btnDenomination.setText(R.string.select_por);
	    }
	    else if (resultCode == 2)
	    {
	    	btnVoucher.setText(R.string.voucher_mcel);	
	    	
	    	if (LANGUAGE.equals(ENGLISH)) btnDenomination.setText(R.string.select);
		    else if (LANGUAGE.equals(PORTUGUESE)) btnDenomination.setText(R.string.select_por);
	    }
	    else if (resultCode == 3)
	    {
	    	btnVoucher.setText(R.string.voucher_movitel);	 
	    	
	    	if (LANGUAGE.equals(ENGLISH)) btnDenomination.setText(R.string.select);
		    else if (LANGUAGE.equals(PORTUGUESE)) btnDenomination.setText(R.string.select_por);
	    }
	    else if (resultCode == 4)
	    {
	    	btnVoucher.setText(R.string.voucher_tdm);	
	    	
	    	if (LANGUAGE.equals(ENGLISH)) btnDenomination.setText(R.string.select);
		    else if (LANGUAGE.equals(PORTUGUESE)) btnDenomination.setText(R.string.select_por);
	    }
	    else if (resultCode == 5)
	    {
	    	btnVoucher.setText(R.string.voucher_in);	  
	    	
	    	if (LANGUAGE.equals(ENGLISH)) btnDenomination.setText(R.string.select);
		    else if (LANGUAGE.equals(PORTUGUESE)) btnDenomination.setText(R.string.select_por);
	    }
	    else if (resultCode == 6)
	    {
	    	btnVoucher.setText(R.string.voucher_mzp);	
	    	
	    	if (LANGUAGE.equals(ENGLISH)) btnDenomination.setText(R.string.select);
		    else if (LANGUAGE.equals(PORTUGUESE)) btnDenomination.setText(R.string.select_por);
	    }
	    else if (resultCode == 7)
	    {
	    	btnVoucher.setText(R.string.voucher_zap);	
	    	
	    	if (LANGUAGE.equals(ENGLISH)) btnDenomination.setText(R.string.select);
		    else if (LANGUAGE.equals(PORTUGUESE)) btnDenomination.setText(R.string.select_por);
	    }
	    else if (resultCode == 8)
	    {
	    	btnVoucher.setText(R.string.voucher_startimes);	
	    	
	    	if (LANGUAGE.equals(ENGLISH)) btnDenomination.setText(R.string.select);
		    else if (LANGUAGE.equals(PORTUGUESE)) btnDenomination.setText(R.string.select_por);
	    }
	    else if (resultCode == 9)
	    {
	    	btnVoucher.setText(R.string.voucher_tvcabo);	
	    	
	    	if (LANGUAGE.equals(ENGLISH)) btnDenomination.setText(R.string.select);
		    else if (LANGUAGE.equals(PORTUGUESE)) btnDenomination.setText(R.string.select_por);
	    }	    
	    else if (resultCode == 10)
	    {
	    	btnVoucher.setText(R.string.voucher_tmt);	
	    	
	    	if (LANGUAGE.equals(ENGLISH)) btnDenomination.setText(R.string.select);
		    else if (LANGUAGE.equals(PORTUGUESE)) btnDenomination.setText(R.string.select_por);
	    }
	    else if (resultCode == 101)
	    {	
	    	// In the 100s the product code is a prefix plus the amount in nine zero-padded
	    	// characters: 101 gives "VOM000010" for the 10 MT label. The other three-digit groups
	    	// below follow the same shape with their own prefixes.
	    	btnDenomination.setText(R.string.voucher_vodacom_10mt);
	    	VOUCHER_REQUEST = "VOM000010";
	    }
	    else if (resultCode == 102)
	    {
	    	btnDenomination.setText(R.string.voucher_vodacom_20mt);
	    	VOUCHER_REQUEST = "VOM000020";
	    }
	    else if (resultCode == 103)
	    {
	    	btnDenomination.setText(R.string.voucher_vodacom_50mt);  	
	    	VOUCHER_REQUEST = "VOM000050";
	    }	   	    	    
	    else if (resultCode == 104)
	    {
	    	btnDenomination.setText(R.string.voucher_vodacom_100mt);  
	    	VOUCHER_REQUEST = "VOM000100";
	    }
	    else if (resultCode == 105)
	    {
	    	btnDenomination.setText(R.string.voucher_vodacom_200mt);    
	    	VOUCHER_REQUEST = "VOM000200";
	    }
	    else if (resultCode == 106)
	    {
	    	btnDenomination.setText(R.string.voucher_vodacom_500mt);  
	    	VOUCHER_REQUEST = "VOM000500";
	    }
	    else if (resultCode == 107)
	    {
	    	btnDenomination.setText(R.string.voucher_vodacom_1000mt); 	  
	    	VOUCHER_REQUEST = "VOM001000";
	    }
	    else if (resultCode == 108)
	    {
	    	btnDenomination.setText(R.string.voucher_vodacom_2000mt); 	  
	    	VOUCHER_REQUEST = "VOM002000";
	    }
	    else if (resultCode == 109)
	    {
	    	btnDenomination.setText(R.string.voucher_vodacom_live); 	  
	    	// Besides fixed amounts, some codes select a "_LIVE" or similar product code in place
	    	// of a padded amount.
	    	VOUCHER_REQUEST = "VODACOM_LIVE";
	    }
	    /*
	     * MCEL 
	     * */
	    else if (resultCode == 201)
	    {
	    	btnDenomination.setText(R.string.voucher_mcel_10mt);    
	    	VOUCHER_REQUEST = "MCL000010";
	    }
	    else if (resultCode == 202)
	    {
	    	btnDenomination.setText(R.string.voucher_mcel_20mt);    	
	    	VOUCHER_REQUEST = "MCL000020";
	    }
	    else if (resultCode == 204)
	    {
	    	btnDenomination.setText(R.string.voucher_mcel_50mt);    
	    	VOUCHER_REQUEST = "MCL000050";
	    }
	    else if (resultCode == 206)
	    {
	    	btnDenomination.setText(R.string.voucher_mcel_100mt);   	    	  
	    	VOUCHER_REQUEST = "MCL000100";
	    }
	    else if (resultCode == 207)
	    {
	    	btnDenomination.setText(R.string.voucher_mcel_150mt);    	
	    	VOUCHER_REQUEST = "MCL000150";
	    }
	    else if (resultCode == 208)
	    {
	    	btnDenomination.setText(R.string.voucher_mcel_300mt);    	
	    	VOUCHER_REQUEST = "MCL000300";
	    }
	    else if (resultCode == 209)
	    {
	    	btnDenomination.setText(R.string.voucher_mcel_600mt);    	
	    	VOUCHER_REQUEST = "MCL000600";
	    }
	    else if (resultCode == 210)
	    {
	    	btnDenomination.setText(R.string.voucher_mcel_2000mt);    	
	    	VOUCHER_REQUEST = "MCL002000";
	    }
	    else if (resultCode == 211)
	    {
	    	btnDenomination.setText(R.string.voucher_mcel_live);    	
	    	VOUCHER_REQUEST = "MCL_LIVE";
	    }
	    /*
	     * MCEL DATA
	     * */
	    else if (resultCode == 212)
	    {
	    	btnDenomination.setText(R.string.voucher_tmcel_data_30mt);    
	    	VOUCHER_REQUEST = "MCD000030";
	    }
	    else if (resultCode == 213)
	    {
	    	btnDenomination.setText(R.string.voucher_tmcel_data_80mt);    	
	    	VOUCHER_REQUEST = "MCD000080";
	    }
	    else if (resultCode == 214)
	    {
	    	btnDenomination.setText(R.string.voucher_tmcel_data_150mt);    
	    	VOUCHER_REQUEST = "MCD000150";
	    }
	    else if (resultCode == 215)
	    {
	    	btnDenomination.setText(R.string.voucher_mcel_200mt);    	
	    	VOUCHER_REQUEST = "MCL000200";
	    }
	    /*
	     * MOVITEL
	     * */
	    else if (resultCode == 301)
	    {
	    	btnDenomination.setText(R.string.voucher_movitel_10mt);    
	    	VOUCHER_REQUEST = "MOV000010";
	    }
	    else if (resultCode == 302)
	    {
	    	btnDenomination.setText(R.string.voucher_movitel_20mt);    
	    	VOUCHER_REQUEST = "MOV000020";
	    }
	    else if (resultCode == 303)
	    {
	    	btnDenomination.setText(R.string.voucher_movitel_50mt);    	
	    	VOUCHER_REQUEST = "MOV000050";
	    }
	    else if (resultCode == 304)
	    {
	    	btnDenomination.setText(R.string.voucher_movitel_100mt); 
	    	VOUCHER_REQUEST = "MOV000100";
	    }
	    else if (resultCode == 305)
	    {
	    	btnDenomination.setText(R.string.voucher_movitel_200mt);  	
	    	VOUCHER_REQUEST = "MOV000200";
	    }
	    else if (resultCode == 306)
	    {
	    	btnDenomination.setText(R.string.voucher_movitel_500mt);    	
	    	VOUCHER_REQUEST = "MOV000500";
	    }
	    else if (resultCode == 307)
	    {
	    	btnDenomination.setText(R.string.voucher_movitel_1000mt);    	
	    	VOUCHER_REQUEST = "MOV001000";
	    }
	    else if (resultCode == 308)
	    {
	    	btnDenomination.setText(R.string.voucher_movitel_live);    	
	    	VOUCHER_REQUEST = "MOVITEL_LIVE";
	    }
	    /*
	     * TDM
	     * */
	    else if (resultCode == 401)
	    {
	    	btnDenomination.setText(R.string.voucher_tdm_20mt);    
	    	VOUCHER_REQUEST = "TDM000020";
	    }
	    else if (resultCode == 402)
	    {
	    	btnDenomination.setText(R.string.voucher_tdm_50mt);
	    	VOUCHER_REQUEST = "TDM000050";
	    }
	    else if (resultCode == 403)
	    {
	    	btnDenomination.setText(R.string.voucher_tdm_100mt); 
	    	VOUCHER_REQUEST = "TDM000100";
	    }
	    else if (resultCode == 404)
	    {
	    	btnDenomination.setText(R.string.voucher_tdm_250mt);    
	    	VOUCHER_REQUEST = "TDM000250";
	    }
	    else if (resultCode == 405)
	    {
	    	btnDenomination.setText(R.string.voucher_tdm_500mt); 
	    	VOUCHER_REQUEST = "TDM000500";
	    }
	    else if (resultCode == 406)
	    {
	    	btnDenomination.setText(R.string.voucher_tdm_1000mt);    
	    	VOUCHER_REQUEST = "TDM001000";
	    }
	    else if (resultCode == 501)
	    {
	    	btnDenomination.setText(R.string.voucher_in_399mt);    
	    	VOUCHER_REQUEST = "INM000399";
	    }	    
	    else if (resultCode == 502)
	    {
	    	btnDenomination.setText(R.string.voucher_in_599mt);    
	    	VOUCHER_REQUEST = "INM000599";
	    }
	    else if (resultCode == 503)
	    {
	    	btnDenomination.setText(R.string.voucher_in_899mt);    
	    	VOUCHER_REQUEST = "INM000899";
	    }
	    else if (resultCode == 504)
	    {
	    	btnDenomination.setText(R.string.voucher_in_1500mt);   	   
	    	VOUCHER_REQUEST = "INM001500";
	    }
	    else if (resultCode == 505)
	    {
	    	btnDenomination.setText(R.string.voucher_in_2500mt);    
	    	VOUCHER_REQUEST = "INM002500";
	    }
	    else if (resultCode == 506)
	    {
	    	btnDenomination.setText(R.string.voucher_in_3500mt);
	    	VOUCHER_REQUEST = "INM003500";
	    }
	    /*
	     * MOZ PIN
	     * */
	    else if (resultCode == 601)
	    {
	    	btnDenomination.setText(R.string.voucher_mozpin_50mt);    
	    	VOUCHER_REQUEST = "MZP000050";
	    }
	    else if (resultCode == 602)
	    {
	    	btnDenomination.setText(R.string.voucher_mozpin_100mt);
	    	VOUCHER_REQUEST = "MZP000100";
	    }
	    else if (resultCode == 603)
	    {
	    	btnDenomination.setText(R.string.voucher_mozpin_200mt); 
	    	VOUCHER_REQUEST = "MZP000200";
	    }
	    else if (resultCode == 604)
	    {
	    	btnDenomination.setText(R.string.voucher_mozpin_500mt);    
	    	VOUCHER_REQUEST = "MZP000500";
	    }
	    else if (resultCode == 605)
	    {
	    	btnDenomination.setText(R.string.voucher_mozpin_1000mt);    
	    	VOUCHER_REQUEST = "MZP001000";
	    }
	    /*
	     * ZAP
	     * */
	    else if (resultCode == 701)
	    {
	    	btnDenomination.setText(R.string.voucher_zap_715mt);    
	    	VOUCHER_REQUEST = "ZAP000715";
	    }
	    else if (resultCode == 702)
	    {
	    	btnDenomination.setText(R.string.voucher_zap_1530mt);
	    	VOUCHER_REQUEST = "ZAP001530";
	    }
	    else if (resultCode == 703)
	    {
	    	btnDenomination.setText(R.string.voucher_zap_3825mt); 
	    	VOUCHER_REQUEST = "ZAP003825";
	    }
	    else if (resultCode == 704)
	    {
	    	// The only branch here that sets a literal label instead of a string resource, so this
	    	// label does not change with the language.
	    	btnDenomination.setText("ZAP LIVE"); 
	    	VOUCHER_REQUEST = "ZAPLIVE";
	    }
	    /*
	     * STARTIMES
	     * */
	    else if (resultCode == 801)
	    {
	    	btnDenomination.setText(R.string.voucher_startimes_90mt);    
	    	VOUCHER_REQUEST = "STR000090";
	    }
	    else if (resultCode == 802)
	    {
	    	btnDenomination.setText(R.string.voucher_startimes_120mt);    
	    	VOUCHER_REQUEST = "STR000120";
	    }
	    else if (resultCode == 803)
	    {
	    	btnDenomination.setText(R.string.voucher_startimes_165mt);    
	    	VOUCHER_REQUEST = "STR000165";
	    }
	    else if (resultCode == 804)
	    {
	    	btnDenomination.setText(R.string.voucher_startimes_330mt);    	
	    	VOUCHER_REQUEST = "STR000330";
	    }
	    else if (resultCode == 805)
	    {
	    	btnDenomination.setText(R.string.voucher_startimes_660mt);   
	    	VOUCHER_REQUEST = "STR000660";
	    }
	    else if (resultCode == 806)
	    {
	    	btnDenomination.setText(R.string.voucher_startimes_880mt);	   	
	    	VOUCHER_REQUEST = "STR000880";
	    }
	    else if (resultCode == 807)
	    {
	    	btnDenomination.setText(R.string.voucher_startimes_500mt);	   	
	    	VOUCHER_REQUEST = "STR000500";
	    }
	    else if (resultCode == 808)
	    {
	    	btnDenomination.setText(R.string.voucher_startimes_400mt);	   	
	    	VOUCHER_REQUEST = "STR000400";
	    }
	    else if (resultCode == 809)
	    {
	    	btnDenomination.setText(R.string.voucher_startimes_180mt);	   	
	    	VOUCHER_REQUEST = "STR000180";
	    }
	    else if (resultCode == 810)
	    {
	    	btnDenomination.setText(R.string.voucher_startimes_live);   
	    	VOUCHER_REQUEST = "STARTTIMES_LIVE";
	    }
	    else if (resultCode == 811)
	    {
	    	btnDenomination.setText(R.string.voucher_tmt_live);   
	    	VOUCHER_REQUEST = "TMT_LIVE";
	    }
	    else if (resultCode == 901)
	    {
	    	btnDenomination.setText(R.string.voucher_tvcabo_live);   
	    	// 901 is the single code in the 900s, and it sets "TVCABO".
	    	VOUCHER_REQUEST = "TVCABO";
	    }
		
	}
	
	/**
	 * Shows the error for a request that got no usable reply (no connection, or a reply without
	 * the expected keys). As after a refused request, OK finishes the activity. Built as a
	 * framework AlertDialog, so it suits the screens that are not AppCompat ones too.
	 */
	public static void showRequestError(final Activity activity)
	{
		// The dialog is built on the UI thread, so this can be called from worker threads.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				android.app.AlertDialog alert = new android.app.AlertDialog.Builder(activity).create();
				// The message is the same English text in both branches. With any other language,
				// no title or message is set and only the OK button shows.
				if (LANGUAGE.equals(ENGLISH))
				{
					alert.setTitle(R.string.vouchers);
					alert.setMessage("Error, please try again");
				}
				else if (LANGUAGE.equals(PORTUGUESE))
				{
					alert.setTitle(R.string.vouchers_por);
					alert.setMessage("Error, please try again");
				}
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The activity is finished only when OK is pressed, not when the dialog is
						// dismissed in some other way.
						activity.finish();
					}
				});
				alert.show();
			}
		});
	}

	/**
	 * As above, but OK only closes the dialog, so the screen stays for another try. The title is
	 * titlePor under Portuguese and title otherwise.
	 */
	public static void showRequestError(final Activity activity, final int title, final int titlePor)
	{
		// Same UI-thread hop as above, so worker threads can call this directly.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				android.app.AlertDialog alert = new android.app.AlertDialog.Builder(activity).create();
				// Here any language other than Portuguese gets the title resource, so the dialog
				// always has a title.
				alert.setTitle(LANGUAGE.equals(PORTUGUESE) ? titlePor : title);
				alert.setMessage("Error, please try again");
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
		});
	}

	/**
	 * Converts tagged receipt text to an HTML page with one <br>-ended line per input line inside
	 * <pre>. Alignment and some style tags are removed, {BS} lines are bolded and {US} lines
	 * underlined, and size tags become font elements. A null argument is caught, and the method
	 * returns the empty page.
	 */
	public static String displayPrint(String str) 
	{
	    String disp = "<!DOCTYPE html>" +
				  "<html><body><pre>";
				  
	    try
        {
	    	// Current size tag, carried from line to line until another tag changes it.
	    	String c = "C0";
	    	
	    	// Splitting on "\n" leaves any "\r" at the end of each line. Inside <pre> it does not
	    	// add a visible break.
	    	List<String> strs = new ArrayList<String>(Arrays.asList(str.split("\n")));
	    	for (int i = 0; i < strs.size(); i++) 
            {    	    			
                // Escaping comes first, so '<', '>' and '&' in the receipt cannot form markup,
                // while the brace tags pass through unchanged and are matched below.
                String s = TextUtils.htmlEncode(strs.get(i));
                
     	    	// alignments
     	    	s = s.contains("{AC}") ? s.replace("{AC}", "") : s;
     	    	s = s.contains("{AL}") ? s.replace("{AL}", "") : s;
     	    	s = s.contains("{AR}") ? s.replace("{AR}", "") : s;
     	    	
     	    	// Bold and underline apply only to the line that holds the tag, while {BR}, {UR}
     	    	// and {BC} are only removed.
     	    	s = s.contains("{BS}") ? "<b>" + s.replace("{BS}", "") + "</b>" : s;
     	    	s = s.contains("{BR}") ? s.replace("{BR}", "") : s;	    
     	    	
     	    	s = s.contains("{US}") ? "<u>" + s.replace("{US}", "") + "</u>" : s;
     	    	s = s.contains("{UR}") ? s.replace("{UR}", "") : s;
     	    	
     	    	s = s.contains("{BC}") ? s.replace("{BC}", "") : s;	    
     	    	
     	    	// font size tags; the last one seen also applies to the following lines
     	    	if (s.contains("{C0}"))
     	    	{
     	    		// {C0} resets the carried size. It is tested apart from the size chain below,
     	    		// so a line holding both {C0} and {C1} still ends up at size 3 with C1 carried
     	    		// forward.
     	    		s = s.replace("{C0}", "");
     	    		c = "C0";
     	    	}
     	    	
     	    	// Only one size tag per line is honoured, in the order C1, C2, C3. A line with no
     	    	// tag inherits the carried size: for "{C1}Title\nBody", both lines are wrapped in
     	    	// size-3 font.
     	    	if (s.contains("{C1}"))
     	    	{
     	    		s = "<font size=\"3\">" + s.replace("{C1}", "") + "</font>";
     	    		c = "C1";
     	    	}
     	    	else if (s.contains("{C2}"))
     	    	{
     	    		s = "<font size=\"4\">" + s.replace("{C2}", "") + "</font>";
     	    		c = "C2";
     	    	}
     	    	else if (s.contains("{C3}"))
     	    	{
     	    		s = "<font size=\"5\" color=\"red\">" + s.replace("{C3}", "") + "</font>";
     	    		c = "C3";
     	    	}
     	    	else if (c.equals("C1")) s = "<font size=\"3\">" + s + "</font>";
     	    	else if (c.equals("C2")) s = "<font size=\"4\">" + s + "</font>";
     	    	else if (c.equals("C3")) s = "<font size=\"5\" color=\"red\">" + s + "</font>";
     	    	
                // Every input line, the last included, is followed by a <br>.
                disp += (s + "<br>");
            }
        }
        catch (Exception e)
        {
                // A failure part-way through keeps the lines already added, and the closing tags
                // are still appended below.
                e.printStackTrace();
        }
	    
	    disp += "</pre></body></html>";
	    
	    return disp;
	}	
	
}
