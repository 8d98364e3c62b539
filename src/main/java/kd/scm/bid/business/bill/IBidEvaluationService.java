package kd.scm.bid.business.bill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public abstract interface IBidEvaluationService
  extends IBidService, BidStepInteractiveServiceHelper
{
  @SdkDeprecated
  public abstract DynamicObject getBidEvaluation(Long id);
  
  public abstract DynamicObjectCollection listBidEvaluationEntrys(Long evaluationId, String formId);
  
  @SdkDeprecated
  public abstract DynamicObjectCollection listBidEvalEntryBySections(Long evaluationId, String formId);
  
  public abstract DynamicObjectCollection listBidEvalScoreDetails(Long evaluationId, String formId);
  
  @SdkDeprecated
  public abstract DynamicObjectCollection listBidEvalScoreDetailBySections(Long evaluationId, String formId);
  
  public abstract DynamicObject getPriceClarify(Long id, String formId);
  
  public abstract void saveSupplierScoreDetail(List<HashMap<String, Object>> entryList, List<HashMap<String, Object>> scoreDetailList);
  
  public abstract void saveBidEvaluation(DynamicObject evaluation);
  
  public abstract void saveBidEvaluationEntry(List<DynamicObject> entries);
  
  public abstract void saveBidEvalScoreDetail(List<DynamicObject> scoreDetails);
  
  public abstract void deleteBidEvaluationEntry(Long evaluationId);
  
  public abstract void deleteBidEvalScoreDetail(Long evaluationId);
  
  public abstract Long savePriceClarify(DynamicObject priceClarify);
  
  public abstract DynamicObject getEvaluationByProjectId(Long bidProjectId, String formId);
  
  public abstract boolean checkIsExistUnAuidtedOnlineBidEval(DynamicObject bidProject);
  
  public abstract DynamicObject getDataFromlatestData(Object bidProjectId, Object supplierId, boolean isTechnical, String formId);
  
  public abstract void updateEvalScoreDataByOnlineBidEvel(DynamicObject onlineBidEval);
  
  public abstract DynamicObject getBusinessDataFromLatestData(Object bidProjectId, Object supplierId, boolean isTechnical, String formId);
  
  public abstract Map<String, Object> getOnlineEvalResult(String formId, QFilter[] filters);
}
