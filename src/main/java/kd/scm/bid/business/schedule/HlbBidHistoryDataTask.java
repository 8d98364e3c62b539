/*
 * Upgrades historical bid records in place by running a fixed sequence of steps under a class-wide
 * lock. Each load step selects only the rows of one entity whose sort key or link id is still null
 * or blank. It fills those values from the owning bid project and the related bills found by
 * project id, then writes the batch back, so rows filled on one run are not selected again on the
 * next. The publish step also copies project dates, normalises bill status and isnewbill, counts
 * republish rounds and rewrites supplier tender entries. The last step hands purchase-project data
 * to a separate service.
 */
package kd.scm.bid.business.schedule;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IPurProjectService;
import kd.scm.bid.business.basedata.serviceImpl.PurProjectServiceImpl;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * A scheduled task with no fields. Each step works only on the rows it loads itself, and no state
 * is carried from one step to the next.
 */
public class HlbBidHistoryDataTask extends AbstractTask{
    /**
     * Entry point called by the scheduler. The lock on the class object means only one run of this
     * task executes at a time within this class loader. A second trigger waits and then runs the
     * whole sequence again, which finds only rows still left blank.
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        //控制多线程执行引起的问题
        synchronized (HlbBidHistoryDataTask.class) {
            //执行真正逻辑
            try {
                // Steps run strictly in this order. Each step writes its own batch before the next
                // starts, so when a later step throws, the rows saved by earlier steps stay
                // updated and the remaining steps are skipped for this run.
                dealBidDocument();
                dealBidSupplierInvitation();
                dealInvitation();
                dealBidPublish();
                dealBidOpen();
                dealBidBusTalk();
                dealOnlineEval();
                dealBidEval();
                dealBidQuestClarify();
                dealBidDing();
                dealPurProject();
            } catch (Exception e) {
                // Any failure is logged with its text and rethrown as a KDException, so the
                // scheduler sees the run as failed rather than silently finished.
                BizLog.log(String.format(ResManager.loadKDString("历史数据升级出错：%s。", "HlbBidHistoryDataTask_0", "scm-bid-business", new Object[0]), e));
                throw new KDException(e.getMessage(), e);
            }
        }
    }

    /**
     * 处理采购立项历史数据
     */
    public void dealPurProject(){
        // Purchase-project history is handled entirely by the service implementation. This task
        // only creates it and triggers the upgrade after all bid-side steps have finished.
        IPurProjectService purProjectService = new PurProjectServiceImpl();
        purProjectService.bidPurProjectHistoricalDataUpgrade();
    }

    public void dealBidProject(){

    }

    /**
     * 处理标书编制历史数据
     */
    public void dealBidDocument(){
        // Fills the sort key of bid document bills from their project id and creation time.
        BizLog.log(ResManager.loadKDString("开始处理标书编制历史数据", "HlbBidHistoryDataTask_1", "scm-bid-business", new Object[0]));
        String selectProperties = "id,bidproject," +
                "bidproject.id, bidproject.createtime, " +
                "sortfield, createtime";
        // Selects documents whose sortfield is null or a single space. After this step writes a
        // value, the row no longer matches and later runs leave it alone.
        DynamicObject[] documentArray = BusinessDataServiceHelper.load("bid_biddocument_edit", selectProperties,
                new QFilter[]{(new QFilter("sortfield", "is null", null)).or(new QFilter("sortfield", "=", ' '))});
        if (documentArray != null && documentArray.length > 0) {
            for (DynamicObject document : documentArray) {
                DynamicObject bidProject = document.getDynamicObject("bidproject");
                // A document without a project is left as it was, so its sortfield stays blank and
                // it is selected again on every run. The code expects createtime to be set on any
                // document that has a project.
                if (bidProject != null) {
                    String id = bidProject.getString("id");
                    Date createTime = document.getDate("createtime");
                    // The key is the project id text followed by the creation time in
                    // milliseconds, with no separator. For example, project id 1001 and createtime
                    // 1600000000000 give "10011600000000000".
                    document.set("sortfield",id+createTime.getTime());
                }
            }
            // The whole loaded array is written back, including rows that were not changed because
            // they had no project.
            SaveServiceHelper.update(documentArray);
            BizLog.log(ResManager.loadKDString("标书编制数据升级完毕", "HlbBidHistoryDataTask_2", "scm-bid-business", new Object[0]));
        }
    }
    /**
     * 处理供方入围历史数据
     */
    public void dealBidSupplierInvitation(){
        // Same sort-key scheme as the bid document step, applied to supplier invitation bills.
        BizLog.log(ResManager.loadKDString("开始处理供方入围历史数据", "HlbBidHistoryDataTask_3", "scm-bid-business", new Object[0]));
        String selectProperties = "id,bidproject," +
                "bidproject.id,rounds,listrounds,bidstep,sourcebillid,listcurrentstep,listprojectname,sourcebillstatus,sortfield,createtime";
        // Rows whose sortfield is already filled are not selected.
        DynamicObject[] supplierInvitationArray = BusinessDataServiceHelper.load("bid_supplierinvitation", selectProperties,
                new QFilter[]{(new QFilter("sortfield", "is null", null)).or(new QFilter("sortfield", "=", ' '))});
        if (supplierInvitationArray != null && supplierInvitationArray.length > 0) {
            for (DynamicObject supplierInvitation : supplierInvitationArray) {
                DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
                if (bidProject != null) {
                    String id = bidProject.getString("id");
                    Date createTime = supplierInvitation.getDate("createtime");
                    // As with documents, the key is the project id text followed by the
                    // creation-time milliseconds, and createtime is expected to be present.
                    supplierInvitation.set("sortfield",id+createTime.getTime());
                }
            }
            // Writes the full batch, so rows without a project are saved unchanged and picked up
            // again next run.
            SaveServiceHelper.update(supplierInvitationArray);
            BizLog.log(ResManager.loadKDString("供方入围数据升级完毕", "HlbBidHistoryDataTask_4", "scm-bid-business", new Object[0]));
        }
    }

