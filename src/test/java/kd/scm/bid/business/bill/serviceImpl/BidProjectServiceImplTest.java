/*
 * Exercises the project service on data from BidTestData. It covers reads of a saved project,
 * factory types, the purchase-project summary, voiding, first-step bill generation and undo,
 * permission filters, attachment copying and name uniqueness. Each test starts after
 * BidTestData.reset(). status reloads a bill under its own entity name, so assertions see what was
 * stored.
 */
package kd.scm.bid.business.bill.serviceImpl;

import static kd.scm.bid.business.BidTestData.load;
import static kd.scm.bid.business.BidTestData.project;
import static kd.scm.bid.business.BidTestData.save;
import static kd.scm.bid.business.BidTestData.saved;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.*;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.BidTestData;

class BidProjectServiceImplTest {

    private final BidProjectServiceImpl svc = new BidProjectServiceImpl();

    @BeforeEach
    void reset() {
        BidTestData.reset();
    }

    private static String status(DynamicObject bill) {
        return load(bill.getPkValue(), bill.getDataEntityType().getName()).getString("billstatus");
    }

    @Test
    void queriesReadTheSavedProject() {
        BidTestData d = project("bidpublish", "biddecision");
        Long id = (Long) d.project.getPkValue();
        assertEquals("示例项目", svc.listBidProjectByIds(new Long[] {id}, "name").get(0).getString("name"));
        assertEquals(4, svc.listMemberEntryByProjectId(id).size());
        assertEquals(Arrays.asList(true, false, false, true, false, false, true, false, false), svc.listProcesses(id));
        // No project has the id one past the saved one, so the full load returns null.
        assertNull(svc.getBidProjectAllById(id + 1));
        Object row = d.sections().get(1).getDynamicObjectCollection("projectentry").get(0).getPkValue();
        // The first purchase row of section 2 carries control amount 200, and section 标段二's detail
        // has 180 excluding VAT.
        assertEquals(200, svc.getPurDetailEntry(row).getBigDecimal("controlamount").intValue());
        assertEquals(180, svc.getMaDetailCollectionByProjectAndSec(svc.getBidProjectAllById(id), "标段二").get(0)
            .getBigDecimal("ctrlamtexceptvat").intValue());
    }

    @Test
    void factoriesGiveTheProjectsTypes() {
        assertEquals("bidsection", svc.createSectionObject().getDataEntityType().getName());
        assertEquals("projectentry", svc.createPurDetailObject().getDataEntityType().getName());
        assertEquals("bid_project", svc.createProjectType().getName());
    }

    /** Distinct names, joined, cut to 1999 characters. */
    @Test
    void purchaseProjectSummary() {
        BidTestData d = project();
        // A 2000-character name of x's. Joined after "甲," it gives 2002 characters, which the
        // summary cuts to the first 1999.
        String longName = new String(new char[2000]).replace('\0', 'x');
        Object a = saved("bd_project", "fullname", "甲");
        d.sections().get(0).getDynamicObjectCollection("projectentry").get(0).set("purentryproject", a);
        // Both sections use the same project 甲, yet it appears only once in the summary.
        d.sections().get(1).getDynamicObjectCollection("projectentry").get(0).set("purentryproject", a);
        BidTestData.row(d.sections().get(1), "projectentry", "purentryproject", saved("bd_project", "fullname", longName));
        save(d.project);
        svc.savePurProjectSet(d.project.getPkValue().toString());
        assertEquals(("甲," + longName).substring(0, 1999), load(d.project.getPkValue(), "bid_project").getString("purprojectset"));
    }

    /** Enabled steps' bills are voided, except XX. */
    @Test
    void voidingTheProjectVoidsItsStageBills() {
        DynamicObject p = project("bidpublish", "biddecision").project;
        DynamicObject pub = saved("bid_bidpublish", "bidproject", p, "billstatus", "P");
        DynamicObject dec = saved("bid_decision", "bidproject", p, "billstatus", "XX");
        DynamicObject open = saved("bid_bidopen", "bidproject", p, "billstatus", "O");
        // The publish bill goes from P to X. The XX decision stays XX, the opening stays O because
        // bidopen is not among the project's steps, and the project itself reads C.
        svc.saveProjectInvalidStatus(p.getPkValue().toString());
        assertEquals("X" + "XX" + "O" + "C", status(pub) + status(dec) + status(open) + status(p));
    }

