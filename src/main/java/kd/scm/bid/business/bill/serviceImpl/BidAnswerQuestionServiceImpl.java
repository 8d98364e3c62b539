/*
 * Step service for the bid_answerquestion form; bill creation is inherited from BidServiceImpl.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;

/**
 * 答疑环节
 */
public class BidAnswerQuestionServiceImpl extends BidServiceImpl {

	@Override
	public String getFormId() {
		return "bid_answerquestion";
	}
}
