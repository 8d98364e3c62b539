/*
 * Builds a map from duty code to member user by reloading the project's members from storage. The
 * first member that lists a code keeps it.
 */
package kd.scm.bid.business.util;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按项目成员的负责业务取各环节单据的制单人
 */
public class BidProjectChgCreatorUtils {

	/**
	 * @param bidProject the project (only its pk and entitytypeid are used; members are loaded here)
	 * @return respbusiness code -> user of the first member holding that code
	 */
	public static HashMap<String, DynamicObject> getCreator(DynamicObject bidProject) {
		HashMap<String, DynamicObject> creators = new HashMap<>();
		// Without a pk there is nothing to load, so an empty map is returned.
		if (bidProject == null || bidProject.getPkValue() == null) {
			return creators;
		}
		String formId = "bid_project";
		// The property is checked first so that objects of entities without entitytypeid don't
		// fail. A non-empty value replaces the bid_project default form.
		if (bidProject.getDataEntityType().getProperties().containsKey("entitytypeid")
				&& bidProject.getString("entitytypeid") != null && !bidProject.getString("entitytypeid").isEmpty()) {
			formId = bidProject.getString("entitytypeid");
		}
		DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), formId,
				"id,memberentity,memberentity.user,memberentity.respbusiness");
		if (project == null) {
			return creators;
		}
		for (DynamicObject member : project.getDynamicObjectCollection("memberentity")) {
			DynamicObject user = member.getDynamicObject("user");
			String respBusiness = member.getString("respbusiness");
			if (user == null || respBusiness == null) {
				continue;
			}
			// respbusiness holds comma-separated codes. A member with "07,13,14" is entered under
			// 07, 13 and 14, unless an earlier member already holds that code.
			for (String code : respBusiness.split(",")) {
				code = code.trim();
				if (!code.isEmpty() && !creators.containsKey(code)) {
					creators.put(code, user);
				}
			}
		}
		return creators;
	}
}
