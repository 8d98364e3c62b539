/*
 * A data upgrade task for multi-question clarification bills. Inside one new transaction it makes
 * two passes: first over bills with billstatus UNCLARIFIED, then over all other bills. For each
 * bill it fills a blank billno and derives billstatus and publicstatis from the bill, its bid
 * project and any linked questionclarify bills. dealHistory then rebuilds the
 * bidsection/supplierentry rows from the flat multiclarifyentry rows, and dealSpecialStatus
 * applies overrides based on the bid evaluation. Each pass saves its bills in one batch.
 */
package kd.scm.bid.business.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;

public class MultipleChoiceQuestionClarifyDataTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

		// Any exception in either pass marks the new transaction for rollback and is rethrown.
		// Work done through this transaction by the first pass therefore does not survive a
		// failure in the second.
		try (TXHandle h = TX.requiresNew()) {
			try {
				dealTotalData(true);
				dealTotalData(false);
			} catch (Exception e) {
				h.markRollback();
				BizLog.log(String.format(ResManager.loadKDString("质疑澄清历史数据升级出错：%s。",
						"MultipleChoiceQuestionClarifyDataTask_0", "scm-bid-business", new Object[0]), e));
				throw new KDException(e.getMessage(), e);
			}
		}

	}

	/**
	 * @param isUnclarify true为未澄清，false为非未澄清
	 */
	public void dealTotalData(boolean isUnclarify){
		QFilter qFilter = new QFilter("billstatus", "=", "UNCLARIFIED");
		if (!isUnclarify) {
			qFilter = new QFilter("billstatus", "!=", "UNCLARIFIED");
		}
		// Only the id is loaded here; each bill is then reloaded in full, one by one, so its
		// entries and the referenced bidproject are available.
		DynamicObject[] loads = BusinessDataServiceHelper.load(getAppId() + "_multiquestclarify", "id", new QFilter[] { qFilter });
		DynamicObject dynamicObject;
		String billno;
		String uuid;
		List<DynamicObject> list = new ArrayList<>();
		if (loads != null && loads.length > 0) {
			for (DynamicObject load : loads) {
				dynamicObject = BusinessDataServiceHelper.loadSingle(load.getPkValue(), getAppId() + "_multiquestclarify");
				billno = dynamicObject.getString("billno");
				if (StringUtils.isBlank(billno)) {
					// A blank billno is replaced by a random UUID with its hyphens removed, which
					// gives 32 hex characters.
					uuid = UUID.randomUUID().toString().replaceAll("-", "");
					dynamicObject.set("billno", uuid);
				}
				if (isUnclarify) {
					dynamicObject.set("billstatus", "A");
					dynamicObject.set("publicstatis", "S");
				}else {
					String billstatus = dynamicObject.getString("billstatus");
					QFilter qFilter1 = new QFilter("multiquestclarifyid", "=", dynamicObject.getPkValue());
					// hasExists tells whether any questionclarify bill references this bill
					// through multiquestclarifyid.
					boolean hasExists = QueryServiceHelper.exists(getAppId() + "_questionclarify", new QFilter[] {qFilter1});
					DynamicObject bidproject = dynamicObject.getDynamicObject("bidproject");
					String bidprojectString = bidproject.getString("billstatus");
					// A voided project ("X") or an INVALID/INVALIDXX bill is stored as INVALID.
					// INVALIDXX is folded into INVALID here and may be set again later by
					// dealSpecialStatus.
					if("X".equals(bidprojectString) || StringUtils.equals(billstatus, "INVALID") || StringUtils.equals(billstatus, "INVALIDXX")) {
						dynamicObject.set("billstatus", "INVALID");
						if (hasExists) {
							dynamicObject.set("publicstatis", "S");
						}else {
							dynamicObject.set("publicstatis", "B");
						}
					}else {
						//无单子是B
						if (!hasExists) {
							dynamicObject.set("publicstatis", "B");
						}else {
							//有单子，判断澄清和未澄清明细
							Set<String> proStatus = new HashSet<>();
							proStatus.add("UNCLARIFIED");
							proStatus.add("CLARIFIED");
							proStatus.add("NOCLARIFIED");
							proStatus.add("SUBMITTED");
							QFilter qFilter2 = new QFilter("billstatus", "in", proStatus);
							// The two filters are combined, so a match needs a linked bill whose
							// own status is one of the four in proStatus. With no match,
							// billstatus is left unchanged and only publicstatis becomes B.
							boolean exists = QueryServiceHelper.exists(getAppId() + "_questionclarify", new QFilter[] {qFilter1,qFilter2});
							if (exists) {
								//有已提交/澄清/非澄清，则为A和S
								dynamicObject.set("billstatus", "A");
								dynamicObject.set("publicstatis", "S");
							}else {
								//没有就是B
								dynamicObject.set("publicstatis", "B");
							}
						}
					}
					
				}
				// dealHistory returns null for a bill with no multiclarifyentry rows. Such a bill
				// is left out of the save, so the billno and status set above are dropped for it.
				dynamicObject = dealHistory(dynamicObject);
				if (dynamicObject != null) {
					dealSpecialStatus(dynamicObject);
					list.add(dynamicObject);
				}
			}
			if (list != null && list.size() > 0) {
				DynamicObject[] dataEntities = list.toArray(new DynamicObject[list.size()]);
				// Each pass saves all its prepared bills in one call.
				SaveServiceHelper.save(dataEntities);
			}
		}
	}
	
	/**
	 * Overrides the billstatus of a prepared bill. An evaluation with status XX makes the bill
	 * INVALIDXX. Otherwise a voided project makes it INVALID. When neither applies, an UNSENT bill
	 * becomes "A".
	 */
	public void dealSpecialStatus(DynamicObject mul) {
		
		long bidevaluationid = mul.getLong("bidevaluationid");
		StringBuilder buffer = new StringBuilder();
		buffer.append(getAppId()).append("_bidevaluation");
		DynamicObject bidEvaluation = null;
		try {
			// A load failure is only logged; bidEvaluation stays null, and the project check is
			// skipped as if no evaluation existed.
			bidEvaluation = BusinessDataServiceHelper.loadSingle(bidevaluationid, buffer.toString());
		}catch(Exception e) {
			BizLog.log(String.format(ResManager.loadKDString("质疑澄清历史数据升级出错：%1$s%2$s。", "MultipleChoiceQuestionClarifyDataTask_2", "scm-bid-business", new Object[0]), bidevaluationid, e));
		}
		String billstatus = "";
		if (bidEvaluation != null) {
			if (bidEvaluation != null) {
				billstatus = bidEvaluation.getString("billstatus");
				if (billstatus.equals("XX")) {
					mul.set("billstatus", "INVALIDXX");
					return;
				}
			}
			DynamicObject bidproject = mul.getDynamicObject("bidproject");
			String bidprojectString = bidproject.getString("billstatus");
			if("X".equals(bidprojectString)) {
				mul.set("billstatus", "INVALID");
				return;
			}
		}
		// This is reached only when no early return happened. UNSENT is the only status rewritten
		// here.
		billstatus = mul.getString("billstatus");
		//新增的单据状态是未发送
		if ("UNSENT".equals(billstatus)) {
			mul.set("billstatus", "A");
		}
	}

	/**
	 * 将历史的数据从全部提交格式变为部分提交格式
	 */
	public DynamicObject dealHistory(DynamicObject multip) {
		
		// With no multiclarifyentry rows there is nothing to regroup, and null tells the caller to
		// skip the bill.
		DynamicObjectCollection multiclarifyentry = multip.getDynamicObjectCollection("multiclarifyentry");
		if (multiclarifyentry == null || multiclarifyentry.size() <= 0) {
			//没有数据直接过,没有标段明细
			//多样性问题，有的没有数据
			return null;
		}
		
		DynamicObjectCollection bidsections = multip.getDynamicObjectCollection("bidsection");
		//判断标段明细是否为空
		boolean flag = false;
		// Sections from an earlier run are cleared in memory and deleted with direct SQL: first
		// their supplier rows by section id, then the section rows by bill id. This makes a rerun
		// rebuild them instead of adding duplicates.
		if (!bidsections.isEmpty() && bidsections.size() > 0) {
			//删除对应行等信息
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < bidsections.size(); i++) {
				DynamicObject bidRow = bidsections.get(i);
				buffer.append(bidRow.getPkValue()).append(',');
				bidRow.getDynamicObjectCollection("supplierentry").clear();
			}
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getAppId() + "_multiquestclarify");
			String dbRouteKey = dataEntityType.getDBRouteKey();
			// Drops the trailing comma left by the loop, for example "11,12," becomes "11,12".
			String substring = buffer.toString().substring(0, buffer.toString().length() - 1);
			StringBuilder sql = new StringBuilder();
			sql.append("delete from t_query_supplierentry where fentryid in (").append(substring).append(')');
			DB.execute(new DBRoute(dbRouteKey), sql.toString());
			sql.setLength(0);
			sql.append("delete from t_query_sections where fid in (").append(multip.getPkValue()).append(')');
			DB.execute(new DBRoute(dbRouteKey), sql.toString());
			flag = true;
		}
		if (flag) {
			DynamicObject changed = multip;
			// The bill is reloaded after the SQL deletes so its collections no longer hold the
			// deleted sections. The in-memory copy with this run's changes is kept as changed.
			multip = BusinessDataServiceHelper.loadSingle(multip.getPkValue(), getAppId() + "_multiquestclarify");
			//未升级过的单据保留本次设置的单据编号和状态，已升级过的保留已存的
			if (StringUtils.isBlank(multip.getString("publicstatis"))) {
				// A blank stored publicstatis marks a bill not yet upgraded, so this run's billno,
				// billstatus and publicstatis are copied onto it. For an already upgraded bill the
				// stored values win.
				for (String key : new String[] {"billno", "billstatus", "publicstatis"}) {
					multip.set(key, changed.get(key));
				}
			}
			// The collections are taken again from the reloaded object; the old references belong
			// to the discarded copy.
			multiclarifyentry = multip.getDynamicObjectCollection("multiclarifyentry");
			bidsections = multip.getDynamicObjectCollection("bidsection");
		}
		DynamicObject bidproject = multip.getDynamicObject("bidproject");
		boolean enableMultiSection = bidproject.getBoolean("enablemultisection");
		String entitytypeid = bidproject.getString("entitytypeid");
		String bidprojectString = bidproject.getString("billstatus");
		if("X".equals(bidprojectString)) {
			multip.set("billstatus", "INVALID");
		}
		// Without multiple sections, every entry row goes under a single new section named with
		// the localised string "标段一".
		if (!enableMultiSection) {
			Iterator<DynamicObject> iterator = multiclarifyentry.iterator();
			DynamicObject bidSectionRow = bidsections.addNew();
			bidSectionRow.set("sectionname", ResManager.loadKDString("标段一", "MultipleChoiceQuestionClarifyDataTask_1", "scm-bid-business", new Object[0]));
			DynamicObjectCollection newSupplierEntry = bidSectionRow.getDynamicObjectCollection("supplierentry");
			while (iterator.hasNext()) {
				DynamicObject row = iterator.next();
				DynamicObject newSupplierRow = newSupplierEntry.addNew();
				setSupplierRowValue(newSupplierRow, row, entitytypeid);
			}
		} else {
			Iterator<DynamicObject> iterator = multiclarifyentry.iterator();
			//记录循环所属的标段
			Map<String, List<DynamicObject>> mapRow = new HashMap<String, List<DynamicObject>>(16);
			while (iterator.hasNext()) {
				DynamicObject row = iterator.next();
				String clarifysupplier = row.getString("clarifysupplier1");
				String sectionName = clarifysupplier.split("&&")[2];
				List<DynamicObject>list= mapRow.get(sectionName);
				if(list!=null) {
					list.add(row);
				}else {
					List<DynamicObject>list1= new ArrayList<>();
					list1.add(row);
					mapRow.put(sectionName, list1);
				}
			}
			for (Map.Entry<String, List<DynamicObject >> entry : mapRow.entrySet()) { 
				String section = entry.getKey();
				DynamicObject bidSectionRow = bidsections.addNew();
				bidSectionRow.set("sectionname", section);
				DynamicObjectCollection newSupplierEntry = bidSectionRow.getDynamicObjectCollection("supplierentry");
				for(DynamicObject row :	entry.getValue()) {
					DynamicObject newSupplierRow = newSupplierEntry.addNew();
					setSupplierRowValue(newSupplierRow, row, entitytypeid);
				}
			}
		}
		return multip;
	}
	
	/**
	 * 赋值
	 * @param entitytypeid 招标阶段，电子招标
	 */
	public void setSupplierRowValue (DynamicObject newSupplierRow,DynamicObject row,String entitytypeid) {
		String clarifysupplier = row.getString("clarifysupplier1");
		// The first "&&" part must parse as a long supplier id; otherwise Long.parseLong throws.
		String supplierId = clarifysupplier.split("&&")[0];
		DynamicObject supplier = new DynamicObject();
		// rebm_project rows take their supplier from resm_official_supplier, and every other
		// entity type takes it from bd_supplier.
		if (entitytypeid.equals("rebm_project")) {
			supplier = BusinessDataServiceHelper.loadSingle(Long.parseLong(supplierId),
					"resm_official_supplier");
		} else {
			supplier = BusinessDataServiceHelper.loadSingle(Long.parseLong(supplierId),
					"bd_supplier");
		}
		// Each rebuilt supplier row gets a freshly generated id instead of reusing the id of the
		// old entry row.
		long id = ID.genLongId();
		newSupplierRow.set("id", id);
		newSupplierRow.set("clarifysupplier", supplier);
		newSupplierRow.set("questiondescription", row.getString("questiondescription1"));
		newSupplierRow.set("resubmisstenders", row.get("resubmisstenders1"));
		DynamicObjectCollection newAttachFiles = newSupplierRow
				.getDynamicObjectCollection("multiclarifyattach");
		DynamicObjectCollection oldAttachFiles = row.getDynamicObjectCollection("multiclarifyattach");
		// Only the fbasedataid reference of each attachment is carried over into a new attachment
		// row.
		oldAttachFiles.stream().forEach(item -> {
			DynamicObject inviteAttach = newAttachFiles.addNew();
			inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));
		});
		Object questclarifyid = row.get("questclarifyidbak");
		// questclarifyid is set only when the backup field holds a value, so a null never
		// overwrites the new row's default.
		if(questclarifyid!=null) {
			newSupplierRow.set("questclarifyid", row.get("questclarifyidbak"));
		}
	}
	
	/**
	 * Returns the first existing multiclatifyfile record for the entry, with only its id loaded.
	 * Otherwise it builds a new, unsaved record with a generated id and the entry pk.
	 */
	public DynamicObject makeFileObj(Long entryPk) {
		StringBuilder formId = new StringBuilder();
		formId.append(getAppId()).append("_multiclatifyfile");
		QFilter[] qFilters = { new QFilter("clarifyentryid", "=", entryPk) };
		DynamicObject[] loads = BusinessDataServiceHelper.load(formId.toString(), "id", qFilters);
		if (loads != null && loads.length > 0) {
			return loads[0];
		}
		MainEntityType fileType = EntityMetadataCache.getDataEntityType(formId.toString());
		DynamicObject fileDyn = new DynamicObject(fileType);
		long id = ID.genLongId();
		fileDyn.set("id", id);
		fileDyn.set("clarifyentryid", entryPk);
		return fileDyn;
	}

	/**
	 * Copies the attachmentpanelap attachments from oldFile's id to newFile's pk within the same
	 * form, in its own new transaction. Any Throwable marks that transaction for rollback and is
	 * rethrown.
	 */
	protected void copyFileAtoBOfClarify(String formId, DynamicObject oldFile, DynamicObject newFile) {
		// 复制文件
		try (TXHandle h = TX.requiresNew();) {
			try {
				BidFileHelper.copyFileFromAToB(formId, oldFile.get("id"), "attachmentpanelap", formId, newFile.getPkValue(),
						"attachmentpanelap");
			} catch (Throwable ex) {
				h.markRollback();
				throw ex;
			}
		}
	}
	
	/**
	 * Prefix used to build every form id in this class, for example "bid" + "_multiquestclarify"
	 * gives "bid_multiquestclarify".
	 */
	public String getAppId() {
		return "bid";
	}
}
