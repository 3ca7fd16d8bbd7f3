/*
 * Reads data of an online evaluation form for its callers. Every method takes the form view and
 * works from its model: the selected task under "evaltask", the content rows in
 * "contententryentity", and the current content id held in "concombo". Task and content methods
 * build detached task objects, or converted content objects, through the shared EvalOnlineHelper.
 * The result methods turn a content row's result sub-entries into ResultObjectDTO lists, grouped
 * by evaluation object id. setTotalScore writes totals back into the object sub-entry and
 * refreshes it on the form, so it needs a map that holds an entry for every object.
 */
package kd.hrmp.bes.business.domain.evalonline;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.constants.eval.EvalViewConstants;
import kd.hrmp.bes.common.dto.EvalOnlineDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.hrmp.bes.common.utils.BesSerializationUtils;

/**
 * @Description 在线评价模型获取和缓存数据
 */
public class EvalOnlineViewDateModelService implements EvalViewConstants {

    private static final HRBaseServiceHelper BES_EVALTASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    /**
     * Shared helper that all content lookups pass through; it turns raw content rows into the
     * objects that these methods return.
     */
    private static final EvalOnlineHelper EVAL_ONLINE_HELPER = new EvalOnlineHelper();

    /**
     * 获得缓存中的evalonlinedto
     */
    public List<EvalOnlineDTO> getEvalOnlineDTOListPageCache(IFormView view) {
        // A missing or empty cache entry leaves this empty list as the result, so callers never
        // get null.
        List<EvalOnlineDTO> evalOnlineDTOList = new ArrayList<>(0);
        String pageCache = view.getPageCache().get("evalonlinedto");
        if (HRStringUtils.isNotEmpty(pageCache)) {
            // The anonymous TypeReference keeps the generic element type, so the JSON deserializes
            // into EvalOnlineDTO items rather than untyped maps.
            evalOnlineDTOList = BesSerializationUtils.deserialize(pageCache, new TypeReference<List<EvalOnlineDTO>>() {
            });
        }
        return evalOnlineDTOList;
    }

    /**
     * 获取任务下所有评价内容
     */
    public List<DynamicObject> getEvalAllContentByTask(IFormView view) {
        DynamicObjectCollection evalContentDy = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        // Takes the id of every content row, so the helper converts the task's full content list.
        List<Long> contentIdList = evalContentDy.stream().map(evalContent -> evalContent.getLong("contentid")).collect(Collectors.toList());
        return EVAL_ONLINE_HELPER.evalContentConvertDOList(contentIdList, evalContentDy);
    }

    /**
     * 根据内容行id获取对应行
     */
    public DynamicObject getEvalContentDoById(IFormView view, Long evalContentId) {
        DynamicObjectCollection evalContentDy = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        // Compares the raw "contentid" value with equals and takes the first match; get() throws
        // NoSuchElementException when no row carries the id.
        return evalContentDy.stream().filter(evalContent -> evalContent.get("contentid").equals(evalContentId)).findFirst().get();
    }

    /**
     * 获取任务下所有评价内容
     */
    public DynamicObject getEvalTaskWithAllContent(IFormView view) {
        // 查找评价任务
        DynamicObject evalTask = view.getModel().getDataEntity().getDynamicObject("evaltask");
        // 造数据
        DynamicObject newEvalTask = new HRBaseServiceHelper("bes_evaltask").generateEmptyDynamicObject();
        // Copies the form's task into a fresh bes_evaltask object, so changes made to the returned
        // task do not touch the form model.
        HRDynamicObjectUtils.copy(evalTask, newEvalTask);
        // The id is set explicitly after the copy, so the detached task keeps the original task's
        // identity.
        newEvalTask.set("id", evalTask.getLong("id"));
        // 查找评价内容
        DynamicObjectCollection evalContentDy = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        List<Long> contentIdList = evalContentDy.stream().map(evalContent -> evalContent.getLong("contentid")).collect(Collectors.toList());
        List<DynamicObject> newContentList = EVAL_ONLINE_HELPER.evalContentConvertDOList(contentIdList, evalContentDy);
        DynamicObjectCollection newContentDy = new DynamicObjectCollection();
        newContentDy.addAll(newContentList);
        // Replaces the entry collection on the copy with the converted content objects only.
        newEvalTask.set("contententryentity", newContentDy);
        return newEvalTask;
    }

