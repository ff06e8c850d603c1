/*
 * Shows a voucher receipt handed in by the caller and lets the user act on it. onCreate reads the
 * receipt strings from the intent extras and renders the display HTML in a WebView. It then wires
 * five image buttons: dial the voucher's redeem code, print rcpt, or share smsrcpt by SMS, email
 * or WhatsApp. The shared MainActivity.VOUCHER_REQUEST is set to FINISHED as soon as the screen is
 * created. An icons extra of NONE hides the sharing and dial buttons, and a missing voucher code
 * hides the dial button alone.
 */
package com.ixlanix.topupmobi.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.utilities.PrintUtils;

public class AirtimeConfirmationActivity extends AppCompatActivity {

    /**
     * rcpt is the text sent to the printer; smsrcpt is the text shared by SMS, email and WhatsApp;
     * display is the HTML for the WebView.
     */
    private String rcpt;
    private String smsrcpt;
    private ImageButton ibtnAirtimeConfirmationTelephone;
    private String voucherCode;
    private String pinNumber;
    private String display;
    /**
     * These defaults are overwritten in onCreate. getStringExtra returns null for a missing key
     * rather than throwing, so icons becomes null when no icons extra is sent.
     */
    private String icons = "ALL";
    private boolean live = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airtime_confirmation);
        // Set first thing in onCreate, so the shared request state reads FINISHED whenever this
        // screen has opened.
        MainActivity.VOUCHER_REQUEST = "FINISHED";

        Intent intent = getIntent();
        rcpt = intent.getStringExtra("rcpt");
        smsrcpt = intent.getStringExtra("smsrcpt");
        display = intent.getStringExtra("display");
        try {
            voucherCode = intent.getStringExtra("voucherCode");
            pinNumber = intent.getStringExtra("pinNumber");
        } catch (Exception e) {
            voucherCode = "NONE";
            pinNumber = "NONE";
            e.printStackTrace();
        }

        try {
            live = intent.getBooleanExtra("live", false);
        } catch (Exception e) {
            live = false;
        }

        try {
            icons = intent.getStringExtra("icons");
        } catch (Exception e) {
            icons = "ALL";
        }

        ibtnAirtimeConfirmationTelephone = (ImageButton) findViewById(R.id.ibtnAirtimeConfirmationTelephone);
        ibtnAirtimeConfirmationTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_DIAL only fills in the dialer; the user still places the call.
                    Intent in = new Intent(Intent.ACTION_DIAL);
                    String number = "NONE";
                    // The first three letters of the voucher code pick the USSD pattern, and
                    // pinNumber fills it; %23 is the URL-encoded '#'. Example: a voucherCode
                    // starting MCL with pinNumber 1234 dials *133*1234#.
                    if (voucherCode.startsWith("MCL")) {
                        number = "*133*" + pinNumber + "%23";
                    } else if (voucherCode.startsWith("MOV")) {
                        number = "*150*" + pinNumber + "%23";
                    } else if (voucherCode.startsWith("VOM")) {
                        number = "*100*01*" + pinNumber + "%23";
                    }
                    in.setData(Uri.parse("tel:" + number));
                    // An unrecognised prefix leaves number as NONE, so the tap hides the button
                    // instead of dialing.
                    if (number.equals("NONE")) {
                        ibtnAirtimeConfirmationTelephone.setVisibility(View.INVISIBLE);
                    } else {
                        startActivity(in);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //hide dial icon when there is no voucher code
        if(voucherCode == null){
            // Checked once at creation, so a voucher without a code never shows the dial button.
            ibtnAirtimeConfirmationTelephone.setVisibility(View.INVISIBLE);
        }

        //Load web view
        WebView webView = (WebView) findViewById(R.id.wvVoucherDisplay);
        // display is rendered as UTF-8 text/html with no base URL.
        webView.loadDataWithBaseURL(null, display, "text/html", "utf-8", null);

        //set print listener
        ImageButton ibtnPrint = (ImageButton) findViewById(R.id.ibtnAirtimeConfirmationPrint);
        ibtnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printing uses MainActivity's shared printer and context. Otherwise a dialog
                // offers OK, or a button that opens SettingsActivity.
                if (MainActivity.isPrinterConnected) {
                    PrintUtils.printVoucher(MainActivity.mContext.getResources(), MainActivity.mPrinter, rcpt);
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(AirtimeConfirmationActivity.this).create();
                    if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                        dialog.setTitle("PRINTER");
                        dialog.setMessage("Please connect your printer.");
                    } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                        dialog.setTitle("IMPRESSORA");
                        dialog.setMessage("Por favor connecte a sua impressora.");
                    }
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The SETTINGS button is added only for the two known languages; any other
                    // LANGUAGE value gives a dialog with OK alone and no title or message.
                    if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "SETTINGS", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(AirtimeConfirmationActivity.this, SettingsActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                    } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "CONFIGURAÇÕES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(AirtimeConfirmationActivity.this, SettingsActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                    }
                    dialog.show();
                }
            }
        });

        //set SMS listener
        ImageButton ibtnSMS = (ImageButton) findViewById(R.id.ibtnAirtimeConfirmationSMS);
        ibtnSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // smsto: with no number lets the user pick the recipient in the messaging app;
                // sms_body prefills the text.
                Uri sms_uri = Uri.parse("smsto:");
                Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                sms_intent.putExtra("sms_body", smsrcpt);
                startActivity(sms_intent);
            }
        });

        //set email listener
        ImageButton ibtnEmail = (ImageButton) findViewById(R.id.ibtnAirtimeConfirmationEmail);
        ibtnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mail_intent = new Intent(android.content.Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email.
                mail_intent.setType("message/rfc822");
                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                    mail_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.vouchers));
                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                    mail_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.vouchers_por));
                }
                mail_intent.putExtra(android.content.Intent.EXTRA_TEXT, smsrcpt);

                // With a null chooser title, the system uses its own default heading.
                Intent chooser = Intent.createChooser(mail_intent, null);
                startActivity(chooser);
            }
        });

        //set WhatsApp listener
        ImageButton ibtnWhatsApp = (ImageButton) findViewById(R.id.ibtnAirtimeConfirmationWhatsApp);
        ibtnWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent whatsappIntent = new Intent();
                    // setPackage targets WhatsApp alone. If it is not installed, startActivity
                    // throws and the empty catch swallows it, so the tap does nothing.
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.setAction(Intent.ACTION_SEND);
                    whatsappIntent.putExtra(android.content.Intent.EXTRA_TEXT, smsrcpt);
                    whatsappIntent.setType("text/plain");
                    startActivity(whatsappIntent);
                } catch (Exception e) {
                }
            }
        });

        //hide email, SMS, WhatsApp and dial icons when no icons are requested
        try {
            // Only the exact value NONE hides the buttons. When icons is null, equals throws and
            // the catch leaves every button visible. The print button stays visible either way.
            if (icons.equals("NONE")) {
                ibtnEmail.setVisibility(View.INVISIBLE);
                ibtnSMS.setVisibility(View.INVISIBLE);
                ibtnWhatsApp.setVisibility(View.INVISIBLE);
                ibtnAirtimeConfirmationTelephone.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
