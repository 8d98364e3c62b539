/*
 * Tests OnlineBidEvalServiceImpl. The service creates one online evaluation bill for each expert
 * on a project's open bill, with sections, supplier rows, score item rows and the tender files.
 * The tests check the rules for type, dark mark, creator and round, and the deleting, voiding and
 * score saving. They also cover carrying scores to the evaluation report and back, the lookups,
 * and the state checks. setUp fills the shared fields d and open, which the helpers evals, expert
 * and creators read, so it must run before them in each test. Results are read back ordered by
 * billno, or by section seq then entryseq, and joined into strings for comparison.
 */
package kd.scm.bid.business.bill.serviceImpl;

import static kd.scm.bid.business.BidTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.*;
import kd.scm.bid.business.BidTestData;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.common.enums.BidStepEnum;

class OnlineBidEvalServiceImplTest {

    private final IOnlineBidEvalService svc = new OnlineBidEvalServiceImpl();
    private BidTestData d;
    /**
     * Both d and open are set by setUp and replaced on each call, so a test that calls setUp again
     * works on the new project.
     */
    private DynamicObject open;

    @BeforeEach
    void reset() {
        BidTestData.reset();
    }

    /** A project, its open bill and dark settings; with create, the evaluations. */
    private DynamicObject[] setUp(String openType, String darkType, boolean create) {
        d = project("bidopen", "bidevaluation");
        open = d.bidOpen(openType);
        // Links a dark setting to the open bill. Whether bills are dark depends on this switch and
        // on the dark type matching the evaluation.
        saved("bid_biddark", "bidopen", open, "darkonlinebideval", true, "darktype", darkType);
        if (create) {
            svc.createByLastStep(d.project);
        }
        return evals();
    }

    private DynamicObject[] evals() {
        // Ordered by billno, so index 2 is the third expert's bill, "P-001_3".
        return BusinessDataServiceHelper.load("bid_onlinebideval", "id", by("bidproject", d.project), "billno");
    }

    private static QFilter[] by(String field, DynamicObject o) {
        // Builds a single-equals filter on the record's primary key, as the array the query
        // helpers take.
        return new QFilter(field, "=", o.getPkValue()).toArray();
    }

    private static DynamicObjectCollection rows(String entity, String fields, DynamicObject eval) {
        // Sorting by section seq then entryseq keeps the joined strings stable.
        return QueryServiceHelper.query(entity, fields, by("onlinebideval", eval), "section.seq,entryseq");
    }

    private static String cells(String entity, String fields, DynamicObject eval) {
        return cells(rows(entity, fields, eval), fields);
    }

    private static String cells(DynamicObjectCollection rows, String fields) {
        // Fields of a row are joined by '/' and rows by spaces. For example, "S001/标段一 S002/标段一".
        StringJoiner out = new StringJoiner(" ");
        for (DynamicObject r : rows) {
            StringJoiner v = new StringJoiner("/");
            for (String f : fields.split(",")) {
                v.add(r.getString(f));
            }
            out.add(v.toString());
        }
        return out.toString();
    }

    private static DynamicObject set(DynamicObject o, String field, Object value) {
        // Returns the saved object; callers that keep using it reassign from the result.
        o.set(field, value);
        return save(o);
    }

    private Long expert(int row) {
        // Reads the expert id from the given row of the open bill's expert entry; row order
        // decides which expert is meant.
        return (Long) open.getDynamicObjectCollection("bidopen_proficient").get(row).get("proficient.id");
    }

