/*
 * Tests BidFileHelper's copy, sync, removal, entry-conversion and zip-download operations, plus
 * EntityTypeHelper.setEntityType. Each test seeds attachments through BidTestData, calls the
 * helper, and reads the stored bytes back through the attachment file service. Panels are compared
 * through files(), a sorted name-to-content map, so two panels match when they hold the same names
 * with the same contents, whatever the order or ids. Zip results are checked by resolving the
 * returned URL to a real path and unzipping each file entry into another sorted map. Every test
 * starts from BidTestData.reset(), and the exact counts it asserts depend on that empty store.
 */
package kd.scm.bid.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.id.ID;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.scm.bid.business.BidTestData;

class BidFileHelperTest {

    @BeforeEach
    void reset() {
        BidTestData.reset();
    }

    /** A copy gives the target its own rows and file copies; the source keeps its own. */
    @Test
    void copyGivesTheTargetItsOwnFiles() {
        BidTestData.attachment("bid_project", 1L, "attachmentpanel", "a.txt");
        BidTestData.attachment("bid_project", 1L, "attachmentpanel", "b.txt");
        BidFileHelper.copyFileFromAToB("bid_project", 1L, "attachmentpanel", "bid_decision", 2L, "techfilepanel");
        // The maps compare names and contents, not ids, so this holds whether or not the target
        // shares the source's rows; the next lines show that it does not.
        assertEquals(files("bid_project", 1L, "attachmentpanel"), files("bid_decision", 2L, "techfilepanel"));
        Map<String, Object> source = AttachmentServiceHelper.getAttachments("bid_project", 1L, "attachmentpanel").get(0);
        Map<String, Object> copy = AttachmentServiceHelper.getAttachments("bid_decision", 2L, "techfilepanel").get(0);
        // A different attPkId and url mean the target got its own attachment row and its own
        // stored file.
        assertNotEquals(source.get("attPkId"), copy.get("attPkId"));
        assertNotEquals(source.get("url"), copy.get("url"));
        // The source still has both files after the copy.
        assertEquals(2, AttachmentServiceHelper.getAttachments("bid_project", 1L, "attachmentpanel").size());

        Map<String, List<String>> uids = BidFileHelper.copyFileFromAToBReturnMap("bid_project", 1L, "attachmentpanel",
            "bid_bidopen", 3L, "attachmentpanel");
        assertEquals(files("bid_project", 1L, "attachmentpanel"), files("bid_bidopen", 3L, "attachmentpanel"));
        // Here, copying into an empty panel, both uid lists come back empty.
        assertTrue(uids.get("addUidList").isEmpty() && uids.get("updateUidList").isEmpty());
    }

    /** Syncing drops target files the source lacks; removal takes only the named panel or uids. */
    @Test
    void syncAndRemoveTouchOnlyWhatTheyName() {
        BidTestData.attachment("bid_project", 1L, "attachmentpanel", "a.txt");
        // The target holds old.txt, which the source lacks, so the sync has to drop it.
        BidTestData.attachment("bid_bidpublish", 2L, "attachmentpanel", "old.txt");
        // A file in another panel of the same bill shows that removal stays within the panel it
        // names.
        BidTestData.attachment("bid_bidpublish", 2L, "com_attachmentpanel", "c.txt");
        BidFileHelper.synFileFromAToB("bid_project", 1L, "attachmentpanel", "bid_bidpublish", 2L, "attachmentpanel");
        // Equal maps mean old.txt is gone and a.txt has arrived.
        assertEquals(files("bid_project", 1L, "attachmentpanel"), files("bid_bidpublish", 2L, "attachmentpanel"));

        BidFileHelper.removeAllFile("bid_bidpublish", 2L, "attachmentpanel");
        assertTrue(files("bid_bidpublish", 2L, "attachmentpanel").isEmpty());
        // c.txt in com_attachmentpanel survives the removal of attachmentpanel.
        assertEquals(1, files("bid_bidpublish", 2L, "com_attachmentpanel").size());

        BidTestData.attachment("bid_bidpublish", 2L, "com_attachmentpanel", "d.txt");
        // Only c.txt's uid is collected, so d.txt must stay.
        List<String> uids = new ArrayList<>();
        AttachmentServiceHelper.getAttachments("bid_bidpublish", 2L, "com_attachmentpanel").stream()
            .filter(att -> "c.txt".equals(att.get("name"))).forEach(att -> uids.add((String) att.get("uid")));
        // No panel is passed: the uid alone picks the file.
        BidFileHelper.removeSpecificFile("bid_bidpublish", 2L, uids);
        assertEquals("d.txt", files("bid_bidpublish", 2L, "com_attachmentpanel").get("d.txt"));
        assertEquals(1, files("bid_bidpublish", 2L, "com_attachmentpanel").size());
    }

