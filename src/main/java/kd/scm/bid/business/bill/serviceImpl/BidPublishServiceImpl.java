/*
 * Builds and updates bid-publish bills for a bid project, serving both the "bid" and "rebm"
 * applications; the application is the prefix of the project's entitytypeid before the first
 * underscore. createPublishBill is the main path. It loads the project, builds a new bill from the
 * project's dates, sections, suppliers and purchase lines (or from an audited supplier invitation
 * when one exists), numbers the round, saves the bill, and then copies tender document files in a
 * new transaction. The other methods read publish bills by project or id, change their status and
 * round counters, decide whether republishing is allowed, create next-step bills and send a to-do
 * message. toChinese renders round numbers with localized numeral characters for the round label.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidPublishService;
import kd.scm.bid.business.bill.other.PublicAndPartnerDeal;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.business.util.BidProjectChgCreatorUtils;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidPubStrategyEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 招标发标接口行为
 */
public class BidPublishServiceImpl extends BidServiceImpl implements IBidPublishService {

    /**
     * Attachment field of the list description subentry, copied row by row in createBidListEntrys.
     */
    private static final String LISTENTRY_ATTCHMENT = "fbasedataid";
    private static final String EVALUATE_DECIDE_WAY = "evaluatedecideway";
    private static final String APPROACH_DATE = "approachdate";
    private static final String BILL_STATUS = "billstatus";
    /**
     * Section and supplier-row fields added to the project and supplier invitation loads in
     * createPublishBill; setSupplierEntry and the section loop read these fields, so a field they
     * read must be listed here.
     */
    private static final String selectSectionString = "bidmode,bidsection,bidsection.seq,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry."
    		+ "suppliercontact,supplierentry.contactphone,supplierentry.suppliercomment,supplierentry.supplierstatistic,supplierentry.tenderstatus,"
    		+ "supplierentry.invitationstatus,supplierentry.invalidflag,supplierentry.isnew,supplierentry.projectpartner,supplierentry.suppliersecdeposit,supplierentry.isrecommend";

    /**
     * Looks the entry type up by name among the entity types of the bid_bidpublish metadata, which
     * createBidPublishType supplies.
     */
    public DynamicObjectType getEntryType(String entryName) {
        MainEntityType mainType = this.createBidPublishType();
        return mainType.getAllEntities().get(entryName);
    }

