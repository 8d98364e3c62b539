/*
 * Looks up one file record in bid_bustalk_supplier_file that matches the supplier, the supplier
 * entry and the file type, and returns only the requested fields.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidBustalkSupplierFileService;

/**
 * 商务谈判供应商文件：bid_bustalk_supplier_file with fields supplier, supplierentry (supplier-entry id), filetype ("techFile"/"comFile").
 */
public class BidBustalkSupplierFileServiceImpl implements IBidBustalkSupplierFileService {

	@Override
	public DynamicObject getOneFileRecordByIds(Long supplierId, Long supplierEntryId, String fileType, String selectFields) {
		QFilter filter = new QFilter("supplier", "=", supplierId);
		// and() adds to filter itself, so the single filter array carries all three conditions.
		filter.and(new QFilter("supplierentry", "=", supplierEntryId));
		filter.and(new QFilter("filetype", "=", fileType));
		// Returns a query row holding just selectFields, not a fully loaded bill.
		return QueryServiceHelper.queryOne("bid_bustalk_supplier_file", selectFields, filter.toArray());
	}
}
