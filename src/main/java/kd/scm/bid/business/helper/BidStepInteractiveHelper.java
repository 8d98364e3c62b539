/*
 * Works out which bid steps follow a given step for a bid project, and maps steps to their service
 * objects. getNextStep reloads the project's per-step flags and records which steps the project
 * includes. getNextStepByCurIndex then walks the rows of BidStepEnum.getAllSteps() after the
 * current step and skips steps the project leaves out. getNextStepService turns that result into
 * services through getBidStepService. The checkContainStep overloads read a step's flag by its
 * lower-cased enum name, which must match a field key loaded here.
 */
package kd.scm.bid.business.helper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidBustalkServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidClarificaitonServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPublishServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

public class BidStepInteractiveHelper {

	@SdkDeprecated
	public static BidStepEnum[] getNextStep(DynamicObject bidProject, BidStepEnum currentStep) {
		// bidopentype is loaded with the step flags because the evaluation branch reads it; the
		// parameter is replaced by this fresh load, so the flags come from the stored record, not
		// from the passed object.
		String fieldKeys = "id,bidproject,clarificaiton,supplierinvitation,biddocument,bidpublish,bidanswerquestion,"
				+ "bidopen,bidevaluation,bidbustalk,biddecision,bidopentype";
		bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
				getBidStepService(BidStepEnum.BidProject).getFormId(), fieldKeys);
		// getNextStepByCurIndex unboxes these values, so every step it can meet in the rows it
		// walks needs an entry here.
		Map<BidStepEnum, Boolean> containsStep = new EnumMap<BidStepEnum, Boolean>(BidStepEnum.class);

