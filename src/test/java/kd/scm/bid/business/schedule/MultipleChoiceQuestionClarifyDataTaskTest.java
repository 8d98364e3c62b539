package kd.scm.bid.business.schedule;

import static kd.scm.bid.business.BidTestData.load;
import static kd.scm.bid.business.BidTestData.obj;
import static kd.scm.bid.business.BidTestData.row;
import static kd.scm.bid.business.BidTestData.save;
import static kd.scm.bid.business.BidTestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.scm.bid.business.BidTestData;

/**
 * Tests of MultipleChoiceQuestionClarifyDataTask against the in-memory test data; one run covers
 * every bill saved in a test, so each test sets up all its cases and then asserts on each.
 */
class MultipleChoiceQuestionClarifyDataTaskTest {

    @BeforeEach
    void reset() {
        // Each test starts from reset data, so bills saved by one test do not appear in another
        // test's run.
        BidTestData.reset();
    }

    /** A bill of a new project, a question bill in status child (if any), an old row per "supplier&&section". */
    private static DynamicObject bill(String status, String project, boolean multi, String child, String... rows) {
        DynamicObject o = obj("bid_multiquestclarify", "billstatus", status, "bidproject",
            saved("bid_project", "billstatus", project, "enablemultisection", multi, "entitytypeid", "bid_project"));
        for (int i = 0; i < rows.length; i++) {
            String[] r = rows[i].split("&&");
            // clarifysupplier1 is "<supplier pk>&&x&&<section>". Row i gets question "q"+i and
            // questclarifyidbak 10+i, which is where expected values such as "A:q0:10 B:q1:11"
            // come from.
            row(o, "multiclarifyentry", "clarifysupplier1", saved("bd_supplier", "name", r[0]).getPkValue() + "&&x&&"
                + r[1], "questiondescription1", "q" + i, "questclarifyidbak", 10L + i);
        }
        o = save(o);
        // A question bill is linked through multiquestclarifyid; passing null for child makes
        // none.
        if (child != null) {
            saved("bid_questionclarify", "multiquestclarifyid", o.getPkValue(), "billstatus", child);
        }
        return o;
    }

    /** "billstatus/publicstatis {section=supplier:question:questclarifyid ...}" as saved now. */
    private static String state(DynamicObject bill) {
        // Reload from the store so the result shows what the task saved, not this test's in-memory
        // object.
        DynamicObject o = load(bill.getPkValue(), "bid_multiquestclarify");
        // The TreeMap orders sections by name so the expected string is stable. Rows of one
        // section are joined by a space in row order, e.g. "标段一=A:q0:10 B:q1:11".
        Map<String, String> sections = new TreeMap<>();
        for (DynamicObject sec : o.getDynamicObjectCollection("bidsection")) {
            for (DynamicObject r : sec.getDynamicObjectCollection("supplierentry")) {
                sections.merge(sec.getString("sectionname"), r.getString("clarifysupplier.name") + ":"
                    + r.get("questiondescription") + ":" + r.get("questclarifyid"), (x, y) -> x + " " + y);
            }
        }
        return o.getString("billstatus") + "/" + o.getString("publicstatis") + " " + sections;
    }

    private static void run() {
        new MultipleChoiceQuestionClarifyDataTask().execute(RequestContext.get(), new HashMap<>());
    }

    /**
     * Unclarified bills of a one-section project become A/S with a bill number and one section, whatever their
     * question bills and whether they held section rows before, and a second run leaves them so.
     */
    @Test
    void upgradesUnclarifiedBill() {
        // Project status "C" gives the bill status A; "X" voids it, as in the next test.
        DynamicObject bill = bill("UNCLARIFIED", "C", false, "UNCLARIFIED", "A&&s1", "B&&s2");
        DynamicObject noQuestion = bill("UNCLARIFIED", "C", false, null, "A&&s1");
        DynamicObject draftQuestion = bill("UNCLARIFIED", "C", false, "DRAFT", "A&&s1");
        DynamicObject withRows = bill("UNCLARIFIED", "C", false, null, "A&&s1");
        // Adds an old section "旧" with one supplier row; the expected single 标段一 shows the task
        // replaces it.
        row(row(withRows, "bidsection", "sectionname", "旧"), "supplierentry", "questiondescription", "old");
        save(withRows);
        // The second pass checks that rerunning the task over upgraded data changes nothing.
        for (int n = 0; n < 2; n++) {
            run();
            // On a one-section project every row goes to 标段一, whatever section text its supplier
            // value carries (s1 or s2).
            assertEquals("A/S {标段一=A:q0:10 B:q1:11}", state(bill));
            for (DynamicObject one : new DynamicObject[] {noQuestion, draftQuestion, withRows}) {
                assertEquals("A/S {标段一=A:q0:10}", state(one));
            }
        }
        assertTrue(load(bill.getPkValue(), "bid_multiquestclarify").getString("billno").matches("[0-9a-f]{32}"));
        assertTrue(load(withRows.getPkValue(), "bid_multiquestclarify").getString("billno").matches("[0-9a-f]{32}"));
    }

