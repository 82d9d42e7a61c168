// Stand-in for the host's kd.bos.form.IFormView: an open form as its plug-in sees it.
package kd.bos.form;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IFormView getParentView();

    BaseShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void showSuccessNotification(String message);

    void showTipNotification(String message, int duration);

    void showErrorNotification(String message);

    void showForm(BaseShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);
}
