package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The implementation requires supplier, supplier entry and file type all to match.
 */
public interface IBidBustalkSupplierFileService
{
  /**
   * 商务谈判中供应商分录的技术/商务文件记录
   * @param fileType "techFile" or "comFile"
   * @return the record, or null when there is none
   */
  DynamicObject getOneFileRecordByIds(Long supplierId, Long supplierEntryId, String fileType, String selectFields);
}
