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
    private JSONObject form;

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
        r.open(s.getJSONObject("form"));
        JSONArray steps = s.getJSONArray("steps");
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                r.step(steps.getJSONArray(i));
            }
        }
        return new ArrayList<>(Host.lines());
    }

    private void load(JSONObject s) {
        JSONObject ctx = s.getJSONObject("context");
        if (ctx != null) {
            RequestContext.set(ctx.getLongValue("user"), ctx.getLongValue("org"));
            JSONArray perm = ctx.getJSONArray("permOrgs");
            if (perm != null) {
                Host.permOrgs = perm.toJavaList(Long.class);
            }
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
    static DynamicObject record(String entity, JSONObject json) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            o.values().put(e.getKey(), value(e.getKey(), e.getValue(), o));
        }
        return o;
    }

    static Object value(String key, Object v, DynamicObject owner) {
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
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    private List<AbstractFormPlugin> plugins(JSONObject f) {
        List<AbstractFormPlugin> out = new ArrayList<>();
        JSONArray names = f.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                out.add((AbstractFormPlugin) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance());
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
        JSONObject params = f.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> p.setCustomParam(k, v instanceof Integer ? ((Integer) v).longValue() : v));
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
        view.setModel(new HostModel(entity, view.plugins(), refs));
        view.plugins().addAll(plugins(f));
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.setView(view);
        }
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.registerListener(e);
        }
        if (view instanceof HostListView) {
            openList((HostListView) view, f);
            return;
        }
        Object pk = f.get("pk");
        if (pk != null) {
            DynamicObject stored = Store.find(entity, pk);
            if (stored == null) {
                Host.print("error: no " + entity + " " + pk);
                return;
            }
            ((BillShowParameter) (p instanceof BillShowParameter ? p : new BillShowParameter())).setPkId(pk);
            view.model.setData(Store.copy(stored));
            for (AbstractFormPlugin plugin : view.plugins()) {
                plugin.afterLoadData(e);
            }
        } else {
            JSONObject values = f.getJSONObject("values");
            if (values != null) {
                DynamicObject d = view.model.getDataEntity();
                values.forEach((k, v) -> d.values().put(k, value(k, v, d)));
            }
            for (AbstractFormPlugin plugin : view.plugins()) {
                plugin.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.afterBindData(e);
        }
        view.model.setDataChanged(false);
    }

    private void openList(HostListView list, JSONObject f) {
        JSONArray filters = f.getJSONArray("filters");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            list.filterColumns.add(new CommonFilterColumn(filters.getString(i)));
        }
        initFilters(list);
        List<IListColumn> columns = new ArrayList<>();
        JSONArray cols = f.getJSONArray("columns");
        for (int i = 0; cols != null && i < cols.size(); i++) {
            columns.add(new ListColumn(cols.getString(i)));
        }
        list.columnsArgs = new BeforeCreateListColumnsArgs(list, columns);
        for (AbstractListPlugin p : list.listPlugins()) {
            p.beforeCreateListColumns(list.columnsArgs);
        }
        printColumns(list);
        list.filterValues = new ArrayList<>();
        for (FilterColumn c : list.filterColumns) {
            CommonFilterColumn cc = (CommonFilterColumn) c;
            List<Object> values = cc.getDefaultValues() != null ? new ArrayList<>(cc.getDefaultValues())
                    : cc.getDefaultValue() == null ? new ArrayList<>() : new ArrayList<>(List.of(cc.getDefaultValue()));
            list.filterValues.add(filterValue(c.getFieldName(), values));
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

    private void step(JSONArray step) {
        String kind = step.getString(0);
        switch (kind) {
            case "search":
                search((HostListView) view, step.getJSONObject(1), step.size() > 2 ? step.getString(2) : null);
                break;
            case "f7":
                f7(step.getString(1), step.size() > 2 ? step.getString(2) : null);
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
                    view.model.setValue(step.getString(1), v, step.getIntValue(3));
                } else {
                    view.model.setValue(step.getString(1), v);
                }
                break;
            case "click":
                click(step.getString(1));
                break;
            case "answer":
                answer(step.getString(1));
                break;
            case "close":
                closeChild(step.getString(1), step.size() > 2 ? value("", step.get(2), null) : null);
                break;
            case "open":
                ((HostListView) view).showBill(value("", step.get(1), null));
                break;
            case "print":
                Host.print("data " + Printer.json(view.model.getDataEntity()));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + kind);
        }
    }

    /** A search in the filter panel: the submitted values, the init re-run, the search click, the query. */
    private void search(HostListView list, JSONObject values, String current) {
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
        if (list.columnsArgs != null) {
            printColumns(list);
        }
        list.filterValues = custom;
        list.refresh();
    }

    /** A lookup (F7) on a field: the plug-ins' filters, and the records of the entity that pass. */
    private void f7(String field, String entity) {
        List<QFilter> filters;
        if (view instanceof HostListView) {
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view, field);
            for (AbstractListPlugin p : ((HostListView) view).listPlugins()) {
                p.filterContainerBeforeF7Select(e);
            }
            filters = e.getQfilters();
        } else {
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(view, field, -1);
            for (AbstractFormPlugin p : view.plugins()) {
                p.beforeF7Select(e);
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
        List<String> shown = new ArrayList<>();
        filters.forEach(q -> shown.add(String.valueOf(q)));
        Host.print("f7 " + field + " filter " + String.join("; ", shown));
        if (entity != null) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject o : Store.select(entity, filters.toArray(new QFilter[0]))) {
                ids.add(o.getPkValue());
            }
            Host.print("f7 rows " + ids);
        }
    }

    private void click(String key) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, key, key);
        for (AbstractFormPlugin p : view.plugins()) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            Host.print("cancelled " + key);
            return;
        }
        ItemClickEvent e = new ItemClickEvent(view, key, key);
        for (AbstractFormPlugin p : view.plugins()) {
            p.itemClick(e);
        }
    }

    private void answer(String result) {
        String id = view.pendingConfirm == null ? null : view.pendingConfirm.getCallBackId();
        view.pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, id, MessageBoxResult.valueOf(result));
        for (AbstractFormPlugin p : view.plugins()) {
            p.confirmCallBack(e);
        }
    }

    private void closeChild(String actionId, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, actionId, data);
        for (AbstractFormPlugin p : view.plugins()) {
            p.closedCallBack(e);
        }
    }
}
