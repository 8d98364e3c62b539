/*
 * Base class for each bid step service. A subclass supplies getFormId, which the step-interaction
 * helper interface declares, and this class builds and saves a not-yet-started bill of that form
 * for a project. newStepBill is the shared builder that subclasses can call before adding
 * step-specific data. The three-argument createByLastStep delegates to the two-argument one, so a
 * step that overrides only the latter is reached both ways.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.scm.bid.business.helper.EntityTypeHelper;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 招标各环节服务的基类
 */
public abstract class BidServiceImpl implements IBidService, BidStepInteractiveServiceHelper {

	/**
	 * 初始化本环节：为项目保存一张待开始的本环节单据
	 */
	@Override
	public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
		// Builds and saves in one call, so each call adds a new bill; calling it twice for a
		// project gives two bills.
		SaveServiceHelper.save(new DynamicObject[] { newStepBill(bidProject) });
	}

	/**
	 * A step that creates its bill in the two-argument form gets it from the three-argument call as well.
	 */
	@Override
	public void createByLastStep(DynamicObject bidProject, Map<String, Object> params, BidStepEnum lastStep) {
		createByLastStep(bidProject, lastStep);
	}

	/**
	 * 本环节的新单据（未保存）：项目、单据编号、组织、待开始状态、创建时间，实体类型随项目应用（bid/rebm）
	 */
	protected DynamicObject newStepBill(DynamicObject bidProject) {
		// Reloads the project by key with only id, billno and org, so values set on the passed-in
		// object but not saved are not seen.
		DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project", "id,billno,org");
		// getFormId comes from the subclass, so the bill type follows the concrete step, e.g.
		// bid_answerquestion for BidAnswerQuestionServiceImpl.
		DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(getFormId()));
		bill.set("bidproject", project);
		// The step bill reuses the project's bill number instead of generating its own.
		bill.set("billno", project.get("billno"));
		bill.set("org", project.get("org"));
		bill.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
		bill.set("createtime", new Date());
		// Receives the form id and the name of the field holding the project, which is set above,
		// so this call stays after the bidproject assignment.
		EntityTypeHelper.setEntityType(bill, getFormId(), "bidproject");
		return bill;
	}
}
