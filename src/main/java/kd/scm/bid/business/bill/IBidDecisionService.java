package kd.scm.bid.business.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

public abstract interface IBidDecisionService
  extends BidStepInteractiveServiceHelper
{
  public abstract DynamicObject getAttachmentFileObject(Object id);
  
  public abstract Object getBidProjectId(Object id);
  
  public abstract boolean checkBidDocFinished(Object bidProjectId);
  
  public abstract Object getBidEvaluationId(Object id);
  
  @SdkDeprecated
  public abstract DynamicObject getBidDecisionByProjectId(Long bidProjectId, String formId);
  
  public abstract void saveBillStatus(Object id, BillStatusEnum status);
  
  public abstract DynamicObject getBidDecisionSingle(Long id);
  
  public abstract void insertRecommendStatisticaddOne(Map<Long, Integer> qtyMap, String formId);
  
  public abstract void insertRecommendStatisticSubOne(Map<Long, Integer> qtyMap, String formId);
  
  public abstract void saveIsSignagreementStatus(Object id);
  
  @SdkDeprecated
  public abstract void invalidBidDecision(Long bidProjectId, String formId);
  
  public abstract DynamicObject getBidDecisionById(Long id);
}
