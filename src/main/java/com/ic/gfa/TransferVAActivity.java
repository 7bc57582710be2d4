/*
 * Lets the signed-in user send money from their own virtual account to a recipient account passed
 * in through the launching Intent. onCreate reads the recipient extras and the session
 * preferences, then getData loads the sender's account numbers and package code. showJSON then
 * starts three lookups at once: balance, amount already sent today, and the package's daily cap.
 * The Continue button needs all three results before it checks the amount, balance, self-transfer
 * and cap and opens a confirmation dialog. The stored security mode picks the next step: PIN only
 * calls getVA directly, while the other modes send an OTP by WhatsApp or SMS and pass the transfer
 * details to CashlessOTPActivity.
 */
package com.ic.gfa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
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
import com.google.android.material.textfield.TextInputLayout;
import com.ic.ConnectivityHelper;
import com.ic.genasync12.AsyncResponse;
import com.ic.genasync12.PostResponseAsyncTask;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferVAActivity extends AppCompatActivity {

    /**
     * Tag for most Log calls here; a few calls further down use their own literal tags instead.
     */
    final String LOG = "TransferVA";

    Button btn_Lanjut;
    /**
     * Security mode from the session preferences. Only "PIN" and "OTP dan PIN" are matched
     * exactly; any other value, including "" when the key is missing, takes the OTP-only branch of
     * the Transfer button.
     */
    String keamanancashless;
    /**
     * Tag attached to every request this activity puts on the shared queue.
     */
    String tag_json_obj = "json_obj_req";
    /**
     * The PIN dialog views are assigned again each time a PIN dialog opens, so validatePinBaru
     * always reads the dialog currently on screen.
     */
    TextInputLayout input_layout_pin;
    EditText etPin;

    /**
     * email is the lookup key for the sender account and the user sent with the PIN check; telepon
     * is where the OTP goes and is shown in the OTP dialog text.
     */
    String email,telepon;
    SharedPreferences pref;

    private TextInputLayout input_layout_jumlah;
    TextView et_DariVA,et_VAPenerima,et_NamaPenerima;
    EditText et_Jumlah,et_Keterangan;

    /**
     * Set when Continue passes validation and used for the limit and balance checks; later steps
     * read et_Jumlah again instead of this field.
     */
    String JumlahTransfer;

    /**
     * Recipient details from the Intent extras. getVABnike is the destination shown on screen and
     * sent by getVA, while getVAke is only forwarded to the OTP screen.
     */
    String getVAke,getVABnike,getNamaKe;

    /**
     * One progress dialog per request. Each is created non-cancelable and is dismissed only by its
     * own request's listeners.
     */
    private ProgressDialog loading,loading2,loadingCekLimit,loadingBatasLimit,loadingVA;

    /**
     * Values prefixed h_ are copies made in showJSON and the limit parsers. h_vanumber keys the
     * balance lookup, h_vanumberbni keys the daily-usage lookup and is the source account of the
     * transfer, and h_cifa_paket picks both the reserve and the cap.
     */
    String h_vanumberbni,h_vanumber,h_cifa_paket,vanumber,vanumberbni,cifa_paket,limithari,SALDO;
    /**
     * h_paketcifacek is the reserve amount as a string, h_limithari the amount already sent today,
     * and h_batas_c_to_c the package's daily cap; all three are parsed as doubles on the Continue
     * click.
     */
    String hasil_saldo_pengirim,h_paketcifacek,h_limithari,h_batas_c_to_c,batas_c_to_c;
    /**
     * Spendable balance, equal to SALDO minus the package reserve. It stays null until showJSON2
     * parses a balance, and the Continue button treats null as not ready.
     */
    Double SaldoPengirim_Paket;
    String responseCode,today,id_referensi;
    TextView  tv_saldo,textViewSaldo2;

    /**
     * Amount already used today plus the amount being sent, compared with the daily cap.
     */
    double total_limitharian;
    /**
     * Generated once per activity instance. It is sent with the transfer and given to the OTP
     * screen, so every attempt made from the same screen carries the same token.
     */
    String token = UUID.randomUUID().toString();
    String name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_va);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // If there is no network, the TRY AGAIN button restarts this activity with the same
        // Intent. Setup below still runs meanwhile, so getData also starts and its error listener
        // shows a toast.
        if(!ConnectivityHelper.isConnectedToNetwork(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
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

        // Without extras a toast appears and Menu4Activity is started, but this method keeps
        // running with the recipient fields left null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each extra is cast to String, so an extra of another type would throw
            // ClassCastException here.
            getVAke = (String) extras.get("virtualaccount");
            getVABnike = (String) extras.get("virtualaccountbni");
            getNamaKe = (String) extras.get("nama");

            Log.d(LOG,"getVAke: "+getVAke);
            Log.d(LOG,"getNamaKe: "+getNamaKe);
        }
        else {
            Toast.makeText(TransferVAActivity.this, "Failed,", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(TransferVAActivity.this, Menu4Activity.class));
        }

        // Session values; any missing key becomes "", which matters for keamanancashless and for
        // the email sent as the lookup key.
        pref = getSharedPreferences(getString(R.string.session), Context.MODE_PRIVATE);
        Log.d(LOG, pref.getString("email", ""));
        Log.d(LOG, pref.getString("telepon", ""));
        email = pref.getString("email", "");
        telepon = pref.getString("telepon", "");
        keamanancashless = pref.getString("keamanancashless", "");
        name = pref.getString("name", "");

        input_layout_jumlah = findViewById(R.id.input_layout_jumlah);
        et_DariVA = findViewById(R.id.tvVA);
        et_VAPenerima = findViewById(R.id.etVAPenerima);
        et_NamaPenerima = findViewById(R.id.etNamaPenerima);
        et_Jumlah = findViewById(R.id.etJumlah);
        et_Keterangan = findViewById(R.id.etKeterangan);

        // Runs validateJumlah on every edit of the amount, so the error under the field updates
        // while the user types.
        et_Jumlah.addTextChangedListener(new MyTextWatcher(et_Jumlah));
        textViewSaldo2 = findViewById(R.id.textViewSaldo2);
        btn_Lanjut = findViewById(R.id.btnLanjut);
        tv_saldo = findViewById(R.id.textViewSaldo);


        SimpleDateFormat dateFormatNow = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date dateNow = new Date();
        today = dateFormatNow.format(dateNow);

        // Starts the chain of lookups. Continue depends on fields that are filled only when those
        // responses arrive.
        getData();

        btn_Lanjut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops on an empty amount or one below 1; validateJumlah has already shown the
                // message.
                if (!validateJumlah()) {
                    return;
                }

                // Readiness check covering all three lookups. A failed or pending balance leaves
                // SaldoPengirim_Paket null, and a failed or pending limit parse leaves the strings
                // null or "", so the user is asked to try again.
                if (SaldoPengirim_Paket == null || TextUtils.isEmpty(h_limithari) || TextUtils.isEmpty(h_batas_c_to_c)) {
                    Toast.makeText(TransferVAActivity.this, "Please try again soon !", Toast.LENGTH_LONG).show();
                    return;
                }
                JumlahTransfer = et_Jumlah.getText().toString();
                // Example: 250000 already sent today plus 100000 now gives 350000, which is tested
                // against the cap two checks below.
                total_limitharian  = (Double.parseDouble(h_limithari) + Double.parseDouble(JumlahTransfer));
                Log.d("total_limitharian",""+total_limitharian);

                // The checks run in order: spendable balance, then own account, then daily cap.
                // Example: SALDO 1500000 on package "S" leaves 500000 spendable, so an amount of
                // 600000 stops here.
                if (SaldoPengirim_Paket < Double.parseDouble(JumlahTransfer)) {
                    Toast.makeText(TransferVAActivity.this, "Your balance is not enough !", Toast.LENGTH_LONG).show();
                } else if (et_DariVA.getText().toString().equals(et_VAPenerima.getText().toString())) {
                    Toast.makeText(TransferVAActivity.this, "You cant transfer to your own c@shless number !", Toast.LENGTH_LONG).show();
                } else if (total_limitharian > Double.parseDouble(h_batas_c_to_c)) {
                    Toast.makeText(TransferVAActivity.this, "You have reached your limit today. If you want to raise your limit, please upgrade your membership. ", Toast.LENGTH_LONG).show();
                }
                else {
                    // The dialog is shown before findViewById is called, because its layout views
                    // are only available once the dialog has been shown.
                    AlertDialog dialogVA = new AlertDialog.Builder(TransferVAActivity.this).setView(R.layout.layout_detail_konfirm_transfer)
                            .setTitle("CONFIRMATION")
                            .create();
                    dialogVA.show();

                    final TextView dariVA = dialogVA.findViewById(R.id.textViewDariVA);
                    final TextView vaPenerima = dialogVA.findViewById(R.id.textViewVirtualAccountPenerima);
                    final TextView namaPenerima = dialogVA.findViewById(R.id.textViewNamaPenerima);
                    final TextView jumlahTransfer = dialogVA.findViewById(R.id.textViewJumlah);
                    final TextView keterangan = dialogVA.findViewById(R.id.textViewKeterangan);

                    final Button buttonBatal = dialogVA.findViewById(R.id.buttonBatal);
                    final Button btn_Transfer = dialogVA.findViewById(R.id.buttonTransfer);

                    dariVA.setText(et_DariVA.getText().toString());
                    vaPenerima.setText(et_VAPenerima.getText().toString());
                    namaPenerima.setText(et_NamaPenerima.getText().toString());

                    // Uses the default locale's number format with a thousands-grouping pattern
                    // and no decimals. Example: 1500000 shows as "Rp.1,500,000" in a locale that
                    // groups with commas, and fractions are rounded away.
                    DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getInstance();
                    numberFormat.applyPattern("#,###");
                    jumlahTransfer.setText("Rp." + numberFormat.format(Double.parseDouble(et_Jumlah.getText().toString())));
                    keterangan.setText(et_Keterangan.getText().toString());

                    buttonBatal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogVA.dismiss();
                        }
                    });

                    // Everything after confirmation happens here. The button disables itself, the
                    // confirmation dialog closes, and the security mode decides whether a PIN, an
                    // OTP, or both are required before the transfer.
                    btn_Transfer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn_Transfer.setEnabled(false);
                            dialogVA.dismiss();
                            // PIN-only mode: a correct PIN runs the transfer straight away through
                            // getVA.
                            if(keamanancashless.equals("PIN")) {
                                AlertDialog dialog = new AlertDialog.Builder(TransferVAActivity.this).setView(R.layout.dialog_pin).create();
                                dialog.show();

                                // Replaces the shared PIN fields with this dialog's views so
                                // validatePinBaru checks this input.
                                input_layout_pin = dialog.findViewById(R.id.input_layout_pin);
                                etPin = dialog.findViewById(R.id.etPin);
                                final TextView pinOk = dialog.findViewById(R.id.btnOk);
                                final TextView pinBatal = dialog.findViewById(R.id.btnBatal);

                                pinBatal.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                pinOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Rejects an empty PIN or one shorter than 6 characters
                                        // before any request is sent.
                                        if (!validatePinBaru()) {
                                            return;
                                        }

                                        // The PIN check posts the typed PIN together with the
                                        // session email as the user.
                                        final HashMap<String, String> postData = new HashMap<String, String>();
                                        postData.put("txtPin", etPin.getText().toString());
                                        postData.put("txtUser", email);

                                        PostResponseAsyncTask task = new PostResponseAsyncTask(TransferVAActivity.this, postData, new AsyncResponse() {
                                            @Override
                                            public void processFinish(String result) {
                                                Log.d(LOG, result);

                                                // The server reply is tested by substring, so any
                                                // text containing "success" counts as a match. A
                                                // failed match turns the Transfer button back on and
                                                // closes the PIN dialog.
                                                if (result.contains("success")) {
                                                    getVA();
                                                    dialog.dismiss();
                                                } else {
                                                    btn_Transfer.setEnabled(true);
                                                    Toast.makeText(TransferVAActivity.this, "Pin Accounts Tidak Cocok", Toast.LENGTH_SHORT).show();
                                                    dialog.dismiss();
                                                }
                                            }
                                        });
                                        task.execute("https://portal.example/ic/smartvillage-android/smartdesa/cek_user_pin.php");
                                    }
                                });
                            }
                            else if(keamanancashless.equals("OTP dan PIN")) {
                                // PIN plus OTP mode: a correct PIN opens the OTP channel dialog
                                // instead of transferring directly.
                                AlertDialog dialog = new AlertDialog.Builder(TransferVAActivity.this).setView(R.layout.dialog_pin).create();
                                dialog.show();

                                input_layout_pin = dialog.findViewById(R.id.input_layout_pin);
                                etPin = dialog.findViewById(R.id.etPin);
                                final TextView pinOk = dialog.findViewById(R.id.btnOk);
                                final TextView pinBatal = dialog.findViewById(R.id.btnBatal);

                                pinBatal.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                pinOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!validatePinBaru()) {
                                            return;
                                        }

                                        final HashMap<String, String> postData = new HashMap<String, String>();
                                        postData.put("txtPin", etPin.getText().toString());
                                        postData.put("txtUser", email);

                                        PostResponseAsyncTask task = new PostResponseAsyncTask(TransferVAActivity.this, postData, new AsyncResponse() {
                                            @Override
                                            public void processFinish(String result) {
                                                Log.d(LOG, result);

                                                // The PIN matched, so the user now picks WhatsApp or
                                                // SMS. The transfer itself runs later from
                                                // CashlessOTPActivity.
                                                if (result.contains("success")) {

                                                    AlertDialog dialogOtp = new AlertDialog.Builder(TransferVAActivity.this).setView(R.layout.dialog_otp).create();
                                                    dialogOtp.show();
                                                    ImageButton bt_close = dialogOtp.findViewById(R.id.bt_close);
                                                    bt_close.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            dialogOtp.dismiss();
                                                        }
                                                    });
                                                    TextView tvPesanDialog = dialogOtp.findViewById(R.id.tvPesanDialog);
                                                    // The message names the session phone number that
                                                    // will receive the code.
                                                    tvPesanDialog.setText("We will send the OTP code to " + telepon + ".Use the code for verification");

                                                    final Button btnWhatsapp = dialogOtp.findViewById(R.id.btnWhatsapp);
                                                    final Button btnSMS = dialogOtp.findViewById(R.id.btnSMS);

                                                    // Asks the OTP service to send a code by WhatsApp,
                                                    // with an empty message body and the session name as
                                                    // user.
                                                    btnWhatsapp.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            final HashMap<String, String> postDataWhatsapp = new HashMap<String, String>();
                                                            postDataWhatsapp.put("nohp", "" + telepon);
                                                            postDataWhatsapp.put("app", "GFA");
                                                            postDataWhatsapp.put("jenis", "OTP");
                                                            postDataWhatsapp.put("isi", "");
                                                            postDataWhatsapp.put("user", "" + name);
                                                            postDataWhatsapp.put("via", "wa");

                                                            PostResponseAsyncTask whatsapp = new PostResponseAsyncTask(TransferVAActivity.this, postDataWhatsapp, new AsyncResponse() {
                                                                @Override
                                                                public void processFinish(String result) {
                                                                    Log.d(LOG, result);

                                                                    // Expects a JSON reply with status and message. A
                                                                    // missing key or a reply that is not JSON raises
                                                                    // JSONException, which is only printed.
                                                                    try {
                                                                        JSONObject json = new JSONObject(result.toString());
                                                                        String status = json.getString("status");
                                                                        String message = json.getString("message");

                                                                        // Any status containing "true" counts as sent. The
                                                                        // OTP screen then gets the amount, both sender
                                                                        // numbers, both recipient numbers, the recipient
                                                                        // name, the note and this activity's token.
                                                                        if (status.contains("true")) {
                                                                            Intent intent = new Intent(TransferVAActivity.this, CashlessOTPActivity.class);
                                                                            // Values joined to "" become the text "null" when
                                                                            // the field is null; KirimNamaKe is put as is, so it
                                                                            // can be a real null.
                                                                            intent.putExtra("KirimJumlah", "" + et_Jumlah.getText().toString());
                                                                            intent.putExtra("KirimVADari", "" + h_vanumber);
                                                                            intent.putExtra("KirimVABniDari", "" + h_vanumberbni);
                                                                            intent.putExtra("KirimVAKe", "" + getVAke);
                                                                            intent.putExtra("KirimVABniKe", "" + getVABnike);
                                                                            intent.putExtra("KirimNamaKe", getNamaKe);
                                                                            intent.putExtra("KirimKeterangan", et_Keterangan.getText().toString());
                                                                            intent.putExtra("KirimToken", "" + token);
                                                                            startActivity(intent);
                                                                        } else {
                                                                            Toast.makeText(TransferVAActivity.this, "" + message, Toast.LENGTH_LONG).show();
                                                                        }

                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                }
                                                            });
                                                            whatsapp.execute("https://otp.example/otp/api/regis");
                                                            // The OTP dialog closes as soon as the request is
                                                            // queued, without waiting for the reply.
                                                            dialogOtp.dismiss();
                                                        }
                                                    });
                                                    // Same request as the WhatsApp button except via is
                                                    // "sms".
                                                    btnSMS.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            final HashMap<String, String> postDataSMS = new HashMap<String, String>();
                                                            postDataSMS.put("nohp", "" + telepon);
                                                            postDataSMS.put("app", "GFA");
                                                            postDataSMS.put("jenis", "OTP");
                                                            postDataSMS.put("isi", "");
                                                            postDataSMS.put("user", "" + name);
                                                            postDataSMS.put("via", "sms");

                                                            PostResponseAsyncTask sms = new PostResponseAsyncTask(TransferVAActivity.this, postDataSMS, new AsyncResponse() {
                                                                @Override
                                                                public void processFinish(String result) {
                                                                    Log.d(LOG, result);

                                                                    try {
                                                                        JSONObject json = new JSONObject(result.toString());
                                                                        String status = json.getString("status");
                                                                        String message = json.getString("message");

                                                                        if (status.contains("true")) {
                                                                            Intent intent = new Intent(TransferVAActivity.this, CashlessOTPActivity.class);
                                                                            intent.putExtra("KirimJumlah", "" + et_Jumlah.getText().toString());
                                                                            intent.putExtra("KirimVADari", "" + h_vanumber);
                                                                            intent.putExtra("KirimVABniDari", "" + h_vanumberbni);
                                                                            intent.putExtra("KirimVAKe", "" + getVAke);
                                                                            intent.putExtra("KirimVABniKe", "" + getVABnike);
                                                                            intent.putExtra("KirimNamaKe", getNamaKe);
                                                                            intent.putExtra("KirimKeterangan", et_Keterangan.getText().toString());
                                                                            intent.putExtra("KirimToken", "" + token);
                                                                            startActivity(intent);
                                                                        } else {
                                                                            Toast.makeText(TransferVAActivity.this, "" + message, Toast.LENGTH_LONG).show();
                                                                        }

                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                }
                                                            });
                                                            sms.execute("https://otp.example/otp/api/regis");
                                                            dialogOtp.dismiss();
                                                        }
                                                    });

                                                    // The PIN dialog closes once the OTP dialog is open,
                                                    // so only the OTP dialog stays on screen.
                                                    dialog.dismiss();
                                                } else {
                                                    // A wrong PIN closes the dialog and turns the
                                                    // Transfer button back on.
                                                    Toast.makeText(TransferVAActivity.this, "Pin Accounts Mismatch", Toast.LENGTH_SHORT).show();
                                                    dialog.dismiss();
                                                    btn_Transfer.setEnabled(true);
                                                }
                                            }
                                        });
                                        task.execute("https://portal.example/ic/smartvillage-android/smartdesa/cek_user_pin.php");
                                    }
                                });

                            }
                             else {

                                 // Every other security value, including an empty one, skips the
                                 // PIN and goes straight to choosing an OTP channel.
                                 AlertDialog dialog = new AlertDialog.Builder(TransferVAActivity.this).setView(R.layout.dialog_otp).create();
                                dialog.show();
                                    ImageButton bt_close = dialog.findViewById(R.id.bt_close);
                                    bt_close.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    TextView tvPesanDialog = dialog.findViewById(R.id.tvPesanDialog);
                                    tvPesanDialog.setText("We will send the OTP code to " + telepon + ".Use the code for verification");

                                // These buttons build the same requests as in the PIN plus OTP
                                // branch and open CashlessOTPActivity with the same extras.
                                final Button btnWhatsapp = dialog.findViewById(R.id.btnWhatsapp);
                                final Button btnSMS = dialog.findViewById(R.id.btnSMS);

                                btnWhatsapp.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final HashMap<String, String> postDataWhatsapp = new HashMap<String, String>();
                                        postDataWhatsapp.put("nohp", "" + telepon);
                                        postDataWhatsapp.put("app", "GFA");
                                        postDataWhatsapp.put("jenis", "OTP");
                                        postDataWhatsapp.put("isi", "");
                                        postDataWhatsapp.put("user", "" + name);
                                        postDataWhatsapp.put("via", "wa");

                                        PostResponseAsyncTask whatsapp = new PostResponseAsyncTask(TransferVAActivity.this, postDataWhatsapp, new AsyncResponse() {
                                            @Override
                                            public void processFinish(String result) {
                                                Log.d(LOG, result);

                                                try {
                                                    JSONObject json = new JSONObject(result.toString());
                                                    String status = json.getString("status");
                                                    String message = json.getString("message");

                                                    if (status.contains("true")) {
                                                        Intent intent = new Intent(TransferVAActivity.this, CashlessOTPActivity.class);
                                                        intent.putExtra("KirimJumlah", "" + et_Jumlah.getText().toString());
                                                        intent.putExtra("KirimVADari", "" + h_vanumber);
                                                        intent.putExtra("KirimVABniDari", "" + h_vanumberbni);
                                                        intent.putExtra("KirimVAKe", "" + getVAke);
                                                        intent.putExtra("KirimVABniKe", "" + getVABnike);
                                                        intent.putExtra("KirimNamaKe", getNamaKe);
                                                        intent.putExtra("KirimKeterangan", et_Keterangan.getText().toString());
                                                        intent.putExtra("KirimToken", "" + token);
                                                        startActivity(intent);
                                                    } else {
                                                        Toast.makeText(TransferVAActivity.this, "" + message, Toast.LENGTH_LONG).show();
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                        // Queues the WhatsApp request and closes the dialog right
                                        // away; the reply decides whether the OTP screen opens.
                                        whatsapp.execute("https://otp.example/otp/api/regis");
                                        dialog.dismiss();
                                    }
                                });
                                // Differs from the WhatsApp handler only in via "sms".
                                btnSMS.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final HashMap<String, String> postDataSMS = new HashMap<String, String>();
                                        postDataSMS.put("nohp", "" + telepon);
                                        postDataSMS.put("app", "GFA");
                                        postDataSMS.put("jenis", "OTP");
                                        postDataSMS.put("isi", "");
                                        postDataSMS.put("user", "" + name);
                                        postDataSMS.put("via", "sms");

                                        PostResponseAsyncTask sms = new PostResponseAsyncTask(TransferVAActivity.this, postDataSMS, new AsyncResponse() {
                                            @Override
                                            public void processFinish(String result) {
                                                Log.d(LOG, result);

                                                try {
                                                    JSONObject json = new JSONObject(result.toString());
                                                    String status = json.getString("status");
                                                    String message = json.getString("message");

                                                    if (status.contains("true")) {
                                                        Intent intent = new Intent(TransferVAActivity.this, CashlessOTPActivity.class);
                                                        intent.putExtra("KirimJumlah", "" + et_Jumlah.getText().toString());
                                                        intent.putExtra("KirimVADari", "" + h_vanumber);
                                                        intent.putExtra("KirimVABniDari", "" + h_vanumberbni);
                                                        intent.putExtra("KirimVAKe", "" + getVAke);
                                                        intent.putExtra("KirimVABniKe", "" + getVABnike);
                                                        intent.putExtra("KirimNamaKe", getNamaKe);
                                                        intent.putExtra("KirimKeterangan", et_Keterangan.getText().toString());
                                                        intent.putExtra("KirimToken", "" + token);
                                                        startActivity(intent);
                                                    } else {
                                                        Toast.makeText(TransferVAActivity.this, "" + message, Toast.LENGTH_LONG).show();
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                        sms.execute("https://otp.example/otp/api/regis");
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                    });
                }

            }
        });

    }

    /**
     * Posts the transfer to the bank gateway with the form fields from getParams. The request uses
     * a 60-second timeout and zero retries, so a timed-out transfer goes to the error listener and
     * Volley does not send it again. Every outcome, success or failure, ends by starting
     * TransferActivity.
     */
    private void getVA() {

        // Non-cancelable wait dialog, closed at the end of onResponse or in onErrorResponse.
        loadingVA = ProgressDialog.show(this,"Wait", "......", false, false);

        StringRequest strReq = new StringRequest(Request.Method.POST, "https://bank-gateway.example/STBC/api/CtoC", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("Response VA: ", response.toString());
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // Expects an object under "response" that holds responseCode and id_referensi;
                    // missing fields default to "".
                    if(jsonObj.has("response")) {
                        JSONObject json = jsonObj.getJSONObject("response");
                        responseCode = json.optString("responseCode","");
                        id_referensi = json.optString("id_referensi","");

                        // Only the exact string "200" counts as a completed transfer. Every other
                        // code shows the network-problem toast.
                        if(responseCode.equals("200")){

                            // Records the completed transfer, including the gateway's reference
                            // id, the note, and the sender's email and name.
                            final HashMap<String, String> postData = new HashMap<String, String>();
                            postData.put("txtJumlah", "" + et_Jumlah.getText().toString());
                            postData.put("txtVivanumber", "" + h_vanumberbni);
                            postData.put("txtVAPenerima", "" + getVABnike);
                            postData.put("txtCustname", "" + getNamaKe);
                            postData.put("txtStat", "C@SHLESS TO C@SHLESS");
                            postData.put("txtIdReferensi", "" + id_referensi);
                            postData.put("txtKeterangan", "" + et_Keterangan.getText().toString());
                            postData.put("txtEmail", "" + email);
                            postData.put("txtNamaPengirim", "" + name);
                            postData.put("mobile", "android");

                            PostResponseAsyncTask task = new PostResponseAsyncTask(TransferVAActivity.this, postData, new AsyncResponse() {
                                @Override
                                public void processFinish(String result) {
                                    Log.d(LOG, result);

                                    // Once the record is accepted, a non-OTP WhatsApp receipt is
                                    // sent to a fixed number. The text lists both accounts, the
                                    // amount, a fee of 0, a total equal to the amount, the note
                                    // and the reference id.
                                    if (result.contains("success")) {

                                        final HashMap<String, String> postData = new HashMap<String, String>();
                                        postData.put("nohp", "081200000000");
                                        postData.put("app", "GFA");
                                        postData.put("jenis", "BUKAN OTP");
                                        postData.put("isi", "Jenis Transaksi :Transfer C@shless ke C@shless" +
                                                "\nDari Akun :"+h_vanumberbni+" - "+name+"" +
                                                "\nKe Akun :"+getVABnike+" - "+getNamaKe+"" +
                                                "\nJumlah :Rp. "+et_Jumlah.getText().toString()+"" +
                                                "\nBiaya :Rp. 0" +
                                                "\nJumlah Total :Rp. "+et_Jumlah.getText().toString()+"" +
                                                "\nPesan :"+et_Keterangan.getText().toString()+"" +
                                                "\nReferensi :"+id_referensi+"" +
                                                "\nStatus :SUKSES");
                                        // The receipt is not tied to a named user; its reply is
                                        // only logged.
                                        postData.put("user", "");
                                        postData.put("via", "wa");

                                        PostResponseAsyncTask task = new PostResponseAsyncTask(TransferVAActivity.this, postData, new AsyncResponse() {
                                            @Override
                                            public void processFinish(String result) {
                                                Log.d(LOG, result);
                                            }
                                        });
                                        task.execute("https://otp.example/otp/api/regis");
                                    }
                                }
                            });
                            // The record request runs asynchronously. The success toast and
                            // navigation below do not wait for it, so they happen even if
                            // recording fails.
                            task.execute("https://portal.example/ic/cashless/log_cashless_to_cashless.php");

                            Toast.makeText(TransferVAActivity.this, "Success, Transfer to C@shless", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(TransferVAActivity.this, TransferActivity.class);
                            startActivity(intent);
                        }
                        else{
                            // A response that parsed but has a code other than "200" shows the
                            // same toast as a network problem and leaves the screen.
                            Toast.makeText(getApplicationContext(),
                                    "Internet network problem, please try again in a moment  ...", Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(TransferVAActivity.this, TransferActivity.class);
                            startActivity(intent);
                        }

                    } else {
                        // A body without a "response" key is handled like a failed transfer.
                        Toast.makeText(getApplicationContext(), "Internet network problem, please try again in a moment  ...", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(TransferVAActivity.this, TransferActivity.class));
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is also handled like a failed transfer.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Internet network problem, please try again in a moment  ...", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(TransferVAActivity.this, TransferActivity.class));
                }

                // Reached after every branch above, including the catch, so the wait dialog always
                // closes on a response.
                loadingVA.dismiss();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and HTTP errors end up here. With zero retries, a gateway slower than
                // 60 seconds counts as a failure.
                Log.e(LOG, "Login Error: " + error.getMessage());
                loadingVA.dismiss();

                Toast.makeText(getApplicationContext(),
                        "Request timed out  ...please try again in a moment", Toast.LENGTH_LONG).show();

                Intent intent = new Intent(TransferVAActivity.this, TransferActivity.class);
                startActivity(intent);

            }
        }) {

            // Form fields for the gateway. The amount and note are read from the screen at send
            // time, the source is h_vanumberbni, the destination is getVABnike, and the activity
            // token is included.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("payment_amount", ""+et_Jumlah.getText().toString());
                params.put("virtual_account", ""+getVABnike);
                params.put("description", ""+et_Keterangan.getText().toString());
                params.put("vapermata", ""+h_vanumberbni);
                params.put("token", ""+token);

                return params;
            }
        };

        // Mengatur request timeout selama 60 detik
        strReq.setRetryPolicy(new DefaultRetryPolicy(60000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Menambahkan request ke request queue
        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(strReq, tag_json_obj);

    }

    /**
     * Loads the sender's account row using the session email, URL-encoded, as the key; the
     * response body goes to showJSON.
     */
    private void getData(){

        // Non-cancelable; both listeners dismiss it before doing anything else.
        loading = ProgressDialog.show(this, "Please wait", "......",false,false);
        String url = "https://portal.example/ic/cashless/va_gfa.php?kunci="+Uri.encode(email);
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading.dismiss();
                showJSON(response);
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();
                Toast.makeText(TransferVAActivity.this,"Please try again soon !",Toast.LENGTH_LONG).show();
            }
        });

        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, tag_json_obj);
    }

    /**
     * The fields are reset to "" first, so a failed parse leaves empty strings. Those empty
     * strings still reach the screen and the reserve choice, and later lookups run with empty
     * keys.
     */
    private void showJSON(String response){
        vanumber = "";
        vanumberbni = "";
        cifa_paket = "";

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            // Only the first element of "result" is used; an empty array throws JSONException and
            // leaves the defaults.
            JSONObject collegeData = result.getJSONObject(0);

            vanumber = collegeData.getString("vanumber");
            vanumberbni = collegeData.getString("vanumberbni");
            cifa_paket = collegeData.getString("cifa_paket");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Source number, recipient number and recipient name shown here are also what the
        // self-transfer check and confirmation dialog compare and display.
        et_DariVA.setText(vanumberbni);
        et_VAPenerima.setText(getVABnike);
        et_NamaPenerima.setText(getNamaKe);

        h_vanumber = vanumber;
        h_vanumberbni = vanumberbni;
        h_cifa_paket = cifa_paket;

        // Balance that must stay in the account for each package
        if(cifa_paket.equals("S")) {
            h_paketcifacek = "1000000";
        }else if(cifa_paket.equals("G")){
            h_paketcifacek = "2000000";
        }else if(cifa_paket.equals("P")){
            h_paketcifacek = "3000000";
        }else if(cifa_paket.equals("ES")){
            h_paketcifacek = "3000000";
        }else if(cifa_paket.equals("EG")){
            h_paketcifacek = "5000000";
        }else if(cifa_paket.equals("EP")){
            h_paketcifacek = "10000000";
        }else{
            // Any other code, including "" after a failed parse, keeps a reserve of 1000. Example:
            // package "G" with a balance of 2500000 leaves 500000 spendable.
            h_paketcifacek = "1000";
        }

        Log.d("VA",""+h_vanumber);
        Log.d("PAKET CIFA",""+h_cifa_paket);

        // The three lookups start at the same time and may finish in any order. They are called
        // only after the h_ fields are set above, because each one builds its URL from those
        // fields.
        getData2();
        getDataCekLimit();
        getDataBatasLimit();

    }

    /**
     * Balance lookup keyed by h_vanumber, which is appended to the URL without encoding.
     */
    private void getData2(){

        loading2 = ProgressDialog.show(this, "Please wait", "......",false,false);
        String url = "https://api-va.example/saldo.php?VI_VANUMBER="+h_vanumber;
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading2.dismiss();
                showJSON2(response);
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading2.dismiss();
                Toast.makeText(TransferVAActivity.this,"Please try again soon !",Toast.LENGTH_LONG).show();
            }
        });

        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, tag_json_obj);
    }
    /**
     * An unparseable reply returns early, before SaldoPengirim_Paket is set, so Continue keeps
     * refusing until a later balance loads.
     */
    private void showJSON2(String response){
        SALDO = "";

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject collegeData = result.getJSONObject(0);

            SALDO = collegeData.getString("SALDO");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(TransferVAActivity.this,"Please try again soon !",Toast.LENGTH_LONG).show();
            return;
        }

        DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getInstance();
        numberFormat.applyPattern("#,###");

        hasil_saldo_pengirim = SALDO;
        // SALDO is parsed as a double for both displays. Example: "2500000" shows as 2,500,000,
        // and with package "G" textViewSaldo2 shows 500,000.
        tv_saldo.setText(""+numberFormat.format(Double.parseDouble(SALDO)));
        // Spendable amount is the balance minus the package reserve. It can be negative, and then
        // any amount of at least 1 fails the balance check.
        SaldoPengirim_Paket  = (Double.parseDouble(SALDO) - Double.parseDouble(h_paketcifacek));
        textViewSaldo2.setText(numberFormat.format(SaldoPengirim_Paket));

        Log.d("SALDO",""+SALDO);
        Log.d("SALDO DIGUNAKAN",""+SaldoPengirim_Paket);
    }

    /**
     * Looks up how much has already been sent today, keyed by the sender's vanumberbni account
     * number.
     */
    private void getDataCekLimit(){

        loadingCekLimit = ProgressDialog.show(this, "Please wait", "......",false,false);
        String url = "https://api-va.example/saldolimit_c_to_c.php?VA="+h_vanumberbni;
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingCekLimit.dismiss();
                showJSON2CekLimit(response);
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingCekLimit.dismiss();
                Toast.makeText(TransferVAActivity.this,"Please try again soon !",Toast.LENGTH_LONG).show();
            }
        });

        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, tag_json_obj);
    }
    /**
     * On a parse error limithari stays "", which the Continue check treats as not ready.
     */
    private void showJSON2CekLimit(String response){
        limithari = "";

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject collegeData = result.getJSONObject(0);

            limithari = collegeData.getString("LIMIT");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        h_limithari = limithari;

        Log.d("LIMIT HARI",h_limithari);
    }

    /**
     * Looks up the daily transfer cap for the sender's package code.
     */
    private void getDataBatasLimit(){

        loadingBatasLimit = ProgressDialog.show(this, "Please wait", "......",false,false);
        String url = "https://portal.example/ic/cashless/batas_limit_cifa.php?kunci="+h_cifa_paket;
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingBatasLimit.dismiss();
                showJSONBatasLimit(response);
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingBatasLimit.dismiss();
                Toast.makeText(TransferVAActivity.this,"Please try again soon !",Toast.LENGTH_LONG).show();
            }
        });

        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, tag_json_obj);
    }
    /**
     * The cap arrives as a string and is parsed only on the Continue click. A parse error leaves
     * "", so Continue keeps asking the user to try again.
     */
    private void showJSONBatasLimit(String response){
        batas_c_to_c = "";

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject collegeData = result.getJSONObject(0);

            batas_c_to_c = collegeData.getString("limit_c_to_c");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        h_batas_c_to_c = batas_c_to_c;

        Log.d("BATAS LIMIT",h_batas_c_to_c);

    }

    /**
     * Also runs on every keystroke through MyTextWatcher. Empty or blank input sets an error and
     * moves focus; any parsed value below 1, such as "0" or "0.5", is rejected.
     */
    private boolean validateJumlah() {
        if (et_Jumlah.getText().toString().trim().isEmpty()) {
            input_layout_jumlah.setError("Blank Transfer Amount");
            requestFocus(et_Jumlah);
            return false;
        } else if (Double.parseDouble(et_Jumlah.getText().toString()) < 1) {
            input_layout_jumlah.setError("Minimum transfer Rp.1");
            return false;
        }else{
            // A valid amount clears and hides the error so the layout drops the error space.
            input_layout_jumlah.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Checks only emptiness and a minimum length of 6 on the trimmed text. Longer input, or input
     * that is not all digits, passes here and is judged by the server.
     */
    private boolean validatePinBaru() {
        String pin = etPin.getText().toString().trim();

        if (pin.isEmpty()) {
            input_layout_pin.setError("Blank Pin Accounts");
            requestFocus(etPin);
            return false;
        } else if (pin.length() < 6) {
            input_layout_pin.setError("Pin Accounts must be 6 digits");
            requestFocus(etPin);
            return false;
        } else {
            input_layout_pin.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Shows the soft keyboard only if the view actually accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Watcher bound to one view; only afterTextChanged does anything, choosing the check by the
     * view's id. In this activity it is registered only on the amount field.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The view's id picks the validation to run; ids with no case are ignored.
            switch (view.getId()) {
                case R.id.etJumlah:
                    validateJumlah();
                    break;
            }
        }
    }

    /**
     * Back opens TransferActivity instead of closing this screen, and returning true stops the
     * default back handling. Other keys fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(TransferVAActivity.this, TransferActivity.class));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
