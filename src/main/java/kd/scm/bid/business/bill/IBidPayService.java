/*
 * Declares payment operations for a bid project: creating payments from a bid publish, loading by
 * project and type or by id, and per-project status and real-sum maps. It also covers updates of
 * list status and reason, responsibility updates, and setting the open deposit type.
 */
package kd.scm.bid.business.bill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public interface IBidPayService
  extends IBidService, BidStepInteractiveServiceHelper
{
  @SdkDeprecated
  void createPayByBidPublish(DynamicObject bidPublish, boolean flag, String formId);
  
  @SdkDeprecated
  DynamicObject getPayByBidProjectIdAndType(Long bidProjectId, String type);
  
  DynamicObject getPayById(Long id);
  
  @SdkDeprecated
  DynamicObject getPayListById(Long id);
  
  Map<String, String> getPayListStatusByBidProjectId(Long bidProjectId);
  
  Map<String, BigDecimal> getPayListRealsumByBidProjectId(Long bidProjectId);
  
  void updatePayListStatus(Long id, String status);
  
  /**
   * Applies one reason, user and date to a whole list of ids.
   */
  void updatePayListReason(List<Long> ids, String reason, DynamicObject user, Date date);
  
  @SdkDeprecated
  void updateAllPayRespbusiness(Long bidProjectId, String formId);
  
  void setOpenDeposittype(Long bidProjectId);
}
