/*
 * Converts loosely typed parameter maps into DTOs for adjusting and deleting evaluation relations,
 * validates those DTOs, and turns delete results back into maps. For an adjustment, the body list,
 * evaluated objects and evaluators are converted first; evaluated objects of type "1" are enriched
 * from batch-loaded employment, employee, contact and appoint/remove data. Then one relation
 * record is built for each object and body pair, and each record picks its evaluators from a
 * matching "evalRelationList" entry. Validation goes through ErrorParamRecord, which collects
 * failing field messages into a list owned by the caller. Any failure during conversion is logged
 * and rethrown as ParamTransferException.
 */
package kd.hrmp.bes.business.domain.evaltask;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.hrmp.bes.common.dto.evalrel.AdjustEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.DeleteEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.EvalBodyInfo;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectDto;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectInfo;
import kd.hrmp.bes.common.dto.evalrel.EvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.EvaluatorDto;
import kd.hrmp.bes.common.dto.evalrel.EvaluatorInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 评价关系调整/删除 参数DTO转化
 */
public abstract class EvalRelationConvert {
    private static final Log LOG = LogFactory.getLog(EvalRelationConvert.class);


    /**
     * A null or empty map gives an empty list; otherwise the map is handled as a one-element batch
     * by the list overload.
     */
    public static List<AdjustEvalRelationDto> convertAdjustMapToDto(Map<String, Object> param) {
        if (CollectionUtils.isEmpty(param)) {
            return Collections.emptyList();
        }
        return convertAdjustMapToDto(Collections.singletonList(param));
    }

    /**
     * Each map becomes one AdjustEvalRelationDto, in input order. A missing "evalObjectList",
     * "evaluatorList" or "evalRelationList" fails requireNonNull, and a wrongly typed value fails
     * a cast. Both are caught below, so the whole batch fails rather than skipping one map.
     */
    public static List<AdjustEvalRelationDto> convertAdjustMapToDto(List<Map<String, Object>> paramList) {
        if (CollectionUtils.isEmpty(paramList)) {
            return Collections.emptyList();
        }
        List<AdjustEvalRelationDto> adjustEvalRelationDtoList = new ArrayList<>(paramList.size());
        try {

            for (Map<String, Object> param : paramList) {
                AdjustEvalRelationDto adjustEvalRelationDto = new AdjustEvalRelationDto();
                adjustEvalRelationDtoList.add(adjustEvalRelationDto);

                // 调整参数赋值
                adjustEvalRelationDto.setEvalTaskId(getLong(param, "evalTaskId"));
                // getLong turns an absent key into 0, which the validation treats as missing.
                // Non-numeric text, or a key mapped to null, throws and aborts the batch.
                adjustEvalRelationDto.setEvalContentId(getLong(param, "evalContentId"));
                // getBoolean returns null when the key is absent, so validation can report
                // "needEvalBody not null"; any text other than "true" (case ignored) becomes
                // false.
                adjustEvalRelationDto.setNeedEvalBody(getBoolean(param, "needEvalBody"));

                Boolean needSendMsg = getBoolean(param, "needSendMsg");
                adjustEvalRelationDto.setNeedSendMsg(needSendMsg);
                // The app number and field config are read only when sending is requested;
                // otherwise they stay unset on the DTO.
                if (needSendMsg != null && needSendMsg) {
                    adjustEvalRelationDto.setSendMsgAppNumber(getString(param, "sendMsgAppNumber"));
                    adjustEvalRelationDto.setMsgFieldConfig((Map<String, Object>) param.get("msgFieldConfig"));
                }

                // 评价体：参数为空时为null
                List<Map<String, Object>> paramBodyInfoList = (List<Map<String, Object>>) param.get("evalBodyInfoList");
                List<EvalBodyInfo> evalBodyInfoList = convertBodyInfoMapToDto(paramBodyInfoList);
                adjustEvalRelationDto.setEvalBodyInfoList(evalBodyInfoList);

                // 被评价人
                List<Map<String, Object>> paramEvalObjectList = (List<Map<String, Object>>) param.get("evalObjectList");
                // Evaluated objects are required, and their conversion reads the size of this
                // list, so a null list has to be stopped here.
                Objects.requireNonNull(paramEvalObjectList);
                List<EvalObjectDto> evalObjectDtoList = convertEvalObjMapToDto(paramEvalObjectList);
                adjustEvalRelationDto.setEvalObjectDtoList(evalObjectDtoList);

                // 评价人
                List<Map<String, Object>> evaluatorList = (List<Map<String, Object>>) param.get("evaluatorList");
                Objects.requireNonNull(evaluatorList);
                List<EvaluatorDto> evaluatorDtoList = convertEvaluatorMapToDto(evaluatorList);
                adjustEvalRelationDto.setEvaluatorDtoList(evaluatorDtoList);

                // 关系记录
                List<Map<String, Object>> evalRelationList = (List<Map<String, Object>>) param.get("evalRelationList");
                Objects.requireNonNull(evalRelationList);

                // The empty list is attached before it is filled; the loop below adds to the same
                // instance the DTO holds.
                List<EvalRelationDto> evalRelationDtoList = new ArrayList<>(10);
                adjustEvalRelationDto.setEvalRelationDtoList(evalRelationDtoList);

                // Builds the product of objects and bodies. For example, 2 objects and 3 bodies
                // give 6 relation records, while 2 objects and no bodies give 2 records with no
                // body id.
                for (EvalObjectDto evalObjectDto : evalObjectDtoList) {
                    if (CollectionUtils.isEmpty(evalBodyInfoList)) {
                        EvalRelationDto evalRelationDto = initEvalRelationDto(evalObjectDto, null);
                        evalRelationDtoList.add(evalRelationDto);

                        // 组装 关系记录的评价人
                        makeUpEvaluators(evalRelationDto, evaluatorDtoList, evalRelationList);

                        continue;
                    }
                    for (EvalBodyInfo evalBodyInfo : evalBodyInfoList) {
                        EvalRelationDto evalRelationDto = initEvalRelationDto(evalObjectDto, evalBodyInfo);
                        evalRelationDtoList.add(evalRelationDto);

                        // 组装 关系记录的评价人
                        makeUpEvaluators(evalRelationDto, evaluatorDtoList, evalRelationList);
                    }
                }

            }
            return adjustEvalRelationDtoList;
        } catch (Exception exception) {
            // The partly built list is discarded; callers see only ParamTransferException,
            // carrying the original message and cause.
            LOG.error("EvalRelationConvert.convertAdjustMapToDto error: ", exception);
            throw new ParamTransferException(exception.getMessage(), exception);
        }

    }

