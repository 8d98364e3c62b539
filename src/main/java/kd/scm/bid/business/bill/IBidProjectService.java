package kd.scm.bid.business.bill;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.scm.bid.common.enums.BidStepEnum;

public abstract interface IBidProjectService
  extends IBidService, BidStepInteractiveServiceHelper
{
  public abstract DynamicObject getBidProjectById(Long projectId, String selectedfields);
  
  public abstract DynamicObjectCollection listBidProjects(String selectedfields);
  
  public abstract DynamicObjectCollection listBidProjectByIds(Long[] ids, String selectedfields);
  
  public abstract DynamicObjectCollection listMemberEntryByProjectId(Long projectId);
  
  public abstract DynamicObjectCollection listLeaderEntryByProjectId(Long projectId);
  
  public abstract DynamicObject createSectionObject();
  
  public abstract DynamicObject createPurDetailObject();
  
  public abstract DynamicObject getPurDetailEntry(Object pk);
  
  public abstract EntityType createSectionType();
  
  public abstract EntityType createPurDetailType();
  
  public abstract EntityType createProjectType();
  
  public abstract void savePurProjectSet(String billId);
  
  public abstract void saveProjectInvalidStatus(String billId);
  
  public abstract List<Boolean> listProcesses(Long projectId);
  
  public abstract void generatorNextStepBill(Object billId);
  
  public abstract boolean checkExistNextStepBill(Object billId);
  
  public abstract void removeExistDisbeginNextStepBill(Object billId);
  
  public abstract Set<String> generatorPermissionFilter(Object userId, String respbusinessNo);
  
  public abstract DynamicObject getBidProjectAllById(Long id);
  
  public abstract void saveCurrentBidStep(Object bidProId, BidStepEnum... steps);
  
  public abstract void copyAttachment(Object sid, Object id);
  
  public abstract boolean checkUniqueName(String entityKey, Long id, String name);
  
  public abstract DynamicObjectCollection getMaDetailCollectionByProjectAndSec(DynamicObject bidproject, String sectionName);
}
