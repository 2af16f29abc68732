// Stand-in for the Kingdee Cosmic platform: the view of a form, as plug-ins call it.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.entity.datamodel.IDataModel;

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

    String getPageId();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    void sendFormAction(IFormView view);

    void updateView(String key, int row);

    void updateView(String key, int row, int parentRow);

    IFormView getViewNoPlugin(String pageId);

    OperationResult invokeOperation(String operationKey);

    void showTipNotification(String message, int delay);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);
}
