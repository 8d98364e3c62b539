/*
 * Exercises the decision service: building a decision bill when the evaluation step moves the
 * project on, ranking suppliers, quote history, the to-do, invalidation, signing, lookups and the
 * document check. decide drives creation through BidEvaluationServiceImpl.createNextStep and loads
 * the project's bid_decision. rows flattens one section's supplier rows into a string, so a single
 * assertion covers order, rank, score and both prices. opened builds the fullest source set: a
 * commercial opening plus two audited evaluations, each with a price clarification.
 */
package kd.scm.bid.business.bill.serviceImpl;

import static kd.scm.bid.business.BidTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.business.BidTestData;
import kd.scm.bid.business.basedata.serviceImpl.SupplierStatisticServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

class BidDecisionServiceImplTest {

    private final BidDecisionServiceImpl svc = new BidDecisionServiceImpl();

    @BeforeEach
    void reset() {
        BidTestData.reset();
    }

    private static BigDecimal n(int v) { return new BigDecimal(v); }

    /** The project's decision once the evaluation step moves the project on. */
    private static DynamicObject decide(BidTestData d) {
        new BidEvaluationServiceImpl().createNextStep(d.project, BidStepEnum.BidEvaluation);
        // loadSingle yields null when the project has no decision, which the no-source-bill case
        // relies on.
        return BusinessDataServiceHelper.loadSingle("bid_decision", "id",
            new QFilter("bidproject", "=", d.project.getPkValue()).toArray());
    }

    private static DynamicObjectCollection sec(DynamicObject dec, int i, String entry) {
        return dec.getDynamicObjectCollection("bidsection").get(i).getDynamicObjectCollection(entry);
    }

    /** Supplier rows of a decision section as "number:range:score:tenderprice:finalprice,". */
    private static String rows(DynamicObject dec, int i) {
        // Null fields print as "null" and a section without supplier rows gives "". For example,
        // "S001:1:80:100:93," means supplier S001, rank 1, score 80, tender price 100 and final
        // price 90-odd after clarification.
        return sec(dec, i, "supplierentry").stream().map(r -> r.getString("supplier.number") + ":" + r.getInt("range")
            + ":" + r.getString("score") + ":" + r.getString("tenderprice") + ":" + r.getString("finalprice") + ",")
            .collect(Collectors.joining());
    }

    private static void project(BidTestData d, String name, Object value) {
        d.project.set(name, value);
        // d.project is replaced by the saved copy, so later helpers and service calls see the
        // stored value.
        d.project = save(d.project);
    }

    private static BidTestData plain(String... steps) {
        BidTestData d = BidTestData.project(steps);
        // Gives the project a decision method so rows get ranks. Without one, as in
        // BidTestData.project("biddecision") below, every range stays 0.
        project(d, "evaluatedecideway", saved("bid_evaluatedecideway", "name", "综合评分法"));
        return d;
    }

