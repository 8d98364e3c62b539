package kd.scm.bid.business.bidcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.sdk.annotation.SdkDeprecated;

public abstract interface IBidCenterService
{
  public abstract QFilter getCenterLookPermissionBidIdFilter(Object id);
  
  public abstract Boolean checkContainStep(Object bidProjectId, BidStepEnum step);
  
  public abstract DynamicObject getSingleFormByBidProjectId(String formId, String selectFields, Object bidProjectId);
  
  public abstract DynamicObject getSingleFormByBidProjectId(String formId, String selectFields, Object bidProjectId, QFilter filter);
  
  public abstract DynamicObject getSingleFormByBidProjectIdCurrent(String formId, String selectFields, Object bidProjectId, QFilter filter);
  
  public abstract Boolean checkHaveCurrentStepData(Object bidProjectId, String formId);
  
  public abstract Boolean checkHaveCurrentStepOpPermission(Object bidProjectId, String formId);
  
  public abstract Boolean checkHaveRespbusinessPermission(Object bidProjectId, String formId);
  
  public abstract DynamicObject[] getAnswerQuestionRecobybidprojectid(Object bidProjectId);
  
  public abstract DynamicObject getLastestAnswerQuestionRecobybidprojectid(Object bidProjectId);
  
  public abstract DynamicObject getTechOpenDataByBidId(Object bidId, String formId);
  
  public abstract DynamicObject getCommOpenDataByBidId(Object bidId, String formId);
  
  @SdkDeprecated
  public abstract DynamicObject getTechEvalDataByBidId(Object bidId, String formId);
  
  /**
   * 
   * @deprecated
   * @param object 投标单id
   * @param formId 开标单formId
   */
  @SdkDeprecated
  public abstract DynamicObject getCommEvalDataByBidId(Object object, String formId);
  
  public abstract DynamicObject getTechOnevDataByBidId(Object bidId, String formId);
  
  public abstract DynamicObject getCommOnevDataByBidId(Object bidId, String formId);
  
  @SdkDeprecated
  public abstract DynamicObject getPermissionMember(Object bidProjectId, Object memberId, String formId);
  
  public abstract DynamicObject[] getBidBustalkRecobybidprojectid(Object bidProjectId);
  
  public abstract DynamicObject getLastestBidBustalkRecobybidprojectid(Object bidProjectId);
  
  public abstract Boolean checkCanTechnicalOpen(Object bidProjectId, String formId);
  
  public abstract Boolean checkCanBusinessOpen(Object bidProjectId, String formId);
  
  public abstract Boolean checkCanTechnicalEval(Object bidProjectId);
  
  public abstract Boolean checkCanBusinessEval(Object bidProjectId);
  
  public abstract DynamicObject getSingleFormByBidProjectIdCurrent(String formId, String selectFields, Object bidProjectId);
  
  public abstract DynamicObject getSingleFormHisByBidProjectId(String formId, String selectFields, Object bidProjectId);
}
