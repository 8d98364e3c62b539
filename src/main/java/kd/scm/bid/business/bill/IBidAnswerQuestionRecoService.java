package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkDeprecated;

public abstract interface IBidAnswerQuestionRecoService
{
  @SdkDeprecated
  public abstract void saveRecoInvalidStatus(Object id);
  
  @SdkDeprecated
  public abstract DynamicObjectCollection getRecordByProjectId(Long projectId);
  
  public abstract void updateFileNumber(Long recoId, Long projectId, String type, int number);
  
  @SdkDeprecated
  public abstract DynamicObject getFileByAnswerId(Long answerId, String formId, String selectFields);
  
  public abstract boolean checkIsContainSendQuestion(Object[] ids);
}
