package kd.scm.bid.common.enums;

/**
 * 发标供应商策略 (supplierentry.pubstrategy). The value is the constant's name.
 */
public enum BidPubStrategyEnum {

	/**
	 * Renaming a constant changes the stored pubstrategy value.
	 */
	KEEP;

	public String getValue() {
		return name();
	}
}
