/*
 * Serves the bid opening step: it creates opening bills for a project, loads them by id or type,
 * and edits their supplier rows and expert list. createByLastStep decides the open type from the
 * project's bidopentype and whether an opened bill already exists. saveBidOpen then copies
 * sections and suppliers from the latest valid publish bill or, failing that, from the project.
 * Later calls load the whole bill, change the rows found by listSupplierEntries and save the bill
 * back. latestBill and getAllBidOpenById are the shared loaders, and both return null when nothing
 * matches.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.helper.EntityTypeHelper;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 开标服务（开标单 bid_bidopen：标段 bidsection / 供应商 supplierentry / 评标专家 bidopen_proficient）
 */
public class BidOpenServiceImpl extends BidServiceImpl implements IBidOpenService {

    /** 评标专家 */
    private static final String PROFICIENT_FORM = "bid_proficient";
    /**
     * Only id, number and name are filled on loaded experts.
     */
    private static final String PROFICIENT_FIELDS = "id,number,name";

    @Override
    public String getFormId() {
        // Default form for every opening lookup and the type of created bills.
        return "bid_bidopen";
    }

    /**
     * 根据id获取评标专家
     */
    @Override
    public DynamicObjectCollection listProficientsByIds(Long[] ids) {
        DynamicObjectCollection proficients = new DynamicObjectCollection();
        // Null or empty ids give an empty collection without a query.
        if (ids == null || ids.length == 0) {
            return proficients;
        }
        QFilter filter = new QFilter("id", QCP.in, ids);
        // One element per expert found; ids with no expert are simply absent.
        for (DynamicObject proficient : BusinessDataServiceHelper.load(PROFICIENT_FORM, PROFICIENT_FIELDS, new QFilter[]{filter})) {
            proficients.add(proficient);
        }
        return proficients;
    }

    /**
     * 获取项目最新的开标单（排除作废单据）
     */
    @Override
    public DynamicObject getBidOpenByProjectId(Long bidProjectId) {
        // The newest by createtime among bills matched by getFilters; null when there is none.
        return latestBill(getFormId(), getFilters(bidProjectId));
    }

