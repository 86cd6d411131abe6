/* Stand-in for the host platform's API: the model of one open form: its data entity, entry rows, and change events to the plug-ins. */
package host;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Simulates a form's data model over one DynamicObject. Values are converted to the field kind
 * that Meta declares for the scenario, and references are resolved from Store. Entry fields go to
 * the current row of their entry. Each real change fires beforePropertyChanged and then
 * propertyChanged on every plug-in, unless a beginInit is still open. A per-entry map of current
 * rows is updated by row writes and by new and inserted rows, and it serves reads of entry fields
 * that give no row index.
 */
public class HostModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements kd.bos.entity.datamodel.IBillModel {
    private final MainEntityType type;
    private DynamicObject data;
    private final List<AbstractFormPlugin> plugins;
    /** Fields that hold references, with the entity each points at. */
    private final Map<String, String> refs;
    private boolean changed;
    private final Map<String, Integer> currentRows = new java.util.HashMap<>();
    private int initDepth;

    public HostModel(String entity, List<AbstractFormPlugin> plugins, Map<String, String> refs) {
        this.type = new MainEntityType(entity);
        this.data = new DynamicObject(type);
        this.plugins = plugins;
        this.refs = refs;
        Meta.bases(entity).forEach(refs::putIfAbsent);
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    /** The rows of an entry; a sub-entry's are those of the current row of its parent entry (none without one). */
    private DynamicObjectCollection rows(String entry) {
        String parent = Meta.parent(type.getName(), entry);
        if (parent == null) {
            return data.getDynamicObjectCollection(entry);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entry), null)
                : parentRow.getDynamicObjectCollection(entry);
    }

