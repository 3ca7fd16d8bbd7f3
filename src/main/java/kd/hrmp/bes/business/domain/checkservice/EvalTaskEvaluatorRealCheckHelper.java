/*
 * Runs save-time checks over the content rows (contententryentity) of an evaluation task and
 * reports the result as a CheckValidateMsg. Each public check walks the content rows and collects
 * localized messages. It sets pass to false when any message exists, with noteType 0 for a single
 * message and 1 for several. The checks find missing internal or external evaluators,
 * specificevaluator or evaluatornummax values that differ between contents, internal evaluators
 * repeated under one evaluated object, and more than 500 distinct evaluators in one content. They
 * share no state and can be called in any order.
 */
package kd.hrmp.bes.business.domain.checkservice;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 测评任务：评分准备-评价者校验
 */
public class EvalTaskEvaluatorRealCheckHelper {
    /**
     * Code values compared with evaledobjtype: PER selects the person sub-entry and ORG the
     * organization sub-entry. Any other value leaves the evaluated-object map empty, so nothing is
     * reported for that content.
     */
    private static final String EVALEDOBJTYPE_PER = "10";
    private static final String EVALEDOBJTYPE_ORG = "20";
    /**
     * Compared with both specificevaluator and setouterevaluator, while evalmainbody is compared
     * with a literal "10" further down.
     */
    private static final String SPECIFICEVALUATOR_YES = "10";

    /**
     * 评价者调整界面保存校验方法
     * 评价者不允许为空时，校验填写评价者。
     */


