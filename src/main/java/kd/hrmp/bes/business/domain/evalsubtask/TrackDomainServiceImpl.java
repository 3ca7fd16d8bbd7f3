/*
 * Keeps tracking records for evaluation tasks, one row per content entry for each person or
 * organisation evaluation object and each real-name or anonymous evaluator, and each record kind
 * has its own entity service from BesServiceFactory. Creation deletes the rows stored for a task's
 * content ids and rebuilds all four kinds from TrackObjGenerator output. Adjustment regenerates
 * the rows and compares them with the stored ones by entry id, evaluator id or evaluator number,
 * then saves only additions, deletions and refreshed rows. Progress methods read sub-task statuses
 * through EvalSubTaskEntityService and write total, completed, reviewed and waived counts and a
 * status back onto the tracking rows. The rest are read queries that group tracking rows by
 * content id or task id.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
import kd.hrmp.bes.common.enums.ObjEvaluatorTaskStatusEnum;
import kd.hrmp.bes.common.utils.DynamicObjectIdUtils;
import kd.hrmp.bes.common.utils.NumberNameConvertUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @implNote 跟踪领域服务实现
 */
public class TrackDomainServiceImpl implements ITrackDomainService {

    private static final Log log = LogFactory.getLog(TrackDomainServiceImpl.class);

    /**
     * One service per tracking record kind; every method below reads and writes only through these
     * fields, so an instance carries no per-call state and calls do not depend on each other's
     * order.
     */
    private final TrackEvalObjOrgEntityService evalObjOrgEntityService = BesServiceFactory.getService(TrackEvalObjOrgEntityService.class);
    private final TrackEvalObjPerEntityService evalObjPerEntityService = BesServiceFactory.getService(TrackEvalObjPerEntityService.class);
    private final TrackEvaluatorRealEntityService evaluatorRealEntityService = BesServiceFactory.getService(TrackEvaluatorRealEntityService.class);
    private final TrackEvaluatorAnonEntityService evaluatorAnonEntityService = BesServiceFactory.getService(TrackEvaluatorAnonEntityService.class);

    /**
     * Used here only for reading sub-task rows, whose taskstatus values drive every progress
     * calculation in this class.
     */
    private final EvalSubTaskEntityService evalSubTaskEntityService = BesServiceFactory.getService(EvalSubTaskEntityService.class);

    /**
     * Walks every content entry of every task and builds one TrackObjGenerator per entry from the
     * task, the entry and the shared preloaded data. The generator's four outputs are merged into
     * four flat lists. Existing rows are deleted only after generation has finished, so an
     * exception during generation leaves the stored rows as they were. The four lists are then
     * saved.
     */
    @Override
    public void createTrackEvalObj(List<DynamicObject> evalTaskList, EvalTaskDependOnDbData evalTaskDependOnDbData) {
        List<DynamicObject> trackEvalObjPerList = Lists.newArrayList();
        List<DynamicObject> trackEvalObjOrgList = Lists.newArrayList();
        List<DynamicObject> trackEvaluatorReal = Lists.newArrayList();
        List<DynamicObject> trackEvaluatorAnon = Lists.newArrayList();
        for (DynamicObject evalTaskObj : evalTaskList) {
            DynamicObjectCollection contentColl = evalTaskObj.getDynamicObjectCollection("contententryentity");
            for (DynamicObject content : contentColl) {
                // A generator is bound to one content entry, so a task with three content entries
                // gives three generators, and their rows are merged into the same four lists.
                TrackObjGenerator trackObjGenerator = new TrackObjGenerator(evalTaskObj, content, evalTaskDependOnDbData);
                List<DynamicObject> curContentTrackEvalObjPerList = trackObjGenerator.genTrackEvalObjPer();
                List<DynamicObject> curContentTrackEvalObjOrgList = trackObjGenerator.genTrackEvalObjOrg();
                List<DynamicObject> curContentTrackEvaluatorReal = trackObjGenerator.genTrackEvaluatorReal();
                List<DynamicObject> curContentTrackEvaluatorAnon = trackObjGenerator.genTrackEvaluatorAnon();
                trackEvalObjPerList.addAll(curContentTrackEvalObjPerList);
                trackEvalObjOrgList.addAll(curContentTrackEvalObjOrgList);
                trackEvaluatorReal.addAll(curContentTrackEvaluatorReal);
                trackEvaluatorAnon.addAll(curContentTrackEvaluatorAnon);
            }
        }
        //先清理评估任务跟踪评估对象,评估人等
        this.deleteTrackEvalObj(evalTaskList);

        //保存跟踪评估信息
        evalObjPerEntityService.save(trackEvalObjPerList.toArray(new DynamicObject[0]));
        evalObjOrgEntityService.save(trackEvalObjOrgList.toArray(new DynamicObject[0]));
        evaluatorRealEntityService.save(trackEvaluatorReal.toArray(new DynamicObject[0]));
        evaluatorAnonEntityService.save(trackEvaluatorAnon.toArray(new DynamicObject[0]));
    }

