/*
 * Tests supplier statistics per supplier and form. getSupplierStatistic gives a zeroed row on
 * first read, and the two insert methods add the given counts into the invited or won total of the
 * row for each supplier and form.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.BidTestData;

class SupplierStatisticServiceImplTest {

    private final SupplierStatisticServiceImpl svc = new SupplierStatisticServiceImpl();

    @BeforeEach
    void reset() {
        BidTestData.reset();
    }

    /** A zeroed row on first use; invited and won counts add up per supplier and per form. */
    @Test
    void createsRowsAndAddsCountsPerForm() {
        Long a = BidTestData.saved("bd_supplier", "name", "A").getLong("id");
        // The first read of an unknown supplier and form yields zero counts, not null.
        assertEquals("0/0", qty(a, "bid_decision"));
        Map<Long, Integer> counts = new HashMap<>();
        counts.put(a, 2);
        counts.put(-1L, 0); // zero: no row
        svc.insertSupplierInvitedQty(counts, "bid_decision");
        // The same call twice adds up: 2 + 2 gives an invited count of 4.
        svc.insertSupplierInvitedQty(counts, "bid_decision");
        // Won counts go to a separate row for the other form, leaving bid_decision's won count at
        // 0.
        svc.insertSupplierWonQty(counts, "rebm_decision");
        assertEquals("4/0", qty(a, "bid_decision"));
        assertEquals("0/2", qty(a, "rebm_decision"));
        // Two rows in all: one per form for supplier a, and none for the zero entry.
        assertEquals(2, BusinessDataServiceHelper.load("bid_supplierstatistic", "id", null).length);
    }

    private String qty(Long supplier, String form) {
        DynamicObject s = svc.getSupplierStatistic(supplier, form);
        // Rendered as "invited/won", e.g. "4/0".
        return s.getInt("invitedqty") + "/" + s.getInt("wonqty");
    }
}
