package kd.scm.bid.business.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public abstract interface IBidDocumentService
  extends IBidService, BidStepInteractiveServiceHelper
{
  public abstract Map<String, String> getTypeMapById(Long bidProjectId, Long sectionId, String formId, String type);
  
  @SdkDeprecated
  public abstract DynamicObject getBidDocumentById(Long id, String formId);
  
  public abstract DynamicObject transformProjectAndSave(String projectId);
  
  public abstract DynamicObject transformProjectAndSave(String projectId, Map<String, Object> params);
  
  @SdkDeprecated
  public abstract Boolean checkDocumentAudited(Long bidProjectId);
  
  @SdkDeprecated
  public abstract DynamicObject getBidDocumentByProjectId(Long bidProjectId, String formId);
  
  @SdkDeprecated
  public abstract DynamicObject getBidDocumentById(Long id);
  
  @SdkDeprecated
  public abstract String checkReviseDocument(Long bidProjectId);
}
