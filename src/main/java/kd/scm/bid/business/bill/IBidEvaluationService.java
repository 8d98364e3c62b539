/*
 * Declares bid-evaluation persistence and reads: headers, entries and score details listed by
 * evaluation id and form, along with their save and delete calls. It also covers loading and
 * saving price clarifications, lookups by project, checks for unaudited online evaluations, and
 * reads of the latest technical or business data per project and supplier.
 */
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

public interface IBidEvaluationService
  extends IBidService, BidStepInteractiveServiceHelper
{
  @SdkDeprecated
  DynamicObject getBidEvaluation(Long id);
  
  DynamicObjectCollection listBidEvaluationEntrys(Long evaluationId, String formId);
  
  @SdkDeprecated
  DynamicObjectCollection listBidEvalEntryBySections(Long evaluationId, String formId);
  
  DynamicObjectCollection listBidEvalScoreDetails(Long evaluationId, String formId);
  
  @SdkDeprecated
  DynamicObjectCollection listBidEvalScoreDetailBySections(Long evaluationId, String formId);
  
  DynamicObject getPriceClarify(Long id, String formId);
  
  /**
   * Takes entries and score details as lists of field maps, whereas saveBidEvaluationEntry and
   * saveBidEvalScoreDetail take DynamicObject lists.
   */
  void saveSupplierScoreDetail(List<HashMap<String, Object>> entryList, List<HashMap<String, Object>> scoreDetailList);
  
  void saveBidEvaluation(DynamicObject evaluation);
  
  void saveBidEvaluationEntry(List<DynamicObject> entries);
  
  void saveBidEvalScoreDetail(List<DynamicObject> scoreDetails);
  
  void deleteBidEvaluationEntry(Long evaluationId);
  
  void deleteBidEvalScoreDetail(Long evaluationId);
  
  /**
   * Returns a Long, unlike the other save methods here, which return void.
   */
  Long savePriceClarify(DynamicObject priceClarify);
  
  DynamicObject getEvaluationByProjectId(Long bidProjectId, String formId);
  
  boolean checkIsExistUnAuidtedOnlineBidEval(DynamicObject bidProject);
  
  DynamicObject getDataFromlatestData(Object bidProjectId, Object supplierId, boolean isTechnical, String formId);
  
  void updateEvalScoreDataByOnlineBidEvel(DynamicObject onlineBidEval);
  
  DynamicObject getBusinessDataFromLatestData(Object bidProjectId, Object supplierId, boolean isTechnical, String formId);
  
  /**
   * Takes raw QFilters and a form id and returns a string-keyed map.
   */
  Map<String, Object> getOnlineEvalResult(String formId, QFilter[] filters);
}
