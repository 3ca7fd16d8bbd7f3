/*
 * Renumbers option rows per indicator in an evaluation form. For each indicator row, it gathers
 * the option rows whose "indicator" field equals that indicator's id and writes 1..n into
 * "optsindicaseq" in their current row order. It then refreshes the option grid. The task variant
 * walks content entries and their nested sub-entries; the template variant works on flat entry
 * entities. Any exception is logged and rethrown as a KDBizException with a generic localized
 * message.
 */
package kd.hrmp.bes.business.domain.setindicator;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 刷新评价子内容选项排序接口实现类
 */
public class EvalSubOptsSeqService implements IEvalSubOptsSeqService {
    private static Log LOG = LogFactory.getLog(EvalSubOptsSeqService.class);

    @Override
    public void refreshEvalContentOptsSeq(IFormView view) {
        // A null view is a silent no-op.
        if (view == null) {
            return;
        }
        try {
            // 1、获取选项集合
            DynamicObjectCollection contentCol = view.getModel().getEntryEntity("contententryentity");
            for (int i = 0; i < contentCol.size(); i++) {
                DynamicObject contentDy = contentCol.get(i);
                DynamicObjectCollection optsSubCol = contentDy.getDynamicObjectCollection("optsubentry");
                DynamicObjectCollection indicatorSubCol = contentDy.getDynamicObjectCollection("indicatorsubentry");
                // A content entry without indicator sub-entries leaves its options unchanged.
                if (indicatorSubCol != null && indicatorSubCol.size() > 0) {
                    for (int j = 0; j < indicatorSubCol.size(); j++) {
                        DynamicObject indicatorDy = indicatorSubCol.get(j);
                        Long indicatorId = indicatorDy.getLong("id");
                        List<DynamicObject> indicatorOptGroup = Lists.newArrayListWithExpectedSize(10);
                        // Options are matched only against indicators of the same content entry,
                        // so numbering never crosses content entries.
                        for (int k = 0; k < optsSubCol.size(); k++) {
                            DynamicObject optDy = optsSubCol.get(k);
                            Long optByindicatorId = optDy.getLong("indicator");
                            // Boxed Longs are compared by value. An option whose indicator matches
                            // no indicator keeps its previous sequence.
                            if (indicatorId.equals(optByindicatorId)) {
                                indicatorOptGroup.add(optDy);
                            }
                        }
                        // 2、组内排序
                        for (int q = 0; q < indicatorOptGroup.size(); q++) {
                            // Numbering follows row order and restarts at 1 per indicator, e.g.
                            // options of indicator 5 at rows 0, 2, 4 get 1, 2, 3.
                            indicatorOptGroup.get(q).set("optsindicaseq", q + 1);
                        }
                    }
                }
            }

            // Values were set on the model objects directly, so the grid must be refreshed to show
            // them.
            view.updateView("optsubentry");

        } catch (Exception exception) {
            LOG.error("refreshEvalContentOptsSeq error: ", exception);
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员。", "EvaluatorValHelper_11",
                    "hrmp-bes-business", new Object[0]));
        }

    }

    @Override
    public void refreshEvalTempOptsSeq(IFormView view) {
        if (view == null) {
            return;
        }
        try {
            DynamicObjectCollection optsTempCol = view.getModel().getEntryEntity("optentryentity");
            DynamicObjectCollection indicatorTempCol = view.getModel().getEntryEntity("indicatorentryentity");
            // With no indicator rows, nothing is renumbered, but the option grid is still
            // refreshed.
            if (indicatorTempCol != null && indicatorTempCol.size() > 0) {
                for (int i = 0; i < indicatorTempCol.size(); i++) {
                    DynamicObject indicatorDy = indicatorTempCol.get(i);
                    Long indicatorId = indicatorDy.getLong("id");
                    List<DynamicObject> indicatorOptGroup = Lists.newArrayListWithExpectedSize(10);
                    for (int j = 0; j < optsTempCol.size(); j++) {
                        DynamicObject optDy = optsTempCol.get(j);
                        Long optByindicatorId = optDy.getLong("indicator");
                        if (indicatorId.equals(optByindicatorId)) {
                            indicatorOptGroup.add(optDy);
                        }
                    }
                    // Same per-indicator numbering as the task variant, in option row order
                    // starting at 1.
                    for (int k = 0; k < indicatorOptGroup.size(); k++) {
                        indicatorOptGroup.get(k).set("optsindicaseq", k + 1);
                    }
                }
            }
            view.updateView("optentryentity");

        } catch (Exception exception) {
            LOG.error("refreshEvalTempOptsSeq error: ", exception);
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员。", "EvaluatorValHelper_11",
                    "hrmp-bes-business", new Object[0]));
        }

    }
}
