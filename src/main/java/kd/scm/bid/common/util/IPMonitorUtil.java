package kd.scm.bid.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 投标IP监控：供应商在线投标（ten_online_bid / resp_online_bid）记录的 ipaddress
 */
public class IPMonitorUtil {

	/**
	 * 本项目范围
	 * @return false when two different suppliers of the project bid from one address
	 */
	public static boolean thisRange(String appId, DynamicObject bidProject) {
		// Any address used by two or more distinct suppliers of the project fails the check.
		for (Set<String> suppliers : getProjectAddresses(appId, bidProject).values()) {
			if (suppliers.size() > 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 历史范围
	 * @return false when an address a supplier of the project bid from was used by another supplier in any project
	 */
	public static boolean histRange(String appId, DynamicObject bidProject) {
		Map<String, Set<String>> addresses = getProjectAddresses(appId, bidProject);
		// With no addressed bids in the project, there is nothing to compare and the check passes.
		if (addresses.isEmpty()) {
			return true;
		}
		// The query is not limited to this project, so bids from every project that use these
		// addresses are returned.
		QFilter filter = new QFilter("ipaddress", "in", addresses.keySet());
		DynamicObjectCollection bids = QueryServiceHelper.query(getOnlineBidForm(appId), "supplier,ipaddress",
				filter.toArray());
		for (DynamicObject bid : bids) {
			// Addresses are trimmed before lookup to match the keys built in getProjectAddresses.
			Set<String> suppliers = addresses.get(trim(bid.getString("ipaddress")));
			String bidSupplier = bid.getString("supplier");
			if (suppliers == null || bidSupplier == null) {
				continue;
			}
			// Supplier ids are compared as strings. Example: A used address X here and B used X in
			// any project, so the result is false. A alone using X elsewhere passes.
			for (String supplier : suppliers) {
				if (!supplier.equals(bidSupplier)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @return address -> ids of the suppliers of the project that bid from it
	 */
	private static Map<String, Set<String>> getProjectAddresses(String appId, DynamicObject bidProject) {
		Map<String, Set<String>> addresses = new HashMap<>();
		QFilter filter = new QFilter("bidproject", "=", bidProject.getPkValue());
		DynamicObjectCollection bids = QueryServiceHelper.query(getOnlineBidForm(appId), "supplier,ipaddress",
				filter.toArray());
		for (DynamicObject bid : bids) {
			String address = trim(bid.getString("ipaddress"));
			String supplier = bid.getString("supplier");
			// Bids with a blank address or no supplier are left out of both checks.
			if (address.isEmpty() || supplier == null) {
				continue;
			}
			Set<String> suppliers = addresses.get(address);
			if (suppliers == null) {
				suppliers = new HashSet<>();
				addresses.put(address, suppliers);
			}
			suppliers.add(supplier);
		}
		return addresses;
	}

	private static String getOnlineBidForm(String appId) {
		// Only "bid" maps to ten_online_bid. Any other app id, null included, maps to
		// resp_online_bid.
		return ("bid".equals(appId) ? "ten" : "resp") + "_online_bid";
	}

	private static String trim(String text) {
		return text == null ? "" : text.trim();
	}
}
