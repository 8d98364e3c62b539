/*
 * Declares answer-question record operations: marking a record invalid, listing records by
 * project, updating a file count per record, project and type, fetching a file by answer id, and
 * checking a set of ids for sent questions.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkDeprecated;

public interface IBidAnswerQuestionRecoService
{
  @SdkDeprecated
  void saveRecoInvalidStatus(Object id);
  
  @SdkDeprecated
  DynamicObjectCollection getRecordByProjectId(Long projectId);
  
  void updateFileNumber(Long recoId, Long projectId, String type, int number);
  
  @SdkDeprecated
  DynamicObject getFileByAnswerId(Long answerId, String formId, String selectFields);
  
  boolean checkIsContainSendQuestion(Object[] ids);
}