    /** Per evaluation: evaltype, technical/commercial score rows, isdark. */
    private String summary() {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject e : evals()) {
            String types = cells("bid_onlinescoredetail", "type", e);
            // split with limit -1 keeps trailing empty pieces, so pieces minus one is the count of
            // matches. For example, "TECHNICAL TECHNICAL" split on "TECH" gives 3 pieces, so the
            // count is 2.
            sb.append(e.getString("evaltype")).append(' ').append(types.split("TECH", -1).length - 1).append('/')
                .append(types.split("COMM", -1).length - 1).append(' ').append(e.getBoolean("isdark")).append(';');
        }
        return sb.toString();
    }

    /** One bill per expert of the open bill, with sections, supplier and score rows and the tender files. */
    @Test
    void createsOneEvaluationPerExpert() {
        setUp("MULTI", "MULTI", false);
        // A technical tender file for supplier A in the first section; every evaluation bill
        // should get it.
        DynamicObject file = saved("bid_supplier_file", "supplier", d.supplierA, "section",
            open.getDynamicObjectCollection("bidsection").get(0).getPkValue(), "filetype", "techFile");
        attachment("bid_supplier_file", file.getPkValue(), "attachmentpanelap", "t.pdf");
        svc.createByLastStep(d.project);

        DynamicObject[] e = evals();
        DynamicObject both = e[2];
        assertEquals("P-001_3", both.getString("billno"));
        assertEquals(expert(2), both.get("bidevaluator.id"));
        assertEquals(open.getPkValue(), both.get("bidopenid"));
        assertEquals("第一轮在线评标", both.getString("listrounds"));
        // Each supplier appears once per section, section by section.
        assertEquals("S001/标段一 S002/标段一 S001/标段二 S002/标段二",
            cells("bid_onlinesupplierdetail", "supplier.number,section.sectionname", both));
        // The three experts are technical, commercial and both. Two sections times two suppliers
        // times two items gives 8 rows for each kind, so the both bill has 8 and 8.
        assertEquals("TECHNICAL 8/0 true;BUSSINESS 0/8 true;MULTI 8/8 true;", summary());
        for (DynamicObject x : e) {
            List<Map<String, Object>> att = AttachmentServiceHelper.getAttachments("bid_onlinebideval",
                x.getPkValue(), "attachmentpanelap");
            assertEquals("t.pdf", att.get(0).get("name"));
            assertEquals(1, att.size());
        }
    }

    /**
     * Rules: evaluation type, score items and dark mark follow the latest opening's type, the dark setting and the
     * expert's kind; invalid and non-tendering suppliers get no rows.
     */
    @Test
    void typeItemsDarkAndSuppliersFollowOpenBill() {
        // A technical opening with a technical dark type gives two technical bills, both dark.
        setUp("TECHNICAL", "TECHNICAL", true);
        assertEquals("TECHNICAL 8/0 true;TECHNICAL 8/0 true;", summary());
        setUp("BUSSINESS", "TECHNICAL", false);
        set(d.bidOpen("TECHNICAL"), "auditdate", new Date(0));
        // The older technical opening has an epoch audit date, so the business opening is used.
        // Its type does not match the technical dark type, so the bills are not dark.
        svc.createByLastStep(d.project);
        assertEquals("BUSSINESS 0/8 false;BUSSINESS 0/8 false;", summary());
        setUp("MULTI", "MULTI", false);
        set(BusinessDataServiceHelper.loadSingle("bid_biddark", by("bidopen", open)), "darkonlinebideval", false);
        // With darkonlinebideval switched off, no bill is dark whatever the type.
        svc.createByLastStep(d.project);
        assertEquals("TECHNICAL 8/0 false;BUSSINESS 0/8 false;MULTI 8/8 false;", summary());
        setUp("MULTI", "TECHNICAL", false);
        DynamicObjectCollection secs = open.getDynamicObjectCollection("bidsection");
        // An invalid supplier in section one and a non-tendering one in section two leave one
        // supplier per section. That halves every count to 4.
        secs.get(0).getDynamicObjectCollection("supplierentry").get(1).set("supplier_isinvalid", true);
        secs.get(1).getDynamicObjectCollection("supplierentry").get(1).set("supplier_istender", false);
        save(open);
        svc.createByLastStep(d.project);
        assertEquals("TECHNICAL 4/0 false;BUSSINESS 0/4 false;MULTI 4/4 false;", summary());
        assertEquals("S001 S001", cells("bid_onlinesupplierdetail", "supplier.number", evals()[2]));
    }

    /** Re-creation for one expert: the round after that expert's voided evaluations (not another's of its kind). */
    @Test
    void recreationNumbersRoundAfterVoidedOnes() {
        setUp("MULTI", "MULTI", false);
        DynamicObject second = open.getDynamicObjectCollection("bidopen_proficient").get(1);
        // The second expert becomes technical only, so experts 0 and 1 are both technical.
        second.set("proficient_technical", true);
        second.set("proficient_commercial", false);
        open = save(open);
        svc.createByLastStep(d.project);
        DynamicObject[] e = evals();
        set(e[0], "billstatus", "XX");
        set(e[1], "billstatus", "XX");
        // Both technical bills are voided as XX, then only expert 0 is re-created.
        svc.createByLastStepWhenDelete(d.project, expert(0), (Long) open.getPkValue(), "delete");
        DynamicObject[] again = evals();
        assertEquals(4, again.length);
        // Ordered by billno, the new bill sits at index 1. It counts only expert 0's voided bill,
        // not expert 1's of the same kind, so it is round two.
        assertEquals(expert(0), again[1].get("bidevaluator.id"));
        assertEquals("第二轮在线评标", again[1].getString("listrounds"));
        assertEquals(e[0].getPkValue(), again[1].get("sourcebillid"));
        set(again[1], "billstatus", "XX");
        // With two of expert 0's bills now voided, the next re-creation is round three.
        svc.createByLastStepWhenDelete(d.project, expert(0), (Long) open.getPkValue(), "delete");
        assertEquals("第三轮在线评标", evals()[2].getString("listrounds"));
    }

    /** The bill's creator is the technical (13) or commercial (14) lead by expert kind and bill type, else 07. */
    @Test
    void creatorFollowsExpertKindAndLeads() {
        // For a MULTI opening with leads, the technical and multi bills get the technical lead and
        // the commercial bill gets the commercial lead.
        assertEquals("技术负责人 商务负责人 技术负责人", creators("MULTI", true));
        assertEquals("商务负责人 商务负责人", creators("BUSSINESS", true));
        // Without the leads, every bill falls back to the duty 07 member.
        assertEquals("评标人 评标人 评标人", creators("MULTI", false));
    }

    /** Creators of the bills from an open bill of the type; user07 holds only 07, the leads 13 and 14 are others. */
    private String creators(String openType, boolean leads) {
        setUp(openType, "MULTI", false);
        // The fourth member row is given duty 07; the leads with duties 13 and 14 are added as
        // separate users.
        d.project.getDynamicObjectCollection("memberentity").get(3).set("respbusiness", "07");
        if (leads) {
            row(d.project, "memberentity", "user", saved("bos_user", "name", "技术负责人"), "respbusiness", "13");
            row(d.project, "memberentity", "user", saved("bos_user", "name", "商务负责人"), "respbusiness", "14");
        }
        svc.createByLastStep(save(d.project));
        StringJoiner s = new StringJoiner(" ");
        for (DynamicObject e : evals()) {
            s.add(e.getString("creator.name"));
        }
        return s.toString();
    }

    /** Not-started evaluations go with their rows; the rest are voided (XX kept). */
    @Test
    void deletesUnstartedAndVoids() {
        set(setUp("MULTI", "MULTI", true)[0], "billstatus", "B");
        // The first bill is set to B (started). Only the other two are deleted with their rows,
        // leaving the technical bill's 8 score rows and 4 supplier rows.
        assertTrue(svc.deleteNextStepUnStarted(d.project));
        assertEquals(1, evals().length);
        assertEquals(8, QueryServiceHelper.query("bid_onlinescoredetail", "id", null).size());
        assertEquals(4, QueryServiceHelper.query("bid_onlinesupplierdetail", "id", null).size());
        // An extra XX bill checks that voiding keeps an existing XX status while the started bill
        // becomes X.
        saved("bid_onlinebideval", "bidproject", d.project, "billno", "z", "billstatus", "XX");
        svc.saveOnlineBidEvalInvalidStatus((Long) d.project.getPkValue());
        assertEquals("X", evals()[0].getString("billstatus"));
        assertEquals("XX", evals()[1].getString("billstatus"));
    }

    /** Item scores and the per supplier and section totals land on the expert's rows. */
    @Test
    void savesExpertScores() {
        DynamicObject both = setUp("MULTI", "MULTI", true)[2];
        List<HashMap<String, Object>> scores = new ArrayList<>();
        Map<String, HashMap<String, Object>> totals = new LinkedHashMap<>();
        // Scores each item with its entryseq, which runs 1 to 8 within a section.
        for (DynamicObject r : svc.listOnlineScoreDetails((Long) both.getPkValue(),
            "section,supplier,evalitem,type,entryseq", "bid")) {
            BigDecimal v = r.getBigDecimal("entryseq");
            scores.add(map("section", r.get("section"), "evalitemid", r.get("evalitem"), "supplierid_",
                r.getString("supplier"), "suppscore_", v));
            // Totals are keyed by section and supplier. Technical items add to technicalscore, the
            // rest to commercialscore, and both add to totalscore.
            HashMap<String, Object> t = totals.computeIfAbsent(r.getString("section") + r.get("supplier"),
                k -> map("section", r.get("section"), "supplierid_", r.get("supplier")));
            t.merge("TECHNICAL".equals(r.getString("type")) ? "technicalscore" : "commercialscore", v, ADD);
            t.merge("totalscore", v, ADD);
        }
        svc.saveSupplierScoreDetail(scores, new ArrayList<>(totals.values()));
        // Per section, the first supplier's items 1 to 4 give 1+2=3 technical, 3+4=7 commercial
        // and 10 total. The second supplier's items 5 to 8 give 11, 15 and 26.
        assertEquals("3/7/10 11/15/26 3/7/10 11/15/26",
            cells("bid_onlinesupplierdetail", "technicalscore,commercialscore,totalscore", both));
        assertEquals("1 2 3 4 5 6 7 8 1 2 3 4 5 6 7 8", cells("bid_onlinescoredetail", "score", both));
    }

    /**
     * Merge function that sums two BigDecimal values; it casts both, so the map values must be
     * BigDecimal.
     */
    private static final java.util.function.BinaryOperator<Object> ADD = (a, b) -> ((BigDecimal) a).add(
        (BigDecimal) b);

    private static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> m = new HashMap<>();
        // Reads key and value pairs; an odd count of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /**
     * Online scores go to the rows of that expert, supplier and section of the report that the opening step
     * made; delete puts 0 there.
     */
    @Test
    void carriesScoresToReportAndBack() {
        DynamicObject both = setUp("MULTI", "MULTI", true)[2];
        for (DynamicObject r : BusinessDataServiceHelper.load("bid_onlinesupplierdetail", "id",
            by("onlinebideval", both))) {
            // Each supplier row gets technicalscore from its entryseq and commercialscore from its
            // section seq, so the copied values show where each one landed.
            r.set("technicalscore", r.get("entryseq"));
            set(r, "commercialscore", r.get("section.seq"));
        }
        open = set(open, "billstatus", "O");
        // Putting the open bill in O and running the opening step creates the evaluation report
        // whose sections are used below.
        new BidOpenServiceImpl().createNextStep(d.project, BidStepEnum.BidOpen);
        for (DynamicObject s : BusinessDataServiceHelper.loadSingle("bid_bidevaluation", by("bidproject", d.project))
            .getDynamicObjectCollection("bidsection")) {
            for (int x = 0; x < 3; x += 2) {
                for (DynamicObject sup : new DynamicObject[] {d.supplierA, d.supplierB}) {
                    // Report rows for experts 0 and 2, each section and both suppliers start at 9
                    // and 9.
                    saved("bid_bidevalscoredetail", "proficient", expert(x), "supplier", sup, "section",
                        s.getPkValue(), "technicalscore", 9, "commercialscore", 9);
                }
            }
        }
        svc.updateBidEvaluationSupplierScore(d.project, Collections.singletonList((Long) both.getPkValue()), "MULTI");
        // Rows are ordered by expert, section and supplier. Expert 0 keeps 9/9, while expert 2's
        // rows take entryseq and section seq: 1/1 and 2/1 in section one, 1/2 and 2/2 in section
        // two.
        assertEquals("9/9 9/9 9/9 9/9 1/1 2/1 1/2 2/2", report());
        svc.deleteBidEvaluationSupplierScore(d.project, (Long) both.getPkValue(), "MULTI");
        assertEquals("9/9 9/9 9/9 9/9 0/0 0/0 0/0 0/0", report());
    }

    private String report() {
        String f = "technicalscore,commercialscore";
        // Reads every report score row, ordered by expert, section seq and supplier number.
        return cells(QueryServiceHelper.query("bid_bidevalscoredetail", f, null, "proficient,section.seq,supplier.number"),
            f);
    }

    /** Lookups by bill, section and score item, in entryseq order. */
    @Test
    void looksUpEvaluationRows() {
        DynamicObject both = setUp("MULTI", "MULTI", true)[2];
        Long id = (Long) both.getPkValue();
        Long sec = (Long) both.getDynamicObjectCollection("bidsection").get(0).getPkValue();
        assertEquals("P-001_3", svc.getOnlineBidEval(id).getString("billno"));
        assertEquals("S001 S002", cells(svc.listOnlineSupplierDetailBySections(sec, "supplier.number",
            "bid_project"), "supplier.number"));
        assertEquals("t1 t2 c1 c2 t1 t2 c1 c2", cells(svc.listOnlineScoreDetailBySections(sec, "evalitem.item",
            "bid"), "evalitem.item"));
        // The c2 item exists once for each of the two suppliers in the section.
        assertEquals(2, svc.oneOnlineScoreDetailBySections(sec, "id", "c2", "bid").size());
        DynamicObjectCollection all = svc.listOnlineScoreDetails(id, "evalitem", "bid");
        // The both bill has 2 sections times 2 suppliers times 4 items, which is 16 rows.
        assertEquals(16, all.size());
        assertEquals("c1", svc.getEvalItemDetail(all.get(4).getLong("evalitem")).getString("item"));
        // The section has two commercial items, c1 and c2.
        assertEquals(2, svc.getTypeItemCount(sec, "COMMERCIAL"));
        set(both, "billstatus", "XX");
        // With one of the three bills set to XX, the lookup returns the other two.
        assertEquals(2, svc.listOnlineBidEvalByProjectId((Long) d.project.getPkValue()).length);
    }

    /** The report and the online evaluations, not started or started. */
    @Test
    void checksStates() {
        setUp("MULTI", "MULTI", false);
        // Without evaluation bills there is nothing unstarted.
        assertFalse(svc.checkOnlineBidEvalHasUnStarted(d.project));
        svc.createByLastStep(d.project);
        assertTrue(svc.checkOnlineBidEvalHasUnStarted(d.project));
        assertFalse(svc.checkOnlineBidEvalUnStarted(d.project));
        set(evals()[0], "billstatus", "B");
        // After one bill is set to B, checkOnlineBidEvalUnStarted turns true.
        assertTrue(svc.checkOnlineBidEvalUnStarted(d.project));
        // With no report saved, the report check gives true.
        assertTrue(svc.checkBidEvaluationUnStarted(d.project, null));
        DynamicObject rep = saved("bid_bidevaluation", "bidproject", d.project, "evaltype", "MULTI",
            "billstatus", "A");
        assertTrue(svc.checkBidEvaluationUnStarted(d.project, "MULTI"));
        set(rep, "billstatus", "C");
        // Once the MULTI report is in C the MULTI check is false. The TECHNICAL check stays true,
        // since no report of that type exists.
        assertFalse(svc.checkBidEvaluationUnStarted(d.project, "MULTI"));
        assertTrue(svc.checkBidEvaluationUnStarted(d.project, "TECHNICAL"));
    }
}
