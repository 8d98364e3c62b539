/*
 * Declares publish-step operations on top of the step-interaction helper: entity types for the
 * publish bill, its sections and supplier entries, status writes by bill id, a republish check, an
 * answer-deadline setter, and lookups of a publish bill by project or by id.
 */
package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;

public interface IBidPublishService
  extends IBidService, BidStepInteractiveServiceHelper
{
  EntityType createSectionType();
  
  MainEntityType createBidPublishType();
  
  EntityType createSupplierEntryType();
  
  void generatorNextStepBill(Object billId);
  
  void saveBidPublishInvalidStatus(String billId);
  
  void saveBidPublishPublishStatus(String billId);
  
  boolean checkRePublish(Object bidProjectId);
  
  DynamicObject getBidPublishByProjectId(Long projectId, String selectedFields);
  
  void updateBidPublishStatusById(Object billId, String status);
  
  void saveAnswerDeadline(Object bidProjectId, Date date, String field);
  
  DynamicObject getBidPublishById(Long id, String field);
  
  DynamicObject getBidPublishUnique(Long parentId, Long id, String billName);
  
  /**
   * Overload of the lookup above without a field list.
   */
  DynamicObject getBidPublishById(Long id);
}