    /**
     * Passes null params, so createPublishBill applies no field overrides and does not treat the
     * call as a re-tender when it chooses which document files to copy.
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
        createPublishBill(bidProject, null, lastStep);

    }

    @Override
    public void createByLastStep(DynamicObject bidProject, Map<String, Object> params, BidStepEnum lastStep) {
        createPublishBill(bidProject, params, lastStep);
    }

    /**
     * 创建商务发标单
     *
     * @param bidProject
     * @param params
     * @param lastStep
     */
    public void createPublishBill(DynamicObject bidProject, Map<String, Object> params, BidStepEnum lastStep) {
        // 一、基本信息
        DynamicObjectType bidPublishObjectType = EntityMetadataCache.getDataEntityType("bid_bidpublish");
        // Loads the project first under the generic bid_project entity, only to read entitytypeid;
        // for example "rebm_project" gives appId "rebm", which selects the rebm bill and project
        // types below.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
        String appId = project.getString("entitytypeid").split("_")[0];
        String bidProjectEntityName = "bid_project";
        if ("rebm".equals(appId)) {
            bidPublishObjectType = EntityMetadataCache.getDataEntityType("rebm_bidpublish");
            bidProjectEntityName = "rebm_project";
        }
        // Reloads the project under the application's own entity with an explicit field list;
        // every bidProject.get below depends on a field named here or in selectSectionString.
        bidProject = BusinessDataServiceHelper.loadSingle(
                bidProject.getPkValue(), bidProjectEntityName,
                "id,org,billno,bidopendeadline,biddecisiondate,"
                        + "bidevaluationdate,approachdate,bidpublishdate,"
                        + "answerquestiontime,busbackbidtime,"
                        + "isseparatedoc,bidrollsection,bidrollsection.rollsectionname,"
                        + "bidrollsection.seq,currency,evaluatedecideway,"
                        + "entitytypeid," + selectSectionString);
        DynamicObject bidPublish = new DynamicObject(bidPublishObjectType);
        // entitytypeid is set only for the two known applications; any other prefix leaves it
        // unset.
        if ("bid".equals(appId)) {
            bidPublish.set("entitytypeid", "bid_bidpublish");
        } else if ("rebm".equals(appId)) {
            bidPublish.set("entitytypeid", "rebm_bidpublish");
        }
        bidPublish.set("bidproject", bidProject.getPkValue());
        bidPublish.set("org", bidProject.get("org"));
        bidPublish.set("billno", bidProject.get("billno"));
        bidPublish.set("backbidway", project.get("backbidway"));
        bidPublish.set("bidopentype", project.get("bidopentype"));
        bidPublish.set("currency", bidProject.get("currency"));
        // The 0L default marks a first publish; a "sourcepublish" entry in params replaces it in
        // the loop below.
        bidPublish.set("sourcepublish", 0L);//第一次发标时默认为0L
        // Each param key is written straight onto the bill as a field name, so it must exist on
        // the bill type; "isAgain" is skipped because it is not a bill field and is read later
        // when choosing the document to copy files from.
        if (!CollectionUtils.isEmpty(params)) {
            for (Map.Entry<String, Object> paramsMap : params.entrySet()) {
                String key = paramsMap.getKey();
                if (key.equals("isAgain")) {
                    continue;
                }
                bidPublish.set(key, paramsMap.getValue());
            }
        }
        // Round label: a sourcepublish of 0 gives round one; otherwise the project's existing
        // publish bills are counted and one is added, so two earlier bills give round three.
        Long sourcepublish = bidPublish.getLong("sourcepublish");
        if (sourcepublish != null && sourcepublish.toString().equals("0")) {
            bidPublish.set("publishtimes", String.format(
                    ResManager.loadKDString("第%s轮发标", "BidPublishServiceImpl_22", "scm-bid-business", new Object[0]),
                    toChinese("1")));
        } else {
            //重新发标生成发标轮次加1
            QFilter bidFilter = new QFilter("bidproject", QCP.equals, bidProject.getPkValue());
            // The count uses only the project filter, so bills in any status are included.
            DynamicObject[] historyBidpubs = BusinessDataServiceHelper.load(appId + "_bidpublish", "id", bidFilter.toArray());
            int publishtimes = 0;
            if (historyBidpubs != null) {
                publishtimes = historyBidpubs.length;
            }
            bidPublish.set("publishtimes", String.format(
                    ResManager.loadKDString("第%s轮发标", "BidPublishServiceImpl_22", "scm-bid-business", new Object[0]),
                    toChinese("" + (publishtimes + 1))));
        }
        // 得到对应责任人
        HashMap<String, DynamicObject> creatorMap = BidProjectChgCreatorUtils.getCreator(bidProject);
        // The creator comes from the map entry under key "05"; if that entry is absent, the
        // creator is set to null.
        DynamicObject creator = creatorMap.get("05");
        // 制单人、制单日期、单据状态
        bidPublish.set("creator", creator);
        bidPublish.set("createtime", new Date());
        // Every new bill starts in DISBEGIN status, which checkUnStarted and checkRePublish test
        // for.
        bidPublish.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
        // 补充信息设置评标方式
        QFilter filter = new QFilter("bidproject", QCP.equals, bidProject.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDITED.getVal());
        DynamicObject bidDocumentEdit = null;
        // For rebm the list entries are loaded as well, because createBidListEntrys copies them
        // from this same document.
        if ("rebm".equals(appId)) {
            bidDocumentEdit = BusinessDataServiceHelper
                    .loadSingle("rebm_biddocument_edit",
                            String.join(
                                    ",",
                                    EVALUATE_DECIDE_WAY,
                                    "listentry,listentry_sectionname,listentry_listbill,listentry_resume,listentry_description"),
                            new QFilter[]{filter, billStatusFilter});
        } else {
            bidDocumentEdit = BusinessDataServiceHelper.loadSingle(
                    "bid_biddocument_edit", EVALUATE_DECIDE_WAY,
                    new QFilter[]{filter, billStatusFilter});
        }
        //投标邀请
        DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id,entitytypeid", new QFilter[]{filter, billStatusFilter});
        // The invitation is first read under bid_supplierinvitation only for its id and
        // entitytypeid, then reloaded under the entity its prefix names, with the source bill,
        // step and section fields.
        if (supplierInvitation != null) {
            if ("rebm".equals(supplierInvitation.getString("entitytypeid").split("_")[0])) {
                supplierInvitation = BusinessDataServiceHelper.loadSingle("rebm_supplierinvitation", "id,sourcebillid,bidstep," + selectSectionString,
                 new QFilter[]{filter, billStatusFilter});
                } else {
                    supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id,sourcebillid,bidstep," + selectSectionString,
                    new QFilter[]{filter, billStatusFilter});
                }
        }
        // 评标方式优先取已审核的招标文件，否则取项目
        if (bidDocumentEdit != null) {
            // An audited document takes precedence; if it exists but has no evaluation method, the
            // field stays unset and the project's value is not used.
            DynamicObject evaluateDecideWay = bidDocumentEdit
                    .getDynamicObject(EVALUATE_DECIDE_WAY);

            if (evaluateDecideWay != null)
                bidPublish.set("evaluatedecideway", evaluateDecideWay);
        } else {
            DynamicObject eva = bidProject.getDynamicObject("evaluatedecideway");
            if (eva != null) {
                bidPublish.set("evaluatedecideway", eva);
            }
        }

        // 默认来源为新建
        bidPublish.set("source", "new");

        // Linking to an invitation resets rounds to 0; the re-tender branch below may raise it.
        if (supplierInvitation != null) {
            // 供应商邀请单
            bidPublish.set("supplierinvitationid", supplierInvitation.getPkValue());
            bidPublish.set("rounds", 0);
            // 发标是否再次招标
            if (isAgainSupplierInvitation(supplierInvitation)) {
                // 如果是再次招标的话将已经生成的发标单失效并取该发标单的轮次和发标单递增发标
                DynamicObject hisBidPublish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id,billstatus,rounds,isnewbill", new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("isnewbill", "=", true) });
                // Re-tender: the project's current new bill becomes the source, its status is kept
                // in sourcebillstatus and its rounds plus one is used. It is flagged as not new
                // and saved at once, ahead of the new bill's own save.
                if (hisBidPublish != null) {
                    bidPublish.set("sourcepublish", hisBidPublish.getPkValue());
                    bidPublish.set("sourcebillstatus", hisBidPublish.getString("billstatus"));
                    bidPublish.set("rounds", hisBidPublish.getInt("rounds") + 1);
                    hisBidPublish.set("isnewbill", false);
                    SaveServiceHelper.save(new DynamicObject[] { hisBidPublish });
                    
                    // The label is recomputed because sourcepublish now holds the previous bill's
                    // id, so the count-plus-one branch applies; for example three existing bills
                    // give round four.
                    Long sourcepublish_new = (Long) bidPublish.get("sourcepublish");
                    String publishtimesStr = ResManager.loadKDString("第%s轮发标", "BidPublishServiceImpl_22",
                            "scm-bid-business", new Object[0]);
                    Integer publishtimes = 0;
                    if (sourcepublish_new != null && sourcepublish_new.toString().equals("0")) {
                    	publishtimes = 1;
                    } else {
                    	//重新发标生成发标轮次加1
                    	QFilter bidFilter = new QFilter("bidproject", QCP.equals, bidProject.getPkValue());
                    	DynamicObject[] historyBidpubs = BusinessDataServiceHelper.load(appId + "_bidpublish", "id", bidFilter.toArray());
                    	if (historyBidpubs != null) {
                    		publishtimes = historyBidpubs.length;
                    	}
                    	publishtimes += 1;
                    }
                    bidPublish.set("publishtimes", String.format(publishtimesStr, toChinese("" + publishtimes)));
                }
                // - 供应商邀请的投标环节
                bidPublish.set("bidstep", supplierInvitation.getString("bidstep"));
                // Marks the bill as coming from a re-tender invitation instead of the default
                // "new".
                bidPublish.set("source", "resupplierInvitation");
            }
        }
        // 项目id加时间戳
        bidPublish.set("projecttime", bidProject.getPkValue().toString() + "" + new Date().getTime());

