package kd.scm.bid.business;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.lang.Lang;
import kd.bos.orm.datastore.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/**
 * Shared test fixtures: data saved through the platform stand-in, as the bid forms would have saved it.
 */
public class BidTestData {

    /**
     * Section names in the order their seq numbers are given, starting at 1.
     */
    public static final String[] SECTIONS = {"标段一", "标段二"};

    public DynamicObject supplierA;
    public DynamicObject supplierB;
    /** Members by duty: 05 publish, 08 decision, 15 negotiation, 07/13/14 evaluation leads. */
    public DynamicObject user05;
    public DynamicObject user08;
    public DynamicObject user15;
    public DynamicObject user07;
    public DynamicObject bidMode;
    public DynamicObject material;
    public DynamicObject unit;
    public DynamicObject project;

    /** Empties the store and the message box and sets a Chinese request context for user 1, org 100000. */
    public static void reset() {
        // Every shared store is cleared before a fresh context is set, so no data or messages from
        // one test reach the next.
        DataStore.clear();
        MessageCenterServiceHelper.clearMessages();
        SystemParamServiceHelper.clear();
        PermissionServiceHelper.clear();
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1");
        ctx.setOrgId(100000L);
        ctx.setTenantId("tenant");
        ctx.setAccountId("account");
        ctx.setLang(Lang.zh_CN);
        RequestContext.set(ctx);
    }