    /**
     * Checks a single DTO with a new record. The result holds the success flag and the failing
     * messages joined by commas, for example "evalTaskId not null,needSendMsg not null".
     */
    public static Pair<Boolean, String> checkAdjustEvalRelationDtoParam(AdjustEvalRelationDto adjustEvalRelationDto) {
        List<String> failParamList = new ArrayList<>(10);
        ErrorParamRecord errorParamRecord = new ErrorParamRecord(failParamList);
        return checkAdjustEvalRelationDtoParam(adjustEvalRelationDto, errorParamRecord);
    }

    /**
     * Adds every failure to the shared record without stopping at the first one, so a single call
     * reports all bad fields. Because the record may already hold a failure from earlier use,
     * callers sharing a record must reset it between DTOs.
     */
    private static Pair<Boolean, String> checkAdjustEvalRelationDtoParam(AdjustEvalRelationDto dto, ErrorParamRecord errorRecord) {
        // Both null and 0 count as missing, because getLong stores 0 for an absent key.
        errorRecord.doVerify("evalTaskId", () -> Objects.isNull(dto.getEvalTaskId()) || dto.getEvalTaskId() == 0);
        errorRecord.doVerify("evalContentId", () -> Objects.isNull(dto.getEvalContentId()) || dto.getEvalContentId() == 0);
        errorRecord.doVerify("needSendMsg", () -> Objects.isNull(dto.getNeedSendMsg()));
        // The pre-check is evaluated eagerly, but the supplier runs only when the pre-check is
        // true.
        errorRecord.doVerifyWithPreVerify((Objects.nonNull(dto.getNeedSendMsg()) && dto.getNeedSendMsg()),
                "sendMsgAppNumber", () -> HRStringUtils.isEmpty(dto.getSendMsgAppNumber()));
        errorRecord.doVerifyWithPreVerify((Objects.nonNull(dto.getNeedSendMsg()) && dto.getNeedSendMsg()),
                "msgFieldConfig", () -> Objects.isNull(dto.getNeedSendMsg()) && !CollectionUtils.isEmpty(dto.getMsgFieldConfig()));
        errorRecord.doVerify("needEvalBody", () -> Objects.isNull(dto.getNeedEvalBody()));
        errorRecord.doVerifyWithPreVerify(Objects.nonNull(dto.getNeedEvalBody()),
                "evalBodyInfoList", () -> (dto.getNeedEvalBody() && CollectionUtils.isEmpty(dto.getEvalBodyInfoList())));
        // Body entries are checked only when bodies are requested and given.
        if (dto.getNeedEvalBody() != null && dto.getNeedEvalBody() && dto.getEvalBodyInfoList() != null) {
            // 评价体校验
            List<EvalBodyInfo> evalBodyInfoList = dto.getEvalBodyInfoList();
            for (EvalBodyInfo evalBodyInfo : evalBodyInfoList) {
                // weight uses compareTo rather than equals, so 0 and 0.00 are both rejected even
                // though BigDecimal.equals would treat them as different.
                errorRecord.doVerify("evalBodyId", () -> Objects.isNull(evalBodyInfo.getEvalBodyId()) || evalBodyInfo.getEvalBodyId() == 0);
                errorRecord.doVerify("weight", () -> Objects.isNull(evalBodyInfo.getWeight()) || evalBodyInfo.getWeight().compareTo(BigDecimal.ZERO) == 0);
            }
        }

        // 被评价人校验
        doCheckEvalObjDtoParam(errorRecord, dto.getEvalObjectDtoList());

        //评价人校验
        doCheckEvaluatorDtoParam(errorRecord, dto.getEvaluatorDtoList());

        errorRecord.doVerify("evalRelationDtoList", () -> CollectionUtils.isEmpty(dto.getEvalRelationDtoList()));

        // success is false once any check has failed since the record was created or last reset.
        return Pair.of(errorRecord.success, Joiner.on(',').skipNulls().join(errorRecord.paramList));
    }


