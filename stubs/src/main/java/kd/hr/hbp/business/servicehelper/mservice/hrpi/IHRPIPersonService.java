/*
 * Stand-in for the person app's (hrpi) person service, answered from the store's hrpi_* records.
 * hrpi_personuserrel ties an employee (hrpi_employee) and its person to a user.
 */
package kd.hr.hbp.business.servicehelper.mservice.hrpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IHRPIPersonService {

    /** For each kind of id given ("employee", "person") the relation found for each id:
     * {success=true, data={id={employee, person, user}}}; ids with no relation are left out. */
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        Map<Long, Map<String, Object>> data = new HashMap<>();
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper("hrpi_personuserrel");
        for (Map.Entry<String, List<Long>> ids : idMaps.entrySet()) {
            String field = ids.getKey();
            for (DynamicObject rel : relHelper.query("employee,person,user", new QFilter[]{new QFilter(field, "in", ids.getValue())}, "id")) {
                Map<String, Object> info = new HashMap<>(4);
                info.put("employee", rel.getLong("employee.id"));
                info.put("person", rel.getLong("person.id"));
                info.put("user", rel.getLong("user.id"));
                data.putIfAbsent(rel.getLong(field + ".id"), info);
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /** The hrpi_person records with the given ids, each as a map of its fields (a reference
     * field gives the referenced id), "id" a Long. */
    public List<Map<String, Object>> listPersonInfos(List<Long> personIds) {
        List<Map<String, Object>> infos = new ArrayList<>();
        for (DynamicObject person : new HRBaseServiceHelper("hrpi_person").query("", new QFilter[]{new QFilter("id", "in", personIds)}, "id")) {
            Map<String, Object> info = new HashMap<>();
            person.getValues().forEach((key, value) -> info.put(key, value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value));
            info.put("id", person.getLong("id"));
            infos.add(info);
        }
        return infos;
    }

    /** The person's current (iscurrentdata "1") hrpi_empposorgrel records, each as a map of its
     * fields: a reference field x gives "x_id" (a Long), isprimary a Boolean, "id" a Long. */
    public List<Map<String, Object>> listEmpposorgrels(Long personId) {
        List<Map<String, Object>> rels = new ArrayList<>();
        for (DynamicObject rel : new HRBaseServiceHelper("hrpi_empposorgrel").query("", new QFilter[]{
                new QFilter("person", "=", personId), new QFilter("iscurrentdata", "=", "1")}, "id")) {
            Map<String, Object> info = new HashMap<>();
            rel.getValues().forEach((key, value) -> {
                if (value instanceof DynamicObject) {
                    info.put(key + "_id", ((DynamicObject) value).getLong("id"));
                } else {
                    info.put(key, value);
                }
            });
            info.put("id", rel.getLong("id"));
            info.put("isprimary", rel.getBoolean("isprimary"));
            rels.add(info);
        }
        return rels;
    }
}
