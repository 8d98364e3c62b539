/*
 * Exercises the negotiation-round service on bid_bustalk bills, with BidTestData.reset() called
 * before each test. Most tests build a project through talkProject, then save rounds or related
 * bills with the saved, obj, row and save helpers. Each test calls one service method and reads
 * the outcome back through the service's own getters or through QueryServiceHelper. Rounds are
 * told apart by judge_num and billstatus: the round helper writes them per project and rounds
 * lists them. Attachments and to-do messages are checked through AttachmentServiceHelper and
 * MessageCenterServiceHelper.
 */
package kd.scm.bid.business.bill.serviceImpl;

import static kd.scm.bid.business.BidTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.business.BidTestData;
import kd.scm.bid.common.enums.BidStepEnum;

class BidBustalkServiceImplTest {

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own service object.
     */
    private final BidBustalkServiceImpl service = new BidBustalkServiceImpl();

    @BeforeEach
    void reset() {
        BidTestData.reset();
    }

    private static BidTestData talkProject() {
        // Enables only the evaluation, talk and decision steps. bidDocFinished relies on
        // biddocument being absent from this list.
        return BidTestData.project("bidevaluation", "bidbustalk", "biddecision");
    }

    /** A saved round of the project, with the given judge_num, status and (optional) auditor. */
    private static DynamicObject round(DynamicObject project, int judge, String status, Object auditor) {
        // createtime grows with judge, so creation order matches round order. For example, judge 2
        // gives new Date(2000), which is later than round 1's new Date(1000).
        return saved("bid_bustalk", "bidproject", project, "judge_num", judge, "billstatus", status,
            "auditor", auditor, "createtime", new Date(1000L * judge));
    }

    private static DynamicObjectCollection rounds(DynamicObject project) {
        // Filters on this project only and sorts ascending by judge_num, so get(0) is the first
        // round and get(2) the third. creator comes back as a raw value, which is why the
        // next-judge check compares it with get rather than getDynamicObject.
        return QueryServiceHelper.query("bid_bustalk", "id,judge_num,judge_num_name,billstatus,billno,org,creator",
            new QFilter[] {new QFilter("bidproject.id", "=", project.getPkValue())}, "judge_num asc");
    }

    private static List<Object> names(String form, Object pk, String panel) {
        List<Object> names = new ArrayList<>();
        // Keeps the attachments in the order the helper returns them, so a one-name list can be
        // compared directly with Arrays.asList.
        for (Map<String, Object> a : AttachmentServiceHelper.getAttachments(form, pk, panel)) {
            names.add(a.get("name"));
        }
        return names;
    }

    /** The step after evaluation creates the first round from the project. */
    @Test
    void firstRoundFromStepWorkflow() {
        BidTestData d = talkProject();
        // Creating the step after evaluation is what yields the talk round. The asserts pin its
        // defaults: judge_num 0 named 首次谈判, status A, bill number P-001, org 100000, creator
        // user15, and both project sections copied in order with seq counting from 1.
        new BidEvaluationServiceImpl().createNextStep(d.project, BidStepEnum.BidEvaluation);
        DynamicObjectCollection list = rounds(d.project);
        assertEquals(1, list.size());
        DynamicObject r = service.getBustalkById(list.get(0).getLong("id"));
        assertEquals(0, r.getInt("judge_num"));
        assertEquals("首次谈判", r.getString("judge_num_name"));
        assertEquals("A", r.getString("billstatus"));
        assertEquals("P-001", r.getString("billno"));
        assertEquals(100000L, r.getLong("org.id"));
        assertEquals(d.user15.getPkValue(), r.getDynamicObject("creator").getPkValue());
        assertEquals("bid_bustalk", r.getString("entitytypeid"));
        assertEquals(d.project.getPkValue(), r.getDynamicObject("bidproject").getPkValue());
        DynamicObjectCollection secs = r.getDynamicObjectCollection("bidsection");
        assertEquals(2, secs.size());
        assertEquals("标段二", secs.get(1).getString("sectionname"));
        assertEquals(2, secs.get(1).getInt("seq"));
    }

