/*
 * Grants a fixed business role to the internal evaluators of real-name tasks, publishes an
 * evaluator authorization action, and assembles an evaluator's HR identity data.
 * addEvaluatorToRole(DynamicObject) gathers evaluator employee ids across all content entries. It
 * passes them to addEvaluatorToRole(Set), which maps employees to users through
 * queryEmployeeUserRelByEmployeeIds and assigns role SOEEM_010 only to users who lack it.
 * getEvaluatorInfo resolves employee to person, picks one organisation relation and packs its ids
 * into a nested map. Role-assignment failures are logged and rethrown wrapped, while
 * getEvaluatorInfo turns failures into a result map with success false.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.RoleInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.application.external.BesHRPIPersonService;
import kd.hrmp.bes.business.util.MsgPublisherUtil;
import kd.sdk.hr.hbp.business.helper.permission.HRPermissionServiceHelper;

/**
 * <p>评价人业务角色授权及评价人信息查询辅助类</p>
 */
public class EvalRoleHelper {

    private static final Log LOG = LogFactory.getLog(EvalRoleHelper.class);

    /**
     * Message publish number passed unchanged to MsgPublisherUtil.publishAction.
     */
    private static String MSG_PUBLISH_NUMBER = "MP20240719001004";

    /**
     * Action id passed with every published evaluator action.
     */
    private static Long ACTION_ID = 1997805584434371584L;

