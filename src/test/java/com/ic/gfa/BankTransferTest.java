/*
 * Tests the one-time-code step of a transfer to another bank. Each test opens the screen with the
 * extras the transfer screen passes, types the code and presses OK. StubServer's member balance,
 * transaction log and outgoing messages then show the result. Every refusal must leave the OK
 * button enabled and the balance untouched.
 */
package com.ic.gfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;

import stub.StubServer;

public class BankTransferTest extends ScreenTest {
    /**
     * The phone number under which the code is kept in StubServer.otps.
     */
    private static final String PHONE = "081234567890";

    /** Opened as the transfer screen opens it, after it had the stand-in send an OTP to the phone. */
    private BankLainOtpActivity open(String amount) {
        login("budi", null);
        // Puts a known code in StubServer, where the transfer screen's request would have stored
        // one.
        StubServer.otps.put(PHONE, "246810");
        return start(BankLainOtpActivity.class, new Intent().putExtra("KirimTelephoneNumber", PHONE)
                .putExtra("KirimJumlah", amount).putExtra("KirimVA", "8800000000000101").putExtra("KirimVABNI", "9800000000000101")
                .putExtra("KirimRek", "1234567890").putExtra("KirimNama", "ANDI").putExtra("KirimKode", "014")
                .putExtra("KirimNamaBank", "BCA").putExtra("KirimKeterangan", "rent").putExtra("h_paketcifacek", "2000000")
                .putExtra("KirimPin", "123456").putExtra("KirimVaAgen1", "9800000000000001").putExtra("KirimVaAgen2", "9800000000000002"));
    }

    private static void ok(BankLainOtpActivity screen, String code) {
        type(screen.getWindow().getDecorView(), R.id.etValidasiOTPSms, code);
        screen.findViewById(R.id.btnOK).performClick();
    }

    @Test
    public void transfersToAnotherBankAndSendsTheReceipt() {
        BankLainOtpActivity screen = open("100000");
        ok(screen, "246810");
        waitForStarted(screen, TransferAntarBankCekActivity.class);
        // The receipt goes to 081200000000 and may arrive after the next screen starts, so it is
        // awaited separately.
        waitFor("the receipt", () -> StubServer.lastMessageTo("081200000000") != null);
        StubServer.Member budi = StubServer.member(x -> x.nickname.equals("budi"));
        // A 100000 transfer lowers the balance by 106500, which is 6500 more than the amount. The
        // used field grows by the amount alone. The log's txtJumlahPlus holds the same 106500 as a
        // decimal.
        assertEquals(5000000 - 106500, budi.saldo);
        assertEquals(100000, budi.used);
        assertEquals("1234567890|106500.0", StubServer.logs.get(0).get("txtVAPenerima") + "|" + StubServer.logs.get(0).get("txtJumlahPlus"));
        assertTrue(StubServer.lastMessageTo("081200000000").startsWith("Jenis Transaksi :Transfer C@shless ke Bank"));
    }

    @Test
    public void aWrongCodeOrABalanceShortOfTheFeeOrNotGivenStops() {
        // With 6500 added, 2993501 becomes 3000001. That would leave 1999999 of the 5000000
        // balance, one below the 2000000 passed as h_paketcifacek.
        BankLainOtpActivity screen = open("2993501");
        View v = screen.getWindow().getDecorView();
        // A wrong code is refused on screen through tvPesan, and OK stays usable for a retry.
        ok(screen, "135790");
        waitFor("the refusal", () -> text(v, R.id.tvPesan).equals("Wrong OTP code"));
        assertTrue(screen.findViewById(R.id.btnOK).isEnabled());

        // The right code then reaches the balance check, which refuses with a toast.
        ok(screen, "246810");
        waitForToast("Not enough balance !");
        assertTrue(screen.findViewById(R.id.btnOK).isEnabled());

        // putExtra changes the first screen's own intent, which is reused here with an account
        // StubServer does not know.
        BankLainOtpActivity unknown = start(BankLainOtpActivity.class, screen.getIntent().putExtra("KirimVA", "8800000000009999"));
        ok(unknown, "246810");
        waitForToast("Please try again soon !");
        assertTrue(unknown.findViewById(R.id.btnOK).isEnabled());
        // None of the three refusals took anything from budi's balance.
        assertEquals(5000000, StubServer.member(x -> x.nickname.equals("budi")).saldo);
    }

    @Test
    public void resendAfterTheCountdownMakesANewOtp() {
        BankLainOtpActivity screen = open("100000");
        // Advancing the main looper 301 seconds runs the resend countdown out, so tvKirimUlang can
        // be used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        screen.findViewById(R.id.tvKirimUlang).performClick();
        // The resend dialog offers channels, and the test picks SMS.
        click(waitForDialog(R.id.btnSMS), R.id.btnSMS);
        waitFor("the new countdown", () -> screen.findViewById(R.id.tvHitung).getVisibility() == View.VISIBLE);
        // StubServer.otps now holds the newly sent code, and the screen must accept it.
        ok(screen, StubServer.otps.get(PHONE));
        waitForStarted(screen, TransferAntarBankCekActivity.class);
    }
}