    /** Rules: a round only when none exists or the newest is audited; numbered after the rounds before. */
    @Test
    void newRoundOnlyAfterAuditedRound() {
        BidTestData d = talkProject();
        // r0 is in B, not audited, so the createByLastStep call below adds nothing and the count
        // stays 1. Only after r0 is saved in C does a second round appear, with judge_num 1 and
        // the name 第2轮谈判, which is judge_num plus one.
        DynamicObject r0 = round(d.project, 0, "B", null);
        service.createByLastStep(d.project, BidStepEnum.BidEvaluation);
        assertEquals(1, rounds(d.project).size());
        r0.set("billstatus", "C");
        save(r0);
        service.createByLastStep(d.project, BidStepEnum.BidEvaluation);
        DynamicObjectCollection list = rounds(d.project);
        assertEquals(2, list.size());
        assertEquals(1, list.get(1).getInt("judge_num"));
        assertEquals("第2轮谈判", list.get(1).getString("judge_num_name"));

        // createNextJudge returns false for a freshly built project that has no rounds. For
        // d.project, which holds rounds 0 and 1, it returns true and adds judge_num 2 named 第3轮谈判,
        // created by user15.
        assertFalse(service.createNextJudge(talkProject().project.getLong("id")));
        assertTrue(service.createNextJudge(d.project.getLong("id")));
        list = rounds(d.project);
        assertEquals(3, list.size());
        assertEquals(2, list.get(2).getInt("judge_num"));
        assertEquals("第3轮谈判", list.get(2).getString("judge_num_name"));
        assertEquals(d.user15.getPkValue(), list.get(2).get("creator"));
    }

    /** Round queries find the right round of the right project. */
    @Test
    void roundQueries() {
        DynamicObject p = talkProject().project;
        // A round on another project with the highest judge_num, 5. If the queries ignored the
        // project filter, this round would win the max lookup.
        round(talkProject().project, 5, "B", null);
        Long pid = p.getLong("id");
        DynamicObject r0 = round(p, 0, "D", null);
        DynamicObject r1 = round(p, 1, "C", null);
        DynamicObject r2 = round(p, 2, "C", null);
        // The max lookup returns a row whose id is r2. The previous-round lookup for judge 2 gives
        // r1, and for judge 0 gives null because nothing comes before the first round.
        assertEquals(r2.getPkValue(), service.findMaxJudgenumBustalk(pid).get("id"));
        assertEquals(r1.getPkValue(), service.findPrevJudgenumBustalk(pid, 2).getPkValue());
        assertNull(service.findPrevJudgenumBustalk(pid, 0));
        // The project listing comes back newest first, descending by judge_num: r2, r1, r0.
        assertEquals(Arrays.asList(r2.getPkValue(), r1.getPkValue(), r0.getPkValue()),
            Arrays.asList(ids(service.findBustalkByBidprojectId(pid))));
        assertEquals("D", service.getBustalkById((Long) r0.getPkValue(), "billstatus").getString("billstatus"));
        // findBustalkByUnaudit is true while r0 sits in D, and false only once every round, r3
        // included, is in C.
        assertTrue(service.findBustalkByUnaudit(pid));
        // The ExpFirst checks pin down its result for these status mixes. It is false when only
        // the first round is outside C, true once round 3 is in B, and false again after round 0
        // is saved in C while round 3 stays B.
        assertFalse(service.findBustalkByUnauditExpFirst(pid));
        DynamicObject r3 = round(p, 3, "B", null);
        assertTrue(service.findBustalkByUnauditExpFirst(pid));
        r0.set("billstatus", "C");
        save(r0);
        assertFalse(service.findBustalkByUnauditExpFirst(pid));
        r3.set("billstatus", "C");
        save(r3);
        assertFalse(service.findBustalkByUnaudit(pid));
    }