		containsStep.put(BidStepEnum.Clarificaiton, checkContainStep(bidProject, BidStepEnum.Clarificaiton));
		containsStep.put(BidStepEnum.SupplierInvitation,
				checkContainStep(bidProject, BidStepEnum.SupplierInvitation));
		containsStep.put(BidStepEnum.BidDocument, checkContainStep(bidProject, BidStepEnum.BidDocument));
		containsStep.put(BidStepEnum.BidPublish, checkContainStep(bidProject, BidStepEnum.BidPublish));
		containsStep.put(BidStepEnum.BidAnswerQuestion,
				checkContainStep(bidProject, BidStepEnum.BidAnswerQuestion));
		containsStep.put(BidStepEnum.BidOpen, checkContainStep(bidProject, BidStepEnum.BidOpen));
		containsStep.put(BidStepEnum.BidEvaluation, checkContainStep(bidProject, BidStepEnum.BidEvaluation));
		containsStep.put(BidStepEnum.BidBustalk, checkContainStep(bidProject, BidStepEnum.BidBustalk));
		containsStep.put(BidStepEnum.BidDecision, checkContainStep(bidProject, BidStepEnum.BidDecision));
		BidStepEnum[][] allSteps = BidStepEnum.getAllSteps();
		// The search starts at currentStepIndex + 1; e.g. a step whose getIndex() is 5 gives 4, so
		// rows from index 5 on are searched.
		int currentStepIndex = currentStep.getIndex() - 1;
		// Only evaluation with a separate technical/commercial opening type can shift the search;
		// union opening and any other bidopentype value use the default search at the end.
		if (BidStepEnum.BidEvaluation == currentStep) {
			if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidProject.getString("bidopentype"))) {
				//不分开评标，保持原逻辑
				return getNextStepByCurIndex(containsStep, allSteps, currentStepIndex);
			} else if(BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidProject.getString("bidopentype")) ||
					BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidProject.getString("bidopentype"))){
				//分开评标
				//判断技术标测评是否完成，若已完成，则跳到商务标测评，若未完成，保持原逻辑
		    	QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue());
		    	qFilter = qFilter.and(new QFilter("billstatus", "=",BillStatusEnum.OPEN.getVal()));
				// Counts this project's bid-opening bills still in OPEN status; exactly one starts
				// the search from currentStepIndex - 1 instead of + 1, two rows earlier, while
				// none or several keep the normal search.
				DynamicObject[] bidOpenArr = BusinessDataServiceHelper.load("bid_bidopen",
						"billstatus,opentype", new QFilter[]{qFilter});
				//分开开标的投标项目，完成技术标测评后，只有一个开标记录（商务标）
				if(bidOpenArr != null && bidOpenArr.length == 1){
					return getNextStepByCurIndex(containsStep, allSteps, currentStepIndex -2);
				} else{
					return getNextStepByCurIndex(containsStep, allSteps, currentStepIndex);
				}
			}
		} 
		return getNextStepByCurIndex(containsStep, allSteps, currentStepIndex);
	}

	/**
	 * Returns the steps of the first row after currentStepIndex that has at least one step the
	 * project includes; rows with none are skipped, and an empty array is returned when no later
	 * row qualifies.
	 */
	protected static BidStepEnum[] getNextStepByCurIndex(Map<BidStepEnum, Boolean> containsStep,
			BidStepEnum[][] allSteps, int currentStepIndex) {
		for (int i = currentStepIndex + 1; i < allSteps.length; i++) {
			BidStepEnum[] nextStep = allSteps[i];
			// A one-step row yields that step alone, or with BidDecision added under the rule
			// below.
			if (nextStep.length == 1) {
				if (containsStep.get(nextStep[0])) {
					List<BidStepEnum> nextStepList = new ArrayList<>(8);
					nextStepList.add(nextStep[0]);
					// 答疑后无开标、评标时，定标一并作为下一步
					boolean equals = nextStep[0].getAlias().equals(BidStepEnum.BidAnswerQuestion.getAlias());
					if(equals && containsStep.get(BidStepEnum.BidDecision) 
							&& !containsStep.get(BidStepEnum.BidOpen)
							&& !containsStep.get(BidStepEnum.BidEvaluation)) {
						nextStepList.add(BidStepEnum.BidDecision);
					}
					BidStepEnum[] nextSteps = new BidStepEnum[nextStepList.size()];
					nextStepList.toArray(nextSteps);
					return nextSteps;
				}
			} else {
				// A multi-step row returns every included step in row order, as parallel next
				// steps.
				List<BidStepEnum> nextStepList = new ArrayList<>(50);
				for (BidStepEnum nextStepOne : nextStep) {
					if (containsStep.get(nextStepOne)) {
						nextStepList.add(nextStepOne);
					}
				}
				int nextStepSize = nextStepList.size();
				if(nextStepSize > 0) {
					BidStepEnum[] nextSteps = new BidStepEnum[nextStepSize];
					// 仅有澄清时，发标一并作为下一步
					if(nextStepSize == 1 && nextStepList.get(0) == BidStepEnum.Clarificaiton) {
						if(containsStep.get(BidStepEnum.BidPublish)) {
							nextStepList.add(BidStepEnum.BidPublish);
							// The array was sized before the add, so it is re-created with room
							// for two; toArray fills an array that is large enough in place, and
							// that array is returned.
							nextSteps = new BidStepEnum[2];
						}
					}
					nextStepList.toArray(nextSteps);
					return nextSteps;
				}
			}
		}
		return new BidStepEnum[0];
	}

	/**
	 * Keeps the order of getNextStep's result; a step with no entry in getBidStepService gives a
	 * null element.
	 */
	public static BidStepInteractiveServiceHelper[] getNextStepService(DynamicObject bidProject,
			BidStepEnum currentStep) {
		BidStepEnum[] nextSteps = getNextStep(bidProject, currentStep);
		BidStepInteractiveServiceHelper[] nextStepServices = new BidStepInteractiveServiceHelper[nextSteps.length];
		int i = 0;
		for (BidStepEnum nextStep : nextSteps) {
			nextStepServices[i++] = getBidStepService(nextStep);
		}
		return nextStepServices;
	}

	@SdkDeprecated
	public static BidStepInteractiveServiceHelper getBidStepService(BidStepEnum step) {
		// Builds a new map of service instances on each call and returns the one for step;
		// BidProject is included so callers can get the project form id.
		EnumMap<BidStepEnum, BidStepInteractiveServiceHelper> stepServiceMap = null;
		if (stepServiceMap == null) {
			stepServiceMap = new EnumMap<BidStepEnum, BidStepInteractiveServiceHelper>(BidStepEnum.class);
			stepServiceMap.put(BidStepEnum.BidProject, new BidProjectServiceImpl());
			stepServiceMap.put(BidStepEnum.Clarificaiton, new BidClarificaitonServiceImpl());
			stepServiceMap.put(BidStepEnum.SupplierInvitation, new SupplierInvitationServiceImpl());
			stepServiceMap.put(BidStepEnum.BidDocument, new BidDocumentServiceImpl());
			stepServiceMap.put(BidStepEnum.BidPublish, new BidPublishServiceImpl());
			stepServiceMap.put(BidStepEnum.BidAnswerQuestion, new BidAnswerQuestionServiceImpl());
			stepServiceMap.put(BidStepEnum.BidOpen, new BidOpenServiceImpl());
			stepServiceMap.put(BidStepEnum.BidEvaluation, new BidEvaluationServiceImpl());
			stepServiceMap.put(BidStepEnum.BidBustalk, new BidBustalkServiceImpl());
			stepServiceMap.put(BidStepEnum.BidDecision, new BidDecisionServiceImpl());
		}
		return stepServiceMap.get(step);
	}

	@SdkDeprecated
	public static boolean checkStepComplete(Long bidProjectId, BidStepEnum checkStep) {
		// A step the project leaves out counts as complete; an included step is complete once its
		// form holds an AUDITED bill for the project.
		if (checkContainStep(bidProjectId, checkStep)) {
			String formId = getBidStepService(checkStep).getFormId();
			QFilter qFilterId = new QFilter("bidproject.id", "=", bidProjectId);
			QFilter qFilterStatus = new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal());
			return QueryServiceHelper.exists(formId, new QFilter[] { qFilterId, qFilterStatus });
		}
		return true;
	}

	public static boolean checkContainStep(Long bidProjectId, BidStepEnum checkStep) {
		// Only the step flags are loaded; checkContainStep needs nothing else.
		String fieldKeys = "id,bidproject,clarificaiton,supplierinvitation,biddocument,bidpublish,bidanswerquestion,bidopen,bidevaluation,bidbustalk,biddecision";
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
				getBidStepService(BidStepEnum.BidProject).getFormId(), fieldKeys);
		return checkContainStep(bidProject, checkStep);
	}

	public static boolean checkContainStep(DynamicObject bidProject, BidStepEnum checkStep) {
		if (bidProject != null) {
			// The flag field is the lower-cased enum constant name, e.g. BidDecision reads
			// "biddecision"; a missing project counts as not containing the step.
			return bidProject.getBoolean(checkStep.name().toLowerCase());
		}
		return false;
	}
}
