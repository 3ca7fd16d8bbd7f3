/*
 * Stand-in for the platform's message center: a sent message is kept in memory, in sending order,
 * where a caller or test can read it.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.id.ID;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    private MessageCenterServiceHelper() {
    }

    /** Keeps the message and returns its new id. */
    public static Long sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
        return ID.genLongId();
    }

    public static List<MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clearSentMessages() {
        SENT.clear();
    }
}