        // 设置新单
        bidPublish.set("isnewbill", true);
        // 设置实际时间
        bidPublish.set("bidopendeadline", bidProject.get("bidopendeadline"));
        // The actual-date fields and the planned-date fields are both filled from the same project
        // dates at creation.
        bidPublish.set("bidevaluationdate",
                bidProject.get("bidevaluationdate"));
        bidPublish.set("biddecisiondate",
                bidProject.get("biddecisiondate"));
        bidPublish.set("approachdate", bidProject.get(APPROACH_DATE));
        bidPublish.set("planbidpublishdate", bidProject.get("bidpublishdate"));
        bidPublish.set("answerquestiondeadline",
                bidProject.get("answerquestiontime"));
        // 设置计划时间
        bidPublish.set("planbidpublishdate1", bidProject.get("bidpublishdate"));
        bidPublish.set("plananswerquestiontime",
                bidProject.get("answerquestiontime"));
        bidPublish.set("planbidopendeadline",
                bidProject.get("bidopendeadline"));
        bidPublish.set("busbackbidtime", bidProject.get("busbackbidtime"));
        bidPublish.set("planbidevaluationdate",
                bidProject.get("bidevaluationdate"));
        bidPublish.set("planbiddecisiondate",
                bidProject.get("biddecisiondate"));

        // 获取标段明细
        DynamicObjectCollection sections = null;
        // Sections come from the invitation when there is one; without one, public bidding uses
        // the project's bidsection and other modes use bidrollsection, and supplierInvitationFlag
        // turns false.
        DynamicObject bidMode = bidProject.getDynamicObject("bidmode");
        boolean publicBiddingFlag = BidModeHelper.isPublicBiddingByModel(bidMode);
        boolean supplierInvitationFlag = true;//是否邀请过供应商：true,有,false,没有
        if (supplierInvitation != null) {
            sections = supplierInvitation.getDynamicObjectCollection("bidsection");
        } else {
            if (publicBiddingFlag) {
                sections = bidProject.getDynamicObjectCollection("bidsection");
            } else {
                sections = bidProject.getDynamicObjectCollection("bidrollsection");
            }
            supplierInvitationFlag = false;
        }

