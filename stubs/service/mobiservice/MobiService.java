/*
 * Stand-in for the MobiService web service (https://mobile-service.example:18443/MobiService.svc/<Name>)
 * and for the update site (http://updates.example:58256/MyApp/TopupMobi.apk), which can't be had.
 * Used by the tests and by the app host (stubs/host). It keeps accounts, sales and messages in memory,
 * seeded from data.json beside it, and answers the JSON calls the app makes
 * (the calls listed in the README).
 * Hooks: start(), lastSms(cellNumber), lastRequest(name), setApk(File), setVersion(String), setDate(Date),
 * balance(cellNumber), reset().
 */
package mobiservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MobiService {

	public static final int HTTPS_PORT = 18443;
	public static final int HTTP_PORT = 58256;
	private static final String BASE = "/MobiService.svc/";
	private static final String DATA_FILE = "stubs/service/mobiservice/data.json";

	// endpoints whose replies carry the ALR block (mustALR, aLRclientMsgID)
	private static final Set<String> ALR = new HashSet<String>(Arrays.asList("mCelRecharge", "vodacomRecharge",
			"movitelRecharge", "ConfirmCustomer", "CreditVend", "Reprint", "ReprintKeyChange", "KeyChange",
			"KeyChangeConfirm", "AQUAConfirmCustomer", "AQUAPayment", "TVCaboConfirmCustomer", "TVCaboPayment",
			"DSTVConfirmCustomer", "DSTVAccountPmntDue", "DSTVAvailableProducts", "DSTVSubmitPayment",
			"ZAPAvailableProducts", "ZAPPayment", "StarConfirmCustomer", "StarPayment", "INSSCB", "INSSPMNT"));
	// endpoints that may answer a receipt
	private static final Set<String> RCPT = new HashSet<String>(Arrays.asList("LastVoucher", "Voucher", "Sales",
			"mCelRecharge", "vodacomRecharge", "movitelRecharge", "CreditVend", "LastElectricity", "Reprint",
			"ReprintKeyChange", "KeyChange", "AQUAPayment", "TVCaboPayment", "DSTVSubmitPayment", "ZAPPayment",
			"StarPayment", "INSSPMNT", "Advice"));

	private static boolean started;
	private static volatile File apk;
	private static JSONObject data;
	private static String version;
	private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<String, Account>();
	private static final Map<String, Msg> MSGS = new HashMap<String, Msg>();   // cellNumber|clientMsgID
	private static final Map<String, String> SMS = new HashMap<String, String>();
	private static final Map<String, JSONObject> REQUESTS = new HashMap<String, JSONObject>();   // name -> last body
	private static final Set<String> USED_PINS = new HashSet<String>();
	private static final Random RND = new Random();
	private static int seq = 100000;
	private static Date fixedDate;

	static final class Account {
		String cell, password, name, key, recovery, incomplete;
		double balance, rewardBalance, welcomeReward, referralReward, weeklyReward1;
		boolean activated;
		int lastMsg;
		List<JSONObject> messages = new ArrayList<JSONObject>();
		List<Sale> sales = new ArrayList<Sale>();
	}

	static final class Sale {
		String id, kind, key, code = "", pin = "", confirmData = "";
		String[] title;
		double amount;
		long time = clock();
		boolean pending;
		List<String[]> lines = new ArrayList<String[]>();   // {EN label, PT label, value, "big"?}

		Sale(String kind, String en, String pt, String key, double amount) {
			this.kind = kind;
			this.title = new String[] {en, pt};
			this.key = key;
			this.amount = amount;
		}

		Sale line(String en, String pt, String value) {
			lines.add(new String[] {en, pt, value, ""});
			return this;
		}

		Sale big(String en, String pt, String value) {
			lines.add(new String[] {en, pt, value, "big"});
			return this;
		}
	}

	static final class Msg {
		String body, reply, en, pt;
		Sale sale;
	}

	static final class Req {
		String name, id;
		JSONObject q;
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		Account a;
		Sale sale;      // sale recorded under this message
		Sale show;      // sale whose receipt is answered
		boolean reprint, noReply;
		String cached;  // the reply already given to this very request

		String s(String k) {
			return q.optString(k, "").trim();
		}

		boolean pt() {
			return "PORTUGUESE".equals(q.optString("rcptLang"));
		}
	}

	private MobiService() {
	}

	// ---------------------------------------------------------------- hooks

	/** Starts both servers once per JVM (class loader). */
	public static synchronized void start() {
		if (started) return;
		load();
		final Exception[] err = new Exception[1];
		// Started from a daemon thread, so the servers' dispatcher threads are daemons too.
		Thread t = new Thread() {
			public void run() {
				try {
					startServers();
				} catch (Exception e) {
					err[0] = e;
				}
			}
		};
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (err[0] != null) throw new RuntimeException("MobiService stand-in failed to start", err[0]);
		started = true;
		System.out.println("[MobiService] listening on https://mobile-service.example:" + HTTPS_PORT + BASE + " and http://updates.example:" + HTTP_PORT);
	}

	/** Text of the last SMS "sent" to that number (activation key, recovery code), or null. */
	public static synchronized String lastSms(String cellNumber) {
		return SMS.get(cellNumber);
	}

	/** The body of the last request to that call (e.g. "Voucher"), or null. */
	public static synchronized JSONObject lastRequest(String name) {
		return REQUESTS.get(name);
	}

	/** The file served at /MyApp/TopupMobi.apk (null: 404). */
	public static void setApk(File file) {
		apk = file;
	}

	/** The versionServer that Login answers (data.json's versionServer until set). */
	public static synchronized void setVersion(String v) {
		load();
		version = v;
	}

	/** The account's balance, or NaN for an unknown number. */
	public static synchronized double balance(String cellNumber) {
		load();
		Account a = ACCOUNTS.get(cellNumber);
		return a == null ? Double.NaN : a.balance;
	}

	/** Fixes the service's clock (sale times, the Sales report range, receipt dates); null: the real clock. */
	public static synchronized void setDate(Date date) {
		fixedDate = date;
	}

	/** Forgets every change (accounts, sales, SMS, used MOZPINs) and reloads data.json. */
	public static synchronized void reset() {
		data = null;
		fixedDate = null;
		load();
	}

	// ---------------------------------------------------------------- servers

	private static void startServers() throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks;
		KeyManagerFactory kmf;
		SSLContext ssl;
		try {
			// The JDK's own providers, also when a test sandbox has installed another one first.
			ks = KeyStore.getInstance("PKCS12", "SUN");
			kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			ssl = SSLContext.getInstance("TLS", "SunJSSE");
		} catch (Exception e) {
			ks = KeyStore.getInstance("PKCS12");
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			ssl = SSLContext.getInstance("TLS");
		}
		InputStream in = new FileInputStream("stubs/server.p12");
		try {
			ks.load(in, pw);
		} finally {
			in.close();
		}
		kmf.init(ks, pw);
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("mobile-service.example"), HTTPS_PORT), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", MobiService::serve);
		https.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread th = new Thread(r, "MobiService");
			th.setDaemon(true);
			return th;
		}));

		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("updates.example"), HTTP_PORT), 0);
		http.createContext("/", MobiService::serveApk);
		https.start();
		http.start();
	}

	private static void serveApk(HttpExchange ex) {
		try {
			File f = apk;
			ex.getRequestBody().readAllBytes();
			if ("GET".equals(ex.getRequestMethod()) && "/MyApp/TopupMobi.apk".equals(ex.getRequestURI().getPath())
					&& f != null && f.isFile()) {
				ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
				ex.sendResponseHeaders(200, f.length());
				OutputStream os = ex.getResponseBody();
				Files.copy(f.toPath(), os);
				os.close();
			} else {
				send(ex, 404, "Not found", "text/plain; charset=utf-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Req x = null;
			String out;
			int code = 200;
			try {
				x = answer(path.startsWith(BASE) ? path.substring(BASE.length()) : path, body);
				out = x == null ? null : x.cached != null ? x.cached : x.noReply ? "" : json(x.r);
			} catch (Exception e) {
				e.printStackTrace();
				out = "{\"success\":false,\"errorDescription_EN\":\"Server error\",\"errorDescription_POR\":\"Erro do servidor\"}";
				code = 500;
			}
			if (out == null) {
				send(ex, 404, "{\"success\":false,\"errorDescription_EN\":\"Unknown service\",\"errorDescription_POR\":\"Serviço desconhecido\"}",
						"application/json; charset=utf-8");
			} else if (x != null && x.noReply && x.cached == null) {
				// The sale is done, but its reply is lost on the way (a gateway timeout): the client must ask Advice.
				send(ex, 504, "Gateway Timeout", "text/plain; charset=utf-8");
			} else {
				send(ex, code, out, "application/json; charset=utf-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String text, String type) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	// ---------------------------------------------------------------- state

	private static synchronized void load() {
		if (data != null) return;
		try {
			InputStream in = MobiService.class.getResourceAsStream("data.json");
			if (in == null) in = new FileInputStream(DATA_FILE);
			try {
				data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
			ACCOUNTS.clear();
			MSGS.clear();
			SMS.clear();
			USED_PINS.clear();
			version = data.getString("versionServer");
			JSONArray accs = data.getJSONArray("accounts");
			for (int i = 0; i < accs.length(); i++) {
				JSONObject o = accs.getJSONObject(i);
				Account a = new Account();
				a.cell = o.getString("cellNumber");
				a.password = o.getString("password");
				a.name = o.getString("name");
				a.activated = o.getBoolean("activated");
				a.key = o.optString("activationKey");
				a.recovery = o.optString("recoveryCode");
				a.balance = o.getDouble("balance");
				a.lastMsg = o.getInt("lastClientMsgID");
				JSONObject rw = o.getJSONObject("rewards");
				a.rewardBalance = rw.getDouble("rewardBalance");
				a.welcomeReward = rw.getDouble("welcomeReward");
				a.referralReward = rw.getDouble("referralReward");
				a.weeklyReward1 = rw.getDouble("weeklyReward1");
				JSONArray ms = o.getJSONArray("messages");
				for (int j = 0; j < ms.length(); j++) a.messages.add(new JSONObject(ms.getJSONObject(j).toString()));
				ACCOUNTS.put(a.cell, a);
			}
		} catch (Exception e) {
			throw new RuntimeException("MobiService stand-in: cannot read " + DATA_FILE, e);
		}
	}

	private static JSONObject find(String list, String... keyValues) {
		JSONArray arr = data.optJSONArray(list);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			boolean match = true;
			for (int k = 0; k < keyValues.length; k += 2)
				match &= o.optString(keyValues[k]).equals(keyValues[k + 1]);
			if (match) return o;
		}
		return null;
	}

	private static boolean unconfirmedNumber(String number) {
		JSONArray arr = data.optJSONArray("unconfirmedNumbers");
		for (int i = 0; arr != null && i < arr.length(); i++)
			if (arr.optString(i).equals(number)) return true;
		return false;
	}

	private static void sms(String cell, String text) {
		SMS.put(cell, text);
		System.out.println("[MobiService] SMS to " + cell + ": " + text);
	}

	// ---------------------------------------------------------------- dispatch

	private static synchronized Req answer(String name, String body) throws Exception {
		load();
		Req x = new Req();
		x.name = name;
		try {
			x.q = new JSONObject(body);
		} catch (Exception e) {
			x.q = new JSONObject();
		}
		REQUESTS.put(name, x.q);
		x.id = x.s("clientMsgID");
		if (!envelope(x)) return null;
		String cell = x.s("cellNumber");
		String mk = cell + "|" + x.id;
		Msg old = x.id.isEmpty() ? null : MSGS.get(mk);
		if (old != null && old.body.equals(body)) {
			// the same request again (HttpClient resends when a reply is lost): the same answer
			x.cached = old.reply;
			return x;
		}
		if (x.q.length() == 0) {
			fail(x, "Invalid request", "Pedido inválido");
		} else {
			dispatch(x);
		}
		if (x.show != null && Boolean.TRUE.equals(x.r.get("success"))) {
			x.r.put("rcpt", rcpt(x.show, x.pt(), x.reprint));
			x.r.put("smsrcpt", smsrcpt(x.show, x.pt()));
		}
		if (!x.id.isEmpty() && x.a != null) {
			Msg m = new Msg();
			m.body = body;
			m.reply = json(x.r);
			m.sale = x.sale;
			m.en = (String) x.r.get("errorDescription_EN");
			m.pt = (String) x.r.get("errorDescription_POR");
			MSGS.put(mk, m);
		}
		System.out.println("[MobiService] " + name + (x.id.isEmpty() ? "" : " #" + x.id) + " -> success=" + x.r.get("success")
				+ (x.r.get("mustALR") == Boolean.TRUE ? " mustALR" : "") + (x.noReply ? " (reply dropped)" : ""));
		return x;
	}

	/** Puts every key the app reads before `success` (false / "" / 0.0 until the call fills it). */
	private static boolean envelope(Req x) {
		Map<String, Object> r = x.r;
		r.put("success", false);
		r.put("errorDescription_EN", "");
		r.put("errorDescription_POR", "");
		if (ALR.contains(x.name)) {
			r.put("mustALR", false);
			r.put("aLRclientMsgID", x.id);
		}
		if (RCPT.contains(x.name)) {
			r.put("rcpt", "");
			r.put("smsrcpt", "");
		}
		String[] strings = {};
		switch (x.name) {
		case "ClientInfo":
			r.put("balance", 0.0);
			break;
		case "Login":
			r.put("balance", 0.0);
			strings = new String[] {"lastClientMsgID", "lastClientIncompleteMsgID", "versionServer"};
			r.put("lastClientMsgIDComplete", true);
			break;
		case "RewardInfo":
			r.put("rewardBalance", 0.0);
			r.put("welcomeReward", 0.0);
			r.put("referralReward", 0.0);
			r.put("weeklyReward1", 0.0);
			break;
		case "ClaimReward":
			r.put("rewardAmount", 0.0);
			break;
		case "MozPinRecharge":
			r.put("value", 0.0);
			break;
		case "TVCaboPayment":
		case "DSTVSubmitPayment":
			r.put("clientMsgID", x.id);
			r.put("price", 0.0);
			strings = new String[] {"receiptNo", "transactionNo"};
			break;
		case "DSTVConfirmCustomer":
			r.put("clientMsgID", x.id);
			strings = new String[] {"cellNumber", "customerNumber", "initials", "surname", "periodBoxOffice", "periodGoTV",
					"periodNormal", "statusBoxOffice", "statusGoTV", "statusNormal"};
			r.put("hasBoxOffice", "false");
			r.put("hasGoTV", "false");
			r.put("hasNormal", "false");
			break;
		case "DSTVAccountPmntDue":
			r.put("clientMsgID", x.id);
			r.put("dueAmount", "0.00");
			r.put("dueDate", "/Date(0+0000)/");
			break;
		case "DSTVAvailableProducts":
			r.put("clientMsgID", x.id);
			break;
		case "StarConfirmCustomer":
			strings = new String[] {"clientName", "services"};
			break;
		case "INSSCB":
			strings = new String[] {"contributorName", "period", "amount"};
			break;
		case "Messages": case "Message": case "Register": case "Activate": case "ChangePassword": case "RecoverPwd":
		case "ResetPwd": case "LastVoucher": case "Voucher": case "Sales": case "mCelRecharge": case "vodacomRecharge":
		case "movitelRecharge": case "ConfirmCustomer": case "CreditVend": case "LastElectricity": case "Reprint":
		case "ReprintKeyChange": case "KeyChange": case "KeyChangeConfirm": case "AQUAConfirmCustomer": case "AQUAPayment":
		case "TVCaboConfirmCustomer": case "ZAPAvailableProducts": case "ZAPPayment": case "StarPayment": case "INSSPMNT":
		case "Advice":
			break;
		default:
			return false;
		}
		for (String k : strings) r.put(k, "");
		if (x.name.equals("Login")) {
			r.put("lastClientMsgID", "0");
			r.put("versionServer", version);
		}
		return true;
	}

	private static void dispatch(Req x) {
		switch (x.name) {
		case "Login": login(x); return;
		case "Register": register(x); return;
		case "Activate": activate(x); return;
		case "ChangePassword": changePassword(x); return;
		case "RecoverPwd": recoverPwd(x); return;
		case "ResetPwd": resetPwd(x); return;
		default:
		}
		if (!auth(x)) return;
		switch (x.name) {
		case "ClientInfo": ok(x, "", ""); x.r.put("balance", x.a.balance); break;
		case "Messages": messages(x); break;
		case "Message": message(x); break;
		case "Voucher": voucher(x); break;
		case "LastVoucher": last(x, "VOUCHER", null, "No voucher sold yet", "Nenhuma recarga vendida"); break;
		case "Sales": sales(x); break;
		case "RewardInfo": rewardInfo(x); break;
		case "ClaimReward": claimReward(x); break;
		case "MozPinRecharge": mozPin(x); break;
		case "vodacomRecharge": live(x, "VODACOM"); break;
		case "mCelRecharge": live(x, "MCEL"); break;
		case "movitelRecharge": live(x, "MOVITEL"); break;
		case "ConfirmCustomer": confirmCustomer(x); break;
		case "CreditVend": creditVend(x); break;
		case "LastElectricity": last(x, "VEND", null, "No electricity sale yet", "Nenhuma venda de energia"); break;
		case "Reprint":
			last(x, "VEND", x.s("msno"), "No sale found for meter " + x.s("msno"), "Nenhuma venda para o contador " + x.s("msno"));
			break;
		case "ReprintKeyChange":
			last(x, "KEYCHANGE", x.s("msno"), "No key change found for meter " + x.s("msno"),
					"Nenhuma mudança de chave para o contador " + x.s("msno"));
			break;
		case "KeyChange": keyChange(x); break;
		case "KeyChangeConfirm": keyChangeConfirm(x); break;
		case "AQUAConfirmCustomer": aquaConfirm(x); break;
		case "AQUAPayment": aquaPayment(x); break;
		case "TVCaboConfirmCustomer": tvCaboConfirm(x); break;
		case "TVCaboPayment": tvCaboPayment(x); break;
		case "DSTVConfirmCustomer": dstvConfirm(x); break;
		case "DSTVAccountPmntDue": dstvDue(x); break;
		case "DSTVAvailableProducts": dstvProducts(x); break;
		case "DSTVSubmitPayment": dstvPayment(x); break;
		case "ZAPAvailableProducts": zapProducts(x); break;
		case "ZAPPayment": zapPayment(x); break;
		case "StarConfirmCustomer": starConfirm(x); break;
		case "StarPayment": starPayment(x); break;
		case "INSSCB": inssConfirm(x); break;
		case "INSSPMNT": inssPayment(x); break;
		case "Advice": advice(x); break;
		default:
		}
	}

	private static void ok(Req x, String en, String pt) {
		x.r.put("success", true);
		x.r.put("errorDescription_EN", en);
		x.r.put("errorDescription_POR", pt);
	}

	private static void fail(Req x, String en, String pt) {
		x.r.put("success", false);
		x.r.put("errorDescription_EN", en);
		x.r.put("errorDescription_POR", pt);
	}

	private static boolean auth(Req x) {
		Account a = ACCOUNTS.get(x.s("cellNumber"));
		if (a == null || !a.activated || !a.password.equals(x.q.optString("password"))) {
			fail(x, "Invalid cell number or password", "Número de celular ou senha inválidos");
			return false;
		}
		x.a = a;
		try {
			a.lastMsg = Math.max(a.lastMsg, Integer.parseInt(x.id));
		} catch (NumberFormatException e) {
			// no clientMsgID in this call
		}
		return true;
	}

	// ---------------------------------------------------------------- accounts

	private static void login(Req x) {
		Account a = ACCOUNTS.get(x.s("cellNumber"));
		if (a == null) {
			fail(x, "Unknown cell number", "Número de celular desconhecido");
		} else if (!a.password.equals(x.q.optString("password"))) {
			fail(x, "Wrong password", "Senha errada");
		} else if (!a.activated) {
			fail(x, "Account not activated, please use the key sent by SMS", "Conta não activada, use a chave enviada por SMS");
		} else {
			ok(x, "Welcome " + a.name, "Bem-vindo " + a.name);
			x.r.put("balance", a.balance);
			x.r.put("lastClientMsgID", Integer.toString(a.lastMsg));
			x.r.put("lastClientMsgIDComplete", a.incomplete == null);
			x.r.put("lastClientIncompleteMsgID", a.incomplete == null ? "" : a.incomplete);
		}
	}

	private static void register(Req x) {
		String cell = x.s("cellNumber");
		if (cell.isEmpty() || x.q.optString("password").isEmpty() || x.s("name").isEmpty()) {
			fail(x, "Please fill in name, cell number and password", "Preencha o nome, o número e a senha");
		} else if (ACCOUNTS.containsKey(cell)) {
			fail(x, "Cell number " + cell + " is already registered", "O número " + cell + " já está registado");
		} else {
			Account a = new Account();
			a.cell = cell;
			a.name = x.s("name");
			a.password = x.q.optString("password");
			a.key = digits(6);
			a.recovery = "";
			ACCOUNTS.put(cell, a);
			sms(cell, "TopUpMobi: your activation key is " + a.key);
			ok(x, "Registered, the activation key was sent by SMS to " + cell, "Registado, a chave de activação foi enviada por SMS para " + cell);
		}
	}

	private static void activate(Req x) {
		Account a = ACCOUNTS.get(x.s("cellNumber"));
		if (a == null) {
			fail(x, "Unknown cell number", "Número de celular desconhecido");
		} else if (a.activated) {
			fail(x, "Account already activated", "Conta já activada");
		} else if (!a.key.equals(x.s("key"))) {
			fail(x, "Invalid activation key", "Chave de activação inválida");
		} else {
			a.activated = true;
			ok(x, "Account activated", "Conta activada");
		}
	}

	private static void changePassword(Req x) {
		Account a = ACCOUNTS.get(x.s("cellNumber"));
		String np = x.q.optString("newpassword");
		if (a == null || !a.password.equals(x.q.optString("password"))) {
			fail(x, "Invalid cell number or password", "Número de celular ou senha inválidos");
		} else if (np.isEmpty()) {
			fail(x, "The new password is empty", "A nova senha está vazia");
		} else {
			a.password = np;
			ok(x, "Password changed successfully", "Senha alterada com sucesso");
		}
	}

	private static void recoverPwd(Req x) {
		Account a = ACCOUNTS.get(x.s("cellNumber"));
		if (a == null) {
			fail(x, "Unknown cell number", "Número de celular desconhecido");
		} else {
			a.recovery = digits(6);
			sms(a.cell, "TopUpMobi: your password recovery code is " + a.recovery);
			ok(x, "A recovery code was sent by SMS to " + a.cell, "Um código de recuperação foi enviado por SMS para " + a.cell);
		}
	}

	private static void resetPwd(Req x) {
		Account a = ACCOUNTS.get(x.s("cellNumber"));
		String np = x.q.optString("newpassword");
		if (a == null) {
			fail(x, "Unknown cell number", "Número de celular desconhecido");
		} else if (a.recovery.isEmpty() || !a.recovery.equals(x.s("recoveryKey"))) {
			fail(x, "Invalid recovery code", "Código de recuperação inválido");
		} else if (np.isEmpty()) {
			fail(x, "The new password is empty", "A nova senha está vazia");
		} else {
			a.password = np;
			a.recovery = "";
			ok(x, "Password reset successfully", "Senha redefinida com sucesso");
		}
	}

	private static void messages(Req x) {
		List<Object> list = new ArrayList<Object>();
		for (JSONObject m : x.a.messages) {
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			for (String k : new String[] {"id", "title", "date", "dateRead"}) o.put(k, m.optString(k));
			list.add(o);
		}
		ok(x, "", "");
		x.r.put("messages", list);
	}

	private static void message(Req x) {
		for (JSONObject m : x.a.messages) {
			if (m.optString("id").equals(x.s("id"))) {
				try {
					if (m.optString("dateRead").isEmpty()) m.put("dateRead", now());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("title", m.optString("title"));
				o.put("message", m.optString("message"));
				ok(x, "", "");
				x.r.put("message", o);
				return;
			}
		}
		fail(x, "Message not found", "Mensagem não encontrada");
	}

	private static void rewardInfo(Req x) {
		ok(x, "", "");
		x.r.put("rewardBalance", x.a.rewardBalance);
		x.r.put("welcomeReward", x.a.welcomeReward);
		x.r.put("referralReward", x.a.referralReward);
		x.r.put("weeklyReward1", x.a.weeklyReward1);
	}

	private static void claimReward(Req x) {
		double amt = x.a.rewardBalance;
		if (amt <= 0) {
			fail(x, "No rewards to claim", "Sem recompensas para requisitar");
			return;
		}
		x.a.balance = round(x.a.balance + amt);
		x.a.rewardBalance = 0;
		ok(x, "Reward claimed", "Recompensa requisitada");
		x.r.put("rewardAmount", amt);
	}

	private static void mozPin(Req x) {
		String pin = x.s("pin");
		JSONObject p = find("mozpins", "pin", pin);
		if (p == null) {
			fail(x, "Invalid MOZPIN", "MOZPIN inválido");
		} else if (USED_PINS.contains(pin)) {
			fail(x, "This MOZPIN was already used", "Este MOZPIN já foi utilizado");
		} else {
			double v = p.optDouble("value");
			USED_PINS.add(pin);
			x.a.balance = round(x.a.balance + v);
			ok(x, "Your account was loaded with " + money(v) + " MT", "A sua conta foi carregada com " + money(v) + " MT");
			x.r.put("value", v);
		}
	}

	// ---------------------------------------------------------------- sales

	/** Debits the account and records the sale under this message; an unconfirmed one must be fetched by Advice. */
	private static boolean sell(Req x, Sale s, boolean unconfirmed) {
		if (!(s.amount > 0)) {
			fail(x, "Invalid amount", "Valor inválido");
			return false;
		}
		if (s.amount > x.a.balance + 0.001) {
			fail(x, "Insufficient balance (" + money(x.a.balance) + " MT)", "Saldo insuficiente (" + money(x.a.balance) + " MT)");
			return false;
		}
		x.a.balance = round(x.a.balance - s.amount);
		record(x, s);
		if (unconfirmed) {
			s.pending = true;
			x.a.incomplete = s.id;
			x.r.put("mustALR", true);
			x.r.put("aLRclientMsgID", s.id);
			fail(x, "The transaction is not confirmed yet", "A transacção ainda não está confirmada");
		} else {
			ok(x, "Transaction successful", "Transacção efectuada com sucesso");
			x.show = s;
		}
		return true;
	}

	private static void record(Req x, Sale s) {
		s.id = x.id.isEmpty() ? Integer.toString(++seq) : x.id;
		x.a.sales.add(s);
		x.sale = s;
	}

	private static void last(Req x, String kind, String key, String en, String pt) {
		for (int i = x.a.sales.size() - 1; i >= 0; i--) {
			Sale s = x.a.sales.get(i);
			if (s.kind.equals(kind) && (key == null || key.equals(s.key))) {
				ok(x, "", "");
				x.show = s;
				x.reprint = true;
				return;
			}
		}
		fail(x, en, pt);
	}

	private static void advice(Req x) {
		String ref = x.s("adviceReqMsgID");
		Msg m = ref.isEmpty() ? null : MSGS.get(x.a.cell + "|" + ref);
		if (m != null && m.sale != null) {
			m.sale.pending = false;
			if (ref.equals(x.a.incomplete)) x.a.incomplete = null;
			ok(x, "", "");
			x.show = m.sale;
		} else if (m != null && !m.en.isEmpty()) {
			fail(x, m.en, m.pt);
		} else {
			fail(x, "No transaction " + (ref.isEmpty() ? "" : ref + " ") + "to advise", "Nenhuma transacção " + (ref.isEmpty() ? "" : ref + " ") + "para aviso");
		}
	}

	private static void voucher(Req x) {
		String code = x.s("voucherCode");
		JSONObject v = code.length() == 9 ? data.optJSONObject("vouchers").optJSONObject(code.substring(0, 3)) : null;
		int amount = -1;
		try {
			amount = Integer.parseInt(code.substring(3));
		} catch (Exception e) {
			// not a voucher code
		}
		boolean known = false;
		for (int i = 0; v != null && i < v.optJSONArray("amounts").length(); i++)
			known |= v.optJSONArray("amounts").optInt(i) == amount;
		if (!known) {
			fail(x, "Unknown voucher " + code, "Recarga desconhecida " + code);
			return;
		}
		String name = v.optString("name");
		Sale s = new Sale("VOUCHER", name + " " + amount + " MT", name + " " + amount + " MT", code, amount);
		s.code = code;
		s.pin = digits(code.startsWith("VOM") ? 12 : 14);
		s.big("PIN", "PIN", s.pin).line("SERIAL", "SERIE", String.format(Locale.US, "%08d", ++seq));
		String dial = code.startsWith("VOM") ? "*100*01*" : code.startsWith("MCL") ? "*133*" : code.startsWith("MOV") ? "*150*" : null;
		if (dial != null) s.line("TO LOAD DIAL", "PARA CARREGAR MARQUE", dial + s.pin + "#");
		if (sell(x, s, false)) {
			x.r.put("voucherCode", code);
			x.r.put("pinNumber", s.pin);
		}
	}

	private static void live(Req x, String net) {
		String msisdn = x.s("msisdn");
		if (!msisdn.matches("[0-9]{4,}")) {
			fail(x, "Invalid number " + msisdn, "Número inválido " + msisdn);
			return;
		}
		Sale s = new Sale("LIVE", net + " LIVE TOPUP", "RECARGA DIRECTA " + net, msisdn, num(x, "amt"));
		s.line("NUMBER", "NÚMERO", msisdn);
		sell(x, s, unconfirmedNumber(msisdn));
	}

	private static JSONObject meter(Req x) {
		JSONObject m = find("meters", "msno", x.s("msno"));
		if (m == null) fail(x, "Meter " + x.s("msno") + " not found", "Contador " + x.s("msno") + " não encontrado");
		return m;
	}

	private static void confirmCustomer(Req x) {
		JSONObject m = meter(x);
		if (m == null) return;
		ok(x, "", "");
		x.r.put("customerName", m.optString("customerName"));
	}

	private static void creditVend(Req x) {
		JSONObject m = meter(x);
		if (m == null) return;
		double amt = num(x, "amt");
		String token = token();
		Sale s = new Sale("VEND", "ELECTRICITY", "ENERGIA", m.optString("msno"), amt);
		s.line("METER", "CONTADOR", m.optString("msno")).line("CUSTOMER", "CLIENTE", m.optString("customerName"))
				.line("UNITS", "UNIDADES", String.format(Locale.US, "%.1f kWh", amt / 6.95)).big("TOKEN", "SENHA", token);
		if (sell(x, s, m.optBoolean("unconfirmed")) && m.optBoolean("noReply")) {
			x.noReply = true;
			x.a.incomplete = s.id;
		}
	}

	private static void keyChange(Req x) {
		JSONObject m = meter(x);
		if (m == null) return;
		Sale s = new Sale("KEYCHANGE", "KEY CHANGE", "MUDANÇA DE CHAVE", m.optString("msno"), 0);
		String t1 = token(), t2 = token();
		s.line("METER", "CONTADOR", m.optString("msno")).line("CUSTOMER", "CLIENTE", m.optString("customerName"))
				.line("SGC/KRN/TI", "SGC/KRN/TI", x.s("sgc") + "/" + x.s("krn") + "/" + x.s("ti"))
				.line("AT/TT", "AT/TT", x.s("at") + "/" + x.s("tt"))
				.big("TOKEN 1", "SENHA 1", t1).big("TOKEN 2", "SENHA 2", t2);
		record(x, s);
		boolean confirm = m.optBoolean("keyChangeConfirm");
		s.confirmData = confirm ? t1.replace(" ", "") + t2.replace(" ", "") : "";
		ok(x, "Key change tokens issued", "Senhas de mudança de chave emitidas");
		x.show = s;
		x.r.put("confirmRequired", confirm);
		x.r.put("confirmData", s.confirmData);
		x.r.put("confirmOrigDate", confirm ? date(s.time) : "");
		x.r.put("confirmOrigRef", confirm ? s.id : "");
	}

	private static void keyChangeConfirm(Req x) {
		Msg m = MSGS.get(x.a.cell + "|" + x.s("confirmOrigRef"));
		Sale s = m == null ? null : m.sale;
		if (s != null && s.kind.equals("KEYCHANGE") && !s.confirmData.isEmpty() && s.confirmData.equals(x.s("confirmData"))
				&& date(s.time).equals(x.s("confirmOrigDate"))) {
			s.confirmData = "";
			ok(x, "Key change confirmed", "Mudança de chave confirmada");
		} else {
			fail(x, "No key change to confirm", "Nenhuma mudança de chave para confirmar");
		}
	}

	private static JSONObject aquaClient(Req x) {
		JSONObject c = find("aqua", "clientNumber", x.s("clientNumber"), "entityNumber", x.s("entityNumber"));
		if (c == null) fail(x, "Client " + x.s("clientNumber") + " not found", "Cliente " + x.s("clientNumber") + " não encontrado");
		return c;
	}

	private static void aquaConfirm(Req x) {
		JSONObject c = aquaClient(x);
		if (c == null) return;
		List<Object> docs = new ArrayList<Object>();
		JSONArray arr = c.optJSONArray("documents");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject d = arr.optJSONObject(i);
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("clientName", c.optString("clientName"));
			o.put("clientNumber", c.optString("clientNumber"));
			o.put("entityNumber", c.optString("entityNumber"));
			for (String k : new String[] {"documentNumber", "documentType", "documentTypeID", "documentYear"}) o.put(k, d.optString(k));
			o.put("documentValue", d.opt("documentValue"));   // Double or Integer, as the client casts it
			o.put("inAgreement", d.optBoolean("inAgreement"));
			o.put("inAgreementValue", d.optDouble("inAgreementValue", 0.0));
			docs.add(o);
		}
		ok(x, "", "");
		x.r.put("aquaConfirmDocs", docs);
	}

	private static void aquaPayment(Req x) {
		JSONObject c = aquaClient(x);
		if (c == null) return;
		JSONArray arr = c.optJSONArray("documents");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject d = arr.optJSONObject(i);
			if (d.optString("documentNumber").equals(x.s("documentNumber"))) {
				Sale s = new Sale("AQUA", "WATER PAYMENT", "PAGAMENTO DE ÁGUA", c.optString("clientNumber"), num(x, "purchaseValue"));
				s.line("CLIENT", "CLIENTE", c.optString("clientName")).line("CLIENT NO", "Nº CLIENTE", c.optString("clientNumber"))
						.line("ENTITY", "ENTIDADE", c.optString("entityNumber"))
						.line("DOCUMENT", "DOCUMENTO", d.optString("documentTypeID") + " " + d.optString("documentNumber") + " " + d.optString("documentYear"));
				if (d.optBoolean("inAgreement")) s.line("AGREEMENT", "ACORDO", money(d.optDouble("inAgreementValue")) + " MT");
				sell(x, s, c.optBoolean("unconfirmed"));
				return;
			}
		}
		fail(x, "Document " + x.s("documentNumber") + " not found", "Documento " + x.s("documentNumber") + " não encontrado");
	}

	private static JSONObject contract(Req x) {
		JSONObject c = find("tvcabo", "contractNumber", x.s("contractNumber"));
		if (c == null) fail(x, "Contract " + x.s("contractNumber") + " not found", "Contrato " + x.s("contractNumber") + " não encontrado");
		return c;
	}

	private static void tvCaboConfirm(Req x) {
		JSONObject c = contract(x);
		if (c == null) return;
		ok(x, "", "");
		for (String k : new String[] {"clientName", "accountID", "instalationAddress", "services", "currency", "amount"})
			x.r.put(k, c.optString(k));
	}

	private static void tvCaboPayment(Req x) {
		JSONObject c = contract(x);
		if (c == null) return;
		Sale s = new Sale("TVCABO", "TV CABO PAYMENT", "PAGAMENTO TV CABO", c.optString("contractNumber"), num(x, "amount"));
		s.line("CONTRACT", "CONTRATO", c.optString("contractNumber")).line("CLIENT", "CLIENTE", c.optString("clientName"))
				.line("ACCOUNT", "CONTA", x.s("accountID")).line("SERVICES", "SERVIÇOS", x.s("services"));
		if (sell(x, s, c.optBoolean("unconfirmed"))) x.r.put("price", s.amount);
	}

	private static JSONObject card(Req x, String key, String value) {
		JSONObject c = find("dstv", key, value);
		if (c == null) fail(x, "Smart card " + value + " not found", "Cartão " + value + " não encontrado");
		return c;
	}

	private static void dstvConfirm(Req x) {
		JSONObject c = card(x, "smartCard", x.s("smartCardnumber"));
		if (c == null) return;
		ok(x, "", "");
		for (String k : new String[] {"cellNumber", "customerNumber", "initials", "surname", "periodBoxOffice", "periodGoTV",
				"periodNormal", "statusBoxOffice", "statusGoTV", "statusNormal"})
			x.r.put(k, c.optString(k));
		for (String k : new String[] {"hasBoxOffice", "hasGoTV", "hasNormal"}) x.r.put(k, c.optBoolean(k) ? "true" : "false");
	}

	private static void dstvDue(Req x) {
		JSONObject c = card(x, "customerNumber", x.s("customerNumber"));
		if (c == null) return;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			x.r.put("dueDate", "/Date(" + f.parse(c.optString("dueDate")).getTime() + "+0000)/");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ok(x, "", "");
		x.r.put("dueAmount", money(c.optDouble("dueAmount")));
	}

	private static void dstvProducts(Req x) {
		if (card(x, "customerNumber", x.s("customerNumber")) == null) return;
		JSONArray arr = data.optJSONObject("dstvProducts").optJSONArray(x.s("paymentType"));
		if (arr == null) {
			fail(x, "No products for " + x.s("paymentType"), "Sem produtos para " + x.s("paymentType"));
			return;
		}
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject p = arr.optJSONObject(i);
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("code", p.optString("code"));
			o.put("desc", p.optString("desc"));
			o.put("price", p.optDouble("price"));
			list.add(o);
		}
		ok(x, "", "");
		x.r.put("products", list);
	}

	private static void dstvPayment(Req x) {
		JSONObject c = card(x, "customerNumber", x.s("customerNumber"));
		if (c == null) return;
		String type = x.s("paymentType");
		String has = type.equals("DSTV") ? "hasNormal" : type.equals("BOXOFFICE") ? "hasBoxOffice" : type.equals("GOTV") ? "hasGoTV" : "";
		if (!c.optBoolean(has)) {
			fail(x, type + " is not available for this customer", type + " não está disponível para este cliente");
			return;
		}
		Sale s = new Sale("DSTV", type + " PAYMENT", "PAGAMENTO " + type, c.optString("customerNumber"), num(x, "amt"));
		s.line("CUSTOMER", "CLIENTE", c.optString("initials") + " " + c.optString("surname"))
				.line("CUSTOMER NO", "Nº CLIENTE", c.optString("customerNumber")).line("SMART CARD", "CARTÃO", c.optString("smartCard"));
		JSONArray add = x.q.optJSONArray("addproducts");
		for (int i = 0; add != null && i < add.length(); i++)
			s.line("PRODUCT", "PRODUTO", add.optJSONObject(i).optString("desc") + " (" + add.optJSONObject(i).optString("code") + ")");
		if (add != null) s.line("MONTHS", "MESES", x.s("period"));
		if (sell(x, s, c.optBoolean("unconfirmed"))) {
			x.r.put("price", s.amount);
			x.r.put("receiptNo", "R" + s.id);
			x.r.put("transactionNo", "T" + (++seq));
		}
	}

	private static void zapProducts(Req x) {
		List<Object> list = new ArrayList<Object>();
		JSONArray arr = data.optJSONArray("zapProducts");
		for (int i = 0; i < arr.length(); i++) list.add(arr.optJSONObject(i));   // price stays an integer
		ok(x, "", "");
		x.r.put("products", list);
	}

	private static void zapPayment(Req x) {
		JSONObject p = find("zapProducts", "code", x.s("code"));
		String cust = x.s("customerNumber");
		if (p == null) {
			fail(x, "Unknown product " + x.s("code"), "Produto desconhecido " + x.s("code"));
		} else if (cust.isEmpty()) {
			fail(x, "Please enter the customer number", "Introduza o número de cliente");
		} else {
			Sale s = new Sale("ZAP", "ZAP PAYMENT", "PAGAMENTO ZAP", cust, p.optInt("price"));
			s.line("CUSTOMER NO", "Nº CLIENTE", cust).line("PRODUCT", "PRODUTO", p.optString("description"));
			sell(x, s, unconfirmedNumber(cust));
		}
	}

	private static JSONObject starCard(Req x) {
		JSONObject c = find("starCards", "type", x.s("type"), "smartcardNumber", x.s("smartcardNumber"));
		if (c == null) fail(x, "Smart card " + x.s("smartcardNumber") + " not found", "Cartão " + x.s("smartcardNumber") + " não encontrado");
		return c;
	}

	private static void starConfirm(Req x) {
		JSONObject c = starCard(x);
		if (c == null) return;
		ok(x, "", "");
		x.r.put("clientName", c.optString("clientName"));
		x.r.put("services", c.optString("services"));
	}

	private static void starPayment(Req x) {
		JSONObject c = starCard(x);
		if (c == null) return;
		String net = c.optString("type").equals("TMT") ? "TMT" : "STARTIMES";
		Sale s = new Sale("STAR", net + " PAYMENT", "PAGAMENTO " + net, c.optString("smartcardNumber"), num(x, "amount"));
		s.line("SMART CARD", "CARTÃO", c.optString("smartcardNumber")).line("CLIENT", "CLIENTE", c.optString("clientName"))
				.line("SERVICES", "SERVIÇOS", c.optString("services"));
		sell(x, s, c.optBoolean("unconfirmed"));
	}

	private static JSONObject contributor(Req x) {
		JSONObject c = find("inss", "contributorNumber", x.s("contributorNumber"));
		if (c == null) fail(x, "Contributor " + x.s("contributorNumber") + " not found", "Contribuinte " + x.s("contributorNumber") + " não encontrado");
		return c;
	}

	private static void inssConfirm(Req x) {
		JSONObject c = contributor(x);
		if (c == null) return;
		ok(x, "", "");
		for (String k : new String[] {"contributorName", "period", "amount"}) x.r.put(k, c.optString(k));
	}

	private static void inssPayment(Req x) {
		JSONObject c = contributor(x);
		if (c == null) return;
		Sale s = new Sale("INSS", "INSS PAYMENT", "PAGAMENTO INSS", c.optString("contributorNumber"), num(x, "amount"));
		s.line("CONTRIBUTOR NO", "Nº CONTRIBUINTE", c.optString("contributorNumber"))
				.line("CONTRIBUTOR", "CONTRIBUINTE", c.optString("contributorName")).line("PERIOD", "PERÍODO", c.optString("period"));
		sell(x, s, c.optBoolean("unconfirmed"));
	}

	private static void sales(Req x) {
		boolean pt = x.pt();
		String from = x.s("startdate"), to = x.s("enddate");
		StringBuilder b = new StringBuilder("{AC}{BS}{C2}TOPUPMOBI{BR}\n{AC}{C1}").append(pt ? "RELATÓRIO DE VENDAS" : "SALES REPORT").append('\n');
		b.append("{AL}{C0}").append(pt ? "DE: " : "FROM: ").append(from).append('\n');
		b.append("{AL}").append(pt ? "ATÉ: " : "TO: ").append(to).append('\n');
		b.append("{AL}").append(x.a.cell).append(' ').append(x.a.name).append('\n');
		double total = 0;
		int n = 0;
		for (Sale s : x.a.sales) {
			String d = date(s.time);
			if (s.amount <= 0 || d.compareTo(from) < 0 || (!to.isEmpty() && d.compareTo(to) > 0)) continue;
			b.append("{AL}").append(d, 0, 16).append(' ').append(s.title[pt ? 1 : 0]).append(' ').append(money(s.amount)).append('\n');
			total += s.amount;
			n++;
		}
		if (n == 0) b.append("{AL}").append(pt ? "SEM VENDAS" : "NO SALES").append('\n');
		b.append("{AL}{BS}TOTAL (").append(n).append("): ").append(money(total)).append(" MT{BR}");
		ok(x, "", "");
		x.r.put("rcpt", b.toString());
	}

	// ---------------------------------------------------------------- receipts

	private static String rcpt(Sale s, boolean pt, boolean reprint) {
		int l = pt ? 1 : 0;
		StringBuilder b = new StringBuilder("{AC}{BS}{C2}TOPUPMOBI{BR}\n");
		if (reprint) b.append("{AC}{C0}").append(pt ? "*** REIMPRESSÃO ***" : "*** REPRINT ***").append('\n');
		b.append("{AC}{C1}{BS}").append(s.title[l]).append("{BR}\n");
		b.append("{AL}{C0}").append(pt ? "DATA: " : "DATE: ").append(date(s.time)).append('\n');
		b.append("{AL}REF: ").append(s.id).append('\n');
		for (String[] line : s.lines) {
			if (line[3].isEmpty()) b.append("{AL}{C0}").append(line[l]).append(": ").append(line[2]).append('\n');
			else b.append("{AC}{C3}").append(line[l]).append(": ").append(line[2]).append('\n');
		}
		if (s.amount > 0) b.append("{AL}{C0}{BS}").append(pt ? "VALOR: " : "AMOUNT: ").append(money(s.amount)).append(" MT{BR}\n");
		b.append("{AC}{C0}").append(pt ? "OBRIGADO" : "THANK YOU");
		return b.toString();
	}

	private static String smsrcpt(Sale s, boolean pt) {
		int l = pt ? 1 : 0;
		StringBuilder b = new StringBuilder("TOPUPMOBI ").append(s.title[l]).append('\n');
		b.append(pt ? "DATA: " : "DATE: ").append(date(s.time)).append("\nREF: ").append(s.id).append('\n');
		for (String[] line : s.lines) b.append(line[l]).append(": ").append(line[2]).append('\n');
		if (s.amount > 0) b.append(pt ? "VALOR: " : "AMOUNT: ").append(money(s.amount)).append(" MT");
		return b.toString().trim();
	}

	// ---------------------------------------------------------------- helpers

	private static double num(Req x, String key) {
		try {
			return Double.parseDouble(x.q.optString(key, "").trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private static String date(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(t));
	}

	private static String now() {
		return date(clock());
	}

	// new Date(), not System.currentTimeMillis(): a test sandbox may rewrite the latter in this class to its own fake clock
	private static long clock() {
		return fixedDate != null ? fixedDate.getTime() : new Date().getTime();
	}

	private static String digits(int n) {
		StringBuilder b = new StringBuilder().append(1 + RND.nextInt(9));
		while (b.length() < n) b.append(RND.nextInt(10));
		return b.toString();
	}

	private static String token() {
		// The token is 20 random digits split into groups of four, with the last group at index 16
		// onward. Real STS electricity tokens, which the SGC/KRN/TI fields of a key change belong
		// to, are encrypted for the meter's own key. A meter would therefore reject these, and
		// nothing here checks them beyond the string comparison in keyChangeConfirm.
		String t = digits(20);
		return t.substring(0, 4) + " " + t.substring(4, 8) + " " + t.substring(8, 12) + " " + t.substring(12, 16) + " " + t.substring(16);
	}

	/** JSON by hand: a Double always keeps a fraction (150.0) for the client's (Double) casts; an Integer never has one. */
	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o == null || o == JSONObject.NULL) {
			b.append("null");
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c == '\n') b.append("\\n");
				else if (c == '\r') b.append("\\r");
				else if (c == '\t') b.append("\\t");
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		} else if (o instanceof Double || o instanceof Float) {
			String s = BigDecimal.valueOf(((Number) o).doubleValue()).toPlainString();
			b.append(s.indexOf('.') < 0 ? s + ".0" : s);
		} else if (o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else if (o instanceof Map || o instanceof JSONObject) {
			b.append('{');
			Iterator<?> it = o instanceof Map ? ((Map<?, ?>) o).keySet().iterator() : ((JSONObject) o).keys();
			boolean first = true;
			while (it.hasNext()) {
				String k = (String) it.next();
				if (!first) b.append(',');
				first = false;
				write(b, k);
				b.append(':');
				write(b, o instanceof Map ? ((Map<?, ?>) o).get(k) : ((JSONObject) o).opt(k));
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			for (int i = 0; i < ((List<?>) o).size(); i++) {
				if (i > 0) b.append(',');
				write(b, ((List<?>) o).get(i));
			}
			b.append(']');
		} else if (o instanceof JSONArray) {
			b.append('[');
			for (int i = 0; i < ((JSONArray) o).length(); i++) {
				if (i > 0) b.append(',');
				write(b, ((JSONArray) o).opt(i));
			}
			b.append(']');
		} else {
			write(b, o.toString());
		}
	}
}