    /**
     * 获取任务下一条评价内容
     */
    public DynamicObject getEvalTaskWithContent(IFormView view, Long contentId) {
        // 查找评价任务
        DynamicObject evalTask = view.getModel().getDataEntity().getDynamicObject("evaltask");
        // 造数据
        DynamicObject newEvalTask = new HRBaseServiceHelper("bes_evaltask").generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(evalTask, newEvalTask);
        newEvalTask.set("id", evalTask.getLong("id"));
        // 查找评价内容
        DynamicObjectCollection evalContentDy = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        // Same steps as the all-content variant, but only the single content id is converted, so
        // the task carries one entry at most.
        List<DynamicObject> newContentList = EVAL_ONLINE_HELPER.evalContentConvertDOList(
                Collections.singletonList(contentId), evalContentDy);
        DynamicObjectCollection newContentDy = new DynamicObjectCollection();
        newContentDy.addAll(newContentList);
        newEvalTask.set("contententryentity", newContentDy);
        return newEvalTask;
    }

    /**
     * 获取联动评价内容
     */
    public DynamicObject getEvalContentById(IFormView view, Long contentId) {
        // 查找评价内容
        DynamicObjectCollection contentEntity = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        List<DynamicObject> newContentList = EVAL_ONLINE_HELPER.evalContentConvertDOList(
                Collections.singletonList(contentId), contentEntity);
        // Takes the first converted item and throws IndexOutOfBoundsException if the helper
        // returns nothing for the id.
        return newContentList.get(0);
    }

    /**
     * 获取联动评价内容
     */
    public List<DynamicObject> getEvalContentByIds(IFormView view, List<Long> contentIds) {
        // 查找评价内容
        DynamicObjectCollection contentEntity = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        return EVAL_ONLINE_HELPER.evalContentConvertDOList(
                contentIds, contentEntity);
    }

    /**
     * 获取评价人类型
     */
    public EvaluatorTypeEnum getEvaluatorTypeEnumByTask(IFormView view) {
        // The selected content id comes from the "concombo" field as text; a blank or non-numeric
        // value makes parseLong throw NumberFormatException.
        Long evalContentId = Long.parseLong(view.getModel().getDataEntity().getString("concombo"));
        // 评价任务
        DynamicObject evalTask = view.getModel().getDataEntity().getDynamicObject("evaltask");
        // 当前选择评价内容
        DynamicObject evalTaskContentOrigin = getEvalContentById(view, evalContentId);
        // Stays null when no branch matches, for example a mode code outside the ones checked
        // below, so callers must handle a null result.
        EvaluatorTypeEnum evaluatorTypeEnum = null;
        // The task-level "1"/"2" flag picks the outer branch, and the content's evaluator,
        // main-body and anonymous-mode codes pick the enum inside it.
        String realAnonymous = evalTask.getString("realorcryptonym");
        String evalMainBody = evalTaskContentOrigin.getString("evalmainbody");
        String specificEvaluator = evalTaskContentOrigin.getString("specificevaluator");
        //实名1
        if ("1".equals(realAnonymous)) {
            //指明评价人
            if ("10".equals(specificEvaluator)) {
                //仅限本人
                if ("10".equals(evalMainBody)) {
                    evaluatorTypeEnum = EvaluatorTypeEnum.REAL_USER_MAIN_BODY;
                }
                //评价他人
                if ("20".equals(evalMainBody)) {
                    evaluatorTypeEnum = EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY;
                }
            }
            //不指明评价人
            if ("20".equals(specificEvaluator)) {
                // When the content does not name an evaluator, the main-body code is not checked
                // at all.
                evaluatorTypeEnum = EvaluatorTypeEnum.REAL_NO_EVALUATOR;
            }
        }
        //匿名2
        else if ("2".equals(realAnonymous)) {
            //指明评价人
            if ("10".equals(specificEvaluator)) {
                // Anonymous mode is only read when an evaluator is named. Example: "2", "10",
                // anonmode "20" and evalmainbody "20" give ANON_NO_MAIN_BODY.
                String anonMode = evalTaskContentOrigin.getString("anonmode");
                //匿名依赖登录名
                if ("10".equals(anonMode)) {
                    //仅限本人
                    if ("10".equals(evalMainBody)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY;
                    }
                    //评价他人
                    if ("20".equals(evalMainBody)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY;
                    }
                }
                //匿名不依赖登录名
                if ("20".equals(anonMode)) {
                    //仅限本人
                    if ("10".equals(evalMainBody)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_MAIN_BODY;
                    }
                    //评价他人
                    if ("20".equals(evalMainBody)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_NO_MAIN_BODY;
                    }
                }
            }
            //不指明评价人
            if ("20".equals(specificEvaluator)) {
                evaluatorTypeEnum = EvaluatorTypeEnum.ANON_NO_EVALUATOR;
            }
        }
        return evaluatorTypeEnum;
    }

