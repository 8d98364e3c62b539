package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Keyed by section, where the business-talk variant is keyed by supplier entry.
 */
public interface IBidSupplierFileService
{
  /**
   * 供应商某标段的技术标/商务标投标文件记录
   * @param fileType "techFile" or "comFile"
   * @return the record, or null when there is none
   */
  DynamicObject getOneFileRecordByIds(Long supplierId, Long sectionId, String fileType, String selectFields);
}
