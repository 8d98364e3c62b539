package kd.scm.bid.common.enums;

/**
 * 开标/评标类型 (opentype, evaltype, doctype). The value is the constant's name.
 */
public enum BidOpenTypeEnum {

	/**
	 * Renaming a constant changes the stored opentype, evaltype and doctype values.
	 */
	TECHNICAL, BUSSINESS, MULTI;

	public String getValue() {
		return name();
	}
}