        PublicAndPartnerDeal partnerDeal = new PublicAndPartnerDeal();
        // Each source section adds one bidsection row to the bill, carrying its supplier rows and
        // purchase details.
        for (DynamicObject section : sections) {
            DynamicObjectCollection supplierSectionCol = bidPublish.getDynamicObjectCollection("bidsection");
            DynamicObject supplierSection = supplierSectionCol.addNew();
            // 供应商行
            DynamicObjectCollection projSuppliers = null;
            // Without an invitation, supplier rows are read only from non-public roll sections, so
            // public bidding with no invitation yields sections with no suppliers.
            if (supplierInvitation == null || bidMode == null) {//没有邀请过的项目,或者没有招标模式的项目
                if (publicBiddingFlag) {
                    supplierSection.set("sectionname", section.get("sectionname"));
                    supplierSection.set("seq", section.get("seq"));
                } else {
                    supplierSection.set("sectionname", section.get("rollsectionname"));
                    supplierSection.set("seq", section.get("seq"));
                    projSuppliers = section.getDynamicObjectCollection("supplierentry");
                }
            } else {
                supplierSection.set("sectionname", section.get("sectionname"));
                supplierSection.set("seq", section.get("seq"));
                projSuppliers = section.getDynamicObjectCollection("supplierentry");
            }
            DynamicObjectCollection supplierEntryCol = supplierSection.getDynamicObjectCollection("supplierentry");

            if (projSuppliers != null && projSuppliers.size() > 0) {
                // Set as soon as a section has source supplier rows, even if the filter below adds
                // none of them.
                bidPublish.set("needflagnewsupplier", 1);
                int i = 0;
                for (DynamicObject supplier : projSuppliers) {
                    DynamicObject sup = supplier.getDynamicObject("supplier");
                    // Rows with no supplier are skipped, and when the project has no bid mode no
                    // supplier row is added at all.
                    if (bidMode != null && sup != null) {//有招标模式且行上有供应商
                        // With an invitation under non-public bidding, only rows marked
                        // isrecommend are copied. seq counts copied rows only: rows A
                        // (recommended), B (not) and C (recommended) get seq 1 and 2.
                        if (!publicBiddingFlag && supplierInvitation != null) {//非公开招标且邀请过供应商，只加载“推荐为投标人”的单据行
                            if (supplier.getBoolean("isrecommend")) {
                                DynamicObject supplierEntry = supplierEntryCol.addNew();
                                i++;
                                supplierEntry.set("seq", i);
                                setSupplierEntry(publicBiddingFlag, supplierInvitationFlag, supplierEntry, supplier);
                                partnerDeal.dealPartner(supplierEntry, bidProject, supplier, appId);
                            }
                        } else {//其他情况加载全部供应商行
                            DynamicObject supplierEntry = supplierEntryCol.addNew();
                            i++;
                            supplierEntry.set("seq", i);
                            setSupplierEntry(publicBiddingFlag, supplierInvitationFlag, supplierEntry, supplier);
                            partnerDeal.dealPartner(supplierEntry, bidProject, supplier, appId);
                        }

                    }
                }
            }
            // 采购清单
            MainEntityType projectType = EntityMetadataCache.getDataEntityType(appId + "_project");
            // The full project is reloaded on every pass of the section loop to reach each
            // section's projectentry lines.
            DynamicObject bidProjectData = BusinessDataServiceHelper.loadSingle(bidProject.getString("id"), projectType);
            DynamicObjectCollection bidSections = bidProjectData.getDynamicObjectCollection("bidsection");
            DynamicObjectCollection projentrys = null;
            // Project sections are matched by name (the roll section name for roll sections); if
            // several match, the last one wins, and no match leaves the section without purchase
            // details.
            for (DynamicObject bidSection : bidSections) {
                if (supplierInvitation != null) {
                    if (StringUtils.equals(section.getString("sectionname"), bidSection.getString("sectionname"))) {
                        projentrys = bidSection.getDynamicObjectCollection("projectentry");
                    }
                } else {
                    if (publicBiddingFlag) {
                        if (StringUtils.equals(section.getString("sectionname"), bidSection.getString("sectionname"))) {
                            projentrys = bidSection.getDynamicObjectCollection("projectentry");
                        }
                    } else {
                        if (StringUtils.equals(section.getString("rollsectionname"), bidSection.getString("sectionname"))) {
                            projentrys = bidSection.getDynamicObjectCollection("projectentry");
                        }
                    }
                }
            }
            DynamicObjectCollection purDetails = supplierSection.getDynamicObjectCollection("projectdetail");

            // Purchase lines are copied field by field, keeping each source line's seq.
            if (projentrys != null) {
                for (DynamicObject projentry : projentrys) {
                    DynamicObject plPurDetail = purDetails.addNew();
                    plPurDetail.set("seq", projentry.get("seq"));
                    plPurDetail.set("materialid", projentry.get("materialid"));
                    plPurDetail.set("materialdes", projentry.getString("materialdes"));
                    plPurDetail.set("baseunit", projentry.getDynamicObject("baseunit"));
                    plPurDetail.set("qty", projentry.getString("qty"));
                    plPurDetail.set("purentrycontent", projentry.get("purentrycontent"));
                    plPurDetail.set("purentryproject", projentry.get("purentryproject"));
                    plPurDetail.set("controlamount", projentry.get("controlamount"));
                    plPurDetail.set("planamount", projentry.get("planamount"));
                    plPurDetail.set("nottaxplanamount", projentry.get("nottaxplanamount"));
                    // The importtext2 field always gets the same literal text.
                    plPurDetail.set("importtext2", "importtext2");
                    // 房地产业务
                    if (StringUtils.equals("rebm", appId)) {
                        // Only rebm bills carry list number, list name and resource item.
                        plPurDetail.set("listnumber", projentry.get("listnumber"));// 清单编号
                        plPurDetail.set("listname", projentry.get("listname"));// 清单名称
                        plPurDetail.set("resourceitem", projentry.get("resourceitem"));// 资源项
                    }
                }
            }
        }
        // 保存商务发标
        Long id = ID.genLongId();
        // The id is generated before saving so that the file copy below can target the new bill.
        bidPublish.set("id", id);
        //清单明细生成
        if ("rebm".equals(appId)) {
            // Only rebm copies list entries, from the audited document loaded above; a null
            // document is skipped inside.
            createBidListEntrys(bidDocumentEdit, bidPublish);
        }
        // The bill is saved before, and outside, the file-copy transaction, so a rollback there
        // does not remove it.
        SaveServiceHelper.save(new DynamicObject[]{bidPublish});
        // 复制文件
        try (TXHandle h = TX.requiresNew()) {
            // The document lookup always uses bid_biddocument_edit; the target application for the
            // copy is taken from the found document's entitytypeid.
            try {
                Object isAgain = null;
                DynamicObject biddocument;
                //再次招标时只取已审核的招标文件
                if (params != null && !params.isEmpty()) {
                    isAgain = params.get("isAgain");
                }
                // An isAgain param of "1" restricts the source to the audited document; otherwise
                // the project's document in any status is used.
                if (params != null && !params.isEmpty() && isAgain != null && "1".equals(isAgain.toString())) {
                    biddocument = BusinessDataServiceHelper
                            .loadSingle("bid_biddocument_edit", "id,entitytypeid", new QFilter[] { filter, billStatusFilter });
                } else {
                    biddocument = BusinessDataServiceHelper.loadSingle("bid_biddocument_edit", "id,entitytypeid",
                            new QFilter[] { filter });
                }
                if (biddocument != null) {

                    String entitytypeId = (String) biddocument.get("entitytypeid");
                    boolean isseparatedoc = bidProject.getBoolean("isseparatedoc");
                    // isseparatedoc selects the helper for separate documents; either helper
                    // copies "all" files into "<app>_bidpublish" under the new id.
                    if (isseparatedoc) {
                        BidFileHelper.copyBidDocumentFileToBillExpComAndTech(BidUtils.getAppID(entitytypeId),
                                biddocument.get("id"), "all",
                                BidUtils.getAppID(entitytypeId) + "_" + "bidpublish", id);
                    } else {
                        BidFileHelper.copyBidDocumentFileToBill(BidUtils.getAppID(entitytypeId),
                                biddocument.get("id"), "all",
                                BidUtils.getAppID(entitytypeId) + "_" + "bidpublish", id);
                    }
                }
            } catch (Throwable e) {
                // Any failure marks only the requiresNew transaction for rollback and is rethrown
                // to the caller.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 设置供应商行，供应商信息
     *
     * @param publicBiddingFlag
     * @param supplierInvitationFlag
     * @param supplierEntry
     * @param supplier
     */
    public void setSupplierEntry(boolean publicBiddingFlag, boolean supplierInvitationFlag, DynamicObject supplierEntry, DynamicObject supplier) {
        // Contact, comment, statistic and deposit fields are copied as they are, whatever the
        // source.
        supplierEntry.set("supplier", supplier.get("supplier"));
        supplierEntry.set("suppliercontact", supplier.get("suppliercontact"));
        supplierEntry.set("contactphone", supplier.get("contactphone"));
        supplierEntry.set("suppliercomment", supplier.get("suppliercomment"));
        supplierEntry.set("supplierstatistic", supplier.get("supplierstatistic"));
        supplierEntry.set("suppliersecdeposit", supplier.get("suppliersecdeposit"));
        // Only invitation rows carry invalidflag, which is turned from a boolean into 1 or 0; a
        // null value leaves the field unset.
        if (supplierInvitationFlag && supplier.get("invalidflag") != null) {
            int inValidFlag = 0;
            if (supplier.getBoolean("invalidflag")) {
                inValidFlag = 1;
            }
            supplierEntry.set("invalidflag", inValidFlag);
        }
        if (supplierInvitationFlag) {
            String tenderStatus = supplier.getString("tenderstatus");
            // tenderstatus is copied only from invitation rows, and only when it is non-empty and
            // contains no "-".
            if (!StringUtils.isEmpty(tenderStatus) && !tenderStatus.contains("-")) {
                supplierEntry.set("tenderstatus", supplier.getString("tenderstatus"));
            }
        }
        // Every new supplier row starts with the KEEP publish strategy.
        supplierEntry.set("pubstrategy", BidPubStrategyEnum.KEEP.getValue());
        // isfromproject is true only when the row comes from a project roll section, meaning no
        // invitation and non-public bidding.
        if (supplierInvitationFlag) {
            supplierEntry.set("isfromproject", false);
        } else {
            if (publicBiddingFlag) {
                supplierEntry.set("isfromproject", false);
            } else {
                supplierEntry.set("isfromproject", true);
            }
        }
        //默认未下载
        supplierEntry.set("isdowndoc", "NOTDOWN");
    }

    /**
     * 创建标段实体类型
     */
    @Override
    public EntityType createSectionType() {
        // Looks up the "bidsection" entity type of bid_bidpublish, even when the bill being built
        // is a rebm bill.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_bidpublish");
        return mainType.getAllEntities().get("bidsection");
    }

    /**
     * 创建商务发标类型
     */
    @Override
    public MainEntityType createBidPublishType() {
        // Always the bid_bidpublish type; createPublishBill picks the rebm type separately.
        return EntityMetadataCache.getDataEntityType("bid_bidpublish");
    }

    /**
     * 创建供应商实体类型
     */
    @Override
    public EntityType createSupplierEntryType() {
        // Looks up "supplierentry" by name among the entity types of bid_bidpublish.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_bidpublish");
        return mainType.getAllEntities().get("supplierentry");
    }

    /**
     * @param billId 项目id
     */
    @Override
    public void generatorNextStepBill(Object billId) {
        // The project is loaded under bid_project; the bid-open and evaluation flags are tested
        // separately, so both next-step bills may be created, with bid open first.
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(billId, "bid_project");

        // 判断开标环节
        boolean isBidOpen = mainObj.getBoolean("bidopen");
        if (isBidOpen) {
            IBidOpenService bidOpenService = new BidOpenServiceImpl();
            bidOpenService.createNextStep(mainObj, BidStepEnum.BidPublish);

        }
        // 判断评标环节
        boolean isBidEvaluation = mainObj.getBoolean("bidevaluation");
        if (isBidEvaluation) {
            IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();
            bidEvaluationService.createNextStep(mainObj, BidStepEnum.BidPublish);
        }
    }

    /**
     * 根据唯一id修改发标管理状态
     */
    @Override
    public void saveBidPublishInvalidStatus(String billId) {
        // Sets INVALID directly, without recording the previous status in sourcebillstatus as
        // updateBidPublishStatusById does.
        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(billId, "bid_bidpublish", "id,billstatus,bidproject.id");
        bidPublish.set("billstatus", BillStatusEnum.INVALID.getVal());
        SaveServiceHelper.save(new DynamicObject[]{bidPublish});

    }

    /**
     * 根据唯一id修改已发标状态
     */
    @Override
    public void saveBidPublishPublishStatus(String billId) {
        // The actual publish date is stamped with the current time at the moment of publishing.
        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(billId, "bid_bidpublish", "id,billstatus,realbidpublishdate");
        Date realpublishbiddate = new Date();
        bidPublish.set("billstatus", BillStatusEnum.PUBLISHED.getVal());
        bidPublish.set("realbidpublishdate", realpublishbiddate);
        SaveServiceHelper.save(new DynamicObject[]{bidPublish});

    }

    /**
     * 检查是否可以重新发标
     */
    @Override
    public boolean checkRePublish(Object bidProjectId) {
        // Republishing is decided by the first bid-open row, or, if there is none, the first
        // decision row.
        QFilter filter = new QFilter("bidproject", QCP.equals, bidProjectId);
        DynamicObject[] bidOpenCol = BusinessDataServiceHelper.load(
                "bid_bidopen", "billno.bidproject,billstatus", new QFilter[]{filter});
        DynamicObject[] bidDocumentEditCol = BusinessDataServiceHelper.load(
                "bid_biddocument_edit", "billno.bidproject,billstatus", new QFilter[]{filter});
        // With no document edit bill, the document counts as audited.
        String editStatus = BillStatusEnum.AUDITED.getVal();
        if (bidDocumentEditCol != null && bidDocumentEditCol.length > 0) {
            editStatus = bidDocumentEditCol[0].getString(BILL_STATUS);
        }
        // Bid open in DISBEGIN allows republishing only if the document is audited; OPEN forbids
        // it; any other status allows it.
        if (bidOpenCol.length != 0) {
            String billStatus = bidOpenCol[0].getString(BILL_STATUS);
            if (StringUtils.equals(BillStatusEnum.DISBEGIN.getVal(), billStatus)) {
                if (StringUtils.equals(BillStatusEnum.AUDITED.getVal(), editStatus))
                    return true;
                return false;
            } else if (StringUtils.equals(BillStatusEnum.OPEN.getVal(), billStatus)) {
                return false;
            } else
                return true;
        }
        {
            // With no bid open, a decision in DISBEGIN with an audited document allows
            // republishing and any other decision status forbids it; with neither bill present the
            // result is true.
            DynamicObject[] biddecisionCol = BusinessDataServiceHelper.load(
                    "bid_decision", "billno.bidproject,billstatus", new QFilter[]{filter});
            if (biddecisionCol.length != 0) {
                String billStatus = biddecisionCol[0].getString(BILL_STATUS);
                if (StringUtils.equals(BillStatusEnum.DISBEGIN.getVal(), billStatus)) {
                    if (StringUtils.equals(BillStatusEnum.AUDITED.getVal(), editStatus))
                        return true;
                    return false;
                }
                return false;
            }
        }
        return true;
    }


    /**
     * 根据projectId获取发标（排除作废和废弃的数据）
     *
     * @return
     */
	@Override
	@SdkDeprecated 
	public DynamicObject getBidPublishByProjectId(Long projectId, String selectedFields) {
		// Statuses "X" and "J" are excluded from the lookup.
		QFilter qFilter = new QFilter("bidproject.id", QCP.equals, projectId);
		QFilter qFilterOne = new QFilter("billstatus", QCP.not_equals, "X").and(new QFilter("billstatus", QCP.not_equals, "J"));
		// With a field list this returns a plain query row; without one it loads the full bill.
		if(StringUtils.isNotEmpty(selectedFields)) {
			return QueryServiceHelper.queryOne("bid_bidpublish", selectedFields, new QFilter[] { qFilter,qFilterOne});
		}else {
			return BusinessDataServiceHelper.loadSingle("bid_bidpublish",new QFilter[] { qFilter,qFilterOne});
		}
	}

    /**
     * 通过唯一ID更新单据状态
     *
     * @param billId
     * @param status
     */
    @Override
    public void updateBidPublishStatusById(Object billId, String status) {
        // Loads the bill together with the project fields needed for the round count and the
        // status history.
        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(billId, "bid_bidpublish",
                "id,billstatus,sourcebillstatus,realbidpublishdate,isnewbill,bidproject.id,"
                        + "bidproject.currentstep,bidproject.billstatus,rounds,listrounds,bidstep");// 发标单
        // 非调整状态的时候设置状态 调整后的变成无效单轮次不累计
        if (!status.equals(BillStatusEnum.ADJUSTING.getVal())) {
            // 获取已作废的发标单的轮次
            DynamicObject[] publishs = BusinessDataServiceHelper.load("bid_bidpublish", "id", new QFilter[]{
                    new QFilter("billstatus", QCP.equals, "X"),
                    new QFilter("bidproject.id", QCP.in, bidPublish.getDynamicObject("bidproject").getPkValue()),
                    new QFilter("sourcebillstatus", QCP.not_equals, BillStatusEnum.DISBEGIN.getVal()),
                    new QFilter("id", QCP.not_equals, bidPublish.getPkValue())});
            // Round = other bills of this project in status "X" whose sourcebillstatus is not
            // DISBEGIN, plus one; two such bills give rounds 3 and a listrounds label of round
            // three. This step is skipped for ADJUSTING, so that status leaves the counters
            // unchanged.
            int length = publishs.length + 1;
            bidPublish.set("rounds", length);
            bidPublish.set("listrounds", String.format(
                    ResManager.loadKDString("第%s轮发标", "BidPublishServiceImpl_22", "scm-bid-business", new Object[0]),
                    toChinese("" + length)));
            // 保存作废前的单据状态
            if (!bidPublish.getString("billstatus").equals(BillStatusEnum.INVALID.getVal())) {
                // The status before invalidation is kept, and is not overwritten when the bill is
                // already INVALID.
                bidPublish.set("sourcebillstatus", bidPublish.getString("billstatus"));
            }
        }
        // Every status change also clears the new-bill flag that createPublishBill uses to find
        // the current bill.
        bidPublish.set("billstatus", status);// 单据状态
        bidPublish.set("isnewbill", false);// 非新单
        SaveServiceHelper.save(new DynamicObject[]{bidPublish});
    }

    /**
     * 判断发标单是否在发标前状态
     */
    @Override
    public boolean checkUnStarted(Object bidProjectPK) {
        // Same "X"/"J" exclusion as getBidPublishByProjectId.
        QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidProjectPK);
        QFilter qFilterOne = new QFilter("billstatus", QCP.not_equals, "X").and(new QFilter("billstatus", QCP.not_equals, "J"));
        DynamicObject object = QueryServiceHelper.queryOne(this.getFormId(), BILL_STATUS, new QFilter[]{qFilter, qFilterOne});
        // True when no bill exists or the bill is still DISBEGIN; any other status gives false.
        if (object != null) {
            if (BillStatusEnum.DISBEGIN.getVal().equals(object.get(BILL_STATUS))) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 获取FormId
     */
    @Override
    public String getFormId() {
        return "bid_bidpublish";
    }

    /**
     * 本方法为了保存答疑截至时间
     *
     * @param bidProjectId
     * @param date
     * @param field
     */
    @Override
    public void saveAnswerDeadline(Object bidProjectId, Date date, String field) {
        // The project id arrives as an Object and is parsed from its string form, so a non-numeric
        // value throws NumberFormatException.
        Long bidIdLong = Long.parseLong(bidProjectId.toString());
        QFilter bidProjectFilter = new QFilter("bidproject", QCP.equals, bidIdLong);
        // INVALID and ADJUSTING bills are ignored when choosing the bill to update.
        QFilter billstatusFilter = new QFilter("billstatus", QCP.not_in, Arrays.asList(BillStatusEnum.INVALID.getVal(), BillStatusEnum.ADJUSTING.getVal()));
        // The field name is used both in the select list and in the write, and nothing is saved
        // when no bill matches.
        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id," + field, new QFilter[]{bidProjectFilter, billstatusFilter});
        if (bidPublish != null) {
            bidPublish.set(field, date);
            SaveServiceHelper.save(new DynamicObject[]{bidPublish});
        }
    }

	/*
	 * 通过发标单id获取发标单
	 */
	@Override
	public DynamicObject getBidPublishById(Long id, String field) {
		// Returns a plain query row holding only the requested fields.
		QFilter qFilter = new QFilter("id", QCP.equals, id);
		return QueryServiceHelper.queryOne(this.getFormId(), field, new QFilter[] { qFilter });
	}

    /**
     * 暂做字段校验使用
     *
     * @param parentId
     * @param id
     * @param billName
     * @return
     */
    @Override
    public DynamicObject getBidPublishUnique(Long parentId, Long id, String billName) {
        // Finds another bill (a different id) with the same source bill that is not INVALID, in
        // the entity named by billName; null means there is none.
        QFilter qFilter = new QFilter("id", QCP.not_equals, id);
        qFilter.and(new QFilter("sourcepublish", QCP.equals, parentId));
        /*发标单状态只判断无效的，花名册状态默认就是无效的，不用判断*/
        qFilter.and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.INVALID.getVal()));
        return QueryServiceHelper.queryOne(billName, "id", new QFilter[]{qFilter});
    }

    /**
     * 根据发标单ID返回发标单，业务实体可能是bid_bidpublish,也可能是rebm_bidpublish,因此按实体类型加载。
     *
     * @param id
     * @return
     */
    @Override
    public DynamicObject getBidPublishById(Long id) {
        // A first light load under bid_bidpublish reads entitytypeid; the bill is then reloaded in
        // full under that type, and any unknown type falls back to bid_bidpublish.
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(id, "bid_bidpublish", "id,entitytypeid");
        String entitytypeid = tempObj.getString("entitytypeid");
        if ("bid_bidpublish".equals(entitytypeid)) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("bid_bidpublish");
            return BusinessDataServiceHelper.loadSingle(id, type);
        } else if ("rebm_bidpublish".equals(entitytypeid)) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("rebm_bidpublish");
            return BusinessDataServiceHelper.loadSingle(id, type);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_bidpublish");
        return BusinessDataServiceHelper.loadSingle(id, type);

    }

