/*
 * Tests the announcement service on bid_announcement rows of one bid_project that is created
 * afresh before each test. The tests cover withdrawing and publishing by project, type, section or
 * id, the update() pass over old bills, lookups and read-count maps with title language, deadline
 * text in the content, deletion, and template data drawn from the project, its decision and the
 * bill's attachments. The anno helper saves each row against the shared pid, and stat and load
 * read rows back for the assertions.
 */
package kd.scm.bid.business.bill.serviceImpl;

import static kd.scm.bid.business.BidTestData.load;
import static kd.scm.bid.business.BidTestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.lang.Lang;
import kd.scm.bid.business.BidTestData;
import kd.scm.bid.business.bill.IBidAnnocumentService;

class BidAnnocumentServiceImplTest {

    private static final String A = "bid_announcement";
    private final IBidAnnocumentService service = new BidAnnocumentServiceImpl();
    /**
     * Set again in every reset, so each test sees a new project id.
     */
    private Object pid;

    @BeforeEach
    void reset() {
        BidTestData.reset();
        // purtype "PT1" is later expected on a published announcement, copied from this project.
        pid = saved("bid_project", "name", "公告项目", "purtype", "PT1").getPkValue();
    }

    private static Date date(String text) throws Exception {
        // The same pattern as the deadline text the service writes into content, so parsed dates
        // and expected strings match.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }

    private static OrmLocaleValue title(String zh, String en) {
        // The Chinese text is the default value; passing null for English leaves only Chinese, for
        // the fallback test.
        OrmLocaleValue v = new OrmLocaleValue(zh);
        v.setLocaleValue_en(en);
        return v;
    }

    /** An announcement of the project for the type (and section), with the given pairs. */
    private Object anno(Object type, Object section, Object... pairs) {
        DynamicObject a = BidTestData.obj(A, pairs);
        // The project is stored as the text of pid; the delete test uses another such text, "999",
        // for a foreign project.
        a.set("bidproject", pid.toString());
        a.set("annotype", type);
        a.set("section", section);
        return BidTestData.save(a).getPkValue();
    }

    private String stat(Object pk) {
        return load(pk, A).getString("publishstatus");
    }

    /** Withdraw by project and type, by section, by id; publish with a date. */
    @Test
    void statusChanges() throws Exception {
        // A type-1 row with a far-future deadline; it stays "L" through the withdrawals by type 3
        // and by section.
        Object byType = anno("1", null, "publishstatus", "L", "signendtime", date("2999-01-01 00:00:00"));
        Object three = anno("3", null, "publishstatus", "L");
        Object sec1 = anno("2", "标段一", "publishstatus", "L");
        Object sec2 = anno("2", "标段二", "publishstatus", "L");
        // Withdrawing by type touches only the type-3 row; withdrawing by type and section touches
        // only the "标段二" row.
        service.changeAnnoStatusToA(pid, "3");
        service.changeAnnoStatusToA(pid, "2", "标段二");
        assertEquals(Arrays.asList("L", "N", "L", "N"),
            Arrays.asList(stat(byType), stat(three), stat(sec1), stat(sec2)));
        // Withdrawal by id alone also gives "N".
        service.changeBillStatusToA(sec1);
        assertEquals("N", stat(sec1));

        Date when = date("2024-05-06 07:08:09");
        // Publishing sets "L" and the given publish date, copies purtype from the project, and
        // sets status "B" because the sign-up deadline lies ahead.
        service.changeBillStatusToL(byType, when);
        DynamicObject a = load(byType, A);
        assertEquals("L", a.getString("publishstatus"));
        assertEquals(when, a.getDate("publishdate"));
        assertEquals("PT1", a.getString("purtype"));
        assertEquals("B", a.getString("status"));
    }

    /** Publishing after the sign-up deadline gives status A; update() moves old bills to the new letters. */
    @Test
    void publishAfterDeadlineAndUpdate() throws Exception {
        // The deadline is already past, so publishing gives status "A".
        Object past = anno("1", null, "signendtime", date("2000-01-01 00:00:00"), "billstatus", "C",
            "createtime", date("2020-01-01 00:00:00"));
        service.changeBillStatusToL(past, new Date());
        assertEquals("A", load(past, A).getString("status"));

        Object draft = anno("2", null, "billstatus", "A", "publishstatus", "L", "createtime", new Date(1234L));
        Object done = anno("3", null, "billstatus", "B", "publishstatus", "N", "createtime", new Date(5678L));
        // update() sets each billno to its createtime in milliseconds, e.g. 1234 to "1234". A
        // billstatus "A" row ends as "A"/"N" and a "B" row as "C"/"L".
        service.update();
        DynamicObject d = load(draft, A);
        DynamicObject o = load(done, A);
        assertEquals(Arrays.asList("1234", "A", "N"),
            Arrays.asList(d.getString("billno"), d.getString("billstatus"), d.getString("publishstatus")));
        assertEquals(Arrays.asList("5678", "C", "L"),
            Arrays.asList(o.getString("billno"), o.getString("billstatus"), o.getString("publishstatus")));
        // The row published earlier also gets its billno from its createtime.
        assertEquals(String.valueOf(date("2020-01-01 00:00:00").getTime()), load(past, A).getString("billno"));
    }

    /** Lookups by project, type and section, and the map that counts a read. */
    @Test
    void lookupsAndReadCounter() throws Exception {
        Date pub = date("2024-01-02 03:04:05");
        Object pk = anno("1", null, "billno", "GG-1", "publishstatus", "L", "annotitle", title("招标公告", "Notice"),
            "content", "<p>c</p>", "readtimes", 4, "publishdate", pub, "signendtime", pub);
        Object sec = anno("2", "标段一", "publishstatus", "N");
        // Without a section argument the type-1 row is found; with one, only the matching section
        // row.
        assertEquals(pk, service.getAnnouncementPKId(pid, "1"));
        assertEquals(sec, service.getAnnouncementPKId(pid, "2", "标段一"));
        // An unknown section yields null.
        assertNull(service.getAnnouncementPKId(pid, "2", "标段二"));
        assertEquals("GG-1", service.getBillNo(pid, "1"));
        assertEquals("L", service.getBillStatus(pid, "1"));
        assertEquals("N", service.getBillStatus(pid, "2", "标段一"));
        assertEquals(pk, service.getAnnouncementByProId(pid, "1", "id").getPkValue());

        // With TRUE the read count is raised and stored: 4 becomes 5 in both the map and the row.
        Map<String, Object> map = service.getAnnouncementPKIdMap(pid, "1", Boolean.TRUE);
        assertEquals(Arrays.asList("招标公告", 5, pub, "1", "<p>c</p>", pub, pk), Arrays.asList(map.get("annotitle"),
            map.get("readtimes"), map.get("publishdate"), map.get("annotype"), map.get("content"),
            map.get("signendtime"), map.get("pkvalue")));
        assertEquals(5, load(pk, A).getInt("readtimes"));
        // The lookup by id raises it again, from 5 to 6.
        map = service.getAnnouncementMapById((Long) pk, "1", Boolean.TRUE);
        assertEquals(Arrays.asList(6, pk), Arrays.asList(map.get("readtimes"), map.get("pkvalue")));
        assertEquals(6, load(pk, A).getInt("readtimes"));
    }

    /** The counter moves only when asked; the title follows the request language, falling back to the other. */
    @Test
    void readCounterOnlyWhenAskedAndTitleLanguage() {
        Object pk = anno("1", null, "annotitle", title("招标公告", "Notice"), "content", "c", "readtimes", 2);
        anno("2", null, "annotitle", title("仅中文", null), "content", "c", "readtimes", 0);
        // With FALSE the map still shows stored plus one (2 to 3), but the stored value stays 2.
        assertEquals(3, service.getAnnouncementPKIdMap(pid, "1", Boolean.FALSE).get("readtimes"));
        assertEquals(3, service.getAnnouncementMapById((Long) pk, "1", Boolean.FALSE).get("readtimes"));
        assertEquals(2, load(pk, A).getInt("readtimes"));
        // Switching the request to English selects the English title; a title with only Chinese
        // falls back to it.
        RequestContext.get().setLang(Lang.en_US);
        assertEquals("Notice", service.getAnnouncementPKIdMap(pid, "1", Boolean.FALSE).get("annotitle"));
        assertEquals("Notice", service.getAnnouncementMapById((Long) pk, "1", Boolean.FALSE).get("annotitle"));
        assertEquals("仅中文", service.getAnnouncementPKIdMap(pid, "2", Boolean.FALSE).get("annotitle"));
    }

    /** The map by section is null until the announcement has a publish date; then it gives the title and content. */
    @Test
    void sectionMapOnlyWhenPublished() throws Exception {
        Object pk = anno("2", "标段一", "annotitle", title("标段公告", "Section notice"), "content", "c");
        // The Object cast selects the section overload instead of the Boolean one; before
        // publishing this map is null.
        assertNull(service.getAnnouncementPKIdMap(pid, "2", (Object) "标段一"));
        // Publishing gives the row a publish date, after which the section map is returned.
        service.changeBillStatusToL(pk, date("2024-01-01 00:00:00"));
        RequestContext.get().setLang(Lang.en_US);
        Map<String, Object> map = service.getAnnouncementPKIdMap(pid, "2", (Object) "标段一");
        assertEquals(Arrays.asList("Section notice", date("2024-01-01 00:00:00"), "c", pk), Arrays.asList(
            map.get("annotitle"), map.get("publishdate"), map.get("content"), map.get("pkvalue")));
    }

    /** The old deadline text in the content becomes the new one. */
    @Test
    void deadlineRewrite() throws Exception {
        // The content holds the old deadline in the same yyyy-MM-dd HH:mm:ss form, which is what
        // gets replaced.
        Object pk = anno("1", null, "signendtime", date("2024-03-01 09:00:00"),
            "content", "<p>截止 2024-03-01 09:00:00，逾期不候</p>");
        // Both the deadline text in the content and the signendtime field take the new value.
        service.changeAnnoComAndDate(pid, "1", date("2024-04-02 10:30:00"));
        DynamicObject a = load(pk, A);
        assertEquals("<p>截止 2024-04-02 10:30:00，逾期不候</p>", a.getString("content"));
        assertEquals(date("2024-04-02 10:30:00"), a.getDate("signendtime"));
    }

    /** Without a deadline, the empty deadline placeholder is filled (by announcement id, or by project and type). */
    @Test
    void deadlinePlaceholderFilled() throws Exception {
        // No signendtime is set; the whole empty enrolldeadline span is replaced by the date text,
        // leaving no markup.
        Object pk = anno("1", null, "content", "截止 <span class=\"enrolldeadline\"></span>。");
        Object two = anno("2", null, "content", "<span class=\"enrolldeadline\"></span>止");
        // The by-id call and the by-project-and-type call fill the placeholder in the same way.
        service.newChangeAnnoComAndDate((Long) pk, date("2024-04-02 10:30:00"));
        service.changeAnnoComAndDate(pid, "2", date("2024-05-03 11:00:00"));
        DynamicObject a = load(pk, A);
        assertEquals("截止 2024-04-02 10:30:00。", a.getString("content"));
        assertEquals(date("2024-04-02 10:30:00"), a.getDate("signendtime"));
        assertEquals("2024-05-03 11:00:00止", load(two, A).getString("content"));
    }

    /** Only the project's announcements of that type go. */
    @Test
    void deleteByProjectAndType() {
        Object one = anno("1", null);
        Object two = anno("2", null);
        // Same type but another project, so it must survive the delete.
        Object other = BidTestData.save(BidTestData.obj(A, "bidproject", "999", "annotype", "1")).getPkValue();
        service.deleteAnnouncementByProId(pid, "1");
        assertNull(load(one, A));
        assertEquals(two, load(two, A).getPkValue());
        assertEquals(other, load(other, A).getPkValue());
    }

    /** Template data from the project, the decision and the bill's attachments. */
    @Test
    void templateData() throws Exception {
        // The fixture project comes with a bid mode and two sections, the ones compared below.
        BidTestData d = BidTestData.project();
        d.bidMode.set("name", title("邀请招标", "Invitation"));
        // The bid mode is saved again so its bilingual name is stored before lookup.
        BidTestData.save(d.bidMode);
        Date deadline = date("2024-06-01 12:00:00");
        DynamicObject contact = saved("bos_user", "name", "联系人");
        d.project.set("enrolldeadline", deadline);
        d.project.set("contact", contact);
        d.project.set("contacttel", "123");
        DynamicObject p = BidTestData.save(d.project);
        Object id = p.getPkValue();
        assertEquals("邀请招标", service.getBidModeName(id));
        RequestContext.get().setLang(Lang.en_US);
        // The bid mode name follows the request language, here English.
        assertEquals("Invitation", service.getBidModeName(id));
        assertEquals(deadline, service.getProjectDeadLineDate(id));
        assertEquals(deadline, service.getProjectAnnouncement(id).getDate("enrolldeadline"));
        // The announcement template carries the project's two sections.
        assertEquals(2, service.getProjectAnnouncement(id).getDynamicObjectCollection("bidsection").size());
        DynamicObject dec = service.getDecisionAnnouncement(id);
        // contact.name reads through the contact reference to the saved user's name.
        assertEquals(Arrays.asList("示例项目", "联系人", "123"),
            Arrays.asList(dec.getString("name"), dec.getString("contact.name"), dec.getString("contacttel")));
        assertEquals("P-001", service.getSingleBidProjectById(id).getString("billno"));

        // A decision pointing at the project, used to find the project and its sections.
        Object decision = saved("bid_decision", "bidproject", p).getPkValue();
        assertEquals(id, service.getProjectPKId(decision));
        // The map holds the project pk under projectPkid and, under sectionList, one map per
        // section in the fixture's section order.
        Map<String, Object> pc = service.getPidAndSecCol(decision);
        assertEquals(id, pc.get("projectPkid"));
        List<?> secs = (List<?>) pc.get("sectionList");
        for (int i = 0; i < 2; i++) {
            DynamicObject s = d.sections().get(i);
            Map<?, ?> m = (Map<?, ?>) secs.get(i);
            assertEquals(Arrays.asList(s.getString("sectionname"), s.getPkValue()),
                Arrays.asList(m.get("sectionname"), m.get("sectionPkid")));
        }

        Object pk = anno("1", null);
        // Without attachments the result is null, not an empty list.
        assertNull(service.getBillAttach(A, pk));
        // Two attachments on the bill, but only the "attachmentpanel" one is returned.
        saved("bos_attachment", "FBillType", A, "FInterID", pk, "fattachmentpanel", "attachmentpanel",
            "FNUMBER", "u1", "FAttachmentName", "公告.pdf", "FFileId", "/bid/a/公告.pdf");
        saved("bos_attachment", "FBillType", A, "FInterID", pk, "fattachmentpanel", "otherpanel",
            "FNUMBER", "u2", "FAttachmentName", "x.pdf", "FFileId", "/bid/a/x.pdf");
        List<Map<String, Object>> files = service.getBillAttach(A, pk);
        assertEquals(1, files.size());
        Map<String, Object> f = files.get(0);
        // url comes from FFileId; entityNum and billPkId echo the arguments.
        assertEquals(Arrays.asList("公告.pdf", "/bid/a/公告.pdf", A, pk),
            Arrays.asList(f.get("name"), f.get("url"), f.get("entityNum"), f.get("billPkId")));
    }
}
