/*
 * Numbers the indicator rows of the template and task setting forms within their groups.
 */
package kd.hrmp.bes.business.domain.setindicator;

import kd.bos.form.IFormView;

/**
 * 设置模板和任务指标分组排序服务接口
 */
public interface ISetIndicatorGroupSeqService {

    void setEvalTempIndicatorGroupSeq(IFormView view);

    void setEvalTaskIndicatorGroupSeq(IFormView view);
}
