/*
 * Declares thanks-letter lookups by record id, by project, and by project plus supplier within a
 * form id, along with a project-wide delete; two of these members carry @SdkDeprecated.
 */
package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public interface IBidThanksLetterService {
  
  String getFormId();
  
  DynamicObject getThanksLetterSingle(Long id);
  
  @SdkDeprecated
  DynamicObject getThanksLetterByProjectId(Long bidProjectId, String formId);

  DynamicObject getThanksLetterByProjectIdAndSupplierId(Long projectId, Long supplierId, String formId);

  @SdkDeprecated
  void deleteThanksLetterByProjectId(Long projectId);
}
