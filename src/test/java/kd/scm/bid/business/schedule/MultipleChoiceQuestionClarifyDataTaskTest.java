package kd.scm.bid.business.schedule;

import static kd.scm.bid.business.BidTestData.load;
import static kd.scm.bid.business.BidTestData.obj;
import static kd.scm.bid.business.BidTestData.row;
import static kd.scm.bid.business.BidTestData.save;
import static kd.scm.bid.business.BidTestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.BidTestData;

class MultipleChoiceQuestionClarifyDataTaskTest {

    private DynamicObject a;
    private DynamicObject b;

    @BeforeEach
    void reset() {
        BidTestData.reset();
        a = saved("bd_supplier", "name", "A");
        b = saved("bd_supplier", "name", "B");
    }

    private static DynamicObject project(String status, boolean multi) {
        return saved("bid_project", "billstatus", status, "enablemultisection", multi, "entitytypeid", "bid_project");
    }

    /** A saved bill with one old row per supplier, in section sections[i]; child: status of a question bill or null. */
    private static DynamicObject bill(String status, DynamicObject project, String child, Object[] suppliers,
            String... sections) {
        DynamicObject o = obj("bid_multiquestclarify", "billstatus", status, "bidproject", project);
        for (int i = 0; i < suppliers.length; i++) {
            row(o, "multiclarifyentry", "clarifysupplier1", ((DynamicObject) suppliers[i]).getPkValue() + "&&x&&"
                + sections[i], "questiondescription1", "q" + i, "questclarifyidbak", 10L + i);
        }
        o = save(o);
        if (child != null) {
            saved("bid_questionclarify", "multiquestclarifyid", o.getPkValue(), "billstatus", child);
        }
        return o;
    }

    /** "status/publicstatis {section=[supplier:question:questclarifyid, ...]}" of the bill as saved now. */
    private static String state(DynamicObject bill) {
        DynamicObject o = load(bill.getPkValue(), "bid_multiquestclarify");
        Map<String, List<String>> sections = new TreeMap<>();
        for (DynamicObject sec : o.getDynamicObjectCollection("bidsection")) {
            List<String> rows = sections.computeIfAbsent(sec.getString("sectionname"), k -> new ArrayList<>());
            for (DynamicObject r : sec.getDynamicObjectCollection("supplierentry")) {
                rows.add(r.getString("clarifysupplier.name") + ":" + r.get("questiondescription") + ":"
                    + r.get("questclarifyid"));
            }
        }
        return o.getString("billstatus") + "/" + o.getString("publicstatis") + " " + sections;
    }

    private static void run() {
        new MultipleChoiceQuestionClarifyDataTask().execute(RequestContext.get(), new HashMap<>());
    }

    /** J3: an unclarified bill of a one-section project becomes A/S with a bill number and one section. */
    @Test
    void upgradesUnclarifiedBill() {
        DynamicObject bill = bill("UNCLARIFIED", project("C", false), "UNCLARIFIED", new Object[] {a, b}, "s1", "s2");
        run();
        assertEquals("A/S {标段一=[A:q0:10, B:q1:11]}", state(bill));
        assertTrue(load(bill.getPkValue(), "bid_multiquestclarify").getString("billno").matches("[0-9a-f]{32}"));
    }

    /** Voided bills by whether a question bill exists; sections by name on a multi-section project. */
    @Test
    void statusAndSectionsFollowProjectAndQuestionBills() {
        DynamicObject voided = bill("INVALID", project("C", false), "NOCLARIFIED", new Object[] {a}, "s1");
        DynamicObject projectVoided = bill("UNSENT", project("X", false), null, new Object[] {b}, "s1");
        DynamicObject multi = bill("UNSENT", project("C", true), "CLARIFIED", new Object[] {a, b, a}, "标段一", "标段二",
            "标段二");
        run();
        assertEquals("INVALID/S {标段一=[A:q0:10]}", state(voided));
        assertEquals("INVALID/B {标段一=[B:q0:10]}", state(projectVoided));
        assertEquals("A/S {标段一=[A:q0:10], 标段二=[B:q1:11, A:q2:12]}", state(multi));
    }
}
