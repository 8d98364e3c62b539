/*
 * Keeps purchasing projects (bid_purproject, or rebm_purproject when the caller asks for it) in
 * step with bd_project base-data projects. It queries purchasing projects and imports a bd_project
 * tree as purchasing projects. It creates, updates or deletes the bd_project linked to a
 * purchasing project, checks references, and rewrites historical purchasing projects. On import,
 * importBdProjectById finds the root number, loads the root with all its descendants and passes
 * them to importBdProjectData. That method drops rows already linked, builds new records through
 * createNewPurProjectData in longnumber order so parents exist before children, validates them,
 * and saves them in a new transaction. Both export and the historical upgrade create base-data
 * rows through createBdProjectByPurProject.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.bid.business.basedata.IPurProjectService;
import kd.scm.bid.common.util.OrgUnitHelper;

/**
 * Holds no instance state, only entity-name constants, so one instance can serve any number of
 * calls.
 */
public class PurProjectServiceImpl implements IPurProjectService {

	/** 采购项目-bid模型 */
	public static final String BID_PURPROJECT = "bid_purproject";
	/** 采购项目-rebm模型 */
	public static final String REBM_PURPROJECT = "rebm_purproject";
	/** 云基础数据-项目 */
	public static final String BD_PROJECT = "bd_project";

	/**
	 * The empty filter array applies no condition, so every bid_purproject row is returned;
	 * rebm_purproject rows are not included.
	 */
	@Override
	public DynamicObjectCollection listAllPurProjects(String fields) {
		//查询全部采购项目
		return QueryServiceHelper.query(BID_PURPROJECT, fields, new QFilter[] {});
	}

	/**
	 * The id is turned into text and parsed as a long, so a null id throws NullPointerException
	 * and non-numeric text throws NumberFormatException.
	 */
	@Override
	public DynamicObject getPurProject(Object id, String fields) {
		//通过采购项目id，获取采购项目实体
		//若采购项目不存在则返回null
		QFilter qFilter = new QFilter("id", "=", Long.valueOf(id.toString()));
		return QueryServiceHelper.queryOne(BID_PURPROJECT, fields, new QFilter[] {qFilter});
	}

	/**
	 * Matches the org field exactly, so child organisations are not searched, and orgId must be
	 * numeric text.
	 */
	@Override
	public DynamicObjectCollection listPurProjectByOrgs(String orgId, String fields) {
		//获取组织下的所有采购项目（不包括子组织）
		//若组织下没有采购项目则返回空的DynamicObjectCollection
		QFilter qFilter = new QFilter("org", "=", Long.valueOf(orgId));
		return QueryServiceHelper.query(BID_PURPROJECT, fields, new QFilter[] {qFilter});
	}

	/**
	 * Takes any project in a tree and imports that whole tree, from the root down, not just the
	 * given node.
	 */
	@Override
	public Map<String, Object> importBdProjectById(Object bdProjectId, Object ecProjectId, String whereabouts, String projectSource) {
		// The dot separates levels in longnumber; String.split takes a regex, so the dot is
		// escaped below to match a literal dot rather than any character.
		String splitStr = ".";
		Map<String, Object> resultMap = new HashMap<String, Object>(16);//返回结果
		//获取当前云基础数据-项目
		DynamicObject bDProjectQueryOne = BusinessDataServiceHelper.loadSingle(bdProjectId, BD_PROJECT, "id,longnumber");
		String longNumber = bDProjectQueryOne.getString("longnumber");
		String rootNumber = null;
		//项目长编码规则：根项目.子项目
		if(longNumber.contains(splitStr)){
			// For example, longnumber "P01.P0101" splits to "P01" as the root, while a root such
			// as "P01" has no dot and is used as it is.
			String[] split = longNumber.split("\\" + splitStr);
			rootNumber = split[0];
		} else {
			rootNumber = longNumber;
		}
		// The filter matches longnumber starting with "P01." or number equal to "P01", so the root
		// and all its descendants are loaded even when the given project is a leaf.
		if(rootNumber!=null) {
			//获取该项目的根项目及后代项目
			DynamicObject[] loadArray = BusinessDataServiceHelper.load(BD_PROJECT, "id,longnumber,level,parent", 
					new QFilter[] {new QFilter("longnumber", "like", rootNumber + splitStr + "%").
							or(new QFilter("number", "=", rootNumber))});
			//已经引入为采购项目的云基础数据id
			Set<String> alreadyImportIdSet = new HashSet<String>();
			//导入云基础数据
			importBdProjectData(loadArray, whereabouts, projectSource, alreadyImportIdSet,ecProjectId);
		}
		
		return resultMap;
	}

