/*
 * Builds real-name evaluation subtask records for the current evaluated object from one evaluation
 * content entry. The constructor reads the content's evaluator rows and indexes its outsider rows
 * by id. getCurEvalObjEvalSubTaskList then walks the evaluator rows that belong to
 * getEvalObjEntryId(). For each such row it creates one subtask per internal evaluator, then one
 * per listed outsider, and appends them to the caller's list. It numbers each subtask from the
 * running counter and returns the advanced counter, so numbering continues across calls.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 分配实名评价考评子任务数据基类-生成子任务数据策略父类
 */
public abstract class AbstractRealEvalSubTaskGenerator extends AbstractEvalSubTaskGenerator {

    /**
     * Real-name evaluator rows of the content, read once at construction and scanned on every
     * call.
     */
    private final DynamicObjectCollection evalRealColl;

    private final Map<Long, DynamicObject> realOutsiderMap;

    public AbstractRealEvalSubTaskGenerator(DynamicObject evalTaskObj, DynamicObject content, EvalTaskDependOnDbData dbData) {
        super(evalTaskObj, content, dbData);
        evalRealColl = content.getDynamicObjectCollection("evaluatorrealsubentry");
        // Collectors.toMap throws IllegalStateException if two outsider rows share an id, so
        // construction fails on duplicate ids.
        realOutsiderMap = content.getDynamicObjectCollection("realoutsidersubentry").stream()
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
    }

