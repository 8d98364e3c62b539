/*
 * Tests the purchase-project service against the BidTestData store, which is cleared before each
 * test. The tests cover lookups and same-root trees, importing a bd_project tree as linked
 * purchase projects, exporting purchase projects to bd_project and keeping the two in step, the
 * reference check, and the history task's upgrade of old rows. Each test builds rows through the
 * pur and bd helpers, calls the service, then reloads rows. It compares fields flattened into
 * "|"-joined text by f, or sets of ids built by ids, so row order never matters.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import static kd.scm.bid.business.BidTestData.load;
import static kd.scm.bid.business.BidTestData.obj;
import static kd.scm.bid.business.BidTestData.org;
import static kd.scm.bid.business.BidTestData.save;
import static kd.scm.bid.business.BidTestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.BidTestData;
import kd.scm.bid.business.basedata.IPurProjectService;
import kd.scm.bid.business.schedule.HlbBidHistoryDataTask;

class PurProjectServiceImplTest {

    /**
     * JUnit makes a fresh test instance per method, so each test gets its own service object,
     * while the stored rows are shared until reset.
     */
    private final IPurProjectService svc = new PurProjectServiceImpl();

    @BeforeEach
    void reset() {
        // Clears every stored row so that absolute counts such as count() == 3 and the bd_project
        // totals only see what the current test saved.
        BidTestData.reset();
    }

    /** Lookups read the stored purchase projects; the tree is every project under the same root number. */
    @Test
    void lookupsAndTree() {
        DynamicObject orgA = org("A", "02", null);
        // The root's longnumber is "R1" and the unrelated root below is "R10", which starts with
        // the same text; the tree assertions show R10 stays out of R1's tree, so membership is not
        // a plain text-prefix match.
        DynamicObject root = pur("bid_purproject", "R1", "R1", null, "org", orgA);
        DynamicObject child = pur("bid_purproject", "C1", "R1.C1", root, "org", orgA);
        DynamicObject other = pur("bid_purproject", "R10", "R10", null, "org", org("B", "02", null));
        // ids() accepts either rows or bare Long ids, so this holds whichever of the two the
        // listing returns.
        assertEquals(ids(Arrays.asList(root, child, other)), ids(svc.listAllPurProjects("id")));
        assertEquals("名C1", svc.getPurProject(child.getPkValue(), "name").getString("name"));
        // Passing the pk of an org row, which is no purchase project, yields null rather than an
        // exception.
        assertNull(svc.getPurProject(orgA.getPkValue(), "name"));
        // Only org A's two projects come back; "other" belongs to org B.
        assertEquals(ids(Arrays.asList(root, child)), ids(svc.listPurProjectByOrgs(orgA.getString("id"), "id")));
        // The tree is the same set whether asked for from the child or from its root.
        assertEquals(ids(Arrays.asList(root, child)), ids(svc.getAllPurProjectTree(child)));
        assertEquals(ids(Arrays.asList(root, child)), ids(svc.getAllPurProjectTree(root)));
        assertEquals(ids(Collections.singleton(other)), ids(svc.getAllPurProjectTree(other)));
    }

    /** Importing a bd_project imports its whole root tree, once, as linked purchase projects. */
    @Test
    void importBuildsTheTreeOnce() {
        DynamicObject org = org("采购", "01,02", null);
        DynamicObject root = bd("B", null, org);
        DynamicObject child = bd("B1", root, org);
        // Only the child's id is passed, yet both root and child end up imported, so the import
        // climbs to the root first; the returned collection is empty for this successful import.
        assertTrue(svc.importBdProjectById(child.getPkValue(), null, "bid", null).isEmpty());
        DynamicObject pr = byBd(root);
        DynamicObject pc = byBd(child);
        // Values follow f's name order: the root is level 1, not a leaf because it has a child,
        // and has an empty parent because f prints null as "".
        assertEquals("B|B|名B|1|false||A|sys|bid_purproject|" + org.getPkValue(),
            f(pr, "number", "longnumber", "fullname", "level", "isleaf", "parent", "status", "projectsource",
                "entitytypeid", "org"));
        // The child's longnumber and fullname extend the root's ("B" + ".B1"). Its parent is the
        // new purchase root, not the bd root, and belongmanageorg takes the bd_project's creating
        // org.
        assertEquals("B1|B.B1|名B.名B1|2|true|" + pr.getPkValue() + "|" + org.getPkValue() + "|1",
            f(pc, "number", "longnumber", "fullname", "level", "isleaf", "parent", "belongmanageorg", "creator"));

        // A grandchild added after the first import; importing again from the root must add only
        // this row, giving 3 rows and not 5.
        DynamicObject grand = bd("B11", child, org);
        svc.importBdProjectById(root.getPkValue(), null, "bid", null);
        assertEquals(3, count());
        // The new row hangs under the purchase project already imported for the child, so the
        // earlier rows are reused.
        assertEquals(pc.getPkValue(), byBd(grand).getDynamicObject("parent").getPkValue());
    }

    /** Refusals: a creating org without the purchase function, or a root number already in use. */
    @Test
    void importRefusals() {
        Object notPur = bd("X", null, org("财务", "01", null)).getPkValue();
        // The creating org here has only "01" in its second argument, unlike the "02" orgs that
        // import without error.
        assertThrows(KDBizException.class, () -> svc.importBdProjectById(notPur, null, "bid", null));
        // A stored purchase project already numbered "Y" blocks importing a bd root with the same
        // number; the message names that number.
        pur("bid_purproject", "Y", "Y", null);
        Object taken = bd("Y", null, org("采购", "02", null)).getPkValue();
        KDBizException e = assertThrows(KDBizException.class, () -> svc.importBdProjectById(taken, null, "bid", null));
        assertTrue(e.getMessage().contains("Y"));
        // Still one row: the refused import saved nothing.
        assertEquals(1, count());
    }

    /** Export creates the linked bd_project once, under the parent's; update and delete follow the project. */
    @Test
    void exportUpdateDeleteSystemProject() {
        DynamicObject cu = org("CU", "01", null);
        DynamicObject root = pur("bid_purproject", "P1", "P1", null, "belongmanageorg", cu);
        // Export returns the new bd_project. Its createorg comes from belongmanageorg, systemtype
        // from the second argument, and status is "C".
        Object bdRoot = svc.exportPurProjectToSysProject(root, "SCM").getPkValue();
        assertEquals("P1|名P1|1|P1|名P1|C|SCM|1|" + cu.getPkValue(), f(load(bdRoot, "bd_project"), "number", "name",
            "level", "longnumber", "fullname", "status", "systemtype", "isleaf", "createorg"));
        // Reloaded so the check reads the bdproject link as stored by the export.
        root = load(root.getPkValue(), "bid_purproject");
        assertEquals(bdRoot, root.getDynamicObject("bdproject").getPkValue());
        // A project that is already linked exports nothing and returns null; the bd_project total
        // later stays at 2.
        assertNull(svc.exportPurProjectToSysProject(root, "SCM"));

        DynamicObject child = pur("bid_purproject", "C1", "P1.C1", root, "belongmanageorg", cu);
        Object bdChild = svc.exportPurProjectToSysProject(child, "SCM").getPkValue();
        // The child's bd_project sits under the root's bd_project at level 2.
        assertEquals("P1.C1|2|" + bdRoot, f(load(bdChild, "bd_project"), "longnumber", "level", "parent"));
        // Adding a child turns the parent bd_project's isleaf from "1" to "0".
        assertEquals("0", load(bdRoot, "bd_project").getString("isleaf"));
        assertEquals(2, QueryServiceHelper.query("bd_project", "id", null).size());

        // Reloaded so that, as a parent, the child carries its new bdproject link for the
        // grandchild's export.
        child = load(child.getPkValue(), "bid_purproject");
        assertEquals(bdChild, child.getDynamicObject("bdproject").getPkValue());
        DynamicObject grand = pur("bid_purproject", "G1", "P1.C1.G1", child, "belongmanageorg", cu);
        // Level 3 and the full name chain show the export builds from the parent's linked
        // bd_project.
        assertEquals("P1.C1.G1|名P1.名C1.名G1|3", f(svc.exportPurProjectToSysProject(grand, "SCM"), "longnumber",
            "fullname", "level"));
        child.set("name", "新名");
        child.set("number", "C2");
        child.set("fullname", "名P1.新名");
        child.set("longnumber", "P1.C2");
        // Update copies number, name, fullname and longnumber from the purchase project onto its
        // linked bd_project.
        svc.updateBdProjectByPurProject(child);
        assertEquals("C2|新名|名P1.新名|P1.C2",
            f(load(bdChild, "bd_project"), "number", "name", "fullname", "longnumber"));
        // Delete removes only the bd_project linked to this child; the root's stays.
        svc.deleteBdProjectByPurProject(child);
        assertNull(load(bdChild, "bd_project"));
        assertTrue(load(bdRoot, "bd_project") != null);
    }

    /** A purchase project is referenced when another stored object points at it, unless that entity is ignored. */
    @Test
    void referenceCheck() {
        Object used = pur("bid_purproject", "U", "U", null).getPkValue();
        Object free = pur("bid_purproject", "F", "F", null).getPkValue();
        // A bid_project row whose purproject field points at "used" is the only reference made in
        // this test.
        saved("bid_project", "billno", "P-1", "purproject", used);
        assertTrue(svc.checkPurProjectRefrence("bid_purproject", used, new HashSet<>()));
        assertFalse(svc.checkPurProjectRefrence("bid_purproject", free, new HashSet<>()));
        // Ignoring the bid_project entity leaves "used" with no counted reference.
        assertFalse(svc.checkPurProjectRefrence("bid_purproject", used, Collections.singleton("bid_project")));
    }

    /** The history task's upgrade makes every purchase project a leaf root and links new ones to a bd_project. */
    @Test
    void historyUpgrade() {
        DynamicObject cu = org("CU", "01", null);
        DynamicObject purOrg = org("采购", "02", cu);
        // Starts at level 3, not a leaf, with longnumber "x"; the upgrade resets these to a
        // level-1 leaf root numbered "H1".
        Object a = pur("bid_purproject", "H1", "x", null, "org", purOrg, "level", 3, "isleaf", false).getPkValue();
        Object b = pur("bid_purproject", "H2", "x", null, "org", purOrg).getPkValue();
        // Shares its name with H2 but not its number; H2 ends with no bdproject link, and the
        // final total of 2 bd_project rows is this one plus H1's new one.
        saved("bd_project", "number", "Z9", "name", "名H2");
        // A rebm project with eascurproject set ends with source "eas" and no bd_project link.
        Object eas = pur("rebm_purproject", "E1", "x", null, "org", purOrg, "eascurproject", 7L).getPkValue();
        // A rebm project without an org still gets longnumber from its number and source "addnew",
        // but no link.
        Object rebm = pur("rebm_purproject", "E2", "x", null).getPkValue();
        // Runs the task with an empty parameter map in the current request context.
        new HlbBidHistoryDataTask().execute(RequestContext.get(), new HashMap<String, Object>());

        // One field list, passed to f as its varargs array for each upgraded row.
        String[] fields = "level,longnumber,fullname,isleaf,projectsource,belongmanageorg,bdproject".split(",");
        DynamicObject pa = load(a, "bid_purproject");
        // The new bd_project's id cannot be known ahead, so it is read back from the row itself;
        // belongmanageorg becomes cu, the parent of the project's org.
        assertEquals("1|H1|名H1|true|addnew|" + cu.getPkValue() + "|" + pa.getString("bdproject"), f(pa, fields));
        assertEquals("H1|名H1|" + cu.getPkValue() + "|SCM|1",
            f(pa.getDynamicObject("bdproject"), "number", "name", "createorg", "systemtype", "level"));
        assertEquals("1|H2|名H2|true|addnew|" + cu.getPkValue() + "|", f(load(b, "bid_purproject"), fields));
        assertEquals("1|E1|名E1|true|eas||", f(load(eas, "rebm_purproject"), fields));
        assertEquals("E2|addnew|", f(load(rebm, "rebm_purproject"), "longnumber", "projectsource", "bdproject"));
        assertEquals(2, QueryServiceHelper.query("bd_project", "id", null).size());
    }

    /** A saved purchase project of that entity, named "名" + number. */
    private static DynamicObject pur(String entity, String number, String longNumber, DynamicObject parent,
            Object... more) {
        // entitytypeid repeats the entity name so rows of bid_purproject and rebm_purproject can
        // be told apart; parent may be null for a root.
        DynamicObject p = obj(entity, "number", number, "name", "名" + number, "longnumber", longNumber,
            "parent", parent, "entitytypeid", entity);
        // Extra arguments are read as field/value pairs. The i + 1 < length bound drops an odd
        // trailing element instead of reading past the end.
        for (int i = 0; i + 1 < more.length; i += 2) {
            p.set((String) more[i], more[i + 1]);
        }
        return save(p);
    }

    /** A saved bd_project, a leaf when it has a parent. */
    private static DynamicObject bd(String number, DynamicObject parent, DynamicObject org) {
        // Fields are derived from the parent. For example, bd("B1", B) gives longnumber "B.B1",
        // fullname "名B.名B1" and level 2, while a root has level 1 and its number as longnumber.
        boolean root = parent == null;
        return saved("bd_project", "number", number, "name", "名" + number, "enable", "1", "createorg", org,
            "longnumber", root ? number : parent.getString("longnumber") + "." + number,
            "fullname", root ? "名" + number : parent.getString("fullname") + ".名" + number,
            "level", root ? 1 : parent.getInt("level") + 1, "isleaf", !root, "parent", parent);
    }

    private static DynamicObject byBd(DynamicObject bd) {
        // Finds the purchase project whose bdproject link points at the given bd_project.
        return BusinessDataServiceHelper.loadSingle("bid_purproject",
            new QFilter[] {new QFilter("bdproject", "=", bd.getPkValue())});
    }

    private static int count() {
        return QueryServiceHelper.query("bid_purproject", "id", null).size();
    }

    /** The named values as text, joined with "|" (empty for null). */
    private static String f(DynamicObject o, String... names) {
        StringJoiner j = new StringJoiner("|");
        for (String n : names) {
            // The tests compare reference fields with the referenced pk, so for a reference
            // getString yields that pk as text.
            String v = o.getString(n);
            j.add(v == null ? "" : v);
        }
        return j.toString();
    }

    private static Set<Long> ids(Collection<?> rows) {
        Set<Long> ids = new HashSet<>();
        for (Object r : rows) {
            // A row is reduced to its "id" field and anything else is cast to Long, so other
            // element types throw ClassCastException.
            ids.add(r instanceof DynamicObject ? ((DynamicObject) r).getLong("id") : (Long) r);
        }
        return ids;
    }
}
