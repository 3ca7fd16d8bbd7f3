/*
 * Sends evaluators the messages of an evaluation task. For each task and each of the named
 * contents, every named outside evaluator of the content (realoutsidersubentry) and every named
 * system evaluator of its relations (evaluatorrealsubentry.inevaluator) gets one message per task:
 * title and content from the message field config or the operation's defaults, the app number as
 * source, and the scene values of the task, content and evaluator. System evaluators are sent to
 * by user id; outside evaluators, who have no user, by the email and phone in the scene values.
 */
package kd.hrmp.bes.business.domain.msg;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;

/**
 * BES-评价消息发送领域服务
 */
public class BesEvalMsgSendDomainService implements IBesEvalMsgSendDomainService {

    private static final Log LOG = LogFactory.getLog(BesEvalMsgSendDomainService.class);

    /**
     * Tasks are loaded with their entries, since the loop below reads contents and their evaluator
     * subentries from them.
     */
    private static final HRBaseServiceHelper EVAL_TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    /**
     * 发送评价消息
     *
     * @param evalTaskIds      评价任务id
     * @param opEnum           消息场景
     * @param outEvaluatorIds  外部评价者id（外部评价者分录行id）
     * @param sysEvaluatorIds  系统评价者id（员工id）
     * @param msgFieldConfig   消息字段配置：title、content、emailtheme、url，未配置时取场景默认值
     * @param sendMsgAppNumber 发送消息的应用编码
     * @param evalContentIds   评价内容id，为空时为任务的全部内容
     */
    public void send(List<Long> evalTaskIds, EvalMsgOpEnum opEnum, Set<Long> outEvaluatorIds, Set<Long> sysEvaluatorIds,
                     Map<String, Object> msgFieldConfig, String sendMsgAppNumber, Set<Long> evalContentIds) {
        // Nothing is sent when there is no task, or when neither evaluator set has an id; one
        // non-empty set is enough to go on.
        if (CollectionUtils.isEmpty(evalTaskIds) || (CollectionUtils.isEmpty(outEvaluatorIds) && CollectionUtils.isEmpty(sysEvaluatorIds))) {
            LOG.info("BesEvalMsgSendDomainService.send nothing to send, tasks:{}", evalTaskIds);
            return;
        }
        // The other set may still be null here, so nulls become empty sets and the contains calls
        // below cannot fail.
        Set<Long> outIds = outEvaluatorIds == null ? Collections.emptySet() : outEvaluatorIds;
        Set<Long> sysIds = sysEvaluatorIds == null ? Collections.emptySet() : sysEvaluatorIds;
        Map<String, Object> config = msgFieldConfig == null ? Collections.emptyMap() : msgFieldConfig;

        // 系统评价者的用户、联系方式、姓名
        Map<Long, Long> userIdMap = getPerSysIdMap(sysIds);
        // Contact rows are requested with the employee ids as strings but read back by Long
        // employee id.
        Map<Long, List<DynamicObject>> contactMap = getPerContactInfoMap(sysIds.stream().map(String::valueOf).collect(Collectors.toList()));
        // Skips the load when no system evaluator is given; on a duplicate id the first record is
        // kept.
        Map<Long, DynamicObject> employeeMap = sysIds.isEmpty() ? Collections.emptyMap()
                : Arrays.stream(EMPLOYEE_HELPER.loadDynamicObjectArray(sysIds.toArray()))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));

        int count = 0;
        for (DynamicObject task : EVAL_TASK_HELPER.loadDynamicObjectArray(evalTaskIds.toArray())) {
            // Texts are resolved per task because the default content takes the task's name; the
            // same config applies to every task.
            String title = getConfig(config, "title", opEnum.getTitle());
            String content = getConfig(config, "content", opEnum.getContent(task.getString("name")));
            // With no email theme configured the resolved title is used, so a configured title
            // also becomes the email theme.
            String emailTheme = getConfig(config, "emailtheme", title);
            String url = getConfig(config, "url", "");
            // 同一任务下每个评价者只发一条
            Set<Long> sentOut = new HashSet<>(16);
            // Both sets are reset per task: an evaluator named in two contents of one task gets
            // one message, built with the first such content, while one named in two tasks gets
            // one message per task.
            Set<Long> sentSys = new HashSet<>(16);
            for (DynamicObject cont : task.getDynamicObjectCollection("contententryentity")) {
                // A null or empty content id set means every content of the task; otherwise only
                // contents whose row id is listed are used.
                if (!CollectionUtils.isEmpty(evalContentIds) && !evalContentIds.contains(cont.getLong("id"))) {
                    continue;
                }
                // 外部评价者
                for (DynamicObject outRow : cont.getDynamicObjectCollection("realoutsidersubentry")) {
                    long outId = outRow.getLong("id");
                    // The id is marked sent only when it was asked for, and add returns false for
                    // one already sent in this task; for example, outId 7 listed in contents A and
                    // B is sent for A only.
                    if (!outIds.contains(outId) || !sentOut.add(outId)) {
                        continue;
                    }
                    // The phone fills the argument slot that holds the employee number for system
                    // evaluators, and it is also set as the phone value below.
                    String phone = outRow.getString("evalorouttel");
                    Map<String, Object> sceneValues = constructSceneFieldValueMap(task, cont, outRow.getString("evaloroutname"),
                            phone, url, emailTheme);
                    // Put after the map is built, so these values replace any email or phone it
                    // already holds.
                    sceneValues.put("email", outRow.getString("evaloroutemail"));
                    sceneValues.put("phone", phone);
                    // No user ids are given: outside evaluators are reached only through the email
                    // and phone in the scene values.
                    sendOne(task, title, content, sendMsgAppNumber, Collections.emptyList(), sceneValues);
                    count++;
                }
                // 系统评价者
                Set<Long> contEvaluatorIds = cont.getDynamicObjectCollection("evaluatorrealsubentry").stream()
                        .map(row -> row.getDynamicObjectCollection("inevaluator"))
                        .flatMap(Collection::stream)
                        .map(in -> in.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet());
                // Walks the requested ids, not the content's evaluators, so only evaluators who
                // are both asked for and named in this content's relations get a message.
                for (Long employeeId : sysIds) {
                    if (!contEvaluatorIds.contains(employeeId) || sentSys.contains(employeeId)) {
                        continue;
                    }
                    Long userId = userIdMap.get(employeeId);
                    // An employee without a user is skipped and not marked sent, so each later
                    // content naming them logs this warning again.
                    if (userId == null) {
                        LOG.warn("BesEvalMsgSendDomainService.send no user of employee:{}", employeeId);
                        continue;
                    }
                    sentSys.add(employeeId);
                    DynamicObject employee = employeeMap.get(employeeId);
                    // A missing employee record leaves the name and number null; the message is
                    // still sent.
                    Map<String, Object> sceneValues = constructSceneFieldValueMap(task, cont,
                            employee == null ? null : employee.getString("name"),
                            employee == null ? null : employee.getString("empnumber"), url, emailTheme);
                    List<DynamicObject> contacts = contactMap.get(employeeId);
                    // Only the first contact row is used; with none, email and phone stay as the
                    // built map holds them.
                    if (!CollectionUtils.isEmpty(contacts)) {
                        sceneValues.put("email", contacts.get(0).getString("busemail"));
                        sceneValues.put("phone", contacts.get(0).getString("phone"));
                    }
                    sendOne(task, title, content, sendMsgAppNumber, Collections.singletonList(userId), sceneValues);
                    count++;
                }
            }
        }
        LOG.info("BesEvalMsgSendDomainService.send op:{}, tasks:{}, messages:{}", opEnum, evalTaskIds, count);
    }

    private void sendOne(DynamicObject task, String title, String content, String source, List<Long> userIds,
                         Map<String, Object> sceneValues) {
        MessageInfo messageInfo = constructMsgInfoGeneralField(new MessageInfo(), new LocaleString(title),
                new LocaleString(content), source);
        messageInfo.setUserIds(userIds);
        messageInfo.setEntityNumber("bes_evaltask");
        messageInfo.setBizDataId(task.getString("id"));
        messageInfo.setParams(sceneValues);
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    private static String getConfig(Map<String, Object> config, String key, String defaultValue) {
        Object value = config.get(key);
        // Null or empty text falls back to the default; other values go through String.valueOf, so
        // a configured number 5 yields "5".
        return value == null || String.valueOf(value).isEmpty() ? defaultValue : String.valueOf(value);
    }
}