    /**
     * 匿名且不依赖登录名时返回免登录设置，否则返回空串
     */
    public String getNoLoginSettingParam(IFormView view) {
        // 查找评价任务
        DynamicObject evalTask = view.getModel().getDataEntity().getDynamicObject("evaltask");
        Long evalContentId = Long.parseLong(view.getModel().getDataEntity().getString("concombo"));
        DynamicObject evalTaskContentOrigin = getEvalContentById(view, evalContentId);
        String realAnon = evalTask.getString("realorcryptonym");
        String specificEvaluator = evalTaskContentOrigin.getString("specificevaluator");
        String anonMode = evalTaskContentOrigin.getString("anonmode");
        // Same three codes as the ANON_MAIN_BODY and ANON_NO_MAIN_BODY branches above; the
        // main-body code does not matter here.
        if ("2".equals(realAnon) && "10".equals(specificEvaluator) && "20".equals(anonMode)) {
            return evalTaskContentOrigin.getString("nologinsetting");
        }
        // Every other combination returns an empty string, never null.
        return "";
    }

    /**
     * 把字段对应到ResultObjectDTO
     */
    public void setResultObjDTO(Long evalContentId, DynamicObject dynObj, ResultObjectDTO evalResultDTO, IFormView view) {
        // 查找评价内容
        DynamicObject evalContent = getEvalContentById(view, evalContentId);
        // Any indicator evaluation type other than "10" counts as converting to scores.
        String cordScoreString = evalContent.getString("indicatorevaltype");
        boolean isCordScore = !HRStringUtils.equals("10", cordScoreString);
        // The indicator id is read once here for matching against option rows below.
        long indicatorId = dynObj.getLong("evalindicatorentryid");
        //指标ID
        evalResultDTO.setIndicatorId(dynObj.getLong("evalindicatorentryid"));
        //指标类型
        String indicatorType = dynObj.getString("indicatortype");
        evalResultDTO.setIndicatorType(indicatorType);
        //指标分类
        String indicatorClassify = dynObj.getString("indicatorclassify");
        evalResultDTO.setIndicatorClassify(indicatorClassify);
        //下拉框选择
        String selectBox = dynObj.getString("singlechoice");
        evalResultDTO.setSingleChoice(selectBox);

        //多选结果
        evalResultDTO.setMultipleChoice(dynObj.getString("multiplechoice"));
        //数字：A类指标且转分时取选项分值
        if (HRStringUtils.equals("A", indicatorType) && isCordScore) {
            DynamicObjectCollection optSubEntry = evalContent.getDynamicObjectCollection("optsubentry");
            for (DynamicObject optDynamicObject : optSubEntry) {
                // An option counts when its indicator matches and its "optsindicaseq" equals the
                // chosen single-choice value. There is no break, so the last match wins, and with
                // no match the numerical value is never set.
                if (optDynamicObject.getLong("indicator") == indicatorId &&
                        HRStringUtils.equals(optDynamicObject.getString("optsindicaseq"), selectBox)) {
                    evalResultDTO.setNumerical(optDynamicObject.getBigDecimal("optscore"));
                }
            }
        } else {
            evalResultDTO.setNumerical(dynObj.getBigDecimal("numerical"));
        }

        //简述题
        String evaluate = dynObj.getString("shortanswer");
        evalResultDTO.setEvaluate(evaluate);
        String reason = dynObj.getString("reason");
        evalResultDTO.setReason(reason);
    }

    /**
     * 获取所有结果
     */
    public Map<Long, List<ResultObjectDTO>> getCacheResultObjectDTOMap(IFormView view, Long contentId) {
        // The result is keyed by evaluation object id, with one entry for each row of the object
        // sub-entry.
        Map<Long, List<ResultObjectDTO>> objSaveDy = new HashMap<>(1);
        DynamicObject currentContent = getEvalContentDoById(view, contentId);
        DynamicObjectCollection objsubentryentity = currentContent.getDynamicObjectCollection("objsubentryentity");

        DynamicObjectCollection resultsubentryentity = currentContent.getDynamicObjectCollection("resultsubentryentity");
        for (DynamicObject objSubObj : objsubentryentity) {
            Long objId = objSubObj.getLong("evalobjid");
            //操作子分录
            List<DynamicObject> resultSubEntryList = resultsubentryentity.stream()
                    .filter(resultSubObj -> resultSubObj.getString("unicode").startsWith(String.valueOf(objId))).collect(Collectors.toList());
            // The size of the full result sub-entry is only the initial capacity of the list and
            // does not limit it.
            List<ResultObjectDTO> result = new ArrayList<>(resultsubentryentity.size());
            for (DynamicObject resultSub : resultSubEntryList) {
                ResultObjectDTO evalResultDTO = new ResultObjectDTO();
                // setResultObjDTO looks the content up again on every call, so each result row
                // runs a fresh content conversion.
                setResultObjDTO(contentId, resultSub, evalResultDTO, view);
                result.add(evalResultDTO);
            }
            // Objects with no matching result rows still get an entry, mapped to an empty list.
            objSaveDy.put(objId, result);
        }
        return objSaveDy;
    }


