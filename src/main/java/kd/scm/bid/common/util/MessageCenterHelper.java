package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 发送消息到消息中心
 */
public class MessageCenterHelper {

	/**
	 * @param msgParam tplScene, formId, appId, id, pkId, title, operation, urlParams, msgentity, content;
	 *            a null title/content is left to the scene's template
	 * @param isTodo true for a to-do (待办), false for a plain message
	 * @param receiverIds users to notify
	 * @param notifyType channels, comma-separated
	 * @return id of the message sent, null when there is nobody to send to
	 */
	public static Long sendMessagesToOpetator(Map<String, Object> msgParam, boolean isTodo, List<Long> receiverIds,
			String notifyType) {
		// Returns before building a message when there is no param map or no receiver.
		if (msgParam == null || receiverIds == null || receiverIds.isEmpty()) {
			return null;
		}
		MessageInfo message = new MessageInfo();
		message.setTitle(toText(msgParam.get("title")));
		message.setContent(toText(msgParam.get("content")));
		// The receiver list is copied into the message.
		message.setUserIds(new ArrayList<>(receiverIds));
		message.setEntityNumber(toText(msgParam.get("formId")));
		// pkId wins over id. Either must parse as a long, or Long.valueOf throws
		// NumberFormatException.
		Object pkId = msgParam.get("pkId") != null ? msgParam.get("pkId") : msgParam.get("id");
		message.setBizDataId(pkId == null ? null : Long.valueOf(pkId.toString()));
		message.setOperation(toText(msgParam.get("operation")));
		message.setTag(toText(msgParam.get("tplScene")));
		message.setNotifyType(notifyType);
		message.setType(isTodo ? "todo" : "message");
		String userId = RequestContext.get().getUserId();
		// With no user in the request context, the sender id is left null.
		message.setSenderId(userId == null || userId.isEmpty() ? null : Long.valueOf(userId));
		// All params, including those already mapped above, are passed on as a copy.
		message.setParams(new HashMap<>(msgParam));
		return MessageCenterServiceHelper.sendMessage(message);
	}

	private static String toText(Object value) {
		return value == null ? null : value.toString();
	}
}