    /** The entry that holds a field: the one whose rows carry it, else the only one; none for a header field of the metadata. */
    public String entryOf(String key) {
        if (Meta.type(type.getName()).getFields().containsKey(key)) {
            return null;
        }
        String meta = metaEntryOf(key);
        if (meta != null) {
            return meta;
        }
        String only = null;
        int count = 0;
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                count++;
                only = e.getKey();
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.values().containsKey(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        return count == 1 ? only : null;
    }

    /** A value as the metadata's field type holds it: text, integer, long, decimal, date or boolean. */
    private Object typed(String key, String path, Object value) {
        String kind = Meta.kind(type.getName(), Meta.type(type.getName()).getFields().containsKey(key) ? key : path);
        if (value == null && "text".equals(kind) && "".equals(Meta.defaultOf(type.getName(), key))) {
            // a text field whose default is "" holds "" when cleared
            return "";
        }
        if (value == null || kind == null || value instanceof DynamicObject || value instanceof java.util.Collection) {
            return value;
        }
        switch (kind) {
            case "text":
                return value instanceof Number ? value.toString() : value;
            case "integer":
                return (int) Values.toLong(value);
            case "long":
                return Values.toLong(value);
            case "decimal":
                return Values.decimal(value);
            case "date":
                return Values.toDate(value);
            case "boolean":
                return Values.toBool(value);
            default:
                return value;
        }
    }

    private Object wrap(String key, Object value, Object old) {
        if (value instanceof String && "date".equals(Meta.kind(type.getName(), key))) {
            return Values.toDate(value);
        }
        if (value == null && old instanceof DynamicObjectCollection && refs.containsKey(key)) {
            // a multi-select field cleared holds no rows
            value = new Object[0];
        }
        if (value instanceof List && !(value instanceof DynamicObjectCollection) && refs.containsKey(key)) {
            value = ((List<?>) value).toArray();
        }
        if (value instanceof DynamicObject && refs.containsKey(key)) {
            DynamicObject found = Store.find(refs.get(key), ((DynamicObject) value).getPkValue());
            return found != null ? found : value;
        }
        if (value == null || value instanceof DynamicObject || value instanceof java.util.Collection) {
            return value;
        }
        if (value instanceof Object[]) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(key), null);
            for (Object id : (Object[]) value) {
                rows.addNew().set("fbasedataid", wrap(key, id, null));
            }
            return rows;
        }
        String entity = refs.get(key);
        if (entity == null && !(old instanceof DynamicObject)) {
            return value;
        }
        if (entity == null) {
            entity = old.getClass() == DynamicObject.class && ((DynamicObject) old).getDataEntityType() != null
                    ? ((DynamicObject) old).getDataEntityType().getName() : "";
        }
        Object id = Values.key(value);
        if ("".equals(value) || Long.valueOf(0L).equals(id)) {
            return null;
        }
        DynamicObject found = Store.find(entity, id);
        if (found != null) {
            return found;
        }
        DynamicObject ref = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entity));
        ref.set("id", id);
        return ref;
    }

    @Override
    public Object getValue(String key) {
        key = key.toLowerCase();
        String entry = metaEntryOf(key);
        if (entry != null) {
            int row = getEntryCurrentRowIndex(entry);
            return row < 0 ? null : getValue(key, row);
        }
        if (key.endsWith("_id") && !data.containsProperty(key)) {
            Object ref = data.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue()
                    : Store.emptyId(refs.getOrDefault(key.substring(0, key.length() - 3), ""));
        }
        if (data.get(key) == null && "mulbasedata".equals(Meta.kind(type.getName(), key))) {
            // a multi-select reference without values holds no rows
            data.set(key, new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(key), data));
        }
        return data.get(key);
    }

    /** The entry the scenario's metadata puts a field in; an entry field without a row means the current row. */
    private String metaEntryOf(String key) {
        for (Map.Entry<String, kd.bos.entity.EntityType> e : Meta.type(type.getName()).entries().entrySet()) {
            if (e.getValue().getFields().containsKey(key)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key, int row) {
        key = key.toLowerCase();
        if (row < 0) {
            return getValue(key);
        }
        DynamicObject r = rowOf(key, row);
        return r == null ? null : r.get(key);
    }

    private DynamicObject rowOf(String key, int row) {
        String entry = entryOf(key);
        if (entry == null || row < 0) {
            return null;
        }
        DynamicObjectCollection rows = rows(entry);
        return row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        key = key.toLowerCase();
        String entry = metaEntryOf(key);
        if (entry != null && getEntryCurrentRowIndex(entry) >= 0) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
            return;
        }
        Object old = data.get(key);
        data.set(key, typed(key, key, wrap(key, value, old)));
        fire(key, old, data.get(key), -1, data);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        key = key.toLowerCase();
        DynamicObject r = rowOf(key, row);
        if (r == null) {
            if (row < 0 || entryOf(key) == null) {
                setValue(key, value);
            }
            return;
        }
        String entry = entryOf(key);
        Object old = r.get(key);
        r.set(key, typed(key, entry + "." + key, wrap(key, value, old)));
        if (initDepth == 0) {
            currentRows.put(entry, row);
        }
        fire(key, old, r.get(key), row, r);
    }

    private void fire(String key, Object old, Object value, int row, DynamicObject owner) {
        changed = true;
        if (initDepth > 0 || Values.same(old, value) && (old == null) == (value == null)) {
            return;
        }
        IDataEntityProperty property = () -> key;
        PropertyChangedArgs args = new PropertyChangedArgs(property,
                new ChangeData[]{new ChangeData(row, old, value, owner)});
        for (AbstractFormPlugin p : plugins) {
            p.beforePropertyChanged(args);
        }
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(args);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return Meta.has(type.getName()) ? Meta.type(type.getName()) : type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return Meta.type(type.getName()).findProperty(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry);
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = rows(entry);
        DynamicObject row = rows.addNew();
        row.values().putAll(Meta.defaults(type.getName(), entry));
        if (Meta.kind(type.getName(), entry + ".pid") != null) {
            // a row of a tree entry (one with "pid") is a root row with its own id
            row.set("id", Store.newId());
            row.set("pid", 0L);
        }
        currentRows.put(entry, rows.size() - 1);
        changed = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    /**
     * A child row under the row of a tree entry (key starting "tree"), after the parent's other
     * children: `pid` = the parent's `id`; in any other entry a new row at that index.
     */
    @Override
    public int insertEntryRow(String entry, int parentRow) {
        DynamicObjectCollection rows = rows(entry);
        if (!entry.startsWith("tree")) {
            rows.add(parentRow, new DynamicObject(rows.getDynamicObjectType()));
            currentRows.put(entry, parentRow);
            changed = true;
            return parentRow;
        }
        DynamicObject parent = rows.get(parentRow);
        if (parent.getLong("id") == 0L) {
            parent.set("id", Store.newId());
        }
        int at = parentRow + 1;
        while (at < rows.size() && rows.get(at).getLong("pid") == parent.getLong("id")) {
            at++;
        }
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("id", Store.newId());
        row.set("pid", parent.getLong("id"));
        rows.add(at, row);
        currentRows.put(entry, at);
        changed = true;
        return at;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, -1);
    }

    /** Focuses a row of an entry, as a user's click on it does. */
    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return rows(entry).size();
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection all = rows(entry);
        java.util.List<DynamicObject> gone = new java.util.ArrayList<>();
        for (int row : rows) {
            gone.add(all.get(row));
        }
        all.removeAll(gone);
        changed = true;
    }

    /** Loads the stored bill with this id into the model. */
    @Override
    public void load(Object pk) {
        DynamicObject stored = Store.find(type.getName(), pk);
        if (stored != null) {
            data = Store.copy(stored);
        }
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    /** A field of a sub-entry row under the given row of its parent entry. */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String parent = Meta.parent(type.getName(), entryOf(key));
        if (parent != null) {
            setEntryCurrentRowIndex(parent, parentRow);
        }
        setValue(key, value, row);
    }

    /** What changed, as the host lists it when asking whether to drop changes: here whether anything did. */
    @Override
    public String getChangeDesc() {
        return changed ? "changed" : "";
    }

    @Override
    public void batchCreateNewEntryRow(String entry, kd.bos.entity.datamodel.TableValueSetter values) {
        for (int i = 0; i < values.getCount(); i++) {
            DynamicObject row = rows(entry).get(createNewEntryRow(entry));
            for (int f = 0; f < values.getFields().size(); f++) {
                String field = values.getFields().get(f);
                row.set(field, typed(field, entry + "." + field, values.getRows().get(i)[f]));
            }
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        rows(entry).clear();
        changed = true;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
