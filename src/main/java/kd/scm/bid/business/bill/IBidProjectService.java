/*
 * Declares bid project operations and joins the empty marker IBidService with the step-interaction
 * helper, so an implementation can also serve as a step. Its methods read projects and their
 * member and leader entries by id with a field-selection string, build blank section and
 * procurement-detail objects and their entity types, write set-up and invalid status by bill id,
 * and create, check or remove the next step's bill. It also builds permission filters for a user
 * and checks name uniqueness per entity.
 */
package kd.scm.bid.business.bill;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.scm.bid.common.enums.BidStepEnum;

public interface IBidProjectService
  extends IBidService, BidStepInteractiveServiceHelper
{
  DynamicObject getBidProjectById(Long projectId, String selectedfields);
  
  DynamicObjectCollection listBidProjects(String selectedfields);
  
  DynamicObjectCollection listBidProjectByIds(Long[] ids, String selectedfields);
  
  DynamicObjectCollection listMemberEntryByProjectId(Long projectId);
  
  DynamicObjectCollection listLeaderEntryByProjectId(Long projectId);
  
  DynamicObject createSectionObject();
  
  DynamicObject createPurDetailObject();
  
  DynamicObject getPurDetailEntry(Object pk);
  
  EntityType createSectionType();
  
  EntityType createPurDetailType();
  
  EntityType createProjectType();
  
  void savePurProjectSet(String billId);
  
  void saveProjectInvalidStatus(String billId);
  
  List<Boolean> listProcesses(Long projectId);
  
  void generatorNextStepBill(Object billId);
  
  boolean checkExistNextStepBill(Object billId);
  
  void removeExistDisbeginNextStepBill(Object billId);
  
  Set<String> generatorPermissionFilter(Object userId, String respbusinessNo);
  
  DynamicObject getBidProjectAllById(Long id);
  
  /**
   * Takes steps as varargs, so it can be called with one step, several or none.
   */
  void saveCurrentBidStep(Object bidProId, BidStepEnum... steps);
  
  void copyAttachment(Object sid, Object id);
  
  boolean checkUniqueName(String entityKey, Long id, String name);
  
  DynamicObjectCollection getMaDetailCollectionByProjectAndSec(DynamicObject bidproject, String sectionName);
}