    // 外层校验
    public static Map<Long, Pair<Boolean, String>> checkAdjustEvalRelationDtoParam(List<AdjustEvalRelationDto> adjustEvalRelationDtos) {
        // Uses one record for the whole batch and returns only the failures, keyed by
        // evalContentId. Passing DTOs are left out, so an empty map means every DTO passed. A
        // later failure with the same evalContentId overwrites an earlier one. The list argument
        // must be non-null.
        List<String> failParamList = new ArrayList<>(10);
        Map<Long, Pair<Boolean, String>> result = Maps.newHashMapWithExpectedSize(adjustEvalRelationDtos.size());

        ErrorParamRecord errorRecord = new ErrorParamRecord(failParamList);
        for (AdjustEvalRelationDto dto : adjustEvalRelationDtos) {
            Pair<Boolean, String> pair = checkAdjustEvalRelationDtoParam(dto, errorRecord);
            if (!pair.getLeft()) {
                // After a failure, the list is cleared and the flag is reset so the next DTO
                // starts clean. After a pass, the list is already empty and the flag is still
                // true, so no reset is needed.
                result.put(dto.getEvalContentId(), pair);

                // 错误列表清空
                failParamList.clear();
                errorRecord.success = true;
            }
        }
        LOG.info("EvalRelationConvert.checkParam result:{}", result);
        return result;
    }