    /**
     * 处理发标的历史数据
     */
    public void dealBidPublish(){
        // The largest step. For each publish bill with a project, it copies dates, links the
        // supplier invitation, builds projecttime, sets isnewbill, bill status, rounds and source,
        // and may rewrite supplier entries. It then saves everything, and finally sets isnewbill
        // back to false for bills that started in status J or X.
        BizLog.log(ResManager.loadKDString("开始处理发标历史数据", "HlbBidHistoryDataTask_5", "scm-bid-business", new Object[0]));

        // 用于记录isnewbill是FALSE的数据
        Set<Long> setBillIsFalseIds = new HashSet<>();

        String selectProperties = "id,billstatus,listrounds,isdocchange,isnewbill,sourcebillstatus,biddocument," +
                "source,bidstep," +
                "bidproject,bidproject.id,bidproject.bidpublishdate,bidproject.answerquestiontime,bidproject.bidopendeadline," +
                "bidproject.bidevaluationdate," +
                "bidproject.biddecisiondate, bidproject.supplierinvitation, " +
                "probidpublishdate,planbidpublishdate1,proanswerquestiontime,probidopendeadline,probidevaluationdate,probiddecisiondate," +
                "projecttime,createtime,sourcepublish, " +
                "plananswerquestiontime, planbidopendeadline, planbidevaluationdate, planbiddecisiondate, " +
                "bidproject.currentstep,bidsection,bidsection.sectionname," +
                "supplierentry,supplierentry.tenderstrategy,supplierentry.tenderstatus,supplierentry.invalidflag,supplierentry.supplier,supplierentry.tenderstatus," +
                "supplierinvitationid,rounds";
        // Selects publish bills with no supplier invitation id (zero or null). A bill whose
        // project has no invitation keeps that empty id and is processed again on each run.
        DynamicObject[] bidPublishArray = BusinessDataServiceHelper.load("bid_bidpublish", selectProperties,
                new QFilter[]{(new QFilter("supplierinvitationid", "=", 0)).or(new QFilter("supplierinvitationid", "is null", null))});
        if (bidPublishArray != null && bidPublishArray.length > 0) {

            for (DynamicObject bidPublish : bidPublishArray) {
                DynamicObject bidProject = bidPublish.getDynamicObject("bidproject");
                if (bidProject != null) {
                    // The project's five schedule dates are copied twice: once into the pro*
                    // fields and once into the plan* fields. Both sets start with identical
                    // values.
                    bidPublish.set("probidpublishdate", bidProject.getDate("bidpublishdate"));
                    bidPublish.set("proanswerquestiontime", bidProject.getDate("answerquestiontime"));
                    bidPublish.set("probidopendeadline", bidProject.getDate("bidopendeadline"));
                    bidPublish.set("probidevaluationdate", bidProject.getDate("bidevaluationdate"));
                    bidPublish.set("probiddecisiondate", bidProject.getDate("biddecisiondate"));
                    bidPublish.set("planbidpublishdate1", bidProject.getDate("bidpublishdate"));
                    bidPublish.set("plananswerquestiontime", bidProject.getDate("answerquestiontime"));
                    bidPublish.set("planbidopendeadline", bidProject.getDate("bidopendeadline"));
                    bidPublish.set("planbidevaluationdate", bidProject.getDate("bidevaluationdate"));
                    bidPublish.set("planbiddecisiondate", bidProject.getDate("biddecisiondate"));
                    bidPublish.set("isdocchange",false);

                    // The project's invitation flag decides whether an invitation bill is looked
                    // up at all. With the flag off, supplierinvitationid is not touched.
                    boolean existSupplierInvitation = bidProject.getBoolean("supplierinvitation");
                    if (existSupplierInvitation) {
                        DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id",
                                new QFilter[]{
                                        new QFilter("bidproject", "=", bidProject.getLong("id")),
                                });
                        if (supplierInvitation != null) {
                            bidPublish.set("supplierinvitationid",supplierInvitation.getPkValue());
                        }
                    }
                    // projecttime follows the same pattern as the sort keys: project primary key
                    // text followed by this bill's createtime in milliseconds.
                    bidPublish.set("projecttime",bidProject.getPkValue().toString()+bidPublish.getDate("createtime").getTime());

                    // A sourcepublish of "0" marks a bill with no predecessor, which is a first
                    // publish. Any other value is the id of the bill it republishes.
                    Object sourcepublish = bidPublish.getString("sourcepublish");
                    String billStatus = bidPublish.getString("billstatus");

                    // 处理isnewbill
                    // 状态为J、X的数据先置为TRUE并记录下来，保存后再统一置为FALSE
                    if (!billStatus.equals("J") && !billStatus.equals("X")) {
                        bidPublish.set("isnewbill",Boolean.TRUE);
                    } else {
                        bidPublish.set("isnewbill",Boolean.TRUE);
                        setBillIsFalseIds.add(bidPublish.getLong("id"));
                    }

                    // 获取整条数据的最新状态，如果有子数据则根据子数据状态去判断
                    if(billStatus.equals("J")){
                        DynamicObject tempPublish = BusinessDataServiceHelper.loadSingle("bid_bidpublish",
                                "id,billstatus",
                                new QFilter[]{
                                        new QFilter("sourcepublish", "=",bidPublish.getLong("id"))
                                });
                        if(tempPublish != null){
                            String tempBillStatus = tempPublish.getString("billstatus");
                            if(tempBillStatus.equals("C")){
                                bidPublish.set("billstatus","X");
                            }else{
                                bidPublish.set("billstatus","P");
                            }
                        }
                    }

                    // Status is read again because the J branch above may have changed it. The
                    // rounds logic depends on the final value.
                    String status = bidPublish.getString("billstatus");

                    //等于0，第一次发标，轮次为1，
                    if(status.equals("X")){
                        if (sourcepublish.equals("0")) {
                            bidPublish.set("rounds",1);
                        } else {
                            int rounds = getPublishRounds(bidPublishArray, sourcepublish.toString(),1);
                            bidPublish.set("rounds",rounds);
                        }
                    }
                    // Republished bills get source "republish", sourcebillstatus P and the
                    // project's audited bid document if one exists. Bills with sourcepublish "0"
                    // only get source "new".
                    if (!sourcepublish.equals("0")) {
                        bidPublish.set("sourcebillstatus","P");
                        bidPublish.set("source","republish");

                        DynamicObject biddocument = BusinessDataServiceHelper.loadSingle("bid_biddocument_edit",
                                "id",
                                new QFilter[]{
                                        new QFilter("bidproject", "=", bidProject.getPkValue()),
                                        new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal())
                                });
                        if (biddocument != null) {
                            bidPublish.set("biddocument",biddocument.getPkValue());
                        }

                    } else {
                        bidPublish.set("source","new");
                    }

                    //标段供应商
                    Map<Long, Object> supplierAndStatus = new HashMap<Long,Object>(100);
                    //先从采购投标表单获取供应商及投标结果
                    DynamicObject[] mytenders = BusinessDataServiceHelper.load("ten_mytender",
                            "id,tenderstatus,supplier",
                            new QFilter[]{
                                    new QFilter("bidproject.id", "=", bidProject.getPkValue())
                            }
                    );
                    // The whole supplier block, including setting bidstep, runs only when at least
                    // one ten_mytender row exists for the project.
                    if(mytenders!=null&&mytenders.length>0){
                        boolean isTen = true;
                        for(int i=0;i<mytenders.length;i++){
                            // One tender without a supplier stops the scan. The entries collected
                            // before that point stay in the map, and isTen switches the rest of
                            // the block to the resp_mytender fallback.
                            if(mytenders[i].getDynamicObject("supplier")==null){
                                isTen = false;
                                break;
                            }
                            Long supplierId = (Long) mytenders[i].getDynamicObject("supplier").getPkValue();
                            String tenderStatus = mytenders[i].getString("tenderstatus");
                            supplierAndStatus.put(supplierId, tenderStatus);
                        }
                        //没有从采购投标表单获取到供应商和投标结果用招投标意向获取
                        if(!isTen) {
                            // The fallback reads resp_mytender for the same project and adds every
                            // row that has a supplier.
                            try {
                                DynamicObject[] mytenderColl = BusinessDataServiceHelper.load("resp_mytender",
                                        "id,tenderstatus,supplier",
                                        new QFilter[]{
                                                new QFilter("bidproject.id", "=", bidProject.getPkValue())
                                        }
                                );
                                for (int i = 0; i < mytenderColl.length; i++) {
                                    if(mytenderColl[i].getDynamicObject("supplier")!=null){
                                        Long supplierId = (Long) mytenderColl[i].getDynamicObject("supplier").getPkValue();
                                        String tenderStatus = mytenderColl[i].getString("tenderstatus");
                                        supplierAndStatus.put(supplierId, tenderStatus);
                                    }

                                }
                            }catch (Exception e){
                                // A failure here is logged with the project id and swallowed. The
                                // bill continues with whatever supplier statuses were already
                                // collected.
                                BizLog.log(String.format(ResManager.loadKDString("发标更新脏数据异常招标立项Id：%s", "HlbBidHistoryDataTask_6", "scm-bid-business", new Object[0]),bidProject.getPkValue()));
                            }
                        }

                        // bidstep is copied from the project's current step only inside this
                        // block, so it is set only when ten_mytender rows were found.
                        String currentStep = bidProject.getString("currentstep");
                        bidPublish.set("bidstep",currentStep);

                        // Entries are rewritten only for republished bills and only when at least
                        // one supplier status was collected.
                        if (!supplierAndStatus.isEmpty()&&!sourcepublish.equals("0")) {
                            //没有从采购投标表单获取到供应商和投标结果，常理不该进入此地，兼容处理
                            if (!isTen) {
                                // Fallback path: reads the full bill as rebm_bidpublish using the
                                // same primary key and walks its sections and supplier entries.
                                // Each entry is matched by primary key to an entry in this bill's
                                // own sections, and the values are written there, so they are
                                // saved with the batch.
                                DynamicObject bidPublishTemp = BusinessDataServiceHelper.loadSingle(bidPublish.getPkValue(),"rebm_bidpublish");

                                DynamicObjectCollection sectionColl = bidPublishTemp.getDynamicObjectCollection("bidsection");
                                for (int i = 0; i < sectionColl.size(); i++) {
                                    DynamicObjectCollection supplierEntryColl = sectionColl.get(i).getDynamicObjectCollection("supplierentry");
                                    for (int j = 0; j < supplierEntryColl.size(); j++) {
                                        DynamicObject supplierEntry = supplierEntryColl.get(j);
                                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                                        if (supplier != null) {
                                            Object tenderStatus = supplierAndStatus.get(supplier.getLong("id"));

                                            DynamicObjectCollection  sectionCollTemp = bidPublish.getDynamicObjectCollection("bidsection");
                                            for (int k = 0; k < sectionCollTemp.size(); k++) {
                                                DynamicObjectCollection supplierEntryCollTemp = sectionCollTemp.get(k).getDynamicObjectCollection("supplierentry");
                                                for (int m = 0; m < supplierEntryCollTemp.size(); m++) {
                                                    DynamicObject supplierEntryTemp = supplierEntryCollTemp.get(m);
                                                    // The primary keys are compared as text so that
                                                    // matching does not depend on the key's boxed type.
                                                    if (supplierEntry.getPkValue().toString().equals(supplierEntryTemp.getPkValue().toString())) {
                                                        // Only TENDERED, UNTENDERED and PRETENDERED are
                                                        // copied into tenderstatus. TENDERED also sets the
                                                        // strategy to UNNEEDBID, and the other two clear it.
                                                        // For any other or missing status, tenderstatus is
                                                        // kept and the strategy is cleared. Every matched
                                                        // entry gets invalidflag "0".
                                                        if (tenderStatus != null && ("TENDERED".equals(tenderStatus) || "UNTENDERED".equals(tenderStatus) || "PRETENDERED".equals(tenderStatus))) {
                                                            supplierEntryTemp.set("tenderstatus", tenderStatus);
                                                            if (!"UNTENDERED".equals(tenderStatus) && !"PRETENDERED".equals(tenderStatus)) {
                                                                supplierEntryTemp.set("tenderstrategy", "UNNEEDBID");
                                                            } else {
                                                                supplierEntryTemp.set("tenderstrategy", "");
                                                            }
                                                        } else {
                                                            supplierEntryTemp.set("tenderstrategy", "");
                                                        }
                                                        supplierEntryTemp.set("invalidflag", "0");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }else{
                                // Main path: the statuses are written straight onto this bill's
                                // own section supplier entries.
                                DynamicObjectCollection sectionColl = bidPublish.getDynamicObjectCollection("bidsection");
                                for (int i = 0; i < sectionColl.size(); i++) {
                                    DynamicObjectCollection supplierEntryColl = sectionColl.get(i).getDynamicObjectCollection("supplierentry");
                                    for (int j = 0; j < supplierEntryColl.size(); j++) {
                                        DynamicObject supplierEntry = supplierEntryColl.get(j);
                                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                                        if (supplier != null) {
                                            Object tenderStatus = supplierAndStatus.get(supplier.getLong("id"));
                                            // 设置为投标或不投标
                                            if (tenderStatus != null && ("TENDERED".equals(tenderStatus) || "UNTENDERED".equals(tenderStatus) || "PRETENDERED".equals(tenderStatus))) {
                                                supplierEntry.set("tenderstatus", tenderStatus);
                                                if (!"UNTENDERED".equals(tenderStatus) && !"PRETENDERED".equals(tenderStatus)) {
                                                    supplierEntry.set("tenderstrategy", "UNNEEDBID");
                                                } else {
                                                    supplierEntry.set("tenderstrategy", "");
                                                }
                                            } else {
                                                supplierEntry.set("tenderstrategy", "");
                                            }
                                            supplierEntry.set("invalidflag", "0");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Saves every loaded bill, including those without a project, before the isnewbill
            // correction pass.
            SaveServiceHelper.save(bidPublishArray);

            // 处理isnewbill为false的数据
            if(!setBillIsFalseIds.isEmpty()){
                DynamicObject[] bidPublishArrays = BusinessDataServiceHelper.load("bid_bidpublish",
                        "id,isnewbill",
                        new QFilter[]{
                                new QFilter("id", "in", setBillIsFalseIds)
                        });
                for(DynamicObject bidPublishTemp:bidPublishArrays){
                    bidPublishTemp.set("isnewbill",Boolean.FALSE);
                }
                SaveServiceHelper.save(bidPublishArrays);
            }
            BizLog.log(ResManager.loadKDString("发标历史数据升级完毕", "HlbBidHistoryDataTask_7", "scm-bid-business", new Object[0]));
        }
    }

    /**
     * 沿来源发标单递归计算轮次
     */
    public int getPublishRounds(DynamicObject[] bidPublishArray, String sourcepublish, int rounds) {
        // Walks backwards through the republish chain within the given array, adding one for each
        // predecessor found. Example: C comes from B, B from A, and A has source "0". Calling with
        // "B" and 1 finds B (2), then recurses with "A" and finds A (3), which stops the chain, so
        // C gets 3. If a predecessor is not in the array, the count reached so far is returned.
        for (DynamicObject bidPublish : bidPublishArray) {
            String pk = bidPublish.getPkValue().toString();
            if (sourcepublish.equals(pk)) {
                String sourcepublishId = bidPublish.get("sourcepublish").toString();
                rounds++;
                if (!sourcepublishId.equals("0")) {
                    rounds = getPublishRounds(bidPublishArray, sourcepublishId, rounds);
                }
            }
        }
        // If no element matches, the incoming count is returned unchanged, so a bill whose source
        // is missing from the array gets round 1.
        return rounds;
    }

    /**
     * 处理开标的历史数据
     */
    public void dealBidOpen(){
        // Links bid open bills to their project's publish bill and supplier invitation bill.
        BizLog.log(ResManager.loadKDString("开始处理开标历史数据", "HlbBidHistoryDataTask_8", "scm-bid-business", new Object[0]));
        String selectProperties = "id, bidproject, bidproject.id, " +
                "bidproject.supplierinvitation, bidproject.bidpublish, bidpublishid, supplierinvitationid";
        // Selects open bills with no publish id. Ones whose project has no publish bill keep the
        // empty id and are revisited on each run.
        DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load("bid_bidopen", selectProperties,
                new QFilter[]{(new QFilter("bidpublishid", "=", 0)).or(new QFilter("bidpublishid", "is null", null))});
        if (bidOpenArray != null && bidOpenArray.length > 0) {
            for (DynamicObject bidOpen : bidOpenArray) {
                DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
                if (bidProject != null) {
                    // The project flags come from the bidproject properties selected above, so no
                    // extra project load is needed here.
                    boolean existPublish = bidProject.getBoolean("bidpublish");
                    if (existPublish) {
                        DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id",
                                new QFilter[]{
                                        new QFilter("bidproject", "=", bidProject.getLong("id")),
                                });
                        if (publish != null) {
                            // Takes the primary key of the publish bill that the lookup by project
                            // id returns.
                            bidOpen.set("bidpublishid",publish.getPkValue());
                        }
                    }
                    boolean existSupplierInvitation = bidProject.getBoolean("supplierinvitation");
                    if (existSupplierInvitation) {
                        DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id",
                                new QFilter[]{
                                        new QFilter("bidproject", "=", bidProject.getLong("id")),
                                });
                        if (supplierInvitation != null) {
                            bidOpen.set("supplierinvitationid",supplierInvitation.getPkValue());
                        }
                    }
                }
            }
            // Writes the batch back, including rows whose links could not be found.
            SaveServiceHelper.update(bidOpenArray);
            BizLog.log(ResManager.loadKDString("开标历史数据升级完毕", "HlbBidHistoryDataTask_9", "scm-bid-business", new Object[0]));
        }
    }

    /**
     * 处理评标的历史数据
     */
    public void dealBidEval() {
        // Fills the open, publish and invitation ids on bid evaluation bills from the bills of the
        // same project.
        BizLog.log(ResManager.loadKDString("开始处理评标历史数据", "HlbBidHistoryDataTask_10", "scm-bid-business", new Object[0]));
        String selectProperties = "id, bidproject, bidproject.id," +
                " bidproject.supplierinvitation, bidproject.bidpublish, bidproject.bidopen," +
                " supplierinvitationid, bidopenid, bidpublishid";
        DynamicObject[] bidEvalArray = BusinessDataServiceHelper.load("bid_bidevaluation", selectProperties,
                new QFilter[]{(new QFilter("bidopenid", "=", 0)).or(new QFilter("bidopenid", "is null", null))});
        if (bidEvalArray != null && bidEvalArray.length > 0) {
            for (DynamicObject bidEval : bidEvalArray) {
                DynamicObject bidProjectF7 = bidEval.getDynamicObject("bidproject");
                if (bidProjectF7 != null) {
                    // The project is loaded in full by primary key, and its flags are read from
                    // that object.
                    DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), "bid_project");

                    // Each link is filled only when the project flag says the related bill exists
                    // and the lookup by project id finds one.
                    boolean existOpen = bidProject.getBoolean("bidopen");
                    if (existOpen) {
                        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id",
                                new QFilter[]{
                                        new QFilter("bidproject", "=", bidProject.getLong("id")),
                                });
                        if (bidOpen != null) {
                            bidEval.set("bidopenid",bidOpen.getPkValue());
                        }
                    }
                    boolean existPublish = bidProject.getBoolean("bidpublish");
                    if (existPublish) {
                        DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id",
                                new QFilter[]{
                                        new QFilter("bidproject", "=", bidProject.getLong("id")),
                                });
                        if (publish != null) {
                            bidEval.set("bidpublishid",publish.getPkValue());
                        }
                    }
                    boolean existSupplierInvitation = bidProject.getBoolean("supplierinvitation");
                    if (existSupplierInvitation) {
                        DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id",
                                new QFilter[]{
                                        new QFilter("bidproject", "=", bidProject.getLong("id")),
                                });
                        if (supplierInvitation != null) {
                            bidEval.set("supplierinvitationid",supplierInvitation.getPkValue());
                        }
                    }
                }
            }
            // Writes the whole evaluation batch back.
            SaveServiceHelper.update(bidEvalArray);
            BizLog.log(ResManager.loadKDString("评标历史数据处理完毕", "HlbBidHistoryDataTask_11", "scm-bid-business", new Object[0]));
        }
    }

    /**
     * 升级在线评标
     */
    public void dealOnlineEval(){
        // Same linking as the evaluation step, applied to online evaluation bills.
        BizLog.log(ResManager.loadKDString("开始处理在线评标历史数据", "HlbBidHistoryDataTask_12", "scm-bid-business", new Object[0]));
        String selectProperties = "id, bidproject, bidproject.id," +
                " bidproject.supplierinvitation, bidproject.bidpublish, bidproject.bidopen," +
                " supplierinvitationid, bidopenid, bidpublishid";
        DynamicObject[] bidOnlineEvalArray = BusinessDataServiceHelper.load("bid_onlinebideval", selectProperties,
                new QFilter[]{(new QFilter("bidopenid", "=", 0)).or(new QFilter("bidopenid", "is null", null))});
        if (bidOnlineEvalArray != null && bidOnlineEvalArray.length > 0) {
            for (DynamicObject onlineEval : bidOnlineEvalArray) {
                DynamicObject bidProjectF7 = onlineEval.getDynamicObject("bidproject");
                if (bidProjectF7 != null) {
                    Object bidProjectPk = bidProjectF7.getPkValue();
                    // A project reference without a primary key is skipped, so the row keeps its
                    // empty open id and is selected again next run.
                    if (bidProjectPk != null) {
                        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectPk,
                                "bid_project");
                        // Each flag gates its own lookup, so an online evaluation can end up with
                        // some links filled and others empty.
                        boolean existOpen = bidProject.getBoolean("bidopen");
                        if (existOpen) {
                            DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id",
                                    new QFilter[]{
                                            new QFilter("bidproject", "=", bidProject.getLong("id")),
                                    });
                            if (bidOpen != null) {
                                onlineEval.set("bidopenid",bidOpen.getPkValue());
                            }
                        }
                        boolean existPublish = bidProject.getBoolean("bidpublish");
                        if (existPublish) {
                            DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id",
                                    new QFilter[]{
                                            new QFilter("bidproject", "=", bidProject.getLong("id")),
                                    });
                            if (publish != null) {
                                onlineEval.set("bidpublishid",publish.getPkValue());
                            }
                        }
                        boolean existSupplierInvitation = bidProject.getBoolean("supplierinvitation");
                        if (existSupplierInvitation) {
                            DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id",
                                    new QFilter[]{
                                            new QFilter("bidproject", "=", bidProject.getLong("id")),
                                    });
                            if (supplierInvitation != null) {
                                onlineEval.set("supplierinvitationid",supplierInvitation.getPkValue());
                            }
                        }
                    }
                }
            }
            // Writes the whole online evaluation batch back.
            SaveServiceHelper.update(bidOnlineEvalArray);
            BizLog.log(ResManager.loadKDString("在线评标历史数据升级完毕", "HlbBidHistoryDataTask_13", "scm-bid-business", new Object[0]));
        }

    }

    public void dealBidBusTalk(){

    }

    /**
     * 处理质疑、澄清的历史数据
     */
    public void dealBidQuestClarify(){
        // Links question and clarification bills, both single and multi entity, to the evaluation,
        // open, publish and invitation bills of their project.
        BizLog.log(ResManager.loadKDString("开始处理质疑、澄清历史数据", "HlbBidHistoryDataTask_14", "scm-bid-business", new Object[0]));
        String selectProperties = "id, bidproject, bidproject.id," +
                " bidproject.supplierinvitation, bidproject.bidpublish, bidproject.bidopen, bidproject.bidevaluation," +
                "supplierinvitationid, bidopenid, bidpublishid,bidevaluationid";
        // Selected by an empty bidopenid, like the evaluation steps. The select list is reused for
        // the multi entity below.
        DynamicObject[] bidQuestionClarifyArray = BusinessDataServiceHelper.load("bid_questionclarify", selectProperties,
                new QFilter[]{(new QFilter("bidopenid", "=", 0)).or(new QFilter("bidopenid", "is null", null))});
        if (bidQuestionClarifyArray != null && bidQuestionClarifyArray.length > 0) {
            for (DynamicObject bidQuestionClarify : bidQuestionClarifyArray) {
                DynamicObject bidProjectF7 = bidQuestionClarify.getDynamicObject("bidproject");
                if (bidProjectF7 != null) {
                    Object bidProjectPk = bidProjectF7.getPkValue();
                    if (bidProjectPk != null) {
                        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectPk,
                                "bid_project");
                        // The evaluation id is filled first, then open, publish and invitation,
                        // each only when its project flag is set.
                        boolean existBidEvaluation = bidProject.getBoolean("bidevaluation");
                        if (existBidEvaluation) {
                            DynamicObject bidEvaluation = BusinessDataServiceHelper.loadSingle("bid_bidevaluation", "id",
                                    new QFilter[]{
                                            new QFilter("bidproject", "=", bidProject.getLong("id")),
                                    });
                            if (bidEvaluation != null) {
                                bidQuestionClarify.set("bidevaluationid",bidEvaluation.getPkValue());
                            }
                        }

                        boolean existOpen = bidProject.getBoolean("bidopen");
                        if (existOpen) {
                            DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id",
                                    new QFilter[]{
                                            new QFilter("bidproject", "=", bidProject.getLong("id")),
                                    });
                            if (bidOpen != null) {
                                bidQuestionClarify.set("bidopenid",bidOpen.getPkValue());
                            }
                        }
                        boolean existPublish = bidProject.getBoolean("bidpublish");
                        if (existPublish) {
                            DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id",
                                    new QFilter[]{
                                            new QFilter("bidproject", "=", bidProject.getLong("id")),
                                    });
                            if (publish != null) {
                                bidQuestionClarify.set("bidpublishid",publish.getPkValue());
                            }
                        }
                        boolean existSupplierInvitation = bidProject.getBoolean("supplierinvitation");
                        if (existSupplierInvitation) {
                            DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id",
                                    new QFilter[]{
                                            new QFilter("bidproject", "=", bidProject.getLong("id")),
                                    });
                            if (supplierInvitation != null) {
                                bidQuestionClarify.set("supplierinvitationid",supplierInvitation.getPkValue());
                            }
                        }
                    }
                }
            }
            // Writes the single-entity batch before the multi entity is processed.
            SaveServiceHelper.update(bidQuestionClarifyArray);
        }
        // The multi question entity is loaded with the same properties and filter, and each row is
        // filled by the same rules as above.
        DynamicObject[] bidMultiQuestionClarifyArray = BusinessDataServiceHelper.load("bid_multiquestclarify", selectProperties,
                new QFilter[]{(new QFilter("bidopenid", "=", 0)).or(new QFilter("bidopenid", "is null", null))});
        if (bidMultiQuestionClarifyArray != null && bidMultiQuestionClarifyArray.length > 0) {
            for (DynamicObject bidQuestionClarify : bidMultiQuestionClarifyArray) {
                DynamicObject bidProjectF7 = bidQuestionClarify.getDynamicObject("bidproject");
                if (bidProjectF7 != null) {
                    Object bidProjectPk = bidProjectF7.getPkValue();
                    if (bidProjectPk != null) {
                        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectPk,
                                "bid_project");
                        boolean existBidEvaluation = bidProject.getBoolean("bidevaluation");
                        // As in the single entity, the evaluation id is filled only when the
                        // project reports an evaluation and the lookup finds one.
                        if (existBidEvaluation) {
                            DynamicObject bidEvaluation = BusinessDataServiceHelper.loadSingle("bid_bidevaluation", "id",
                                    new QFilter[]{
                                            new QFilter("bidproject", "=", bidProject.getLong("id")),
                                    });
                            if (bidEvaluation != null) {
                                bidQuestionClarify.set("bidevaluationid",bidEvaluation.getPkValue());
                            }
                        }

                        boolean existOpen = bidProject.getBoolean("bidopen");
                        if (existOpen) {
                            DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id",
                                    new QFilter[]{
                                            new QFilter("bidproject", "=", bidProject.getLong("id")),
                                    });
                            if (bidOpen != null) {
                                bidQuestionClarify.set("bidopenid",bidOpen.getPkValue());
                            }
                        }
                        // Publish and invitation ids follow the same rule: flag set and bill
                        // found.
                        boolean existPublish = bidProject.getBoolean("bidpublish");
                        if (existPublish) {
                            DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id",
                                    new QFilter[]{
                                            new QFilter("bidproject", "=", bidProject.getLong("id")),
                                    });
                            if (publish != null) {
                                bidQuestionClarify.set("bidpublishid",publish.getPkValue());
                            }
                        }
                        boolean existSupplierInvitation = bidProject.getBoolean("supplierinvitation");
                        if (existSupplierInvitation) {
                            DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id",
                                    new QFilter[]{
                                            new QFilter("bidproject", "=", bidProject.getLong("id")),
                                    });
                            if (supplierInvitation != null) {
                                bidQuestionClarify.set("supplierinvitationid",supplierInvitation.getPkValue());
                            }
                        }
                    }
                }
            }
        }
        // The multi-entity save and the closing log are outside the row check above.
        SaveServiceHelper.update(bidMultiQuestionClarifyArray);
        BizLog.log(ResManager.loadKDString("处理质疑、澄清历史数据完毕", "HlbBidHistoryDataTask_15", "scm-bid-business", new Object[0]));
    }

    /**
     * 处理在线投标的历史数据
     */
    public void dealBidDing() {
        // Links online bidding bills to their project's publish bill.
        BizLog.log(ResManager.loadKDString("开始处理在线投标历史数据", "HlbBidHistoryDataTask_16", "scm-bid-business", new Object[0]));
        String selectProperties = "id, bidproject, bidproject.id, bidproject.bidpublish, bidpublishid";
        // Selects bidding rows with no publish id. Rows whose project has no publish bill stay in
        // this selection on later runs.
        DynamicObject[] bidDingArray = BusinessDataServiceHelper.load("ten_bidding", selectProperties,
                new QFilter[]{(new QFilter("bidpublishid", "=", 0)).or(new QFilter("bidpublishid", "is null", null))});
        if (bidDingArray != null && bidDingArray.length > 0) {
            for (DynamicObject bidDing : bidDingArray) {
                DynamicObject bidProjectF7 = bidDing.getDynamicObject("bidproject");
                if (bidProjectF7 != null) {
                    // Loads the full project by primary key to read its publish flag.
                    DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), "bid_project");
                    boolean existPublish = bidProject.getBoolean("bidpublish");
                    if (existPublish) {
                        DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id",
                                new QFilter[]{
                                        new QFilter("bidproject", "=", bidProject.getLong("id")),
                                });
                        if (publish != null) {
                            bidDing.set("bidpublishid",publish.getPkValue());
                        }
                    }
                }
            }
            // Writes the bidding batch back.
            SaveServiceHelper.update(bidDingArray);
            BizLog.log(ResManager.loadKDString("处理在线投标历史数据完毕", "HlbBidHistoryDataTask_17", "scm-bid-business", new Object[0]));
        }
    }

    /**
     * 处理邀请函历史数据
     */
    public void dealInvitation(){
        // Links invitation letters to the supplier invitation bill of the same project.
        BizLog.log(ResManager.loadKDString("开始处理邀请函历史数据", "HlbBidHistoryDataTask_18", "scm-bid-business", new Object[0]));
        String selectProperties = "id, bidproject, bidproject.id, bidproject.bidpublish, supplierinvitation";
        DynamicObject[] bidInvitationArray = BusinessDataServiceHelper.load("bid_invitation", selectProperties,
                new QFilter[]{(new QFilter("supplierinvitation", "=", 0)).or(new QFilter("supplierinvitation", "is null", null))});
        if (bidInvitationArray != null && bidInvitationArray.length > 0) {
            for (DynamicObject bidInvitation : bidInvitationArray) {
                DynamicObject bidProject = bidInvitation.getDynamicObject("bidproject");
                if (bidProject != null) {
                    // Unlike the other steps, no project flag is checked here. The supplier
                    // invitation bill is looked up directly by project id, and the field is filled
                    // whenever one is found.
                    DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id",
                            new QFilter[]{
                                    new QFilter("bidproject", "=", bidProject.getLong("id"))
                            });
                    if (supplierInvitation != null) {
                        bidInvitation.set("supplierinvitation",supplierInvitation.getPkValue());
                    }

                }
            }
            // Writes the invitation batch back. Letters whose project has no supplier invitation
            // keep the empty field and are selected again next run.
            SaveServiceHelper.update(bidInvitationArray);
            BizLog.log(ResManager.loadKDString("处理处理邀请函历史数据完毕", "HlbBidHistoryDataTask_19", "scm-bid-business", new Object[0]));
        }
    }

}