	/**
	 * 方法描述：导入云基础数据
	 * @param bDProjectArray 需要导入的云基础数据组成的数组
	 * @param whereabouts：bid or rebm标识引入项目的源头
	 * @param projectSource:项目来源
	 * @param alreadyImportIdSet：已经引入为采购项目的云基础数据id
	 */
	public void importBdProjectData(DynamicObject[] bDProjectArray, String whereabouts, String projectSource, Set<String> alreadyImportIdSet,Object ecProjectId) {
		// Starts from the ids of every project in the tree; those already linked to a purchasing
		// project are removed further down.
		Set<Object> bDProjectIdSet = new HashSet<Object>(200);
		//把所有需要引入的云基础数据id装入集合
		for(DynamicObject bDProjectOne:bDProjectArray) {
			bDProjectIdSet.add(bDProjectOne.getPkValue());
		}
		String entityTypeId ="";
		// Only "rebm" selects the rebm model; "bid", null or any other value falls back to
		// bid_purproject.
		if("rebm".equals(whereabouts)){//rebm
			entityTypeId = REBM_PURPROJECT;
		}else if("bid".equals(whereabouts)){//bid
			entityTypeId = BID_PURPROJECT;
		} else {
			entityTypeId = BID_PURPROJECT;
		}
		//查询bd_project的id和采购项目bdproject字段关联的id是否相同,如果相同说明该项目已经引入为采购项目
		DynamicObjectCollection alreadyImportBdProjectColl = ORM.create().query(entityTypeId, 
				"id,parent.id,parent.name,bdproject.id,bdproject.name",new QFilter[] {
					new QFilter("bdproject", "in", bDProjectIdSet)});
		//排除已经引入为采购项目的云基础数据的id
		if(alreadyImportBdProjectColl.size() != 0) {
			// A bd project already linked to a purchasing project in the same model is not
			// imported again. Its existing purchasing row stays in alreadyImportBdProjectColl so
			// new children can still find it as their parent.
			for(DynamicObject alreadyImportBdProject:alreadyImportBdProjectColl) {
				DynamicObject purProjectImportBdProject = alreadyImportBdProject.getDynamicObject("bdproject");
				if(purProjectImportBdProject != null) {
					bDProjectIdSet.removeIf(item -> item.equals(purProjectImportBdProject.getPkValue()));
				}
			}
		}
		//查询需要导入的云基础数据
		DynamicObjectCollection needImportBdProjectColl = ORM.create().query(BD_PROJECT, 
				"id,number,longnumber,enable,name,fullname,level,parent.id,isleaf,createorg.id,createorg.name",
				new QFilter[] {new QFilter("id", "in", bDProjectIdSet)},"longnumber asc");
		//需要存储的采购项目实体数据集合
		DynamicObjectCollection needSaveDataColl = new DynamicObjectCollection();

		MainEntityType type = EntityMetadataCache.getDataEntityType(entityTypeId);
		//不含采购组织职能的组织
		Set<String> notPurOrgs = new HashSet<>();
		// The rows arrive sorted by longnumber ascending, so "P01" comes before "P01.P0101" and a
		// parent record is built before any of its children look it up.
		for(DynamicObject needImportBdProject:needImportBdProjectColl) {
			DynamicObject newPurProjectData = createNewPurProjectData(needImportBdProject, type, alreadyImportBdProjectColl, projectSource, notPurOrgs,ecProjectId);
			//把需要保存的实体添加至集合
			alreadyImportBdProjectColl.add(newPurProjectData);
			needSaveDataColl.add(newPurProjectData);
		}
		//存在不含采购组织职能的组织
		if(!notPurOrgs.isEmpty()) {
			// The check runs only after every record is built, so all offending org names are
			// logged together, and the exception is thrown before anything is saved.
			Log log = LogFactory.getLog(PurProjectServiceImpl.class);
			log.info("PurProjectServiceImpl-组织" + notPurOrgs + "不含有采购组织职能。");			
			throw new KDBizException(String.format(ResManager.loadKDString("所引入项目的组织非采购组织，不允许引入。", "PurProjectServiceImpl_7", "scm-bid-business")));
		}
		//判断是否存在编码重复的采购项目
		for (DynamicObject needSaveData : needSaveDataColl) {
			//只需要判断没有上级采购项目的新增采购项目编码是否重复，即只要导入的项目都没有相同编码的项目即可
			if(needSaveData.getDynamicObject("parent") == null) {
				// Only records with no parent are checked, against existing rows of the same
				// model; the first duplicate number throws, so nothing in the batch is saved.
				String numberStr = needSaveData.getString("number");
				boolean numberExists = QueryServiceHelper.exists(entityTypeId, new QFilter[] {
						new QFilter("number", "=", numberStr)});
				String errorMessage = null;
				if(numberExists) {
					//已存在编码重复的采购项目
					errorMessage = String.format(ResManager.loadKDString("已存在编码为%s的采购项目，不能重复引入。", "PurProjectServiceImpl_5", "scm-bid-business"), numberStr);
				}
				if(errorMessage != null) {
					throw new KDBizException(errorMessage);
				}
			}
		}
		//封装已经导入为采购项目的云基础数据id
		for(DynamicObject alreadyImportBdProject:alreadyImportBdProjectColl) {
			// Fills the caller's set with the bd ids of both the previously linked rows and the
			// records created in this call, and does so before the save below runs.
			DynamicObject purProjectImportBdProject = alreadyImportBdProject.getDynamicObject("bdproject");
			if(purProjectImportBdProject != null) {
				alreadyImportIdSet.add(purProjectImportBdProject.getPkValue().toString());
			}
		}
		//存储新增的采购项目
		try(TXHandle h = TX.requiresNew()) {
			try {	
				// Runs in a new transaction apart from any caller transaction; a failing save
				// marks it for rollback and rethrows, so none of the batch is committed.
				SaveServiceHelper.save(type, needSaveDataColl.toArray());
			} catch (Exception e) {
				h.markRollback();
				throw e;
			} 
		}
	}
	
