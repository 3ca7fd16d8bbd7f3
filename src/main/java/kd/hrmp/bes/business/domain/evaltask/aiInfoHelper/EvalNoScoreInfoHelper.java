/*
 * Renders one non-scored evaluation record into text with one of eight FreeMarker templates, one
 * per non-scored mode, as picked by EvalAIServiceHelper. The two modes that have both evaluation
 * and indicator groups first pass the record to groupSort on a shared EvalTaskAIDomainServiceImpl.
 * They then give the template a map built from the record's JSON form. The other six put the
 * record object under the single key evalObjectResult. Only the last method catches failures, logs
 * them and rethrows them wrapped in RuntimeException.
 */
package kd.hrmp.bes.business.domain.evaltask.aiInfoHelper;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskAIDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalObjectResultDtoAi;

/**
 * @description: 不打分类模版数据
 */
public class EvalNoScoreInfoHelper {

    private static final Log LOGGER = LogFactory.getLog(EvalNoScoreInfoHelper.class);

    /**
     * The field is static, so the two group-sorting methods share this one instance across all
     * calls and threads.
     */
    private static final EvalTaskAIDomainServiceImpl evalTaskAIService = new EvalTaskAIDomainServiceImpl();

    public static String nonScoreWithEvalAndIndGroupWithTotalArea(EvalObjectResultDtoAi evalObjectResultInfo) {
        // groupSort runs on the caller's own object before serialization, so whatever it changes
        // shows in the rendered text and is still visible to the caller afterwards.
        evalTaskAIService.groupSort(evalObjectResultInfo);
        return FreeMarkerTemplateService.getInstance()
                .processTemplate("ns01.ftl", JSON.parseObject(JSON.toJSONString(evalObjectResultInfo), HashMap.class));
    }

    public static String nonScoreWithEvalAndIndGroupWithoutTotalArea(EvalObjectResultDtoAi evalObjectResultInfo) {
        evalTaskAIService.groupSort(evalObjectResultInfo);
        return FreeMarkerTemplateService.getInstance()
                .processTemplate("ns02.ftl", JSON.parseObject(JSON.toJSONString(evalObjectResultInfo), HashMap.class));
    }

    public static String nonScoreWithEvalNoIndGroupWithTotalArea(EvalObjectResultDtoAi evalObjectResultInfo) {
        // The capacity is 1 because the model holds exactly one key; these templates reach every
        // field through evalObjectResult.
        Map<String, Object> dataModel = new HashMap<>(1);
        dataModel.put("evalObjectResult", evalObjectResultInfo);
        return FreeMarkerTemplateService.getInstance().processTemplate("ns03.ftl", dataModel);
    }

    public static String nonScoreWithEvalNoIndGroupWithoutTotalArea(EvalObjectResultDtoAi evalObjectResultInfo) {
        Map<String, Object> dataModel = new HashMap<>(1);
        dataModel.put("evalObjectResult", evalObjectResultInfo);
        return FreeMarkerTemplateService.getInstance().processTemplate("ns04.ftl", dataModel);
    }

    public static String nonScoreNoEvalWithIndGroupWithTotalArea(EvalObjectResultDtoAi evalObjectResultInfo) {
        Map<String, Object> dataModel = new HashMap<>(1);
        dataModel.put("evalObjectResult", evalObjectResultInfo);
        return FreeMarkerTemplateService.getInstance().processTemplate("ns05.ftl", dataModel);
    }

    public static String nonScoreNoEvalWithIndGroupWithoutTotalArea(EvalObjectResultDtoAi evalObjectResultInfo) {
        Map<String, Object> dataModel = new HashMap<>(1);
        dataModel.put("evalObjectResult", evalObjectResultInfo);
        return FreeMarkerTemplateService.getInstance().processTemplate("ns06.ftl", dataModel);
    }

    public static String nonScoreNoEvalNoIndGroupWithTotalArea(EvalObjectResultDtoAi evalObjectResultInfo) {
        Map<String, Object> dataModel = new HashMap<>(1);
        dataModel.put("evalObjectResult", evalObjectResultInfo);
        return FreeMarkerTemplateService.getInstance().processTemplate("ns07.ftl", dataModel);
    }

    public static String nonScoreNoEvalNoIndGroupWithoutTotalArea(EvalObjectResultDtoAi evalObjectResultInfo) {
        String resultStr = "";
        try {
            Map<String, Object> dataModel = new HashMap<>(1);
            dataModel.put("evalObjectResult", evalObjectResultInfo);
            // Both lines log the template service instance just before rendering.
            LOGGER.info("nonScoreNoEvalNoIndGroupWithoutTotalArea FreeMarkerTemplateService:{}", FreeMarkerTemplateService.getInstance());
            LOGGER.info("nonScoreNoEvalNoIndGroupWithoutTotalArea FreeMarkerTemplateService Str->:{}", FreeMarkerTemplateService.getInstance().toString());
            resultStr = FreeMarkerTemplateService.getInstance().processTemplate("ns08.ftl", dataModel);
        } catch (Exception exception) {
            LOGGER.error("EvalNoScoreInfoHelper bes evalResultDataForAI error exception is", exception);
            // Any failure from rendering leaves this method only as a RuntimeException, after
            // being logged. The other seven methods let exceptions pass through unchanged.
            throw new RuntimeException(exception);
        }
        return resultStr;
    }


}
