/*
 * Drives the card payment form against StubServer. A valid send records a PENDING card row, stores
 * the payment page address in the session and opens the web screen, which loads that address. The
 * form's inline checks and a press of Back leave no record. A duplicate invoice fails without
 * storing a page. An account the server refuses creates no record and no next screen.
 */
package com.ic.cashless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.google.android.material.textfield.TextInputLayout;
import com.ic.gfa.R;
import com.ic.gfa.ScreenTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import stub.StubServer;

public class CardPaymentTest extends ScreenTest {

    /**
     * Reads a value from the same preferences file that login writes, named by R.string.session;
     * returns null when the key is absent.
     */
    private String session(String key) {
        return app.getSharedPreferences(app.getString(R.string.session), Context.MODE_PRIVATE).getString(key, null);
    }

    /** Fills the form of the session with this vabni and presses Send. */
    private BayarDenganKartuKreditActivity send(String vabni, String invoice, String amount) {
        // A null vabni keeps budi's own account. Any other value replaces it in the session only,
        // so the server receives an account it may not know.
        login("budi", vabni);
        BayarDenganKartuKreditActivity form = start(BayarDenganKartuKreditActivity.class, null);
        type(form.getWindow().getDecorView(), R.id.etNoinv, invoice);
        type(form.getWindow().getDecorView(), R.id.etJumlah, amount);
        form.findViewById(R.id.btnKirim).performClick();
        return form;
    }

    @Test
    public void paysByCardAndShowsThePaymentPage() {
        BayarDenganKartuKreditActivity form = send(null, "INV-2026-100", "150000");
        waitForStarted(form, BayarDenganKartuKreditWebActivity.class);

        // The newest card row starts with vabni, invoice, amount and status; comparing only the
        // first four fields ignores any later ones.
        String[] row = StubServer.cards.get(StubServer.cards.size() - 1);
        assertEquals("9800000000000101|INV-2026-100|150000|PENDING", String.join("|", Arrays.copyOf(row, 4)));
        // The page address is read back from the session, where the form leaves it for the web
        // screen.
        String page = session("url_cc");
        assertTrue(page, page.startsWith("https://payment.example/faspay/pay/CC"));

        // The web screen is started directly and must load the address from the session with
        // JavaScript enabled.
        BayarDenganKartuKreditWebActivity web = start(BayarDenganKartuKreditWebActivity.class, null);
        WebView view = web.findViewById(R.id.webview);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // Back on the web screen opens the list and finishes, rather than returning to the form.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForStarted(web, BayarDenganKartuKreditListActivity.class);
        assertTrue(web.isFinishing());
    }

    @Test
    public void theFormChecksInvoiceAndAmountBounds() {
        login("budi", null);
        BayarDenganKartuKreditActivity form = start(BayarDenganKartuKreditActivity.class, null);
        TextInputLayout invoice = form.findViewById(R.id.input_layout_noinv), amount = form.findViewById(R.id.input_layout_jumlah);
        type(form.getWindow().getDecorView(), R.id.etJumlah, "50000");
        // Pressing Send with only an amount filled reports the missing invoice.
        form.findViewById(R.id.btnKirim).performClick();
        assertEquals("Nomor Invoice is empty", invoice.getError().toString());

        type(form.getWindow().getDecorView(), R.id.etNoinv, "INV-2026-101");
        // Errors follow the text as it is typed, without pressing Send. 9999 is one below the
        // minimum and 10000001 is one above the maximum. 10000 and 10000000 are both accepted, so
        // both bounds are inclusive. An 11-digit value also reads as over the maximum, and spaces
        // around 50000 are ignored.
        String[][] bounds = {{"", "Amount is empty"}, {"9999", "Amount Min. Rp.10,000"},
                {"10000001", "Amount Max Rp.10,000,000"}, {"12345678901", "Amount Max Rp.10,000,000"},
                {"10000", null}, {"10000000", null}, {" 50000 ", null}};
        for (String[] b : bounds) {
            type(form.getWindow().getDecorView(), R.id.etJumlah, b[0]);
            CharSequence error = amount.getError();
            // The typed text is the assertion message, which names the failing case.
            assertEquals(b[0], b[1], error == null ? null : error.toString());
        }
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForStarted(form, BayarDenganKartuKreditListActivity.class);
        // The count is still the two rows loaded from StubServer's data, so nothing was sent.
        assertEquals(2, StubServer.cards.size());
    }

    @Test
    public void anInvoiceAlreadyRecordedFails() {
        // INV-2026-001 is already among budi's rows, as the list test shows, so the server rejects
        // it.
        send(null, "INV-2026-001", "20000");
        waitForToast("Gagal");
        // No page address is stored when the payment fails.
        assertNull(session("url_cc"));
    }

    @Test
    public void aRefusedRequestSendsNoRecord() {
        // StubServer does not know this account number. The refusal is only logged, so the test
        // reads the log under the activity's tag.
        BayarDenganKartuKreditActivity form = send("9800000000009999", "INV-2026-102", "20000");
        waitFor("the refusal", () -> ShadowLog.getLogsForTag("BayarDenganKartuKreditActivity").stream()
                .anyMatch(l -> l.msg.contains("Account not found")));
        // The refusal produces no card row, no log record and no next screen.
        assertEquals(2, StubServer.cards.size());
        assertEquals(0, StubServer.logs.size());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
