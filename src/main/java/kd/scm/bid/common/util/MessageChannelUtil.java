/*
 * Merges the notification channels configured for one message scene and entity into a single
 * comma-separated string.
 */
package kd.scm.bid.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 消息场景的通知渠道，配置于 msg_scenechannel（scene, entitynumber, notifytype）
 */
public class MessageChannelUtil {

	/**
	 * @return the configured channels of the scene, comma-separated; "" when none is configured
	 */
	public static String getNotifyType(String tplScene, String entity) {
		// Scene and entity must both match. Several matching rows are merged.
		QFilter filter = new QFilter("scene", "=", tplScene);
		filter.and(new QFilter("entitynumber", "=", entity));
		DynamicObjectCollection rows = QueryServiceHelper.query("msg_scenechannel", "notifytype", filter.toArray());
		// The LinkedHashSet drops repeats but keeps first-seen order, so rows "sms,email" and
		// "email, im" give "sms,email,im".
		Set<String> channels = new LinkedHashSet<>();
		for (DynamicObject row : rows) {
			String notifyType = row.getString("notifytype");
			if (notifyType == null) {
				continue;
			}
			for (String channel : notifyType.split(",")) {
				if (!channel.trim().isEmpty()) {
					channels.add(channel.trim());
				}
			}
		}
		// When there are no rows or only blank entries, the result is "".
		return String.join(",", channels);
	}
}