    /**
     * Commercial opening (A 100, B 90, 3 rows left out), audited evaluations: technical (A 80, B scoreB, A clarified
     * 95 - techDate) and commercial at date 1 (A 10, B 99, A clarified 94).
     */
    private static BidTestData opened(long wayId, int scoreB, int techDate) {
        BidTestData d = BidTestData.project("bidopen", "bidevaluation", "biddecision");
        // The opening is audited in status O, opens commercially, and carries the decision method
        // with the given id, which becomes the decision's evaluatedecideway.
        DynamicObject open = obj("bid_bidopen", "bidproject", d.project, "billstatus", "O", "auditdate", new Date(),
            "opentype", "BUSSINESS", "evaluatedecideway", saved("bid_evaluatedecideway", "id", wayId, "name", "综合评分法"));
        DynamicObject s1 = row(open, "bidsection", "sectionname", SECTIONS[0]);
        DynamicObject s2 = row(open, "bidsection", "sectionname", SECTIONS[1]);
        row(s1, "supplierentry", "supplier", d.supplierA, "supplier_istender", true, "supplier_tenderprice", n(100));
        row(s1, "supplierentry", "supplier", d.supplierB, "supplier_istender", true, "supplier_tenderprice", n(90));
        // Three opening rows drop out of the decision: B's invalid row here, A's untendered row
        // and B's not-tendered row in section 2. That leaves A and B in section 1 and nothing in
        // section 2.
        row(s1, "supplierentry", "supplier", d.supplierB, "supplier_istender", true, "supplier_isinvalid", true);
        row(s2, "supplierentry", "supplier", d.supplierA, "supplier_istender", true, "untenderflag", true);
        row(s2, "supplierentry", "supplier", d.supplierB, "supplier_istender", false);
        row(s1, "supplierdetail", "pursupplier", d.supplierA, "materialid", d.material, "qty", n(10));
        save(open);
        // Each array is {date, A's score, B's score, commercial flag}. The technical evaluation is
        // dated techDate × 1000000 ms and the commercial one 1000000 ms, so techDate decides which
        // of the two is latest.
        for (int[] ev : new int[][] {{techDate, 80, scoreB, 0}, {1, 10, 99, 1}}) {
            DynamicObject e = obj("bid_bidevaluation", "bidproject", d.project, "billstatus", "C", "auditdate",
                new Date(ev[0] * 1000000L), "evaltype", ev[3] == 1 ? "BUSSINESS" : "TECHNICAL");
            row(e, "bidsection", "sectionname", SECTIONS[0]);
            e = save(e);
            Object s = e.getDynamicObjectCollection("bidsection").get(0);
            saved("bid_bidevaluationentry", "bidevaluation", e, "supplier", d.supplierA, "section", s, "score", n(ev[1]));
            saved("bid_bidevaluationentry", "bidevaluation", e, "supplier", d.supplierB, "section", s, "score", n(ev[2]));
            DynamicObject pc = obj("bid_priceclarify", "bidevaluation", e);
            DynamicObject ps = row(pc, "bidsection", "sectionname", SECTIONS[0]);
            // A's clarified price is 95 minus the date factor. That gives 93 for the technical
            // evaluation when techDate is 2, and 94 for the commercial one.
            row(ps, "bid_pricclarsuppdetail", "supplier", d.supplierA, "isclarify", true, "clarifyprice", n(95 - ev[0]));
            row(ps, "bid_pricclarsuppdetail", "supplier", d.supplierB, "clarifyprice", n(1)); // not clarified
            save(pc);
        }
        return d;
    }

    /** Built from the opening, scored by the latest evaluation, priced by clarification. */
    @Test
    void createsDecisionFromOpeningAndEvaluation() {
        // techDate 2 makes the technical evaluation latest. So A scores 80 with final price 93,
        // and B scores 70 keeping its tender price 90 because it is not clarified. A ranks 1 and B
        // ranks 2.
        BidTestData d = opened(1L, 70, 2);
        DynamicObject dec = decide(d);
        // Besides the header fields, this fixes control amounts of 300 including tax and 270
        // excluding it, the decision method id 1, and creator user08.
        assertEquals("A P-001 bid_decision 300 270 1 true " + d.user08.getPkValue(), String.join(" ",
            dec.getString("billstatus"), dec.getString("billno"), dec.getString("entitytypeid"),
            dec.getString("controlamount"), dec.getString("exctaxcontrolamount"), dec.getString("evaluatedecideway"),
            dec.getString("needflagnewsupplier"), dec.getString("creator")));
        assertEquals("S001:1:80:100:93,S002:2:70:90:90,", rows(dec, 0));
        assertEquals("", rows(dec, 1));
        // A's purchase-detail row from the opening, qty 10, reaches both the final and the back
        // detail of section 1.
        assertEquals("S001 10", sec(dec, 0, "supfinaldetail").get(0).getString("lpursupplier.number") + " "
            + sec(dec, 0, "supbackdetail").get(0).getInt("qty"));
        // quote history from every opening row (enable off)
        assertEquals(5, BusinessDataServiceHelper.load("bid_decipurdetailshow", "id",
            new QFilter("quotesource", "=", "open").toArray()).length);
        dec.set("billstatus", "X"); // a new decision rewrites the opening quotes
        save(dec);
        decide(d);
        assertEquals(5, BusinessDataServiceHelper.load("bid_decipurdetailshow", "id",
            new QFilter("quotesource", "=", "open").toArray()).length);

        // techDate 0 dates the technical evaluation at 0 ms, so the commercial one becomes latest.
        // B then ranks 1 with score 99 and price 90, and A ranks 2 with score 10 and final price
        // 95 − 1 = 94.
        d = opened(1L, 70, 0); // split opening: all from the (now latest) commercial evaluation
        project(d, "bidopentype", "TECHBUSINESS");
        saved("bid_bidopen", "bidproject", d.project, "billstatus", "O", "opentype", "TECHNICAL");
        assertEquals("S002:1:99:90:90,S001:2:10:100:94,", rows(decide(d), 0));
    }