	/**
	  * <pre>方法描述：创建新的项目实体*
	 */
	public DynamicObject createNewPurProjectData(DynamicObject needImportBdProject, MainEntityType type, 
			DynamicObjectCollection alreadyImportBdProjectColl, String projectSource, Set<String> notPurOrgs,Object ecProjectId) {
		//构造实体
		DynamicObject createPurProjectData = new DynamicObject(type);
		//手动赋值ID
		long genLongId = ORM.create().genLongId(type);
		// The id is generated up front and reused as masterid, so the record can be referenced as
		// a parent before it is saved.
		createPurProjectData.set("id", genLongId);
		//主数据id
		createPurProjectData.set("masterid", genLongId);
		//单据来源
		String entityTypeId = "";
		// An app id of "bid" gives the bid model. Any other app id is treated as rebm, and only
		// there does an "ec" source copy extra org fields from the ec project.
		if("bid".equals(type.getAppId())) {
			entityTypeId = BID_PURPROJECT;
		} else {
			entityTypeId = REBM_PURPROJECT ;
			if("ec".equals(projectSource)) {
				getEcProjectOtherOrg(createPurProjectData,ecProjectId);
			}
		}
		createPurProjectData.set("entitytypeid", entityTypeId);
		//是否启用		
		createPurProjectData.set("enable", needImportBdProject.getString("enable"));
		//数据状态
		createPurProjectData.set("status", "A");
		//创建人
		createPurProjectData.set("creator", RequestContext.get().getUserId());
		//创建时间
		createPurProjectData.set("createtime", new Date());
		//关联的基础数据
		createPurProjectData.set("bdproject", needImportBdProject);
		//编码
		createPurProjectData.set("number", needImportBdProject.getString("number"));
		
		// Number, longnumber, names, level and leaf flag are copied unchanged, so the purchasing
		// tree mirrors the base-data tree.
		createPurProjectData.set("longnumber", needImportBdProject.getString("longnumber"));
		//名称
		createPurProjectData.set("name", needImportBdProject.getString("name"));
		createPurProjectData.set("fullname", needImportBdProject.getString("fullname"));
		createPurProjectData.set("level", needImportBdProject.getString("level"));
		createPurProjectData.set("isleaf", needImportBdProject.getString("isleaf"));
		//设置项目来源
		if (projectSource == null) {
			// A null source is stored as "sys"; any non-null value, including an empty one, is
			// stored as given.
			createPurProjectData.set("projectsource", "sys");
		} else {
			createPurProjectData.set("projectsource", projectSource);
		}
		//判断是否为采购组织
		DynamicObject createOrg = needImportBdProject.getDynamicObject("createorg");
		// The creating org always becomes belongmanageorg. It becomes the purchasing org only if
		// it passes the function check with code "02".
		if(createOrg != null) {
			//安全隔离组织
			createPurProjectData.set("belongmanageorg", createOrg);
			boolean isPurchaseOrg = OrgUnitServiceHelper.checkOrgFunction(createOrg.getLong("id"), "02");
			//授权采购组织
			if(isPurchaseOrg) {
				// A failing org leaves org unset, disables the record and adds the org name to the
				// shared set; importBdProjectData then rejects the whole import.
				createPurProjectData.set("org", createOrg);
			} else {
				//不含有采购组织职能的组织
				notPurOrgs.add(createOrg.getString("name"));
				//不含采购组织职能的组织引入的项目先初始化为不启用
				createPurProjectData.set("enable", "0");
			}
		}
		//ec项目id
		if (ecProjectId != null && "ec".equals(projectSource)) {
			// For an ec import with an ec project id, this clears the whole shared set, including
			// names gathered for earlier records, so the org check never blocks such an import.
			// The record is also re-enabled. The ec project's projectorg replaces org only if it
			// passes the same function check; otherwise org keeps whatever was set above.
			notPurOrgs.clear();
			createPurProjectData.set("enable", "1");
			DynamicObject ecProject = BusinessDataServiceHelper.loadSingle("ec_project", 
					"fiaccountorg,departmentcu,unitproject,responsibleorg,projectorg",
					new QFilter[] {
						new QFilter("id", "=", ecProjectId)});
			DynamicObject projectorg = ecProject.getDynamicObject("projectorg");
			//判断组织是否含采购组织职能
			boolean isPurchaseorg = OrgUnitServiceHelper.checkOrgFunction(projectorg.getLong("id"), "02");
			if (isPurchaseorg) {
				createPurProjectData.set("org", projectorg);
			}
		}
		//查询父项目
		DynamicObject parent = needImportBdProject.getDynamicObject("parent");
		//设置父级采购项目
		if(parent != null) {
			//从已经导入的云基础数据采购项目中查找对应的父项目记录
			for(DynamicObject alreadyImportBdProject:alreadyImportBdProjectColl) {
				//获取父项目记录关联的云基础数据
				DynamicObject alreadyImportBdProjectData = alreadyImportBdProject.getDynamicObject("bdproject");
				//若父项目记录关联的云基础数据不存在，跳过
				if(alreadyImportBdProjectData == null) {
					// Purchasing rows with no linked bd project cannot be matched as a parent.
					continue;
				} else {
					// The first purchasing row whose linked bd id equals the bd parent id becomes
					// the parent; if none matches, parent stays unset and the record is treated as
					// a root in the number check.
					if(alreadyImportBdProjectData.getLong("id") == parent.getLong("id")) {
						//父项目关联的云基础数据等于导入项目的父项目，则找到了该项目的父项目采购项目
						createPurProjectData.set("parent", alreadyImportBdProject);
						break;
					}
				}
			}
		}
		// The record is returned unsaved; the caller saves it as part of a batch.
		return createPurProjectData;
	}

