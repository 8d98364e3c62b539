package kd.scm.bid.business.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public abstract interface IBidOpenService
  extends IBidService, BidStepInteractiveServiceHelper
{
  public abstract DynamicObjectCollection listProficientsByIds(Long[] ids);
  
  @SdkDeprecated
  public abstract DynamicObject getBidOpenByProjectId(Long bidProjectId);
  
  public abstract DynamicObject getProficientF7ById(Long id);
  
  @SdkDeprecated
  public abstract void saveBidOpen(Long bidProjectId, boolean isTechnical);
  
  public abstract void saveBidOpen(Long bidProjectId, Map<String, Object> params, boolean isTechnical);
  
  @SdkDeprecated
  public abstract DynamicObject getBidOpenById(Long id);
  
  public abstract DynamicObject getBidOpenById(Long id, String formId);
  
  public abstract DynamicObject getBidOpenByIdAndType(Long id, String openType);
  
  @SdkDeprecated
  public abstract DynamicObject getAllBidOpenById(Long id);
  
  public abstract void updateFileNumber(Long openId, Long sectionId, Long supplierId, String fileType, int number);
  
  public abstract void deleteUselessFile(Long openId, Boolean isTechnical);
  
  @SdkDeprecated
  public abstract void invalidProficients(Long bidProjectId);
  
  public abstract void updateBidOpenByReTender(long bidOpenId, long bidProjectId, long supplierId);
}
