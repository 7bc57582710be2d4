/*
 * Exercises the C@shless-to-C@shless transfer screen against StubServer. open() logs in, starts
 * the screen with the recipient's BNI virtual account in the intent, types an amount and a note,
 * and presses Next. A confirmation dialog follows, then a PIN dialog or an OTP channel choice,
 * depending on the member. Tests check the header, the amount in the dialog, field errors and
 * toasts, balances and daily usage in the stub, the logged record, the receipt message, and that
 * no path was requested over plain http.
 */
package com.ic.gfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

public class TransferTest extends ScreenTest {
    /**
     * Sari's BNI virtual account in the stub data, used as the recipient in most tests.
     */
    private static final String SARI = "9800000000000102";

    /**
     * Only the recipient and the amount vary; the other extras are fixed. Next is already pressed
     * on return, so callers wait for whatever dialog or toast it leads to.
     */
    private TransferVAActivity open(String nickname, String toVabni, String amount) {
        login(nickname, null);
        TransferVAActivity screen = start(TransferVAActivity.class, new Intent().putExtra("virtualaccount", "8800000000000102")
                .putExtra("virtualaccountbni", toVabni).putExtra("nama", "SARI DEWI"));
        waitForLoads();
        type(screen.getWindow().getDecorView(), R.id.etJumlah, amount);
        type(screen.getWindow().getDecorView(), R.id.etKeterangan, "rent");
        screen.findViewById(R.id.btnLanjut).performClick();
        return screen;
    }

    private Dialog confirm() {
        Dialog confirmation = waitForDialog(R.id.buttonTransfer);
        click(confirmation, R.id.buttonTransfer);
        // Takes the latest dialog right after the click without waiting, so the next step's dialog
        // must open during the click. For dewi this is the channel dialog, not a PIN dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void transfersWithPinAndSendsTheReceipt() {
        TransferVAActivity screen = open("budi", SARI, "100000");
        View v = screen.getWindow().getDecorView();
        assertEquals("9800000000000101|5,000,000|3,000,000", text(v, R.id.tvVA) + "|" + text(v, R.id.textViewSaldo) + "|" + text(v, R.id.textViewSaldo2));
        Dialog confirmation = waitForDialog(R.id.buttonTransfer);
        // The amount in the dialog uses comma grouping with no space after "Rp.".
        assertEquals("Rp.100,000", text(confirmation.getWindow().getDecorView(), R.id.textViewJumlah));
        click(confirmation, R.id.buttonTransfer);
        Dialog pin = waitForDialog(R.id.etPin);
        type(pin.getWindow().getDecorView(), R.id.etPin, "123456");
        click(pin, R.id.btnOk);
        waitForStarted(screen, TransferActivity.class);
        // The receipt may reach the outbox after the screen change, so the test polls until a
        // message to 081200000000 appears.
        waitFor("the receipt", () -> StubServer.lastMessageTo("081200000000") != null);

        // The stub's CtoC moves the 100,000: budi goes from 5,000,000 to 4,900,000 and sari ends
        // at 3,100,000. Budi's usage for the day rises by the amount.
        assertEquals(4900000, StubServer.member(x -> x.nickname.equals("budi")).saldo);
        assertEquals(3100000, StubServer.member(x -> x.nickname.equals("sari")).saldo);
        assertEquals(100000, StubServer.member(x -> x.nickname.equals("budi")).used);
        assertEquals(SARI, StubServer.logs.get(0).get("txtVAPenerima"));
        assertTrue(StubServer.lastMessageTo("081200000000").startsWith("Jenis Transaksi :Transfer C@shless ke C@shless"));
        assertTrue(StubServer.cleartext.toString(), StubServer.cleartext.isEmpty());
    }

