/*
 * Stand-in for the evaluation report service of the soeem app: for each completed task it writes
 * one soeem_evalreport record summing up the task's tracked evaluated objects (person or
 * organisation rows not removed): their count and average total score.
 */
package kd.bos.servicehelper.dispatch.soeem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IEvalReportService {
    private static final HRBaseServiceHelper REPORT = new HRBaseServiceHelper("soeem_evalreport");

    public List<Long> generateEvalReport(List<Long> evalTaskIds) {
        List<Long> reportIds = new ArrayList<>();
        for (Long evalTaskId : evalTaskIds) {
            DynamicObject task = new HRBaseServiceHelper("bes_evaltask").loadSingle(evalTaskId);
            if (task == null) {
                continue;
            }
            QFilter[] filters = {new QFilter("evaltask", "=", evalTaskId), new QFilter("removemark", "=", Boolean.FALSE)};
            List<DynamicObject> objs = new ArrayList<>();
            objs.addAll(java.util.Arrays.asList(new HRBaseServiceHelper("bes_trackevalobjper").query("", filters)));
            objs.addAll(java.util.Arrays.asList(new HRBaseServiceHelper("bes_trackevalobjorg").query("", filters)));
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject obj : objs) {
                total = total.add(obj.getBigDecimal("totalscore"));
            }
            REPORT.deleteByFilter(new QFilter[]{new QFilter("evaltask", "=", evalTaskId)});
            DynamicObject report = REPORT.generateEmptyDynamicObject();
            report.set("evaltask", evalTaskId);
            report.set("name", task.getString("name"));
            report.set("evalobjcount", objs.size());
            report.set("avgscore", objs.isEmpty() ? BigDecimal.ZERO
                    : total.divide(BigDecimal.valueOf(objs.size()), 2, RoundingMode.HALF_UP));
            reportIds.add(REPORT.saveOne(report).getLong("id"));
        }
        return reportIds;
    }
}