    /** The separate-document copy keeps the document's panels apart, the "all" copy gathers them. */
    @Test
    void documentCopyKeepsOrGathersPanels() {
        BidTestData.attachment("bid_biddocument_edit", 5L, "attachmentpanel", "sys.txt");
        BidTestData.attachment("bid_biddocument_edit", 5L, "tech_attachmentpanelap", "tech.txt");
        BidTestData.attachment("bid_biddocument_edit", 5L, "com_attachmentpanel", "com.txt");
        // The files sit on bid_biddocument_edit 5, while the call names "bid" and "all"; the
        // target is bid_bidpublish 6.
        BidFileHelper.copyBidDocumentFileToBillExpComAndTech("bid", 5L, "all", "bid_bidpublish", 6L);
        // The tech and com files arrive under the same panel keys on the target.
        assertEquals(files("bid_biddocument_edit", 5L, "tech_attachmentpanelap"),
            files("bid_bidpublish", 6L, "tech_attachmentpanelap"));
        assertEquals(files("bid_biddocument_edit", 5L, "com_attachmentpanel"),
            files("bid_bidpublish", 6L, "com_attachmentpanel"));
        // The target's attachmentpanel gets one file, because the tech and com files stay in their
        // own panels.
        assertEquals(1, files("bid_bidpublish", 6L, "attachmentpanel").size());

        BidFileHelper.copyBidDocumentFileToBill("bid", 5L, "all", "bid_bidpublish", 7L);
        // A null panel makes files() gather all three of the document's panels, so here all three
        // end up in the target's single attachmentpanel.
        assertEquals(files("bid_biddocument_edit", 5L, null), files("bid_bidpublish", 7L, "attachmentpanel"));
    }

    /** Panel attachments become bd_attachment entry files and back, with copied contents. */
    @Test
    void panelAndEntryAttachmentsConvert() {
        BidTestData.attachment("bid_bidopen", 1L, "attachmentpanel", "a.txt");
        List<DynamicObject> entries = BidFileHelper
            .copyToEntryAttachment(AttachmentServiceHelper.getAttachments("bid_bidopen", 1L, "attachmentpanel"));
        // The entry is reloaded by pk so the assertions see the saved values, not the object the
        // helper returned.
        DynamicObject entry = BidTestData.load(entries.get(0).getPkValue(), "bd_attachment");
        assertEquals("a.txt", entry.getString("name"));
        assertEquals("1", entry.getString("tempfile"));
        assertEquals("B", entry.getString("status"));
        // The content read back equals the file name, which is what BidTestData.attachment stored.
        assertEquals("a.txt", read(entry.getString("url")));

        DynamicObject copy = BidFileHelper.copyBdAttachment(entry);
        // The copy is a new bd_attachment row, and its url still reads back the same content.
        assertNotEquals(entry.getPkValue(), copy.getPkValue());
        assertEquals("a.txt", read(BidTestData.load(copy.getPkValue(), "bd_attachment").getString("url")));

        // The original entry and its copy both go to one panel, so the panel gets two attachments
        // with the same name.
        BidFileHelper.entryToPanelAttachment(Arrays.asList(entry, copy), "bid_decision", 9L, "commfilepanel");
        assertEquals(2, AttachmentServiceHelper.getAttachments("bid_decision", 9L, "commfilepanel").size());
        // files() keys by name, so the two a.txt rows collapse into one key; only the content is
        // checked.
        assertEquals("a.txt", files("bid_decision", 9L, "commfilepanel").get("a.txt"));
    }

