/*
 * Builds unsaved tracking records for one evaluation task content: evaluated objects (person or
 * organization), real evaluators (internal employees and outsiders) and anonymous evaluators. Each
 * record type follows the same path. A blank object comes from the matching entity service.
 * Type-specific fields are copied from a content sub-entry. trackEvalObjCommonProp or
 * trackEvaluatorObjCommonProp stamps the shared header, and setResScoreSubEntry pre-creates empty
 * result rows from the content's indicators and groups. The task and content objects are shared
 * state read by every generator. Prefetched employee data is needed only when internal evaluators
 * are filled in. Each public generator is independent, and each returns an empty list when the
 * task or content codes do not select it.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;
import kd.hrmp.bes.common.enums.ObjEvaluatorTaskStatusEnum;
import kd.hrmp.bes.common.utils.DynamicObjectIdUtils;
import kd.hrmp.bes.common.utils.NumUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 生成跟踪对象
 */
public class TrackObjGenerator {
    
    /**
     * Used only to record internal evaluators whose prefetched employee or user data is missing.
     */
    private static final Log log = LogFactory.getLog(TrackObjGenerator.class);
    
    /**
     * The four entity services are used here only to create blank objects of their entity types;
     * nothing in this class saves the generated objects.
     */
    private final TrackEvalObjPerEntityService evalObjPerEntityService =
            BesServiceFactory.getService(TrackEvalObjPerEntityService.class);
    
    private final TrackEvalObjOrgEntityService evalObjOrgEntityService =
            BesServiceFactory.getService(TrackEvalObjOrgEntityService.class);
    
    private final TrackEvaluatorRealEntityService evaluatorRealEntityService =
            BesServiceFactory.getService(TrackEvaluatorRealEntityService.class);
    
    private final TrackEvaluatorAnonEntityService evaluatorAnonEntityService =
            BesServiceFactory.getService(TrackEvaluatorAnonEntityService.class);
    
    /**
     * Every generator reads evalTaskObj and evalContentObj at call time, so swapping them through
     * the setters changes what later calls produce.
     */
    private DynamicObject evalTaskObj;
    private DynamicObject evalContentObj;
    /**
     * Read only by trackEvaluatorRealEmpProp.
     */
    private EvalTaskDependOnDbData evalTaskDependOnDbData;
    
    public TrackObjGenerator(DynamicObject evalTaskObj,
                             DynamicObject content, EvalTaskDependOnDbData evalTaskDependOnDbData) {
        this.evalTaskObj = evalTaskObj;
        this.evalContentObj = content;
        this.evalTaskDependOnDbData = evalTaskDependOnDbData;
    }
    
    /**
     * This constructor leaves evalTaskDependOnDbData null, so an instance built with it must not
     * reach trackEvaluatorRealEmpProp. That rules out genTrackEvaluatorReal when internal
     * evaluators are listed, and it rules out genTrackEvaluatorRealByEvalSubTask.
     */
    public TrackObjGenerator(DynamicObject evalTaskObj,
                             DynamicObject content) {
        this.evalTaskObj = evalTaskObj;
        this.evalContentObj = content;
    }
    
    public DynamicObject getEvalTaskObj() {
        return evalTaskObj;
    }
    
    public void setEvalTaskObj(DynamicObject evalTaskObj) {
        this.evalTaskObj = evalTaskObj;
    }
    
    public DynamicObject getEvalContentObj() {
        return evalContentObj;
    }
    
    public void setEvalContentObj(DynamicObject evalContentObj) {
        this.evalContentObj = evalContentObj;
    }
    
    /**
     * 任务生成跟踪对象（个人）
     */
    public List<DynamicObject> genTrackEvalObjPer() {
        // Only evaledobjtype code "10" produces person records; any other value, including null,
        // returns an immutable empty list that callers cannot add to.
        String evalObjType = getEvalContentObj().getString("evaledobjtype");
        if (!"10".equals(evalObjType)) {
            return Collections.emptyList();
        }
        DynamicObjectCollection objInfoPerSubEntry
                = getEvalContentObj().getDynamicObjectCollection("objinfopersubentry");
        List<DynamicObject> trackEvalObjPer =
                Lists.newArrayListWithExpectedSize(objInfoPerSubEntry.size());
        // Produces one tracked object per person sub-entry row, in row order. The per-person
        // fields and the common header write disjoint properties, and the result rows are built
        // last from the content's indicators.
        for (DynamicObject objInfoPer : objInfoPerSubEntry) {
            DynamicObject evalObjPerEntity = evalObjPerEntityService.generateEmptyDynamicObject();
            trackEvalObjPerProp(objInfoPer, evalObjPerEntity);
            trackEvalObjCommonProp(evalObjPerEntity);
            setResScoreSubEntry(evalObjPerEntity);
            trackEvalObjPer.add(evalObjPerEntity);
        }
        return trackEvalObjPer;
    }
    
    /**
     * 跟踪对象 通用属性赋值
     *
     * @param evalObjEntity 跟踪对象
     */
    private void trackEvalObjCommonProp(DynamicObject evalObjEntity) {
        // Every object generated from the same content gets the same number and name, taken from
        // contentcode and contentname. The status is always set to code "A".
        evalObjEntity.set("number", evalContentObj.getString("contentcode"));
        evalObjEntity.set("name", evalContentObj.get("contentname"));
        evalObjEntity.set("evaltask", evalTaskObj);
        evalObjEntity.set("taskcontentid", evalContentObj.getLong("id"));
        evalObjEntity.set("evalstatus", ObjEvaluatorTaskStatusEnum.IN_PROGRESS.getCode());
        evalObjEntity.set("initiator", evalTaskObj.get("creator"));
    }
    
