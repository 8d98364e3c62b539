package kd.scm.bid.business.bill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public abstract interface IBidPayService
  extends IBidService, BidStepInteractiveServiceHelper
{
  @SdkDeprecated
  public abstract void createPayByBidPublish(DynamicObject bidPublish, boolean flag, String formId);
  
  @SdkDeprecated
  public abstract DynamicObject getPayByBidProjectIdAndType(Long bidProjectId, String type);
  
  public abstract DynamicObject getPayById(Long id);
  
  @SdkDeprecated
  public abstract DynamicObject getPayListById(Long id);
  
  public abstract Map<String, String> getPayListStatusByBidProjectId(Long bidProjectId);
  
  public abstract Map<String, BigDecimal> getPayListRealsumByBidProjectId(Long bidProjectId);
  
  public abstract void updatePayListStatus(Long id, String status);
  
  public abstract void updatePayListReason(List<Long> ids, String reason, DynamicObject user, Date date);
  
  @SdkDeprecated
  public abstract void updateAllPayRespbusiness(Long bidProjectId, String formId);
  
  public abstract void setOpenDeposittype(Long bidProjectId);
}
