/*
 * Looks up a single bid_supplier_file record by supplier, section and file type, and returns only
 * the fields named in selectFields.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidSupplierFileService;

/**
 * 供应商投标文件：bid_supplier_file with fields supplier, section (section id), filetype ("techFile"/"comFile").
 */
public class BidSupplierFileServiceImpl implements IBidSupplierFileService {

	@Override
	public DynamicObject getOneFileRecordByIds(Long supplierId, Long sectionId, String fileType, String selectFields) {
		// The three conditions are ANDed, so a record matches only when supplier, section and file
		// type all agree.
		QFilter filter = new QFilter("supplier", "=", supplierId);
		filter.and(new QFilter("section", "=", sectionId));
		filter.and(new QFilter("filetype", "=", fileType));
		// queryOne returns one row, holding just the requested fields.
		return QueryServiceHelper.queryOne("bid_supplier_file", selectFields, filter.toArray());
	}
}
