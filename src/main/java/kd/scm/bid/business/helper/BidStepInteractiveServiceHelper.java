/*
 * Defines the contract each bid step's service implements, with default methods that use
 * BidStepInteractiveHelper to act on the steps after a given step. Implementations supply
 * getFormId, the form holding their step's bills, and most defaults query that form by project
 * through getFilters. createNextStep creates each following step that has no bill in DISBEGIN,
 * QUESTIONING or ENDED, then saves the new current steps on the project. deleteNextStepUnStarted
 * and checkNextStepUnStarted delete or check the following steps' bills and stop at the first
 * service that refuses, with those same three statuses deciding what may be deleted.
 */
package kd.scm.bid.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

public interface BidStepInteractiveServiceHelper {
	/**
	 * 第一步启动时，调用此方法初始化下一步
	 * @param bidProject
	 * @param lastStep
	 */
	@SdkDeprecated
	default void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) { 
	}

	/**
	 * 第一步启动时，调用此方法初始化下一步
	 * @param bidProject
	 * @param lastStep
	 */
	default void createByLastStep(DynamicObject bidProject, Map<String, Object> params, BidStepEnum lastStep) { 
	}

	/**
	 * bidProject 基础数据
	 * currentStep 调用此方法的当前节点如：APS<br>
	 * 获取项目下一步的步骤与服务，确定下一步的流程，做初始化
	 * @param bidProject
	 * @param currentStep
	 */
	@SdkDeprecated
	default void createNextStep(DynamicObject bidProject, BidStepEnum currentStep) {
		// S003.判断项目下一步骤是否有“已开始”的单据：若无执行S004.否则结束本次创建步骤。
		BidStepInteractiveServiceHelper[] nextStepServices = BidStepInteractiveHelper.getNextStepService(bidProject,currentStep);
		// getNextStepService has already reloaded the project through getNextStep; a following
		// step whose form holds a bill in DISBEGIN, QUESTIONING or ENDED is left alone, and each
		// other one is asked to create from currentStep.
		for (BidStepInteractiveServiceHelper nextStepService : nextStepServices) {
			if (!nextStepService.hasUnstarted(bidProject)) {
				// S004.根据本次调用此方法的当前步骤如：APS 获取项目下一步的步骤与服务，确定下一步的流程，做初始化
				nextStepService.createByLastStep(bidProject,currentStep);
			}
		}
		IBidProjectService bidProService = new BidProjectServiceImpl();
		// The next steps are computed again and saved as the project's current steps; an empty
		// result leaves the stored current step unchanged.
		BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(bidProject, currentStep);
		if(steps != null && steps.length > 0) {
			bidProService.saveCurrentBidStep(bidProject.getPkValue(), steps);
		}
	}
	
	/**
	 * bidProject 基础数据
	 * currentStep 调用此方法的当前节点如：APS<br>
	 * 获取项目下一步的步骤与服务，确定下一步的流程，做初始化
	 * @param bidProject
	 * @param currentStep
	 */
	default void createNextStep(DynamicObject bidProject, Map<String, Object> params, BidStepEnum currentStep) {
		// S003.判断项目下一步骤是否有“已开始”的单据：若无执行S004.否则结束本次创建步骤。
		BidStepInteractiveServiceHelper[] nextStepServices = BidStepInteractiveHelper.getNextStepService(bidProject,currentStep);
		// Same flow as the overload above, except that params are passed on to each
		// createByLastStep.
		for (BidStepInteractiveServiceHelper nextStepService : nextStepServices) {
			if (!nextStepService.hasUnstarted(bidProject)) {
				// S004.根据本次调用此方法的当前步骤如：APS 获取项目下一步的步骤与服务，确定下一步的流程，做初始化
				nextStepService.createByLastStep(bidProject, params, currentStep);
			}
		}
		IBidProjectService bidProService = new BidProjectServiceImpl();
		BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(bidProject, currentStep);
		if(steps != null && steps.length > 0) {
			bidProService.saveCurrentBidStep(bidProject.getPkValue(), steps);
		}
	}
	
	/**
	 * S003.判断项目下一步骤是否有“已开始”的单据：若无执行S004.否则结束本次创建步骤。
	 * @param bidProject
	 */
	@SdkDeprecated
	default boolean hasUnstarted(DynamicObject bidProject) {
		Object bidProjectPK = bidProject.getPkValue();
		// Looks for one bill of this form for the project with status DISBEGIN, QUESTIONING or
		// ENDED and returns true when one exists; unlike the other checks, it does not use
		// getFilters.
		QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectPK);
		// 已开始：已发布、提问中、已截止
		qFilter.and(new QFilter("billstatus", "in",
				new String[] { BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.QUESTIONING.getVal(),
						BillStatusEnum.ENDED.getVal() }));
		DynamicObject object = BusinessDataServiceHelper.loadSingle(getFormId(), "id,billstatus",
				new QFilter[] { qFilter });
		if (object != null)
			return true;
		return false;
	}

	/**
	 * 在可以执行截止操作时，做删除操作<br>
	 * 项目创建完成，在关闭时，做明细删除操作
	 * @param bidProject
	 * @return true 无需进行删除提示操作 false 需进行删除提示操作
	 */
	@SdkDeprecated
	default boolean deleteNextStepUnStarted(DynamicObject bidProject, BidStepEnum currentStep) {
		// A missing project, or one without an id, returns false with nothing deleted.
		if (bidProject == null || bidProject.get("id") == null)
			return false;
		BidStepInteractiveServiceHelper[] nextStepServices = BidStepInteractiveHelper.getNextStepService(bidProject,
				currentStep);
		Object bidProjectPk = bidProject.getPkValue();
		for (BidStepInteractiveServiceHelper nextStepService : nextStepServices) {
			// The loop stops at the first service that refuses; bills already deleted for earlier
			// services stay deleted, and the current step is not saved.
			if (!nextStepService.deleteUnStarted(bidProjectPk))
				return false;
		}
		IBidProjectService bidProService = new BidProjectServiceImpl();
		// On success the project's current step is set back to currentStep, because the following
		// steps' bills are gone.
		bidProService.saveCurrentBidStep(bidProject.getPkValue(), currentStep);
		return true;
	}

	@SdkDeprecated
	default boolean deleteUnStarted(Object bidProjectPK) {
		QFilter[] qFilters = getFilters(bidProjectPK);
		MainEntityType type = EntityMetadataCache.getDataEntityType(getFormId());
		// Loads every bill of this form for the project except those in the two invalid statuses.
		DynamicObject[] objects = BusinessDataServiceHelper.load(getFormId(), "id,billstatus", qFilters);
		if (objects != null && objects.length > 0) {
			for (DynamicObject object : objects) {
				if (object == null) {
					continue;
				}
				// One bill in any other status, e.g. AUDITED, makes the method return false before
				// anything is deleted.
				if (!BillStatusEnum.DISBEGIN.getVal().equals(object.get("billstatus"))
						&& !BillStatusEnum.QUESTIONING.getVal().equals(object.get("billstatus"))
						&& !BillStatusEnum.ENDED.getVal().equals(object.get("billstatus"))) {
					return false;
				}
			}
			if (objects != null && objects.length > 0) {
				// All loaded bills go in one delete call; a project with no such bills returns
				// true with nothing done.
				DeleteServiceHelper.delete(type, objects);
			}
		}
		return true;
	}

	/**
	 * 在可以执行截止操作时，调用checkNext来判断下一步是否可以执行
	 * true 可调用方法 false 不可调用
	 * @param bidProject
	 * @return
	 */
	@SdkDeprecated
	default boolean checkNextStepUnStarted(DynamicObject bidProject, BidStepEnum currentStep) {
		if (bidProject == null || bidProject.get("id") == null)
			return false;
		// True only when every following step's service passes checkUnStarted; having no following
		// steps also gives true.
		BidStepInteractiveServiceHelper[] nextStepServices = BidStepInteractiveHelper.getNextStepService(bidProject,currentStep);
		Object bidProjectPk = bidProject.getPkValue();
		for (BidStepInteractiveServiceHelper nextStepService : nextStepServices) {
			if (!nextStepService.checkUnStarted(bidProjectPk))
				return false;
		}
		return true;
	}

	default boolean checkUnStarted(Object bidProjectPK) {
		QFilter[] qFilters = getFilters(bidProjectPK);
		// queryOne checks a single matching bill: no bill passes, and a bill outside DISBEGIN,
		// QUESTIONING and ENDED fails.
		DynamicObject object = QueryServiceHelper.queryOne(getFormId(), "billstatus", qFilters);
		if (object != null && (!BillStatusEnum.DISBEGIN.getVal().equals(object.get("billstatus"))
				&& !BillStatusEnum.QUESTIONING.getVal().equals(object.get("billstatus"))
				&& !BillStatusEnum.ENDED.getVal().equals(object.get("billstatus")))) {
			return false;
		}
		return true;
	}

	/**
	 * Same check as above, but against the given formId instead of getFormId().
	 */
	default boolean checkUnStarted(Object bidProjectPK, String formId) {
		QFilter[] qFilters = getFilters(bidProjectPK);
		DynamicObject object = QueryServiceHelper.queryOne(formId, "billstatus", qFilters);
		if (object != null && (!BillStatusEnum.DISBEGIN.getVal().equals(object.get("billstatus"))
				&& !BillStatusEnum.QUESTIONING.getVal().equals(object.get("billstatus"))
				&& !BillStatusEnum.ENDED.getVal().equals(object.get("billstatus")))) {
			return false;
		}
		return true;
	}

	/**
	 * @param bidProjectPK
	 * @param formId
	 * @param status 查询单据是否为当前状态单据
	 * @return 不是当前状态的单据，返回false
	 */
	@SdkDeprecated
	default boolean checkBillIsStatus(Object bidProjectPK, String formId, BillStatusEnum status) {
		QFilter[] qFilters = getFilters(bidProjectPK);
		// True only when a bill is found and its status equals status; no bill gives false.
		DynamicObject object = QueryServiceHelper.queryOne(formId, "billstatus", qFilters);
		if (object != null && (!status.getVal().equals(object.get("billstatus")))) {
			return false;
		}
		if (object != null && status.getVal().equals(object.get("billstatus"))) {
			return true;
		} else {
			return false;
		}
	}

	@SdkDeprecated
	String getFormId();

	default QFilter[] getFilters(Object bidProjectPK) {
		// Shared filter: bills of the project whose status is neither INVALID nor INVALIDXX.
		QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectPK);
		qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal()));
		qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
		QFilter[] qFilters = { qFilter };
		return qFilters;
	}

}
