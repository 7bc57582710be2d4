/*
 * Shows, in an in-app WebView, the payment page whose address BayarDenganKartuKreditActivity saved
 * under url_cc. The address is read from the shared session preferences in onCreate, so the form
 * must have stored it before this screen starts. Back leads to the list screen rather than to the
 * previous form.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ic.ConnectivityHelper;
import com.ic.gfa.R;

@SuppressWarnings("ALL")
public class BayarDenganKartuKreditWebActivity extends AppCompatActivity {
    final String LOG = BayarDenganKartuKreditWebActivity.class.getSimpleName();
    SharedPreferences pref;
    String userid, email, name, vabni, telepon, url_cc;
    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayar_dengan_kartu_kredit_web);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // cek connectivity
        if (!ConnectivityHelper.isConnectedToNetwork(BayarDenganKartuKreditWebActivity.this)) {
            // This is the same offline dialog as on the other screens: onCreate continues and
            // still loads the page while it shows.
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("Informasi");
            dlg.setMessage("Cek koneksi internet Anda dan Silahkan Coba Kembali !");
            dlg.setPositiveButton("Coba Kembali",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry recreates this screen, which reads url_cc and loads the page
                            // again.
                            BayarDenganKartuKreditWebActivity.this.finish();
                            startActivity(getIntent());
                        }
                    });
            dlg.setCancelable(false);
            dlg.show();
        }

        pref = getSharedPreferences(getString(R.string.session), Context.MODE_PRIVATE);
        Log.d(LOG, pref.getString("email", ""));

        userid = pref.getString("userid", "");
        email = pref.getString("email", "");
        name = pref.getString("name", "");
        telepon = pref.getString("telepon", "");
        vabni = pref.getString("vabni", "");
        // Read once here, so a later change to url_cc takes effect only in a new instance of this
        // screen.
        url_cc = pref.getString("url_cc", "");

        myWebView = findViewById(R.id.webview);
        // With a WebViewClient set, links and redirects on the payment page load inside this
        // WebView instead of being handed to another app.
        myWebView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = myWebView.getSettings();
        // JavaScript is switched on for the loaded page; the default settings leave it off.
        webSettings.setJavaScriptEnabled(true);
        myWebView.loadUrl(url_cc);
    }

    // Back key returns to the list screen and closes this one.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(BayarDenganKartuKreditWebActivity.this, BayarDenganKartuKreditListActivity.class);
            startActivity(i);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
