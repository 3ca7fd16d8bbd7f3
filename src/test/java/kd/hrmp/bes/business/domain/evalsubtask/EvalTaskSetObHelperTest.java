/*
 * Tests the static lookups and checks of EvalTaskSetObHelper against records saved into the
 * in-memory store. setUp clears the store and seeds persons, contacts, employment relations and
 * cadre appointments, which the lookup test reads back. The other tests save their own tasks or
 * permission grants. row and rows build untyped records and collections from alternating names and
 * values, and task saves contents under a task and reloads it by id.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.StandInFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

class EvalTaskSetObHelperTest {

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearAll();
        // Person 11 has a gender reference and person 12 has none; the contacts link employees 301
        // and 302 to these persons.
        save("hrpi_person", row("id", 11L, "name", "张三", "number", "P001", "gender", row("id", 1L)),
                row("id", 12L, "name", "李四", "number", "P002"));
        save("hrpi_percontact", row("employee", row("id", 301L), "person", 11L, "phone", "13900000001", "busemail", "zs@corp.com"),
                row("employee", row("id", 302L), "person", 12L, "phone", "13900000002", "busemail", "ls@corp.com"));
        // Employee 301's labour status has ishired "1" and employee 302's has "0"; the phone check
        // below is expected to follow this.
        save("hrpi_empentrel", row("employee", 301L, "iscurrentdata", "1", "laborrelstatus", row("id", 1L, "ishired", "1"),
                "laborreltype", row("id", 1010L)), row("employee", 302L, "iscurrentdata", "1",
                "laborrelstatus", row("id", 2L, "ishired", "0"), "laborreltype", row("id", 1010L)));
        DynamicObject leader = row("id", 7L, "name", "中层干部");
        // Appointments 501 and 503 share poststatecls 1010 and appointtypestatus "1". 502 differs
        // in both and is expected to be left out.
        save("hrpi_appointremoverel",
                row("empposrel", 501L, "cadrecat", leader, "posstatus", row("id", 1L, "poststatecls", 1010L), "appointtypestatus", "1"),
                row("empposrel", 502L, "cadrecat", leader, "posstatus", row("id", 2L, "poststatecls", 1030L), "appointtypestatus", "2"),
                row("empposrel", 503L, "cadrecat", row("id", 8L, "name", "高层干部"), "posstatus", row("id", 1L, "poststatecls", 1010L),
                        "appointtypestatus", "1"));
    }

    private static DynamicObject task(DynamicObject... contents) {
        DynamicObject task = row("name", "年度测评", "contententryentity", rows(contents));
        // saveOne gives the task its id, which the reload then uses.
        new HRBaseServiceHelper("bes_evaltask").saveOne(task);
        return new HRBaseServiceHelper("bes_evaltask").loadSingle(task.getLong("id"));
    }

    @Test
    void objectInfoCheckAndObjectCount() {
        DynamicObject persons = row("contentname", "领导力", "evaledobjtype", "10", "discontent", rows(row("fbasedataid", row("id", 1L))),
                "objinfopersubentry", rows(row("pername", "张三"), row("pername", "李四"), row("pername", "王五")));
        DynamicObject orgs = row("contentname", "组织氛围", "evaledobjtype", "20", "discontent", rows(row("fbasedataid", row("id", 2L))),
                "objinfoorgsubentry", rows(row("orgname", "研发部"), row("orgname", "市场部")));
        CheckValidateMsg filled = EvalTaskSetObHelper.setObInfoIsEmpty(task(persons, orgs));
        assertTrue(filled.getPass());
        assertTrue(filled.getMsgList().isEmpty());

        // A person content with neither display fields nor objects fails with note type 1 and two
        // messages, the display-field one first.
        CheckValidateMsg empty = EvalTaskSetObHelper.setObInfoIsEmpty(task(row("contentname", "领导力", "evaledobjtype", "10")));
        assertFalse(empty.getPass());
        assertEquals(1, empty.getNoteType());
        assertEquals(Arrays.asList("领导力：请录入被测评对象展示内容。", "领导力：请录入被测评对象。"), empty.getMsgList());
        // Without an evaluated object type the check fails but adds no message.
        CheckValidateMsg noType = EvalTaskSetObHelper.setObInfoIsEmpty(task(row("contentname", "领导力")));
        assertFalse(noType.getPass());
        assertTrue(noType.getMsgList().isEmpty());

        DynamicObject taskDO = task(persons, orgs, row("contentname", "其他", "evaledobjtype", "30",
                "objinfopersubentry", rows(row("pername", "赵六"))));
        StandInFormView view = new StandInFormView(taskDO);
        // Three persons plus two organisations give 5; the person row of the type "30" content is
        // not counted.
        EvalTaskSetObHelper.setEvalObjNum(view);
        assertEquals(5, view.getModel().getValue("evalobjnum"));
    }

    @Test
    void personLookupsFromTheStore() {
        // Person 13 has no record, so only two entries return, and gender is given as its id.
        Map<Long, Map<String, Object>> infos = EvalTaskSetObHelper.getPersonInfos(Arrays.asList(11L, 12L, 13L));
        assertEquals(2, infos.size());
        assertEquals("张三", infos.get(11L).get("name"));
        assertEquals(1L, infos.get(11L).get("gender"));

        // Contacts are keyed by employee id, and 303 has none.
        Map<Long, DynamicObject> contacts = EvalTaskSetObHelper.getPerContact(Arrays.asList(302L, 303L));
        assertEquals(Collections.singleton(302L), contacts.keySet());
        assertEquals("13900000002", contacts.get(302L).getString("phone"));
        assertEquals("ls@corp.com", contacts.get(302L).getString("busemail"));

        Map<Long, Object> appointments = EvalTaskSetObHelper.getAppointRemoveRelDyn(Arrays.asList(501L, 502L, 503L));
        assertEquals(2, appointments.size());
        assertEquals("中层干部", appointments.get(501L));
        assertEquals("高层干部", appointments.get(503L));

        assertTrue(EvalTaskSetObHelper.existInnerPerson("13900000001"));
        assertFalse(EvalTaskSetObHelper.existInnerPerson("13900000002"));
        assertFalse(EvalTaskSetObHelper.existInnerPerson("13800000000"));
        // The email check accepts employee 302 even though its relation is not hired.
        assertTrue(EvalTaskSetObHelper.existEmailPerson("ls@corp.com"));
        assertFalse(EvalTaskSetObHelper.existEmailPerson("nobody@corp.com"));
    }

    @Test
    void dataRuleFollowsThePermittedOrganisations() {
        RequestContext.get().setCurrUserId(88L);
        StandInFormView view = new StandInFormView(task());
        // User 88's grants in app soeem with team type 1010 cover 1001 and 1002. The team type
        // 1020 grant, the other-app grant and user 99's grant are expected to be ignored.
        save("hrcs_orgteamperm", grant(88L, "soeem", 1010L, 1001L), grant(88L, "soeem", 1010L, 1002L),
                grant(88L, "soeem", 1020L, 2001L), grant(88L, "other", 1010L, 1003L), grant(99L, "soeem", 1010L, 1004L));
        QFilter filter = EvalTaskSetObHelper.matchDataRule("adminorg.id", view);
        assertEquals("adminorg.id", filter.getProperty());
        assertEquals("in", filter.getCP());
        assertEquals(Arrays.asList(1001L, 1002L), filter.getValue());
        assertTrue(filter.test(row("adminorg", row("id", 1002L))));
        assertFalse(filter.test(row("adminorg", row("id", 1003L))));

        // Switching the view's app to "other" selects that app's single grant.
        view.getFormShowParameter().setAppId("other");
        assertEquals(Collections.singletonList(1003L), EvalTaskSetObHelper.matchDataRule("adminorg.id", view).getValue());

        // An allorg grant for this user and app lifts the restriction, so no filter is returned.
        DynamicObject all = grant(88L, "other", 0L, 0L);
        all.set("allorg", true);
        save("hrcs_orgteamperm", all);
        assertNull(EvalTaskSetObHelper.matchDataRule("adminorg.id", view));

        // User 77 holds no grant, so the filter is expected to reject organisation 1001.
        RequestContext.get().setCurrUserId(77L);
        assertFalse(EvalTaskSetObHelper.matchDataRule("adminorg.id", view).test(row("id", 5L, "adminorg", row("id", 1001L))));
    }

    private static DynamicObject grant(long user, String app, long teamType, long orgTeam) {
        return row("user", user, "app", app, "entitynumber", "soeem_evaltask", "permitem", "47150e89000000ac",
                "teamtype", teamType, "orgteam", orgTeam);
    }

    private static void save(String entity, DynamicObject... records) {
        new HRBaseServiceHelper(entity).save(records);
    }

    /**
     * nameValues alternates field names and values; an odd count throws at the last name.
     */
    private static DynamicObject row(Object... nameValues) {
        DynamicObject row = new DynamicObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    private static DynamicObjectCollection rows(DynamicObject... rows) {
        // The collection gets an empty-named type and no parent.
        return new DynamicObjectCollection(new DynamicObjectType(""), null, Arrays.asList(rows));
    }
}
