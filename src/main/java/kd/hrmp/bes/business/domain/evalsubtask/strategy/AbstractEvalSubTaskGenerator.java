/*
 * Base of the sub-task generators. One generator serves one content row of one task: it walks the
 * content's evaluated objects (person rows when evaledobjtype is "10", organisation rows
 * otherwise), makes each the current object and lets the subclass add that object's sub-tasks,
 * one per evaluator, numbered from a running counter. It also stamps the header every sub-task
 * shares and gives each sub-task one answer row per indicator of the content.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;

/**
 * @Description 生成评价子任务数据策略父类
 */
public abstract class AbstractEvalSubTaskGenerator {

    /**
     * Used only to create blank sub-task objects; nothing here saves them.
     */
    protected final EvalSubTaskEntityService evalSubTaskEntityService = BesServiceFactory.getService(EvalSubTaskEntityService.class);

    /**
     * Indicator rows of the content; every sub-task gets one answer row per indicator.
     */
    protected final DynamicObjectCollection indicatorColl;

    private final DynamicObject evalTaskObj;

    private final DynamicObject content;

    private final EvalTaskDependOnDbData dbData;

    /**
     * Person objects for evaledobjtype "10", organisation objects for any other value.
     */
    private final boolean perEvalObj;

    /**
     * The evaluated-object row whose sub-tasks are being built.
     */
    private DynamicObject curEvalObj;

    protected AbstractEvalSubTaskGenerator(DynamicObject evalTaskObj, DynamicObject content, EvalTaskDependOnDbData dbData) {
        this.evalTaskObj = evalTaskObj;
        this.content = content;
        this.dbData = dbData;
        this.indicatorColl = content.getDynamicObjectCollection("indicatorsubentry");
        this.perEvalObj = "10".equals(content.getString("evaledobjtype"));
    }

    /**
     * 获取当前被考核对象的评价子任务集合
     *
     * @param subTaskList    子任务集合
     * @param contentTaskNum 任务编号计数器
     * @return 生成子任务后的任务编号计数器
     */
    public abstract int getCurEvalObjEvalSubTaskList(List<DynamicObject> subTaskList, int contentTaskNum);

    /**
     * Adds the sub-tasks of every evaluated object of the content to subTaskList, in object order,
     * and returns the advanced counter.
     */
    public int generateEvalSubTask(List<DynamicObject> subTaskList, int contentTaskNum) {
        String evalObjEntry = perEvalObj ? "objinfopersubentry" : "objinfoorgsubentry";
        for (DynamicObject evalObj : content.getDynamicObjectCollection(evalObjEntry)) {
            curEvalObj = evalObj;
            contentTaskNum = getCurEvalObjEvalSubTaskList(subTaskList, contentTaskNum);
        }
        return contentTaskNum;
    }

    /**
     * 设置子任务公共字段: number, name, task, content, the current evaluated object, the
     * not-evaluated status and removemark false.
     */
    protected void setEvalSubTaskCommonProp(int contentTaskNum, String subTaskName, DynamicObject oneEvalSubTask) {
        oneEvalSubTask.set("number", getSubTaskNumber(evalTaskObj, content, contentTaskNum));
        oneEvalSubTask.set("name", subTaskName);
        oneEvalSubTask.set("evaltask", evalTaskObj);
        oneEvalSubTask.set("taskcontentid", content.getLong("id"));
        if (perEvalObj) {
            oneEvalSubTask.set("objinfoperentryid", getEvalObjEntryId());
            oneEvalSubTask.set("perdatasource", curEvalObj.get("perdatasource"));
        } else {
            // Readers take the organisation entry id when perdatasource is "3".
            oneEvalSubTask.set("objinfoorgentryid", getEvalObjEntryId());
            oneEvalSubTask.set("perdatasource", "3");
        }
        oneEvalSubTask.set("taskstatus", EvalSubTaskStatusEnum.UN_EVALUATE.getCode());
        oneEvalSubTask.set("removemark", Boolean.FALSE);
        oneEvalSubTask.set("starttime", evalTaskObj.getDate("startdate"));
        oneEvalSubTask.set("createtime", new Date());
    }

    /**
     * One answer row per indicator, carrying the indicator's entry id, type, classification, area
     * and group.
     */
    protected void subTaskEntryByIndicator(DynamicObjectCollection indicatorColl, DynamicObject oneEvalSubTask) {
        DynamicObjectCollection entryColl = oneEvalSubTask.getDynamicObjectCollection("entryentity");
        for (DynamicObject indicator : indicatorColl) {
            DynamicObject entry = entryColl.addNew();
            entry.set("evalindicatorentryid", indicator.getLong("id"));
            entry.set("indicatortype", indicator.get("indicatortype"));
            entry.set("indicatorclassify", indicator.get("indicatorclassify"));
            entry.set("areacode", indicator.get("areacode"));
            entry.set("groupentryid", indicator.getLong("group"));
        }
    }

    /**
     * An empty or zero body weight counts as the whole, 100.
     */
    protected static BigDecimal getBodyWeight(DynamicObject row, String weightKey) {
        BigDecimal weight = row.getBigDecimal(weightKey);
        return weight.compareTo(BigDecimal.ZERO) == 0 ? new BigDecimal(100) : weight;
    }

    /**
     * Sub-task number: task number, content code and counter, e.g. "T01_CPNR01_3".
     */
    public static String getSubTaskNumber(DynamicObject evalTaskObj, DynamicObject content, int contentTaskNum) {
        return evalTaskObj.getString("number") + "_" + content.getString("contentcode") + "_" + contentTaskNum;
    }

    /**
     * The counter a sub-task number ends with, 0 when it has none.
     */
    public static int getSubTaskSeq(String subTaskNumber) {
        String seq = subTaskNumber.substring(subTaskNumber.lastIndexOf('_') + 1);
        return seq.matches("\\d{1,9}") ? Integer.parseInt(seq) : 0;
    }

    public long getEvalObjEntryId() {
        return curEvalObj.getLong("id");
    }

    public String getEvalObjName() {
        return curEvalObj.getString(perEvalObj ? "pername" : "orgname");
    }

    public DynamicObject getContent() {
        return content;
    }

    public EvalTaskDependOnDbData getDbData() {
        return dbData;
    }
}
