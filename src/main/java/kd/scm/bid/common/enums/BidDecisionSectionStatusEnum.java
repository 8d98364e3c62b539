package kd.scm.bid.common.enums;

/**
 * 定标标段签约状态 (signstatus). The value is the constant's name.
 */
public enum BidDecisionSectionStatusEnum {

	/**
	 * Renaming a constant changes the value stored in signstatus.
	 */
	SIGNED;

	public String getVal() {
		return name();
	}
}
