/*
 * Default helpers for message-sending services. They fill the common fields of a MessageInfo, pull
 * a per-person list out of a nested result map, and fetch contact records and user ids through
 * BesHRPIPersonService. They also build the variable map for email scenes. The methods share no
 * state and can be called in any order; only the sender id depends on the current request context.
 */
package kd.hrmp.bes.business.domain.msg;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.bes.business.domain.application.external.BesHRPIPersonService;

/**
 * BES-评价消息服务领域服务
 */
public interface IBesEvalMsgSendDomainService {

    /**
     * 构造消息主体静态字段（常量使用）
     * @param messageInfo messageInfo
     * @param title 消息标题
     * @param content 消息内容
     * @param source 消息来源
     * @return 构造的消息体静态字段
     */
    default MessageInfo constructMsgInfoGeneralField(MessageInfo messageInfo, ILocaleString title, ILocaleString content, String source) {
        // Mutates and returns the same MessageInfo that was passed in, so callers may chain or
        // ignore the return value.
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(content);
        // The sender is the current request's user, so this must run where RequestContext.get()
        // has a user.
        messageInfo.setSenderId(RequestContext.get().getCurrUserId());
        messageInfo.setType("message");
        messageInfo.setTplScene("success");
        messageInfo.setSource(source);

        return messageInfo;
    }

    /**
     * 获取目标结果
     *
     * @param result         result
     * @param targetName     targetName
     * @return 人员ID对应的目标结果List<MAP>
     */
    default Map<Long, List<Map<String, Object>>> getTargetResult(Map<String, Map<String, Object>> result,
                                                                 String targetName) {
        // A null or empty input yields a new mutable map, not a shared empty one.
        if (CollectionUtils.isEmpty(result)) {
            return Maps.newHashMap();
        }

        final Map<Long, List<Map<String, Object>>> targetResultMap = Maps.newHashMap();
        // Keys are person ids as strings; a key that is not a valid long throws
        // NumberFormatException and stops the whole conversion.
        result.forEach((personIdStr, map) -> {
            // Persons with no inner map, or with no value under targetName, are left out of the
            // result rather than mapped to an empty list.
            if (null == map) {
                return;
            }
            Long personId = Long.parseLong(personIdStr);
            Object target = map.get(targetName);
            if (null == target) {
                return;
            }
            // Serializing to JSON and reading back as an ArrayList turns whatever structure the
            // target holds into plain lists and maps; the cast to a list of maps is unchecked.
            List<Map<String, Object>> targetMapList = (List<Map<String, Object>>) SerializationUtils
                    .fromJsonString(SerializationUtils.toJsonString(target), ArrayList.class);
            targetResultMap.put(personId, targetMapList);
        });

        return targetResultMap;
    }


    /**
     * 批量获取联系方式 key：人员Id，Value：联系方式Map
     *
     * @param employeeIdList employeeIdList
     * @return 人员ID换取联系方式Map
     */
    default Map<Long, List<DynamicObject>> getPerContactInfoMap(List<String> employeeIdList) {
        // Null or empty input returns an immutable empty map without querying.
        if (CollectionUtils.isEmpty(employeeIdList)) {
            return Collections.emptyMap();
        }
        // Ids are parsed to longs and collected into a set, so duplicate ids are queried once; a
        // non-numeric id throws NumberFormatException.
        return BesHRPIPersonService
                .queryPerContactByEmployeeId(employeeIdList.stream().map(Long::parseLong).collect(Collectors.toSet()));
    }

    /**
     * 获取人员的userId
     *
     * @param employeeIdSet employeeIdSet
     * @return 人员ID换取userId的Map
     */
    default Map<Long, Long> getPerSysIdMap(Set<Long> employeeIdSet) {
        // Null or empty input returns an immutable empty map without querying.
        if (CollectionUtils.isEmpty(employeeIdSet)) {
            return Collections.emptyMap();
        }
        return BesHRPIPersonService.queryEmployeeUserRelByEmployeeIds(employeeIdSet);
    }

    /**
     * 构造场景自定义参数(邮件)
     * @param task task
     * @param cont cont
     * @param evalName evalName
     * @param cperCode cperCode
     * @param cpUrl cpUrl
     * @param emailTheme emailTheme
     * @return customParams
     */
    default Map<String, Object> constructSceneFieldValueMap(DynamicObject task, DynamicObject cont, String evalName, String cperCode, String cpUrl, String emailTheme) {

        // Keys are the variable names the email scene template substitutes; "replaceVar" set to
        // "1" accompanies them.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("replaceVar", "1");
        customParams.put("emailtheme", emailTheme);
        customParams.put("evaltaskname", task.getString("name"));
        customParams.put("evaltaskcontname", cont.getString("contentname"));
        // A missing start or planned end date becomes an empty string; otherwise it is formatted
        // as four-digit year, month, day joined by hyphens.
        customParams.put("startdate", Objects.isNull(task.getDate("startdate")) ? ""
                : HRDateTimeUtils.format(task.getDate("startdate"), "yyyy-MM-dd"));
        customParams.put("planenddate", Objects.isNull(task.getDate("planenddate")) ? ""
                : HRDateTimeUtils.format(task.getDate("planenddate"), "yyyy-MM-dd"));
        // The evaluator name, code and URL are stored exactly as given, including null.
        customParams.put("evalname", evalName);
        customParams.put("cpercode", cperCode);
        customParams.put("cpurl", cpUrl);
        return customParams;
    }
}
