/*
 * Static helpers for the evaluation-task setup form. They check that each content row has both
 * evaluated objects and display content, and they total the evaluated persons and organizations
 * into the evalobjnum field. They also look up person, contact, appointment and data-permission
 * information through HR base-data helpers and remote HRMP service calls. The methods are
 * independent and keep no state; the static fields only hold entity-bound service helpers. Lookup
 * methods return maps keyed by id, so a later row with the same id replaces an earlier one.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.application.external.BesHRPIPersonService;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class EvalTaskSetObHelper {

    /**
     * Bound to the appointment/removal relation entity. getAppointRemoveRelDyn queries it with the
     * filters built by getAppRemRelFilter.
     */
    private static final HRBaseServiceHelper APPREMREL_SERVICE_HELPER =
            new HRBaseServiceHelper("hrpi_appointremoverel");

    private static final Log LOG = LogFactory.getLog(EvalTaskSetObHelper.class);

    private static final HRBaseServiceHelper HRPI_PERCONTACT ;
    private static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER ;

    static {
        HR_BASE_SERVICE_HELPER = HRBaseServiceHelper.create("hrpi_depemp");
        // Only existEmailPerson reads this helper. getPerContact and existInnerPerson create their
        // own helpers for the same contact entity.
        HRPI_PERCONTACT = HRBaseServiceHelper.create("hrpi_percontact");
    }

    /**
     * 判断基本信息评估对象、评估上级页签是否录入内容
     *
     * @param dataEntity
     * @return
     */
    public static CheckValidateMsg setObInfoIsEmpty(DynamicObject dataEntity) {
        // One message object collects the results of every content row. Once any row fails, pass
        // stays false, and messages build up in row order.
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        DynamicObjectCollection contententryentity = dataEntity.getDynamicObjectCollection("contententryentity");
        for (DynamicObject object : contententryentity) {
            String evaledobjtype = object.getString("evaledobjtype");
            if (HRStringUtils.isNotEmpty(evaledobjtype)) {
                // Type "10" rows keep their objects in objinfopersubentry and type "20" rows keep
                // them in objinfoorgsubentry. Any other non-empty type is not checked and adds
                // nothing.
                if (evaledobjtype.equals("10")) {
                    // 基本信息评估对象、基本信息评估上级
                    DynamicObjectCollection objinfopersubentry = object.getDynamicObjectCollection("objinfopersubentry");
                    DynamicObjectCollection discontent = object.getDynamicObjectCollection("discontent");
                    // Each row can add up to two messages: first one for missing display content,
                    // then one for missing evaluated objects.
                    if (discontent.isEmpty()) {
                        String contentname = object.getString("contentname");
                        List<String> msgList = checkValidateMsg.getMsgList();
                        checkValidateMsg.setPass(false);
                        // The note type is 0 when this is the first message and 1 once a message
                        // already exists. A single failure leaves type 0, and two or more leave
                        // type 1.
                        if (msgList.size() == 0) {
                            checkValidateMsg.setNoteType(0);
                        } else {
                            checkValidateMsg.setNoteType(1);
                        }
                        String message = String.format(ResManager.loadKDString("%s：请录入被测评对象展示内容。", "EvalTaskSetObHelper_1",
                                "hrmp-bes-business", new Object[]{contentname}));
                        msgList.add(message);
                        checkValidateMsg.setMsgList(msgList);
                    }
                    if (objinfopersubentry.isEmpty()) {
                        List<String> msgList = checkValidateMsg.getMsgList();
                        String contentname = object.getString("contentname");
                        checkValidateMsg.setPass(false);
                        if (msgList.size() == 0) {
                            checkValidateMsg.setNoteType(0);
                        } else {
                            checkValidateMsg.setNoteType(1);
                        }
                        String message = String.format(ResManager.loadKDString("%s：请录入被测评对象。", "EvalTaskSetObHelper_0",
                                "hrmp-bes-business", new Object[]{contentname}));
                        msgList.add(message);
                        checkValidateMsg.setMsgList(msgList);
                    }
                } else if (evaledobjtype.equals("20")) {
                    // 基本信息评估组织、基本信息评估组织上级
                    DynamicObjectCollection objinfoorgsubentry = object.getDynamicObjectCollection("objinfoorgsubentry");
                    DynamicObjectCollection discontent = object.getDynamicObjectCollection("discontent");
                    if (discontent.isEmpty()) {
                        String contentname = object.getString("contentname");
                        List<String> msgList = checkValidateMsg.getMsgList();
                        checkValidateMsg.setPass(false);
                        if (msgList.size() == 0) {
                            checkValidateMsg.setNoteType(0);
                        } else {
                            checkValidateMsg.setNoteType(1);
                        }
                        String message = String.format(ResManager.loadKDString("%s：请录入被测评对象展示内容。", "EvalTaskSetObHelper_1",
                                "hrmp-bes-business", new Object[]{contentname}));
                        msgList.add(message);
                        checkValidateMsg.setMsgList(msgList);
                    }
                    if (objinfoorgsubentry.isEmpty()) {
                        String contentname = object.getString("contentname");
                        List<String> msgList = checkValidateMsg.getMsgList();
                        checkValidateMsg.setPass(false);
                        if (msgList.size() == 0) {
                            checkValidateMsg.setNoteType(0);
                        } else {
                            checkValidateMsg.setNoteType(1);
                        }
                        String message = String.format(ResManager.loadKDString("%s：请录入被测评对象。", "EvalTaskSetObHelper_0",
                                "hrmp-bes-business", new Object[]{contentname}));
                        msgList.add(message);
                        checkValidateMsg.setMsgList(msgList);
                    }
                }
            } else {
                // A row with an empty type fails the check without adding a message, so pass can
                // be false while the message list is still empty.
                checkValidateMsg.setPass(false);
            }
        }
        return checkValidateMsg;
    }

    /**
     * 更新评估对象数量
     *
     * @param view
     */
    public static void setEvalObjNum(IFormView view) {
        // Sums the sub-entry row counts across all content rows. For example, a type "10" row with
        // 3 persons and a type "20" row with 2 organizations give 5. Rows of any other type add
        // nothing, and the total overwrites evalobjnum in the form model.
        DynamicObjectCollection contententryentity = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        int evalobjnum = 0;
        for (DynamicObject content : contententryentity) {
            Object evaledobjtype = content.get("evaledobjtype");
            if (HRObjectUtils.equals(evaledobjtype, "10")) {
                DynamicObjectCollection objinfopersubentry = content.getDynamicObjectCollection("objinfopersubentry");
                evalobjnum = evalobjnum + objinfopersubentry.size();
            } else if (HRObjectUtils.equals(evaledobjtype, "20")) {
                DynamicObjectCollection objinfoorgsubentry = content.getDynamicObjectCollection("objinfoorgsubentry");
                evalobjnum = evalobjnum + objinfoorgsubentry.size();
            }
        }
        view.getModel().setValue("evalobjnum", evalobjnum);
    }

    /**
     * 获取人员基本信息
     *
     * @param personIds 人员id
     */
    public static Map<Long, Map<String, Object>> getPersonInfos(List<Long> personIds) {
        // Sends the whole id list in one call to listPersonInfos on the remote IHRPIPersonService.
        // Each returned map is indexed by its "id" value, which must be a Long for the cast to
        // hold.
        List<Map<String, Object>> listPersonInfos =
                (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi",
                        "IHRPIPersonService", "listPersonInfos", new Object[]{personIds});
        Map<Long, Map<String, Object>> personInfos = new HashMap<>(listPersonInfos.size());
        for (Map<String, Object> personInfo : listPersonInfos) {
            personInfos.put((Long)personInfo.get("id"), personInfo);
        }
        return personInfos;
    }

    /**
     * 获取联系方式
     *
     * @param employeeIdList 员工id
     */
    public static Map<Long, DynamicObject> getPerContact(List<Long> employeeIdList) {
        // Matches contact rows by employee id and reads only employee, phone and busemail. If an
        // employee has several contact rows, the last one read is kept.
        QFilter perIdsFilter = new QFilter("employee.id", "in", employeeIdList);
        HRBaseServiceHelper perContactHelper = HRBaseServiceHelper.create("hrpi_percontact");
        DynamicObject[] perDot = perContactHelper.query("employee,phone,busemail", perIdsFilter.toArray());
        Map<Long, DynamicObject> perContact = new HashMap<>(perDot.length);
        for (DynamicObject perDo : perDot) {
            perContact.put(perDo.getLong("employee.id"), perDo);
        }
        return perContact;
    }


    public static QFilter matchDataRule(String fieldName, IFormView formView){
        // When the form carries no app id, the permission lookup runs under "soeem".
        String appId = formView.getFormShowParameter().getAppId();
        appId = HRStringUtils.isEmpty(appId) ? "soeem" : appId;
        // Asks the hrcs permission service which administrative organizations the current user may
        // access for soeem_evaltask under that app.
        AuthorizedOrgTeamResult result = (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService(
                "hrcs", "IHRCSBizDataPermissionService", "getAuthorizedOrgTeams",
                new Object[]{RequestContext.get().getCurrUserId(), appId, "soeem_evaltask", "47150e89000000ac", "adminorg"});
        // A null result or full organization permission returns null, which adds no restriction.
        // Callers must check for null before combining the filter.
        if(result !=null && !result.isHasAllOrgPerm()){
            return getOrgTeamFilter(fieldName,result);
        }
        return null;
    }

    /**
     * 按有权限的行政组织生成过滤条件
     * @param fieldName
     * @param result
     * @return
     */
    public static QFilter getOrgTeamFilter(String fieldName, AuthorizedOrgTeamResult result) {
        //权限内组织id
        Map<Long,List<Long>> permOrgTeamMap = result.getHasPermOrgTeamMap();
        LOG.info("getOrgTeamFilter result: {}", permOrgTeamMap.toString());
        List<Long> orgTeamList = new ArrayList<>(10);
        // Only the id lists under key 1010L are collected, and lists under every other key are
        // ignored. Ids are added as listed, without removing duplicates.
        for (Map.Entry<Long, List<Long>> entry : permOrgTeamMap.entrySet()) {
            if(entry.getKey().equals(1010L)) {
                orgTeamList.addAll(entry.getValue());
            }
        }
        LOG.info("getOrgTeamFilter orgTeamSet:{}", orgTeamList.toString());
        // With at least one id, the filter limits fieldName to those ids. With none, it falls back
        // to an id-null condition, which matches no row, instead of an empty in-list.
        if (orgTeamList.size() > 0) {
            return new QFilter(fieldName, "in", orgTeamList);
        } else {
            return QFilter.isNull("id");
        }

    }

    /**
     * 获取任免信息
     *
     * @param empposrelIds 任职经历id
     * @return 任职经历id-干部类别名称
     */
    public static Map<Long, Object> getAppointRemoveRelDyn(List<Long> empposrelIds) {
        // Adds the requested empposrel ids to the active-relation filters and reads only the id
        // and the cadre category name. If several active relations share one empposrel id, the
        // last one read decides the name.
        QFilter empposrelIdFilter = new QFilter("empposrel.id", "in", empposrelIds);
        // 生效的数据
        List<QFilter> appRemRelFilter = getAppRemRelFilter(true);
        appRemRelFilter.add(empposrelIdFilter);

        DynamicObject[] appointremoverel = APPREMREL_SERVICE_HELPER.query(
                "empposrel.id,cadrecat.name", appRemRelFilter.toArray(new QFilter[0]));

        Map<Long, Object> appointMap = new HashMap<>(appointremoverel.length);
        for (DynamicObject appoint : appointremoverel) {
            appointMap.put(appoint.getLong("empposrel.id"), appoint.get("cadrecat.name"));
        }
        return appointMap;
    }

    /**
     * 获取任免关系的过滤条件
     *
     * @param isValid 是否要生效的
     * @return
     */
    private static List<QFilter> getAppRemRelFilter(boolean isValid) {
        List<QFilter> filters = new ArrayList<>();
        // isValid true filters on poststatecls 1010 and appointtypestatus "1", and false filters
        // on 1030 and "2". The returned list is mutable so callers can append more filters, as
        // getAppointRemoveRelDyn does.
        filters.add(new QFilter("posstatus.poststatecls", "=",
                Long.valueOf(isValid ? Long.parseLong("1010")
                        : Long.parseLong("1030"))));
        filters.add(new QFilter("appointtypestatus", "=",
                isValid ? "1" : "2"));
        return filters;
    }

    /**
     * 判断本企业是否有其手机号
     * @param phone
     */
    public static boolean existInnerPerson(String phone) {
        QFilter phonesQFilter = new QFilter("phone", "=", phone);
        // Loads every contact row whose phone equals the argument exactly. If none is found, the
        // method returns false before any employment check.
        DynamicObject[] percontacts = new HRBaseServiceHelper("hrpi_percontact").load("employee.id,employee.name,phone",
                phonesQFilter.toArray());
        if (percontacts == null || percontacts.length == 0) {
            return false;
        }
        List<Long> employeeIds = Arrays.stream(percontacts).map(item -> item.getLong("employee.id")).collect(Collectors.toList());
        // Returns true only when BesHRPIPersonService reports at least one matched employee as on
        // the job. A phone held only by employees who are not on the job gives false.
        List<Long> onJobByEmployeeIds = BesHRPIPersonService.isOnJobByEmployeeIds(employeeIds);
        if (CollectionUtils.isEmpty(onJobByEmployeeIds)) {
            //无在职
            return false;
        }
        return true;
    }

    public static boolean existEmailPerson(String email) {
        boolean flag = false;
        QFilter emailQFilter = new QFilter("busemail", "=", email);
        // 查询数据库
        DynamicObject[] emailQuery = HRPI_PERCONTACT.query("person,peremail,busemail", emailQFilter.toArray());
        if (!ArrayUtils.isEmpty(emailQuery)) {
            flag = true;
        }
        return flag;
    }

}
