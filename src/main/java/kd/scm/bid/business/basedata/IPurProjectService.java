package kd.scm.bid.business.basedata;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract interface IPurProjectService
{
  public abstract DynamicObjectCollection listAllPurProjects(String fields);
  
  public abstract DynamicObject getPurProject(Object id, String fields);
  
  public abstract DynamicObjectCollection listPurProjectByOrgs(String orgId, String fields);
  
  public abstract Map<String, Object> importBdProjectById(Object bdProjectId, Object ecProjectId, String whereabouts, String projectSource);
  
  public abstract DynamicObject exportPurProjectToSysProject(DynamicObject dataEntity, String source);
  
  public abstract List<Long> getAllPurProjectTree(DynamicObject purProject);
  
  public abstract DynamicObject createBdProjectByPurProject(Object groupId, String projectNumber, Object projectName, Object createOrgId, Object parentId, Date planbegindate, Date planenddate, String address, String source);
  
  public abstract void deleteBdProjectByPurProject(DynamicObject purProject);
  
  public abstract void updateBdProjectByPurProject(DynamicObject purProject);
  
  public abstract boolean checkPurProjectRefrence(String entityNumber, Object purProjectId, Set<String> ignoreRefEntityNumbers);
  
  public abstract void bidPurProjectHistoricalDataUpgrade();
}
