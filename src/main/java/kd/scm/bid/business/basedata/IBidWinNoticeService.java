/*
 * Declares win-notice lookups by record id, by project, and by project plus supplier within a form
 * id, plus a project-wide delete; two members carry @SdkDeprecated.
 */
package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public interface IBidWinNoticeService {
  
  String getFormId();
  
  DynamicObject getWinNoticeSingle(Long id);
  
  @SdkDeprecated
  DynamicObject getWinNoticeByProjectId(Long bidProjectId, String formId);
  
  DynamicObject getWinNoticeByProjectIdAndSupplierId(Long projectId, Long supplierId, String formId);

  @SdkDeprecated
  void deleteWinNoticeByProjectId(Long projectId);
}
