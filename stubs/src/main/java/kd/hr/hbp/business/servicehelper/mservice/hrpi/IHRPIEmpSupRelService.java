/*
 * Stand-in for the person app's (hrpi) superior relations, answered from the store: an
 * hrpi_empsuprel record ties a position relation (empposorgrel) to its direct superior
 * (superior, an hrpi_employee), with optional effective dates bsed/bsled.
 */
package kd.hr.hbp.business.servicehelper.mservice.hrpi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IHRPIEmpSupRelService {

    /** Per position relation id that has superiors in effect at the date, one map per superior
     * record with "employee.id", "employee.number" and "employee.name". */
    public Map<Long, List<Map<String, Object>>> queryDirectSuperiorByEmpPosOrgRelId(List<Long> empPosOrgRelIds, Date date) {
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>();
        DynamicObject[] rels = new HRBaseServiceHelper("hrpi_empsuprel")
                .query("empposorgrel,superior,bsed,bsled", new QFilter[]{new QFilter("empposorgrel", "in", empPosOrgRelIds)}, "id");
        HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");
        for (DynamicObject rel : rels) {
            Date bsed = rel.getDate("bsed");
            Date bsled = rel.getDate("bsled");
            if ((bsed != null && bsed.after(date)) || (bsled != null && bsled.before(date))) {
                continue;
            }
            long superiorId = rel.getLong("superior.id");
            DynamicObject employee = employeeHelper.loadSingle(superiorId);
            Map<String, Object> superior = new HashMap<>(4);
            superior.put("employee.id", superiorId);
            superior.put("employee.number", employee == null ? null : employee.getString("number"));
            superior.put("employee.name", employee == null ? null : employee.getString("name"));
            result.computeIfAbsent(rel.getLong("empposorgrel.id"), k -> new ArrayList<>()).add(superior);
        }
        return result;
    }
}