    /**
     * 评估人 通用属性赋值
     *
     * @param evalObjEntity 评估人
     */
    private void trackEvaluatorObjCommonProp(DynamicObject evalObjEntity) {
        // Evaluators receive the same header fields as tracked objects; evaluatorEmp later
        // overwrites number with a task-and-content value.
        evalObjEntity.set("number", evalContentObj.getString("contentcode"));
        evalObjEntity.set("name", evalContentObj.get("contentname"));
        evalObjEntity.set("evaltask", evalTaskObj);
        evalObjEntity.set("taskcontentid", evalContentObj.getLong("id"));
        evalObjEntity.set("evalstatus", ObjEvaluatorTaskStatusEnum.IN_PROGRESS.getCode());
        evalObjEntity.set("initiator", evalTaskObj.get("creator"));
    }
    
    /**
     * 指标得分子实体
     */
    private void setResScoreSubEntry(DynamicObject evalObjEntity) {
        // 对象定义指标
        DynamicObjectCollection indicatorSubEntry = evalContentObj.getDynamicObjectCollection("indicatorsubentry");
        // 对象定义指标-选项 子实体
        DynamicObjectCollection optSubEntry = evalContentObj.getDynamicObjectCollection("optsubentry");
        // Groups option rows by their indicator id so each indicator's options are found with one
        // lookup. Indicators without option rows are absent from this map.
        Map<Long, List<DynamicObject>> optIndicatorMap = optSubEntry.stream()
                .collect(Collectors.groupingBy((obj) -> obj.getLong("indicator")));
        // Reads the template's indicator evaluation type through the dotted path into the
        // referenced template, so the content must carry that reference.
        String indicatorEvalType = getEvalContentObj().getString("evaltemp.indicatorevaltype");
        
        // 主观问答题 子实体
        DynamicObjectCollection noScoreEntry = evalObjEntity.getDynamicObjectCollection("noscoreentry");
    
        // 指标评估结果子实体
        DynamicObjectCollection scoreEntry = evalObjEntity.getDynamicObjectCollection("scoreentry");
    
        // Each indicator adds rows according to its type. Type "B" adds one no-score row per
        // option, and "C" adds one score row. Type "A" adds either one score row or option rows,
        // depending on the check below. Any other type adds nothing.
        for (DynamicObject indicatorObj : indicatorSubEntry) {
            String indicatorType = indicatorObj.getString("indicatortype");
            String areaCode = indicatorObj.getString("areacode");
            if ("B".equals(indicatorType)) {
                addResForNoScore(optIndicatorMap, indicatorObj, noScoreEntry, indicatorType);
            }
            if ("C".equals(indicatorType)) {
                addResForScore(indicatorObj, scoreEntry);
            }
            // For example, with areacode "0" and indicatorevaltype "20" the indicator gets a score
            // row. With indicatorevaltype "10", or any areacode other than "0", it gets one row
            // per option instead.
            if ("A".equals(indicatorType)) {
                // 模板指标评估方式不为10且指标域编码为0时，按打分处理
                if (!("10".equals(indicatorEvalType))
                        && "0".equals(areaCode)) {
                    addResForScore(indicatorObj, scoreEntry);
                    continue;
                }
                addResForNoScore(optIndicatorMap, indicatorObj, noScoreEntry, indicatorType);
            }
        }
        // 评估组得分子实体
        DynamicObjectCollection taskGroupEntry = evalContentObj.getDynamicObjectCollection("groupsubentry");
        // Only groups whose groupareacode is "0" get a group score row. The set drops duplicate
        // ids, and the order of the resulting rows is not guaranteed.
        Set<Long> groupIdSet = taskGroupEntry.stream()
                .filter(group -> "0".equals(group.getString("groupareacode")))
                .map((group) -> group.getLong("id"))
                .collect(Collectors.toSet());
        
        DynamicObjectCollection groupEntry = evalObjEntity.getDynamicObjectCollection("groupscoreentry");
        for (Long groupId : groupIdSet) {
            // Each group row holds only the group entry id; addNew appends it to the collection
            // directly.
            DynamicObject newGroup = groupEntry.addNew();
            newGroup.set("groupentryid", groupId);
        }
    }
    
    /**
     * Copies every option row of the indicator into noScoreEntry, keeping the option's id,
     * indicator, sequence and name.
     */
    private void addResForNoScore(Map<Long, List<DynamicObject>> optIndicatorMap,
                                  DynamicObject indicatorObj,
                                  DynamicObjectCollection noScoreEntry,
                                  String indicatorType) {
        long indicatorId = indicatorObj.getLong("id");
        List<DynamicObject> optObjList = optIndicatorMap.get(indicatorId);
        // An indicator with no option rows adds nothing to noScoreEntry.
        if (CollectionUtils.isEmpty(optObjList)) {
            return;
        }
        DynamicObjectType noScoreEntryType = noScoreEntry.getDynamicObjectType();
        for (DynamicObject optEntryObj : optObjList) {
            // Each new row is created from the target collection's own type so its properties
            // match that entry's schema before it is appended.
            DynamicObject optSubEntryNewObj = new DynamicObject(noScoreEntryType);
            optSubEntryNewObj.set("evalindicatorentryid", optEntryObj.get("id"));
            optSubEntryNewObj.set("indicator", optEntryObj.get("indicator"));
            optSubEntryNewObj.set("optsindicaseq", optEntryObj.get("optsindicaseq"));
            optSubEntryNewObj.set("optname", optEntryObj.get("optname"));
            // Stores the caller's indicator type, "A" or "B", on each option row.
            optSubEntryNewObj.set("indicatortype", indicatorType);
            noScoreEntry.add(optSubEntryNewObj);
        }
    }
    
