/*
 * Gathers person data from the hrpi domain in two ways. Remote calls go through HRMServiceHelper
 * to hrpi services, and direct loads read the personuserrel, percontact, empposorgrel and
 * empentrel entities through HRBaseServiceHelper. Lookups are keyed by employee id. The phone
 * check runs checkPersonInfo, which wraps the phone in a parameter map and passes it to
 * isEmployeeExist, which marks each map in place.
 */
package kd.hrmp.bes.business.domain.application.external;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class BesHRPIPersonService {

    private static final Log log = LogFactory.getLog(BesHRPIPersonService.class);
    /**
     * One helper per entity is held in a static field and shared by every call and instance.
     */
    private static final HRBaseServiceHelper HELPER_PERSONUSEREL = new HRBaseServiceHelper("hrpi_personuserrel");
    private static final HRBaseServiceHelper HELPER_PERCONTACT = HRBaseServiceHelper.create("hrpi_percontact");
    private static final HRBaseServiceHelper HELPER_EMPPOSORGREL = HRBaseServiceHelper.create("hrpi_empposorgrel");

    public Map<String, Object> getUserIdByEmployeeIds(List<Long> employeeIds) {
        // Only the "employee" key is filled in, so the remote service is asked to resolve employee
        // ids alone. Its result map is passed back unchanged.
        Map<String, List<Long>> idMaps = Maps.newHashMapWithExpectedSize(1);
        idMaps.put("employee", employeeIds);
        return this.getUserIdByPersonInfo(idMaps);
    }

    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        log.info("SihcIHRPIPersonService.getUserIdByPersonInfo idMaps: {}", idMaps);
        Map<String, Object> res = (Map) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{idMaps});
        log.info("SihcIHRPIPersonService.getUserIdByPersonInfo res: {}", res);
        return res;
    }

    public static Long getCurrUserEmployeeId() {
        long currUserId = RequestContext.get().getCurrUserId();
        // If the current user has no relation row, the method returns null rather than throwing.
        DynamicObject employeeUserRelDO = HELPER_PERSONUSEREL.queryOriginalOne("employee", new QFilter("user", "=", currUserId));
        if (employeeUserRelDO == null) {
            return null;
        } else {
            return employeeUserRelDO.getLong("employee");
        }
    }

    public static Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> empPosRelList) {
        // Superiors are resolved as of the current moment.
        return (Map) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmpSupRelService", "queryDirectSuperiorByEmpPosOrgRelId", new Object[]{empPosRelList, new Date()});
    }

    public static Map<Long, Long> queryEmployeeUserRelByEmployeeIds(Set<Long> employeeIds) {
        // An empty set returns before any query is run.
        if (CollectionUtils.isEmpty(employeeIds)) {
            return Collections.emptyMap();
        }
        DynamicObject[] userRels = HELPER_PERSONUSEREL.load("employee,user", new QFilter("employee", "in", employeeIds).toArray());

        if ((HRArrayUtils.isEmpty(userRels))) {
            return new HashMap<>(0);
        }

        // The merge function keeps the first user when an employee has several relation rows, so
        // toMap does not throw on the duplicate key. For example, rows (7,100) and (7,200) yield
        // {7=100}.
        return Arrays.stream(userRels).collect(Collectors.toMap(userRel -> userRel.getLong("employee.id"), userRel -> userRel.getLong("user"), (k1, k2) -> k1));

    }

    public static Map<Long, List<DynamicObject>> queryPerContactByEmployeeId(Set<Long> employeeIds) {
        DynamicObject[] perContactDOArr = HELPER_PERCONTACT.loadDynamicObjectArray(new QFilter[]{new QFilter("employee", "in", employeeIds)});
        // groupingBy only creates keys that occur, so employees with no contact rows are absent
        // from the map rather than mapped to an empty list.
        return Arrays.stream(perContactDOArr).collect(Collectors.groupingBy(perContactDO -> perContactDO.getLong("employee.id")));
    }

    public static Map<Long, List<DynamicObject>> queryEmpPosOrgRelByEmployeeId(Set<Long> employeeIds) {
        // Only rows flagged iscurrentdata = "1" are loaded, so past assignments are excluded.
        DynamicObject[] empPosOrgRelDOArr = HELPER_EMPPOSORGREL.loadDynamicObjectArray(new QFilter[]{new QFilter("employee", "in", employeeIds), new QFilter("iscurrentdata", "=", "1")});
        return Arrays.stream(empPosOrgRelDOArr).collect(Collectors.groupingBy(empPosOrgRelDO -> empPosOrgRelDO.getLong("employee.id")));
    }

    public static List<Long> isOnJobByEmployeeIds(List<Long> employeeIds) {
        if (CollectionUtils.isEmpty(employeeIds)) {
            return new ArrayList<>(0);
        }

        // An employee counts only if the current employment-relation row is marked as hired and
        // its laborreltype is one of the two listed ids.
        QFilter qEmployee = (new QFilter("employee", "in", employeeIds)).and("iscurrentdata", "=", "1")
                .and("laborrelstatus.ishired", "=", "1")
                .and("laborreltype", "in", Arrays.asList(1010L, 1020L));

        DynamicObject[] empentRels = (new HRBaseServiceHelper("hrpi_empentrel")).load("employee", qEmployee.toArray());
        // An id appears once per matching row, so it can repeat, and employees with no match are
        // simply left out.
        return Arrays.stream(empentRels).map(empentRel -> empentRel.getLong("employee.id")).collect(Collectors.toList());
    }

    /**
     * 查询员工信息
     * @return boolean
     */
    public static boolean checkPersonInfo(String phone) {
        // A null or empty phone returns false without any query.
        if (HRStringUtils.isEmpty(phone)) {
            return false;
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put("phone", phone);
        // The single map only receives isexist when a contact matches. Otherwise the loop finds no
        // isexist and the method falls through to false.
        List<Map<String, Object>> employeeExist = isEmployeeExist(Collections.singletonList(map));
        if (employeeExist != null && employeeExist.size() > 0) {
            for (Map<String, Object> data : employeeExist) {
                if (data.get("isexist") != null) {
                    return (Boolean) data.get("isexist");
                }
            }
        }
        return false;
    }

    /**
     * 按手机号查询hrpi_percontact中的员工是否存在
     * @param params 含phone的参数列表
     * @return List<Map<String,Object>>
     */

    public static List<Map<String, Object>> isEmployeeExist(List<Map<String, Object>> params) {
        // Parameter maps without a phone are left out of the query but are still returned
        // unchanged at the end.
        List<String> phones = params.stream()
                .filter((item) -> item.get("phone") != null)
                .map((item) -> (String) item.get("phone"))
                .collect(Collectors.toList());
        QFilter phonesQFilter = new QFilter("phone", "in", phones);
        DynamicObject[] percontacts = HELPER_PERCONTACT.load("employee.id,employee.name,phone", phonesQFilter.toArray());
        // When several contacts share a phone, the first loaded one wins, so employeeId comes from
        // that row.
        Map<String, DynamicObject> phoneResultMap = Arrays.stream(percontacts).collect(Collectors.toMap((item) -> {
            return item.getString("phone");
        }, (item) -> {
            return item;
        }, (v1, v2) -> {
            return v1;
        }));
        params.forEach((param) -> {
            // Maps already marked isexist true are skipped. Matches are written into the caller's
            // own maps. For example, [{phone=p1}] with a contact row for p1 and employee 5 becomes
            // [{phone=p1, employeeId=5, isexist=true}].
            if (param.get("phone") != null && (param.get("isexist") == null || !(Boolean) param.get("isexist")) && phoneResultMap.containsKey(param.get("phone"))) {
                DynamicObject phoneResult = phoneResultMap.get(param.get("phone"));
                param.put("employeeId", phoneResult.getLong("employee.id"));
                param.put("isexist", true);
            }

        });
        // The same list object is returned. Maps with no match carry no isexist key rather than
        // false.
        return params;
    }

}
