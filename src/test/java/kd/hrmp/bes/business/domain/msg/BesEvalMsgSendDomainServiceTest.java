/*
 * Exercises the evaluation-message service against records saved through HRBaseServiceHelper and
 * messages captured by MessageCenterServiceHelper. setUp clears both stores and makes user 5 the
 * current user. It then saves a user link, an employee and a contact row for employee 21, and one
 * evaluation task whose single content row has outside evaluator 66 and system evaluator 21. The
 * first test checks the helpers that fill message fields, flatten nested maps, look up contacts
 * and user ids, and build template scene values. The second checks that send emits exactly one
 * message per matched evaluator, the outsider first.
 */
package kd.hrmp.bes.business.domain.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;

class BesEvalMsgSendDomainServiceTest {
    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * service, and setUp rebuilds task and content before it runs.
     */
    private final BesEvalMsgSendDomainService service = new BesEvalMsgSendDomainService();
    private DynamicObject task;
    private DynamicObject content;

    @BeforeEach
    void setUp() {
        // Both clears run first so that records and sent messages from an earlier test do not leak
        // in; the send test asserts an exact message count of 2.
        HRBaseServiceHelper.clearAll();
        MessageCenterServiceHelper.clearSentMessages();
        // User 5 is the sender id that constructMsgInfoGeneralField is expected to copy into the
        // message.
        RequestContext.get().setCurrUserId(5L);
        // This link from employee 21 to user 301 is what getPerSysIdMap returns and what becomes
        // the system message's recipient.
        save("hrpi_personuserrel", "employee_id", 21L, "user_id", 301L);
        save("hrpi_employee", "id", 21L, "name", "Ann", "empnumber", "E21");
        save("hrpi_percontact", "employee_id", 21L, "phone", "130", "busemail", "ann@x.cn");

        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("bes_evaltask");
        task = taskHelper.generateEmptyDynamicObject();
        task.set("name", "Review");
        // Gives 2 March 2025, which the scene map must render as "2025-03-02".
        task.set("startdate", date(2025, 2));
        content = task.getDynamicObjectCollection("contententryentity").addNew();
        content.set("contentname", "Skills");
        DynamicObject outsider = content.getDynamicObjectCollection("realoutsidersubentry").addNew();
        // Id 66 is one of the outsider ids passed to send; the other id, 67, has no matching row.
        outsider.set("id", 66L);
        outsider.set("evaloroutname", "Eve");
        outsider.set("evalorouttel", "138");
        outsider.set("evaloroutemail", "eve@x.cn");
        DynamicObject relation = content.getDynamicObjectCollection("evaluatorrealsubentry").addNew();
        relation.getDynamicObjectCollection("inevaluator").addNew().set("fbasedataid_id", 21L);
        // The send test reads the task and content ids after this save, so it relies on saveOne
        // filling them in.
        taskHelper.saveOne(task);
    }

