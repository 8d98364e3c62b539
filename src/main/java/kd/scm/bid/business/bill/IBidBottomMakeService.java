/*
 * Declares bottom-make operations for a bid project and form id: creating records, deleting all of
 * them or only unstarted ones, checking for unstarted ones, loading by id, marking records invalid
 * and messaging members.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public interface IBidBottomMakeService
  extends IBidService, BidStepInteractiveServiceHelper
{
  @SdkDeprecated
  void createBottomMakeByBidProject(Long bidProjectId, String formId);
  
  /**
   * This delete is not deprecated, while the variant that deletes only unstarted records is.
   */
  void deleteBottomMakeByBidProjectId(Long bidProjectId, String formId);
  
  @SdkDeprecated
  void deleteUnStartedBottomMakeByBidProjectId(Long bidProjectId, String formId);
  
  @SdkDeprecated
  boolean checkBottomMakeUnStartedByBidProjectId(Long bidProjectId, String formId);
  
  DynamicObject getBidBottomMakeById(Long id, String formId);
  
  @SdkDeprecated
  void saveBidBottomMakeInvalidStatus(Long bidProjectId, String formId);
  
  @SdkDeprecated
  void sendMessageToMember(DynamicObject bottomMake);
}
