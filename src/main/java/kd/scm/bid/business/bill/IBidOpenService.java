/*
 * Declares bid-open operations: listing proficients by ids; loading opens by project, id, form or
 * open type; and saving an open as technical or business. It also covers updating file counts per
 * section and supplier, deleting unused files, invalidating proficients, and updating an open on
 * re-tender.
 */
package kd.scm.bid.business.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public interface IBidOpenService
  extends IBidService, BidStepInteractiveServiceHelper
{
  DynamicObjectCollection listProficientsByIds(Long[] ids);
  
  @SdkDeprecated
  DynamicObject getBidOpenByProjectId(Long bidProjectId);
  
  DynamicObject getProficientF7ById(Long id);
  
  @SdkDeprecated
  void saveBidOpen(Long bidProjectId, boolean isTechnical);
  
  /**
   * The params map is the only difference from the deprecated two-argument saveBidOpen.
   */
  void saveBidOpen(Long bidProjectId, Map<String, Object> params, boolean isTechnical);
  
  @SdkDeprecated
  DynamicObject getBidOpenById(Long id);
  
  DynamicObject getBidOpenById(Long id, String formId);
  
  DynamicObject getBidOpenByIdAndType(Long id, String openType);
  
  @SdkDeprecated
  DynamicObject getAllBidOpenById(Long id);
  
  void updateFileNumber(Long openId, Long sectionId, Long supplierId, String fileType, int number);
  
  void deleteUselessFile(Long openId, Boolean isTechnical);
  
  @SdkDeprecated
  void invalidProficients(Long bidProjectId);
  
  /**
   * Takes primitive long ids, so null values cannot be passed.
   */
  void updateBidOpenByReTender(long bidOpenId, long bidProjectId, long supplierId);
}