    /**
     * Adds one score row per indicator, linked by the indicator's id, with the indicator weight
     * copied across.
     */
    private void addResForScore(DynamicObject indicatorObj, DynamicObjectCollection scoreEntry) {
        DynamicObjectType scoreEntryType = scoreEntry.getDynamicObjectType();
        DynamicObject scoreSubEntryNewObj = new DynamicObject(scoreEntryType);
        scoreSubEntryNewObj.set("scoreevalindientryid", indicatorObj.get("id"));
        BigDecimal weight = indicatorObj.getBigDecimal("weight");
        // compareTo ignores scale, so 0 and 0.00 both count as zero. A zero weight becomes 100,
        // while a weight of 30 is kept as 30.
        if (weight.compareTo(BigDecimal.ZERO) == 0) {
            weight = new BigDecimal(100);
        }
        scoreSubEntryNewObj.set("weight", weight);
        scoreEntry.add(scoreSubEntryNewObj);
    }
    
    
    /**
     * 任务生成跟踪对象（机构）
     */
    public List<DynamicObject> genTrackEvalObjOrg() {
        // Mirrors genTrackEvalObjPer for evaledobjtype code "20", drawing on the organization
        // sub-entry rows instead.
        String evalObjType = getEvalContentObj().getString("evaledobjtype");
        if (!"20".equals(evalObjType)) {
            return Collections.emptyList();
        }
        DynamicObjectCollection objInfoOrgSubEntry
                = getEvalContentObj().getDynamicObjectCollection("objinfoorgsubentry");
        List<DynamicObject> trackEvalObjOrg =
                Lists.newArrayListWithExpectedSize(objInfoOrgSubEntry.size());
        for (DynamicObject objInfoOrg : objInfoOrgSubEntry) {
            DynamicObject evalObjOrgEntity = evalObjOrgEntityService.generateEmptyDynamicObject();
            trackEvalObjOrgProp(objInfoOrg, evalObjOrgEntity);
            trackEvalObjCommonProp(evalObjOrgEntity);
            setResScoreSubEntry(evalObjOrgEntity);
            trackEvalObjOrg.add(evalObjOrgEntity);
        }
        return trackEvalObjOrg;
    }
    
    /**
     * 跟踪对象（个人） 属性赋值
     *
     * @param objInfoPer       对象定义子实体（个人）
     * @param evalObjPerEntity 跟踪对象（个人）
     */
    private void trackEvalObjPerProp(DynamicObject objInfoPer, DynamicObject evalObjPerEntity) {
        // objinfoperentryid links the tracked object back to the content row it came from; the
        // remaining fields are copied unchanged.
        evalObjPerEntity.set("objinfoperentryid", objInfoPer.get("id"));
        evalObjPerEntity.set("headsculpture", objInfoPer.get("headsculpture"));
        evalObjPerEntity.set("pernumber", objInfoPer.get("pernumber"));
        evalObjPerEntity.set("pername", objInfoPer.get("pername"));
        evalObjPerEntity.set("telephone", objInfoPer.get("telephone"));
        evalObjPerEntity.set("email", objInfoPer.get("email"));
        evalObjPerEntity.set("percompany", objInfoPer.get("percompany"));
        evalObjPerEntity.set("peradminorg", objInfoPer.get("peradminorg"));
        evalObjPerEntity.set("perposition", objInfoPer.get("perposition"));
        evalObjPerEntity.set("perjob", objInfoPer.get("perjob"));
        evalObjPerEntity.set("perdatasource", objInfoPer.get("perdatasource"));
    }
    
    /**
     * 跟踪对象（机构） 属性赋值
     *
     * @param objInfoOrg       对象定义子实体（机构）
     * @param evalObjOrgEntity 跟踪对象（机构）
     */
    private void trackEvalObjOrgProp(DynamicObject objInfoOrg, DynamicObject evalObjOrgEntity) {
        // objinfoorgentryid links the tracked object back to its organization row; the remaining
        // fields are copied unchanged.
        evalObjOrgEntity.set("objinfoorgentryid", objInfoOrg.get("id"));
        evalObjOrgEntity.set("orgnumber", objInfoOrg.get("orgnumber"));
        evalObjOrgEntity.set("orgname", objInfoOrg.get("orgname"));
        evalObjOrgEntity.set("institutionaltype", objInfoOrg.get("institutionaltype"));
        evalObjOrgEntity.set("parmanageorg", objInfoOrg.get("parmanageorg"));
        evalObjOrgEntity.set("registerdate", objInfoOrg.get("registerdate"));
        evalObjOrgEntity.set("subcompany", objInfoOrg.get("subcompany"));
    }
    
