package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public abstract interface IBidBottomMakeService
  extends IBidService, BidStepInteractiveServiceHelper
{
  @SdkDeprecated
  public abstract void createBottomMakeByBidProject(Long bidProjectId, String formId);
  
  public abstract void deleteBottomMakeByBidProjectId(Long bidProjectId, String formId);
  
  @SdkDeprecated
  public abstract void deleteUnStartedBottomMakeByBidProjectId(Long bidProjectId, String formId);
  
  @SdkDeprecated
  public abstract boolean checkBottomMakeUnStartedByBidProjectId(Long bidProjectId, String formId);
  
  public abstract DynamicObject getBidBottomMakeById(Long id, String formId);
  
  @SdkDeprecated
  public abstract void saveBidBottomMakeInvalidStatus(Long bidProjectId, String formId);
  
  @SdkDeprecated
  public abstract void sendMessageToMember(DynamicObject bottomMake);
}
