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

    IFormView getViewNoPlugin(String pageId);

    kd.bos.form.container.FormRoot getRootControl();

    void hideLoading();

    void showLoading(kd.bos.dataentity.entity.LocaleString message);

    void showOperationResult(OperationResult result);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer showTime);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonCaptions);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonCaptions, String customValue);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    <T extends kd.bos.form.control.Control> T getControl(String key);

    IFormView getView(String pageId);

    void download(String url);

    void sendFormAction(IFormView view);

    void showMessage(String message, String detail, MessageTypes type);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);
}
