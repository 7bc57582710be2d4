/*
 * Lists the signed-in user's credit-card payments and lets them start a new one. onCreate reads
 * vabni from the session preferences and starts a request whose url carries it as va. The activity
 * itself is the callback, so processFinish receives the reply, turns it into Store objects and
 * binds them to the ListView through FunDapter. The floating button opens
 * BayarDenganKartuKreditActivity and the back key opens Menu2cActivity.
 */
package com.ic.cashless;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.weldato.fundapter.BindDictionary;
import com.weldato.fundapter.FunDapter;
import com.weldato.fundapter.extractors.StringExtractor;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ic.ConnectivityHelper;
import com.ic.genasync12.AsyncResponse;
import com.ic.genasync12.PostResponseAsyncTask;
import com.ic.gfa.Menu2cActivity;
import com.ic.gfa.R;
import com.kosalgeek.android.json.JsonConverter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

@SuppressWarnings("ALL")
public class BayarDenganKartuKreditListActivity extends AppCompatActivity implements AsyncResponse {
    final String LOG = BayarDenganKartuKreditListActivity.class.getSimpleName();
    private ListView lvStore;
    /**
     * Replaced, along with the adapter, each time processFinish runs.
     */
    private ArrayList<Store> storeArrayList;
    private FunDapter<Store> adapter;
    SharedPreferences pref;
    String email, vabni;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayar_dengan_kartu_kredit_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(BayarDenganKartuKreditListActivity.this, BayarDenganKartuKreditActivity.class);
                startActivity(i);
            }
        });

        // When offline, a non-cancelable dialog appears, but onCreate still goes on to find the
        // list and send the request.
        if (ConnectivityHelper.isConnectedToNetwork(BayarDenganKartuKreditListActivity.this)) {
            Log.d(LOG, "connected: ");
        } else {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("Informasi");
            dlg.setMessage("Cek koneksi internet Anda dan Silahkan Coba Kembali !");
            dlg.setPositiveButton("Coba Kembali",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry restarts this screen with the same intent, which repeats both
                            // the check and the request.
                            BayarDenganKartuKreditListActivity.this.finish();
                            startActivity(getIntent());
                        }
                    });
            dlg.setCancelable(false);
            dlg.show();
        }

        pref = getSharedPreferences(getString(R.string.session), Context.MODE_PRIVATE);
        Log.d(LOG, pref.getString("email", ""));
        Log.d(LOG, pref.getString("va",""));

        email = pref.getString("email", "");
        vabni = pref.getString("vabni", "");

        lvStore = findViewById(R.id.listView);

        // Passing this as the AsyncResponse routes the reply to processFinish below. The request
        // is sent once per onCreate, so the list refreshes only when the screen is created again.
        PostResponseAsyncTask loginTask = new PostResponseAsyncTask(BayarDenganKartuKreditListActivity.this,this);
        loginTask.execute("https://backend.example/ic/smartvillage-android/smartdesa/list_cashless_bayar_dengan_cc.php?va="+vabni);

    }

    @Override
    public void processFinish(String s) {
        Log.d(LOG, "processFinish: "+s);
        storeArrayList= new JsonConverter<Store>().toArrayList(s, Store.class);
        // Each row shows three Store fields: no_inv as the title, jumlah as a formatted amount,
        // and status with waktu_edit.
        BindDictionary<Store> dict = new BindDictionary<Store>();
        dict.addStringField(R.id.tvJudul, new StringExtractor<Store>() {
            @Override
            public String getStringValue(Store item, int position) {
                return item.no_inv;
            }
        });


        dict.addStringField(R.id.tvKeterangan, new StringExtractor<Store>() {
            @Override
            public String getStringValue(Store item, int position) {
                // A formatter is built for each row using the default locale, and the pattern
                // groups every three digits. For example, jumlah "1500000" shows as "Rp.
                // 1,500,000" in an English locale and as "Rp. 1.500.000" where the locale groups
                // with dots.
                DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
                formatter.applyPattern("#,###");
                return "Rp. "+formatter.format(Integer.parseInt(item.jumlah));
            }
        });

        dict.addStringField(R.id.tvWaktuPublish, new StringExtractor<Store>() {
            @Override
            public String getStringValue(Store store, int i) {
                // The time is wrapped as "( time )" directly after the status, with no space
                // before the bracket.
                return store.status+"( "+store.waktu_edit+" )";
            }
        });

        // Rows use layout_list_bayar_dengan_cc, and its three text views are filled through dict.
        adapter = new FunDapter<Store>(this,storeArrayList,
                R.layout.layout_list_bayar_dengan_cc,dict);
        lvStore.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the menu screen instead of closing this one, so this list is not finished and
        // stays in the back stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(BayarDenganKartuKreditListActivity.this, Menu2cActivity.class);
            startActivity(i);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
