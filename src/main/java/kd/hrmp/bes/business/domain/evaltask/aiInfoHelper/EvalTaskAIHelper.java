/*
 * Small reads on an evaluation content for the assistant's result summaries.
 */
package kd.hrmp.bes.business.domain.evaltask.aiInfoHelper;

import kd.bos.dataentity.entity.DynamicObject;

public class EvalTaskAIHelper {

    private EvalTaskAIHelper() {
    }

    /**
     * The number of indicator groups of the content (its groupsubentry rows); 0 means the content
     * does not group its indicators.
     */
    public static int getGroupCount(DynamicObject contentDO) {
        return contentDO.getDynamicObjectCollection("groupsubentry").size();
    }
}
