/*
 * Tests for BidPublishServiceImpl. They cover how a publish bill is built from the project step,
 * with its sections, suppliers, params and files taken from the project, an audited invitation or
 * the bid document. They also check status changes and round numbering, the re-publish check, the
 * step after publishing, lookups and the publish message. Each test starts from a reset
 * BidTestData, builds a project and related records through its static helpers, and drives the
 * service. It then reloads the saved records and compares pipe-joined field strings, so one
 * assertion checks several fields at once.
 */
package kd.scm.bid.business.bill.serviceImpl;

import static kd.scm.bid.business.BidTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.business.BidTestData;
import kd.scm.bid.common.enums.BidStepEnum;

class BidPublishServiceImplTest {

    private static final String PUB = "bid_bidpublish";
    private static final String DOC = "bid_biddocument_edit";
    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own service object.
     */
    private final BidPublishServiceImpl service = new BidPublishServiceImpl();

    @BeforeEach
    void reset() {
        // Resets the shared BidTestData state before every test, so each test builds its own
        // project and bills.
        BidTestData.reset();
    }

    private static String f(DynamicObject o, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            // StringBuilder appends a null string as "null", which is why unset fields show as
            // "null" in the expected strings. For example, a bill in status A with round 0 gives
            // "A|0|" for billstatus and rounds.
            sb.append(o.getString(n)).append('|');
        }
        return sb.toString();
    }

    private static DynamicObject re(DynamicObject o) {
        // Reloads by primary key and entity name, so the assertions see what the service saved
        // rather than the caller's in-memory object.
        return load(o.getPkValue(), o.getDataEntityType().getName());
    }

    /** The project step, 3-argument path; gives the new publish bill. */
    private static DynamicObject create(BidTestData d, Map<String, Object> params) {
        // Drives the params overload of the project step; the publish bill it creates is then
        // found by newBill.
        new BidProjectServiceImpl().createNextStep(d.project, params, BidStepEnum.BidProject);
        return newBill(d);
    }

    private static DynamicObject newBill(BidTestData d) {
        // Finds the project's publish bill marked isnewbill; loadSingle expects one such bill per
        // project.
        return BusinessDataServiceHelper.loadSingle(PUB, new QFilter[] {
            new QFilter("bidproject", "=", d.project.getPkValue()), new QFilter("isnewbill", "=", true)});
    }

    private static String sections(DynamicObject bill) {
        // Builds one "name:supplier,supplier,|amount;" group per section, separated by spaces and
        // then trimmed. For example, "标段一:供应商A,供应商B,|100;".
        StringBuilder sb = new StringBuilder();
        for (DynamicObject s : bill.getDynamicObjectCollection("bidsection")) {
            sb.append(s.getString("sectionname")).append(':');
            for (DynamicObject e : s.getDynamicObjectCollection("supplierentry")) {
                sb.append(e.getString("supplier.name")).append(',');
            }
            sb.append('|');
            for (DynamicObject e : s.getDynamicObjectCollection("projectdetail")) {
                sb.append(e.getBigDecimal("controlamount").intValue()).append(';');
            }
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    private static DynamicObject supplier1(DynamicObject bill) {
        // Reads the first supplier row of the first section, so it needs at least one of each.
        return bill.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0);
    }

    private static String files(DynamicObject bill, String panel) {
        StringBuilder sb = new StringBuilder();
        // Lists the names of the attachments in one panel of the publish bill, each followed by a
        // comma; an empty panel gives "".
        for (Map<String, Object> a : AttachmentServiceHelper.getAttachments(PUB, bill.getPkValue(), panel)) {
            sb.append(a.get("name")).append(',');
        }
        return sb.toString();
    }

    /** A bid document with one file in each panel. */
    private static void document(BidTestData d, String status, Object way) {
        // Saves a bid document of the given status and evaluation way; its three panels each get
        // one named file below.
        Object pk = saved(DOC, "bidproject", d.project, "billstatus", status, "entitytypeid", DOC,
            "evaluatedecideway", way).getPkValue();
        attachment(DOC, pk, "attachmentpanel", "sys.pdf");
        attachment(DOC, pk, "tech_attachmentpanelap", "tech.pdf");
        attachment(DOC, pk, "com_attachmentpanel", "com.pdf");
    }

    /** An audited invitation for 标段二: supplier A recommended, B not (its status "-" is not copied). */
    private static void invitation(BidTestData d, Object sourceBillId) {
        // The invitation is audited (C) and at the BidOpen step. Its sourcebillid is null, 0 or a
        // nonzero id in the tests, and the nonzero id leads to a new round.
        DynamicObject inv = obj("bid_supplierinvitation", "bidproject", d.project, "billstatus", "C",
            "entitytypeid", "bid_supplierinvitation", "sourcebillid", sourceBillId, "bidstep", "BidOpen");
        DynamicObject sec = row(inv, "bidsection", "seq", 2, "sectionname", "标段二");
        row(sec, "supplierentry", "supplier", d.supplierA, "isrecommend", true, "invalidflag", true,
            "tenderstatus", "TENDERED");
        row(sec, "supplierentry", "supplier", d.supplierB, "isrecommend", false, "tenderstatus", "-");
        save(inv);
    }

    private static BidTestData publicProject() {
        // Setting a public bid mode and clearing the roll sections means suppliers can come only
        // from an invitation. Without one, the sections carry no suppliers.
        BidTestData d = project("bidpublish");
        d.project.set("bidmode", saved("bid_bidmode", "name", "公开招标", "ispublic", true));
        d.project.getDynamicObjectCollection("bidrollsection").clear();
        d.project = save(d.project);
        return d;
    }

    private static DynamicObject bill(BidTestData d, String status, Object... pairs) {
        // The pairs set the extra fields first, then project, status and form type are
        // overwritten, so callers cannot change those three through pairs.
        DynamicObject b = obj(PUB, pairs);
        b.set("bidproject", d.project);
        b.set("billstatus", status);
        b.set("entitytypeid", PUB);
        return save(b);
    }

    /** From the roll sections of a non-public project. */
    @Test
    void projectStepCreatesPublishBill() {
        BidTestData d = project("bidpublish");
        // Drops supplier B from the second roll section, so 标段二 should end up with supplier A
        // only.
        d.project.getDynamicObjectCollection("bidrollsection").get(1).getDynamicObjectCollection("supplierentry")
            .remove(1);
        d.project = save(d.project);
        // Goes through the project service's generator rather than the publish service, so the
        // current step moves to BidPublish.
        new BidProjectServiceImpl().generatorNextStepBill(d.project.getPkValue());
        DynamicObject pub = newBill(d);
        assertEquals("A|第一轮发标|发标人|new|", f(pub, "billstatus", "publishtimes", "creator.name", "source"));
        assertEquals("标段一:供应商A,供应商B,|100; 标段二:供应商A,|200;", sections(pub));
        assertEquals("true|KEEP|NOTDOWN|", f(supplier1(pub), "isfromproject", "pubstrategy", "isdowndoc"));
        assertEquals(",BidPublish,", re(d.project).getString("currentstep"));
    }

    /** Params: copied but isAgain; evaluation way and files of the audited document. */
    @Test
    void paramsPathCopiesParamsAndFiles() {
        BidTestData d = project("bidpublish");
        DynamicObject way = saved("bid_evaldecideway", "name", "综合评分");
        document(d, "C", way);
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("remark", "补充说明");
        // isAgain is passed along with remark to show that remark is copied but isAgain is not.
        params.put("isAgain", "1");
        DynamicObject pub = create(d, params);
        assertEquals("补充说明", pub.getString("remark"));
        assertNull(pub.get("isAgain"));
        assertEquals(way.getPkValue(), pub.getDynamicObject("evaluatedecideway").getPkValue());
        assertEquals("sys.pdf,tech.pdf,com.pdf,", files(pub, "attachmentpanel"));
    }

    /** From the invitation (recommended only unless public), else the project. */
    @Test
    void sectionsFollowInvitationAndBidMode() {
        BidTestData d = project("bidpublish");
        // A null sourcebillid on a non-public project keeps only recommended suppliers (A),
        // together with the invitation's invalid flag and tender status.
        invitation(d, null);
        DynamicObject pub = create(d, null);
        assertEquals("标段二:供应商A,|200;", sections(pub));
        assertEquals("1|TENDERED|false|", f(supplier1(pub), "invalidflag", "tenderstatus", "isfromproject"));
        assertEquals("0|", f(pub, "rounds"));
        assertNotNull(pub.get("supplierinvitationid"));

        d = publicProject();
        invitation(d, 0L);
        pub = create(d, null);
        assertEquals("标段二:供应商A,供应商B,|200;", sections(pub));
        assertEquals("0|new|", f(pub, "rounds", "source"));
        assertNull(pub.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry")
            .get(1).get("tenderstatus"));
        assertEquals("标段一:|100; 标段二:|200;", sections(create(publicProject(), null)));
    }

    /** A re-tender makes a new round after the current bill, no longer new. */
    @Test
    void reTenderInvitationMakesNewRound() {
        BidTestData d = project("bidpublish");
        // An existing published bill in round 1 is the current new bill that the re-tender
        // follows.
        DynamicObject old = bill(d, "P", "rounds", 1, "isnewbill", true);
        // The nonzero sourcebillid on the invitation makes the step create round 2 linked to the
        // old bill, with source resupplierInvitation.
        invitation(d, 4711L);
        DynamicObject pub = create(d, null);
        assertEquals(old.getPkValue(), pub.getLong("sourcepublish"));
        assertEquals("P|2|第二轮发标|resupplierInvitation|BidOpen|",
            f(pub, "sourcebillstatus", "rounds", "publishtimes", "source", "bidstep"));
        assertFalse(re(old).getBoolean("isnewbill"));
    }

    /** Files by panel when isseparatedoc; with isAgain only from an audited document. */
    @Test
    void filesFollowSeparateDocAndIsAgain() {
        BidTestData d = project("bidpublish");
        // With isseparatedoc, each document panel's file lands in the matching publish panel
        // rather than all in attachmentpanel.
        d.project.set("isseparatedoc", true);
        d.project = save(d.project);
        document(d, "A", null);
        DynamicObject pub = create(d, null);
        assertEquals("sys.pdf,/tech.pdf,/com.pdf,", files(pub, "attachmentpanel") + "/"
            + files(pub, "tech_attachmentpanelap") + "/" + files(pub, "com_attachmentpanel"));

        d = project("bidpublish");
        // The document here is only in status A. With isAgain set, no files are copied, since
        // files then come only from an audited document.
        document(d, "A", null);
        assertEquals("", files(create(d, Collections.<String, Object>singletonMap("isAgain", "1")), null));
    }

    /** Rounds count the void bills that had been published. */
    @Test
    void statusChanges() {
        BidTestData d = project("bidpublish");
        DynamicObject a = bill(d, "A", "sourcebillstatus", "A");
        // A bill whose source status is A becomes X when voided.
        service.saveBidPublishInvalidStatus(a.getPkValue().toString());
        assertEquals("X", re(a).getString("billstatus"));
        DynamicObject b = bill(d, "A");
        service.saveBidPublishPublishStatus(b.getPkValue().toString());
        assertEquals("P", re(b).getString("billstatus"));
        // Publishing also stamps realbidpublishdate.
        assertNotNull(re(b).getDate("realbidpublishdate"));

        // Two voided bills that had been published (source status P), plus b once voided, make
        // three. Bill a is not counted because its source status is A, which gives round 3,
        // "第三轮发标".
        bill(d, "X", "sourcebillstatus", "P");
        bill(d, "X", "sourcebillstatus", "P");
        service.updateBidPublishStatusById(b.getPkValue(), "X");
        String[] names = {"billstatus", "sourcebillstatus", "rounds", "listrounds", "isnewbill"};
        assertEquals("X|P|3|第三轮发标|false|", f(re(b), names));
        DynamicObject j = bill(d, "P", "rounds", 1);
        // Moving to J keeps the round at 1 and leaves sourcebillstatus and listrounds unset.
        service.updateBidPublishStatusById(j.getPkValue(), "J"); // adjusting: no round, no source status
        assertEquals("J|null|1|null|false|", f(re(j), names));

        DynamicObject c = bill(d, "P");
        Date date = new Date(86400000L);
        // The deadline is set only on the live bill c; the voided bill b keeps no deadline.
        service.saveAnswerDeadline(d.project.getPkValue(), date, "answerquestiondeadline");
        assertEquals(date, re(c).getDate("answerquestiondeadline"));
        assertNull(re(b).getDate("answerquestiondeadline"));
    }

    private boolean rePublish(String open, String decision, String doc) {
        BidTestData d = project("bidpublish");
        String[] forms = {"bid_bidopen", "bid_decision", DOC};
        String[] states = {open, decision, doc};
        // Each non-null state saves an opening, decision or bid document bill in that state for a
        // fresh project; null leaves that bill out.
        for (int i = 0; i < 3; i++) {
            if (states[i] != null) {
                saved(forms[i], "bidproject", d.project, "billstatus", states[i]);
            }
        }
        return service.checkRePublish(d.project.getPkValue());
    }

    /** Opening, else decision, with the first bid document. */
    @Test
    void rePublishFollowsOpeningDecisionAndDocument() {
        // Each case is opening, decision and document status. For example, {"A", null, "C"} gives
        // T and {"A", null, "A"} gives F.
        String[][] cases = {{null, null, "A"}, {"A", null, "C"}, {"A", null, null}, {"A", null, "A"}, {"O", "A", "C"},
            {"C", null, "A"}, {null, "A", "C"}, {null, "A", "A"}, {null, "C", "C"}};
        StringBuilder sb = new StringBuilder();
        for (String[] c : cases) {
            sb.append(rePublish(c[0], c[1], c[2]) ? 'T' : 'F');
        }
        // One letter per case in order: T where checkRePublish returns true.
        assertEquals("TTTFFTTFF", sb.toString());
    }

    private String stepAfterPublish(String... steps) {
        BidTestData d = project(steps);
        // Builds a project with the given steps and runs the publish service's next-step generator
        // once, returning the resulting current step.
        service.generatorNextStepBill(d.project.getPkValue());
        return re(d.project).getString("currentstep");
    }

    /** Opening, else evaluation, when switched on; one opening bill in A, from the live publish bill. */
    @Test
    void nextStepsAfterPublishing() {
        BidTestData d = project("bidpublish", "bidopen", "bidevaluation");
        DynamicObject pub = create(d, null);
        // Removes supplier B from 标段二 on the publish bill and publishes it, so the opening should
        // follow the edited bill, not the project.
        pub.getDynamicObjectCollection("bidsection").get(1).getDynamicObjectCollection("supplierentry").remove(1);
        pub.set("billstatus", "P");
        save(pub);
        service.generatorNextStepBill(d.project.getPkValue());
        service.generatorNextStepBill(d.project.getPkValue());
        assertEquals(",BidOpen,", re(d.project).getString("currentstep"));
        DynamicObject[] opens = bills("bid_bidopen", d.project.getPkValue());
        assertEquals(1, opens.length);
        DynamicObject open = re(opens[0]);
        assertEquals("A|MULTI|" + pub.getPkValue() + "|", f(open, "billstatus", "opentype", "bidpublishid"));
        // The opening carries the sections and suppliers but no project detail amounts, hence
        // nothing after each '|'.
        assertEquals("标段一:供应商A,供应商B,| 标段二:供应商A,|", sections(open));
        assertEquals(",BidEvaluation,", stepAfterPublish("bidpublish", "bidevaluation"));
        // With only a decision step after publishing, the current step is left null.
        assertNull(stepAfterPublish("bidpublish", "biddecision"));
    }

    /** Lookups skip void and adjusting bills. */
    @Test
    void lookups() {
        BidTestData d = project("bidpublish");
        DynamicObject parent = bill(d, "X");
        bill(d, "J");
        // The lookups must skip both the voided parent and the J bill and return this published
        // bill.
        Long id = (Long) bill(d, "P", "sourcepublish", parent.getPkValue()).getPkValue();
        Long projectId = (Long) d.project.getPkValue();
        Long parentId = (Long) parent.getPkValue();
        assertEquals(id, service.getBidPublishByProjectId(projectId, "id,billstatus").get("id"));
        assertEquals(id, service.getBidPublishByProjectId(projectId, null).getPkValue());
        assertEquals("P", service.getBidPublishById(id, "billstatus").getString("billstatus"));
        assertEquals(projectId, service.getBidPublishById(id).getDynamicObject("bidproject").getPkValue());
        // Looked up under the parent, 1L finds a bill while this bill's own id finds none.
        assertNotNull(service.getBidPublishUnique(parentId, 1L, PUB));
        assertNull(service.getBidPublishUnique(parentId, id, PUB));
    }

    private static void msg(Boolean on) {
        // Stores the bid app's "msg" parameter, which sendMessage reads to decide whether to send.
        SystemParamServiceHelper.saveAppParameter("bid", 100000L, "msg", on);
    }

    /** To the duty-05 members, only with msg on. */
    @Test
    void publishMessage() {
        BidTestData d = project("bidpublish");
        DynamicObject pub = bill(d, "A");
        msg(false);
        service.sendMessage(d.project);
        // With msg off, nothing is sent.
        assertTrue(MessageCenterServiceHelper.getMessages().isEmpty());
        msg(true);
        service.sendMessage(d.project);
        // Clears the parameter once the message has been sent.
        msg(null);
        MessageInfo m = MessageCenterServiceHelper.getMessages().get(0);
        // Only the member with duty 05 receives the message, and it points at the project's
        // publish bill.
        assertEquals(Collections.singletonList(d.user05.getPkValue()), m.getUserIds());
        assertEquals(pub.getPkValue(), m.getBizDataId());
        assertEquals("createbidpublish|bid_bidpublish|null", m.getTag() + "|" + m.getEntityNumber() + "|" + m.getContent());
    }
}
