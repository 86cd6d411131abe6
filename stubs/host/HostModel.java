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

public class HostModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private final List<AbstractFormPlugin> plugins;
    /** Fields that hold references, with the entity each points at. */
    private final Map<String, String> refs;
    private boolean changed;
    private int initDepth;

    public HostModel(String entity, List<AbstractFormPlugin> plugins, Map<String, String> refs) {
        this.type = new MainEntityType(entity);
        this.data = new DynamicObject(type);
        this.plugins = plugins;
        this.refs = refs;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    /** The entry that holds a field: the one whose rows carry it, else the only one. */
    public String entryOf(String key) {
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

    private Object wrap(String key, Object value, Object old) {
        if (value == null || value instanceof DynamicObject || value instanceof java.util.Collection) {
            return value;
        }
        String entity = refs.get(key);
        if (entity == null && !(old instanceof DynamicObject)) {
            return value;
        }
        if (entity == null) {
            entity = old.getClass() == DynamicObject.class && ((DynamicObject) old).getDataEntityType() != null
                    ? ((DynamicObject) old).getDataEntityType().getName() : "";
        }
        if ("".equals(value) || Values.toLong(value) == 0L) {
            return null;
        }
        DynamicObject found = Store.find(entity, Values.toLong(value));
        if (found != null) {
            return found;
        }
        DynamicObject ref = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entity));
        ref.set("id", Values.toLong(value));
        return ref;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject r = rowOf(key, row);
        return r == null ? null : r.get(key);
    }

    private DynamicObject rowOf(String key, int row) {
        String entry = entryOf(key);
        if (entry == null || row < 0) {
            return null;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = data.get(key);
        data.set(key, wrap(key, value, old));
        fire(key, old, data.get(key), -1, data);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject r = rowOf(key, row);
        if (r == null) {
            if (row < 0) {
                setValue(key, value);
            }
            return;
        }
        Object old = r.get(key);
        r.set(key, wrap(key, value, old));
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
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        rows.addNew();
        changed = true;
        return rows.size() - 1;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return data.getDynamicObjectCollection(entry).size();
    }

    @Override
    public void deleteEntryData(String entry) {
        data.getDynamicObjectCollection(entry).clear();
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