    /**
     * Requires evaluatorType "1" or "2" and a non-zero id. For type "2" it also requires name,
     * phone and company.
     */
    private static void doCheckEvaluatorDtoParam(ErrorParamRecord errorRecord, List<EvaluatorDto> evaluatorDtoList) {
        if (CollectionUtils.isEmpty(evaluatorDtoList)) {
            return;
        }
        errorRecord.doVerify("evaluatorDtoList", () -> CollectionUtils.isEmpty(evaluatorDtoList));
        for (EvaluatorDto evaluatorDto : evaluatorDtoList) {
            errorRecord.doVerify("evaluatorType", () -> !(HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "1") ||
                    HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2")));
            errorRecord.doVerify("evaluatorId", () -> Objects.isNull(evaluatorDto.getEvaluatorId()) || evaluatorDto.getEvaluatorId() == 0);
            // For type "1" no EvaluatorInfo is set by the converter. That is harmless here only
            // because the type "2" suppliers that dereference it never run for type "1".
            EvaluatorInfo evaluatorInfo = evaluatorDto.getEvaluatorInfo();
            errorRecord.doVerifyWithPreVerify(
                    HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"),
                    "evaluatorDtoList.name", () -> isNullLocaleString(evaluatorInfo.getName()));
            errorRecord.doVerifyWithPreVerify(
                    HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"),
                    "evaluatorDtoList.phone", () -> HRStringUtils.isEmpty(evaluatorInfo.getPhone()));
            errorRecord.doVerifyWithPreVerify(
                    HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"),
                    "evaluatorDtoList.company", () -> isNullLocaleString(evaluatorInfo.getCompany()));
        }
        // Flags duplicates by evaluatorId alone, regardless of type. For example, ids 5, 5, 7
        // group into {5: 2 entries, 7: 1}, which adds "evaluatorDtoList evalObjId repeat" once.
        // groupingBy would throw on a null id, but getLong never yields null.
        AtomicBoolean result = new AtomicBoolean(true);
        evaluatorDtoList.stream().collect(Collectors.groupingBy(EvaluatorDto::getEvaluatorId))
                .forEach((evaluatorId, dtoList) -> {
                    if (dtoList.size() > 1) {
                        result.set(false);
                    }
                });
        if (!result.get()) {
            errorRecord.doVerify("evaluatorDtoList", () -> true, " evalObjId repeat");
        }

    }

    /**
     * Standalone check of evaluated objects with its own record; success is derived from whether
     * any message was collected.
     */
    public static Pair<Boolean, String> checkEvalObjectDtoParam(List<EvalObjectDto> evalObjectDtoList) {
        List<String> failParamList = new ArrayList<>(10);
        ErrorParamRecord errorParamRecord = new ErrorParamRecord(failParamList);
        doCheckEvalObjDtoParam(errorParamRecord, evalObjectDtoList);


        if (CollectionUtils.isEmpty(failParamList)) {
            return Pair.of(Boolean.TRUE, "");
        } else {
            return Pair.of(Boolean.FALSE, Joiner.on(',').skipNulls().join(failParamList));
        }

    }

    /**
     * A null or empty list is reported and the per-entry checks are skipped. Unlike evaluators,
     * every evaluated object must have name, phone and company, whatever its type.
     */
    private static void doCheckEvalObjDtoParam(ErrorParamRecord record, List<EvalObjectDto> evalObjectDtoList) {
        record.doVerify("evalObjectList", () -> CollectionUtils.isEmpty(evalObjectDtoList));
        if (CollectionUtils.isEmpty(evalObjectDtoList)) {
            return;
        }
        for (EvalObjectDto dto : evalObjectDtoList) {
            record.doVerify("evalObjType", () ->
                    (!HRStringUtils.equals(dto.getEvalObjType(), "1") &&
                            !HRStringUtils.equals(dto.getEvalObjType(), "2")));
            record.doVerify("evalObjId", () ->
                    Objects.isNull(dto.getEvalObjId()) || dto.getEvalObjId() == 0
            );
            // The converter always sets an EvalObjectInfo on the objects it creates, so these
            // suppliers can dereference it directly.
            EvalObjectInfo evalObjInfo = dto.getEvalObjectInfo();

            record.doVerify("evalObjectList.name", () -> isNullLocaleString(evalObjInfo.getName()));
            record.doVerify("evalObjectList.phone", () -> HRStringUtils.isEmpty(evalObjInfo.getPhone()));
            record.doVerify("evalObjectList.company", () -> isNullLocaleString(evalObjInfo.getCompany()));
        }
        // Same duplicate rule as for evaluators: two entries with the same evalObjId fail, even
        // when one is type "1" and the other type "2".
        AtomicBoolean result = new AtomicBoolean(true);
        evalObjectDtoList.stream().collect(Collectors.groupingBy(EvalObjectDto::getEvalObjId))
                .forEach((evalObjId, dtoList) -> {
                    if (dtoList.size() > 1) {
                        result.set(false);
                    }
                });
        if (!result.get()) {
            record.doVerify("evalObjectList", () -> true, " evalObjId repeat");
        }
    }

    /**
     * 为null或空返回true
     */
    private static boolean isNullLocaleString(Object obj) {
        // Name and company fields may hold a Map or a String. A null, an empty map or an empty
        // string counts as missing, while any other object, such as a non-empty map whose values
        // are blank, counts as present.
        if (obj == null) {
            return true;
        } else if (obj instanceof Map) {
            return CollectionUtils.isEmpty((Map<String, Object>) obj);
        } else if (obj instanceof String) {
            return HRStringUtils.isEmpty(String.valueOf(obj));
        }
        return false;
    }


    /**
     * 转换评价人信息，得到评价人 dto list
     */
    private static List<EvaluatorDto> convertEvaluatorMapToDto(List<Map<String, Object>> evaluatorList) {
        // Makes two passes, so internal evaluators (type "1") come before external ones (type "2")
        // rather than in input order. For example, input [ext A, int B, ext C] yields [B, A, C].
        // Entries of any other type are dropped.
        List<EvaluatorDto> evaluatorDtoList = new ArrayList<>(evaluatorList.size());
        // 内部人员的评价人list
        evaluatorList.stream().filter(paramEvaluator -> HRStringUtils.equals(getString(paramEvaluator, "evaluatorType"), "1"))
                .forEach(paramEvaluator -> {
                    // The internal evaluator id is taken from "employeeId"; internal evaluators
                    // get no EvaluatorInfo.
                    Long evaluatorId = getLong(paramEvaluator, "employeeId");
                    EvaluatorDto evaluatorDto = new EvaluatorDto();
                    evaluatorDtoList.add(evaluatorDto);

                    // 赋值
                    evaluatorDto.setEvaluatorId(evaluatorId);
                    evaluatorDto.setEvaluatorType("1");
                    evaluatorDto.setEvaluatorOpType(getString(paramEvaluator, "evaluatorOpType"));
                });

        // 外部评价人 list
        evaluatorList.stream().filter(paramEvaluator -> HRStringUtils.equals(getString(paramEvaluator, "evaluatorType"), "2"))
                .forEach(paramEvaluator -> {
                    EvaluatorDto evaluatorDto = new EvaluatorDto();
                    evaluatorDtoList.add(evaluatorDto);

                    // 赋值
                    evaluatorDto.setEvaluatorType("2");  // 外部人员
                    // External evaluators use "outEvaluatorId" both as the DTO id and as the info
                    // id.
                    evaluatorDto.setEvaluatorId(getLong(paramEvaluator, "outEvaluatorId"));

                    EvaluatorInfo evaluatorInfo = new EvaluatorInfo();
                    evaluatorDto.setEvaluatorInfo(evaluatorInfo);

                    evaluatorInfo.setId(getLong(paramEvaluator, "outEvaluatorId"));
                    evaluatorInfo.setName(paramEvaluator.get("name"));
                    evaluatorInfo.setPhone(getString(paramEvaluator, "phone"));
                    evaluatorInfo.setEmail(getString(paramEvaluator, "email"));
                    evaluatorInfo.setCompany(paramEvaluator.get("company"));
                    evaluatorInfo.setDepartment(paramEvaluator.get("department"));
                    evaluatorInfo.setPosition(paramEvaluator.get("position"));
                    evaluatorInfo.setJob(paramEvaluator.get("job"));

                    evaluatorDto.setEvaluatorOpType(getString(paramEvaluator, "evaluatorOpType"));
                });

        return evaluatorDtoList;
    }

    /**
     * Returns null rather than an empty list for null or empty input, and callers test for both.
     */
    public static List<EvalBodyInfo> convertBodyInfoMapToDto(List<Map<String, Object>> paramBodyInfoList) {
        List<EvalBodyInfo> evalBodyInfoList = null;
        if (!CollectionUtils.isEmpty(paramBodyInfoList)) {
            evalBodyInfoList = new ArrayList<>(paramBodyInfoList.size());
            // 赋值
            for (Map<String, Object> paramBodyInfo : paramBodyInfoList) {
                EvalBodyInfo evalBodyInfo = new EvalBodyInfo();
                evalBodyInfoList.add(evalBodyInfo);

                evalBodyInfo.setEvalBodyId(getLong(paramBodyInfo, "evalBodyId"));
                // The weight passes through toString, so a Double 0.1 becomes BigDecimal 0.1
                // rather than its binary expansion. A missing "weight" throws a
                // NullPointerException.
                evalBodyInfo.setWeight(new BigDecimal(paramBodyInfo.get("weight").toString()));
                evalBodyInfo.setDescription(paramBodyInfo.get("description"));
            }
        }

        return evalBodyInfoList;
    }


    /**
     * Converts evaluated objects, keeping input positions as seq. An internal object's id is its
     * employment record id ("empposorgrelId"), not an employee id. The list argument must be
     * non-null.
     */
    public static List<EvalObjectDto> convertEvalObjMapToDto(List<Map<String, Object>> paramEvalObjectList) {

        List<EvalObjectDto> evalObjectDtoList = new ArrayList<>(paramEvalObjectList.size());
        // Enrichment data for all internal objects is loaded in one batch up front rather than
        // once per entry.
        List<Long> empPosOrgRelIdList = paramEvalObjectList.stream().filter(paramEvalObj ->
                        HRStringUtils.equals(getString(paramEvalObj, "evalObjType"), "1"))
                .map(paramEvalObj -> getLong(paramEvalObj, "empposorgrelId"))
                .collect(Collectors.toList());
        List<InEvalObjData> inEvalObjDataList = InEvalObjData.genInEvalObjData(empPosOrgRelIdList);

        int seq = 0;

        // 先生成分录行id
        long[] entryRowIdArr = ID.genLongIds(paramEvalObjectList.size());

        for (Map<String, Object> paramEvalObj : paramEvalObjectList) {
            long evalObjEntryRowId = entryRowIdArr[seq];

            String evalObjType = getString(paramEvalObj, "evalObjType");
            if (HRStringUtils.equals(evalObjType, "1")) {
                Long empposorgrelid = getLong(paramEvalObj, "empposorgrelId");
                // The lambda below needs an effectively final copy of seq.
                int finalSeq = seq;
                // genInEvalObjData throws when a record is not found, so every internal id loaded
                // there has a match here.
                inEvalObjDataList.stream().filter(data -> Objects.equals(data.empposorgrelid, empposorgrelid)).findFirst()
                        .ifPresent(inEvalObjData -> {
                            // 赋值
                            EvalObjectDto evalObjectDto = new EvalObjectDto();
                            evalObjectDtoList.add(evalObjectDto);

                            evalObjectDto.setEvalObjEntryRowId(evalObjEntryRowId);
                            evalObjectDto.setEvalObjId(empposorgrelid);
                            evalObjectDto.setEvalObjType("1");
                            evalObjectDto.setSeq(finalSeq);
                            // infos
                            EvalObjectInfo evalObjectInfo = new EvalObjectInfo();
                            evalObjectDto.setEvalObjectInfo(evalObjectInfo);

                            evalObjectInfo.setId(empposorgrelid);

                            // 任职记录信息
                            if (inEvalObjData.empPosOrgDO != null) {
                                evalObjectInfo.setCompany(inEvalObjData.empPosOrgDO.get("company.name"));
                                evalObjectInfo.setDepartment(inEvalObjData.empPosOrgDO.get("adminorg.name"));
                                evalObjectInfo.setPosition(inEvalObjData.empPosOrgDO.get("position.name"));
                                evalObjectInfo.setJob(inEvalObjData.empPosOrgDO.get("job.name"));

                            }

                            //  人员信息
                            DynamicObject employeeDO = inEvalObjData.employeeInfo;
                            // Employee and contact data may be absent from the loaded maps; the
                            // matching fields then stay unset.
                            if (employeeDO != null) {
                                evalObjectInfo.setName(employeeDO.get("name"));
                                evalObjectInfo.setHeadPicture(employeeDO.getString("headsculpture"));
                                evalObjectInfo.setNumber(employeeDO.getString("empnumber"));
                                // 性别名称
                                evalObjectInfo.setGender(employeeDO.getString("gender.name"));
                                // 年龄
                                evalObjectInfo.setAge(employeeDO.getString("age"));
                                evalObjectInfo.setBirthday(employeeDO.getDate("birthday"));
                            }

                            //  电话邮箱 联系信息
                            DynamicObject perContactDO = inEvalObjData.contactInfo;
                            if (perContactDO != null) {
                                evalObjectInfo.setPhone(perContactDO.getString("phone"));
                                evalObjectInfo.setEmail(perContactDO.getString("busemail"));
                            }

                            // 获取任免信息
                            evalObjectInfo.setCadreCategory(inEvalObjData.appRemRelInfo);

                        });

            }

            if (HRStringUtils.equals(evalObjType, "2")) {
                // 外部人员组装到evalObjectDto里面去
                EvalObjectDto evalObjectDto = new EvalObjectDto();
                evalObjectDtoList.add(evalObjectDto);

                // 赋值
                Long outEvalObjId = getLong(paramEvalObj, "outEvalObjId");
                evalObjectDto.setEvalObjId(outEvalObjId);
                evalObjectDto.setEvalObjType("2");
                evalObjectDto.setEvalObjEntryRowId(evalObjEntryRowId);
                evalObjectDto.setSeq(seq);

                EvalObjectInfo evalObjectInfo = new EvalObjectInfo();
                evalObjectDto.setEvalObjectInfo(evalObjectInfo);

                evalObjectInfo.setId(outEvalObjId);
                evalObjectInfo.setName(paramEvalObj.get("name"));
                evalObjectInfo.setPhone(getString(paramEvalObj, "phone"));
                evalObjectInfo.setEmail(getString(paramEvalObj, "email"));
                evalObjectInfo.setCompany(paramEvalObj.get("company"));
                evalObjectInfo.setDepartment(paramEvalObj.get("department"));
                evalObjectInfo.setPosition(paramEvalObj.get("position"));
                evalObjectInfo.setJob(paramEvalObj.get("job"));
            }

            // seq advances for every input entry, including those whose type is neither "1" nor
            // "2".
            seq++;
        }

        return evalObjectDtoList;
    }

    /**
     * Bundles, for one employment record id, the loaded record, its employee, contact info and
     * appoint/remove info.
     */
    private static class InEvalObjData {
        Long empposorgrelid;
        // 任职记录信息
        DynamicObject empPosOrgDO;
        //  人员信息
        DynamicObject employeeInfo;
        //  电话邮箱 联系信息
        DynamicObject contactInfo;

        // 任免信息
        Object appRemRelInfo;


        /**
         * Loads each data set once for all ids, then builds one entry per requested id in request
         * order; duplicate ids produce duplicate entries.
         */
        public static List<InEvalObjData> genInEvalObjData(List<Long> empPosOrgRelIdList) {
            if (empPosOrgRelIdList == null) {
                // Null is treated as no ids, so the loaders below always get a list.
                empPosOrgRelIdList = Collections.emptyList();
            }
            // 获取人员任职记录信息
            List<DynamicObject> empPosOrgDOList = getEmpposorgrelsByIds(empPosOrgRelIdList);
            // Employee ids come from the loaded records and may repeat when several records belong
            // to one employee.
            List<Long> employeeIdList = empPosOrgDOList.stream().map(dy -> dy.getLong("employee.id")).collect(Collectors.toList());
            //  人员信息
            Map<Long, DynamicObject> employeeInfos = getEmployeeInfos(employeeIdList);
            //  电话邮箱 联系信息
            Map<Long, DynamicObject> contactInfo = getPerContact(employeeIdList);
            // 获取任免信息
            Map<Long, Object> appRemRelInfo = getAppointRemoveRelDyn(empPosOrgRelIdList);


            List<InEvalObjData> dataList = new ArrayList<>(empPosOrgRelIdList.size());
            for (Long empPosOrgRelId : empPosOrgRelIdList) {
                InEvalObjData inEvalObjData = new InEvalObjData();
                dataList.add(inEvalObjData);

                inEvalObjData.empposorgrelid = empPosOrgRelId;
                // 获取任职信息
                inEvalObjData.empPosOrgDO = empPosOrgDOList.stream().filter(dy -> dy.getLong("id") == empPosOrgRelId).findFirst()
                        .orElseThrow(() -> new ParamTransferException("not find empPosOrg, empPosOrgRelId: " + empPosOrgRelId));
                // 人员id
                long employeeId = inEvalObjData.empPosOrgDO.getLong("employee.id");
                long empPosOrgId = inEvalObjData.empPosOrgDO.getLong("id");
                // 人员信息
                inEvalObjData.employeeInfo = employeeInfos.get(employeeId);
                // 任免信息
                inEvalObjData.appRemRelInfo = appRemRelInfo.get(empPosOrgId);

                // 联系信息
                inEvalObjData.contactInfo = contactInfo.get(employeeId);
            }

            return dataList;
        }
    }


    /**
     * With no body the body id stays null; makeUpEvaluators then treats it as 0.
     */
    private static EvalRelationDto initEvalRelationDto(EvalObjectDto evalObjectDto, EvalBodyInfo evalBodyInfo) {
        EvalRelationDto evalRelationDto = new EvalRelationDto();
        evalRelationDto.setEvalObjectDto(evalObjectDto);
        if (evalBodyInfo != null) {
            evalRelationDto.setEvalBodyId(evalBodyInfo.getEvalBodyId());
        }
        return evalRelationDto;
    }


    /**
     * 组装评价人信息 到关系记录 中
     */
    private static void makeUpEvaluators(EvalRelationDto evalRelationDto, List<EvaluatorDto> evaluatorDtoList, List<Map<String, Object>> evalRelationList) {
        // A null body id is matched as 0, the value getLong returns when "evalBodyId" is absent.
        // So a bodiless relation matches entries that omit the key or send 0.
        Long evalBodyId = evalRelationDto.getEvalBodyId();
        if (evalBodyId == null) {
            evalBodyId = Long.valueOf("0");
        }
        Long evalObjId = evalRelationDto.getEvalObjectDto().getEvalObjId();
        String evalObjType = evalRelationDto.getEvalObjectDto().getEvalObjType();
        Long finalEvalBodyId = evalBodyId;
        // Only the first entry matching body id, object id and object type is used. Object ids
        // must therefore be given as the same id the converter assigned, for example the
        // employment record id for type "1".
        evalRelationList.stream().filter(param -> (Objects.equals(finalEvalBodyId, getLong(param, "evalBodyId")) &&
                        (Objects.equals(evalObjId, getLong(param, "evalObjectId")) && HRStringUtils.equals(evalObjType, getString(param, "evalObjectType")))))
                .findFirst().ifPresent(param -> {
                    Object evaluatorListObj = param.get("evaluatorList");
                    if (evaluatorListObj != null) {
                        List<Map<String, Object>> evaluatorList = (List<Map<String, Object>>) evaluatorListObj;
                        // Keeps converted evaluators whose id and type both appear in the entry's
                        // "evaluatorList". The result follows the converted order, not the entry's
                        // order. Evaluators listed there but absent from the converted list are
                        // ignored.
                        List<EvaluatorDto> matchedEvaluatorDtoList =
                                evaluatorDtoList.stream().filter(dto -> {
                                    for (Map<String, Object> evaluatorMap : evaluatorList) {
                                        Long evaluatorId = getLong(evaluatorMap, "evaluatorId");
                                        String evaluatorType = getString(evaluatorMap, "evaluatorType");

                                        if (Objects.equals(evaluatorId, dto.getEvaluatorId()) &&
                                                HRStringUtils.equals(evaluatorType, dto.getEvaluatorType())) {
                                            return true;
                                        }
                                    }
                                    return false;
                                }).collect(Collectors.toList());
                        // When no entry matches or its "evaluatorList" is null, the relation's
                        // evaluator list is left unset.
                        evalRelationDto.setEvaluatorDtoList(matchedEvaluatorDtoList);
                    }
                });
    }


    /**
     * Collects failure messages into a list owned by the caller and clears the success flag on the
     * first failure. Nothing here resets the flag, so callers that reuse an instance must reset it
     * themselves.
     */
    private static class ErrorParamRecord {
        List<String> paramList;
        boolean success = true;
        private static final String DEFAULT_ERROR = " not null";

        public ErrorParamRecord(List<String> paramList) {
            this.paramList = paramList;
        }

        /**
         * 错误信息为字段 + not null
         *
         * @param supplier 校验动作
         */
        public void doVerify(String field, Supplier<Boolean> supplier) {
            doVerify(field, supplier, DEFAULT_ERROR);
        }

        /**
         * The message is the field name followed by the suffix, for example "deleteType" + " value
         * error" gives "deleteType value error". A true result from the supplier means the check
         * failed.
         */
        public void doVerify(String field, Supplier<Boolean> supplier, String errorMsg) {
            field += errorMsg;
            Boolean result = supplier.get();
            if (result) {
                success = false;
                paramList.add(field);
            }
        }

        /**
         * 执行校验，当preVerifyResult为true的时候，才需要执行校验
         */
        public void doVerifyWithPreVerify(boolean preVerifyResult, String field, Supplier<Boolean> supplier) {
            // When the pre-check is false the supplier never runs, so it may dereference values
            // that are valid only under the pre-check.
            if (preVerifyResult) {
                doVerify(field, supplier);
            }
        }
    }


    public static String getString(Map<String, Object> param, String key) {
        // An absent key gives "", while a key mapped to null gives the text "null".
        return String.valueOf(param.getOrDefault(key, ""));
    }

    public static Long getLong(Map<String, Object> param, String key) {
        // Goes through text, so Integer 5, Long 5 and "5" all give 5. An absent key gives 0, and
        // text such as "5.0" throws NumberFormatException.
        return Long.parseLong(String.valueOf(param.getOrDefault(key, 0)));
    }

    private static Boolean getBoolean(Map<String, Object> param, String key) {
        // Null covers both an absent key and a key mapped to null, which lets validation tell "not
        // sent" apart from false.
        if (param.get(key) == null) {
            return null;
        }
        return Boolean.parseBoolean(String.valueOf(param.get(key)));
    }


    private static Map<Long, DynamicObject> getPerContact(List<Long> personIds) {
        return EvalTaskSetObHelper.getPerContact(personIds);
    }


    private static Map<Long, DynamicObject> getEmployeeInfos(List<Long> employeeIdList) {

        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("hrpi_employee");
        // Loads employees by id. The map keeps the first object when an id appears twice, so toMap
        // does not throw on repeats.
        DynamicObject[] employeeDOArr = serviceHelper.loadDynamicObjectArray(employeeIdList.toArray(new Long[0]));
        return Arrays.stream(employeeDOArr).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * Loads employment records for the given ids; the caller matches them by id, not by position.
     */
    private static List<DynamicObject> getEmpposorgrelsByIds(List<Long> empPosOrgRelIdList) {
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("hrpi_empposorgrel");
        return Arrays.asList(serviceHelper.loadDynamicObjectArray(empPosOrgRelIdList.toArray()));
    }


    private static Map<Long, Object> getAppointRemoveRelDyn(List<Long> empposrelIds) {
        return EvalTaskSetObHelper.getAppointRemoveRelDyn(empposrelIds);
    }

    /**
     * 转化删除参数
     */
    public static List<DeleteEvalRelationDto> convertDeleteMapToDto(List<Map<String, Object>> paramList) {
        // A null or empty list gives an empty list. Any failure while mapping is logged and
        // rethrown as ParamTransferException for the whole batch.
        if (CollectionUtils.isEmpty(paramList)) {
            return Collections.emptyList();
        }
        LOG.info("EvalRelationConvert.convertDeleteMapToDto param:{}", paramList);
        List<DeleteEvalRelationDto> deleteEvalRelationDtoList;
        try {
            deleteEvalRelationDtoList = paramList.stream().map(param -> {
                DeleteEvalRelationDto deleteEvalRelationDto = new DeleteEvalRelationDto();
                // deleteType uses String.valueOf directly, so an absent key becomes the text
                // "null", not the "" that getString would return; an absent businessName stays null.
                deleteEvalRelationDto.setDeleteType(String.valueOf(param.get("deleteType")));
                deleteEvalRelationDto.setEvalContentId(getLong(param, "evalContentId"));
                deleteEvalRelationDto.setEvalTaskId(getLong(param, "evalTaskId"));
                deleteEvalRelationDto.setBusinessId(getLong(param, "businessId"));
                deleteEvalRelationDto.setBusinessType(getString(param, "businessType"));
                deleteEvalRelationDto.setBusinessName(Objects.toString(param.get("businessName"), null));

                List<Map<String, Object>> innerEvaluatorInfoList = (List<Map<String, Object>>) param.
                        get("innerEvaluatorInfoList");
                // Entries whose "id" is absent or empty are dropped. The list is set only when the
                // input list is non-empty, so otherwise the DTO keeps its default.
                if (!CollectionUtils.isEmpty(innerEvaluatorInfoList)) {
                    innerEvaluatorInfoList = innerEvaluatorInfoList.stream().
                            filter(info -> HRStringUtils.isNotEmpty(getString(info, "id"))).collect(Collectors.toList());
                    deleteEvalRelationDto.setInnerEvaluatorInfoList(innerEvaluatorInfoList);
                }


                List<Map<String, Object>> outerEvaluatorInfoList = (List<Map<String, Object>>) param.get("outerEvaluatorInfoList");
                if (!CollectionUtils.isEmpty(outerEvaluatorInfoList)) {
                    outerEvaluatorInfoList = outerEvaluatorInfoList.stream().
                            filter(info -> HRStringUtils.isNotEmpty(getString(info, "id"))).collect(Collectors.toList());
                    deleteEvalRelationDto.setOuterEvaluatorInfoList(outerEvaluatorInfoList);
                }

                return deleteEvalRelationDto;
            }).collect(Collectors.toList());

        } catch (Exception exception) {
            LOG.error("EvalRelationConvert.convertDeleteMapToDto error: ", exception);
            throw new ParamTransferException(exception.getMessage(), exception);
        }
        LOG.info("EvalRelationConvert.convertDeleteMapToDto result:{}", deleteEvalRelationDtoList);

        return deleteEvalRelationDtoList;
    }


    /**
     * DTO转换为删除结果map
     */
    public static Map<String, Object> convertDeleteDtoToMap(DeleteEvalRelationDto dto, boolean success, String errorMsg) {
        // Sized for the nine entries put below.
        final Map<String, Object> result = Maps.newHashMapWithExpectedSize(9);
        result.put("success", success);
        result.put("message", errorMsg);

        result.put("evalTaskId", dto.getEvalTaskId());
        result.put("evalContentId", dto.getEvalContentId());
        result.put("deleteType", dto.getDeleteType());
        result.put("businessId", dto.getBusinessId());
        result.put("businessName", dto.getBusinessName());
        result.put("businessType", dto.getBusinessType());

        result.put("errorCode", dto.getErrorCode());

        return result;
    }


    /**
     * 删除dto检查
     *
     * @param deleteEvalRelationDtoList 删除dto列表
     * @return Map<evalContentId, Pair<success, errorMsg>>
     */
    public static Map<Long, Pair<Boolean, String>> checkDeleteDtoParam(
            List<DeleteEvalRelationDto> deleteEvalRelationDtoList) {
        // Returns only failing DTOs, keyed by evalContentId, with messages joined by commas, for
        // example "deleteType value error,businessName not null". A DTO with evalContentId 0 is
        // stored under 0, and duplicate keys keep the last failure.
        final Map<Long, Pair<Boolean, String>> map = Maps.newHashMapWithExpectedSize(deleteEvalRelationDtoList.size());
        final List<String> errorParamList = new ArrayList<>(deleteEvalRelationDtoList.size());
        ErrorParamRecord record = new ErrorParamRecord(errorParamList);
        for (DeleteEvalRelationDto dto : deleteEvalRelationDtoList) {
            Long evalContentId = dto.getEvalContentId();
            // deleteType and businessType must be "1" or "2" and fail with " value error"; the
            // other fields fail with " not null".
            record.doVerify("deleteType", () -> !(HRStringUtils.equals("1", dto.getDeleteType()) ||
                    HRStringUtils.equals("2", dto.getDeleteType())), " value error");
            record.doVerify("businessId", () -> Objects.isNull(dto.getBusinessId()) || dto.getBusinessId() == 0);
            record.doVerify("businessType", () -> !(HRStringUtils.equals("1", dto.getBusinessType()) ||
                    HRStringUtils.equals("2", dto.getBusinessType())), " value error");
            record.doVerify("businessName", () -> HRStringUtils.isEmpty(dto.getBusinessName()));
            record.doVerify("evalTaskId", () -> Objects.isNull(dto.getEvalTaskId()) || dto.getEvalTaskId() == 0);
            record.doVerify("evalContentId", () -> Objects.isNull(dto.getEvalContentId()) || dto.getEvalContentId() == 0);

            // Failure is read from the message list, not the record's flag. The flag is never
            // reset in this loop, so after one failure it would stay false for every later DTO.
            if (!CollectionUtils.isEmpty(errorParamList)) {
                map.put(evalContentId, Pair.of(Boolean.FALSE, Joiner.on(',').skipNulls().join(errorParamList)));
            }

            // 记录清空
            errorParamList.clear();
        }


        return map;
    }

}
