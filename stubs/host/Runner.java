/* Stand-in for the host platform's API: the runner, which plays the host's part. It reads a scenario (JSON), loads its data, opens the form with its plug-ins in the host's event order, plays the user's steps and prints a line for each thing the host shows or stores. */
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public final class Runner {
    private HostView view;
    /** The import plug-ins of the form (not form plug-ins). */
    private final List<kd.bos.entity.plugin.IImportPlugin> importPlugins = new ArrayList<>();
    private JSONObject form;
    private int f7Row = -1;

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        Host.echo = true;
        run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    }

    /** Runs one scenario and returns the lines it printed. */
    public static List<String> run(String scenario) {
        Host.reset();
        JSONObject s = JSON.parseObject(scenario, Feature.OrderedField);
        Runner r = new Runner();
        r.load(s);
        try {
            r.open(s.getJSONObject("form"));
            r.view.deliverLater();
        } catch (kd.bos.exception.KDBizException e) {
            Host.print("error: " + e.getMessage());
        }
        JSONArray steps = s.getJSONArray("steps");
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                java.util.Set<Thread> running = Thread.getAllStackTraces().keySet();
                try {
                    r.step(steps.getJSONArray(i));
                    r.view.deliverLater();
                } catch (kd.bos.exception.KDBizException e) {
                    Host.print("error: " + e.getMessage());
                } finally {
                    awaitStarted(running);
                }
            }
        }
        return new ArrayList<>(Host.lines());
    }

    private void load(JSONObject s) {
        JSONObject ctx = s.getJSONObject("context");
        if (ctx != null) {
            RequestContext.set(ctx.getLongValue("user"), ctx.getLongValue("org"));
            Host.superUser = ctx.getBooleanValue("superUser");
            JSONArray denied = ctx.getJSONArray("deniedPerms");
            if (denied != null) {
                Host.deniedPerms.addAll(denied.toJavaList(String.class));
            }
            JSONObject cache = ctx.getJSONObject("cache");
            if (cache != null) {
                cache.forEach((k, v) -> kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put(k, v));
            }
            JSONArray perm = ctx.getJSONArray("permOrgs");
            if (perm != null) {
                Host.permOrgs = perm.toJavaList(Long.class);
            }
        }
        // the user's language, zh_CN unless the context names another
        RequestContext.get().setLang(kd.bos.lang.Lang.valueOf(ctx == null ? "zh_CN" : String.valueOf(ctx.getOrDefault("lang", "zh_CN"))));
        if (s.getJSONObject("meta") != null) {
            Meta.load(s.getJSONObject("meta"));
        }
        JSONObject data = s.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                JSONArray rows = data.getJSONArray(entity);
                for (int i = 0; i < rows.size(); i++) {
                    Store.save(entity, record(entity, rows.getJSONObject(i)));
                }
            }
        }
        if (s.getJSONArray("forms") != null) {
            Host.forms = s.getJSONArray("forms").toJavaList(String.class);
        }
        JSONObject opPlugins = s.getJSONObject("opplugins");
        if (opPlugins != null) {
            opPlugins.forEach((k, v) -> Operations.PLUGINS.put(k, ((JSONArray) v).toJavaList(String.class)));
        }
        JSONArray sql = s.getJSONArray("sql");
        if (sql != null) {
            for (int i = 0; i < sql.size(); i++) {
                try (java.sql.Statement st = Host.connection().createStatement()) {
                    st.execute(sql.getString(i));
                } catch (java.sql.SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** A data object from JSON: objects are references or records, arrays of objects are entries. */
    public static DynamicObject record(String entity, JSONObject json) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = value(e.getKey(), e.getValue(), o);
            o.values().put(e.getKey(), "integer".equals(Meta.kind(entity, e.getKey())) && v instanceof Long
                    ? Integer.valueOf(((Long) v).intValue()) : v);
        }
        return o;
    }

    static Object value(String key, Object v, DynamicObject owner) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("zh_CN")) {
            kd.bos.dataentity.entity.OrmLocaleValue text = new kd.bos.dataentity.entity.OrmLocaleValue();
            ((JSONObject) v).forEach((k, x) -> text.put(k, String.valueOf(x)));
            return text;
        }
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            String entity = j.getString("_entity");
            j.remove("_entity");
            return record(entity == null ? "" : entity, j);
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            if (!a.isEmpty() && a.get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), owner);
                for (int i = 0; i < a.size(); i++) {
                    rows.add(record(key, a.getJSONObject(i)));
                }
                return rows;
            }
            List<Object> list = new ArrayList<>();
            a.forEach(x -> list.add(value(key, x, owner)));
            return list;
        }
        return intToLong(v);
    }

    /** A JSON whole number as the host holds it: a long (anything else as it is). */
    private static Object intToLong(Object v) {
        return v instanceof Integer ? (Object) ((Integer) v).longValue() : v;
    }

    private List<AbstractFormPlugin> plugins(JSONObject f) {
        List<AbstractFormPlugin> out = new ArrayList<>();
        JSONArray names = f.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                Object plugin = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance();
                if (plugin instanceof kd.bos.entity.plugin.IImportPlugin && !(plugin instanceof AbstractFormPlugin)) {
                    importPlugins.add((kd.bos.entity.plugin.IImportPlugin) plugin);
                } else {
                    out.add((AbstractFormPlugin) plugin);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + names.getString(i), e);
            }
        }
        return out;
    }

    private void open(JSONObject f) {
        this.form = f;
        String kind = f.getString("kind") == null ? "bill" : f.getString("kind");
        String entity = f.getString("entity") == null ? f.getString("id") : f.getString("entity");
        FormShowParameter p = "list".equals(kind) ? new ListShowParameter()
                : "bill".equals(kind) ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(f.getString("id"));
        p.setAppId(f.getString("app"));
        p.setFormName(f.getString("name"));
        p.setCaption(f.getString("caption"));
        if (f.getString("status") != null) {
            p.setStatus(kd.bos.bill.OperationStatus.valueOf(f.getString("status")));
        }
        if (f.getString("callback") != null) {
            p.setCloseCallBack(new kd.bos.form.CloseCallBack("parent", f.getString("callback")));
        }
        JSONObject params = f.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> p.setCustomParam(k,
                    v instanceof JSONArray && !((JSONArray) v).isEmpty() && !(((JSONArray) v).get(0) instanceof JSONObject)
                    ? value(k, v, null) : intToLong(v)));
            JSONArray ints = f.getJSONArray("intParams");
            for (int i = 0; ints != null && i < ints.size(); i++) {
                p.setCustomParam(ints.getString(i), params.getInteger(ints.getString(i)));
            }
        }
        JSONObject rawParams = f.getJSONObject("rawParams");
        if (rawParams != null) {
            rawParams.forEach((k, v) -> p.setCustomParam(k, intToLong(v)));
        }
        JSONObject jsonParams = f.getJSONObject("jsonParams");
        if (jsonParams != null) {
            jsonParams.forEach((k, v) -> p.setCustomParam(k, JSON.toJSONString(v).toCharArray()));
        }
        if ("list".equals(kind)) {
            ((ListShowParameter) p).setLookUp(f.getBooleanValue("lookup"));
            ((ListShowParameter) p).setBillFormId(entity);
            view = new HostListView((ListShowParameter) p, entity);
        } else {
            view = new HostView(p);
        }
        Map<String, String> refs = new LinkedHashMap<>();
        JSONObject r = f.getJSONObject("refs");
        if (r != null) {
            r.forEach((k, v) -> refs.put(k, String.valueOf(v)));
        }
        JSONObject ops = f.getJSONObject("entryops");
        if (ops != null) {
            ops.forEach((k, v) -> view.entryOps.put(k, String.valueOf(v)));
        }
        JSONObject c = f.getJSONObject("controls");
        if (c != null) {
            c.forEach((k, v) -> view.controlTypes.put(k, String.valueOf(v)));
        }
        view.setModel(new HostModel(entity, view.plugins(), refs));
        JSONObject parent = f.getJSONObject("parent");
        if (parent != null) {
            FormShowParameter pp = new FormShowParameter();
            pp.setFormId(parent.getString("id"));
            HostView pv = new HostView(pp);
            pv.setModel(new HostModel(parent.getString("id"), new ArrayList<>(), new LinkedHashMap<>()));
            JSONObject cache = parent.getJSONObject("cache");
            if (cache != null) {
                cache.forEach((k, v) -> pv.getPageCache().put(k, String.valueOf(v)));
            }
            view.setParentView(pv);
            p.setParentPageId(pv.getPageId());
        }
        view.plugins().addAll(plugins(f));
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.setView(view);
        }
        String caption = p.getCaption();
        kd.bos.form.events.PreOpenFormEventArgs preOpen = new kd.bos.form.events.PreOpenFormEventArgs(p);
        view.plugins().forEach(plugin -> plugin.preOpenForm(preOpen));
        if (p.getCaption() != null && !p.getCaption().equals(caption)) {
            Host.print("caption " + p.getCaption());
        }
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.registerListener(e);
        }
        if (view instanceof HostListView) {
            for (AbstractFormPlugin plugin : view.plugins()) {
                plugin.afterCreateNewData(e);
            }
            openList((HostListView) view, f);
            view.bindData(e);
            return;
        }
        Object pk = f.get("pk");
        boolean pluginPk = pk == null && p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null;
        if (pluginPk) {
            pk = ((BillShowParameter) p).getPkId();
            Host.print("load " + entity + " " + pk + " " + p.getStatus());
        }
        if (pk != null) {
            DynamicObject stored = Store.find(entity, pk);
            if (stored == null) {
                Host.print("error: no " + entity + " " + pk);
                return;
            }
            if (p instanceof BillShowParameter) {
                ((BillShowParameter) p).setPkId(pk);
            }
            if (f.getString("status") == null && !pluginPk) {
                p.setStatus(kd.bos.bill.OperationStatus.EDIT);
            }
            view.model.setData(Store.copy(stored));
            for (AbstractFormPlugin plugin : view.plugins()) {
                plugin.afterLoadData(e);
            }
        } else {
            view.model.getDataEntity().values().putAll(Meta.defaults(entity, ""));
            JSONObject values = f.getJSONObject("values");
            if (values != null) {
                DynamicObject d = view.model.getDataEntity();
                values.forEach((k, v) -> d.values().put(k, value(k, v, d)));
            }
            for (AbstractFormPlugin plugin : view.plugins()) {
                plugin.afterCreateNewData(e);
            }
        }
        view.bindData(e);
        view.model.setDataChanged(false);
    }

    private void openList(HostListView list, JSONObject f) {
        JSONArray filters = f.getJSONArray("filters");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            if (!(filters.get(i) instanceof JSONObject)) {
                list.filterColumns.add(new CommonFilterColumn(filters.getString(i)));
                continue;
            }
            for (Map.Entry<String, Object> item : filters.getJSONObject(i).entrySet()) {
                CommonFilterColumn column = new CommonFilterColumn(item.getKey());
                for (Object v : (JSONArray) item.getValue()) {
                    column.getComboItems().add(new ComboItem(new kd.bos.dataentity.entity.LocaleString(String.valueOf(v)), String.valueOf(v)));
                }
                list.filterColumns.add(column);
            }
        }
        for (AbstractListPlugin p : list.listPlugins()) {
            if (p instanceof kd.bos.list.plugin.StandardTreeListPlugin) {
                kd.bos.list.plugin.StandardTreeListPlugin tp = (kd.bos.list.plugin.StandardTreeListPlugin) p;
                kd.bos.list.events.CreateTreeListViewEvent te = new kd.bos.list.events.CreateTreeListViewEvent(list);
                tp.createTreeListView(te);
                if (te.getView() != null) {
                    Host.print("tree list view " + te.getView().getClass().getSimpleName());
                }
                tp.initTreeToolbar(new EventObject(list));
            }
        }
        list.mainOrgField = f.getString("mainorg");
        initFilters(list);
        List<IListColumn> columns = new ArrayList<>();
        JSONArray cols = f.getJSONArray("columns");
        for (int i = 0; cols != null && i < cols.size(); i++) {
            if (cols.get(i) instanceof JSONObject) {
                cols.getJSONObject(i).forEach((k, caption) -> columns.add(new ListColumn(k, new kd.bos.dataentity.entity.LocaleString(String.valueOf(caption)))));
                continue;
            }
            columns.add(new ListColumn(cols.getString(i)));
        }
        list.columnsArgs = new BeforeCreateListColumnsArgs(list, columns);
        for (AbstractListPlugin p : list.listPlugins()) {
            p.beforeCreateListColumns(list.columnsArgs);
        }
        kd.bos.form.events.BeforeCreateListDataProviderArgs provider = new kd.bos.form.events.BeforeCreateListDataProviderArgs(list);
        list.listPlugins().forEach(p -> p.beforeCreateListDataProvider(provider));
        if (provider.getListDataProvider() != null) {
            try {
                java.lang.reflect.Method onlyPk = kd.bos.mvc.list.ListDataProvider.class.getDeclaredMethod("isOnlyPK4SelectedAllRows");
                onlyPk.setAccessible(true);
                Host.print("select all gives only keys: " + onlyPk.invoke(provider.getListDataProvider()));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        printColumns(list);
        list.filterValues = new ArrayList<>();
        for (FilterColumn c : list.filterColumns) {
            CommonFilterColumn cc = (CommonFilterColumn) c;
            List<Object> values = cc.getDefaultValues() != null ? new ArrayList<>(cc.getDefaultValues())
                    : cc.getDefaultValue() == null ? new ArrayList<>() : new ArrayList<>(List.of(cc.getDefaultValue()));
            String field = c.getFieldName();
            if (field.endsWith(".name") && cc.getComboItems() != null && !cc.getComboItems().isEmpty()) {
                field = field.substring(0, field.length() - 5) + ".id";
            }
            list.filterValues.add(filterValue(field, values));
        }
        list.refresh();
    }

    private static Map<String, List<Object>> filterValue(String field, List<Object> values) {
        Map<String, List<Object>> m = new LinkedHashMap<>();
        m.put("FieldName", new ArrayList<>(List.of(field)));
        m.put("Value", values);
        return m;
    }

    /** Fires the filter panel's init and prints each column's options and default. */
    private void initFilters(HostListView list) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(list, list.filterColumns);
        for (AbstractListPlugin p : list.listPlugins()) {
            p.filterContainerInit(args);
        }
        for (FilterColumn c : list.filterColumns) {
            CommonFilterColumn cc = (CommonFilterColumn) c;
            List<String> items = new ArrayList<>();
            if (cc.getComboItems() != null) {
                for (ComboItem item : cc.getComboItems()) {
                    items.add(item.getValue() + " " + item.getCaption());
                }
            }
            Object def = cc.getDefaultValues() != null ? cc.getDefaultValues() : cc.getDefaultValue();
            Host.print("column " + c.getFieldName() + " " + items + " default " + def);
        }
    }

    private void printColumns(HostListView list) {
        List<String> keys = new ArrayList<>();
        for (IListColumn c : list.columnsArgs.getListColumns()) {
            if (c.getVisible() != 0) {
                keys.add(c.getListFieldKey());
            }
        }
        Host.print("columns " + keys);
    }

    /**
     * The user acts again only once the background tasks that a step started behind its modal
     * progress dialog have ended (pooled daemon workers aside).
     */
    private static void awaitStarted(java.util.Set<Thread> running) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(t) && !t.isDaemon() && t != Thread.currentThread()) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void step(JSONArray step) {
        String kind = step.getString(0);
        switch (kind) {
            case "search":
                search((HostListView) view, step.getJSONObject(1), step.size() > 2 ? step.getString(2) : null,
                        step.size() > 3 ? step.getJSONArray(3) : null);
                break;
            case "f7":
                f7Row = step.size() > 3 ? step.getIntValue(3) : -1;
                f7(step.getString(1), step.size() > 2 ? step.getString(2) : null);
                break;
            case "addrow":
                addRow(step.getString(1), step.size() > 2 ? step.getJSONObject(2) : null);
                break;
            case "insertrow":
                insertRow(step.getString(1), step.getIntValue(2));
                break;
            case "delrow":
                deleteRows(step.getString(1), step.getJSONArray(2).toJavaList(Integer.class));
                break;
            case "hyperlink":
                kd.bos.form.control.EntryGrid grid = view.getControl(step.getString(1));
                kd.bos.form.events.HyperLinkClickEvent link = new kd.bos.form.events.HyperLinkClickEvent(grid,
                        step.size() > 3 ? step.getString(3) : null, step.getIntValue(2));
                grid.getHyperClickListeners().forEach(l -> l.hyperLinkClick(link));
                break;
            case "rowclick":
                rowClick(step.getString(1), step.getIntValue(2), step.size() > 3 ? step.getString(3) : null);
                break;
            case "op":
                if (view instanceof HostListView && step.size() > 2) {
                    ((HostListView) view).selectedPk = value("", step.get(2), null);
                }
                view.invokeOperation(step.getString(1));
                break;
            case "set":
                Object v = value(step.getString(1), step.get(2), view.model.getDataEntity());
                if (step.size() > 3) {
                    view.model.setEntryCurrentRowIndex(view.model.entryOf(step.getString(1)), step.getIntValue(3));
                    view.model.setValue(step.getString(1), v, step.getIntValue(3));
                } else {
                    view.model.setValue(step.getString(1), v);
                }
                break;
            case "click":
                click(step.getString(1));
                break;
            case "answer":
                if (step.size() > 2) {
                    view.pendingConfirm = new kd.bos.form.ConfirmCallBackListener(step.getString(2), null);
                }
                answer(step.getString(1));
                break;
            case "close":
                Object returned = step.size() > 2 ? value("", step.get(2), null) : null;
                if (returned instanceof String && ((String) returned).matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                    returned = Values.toDate(returned);
                }
                closeChild(step.getString(1), returned);
                break;
            case "return":
                closeChild(step.getString(1), step.getJSONObject(2));
                break;
            case "returnmap":
                // a child's data as a HashMap; numbers are longs, but those named in the fourth element stay integers
                java.util.HashMap<String, Object> childData = new java.util.HashMap<>();
                List<String> ints = step.size() > 3 ? step.getJSONArray(3).toJavaList(String.class) : List.of();
                step.getJSONObject(2).forEach((k, x) -> childData.put(k, ints.contains(k) ? x : value(k, x, null)));
                closeChild(step.getString(1), childData);
                break;
            case "open":
                ((HostListView) view).showBill(value("", step.get(1), null));
                break;
            case "select":
                ((HostListView) view).selectedRows.clear();
                step.getJSONArray(1).forEach(pk -> ((HostListView) view).selectedRows
                        .add(((HostListView) view).row(value("", pk, null))));
                break;
            case "link":
                link(step.getString(1), value("", step.get(2), null), step.size() > 3 ? value("", step.get(3), null) : null);
                break;
            case "cache":
                Host.print("cache " + step.getString(1) + " = " + view.getPageCache().get(step.getString(1)));
                break;
            case "putcache":
                // a value another part of the page put in the page cache before
                view.getPageCache().put(step.getString(1), step.getString(2));
                break;
            case "import":
                importRow(step.getJSONObject(1));
                break;
            case "print":
                Host.print("data " + Printer.json(view.model.getDataEntity()));
                break;
            case "button":
                if (view.disabled.contains(step.getString(1))) {
                    Host.print("disabled " + step.getString(1));
                    break;
                }
                kd.bos.form.control.Control button = view.getControl(step.getString(1));
                kd.bos.form.control.events.BeforeClickEvent beforeClick = new kd.bos.form.control.events.BeforeClickEvent(button);
                new ArrayList<>(button.getClickListeners()).forEach(l -> l.beforeClick(beforeClick));
                if (beforeClick.isCancel()) {
                    Host.print("cancelled " + step.getString(1));
                    break;
                }
                EventObject clicked = new EventObject(button);
                new ArrayList<>(button.getClickListeners()).forEach(l -> l.click(clicked));
                break;
            case "progress":
                progress(view.getControl(step.getString(1)));
                break;
            case "countdown":
                kd.bos.ext.form.control.CountDown countDown = view.getControl(step.getString(1));
                kd.bos.ext.form.control.events.CountDownEvent end = new kd.bos.ext.form.control.events.CountDownEvent(countDown);
                new ArrayList<>(countDown.getCountDownListeners()).forEach(l -> l.onCountDownEnd(end));
                break;
            case "package":
                packageData(view.getControl(step.getString(1)), step.getString(2), step.getJSONArray(3).toJavaList(String.class));
                break;
            case "request":
                view.controls.clear();
                EventObject request = new EventObject(view);
                view.plugins().forEach(p -> p.registerListener(request));
                break;
            case "quit":
                if (!view.requestClose()) {
                    Host.print("cancelled close");
                }
                break;
            case "wait":
                waitFor(step.getString(1), step.size() > 2 ? step.getString(2) : null);
                break;
            case "tab":
                ((kd.bos.form.container.Tab) view.getControl(step.getString(1))).setCurrentTab(step.getString(2));
                break;
            case "node":
                treeNode(view.getControl(step.getString(1)), step.get(2));
                break;
            case "enter":
                kd.bos.form.control.Search box = view.getControl(step.getString(1));
                kd.bos.form.control.events.SearchEnterEvent enter =
                        new kd.bos.form.control.events.SearchEnterEvent(box, step.getString(2));
                box.getEnterListeners().forEach(l -> l.search(enter));
                break;
            case "call":
                call(step);
                break;
            case "sql":
                kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, step.getString(1), rs -> {
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        }
                        Host.print("sqlrow " + JSON.toJSONString(row, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
                    }
                    return null;
                });
                break;
            case "query":
                query();
                break;
            case "importbase":
                importBasedata(step);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + kind);
        }
    }

    /**
     * A helper called by the code that uses it: ["call", class, method, args...]; "$view" passes
     * the form's view, "$columns" the list's columns (printed after the call), "$selected" the
     * list's selected rows. An instance method
     * runs on the form's plug-in of that class, else on a new instance. Prints the result.
     */
    private void call(JSONArray step) {
        try {
            Class<?> type = Class.forName(step.getString(1));
            java.lang.reflect.Method method = null;
            for (java.lang.reflect.Method m : type.getMethods()) {
                if (m.getName().equals(step.getString(2)) && m.getParameterCount() == step.size() - 3) {
                    method = m;
                }
            }
            if (method == null) {
                throw new IllegalArgumentException("no method " + step.getString(2) + " in " + type.getName());
            }
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Object a = step.get(i + 3);
                args[i] = "$view".equals(a) ? view : "$columns".equals(a) ? ((HostListView) view).columnsArgs.getListColumns()
                        : "$selected".equals(a) ? ((HostListView) view).getSelectedRows()
                        : a == null ? null : JSON.parseObject(JSON.toJSONString(a), method.getGenericParameterTypes()[i]);
            }
            Object target = null;
            if (!java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                target = view.plugins().stream().filter(type::isInstance).findFirst().orElse(null);
                target = target != null ? target : type.getDeclaredConstructor().newInstance();
            }
            Object result = method.invoke(target, args);
            if (step.contains("$columns")) {
                printColumns((HostListView) view);
            }
            if (method.getReturnType() != void.class) {
                Host.print("result " + Printer.json(result));
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An import resolving a reference value: ["importbase", entity, field, searchKey, searchValue,
     * [candidate ids], {source row}]; the bill plug-ins narrow the candidates, which are printed.
     */
    private void importBasedata(JSONArray step) {
        List<Object> candidates = new ArrayList<>();
        step.getJSONArray(5).forEach(id -> candidates.add(value("", id, null)));
        Map<kd.bos.entity.datamodel.BasedataItem, List<Object>> found = new LinkedHashMap<>();
        found.put(new kd.bos.entity.datamodel.BasedataItem(step.getString(1), step.getString(2), step.getString(3), step.get(4)), candidates);
        Map<String, Object> source = new LinkedHashMap<>();
        step.getJSONObject(6).forEach((k, v) -> {
            Map<String, Object> ref = new LinkedHashMap<>();
            if (v instanceof JSONObject) {
                ((JSONObject) v).forEach((rk, rv) -> ref.put(rk, intToLong(rv)));
            }
            source.put(k, v instanceof JSONObject ? ref : v);
        });
        kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs e = new kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs(
                new kd.bos.form.operate.webapi.RowMapper(source), found);
        for (AbstractFormPlugin p : view.plugins()) {
            if (p instanceof kd.bos.bill.AbstractBillPlugIn) {
                ((kd.bos.bill.AbstractBillPlugIn) p).queryImportBasedata(e);
            }
        }
        Host.print("import " + step.getString(2) + " " + candidates);
    }

    /** A report query: the form plug-ins verify it, then the form's "dataplugin" gives the rows. */
    private void query() {
        kd.bos.entity.report.ReportQueryParam param = new kd.bos.entity.report.ReportQueryParam();
        for (AbstractFormPlugin p : view.plugins()) {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin
                    && !((kd.bos.report.plugin.AbstractReportFormPlugin) p).verifyQuery(param)) {
                Host.print("query refused");
                return;
            }
        }
        if (form.getString("dataplugin") == null) {
            return;
        }
        try {
            kd.bos.algo.DataSet rows = ((kd.bos.entity.report.AbstractReportListDataPlugin) Class.forName(
                    form.getString("dataplugin")).getDeclaredConstructor().newInstance()).query(param, null);
            Host.print("rows " + rows.rows().size() + " fields " + java.util.Arrays.toString(rows.getRowMeta().getFieldNames()));
            rows.rows().forEach(r -> Host.print("row " + Printer.json(r)));
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** A search in the filter panel: the submitted values (and scheme filter entries), the init re-run, the search click, the query. */
    private void search(HostListView list, JSONObject values, String current, JSONArray scheme) {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        Map<String, List<Object>> submitted = new LinkedHashMap<>();
        for (String field : values.keySet()) {
            Object v = values.get(field);
            List<Object> vals = new ArrayList<>();
            if (v instanceof JSONArray) {
                ((JSONArray) v).forEach(x -> vals.add(String.valueOf(x)));
            } else if (v != null) {
                vals.add(String.valueOf(v));
            }
            custom.add(filterValue(field, vals));
            submitted.put(field, vals);
        }
        for (FilterColumn c : list.filterColumns) {
            ((CommonFilterColumn) c).setCommonFilters(submitted);
        }
        initFilters(list);
        Map<String, List<Map<String, List<Object>>>> all = new LinkedHashMap<>();
        all.put("customfilter", custom);
        if (scheme != null) {
            List<Map<String, List<Object>>> schemeValues = new ArrayList<>();
            scheme.forEach(x -> schemeValues.add(((JSONObject) x).getInnerMap().entrySet().stream().collect(LinkedHashMap::new,
                    (m, en) -> m.put(en.getKey(), new ArrayList<>((JSONArray) en.getValue())), Map::putAll)));
            all.put("schemefilter", schemeValues);
        }
        Map<String, List<Object>> currentFilter = null;
        for (Map<String, List<Object>> m : custom) {
            if (current == null || current.equals(m.get("FieldName").get(0))) {
                currentFilter = m;
                break;
            }
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(list,
                new SearchClickEvent(list, all), currentFilter);
        for (AbstractListPlugin p : list.listPlugins()) {
            p.filterContainerSearchClick(args);
        }
        for (AbstractListPlugin p : list.listPlugins()) {
            p.filterContainerAfterSearchClick(args);
        }
        for (kd.bos.form.control.Control c : new ArrayList<>(list.controls.values())) {
            if (c instanceof kd.bos.filter.FilterContainer) {
                ((kd.bos.filter.FilterContainer) c).getAfterSearchClickListeners().forEach(l -> l.click(args.getSearchClickEvent()));
            }
        }
        if (list.columnsArgs != null) {
            printColumns(list);
        }
        list.filterValues = custom;
        list.refresh();
    }

    /** A lookup (F7) on a field: the plug-ins' filters, and the records of the entity that pass. */
    /** A new entry row with the given default values, then the plug-ins' afterAddRow. */
    private void addRow(String entry, JSONObject defaults) {
        int row = view.model.createNewEntryRow(entry);
        DynamicObject data = view.model.getEntryEntity(entry).get(row);
        if (defaults != null) {
            defaults.forEach((k, v) -> data.values().put(k, value(k, v, data)));
        }
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs e = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                () -> entry, new kd.bos.entity.datamodel.RowDataEntity[]{new kd.bos.entity.datamodel.RowDataEntity(row, data)});
        for (AbstractFormPlugin p : view.plugins()) {
            p.afterAddRow(e);
        }
    }

    /** A row inserted above the given row of an entry; the plug-ins' afterAddRow with that insert row. */
    private void insertRow(String entry, int row) {
        DynamicObjectCollection rows = view.model.getEntryEntity(entry);
        DynamicObject data = new DynamicObject(rows.getDynamicObjectType());
        rows.add(row, data);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        view.model.setEntryCurrentRowIndex(entry, row);
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs e = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                () -> entry, new kd.bos.entity.datamodel.RowDataEntity[]{new kd.bos.entity.datamodel.RowDataEntity(row, data)}, row);
        for (AbstractFormPlugin p : view.plugins()) {
            p.afterAddRow(e);
        }
    }

    /** Entry rows deleted by the user: the plug-ins' beforeDeleteRow, then the rows go unless cancelled. */
    private void deleteRows(String entry, List<Integer> rows) {
        int[] indexes = rows.stream().mapToInt(Integer::intValue).toArray();
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e =
                new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(() -> entry, indexes);
        for (AbstractFormPlugin p : view.plugins()) {
            p.beforeDeleteRow(e);
        }
        if (e.isCancel()) {
            Host.print("cancelled delrow " + entry);
            return;
        }
        view.model.deleteEntryRows(entry, indexes);
        Host.print("deleted rows " + entry + " " + rows);
    }

    /** The grid packs an operation column for each of its rows: the row is printed, then the listeners set the column's items. */
    private void packageData(kd.bos.form.control.EntryGrid grid, String column, List<String> items) {
        kd.bos.form.control.OperationColumn source = new kd.bos.form.control.OperationColumn();
        source.setKey(column);
        DynamicObjectCollection rows = view.model.getEntryEntity(grid.getKey());
        for (int i = 0; i < rows.size(); i++) {
            Host.print("package " + grid.getKey() + " " + i + " " + column);
            List<kd.bos.form.operatecol.OperationColItem> colItems = new ArrayList<>();
            items.forEach(op -> colItems.add(new kd.bos.form.operatecol.OperationColItem(op)));
            kd.bos.form.events.PackageDataEvent e = new kd.bos.form.events.PackageDataEvent(source, rows.get(i), colItems);
            grid.getPackageDataListeners().forEach(l -> l.packageData(e));
        }
    }

    /** A click on an entry row, with the focus on a field: the grid's row click listeners. */
    private void rowClick(String entry, int row, String focusField) {
        view.model.setEntryCurrentRowIndex(entry, row);
        view.focusField = focusField;
        if (view.getControl(entry) instanceof kd.bos.form.control.EntryGrid) {
            kd.bos.form.control.EntryGrid grid = view.getControl(entry);
            kd.bos.form.control.events.RowClickEvent e = new kd.bos.form.control.events.RowClickEvent(grid, row);
            grid.getRowClickListeners().forEach(l -> l.entryRowClick(e));
        }
    }

    private void f7(String field, String entity) {
        List<QFilter> filters;
        if (view instanceof HostListView) {
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view, field);
            for (AbstractListPlugin p : ((HostListView) view).listPlugins()) {
                p.filterContainerBeforeF7Select(e);
            }
            filters = new ArrayList<>(e.getQfilters());
            filters.addAll(e.getCustomQFilters());
        } else {
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(view, field, f7Row);
            // A plug-in that is an F7 listener hears the lookup only where it registered on the field.
            for (AbstractFormPlugin p : view.plugins()) {
                if (!(p instanceof kd.bos.form.field.events.BeforeF7SelectListener)) {
                    p.beforeF7Select(e);
                }
            }
            if (view.controls.get(field) instanceof kd.bos.form.field.BasedataEdit) {
                ((kd.bos.form.field.BasedataEdit) view.controls.get(field)).getBeforeF7SelectListeners()
                        .forEach(l -> l.beforeF7Select(e));
            }
            if (e.isCancel()) {
                Host.print("cancelled f7 " + field);
                return;
            }
            filters = new ArrayList<>(e.getCustomQFilters());
            if (e.getFormShowParameter().getListFilterParameter() != null) {
                filters.addAll(e.getFormShowParameter().getListFilterParameter().getQFilters());
            }
        }
        Host.print("f7 " + field + " filter " + Printer.filters(filters));
        if (entity != null) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject o : Store.select(entity, filters.toArray(new QFilter[0]))) {
                ids.add(o.getPkValue());
            }
            Host.print("f7 rows " + ids);
        }
    }

    /** The host's standard toolbar items and the operations their metadata names; a form's "itemops" adds or overrides. */
    private static final Map<String, String> ITEM_OPS = Map.of("tblnew", "new", "tblcopy", "copy", "tbldel", "delete",
            "tblsubmit", "submit", "tblunsubmit", "unsubmit", "tblaudit", "audit", "tblunaudit", "unaudit", "tblrefresh", "refresh");

    private void click(String key) {
        JSONObject itemOps = form.getJSONObject("itemops");
        String op = itemOps != null && itemOps.containsKey(key) ? itemOps.getString(key) : ITEM_OPS.getOrDefault(key, key);
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, key, op);
        for (AbstractFormPlugin p : view.plugins()) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            Host.print("cancelled " + key);
            return;
        }
        // Only the item click events fire here, and the operation found for the item is never run.
        // On the platform, an item bound to an operation goes on to run it, with beforeDoOperation
        // and afterDoOperation.
        ItemClickEvent e = new ItemClickEvent(view, key, op);
        for (AbstractFormPlugin p : view.plugins()) {
            p.itemClick(e);
        }
    }

    /** A click on a tree node (an id), or the nodes checked (a list of ids). */
    private static void treeNode(kd.bos.form.control.TreeView tree, Object nodes) {
        if (nodes instanceof JSONArray) {
            for (Object id : (JSONArray) nodes) {
                tree.getTreeState().getCheckedNodeIds().add(String.valueOf(id));
                tree.getTreeNodeCheckListeners().forEach(l -> l.treeNodeCheck(
                        new kd.bos.form.control.events.TreeNodeCheckEvent(tree, id, true)));
            }
            return;
        }
        tree.getTreeState().setFocusNodeId(String.valueOf(nodes));
        tree.getTreeNodeClickListeners().forEach(l -> l.treeNodeClick(
                new kd.bos.form.control.events.TreeNodeEvent(tree, null, String.valueOf(nodes))));
    }

    private void answer(String result) {
        String id = view.pendingConfirm == null ? null : view.pendingConfirm.getCallBackId();
        view.pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, id, MessageBoxResult.valueOf(result));
        e.setCustomVaule(view.pendingCustomValue);
        for (AbstractFormPlugin p : view.plugins()) {
            p.confirmCallBack(e);
        }
    }

    /** A click on a hyperlink cell of a list row: the plug-ins' handling, else the host opens the bill. */
    private void link(String field, Object pk, Object entryPk) {
        HostListView list = (HostListView) view;
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
                new kd.bos.form.events.BillListHyperLinkClickEvent(list, field,
                        new kd.bos.entity.datamodel.ListSelectedRow(pk, entryPk)));
        for (AbstractListPlugin p : list.listPlugins()) {
            p.billListHyperLinkClick(args);
        }
        if (args.isCancel()) {
            Host.print("cancelled link " + field);
            return;
        }
        list.showBill(pk);
    }

    private void closeChild(String actionId, Object data) {
        if (data instanceof List && view.openedForm instanceof ListShowParameter
                && ((ListShowParameter) view.openedForm).isLookUp()) {
            kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
            ((List<?>) data).forEach(pk -> rows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk)));
            data = rows;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, actionId, data);
        for (AbstractFormPlugin p : view.plugins()) {
            p.closedCallBack(e);
        }
    }

    /** One imported row: each import plug-in may reject it, with its logs printed. */
    private void importRow(JSONObject row) {
        kd.bos.entity.datamodel.events.BeforeImportDataEventArgs before =
                new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(new LinkedHashMap<>(row));
        if (importPlugins.isEmpty()) {
            view.plugins().forEach(p -> p.beforeImportData(before));
            Host.print("import " + (before.isCancel() ? "cancelled: " + before.getCancelMessage()
                    : "accepted " + JSON.toJSONString(before.getSourceData().entrySet().stream().collect(
                            LinkedHashMap::new, (m, x) -> m.put(x.getKey(), Printer.plain(x.getValue(), false)), Map::putAll))));
            if (!before.isCancel()) {
                view.plugins().forEach(p -> p.afterImportData(new kd.bos.entity.datamodel.events.ImportDataEventArgs(view)));
            }
        }
        for (kd.bos.entity.plugin.IImportPlugin p : importPlugins) {
            List<kd.bos.entity.plugin.ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean ok = p.beforeImportData(new LinkedHashMap<>(row), new LinkedHashMap<>(), logs);
            List<String> messages = new ArrayList<>();
            logs.forEach(l -> messages.add(l.getMessage()));
            Host.print("import " + (ok ? "accepted" : "rejected") + (messages.isEmpty() ? "" : " " + messages));
        }
    }

    /** One tick of a started progress bar: its listeners run, and the percent they set is printed. */
    private void progress(kd.bos.form.control.ProgressBar bar) {
        if (!bar.isStarted()) {
            Host.print("progress " + bar.getKey() + " not started");
            return;
        }
        kd.bos.form.control.events.ProgressEvent e = new kd.bos.form.control.events.ProgressEvent(bar);
        new ArrayList<>(bar.getProgressListeners()).forEach(l -> l.onProgress(e));
        if (e.getProgress() != null) {
            Host.print("progress " + bar.getKey() + " " + e.getProgress() + (e.getText() == null ? "" : " " + e.getText()));
        }
    }

    /** Waits (up to 20 s) for background work to put the value (any, when null) in the page cache. */
    private void waitFor(String key, String value) {
        long end = System.currentTimeMillis() + 20000L;
        while (System.currentTimeMillis() < end) {
            String v = view.getPageCache().get(key);
            if (value == null ? v != null : value.equals(v)) {
                return;
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        Host.print("timeout " + key);
    }
}