    private static Object[] ids(DynamicObjectCollection rows) {
        // Keeps the service's row order, so the list comparison above checks the service's sort.
        Object[] ids = new Object[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).get("id");
        }
        return ids;
    }

    /** Closing rounds; a round without auditor goes back to A, except for F on several rounds. */
    @Test
    void closeRounds() {
        DynamicObject p = talkProject().project;
        Long pid = p.getLong("id");
        DynamicObject r0 = round(p, 0, "B", null);
        // Only r0 exists at this point and has no auditor, so asking for C puts it back to A. On
        // the next call r1, which has an auditor, reaches C while r0 stays A. Asking for F then
        // sets both rounds to F regardless of auditor.
        service.updateBustalkComplete(service.findBustalkByBidprojectId(pid), "C", null);
        assertEquals("A", status(r0));
        DynamicObject r1 = round(p, 1, "B", saved("bos_user", "name", "审核人"));
        service.updateBustalkComplete(service.findBustalkByBidprojectId(pid), "C", null);
        assertEquals("A", status(r0));
        assertEquals("C", status(r1));
        service.updateBustalkComplete(service.findBustalkByBidprojectId(pid), "F", null);
        assertEquals("F", status(r0));
        assertEquals("F", status(r1));
    }

    private String status(DynamicObject round) {
        // Reloads through the service by pk, so the status read is the stored one rather than the
        // stale r0 and r1 objects held by the test.
        return service.getBustalkById((Long) round.getPkValue()).getString("billstatus");
    }

    /** Bid documents are finished unless the step is on and one is not C, X or XX. */
    @Test
    void bidDocFinished() {
        DynamicObject off = talkProject().project;
        // talkProject has no biddocument step, so an unfinished A document still counts as
        // finished.
        saved("bid_biddocument_edit", "bidproject", off, "billstatus", "A");
        assertTrue(service.checkBidDocFinished(off.getLong("id")));
        DynamicObject p = project("biddocument").project;
        // Documents in C, X and XX all count as finished. Saving the C document back to B makes
        // the check false.
        DynamicObject doc = saved("bid_biddocument_edit", "bidproject", p, "billstatus", "C");
        saved("bid_biddocument_edit", "bidproject", p, "billstatus", "X");
        saved("bid_biddocument_edit", "bidproject", p, "billstatus", "XX");
        assertTrue(service.checkBidDocFinished(p.getLong("id")));
        doc.set("billstatus", "B");
        save(doc);
        assertFalse(service.checkBidDocFinished(p.getLong("id")));
    }

    /** The counter lands on the row of the given section and supplier only. */
    @Test
    void fileCounterOnOneRow() {
        BidTestData d = talkProject();
        // Builds the round unsaved. The loop adds rows in the order section 1 A, B and then
        // section 2 A, B, which fixes the positions of the counts collected below.
        DynamicObject r = obj("bid_bustalk", "bidproject", d.project, "billstatus", "A");
        for (int s = 0; s < 2; s++) {
            DynamicObject sec = row(r, "bidsection", "sectionname", SECTIONS[s]);
            row(sec, "supplierentry", "supplier", d.supplierA);
            row(sec, "supplierentry", "supplier", d.supplierB);
        }
        // r is replaced by the object save returns, and the section and supplier row ids used next
        // are read from it.
        r = save(r);
        DynamicObject sec2 = r.getDynamicObjectCollection("bidsection").get(1);
        // Targets section 2, supplier B, which is the fourth row in order. Only that row becomes
        // 3; the other three read 0.
        service.updateFileNumber((Long) r.getPkValue(), sec2.getLong("id"), d.supplierB.getLong("id"), "techfilenum", 3);
        List<Integer> counts = new ArrayList<>();
        for (DynamicObject sec : service.getAllBustalkById((Long) r.getPkValue()).getDynamicObjectCollection("bidsection")) {
            for (DynamicObject sup : sec.getDynamicObjectCollection("supplierentry")) {
                counts.add(sup.getInt("techfilenum"));
            }
        }
        assertEquals(Arrays.asList(0, 0, 0, 3), counts);
    }

    /** A supplier's tech and commercial files go to the decision file record, and removal takes them away. */
    @Test
    void copyAndRemoveDecisionFiles() {
        BidTestData d = talkProject();
        // One entry id shared by all three file records. Only supplier A's two files match both
        // the entry and the supplier, so supplier B's other.pdf is never copied.
        Long entryId = 4242L;
        attach(saved("bid_bustalk_supplier_file", "supplier", d.supplierA, "supplierentry", entryId, "filetype",
            "techFile"), "tech.pdf");
        attach(saved("bid_bustalk_supplier_file", "supplier", d.supplierA, "supplierentry", entryId, "filetype",
            "comFile"), "price.xlsx");
        attach(saved("bid_bustalk_supplier_file", "supplier", d.supplierB, "supplierentry", entryId, "filetype",
            "techFile"), "other.pdf");
        // techFile records land in techfilepanel and comFile records in commfilepanel of decision
        // file record 99, whose detailid becomes 77.
        service.copyFileToDecision("bid_bustalk_supplier_file", "attachmentpanel", 77L, entryId,
            d.supplierA.getLong("id"), 99L, "bid");
        assertEquals(77L, load(99L, "bid_decisionentryfile").getLong("detailid"));
        assertEquals(Arrays.asList("tech.pdf"), names("bid_decisionentryfile", 99L, "techfilepanel"));
        assertEquals(Arrays.asList("price.xlsx"), names("bid_decisionentryfile", 99L, "commfilepanel"));

        // Removing the technical panel empties it, and afterwards record 99 no longer loads.
        service.removeDecisionFile(99L, "techfilepanel", "bid");
        assertTrue(names("bid_decisionentryfile", 99L, "techfilepanel").isEmpty());
        assertNull(load(99L, "bid_decisionentryfile"));
    }

    private static void attach(DynamicObject bill, String name) {
        // Attaches under the bill's own entity name and pk in attachmentpanel, the same panel name
        // passed to copyFileToDecision.
        attachment(bill.getDataEntityType().getName(), bill.getPkValue(), "attachmentpanel", name);
    }

    /** The to-do goes to the members holding duty 15, about the project's round. */
    @Test
    void todoMessageToNegotiators() {
        BidTestData d = talkProject();
        // With no member holding duty 15 yet, no saved round and no scene channel, sending
        // produces no message.
        service.sendMessage(d.project);
        assertTrue(MessageCenterServiceHelper.getMessages().isEmpty());
        // Gives member 0 the duties 05 and 15. The recipients asserted below are user05 and
        // user15.
        d.project.getDynamicObjectCollection("memberentity").get(0).set("respbusiness", "05,15");
        save(d.project);
        DynamicObject r = round(d.project, 0, "A", null);
        saved("msg_scenechannel", "scene", "createbidbust", "entitynumber", "bid_bustalk", "notifytype", "email");
        service.sendMessage(d.project);
        List<MessageInfo> msgs = MessageCenterServiceHelper.getMessages();
        assertEquals(1, msgs.size());
        MessageInfo m = msgs.get(0);
        assertEquals(new HashSet<>(Arrays.asList(d.user05.getLong("id"), d.user15.getLong("id"))),
            new HashSet<>(m.getUserIds()));
        assertEquals("createbidbust", m.getTag());
        assertEquals("bid_bustalk", m.getEntityNumber());
        assertEquals(r.getPkValue(), m.getBizDataId());
        // The notify type comes from the msg_scenechannel row saved for scene createbidbust, and
        // the message content stays null.
        assertEquals("email", m.getNotifyType());
        assertNull(m.getContent());
    }
}
