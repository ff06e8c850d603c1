/*
 * Shows a user's reward balances and lets them claim a reward by posting the stored cell number,
 * password and device id as JSON to two server endpoints, then writing the returned amounts into
 * buttons. onCreate binds the views, hides the welcome and weekly widgets until a balance reply
 * shows them to be above zero, and swaps in Portuguese labels when LANGUAGE selects it. The
 * balance, welcome and referral buttons each start getBalance, and the claim button starts
 * getClaimReward. Each of these runs its HTTP request on a new background thread and hands results
 * to the main thread through runOnUiThread. Labels and amount formatting depend on the shared
 * LANGUAGE value and the df formatter from MainActivity.
 */
package com.ixlanix.topupmobi.activities;

import static com.ixlanix.topupmobi.MainActivity.CELLNUMBER;
import static com.ixlanix.topupmobi.MainActivity.ENGLISH;
import static com.ixlanix.topupmobi.MainActivity.LANGUAGE;
import static com.ixlanix.topupmobi.MainActivity.PASSWORD;
import static com.ixlanix.topupmobi.MainActivity.PORTUGUESE;
import static com.ixlanix.topupmobi.MainActivity.URL_CLAIMREWARD;
import static com.ixlanix.topupmobi.MainActivity.URL_REWARDINFO;
import static com.ixlanix.topupmobi.MainActivity.df;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
 * View fields are bound once in onCreate. The request threads change views only through
 * runOnUiThread, but they read the shared LANGUAGE and df values directly.
 */
public class RewardsActivity extends AppCompatActivity {

    private String mBalance = " -.-- MT ";
    private String mWelcomeReward = " -.-- MT ";
    /**
     * Holds the last claim result. It is the formatted claimed amount after a successful claim, or
     * the placeholder after a refused one, and the claim thread writes it directly rather than
     * through runOnUiThread.
     */
    private String mRewardAmount = "";

    /**
     * The balance, welcome and referral buttons use their text to show amounts and refresh them
     * through getBalance when tapped. The claim button's text is either the claim prompt or the
     * amount just claimed.
     */
    private Button btnRewardsBalance = null;
    private Button btnRewardsClaim = null;
    private Button btnRewardsWelcome = null;
    private Button btnRewardsReferral = null;
    private Button btnRewardsInfo = null;

    private TextView tvRewards1 = null;
    private TextView tvRewardsWelcome = null;
    private TextView tvRewardsReferral = null;
    private TextView tvRewards4 = null;

    /**
     * The shown code always toggles these four markers together, never one at a time.
     */
    private ImageView ivRewardsWeek1 = null;
    private ImageView ivRewardsWeek2 = null;
    private ImageView ivRewardsWeek3 = null;
    private ImageView ivRewardsWeek4 = null;