    /**
     * Sends the "createbidpublish" to-do message to project members for the project's bill whose
     * status is not "X".
     */
    public void sendMessage(DynamicObject bidProjectF7) {
        // The project entity name is resolved for this class through FormTypeConstants.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(),
                FormTypeConstants.getFormConstant("project", this.getClass()));
        String appid = bidProject.getString("entitytypeid").split("_")[0];

        // Read at the root organization for the project's application; when the "msg" parameter is
        // off, nothing is sent.
        boolean enable = SystemParamHelper.getSystemParameter(appid, OrgUnitHelper.ROOT_ORG_ID, "msg");
        //未启用消息参数时不发送
        if (!enable) {
            return;
        }

        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(
                FormTypeConstants.getFormConstant("bidpublish", this.getClass()), "id",
                new QFilter[]{new QFilter("bidproject.id", QCP.equals, bidProject.getPkValue()),
						new QFilter("billstatus", QCP.not_equals, "X")});
        String channelSubject = String.format(ResManager.loadKDString("您好，您有一条<%s>业务待办消息，请及时处理。",
                "BidPublishServiceImpl_23", "scm-bid-business", new Object[0]), bidProject.getString("name"));
        // Message parameters: the bill's form id follows the application, and formId and pkId are
        // named as the URL parameters.
        HashMap<String, Object> msgParam = new HashMap<String, Object>();
        msgParam.put("tplScene", "createbidpublish");// 场景编码
        if ("bid".equals(appid)) {
            msgParam.put("formId", "bid_bidpublish");// 业务实体ID
        } else {
            msgParam.put("formId", "rebm_bidpublish");// 业务实体ID
        }
        msgParam.put("appId", appid);
        msgParam.put("id", bidPublish.getPkValue());// 单据id
        msgParam.put("pkId", bidPublish.getPkValue());
        msgParam.put("title", null);// 自定义消息标题
        msgParam.put("operation", "save");// 操作标识