    /** Rules: the two price-only decision methods rank by final price, not by score; equal scores by final price. */
    @Test
    void priceOnlyMethodsRankByFinalPrice() {
        // With the decide-way id used here, B ranks first on final price 90 against A's 93, even
        // though A scores 80 against B's 70.
        assertEquals("S002:1:70:90:90,S001:2:80:100:93,", rows(decide(opened(500440734785081344L, 70, 2)), 0));
        // With method 1 and both scores at 80, the lower final price, B's 90, breaks the tie.
        assertEquals("S002:1:80:90:90,S001:2:80:100:93,", rows(decide(opened(1L, 80, 2)), 0));
    }

    /** Rules: without an opening, suppliers come from the publish bill, the invitation or the project. */
    @Test
    void decisionSourcesWithoutOpening() {
        BidTestData d = plain("biddecision"); // the project's roll sections, purchase rows per supplier
        DynamicObject dec = decide(d);
        // Without any source bill, section 2's back detail takes the project's purchase rows, one
        // per supplier, qty 10 each.
        assertEquals("S001:10 S002:10", sec(dec, 1, "supbackdetail").stream()
            .map(r -> r.getString("pursupplier.number") + ":" + r.getInt("qty")).collect(Collectors.joining(" ")));

        d = plain("supplierinvitation", "biddecision"); // non-public: rejected invitations left out
        DynamicObject inv = obj("bid_supplierinvitation", "bidproject", d.project, "billstatus", "C");
        DynamicObject is = row(inv, "bidsection", "sectionname", SECTIONS[0]);
        row(is, "supplierentry", "supplier", d.supplierA, "invitationstatus", "CONFIRMED");
        row(is, "supplierentry", "supplier", d.supplierB, "invitationstatus", "REJECTED");
        save(inv);
        // Only the CONFIRMED supplier A remains. With no evaluation or opening, score and prices
        // stay null.
        assertEquals("S001:1:null:null:null,", rows(decide(d), 0));

        d = plain("bidpublish", "biddecision"); // an adjusting publish bill; public: rows without supplier left out
        project(d, "bidmode", saved("bid_bidmode", "ispublic", true));
        // The publish bill in status J is the one used. Its row without a supplier is skipped,
        // leaving only B.
        DynamicObject pub = obj("bid_bidpublish", "bidproject", d.project, "billstatus", "J");
        DynamicObject ps = row(pub, "bidsection", "sectionname", SECTIONS[0]);
        row(ps, "supplierentry", "supplier", d.supplierB);
        row(ps, "supplierentry");
        save(pub);
        assertEquals("S002:1:null:null:null,", rows(decide(d), 0));

        d = BidTestData.project("biddecision"); // no decision method anywhere: rows stay unranked
        assertEquals("S001:0:null:null:null,S002:0:null:null:null,", rows(decide(d), 0));

        // The evaluation is audited but has no score rows, so suppliers are still ranked 1 and 2
        // while scores stay null.
        d = plain("bidevaluation", "biddecision"); // an audited evaluation without score rows: no scores
        saved("bid_bidevaluation", "bidproject", d.project, "billstatus", "C");
        assertEquals("S001:1:null:null:null,S002:2:null:null:null,", rows(decide(d), 0));

        d = plain("bidopen", "biddecision"); // no source bill: nothing is created
        // With the bidopen step on, no opening saved and the project's bidproject value set to
        // false, no decision is created.
        project(d, "bidproject", false);
        assertNull(decide(d));
    }

