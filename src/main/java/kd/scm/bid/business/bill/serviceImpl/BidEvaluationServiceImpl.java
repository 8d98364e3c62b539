/*
 * Serves the evaluation step. It creates an evaluation bill from the project's latest opened bill,
 * reads and writes supplier score rows and per-expert score details, saves price-clarification
 * bills and summarises online evaluation progress. Lookups go through firstBill and listBills,
 * which query ids and then load each bill fully, so callers get editable objects. Detail rows are
 * tied to an evaluation through its section ids, found by listSectionIds, and the prefix of a form
 * id picks which app's forms are read. Most methods accept an empty formId and fall back to a
 * default form of this app.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 评标服务（评标单 bid_bidevaluation、评标供应商分录 bid_bidevaluationentry、
 * 专家评分明细 bid_bidevalscoredetail、清标再谈价 bid_priceclarify）
 */
public class BidEvaluationServiceImpl extends BidServiceImpl implements IBidEvaluationService {

    /**
     * Default form ids used when a caller passes an empty formId; see formOrDefault.
     */
    private static final String ENTRY_FORM = "bid_bidevaluationentry";
    private static final String SCORE_DETAIL_FORM = "bid_bidevalscoredetail";
    private static final String PRICE_CLARIFY_FORM = "bid_priceclarify";
    /**
     * Online bid form; its detail form is this id followed by _detail.
     */
    private static final String ONLINE_BID_FORM = "ten_online_bid";

    /**
     * Form of the bill built by newStepBill and the default for evaluation lookups.
     */
    @Override
    public String getFormId() {
        return "bid_bidevaluation";
    }

    /**
     * 初始化评标单：取项目最新已开标(O)的开标单，评标类型同开标类型，每个开标标段一行（opensrcsectionid 为开标标段id）
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
        // Not saved yet; sections are added before the single save at the end.
        DynamicObject evaluation = newStepBill(bidProject);
        // Only opened bills count, so an evaluation created before any opening has no evaltype,
        // opening id or sections but is still saved.
        QFilter filter = new QFilter("bidproject.id", QCP.equals, bidProject.getPkValue())
                .and(new QFilter("billstatus", QCP.equals, BillStatusEnum.OPEN.getVal()));
        // Newest first: with a technical opening followed by a commercial one, the commercial bill
        // drives this evaluation.
        DynamicObject bidOpen = firstBill("bid_bidopen", new QFilter[]{filter}, "createtime desc");
        if (bidOpen != null) {
            evaluation.set("evaltype", bidOpen.getString("opentype"));
            evaluation.set("bidopenid", bidOpen.getPkValue());
            DynamicObjectCollection sections = evaluation.getDynamicObjectCollection("bidsection");
            for (DynamicObject openSection : bidOpen.getDynamicObjectCollection("bidsection")) {
                DynamicObject section = sections.addNew();
                // seq equals the new size, so rows are numbered 1, 2, 3 in opening order.
                section.set("seq", sections.size());
                section.set("sectionname", openSection.get("sectionname"));
                // Keeps the opening section's id so online supplier details can be matched to this
                // section in updateEvalScoreDataByOnlineBidEvel.
                section.set("opensrcsectionid", openSection.getPkValue());
            }
        }
        saveBidEvaluation(evaluation);
    }

    @Override
    public DynamicObject getBidEvaluation(Long id) {
        // Full load by id; null when no bill has that id.
        return firstBill(getFormId(), new QFilter[]{new QFilter("id", QCP.equals, id)}, null);
    }

    /**
     * 评标单的供应商分录（按 bidevaluation 关联）
     */
    @Override
    public DynamicObjectCollection listBidEvaluationEntrys(Long evaluationId, String formId) {
        // Each matching id costs one full load, so large evaluations mean many round trips.
        return listBills(formOrDefault(formId, ENTRY_FORM), new QFilter[]{new QFilter("bidevaluation", QCP.equals, evaluationId)});
    }

    /**
     * 评标单的供应商分录，按评标单标段顺序逐个标段取
     */
    @Override
    public DynamicObjectCollection listBidEvalEntryBySections(Long evaluationId, String formId) {
        // Unlike listBidEvaluationEntrys, this matches rows on section rather than on
        // bidevaluation and groups them in section order.
        return listBySections(evaluationId, formOrDefault(formId, ENTRY_FORM));
    }

