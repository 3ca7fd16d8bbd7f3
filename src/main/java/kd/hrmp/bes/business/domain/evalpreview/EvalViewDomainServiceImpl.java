/*
 * Reads evaluation tasks, their content entries and evaluation sub-tasks through
 * HRBaseServiceHelper queries, and turns them into the structures an evaluation view uses:
 * descriptive field lists, ordered indicator groups, options per indicator, status maps and stored
 * answers as ResultObjectDTO. Writes start at mulUpdateSubTaskResultEntry, which either builds new
 * sub-tasks through createSubTask or selects and fills existing ones through updateSubTask, and
 * returns them as a list; updateEvalObjByEntry is the one method here that calls saveOne itself.
 * Most sub-task reads share one convention: an optional two-element varargs (field name, value)
 * adds an equality filter, and removemark=false is added unless that field is clientip. Apart from
 * the helper instances, no state is shared, so the methods can be called in any order.
 */
package kd.hrmp.bes.business.domain.evalpreview;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalsubtask.EvalSubTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.constants.eval.EvalViewConstants;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 评估查看
 *
 */
public class EvalViewDomainServiceImpl implements EvalViewDomainService, EvalViewConstants {

  /**
   * Per-instance task service, used for the evaluator type lookups and the no-login setting of
   * each content.
   */
  private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();

  /**
   * Per-instance sub-task service; updateSubTask uses it only to record IP information on chosen
   * sub-tasks.
   */
  private final EvalSubTaskDomainServiceImpl EVAL_SUBTASK_DOMAIN_SERVICE = new EvalSubTaskDomainServiceImpl();

  /**
   * Helpers are static, so every instance of this service shares one helper per entity name.
   */
  private static final HRBaseServiceHelper BES_EVALTASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

  /**
   * Sub-task entity helper behind almost every read and the single save in this class.
   */
  private static final HRBaseServiceHelper BES_EVALSUBTASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");

  /**
   * Anonymous tracking entity, read by getEvalStatusWithContent when realType is "2".
   */
  private static final HRBaseServiceHelper BES_TRACKANON_HELPER = new HRBaseServiceHelper("bes_trackevaluatoranon");

  /**
   * Real-name tracking entity, read by getEvalStatusWithContent when realType is "1".
   */
  private static final HRBaseServiceHelper BES_TRACKREAL_HELPER = new HRBaseServiceHelper("bes_trackevaluatorreal");

  private static final Log LOGGER = LogFactory.getLog(EvalViewDomainServiceImpl.class);

  /**
   * 获取评估任务信息
   *
   * @param evalTaskId 评估任务id
   * @param evalContentId 评估内容明细id
   * @return DynamicObject 评估任务
   */
  @Override
  public DynamicObject getEvalTaskById(Long evalTaskId, Long evalContentId) {
    // Both filters must match, so a content id that belongs to another task yields no rows and the
    // method returns null.
    QFilter taskIdFilter = new QFilter("id", QCP.equals, evalTaskId);
    QFilter contentFilter = new QFilter("contententryentity.id", QCP.equals, evalContentId);
    // The aliases flatten content-entry columns into the row, so each row carries the task columns
    // plus one content entry's evaledobjtype, contentname and scoreaccuracy.
    List<DynamicObject> evalTaskList = BES_EVALTASK_HELPER.queryOriginalCollection(
        "id,realorcryptonym,planenddate,startdate,evaltaskstatus,responsemode,allow,contententryentity.evaledobjtype evaledobjtype,"
            + "contententryentity.contentname contentname,"
            + "contententryentity.scoreaccuracy scoreaccuracy", new QFilter[]{taskIdFilter, contentFilter});
    // Only the first row is used; an empty result gives null.
    if (evalTaskList.size() > 0) {
      return evalTaskList.get(0);
    }
    return null;
  }

  @Override
  public DynamicObject getEvalContentById(Long evalTaskId, Long evalContentId) {
    // The filters only decide whether the task is loaded at all; the loaded task still holds every
    // content entry, so the wanted entry is picked again in memory.
    QFilter taskIdFilter = new QFilter("id", QCP.equals, evalTaskId);
    QFilter contentFilter = new QFilter("contententryentity.id", QCP.equals, evalContentId);
    DynamicObject evalTask = BES_EVALTASK_HELPER.loadDynamicObject(new QFilter[]{taskIdFilter, contentFilter});
    if(evalTask == null){
      return null;
    }
    // The entry is chosen by equality of its id with the Long argument; when nothing matches the
    // method returns null.
    List<DynamicObject> contentList = evalTask.getDynamicObjectCollection("contententryentity").stream().
        filter(task -> task.get("id").equals(evalContentId)).collect(Collectors.toList());
    if(contentList.size() > 0){
      return contentList.get(0);
    }
    return null;
  }

  /**
   * 根据评估任务获取当前评估内容的评估者类型
   *
   * @param evalTaskId 评估任务id
   * @return EvaluatorTypeEnum 评估者类型
   */

