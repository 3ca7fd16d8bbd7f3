/*
 * Numbers indicator rows within their group by writing "indicgroupseq". The template form numbers
 * its flat "indicatorentryentity" rows. The task form numbers each content entry's
 * "indicatorsubentry" rows separately. Both delegate to setIndicatorGroupSeq, refresh the affected
 * grids afterwards, and turn any exception into a KDBizException with a generic localized message
 * after logging it.
 */
package kd.hrmp.bes.business.domain.setindicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 设置模板和任务指标分组排序服务接口实现类
 */
public class SetIndicatorGroupSeqServiceImpl implements ISetIndicatorGroupSeqService {
    private static Log LOG = LogFactory.getLog(SetIndicatorGroupSeqServiceImpl.class);

    @Override
    public void setEvalTempIndicatorGroupSeq(IFormView view) {
        // A null view is a silent no-op.
        if (view == null) {
            return;
        }
        try {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("indicatorentryentity");
            // An empty or missing entry collection leaves the view untouched and skips the
            // refresh.
            if (entryEntity != null && entryEntity.size() > 0) {
                setIndicatorGroupSeq(entryEntity);
                view.updateView("indicatorentryentity");
            }

        } catch (Exception exception) {
            LOG.error("setEvalTempIndicatorGroupSeq error: ", exception);
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员。", "EvaluatorValHelper_11",
                    "hrmp-bes-business", new Object[0]));
        }

    }

    @Override
    public void setEvalTaskIndicatorGroupSeq(IFormView view) {
        if (view == null) {
            return;
        }
        try {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");
            if (entryEntity != null && entryEntity.size() > 0) {
                // Each content entry's indicators are numbered independently, so sequences restart
                // at 1 per content entry.
                for (DynamicObject entry : entryEntity) {
                    DynamicObjectCollection indicatorSubEntry =
                            entry.getDynamicObjectCollection("indicatorsubentry");
                    if (indicatorSubEntry != null && indicatorSubEntry.size() > 0) {
                        //设置指标分组排序
                        setIndicatorGroupSeq(indicatorSubEntry);
                    }
                }

                // Both grids are refreshed because the indicator sub-entries are nested inside the
                // content entries.
                view.updateView("contententryentity");
                view.updateView("indicatorsubentry");
            }

        } catch (Exception exception) {
            LOG.error("setEvalTaskIndicatorGroupSeq error: ", exception);
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员。", "EvaluatorValHelper_11",
                    "hrmp-bes-business", new Object[0]));
        }
    }


    /**
     * Numbering is always by current row order within a group; rows are never reordered, only the
     * field is written.
     */
    private void setIndicatorGroupSeq(DynamicObjectCollection indicatorEntry) {
        if (indicatorEntry == null || indicatorEntry.size() == 0) {
            return;
        }
        //只处理模板、任务的组内排序
        // 1、判断有没有分组
        List<Long> groupIdList = indicatorEntry.stream().map(dy -> dy.getLong("group")).distinct().collect(
                Collectors.toList());

        if (groupIdList.size() == 1) {
            for (int t = 0; t < indicatorEntry.size(); t++) {
                DynamicObject indicator = indicatorEntry.get(t);
                // Rows get 1..n in collection order.
                indicator.set("indicgroupseq", t + 1);
            }
        } else {
            // Rows are bucketed by group id in encounter order, e.g. groups A, B, A, B, A give A
            // rows 1, 2, 3 and B rows 1, 2.
            Map<Long, List<DynamicObject>> indicatorGroup = new HashMap<>(16);// K:分组id，V:指标
            for (DynamicObject indicator : indicatorEntry) {
                long group = indicator.getLong("group");
                List<DynamicObject> indicatorList = indicatorGroup.get(group);
                if (indicatorList == null) {
                    List<DynamicObject> list = new ArrayList<>(10);
                    list.add(indicator);
                    indicatorGroup.put(group, list);
                } else {
                    indicatorList.add(indicator);
                }
            }
            if (indicatorGroup.size() > 0) {
                for (List<DynamicObject> value : indicatorGroup.values()) {
                    for (int m = 0; m < value.size(); m++) {
                        DynamicObject indicator = value.get(m);
                        indicator.set("indicgroupseq", m + 1);
                    }
                }
            }
        }
    }
}
