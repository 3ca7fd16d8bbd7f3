/*
 * Validates the evaluator settings of an evaluation form object and adds localized error texts to
 * a caller-supplied list instead of throwing. validEvaluatorScope checks that the counted inner
 * and outer evaluators match a configured total. validOuterEntry checks the outer-evaluator rows
 * in two stages: first that the required fields are filled, and only if they are, that no phone
 * number is repeated or already held by an internal person. Both entry checks run only when the
 * specific-evaluator flag equals SPECIFICEVALUATOR_YES. Phone tips are gathered in a CRLF-joined
 * StringJoiner, kept unique by handleTip, and then split back into separate list entries.
 */
package kd.hrmp.bes.business.domain.checkservice;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.application.external.BesHRPIPersonService;

/**
 * 验证评价者信息
 */
public class EvaluatorValHelper {

    private static Log LOG = LogFactory.getLog(EvaluatorValHelper.class);
    /**
     * Compared against the specificevaluator field; both entry checks return early with no message
     * unless the field holds this value.
     */
    private static final String SPECIFICEVALUATOR_YES = "10";

    /**
     * Adds at most one message. A failing count comparison returns at once, and evalmainbody can
     * match only one of the two branches, so sum starts from zero in whichever branch runs.
     */
    public static void validEvaluatorScope(DynamicObject entity, List<String> messageList) {
        String specificEval = entity.getString("specificevaluator");
        String setOutEval = entity.getString("setouterevaluator");
        // 未指定评价者时不校验
        if (!HRStringUtils.equals(SPECIFICEVALUATOR_YES, specificEval)) {
            return;
        }
        String evalMain = entity.getString("evalmainbody");
        DynamicObjectCollection innerEvaluatorCol = entity.getDynamicObjectCollection("evaluatorscope");
        int anonOutColSize = entity.getDynamicObjectCollection("anonoutsidersubentry").size();
        // 评价者范围为空
        if (innerEvaluatorCol.size() + anonOutColSize == 0) {
            return;
        }
        int sum = 0;
        if (HRStringUtils.equals("20", evalMain)) {
            // 人数上限
            int number = entity.getInt("evaluatornummax");
            // Outer rows count only when setouterevaluator is "10". For example, 2 outer rows plus
            // 3 inner rows give a sum of 5, which passes only if evaluatornummax is 5.
            if (HRStringUtils.equals(setOutEval, "10")) {
                sum += entity.getDynamicObjectCollection("anonoutsidersubentry").size();
            }
            if (!innerEvaluatorCol.isEmpty()) {
                sum += innerEvaluatorCol.size();
            }
            if (sum != number) {// 不等于，提示：“评价者范围总数与人数上限不一致，请调整“评价者范围”或“人数上限”。”
                messageList.add(ResManager.loadKDString("“评价者范围总数”与“人数上限”不一致，请调整“评价者范围”或“人数上限”。", "EvaluatorValHelper_10", "hrmp-bes-business"));
                return;
            }
        }

        if (HRStringUtils.equals("10", evalMain)) {// 若评估主体：评估主体类型为参与人数
            if (HRStringUtils.equals(setOutEval, "10")) {// 评价者范围：包括外部评价者
                sum += entity.getDynamicObjectCollection("anonoutsidersubentry").size();
            }
            if (!innerEvaluatorCol.isEmpty()) {
                sum += innerEvaluatorCol.size();
            }
            DynamicObjectCollection anonObjectCol = entity.getDynamicObjectCollection("evaluatoranonsubentry");
            int anonObjectCount = 0;
            if (!anonObjectCol.isEmpty()) {
                // Rows are keyed by body name, so a repeated name keeps only its last participant
                // number: rows A=3, B=2, A=4 leave A=4 and B=2, for a total of 6.
                Map<String, Integer> evalBodyMap = Maps.newHashMapWithExpectedSize(10);
                for (DynamicObject anonObject : anonObjectCol) {
                    evalBodyMap.put(anonObject.getString("evalbodynameanon"), anonObject.getInt("participantnumber"));
                }
                Iterator<Map.Entry<String, Integer>> evalBodyIterator = evalBodyMap
                    .entrySet().iterator();
                while (evalBodyIterator.hasNext()) {
                    Map.Entry<String, Integer> entry = evalBodyIterator.next();
                    int anonObjectInt = entry.getValue();
                    anonObjectCount = anonObjectCount + anonObjectInt;
                }
            }

            // An empty evaluatoranonsubentry leaves anonObjectCount at 0, so any non-zero
            // evaluator count then fails.
            if (sum != anonObjectCount) {// 不等于，提示：评价者范围总数与各评价主体参与人数总数不一致，请调整评价者范围或各评价主体参与人数。”
                messageList.add(ResManager.loadKDString("“评价者范围”总数与各评价主体“参与人数”总数不一致，请调整“评价者范围”或各评价主体“参与人数”。", "EvaluatorValHelper_9", "hrmp-bes-business"));
                return;
            }
        }

    }

