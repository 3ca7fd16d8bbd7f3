/*
 * Stand-in for the platform's form view: the members the code calls. StandInFormView is the
 * in-memory implementation (a model over one DynamicObject, a map page cache, show parameters).
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void updateView(String key);
}
