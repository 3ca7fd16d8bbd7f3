/*
 * Reads and writes evaluation tasks (bes_evaltask). A task holds its contents in
 * contententryentity; each content row holds its settings and its own sub-entries (evaluated
 * objects, evaluators, indicators, options, groups). The "origin" reads flatten one content row
 * with the task's real-name flag into a plain row of settings.
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;

public class EvalTaskEntityService extends AbstractBaseEntityService {

    private static final String[] CONTENT_FIELDS = {"contentcode", "contentname", "evaledobjtype", "specificevaluator",
            "evalmainbody", "anonmode", "nologinsetting", "indicatorevaltype", "calcmethod", "carrytype", "scoreaccuracy",
            "evaluatornummax"};

    public EvalTaskEntityService() {
        super("bes_evaltask");
    }

    /**
     * Tasks not started yet that start by themselves and whose start date has come.
     */
    public DynamicObject[] queryNeedStartUpData() {
        QFilter filter = new QFilter("evaltaskstatus", QCP.equals, EvalTaskStatusEnum.NOT_STARTED.getCode());
        filter.and(new QFilter("autostart", QCP.equals, "1"));
        filter.and(new QFilter("enable", QCP.equals, "1"));
        filter.and(new QFilter("startdate", QCP.less_equals, new Date()));
        return loadDynamicObjectArray(filter.toArray());
    }

    /**
     * Running tasks that end by themselves and whose planned end date has passed.
     */
    public DynamicObject[] queryNeedCompleteData() {
        QFilter filter = new QFilter("evaltaskstatus", QCP.equals, EvalTaskStatusEnum.IN_PROGRESS.getCode());
        filter.and(new QFilter("autoend", QCP.equals, "1"));
        filter.and(new QFilter("enable", QCP.equals, "1"));
        filter.and(new QFilter("planenddate", QCP.less_equals, new Date()));
        return loadDynamicObjectArray(filter.toArray());
    }

    /**
     * The origin row of one content of one task; with a null task id the content id alone decides.
     */
    public DynamicObject queryOriginEvalTaskByContentId(Long evalTaskId, Long evalContentId) {
        QFilter filter = new QFilter("contententryentity.id", QCP.equals, evalContentId);
        if (evalTaskId != null) {
            filter.and(new QFilter("id", QCP.equals, evalTaskId));
        }
        return hrBaseServiceHelper.queryOriginalOne(taskOriginFields(), filter.toArray());
    }

    /**
     * Callers pass either a content id or a task id here; a task id gives the origin row of the
     * task's first content.
     */
    public DynamicObject queryOriginEvalTaskByContentId(Long id) {
        QFilter filter = new QFilter("contententryentity.id", QCP.equals, id);
        filter.or(new QFilter("id", QCP.equals, id));
        return hrBaseServiceHelper.queryOriginalOne(taskOriginFields(), filter.toArray());
    }

    /**
     * Origin rows keyed by content id; each row's id is the content id.
     */
    public Map<Long, DynamicObject> queryContentOriginByContentId(List<Long> evalContentIdList) {
        String fields = "contententryentity.id id,id evaltaskid,realorcryptonym," + contentFields();
        List<DynamicObject> rows = queryOriginalList(fields,
                new QFilter("contententryentity.id", QCP.in, evalContentIdList).toArray());
        return rows.stream().collect(Collectors.toMap(row -> row.getLong("id"), Function.identity(), (k1, k2) -> k1));
    }

    /**
     * The indicator rows (indicatorsubentry) of the given contents keyed by their entry id.
     */
    public Map<Long, DynamicObject> queryContentIndicatorOriginByContentId(List<Long> evalContentIdList) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        DynamicObject[] evalTaskArr = loadDynamicObjectArray(
                new QFilter("contententryentity.id", QCP.in, evalContentIdList).toArray());
        for (DynamicObject evalTask : evalTaskArr) {
            for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
                if (!evalContentIdList.contains(content.getLong("id"))) {
                    continue;
                }
                for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
                    result.put(indicator.getLong("id"), indicator);
                }
            }
        }
        return result;
    }

    private static String taskOriginFields() {
        return "id,number,name,realorcryptonym,processmode,evaltaskstatus,contententryentity.id contentid," + contentFields();
    }

    private static String contentFields() {
        StringBuilder fields = new StringBuilder();
        for (String field : CONTENT_FIELDS) {
            if (fields.length() > 0) {
                fields.append(',');
            }
            fields.append("contententryentity.").append(field).append(' ').append(field);
        }
        return fields.toString();
    }
}
