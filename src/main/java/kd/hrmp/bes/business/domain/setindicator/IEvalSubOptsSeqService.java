/*
 * Renumbers the option rows per indicator on the evaluation content and template forms.
 */
package kd.hrmp.bes.business.domain.setindicator;

import kd.bos.form.IFormView;

/**
 * 刷新评价子内容选项排序接口
 */
public interface IEvalSubOptsSeqService {

    void refreshEvalContentOptsSeq(IFormView view);

    void refreshEvalTempOptsSeq(IFormView view);
}
