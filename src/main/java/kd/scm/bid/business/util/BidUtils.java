package kd.scm.bid.business.util;

public class BidUtils {

	/**
	 * @param entityTypeId e.g. "bid_biddocument_edit"
	 * @return the app id before the first "_", e.g. "bid"
	 */
	public static String getAppID(String entityTypeId) {
		if (entityTypeId == null) {
			return null;
		}
		int index = entityTypeId.indexOf('_');
		// With no "_", the whole id is returned. A leading "_" gives "".
		return index == -1 ? entityTypeId : entityTypeId.substring(0, index);
	}
}
