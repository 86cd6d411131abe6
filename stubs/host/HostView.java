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

/**
 * Simulates an open form's view. Messages, notifications, enable and visibility changes, form
 * openings and closes are printed through Host.print rather than shown. A message box's listener
 * is kept in pendingConfirm for the runner to answer. invokeOperation runs beforeDoOperation on
 * each plug-in and stops if one cancels; otherwise it carries out the operation in execute against
 * Store or Operations, then runs afterDoOperation. Views register under their page id so that
 * getView finds them, and controls are built on first request by reflection from the configured
 * simple class name.
 */
public class HostView extends kd.bos.mvc.form.FormView implements IFormView {
    private static int pages;

    /** Forgets the open views; page ids count from 1 again. */
    static void reset() {
        pages = 0;
        VIEWS.clear();
        PageCache.reset();
    }
    protected final FormShowParameter parameter;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final PageCache pageCache = new PageCache();
    protected HostModel model;
    private final String pageId = "page" + (++pages);
    private IFormView parent;
    /** The last message box shown, waiting for an answer. */
    public ConfirmCallBackListener pendingConfirm;
    /** The custom value of the message box waiting for an answer. */
    public String pendingCustomValue;
    /** The last form opened from this one, waiting to close. */
    public FormShowParameter openedForm;
    public boolean closed;
    public Object returnedData;
    /** The field that has the focus (set by the runner's row click). */
    public String focusField;
    /** Controls asked for, by key; their classes come from the scenario's "controls" (simple names). */
    public final java.util.Map<String, kd.bos.form.control.Control> controls = new java.util.LinkedHashMap<>();
    public final java.util.Map<String, String> controlTypes = new java.util.HashMap<>();
    /** Controls disabled by setEnable; a disabled button takes no click. */
    public final java.util.Set<String> disabled = new java.util.HashSet<>();

    /** The open views, by page id. */
    private static final java.util.Map<String, HostView> VIEWS = new java.util.concurrent.ConcurrentHashMap<>();

