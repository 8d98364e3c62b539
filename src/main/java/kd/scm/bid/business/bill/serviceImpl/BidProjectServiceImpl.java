/*
 * Service logic for the bid project entity ("bid_project"). It reads projects and their member,
 * leader, section and purchase-detail entries, and it builds objects of the project's sub-entry
 * types from the cached metadata. It also manages the bills of later bidding stages for a project:
 * getStepMapping turns each stage enum name into that stage's entity key, and the invalidation,
 * existence-check and removal methods query those entities through the "bidproject" field. The
 * removal method finishes by resetting the project's current step to BidProject through
 * saveCurrentBidStep, and deleteUnStarted only delegates to it. generatorPermissionFilter collects
 * the project ids a user reaches through member or leader entries whose responsibility matches a
 * code.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Inherits from BidServiceImpl, which supplies createNextStep, used by generatorNextStepBill.
 */
public class BidProjectServiceImpl extends BidServiceImpl implements IBidProjectService {

    @Override
    public DynamicObject getBidProjectById(Long projectId, String selectedfields) {
        QFilter qFilter = new QFilter("id", "=", projectId);
        return QueryServiceHelper.queryOne("bid_project", selectedfields, new QFilter[] {qFilter});
    }

    @Override
    public DynamicObjectCollection listBidProjects(String selectedfields) {
        // The filter array is empty, so every bid_project row is returned, carrying only the
        // selected fields.
        return QueryServiceHelper.query("bid_project", selectedfields, new QFilter[] {});
    }

    @Override
    public DynamicObjectCollection listBidProjectByIds(Long[] ids, String selectedfields) {
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query("bid_project", selectedfields, new QFilter[] {qFilter});
    }