    /**
     * 评标专家F7数据
     */
    @Override
    public DynamicObject getProficientF7ById(Long id) {
        return BusinessDataServiceHelper.loadSingle(PROFICIENT_FORM, PROFICIENT_FIELDS,
                new QFilter[]{new QFilter("id", QCP.equals, id)});
    }

    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
        // Passes no params, so the bill gets only the values chosen in the overload below.
        createByLastStep(bidProject, null, lastStep);
    }

    /**
     * 初始化开标单：合并开标为 MULTI；分开开标时 TECHBUSINESS 先技术、BUSSINESSTECH 先商务，项目已有开标(O)单据时开另一类
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, Map<String, Object> params, BidStepEnum lastStep) {
        // The key is turned into a Long through its string form.
        Long bidProjectId = Long.valueOf(bidProject.getPkValue().toString());
        // Reads bidopentype from storage rather than from the passed project.
        String openSelectType = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project", "id,bidopentype")
                .getString("bidopentype");
        // Starts true only for TECHBUSINESS, which opens technical bids first.
        boolean isTechnical = BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(openSelectType);
        Map<String, Object> values = new HashMap<String, Object>();
        // Any other select type, null included, means a combined opening: opentype MULTI goes into
        // values and later overwrites the TECHNICAL or BUSSINESS value that saveBidOpen sets.
        if (!isTechnical && !BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(openSelectType)) {
            values.put("opentype", BidOpenTypeEnum.MULTI.getValue());
        } else if (QueryServiceHelper.exists(getFormId(), new QFilter[]{new QFilter("bidproject.id", QCP.equals, bidProjectId),
                new QFilter("billstatus", QCP.equals, BillStatusEnum.OPEN.getVal())})) {
            // An opened bill flips the order: with TECHBUSINESS and one opened bill, the second
            // bill becomes BUSSINESS.
            isTechnical = !isTechnical;
        }
        if (params != null) {
            // Caller params are added last, so their own opentype would overwrite MULTI.
            values.putAll(params);
        }
        saveBidOpen(bidProjectId, values, isTechnical);
    }

    @Override
    public void saveBidOpen(Long bidProjectId, boolean isTechnical) {
        saveBidOpen(bidProjectId, null, isTechnical);
    }

    /**
     * 创建技术/商务开标单：标段与供应商取自项目最新的有效发标单，无发标单时取自项目；params 逐项写入单据字段
     */
    @Override
    public void saveBidOpen(Long bidProjectId, Map<String, Object> params, boolean isTechnical) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
        // Nothing is created for an unknown project.
        if (project == null) {
            return;
        }
        DynamicObject bidPublish = latestBill("bid_bidpublish", getFilters(bidProjectId));
        // The project is the fallback source, so both must carry bidsection with supplierentry
        // rows and evaluatedecideway.
        DynamicObject source = bidPublish == null ? project : bidPublish;
        DynamicObject bidOpen = new DynamicObject(EntityMetadataCache.getDataEntityType(getFormId()));
        bidOpen.set("bidproject", project);
        EntityTypeHelper.setEntityType(bidOpen, getFormId(), "bidproject");
        bidOpen.set("bidprojectname", project.getString("name"));
        bidOpen.set("org", project.get("org"));
        bidOpen.set("billno", project.get("billno"));
        // Split by isTechnical here; a MULTI opening is written later from params.
        bidOpen.set("opentype", (isTechnical ? BidOpenTypeEnum.TECHNICAL : BidOpenTypeEnum.BUSSINESS).getValue());
        bidOpen.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
        bidOpen.set("createtime", new Date());
        bidOpen.set("evaluatedecideway", source.get("evaluatedecideway"));
        if (bidPublish != null) {
            bidOpen.set("bidpublishid", bidPublish.getPkValue());
            // Only a publish source gives these links; with the project as source they stay empty.
            bidOpen.set("supplierinvitationid", bidPublish.get("supplierinvitationid"));
        }
        DynamicObjectCollection sections = bidOpen.getDynamicObjectCollection("bidsection");
        for (DynamicObject sourceSection : source.getDynamicObjectCollection("bidsection")) {
            DynamicObject section = sections.addNew();
            // seq is 1-based in copy order, so the third section gets 3.
            section.set("seq", sections.size());
            section.set("sectionname", sourceSection.get("sectionname"));
            DynamicObjectCollection supplierEntries = section.getDynamicObjectCollection("supplierentry");
            for (DynamicObject sourceEntry : sourceSection.getDynamicObjectCollection("supplierentry")) {
                // Rows without a supplier are skipped before addNew, so seq values stay
                // consecutive.
                if (sourceEntry.getDynamicObject("supplier") == null) {
                    continue;
                }
                String tenderStatus = sourceEntry.getString("tenderstatus");
                DynamicObject supplierEntry = supplierEntries.addNew();
                supplierEntry.set("seq", supplierEntries.size());
                supplierEntry.set("supplier", sourceEntry.getDynamicObject("supplier"));
                supplierEntry.set("supplier_isinvalid", sourceEntry.getBoolean("invalidflag"));
                // TENDERED sets istender, UNTENDERED sets untenderflag, and any other value, null
                // included, leaves both false.
                supplierEntry.set("supplier_istender", "TENDERED".equals(tenderStatus));
                supplierEntry.set("untenderflag", "UNTENDERED".equals(tenderStatus));
            }
        }
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Each key must be a field of the bill; values overwrite anything set above and
                // are applied just before the save.
                bidOpen.set(param.getKey(), param.getValue());
            }
        }
        // One save for the bill with all its sections and suppliers.
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
    }

    @Override
    public DynamicObject getBidOpenById(Long id) {
        return getBidOpenById(id, getFormId());
    }

    /**
     * 从指定表单（默认 bid_bidopen）加载开标单
     */
    @Override
    public DynamicObject getBidOpenById(Long id, String formId) {
        // An empty formId means bid_bidopen.
        String form = StringUtils.isEmpty(formId) ? getFormId() : formId;
        return BusinessDataServiceHelper.loadSingle(form, new QFilter[]{new QFilter("id", QCP.equals, id)});
    }

    /**
     * 获取指定开标类型（TECHNICAL/BUSSINESS/MULTI）的开标单，类型不符时返回null
     */
    @Override
    public DynamicObject getBidOpenByIdAndType(Long id, String openType) {
        QFilter filter = new QFilter("id", QCP.equals, id).and(new QFilter("opentype", QCP.equals, openType));
        return BusinessDataServiceHelper.loadSingle(getFormId(), new QFilter[]{filter});
    }

    /**
     * 加载开标单全部数据（含分录）
     */
    @Override
    public DynamicObject getAllBidOpenById(Long id) {
        // A null id, or an id with no bill, gives null before any full load.
        if (id == null || !QueryServiceHelper.exists(getFormId(), new QFilter[]{new QFilter("id", QCP.equals, id)})) {
            return null;
        }
        // Full load by primary key, all entries included.
        return BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType(getFormId()));
    }

    /**
     * 更新标段下供应商行的文件数量，fileType 为供应商行上的字段名
     */
    @Override
    public void updateFileNumber(Long openId, Long sectionId, Long supplierId, String fileType, int number) {
        // Nothing happens without a supplier or a field name; a null sectionId searches every
        // section.
        if (supplierId == null || StringUtils.isEmpty(fileType)) {
            return;
        }
        DynamicObject bidOpen = getAllBidOpenById(openId);
        // Empty when the bill is missing, so an unknown openId changes nothing.
        List<DynamicObject> supplierEntries = listSupplierEntries(bidOpen, sectionId, supplierId);
        if (!supplierEntries.isEmpty()) {
            // Only the first matching row is updated, in whatever field fileType names.
            supplierEntries.get(0).set(fileType, number);
            SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        }
    }

    /**
     * 清除开标单上本次开标用不到的供应商文件：技术开标清商务文件，商务开标清技术文件；
     * isTechnical 为空时按单据开标类型判断，合并开标(MULTI)两类文件都保留
     */
    @Override
    public void deleteUselessFile(Long openId, Boolean isTechnical) {
        DynamicObject bidOpen = getAllBidOpenById(openId);
        if (bidOpen == null) {
            return;
        }
        String openType = bidOpen.getString("opentype");
        // With no explicit choice, a MULTI or other type keeps both file kinds and returns without
        // saving.
        if (isTechnical == null && !BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)
                && !BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
            return;
        }
        // An explicit isTechnical overrides the bill's type.
        boolean technical = isTechnical != null ? isTechnical.booleanValue() : BidOpenTypeEnum.TECHNICAL.getValue().equals(openType);
        // A technical opening clears the commercial attachments and a commercial one clears the
        // technical attachments.
        String uselessField = technical ? "supplier_comattach" : "supplier_techattach";
        // Passing null for both gives every supplier row in every section.
        for (DynamicObject supplierEntry : listSupplierEntries(bidOpen, null, null)) {
            supplierEntry.getDynamicObjectCollection(uselessField).clear();
        }
        // Saved even when the cleared collections were already empty.
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
    }

    /**
     * 作废项目下未开标（待开标）开标单上的评标专家
     */
    @Override
    public void invalidProficients(Long bidProjectId) {
        QFilter filter = new QFilter("bidproject.id", QCP.equals, bidProjectId)
                .and(new QFilter("billstatus", QCP.equals, BillStatusEnum.DISBEGIN.getVal()));
        // Only not-started (DISBEGIN) bills are touched; opened bills keep their experts.
        DynamicObjectCollection rows = QueryServiceHelper.query(getFormId(), "id", new QFilter[]{filter});
        List<DynamicObject> bidOpens = new ArrayList<DynamicObject>();
        for (DynamicObject row : rows) {
            DynamicObject bidOpen = getAllBidOpenById(row.getLong("id"));
            // Bills without experts are skipped and not saved.
            if (bidOpen != null && !bidOpen.getDynamicObjectCollection("bidopen_proficient").isEmpty()) {
                bidOpen.getDynamicObjectCollection("bidopen_proficient").clear();
                bidOpens.add(bidOpen);
            }
        }
        if (!bidOpens.isEmpty()) {
            // All changed bills go in one save.
            SaveServiceHelper.save(bidOpens.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 供应商重新投标后，将其在开标单上的供应商行标记为已投标
     */
    @Override
    public void updateBidOpenByReTender(long bidOpenId, long bidProjectId, long supplierId) {
        QFilter filter = new QFilter("id", QCP.equals, bidOpenId).and(new QFilter("bidproject.id", QCP.equals, bidProjectId));
        // The bill must belong to the given project; otherwise nothing changes.
        if (!QueryServiceHelper.exists(getFormId(), new QFilter[]{filter})) {
            return;
        }
        DynamicObject bidOpen = getAllBidOpenById(bidOpenId);
        // Every section is searched, so a supplier in two sections is marked in both.
        List<DynamicObject> supplierEntries = listSupplierEntries(bidOpen, null, supplierId);
        for (DynamicObject supplierEntry : supplierEntries) {
            // Both flags are set together, matching what saveBidOpen derives from TENDERED.
            supplierEntry.set("supplier_istender", Boolean.TRUE);
            supplierEntry.set("untenderflag", Boolean.FALSE);
        }
        if (!supplierEntries.isEmpty()) {
            SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        }
    }

    /**
     * 开标单上的供应商行；sectionId/supplierId 为空时不按其过滤
     */
    private List<DynamicObject> listSupplierEntries(DynamicObject bidOpen, Long sectionId, Long supplierId) {
        List<DynamicObject> supplierEntries = new ArrayList<DynamicObject>();
        if (bidOpen == null) {
            return supplierEntries;
        }
        for (DynamicObject section : bidOpen.getDynamicObjectCollection("bidsection")) {
            // Compares the section row id with sectionId.
            if (sectionId != null && section.getLong("id") != sectionId.longValue()) {
                continue;
            }
            for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                // With a supplierId, rows whose supplier is empty are left out.
                if (supplierId == null || (supplier != null && supplier.getLong("id") == supplierId.longValue())) {
                    supplierEntries.add(supplierEntry);
                }
            }
        }
        return supplierEntries;
    }

    /**
     * 按创建时间取最新一张单据（完整加载）
     */
    private DynamicObject latestBill(String formId, QFilter[] filters) {
        // Newest first by createtime; only the id is read before the full load.
        DynamicObjectCollection rows = QueryServiceHelper.query(formId, "id", filters, "createtime desc");
        if (rows.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(rows.get(0).getLong("id"), EntityMetadataCache.getDataEntityType(formId));
    }
}
