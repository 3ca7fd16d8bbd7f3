/*
 * Looks up the direct superiors of a batch of evaluation objects through BesHRPIPersonService and
 * turns each superior record into an InnerEvaluatorInfo. The result is keyed by evaluation object
 * id. The class holds no state, and its one static method can be called from anywhere.
 */
package kd.hrmp.bes.business.domain.hrcsfun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.bes.business.domain.application.external.BesHRPIPersonService;
import kd.hrmp.bes.business.domain.hrcsfun.bo.InnerEvaluatorInfo;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 获取评价对象直接上级
 */
public class GetEvalObjLeaderService {
    private static final Log LOG = LogFactory.getLog(GetEvalObjLeaderService.class);


    /**
     * Every array element must parse as a long, or a NumberFormatException ends the call. A null
     * or empty array returns an immutable empty map without calling the person service.
     */
    public static Map<Long, List<InnerEvaluatorInfo>> getEvalObjLeader(String[] evalObjIdArr) {
        if (evalObjIdArr == null || evalObjIdArr.length == 0) {
            return Collections.emptyMap();
        }
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Parses the string ids so they can be passed to the person service, which takes Long ids.
        List<Long> evalObjIdList = Arrays.stream(evalObjIdArr).map(Long::parseLong).collect(Collectors.toList());
        LOG.info("GetEvalObjLeaderService.getEvalObjLeader size:{}, param:{}", evalObjIdList.size(), evalObjIdList);
        Map<Long, List<InnerEvaluatorInfo>> result = new HashMap<>(evalObjIdArr.length);

        // kd hr基础平台批量获取直接主管
        Map<Long, List<Map<String, Object>>> directSuperiorByDepempId =
                BesHRPIPersonService.getDirectSuperiorByDepempId(evalObjIdList);
        // Only ids the service returns become keys, so an evaluation object with no superior found
        // is absent from the result rather than mapped to an empty list.
        directSuperiorByDepempId.forEach((evalObjId, superiorInfo) -> {
            List<InnerEvaluatorInfo> innerEvaluatorInfoList = new ArrayList<>(10);
            for (Map<String, Object> superior : superiorInfo) {
                // The "employee.id" value is read as a Long; it is also the key used to drop
                // duplicates.
                Long evaluatorId = (Long) superior.get("employee.id");
                // Linear scan keeps the first record per employee id, e.g. superior records with
                // ids 7, 7, 9 yield two infos (7 and 9), and the first record's number and name
                // win for id 7.
                if (innerEvaluatorInfoList.stream().noneMatch(temp -> Objects.equals(temp.getId(), evaluatorId))) {
                    InnerEvaluatorInfo info = new InnerEvaluatorInfo();
                    // String.valueOf turns a missing field into the text "null" instead of a null
                    // value.
                    info.setNumber(String.valueOf(superior.get("employee.number")));
                    info.setCurrLangName(String.valueOf(superior.get("employee.name")));
                    info.setId(evaluatorId);
                    innerEvaluatorInfoList.add(info);
                }
            }
            result.put(evalObjId, innerEvaluatorInfoList);
        });
        LOG.info("GetEvalObjLeaderService.getEvalObjLeader result:{}", result);
        stopWatch.stop();
        LOG.info("GetEvalObjLeaderService.getEvalObjLeader cost:{}", stopWatch.formatTime());
        return result;
    }
}
