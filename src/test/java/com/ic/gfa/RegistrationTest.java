/*
 * Walks registration through DaftarActivity and DaftarOTPActivity against StubServer. fill types a
 * complete form, and register sends it and picks SMS for the code. The tests then check the extras
 * handed to the OTP screen, and the account StubServer creates once both codes match. They also
 * check the refusals for bad fields, taken details, unverified referrers and wrong codes.
 */
package com.ic.gfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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

import java.time.Duration;

import stub.StubServer;

public class RegistrationTest extends ScreenTest {

    /**
     * Types a form that passes every field check; only nickname, phone and email vary, as each of
     * those is checked against existing members.
     */
    private DaftarActivity fill(String nickname, String phone, String email) {
        DaftarActivity screen = start(DaftarActivity.class, null);
        View v = screen.getWindow().getDecorView();
        type(v, R.id.etNickName, nickname);
        type(v, R.id.etNameRegister, "RINA MARLINA");
        type(v, R.id.etIdentityCardRegister, "A1234567");
        type(v, R.id.etEmail, email);
        type(v, R.id.etPassword, "Secret123");
        type(v, R.id.etPassword2, "Secret123");
        type(v, R.id.etTelephoneNumberRegister, phone);
        ((Spinner) screen.findViewById(R.id.spinnerPaket)).setSelection(1);
        // Picks the B+ button, then idles the looper so the click handling has run before the form
        // is used.
        screen.findViewById(R.id.typeBplus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Registers and sends the OTP by SMS: the extras DaftarOTPActivity is opened with. */
    private Intent register(DaftarActivity screen) {
        // Daftar submits the form, and the channel dialog appears only after the server answers.
        screen.findViewById(R.id.etDaftar).performClick();
        click(waitForDialog(R.id.btnSMS), R.id.btnSMS);
        // Returns the intent that DaftarOTPActivity was started with, for tests that open that
        // screen next.
        return waitForStarted(screen, DaftarOTPActivity.class);
    }

    @Test
    public void registersAMemberAndSendsTheOtp() {
        // The phone is typed with a leading 62 and reaches the OTP screen with a leading 0
        // instead, so 6281311112222 becomes 081311112222.
        Intent otp = register(fill("rina", "6281311112222", "rina@mail.example"));
        assertEquals("081311112222", otp.getStringExtra("KirimTelephoneNumber"));
        // Spinner position 1 gives paket G with a bill of 2500000.
        assertEquals("G", otp.getStringExtra("KirimPaket"));
        assertEquals("2500000", otp.getStringExtra("KirimTagihanNominal"));
        assertEquals("B+", otp.getStringExtra("KirimGolonganDarah"));
        assertEquals("rina", otp.getStringExtra("KirimNickName"));
        // With no referrer entered, member0 is passed as the referrer.
        assertEquals("member0", otp.getStringExtra("KirimReferensi"));
        // A PID code is recorded for the email, and the SMS text carries the OTP that StubServer
        // keeps for the phone.
        assertNotNull(StubServer.pidCodes.get("rina@mail.example"));
        assertEquals("Your GFA OTP code is " + StubServer.otps.get("081311112222"), StubServer.lastMessageTo("081311112222"));
        // StubServer.cleartext must stay empty; its contents become the failure message.
        assertTrue(StubServer.cleartext.toString(), StubServer.cleartext.isEmpty());
    }

    @Test
    public void verifiesAReferrerAndTakesItsAgents() {
        DaftarActivity screen = fill("rina", "081311112222", "rina@mail.example");
        type(screen.getWindow().getDecorView(), R.id.etReferensi, "budi");
        screen.findViewById(R.id.btnVerifikasi).performClick();
        // Verifying budi shows a dialog with the referrer's full name.
        Dialog dialog = waitForDialog(R.id.tvNama);
        assertEquals("BUDI SANTOSO", text(dialog.getWindow().getDecorView(), R.id.tvNama));
        click(dialog, R.id.btnSetuju);
        // Accepting the referrer disables the verify button.
        assertFalse(screen.findViewById(R.id.btnVerifikasi).isEnabled());
        Intent otp = register(screen);
        assertEquals("budi", otp.getStringExtra("KirimReferensi"));
        // The two agent numbers are taken from the verified referrer.
        assertEquals("081200000001", otp.getStringExtra("KirimAgen1"));
        assertEquals("081200000002", otp.getStringExtra("KirimAgen2"));
    }

    @Test
    public void confirmsTheCodesAndCreatesTheAccount() {
        Intent extras = register(fill("rina", "081311112222", "rina@mail.example"));
        // Opened directly with the returned extras, as the registration screen would open it.
        DaftarOTPActivity screen = start(DaftarOTPActivity.class, extras);
        type(screen.getWindow().getDecorView(), R.id.etValidasiOTP, StubServer.pidCodes.get("rina@mail.example"));
        type(screen.getWindow().getDecorView(), R.id.etValidasiOTPSms, StubServer.otps.get("081311112222"));
        screen.findViewById(R.id.btnOK).performClick();
        // When both codes match, the account is created and the photo step opens with the new
        // vabni and the bill amount.
        Intent photo = waitForStarted(screen, DaftarFotoActivity.class);

        StubServer.Member m = StubServer.member(x -> x.nickname.equals("rina"));
        assertEquals(m.vabni, photo.getStringExtra("KirimVABni"));
        assertEquals("2500000", photo.getStringExtra("KirimTagihanNominal"));
        // The stored paket, keamanan and telepon of the new member.
        assertEquals("G|PIN|081311112222", m.paket + "|" + m.keamanan + "|" + m.telepon);
        // The access record and the membership log entry may arrive after the photo screen starts,
        // so the test waits for them.
        waitFor("access and membership", () -> StubServer.access.contains("rina@mail.example|15") && StubServer.logs.size() == 1);
        assertEquals(m.vabni, StubServer.logs.get(0).get("txtVaBni"));
    }

    @Test
    public void theFormRejectsBadFields() {
        DaftarActivity screen = start(DaftarActivity.class, null);
        View v = screen.getWindow().getDecorView();
        // View ids are stored as strings so that ids and texts fit one String table, and they are
        // parsed back below. The bounds shown are: a nickname of 21 letters is rejected, a
        // password of 7 characters is rejected, and phones of 9 and 14 digits fall outside 10 to
        // 13.
        String[][] cases = {
                {"" + R.id.etNickName, "" + R.id.input_layout_nickname, "ri na", "No spaces allowed"},
                {"" + R.id.etNickName, "" + R.id.input_layout_nickname, "rina_m", "Only letters / numbers"},
                {"" + R.id.etNickName, "" + R.id.input_layout_nickname, "abcdefghijklmnopqrstu", "May not exceed 20 digits"},
                {"" + R.id.etEmail, "" + R.id.input_layout_email, "rina@", "Email is invalid"},
                {"" + R.id.etPassword, "" + R.id.input_layout_password, "Secret1", "Password is at least 8 characters"},
                {"" + R.id.etPassword, "" + R.id.input_layout_password, "secret123", "The password must have 1 number, 1 uppercase letter"},
                {"" + R.id.etPassword2, "" + R.id.input_layout_password2, "Secret124", "Password is not the same"},
                {"" + R.id.etTelephoneNumberRegister, "" + R.id.input_layout_telephone_register, "081234567", "10 minimum digits and 13 maximum digits"},
                {"" + R.id.etTelephoneNumberRegister, "" + R.id.input_layout_telephone_register, "08123456789012", "10 minimum digits and 13 maximum digits"},
        };
        for (String[] c : cases) {
            type(v, Integer.parseInt(c[0]), c[2]);
            // Each field reports its error as it is typed. "" + getError() reads "null" when no
            // error is set, so a missing error fails the comparison.
            assertEquals(c[2], c[3], "" + ((TextInputLayout) v.findViewById(Integer.parseInt(c[1]))).getError());
        }
        type(v, R.id.etNickName, "rina");
        // With a nickname set, pressing Daftar reports the blank name, even though fields typed
        // above still hold rejected values.
        screen.findViewById(R.id.etDaftar).performClick();
        assertEquals("Blank Name", "" + ((TextInputLayout) v.findViewById(R.id.input_layout_name_register)).getError());
        type(v, R.id.etNameRegister, "RINA");
        // With a name filled, the next blank reported is the identity card.
        screen.findViewById(R.id.etDaftar).performClick();
        assertEquals("Blank Passport Number", "" + ((TextInputLayout) v.findViewById(R.id.input_layout_identitycard_register)).getError());
    }

    @Test
    public void aTakenNicknamePhoneOrEmailStops() {
        // Each row reuses one of budi's details from StubServer's data: the nickname, then the
        // phone, then the email.
        String[][] taken = {{"budi", "081311112222", "rina@mail.example", "Nickname already used\nPlease change the others"},
                {"rina", "081234567890", "rina@mail.example", "Phone number already used \nPlease change the others"},
                {"rina", "081311112222", "budi@mail.example", "Your email has already been used \nPlease change the others"}};
        for (String[] t : taken) {
            fill(t[0], t[1], t[2]).findViewById(R.id.etDaftar).performClick();
            waitForToast(t[3]);
        }
        // No PID code is sent in any of the taken cases.
        assertTrue(StubServer.pidCodes.isEmpty());
    }

    @Test
    public void anUnknownOrCancelledReferrerIsNotVerified() {
        DaftarActivity screen = fill("rina", "081311112222", "rina@mail.example");
        View v = screen.getWindow().getDecorView();
        // Verify with the referrer field still empty.
        screen.findViewById(R.id.btnVerifikasi).performClick();
        type(v, R.id.etReferensi, "rina");
        screen.findViewById(R.id.btnVerifikasi).performClick();
        waitForToast("References cannot be the same as the your nickname currently registered");
        // Neither the empty attempt nor the own-nickname attempt opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());

        type(v, R.id.etReferensi, "nobody");
        screen.findViewById(R.id.btnVerifikasi).performClick();
        Dialog dialog = waitForDialog(R.id.tvNama);
        assertEquals("Not found", text(dialog.getWindow().getDecorView(), R.id.tvNama));
        // An unknown referrer is cleared from the field.
        assertEquals("", text(v, R.id.etReferensi));
        click(dialog, R.id.btnCancel);

        type(v, R.id.etReferensi, "budi");
        screen.findViewById(R.id.btnVerifikasi).performClick();
        // Cancelling a found referrer leaves it unverified, so Daftar then refuses to register.
        click(waitForDialog(R.id.btnCancel), R.id.btnCancel);
        waitForToast("Not verified successfully");
        screen.findViewById(R.id.etDaftar).performClick();
        waitForToast("Please click verify first or the reference is left blank");
        assertTrue(StubServer.pidCodes.isEmpty());
    }

    @Test
    public void wrongCodesAreRefusedAndResendMakesANewOtp() {
        Intent extras = register(fill("rina", "081311112222", "rina@mail.example"));
        DaftarOTPActivity screen = start(DaftarOTPActivity.class, extras);
        View v = screen.getWindow().getDecorView();
        // A wrong PID code with the right OTP is refused first.
        type(v, R.id.etValidasiOTP, "000000x");
        type(v, R.id.etValidasiOTPSms, StubServer.otps.get("081311112222"));
        screen.findViewById(R.id.btnOK).performClick();
        waitFor("PID mismatch", () -> text(v, R.id.tvPesan).equals("The Latest Email PID Codes do not match"));

        type(v, R.id.etValidasiOTP, StubServer.pidCodes.get("rina@mail.example"));
        // Next, the right PID code with a wrong OTP.
        type(v, R.id.etValidasiOTPSms, "x" + StubServer.otps.get("081311112222"));
        screen.findViewById(R.id.btnOK).performClick();
        waitFor("OTP refusal", () -> text(v, R.id.tvPesan).equals("Wrong OTP code"));
        assertTrue(screen.findViewById(R.id.btnOK).isEnabled());

        String first = StubServer.otps.get("081311112222");
        // 301 seconds of main-looper time end the countdown and show the resend link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvKirimUlang).getVisibility());
        screen.findViewById(R.id.tvKirimUlang).performClick();
        click(waitForDialog(R.id.btnWhatsapp), R.id.btnWhatsapp);
        // The outbox grows to three messages, and the newest one to the phone carries a new OTP
        // that differs from the first.
        waitFor("a new OTP", () -> StubServer.outbox.size() == 3);
        assertEquals("Your GFA OTP code is " + StubServer.otps.get("081311112222"), StubServer.lastMessageTo("081311112222"));
        assertNotEquals(first, StubServer.otps.get("081311112222"));
    }
}
