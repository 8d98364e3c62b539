/*
 * Declares answer-question operations on top of IBidService and BidStepInteractiveServiceHelper:
 * checking whether bid opening has started, raising or lowering an answer count, reading answers
 * by project, refreshing statuses and saving a deadline.
 */
package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public interface IBidAnswerQuestionService
  extends IBidService, BidStepInteractiveServiceHelper
{
  boolean checkBidOpenStarted(DynamicObject bidProject);
  
  void updateAnswerCount(DynamicObject bidProject, String formId, boolean isAdd);
  
  @SdkDeprecated
  DynamicObject getAnswerByProjectId(Long bidProjectId, String formId);
  
  void updateAnswerStatus();
  
  /**
   * 保存答疑截止时间
   */
  @SdkDeprecated
  void saveAnswerDeadline(Object bidProjectId, Date deadline, String formId);
}
