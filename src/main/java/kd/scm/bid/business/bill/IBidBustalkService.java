package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public abstract interface IBidBustalkService
  extends IBidService, BidStepInteractiveServiceHelper
{
  @SdkDeprecated
  public abstract DynamicObject getBustalkById(Long id);
  
  public abstract DynamicObject getBustalkById(Long id, String formId);
  
  public abstract DynamicObject getAllBustalkById(Long id);
  
  public abstract void updateFileNumber(Long bustalkId, Long sectionId, Long supplierId, String fileType, int number);
  
  public abstract boolean findBustalkByUnaudit(Long bidProjectId);
  
  public abstract boolean createNextJudge(Long bidProjectId);
  
  public abstract DynamicObject findMaxJudgenumBustalk(Long bidProjectId);
  
  public abstract DynamicObjectCollection findBustalkByBidprojectId(Long bidProjectId);
  
  public abstract DynamicObjectCollection findBustalkByBidprojectId(Long bidProjectId, String selectFields);
  
  public abstract void updateBustalkComplete(DynamicObjectCollection bustalks, String status, Date date);
  
  public abstract boolean findBustalkByUnauditExpFirst(Long bidProjectId);
  
  public abstract DynamicObject findPrevJudgenumBustalk(Long bidProjectId, int judgeNum);
  
  public abstract void copyFileToDecision(String sourceFormId, String targetFormId, Long sourceId, Long targetId, Long sectionId, Long supplierId, String fileType);
  
  public abstract void removeDecisionFile(Object id, String formId, String fileType);
  
  public abstract boolean checkBidDocFinished(Long bidProjectId);
}