    /**
     * Compares freshly generated tracking rows with the stored ones instead of rebuilding them, so
     * rows that did not change keep their ids and progress counts. Stored rows are loaded for
     * every task id in the list, but only the content entries of the first task are walked. Added,
     * removed and refreshed rows are collected into shared lists by adjustEvalObj and
     * matchAndNewSaveAndDelEvaluator, and written once at the end.
     */
    @Override
    public void adjustTrackEvalObj(List<DynamicObject> evalTaskList, EvalTaskDependOnDbData evalTaskDependOnDbData) {
        //查询出原有的跟踪评估信息
        List<Long> evalTaskIdList = DynamicObjectIdUtils.getIds(evalTaskList);
        // One filter on the task id, turned into an array for each of the three queries that
        // follow.
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.in, evalTaskIdList);
        List<DynamicObject> evalObjDbPerList = Lists.newArrayList(this.evalObjPerEntityService.loadDynamicObjectArray(evalTaskFilter.toArray()));
        // Grouping by taskcontentid lets each content entry in the loop find only its own stored
        // rows; a content entry with no stored rows gets null from the map.
        Map<Long, List<DynamicObject>> evalObjDbPerMap = evalObjDbPerList.stream().collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));

        // Organisation rows are read with only id, entry id and content id. That is all
        // adjustEvalObj needs to match and delete them by objinfoorgentryid.
        List<DynamicObject> evalObjDbOrgList = this.evalObjOrgEntityService.queryOriginalList("id,objinfoorgentryid,taskcontentid", evalTaskFilter.toArray());
        Map<Long, List<DynamicObject>> evalObjDbOrgMap = evalObjDbOrgList.stream().collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));

        // Real evaluator rows are loaded as full objects because stored outsider rows may get
        // their contact fields refreshed and be saved back.
        List<DynamicObject> evaluatorRealDbList = Lists.newArrayList(this.evaluatorRealEntityService.loadDynamicObjectArray(evalTaskFilter.toArray()));
        Map<Long, List<DynamicObject>> evaluatorRealDbMap = evaluatorRealDbList.stream().collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));

        //待新建的评估人列表
        List<DynamicObject> trackEvaluatorRealNew = Lists.newArrayList();
        //待删除的评估人列表
        List<Long> trackEvaluatorRealDel = Lists.newArrayList();

        //待新建的评估对象(人)列表
        List<DynamicObject> trackEvalObjPerNewList = Lists.newArrayList();
        //待新建的评估对象(组织)列表
        List<DynamicObject> trackEvalObjOrgNewList = Lists.newArrayList();

        //待删除的评估对象(人)列表
        List<Long> trackEvalObjPerDelList = Lists.newArrayList();
        //待删除的评估对象(组织)列表
        List<Long> trackEvalObjOrgDelList = Lists.newArrayList();

        //调整评估内容
        DynamicObject evalTaskObj = evalTaskList.get(0);
        DynamicObjectCollection contentColl = evalTaskObj.getDynamicObjectCollection("contententryentity");
        for (DynamicObject content : contentColl) {
            // The generator gets the preloaded dependency data, the same as in createTrackEvalObj,
            // so regenerated rows match what creation would build.
            TrackObjGenerator trackObjGenerator = new TrackObjGenerator(evalTaskObj, content, evalTaskDependOnDbData);
            long contentId = content.getLong("id");
            // An evaledobjtype of "10" means person evaluation objects. Any other value, including
            // null, takes the organisation branch.
            String evalObjType = content.getString("evaledobjtype");
            //调整评估对象部分

            if ("10".equals(evalObjType)) {
                //人员
                List<DynamicObject> curContentTrackEvalObjPerList = trackObjGenerator.genTrackEvalObjPer();
                List<DynamicObject> dbEvalObj = evalObjDbPerMap.get(contentId);
                // The diff runs only against rows that already exist. If a content entry has no
                // stored person rows, nothing is added for it here, even when the generator
                // produced rows.
                if (CollectionUtils.isNotEmpty(dbEvalObj)) {
                    adjustEvalObj(trackEvalObjPerNewList, trackEvalObjPerDelList,
                            curContentTrackEvalObjPerList, dbEvalObj, "objinfoperentryid");
                }
            } else {
                //组织
                List<DynamicObject> curContentTrackEvalObjOrgList = trackObjGenerator.genTrackEvalObjOrg();
                List<DynamicObject> dbEvalObj = evalObjDbOrgMap.get(contentId);
                if (CollectionUtils.isNotEmpty(dbEvalObj)) {
                    adjustEvalObj(trackEvalObjOrgNewList, trackEvalObjOrgDelList,
                            curContentTrackEvalObjOrgList, dbEvalObj, "objinfoorgentryid");
                }
            }
            //调整评估人部分
            List<DynamicObject> curContentTrackEvaluatorReal = trackObjGenerator.genTrackEvaluatorReal();
            // Evaluators are compared only when the generator produced any. If it produced none,
            // the stored evaluator rows for the content stay as they are.
            if (CollectionUtils.isNotEmpty(curContentTrackEvaluatorReal)) {
                List<DynamicObject> curContentTrackEvaluatorList = evaluatorRealDbMap.getOrDefault(contentId, Collections.emptyList());
                // A source of "1" means internal employees and anything else means outsiders.
                // partitioningBy always fills both the TRUE and FALSE keys, so the get calls below
                // return lists that may be empty but are never null.
                Map<Boolean, List<DynamicObject>> evaluatorRealDbParSource = curContentTrackEvaluatorList.stream().collect(Collectors.partitioningBy(e -> ("1".equals(e.getString("evaluatorsource")))));
                Map<Boolean, List<DynamicObject>> evaluatorRealParSource = curContentTrackEvaluatorReal.stream().collect(Collectors.partitioningBy(e -> ("1".equals(e.getString("evaluatorsource")))));
                //内部人比对
                List<DynamicObject> employeeDbEvaluator = evaluatorRealDbParSource.get(Boolean.TRUE);
                List<DynamicObject> employeeEvaluator = evaluatorRealParSource.get(Boolean.TRUE);
                // Internal evaluators are matched on the base-data id of evalinternalper; matched
                // stored rows are left as they were.
                matchAndNewSaveAndDelEvaluator(trackEvaluatorRealNew, trackEvaluatorRealDel,
                        employeeDbEvaluator, employeeEvaluator, "evalinternalper");
                //外部人比对
                List<DynamicObject> outDbEvaluator = evaluatorRealDbParSource.get(Boolean.FALSE);
                List<DynamicObject> outEvaluator = evaluatorRealParSource.get(Boolean.FALSE);
                // Outsiders are matched on evaloutsiderentryid. This branch also copies contact
                // details from matched generated rows onto the stored rows and queues those rows
                // for saving.
                matchAndNewSaveAndDelEvaluator(trackEvaluatorRealNew, trackEvaluatorRealDel,
                        outDbEvaluator, outEvaluator, "evaloutsiderentryid");
            }
        }

        //保存新增的评估对象
        this.evalObjPerEntityService.save(trackEvalObjPerNewList.toArray(new DynamicObject[0]));
        // The delete call is skipped when nothing was removed. Person rows are deleted by
        // objinfoperentryid, not by row id.
        if (CollectionUtils.isNotEmpty(trackEvalObjPerDelList)) {
            //删除需要移除的评估对象
            this.evalObjPerEntityService.deleteByFilter(new QFilter("objinfoperentryid", QCP.in, trackEvalObjPerDelList).toArray());
        }

        // The list holds both new rows and stored rows whose filter-sourced fields were refreshed,
        // so this one save covers inserts and updates.
        this.evalObjOrgEntityService.save(trackEvalObjOrgNewList.toArray(new DynamicObject[0]));
        if (CollectionUtils.isNotEmpty(trackEvalObjOrgDelList)) {
            //删除需要移除的评估对象
            this.evalObjOrgEntityService.deleteByFilter(new QFilter("objinfoorgentryid", QCP.in, trackEvalObjOrgDelList).toArray());
        }


        //保存评估人
        this.evaluatorRealEntityService.save(trackEvaluatorRealNew.toArray(new DynamicObject[0]));
        // Evaluator rows are deleted by their own row id, which is what
        // matchAndNewSaveAndDelEvaluator collects.
        if (CollectionUtils.isNotEmpty(trackEvaluatorRealDel)) {
            //删除需要移除的评估人
            this.evaluatorRealEntityService.deleteByFilter(new QFilter("id", QCP.in, trackEvaluatorRealDel).toArray());
        }
    }

    /**
     * Runs two independent passes for a single task. Each pass loads its own stored rows and saves
     * its own changes, so the object pass is committed before the evaluator pass starts.
     */
    @Override
    public void adjustTrackObjAnon(DynamicObject evalTaskObj, Map<String, AnonEntryRow> adjustEvaluatorRowMap) {
        //先调整评估对象
        this.adjustTrackEvalObjPerAnon(evalTaskObj);
        //然后调整匿名评估人
        this.adjustTrackEvaluatorAnon(evalTaskObj, adjustEvaluatorRowMap);
    }

    /**
     * Anonymous evaluators have no person id, so regenerated and stored rows are matched by the
     * evaluatornumber string within each content entry. New numbers are inserted and stored
     * numbers that were not regenerated are deleted by row id.
     */
    private void adjustTrackEvaluatorAnon(DynamicObject evalTaskObj, Map<String, AnonEntryRow> adjustEvaluatorRowMap) {
        //查询出原有的跟踪评估信息
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.equals, evalTaskObj.getLong("id"));
        // All anonymous evaluator rows of the task, grouped by content id so that each entry
        // compares only against its own rows.
        List<DynamicObject> evaluatorAnonDbList = Lists.newArrayList(this.evaluatorAnonEntityService.loadDynamicObjectArray(evalTaskFilter.toArray()));
        Map<Long, List<DynamicObject>> evaluatorAnonDbMap = evaluatorAnonDbList.stream().collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));

        //待新建的评估人列表
        List<DynamicObject> trackEvaluatorAnonNew = Lists.newArrayList();
        //待删除的评估人列表
        List<Long> trackEvaluatorAnonDel = Lists.newArrayList();


        //调整评估内容
        DynamicObjectCollection contentColl = evalTaskObj.getDynamicObjectCollection("contententryentity");
        for (DynamicObject content : contentColl) {
            //指定评估人场景下不调整
            String specificEvaluator = content.getString("specificevaluator");
            if ("20".equals(specificEvaluator)) {
                continue;
            }
            // This generator is built without preloaded dependency data; its anonymous output is
            // driven by the adjustment row map passed in below.
            TrackObjGenerator trackObjGenerator = new TrackObjGenerator(evalTaskObj, content);
            long contentId = content.getLong("id");
            //调整评估人部分
            List<DynamicObject> newGenEvaluatorAnon = trackObjGenerator.genTrackEvaluatorAnon(adjustEvaluatorRowMap);
            if (CollectionUtils.isNotEmpty(newGenEvaluatorAnon)) {
                List<DynamicObject> dbEvaluatorList = evaluatorAnonDbMap.getOrDefault(contentId, Collections.emptyList());
                // Worked example: stored numbers {A1, A2} and regenerated numbers {A2, A3}. A3
                // goes to the insert list, the A1 row id goes to the delete list, and A2 is
                // neither saved nor deleted.
                Set<String> dbEvaluatorNumberSet = dbEvaluatorList.stream().map(e -> (e.getString("evaluatornumber"))).collect(Collectors.toSet());
                for (DynamicObject evaluatorObj : newGenEvaluatorAnon) {
                    String evaluatorNumber = evaluatorObj.getString("evaluatornumber");
                    if (!dbEvaluatorNumberSet.contains(evaluatorNumber)) {
                        trackEvaluatorAnonNew.add(evaluatorObj);
                    }
                }

                // This is the reverse lookup: stored rows whose number was not regenerated are
                // queued for deletion.
                Set<String> newGenEvaluatorNumberSet = newGenEvaluatorAnon.stream().map(e -> (e.getString("evaluatornumber"))).collect(Collectors.toSet());
                for (DynamicObject evaluatorObj : dbEvaluatorList) {
                    String evaluatorNumber = evaluatorObj.getString("evaluatornumber");
                    if (!newGenEvaluatorNumberSet.contains(evaluatorNumber)) {
                        trackEvaluatorAnonDel.add(evaluatorObj.getLong("id"));
                    }
                }
            }
        }
        // Only new rows are saved here. Stored rows that matched are not written back, so their
        // progress fields are left unchanged.
        this.evaluatorAnonEntityService.save(trackEvaluatorAnonNew.toArray(new DynamicObject[0]));
        if (CollectionUtils.isNotEmpty(trackEvaluatorAnonDel)) {
            //删除需要移除的评估人
            this.evaluatorAnonEntityService.deleteByFilter(new QFilter("id", QCP.in, trackEvaluatorAnonDel).toArray());
        }
    }

    /**
     * Runs the same object diff as adjustTrackEvalObj, but for one task and with a generator that
     * has no preloaded data. Evaluator rows are not touched. Person and organisation rows are
     * added, deleted by entry id, or refreshed, depending on what the generator returns for each
     * content entry.
     */
    private void adjustTrackEvalObjPerAnon(DynamicObject evalTaskObj) {
        //查询出原有的跟踪评估信息
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.equals, evalTaskObj.getLong("id"));
        // Person rows are loaded as full objects so that rows with a perdatasource of "2" can be
        // refreshed and saved back.
        List<DynamicObject> evalObjDbPerList = Lists.newArrayList(this.evalObjPerEntityService.loadDynamicObjectArray(evalTaskFilter.toArray()));
        Map<Long, List<DynamicObject>> evalObjDbPerMap = evalObjDbPerList.stream().collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));

        List<DynamicObject> evalObjDbOrgList = this.evalObjOrgEntityService.queryOriginalList("id,objinfoorgentryid,taskcontentid", evalTaskFilter.toArray());
        // Grouped by content id so each content entry in the loop diffs only against its own
        // stored rows.
        Map<Long, List<DynamicObject>> evalObjDbOrgMap = evalObjDbOrgList.stream().collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));

        //待新建的评估对象(人)列表
        List<DynamicObject> trackEvalObjPerNewList = Lists.newArrayList();
        //待新建的评估对象(组织)列表
        List<DynamicObject> trackEvalObjOrgNewList = Lists.newArrayList();

        //待删除的评估对象(人)列表
        List<Long> trackEvalObjPerDelList = Lists.newArrayList();
        //待删除的评估对象(组织)列表
        List<Long> trackEvalObjOrgDelList = Lists.newArrayList();


        //调整评估内容
        DynamicObjectCollection contentColl = evalTaskObj.getDynamicObjectCollection("contententryentity");
        for (DynamicObject content : contentColl) {
            TrackObjGenerator trackObjGenerator = new TrackObjGenerator(evalTaskObj, content);
            long contentId = content.getLong("id");
            String evalObjType = content.getString("evaledobjtype");
            //调整评估对象部分
            if ("10".equals(evalObjType)) {
                //人员
                List<DynamicObject> curContentTrackEvalObjPerList = trackObjGenerator.genTrackEvalObjPer();
                List<DynamicObject> dbEvalObj = evalObjDbPerMap.get(contentId);
                // When a content entry has no stored rows, nothing is added or deleted for it.
                if (CollectionUtils.isNotEmpty(dbEvalObj)) {
                    adjustEvalObj(trackEvalObjPerNewList, trackEvalObjPerDelList,
                            curContentTrackEvalObjPerList, dbEvalObj, "objinfoperentryid");
                }
            } else {
                //组织
                List<DynamicObject> curContentTrackEvalObjOrgList = trackObjGenerator.genTrackEvalObjOrg();
                List<DynamicObject> dbEvalObj = evalObjDbOrgMap.get(contentId);
                if (CollectionUtils.isNotEmpty(dbEvalObj)) {
                    adjustEvalObj(trackEvalObjOrgNewList, trackEvalObjOrgDelList,
                            curContentTrackEvalObjOrgList, dbEvalObj, "objinfoorgentryid");
                }
            }
        }
        //保存新增的评估对象
        this.evalObjPerEntityService.save(trackEvalObjPerNewList.toArray(new DynamicObject[0]));
        if (CollectionUtils.isNotEmpty(trackEvalObjPerDelList)) {
            //删除需要移除的评估对象
            this.evalObjPerEntityService.deleteByFilter(new QFilter("objinfoperentryid", QCP.in, trackEvalObjPerDelList).toArray());
        }

        this.evalObjOrgEntityService.save(trackEvalObjOrgNewList.toArray(new DynamicObject[0]));
        if (CollectionUtils.isNotEmpty(trackEvalObjOrgDelList)) {
            //删除需要移除的评估对象
            this.evalObjOrgEntityService.deleteByFilter(new QFilter("objinfoorgentryid", QCP.in, trackEvalObjOrgDelList).toArray());
        }
    }

    /**
     * Does a set difference on the base-data id found under matchKey and appends the results to
     * the caller's shared accumulators. Example: stored ids {1, 2} and generated ids {2, 3}. The
     * generated row for 3 is queued for insert and the stored row id for 1 is queued for delete.
     * For outsiders, the stored row for 2 also gets the generated contact fields and is queued for
     * saving.
     */
    private void matchAndNewSaveAndDelEvaluator(List<DynamicObject> trackEvaluatorRealNew,
                                                List<Long> trackEvaluatorRealDel,
                                                List<DynamicObject> evaluatorDbList,
                                                List<DynamicObject> evaluatorNewGenList,
                                                String matchKey) {
        // The id sets make each membership test constant time, so comparing n stored rows against
        // m generated rows costs about n + m lookups.
        Set<Long> evaluatorDbIdSet = evaluatorDbList.stream().map(obj -> DynamicObjectIdUtils.getBaseDataId(obj, matchKey)).collect(Collectors.toSet());
        Set<Long> evaluatorNewGenIdSet = evaluatorNewGenList.stream().map(obj -> DynamicObjectIdUtils.getBaseDataId(obj, matchKey)).collect(Collectors.toSet());
        //需要新增的人员
        List<DynamicObject> newSave = evaluatorNewGenList.stream().filter(evaluatorObj -> !evaluatorDbIdSet.contains(DynamicObjectIdUtils.getBaseDataId(evaluatorObj, matchKey))).collect(Collectors.toList());
        //需要删除的人员
        List<Long> delIds = evaluatorDbList.stream().filter(dbObj -> !evaluatorNewGenIdSet.contains(DynamicObjectIdUtils.getBaseDataId(dbObj, matchKey))).map(dbObj -> dbObj.getLong("id")).collect(Collectors.toList());

        // Only outsiders are refreshed. Internal evaluators are matched by employee id alone, so a
        // stored internal row that matches is left unchanged.
        if ("evaloutsiderentryid".equals(matchKey)) {
            // The merge function keeps the first generated row when two rows share an outsider id,
            // so duplicates do not cause an exception.
            Map<Long, DynamicObject> evaluatorNewGenMap = evaluatorNewGenList.stream()
                    .collect(Collectors.toMap(k -> DynamicObjectIdUtils.getBaseDataId(k, matchKey), Function.identity(), (k1, k2) -> k1));
            //更新外部人员的其他信息
            List<DynamicObject> evaluatorDbOut = evaluatorDbList.stream().filter(dbObj -> evaluatorNewGenMap.containsKey(DynamicObjectIdUtils.getBaseDataId(dbObj, matchKey))).collect(Collectors.toList());
            for (DynamicObject evaluatorDb : evaluatorDbOut) {
                DynamicObject newGenEvaluator = evaluatorNewGenMap.get(evaluatorDb.getLong(matchKey));
                // The seven outsider attributes are copied from the generated row onto the stored
                // row. The stored row keeps its own id and its progress counts.
                evaluatorDb.set("evaloroutname", newGenEvaluator.get("evaloroutname"));
                evaluatorDb.set("evalorouttel", newGenEvaluator.get("evalorouttel"));
                evaluatorDb.set("evaloroutemail", newGenEvaluator.get("evaloroutemail"));
                evaluatorDb.set("evaloroutcompany", newGenEvaluator.get("evaloroutcompany"));
                evaluatorDb.set("evaloroutadminorg", newGenEvaluator.get("evaloroutadminorg"));
                evaluatorDb.set("evaloroutpos", newGenEvaluator.get("evaloroutpos"));
                evaluatorDb.set("evaloroutjob", newGenEvaluator.get("evaloroutjob"));
            }
            // Refreshed stored rows join the insert list, so the caller's single save writes them
            // back together with the new rows.
            trackEvaluatorRealNew.addAll(evaluatorDbOut);
        }
        trackEvaluatorRealNew.addAll(newSave);
        trackEvaluatorRealDel.addAll(delIds);
    }

    /**
     * Serves both person and organisation rows: the last parameter is the entry-id property used
     * as the match key. Stored entry ids missing from the generated rows are queued for deletion.
     * Generated rows whose entry id is not stored are queued for insert. Stored rows whose data
     * came from filter fields ("2") and still exist get their personal attributes refreshed.
     */
    private void adjustEvalObj(List<DynamicObject> trackEvalObjPerNewList,
                               List<Long> trackEvalObjPerDelList,
                               List<DynamicObject> curContentTrackEvalObjPerList,
                               List<DynamicObject> dbEvalObj, String objinfoperentryid) {
        // The sets are built with the same key property on both sides. If generated rows repeat an
        // entry id, the set and the first-wins map still give each id one decision.
        Set<Long> newEvalObjPerIdList = curContentTrackEvalObjPerList.stream().map(e -> e.getLong(objinfoperentryid)).collect(Collectors.toSet());
        Set<Long> dbEvalObjPerIdList = dbEvalObj.stream().map(e -> e.getLong(objinfoperentryid)).collect(Collectors.toSet());
        Map<Long, DynamicObject> curContentTrackEvalObjPerIdMap = curContentTrackEvalObjPerList.stream()
                .collect(Collectors.toMap(e -> e.getLong(objinfoperentryid), Function.identity(), (k1, k2) -> k1));
        //需要删除的评估对象
        List<Long> waitDelEvlObjIds = dbEvalObjPerIdList.stream().filter(entryId -> !newEvalObjPerIdList.contains(entryId)).collect(Collectors.toList());
        //需要新增的评估对象
        List<DynamicObject> newSaveObj = curContentTrackEvalObjPerList.stream().filter(
                obj -> !dbEvalObjPerIdList.contains(obj.getLong(objinfoperentryid))).collect(Collectors.toList());
        //需要调整的评估对象
        List<DynamicObject> propUpdateEvlObjList = dbEvalObj.stream().filter(dbObj -> {
            // A stored row whose type has no perdatasource property is never refreshed; it can
            // only be kept, added or deleted.
            if (!dbObj.containsProperty("perdatasource")) {
                return false;
            }
            //数据来源于筛选字段,且还存在
            return "2".equals(dbObj.getString("perdatasource"))
                    && curContentTrackEvalObjPerIdMap.containsKey(dbObj.getLong(objinfoperentryid));
        }).collect(Collectors.toList());
        // Example: a stored person row with entry id 7 and source "2", where id 7 is still
        // generated. Its name, phone, email, company, admin org, position and job are overwritten
        // from the generated row, and the row is queued for saving.
        propUpdateEvlObjList.forEach(dbObj -> {
            //筛选来源属性调整
            Long entryId = dbObj.getLong(objinfoperentryid);
            DynamicObject newObj = curContentTrackEvalObjPerIdMap.get(entryId);
            dbObj.set("pername", newObj.get("pername"));
            dbObj.set("telephone", newObj.get("telephone"));
            dbObj.set("email", newObj.get("email"));
            dbObj.set("percompany", newObj.get("percompany"));
            dbObj.set("peradminorg", newObj.get("peradminorg"));
            dbObj.set("perposition", newObj.get("perposition"));
            dbObj.set("perjob", newObj.get("perjob"));
        });

        // Inserts and refreshed rows share one list because the caller saves them in one call.
        // Deletions are entry ids, not row ids.
        trackEvalObjPerNewList.addAll(newSaveObj);
        trackEvalObjPerNewList.addAll(propUpdateEvlObjList);
        trackEvalObjPerDelList.addAll(waitDelEvlObjIds);
    }

    /**
     * Deletes every tracking row whose taskcontentid belongs to one of the given tasks, across all
     * four record kinds. Rows are found by content id, not by task id.
     */
    @Override
    public void deleteTrackEvalObj(List<DynamicObject> evalTaskList) {
        Long[] evalContentIds = getEvalContentIdsByEvalTask(evalTaskList);
        QFilter contentFilter = new QFilter("taskcontentid", QCP.in, evalContentIds);
        deleteTrackObjByFilter(contentFilter);
    }

    /**
     * Flattens the content entry ids of all the tasks into one array. A task with no content
     * entries adds nothing to it.
     */
    private Long[] getEvalContentIdsByEvalTask(List<DynamicObject> evalTaskList) {
        return evalTaskList.stream().flatMap(
                evalTask -> evalTask.getDynamicObjectCollection("contententryentity").stream().map(contentEntry -> contentEntry.getLong("id"))
        ).toArray(Long[]::new);
    }

    /**
     * One content filter is applied to all four services in turn, and each service turns it into a
     * new array.
     */
    private void deleteTrackObjByFilter(QFilter contentFilter) {
        this.evalObjOrgEntityService.deleteByFilter(contentFilter.toArray());
        this.evalObjPerEntityService.deleteByFilter(contentFilter.toArray());
        this.evaluatorRealEntityService.deleteByFilter(contentFilter.toArray());
        this.evaluatorAnonEntityService.deleteByFilter(contentFilter.toArray());
    }


    /**
     * Builds a "completed/total" string for each person entry id. For example, completeevalnum 2
     * and totalevalnum 5 give "2/5". An empty total gives "0". Entry ids with no tracking row do
     * not appear in the map.
     */
    @Override
    public Map<Long, String> queryEvalProgressPer(List<Long> foperIdList) {
        QFilter entryId = new QFilter("objinfoperentryid", QCP.in, foperIdList);
        DynamicObject[] evalObjPer = this.evalObjPerEntityService.query("objinfoperentryid,totalevalnum,completeevalnum", entryId.toArray());
        // Sized to the number of rows returned; the map gets at most one entry per row, and a
        // later row with the same entry id overwrites an earlier one.
        Map<Long, String> map = new HashMap<>(evalObjPer.length);
        if (!HRArrayUtils.isEmpty(evalObjPer)) {
            for (DynamicObject objPer : evalObjPer) {
                String result = null;
                String totalevalnum = objPer.getString("totalevalnum");
                String completeevalnum = objPer.getString("completeevalnum");
                if (!HRStringUtils.isEmpty(totalevalnum)) { //避免totalevalnumn==null
                    result = completeevalnum + "/" + totalevalnum;
                }
                map.put(objPer.getLong("objinfoperentryid"), result == null ? "0" : result);
            }
        }
        return map;
    }


    /**
     * Does the same for organisation entry ids: "completed/total" where a total is present,
     * otherwise "0". Ids with no tracking row are left out.
     */
    @Override
    public Map<Long, String> queryEvalProgressOrg(List<Long> foorgIdsList) {
        QFilter entryId = new QFilter("objinfoorgentryid", QCP.in, foorgIdsList);
        DynamicObject[] evalObjOrg = this.evalObjOrgEntityService.query("objinfoorgentryid,totalevalnum,completeevalnum", entryId.toArray());
        Map<Long, String> map = new HashMap<>(evalObjOrg.length);
        if (!HRArrayUtils.isEmpty(evalObjOrg)) {
            for (DynamicObject objOrg : evalObjOrg) {
                String result = null;
                String totalevalnum = objOrg.getString("totalevalnum");
                String completeevalnum = objOrg.getString("completeevalnum");
                if (!HRStringUtils.isEmpty(totalevalnum)) { //避免totalevalnumn==null
                    result = completeevalnum + "/" + totalevalnum;
                }
                map.put(objOrg.getLong("objinfoorgentryid"), result == null ? "0" : result);
            }
        }
        return map;
    }

    /**
     * Maps each person entry id to TRUE only when its completeevalnum string is exactly "0",
     * meaning no sub-task has been completed yet. Any other value gives FALSE. Entry ids with no
     * tracking row are missing from the map.
     */
    @Override
    public Map<Long, Boolean> checkEvalProgress(List<Long> foperIdsList) {
        QFilter entryId = new QFilter("objinfoperentryid", QCP.in, foperIdsList);
        DynamicObject[] evalObjPer = this.evalObjPerEntityService.query("objinfoperentryid,totalevalnum,completeevalnum", entryId.toArray());
        Map<Long, Boolean> map = new HashMap<>(evalObjPer.length);
        if (!HRArrayUtils.isEmpty(evalObjPer)) {
            for (DynamicObject objPer : evalObjPer) {
                String completeevalnum = objPer.getString("completeevalnum");
                if (HRStringUtils.equals(completeevalnum, "0")) {
                    map.put(objPer.getLong("objinfoperentryid"), Boolean.TRUE);
                } else {
                    map.put(objPer.getLong("objinfoperentryid"), Boolean.FALSE);
                }
            }
        }
        return map;
    }

    /**
     * Counts the evaluation-object rows that are not marked removed, person and organisation
     * together, for each task id. Example: a task with 3 organisation rows and 2 person rows maps
     * to 5. Tasks with no such rows are absent from the map.
     */
    @Override
    public Map<Long, Integer> getEvalEvaluatorNum(List<Long> evalTaskIdList) {
        QFilter removeMarkFilter = getRemoveMarkFilter();
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.in, evalTaskIdList);
        // The alias evaltask_id names the selected column so the grouping below can read it with
        // getLong.
        List<DynamicObject> evalObjOrgList = evalObjOrgEntityService.queryOriginalList("evaltask.id evaltask_id", new QFilter[]{evalTaskFilter, removeMarkFilter});
        List<DynamicObject> evalObjPerList = evalObjPerEntityService.queryOriginalList("evaltask.id evaltask_id", new QFilter[]{evalTaskFilter, removeMarkFilter});
        evalObjOrgList.addAll(evalObjPerList);
        return evalObjOrgList.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("evaltask_id"), Collectors.collectingAndThen(Collectors.toList(), List::size)));
    }

    /**
     * Counts evaluator rows that are not marked removed, real-name and anonymous together, for
     * each task id, in the same way as the object count above. Tasks without rows do not appear.
     */
    @Override
    public Map<Long, Integer> getEvalEvalObjNum(List<Long> evalTaskIdList) {
        QFilter removeMarkFilter = getRemoveMarkFilter();
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.in, evalTaskIdList);
        List<DynamicObject> evaluatorRealList = evaluatorRealEntityService.queryOriginalList("evaltask.id evaltask_id", new QFilter[]{evalTaskFilter, removeMarkFilter});
        List<DynamicObject> evaluatorAnonList = evaluatorAnonEntityService.queryOriginalList("evaltask.id evaltask_id", new QFilter[]{evalTaskFilter, removeMarkFilter});
        evaluatorRealList.addAll(evaluatorAnonList);
        return evaluatorRealList.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("evaltask_id"), Collectors.collectingAndThen(Collectors.toList(), List::size)));
    }

    /**
     * Selects rows whose removemark is false. It is shared by the count queries, the evaluator
     * progress queries and the sub-task queries, so rows marked by completeEvalSubTask drop out of
     * all of them.
     */
    public QFilter getRemoveMarkFilter() {
        return new QFilter("removemark", QCP.equals, Boolean.FALSE);
    }

    /**
     * Recalculates object progress first and then evaluator progress. Each step reads sub-tasks on
     * its own and saves its own rows, so neither depends on the other's output.
     */
    @Override
    public void updateTrackProgress(List<DynamicObject> evalTaskList) {
        //1.更新评估对象完成进度
        this.updateTrackEvalObjProgress(evalTaskList);
        //2.更新评估人完成进度
        this.updateTrackEvaluatorProgress(evalTaskList);
    }

    /**
     * Only the FALSE partition is handled; tasks under the TRUE key are ignored. For those tasks,
     * in-progress real and anonymous evaluators with zero completed evaluations are marked
     * removed. Evaluators that completed at least one evaluation keep their rows.
     */
    @Override
    public void completeEvalSubTask(Map<Boolean, List<DynamicObject>> evalTaskParByProcessMode) {
        //填报模式不启用，更新进行中的跟踪评估人进度，移除关闭并记录记录为已删除
        List<DynamicObject> removeObjList = evalTaskParByProcessMode.get(Boolean.FALSE);
        if (CollectionUtils.isNotEmpty(removeObjList)) {
            List<Long> removeEvalTaskIdList = DynamicObjectIdUtils.getIds(removeObjList);
            // and() adds to this same filter object, so the status condition and the task-id
            // condition travel together, and the combined filter is reused for both evaluator
            // services.
            QFilter evalStatusFilter = new QFilter("evalstatus", QCP.equals, ObjEvaluatorTaskStatusEnum.IN_PROGRESS.getCode());
            evalStatusFilter.and(new QFilter("evaltask.id", QCP.in, removeEvalTaskIdList));
            this.trackObjCompleteRemoveProgress(evalStatusFilter, this.evaluatorRealEntityService);
            this.trackObjCompleteRemoveProgress(evalStatusFilter, this.evaluatorAnonEntityService);
        }
    }

    /**
     * Splits the content entries of all the tasks by evaledobjtype ("10" for person, anything else
     * for organisation). It then runs one ProgressCalcHelper per non-empty group. Each helper gets
     * the content ids, the entity service of matching rows, and the map of content entries by id
     * for all tasks, in that order, before calcProgress runs.
     */
    @Override
    public void calcEvalObjResult(List<DynamicObject> evalTaskList) {
        Map<Boolean, List<Long>> evalContentPartition = evalTaskList.stream()
                .flatMap(evalTask -> evalTask.getDynamicObjectCollection("contententryentity").stream())
                .collect(Collectors.partitioningBy(e -> ("10".equals(e.getString("evaledobjtype"))),
                        Collectors.collectingAndThen(Collectors.toList(), DynamicObjectIdUtils::getIds)));

        // Built once and shared by both helpers. Collectors.toMap without a merge function throws
        // IllegalStateException if two content entries share an id.
        Map<Long, DynamicObject> dynamicContentMap = getDynamicContentMap(evalTaskList);

        List<Long> evalContentPerIdList = evalContentPartition.get(Boolean.TRUE);

        // 查询个人评估对象
        if (CollectionUtils.isNotEmpty(evalContentPerIdList)) {
            ProgressCalcHelper progressCalcHelper = new ProgressCalcHelper();
            progressCalcHelper.setEvalContentIdList(evalContentPerIdList);
            progressCalcHelper.setEntityService(evalObjPerEntityService);
            progressCalcHelper.setContentAndIndicatorOriginInfo(evalContentPerIdList);
            progressCalcHelper.setDynamicContentMap(dynamicContentMap);
            progressCalcHelper.calcProgress();
        }

        List<Long> evalContentOrgIdList = evalContentPartition.get(Boolean.FALSE);

        // 查询组织评估对象
        if (CollectionUtils.isNotEmpty(evalContentOrgIdList)) {
            ProgressCalcHelper progressCalcHelper = new ProgressCalcHelper();
            progressCalcHelper.setEvalContentIdList(evalContentOrgIdList);
            progressCalcHelper.setEntityService(evalObjOrgEntityService);
            progressCalcHelper.setContentAndIndicatorOriginInfo(evalContentOrgIdList);
            progressCalcHelper.setDynamicContentMap(dynamicContentMap);
            progressCalcHelper.calcProgress();
        }
    }

    /**
     * Maps each content entry id to its entry object across every task. The helpers look up
     * content details through this map.
     */
    private Map<Long, DynamicObject> getDynamicContentMap(List<DynamicObject> evalTaskList) {
        return evalTaskList.stream().map(evalTask -> evalTask.getDynamicObjectCollection("contententryentity"))
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(k -> k.getLong("id"), Function.identity()));
    }

    /**
     * Partitions tasks by realorcryptonym: "1" means real-name and any other value means
     * anonymous. Each side is flattened into the content entry ids of its tasks, and a helper is
     * run with calcEvaluatorProgress on the matching evaluator service.
     */
    @Override
    public void calcEvaluatorResult(List<DynamicObject> evalTaskList) {
        Map<Boolean, List<Long>> evalContentPartition = evalTaskList.stream().collect(Collectors.partitioningBy(
                e -> ("1".equals(e.getString("realorcryptonym"))),
                Collectors.collectingAndThen(Collectors.toList(), list ->
                        list.stream().flatMap(evalTask -> evalTask.getDynamicObjectCollection("contententryentity").stream())
                                .map(obj -> obj.getLong("id")).collect(Collectors.toList()))));

        List<Long> evaluatorRealContentIdList = evalContentPartition.get(Boolean.TRUE);
        // 计算真名评估人
        if (CollectionUtils.isNotEmpty(evaluatorRealContentIdList)) {
            ProgressCalcHelper progressCalcHelper = new ProgressCalcHelper();
            progressCalcHelper.setEvalContentIdList(evaluatorRealContentIdList);
            progressCalcHelper.setEntityService(evaluatorRealEntityService);
            progressCalcHelper.setContentAndIndicatorOriginInfo(evaluatorRealContentIdList);
            // The content map is rebuilt for each branch from the full task list, so each helper
            // can resolve any content id, not only ids from its own partition.
            progressCalcHelper.setDynamicContentMap(getDynamicContentMap(evalTaskList));
            progressCalcHelper.calcEvaluatorProgress();
        }

        List<Long> evaluatorAnonContentIdList = evalContentPartition.get(Boolean.FALSE);
        // 计算匿名评估人
        if (CollectionUtils.isNotEmpty(evaluatorAnonContentIdList)) {
            ProgressCalcHelper progressCalcHelper = new ProgressCalcHelper();
            progressCalcHelper.setEvalContentIdList(evaluatorAnonContentIdList);
            progressCalcHelper.setEntityService(evaluatorAnonEntityService);
            progressCalcHelper.setContentAndIndicatorOriginInfo(evaluatorAnonContentIdList);
            progressCalcHelper.setDynamicContentMap(getDynamicContentMap(evalTaskList));
            progressCalcHelper.calcEvaluatorProgress();
        }
    }

    /**
     * Uses only the first sub-task in the list. It returns null when a real evaluator row already
     * exists for that sub-task's content id and internal employee. Otherwise it returns a row
     * built from the sub-task. The row is not saved here, so persisting it is the caller's job.
     */
    @Override
    public DynamicObject generatorRealOneEvaluator(List<DynamicObject> evalSubTaskList, DynamicObject evalTaskObj,
                                                   EvalTaskDependOnDbData evalTaskDependOnDbData, DynamicObject evalContentObj) {
        DynamicObject evalSubTask = evalSubTaskList.get(0);
        long taskContentId = evalSubTask.getLong("taskcontentid");
        long employeeId = DynamicObjectIdUtils.getBaseDataId(evalSubTask, "evalinternalper");
        QFilter contentFilter = new QFilter("taskcontentid", QCP.equals, taskContentId);
        QFilter empFilter = new QFilter("evalinternalper.id", QCP.equals, employeeId);
        // and() changes contentFilter in place, so the existence check uses content id and
        // employee id together.
        boolean existsEvaluator = this.evaluatorRealEntityService.isExists(contentFilter.and(empFilter));
        //如果跟踪评估人记录中已经存在，跳过即可
        if (existsEvaluator) {
            return null;
        }
        TrackObjGenerator trackObjGenerator = new TrackObjGenerator(evalTaskObj, evalContentObj, evalTaskDependOnDbData);
        return trackObjGenerator.genTrackEvaluatorRealByEvalSubTask(evalSubTask);
    }

    /**
     * Builds one anonymous evaluator row without preloaded data and stamps it with the given
     * number. The sub-task list is not read, and the row is returned unsaved.
     */
    @Override
    public DynamicObject generatorAnonOneEvaluator(List<DynamicObject> evalSubTaskList, DynamicObject evalTaskObj, String evaluatorNumber,
                                                   DynamicObject evalContentObj) {
        TrackObjGenerator trackObjGenerator = new TrackObjGenerator(evalTaskObj, evalContentObj, null);
        DynamicObject newAnonEvaluator = trackObjGenerator.genOneTrackEvaluatorAnon();
        newAnonEvaluator.set("evaluatornumber", evaluatorNumber);
        return newAnonEvaluator;
    }

    /**
     * Returns the person evaluation-object rows of the given tasks with their names, progress
     * counts, entry ids and data source, grouped by content id.
     */
    @Override
    public Map<Long, List<DynamicObject>> getEvalObjPerByEvalTaskId(List<Long> evalTaskIdList) {
        QFilter qFilter = new QFilter("evaltask.id", QCP.in, evalTaskIdList);
        DynamicObject[] evalObjArr = evalObjPerEntityService.query("taskcontentid,pername,totalevalnum,completeevalnum,objinfoperentryid,perdatasource", qFilter.toArray());
        return Arrays.stream(evalObjArr).collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));
    }

    /**
     * Returns the real evaluator rows of the given tasks, grouped by content id. Internal and
     * outsider identities are both included so callers can tell them apart by evaluatorsource.
     */
    @Override
    public Map<Long, List<DynamicObject>> getEvaluatorPerByEvalTaskId(List<Long> evalTaskIdList) {
        QFilter qFilter = new QFilter("evaltask.id", QCP.in, evalTaskIdList);
        DynamicObject[] evalObjArr = evaluatorRealEntityService.query("taskcontentid,evaloroutname,totalevalnum,completeevalnum,evalinternalper,evaloutsiderentryid,evaluatorsource", qFilter.toArray());
        return Arrays.stream(evalObjArr).collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));
    }

    /**
     * Finds real evaluators whose evalstatus is "A" for each task. Each row is turned into the
     * display string that NumberNameConvertUtils returns for its row id. Tasks with no such
     * evaluators are absent from the result.
     */
    @Override
    public Map<Long, List<String>> getIncompleteEvaluator(List<Long> ids) {
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.in, ids);
        QFilter evalStatus = new QFilter("evalstatus", QCP.equals, ObjEvaluatorTaskStatusEnum.IN_PROGRESS.getCode());
        QFilter[] filters = {evalTaskFilter, evalStatus};
        List<DynamicObject> evaluatorObjList = evaluatorRealEntityService.queryOriginalList("id,evaltask,evaloroutname,evaloroutnumber,evalorouttel,evaluatorsource", filters);
        Map<Long, List<DynamicObject>> evalObjPerGroup = evaluatorObjList.stream().collect(Collectors.groupingBy(e -> e.getLong("evaltask")));
        // The conversion is keyed by evaluator row id, so the lookup below reads each row's id to
        // find its string.
        Map<Long, String> evaluatorNumber = NumberNameConvertUtils.getNumberNameMap(evaluatorObjList.toArray(new DynamicObject[0]));
        Map<Long, List<String>> result = Maps.newHashMapWithExpectedSize(evalObjPerGroup.size());
        evalObjPerGroup.forEach((key, value) -> {
            List<String> perNameList = value.stream().map(obj -> evaluatorNumber.get(obj.getLong("id"))).collect(Collectors.toList());
            result.put(key, perNameList);
        });
        return result;
    }

    /**
     * Finds the anonymous evaluator row for the sub-task's task, content and evaluator number. It
     * records the current request's login IP and client only while clientip is blank, so the first
     * access is kept and later calls write nothing.
     */
    @Override
    public void updateIPInfoByEvalSubTask(DynamicObject evalSubTask) {
        long evalTaskId = evalSubTask.getLong("evaltask_id");
        long evalContentId = evalSubTask.getLong("taskcontentid");
        String evaluatorNumber = evalSubTask.getString("evaluatornumber");
        QFilter taskFilter = new QFilter("evaltask.id", QCP.equals, evalTaskId);
        taskFilter.and(new QFilter("taskcontentid", QCP.equals, evalContentId));
        taskFilter.and(new QFilter("evaluatornumber", QCP.equals, evaluatorNumber));
        DynamicObject evaluatorAnon = evaluatorAnonEntityService.queryOne("clientip,clientname", taskFilter.toArray());
        String clientIP = evaluatorAnon.getString("clientip");
        if (StringUtils.isBlank(clientIP)) {
            evaluatorAnon.set("clientip", RequestContext.get().getLoginIP());
            evaluatorAnon.set("clientname", RequestContext.get().getClient());
            evaluatorAnonEntityService.save(evaluatorAnon);
        }
    }

    private void trackObjCompleteRemoveProgress(QFilter evalTaskFilter, AbstractBaseEntityService entityService) {
        //查询数据
        DynamicObject[] trackObjArr = entityService.query("removemark,completeevalnum", evalTaskFilter.toArray());
        //再过滤下完成数为0的记录
        DynamicObject[] markRemoveTrackEvaluatorArr = Arrays.stream(trackObjArr).filter(obj -> obj.getInt("completeevalnum") == 0)
                .toArray(DynamicObject[]::new);

        if (ArrayUtils.isEmpty(markRemoveTrackEvaluatorArr)) {
            return;
        }
        for (DynamicObject evaluatorObj : markRemoveTrackEvaluatorArr) {
            //置为已删除
            evaluatorObj.set("removemark", Boolean.TRUE);
        }

        entityService.save(trackObjArr);
    }

    /**
     * Splits task ids by realorcryptonym: "1" means real-name and anything else means anonymous.
     * The ids are task ids, and the branches filter on evaltask.id.
     */
    private void updateTrackEvaluatorProgress(List<DynamicObject> evalTaskList) {
        Map<Boolean, List<Long>> evalTaskByRealAnonPar = evalTaskList.stream().collect(
                Collectors.partitioningBy(e -> "1".equals(e.getString("realorcryptonym")),
                        Collectors.collectingAndThen(Collectors.toList(), DynamicObjectIdUtils::getIds)));
        //真名
        List<Long> realTaskIdList = evalTaskByRealAnonPar.get(Boolean.TRUE);
        if (CollectionUtils.isNotEmpty(realTaskIdList)) {
            realEvaluator(realTaskIdList);
        }
        //匿名
        List<Long> anonTaskIdList = evalTaskByRealAnonPar.get(Boolean.FALSE);
        if (CollectionUtils.isNotEmpty(anonTaskIdList)) {
            anonEvaluator(anonTaskIdList);
        }
    }

    /**
     * Loads the real evaluators of the tasks that are not marked removed. It splits them into
     * internal ("1") and outsider rows and fills in progress for each group. Then it saves the
     * whole array back, including rows that had no matching sub-tasks.
     */
    private void realEvaluator(List<Long> realTaskIdList) {
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.in, realTaskIdList);
        //真名评估人查询
        DynamicObject[] evaluatorRealArr = evaluatorRealEntityService
                .query("taskcontentid,evaluatorsource,completetime,evalinternalper,evaloutsiderentryid,evalstatus," +
                        "totalevalnum,completeevalnum,reviewednum,waiverevalnum", new QFilter[]{evalTaskFilter, getRemoveMarkFilter()});

        //区分内外部人员
        Map<Boolean, List<DynamicObject>> evaluatorParByInOut = Arrays.stream(evaluatorRealArr).collect(Collectors.partitioningBy(obj ->
                "1".equals(obj.getString("evaluatorsource"))));

        //1.内部评估对象更新完成进度
        calcRealEvalObjInProgress(evaluatorParByInOut);

        //2.外部评估对象更新完成进度
        calcRealEvalObjOutProgress(evalTaskFilter, evaluatorParByInOut);

        //实名评估人更新
        evaluatorRealEntityService.save(evaluatorRealArr);
    }

    /**
     * Internal evaluators are paired with sub-tasks by content id first and then by employee id.
     * The sub-task query filters employee ids and content ids separately, so it can return
     * sub-tasks of an employee under another content. Grouping by content first keeps those rows
     * from being counted against the wrong content.
     */
    private void calcRealEvalObjInProgress(Map<Boolean, List<DynamicObject>> evaluatorParByInOut) {
        List<DynamicObject> insideEvaluatorList = evaluatorParByInOut.get(Boolean.TRUE);
        if (CollectionUtils.isEmpty(insideEvaluatorList)) {
            return;
        }
        //按评估内容分组
        Map<Long, List<DynamicObject>> insideEvaluatorContentMap = insideEvaluatorList.stream().collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));
        // The evalinternalper_id property holds the employee id. The same key is used later to
        // match sub-tasks to evaluators.
        List<Long> employeeIdList = DynamicObjectIdUtils.getIds(insideEvaluatorList, "evalinternalper_id");
        List<Long> taskContentIdList = DynamicObjectIdUtils.getIds(insideEvaluatorList, "taskcontentid");

        QFilter employeeIdFilter = new QFilter("evalinternalper.id", QCP.in, employeeIdList);
        QFilter taskContentIdFilter = new QFilter("taskcontentid", QCP.in, taskContentIdList);
        //真名评估人下子任务信息
        DynamicObject[] insideEvalSubTaskArr = evalSubTaskEntityService.query("taskcontentid,evalinternalper.id,taskstatus",
                new QFilter[]{getRemoveMarkFilter(), employeeIdFilter, taskContentIdFilter});
        //按评估任务题目分组,方便匹配
        Map<Long, List<DynamicObject>> insideEvalSubTaskContentMap = Arrays.stream(insideEvalSubTaskArr)
                .collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));

        //按评估内容,评估人
        for (Map.Entry<Long, List<DynamicObject>> insideEvalSubTask : insideEvalSubTaskContentMap.entrySet()) {
            Long taskContentId = insideEvalSubTask.getKey();
            List<DynamicObject> contentInsideEvaluatorList = insideEvaluatorContentMap.get(taskContentId);
            // Content ids that have sub-tasks but no evaluators are skipped. Evaluators whose
            // content has no sub-tasks keep their stored progress values.
            if (CollectionUtils.isNotEmpty(contentInsideEvaluatorList)) {
                calcEvalObjProgress(contentInsideEvaluatorList.toArray(new DynamicObject[0]),
                        insideEvalSubTask.getValue().toArray(new DynamicObject[0]), "evalinternalper_id");
            }
        }
    }

    /**
     * Outsiders are matched by evaloutsiderentryid across all the selected tasks at once, without
     * grouping by content first. All sub-tasks that carry an outsider's entry id count toward that
     * outsider.
     */
    private void calcRealEvalObjOutProgress(QFilter evalTaskFilter, Map<Boolean, List<DynamicObject>> evaluatorParByInOut) {
        List<DynamicObject> extPersonList = evaluatorParByInOut.get(Boolean.FALSE);
        if (CollectionUtils.isEmpty(extPersonList)) {
            return;
        }
        List<Long> extPersonIdList = DynamicObjectIdUtils.getIds(extPersonList, "evaloutsiderentryid");
        QFilter extPersonFilter = new QFilter("evaloutsiderentryid", QCP.in, extPersonIdList);
        DynamicObject[] extPersonArr = evalSubTaskEntityService.query("evaloutsiderentryid,taskstatus",
                new QFilter[]{getRemoveMarkFilter(), extPersonFilter, evalTaskFilter});
        calcEvalObjProgress(extPersonList.toArray(new DynamicObject[0]), extPersonArr, "evaloutsiderentryid");
    }

    /**
     * Fills in progress for anonymous evaluators that are not marked removed, using two matching
     * paths. Rows with usingaccount "1" are matched to sub-tasks by accountanon inside each
     * content. All other rows are matched by evaluatornumber inside each content. Every loaded row
     * is then saved, whether or not it matched.
     */
    private void anonEvaluator(List<Long> anonTaskIdList) {
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.in, anonTaskIdList);

        //匿名评估人查询
        DynamicObject[] evaluatorAnonArr = evaluatorAnonEntityService.query("taskcontentid,accountanon,evaluatornumber,usingaccount," +
                "evalstatus,totalevalnum,completeevalnum,reviewednum,waiverevalnum,completetime", new QFilter[]{evalTaskFilter, getRemoveMarkFilter()});

        //区分是否使用账号
        Map<Boolean, List<DynamicObject>> evaluatorParByAccount = Arrays.stream(evaluatorAnonArr).collect(Collectors.partitioningBy(obj ->
                "1".equals(obj.getString("usingaccount"))));

        //使用账号更新进度
        List<DynamicObject> accountEvaluatorList = evaluatorParByAccount.get(Boolean.TRUE);
        //将按评估内容分组
        Map<Long, List<DynamicObject>> accountEvaluatorContentMap = accountEvaluatorList.stream().collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));
        // Account values of the rows that use accounts; they limit the sub-task query so that only
        // those accounts' sub-tasks are read.
        List<String> accountList = DynamicObjectIdUtils.getStrProp(accountEvaluatorList, "accountanon");
        List<Long> taskContentIdList = DynamicObjectIdUtils.getIds(accountEvaluatorList, "taskcontentid");

        QFilter accountFilter = new QFilter("accountanon", QCP.in, accountList);
        QFilter taskContentIdFilter = new QFilter("taskcontentid", QCP.in, taskContentIdList);
        //匿名评估人下子任务查询
        DynamicObject[] accountEvalSubTaskArr = evalSubTaskEntityService
                .query("taskcontentid,accountanon,taskstatus", new QFilter[]{getRemoveMarkFilter(), accountFilter, taskContentIdFilter});

        //按评估任务题目分组,方便匹配
        Map<Long, List<DynamicObject>> accountEvalSubTaskContentMap = Arrays.stream(accountEvalSubTaskArr).collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));

        //按评估任务题目,账号更新进度
        for (Map.Entry<Long, List<DynamicObject>> accountEvalSubTask : accountEvalSubTaskContentMap.entrySet()) {
            Long taskContentId = accountEvalSubTask.getKey();
            List<DynamicObject> contentAccountEvaluatorList = accountEvaluatorContentMap.get(taskContentId);
            // A content id with sub-tasks but no account-based evaluators is skipped.
            if (CollectionUtils.isNotEmpty(contentAccountEvaluatorList)) {
                calcAnonEvalObjProgress(contentAccountEvaluatorList.toArray(new DynamicObject[0]),
                        accountEvalSubTask.getValue().toArray(new DynamicObject[0]), "accountanon");
            }
        }

        //未使用账号更新进度按序列
        List<DynamicObject> seqEvaluatorList = evaluatorParByAccount.get(Boolean.FALSE);

        //将按评估内容分组
        Map<Long, List<DynamicObject>> seqEvaluatorContentMap = seqEvaluatorList.stream().collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));
        // Evaluator numbers of the rows that do not use accounts; together with the content ids,
        // they select the sub-tasks these rows are matched with.
        List<String> evaluatorNumberList = DynamicObjectIdUtils.getStrProp(seqEvaluatorList, "evaluatornumber");
        List<Long> seqTaskContentIdList = DynamicObjectIdUtils.getIds(seqEvaluatorList, "taskcontentid");

        QFilter evaluatorNumberFilter = new QFilter("evaluatornumber", QCP.in, evaluatorNumberList);
        QFilter seqTaskContentIdFilter = new QFilter("taskcontentid", QCP.in, seqTaskContentIdList);
        //匿名评估人下子任务查询
        DynamicObject[] seqEvalSubTaskArr = evalSubTaskEntityService
                .query("taskcontentid,evaluatornumber,taskstatus", new QFilter[]{getRemoveMarkFilter(), evaluatorNumberFilter, seqTaskContentIdFilter});


        //按评估任务题目分组,方便匹配
        Map<Long, List<DynamicObject>> seqEvalSubTaskContentMap = Arrays.stream(seqEvalSubTaskArr)
                .collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));


        //按评估任务题目,序号更新进度
        for (Map.Entry<Long, List<DynamicObject>> seqEvalSubTask : seqEvalSubTaskContentMap.entrySet()) {
            Long taskContentId = seqEvalSubTask.getKey();
            List<DynamicObject> contentSeqEvaluatorList = seqEvaluatorContentMap.get(taskContentId);
            // Example: in content 9, stored number N1 and sub-tasks for N1 and N2. Only N1's row
            // is recalculated. N2's sub-tasks have no evaluator row in this content and are
            // ignored.
            if (CollectionUtils.isNotEmpty(contentSeqEvaluatorList)) {
                calcAnonEvalObjProgress(contentSeqEvaluatorList.toArray(new DynamicObject[0]),
                        seqEvalSubTask.getValue().toArray(new DynamicObject[0]), "evaluatornumber");
            }
        }


        //匿名评估人更新
        evaluatorAnonEntityService.save(evaluatorAnonArr);
    }

    /**
     * Groups sub-tasks by the Long value of entryKey and hands each tracking row the sub-tasks
     * that share its key. Rows without any sub-task are skipped and keep their stored counts and
     * status.
     */
    private void calcEvalObjProgress(DynamicObject[] evaluatorObjArr, DynamicObject[] evaluatorObjEvalSubTaskArr, String entryKey) {
        //按评估对象(一个评估人下)的子记录
        Map<Long, List<DynamicObject>> evalObjPerEvalSubGroup = Arrays.stream(evaluatorObjEvalSubTaskArr).collect(Collectors.groupingBy(e -> e.getLong(entryKey)));

        //评估对象遍历
        for (DynamicObject evalObjPer : evaluatorObjArr) {
            long evalObjPerEntryId = evalObjPer.getLong(entryKey);
            List<DynamicObject> curEvalSubTask = evalObjPerEvalSubGroup.get(evalObjPerEntryId);
            if (CollectionUtils.isEmpty(curEvalSubTask)) {
                //目前不应该存在的情况
                continue;
            }
            //计算进度
            calcProgress(evalObjPer, curEvalSubTask);
        }
    }

    /**
     * Does the same as calcEvalObjProgress but with String keys (account or evaluator number). A
     * null key on a tracking row finds no group, so that row is skipped.
     */
    private void calcAnonEvalObjProgress(DynamicObject[] evaluatorObjArr, DynamicObject[] evaluatorObjEvalSubTaskArr,
                                         String entryKey) {
        //按评估对象(一个评估人下)的子记录
        Map<String, List<DynamicObject>> evalObjPerEvalSubGroup =
                Arrays.stream(evaluatorObjEvalSubTaskArr).collect(Collectors.groupingBy(e -> e.getString(entryKey)));

        //评估对象遍历
        for (DynamicObject evalObjPer : evaluatorObjArr) {
            String account = evalObjPer.getString(entryKey);
            List<DynamicObject> curEvalSubTask = evalObjPerEvalSubGroup.get(account);
            if (CollectionUtils.isEmpty(curEvalSubTask)) {
                //目前不应该存在的情况
                continue;
            }
            //计算进度
            calcProgress(evalObjPer, curEvalSubTask);
        }
    }

    /**
     * Derives every progress field from the row's sub-tasks. Example: three sub-tasks, one
     * IS_EVALUATE, one ABSTAIN and one with another status. That gives totalevalnum 3,
     * completeevalnum 2, reviewednum 1 and waiverevalnum 1, with status IN_PROGRESS and
     * completetime cleared.
     */
    private static void calcProgress(DynamicObject evalObjPer, List<DynamicObject> curEvalSubTask) {
        evalObjPer.set("totalevalnum", curEvalSubTask.size());

        //完成任务的个数，已评和放弃评估
        long completeSize = curEvalSubTask.stream().filter(obj -> {
            String taskStatus = obj.getString("taskstatus");
            return EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(taskStatus)
                    || EvalSubTaskStatusEnum.ABSTAIN.getCode().equals(taskStatus);
        }).count();
        evalObjPer.set("completeevalnum", completeSize);

        //已评人数
        long evaluateSize = curEvalSubTask.stream().filter(obj ->
                EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus"))).count();
        evalObjPer.set("reviewednum", evaluateSize);

        //放弃人数
        long abstainSize = curEvalSubTask.stream().filter(obj ->
                EvalSubTaskStatusEnum.ABSTAIN.getCode().equals(obj.getString("taskstatus"))).count();
        evalObjPer.set("waiverevalnum", abstainSize);

        //全部完成设置完成状态
        if (completeSize == curEvalSubTask.size()) {
            // The row is COMPLETED only when every sub-task is evaluated or abstained.
            // completetime is reset to the current time on each recalculation of a completed row.
            evalObjPer.set("evalstatus", ObjEvaluatorTaskStatusEnum.COMPLETED.getCode());
            evalObjPer.set("completetime", new Date());
        } else {
            evalObjPer.set("evalstatus", ObjEvaluatorTaskStatusEnum.IN_PROGRESS.getCode());
            evalObjPer.set("completetime", null);
        }
    }

    /**
     * Splits the content entries of all the tasks by evaledobjtype, "10" for person and others for
     * organisation. For each kind it reads the tracking rows of those contents, then reads their
     * non-removed sub-tasks by entry id. It recalculates the counts and saves the rows. Person
     * rows are saved before organisation rows are read.
     */
    private void updateTrackEvalObjProgress(List<DynamicObject> evalTaskList) {
        Map<Boolean, List<Long>> evalContentPartition = evalTaskList.stream()
                .flatMap(evalTask -> evalTask.getDynamicObjectCollection("contententryentity").stream())
                .collect(Collectors.partitioningBy(e -> ("10".equals(e.getString("evaledobjtype"))),
                        Collectors.collectingAndThen(Collectors.toList(), DynamicObjectIdUtils::getIds)));

        //个人评估对象
        DynamicObject[] evalObjPerArr = evalObjPerEntityService.query("objinfoperentryid,evalstatus,totalevalnum,completeevalnum,reviewednum,waiverevalnum,completetime",
                new QFilter("taskcontentid", QCP.in, evalContentPartition.get(Boolean.TRUE)).toArray());
        //个人评估对象下子任务信息查询
        List<Long> evalObjEntryIdList = DynamicObjectIdUtils.getIds(evalObjPerArr, "objinfoperentryid");
        QFilter entryPerIdFilter = new QFilter("objinfoperentryid", QCP.in, evalObjEntryIdList);
        DynamicObject[] evalObjPerEvalSubTaskArr = evalSubTaskEntityService.query("objinfoperentryid,taskstatus",
                new QFilter[]{getRemoveMarkFilter(), entryPerIdFilter});
        // Person rows are matched to sub-tasks by objinfoperentryid. Rows with no sub-tasks keep
        // their old values, but they are still saved back.
        calcEvalObjProgress(evalObjPerArr, evalObjPerEvalSubTaskArr, "objinfoperentryid");
        //保存完成的进度数据
        this.evalObjPerEntityService.save(evalObjPerArr);

        //组织评估对象
        DynamicObject[] evalObjOrgArr = evalObjOrgEntityService.query("objinfoorgentryid,evalstatus,totalevalnum,completeevalnum,reviewednum,waiverevalnum,completetime",
                new QFilter("taskcontentid", QCP.in, evalContentPartition.get(Boolean.FALSE)).toArray());
        //组织评估对象下子任务信息查询
        List<Long> evalOrgEntryIdList = DynamicObjectIdUtils.getIds(evalObjOrgArr, "objinfoorgentryid");
        QFilter entryOrgIdFilter = new QFilter("objinfoorgentryid", QCP.in, evalOrgEntryIdList);
        DynamicObject[] evalObjOrgEvalSubTaskArr = evalSubTaskEntityService.query("objinfoorgentryid,taskstatus",
                new QFilter[]{getRemoveMarkFilter(), entryOrgIdFilter});
        // The same recalculation for organisation rows, keyed by objinfoorgentryid.
        calcEvalObjProgress(evalObjOrgArr, evalObjOrgEvalSubTaskArr, "objinfoorgentryid");
        //保存完成的进度数据
        this.evalObjOrgEntityService.save(evalObjOrgArr);
    }

    /**
     * Forces status "C" and the current time onto every tracking row of the task, in all four
     * record kinds, whatever their progress. A kind with no rows is skipped and gets no save call.
     */
    public void updateTaskEndStatus(Long taskID) {
        QFilter taskIdQF = new QFilter("evaltask.id", QCP.equals, taskID);

        DynamicObject[] evalTaskObjOrgs = evalObjOrgEntityService.query("evalstatus,completetime", taskIdQF.toArray());
        if (CollectionUtils.isNotEmpty(Arrays.asList(evalTaskObjOrgs))) {
            for (DynamicObject evalTaskObjOrg : evalTaskObjOrgs) {
                evalTaskObjOrg.set("evalstatus", "C");
                evalTaskObjOrg.set("completetime", new Date());
            }
            evalObjOrgEntityService.save(evalTaskObjOrgs);
        }

        DynamicObject[] evalTaskObjPers = evalObjPerEntityService.query("evalstatus,completetime", taskIdQF.toArray());
        if (CollectionUtils.isNotEmpty(Arrays.asList(evalTaskObjPers))) {
            for (DynamicObject evalTaskObjPer : evalTaskObjPers) {
                evalTaskObjPer.set("evalstatus", "C");
                evalTaskObjPer.set("completetime", new Date());
            }
            evalObjPerEntityService.save(evalTaskObjPers);
        }

        DynamicObject[] evalTaskReals = evaluatorRealEntityService.query("evalstatus,completetime", taskIdQF.toArray());
        if (CollectionUtils.isNotEmpty(Arrays.asList(evalTaskReals))) {
            for (DynamicObject evalTaskReal : evalTaskReals) {
                evalTaskReal.set("evalstatus", "C");
                evalTaskReal.set("completetime", new Date());
            }
            evaluatorRealEntityService.save(evalTaskReals);
        }
        DynamicObject[] evalTaskAnons = evaluatorAnonEntityService.query("evalstatus,completetime", taskIdQF.toArray());
        if (CollectionUtils.isNotEmpty(Arrays.asList(evalTaskAnons))) {
            for (DynamicObject evalTaskAnon : evalTaskAnons) {
                evalTaskAnon.set("evalstatus", "C");
                evalTaskAnon.set("completetime", new Date());
            }
            evaluatorAnonEntityService.save(evalTaskAnons);
        }
    }

    /**
     * Returns the organisation evaluation-object rows of one task, keyed by organisation entry id.
     * Person rows are not included.
     */
    public Map<Long, DynamicObject> queryEvalProgressByEvalContent(long evalTaskId) {
        QFilter evalTaskFilter = new QFilter("evaltask", QCP.equals, evalTaskId);
        return this.queryOrgEvalProgressByEvalContent(evalTaskFilter);
    }

    /**
     * Narrows the organisation progress query to one content entry of the task; the and() call
     * adds the content condition to the task filter.
     */
    public Map<Long, DynamicObject> queryOrgEvalProgressByEvalContent(long evalTaskId, long evalContentId) {
        QFilter evalTaskFilter = new QFilter("evaltask", QCP.equals, evalTaskId);
        evalTaskFilter.and(new QFilter("taskcontentid", QCP.equals, evalContentId));
        return this.queryOrgEvalProgressByEvalContent(evalTaskFilter);
    }

    /**
     * Keys rows by objinfoorgentryid. When two rows share an entry id, the first one returned is
     * kept.
     */
    public Map<Long, DynamicObject> queryOrgEvalProgressByEvalContent(QFilter evalTaskFilter) {
        List<DynamicObject> evalObjOrg = queryOrgEvalProgress(evalTaskFilter);
        return evalObjOrg.stream().collect(Collectors.toMap(k -> k.getLong("objinfoorgentryid"), Function.identity(), (k1, k2) -> k1));
    }

    /**
     * Reads the organisation progress columns, including content id, so callers can regroup the
     * rows by content.
     */
    private List<DynamicObject> queryOrgEvalProgress(QFilter evalTaskFilter) {
        return this.evalObjOrgEntityService.queryOriginalList("objinfoorgentryid,orgnumber,orgname,evalstatus," +
                "totalevalnum,completeevalnum,taskcontentid", evalTaskFilter.toArray());
    }

    /**
     * The person version of the content-scoped query; both conditions are added to one filter.
     */
    public Map<Long, DynamicObject> queryPerEvalProgressByEvalContent(long evalTaskId, long evalContentId) {
        QFilter evalTaskFilter = new QFilter("evaltask", QCP.equals, evalTaskId);
        evalTaskFilter.and(new QFilter("taskcontentid", QCP.equals, evalContentId));
        return this.queryPerEvalProgressByEvalContent(evalTaskFilter);
    }

    /**
     * Keys person rows by objinfoperentryid and keeps the first row for each id.
     */
    public Map<Long, DynamicObject> queryPerEvalProgressByEvalContent(QFilter evalTaskFilter) {
        List<DynamicObject> evalObjPer = queryPerEvalProgress(evalTaskFilter);
        return evalObjPer.stream().collect(Collectors.toMap(k -> k.getLong("objinfoperentryid"), Function.identity(), (k1, k2) -> k1));
    }

    /**
     * Reads the person progress columns, plus data source, telephone and row id, which are used by
     * callers that need more than counts.
     */
    private List<DynamicObject> queryPerEvalProgress(QFilter evalTaskFilter) {
        return this.evalObjPerEntityService.queryOriginalList("objinfoperentryid,pername,pernumber,evalstatus," +
                "totalevalnum," + "completeevalnum," + "taskcontentid" + ",perdatasource,telephone,id",
                evalTaskFilter.toArray());
    }

    /**
     * evalObjIdMap maps each content id to its evaluation-object entry ids. Each content's type
     * decides whether its ids go to the person query or the organisation query. Both queries are
     * limited to the given task. Their rows are merged into one map grouped by content id, and
     * because each content has a single type, one part never overwrites the other.
     */
    @Override
    public Map<Long, List<DynamicObject>> queryEvalProgressByEvalTask(Map<Long, List<Long>> evalObjIdMap,
                                                                      DynamicObjectCollection evalContentColl,
                                                                      long evalTaskId) {
        // Marks each content id as person (true, for "10") or organisation (false). Duplicate
        // content ids in the collection make toMap throw.
        Map<Long, Boolean> evalObjTypeMap = evalContentColl.stream().collect(Collectors.toMap(
                e -> e.getLong("id"),
                e -> {
                    String evalObjType = e.getString("evaledobjtype");
                    return "10".equals(evalObjType);
                }));
        // The size is only an initial capacity; the map grows with the number of content ids
        // returned.
        Map<Long, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(8);
        //查询个人评估对象
        List<Long> evalObjPerIdList = evalObjIdMap.entrySet().stream().filter(entry -> evalObjTypeMap.get(entry.getKey())).map(Map.Entry::getValue)
                .flatMap(Collection::stream).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(evalObjPerIdList)) {
            QFilter filter = new QFilter("objinfoperentryid", QCP.in, evalObjPerIdList);
            filter.and(new QFilter("evaltask.id", QCP.equals, evalTaskId));
            List<DynamicObject> evalObjPerProgress = this.queryPerEvalProgress(filter);
            if (CollectionUtils.isNotEmpty(evalObjPerProgress)) {
                Map<Long, List<DynamicObject>> evalObjPerProgressContentMap = evalObjPerProgress.stream().collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));
                result.putAll(evalObjPerProgressContentMap);
            }
        }
        //查询组织评估对象

        List<Long> evalObjOrgIdList = evalObjIdMap.entrySet().stream().filter(entry -> !evalObjTypeMap.get(entry.getKey())).map(Map.Entry::getValue)
                .flatMap(Collection::stream).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(evalObjOrgIdList)) {
            QFilter filter = new QFilter("objinfoorgentryid", QCP.in, evalObjOrgIdList);
            filter.and(new QFilter("evaltask.id", QCP.equals, evalTaskId));

            List<DynamicObject> evalObjOrgProgress = this.queryOrgEvalProgress(filter);
            if (CollectionUtils.isNotEmpty(evalObjOrgProgress)) {
                Map<Long, List<DynamicObject>> evalObjOrgProgressContentMap = evalObjOrgProgress.stream().collect(Collectors.groupingBy(e -> e.getLong("taskcontentid")));
                result.putAll(evalObjOrgProgressContentMap);
            }
        }
        return result;
    }


    /**
     * Returns the anonymous evaluators of a task that have completed at least one evaluation, so
     * evaluators with zero completions are excluded.
     */
    @Override
    public List<DynamicObject> queryEvaluatorByEvalTask(long evalTaskId) {
        QFilter taskFilter = new QFilter("evaltask.id", QCP.equals, evalTaskId);
        taskFilter.and(new QFilter("completeevalnum", QCP.large_than, 0));
        return evaluatorAnonEntityService.
                queryOriginalList("taskcontentid,evalstatus,accountanon,evaluatornumber,completeevalnum", taskFilter.toArray());
    }

    /**
     * Returns every anonymous evaluator of one content entry, whatever its progress, including the
     * evaluation body name and weight.
     */
    @Override
    public List<DynamicObject> queryEvaluatorByEvalTaskAndContent(long evalTaskId, long evalContentId) {
        QFilter taskFilter = new QFilter("evaltask.id", QCP.equals, evalTaskId);
        taskFilter.and(new QFilter("taskcontentid", QCP.equals, evalContentId));
        return evaluatorAnonEntityService.
                queryOriginalList("taskcontentid,evalstatus,accountanon,evaluatornumber,completeevalnum,evalbodynameanon,evalbodyweightanon",
                        taskFilter.toArray());
    }

    /**
     * Returns the anonymous evaluators of a task whose number is in the given collection, with the
     * same columns as the content-scoped query.
     */
    @Override
    public List<DynamicObject> queryEvaluatorByNumber(long evalTaskId, Collection<String> evaluatorNumber) {
        QFilter taskFilter = new QFilter("evaltask.id", QCP.equals, evalTaskId);
        taskFilter.and(new QFilter("evaluatornumber", QCP.in, evaluatorNumber));
        return evaluatorAnonEntityService.
                queryOriginalList("taskcontentid,evalstatus,accountanon,evaluatornumber,completeevalnum,evalbodynameanon,evalbodyweightanon",
                        taskFilter.toArray());
    }

    /**
     * 查询小组评分
     *
     * @param pk          评估对象id
     * @param evalTypeObj 评估对象类型
     * @return 小组评分
     */
    public List<DynamicObject> queryGroupScore(Long pk, String evalTypeObj) {
        AbstractBaseEntityService evaluatorEntityService;
        // An evaluation object type of "10" reads from the person object rows. Any other value
        // reads from the organisation object rows. The key is the tracking row's own id.
        if ("10".equals(evalTypeObj)) {
            evaluatorEntityService = this.evalObjPerEntityService;
        } else {
            evaluatorEntityService = this.evalObjOrgEntityService;
        }
        QFilter idFilter = new QFilter("id", QCP.equals, pk);
        return queryGroupScoreById(evaluatorEntityService, idFilter);

    }

    public List<DynamicObject> queryGroupScoreEvaluator(Object pk, String contentType) {
        AbstractBaseEntityService evaluatorEntityService;
        // A content type of "1" reads from the real-name evaluator rows. Anything else reads from
        // the anonymous evaluator rows. Both are looked up by row id.
        if ("1".equals(contentType)) {
            evaluatorEntityService = this.evaluatorRealEntityService;
        } else {
            evaluatorEntityService = this.evaluatorAnonEntityService;
        }
        QFilter idFilter = new QFilter("id", QCP.equals, pk);
        return queryGroupScoreById(evaluatorEntityService, idFilter);
    }

    /**
     * 查询小组评分
     *
     * @param service  实体服务
     * @param idFilter id过滤条件
     * @return 小组评分
     */
    private List<DynamicObject> queryGroupScoreById(AbstractBaseEntityService service, QFilter idFilter) {
        // Selects the group score entries of the matched row, aliased to groupentryid and
        // groupscore. The result has one row per entry, so a row with three group entries gives
        // three rows.
        return service.
                queryOriginalList("groupscoreentry.groupentryid groupentryid, groupscoreentry.groupscore groupscore",
                        new QFilter[]{idFilter});
    }

}
