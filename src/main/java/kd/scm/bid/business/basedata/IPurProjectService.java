/*
 * Declares the contract for purchase project data: lookups that take a field-selection string and
 * return DynamicObject rows, conversions between purchase projects and base-data projects with
 * create, update and delete, a tree of ids, a reference check that skips a given set of entity
 * numbers, and an upgrade routine.
 */
package kd.scm.bid.business.basedata;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IPurProjectService
{
  DynamicObjectCollection listAllPurProjects(String fields);
  
  DynamicObject getPurProject(Object id, String fields);
  
  DynamicObjectCollection listPurProjectByOrgs(String orgId, String fields);
  
  Map<String, Object> importBdProjectById(Object bdProjectId, Object ecProjectId, String whereabouts, String projectSource);
  
  DynamicObject exportPurProjectToSysProject(DynamicObject dataEntity, String source);
  
  List<Long> getAllPurProjectTree(DynamicObject purProject);
  
  DynamicObject createBdProjectByPurProject(Object groupId, String projectNumber, Object projectName, Object createOrgId, Object parentId, Date planbegindate, Date planenddate, String address, String source);
  
  void deleteBdProjectByPurProject(DynamicObject purProject);
  
  void updateBdProjectByPurProject(DynamicObject purProject);
  
  boolean checkPurProjectRefrence(String entityNumber, Object purProjectId, Set<String> ignoreRefEntityNumbers);
  
  /**
   * Takes no input and returns nothing, so its only effects are side effects.
   */
  void bidPurProjectHistoricalDataUpgrade();
}
