/* Stand-in for the host platform's API: the view of one open form: it prints what a user would see and runs operations. */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HostView implements IFormView {
    private static int pages;
    protected final FormShowParameter parameter;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final PageCache pageCache = new PageCache();
    protected HostModel model;
    private final String pageId = "page" + (++pages);
    private IFormView parent;
    /** The last message box shown, waiting for an answer. */
    public ConfirmCallBackListener pendingConfirm;
    /** The last form opened from this one, waiting to close. */
    public FormShowParameter openedForm;
    public boolean closed;
    public Object returnedData;

    public HostView(FormShowParameter parameter) {
        this.parameter = parameter;
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public void setModel(HostModel model) {
        this.model = model;
    }

    public void setParentView(IFormView parent) {
        this.parent = parent;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return model == null ? parameter.getFormId() : model.getDataEntityType().getName();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showTipNotification(String message) {
        Host.print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.print("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.print("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        Host.print("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        Host.print("confirm(" + (listener == null ? "" : listener.getCallBackId()) + "): " + message);
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        Host.print("enable " + String.join(",", keys) + " = " + enabled);
    }

    @Override
    public void setEnable(Boolean enabled, int row, String... keys) {
        Host.print("enable " + String.join(",", keys) + "[" + row + "] = " + enabled);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Host.print("visible " + String.join(",", keys) + " = " + visible);
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            Host.print("cancelled " + operateKey);
            return result;
        }
        execute(operateKey, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** Runs an operation on the store: saves, deletes or records the model's data entity. */
    protected void execute(String operateKey, OperationResult result) {
        if (model == null) {
            Host.print("op " + operateKey);
            return;
        }
        DynamicObject data = model.getDataEntity();
        String entity = model.getDataEntityType().getName();
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
                if ("submit".equals(operateKey)) {
                    data.set("billstatus", "B");
                } else if ("audit".equals(operateKey)) {
                    data.set("billstatus", "C");
                }
                Store.save(entity, data);
                result.getSuccessPkIds().add(data.getPkValue());
                model.setDataChanged(false);
                Host.print("saved " + entity + " " + data.getPkValue() + " " + Printer.json(data));
                break;
            case "delete":
                Store.delete(entity, Arrays.asList(data.getPkValue()));
                result.getSuccessPkIds().add(data.getPkValue());
                Host.print("deleted " + entity + " [" + data.getPkValue() + "]");
                break;
            default:
                Host.print("op " + operateKey);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        openedForm = parameter;
        Host.print("open " + parameter.getFormId() + " " + Printer.json(parameter.getCustomParams())
                + (parameter.getCaption() == null ? "" : " caption " + parameter.getCaption()));
    }

    @Override
    public void close() {
        closed = true;
        Host.print("closed");
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
        Host.print("return " + Printer.json(data));
    }
}
