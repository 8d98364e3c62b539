package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public abstract interface IBidAnswerQuestionService
  extends IBidService, BidStepInteractiveServiceHelper
{
  public abstract boolean checkBidOpenStarted(DynamicObject bidProject);
  
  public abstract void updateAnswerCount(DynamicObject bidProject, String formId, boolean isAdd);
  
  @SdkDeprecated
  public abstract DynamicObject getAnswerByProjectId(Long bidProjectId, String formId);
  
  public abstract void updateAnswerStatus();
  
  /**
   * 保存答疑截止时间
   */
  @SdkDeprecated
  public abstract void saveAnswerDeadline(Object bidProjectId, Date deadline, String formId);
}