    public static CheckValidateMsg evaluatorSaveCheck(DynamicObject entity){
        // Starts as passing and fails only when some content produces a message. In each content
        // with specific evaluators, a relation row with no internal evaluators and an empty
        // outevaluator_tag is named by its evaluated object. All such names for one content go
        // into a single message.
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        checkValidateMsg.setPass(true);
        DynamicObjectCollection contentEntry = entity.getDynamicObjectCollection("contententryentity");
        List<String> msgList = new ArrayList<>(10);
        for (DynamicObject content : contentEntry) {
            // Created anew for each content, so each message lists only that content's names.
            List<String> fields = new ArrayList<>(10);
            //设置具体评价者的情况下，才需要进行校验
            if(HRStringUtils.equals(SPECIFICEVALUATOR_YES,content.getString("specificevaluator"))){
                // The empty default keeps the stream below valid when evaledobjtype matches
                // neither type.
                DynamicObjectCollection objInfoSubEntry = new DynamicObjectCollection();
                String nameId = "";
                String evaledObjType = content.getString("evaledobjtype");
                if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_PER)) {
                    objInfoSubEntry = content.getDynamicObjectCollection("objinfopersubentry");
                    nameId = "pername";
                }else if(HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_ORG)){
                    objInfoSubEntry = content.getDynamicObjectCollection("objinfoorgsubentry");
                    nameId = "orgname";
                }
                // Keyed by sub-entry row id, which is the value relation rows hold in evaledobj;
                // Collectors.toMap throws IllegalStateException if two rows share an id.
                Map<Long, DynamicObject> evaledObjMap = objInfoSubEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
                DynamicObjectCollection evaluatorRealSubEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");
                // Copied into an effectively final local so the lambda can read it.
                String finalNameId = nameId;
                evaluatorRealSubEntry.forEach(evaluator -> {
                    //评价者与外部评价者为空，则不允许保存
                    if (CollectionUtils.isEmpty(evaluator.getDynamicObjectCollection("inevaluator")) && HRStringUtils.isEmpty(evaluator.getString("outevaluator_tag"))){
                        DynamicObject evaledObj = evaledObjMap.get(evaluator.getLong("evaledobj"));
                        //如果被评价对象删除，是不可能校验到这个的，这个心可以忽略
                        if (evaledObj == null) {
                            // Returning from the lambda skips only this relation row; the
                            // remaining rows of the content are still checked.
                            return;
                        }
                        if(Objects.nonNull(evaluator.get("evalbody"))){
                            //有主体，且为组织是，需要带给出主体
                            fields.add(evaledObj.getString(finalNameId)+"_"+evaluator.getString("evalbody.name"));
                        } else{
                            fields.add(evaledObj.getString(finalNameId));
                        }
                    }
                });
            }

            if (CollectionUtils.isNotEmpty(fields)){
                // e.g. fields [A, B_C] become “A”、“B_C”, which fills the second placeholder after
                // the content name.
                String res = getSplicingResults(fields);
                msgList.add(String.format(ResManager.loadKDString("%1$s：请为%2$s设置评价者数据。", "AdjustEvalRelationCheckHelper_0", "hrmp-bes-business", new Object[0])
                        ,content.getString("contentname"), res));
            }
        }
        if (CollectionUtils.isNotEmpty(msgList)) {
            checkValidateMsg.setPass(false);
            // One message gives noteType 0 and two or more give 1; the other checks follow the
            // same rule.
            checkValidateMsg.setNoteType(msgList.size() == 1 ? 0 : 1);
            checkValidateMsg.setMsgList(msgList);
        }
        return checkValidateMsg;
    }

    /**
     * 将字符串 "李四、张三" 拼接成  “李四”、“张三”
     */
    private static String getSplicingResults(List<String> strList) {
        // Wraps each entry in full-width quotes and joins the results with 、, e.g. [x, y] gives
        // “x”、“y”.
        return strList.stream()
                .map(str -> "“" + str + "”")
                .collect(Collectors.joining("、"));
    }

    /**
     * 外部评价者调整界面保存校验方法
     * 需要外部评价者时，校验设置外部评价者/切换外部评价者为不需要
     */
    public static CheckValidateMsg outEvaluatorSaveValid(DynamicObject dataEntity) {
        // Flags a content only when specificevaluator and setouterevaluator both equal
        // SPECIFICEVALUATOR_YES and realoutsidersubentry has no rows. Each flagged content adds
        // one message named by contentname.
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        checkValidateMsg.setPass(true);
        DynamicObjectCollection contentEntry = dataEntity.getDynamicObjectCollection("contententryentity");
        List<String> msgList = new ArrayList<>(10);
        for (DynamicObject content : contentEntry) {
            //设置具体评价者且需要外部评价者的情况下，要校验是否有具体评价者数据
            if(HRStringUtils.equals(SPECIFICEVALUATOR_YES,content.getString("specificevaluator")) &&
                    HRStringUtils.equals(SPECIFICEVALUATOR_YES,content.getString("setouterevaluator")) &&
                    content.getDynamicObjectCollection("realoutsidersubentry").isEmpty()){
                msgList.add(String.format(ResManager.loadKDString("%1$s：请设置外部评价者，或切换外部评价者为不需要。",
                        "AdjustEvalRelationCheckHelper_1", "hrmp-bes-business", new Object[0]),content.getString("contentname")));
            }
        }
        if (CollectionUtils.isNotEmpty(msgList)) {
            checkValidateMsg.setPass(false);
            checkValidateMsg.setNoteType(msgList.size() == 1 ? 0 : 1);
            checkValidateMsg.setMsgList(msgList);
        }
        return checkValidateMsg;
    }

    /**
     * 具体评价者只有一个，或下面有分录，但所有分录的具体评价者是一致的
     */
    public static CheckValidateMsg specificEvaluatorValid(DynamicObject dataEntity){
        // Passes when every content row has the same specificevaluator value; a null value counts
        // as one more distinct value.
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        checkValidateMsg.setPass(true);
        DynamicObjectCollection contentEntry = dataEntity.getDynamicObjectCollection("contententryentity");
        //为空或只有下面只有一行，不用校验
        if (contentEntry == null || contentEntry.size() <= 1) {
            // With no content, or only one, there is nothing to compare; a null collection also
            // passes.
            return checkValidateMsg;
        }
        // A count of 1 means all rows agree; e.g. values 10, 10, 20 give 2, which fails with a
        // single message and noteType 0.
        long count = contentEntry.stream().map(content -> content.getString("specificevaluator")).distinct().count();
        if (count > 1) {
            checkValidateMsg.setPass(false);
            checkValidateMsg.setNoteType(0);
            String message = ResManager.loadKDString("不同测评内容下，“具体评价者”的值需要保持一致。", "EvalTaskEvaluatorRealCheckHelper_2", "hrmp-bes-business", new Object[0]);
            checkValidateMsg.setMsgList(Collections.singletonList(message));
        }
        return checkValidateMsg;
    }

    /**
     * 内部当前被存在重复的评价者
     */
    public static CheckValidateMsg repeatEvaluatorValid(DynamicObject evalTaskDO) {
        // For each content, relation rows are grouped by evaledobj. Every internal evaluator of
        // every row in a group is paired with that row's evalbody, and checkEvalRelation reports
        // evaluators that occur more than once in the group. The evaluated object is looked up
        // in the sub-entry of the content's evaledobjtype, as in evaluatorSaveCheck.
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        List<String> msgList = new LinkedList<>();
        DynamicObjectCollection contentEntry = evalTaskDO.getDynamicObjectCollection("contententryentity");
        // Decides whether messages start with the content name; with one content the name is left
        // out.
        boolean haveMultiContent = contentEntry.size() > 1;
        for (DynamicObject contentRow : contentEntry) {
            String contentName = contentRow.getString("contentname");
            DynamicObjectCollection evalRelationEntry = contentRow.getDynamicObjectCollection("evaluatorrealsubentry");
            boolean isOrg = HRStringUtils.equals(contentRow.getString("evaledobjtype"), EVALEDOBJTYPE_ORG);
            DynamicObjectCollection evalObjEntry = contentRow.getDynamicObjectCollection(isOrg ? "objinfoorgsubentry" : "objinfopersubentry");
            String nameId = isOrg ? "orgname" : "pername";

            Map<Long, List<DynamicObject>> evalObjRelationMap = evalRelationEntry.stream()
                    .collect(Collectors.groupingBy(evalRelationRow -> evalRelationRow.getLong("evaledobj")));
            evalObjRelationMap.forEach((evalObjRowId, evalRelationList) -> {
                List<TableMapping> tableMappingList = new ArrayList<>(evalRelationList.size());
                // Linear search by row id through that sub-entry; evalObjDO is null when no row
                // has that id.
                DynamicObject evalObjDO = evalObjEntry.stream().filter(dy -> Objects.equals(dy.getLong("id"), evalObjRowId)).findAny().orElse(null);
                for (DynamicObject evalRelationRow : evalRelationList) {
                    DynamicObject evalBodyDO = evalRelationRow.getDynamicObject("evalbody");
                    DynamicObjectCollection inEvaluatorList = evalRelationRow.getDynamicObjectCollection("inevaluator");
                    // One TableMapping per evaluator, so a row with two evaluators gives two pairs
                    // that share one evalBodyDO.
                    for (DynamicObject inEvaluator : inEvaluatorList) {
                        TableMapping tableMapping = new TableMapping();
                        tableMappingList.add(tableMapping);
                        tableMapping.evaluatorDO = inEvaluator;
                        tableMapping.evalBodyDO = evalBodyDO;
                    }
                }
                // Messages for every evaluated object of every content accumulate in msgList.
                Pair<Boolean, List<String>> checkResult = checkEvalRelation(haveMultiContent, contentName, evalObjDO, nameId, tableMappingList);
                if (!checkResult.getLeft()) {
                    msgList.addAll(checkResult.getRight());
                }
            });

        }
        if (CollectionUtils.isNotEmpty(msgList)) {
            checkValidateMsg.setPass(Boolean.FALSE);
        } else {
            checkValidateMsg.setPass(Boolean.TRUE);
        }
        // 当重复的评价者的测评任务超过一项时，为完整提示
        int tipType = msgList.size() > 1 ? 1 : 0;
        checkValidateMsg.setNoteType(tipType);
        checkValidateMsg.setMsgList(msgList);
        return checkValidateMsg;
    }

    /**
     *  无具体评价者时，评价者人数上限要保持一致
     */
    public static CheckValidateMsg evaluatorNumMaxValid(DynamicObject evalTaskDO) {
        // Compares the evaluatornummax of each content whose specificevaluator is "20" with the
        // value on the first such content.
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        List<String> msgList = new ArrayList<>(10);
        DynamicObjectCollection contentEntry = evalTaskDO.getDynamicObjectCollection("contententryentity");
        boolean haveMultiContent = contentEntry.size() > 1;
        if (haveMultiContent) {
            // The reference value comes from the first content without specific evaluators, so the
            // message is raised by a later such row that differs from it.
            int evaluatornummax = contentEntry.stream().filter(content -> HRStringUtils.equals(content.getString("specificevaluator"), "20"))
                    .findFirst().map(content -> content.getInt("evaluatornummax")).orElse(0);
            for (DynamicObject contentRow : contentEntry) {
                //只校验没有具体评价者的内容
                String haveEvaluator = contentRow.getString("specificevaluator");
                if (!HRStringUtils.equals(haveEvaluator, "20")) {
                    continue;
                }
                //所有内容的评价者人数上限都要保持一致
                if (evaluatornummax == contentRow.getInt("evaluatornummax")) {
                    continue;
                }
                String errorMsg = ResManager.loadKDString("没有具体评价者时，不同测评内容的“评价者人数上限”需要保持一致。",
                        "EvalTaskEvaluatorRealCheckHelper_8", "hrmp-bes-business", new Object[0]);
                msgList.add(errorMsg);
                // Stops at the first mismatch, so at most one message is produced and noteType
                // stays 0.
                break;

            }
        }
        if (CollectionUtils.isNotEmpty(msgList)) {
            checkValidateMsg.setPass(Boolean.FALSE);
        } else {
            checkValidateMsg.setPass(Boolean.TRUE);
        }
        // 当存在人数上限不一致时，为完整提示
        int tipType = msgList.size() > 1 ? 1 : 0;
        checkValidateMsg.setNoteType(tipType);
        checkValidateMsg.setMsgList(msgList);
        return checkValidateMsg;
    }

    /**
     * 评价者数量超过500
     */
    public static CheckValidateMsg evaluatorNumExceedValid(DynamicObject evalTaskDO) {
        // Applies to each content whose specificevaluator equals SPECIFICEVALUATOR_YES and whose
        // evalmainbody is "10". Distinct internal evaluators, by fbasedataid_id, are added to
        // distinct external rows, by id, and the content fails when the sum exceeds 500.
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        List<String> msgList = new ArrayList<>(10);
        DynamicObjectCollection contentEntry = evalTaskDO.getDynamicObjectCollection("contententryentity");
        boolean haveMultiContent = contentEntry.size() > 1;
        for (DynamicObject contentRow : contentEntry) {
            //有具体评价者时
            String haveEvaluator = contentRow.getString("specificevaluator");
            String needEvalBody = contentRow.getString("evalmainbody");
            if (HRStringUtils.equals(haveEvaluator, SPECIFICEVALUATOR_YES) && HRStringUtils.equals(needEvalBody, "10")) {
                // Sets remove repeats, so a person assigned in several relation rows counts once;
                // e.g. 300 internal and 200 external give 500 and pass, while 201 external give
                // 501 and fail.
                Set<Long> innerEvaluatorSet = new HashSet<>(16);
                Set<Long> outerEvaluatorSet = new HashSet<>(16);

                DynamicObjectCollection evalRelationEntry = contentRow.getDynamicObjectCollection("evaluatorrealsubentry");
                for (DynamicObject evalRelationRow : evalRelationEntry) {
                    DynamicObjectCollection innerEvaluatorCol = evalRelationRow.getDynamicObjectCollection("inevaluator");
                    for (DynamicObject innerEvaluator : innerEvaluatorCol) {
                        innerEvaluatorSet.add(innerEvaluator.getLong("fbasedataid_id"));
                    }
                }
                DynamicObjectCollection outEvaluatorEntry = contentRow.getDynamicObjectCollection("realoutsidersubentry");
                for (DynamicObject outEvaluator : outEvaluatorEntry) {
                    outerEvaluatorSet.add(outEvaluator.getLong("id"));
                }
                String contentName = contentRow.getString("contentname");
                if (innerEvaluatorSet.size() + outerEvaluatorSet.size() > 500) {
                    String errorMsg;
                    if (haveMultiContent) {
                        errorMsg = ResManager.loadKDString("%s：评价者总数不允许超过500。",
                                "EvalTaskEvaluatorRealCheckHelper_3", "hrmp-bes-business", new Object[0]);
                    } else{
                        errorMsg = ResManager.loadKDString("评价者总数不允许超过500。",
                                "EvalTaskEvaluatorRealCheckHelper_7", "hrmp-bes-business", new Object[0]);
                    }
                    // The single-content template has no placeholder, so String.format returns it
                    // unchanged and ignores the contentName argument.
                    errorMsg = String.format(errorMsg, contentName);
                    msgList.add(errorMsg);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(msgList)) {
            checkValidateMsg.setPass(Boolean.FALSE);
        } else {
            checkValidateMsg.setPass(Boolean.TRUE);
        }
        // 提示超过一项时，为完整提示
        int tipType = msgList.size() > 1 ? 1 : 0;
        checkValidateMsg.setNoteType(tipType);
        checkValidateMsg.setMsgList(msgList);
        return checkValidateMsg;
    }

    /**
     * Groups the pairs by evaluator id (fbasedataid_id). Each group with more than one pair
     * becomes one message naming the evaluated object (its nameId field), the bodies of all pairs
     * in the group and the evaluator. Returns false with the messages, or true with an empty list.
     */
    private static Pair<Boolean, List<String>> checkEvalRelation(boolean haveMultiContent, String contentName,
                                                                DynamicObject evalObjDO, String nameId,
                                                                List<TableMapping> tableMappingList) {
        Map<Long, List<TableMapping>> evaluator2EvalBodyMap = tableMappingList.stream()
                .collect(Collectors.groupingBy(tableMapping -> tableMapping.evaluatorDO.getLong("fbasedataid_id")));
        List<String> errorMsgList = new ArrayList<>(10);
        evaluator2EvalBodyMap.forEach((evaluatorId, tableMappings) -> {
            if (tableMappings.size() > 1) {
                String errorMsg;
                if (haveMultiContent) {
                    errorMsg = ResManager.loadKDString("%1$s：%2$s的%3$s有重复的评价者%4$s，请进行调整。",
                            "EvalTaskEvaluatorRealCheckHelper_0", "hrmp-bes-business", new Object[0]);
                    // Placeholders are filled in this order: content name, quoted object name,
                    // joined body names, quoted evaluator name. Every pair in the group has
                    // evaluatorId, so the filter keeps the first pair and its evaluator name is
                    // used.
                    errorMsg = String.format(errorMsg, contentName,
                            getLeftQuo() + evalObjDO.getString(nameId) + getRightQuo(),
                            getEvalBodyNameList(tableMappings.stream().map(tableMapping -> tableMapping.evalBodyDO).collect(Collectors.toList())),
                            getLeftQuo() + tableMappings.stream()
                                    .filter(tableMapping -> Objects.equals(tableMapping.evaluatorDO.getLong("fbasedataid_id"), evaluatorId))
                                    .findFirst()
                                    .map(tableMapping -> tableMapping.evaluatorDO.getString("fbasedataid.name"))
                                    .orElse("") + getRightQuo());
                } else {
                    errorMsg = ResManager.loadKDString("%1$s的%2$s有重复的评价者%3$s，请进行调整。",
                            "EvalTaskEvaluatorRealCheckHelper_6", "hrmp-bes-business", new Object[0]);
                    // Same message without the content-name prefix, used when the task has only
                    // one content.
                    errorMsg = String.format(errorMsg, getLeftQuo() + evalObjDO.getString(nameId) + getRightQuo(),
                            getEvalBodyNameList(tableMappings.stream().map(tableMapping -> tableMapping.evalBodyDO).collect(Collectors.toList())),
                            getLeftQuo() + tableMappings.stream()
                                    .filter(tableMapping -> Objects.equals(tableMapping.evaluatorDO.getLong("fbasedataid_id"), evaluatorId))
                                    .findFirst()
                                    .map(tableMapping -> tableMapping.evaluatorDO.getString("fbasedataid.name"))
                                    .orElse("") + getRightQuo());
                }
                errorMsgList.add(errorMsg);
            }
        });
        if (CollectionUtils.isNotEmpty(errorMsgList)) {
            return Pair.of(Boolean.FALSE, errorMsgList);
        }
        return Pair.of(Boolean.TRUE, Collections.emptyList());
    }

    /**
     * The quote marks are loaded as localized resources, so they follow the active language.
     */
    private static String getLeftQuo() {
        return ResManager.loadKDString("“", "EvalTaskEvaluatorRealCheckHelper_4", "hrmp-bes-business", new Object[0]);
    }

    private static String getRightQuo() {
        return ResManager.loadKDString("”", "EvalTaskEvaluatorRealCheckHelper_5", "hrmp-bes-business", new Object[0]);
    }

    /**
     * Quotes each body's name and joins the results with 、, e.g. bodies P and Q give “P”、“Q”.
     */
    private static String getEvalBodyNameList(List<DynamicObject> evalBodyDOList) {
        return Joiner.on('、').skipNulls().join(evalBodyDOList.stream()
                .map(evalBodyDO -> getLeftQuo() + evalBodyDO.getString("name") + getRightQuo())
                .collect(Collectors.toList()));
    }

    /**
     * Pairs one internal evaluator with the evaluation body of the relation row it came from, so
     * repeats can be grouped by evaluator while every body is still reported.
     */
    private static class TableMapping {
        private DynamicObject evalBodyDO;
        private DynamicObject evaluatorDO;
    }
}
