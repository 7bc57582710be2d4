/*
 * Runs a bank transfer that is confirmed by a one-time code. It shows a screen for the code sent
 * to the customer's phone and checks the code with the OTP service. It then reads the
 * virtual-account balance and, if the balance covers the transfer, makes an inquiry request
 * followed by a payment request. Transfer details come from intent extras and the login session.
 * Each step's callback starts the next one: btnOK, then cekotp, getData2, showJSON2, getVAInquiry
 * and getVA. The steps pass token, noinv, JumlahTransferPlus and reff_data forward through fields.
 * After a payment the result is logged and a WhatsApp summary is sent.
 */
package com.ic.gfa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ic.ConnectivityHelper;
import com.ic.genasync12.AsyncResponse;
import com.ic.genasync12.PostResponseAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankLainOtpActivity extends AppCompatActivity {
    /**
     * Tag for the Log calls. It is derived from the class, so it follows a rename.
     */
    final String LOG = BankLainOtpActivity.class.getSimpleName();

    EditText etValidasiOTPSms;
    Button btnOK;
    TextView tvPesan, tvKirimUlang, tvHitung, tvPesanOTP;
    SharedPreferences pref;
    /**
     * email, name and vabni come from the session preferences. saldoVA holds the raw balance text
     * parsed in showJSON2. reff_data is the payment reference, which is later put into the log
     * post and the summary message.
     */
    String email, name, vabni, saldoVA, hasil_saldo, reff_data;
    /**
     * Both are set in showJSON2 before any payment starts. saldoVA2 is the balance minus the held
     * amount. JumlahTransferPlus is the transfer amount plus the fee, and getVA reads it again for
     * the log and the summary.
     */
    Double saldoVA2, JumlahTransferPlus;

    private ProgressDialog loadingVAInquiry;
    private ProgressDialog loading2;

    /**
     * One tag shared by every Volley request this screen adds to the app-wide queue.
     */
    String tag_json_obj = "json_obj_req";

    //Data Transfer
    private ProgressDialog loadingVA;
    /**
     * biaya_kirim is the fee added to every transfer. h_paketcifacek is the amount of the balance
     * that cannot be spent. onCreate replaces its default with the "h_paketcifacek" extra whenever
     * extras are present.
     */
    String biaya_kirim = "6500",  h_paketcifacek = "1000000";
    /**
     * Every field except noinv and token is copied from the intent extras in onCreate.
     * getVAInquiry fills noinv and token, and getVA sends them with the payment.
     */
    String getTelephoneNumber, getVAP, getVABNI, getRek, getNama, getJumlah, getKode, getNamaBank, getKeterangan, getPin, getVaAgen1, getVaAgen2, noinv, token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.activity_bank_lain_otp);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //TOMBOL BACK TOOLBAR
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //CEK INTERNET
        if (!ConnectivityHelper.isConnectedToNetwork(this)) {

            // Offline warning. TRY AGAIN finishes this instance and restarts it with the same
            // intent, so the transfer extras carry over. The dialog cannot be cancelled, so the
            // user must retry. The rest of onCreate still runs behind the dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(BankLainOtpActivity.this);
            alert.setTitle("ERROR");
            alert.setMessage("Check your internet connection and try again ?");
            alert.setPositiveButton("TRY AGAIN", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    startActivity(getIntent());
                }
            });
            alert.setCancelable(false);
            alert.show();
        }

        // Every key is read with an empty-string default, so a missing session gives empty values
        // rather than null.
        pref = getSharedPreferences(getString(R.string.session), Context.MODE_PRIVATE);
        Log.d(LOG, pref.getString("email", ""));

        email = pref.getString("email", "");
        name = pref.getString("name", "");
        vabni = pref.getString("vabni", "");

        Bundle extras = getIntent().getExtras();
        // Extras are read with casts to String, so a key the caller did not put stays null. When
        // that null is later joined with "" it is sent as the text "null".
        if (extras != null) {
            getTelephoneNumber = (String) extras.get("KirimTelephoneNumber");
            getJumlah = (String) extras.get("KirimJumlah");
            getVAP = (String) extras.get("KirimVA");
            getVABNI = (String) extras.get("KirimVABNI");
            getRek = (String) extras.get("KirimRek");
            getNama = (String) extras.get("KirimNama");
            getKode = (String) extras.get("KirimKode");
            getNamaBank = (String) extras.get("KirimNamaBank");
            getKeterangan = (String) extras.get("KirimKeterangan");
            h_paketcifacek = (String) extras.get("h_paketcifacek");
            getPin = (String) extras.get("KirimPin");
            getVaAgen1 = (String) extras.get("KirimVaAgen1");
            getVaAgen2 = (String) extras.get("KirimVaAgen2");
        } else {
            // With no extras there is nothing to transfer, so the user is sent back to the
            // transfer check screen.
            startActivity(new Intent(BankLainOtpActivity.this, TransferAntarBankCekActivity.class));
        }

        etValidasiOTPSms = findViewById(R.id.etValidasiOTPSms);
        tvPesan = findViewById(R.id.tvPesan);
        tvKirimUlang = findViewById(R.id.tvKirimUlang);
        tvHitung = findViewById(R.id.tvHitung);
        tvPesanOTP = findViewById(R.id.tvPesanOTP);
        // Tells the user which number the code went to, using the KirimTelephoneNumber extra.
        tvPesanOTP.setText("We have sent the OTP Code to the telephone number "+getTelephoneNumber+", If you haven't received the OTP Code, click 'Resend Sms/WhatsApp OTP code'");

        //5 menit / 300 detik
        int time = 300;


        // Five-minute wait before a resend is offered. Each one-second tick shows the remaining
        // whole seconds and hides the resend link. For example, 299,600 ms left shows 299 because
        // the division truncates. onFinish swaps the countdown for the link.
        new CountDownTimer(time * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvHitung.setVisibility(View.VISIBLE);
                tvKirimUlang.setVisibility(View.GONE);
                tvHitung.setText("Wait for the OTP Code : " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                tvHitung.setVisibility(View.GONE);
                tvKirimUlang.setVisibility(View.VISIBLE);
            }
        }.start();

        // The resend link opens a dialog where the user chooses WhatsApp or SMS delivery.
        tvKirimUlang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final AlertDialog dialog = new AlertDialog.Builder(BankLainOtpActivity.this)
                        .setView(R.layout.dialog_otp)
                        .create();
                dialog.show();

                // The dialog's views exist only after show(), which is why the lookups come after
                // dialog.show().
                ImageButton btclose = dialog.findViewById(R.id.bt_close);
                btclose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                TextView tvPage = dialog.findViewById(R.id.tvPesanDialog);
                tvPage.setText("We will send the OTP code to "+getTelephoneNumber+".Use the code for verification");

                Button btnWhatsapp = dialog.findViewById(R.id.btnWhatsapp);
                Button btnSMS = dialog.findViewById(R.id.btnSMS);

                // Asks the OTP service to send a new code by WhatsApp. On a "true" status the
                // five-minute countdown starts again. Any other status shows the server's message.
                // The dialog closes right away, without waiting for the reply.
                btnWhatsapp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("nohp",""+getTelephoneNumber);
                        params.put("app","GFA");
                        params.put("jenis","OTP");
                        params.put("isi","");
                        params.put("user", ""+name);
                        params.put("via","wa");
                        //returing the response
                        PostResponseAsyncTask task = new PostResponseAsyncTask(BankLainOtpActivity.this, params,
                                new AsyncResponse() {
                                    @Override
                                    public void processFinish(String s) {
                                        Log.d(LOG, s);
                                        try {
                                            JSONObject jsonObj = new JSONObject(s.toString());
                                            String status =  jsonObj.getString("status");
                                            String message =  jsonObj.getString("message");

                                            // The check uses contains, so any status text that
                                            // includes "true" counts as success.
                                            if (status.contains("true")) {

                                                int time = 300;
                                                new CountDownTimer(time * 1000L, 1000) {
                                                    @Override
                                                    public void onTick(long millisUntilFinished) {
                                                        tvHitung.setVisibility(View.VISIBLE);
                                                        tvKirimUlang.setVisibility(View.GONE);
                                                        tvHitung.setText("Wait for the OTP Code : " + millisUntilFinished / 1000);
                                                    }

                                                    @Override
                                                    public void onFinish() {
                                                        tvHitung.setVisibility(View.GONE);
                                                        tvKirimUlang.setVisibility(View.VISIBLE);
                                                    }
                                                }.start();

                                            } else {

                                                Toast.makeText(BankLainOtpActivity.this, ""+message, Toast.LENGTH_LONG).show();

                                            }
                                        } catch (JSONException e) {
                                            // If the reply is not JSON, or lacks status or
                                            // message, it is only logged. The countdown is not
                                            // restarted.
                                            e.printStackTrace();
                                        }
                                    }
                                });

                        task.execute("https://otp.gateway.example/otp/api/regis");

                        dialog.dismiss();
                    }
                });

                // Same request as the WhatsApp button except that via is "sms".
                btnSMS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("nohp",""+getTelephoneNumber);
                        params.put("app","GFA");
                        params.put("jenis","OTP");
                        params.put("isi","");
                        params.put("user", ""+name);
                        params.put("via","sms");
                        //returing the response
                        PostResponseAsyncTask task = new PostResponseAsyncTask(BankLainOtpActivity.this, params,
                                new AsyncResponse() {
                                    @Override
                                    public void processFinish(String s) {
                                        Log.d(LOG, s);
                                        try {
                                            JSONObject jsonObj = new JSONObject(s.toString());
                                            String status =  jsonObj.getString("status");
                                            String message =  jsonObj.getString("message");

                                            if (status.contains("true")) {


                                                int time = 300;
                                                new CountDownTimer(time * 1000L, 1000) {
                                                    @Override
                                                    public void onTick(long millisUntilFinished) {
                                                        tvHitung.setVisibility(View.VISIBLE);
                                                        tvKirimUlang.setVisibility(View.GONE);
                                                        tvHitung.setText("Wait for the OTP Code : " + millisUntilFinished / 1000);
                                                    }

                                                    @Override
                                                    public void onFinish() {
                                                        tvHitung.setVisibility(View.GONE);
                                                        tvKirimUlang.setVisibility(View.VISIBLE);
                                                    }
                                                }.start();

                                            } else {

                                                Toast.makeText(BankLainOtpActivity.this, ""+message, Toast.LENGTH_LONG).show();

                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                        task.execute("https://otp.gateway.example/otp/api/regis");

                        dialog.dismiss();
                    }
                });

            }
        });

        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops here when the field fails validation; the error is shown on the field
                // itself.
                if (!validateOTPSMS()) {
                    return;
                }

                // Disabled so the verify-and-pay chain cannot start twice. Only failure paths that
                // keep the user on this screen turn it back on.
                btnOK.setEnabled(false);


                // Sends the phone number and the typed code to the check endpoint, which replies
                // with JSON holding status and message.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("nohp",""+getTelephoneNumber);
                params.put("otp",etValidasiOTPSms.getText().toString());
                params.put("app","GFA");

                //returing the response
                PostResponseAsyncTask task = new PostResponseAsyncTask(BankLainOtpActivity.this, params,
                        new AsyncResponse() {
                            @Override
                            public void processFinish(String s) {
                                Log.d(LOG, s);
                                try {
                                    JSONObject jsonObj = new JSONObject(s.toString());
                                    String status =  jsonObj.getString("status");
                                    String message =  jsonObj.getString("message");

                                    // A verified code moves on to the balance check. The button
                                    // stays disabled while the later steps run.
                                    if (status.contains("true")) {

                                        tvPesan.setVisibility(View.GONE);
                                        tvPesan.setText("");
                                        btnOK.setEnabled(false);
                                        getData2();

                                    } else {
                                        // A rejected code shows the server's reason under the
                                        // field and lets the user try again.
                                        tvPesan.setVisibility(View.VISIBLE);
                                        tvPesan.setText(""+message);
                                        btnOK.setEnabled(true);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A reply that cannot be parsed also re-enables the button, so
                                    // the user can submit again.
                                    btnOK.setEnabled(true);
                                }
                            }
                        });
                task.execute("https://otp.gateway.example/otp/api/cekotp");


            }
        });
    }

    /**
     * The text is trimmed first, so spaces at either end are accepted but spaces inside are
     * rejected. For example, " 12 34 " becomes "12 34" and fails. An all-blank entry trims to
     * empty and fails. Length and digits are not checked.
     */
    private boolean validateOTPSMS() {
        String otp = etValidasiOTPSms.getText().toString().trim();
        if (otp.contains(" ")) {
            etValidasiOTPSms.setError("A space is not allowed");
            return false;
        } else if (otp.isEmpty()) {
            etValidasiOTPSms.setError("OTP CODE is empty");
            return false;
        }
        return true;
    }
    /**
     * Fetches the balance of the getVAP virtual account with a GET request. A progress dialog that
     * cannot be cancelled blocks the screen until the reply. On a network error it shows a toast
     * and re-enables the button.
     */
    private void getData2() {
        loading2 = ProgressDialog.show(this, "Please wait", "......", false, false);

        // The account number is joined into the query string as is, without URL encoding.
        String url =  "https://va.gateway.example/" + "saldo.php?" +
                "VI_VANUMBER=" + getVAP;

        final StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        loading2.dismiss();
                        // Only a successful response moves on to showJSON2, which decides whether
                        // the payment can go ahead.
                        showJSON2(s);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loading2.dismiss();
                        Toast.makeText(BankLainOtpActivity.this, "Please try again soon !", Toast.LENGTH_LONG).show();
                        btnOK.setEnabled(true);
                    }
                });
        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, tag_json_obj);
    }
    /**
     * Expects {"result":[{"SALDO":...}]} and reads only the first element. A missing key, an empty
     * array or non-JSON text is caught here, shows a toast and re-enables the button.
     */
    private void showJSON2(String response) {
        saldoVA = "";

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject collegeData = result.getJSONObject(0);
            saldoVA = collegeData.getString("SALDO");

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(BankLainOtpActivity.this, "Please try again soon !", Toast.LENGTH_LONG).show();
            btnOK.setEnabled(true);
            return;
        }

        // Keeps a copy of the raw balance text.
        hasil_saldo = saldoVA;

        //Terhitung
        saldoVA2 = Double.parseDouble(saldoVA) - Double.parseDouble(h_paketcifacek);
        // Worked example with the defaults: a balance of 2,000,000 minus the held 1,000,000 leaves
        // 1,000,000 to spend. A 500,000 transfer plus the 6,500 fee needs 506,500, so it passes. A
        // 995,000 transfer needs 1,001,500 and is refused. Text that is not numeric throws
        // NumberFormatException, which the JSONException handler above does not catch.
        JumlahTransferPlus = Double.parseDouble(getJumlah) + Double.parseDouble(biaya_kirim);

        //CEK SALDO
        if(saldoVA2 < JumlahTransferPlus ){
            // The comparison is strict, so a total exactly equal to the spendable balance is
            // allowed.
            btnOK.setEnabled(true);
            Toast.makeText(BankLainOtpActivity.this, "Not enough balance !", Toast.LENGTH_LONG).show();
        }
        else {

             // A fresh random token is set for this attempt. The inquiry reply overwrites it
             // before the payment is sent.
             token = UUID.randomUUID().toString();
            getVAInquiry();
        }

    }


    /**
     * First server step of the transfer. It posts the destination bank, account and amount, and
     * expects status "102" with a data object holding token and noinv. Those two values are stored
     * in fields and the payment step getVA starts. Every other reply re-enables the button. A
     * network error leaves the screen instead.
     */
    private void getVAInquiry(){
        String URL = "https://api.gateway.example/ppob/" + "transferbank/inquiry" ;
        loadingVAInquiry = ProgressDialog.show(this,"Wait","...",false,false);
        StringRequest strReq = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Log.e("Response VAInquiry: ", response.toString());

                        try {
                            JSONObject jsonObj = new JSONObject(response.toString());
                            String status =  jsonObj.getString("status");
                            String message =  jsonObj.getString("message");

                            // Success is checked with contains on "102", so any status that
                            // includes those digits counts.
                            if (status.contains("102")) {
                                if (jsonObj.has("data")) {
                                    JSONObject data = jsonObj.getJSONObject("data");
                                    // optString returns "" for a missing key, so a data object
                                    // without a token or noinv clears the earlier value instead of
                                    // keeping it.
                                    token = data.optString("token", "");
                                    noinv = data.optString("noinv", "");
                                    getVA();
                                } else {
                                    // A "102" status with no data object cannot continue, so the
                                    // user may press OK again.
                                    btnOK.setEnabled(true);
                                }

                            } else {
                                Toast.makeText(BankLainOtpActivity.this, ""+message, Toast.LENGTH_LONG).show();
                                btnOK.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            btnOK.setEnabled(true);
                        }
                        // Placed after the try so the progress dialog closes on success, on a
                        // status error and on a parse failure.
                        loadingVAInquiry.dismiss();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG, "Error VAInquiry: " + error.getMessage());
                        loadingVAInquiry.dismiss();
                        Toast.makeText(getApplicationContext(),
                                "a problem occurred, please try again later !", Toast.LENGTH_LONG).show();
                        // A network error goes back to the transfer check screen instead of
                        // re-enabling OK.
                        Intent intent = new Intent(BankLainOtpActivity.this, TransferAntarBankCekActivity.class);
                        startActivity(intent);

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("nohp", ""+getTelephoneNumber);
                params.put("kodebank", ""+getKode);
                params.put("notujuan", ""+getRek);
                params.put("nominal", ""+getJumlah);
                params.put("viva", ""+vabni);
                params.put("app", "GFA");
                params.put("jenis", "BANK");

                return params;
            }

        };

        // 60-second timeout with zero retries, so a request that times out is not sent to the
        // server a second time.
        strReq.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(strReq, tag_json_obj);
    }


    /**
     * Second server step, which carries out the payment. It sends the OTP, PIN, agent accounts and
     * description along with the token and noinv from the inquiry. On status "102" with data it
     * keeps the reference and starts the log post. It then reports success and returns to the
     * check screen. A parse failure or network error also returns to that screen.
     */
    private void getVA(){
        Log.d(LOG, "getVA: Jalan");
        String URL = "https://api.gateway.example/ppob/" + "transferbank/dopayment" ;
        loadingVA = ProgressDialog.show(this,"Wait","...",false,false);
        StringRequest strReq = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("Response VA: ", response.toString());

                        try {
                            JSONObject jsonObj = new JSONObject(response.toString());
                            String status =  jsonObj.getString("status");
                            String message =  jsonObj.getString("message");

                            if (status.contains("102")) {
                                if (jsonObj.has("data")) {
                                    JSONObject data = jsonObj.getJSONObject("data");
                                    // The reference goes into both the log post and the summary
                                    // message, so it must be set before either one is built.
                                    reff_data = data.optString("reff", "");

                                    // Fields for the transaction log endpoint: the amounts, both
                                    // accounts, the recipient name, the bank, the reference, the
                                    // sender, and the total including the fee.
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("txtJumlah",""+getJumlah);
                                    params.put("txtVivanumber",""+getVABNI);
                                    params.put("txtVAPenerima",""+getRek);
                                    params.put("txtCustname",""+getNama);
                                    params.put("txtStat","C@SHLESS TO BANK");
                                    params.put("txtIdReferensi",""+reff_data);
                                    params.put("txtKeterangan",""+getKeterangan);
                                    params.put("txtEmail", ""+email);
                                    params.put("txtNamaPengirim",""+name);
                                    params.put("txtNamaBank",""+getNamaBank);
                                    params.put("txtJumlahPlus",""+JumlahTransferPlus);
                                    params.put("mobile","android");

                                    // Posts the log. Only a log reply containing "success" leads
                                    // to the WhatsApp summary, so if logging fails no summary is
                                    // sent.
                                    PostResponseAsyncTask task = new PostResponseAsyncTask(BankLainOtpActivity.this, params,
                                            new AsyncResponse() {
                                                @Override
                                                public void processFinish(String s) {
                                                    Log.d(LOG, s);
                                                    if (s.contains("success")) {

                                                        HashMap<String, String> params = new HashMap<String, String>();
                                                        // The summary goes to a fixed number written into
                                                        // the code, not to the customer's own number.
                                                        params.put("nohp","081200000000");
                                                        params.put("app","GFA");
                                                        params.put("jenis","BUKAN OTP");
                                                        // Summary body: transfer type, source and
                                                        // destination accounts, amount, fee, total, message,
                                                        // reference and status. Lines are separated by "\n".
                                                        // The total is a Double, so it is printed with a
                                                        // decimal point.
                                                        params.put("isi",
                                                                "Jenis Transaksi :Transfer C@shless ke Bank" +
                                                                        "\nDari Akun :"+getVABNI+" - "+name+
                                                                        "\nKe Akun :"+getRek+" - "+getNama+" ( "+getNamaBank+" ) "+
                                                                        "\nJumlah :Rp. "+getJumlah+
                                                                        "\nBiaya :Rp. "+biaya_kirim+
                                                                        "\nJumlah Total :Rp. "+JumlahTransferPlus+
                                                                        "\nPesan :"+getKeterangan+
                                                                        "\nReferensi :"+reff_data+
                                                                        "\nStatus :SUKSES"
                                                        );
                                                        // The user field is empty for this message, unlike
                                                        // the OTP requests, which send the customer's name.
                                                        params.put("user", "");
                                                        params.put("via","wa");
                                                        //returing the response
                                                        PostResponseAsyncTask task = new PostResponseAsyncTask(BankLainOtpActivity.this, params,
                                                                new AsyncResponse() {
                                                                    @Override
                                                                    public void processFinish(String s) {
                                                                        Log.d(LOG, s);
                                                                    }
                                                                });

                                                        task.execute("https://otp.gateway.example/otp/api/regis");
                                                    }
                                                }
                                            });

                                    // The log request runs in the background. The toast and
                                    // navigation below happen without waiting for it, and its
                                    // callbacks may arrive after this screen has left.
                                    task.execute("https://log.gateway.example/ic/cashless/log_cashless_to_bank_lain_v2.php");

                                    Toast.makeText(BankLainOtpActivity.this, "Success, Transfer to Bank !", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(BankLainOtpActivity.this, TransferAntarBankCekActivity.class);
                                    startActivity(intent);
                                } else {
                                    // A successful status with no data object is not treated as a
                                    // payment, so the user may press OK again.
                                    btnOK.setEnabled(true);
                                }

                            } else {
                                Toast.makeText(BankLainOtpActivity.this, ""+message, Toast.LENGTH_LONG).show();
                                btnOK.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Server is busy ...", Toast.LENGTH_LONG).show();
                            // When the payment reply cannot be parsed, the user is sent to the
                            // check screen instead of retrying here, because the payment result is
                            // unknown.
                            startActivity(new Intent(BankLainOtpActivity.this, TransferAntarBankCekActivity.class));
                        }
                        // Runs after every branch of the try, so the progress dialog never stays
                        // on screen.
                        loadingVA.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingVA.dismiss();
                       Log.e(LOG, "VA Error: " + error.getMessage());

                        Toast.makeText(getApplicationContext(),
                                "Server is busy ...", Toast.LENGTH_LONG).show();
                        // A network error also leaves this screen without enabling a retry.
                        Intent intent = new Intent(BankLainOtpActivity.this, TransferAntarBankCekActivity.class);
                        startActivity(intent);

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("nohp", ""+getTelephoneNumber);
                // The code is read from the field again when the body is built. It matches the
                // code verified earlier unless the field was edited after verification.
                params.put("otp", etValidasiOTPSms.getText().toString());
                params.put("app", "GFA");
                params.put("pin", ""+getPin);
                params.put("kodebank", ""+getKode);
                params.put("jenis", "BANK");
                params.put("notujuan", ""+getRek);
                params.put("viva", ""+vabni);
                params.put("va1", ""+getVaAgen1);
                params.put("va2", ""+getVaAgen2);
                params.put("kode_paket", "TRANSFERLAINGFA");
                params.put("deskripsi", ""+getKeterangan);
                // Token and invoice number as returned by getVAInquiry, which tie this payment to
                // that inquiry.
                params.put("token", ""+token);
                params.put("noinv", ""+noinv);


                return params;
            }

        };
        // The same single-attempt, 60-second policy as the inquiry, so a timed-out payment request
        // is not sent twice.
        strReq.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(strReq, tag_json_obj);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always opens the transfer check screen. Returning true consumes the event,
        // so the default back handling does not run and this activity is not finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(BankLainOtpActivity.this, TransferAntarBankCekActivity.class));

            return true;

        }
        return super.onKeyDown(keyCode, event);
    }
}
