/*
 * Declares online evaluation operations. Bills are created from the previous step, with a variant
 * that also takes expert and opening ids and a timing string. The online bill is saved with its
 * supplier and score details, and those details are listed by section or by bill, with an appId
 * argument on several lookups. Supplier scores are written back to or removed from evaluation
 * bills, and several checks return whether bills are not started.
 */
package kd.scm.bid.business.bill;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IOnlineBidEvalService
{
  void createByLastStep(DynamicObject bidProject);
  
  void createByLastStepWhenDelete(DynamicObject bidProject, long proficientCurrentId, long currentOpenId, String timing);
  
  void saveOnlineBidEvaluation(DynamicObject onlineBidEval);
  
  void saveOnlineSupplierDetail(List<DynamicObject> suppDetailList);
  
  void saveOnlineScoreDetail(List<DynamicObject> scoreDetailList);
  
  boolean deleteNextStepUnStarted(DynamicObject bidProject);
  
  DynamicObject getOnlineBidEval(Long onlineBidEvalId);
  
  DynamicObjectCollection listOnlineSupplierDetailBySections(Long sectionId, String selectFields, String entryEntity);
  
  DynamicObjectCollection listOnlineScoreDetailBySections(Long sectionId, String selectFields, String appId);
  
  DynamicObjectCollection oneOnlineScoreDetailBySections(Long sectionId, String selectFields, String evalItem, String appId);
  
  DynamicObjectCollection listOnlineScoreDetails(Long onlinebidevalId, String selectFields, String appId);
  
  /**
   * Takes rows as plain maps keyed by String rather than as bills.
   */
  void saveSupplierScoreDetail(List<HashMap<String, Object>> onlineBidEvalScoreList, List<HashMap<String, Object>> entryDataList);
  
  /**
   * Returns a plain count for the section and type.
   */
  int getTypeItemCount(Long sectionId, String type);
  
  void updateBidEvaluationSupplierScore(DynamicObject bidProject, Long onlineBidEvalId, String evalType);
  
  /**
   * List form of the single-id update above.
   */
  void updateBidEvaluationSupplierScore(DynamicObject bidProject, List<Long> onlineBidEvalIdList, String evalType);
  
  void deleteBidEvaluationSupplierScore(DynamicObject bidProject, Long onlineBidEvalId, String evalType);
  
  boolean checkBidEvaluationUnStarted(DynamicObject bidProject, String openType);
  
  /**
   * Returns an array, unlike the collection-returning list methods.
   */
  DynamicObject[] listOnlineBidEvalByProjectId(Long projectId);
  
  void saveOnlineBidEvalInvalidStatus(Long projectId);
  
  boolean checkOnlineBidEvalUnStarted(DynamicObject bidProject);
  
  DynamicObject getEvalItemDetail(Long evalItemId);
  
  boolean checkOnlineBidEvalHasUnStarted(DynamicObject bidProject);
}
