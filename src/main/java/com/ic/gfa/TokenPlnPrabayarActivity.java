/*
 * Lets a user buy prepaid meter tokens. After the account's virtual-account data, balance, daily
 * usage and daily cap are loaded, a meter number and nominal are checked through an inquiry, then
 * paid from the balance once the user confirms. onCreate starts a chain of Volley GET requests:
 * getData, then showJSON, then the balance, usage and cap lookups, then the two agent lookups.
 * Their parsed results land in shared fields such as saldoVA2, h_limithari and h_batas_c_to_c. The
 * Continue button posts the inquiry, shows a confirmation dialog and, on confirm, checks balance
 * and daily cap before branching on the stored security mode. In PIN mode this activity verifies
 * the PIN, posts the purchase and logs the receipt; in the two OTP modes it requests a code and
 * hands the order to BeliPlnOTPActivity through intent extras.
 */
package com.ic.gfa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.ic.ConnectivityHelper;
import com.ic.genasync12.AsyncResponse;
import com.ic.genasync12.PostResponseAsyncTask;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every request result in fields so the deeply nested callbacks of the purchase flow can
 * read values loaded earlier. Each field keeps its last value until the next response overwrites
 * it, and nothing here resets them between purchases.
 */
public class TokenPlnPrabayarActivity extends AppCompatActivity {
    /**
     * Used both as the log tag and as the tag under which every Volley request of this screen is
     * queued.
     */
    final String LOG = TokenPlnPrabayarActivity.class.getSimpleName();
    SharedPreferences pref;
    TextView et_DariVA, tv_saldo, textViewSaldo2;
    private RadioGroup radioGroupKategori;
    private TextInputLayout ii_input_layout_nomer_meteran;
    TextInputLayout input_layout_pin;
    EditText et_NomerMeteran,etPin;
    Spinner sp_nominal;
    ArrayAdapter<CharSequence> adapterNominal;
    private RadioButton radioButtonKategori;
    TextView tvNominal;
    Button btnLanjut;
    /**
     * Id of the checked category radio button. It is re-read from the group in both the radio
     * listener and the Continue handler, so it always reflects the current check rather than a
     * cached one.
     */
    int selectedId;
    String vanumber, vanumberbni;
    /**
     * Filled from the inquiry reply and shown in the confirmation dialog. ppob_totalbayar arrives
     * as display text with dots between digit groups, and has to be stripped before any arithmetic
     * on it.
     */
    String ppob_tanggal, ppob_produk, ppob_kodeproduk, ppob_namapelanggan, ppob_nomorpelanggan, ppob_tarifdaya, ppob_totaltagihan, ppob_voucher, ppob_totalbayar, ppob_admin;
    /**
     * keamanancashless comes from the session preferences and selects which confirmation branch
     * runs. The other values are raw strings parsed from the lookup responses, with "" when a
     * parse failed.
     */
    String batas_c_to_c, limithari, SaldoVA, SALDO, keamanancashless, cifa_paket;
    /**
     * Sum of today's already used amount and the payment being confirmed. It is compared against
     * the daily cap each time the confirm button is pressed.
     */
    double total_limitharian = 0;
    /**
     * email, telepon, name and the two agent numbers come from preferences. va_agen1 and va_agen2
     * are set only by the agent lookups and are sent with the purchase request.
     */
    String email, telepon, name, agen1, agen2, va_agen1, va_agen2, kode_agen1, kode_agen2;
    /**
     * Filled from the "message" object of the purchase reply, with "" for any missing key, and
     * forwarded unchanged to the history log request.
     */
    String buy_result, buy_ppob_invoice, buy_ppob_produk, buy_ppob_kodeproduk, buy_ppob_tanggal, buy_ppob_nomorpelanggan, buy_ppob_nomormeter,
            buy_ppob_namapelanggan, buy_ppob_tarifdaya, buy_ppob_materai, buy_ppob_ppn, buy_ppob_ppj, buy_ppob_angsuran, buy_ppob_stroomtoken,
            buy_ppob_reff, buy_ppob_rptoken, buy_ppob_admin, buy_ppob_totalbayar, buy_ppob_nominal, buy_ppob_totalkwh;
    /**
     * itemNominal is the spinner label as shown to the user; nominal is the matching plain digit
     * amount.
     */
    String itemNominal, nominal;
    /**
     * kodebarang is the product code sent with both the inquiry and the purchase. It stays ""
     * until the spinner reports a selection. replace holds the confirmed total with its dots
     * removed, and is reused as the amount in the purchase body and the OTP hand-off.
     */
    String kodebarang = "", replace = "";
    /**
     * h_ copies are what the confirm checks and intent extras actually read. h_paketcifacek is the
     * amount held back from the balance for the account's package, derived in showJSON.
     */
    String h_vanumber, h_vanumberbni, h_cifa_paket, h_limithari, h_batas_c_to_c, h_paketcifacek;
    /**
     * Stays null until showJSON2 parses the balance. The confirm handler treats null as "data not
     * loaded yet" and refuses to continue.
     */
    Double saldoVA2;
    /**
     * Every progress dialog on this screen is created non-cancelable and is dismissed in both the
     * success and the error callback of its request, so a failed request never leaves a dialog
     * stuck on screen.
     */
    private ProgressDialog loading, loading2;
    private ProgressDialog loadingCekLimit, loadingBatasLimit;
    private ProgressDialog loadingAgen1, loadingAgen2;
    String today;

