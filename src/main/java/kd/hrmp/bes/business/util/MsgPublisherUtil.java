/*
 * Publishes business actions through the HR platform's message publishing: one message per
 * action, under a publish scheme number, identified by a business key.
 */
package kd.hrmp.bes.business.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.msg.HRMsgPublishServiceHelper;

public final class MsgPublisherUtil {
    private static final Log LOG = LogFactory.getLog(MsgPublisherUtil.class);

    private MsgPublisherUtil() {
    }

    /**
     * 发布业务动作消息
     *
     * @param msgPublishNumber 消息发布方案编码
     * @param bizKey           业务唯一标识
     * @param title            标题
     * @param actionId         业务动作id
     * @param bizDataId        业务数据id
     * @return 是否发布成功
     */
    public static boolean publishAction(String msgPublishNumber, String bizKey, String title, Long actionId, Long bizDataId) {
        Map<String, Object> body = new HashMap<>(8);
        body.put("bizKey", bizKey);
        body.put("title", title);
        body.put("actionId", actionId);
        body.put("bizDataId", bizDataId);
        boolean success = HRMsgPublishServiceHelper.publish(msgPublishNumber, body);
        LOG.info("MsgPublisherUtil.publishAction number:{}, key:{}, result:{}", msgPublishNumber, bizKey, success);
        return success;
    }
}
