/* Stand-in for the host platform's API: the view of one open form, as its plug-ins see it. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IDataModel getModel();

    String getEntityId();

    String getPageId();

    IFormView getParentView();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    OperationResult invokeOperation(String operateKey);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);
}
