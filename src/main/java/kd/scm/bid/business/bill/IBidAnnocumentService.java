package kd.scm.bid.business.bill;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public abstract interface IBidAnnocumentService
{
  @SdkDeprecated
  public abstract void changeAnnoStatusToA(Object projectId, Object billType);
  
  public abstract void changeAnnoStatusToA(Object projectId, Object billType, Object isOfficial);
  
  @SdkDeprecated
  public abstract Object getAnnouncementPKId(Object projectId, Object billType);
  
  public abstract Object getAnnouncementPKId(Object projectId, Object billType, Object isOfficial);
  
  @SdkDeprecated
  public abstract Map<String, Object> getAnnouncementPKIdMap(Object projectId, Object billType, Boolean isOfficial);
  
  /**
   * 根据pkId查询【公告/非公告】结果 为空则返回null
   */
  public abstract Map<String, Object> getAnnouncementMapById(Long id, Object billType, Boolean isOfficial);
  
  public abstract Map<String, Object> getAnnouncementPKIdMap(Object projectId, Object billType, Object isOfficial);
  
  public abstract String getBillNo(Object projectId, Object billType);
  
  public abstract String getBidModeName(Object bidMode);
  
  @SdkDeprecated
  public abstract String getBillStatus(Object projectId, Object billType);
  
  public abstract String getBillStatus(Object projectId, Object billType, Object isOfficial);
  
  @SdkDeprecated
  public abstract List<Map<String, Object>> getBillAttach(Object projectId, Object billType);
  
  @SdkDeprecated
  public abstract void changeBillStatusToA(Object id);
  
  @SdkDeprecated
  public abstract void changeBillStatusToL(Object id, Date date);
  
  @SdkDeprecated
  public abstract Map<String, Object> getPidAndSecCol(Object id);
  
  @SdkDeprecated
  public abstract Object getProjectPKId(Object id);
  
  @SdkDeprecated
  public abstract void deleteAnnouncementByProId(Object projectId, Object billType);
  
  public abstract DynamicObject getAnnouncementByProId(Object projectId, Object billType, String selectFields);
  
  @SdkDeprecated
  public abstract Date getProjectDeadLineDate(Object projectId);
  
  public abstract void changeAnnoComAndDate(Object projectId, Object billType, Date date);
  
  public abstract void newChangeAnnoComAndDate(Long id, Date date);
  
  public abstract DynamicObject getProjectAnnouncement(Object projectId);
  
  public abstract DynamicObject getDecisionAnnouncement(Object projectId);
  
  public abstract DynamicObject getSingleBidProjectById(Object id);
  
  public abstract void update();
}
