/*
 * Builds, links, reads and clears the per-expert online evaluation records of a bid project,
 * together with their supplier-detail and score-detail child records. createOnlineBidEval picks
 * the project's latest bid opening and, for each distinct expert on it, builds one main record
 * with one section entry per opening section, one supplier detail per valid tendering supplier and
 * one score detail per matching evaluation item. The main record must be saved before its
 * attachments are copied and before its child records are saved, because both of those refer to
 * it. setSourcebillID and toChinese number the evaluation round and link a record to the
 * evaluator's previous invalidated one. The remaining methods query child rows, write scores back,
 * push scores into the bid evaluation's score detail, and check or change record status.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.business.helper.EntityTypeHelper;
import kd.scm.bid.business.util.BidProjectChgCreatorUtils;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.RespBusiness;

/**
 * 在线评标（创建和删除在线评标主数据及其子单据数据）
 * 在线评标（获取在线评标单，并更新评分项点评）
 *
 */
public class OnlineBidEvalServiceImpl implements IOnlineBidEvalService {

    /**
     * Looked up once per valid supplier and section in createOnlineBidEval to find that supplier's
     * technical and commercial file records, whose ids feed saveSupplierFile.
     */
    IBidSupplierFileService supplierFileService = new BidSupplierFileServiceImpl();

