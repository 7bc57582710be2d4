/*
 * Opens the card payment list as two members of StubServer's data. For the first member, it checks
 * two payment rows and the text of the first row, then checks that the floating button opens the
 * payment form. For the second member, who has no payments, it checks that the adapter is empty.
 */
package com.ic.cashless;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.ic.gfa.R;
import com.ic.gfa.ScreenTest;

import org.junit.Test;

public class CardPaymentListTest extends ScreenTest {

    private ListView open(String nickname) {
        login(nickname, null);
        ListView list = start(BayarDenganKartuKreditListActivity.class, null).findViewById(R.id.listView);
        // The adapter is set only once the reply arrives from another thread, so the test waits
        // for it.
        waitFor("the list", () -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void listsTheSessionsCardPaymentsAndOpensTheForm() {
        ListView list = open("budi");
        // Robolectric does not lay out the ListView by itself; populateItems creates the child
        // rows so that getChildAt can return them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("INV-2026-001", text(list.getChildAt(0), R.id.tvJudul));
        assertEquals("Rp. 1,500,000", text(list.getChildAt(0), R.id.tvKeterangan));
        // The third view shows the status followed by a time in brackets, with a space after the
        // opening bracket.
        assertEquals("PAID( 2026-12-01 10:15:00 )", text(list.getChildAt(0), R.id.tvWaktuPublish));

        BayarDenganKartuKreditListActivity screen = (BayarDenganKartuKreditListActivity) list.getContext();
        screen.findViewById(R.id.fab).performClick();
        waitForStarted(screen, BayarDenganKartuKreditActivity.class);
    }

    @Test
    public void aVaWithNoPaymentsShowsAnEmptyList() {
        // With no rows in the reply, the adapter still exists but holds nothing.
        assertEquals(0, open("sari").getAdapter().getCount());
    }
}
