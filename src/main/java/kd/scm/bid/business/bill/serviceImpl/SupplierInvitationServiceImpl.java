/*
 * Applies the inherited bid service behaviour to the bid_supplierinvitation form by overriding its
 * form id.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;

/**
 * 投标邀请环节
 */
public class SupplierInvitationServiceImpl extends BidServiceImpl {

	@Override
	public String getFormId() {
		return "bid_supplierinvitation";
	}
}