        msgParam.put("urlParams", Arrays.asList(new String[]{"formId", "pkId"}));
        DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");

        HashSet<DynamicObject> memberSet = new HashSet<DynamicObject>();

        List<Long> receiveUserIds = new ArrayList<Long>();

        // Recipients are members whose comma-separated respbusiness list contains "05"; the
        // HashSet drops a user listed more than once.
        for (DynamicObject member : memberColl) {

            String[] values;
            if (member.getString("respbusiness") != null && (values = member.getString("respbusiness").split(",")) != null
                    && values.length > 0) {
                for (int m = 0; m < values.length; m++) {
                    if ("05".equals(values[m])) {
                        memberSet.add(member.getDynamicObject("user"));
                    }
                }
            }
        }
        if (!memberSet.isEmpty()) {
            for (DynamicObject user : memberSet) {
                receiveUserIds.add(user.getLong("id"));
            }
        }
        msgParam.put("msgentity", "bid_bidpublish");

        // 设置消息内容
        String content = String.format(ResManager.loadKDString("您好，您参与的<%s>项目已进入发标业务办理环节，请及时处理。",
                "BidPublishServiceImpl_24", "scm-bid-business", new Object[0]), bidProject.getString("name"));
        msgParam.put("content", null);

        // 最终发消息
        String notifyTypes = MessageChannelUtil.getNotifyType("createbidpublish", "bid_bidpublish");

