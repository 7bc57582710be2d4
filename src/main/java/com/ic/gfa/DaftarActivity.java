/*
 * Runs a membership sign-up screen. It collects personal data, a blood type chosen across three
 * radio groups, a birth date, two date-time stamps and a membership package, and it validates
 * fields as the user types and again on submit. An optional referral nickname is looked up with a
 * Volley request, and showJSON uses the reply to set the referrer and two agent values that are
 * sent on later. Submitting starts a chain of asynchronous posts: nickname, phone and email
 * availability checks, then storing a locally generated OTP, with each step started only from the
 * previous step's callback. A dialog then offers WhatsApp or SMS delivery, and when the reply's
 * status contains true, every collected value is passed as extras to DaftarOTPActivity.
 */
package com.ic.gfa;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.ic.ConnectivityHelper;
import com.ic.genasync12.AsyncResponse;
import com.ic.genasync12.PostResponseAsyncTask;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All form state lives in instance fields because the nested listeners and network callbacks below
 * read and write it long after onCreate returns. A restart through the offline dialog builds a new
 * instance, so the defaults and the OTP start fresh.
 */
public class DaftarActivity extends AppCompatActivity {

    /**
     * Used as the log tag and also as the Volley request tag in getDataReferensi.
     */
    final String LOG = DaftarActivity.class.getSimpleName();
    /**
     * Kept in a field so that both the success listener and the error listener of getDataReferensi
     * can dismiss the blocking dialog shown before the request.
     */
    private ProgressDialog loadingReferensi;
    RadioGroup rg_satu, rg_dua, rg_tiga;
    EditText etReferensi;
    Button btnVerifikasi;
    TextView tv_hasilgb;
    TextView et_daftar;
    /**
     * Re-entry guard shared by the three radio-group listeners. A listener sets it to false while
     * it clears the other groups, and every listener call ends by setting it back to true.
     */
    private boolean isChecking = true;
    /**
     * Id of the last button chosen in any of the three groups. It starts at the unknown option, so
     * showType writes Tidak Tahu if the user never picks a blood type.
     */
    private int mCheckedId = R.id.typeTidakTahu;
    /**
     * Referrer name parsed by showJSON. The text null marks a lookup that failed or found nothing.
     */
    String namacek;
    String agen1, agen2;
    Random random;
    /**
     * Six-digit code made once per activity instance in onCreate. Every OTP insert from this
     * instance posts this same value.
     */
    String generatedOTP;
    /**
     * Agent and referrer values sent as extras to DaftarOTPActivity. When a reference is not
     * found, showJSON resets the two agents to these same defaults, and the verify dialog's cancel
     * button sets h_nickname back to member0. hp0 holds the normalized phone number, which is
     * built on submit and read later by the nested callbacks.
     */
    String h_agen1 = "081200000001", h_agen2 = "081200000002", h_nickname = "member0", hp0 = "";
    /**
     * Last trimmed password seen by validatePassword. validatePassword2 compares against it, and
     * it stays null until validatePassword has run at least once.
     */
    String password;
    EditText et_nickname, et_name, et_jabatan, et_identity_card, et_address_identity_card,
            et_address_now, et_password, et_password2, et_email, et_telephone_number, et_InIndonesia, et_IzinTinggal;
    /**
     * Shows the benefit summary for the selected package. The spinner listener rewrites it only
     * for the six known package names.
     */
    TextView tvPaketInfo;
    /**
     * Birth date shown as yyyy-MM-dd and sent as KirimTglLahir.
     */
    TextView tvTanggal;
    private TextInputLayout ii_input_layout_nickname, ii_input_layout_name_register, ii_input_layout_identity_card,
            ii_input_layout_password, ii_input_layout_password2, ii_input_layout_email, ii_input_layout_telephone_number;
    /**
     * Scratch values shared by all the pickers. Each click refills them from the current time
     * before a dialog opens, so every picker starts at now rather than at the last chosen value.
     */
    private int mYear, mMonth, mDay, mHour, mMinute;
    /**
     * This field and the two below hold the date picked in the first step of the two-step pickers
     * until onTimeSet builds the full text. Both two-step fields share them.
     */
    private int dayOfMonthx;
    private int monthOfYearx;
    private int yearx;

