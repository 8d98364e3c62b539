/*
 * Runs HlbBidHistoryDataTask over bills seeded without their sort and link fields, then reloads
 * each bill to check what the task filled in. Some bills are seeded already filled so the test can
 * show the task leaves them alone. A second run after adding a new multi-clarify bill checks that
 * the task still fills it. A separate test builds a chain of publish bills: an X source, a
 * withdrawn J re-publish and an audited re-publish of J. It checks how the task upgrades the J
 * bill.
 */
package kd.scm.bid.business.schedule;

import static kd.scm.bid.business.BidTestData.load;
import static kd.scm.bid.business.BidTestData.obj;
import static kd.scm.bid.business.BidTestData.row;
import static kd.scm.bid.business.BidTestData.save;
import static kd.scm.bid.business.BidTestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.BidTestData;

class HlbBidHistoryDataTaskTest {

    @BeforeEach
    void reset() {
        BidTestData.reset();
    }

    /** The bill's fields, as saved now, hold the expected values. */
    private static void check(DynamicObject bill, String fields, Object... expected) {
        // The bill is reloaded by its entity name so the check sees what the task saved.
        DynamicObject now = load(bill.getPkValue(), bill.getDataEntityType().getName());
        String[] names = fields.split(",");
        for (int i = 0; i < names.length; i++) {
            // Values are compared as text, so Long ids, booleans and null all match their expected
            // values, with null shown as "null".
            assertEquals(String.valueOf(expected[i]), String.valueOf(now.get(names[i])), names[i]);
        }
    }

    /** Every step fills the sort and link fields of bills that lack them and leaves filled bills alone. */
    @Test
    void backfillsHistoricalBillsAndLeavesFilledOnes() {
        DynamicObject p = BidTestData.project("supplierinvitation", "bidpublish", "bidopen", "bidevaluation").project;
        Date t = new Date(1600000000000L);
        DynamicObject si = saved("bid_supplierinvitation", "bidproject", p, "createtime", t);
        DynamicObject pub = saved("bid_bidpublish", "bidproject", p, "createtime", t, "billstatus", "C",
            "sourcepublish", 0L);
        DynamicObject open = saved("bid_bidopen", "bidproject", p);
        DynamicObject eval = saved("bid_bidevaluation", "bidproject", p);
        // A blank sortfield counts as unfilled, so this document gets the computed sort.
        DynamicObject doc = saved("bid_biddocument_edit", "bidproject", p, "createtime", t, "sortfield", " ");
        DynamicObject inv = saved("bid_invitation", "bidproject", p);
        DynamicObject online = saved("bid_onlinebideval", "bidproject", p);
        DynamicObject qc = saved("bid_questionclarify", "bidproject", p);
        DynamicObject mqc = saved("bid_multiquestclarify", "bidproject", p);
        DynamicObject ding = saved("ten_bidding", "bidproject", p);
        DynamicObject doc2 = saved("bid_biddocument_edit", "bidproject", p, "createtime", t, "sortfield", "kept");
        // Because bidopenid is already set, this bill is left alone and its bidpublishid stays
        // null.
        DynamicObject online2 = saved("bid_onlinebideval", "bidproject", p, "bidopenid", 9L);
        new HlbBidHistoryDataTask().execute(RequestContext.get(), new HashMap<>());

        // The sort value is the project pk followed by the createtime in ms, e.g. pk 123 gives
        // "1231600000000000".
        String sort = p.getPkValue() + "" + t.getTime();
        Object s = si.getPkValue(), b = pub.getPkValue(), o = open.getPkValue(), e = eval.getPkValue();
        check(doc, "sortfield", sort);
        check(si, "sortfield", sort);
        check(inv, "supplierinvitation", s);
        // The publish bill gets the invitation link, the sort value as projecttime, and source
        // "new".
        check(pub, "supplierinvitationid,projecttime,source", s, sort, "new");
        check(open, "bidpublishid,supplierinvitationid", b, s);
        for (DynamicObject bill : new DynamicObject[] {online, eval, qc, mqc}) {
            check(bill, "bidopenid,bidpublishid,supplierinvitationid", o, b, s);
        }
        // Only the clarify bills are expected to get the evaluation link.
        check(qc, "bidevaluationid", e);
        check(mqc, "bidevaluationid", e);
        check(ding, "bidpublishid", b);
        check(doc2, "sortfield", "kept");
        check(online2, "bidopenid,bidpublishid", 9L, null);

        mqc = saved("bid_multiquestclarify", "bidproject", p); // no single clarify bill left to upgrade
        new HlbBidHistoryDataTask().execute(RequestContext.get(), new HashMap<>());
        // The second run still links the new multi-clarify bill to the opening and the evaluation.
        check(mqc, "bidopenid,bidevaluationid", o, e);
    }

    /** A withdrawn (J) publish with an audited re-publish becomes X, a re-publish counted along its source chain. */
    @Test
    void upgradesWithdrawnRepublish() {
        Date t = new Date(1600000000000L);
        DynamicObject sup = saved("bd_supplier", "name", "A");
        DynamicObject p = saved("bid_project", "currentstep", "bidopen", "bidpublishdate", t);
        // The supplier has already tendered on this project.
        saved("ten_mytender", "bidproject", p, "supplier", sup, "tenderstatus", "TENDERED");
        DynamicObject doc = saved("bid_biddocument_edit", "bidproject", p, "billstatus", "C", "createtime", t);
        DynamicObject first = saved("bid_bidpublish", "bidproject", p, "createtime", t, "billstatus", "X",
            "sourcepublish", 0L);
        // j is a withdrawn (J) re-publish whose source is the first, void publish.
        DynamicObject j = obj("bid_bidpublish", "bidproject", p, "createtime", t, "billstatus", "J",
            "sourcepublish", first.getPkValue());
        // One section with supplier A gives j a supplier row whose tenderstrategy can be checked.
        row(row(j, "bidsection", "sectionname", "s"), "supplierentry", "supplier", sup);
        j = save(j);
        // An audited (C) re-publish of j is what triggers the upgrade of j.
        saved("bid_bidpublish", "bidproject", p, "createtime", t, "billstatus", "C", "sourcepublish", j.getPkValue());
        new HlbBidHistoryDataTask().execute(RequestContext.get(), new HashMap<>());

        // j becomes X and is no longer the new bill; rounds is 2 because its source chain reaches
        // first in one step; biddocument is the audited document; bidstep and probidpublishdate
        // come from the project.
        check(j, "billstatus,isnewbill,rounds,source,sourcebillstatus,biddocument,bidstep,probidpublishdate", "X",
            false, 2, "republish", "P", doc.getPkValue(), "bidopen", t);
        // j's supplier row gets tenderstrategy UNNEEDBID.
        assertEquals("UNNEEDBID", load(j.getPkValue(), "bid_bidpublish").getDynamicObjectCollection("bidsection").get(0)
            .getDynamicObjectCollection("supplierentry").get(0).getString("tenderstrategy"));
    }
}