    /**
     * 验证外部评价者信息
     */
    public static void validOuterEntry(DynamicObject entity, List<String> messageList) {
        String specificEval = entity.getString("specificevaluator");
        String setOutEval = entity.getString("setouterevaluator");
        if (!HRStringUtils.equals(SPECIFICEVALUATOR_YES, specificEval)) {
            return;
        }
        // With outer evaluators enabled, the rows must not be empty. The phone check runs only
        // after every row has a name, phone and company, so on this path it never sees a blank
        // phone.
        if (HRStringUtils.equals(setOutEval, "10")) {
            DynamicObjectCollection outerEntry = entity.getDynamicObjectCollection("anonoutsidersubentry");
            if (CollectionUtils.isEmpty(outerEntry)) {
                messageList.add(ResManager.loadKDString("请设置外部评价者范围。", "EvaluatorValHelper_0", "hrmp-bes-business"));
                return;
            }
            if (!validInfoIsEmpty(outerEntry, messageList)) {
                return;
            }
            // 校验手机号码
            validTeleAndEmail(outerEntry, messageList);
        }

    }

    /**
     * 业务验证是否为空。
     */
    private static Boolean validInfoIsEmpty(DynamicObjectCollection outerEntry, List<String> messageList) {
        // Collects the labels of missing fields in a set, so a field missing in many rows is named
        // only once. All labels go into a single message joined by "、", in set iteration order.
        // Returns false when anything is missing, so the caller stops.
        Set<String> errorInfo = Sets.newHashSetWithExpectedSize(10);
        for (DynamicObject outerDy : outerEntry) {
            if (HRStringUtils.isEmpty(outerDy.getString("evaloroutnameanon"))) {
                errorInfo.add(ResManager.loadKDString("“姓名”", "EvaluatorValHelper_1", "hrmp-bes-business"));
            }
            if (HRStringUtils.isEmpty(outerDy.getString("evalorouttelanon"))) {
                errorInfo.add(ResManager.loadKDString("”手机号码“", "EvaluatorValHelper_2", "hrmp-bes-business"));
            }
            if (HRStringUtils.isEmpty(outerDy.getString("evaloroutcompanyanon"))) {
                errorInfo.add(ResManager.loadKDString("“公司”", "EvaluatorValHelper_3", "hrmp-bes-business"));
            }
        }
        if (!errorInfo.isEmpty()) {
            String errorMsg = String.join("、", errorInfo.toArray(new String[0]));
            messageList.add(String.format(ResManager.loadKDString("请按要求填写%s。", "EvaluatorValHelper_4", "hrmp-bes-business"), errorMsg));
            LOG.info("EvaluatorValHelper validOuterEntry validInfoIsEmpty :{}", errorInfo.toString());
            return false;
        }
        return true;
    }

    /**
     * 校验外部评价者手机号码
     */
    public static void validTeleAndEmail(DynamicObjectCollection outerEntry, List<String> messageList) {
        // Reports two kinds of phone problem for each row: a number found by the internal person
        // service, and a number already seen in an earlier row, which is detected when HashSet.add
        // returns false.
        HashSet<Object> outPerTele = new HashSet<>(10);
        StringJoiner stringJoiner = new StringJoiner("\r\n");
        for (DynamicObject outPerson : outerEntry) {
            // 匿名手机号码不能重复,不能在内部人员中已存在
            String telephone = outPerson.getString("evalorouttelanon");
            // 1.校验手机号码是否在内部人员中已存在
            if (!telephone.isEmpty() && BesHRPIPersonService.checkPersonInfo(telephone)) {
                String message =
                    ResManager.loadKDString("手机号码“%s”在内部人员系统中已存在。", "EvaluatorValHelper_5", "hrmp-bes-business", telephone);
                handleTip(stringJoiner, message);
            }
            // A third row with the same number builds the same text again, and handleTip drops it,
            // so each duplicated number yields a single message.
            boolean isNewTele = outPerTele.add(telephone);
            // 2.不能在外部评价者中已存在
            if (!isNewTele) {
                String message =
                    ResManager.loadKDString("手机号码“%s”在外部评价者中已存在。", "EvaluatorValHelper_8", "hrmp-bes-business", telephone);
                handleTip(stringJoiner, message);
            }
        }
        // Splitting on the joiner's delimiter turns the gathered text back into one list entry per
        // message; a lone message is added as it is.
        if (!stringJoiner.toString().isEmpty()) {
            String[] tipMessages = stringJoiner.toString().split("\r\n");
            if (tipMessages.length == 1) {
                messageList.add(stringJoiner.toString());
            } else {
                for (String tipMessage : tipMessages) {
                    messageList.add(tipMessage);
                }

            }
        }
    }