    ArrayAdapter<CharSequence> adapterPaket;
    Spinner sp_Paket;
    String itemPaket;
    /**
     * Filled by the spinner listener and sent unchanged as extras. They stay null until the
     * spinner reports its first selection.
     */
    String kode_paket, nama_paket, annual, deposit, monthly, tagihan_paket, tagihan_nominal;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced before the layout is inflated; the SourceLockedOrientationActivity
        // suppression on this method covers this call.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_daftar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Relies on the toolbar having just been installed as the action bar; without that,
        // getSupportActionBar would return null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only warns the user. The setup below still runs while offline. The non-cancelable
        // dialog's single button finishes this instance and starts the same intent again, which
        // gives a fresh form and a new OTP.
        if (!ConnectivityHelper.isConnectedToNetwork(this)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("ERROR");
            alertDialog.setMessage("Check your internet connection and try again ?");
            alertDialog.setPositiveButton("TRY AGAIN", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    startActivity(getIntent());
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        etReferensi = findViewById(R.id.etReferensi);
        btnVerifikasi = findViewById(R.id.btnVerifikasi);

        // SecureRandom.nextInt(1000000) returns a value from 0 to 999999, and %06d pads it with
        // zeros. For example, 4217 becomes 004217, so the code always has exactly six digits.
        random = new SecureRandom();
        generatedOTP = String.format("%06d", random.nextInt(1000000));

        rg_satu = findViewById(R.id.satu_group);

        rg_dua = findViewById(R.id.dua_group);

        rg_tiga = findViewById(R.id.tiga_group);

        // The three groups behave as one nine-option choice. Picking a button here clears the
        // other two groups. Their listeners then receive -1 from clearCheck, which the test below
        // ignores, and the picked id is stored in mCheckedId.
        rg_satu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i != -1) {
                    if (isChecking) {
                        isChecking = false;
                        rg_dua.clearCheck();
                        rg_tiga.clearCheck();
                        mCheckedId = i;
                    }
                }
                // Reset at the end of every call, including the -1 calls triggered by clearCheck,
                // so the user's next real selection passes the guard.
                isChecking = true;
            }
        });
        // Same pattern as the first group, except that it clears groups three and one.
        rg_dua.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i != -1) {
                    if (isChecking) {
                        isChecking = false;
                        rg_tiga.clearCheck();
                        rg_satu.clearCheck();
                        mCheckedId = i;
                    }
                }
                isChecking = true;
            }
        });
        // Same pattern again, clearing groups one and two.
        rg_tiga.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i != -1) {
                    if (isChecking) {
                        isChecking = false;
                        rg_satu.clearCheck();
                        rg_dua.clearCheck();
                        mCheckedId = i;
                    }
                }
                isChecking = true;
            }
        });

        // tv_hasilgb is only written by showType, and its text is what gets sent as the blood
        // type.
        tv_hasilgb = findViewById(R.id.tvHasilGD);
        et_daftar = findViewById(R.id.etDaftar);
        ii_input_layout_nickname = findViewById(R.id.input_layout_nickname);
        ii_input_layout_name_register = findViewById(R.id.input_layout_name_register);
        ii_input_layout_identity_card = findViewById(R.id.input_layout_identitycard_register);
        ii_input_layout_password = findViewById(R.id.input_layout_password);
        ii_input_layout_password2 = findViewById(R.id.input_layout_password2);
        ii_input_layout_email = findViewById(R.id.input_layout_email);
        ii_input_layout_telephone_number = findViewById(R.id.input_layout_telephone_register);
        et_nickname = findViewById(R.id.etNickName);
        et_name = findViewById(R.id.etNameRegister);
        et_jabatan = findViewById(R.id.etJabatan);
        et_identity_card = findViewById(R.id.etIdentityCardRegister);
        et_address_identity_card = findViewById(R.id.etAddrIdentityCardRegister);
        et_address_now = findViewById(R.id.etAddressNow);
        et_password = findViewById(R.id.etPassword);
        et_password2 = findViewById(R.id.etPassword2);
        et_email = findViewById(R.id.etEmail);
        et_telephone_number = findViewById(R.id.etTelephoneNumberRegister);
        et_InIndonesia = findViewById(R.id.etInIndonesia);

        tvPaketInfo = findViewById(R.id.tvPaketInfo);
        tvTanggal = findViewById(R.id.tvTanggal);
        // Pre-fills the birth date with today's date in yyyy-MM-dd form, using the device's
        // default locale and time zone. This is the value sent if the user never opens the picker.
        SimpleDateFormat mdformat = new SimpleDateFormat("dd");
        String d = mdformat.format(new Date());
        SimpleDateFormat mdformat2 = new SimpleDateFormat("MM");
        String m = mdformat2.format(new Date());
        SimpleDateFormat mdformat3 = new SimpleDateFormat("yyyy");
        String y = mdformat3.format(new Date());
        tvTanggal.setText(y+"-"+m+"-"+d);

        LinearLayout llTanggal = findViewById(R.id.llTanggal);
        // Opens a date picker that starts at today. The picked date replaces the text in the same
        // zero-padded form as the default.
        llTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(DaftarActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                String temp_monthOfYear="";
                                String temp_dayOfMonth="";
                                // DatePicker months are zero-based, so one is added. A
                                // single-digit month or day gets a leading zero, so month index 2
                                // and day 5 become -03-05.
                                int month = monthOfYear+1;
                                temp_monthOfYear = month+"";
                                temp_dayOfMonth = dayOfMonth+"";
                                if(month<10){
                                    temp_monthOfYear="0"+month;
                                }
                                if(dayOfMonth<10){
                                    temp_dayOfMonth="0"+dayOfMonth;
                                }
                                tvTanggal.setText(String.valueOf(year)+"-"+temp_monthOfYear+"-"+temp_dayOfMonth);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // TYPE_NULL stops the keyboard from editing this field, so its value comes only from the
        // pickers opened on click.
        et_InIndonesia.setInputType(InputType.TYPE_NULL);
        // Two-step picker: the chosen date is held in the x fields, then a 24-hour time picker
        // opens and writes the combined date-time text.
        et_InIndonesia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(DaftarActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Stored in fields because the time callback below runs later,
                                // after this date callback has returned.
                                dayOfMonthx=dayOfMonth;
                                monthOfYearx=monthOfYear;
                                yearx=year;
                                final Calendar c = Calendar.getInstance();
                                mHour = c.get(Calendar.HOUR_OF_DAY);
                                mMinute = c.get(Calendar.MINUTE);
                                TimePickerDialog timePickerDialog = new TimePickerDialog(DaftarActivity.this,
                                        android.R.style.Theme_Holo_Light_Dialog,new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        // No zero padding is applied here. With month index 2, day
                                        // 5 and 9:07, the text after the year is -3-5 9:7:00.
                                        et_InIndonesia.setText(yearx + "-" +(monthOfYearx + 1) + "-" + dayOfMonthx +" "+ hourOfDay +":"+ minute +":00");
                                    }
                                }, mHour, mMinute, true);
                                // The time dialog uses the Holo light dialog theme with a
                                // transparent window background.
                                timePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                timePickerDialog.show();
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // Same two-step date-then-time picking as the field above, but it writes into this field.
        // Both fields share the x fields and mHour/mMinute.
        et_IzinTinggal = findViewById(R.id.etIzinTinggal);
        et_IzinTinggal.setInputType(InputType.TYPE_NULL);
        et_IzinTinggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(DaftarActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                dayOfMonthx=dayOfMonth;
                                monthOfYearx=monthOfYear;
                                yearx=year;
                                final Calendar c = Calendar.getInstance();
                                mHour = c.get(Calendar.HOUR_OF_DAY);
                                mMinute = c.get(Calendar.MINUTE);
                                TimePickerDialog timePickerDialog = new TimePickerDialog(DaftarActivity.this,
                                        android.R.style.Theme_Holo_Light_Dialog,new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        // Built the same way as the other date-time field, without
                                        // padding, so the two stamps share one format.
                                        et_IzinTinggal.setText(yearx + "-" +(monthOfYearx + 1) + "-" + dayOfMonthx +" "+ hourOfDay +":"+ minute +":00");
                                    }
                                }, mHour, mMinute, true);
                                timePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                timePickerDialog.show();
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // InputFilter.AllCaps upper-cases typed text for the name and the passport number.
        // setFilters replaces any filters these two fields already had.
        et_name.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        et_identity_card.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // The watcher switches on the view id, so only fields that have a case in afterTextChanged
        // are checked while the user types.
        et_nickname.addTextChangedListener(new MyTextWatcher(et_nickname));
        et_name.addTextChangedListener(new MyTextWatcher(et_name));
        et_identity_card.addTextChangedListener(new MyTextWatcher(et_identity_card));
        et_password.addTextChangedListener(new MyTextWatcher(et_password));
        et_password2.addTextChangedListener(new MyTextWatcher(et_password2));
        et_email.addTextChangedListener(new MyTextWatcher(et_email));
        et_telephone_number.addTextChangedListener(new MyTextWatcher(et_telephone_number));

        sp_Paket = findViewById(R.id.spinnerPaket);
        // Entries come from the paket_gfa array resource. The listener matches them by substring,
        // so each entry must contain one of the six package names to get real values.
        adapterPaket = ArrayAdapter.createFromResource(this, R.array.paket_gfa, R.layout.spinner_item);
        adapterPaket.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_Paket.setAdapter(adapterPaket);
        // The spinner reports its initial selection once the adapter is set, so the package fields
        // normally have values before submit.
        sp_Paket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // In every branch, the total charge tagihan_paket equals annual plus deposit. For
                // Personal Silver, 250,000 + 1,000,000 = 1,250,000, and tagihan_nominal holds the
                // same amount as plain digits.
                itemPaket = parentView.getItemAtPosition(position).toString();
                if (itemPaket.contains("Personal Silver")){
                    kode_paket = "S";
                    nama_paket = "Personal Silver";
                    annual = "Rp. 250,000";
                    deposit = "Rp. 1,000,000";
                    monthly = "Rp. 10,000";
                    tagihan_paket = "Rp. 1,250,000";
                    tagihan_nominal = "1250000";
                    tvPaketInfo.setText("Membership "+nama_paket+" : \n"+
                            "a. Annual "+annual+"\n"+
                            "b. Deposit "+deposit+"\n"+
                            "c. Types Personal\n"+
                            "d. Card monthly "+monthly+"\n"+
                            "e. Internal SIM (Yes)\n"+
                            "f. Insurance option (Yes)\n"+
                            "g. Internal Events 10%\n"+
                            "h. Exec. Events (Invited)\n"+
                            "i. Transfer GFA*) Rp. 25,000,000\n"+
                            "j. To Banks *) Rp. 10,000,000\n"+
                            "k. Withdrawal*) Rp. 10,000,000\n\n"+
                            "*) real-time regulated by Bank of Indonesia");
                }else if (itemPaket.contains("Personal Gold")){
                    // Personal Gold: 500,000 + 2,000,000 = 2,500,000.
                    kode_paket = "G";
                    nama_paket = "Personal Gold";
                    annual = "Rp. 500,000";
                    deposit = "Rp. 2,000,000";
                    monthly = "Rp. 20,000";
                    tagihan_paket = "Rp. 2,500,000";
                    tagihan_nominal = "2500000";
                    tvPaketInfo.setText("Membership "+nama_paket+" : \n"+
                            "a. Annual "+annual+"\n"+
                            "b. Deposit "+deposit+"\n"+
                            "c. Types Personal\n"+
                            "d. Card monthly "+monthly+"\n"+
                            "e. Internal SIM (Yes)\n"+
                            "f. Insurance option (Yes)\n"+
                            "g. Internal Events 20%\n"+
                            "h. Exec. Events (Invited)\n"+
                            "i. Transfer GFA*) Rp. 50,000,000\n"+
                            "j. To Banks *) Rp. 15,000,000\n"+
                            "k. Withdrawal*) Rp. 10,000,000\n\n"+
                            "*) real-time regulated by Bank of Indonesia");
                }else if (itemPaket.contains("Personal Platinum")){
                    // Personal Platinum: 1,000,000 + 3,000,000 = 4,000,000.
                    kode_paket = "P";
                    nama_paket = "Personal Platinum";
                    annual = "Rp. 1,000,000";
                    deposit = "Rp. 3,000,000";
                    monthly = "Rp. 30,000";
                    tagihan_paket = "Rp. 4,000,000";
                    tagihan_nominal = "4000000";
                    tvPaketInfo.setText("Membership "+nama_paket+" : \n"+
                            "a. Annual "+annual+"\n"+
                            "b. Deposit "+deposit+"\n"+
                            "c. Types Personal\n"+
                            "d. Card monthly "+monthly+"\n"+
                            "e. Internal SIM (Yes)\n"+
                            "f. Insurance option (Yes)\n"+
                            "g. Internal Events 25%\n"+
                            "h. Exec. Events (Invited)\n"+
                            "i. Transfer GFA*) Rp. 100,000,000\n"+
                            "j. To Banks *) Rp. 25,000,000\n"+
                            "k. Withdrawal*) Rp. 10,000,000\n\n"+
                            "*) real-time regulated by Bank of Indonesia");
                }else if (itemPaket.contains("Business Silver")){
                    // Business Silver has the same amounts as Personal Platinum, 1,000,000 +
                    // 3,000,000 = 4,000,000, but a different code and a different benefit text.
                    kode_paket = "ES";
                    nama_paket = "Business Silver";
                    annual = "Rp. 1,000,000";
                    deposit = "Rp. 3,000,000";
                    monthly = "Rp. 30,000";
                    tagihan_paket = "Rp. 4,000,000";
                    tagihan_nominal = "4000000";
                    tvPaketInfo.setText("Membership "+nama_paket+" : \n"+
                            "a. Annual "+annual+"\n"+
                            "b. Deposit "+deposit+"\n"+
                            "c. Types 3 Auth\n"+
                            "d. Card monthly "+monthly+"\n"+
                            "e. Internal SIM (3)\n"+
                            "f. Insurance option (Yes)\n"+
                            "g. Internal Events 3/25%\n"+
                            "h. Exec. Events 3/25%\n"+
                            "i. Transfer GFA*) Rp. 500,000,000\n"+
                            "j. To Banks *) Rp. 50,000,000\n"+
                            "k. Withdrawal*) Rp. 10,000,000\n\n"+
                            "*) real-time regulated by Bank of Indonesia");
                }else if (itemPaket.contains("Business Gold")){
                    // Business Gold: 2,000,000 + 5,000,000 = 7,000,000.
                    kode_paket = "EG";
                    nama_paket = "Business Gold";
                    annual = "Rp. 2,000,000";
                    deposit = "Rp. 5,000,000";
                    monthly = "Rp. 50,000";
                    tagihan_paket = "Rp. 7,000,000";
                    tagihan_nominal = "7000000";
                    tvPaketInfo.setText("Membership "+nama_paket+" : \n"+
                            "a. Annual "+annual+"\n"+
                            "b. Deposit "+deposit+"\n"+
                            "c. Types 3 Auth\n"+
                            "d. Card monthly "+monthly+"\n"+
                            "e. Internal SIM (3)\n"+
                            "f. Insurance option (Yes)\n"+
                            "g. Internal Events 3/50%\n"+
                            "h. Exec. Events 3/50%\n"+
                            "i. Transfer GFA*) Rp. 1,000,000,000\n"+
                            "j. To Banks *) Rp. 100,000,000\n"+
                            "k. Withdrawal*) Rp. 10,000,000\n\n"+
                            "*) real-time regulated by Bank of Indonesia");
                }else if (itemPaket.contains("Business Platinum")){
                    // Business Platinum: 3,000,000 + 10,000,000 = 13,000,000.
                    kode_paket = "EP";
                    nama_paket = "Business Platinum";
                    annual = "Rp. 3,000,000";
                    deposit = "Rp. 10,000,000";
                    monthly = "Rp. 100,000";
                    tagihan_paket = "Rp. 13,000,000";
                    tagihan_nominal = "13000000";
                    tvPaketInfo.setText("Membership "+nama_paket+" : \n"+
                            "a. Annual "+annual+"\n"+
                            "b. Deposit "+deposit+"\n"+
                            "c. Types 3 Auth\n"+
                            "d. Card monthly "+monthly+"\n"+
                            "e. Internal SIM (3)\n"+
                            "f. Insurance option (Yes)\n"+
                            "g. Internal Events 3/free\n"+
                            "h. Exec. Events 3/tba\n"+
                            "i. Transfer GFA*) Rp. 5,000,000,000\n"+
                            "j. To Banks *) Rp. 250,000,000\n"+
                            "k. Withdrawal*) Rp. 10,000,000\n\n"+
                            "*) real-time regulated by Bank of Indonesia");
                }else {
                    // An entry without a known package name gets dash codes and zero amounts.
                    // tvPaketInfo keeps whatever text it already had.
                    kode_paket = "-";
                    nama_paket = "-";
                    annual = "Rp. 0";
                    deposit = "Rp. 0";
                    monthly = "Rp. 0";
                    tagihan_paket = "Rp. 0";
                    tagihan_nominal = "0";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Verifying needs a non-empty reference that differs from the user's own nickname. The
        // button text doubles as state: Verify means not yet accepted, and showJSON switches it to
        // Verify with a check mark once the user accepts.
        btnVerifikasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(etReferensi.getText().toString().isEmpty()){
                    Toast.makeText(DaftarActivity.this, "To click Verify, you must fill in the your reference first (Nickname)", Toast.LENGTH_LONG).show();
                    return;
                }else if(etReferensi.getText().toString().equals(et_nickname.getText().toString()))
                {
                    Toast.makeText(DaftarActivity.this,"References cannot be the same as the your nickname currently registered", Toast.LENGTH_LONG).show();
                    return;
                }
                // Reset to the unverified label before the lookup, so a lookup that fails or is
                // cancelled keeps submit blocked while a reference is still typed.
                btnVerifikasi.setText("Verify");
                getDataReferensi();
            }
        });

        // Submit runs the validators in a fixed order and stops at the first failure. That
        // validator has already shown its error and moved focus to the field.
        et_daftar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!validateNickName()) {
                    return;
                }

                if (!validateName()) {
                    return;
                }

                if (!validateNik()) {
                    return;
                }

                if (!validateEmail()) {
                    return;
                }

                if (!validatePassword()) {
                    return;
                }

                if (!validatePassword2()) {
                    return;
                }

                if (!validateTelephoneNumber()) {
                    return;
                }

                // Copies the blood-type choice into tv_hasilgb right before its text is read for
                // the extras.
                showType();

                // A filled-in reference must be verified before registering
                if (!etReferensi.getText().toString().isEmpty() && btnVerifikasi.getText().toString().equals("Verify")) {
                    Toast.makeText(DaftarActivity.this, "Please click verify first or the reference is left blank", Toast.LENGTH_LONG).show();
                } else {
                    // validateTelephoneNumber has already passed, so the text has at least ten
                    // characters and taking the first two is in range. A leading 62 is swapped for
                    // 0 through replaceFirst, whose first match is at the start here: 621234567890
                    // becomes 01234567890.
                    String substr = et_telephone_number.getText().toString().substring(0, 2);
                    Log.d(LOG, "substr: " + substr);
                    if (substr.equals("62")) {
                        hp0 = et_telephone_number.getText().toString().replaceFirst("62", "0");
                    } else {
                        hp0 = et_telephone_number.getText().toString();
                    }
                    // The availability checks run as nested callbacks, so each request starts only
                    // after the previous one has answered. A reply containing success means the
                    // value is already taken, and that ends the chain with a toast.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("txtNickName", et_nickname.getText().toString());
                    PostResponseAsyncTask taskceknickname = new PostResponseAsyncTask(DaftarActivity.this, params, new AsyncResponse() {
                        @Override
                        public void processFinish(String output) {
                            Log.d(LOG, output);
                            if (output.contains("success")) {
                                Toast.makeText(DaftarActivity.this, "Nickname already used\nPlease change the others", Toast.LENGTH_SHORT).show();
                            } else {
                                // Reached only when the nickname is free. hp0, fixed at the submit
                                // click, is what gets checked and later sent.
                                HashMap<String, String> params = new HashMap<>();
                                params.put("txtTelepon", hp0);
                                PostResponseAsyncTask taskceknotlp = new PostResponseAsyncTask(DaftarActivity.this, params, new AsyncResponse() {
                                    @Override
                                    public void processFinish(String output) {
                                        Log.d(LOG, output);
                                        if (output.contains("success")) {
                                            Toast.makeText(DaftarActivity.this, "Phone number already used \nPlease change the others", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Reached only when both the nickname and the phone
                                            // number are free.
                                            HashMap<String, String> params = new HashMap<>();
                                            params.put("txtEmail", et_email.getText().toString());
                                            PostResponseAsyncTask taskcekemail = new PostResponseAsyncTask(DaftarActivity.this, params, new AsyncResponse() {
                                                @Override
                                                public void processFinish(String output) {
                                                    Log.d(LOG, output);
                                                    if (output.contains("success")) {
                                                        Toast.makeText(DaftarActivity.this, "Your email has already been used \nPlease change the others", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        // All three values are free, so the locally
                                                        // generated OTP is posted together with the email.
                                                        // Only a reply containing success opens the delivery
                                                        // dialog.
                                                        HashMap<String, String> params = new HashMap<>();
                                                        params.put("txtEmail", et_email.getText().toString());
                                                        params.put("txtOTP", generatedOTP);
                                                        params.put("mobile", "android");
                                                        PostResponseAsyncTask taskinsertotp = new PostResponseAsyncTask(DaftarActivity.this, params, new AsyncResponse() {
                                                            @Override
                                                            public void processFinish(String output) {
                                                                Log.d(LOG, output);
                                                                if (output.contains("success")) {
                                                                    // The dialog is shown before its views are looked
                                                                    // up, because an AlertDialog built with setView only
                                                                    // creates its content views when it is shown.
                                                                    final AlertDialog dialogOTP = new AlertDialog.Builder(DaftarActivity.this).setView(R.layout.dialog_otp).create();
                                                                    dialogOTP.show();

                                                                    // The close button just dismisses the dialog, and no
                                                                    // code is sent. Submitting again reruns the checks
                                                                    // and posts the same OTP.
                                                                    final ImageButton menuclose = dialogOTP.findViewById(R.id.bt_close);
                                                                    menuclose.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            dialogOTP.dismiss();
                                                                        }
                                                                    });
                                                                    TextView tvPesanDialog = dialogOTP.findViewById(R.id.tvPesanDialog);
                                                                    tvPesanDialog.setText("We will send the OTP code to " + hp0 + ".Use the code for verification");
                                                                    final Button btnWhatsapp = dialogOTP.findViewById(R.id.btnWhatsapp);
                                                                    final Button btnSms = dialogOTP.findViewById(R.id.btnSMS);

                                                                    // WhatsApp delivery posts the normalized number, the
                                                                    // typed name and the channel. The JSON reply's
                                                                    // status must contain true before the flow moves on.
                                                                    btnWhatsapp.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            HashMap<String, String> params = new HashMap<>();
                                                                            params.put("nohp", ""+hp0);
                                                                            params.put("app", "GFA");
                                                                            params.put("jenis", "OTP");
                                                                            params.put("isi", "");
                                                                            params.put("user", ""+et_name.getText().toString());
                                                                            params.put("via", "wa");
                                                                            PostResponseAsyncTask  task = new PostResponseAsyncTask(DaftarActivity.this, params, new AsyncResponse() {
                                                                                @Override
                                                                                public void processFinish(String responsenomorhp) {
                                                                                    Log.d(LOG, responsenomorhp);
                                                                                    try {
                                                                                        // A reply that is not JSON, or that lacks a status
                                                                                        // or message key, throws and is handled in the catch
                                                                                        // block below.
                                                                                        JSONObject jsonObject = new JSONObject(responsenomorhp.toString());
                                                                                        String kondisi = jsonObject.getString("status");
                                                                                        String pesan = jsonObject.getString("message");
                                                                                        // On success, every field, the package values and
                                                                                        // the current agents and referrer are handed over as
                                                                                        // extras. KirimStatusIdentityCard always starts as
                                                                                        // tidak_terverifikasi.
                                                                                        if(kondisi.contains("true")){
                                                                                            Intent i = new Intent(DaftarActivity.this, DaftarOTPActivity.class);
                                                                                            i.putExtra("KirimNickName", et_nickname.getText().toString());
                                                                                            i.putExtra("KirimName", et_name.getText().toString());
                                                                                            i.putExtra("KirimJabatan", et_jabatan.getText().toString());
                                                                                            i.putExtra("KirimIdentityCard", et_identity_card.getText().toString());
                                                                                            i.putExtra("KirimStatusIdentityCard", "tidak_terverifikasi");
                                                                                            i.putExtra("KirimAddressIdentityCard", et_address_identity_card.getText().toString());
                                                                                            i.putExtra("KirimAddressNow", et_address_now.getText().toString());
                                                                                            i.putExtra("KirimGolonganDarah", tv_hasilgb.getText().toString());
                                                                                            i.putExtra("KirimPassword", et_password.getText().toString());
                                                                                            i.putExtra("KirimEmailDaftar", et_email.getText().toString());
                                                                                            i.putExtra("KirimTelephoneNumber", hp0);
                                                                                            i.putExtra("KirimTglLahir", tvTanggal.getText().toString());
                                                                                            i.putExtra("KirimInIndonesia", et_InIndonesia.getText().toString());
                                                                                            i.putExtra("KirimIzinTinggal", et_IzinTinggal.getText().toString());
                                                                                            i.putExtra("KirimPaket", kode_paket+"");
                                                                                            i.putExtra("KirimNamaPaket", nama_paket+"");
                                                                                            i.putExtra("KirimAnnual", annual+"");
                                                                                            i.putExtra("KirimDeposit", deposit+"");
                                                                                            i.putExtra("KirimMonthly", monthly+"");
                                                                                            i.putExtra("KirimTagihanPaket", tagihan_paket+"");
                                                                                            i.putExtra("KirimTagihanNominal", tagihan_nominal+"");
                                                                                            i.putExtra("KirimAgen1", h_agen1+"");
                                                                                            i.putExtra("KirimAgen2", h_agen2+"");
                                                                                            i.putExtra("KirimReferensi", h_nickname+"");
                                                                                            startActivity(i);
                                                                                        } else {
                                                                                            // The server's own message is shown when the status
                                                                                            // is not true, and the user stays on this form.
                                                                                            Toast.makeText(DaftarActivity.this,""+pesan, Toast.LENGTH_LONG).show();
                                                                                        }
                                                                                    } catch (JSONException e) {
                                                                                        e.printStackTrace();
                                                                                        Toast.makeText(DaftarActivity.this, "Failed, there was a problem with the server !", Toast.LENGTH_LONG).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                            task.execute("https://otp.example/otp/api/regis");
                                                                            // The dialog closes as soon as the request is
                                                                            // started, not when it answers, so a failed reply
                                                                            // leaves the user on the form to submit again.
                                                                            dialogOTP.dismiss();
                                                                        }
                                                                    });
                                                                    // Same request and same reply handling as the
                                                                    // WhatsApp button, with via set to sms.
                                                                    btnSms.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            HashMap<String, String> params = new HashMap<>();
                                                                            params.put("nohp", ""+hp0);
                                                                            params.put("app", "GFA");
                                                                            params.put("jenis", "OTP");
                                                                            params.put("isi", "");
                                                                            params.put("user", ""+et_name.getText().toString());
                                                                            params.put("via", "sms");
                                                                            PostResponseAsyncTask  task = new PostResponseAsyncTask(DaftarActivity.this, params, new AsyncResponse() {
                                                                                @Override
                                                                                public void processFinish(String responsenomorhp) {
                                                                                    Log.d(LOG, responsenomorhp);
                                                                                    try {
                                                                                        JSONObject jsonObject = new JSONObject(responsenomorhp.toString());
                                                                                        String kondisi = jsonObject.getString("status");
                                                                                        String pesan = jsonObject.getString("message");
                                                                                        // Same hand-off as in the WhatsApp branch, with an
                                                                                        // identical set of extras.
                                                                                        if(kondisi.contains("true")){
                                                                                            Intent i = new Intent(DaftarActivity.this, DaftarOTPActivity.class);
                                                                                            i.putExtra("KirimNickName", et_nickname.getText().toString());
                                                                                            i.putExtra("KirimName", et_name.getText().toString());
                                                                                            i.putExtra("KirimJabatan", et_jabatan.getText().toString());
                                                                                            i.putExtra("KirimIdentityCard", et_identity_card.getText().toString());
                                                                                            i.putExtra("KirimStatusIdentityCard", "tidak_terverifikasi");
                                                                                            i.putExtra("KirimAddressIdentityCard", et_address_identity_card.getText().toString());
                                                                                            i.putExtra("KirimAddressNow", et_address_now.getText().toString());
                                                                                            i.putExtra("KirimGolonganDarah", tv_hasilgb.getText().toString());
                                                                                            i.putExtra("KirimPassword", et_password.getText().toString());
                                                                                            i.putExtra("KirimEmailDaftar", et_email.getText().toString());
                                                                                            i.putExtra("KirimTelephoneNumber", hp0);
                                                                                            i.putExtra("KirimTglLahir", tvTanggal.getText().toString());
                                                                                            i.putExtra("KirimInIndonesia", et_InIndonesia.getText().toString());
                                                                                            i.putExtra("KirimIzinTinggal", et_IzinTinggal.getText().toString());
                                                                                            i.putExtra("KirimPaket", kode_paket+"");
                                                                                            i.putExtra("KirimNamaPaket", nama_paket+"");
                                                                                            i.putExtra("KirimAnnual", annual+"");
                                                                                            i.putExtra("KirimDeposit", deposit+"");
                                                                                            i.putExtra("KirimMonthly", monthly+"");
                                                                                            i.putExtra("KirimTagihanPaket", tagihan_paket+"");
                                                                                            i.putExtra("KirimTagihanNominal", tagihan_nominal+"");
                                                                                            i.putExtra("KirimAgen1", h_agen1+"");
                                                                                            i.putExtra("KirimAgen2", h_agen2+"");
                                                                                            i.putExtra("KirimReferensi", h_nickname+"");
                                                                                            startActivity(i);
                                                                                        } else {
                                                                                            Toast.makeText(DaftarActivity.this,""+pesan, Toast.LENGTH_LONG).show();
                                                                                        }
                                                                                    } catch (JSONException e) {
                                                                                        e.printStackTrace();
                                                                                        Toast.makeText(DaftarActivity.this, "Failed, there was a problem with the server !", Toast.LENGTH_LONG).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                            task.execute("https://otp.example/otp/api/regis");

                                                                            dialogOTP.dismiss();
                                                                        }
                                                                    });

                                                                } else {
                                                                    // If the OTP could not be stored, the user is sent
                                                                    // to LoginActivity. This activity is not finished
                                                                    // here.
                                                                    Toast.makeText(DaftarActivity.this, "Failed, there was a problem with the server !", Toast.LENGTH_LONG).show();
                                                                    Intent i = new Intent(DaftarActivity.this, LoginActivity.class);
                                                                    startActivity(i);
                                                                }
                                                            }
                                                        });
                                                        taskinsertotp.execute("https://api.example/ic/gfa-android/v10/insert_user_otp_tahap_1_email_gfa.php");
                                                    }
                                                }
                                            });
                                            taskcekemail.execute("https://api.example/ic/gfa-android/v10/cekemail.php");
                                        }
                                    }
                                });
                                taskceknotlp.execute("https://api.example/ic/gfa-android/v10/cektelepon.php");
                            }
                        }
                    });
                    // Starts the chain. Everything above runs later from these callbacks and reads
                    // the form fields as they are at that moment, while hp0 keeps the value
                    // computed at this click.
                    taskceknickname.execute("https://api.example/ic/gfa-android/v10/ceknickname.php");
                }
            }
        });
    }

    /**
     * Posts the typed reference with Volley and shows a non-cancelable progress dialog until one
     * of the two listeners dismisses it. A successful body goes to showJSON; an error only logs
     * and shows a toast.
     */
    private void getDataReferensi() {
        loadingReferensi = ProgressDialog.show(DaftarActivity.this, "Mohon tunggu", "......", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/ic/gfa-android/v10/cekreferensi.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingReferensi.dismiss();
                        showJSON(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingReferensi.dismiss();
                        Log.e(LOG, "Login Error: " + error.getMessage());
                        Toast.makeText(DaftarActivity.this, "Failed, there was a problem with the server !", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // Read when Volley builds the request body, so it uses the text as it is at send
                // time.
                map.put("txtReferensi", "" + etReferensi.getText().toString());
                return map;
            }
        };
        // Added to the shared queue from AppSingleton, tagged with LOG.
        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, LOG);
    }

    /**
     * Expects an object whose result array has a first element holding nama, agen1 and agen2. Any
     * JSONException, such as bad JSON, a missing key or an empty array, sets namacek to the text
     * null, which is handled the same way as a not-found reply.
     */
    private void showJSON(String response) {
        // Cleared first so that values from an earlier lookup never carry into a new one.
        namacek = "";
        agen1 = "";
        agen2 = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject collegeData = result.getJSONObject(0);
            namacek = collegeData.getString("nama");
            agen1 = collegeData.getString("agen1");
            agen2 = collegeData.getString("agen2");
        } catch (JSONException e) {
            e.printStackTrace();
            // Set after the catch so that a nama parsed before a later key failed is also
            // discarded.
            namacek = "null";
        }
        Log.d(LOG, "showJSON: "+namacek);
        // As with the OTP dialog, it is shown first so that findViewById can reach its views.
        final AlertDialog dialog = new AlertDialog.Builder(DaftarActivity.this).setView(R.layout.dialog_verifikasi).create();
        dialog.show();

        TextView tvNama = dialog.findViewById(R.id.tvNama);
        // Not found restores the default agents and empties the reference box. Once the box is
        // empty, submit no longer requires verification.
        if(namacek.equals("null")){
            tvNama.setText("Not found");
            h_agen1 = "081200000001";
            h_agen2 = "081200000002";
             etReferensi.setText("");
        } else {
            tvNama.setText("" + namacek);
            // A found referrer supplies the two agent values that are sent with the registration.
            h_agen1 = agen1;
            h_agen2 = agen2;
        }

        Button btnSetuju = dialog.findViewById(R.id.btnSetuju);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        // Cancel sets h_nickname back to member0 and leaves the button at Verify, so while a
        // reference is still typed, submit stays blocked.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                h_nickname = "member0";
                Toast.makeText(DaftarActivity.this, "Not verified successfully", Toast.LENGTH_LONG).show();
                dialog.dismiss();
                btnVerifikasi.setText("Verify");
            }
        });

        // Accepting records the reference as h_nickname, locks the field and the button, and sets
        // the check-marked label that lets submit proceed. After a not-found result the box has
        // already been emptied, so h_nickname becomes empty text.
        btnSetuju.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                h_nickname = ""+etReferensi.getText().toString();
                etReferensi.setFocusable(false);
                btnVerifikasi.setEnabled(false);
                Toast.makeText(DaftarActivity.this, "Successfully verified!", Toast.LENGTH_LONG).show();
                btnVerifikasi.setText("Verify\u2713");
            }
        });
    }

    /**
     * Maps mCheckedId to its blood-type label. An id that matches none of the nine buttons leaves
     * the previous text unchanged.
     */
    public void showType() {
        if (mCheckedId == R.id.typeOplus) {
            tv_hasilgb.setText("O+");
        } else if (mCheckedId == R.id.typeOMin) {
            tv_hasilgb.setText("O-");
        } else if (mCheckedId == R.id.typeAplus) {
            tv_hasilgb.setText("A+");
        } else if (mCheckedId == R.id.typeAMin) {
            tv_hasilgb.setText("A-");
        } else if (mCheckedId == R.id.typeBplus) {
            tv_hasilgb.setText("B+");
        } else if (mCheckedId == R.id.typeBMin) {
            tv_hasilgb.setText("B-");
        } else if (mCheckedId == R.id.typeABplus) {
            tv_hasilgb.setText("AB+");
        } else if (mCheckedId == R.id.typeABMin) {
            tv_hasilgb.setText("AB-");
        } else if (mCheckedId == R.id.typeTidakTahu) {
            tv_hasilgb.setText("Tidak Tahu");
        }
    }

    /**
     * Checks run in order, and the first failure sets the layout's error, focuses the field and
     * returns false. The value is trimmed first, so only inner spaces reach the first check: ab cd
     * fails, while a value with only surrounding spaces is judged without them. More than 20
     * characters, or any character that is not an ASCII letter or digit, also fails.
     */
    private boolean validateNickName() {
        String getNickname = et_nickname.getText().toString().trim();
        if (getNickname.contains(" ")) {
            ii_input_layout_nickname.setError("No spaces allowed");
            requestFocus(et_nickname);
            return false;
        } else if (getNickname.isEmpty()) {
            ii_input_layout_nickname.setError("Blank nickname");
            requestFocus(et_nickname);
            return false;
        } else if (getNickname.length() > 20) {
            ii_input_layout_nickname.setError("May not exceed 20 digits");
            requestFocus(et_nickname);
            return false;
        } else if (isValidNickname(getNickname) == false) {
            ii_input_layout_nickname.setError("Only letters / numbers");
            requestFocus(et_nickname);
            return false;
        } else {
            // setErrorEnabled(false) removes the error message once the value passes.
            ii_input_layout_nickname.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Rejects only empty or whitespace-only input.
     */
    private boolean validateName() {
        if (et_name.getText().toString().trim().isEmpty()) {
            ii_input_layout_name_register.setError("Blank Name");
            requestFocus(et_name);
            return false;
        } else {
            ii_input_layout_name_register.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Same rule as validateName, applied to the passport number field.
     */
    private boolean validateNik() {
        if (et_identity_card.getText().toString().trim().isEmpty()) {
            ii_input_layout_identity_card.setError("Blank Passport Number");
            requestFocus(et_identity_card);
            return false;
        } else {
            ii_input_layout_identity_card.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Stores the trimmed value in password for validatePassword2 to compare against. In order, it
     * fails an empty value, a value under eight characters, and a value missing a digit or an
     * uppercase letter.
     */
    private boolean validatePassword() {
        password = et_password.getText().toString().trim();
        if (password.isEmpty()) {
            ii_input_layout_password.setError("Blank Password");
            requestFocus(et_password);
            return false;
        } else if (password.length() < 8) {
            ii_input_layout_password.setError("Password is at least 8 characters");
            requestFocus(et_password);
            return false;
        } else if (isValidPassword(password) == false) {
            ii_input_layout_password.setError("The password must have 1 number, 1 uppercase letter");
            requestFocus(et_password);
            return false;
        } else {
            ii_input_layout_password.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The mismatch test runs first, so an empty confirmation against a non-empty password reports
     * not the same. While password is still null, equals returns false and every input fails here.
     */
    private boolean validatePassword2() {
        String getPassword2 = et_password2.getText().toString().trim();
        if (!getPassword2.equals(password)) {
            ii_input_layout_password2.setError("Password is not the same");
            requestFocus(et_password2);
            return false;
        }
        // Reached only when both values are equal, so these checks repeat validatePassword's rules
        // on the same text.
        if (getPassword2.isEmpty()) {
            ii_input_layout_password2.setError("Blank Password");
            requestFocus(et_password2);
            return false;
        } else if (getPassword2.length() < 8) {
            ii_input_layout_password2.setError("Password is at least 8 characters");
            requestFocus(et_password2);
            return false;
        } else if (isValidPassword(getPassword2) == false) {
            ii_input_layout_password2.setError("The password must have 1 number, 1 uppercase letter");
            requestFocus(et_password2);
            return false;
        } else {
            ii_input_layout_password2.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The trimmed text must be non-empty and must match Android's EMAIL_ADDRESS pattern.
     */
    private boolean validateEmail() {
        String getemail = et_email.getText().toString().trim();
        if (getemail.isEmpty()) {
            ii_input_layout_email.setError("Blank Email");
            requestFocus(et_email);
            return false;
        } else if (isValidEmail(getemail) == false) {
            ii_input_layout_email.setError("Email is invalid");
            requestFocus(et_email);
            return false;
        } else {
            ii_input_layout_email.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Only the trimmed length is checked, and it must be from 10 to 13 characters inclusive: 9
     * fails and 13 passes.
     */
    private boolean validateTelephoneNumber() {
        String getTelephoneNumber = et_telephone_number.getText().toString().trim();
        if (getTelephoneNumber.isEmpty()) {
            ii_input_layout_telephone_number.setError("Blank Phone Number");
            requestFocus(et_telephone_number);
            return false;
        } else if (getTelephoneNumber.length() < 10 || getTelephoneNumber.length() > 13) {
            ii_input_layout_telephone_number.setError("10 minimum digits and 13 maximum digits");
            requestFocus(et_telephone_number);
            return false;
        } else {
            ii_input_layout_telephone_number.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * TextUtils.isEmpty also treats null as empty, so the matcher never receives null.
     */
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The lookaheads require at least one digit and one ASCII uppercase letter anywhere, and .{8,}
     * requires at least eight characters with no line breaks. Abcdefg1 passes and abcdefg1 fails.
     * The pattern is compiled again on every call.
     */
    public static boolean isValidPassword(final String password) {
        Pattern pattern;
        Matcher matcher;
        String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[A-Z]).{8,}$";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);
        return matcher.matches();
    }

    /**
     * The * lets an empty string match, so callers reject empty input before calling this. Only
     * ASCII letters and digits are accepted, so accented letters or underscores fail.
     */
    public static boolean isValidNickname(final String nickname) {
        Pattern pattern;
        Matcher matcher;
        String NICKNAME_PATTERN = "[a-zA-Z0-9]*";
        pattern = Pattern.compile(NICKNAME_PATTERN);
        matcher = pattern.matcher(nickname);
        return matcher.matches();
    }

    /**
     * Makes the keyboard stay visible, but only when focus actually moved to the field.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * One watcher is created per field and remembers its view, so afterTextChanged can choose the
     * validator by view id.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        /**
         * Runs after every edit. Fields without a case here are checked only on submit.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.etNickName:
                    validateNickName();
                    break;
                // Editing the password updates the stored password, but the confirmation field is
                // not rechecked until it changes or the form is submitted.
                case R.id.etPassword:
                    validatePassword();
                    break;
                case R.id.etPassword2:
                    validatePassword2();
                    break;
                case R.id.etEmail:
                    validateEmail();
                    break;
                case R.id.etTelephoneNumberRegister:
                    validateTelephoneNumber();
                    break;
            }
        }
    }
}
