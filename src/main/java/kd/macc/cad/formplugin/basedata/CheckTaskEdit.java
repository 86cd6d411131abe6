/*
 * Customizes the check-task edit form for the application it was opened from. At registration, an
 * F7 filter on checkitem limits the picker to items of the same app that are not already in the
 * entry grid. After binding, the caltype combo is rebuilt with an app-specific option list, the
 * app id is written into appnum, and preset data is locked. Deleting rows is cancelled when any
 * selected row holds a preset check item.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 检查任务维护编辑页
 */
public class CheckTaskEdit extends AbstractFormPlugin {

    /**
     * Key of the calculation type combo, used both when its options are rebuilt and when preset
     * records are locked.
     */
    private static final String CALTYPE = "caltype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The app id is read once here and captured by the listener, so every F7 opening filters
        // on the app the form was opened with.
        String appNum = this.getView().getFormShowParameter().getAppId();
        BasedataEdit checkItem = this.getControl("checkitem");
        checkItem.addBeforeF7SelectListener(evt -> {
            // The grid is read each time the picker opens, so the exclusion set reflects rows
            // added or removed since the form loaded.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            Set<Long> checkItemIds = new HashSet<>();
            for (DynamicObject entry : entryEntity) {
                checkItemIds.add(entry.getLong("checkitem.id"));
            }
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            QFilter filter = new QFilter("appnum","=", appNum);
            // Excludes items already in the grid; for example, with rows holding items 11 and 12,
            // the picker lists only this app's items other than 11 and 12.
            filter.and(new QFilter("id","not in", checkItemIds));
            // The filter is appended to the list parameter's own filter list, so it combines with
            // any filters already there.
            filters.add(filter);
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String appNum = this.getView().getFormShowParameter().getAppId();
        // The sca app gets eight calculation types. Any other app gets four, two of which (the ACA
        // terminal types) are not in the sca list.
        if ("sca".equals(appNum)) {
            resetComBoEditVal(CALTYPE, new SysParamEnum[] {SysParamEnum.CALTYPE_CAD_STDCALCNEW, SysParamEnum.CALTYPE_CAD_STDCALCNEW_SALE, SysParamEnum.CALTYPE_SCA_FINISHCALWIZARDS, SysParamEnum.CALTYPE_CAD_COSTUPDATENEW,
                    SysParamEnum.CALTYPE_SCA_WIPCALWIZARDS, SysParamEnum.CALTYPE_SCA_DIFFERENCECALCWIZARDS, SysParamEnum.CALTYPE_SCA_FACTCOSTREDUCTION, SysParamEnum.CALTYPE_SCA_REALTIMEFINISHCAL
                  });
        } else {
            resetComBoEditVal(CALTYPE, new SysParamEnum[] {SysParamEnum.CALTYPE_CAD_STDCALCNEW, SysParamEnum.CALTYPE_ACA_TERMINALCALWIZARDS, SysParamEnum.CALTYPE_SCA_FACTCOSTREDUCTION, SysParamEnum.CALTYPE_ACA_TERMINALCALWIZARDS_IN});
        }

        // CheckTaskList filters its rows on this same appnum field, so a task stamped here appears
        // only in that app's list.
        this.getModel().setValue("appnum", this.getView().getFormShowParameter().getAppId() );
        Boolean isPreset = (Boolean)this.getModel().getValue("ispreset");
        if(isPreset){ //预置资料不允许修改
            this.getView().setEnable(false, new String[]{CALTYPE,"description"});
        }

        // Header fields are locked above; the loop below locks individual grid rows one check item
        // at a time.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // An empty grid has no rows to lock, so the method ends here.
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }
        for(int i = 0; i < entryEntity.size(); i++) {
            DynamicObject object = entryEntity.get(i);
            // Only rows whose check item is preset get their item and ischange cells disabled;
            // beforeDeleteRow applies the same preset test to block deleting them.
            if (object.getBoolean("checkitem.ispreset")) {
                this.getView().setEnable(false,i,"checkitem");
                this.getView().setEnable(false,i,"ischange");
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        // Only the entryentity grid is guarded; deletions in other entries pass through unchanged.
        if ("entryentity".equals(entryName)) {
            for (int i : rowIndexs) {
                DynamicObject checkItem = (DynamicObject) this.getModel().getValue("checkitem", i);
                // Rows with no check item can be deleted. The first preset row found cancels the
                // whole deletion: with rows 0 and 2 selected and row 2 preset, neither row is
                // removed.
                if (checkItem != null && checkItem.getBoolean("ispreset")) {
                    this.getView().showTipNotification(ResManager.loadKDString("删除失败，系统预置的合法性检查项不允许删除。",
                            "CheckTaskEdit_0", "macc-cad-formplugin"));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Replaces the combo's options with one item per enum, in array order, using the enum value as
     * the stored value and its name as the caption.
     */
    private void resetComBoEditVal(String field, SysParamEnum[] sysParamEnums) {
        ComboEdit ruleEdit = this.getControl(field);
        List<ComboItem> propertyItems = new ArrayList<>(10);
        // The option rebuild runs between the model's beginInit and endInit calls.
        this.getModel().beginInit();
        for (SysParamEnum sysParamEnum : sysParamEnums) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(sysParamEnum.getValue());
            comboItem.setCaption(new LocaleString(sysParamEnum.getName()));
            propertyItems.add(comboItem);
        }
        ruleEdit.setComboItems(propertyItems);
        this.getModel().endInit();
    }
}