    /**
     * 跟踪评估人（真实） 属性赋值
     *
     * @param evaluatorRealObj    评估人（真实） 动态对象
     * @param evalRealEntryObj    对象定义子实体动态对象
     */
    private void trackEvaluatorRealProp(DynamicObject evaluatorRealObj, DynamicObject evalRealEntryObj) {
        // Copies evaluator body and weight from the content row and stores the row id as
        // evaluatorrealentryid.
        evaluatorRealObj.set("evalbody", evalRealEntryObj.get("evalbody"));
        evaluatorRealObj.set("evalbodyweightreal", evalRealEntryObj.get("evalbodyweightreal"));
        evaluatorRealObj.set("evaluatorrealentryid", evalRealEntryObj.get("id"));
    }
    
    /**
     * 跟踪评估人（匿名） 属性赋值
     *
     * @param evaluatorAnonObj    评估人（匿名） 动态对象
     * @param evalSeq              评估人编号：seq
     */
    private void trackEvaluatorAnonSeq(DynamicObject evaluatorAnonObj, int evalSeq) {
        // The evaluator number comes from the sequence passed in, via NumUtil.formatNumber. Every
        // numbered anonymous evaluator starts with qrcodestatus "A".
        evaluatorAnonObj.set("evaluatornumber", NumUtil.formatNumber(evalSeq));
        evaluatorAnonObj.set("qrcodestatus", "A");
    }
    
    /**
     * 跟踪评估人（匿名） 属性赋值
     *
     * @param evaluatorAnonObj    评估人（匿名） 动态对象
     * @param anonEvalEntry        匿名评估主体子实体
     */
    private void trackEvaluatorAnonEntry(DynamicObject evaluatorAnonObj, DynamicObject anonEvalEntry) {
        // Copies body-level values, so all evaluators generated for one anonymous body row share
        // the same body name, weight, account and body sequence.
        evaluatorAnonObj.set("evaluatoranonentryid", anonEvalEntry.get("id"));
        evaluatorAnonObj.set("evalbodynameanon", anonEvalEntry.get("evalbodynameanon"));
        evaluatorAnonObj.set("evalbodyweightanon", anonEvalEntry.get("evalbodyweightanon"));
        evaluatorAnonObj.set("accountanon", anonEvalEntry.get("accountanon"));
        evaluatorAnonObj.set("evalmainbodyseq", anonEvalEntry.get("evalmainbodyseq"));
    }
    
    /**
     * 跟踪评估人（真实）内部人员 属性赋值
     *
     * @param evaluatorRealObj    评估人（真实） 动态对象
     * @param employee             人员
     */
    private void trackEvaluatorRealEmpProp(DynamicObject evaluatorRealObj, DynamicObject employee) {
        // 评估人来源
        evaluatorRealObj.set("evaluatorsource", "1");
        // 内部人员
        evaluatorRealObj.set("evalinternalper", employee);
        // Relies on prefetched data keyed by employee id; see the two-argument constructor.
        Map<Long, Map<String, Object>> employeeInfoMap = evalTaskDependOnDbData.getEmployeeInfoMap();
        // On an early return only evaluatorsource and evalinternalper are set, leaving the contact
        // and organization fields and the user empty.
        if (MapUtils.isEmpty(employeeInfoMap)) {
            log.error("TrackObjGenerator.trackEvaluatorRealEmpProp employeeInfoMap null: {}", employee.getLong("id"));
            return;
        }
        // An employee absent from the prefetched map is logged and left without contact or user
        // fields.
        Map<String, Object> oneEmployeeInfoMap = employeeInfoMap.get(employee.getLong("id"));
        if (MapUtils.isEmpty(oneEmployeeInfoMap)) {
            log.error("TrackObjGenerator.trackEvaluatorRealEmpProp empposorgrel null: {}", employee.getLong("id"));
            return;
        }
        evaluatorRealObj.set("evalorouttel", oneEmployeeInfoMap.get("phone"));
        evaluatorRealObj.set("evaloroutemail", oneEmployeeInfoMap.get("email"));
        evaluatorRealObj.set("evaloroutcompany", oneEmployeeInfoMap.get("company"));
        evaluatorRealObj.set("evaloroutadminorg", oneEmployeeInfoMap.get("adminorg"));
        evaluatorRealObj.set("evaloroutpos", oneEmployeeInfoMap.get("position"));
        evaluatorRealObj.set("evaloroutjob", oneEmployeeInfoMap.get("job"));
        evaluatorRealObj.set("evaloroutname", oneEmployeeInfoMap.get("name"));
        evaluatorRealObj.set("evaloroutnumber", oneEmployeeInfoMap.get("number"));
        
        // 用户
        Map<Long, Long> employeeUserIdMap = evalTaskDependOnDbData.getEmployeeUserIdMap();
        // When the user map is empty, user is left unset. When the map exists but lacks this
        // employee, Map.get yields null and user is set to null.
        if (MapUtils.isEmpty(employeeUserIdMap)) {
            log.error("TrackObjGenerator.trackEvaluatorRealEmpProp user null: {}", employee.getLong("id"));
            return;
        }
        evaluatorRealObj.set("user", employeeUserIdMap.get(employee.getLong("id")));
    }
    
