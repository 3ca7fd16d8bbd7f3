/*
 * Tests EvalRelationConvert. It turns request maps for adjusting and deleting evaluation relations
 * into DTOs, checks those DTOs, and turns delete DTOs back into result maps. setUp stores one
 * employee, id 11, with position, contact and appointment rows tied to relation id 501. That lets
 * an internal evaluated object given as empposorgrelId 501 be filled with name, number, company
 * and the rest. Checks return a Pair of success flag and message, and batch checks key their
 * failures by evalContentId. Conversion failures surface as ParamTransferException.
 */
package kd.hrmp.bes.business.domain.evaltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.dto.evalrel.AdjustEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.DeleteEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectDto;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectInfo;
import kd.hrmp.bes.common.dto.evalrel.EvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.EvaluatorDto;

class EvalRelationConvertTest {

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearAll();
        // Relation 501 links employee 11 to a company, admin org, position and job, each given as
        // a named reference.
        save("hrpi_empposorgrel", "id", 501L, "employee_id", 11L, "company", named("Acme"), "adminorg", named("Sales"),
                "position", named("Lead"), "job", named("Seller"));
        // The int age 30 comes back from the converter as the string "30", and gender as the
        // reference's name "F".
        save("hrpi_employee", "id", 11L, "name", "Ann", "empnumber", "E11", "age", 30, "gender", named("F"));
        save("hrpi_percontact", "employee_id", 11L, "phone", "130", "busemail", "ann@x.cn");
        // The appointment row points at relation 501 through empposrel_id; its cadre category
        // "Mid" ends up in the object info.
        save("hrpi_appointremoverel", "empposrel_id", 501L, "posstatus", poststate(1010L), "appointtypestatus", "1",
                "cadrecat", named("Mid"));
    }

    /**
     * Takes key/value pairs and needs an even count; an odd count fails with
     * ArrayIndexOutOfBoundsException on the missing value. Returns what saveOne returns.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return helper.saveOne(obj);
    }

    /**
     * Every named reference has id 1 and differs only in name.
     */
    private static DynamicObject named(String name) {
        DynamicObject obj = new DynamicObject();
        obj.set("id", 1L);
        obj.set("name", name);
        return obj;
    }

    private static DynamicObject poststate(long cls) {
        DynamicObject obj = new DynamicObject();
        obj.set("poststatecls", cls);
        return obj;
    }

    /**
     * Same pairing as save; a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> adjustRequest() {
        // Values arrive in mixed types: the task id as String "9", needSendMsg as String "true",
        // body id as int 3 and weight as double 0.6. The test expects 9L, true, 3L and BigDecimal
        // 0.6. The evaluator list puts the outside evaluator 66 before internal 12.
        return map("evalTaskId", "9", "evalContentId", 8L, "needEvalBody", true, "needSendMsg", "true",
                "sendMsgAppNumber", "soeem", "msgFieldConfig", map("title", "T"),
                "evalBodyInfoList", Collections.singletonList(map("evalBodyId", 3, "weight", 0.6, "description", "peers")),
                "evalObjectList", Arrays.asList(map("evalObjType", "1", "empposorgrelId", 501L),
                        map("evalObjType", "2", "outEvalObjId", 77L, "name", "Otto", "phone", "139", "email", "o@x.cn",
                                "company", "Out Co", "department", "D", "position", "P", "job", "J")),
                "evaluatorList", Arrays.asList(
                        map("evaluatorType", "2", "outEvaluatorId", 66L, "name", "Eve", "phone", "138", "email", "e@x.cn",
                                "company", "Eve Co", "evaluatorOpType", "1"),
                        map("evaluatorType", "1", "employeeId", 12L, "evaluatorOpType", "1")),
                "evalRelationList", Arrays.asList(
                        map("evalBodyId", 3, "evalObjectId", 501L, "evalObjectType", "1", "evaluatorList", Arrays.asList(
                                map("evaluatorId", 12L, "evaluatorType", "1"), map("evaluatorId", 66L, "evaluatorType", "2"))),
                        map("evalBodyId", 3, "evalObjectId", 77L, "evalObjectType", "2", "evaluatorList",
                                Collections.singletonList(map("evaluatorId", 12L, "evaluatorType", "1")))));
    }

    @Test
    void adjustMapBecomesCheckedDtos() {
        List<AdjustEvalRelationDto> dtos = EvalRelationConvert.convertAdjustMapToDto(adjustRequest());

        // One DTO results from the one request map.
        assertEquals(1, dtos.size());
        AdjustEvalRelationDto dto = dtos.get(0);
        assertEquals(9L, dto.getEvalTaskId());
        assertEquals(8L, dto.getEvalContentId());
        assertTrue(dto.getNeedEvalBody());
        assertTrue(dto.getNeedSendMsg());
        assertEquals("soeem", dto.getSendMsgAppNumber());
        assertEquals("T", dto.getMsgFieldConfig().get("title"));
        assertEquals(3L, dto.getEvalBodyInfoList().get(0).getEvalBodyId());
        assertEquals(new BigDecimal("0.6"), dto.getEvalBodyInfoList().get(0).getWeight());
        assertEquals("peers", dto.getEvalBodyInfoList().get(0).getDescription());

        EvalObjectDto inner = dto.getEvalObjectDtoList().get(0);
        EvalObjectInfo info = inner.getEvalObjectInfo();
        // seq follows the position in evalObjectList, 0 and 1, and every object gets a positive
        // entry row id.
        assertEquals(Arrays.asList(501L, "1", 0), Arrays.asList(inner.getEvalObjId(), inner.getEvalObjType(), inner.getSeq()));
        assertTrue(inner.getEvalObjEntryRowId() > 0);
        // Internal object info is read from the store rows set up above, with relation id 501 as
        // its id.
        assertEquals(Arrays.asList(501L, "Ann", "E11", "30", "F", "130", "ann@x.cn", "Acme", "Sales", "Lead", "Seller", "Mid"),
                Arrays.asList(info.getId(), info.getName(), info.getNumber(), info.getAge(), info.getGender(), info.getPhone(),
                        info.getEmail(), info.getCompany(), info.getDepartment(), info.getPosition(), info.getJob(),
                        info.getCadreCategory()));
        EvalObjectDto outer = dto.getEvalObjectDtoList().get(1);
        EvalObjectInfo outInfo = outer.getEvalObjectInfo();
        assertEquals(Arrays.asList(77L, "2", 1, "Otto", "139", "o@x.cn", "Out Co", "D", "P", "J"),
                Arrays.asList(outer.getEvalObjId(), outer.getEvalObjType(), outer.getSeq(), outInfo.getName(),
                        outInfo.getPhone(), outInfo.getEmail(), outInfo.getCompany(), outInfo.getDepartment(),
                        outInfo.getPosition(), outInfo.getJob()));

        // internal evaluators first; outside ones carry their info
        List<EvaluatorDto> evaluators = dto.getEvaluatorDtoList();
        // The output order is 12 then 66, the reverse of the input list.
        assertEquals(Arrays.asList(12L, 66L), evaluators.stream().map(EvaluatorDto::getEvaluatorId).collect(Collectors.toList()));
        // An internal evaluator carries no info object; only the outside one does.
        assertNull(evaluators.get(0).getEvaluatorInfo());
        assertEquals(Arrays.asList(66L, "Eve", "138", "e@x.cn", "Eve Co", "1"),
                Arrays.asList(evaluators.get(1).getEvaluatorInfo().getId(), evaluators.get(1).getEvaluatorInfo().getName(),
                        evaluators.get(1).getEvaluatorInfo().getPhone(), evaluators.get(1).getEvaluatorInfo().getEmail(),
                        evaluators.get(1).getEvaluatorInfo().getCompany(), evaluators.get(1).getEvaluatorOpType()));

        List<EvalRelationDto> relations = dto.getEvalRelationDtoList();
        assertEquals(2, relations.size());
        assertEquals(3L, relations.get(0).getEvalBodyId());
        assertEquals(Arrays.asList(12L, 66L), relations.get(0).getEvaluatorDtoList().stream()
                .map(EvaluatorDto::getEvaluatorId).collect(Collectors.toList()));
        assertEquals(77L, relations.get(1).getEvalObjectDto().getEvalObjId());
        assertEquals(Collections.singletonList(12L), relations.get(1).getEvaluatorDtoList().stream()
                .map(EvaluatorDto::getEvaluatorId).collect(Collectors.toList()));

        assertEquals(Pair.of(true, ""), EvalRelationConvert.checkAdjustEvalRelationDtoParam(dto));
        assertEquals(Pair.of(true, ""), EvalRelationConvert.checkEvalObjectDtoParam(dto.getEvalObjectDtoList()));

        Map<String, Object> missing = adjustRequest();
        missing.remove("evalContentId");
        AdjustEvalRelationDto bad = EvalRelationConvert.convertAdjustMapToDto(missing).get(0);
        // A missing evalContentId fails the single check with its own message.
        assertEquals(Pair.of(false, "evalContentId not null"), EvalRelationConvert.checkAdjustEvalRelationDtoParam(bad));
        // In the batch result the valid DTO is left out. The failing one, which has no content id,
        // appears under key 0.
        Map<Long, Pair<Boolean, String>> batch = EvalRelationConvert.checkAdjustEvalRelationDtoParam(Arrays.asList(dto, bad));
        assertEquals(Collections.singletonMap(0L, Pair.of(false, "evalContentId not null")), batch);
    }

    @Test
    void bodiesRequestedButNoneGivenFail() {
        Map<String, Object> request = adjustRequest();
        request.remove("evalBodyInfoList");
        request.put("evalRelationList", Collections.singletonList(map("evalObjectId", 77L, "evalObjectType", "2",
                "evaluatorList", Collections.singletonList(map("evaluatorId", 12L, "evaluatorType", "1")))));
        AdjustEvalRelationDto dto = EvalRelationConvert.convertAdjustMapToDto(request).get(0);

        // A relation without evalBodyId keeps it as null. With needEvalBody true and no body list,
        // the check fails.
        assertNull(dto.getEvalRelationDtoList().get(0).getEvalBodyId());
        assertEquals(Pair.of(false, "evalBodyInfoList not null"), EvalRelationConvert.checkAdjustEvalRelationDtoParam(dto));
    }

    @Test
    void unconvertibleValuesEndInParamTransferException() {
        Map<String, Object> request = adjustRequest();
        // "task-9" cannot be parsed as a number; the NumberFormatException is kept as the cause.
        request.put("evalTaskId", "task-9");
        ParamTransferException badNumber = assertThrows(ParamTransferException.class,
                () -> EvalRelationConvert.convertAdjustMapToDto(request));
        assertInstanceOf(NumberFormatException.class, badNumber.getCause());

        Map<String, Object> unknown = adjustRequest();
        // Relation 999 is absent from the store, and the exception message names that id.
        unknown.put("evalObjectList", Collections.singletonList(map("evalObjType", "1", "empposorgrelId", 999L)));
        ParamTransferException notFound = assertThrows(ParamTransferException.class,
                () -> EvalRelationConvert.convertAdjustMapToDto(unknown));
        assertTrue(notFound.getMessage().contains("999"), notFound.getMessage());
    }

    @Test
    void deleteMapsAreCheckedAndTurnedBack() {
        // The inner entry without an id is dropped, leaving one. The missing outer list comes back
        // empty, not null.
        Map<String, Object> good = map("deleteType", "1", "evalContentId", 8L, "evalTaskId", 9L, "businessId", 501L,
                "businessType", "1", "businessName", "Ann",
                "innerEvaluatorInfoList", Arrays.asList(map("id", 12L), map("name", "no id")));
        // deleteType "3" and a missing businessId each add a message; they are joined by a comma
        // under content id 7, and the valid DTO has no entry.
        Map<String, Object> bad = map("deleteType", "3", "evalContentId", 7L, "evalTaskId", 9L, "businessType", "2",
                "businessName", "Otto", "outerEvaluatorInfoList", Collections.singletonList(map("id", 66L)));
        List<DeleteEvalRelationDto> dtos = EvalRelationConvert.convertDeleteMapToDto(new ArrayList<>(Arrays.asList(good, bad)));

        DeleteEvalRelationDto first = dtos.get(0);
        assertEquals(Arrays.asList("1", 8L, 9L, 501L, "1", "Ann"), Arrays.asList(first.getDeleteType(), first.getEvalContentId(),
                first.getEvalTaskId(), first.getBusinessId(), first.getBusinessType(), first.getBusinessName()));
        assertEquals(1, first.getInnerEvaluatorInfoList().size());
        assertTrue(first.getOuterEvaluatorInfoList().isEmpty());
        assertEquals(1, dtos.get(1).getOuterEvaluatorInfoList().size());

        Map<Long, Pair<Boolean, String>> check = EvalRelationConvert.checkDeleteDtoParam(dtos);
        assertEquals(Collections.singletonMap(7L, Pair.of(false, "deleteType value error,businessId not null")), check);

        first.setErrorCode("101");
        // The success flag and message come from the arguments and errorCode from the DTO.
        // Business and content ids are copied in, while evaluator lists are left out.
        Map<String, Object> result = EvalRelationConvert.convertDeleteDtoToMap(first, false, "in use");
        assertEquals(false, result.get("success"));
        assertEquals("in use", result.get("message"));
        assertEquals("101", result.get("errorCode"));
        assertEquals(501L, result.get("businessId"));
        assertEquals(8L, result.get("evalContentId"));
        assertFalse(result.containsKey("innerEvaluatorInfoList"));
    }

    @Test
    void aDeleteMapWithoutBusinessNameFails() {
        // Only businessName is missing, so the failure is keyed by content id 8 with that one
        // message.
        List<DeleteEvalRelationDto> dtos = EvalRelationConvert.convertDeleteMapToDto(Collections.singletonList(
                map("deleteType", "1", "evalContentId", 8L, "evalTaskId", 9L, "businessId", 501L, "businessType", "1")));

        assertEquals(Collections.singletonMap(8L, Pair.of(false, "businessName not null")),
                EvalRelationConvert.checkDeleteDtoParam(dtos));
    }
}
