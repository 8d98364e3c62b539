package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;

public abstract interface IBidPublishService
  extends IBidService, BidStepInteractiveServiceHelper
{
  public abstract EntityType createSectionType();
  
  public abstract MainEntityType createBidPublishType();
  
  public abstract EntityType createSupplierEntryType();
  
  public abstract void generatorNextStepBill(Object billId);
  
  public abstract void saveBidPublishInvalidStatus(String billId);
  
  public abstract void saveBidPublishPublishStatus(String billId);
  
  public abstract boolean checkRePublish(Object bidProjectId);
  
  public abstract DynamicObject getBidPublishByProjectId(Long projectId, String selectedFields);
  
  public abstract void updateBidPublishStatusById(Object billId, String status);
  
  public abstract void saveAnswerDeadline(Object bidProjectId, Date date, String field);
  
  public abstract DynamicObject getBidPublishById(Long id, String field);
  
  public abstract DynamicObject getBidPublishUnique(Long parentId, Long id, String billName);
  
  public abstract DynamicObject getBidPublishById(Long id);
}