    @Test
    public void anAccountTheServerDoesNotKnowLoadsAndStopsAtContinue() {
        login("budi", null);
        // An e-mail that no member has leaves the stub's e-mail-keyed account lookup empty, so
        // loading reports the error.
        app.getSharedPreferences(app.getString(R.string.session), 0).edit().putString("email", "nobody@mail.example").commit();
        TransferVAActivity screen = start(TransferVAActivity.class, new Intent().putExtra("virtualaccountbni", SARI));
        waitForLoads();
        waitForToast("Please try again soon !");
        type(screen.getWindow().getDecorView(), R.id.etJumlah, "1000");
        int shown = ShadowToast.shownToastCount();
        screen.findViewById(R.id.btnLanjut).performClick();
        // One new toast only: Next repeats the load error and goes no further.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("Please try again soon !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAmountBalanceOwnAccountAndLimitAreChecked() {
        TransferVAActivity screen = open("budi", SARI, "");
        TextInputLayout amount = screen.findViewById(R.id.input_layout_jumlah);
        // An empty amount gives this error. Typing "0" then changes the error without pressing
        // Next again.
        assertEquals("Blank Transfer Amount", "" + amount.getError());
        type(screen.getWindow().getDecorView(), R.id.etJumlah, "0");
        assertEquals("Minimum transfer Rp.1", "" + amount.getError());

        // This is one rupiah above the 3,000,000 that the header shows as its second amount.
        open("budi", SARI, "3000001");
        waitForToast("Your balance is not enough !");
        // The recipient is budi's own BNI virtual account.
        open("budi", "9800000000000101", "1000");
        waitForToast("You cant transfer to your own c@shless number !");
        // Budi's used amount of 49,950,000 plus 50,001 makes 50,000,001, which the app refuses as
        // over the day's limit.
        StubServer.member(x -> x.nickname.equals("budi")).used = 49950000;
        open("budi", SARI, "50001");
        waitForToast("You have reached your limit today. If you want to raise your limit, please upgrade your membership. ");
        // None of these refusals reached the stub's transfer, so the balance is unchanged.
        assertEquals(5000000, StubServer.member(x -> x.nickname.equals("budi")).saldo);
    }

    @Test
    public void aShortOrWrongPinStops() {
        open("budi", SARI, "1000");
        Dialog pin = confirm();
        type(pin.getWindow().getDecorView(), R.id.etPin, "123");
        click(pin, R.id.btnOk);
        assertEquals("Pin Accounts must be 6 digits", "" + ((TextInputLayout) pin.findViewById(R.id.input_layout_pin)).getError());
        type(pin.getWindow().getDecorView(), R.id.etPin, "000000");
        click(pin, R.id.btnOk);
        // A wrong PIN of the right length is refused through cek_user_pin.php. This screen's toast
        // text differs from the token screen's.
        waitForToast("Pin Accounts Tidak Cocok");
        assertEquals(5000000, StubServer.member(x -> x.nickname.equals("budi")).saldo);
    }

    @Test
    public void otpModesSendTheOtpAndOpenTheOtpScreen() {
        // Sari sends to budi. The OTP intent carries the amount and both BNI numbers, and the
        // stub's generated code goes to sari's phone.
        TransferVAActivity screen = open("sari", "9800000000000101", "1000");
        Dialog pin = confirm();
        type(pin.getWindow().getDecorView(), R.id.etPin, "654321");
        click(pin, R.id.btnOk);
        click(waitForDialog(R.id.btnSMS), R.id.btnSMS);
        Intent otp = waitForStarted(screen, CashlessOTPActivity.class);
        assertEquals("1000|9800000000000102|9800000000000101", otp.getStringExtra("KirimJumlah") + "|"
                + otp.getStringExtra("KirimVABniDari") + "|" + otp.getStringExtra("KirimVABniKe"));
        assertTrue(StubServer.lastMessageTo("081234567891").contains(StubServer.otps.get("081234567891")));

        screen = open("dewi", "9800000000000101", "1000");
        // For dewi, confirm() returns the channel dialog, so WhatsApp is clicked on it directly.
        click(confirm(), R.id.btnWhatsapp);
        waitForStarted(screen, CashlessOTPActivity.class);
        assertTrue(StubServer.lastMessageTo("081234567892").contains(StubServer.otps.get("081234567892")));
    }
}