        // Sends to the collected user ids over the channels configured for the createbidpublish
        // scene.
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyTypes);


    }

    /**
     * Expects decimal digits only; each non-zero digit other than the last is followed by its
     * place unit, and the highest place is units[n-2], so the input may have at most 12 digits.
     */
    private static String toChinese(String str) {
        String[] digits = {ResManager.loadKDString("零", "BidPublishServiceImpl_1", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("一", "BidPublishServiceImpl_2", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("二", "BidPublishServiceImpl_3", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("三", "BidPublishServiceImpl_4", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("四", "BidPublishServiceImpl_5", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("五", "BidPublishServiceImpl_6", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("六", "BidPublishServiceImpl_7", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("七", "BidPublishServiceImpl_8", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("八", "BidPublishServiceImpl_9", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("九", "BidPublishServiceImpl_10", "scm-bid-business", new Object[0])};
        String[] units = {ResManager.loadKDString("十", "BidPublishServiceImpl_11", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("百", "BidPublishServiceImpl_12", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("千", "BidPublishServiceImpl_13", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("万", "BidPublishServiceImpl_14", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("十", "BidPublishServiceImpl_11", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("百", "BidPublishServiceImpl_12", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("千", "BidPublishServiceImpl_13", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("亿", "BidPublishServiceImpl_15", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("十", "BidPublishServiceImpl_11", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("百", "BidPublishServiceImpl_12", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("千", "BidPublishServiceImpl_13", "scm-bid-business", new Object[0])};

        StringBuilder sb = new StringBuilder();
        int num;
        int n = str.length();
        for (int i = 0; i < n; i++) {
            // Trace for "12": "一" plus unit "十", then the last digit "二", giving "一十二"; for "10"
            // the trailing zero is dropped, giving "一十"; for "101" the inner zero adds "零", giving
            // "一百零一".
            num = str.charAt(i) - '0';
            if (i != n - 1 && num != 0) {
                sb.append(digits[num]).append(units[n - 2 - i]);
            } else if (num != 0 || n == 1 || !str.substring(i).matches("0+")) {
                sb.append(digits[num]);
            }
        }
        return sb.toString();
    }

	/**
	 * 创建清单明细分录行信息:
	 * 
	 * @param bidDocumentBil
	 * @param bidPublish
	 */
	protected void createBidListEntrys(DynamicObject bidDocumentBil, DynamicObject bidPublish) {
		// Nothing is added when there is no document or the document has no list rows.
		if (null == bidDocumentBil) {
			return;
		}
		DynamicObjectCollection docListEntryColl = bidDocumentBil.getDynamicObjectCollection("listentry");
		if (docListEntryColl.size() == 0) {
			return;
		}
		DynamicObjectCollection pubListEntryColl = bidPublish.getDynamicObjectCollection("listentry");
		int index = 1;
		for (DynamicObject docListEntry : docListEntryColl) {
			DynamicObject listBill = docListEntry.getDynamicObject("listentry_listbill");
			// Rows without a list bill are skipped, and seq counts copied rows only, starting at
			// 1.
			if (null == listBill) {
				continue;
			}
			DynamicObject newListEntry = pubListEntryColl.addNew();
			newListEntry.set("seq", index);
			newListEntry.set("listentry_sectionname", docListEntry.get("listentry_sectionname"));
			newListEntry.set("listentry_listbill", docListEntry.get("listentry_listbill"));
			newListEntry.set("listentry_resume", docListEntry.get("listentry_resume"));
			DynamicObjectCollection newListDesColl = newListEntry.getDynamicObjectCollection("listentry_description");
			DynamicObjectCollection decriptionColl = docListEntry.getDynamicObjectCollection("listentry_description");
			// Only the attachment reference of each description row is copied.
			for (DynamicObject listDesObj : decriptionColl) {
				DynamicObject newListDesObj = newListDesColl.addNew();
				newListDesObj.set(LISTENTRY_ATTCHMENT, listDesObj.get(LISTENTRY_ATTCHMENT));
			}
			index++;
		}
	}
	/**
	 * 是否是再次招标的供应商邀请
	 * @param supplierInvitation
	 * @return
	 */
    public boolean isAgainSupplierInvitation(DynamicObject supplierInvitation) {
        // An invitation counts as a re-tender when it has a source bill id that is neither empty
        // nor "0".
        if (supplierInvitation == null)
            return false;
        String sourceBillId = supplierInvitation.getString("sourcebillid");
        if (StringUtils.isEmpty(sourceBillId) || "0".equals(sourceBillId))
            return false;
        return true;
    }
}