    /**
     * Produces the 14-digit timestamp that prefixes the action key in publishEvaluatorAction.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");


    private static final HRBaseServiceHelper USER_SERVICE_HELPER = new HRBaseServiceHelper("hrcs_userpermfile");


    /**
     * 将实名考评任务中的内部评价人添加到评价者业务角色
     *
     * @param taskDy 考评任务
     */
    public static void addEvaluatorToRole(DynamicObject taskDy) {
        // A null task is logged and ignored rather than treated as an error.
        if (taskDy == null) {
            LOG.info("addEvaluatorToRole taskDy is null");
            return;
        }
        try {
            LOG.info("addEvaluatorToRole taskId: {}", taskDy.getLong("id"));
            String realOrAnon = taskDy.getString("realorcryptonym");
            // Only tasks whose realorcryptonym is "1" are processed; any other value returns
            // silently.
            if (!HRStringUtils.equals("1", realOrAnon)) {
                return;
            }
            DynamicObjectCollection contentEntry = taskDy.getDynamicObjectCollection("contententryentity");
            if (contentEntry != null && contentEntry.size() > 0) {
                // A set, so an evaluator listed under several contents or rows is processed once.
                Set<Long> evaluatorSet = new HashSet<Long>(16);
                for (DynamicObject entry : contentEntry) {
                    DynamicObjectCollection realSubEntry = entry.getDynamicObjectCollection("evaluatorrealsubentry");
                    if (realSubEntry == null || realSubEntry.size() == 0) {
                        continue;
                    }
                    for (DynamicObject subEntry : realSubEntry) {
                        DynamicObjectCollection inEvaluator = subEntry.getDynamicObjectCollection("inevaluator");
                        if (inEvaluator == null || inEvaluator.size() == 0) {
                            continue;
                        }
                        // These ids are used as employee ids by the lookup in
                        // addEvaluatorToRole(Set).
                        Set<Long> employeeIds = inEvaluator.stream().map(in -> in.getLong("fbasedataid.id")).collect(Collectors.toSet());
                        evaluatorSet.addAll(employeeIds);
                    }
                }
                // 评价人信息添加对应业务角色
                addEvaluatorToRole(evaluatorSet);
            }
        } catch (Exception exception) {
            LOG.error("addEvaluatorToRole error: ", exception);
            // Any failure is rethrown as a RuntimeException, so the caller sees the role grant as
            // failed.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Takes employee ids. Employees with no user relation are dropped, because only the mapped
     * user ids are iterated.
     */
    public static void addEvaluatorToRole(Set<Long> evaluatorSet) {
        try {
            if (evaluatorSet == null || evaluatorSet.size() == 0) {
                LOG.info("addEvaluatorToRole evaluatorSet is null");
                return;
            }
            LOG.info("addEvaluatorToRole evaluatorSet number: {}", evaluatorSet.size());
            Map<Long, Long> userRelByEmployeeIds = queryEmployeeUserRelByEmployeeIds(evaluatorSet);
            Collection<Long> userIdList = userRelByEmployeeIds.values();
            userIdList.stream().filter(userId -> {
                // 根据用户id查询所有业务角色
                Set<String> rolesByUser = PermissionServiceHelper.getRolesByUser(userId);
                LOG.info("PermissionServiceHelper.getRolesByUser param:{},result:{}", userId, rolesByUser);
                // 根据角色标识列表查询角色信息
                List<RoleInfo> roleInfoList = rolesByUser.stream().map(PermissionServiceHelper::getRoleInfos).collect(Collectors.toList());
                // The logged map keeps the first number for a repeated role id, so the merge never
                // throws.
                LOG.info("PermissionServiceHelper.getRoleInfos result:{}"
                        , CollectionUtils.isEmpty(roleInfoList) ? null : roleInfoList.stream().collect(Collectors.toMap(RoleInfo::getId, RoleInfo::getNum, (v1, v2) -> v1)));
                // 没有指定的业务角色
                return roleInfoList.stream().noneMatch(roleInfo -> HRStringUtils.equals(roleInfo.getNum(), "SOEEM_010"));
            })
                    .forEach(userId -> {
                        LOG.info("addEvaluatorToRole request: {}", userId);
                        // The role is assigned from now until the system maximum date, with the
                        // current user recorded as the operator.
                        HRPermissionServiceHelper.userAssignRole(userId, "SOEEM_010", new Date(),
                                HRDateTimeUtils.getSysMaxDate(), false, null,
                                UserServiceHelper.getCurrentUserId());
                    });
        } catch (Exception exception) {
            LOG.error("addEvaluatorToRole error: ", exception);
            throw new RuntimeException(exception);
        }
    }

    public static void publishEvaluatorAction(Long evaluator) {
        // An evaluator id of 0 publishes nothing.
        if (evaluator == 0L) {
            return;
        }
        String date = FORMAT.format(LocalDateTime.now());
        // Localized title loaded from the hrmp-bes-business resource.
        String title = ResManager.loadKDString("评价者授权", "EvalRoleHelper_0", "hrmp-bes-business", new Object[0]);
        // The key is the timestamp followed by the evaluator id, so repeated publishes for one
        // evaluator in different seconds get distinct keys.
        MsgPublisherUtil.publishAction(MSG_PUBLISH_NUMBER, date + evaluator, title, ACTION_ID, evaluator);
    }


    /**
     * The result always holds success, errorMsg and data; data is null on every failure path.
     */
    public static Map<String, Object> getEvaluatorInfo(Long evaluatorId) {
        LOG.info("getEvaluatorInfo begin");
        Map<String, Object> evaluatorMap = new HashMap<>(3);
        try {
            // A zero id fails immediately without any service call.
            if (evaluatorId == 0) {
                evaluatorMap.put("success", false);
                evaluatorMap.put("errorMsg", "evaluatorId is 0");
                evaluatorMap.put("data", null);
                return evaluatorMap;
            }
            BesHRPIPersonService besHRPIPersonService = BesServiceFactory.getService(BesHRPIPersonService.class);
            // The response is read as a success flag plus data keyed by employee id, each entry
            // carrying a person id.
            Map<String, Object> userInfo = besHRPIPersonService.getUserIdByEmployeeIds(Collections.singletonList(evaluatorId));
            Boolean success = (Boolean) userInfo.get("success");
            if (success) {
                Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) userInfo.get("data");
                Map<String, Object> userInfoMap = data.get(evaluatorId);
                Long personId = (Long) userInfoMap.get("person");
                // 根据人员id查询HR组织人员信息
                List<Map<String, Object>> personList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi",
                        "IHRPIPersonService", "listEmpposorgrels", new Object[]{personId});
                // The primary relation is preferred. Otherwise the one with the latest startdate
                // is taken, and a missing startdate counts as time zero so it loses. An empty list
                // yields an empty map.
                Optional<Map<String, Object>> optional = personList.stream().filter(obj -> Boolean.TRUE.equals(obj.get("isprimary"))).findAny();
                Map<String, Object> personMap = optional.orElseGet(() -> personList.stream().max(Comparator.comparing(empposorgrel ->
                                                {
                                                    Object startDate = empposorgrel.get("startdate");
                                                    if (startDate == null) {
                                                        return new java.util.Date(0);
                                                    }
                                                    return (java.util.Date) startDate;
                                                }
                                        )
                                )
                                .orElseGet(HashMap::new)
                );
                // An empty relation map falls through to the failure result with errorMsg "null".
                if (personMap.size() > 0) {
                    //映射关系
                    Map<String, Object> returnMap = new HashMap<>(16);
                    // Fixed placeholder values, zeros for ids and a single space for strings.
                    returnMap.put("chgCategoryId", 0L);
                    returnMap.put("chgActionId", 0L);
                    returnMap.put("chgRuleId", 0L);
                    returnMap.put("effectTime", 0L);
                    returnMap.put("datastatus", " ");
                    returnMap.put("billId", 0L);
                    returnMap.put("billNo", " ");
                    returnMap.put("billSource", " ");
                    returnMap.put("eventEntity", " ");
                    returnMap.put("eventId", 0L);
                    //员工entityId
                    Map<String, Long> employeeMap = new HashMap<>(2);
                    // employee_id is converted via toString and parsed, so any value type works;
                    // if it is absent the result is 0.
                    employeeMap.put("vid", Long.parseLong(personMap.getOrDefault("employee_id", "0").toString()));
                    employeeMap.put("boid", Long.parseLong(personMap.getOrDefault("employee_id", "0").toString()));
                    //任职entityId-cmpemp
                    Map<String, Long> cmpempMap = new HashMap<>(2);
                    // cmpemp_id is cast directly to Long; a value of another type throws, which
                    // the catch below turns into an error result.
                    cmpempMap.put("vid", (Long) personMap.getOrDefault("cmpemp_id", 0L));
                    cmpempMap.put("boid", (Long) personMap.getOrDefault("cmpemp_id", 0L));
                    //任职entityId-depemp
                    Map<String, Long> depempMap = new HashMap<>(2);
                    depempMap.put("vid", (Long) personMap.getOrDefault("depemp_id", 0L));
                    depempMap.put("boid", (Long) personMap.getOrDefault("depemp_id", 0L));
                    //人员entityId-person
                    Map<String, Long> perMap = new HashMap<>(2);
                    perMap.put("vid", Long.parseLong(personMap.getOrDefault("person_id", "0").toString()));
                    perMap.put("boid", Long.parseLong(personMap.getOrDefault("person_id", "0").toString()));
                    //entityId
                    Map<String, Map<String, Long>> dataMap = new HashMap<>(4);
                    // Keyed by entity name; vid and boid always carry the same id.
                    dataMap.put("hrpi_employee", employeeMap);
                    dataMap.put("hrpi_cmpemp", cmpempMap);
                    dataMap.put("hrpi_depemp", depempMap);
                    dataMap.put("hrpi_person", perMap);
                    // A single-element list holding the one evaluator's entity ids.
                    List<Map<String, Map<String, Long>>> userList = new ArrayList<>(1);
                    userList.add(dataMap);
                    returnMap.put("data", userList);
                    evaluatorMap.put("success", true);
                    evaluatorMap.put("errorMsg", null);
                    evaluatorMap.put("data", returnMap);
                    LOG.info("getEvaluatorInfo evaluatorMap: {}", evaluatorMap);
                    return evaluatorMap;
                }
            }
            // Reached when the service reports failure or no organisation relation was found.
            evaluatorMap.put("success", false);
            evaluatorMap.put("errorMsg", "null");
            evaluatorMap.put("data", null);
        } catch (Exception exception) {
            // Exceptions are logged and reported as errorMsg "error" instead of being rethrown.
            LOG.error("getEvaluatorInfo error: ", exception);
            evaluatorMap.put("success", false);
            evaluatorMap.put("errorMsg", "error");
            evaluatorMap.put("data", null);
        }
        LOG.info("getEvaluatorInfo evaluatorMap: {}", evaluatorMap);
        return evaluatorMap;
    }

    /**
     * 根据人员id列表查询人员与用户关系
     *
     * @param employeeIds 人员id列表
     * @return 员工ID和用户ID对应关系
     */
    public static Map<Long, Long> queryEmployeeUserRelByEmployeeIds(Set<Long> employeeIds) {
        // Empty or null input returns an empty map without querying.
        if (CollectionUtils.isEmpty(employeeIds)) {
            return new HashMap<>(0);
        }
        // Loads only the employee and user fields of the person-user relations for the given
        // employees.
        DynamicObject[] userRels = new HRBaseServiceHelper("hrpi_personuserrel")
                .load("employee,user", new QFilter("employee", "in", employeeIds).toArray());
        if (HRArrayUtils.isEmpty(userRels)) {
            return new HashMap<>(0);
        }
        // If an employee has several relations, the first loaded user is kept.
        return Arrays.stream(userRels)
                .collect(Collectors.toMap(userRel -> userRel.getLong("employee.id"), userRel -> userRel.getLong("user"), (k1, k2) -> k1));
    }
}
