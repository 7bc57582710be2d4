package com.ic.cashless;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.ic.gfa.R;
import com.ic.gfa.ScreenTest;

import org.junit.Test;

public class CardPaymentListTest extends ScreenTest {

    @Test
    public void listsTheSessionsCardPaymentsAndOpensTheForm() {
        login("budi", null);
        BayarDenganKartuKreditListActivity screen = start(BayarDenganKartuKreditListActivity.class, null);
        ListView list = screen.findViewById(R.id.listView);
        waitFor("the list", () -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("INV-2026-001", text(list.getChildAt(0), R.id.tvJudul));
        assertEquals("Rp. 1,500,000", text(list.getChildAt(0), R.id.tvKeterangan));
        assertEquals("PAID( 2026-12-01 10:15:00 )", text(list.getChildAt(0), R.id.tvWaktuPublish));

        screen.findViewById(R.id.fab).performClick();
        waitForStarted(screen, BayarDenganKartuKreditActivity.class);
    }

    @Test
    public void aVaWithNoPaymentsShowsAnEmptyList() {
        login("sari", null);
        BayarDenganKartuKreditListActivity screen = start(BayarDenganKartuKreditListActivity.class, null);
        ListView list = screen.findViewById(R.id.listView);
        waitFor("the list", () -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
    }
}