    /**
     * 评标单各标段下的专家评分明细
     */
    @Override
    public DynamicObjectCollection listBidEvalScoreDetails(Long evaluationId, String formId) {
        String form = formOrDefault(formId, SCORE_DETAIL_FORM);
        // Sections come from the evaluation form of the same app as form, e.g.
        // rebm_bidevalscoredetail reads rebm_bidevaluation.
        List<Long> sectionIds = listSectionIds(evaluationId, form);
        // An unknown evaluation, or one without sections, gives an empty collection without
        // querying details.
        if (sectionIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        // One query for all sections, so rows follow the query's order, not section order;
        // listBidEvalScoreDetailBySections keeps section order.
        return listBills(form, new QFilter[]{new QFilter("section", QCP.in, sectionIds)});
    }

    /**
     * 专家评分明细，按评标单标段顺序逐个标段取
     */
    @Override
    public DynamicObjectCollection listBidEvalScoreDetailBySections(Long evaluationId, String formId) {
        return listBySections(evaluationId, formOrDefault(formId, SCORE_DETAIL_FORM));
    }

    /**
     * 评标单的清标再谈价单（按 bidevaluation 关联，取最新）
     */
    @Override
    public DynamicObject getPriceClarify(Long id, String formId) {
        // When several bills link to the evaluation, the newest by createtime wins; null when
        // there is none.
        return firstBill(formOrDefault(formId, PRICE_CLARIFY_FORM),
                new QFilter[]{new QFilter("bidevaluation", QCP.equals, id)}, "createtime desc");
    }

    /**
     * 按标段+供应商回写评标供应商分录分数(score)，按标段+供应商+专家回写专家评分明细的技术/商务分
     * 数据项：section(标段id)、supplierid_(供应商id)、proficient(专家id)、score、technicalscore、commercialscore
     */
    @Override
    public void saveSupplierScoreDetail(List<HashMap<String, Object>> entryList, List<HashMap<String, Object>> scoreDetailList) {
        // Entry rows are matched on section and supplier only and get score; detail rows also need
        // proficient and get both technical and commercial scores.
        saveAll(fillScores(ENTRY_FORM, entryList, false, "score"));
        saveAll(fillScores(SCORE_DETAIL_FORM, scoreDetailList, true, "technicalscore", "commercialscore"));
    }

    @Override
    public void saveBidEvaluation(DynamicObject evaluation) {
        // A null bill is ignored.
        if (evaluation != null) {
            SaveServiceHelper.save(new DynamicObject[]{evaluation});
        }
    }

    @Override
    public void saveBidEvaluationEntry(List<DynamicObject> entries) {
        // Null or empty lists are skipped by saveAll.
        saveAll(entries);
    }

    @Override
    public void saveBidEvalScoreDetail(List<DynamicObject> scoreDetails) {
        saveAll(scoreDetails);
    }

    @Override
    public void deleteBidEvaluationEntry(Long evaluationId) {
        // Deletes by the bidevaluation link, unlike score details, which are deleted by section.
        DeleteServiceHelper.delete(ENTRY_FORM, new QFilter[]{new QFilter("bidevaluation", QCP.equals, evaluationId)});
    }

    /**
     * 删除评标单各标段下的专家评分明细
     */
    @Override
    public void deleteBidEvalScoreDetail(Long evaluationId) {
        // The fixed detail form has the bid prefix, so section ids come from bid_bidevaluation.
        List<Long> sectionIds = listSectionIds(evaluationId, SCORE_DETAIL_FORM);
        // Nothing is deleted when the evaluation is missing or has no sections.
        if (!sectionIds.isEmpty()) {
            DeleteServiceHelper.delete(SCORE_DETAIL_FORM, new QFilter[]{new QFilter("section", QCP.in, sectionIds)});
        }
    }

    /**
     * 保存清标再谈价单，返回其id
     */
    @Override
    public Long savePriceClarify(DynamicObject priceClarify) {
        if (priceClarify == null) {
            return null;
        }
        // An id of 0 means the bill has none yet, so a fresh id is generated before saving and the
        // caller receives it.
        if (priceClarify.getLong("id") == 0L) {
            priceClarify.set("id", ID.genLongId());
        }
        SaveServiceHelper.save(new DynamicObject[]{priceClarify});
        // For a new bill this is the id generated above.
        return priceClarify.getLong("id");
    }

    /**
     * 项目最新的有效评标单（排除作废单据）
     */
    @Override
    public DynamicObject getEvaluationByProjectId(Long bidProjectId, String formId) {
        // Among bills matched by getFilters for the project, the newest by createtime wins.
        return firstBill(formOrDefault(formId, getFormId()), getFilters(bidProjectId), "createtime desc");
    }

    /**
     * 项目是否存在未审核（且未作废）的在线评标单
     */
    @Override
    public boolean checkIsExistUnAuidtedOnlineBidEval(DynamicObject bidProject) {
        // A project without an id counts as having no pending online evaluation.
        if (bidProject == null || bidProject.get("id") == null) {
            return false;
        }
        QFilter filter = new QFilter("bidproject.id", QCP.equals, bidProject.getPkValue());
        // Any status other than audited or the two invalid states counts as pending.
        filter.and(new QFilter("billstatus", QCP.not_in, new String[]{BillStatusEnum.AUDITED.getVal(),
                BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal()}));
        // The form follows the project's app: entitytypeid bid_project gives bid_onlinebideval,
        // and a rebm_ prefix gives rebm_onlinebideval.
        return QueryServiceHelper.exists(appIdOf(bidProject.getString("entitytypeid")) + "_onlinebideval", new QFilter[]{filter});
    }

    /**
     * 供应商在项目中最新一轮已投标的在线投标单（技术：TECHNICAL/TECHANDBUSS，商务：BUSSINESS/TECHANDBUSS）
     */
    @Override
    public DynamicObject getDataFromlatestData(Object bidProjectId, Object supplierId, boolean isTechnical, String formId) {
        QFilter filter = new QFilter("bidproject", QCP.equals, bidProjectId);
        filter.and(new QFilter("supplier", QCP.equals, supplierId));
        filter.and(new QFilter("tenderstatus", QCP.equals, "TENDERED"));
        // A combined TECHANDBUSS bid matches both the technical and the commercial lookup.
        filter.and(new QFilter("backbidtype", QCP.in, new String[]{isTechnical ? "TECHNICAL" : "BUSSINESS", "TECHANDBUSS"}));
        // Highest round first, so a supplier who tendered in rounds 1 and 2 gets the round-2 bill.
        return firstBill(formOrDefault(formId, ONLINE_BID_FORM), new QFilter[]{filter}, "rounds desc");
    }

    /**
     * 供应商最新在线投标单的报价明细（&lt;在线投标单&gt;_detail，按 onlinebidid 关联）
     */
    @Override
    public DynamicObject getBusinessDataFromLatestData(Object bidProjectId, Object supplierId, boolean isTechnical, String formId) {
        String form = formOrDefault(formId, ONLINE_BID_FORM);
        // form is passed down so the bid and its _detail form come from the same app.
        DynamicObject onlineBid = getDataFromlatestData(bidProjectId, supplierId, isTechnical, form);
        if (onlineBid == null) {
            return null;
        }
        // First detail row found, with no ordering; null when the bid has none.
        return firstBill(form + "_detail", new QFilter[]{new QFilter("onlinebidid", QCP.equals, onlineBid.getPkValue())}, null);
    }

    /**
     * 按在线评标单（专家）的供应商技术/商务分回写同类型评标单的专家评分明细
     */
    @Override
    public void updateEvalScoreDataByOnlineBidEvel(DynamicObject onlineBidEval) {
        if (onlineBidEval == null) {
            return;
        }
        DynamicObject bidProject = onlineBidEval.getDynamicObject("bidproject");
        DynamicObject proficient = onlineBidEval.getDynamicObject("bidevaluator");
        // Score details are keyed by expert, so both the project and the evaluator must be set.
        if (bidProject == null || proficient == null) {
            return;
        }
        // App prefix of the online evaluation, so a rebm bill updates rebm forms.
        String appId = appIdOf(onlineBidEval.getString("entitytypeid"));
        // Adds the evaltype condition to the project filter, so a technical online evaluation
        // updates only a technical evaluation bill.
        QFilter evalFilter = getFilters(bidProject.getPkValue())[0].and(new QFilter("evaltype", QCP.equals, onlineBidEval.getString("evaltype")));
        // Latest matching evaluation; when there is none, nothing is written.
        DynamicObject evaluation = firstBill(appId + "_bidevaluation", new QFilter[]{evalFilter}, "createtime desc");
        if (evaluation == null) {
            return;
        }
        List<DynamicObject> scoreDetails = new ArrayList<DynamicObject>();
        for (DynamicObject section : evaluation.getDynamicObjectCollection("bidsection")) {
            // opensrcsectionid links online supplier details to this evaluation section, as set in
            // createByLastStep.
            QFilter detailFilter = new QFilter("onlinebideval.id", QCP.equals, onlineBidEval.getPkValue())
                    .and(new QFilter("opensrcsectionid", QCP.equals, section.getLong("opensrcsectionid")));
            DynamicObjectCollection supplierDetails = QueryServiceHelper.query(appId + "_onlinesupplierdetail",
                    "id,supplier.id,technicalscore,commercialscore", new QFilter[]{detailFilter});
            for (DynamicObject supplierDetail : supplierDetails) {
                // The score detail is keyed by the evaluation section's own id, not the opening
                // section id.
                QFilter[] scoreFilters = new QFilter[]{
                        new QFilter("proficient", QCP.equals, proficient.getPkValue()),
                        new QFilter("supplier", QCP.equals, supplierDetail.getLong("supplier.id")),
                        new QFilter("section", QCP.equals, section.getPkValue())
                };
                DynamicObject scoreDetail = firstBill(appId + "_bidevalscoredetail", scoreFilters, null);
                // Suppliers without an existing score detail row are skipped; rows are not created
                // here.
                if (scoreDetail != null) {
                    scoreDetail.set("technicalscore", supplierDetail.getBigDecimal("technicalscore"));
                    scoreDetail.set("commercialscore", supplierDetail.getBigDecimal("commercialscore"));
                    scoreDetails.add(scoreDetail);
                }
            }
        }
        // One save covers every section.
        saveAll(scoreDetails);
    }

    /**
     * 在线评标结果汇总（默认 bid_onlinebideval，不计作废单据）：
     * ids、total、audited、unaudited、finished(全部已审核)
     */
    @Override
    public Map<String, Object> getOnlineEvalResult(String formId, QFilter[] filters) {
        // Reads only id and billstatus; a null filters array means no filter.
        DynamicObjectCollection rows = QueryServiceHelper.query(formOrDefault(formId, "bid_onlinebideval"), "id,billstatus",
                filters == null ? new QFilter[0] : filters);
        List<Long> ids = new ArrayList<Long>();
        int audited = 0;
        for (DynamicObject row : rows) {
            String billStatus = row.getString("billstatus");
            // Invalid bills are left out of every count.
            if (BillStatusEnum.INVALID.getVal().equals(billStatus) || BillStatusEnum.INVALIDXX.getVal().equals(billStatus)) {
                continue;
            }
            ids.add(row.getLong("id"));
            if (BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
                audited++;
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("ids", ids);
        result.put("total", ids.size());
        result.put("audited", audited);
        // Example: rows audited, submitted and invalid give ids of two, total 2, audited 1,
        // unaudited 1 and finished false.
        result.put("unaudited", ids.size() - audited);
        // finished is false when no valid bill exists, so 0 valid bills never report finished.
        result.put("finished", !ids.isEmpty() && audited == ids.size());
        return result;
    }

    /**
     * 按数据项定位评分行（标段+供应商，byProficient 时再加专家）并写入分数字段
     */
    private List<DynamicObject> fillScores(String formId, List<HashMap<String, Object>> dataList, boolean byProficient, String... scoreFields) {
        List<DynamicObject> rows = new ArrayList<DynamicObject>();
        if (dataList == null) {
            return rows;
        }
        for (HashMap<String, Object> data : dataList) {
            Object supplierId = data.get("supplierid_");
            // Items without a supplier or a section are skipped.
            if (supplierId == null || data.get("section") == null) {
                continue;
            }
            List<QFilter> filters = new ArrayList<QFilter>();
            filters.add(new QFilter("section", QCP.equals, data.get("section")));
            // The id is parsed from its string form, so a number or a numeric string both work; a
            // non-numeric value throws NumberFormatException.
            filters.add(new QFilter("supplier", QCP.equals, Long.valueOf(Long.parseLong(supplierId.toString()))));
            if (byProficient) {
                filters.add(new QFilter("proficient", QCP.equals, data.get("proficient")));
            }
            // When several rows match, only the first is updated.
            DynamicObject row = firstBill(formId, filters.toArray(new QFilter[0]), null);
            if (row != null) {
                for (String scoreField : scoreFields) {
                    // Only keys present in the item are written, so an item without
                    // commercialscore leaves that field unchanged.
                    if (data.containsKey(scoreField)) {
                        row.set(scoreField, data.get(scoreField));
                    }
                }
                // Rows come back loaded but unsaved; the caller saves them.
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 评标单标段顺序下逐个标段取明细（明细以 section 关联评标单标段）
     */
    private DynamicObjectCollection listBySections(Long evaluationId, String formId) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Sections in bill order, each with its own query.
        for (Long sectionId : listSectionIds(evaluationId, formId)) {
            for (DynamicObject row : listBills(formId, new QFilter[]{new QFilter("section", QCP.equals, sectionId)})) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * 评标单（与明细表单同一应用，如 bid/rebm）的标段id
     */
    private List<Long> listSectionIds(Long evaluationId, String detailFormId) {
        List<Long> sectionIds = new ArrayList<Long>();
        // appIdOf on a form id like rebm_bidevalscoredetail gives rebm, so the evaluation of the
        // matching app is read.
        DynamicObject evaluation = firstBill(appIdOf(detailFormId) + "_bidevaluation",
                new QFilter[]{new QFilter("id", QCP.equals, evaluationId)}, null);
        if (evaluation != null) {
            for (DynamicObject section : evaluation.getDynamicObjectCollection("bidsection")) {
                // Section row ids, which detail rows reference through their section field.
                sectionIds.add(section.getLong("id"));
            }
        }
        return sectionIds;
    }

    /**
     * 查询并完整加载单据
     */
    private DynamicObjectCollection listBills(String formId, QFilter[] filters) {
        DynamicObjectCollection bills = new DynamicObjectCollection();
        // Ids are queried first and each row is then loaded fully, one load per row.
        for (DynamicObject row : QueryServiceHelper.query(formId, "id", filters)) {
            bills.add(BusinessDataServiceHelper.loadSingle(row.getLong("id"), EntityMetadataCache.getDataEntityType(formId)));
        }
        return bills;
    }

    /**
     * 第一张符合条件的单据（完整加载），orderBy 为空时不排序
     */
    private DynamicObject firstBill(String formId, QFilter[] filters, String orderBy) {
        // Without orderBy, the first row is whichever the query returns first.
        DynamicObjectCollection rows = orderBy == null ? QueryServiceHelper.query(formId, "id", filters)
                : QueryServiceHelper.query(formId, "id", filters, orderBy);
        if (rows.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(rows.get(0).getLong("id"), EntityMetadataCache.getDataEntityType(formId));
    }

    private void saveAll(List<DynamicObject> rows) {
        // Null and empty lists are ignored; all rows go in one save call.
        if (rows != null && !rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static String formOrDefault(String formId, String defaultFormId) {
        // A null or empty formId falls back to the default.
        return StringUtils.isEmpty(formId) ? defaultFormId : formId;
    }

    /**
     * 表单标识的应用前缀（bid_x -> bid），为空时为 bid
     */
    private static String appIdOf(String entityTypeId) {
        // Takes the text before the first underscore, so bid_bidopen gives bid; a value without an
        // underscore is returned whole.
        return StringUtils.isEmpty(entityTypeId) ? "bid" : entityTypeId.split("_")[0];
    }
}