    /** The start makes the first step's bills in A (rebm-typed for a rebm project); undoing deletes those in A. */
    @Test
    void firstStepIsInspectedAndUndone() {
        DynamicObject p = project("clarificaiton", "supplierinvitation", "biddocument").project;
        // With entitytypeid rebm_project, each generated bill's entitytypeid becomes the form name
        // with bid_ replaced by rebm_.
        p.set("entitytypeid", "rebm_project");
        Object id = save(p).getPkValue();
        String[] forms = {"bid_clarificaiton", "bid_supplierinvitation", "bid_biddocument_edit"};
        assertFalse(svc.checkExistNextStepBill(id));
        svc.generatorNextStepBill(id);
        // Freshly generated bills sit in A, so no next-step bill counts as existing yet.
        assertFalse(svc.checkExistNextStepBill(id));
        for (String form : forms) {
            DynamicObject bill = load(BidTestData.bills(form, id)[0].getPkValue(), form);
            assertEquals("A P-001 " + form.replace("bid_", "rebm_"), String.join(" ", bill.getString("billstatus"),
                bill.getString("billno"), bill.getString("entitytypeid")));
        }
        DynamicObject doc = BidTestData.bills(forms[2], id)[0];
        doc.set("billstatus", "C");
        save(doc);
        // A document in C counts as an existing next-step bill. Generating again then adds only a
        // second document, giving counts 1, 1 and 2.
        assertTrue(svc.checkExistNextStepBill(id));
        svc.generatorNextStepBill(id);
        assertEquals("1 1 2", BidTestData.bills(forms[0], id).length + " " + BidTestData.bills(forms[1], id).length
            + " " + BidTestData.bills(forms[2], id).length);
        // Undoing deletes the bills in A, leaving only the C document, and sets currentstep back
        // to ",BidProject,".
        assertTrue(svc.deleteUnStarted(id));
        assertEquals("0 0 1", BidTestData.bills(forms[0], id).length + " " + BidTestData.bills(forms[1], id).length
            + " " + BidTestData.bills(forms[2], id).length);
        assertEquals("C", status(doc));
        assertEquals(",BidProject,", load(id, "bid_project").getString("currentstep"));
    }

    /** Saves project pk with one row in its entry (memberentity or memberleaderentity). */
    private static void member(String entry, long project, long user, String resp, String director) {
        // Builds the project with a fixed id, so saving writes to that pk and several calls add
        // rows to the same project.
        DynamicObject p = BidTestData.obj("bid_project", "id", project);
        BidTestData.row(p, entry, "user", user, "respbusiness", resp, "isdirector", director);
        save(p);
    }

    private static Set<String> ids(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** Duties widen to their technical/business parts; directors see their projects, not as leaders. */
    @Test
    void permissionFilterAndAdminCheck() {
        // User 9 directs project 104 with duty 05, user 8 directs 105, and user 9 directs 107 only
        // as a leader. Every expected set holds 104 and never 105 or 107.
        member("memberentity", 104, 9, "05", "1");
        member("memberentity", 105, 8, "01,06,07", "1");
        member("memberleaderentity", 107, 9, "05", "1");
        long pid = 200;
        // Each triple is a duty followed by the two parts it widens to. pid runs on across
        // triples: 01 matches projects 200–203, 06 matches 204–207 and 07 matches 208–211, each
        // set holding one member and one leader row per part.
        for (String[] duty : new String[][] {{"01", "02", "03"}, {"06", "09", "10"}, {"07", "13", "14"}}) {
            Set<String> want = ids("104");
            for (String part : new String[] {duty[1], duty[2]}) {
                for (String who : new String[] {"memberentity", "memberleaderentity"}) {
                    member(who, pid, 9, part, "0");
                    want.add(String.valueOf(pid++));
                }
            }
            assertEquals(want, svc.generatorPermissionFilter("9", duty[0]));
        }

        RequestContext.get().setUserId("77");
        // User 77 has no function permission yet. Granting bid_project permission at org 100000
        // turns the admin check true.
        assertFalse(svc.checkBidProjectAdminPermission());
        PermissionServiceHelper.grantFunctionPermission(77L, 100000L, "bid_project", "");
        assertTrue(svc.checkBidProjectAdminPermission());
    }

    @Test
    void attachmentsAreCopiedToTheSubProject() {
        Object src = saved("bid_project", "name", "主").getPkValue();
        Object dst = saved("bid_project", "name", "子").getPkValue();
        BidTestData.attachment("bid_project", src, "attachmentpanel", "a.txt");
        svc.copyAttachment(src, dst);
        List<Map<String, Object>> got = AttachmentServiceHelper.getAttachments("bid_project", dst, "attachmentpanel");
        assertEquals(1, got.size());
        assertEquals("a.txt", got.get(0).get("name"));
        // Scanner.next reads the first whitespace-delimited token of the copied file's content,
        // fetched from the url stored on the copied attachment.
        assertEquals("a.txt", new Scanner(FileServiceFactory.getAttachmentFileService()
            .getInputStream((String) got.get(0).get("url"))).next());
    }

    @Test
    void uniqueProjectName() {
        Long a = (Long) saved("bid_project", "entitytypeid", "bid_project", "name", "甲", "billstatus", "C").getPkValue();
        saved("bid_project", "entitytypeid", "bid_project", "name", "乙", "billstatus", "X");
        // The name 甲 belongs to a C project with another pk, so it is not unique for pk 1. It is
        // unique for that project's own pk, and 乙, held only by an X project, is free.
        assertFalse(svc.checkUniqueName("bid_project", 1L, "甲"));
        assertTrue(svc.checkUniqueName("bid_project", a, "甲"));
        assertTrue(svc.checkUniqueName("bid_project", 1L, "乙"));
    }
}
