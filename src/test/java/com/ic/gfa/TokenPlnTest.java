/*
 * Drives the prepaid electricity token screen end to end against StubServer. The tests log in a
 * member from the stub data, open the screen, and wait for its startup loads. They then work
 * through the nominal spinner, the meter field, the confirmation dialog and the PIN or OTP step.
 * Results are checked in views, dialogs and toasts, in the activity's public fields, and in the
 * stub's store: balances, daily usage, logged records, outbox messages and paths requested over
 * plain http. Failing cases show which step stops each problem: field checks, the app's balance
 * and limit checks, the PIN check, or the stub refusing the purchase.
 */
package com.ic.gfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

public class TokenPlnTest extends ScreenTest {
    /**
     * The stub finds this number in its meters map. The customer number, name and tariff in the
     * confirmation come from that entry.
     */
    private static final String METER = "14234567890";

    /**
     * Login must write the session before the activity starts. The wait lets the screen's startup
     * requests finish before the test reads balances or agent codes.
     */
    private TokenPlnPrabayarActivity open(String nickname) {
        login(nickname, null);
        TokenPlnPrabayarActivity screen = start(TokenPlnPrabayarActivity.class, null);
        waitForLoads();
        return screen;
    }

    /** Chooses the nominal, types the meter number, presses Next: the confirmation dialog. */
    private static Dialog lookUp(TokenPlnPrabayarActivity screen, int nominal) {
        ((Spinner) screen.findViewById(R.id.spNominal)).setSelection(nominal);
        // Idling the main looper delivers the spinner's selection callback, so the product code is
        // set before Next sends the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        type(screen.getWindow().getDecorView(), R.id.etNomerMeteran, METER);
        screen.findViewById(R.id.btnLanjut).performClick();
        // Waits for the dialog that holds the confirm button, which appears once the bill lookup
        // has answered.
        return waitForDialog(R.id.btnKonfirmasi);
    }

    /**
     * Waits for the PIN dialog, found by its OK button. It does not fit a member who goes from
     * confirmation straight to the OTP channel choice (see dewi below).
     */
    private static Dialog confirm(Dialog confirmation) {
        click(confirmation, R.id.btnKonfirmasi);
        return waitForDialog(R.id.btnOk);
    }

    private static void pin(Dialog pin, String code) {
        type(pin.getWindow().getDecorView(), R.id.etPin, code);
        click(pin, R.id.btnOk);
    }

    @Test
    public void buysATokenWithPin() {
        TokenPlnPrabayarActivity screen = open("budi");
        View v = screen.getWindow().getDecorView();
        // Budi's header as loaded from the stub: virtual account, then two amounts with comma
        // grouping.
        assertEquals("9800000000000101|5,000,000|3,000,000", text(v, R.id.tvVA) + "|" + text(v, R.id.textViewSaldo) + "|" + text(v, R.id.textViewSaldo2));
        assertEquals("agen1|9800000000000001|agen2", screen.kode_agen1 + "|" + screen.va_agen1 + "|" + screen.kode_agen2);
        Dialog confirmation = lookUp(screen, 1);
        View c = confirmation.getWindow().getDecorView();
        // Nominal index 1 is PLNS50. The stub prices it at 50 × 1000 = 50,000 and adds PLN_ADMIN
        // 2,500 for a total of 52,500. The amounts use German grouping with dots.
        assertEquals("532100000001|SITI AMINAH|R1/1300VA|Rp. 50.000|Rp. 2.500|Rp. 52.500", text(c, R.id.tvIdPelanggan) + "|"
                + text(c, R.id.tvNamaPelanggan) + "|" + text(c, R.id.tvTarif) + "|" + text(c, R.id.tvVoucherPln) + "|"
                + text(c, R.id.tvBiayaTransaksi) + "|" + text(c, R.id.tvTotal));
        pin(confirm(confirmation), "123456");
        // A completed purchase moves on to the purchase history screen.
        waitForStarted(screen, BeliPlnHistoriActivity.class);
        // The stub debits the nominal plus admin: 5,000,000 − 52,500 = 4,947,500.
        assertEquals(5000000 - 52500, StubServer.member(x -> x.nickname.equals("budi")).saldo);
        assertEquals(METER, StubServer.logs.get(0).get("txtNoMeter"));
        // The stub's token has five four-digit groups joined by dashes: 5 × 4 + 4 = 24 characters.
        assertEquals(24, StubServer.logs.get(0).get("txtToken").length());
        // Every request must have gone over https; the list of cleartext paths serves as the
        // failure message.
        assertTrue(StubServer.cleartext.toString(), StubServer.cleartext.isEmpty());
    }