    @Override
    public DynamicObjectCollection listMemberEntryByProjectId(Long projectId) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_project");
        // The full project is loaded and project[0] is read directly, so callers must pass the id
        // of an existing project.
        DynamicObject[] project = BusinessDataServiceHelper.load(new Long[] {projectId}, mainType);
        // 查询分录
        return project[0].getDynamicObjectCollection("memberentity");
    }

    /**
     * 查询项目下所有的负责人分录
     *
     * @param projectId 项目ID
     * @return 负责人分录集合
     */
    @Override
    public DynamicObjectCollection listLeaderEntryByProjectId(Long projectId) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_project");
        DynamicObject[] project = BusinessDataServiceHelper.load(new Long[] {projectId}, mainType);
        // 查询分录
        return project[0].getDynamicObjectCollection("memberleaderentity");
    }

    @Override
    public DynamicObject createSectionObject() {
        // The instance takes the fields of the bidsection sub-entity of bid_project and starts out
        // not attached to any project.
        return (DynamicObject)createSectionType().createInstance();
    }

    @Override
    public DynamicObject createPurDetailObject() {
        return (DynamicObject)createPurDetailType().createInstance();
    }

    @Override
    public DynamicObject getPurDetailEntry(Object pk) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_project");
        // getAllEntities also reaches the nested projectentry rows, so loadSingle can fetch one
        // purchase-detail row by its own key without loading its project.
        EntityType type = mainType.getAllEntities().get("projectentry");
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    @Override
    public EntityType createSectionType() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_project");
        return mainType.getAllEntities().get("bidsection");
    }

    @Override
    public EntityType createPurDetailType() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_project");
        return mainType.getAllEntities().get("projectentry");
    }

    @Override
    public EntityType createProjectType() {
        return EntityMetadataCache.getDataEntityType("bid_project");
    }

    @Override
    public void savePurProjectSet(String billId) {
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(billId, "bid_project");
        // Walks the purchase-detail rows of every section, takes each referenced purentryproject,
        // skips empty references and joins the distinct full names with commas. Example: rows that
        // point to A, B and A again, plus one row with no project, give "A,B".
        String purProjectSet =
            mainObj.getDynamicObjectCollection("bidsection").stream()
                .flatMap(section -> section.getDynamicObjectCollection("projectentry").stream())
                .map(purDetail -> purDetail.getDynamicObject("purentryproject"))
                .filter(purProject -> purProject != null).map(purProject -> purProject.getString("fullname"))
                .distinct().collect(Collectors.joining(","));
        // Keeps the stored text to at most 1999 characters; a joined value of 2500 characters is
        // cut to its first 1999.
        if (purProjectSet != null && purProjectSet.length() > 1999) {
            purProjectSet = purProjectSet.substring(0, 1999);
        }
        mainObj.set("purprojectset", purProjectSet);
        SaveServiceHelper.save(new DynamicObject[] {mainObj});
    }

    @Override
    public void saveProjectInvalidStatus(String billId) {
        // Long.parseLong throws NumberFormatException when billId is not a decimal number.
        Long bidProjectId = Long.parseLong(billId);
        // 项目作废，其对应的其他阶段也要作废。
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
        // 先判断项目开启的阶段
        List<BidStepEnum> steps = Arrays.stream(BidStepEnum.values()).filter(step -> {
            if (BidStepEnum.BidProject == step) {
                return false;
            }
            return mainObj.getBoolean(step.name().toLowerCase());
        }).collect(Collectors.toList());
        Map<String, String> mapping = getStepMapping();
        for (BidStepEnum bidStep : steps) {
            QFilter qFilter = new QFilter("bidproject", "=", bidProjectId);
            QFilter statusFilter = new QFilter("billstatus", "!=", "XX");
            // Loads every bill of that stage for this project whose status is not "XX", then sets
            // each one to the invalid status.
            DynamicObject[] entitys = BusinessDataServiceHelper.load(mapping.get(bidStep.name()), "id,billstatus",
                new QFilter[] {qFilter, statusFilter});
            if (entitys != null && entitys.length > 0) {
                List<DynamicObject> es = Arrays.stream(entitys).map(entity -> {
                    entity.set("billstatus", BillStatusEnum.INVALID.getVal());
                    return entity;
                }).collect(Collectors.toList());
                // All bills in the list come from one entity key, so the type of the first one is
                // used to save the whole batch.
                BusinessDataServiceHelper.save(es.get(0).getDataEntityType(), es.toArray(new DynamicObject[0]));
            }
        }

    }

    @Override
    public List<Boolean> listProcesses(Long projectId) {
        // The order of these field names fixes the order of the returned list: one Boolean for
        // each name, with index 0 being the bidproject flag. The capacity of 20 only sizes the
        // list at the start.
        String strs = "bidproject,supplierinvitation,biddocument,bidpublish,bidopen,bidevaluation,biddecision,bidanswerquestion,bidbustalk";
        DynamicObject obj = getBidProjectById(projectId, strs);
        String[] strArr = strs.split(",");
        List<Boolean> list = new ArrayList<Boolean>(20);
        for (String str : strArr) {
            list.add(obj.getBoolean(str));
        }
        return list;
    }

    @Override
    public void generatorNextStepBill(Object billId) {
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(billId, "bid_project");
        // BidProject is passed as the current stage, so createNextStep works from the project
        // stage onward.
        createNextStep(mainObj, BidStepEnum.BidProject);
    }

    @Override
    public boolean checkExistNextStepBill(Object billId) {
        boolean flag = false;
        // Only the id is loaded; getNextStep works out the following stages from it, and an empty
        // result means there is nothing to check.
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(billId, "bid_project", "id");
        BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(mainObj, BidStepEnum.BidProject);
        if (steps.length == 0) {
            return flag;
        }
        Map<String, String> mapping = getStepMapping();
        for (BidStepEnum bidStep : steps) {
            QFilter qFilter = new QFilter("bidproject", "=", billId);
            // For each next stage a missing bill, or a bill still in DISBEGIN status, does not
            // count. The first bill with any other status makes the result true. Example: no
            // invitation bill and a publish bill in DISBEGIN give false.
            DynamicObject entity = BusinessDataServiceHelper.loadSingle(mapping.get(bidStep.name()), "id,billstatus,bidproject",
                new QFilter[] {qFilter});
            if (entity == null || BillStatusEnum.DISBEGIN.getVal().equals(entity.getString("billstatus"))) {
                continue;
            }
            flag = true;
            break;
        }
        return flag;
    }

    @Override
    public void removeExistDisbeginNextStepBill(Object billId) {
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(billId, "bid_project", "id");
        BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(mainObj, BidStepEnum.BidProject);
        if (steps.length == 0) {
            return;
        }
        Map<String, String> mapping = getStepMapping();
        for (BidStepEnum bidStep : steps) {
            // Only bills still in DISBEGIN status match, so stage bills that have already moved
            // past that status are left alone.
            QFilter qFilter = new QFilter("bidproject", "=", billId)
                .and(new QFilter("billstatus", "=", BillStatusEnum.DISBEGIN.getVal()));
            DynamicObject[] entitys = BusinessDataServiceHelper.load(mapping.get(bidStep.name()), "id,billstatus,bidproject",
                new QFilter[] {qFilter});
            if (entitys != null && entitys.length > 0) {
                // Deletes all matched bills of this stage at once, using the entity type of the
                // first one.
                BusinessDataServiceHelper.delete(entitys[0].getDataEntityType(), entitys);
            }
        }
        // 保存当前step
        saveCurrentBidStep(billId, BidStepEnum.BidProject);
    }

    /**
     * Builds a new map on each call, with ten stage names as keys and entity keys as values. Any
     * other stage, BidProject among them, maps to null.
     */
    private Map<String, String> getStepMapping() {
        Map<String, String> mapping = new HashMap<>();
        mapping.put(BidStepEnum.SupplierInvitation.name(), "bid_supplierinvitation");
        mapping.put(BidStepEnum.BidDocument.name(), "bid_biddocument_edit");
        mapping.put(BidStepEnum.BidPublish.name(), "bid_bidpublish");
        mapping.put(BidStepEnum.Clarificaiton.name(), "bid_clarificaiton");
        mapping.put(BidStepEnum.BidBottomMake.name(), "bid_bottom_make");
        mapping.put(BidStepEnum.BidOpen.name(), "bid_bidopen");
        mapping.put(BidStepEnum.BidEvaluation.name(), "bid_bidevaluation");
        mapping.put(BidStepEnum.BidDecision.name(), "bid_decision");
        mapping.put(BidStepEnum.BidAnswerQuestion.name(), "bid_answerquestion");
        mapping.put(BidStepEnum.BidBustalk.name(), "bid_bustalk");
        return mapping;
    }

    @Override
    public boolean deleteUnStarted(Object bidProjectPK) {
        // Returns true whatever the removal did.
        removeExistDisbeginNextStepBill(bidProjectPK);

        return true;
    }

    @Override
    public Set<String> generatorPermissionFilter(Object userId, String respbusinessNo) {
        // Accepts any userId whose toString is a decimal number; any other value throws
        // NumberFormatException.
        Long userIdLong = Long.parseLong(userId.toString());
        QFilter qFilter = new QFilter("user", "=", userIdLong);
        QFilter qFilterL = new QFilter("user", "=", userIdLong);
        // The member filter f also admits directors (isdirector = "1") whatever their
        // responsibility, while the leader filter l needs the responsibility to match. The code is
        // matched as a substring of respbusiness.
        QFilter f = new QFilter("respbusiness", "like", "%" + respbusinessNo + "%").or(new QFilter("isdirector", "=", "1"));
        QFilter l = new QFilter("respbusiness", "like", "%" + respbusinessNo + "%");
        // For the document-creation, opening and evaluation codes, the technical and commercial or
        // business variants are added to f and l as alternatives, so holders of either narrower
        // responsibility match as well.
        if (RespBusiness.RespCreateDoc.getVal().equals(respbusinessNo)) {
            f.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalDoc.getVal() + "%"))
                .or(new QFilter("respbusiness", "like", "%" + RespBusiness.CommercialDoc.getVal() + "%"));
            l.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalDoc.getVal() + "%"))
                .or(new QFilter("respbusiness", "like", "%" + RespBusiness.CommercialDoc.getVal() + "%"));
        }
        if (RespBusiness.BidOpen.getVal().equals(respbusinessNo)) {
            f.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalOpen.getVal() + "%"))
                .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessOpen.getVal() + "%"));
            l.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalOpen.getVal() + "%"))
                .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessOpen.getVal() + "%"));
        }
        if (RespBusiness.BidEvaluation.getVal().equals(respbusinessNo)) {
            f.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalEval.getVal() + "%"))
                .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessEval.getVal() + "%"));
            l.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalEval.getVal() + "%"))
                .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessEval.getVal() + "%"));
        }
        // Both filters are joined to the user condition, so only rows of this user are loaded.
        qFilter.and(f);
        qFilterL.and(l);
        DynamicObject[] members =
            BusinessDataServiceHelper.load("bid_memberentity", "entryid,bidproject,respbusiness,isdirector",
                new QFilter[] {qFilter});
        DynamicObject[] leaders = BusinessDataServiceHelper.load("bid_leadermemberentity", "entryid,bidproject,respbusiness,isdirector",
            new QFilter[] {qFilterL});
        // The ids of matched member projects and leader projects are merged into one set of
        // strings, so a project reached through both entries appears once.
        Set<String> bidprojectMembers = Arrays.stream(members).map(member -> member.getString("bidproject")).distinct().collect(Collectors.toSet());
        bidprojectMembers.addAll(Arrays.stream(leaders).map(leader -> leader.getString("bidproject")).distinct().collect(Collectors.toSet()));
        return bidprojectMembers;
    }

    @Override
    public DynamicObject getBidProjectAllById(Long id) {

        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_project");
        // Checks that the project exists before loading it in full; returns null when it does not
        // exist.
        boolean isExist = QueryServiceHelper.exists("bid_project", id);
        if (isExist) {
            return BusinessDataServiceHelper.loadSingle(id, type);
        }
        return null;
    }

    @Override
    public String getFormId() {
        return "bid_project";
    }

    @SdkDeprecated
    @Override
    public void saveCurrentBidStep(Object bidProId, BidStepEnum... steps) {
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(bidProId, "bid_project", "id,currentstep");
        // The names are joined with a comma before, between and after them. Example: BidOpen and
        // BidEvaluation give ",BidOpen,BidEvaluation,", and BidProject alone gives ",BidProject,".
        String curStepNames = Arrays.stream(steps).map(Enum::name).collect(Collectors.joining(",", ",", ","));
        mainObj.set("currentstep", curStepNames);
        SaveServiceHelper.save(new DynamicObject[] {mainObj});

    }

    /**
     * 复制项目到子项目的附件面板
     * 
     * @param sid: 项目id
     * @param id: 子项目id
     */
    @Override
    public void copyAttachment(Object sid, Object id) {
        // The copy runs in its own new transaction. Any Throwable marks it for rollback and is
        // rethrown, so the copy commits or rolls back apart from the caller's transaction, and
        // try-with-resources closes the handle in both cases.
        try (TXHandle h = TX.requiresNew()) {
            try {
                BidFileHelper.copyFileFromAToB("bid_project", sid, "attachmentpanel", "bid_project", id,
                    "attachmentpanel");
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 判断用户是否有项目资源池管理员角色
     **/
    public boolean checkBidProjectAdminPermission() {
        String permissionItemId = "";
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Checks the bid_project function permission for the current user in the current org; only
        // a result of 1 counts as granted.
        int result = PermissionServiceHelper.checkFunctionPermission(userId, RequestContext.get().getOrgId(),
            "bid_project", permissionItemId);
        return result == 1;
    }

    /**
     * 判断项目名称是否在系统中重复
     *
     * @param entityKey
     *            实体的标识
     * @param id
     *            正在编辑的实体记录的主键
     * @param name
     *            文本字段的值
     * @return 名称不重复时为true
     */
    @Override
    public boolean checkUniqueName(String entityKey, Long id, String name) {
        // Matches other records of the same entity type with the same name, leaving out the record
        // being edited.
        QFilter qFilter = new QFilter("name", "=", name);
        qFilter.and(new QFilter("id", "!=", id));
        qFilter.and(new QFilter("entitytypeid", "=", entityKey));
        String billstatus = "X";
        DynamicObject[] colls =
            BusinessDataServiceHelper.load(entityKey, "id,billstatus",
                new QFilter[] {qFilter});
        if (colls != null && colls.length > 0) {
            // Any other record with this name whose status is not "X" makes the name non-unique;
            // records in status "X" are ignored. Example: two matches with status "X" and "A" give
            // false.
            for (DynamicObject idRow : colls) {
                if (!idRow.getPkValue().toString().equals(id.toString())
                    && !idRow.getString("billstatus").equals(billstatus)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public DynamicObjectCollection getMaDetailCollectionByProjectAndSec(DynamicObject bidproject, String sectionName) {
        // Returns the purchase-detail rows of the first section whose name equals sectionName, or
        // null when no section matches.
        DynamicObjectCollection bidSections = bidproject.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidSection : bidSections) {
            if (StringUtils.equals(sectionName, bidSection.getString("sectionname"))) {
                return bidSection.getDynamicObjectCollection("projectentry");
            }
        }
        return null;
    }

}