	/**
	* <pre>方法描述：获取ec项目的其他组织*
	 */
	protected void getEcProjectOtherOrg(DynamicObject createPurProjectData, Object ecProjectId) {
		// Without an ec project id no extra org fields are set.
		if (ecProjectId == null) {
			return;
		}
		DynamicObject ecProject = BusinessDataServiceHelper.loadSingle("ec_project", 
				"fiaccountorg,departmentcu,unitproject,responsibleorg",
				new QFilter[] {
					new QFilter("id", "=", ecProjectId)});
		// If no ec project is found, the purchasing record is left unchanged.
		if (ecProject != null) {
			createPurProjectData.set("fiaccountorg", ecProject.getDynamicObject("fiaccountorg"));
			createPurProjectData.set("departmentcu", ecProject.getDynamicObject("departmentcu"));
			// Joins the primary keys of each unit project's responsible org, each followed by a
			// comma; for example, orgs 101 and 102 give "101,102,". Entries without an org are
			// skipped, and no entries give an empty string.
			DynamicObjectCollection unitproject = ecProject.getDynamicObjectCollection("unitproject");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < unitproject.size(); i++) {
                DynamicObject project = unitproject.get(i);
                if (project.getDynamicObject("responsibleorg") == null) {
                    continue;
                }
                Object responsibleOrg = project.getDynamicObject("responsibleorg").getPkValue();
                sb.append(responsibleOrg + ",");
            }
            createPurProjectData.set("responsibleorg",sb.toString());
		}
	}

	@Override
	public DynamicObject exportPurProjectToSysProject(DynamicObject dataEntity, String source) {
		// Stays null, and null is returned, when the project is already linked or when its parent
		// has no linked bd project.
		DynamicObject sysProjectFromCreate = null;
		DynamicObject dataEntityBdProject = dataEntity.getDynamicObject("bdproject");
		// An existing link means the project was already exported, so nothing is created.
		if(dataEntityBdProject!=null) {
			return null;
		}
		//挂入系统云项目逻辑
		try(TXHandle h = TX.requiresNew()) {
			try {	
				//若挂入系统云项目时，该项目关联的云基础数据不存在
				//获取项目的父项目
				DynamicObject parent = dataEntity.getDynamicObject("parent");
				//数据实体表所属组织
				DynamicObject belongManageOrg = dataEntity.getDynamicObject("belongmanageorg");
				// A root project becomes a top-level bd project owned by belongmanageorg; a child
				// is created under its parent's linked bd project.
				if(parent == null) {
					sysProjectFromCreate = createBdProjectByPurProject(null, dataEntity.getString("number"),
							dataEntity.getLocaleString("name").getLocaleValue(), belongManageOrg.getPkValue(), null, null, null, null, source);
				} else {
					//获取父项目关联的云基础数据项目
					DynamicObject parentBdProject = parent.getDynamicObject("bdproject");
					if(parentBdProject != null) {
						//父项目关联的云基础数据存在时，在其下新增系统云项目
						sysProjectFromCreate = createBdProjectByPurProject(null, dataEntity.getString("number"),
								dataEntity.getLocaleString("name").getLocaleValue(), belongManageOrg.getPkValue(), parentBdProject.getPkValue(), null, null, null, source);
					}
				}
			} catch (Exception e) {
				// Any failure while creating rolls back the new transaction and is rethrown, so no
				// link is written.
				h.markRollback();
				throw e;
			} 
		}
		//若新增云基础数据生成成功，则把新增项目的id赋值给该项目
		if(sysProjectFromCreate != null) {
			// The link is written in a separate save after the creation transaction, reloading the
			// record from the bid model by the same id.
			DynamicObject purProject = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), 
					BID_PURPROJECT,"bdproject");
			purProject.set("bdproject", sysProjectFromCreate);
			SaveServiceHelper.save(new DynamicObject[] {purProject});
		}
		return sysProjectFromCreate;
	}

	@Override
	public List<Long> getAllPurProjectTree(DynamicObject purProject) {
		//获取项目的父项目
		DynamicObject parent = purProject.getDynamicObject("parent");
		String numberQfilter = "";
		String splitStr = ".";
		// A root uses its own number. A child uses the first segment of longnumber; for example,
		// "P01.P0101.X" gives "P01".
		if(parent == null) {
			//作为根项目，使用number
			numberQfilter = purProject.getString("number");
		} else {
			//不为根项目，使用longnumber的根目录
			numberQfilter = purProject.getString("longnumber").split("\\" + splitStr)[0];
		}
		//获取包括根项目的所有采购项目
		DynamicObjectCollection purProjectColl = 
				QueryServiceHelper.query(BID_PURPROJECT, "id,bdproject.id,parent.id", new QFilter[] {
						new QFilter("longnumber", "like", numberQfilter + splitStr + "%").
						or(new QFilter("number", "=", numberQfilter))});
		// Returns the ids of the whole tree, including the given project and the root, from the
		// bid model only.
		return purProjectColl.stream().map(pp -> pp.getLong("id")).collect(Collectors.toList());
	}

	@Override
	public DynamicObject createBdProjectByPurProject(Object groupId, String projectNumber, Object projectName, Object createOrgId, Object parentId, 
			Date planbegindate, Date planenddate, String address, String source) {
		//构造云系统数据-项目实体类型
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(BD_PROJECT);
		
		//构造实体
		DynamicObject project = new DynamicObject(dt, ORM.create().genLongId(dt));
		//系统云项目编码
		project.set("number", projectNumber);
		//系统云项目名称
		project.set("name", projectName);
		//计划开始结束日期
		project.set("planbegindate", planbegindate);
		// Null dates and a null address are stored as given; only group, creating org and parent
		// are skipped when null or "0".
		project.set("planenddate", planenddate);
		//项目地址
		project.set("proaddress", address);
		//关联项目分组
		if(groupId != null && !groupId.toString().equals("0")) {
			// An id of null or "0" counts as no group, and the same rule applies to the creating
			// org and parent below.
			DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "bd_projectkind");
			project.set("group", group);
		}
		//创建组织
		if(createOrgId != null && !createOrgId.toString().equals("0")) {
			DynamicObject createOrg = BusinessDataServiceHelper.loadSingle(createOrgId, "bos_org");
			project.set("createorg", createOrg);
		}
		DynamicObject parent = null;
		//父项目
		if(parentId != null && !parentId.toString().equals("0")) {
			parent = BusinessDataServiceHelper.loadSingle(parentId, BD_PROJECT);
			project.set("parent", parent);
		}
		//是否末级
		project.set("isleaf", 1);
		
		// A root gets level 1 and its own number and name. A child extends its parent; for
		// example, a parent at level 2 with longnumber "P01.P0101" and a child number "X" give
		// level 3 and longnumber "P01.P0101.X".
		if(parent == null) {
			//项目级次
			project.set("level", 1);
			//项目长编码
			project.set("longnumber", projectNumber);
			//项目全名
			project.set("fullname", projectName);
		} else {
			//若父项目存在
			//项目级次
			project.set("level", parent.getInt("level") + 1);
			//项目长编码
			project.set("longnumber", parent.get("longnumber") + "." + projectNumber);
			//项目全名
			project.set("fullname", parent.get("fullname") + "." + projectName);
		}
		//数据状态
		project.set("status", "C");
		//是否启用
		project.set("enable", 1);
		//项目来源
		project.set("systemtype", source);
		
		//保存项目
		OperationResult result = OperationServiceHelper.executeOperate("save", BD_PROJECT, new DynamicObject[] {project}, OperateOption.create());
		// The save runs through the "save" operation with its validations. On failure the message
		// of the first validation error is thrown, or the general message if there are no
		// validation errors.
		if(!result.isSuccess()) {
			throw new KDBizException(result.getValidateResult().getValidateErrors().isEmpty() ? result.getMessage()
					: result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage());
		}
		//若存在父级项目，父级项目需要更新为非末级
		if(parent != null) {
			// The new project is always a leaf, so its parent stops being one; this runs only
			// after the child saved without error.
			parent.set("isleaf", 0);
			SaveServiceHelper.save(new DynamicObject[] {parent});
		}
		return project;
	}

	@Override
	public void deleteBdProjectByPurProject(DynamicObject purProject) {
		//构造云系统数据-项目实体类型
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(BD_PROJECT);
		// A null project or a project without a link does nothing.
		if(purProject == null) {
			return;
		}
		DynamicObject bdProject = purProject.getDynamicObject("bdproject");
		if(bdProject == null) {
			return;
		}
		//删除云基础数据
		try {
			DeleteServiceHelper.delete(dt, new Object[] {bdProject.getPkValue()});
		} catch (Exception e) {
			// Delete errors are only logged, so callers always return normally, even if the bd
			// project still exists.
			Log log = LogFactory.getLog(PurProjectServiceImpl.class);
			log.error("delete BdProject error", e);
		}
	}

	@Override
	public void updateBdProjectByPurProject(DynamicObject purProject) {
		//获取采购项目关联的云基础数据
		DynamicObject bdProject = purProject.getDynamicObject("bdproject");
		// Only name, number, full name and long number are synced, from the purchasing project
		// onto the bd project; unlinked projects are skipped.
		if(bdProject != null) {
			//采购项目关联的云基础数据存在，修改云基础数据
			DynamicObject bdProjectLoadSingle = BusinessDataServiceHelper.loadSingle(
					bdProject.getPkValue(), BD_PROJECT, "name,number,fullname,longnumber");
			String purProjectName = purProject.getLocaleString("name").getLocaleValue();
			String purProjectNumber = purProject.getString("number");
			String purProjectFullName = purProject.getLocaleString("fullname").getLocaleValue();
			String purProjectLongNumber = purProject.getString("longnumber");
			String bdProjectName = bdProjectLoadSingle.getLocaleString("name").getLocaleValue();
			String bdProjectNumber = bdProjectLoadSingle.getString("number");
			String bdProjectFullName = bdProjectLoadSingle.getLocaleString("fullname").getLocaleValue();
			String bdProjectLongNumber = bdProjectLoadSingle.getString("longnumber");
			boolean needSave = false;
			//若两个项目中名称、编码、全称、长编码有不同的，则把采购项目中的修改项目更新为一致
			if(!StringUtils.equals(purProjectName, bdProjectName)) {
				bdProjectLoadSingle.set("name", purProjectName);
				needSave = true;
			}
			if(!StringUtils.equals(purProjectNumber, bdProjectNumber)) {
				bdProjectLoadSingle.set("number", purProjectNumber);
				needSave = true;
			}
			if(!StringUtils.equals(purProjectFullName, bdProjectFullName)) {
				bdProjectLoadSingle.set("fullname", purProjectFullName);
				needSave = true;
			}
			if(!StringUtils.equals(purProjectLongNumber, bdProjectLongNumber)) {
				bdProjectLoadSingle.set("longnumber", purProjectLongNumber);
				needSave = true;
			}
			if(needSave) {
				//修改采购项目关联的云基础数据
				try(TXHandle h = TX.requiresNew()) {
					// Written only when at least one field differs, inside its own new
					// transaction.
					SaveServiceHelper.update(bdProjectLoadSingle);
				}
			}
		}
	}

	@Override
	public boolean checkPurProjectRefrence(String entityNumber, Object purProjectId, Set<String> ignoreRefEntityNumbers) {
		//构造引用校验器
     	BaseDataCheckRefrence checkRefrence = new BaseDataCheckRefrence();
     	//忽略引用校验的实体
     	Set<String> ignoreRefEntityIds = checkRefrence.getIgnoreRefEntityIds();
     	// A null ignore set throws here; each given entity number is added to the checker's own
     	// ignore set before the check.
     	for(String ignoreRefEntityNumber:ignoreRefEntityNumbers) {
     		ignoreRefEntityIds.add(ignoreRefEntityNumber);
     	}
        checkRefrence.setDraftValidReference(true);
        //进行引用校验,校验采购项目是否被任意单据引用
		BaseDataCheckRefrenceResult result = checkRefrence.checkRef(
    			(BasedataEntityType)EntityMetadataCache.getDataEntityType(entityNumber),                     //校验字段的所在实体
    			purProjectId);                                 //需要校验的基础数据
		// The whole result is logged before the referenced flag is returned.
		BizLog.log(String.format(ResManager.loadKDString("引用校验结果：%s。", "PurProjectServiceImpl_3", "scm-bid-business"), result));
		// True means some other entity references this purchasing project.
		return result.isRefence();
	}

	@Override
	public void bidPurProjectHistoricalDataUpgrade() {
		//获取所有需要升级的采购项目
		DynamicObject[] purProjectArray = BusinessDataServiceHelper.load(BID_PURPROJECT, 
				String.join(",", "id", "number", "name", "longnumber", "fullname", "level", "isleaf", "belongmanageorg", "projectsource", "entitytypeid", "org", "bdproject"), 
				null);
		// Nothing to upgrade when the load returns null or no rows.
		if(purProjectArray == null) {
			return;
		}
		if(purProjectArray.length == 0) {
			return;
		}
		//存在编码或名称相同的系统云项目的采购项目id
		List<String> existsBdProjectList = new ArrayList<>(purProjectArray.length);
		//本次新增id
		List<String> addNewBdProjectList = new ArrayList<>(purProjectArray.length);
		//本次升级的id
		List<String> upgradePurProIdList = new ArrayList<>(purProjectArray.length);
		List<String> rebmUpgradePurProIdList = new ArrayList<>(purProjectArray.length);
		//遍历所有 采购项目数据进行升级
		for(DynamicObject purProject:purProjectArray) {
			// Each project is changed only in memory and written in the single update at the end.
			// Any bd projects created along the way are saved at once, so they stay even if that
			// final update fails.
			updateHistorgPurProjectData(existsBdProjectList, addNewBdProjectList, rebmUpgradePurProIdList, purProject);
			upgradePurProIdList.add(purProject.getPkValue().toString());
		}
		//日志
		Log log = LogFactory.getLog(PurProjectServiceImpl.class);
		log.error("[ERROR]因为名称或编码重复未能同步至系统云项目的采购项目id：" + existsBdProjectList);
		log.error("[ERROR]本次新增至系统云项目id：" + addNewBdProjectList);
		log.error("[ERROR]本次升级的采购项目id:" + upgradePurProIdList);
		log.info("[INFO]因为名称或编码重复未能同步至系统云项目的采购项目id：" + existsBdProjectList);
		log.info("[INFO]本次升级的采购项目id:" + upgradePurProIdList);
		log.info("[INFO]本次新增至系统云项目id：" + addNewBdProjectList);
		log.info("[INFO]本次不是rebmproject项目id：" + rebmUpgradePurProIdList);
		//保存所有采购项目
		SaveServiceHelper.update(purProjectArray);
	}

	/**
	  * <pre>方法描述：更新历史项目字段*
	 */
	public void updateHistorgPurProjectData(List<String> existsBdProjectList, List<String> addNewBdProjectList, 
			List<String> rebmUpgradePurProIdList, DynamicObject purProject) {
		// Every historical project is reset to a root: level 1, longnumber equal to its number,
		// fullname equal to its name and marked as a leaf.
		String entityTypeId = purProject.getString("entitytypeid");
		//项目级次：历史数据均为根目录
		purProject.set("level", 1);
		//长编码：采购项目编码
		String purProjectNumber = purProject.getString("number");
		purProject.set("longnumber", purProjectNumber);
		//采购项目名称
		String purProjectName = purProject.getLocaleString("name").getLocaleValue();
		//采购项目全称：采购项目
		purProject.set("fullname", purProject.get("name"));
		//是否末级
		purProject.set("isleaf", Boolean.TRUE);
		//判断是rebm还是bid产生的采购项目
		if(StringUtils.equals(BID_PURPROJECT,entityTypeId)) {
			//遍历所有模型为bid的采购项目
			//项目来源：新增
			purProject.set("projectsource", "addnew");
			// Bid-model projects are marked "addnew" and may get a new linked bd project.
			updateBelongOrgAndBdProject(existsBdProjectList, addNewBdProjectList, purProject, purProjectNumber, purProjectName);
		} else if(StringUtils.equals(REBM_PURPROJECT, entityTypeId)) {
			//遍历所有模型为rebm的采购项目
			//先判断本地是否存在，若没有则不升级
			MainEntityType type = null;
			// If the rebm metadata cannot be loaded, the exception is caught, the id is recorded
			// and type stays null, so that project's source and link are left alone.
			try {
				//判断type是否存在
				type = EntityMetadataCache.getDataEntityType(REBM_PURPROJECT);
			} catch (Exception e) {
				rebmUpgradePurProIdList.add(purProject.getPkValue().toString());
			}
			// A non-zero eascurproject marks an "eas" project, which is not synced; zero marks
			// "addnew" and goes through the same sync as bid projects.
			if(type != null) {
				DynamicObject queryOne = QueryServiceHelper.queryOne(REBM_PURPROJECT, "eascurproject", new QFilter[] {
						new QFilter("id", "=", purProject.getPkValue())
				});
				//判断eascurproject字段不为0为EAS项目来源
				long easCurProject = queryOne.getLong("eascurproject");
				String projectSource = "eas";
				if(easCurProject != 0L) {
					//eas项目
					projectSource = "eas";
				} else {
					//导入项目
					projectSource = "addnew";
					updateBelongOrgAndBdProject(existsBdProjectList, addNewBdProjectList, purProject, purProjectNumber, purProjectName);
				}
				//项目来源
				purProject.set("projectsource", projectSource);			
			} else if (!rebmUpgradePurProIdList.contains(purProject.getPkValue().toString())) {
				// Guards against recording the same id twice.
				rebmUpgradePurProIdList.add(purProject.getPkValue().toString());
			}
		}
	}

	/**
	  * <pre>方法描述：更新安全隔离组织，同步至系统云项目*
	 */
	protected void updateBelongOrgAndBdProject(List<String> existsBdProjectList, List<String> addNewBdProjectList, 
			DynamicObject purProject, String purProjectNumber, String purProjectName) {
		//采购组织
		DynamicObject purchaseOrg = purProject.getDynamicObject("org");
		//安全隔离组织
		Long orgHasCuByOrgId = 0L;
		//判断采购组织是否存在
		if(purchaseOrg != null) {
			// The org's id mapped through OrgUnitHelper becomes belongmanageorg; without a
			// purchasing org it stays 0 and no sync happens.
			orgHasCuByOrgId = OrgUnitHelper.getOrgHasCuByOrgId(purchaseOrg.getLong("id"));
			purProject.set("belongmanageorg", orgHasCuByOrgId);
		}
		//安全隔离组织存在
		if(orgHasCuByOrgId != 0L) {
			//判断系统云项目中是否存在当前名称或编码的项目
			boolean exists = QueryServiceHelper.exists(BD_PROJECT, new QFilter[] {
					new QFilter("name", "=", purProjectName).
					or(new QFilter("number", "=", purProjectNumber))});
			// A bd project is created only if no existing one has the same name or the same
			// number. Otherwise the project's id is recorded and its link is left unchanged.
			if(!exists) {
				//不存在，则把该项目同步到系统云项目中
				DynamicObject bDProjectFromCreate = createBdProjectByPurProject(null, purProjectNumber, purProjectName,
						orgHasCuByOrgId, null, null, null, null, "SCM");
				if(bDProjectFromCreate != null) {
					// Stores the new bd id on the purchasing project and logs it as newly added.
					purProject.set("bdproject", bDProjectFromCreate.getPkValue());
					addNewBdProjectList.add(bDProjectFromCreate.getPkValue().toString());
				}
			} else {
				//存在，该项目不升级
				existsBdProjectList.add(purProject.getPkValue().toString());				
			}
		}
	}
	
}