    @Test
    public void aMeterOrAccountTheServerDoesNotKnowStops() {
        TokenPlnPrabayarActivity screen = open("budi");
        // This number is not in the stub's meters map, so the lookup answers "Bill not found" and
        // the app shows its network error.
        type(screen.getWindow().getDecorView(), R.id.etNomerMeteran, "99999999999");
        screen.findViewById(R.id.btnLanjut).performClick();
        waitForToast("Failed, Check your internet network !");
        // The latest dialog has no confirm button, so no confirmation was opened.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnKonfirmasi));

        login("budi", null);
        // An e-mail that no member has makes the stub's e-mail-keyed lookups, such as va_gfa.php,
        // return no row. The screen reports this at load.
        app.getSharedPreferences(app.getString(R.string.session), 0).edit().putString("email", "nobody@mail.example").commit();
        screen = start(TokenPlnPrabayarActivity.class, null);
        waitForLoads();
        waitForToast("Please try again soon !");
        // The meter lookup is keyed by meter number and product code, so it still succeeds without
        // an account.
        Dialog confirmation = lookUp(screen, 0);
        int shown = ShadowToast.shownToastCount();
        click(confirmation, R.id.btnKonfirmasi);
        // Exactly one new toast, repeating the load error, and the balance is untouched: without
        // an account the purchase stops at confirmation.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("Please try again soon !", ShadowToast.getTextOfLatestToast());
        assertEquals(5000000, StubServer.member(x -> x.nickname.equals("budi")).saldo);
    }

    @Test
    public void aSessionWithNoAgentsTakesTheDefaultAgents() {
        login("budi", null);
        // With both agent keys removed from the session, the screen falls back to the codes pusat1
        // and pusat2.
        app.getSharedPreferences(app.getString(R.string.session), 0).edit().remove("agen1").remove("agen2").commit();
        TokenPlnPrabayarActivity screen = start(TokenPlnPrabayarActivity.class, null);
        waitForLoads();
        assertEquals("pusat1|pusat2", screen.kode_agen1 + "|" + screen.kode_agen2);
    }

    @Test
    public void eachNominalSendsItsProductCode() {
        TokenPlnPrabayarActivity screen = open("budi");
        // Spinner index i pairs with codes[i]. The stub prices a code from its digits, so PLNS1000
        // gives 1000 × 1000 = 1,000,000, shown as "1.000.000".
        String[] totals = {"20.000", "50.000", "100.000", "200.000", "500.000", "1.000.000"};
        String[] codes = {"PLNS20", "PLNS50", "PLNS100", "PLNS200", "PLNS500", "PLNS1000"};
        for (int i = 0; i < totals.length; i++) {
            Dialog confirmation = lookUp(screen, i);
            assertEquals("Rp. " + totals[i], text(confirmation.getWindow().getDecorView(), R.id.tvVoucherPln));
            assertEquals(codes[i], screen.kodebarang);
            // Cancelling closes the dialog, so the next lookup starts again from the screen.
            click(confirmation, R.id.btnBatal);
        }
    }

    @Test
    public void theMeterBalanceAndLimitAreChecked() {
        TokenPlnPrabayarActivity screen = open("budi");
        screen.findViewById(R.id.btnLanjut).performClick();
        // Pressing Next with an empty meter field puts the error on the layout, and no dialog
        // follows.
        assertEquals("Meter Number / Customer ID is Still Empty!",
                "" + ((TextInputLayout) screen.findViewById(R.id.input_layout_nomer_meteran)).getError());

        // The refusal comes from the app at confirmation. The stub's own purchase check (saldo <
        // total) would let 2,050,000 pay 52,500.
        StubServer.member(x -> x.nickname.equals("budi")).saldo = 2050000;
        // A fresh screen is opened so the lowered balance is loaded.
        click(lookUp(open("budi"), 1), R.id.btnKonfirmasi);
        waitForToast("Your balance is not enough !");

        // The usage is what saldolimit_c_to_c.php reports. Adding a PLNS20 purchase to 49,990,000
        // trips the app's daily limit check at confirmation.
        StubServer.member(x -> x.nickname.equals("budi")).used = 49990000;
        click(lookUp(open("budi"), 0), R.id.btnKonfirmasi);
        waitForToast(" You have reached today's Transfer limit. If you wish to increase the limit, increase your membership. ");
    }

