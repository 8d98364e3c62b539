/*
 * Declares bid-decision operations: resolving project and evaluation ids and attachments from a
 * decision id, saving status and signing flags, invalidation, loads by id or project, and
 * recommendation counts adjusted from a Long-keyed count map. Unlike the other bill services that
 * extend BidStepInteractiveServiceHelper, it does not extend IBidService.
 */
package kd.scm.bid.business.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

public interface IBidDecisionService
  extends BidStepInteractiveServiceHelper
{
  DynamicObject getAttachmentFileObject(Object id);
  
  Object getBidProjectId(Object id);
  
  boolean checkBidDocFinished(Object bidProjectId);
  
  Object getBidEvaluationId(Object id);
  
  @SdkDeprecated
  DynamicObject getBidDecisionByProjectId(Long bidProjectId, String formId);
  
  void saveBillStatus(Object id, BillStatusEnum status);
  
  DynamicObject getBidDecisionSingle(Long id);
  
  void insertRecommendStatisticaddOne(Map<Long, Integer> qtyMap, String formId);
  
  void insertRecommendStatisticSubOne(Map<Long, Integer> qtyMap, String formId);
  
  void saveIsSignagreementStatus(Object id);
  
  @SdkDeprecated
  void invalidBidDecision(Long bidProjectId, String formId);
  
  DynamicObject getBidDecisionById(Long id);
}