    /** A new object of the entity with the given name/value pairs, not saved. */
    public static DynamicObject obj(String entity, Object... pairs) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // A trailing name with no value is ignored, unlike the example's create, which throws.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            o.set((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    /** A new row of the entry with the given name/value pairs. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... pairs) {
        DynamicObject r = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            r.set((String) pairs[i], pairs[i + 1]);
        }
        return r;
    }

    /** Saves the object and returns it as stored now. */
    public static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        // Returns the stored copy with its pk, not the object passed in.
        return load(o.getPkValue(), o.getDataEntityType().getName());
    }

    public static DynamicObject saved(String entity, Object... pairs) {
        return save(obj(entity, pairs));
    }

    public static DynamicObject load(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /**
     * A saved, audited bid project (non-public bidding, union opening) with two sections, each holding two suppliers
     * and one purchase row, the same two roll sections, members with their duties, and the given steps switched on
     * (lower-cased BidStepEnum names, e.g. "bidpublish").
     */
    public static BidTestData project(String... steps) {
        // Each call saves new suppliers, users, unit and material; nothing is reused between
        // calls.
        BidTestData d = new BidTestData();
        d.supplierA = saved("bd_supplier", "name", "供应商A", "number", "S001");
        d.supplierB = saved("bd_supplier", "name", "供应商B", "number", "S002");
        d.user05 = saved("bos_user", "name", "发标人");
        d.user08 = saved("bos_user", "name", "定标人");
        d.user15 = saved("bos_user", "name", "谈判人");
        d.user07 = saved("bos_user", "name", "评标人");
        d.bidMode = saved("bid_bidmode", "name", "邀请招标", "ispublic", false);
        d.unit = saved("bd_measureunits", "name", "件");
        d.material = saved("bd_material", "name", "钢材", "baseunit", d.unit);
        // Org 100000 is the root org. Billstatus "C" is AUDITED. The bid mode has ispublic false,
        // so BidModeHelper reports non-public.
        DynamicObject p = obj("bid_project", "billno", "P-001", "name", "示例项目", "billstatus", "C",
            "entitytypeid", "bid_project", "org", 100000L, "bidopentype", "UNIONOPEN", "doctype", "MULTI",
            "auditdate", new Date(), "bidmode", d.bidMode, "bidproject", true);
        // Any bid_project boolean field name is accepted; nothing checks it against BidStepEnum.
        for (String step : steps) {
            p.set(step, true);
        }
        int seq = 1;
        for (String name : SECTIONS) {
            DynamicObject sec = row(p, "bidsection", "seq", seq, "sectionname", name);
            DynamicObject roll = row(p, "bidrollsection", "seq", seq, "rollsectionname", name);
            for (DynamicObject s : new DynamicObject[] {d.supplierA, d.supplierB}) {
                // Both suppliers are recommended in every section and roll section.
                row(sec, "supplierentry", "supplier", s, "isrecommend", true);
                row(roll, "supplierentry", "supplier", s, "isrecommend", true);
            }
            // Amounts grow with seq. Section 1 gets 100 control and 90 excluding VAT; section 2
            // gets 200 and 180.
            row(sec, "projectentry", "seq", 1, "materialid", d.material, "baseunit", d.unit, "qty",
                new BigDecimal("10"), "controlamount", new BigDecimal(100 * seq), "ctrlamtexceptvat",
                new BigDecimal(90 * seq));
            seq++;
        }
        row(p, "memberentity", "user", d.user05, "respbusiness", "05");
        row(p, "memberentity", "user", d.user08, "respbusiness", "08");
        row(p, "memberentity", "user", d.user15, "respbusiness", "15");
        // One member holds three codes, so getCreator maps 07, 13 and 14 all to user07.
        row(p, "memberentity", "user", d.user07, "respbusiness", "07,13,14");
        d.project = save(p);
        return d;
    }

    public DynamicObjectCollection sections() {
        return project.getDynamicObjectCollection("bidsection");
    }

    /** A saved bos_org with its function codes ("01,02"; "02" = purchase) and control unit (or null). */
    public static DynamicObject org(String name, String orgFunctions, DynamicObject ctrlUnit) {
        return saved("bos_org", "name", name, "orgfunctions", orgFunctions, "ctrlunit", ctrlUnit);
    }

    /** The saved bills of the form that belong to the project. */
    public static DynamicObject[] bills(String form, Object projectId) {
        // Only the id field is loaded.
        return BusinessDataServiceHelper.load(form, "id", new QFilter[] {new QFilter("bidproject", "=", projectId)});
    }

    /**
     * A saved, audited bid_bidopen of this project: its sections and suppliers (tendering), experts (technical,
     * commercial, both) and score items t1, t2 (TECHNICAL), c1 (COMMERCIAL), c2 (type COMMERCIAL in a DEFAULT group).
     */
    public DynamicObject bidOpen(String openType) {
        DynamicObject o = obj("bid_bidopen", "bidproject", project, "billno", "O-001", "billstatus", "C",
            "opentype", openType, "entitytypeid", "bid_bidopen", "auditdate", new Date(), "bidprojectname",
            project.get("name"), "scoremode", "A", "scoretype", "A");
        for (DynamicObject sec : sections()) {
            DynamicObject s = row(o, "bidsection", "seq", sec.get("seq"), "sectionname", sec.get("sectionname"));
            for (DynamicObject sup : sec.getDynamicObjectCollection("supplierentry")) {
                row(s, "supplierentry", "supplier", sup.get("supplier"), "supplier_istender", true);
            }
        }
        String[] experts = {"技术专家", "商务专家", "综合专家"};
        // i = 0 is technical only, i = 1 commercial only, i = 2 both.
        for (int i = 0; i < experts.length; i++) {
            row(o, "bidopen_proficient", "proficient", saved("bid_proficient", "name", experts[i]),
                "proficient_technical", i != 1, "proficient_commercial", i != 0);
        }
        DynamicObject g = row(o, "entryentity", "type1", "TECHNICAL");
        row(g, "bidopen_evalitementry", "item", "t1");
        row(g, "bidopen_evalitementry", "item", "t2");
        row(row(o, "entryentity", "type1", "COMMERCIAL"), "bidopen_evalitementry", "item", "c1");
        // In a DEFAULT group the type comes from the item row, here COMMERCIAL.
        row(row(o, "entryentity", "type1", "DEFAULT"), "bidopen_evalitementry", "item", "c2", "type", "COMMERCIAL");
        return save(o);
    }

    /** Uploads a small file and saves its bos_attachment row on the panel of the bill (form, pk). */
    public static DynamicObject attachment(String form, Object pk, String panel, String name) {
        // The upload path is the file id stored in FFileId below, which ties the row to the
        // uploaded file.
        String path = form + "/" + pk + "/" + name;
        // The size is the byte count in the platform default charset, not the character count of
        // the name.
        byte[] bytes = name.getBytes();
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(bytes)));
        return saved("bos_attachment", "FBillType", form, "FInterID", pk, "fattachmentpanel", panel, "FNUMBER", name,
            "FAttachmentName", name, "FATTACHMENTSIZE", (long) bytes.length, "FFileId", path, "fcreatetime", new Date());
    }
}