    /** Quote history from online bids (enable on) and clarifications, with the change per quote. */
    @Test
    void quoteHistoryFromOnlineBids() {
        // Turns on the app parameter enable for org 100000. With it on, the online bid below
        // supplies the tenonline quote.
        SystemParamServiceHelper.saveAppParameter("bid", 100000L, "enable", true);
        BidTestData d = plain("biddecision");
        project(d, "currency", saved("bd_currency", "amtprecision", 2));
        Object p = d.project.getPkValue();
        DynamicObject ob = obj("ten_online_bid", "bidproject", p, "supplier", d.supplierA, "biddate", new Date(1000),
            "tenderstatus", "TENDERED", "backbidtype", "TECHANDBUSS", "listrounds", "2");
        row(ob, "sectionentry", "sectionname", SECTIONS[0], "currentroundflag", true);
        ob = save(ob);
        for (String type : new String[] {"BUSSINESS", "TECHNICAL"}) { // the technical row gives no quote
            saved("ten_online_bid_detail", "bidproject", p, "onlinebidid", ob.getPkValue(), "sectionname", SECTIONS[0],
                "sectionstatus", "TENDERED", "backbidtype", type, "tenderprice", n(type.charAt(0) == 'T' ? 50 : 100));
        }
        DynamicObject q = obj("ten_questionclarify", "bidproject", p, "resubmisstenders", true, "replystatus", "C",
            "submitdate", new Date(2000), "tenderprice", new BigDecimal("87.66"));
        row(row(q, "bidsection", "sectionname", SECTIONS[0]), "supplierdetail", "pursupplier", d.supplierA);
        save(q);
        for (String src : new String[] {"bustalk", "tenonline"}) { // a talk quote, and a stale online row
            saved("bid_decipurdetailshow", "bidproject", p, "quotesource", src, "supplier", d.supplierA,
                "sectionname", SECTIONS[0], "datetimefield", new Date(src.length() * 1000), "inclutaxamount", n(99));
        }
        DynamicObject a = sec(decide(d), 0, "supplierentry").get(0);
        assertEquals("2 2", a.getString("techrounds") + " " + a.getString("bussrounds"));
        // The merge function joins duplicate sources with ";", so a leftover stale tenonline row
        // would show up in the string.
        Map<String, String> change = Arrays.stream(BusinessDataServiceHelper.load("bid_decipurdetailshow", "id", null))
            .collect(Collectors.toMap(r -> r.getString("quotesource"), r -> r.getString("decline_dec") + " "
                + r.getBigDecimal("inclutaxamount").intValue(), (x, y) -> x + ";" + y, TreeMap::new));
        // The quotes in time order are online 100 at 1000 ms, clarification 87.66 at 2000 ms and
        // talk 99 at 7000 ms. Each change is measured from the previous quote: (100 − 87.66) / 100
        // = 12.34% down, and (99 − 87.66) / 87.66 ≈ 12.94% up. The stale 99 online row gives way
        // to the bid's 100 at 0.00%.
        assertEquals("{bustalk=12.94% ↑ 99, questionclarify=12.34% ↓ 87, tenonline=0.00% 100}", change.toString());
    }

    /** A saved decision of the project: in both sections A is recommended and B is not. */
    private static DynamicObject decision(BidTestData d, String status) {
        DynamicObject dec = obj("bid_decision", "bidproject", d.project, "billstatus", status);
        for (String name : SECTIONS) {
            DynamicObject s = row(dec, "bidsection", "sectionname", name);
            row(s, "supplierentry", "supplier", d.supplierA, "isrecommended", true);
            row(s, "supplierentry", "supplier", d.supplierB, "isrecommended", false);
        }
        return save(dec);
    }

    /** The to-do goes to the members holding duty 08, for the project's live decision only. */
    @Test
    void sendsDecisionToDoToDutyEightMembers() {
        BidTestData d = BidTestData.project();
        // Adds user15 with duties 13 and 08. The recipients become user08 and user15.
        row(d.project, "memberentity", "user", d.user15, "respbusiness", "13,08");
        d.project = save(d.project);
        saved("msg_scenechannel", "scene", "createbiddeci", "entitynumber", "bid_decision", "notifytype", "email");
        // The XX decision is skipped; the message's business id is the decision in status A.
        decision(d, "XX");
        DynamicObject dec = decision(d, "A");
        svc.sendMessage(d.project);
        List<MessageInfo> sent = MessageCenterServiceHelper.getMessages();
        assertEquals(1, sent.size());
        MessageInfo m = sent.get(0);
        assertEquals(new HashSet<>(Arrays.asList(d.user08.getLong("id"), d.user15.getLong("id"))),
            new HashSet<>(m.getUserIds()));
        assertEquals(dec.getPkValue(), m.getBizDataId());
        assertEquals("bid_decision createbiddeci save email null",
            String.join(" ", m.getEntityNumber(), m.getTag(), m.getOperation(), m.getNotifyType(), m.getTitle()));
    }

