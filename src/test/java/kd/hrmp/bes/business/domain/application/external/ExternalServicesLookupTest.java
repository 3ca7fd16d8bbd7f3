/*
 * Tests AdminOrgInfoQueryService and BesHRPIPersonService against rows saved through
 * HRBaseServiceHelper. setUp empties the store before each test. save() builds and stores rows,
 * and ref() builds an unsaved object used as a nested reference value. Each test first saves the
 * rows it needs, then calls the service and checks which keys come back and which rows are left
 * out.
 */
package kd.hrmp.bes.business.domain.application.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ExternalServicesLookupTest {

    @BeforeEach
    void setUp() {
        // Starts each test from an empty store, so rows saved by one test cannot answer lookups
        // made in another.
        HRBaseServiceHelper.clearAll();
    }

    /**
     * keyValues alternates field name and value. An odd count throws
     * ArrayIndexOutOfBoundsException at keyValues[i + 1], and a non-String name throws
     * ClassCastException.
     */
    static DynamicObject save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return helper.saveOne(obj);
    }

    /**
     * Builds an object that is never saved but carries an id, for use as a field value such as
     * laborrelstatus, so the service reads ishired straight off it.
     */
    static DynamicObject ref(long id, Object... keyValues) {
        DynamicObject obj = new DynamicObject();
        obj.set("id", id);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    @Test
    void organisationsAndTheirParents() {
        // Rows 10 and 11 both point to row 1 through parentorg_id. Row 1 has no parent.
        save("haos_adminorghr", "id", 1L, "boid", 1L, "name", "Head office");
        save("haos_adminorghr", "id", 10L, "boid", 10L, "name", "Sales", "parentorg_id", 1L);
        save("haos_adminorghr", "id", 11L, "boid", 11L, "name", "Service", "parentorg_id", 1L);
        AdminOrgInfoQueryService service = new AdminOrgInfoQueryService();

        // Keyed by the requested ids, so the result holds exactly 10 and 11.
        Map<Long, DynamicObject> orgs = service.adminOrgInfoQuery(Arrays.asList(10L, 11L));
        assertEquals(new HashSet<>(Arrays.asList(10L, 11L)), orgs.keySet());
        assertEquals("Sales", orgs.get(10L).getString("name"));

        // Both children share parent 1, so the two parents collapse into a single key. Asking
        // again with that parent gives an empty map, because row 1 has no parentorg_id.
        Map<Long, DynamicObject> parents = service.adminOrgParentInfoQuery(orgs);
        assertEquals(Collections.singleton(1L), parents.keySet());
        assertTrue(service.adminOrgParentInfoQuery(parents).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void personLookups() {
        // Employee 5 has two user rows (500 and 501); employee 6 has one (600).
        save("hrpi_personuserrel", "employee_id", 5L, "person_id", 50L, "user_id", 500L);
        save("hrpi_personuserrel", "employee_id", 5L, "person_id", 50L, "user_id", 501L);
        save("hrpi_personuserrel", "employee_id", 6L, "person_id", 60L, "user_id", 600L);
        save("hrpi_percontact", "employee_id", 5L, "phone", "13800000005");
        save("hrpi_percontact", "employee_id", 6L, "phone", "13800000006");
        save("hrpi_percontact", "employee_id", 6L, "phone", "13900000006");
        save("hrpi_empposorgrel", "id", 70L, "employee_id", 5L, "iscurrentdata", true);
        save("hrpi_empposorgrel", "id", 71L, "employee_id", 5L, "iscurrentdata", false);
        save("hrpi_employee", "id", 9L, "number", "E9", "name", "Lee");
        save("hrpi_empsuprel", "empposorgrel_id", 70L, "superior_id", 9L);
        save("hrpi_empentrel", "employee_id", 5L, "iscurrentdata", true, "laborrelstatus", ref(1L, "ishired", true), "laborreltype_id", 1010L);
        save("hrpi_empentrel", "employee_id", 6L, "iscurrentdata", true, "laborrelstatus", ref(2L, "ishired", false), "laborreltype_id", 1010L);
        save("hrpi_empentrel", "employee_id", 7L, "iscurrentdata", true, "laborrelstatus", ref(1L, "ishired", true), "laborreltype_id", 1030L);

        // Employee 8 has no row, so it is absent from "data" rather than mapped to null. Employee
        // 5 maps to its person id 50.
        Map<String, Object> users = new BesHRPIPersonService().getUserIdByEmployeeIds(Arrays.asList(5L, 8L));
        assertEquals(Boolean.TRUE, users.get("success"));
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) users.get("data");
        assertEquals(Collections.singleton(5L), data.keySet());
        assertEquals(50L, data.get(5L).get("person"));

        // User 600 resolves to employee 6. User 999 has no row and gives null. The id is then set
        // to 0, so later lookups do not run as user 999.
        RequestContext.get().setCurrUserId(600L);
        assertEquals(6L, BesHRPIPersonService.getCurrUserEmployeeId());
        RequestContext.get().setCurrUserId(999L);
        assertNull(BesHRPIPersonService.getCurrUserEmployeeId());
        RequestContext.get().setCurrUserId(0L);

        // Row 70 has a superior row and row 71 has none, so only 70 is a key. Each entry is a map
        // keyed by field paths such as "employee.name".
        Map<Long, List<Map<String, Object>>> superiors = BesHRPIPersonService.getDirectSuperiorByDepempId(Arrays.asList(70L, 71L));
        assertEquals(Collections.singleton(70L), superiors.keySet());
        assertEquals("Lee", superiors.get(70L).get(0).get("employee.name"));

        // Employee 5 has two user rows, and the expected value 500 is the one saved first.
        Map<Long, Long> userRels = BesHRPIPersonService.queryEmployeeUserRelByEmployeeIds(new HashSet<>(Arrays.asList(5L, 6L)));
        assertEquals(500L, userRels.get(5L));
        assertEquals(600L, userRels.get(6L));

        // Employee 6's two contact rows both come back. Employee 8 has none and is left out.
        Map<Long, List<DynamicObject>> contacts = BesHRPIPersonService.queryPerContactByEmployeeId(new HashSet<>(Arrays.asList(6L, 8L)));
        assertEquals(Collections.singleton(6L), contacts.keySet());
        assertEquals(2, contacts.get(6L).size());

        // Row 71 has iscurrentdata false, so only row 70 is returned for employee 5.
        Map<Long, List<DynamicObject>> posRels = BesHRPIPersonService.queryEmpPosOrgRelByEmployeeId(Collections.singleton(5L));
        assertEquals(1, posRels.get(5L).size());
        assertEquals(70L, posRels.get(5L).get(0).getLong("id"));

        // Employee 6's status has ishired false. Employee 7 is hired but has laborreltype_id 1030
        // instead of 1010. Only employee 5 remains.
        assertEquals(Collections.singletonList(5L), BesHRPIPersonService.isOnJobByEmployeeIds(Arrays.asList(5L, 6L, 7L)));

        // The number matches employee 6's second contact row, so any of an employee's numbers
        // counts. An unknown number fails, and so does the empty string.
        assertTrue(BesHRPIPersonService.checkPersonInfo("13900000006"));
        assertFalse(BesHRPIPersonService.checkPersonInfo("10000000000"));
        assertFalse(BesHRPIPersonService.checkPersonInfo(""));

        Map<String, Object> known = new HashMap<>();
        known.put("phone", "13800000005");
        Map<String, Object> unknown = new HashMap<>();
        unknown.put("phone", "10000000000");
        List<Map<String, Object>> params = Arrays.asList(known, unknown);
        // The result equals the input list because the maps are filled in place. A match gains
        // employeeId and isexist true; a miss gains no isexist key at all, rather than false.
        assertEquals(params, BesHRPIPersonService.isEmployeeExist(params));
        assertEquals(5L, known.get("employeeId"));
        assertEquals(true, known.get("isexist"));
        assertFalse(unknown.containsKey("isexist"));
    }
}