    public HostView(FormShowParameter parameter) {
        this.parameter = parameter;
        PageCache.register(pageId, pageCache);
        VIEWS.put(pageId, this);
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public void setModel(HostModel model) {
        this.model = model;
        controlTypes.forEach((k, type) -> {
            if ("TextEdit".equals(type)) {
                Meta.text(model.getDataEntityType().getName(), k);
            }
        });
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

    /** Events the client sends back after a reply (e.g. the click on a row the server selected), in order. */
    private final List<Runnable> later = new ArrayList<>();

    public void later(Runnable event) {
        later.add(event);
    }

    /** Delivers the events the client sends after the last reply, and those they cause. */
    public void deliverLater() {
        while (!later.isEmpty()) {
            later.remove(0).run();
        }
    }

    @Override
    public kd.bos.form.container.FormRoot getRootControl() {
        kd.bos.form.container.FormRoot root = new kd.bos.form.container.FormRoot();
        root.setKey(getEntityId());
        root.setView(this);
        return root;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString message) {
        Host.print("loading " + parameter.getFormId());
    }

    @Override
    public void hideLoading() {
        Host.print("hide loading " + parameter.getFormId());
    }

    /** The operation's errors, one line each, or its message. */
    @Override
    public void showOperationResult(OperationResult result) {
        result.getAllErrorOrValidateInfo().forEach(i -> Host.print("result: " + i.getMessage()));
        if (result.getAllErrorOrValidateInfo().isEmpty()) {
            Host.print("result: " + result.getMessage());
        }
    }

    @Override
    public void showTipNotification(String message) {
        Host.print("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer showTime) {
        showTipNotification(message);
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
    public void showConfirm(String message, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
                            ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonCaptions) {
        showConfirm(message, options, listener);
        Host.print("buttons " + new java.util.TreeMap<>(buttonCaptions).values());
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
                            ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonCaptions,
                            String customValue) {
        showConfirm(message, options, listener);
        pendingCustomValue = customValue;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** A message box whose closing calls the listener back. */
    @Override
    public void showMessage(String message, kd.bos.form.MessageTypes type, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        Host.print("message(" + (listener == null ? "" : listener.getCallBackId()) + "): " + message);
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        Host.print("enable " + String.join(",", keys) + " = " + enabled);
        for (String key : keys) {
            if (enabled) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
    }

    /**
     * The per-row form only prints and records nothing in disabled, so a cell disabled this way
     * still takes input in this stub, unlike the platform, where the field on that row is locked.
     */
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

    /**
     * Does nothing in this stub, while the platform pushes the named control's current value to
     * the client page.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, kd.bos.dataentity.OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        FormOperate operate = new FormOperate(operateKey);
        operate.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (this instanceof HostListView) {
            before.setListSelectedData(((HostListView) this).selectedRows);
        }
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            Host.print("cancelled " + operateKey);
            return result;
        }
        if (!option.getVariables().isEmpty()) {
            Host.print("option " + operateKey + " " + option.getVariables());
        }
        execute(operateKey, result);
        // a refresh only reloads the form: its after event carries no operation result
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, "refresh".equals(operateKey) ? null : result);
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
                if (Operations.PLUGINS.containsKey(entity)) {
                    OperationResult done = Operations.execute(operateKey, entity, new DynamicObject[]{data}, null);
                    result.setSuccess(done.isSuccess());
                    result.getSuccessPkIds().addAll(done.getSuccessPkIds());
                    result.getAllErrorOrValidateInfo().addAll(done.getAllErrorOrValidateInfo());
                    model.setDataChanged(!done.isSuccess());
                    break;
                }
                // without operation plug-ins the status goes in "billstatus", whatever the record's status field
                if ("submit".equals(operateKey)) {
                    data.set("billstatus", "B");
                } else if ("audit".equals(operateKey)) {
                    data.set("billstatus", "C");
                }
                Operations.apply("save", entity, data);
                result.getSuccessPkIds().add(data.getPkValue());
                model.setDataChanged(false);
                break;
            case "unaudit":
            case "delete":
                Operations.apply(operateKey, entity, data);
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "close":
                requestClose();
                break;
            case "copy":
                DynamicObject copy = Store.copy(data);
                copy.set("id", null);
                copy.values().values().forEach(v -> {
                    if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                        ((kd.bos.dataentity.entity.DynamicObjectCollection) v).forEach(r -> r.set("id", null));
                    }
                });
                model.setData(copy);
                Host.print("copied " + entity + " " + data.getPkValue());
                java.util.EventObject copied = new java.util.EventObject(this);
                for (AbstractFormPlugin p : plugins) {
                    p.afterCopyData(copied);
                }
                break;
            case "refresh":
                DynamicObject stored = Store.find(entity, data.getPkValue());
                if (stored == null) {
                    Host.print("op refresh");
                    break;
                }
                Host.print("refreshed " + entity + " " + data.getPkValue() + " " + Printer.json(stored));
                model.setData(Store.copy(stored));
                java.util.EventObject loaded = new java.util.EventObject(this);
                plugins.forEach(p -> p.afterLoadData(loaded));
                bindData(loaded);
                model.setDataChanged(false);
                break;
            default:
                if (entryOps.containsKey(operateKey)) {
                    entryOperation(operateKey, entryOps.get(operateKey));
                    break;
                }
                Host.print("op " + operateKey);
        }
    }

    /** Entry operations, by key, with the entry each works on (the scenario's "entryops"). */
    public final java.util.Map<String, String> entryOps = new java.util.HashMap<>();

    /** A new row at the end ("...newentry"), a child row under the current one ("...insertentry") or the current row deleted ("...deleteentry"); rows renumbered. */
    private void entryOperation(String operateKey, String entry) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity(entry);
        if (operateKey.endsWith("deleteentry")) {
            int row = model.getEntryCurrentRowIndex(entry);
            if (row >= 0 && row < rows.size()) {
                rows.remove(row);
                Host.print("deleted rows " + entry + " [" + row + "]");
            }
        } else if (operateKey.endsWith("newentry")) {
            Host.print("added row " + entry + " " + model.createNewEntryRow(entry));
        } else if (operateKey.endsWith("insertentry") && model.getEntryCurrentRowIndex(entry) >= 0) {
            Host.print("added row " + entry + " " + model.insertEntryRow(entry, model.getEntryCurrentRowIndex(entry)));
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** The plug-ins' beforeBindData, then their afterBindData. */
    void bindData(java.util.EventObject e) {
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    /** The plug-ins' beforeClosed, then the form closes unless one cancelled; whether it closed. */
    boolean requestClose() {
        kd.bos.form.events.BeforeClosedEvent closing = new kd.bos.form.events.BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(closing));
        if (closing.isCancel()) {
            return false;
        }
        close();
        return true;
    }

    /** The status field of a record: "status" where it has one and no "billstatus". */
    static String statusField(DynamicObject data) {
        return data.containsProperty("status") && !data.containsProperty("billstatus") ? "status" : "billstatus";
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (Host.forms != null && !Host.forms.contains(parameter.getFormId())) {
            throw new IllegalStateException("no form " + parameter.getFormId());
        }
        openedForm = parameter;
        Host.print("open " + parameter.getFormId() + " " + Printer.json(parameter.getCustomParams())
                + (parameter.getCaption() == null ? "" : " caption " + parameter.getCaption())
                + (parameter instanceof kd.bos.report.ReportShowParameter
                        && ((kd.bos.report.ReportShowParameter) parameter).getQueryParam() != null
                        ? " filter " + reportFilter((kd.bos.report.ReportShowParameter) parameter) : "")
                + (parameter instanceof kd.bos.list.ListShowParameter ? listOf((kd.bos.list.ListShowParameter) parameter) : ""));
        if (parameter instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) parameter).getPkId() != null) {
            Host.print("  pk " + ((kd.bos.bill.BillShowParameter) parameter).getPkId() + " " + parameter.getStatus()
                    + (parameter.getPageId() == null ? "" : " page " + parameter.getPageId()));
        }
    }

    /** The bill list a list form shows, and the filters it is opened with. */
    private static String listOf(kd.bos.list.ListShowParameter parameter) {
        List<kd.bos.orm.query.QFilter> filters = parameter.getListFilterParameter().getQFilters();
        return (parameter.getBillFormId() == null ? "" : " list " + parameter.getBillFormId())
                + (filters.isEmpty() ? "" : " filter " + Printer.filters(filters))
                + (parameter.getSelectedRows() == null ? "" : " selected " + Arrays.toString(parameter.getSelectedRows()))
                + (parameter.getLinkQueryPkIdCollection() == null ? "" : " pks " + parameter.getLinkQueryPkIdCollection());
    }

    /** A report's filter values; a reference or rows of references print as ids. */
    private static String reportFilter(kd.bos.report.ReportShowParameter parameter) {
        java.util.Map<String, Object> items = new java.util.LinkedHashMap<>();
        parameter.getQueryParam().getFilter().getItems().forEach((k, v) -> {
            if (v instanceof java.util.Collection) {
                List<Object> ids = new ArrayList<>();
                ((java.util.Collection<?>) v).forEach(x -> ids.add(Printer.plain(x, false)));
                v = ids;
            }
            items.put(k, Printer.plain(v, false));
        });
        return Printer.json(items);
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

    @Override
    @SuppressWarnings("unchecked")
    public <T extends kd.bos.form.control.Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
            String type = controlTypes.getOrDefault(k, "Control");
            for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.", "kd.bos.list.", "kd.bos.filter.",
                    "kd.bos.form.cardentry.", "kd.bos.ext.form.control."}) {
                try {
                    kd.bos.form.control.Control c = (kd.bos.form.control.Control) Class.forName(pkg + type)
                            .getDeclaredConstructor().newInstance();
                    c.setKey(k);
                    c.setView(this);
                    return c;
                } catch (ReflectiveOperationException e) {
                    // next package
                }
            }
            throw new IllegalStateException("no control class " + type);
        });
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public void download(String url) {
        Host.print("download " + url);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        Host.print("message: " + message + " " + detail);
    }

    @Override
    public void updateControlMetadata(String key, java.util.Map<String, Object> metadata) {
        Host.print("meta " + key + " " + Printer.json(metadata));
    }
}
