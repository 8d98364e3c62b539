/*
 * Runs the center IP monitor schedule and checks which audited projects get an IP scope and
 * status. It also exposes bids, ip and decision, which BidALLCenterIPMonitScheduleTest reuses.
 */
package kd.scm.bid.business.schedule;

import static kd.scm.bid.business.BidTestData.load;
import static kd.scm.bid.business.BidTestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.bid.business.BidTestData;

class BidCenterIPMonitScheduleTest {

    @BeforeEach
    void reset() {
        BidTestData.reset();
    }

    /** Suppliers A and B of the project bid from ipA and ipB. */
    static DynamicObject bids(String ipA, String ipB) {
        BidTestData d = BidTestData.project();
        saved("ten_online_bid", "bidproject", d.project, "supplier", d.supplierA, "ipaddress", ipA);
        saved("ten_online_bid", "bidproject", d.project, "supplier", d.supplierB, "ipaddress", ipB);
        return d.project;
    }

    /** "scope/status" of the project as saved now. */
    static String ip(DynamicObject p) {
        DynamicObject now = load(p.getPkValue(), "bid_project");
        // An unset field is concatenated as "null", which is how an untouched project reads as
        // "null/null".
        return now.getString("ipscope") + "/" + now.getString("ipstatus");
    }

    static void decision(DynamicObject p, int daysAgo) {
        // One day is 86400000 ms, so daysAgo 2 puts the audit date 172800000 ms before now.
        saved("bid_decision", "entitytypeid", "bid_decision", "billstatus", "C", "bidproject", p, "auditdate",
            new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    /** Audited projects get their IP status, except those whose decision was audited over a day ago. */
    @Test
    void monitorsProjectsNotDecidedOverADayAgo() {
        SystemParamServiceHelper.saveAppParameter("bid", 100000L, "ip_monitor_scope", "1");
        DynamicObject shared = bids("10.0.0.3", "10.0.0.3");
        DynamicObject decided = bids("10.0.0.4", "10.0.0.4");
        decision(shared, 0);
        decision(decided, 2);
        new BidCenterIPMonitSchedule().execute(RequestContext.get(), new HashMap<>());
        assertEquals("thisbidding/unusual", ip(shared));
        // The decision was audited two days ago, so the schedule leaves both fields unset.
        assertEquals("null/null", ip(decided));
    }
}