    /** Downloads return a URL whose bytes are a real zip of the named files. */
    @Test
    void downloadsAreRealZips() throws IOException {
        DynamicObject a = entryFile("a.txt", "alpha");
        DynamicObject b = entryFile("b.txt", "beta");
        // getPkValue returns Object, so each id is cast to Long for the list.
        String url = BidFileHelper.downloadByAttachmentIds("files",
            new ArrayList<>(Arrays.asList((Long) a.getPkValue(), (Long) b.getPkValue())));
        Map<String, String> zip = unzip(url);
        // Each file sits under an "attachments/" folder inside the zip.
        assertEquals("alpha", zip.get("attachments/a.txt"));
        assertEquals("beta", zip.get("attachments/b.txt"));
        // download returns a URL for the raw bytes; getRealPath maps that URL to the storage path
        // that read() opens.
        assertEquals("plain", read(FileServiceExtFactory.getAttachFileServiceExt()
            .getRealPath(BidFileHelper.download("x.txt", "plain".getBytes(StandardCharsets.UTF_8)))));
    }

    /** One folder per section and supplier, dark names when the bill hides suppliers, files by type. */
    @Test
    void downAllFileFoldersBySectionAndSupplier() throws IOException {
        BidTestData d = BidTestData.project();
        // The open bill has 2 sections × 2 suppliers × 4 panels = 16 files, one per folder and
        // panel.
        Object open = bill(d, "bid_bidopen", "bidsection", "sectionname", "darksuppliername", "supplier_techattach",
            "supplier_comattach", "supplier_tenattach", "supplier_otherattach");
        Map<String, String> zip = unzip(BidFileHelper.downAllFile("all", open, "bid_bidopen", "bid", "TECHNICAL"));
        // TECHNICAL yields 12 of the 16 files, tenattach among them.
        assertEquals(12, zip.size());
        // The folder is the section name, "_" and the dark name "D" + supplier number; the content
        // is the section name + supplier number, as bill() built it.
        assertEquals("标段二S001", zip.get("标段二_DS001/supplier_tenattach.txt"));
        // MULTI takes all 16 files.
        assertEquals(16, unzip(BidFileHelper.downAllFile("all", open, "bid_bidopen", "bid", "MULTI")).size());
        zip = unzip(BidFileHelper.downAllFile("all", open, "bid_bidopen", "bid", "BUSSINESS"));
        // A BUSSINESS download while the project's doctype is not BUSSINESS gives only 4 files,
        // comattach among them.
        assertEquals("4 标段一S002", zip.size() + " " + zip.get("标段一_DS002/supplier_comattach.txt"));
        // With the project's doctype set to BUSSINESS, the same call returns 12 files, otherattach
        // among them, so the project's saved doctype changes the result.
        d.project.set("doctype", "BUSSINESS");
        BidTestData.save(d.project);
        zip = unzip(BidFileHelper.downAllFile("all", open, "bid_bidopen", "bid", "BUSSINESS"));
        assertEquals("12 标段一S002", zip.size() + " " + zip.get("标段一_DS002/supplier_otherattach.txt"));

        // The evaluation bill uses other entry and name keys and has two panels: 2 × 2 × 2 = 8
        // files.
        Object eval = bill(d, "bid_onlinebideval", "bidsectionenroll", "sectionname2", "supplierdarkname_entry",
            "supplier_techattach", "supplier_comattach");
        zip = unzip(BidFileHelper.downAllFile("all", eval, "bid_onlinebideval", "bid", "MULTI"));
        assertEquals("8 标段二S002", zip.size() + " " + zip.get("标段二_DS002/supplier_comattach.txt"));
        // The dark name is stored under "x", and the expected folder below shows the supplier's
        // own name, so for bid_decision that value does not name the folder.
        Object dec = bill(d, "bid_decision", "bidsection", "sectionname", "x", "techfile_new", "commfile_new");
        zip = unzip(BidFileHelper.downAllFile("all", dec, "bid_decision", "bid", "MULTI"));
        assertEquals("8 标段一S002", zip.size() + " " + zip.get("标段一_供应商B/commfile_new.txt"));
    }

