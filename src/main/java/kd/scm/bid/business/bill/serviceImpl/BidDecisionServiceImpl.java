/*
 * Builds and saves the decision bill for a bid project, and serves lookups and status changes on
 * saved decision bills. createByLastStep is the main path. It finds the latest upstream bill
 * through getLastStepDynamicObject and turns that bill's sections into decision rows through
 * generateSupplierDetail. It then drops suppliers by invitation status, fills rounds with setRound
 * and ranks rows with rangeSupplierDetailByScore. Next it copies the purchase details and saves
 * the bill. Last, it rebuilds the quote history rows through the create*ToDeciPurDetailShow
 * methods. Most form ids come from the app prefix that getAppId reads from the project's
 * entitytypeid ("bid" or "rebm"), but several queries name bid_ forms directly. The static entity
 * arrays are read by index, in step with parallel arrays of flags and statuses, so their positions
 * must stay aligned.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.BizLog;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.bid.business.basedata.ISupplierStatisticService;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.basedata.serviceImpl.SupplierStatisticServiceImpl;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.business.helper.EntityTypeHelper;
import kd.scm.bid.business.util.BidProjectChgCreatorUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidDecisionSectionStatusEnum;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 定标单据服务类
 */
public class BidDecisionServiceImpl extends BidServiceImpl implements IBidDecisionService {
    /**
     * Field list for loading the audited supplier invitation bill; the caller puts "id," in front
     * of it. It includes supplierentry.invitationstatus, which the non-public bidding filter in
     * createByLastStep reads to drop suppliers.
     */
    private static final String selectSectionString = "bidmode,bidsection,bidsection.seq,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.suppliercontact,supplierentry.contactphone," +
            "supplierentry.suppliercomment,supplierentry.supplierstatistic,supplierentry.invitationstatus";

    /**
     * Read by getEvaluateDecideWay by position, in step with its flags for bid open, bid publish
     * and bid document and with the statuses OPEN, PUBLISHED and AUDITED. Reordering these entries
     * would query each form with the wrong status.
     */
    public static String[] BID_ENTITY = new String[]{"bid_bidopen", "bid_bidpublish", "bid_biddocument_edit"};

    /**
     * Same positions as BID_ENTITY. It is chosen instead when the project's entitytypeid starts
     * with "rebm".
     */
    public static String[] REBM_ENTITY = new String[]{"rebm_bidopen", "rebm_bidpublish", "rebm_biddocument_edit"};
    /**
     * Read by getLastStepDynamicObject in the order bid open, bid publish, supplier invitation,
     * project. The last position is loaded by the project's own id rather than through a status
     * query.
     */
    public static String[] BID_ENTITY_1 = new String[]{"bid_bidopen", "bid_bidpublish", "bid_supplierinvitation","bid_project"};

    /**
     * The rebm counterpart of BID_ENTITY_1, with the same four positions; getLastStepDynamicObject
     * relies on that ordering.
     */
    public static String[] REBM_ENTITY_1 = new String[]{"rebm_bidopen", "rebm_bidpublish", "rebm_supplierinvitation","rebm_project"};