    /**
     * Returns ten localized numeral strings for the digits zero through nine, indexed by digit
     * value, so toChinese can use a digit directly as the index. Each call reloads the resources
     * and builds a new array.
     */
    public String[] getS1() {
        return new String[]{ResManager.loadKDString("零", "OnlineBidEvalServiceImpl_0", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("一", "OnlineBidEvalServiceImpl_1", "scm-bid-business", new Object[0]), ResManager.loadKDString("二", "OnlineBidEvalServiceImpl_2", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("三", "OnlineBidEvalServiceImpl_3", "scm-bid-business", new Object[0]), ResManager.loadKDString("四", "OnlineBidEvalServiceImpl_4", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("五", "OnlineBidEvalServiceImpl_5", "scm-bid-business", new Object[0]), ResManager.loadKDString("六", "OnlineBidEvalServiceImpl_6", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("七", "OnlineBidEvalServiceImpl_7", "scm-bid-business", new Object[0]), ResManager.loadKDString("八", "OnlineBidEvalServiceImpl_8", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("九", "OnlineBidEvalServiceImpl_9", "scm-bid-business", new Object[0])};
    }

    /**
     * Returns localized place-unit names indexed by place minus one. Index 0 is tens, 1 hundreds,
     * 2 thousands and 3 ten-thousands; 4 to 6 repeat tens to thousands, 7 is hundred-millions, and
     * 8 to 10 repeat again. toChinese reads index n-2-i for the digit at position i of an n-digit
     * string.
     */
    public String[] getS2() {
        return new String[]{ResManager.loadKDString("十", "OnlineBidEvalServiceImpl_10", "scm-bid-business", new Object[0]), ResManager.loadKDString("百", "OnlineBidEvalServiceImpl_11", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("千", "OnlineBidEvalServiceImpl_12", "scm-bid-business", new Object[0]), ResManager.loadKDString("万", "OnlineBidEvalServiceImpl_13", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("十", "OnlineBidEvalServiceImpl_10", "scm-bid-business", new Object[0]), ResManager.loadKDString("百", "OnlineBidEvalServiceImpl_11", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("千", "OnlineBidEvalServiceImpl_12", "scm-bid-business", new Object[0]), ResManager.loadKDString("亿", "OnlineBidEvalServiceImpl_14", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("十", "OnlineBidEvalServiceImpl_10", "scm-bid-business", new Object[0]), ResManager.loadKDString("百", "OnlineBidEvalServiceImpl_11", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("千", "OnlineBidEvalServiceImpl_12", "scm-bid-business", new Object[0])};
    }

    /**
     * 流程流转到下一个节点自动创建在线评标单（按评标专家逐个创建）
     *
     * @param bidProject 招标项目
     */
    @Override
    public void createByLastStep(DynamicObject bidProject) {
        // Zero expert and opening ids with timing "init" make the filter in createOnlineBidEval
        // let every distinct expert through, so one record is built per expert.
        this.createOnlineBidEval(bidProject, 0, 0, "init");
    }

    /**
     * 删除开标单时重算在线评标
     *
     * @param bidProject             招标项目
     * @param proficientCurrentId    删除行id
     * @param currentOpenId 开标单id
     * @param timing                触发时机,delete:删除,init:初始化
     */
    @Override
    public void createByLastStepWhenDelete(DynamicObject bidProject, long proficientCurrentId, long currentOpenId, String timing) {
        // Forwards all arguments. With timing "delete" and a non-zero proficientCurrentId, only
        // that expert's record is rebuilt. currentOpenId is passed on as it is.
        this.createOnlineBidEval(bidProject, proficientCurrentId, currentOpenId, timing);
    }

    /**
     * 创建在线评标单
     *
     * @param bidProject             招标项目
     * @param proficientCurrentId    专家当前行id
     * @param currentOpenId 开标单当前行id
     * @param timing                触发时机,delete:删除,init:初始化
     */
    protected void createOnlineBidEval(DynamicObject bidProject, long proficientCurrentId, long currentOpenId, String timing) {
        //无招标项目，直接返回
        if (bidProject == null || bidProject.get("id") == null) return;
        //查询暗招和在线评标开标算法设置相关参数
        Long bidProjectId = bidProject.getLong("id");
        // The project is reloaded in full so that its entity type id and currency can be read. An
        // entity type id of exactly "bid_project" selects the bid_ opening and dark-bid forms, and
        // any other value selects the rebm_ forms.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
        String entryEntity = project.getString("entitytypeid");
        QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);
        // Only id, status, open type and audit date are fetched here. The full opening is loaded
        // later, once one row has been chosen.
        DynamicObjectCollection bidOpenCheckColl = QueryServiceHelper.query("bid_bidopen", "id,billstatus,opentype,auditdate", new QFilter[]{qFilter}, "auditdate desc");
        DynamicObject bidOpen = null;
        DynamicObject bid_bidDark = null;
        if (bidOpenCheckColl != null) {
            // A single opening is used directly, and its dark-bid settings record is looked up by
            // the opening's primary key.
            if (bidOpenCheckColl.size() == 1) {
                if ("bid_project".equals(entryEntity)) {
                    bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenCheckColl.get(0).getLong("id"), "bid_bidopen");
                    bid_bidDark = BusinessDataServiceHelper.loadSingle("bid_biddark", new QFilter[]{new QFilter("bidopen", "=", bidOpen.getPkValue())});
                } else {
                    bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenCheckColl.get(0).getLong("id"), "rebm_bidopen");
                    bid_bidDark = BusinessDataServiceHelper.loadSingle("rebm_biddark", new QFilter[]{new QFilter("bidopen", "=", bidOpen.getPkValue())});
                }
            } else {
                // With several openings, the one with the latest non-null audit date wins, and any
                // dated row beats an undated one. For example, with rows dated none, the 3rd and
                // the 5th, the first row is replaced by the 3rd and then by the 5th. With zero
                // rows the loop never runs and nothing is created.
                DynamicObject curBidOpen = null;
                for (DynamicObject bidOpenCheck : bidOpenCheckColl) {
                    if (curBidOpen == null) {
                        curBidOpen = bidOpenCheck;
                    } else if (bidOpenCheck.getDate("auditdate") != null && curBidOpen.getDate("auditdate") != null && bidOpenCheck.getDate("auditdate").after(curBidOpen.getDate("auditdate"))) {
                        curBidOpen = bidOpenCheck;
                    } else if (bidOpenCheck.getDate("auditdate") != null && curBidOpen.getDate("auditdate") == null) {
                        curBidOpen = bidOpenCheck;
                    } else {
                        continue;
                    }
                }
                // curBidOpen stays null only when the query returned no rows. In that case bidOpen
                // stays null and the whole creation block below is skipped.
                if (curBidOpen != null) {
                    if ("bid_project".equals(entryEntity)) {
                        bidOpen = BusinessDataServiceHelper.loadSingle(curBidOpen.getLong("id"), "bid_bidopen");
                        bid_bidDark = BusinessDataServiceHelper.loadSingle("bid_biddark", new QFilter[]{new QFilter("bidopen", "=", bidOpen.getPkValue())});
                    } else {
                        bidOpen = BusinessDataServiceHelper.loadSingle(curBidOpen.getLong("id"), "rebm_bidopen");
                        bid_bidDark = BusinessDataServiceHelper.loadSingle("rebm_biddark", new QFilter[]{new QFilter("bidopen", "=", bidOpen.getPkValue())});
                    }
                }
            }
        }
        // Everything that follows depends on a chosen opening. Without one, no evaluation record
        // is built and no dark-bid record is saved.
        if (bidOpen != null) {
            String scoremode = bidOpen.getString("scoremode");
            String scoretype = bidOpen.getString("scoretype");
            // The sections, the expert rows and the evaluation-item rows are read once from the
            // opening and shared by every expert's record built in the loop.
            DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
            DynamicObjectCollection proficientEntryColl = bidOpen.getDynamicObjectCollection("bidopen_proficient");
            DynamicObjectCollection evalItemEntryColl = bidOpen.getDynamicObjectCollection("entryentity");

            // 单据获取
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bid_onlinebideval");
            // The section entry type comes from the main entity, while supplier details and score
            // details are separate entities. Those child records point back to the main record and
            // to a section entry object by reference.
            EntityType sectionEntityType = mainEntityType.getAllEntities().get("bidsection");
            EntityType scoreDetailEntityType = EntityMetadataCache.getDataEntityType("bid_onlinescoredetail");
            EntityType suppDetailEntityType = EntityMetadataCache.getDataEntityType("bid_onlinesupplierdetail");

            // When no dark-bid record exists, all flags stay false and darkType stays empty, so no
            // record is ever marked isdark.
            boolean darkOnlineBidEval = false;//暗招_参与在线评标
            boolean darkOpen = false;//暗招_开标唱标对供应商名称匿名
            boolean darkNameFlag = false;//暗招_点评和提交意见对供应商名称匿名
            String darkType = "";//暗招_在线评标暗招类型
            if (bid_bidDark != null) {
                darkOnlineBidEval = bid_bidDark.getBoolean("darkonlinebideval");
                darkOpen = bid_bidDark.getBoolean("darkopen");
                darkNameFlag = bid_bidDark.getBoolean("darknameflag");
                darkType = bid_bidDark.getString("darktype");
            }
            // Holds the expert ids already handled, so an expert listed on more than one row of
            // the opening gets only one record.
            List<Long> proficientHasIds = new ArrayList<Long>();
            for (int i = 0; i < proficientEntryColl.size(); i++) {
                DynamicObject proficientEntry = proficientEntryColl.get(i);
                DynamicObject proficient = proficientEntry.getDynamicObject("proficient");
                long proficientLongId = proficient.getLong("id");
                if (proficientHasIds.contains(proficientLongId)) continue;
                // Under delete timing with a specific expert id, every other expert is skipped. A
                // zero id or the init timing lets all of them through.
                if (proficientCurrentId != 0 && proficientLongId != proficientCurrentId && "delete".equals(timing)) {
                    continue;
                }
                proficientHasIds.add(proficientLongId);
                boolean technical = proficientEntry.getBoolean("proficient_technical"); //技术评标专家
                boolean commercial = proficientEntry.getBoolean("proficient_commercial"); //商务评标专家
                //创建在线评标主数据内容（按专家节点）
                DynamicObject onlineBidEval = new DynamicObject(mainEntityType);
                onlineBidEval.set("org", bidProject.getDynamicObject("org"));
                onlineBidEval.set("createtime", new Date());
                onlineBidEval.set("bidproject", bidOpen.getDynamicObject("bidproject"));
                onlineBidEval.set("bidprojectname", bidOpen.get("bidprojectname"));
                // The bill number uses the row position, not a count of the records created. For
                // example, if row 2 repeats row 1's expert, the records are "P001_1" and "P001_3".
                onlineBidEval.set("billno", bidOpen.getDynamicObject("bidproject").getString("billno") + "_" + (i + 1));
                onlineBidEval.set("bidevaluator", proficient); //评标专家
                onlineBidEval.set("scoremode", scoremode); //评分模式
                onlineBidEval.set("scoretype", scoretype); //打分类型
                onlineBidEval.set("technical", technical);
                onlineBidEval.set("evaluatedmethod", bidOpen.get("evaluatedmethod")); // 评标办法
                onlineBidEval.set("commercial", commercial);
                onlineBidEval.set("billstatus", BillStatusEnum.DISBEGIN.getVal()); //单据状态 待评标
                onlineBidEval.set("currency", project.get("currency")); //币种
                //扫描非成功流程获取招标采购负责人，获取技术商务负责人
                HashMap<String, DynamicObject> creatorMap = BidProjectChgCreatorUtils.getCreator(bidProject);
                DynamicObject creatorTec = creatorMap.get(RespBusiness.TechnicalEval.getVal());
                DynamicObject creatorCom = creatorMap.get(RespBusiness.BusinessEval.getVal());
                DynamicObject creator = creatorMap.get(RespBusiness.BidEvaluation.getVal());
                // A technical expert gets the technical lead, falling back to the general lead. A
                // commercial-only expert gets the business lead with the same fallback. Any other
                // expert gets the general lead.
                if (technical) {//如果专家是技术专家，将技术负责人指定为单据负责人，没指定设置为招标负责人 start
                    onlineBidEval.set("creator", creatorTec == null ? creator : creatorTec);
                } else if (commercial) {//如果专家是商务专家，将商务负责人指定为单据负责人，没指定设置为招标负责人
                    onlineBidEval.set("creator", creatorCom == null ? creator : creatorCom);
                } else {
                    onlineBidEval.set("creator", creator);
                }
                // For a technical-only or business-only opening, the evaluation type copies the
                // open type, whatever role the expert has.
                if (BidOpenTypeEnum.TECHNICAL.getValue().equals(bidOpen.getString("opentype"))
                        || BidOpenTypeEnum.BUSSINESS.getValue().equals(bidOpen.getString("opentype"))) {
                    onlineBidEval.set("evaltype", bidOpen.getString("opentype"));
                    // The record is marked dark when dark evaluation is on and the dark type is
                    // either this open type or MULTI. For example, darkType MULTI on a technical
                    // opening still marks the record dark.
                    if (darkOnlineBidEval && (bidOpen.getString("opentype").equals(darkType) || BidOpenTypeEnum.MULTI.getValue().equals(darkType))) {
                        onlineBidEval.set("isdark", true);
                    }
                } else if (BidOpenTypeEnum.MULTI.getValue().equals(bidOpen.getString("opentype"))) {
                    if (technical && commercial) {
                        onlineBidEval.set("evaltype", bidOpen.getString("opentype"));
                    } else if (technical && !commercial) {
                        onlineBidEval.set("evaltype", BidOpenTypeEnum.TECHNICAL.getValue());
                    } else if (!technical && commercial) {
                        onlineBidEval.set("evaltype", BidOpenTypeEnum.BUSSINESS.getValue());
                    } else {
                        onlineBidEval.set("evaltype", bidOpen.getString("opentype"));
                    }
                    // A combined opening is marked dark only when the dark type is MULTI. A dark
                    // type of TECHNICAL or BUSSINESS has no effect here.
                    if (darkOnlineBidEval && BidOpenTypeEnum.MULTI.getValue().equals(darkType)) {
                        onlineBidEval.set("isdark", true);
                    }
                }
                // This runs after the role-based choice, so a business evaluation type overrides
                // it. For example, a technical-only expert on a business opening ends up with the
                // business lead, or with the general lead if none is set.
                if (onlineBidEval.getString("evaltype").equals(BidOpenTypeEnum.BUSSINESS.getValue())) {
                    onlineBidEval.set("creator", creatorCom == null ? creator : creatorCom);
                }//如果评标类型是商务 ，将商务负责人指定为单据负责人，没指定设置为招标负责人 end

                //计算在线评标分录数据的序列
                DynamicObjectCollection sectionColl = new DynamicObjectCollection();
                List<DynamicObject> suppDetailList = new ArrayList<DynamicObject>(); //在线评标供应商明细列表数据
                List<DynamicObject> scoreDetailList = new ArrayList<DynamicObject>(); //在线评标评分明细列表数据
                // The app id comes from the opening's entity type. saveSupplierFile uses it to
                // build the source and target form ids for the attachment copies.
                String appId = BidUtils.getAppID(bidOpen.getString("entitytypeid"));
                List<Long> supplierFileIds = new ArrayList<>();

                // One section entry is built per opening section, so every expert's record mirrors
                // the opening's sections in the same order.
                for (int j = 0; j < bidSectionColl.size(); j++) {
                    DynamicObject bidSection = bidSectionColl.get(j);
                    DynamicObject section = new DynamicObject(sectionEntityType);
                    Long sectionId = bidSection.getLong("id");

                    section.set("seq", j + 1);
                    section.set("sectionname", bidSection.get("sectionname"));
                    // Keeps the opening's section id. listOnlineSupplierDetailBySrcSections later
                    // matches on it to join these rows to bid-evaluation sections.
                    section.set("opensrcsectionid", sectionId);
                    sectionColl.add(section);

                    // Score-detail numbering restarts at 1 for each section and runs across all
                    // suppliers and items of that section.
                    int index = 1;
                    DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                    for (int k = 0; k < supplierEntryColl.size(); k++) {
                        DynamicObject supplierEntry = supplierEntryColl.get(k);
                        //供应商明细列表数据排除作废供应商和非投标供应商
                        if (!supplierEntry.getBoolean("supplier_isinvalid") && supplierEntry.getBoolean("supplier_istender")) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            Long supplierId = supplier.getLong("id");

                            // Up to two file records, one technical and one commercial, are
                            // collected per supplier and section. A null lookup result adds
                            // nothing.
                            DynamicObject supplierTechFile = supplierFileService.getOneFileRecordByIds(supplierId, sectionId, "techFile", "id");
                            if (supplierTechFile != null) {
                                supplierFileIds.add(supplierTechFile.getLong("id"));
                            }
                            DynamicObject supplierComFile = supplierFileService.getOneFileRecordByIds(supplierId, sectionId, "comFile", "id");
                            if (supplierComFile != null) {
                                supplierFileIds.add(supplierComFile.getLong("id"));
                            }

                            //在线评标供应商明细
                            DynamicObject suppDetail = new DynamicObject(suppDetailEntityType);
                            // The sequence comes from the supplier's row position, so excluded
                            // suppliers leave gaps. For example, if row 2 is invalid, the stored
                            // sequences are 1 and 3.
                            suppDetail.set("entryseq", k + 1);
                            suppDetail.set("onlinebideval", onlineBidEval);
                            suppDetail.set("section", section);
                            suppDetail.set("supplier", supplier);
                            suppDetail.set("opensrcsectionid", bidSection.getPkValue());
                            suppDetailList.add(suppDetail);

                            // 在线评标评分明细
                            for (int l = 0; l < evalItemEntryColl.size(); l++) {
                                DynamicObject evalItemEntry = evalItemEntryColl.get(l);
                                String type1 = evalItemEntry.getString("type1");
                                DynamicObjectCollection evalItemDetailColl = evalItemEntry.getDynamicObjectCollection("bidopen_evalitementry");
                                for (int m = 0; m < evalItemDetailColl.size(); m++) {
                                    DynamicObject evalItemDetail = evalItemDetailColl.get(m);
                                    String type = "";
                                    // Only the DEFAULT group type defers to each detail row's own
                                    // type. Any other group type applies to all of its rows.
                                    if (EvalItemType.DEFAULT.getVal().equals(type1)) {//自定类型才需要取评分细节的类型
                                        type = evalItemDetail.getString("type");
                                    } else {
                                        type = type1;
                                    }

                                    // In a combined opening, an item is included when its type
                                    // matches one of the expert's roles. For example, an expert
                                    // with both roles gets both technical and commercial items.
                                    if (BidOpenTypeEnum.MULTI.getValue().equals(bidOpen.getString("opentype"))) {
                                        if ((EvalItemType.TECHNICAL.getVal().equals(type) && technical
                                                || (EvalItemType.COMMERCIAL.getVal().equals(type) && commercial))) {
                                            //在线评标评分明细
                                            DynamicObject scoreDetail = new DynamicObject(scoreDetailEntityType);
                                            // Post-increment numbers the rows 1, 2 and so on
                                            // within the section. For example, 2 suppliers with 3
                                            // matching items each give 1 to 6.
                                            scoreDetail.set("entryseq", index++);
                                            scoreDetail.set("onlinebideval", onlineBidEval);
                                            scoreDetail.set("section", section);
                                            scoreDetail.set("supplier", supplier);
                                            scoreDetail.set("evalitem", evalItemDetail);
                                            scoreDetail.set("type", type);
                                            scoreDetail.set("opensrcsectionid", bidSection.getPkValue());
                                            scoreDetailList.add(scoreDetail);
                                        }
                                    } else if ((technical && EvalItemType.TECHNICAL.getVal().equals(type) && BidOpenTypeEnum.TECHNICAL.getValue().equals(bidOpen.getString("opentype")))
                                            || (commercial && EvalItemType.COMMERCIAL.getVal().equals(type) && BidOpenTypeEnum.BUSSINESS.getValue().equals(bidOpen.getString("opentype")))) {
                                        //在线评标评分明细
                                        DynamicObject scoreDetail = new DynamicObject(scoreDetailEntityType);
                                        // For a single-type opening, an item is included only when
                                        // its type, the open type and the expert's role all agree.
                                        // A commercial expert on a technical opening therefore
                                        // gets no score details.
                                        scoreDetail.set("entryseq", index++);
                                        scoreDetail.set("onlinebideval", onlineBidEval);
                                        scoreDetail.set("section", section);
                                        scoreDetail.set("supplier", supplier);
                                        scoreDetail.set("evalitem", evalItemDetail);
                                        scoreDetail.set("type", type);
                                        scoreDetail.set("opensrcsectionid", bidSection.getPkValue());
                                        scoreDetailList.add(scoreDetailList.size(), scoreDetail);
                                    }
                                }
                            }
                        }
                    }
                }
                // The section entries are attached only after the loop, because the supplier and
                // score details built above already refer to these same section objects.
                onlineBidEval.set("bidsection", sectionColl);


                // A record is saved when a technical opening has a technical expert, a business
                // opening has a commercial expert, or the opening is combined. Otherwise
                // everything built for this expert is dropped.
                if (BidOpenTypeEnum.TECHNICAL.getValue().equals(bidOpen.getString("opentype")) && technical
                        || (BidOpenTypeEnum.BUSSINESS.getValue().equals(bidOpen.getString("opentype")) && commercial)
                        || (BidOpenTypeEnum.MULTI.getValue().equals(bidOpen.getString("opentype")))) {
                    EntityTypeHelper.setEntityType(onlineBidEval, "bid_onlinebideval", "bidproject");
                    // Sets source ids and the round label before the save so that they are stored
                    // with the record. The save then gives the id that the attachment copies and
                    // the child records need.
                    this.setSourcebillID(onlineBidEval, entryEntity);//设置来源单据及评标轮次
                    //保存在线评标主单
                    saveOnlineBidEvaluation(onlineBidEval);
                    //保存供应商文件到当前单据
                    saveSupplierFile(supplierFileIds, onlineBidEval.getLong("id"), appId);

                    for (int j = 0; j < suppDetailList.size(); j++) {
                        DynamicObject suppDetail = suppDetailList.get(j);
                        DynamicObject onlineBidEvalT = (DynamicObject) suppDetail.get("onlinebideval");
                        suppDetail.set("onlinebideval", onlineBidEvalT);
                        DynamicObject section = (DynamicObject) suppDetail.get("section");
                        suppDetail.set("section", section);
                    }

                    //保存在线评标供应商列表
                    saveOnlineSupplierDetail(suppDetailList);

                    for (int j = 0; j < scoreDetailList.size(); j++) {
                        DynamicObject scoreDetail = scoreDetailList.get(j);
                        DynamicObject onlineBidEvalT = (DynamicObject) scoreDetail.get("onlinebideval");
                        scoreDetail.set("onlinebideval", onlineBidEvalT);
                        DynamicObject section = (DynamicObject) scoreDetail.get("section");
                        scoreDetail.set("section", section);
                    }

                    //保存在线评标评分明细
                    saveOnlineScoreDetail(scoreDetailList);
                }
            }
            // The dark-bid record is saved once, after all experts, whenever one was loaded, even
            // if no evaluation record was saved.
            if (bid_bidDark != null) {
                SaveServiceHelper.save(new DynamicObject[]{bid_bidDark});
            }
        }
    }

    /**
     * 1.保存在线评标主单
     *
     * @param onlineBidEval 在线评标主单
     */
    @Override
    public void saveOnlineBidEvaluation(DynamicObject onlineBidEval) {
        //保存在线评标主单
        if (onlineBidEval != null) {
            // A null record is ignored. Otherwise it is saved through the bid_onlinebideval
            // metadata, which is what gives a new record its id.
            BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_onlinebideval"), new DynamicObject[]{onlineBidEval});
        }
    }

    public void setSourcebillID(DynamicObject onlineBidEval, String entryEntity) {
        // Reads the evaluation type, project and evaluator already set on the record. Callers must
        // set bidproject and bidevaluator first, or the lookups below fail.
        String evaltype = onlineBidEval.getString("evaltype");
        DynamicObject bidProject = onlineBidEval.getDynamicObject("bidproject");
        Object bidprojectId = bidProject.getPkValue();
        QFilter filter = new QFilter("bidproject", "=", bidprojectId);
        // Opening rows in status INVALIDXX are excluded. Previous evaluation records, in contrast,
        // are counted only when they are in INVALIDXX and belong to the same evaluator.
        QFilter openFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
        QFilter onlinebidevalFilter = new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal()).and("bidevaluator.id", "=", onlineBidEval.getDynamicObject("bidevaluator").getPkValue());
        String bidopenName = "bid_bidopen";
        String onlinebidevalsName = "bid_onlinebideval";
        // A non-"bid" prefix switches both the opening form and the evaluation form to their rebm_
        // versions.
        if (!entryEntity.startsWith("bid")) {
            bidopenName = "rebm_bidopen";
            onlinebidevalsName = "rebm_onlinebideval";
        }
        String openType = "";
        // The open type starts as the evaluation type. UNIONOPEN on the project then forces MULTI,
        // and a project doc type of TECHNICAL or BUSSINESS overrides both. For example, a MULTI
        // record under doc type BUSSINESS matches a business opening.
        if ("TECHNICAL".equals(evaltype)) {
            openType = "TECHNICAL";
        } else if ("BUSSINESS".equals(evaltype)) {
            openType = "BUSSINESS";
        } else if ("MULTI".equals(evaltype)) {
            openType = "MULTI";
        }
        String bidOpenType = bidProject.getString("bidopentype");
        if ("UNIONOPEN".equals(bidOpenType)) {
            openType = "MULTI";
        }
        String docType = bidProject.getString("doctype");
        if ("TECHNICAL".equals(docType)) {
            openType = "TECHNICAL";
        } else if ("BUSSINESS".equals(docType)) {
            openType = "BUSSINESS";
        }
        QFilter openTypeQfilter = new QFilter("opentype", "=", openType);
        // Supplies the opening id and its invitation and publish ids. If no opening matches, those
        // three fields are simply not set.
        DynamicObject bidopen = BusinessDataServiceHelper.loadSingleFromCache(bidopenName, "id,supplierinvitationid,bidpublishid", new QFilter[]{filter, openFilter, openTypeQfilter});

        QFilter evalTypeQfilter = new QFilter("evaltype", "=", evaltype);
        // Sorted by rounds, descending, so that row 0 is the newest previous round of this
        // evaluator and evaluation type.
        DynamicObjectCollection onlinebidevals = QueryServiceHelper.query(onlinebidevalsName, "id", new QFilter[]{filter, evalTypeQfilter, onlinebidevalFilter}, "rounds desc");
        if (bidopen != null) {
            onlineBidEval.set("supplierinvitationid", bidopen.get("supplierinvitationid"));
            onlineBidEval.set("bidpublishid", bidopen.get("bidpublishid"));
            onlineBidEval.set("bidopenid", bidopen.get("id"));
        }

        // The round is the count of invalidated predecessors plus one. For example, two earlier
        // rounds give 3, which toChinese renders as the numeral for three in the label.
        int rounds = onlinebidevals.size() + 1;
        onlineBidEval.set("listrounds", String.format(ResManager.loadKDString("第%s轮在线评标", "OnlineBidEvalServiceImpl_15", "scm-bid-business", new Object[0]), toChinese(rounds + "")));//评标轮次
        // A first round has no source bill. Later rounds link to the newest invalidated record,
        // whose data is then written back unchanged through update.
        if (onlinebidevals.size() != 0) {
            DynamicObject oldOnlineBidEval = BusinessDataServiceHelper.loadSingle(onlinebidevals.get(0).getLong("id"), onlinebidevalsName);
            onlineBidEval.set("sourcebillid", oldOnlineBidEval.get("id")); //关联评标单
            SaveServiceHelper.update(oldOnlineBidEval);
        }
    }

    public String toChinese(String str) {
        // Spells a non-negative decimal string with the numerals and place units. "7" gives seven,
        // "10" gives one-ten, "12" gives one-ten-two, "105" gives one-hundred-zero-five and "100"
        // gives one-hundred. Non-digit characters, or more than 12 digits, index outside the
        // arrays and throw.
        StringBuilder sb = new StringBuilder();
        int n = str.length();
        for (int i = 0; i < n; i++) {
            // Converts the character to its digit value, for example '5' - '0' = 5, which is then
            // used as the index into getS1.
            int num = str.charAt(i) - '0';
            // A non-zero digit that is not the last one gets a numeral plus a place unit. For
            // "345" at i=0, the unit index is 3-2-0=1, which is hundreds.
            if (i != n - 1 && num != 0) {
                //不是最后一位并且不为0
                sb.append(getS1()[num]).append(getS2()[n - 2 - i]);
            } else if (num != 0 || n == 1 || !str.substring(i).matches("0+")) {
                // A zero is written only when a non-zero digit follows it, and the single string
                // "0" is still written as zero. Trailing zeros, as in "100", are dropped because
                // the rest of the string matches "0+".
                sb.append(getS1()[num]);
            }
        }
        return sb.toString();
    }

    /**
     * 2.保存在线评标供应商明细
     *
     * @param suppDetailList 在线评标供应商列表数据
     */
    @Override
    public void saveOnlineSupplierDetail(List<DynamicObject> suppDetailList) {
        //保存在线评标供应商列表
        if (suppDetailList != null && suppDetailList.size() > 0) {
            // Copied into an array because the platform save call takes an array. A null or empty
            // list skips the save entirely.
            DynamicObject[] entryArr = new DynamicObject[suppDetailList.size()];
            suppDetailList.toArray(entryArr);
            BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_onlinesupplierdetail"), entryArr);
        }
    }

    /**
     * 3.保存在线评标评分明细
     *
     * @param scoreDetailList 在线评标评分列表数据
     */
    @Override
    public void saveOnlineScoreDetail(List<DynamicObject> scoreDetailList) {
        //保存在线评标供应商评分明细
        if (scoreDetailList != null && scoreDetailList.size() > 0) {
            // Same conversion and empty-list guard as for supplier details, here for score-detail
            // rows.
            DynamicObject[] scoreDetailArr = new DynamicObject[scoreDetailList.size()];
            scoreDetailList.toArray(scoreDetailArr);
            BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_onlinescoredetail"), scoreDetailArr);
        }
    }

    public void saveSupplierFile(List<Long> fileIds, Long onLineid, String appId) {
        // 开启新事务 save
        try (TXHandle h = TX.requiresNew()) {
            try {
                // The form ids are built from the app id. For example, "bid" gives
                // "bid_supplier_file" as the source and "bid_onlinebideval" as the target, with
                // the attachment panel key the same on both sides.
                String fileFormId = appId + "_" + "supplier_file";
                String nowFormId = appId + "_" + "onlinebideval";
                // Copies each collected file record's attachments onto the new evaluation record.
                // An empty list copies nothing.
                for (Long fileId : fileIds) {
                    BidFileHelper.copyFileFromAToB(fileFormId, fileId, "attachmentpanelap", nowFormId, onLineid,
                            "attachmentpanelap"); // 保存组件附件
                }
            } catch (Throwable e) {
                //异常时标记回滚
                h.markRollback();
                // The error is rethrown after the rollback mark, so the caller still sees the
                // failure while the copies already made in this transaction are undone.
                throw e;
            }
        }
    }

    /**
     * <h5>删除下一节点未开始的在线评标单据及其明细</h5>
     *
     * @param bidProject 招标项目
     */
    @Override
    public boolean deleteNextStepUnStarted(DynamicObject bidProject) {
        //无招标项目，直接返回
        if (bidProject == null || bidProject.get("id") == null) return false;

        // Only bid_ forms are searched. Records of the project in the DISBEGIN (awaiting
        // evaluation) status are loaded, then their child records are found by id.
        Object bidProjectPk = bidProject.getPkValue();
        QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectPk);
        //单据状态为待评标
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.DISBEGIN.getVal()));
        //查询待评标的在线评标单
        DynamicObject[] onlineBidEvalColl = BusinessDataServiceHelper.load("bid_onlinebideval", "id,billstatus", new QFilter[]{qFilter});
        Set<Long> onlineBidEvalIdSet = new HashSet<Long>(100);
        for (int i = 0; i < onlineBidEvalColl.length; i++) {
            DynamicObject onlineBidEval = onlineBidEvalColl[i];
            //收集待评标单据id
            String billStatus = onlineBidEval.getString("billstatus");
            // The query already filtered on this status, so this check repeats it before an id is
            // collected.
            if (BillStatusEnum.DISBEGIN.getVal().equals(billStatus)) {
                onlineBidEvalIdSet.add(onlineBidEval.getLong("id"));
            }
        }
        //删除子单据数据
        qFilter = new QFilter("onlinebideval.id", "in", onlineBidEvalIdSet);
        // Child records are loaded through an "in" filter on the collected ids. Both loads run
        // even when the set is empty.
        DynamicObject[] onlineScoreDetailColl = BusinessDataServiceHelper.load("bid_onlinescoredetail", "id", new QFilter[]{qFilter});
        DynamicObject[] onlineSupplierDetailColl = BusinessDataServiceHelper.load("bid_onlinesupplierdetail", "id", new QFilter[]{qFilter});
        // Deletes happen only when at least one main record was found. The main records go first,
        // then the score details, then the supplier details.
        if (onlineBidEvalColl.length > 0) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("bid_onlinebideval");
            MainEntityType scoreType = EntityMetadataCache.getDataEntityType("bid_onlinescoredetail");
            MainEntityType suppType = EntityMetadataCache.getDataEntityType("bid_onlinesupplierdetail");

            BusinessDataServiceHelper.delete(type, onlineBidEvalColl);
            BusinessDataServiceHelper.delete(scoreType, onlineScoreDetailColl);
            BusinessDataServiceHelper.delete(suppType, onlineSupplierDetailColl);
        }
        // Returns true whenever the project has an id, whether or not anything was deleted.
        return true;
    }

    /**
     * <h5>获取在线评标单</h5>
     *
     * @param onlineBidEvalId 在线评标单Id
     */
    @Override
    public DynamicObject getOnlineBidEval(Long onlineBidEvalId) {
        //根据主键获取详细的在线评标单信息
        return BusinessDataServiceHelper.loadSingle(onlineBidEvalId, "bid_onlinebideval");
    }

    /**
     * 根据标段获取在线评标供应商明细
     *
     * @param sectionId 标段
     */
    @Override
    public DynamicObjectCollection listOnlineSupplierDetailBySections(Long sectionId, String selectFields, String entryEntity) {
        // Rows are filtered by the section entry id and ordered by entryseq. An entry type
        // starting with "bid" reads the bid_ form, and any other value reads the rebm_ form.
        QFilter qFilter = new QFilter("section", "=", sectionId);
        DynamicObjectCollection onlineSupplierDetailColl = null;
        if (entryEntity.startsWith("bid")) {
            onlineSupplierDetailColl = QueryServiceHelper.query("bid_onlinesupplierdetail", selectFields, new QFilter[]{qFilter}, "entryseq");
        } else {
            onlineSupplierDetailColl = QueryServiceHelper.query("rebm_onlinesupplierdetail", selectFields, new QFilter[]{qFilter}, "entryseq");
        }
        return onlineSupplierDetailColl;
    }

    /**
     * 根据标段获取在线评标评分明细
     *
     * @param sectionId 标段
     */
    @Override
    public DynamicObjectCollection listOnlineScoreDetailBySections(Long sectionId, String selectFields, String appId) {
        QFilter qFilter = new QFilter("section", "=", sectionId);
        DynamicObjectCollection onlineScoreDetailColl = null;
        // Unlike the supplier-detail query, the app id must equal "bid" exactly, otherwise the
        // rebm_ form is read.
        if ("bid".equals(appId)) {
            onlineScoreDetailColl = QueryServiceHelper.query("bid_onlinescoredetail", selectFields, new QFilter[]{qFilter}, "entryseq");
        } else {
            onlineScoreDetailColl = QueryServiceHelper.query("rebm_onlinescoredetail", selectFields, new QFilter[]{qFilter}, "entryseq");
        }
        return onlineScoreDetailColl;
    }

    @Override
    public DynamicObjectCollection oneOnlineScoreDetailBySections(Long sectionId, String selectFields, String evalItem, String appId) {
        // Further narrows the section's score details to those whose evaluation item has the given
        // item value, ordered by entryseq.
        QFilter qFilter = new QFilter("section", "=", sectionId).and("evalItem.item", "=", evalItem);
        DynamicObjectCollection onlineScoreDetailColl = null;
        if ("bid".equals(appId)) {
            onlineScoreDetailColl = QueryServiceHelper.query("bid_onlinescoredetail", selectFields, new QFilter[]{qFilter}, "entryseq");
        } else {
            onlineScoreDetailColl = QueryServiceHelper.query("rebm_onlinescoredetail", selectFields, new QFilter[]{qFilter}, "entryseq");
        }
        return onlineScoreDetailColl;
    }

    /**
     * 根据在线评标单获取评分明细
     *
     * @param onlinebidevalId 在线评标单
     */
    @Override
    public DynamicObjectCollection listOnlineScoreDetails(Long onlinebidevalId, String selectFields, String appId) {
        // Returns all score details of one evaluation record, ordered by their per-section
        // sequence. The app id chooses the bid_ or rebm_ form as above.
        QFilter qFilter = new QFilter("onlinebideval", "=", onlinebidevalId);
        DynamicObjectCollection onlineScoreDetailColl = null;
        if ("bid".equals(appId)) {
            onlineScoreDetailColl = QueryServiceHelper.query("bid_onlinescoredetail", selectFields, new QFilter[]{qFilter}, "entryseq");
        } else {
            onlineScoreDetailColl = QueryServiceHelper.query("rebm_onlinescoredetail", selectFields, new QFilter[]{qFilter}, "entryseq");
        }
        return onlineScoreDetailColl;
    }

    /**
     * 根据评标供应商评分明细表数据更新在线评标供应商评分、评价合计分数，技术标/商务标各项合计分
     *
     * @param onlineBidEvalScoreList 各标段下的在线评标供应商评分数据
     * @param entryDataList          各标段下的在线评标供应商技术标、商务标、评价合计分
     */
    @Override
    public void saveSupplierScoreDetail(List<HashMap<String, Object>> onlineBidEvalScoreList, List<HashMap<String, Object>> entryDataList) {
        // Collects the changed rows from both input lists and saves each kind in a single batch at
        // the end, against bid_ forms only.
        List<DynamicObject> saveScoreDetailDataList = new ArrayList<DynamicObject>();
        List<DynamicObject> saveEntryDataList = new ArrayList<DynamicObject>();
        for (int i = 0; i < onlineBidEvalScoreList.size(); i++) {
            HashMap<String, Object> dataMap = onlineBidEvalScoreList.get(i);
            // The section and evalitemid values must be Long, because the direct cast throws on
            // any other type. The supplier id goes through toString and parseLong, so a String or
            // a number both work.
            Long sectionId = (Long) dataMap.get("section");
            Long evalItemId = (Long) dataMap.get("evalitemid");
            Long supplierId = Long.parseLong(dataMap.get("supplierid_").toString());
            Object suppScore = dataMap.get("suppscore_");

            String selectProperties = "id";
            QFilter[] filters = new QFilter[]{
                    new QFilter("evalitem", "=", evalItemId),
                    new QFilter("supplier", "=", supplierId),
                    new QFilter("section", "=", sectionId)
            };
            // The match uses the evaluation item, supplier and section only. The row is then
            // reloaded in full so that setting its score and saving it writes the whole entity.
            DynamicObject onlineScoreDetail = QueryServiceHelper.queryOne("bid_onlinescoredetail", selectProperties, filters);
            if (onlineScoreDetail != null) {
                DynamicObject data = BusinessDataServiceHelper.loadSingle(onlineScoreDetail.getLong("id"), "bid_onlinescoredetail");
                data.set("score", suppScore);
                saveScoreDetailDataList.add(data);
            }
        }
        // Each entry carries the technical, commercial and total scores of one supplier in one
        // section. Entries with no matching supplier detail are skipped.
        for (int i = 0; i < entryDataList.size(); i++) {
            HashMap<String, Object> dataMap = entryDataList.get(i);
            Long sectionId = (Long) dataMap.get("section");
            Long supplierId = Long.parseLong(dataMap.get("supplierid_").toString());
            Object technicalScore = dataMap.get("technicalscore");
            Object commercialScore = dataMap.get("commercialscore");
            Object totalScore = dataMap.get("totalscore");

            String selectProperties = "id";
            QFilter[] filters = new QFilter[]{
                    new QFilter("supplier", "=", supplierId),
                    new QFilter("section", "=", sectionId)
            };
            DynamicObject onlineSupplierDetail = QueryServiceHelper.queryOne("bid_onlinesupplierdetail", selectProperties, filters);
            if (onlineSupplierDetail != null) {
                DynamicObject data = BusinessDataServiceHelper.loadSingle(onlineSupplierDetail.getLong("id"), "bid_onlinesupplierdetail");
                data.set("technicalscore", technicalScore);
                data.set("commercialscore", commercialScore);
                data.set("totalscore", totalScore);
                saveEntryDataList.add(data);
            }
        }

        //同步数据到数据中心库
        if (saveScoreDetailDataList.size() > 0) {
            // Skips the save when nothing matched, so an input list whose rows all miss causes no
            // write.
            BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_onlinescoredetail"), saveScoreDetailDataList.toArray());
        }
        if (saveEntryDataList.size() > 0) {
            BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_onlinesupplierdetail"), saveEntryDataList.toArray());
        }
    }

    /**
     * 根据在线评标单标段、类型(技术标、商务标)获取某个类别下的评分项个数（无重复）
     *
     * @param sectionId 标段
     */
    @Override
    public int getTypeItemCount(Long sectionId, String type) {
        // Counts distinct evaluation items, not rows. For example, 3 suppliers each scored on the
        // same 4 items give 12 rows but a count of 4.
        QFilter[] filters = new QFilter[]{
                new QFilter("section", "=", sectionId),
                new QFilter("type", "=", type)
        };
        Set<String> evalItemIdSet = new HashSet<String>(100);
        DynamicObjectCollection onlineScoreDetailColl = QueryServiceHelper.query("bid_onlinescoredetail", "id, evalitem.id", filters);
        for (int i = 0; i < onlineScoreDetailColl.size(); i++) {
            DynamicObject onlineScoreDetail = onlineScoreDetailColl.get(i);
            String evalItemId = onlineScoreDetail.getString("evalitem.id");
            evalItemIdSet.add(evalItemId);
        }
        return evalItemIdSet.size();
    }


    /**
     * <h5>同步评标单供应商技术/商务分数据</h5>
     */
    @Override
    public void updateBidEvaluationSupplierScore(DynamicObject bidProject, Long onlineBidEvalId, String evalType) {
        // Reads the record's expert, then copies that expert's per-supplier technical and
        // commercial scores into the newest bid evaluation of the given type. Nothing happens if
        // the record is not found.
        DynamicObject onlinebideval = BusinessDataServiceHelper.loadSingle(onlineBidEvalId, "bid_onlinebideval");
        if (onlinebideval != null) {
            Long proficientId = onlinebideval.getDynamicObject("bidevaluator").getLong("id"); //专家id
            Long bidProjectId = bidProject.getLong("id");
            String entityType = bidProject.getString("entitytypeid");
            QFilter qFilter1 = new QFilter("bidproject.id", "=", bidProjectId);
            QFilter qFilter2 = new QFilter("evaltype", "=", evalType);
            // Newest first, by creation time. The search uses the bid_ form, and if it finds
            // nothing the method returns without writing.
            DynamicObjectCollection bidEvaluationColl = QueryServiceHelper.query("bid_bidevaluation", "id",
                    new QFilter[]{qFilter1, qFilter2}, "createtime desc");
            if (bidEvaluationColl.isEmpty()) return;
            DynamicObject bidEvaluation = bidEvaluationColl.get(0);
            // The part of the project's entity type before the first "_" decides whether the
            // evaluation is reloaded from the rebm_ form or the bid_ form.
            boolean isRebm = "rebm".equals(entityType.split("_")[0]);
            if (isRebm) {
                bidEvaluation = BusinessDataServiceHelper.loadSingle(bidEvaluation.getLong("id"), "rebm_bidevaluation");
            } else {
                bidEvaluation = BusinessDataServiceHelper.loadSingle(bidEvaluation.getLong("id"), "bid_bidevaluation");
            }
            if (bidEvaluation != null) {
                DynamicObjectCollection bidEvalSectColl = bidEvaluation.getDynamicObjectCollection("bidsection");
                List<DynamicObject> saveScoreDetailDataList = new ArrayList<DynamicObject>();
                for (int i = 0; i < bidEvalSectColl.size(); i++) {
                    DynamicObject bidEvalSect = bidEvalSectColl.get(i);
                    Long bidEvalSectId = bidEvalSect.getLong("id");
                    // Evaluation sections and online-evaluation supplier details are joined
                    // through the opening's section id, which both store as opensrcsectionid.
                    Long bidEvalSrcSectId = bidEvalSect.getLong("opensrcsectionid");
                    String selectFields = "id,entryseq,technicalscore,commercialscore,totalscore,supplier.id,supplier.number,supplier.name";
                    DynamicObjectCollection onlineSupplierDetailColl = listOnlineSupplierDetailBySrcSections(onlineBidEvalId, bidEvalSrcSectId, selectFields, isRebm);
                    for (int j = 0; j < onlineSupplierDetailColl.size(); j++) {
                        DynamicObject onlineSupplierDetail = onlineSupplierDetailColl.get(j);
                        Long supplierId = onlineSupplierDetail.getLong("supplier.id");
                        // Only the technical and commercial scores are copied. The supplier
                        // detail's total score is read by the query but not transferred.
                        BigDecimal technicalScore = onlineSupplierDetail.getBigDecimal("technicalscore");
                        BigDecimal commercialScore = onlineSupplierDetail.getBigDecimal("commercialscore");
                        String selectProperties = "id";
                        QFilter[] filters = new QFilter[]{
                                new QFilter("proficient", "=", proficientId),
                                new QFilter("supplier", "=", supplierId),
                                new QFilter("section", "=", bidEvalSectId)
                        };
                        // The target row is found by expert, supplier and the evaluation's own
                        // section id. Suppliers without such a row are skipped.
                        DynamicObject bidEvalScoreDetail = QueryServiceHelper.queryOne("bid_bidevalscoredetail", selectProperties, filters);
                        if (bidEvalScoreDetail != null) {
                            DynamicObject data = BusinessDataServiceHelper.loadSingle(bidEvalScoreDetail.getLong("id"), "bid_bidevalscoredetail");
                            data.set("technicalscore", technicalScore);
                            data.set("commercialscore", commercialScore);
                            saveScoreDetailDataList.add(data);
                        }
                    }
                }

                //同步数据到数据中心库
                if (saveScoreDetailDataList.size() > 0) {
                    // All matched rows across all sections are saved in one batch, and none at all
                    // if nothing matched.
                    BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_bidevalscoredetail"), saveScoreDetailDataList.toArray());
                }
            }
        }
    }

    /**
     * <h5>同步评标单供应商技术/商务分数据</h5>
     */
    @Override
    public void updateBidEvaluationSupplierScore(DynamicObject bidProject, List<Long> onlineBidEvalIdList, String evalType) {
        // Syncs each record in list order by calling the single-record version, which loads and
        // saves separately per record.
        for (int i = 0; i < onlineBidEvalIdList.size(); i++) {
            Long onlineBidEvalId = onlineBidEvalIdList.get(i);
            this.updateBidEvaluationSupplierScore(bidProject, onlineBidEvalId, evalType);
        }
    }

    @Override
    public void deleteBidEvaluationSupplierScore(DynamicObject bidProject, Long onlineBidEvalId, String evalType) {
        // Walks the same path as updateBidEvaluationSupplierScore but writes zeros, clearing this
        // expert's scores in the matching bid evaluation.
        DynamicObject onlinebideval = BusinessDataServiceHelper.loadSingle(onlineBidEvalId, "bid_onlinebideval");
        if (onlinebideval != null) {
            Long proficientId = onlinebideval.getDynamicObject("bidevaluator").getLong("id"); //专家id
            Long bidProjectId = bidProject.getLong("id");
            String entityType = bidProject.getString("entitytypeid");
            QFilter qFilter_openType = null;
            String bidOpenSelectType = bidProject.getString("bidopentype");//开标方式
            String docType = bidProject.getString("doctype");//单信封类型
            // For a UNIONOPEN project the evaluation type is derived rather than taken from the
            // argument: doc type BUSSINESS gives BUSSINESS and anything else gives MULTI. For
            // example, a TECHNICAL doc type under a union opening targets the MULTI evaluation.
            if(BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)){
                if(BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)){
                    qFilter_openType = new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue());
                }else{
                    qFilter_openType = new QFilter("evaltype", "=", BidOpenTypeEnum.MULTI.getValue());
                }
            }else{
                qFilter_openType = new QFilter("evaltype", "=", evalType);
            }
            DynamicObject bidEvaluation = BusinessDataServiceHelper.loadSingle("bid_bidevaluation", "id",
                    new QFilter[]{new QFilter("bidproject.id", "=", bidProjectId), qFilter_openType});
            // If no evaluation matches, nothing is cleared.
            if (bidEvaluation == null) return;
            boolean isRebm = "rebm".equals(entityType.split("_")[0]);
            if (isRebm) {
                bidEvaluation = BusinessDataServiceHelper.loadSingle(bidEvaluation.getLong("id"), "rebm_bidevaluation");
            } else {
                bidEvaluation = BusinessDataServiceHelper.loadSingle(bidEvaluation.getLong("id"), "bid_bidevaluation");
            }
            if (bidEvaluation != null) {
                DynamicObjectCollection bidEvalSectColl = bidEvaluation.getDynamicObjectCollection("bidsection");
                List<DynamicObject> saveScoreDetailDataList = new ArrayList<DynamicObject>();
                for (int i = 0; i < bidEvalSectColl.size(); i++) {
                    DynamicObject bidEvalSect = bidEvalSectColl.get(i);
                    Long bidEvalSectId = bidEvalSect.getLong("id");
                    Long bidEvalSrcSectId = bidEvalSect.getLong("opensrcsectionid");
                    String selectFields = "id,entryseq,technicalscore,commercialscore,totalscore,supplier.id,supplier.number,supplier.name";
                    DynamicObjectCollection onlineSupplierDetailColl = listOnlineSupplierDetailBySrcSections(onlineBidEvalId, bidEvalSrcSectId, selectFields, isRebm);
                    for (int j = 0; j < onlineSupplierDetailColl.size(); j++) {
                        DynamicObject onlineSupplierDetail = onlineSupplierDetailColl.get(j);
                        Long supplierId = onlineSupplierDetail.getLong("supplier.id");
                        String selectProperties = "id";
                        QFilter[] filters = new QFilter[]{
                                new QFilter("proficient", "=", proficientId),
                                new QFilter("supplier", "=", supplierId),
                                new QFilter("section", "=", bidEvalSectId)
                        };
                        DynamicObject bidEvalScoreDetail = QueryServiceHelper.queryOne("bid_bidevalscoredetail", selectProperties, filters);
                        if (bidEvalScoreDetail != null) {
                            DynamicObject data = BusinessDataServiceHelper.loadSingle(bidEvalScoreDetail.getLong("id"), "bid_bidevalscoredetail");
                            // Both scores are set to BigDecimal zero rather than null, and the
                            // total score field is left untouched.
                            data.set("technicalscore", BigDecimal.ZERO);
                            data.set("commercialscore", BigDecimal.ZERO);
                            saveScoreDetailDataList.add(data);
                        }
                    }
                }

                //同步数据到数据中心库
                if (saveScoreDetailDataList.size() > 0) {
                    BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_bidevalscoredetail"), saveScoreDetailDataList.toArray());
                }
            }
        }
    }

    /**
     * 根据在线评标单标段Id获取在线评标供应商明细
     *
     * @param srcSectId 在线评标单标段来源ID
     */
    public DynamicObjectCollection listOnlineSupplierDetailBySrcSections(Long onlineBidEvalId, Long srcSectId, String selectFields, boolean isRebm) {
        // Restricts rows to one evaluation record and one source section. The flag selects the
        // rebm_ or bid_ form, and the rows come back ordered by entryseq.
        QFilter[] filters = new QFilter[]{
                new QFilter("onlinebideval.id", "=", onlineBidEvalId),
                new QFilter("opensrcsectionid", "=", srcSectId)
        };
        String entityName = "bid_onlinesupplierdetail";
        if (isRebm) {
            entityName = "rebm_onlinesupplierdetail";
        }
        return QueryServiceHelper.query(entityName, selectFields, filters, "entryseq");
    }

    /**
     * <h5>判断解标下一节点相关单据是否未开始</h5>
     *
     * @param bidProject 招标项目
     * @param openType   开标类型
     * @return true:未开始、false:已经开始
     */
    @Override
    public boolean checkBidEvaluationUnStarted(DynamicObject bidProject, String openType) {
        //无招标项目，直接返回
        if (bidProject == null || bidProject.get("id") == null) return false;
        // A null project or a missing id returns false. Otherwise evaluations in status X or XX
        // are ignored, and the open type filter applies only when it is not null.
        Object bidProjectPk = bidProject.getPkValue();
        QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectPk);
        //排除状态为X、XX的单据
        qFilter.and(new QFilter("billstatus", "not in", new String[]{"X", "XX"}));
        //单据类型
        if (openType != null) {
            qFilter.and(new QFilter("evaltype", "=", openType));
        }
        QFilter[] qFilters = new QFilter[]{qFilter};
        // Only one matching evaluation is examined. If it exists and is not in DISBEGIN, the
        // evaluation counts as started.
        DynamicObject object = QueryServiceHelper.queryOne("bid_bidevaluation", "billstatus", qFilters);
        if (object != null) {
            Object billstatus = object.get("billstatus");
            if (!BillStatusEnum.DISBEGIN.getVal().equals(billstatus)) {
                return false;
            }
        }
        // True both when the found evaluation is still in DISBEGIN and when no evaluation exists
        // at all.
        return true;
    }

    /**
     * <h5>获取项目下所有在线评标单</h5>
     */
    @Override
    public DynamicObject[] listOnlineBidEvalByProjectId(Long projectId) {
        // Collects the ids of the project's records in any status except XX, then loads them in
        // full by primary key.
        QFilter qFilter = new QFilter("bidproject", "=", projectId).and(new QFilter("billstatus", "!=", "XX"));
        DynamicObjectCollection onlineBidEvalColl = QueryServiceHelper.query("bid_onlinebideval", "id", new QFilter[]{qFilter});
        List<Long> onlineBidEvalList = new ArrayList<Long>(20);
        for (int i = 0; i < onlineBidEvalColl.size(); i++) {
            DynamicObject onlineBidEval = onlineBidEvalColl.get(i);
            onlineBidEvalList.add(onlineBidEval.getLong("id"));
        }
        Object[] pkArray = new Object[onlineBidEvalList.size()];
        onlineBidEvalList.toArray(pkArray);
        return BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("bid_onlinebideval"));
    }

    /**
     * <h5>待评标单据未开始，流程作废后作废在线评标单据</h5>
     */
    @Override
    public void saveOnlineBidEvalInvalidStatus(Long projectId) {
        // Every record returned, whatever its status other than XX, is set to INVALID and saved in
        // one batch.
        DynamicObject[] onlineBidEvalArr = listOnlineBidEvalByProjectId(projectId);
        for (int i = 0; i < onlineBidEvalArr.length; i++) {
            DynamicObject onlineBidEval = onlineBidEvalArr[i];
            onlineBidEval.set("billstatus", BillStatusEnum.INVALID.getVal());
        }
        BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_onlinebideval"), onlineBidEvalArr);
    }

    /**
     * <h5>判断招标项目是否存在已开始的在线评标单</h5>
     */
    @Override
    public boolean checkOnlineBidEvalUnStarted(DynamicObject bidProject) {
        //无招标项目，直接返回
        if (bidProject == null || bidProject.get("id") == null) return false;
        // A null project or a missing id returns false. Otherwise the result is true when at least
        // one record is in neither the INVALID nor the DISBEGIN status.
        Object bidProjectPk = bidProject.getPkValue();
        QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectPk);
        //单据状态不为作废、待评标
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal()));
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.DISBEGIN.getVal()));
        QFilter[] qFilters = new QFilter[]{qFilter};
        return QueryServiceHelper.exists("bid_onlinebideval", qFilters);
    }

    @Override
    public DynamicObject getEvalItemDetail(Long evalItemId) {
        // Loads one evaluation-item detail row by id through the metadata of the
        // bidopenevalitementry_f7 entity.
        return BusinessDataServiceHelper.loadSingle(evalItemId, EntityMetadataCache.getDataEntityType("bidopenevalitementry_f7"));
    }

    @Override
    public boolean checkOnlineBidEvalHasUnStarted(DynamicObject bidProject) {
        //无招标项目，直接返回
        if (bidProject == null || bidProject.get("id") == null) return false;
        // A null project or a missing id returns false. Otherwise the result is true when at least
        // one of the project's records is still in DISBEGIN.
        Object bidProjectPk = bidProject.getPkValue();
        QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectPk);
        //单据状态为待评标
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.DISBEGIN.getVal()));
        QFilter[] qFilters = new QFilter[]{qFilter};
        return QueryServiceHelper.exists("bid_onlinebideval", qFilters);
    }


}
