/*
 * Stand-in for the HR platform's message publishing: a published message (the publish scheme
 * number and its body) is kept in memory, in publishing order, where a caller or test can read it.
 */
package kd.hr.hbp.business.servicehelper.msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HRMsgPublishServiceHelper {
    private static final List<Map<String, Object>> PUBLISHED = Collections.synchronizedList(new ArrayList<>());

    private HRMsgPublishServiceHelper() {
    }

    /** Keeps the body under "publishNumber" and "body". */
    public static boolean publish(String publishNumber, Map<String, Object> body) {
        Map<String, Object> record = new LinkedHashMap<>(2);
        record.put("publishNumber", publishNumber);
        record.put("body", body);
        PUBLISHED.add(record);
        return true;
    }

    public static List<Map<String, Object>> getPublished() {
        synchronized (PUBLISHED) {
            return new ArrayList<>(PUBLISHED);
        }
    }

    public static void clearPublished() {
        PUBLISHED.clear();
    }
}