    /**
     * 跟踪评估人（真实）外部人员 属性赋值
     *
     * @param evaluatorRealObj    评估人（真实） 动态对象
     * @param outEvaluatorEntryId  外部人员子实体ID
     */
    private void trackEvaluatorRealOutProp(DynamicObject evaluatorRealObj, Long outEvaluatorEntryId) {
        // 评估人来源
        evaluatorRealObj.set("evaluatorsource", "2");
        // 外部人员
        // 对象定义子实体-外部人员子实体
        evaluatorRealObj.set("evaloutsiderentryid", outEvaluatorEntryId);
        // Outsider rows are indexed by id on every call. Two rows sharing an id would make
        // Collectors.toMap throw IllegalStateException.
        DynamicObjectCollection outEvaluatorEntry = evalContentObj.getDynamicObjectCollection("realoutsidersubentry");
        Map<Long, DynamicObject> outEvaluatorEntryMap = outEvaluatorEntry.stream()
                .collect(Collectors.toMap((obj) -> obj.getLong("id"), Function.identity()));
        DynamicObject outEvaluatorEntryObj = outEvaluatorEntryMap.get(outEvaluatorEntryId);
        // An outsider id with no matching row leaves only the source code and the outsider entry
        // id set.
        if (HRObjectUtils.isEmpty(outEvaluatorEntryObj)) {
            return;
        }
        evaluatorRealObj.set("evaloroutname", outEvaluatorEntryObj.get("evaloroutname"));
        evaluatorRealObj.set("evalorouttel", outEvaluatorEntryObj.get("evalorouttel"));
        evaluatorRealObj.set("evaloroutemail", outEvaluatorEntryObj.get("evaloroutemail"));
        evaluatorRealObj.set("evaloroutcompany", outEvaluatorEntryObj.get("evaloroutcompany"));
        evaluatorRealObj.set("evaloroutadminorg", outEvaluatorEntryObj.get("evaloroutadminorg"));
        evaluatorRealObj.set("evaloroutpos", outEvaluatorEntryObj.get("evaloroutpos"));
        evaluatorRealObj.set("evaloroutjob", outEvaluatorEntryObj.get("evaloroutjob"));
    }
    
    /**
     * 任务生成评估人（匿名）
     */
    public List<DynamicObject> genTrackEvaluatorAnon() {
        // 指定人为匿名 持久化对象（任务
        String realAnonymous = evalTaskObj.getString("realorcryptonym");
        // Anonymous evaluators are generated only when realorcryptonym is "2".
        if (!"2".equals(realAnonymous)) {
            return Collections.emptyList();
        }
        // 持久化对象（任务内容
        // 评估人指定方式
        String specificEvaluator = evalContentObj.getString("specificevaluator");
        // specificevaluator "20" yields no anonymous evaluators from this method.
        if ("20".equals(specificEvaluator)) {
            return Collections.emptyList();
        }
        
        // 匿名评估主体
        String evalMainBody = evalContentObj.getString("evalmainbody");
        // 匿名方式
        String anonMode = evalContentObj.getString("anonmode");
        List<DynamicObject> res = Lists.newArrayList();

        // The anonmode and evalmainbody codes pick one of three layouts. With "20"/"20",
        // evaluators are numbered up to a maximum count. With "20"/"10", evaluators are created
        // per participant of each body row. With anonmode "10", one account evaluator is created
        // per body row.
        if ("20".equals(anonMode)
                && "20".equals(evalMainBody)) {
            // With evaluatornummax 3, three evaluators numbered 1, 2 and 3 are produced; a value
            // of 0 or less produces none.
            int evalNumMax = evalContentObj.getInt("evaluatornummax");
            for (int evalSeq = 1; evalSeq <= evalNumMax; evalSeq++) {
                DynamicObject evaluatorAnon = evaluatorAnonEntityService.generateEmptyDynamicObject();
                evaluatorAnon.set("usingaccount", Boolean.FALSE);
                trackEvaluatorObjCommonProp(evaluatorAnon);
                trackEvaluatorAnonSeq(evaluatorAnon, evalSeq);
                setResScoreSubEntry(evaluatorAnon);
                res.add(evaluatorAnon);
            }
        } else {
            // The remaining two layouts both draw on the anonymous body rows; their anonmode
            // values differ, so at most one of them runs.
            DynamicObjectCollection evaluatorAnonEntry = evalContentObj.getDynamicObjectCollection("evaluatoranonsubentry");
            if ("20".equals(anonMode)
                    && "10".equals(evalMainBody)) {
                // 评估人编号
                int evalSeq = 1;
                // 对象定义子实体-匿名评估主体子实体
                for (DynamicObject evalAnonEntryObj : evaluatorAnonEntry) {
                    // 当前评估主体参与人数
                    int curMainBodyParticipantNum = evalAnonEntryObj.getInt("participantnumber");
                    // The counter continues across body rows. If body A has 2 participants and
                    // body B has 3, A gets numbers 1–2 and B gets 3–5.
                    for (int i = 0; i < curMainBodyParticipantNum; i++) {
                        DynamicObject evaluatorAnon = evaluatorAnonEntityService.generateEmptyDynamicObject();
                        evaluatorAnon.set("usingaccount", Boolean.FALSE);
                        trackEvaluatorObjCommonProp(evaluatorAnon);
                        trackEvaluatorAnonSeq(evaluatorAnon, evalSeq);
                        trackEvaluatorAnonEntry(evaluatorAnon, evalAnonEntryObj);
                        setResScoreSubEntry(evaluatorAnon);
                        res.add(evaluatorAnon);
                        evalSeq++;
                    }
                }
            }
            // Produces exactly one evaluator per body row, numbered 1 to n in row order, with
            // usingaccount TRUE.
            if ("10".equals(anonMode)) {
                int evalSeq = 1;
                for (DynamicObject evalAnonEntryObj : evaluatorAnonEntry) {
                    DynamicObject evaluatorAnon = evaluatorAnonEntityService.generateEmptyDynamicObject();
                    evaluatorAnon.set("usingaccount", Boolean.TRUE);
                    trackEvaluatorObjCommonProp(evaluatorAnon);
                    trackEvaluatorAnonSeq(evaluatorAnon, evalSeq);
                    trackEvaluatorAnonEntry(evaluatorAnon, evalAnonEntryObj);
                    setResScoreSubEntry(evaluatorAnon);
                    res.add(evaluatorAnon);
                    evalSeq++;
                }
            }
        }
    
        // Any other combination of anonmode and evalmainbody returns an empty mutable list.
        return res;
    }
    