    @Test
    public void aShortOrWrongPinOrARefusedPurchaseStops() {
        TokenPlnPrabayarActivity screen = open("budi");
        Dialog pin = confirm(lookUp(screen, 0));
        // A two-digit PIN fails the six-digit rule inside the dialog, which stays open for the
        // next try.
        pin(pin, "12");
        assertEquals("Pin Accounts must be 6 digits", "" + ((TextInputLayout) pin.findViewById(R.id.input_layout_pin)).getError());
        // Six digits that do not match budi's PIN are refused by the stub's cek_user_pin.php.
        pin(pin, "000000");
        waitForToast("Pin Accounts Mismatch");

        // The same screen keeps the 5,000,000 it loaded at open, so the app's own check passes.
        // The stub's belippob then refuses, because 10,000 is less than 22,500.
        StubServer.member(x -> x.nickname.equals("budi")).saldo = 10000;
        pin(confirm(lookUp(screen, 0)), "123456");
        waitForToast("Failed, Check your internet network !");
        // After the failure the token screen starts itself again, and nothing was logged.
        waitForStarted(screen, TokenPlnPrabayarActivity.class);
        assertTrue(StubServer.logs.isEmpty());
    }

    @Test
    public void otpModesSendTheOtpAndOpenTheOtpScreen() {
        TokenPlnPrabayarActivity screen = open("sari");
        // Sari's flow asks for a PIN and then offers OTP channels. The OTP intent carries 20,000 +
        // 2,500 = 22,500, the product code, the customer number from the lookup, and the PIN
        // typed.
        pin(confirm(lookUp(screen, 0)), "654321");
        click(waitForDialog(R.id.btnSMS), R.id.btnSMS);
        Intent otp = waitForStarted(screen, BeliPlnOTPActivity.class);
        assertEquals("22500|PLNS20|532100000001|654321", otp.getStringExtra("KirimJumlah") + "|" + otp.getStringExtra("KirimKodeBarang")
                + "|" + otp.getStringExtra("KirimNoTujuan") + "|" + otp.getStringExtra("KirimPin"));

        screen = open("dewi");
        // Dewi has no PIN step: confirming leads straight to the channel dialog, so confirm() is
        // not used here and KirimPin is empty.
        click(lookUp(screen, 0), R.id.btnKonfirmasi);
        click(waitForDialog(R.id.btnWhatsapp), R.id.btnWhatsapp);
        otp = waitForStarted(screen, BeliPlnOTPActivity.class);
        assertEquals("", otp.getStringExtra("KirimPin"));
        // The stub stores the code it generated and puts it in the outbox message to dewi's phone.
        assertTrue(StubServer.lastMessageTo("081234567892").contains(StubServer.otps.get("081234567892")));
    }

    @Test
    public void billSaysComingSoonAndTheButtonOpensTheHistory() {
        TokenPlnPrabayarActivity screen = open("budi");
        screen.findViewById(R.id.rbBill).performClick();
        // The bill option hides the nominal spinner. Next only toasts "Coming Soon", and the empty
        // outbox shows that no message was sent.
        assertEquals(View.GONE, screen.findViewById(R.id.spNominal).getVisibility());
        type(screen.getWindow().getDecorView(), R.id.etNomerMeteran, METER);
        screen.findViewById(R.id.btnLanjut).performClick();
        waitForToast("Coming Soon !");
        assertFalse(StubServer.outbox.size() > 0);
        screen.findViewById(R.id.fab).performClick();
        waitForStarted(screen, BeliPlnHistoriActivity.class);
    }
}
