/*
 * Turns the network off once for the whole test, then checks each screen in turn, giving it the
 * extras it reads. For each screen it looks up a view of the layout, reads the label of the retry
 * dialog's positive button, and presses it. Pressing it must finish the screen and start the same
 * class again.
 */
package com.ic.gfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.ic.cashless.BayarDenganKartuKreditActivity;
import com.ic.cashless.BayarDenganKartuKreditListActivity;
import com.ic.cashless.BayarDenganKartuKreditWebActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Every screen, started with no network, shows its layout and the retry dialog that starts it again. */
public class NoNetworkTest extends ScreenTest {

    @Test
    public void eachScreenOffersToTryAgain() {
        login("budi", null);
        // With no active network info, ConnectivityHelper.isConnectedToNetwork returns false, and
        // the Robolectric shadow keeps this state for every screen started below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The extras that TransferVAActivity reads.
        Intent transfer = new Intent().putExtra("virtualaccount", "8800000000000102")
                .putExtra("virtualaccountbni", "9800000000000102").putExtra("nama", "SARI DEWI");
        // The same extras that BankTransferTest passes to BankLainOtpActivity.
        Intent bank = new Intent().putExtra("KirimTelephoneNumber", "081234567890").putExtra("KirimJumlah", "100000")
                .putExtra("KirimVA", "8800000000000101").putExtra("KirimVABNI", "9800000000000101")
                .putExtra("KirimRek", "1234567890").putExtra("KirimNama", "ANDI").putExtra("KirimKode", "014")
                .putExtra("KirimNamaBank", "BCA").putExtra("KirimKeterangan", "rent").putExtra("h_paketcifacek", "2000000")
                .putExtra("KirimPin", "123456").putExtra("KirimVaAgen1", "9800000000000001").putExtra("KirimVaAgen2", "9800000000000002");
        check(DaftarActivity.class, null, R.id.etDaftar, "TRY AGAIN");
        check(DaftarOTPActivity.class, new Intent().putExtra("KirimEmailDaftar", "x@mail.example"), R.id.btnOK, "TRY AGAIN");
        check(TokenPlnPrabayarActivity.class, null, R.id.btnLanjut, "TRY AGAIN");
        check(TransferVAActivity.class, transfer, R.id.btnLanjut, "TRY AGAIN");
        check(BankLainOtpActivity.class, bank, R.id.btnOK, "TRY AGAIN");
        // The screens in the cashless package use a different label on the retry button.
        check(BayarDenganKartuKreditActivity.class, null, R.id.btnKirim, "Coba Kembali");
        check(BayarDenganKartuKreditListActivity.class, null, R.id.listView, "Coba Kembali");
        check(BayarDenganKartuKreditWebActivity.class, null, R.id.webview, "Coba Kembali");
    }

    private void check(Class<? extends Activity> screen, Intent intent, int view, String retry) {
        // Clears dialogs from earlier screens, so only this screen's dialog can match.
        ShadowDialog.reset();
        Activity activity = start(screen, intent);
        assertNotNull(activity.findViewById(view));
        AlertDialog alert = null;
        // The last showing AlertDialog is kept, in case a screen has shown more than one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                alert = (AlertDialog) d;
            }
        }
        assertNotNull(screen.getSimpleName() + " retry dialog", alert);
        assertEquals(retry, alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted click handling before the restart is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The next started activity must be the same class, which shows the screen restarts
        // itself.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