    /**
     * 根据调整后的评估人行生成评估人（匿名）
     *
     * @param adjustEvaluatorRowMap 调整后的评估人行
     */
    public List<DynamicObject> genTrackEvaluatorAnon(Map<String, AnonEntryRow> adjustEvaluatorRowMap) {
        
        // Rebuilds anonymous evaluators from adjusted rows. Unlike the no-argument overload, it
        // does not check realorcryptonym or specificevaluator, so callers decide whether it
        // applies.
        List<DynamicObject> genNewEvaluatorList = Lists.newArrayList();
        // 匿名评估主体
        String evalMainBody = evalContentObj.getString("evalmainbody");
        // 匿名方式
        String anonMode = evalContentObj.getString("anonmode");
        if ("20".equals(anonMode)
                && "20".equals(evalMainBody)) {
            // In the "20"/"20" layout each map key is the evaluator number. It must parse as an
            // integer, otherwise Integer.parseInt throws NumberFormatException. Output order
            // follows the map's iteration order.
            for (Map.Entry<String, AnonEntryRow> adjustEntry : adjustEvaluatorRowMap.entrySet()) {
                String evaluatorNumber = adjustEntry.getKey();
                DynamicObject evaluatorAnon = evaluatorAnonEntityService.generateEmptyDynamicObject();
                evaluatorAnon.set("usingaccount", Boolean.FALSE);
                trackEvaluatorObjCommonProp(evaluatorAnon);
                trackEvaluatorAnonSeq(evaluatorAnon, Integer.parseInt(evaluatorNumber));
                setResScoreSubEntry(evaluatorAnon);
                genNewEvaluatorList.add(evaluatorAnon);
            }
        }
        // The "20"/"10" and "10" layouts attach each evaluator to its body row, so they read the
        // content's anonymous body rows.
        DynamicObjectCollection evalAnonymousColl = evalContentObj.getDynamicObjectCollection("evaluatoranonsubentry");
        if ("20".equals(anonMode)
                && "10".equals(evalMainBody)) {
            // Groups the adjusted rows by their main body name so they can be matched to body rows
            // through evalbodynameanon.
            Map<String, List<AnonEntryRow>> evaluatorMainBodyGroup =
                    adjustEvaluatorRowMap.values().stream().collect(Collectors.groupingBy(AnonEntryRow::getEvalMainBody));
            // 对象定义子实体-匿名评估主体子实体
            for (DynamicObject evalAnonEntryObj : evalAnonymousColl) {
                // 评估主体名称
                String mainBodyName = evalAnonEntryObj.getString("evalbodynameanon");
                // Adjusted rows whose body name matches no body row produce no evaluator.
                List<AnonEntryRow> anonEntryRows = evaluatorMainBodyGroup.get(mainBodyName);
                if (CollectionUtils.isNotEmpty(anonEntryRows)) {
                    for (AnonEntryRow anonEntryRow : anonEntryRows) {
                        String evaluatorNumber = anonEntryRow.getEvaluatorNumber();
                        DynamicObject evaluatorAnon = evaluatorAnonEntityService.generateEmptyDynamicObject();
                        evaluatorAnon.set("evalmainbodyseq", anonEntryRow.getEvalMainBodySeq());
                        evaluatorAnon.set("usingaccount", Boolean.FALSE);
                        trackEvaluatorObjCommonProp(evaluatorAnon);
                        trackEvaluatorAnonSeq(evaluatorAnon, Integer.parseInt(evaluatorNumber));
                        trackEvaluatorAnonEntry(evaluatorAnon, evalAnonEntryObj);
                        setResScoreSubEntry(evaluatorAnon);
                        genNewEvaluatorList.add(evaluatorAnon);
                    }
                }
            }
        }
        // In anonmode "10" the map is looked up by each body row's accountanon, giving one
        // evaluator per body row.
        if ("10".equals(anonMode)) {
            for (DynamicObject evalAnonEntryObj : evalAnonymousColl) {
                String account = evalAnonEntryObj.getString("accountanon");
                AnonEntryRow anonEntryRow = adjustEvaluatorRowMap.get(account);
                String evaluatorNumber = anonEntryRow.getEvaluatorNumber();
    
                DynamicObject evaluatorAnon = evaluatorAnonEntityService.generateEmptyDynamicObject();
                evaluatorAnon.set("evalmainbodyseq", anonEntryRow.getEvalMainBodySeq());
                evaluatorAnon.set("usingaccount", Boolean.TRUE);
                trackEvaluatorObjCommonProp(evaluatorAnon);
                trackEvaluatorAnonSeq(evaluatorAnon, Integer.parseInt(evaluatorNumber));
                trackEvaluatorAnonEntry(evaluatorAnon, evalAnonEntryObj);
                setResScoreSubEntry(evaluatorAnon);
                evaluatorAnon.set("usingaccount", Boolean.TRUE);
                genNewEvaluatorList.add(evaluatorAnon);
            }
        }
        return genNewEvaluatorList;
    }
    