    /** A saved dark bill of the project: per section and supplier a row with its dark name and one file per panel. */
    private static Object bill(BidTestData d, String form, String sections, String nameKey, String darkKey,
            String... panels) {
        // isdark true is what makes the download use dark names in folder names.
        DynamicObject bill = BidTestData.obj(form, "bidproject", d.project, "isdark", true);
        for (String section : BidTestData.SECTIONS) {
            DynamicObject sec = BidTestData.row(bill, sections, nameKey, section);
            for (DynamicObject supplier : new DynamicObject[] {d.supplierA, d.supplierB}) {
                String number = supplier.getString("number");
                // The dark name is "D" + the supplier number, so supplier S001 appears as DS001.
                DynamicObject row = BidTestData.row(sec, "supplierentry", "supplier", supplier, darkKey, "D" + number);
                for (String panel : panels) {
                    // Each panel gets one bd_attachment file named after the panel, holding
                    // section + number, e.g. 标段二S001.
                    BidTestData.row(row, panel, "fbasedataid", entryFile(panel + ".txt", section + number));
                }
            }
        }
        // downAllFile takes the bill's id, so the id is returned rather than the object.
        return BidTestData.save(bill).getPkValue();
    }

    /** The prefix comes from the project's entity type; objects without the project property are left alone. */
    @Test
    void setEntityTypeTakesTheProjectsApp() {
        // The project's entitytypeid carries the prefix that the decision should take.
        DynamicObject project = BidTestData.saved("bid_project", "entitytypeid", "rebm_project");
        DynamicObject decision = BidTestData.obj("bid_decision", "bidproject", project, "entitytypeid", "");
        EntityTypeHelper.setEntityType(decision, "bid_decision", "bidproject");
        // rebm_project gives the prefix rebm, and the form's "_decision" part follows it:
        // rebm_decision.
        assertEquals("rebm_decision", decision.getString("entitytypeid"));

        DynamicObject other = BidTestData.obj("bid_announcement", "entitytypeid", "bid_announcement");
        // The announcement has no "project" property, so its entitytypeid stays as it was.
        EntityTypeHelper.setEntityType(other, "bid_decision", "project");
        assertEquals("bid_announcement", other.getString("entitytypeid"));
    }

    private static DynamicObject entryFile(String name, String content) {
        // The url stored on the entry is the path that upload returns.
        return BidTestData.saved("bd_attachment", "name", name, "url", upload(name, content));
    }

    private static String upload(String name, String content) {
        // A fresh id in the path gives each upload its own location, so same-named files don't
        // overwrite each other.
        String path = "/tenant/account/" + ID.genLongId() + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path,
            new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
    }

    /** File name -> content of a bill's panel (null: every panel). */
    private static Map<String, String> files(String form, Object pk, String panel) {
        // A TreeMap makes equality independent of order; rows with the same name keep only one
        // entry.
        Map<String, String> files = new TreeMap<>();
        for (Map<String, Object> att : AttachmentServiceHelper.getAttachments(form, pk, panel)) {
            files.put((String) att.get("name"), read((String) att.get("url")));
        }
        return files;
    }

    private static String read(String path) {
        return new String(bytes(FileServiceFactory.getAttachmentFileService().getInputStream(path)),
            StandardCharsets.UTF_8);
    }

    private static Map<String, String> unzip(String url) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        // The download URL must be turned into a real path before the file service can open it.
        InputStream in = FileServiceFactory.getAttachmentFileService()
            .getInputStream(FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url));
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // Directory entries carry no content, so only file entries are recorded.
                if (!e.isDirectory()) {
                    // Reading the ZipInputStream stops at the end of the current entry, so each
                    // entry gets only its own bytes.
                    entries.put(e.getName(), new String(bytes(zip), StandardCharsets.UTF_8));
                }
            }
        }
        return entries;
    }

    private static byte[] bytes(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // The IOException is wrapped unchecked so that read() and files() need no throws
            // clause and can be used inside expressions.
            throw new IllegalStateException(e);
        }
    }
}
