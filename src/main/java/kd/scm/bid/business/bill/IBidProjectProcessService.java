package kd.scm.bid.business.bill;

import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 项目进度接口
 */
public interface IBidProjectProcessService
{
  /**
   * 获取项目进度数据
   * @return key:id表示当前阶段，id==0则显示未开始，id<0则显示结束
   */
  @SdkDeprecated
  Map<String, Map<String, Object>> getProjectProcessData(String projectId);
}
