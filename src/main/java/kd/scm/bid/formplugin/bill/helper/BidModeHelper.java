package kd.scm.bid.formplugin.bill.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 招标方式：a bid mode is public tendering (公开招标) when its boolean field {@code ispublic} is set.
 */
public class BidModeHelper {

	public static boolean isPublicBidding(DynamicObject bidProject) {
		// A null project is not public.
		if (bidProject == null) {
			return false;
		}
		return isPublicBiddingByModel(bidProject.getDynamicObject("bidmode"));
	}

	/**
	 * @param bidMode may be null (no bid mode: not public)
	 */
	public static boolean isPublicBiddingByModel(DynamicObject bidMode) {
		return bidMode != null && bidMode.getBoolean("ispublic");
	}
}