    /**
     * @param: bidProject:招标项目
     * @param: lastStep:上一步
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
        // Fails at once on a null project, before getAppId and the loads below dereference it.
        Objects.requireNonNull(bidProject);
        // The app prefix decides which decision, project and invitation forms are used for the
        // rest of this method.
        String appId = getAppId(bidProject);
        ORM orm = ORM.create();
        // type is bid_decision or rebm_decision. Its bidsection and supplierentry entry types are
        // used to build the section and supplier rows in memory before the single save near the
        // end.
        MainEntityType type = EntityMetadataCache.getDataEntityType(getFormIdByDecision(appId));
        EntityType secType = type.getAllEntities().get("bidsection");
        EntityType supType = type.getAllEntities().get("supplierentry");

        DynamicObject decisionObj = new DynamicObject(type);
        decisionObj.set("bidproject", bidProject);

        // 已评标中会用到
        DynamicObject bidPro = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), getFormIdByProject(appId));
        // bidPro is the project loaded in full from its form. The passed bidProject may carry only
        // some fields, so the stage flags, currency and sections are read from bidPro.
        decisionObj.set("currency", bidPro.get("currency"));

        // 投标邀请中会用到
        QFilter filter = new QFilter("bidproject", "=", bidProject.getPkValue());
        // Only an audited invitation is used. When none exists, supplierInvitation stays null and
        // the invitation-based supplier filter below is skipped.
        QFilter billstatusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal());

        //投标邀请中会用到
        DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(getFormIdBySupplierinvitation(appId), "id," + selectSectionString, new QFilter[]{filter, billstatusFilter});

        // 计算总控制金额和总除税控制金额
        BigDecimal ctrlAmt = BigDecimal.ZERO;
        // The totals start at zero. An entry whose amount is null adds nothing to them.
        BigDecimal ctrlAmtExceptVat = BigDecimal.ZERO;
        // Flattens the purchase entries of every project section into one list and sums both
        // control amounts. Example: entries of 100, null and 50 give a control amount of 150.
        DynamicObjectCollection purDetails = bidPro.getDynamicObjectCollection("bidsection").stream()
                .flatMap(section -> section.getDynamicObjectCollection("projectentry").stream())
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        for (DynamicObject purDetail : purDetails) {
            BigDecimal ca = purDetail.getBigDecimal("controlamount");
            if (ca != null) {
                ctrlAmt = ctrlAmt.add(ca);
            }

            BigDecimal caev = purDetail.getBigDecimal("ctrlamtexceptvat");
            if (caev != null) {
                ctrlAmtExceptVat = ctrlAmtExceptVat.add(caev);
            }
        }

        // Purchase request references and the data source are copied unchanged from the project.
        decisionObj.set("xkpurregbillno", bidPro.get("xkpurregbillno"));
        decisionObj.set("xkpurreqid", bidPro.get("xkpurreqid"));
        decisionObj.set("datasource", bidPro.get("datasource"));

        // These four stage flags decide the upstream collection read below, the supplier filter,
        // and whether bid open details are copied into the purchase details.
        boolean isBidOpen = bidPro.getBoolean("bidopen");
        boolean isBidEvaluation = bidPro.getBoolean("bidevaluation");
        boolean isSupplierInvitation = bidPro.getBoolean("supplierinvitation");
        boolean isBidPublish = bidPro.getBoolean("bidpublish");

        // 取出评标报告
        DynamicObject evaluation = null;
        // 取出分数, key为供应商ID+标段Name
        Map<String, BigDecimal> evaluationScores = null;
        // 取出清标后的价格, key为供应商ID+标段Name
        Map<String, Map<String, BigDecimal>> clarifyPrices = null;
        //从定标单明细投标明细中，获取数据，查找到最后流程单据
        DynamicObject lastDynamicData = getLastStepDynamicObject(bidPro);
        // With no upstream bill, the method returns before anything is saved. No decision bill is
        // created, no message is queued and no quote history is rebuilt.
        if (lastDynamicData == null) {
            return;
        }
        DynamicObjectCollection sections = null;
        // 没有开标、评标、投标邀请、发标环节时，取项目的标段
        if (isBidOpen || isBidEvaluation || isSupplierInvitation || isBidPublish) {
            // With any of the open, evaluation, invitation or publish stages, the rows come from
            // the upstream bill's bidsection. Otherwise they come from its bidrollsection entries,
            // whose name field is rollsectionname, as the section mapping below mirrors.
            sections = lastDynamicData.getDynamicObjectCollection("bidsection");
        } else {
            sections = lastDynamicData.getDynamicObjectCollection("bidrollsection");

        }
        // Uses the decide way from the nearest upstream bill, falling back to the project's. The
        // field is left unset when neither has one.
        DynamicObject way = getEvaluateDecideWay(bidPro);
        if (way != null) {
            decisionObj.set("evaluatedecideway", way);
        }

        // When the upstream bill has no sections, the supplier rows, rounds and ranking are all
        // skipped, and the bill goes on to the purchase detail step with its sections as they
        // stand.
        if (sections != null) {
            if (isBidEvaluation) {
            //评标时，取评标的信息
                String bidOpenType = bidPro.getString("bidopentype");
                QFilter[] evaluationFilterArray = null;
                // A UNIONOPEN project takes any audited evaluation of the project. Any other open
                // type takes only an audited evaluation of the business type. The loadSingle calls
                // name bid_bidevaluation directly.
                if ("UNIONOPEN".equals(bidOpenType)){
                    evaluationFilterArray =new QFilter[]{new QFilter("bidProject","=",bidPro.getPkValue()).and(new QFilter("billstatus","=",BillStatusEnum.AUDITED.getVal()))};
                    evaluation = BusinessDataServiceHelper.loadSingle("bid_bidevaluation","id",evaluationFilterArray);
                }else {
                    evaluationFilterArray =new QFilter[]{new QFilter("bidProject","=",bidPro.getPkValue()).and(new QFilter("billstatus","=",BillStatusEnum.AUDITED.getVal())).and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()))};
                    evaluation = BusinessDataServiceHelper.loadSingle("bid_bidevaluation","id",evaluationFilterArray);
                }
                // Scores and clarified prices are gathered only when such an evaluation exists.
                // Otherwise both maps stay null, and generateSupplierDetail keeps the bid open
                // prices and sets no score.
                if (evaluation != null) {
                    // 取出分数, key为供应商ID+标段Name
                    evaluationScores = getEvaluationScores(bidPro);
                    // 清标后的再谈价, key为供应商ID+标段Name
                    clarifyPrices = getEvaluationClarifyPrice(evaluation);
                }
            }
            // Effectively final copies, so that the lambda below can capture the maps.
            Map<String, BigDecimal> es = evaluationScores;
            Map<String, Map<String, BigDecimal>> cp = clarifyPrices;

            //判断是否是新供应商
            boolean needFlagNewSupplier = false;

            //定标单的投标明细转为定标单的定标明细
            DynamicObjectCollection section4Decision = sections.stream().map(section -> {
                // Takes the name from the same field family as the collection chosen above. The
                // name is also the key that joins this section to scores, clarified prices and the
                // purchase details.
                String sectionname = "";
                DynamicObject sec = new DynamicObject(secType);
                if (isBidOpen || isBidEvaluation || isSupplierInvitation || isBidPublish) {
                    sectionname = section.getString("sectionname");
                } else {
                    sectionname = section.getString("rollsectionname");
                }
                sec.set("sectionname", sectionname);
                // The upstream section's primary key is matched against the invitation sections'
                // keys, not their names.
                Object sectionId = section.getPkValue();

                //定标供应商明细
                DynamicObjectCollection supplierEntries4Decision = section.getDynamicObjectCollection("supplierentry")
                        .stream().filter(supEntry -> {
                            // Without a bid open stage, every upstream entry becomes a decision
                            // row. With one, only entries that are not invalid, are marked as
                            // tendered and lack the untender flag pass.
                            if (!isBidOpen) {
                                return true;
                            }
                            return !supEntry.getBoolean("supplier_isinvalid") && supEntry.getBoolean("supplier_istender") && !supEntry.getBoolean("untenderflag");
                        })
                        .map(generateSupplierDetail(supType, isBidOpen, sectionId, orm, es, sectionname, isBidEvaluation, cp, appId))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));

                //如果单一供应商，供应商信息从投标邀请中获取，获取有投标邀请功能的定标单，是从投标邀请中取出邀请的供应商，如果是新供应商标记为true
                DynamicObject bidMode = bidProject.getDynamicObject("bidmode");
                // Supplier filtering runs only when the project has a bid mode set. Otherwise
                // every mapped row is kept, including rows with no supplier.
                if (bidMode != null){
                    // For non-public bidding with an audited invitation, every supplier whose
                    // invitation in the matching section is UNCONFIRM or REJECTED is removed.
                    // Example: a section invited A (confirmed) and B (rejected); the row for B is
                    // dropped and A stays.
                    if (!BidModeHelper.isPublicBidding(bidProject) && supplierInvitation != null) {
                      //非公开招标需要 过滤掉未确认或已拒绝邀请的供应商
                        if (supplierEntries4Decision != null && supplierEntries4Decision.size() > 0) {
                            Iterator<DynamicObject> iterator = null;
                            // The invitation sections are scanned in full for each decision
                            // section, and only the one whose key equals sectionId is used.
                            DynamicObjectCollection supplierInvitationSection = supplierInvitation.getDynamicObjectCollection("bidsection");
                            for (int i1 = 0; i1 < supplierInvitationSection.size(); i1++) {
                                DynamicObject thisSection = supplierInvitationSection.get(i1);
                                if (thisSection.getPkValue().equals(sectionId)) {
                                    DynamicObjectCollection supplierEntryColl = thisSection.getDynamicObjectCollection("supplierentry");
                                    if (supplierEntryColl != null && supplierEntryColl.size() > 0) {
                                        for (int j = 0; j < supplierEntryColl.size(); j++) {
                                            DynamicObject thisSupplierEntry = supplierEntryColl.get(j);
                                            // invitationstatus is compared as a raw string against
                                            // the two codes, so any other status keeps the
                                            // supplier.
                                            if ("UNCONFIRM".equals(thisSupplierEntry.get("invitationstatus")) || "REJECTED".equals(thisSupplierEntry.get("invitationstatus"))) {
                                                DynamicObject thisSupplier = thisSupplierEntry.getDynamicObject("supplier");
                                                // Removal goes through the iterator, so the
                                                // collection can shrink while it is walked. Every
                                                // row of that supplier is removed, not just the
                                                // first.
                                                iterator = supplierEntries4Decision.iterator();
                                                while (iterator.hasNext()) {
                                                    DynamicObject iteratorSupplier = iterator.next().getDynamicObject("supplier");
                                                    if (iteratorSupplier.getPkValue().equals(thisSupplier.getPkValue())) {
                                                        iterator.remove();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                       //公开招标需要 过滤掉定标供应商带出未空的数据
                        if (supplierEntries4Decision != null && supplierEntries4Decision.size() > 0) {
                            // For public bidding, or when no audited invitation exists, the only
                            // filter is to drop rows that carry no supplier.
                            Iterator<DynamicObject> iterator = supplierEntries4Decision.iterator();
                            while (iterator.hasNext()) {
                                DynamicObject iteratorSupplier = iterator.next().getDynamicObject("supplier");
                                if (iteratorSupplier == null) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
                // The filtered rows become this section's supplier entries, and the upstream seq
                // is kept so the sections stay in their original order.
                sec.set("supplierentry", supplierEntries4Decision);
                sec.set("seq", section.get("seq"));
                return sec;
            }).collect(Collectors.toCollection(DynamicObjectCollection::new));

            // Fills techrounds and bussrounds from the online bids before ranking, so copy()
            // carries them into the reordered rows.
            setRound(section4Decision, bidProject);

            //判断是否为新供应商
            long supplierCount = section4Decision.stream()
                    .flatMap(section -> section.getDynamicObjectCollection("supplierentry").stream())
                    .count();
            // The flag turns true as soon as any section keeps at least one supplier row. With
            // zero rows it stays false.
            if (supplierCount > 0) {
                needFlagNewSupplier = true;
            }
            // 取出投标到的供应商，并构建定标数据
            decisionObj.set("needflagnewsupplier", needFlagNewSupplier);
            // The sections must be attached to the bill before ranking, because the ranking reads
            // the decide way back from decisionObj.
            decisionObj.set("bidsection", section4Decision);

            //同上报价高低排名
            DynamicObject decide = decisionObj.getDynamicObject("evaluatedecideway");
            // Reorders every section's supplier rows and sets their range by the decide way. With
            // no decide way, the rows keep their mapped order.
            rangeSupplierDetailByScore(section4Decision, decide);

            // Loads the full decide way to read its localized name. With a Chinese UI language,
            // the zh_CN name is compared against two resource strings; otherwise, the English name
            // is compared against two literals. In every branch, a match calls the ranking with
            // the same arguments as the call above.
            if(decide != null){
                Long decideId = decide.getLong("id");
                DynamicObject decideAll =	BusinessDataServiceHelper.loadSingle(decideId, "bid_evaluatedecideway");
                ILocaleString name = decideAll.getLocaleString("name");

                Lang lang = RequestContext.get().getLang();
                if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    if (StringUtils.equals(name.getLocaleValue_zh_CN(),ResManager.loadKDString("综合评分法", "BidDecisionServiceImpl_1", "scm-bid-business", new Object[0])))
                    {
                        rangeSupplierDetailByScore(section4Decision, decide);
                    }else if(StringUtils.equals(name.getLocaleValue_zh_CN(),ResManager.loadKDString("合理低价法", "BidDecisionServiceImpl_9", "scm-bid-business", new Object[0])))
                    {
                        rangeSupplierDetailByScore(section4Decision, decide);
                    }
                }
                else
                {
                    if(StringUtils.equals(name.getLocaleValue_en(),"Comprehensive scoring method" )){
                        rangeSupplierDetailByScore(section4Decision, decide);
                    }else if(StringUtils.equals(name.getLocaleValue_en(),"Reasonably Low Price" ))
                    {
                        rangeSupplierDetailByScore(section4Decision, decide);
                    }
                }
            }
        }

        // 定标单创建人
        HashMap<String, DynamicObject> creatorMap = BidProjectChgCreatorUtils.getCreator(bidProject);
        // Takes the creator registered under the key "08" in the map built from the project. The
        // creator is null when that key is absent.
        DynamicObject creator = creatorMap.get("08");
        decisionObj.set("creator", creator);
        decisionObj.set("createtime", new Date());
        // The bill starts in the DISBEGIN status. The same value is set again further down, so
        // either assignment alone gives the same result.
        decisionObj.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
        decisionObj.set("org", bidPro.get("org"));
        decisionObj.set("billno", bidPro.get("billno"));

        // The id is generated before saving because the attachment copy after the save needs the
        // new bill's id as its target. The id comes from the bid_decision entity type for both
        // apps.
        Long id = ORM.create().genLongId(EntityMetadataCache.getDataEntityType("bid_decision"));
        decisionObj.set("id", id);

        // Stores the two control totals summed from the project's purchase entries.
        decisionObj.set("controlamount", ctrlAmt);
        decisionObj.set("exctaxcontrolamount", ctrlAmtExceptVat);
        decisionObj.set("billstatus", BillStatusEnum.DISBEGIN.getVal());

        // 采购明细处理
        EntityType supBackDetailType = type.getAllEntities().get("supbackdetail");// 后台- 定标供应商采购明细
        // Entry types for the back-end and final purchase details that hang under each decision
        // section.
        EntityType supFinalDetailType = type.getAllEntities().get("supfinaldetail");// 最终采购明细

        //将"采购明细（保底）"里面的数据转换到"采购明细（后台）"
        MainEntityType bidOpenType = null;
        // The bid open form is chosen by appId, so rebm projects read rebm_bidopen.
        if (appId.equals("rebm")) {
            bidOpenType = EntityMetadataCache.getDataEntityType("rebm_bidopen");
        } else {
            bidOpenType = EntityMetadataCache.getDataEntityType("bid_bidopen");
        }
        // With a bid open stage, the purchase details are copied from the bid open bill's
        // supplierdetail rows, in full. Each copied row yields one back-end row and one final row
        // with the same seq.
        if (isBidOpen) {
            // 投标分析中，信息从采购明细（保底）列取出
            DynamicObject purBidOpen = BusinessDataServiceHelper.loadSingle(lastDynamicData.getLong("id"), bidOpenType);
            // The upstream bill is reloaded by id, so every bid open field is available here.
            DynamicObjectCollection purBidOpenSections = purBidOpen.getDynamicObjectCollection("bidsection");
            DynamicObjectCollection purDecisionSections = decisionObj.getDynamicObjectCollection("bidsection");
            for (DynamicObject purDecisionSection : purDecisionSections) {
                String purDecisionSectionName = purDecisionSection.getString("sectionname");
                // Fresh collections, owned by the decision section, replace whatever details the
                // section held. A section with no same-named bid open section ends up with empty
                // details.
                DynamicObjectCollection purDecisionBackDetails = new DynamicObjectCollection(supBackDetailType, purDecisionSection);
                DynamicObjectCollection purDecisionFinalDetails = new DynamicObjectCollection(supFinalDetailType, purDecisionSection);
                for (DynamicObject purBidOpenSection : purBidOpenSections) {
                    // Sections are paired by name only. Two bid open sections sharing a name would
                    // both feed this decision section, with k restarting at 0 for each.
                    if (StringUtils.equals(purBidOpenSection.getString("sectionname"), purDecisionSectionName)) {
                        DynamicObjectCollection bidOpenSupDetails = purBidOpenSection.getDynamicObjectCollection("supplierdetail");
                        int k = 0;
                        // k numbers the rows from 0 within each matched bid open section. Both the
                        // back-end and final rows use it, so paired rows share a seq.
                        for (DynamicObject bidOpenSupDetail : bidOpenSupDetails) {
                //采购明细（后台）
                            DynamicObject purDecisionBackDetail = new DynamicObject(supBackDetailType);
                            purDecisionBackDetail.set("seq", k);
                            purDecisionBackDetail.set("pursupplier", bidOpenSupDetail.get("pursupplier"));
                            purDecisionBackDetail.set("purentrycontent", bidOpenSupDetail.get("purentrycontent"));
                            purDecisionBackDetail.set("purentryproject", bidOpenSupDetail.get("purentryproject"));// 采购项目
                            purDecisionBackDetail.set("materialid", bidOpenSupDetail.get("materialid"));
                            purDecisionBackDetail.set("baseunit", bidOpenSupDetail.get("baseunit"));
                            purDecisionBackDetail.set("materialdes", bidOpenSupDetail.get("materialdes"));
                            purDecisionBackDetail.set("qty", bidOpenSupDetail.get("qty"));
                            purDecisionBackDetail.set("inclutaxprice", bidOpenSupDetail.get("inclutaxprice"));
                            purDecisionBackDetail.set("inclutaxamount", bidOpenSupDetail.get("inclutaxamount"));
                            purDecisionBackDetail.set("bd_taxrate", bidOpenSupDetail.get("bd_taxrate"));
                            purDecisionBackDetail.set("taxrate", bidOpenSupDetail.get("taxrate"));
                            purDecisionBackDetail.set("taxamount", bidOpenSupDetail.get("taxamount"));
                            purDecisionBackDetail.set("excepttaxamount", bidOpenSupDetail.get("excepttaxamount"));
                            purDecisionBackDetail.set("costrate", bidOpenSupDetail.get("costrate"));// 成本费率
                            if (StringUtils.equals("rebm", appId)) {

                                purDecisionBackDetail.set("listnumber", bidOpenSupDetail.get("listnumber"));
                                purDecisionBackDetail.set("listname", bidOpenSupDetail.get("listname"));
                                purDecisionBackDetail.set("resourceitem", bidOpenSupDetail.get("resourceitem"));
                            }
                            purDecisionBackDetails.add(purDecisionBackDetail);
                //推送过来的推荐中标单位默认定标单采购明细（最终）
                            DynamicObject purDecisionFinalDetail = new DynamicObject(supFinalDetailType);//采购明细（最终）
                            purDecisionFinalDetail.set("seq", k);
                            purDecisionFinalDetail.set("lpursupplier", bidOpenSupDetail.get("pursupplier"));
                            purDecisionFinalDetail.set("lpurentrycontent", bidOpenSupDetail.get("purentrycontent"));
                            purDecisionFinalDetail.set("lpurentryproject", bidOpenSupDetail.get("purentryproject"));// 采购项目
                            purDecisionFinalDetail.set("lmaterialid", bidOpenSupDetail.get("materialid"));
                            purDecisionFinalDetail.set("lbaseunit", bidOpenSupDetail.get("baseunit"));
                            purDecisionFinalDetail.set("lmaterialdes", bidOpenSupDetail.get("materialdes"));
                            purDecisionFinalDetail.set("lqty", bidOpenSupDetail.get("qty"));
                            purDecisionFinalDetail.set("linclutaxprice", bidOpenSupDetail.get("inclutaxprice"));
                            purDecisionFinalDetail.set("linclutaxamount", bidOpenSupDetail.get("inclutaxamount"));
                            purDecisionFinalDetail.set("lbd_taxrate", bidOpenSupDetail.get("bd_taxrate"));
                            purDecisionFinalDetail.set("ltaxrate", bidOpenSupDetail.get("taxrate"));
                            purDecisionFinalDetail.set("ltaxamount", bidOpenSupDetail.get("taxamount"));
                            purDecisionFinalDetail.set("lexcepttaxamount", bidOpenSupDetail.get("excepttaxamount"));
                            purDecisionFinalDetail.set("lcostrate", bidOpenSupDetail.get("costrate"));// 成本费率
                            // Both flags start false on every copied row.
                            purDecisionFinalDetail.set("detailsignflag", Boolean.FALSE);
                            purDecisionFinalDetail.set("recommendedflag", Boolean.FALSE);
                            if (StringUtils.equals("rebm", appId)) {
                                purDecisionFinalDetail.set("llistnumber", bidOpenSupDetail.get("listnumber"));
                                purDecisionFinalDetail.set("llistname", bidOpenSupDetail.get("listname"));
                                purDecisionFinalDetail.set("lresourceitem", bidOpenSupDetail.get("resourceitem"));
                                purDecisionFinalDetail.set("lresourceitem", bidOpenSupDetail.get("resourceitem"));
                            }
                            purDecisionFinalDetails.add(purDecisionFinalDetail);
                            k++;
                        }
                    }
                }
                // Replaces both detail collections on the section, even when no bid open section
                // matched.
                purDecisionSection.set("supbackdetail", purDecisionBackDetails);
                purDecisionSection.set("supfinaldetail", purDecisionFinalDetails);
            }
        } else {

            // Without a bid open stage, the details are built from the project's purchase entries,
            // one block per supplier row. They are built only when the first decision section has
            // no back-end detail yet.
            MainEntityType bidDecisionType = EntityMetadataCache.getDataEntityType(appId + "_decision");
            EntityType supbackdetailType = bidDecisionType.getAllEntities().get("supbackdetail");
            EntityType supfinaldetailType = bidDecisionType.getAllEntities().get("supfinaldetail");

            // The project is reloaded from its app form to get each section's projectentry rows.
            DynamicObject bidProjectAll = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), appId + "_project");
            DynamicObjectCollection bidProjectSection = bidProjectAll.getDynamicObjectCollection("bidsection");
            DynamicObjectCollection deSectionColl = decisionObj.getDynamicObjectCollection("bidsection");

            // Reads the first decision section, so this branch assumes at least one section
            // exists. When that section already has back-end details, no section is rebuilt.
            DynamicObjectCollection tempPurDetails = deSectionColl.get(0).getDynamicObjectCollection("supbackdetail");
            if (tempPurDetails == null || tempPurDetails.size() == 0) {
                for (DynamicObject decisionSection : deSectionColl) {
                    DynamicObjectCollection newBackDetails = new DynamicObjectCollection(supbackdetailType, decisionSection);
                    DynamicObjectCollection newFinalDetails = new DynamicObjectCollection(supfinaldetailType, decisionSection);
                    String deSectionName = decisionSection.getString("sectionname");
                    for (int i = 0; i < bidProjectSection.size(); i++) {
                        DynamicObject projectSection = bidProjectSection.get(i);
                        // Decision sections and project sections are paired by section name.
                        if (StringUtils.equals(deSectionName, projectSection.getString("sectionname"))) {
                            DynamicObjectCollection supplierEntryColl = decisionSection.getDynamicObjectCollection("supplierentry");
                            DynamicObjectCollection supbackdetailColl = decisionSection.getDynamicObjectCollection("supbackdetail");
                            // Rows without a supplier are skipped, so they get no purchase lines.
                            for (DynamicObject supplierEntry : supplierEntryColl) {
                                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                                if (supplier != null) {
                                    // Counts the existing back-end rows for this supplier. Lines
                                    // are generated only when the count is zero, so a supplier
                                    // whose lines already exist is not duplicated.
                                    int result = 0;
                                    for (DynamicObject supbackdetail : supbackdetailColl) {
                                        Object supBackDetailPkValue = supbackdetail.getDynamicObject("pursupplier").getPkValue();
                                        if (supBackDetailPkValue.equals(supplier.getPkValue())) {
                                            result++;
                                        }
                                    }
                                    // Example: supplier S has no rows and the matching project
                                    // section has 3 entries. S gets 3 back-end rows and 3 final
                                    // rows with seq 0, 1 and 2, all tied to S and copying the
                                    // entries' content, material, unit and quantity.
                                    if (result == 0) {
                                        DynamicObjectCollection projectEntryColl = projectSection.getDynamicObjectCollection("projectentry");
                                        // k restarts at 0 for each supplier, so the seq values
                                        // repeat across supplier blocks within one section.
                                        int k = 0;
                                        for (DynamicObject projectEntry : projectEntryColl) {
                                            DynamicObject newBackDetail = new DynamicObject(supbackdetailType);
                                            DynamicObject newFinalDetail = new DynamicObject(supfinaldetailType);
                                            newBackDetail.set("seq", k);
                                            newBackDetail.set("pursupplier", supplier);
                                            newBackDetail.set("purentrycontent", projectEntry.get("purentrycontent"));
                                            newBackDetail.set("purentryproject", projectEntry.get("purentryproject"));
                                            newBackDetail.set("materialid", projectEntry.get("materialid"));
                                            newBackDetail.set("baseunit", projectEntry.get("baseunit"));
                                            newBackDetail.set("materialdes", projectEntry.get("materialdes"));
                                            newBackDetail.set("qty", projectEntry.get("qty"));
                                            if (StringUtils.equals("rebm", appId)) {
                                                newBackDetail.set("listnumber", projectEntry.get("listnumber"));
                                                newBackDetail.set("listname", projectEntry.get("listname"));
                                                newBackDetail.set("resourceitem", projectEntry.get("resourceitem"));
                                            }
                                            newBackDetails.add(newBackDetail);
                                            newFinalDetail.set("seq", k);
                                            newFinalDetail.set("lpursupplier", supplier);
                                            newFinalDetail.set("seq", k);
                                            newFinalDetail.set("lpurentrycontent", projectEntry.get("purentrycontent"));
                                            newFinalDetail.set("lpurentryproject", projectEntry.get("purentryproject"));
                                            newFinalDetail.set("lmaterialid", projectEntry.get("materialid"));
                                            newFinalDetail.set("lbaseunit", projectEntry.get("baseunit"));
                                            newFinalDetail.set("lmaterialdes", projectEntry.get("materialdes"));
                                            newFinalDetail.set("lqty", projectEntry.get("qty"));
                                            newFinalDetail.set("detailsignflag", Boolean.FALSE);
                                            newFinalDetail.set("recommendedflag", Boolean.FALSE);

                                            if (StringUtils.equals("rebm", appId)) {
                                                newFinalDetail.set("llistnumber", projectEntry.get("listnumber"));
                                                newFinalDetail.set("llistname", projectEntry.get("listname"));
                                                newFinalDetail.set("lresourceitem", projectEntry.get("resourceitem"));
                                            }
                                            newFinalDetails.add(newFinalDetail);
                                            k++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Replaces the section's details with the new collections. A section with no
                    // same-named project section ends with empty details.
                    decisionSection.set("supbackdetail", newBackDetails);
                    decisionSection.set("supfinaldetail", newFinalDetails);
                }
            }
        }

        //实体类型值设置
        EntityTypeHelper.setEntityType(decisionObj, "bid_decision", "bidProject");

        // The single save of the new decision bill with all its entries. The attachments, message
        // and quote history steps all follow it.
        SaveServiceHelper.save(type, new DynamicObject[]{decisionObj});


        // 将评标附件信息那边的数据复制到定标单据上
        if (evaluation != null) {
            // Copies the evaluation bill's attachment panel onto the new bill inside its own new
            // transaction. On any Throwable, it marks the transaction for rollback and rethrows,
            // so the rest of this method does not run.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    BidFileHelper.copyFileFromAToB(appId + "_bidevaluation", evaluation.getPkValue(), "attachmentpanel",
                            appId + "_decision", id, "attachmentpanel");
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
        // A to-do message is queued only when a last step is given and it is not BidBustalk. It
        // runs on a pool thread after a 3000 ms sleep; an interrupt ends it without sending.
        if (lastStep != null && BidStepEnum.BidBustalk.getIndex() != lastStep.getIndex()) {
            //异步延迟发送定标待办消息
            ThreadPools.executeOnce("ThreadForTest", () -> {
                try {
                    Thread.sleep(3000);
                    sendMessage(bidProject);
                } catch (InterruptedException e) {
                }
            });
        }
        //生成定标供应商报价展示数据
        String bidappid = this.getAppId(bidProject);
        // Collects the quote history rows built by the create methods. Each create method deletes
        // that source's old rows for the project before adding new ones.
        List<DynamicObject> saveToShow = new ArrayList<>();
        // The system parameter "enable" at the root org chooses the online tender quotes or the
        // bid open quotes as one source. Clarification quotes are always added.
        boolean enable = SystemParamHelper.getSystemParameter(bidappid, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            createTenToDeciPurDetailShow(bidPro, saveToShow);
        } else {
            createOpenToDeciPurDetailShow(bidPro, saveToShow);
        }
        createQueToDeciPurDetailShow(bidPro, saveToShow);
        // Loads the existing bustalk quote rows. They are not rebuilt here, but are included so
        // the decline can be computed across all sources.
        DynamicObject[] bustalkShow = BusinessDataServiceHelper.load(bidappid + "_decipurdetailshow", "supplier,datetimefield,inclutaxamount,decline_dec,sectionname", new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("quotesource", "=", "bustalk")});

        List<DynamicObject> updateToShow = new ArrayList<>();
        // updateToShow holds the same object references as bustalkShow and saveToShow, so the
        // decline set below reaches the objects that get saved.
        Arrays.stream(bustalkShow).forEach(o -> updateToShow.add(o));
        saveToShow.forEach(o -> updateToShow.add(o));
        // Groups the rows by supplier id plus section name. Example: supplier 1001 in section "S1"
        // gives the key "1001S1". Every row must carry a supplier, or the key lookup fails.
        Map<String, List<DynamicObject>> supDataMap = updateToShow.stream().collect(Collectors.groupingBy(o -> o.getDynamicObject("supplier").getString("id") + o.getString("sectionname")));
        for (Map.Entry<String, List<DynamicObject>> entry : supDataMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            // Sorts each group newest first by datetimefield, so each row can be compared with the
            // next, older row.
            value.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    return o2.getDate("datetimefield").compareTo(o1.getDate("datetimefield"));
                }
            });
        }
        // The decline is divided at a scale of the currency's amount precision plus 2. With no
        // currency, the scale is 2.
        int amtPrecision = 0;
        DynamicObject currency = bidPro.getDynamicObject("currency");
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        for (Map.Entry<String, List<DynamicObject>> entry : supDataMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            // Each row is compared with the next, older one: decline = (current − older) / older.
            // Example: current 90, older 100, precision 2 gives −0.1000, which is stored as
            // "10.00% ↓".
            for (int i = 0; i < value.size() - 1; ++i) {
                DynamicObject dynamicObject = value.get(i);
                DynamicObject nextdynamicObject = value.get(i + 1);
                // When the older amount is zero or less, no ratio is taken and the row shows
                // "0.00%".
                if (nextdynamicObject.getBigDecimal("inclutaxamount").compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal decline = dynamicObject.getBigDecimal("inclutaxamount").subtract(nextdynamicObject.getBigDecimal("inclutaxamount")).divide(nextdynamicObject.getBigDecimal("inclutaxamount"), amtPrecision + 2, BigDecimal.ROUND_HALF_UP);
                    DecimalFormat df = new DecimalFormat("0.00");
                    String declineStr = df.format(decline.multiply(new BigDecimal("100")));
                    // The minus sign is removed because the arrow already shows the direction.
                    declineStr = declineStr.replaceAll("-", "");
                    if (decline.compareTo(BigDecimal.ZERO) > 0) {
                        dynamicObject.set("decline_dec", declineStr + "% ↑");
                    } else if (decline.compareTo(BigDecimal.ZERO) < 0) {
                        dynamicObject.set("decline_dec", declineStr + "% ↓");
                    } else {
                        dynamicObject.set("decline_dec", "0.00%");
                    }
                } else {
                    dynamicObject.set("decline_dec", "0.00%");
                }
            }
            // The oldest row in each group has nothing to compare with, so it always shows
            // "0.00%".
            if (value.size() > 0) {
                DynamicObject dynamicObject = value.get(value.size() - 1);
                dynamicObject.set("decline_dec", "0.00%");
            }
        }
        // Saves the newly built rows and the updated bustalk rows. Empty sets are not saved.
        if (saveToShow.size() > 0) {
            SaveServiceHelper.save(saveToShow.toArray(new DynamicObject[0]));
        }
        if (bustalkShow.length > 0) {
            SaveServiceHelper.save(bustalkShow);
        }
    }

    /**
     * Reads the tendered online bids of the project in ascending round order and records the
     * listrounds of each supplier and section for the current round, split into TECHNICAL and
     * BUSSINESS by backbidtype. Since later rounds overwrite earlier ones under the same key, the
     * last bid read wins. It then writes those values to the decision supplier rows; rows with no
     * match keep their rounds unset.
     */
    public void setRound(DynamicObjectCollection section4Decision, DynamicObject bidProject) {
        String bidappid = this.getAppId(bidProject);
        // The bid app maps to the "ten" forms; every other app maps to "resp".
        String tenappid = bidappid.equals("bid") ? "ten" : "resp";
        QFilter bidqfilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        QFilter secqfilter = new QFilter("tenderstatus", "=", "TENDERED");
        // The "rounds asc" ordering is what lets later rounds overwrite earlier ones in supRounds.
        DynamicObject[] online_bids = BusinessDataServiceHelper.load(tenappid + "_online_bid", "supplier,rounds,listrounds,sectionentry,sectionname,currentroundflag,fromrebackflag,backbidtype", new QFilter[]{bidqfilter, secqfilter}, "rounds asc");
        Map<String, Map<String, String>> supRounds = new HashMap<>();
        for (DynamicObject online_bid : online_bids) {
            DynamicObjectCollection sectionentrys = online_bid.getDynamicObjectCollection("sectionentry");
            String backbidtype = online_bid.getString("backbidtype");

            for (DynamicObject sectionentry : sectionentrys) {
                String sectionname = sectionentry.getString("sectionname");
                boolean currentroundflag = sectionentry.getBoolean("currentroundflag");
                // Only section entries flagged as the current round count. Other entries in the
                // same bid are ignored.
                if (currentroundflag) {
                    String suppliersectionname = online_bid.getDynamicObject("supplier").getString("id") + sectionname;
                    Map<String, String> roundsMap = supRounds.get(suppliersectionname);
                    if (roundsMap == null) {
                        roundsMap = new HashMap<>();
                    }
                    // TECHANDBUSS fills both keys. Any other or null backbidtype stores an empty
                    // map, which leaves both round fields null when written.
                    if ("TECHNICAL".equals(backbidtype)) {
                        roundsMap.put("TECHNICAL", online_bid.getString("listrounds"));
                    } else if ("BUSSINESS".equals(backbidtype)) {
                        roundsMap.put("BUSSINESS", online_bid.getString("listrounds"));
                    } else if ("TECHANDBUSS".equals(backbidtype)) {
                        roundsMap.put("TECHNICAL", online_bid.getString("listrounds"));
                        roundsMap.put("BUSSINESS", online_bid.getString("listrounds"));
                    }
                    supRounds.put(suppliersectionname, roundsMap);
                }
            }
        }
        // The key is the supplier id followed by the section name, with no separator, as built
        // above. Every supplier row here must carry a supplier.
        for (DynamicObject section : section4Decision) {
            String sectionname = section.getString("sectionname");
            DynamicObjectCollection supplierentrys = section.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierentry : supplierentrys) {
                String supplierid = supplierentry.getDynamicObject("supplier").getString("id");
                String suppliersection = supplierid + sectionname;
                Map<String, String> roundsmap = supRounds.get(suppliersection);
                // Rows with no recorded round keep whatever values they already had.
                if (roundsmap != null) {
                    supplierentry.set("techrounds", roundsmap.get("TECHNICAL"));
                    supplierentry.set("bussrounds", roundsmap.get("BUSSINESS"));
                }
            }
        }
    }

    /**
     * Rebuilds the "tenonline" quote rows from online tender details whose section is TENDERED and
     * whose bid type is not TECHNICAL. Each detail is joined to its parent online bid. One row is
     * added for each current-round section entry of the parent whose name matches the detail's
     * section name.
     */
    public void createTenToDeciPurDetailShow(DynamicObject bidProject, List<DynamicObject> saveToShow) {
        String bidappid = this.getAppId(bidProject);
        String tenappid = bidappid.equals("bid") ? "ten" : "resp";
        QFilter bidqfilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        QFilter quotesourcefilter = new QFilter("quotesource", "=", "tenonline");
        QFilter backtypeqfilter = new QFilter("backbidtype", "!=", "TECHNICAL");
        QFilter secqfilter = new QFilter("sectionstatus", "=", "TENDERED");
        // The old tenonline rows are deleted right away. The new rows only go into saveToShow, and
        // are saved by the caller.
        DeleteServiceHelper.delete(bidappid + "_decipurdetailshow", new QFilter[]{bidqfilter, quotesourcefilter});
        // The detail query filters by project, bid type and section status, while the parent bid
        // query below filters by project only.
        DynamicObject[] online_bid_details = BusinessDataServiceHelper.load(tenappid + "_online_bid_detail", "onlinebidid,tenderprice,pricevat,tax,notaxtenderprice,sectionname", new QFilter[]{bidqfilter, backtypeqfilter, secqfilter});
        DynamicObject[] online_bids = BusinessDataServiceHelper.load(tenappid + "_online_bid", "biddate,supplier,rounds,listrounds,sectionentry,sectionname,currentroundflag,fromrebackflag,modifytime", bidqfilter.toArray());
        Map<Long, Long> iddetailmap = new HashMap<>(online_bid_details.length);
        // Maps each detail id to its parent online bid id, which is then used to look up the
        // loaded bid. A detail whose parent was not loaded is skipped.
        Arrays.stream(online_bid_details).forEach(o -> iddetailmap.put((Long) o.getPkValue(), o.getLong("onlinebidid")));
        Map<Long, DynamicObject> idbidsup = new HashMap<>(online_bids.length);
        Arrays.stream(online_bids).forEach(o -> idbidsup.put((Long) o.getPkValue(), o));
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(bidappid + "_decipurdetailshow");
        for (int i = 0; i < online_bid_details.length; ++i) {
            DynamicObject online_bid_detail = online_bid_details[i];
            Long onlineId = iddetailmap.get(online_bid_detail.getPkValue());
            DynamicObject online_bid = idbidsup.get(onlineId);
            if (online_bid != null) {
                DynamicObject dynamicObject = new DynamicObject(mainType);
                dynamicObject.set("currency", bidProject.get("currency"));
                dynamicObject.set("inclutaxamount", online_bid_detail.get("tenderprice"));
                // pricevat is stored as a fraction and shown as a percent. Example: 0.13 becomes
                // 13.
                dynamicObject.set("taxrate", online_bid_detail.getBigDecimal("pricevat").multiply(new BigDecimal("100")));
                dynamicObject.set("taxamount", online_bid_detail.get("tax"));
                dynamicObject.set("excepttaxamount", online_bid_detail.get("notaxtenderprice"));
                dynamicObject.set("quotesource", "tenonline");
                String sectionname = online_bid_detail.getString("sectionname");
                DynamicObjectCollection sectionentrys = online_bid.getDynamicObjectCollection("sectionentry");
                for (DynamicObject sectionentry : sectionentrys) {
                    String sectionnametry = sectionentry.getString("sectionname");
                    boolean currentroundflag = sectionentry.getBoolean("currentroundflag");
                    // A row is built only when the parent's section entry is in the current round
                    // and its name equals the detail's section name.
                    if (currentroundflag && sectionname.equals(sectionnametry)) {
                        dynamicObject.set("datetimefield", online_bid.get("biddate"));
                        // Falls back to the bid's modify time when it has no bid date, so the
                        // newest-first sort has a time to use.
                        if (online_bid.get("biddate") == null) {
                            dynamicObject.set("datetimefield", online_bid.get("modifytime"));
                        }
                        dynamicObject.set("supplier", online_bid.get("supplier"));
                        dynamicObject.set("sectionname", online_bid_detail.get("sectionname"));
                        dynamicObject.set("bidproject", bidProject);
                        dynamicObject.set("sourceid", online_bid_detail.getPkValue().toString());
                        dynamicObject.set("entitytype", tenappid);
                        dynamicObject.set("rounds", online_bid.get("rounds"));
                        dynamicObject.set("listrounds", online_bid.get("listrounds"));
                        saveToShow.add(dynamicObject);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the "questionclarify" quote rows from clarification replies that resubmit tenders,
     * have reply status "C" and are not TECHNICAL. The first bidsection of each reply gives the
     * section name. That section's first supplierdetail gives the supplier.
     */
    public void createQueToDeciPurDetailShow(DynamicObject bidProject, List<DynamicObject> saveToShow) {
        String bidappid = this.getAppId(bidProject);
        String tenappid = bidappid.equals("bid") ? "ten" : "resp";
        QFilter bidqfilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        QFilter quotesourcefilter = new QFilter("quotesource", "=", "questionclarify");
        QFilter resubmisstenders = new QFilter("resubmisstenders", "=", Boolean.TRUE);
        QFilter replystatus = new QFilter("replystatus", "=", "C");
        QFilter clarifytype = new QFilter("clarifytype", "!=", "TECHNICAL");
        // The old clarification rows are deleted before the reload. The new rows go into
        // saveToShow for the caller to save.
        DeleteServiceHelper.delete(bidappid + "_decipurdetailshow", new QFilter[]{bidqfilter, quotesourcefilter});
        // The clarification form is named with the ten or resp prefix, the same way the online bid
        // forms are.
        DynamicObject[] questionclarifys = BusinessDataServiceHelper.load(tenappid + "_questionclarify", "tenderprice,pricevat,tax,notaxtenderprice,submitdate,bidsection,sectionname,supplierdetail,pursupplier,modifytime",
                new QFilter[]{bidqfilter, resubmisstenders, replystatus, clarifytype});
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(bidappid + "_decipurdetailshow");
        for (int i = 0; i < questionclarifys.length; ++i) {
            DynamicObject questionclarify = questionclarifys[i];
            DynamicObjectCollection bidsections = questionclarify.getDynamicObjectCollection("bidsection");
            // Replies with no bidsection produce no row.
            if (bidsections.size() > 0) {
                DynamicObject dynamicObject = new DynamicObject(mainType);
                dynamicObject.set("currency", bidProject.get("currency"));
                dynamicObject.set("inclutaxamount", questionclarify.get("tenderprice"));
                dynamicObject.set("taxrate", questionclarify.getBigDecimal("pricevat").multiply(new BigDecimal("100")));
                dynamicObject.set("taxamount", questionclarify.get("tax"));
                dynamicObject.set("excepttaxamount", questionclarify.get("notaxtenderprice"));
                dynamicObject.set("quotesource", "questionclarify");
                dynamicObject.set("datetimefield", questionclarify.get("submitdate"));
                if (questionclarify.get("submitdate") == null) {
                    dynamicObject.set("datetimefield", questionclarify.get("modifytime"));
                }

                // Only the first section and its first supplier detail are read. Any other
                // sections of the same reply are ignored.
                DynamicObject bidsection = bidsections.get(0);
                DynamicObjectCollection supplierdetail = bidsection.getDynamicObjectCollection("supplierdetail");
                // With no supplier detail, the row has no supplier, and the grouping in
                // createByLastStep needs one.
                if (supplierdetail.size() > 0) {
                    dynamicObject.set("supplier", supplierdetail.get(0).get("pursupplier"));
                }

                dynamicObject.set("sectionname", bidsection.get("sectionname"));
                dynamicObject.set("bidproject", bidProject);
                dynamicObject.set("sourceid", questionclarify.getPkValue().toString());
                dynamicObject.set("entitytype", tenappid);
                saveToShow.add(dynamicObject);
            }
        }
    }

    /**
     * Rebuilds the "open" quote rows from an opened bid open bill, one row per supplier entry
     * across all of its sections. Rows are built only when the project has a bid open stage;
     * otherwise, the old rows are just deleted.
     */
    public void createOpenToDeciPurDetailShow(DynamicObject bidProject, List<DynamicObject> saveToShow) {
        String bidappid = this.getAppId(bidProject);
        QFilter bidqfilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        QFilter quotesourcefilter = new QFilter("quotesource", "=", "open");
        // The delete runs whether or not the project has a bid open stage.
        DeleteServiceHelper.delete(bidappid + "_decipurdetailshow", new QFilter[]{bidqfilter, quotesourcefilter});
        DynamicObject bidPro = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), getFormIdByProject(bidappid));
        boolean isBidOpen = bidPro.getBoolean("bidopen");
        boolean isEvaluation = bidPro.getBoolean("bidevaluation");
        Object id = bidPro.getPkValue();
        // The default filter takes any bill of the project in OPEN status. The branches below
        // narrow it by open type when the project's open type is TECHBUSINESS or BUSSINESSTECH.
        QFilter[] fs = new QFilter[]{(new QFilter("bidProject", "=", id)).and(new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()))};
        // TECHBUSINESS selects the business open bill and BUSSINESSTECH selects the technical one.
        // With evaluation, the filters use the OPEN status value; without it, they use the literal
        // "O".
        if (isBidOpen) {
            if (isEvaluation) {
                if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidPro.getString("bidopentype"))) {
                    fs = new QFilter[]{new QFilter("bidProject", "=", id).and(new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())).and((new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue())))};
                } else if (BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidPro.getString("bidopentype"))) {
                    fs = new QFilter[]{new QFilter("bidProject", "=", id).and(new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())).and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()))};
                }
            } else {
                if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidPro.getString("bidopentype"))) {
                    fs = new QFilter[]{new QFilter("bidProject", "=", id), new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()), new QFilter("billstatus", "=", "O")};
                } else {
                    if (BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidPro.getString("bidopentype"))) {
                        fs = new QFilter[]{new QFilter("bidProject", "=", id), new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()), new QFilter("billstatus", "=", "O")};
                    }
                }
            }
            // Loads the id first, then the full bill. An opened bid open bill must exist when the
            // project has a bid open stage, since d is dereferenced.
            DynamicObject d = BusinessDataServiceHelper.loadSingle(bidappid + "_bidopen", "id", fs);
            Object oid = d.getPkValue();
            DynamicObject dObj = BusinessDataServiceHelper.loadSingle(oid, bidappid + "_bidopen");
            DynamicObjectCollection bidsections = dObj.getDynamicObjectCollection("bidsection");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(bidappid + "_decipurdetailshow");

            // Every row takes the bid open bill's audit date as its time and the bill's id as
            // sourceid. All rows from one bill therefore share a timestamp.
            for (DynamicObject bidsection : bidsections) {
                String bidsectionName = bidsection.getString("sectionname");
                DynamicObjectCollection supplierentrys = bidsection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierentry : supplierentrys) {
                    DynamicObject dynamicObject = new DynamicObject(mainType);
                    dynamicObject.set("currency", bidProject.get("currency"));
                    dynamicObject.set("inclutaxamount", supplierentry.get("supplier_tenderprice"));
                    dynamicObject.set("taxrate", supplierentry.getBigDecimal("supplier_taxrate").multiply(new BigDecimal("100")));
                    dynamicObject.set("taxamount", supplierentry.get("supplier_pricevat"));
                    dynamicObject.set("excepttaxamount", supplierentry.get("supplier_exceptvat"));
                    dynamicObject.set("quotesource", "open");
                    dynamicObject.set("datetimefield", dObj.get("auditdate"));
                    dynamicObject.set("supplier", supplierentry.get("supplier"));
                    dynamicObject.set("sectionname", bidsectionName);
                    dynamicObject.set("bidproject", bidProject);
                    dynamicObject.set("sourceid", oid.toString());
                    dynamicObject.set("entitytype", bidappid);
                    saveToShow.add(dynamicObject);
                }
            }
        }
    }

    /**
     * Returns the text before the first underscore of the project's entitytypeid. Example:
     * "rebm_project" gives "rebm". If the passed object lacks that property, the project is
     * reloaded from bid_project first. A null id, or one with no underscore, gives "bid".
     */
    public String getAppId(DynamicObject bidProject) {
        String appId = "bid";
        if (!bidProject.getDataEntityType().getProperties().containsKey("entitytypeid")) {
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
        }
        String typeId = bidProject.getString("entitytypeid");
        int index = -1;
        char s = '_';
        if (typeId != null && (index = typeId.indexOf(s)) != -1) {
            appId = typeId.substring(0, index);
        }
        return appId;
    }

    /**
     * Like the helpers below, this maps "bid" to the bid form and every other app id to the rebm
     * form.
     */
    public String getFormIdByProject(String appId) {
        return "bid".equals(appId) ? "bid_project" : "rebm_project";
    }

    public String getFormIdBySupplierinvitation(String appId) {
        return "bid".equals(appId) ? "bid_supplierinvitation" : "rebm_supplierinvitation";
    }

    public String getFormIdByBidpublish(String appId) {
        return "bid".equals(appId) ? "bid_bidpublish" : "rebm_bidpublish";
    }

    public String getFormIdByBidopen(String appId) {
        return "bid".equals(appId) ? "bid_bidopen" : "rebm_bidopen";
    }

    public String getFormIdByDecision(String appId) {
        return "bid".equals(appId) ? "bid_decision" : "rebm_decision";
    }

    /**
     * Ranks each section's rows by price excluding tax, lowest first, with dense ranks: equal
     * prices share a rank. Prices of zero are left out of the ranking and get the count of
     * distinct prices plus one. Example: 100, 80, 100 and 0 give ranks 2, 1, 2 and 3. seq is
     * renumbered from 0 in list order.
     */
    public void rangeSupplierDetail(DynamicObjectCollection section4Decision) {
        if (section4Decision == null) {
            return;
        }

        for (DynamicObject section : section4Decision) {
            DynamicObjectCollection supDetails = section.getDynamicObjectCollection("supplierentry");
            if (supDetails == null) {
                continue;
            }
            // 按除税成交价（finalexceptvat）由低到高排名，成交价为0的不参与排名
            List<Double> finalPriceSet = supDetails.stream()
                    .map(se -> se.getBigDecimal("finalexceptvat"))
                    .filter(fp -> fp.compareTo(BigDecimal.ZERO) != 0)
                    .map(BigDecimal::doubleValue)
                    .distinct()
                    .sorted((p1, p2) -> p1.compareTo(p2))
                    .collect(Collectors.toList());
            // The rows are not reordered. Only range and seq change.
            int size = supDetails.size();
            int seq = 0;// 序号
            for (int i = 0; i < size; i++) {
                DynamicObject supDetail = supDetails.get(i);
                BigDecimal p = supDetail.getBigDecimal("finalexceptvat");
                if (p == null) {
                    p = BigDecimal.ZERO;
                }
                // The lookup compares double values, so a price matches its rank only through the
                // same double conversion used to build the list.
                int index = finalPriceSet.indexOf(p.doubleValue());
                if (index != -1) {
                    supDetail.set("range", index + 1);
                } else {
                    // A null price counts as zero, and both get the rank after the last distinct
                    // price.
                    supDetail.set("range", finalPriceSet.size() + 1);
                }
                supDetail.set("seq", seq);
                seq++;
            }
        }
    }

    /**
     * Reorders each section's supplier rows and sets range by the decide way. Both branches sort a
     * copy of the rows, store each row's 1-based position in sortMap under a string key, and set
     * range from it. They then rebuild the collection in range order through copy() and set range
     * again on the new rows.
     */
    private void rangeSupplierDetailByScore(DynamicObjectCollection section4Decision, DynamicObject decide) {
        if (section4Decision == null || decide == null) {
            return;
        }

        for (DynamicObject section : section4Decision) {
            DynamicObjectCollection supDetails = section.getDynamicObjectCollection("supplierentry");
            if (supDetails == null) {
                continue;
            }
            //获取当前需要排序的定标明细
            List<DynamicObject> scoreList = supDetails.stream().collect(Collectors.toList());
            //拿到当前的评标方法
            Long typeId = decide.getLong("id");
            // These two fixed decide-way ids rank by final price alone. Every other decide way
            // ranks by score first.
            if (typeId.equals(500440734785081344L) || typeId.equals(493255229064684544L)) //这两种评标方法只按最终报价由低到高排名
            {
                //获取当前需要排序的定标明细
                scoreList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        // Orders by finalprice ascending, and by supplier id string when prices
                        // are equal. Example: A at 120, B at 100 and C at 100 (id of B below id of
                        // C) give B, C, A. Rows need a non-null price and supplier.
                        BigDecimal price1 = o1.getBigDecimal("finalprice");
                        BigDecimal price2 = o2.getBigDecimal("finalprice");
                        if (price1.compareTo(price2) == 0) {
                            DynamicObject supplier1 = (DynamicObject) o1.get("supplier");
                            DynamicObject supplier2 = (DynamicObject) o2.get("supplier");
                            String id1 = supplier1.getString("id");  //取供应商id进行排序
                            String id2 = supplier2.getString("id");
                            return id1.compareTo(id2) > 0 ? 1 : -1;
                        }
                        return (price1.compareTo(price2)) > 0 ? 1 : -1;
                    }
                });
                //定义map计算
                Map<String, Integer> sortMap = new HashMap<>(16);
                //按排序后的下标计算排名
                for (int i = 0; i < scoreList.size(); i++) {
                    // The key is the final price text plus the supplier id. Two rows with the same
                    // price and supplier share a key, and the later position overwrites the
                    // earlier one.
                    DynamicObject se = scoreList.get(i);
                    DynamicObject supplier1 = (DynamicObject) se.get("supplier");
                    String id1 = supplier1.getString("id");  //取供应商id进行排序
                    // Rank is the 1-based position in the sorted copy.
                    sortMap.put(se.getString("finalprice") + id1, i + 1);
                }
                //根据ID设置顺序
                for (int i = 0; i < supDetails.size(); i++) {
                    DynamicObject supDetail = supDetails.get(i);
                    DynamicObject supplier1 = (DynamicObject) supDetail.get("supplier");
                    String id1 = supplier1.getString("id");  //取供应商id进行排序
                    // Rebuilds the same key from each original row to fetch its rank. A row whose
                    // key is missing keeps its old range.
                    String key = supDetail.getString("finalprice") + id1;
                    Integer value = sortMap.get(key);
                    if (value != null) {
                        supDetail.set("range", value);
                    }
                }
                // Sorts the original rows by the range just assigned, so the collection can be
                // refilled in rank order.
                scoreList = supDetails.stream().collect(Collectors.toList());
                scoreList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        int range1 = o1.getInt("range");
                        int range2 = o2.getInt("range");
                        return (range1 - range2) > 0 ? 1 : -1;
                    }
                });
                // The collection is cleared only after scoreList holds references to the old rows,
                // which copy() reads from.
                supDetails.clear();
                for (int i = 0; i < scoreList.size(); i++) {
                    DynamicObject entry = supDetails.addNew();
                    copy(scoreList.get(i), entry, i);
                }
                //重新设置一下定标明细
                for (int i = 0; i < supDetails.size(); i++) {
                    DynamicObject supDetail = supDetails.get(i);
                    // Range is reset to 0 first, so a new row whose key is not found ends with 0
                    // rather than the copied value.
                    supDetail.set("range", 0);
                    DynamicObject supplier1 = (DynamicObject) supDetail.get("supplier");
                    String id1 = supplier1.getString("id");  //取供应商id进行排序
                    String key = supDetail.getString("finalprice") + id1;
                    Integer value = sortMap.get(key);
                    if (value != null) {
                        supDetail.set("range", value);
                    }
                }
            } else {
                //获取当前需要排序的定标明细
                scoreList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        // First pass: orders by score, highest first.
                        BigDecimal score1 = o1.getBigDecimal("score");
                        BigDecimal score2 = o2.getBigDecimal("score");
                        return (score1.compareTo(score2)) < 0 ? 1 : -1;
                    }
                });

                // Second pass: orders rows with equal scores by finalprice ascending, then by
                // supplier id. It returns 0 for rows with different scores, so it relies on
                // List.sort being stable to keep the first pass's score order.
                scoreList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        BigDecimal score1 = o1.getBigDecimal("score");
                        BigDecimal score2 = o2.getBigDecimal("score");
                        // Example: A scores 90 at a price of 100, B scores 90 at 80, and C scores
                        // 95. The order is C, B, A, with ranks 1, 2 and 3.
                        if (score1.compareTo(score2) == 0) {
                            BigDecimal price1 = o1.getBigDecimal("finalprice");
                            BigDecimal price2 = o2.getBigDecimal("finalprice");
                            if (price1.compareTo(price2) == 0) {
                                DynamicObject supplier1 = (DynamicObject) o1.get("supplier");
                                DynamicObject supplier2 = (DynamicObject) o2.get("supplier");
                                String id1 = supplier1.getString("id");  //取供应商id进行排序
                                String id2 = supplier2.getString("id");
                                return id1.compareTo(id2) > 0 ? 1 : -1;
                            }
                            return (price1.compareTo(price2)) > 0 ? 1 : -1;
                        }
                        return 0;
                    }
                });
                //定义map计算
                Map<String, Integer> sortMap = new HashMap<>(16);
                //按排序后的下标计算排名
                for (int i = 0; i < scoreList.size(); i++) {
                    DynamicObject se = scoreList.get(i);
                    StringBuilder builder = new StringBuilder();
                    DynamicObject supplier1 = (DynamicObject) se.get("supplier");
                    String id1 = supplier1.getString("id");  //取供应商id进行排序
                    // The key joins the score text, the final price text and the supplier id with
                    // no separator. The lookups below must build it the same way.
                    builder.append(se.getString("score")).append(se.getString("finalprice")).append(id1);

                    sortMap.put(builder.toString(), i + 1);
                }
                //根据ID设置顺序
                for (int i = 0; i < supDetails.size(); i++) {
                    DynamicObject supDetail = supDetails.get(i);
                    DynamicObject supplier1 = (DynamicObject) supDetail.get("supplier");
                    String id1 = supplier1.getString("id");  //取供应商id进行排序
                    // Same key as above, rebuilt from the original row. A missing key leaves range
                    // unchanged.
                    String key = supDetail.getString("score") + supDetail.getString("finalprice") + id1;
                    Integer value = sortMap.get(key);
                    if (value != null) {
                        supDetail.set("range", value);
                    }
                }
                // Reorders the original rows by the assigned range before the collection is
                // rebuilt.
                scoreList = supDetails.stream().collect(Collectors.toList());
                scoreList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        int range1 = o1.getInt("range");
                        int range2 = o2.getInt("range");
                        return (range1 - range2) > 0 ? 1 : -1;
                    }
                });
                // As in the price branch, the collection is cleared while scoreList still holds
                // the old rows for copying.
                supDetails.clear();
                for (int i = 0; i < scoreList.size(); i++) {
                    DynamicObject entry = supDetails.addNew();
                    copy(scoreList.get(i), entry, i);
                }
                //重新设置一下定标明细
                for (int i = 0; i < supDetails.size(); i++) {
                    DynamicObject supDetail = supDetails.get(i);
                    // Reset to 0 so an unmatched new row is not left with the copied range.
                    supDetail.set("range", 0);
                    DynamicObject supplier1 = (DynamicObject) supDetail.get("supplier");
                    String id1 = supplier1.getString("id");  //取供应商id进行排序
                    String key = supDetail.getString("score") + supDetail.getString("finalprice") + id1;
                    Integer value = sortMap.get(key);
                    if (value != null) {
                        supDetail.set("range", value);
                    }
                }
            }
        }
    }

    /**
     * Copies the listed fields of a supplier row into a new row, with seq set to i + 1, so the new
     * order numbers from 1. Technical and commercial attachments are copied as new rows holding
     * the same fbasedataid. A field set on the source row but not listed here is absent from the
     * new row.
     */
    protected void copy(DynamicObject item, DynamicObject entry, int i) {
        //primary key
        entry.set("seq", i + 1);
        // The source row's id is carried over, so the new row keeps the same primary key as the
        // row it replaces.
        entry.set("id", item.get("id"));
        //column
        entry.set("supplier", item.get("supplier"));
        entry.set("score", item.get("score"));
        entry.set("range", item.get("range"));
        entry.set("winorder", item.get("winorder"));
        entry.set("isrecommended", item.get("isrecommended"));
        entry.set("finalprice", item.get("finalprice"));
        entry.set("finaltaxrate", item.get("finaltaxrate"));
        entry.set("finalvat", item.get("finalvat"));
        entry.set("finalexceptvat", item.get("finalexceptvat"));
        entry.set("tenderprice", item.get("tenderprice"));
        entry.set("tendertaxrate", item.get("tendertaxrate"));
        entry.set("tendervat", item.get("tendervat"));
        entry.set("tenderexceptvat", item.get("tenderexceptvat"));
        entry.set("finalrate", item.get("finalrate"));
        entry.set("rate", item.get("rate"));
        // 复制技术、商务附件
        DynamicObjectCollection techfile_new = item.getDynamicObjectCollection("techfile_new");
        DynamicObjectCollection commfile_new = item.getDynamicObjectCollection("commfile_new");
        DynamicObjectCollection techfile_new_entry = entry.getDynamicObjectCollection("techfile_new");
        DynamicObjectCollection commfile_new_entry = entry.getDynamicObjectCollection("commfile_new");
        // Attachments are linked by basedata id, so the files themselves are shared, not
        // duplicated.
        techfile_new.forEach(attachment -> techfile_new_entry.addNew().set("fbasedataid", attachment.get("fbasedataid")));
        commfile_new.forEach(attachment -> commfile_new_entry.addNew().set("fbasedataid", attachment.get("fbasedataid")));
        entry.set("commentdetail", item.get("commentdetail"));
        entry.set("comment", item.get("comment"));
        entry.set("techrounds", item.get("techrounds"));
        entry.set("bussrounds", item.get("bussrounds"));
    }

    /**
     * @Description: 合计最终价汇总
     * @param: obj:定标单
     */
    private void sumFinalPrice(DynamicObject obj) {
        // Sums the finalprice of the recommended supplier rows across all sections and stores it
        // as amount. A null price counts as zero. Example: recommended rows of 100 and null, plus
        // one non-recommended row of 50, give 100.
        DynamicObjectCollection sections = obj.getDynamicObjectCollection("bidsection");
        if (sections == null) {
            return;
        }

        // 如果有中标供应商，则汇总中标价
        BigDecimal sumPrice = sections.stream()
                .flatMap(section -> section.getDynamicObjectCollection("supplierentry").stream())
                .filter(supEntry -> supEntry.getBoolean("isrecommended"))
                .map(supEntry -> {
                    // A missing final price adds nothing to the total.
                    BigDecimal price = supEntry.getBigDecimal("finalprice");
                    if (price == null) {
                        price = BigDecimal.ZERO;
                    }
                    return price;
                }).reduce(BigDecimal.ZERO, (b1, b2) -> b1.add(b2));
        if (sumPrice != null) {
            obj.set("amount", sumPrice);
        }
    }

    /***
     * 评标模块取出所有评标的分数，key为供应商ID+标段名称
     * @param bidProject
     * @return
     */
    private Map<String, BigDecimal> getEvaluationScores(DynamicObject bidProject) {
        // Takes the scores from the most recently audited evaluation of the project. Each score is
        // keyed by supplier id plus section name, the same key generateSupplierDetail builds.
        // Returns null when that evaluation has no entries.
        Map<String, BigDecimal> evaluationScores = null;
        // Evaluations with status "C" are loaded newest first by audit date. At least one must
        // exist, because the first element is read without a check.
        DynamicObject[] bidEvaluations = BusinessDataServiceHelper.load("bid_bidevaluation", "id,auditdate", new QFilter[]{
                new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                new QFilter("billstatus", "=", "C")
        }, "auditdate desc");
        String selectProperties = "id,bidevaluation,supplier.id,section.sectionname,score";
        QFilter[] filters = new QFilter[]{
                new QFilter("bidevaluation", "=", bidEvaluations[0].getPkValue())
        };
        // The entry form is bid_bidevaluationentry only for a bid_project; every other
        // entitytypeid reads the rebm entry form.
        String bidProjectEntityTypeId = bidProject.getString("entitytypeid");
        String bidevaluationentry = "";
        if ("bid_project".equals(bidProjectEntityTypeId)) {
            bidevaluationentry = "bid_bidevaluationentry";
        } else {
            bidevaluationentry = "rebm_bidevaluationentry";
        }
        // The filter matches only entries of the chosen evaluation.
        DynamicObject[] bidEvaluationEntries = BusinessDataServiceHelper.load(bidevaluationentry, selectProperties, filters);
        BizLog.log(String.format(ResManager.loadKDString("定标单分数生成：%1$s，%2$s。", "BidDecisionServiceImpl_2", "scm-bid-business", new Object[0]), bidProject.getPkValue(), bidProjectEntityTypeId));
        if (bidEvaluationEntries != null && bidEvaluationEntries.length > 0) {
            DynamicObject bidEvaluationEntry = bidEvaluationEntries[0];
            // When two entries share a supplier and section, the higher score is kept. Example: 80
            // and 85 under the key "1001S1" keep 85.
            evaluationScores = Arrays.stream(bidEvaluationEntries)
                    .collect(Collectors.toMap(entry -> entry.getString("supplier.id") + entry.getString("section.sectionname"),
                            entry -> entry.getBigDecimal("score"),
                            (value1, value2) -> value1.compareTo(value2) > 0 ? value1 : value2));
        }
        return evaluationScores;
    }

    /**
     * 评标报告里面的清标后的再谈价<br>
     * 全在清标再谈价Map中获取
     *
     * @param evaluation
     * @return
     */
    private Map<String, Map<String, BigDecimal>> getEvaluationClarifyPrice(DynamicObject evaluation) {
        // Collects the clarified prices of the price clarification bill tied to the given
        // evaluation. Each supplier-and-section key maps to its clarified price, tax, price
        // excluding tax and rate. Returns an empty map when no clarification bill exists.
        Map<String, Map<String, BigDecimal>> clarifyPrice = new HashMap<>();
        String selectProperties = "id,bidevaluation";
        QFilter[] filters = new QFilter[]{
                new QFilter("bidevaluation", "=", evaluation.getPkValue())
        };
        // A lightweight query finds the clarification bill's id. The full bill is loaded only when
        // one exists.
        DynamicObject bidClarify = QueryServiceHelper.queryOne("bid_priceclarify", selectProperties, filters);

        if (bidClarify != null) {
            // 清标单
            bidClarify = BusinessDataServiceHelper.loadSingle(bidClarify.getString("id"), "bid_priceclarify");
            // 标段信息
            DynamicObjectCollection sections = bidClarify.getDynamicObjectCollection("bidsection");
            // A bill without sections returns null, not an empty map. generateSupplierDetail
            // treats null as "no clarified prices".
            if (sections == null) {
                return null;
            }

            for (DynamicObject section : sections) {
                String secName = section.getString("sectionname");
                DynamicObjectCollection priceDetails = section.getDynamicObjectCollection("bid_pricclarsuppdetail");
                if (priceDetails == null) {
                    continue;
                }

                for (DynamicObject priceDetail : priceDetails) {
                    // 只取已清标的供应商报价
                    if (!priceDetail.getBoolean("isclarify")) {
                        continue;
                    }
                    // Only clarified rows with a supplier count. A later row with the same
                    // supplier and section overwrites an earlier one.
                    DynamicObject supplier = priceDetail.getDynamicObject("supplier");
                    if (supplier == null) {
                        continue;
                    }
                    String supplierId = supplier.getString("id");
                    Map<String, BigDecimal> prices = new HashMap<>();
                    prices.put("clarifyprice", priceDetail.getBigDecimal("clarifyprice"));
                    prices.put("clarifypricevat", priceDetail.getBigDecimal("clarifypricevat"));
                    prices.put("exctaxclarifyprice", priceDetail.getBigDecimal("exctaxclarifyprice"));
                    prices.put("rate", priceDetail.getBigDecimal("rate"));
                    // Key example: supplier id "1001" in section "S1" gives "1001S1", matching the
                    // key used for scores.
                    clarifyPrice.put(supplierId + secName, prices);
                }
            }
        }

        return clarifyPrice;

    }

    /**
     * Returns the mapper that turns one upstream supplier entry into a decision supplier row.
     * Every call assigns the row a fresh id from orm. With a bid open stage, it copies the
     * tendered and final prices and the attachments from the entry. With evaluation, it then sets
     * the score and overrides the final prices with the clarified ones.
     */
    private Function<? super DynamicObject, ? extends DynamicObject> generateSupplierDetail(
            EntityType supType, boolean isBidOpen, Object sectionId, ORM orm, Map<String, BigDecimal> evaluationScores,
            String sectionname, boolean isBidEvaluation, Map<String, Map<String, BigDecimal>> clarifyPrices, String appId) {
        return (supplier) -> {
            DynamicObject sup = new DynamicObject(supType);
            DynamicObject s = supplier.getDynamicObject("supplier");
            sup.set("supplier", s);
            // Ids are generated one by one here, so every mapped row has its own primary key
            // before the bill is saved.
            Long id = orm.genLongId(supType);
            sup.set("id", id);
            // Without a bid open stage, no prices are copied. The row holds only the supplier and
            // id, plus any score or clarified price set below.
            if (isBidOpen) {
                sup.set("tenderprice", supplier.get("supplier_tenderprice"));
                sup.set("tendervat", supplier.get("supplier_pricevat"));
                sup.set("tenderexceptvat", supplier.get("supplier_exceptvat"));
                sup.set("tendertaxrate", supplier.get("supplier_taxrate"));
                sup.set("rate", supplier.get("supplier_rate"));
                sup.set("comment", supplier.get("supplier_illustration"));
                // 如果进行了开标，则进行开标信息的带入
                sup.set("finalprice", supplier.get("supplier_tenderprice"));
                sup.set("finalexceptvat", supplier.get("supplier_exceptvat"));
                sup.set("finalvat", supplier.get("supplier_pricevat"));
                sup.set("finaltaxrate", supplier.get("supplier_taxrate"));
                sup.set("finalrate", supplier.get("supplier_rate"));
                sup.set("isfromproject", "1");
                //抽附件过来
                DynamicObjectCollection supplier_techattach = supplier.getDynamicObjectCollection("supplier_techattach");
                DynamicObjectCollection supplier_comattach = supplier.getDynamicObjectCollection("supplier_comattach");
                DynamicObjectCollection techfile = sup.getDynamicObjectCollection("techfile_new");
                DynamicObjectCollection commfile = sup.getDynamicObjectCollection("commfile_new");
                // Attachments are linked by fbasedataid into new attachment rows. Empty
                // collections add nothing.
                if (supplier_techattach.size() > 0) {
                    supplier_techattach.forEach(attachment -> techfile.addNew().set("fbasedataid",
                            attachment.get("fbasedataid")));
                }
                if (supplier_comattach.size() > 0) {
                    supplier_comattach.forEach(attachment -> commfile.addNew().set("fbasedataid",
                            attachment.get("fbasedataid")));
                }
            }
            // 如果进行了评标，评标得分信息带入，并且最终成交价改为清标后再谈价信息带入
            // 得分从评标报告中带入
            // 清标后再谈价从清标单中带入
            if (isBidEvaluation && s != null) {
                // The key must match the one built by getEvaluationScores and
                // getEvaluationClarifyPrice: supplier id plus section name.
                String key = s.getString("id") + sectionname;
                if (evaluationScores != null) {
                    BigDecimal score = evaluationScores.get(key);
                    // When scores were loaded but this supplier has none, the score is zero. When
                    // no scores were loaded, the score stays unset.
                    if (score == null) {
                        score = BigDecimal.ZERO;
                    }
                    sup.set("score", score);
                }
                // A clarified price replaces the final price, rate, price excluding tax and tax.
                // The tendered prices stay as copied from bid open.
                if (clarifyPrices != null) {
                    Map<String, BigDecimal> cp = clarifyPrices.get(key);
                    if (cp != null) {
                        sup.set("finalrate", cp.get("rate"));
                        sup.set("finalprice", cp.get("clarifyprice"));
                        sup.set("finalexceptvat", cp.get("exctaxclarifyprice"));
                        sup.set("finalvat", cp.get("clarifypricevat"));
                    }
                }
            }
            return sup;
        };
    }

    /**
     * Finds the decide way on the nearest upstream bill. It checks bid open (OPEN), then bid
     * publish (PUBLISHED), then bid document (AUDITED), and falls back to the project's own decide
     * way. The project's entitytypeid must be set, since its prefix selects the bid or rebm forms.
     */
    private DynamicObject getEvaluateDecideWay(DynamicObject bidPro) {
        boolean isBidDocument = bidPro.getBoolean("biddocument");
        boolean isBidPublish = bidPro.getBoolean("bidpublish");
        boolean isBidOpen = bidPro.getBoolean("bidopen");

        String selectors = "id,evaluatedecideway";
        // The flags, statuses and entity arrays are read by the same index, so each stage is
        // queried with its own status.
        boolean[] statusArr = new boolean[]{isBidOpen, isBidPublish, isBidDocument};
        BillStatusEnum[] status = new BillStatusEnum[]{BillStatusEnum.OPEN, BillStatusEnum.PUBLISHED, BillStatusEnum.AUDITED};
        DynamicObject dObj = null;
        String[] entitys = BID_ENTITY;
        if ("rebm".equals(bidPro.getString("entitytypeid").split("_")[0])) {
            entitys = REBM_ENTITY;
        }
        // Only the first enabled stage is queried. The loop stops there even when no bill is
        // found, and later stages are not tried.
        for (int i = 0; i < statusArr.length; i++) {
            if (statusArr[i]) {
                QFilter[] fs = new QFilter[]{new QFilter("bidProject", "=", bidPro.getPkValue()).and(new QFilter("billstatus", "=", status[i].getVal()))};
                dObj = BusinessDataServiceHelper.loadSingle(entitys[i], selectors, fs);
                break;
            }
        }
        // 评标方法优先取上一节点单据上的，取不到再取招标项目上的
        DynamicObject way = null;
        if (dObj != null) {
            way = dObj.getDynamicObject("evaluatedecideway");
        }
        // Falls back to the project when no upstream bill was found or the bill has no decide way.
        if(way==null){
            DynamicObject bidProjectLoadData = BusinessDataServiceHelper.loadSingle(bidPro.getPkValue(),
                    FormTypeConstants.getFormConstant("project", getClass()),"evaluatedecideway");
            way = bidProjectLoadData.getDynamicObject("evaluatedecideway");
        }
        return way;
    }

    /**
     * Returns the fully loaded bill of the nearest finished stage. It scans bid open, bid publish,
     * supplier invitation and then the project itself, and returns the first bill found. An
     * enabled stage with no bill passes on to the next stage. Returns null when no stage yields a
     * bill.
     */
    private DynamicObject getLastStepDynamicObject(DynamicObject bidPro) {
        boolean isBidProject = bidPro.getBoolean("bidproject");
        boolean isSupplierInvitation = bidPro.getBoolean("supplierinvitation");
        boolean isBidPublish = bidPro.getBoolean("bidpublish");
        boolean isBidOpen = bidPro.getBoolean("bidopen");
        boolean isEvaluation = bidPro.getBoolean("bidevaluation");
        Object id = bidPro.getPkValue();

        DynamicObject dObj = null;

        // Positions match BID_ENTITY_1 and billStatus. Position 3 is the project stage, gated by
        // the project's bidproject flag.
        boolean[] statusArr = new boolean[]{isBidOpen, isBidPublish, isSupplierInvitation, isBidProject};
        String[] entityTypes = BID_ENTITY_1;
        if ("rebm".equals(bidPro.getString("entitytypeid").split("_")[0])) {
            entityTypes = REBM_ENTITY_1;
        }
        String[] billStatus = new String[]{BillStatusEnum.OPEN.getVal(), BillStatusEnum.PUBLISHED.getVal(), BillStatusEnum.AUDITED.getVal(), BillStatusEnum.AUDITED.getVal()};
        Object oid = null;
        DynamicObject d = null;
        for (int i = 0; i < statusArr.length; i++) {
            if (statusArr[i]) {
                // Every stage except the project is found by a status query on its own form.
                if (i != 3) {
                    QFilter[] fs = new QFilter[]{new QFilter("bidProject", "=", id).and(new QFilter("billstatus", "=", billStatus[i]))};
                    // 开标单：按开标方式取对应的商务或技术开标单
                    if (i == 0) {
                        if (isEvaluation) {
                            // For bid open, the open type picks the business bill (TECHBUSINESS)
                            // or the technical bill (BUSSINESSTECH), with and without an
                            // evaluation stage. Any other open type uses the plain status filter.
                            if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidPro.getString("bidopentype"))) {
                                fs = new QFilter[]{new QFilter("bidProject", "=", id).and(new QFilter("billstatus", "=", billStatus[i]))
                                        .and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()))};
                            } else if (BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidPro.getString("bidopentype"))) {
                                fs = new QFilter[]{new QFilter("bidProject", "=", id).and(new QFilter("billstatus", "=", billStatus[i]))
                                        .and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()))};
                            }
                        } else if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidPro.getString("bidopentype"))) {
                            // Without evaluation, the filter names the status as the literal "O".
                            fs = new QFilter[]{new QFilter("bidProject", "=", id),
                                    new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()),
                                    new QFilter("billstatus", "=", "O")};
                        } else if (BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidPro.getString("bidopentype"))) {
                            fs = new QFilter[]{new QFilter("bidProject", "=", id),
                                    new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()),
                                    new QFilter("billstatus", "=", "O")};
                        }
                    }
                    d = BusinessDataServiceHelper.loadSingle(entityTypes[i], "id", fs);


                    // For bid publish, a bill in ADJUSTING status is accepted when no PUBLISHED
                    // bill exists.
                    if (i == 1 && d == null) {
                        fs = new QFilter[]{new QFilter("bidProject", "=", id).and(new QFilter("billstatus", "=", BillStatusEnum.ADJUSTING.getVal()))};
                        d = BusinessDataServiceHelper.loadSingle(entityTypes[i], "id", fs);
                    }
                    // The first stage that yields a bill ends the search, and the bill is loaded
                    // in full.
                    if (d != null) {
                        // 取到最近节点的单据即返回
                        oid = d.getPkValue();
                        dObj = BusinessDataServiceHelper.loadSingle(oid, entityTypes[i]);
                        return dObj;
                    }
                } else {
                    // The project stage loads the project by its own id from the app's project
                    // form. The loop continues, but it is already at the last position.
                    oid = id;
                    dObj = BusinessDataServiceHelper.loadSingle(oid, entityTypes[i]);
                }
            }
        }
        // Reached only when no earlier stage returned. The result is the project, or null when the
        // project stage is off.
        return dObj;
    }

    @Override
    public DynamicObject getAttachmentFileObject(Object detailId) {
        // Returns the decision file record whose detailid matches, loaded with its id only, or
        // null when none exists.
        return BusinessDataServiceHelper.loadSingle("bid_decisionentryfile", "id", new QFilter[]{
                new QFilter("detailid", "=", detailId)
        });
    }

    @Override
    public Object getBidProjectId(Object id) {
        // Returns the project's primary key from the decision bill, or null when the bill or its
        // project is missing.
        DynamicObject decisionObj = BusinessDataServiceHelper.loadSingle(id, "bid_decision", "id,bidproject");
        if (decisionObj != null) {
            DynamicObject bidPro = decisionObj.getDynamicObject("bidproject");
            if (bidPro != null) {
                return bidPro.getPkValue();
            }
        }
        return null;
    }

    @Override
    public Object getBidEvaluationId(Object proId) {
        // Returns an audited evaluation's id for the project, or null when there is none.
        DynamicObject bidEvaluation = BusinessDataServiceHelper.loadSingle("bid_bidevaluation", "id,billstatus,bidproject", new QFilter[]{
                new QFilter("bidproject", "=", proId).and(new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal()))
        });
        if (bidEvaluation != null) {
            return bidEvaluation.getPkValue();
        }
        return null;
    }

    @Override
    public boolean checkBidDocFinished(Object id) {
        // Returns true when no decision bill with this id exists. Otherwise, returns false only if
        // the project has a bid document stage and any of its bid document bills is not audited,
        // INVALID or INVALIDXX. Example: one audited and one saved document give false.
        boolean flag = true;
        // 定标单不存在时直接返回
        boolean exists = ORM.create().exists("bid_decision", new QFilter[]{new QFilter("id", "=", id)});
        // A decision that has not been created counts as finished.
        if (!exists) {
            return flag;
        }

        // 如果已生成单据，则进行以下判断
        DynamicObject decisionObj = BusinessDataServiceHelper.loadSingle(id, "bid_decision", "id,bidproject");
        if (decisionObj != null) {
            DynamicObject bidPro = decisionObj.getDynamicObject("bidproject");
            if (bidPro != null) {
                Object proId = bidPro.getPkValue();
                DynamicObject pro = BusinessDataServiceHelper.loadSingle(proId, "bid_project", "id,biddocument");
                boolean isbiddocument = pro.getBoolean("biddocument");
                // Without a bid document stage, the check is skipped and the result is true.
                if (isbiddocument) {
                    DynamicObject[] bidDocArr = BusinessDataServiceHelper.load("bid_biddocument_edit", "id,billstatus,bidproject", new QFilter[]{
                            new QFilter("bidproject", "=", proId)
                    });
                    for (DynamicObject bidDoc : bidDocArr) {
                        // The first bill in any other status ends the scan with false.
                        if (!(BillStatusEnum.AUDITED.getVal().equals(bidDoc.getString("billstatus")) || BillStatusEnum.INVALID.getVal().equals(bidDoc.getString("billstatus")) || BillStatusEnum.INVALIDXX.getVal().equals(bidDoc.getString("billstatus")))) {
                            flag = false;
                            return flag;
                        }
                    }
                }
            }
        }
        return flag;
    }

    @SdkDeprecated
    @Override
    public DynamicObject getBidDecisionByProjectId(Long projectId, String selectedFields) {
        // 定标单据的状态：除了 '作废' 状态的单据都可查询到
        QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
        // Only the INVALIDXX status is excluded, so a bill in any other status, including INVALID,
        // can be returned.
        QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
        return BusinessDataServiceHelper.loadSingle("bid_decision", selectedFields, new QFilter[]{
                qFilter,
                statusFilter
        });
    }

    @Override
    public String getFormId() {
        // The base form id. getBidDecisionSingle swaps it for the rebm form when the bill's
        // entitytypeid says so.
        return "bid_decision";
    }

    /**
     * 保存单据状态
     */
    @Override
    public void saveBillStatus(Object id, BillStatusEnum status) {
        // Loads only id and billstatus, then writes the status back with the bill's own entity
        // type.
        DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(id, "bid_decision", "id,billstatus");
        bidDecision.set("billstatus", status.getVal());
        BusinessDataServiceHelper.save(bidDecision.getDataEntityType(), new DynamicObject[]{bidDecision});
    }

    /**
     * 按单据实体类型加载定标单
     *
     * @param id 定标单ID
     */
    @Override
    public DynamicObject getBidDecisionSingle(Long id) {
        // A first light load reads entitytypeid, and the bill is then reloaded in full with the
        // matching bid or rebm type. When the light load finds nothing, the bid type is used.
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(id, "bid_decision", "id,entitytypeid");
        MainEntityType type = EntityMetadataCache.getDataEntityType(this.getFormId());
        if (tempObj != null) {
            if ("rebm".equals(tempObj.getString("entitytypeid").split("_")[0])) {
                type = EntityMetadataCache.getDataEntityType("rebm_decision");
            }
        }
        return BusinessDataServiceHelper.loadSingle(id, type);
    }

    /**
     * 插入推荐中标次数+数量
     *
     * @param dataMap
     */
    @Override
    public void insertRecommendStatisticaddOne(Map<Long, Integer> dataMap, String formId) {
        // Hands the per-supplier counts to the statistics service unchanged.
        ISupplierStatisticService statisticService = new SupplierStatisticServiceImpl();
        statisticService.insertSupplierWonQty(dataMap, formId);
    }

    /**
     * 作废移除推荐中标次数减一
     *
     * @param dataMap
     */
    @Override
    public void insertRecommendStatisticSubOne(Map<Long, Integer> dataMap, String formId) {
        // Makes the same call as the add method. The direction comes from the signs in dataMap,
        // which invalidBidDecision fills with negative counts.
        ISupplierStatisticService statisticService = new SupplierStatisticServiceImpl();
        statisticService.insertSupplierWonQty(dataMap, formId);
    }

    /**
     * 反审核作废中标供应商时,中标供应商总数减一
     *
     * @param projectId
     * @param formId
     */
    @Override
    public void invalidBidDecision(Long projectId, String formId) {
        // 定标单据的状态：除了 '作废',且审核状态的单据都可查询到
        QFilter qFilter = new QFilter("bidproject.id", "=", projectId)
                .and(new QFilter("billstatus", "!=", "X"))
                .and(new QFilter("billstatus", "in", BillStatusEnum.AUDITED.getVal()));
        // Finds one audited decision bill of the project. With none, nothing is counted or sent.
        DynamicObject obj = QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[]{qFilter});
        if (obj == null) {
            //若不存在定标单据,则无需处理
            return;
        } else {
            //主单数据获取
            obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), "bid_decision");
            Map<Long, Integer> dataMap = new HashMap<>();
            DynamicObjectCollection sections = obj.getDynamicObjectCollection("bidsection");
            for (DynamicObject section : sections) {
                DynamicObjectCollection supplierEntrys = section.getDynamicObjectCollection("supplierentry");
                for (int i = 0; i < supplierEntrys.size(); i++) {
                    DynamicObject supplierEntry = supplierEntrys.get(i);
                    // Each recommended row lowers its supplier's count by one. Example: a supplier
                    // recommended in two sections is sent as −2.
                    Boolean isRecommended = supplierEntry.getBoolean("isrecommended");
                    if (isRecommended) {
                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                        Long supplierId = supplier.getLong("id");
                        // The count starts at −1 and adds any earlier total for the same supplier.
                        Integer num = -1;
                        Integer temp = dataMap.get(supplierId);
                        if (temp != null)
                            num = num + dataMap.get(supplierId);
                        dataMap.put(supplierId, num);
                    }
                }
            }
            insertRecommendStatisticSubOne(dataMap, formId);
        }
    }

    @Override
    public void saveIsSignagreementStatus(Object id) {
        // Marks every section as SIGNED and sets issignagreement to "1" on each recommended
        // supplier row. Returns without saving when the bill is missing, and saves only when
        // sections exist.
        DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(id, "bid_decision");
        if (bidDecision == null) {
            return;
        }
        DynamicObjectCollection sections = bidDecision.getDynamicObjectCollection("bidsection");
        if (sections != null) {
            for (DynamicObject section : sections) {
                // All sections are marked signed, including those without a recommended supplier.
                section.set("signstatus", BidDecisionSectionStatusEnum.SIGNED.getVal());
                DynamicObjectCollection supplierEntrys = section.getDynamicObjectCollection("supplierentry");
                if (supplierEntrys != null) {
                    for (DynamicObject supplierEntry : supplierEntrys) {
                        boolean isrecommended = supplierEntry.getBoolean("isrecommended");
                        if (isrecommended) {
                            // Non-recommended rows keep their existing value.
                            supplierEntry.set("issignagreement", "1");
                        }
                    }
                }
            }
            // The save runs only inside the sections check, so a bill without sections is not
            // rewritten.
            BusinessDataServiceHelper.save(bidDecision.getDataEntityType(), new DynamicObject[]{bidDecision});
        }
    }

    @Override
    public DynamicObject getBidDecisionById(Long id) {
        // Always loads with the bid_decision type, whatever the bill's entitytypeid.
        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_decision");
        return BusinessDataServiceHelper.loadSingle(id, type);
    }

    public void sendMessage(DynamicObject bidProjectF7) {
        // Reloads the project from the project form for this class, so its name, entitytypeid and
        // member entries are all available.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), FormTypeConstants.getFormConstant("project", getClass()));
        String appid = bidProject.getString("entitytypeid").split("_")[0];
        // Sends nothing unless a decision bill exists whose status is neither "XX" nor "X".
        DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(this.getFormIdByDecision(appid), "id", new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "!=", "XX"), new QFilter("billstatus", "!=", "X")});
        if (bidDecision != null) {
            String.format(ResManager.loadKDString("您好，您有一条<%s>业务待办消息，请及时处理。", "BidDecisionServiceImpl_7", "scm-bid-business", new Object[0]), bidProject.getString("name"));
            HashMap<String, Object> msgParam = new HashMap<>();
            msgParam.put("tplScene", "createbiddeci");
            // The decision form is named by the app prefix. The message entity set below is always
            // bid_decision.
            if ("bid".equals(appid)) {
                msgParam.put("formId", "bid_decision");
            } else {
                msgParam.put("formId", "rebm_decision");
            }
            msgParam.put("appId", appid);
            msgParam.put("id", bidDecision.getPkValue());
            msgParam.put("pkId", bidDecision.getPkValue());
            msgParam.put("title", null);
            msgParam.put("operation", "save");
            List<String> urlParams = new ArrayList<>();
            urlParams.add("formId");
            urlParams.add("pkId");
            msgParam.put("urlParams", urlParams);
            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            HashSet<DynamicObject> memberSet = new HashSet<>();
            List<Long> receiveUserIds = new ArrayList<>();
            // Receivers are the users of member entries whose comma-separated respbusiness list
            // contains "08". The set keeps a member's user once, even when the code appears twice.
            for (DynamicObject member : memberColl) {
                if (member.getString("respbusiness") != null) {
                    String[] values = member.getString("respbusiness").split(",");
                    if (values != null && values.length > 0) {
                        for(int m = 0; m < values.length; ++m) {
                            if ("08".equals(values[m])) {
                                memberSet.add(member.getDynamicObject("user"));
                            }
                        }
                    }
                }
            }
            // Converts the collected users to ids. With no match, the list is empty and is still
            // passed to the sender.
            if (!memberSet.isEmpty()) {
                for(DynamicObject user : memberSet) {
                    receiveUserIds.add(user.getLong("id"));
                }
            }
            msgParam.put("msgentity", "bid_decision");
            String.format(ResManager.loadKDString("您好，您参与的<%s>项目已进入定标业务办理环节，请及时处理。", "BidDecisionServiceImpl_8", "scm-bid-business", new Object[0]), bidProject.getString("name"));
            msgParam.put("content", null);
            // The notify type is looked up for the createbiddeci scene on bid_decision, the same
            // scene as tplScene.
            String notifyType = MessageChannelUtil.getNotifyType("createbiddeci", "bid_decision");
            // Title and content are null in the parameters, so the message text comes from the
            // createbiddeci template scene.
            MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
        }
    }

}
