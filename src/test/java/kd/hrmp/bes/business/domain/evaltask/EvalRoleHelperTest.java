/*
 * Tests for EvalRoleHelper against in-memory HRBaseServiceHelper and HRMsgPublishServiceHelper
 * stores. setUp resets both stores and seeds two roles and two employee-to-user links. Each test
 * then adds its own rows, calls the helper and reads back what was saved or published. The first
 * test covers granting the role to a task's evaluators and publishing an evaluator action. The
 * second covers resolving an evaluator's organisation relation and mapping employees to users.
 */
package kd.hrmp.bes.business.domain.evaltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.msg.HRMsgPublishServiceHelper;

class EvalRoleHelperTest {

    /**
     * Clearing the static stores first keeps rows from an earlier test out of the assertions;
     * current user 5 is the creator the newly granted role row must carry.
     */
    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearAll();
        HRMsgPublishServiceHelper.clearPublished();
        RequestContext.get().setCurrUserId(5L);
        save("perm_role", "id", 900L, "number", "SOEEM_010");
        save("perm_role", "id", 901L, "number", "OTHER");
        save("hrpi_personuserrel", "employee_id", 21L, "user_id", 301L, "person_id", 401L);
        save("hrpi_personuserrel", "employee_id", 22L, "user_id", 302L, "person_id", 402L);
    }

    /**
     * Arguments alternate field name and value, so their count must be even; an odd count fails at
     * keyValues[i + 1].
     */
    private static void save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        helper.saveOne(obj);
    }

    private static Date date(int year) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time fields, so the date is exactly midnight on 1 January of
        // that year in the default zone, and a 2020 to 2999 window covers the present.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    @Test
    void onlyTheEvaluatorWithoutTheRoleGetsItAndAnActionIsPublished() {
        // User 301 (employee 21) already holds role 900, numbered SOEEM_010, while 302 (employee
        // 22) holds only the other role.
        save("perm_userrole", "user", 301L, "role", 900L, "startdate", date(2020), "enddate", date(2999));
        save("perm_userrole", "user", 302L, "role", 901L, "startdate", date(2020), "enddate", date(2999));
        DynamicObject task = new HRBaseServiceHelper("bes_evaltask").generateEmptyDynamicObject();
        task.set("realorcryptonym", "1");
        DynamicObjectCollection relations = task.getDynamicObjectCollection("contententryentity").addNew()
                .getDynamicObjectCollection("evaluatorrealsubentry");
        // Employee 21 appears in both evaluator rows, so the helper has to cope with the same
        // evaluator listed twice.
        relations.addNew().getDynamicObjectCollection("inevaluator").addNew().set("fbasedataid_id", 21L);
        DynamicObjectCollection second = relations.addNew().getDynamicObjectCollection("inevaluator");
        second.addNew().set("fbasedataid_id", 22L);
        second.addNew().set("fbasedataid_id", 21L);

        EvalRoleHelper.addEvaluatorToRole(task);

        // Exactly 301 and 302 afterwards: 301 keeps its single existing row and only 302 gains
        // one.
        List<DynamicObject> assigned = HRBaseServiceHelper.all("perm_userrole").stream()
                .filter(rel -> rel.getLong("role") == 900L).collect(Collectors.toList());
        assertEquals(Arrays.asList(301L, 302L), assigned.stream().map(rel -> rel.getLong("user")).sorted().collect(Collectors.toList()));
        DynamicObject added = assigned.stream().filter(rel -> rel.getLong("user") == 302L).findFirst().get();
        assertEquals(5L, added.getLong("creator"));

        // An id of 0 publishes nothing, so there is one message in total.
        EvalRoleHelper.publishEvaluatorAction(22L);
        EvalRoleHelper.publishEvaluatorAction(0L);
        List<Map<String, Object>> published = HRMsgPublishServiceHelper.getPublished();
        assertEquals(1, published.size());
        assertEquals("MP20240719001004", published.get(0).get("publishNumber"));
        Map<?, ?> body = (Map<?, ?>) published.get(0).get("body");
        assertEquals(22L, body.get("bizDataId"));
        assertEquals(1997805584434371584L, body.get("actionId"));
        // bizKey must be fourteen digits followed by the evaluator id 22; the actual value is
        // passed as the failure message.
        assertTrue(String.valueOf(body.get("bizKey")).matches("\\d{14}22"), String.valueOf(body.get("bizKey")));
    }

    @Test
    void evaluatorInfoPicksPrimaryElseLatestRelation() {
        // Employee 21 has a primary relation starting 2020 and a newer non-primary one from 2024;
        // employee 22 has only non-primary ones, from 2021 and 2023.
        save("hrpi_empposorgrel", "person_id", 401L, "employee_id", 21L, "cmpemp_id", 61L, "depemp_id", 71L,
                "isprimary", false, "startdate", date(2024), "iscurrentdata", "1");
        save("hrpi_empposorgrel", "person_id", 401L, "employee_id", 21L, "cmpemp_id", 62L, "depemp_id", 72L,
                "isprimary", true, "startdate", date(2020), "iscurrentdata", "1");
        save("hrpi_empposorgrel", "person_id", 402L, "employee_id", 22L, "cmpemp_id", 63L, "depemp_id", 73L,
                "isprimary", false, "startdate", date(2021), "iscurrentdata", "1");
        save("hrpi_empposorgrel", "person_id", 402L, "employee_id", 22L, "cmpemp_id", 64L, "depemp_id", 74L,
                "isprimary", false, "startdate", date(2023), "iscurrentdata", "1");

        // For 21 the primary relation wins over a later start date (62/72); for 22, with no
        // primary, the latest start date wins (64/74).
        assertEquals(Arrays.asList(21L, 62L, 72L, 401L), ids(EvalRoleHelper.getEvaluatorInfo(21L)));
        assertEquals(Arrays.asList(22L, 64L, 74L, 402L), ids(EvalRoleHelper.getEvaluatorInfo(22L)));

        Map<String, Object> zero = EvalRoleHelper.getEvaluatorInfo(0L);
        assertEquals(false, zero.get("success"));
        assertEquals("evaluatorId is 0", zero.get("errorMsg"));
        assertNull(zero.get("data"));

        // Employee 23 has no user link and is simply absent from the map; a null set gives an
        // empty map rather than an exception.
        Map<Long, Long> users = EvalRoleHelper.queryEmployeeUserRelByEmployeeIds(new HashSet<>(Arrays.asList(21L, 22L, 23L)));
        Map<Long, Long> expected = new HashMap<>();
        expected.put(21L, 301L);
        expected.put(22L, 302L);
        assertEquals(expected, users);
        assertTrue(EvalRoleHelper.queryEmployeeUserRelByEmployeeIds((Set<Long>) null).isEmpty());
    }

    /** employee, cmpemp, depemp and person boid of a successful result. */
    @SuppressWarnings("unchecked")
    private static List<Long> ids(Map<String, Object> result) {
        // Success is checked first, with the whole result as the message, so a failure shows its
        // errorMsg.
        assertEquals(true, result.get("success"), String.valueOf(result));
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        // The payload nests a second "data" list whose first element maps each entity name to a
        // map holding its boid.
        Map<String, Map<String, Long>> entityIds = ((List<Map<String, Map<String, Long>>>) data.get("data")).get(0);
        return Arrays.asList(entityIds.get("hrpi_employee").get("boid"), entityIds.get("hrpi_cmpemp").get("boid"),
                entityIds.get("hrpi_depemp").get("boid"), entityIds.get("hrpi_person").get("boid"));
    }
}
