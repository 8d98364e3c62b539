package kd.scm.bid.common.enums;

/**
 * 开标方式 (bid_project.bidopentype). The value is the constant's name.
 */
public enum BidOpenSelectTypeEnum {

	/**
	 * Renaming a constant changes the value stored in bidopentype.
	 */
	UNIONOPEN, TECHBUSINESS, BUSSINESSTECH;

	public String getValue() {
		return name();
	}
}
