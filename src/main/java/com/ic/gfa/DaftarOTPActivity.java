/*
 * Finishes a sign-up by checking two codes, one sent by email and one sent to the phone, and then
 * submitting the registration. The sign-up fields arrive as Intent extras in onCreate and are kept
 * in fields that every later callback reads. Pressing OK runs a chain of requests in order.
 * getData fetches the email code and showJSON compares it with the user's entry. The phone code
 * then goes to the OTP check service; on success the registration fields go to the virtual account
 * service, and a reply with status "200" fires the access and membership requests and opens
 * DaftarFotoActivity. cTimer gates the resend link, and each successful resend swaps in a fresh
 * five-minute timer.
 */
package com.ic.gfa;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ic.ConnectivityHelper;
import com.ic.genasync12.AsyncResponse;
import com.ic.genasync12.PostResponseAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the registration data and server results in fields because each nested async callback runs
 * later and must reach them. The fields are read back on the main thread in those callbacks.
 */
public class DaftarOTPActivity extends AppCompatActivity {
    final String LOG = DaftarOTPActivity.class.getSimpleName();
    String idupload = UUID.randomUUID().toString();

    /**
     * Progress dialog opened in getData and dismissed in both of its Volley callbacks.
     */
    private ProgressDialog loading;
    private ProgressDialog loadingsms;
    TextView tvHitung, tvPesan, tvKirimUlang,tvPesanOTP;
    EditText etValidasiOTP,etValidasiOTPSms;
    Button btnOK;
    /**
     * Current resend countdown. It is replaced on every successful resend, so onDestroy cancels
     * only the latest instance.
     */
    CountDownTimer cTimer;
    /**
     * otp holds the email code fetched by showJSON. status, message and virtual_account hold
     * values from the virtual account service reply.
     */
    String otp,otpsms,status,message,virtual_account,va_status;
    /**
     * Sign-up values copied from the Intent extras in onCreate and reused by the request
     * parameters and the next screen's extras.
     */
    String getNickName, getName, getJabatan,getIdentityCard,getStatusIdentityCard,getAddressIdentityCard,getAddressNow,getGolonganDarah,getPassword,getEmailDaftar,getTelephoneNumber,getTglLahir,getInIndonesia,getIzinTinggal,getAgen1,getAgen2,getReferensi,getPaket,getNamaPaket,getAnnual,getDeposit,getMonthly,getTagihanPaket,getTagihanNominal,type,today;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daftar_otp);
        // Locks the screen to portrait; the SuppressLint annotation above silences the lint
        // warning about a fixed orientation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() is non-null here because the toolbar was installed as the action
        // bar just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Setup below still runs while this dialog is up. The dialog cannot be dismissed, so the
        // user must tap TRY AGAIN, which restarts the activity with the same Intent and keeps the
        // extras.
        if (!ConnectivityHelper.isConnectedToNetwork(this)) {
            AlertDialog.Builder builder= new AlertDialog.Builder(this);
            builder.setTitle("ERROR");
            builder.setMessage("Check your internet connection and try again ?");
            builder.setPositiveButton("TRY AGAIN", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    startActivity(getIntent());
                }
            });
            builder.setCancelable(false);
            builder.show();
        }

        today = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        // Every extra is cast to String, and a missing key leaves its field null. Fields later
        // joined with "" then become the text "null" in requests.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            getNickName = (String) data.get("KirimNickName");
            getName = (String) data.get("KirimName");
            getJabatan = (String) data.get("KirimJabatan");
            getIdentityCard = (String) data.get("KirimIdentityCard");
            getStatusIdentityCard = (String) data.get("KirimStatusIdentityCard");
            getAddressIdentityCard = (String) data.get("KirimAddressIdentityCard");
            getAddressNow = (String) data.get("KirimAddressNow");
            getGolonganDarah = (String) data.get("KirimGolonganDarah");
            getPassword = (String) data.get("KirimPassword");
            getEmailDaftar = (String) data.get("KirimEmailDaftar");
            getTelephoneNumber = (String) data.get("KirimTelephoneNumber");
            getTglLahir = (String) data.get("KirimTglLahir");
            getInIndonesia = (String) data.get("KirimInIndonesia");
            getIzinTinggal = (String) data.get("KirimIzinTinggal");
            getPaket = (String) data.get("KirimPaket");
            getNamaPaket = (String) data.get("KirimNamaPaket");
            getAnnual = (String) data.get("KirimAnnual");
            getDeposit = (String) data.get("KirimDeposit");
            getMonthly = (String) data.get("KirimMonthly");
            getTagihanPaket = (String) data.get("KirimTagihanPaket");
            getTagihanNominal = (String) data.get("KirimTagihanNominal");
            getAgen1 = (String) data.get("KirimAgen1");
            getAgen2 = (String) data.get("KirimAgen2");
            getReferensi = (String) data.get("KirimReferensi");
        } else {
            Toast.makeText(this, "Cann't open Page OTP Register", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(DaftarOTPActivity.this, LoginActivity.class));
            finish();
        }

        etValidasiOTP = findViewById(R.id.etValidasiOTP);
        etValidasiOTPSms = findViewById(R.id.etValidasiOTPSms);
        tvPesan = findViewById(R.id.tvPesan);
        tvKirimUlang = findViewById(R.id.tvKirimUlang);
        tvHitung = findViewById(R.id.tvHitung);
        tvPesanOTP= findViewById(R.id.tvPesanOTP);

        tvPesanOTP.setText(
                "- Check PID code on email "+getEmailDaftar+" ,you may check your email inbox/spam"+"\n\n" +
                "- Check  OTP code on your phone number "+getTelephoneNumber+"\n If you have not received the OTP code, click 'Resend OTP Code' menu");

        // Runs for 300000 ms (five minutes) and ticks every 1000 ms. With integer division a tick
        // at 299400 ms shows 299. The resend link stays hidden until onFinish reveals it.
        cTimer = new CountDownTimer(300000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvHitung.setVisibility(View.VISIBLE);
                tvKirimUlang.setVisibility(View.GONE);
                tvHitung.setText("Wait for the OTP Code : " + millisUntilFinished/1000);
            }
            @Override
            public void onFinish() {
                tvHitung.setVisibility(View.GONE);
                tvKirimUlang.setVisibility(View.VISIBLE);
            }
        };
        cTimer.start();
        // Opens a chooser that resends the phone code by WhatsApp or SMS. The link is only visible
        // after the countdown ends, so no earlier timer is still running when a new one is
        // started.
        tvKirimUlang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views inside the custom layout are looked up only after show(), because the
                // dialog inflates its content when it is first shown. A lookup before show() would
                // find nothing.
                AlertDialog dialogBuilder = new AlertDialog.Builder(DaftarOTPActivity.this)
                        .setView(R.layout.dialog_otp)
                        .create();
                dialogBuilder.show();

                ImageButton imageButton = dialogBuilder.findViewById(R.id.bt_close);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogBuilder.dismiss();
                    }
                });
                TextView tvPesanDialog = dialogBuilder.findViewById(R.id.tvPesanDialog);
                tvPesanDialog.setText("We will send the OTP code to "+getTelephoneNumber+".Use the code for verification");
                Button btnWhatsapp = dialogBuilder.findViewById(R.id.btnWhatsapp);
                Button btnSMS = dialogBuilder.findViewById(R.id.btnSMS);
                btnWhatsapp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The parameters match the SMS button's except "via", which picks the
                        // delivery channel. "isi" is sent empty.
                        HashMap<String, String> params = new HashMap<>();
                        params.put("nohp", ""+getTelephoneNumber);
                        params.put("app", "GFA");
                        params.put("jenis", "OTP");
                        params.put("isi", "");
                        params.put("user", ""+getName);
                        params.put("via", "wa");
                        // The reply text arrives in processFinish. Its "status" and "message" keys
                        // decide between restarting the countdown and showing the message.
                        PostResponseAsyncTask task = new PostResponseAsyncTask(DaftarOTPActivity.this, params, new AsyncResponse() {
                            @Override
                            public void processFinish(String s) {
                                Log.d(LOG,s);
                                try {
                                    JSONObject jsonobject = new JSONObject(s.toString());
                                    String status = jsonobject.getString("status");
                                    String pesanone = jsonobject.getString("message");
                                    // contains() accepts any status text that includes "true", for
                                    // example "true" or "\"true\"". Anything else shows the
                                    // server's message as a toast.
                                    if (status.contains("true")) {
                                        // Assigned to the field rather than a local so that
                                        // onDestroy cancels this newer timer.
                                        cTimer = new CountDownTimer(300000, 1000) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                tvHitung.setVisibility(View.VISIBLE);
                                                tvKirimUlang.setVisibility(View.GONE);
                                                tvHitung.setText("Wait for the OTP Code : " + millisUntilFinished/1000);
                                            }
                                            @Override
                                            public void onFinish() {
                                                tvHitung.setVisibility(View.GONE);
                                                tvKirimUlang.setVisibility(View.VISIBLE);
                                            }
                                        };
                                        cTimer.start();
                                    } else {
                                        Toast.makeText(DaftarOTPActivity.this, ""+pesanone, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(DaftarOTPActivity.this, "Failed, there was a problem with the server !", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        task.execute("https://otp.service.example/otp/api/regis");
                        // The chooser closes as soon as the request is queued, before any reply
                        // arrives.
                        dialogBuilder.dismiss();
                    }
                });
                // Same request as the WhatsApp button, with "via" set to "sms".
                btnSMS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("nohp", ""+getTelephoneNumber);
                        params.put("app", "GFA");
                        params.put("jenis", "OTP");
                        params.put("isi", "");
                        params.put("user", ""+getName);
                        params.put("via", "sms");
                        PostResponseAsyncTask task = new PostResponseAsyncTask(DaftarOTPActivity.this, params, new AsyncResponse() {
                            @Override
                            public void processFinish(String s) {
                                Log.d(LOG,s);
                                try {
                                    JSONObject jsonobject = new JSONObject(s.toString());
                                    String status = jsonobject.getString("status");
                                    String pesanone = jsonobject.getString("message");
                                    if (status.contains("true")) {
                                        cTimer = new CountDownTimer(300000, 1000) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                tvHitung.setVisibility(View.VISIBLE);
                                                tvKirimUlang.setVisibility(View.GONE);
                                                tvHitung.setText("Wait for the OTP Code : " + millisUntilFinished/1000);
                                            }
                                            @Override
                                            public void onFinish() {
                                                tvHitung.setVisibility(View.GONE);
                                                tvKirimUlang.setVisibility(View.VISIBLE);
                                            }
                                        };
                                        cTimer.start();
                                    } else {
                                        Toast.makeText(DaftarOTPActivity.this, ""+pesanone, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(DaftarOTPActivity.this, "Failed, there was a problem with the server !", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        task.execute("https://otp.service.example/otp/api/regis");
                        dialogBuilder.dismiss();
                    }
                });
            }
        });
        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mengecek yang kosong apa ngga
                if (!validateOTP()) {
                    return;
                }
                if (!validateOTPSMS()) {
                    return;
                }
                // The button is disabled before the request chain starts so a second tap cannot
                // start it again. Each failure path further down re-enables it.
                btnOK.setEnabled(false);
                getData();
            }
        });
    }
    /**
     * The input is trimmed first, so outer spaces are dropped and only inner ones fail. For
     * example, " 1234 " passes and "12 34" fails. Input of only spaces trims to "" and gets the
     * empty-code error instead.
     */
    private boolean validateOTP() {
        String emailcode = etValidasiOTP.getText().toString().trim();
        if (emailcode.contains(" ")) {
            etValidasiOTP.setError("No spaces allowed");
            return false;
        } else if (emailcode.isEmpty()) {
            etValidasiOTP.setError("Empty Email PID Code");
            return false;
        }
        return true;
    }
    /**
     * Same rules as validateOTP, applied to the phone code field with its own error texts.
     */
    private boolean validateOTPSMS() {
        String smscode = etValidasiOTPSms.getText().toString().trim();
        if (smscode.contains(" ")) {
            etValidasiOTPSms.setError("No spaces allowed");
            return false;
        } else if (smscode.isEmpty()) {
            etValidasiOTPSms.setError("OTP SMS Empty Code");
            return false;
        }
        return true;
    }
    /**
     * Fetches the email code stored for this sign-up with a GET request. Uri.encode escapes
     * characters in the address, such as + or @, so they survive in the query string.
     */
    private void getData() {
        // The dialog is neither indeterminate-toggleable nor cancelable (both false), so it stays
        // up until a Volley callback dismisses it.
        loading = ProgressDialog.show(DaftarOTPActivity.this,"Please wait","......",false,false);
        String url = "https://backend.example/ic/gfa-android/v10/insert_user_otp_tahap_2_email_gfa.php?email="+Uri.encode(getEmailDaftar);
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading.dismiss();
                // btnOK stays disabled here; showJSON decides whether to re-enable it.
                showJSON(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();
                // On a network or server error the user may tap OK again.
                btnOK.setEnabled(true);
                Toast.makeText(DaftarOTPActivity.this,"Failed, there was a problem with the server !",Toast.LENGTH_LONG).show();
            }
        });
        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, LOG);
    }
    /**
     * Expects a reply like {"result":[{"otp":"..."}]} and reads only the first array element.
     */
    private void showJSON(String response){
        // Resetting to "" means a failed parse leaves otp empty. Because validateOTP already
        // rejected empty input, "" never matches, and a bad reply falls through to the mismatch
        // message.
        otp="";
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject collection = result.getJSONObject(0);
            otp = collection.getString("otp");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Exact, case-sensitive comparison against the trimmed email field. The phone code is not
        // checked locally; it goes to the OTP service below.
        if (otp.equals(etValidasiOTP.getText().toString().trim())){
            btnOK.setEnabled(false);

            // The phone number and the trimmed phone code are posted for server-side verification.
            HashMap<String, String> params = new HashMap<>();
            params.put("nohp", ""+getTelephoneNumber);
            params.put("otp", ""+etValidasiOTPSms.getText().toString().trim());
            params.put("app", "GFA");

            PostResponseAsyncTask task = new PostResponseAsyncTask(DaftarOTPActivity.this, params, new AsyncResponse() {
                @Override
                public void processFinish(String s) {
                    Log.d(LOG,s);
                    try {
                        JSONObject jsonobject = new JSONObject(s.toString());
                        // This local status shadows the field of the same name, which is why the
                        // nested callback below writes the field through DaftarOTPActivity.this.
                        final String status = jsonobject.getString("status");
                        String pesanone = jsonobject.getString("message");
                        // Same contains("true") test as the resend replies. On success the
                        // registration is sent; otherwise the server's message is shown in
                        // tvPesan.
                        if (status.contains("true")) {
                            tvPesan.setVisibility(View.GONE);
                            tvPesan.setText("");
                            btnOK.setEnabled(false);

                            // Shadows the outer params map. Some keys share a source:
                            // t_xtstatus_vanumber and t_xtcifa_paket both take getPaket, and both
                            // pekerjaan keys take getJabatan. t_xtjabatan is fixed to "GFA".
                            HashMap<String, String> params = new HashMap<>();
                            params.put("t_xtreferensi", getReferensi);
                            params.put("t_xtagen1", getAgen1);
                            params.put("t_xtagen2", getAgen2);
                            params.put("t_xtstatus_vanumber", getPaket);
                            params.put("t_xtkeamanan_vanumber", "PIN");
                            params.put("t_xtcifa_paket", ""+getPaket);
                            params.put("t_xtgfasaudiarabia_paket", "");
                            params.put("t_xtnickname", getNickName);
                            params.put("t_xtname", getName);
                            params.put("t_xtemail", getEmailDaftar);
                            params.put("t_xttelephone_number", getTelephoneNumber);
                            params.put("t_xtjabatan", "GFA");
                            params.put("t_xtpekerjaan_jabatan", ""+getJabatan);
                            params.put("t_xtpekerjaan", ""+getJabatan);
                            params.put("t_xtidentity_card", ""+getIdentityCard);
                            params.put("t_xtpassword", getPassword);
                            params.put("t_xtaddress_identity_card",""+getAddressIdentityCard);
                            params.put("t_xtaddress_now", ""+getAddressNow);
                            params.put("t_xtagama","");
                            params.put("t_xtgolongan_darah", ""+getGolonganDarah);
                            params.put("t_xtdate_of_birth", ""+getTglLahir);
                            params.put("t_xtmasuk_indonesia", ""+getInIndonesia);
                            params.put("t_xtizin_tinggal", ""+getIzinTinggal);
                            // The reply must hold a "response" object. optString yields "" for
                            // missing keys, so a reply without "status" is treated as a failure
                            // and not thrown.
                            PostResponseAsyncTask task = new PostResponseAsyncTask(DaftarOTPActivity.this, params, new AsyncResponse(){
                                @Override
                                public void processFinish(String s) {
                                    Log.d(LOG, "s :" +s);
                                    try {
                                        JSONObject jsonobject = new JSONObject(s);
                                        if (jsonobject.has("response")) {
                                            JSONObject jobj = jsonobject.getJSONObject("response");
                                            // Writes the field, not the shadowing local from the
                                            // outer callback, so the value stays readable after
                                            // this callback returns.
                                            DaftarOTPActivity.this.status = jobj.optString("status","");
                                            message = jobj.optString("message","");
                                            virtual_account = jobj.optString("virtual_account","");
                                            Log.d(LOG, "message: " + message);
                                            // INVISIBLE hides the message but keeps its space in
                                            // the layout, unlike the GONE used earlier.
                                            tvPesan.setVisibility(View.INVISIBLE);
                                            // Only the exact string "200" counts as success; a
                                            // numeric 200 read by optString also becomes "200".
                                            if (DaftarOTPActivity.this.status.equals("200")){
                                                // Checks whether the email already has access for
                                                // application "15". A reply containing "success"
                                                // ends the check; otherwise the access record is
                                                // inserted with "mobile" set to "android".
                                                HashMap<String, String> params = new HashMap<>();
                                                params.put("txtEmailHakAkses", getEmailDaftar);
                                                params.put("txtAplikasi", "15");

                                                PostResponseAsyncTask task = new PostResponseAsyncTask(DaftarOTPActivity.this, params, new AsyncResponse() {
                                                    @Override
                                                    public void processFinish(String s) {
                                                        Log.d(LOG, s);
                                                        if (s.contains("success")){
                                                            Log.d(LOG,"GFA Ada");
                                                        } else {
                                                            HashMap<String, String> params = new HashMap<>();
                                                            params.put("txtEmailHakAkses", getEmailDaftar);
                                                            params.put("txtAplikasi", "15");
                                                            params.put("mobile", "android");

                                                            PostResponseAsyncTask task = new PostResponseAsyncTask(DaftarOTPActivity.this, params, new AsyncResponse() {
                                                                @Override
                                                                public void processFinish(String s) {
                                                                    Log.d(LOG, s);
                                                                    if (s.contains("success")){
                                                                        Log.d(LOG,"GFA BERHASIL");
                                                                    }else{
                                                                        Log.d(LOG,"GFA GAGAL");
                                                                    }
                                                                }
                                                            });
                                                            // Its result is only logged and does not affect the
                                                            // user flow.
                                                            task.execute("https://backend.example/ic/gfa-android/v10/insert_hakakses.php");
                                                        }
                                                    }
                                                });
                                                // Runs in parallel with the membership request and
                                                // navigation below; nothing waits for its reply.
                                                task.execute("https://backend.example/ic/gfa-android/v10/cekhakakses.php");

                                                // Records the chosen package and amounts together
                                                // with the virtual account number returned by the
                                                // service. Its reply is ignored.
                                                HashMap<String, String> params1 = new HashMap<>();
                                                params1.put("txtName",""+getName);
                                                params1.put("txtEmailDaftar",""+getEmailDaftar);
                                                params1.put("txtPaket",""+getPaket);
                                                params1.put("txtNamaPaket",""+getNamaPaket);
                                                params1.put("txtAnnual",""+getAnnual);
                                                params1.put("txtDeposit",""+getDeposit);
                                                params1.put("txtMonthly",""+getMonthly);
                                                params1.put("txtTagihanPaket",""+getTagihanPaket);
                                                params1.put("txtVaBni",""+virtual_account);
                                                PostResponseAsyncTask task1 = new PostResponseAsyncTask(DaftarOTPActivity.this, params1, new AsyncResponse() {
                                                    @Override
                                                    public void processFinish(String s) {
                                                    }
                                                });
                                                task1.execute("https://backend.example/ic/gfa-android/v10/insert_user_email_gfa_membership.php");

                                                // Opens the photo step right away, without waiting
                                                // for the two requests above. The email goes under
                                                // KirimFoto, and this activity is not finished, so
                                                // it stays on the back stack.
                                                Intent registration = new Intent(DaftarOTPActivity.this, DaftarFotoActivity.class);
                                                registration.putExtra("KirimFoto", getEmailDaftar);
                                                registration.putExtra("KirimPesan", "Congratulations on your successful registration !");
                                                registration.putExtra("KirimTagihanNominal", ""+getTagihanNominal);
                                                registration.putExtra("KirimVABni", ""+virtual_account);
                                                registration.putExtra("KirimName",getName);
                                                startActivity(registration);
                                            }else{
                                                // Shows the service's message for any status other
                                                // than "200".
                                                Toast.makeText(DaftarOTPActivity.this,""+message,Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // The reply parsed as JSON but had no "response"
                                            // object, so the user may retry.
                                            Toast.makeText(DaftarOTPActivity.this,"Well, there's been a breakdown. Please try again",Toast.LENGTH_SHORT).show();
                                            btnOK.setEnabled(true);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(DaftarOTPActivity.this,"Well, there's been a breakdown. Please try again",Toast.LENGTH_SHORT).show();
                                        btnOK.setEnabled(true);
                                    }
                                }});
                            // Starts the registration request once the phone code has been
                            // accepted.
                            task.execute("https://payments.service.example/CV/api/CreateVa");
                        } else {
                            // The phone code was rejected; the server's text goes into tvPesan and
                            // OK works again.
                            tvPesan.setVisibility(View.VISIBLE);
                            tvPesan.setText(""+pesanone);
                            btnOK.setEnabled(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(DaftarOTPActivity.this,"Failed, there was a problem with the server !",Toast.LENGTH_LONG).show();
                        btnOK.setEnabled(true);
                    }
                }
            });
            task.execute("https://otp.service.example/otp/api/cekotp");
        } else {
            // The email code did not match, so no phone check is made and the user can correct the
            // field.
            btnOK.setEnabled(true);
            tvPesan.setVisibility(View.VISIBLE);
            tvPesan.setText("The Latest Email PID Codes do not match");
        }
    }
    @Override
    protected void onDestroy() {
        // Stops the current countdown so its ticks do not touch views after destruction. onCreate
        // assigns cTimer on every path, including the no-extras path, so it is set here.
        cTimer.cancel();
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens DaftarActivity, and then super.onKeyDown runs the default back handling,
        // which closes this screen.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(DaftarOTPActivity.this, DaftarActivity.class));
        }
        return super.onKeyDown(keyCode, event);
    }
}
