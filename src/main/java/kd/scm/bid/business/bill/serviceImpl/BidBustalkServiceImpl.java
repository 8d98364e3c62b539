/*
 * Implements the business-negotiation bill service: it creates negotiation rounds for a bid
 * project, looks rounds up by project, round number or id, updates their status and per-supplier
 * file counts, and copies or removes supplier files on decision entries. createByLastStep and
 * createNextJudge both build a new bill through saveBustalk, which copies the project's sections
 * and sets the round number. The round lookups rely on judge_num counting up from 0 for each
 * project. File copying and removal run each attachment step in its own new transaction, and only
 * then save or delete the decision-entry record.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.business.bill.IBidBustalkSupplierFileService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.business.helper.EntityTypeHelper;
import kd.scm.bid.business.util.BidProjectChgCreatorUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 商务谈判服务实现
 */
public class BidBustalkServiceImpl extends BidServiceImpl implements IBidBustalkService {
	
	/**
	 * Each service instance creates its own project service, which is used to load the full
	 * project when a round is created.
	 */
	private IBidProjectService bidProjectService = new BidProjectServiceImpl();
	/**
	 * Used only by copyFileToDecision, to find the technical and commercial file records of a
	 * supplier entry.
	 */
	private IBidBustalkSupplierFileService bidBustalkSupplierFileService = new BidBustalkSupplierFileServiceImpl();
	
	@Override
	public String getFormId(){
		return "bid_bustalk";
	}

