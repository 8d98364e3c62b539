/*
 * Declares announcement operations keyed by project id and bill type: status changes, id and map
 * lookups, and reads of bill number, status and attachments. It also covers deadline and date
 * updates and fetches of the project and its announcements. Many calls exist both as a deprecated
 * form and as a newer overload that adds an isOfficial argument.
 */
package kd.scm.bid.business.bill;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public interface IBidAnnocumentService
{
  @SdkDeprecated
  void changeAnnoStatusToA(Object projectId, Object billType);
  
  void changeAnnoStatusToA(Object projectId, Object billType, Object isOfficial);
  
  @SdkDeprecated
  Object getAnnouncementPKId(Object projectId, Object billType);
  
  Object getAnnouncementPKId(Object projectId, Object billType, Object isOfficial);
  
  /**
   * Two overloads share this name and their first two parameter types; the version taking a
   * Boolean isOfficial is deprecated, and the one taking an Object isOfficial is not.
   */
  @SdkDeprecated
  Map<String, Object> getAnnouncementPKIdMap(Object projectId, Object billType, Boolean isOfficial);
  
  /**
   * 根据pkId查询【公告/非公告】结果 为空则返回null
   */
  Map<String, Object> getAnnouncementMapById(Long id, Object billType, Boolean isOfficial);
  
  Map<String, Object> getAnnouncementPKIdMap(Object projectId, Object billType, Object isOfficial);
  
  /**
   * getBillNo has only this two-argument form, unlike getBillStatus.
   */
  String getBillNo(Object projectId, Object billType);
  
  String getBidModeName(Object bidMode);
  
  @SdkDeprecated
  String getBillStatus(Object projectId, Object billType);
  
  String getBillStatus(Object projectId, Object billType, Object isOfficial);
  
  @SdkDeprecated
  List<Map<String, Object>> getBillAttach(Object projectId, Object billType);
  
  @SdkDeprecated
  void changeBillStatusToA(Object id);
  
  @SdkDeprecated
  void changeBillStatusToL(Object id, Date date);
  
  @SdkDeprecated
  Map<String, Object> getPidAndSecCol(Object id);
  
  @SdkDeprecated
  Object getProjectPKId(Object id);
  
  @SdkDeprecated
  void deleteAnnouncementByProId(Object projectId, Object billType);
  
  DynamicObject getAnnouncementByProId(Object projectId, Object billType, String selectFields);
  
  @SdkDeprecated
  Date getProjectDeadLineDate(Object projectId);
  
  void changeAnnoComAndDate(Object projectId, Object billType, Date date);
  
  /**
   * Takes the announcement id directly, where changeAnnoComAndDate takes a project id and a bill
   * type.
   */
  void newChangeAnnoComAndDate(Long id, Date date);
  
  DynamicObject getProjectAnnouncement(Object projectId);
  
  DynamicObject getDecisionAnnouncement(Object projectId);
  
  DynamicObject getSingleBidProjectById(Object id);
  
  void update();
}