    /**
     * 校验邮箱是否相等
     */
    private static void validatorEmailEqual(String email, DynamicObject outPerson, StringJoiner stringJoiner,
        DynamicObjectCollection realOutSiderSubentry, List<String> emailList) {
        // Flags the email when another row has the same email but differs in any of name, company,
        // phone, admin org, position or job. A row compared with itself matches on every field, so
        // it is never flagged. emailList holds emails already reported, and finding the email
        // there returns from the whole method, not just the current iteration.
        if (email.isEmpty()) {
            return;
        }
        for (DynamicObject dynamicObject : realOutSiderSubentry) {
            if (dynamicObject.getString("evaloroutemailanon").equals(email)
                && (!outPerson.getString("evaloroutnameanon").equals(dynamicObject.getString("evaloroutnameanon"))
                    || !outPerson.getString("evaloroutcompanyanon").equals(dynamicObject.getString("evaloroutcompanyanon"))
                    || !outPerson.getString("evalorouttelanon").equals(dynamicObject.getString("evalorouttelanon"))
                    || !outPerson.getString("evaloroutadminorganon").equals(dynamicObject.getString("evaloroutadminorganon"))
                    || !outPerson.getString("evaloroutposanon").equals(dynamicObject.getString("evaloroutposanon"))
                    || !outPerson.getString("evaloroutjobanon").equals(dynamicObject.getString("evaloroutjobanon")))) {
                if (emailList.contains(email)) {
                    return;
                }
                emailList.add(email);
                String message =
                    ResManager.loadKDString("邮箱%s在外部评价者中已存在。", "EvaluatorValHelper_7", "hrmp-bes-business", email);
                stringJoiner.add(message);
            }
        }
    }

    /**
     * Applies the same rule as validatorEmailEqual, but keyed on phone and comparing email in
     * place of phone. Unlike that method, it has no early return for an empty value.
     */
    private static void validatorTeleEqual(String telephone, DynamicObject outPerson, StringJoiner stringJoiner,
        DynamicObjectCollection realOutSiderSubentry, List<String> telePhoneList) {

        for (DynamicObject dynamicObject : realOutSiderSubentry) {
            if (dynamicObject.getString("evalorouttelanon").equals(telephone)
                && (!outPerson.getString("evaloroutnameanon").equals(dynamicObject.getString("evaloroutnameanon"))
                    || !outPerson.getString("evaloroutcompanyanon").equals(dynamicObject.getString("evaloroutcompanyanon"))
                    || !outPerson.getString("evaloroutemailanon").equals(dynamicObject.getString("evaloroutemailanon"))
                    || !outPerson.getString("evaloroutadminorganon").equals(dynamicObject.getString("evaloroutadminorganon"))
                    || !outPerson.getString("evaloroutposanon").equals(dynamicObject.getString("evaloroutposanon"))
                    || !outPerson.getString("evaloroutjobanon").equals(dynamicObject.getString("evaloroutjobanon")))) {
                if (telePhoneList.contains(telephone)) {
                    return;
                }
                telePhoneList.add(telephone);
                String message =
                    ResManager.loadKDString("手机号码“%s”在外部评价者中已存在。", "EvaluatorValHelper_8", "hrmp-bes-business",
                        telephone);
                stringJoiner.add(message);
            }
        }
    }

    private static void handleTip(StringJoiner stringJoiner, String message) {
        // Splits the messages already joined and adds this one only if it is absent. On the first
        // call the joiner is empty and the split yields a single empty string, which never equals
        // a message.
        String[] tipMessageSet = stringJoiner.toString().trim().split("\r\n");
        List<String> tipMessageList = Arrays.asList(tipMessageSet);
        if (!tipMessageList.contains(message)) {
            stringJoiner.add(message);
        }
    }

}