    /** Invalidating the audited decision takes the recommended suppliers' wins back. */
    @Test
    void invalidatingAuditedDecisionTakesWinsBack() {
        BidTestData d = BidTestData.project();
        Map<Long, Integer> wins = new HashMap<>();
        wins.put(d.supplierA.getLong("id"), 3);
        wins.put(d.supplierB.getLong("id"), 1);
        // Seeds won counts of 3 for A and 1 for B.
        svc.insertRecommendStatisticaddOne(wins, "bid_decision");
        decision(d, "A");
        svc.invalidBidDecision(d.project.getLong("id"), "bid_decision"); // not audited: nothing changes
        assertEquals("3 1", won(d.supplierA) + " " + won(d.supplierB));
        // Only the audited decision counts. A is recommended in both of its sections, so A falls
        // by 2, from 3 to 1, while B, never recommended, stays at 1.
        decision(d, "C");
        svc.invalidBidDecision(d.project.getLong("id"), "bid_decision");
        assertEquals("1 1", won(d.supplierA) + " " + won(d.supplierB));
    }

    private static int won(DynamicObject supplier) {
        return new SupplierStatisticServiceImpl().getSupplierStatistic(supplier.getLong("id"), "bid_decision")
            .getInt("wonqty");
    }

    /** Status; signing marks every section and the recommended suppliers. */
    @Test
    void savesStatusAndSigning() {
        Object id = decision(BidTestData.project(), "A").getPkValue();
        // AUDITED is stored as C. Signing marks each section SIGNED and sets issignagreement to
        // "1" only on the recommended row, leaving B's row null.
        svc.saveBillStatus(id, BillStatusEnum.AUDITED);
        svc.saveIsSignagreementStatus(id);
        DynamicObject dec = load(id, "bid_decision");
        assertEquals("C", dec.getString("billstatus"));
        for (int i = 0; i < 2; i++) {
            assertEquals("SIGNED", dec.getDynamicObjectCollection("bidsection").get(i).getString("signstatus"));
            assertEquals(Arrays.asList("1", null), sec(dec, i, "supplierentry").stream()
                .map(r -> r.getString("issignagreement")).collect(Collectors.toList()));
        }
    }

    /**
     * getBidEvaluationId returns the C evaluation over the A one. getBidDecisionByProjectId
     * returns the A decision rather than the XX one. getBidDecisionSingle loads under the stored
     * entitytypeid, here rebm_decision.
     */
    @Test
    void looksUpDecisionData() {
        BidTestData d = BidTestData.project();
        Long p = d.project.getLong("id");
        decision(d, "XX");
        DynamicObject dec = decision(d, "A");
        Long id = dec.getLong("id");
        saved("bid_bidevaluation", "bidproject", p, "billstatus", "A");
        Object ev = saved("bid_bidevaluation", "bidproject", p, "billstatus", "C").getPkValue();
        assertEquals(p, svc.getBidProjectId(id));
        assertEquals(ev, svc.getBidEvaluationId(p));
        assertEquals(id, svc.getBidDecisionByProjectId(p, "id").getPkValue());
        dec.set("entitytypeid", "rebm_decision");
        save(dec);
        assertEquals("rebm_decision", svc.getBidDecisionSingle(id).getDataEntityType().getName());
    }

    /** Unfinished when the project uses documents and one is neither audited nor void. */
    @Test
    void checksBidDocumentsFinished() {
        BidTestData d = BidTestData.project("biddocument");
        Object id = decision(d, "A").getPkValue();
        // A decision id that does not exist, -1, reads as finished.
        assertTrue(svc.checkBidDocFinished(-1L));
        saved("bid_biddocument_edit", "bidproject", d.project, "billstatus", "X");
        DynamicObject doc = saved("bid_biddocument_edit", "bidproject", d.project, "billstatus", "A");
        // The X document is ignored and the A document makes the check false; once that document
        // is saved as C, the check is true.
        assertFalse(svc.checkBidDocFinished(id));
        doc.set("billstatus", "C");
        save(doc);
        assertTrue(svc.checkBidDocFinished(id));
    }
}
