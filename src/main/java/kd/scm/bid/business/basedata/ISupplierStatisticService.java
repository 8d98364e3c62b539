package kd.scm.bid.business.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Counters are kept per supplier and per form id, so each form counts separately.
 */
public interface ISupplierStatisticService
  extends IBidService
{
  /**
   * In the shown implementation, a zeroed record is created and saved first when none exists yet.
   */
  @SdkDeprecated
  DynamicObject getSupplierStatistic(Long bdSupplierId, String formId);
  
  /**
   * @param addQtyMap key:bd_supplier id ---- value:参加次数
   * @param formId 业务ID, 单据ID
   */
  void insertSupplierInvitedQty(Map<Long, Integer> addQtyMap, String formId);
  
  /**
   * @param wonQty key:bd_supplier id ---- value:中标次数
   * @param formId 业务ID, 单据ID
   */
  void insertSupplierWonQty(Map<Long, Integer> wonQty, String formId);
}
