/*
 * Declares business-talk operations: loading by id, updating file counts per section and supplier,
 * and checking for unaudited records. It also covers creating the next judge round, finding the
 * highest or previous judge number, listing talks by project, marking talks complete, and copying
 * or removing decision files.
 */
package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public interface IBidBustalkService
  extends IBidService, BidStepInteractiveServiceHelper
{
  @SdkDeprecated
  DynamicObject getBustalkById(Long id);
  
  /**
   * This form-id overload is the non-deprecated way to load a talk by id.
   */
  DynamicObject getBustalkById(Long id, String formId);
  
  DynamicObject getAllBustalkById(Long id);
  
  void updateFileNumber(Long bustalkId, Long sectionId, Long supplierId, String fileType, int number);
  
  boolean findBustalkByUnaudit(Long bidProjectId);
  
  boolean createNextJudge(Long bidProjectId);
  
  DynamicObject findMaxJudgenumBustalk(Long bidProjectId);
  
  DynamicObjectCollection findBustalkByBidprojectId(Long bidProjectId);
  
  DynamicObjectCollection findBustalkByBidprojectId(Long bidProjectId, String selectFields);
  
  void updateBustalkComplete(DynamicObjectCollection bustalks, String status, Date date);
  
  boolean findBustalkByUnauditExpFirst(Long bidProjectId);
  
  /**
   * Unlike findMaxJudgenumBustalk, this method takes a judge number alongside the project id.
   */
  DynamicObject findPrevJudgenumBustalk(Long bidProjectId, int judgeNum);
  
  void copyFileToDecision(String sourceFormId, String targetFormId, Long sourceId, Long targetId, Long sectionId, Long supplierId, String fileType);
  
  void removeDecisionFile(Object id, String formId, String fileType);
  
  boolean checkBidDocFinished(Long bidProjectId);
}
