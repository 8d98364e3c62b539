package kd.scm.bid.business.bill;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract interface IOnlineBidEvalService
{
  public abstract void createByLastStep(DynamicObject bidProject);
  
  public abstract void createByLastStepWhenDelete(DynamicObject bidProject, long proficientCurrentId, long currentOpenId, String timing);
  
  public abstract void saveOnlineBidEvaluation(DynamicObject onlineBidEval);
  
  public abstract void saveOnlineSupplierDetail(List<DynamicObject> suppDetailList);
  
  public abstract void saveOnlineScoreDetail(List<DynamicObject> scoreDetailList);
  
  public abstract boolean deleteNextStepUnStarted(DynamicObject bidProject);
  
  public abstract DynamicObject getOnlineBidEval(Long onlineBidEvalId);
  
  public abstract DynamicObjectCollection listOnlineSupplierDetailBySections(Long sectionId, String selectFields, String entryEntity);
  
  public abstract DynamicObjectCollection listOnlineScoreDetailBySections(Long sectionId, String selectFields, String appId);
  
  public abstract DynamicObjectCollection oneOnlineScoreDetailBySections(Long sectionId, String selectFields, String evalItem, String appId);
  
  public abstract DynamicObjectCollection listOnlineScoreDetails(Long onlinebidevalId, String selectFields, String appId);
  
  public abstract void saveSupplierScoreDetail(List<HashMap<String, Object>> onlineBidEvalScoreList, List<HashMap<String, Object>> entryDataList);
  
  public abstract int getTypeItemCount(Long sectionId, String type);
  
  public abstract void updateBidEvaluationSupplierScore(DynamicObject bidProject, Long onlineBidEvalId, String evalType);
  
  public abstract void updateBidEvaluationSupplierScore(DynamicObject bidProject, List<Long> onlineBidEvalIdList, String evalType);
  
  public abstract void deleteBidEvaluationSupplierScore(DynamicObject bidProject, Long onlineBidEvalId, String evalType);
  
  public abstract boolean checkBidEvaluationUnStarted(DynamicObject bidProject, String openType);
  
  public abstract DynamicObject[] listOnlineBidEvalByProjectId(Long projectId);
  
  public abstract void saveOnlineBidEvalInvalidStatus(Long projectId);
  
  public abstract boolean checkOnlineBidEvalUnStarted(DynamicObject bidProject);
  
  public abstract DynamicObject getEvalItemDetail(Long evalItemId);
  
  public abstract boolean checkOnlineBidEvalHasUnStarted(DynamicObject bidProject);
}
