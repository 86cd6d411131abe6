/* Stand-in for the host platform's API: runs an operation on data objects: the entity's operation plug-ins (the scenario's "opplugins") prepare and check them, then the store changes and a line is printed for each. */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {
    /** Operation plug-in classes by entity. */
    public static final Map<String, List<String>> PLUGINS = new LinkedHashMap<>();

    private Operations() {
    }

    /**
     * The option argument is never read in this stub, while the platform's operation takes its
     * settings into account.
     */
    public static OperationResult execute(String operateKey, String entity, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : PLUGINS.getOrDefault(entity, new ArrayList<>())) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + name, e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validators));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            extended[i] = new ExtendedDataEntity(data[i]);
        }
        Set<DynamicObject> failed = new LinkedHashSet<>();
        for (AbstractValidator v : validators.getValidators()) {
            v.setOperateKey(operateKey);
            v.setDataEntities(extended);
            v.validate();
            v.getErrors().forEach((x, messages) -> {
                failed.add(x.getDataEntity());
                for (String m : messages) {
                    result.getAllErrorOrValidateInfo().add(new kd.bos.entity.operate.result.OperateInfo(m));
                    Host.print("invalid " + entity + " " + x.getDataEntity().getPkValue() + ": " + m);
                }
            });
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject d : data) {
            if (!failed.contains(d)) {
                valid.add(d);
            }
        }
        result.setSuccess(failed.isEmpty());
        if (valid.isEmpty()) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(valid.toArray(new DynamicObject[0]));
        // Of the plug-in events after validation, only beforeExecuteOperationTransaction fires
        // here; the platform's operation also calls beginOperationTransaction,
        // endOperationTransaction and afterExecuteOperationTransaction, which this stub never
        // does.
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        for (DynamicObject d : valid) {
            apply(operateKey, entity, d);
            result.getSuccessPkIds().add(d.getPkValue());
        }
        return result;
    }

    /** Writes one data object: save, submit (status B), audit (C), unaudit (A) or delete. */
    static void apply(String operateKey, String entity, DynamicObject data) {
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
                if (!"save".equals(operateKey)) {
                    data.set(HostView.statusField(data), "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C" : "A");
                }
                Store.save(entity, data);
                Host.print("saved " + entity + " " + data.getPkValue() + " " + Printer.json(data));
                break;
            case "delete":
                Store.delete(entity, List.of(data.getPkValue()));
                Host.print("deleted " + entity + " [" + data.getPkValue() + "]");
                break;
            default:
                Host.print("op " + operateKey + " " + entity + " " + data.getPkValue());
        }
    }
}
