// Stand-in for the Kingdee Cosmic platform (kd.bos): the message center, keeping sent messages in memory.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new ArrayList<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private MessageCenterServiceHelper() {
    }

    /** Keeps the message and returns the new id given to it. */
    public static Long sendMessage(MessageInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("message is null");
        }
        synchronized (SENT) {
            SENT.add(info);
        }
        return NEXT_ID.getAndIncrement();
    }

    /** A copy of the messages sent so far, oldest first. */
    public static List<MessageInfo> getMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clearMessages() {
        synchronized (SENT) {
            SENT.clear();
        }
    }
}