  @Override
  public EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long evalTaskId) {
    // Both the lookup of the task object and its mapping to an evaluator type are delegated to the
    // task domain service.
    DynamicObject evalTask = EVAL_TASK_DOMAIN_SERVICE.getEvalTaskOriginByContentId(evalTaskId);
    return EVAL_TASK_DOMAIN_SERVICE.getEvaluatorTypeEnumByContentObj(evalTask);
  }

  /**
   * 获取评估任务信息 包含所有评估内容
   *
   * @param evalTaskId 评估任务id
   * @return DynamicObject 评估任务
   */
  @Override
  public DynamicObject getEvalTaskWithAllContent(Long evalTaskId) {
    // Loads the complete task with every content entry; no matching task gives null from the
    // helper.
    QFilter taskIdFilter = new QFilter("id", QCP.equals, evalTaskId);
    return BES_EVALTASK_HELPER.loadDynamicObject(new QFilter[]{taskIdFilter});
  }

  /**
   * 获取评估内容
   *
   * @param evalTask 评估任务
   * @param evalContentIdList 评估内容id
   * @return DynamicObjectCollection 评估获取内容分录
   */
  @Override
  public List<DynamicObject> getContentByTask(DynamicObject evalTask, List<Long> evalContentIdList) {
    // A null task gives null.
    if (evalTask == null) {
      return null;
    }
    // A null or empty id list means no filtering: every content entry of the task is returned.
    if (evalContentIdList == null || evalContentIdList.size() == 0) {
      return evalTask.getDynamicObjectCollection("contententryentity");
    }
    // Keeps entries whose id is in the list, in stored order. Example: ids [5] against entries 5
    // and 6 give only entry 5; ids that match nothing give an empty list.
    return evalTask.getDynamicObjectCollection("contententryentity").stream().filter(dy -> evalContentIdList.contains(dy.getLong("id"))).collect(
        Collectors.toList());
  }

  /**
   * 返回需要评估的内容
   * 根据内容 id 过滤当前需要
   *
   * @param evalContentList 评估内容Entry
   * @param evalContentId 评估内容id
   * @return DynamicObject 当前需要评估的对象
   */
  @Override
  public DynamicObject getContentById(List<DynamicObject> evalContentList, Long evalContentId) {
    // Only a null or empty list gives null; every other miss falls back to the first entry.
    if (evalContentList == null || evalContentList.size() == 0) {
      return null;
    }
    // A null id or 0 means "no choice", so the first entry is returned.
    if (evalContentId == null || evalContentId.equals(0L)) {
      return evalContentList.get(0);
    }
    // An id with no matching entry also falls back to the first entry. Example: entries [7, 9] and
    // id 4 return entry 7.
    return evalContentList.stream().filter(dy -> evalContentId.equals(dy.getLong("id"))).findAny().orElseGet(() -> evalContentList.get(0));
  }

  /**
   * 根据评估内容获取评估维度和项目
   *
   * @param evalContent 评估内容
   * @return Map<Boolean, List < String>>
   */
  @Override
  public Map<Boolean, List<String>> getEvalDiscByContent(DynamicObject evalContent) {
    // Null content gives null instead of an empty map.
    if (evalContent == null) {
      return null;
    }
    // Key true holds the identifying codes chosen in the discontent entry; key false holds the
    // rest of the fixed field catalogue for the object type.
    Map<Boolean, List<String>> discMap = new HashMap<>(2);
    DynamicObjectCollection discontent = evalContent.getDynamicObjectCollection("discontent");
    // Each chosen descriptive field contributes the identifying code of its base data, which is
    // what the catalogue lists below are matched against.
    List<String> discontentNameList = discontent.stream().map(con -> con.getString("fbasedataid.identifying")).collect(Collectors.toList());
    discMap.put(true, discontentNameList);
    String evalObjType = evalContent.getString("evaledobjtype");
    // The catalogue depends on evaledobjtype: "10" uses the per-prefixed field list, "20" the
    // org-prefixed one.
    switch (evalObjType) {
      case "10":
        List<String> personAllContent = new ArrayList<>(10);
        personAllContent.add("pernumber");
        personAllContent.add("pername");
        personAllContent.add("gender");
        personAllContent.add("birthday");
        personAllContent.add("age");
        personAllContent.add("percompany");
        personAllContent.add("peradminorg");
        personAllContent.add("perposition");
        personAllContent.add("perjob");
        personAllContent.add("cadrecategory");
        // Removing the chosen codes leaves only the unchosen fields. Example: chosen [pername,
        // age] leaves eight of the ten codes under key false.
        personAllContent.removeAll(discontentNameList);
        discMap.put(false, personAllContent);
        break;
      case "20":
        List<String> orgAllContent = new ArrayList<>(10);
        orgAllContent.add("orgnumber");
        orgAllContent.add("orgname");
        orgAllContent.add("parmanageorg");
        orgAllContent.add("subcompany");
        // Example: chosen [orgname] leaves [orgnumber, parmanageorg, subcompany] under key false.
        orgAllContent.removeAll(discontentNameList);
        discMap.put(false, orgAllContent);
        break;
      // Any other object type leaves key false absent, so callers reading it get null.
      default:
    }
    return discMap;
  }

  /**
   * 根据评估内容获取指标组
   *
   * @param evalContent 评估内容
   * @return List<Pair < String, List < DynamicObject>>>
   */
  @Override
  public List<Pair<String, List<DynamicObject>>> getEvalIndGroupByContent(DynamicObject evalContent) {
    // Null content gives null.
    if (evalContent == null) {
      return null;
    }
    // 指标组名称 指标
    List<Pair<String, List<DynamicObject>>> indGroupList = new ArrayList<>(10);
    // 指标组排序
    List<DynamicObject> areaSortList = evalContent.getDynamicObjectCollection("areasubentry").stream().sorted(
        Comparator.comparing(a -> a.getInt("seq"))).collect(Collectors.toList());

    // Groups are sorted by groupareaseq before groupingBy, which keeps encounter order, so each
    // area's group list is already in order; the indicator map below is built the same way by
    // indicgroupseq.
    Map<String, List<DynamicObject>> groupSortMap = evalContent.getDynamicObjectCollection("groupsubentry")
        .stream().sorted(Comparator.comparingInt(s -> s.getInt("groupareaseq")))
        .collect(Collectors.groupingBy(dy -> dy.getString("groupareacode")));

    // 指标排序
    Map<Long, List<DynamicObject>> indicatorSortMap = evalContent.getDynamicObjectCollection("indicatorsubentry").stream().sorted(
        Comparator.comparingInt(s -> s.getInt("indicgroupseq"))).collect(Collectors.groupingBy(dy -> dy.getLong("group")));

    // Output order is area seq, then group order inside the area, then indicator order inside the
    // group, with each area's ungrouped indicators appended after its groups.
    for (DynamicObject areaSort : areaSortList) {
      String areaCode = areaSort.getString("acode");
      // Areas are linked to groups by acode equal to groupareacode; an area without groups skips
      // straight to its ungrouped indicators.
      List<DynamicObject> groupSortList = groupSortMap.get(areaCode);
      if (groupSortList != null && groupSortList.size() > 0) {
        for (DynamicObject groupSort : groupSortList) {
          // Indicators point to their group through the group id, so the group's id is the key
          // into the indicator map.
          Long groupId = groupSort.getLong("id");
          List<DynamicObject> indicatorSortList = indicatorSortMap.get(groupId);
          // Groups without indicators produce no pair, so no empty section is emitted.
          if (indicatorSortList != null && indicatorSortList.size() > 0) {
            String groupName = groupSort.getString("groupname");
            Pair<String, List<DynamicObject>> pair = Pair.of(groupName, indicatorSortList);
            indGroupList.add(pair);
          }
        }
      }
      // Indicators whose group value reads as 0 are the ungrouped ones; the same list is fetched
      // for every area and narrowed by area code below.
      List<DynamicObject> noGroupIndicatorList = indicatorSortMap.get(0L);
      if (noGroupIndicatorList == null) {
        continue;
      }
      // 总体评价
      // 指标类型为总体评价
      String aCode = "2";
      // 2：总体情况，true总体评价
      Map<Boolean, List<DynamicObject>> checkedGroupMap = noGroupIndicatorList.stream().collect(
          Collectors.partitioningBy(entry -> aCode.equals(entry.getString("areacode"))));
      // Area code "2" takes the ungrouped indicators whose areacode is "2" as one pair titled with
      // the localized overall-evaluation label; other areas take their own ungrouped indicators
      // under an empty title.
      if (HRStringUtils.equals(aCode, areaCode)) {
        List<DynamicObject> genGroup = checkedGroupMap.get(true);
        if (genGroup != null && genGroup.size() > 0) {
          Pair<String, List<DynamicObject>> pair = Pair.of(
              ResManager.loadKDString("总体评价", "EvalViewFormService_17", "hrmp-bes-business"), genGroup);
          indGroupList.add(pair);
        }
      } else {
        List<DynamicObject> noGenGroup = checkedGroupMap.get(false);
        // partitioningBy always yields both keys, so the false list is never null here; it is
        // narrowed to indicators of the current area.
        noGenGroup = noGenGroup.stream().filter(dy -> dy.getString("areacode").equals(areaCode)).collect(Collectors.toList());
        if (noGenGroup.size() > 0) {
          // If the last pair already has an empty title, the new untitled indicators join it, so
          // two adjacent untitled sections never appear. Example: area 1 ending with untitled [a]
          // and area 3 with untitled [b] and no groups give one pair ("", [a, b]).
          if (indGroupList.size() > 0) {
            Pair<String, List<DynamicObject>> prePair = indGroupList.get(indGroupList.size() - 1);
            if (HRStringUtils.equals("", prePair.getKey())) {
              // addAll extends the previous pair's list in place.
              List<DynamicObject> preNoGenGroup = prePair.getValue();
              preNoGenGroup.addAll(noGenGroup);
              Pair<String, List<DynamicObject>> pair = Pair.of("", preNoGenGroup);
              // Pair is immutable, so the last pair is replaced by a new one over the same list;
              // removing and re-adding keeps it at the end.
              indGroupList.remove(prePair);
              indGroupList.add(pair);
              continue;
            }
          }
          // Otherwise the untitled indicators start their own section.
          Pair<String, List<DynamicObject>> pair = Pair.of("", noGenGroup);
          indGroupList.add(pair);
        }
      }
    }
    return indGroupList;
  }

  /**
   * 根据评估内容获取指标选项
   *
   * @param evalContent 评估内容
   * @return Map<Long, List < DynamicObject>>
   */
  @Override
  public Map<Long, List<DynamicObject>> getEvalIndOptionByContent(DynamicObject evalContent) {
    // Null content gives null; content without options gives an empty map.
    if (evalContent == null) {
      return null;
    }
    DynamicObjectCollection optionCollection = evalContent.getDynamicObjectCollection("optsubentry");
    // Options are sorted by optsindicaseq before being grouped by indicator id, and groupingBy
    // keeps that order, so each indicator's options come out in display order.
    return optionCollection.stream().sorted(Comparator.comparingInt(s -> s.getInt("optsindicaseq")))
        .collect(Collectors.groupingBy(dy -> dy.getLong("indicator")));
  }

  /**
   * 获取评估子任务中评估者对应的字段名
   *
   * @param evaluatorTypeEnum 评估者类型
   * @param evaluatorIdType 评估者Id类型
   * @return 评估子任务字段名
   */
  @Override
  public String getEvalSubTaskFieldByEnum(EvaluatorTypeEnum evaluatorTypeEnum, String evaluatorIdType, boolean... isOutUser) {
    // The id type decides first: "1" and "2" return their login columns without looking at the
    // evaluator type.
    String field = "";
    if (HRStringUtils.equals("1", evaluatorIdType)) {
      return "evalorouttel";
    }
    if (HRStringUtils.equals("2", evaluatorIdType)) {
      return "accountanon";
    }
    // An unlisted constant such as ANON_NO_MAIN_BODY falls to default and returns an empty string.
    switch (evaluatorTypeEnum) {
      case REAL_NO_EVALUATOR:
        // 真实无
        field = "evalinternalper";
        break;
      case REAL_USER_MAIN_BODY:
      case REAL_USER_NO_MAIN_BODY:
        // 真实有
        if (isOutUser != null && isOutUser.length != 0) {
          if (isOutUser[0]) {
            field = "evaloutsiderentryid";
          } else {
            field = "evalinternalper";
          }
        }
        break;
      case ANON_MAIN_BODY:
        // 匿名有
        field = "evalbodynameanon";
        break;
      case ANON_ACCOUNT_MAIN_BODY:
      case ANON_ACCOUNT_NO_MAIN_BODY:
        // 匿名帐号
        field = "evaluatoranonentryid";
        break;
      default:
        break;
    }
    return field;
  }

  /**
   * 根据评估对象获取对应评估子任务状态
   *
   * @param evalTaskId 评估任务id
   * @param evalContentId 评估内容id
   * @param evalObjType 评估内容类型
   * @return Map<Long, String>评估对象分录id,状态
   */
  @Override
  public Map<Long, String> getEvalSubStatusWithObjEntry(Long evalTaskId, Long evalContentId,
      String evalObjType, Object... statusParam) {
    // Maps each evaluated-object entry id to the taskstatus of one of its sub-tasks.
    QFilter taskIdFilter = new QFilter("evaltask", QCP.equals, evalTaskId);
    QFilter contentFilter = new QFilter("taskcontentid", QCP.equals, evalContentId);
    // 格式化objEid
    String selectFields = "objinfoperentryid";
    // Type "20" reads the org object column; any other value, including null, reads the per
    // column.
    if (HRStringUtils.equals(evalObjType, "20")) {
      selectFields = "objinfoorgentryid";
    }
    // 是否删除
    QFilter removeFilter = new QFilter("removemark", QCP.equals, Boolean.FALSE);
    // 附加查询
    QFilter[] filters = new QFilter[]{taskIdFilter, contentFilter, removeFilter};
    // With exactly two status arguments the filter array is rebuilt: a clientip filter drops
    // removemark, so removed sub-tasks at that IP also count; any other field keeps
    // removemark=false. Other lengths are ignored.
    if (statusParam != null && statusParam.length == 2) {
      QFilter fieldFilter = new QFilter(statusParam[0].toString(), QCP.equals, statusParam[1]);
      if (HRStringUtils.equals(statusParam[0].toString(), "clientip")) {
        filters = new QFilter[]{taskIdFilter, contentFilter, fieldFilter};
      } else {
        filters = new QFilter[]{taskIdFilter, contentFilter, fieldFilter, removeFilter};
      }
    }
    List<DynamicObject> evalSubTaskList = BES_EVALSUBTASK_HELPER.queryOriginalCollection(
        "taskstatus," + selectFields, filters);

    // Copied into an effectively final local so the lambda can read it.
    String fields = selectFields;
    if (evalSubTaskList.size() > 0) {
      // An object with several sub-tasks keeps the status of the first row read, because the merge
      // function keeps key1.
      return evalSubTaskList.stream().collect(Collectors.toMap(
          dy -> dy.getLong(fields), dy -> dy.getString("taskstatus"), (key1, key2) -> key1));
    } else {
      // No sub-tasks gives an empty mutable map, never null.
      return new HashMap<>(1);
    }
  }

  @Override
  public Map<Long, String> getEvalStatusWithContent(Long evalTaskId, List<Long> evalContentIdList,
      String realType, LoginParamDTO loginParam, Object... statusParam) {
    // Maps content id to evalstatus from a tracking entity rather than from sub-tasks; no
    // removemark filter is applied here.
    QFilter taskFilter = new QFilter("evaltask", QCP.equals, evalTaskId);
    // The return value of and() is ignored, so the code relies on each call adding the condition
    // to taskFilter itself.
    taskFilter.and(new QFilter("taskcontentid", QCP.in, evalContentIdList));
    if (statusParam != null && statusParam.length == 2) {
      taskFilter.and(new QFilter(statusParam[0].toString(), QCP.equals, statusParam[1]));
    }

    // realType "1" reads the real-name tracking entity, "2" the anonymous one; any other value
    // returns an empty map without querying.
    if (HRStringUtils.equals("1", realType)) {
      List<DynamicObject> evalTaskList = BES_TRACKREAL_HELPER.queryOriginalCollection(
          "evalstatus,taskcontentid", taskFilter.toArray());

      if (evalTaskList.size() > 0) {
        // Duplicate rows for one content keep the first status read.
        return evalTaskList.stream().collect(Collectors.toMap(
            dy -> dy.getLong("taskcontentid"), dy -> dy.getString("evalstatus"), (key1, key2) -> key1));
      }
      return new HashMap<>(0);
    } else if (HRStringUtils.equals("2", realType)) {
      // loginParam must not be null on this branch; an empty evaluator number leaves the anonymous
      // query open to all evaluator numbers.
      if (HRStringUtils.isNotEmpty(loginParam.getEvalNum())) {
        String evalNum = loginParam.getEvalNum();
        taskFilter.and(new QFilter("evaluatornumber", QCP.equals, evalNum));
      }
      List<DynamicObject> evalTaskList = BES_TRACKANON_HELPER.queryOriginalCollection(
          "evalstatus,taskcontentid", taskFilter.toArray());

      if (evalTaskList.size() > 0) {
        return evalTaskList.stream().collect(Collectors.toMap(
            dy -> dy.getLong("taskcontentid"), dy -> dy.getString("evalstatus"), (key1, key2) -> key1));
      }
      return new HashMap<>(0);
    }
    return new HashMap<>(0);
  }

  @Override
  public List<Long> getAllEvalContByEvaluator(Long evalTaskId, Object... statusParam) {
    // Returns the distinct content ids that have at least one sub-task for the task, in first-seen
    // order; statusParam follows the same clientip rule as getEvalSubStatusWithObjEntry.
    QFilter taskIdFilter = new QFilter("evaltask", QCP.equals, evalTaskId);
    // 是否删除
    QFilter removeFilter = new QFilter("removemark", QCP.equals, Boolean.FALSE);
    QFilter[] filters = new QFilter[]{taskIdFilter, removeFilter};
    if (statusParam != null && statusParam.length == 2) {
      QFilter fieldFilter = new QFilter(statusParam[0].toString(), QCP.equals, statusParam[1]);
      if (HRStringUtils.equals(statusParam[0].toString(), "clientip")) {
        filters = new QFilter[]{taskIdFilter, fieldFilter};
      } else {
        filters = new QFilter[]{taskIdFilter, fieldFilter, removeFilter};
      }
    }
    // Only taskcontentid is selected, since the ids are all this method needs.
    List<DynamicObject> evalSubTaskList = BES_EVALSUBTASK_HELPER.queryOriginalCollection(
        "taskcontentid", filters);
    if (evalSubTaskList.size() > 0) {
      return evalSubTaskList.stream().map(dy -> dy.getLong("taskcontentid")).distinct()
          .collect(Collectors.toList());
    }
    return new ArrayList<>(0);
  }

  /**
   * 单对象查询
   * 获取当前对象已填写的信息返回到前端
   *
   * @param evalTaskId 评估任务id
   * @param evalContentId 评估内容id
   * @param evalObjType 评估对象类型
   * @param responseMode 评估形式
   * @param objectId 评估对象id 非必填
   * @param statusParam 状态
   * @return Map<Long, ResultObjectDTO>
   */
  @Override
  public Map<Long, ResultObjectDTO> getEvalSubResultEntry(Long evalTaskId, Long evalContentId,
      String evalObjType, String responseMode, long objectId, Object... statusParam) {
    // The key meaning depends on responseMode: for "1" objectId is an object entry id and keys are
    // indicator ids of its sub-task; otherwise objectId is treated as an indicator id and keys are
    // object entry ids that answered it.
    Map<Long, ResultObjectDTO> listMap = new HashMap<>(16);
    // 根据任务、内容、状态查询所有的评估子任务
    QFilter qFilter = new QFilter("evaltask", QCP.equals, evalTaskId);
    qFilter.and(new QFilter("taskcontentid", QCP.equals, evalContentId));
    String filed;
    // Only "10" selects the per column here; every other value, not just "20", selects the org
    // column.
    if (HRStringUtils.equals(evalObjType, "10")) {
      filed = "objinfoperentryid";
    } else {
      filed = "objinfoorgentryid";
    }
    // 评估对象的id
    if ("1".equals(responseMode)) {
      // The object id filter applies only in mode "1"; in other modes every sub-task of the
      // content is loaded.
      qFilter.and(new QFilter(filed, QCP.equals, objectId));
    }
    // 状态
    if (statusParam != null && statusParam.length == 2) {
      qFilter.and(new QFilter(statusParam[0].toString(), QCP.equals, statusParam[1]));
      // 除查询IP外，其他均追加非删除
      if (!HRStringUtils.equals(statusParam[0].toString(), "clientip")) {
        qFilter.and(new QFilter("removemark", QCP.equals, Boolean.FALSE));
      }
    } else {
      qFilter.and(new QFilter("removemark", QCP.equals, Boolean.FALSE));
    }
    // Full objects are loaded because the answers sit in the entryentity collection, which a
    // column query does not return.
    DynamicObject[] evalTaskDyn = BES_EVALSUBTASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    if ("1".equals(responseMode)) {
      // 如果存在的话应该就是一条
      if (evalTaskDyn.length > 0) {
        DynamicObjectCollection evalColl = evalTaskDyn[0].getDynamicObjectCollection("entryentity");
        for (DynamicObject eval : evalColl) {
          // 参评对象指标id是任务指标id
          ResultObjectDTO resultObjectDTO = getResultObjectDTO(eval);
          listMap.put(eval.getLong("evalindicatorentryid"), resultObjectDTO);
        }
      }
    } else {
      for (DynamicObject evalTask : evalTaskDyn) {
        DynamicObjectCollection evalColl = evalTask.getDynamicObjectCollection("entryentity");
        for (DynamicObject eval : evalColl) {
          // Each sub-task's entries are scanned for the one whose indicator id equals objectId.
          if (eval.getLong("evalindicatorentryid") == objectId) {
            // 参评对象指标id是任务指标id
            ResultObjectDTO resultObjectDTO = getResultObjectDTO(eval);
            // An object with several matching sub-tasks keeps the answer of the last one loaded,
            // because put overwrites.
            listMap.put(evalTask.getLong(filed), resultObjectDTO);
          }
        }
      }
    }
    return listMap;
  }

  @Override
  public Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> getEvalSubResultEntryBySubTask(
      Long evalTaskId, List<DynamicObject> contentByTask, String responseMode, Object... statusParam) {
    // 根据任务、内容、状态查询所有的评估子任务
    QFilter qFilter = new QFilter("evaltask", QCP.equals, evalTaskId);
    // One query covers every content entry passed in; the result is split per content in memory
    // below.
    qFilter.and(
        new QFilter("taskcontentid", QCP.in, contentByTask.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList())));
    // 状态
    if (statusParam != null && statusParam.length == 2) {
      qFilter.and(new QFilter(statusParam[0].toString(), QCP.equals, statusParam[1]));
      // 除查询IP外，其他均追加非删除
      if (!HRStringUtils.equals(statusParam[0].toString(), "clientip")) {
        qFilter.and(new QFilter("removemark", QCP.equals, Boolean.FALSE));
      }
    } else {
      qFilter.and(new QFilter("removemark", QCP.equals, Boolean.FALSE));
    }
    DynamicObject[] evalTaskDyn = BES_EVALSUBTASK_HELPER.loadDynamicObjectArray(qFilter.toArray());

    // Shape: content id → (mode "1": object id → indicator id → answer; otherwise: indicator id →
    // object id → answer).
    Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> evalSubResultMap = new HashMap<>(16);
    for (DynamicObject evalContent : contentByTask) {
      // The loaded array is scanned once per content entry, so the work grows with contents times
      // sub-tasks.
      List<DynamicObject> evalSubList = Arrays.stream(evalTaskDyn).filter(dy -> dy.getLong("taskcontentid") == evalContent.getLong("id")).collect(Collectors.toList());
      String evalObjType = evalContent.getString("evaledobjtype");
      String filed;
      // The object column is chosen per content, since content entries can have different object
      // types.
      if (HRStringUtils.equals(evalObjType, "10")) {
        filed = "objinfoperentryid";
      } else {
        filed = "objinfoorgentryid";
      }
      Map<Long, Map<Long, ResultObjectDTO>> resultMap = new HashMap<>(16);
      if ("1".equals(responseMode)) {
        for (DynamicObject evalTask : evalSubList) {
          DynamicObjectCollection evalColl = evalTask.getDynamicObjectCollection("entryentity");
          Map<Long, ResultObjectDTO> listMap = new HashMap<>(16);
          for (DynamicObject eval : evalColl) {
            // 参评对象指标id是任务指标id
            ResultObjectDTO resultObjectDTO = getResultObjectDTO(eval);
            listMap.put(eval.getLong("evalindicatorentryid"), resultObjectDTO);
          }
          // Several sub-tasks for one object overwrite each other; the last loaded wins.
          resultMap.put(evalTask.getLong(filed), listMap);
        }
      } else {
        for (DynamicObject evalTask : evalSubList) {
          DynamicObjectCollection evalColl = evalTask.getDynamicObjectCollection("entryentity");
          for (DynamicObject eval : evalColl) {
            Map<Long, ResultObjectDTO> listMap = new HashMap<>(16);
            // 参评对象指标id是任务指标id
            ResultObjectDTO resultObjectDTO = getResultObjectDTO(eval);
            // The inner map for an indicator already seen is reused, so answers from different
            // sub-tasks gather under one indicator.
            if (resultMap.get(eval.getLong("evalindicatorentryid")) != null) {
              listMap = resultMap.get(eval.getLong("evalindicatorentryid"));
            }
            listMap.put(evalTask.getLong(filed), resultObjectDTO);
            resultMap.put(eval.getLong("evalindicatorentryid"), listMap);
          }
        }
      }
      // A content entry without sub-tasks still gets an empty inner map rather than no key.
      evalSubResultMap.put(evalContent.getLong("id"), resultMap);
    }

    return evalSubResultMap;
  }

  /**
   * 多对象查询
   *
   * @param evalTaskId 评估任务id
   * @param evalContentId 评估内容id
   * @param evalObjType 评估对象类型
   * @param scoreAccuracy 分数精度
   * @param statusParam 状态
   * @return Map<Long, String>
   */
  @Override
  public Map<Long, String> getAllPerTotal(Long evalTaskId, Long evalContentId, String evalObjType,
      int scoreAccuracy, Object... statusParam) {
    // Maps each evaluated object entry id to its total score text.
    Map<Long, String> listMap = new HashMap<>(16);
    // 判断返回类型是否正常
    if (judgmentRetType(evalTaskId, evalContentId)) {
      return null;
    }

    // 根据任务、内容、状态查询所有的评估子任务
    QFilter qFilter = new QFilter("evaltask", QCP.equals, evalTaskId);
    qFilter.and(new QFilter("taskcontentid", QCP.equals, evalContentId));
    String filed;
    if (HRStringUtils.equals(evalObjType, "10")) {
      filed = "objinfoperentryid";
    } else {
      filed = "objinfoorgentryid";
    }
    // Same clientip rule as the other reads: removemark=false is added unless the status field is
    // clientip.
    if (statusParam != null && statusParam.length == 2) {
      qFilter.and(new QFilter(statusParam[0].toString(), QCP.equals, statusParam[1]));
      // 除查询IP外，其他均追加非删除
      if (!HRStringUtils.equals(statusParam[0].toString(), "clientip")) {
        qFilter.and(new QFilter("removemark", QCP.equals, Boolean.FALSE));
      }
    } else {
      qFilter.and(new QFilter("removemark", QCP.equals, Boolean.FALSE));
    }
    DynamicObject[] evalTaskDyn = BES_EVALSUBTASK_HELPER.loadDynamicObjectArray(
        qFilter.toArray());
    if (evalTaskDyn.length > 0) {
      for (DynamicObject evalTask : evalTaskDyn) {
        DynamicObjectCollection evalColl = evalTask.getDynamicObjectCollection("entryentity");
        for (DynamicObject eval : evalColl) {
          // Only entries with indicatortype "C" and indicatorclassify "2" supply the total.
          if ("C".equals(eval.getString("indicatortype")) && "2".equals(eval.getString("indicatorclassify"))) {
            // The value is truncated toward zero to scoreAccuracy digits. Example: 87.659 with
            // accuracy 1 gives "87.6"; a missing value gives "0.0".
            String total = eval.getBigDecimal("numerical") != null ? eval.getBigDecimal("numerical")
                .setScale(scoreAccuracy, RoundingMode.DOWN).toString()
                : new BigDecimal(0).setScale(scoreAccuracy, RoundingMode.DOWN).toString();
            // If a sub-task has several such entries, or an object has several sub-tasks, the last
            // one written wins.
            listMap.put(evalTask.getLong(filed), total);
          }
        }
      }
    }
    return listMap;
  }

  /**
   * 根据评估对象获取对应评估子任务
   *
   * @param evalContent 评估对象任务
   * @param evalSubStatusMap 评估子项id：评估子项状态
   * @return List<DynamicObject> 评估对象分录
   */
  @Override
  public List<DynamicObject> getEvalObjByEntryId(DynamicObject evalContent,
      Map<Long, String> evalSubStatusMap) {
    // Null content gives null.
    if (evalContent == null) {
      return null;
    }
    // 格式化objEid
    String subEntry = "objinfopersubentry";
    // Type "20" reads the org object entries; every other type reads the per entries.
    if (HRStringUtils.equals(evalContent.getString("evaledobjtype"), "20")) {
      subEntry = "objinfoorgsubentry";
    }
    // A copy is taken, so later filtering and sorting never change the content's own collection.
    List<DynamicObject> evalObjEntry = new ArrayList<>(
        evalContent.getDynamicObjectCollection(subEntry));
    // A null or empty status map keeps all entries; otherwise only entries whose id is a key of
    // the map remain.
    if (!CollectionUtils.isEmpty(evalSubStatusMap)) {
      evalObjEntry = evalContent
          .getDynamicObjectCollection(subEntry)
          .stream().filter(dy -> evalSubStatusMap.containsKey(dy.getLong("id")))
          .collect(Collectors.toList());
    }

    // Only type "10" is re-sorted by seq; org entries keep their stored order.
    if (HRStringUtils.equals(evalContent.getString("evaledobjtype"), "10")) {
      evalObjEntry = evalObjEntry.stream().sorted(Comparator.comparing(dyn -> dyn.getLong("seq"))).collect(Collectors.toList());
    }
    return evalObjEntry;
  }

  /**
   * The seven listed types give false; every other constant gives true, which getAllPerTotal reads
   * as a reason to return null.
   */
  private boolean judgmentRetType(Long evalTaskId, Long evalContentId) {
    // 根据任务id、评估内容id 获取评估者类型
    EvaluatorTypeEnum evaluatorEnum = EVAL_TASK_DOMAIN_SERVICE.getEvaluatorTypeEnumByTask(evalTaskId, evalContentId);
    switch (evaluatorEnum) {
      case REAL_NO_EVALUATOR:
      case REAL_USER_MAIN_BODY:
      case REAL_USER_NO_MAIN_BODY:
      case ANON_NO_MAIN_BODY:
      case ANON_MAIN_BODY:
      case ANON_ACCOUNT_MAIN_BODY:
      case ANON_ACCOUNT_NO_MAIN_BODY: {
        return false;
      }
      default:
        return true;
    }
  }

  /**
   * Copies one sub-task result entry into a DTO, with shortanswer becoming evaluate; createSubTask
   * and updateSubTask write the same fields back, so the names must stay in step on both sides.
   */
  private ResultObjectDTO getResultObjectDTO(DynamicObject eval) {
    ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
    resultObjectDTO.setIndicatorId(eval.getLong("evalindicatorentryid"));
    resultObjectDTO.setIndicatorType(eval.getString("indicatortype"));
    resultObjectDTO.setIndicatorClassify(eval.getString("indicatorclassify"));

    resultObjectDTO.setSingleChoice(eval.getString("singlechoice"));
    resultObjectDTO.setMultipleChoice(eval.getString("multiplechoice"));
    resultObjectDTO.setNumerical(eval.getBigDecimal("numerical"));
    resultObjectDTO.setEvaluate(eval.getString("shortanswer"));
    resultObjectDTO.setReason(eval.getString("reason"));
    return resultObjectDTO;
  }

  /**
   * 无评估者时 执行保存时构建评估子任务。
   */
  private Map<String, DynamicObject> createSubTask(Map<Long, Map<Long, List<ResultObjectDTO>>> result,
      String evalObjType, DynamicObject content, Long evalTaskId, String realOrCryptonym, Long contentId,
      Map<Long, Map<Long, String>> statusMap, DynamicObject evalTask) {
    // Builds one new, unsaved sub-task per evaluated object in result, each with one entry per
    // answer.
    Map<String, DynamicObject> saveSubTaskDyMap = new HashMap<>(16);
    // Only "10" selects the per object column; every other type selects the org column.
    String filed;
    if (HRStringUtils.equals(evalObjType, "10")) {
      filed = "objinfoperentryid";
    } else {
      filed = "objinfoorgentryid";
    }
    // Every new sub-task starts at the task's start date and ends now, so it is created as already
    // finished in time.
    Date startDate = evalTask.getDate("startdate");

    // 构建评估子任务
    Set<Entry<Long, Map<Long, List<ResultObjectDTO>>>> contentEntries = result.entrySet();
    // The returned map is keyed by content and object id, so an object under two contents keeps
    // a sub-task for each.
    for (Entry<Long, Map<Long, List<ResultObjectDTO>>> contentEntry : contentEntries) {
      Long contenId = contentEntry.getKey();

      Set<Entry<Long, List<ResultObjectDTO>>> resultEntries = contentEntry.getValue()
          .entrySet();
      // A fresh helper is created per content only to generate empty objects of the sub-task
      // entity.
      HRBaseServiceHelper evalSubTask = new HRBaseServiceHelper("bes_evalsubtask");
      for (Entry<Long, List<ResultObjectDTO>> resultEntry : resultEntries) {
        Long evalObjId = resultEntry.getKey();
        DynamicObject evalSubTaskDynamicObject = evalSubTask.generateEmptyDynamicObject();

        // 默认设置为自定义

        String perDataSource = "3";
        // perDataSource defaults to "3"; for type "10" it takes the perdatasource of the object
        // entry with the same id, when one exists.
        if (HRStringUtils.equals(evalObjType, "10")) {
          DynamicObjectCollection objInfoPerSubEntry = content.getDynamicObjectCollection("objinfopersubentry");
          for (DynamicObject objInfoPer : objInfoPerSubEntry) {
            if (objInfoPer.get("id").equals(evalObjId)) {
              perDataSource = objInfoPer.getString("perdatasource");
              break;
            }
          }
        }
        // realOrCryptonym "1" sets evaldatasource "12", "2" sets "23"; any other value leaves it
        // unset.
        if (HRStringUtils.equals(realOrCryptonym, "1")) {
          evalSubTaskDynamicObject.set("evaldatasource", "12");
        } else if (HRStringUtils.equals(realOrCryptonym, "2")) {
          evalSubTaskDynamicObject.set("evaldatasource", "23");
        }
        evalSubTaskDynamicObject.set("perdatasource", perDataSource);
        evalSubTaskDynamicObject.set(filed, evalObjId);
        evalSubTaskDynamicObject.set("evaltask", evalTaskId);
        evalSubTaskDynamicObject.set("taskcontentid", contenId);

        // statusMap must contain each content of result, or the chained get throws
        // NullPointerException; a missing object id gives a null status.
        String status = statusMap.get(contenId).get(evalObjId);

        evalSubTaskDynamicObject.set("taskstatus", status);
        evalSubTaskDynamicObject.set("starttime", startDate);
        evalSubTaskDynamicObject.set("endtime", new Date());
        // With no evaluator there is a single evaluating body, so it gets the full weight of 100.
        evalSubTaskDynamicObject.set("evalbodyweight", 100);
        // 默认用户无评估者
        if (HRStringUtils.equals(realOrCryptonym, "1")) {
          evalSubTaskDynamicObject.set("evaluatorsource", "1");
          evalSubTaskDynamicObject.set("user", RequestContext.get().getCurrUserId());
        } else {
          evalSubTaskDynamicObject.set("usingaccount", "1");
        }

        // 设置分录参评指标
        DynamicObjectCollection evalColl = evalSubTaskDynamicObject.getDynamicObjectCollection("entryentity");
        List<ResultObjectDTO> resultObjectDTOS = resultEntry.getValue();
        for (ResultObjectDTO resultObj : resultObjectDTOS) {
          // addNew appends an entry, which is then addressed as the last element of the
          // collection.
          evalColl.addNew();
          evalColl.get(evalColl.size() - 1).set("evalindicatorentryid", resultObj.getIndicatorId());
          evalColl.get(evalColl.size() - 1).set("indicatortype", resultObj.getIndicatorType());
          evalColl.get(evalColl.size() - 1).set("indicatorclassify", resultObj.getIndicatorClassify());
          evalColl.get(evalColl.size() - 1).set("singlechoice", resultObj.getSingleChoice());
          evalColl.get(evalColl.size() - 1).set("multiplechoice", resultObj.getMultipleChoice());
          evalColl.get(evalColl.size() - 1).set("numerical", resultObj.getNumerical());
          evalColl.get(evalColl.size() - 1).set("shortanswer", resultObj.getEvaluate());
          evalColl.get(evalColl.size() - 1).set("reason", resultObj.getReason());
        }
        // Content and object id make the map key so callers can find the sub-task built for each.
        saveSubTaskDyMap.put(contenId + "_" + evalObjId, evalSubTaskDynamicObject);
      }
    }
    return saveSubTaskDyMap;
  }

  /**
   * 更新评估子任务的评估内容和状态。
   */
  private List<DynamicObject> updateSubTask(Map<Long, Map<Long, List<ResultObjectDTO>>> result,
      LoginParamDTO loginParam, QFilter qFilter, String filed,
      Map<Long, Map<Long, String>> statusMap, String evaluatorEnum,
      Boolean saveOrSubmit, DynamicObject evalTask) {
    // Selects one existing sub-task per evaluated object, writes the submitted status and answers
    // into it and returns the changed objects. Selection depends on each content's no-login
    // setting, the save/submit flag and a shared evaluator number derived first.
    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
    Set<Entry<Long, Map<Long, List<ResultObjectDTO>>>> contentEntries = result.entrySet();

    // All sub-tasks matching qFilter load once, removed ones included; every later step filters
    // this array in memory.
    DynamicObject[] allEvalSubTaskDyS = BES_EVALSUBTASK_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    // The no-login setting of the first content in result decides how evalNumber is derived; an
    // empty result leaves it 0.
    Long firContentId = contentEntries.stream().findFirst().map(Entry::getKey).orElse(null);
    // 0 means no evaluator number was chosen; a non-zero value later restricts selection to
    // sub-tasks with exactly that evaluatornumber.
    int evalNumber = 0;
    try {
      if (firContentId != null) {
        String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(
            evalTask.getLong("id"), firContentId);
        LOGGER.info("updateSubTask noLoginSettingParam:{}", noLoginSettingParam);
        // Two streams over the same array are needed because a stream can be consumed only once;
        // one feeds the status-B branch, the other the IP branch.
        Stream<DynamicObject> dynamicObjectStream = Arrays.stream(allEvalSubTaskDyS).filter(evalSub -> evalSub.get("removemark").equals(Boolean.FALSE));
        Stream<DynamicObject> noLoginDynamicObjectStream = Arrays.stream(allEvalSubTaskDyS).filter(evalSub -> evalSub.get("removemark").equals(Boolean.FALSE));
        // Evaluator enum "7" narrows both streams to sub-tasks whose evalbodynameanon equals the
        // login's evaluating body.
        if (evaluatorEnum.equals(EvaluatorTypeEnum.ANON_MAIN_BODY.getCode())) {
          String evalBody = loginParam.getEvalBody();
          dynamicObjectStream = dynamicObjectStream.filter(evalSub -> evalSub.getString("evalbodynameanon").equals(evalBody));
          noLoginDynamicObjectStream = noLoginDynamicObjectStream.filter(evalSub -> evalSub.getString("evalbodynameanon").equals(evalBody));
        }
        // For settings "1" and "2", non-removed status-B sub-tasks are grouped by object, each
        // group sorted by evaluatornumber, and evalNumber becomes the largest of the group
        // minimums.
        if (HRStringUtils.equals(noLoginSettingParam, "1") || HRStringUtils.equals(noLoginSettingParam, "2")) {
          dynamicObjectStream = dynamicObjectStream.filter(evalSub -> evalSub.getString("taskstatus").equals(EvalSubTaskStatusEnum.UN_EVALUATE.getCode()));


          Map<Long, List<DynamicObject>> perEvaluator = dynamicObjectStream.sorted(Comparator.comparing(subTask -> subTask.getInt("evaluatornumber")))
              .collect(Collectors.groupingBy(subTask -> subTask.getLong("objinfoperentryid")));
          // Sub-tasks whose per column is 0 are regrouped by the org column, so org objects take
          // part in the same minimum search; both id kinds share one map.
          List<DynamicObject> orgEntry = perEvaluator.remove(0L);
          if (orgEntry != null){
            Map<Long, List<DynamicObject>> orgEvaluator = orgEntry.stream().sorted(Comparator.comparing(subTask -> subTask.getInt("evaluatornumber")))
                .collect(Collectors.groupingBy(subTask -> subTask.getLong("objinfoorgentryid")));
            perEvaluator.putAll(orgEvaluator);
          }
          for (Entry<Long, List<DynamicObject>> eval : perEvaluator.entrySet()) {
            List<DynamicObject> evalValue = eval.getValue();
            if (evalValue != null && evalValue.size() > 0) {
              // The first element is the group's smallest evaluatornumber. Example: object A has
              // [2, 5] and B has [3]; the minima 2 and 3 give evalNumber 3.
              int evaluatorNumber = evalValue.get(0).getInt("evaluatornumber");

              if (evalNumber == 0) {
                evalNumber = evaluatorNumber;
                continue;
              }
              if (evalNumber < evaluatorNumber) {
                evalNumber = evaluatorNumber;
              }

            }
          }
        }

        // For setting "2", a non-B sub-task already sent from the current login IP supplies its
        // evaluatornumber, replacing the value derived above.
        if (HRStringUtils.equals(noLoginSettingParam, "2")) {
          List<DynamicObject> evaluator = noLoginDynamicObjectStream.filter(
                  evalSub -> !evalSub.getString("taskstatus").equals(EvalSubTaskStatusEnum.UN_EVALUATE.getCode()))
              .filter(evalSub -> evalSub.getString("clientip").equals(RequestContext.get().getLoginIP()))
              .collect(Collectors.toList());

          if (evaluator.size() > 0) {
            evalNumber = evaluator.get(0).getInt("evaluatornumber");
          }
        }
      }
    } catch (Exception exception) {
      LOGGER.error("EvalViewDomainServiceImpl.UpdateSubTask error: ", exception);
      throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员。", "EvaluatorValHelper_11", "hrmp-bes-business"));
    }
    for (Entry<Long, Map<Long, List<ResultObjectDTO>>> contentEntry : contentEntries) {

      Long contentId = contentEntry.getKey();
      LOGGER.info("updateSubTask contentId:{},evalNumber:{}", contentId, evalNumber);

      Set<Entry<Long, List<ResultObjectDTO>>> resultEntries = contentEntry.getValue()
          .entrySet();
      // Each content's own setting drives selection below and can differ from the first content's
      // setting used for evalNumber.
      String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(
          evalTask.getLong("id"), contentId);
      LOGGER.info("updateSubTask noLoginSettingParam:{}", noLoginSettingParam);
      List<Long> evalObjIdS = new ArrayList<>(contentEntry.getValue().keySet());
      String evalBody = loginParam.getEvalBody();
      // Candidates are sub-tasks of this content whose object id appears in this content's part of
      // result.
      Stream<DynamicObject> dynamicObjectStream = Arrays.stream(allEvalSubTaskDyS)
          .filter(evalSub -> evalObjIdS.contains(evalSub.getLong(filed)))
          .filter(evalSub -> evalSub.getLong("taskcontentid") == contentId);
      // 针对单对象录入, 子任务未被删除不能被修改
      String responseMode = evalTask.getString("responsemode");
      // Only status-B sub-tasks stay when no evalNumber was derived, for setting "1", or when the
      // task's responsemode is "1".
      if (evalNumber == 0 || HRStringUtils.equals(noLoginSettingParam, "1")
          || HRStringUtils.equals(responseMode, "1")) {
        dynamicObjectStream = dynamicObjectStream.filter(evalSub -> evalSub.getString("taskstatus").equals(EvalSubTaskStatusEnum.UN_EVALUATE.getCode()));
      }
      if (evaluatorEnum.equals(EvaluatorTypeEnum.ANON_MAIN_BODY.getCode())) {

      }

      Map<Long, Optional<DynamicObject>> evalTaskDynMap = new HashMap<>(16);
      // Removed sub-tasks are dropped here, whatever branch follows.
      dynamicObjectStream = dynamicObjectStream.filter(evalSub -> evalSub.get("removemark").equals(Boolean.FALSE));

      List<DynamicObject> evalSubTaskDYS = dynamicObjectStream.collect(Collectors.toList());
      if (saveOrSubmit) {
        // Submit with setting "4": per object, the first sub-task whose evaluatornumber text
        // equals the login's evalNum; objects without one are skipped later.
        if (HRStringUtils.equals("4", noLoginSettingParam)) {
          String evalNum = loginParam.getEvalNum();
          Map<Long, DynamicObject> groupedMap = evalSubTaskDYS.stream()
              .filter(subTask -> subTask.getString("evaluatornumber").equals(evalNum))
              .collect(Collectors.toMap(subTask -> subTask.getLong(filed), subTask -> subTask,
                  (existing, replacement) -> existing));

          Map<Long, Optional<DynamicObject>> evalSubTaskDynMap = groupedMap.entrySet()
              .stream()
              .collect(Collectors.toMap(Map.Entry::getKey, entry -> Optional.ofNullable(entry.getValue())));

          evalTaskDynMap.putAll(evalSubTaskDynMap);
        } else {
          // Other submits: per object, the sub-task with the lowest evaluatornumber, replaced by
          // exact evalNumber matches when evalNumber is non-zero.
          Map<Long, Optional<DynamicObject>> evalSubTaskDynMap = evalSubTaskDYS.stream()
              .collect(
                  Collectors.groupingBy(
                      dy -> dy.getLong(filed),
                      Collectors.minBy(Comparator.comparingLong(subTask -> subTask.getLong("evaluatornumber")))
                  )
              );

          if (evalNumber != 0) {

            int finalEvalNumber = evalNumber;
            evalSubTaskDynMap = evalSubTaskDYS.stream()
                .filter(subTask -> subTask.getInt("evaluatornumber") == finalEvalNumber)
                .collect(Collectors.toMap(
                    dy -> dy.getLong(filed),
                    Optional::of,
                    (existing, replacement) -> existing
                ));
          }


          // 提交时为每个评估对象新建子任务
          Map<Long, Optional<DynamicObject>> tempEvalSubTaskDynMap = Maps.newHashMapWithExpectedSize(
              evalSubTaskDynMap.size());
          // Only the keys are used: each selected object gets a brand-new empty sub-task, so a
          // submit creates new records and the found sub-tasks only decide which objects get one.
          for (Long evalObjId : evalSubTaskDynMap.keySet()) {
            DynamicObject subTaskDynamicObject = BES_EVALSUBTASK_HELPER.generateEmptyDynamicObject();
            tempEvalSubTaskDynMap.put(evalObjId, Optional.of(subTaskDynamicObject));
          }
          evalTaskDynMap.putAll(tempEvalSubTaskDynMap);
        }
      } else if ("3".equals(noLoginSettingParam) || "4".equals(noLoginSettingParam)) {
        String evalNum = loginParam.getEvalNum();
        Map<Long, DynamicObject> groupedMap = evalSubTaskDYS.stream()
            .filter(subTask -> subTask.getString("evaluatornumber").equals(evalNum))
            .collect(Collectors.toMap(subTask -> subTask.getLong(filed), subTask -> subTask,
                (existing, replacement) -> existing));

        Map<Long, Optional<DynamicObject>> evalSubTaskDynMap = groupedMap.entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> Optional.ofNullable(entry.getValue())));

        evalTaskDynMap.putAll(evalSubTaskDynMap);
      } else {
        // Other saves reuse the sub-task numbered evalNumber, or the lowest-numbered one when
        // evalNumber is 0.
        if (evalNumber != 0) {
          int finalEvalNumber = evalNumber;
          Map<Long, Optional<DynamicObject>> evalSubTaskDynMap = evalSubTaskDYS.stream()
              .filter(subTask -> subTask.getInt("evaluatornumber") == finalEvalNumber)
              .collect(Collectors.toMap(dy -> dy.getLong(filed), Optional::of, (existing, replacement) -> existing));
          evalTaskDynMap.putAll(evalSubTaskDynMap);
        } else {
          // groupingBy only creates groups that have members, so every minBy Optional here holds a
          // value.
          Map<Long, Optional<DynamicObject>> evalSubTaskDynMap = evalSubTaskDYS.stream()
              .collect(
                  Collectors.groupingBy(
                      dy -> dy.getLong(filed),
                      Collectors.minBy(Comparator.comparingLong(subTask -> subTask.getLong("evaluatornumber")))
                  )
              );
          evalTaskDynMap.putAll(evalSubTaskDynMap);
        }
      }


      // One timestamp is shared by every sub-task ended in this content.
      Date endDate = new Date();
      // 更新评估子任务
      for (Entry<Long, List<ResultObjectDTO>> resultEntry : resultEntries) {
        Long evalObjId = resultEntry.getKey();
        LOGGER.info("UpdateSubTask doUpdateProperty evalObjId:{}", evalObjId);
        // Objects with no selected sub-task are skipped without error.
        if (Objects.nonNull(evalTaskDynMap.get(evalObjId))) {
          DynamicObject evalTaskDyn = evalTaskDynMap.get(evalObjId).get();
          LOGGER.info("UpdateSubTask doUpdateProperty evalSubTaskId:{}",
              evalTaskDyn.getLong("id"));
          // statusMap must contain this content id, or the chained get throws
          // NullPointerException.
          String status = statusMap.get(contentId).get(evalObjId);
          LOGGER.info("UpdateSubTask doUpdateProperty status:{}", status);
          evalTaskDyn.set("taskstatus", status);
          // End time is set only for statuses other than B; a B status leaves the stored end time
          // as it was.
          if (!HRStringUtils.equals(status, EvalSubTaskStatusEnum.UN_EVALUATE.getCode())) {
            evalTaskDyn.set("endtime", endDate);
          }
          evalTaskDyn.set("evaltask_id", evalTask.getLong("id"));
          evalTaskDyn.set("taskcontentid", contentId);
          evalTaskDyn.set("evalbodynameanon", evalBody);
          evalTaskDyn.set(filed, evalObjId);

          DynamicObjectCollection evalColl = evalTaskDyn.getDynamicObjectCollection("entryentity");
          List<ResultObjectDTO> resultObjectDTOS = resultEntry.getValue();
          // Answers are indexed by indicator id; duplicates keep the first.
          Map<Long, ResultObjectDTO> resultObjectDTOMap = resultObjectDTOS.stream().collect(
              Collectors.toMap(ResultObjectDTO::getIndicatorId, Function.identity(),
                  (v1, v2) -> v1));

          // Existing entries are updated in place by indicator id; a null short answer is stored
          // as a single space.
          for (DynamicObject dynObj : evalColl) {
            long evalIndicatorEntryId = dynObj.getLong("evalindicatorentryid");
            ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(evalIndicatorEntryId);
            if (Objects.nonNull(resultObjectDTO)) {
              dynObj.set("singlechoice", resultObjectDTO.getSingleChoice());
              dynObj.set("multiplechoice", resultObjectDTO.getMultipleChoice());
              dynObj.set("numerical", resultObjectDTO.getNumerical());
              dynObj.set("shortanswer", resultObjectDTO.getEvaluate() == null ? " ": resultObjectDTO.getEvaluate());
              dynObj.set("reason", resultObjectDTO.getReason());
            }
          }

          // On submit every answer without an entry yet is appended as a new entry, which is how
          // the brand-new sub-tasks from the submit branch receive their entries.
          if (saveOrSubmit) {
            // 设置分录参评指标
            for (Entry<Long, ResultObjectDTO> longResultObjectDTOEntry : resultObjectDTOMap.entrySet()) {
              ResultObjectDTO resultObjectDTO = longResultObjectDTOEntry.getValue();
              if (evalColl.stream().anyMatch(dy -> dy.getLong("evalindicatorentryid") == longResultObjectDTOEntry.getKey())) {
                continue;
              }

              DynamicObject dynamicObject = evalColl.addNew();
              dynamicObject.set("evalindicatorentryid", longResultObjectDTOEntry.getKey());
              dynamicObject.set("indicatortype", resultObjectDTO.getIndicatorType());
              dynamicObject.set("indicatorclassify", resultObjectDTO.getIndicatorClassify());
              dynamicObject.set("singlechoice", resultObjectDTO.getSingleChoice());
              dynamicObject.set("multiplechoice", resultObjectDTO.getMultipleChoice());
              dynamicObject.set("numerical", resultObjectDTO.getNumerical());
              dynamicObject.set("shortanswer", resultObjectDTO.getEvaluate());
              dynamicObject.set("reason", resultObjectDTO.getReason());
            }
          }

          evalTaskDyn.set("entryentity", evalColl);
          // Settings "2" and "4" have the sub-task service record IP information on the sub-task.
          if (HRStringUtils.equals(noLoginSettingParam, "2") || HRStringUtils.equals(
              noLoginSettingParam, "4")) {
            EVAL_SUBTASK_DOMAIN_SERVICE.setIPInfo(evalTaskDyn);
          }
          dynamicObjectCollection.add(evalTaskDyn);
        }
      }
    }
    // Copied into a plain list for the caller.
    return new ArrayList<>(dynamicObjectCollection);
  }

  @Override
  public List<DynamicObject> mulUpdateSubTaskResultEntry(String evaluatorEnum, String evalObjType,
      LoginParamDTO loginParam, Map<Long, Map<Long, List<ResultObjectDTO>>> result,
      Map<Long, Map<Long, String>> statusMap, DynamicObject evalTask,
      DynamicObject content, Boolean saveOrSubmit) {

    // 获取入参
    Long evalTaskId = loginParam.getEvalTaskId();
    // contentId comes from the content argument and evalTaskId from loginParam, not from the
    // evalTask object.
    Long contentId = content.getLong("id");

    QFilter qFilter = new QFilter("evaltask", QCP.equals, evalTaskId);
    QFilter evaluatorQFilter = null;
    Long evaluatorId = loginParam.getEvaluatorId();
    String filed;
    // Only "10" selects the per object column; every other type selects the org column.
    if (HRStringUtils.equals(evalObjType, "10")) {
      filed = "objinfoperentryid";
    } else {
      filed = "objinfoorgentryid";
    }
    String realOrCryptonym = evalTask.getString("realorcryptonym");
    String evaluatorIdType = loginParam.getEvaluatorIdType();
    String evaluatorType = loginParam.getEvaluatorType();
    // Id type "0" filters by internal person for evaluator type "1" or outsider entry for "2"; id
    // type "1" matches evalorouttel and "2" matches accountanon with the login's evaluator value;
    // other combinations leave the filter null.
    if (HRStringUtils.equals(evaluatorIdType, "0")) {
      // 暂时支持部分真实评估者
      if (HRStringUtils.equals(evaluatorType, "1")) {
        evaluatorQFilter = new QFilter("evalinternalper", QCP.equals, evaluatorId);
      } else if (HRStringUtils.equals(evaluatorType, "2")) {
        evaluatorQFilter = new QFilter("evaloutsiderentryid", QCP.equals, evaluatorId);
      }
    } else if (HRStringUtils.equals(evaluatorIdType, "1")) {
      evaluatorQFilter = new QFilter("evalorouttel", QCP.equals, loginParam.getEvaluator());
    } else if (HRStringUtils.equals(evaluatorIdType, "2")) {
      evaluatorQFilter = new QFilter("accountanon", QCP.equals, loginParam.getEvaluator());
    }

    List<DynamicObject> subTaskList;
    // Enum "1" or "4" builds new sub-tasks; every other value updates existing ones.
    if (HRStringUtils.equals(evaluatorEnum, EvaluatorTypeEnum.REAL_NO_EVALUATOR.getCode()) || HRStringUtils.equals(evaluatorEnum, EvaluatorTypeEnum.ANON_NO_EVALUATOR.getCode())) {
      // 创建评估子任务
      long start = System.currentTimeMillis();
      // createSubTask only builds objects; the list returned here still has to be saved by the
      // caller.
      Map<String, DynamicObject> saveSubTaskDyMap = createSubTask(result, evalObjType, content,
          evalTaskId, realOrCryptonym, contentId, statusMap, evalTask);
      LOGGER.info("EvalViewDomainServiceImpl.createSubTask end. time is: {} ms.", System.currentTimeMillis() - start);
      subTaskList = new ArrayList<>(saveSubTaskDyMap.values());
      LOGGER.info("EvalViewDomainServiceImpl.noEvaluatorGeneratorSubTask end. time is: {} ms.", System.currentTimeMillis() - start);

    } else {
      // Only enums "2", "3", "5" and "6" restrict the query to the current evaluator; for the rest
      // qFilter holds only the task id.
      if (HRStringUtils.equals(evaluatorEnum, EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY.getCode()) || HRStringUtils.equals(evaluatorEnum, EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY.getCode())
          || HRStringUtils.equals(evaluatorEnum, EvaluatorTypeEnum.REAL_USER_MAIN_BODY.getCode()) || HRStringUtils.equals(evaluatorEnum, EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY.getCode())) {
        qFilter.and(evaluatorQFilter);
      }
      long start = System.currentTimeMillis();
      // updateSubTask loads sub-tasks for the whole task under qFilter and narrows them per
      // content itself.
      subTaskList= updateSubTask(result, loginParam, qFilter, filed, statusMap,
          evaluatorEnum, saveOrSubmit, evalTask);
      LOGGER.info("EvalViewDomainServiceImpl.anonMainBodyUpdateSubTask end. time is: {} ms.", System.currentTimeMillis() - start);
    }
    return subTaskList;
  }
  /**
   * 根据评估对象获取对应评估子任务
   *
   * @param evalContent 评估对象任务
   * @param evalSubStatusMap 评估子项id：评估子项状态
   * @return List<DynamicObject> 评估对象分录
   */
  public List<DynamicObject> getEvalObjByEntryIdForUpgrade(DynamicObject evalContent,
      Map<Long, String> evalSubStatusMap) {
    // Same filtering and sorting as getEvalObjByEntryId; it is not marked @Override.
    if (evalContent == null) {
      return null;
    }
    // 格式化objEid
    String subEntry = "objinfopersubentry";
    if (HRStringUtils.equals(evalContent.getString("evaledobjtype"), "20")) {
      subEntry = "objinfoorgsubentry";
    }
    // A copy is taken, so the filtering and sorting below never change the content's own
    // collection.
    List<DynamicObject> evalObjEntry = new ArrayList<>(
        evalContent.getDynamicObjectCollection(subEntry));
    if (!CollectionUtils.isEmpty(evalSubStatusMap)) {
      evalObjEntry = evalContent
          .getDynamicObjectCollection(subEntry)
          .stream().filter(dy -> evalSubStatusMap.containsKey(dy.getLong("id")))
          .collect(Collectors.toList());
    }

    // Only type "10" is re-sorted by seq; org entries keep their stored order.
    if (HRStringUtils.equals(evalContent.getString("evaledobjtype"), "10")) {
      evalObjEntry = evalObjEntry.stream().sorted(Comparator.comparing(dyn -> dyn.getLong("seq"))).collect(Collectors.toList());
    }
    return evalObjEntry;
  }


  /**
   * 根据评估任务及评估内容获取评估对象
   *
   * @param evalTask     评估任务
   * @return 评估内容及评估对象对应关系
   */
  @Override
  public List<Pair<DynamicObject, List<DynamicObject>>> getAllEvalObjByEvalTask(DynamicObject evalTask) {
    // Null task gives null.
    if (evalTask == null) {
      return null;
    }
    // 评估内容
    DynamicObjectCollection contentEntry = evalTask.getDynamicObjectCollection("contententryentity");
    // 评估对象集合
    List<Pair<DynamicObject, List<DynamicObject>>> evalObjList = new ArrayList<>(contentEntry.size());

    // Each content entry is paired with a copy of its per or org object entries, chosen by
    // evaledobjtype, in stored order with no filtering or sorting.
    for (DynamicObject content : contentEntry) {
      // 格式化objEid
      String subEntry = "objinfopersubentry";
      if (HRStringUtils.equals(content.getString("evaledobjtype"), "20")) {
        subEntry = "objinfoorgsubentry";
      }
      List<DynamicObject> evalObjEntry = new ArrayList<>(content.getDynamicObjectCollection(
          subEntry));
      Pair<DynamicObject, List<DynamicObject>> pair = Pair.of(content, evalObjEntry);
      evalObjList.add(pair);
    }
    return evalObjList;
  }

  @Override
  public void updateEvalObjByEntry(Long evalTaskId, Long evalContentId, String evalObjType,
      Long evalObjId, Map<Long, List<ResultObjectDTO>> result,
      Object... statusParam) {
    // 根据任务、内容、状态查询所有的评估子任务
    QFilter qFilter = new QFilter("evaltask", QCP.equals, evalTaskId);
    // Narrows to one object of one content; unlike the read methods, removemark=false is always
    // added, even when the status field is clientip.
    qFilter.and(new QFilter("taskcontentid", QCP.equals, evalContentId));
    String filed;
    if (HRStringUtils.equals(evalObjType, "10")) {
      filed = "objinfoperentryid";
    } else {
      filed = "objinfoorgentryid";
    }
    // 评估对象的id
    qFilter.and(new QFilter(filed, QCP.equals, evalObjId));
    // 状态
    if (statusParam != null && statusParam.length == 2) {
      qFilter.and(new QFilter(statusParam[0].toString(), QCP.equals, statusParam[1]));
    }
    qFilter.and(new QFilter("removemark", QCP.equals, Boolean.FALSE));
    // Full object is loaded because the answers live in its entryentity collection.
    DynamicObject evalTaskDyn = BES_EVALSUBTASK_HELPER.loadDynamicObject(qFilter);
    // Nothing happens when no sub-task is found or result is empty; result must hold evalObjId,
    // since its list is iterated directly.
    if (Objects.nonNull(evalTaskDyn) && result.size() > 0) {
      DynamicObjectCollection evalColl = evalTaskDyn.getDynamicObjectCollection("entryentity");
      List<ResultObjectDTO> resultObjectDTOS = result.get(evalObjId);
      // Each entry is matched against every answer by indicator id; entries without a matching
      // answer keep their old values.
      for (DynamicObject dynObj : evalColl) {
        for (ResultObjectDTO resultObj : resultObjectDTOS) {
          if (dynObj.getLong("evalindicatorentryid") == resultObj.getIndicatorId()) {
            dynObj.set("singlechoice", resultObj.getSingleChoice());
            dynObj.set("multiplechoice", resultObj.getMultipleChoice());
            dynObj.set("numerical", resultObj.getNumerical());
            dynObj.set("shortanswer", resultObj.getEvaluate());
            dynObj.set("reason", resultObj.getReason());
          }
        }
      }
      // Only this method persists a sub-task itself; the other write paths return objects for the
      // caller.
      BES_EVALSUBTASK_HELPER.saveOne(evalTaskDyn);
    }
  }
}
