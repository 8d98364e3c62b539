package kd.scm.bid.common.enums;

/**
 * 评分项类型; for DEFAULT (custom) the type is taken from each score detail. The value is the constant's name.
 */
public enum EvalItemType {

	DEFAULT, TECHNICAL, COMMERCIAL;

	public String getVal() {
		return name();
	}
}