    /**
     * 获取当前被考核对象的评价子任务(实名)集合，包含内部评价人和外部评价人
     *
     * @param subTaskList    子任务集合
     * @param contentTaskNum 任务编号计数器
     * @return 生成子任务后的任务编号计数器
     */
    public int getCurEvalObjEvalSubTaskList(List<DynamicObject> subTaskList, int contentTaskNum) {
        //当前考评内容所配置的实名评价人信息
        for (DynamicObject evalRealEntryObj : evalRealColl) {
            long evalObjIdCur = evalRealEntryObj.getLong("evaledobj");
            long evalRealEntryId = evalRealEntryObj.getLong("id");
            // 实际占比为空时候取默认值
            BigDecimal evalBodyWeightReal = this.getBodyWeightReal(evalRealEntryObj);
            // Only rows whose evaledobj matches the current evaluated object produce subtasks; the
            // weight above is still computed for every row.
            if (this.getEvalObjEntryId() == evalObjIdCur) {
                //获取内部评价人，循环构建生成评价任务子单
                DynamicObjectCollection inEvaluatorColl = evalRealEntryObj.getDynamicObjectCollection("inevaluator");
                for (DynamicObject inEvaluator : inEvaluatorColl) {
                    // Subtask name has the form "evaluated object name -> evaluator name".
                    String subTaskName = this.getEvalObjName() + " -> " + inEvaluator.getString("fbasedataid.name");
                    DynamicObject oneEvalSubTask = evalSubTaskEntityService.generateEmptyDynamicObject();
                    oneEvalSubTask.set("evalbodyweight", evalBodyWeightReal);
                    subTaskEntryByIndicator(indicatorColl, oneEvalSubTask);
                    //设置子任务公共字段
                    setEvalSubTaskCommonProp(contentTaskNum, subTaskName, oneEvalSubTask);
                    String specificEvaluator = this.getContent().getString("specificevaluator");
                    String type;
                    // Internal evaluators get data source "10" when specificevaluator is "10",
                    // else "12"; outsiders get "11" instead of "10" for that setting.
                    if ("10".equals(specificEvaluator)) {
                        type = "10";
                    } else {
                        type = "12";
                    }
                    oneEvalSubTask.set("evaldatasource", type);
                    oneEvalSubTask.set("evaluatorsource", "1");
                    oneEvalSubTask.set("evaluatorrealentryid", evalRealEntryId);
                    oneEvalSubTask.set("evalinternalper", inEvaluator.getDynamicObject("fbasedataid"));
                    Map<Long, Long> employeeUserIdMap = this.getDbData().getEmployeeUserIdMap();
                    // The user account is only set when the map is non-empty; an evaluator missing
                    // from a non-empty map gets a null user.
                    if (!CollectionUtils.isEmpty(employeeUserIdMap)) {
                        // 设置评价子任务单评价人账户
                        Long userId = employeeUserIdMap.get(inEvaluator.getLong("fbasedataid_id"));
                        oneEvalSubTask.set("user", userId);
                    }
                    subTaskList.add(oneEvalSubTask);
                    // One increment per created subtask: starting at 5 with two internal
                    // evaluators and one outsider gives numbers 5, 6, 7 and returns 8.
                    contentTaskNum++;
                }
                // The tag holds comma-separated outsider row ids; for example ",123,,0,456" keeps
                // only "123" and "456".
                String outEvaluator = evalRealEntryObj.getString("outevaluator_tag");
                //将外部评价人id串进行分割，过滤空字符串和非法数据
                List<String> outEvaluatorList = Arrays.stream(outEvaluator.split(","))
                        .filter(StringUtils::isNotBlank)
                        .filter(id -> !"0".equals(id))
                        .collect(Collectors.toList());
                //根据筛选的指定外部评价人，生成单据体数据
                for (String outEvaluatorEntryId : outEvaluatorList) {
                    // A non-numeric id makes parseLong throw NumberFormatException, which
                    // propagates to the caller.
                    long outsiderId = Long.parseLong(outEvaluatorEntryId);
                    DynamicObject outsiderObj = realOutsiderMap.get(outsiderId);
                    // Ids with no matching outsider row are skipped and do not consume a task
                    // number.
                    if (HRObjectUtils.isEmpty(outsiderObj)) {
                        continue;
                    }
                    String subTaskName = this.getEvalObjName() + " -> " + outsiderObj.getString("evaloroutname");
                    DynamicObject oneEvalSubTask = evalSubTaskEntityService.generateEmptyDynamicObject();
                    oneEvalSubTask.set("evalbodyweight", evalBodyWeightReal);
                    oneEvalSubTask.set("evalorouttel", outsiderObj.get("evalorouttel"));
                    subTaskEntryByIndicator(indicatorColl, oneEvalSubTask);
                    //设置子任务公共字段
                    setEvalSubTaskCommonProp(contentTaskNum, subTaskName, oneEvalSubTask);
                    String type = getEvalSourceType();
                    oneEvalSubTask.set("evaldatasource", type);
                    oneEvalSubTask.set("evaluatorsource", "2");
                    oneEvalSubTask.set("evaluatorrealentryid", evalRealEntryId);
                    // Links the subtask back to the outsider row by the id string taken from the
                    // tag.
                    oneEvalSubTask.set("evaloutsiderentryid", outEvaluatorEntryId);
                    subTaskList.add(oneEvalSubTask);
                    contentTaskNum++;
                }
            }
        }
        return contentTaskNum;
    }
    /**
     * 实际占比为空时候取默认值
     * @param evalRealEntryObj 实名评价人分录
     * @return BigDecimal
     */
    private BigDecimal getBodyWeightReal(DynamicObject evalRealEntryObj) {
        // A zero weight, at any scale since compareTo ignores scale, becomes 100; for example 0.00
        // gives 100 and 30 stays 30.
        BigDecimal weight = evalRealEntryObj.getBigDecimal("evalbodyweightreal");
        if (weight.compareTo(BigDecimal.ZERO) == 0){
            return new BigDecimal(100);
        }
        return weight;
    }

    /**
     * 根据指定评价人配置获取外部评价人子任务的评价数据来源
     */
    private String getEvalSourceType(){
        // Same switch on specificevaluator as the internal branch, but yields "11" for "10".
        String specificEvaluator = this.getContent().getString("specificevaluator");
        String type;
        if ("10".equals(specificEvaluator)) {
            type = "11";
        } else {
            type = "12";
        }
        return type;
    }
}
