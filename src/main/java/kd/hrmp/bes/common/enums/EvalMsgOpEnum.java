/*
 * The occasions on which evaluators are sent messages about an evaluation task, with the default
 * title and content of each (the content takes the task name).
 */
package kd.hrmp.bes.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum EvalMsgOpEnum {
    /**
     * 评价开始：邀请评价人参与评价
     */
    BEGIN("begin", "评价邀请", "EvalMsgOpEnum_0", "您有新的评价任务“%s”，请及时参与评价。", "EvalMsgOpEnum_1");

    private final String code;
    private final String title;
    private final String titleResId;
    private final String content;
    private final String contentResId;

    EvalMsgOpEnum(String code, String title, String titleResId, String content, String contentResId) {
        this.code = code;
        this.title = title;
        this.titleResId = titleResId;
        this.content = content;
        this.contentResId = contentResId;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return ResManager.loadKDString(title, titleResId, "hrmp-bes-common");
    }

    public String getContent(String taskName) {
        return ResManager.loadKDString(content, contentResId, "hrmp-bes-common", taskName);
    }
}
