/*
 * Declares bid-center queries for one bid project: a permission filter, and step and permission
 * checks that return Boolean. It also covers single-form lookups by project id in base, current
 * and history variants, and lookups of open and evaluation data by bid id. Answer-question and
 * business-talk records are listed per project, with a separate call for the latest one.
 */
package kd.scm.bid.business.bidcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.sdk.annotation.SdkDeprecated;

public interface IBidCenterService
{
  /**
   * Returns a QFilter built from the given id rather than the matching data itself.
   */
  QFilter getCenterLookPermissionBidIdFilter(Object id);
  
  Boolean checkContainStep(Object bidProjectId, BidStepEnum step);
  
  DynamicObject getSingleFormByBidProjectId(String formId, String selectFields, Object bidProjectId);
  
  /**
   * Overload of the previous method that also takes an extra QFilter.
   */
  DynamicObject getSingleFormByBidProjectId(String formId, String selectFields, Object bidProjectId, QFilter filter);
  
  /**
   * The three-argument overload without a filter is declared further down.
   */
  DynamicObject getSingleFormByBidProjectIdCurrent(String formId, String selectFields, Object bidProjectId, QFilter filter);
  
  Boolean checkHaveCurrentStepData(Object bidProjectId, String formId);
  
  Boolean checkHaveCurrentStepOpPermission(Object bidProjectId, String formId);
  
  Boolean checkHaveRespbusinessPermission(Object bidProjectId, String formId);
  
  DynamicObject[] getAnswerQuestionRecobybidprojectid(Object bidProjectId);
  
  /**
   * Returns a single record, whereas getAnswerQuestionRecobybidprojectid returns an array for the
   * same project id.
   */
  DynamicObject getLastestAnswerQuestionRecobybidprojectid(Object bidProjectId);
  
  DynamicObject getTechOpenDataByBidId(Object bidId, String formId);
  
  DynamicObject getCommOpenDataByBidId(Object bidId, String formId);
  
  /**
   * Marked SDK-deprecated; the Onev lookups below take the same bid id and formId arguments.
   */
  @SdkDeprecated
  DynamicObject getTechEvalDataByBidId(Object bidId, String formId);
  
  /**
   * 
   * @deprecated
   * @param object 投标单id
   * @param formId 开标单formId
   */
  @SdkDeprecated
  DynamicObject getCommEvalDataByBidId(Object object, String formId);
  
  DynamicObject getTechOnevDataByBidId(Object bidId, String formId);
  
  DynamicObject getCommOnevDataByBidId(Object bidId, String formId);
  
  @SdkDeprecated
  DynamicObject getPermissionMember(Object bidProjectId, Object memberId, String formId);
  
  DynamicObject[] getBidBustalkRecobybidprojectid(Object bidProjectId);
  
  DynamicObject getLastestBidBustalkRecobybidprojectid(Object bidProjectId);
  
  Boolean checkCanTechnicalOpen(Object bidProjectId, String formId);
  
  Boolean checkCanBusinessOpen(Object bidProjectId, String formId);
  
  Boolean checkCanTechnicalEval(Object bidProjectId);
  
  Boolean checkCanBusinessEval(Object bidProjectId);
  
  DynamicObject getSingleFormByBidProjectIdCurrent(String formId, String selectFields, Object bidProjectId);
  
  DynamicObject getSingleFormHisByBidProjectId(String formId, String selectFields, Object bidProjectId);
}
