package kd.scm.bid.business.bill.other;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发标供应商行的项目合作伙伴
 */
public class PublicAndPartnerDeal {

	/**
	 * Carries the project partner of the source supplier row (project or invitation) to the new publish row.
	 */
	public void dealPartner(DynamicObject newPublishSupplierRow, DynamicObject bidProject, DynamicObject sourceSupplierRow,
			String appId) {
		// Either row missing leaves the new row unchanged.
		if (newPublishSupplierRow == null || sourceSupplierRow == null) {
			return;
		}
		// Source rows come from different entity types, so the partner is copied only when the
		// source type declares the field.
		if (sourceSupplierRow.getDataEntityType().getProperties().containsKey("projectpartner")) {
			newPublishSupplierRow.set("projectpartner", sourceSupplierRow.get("projectpartner"));
		}
	}
}