    /** Voided bills by whether a question bill exists; sections by name on a multi-section project. */
    @Test
    void statusAndSectionsFollowProjectAndQuestionBills() {
        DynamicObject voided = bill("INVALID", "C", false, "NOCLARIFIED", "A&&s1");
        DynamicObject projectVoided = bill("UNSENT", "X", false, null, "B&&s1");
        // On a multi-section project rows are grouped by the section part of clarifysupplier1.
        DynamicObject multi = bill("UNSENT", "C", true, "CLARIFIED", "A&&标段一", "B&&标段二", "C&&标段二");
        // a question bill in a status outside the counted ones leaves B; UNSENT becomes A
        DynamicObject unsent = bill("UNSENT", "C", false, "A", "A&&s1");
        DynamicObject xx = bill("CLARIFIED", "C", false, "CLARIFIED", "A&&s1");
        // The evaluation status XX shows up in the bill status, expected as INVALIDXX.
        xx.set("bidevaluationid", saved("bid_bidevaluation", "billstatus", "XX").getPkValue());
        save(xx);
        // sections already there are replaced, not added to
        DynamicObject again = bill("CLARIFIED", "C", false, "CLARIFIED", "A&&s1");
        row(row(again, "bidsection", "sectionname", "旧"), "supplierentry", "questiondescription", "old");
        save(again);
        // a second run over unchanged data changes nothing
        for (int n = 0; n < 2; n++) {
            run();
            assertEquals("INVALID/S {标段一=A:q0:10}", state(voided));
            assertEquals("INVALID/B {标段一=B:q0:10}", state(projectVoided));
            assertEquals("A/S {标段一=A:q0:10, 标段二=B:q1:11 C:q2:12}", state(multi));
            assertEquals("A/B {标段一=A:q0:10}", state(unsent));
            assertEquals("INVALIDXX/S {标段一=A:q0:10}", state(xx));
            assertEquals("A/S {标段一=A:q0:10}", state(again));
        }
        // Exactly one section confirms the old "旧" section was replaced, not kept alongside the
        // new one.
        assertEquals(1, load(again.getPkValue(), "bid_multiquestclarify").getDynamicObjectCollection("bidsection").size());
        assertTrue(load(again.getPkValue(), "bid_multiquestclarify").getString("billno").matches("[0-9a-f]{32}"));
    }

    /** A failed upgrade (a later row's supplier is no id) is reported and leaves every bill as it was. */
    @Test
    void failedUpgradeLeavesBillsAsTheyWere() {
        DynamicObject old = bill("CLARIFIED", "C", false, "CLARIFIED", "A&&s1");
        row(row(old, "bidsection", "sectionname", "旧"), "supplierentry", "questiondescription", "old");
        save(old);
        DynamicObject bad = bill("CLARIFIED", "C", false, null, "B&&s1");
        // "B" in place of a supplier pk makes the upgrade of this bill throw.
        bad.getDynamicObjectCollection("multiclarifyentry").get(0).set("clarifysupplier1", "B&&x&&s1");
        save(bad);
        assertThrows(KDException.class, MultipleChoiceQuestionClarifyDataTaskTest::run);
        // A null publicstatis and the untouched 旧 section show the earlier bill was left as it was
        // too.
        assertEquals("CLARIFIED/null {旧=null:old:null}", state(old));
    }
}
