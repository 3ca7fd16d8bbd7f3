/*
 * Reads of an evaluation task for its preview and online pages (task, contents, descriptive
 * fields, indicator groups, options, sub-task status and stored answers) and the writes of answers
 * into evaluation sub-tasks.
 */
package kd.hrmp.bes.business.domain.evalpreview;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Only the contract is given here, and the shapes below follow from the signatures. Several reads
 * end in Object... statusParam, so they can be called with no status arguments at all.
 */
public interface EvalViewDomainService {

    DynamicObject getEvalTaskById(Long evalTaskId, Long evalContentId);

    DynamicObject getEvalContentById(Long evalTaskId, Long evalContentId);

    EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long evalTaskId);

    DynamicObject getEvalTaskWithAllContent(Long evalTaskId);

    List<DynamicObject> getContentByTask(DynamicObject evalTask, List<Long> evalContentIdList);

    DynamicObject getContentById(List<DynamicObject> evalContentList, Long evalContentId);

    /**
     * String lists keyed by Boolean, so the map holds at most two entries.
     */
    Map<Boolean, List<String>> getEvalDiscByContent(DynamicObject evalContent);

    /**
     * A list of pairs rather than a map, so the order of entries is kept and a string key may
     * appear more than once.
     */
    List<Pair<String, List<DynamicObject>>> getEvalIndGroupByContent(DynamicObject evalContent);

    Map<Long, List<DynamicObject>> getEvalIndOptionByContent(DynamicObject evalContent);

    /**
     * isOutUser is a boolean varargs, so callers may leave it out and the method then sees an
     * empty array.
     */
    String getEvalSubTaskFieldByEnum(EvaluatorTypeEnum evaluatorTypeEnum, String evaluatorIdType, boolean... isOutUser);

    Map<Long, String> getEvalSubStatusWithObjEntry(Long evalTaskId, Long evalContentId, String evalObjType, Object... statusParam);

    Map<Long, String> getEvalStatusWithContent(Long evalTaskId, List<Long> evalContentIdList, String realType,
                                               LoginParamDTO loginParam, Object... statusParam);

    List<Long> getAllEvalContByEvaluator(Long evalTaskId, Object... statusParam);

    Map<Long, ResultObjectDTO> getEvalSubResultEntry(Long evalTaskId, Long evalContentId, String evalObjType,
                                                     String responseMode, long objectId, Object... statusParam);

    /**
     * Three levels of Long keys lead to one ResultObjectDTO each.
     */
    Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> getEvalSubResultEntryBySubTask(Long evalTaskId,
                                                                                  List<DynamicObject> contentByTask, String responseMode, Object... statusParam);

    /**
     * Totals come back as strings keyed by Long, and the caller passes scoreAccuracy in.
     */
    Map<Long, String> getAllPerTotal(Long evalTaskId, Long evalContentId, String evalObjType, int scoreAccuracy,
                                     Object... statusParam);

    List<DynamicObject> getEvalObjByEntryId(DynamicObject evalContent, Map<Long, String> evalSubStatusMap);

    /**
     * result and statusMap share two levels of Long keys, the first ending in answer lists and the
     * second in status strings; saveOrSubmit is a Boolean object, so it may be null.
     */
    List<DynamicObject> mulUpdateSubTaskResultEntry(String evaluatorEnum, String evalObjType, LoginParamDTO loginParam,
                                                    Map<Long, Map<Long, List<ResultObjectDTO>>> result, Map<Long, Map<Long, String>> statusMap,
                                                    DynamicObject evalTask, DynamicObject content, Boolean saveOrSubmit);

    List<Pair<DynamicObject, List<DynamicObject>>> getAllEvalObjByEvalTask(DynamicObject evalTask);

    /**
     * Returns nothing, unlike mulUpdateSubTaskResultEntry, which hands back a list of rows.
     */
    void updateEvalObjByEntry(Long evalTaskId, Long evalContentId, String evalObjType, Long evalObjId,
                              Map<Long, List<ResultObjectDTO>> result, Object... statusParam);
}