    /**
     * 任务生成评估人（真实）
     */
    public List<DynamicObject> genTrackEvaluatorReal() {
        // 指定人为实名 持久化对象（任务
        String realAnonymous = evalTaskObj.getString("realorcryptonym");
        // Real evaluators are generated only when realorcryptonym is "1".
        if (!"1".equals(realAnonymous)) {
            return Collections.emptyList();
        }
        // 对象定义子实体-指定类
        DynamicObjectCollection evaluatorRealEntry = evalContentObj.getDynamicObjectCollection("evaluatorrealsubentry");
        // Internal evaluators come first in the list, followed by outsiders; the capacity is only
        // a sizing hint.
        List<DynamicObject> trackEvaluatorReal =
                Lists.newArrayListWithExpectedSize(evaluatorRealEntry.size() * 2);
        // 处理内部人员
        trackEvaluatorReal.addAll(evaluatorEmp(evaluatorRealEntry));
        // 处理外部人员
        trackEvaluatorReal.addAll(evaluatorOut(evaluatorRealEntry));
        return trackEvaluatorReal;
    }
    
    /**
     * 封装实体对象
     */
    static class EvaluatorGroupBean {
        /**
         * 对象定义子实体
         */
        private DynamicObject entryObj;
        
        /**
         * 内部人员
         */
        private DynamicObject employeeObj;
        
        /**
         * 外部人员
         */
        private Long outEvaluatorEntryId;
        
        /**
         * Exactly one of employeeObj or outEvaluatorEntryId is set, depending on the constructor.
         * evaluatorEmp groups beans by the employee, and evaluatorOut groups them by the outsider
         * id.
         */
        public EvaluatorGroupBean(DynamicObject entryObj, Long outEvaluatorEntryId) {
            this.entryObj = entryObj;
            this.outEvaluatorEntryId = outEvaluatorEntryId;
        }
        
        public EvaluatorGroupBean(DynamicObject entryObj, DynamicObject employeeObj) {
            this.entryObj = entryObj;
            this.employeeObj = employeeObj;
        }
        
        public DynamicObject getEntryObj() {
            return entryObj;
        }
        
        public void setEntryObj(DynamicObject entryObj) {
            this.entryObj = entryObj;
        }
        
        public DynamicObject getEmployeeObj() {
            return employeeObj;
        }
        
        public void setEmployeeObj(DynamicObject employeeObj) {
            this.employeeObj = employeeObj;
        }
        
        public Long getOutEvaluatorEntryId() {
            return outEvaluatorEntryId;
        }
        
        public void setOutEvaluatorEntryId(Long outEvaluatorEntryId) {
            this.outEvaluatorEntryId = outEvaluatorEntryId;
        }
    }
    
    /**
     * 处理内部人员
     *
     * @param evaluatorRealEntry 对象定义子实体-指定类
     */
    private List<DynamicObject> evaluatorEmp(DynamicObjectCollection evaluatorRealEntry) {
        // 内部人员相同时，系统生成一条评估人（真实）
        List<EvaluatorGroupBean> evaluatorGroupBeans = Lists.newArrayList();
        // Flattens each row's inevaluator collection into one bean per row-and-employee pair, with
        // the employee taken from fbasedataid.
        for (DynamicObject entryObj : evaluatorRealEntry) {
            // 内部人员实体
            for (DynamicObject employeeObj : entryObj.getDynamicObjectCollection("inevaluator")) {
                evaluatorGroupBeans.add(new EvaluatorGroupBean(entryObj, employeeObj.getDynamicObject("fbasedataid")));
            }
        }
        // With no internal evaluators on any row, nothing is generated.
        if (CollectionUtils.isEmpty(evaluatorGroupBeans)) {
            return Collections.emptyList();
        }
        // key 是内部人员 value 是相同内部人员的对象定义子实体对象集合
        Map<DynamicObject, List<EvaluatorGroupBean>> evalGroupMap = evaluatorGroupBeans.stream()
                .collect(Collectors.groupingBy(EvaluatorGroupBean::getEmployeeObj));
        List<DynamicObject> res = Lists.newArrayListWithExpectedSize(10);
        // Produces one evaluator per distinct employee key, in no guaranteed order. If employee E
        // appears in rows 1 and 3, one evaluator is created, carrying row 1's body and weight.
        for (Map.Entry<DynamicObject, List<EvaluatorGroupBean>> evalGroupMapEntry : evalGroupMap.entrySet()) {
            // 内部人员
            DynamicObject employee = evalGroupMapEntry.getKey();
            DynamicObject evaluatorReal = evaluatorRealEntityService.generateEmptyDynamicObject();
            // The common header runs first and its number is then replaced. For task number "T01"
            // and content code "C02", the number becomes "T01_C02".
            trackEvaluatorObjCommonProp(evaluatorReal);
            // 编号 持久化对象（任务
            String taskNumber = getEvalTaskObj().getString("number");
            // 内容编号 持久化对象（任务内容
            String contentNumber = evalContentObj.getString("contentcode");
            // 编号：任务编号_内容编号
            evaluatorReal.set("number", taskNumber + "_" + contentNumber);
            // 内部人员相同时，只取第一条对象定义子实体
            trackEvaluatorRealProp(evaluatorReal, evalGroupMapEntry.getValue().get(0).getEntryObj());
            // Fills source, employee, contact fields and user from the prefetched maps, keyed by
            // this employee's id.
            trackEvaluatorRealEmpProp(evaluatorReal, employee);
            setResScoreSubEntry(evaluatorReal);
            res.add(evaluatorReal);
        }
        return res;
    }
    
