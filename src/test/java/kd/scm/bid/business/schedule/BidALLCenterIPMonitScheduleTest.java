/*
 * Runs the all-center IP monitor schedule under different ip_monitor_scope values and reads each
 * project's saved ipscope/ipstatus back through the helpers of BidCenterIPMonitScheduleTest.
 */
package kd.scm.bid.business.schedule;

import static kd.scm.bid.business.schedule.BidCenterIPMonitScheduleTest.bids;
import static kd.scm.bid.business.schedule.BidCenterIPMonitScheduleTest.decision;
import static kd.scm.bid.business.schedule.BidCenterIPMonitScheduleTest.ip;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.bid.business.BidTestData;

class BidALLCenterIPMonitScheduleTest {

    @BeforeEach
    void reset() {
        BidTestData.reset();
    }

    private static String run(Object scope, DynamicObject p) {
        // The scope is saved for app "bid" and org 100000 before each run, so each run sees the
        // value just set.
        SystemParamServiceHelper.saveAppParameter("bid", 100000L, "ip_monitor_scope", scope);
        new BidALLCenterIPMonitSchedule().execute(RequestContext.get(), new HashMap<>());
        return ip(p);
    }

    /** Every audited project, decided or not; history scope counts all projects' bids, unset means this. */
    @Test
    void monitorsAllAuditedProjects() {
        DynamicObject own = bids("10.0.0.1", "10.0.0.2");
        DynamicObject other = bids("10.0.0.1", "10.0.0.9");
        DynamicObject shared = bids("10.0.0.5", "10.0.0.5");
        // A decision audited two days ago does not exclude this project here.
        decision(shared, 2);
        DynamicObject apart = bids("10.0.0.7", "10.0.0.8");
        assertEquals("histbidding/unusual", run("2", own));
        assertEquals("histbidding/unusual", ip(other));
        assertEquals("histbidding/unusual", ip(shared));
        assertEquals("histbidding/normal", ip(apart));
        // With scope "1" only a project's own bids count: own's two addresses differ, while
        // shared's suppliers use the same one.
        assertEquals("thisbidding/normal", run("1", own));
        assertEquals("thisbidding/unusual", ip(shared));
        // An unset scope gives the same result as "1".
        assertEquals("thisbidding/normal", run(null, other));
    }
}