    /**
     * Binds views, reads the session, starts the startup request chain and wires the category,
     * nominal and Continue listeners. All payment work happens later, inside those listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_pln_prabayar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Showing the dialog does not block, so onCreate carries on and getData is still sent
        // while offline. The dialog cannot be cancelled; its only button finishes this activity
        // and restarts it with the same intent.
        if (!ConnectivityHelper.isConnectedToNetwork(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("ERROR");
            builder.setMessage("Check your internet connection and try again ?");
            builder.setPositiveButton("TRY AGAIN", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    startActivity(getIntent());
                }
            });
            builder.setCancelable(false);
            builder.show();
        }

        // The floating button opens the purchase history screen without touching any purchase
        // state.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(TokenPlnPrabayarActivity.this, BeliPlnHistoriActivity.class);
                startActivity(i);
            }
        });

        // Missing preference keys come back as "", so the equals calls on these strings below
        // never receive null.
        pref = getSharedPreferences(getString(R.string.session), Context.MODE_PRIVATE);
        Log.d(LOG, pref.getString("email", ""));
        Log.d(LOG, pref.getString("telepon", ""));
        email = pref.getString("email", "");
        telepon = pref.getString("telepon", "");
        name = pref.getString("name", "");
        keamanancashless = pref.getString("keamanancashless", "");
        agen1 = pref.getString("agen1", "");
        agen2 = pref.getString("agen2", "");

        Log.d(LOG, "agen1: " + agen1);
        Log.d(LOG, "agen2: " + agen2);

        // The fixed defaults apply only when both agent numbers are empty. If just one is empty it
        // stays "", and its agent lookup is then sent with an empty number.
        if (agen1.equals("") && agen2.equals("")){
            agen1 = "080000000001";
            agen2 = "080000000002";
        } else {
            Log.d(LOG, "agen1 dan agen2 aman ");
        }

        // getData's callbacks write into et_DariVA, tv_saldo and textViewSaldo2, so these views
        // must be bound before getData is called below.
        et_DariVA = findViewById(R.id.tvVA);

        tv_saldo = findViewById(R.id.textViewSaldo);
        textViewSaldo2 = findViewById(R.id.textViewSaldo2);

        radioGroupKategori = findViewById(R.id.radioGroup);

        ii_input_layout_nomer_meteran = findViewById(R.id.input_layout_nomer_meteran);
        et_NomerMeteran = findViewById(R.id.etNomerMeteran);

        tvNominal = findViewById(R.id.tvNominal);
        btnLanjut = findViewById(R.id.btnLanjut);

        // Starts the startup chain. Its replies arrive later on the main thread, after onCreate
        // has finished wiring the listeners.
        getData();

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date = new Date();
        today = formatter.format(date);

        // Shows the nominal label and spinner only for the Token category. sp_nominal is assigned
        // further down in onCreate; this listener reads it only when the user changes the
        // selection, after that assignment.
        radioGroupKategori.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                TokenPlnPrabayarActivity.this.selectedId = radioGroupKategori.getCheckedRadioButtonId();
                radioButtonKategori = findViewById(selectedId);

                // The category is chosen by the radio button's visible text, so renaming the
                // "Token" label in the layout changes which branch runs here and in the Continue
                // handler.
                if (radioButtonKategori.getText().toString().equals("Token")) {
                    Log.d(LOG, "Token");
                    tvNominal.setVisibility(View.VISIBLE);
                    sp_nominal.setVisibility(View.VISIBLE);
                } else {
                    Log.d(LOG, "Bill");
                    tvNominal.setVisibility(View.GONE);
                    sp_nominal.setVisibility(View.GONE);
                }
            }
        });

        sp_nominal = findViewById(R.id.spNominal);
        // The spinner labels come from the nominal string array. They must match the literals
        // tested in onItemSelected below, or selections fall through to the default.
        adapterNominal = ArrayAdapter.createFromResource(this, R.array.nominal, R.layout.spinner_item);
        adapterNominal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_nominal.setAdapter(adapterNominal);
        // Maps the chosen label to a plain amount and a product code; the code is what the inquiry
        // and purchase requests send.
        sp_nominal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                itemNominal = adapterView.getItemAtPosition(pos).toString();
                // For example "Rp.100.000" gives nominal "100000" and kodebarang "PLNS100". Any
                // label not listed falls back to 20000 and PLNS20.
                if (itemNominal.equals("Rp.20.000")) {
                    nominal = "20000";
                    kodebarang = "PLNS20";
                } else if (itemNominal.equals("Rp.50.000")) {
                    nominal = "50000";
                    kodebarang = "PLNS50";
                } else if (itemNominal.equals("Rp.100.000")) {
                    nominal = "100000";
                    kodebarang = "PLNS100";
                } else if (itemNominal.equals("Rp.200.000")) {
                    nominal = "200000";
                    kodebarang = "PLNS200";
                } else if (itemNominal.equals("Rp.500.000")) {
                    nominal = "500000";
                    kodebarang = "PLNS500";
                } else if (itemNominal.equals("Rp.1.000.000")) {
                    nominal = "1000000";
                    kodebarang = "PLNS1000";
                } else {
                    nominal = "20000";
                    kodebarang = "PLNS20";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Entry point of a purchase: validates the meter number, posts the inquiry and builds the
        // confirmation dialog from its reply.
        btnLanjut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TokenPlnPrabayarActivity.this.selectedId = radioGroupKategori.getCheckedRadioButtonId();
                radioButtonKategori = findViewById(selectedId);
                // An empty or blank meter number shows an inline error and stops before any
                // request is sent.
                if (!validateNomerMeteran()) {
                    return;
                }

                // Only the Token category goes to the server; any other category just shows a
                // toast.
                if (radioButtonKategori.getText().toString().equals("Token")) {
                    kodebarang = kodebarang + "";
                    Log.d(LOG, "onClick: " +et_NomerMeteran.getText().toString());
                    Log.d(LOG, "onClick: " +kodebarang);

                    // The inquiry body carries the meter number as typed, untrimmed, together with
                    // the current product code.
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("nomor", et_NomerMeteran.getText().toString() + "");
                    hashMap.put("kodebarang", kodebarang + "");
                    // The task posts the map to the URL given in execute, and the reply text
                    // arrives in processFinish.
                    PostResponseAsyncTask task = new PostResponseAsyncTask(TokenPlnPrabayarActivity.this, hashMap, new AsyncResponse() {
                        @Override
                        public void processFinish(String s) {
                            Log.d(LOG, s);
                            try {
                                // Each field is read with getString, so any missing key throws.
                                // The user then gets a toast and no confirmation dialog appears.
                                JSONObject jsonObject = new JSONObject(s.toString());
                                ppob_tanggal = jsonObject.getString("ppob_tanggal");
                                ppob_produk = jsonObject.getString("ppob_produk");
                                ppob_kodeproduk = jsonObject.getString("ppob_kodeproduk");
                                ppob_namapelanggan = jsonObject.getString("ppob_namapelanggan");
                                ppob_nomorpelanggan = jsonObject.getString("ppob_nomorpelanggan");
                                ppob_tarifdaya = jsonObject.getString("ppob_tarifdaya");
                                ppob_voucher = jsonObject.getString("ppob_voucher");
                                ppob_totaltagihan = jsonObject.getString("ppob_totaltagihan");
                                ppob_admin = jsonObject.getString("ppob_admin");
                                ppob_totalbayar = jsonObject.getString("ppob_totalbayar");

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(TokenPlnPrabayarActivity.this, "Failed, Check your internet network !", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The dialog is shown before its views are looked up, because an
                            // AlertDialog's custom layout is only inflated once it is shown.
                            final AlertDialog dialogKonfirmasi = new AlertDialog.Builder(TokenPlnPrabayarActivity.this).setView(R.layout.layout_konfirmasi_pembayaran_pln).setTitle("Payment Confirmation").create();
                            dialogKonfirmasi.show();

                            TextView tvIdPelanggan = dialogKonfirmasi.findViewById(R.id.tvIdPelanggan);
                            TextView tvNamaPelanggan = dialogKonfirmasi.findViewById(R.id.tvNamaPelanggan);
                            TextView tvTarif = dialogKonfirmasi.findViewById(R.id.tvTarif);
                            TextView tvVoucherPln = dialogKonfirmasi.findViewById(R.id.tvVoucherPln);
                            TextView tvBiayaTransaksi = dialogKonfirmasi.findViewById(R.id.tvBiayaTransaksi);
                            TextView tvTotal = dialogKonfirmasi.findViewById(R.id.tvTotal);
                            Button btnBatal = dialogKonfirmasi.findViewById(R.id.btnBatal);
                            Button btnKonfirmasi = dialogKonfirmasi.findViewById(R.id.btnKonfirmasi);

                            tvIdPelanggan.setText(ppob_nomorpelanggan + "");
                            tvNamaPelanggan.setText(ppob_namapelanggan + "");
                            tvTarif.setText(ppob_tarifdaya + "");
                            // The amounts are displayed exactly as the server formatted them, with
                            // only a currency prefix added.
                            tvVoucherPln.setText("Rp. " +ppob_totaltagihan);
                            tvBiayaTransaksi.setText("Rp. " + ppob_admin);
                            tvTotal.setText("Rp. " + ppob_totalbayar);

                            btnBatal.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogKonfirmasi.dismiss();
                                }
                            });

                            // Checks funds and the daily cap against the loaded account data, then
                            // opens the dialog that fits the account's security mode.
                            btnKonfirmasi.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d(LOG, "onClick1: " +ppob_totalbayar);
                                    // Requires the startup chain to have produced the balance,
                                    // today's usage and the daily cap. h_limithari and
                                    // h_batas_c_to_c are also "" when their replies failed to
                                    // parse, so parse failures are refused here too, not just
                                    // requests still in flight.
                                    if (saldoVA2 == null || TextUtils.isEmpty(h_limithari) || TextUtils.isEmpty(h_batas_c_to_c)) {
                                        Toast.makeText(TokenPlnPrabayarActivity.this, "Please try again soon !", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // Strips the display separators, so "21.500" becomes "21500".
                                    // Only dots are removed; any other non-digit character would
                                    // make the parseDouble calls below throw.
                                    replace = ppob_totalbayar.replace(".", "");
                                    Log.d(LOG, "onClick2: " +replace);

                                    // For example, with h_limithari "150000" and a total of
                                    // "21500", total_limitharian is 171500.
                                    total_limitharian = Double.parseDouble(h_limithari) + Double.parseDouble(replace);
                                    // The balance check runs first and uses saldoVA2, the balance
                                    // minus the package reserve, not the raw SALDO.
                                    if (saldoVA2 < Double.parseDouble(replace)) {
                                        Toast.makeText(TokenPlnPrabayarActivity.this, "Your balance is not enough !", Toast.LENGTH_LONG).show();
                                    } else {
                                        // Only a total strictly above the cap is refused. With a
                                        // cap of "171500", the 171500 from the example above still
                                        // passes.
                                        if (total_limitharian > Double.parseDouble(h_batas_c_to_c)) {
                                            Toast.makeText(TokenPlnPrabayarActivity.this, " You have reached today's Transfer limit. If you wish to increase the limit, increase your membership. ", Toast.LENGTH_LONG).show();
                                        } else {
                                            // The confirmation dialog closes before any PIN or OTP
                                            // dialog opens. The OTP callbacks dismiss it again,
                                            // which has no further effect.
                                            dialogKonfirmasi.dismiss();
                                            // keamanancashless is matched exactly: "PIN" and "OTP
                                            // dan PIN" get their own branches, and every other
                                            // value, including "", takes the OTP-only branch.
                                            if (keamanancashless.equals("PIN")) {
                                                // input_layout_pin and etPin are stored in fields
                                                // rather than locals because validatePinBaru reads
                                                // them from there.
                                                final AlertDialog dialog = new AlertDialog.Builder(TokenPlnPrabayarActivity.this).setView(R.layout.dialog_pin).create();
                                                dialog.show();
                                                input_layout_pin = dialog.findViewById(R.id.input_layout_pin);
                                                etPin = dialog.findViewById(R.id.etPin);
                                                TextView btnOk = dialog.findViewById(R.id.btnOk);
                                                TextView btnBatal = dialog.findViewById(R.id.btnBatal);

                                                btnBatal.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                                btnOk.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // The local PIN check runs before the server check,
                                                        // so short or blank input never reaches the network.
                                                        if (!validatePinBaru()) {
                                                            return;
                                                        }

                                                        // Asks the server whether this PIN belongs to the
                                                        // user identified by email.
                                                        HashMap<String, String> hashMap = new HashMap<>();
                                                        hashMap.put("txtPin", etPin.getText().toString());
                                                        hashMap.put("txtUser", email);
                                                        PostResponseAsyncTask task = new PostResponseAsyncTask(TokenPlnPrabayarActivity.this, hashMap, new AsyncResponse() {
                                                            @Override
                                                            public void processFinish(String s) {
                                                                Log.d(LOG, s);
                                                                // Success is detected by the substring "success"
                                                                // anywhere in the reply text, not by parsing it.
                                                                if (s.contains("success")) {
                                                                    // Purchase body for PIN mode. otp is sent empty
                                                                    // because no code was requested in this branch.
                                                                    // amount is the dot-free total, and va1 and va2 are
                                                                    // whatever the agent lookups left in the fields.
                                                                    HashMap<String, String> ppob = new HashMap<>();
                                                                    ppob.put("nohp", "" +telepon);
                                                                    ppob.put("otp", "");
                                                                    ppob.put("app", "GFA");
                                                                    ppob.put("pin", "" +etPin.getText().toString());
                                                                    ppob.put("kodebarang", "" +kodebarang);
                                                                    ppob.put("notujuan", "" +ppob_nomorpelanggan);
                                                                    ppob.put("viva", "" +h_vanumberbni);
                                                                    ppob.put("va1", "" +va_agen1);
                                                                    ppob.put("va2", "" +va_agen2);
                                                                    ppob.put("amount", "" +replace);
                                                                    ppob.put("kode_paket", "GFA");
                                                                    PostResponseAsyncTask ppobTask = new PostResponseAsyncTask(TokenPlnPrabayarActivity.this, ppob, new AsyncResponse() {
                                                                        @Override
                                                                        public void processFinish(String s) {
                                                                            Log.d(LOG, s);
                                                                            try {
                                                                                // Only a reply that is not JSON, or whose "message"
                                                                                // is not an object, throws here. Missing keys inside
                                                                                // "message" just become "" through optString.
                                                                                JSONObject jsonObject = new JSONObject(s);
                                                                                if (jsonObject.has("message")) {
                                                                                    JSONObject order = jsonObject.getJSONObject("message");
                                                                                    buy_result = order.optString("result", "");
                                                                                    buy_ppob_invoice = order.optString("ppob_invoice", "");
                                                                                    buy_ppob_produk = order.optString("ppob_produk", "");
                                                                                    buy_ppob_kodeproduk = order.optString("ppob_kodeproduk", "");
                                                                                    buy_ppob_tanggal = order.optString("ppob_tanggal", "");
                                                                                    buy_ppob_nomorpelanggan = order.optString("ppob_nomorpelanggan", "");
                                                                                    buy_ppob_nomormeter = order.optString("ppob_nomormeter", "");
                                                                                    buy_ppob_namapelanggan = order.optString("ppob_namapelanggan", "");
                                                                                    buy_ppob_tarifdaya = order.optString("ppob_tarifdaya", "");
                                                                                    buy_ppob_materai = order.optString("ppob_materai", "");
                                                                                    buy_ppob_ppn = order.optString("ppob_ppn", "");
                                                                                    buy_ppob_ppj = order.optString("ppob_ppj", "");
                                                                                    buy_ppob_angsuran = order.optString("ppob_angsuran", "");
                                                                                    buy_ppob_rptoken = order.optString("ppob_rptoken", "");
                                                                                    buy_ppob_admin = order.optString("ppob_admin", "");
                                                                                    buy_ppob_totalbayar = order.optString("ppob_totalbayar", "");
                                                                                    buy_ppob_nominal = order.optString("ppob_nominal", "");
                                                                                    buy_ppob_stroomtoken = order.optString("ppob_stroomtoken", "");
                                                                                    buy_ppob_totalkwh = order.optString("ppob_totalkwh", "");
                                                                                    buy_ppob_reff = order.optString("ppob_reff", "");

                                                                                    // Only the result "ok" leads to the history log. Any
                                                                                    // other result starts a fresh copy of this activity
                                                                                    // on top of the current one.
                                                                                    if (buy_result.equals("ok")) {
                                                                                        // Maps the purchase reply fields onto the names the
                                                                                        // history log expects; txtEmail and mobile are added
                                                                                        // from this side.
                                                                                        HashMap<String, String> history = new HashMap<>();
                                                                                        history.put("txtResult", "" + buy_result);
                                                                                        history.put("txtNoMeter", "" + buy_ppob_nomormeter);
                                                                                        history.put("txtIdPel", "" + buy_ppob_nomorpelanggan);
                                                                                        history.put("txtNama", "" + buy_ppob_namapelanggan);
                                                                                        history.put("txtTarif_Daya", "" + buy_ppob_tarifdaya);
                                                                                        history.put("txtTanggal_Jam", "" + buy_ppob_tanggal);
                                                                                        history.put("txtAngsuran", "" + buy_ppob_angsuran);
                                                                                        history.put("txtMeterai", "" + buy_ppob_materai);
                                                                                        history.put("txtPower_Purchase", "" + buy_ppob_rptoken);
                                                                                        history.put("txtPPJ", "" + buy_ppob_ppj);
                                                                                        history.put("txtPPN", "" + buy_ppob_ppn);
                                                                                        history.put("txtKwh_unit", "" + buy_ppob_totalkwh);
                                                                                        history.put("txtToken", "" + buy_ppob_stroomtoken);
                                                                                        history.put("txtDenom", "" + buy_ppob_nominal);
                                                                                        history.put("txtAdmin", "" + buy_ppob_admin);
                                                                                        history.put("txtTotal", "" + buy_ppob_totalbayar);
                                                                                        history.put("txtEmail", "" + email);
                                                                                        history.put("mobile", "android");
                                                                                        PostResponseAsyncTask historyTask = new PostResponseAsyncTask(TokenPlnPrabayarActivity.this, history, new AsyncResponse() {
                                                                                            @Override
                                                                                            public void processFinish(String s) {
                                                                                                Log.d(LOG, s);
                                                                                                // Either outcome opens another screen without
                                                                                                // finishing this one, so this activity stays in the
                                                                                                // back stack.
                                                                                                if (s.contains("success")) {
                                                                                                    Toast.makeText(TokenPlnPrabayarActivity.this, "Transaction Successful !", Toast.LENGTH_LONG).show();
                                                                                                    Intent intent = new Intent(TokenPlnPrabayarActivity.this, BeliPlnHistoriActivity.class);
                                                                                                    startActivity(intent);
                                                                                                } else {
                                                                                                    Toast.makeText(TokenPlnPrabayarActivity.this, "Failed, Check your internet network !", Toast.LENGTH_LONG).show();
                                                                                                    Intent intent = new Intent(TokenPlnPrabayarActivity.this, Menu4Activity.class);
                                                                                                    startActivity(intent);
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                        historyTask.execute("https://portal.example/ic/smartvillage-android/smartdesa/insert_log_beli_listrik_pln.php");
                                                                                    } else {
                                                                                        Toast.makeText(TokenPlnPrabayarActivity.this, "Failed, Check your internet network !", Toast.LENGTH_SHORT).show();
                                                                                        Intent intent = new Intent(TokenPlnPrabayarActivity.this, TokenPlnPrabayarActivity.class);
                                                                                        startActivity(intent);
                                                                                    }
                                                                                } else {
                                                                                    Toast.makeText(TokenPlnPrabayarActivity.this, "Failed, Check your internet network !", Toast.LENGTH_SHORT).show();
                                                                                    startActivity(new Intent(TokenPlnPrabayarActivity.this, TokenPlnPrabayarActivity.class));
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                // Malformed purchase JSON leads to the same restart
                                                                                // as a failed result.
                                                                                e.printStackTrace();
                                                                                Toast.makeText(TokenPlnPrabayarActivity.this, "Failed, Check your internet network !", Toast.LENGTH_SHORT).show();
                                                                                Intent intent = new Intent(TokenPlnPrabayarActivity.this, TokenPlnPrabayarActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        }
                                                                    });
                                                                    ppobTask.execute("https://ppob.example/ppob/belippob");
                                                                    // The PIN dialog closes as soon as the purchase
                                                                    // request is queued, before its reply arrives.
                                                                    dialog.dismiss();
                                                                } else {
                                                                    // On a mismatch the PIN dialog closes, and the user
                                                                    // has to start again from the Continue button.
                                                                    Toast.makeText(TokenPlnPrabayarActivity.this, "Pin Accounts Mismatch", Toast.LENGTH_SHORT).show();
                                                                    dialog.dismiss();
                                                                }
                                                            }
                                                        });
                                                        task.execute("https://portal.example/ic/smartvillage-android/smartdesa/cek_user_pin.php");
                                                    }
                                                });

                                            } else if (keamanancashless.equals("OTP dan PIN")) {
                                                // Same PIN dialog and server check as PIN mode, but
                                                // a verified PIN opens the OTP channel dialog
                                                // instead of buying directly.
                                                final AlertDialog dialog = new AlertDialog.Builder(TokenPlnPrabayarActivity.this).setView(R.layout.dialog_pin).create();
                                                dialog.show();
                                                input_layout_pin = dialog.findViewById(R.id.input_layout_pin);
                                                etPin = dialog.findViewById(R.id.etPin);
                                                TextView btnOk = dialog.findViewById(R.id.btnOk);
                                                TextView btnBatal = dialog.findViewById(R.id.btnBatal);

                                                btnBatal.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                                btnOk.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        if (!validatePinBaru()) {
                                                            return;
                                                        }

                                                        HashMap<String, String> hashMap = new HashMap<>();
                                                        hashMap.put("txtPin", etPin.getText().toString());
                                                        hashMap.put("txtUser", email);
                                                        PostResponseAsyncTask task = new PostResponseAsyncTask(TokenPlnPrabayarActivity.this, hashMap, new AsyncResponse() {
                                                            @Override
                                                            public void processFinish(String s) {
                                                                Log.d(LOG, s);
                                                                if (s.contains("success")) {
                                                                    // Offers two delivery channels for the code; the two
                                                                    // request bodies differ only in the "via" value.
                                                                    final AlertDialog dialogOtp = new AlertDialog.Builder(TokenPlnPrabayarActivity.this).setView(R.layout.dialog_otp).create();
                                                                    dialogOtp.show();
                                                                    ImageButton bt_close = dialogOtp.findViewById(R.id.bt_close);
                                                                    bt_close.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            dialogOtp.dismiss();
                                                                        }
                                                                    });

                                                                    TextView tvPesanDialog = dialogOtp.findViewById(R.id.tvPesanDialog);
                                                                    tvPesanDialog.setText("We will send the OTP code to "+telepon+".Use the code for verification");
                                                                    Button btnWhatsapp = dialogOtp.findViewById(R.id.btnWhatsapp);
                                                                    Button btnSMS = dialogOtp.findViewById(R.id.btnSMS);

                                                                    btnWhatsapp.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            // The OTP request identifies the user by phone
                                                                            // number and name and leaves the message content
                                                                            // empty.
                                                                            HashMap<String, String> hashMap = new HashMap<>();
                                                                            hashMap.put("nohp", "" + telepon);
                                                                            hashMap.put("app", "GFA");
                                                                            hashMap.put("jenis", "OTP");
                                                                            hashMap.put("isi", "");
                                                                            hashMap.put("user", "" + name);
                                                                            hashMap.put("via", "wa");
                                                                            PostResponseAsyncTask task = new PostResponseAsyncTask(TokenPlnPrabayarActivity.this, hashMap, new AsyncResponse() {
                                                                                @Override
                                                                                public void processFinish(String s) {
                                                                                    Log.d(LOG, s);
                                                                                    try {
                                                                                        JSONObject jsonObject = new JSONObject(s.toString());
                                                                                        // Both keys are read with getString, so a reply
                                                                                        // missing either one only prints a stack trace and
                                                                                        // shows the user nothing.
                                                                                        String status = jsonObject.getString("status");
                                                                                        String pesan = jsonObject.getString("message");
                                                                                        // Success is a substring match on status, so any
                                                                                        // status text containing "true" counts.
                                                                                        if (status.contains("true")) {
                                                                                            // Hands the confirmed order to BeliPlnOTPActivity,
                                                                                            // which receives everything it needs as string
                                                                                            // extras. KirimJenis is the category label, and
                                                                                            // KirimPin carries the PIN already verified here.
                                                                                            Intent beliplnotp = new Intent(TokenPlnPrabayarActivity.this, BeliPlnOTPActivity.class);
                                                                                            beliplnotp.putExtra("KirimJumlah", ""+replace);
                                                                                            beliplnotp.putExtra("KirimVADari", ""+h_vanumber);
                                                                                            beliplnotp.putExtra("KirimVABniDari", ""+h_vanumberbni);
                                                                                            beliplnotp.putExtra("KirimKodeBarang", ""+kodebarang);
                                                                                            beliplnotp.putExtra("KirimNoTujuan", ""+ppob_nomorpelanggan);
                                                                                            beliplnotp.putExtra("KirimVaAgen1", ""+agen1);
                                                                                            beliplnotp.putExtra("KirimVaAgen2", ""+agen2);
                                                                                            beliplnotp.putExtra("KirimJenis", ""+radioButtonKategori.getText().toString());
                                                                                            beliplnotp.putExtra("KirimNamaPaketGFA", ""+h_cifa_paket);
                                                                                            beliplnotp.putExtra("KirimNominalPaketGFA", ""+h_paketcifacek);
                                                                                            beliplnotp.putExtra("KirimPin", ""+etPin.getText().toString());
                                                                                            startActivity(beliplnotp);
                                                                                            dialogKonfirmasi.dismiss();
                                                                                        } else {
                                                                                            Toast.makeText(TokenPlnPrabayarActivity.this, "" + pesan, Toast.LENGTH_LONG).show();
                                                                                        }
                                                                                    } catch (JSONException e) {
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                }
                                                                            });
                                                                            task.execute("https://otp.example/otp/api/regis");
                                                                            // The channel dialog closes right after the request
                                                                            // is queued; the reply is handled independently by
                                                                            // the callback above.
                                                                            dialogOtp.dismiss();
                                                                        }
                                                                    });

                                                                    btnSMS.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            HashMap<String, String> hashMap = new HashMap<>();
                                                                            // Identical to the other channel's body except for
                                                                            // "via".
                                                                            hashMap.put("nohp", "" + telepon);
                                                                            hashMap.put("app", "GFA");
                                                                            hashMap.put("jenis", "OTP");
                                                                            hashMap.put("isi", "");
                                                                            hashMap.put("user", "" + name);
                                                                            hashMap.put("via", "sms");
                                                                            PostResponseAsyncTask task = new PostResponseAsyncTask(TokenPlnPrabayarActivity.this, hashMap, new AsyncResponse() {
                                                                                @Override
                                                                                public void processFinish(String s) {
                                                                                    Log.d(LOG, s);
                                                                                    try {
                                                                                        JSONObject jsonObject = new JSONObject(s.toString());
                                                                                        String status = jsonObject.getString("status");
                                                                                        String pesan = jsonObject.getString("message");
                                                                                        // Same success test and hand-off as the other
                                                                                        // channel, so the two must be changed together.
                                                                                        if (status.contains("true")) {
                                                                                            Intent beliplnotp = new Intent(TokenPlnPrabayarActivity.this, BeliPlnOTPActivity.class);
                                                                                            beliplnotp.putExtra("KirimJumlah", ""+replace);
                                                                                            beliplnotp.putExtra("KirimVADari", ""+h_vanumber);
                                                                                            beliplnotp.putExtra("KirimVABniDari", ""+h_vanumberbni);
                                                                                            beliplnotp.putExtra("KirimKodeBarang", ""+kodebarang);
                                                                                            beliplnotp.putExtra("KirimNoTujuan", ""+ppob_nomorpelanggan);
                                                                                            beliplnotp.putExtra("KirimVaAgen1", ""+agen1);
                                                                                            beliplnotp.putExtra("KirimVaAgen2", ""+agen2);
                                                                                            beliplnotp.putExtra("KirimJenis", ""+radioButtonKategori.getText().toString());
                                                                                            beliplnotp.putExtra("KirimNamaPaketGFA", ""+h_cifa_paket);
                                                                                            beliplnotp.putExtra("KirimNominalPaketGFA", ""+h_paketcifacek);
                                                                                            beliplnotp.putExtra("KirimPin", ""+etPin.getText().toString());
                                                                                            startActivity(beliplnotp);
                                                                                            dialogKonfirmasi.dismiss();
                                                                                        } else {
                                                                                            Toast.makeText(TokenPlnPrabayarActivity.this, "" + pesan, Toast.LENGTH_LONG).show();
                                                                                        }
                                                                                    } catch (JSONException e) {
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                }
                                                                            });
                                                                            task.execute("https://otp.example/otp/api/regis");
                                                                            dialogOtp.dismiss();
                                                                        }
                                                                    });
                                                                    // The PIN dialog closes once the OTP channel dialog
                                                                    // is up.
                                                                    dialog.dismiss();
                                                                } else {
                                                                    Toast.makeText(TokenPlnPrabayarActivity.this, "Pin Accounts Mismatch", Toast.LENGTH_SHORT).show();
                                                                    dialog.dismiss();
                                                                }
                                                            }
                                                        });
                                                        task.execute("https://portal.example/ic/smartvillage-android/smartdesa/cek_user_pin.php");
                                                    }
                                                });
                                            } else {
                                                // OTP-only mode: the channel dialog opens directly
                                                // with no PIN step. It is stored in dialog, and each
                                                // channel button dismisses it after queuing its
                                                // request.
                                                final AlertDialog dialog = new AlertDialog.Builder(TokenPlnPrabayarActivity.this).setView(R.layout.dialog_otp).create();
                                                dialog.show();
                                                ImageButton bt_close = dialog.findViewById(R.id.bt_close);
                                                bt_close.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                                TextView tvPesanDialog = dialog.findViewById(R.id.tvPesanDialog);
                                                tvPesanDialog.setText("We will send the OTP code to "+telepon+".Use the code for verification");
                                                Button btnWhatsapp = dialog.findViewById(R.id.btnWhatsapp);
                                                Button btnSMS = dialog.findViewById(R.id.btnSMS);

                                                btnWhatsapp.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        HashMap<String, String> hashMap = new HashMap<>();
                                                        hashMap.put("nohp", "" + telepon);
                                                        hashMap.put("app", "GFA");
                                                        hashMap.put("jenis", "OTP");
                                                        hashMap.put("isi", "");
                                                        hashMap.put("user", "" + name);
                                                        hashMap.put("via", "wa");
                                                        PostResponseAsyncTask task = new PostResponseAsyncTask(TokenPlnPrabayarActivity.this, hashMap, new AsyncResponse() {
                                                            @Override
                                                            public void processFinish(String s) {
                                                                Log.d(LOG, s);
                                                                try {
                                                                    JSONObject jsonObject = new JSONObject(s.toString());
                                                                    String status = jsonObject.getString("status");
                                                                    String pesan = jsonObject.getString("message");
                                                                    // On success the same extras are sent as in the
                                                                    // PIN-and-OTP branch, except for the PIN.
                                                                    if (status.contains("true")) {
                                                                        Intent beliplnotp = new Intent(TokenPlnPrabayarActivity.this, BeliPlnOTPActivity.class);
                                                                        beliplnotp.putExtra("KirimJumlah", ""+replace);
                                                                        beliplnotp.putExtra("KirimVADari", ""+h_vanumber);
                                                                        beliplnotp.putExtra("KirimVABniDari", ""+h_vanumberbni);
                                                                        beliplnotp.putExtra("KirimKodeBarang", ""+kodebarang);
                                                                        beliplnotp.putExtra("KirimNoTujuan", ""+ppob_nomorpelanggan);
                                                                        beliplnotp.putExtra("KirimVaAgen1", ""+agen1);
                                                                        beliplnotp.putExtra("KirimVaAgen2", ""+agen2);
                                                                        beliplnotp.putExtra("KirimJenis", ""+radioButtonKategori.getText().toString());
                                                                        beliplnotp.putExtra("KirimNamaPaketGFA", ""+h_cifa_paket);
                                                                        beliplnotp.putExtra("KirimNominalPaketGFA", ""+h_paketcifacek);
                                                                        // An empty KirimPin is the one extra that differs
                                                                        // from the PIN-and-OTP hand-off.
                                                                        beliplnotp.putExtra("KirimPin", "");
                                                                        startActivity(beliplnotp);
                                                                        dialogKonfirmasi.dismiss();
                                                                    } else {
                                                                        Toast.makeText(TokenPlnPrabayarActivity.this, "" + pesan, Toast.LENGTH_LONG).show();
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                        task.execute("https://otp.example/otp/api/regis");
                                                        dialog.dismiss();
                                                    }
                                                });

                                                btnSMS.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        HashMap<String, String> hashMap = new HashMap<>();
                                                        hashMap.put("nohp", "" + telepon);
                                                        hashMap.put("app", "GFA");
                                                        hashMap.put("jenis", "OTP");
                                                        hashMap.put("isi", "");
                                                        hashMap.put("user", "" + name);
                                                        hashMap.put("via", "sms");
                                                        PostResponseAsyncTask task = new PostResponseAsyncTask(TokenPlnPrabayarActivity.this, hashMap, new AsyncResponse() {
                                                            @Override
                                                            public void processFinish(String s) {
                                                                Log.d(LOG, s);
                                                                try {
                                                                    JSONObject jsonObject = new JSONObject(s.toString());
                                                                    String status = jsonObject.getString("status");
                                                                    String pesan = jsonObject.getString("message");
                                                                    // Same result handling as the other channel in this
                                                                    // branch, again with an empty KirimPin.
                                                                    if (status.contains("true")) {
                                                                        Intent beliplnotp = new Intent(TokenPlnPrabayarActivity.this, BeliPlnOTPActivity.class);
                                                                        beliplnotp.putExtra("KirimJumlah", ""+replace);
                                                                        beliplnotp.putExtra("KirimVADari", ""+h_vanumber);
                                                                        beliplnotp.putExtra("KirimVABniDari", ""+h_vanumberbni);
                                                                        beliplnotp.putExtra("KirimKodeBarang", ""+kodebarang);
                                                                        beliplnotp.putExtra("KirimNoTujuan", ""+ppob_nomorpelanggan);
                                                                        beliplnotp.putExtra("KirimVaAgen1", ""+agen1);
                                                                        beliplnotp.putExtra("KirimVaAgen2", ""+agen2);
                                                                        beliplnotp.putExtra("KirimJenis", ""+radioButtonKategori.getText().toString());
                                                                        beliplnotp.putExtra("KirimNamaPaketGFA", ""+h_cifa_paket);
                                                                        beliplnotp.putExtra("KirimNominalPaketGFA", ""+h_paketcifacek);
                                                                        beliplnotp.putExtra("KirimPin", "");
                                                                        startActivity(beliplnotp);
                                                                        dialogKonfirmasi.dismiss();
                                                                    } else {
                                                                        Toast.makeText(TokenPlnPrabayarActivity.this, "" + pesan, Toast.LENGTH_LONG).show();
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                        task.execute("https://otp.example/otp/api/regis");
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                    // The inquiry runs only now; every later dialog in this handler is built
                    // inside its reply.
                    task.execute("https://ppob.example/ppob/cektagihan");
                } else {
                    // Non-Token purchases stop here; kodebarang is overwritten, so the next Token
                    // purchase depends on the spinner setting it again.
                    kodebarang = "PLN";
                    Toast.makeText(TokenPlnPrabayarActivity.this, "Coming Soon !", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * First link of the startup chain: loads the account's virtual-account data by email, encoded
     * for the query string. On a network error the chain stops, so saldoVA2, h_limithari and
     * h_batas_c_to_c stay unset and the confirm guard keeps refusing.
     */
    private void getData() {
        loading = ProgressDialog.show(this, "Please wait", "......", false, false);
        String url = "https://portal.example/ic/cashless/va_gfa.php?kunci="+Uri.encode(email);
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading.dismiss();
                showJSON(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();
                Toast.makeText(TokenPlnPrabayarActivity.this, "Please try again soon !", Toast.LENGTH_LONG).show();
            }
        });
        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, LOG);
    }

    /**
     * Resets the three values to "" first, so a failed parse leaves empty strings rather than
     * null. The chain then continues either way, using those values as the keys for the next three
     * requests.
     */
    private void showJSON(String response) {
        vanumber = "";
        vanumberbni = "";
        cifa_paket = "";

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            // Only the first element of the result array is read.
            JSONObject collegeData = result.getJSONObject(0);
            vanumber = collegeData.getString("vanumber");
            vanumberbni = collegeData.getString("vanumberbni");
            cifa_paket = collegeData.getString("cifa_paket");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        et_DariVA.setText(vanumberbni);
        h_vanumber = vanumber;
        h_vanumberbni = vanumberbni;
        h_cifa_paket = cifa_paket;

        // Turns the package code into an amount held back from the balance; for example "G" gives
        // "2000000". An unknown or empty code falls back to "1000".
        if (cifa_paket.equals("S")) {
            h_paketcifacek = "1000000";
        } else if (cifa_paket.equals("G")) {
            h_paketcifacek = "2000000";
        } else if (cifa_paket.equals("P")) {
            h_paketcifacek = "3000000";
        } else if (cifa_paket.equals("ES")) {
            h_paketcifacek = "3000000";
        } else if (cifa_paket.equals("EG")) {
            h_paketcifacek = "5000000";
        } else if (cifa_paket.equals("EP")) {
            h_paketcifacek = "10000000";
        } else {
            h_paketcifacek = "1000";
        }

        Log.d("VA", ""+h_vanumber);
        Log.d("PAKET GFA", ""+h_cifa_paket);
        // The three requests run in parallel and may finish in any order. The confirm guard checks
        // for all three results, so no order between them is needed.
        getData2();
        getDataCekLimit();
        getDataBatasLimit();
    }

    /**
     * Loads the balance for h_vanumber, which must already have been set by showJSON.
     */
    private void getData2() {
        loading2 = ProgressDialog.show(this, "Please wait", "......", false, false);
        String url = "https://va.example/saldo.php?VI_VANUMBER=" +h_vanumber;
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading2.dismiss();
                showJSON2(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading2.dismiss();
                Toast.makeText(TokenPlnPrabayarActivity.this, "Please try again soon !", Toast.LENGTH_LONG).show();
            }
        });
        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, LOG);
    }

    /**
     * SALDO is reset first. On a parse failure this returns before saldoVA2 is set, so the confirm
     * guard keeps refusing.
     */
    private void showJSON2(String response) {
        SALDO = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject collegeData = result.getJSONObject(0);
            SALDO = collegeData.getString("SALDO");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(TokenPlnPrabayarActivity.this, "Please try again soon !", Toast.LENGTH_LONG).show();
            return;
        }

        // The default-locale NumberFormat is cast to DecimalFormat so a pattern can be applied;
        // "#,###" groups thousands and drops decimals.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
        formatter.applyPattern("#,###");
        SaldoVA = SALDO;
        tv_saldo.setText("" +formatter.format(Double.parseDouble(SALDO)));

        // Spendable balance: for example SALDO "2500000" with package "G" gives 2500000 - 2000000
        // = 500000. A balance below the reserve gives a negative value, which makes every purchase
        // fail the balance check.
        saldoVA2 = Double.parseDouble(SALDO) - Double.parseDouble(h_paketcifacek);
        textViewSaldo2.setText(formatter.format(saldoVA2));

        Log.d("SALDO", "" +SALDO);
        Log.d("SALDO DIGUNAKAN", "" +saldoVA2);
    }

    /**
     * Loads today's already used amount for the vanumberbni account.
     */
    private void getDataCekLimit() {
        loadingCekLimit = ProgressDialog.show(this, "Please wait", "......", false, false);
        String url = "https://va.example/saldolimit_c_to_c.php?VA="+h_vanumberbni;
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingCekLimit.dismiss();
                showJSON2CekLimit(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingCekLimit.dismiss();
                Toast.makeText(TokenPlnPrabayarActivity.this, "Please try again soon !", Toast.LENGTH_LONG).show();
            }
        });
        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, LOG);
    }

    /**
     * Stores the used amount as h_limithari, or "" if the reply could not be parsed, which the
     * confirm guard treats as not loaded.
     */
    private void showJSON2CekLimit(String response) {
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
        Log.d("LIMIT HARI", h_limithari);
    }

    /**
     * Loads the daily cap that belongs to the package code, so it depends on showJSON having set
     * h_cifa_paket.
     */
    private void getDataBatasLimit() {
        loadingBatasLimit = ProgressDialog.show(this, "Please wait", "......", false, false);
        String url = "https://portal.example/ic/cashless/batas_limit_cifa.php?kunci="+h_cifa_paket;
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingBatasLimit.dismiss();
                showJSONBatasLimit(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingBatasLimit.dismiss();
                Toast.makeText(TokenPlnPrabayarActivity.this, "Please try again soon !", Toast.LENGTH_LONG).show();
            }
        });
        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, LOG);
    }

    /**
     * Stores the cap as h_batas_c_to_c, "" on a parse failure. The agent lookups start only from
     * here, so they never run if the cap request itself fails on the network.
     */
    private void showJSONBatasLimit(String response) {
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
        Log.d("BATAS LIMIT", h_batas_c_to_c);
        getDataAgen1();
        getDataAgen2();
    }

    /**
     * Looks up the first agent by the number taken from preferences, or by its default.
     */
    private void getDataAgen1() {
        loadingAgen1 = ProgressDialog.show(this, "Wait", "......", false, false);
        String url = "https://portal.example/ic/gfa-android/v10/lihat_kode_agen.php?no=" +agen1;
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingAgen1.dismiss();
                showJSONAgen1(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingAgen1.dismiss();
                Toast.makeText(TokenPlnPrabayarActivity.this, "Please try again soon !", Toast.LENGTH_LONG).show();
            }
        });
        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, LOG);
    }

    /**
     * Sets kode_agen1 and va_agen1, both "" on a parse failure; va_agen1 is later sent as va1 in
     * the PIN-mode purchase body.
     */
    private void showJSONAgen1(String response) {
        kode_agen1 = "";
        va_agen1 = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject collegeData = result.getJSONObject(0);
            kode_agen1 = collegeData.getString("kode_agen");
            va_agen1 = collegeData.getString("va_agen");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(LOG, "showJSONAgen1: " +kode_agen1);
        Log.d(LOG, "showJSONAgen1: " +va_agen1);
    }

    /**
     * Same lookup as getDataAgen1 for the second agent number.
     */
    private void getDataAgen2() {
        loadingAgen2 = ProgressDialog.show(this, "Wait", "......", false, false);
        String url = "https://portal.example/ic/gfa-android/v10/lihat_kode_agen.php?no=" +agen2;
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingAgen2.dismiss();
                showJSONAgen2(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingAgen2.dismiss();
                Toast.makeText(TokenPlnPrabayarActivity.this, "Please try again soon !", Toast.LENGTH_LONG).show();
            }
        });

        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, LOG);
    }

    /**
     * Sets kode_agen2 and va_agen2, both "" on a parse failure; va_agen2 is later sent as va2 in
     * the PIN-mode purchase body.
     */
    private void showJSONAgen2(String response) {
        kode_agen2 = "";
        va_agen2 = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject collegeData = result.getJSONObject(0);
            kode_agen2 = collegeData.getString("kode_agen");
            va_agen2 = collegeData.getString("va_agen");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(LOG, "showJSONAgen2: " +kode_agen2);
        Log.d(LOG, "showJSONAgen2: " +va_agen2);
    }

    /**
     * Rejects a meter number that is empty after trimming, and clears any earlier error once the
     * input is valid.
     */
    private boolean validateNomerMeteran() {
        if (et_NomerMeteran.getText().toString().trim().isEmpty()) {
            ii_input_layout_nomer_meteran.setError("Meter Number / Customer ID is Still Empty!");
            requestFocus(et_NomerMeteran);
            return false;
        } else {
            ii_input_layout_nomer_meteran.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Reads etPin and input_layout_pin from the PIN dialog currently open. Blank input or fewer
     * than six characters after trimming is rejected; any longer input passes.
     */
    private boolean validatePinBaru() {
        String pinbaru = etPin.getText().toString().trim();

        if (pinbaru.isEmpty()) {
            input_layout_pin.setError("Blank Pin Accounts");
            requestFocus(etPin);
            return false;
        } else if (pinbaru.length() < 6) {
            input_layout_pin.setError("Pin Accounts must be 6 digits");
            requestFocus(etPin);
            return false;
        } else {
            input_layout_pin.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The soft keyboard mode is changed only when the view actually accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Back opens Menu3cActivity instead of closing this screen. Returning true consumes the key,
     * so this activity is not finished and remains in the back stack.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(TokenPlnPrabayarActivity.this, Menu3cActivity.class));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
