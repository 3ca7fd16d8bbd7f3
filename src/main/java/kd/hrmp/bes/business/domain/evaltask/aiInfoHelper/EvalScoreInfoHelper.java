/*
 * Renders one scored evaluation content into text with one of four FreeMarker templates, one per
 * scored mode, as picked by EvalAIServiceHelper; the scored counterpart of EvalNoScoreInfoHelper.
 * The mode with both evaluator bodies and indicator groups first moves the ungrouped indicators to
 * the front (groupSort) and gives the template a map built from the record's JSON form; the other
 * three put the record under the single key evalObjectResult.
 */
package kd.hrmp.bes.business.domain.evaltask.aiInfoHelper;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.hrmp.bes.business.domain.evaltask.EvalTaskAIDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalObjectResultDtoAi;

/**
 * @description: 打分类模版数据
 */
public class EvalScoreInfoHelper {

    private static final EvalTaskAIDomainServiceImpl evalTaskAIService = new EvalTaskAIDomainServiceImpl();

    private EvalScoreInfoHelper() {
    }

    @SuppressWarnings("unchecked")
    public static String scoreWithEvalAndIndGroup(EvalObjectResultDtoAi evalObjectResultInfo) {
        evalTaskAIService.groupSort(evalObjectResultInfo);
        return FreeMarkerTemplateService.getInstance()
                .processTemplate("s01.ftl", JSON.parseObject(JSON.toJSONString(evalObjectResultInfo), HashMap.class));
    }

    public static String scoreWithEvalNoIndGroup(EvalObjectResultDtoAi evalObjectResultInfo) {
        return render("s02.ftl", evalObjectResultInfo);
    }

    public static String scoreNoEvalWithIndGroup(EvalObjectResultDtoAi evalObjectResultInfo) {
        return render("s03.ftl", evalObjectResultInfo);
    }

    public static String scoreNoEvalNoIndGroup(EvalObjectResultDtoAi evalObjectResultInfo) {
        return render("s04.ftl", evalObjectResultInfo);
    }

    private static String render(String templateName, EvalObjectResultDtoAi evalObjectResultInfo) {
        Map<String, Object> dataModel = new HashMap<>(1);
        dataModel.put("evalObjectResult", evalObjectResultInfo);
        return FreeMarkerTemplateService.getInstance().processTemplate(templateName, dataModel);
    }
}
