/*
 * Runs four base-unit upgrade services against a group of tables in the scm database, each service
 * with its own group. For every table the test writes two rows by raw SQL: one whose material has
 * a base unit and one whose material has none. After the service runs, it counts the rows that
 * ended up as expected. A second test renames each group's last table away, checks that the
 * service reports failure, and renames the table back.
 */
package kd.scm.bid.business.history.unit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.bid.business.BidTestData;

class BidBaseUnitHistoryUpdateServiceImplTest {

    private static final DBRoute SCM = DBRoute.of("scm");

    /**
     * SERVICES.get(i) is the service for TABLES[i].
     */
    private static final List<Supplier<UpgradeResult>> SERVICES = Arrays.asList(
        new BidBaseUnitHistoryUpdateServiceImpl()::updateData, new BidBaseUnitHistoryUpdateServiceAImpl()::updateData,
        new BidBaseUnitHistoryUpdateServiceBImpl()::updateData, new BidBaseUnitHistoryUpdateServiceCImpl()::updateData);

    /** The tables of each service, "table:column prefix" where the prefix is not "f". */
    private static final String[] TABLES = {"t_bid_projectentry t_bid_biddocdetail t_bid_projectdetail",
        "t_bid_bottom_projectentry t_bid_bidopen_supdetail t_bid_open_bottomentry:fbot t_bid_qclarifysupdetail",
        "t_ten_onlinebid_sd t_bid_bustalk_supdetail t_ten_onliebustalkentry_s",
        "t_bid_decibackdetail t_bid_decifinaldetail:fl t_bid_biddec_bottomentry:fbot"};

    @BeforeEach
    void reset() {
        BidTestData.reset();
    }

    /** sql with T as the table and F as its column prefix. */
    private static String sql(String table, String sql) {
        // "t_bid_decifinaldetail:fl" + ":f" splits into [t_bid_decifinaldetail, fl, f], so the
        // prefix is fl; "t_bid_projectentry" + ":f" gives the default prefix f.
        String[] t = (table + ":f").split(":");
        // Only uppercase T and F act as placeholders; the lowercase table and column names pass
        // through unchanged, and Fmaterialid becomes flmaterialid when the prefix is fl.
        return sql.replace("T", t[0]).replace("F", t[1]);
    }

    /** Each table gets the base unit of the row's material; rows of a material without one keep theirs. */
    @Test
    void fillsBaseUnitsInEveryTable() {
        BidTestData d = BidTestData.project();
        Object bare = BidTestData.saved("bd_material", "name", "无单位").getPkValue();
        for (int i = 0; i < TABLES.length; i++) {
            for (String t : TABLES[i].split(" ")) {
                // Rows 1 and 2 are cleared first so that the insert cannot clash.
                DB.execute(SCM, sql(t, "delete from T where fentryid in (1, 2)"));
                // Row 1 has the material that has a unit, with base unit 0; row 2 has the material
                // with no unit, with base unit 77.
                DB.execute(SCM, sql(t, "insert into T (fentryid, Fmaterialid, Fbaseunitid) values (1, "
                    + d.material.getPkValue() + ", 0), (2, " + bare + ", 77)"));
            }
            assertTrue(SERVICES.get(i).get().isSuccess());
            for (String t : TABLES[i].split(" ")) {
                // "and" binds tighter than "or", so the count is 2 only if row 1 got the
                // material's unit and row 2 kept 77.
                String ok = "select count(*) from T where fentryid = 1 and Fbaseunitid = " + d.unit.getPkValue()
                    + " or fentryid = 2 and Fbaseunitid = 77";
                assertEquals(2, (int) DB.query(SCM, sql(t, ok), rs -> rs.next() ? rs.getInt(1) : 0), t);
            }
        }
    }

    /** A failing statement (its table renamed away) gives an unsuccessful result. */
    @Test
    void reportsFailure() {
        for (int i = 0; i < TABLES.length; i++) {
            // The group's last table has any ":prefix" cut off, e.g.
            // "t_bid_biddec_bottomentry:fbot" gives t_bid_biddec_bottomentry.
            String t = TABLES[i].substring(TABLES[i].lastIndexOf(' ') + 1).split(":")[0];
            DB.execute(SCM, "alter table " + t + " rename to " + t + "_off");
            try {
                assertFalse(SERVICES.get(i).get().isSuccess(), t);
            } finally {
                // The rename back runs in finally, so the following groups and tests still find
                // the table even when the assertion fails.
                DB.execute(SCM, "alter table " + t + "_off rename to " + t);
            }
        }
    }
}