    /**
     * No request is made here. Amounts stay at the layout's text until one of the amount buttons
     * is tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);

        // Each cast assumes the layout id names a Button, and a mismatch throws ClassCastException
        // when the screen opens.
        btnRewardsBalance = (Button)findViewById(R.id.btnRewardsBalance);
        btnRewardsClaim = (Button)findViewById(R.id.btnRewardsClaim);
        btnRewardsWelcome = (Button)findViewById(R.id.btnRewardsWelcome);
        btnRewardsReferral = (Button)findViewById(R.id.btnRewardsReferral);
        btnRewardsInfo = (Button)findViewById(R.id.btnRewardsInfo);

        tvRewards1 = (TextView)findViewById(R.id.tvRewards1);
        tvRewardsWelcome = (TextView)findViewById(R.id.tvRewardsWelcome);
        tvRewardsReferral = (TextView)findViewById(R.id.tvRewardsReferral);
        tvRewards4 = (TextView)findViewById(R.id.tvRewards4);

        ivRewardsWeek1 = (ImageView)findViewById(R.id.ivRewardsWeek1);
        ivRewardsWeek2 = (ImageView)findViewById(R.id.ivRewardsWeek2);
        ivRewardsWeek3 = (ImageView)findViewById(R.id.ivRewardsWeek3);
        ivRewardsWeek4 = (ImageView)findViewById(R.id.ivRewardsWeek4);

        // INVISIBLE, unlike GONE, keeps their space in the layout, so showing them later does not
        // shift the other views. Invisible views also receive no taps, so the welcome button
        // cannot be clicked until a reply reveals it.
        tvRewardsWelcome.setVisibility(View.INVISIBLE);
        btnRewardsWelcome.setVisibility(View.INVISIBLE);
        ivRewardsWeek1.setVisibility(View.INVISIBLE);
        ivRewardsWeek2.setVisibility(View.INVISIBLE);
        ivRewardsWeek3.setVisibility(View.INVISIBLE);
        ivRewardsWeek4.setVisibility(View.INVISIBLE);
        tvRewards4.setVisibility(View.INVISIBLE);

        btnRewardsBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The claim label is reset first, so an earlier "x MT CLAIMED" text does not stay
                // on screen while the balance reloads.
                btnRewardsClaim.setText("CLAIM");
                if(LANGUAGE.equals(PORTUGUESE)) btnRewardsClaim.setText("REQUISITAR");
                getBalance();
            }
        }); //end btnRewardsBalance.onClick

        //get reward amount and apply to the claim button
        btnRewardsClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plain label shows until the reply arrives. On success the claim thread
                // overwrites it with the claimed amount.
                btnRewardsClaim.setText("CLAIM");
                if(LANGUAGE.equals(PORTUGUESE)) btnRewardsClaim.setText("REQUISITAR");
                getClaimReward();
            }
        }); //end btnRewardsClaim.onClick

        // Refreshes the same balance reply as the balance button and resets the claim label in the
        // same way.
        btnRewardsWelcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRewardsClaim.setText("CLAIM");
                if(LANGUAGE.equals(PORTUGUESE)) btnRewardsClaim.setText("REQUISITAR");
                getBalance();
            }
        }); //end btnRewardsWelcome.onClick

        // Behaves exactly like the balance and welcome handlers.
        btnRewardsReferral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRewardsClaim.setText("CLAIM");
                if(LANGUAGE.equals(PORTUGUESE)) btnRewardsClaim.setText("REQUISITAR");
                getBalance();
            }
        }); //end btnRewardsReferral.onClick

        btnRewardsInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClick already runs on the main thread, so runOnUiThread runs this Runnable at
                // once rather than queueing it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new AlertDialog.Builder(RewardsActivity.this).create();
                        // Only English and Portuguese set a title and message. Any other LANGUAGE
                        // value shows a dialog with just the OK button.
                        if (LANGUAGE.equals(ENGLISH)) {
                            alertDialog.setTitle("REWARDS");
                            alertDialog.setMessage(
                                    "Referral Reward\n" +
                                            "When you Refer a friend and they enter your cellphone number as a Referrer " +
                                            "when they register on TopUpMobi, then you and they will get a Reward once they purchase 400.00 MT " +
                                            "of airtime. This amount will automatically be added to your Reward Balance once they reach this target.\n\n" +
                                            "Weekly Reward\n" +
                                            "You are rewarded each week if you reach a reward target.\n" +
                                            "You have 4 Weekly Targets and by reaching a target from Buying and Selling vouchers you can earn a greater reward.\n"
                            );
                        }else if (LANGUAGE.equals(PORTUGUESE)){
                            alertDialog.setTitle("RECOMPENSAS");
                            alertDialog.setMessage(
                                    "Recompensa por Referir\n" +
                                            "A sue recompensa pendente por referir é: Se indicar um amigo e registar o seu contacto como \"referir\", quando ele registar no TopUpMobi e efectuar compras de recargas electronicas no valor de 400MT será recompensado." +
                                            " O valor da recompensa será automáticamente adicionado ao seu saldo de recompensa uma vez atingida a meta.\n\n" +

                                            "Recompensa Semanl\n" +
                                            "Você ganha uma recompensa a cada semana, se você atingir o objectivo \n" +
                                            "Tem 4 metas semanais e por atingir as suas metas na compra e venda de recargas electrónicas " +
                                            "você poderá ganhar uma recompensa maior na semana seguinte.\n"
                            );
                        }
                        // The single neutral button only dismisses the dialog and has no other
                        // effect.
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                }); //end runOnUiThread
            }
        }); //end btnRewardsInfo.onClick

        // Static labels keep the layout's text unless the language is Portuguese. Amount texts are
        // set later by the request threads.
        if (LANGUAGE.equals(PORTUGUESE)){
            tvRewards1.setText("Sua Recompensa");
            tvRewardsWelcome.setText("Bem vindo a recompensa");
            tvRewardsReferral.setText("Oferecer recompensa");
            tvRewards4.setText("Recompensa semanal");
        }
    } //end onCreate

    //get balance used in initial buttons balance, welcome and referral
    private void getBalance() {
        // Each call starts its own thread, and nothing limits them to one at a time. Replies may
        // therefore arrive in any order, and the last one to arrive sets the labels.
        Thread rewardInfoThread = new Thread(){
            @Override
            public void run() {
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
                HttpResponse response;
                JSONObject json = new JSONObject();

                try {
                    HttpPost post = new HttpPost(URL_REWARDINFO);

                    // The body is a flat JSON object of cellNumber, password and imei, read from
                    // MainActivity statics when the thread runs.
                    json.put("cellNumber", CELLNUMBER);
                    json.put("password", PASSWORD);
                    // Any failure getting the device id falls back to an empty imei, so the
                    // request is still sent. Such failures include a denied permission, a missing
                    // telephony service or a null id hitting toString.
                    try { json.put("imei", ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId().toString()); }
                    catch (Exception e){ json.put("imei", ""); }

                    StringEntity se = new StringEntity(json.toString());
                    se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                    post.setEntity(se);
                    // execute blocks this background thread until the server replies. An I/O
                    // failure or connect timeout jumps to the catch and leaves the labels as they
                    // were.
                    response = client.execute(post);

                    /*Checking response */
                    if(response!=null){
                        // The whole body is read as a string. A body that is not a JSON object
                        // makes the JSONObject constructor throw, which also lands in the catch.
                        String response_string = EntityUtils.toString(response.getEntity());
                        //Parse the incoming JSON Object
                        JSONObject jsonResp = new JSONObject(response_string);
                        //PARSE RESPONSE
                        final boolean success = jsonResp.getBoolean("success");
                        // Each getX throws JSONException if its key is missing or has the wrong
                        // type. A reply lacking any of these seven keys therefore updates nothing
                        // on screen, even when success is true.
                        final String errorDescription_EN = jsonResp.getString("errorDescription_EN");
                        final String errorDescription_PT = jsonResp.getString("errorDescription_POR");
                        final double rewardBalance = jsonResp.getDouble("rewardBalance");
                        final double welcomeReward = jsonResp.getDouble("welcomeReward");
                        final double referalReward = jsonResp.getDouble("referralReward");
                        // Only the first week's value is read. If it is above zero, all four week
                        // markers and their label are shown.
                        final double weeklyReward1 = jsonResp.getDouble("weeklyReward1");

                        if (success){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Amounts are built as a space, the df output and " MT ", the
                                    // same shape as the " -.-- MT " placeholder used on failure.
                                    // The referral amount is shown whatever its value, including
                                    // zero.
                                    btnRewardsBalance.setText(" " + df.format(rewardBalance) + " MT ");
                                    btnRewardsReferral.setText(" " + df.format(referalReward) + " MT ");
                                    // The welcome widgets are shown here and are never hidden
                                    // again in this code. Once a positive amount arrives they stay
                                    // visible for this activity instance, even if a later reply
                                    // reports zero.
                                    if (welcomeReward > 0){
                                        tvRewardsWelcome.setVisibility(View.VISIBLE);
                                        btnRewardsWelcome.setVisibility(View.VISIBLE);
                                        btnRewardsWelcome.setText(" " + df.format(welcomeReward) + " MT ");
                                    }
                                    // The week markers behave like the welcome widgets: they are
                                    // shown once weeklyReward1 is positive and are not hidden by a
                                    // later zero.
                                    if (weeklyReward1 > 0){
                                        ivRewardsWeek1.setVisibility(View.VISIBLE);
                                        ivRewardsWeek2.setVisibility(View.VISIBLE);
                                        ivRewardsWeek3.setVisibility(View.VISIBLE);
                                        ivRewardsWeek4.setVisibility(View.VISIBLE);
                                        tvRewards4.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                        else {
                            // A refused request sets all three amounts back to the placeholder.
                            // The welcome button's text changes, but its visibility does not.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnRewardsBalance.setText(" -.-- MT ");
                                    btnRewardsWelcome.setText(" -.-- MT ");
                                    btnRewardsReferral.setText(" -.-- MT ");
                                }
                            });
                        } //end success if
                    } //end response if
                } catch (Exception ex){
                    // Network, parsing and missing-key errors are only printed. The screen keeps
                    // whatever it showed before.
                    ex.printStackTrace();
                }
                // Quit first, so the loop runs what is already queued and returns, and the thread
                // ends, whether the request succeeded or threw. The UI updates above do not depend
                // on it, because runOnUiThread posts to the main thread.
                Looper.myLooper().quitSafely();
                Looper.loop();
            } //end run JSON thread

        }; rewardInfoThread.start();
    } //end getBalance

    //Claim rewards
    private void getClaimReward() {
        // Builds and sends the request exactly as getBalance does but posts to the claim endpoint.
        // The reply's rewardAmount is the amount that was claimed.
        Thread claimRewardThread = new Thread(){
            @Override
            public void run() {
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
                HttpResponse response;
                JSONObject json = new JSONObject();

                try {
                    HttpPost post = new HttpPost(URL_CLAIMREWARD);

                    json.put("cellNumber", CELLNUMBER);
                    json.put("password", PASSWORD);
                    try { json.put("imei", ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId().toString()); }
                    catch (Exception e){ json.put("imei", ""); }

                    StringEntity se = new StringEntity(json.toString());
                    se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                    post.setEntity(se);
                    response = client.execute(post);

                    /*Checking response */
                    if(response!=null){
                        String response_string = EntityUtils.toString(response.getEntity());
                        //Parse the incoming JSON Object
                        JSONObject jsonResp = new JSONObject(response_string);
                        // As in getBalance, a missing success flag, either error description or
                        // rewardAmount sends the whole reply to the catch. The button then keeps
                        // the plain label set on click.
                        final boolean success = jsonResp.getBoolean("success");
                        final String errorDescription_EN = jsonResp.getString("errorDescription_EN");
                        final String errorDescription_PT = jsonResp.getString("errorDescription_POR");
                        final double rewardAmount = jsonResp.getDouble("rewardAmount");
                        if (success){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // English is the default, and Portuguese overrides it.
                                    btnRewardsClaim.setText(" " + df.format(rewardAmount) + " MT CLAIMED");
                                    if (LANGUAGE.equals(PORTUGUESE)) {
                                        btnRewardsClaim.setText(" " + df.format(rewardAmount) + " MT REQUISITADO");
                                    }
                                }
                            });
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A refused claim restores the plain label, which the click
                                    // handler had already set before the request.
                                    btnRewardsClaim.setText("CLAIM");
                                    if (LANGUAGE.equals(PORTUGUESE)) {
                                        btnRewardsClaim.setText("REQUISITAR");
                                    }
                                }
                            });
                        } //end success if
                        //if success apply rewards amount else reset to placeholder
                        if (success){
                            // For example, a successful claim with rewardAmount 50 stores a space,
                            // df's rendering of 50 and " MT ". A refused claim stores the
                            // placeholder instead.
                            mRewardAmount = " " + df.format(rewardAmount) + " MT ";
                        }else{mRewardAmount = " -.-- MT ";}
                    } //end response if
                } catch (Exception ex){
                    // A failed claim leaves both the button label and mRewardAmount unchanged from
                    // before the request.
                    ex.printStackTrace();
                }
                // The looper is ended the same way as in getBalance, so the loop call below
                // returns at once and this thread finishes after the request.
                Looper.myLooper().quitSafely();
                Looper.loop();
            } //end run JSON thread

        }; claimRewardThread.start();
    } //end getClaimReward
}
