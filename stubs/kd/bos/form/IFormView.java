// Stand-in for the Kingdee Cosmic platform: the view of a form, as plug-ins call it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    String getEntityId();

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    String getPageId();

    void showForm(FormShowParameter parameter);

    void updateView(String key, int row);

    OperationResult invokeOperation(String key);
}
