/*
 * Step service for the bid_clarificaiton form; bill creation is inherited from BidServiceImpl.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;

/**
 * 澄清环节
 */
public class BidClarificaitonServiceImpl extends BidServiceImpl {

	@Override
	public String getFormId() {
		return "bid_clarificaiton";
	}
}
