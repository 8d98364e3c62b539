/*
 * Step service for the bid_biddocument_edit form; bill creation is inherited from BidServiceImpl.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;

/**
 * 招标文件环节
 */
public class BidDocumentServiceImpl extends BidServiceImpl {

	@Override
	public String getFormId() {
		return "bid_biddocument_edit";
	}
}
