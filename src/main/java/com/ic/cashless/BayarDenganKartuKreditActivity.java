/*
 * Collects an invoice number and an amount for a credit-card payment, checks them, and runs a
 * two-step request chain. Customer details are read once from the session preferences in onCreate.
 * Pressing Send posts them with the amount to the payment endpoint, and that reply's noinv and url
 * feed a second post that records the payment on the backend. When the second reply contains
 * "success", the url is saved under url_cc and BayarDenganKartuKreditWebActivity is opened, which
 * reads it back from the same preferences. Validation runs both on Send and after every edit
 * through MyTextWatcher.
 */
package com.ic.cashless;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.ic.ConnectivityHelper;
import com.ic.genasync12.AsyncResponse;
import com.ic.genasync12.PostResponseAsyncTask;
import com.ic.gfa.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class BayarDenganKartuKreditActivity extends AppCompatActivity {
    final String LOG = BayarDenganKartuKreditActivity.class.getSimpleName();
    SharedPreferences pref;
    /**
     * Kept from onCreate so the nested reply callback can store url_cc without opening a new
     * editor.
     */
    SharedPreferences.Editor editor;
    /**
     * Session values are copied once in onCreate, each falling back to "" when its key is absent,
     * and are sent with both requests.
     */
    String userid, email, name, vabni, telepon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayar_dengan_kartu_kredit);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // cek connectivity
        if (!ConnectivityHelper.isConnectedToNetwork(BayarDenganKartuKreditActivity.this)) {
            // onCreate carries on past this point, so the rest of the screen is built behind the
            // dialog; because it is not cancelable, the user can leave it only through the retry
            // button.
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("Informasi");
            dlg.setMessage("Cek koneksi internet Anda dan Silahkan Coba Kembali !");
            dlg.setPositiveButton("Coba Kembali",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry closes this instance and starts a fresh one with the same
                            // intent, so onCreate runs the connectivity check again.
                            BayarDenganKartuKreditActivity.this.finish();
                            startActivity(getIntent());
                        }
                    });
            dlg.setCancelable(false);
            dlg.show();
        }

        // The file name comes from a string resource; the list and web screens open the same name,
        // which is how url_cc and vabni are shared between them.
        pref = getSharedPreferences(getString(R.string.session), Context.MODE_PRIVATE);
        editor = pref.edit();
        Log.d(LOG, pref.getString("email", ""));

        userid = pref.getString("userid", "");
        email = pref.getString("email", "");
        name = pref.getString("name", "");
        telepon = pref.getString("telepon", "");
        vabni = pref.getString("vabni", "");

        // textinput layout
        input_layout_noinv = findViewById(R.id.input_layout_noinv);
        input_layout_jumlah = findViewById(R.id.input_layout_jumlah);

        // edit text
        etJumlah = findViewById(R.id.etJumlah);
        etNoinv = findViewById(R.id.etNoinv);
        // Each field gets its own watcher holding that field, so afterTextChanged knows which
        // validator to run.
        etNoinv.addTextChangedListener(new MyTextWatcher(etNoinv));
        etJumlah.addTextChangedListener(new MyTextWatcher(etJumlah));

        Button btnKirim = findViewById(R.id.btnKirim);
        btnKirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The invoice is checked first, and when it fails the amount is not checked on
                // this press, so focus lands on the invoice field.
                if (!validateNomorInv()) {
                    return;
                }
                if (!validateJumlah()) {
                    return;
                }

                // These are captured as final so both nested callbacks can use them, and they are
                // read once per press.
                final String noInv = etNoinv.getText().toString(), jumlah = etJumlah.getText().toString();
                HashMap<String, String> postData = new HashMap<String, String>();
                // This is the body for the payment endpoint: the session's customer details plus
                // the entered amount, with payment_channel fixed to CC. The typed invoice number
                // is not part of it and is sent only in the second request.
                postData.put("idcust", "" + userid);
                postData.put("viva", "" + vabni);
                postData.put("custname", "" + name);
                postData.put("nohp", "" + telepon);
                postData.put("amount", "" + jumlah);
                postData.put("email", "" + email);
                postData.put("payment_channel", "CC");
                postData.put("callback", "https://backend.example/ic/smartvillage-android/smartdesa/callback_cc.php");
                postData.put("app", "YOUR_APP_ID");

                // The second request is started only from inside this callback, so for one press
                // the two posts never overlap.
                PostResponseAsyncTask task = new PostResponseAsyncTask(BayarDenganKartuKreditActivity.this, postData,
                        new AsyncResponse() {
                            @Override
                            public void processFinish(String s) {
                                Log.d(LOG, s);
                                try {
                                    // A reply that is not JSON, or that lacks status, token, noinv
                                    // or url, throws JSONException: "Gagal" is shown, and the second
                                    // request is never sent.
                                    JSONObject jsonObject = new JSONObject(s.toString());
                                    String status = jsonObject.getString("status");
                                    String token_web = jsonObject.getString("token");
                                    String idupload_web = jsonObject.getString("noinv");
                                    final String urlx = jsonObject.getString("url");
                                    Log.d("TAG", "urlx: "+urlx);
                                    HashMap<String, String> postData = new HashMap<String, String>();
                                    // The invoice number and amount are the ones read when Send was
                                    // pressed, so edits made while the first request was pending
                                    // are not recorded.
                                    postData.put("txtNo_Inv", "" + noInv);
                                    // idupload_web comes from the payment reply's noinv field, so
                                    // the backend record carries the invoice the payment endpoint
                                    // returned alongside the one the user typed.
                                    postData.put("txtIdUpload", "" + idupload_web);
                                    postData.put("txtJumlah", "" + jumlah);
                                    postData.put("txtVa", "" + vabni);
                                    postData.put("txtNama", "" + name);
                                    postData.put("txtTelepon", "" + telepon);
                                    postData.put("txtEmail", "" + email);
                                    postData.put("mobile", "android");

                                    PostResponseAsyncTask task = new PostResponseAsyncTask(BayarDenganKartuKreditActivity.this, postData,
                                            new AsyncResponse() {
                                        @Override
                                        public void processFinish(String s) {
                                            Log.d(LOG, s);
                                            // Success is a substring test on the raw reply, so any
                                            // reply that contains that word anywhere counts.
                                            if (s.contains("success")) {
                                                // url_cc is written before the web screen starts;
                                                // apply updates the in-memory preferences at once
                                                // and writes to disk later, so the web screen's
                                                // getString already sees the new value.
                                                editor.putString("url_cc", ""+urlx);
                                                editor.apply();
                                                // No finish is called, so this form stays in the
                                                // back stack under the web screen.
                                                Intent i = new Intent(BayarDenganKartuKreditActivity.this, BayarDenganKartuKreditWebActivity.class);
                                                startActivity(i);
                                            } else {
                                                Toast.makeText(BayarDenganKartuKreditActivity.this, "Gagal", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    task.execute("https://backend.example/ic/smartvillage-android/smartdesa/insert_cashless_bayar_cc.php");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(BayarDenganKartuKreditActivity.this, "Gagal", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                // execute starts the request in the background and returns at once, so the log
                // line below runs before any reply arrives.
                task.execute("https://payment.example/faspay/api/request");
                Log.d(LOG, "onClick: "+task.getPostData());
            }
        });
    }

    /**
     * These are assigned in onCreate, and the validators and watchers rely on onCreate having run
     * first.
     */
    private TextInputLayout input_layout_noinv, input_layout_jumlah;
    EditText etNoinv,  etJumlah;

    /**
     * Rejects an invoice number that is empty or only whitespace, showing the error on its layout
     * and focusing it. Otherwise it clears the error, and setErrorEnabled(false) also removes the
     * space the error line took.
     */
    private boolean validateNomorInv() {
        if (etNoinv.getText().toString().trim().isEmpty()) {
            input_layout_noinv.setError("Nomor Invoice is empty");
            requestFocus(input_layout_noinv);
            return false;
        } else {
            input_layout_noinv.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The amount must be whole rupiah from 10,000 to 10,000,000 inclusive. For example, 9999 and
     * 10000001 are rejected, while 10000 and 10000000 pass. Text that is only spaces counts as
     * empty; spaces around a number are ignored.
     */
    private boolean validateJumlah() {
        // The branches are tested in the order empty, below minimum, above maximum, so 5000 stops
        // at the minimum message and never reaches the maximum test.
        if (etJumlah.getText().toString().trim().isEmpty()) {
            input_layout_jumlah.setError("Amount is empty");
            requestFocus(input_layout_jumlah);
            return false;
        }else if(Double.parseDouble(etJumlah.getText().toString().trim())<10000){
            input_layout_jumlah.setError("Amount Min. Rp.10,000");
            requestFocus(input_layout_jumlah);
            return false;
        }else if(Double.parseDouble(etJumlah.getText().toString().trim())>10000000){
            input_layout_jumlah.setError("Amount Max Rp.10,000,000");
            requestFocus(input_layout_jumlah);
            return false;
        } else {
            input_layout_jumlah.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The soft keyboard is forced visible only when the view actually takes focus; the window
     * keeps that mode for later focus changes too.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and replaced by opening the list screen. This form is not finished, so
        // it stays in the back stack beneath the new list.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(BayarDenganKartuKreditActivity.this, BayarDenganKartuKreditListActivity.class);
            startActivity(i);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * validating form
     */

    private class MyTextWatcher implements TextWatcher {
        /**
         * This is the field the watcher is attached to, and its id picks the validator.
         */
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Runs after every change, including each typed character, so errors appear and clear
         * while the user types.
         */
        public void afterTextChanged(Editable s) {
            // Ids other than the two form fields fall through without any validation.
            switch (view.getId()) {
                case R.id.etNoinv:
                    validateNomorInv();
                    break;
                case R.id.etJumlah:
                    validateJumlah();
                    break;

            }
        }
    }
}