    /**
     * 处理外部人员
     *
     * @param evaluatorRealEntry 对象定义子实体-指定类
     */
    private List<DynamicObject> evaluatorOut(DynamicObjectCollection evaluatorRealEntry) {
        // 外部人员相同时，系统生成一条评估人（真实）
        // 指定外部人员，取对象定义子实体-指定类-外部人员
        // 避免外部人员为空时，外部人员列表中有[空白]标识
        List<EvaluatorGroupBean> evaluatorGroupBeans = Lists.newArrayList();
        // Collects outsider ids from each row's comma-separated outevaluator_tag.
        for (DynamicObject entryObj : evaluatorRealEntry) {
            // 外部人员标签
            String outEvaluatorEntryIdStr = entryObj.getString("outevaluator_tag");
            // Blank pieces and "0" are dropped. For example, "12,,0,34" yields the ids 12 and 34,
            // while an empty tag yields none.
            List<String> outEvaluatorEntryIdStrList = Arrays.stream(outEvaluatorEntryIdStr.split(","))
                    .filter(StringUtils::isNotBlank)
                    .filter(id -> !"0".equals(id))
                    .collect(Collectors.toList());
            for (String outEvaluatorEntryId : outEvaluatorEntryIdStrList) {
                // Each kept piece must be numeric; otherwise Long.parseLong throws
                // NumberFormatException.
                evaluatorGroupBeans.add(new EvaluatorGroupBean(entryObj, Long.parseLong(outEvaluatorEntryId)));
            }
        }
        if (CollectionUtils.isEmpty(evaluatorRealEntry)) {
            return Collections.emptyList();
        }
        // key 是外部人员id value 是相同外部人员的对象定义子实体对象集合
        Map<Long, List<EvaluatorGroupBean>> evalGroupMap = evaluatorGroupBeans.stream()
                .collect(Collectors.groupingBy(EvaluatorGroupBean::getOutEvaluatorEntryId));
        List<DynamicObject> res = Lists.newArrayListWithExpectedSize(10);
        // Produces one evaluator per distinct outsider id, with the body and weight taken from the
        // first row that listed it. Outsider evaluators keep the content-code number from the
        // common header.
        for (Map.Entry<Long, List<EvaluatorGroupBean>> evalGroupMapEntry : evalGroupMap.entrySet()) {
            // 外部人员
            Long outEvaluatorEntryId = evalGroupMapEntry.getKey();
            DynamicObject evaluatorReal = evaluatorRealEntityService.generateEmptyDynamicObject();
            trackEvaluatorObjCommonProp(evaluatorReal);
            // 外部人员相同时，只取第一条对象定义子实体
            trackEvaluatorRealProp(evaluatorReal, evalGroupMapEntry.getValue().get(0).getEntryObj());
            // Fills outsider contact fields from realoutsidersubentry by the grouped id.
            trackEvaluatorRealOutProp(evaluatorReal, outEvaluatorEntryId);
            setResScoreSubEntry(evaluatorReal);
            res.add(evaluatorReal);
        }
        return res;
    }
    
    /**
     * 根据评估子任务的内部人员生成一条评估人（真实）
     *
     * @param evalSubTask 评估子任务
     */
    public DynamicObject genTrackEvaluatorRealByEvalSubTask(DynamicObject evalSubTask) {
        // Builds a single internal real evaluator for a subtask's evalinternalper. No content row
        // is linked, so body, weight and evaluatorrealentryid stay empty, and the number stays the
        // content code.
        DynamicObject newRealEvaluator = evaluatorRealEntityService.generateEmptyDynamicObject();
        trackEvaluatorObjCommonProp(newRealEvaluator);
        // The employee is passed as an id-only object; trackEvaluatorRealEmpProp uses only its id
        // for the prefetched lookups.
        trackEvaluatorRealEmpProp(newRealEvaluator, convertIdToObj("hrpi_employee",
                DynamicObjectIdUtils.getBaseDataId(evalSubTask, "evalinternalper")));
        setResScoreSubEntry(newRealEvaluator);
        return newRealEvaluator;
    }
    
    /**
     * Returns a blank object of entityType with only its id set. No stored data is loaded, so only
     * the id can be relied on.
     */
    private DynamicObject convertIdToObj(String entityType, Long id) {
        HRBaseServiceHelper helper = HRBaseServiceHelper.create(entityType);
        DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
        dynamicObject.set("id", id);
        return dynamicObject;
    }
    
    /**
     * 生成一条评估人（匿名）
     */
    public DynamicObject genOneTrackEvaluatorAnon() {
        // Produces a bare anonymous evaluator carrying only the common header and blank result
        // rows: no number, account flag or body fields.
        DynamicObject newAnonEvaluator = evaluatorAnonEntityService.generateEmptyDynamicObject();
        trackEvaluatorObjCommonProp(newAnonEvaluator);
        setResScoreSubEntry(newAnonEvaluator);
        return newAnonEvaluator;
    }
}