	/**
	 * 创建至空白单据
	 */
	@Override
	public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
		// A null project or a missing id returns silently, so callers need no null check.
		if (null != bidProject && null != bidProject.get("id")) {
			DynamicObject bProject = bidProjectService.getBidProjectAllById((Long)(bidProject.get("id")));
			QFilter filters = new QFilter("bidproject.id", QCP.equals, bProject.getPkValue());
			// Rows come back newest first, so index 0 is the most recent round. The size of the
			// result becomes the new round number.
			DynamicObjectCollection bustalkColl = QueryServiceHelper.query(getFormId(),
				"id,createtime,billstatus,bidproject.id", filters.toArray(), "createtime desc");
			if (bustalkColl != null && bustalkColl.size() != 0) {
				// A new round is created only when the latest round has status "C". Otherwise the
				// call does nothing. For example, with two earlier rounds and the latest at "C",
				// saveBustalk gets judge 2.
				if (!bustalkColl.get(0).getString("billstatus").equals("C")) {
					return;
				} else {
					this.saveBustalk(bProject, bustalkColl.size());
				}
			} else {
				// No earlier round exists, so this is the first negotiation, with judge 0.
				this.saveBustalk(bProject, 0);
			}
		} else {
			return;
		}
	}

	/**
	 * judge is the zero-based round number stored in judge_num. The display name shows it
	 * one-based.
	 */
	private void saveBustalk(DynamicObject bidProject, int judge) {
		MainEntityType mainEntityType = EntityMetadataCache
				.getDataEntityType("bid_bustalk");
		DynamicObject bidBustalk = new DynamicObject(mainEntityType);
		bidBustalk.set("bidproject", bidProject);		// 立项单
		bidBustalk.set("currency", bidProject.get("currency"));

		DynamicObjectCollection sectionCollection = new DynamicObjectCollection();
		EntityType sectionEntityType = mainEntityType.getAllEntities().get("bidsection");
		DynamicObjectCollection bidSectionCollection = bidProject.getDynamicObjectCollection("bidsection");
		for (int i = 0; i < bidSectionCollection.size(); i++) {
			DynamicObject bidSection = bidSectionCollection.get(i);
			DynamicObject section = new DynamicObject(sectionEntityType);
			// Section sequence numbers start at 1, following the order of the project's sections.
			section.set("seq", i + 1);
			section.set("sectionname", bidSection.get("sectionname"));
			sectionCollection.add(section);
		}
		bidBustalk.set("bidsection", sectionCollection);
		Long queryId = Long.parseLong(bidProject.get("id").toString());
		DynamicObjectType projectType = EntityMetadataCache
			.getDataEntityType("bidproject_f7");
		// The organisation comes from the project loaded through the bidproject_f7 type, not from
		// the project object that was passed in.
		DynamicObject projectF7 = BusinessDataServiceHelper.loadSingle(queryId, projectType);
		DynamicObject orgnization = projectF7.getDynamicObject("org");
		bidBustalk.set("org", orgnization.getPkValue());
		bidBustalk.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
		bidBustalk.set("billno", bidProject.getString("billno"));
		bidBustalk.set("judge_num", judge);
		// Round 0 gets the first-negotiation name. judge 1 becomes "第2轮谈判" through String.format
		// with judge + 1.
		if (0 == judge) {
			bidBustalk.set("judge_num_name",
					ResManager.loadKDString("首次谈判", "BidBustalkServiceImpl_0", "scm-bid-business", new Object[0]));
		} else {
			bidBustalk.set("judge_num_name",
					String.format(ResManager.loadKDString("第%s轮谈判", "BidBustalkServiceImpl_4", "scm-bid-business",
							new Object[0]), String.valueOf(judge + 1)));
		}

		HashMap<String, DynamicObject> creatorMap = BidProjectChgCreatorUtils.getCreator(bidProject);
		// The creator is the entry that the creator utility returns under the key "15". It is null
		// if that key is absent.
		DynamicObject creator = creatorMap.get("15");
		bidBustalk.set("creator", creator);
		bidBustalk.set("createtime", new Date());
		// The entity type is set from the bidproject reference before saving.
		EntityTypeHelper.setEntityType(bidBustalk, "bid_bustalk", "bidproject");
		BusinessDataServiceHelper.save(mainEntityType, new DynamicObject[] {bidBustalk});

		//调试延时
		ThreadPools.executeOnce("ThreadForTest", () -> {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		});
	}

	@Override
	public DynamicObject getBustalkById(Long id) {
		MainEntityType type = EntityMetadataCache.getDataEntityType("bid_bustalk");
		return BusinessDataServiceHelper.loadSingle(id, type);
	}

	/**
	 * Reads only the requested fields through a query. It returns null when no bill has this id.
	 */
	@Override
	public DynamicObject getBustalkById(Long id, String selectedFields) {
		QFilter qFilter = new QFilter("id", QCP.equals, id);
		return QueryServiceHelper.queryOne(this.getFormId(), selectedFields, new QFilter[] {qFilter});
	}

	@Override
	public DynamicObject getAllBustalkById(Long id) {
		MainEntityType type = EntityMetadataCache.getDataEntityType("bid_bustalk");
		return BusinessDataServiceHelper.loadSingle(id, type);
	}

	@Override
	public void updateFileNumber(Long id, Long sectionId, Long supplierId, String clickFieldName, int size) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(this.getFormId());
		EntityType entityType = type.getAllEntities().get("supplierentry");
		Long pkId = null;
		DynamicObject mainObject = BusinessDataServiceHelper.loadSingle(id, type);
		if (mainObject != null) {
			DynamicObjectCollection sectionColl = mainObject.getDynamicObjectCollection("bidsection");
			for (DynamicObject tempSection : sectionColl) {
				Long tempSectionId = tempSection.getLong("id");
				if (tempSectionId.longValue() == sectionId.longValue()) {
					DynamicObjectCollection supplierColl = tempSection.getDynamicObjectCollection("supplierentry");
					for (DynamicObject tempSupplier : supplierColl) {
						Long tempSupplierId = tempSupplier.getLong("supplier.id");
						if (tempSupplierId.longValue() == supplierId.longValue()) {
							pkId = tempSupplier.getLong("id");
							// The break leaves only the supplier loop. The section loop keeps
							// comparing the remaining section ids.
							break;
						}
					}
				}
			}
		}
		// If the bill, the section or the supplier is not found, pkId stays null and nothing is
		// saved.
		if (pkId != null && pkId.longValue() != 0L) {
			DynamicObject entry = BusinessDataServiceHelper.loadSingle(pkId, entityType);
			entry.set(clickFieldName, size);
			BusinessDataServiceHelper.save(entityType, new Object[] {entry});
		}
	}

	/**
	 * 根据分包流程id查找是否存在未审核的谈判
	 */
	@Override
	public boolean findBustalkByUnaudit(Long bidprojectId) {
		QFilter qFilter1 = new QFilter("bidproject.id", QCP.equals, bidprojectId);
		// Any status other than "C" counts as not yet finished.
		QFilter qFilter2 = new QFilter("billstatus", QCP.not_equals, "C");
		return QueryServiceHelper.exists("bid_bustalk", new QFilter[] {qFilter1, qFilter2});
	}
	
	@Override
	public boolean findBustalkByUnauditExpFirst(Long bidprojectId) {
		// 未审核的谈判数据
		QFilter qFilter1 = new QFilter("bidproject.id", QCP.equals, bidprojectId);
		QFilter qFilter2 = new QFilter("billstatus", QCP.not_equals, "C");
		// The first check looks for rounds that are neither "C" nor "D".
		qFilter2.and(new QFilter("billstatus", QCP.not_equals, "D"));
		boolean isExist = QueryServiceHelper.exists("bid_bustalk", new QFilter[] {qFilter1, qFilter2});

		// 首次提交的谈判数据是否存在
		QFilter qFilter4 = new QFilter("billstatus", QCP.equals, "D");
		QFilter qFilter5 = new QFilter("judge_num", QCP.equals, "0");
		// Reuses the project filter to look for a round 0 with status "D". judge_num is compared
		// with the string "0".
		boolean isExist2 = QueryServiceHelper.exists("bid_bustalk", new QFilter[] {qFilter1, qFilter4, qFilter5});

		// Returns true only when both exist: an open round other than "D", and a round 0 in "D".
		if (!isExist) {
			// 没有待审核的数据
			return false;
		} else {
			if (isExist2) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * 创建下一轮谈判
	 */
	@Override
	public boolean createNextJudge(Long bidprojectId) {
		// The next round number comes from the highest existing judge_num, not from the count of
		// rounds. If the project has no round yet, nothing is created and the method returns
		// false.
		DynamicObject bustalk = findMaxJudgenumBustalk(bidprojectId);
		if (null != bustalk) {
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidprojectId, "bid_project");
			// With a highest judge_num of 2, the new bill gets judge_num 3 and is named "第4轮谈判".
			saveBustalk(bidProject, (bustalk.getInt("judge_num") + 1));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 根据分包流程id查找当前轮次最大的谈判
	 */
	@Override
	public DynamicObject findMaxJudgenumBustalk(Long bidprojectId) {
		QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidprojectId);
		// Sorting by judge_num descending with a limit of 1 returns only the highest round, with
		// just id and judge_num filled in.
		DynamicObjectCollection bustalks = QueryServiceHelper.query("bid_bustalk", "id,judge_num", new QFilter[] {qFilter},
				"judge_num desc", 1);
		if (bustalks.size() > 0) {
			return bustalks.get(0);
		}
		return null;
	}
	
	/**
	 * 根据分包流程id和轮次查询前一轮次的谈判
	 */
	@Override
	public DynamicObject findPrevJudgenumBustalk(Long bidprojectId, int judgeNum) {
		// Round 0 has no predecessor. For judgeNum 3, the query looks for round 2 of the same
		// project.
		if(judgeNum==0) {
			return null;
		}
		QFilter qFilter1 = new QFilter("bidproject.id", QCP.equals, bidprojectId);
		QFilter qFilter2 = new QFilter("judge_num", QCP.equals, judgeNum-1);
		DynamicObjectCollection bustalks = QueryServiceHelper.query("bid_bustalk", "id,billstatus",
				new QFilter[] {qFilter1,qFilter2}, "judge_num desc", 1);
		if (bustalks.size() > 0) {
			Long id = bustalks.get(0).getLong("id");
			// Reloads the match as a full bill, so callers get every field, not only the queried
			// id and status.
			return this.getBustalkById(id);
		}
		return null;
	}

	/**
	 * 根据分包流程id查询全部轮次谈判
	 */
	@Override
	public DynamicObjectCollection findBustalkByBidprojectId(Long bidprojectId) {
		QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidprojectId);
		// Unlike the overload below, this one also returns the bidproject field and always sorts
		// by judge_num descending.
		return QueryServiceHelper.query("bid_bustalk",
				"id,billstatus,bidproject,is_again_bidding,is_again_ten", new QFilter[] {qFilter}, "judge_num desc");
	}

	/**
	 * 根据分包流程id查询全部轮次谈判
	 */
	@Override
	public DynamicObjectCollection findBustalkByBidprojectId(Long bidprojectId, String orderBys) {
		QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidprojectId);
		// The caller supplies the sort order string as it is.
		return QueryServiceHelper.query("bid_bustalk", "id,billstatus,is_again_bidding,is_again_ten",
				new QFilter[] {qFilter}, orderBys);
	}

	@Override
	public void updateBustalkComplete(DynamicObjectCollection list, String billstatus, Date date) {
		MainEntityType mainEntityType = EntityMetadataCache
				.getDataEntityType("bid_bustalk");
		// Collecting ids into a set means a bill listed more than once is saved only once.
		Set<Long> ids = new HashSet<Long>(100);
		for (int i = 0; i < list.size(); i++) {
			DynamicObject temp = list.get(i);
			ids.add(temp.getLong("id"));
		}

		// With exactly one bill and target status "C", a bill without an auditor is reset to the
		// DISBEGIN status instead.
		if (ids.size() == 1 && "C".equals(billstatus)) {
			DynamicObject bustalk;
			Iterator iterator = ids.iterator();
			while (iterator.hasNext()) {
				bustalk = this.getBustalkById(Long.parseLong(iterator.next().toString()));
				if (null == bustalk.get("auditor")) {
					billstatus = BillStatusEnum.DISBEGIN.getVal();
				}
				bustalk.set("billstatus", billstatus);
				BusinessDataServiceHelper.save(mainEntityType, new DynamicObject[] {bustalk});
			}
		} else {
			DynamicObject bustalk;
			Iterator iterator = ids.iterator();
			while (iterator.hasNext()) {
				// status is reset for each bill, so one bill's fallback does not carry over to the
				// next.
				String status = billstatus;
				bustalk = this.getBustalkById(Long.parseLong(iterator.next().toString()));
				if (null == bustalk.get("auditor")) {
					// In the batch path, a bill without an auditor keeps the requested status only
					// when that status is "F". Any other target becomes DISBEGIN.
					if (!"F".equals(billstatus)) {
						status = BillStatusEnum.DISBEGIN.getVal();
					}
				}
				bustalk.set("billstatus", status);
				BusinessDataServiceHelper.save(mainEntityType, new DynamicObject[] {bustalk});
			}
		}
	}
	
	@Override
	public void copyFileToDecision(String panel, String attachment,
								   Long newSupplierentry, Long supplierentryId,
								   Long supplierId, Long fileId, String appId) {

		// Looks up the supplier entry's technical and commercial file records. Either one may be
		// null, and then its copy is skipped.
		DynamicObject file4Tech = bidBustalkSupplierFileService.getOneFileRecordByIds(supplierId, supplierentryId,"techFile","id,status");
		DynamicObject file4Com = bidBustalkSupplierFileService.getOneFileRecordByIds(supplierId, supplierentryId,"comFile","id,status");

		// The decision-entry file type is chosen by the app prefix, for example appId "bid" gives
		// "bid_decisionentryfile".
		MainEntityType t = EntityMetadataCache.getDataEntityType(appId + "_decisionentryfile");
		DynamicObject file = new DynamicObject(t);
		file.set("detailid", newSupplierentry);
		ORM orm = ORM.create();
		if (null == fileId) {
			// A new id is generated only when the caller passes none. Both copies and the saved
			// record then share this id.
			fileId = orm.genLongId(t);
		}
		file.set("id", fileId);

		if (file4Tech != null) {
			// Each copy runs in its own new transaction. A failure marks it for rollback and
			// rethrows, so the record save below is never reached.
			try(TXHandle h = TX.requiresNew()){
				try {
					BidFileHelper.copyFileFromAToB(panel, file4Tech.get("id"), attachment,
							appId + "_decisionentryfile", fileId,"techfilepanel");

				} catch (Throwable e) {
					h.markRollback();
					throw e;
				}
			}
		}
		if (file4Com != null) {
			try(TXHandle h = TX.requiresNew()){
				try {
					BidFileHelper.copyFileFromAToB(panel, file4Com.get("id"), attachment,
							appId + "_decisionentryfile", fileId,"commfilepanel");
				} catch (Throwable e) {
					h.markRollback();
					throw e;
				}
			}
		}
		// The record is saved after both copies. It links to the new supplier entry through
		// detailid.
		BusinessDataServiceHelper.save(t, new DynamicObject[] {file});
	}
	
	@Override
	public void removeDecisionFile(Object billId, String type, String appId) {
		// Attachments of the given type are removed in a separate transaction before the record
		// itself is deleted. If the removal throws, the record stays.
		try(TXHandle h = TX.requiresNew()){
			try {
				BidFileHelper.removeAllFile(appId + "_decisionentryfile", billId, type);
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
		MainEntityType t = EntityMetadataCache.getDataEntityType(appId + "_decisionentryfile");
		BusinessDataServiceHelper.delete(t, new Object[] {billId});
	}

	@Override
	public boolean checkBidDocFinished(Long bidProjectId) {
		// Returns true when the project does not use a bid document at all.
		boolean flag = true;
		DynamicObject pro = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project", "id,biddocument");
		boolean isbiddocument = pro.getBoolean("biddocument");
		if (isbiddocument) {
			DynamicObject[] bidDocArr = BusinessDataServiceHelper.load("bid_biddocument_edit",
					"id,billstatus,bidproject",
					new QFilter[] {new QFilter("bidproject", QCP.equals, bidProjectId)});
			for (DynamicObject bidDoc : bidDocArr) {
				// Any bid document not audited, invalid or INVALIDXX makes the result false. An
				// empty result leaves it true.
				if (!BillStatusEnum.AUDITED.getVal().equals(bidDoc.getString("billstatus"))
						&& !BillStatusEnum.INVALID.getVal().equals(bidDoc.getString("billstatus"))
						&& !BillStatusEnum.INVALIDXX.getVal().equals(bidDoc.getString("billstatus"))) {
					flag = false;
					break;
				}
			}
		}
		return flag;
	}

	@SdkDeprecated
	public void sendMessage(DynamicObject bidProjectF7) {
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(),
				FormTypeConstants.getFormConstant("project", getClass()));
		// 获取应用编码
		String appid = bidProject.getString("entitytypeid").split("_")[0];

		// Takes one negotiation bill of the project, only its id. No message is sent when the
		// project has none.
		DynamicObject bidBustTalk = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bustalk", getClass()), "id",
				new QFilter[] {new QFilter("bidproject.id", QCP.equals, bidProject.getPkValue())});

		if (bidBustTalk != null) {
			// 业务待办内容
			String content = String.format(ResManager.loadKDString("您好，您有一条<%s>业务待办消息，请及时处理。",
					"BidBustalkServiceImpl_5", "scm-bid-business", new Object[0]), bidProject.getString("name"));
			HashMap<String, Object> msgParam = new HashMap<>();
			msgParam.put("tplScene", "createbidbust");
			// FormId
			if ("bid".equals(appid)) {
				msgParam.put("formId", "bid_bustalk");
			} else {
				msgParam.put("formId", "rebm_bustalk");
			}
			// appid
			msgParam.put("appId", appid);
			// id
			msgParam.put("id", bidBustTalk.getPkValue());
			// pkId
			msgParam.put("pkId", bidBustTalk.getPkValue());
			// 消息标题
			msgParam.put("title", null);
			// 消息操作
			msgParam.put("operation", "save");
			// url需要的参数
			msgParam.put("urlParams", Arrays.asList(new String[] {"formId", "pkId"}));

			DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
			Set<DynamicObject> memberSet = new HashSet<DynamicObject>();
			List<Long> receiveUserIds = new ArrayList<Long>();

			for (DynamicObject member : memberColl) {
			// respbusiness is a comma-separated list. A member becomes a receiver when any value
			// in it equals "15".
			if (member.getString("respbusiness") != null) {
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int m = 0; m < values.length; m++) {
							if ("15".equals(values[m])) {
								memberSet.add(member.getDynamicObject("user"));
							}
						}
					}
			 }
			}

			// User objects are gathered in a set before their ids are collected into the receiver
			// list.
			if (!memberSet.isEmpty()) {
				for (DynamicObject user : memberSet) {
					receiveUserIds.add(user.getLong("id"));
				}
			}

			msgParam.put("msgentity", "bid_bustalk");
			content = String.format(ResManager.loadKDString("您好，您参与的<%s>项目已进入商务谈判业务办理环节，请及时处理。",
					"BidBustalkServiceImpl_7", "scm-bid-business", new Object[0]), bidProject.getString("name"));
			msgParam.put("content", null);

			// 通知方式
			String notifyType = MessageChannelUtil.getNotifyType("createbidbust", "bid_bustalk");

			// 发送消息
			MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
		}
	}
}