    /**
     * 获取评价对象下所有结果
     */
    public Map<Long, List<ResultObjectDTO>> getCacheResultObjectDTOMap(IFormView view, Long contentId, Long objId) {
        Map<Long, List<ResultObjectDTO>> objSaveDy = new HashMap<>(1);
        DynamicObject currentContent = getEvalContentDoById(view, contentId);

        DynamicObjectCollection resultsubentryentity = currentContent.getDynamicObjectCollection("resultsubentryentity");

        //操作子分录
        List<DynamicObject> resultSubEntryList = resultsubentryentity.stream()
                .filter(resultSubObj -> resultSubObj.getString("unicode").startsWith(String.valueOf(objId))).collect(Collectors.toList());
        List<ResultObjectDTO> result = new ArrayList<>(resultsubentryentity.size());
        for (DynamicObject resultSub : resultSubEntryList) {
            ResultObjectDTO evalResultDTO = new ResultObjectDTO();
            setResultObjDTO(contentId, resultSub, evalResultDTO, view);
            result.add(evalResultDTO);
        }
        // The key is the object id that was passed in, even when the content has no object row for
        // it.
        objSaveDy.put(objId, result);

        return objSaveDy;
    }


    /**
     * 评价对象id：该评价对象下选择的指标id对应的results
     */
    public Map<Long, List<ResultObjectDTO>> getCacheResultObjectDTOMapByIndicator(IFormView view, Long contentId,List<Long> indicatorIds) {
        Map<Long, List<ResultObjectDTO>> objSaveDy = new HashMap<>(1);
        DynamicObject currentContent = getEvalContentDoById(view, contentId);
        DynamicObjectCollection objsubentryentity = currentContent.getDynamicObjectCollection("objsubentryentity");

        DynamicObjectCollection resultsubentryentity = currentContent.getDynamicObjectCollection("resultsubentryentity");
        // Narrows result rows to the chosen indicator ids first, then groups the rest by object;
        // objects with no matching indicators map to empty lists.
        List<DynamicObject> resultSubEntryFilterList = resultsubentryentity.stream().filter(resultSubObj->indicatorIds.contains(resultSubObj.getLong("evalindicatorentryid"))).collect(Collectors.toList());

        for (DynamicObject objSubObj : objsubentryentity) {
            Long objId = objSubObj.getLong("evalobjid");
            //操作子分录
            List<DynamicObject> resultSubEntryList = resultSubEntryFilterList.stream()
                    .filter(resultSubObj -> resultSubObj.getString("unicode").startsWith(String.valueOf(objId))).collect(Collectors.toList());
            List<ResultObjectDTO> result = new ArrayList<>(resultsubentryentity.size());
            for (DynamicObject resultSub : resultSubEntryList) {
                ResultObjectDTO evalResultDTO = new ResultObjectDTO();
                setResultObjDTO(contentId, resultSub, evalResultDTO, view);
                result.add(evalResultDTO);
            }
            objSaveDy.put(objId, result);
        }
        return objSaveDy;
    }

    /**
     * Copies each object's total score from the map into the "score" field of its object sub-entry
     * row, then refreshes that entry on the form.
     */
    public void setTotalScore(IFormView view, long contentId, Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap) {
        // 查找评价内容
        DynamicObject content = getEvalContentDoById(view, contentId);
        DynamicObjectCollection objsubentryentity = content.getDynamicObjectCollection("objsubentryentity");
        for (DynamicObject objSubObj : objsubentryentity) {
            Long objId = objSubObj.getLong("evalobjid");
            // The map must hold an entry for every object row; a missing id gives null here, and
            // the next line then throws NullPointerException.
            ResultObjectDTO totalResultObjectDTO = objIdTotalResultObjectDTOMap.get(objId);
            objSubObj.set("score", totalResultObjectDTO.getNumerical());
        }
        // Sets the same collection back on the content row, then updateView redraws the entry so
        // the new scores show on the form.
        content.set("objsubentryentity", objsubentryentity);
        view.updateView("objsubentryentity");
    }
}
