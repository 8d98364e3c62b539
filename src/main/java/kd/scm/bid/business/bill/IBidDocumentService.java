/*
 * Declares bid-document operations: a string map built from project, section, form and type; loads
 * by id or project; audit and revision checks; and transformProjectAndSave, which takes a project
 * id and returns a DynamicObject.
 */
package kd.scm.bid.business.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public interface IBidDocumentService
  extends IBidService, BidStepInteractiveServiceHelper
{
  Map<String, String> getTypeMapById(Long bidProjectId, Long sectionId, String formId, String type);
  
  @SdkDeprecated
  DynamicObject getBidDocumentById(Long id, String formId);
  
  DynamicObject transformProjectAndSave(String projectId);
  
  /**
   * Overload that takes an extra params map.
   */
  DynamicObject transformProjectAndSave(String projectId, Map<String, Object> params);
  
  @SdkDeprecated
  Boolean checkDocumentAudited(Long bidProjectId);
  
  @SdkDeprecated
  DynamicObject getBidDocumentByProjectId(Long bidProjectId, String formId);
  
  @SdkDeprecated
  DynamicObject getBidDocumentById(Long id);
  
  @SdkDeprecated
  String checkReviseDocument(Long bidProjectId);
}
