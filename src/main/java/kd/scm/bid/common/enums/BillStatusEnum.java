/*
 * Maps each bill status to its stored letter code, which getVal returns. INVALIDXX alone uses two
 * letters.
 */
package kd.scm.bid.common.enums;

/**
 * 单据状态 (billstatus / publishstatus letters).
 */
public enum BillStatusEnum {

	DISBEGIN("A"),
	AUDITED("C"),
	OPEN("O"),
	INVALID("X"),
	INVALIDXX("XX"),
	ADJUSTING("J"),
	PUBLISHED("P"),
	RELEASED("L"),
	UNRELEASED("N"),
	QUESTIONING("Q"),
	ENDED("E");

	private final String val;

	BillStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