    /**
     * keyValues alternates a String name and its value; an odd count fails on keyValues[i + 1],
     * and a non-String name fails the cast.
     */
    private static void save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        helper.saveOne(obj);
    }

    private static Date date(int year, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day and millis, so date(2025, 2) is exactly 2025-03-02
        // 00:00:00.000 in the default zone and formats the same on every run.
        calendar.clear();
        calendar.set(year, Calendar.MARCH, day);
        return calendar.getTime();
    }

    @Test
    void defaultsBuildMessageFieldsAndLookUpPeople() {
        MessageInfo info = new MessageInfo();
        // The method must fill and return the same MessageInfo it was given, not a new one.
        assertSame(info, service.constructMsgInfoGeneralField(info, new LocaleString("T"), new LocaleString("C"), "soeem"));
        assertEquals(Arrays.asList("T", "C", 5L, "message", "success", "soeem"),
                Arrays.asList(info.getMessageTitle().getLocaleValue(), info.getMessageContent().getLocaleValue(),
                        info.getSenderId(), info.getType(), info.getTplScene(), info.getSource()));

        // Only "21" holds a "rels" list; "22" maps to null and "23" lacks the key. The expected
        // result therefore keeps just 21, turned into a Long key.
        Map<String, Map<String, Object>> nested = new HashMap<>();
        nested.put("21", Collections.singletonMap("rels", Collections.singletonList(Collections.singletonMap("a", 1))));
        nested.put("22", null);
        nested.put("23", Collections.singletonMap("other", 2));
        Map<Long, List<Map<String, Object>>> target = service.getTargetResult(nested, "rels");
        assertEquals(Collections.singleton(21L), target.keySet());
        assertEquals(1, target.get(21L).get(0).get("a"));

        // The duplicate "21" ids must collapse into one Long key 21, whose first contact row
        // carries phone "130".
        assertEquals("130", service.getPerContactInfoMap(Arrays.asList("21", "21")).get(21L).get(0).getString("phone"));
        // Employee 22 has no user link and is left out; an empty id set must give an empty map
        // rather than fail.
        assertEquals(Collections.singletonMap(21L, 301L), service.getPerSysIdMap(new HashSet<>(Arrays.asList(21L, 22L))));
        assertTrue(service.getPerSysIdMap(Collections.emptySet()).isEmpty());

        // The task has no planenddate, so the scene is expected to hold "" for it; replaceVar is
        // fixed at "1".
        Map<String, Object> scene = service.constructSceneFieldValueMap(task, content, "Ann", "E21", "http://e", "Theme");
        assertEquals("Review", scene.get("evaltaskname"));
        assertEquals("Skills", scene.get("evaltaskcontname"));
        assertEquals("2025-03-02", scene.get("startdate"));
        assertEquals("", scene.get("planenddate"));
        assertEquals(Arrays.asList("1", "Theme", "Ann", "E21", "http://e"), Arrays.asList(scene.get("replaceVar"),
                scene.get("emailtheme"), scene.get("evalname"), scene.get("cpercode"), scene.get("cpurl")));
    }

    @Test
    void sendsOneMessageToEachOutsideAndSystemEvaluator() {
        // Passes outsider ids 66 and 67 (only 66 exists), system employee 21, a url parameter that
        // should surface as cpurl, the source, and the one content id.
        service.send(Collections.singletonList(task.getLong("id")), EvalMsgOpEnum.BEGIN,
                new HashSet<>(Arrays.asList(66L, 67L)), Collections.singleton(21L),
                Collections.singletonMap("url", "http://e"), "soeem", Collections.singleton(content.getLong("id")));

        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        // Two messages: one for outsider 66 and one for employee 21; the unknown id 67 must yield
        // none.
        assertEquals(2, sent.size());
        MessageInfo outside = sent.get(0);
        // An outsider has no system user, so the message has no user ids and carries the email in
        // its params instead.
        assertTrue(outside.getUserIds().isEmpty());
        assertEquals(Arrays.asList("Eve", "eve@x.cn", "Review", "Skills", "http://e"), Arrays.asList(outside.getParams().get("evalname"),
                outside.getParams().get("email"), outside.getParams().get("evaltaskname"),
                outside.getParams().get("evaltaskcontname"), outside.getParams().get("cpurl")));
        MessageInfo system = sent.get(1);
        assertEquals(Collections.singletonList(301L), system.getUserIds());
        assertEquals(Arrays.asList("Ann", "E21", "ann@x.cn"), Arrays.asList(system.getParams().get("evalname"),
                system.getParams().get("cpercode"), system.getParams().get("email")));
        assertEquals("soeem", system.getSource());
        assertEquals(EvalMsgOpEnum.BEGIN.getTitle(), system.getMessageTitle().getLocaleValue());
        assertTrue(system.getMessageContent().getLocaleValue().contains("Review"));
        // The business data id is the task id in text form.
        assertEquals(task.getString("id"), system.getBizDataId());
    }
}
