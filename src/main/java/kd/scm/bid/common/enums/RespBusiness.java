package kd.scm.bid.common.enums;

/**
 * 项目成员负责业务 (codes in memberentity.respbusiness, comma-separated).
 * Other codes in use without a constant: "05" publish, "08" decision, "15" negotiation.
 */
public enum RespBusiness {

	/**
	 * Codes are strings with leading zeros and must be compared as strings. Constant order is not
	 * code order.
	 */
	RespCreateDoc("01"),
	TechnicalDoc("02"),
	CommercialDoc("03"),
	BidOpen("06"),
	TechnicalOpen("09"),
	BusinessOpen("10"),
	BidEvaluation("07"),
	TechnicalEval("13"),
	BusinessEval("14");

	private final String val;

	RespBusiness(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
